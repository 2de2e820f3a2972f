/*
 * Debounces clicks with one process-wide timestamp shared by every caller, so an accepted click
 * anywhere blocks clicks elsewhere for 500 ms.
 */
package com.dalviria.easyandroid.util;

import android.os.SystemClock;

/**
 * 防止连续点击
 */
public class ClickGuard {

    private static final long INTERVAL = 500;

    private static long lastClickTime;

    /**
     * 距上一次有效点击不足500毫秒时返回true（同一时刻的再次检查不算，同一次点击可在几处检查）
     */
    public static synchronized boolean isFastDoubleClick() {
        long time = SystemClock.elapsedRealtime();
        long interval = time - lastClickTime;
        // A blocked click leaves lastClickTime unchanged, so the window is always measured from
        // the last accepted click.
        if (lastClickTime > 0 && interval > 0 && interval < INTERVAL) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
