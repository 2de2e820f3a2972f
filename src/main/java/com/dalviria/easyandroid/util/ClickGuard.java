package com.dalviria.easyandroid.util;

import android.os.SystemClock;

/**
 * 防止连续点击
 */
public class ClickGuard {

    private static final long INTERVAL = 500;

    private static long lastClickTime;

    /**
     * 距上一次有效点击不足500毫秒时返回true
     */
    public static synchronized boolean isFastDoubleClick() {
        long time = SystemClock.elapsedRealtime();
        if (lastClickTime > 0 && time - lastClickTime < INTERVAL) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
