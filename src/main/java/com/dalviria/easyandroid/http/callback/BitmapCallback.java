/*
 * Decodes the response body stream into a Bitmap with BitmapFactory and logs request errors;
 * subclasses handle the result.
 */
package com.dalviria.easyandroid.http.callback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalviria.easyandroid.utils.LogUtils;

import okhttp3.Call;
import okhttp3.Response;

/**
 * desc：位图回调
 */
public abstract class BitmapCallback extends Callback<Bitmap> {
    @Override
    public void onError(Call call, Exception e, int id) {
        LogUtils.logError(e, e.getMessage());
    }

    @Override
    public Bitmap parseNetworkResponse(Response response, int id) throws Exception {
        // With no body a null stream is passed on, and data that BitmapFactory cannot decode gives
        // a null Bitmap.
        return BitmapFactory.decodeStream(response.body() != null ? response.body().byteStream() : null);
    }
}
