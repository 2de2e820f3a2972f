/*
 * Runs a built request synchronously on the shared client, with optional timeouts per call.
 */
package com.dalviria.easyandroid.http.request;

import com.dalviria.easyandroid.http.OkHttpUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Timeouts are in milliseconds. Any that is set runs the call on a copy of the app's client that
 * shares its connections and cookies.
 */
public class RequestCall
{
    private OkHttpRequest okHttpRequest;
    /**
     * 0 means not set; only values above 0 are applied.
     */
    private long connTimeOut;
    private long readTimeOut;
    private long writeTimeOut;

    public RequestCall(OkHttpRequest okHttpRequest)
    {
        this.okHttpRequest = okHttpRequest;
    }

    public RequestCall connTimeOut(long connTimeOut)
    {
        this.connTimeOut = connTimeOut;
        return this;
    }

    public RequestCall readTimeOut(long readTimeOut)
    {
        this.readTimeOut = readTimeOut;
        return this;
    }

    public RequestCall writeTimeOut(long writeTimeOut)
    {
        this.writeTimeOut = writeTimeOut;
        return this;
    }

    public Response execute() throws IOException
    {
        OkHttpClient client = OkHttpUtils.getOkHttpClient();
        // With no timeout set the shared client is used as it is.
        if (connTimeOut > 0 || readTimeOut > 0 || writeTimeOut > 0)
        {
            // newBuilder shares the connection pool and cookie jar; only the timeouts set here
            // change. E.g. connTimeOut(6000) gives a 6 s connect while read and write keep the
            // client's.
            OkHttpClient.Builder builder = client.newBuilder();
            if (connTimeOut > 0)
            {
                builder.connectTimeout(connTimeOut, TimeUnit.MILLISECONDS);
            }
            if (readTimeOut > 0)
            {
                builder.readTimeout(readTimeOut, TimeUnit.MILLISECONDS);
            }
            if (writeTimeOut > 0)
            {
                builder.writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS);
            }
            client = builder.build();
        }
        // Blocks until the response arrives; the caller owns the response and has to close it.
        return client.newCall(okHttpRequest.generateRequest()).execute();
    }
}
