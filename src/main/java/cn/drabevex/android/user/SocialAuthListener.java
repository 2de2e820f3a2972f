/*
 * Turns the result of a third-party platform sign-in into a login request to the app's own server.
 * onComplete copies every returned field into preferences, picks the user id and normalizes
 * gender, shows a loading dialog, and calls UserApi.socialLogin. The server reply goes through
 * SocialLoginConsumer, which reads this listener's activity and platform fields. Cancel, error and
 * start only show a toast, and a completion with no data is reported as an error.
 */
package cn.drabevex.android.user;

import android.text.TextUtils;

import cn.drabevex.android.R;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.dalviria.easyandroid.dialog.LoadingDialogFragment;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.helper.ToastUtils;

import java.util.Map;

/**
 * Bound to one platform when it is created, so the platform it reports is the one the user tapped,
 * not the platform argument of each callback.
 */
class SocialAuthListener implements UMAuthListener {
    final UserLoginActivity activity;
    final SHARE_MEDIA shareMedia;

    SocialAuthListener(UserLoginActivity activity, SHARE_MEDIA shareMedia) {
        this.activity = activity;
        this.shareMedia = shareMedia;
    }

    @Override
    public void onCancel(SHARE_MEDIA platform, int action) {
        ToastUtils.showToast(activity, R.string.tips_login_social_cancel);
    }

    @Override
    public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                // Each entry is stored under its own key with a "social_" prefix, so a field named
                // "uid" becomes the preference "social_uid".
                PreferenceUtils.putString(activity, "social_" + entry.getKey(), entry.getValue());
            }
            String openId = data.containsKey("uid") && !TextUtils.isEmpty(data.get("uid")) ? data.get("uid") : "";
            String unionId = data.containsKey("unionid") && !TextUtils.isEmpty(data.get("unionid")) ? data.get("unionid") : "";
            // A non-empty union id wins over the open id; with uid "a1" and an empty unionid,
            // userId is "a1".
            String userId = !TextUtils.isEmpty(unionId) ? unionId : openId;
            String fname = data.get("name");
            String headImgUrl = data.get("iconurl");
            String gender = TextUtils.isEmpty(data.get("gender")) ? "" : data.get("gender");
            // The two gender words are mapped to "1" and "2"; any other value, including an empty
            // one, falls to "0" below.
            gender = gender.replace("男", "1").replace("女", "2");
            if (!TextUtils.equals(gender, "1") && !TextUtils.equals(gender, "2")) {
                gender = "0";
            }
            LoadingDialogFragment.newInstance().text(R.string.tips_login_going).show(activity);
            UserApi.socialLogin(activity, shareMedia.name(), userId, openId, unionId, fname, headImgUrl, gender, new SocialLoginConsumer(this));
        } else {
            ToastUtils.showToast(activity, R.string.tips_login_social_error);
        }
    }

    @Override
    public void onError(SHARE_MEDIA platform, int action, Throwable t) {
        ToastUtils.showToast(activity, "" + t.getMessage());
    }

    @Override
    public void onStart(SHARE_MEDIA platform) {
        ToastUtils.showToast(activity, R.string.tips_login_social_start);
    }
}
