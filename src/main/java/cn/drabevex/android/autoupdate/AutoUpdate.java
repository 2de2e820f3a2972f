/*
 * Read-only record for an available app version: version code and name, store and minimum version
 * codes, update notes, and package and download details. No setters exist, so values come only
 * through reflection or deserialization, and absent int codes stay 0. The class itself compares
 * nothing.
 */
package cn.drabevex.android.autoupdate;

import java.io.Serializable;

// 版本更新信息
public class AutoUpdate implements Serializable {

    private int verCode;

    private String verName;

    private int storeVerCode;

    private int minVerCode;

    private String updateContent;

    private String appPackage;

    private String downloadAppPackage;

    private String downloadAppName;

    private String downloadUrl;

    public AutoUpdate() {
    }

    public int getVerCode() {
        return verCode;
    }

    public String getVerName() {
        return verName;
    }

    public int getStoreVerCode() {
        return storeVerCode;
    }

    public int getMinVerCode() {
        return minVerCode;
    }

    public String getUpdateContent() {
        return updateContent;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public String getDownloadAppPackage() {
        return downloadAppPackage;
    }

    public String getDownloadAppName() {
        return downloadAppName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
