/*
 * Builds the POST requests that create and look up share tokens, each on top of the base
 * parameters. Both return the request unsent, so the caller chooses how to execute it and what
 * type to parse.
 */
package cn.drabevex.android.sharetoken;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.helper.ExtrasUtils;
import com.dalviria.easyandroid.util.json.JsonUtils;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.http.EasyHttpPost;

import java.util.ArrayList;
import java.util.List;

public class ShareTokenApi {

    public static EasyHttpPost addShareToken(EasyActivity activity, String title, String img, String type, String action, String params) {
        ArrayMap<String, String> paramsMap = ExtrasUtils.getBaseParams(activity);
        List<String> imgs = new ArrayList<>();
        // A null or empty image sends an empty JSON array rather than a list holding one blank
        // entry.
        if (!TextUtils.isEmpty(img)) {
            imgs.add(img);
        }
        // Appending "" turns a null title into the text "null"; type, action and args are put in
        // as given.
        paramsMap.put("title", title + "");
        paramsMap.put("img", JsonUtils.toJson(imgs));
        paramsMap.put("type", type);
        paramsMap.put("action", action);
        paramsMap.put("args", params);
        return EasyHttp.post(activity)
            .url("/api/sharetoken/add")
            .params(paramsMap);
    }

    public static EasyHttpPost getShareToken(EasyActivity activity, String code) {
        ArrayMap<String, String> paramsMap = ExtrasUtils.getBaseParams(activity);
        // A null code is sent as the text "null".
        paramsMap.put("code", "" + code);
        return EasyHttp.post(activity)
            .url("/api/sharetoken/get")
            .params(paramsMap);
    }
}
