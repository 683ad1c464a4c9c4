/*
 * Holds itself in a static field set by onCreate. Before that, getInstance returns null and
 * getContext throws NullPointerException.
 */
package com.talletia.signal.util;

import android.app.Application;
import android.content.Context;

/**
 * The application; gives the app context to classes that have none of their own.
 */
public class ShkApplication extends Application {

    private static ShkApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static ShkApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }
}
