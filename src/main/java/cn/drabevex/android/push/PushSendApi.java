package cn.drabevex.android.push;

import android.support.v4.util.ArrayMap;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.helper.ExtrasUtils;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.http.EasyHttpPost;

public class PushSendApi {
    /**
     * 发送推送
     * @param activity	当前Activity
     * @param title	标题
     * @param text	内容
     * @param uid   uid
     * @param alias_type 推送方式
     * @param after_open 点开后的动作
     * @param custom 推送自定义数据
     * @param start_time 推送时间
     * @return 结果
     */
    public static EasyHttpPost sendPush(final EasyActivity activity, final String title, final String text, final String uid, final String alias_type, final String after_open, final String custom, final String start_time) {
        final ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        params.put("title", title);
        params.put("text", text);
        params.put("uid", uid);
        params.put("alias_type", alias_type);
        params.put("after_open", after_open);
        params.put("custom", custom);
        params.put("start_time", start_time);
        return EasyHttp.post(activity).url("/api/push/pushSend").params(params);
    }
}
