package cn.drabevex.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.drabevex.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1105;
  public static final String VERSION_NAME = "1.1.05";
  @Deprecated
  public static final String LIBRARY_PACKAGE_NAME = "cn.drabevex.android";
}
