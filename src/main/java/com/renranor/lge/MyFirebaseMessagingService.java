/*
 * Receives messaging payloads and turns topic messages into notifications or stored settings; it
 * also shows any notification payload. onMessageReceived points WelcomeFragment's
 * shared-preferences field at the default preferences, then compares the sender with "/topics/"
 * plus each topic name in turn. Holiday-countdown, boot-report and intrapush messages become
 * notifications through sendNotification. Address-update messages overwrite the address prefixes
 * that ScheduleFragment reads to build timetable URLs. Notification ids are fixed per kind: 0 for
 * the boot report, 1 for the countdown, 2 for a notification payload and 3 upward for lessons, so
 * a new message of one kind replaces the old one.
 */
package com.renranor.lge;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Firebase Messaging Receiver for Notifications */

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Assigned here because the branches below read and write preferences through this static
        // field.
        WelcomeFragment.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData() + " from " + remoteMessage.getFrom());

            JSONArray JSON_Payload;
            // Senders are compared as full topic paths; a data payload whose sender matches none
            // of the branches is only logged.
            if (remoteMessage.getFrom().equals("/topics/" + getString(R.string.topic_holidayCountdown))) {
                String title = getString(R.string.holiday_countdown);
                String body = "";

                // Both counts are parsed from strings; a missing or non-numeric value throws
                // NumberFormatException out of this method.
                int DaysUntilNextHoliday = Integer.valueOf(remoteMessage.getData().get("days"));
                int WeeksUntilNextHoliday = Integer.valueOf(remoteMessage.getData().get("weeks"));

                String week = getString(R.string.week);
                String weeks = getString(R.string.weeks);
                String day = getString(R.string.day);
                String days = getString(R.string.days);
                String left = getString(R.string.left);
                String and = getString(R.string.and);

                //Week/day combination possibilities:
                if (WeeksUntilNextHoliday == 0 && DaysUntilNextHoliday == 1) {
                    // Each branch picks singular or plural words for each part from localized
                    // strings, so 2 weeks and 1 day give "2 weeks and 1 day left!", and 0 weeks
                    // with 3 days gives "3 days left!".
                    body = String.valueOf(DaysUntilNextHoliday) + " " + day + " " + left + "!";
                } else if (WeeksUntilNextHoliday == 0 && DaysUntilNextHoliday > 1) {
                    body = String.valueOf(DaysUntilNextHoliday) + " " + days + " " + left + "!";
                } else if (WeeksUntilNextHoliday == 1 && DaysUntilNextHoliday == 0) {
                    body = String.valueOf(WeeksUntilNextHoliday) + " " + week + " " + left + "!";
                } else if (WeeksUntilNextHoliday == 1 && DaysUntilNextHoliday == 1) {
                    body = String.valueOf(WeeksUntilNextHoliday) + " " + week + " " + and + " " + String.valueOf(DaysUntilNextHoliday) + " " + day + " " + left + "!";
                } else if (WeeksUntilNextHoliday == 1 && DaysUntilNextHoliday > 1) {
                    body = String.valueOf(WeeksUntilNextHoliday) + " " + week + " " + and + " " + String.valueOf(DaysUntilNextHoliday) + " " + days + " " + left + "!";
                } else if (WeeksUntilNextHoliday > 1 && DaysUntilNextHoliday == 0) {
                    body = String.valueOf(WeeksUntilNextHoliday) + " " + weeks + " " + left + "!";
                } else if (WeeksUntilNextHoliday > 1 && DaysUntilNextHoliday == 1) {
                    body = String.valueOf(WeeksUntilNextHoliday) + " " + weeks + " " + and + " " + String.valueOf(DaysUntilNextHoliday) + " " + day + " " + left + "!";
                } else if (WeeksUntilNextHoliday > 1 && DaysUntilNextHoliday > 1) {
                    body = String.valueOf(WeeksUntilNextHoliday) + " " + weeks + " " + and + " " + String.valueOf(DaysUntilNextHoliday) + " " + days + " " + left + "!";
                }
                // Any combination not listed above, such as 0 weeks and 0 days or a negative
                // count, posts the notification with an empty body.
                sendNotification(title, body, 1, getString(R.string.topic_holidayCountdown));
            } else if (remoteMessage.getFrom().equals("/topics/" + getString(R.string.topic_serverbootreport))) {
                String title = getString(R.string.serverBootReport);
                // The value is parsed as an integer and printed back, so "007" is shown as 7; a
                // non-numeric value throws.
                int errorCode = Integer.valueOf(remoteMessage.getData().get("errorCode"));
                String body = getString(R.string.errorCode) + " " + String.valueOf(errorCode);
                sendNotification(title, body, 0, getString(R.string.topic_serverbootreport));
            } else if (remoteMessage.getFrom().equals("/topics/" + getString(R.string.topic_timetableURLupdate))) {

                // Stores the prefix that ScheduleFragment.onItemSelected reads as
                // "timetable_address_prefix". A payload without "newAddress" puts null, which
                // removes the key, so the built-in prefix is used again.
                WelcomeFragment.sharedPreferences.edit()
                        .putString("timetable_address_prefix", remoteMessage.getData().get("newAddress"))
                        .apply();

            } else if (remoteMessage.getFrom().equals("/topics/" + getString(R.string.topic_intranetURLupdate))) {

                // Same handling as the timetable branch, for the intranet and science prefixes.
                WelcomeFragment.sharedPreferences.edit()
                        .putString("intranet_address_prefix", remoteMessage.getData().get("newAddress"))
                        .apply();

            } else if (remoteMessage.getFrom().equals("/topics/" + getString(R.string.topic_scienceURLupdate))) {

                WelcomeFragment.sharedPreferences.edit()
                        .putString("science_address_prefix", remoteMessage.getData().get("newAddress"))
                        .apply();

            } else if (remoteMessage.getFrom().equals("/topics/" + WelcomeFragment.sharedPreferences.getString("subed_intrapush", "none"))) {
                // Lesson messages are recognised by the topic saved in "subed_intrapush", falling
                // back to "none" if nothing is saved; their "lessons" field holds a JSON array as
                // a string.
                String JSON_string = remoteMessage.getData().get("lessons");
                try {
                    JSON_Payload = new JSONArray(JSON_string);
                    Log.v("Intra", "JSON_Payload " + JSON_Payload);
                    // Clears notification ids 3 to 9, which removes up to seven lessons left from
                    // the previous message before the new ones are posted.
                    for (int i = 0; i <= 6; i++){
                        cancelNotification(i + 3);
                    }
                    for (int i = 0; i < JSON_Payload.length(); i++) {

                        String title = getString(R.string.next_up);
                        String body;

                        JSONObject current_obj = JSON_Payload.getJSONObject(i);

                        String subject = current_obj.getString("subject");

                        // Lesson i gets id 3 + i, so the third lesson posts as id 5 and replaces
                        // whatever was shown there.
                        int notify_id = 3 + i;

                        // COUAO and SERVICE entries need no teacher or room. Any other subject
                        // must have both, or getString throws JSONException and ends the loop,
                        // leaving the earlier lessons posted.
                        switch (subject) {
                            case "COUAO":
                                body = getString(R.string.cours_a_option);
                                break;
                            case "SERVICE":
                                body = getString(R.string.enjoy_break);
                                break;
                            default:
                                String teacher_name = current_obj.getString("teacher");
                                String room = current_obj.getString("room");

                                body = subject + " " +
                                        getString(R.string.with) + " " +
                                        teacher_name + " " +
                                        getString(R.string.in_room) + " " +
                                        room;
                        }

                        // All lesson notifications use the base intrapush channel, whichever class
                        // topic they came from.
                        sendNotification(title, body, notify_id, getString(R.string.topic_intrapush_base));
                    }
                } catch (JSONException e) {
                    // A malformed array or entry is only logged, and no further lessons from this
                    // message are posted.
                    e.printStackTrace();
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // Runs independently of the data handling above, so a message carrying both payloads
            // can post two notifications. This one uses id 2 on the untranslated global channel.
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), 2, getString(R.string.topic_global_untrans));
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String title, String messageBody, int notify_id, String channel_id) {
        // Every notification opens MainActivity; CLEAR_TOP brings an existing instance forward by
        // closing the activities above it.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, all notifications share one PendingIntent,
        // which is refreshed each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // channel_id names the notification channel, and setAutoCancel removes the notification
        // once it is tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channel_id)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting with an id that is already shown replaces that notification instead of adding
        // another.
        notificationManager.notify(notify_id, notificationBuilder.build());
    }

    /**
     * Removes the notification with this id if it is shown; used to clear the lesson ids before a
     * new set is posted.
     */
    private void cancelNotification(int notify_id) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notify_id);
    }
}
