/*
 * POST builder whose execute turns the stored params into full parameters through
 * EasyHttp.getRequestFullParams and sends them with OkHttpUtils. Signing, timestamp and nonce
 * start enabled and encryption starts disabled, and the setters can change each of them before
 * execute. A file set with file() turns the request into a multipart upload, with the file under
 * the given form field name.
 */
package com.dalviria.easyandroid.http;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.dalviria.easyandroid.utils.LogUtils;
import com.dalviria.easyandroid.util.json.JsonUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.Response;

public class EasyHttpPost extends EasyHttpRequest<EasyHttpPost> {

    protected File file;
    protected String name;
    protected boolean encrypt;
    protected boolean nonce;
    protected boolean sign;
    protected boolean timestamp;

    public EasyHttpPost(Context context) {
        super(context);
        sign(true);
        timestamp(true);
        nonce(true);
    }

    public EasyHttpPost encrypt(boolean encrypt) {
        this.encrypt = encrypt;
        return this;
    }

    @Override
    public Response execute() throws IOException {
        // The parameters are rebuilt on each call, so a repeated execute gets a new timestamp and
        // nonce.
        ArrayMap<String, String> paramsFull = EasyHttp.getRequestFullParams(context, sign, timestamp, nonce, encrypt, params);
        // Only the base URL is built here; the params travel in the request body, not in the query
        // string.
        String urlFull = EasyHttp.getUrl(context, url).toString();
        if (debug) {
            LogUtils.logDebug(urlFull + JsonUtils.toJson(paramsFull));
        }
        // A file that was set but does not exist is skipped, and the request goes out without it.
        if (file != null && file.exists()) {
            return OkHttpUtils.post().url(urlFull)
                    .params(paramsFull)
                    .headers(headers)
                    .addFile(name, file.getName(), file)
                    .build().connTimeOut(6000).execute();
        } else {
            return OkHttpUtils.post().url(urlFull)
                    .params(paramsFull)
                    .headers(headers)
                    .build().connTimeOut(6000).execute();
        }
    }

    public EasyHttpPost file(String name, File file) {
        this.name = name;
        this.file = file;
        return this;
    }

    /**
     * This overload uses "file" as the form field name.
     */
    public EasyHttpPost file(File file) {
        this.name = "file";
        this.file = file;
        return this;
    }

    public EasyHttpPost nonce(boolean nonce) {
        this.nonce = nonce;
        return this;
    }

    public EasyHttpPost sign(boolean sign) {
        this.sign = sign;
        return this;
    }

    public EasyHttpPost timestamp(boolean timestamp) {
        this.timestamp = timestamp;
        return this;
    }
}
