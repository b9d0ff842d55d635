/*
 * Formats messages with String.format in the device's default locale and writes them to the
 * Android log under one fixed tag at debug, warning or error level.
 */
package com.baidu.downloadlib.util;

import android.util.Log;

import java.util.Locale;

public final class DownloadLog {
    private static final String TAG = "saturn_ota";

    public static void info(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    private static String format(String format, Object... args) {
        return String.format(Locale.getDefault(), format, args);
    }
}
