/*
 * Moves cookies between the WebView cookie store (CookieManager) and okhttp3 Cookie objects.
 * Readers fetch the store's cookie string for a URL and split it on ';' and '=' into name/value
 * pairs. Each pair becomes a Cookie scoped to the URL's host and path "/". Writers render Cookie
 * objects with toString and then persist the store, using CookieSyncManager.sync below Lollipop
 * and CookieManager.flush from Lollipop on. Every access to the store catches exceptions and only
 * logs them.
 */
package com.dalviria.easyandroid.http;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;

import com.dalviria.easyandroid.ServerUrls;
import com.dalviria.easyandroid.utils.LogUtils;
import com.dalviria.easyandroid.utils.app.AppInfoUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;

public class EasyHttpCookie {

    /**
     * All six cookies share the server host from getDomain and path "/". The count cookie reads
     * EasyHttp.getPageSize on each call, so a changed page_size preference shows up in the next
     * list.
     */
    public static List<Cookie> getBasicCookieList(Context context) {
        String domain = getDomain(ServerUrls.getServerUrl(context));
        List<Cookie> basicCookieList = new ArrayList<>();
        basicCookieList.add(new Cookie.Builder().domain(domain).path("/")
                .name("easyweb").value("2001").build());
        basicCookieList.add(new Cookie.Builder().domain(domain).path("/")
                .name("target").value("blank").build());
        basicCookieList.add(new Cookie.Builder().domain(domain).path("/")
                .name("navbar").value("0").build());
        basicCookieList.add(new Cookie.Builder().domain(domain).path("/")
                .name("count").value(EasyHttp.getPageSize(context)+"").build());
        basicCookieList.add(new Cookie.Builder().domain(domain).path("/")
                .name("verCode").value(AppInfoUtils.getVersionCode(context)+"").build());
        basicCookieList.add(new Cookie.Builder().domain(domain).path("/")
                .name("appPackage").value(context.getPackageName()+"").build());
        return basicCookieList;
    }

    /**
     * Returns "" when CookieManager throws. Otherwise it returns what CookieManager gives, which
     * can be null when nothing is stored, so callers test it with TextUtils.isEmpty.
     */
    public static String getCookie(String url) {
        String cookie = "";
        try {
            cookie = CookieManager.getInstance().getCookie(url);
        } catch (Exception e) {
            LogUtils.logError(e, e.getMessage());
        }
        return cookie;
    }

    /**
     * Each ';'-separated piece becomes one Cookie. A piece with no '=' becomes a cookie with an
     * empty value, and trimming removes the space that follows each ';'. Example: "a=1; b" gives
     * a=1 and b="".
     */
    public static List<Cookie> getCookieList(String url) {
        List<Cookie> cookies = new ArrayList<>();
        String domain = getDomain(url);
        String cookiesOld = getCookie(url);
        if (!TextUtils.isEmpty(cookiesOld)) {
            String[] allCookes = cookiesOld.split(";");
            for (int i = 0; allCookes.length > 0 && i < allCookes.length; i++) {
                String[] keyValues = allCookes[i].split("=");
                if (keyValues.length == 1) {
                    cookies.add(new Cookie.Builder().domain(domain).path("/")
                            .name(keyValues[0].trim()).value("").build());
                }
                if (keyValues.length > 1) {
                    cookies.add(new Cookie.Builder().domain(domain).path("/")
                            .name(keyValues[0].trim()).value(keyValues[1].trim()).build());
                }
            }
        }
        return cookies;
    }

    private static String getDomain(String url) {
        String domain = url;
        if (URLUtil.isNetworkUrl(domain)) {
            domain = Uri.parse(domain).getHost();
        }
        return domain.trim();
    }

    public static void removeAllCookie(Context context) {
        try {
            // Below Lollipop, CookieSyncManager must be created before the sync call at the end.
            // From Lollipop on, flush writes the change to persistent storage instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(context.getApplicationContext());
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                cookieManager.removeAllCookie();
                CookieSyncManager.getInstance().sync();
            } else {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                cookieManager.removeAllCookie();
                cookieManager.flush();
            }
        } catch (Exception e) {
            LogUtils.logError(e, e.getMessage());
        }
    }

    public static void setCookie(Context context, String url, String cookie) {
        // A null or empty cookie string is ignored and the store is not touched.
        if (!TextUtils.isEmpty(cookie)) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    CookieSyncManager.createInstance(context.getApplicationContext());
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptCookie(true);
                    cookieManager.setCookie(url, cookie);
                    CookieSyncManager.getInstance().sync();
                } else {
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptCookie(true);
                    cookieManager.setCookie(url, cookie);
                    cookieManager.flush();
                }
            } catch (Exception e) {
                LogUtils.logError(e, e.getMessage());
            }
        }
    }

    /**
     * Cookie.toString renders the cookie in Set-Cookie form with its domain and path attributes,
     * and the string overload above stores it.
     */
    public static void setCookie(Context context, String url, String name, String value) {
        String domain = getDomain(url);

        Cookie cookie = new Cookie.Builder().domain(domain).path("/").name(name).value(value).build();

        setCookie(context, url, cookie.toString());
    }

    public static void setCookieList(Context context, String url, List<Cookie> cookies) {
        // A null or empty list is ignored. Otherwise each cookie is set in turn, and the store is
        // persisted once after the loop.
        if (cookies != null && cookies.size() > 0) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    CookieSyncManager.createInstance(context.getApplicationContext());
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptCookie(true);
                    for (Cookie cookie : cookies) {
                        cookieManager.setCookie(url, cookie.toString());
                    }
                    CookieSyncManager.getInstance().sync();
                } else {
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptCookie(true);
                    for (Cookie cookie : cookies) {
                        cookieManager.setCookie(url, cookie.toString());
                    }
                    cookieManager.flush();
                }
            } catch (Exception e) {
                LogUtils.logError(e, e.getMessage());
            }
        }
    }

    /**
     * Returns the trimmed value of the first pair whose trimmed name equals name. A missing name,
     * or a pair with nothing after '=', gives "". Example: "a=1; b=2" with name "b" returns "2".
     */
    public static String getCookie(String url, String name) {
        String cookie = getCookie(url);
        if (!TextUtils.isEmpty(cookie)) {
            String[] allCookes = cookie.split(";");
            for (int i = 0; allCookes.length > 0 && i < allCookes.length; i++) {
                String[] keyValues = allCookes[i].split("=");
                if (keyValues.length > 1 && TextUtils.equals(name, keyValues[0].trim())) {
                    return keyValues[1].trim();
                }
            }
        }
        return "";
    }
}
