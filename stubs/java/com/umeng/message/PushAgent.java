package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the Umeng push SDK, which no registry serves. No push service exists here: register
 * makes the device token once and keeps it, enable and disable keep the switch, both in the
 * "umeng_push" SharedPreferences. Nothing is ever delivered.
 */
public class PushAgent {
    private final SharedPreferences preferences;

    private PushAgent(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
    }

    public static PushAgent getInstance(Context context) {
        return new PushAgent(context);
    }

    public void register(IUmengCallback callback) {
        if (!preferences.contains("device_token")) {
            preferences.edit().putString("device_token", UUID.randomUUID().toString().replace("-", "")).putBoolean("enabled", true).apply();
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    // "" until the device is registered.
    public String getRegistrationId() {
        return preferences.getString("device_token", "");
    }

    public void enable(IUmengCallback callback) {
        preferences.edit().putBoolean("enabled", true).apply();
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void disable(IUmengCallback callback) {
        preferences.edit().putBoolean("enabled", false).apply();
        if (callback != null) {
            callback.onSuccess();
        }
    }
}
