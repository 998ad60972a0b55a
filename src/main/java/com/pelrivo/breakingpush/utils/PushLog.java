package com.pelrivo.breakingpush.utils;

import android.util.Log;

/**
 * The library's log: writes what is at or above the level set from the meta-data (android.util.Log
 * priorities, INFO by default).
 */
public class PushLog {
    /**
     * Priorities rise from VERBOSE (2) to ERROR (6). A call logs only when its priority is at
     * least this level, so INFO drops v and d.
     */
    private static int logLevel = Log.INFO;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void v(String tag, String msg) {
        if (logLevel <= Log.VERBOSE) Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (logLevel <= Log.DEBUG) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (logLevel <= Log.INFO) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (logLevel <= Log.WARN) Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (logLevel <= Log.ERROR) Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (logLevel <= Log.ERROR) Log.e(tag, msg, tr);
    }
}
