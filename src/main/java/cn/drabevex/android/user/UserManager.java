/*
 * Keeps the logged-in user in three places: a static field, a JSON copy in cache preferences, and
 * a "token" cookie for the server URL. The cookie alone decides whether a session exists. saveUser
 * writes all of these plus a push alias, and clearUser empties them. getLoginUser rebuilds the
 * user from the JSON while the token cookie is set, and can send the user to the login screen
 * otherwise. handleUserResult turns a server JSON reply into a UserResult, saving or clearing the
 * user by its code. The class also keeps a semicolon-separated history of at most 100 input ids
 * and reads config flags for third-party login options.
 */
package cn.drabevex.android.user;

import android.content.Context;
import android.text.TextUtils;

import cn.drabevex.android.R;

import cn.drabevex.android.result.ApiResultHandler;

import com.google.gson.JsonObject;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.ServerUrls;
import com.dalviria.easyandroid.util.ConfigReader;
import com.dalviria.easyandroid.utils.LogUtils;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.util.json.JsonUtils;
import com.dalviria.easyandroid.share2.ShareHelper;
import com.dalviria.easyandroid.http.EasyHttpCookie;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserManager {

    /**
     * Process-wide cache of the logged-in user. It is returned as-is while the token cookie is
     * non-empty, without re-reading the stored JSON.
     */
    private static UserBase currentUser;

    public static UserBase getLoginUser(Context activity, boolean tips) {
        String token = EasyHttpCookie.getCookie(ServerUrls.getServerUrl(activity), "token");
        // The token cookie is checked before the cache, so a cleared cookie invalidates the cached
        // user even if the field is still set.
        if (!TextUtils.isEmpty(token)) {
            if (currentUser != null) {
                return currentUser;
            }
            // With no cached object, the JSON copy is parsed into the class from getUserClass. A
            // parsed user lacking a token or user id is rejected, and any parse exception is
            // swallowed, so both fall through to the null result.
            String json = PreferenceUtils.getCacheString(activity, "sp_cur_user", "");
            if (!TextUtils.isEmpty(json)) {
                try {
                    UserBase user = JsonUtils.fromJson(json, getUserClass(activity));
                    if (user != null && !TextUtils.isEmpty(user.getToken()) && !TextUtils.isEmpty(user.getUserId())) {
                        currentUser = user;
                        return user;
                    }
                } catch (Exception e) {
                }
            }
        } else {
            // With no token, the static user, JSON copy, push alias and token cookie are all
            // blanked, so stale data can't be returned later.
            clearUser(activity);
        }
        // With tips set, the login activity is opened for a result with a hint text, but null is
        // still returned, so callers must handle null either way.
        if (tips) {
            EasyTypeAction.performAction(activity, "", "class", "cn.drabevex.android.user.UserLoginActivity", "tips=" + activity.getString(R.string.tips_login_first), UserLoginActivity.REQUEST_LOGIN);
        }
        return null;
    }

    public static UserBase requireLoginUser(Context activity) {
        return getLoginUser(activity, true);
    }

    /**
     * The class name goes through resolveLocalizedText before Class.forName, so a resource can
     * name a subclass. If lookup fails, the error is logged and plain UserBase is used.
     */
    public static Class<? extends UserBase> getUserClass(Context activity) {
        Class<? extends UserBase> userClass = UserBase.class;
        try {
            userClass = (Class<? extends UserBase>) Class.forName(EasyTypeAction.resolveLocalizedText(activity, "cn.drabevex.android.user.UserBase"));
        } catch (ClassNotFoundException e) {
            LogUtils.logError(e, e.getMessage());
        }
        return userClass;
    }

    public static boolean hasMasterId(Context activity) {
        UserBase user = getLoginUser(activity, false);
        // A master id counts only when it is non-empty and is not the text "0".
        return user != null && !TextUtils.isEmpty(user.getMasterId()) && !TextUtils.equals("" + user.getMasterId(), "0");
    }


    /**
     * Returns null, not an empty array, when no ids are stored.
     */
    public static String[] getInputIdArray(Context activity) {
        List<String> list = getInputIdList(activity);
        if (list != null && list.size() > 0) {
            String[] array = new String[list.size()];
            list.toArray(array);
            return array;
        }
        return null;
    }

    public static List<String> getInputIdList(Context context) {
        List<String> list = new ArrayList<>();
        String inputIdStr = PreferenceUtils.getString(context, "sp_input_id_list", "");
        if (!TextUtils.isEmpty(inputIdStr)) {
            // A stored value like "a;;b;" yields [a, b], because empty tokens are skipped and
            // split drops trailing empty strings.
            String[] array = inputIdStr.split(";");
            for (String inputId : array) {
                if (!TextUtils.isEmpty(inputId)) {
                    list.add(inputId);
                }
            }
        }
        return list;
    }

    // 是否支持facebook登录
    public static boolean isFacebookLogin(Context activity) {
        // Each login option needs its config value to be exactly "1", and all but QQ web also need
        // the platform configured in ShareHelper.
        return TextUtils.equals(ConfigReader.readConfigValue(activity, "login_type_facebook"), "1") && ShareHelper.isPlatformConfigured(activity, SHARE_MEDIA.FACEBOOK);
    }

    // 是否支持qq登录
    public static boolean isQqLogin(Context activity) {
        return TextUtils.equals(ConfigReader.readConfigValue(activity, "login_type_qq"), "1") && ShareHelper.isPlatformConfigured(activity, SHARE_MEDIA.QQ);
    }

    // 是否支持qqWeb登录
    public static boolean isQqWebLogin(Context activity) {
        return TextUtils.equals(ConfigReader.readConfigValue(activity, "login_type_qq_web"), "1");
    }

    // 是否支持sina登录
    public static boolean isSinaLogin(Context activity) {
        return TextUtils.equals(ConfigReader.readConfigValue(activity, "login_type_sina"), "1") && ShareHelper.isPlatformConfigured(activity, SHARE_MEDIA.SINA);
    }

    // 是否支持twitter登录
    public static boolean isTwitterLogin(Context activity) {
        return TextUtils.equals(ConfigReader.readConfigValue(activity, "login_type_twitter"), "1") && ShareHelper.isPlatformConfigured(activity, SHARE_MEDIA.TWITTER);
    }

    // 是否支持微信登录
    public static boolean isWeixinLogin(Context activity) {
        return TextUtils.equals(ConfigReader.readConfigValue(activity, "login_type_weixin"), "1") && ShareHelper.isPlatformConfigured(activity, SHARE_MEDIA.WEIXIN);
    }

    public static boolean isCurrentUser(Context activity, String userId) {
        UserBase user = getLoginUser(activity, false);
        // An empty or "0" id never matches, even when a user is logged in.
        return !TextUtils.isEmpty(userId) && !TextUtils.equals(userId, "0") && user != null && TextUtils.equals(user.getUserId(), userId);
    }

    public static void saveUser(Context activity, UserBase user) {
        // A user without a token is ignored entirely, leaving any existing session untouched.
        if (user != null && !TextUtils.isEmpty(user.getToken())) {
            // The static field is set before persisting, so if a write below throws, the in-memory
            // user is still updated and the error is only logged.
            currentUser = user;
            try {
                PreferenceUtils.putString(activity, "umeng_push_alias", "" + user.getUserId());
                PreferenceUtils.putCacheString(activity, "sp_cur_user", JsonUtils.toJson(user));
                EasyHttpCookie.setCookie(activity, ServerUrls.getServerUrl(activity), "token", user.getToken()+"");
                EasyHttpCookie.setCookie(activity, ServerUrls.getServerUrl(activity), "userId", user.getUserId()+"");
            } catch (Exception e) {
                LogUtils.logError(e, e.getMessage());
            }
        }
    }

    public static void clearUser(Context activity) {
        currentUser = null;
        PreferenceUtils.putString(activity, "umeng_push_alias", "");
        PreferenceUtils.putCacheString(activity, "sp_cur_user", "");
        // Only the token cookie is blanked; getLoginUser decides on that cookie alone.
        EasyHttpCookie.setCookie(activity, ServerUrls.getServerUrl(activity), "token", "");
    }

    /**
     * Moves the id to the end of the history, removing any earlier copy. For example, stored
     * "a;b;c;" with id b becomes "a;c;b;".
     */
    public static void addInputId(Context activity, String id) {
        String inputIdsStr = PreferenceUtils.getString(activity, "sp_input_id_list", "");
        // With nothing stored, "".split gives one empty token, so the first save writes ";id;".
        // This step turns that leading separator into a trailing one on the next call, e.g. ";x;"
        // becomes "x;;".
        if (inputIdsStr.startsWith(";")) {
            inputIdsStr = inputIdsStr.substring(1) + ";";
        }
        // Wrapping both sides in ";" makes the match whole-token only, so adding "1" does not
        // remove "11".
        if ((";" + inputIdsStr).contains(";" + id + ";")) {
            inputIdsStr = (";" + inputIdsStr).replace(";" + id + ";", ";").substring(1);
        }
        String[] inputIds = inputIdsStr.split(";");
        // Only the last 99 earlier tokens survive, so with the new id the list holds at most 100
        // entries.
        if (inputIds != null && inputIds.length > 99) {
            // Only the last 99 earlier tokens are kept, so with the new id the list holds at most
            // 100 entries.
            inputIds = Arrays.copyOfRange(inputIds, inputIds.length - 99, inputIds.length);
        }
        StringBuilder inputIdsSb = new StringBuilder();
        for (String aId : inputIds) {
            inputIdsSb.append(aId).append(";");
        }
        inputIdsSb.append(id).append(";");
        PreferenceUtils.putString(activity, "sp_input_id_list", inputIdsSb.toString());
    }

    public static UserApi.UserResult handleUserResult(EasyActivity activity, JsonObject object, String loginType, boolean showTips) {
        if (object != null) {
            String message = object.has("message") ? object.get("message").getAsString() : "";
            // A missing code defaults to -1. That non-zero value later clears the stored user.
            int code = object.has("code") ? object.get("code").getAsInt() : -1;
            // Success needs code 0 and a data object that parses. The parsed user is saved, which
            // also sets the token cookie.
            if (code == 0&&object.has("data")) {
                UserBase userBase = JsonUtils.fromJson(object.get("data"), UserManager.getUserClass(activity));
                if (userBase != null) {
                    UserManager.saveUser(activity, userBase);
                    return new UserApi.UserResult(code, message, loginType, userBase);
                }
            }
            if (showTips) {
                // When showing tips and the result handler returns false, the result is returned
                // here, before the -2 and clearing steps, so the stored user is kept.
                if (!ApiResultHandler.handleResult(activity, object)) {
                    return new UserApi.UserResult(code, message, loginType, null);
                }
            }
            if (-2 == code) { // 返回已缓存的登录用户
                UserBase user = UserManager.getLoginUser(activity, false);
                if (user != null) {
                    // The cached user is reported with code 0 and an empty message, so callers
                    // treat it as a fresh login.
                    return new UserApi.UserResult(0, "", loginType, user);
                }
            }
            // Any other non-zero code logs the user out before returning the failure.
            if (code != 0) {
                UserManager.clearUser(activity);
                return new UserApi.UserResult(code, message, loginType, null);
            }
        }
        // Reached for a null reply, or for code 0 without usable data; the result is -1 and the
        // stored user is left in place.
        return new UserApi.UserResult(-1, "", loginType, null);
    }

  
}
