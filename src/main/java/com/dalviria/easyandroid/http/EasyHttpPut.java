/*
 * Uploads one file with an HTTP PUT on the shared OkHttp client. file() sets the body and
 * execute() builds the full URL, adds the headers and runs the call synchronously.
 */
package com.dalviria.easyandroid.http;

import android.content.Context;

import com.dalviria.easyandroid.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The file's raw bytes are the whole body. Nothing is signed or added, only the headers are sent
 * along.
 */
public class EasyHttpPut extends EasyHttpRequest<EasyHttpPut> {

    /**
     * Set through file(); it is read only when the request is sent.
     */
    protected File file;

    public EasyHttpPut(Context context) {
        super(context);
    }

    public EasyHttpPut file(File file) {
        this.file = file;
        return this;
    }

    @Override
    public Response execute() throws IOException {
        String urlFull = EasyHttp.getUrl(context, url).toString();
        if (debug) {
            LogUtils.logDebug(urlFull + " " + file);
        }
        // A null media type means the body adds no Content-Type; one can be given through the
        // headers.
        Request.Builder builder = new Request.Builder().url(urlFull).put(RequestBody.create(null, file));
        // Null headers add nothing.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        // The shared client, so its cookie jar applies; no timeouts are set here, so the client's
        // own are used.
        return OkHttpUtils.getOkHttpClient().newCall(builder.build()).execute();
    }
}
