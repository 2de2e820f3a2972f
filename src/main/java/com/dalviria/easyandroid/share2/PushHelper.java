/*
 * Each method fetches the push SDK's agent for the given context and forwards one call to it:
 * reading the registration id, or registering, enabling or disabling push with the caller's
 * callback.
 */
package com.dalviria.easyandroid.share2;

import android.content.Context;

import com.umeng.message.IUmengCallback;
import com.umeng.message.PushAgent;

/**
 * Wraps the Umeng push SDK.
 */
public class PushHelper {

    /**
     * The registration id the agent holds is used as this device's push token.
     */
    public static String getDeviceToken(Context context) {
        return PushAgent.getInstance(context).getRegistrationId();
    }

    public static void registerPush(Context context, IUmengCallback callback) {
        PushAgent.getInstance(context).register(callback);
    }

    public static void enablePush(Context context, IUmengCallback callback) {
        PushAgent.getInstance(context).enable(callback);
    }

    public static void disable(Context context, IUmengCallback callback) {
        PushAgent.getInstance(context).disable(callback);
    }
}
