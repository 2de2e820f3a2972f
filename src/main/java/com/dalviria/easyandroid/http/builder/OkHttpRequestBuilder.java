/*
 * Base of the chained request builders; the type parameter lets each setter return the subclass.
 * Fields collect the request parts, and build() in each subclass turns them into a RequestCall.
 */
package com.dalviria.easyandroid.http.builder;

import android.support.v4.util.ArrayMap;

import com.dalviria.easyandroid.http.request.RequestCall;

public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder>
{
    protected String url;
    protected Object tag;
    protected ArrayMap<String, String> headers;
    /**
     * Only subclasses set it, e.g. PostFormBuilder.params.
     */
    protected ArrayMap<String, String> params;
    /**
     * Never set here, so it stays 0 unless a subclass changes it.
     */
    protected int id;

    public T url(String url)
    {
        this.url = url;
        // Unchecked cast to the subclass, so chains keep the subclass methods.
        return (T) this;
    }

    /**
     * null sends no extra headers.
     */
    public T headers(ArrayMap<String, String> headers)
    {
        // The map is stored as given, so later changes to it before build() are sent.
        this.headers = headers;
        return (T) this;
    }

    public abstract RequestCall build();
}
