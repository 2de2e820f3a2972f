/*
 * Turns the code and message of a JSON API response into follow-up screens. A download-required
 * code starts a download action with the data string, and the two login codes open the login
 * activity with the message passed as tips. The phone-binding code opens a web page once data
 * parses into the configured user class. Each of these acts only when an activity is given and not
 * finished. Any other code, or any case whose conditions fail, returns true so the caller goes on
 * with its normal handling.
 */
package cn.drabevex.android.result;

import cn.drabevex.android.R;
import cn.drabevex.android.user.UserBase;
import cn.drabevex.android.user.UserLoginActivity;
import cn.drabevex.android.user.UserManager;

import com.google.gson.JsonObject;
import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.util.json.JsonUtils;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.http.EasyHttp;

/**
 * Holds code constants shared with callers. Only the download, login and phone-binding codes are
 * acted on here, and CODE_UNKNOWN is used when a response carries no code.
 */
public class ApiResultHandler {

    public static final int CODE_NO_RESULT = -2;
    public static final int CODE_UNKNOWN = -1;
    public static final int CODE_SUCCESS = 0;

    public static final int CODE_10000 = 10000;
    public static final int CODE_DOWNLOAD_REQUIRED = 10001;
    public static final int CODE_10002 = 10002;

    public static final int CODE_11000 = 11000;
    public static final int CODE_LOGIN_REQUIRED = 11001;
    public static final int CODE_LOGIN_EXPIRED = 11002;
    public static final int CODE_PHONE_BIND_REQUIRED = 11003;

    public static final int CODE_12000 = 12000;

    public static final int CODE_40000 = 40000;
    public static final int CODE_41000 = 41000;
    public static final int CODE_42000 = 42000;
    public static final int CODE_43000 = 43000;

    public static final int CODE_44000 = 44000;

    /**
     * @return false if an action was started for the result code
     */
    public static boolean handleResult(final EasyActivity activity, final JsonObject result) {
        // A null result or a missing field gives an empty message and CODE_UNKNOWN; that code
        // matches no branch, so the method returns true.
        String tips = (result != null && result.has("message")) ? result.get("message").getAsString() : "";
        int code = (result != null && result.has("code")) ? result.get("code").getAsInt() : CODE_UNKNOWN;

        if (CODE_DOWNLOAD_REQUIRED == code && activity != null && !IntentUtils.isActivityFinished(activity)) {
            ToastUtils.showToast(activity, tips);
            // The data field is read as a string and passed as the action's target.
            EasyTypeAction.performAction(activity, "", "download", result.get("data").getAsString(), "", 20051);
            return false;
        } else if ((CODE_LOGIN_REQUIRED == code || CODE_LOGIN_EXPIRED == code) && activity != null && !IntentUtils.isActivityFinished(activity)) {
            // Both the missing-login and expired-login codes take this path, and the message
            // reaches the login screen as a tips= extra string.
            EasyTypeAction.performAction(activity, ""
                    , "class", "cn.drabevex.android.user.UserLoginActivity", "tips=" + tips, UserLoginActivity.REQUEST_LOGIN);
            return false;
        } else if (CODE_PHONE_BIND_REQUIRED == code && activity != null && !IntentUtils.isActivityFinished(activity)) {
            UserBase user = (UserBase) JsonUtils.fromJson(result.get("data"), UserManager.getUserClass(activity));
            // If data does not parse into a user, this case falls through to return true, so the
            // caller handles the response itself.
            if (user != null) {
                EasyTypeAction.performAction(activity, activity.getString(R.string.user_info_phone_bind), "url", EasyHttp.getUrl(activity, activity.getString(R.string.url_login_phone_bind)).toString(), "", 20053);
                return false;
            }
        }
        return true;
    }
}
