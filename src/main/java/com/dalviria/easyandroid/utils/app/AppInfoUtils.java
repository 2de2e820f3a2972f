/*
 * Reads details of this or another installed package from the package manager; a lookup that fails
 * with NameNotFoundException returns null, or 0 for version codes.
 */
package com.dalviria.easyandroid.utils.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 应用信息读取
 */
public class AppInfoUtils {

    /**
     * 读取manifest中application的meta-data，没有时返回null
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle or key gives null; other values, such as an integer, come
            // back through toString.
            if (info.metaData == null || info.metaData.get(key) == null) {
                return null;
            }
            return info.metaData.get(key).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 fetch only the basic fields, such as version name and version code.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        return getVersionCode(context, context.getPackageName(), 0);
    }

    /**
     * 指定包的版本号，未安装时返回0
     */
    public static int getVersionCode(Context context, String packageName, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, flags).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
