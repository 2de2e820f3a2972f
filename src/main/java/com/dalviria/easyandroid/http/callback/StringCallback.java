/*
 * Hands the response body to subclasses as a string and logs request errors.
 */
package com.dalviria.easyandroid.http.callback;

import com.dalviria.easyandroid.utils.LogUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * desc：字符串回调
 */

public abstract class StringCallback extends Callback<String> {

    @Override
    public String parseNetworkResponse(Response response, int id) throws IOException {
        // A missing body yields null here, where GenericsCallback would use an empty string.
        return response.body() != null ? response.body().string() : null;
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        LogUtils.logError(e, e.getMessage());
    }
}
