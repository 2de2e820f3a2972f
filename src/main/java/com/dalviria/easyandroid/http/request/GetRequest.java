package com.dalviria.easyandroid.http.request;

import java.util.Map;

import okhttp3.Request;

/**
 * The params are already in the url; GetBuilder appends them.
 */
public class GetRequest extends OkHttpRequest
{
    public GetRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers, int id)
    {
        super(url, tag, params, headers, id);
    }

    @Override
    protected Request buildRequest(Request.Builder builder)
    {
        return builder.get().build();
    }
}
