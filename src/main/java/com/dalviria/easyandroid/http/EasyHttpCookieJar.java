package com.dalviria.easyandroid.http;

import android.webkit.CookieManager;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * The WebView's CookieManager is the one cookie store. A request carries the cookies it holds for
 * the request URL, such as the login cookies "token" and "userId" on the server URL, and cookies
 * set by a response are written back into it.
 */
public class EasyHttpCookieJar implements CookieJar {

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        return EasyHttpCookie.getCookieList(url.toString());
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        CookieManager cookieManager = CookieManager.getInstance();
        for (Cookie cookie : cookies) {
            cookieManager.setCookie(url.toString(), cookie.toString());
        }
    }
}
