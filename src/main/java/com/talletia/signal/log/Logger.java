/*
 * Passes info and error lines straight to android.util.Log under the caller's tag.
 */
package com.talletia.signal.log;

import android.util.Log;

/**
 * The app's log: info and error lines under a tag.
 */
public class Logger {

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
