package com.dalviria.easyandroid.share2;

import android.content.Context;
import android.util.Log;

/**
 * Event statistics. No analytics service is linked, so events and sign-ins are written to the log.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void onEvent(Context context, String eventId, String label) {
        Log.i(TAG, "event " + eventId + " " + label);
    }

    public static void onProfileSignIn(String provider, String userId) {
        Log.i(TAG, "sign in " + provider + " " + userId);
    }

    public static void signOff() {
        Log.i(TAG, "sign off");
    }
}
