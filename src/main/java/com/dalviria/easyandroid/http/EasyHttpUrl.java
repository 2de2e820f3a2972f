/*
 * Builds a request URL string. url() resolves a relative path against the server address from
 * ServerUrls, and toString appends the params as a query string. The constructor sets context
 * before url() because the resolution reads it.
 */
package com.dalviria.easyandroid.http;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.dalviria.easyandroid.ServerUrls;

import java.util.Map;

public class EasyHttpUrl {

    private Context context;

    protected ArrayMap<String, String> params;
    private String url;

    public EasyHttpUrl(Context context, String url) {
        context(context);
        url(url);
    }

    /**
     * The separator is & when the URL already has a ? after its first character, and ? otherwise.
     * So "list?x=1" with "a=1" gives "list?x=1&a=1", and "list" gives "list?a=1". An empty URL or
     * empty params string returns the URL unchanged.
     */
    private String append(String url, String params) {
        String urlFull = url;
        if (!TextUtils.isEmpty(urlFull) && !TextUtils.isEmpty(params)) {
            int index = urlFull.indexOf("?");
            if (index > 0) {
                urlFull += "&" + params;
            } else {
                urlFull += "?" + params;
            }
        }
        return urlFull;
    }

    public EasyHttpUrl context(Context context) {
        this.context = context;
        return this;
    }

    public EasyHttpUrl param(String key, String value) {
        if (params == null) {
            params = new ArrayMap<>();
        }
        params.put(key, value);
        return this;
    }

    public EasyHttpUrl params(ArrayMap<String, String> params) {
        this.params = params;
        return this;
    }

    @Override
    public String toString() {
        // Keys and values are joined as they are, with no URL-encoding; substring(1) drops the &
        // placed before the first pair.
        if (params != null && params.size() > 0) {
            StringBuilder inputs = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String input = entry.getKey() + "=" + entry.getValue();
                inputs.append("&" + input);
            }
            return append(url, inputs.substring(1));
        } else {
            return url;
        }
    }

    public EasyHttpUrl url(String url) {
        // relative paths are resolved against the app's server address
        if (URLUtil.isNetworkUrl(url)) {
            this.url = url;
        } else {
            this.url = ServerUrls.getServerUrl(context) + url;
        }
        return this;
    }
}
