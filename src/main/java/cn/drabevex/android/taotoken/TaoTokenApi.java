/*
 * Builds, without sending, a POST request that creates a token for an item id and its original
 * URL, on top of the base parameters.
 */
package cn.drabevex.android.taotoken;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.helper.ExtrasUtils;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.http.EasyHttpPost;

public class TaoTokenApi {
    
    public static EasyHttpPost createTaoToken(EasyActivity activity, String id, String longUrl) {
        ArrayMap<String, String> paramsMap = ExtrasUtils.getBaseParams(activity);
        // A null or empty id is sent as "", while a null long URL becomes the text "null".
        paramsMap.put("itemId", TextUtils.isEmpty(id) ? "" : id);
        paramsMap.put("originalUrl", longUrl + "");
        return EasyHttp.post(activity)
                .url("/api/daogouCommon/createTaoToken")
                .params(paramsMap);
    }
}
