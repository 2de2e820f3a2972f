/*
 * Build constants: debug flag, package name, build type, flavor and version. As static final
 * primitives and strings, they are inlined into code that reads them.
 */
package com.dalviria.easyandroid;

public final class AppConfig {
    public static final boolean DEBUG = false;
    public static final String PACKAGE_NAME = "com.dalviria.easyandroid";
    @Deprecated
    public static final String LEGACY_PACKAGE_NAME = "com.dalviria.easyandroid";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1103;
    public static final String VERSION_NAME = "1.1.03";
}
