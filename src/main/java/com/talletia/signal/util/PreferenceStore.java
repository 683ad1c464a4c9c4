/*
 * Keeps two boolean toggles in one private preferences file, both off until first set. Each call
 * looks the file up again through the app context, so ShkApplication must already be created.
 */
package com.talletia.signal.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signal lost and signal regained alert toggles, kept in SharedPreferences.
 */
public class PreferenceStore {

    private static final String PREFERENCES = "signal_options";
    private static final String SIGNAL_LOST_ALERT = "signal_lost_alert";
    private static final String SIGNAL_RECOVERED_ALERT = "signal_recovered_alert";

    private static SharedPreferences preferences() {
        return ShkApplication.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean isSignalLostAlert() {
        return preferences().getBoolean(SIGNAL_LOST_ALERT, false);
    }

    public static void setSignalLostAlert(boolean alert) {
        // apply updates the in-memory values at once, so a following read sees them, and writes to
        // disk in the background.
        preferences().edit().putBoolean(SIGNAL_LOST_ALERT, alert).apply();
    }

    public static boolean isSignalRecoveredAlert() {
        return preferences().getBoolean(SIGNAL_RECOVERED_ALERT, false);
    }

    public static void setSignalRecoveredAlert(boolean alert) {
        preferences().edit().putBoolean(SIGNAL_RECOVERED_ALERT, alert).apply();
    }
}
