/*
 * Builds GET requests. Parameters collected through params or addParams are encoded into the url's
 * query string when build is called. The finished url, with tag, params, headers and id, then goes
 * to GetRequest, whose build returns the RequestCall.
 */
package com.dalviria.easyandroid.http.builder;

import android.net.Uri;
import android.support.v4.util.ArrayMap;

import com.dalviria.easyandroid.http.request.GetRequest;
import com.dalviria.easyandroid.http.request.RequestCall;

import java.util.Map;

public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> implements HasParamsable
{

    protected String appendParams(String url, Map<String, String> params)
    {
        if (url == null || params == null || params.isEmpty())
        {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : params.entrySet())
        {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }

    @Override
    public RequestCall build()
    {
        if (params != null)
        {
            url = appendParams(url, params);
        }
        return new GetRequest(url, tag, params, headers, id).build();
    }

    @Override
    public GetBuilder params(ArrayMap<String, String> params)
    {
        this.params = params;
        return this;
    }

    @Override
    public GetBuilder addParams(String key, String val)
    {
        if (this.params == null)
        {
            // The map is created on first use, and putting the same key again replaces its value.
            params = new ArrayMap<>();
        }
        params.put(key, val);
        return this;
    }


}
