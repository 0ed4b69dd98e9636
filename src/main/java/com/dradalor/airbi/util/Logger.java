package com.dradalor.airbi.util;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log. Every call names a category: GENERAL_LOG is always written,
 * DEBUG_LOG only when the tag is loggable at DEBUG ({@code adb shell setprop log.tag.ab-engine DEBUG}).
 * Warnings and errors are always written, whatever their category.
 */
public final class Logger {

    public static final String TAG = "ab-engine";
    public static final int GENERAL_LOG = 0;
    public static final int DEBUG_LOG = 1;

    private Logger() {
    }

    private static boolean on(String tag, int kind) {
        // Every kind except DEBUG_LOG counts as general. For example, kind 5 is always written.
        return kind != DEBUG_LOG || Log.isLoggable(tag, Log.DEBUG);
    }

    public static void d(String tag, String msg, int kind) {
        // String.valueOf turns a null message into "null".
        if (on(tag, kind)) Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg, int kind) {
        if (on(tag, kind)) Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, int kind) {
        // The kind is ignored for warnings and errors.
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, int kind) {
        Log.e(tag, String.valueOf(msg));
    }
}
