/*
 * Checks that what SettingsActivity stores is what the token refresh turns into topic
 * subscriptions and what the timetable screen reads. Each refresh runs a fresh
 * MyFirebaseInstanceIDService against the current preferences, and the result is read from the
 * topics set of FirebaseMessaging.
 */
package com.renranor.lge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The set is shared across tests, so clearTopics empties it before each one; otherwise earlier
     * subscriptions would satisfy later checks.
     */
    private static final Set<String> topics = FirebaseMessaging.getInstance().topics;

    @Before
    public void clearTopics() {
        topics.clear();
    }

    @After
    public void stopServer() {
        // TimetableTest keeps its server in a static field, so any instance can stop the one that
        // the menu test starts.
        new TimetableTest().stopServer();
    }

    private static void refreshToken() {
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
    }

    /** Clicks the preference with this key, as a user taps its row. */
    private static void click(PreferenceActivity settings, String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every row whose preference key matches is clicked, and a key with no row does
            // nothing.
            if (key.equals(((android.preference.Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        // Runs the work that the click posted to the main looper, such as showing a dialog or
        // saving the value.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsFromTheMenuAreWhatTheTimetableAndTokenRefreshRead() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Item 0 is the only menu entry, so this starts SettingsActivity, and its intent is then
        // used to build that activity.
        shadowOf(main).clickMenuItem(0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        click(settings, "advanced_timetables");
        // Position 2 in the class dialog is the third entry, 1B (S).
        click(settings, "my_class");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();

        refreshToken();
        // The class 1B (S) becomes the topic suffix 1B_-S-: the space turns into an underscore and
        // each parenthesis into a dash.
        assertTrue(topics.contains("intrapush_1B_-S-"));

        // An empty JSON list is enough for the reopened activity to show the table instead of the
        // web view, which proves the advanced_timetables tap was stored.
        TimetableTest.serve(200, "[]");
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, reopened.findViewById(R.id.webview).getVisibility());
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.timetable_layout).getVisibility());
    }

    @Test
    public void tokenRefreshWithDefaultsSubscribesTheDefaultTopics() {
        refreshToken();
        // serverBootReport is absent by default, and intrapush_ carries an empty suffix when no
        // class is stored.
        assertEquals(new TreeSet<>(Arrays.asList("timetableURLupdate", "intranetURLupdate", "scienceURLupdate",
                "global", "holidayCountdown", "intrapush_")), topics);
    }

    @Test
    public void classTopicIsStoredAndItsLessonPushIsHandled() {
        TimetableTest.setPreference("my_class", "1B (S)");
        refreshToken();
        assertTrue(topics.contains("intrapush_1B_-S-"));

        // No subed_intrapush is set here, so the handled push shows that the refresh stored the
        // class topic too.
        PushTest.push("intrapush_1B_-S-", null, "lessons", "[{\"subject\":\"COUAO\"}]");
        assertEquals("Optional course", PushTest.text(3));
    }

    @Test
    public void flagsOffUnsubscribe() {
        // The first refresh subscribes both topics by default, so the second refresh must remove
        // them.
        refreshToken();
        TimetableTest.setPreference("enableGlobalPush", false);
        TimetableTest.setPreference("enableHolidayCountdown", false);
        refreshToken();
        assertFalse(topics.contains("global"));
        assertFalse(topics.contains("holidayCountdown"));
    }

    @Test
    public void bootReportNeedsDevModeAndItsFlag() {
        // Dev mode alone subscribes the boot report, since its flag is on by default, and turning
        // either one off removes the topic.
        TimetableTest.setPreference("enableDevMode", true);
        refreshToken();
        assertTrue(topics.contains("serverBootReport"));

        TimetableTest.setPreference("enableSeverBootReport", false);
        refreshToken();
        assertFalse(topics.contains("serverBootReport"));

        TimetableTest.setPreference("enableSeverBootReport", true);
        refreshToken();
        TimetableTest.setPreference("enableDevMode", false);
        refreshToken();
        assertFalse(topics.contains("serverBootReport"));
    }
}
