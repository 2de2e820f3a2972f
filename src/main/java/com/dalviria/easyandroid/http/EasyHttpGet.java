package com.dalviria.easyandroid.http;

import android.content.Context;

import com.dalviria.easyandroid.utils.LogUtils;

import java.io.IOException;

import okhttp3.Response;

/**
 * Nothing is signed or added: the params go into the query as they are.
 */
public class EasyHttpGet extends EasyHttpRequest<EasyHttpGet> {

    public EasyHttpGet(Context context) {
        super(context);
    }

    @Override
    public Response execute() throws IOException {
        String urlFull = EasyHttp.getUrl(context, url).toString();
        if (debug) {
            LogUtils.logDebug(urlFull);
        }
        return OkHttpUtils.get().url(urlFull)
                .params(params)
                .headers(headers)
                .build().connTimeOut(6000).execute();
    }
}
