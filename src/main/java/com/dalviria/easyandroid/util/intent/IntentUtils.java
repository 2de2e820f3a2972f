/*
 * Checks page and intent state. isActivityFinished treats a null, finishing or, on API 17+,
 * destroyed activity as finished. isClassAvailable builds an explicit intent and hands it to
 * isIntentAvailable, which asks the package manager for matching default-category activities.
 */
package com.dalviria.easyandroid.util.intent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 页面状态与Intent检查
 */
public class IntentUtils {

    /**
     * 页面为空、正在关闭或已销毁时返回true
     */
    public static boolean isActivityFinished(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return true;
        }
        // isDestroyed exists only from API 17, so older devices rely on isFinishing alone.
        return Build.VERSION.SDK_INT >= 17 && activity.isDestroyed();
    }

    /**
     * 是否有页面能处理该Intent
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * 指定包内是否注册了该页面类
     */
    public static boolean isClassAvailable(Context context, String packageName, String className) {
        Intent intent = new Intent();
        intent.setClassName(packageName, className);
        return isIntentAvailable(context, intent);
    }
}
