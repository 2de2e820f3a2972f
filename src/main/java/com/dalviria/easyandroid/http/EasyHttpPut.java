package com.dalviria.easyandroid.http;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.dalviria.easyandroid.utils.LogUtils;
import com.dalviria.easyandroid.util.json.JsonUtils;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Like EasyHttpPost without a file: the params are signed, with timestamp and nonce, and sent as a
 * form body.
 */
public class EasyHttpPut extends EasyHttpRequest<EasyHttpPut> {

    public EasyHttpPut(Context context) {
        super(context);
    }

    @Override
    public Response execute() throws IOException {
        ArrayMap<String, String> paramsFull = EasyHttp.getRequestFullParams(context, true, true, true, false, params);
        String urlFull = EasyHttp.getUrl(context, url).toString();
        if (debug) {
            LogUtils.logDebug(urlFull + JsonUtils.toJson(paramsFull));
        }
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> entry : paramsFull.entrySet()) {
            body.add(entry.getKey(), entry.getValue());
        }
        Request.Builder builder = new Request.Builder().url(urlFull).put(body.build());
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        return OkHttpUtils.getOkHttpClient().newCall(builder.build()).execute();
    }
}
