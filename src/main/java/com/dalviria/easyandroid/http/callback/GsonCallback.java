/*
 * Parses the response body into a Gson JsonObject through JsonUtils and logs request errors.
 */
package com.dalviria.easyandroid.http.callback;

import com.google.gson.JsonObject;
import com.dalviria.easyandroid.utils.LogUtils;
import com.dalviria.easyandroid.util.json.JsonUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public abstract class GsonCallback extends Callback<JsonObject>
{
    @Override
    public void onError(Call call, Exception e, int id)
    {
        LogUtils.logError(e, e.getMessage());
    }

    @Override
    public JsonObject parseNetworkResponse(Response response, int id) throws IOException
    {
        JsonObject result = JsonUtils.fromJson(response.body().string(), JsonObject.class);
        // A null parse result is replaced by an empty JsonObject, so subclasses receive an object
        // rather than null.
        if (result == null)
        {
            result = new JsonObject();
        }
        return result;
    }

}
