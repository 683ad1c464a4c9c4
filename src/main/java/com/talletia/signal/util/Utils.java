/*
 * Every network check reads the active network from the system connectivity service through the
 * app context, so ShkApplication must already be created.
 */
package com.talletia.signal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Network state and device facts.
 */
public class Utils {

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) ShkApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which both checks read as not connected.
        return manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getModel() {
        // The model name the device reports.
        return Build.MODEL;
    }
}
