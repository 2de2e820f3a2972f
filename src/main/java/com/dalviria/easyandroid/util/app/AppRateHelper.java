/*
 * Opens this app's details page in an app market, with a market URI built from its package name,
 * unless IntentUtils reports the intent unavailable.
 */
package com.dalviria.easyandroid.util.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dalviria.easyandroid.util.intent.IntentUtils;

/**
 * 应用市场评分
 */
public class AppRateHelper {

    /**
     * 打开本应用在应用市场的详情页
     */
    public static void openAppMarket(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        if (IntentUtils.isIntentAvailable(activity, intent)) {
            activity.startActivity(intent);
        }
    }
}
