package com.renranor.lge;

import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

/* Welcome Fragment holds the preferences that MyFirebaseMessagingService reads and writes */

public class WelcomeFragment extends Fragment {

    public static SharedPreferences sharedPreferences;
}
