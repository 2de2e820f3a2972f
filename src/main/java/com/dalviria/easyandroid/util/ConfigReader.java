/*
 * Resolves config values by key: readConfigValue returns the default-preferences entry of that
 * name when present, otherwise the string resource of that name; readConfigSecret reads only the
 * resource. Either gives "" when no resource exists.
 */
package com.dalviria.easyandroid.util;

import android.content.Context;

import com.dalviria.easyandroid.util.res.ResIdUtils;

/**
 * 读取配置值（社交平台appid、QQ群、微博、网址等），未配置时返回""
 */
public class ConfigReader {

    /**
     * 先取服务端预加载写入的同名设置，没有时取同名字符串资源
     */
    public static String readConfigValue(Context context, String key) {
        return PreferenceUtils.getString(context, key, getStringRes(context, key));
    }

    /**
     * 密钥只取应用自带的同名字符串资源，不读服务端下发的设置
     */
    public static String readConfigSecret(Context context, String key) {
        return getStringRes(context, key);
    }

    private static String getStringRes(Context context, String name) {
        int id = ResIdUtils.getStringId(context, name);
        return id > 0 ? context.getString(id) : "";
    }
}
