/*
 * Reads and writes the app's default shared preferences and stores every number as its decimal
 * string, so numeric getters can parse string values written elsewhere. A separate file named
 * "cache" holds cache entries. Writes use apply, so they show in memory at once and reach disk
 * asynchronously.
 */
package com.dalviria.easyandroid.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * SharedPreferences读写。数值也按字符串保存，服务端预加载写入的字符串值可按数值读取
 */
public class PreferenceUtils {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * 单独存放的缓存数据（如当前用户）
     */
    private static SharedPreferences cachePrefs(Context context) {
        return context.getSharedPreferences("cache", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        String value = getString(context, key, "");
        // An absent or empty value yields defValue; any other non-numeric text, such as "abc",
        // makes the parse throw NumberFormatException.
        return TextUtils.isEmpty(value) ? defValue : Integer.parseInt(value);
    }

    public static void putInt(Context context, String key, int value) {
        // Stored as text, e.g. 42 becomes "42", which getInt parses back.
        putString(context, key, "" + value);
    }

    public static long getLong(Context context, String key, long defValue) {
        String value = getString(context, key, "");
        return TextUtils.isEmpty(value) ? defValue : Long.parseLong(value);
    }

    public static void putLong(Context context, String key, long value) {
        putString(context, key, "" + value);
    }

    public static float getFloat(Context context, String key, float defValue) {
        String value = getString(context, key, "");
        // The same empty-or-parse rule as getInt; a value such as "1.5", as written by putFloat,
        // parses back to 1.5f.
        return TextUtils.isEmpty(value) ? defValue : Float.parseFloat(value);
    }

    public static void putFloat(Context context, String key, float value) {
        putString(context, key, "" + value);
    }

    public static String getCacheString(Context context, String key, String defValue) {
        return cachePrefs(context).getString(key, defValue);
    }

    public static void putCacheString(Context context, String key, String value) {
        cachePrefs(context).edit().putString(key, value).apply();
    }
}
