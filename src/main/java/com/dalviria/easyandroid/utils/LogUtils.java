/*
 * Writes error, debug and warning lines to logcat under one fixed tag; logError also attaches the
 * throwable's stack trace.
 */
package com.dalviria.easyandroid.utils;

import android.util.Log;

/**
 * 日志输出
 */
public class LogUtils {

    private static final String TAG = "EasyAndroid";

    public static void logError(Throwable e, String message) {
        Log.e(TAG, message, e);
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    public static void logWarning(String message) {
        Log.w(TAG, message);
    }
}
