package com.umeng.socialize;

import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Umeng share SDK, which no registry serves: the app ids of the platforms. A
 * platform without an app id cannot be shared to (see ShareAction.share()).
 */
public class PlatformConfig {
    private static final Map<SHARE_MEDIA, String> appIds = new HashMap<>();

    public static void setQQZone(String appId, String appKey) {
        appIds.put(SHARE_MEDIA.QQ, appId);
        appIds.put(SHARE_MEDIA.QZONE, appId);
    }

    public static void setWeixin(String appId, String appSecret) {
        appIds.put(SHARE_MEDIA.WEIXIN, appId);
        appIds.put(SHARE_MEDIA.WEIXIN_CIRCLE, appId);
    }

    public static void setSinaWeibo(String appId, String appSecret, String redirectUrl) {
        appIds.put(SHARE_MEDIA.SINA, appId);
    }

    static boolean isConfigured(SHARE_MEDIA platform) {
        return !TextUtils.isEmpty(appIds.get(platform));
    }
}
