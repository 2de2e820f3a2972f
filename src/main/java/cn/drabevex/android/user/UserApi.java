/*
 * Builds and sends the account requests: password, social and token login, logout, profile update,
 * avatar upload and user lookup. Every request except getUser starts from commonParams, which adds
 * channel, installer and device fields to the base params, and each request also adds the
 * userPackage string resource. login, logout, socialLogin and tokenLogin subscribe at once, so the
 * request goes out when the method runs. updateUser and getUser return the unsent request so the
 * caller decides how to run it. uploadAvatar chains three blocking calls on an IO thread and hands
 * every outcome to the consumer as a JsonObject.
 */
package cn.drabevex.android.user;

import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.oss.OssUploadApi;
import cn.drabevex.android.oss.OssUploadUrl;

import com.google.gson.JsonObject;
import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.dialog.LoadingDialogFragment;
import com.dalviria.easyandroid.easyjni.EasyJinUtils;
import com.dalviria.easyandroid.helper.ExtrasUtils;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.share2.PushHelper;
import com.dalviria.easyandroid.utils.app.AppInfoUtils;
import com.dalviria.easyandroid.helper.system.DeviceUtils;
import com.dalviria.easyandroid.helper.system.PackageUtils;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.http.EasyHttpPost;
import com.dalviria.easyandroid.entity.result.ApiObjectResult;
import com.dalviria.easyandroid.util.encryption.HashUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;

public class UserApi {
    /**
     * Result of a login attempt; loginType holds one of the TYPE_ constants to say which path
     * produced it, as refreshLogin passes TYPE_TOKEN.
     */
    public static class UserResult {
        public static final String TYPE_TOKEN = "TOKEN";
        public static final String TYPE_ACCOUNT = "ACCOUNT";
        public static final String TYPE_SINA = "SINA";
        public static final String TYPE_QQ = "QQ";
        public static final String TYPE_WEIXIN = "WEIXIN";
        public int code;
        public String message;
        public String loginType;
        public UserBase user;

        public UserResult(int code, String message, String loginType, UserBase user) {
            this.code = code;
            this.message = message;
            this.loginType = loginType;
            this.user = user;
        }

    }

    public static void login(final EasyActivity activity, String account, String pwd, final Consumer<JsonObject> consumer) {
        ArrayMap<String, String> params = commonParams(activity);
        // The "" + prefix turns a null argument into the text "null" instead of storing null in
        // the map; the same pattern is used for every parameter below.
        params.put("act", "" + account);
        params.put("pwd", "" + pwd);
        params.put("userPackage", "" + activity.getString(R.string.user_package));

        // The caller's consumer only receives successful JSON and is never called on error, so the
        // error handler itself closes any current loading dialog and shows the throwable's message
        // as a toast.
        EasyHttp.post(activity).url(activity.getString(R.string.api_user_login)).params(params).observeToJson().subscribe(consumer, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                LoadingDialogFragment.dismissCurrent(activity);
                ToastUtils.showToast(activity, throwable.getMessage());
            }
        });
    }

    public static void logout(final EasyActivity activity, final Consumer<JsonObject> consumer) {
        ArrayMap<String, String> params = commonParams(activity);
        params.put("userPackage", "" + activity.getString(R.string.user_package));

        EasyHttp.post(activity).url(activity.getString(R.string.api_user_logout)).params(params).observeToJson().subscribe(consumer, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                LoadingDialogFragment.dismissCurrent(activity);
                ToastUtils.showToast(activity, throwable.getMessage());
            }
        });
    }

    /**
     * Runs a token login and passes the JSON to UserManager.handleUserResult tagged TYPE_TOKEN;
     * nothing is returned to the caller, and a failure only shows a toast.
     */
    public static void refreshLogin(final EasyActivity activity) {
        tokenLogin(activity, new Consumer<JsonObject>() {
            @Override
            public void accept(JsonObject jsonObject) throws Exception {
                UserManager.handleUserResult(activity, jsonObject, UserResult.TYPE_TOKEN, false);
            }
        });
    }

    public static void socialLogin(final EasyActivity activity, String type, String key, String openid, String unionid, String nickName, String avatar, String gender, final Consumer<JsonObject> consumer) {
        ArrayMap<String, String> params = commonParams(activity);
        params.put("type", "" + type);
        params.put("key", "" + key);
        params.put("openid", "" + openid);
        params.put("unionid", "" + unionid);
        params.put("nickName", "" + nickName);
        params.put("avatar", "" + avatar);
        params.put("gender", "" + gender);
        // l, b and token each read the clock separately, so their timestamps can differ by a
        // millisecond; l is the encrypted time, b the encrypted hash of the time, and token the
        // plain hash.
        params.put("l", "" + EasyJinUtils.aesEncrypt("" + System.currentTimeMillis()));
        params.put("b", "" + EasyJinUtils.aesEncrypt(HashUtils.hashString("" + System.currentTimeMillis())));
        params.put("token", HashUtils.hashString("" + System.currentTimeMillis()));
        params.put("userPackage", "" + activity.getString(R.string.user_package));

        EasyHttp.post(activity).url(activity.getString(R.string.api_user_social_login)).params(params).observeToJson().subscribe(consumer, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                LoadingDialogFragment.dismissCurrent(activity);
                ToastUtils.showToast(activity, throwable.getMessage());
            }
        });
    }

    /**
     * Only the common params and userPackage are added here; any field that identifies the user
     * must already come from ExtrasUtils.getBaseParams.
     */
    public static void tokenLogin(final EasyActivity activity, final Consumer<JsonObject> consumer) {
        ArrayMap<String, String> params = commonParams(activity);
        params.put("userPackage", "" + activity.getString(R.string.user_package));

        EasyHttp.post(activity).url(activity.getString(R.string.api_user_token_login)).params(params).observeToJson().subscribe(consumer, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                LoadingDialogFragment.dismissCurrent(activity);
                ToastUtils.showToast(activity, throwable.getMessage());
            }
        });
    }

    /**
     * key becomes the parameter name, so updateUser(a, "nickName", "Tom") posts nickName=Tom
     * alongside the common fields; the request is returned without being sent.
     */
    public static EasyHttpPost updateUser(final EasyActivity activity, String key, String value) {
        ArrayMap<String, String> params = commonParams(activity);
        params.put("" + key, "" + value);
        params.put("userPackage", "" + activity.getString(R.string.user_package));

        return EasyHttp.post(activity).url(activity.getString(R.string.api_user_update)).params(params);
    }

    /**
     * The returned Disposable lets the caller cancel the chain, for example when the screen closes
     * before the upload finishes.
     */
    public static Disposable uploadAvatar(final EasyActivity activity, final String filePath, final Consumer<JsonObject> consumer) {
        return Observable.create(new ObservableOnSubscribe<JsonObject>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<JsonObject> emitter) throws Exception {
                // Step one asks for an upload URL under the "avatar" category; executeToEasyObject
                // blocks, which is why the whole chain is subscribed on Schedulers.io().
                ApiObjectResult<OssUploadUrl> uploadToken = OssUploadApi.requestUploadUrl(activity, "avatar", filePath).executeToEasyObject(OssUploadUrl.class);
                if (uploadToken != null) {
                    // A non-zero code from the URL request ends the chain here with code -1 and
                    // the server's own message.
                    if (uploadToken.code != 0) {
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("code", -1);
                        jsonObject.addProperty("message", uploadToken.message);
                        emitter.onNext(jsonObject);
                        return;
                    }

                    // Step two uploads the file to the returned URL; failure is detected only by
                    // the text "Error" in the response body, so an empty or null body counts as
                    // success.
                    String result = OssUploadApi.uploadFile(activity, uploadToken.data.getUploadUrl(), filePath).executeToString();
                    if (!TextUtils.isEmpty(result) && result.contains("Error")) {
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("code", -1);
                        jsonObject.addProperty("message", "上传失败");
                        emitter.onNext(jsonObject);
                        return;
                    }

                    // Step three sends the stored file URL to the user API, and its JSON reaches
                    // the consumer unchanged.
                    ArrayMap<String, String> params = commonParams(activity);
                    params.put("userPackage", "" + activity.getString(R.string.user_package));
                    params.put("avatar", "" + uploadToken.data.getFileUrl());
                    JsonObject jsonObject = EasyHttp.post(activity).url(activity.getString(R.string.api_user_upload_avatar_v2)).params(params).executeToJson();
                    if (jsonObject != null) {
                        emitter.onNext(jsonObject);
                        return;
                    }
                }

                // Reached when the URL request or the final request returned null; a fixed -1
                // failure message is emitted so the consumer still gets an answer.
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("code", -1);
                jsonObject.addProperty("message", "请求失败");
                emitter.onNext(jsonObject);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(consumer, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("code", -1);
                jsonObject.addProperty("message", throwable.getMessage());
                consumer.accept(jsonObject);
            }
        });
    }

    /**
     * Uses only the base params, not commonParams, so no channel or device fields are sent with
     * this lookup.
     */
    public static EasyHttpPost getUser(final EasyActivity activity, String uid) {
        ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        params.put("uid", "" + uid);
        params.put("userPackage", "" + activity.getString(R.string.user_package));

        return EasyHttp.post(activity).url(activity.getString(R.string.api_user_get)).params(params);
    }

    /**
     * Adds the channel meta-data, the installer package name, device identifiers and build fields
     * to the base params; each value is forced to a string with "" +.
     */
    public static ArrayMap<String, String> commonParams(final EasyActivity activity) {
        ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        params.put("channel", "" + AppInfoUtils.getMetaData(activity, "UMENG_CHANNEL"));
        params.put("trackUserName", "" + PackageUtils.getInstallerPackageName(activity, activity.getPackageName()));
        params.put("imsi", "" + DeviceUtils.getImsi(activity));
        params.put("macAddress", "" + DeviceUtils.getMacAddress(activity));
        params.put("deviceId", "" + DeviceUtils.getDeviceId(activity));
        params.put("deviceAdnroidId", "" + DeviceUtils.getAndroidId(activity));
        params.put("deviceRelease", "" + Build.VERSION.RELEASE);
        params.put("deviceDisplay", "" + Build.DISPLAY);
        params.put("deviceModel", "" + Build.MODEL);
        params.put("deviceBrand", "" + Build.BRAND);
        // deviceSN is filled only when the lower-cased brand contains "meizu", so "Meizu" matches;
        // every other brand sends an empty string. This value has no "" + prefix, so a null from
        // getSystemProperty is stored as null.
        params.put("deviceSN", Build.BRAND.toLowerCase(Locale.getDefault()).contains("meizu") ? DeviceUtils.getSystemProperty("ro.serialno") : "");
        params.put("deviceToken", "" + PushHelper.getDeviceToken(activity.getApplicationContext()));
        return params;
    }

}
