/*
 * Thin wrapper over android.util.Log under one tag. d and debug are aliases of log, which prints
 * only while debug is true.
 */
package com.garvevio.opensdk.core;

import android.util.Log;

/**
 * SDK 日志, 统一走 android.util.Log. Debug output only while debug is true; warnings and errors
 * always.
 */
public class Logger {
    private static final String TAG = "GarveVioSDK";

    public static boolean debug = false;

    public static void log(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    public static void d(String msg) {
        log(msg);
    }

    public static void debug(String msg) {
        log(msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Logs under the caller's tag rather than GarveVioSDK, and ignores the debug switch.
     */
    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
