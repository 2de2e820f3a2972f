/*
 * Reads device identifiers and system properties. The telephony getters catch SecurityException
 * and return null when the permission is missing, and getSystemProperty returns "" on any failure.
 */
package com.dalviria.easyandroid.helper.system;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 设备标识读取，读取不到时返回null
 */
public class DeviceUtils {

    /**
     * SuppressLint only silences lint; without the phone-state permission the call throws and null
     * is returned.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImsi(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        } catch (SecurityException e) {
            return null;
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceId(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getMacAddress(Context context) {
        // The WifiManager is taken from the application context. getConnectionInfo may give null,
        // which is checked below.
        WifiInfo info = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        return info == null ? null : info.getMacAddress();
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        // Read from the secure settings; no runtime permission is needed.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 读取系统属性，读取失败时返回""
     */
    public static String getSystemProperty(String key) {
        try {
            // SystemProperties is a hidden class, so it is reached by reflection; a failure at any
            // step, lookup or invoke, ends in the catch.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            return (String) clazz.getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            return "";
        }
    }
}
