/*
 * Implements press-back-twice-to-exit with one shared static timestamp.
 */
package com.dalviria.easyandroid.helper;

import android.app.Activity;
import android.os.SystemClock;

/**
 * 再按一次退出
 */
public class ExitUtils {

    private static final long INTERVAL = 2000;

    /**
     * Being static, the time is shared by all activities, and 0 means no pending first press.
     */
    private static long lastPressTime;

    /**
     * 第一次按下时提示message，2秒内再按一次时执行页面的返回（退出）
     */
    public static void exitOnDoubleClick(Activity activity, String message) {
        // elapsedRealtime is not affected by wall-clock changes, so the 2000 ms window stays
        // accurate.
        long time = SystemClock.elapsedRealtime();
        if (lastPressTime > 0 && time - lastPressTime < INTERVAL) {
            // Clearing the time means a third quick press starts over with the toast.
            lastPressTime = 0;
            activity.onBackPressed();
        } else {
            lastPressTime = time;
            ToastUtils.showToast(activity, message);
        }
    }
}
