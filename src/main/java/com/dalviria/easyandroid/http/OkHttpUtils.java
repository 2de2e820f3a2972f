package com.dalviria.easyandroid.http;

import com.dalviria.easyandroid.http.builder.GetBuilder;
import com.dalviria.easyandroid.http.builder.PostFormBuilder;

import okhttp3.OkHttpClient;

/**
 * Entry to the low-level requests. All of them go through one client, which shares its cookies
 * with the WebView.
 */
public class OkHttpUtils {

    private static final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .cookieJar(new EasyHttpCookieJar())
            .build();

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }
}
