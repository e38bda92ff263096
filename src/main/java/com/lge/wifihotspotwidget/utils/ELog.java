/*
 * The widget's log: every level writes through android.util.Log under one tag.
 */
package com.lge.wifihotspotwidget.utils;

import android.util.Log;

public class ELog {

    private static final String TAG = "WifiHotspotWidget";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
