/*
 * Holds the parts of one request and builds the OkHttp Request from them. generateRequest sets
 * url, tag and headers, then hands the builder to buildRequest in the subclass, which adds the
 * method and body. build() wraps this object in a RequestCall, which calls generateRequest when it
 * runs.
 */
package com.dalviria.easyandroid.http.request;

import java.util.Map;

import okhttp3.Request;

public abstract class OkHttpRequest
{
    protected String url;
    protected Object tag;
    protected Map<String, String> params;
    protected Map<String, String> headers;
    protected int id;

    protected OkHttpRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers, int id)
    {
        this.url = url;
        this.tag = tag;
        this.params = params;
        this.headers = headers;
        this.id = id;
    }

    /**
     * Finishes the request on a builder that already holds the url, tag and headers.
     */
    protected abstract Request buildRequest(Request.Builder builder);

    public RequestCall build()
    {
        // No Request is made yet; generateRequest runs when the call is executed.
        return new RequestCall(this);
    }

    public Request generateRequest()
    {
        // A null tag is allowed and sets none.
        Request.Builder builder = new Request.Builder().url(url).tag(tag);
        if (headers != null)
        {
            for (Map.Entry<String, String> entry : headers.entrySet())
            {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        // The subclass adds method and body last, after the headers.
        return buildRequest(builder);
    }
}
