/*
 * Builds the common request parameters for the app and splits "k=v&k2=v2" strings into an ordered
 * map. Both return a new ArrayMap on each call.
 */
package com.dalviria.easyandroid.helper;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.dalviria.easyandroid.utils.app.AppInfoUtils;

/**
 * 请求公共参数与"k=v&k2=v2"参数串解析
 */
public class ExtrasUtils {

    /**
     * 每次返回新的公共参数：应用包名、版本号、版本名和渠道
     */
    public static ArrayMap<String, String> getBaseParams(Context context) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("appPackage", context.getPackageName());
        params.put("verCode", "" + AppInfoUtils.getVersionCode(context));
        params.put("verName", "" + AppInfoUtils.getPackageInfo(context).versionName);
        // Concatenating with "" turns a null into the text "null", so a missing channel entry is
        // sent as "null".
        params.put("channel", "" + AppInfoUtils.getMetaData(context, "UMENG_CHANNEL"));
        return params;
    }

    /**
     * 解析"k=v&k2=v2"，值按原样保留（不做URL解码），没有"="的段跳过；null或空串得到空表
     */
    public static ArrayMap<String, String> parseArgs(String args) {
        ArrayMap<String, String> map = new ArrayMap<>();
        if (TextUtils.isEmpty(args)) {
            return map;
        }
        for (String pair : args.split("&")) {
            int index = pair.indexOf("=");
            // index > 0 skips "=v" and parts with no "="; "a=1=2" maps a to "1=2", and a repeated
            // key keeps its last value.
            if (index > 0) {
                map.put(pair.substring(0, index), pair.substring(index + 1));
            }
        }
        return map;
    }
}
