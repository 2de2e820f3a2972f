/*
 * Static helpers that drive social sharing through the Umeng library. The usual path starts at
 * shareWithStoragePermission, which hands control to SharePermissionCallback and its share board.
 * A platform tap then comes back to share. share uses ShareAction when the "social_enable"
 * preference is "1" and the platform has an app id; otherwise it builds plain text with
 * buildShareText and passes it to SocialShare. initPlatformConfig registers app ids under the same
 * config keys that isPlatformConfigured tests. handleActivityResult and releaseShareApi forward
 * activity events to UMShareAPI.
 */
package com.dalviria.easyandroid.share2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseMediaObject;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMVideo;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.media.UMusic;
import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.R;
import com.dalviria.easyandroid.ServerUrls;
import com.dalviria.easyandroid.easypermission.PermissionHelper;
import com.dalviria.easyandroid.util.ConfigReader;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.share.SocialShare;
import com.dalviria.easyandroid.helper.system.AppUtils;
import com.dalviria.easyandroid.helper.text.ShareTextBuilder;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.http.EasyHttpCookie;
import com.dalviria.easyandroid.util.encryption.HashUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareHelper {

    /**
     * Shares object to one platform. On the ShareAction path a null object shares nothing; on the
     * fallback path a null object adds no text. The listener passes through createShareListener,
     * so a null listener gets toast feedback.
     */
    public static void share(final EasyActivity activity, SHARE_MEDIA platform, BaseMediaObject object,
                              UMShareListener listener) {
        // The preference overrides the social_enable resource string, which is only the default;
        // any value other than "1" forces the fallback.
        final String social_enable = PreferenceUtils.getString(activity, "social_enable", activity.getString(R.string.social_enable));
        // Without social sharing enabled or an app id for the platform, fall back to the generic share
        if (TextUtils.equals(social_enable, "1") && isPlatformConfigured(activity, platform)) {
            ShareAction shareAction = new ShareAction(activity).setPlatform(platform).setCallback(createShareListener
                    (activity, listener));
            if (object != null) {
                // When no thumbnail is set, the launcher icon is set on the caller's own object,
                // so later uses of that object keep it.
                if (object.getThumbImage() == null) {
                    object.setThumb(new UMImage(activity, R.mipmap.ic_launcher));
                }
                // An object of any other BaseMediaObject subtype matches none of these branches,
                // and nothing is shared.
                if (object instanceof UMImage) {
                    shareAction.withMedia((UMImage) object).withText(object.getTitle()).share();
                } else if (object instanceof UMWeb) {
                    // For SINA a web link is sent as its thumbnail image plus text carrying the
                    // topic, title and link; other platforms get the UMWeb itself.
                    if (platform == SHARE_MEDIA.SINA) {
                        shareAction.withMedia(object.getThumbImage()).withText(buildShareText(activity, object)).share();
                    } else {
                        shareAction.withMedia((UMWeb) object).withText(object.getTitle()).share();
                    }
                } else if (object instanceof UMVideo) {
                    shareAction.withMedia((UMVideo) object).withText(object.getTitle()).share();
                } else if (object instanceof UMusic) {
                    shareAction.withMedia((UMusic) object).withText(object.getTitle()).share();
                }
            }
        } else {
            // The fallback still passes platform along with the built text.
            SocialShare.shareImages(activity, buildShareText(activity, object), null, null, platform);
        }
    }

    /**
     * Only the platforms below are checked, each against one app package: QQ and QZONE share a
     * package, and so do WEIXIN and WEIXIN_CIRCLE. Any other SHARE_MEDIA returns true. E.g. SINA
     * with its package missing shows the not-installed toast and returns false.
     */
    public static boolean checkPlatformInstalled(Context context, SHARE_MEDIA share) {
        if ((SHARE_MEDIA.QQ == share || SHARE_MEDIA.QZONE == share) && !AppUtils.isAppInstalled(context,
                "com.tencent.mobileqq")) {
            ToastUtils.showToast(context, R.string.social_qq_not_install);
            return false;
        }

        if ((SHARE_MEDIA.WEIXIN == share || SHARE_MEDIA.WEIXIN_CIRCLE == share) && !AppUtils.isAppInstalled
                (context,
                        "com.tencent.mm")) {
            ToastUtils.showToast(context, R.string.social_weixin_not_install);
            return false;
        }

        if (SHARE_MEDIA.SINA == share && !AppUtils.isAppInstalled(context, "com.sina.weibo")) {
            ToastUtils.showToast(context, R.string.social_weibo_not_install);
            return false;
        }

        if (SHARE_MEDIA.FACEBOOK == share && !AppUtils.isAppInstalled(context, "com.facebook.katana")) {
            ToastUtils.showToast(context, R.string.social_facebook_not_install);
            return false;
        }

        if (SHARE_MEDIA.TWITTER == share && !AppUtils.isAppInstalled(context, "com.twitter.android")) {
            ToastUtils.showToast(context, R.string.social_twitter_not_install);
            return false;
        }

        return true;
    }

    /**
     * Always returns these five platforms in this order; SharePermissionCallback uses this array
     * as the board's display list.
     */
    public static SHARE_MEDIA[] getSharePlatforms(Context context) {
        List<SHARE_MEDIA> list = new ArrayList<>();
        list.add(SHARE_MEDIA.QQ);
        list.add(SHARE_MEDIA.QZONE);
        list.add(SHARE_MEDIA.WEIXIN);
        list.add(SHARE_MEDIA.WEIXIN_CIRCLE);
        list.add(SHARE_MEDIA.SINA);

        return list.toArray(new SHARE_MEDIA[list.size()]);
    }

    /**
     * A saved "social_share_title" preference overrides the resource string, which is only the
     * default.
     */
    public static String getShareTitle(Context context) {
        return PreferenceUtils.getString(context, "social_share_title", context.getString(R.string
                .social_share_title));
    }

    /**
     * Turns on auth for user-info fetches, then registers ids and secrets read through
     * ConfigReader with setQQZone, setWeixin and setSinaWeibo. The id keys are the ones
     * isPlatformConfigured tests.
     */
    public static void initPlatformConfig(Context context) {
        UMShareAPI.get(context).setShareConfig(new UMShareConfig().isNeedAuthOnGetUserInfo(true));
        PlatformConfig.setQQZone(ConfigReader.readConfigValue(context, "social_qq_appid"),
                ConfigReader.readConfigSecret(context, "social_qq_appsecret"));
        PlatformConfig.setWeixin(ConfigReader.readConfigValue(context, "social_weixin_appid"),
                ConfigReader.readConfigSecret(context, "social_weixin_appsecret"));
        PlatformConfig.setSinaWeibo(ConfigReader.readConfigValue(context, "social_sina_appid"),
                ConfigReader.readConfigSecret(context, "social_sina_appsecret"),
                "https://sns.whalecloud.com/sina2/callback");
    }

    public static String getShareDescription(Context context) {
        return PreferenceUtils.getString(context, "social_share_description", context.getString(R
                .string.social_share_description));
    }

    /**
     * Entry point for the board flow. Nothing is shown until PermissionHelper reports to
     * SharePermissionCallback, which opens the board on grant or shows a toast on denial.
     */
    public static void shareWithStoragePermission(final EasyActivity activity, final
    BaseMediaObject object, UMShareListener listener) {
        PermissionHelper.newRequest(activity)
                .setPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .requestWithCallback(new SharePermissionCallback(object, activity, listener));
    }

    public static void fetchPlatformInfo(Activity activity, SHARE_MEDIA platform,
                                         UMAuthListener authListener) {
        // Returns quietly on null input. If the app is missing, checkPlatformInstalled has already
        // shown its toast, and authListener is never called.
        if (activity == null || platform == null || !checkPlatformInstalled(activity, platform)) {
            return;
        }

        UMShareAPI.get(activity).getPlatformInfo(activity, platform, authListener);

    }

    public static void handleActivityResult(Activity activity, int requestCode, int resultCode,
                                            Intent data) {
        if (activity != null) {
            // Forwards the result unchanged to UMShareAPI; a null activity drops it.
            UMShareAPI.get(activity).onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void releaseShareApi(Activity activity) {
        if (activity != null) {
            UMShareAPI.get(activity).release();
        }
    }

    /**
     * Only the listed platforms have an app-id key to test. A platform with no check here, or
     * whose key is non-empty, counts as configured. E.g. WEIXIN with an empty
     * "social_weixin_appid" returns false, so share takes the fallback.
     */
    public static boolean isPlatformConfigured(Context context, SHARE_MEDIA platform) {
        if ((SHARE_MEDIA.QQ == platform || SHARE_MEDIA.QZONE == platform) && TextUtils.isEmpty
                (ConfigReader.readConfigValue(context, "social_qq_appid"))) {
            return false;
        }

        if ((SHARE_MEDIA.WEIXIN == platform || SHARE_MEDIA.WEIXIN_CIRCLE == platform) && TextUtils
                .isEmpty(ConfigReader.readConfigValue(context, "social_weixin_appid"))) {
            return false;
        }

        if (SHARE_MEDIA.SINA == platform && TextUtils.isEmpty(ConfigReader.readConfigValue(context,
                "social_sina_appid"))) {
            return false;
        }

        if (SHARE_MEDIA.FACEBOOK == platform && TextUtils.isEmpty(ConfigReader.readConfigValue(context,
                "social_facebook_appid"))) {
            return false;
        }

        if (SHARE_MEDIA.TWITTER == platform && TextUtils.isEmpty(ConfigReader.readConfigValue(context,
                "social_twitter_appid"))) {
            return false;
        }

        return true;
    }

    /**
     * A non-null listener is returned untouched; otherwise the returned listener shows a toast on
     * start, success, error and cancel.
     */
    public static UMShareListener createShareListener(final Context context, UMShareListener
            listener) {
        if (listener == null) {
            return new UMShareListener() {
                @Override
                public void onStart(SHARE_MEDIA platform) {
                    ToastUtils.showToast(context, R.string.social_share_start);
                }

                @Override
                public void onResult(SHARE_MEDIA platform) {
                    ToastUtils.showToast(context, R.string.social_share_success);
                }

                @Override
                public void onError(SHARE_MEDIA platform, Throwable t) {
                    // The error toast is the resource string with the throwable's message
                    // appended; string concatenation turns a null message into "null".
                    ToastUtils.showToast(context, context.getString(R.string.social_share_error) + t
                            .getMessage());
                }

                @Override
                public void onCancel(SHARE_MEDIA platform) {
                    ToastUtils.showToast(context, R.string.social_share_cancel);
                }
            };
        }

        return listener;
    }

    /**
     * Builds the plain text used by the fallback, copy-link and more actions; a null share appends
     * nothing. Example: topic "news", a UMWeb titled "Hi" and "share_with_link" unset append
     * "#news# ", then "Hi \n", then the URL. A non-web object appends its title, or its
     * description when the title is empty.
     */
    public static String buildShareText(Context context, BaseMediaObject share) {
        ShareTextBuilder textBuilder = new ShareTextBuilder();
        if (share != null) {
            // 添加话题主题
            final String topic = PreferenceUtils.getString(context, "share_topic", "");
            if (!TextUtils.isEmpty(topic)) {
                textBuilder.append("#" + topic + "# ");
            }

            if (share instanceof UMWeb) {
                // 添加标题
                final String title = share.getTitle();
                if (!TextUtils.isEmpty(title)) {
                    textBuilder.append(title + " \n");
                }

                // 添加链接
                final String withLink = PreferenceUtils.getString(context, "share_with_link", "1");
                // Only an exact "1" adds the link, and "1" is also the value when the preference
                // is absent.
                if (TextUtils.equals(withLink, "1")) {
                    textBuilder.append(((UMWeb) share).toUrl());
                }
            } else {
                if (!TextUtils.isEmpty(share.getTitle())) {
                    textBuilder.append(share.getTitle());
                } else {
                    textBuilder.append(share.getDescription());
                }
            }
        }
        return textBuilder.toString();
    }

    public static String buildShareUrl(Context context) {
        // The path is the "share_url" preference base, then "/", a hash of the current time in
        // milliseconds and "?d=share", so it changes with the time of the call. The uid parameter
        // comes from the "userId" cookie for the server URL, and pkgname is this app's package.
        return EasyHttp.getUrl(context,
                PreferenceUtils.getString(context, "share_url", "http://share-host.example") + "/" + HashUtils
                        .hashString("" + System
                        .currentTimeMillis()) + "?d=share")
                .param("uid", EasyHttpCookie.getCookie(ServerUrls.getServerUrl(context), "userId"))
                .param("pkgname", context.getPackageName()).toString();
    }
}
