package com.renranor.lge;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/* Settings Activity lets the user set the preferences that the timetable and push code read */

public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
