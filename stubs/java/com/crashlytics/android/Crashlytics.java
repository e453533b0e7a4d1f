/*
 * Stand-in for the Crashlytics SDK (crash reporting, not served): instead of sending reports, it
 * writes them to the Android log.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
    public static final String TAG = Crashlytics.class.getSimpleName();

    public static void start(Context context) {
        Log.i(TAG, "start() " + context.getPackageName());
    }

    public static void setUserName(String name) {
        Log.i(TAG, "setUserName() " + name);
    }

    public static void logException(Throwable e) {
        Log.w(TAG, "logException()", e);
    }
}
