/*
 * Sets up the main screen. On Android 8.0 and later it creates one high-importance notification
 * channel per push topic. It adds a ScheduleFragment into the container on first creation. It
 * offers a single menu entry whose selection opens SettingsActivity.
 */
package com.renranor.lge;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

/* Main Activity holds the class selector and shows the timetable screen */

public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // MyFirebaseMessagingService posts to channels named by these topics, and on Android 8.0
        // and later a notification to a missing channel is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Each topic's string serves as both the channel id and the visible channel name.
            for (int topic : new int[]{R.string.topic_holidayCountdown, R.string.topic_serverbootreport,
                    R.string.topic_intrapush_base, R.string.topic_global_untrans}) {
                notificationManager.createNotificationChannel(
                        new NotificationChannel(getString(topic), getString(topic), NotificationManager.IMPORTANCE_HIGH));
            }
        }

        // After recreation the fragment manager restores the existing ScheduleFragment itself, so
        // adding another here would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new ScheduleFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only one menu item is ever added, so any selection means settings.
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }
}
