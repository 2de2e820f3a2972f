package com.dalviria.easyandroid.helper.open;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.dalviria.easyandroid.util.intent.IntentUtils;

/**
 * 用客户端打开链接
 */
public class ExternalUrlHandler {

    /**
     * 淘宝、天猫的链接在装有客户端时用客户端打开（网页链接换成taobao://），
     * 打开了返回true，其它链接或没有客户端时返回false
     */
    public static boolean handleUrl(Activity activity, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // An empty host stands in for a missing one so the endsWith checks below cannot throw.
        String host = uri.getHost() == null ? "" : uri.getHost();
        if (("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                && (host.endsWith("taobao.com") || host.endsWith("tmall.com"))) {
            uri = Uri.parse("taobao://" + url.substring(url.indexOf("://") + 3));
        } else if (!url.startsWith("taobao://") && !url.startsWith("tmall://") && !url.startsWith("tbopen://")) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // When IntentUtils.isIntentAvailable reports false nothing is started.
        if (!IntentUtils.isIntentAvailable(activity, intent)) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }
}
