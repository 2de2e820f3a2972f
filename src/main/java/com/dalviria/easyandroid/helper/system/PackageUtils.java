/*
 * Looks up which installer installed a package, or null when unknown.
 */
package com.dalviria.easyandroid.helper.system;

import android.content.Context;

/**
 * 安装包信息
 */
public class PackageUtils {

    /**
     * 安装来源（安装该包的应用包名），未知时为null
     */
    public static String getInstallerPackageName(Context context, String packageName) {
        // PackageManager throws IllegalArgumentException when the package is not installed.
        return context.getPackageManager().getInstallerPackageName(packageName);
    }
}
