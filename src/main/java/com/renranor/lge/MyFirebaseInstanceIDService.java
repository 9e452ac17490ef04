/*
 * Keeps this device's topic subscriptions in step with the app's settings each time a new
 * messaging token is issued. onTokenRefresh logs the token and calls subscribeTopics, which reads
 * the default shared preferences to decide each topic. The three address-update topics are always
 * subscribed. The global, holiday-countdown and server-boot-report topics are subscribed or
 * unsubscribed according to their flags. The intrapush topic is derived from the stored class and
 * saved under "subed_intrapush", which the messaging service compares with each sender to
 * recognise lesson messages.
 */
package com.renranor.lge;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "LGE-FirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.v(TAG,"Refreshed token: " + refreshedToken);

        subscribeTopics();
    }

    private void subscribeTopics() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.topic_timetableURLupdate));
        Log.i("TimetableURL", "subed");

        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.topic_intranetURLupdate));
        Log.i("IntranetURL", "subed");

        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.topic_scienceURLupdate));
        Log.i("ScienceURL", "subed");

        // Global push and the holiday countdown default to on when the setting was never saved;
        // turning either one off unsubscribes the topic instead of just skipping it.
        if (sharedPreferences.getBoolean("enableGlobalPush", true)) {
            FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.topic_global));
            Log.i("GlobalPush", "subed globalpush");
        } else{
            FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(R.string.topic_global));
            Log.i("GlobalPush", "unsubed globalpush");
        }

        if (sharedPreferences.getBoolean("enableHolidayCountdown", true)) {
            FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.topic_holidayCountdown));
            Log.i("HDC", "subed hdc");
        } else{
            FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(R.string.topic_holidayCountdown));
            Log.i("HDC", "unsubed hdc");
        }

        // When intrapush is off, nothing below runs, so an earlier intrapush subscription and the
        // saved "subed_intrapush" value stay as they were.
        if (sharedPreferences.getBoolean("enableIntraPush", true)) {
            // The first entry of the classes array is the default, so a stored class equal to it,
            // or no stored class at all, selects the base topic alone.
            if (
                    sharedPreferences.getString("my_class", getResources().getStringArray(R.array.classes)[0]).equals(
                            getResources().getStringArray(R.array.classes)[0]
                    )
                    ) {
                FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.topic_intrapush_base));
                Log.i("IntraPush", "subed " + getString(R.string.topic_intrapush_base));
                sharedPreferences.edit().putString("subed_intrapush", getString(R.string.topic_intrapush_base)).apply();
            } else {
                // The topic is the base followed by the class, with brackets turned to hyphens and
                // spaces to underscores; a class "1A (B)" adds "1A_-B-". It is saved first and
                // then read back to subscribe, so the stored name matches the subscription.
                sharedPreferences.edit().putString("subed_intrapush",
                        (
                                getString(R.string.topic_intrapush_base) + sharedPreferences.getString("my_class", null)
                        ).replace("(", "-").replace(")", "-").replace(" ","_")
                ).apply();
                FirebaseMessaging.getInstance().subscribeToTopic(
                        sharedPreferences.getString("subed_intrapush", "none")
                );
                Log.i("IntraPush", "subed " + sharedPreferences.getString("subed_intrapush", "none"));
            }
        }

        // The boot report is subscribed only with developer mode on (default off) and the report
        // flag on (default on); any other combination unsubscribes it.
        if (sharedPreferences.getBoolean("enableDevMode", false) && sharedPreferences.getBoolean("enableSeverBootReport", true)) {
            FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.topic_serverbootreport));
            Log.i("DevMode", "boot report subed");
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(R.string.topic_serverbootreport));
            Log.i("DevMode", "boot report unsubed");
        }

    }
}
