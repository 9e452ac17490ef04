/*
 * Holds constant string keys that name registration and notification-status flags.
 */
package com.renranor.lge;

public class Preferences {
    public static final String REGISTRATION_COMPLETE = "registration complete";
    public static final String DEVICE_REGISTERED = "device registered";
    public static final String GCM_STATUS_SHOWN = "gcmStatusShown";
}
