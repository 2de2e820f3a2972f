/*
 * Checks whether a package is installed and whether this app may install APKs. canDownload builds
 * on canInstallPackages and, when it is not allowed, sends the user to the system page for
 * granting it.
 */
package com.dalviria.easyandroid.helper.system;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * 应用安装相关检查
 */
public class AppUtils {

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for the bare package info; only whether the lookup succeeds matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 是否允许安装apk（Android 8.0起需用户授权安装未知应用）
     */
    public static boolean canInstallPackages(Context context) {
        // SDK 26 is Android 8.0; the short circuit keeps canRequestPackageInstalls from being
        // called below it, where it does not exist.
        return Build.VERSION.SDK_INT < 26 || context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * 下载的安装包能否安装，不能时打开授权安装未知应用的设置页
     */
    public static boolean canDownload(Activity activity) {
        if (canInstallPackages(activity)) {
            return true;
        }
        // Opens the settings page for this package and returns false; the caller has to check
        // again once the user comes back.
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
        return false;
    }
}
