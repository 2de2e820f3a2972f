/*
 * Resolves server endpoints and the ad and store-channel flags from string preferences. A built-in
 * default is used when a stored URL is empty or not an http or https URL.
 */
package com.dalviria.easyandroid;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.utils.app.AppInfoUtils;

public class ServerUrls {
    /**
     * Returns the stored apk_url if it is a network URL; otherwise returns the default download
     * address with this app's package name as pkgname.
     */
    public static String getDownloadUrl(Context context){
        String url = PreferenceUtils.getString(context,"apk_url", "");
        if(!TextUtils.isEmpty(url) && URLUtil.isNetworkUrl(url)){
            return  url;
        }
        return  "https://server.example/download?pkgname="+ context.getPackageName();
    }


    public static String getServerUrl(Context context){
        String url = PreferenceUtils.getString(context,"server_url", "");
        if(!TextUtils.isEmpty(url) && URLUtil.isNetworkUrl(url)){
            return  url;
        }
        return  "https://server.example";

    }

    public static boolean shouldShowAd(Context context){
        // Ads show only when the store-channel check fails and show_ad is exactly "1"; a missing
        // show_ad defaults to "0".
        return  !isStoreChannelValid(context) && TextUtils.equals(PreferenceUtils.getString(context,"show_ad", "0"),"1");
    }

    /**
     * Both preferences default to the current values, so with neither stored the check passes
     * while the channel meta-data is set. Otherwise the stored version code must equal the current
     * one, and the stored channel must be empty or contain the current one. For example,
     * store_channel "a,b" accepts channel "b".
     */
    public static boolean isStoreChannelValid(Context context){
        long currentVersionCode =  AppInfoUtils.getVersionCode(context);
        String currentChannel =  AppInfoUtils.getMetaData(context,"UMENG_CHANNEL");
        String configVersionCode = PreferenceUtils.getString(context,"store_vercode", "" + currentVersionCode);
        String configChannel = PreferenceUtils.getString(context,"store_channel",  ""+currentChannel);
        return TextUtils.equals(configVersionCode , "" + currentVersionCode) && (TextUtils.isEmpty(configChannel) || configChannel.contains(currentChannel));
    }
}
