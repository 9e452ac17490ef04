/*
 * Drives MyFirebaseMessagingService with topic messages and checks the outcome through
 * Robolectric's notification manager and the default shared preferences. push builds the message
 * the service receives, and text reads a posted notification back by id. The tests assert on the
 * ids the service uses: 0 for boot reports, 1 for the holiday countdown, 2 for a notification
 * payload and 3 upward for lessons. Lesson pushes are handled only for the topic stored under
 * subed_intrapush, so those tests store it first.
 */
package com.renranor.lge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Hands a message to the service as the push server would. */
    static void push(String topic, RemoteMessage.Notification notification, String... data) {
        // Pairs the varargs as key and value, so ("weeks", "1", "days", "0") gives {weeks=1,
        // days=0}; the count must be even.
        Map<String, String> payload = new HashMap<>();
        for (int i = 0; i < data.length; i += 2) {
            payload.put(data[i], data[i + 1]);
        }
        // A fresh service instance is set up for every message, so the service's instance fields
        // start anew on each push.
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage("/topics/" + topic, payload, notification));
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(manager());
    }

    static String text(int id) {
        Notification notification = notifications().getNotification(id);
        // Returns null when nothing is posted under that id, otherwise the notification's body
        // text.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static SharedPreferences preferences() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void holidayCountdownBodyForEachWeekAndDayCombination() {
        // Each row holds weeks, days and the expected body; a zero count drops its part, and a
        // count of one takes the singular.
        String[][] cases = {
                {"0", "1", "1 day left!"}, {"0", "3", "3 days left!"}, {"1", "0", "1 week left!"},
                {"1", "1", "1 week and 1 day left!"}, {"1", "2", "1 week and 2 days left!"},
                {"2", "0", "2 weeks left!"}, {"2", "1", "2 weeks and 1 day left!"},
                {"3", "4", "3 weeks and 4 days left!"}};
        for (String[] c : cases) {
            push("holidayCountdown", null, "weeks", c[0], "days", c[1]);
            // Every countdown reuses id 1, so each push replaces the previous notification and
            // exactly one remains at the end.
            assertEquals(c[2], text(1));
        }
        assertEquals("Holiday countdown",
                notifications().getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(1, notifications().size());
    }

    @Test
    public void serverBootReportShowsTheErrorCode() {
        push("serverBootReport", null, "errorCode", "42");
        assertEquals("Error code 42", text(0));
    }

    @Test
    public void urlUpdatesStoreTheirPrefixAndAMissingAddressRemovesIt() {
        push("timetableURLupdate", null, "newAddress", "http://a/");
        push("intranetURLupdate", null, "newAddress", "http://b/");
        push("scienceURLupdate", null, "newAddress", "http://c/");
        assertEquals("http://a/", preferences().getString("timetable_address_prefix", null));
        assertEquals("http://b/", preferences().getString("intranet_address_prefix", null));
        assertEquals("http://c/", preferences().getString("science_address_prefix", null));

        // A URL update without newAddress removes the stored prefix rather than keeping the old
        // one, and no URL update posts a notification.
        push("timetableURLupdate", null, "other", "x");
        assertFalse(preferences().contains("timetable_address_prefix"));
        assertEquals(0, notifications().size());
    }

    @Test
    public void lessonPushPostsOneNotificationPerLessonAndReplacesTheEarlierOnes() {
        TimetableTest.setPreference("subed_intrapush", "intrapush_1A");
        // The four lessons land on ids 3 to 6 in order; COUAO and SERVICE get fixed bodies instead
        // of the subject, teacher and room sentence.
        push("intrapush_1A", null, "lessons", "[{\"subject\":\"Maths\",\"teacher\":\"Dupont\",\"room\":\"B12\"},"
                + "{\"subject\":\"COUAO\"},{\"subject\":\"SERVICE\"},{\"subject\":\"Art\",\"teacher\":\"Leroy\",\"room\":\"A1\"}]");
        assertEquals("Maths with Dupont in room B12", text(3));
        assertEquals("Optional course", text(4));
        assertEquals("Enjoy your break!", text(5));
        assertEquals("Art with Leroy in room A1", text(6));

        // A shorter list also cancels the ids that the earlier push used beyond its own, so only
        // id 3 is left.
        push("intrapush_1A", null, "lessons", "[{\"subject\":\"Music\",\"teacher\":\"Petit\",\"room\":\"M2\"}]");
        assertEquals("Music with Petit in room M2", text(3));
        assertEquals(1, notifications().size());
    }

    @Test
    public void badLessonsPostNothingAndALessonWithoutTeacherEndsTheList() {
        TimetableTest.setPreference("subed_intrapush", "intrapush_1A");
        push("intrapush_1A", null, "lessons", "not json");
        assertEquals(0, notifications().size());

        // SERVICE posts id 3, the next lesson lacks a teacher so handling stops there, and the
        // COUAO after it is never posted.
        push("intrapush_1A", null, "lessons", "[{\"subject\":\"SERVICE\"},{\"subject\":\"Maths\",\"room\":\"B12\"},"
                + "{\"subject\":\"COUAO\"}]");
        assertEquals("Enjoy your break!", text(3));
        assertEquals(1, notifications().size());

        // A lesson topic other than the stored one is ignored.
        push("intrapush_1B", null, "lessons", "[{\"subject\":\"COUAO\"}]");
        assertEquals(1, notifications().size());
    }

    @Test
    public void notificationPayloadPostsIdTwoBesidesTheDataNotification() {
        // A notification payload posts its body under id 2, even with no data.
        push("global", new RemoteMessage.Notification("News", "School closed"));
        assertEquals("School closed", text(2));

        // When both payloads arrive, id 2 is replaced and the data notification is posted beside
        // it under id 0.
        push("serverBootReport", new RemoteMessage.Notification("News", "Again"), "errorCode", "7");
        assertEquals("Again", text(2));
        assertEquals("Error code 7", text(0));
        assertEquals(2, notifications().size());
    }

    @Test
    public void tappingAnyNotificationOpensMainActivity() {
        // With an empty class suffix the stored topic is intrapush_, and the three pushes together
        // fill ids 0 to 3.
        TimetableTest.setPreference("subed_intrapush", "intrapush_");
        push("holidayCountdown", new RemoteMessage.Notification("T", "B"), "weeks", "1", "days", "0");
        push("serverBootReport", null, "errorCode", "1");
        push("intrapush_", null, "lessons", "[{\"subject\":\"COUAO\"}]");
        for (int id = 0; id <= 3; id++) {
            Notification notification = notifications().getNotification(id);
            assertEquals(MainActivity.class.getName(),
                    shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void mainActivityCreatesTheNotificationChannels() {
        // The channels exist only once MainActivity.onCreate has run, and their ids are the topic
        // names.
        assertNull(manager().getNotificationChannel("holidayCountdown"));
        Robolectric.buildActivity(MainActivity.class).setup();
        for (String channel : new String[]{"holidayCountdown", "serverBootReport", "intrapush_", "global"}) {
            assertNotNull(channel, manager().getNotificationChannel(channel));
        }
    }
}
