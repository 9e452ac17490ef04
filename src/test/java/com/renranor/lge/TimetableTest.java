/*
 * Runs MainActivity with its ScheduleFragment and checks the class spinner, the web timetable
 * address and the advanced mode. Advanced mode downloads a class's lessons as JSON and draws them
 * into a table of named cells. launchAdvanced stores the mode, starts the server and launches the
 * activity. awaitDownload then waits for the download task before the main looper delivers its
 * result. Preferences are written before a launch, since the fragment reads them while starting.
 */
package com.renranor.lge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimetableTest {

    /**
     * This is the default web address, and the selected class's position is appended as two digits
     * plus .html, as in class_02.html for 1B (S).
     */
    private static final String PREFIX = "http://timetables.example/lge/classes/class_";
    private static HttpServer server;
    /**
     * Holds the last request's target, which through a proxy is the full absolute URL.
     */
    private static String requested;
    /**
     * A count of zero lets the server answer at once, while a test that must hold the answer back
     * swaps in a latch of one.
     */
    private static CountDownLatch answer = new CountDownLatch(0);

    /** Serves the timetable JSON on loopback, reached through Java's HTTP proxy settings. */
    static void serve(int code, String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested = exchange.getRequestURI().toString();
            try {
                // Waits for the test to release the answer, but no longer than 20 seconds.
                answer.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
            // Cleared so that a second stop, or a test that never served, finds nothing to stop.
            server = null;
        }
    }

    static void setPreference(String key, Object value) {
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Booleans go in as booleans and every other value is cast to String; commit writes
        // synchronously, so the next launch sees the value.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during startup, such as the spinner's selection callback and its toast.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String loadedUrl(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** Opens the app in advanced mode and waits until the download task has handed on its result. */
    private static MainActivity launchAdvanced(int code, String json) throws Exception {
        setPreference("advanced_timetables", true);
        serve(code, json);
        MainActivity activity = launch();
        awaitDownload();
        return activity;
    }

    private static void awaitDownload() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // AsyncTask.execute queues this on the serial executor, so it runs only after the download
        // task queued before it has finished; idling the main looper then delivers that task's
        // result.
        AsyncTask.execute(done::countDown);
        done.await(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String cell(Activity activity, String name) {
        // A name such as monday0755 resolves to the id cellmonday0755; the first TextView of each
        // row is joined with a bar, so an empty cell gives an empty string.
        ViewGroup cell = activity.findViewById(activity.getResources()
                .getIdentifier("cell" + name, "id", activity.getPackageName()));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < cell.getChildCount(); i++) {
            text.append(((TextView) ((TableRow) cell.getChildAt(i)).getChildAt(0)).getText()).append('|');
        }
        return text.toString();
    }

    @Test
    public void openingTheAppShowsTheClassSelectorAndTheWebTimetable() {
        MainActivity activity = launch();
        Spinner spinner = activity.findViewById(R.id.class_selector);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // There are six entries with 1B (S) at position 2, and with no stored class the web view
        // shows while a toast asks for a class.
        assertEquals(6, spinner.getCount());
        assertEquals("1B (S)", spinner.getItemAtPosition(2).toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.timetable_layout).getVisibility());
        assertEquals("Select your class", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedClassIsRestoredAndPickingAClassLoadsItsTimetable() {
        // The class is stored in lower case yet restored to position 2, so the match ignores case.
        setPreference("my_class", "1b (s)");
        MainActivity activity = launch();
        Spinner spinner = activity.findViewById(R.id.class_selector);
        assertEquals(2, spinner.getSelectedItemPosition());
        assertEquals(PREFIX + "02.html", loadedUrl(activity));

        spinner.setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PREFIX + "05.html", loadedUrl(activity));
    }

    @Test
    public void pushedPrefixChangesTheTimetableUrl() {
        // A pushed prefix replaces the default one, and 3A at position 5 gives 05.html.
        setPreference("timetable_address_prefix", "http://timetables.example/new/");
        setPreference("my_class", "3A");
        assertEquals("http://timetables.example/new/05.html", loadedUrl(launch()));
    }

    @Test
    public void placeholderShowsToastAndLeavingTheScreenHidesTheSelector() {
        setPreference("my_class", "1A");
        MainActivity activity = launch();
        // Dropping earlier toasts ensures that the checked toast comes from choosing the
        // placeholder at position 0.
        ShadowToast.reset();
        Spinner spinner = activity.findViewById(R.id.class_selector);
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Select your class", ShadowToast.getTextOfLatestToast());

        activity.getSupportFragmentManager().beginTransaction()
                .remove(activity.getSupportFragmentManager().findFragmentById(R.id.container)).commitNow();
        // Removing the fragment hides the spinner as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, spinner.getVisibility());
    }

    @Test
    public void advancedModeDrawsEachLessonIntoItsCell() throws Exception {
        setPreference("my_class", "2B (S)");
        MainActivity activity = launchAdvanced(200, "[\n"
                + "{\"subject\":\"Maths\",\"teacher\":\"Dupont Jean\",\"room\":\"B12\",\"day\":0,\"time\":0},\n"
                + "{\"subject\":\"Physics\",\"teacher\":\"Martin\",\"room\":\"L3\",\"day\":4,\"time\":8}]");
        // The class 2B (S) becomes timetable_2B_-S-.json in the same classes folder as the default
        // prefix.
        assertEquals("http://timetables.example/lge/classes/timetable_2B_-S-.json", requested);
        assertEquals(View.GONE, activity.findViewById(R.id.webview).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.timetable_layout).getVisibility());
        // Day 0, time 0 is the cell monday0755 and day 4, time 8 is friday1520; only the first
        // word of the teacher is shown.
        assertEquals("Maths|Dupont|B12|", cell(activity, "monday0755"));
        assertEquals("Physics|Martin|L3|", cell(activity, "friday1520"));
        assertEquals("", cell(activity, "tuesday0850"));
    }

    @Test
    public void outOfRangeLessonsAreSkippedAndMissingTeacherOrRoomLeavesBothBlank() throws Exception {
        MainActivity activity = launchAdvanced(200, "["
                + "{\"subject\":\"Art\",\"teacher\":\"Leroy\",\"room\":\"A1\",\"day\":5,\"time\":0},"
                + "{\"subject\":\"Art\",\"teacher\":\"Leroy\",\"room\":\"A1\",\"day\":0,\"time\":9},"
                + "{\"subject\":\"Art\",\"teacher\":\"Leroy\",\"room\":\"A1\",\"day\":-1,\"time\":0},"
                + "{\"subject\":\"Sport\",\"room\":\"Gym\",\"day\":2,\"time\":3},"
                + "{\"subject\":\"Music\",\"teacher\":\"Petit\",\"day\":2,\"time\":4}]");
        // Day 5, day -1 and time 9 are skipped, and a lesson lacking either teacher or room leaves
        // both blank. On day 2, time 3 is cell 1050 and time 4 is cell 1145.
        assertEquals("Sport|||", cell(activity, "wednesday1050"));
        assertEquals("Music|||", cell(activity, "wednesday1145"));
        assertEquals("", cell(activity, "monday0755"));
    }

    @Test
    public void failedDownloadDrawsNothing() throws Exception {
        for (String[] answer : new String[][]{{"404", "[]"}, {"200", "not json"}}) {
            // Stops the previous iteration's server before serve replaces it.
            stopServer();
            MainActivity activity = launchAdvanced(Integer.parseInt(answer[0]), answer[1]);
            // A 404 or an unparseable body still switches to the table layout, but draws no lesson
            // and shows no toast.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.timetable_layout).getVisibility());
            assertEquals("", cell(activity, "monday0755"));
        }
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void leavingTheScreenBeforeTheDownloadEndsDrawsNothing() throws Exception {
        setPreference("advanced_timetables", true);
        serve(200, "[{\"subject\":\"Maths\",\"teacher\":\"Dupont\",\"room\":\"B12\",\"day\":0,\"time\":0}]");
        // Holds back the server's answer so the fragment can be removed while the download is
        // still running.
        answer = new CountDownLatch(1);
        MainActivity activity = launch();
        activity.getSupportFragmentManager().beginTransaction()
                .remove(activity.getSupportFragmentManager().findFragmentById(R.id.container)).commitNow();
        answer.countDown();
        awaitDownload();
        // The result arrives after the fragment is gone, and no table is put into the activity.
        assertNull(activity.findViewById(R.id.timetable_table));
    }
}
