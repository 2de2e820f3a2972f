/*
 * Static helpers for social sharing and for opening a profile, chat or group page in another
 * installed app. Each open method falls back to a config value when no id is passed. It returns
 * false without launching anything when the id is still empty or the target package is missing.
 * Otherwise it starts an activity, all but openWeixin for a result with one of the request codes.
 * Sharing begins at saveImagesWithPermission, which hands off to SharePermissionCallback. The
 * board then calls back into shareImages, saveImages and buildShareText. Image work runs on an io
 * scheduler and UI work on the main thread.
 */
package com.dalviria.easyandroid.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.R;
import com.dalviria.easyandroid.dialog.LoadingDialogFragment;
import com.dalviria.easyandroid.util.ConfigReader;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.helper.text.ShareTextBuilder;
import com.dalviria.easyandroid.helper.file.StorageUtils;
import com.dalviria.easyandroid.helper.image.BitmapScaler;
import com.dalviria.easyandroid.utils.app.AppInfoUtils;
import com.dalviria.easyandroid.helper.system.AppUtils;
import com.dalviria.easyandroid.helper.system.ClipboardUtils;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.easypermission.PermissionHelper;
import com.dalviria.easyandroid.http.utils.FileDownloadUtils;
import com.dalviria.easyandroid.util.encryption.HashUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.Response;

/**
 * Social Share
 */
public class SocialShare {

    /**
     * Request codes passed to startActivityForResult so a caller's onActivityResult can tell which
     * launch returned; each value is distinct.
     */
    public static final int REQUEST_CODE_SHARE = 10061;
    public static final int REQUEST_CODE_QQ_CHAT = 10062;
    public static final int REQUEST_CODE_QQ_CARD = 10063;
    public static final int REQUEST_CODE_QQ_GROUP = 10064;
    public static final int REQUEST_CODE_WEIXIN = 10065;
    public static final int REQUEST_CODE_WEIBO = 10066;


    /**
     *
     * 打开QQ名片窗口
     *
     * @param qq QQ号，为空时读取配置中的号码
     */
    public static boolean openQqCard(Activity activity, String qq) {
        // A caller-supplied number wins; the config value is read only when it is empty.
        if (TextUtils.isEmpty(qq)) {
            qq = ConfigReader.readConfigValue(activity, "qq_number");
        }
        // The install check runs after the fallback, so a missing package returns false even with
        // a valid number.
        if (TextUtils.isEmpty(qq) || !AppUtils.isAppInstalled(activity, "com.tencent.mobileqq")) {
            return false;
        }

        // setPackage restricts resolution to that one package, so no other app can handle the URI.
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("mqqapi://card/show_pslcard?src_type=internal&source=sharecard&version=1&uin=" + qq)
        ).setPackage("com.tencent.mobileqq");

        activity.startActivityForResult(intent, REQUEST_CODE_QQ_CARD);
        return true;
    }

    /**
     *
     * 打开QQ临时会话
     */
    public static boolean openQqChat(Activity activity, String qq) {
        if (TextUtils.isEmpty(qq)) {
            qq = ConfigReader.readConfigValue(activity, "qq_number");
        }
        // Same rules as openQqCard; only the URI and the request code differ.
        if (TextUtils.isEmpty(qq) || !AppUtils.isAppInstalled(activity, "com.tencent.mobileqq")) {
            return false;
        }

        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("mqqwpa://im/chat?chat_type=wpa&version=1&uin=" + qq)
        ).setPackage("com.tencent.mobileqq");

        activity.startActivityForResult(intent, REQUEST_CODE_QQ_CHAT);

        return true;
    }


    /**
     *
     * 打开QQ群
     */
    public static boolean openQqGroup(Activity activity, String qqGroupNumber) {

        if (TextUtils.isEmpty(qqGroupNumber)) {
            qqGroupNumber = ConfigReader.readConfigValue(activity, "qq_group_number");
        }
        // The key is looked up under the resolved number, so number "123" reads
        // "qq_group_key_123". This read happens before the empty check, so an empty number reads
        // "qq_group_key_".
        String qqGroupKey = ConfigReader.readConfigValue(activity, "qq_group_key_" + qqGroupNumber);
        if (TextUtils.isEmpty(qqGroupNumber) || !AppUtils.isAppInstalled(activity, "com.tencent.mobileqq")) {
            return false;
        }

        Intent intent = null;

        // A configured key selects the key-based link. Without one, the group card is opened by
        // number.
        if (!TextUtils.isEmpty(qqGroupKey)) {
            intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(
                    "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + qqGroupKey
                )
            ).setPackage("com.tencent.mobileqq");
        } else {
            intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("mqqapi://card/show_pslcard?src_type=internal&source=qrcode&version=1&card_type=group&uin=" + qqGroupNumber)
            ).setPackage("com.tencent.mobileqq");
        }

        activity.startActivityForResult(intent, REQUEST_CODE_QQ_GROUP);

        return true;
    }


    /**
     * 
     * 打开微博
     */
    public static boolean openWeiboProfile(Activity activity, String weiboUid) {
        if (TextUtils.isEmpty(weiboUid)) {
            weiboUid = ConfigReader.readConfigValue(activity, "weibo_id");
        }

        // Config fallback and install check follow the same order as the other open methods.
        if (TextUtils.isEmpty(weiboUid) || !AppUtils.isAppInstalled(activity, "com.sina.weibo")) {
            return false;
        }

        Intent intent = new Intent();
        // Targets an explicit activity and passes the uid as an extra rather than in a URI.
        intent.setComponent(new ComponentName("com.sina.weibo", "com.sina.weibo.page.ProfileInfoActivity"));
        intent.putExtra("uid", weiboUid);

        activity.startActivityForResult(intent, REQUEST_CODE_WEIBO);

        return true;
    }


    /**
     * 
     * 打开微信
     */
    public static boolean openWeixin(Activity activity, String weixinName) {
        if (TextUtils.isEmpty(weixinName)) {
            weixinName = ConfigReader.readConfigValue(activity, "weixin_name");
        }

        if (TextUtils.isEmpty(weixinName) || !AppUtils.isAppInstalled(activity, "com.tencent.mm")) {
            return false;
        }

        // Copies the name so it can be pasted, then opens the app through EasyTypeAction; no
        // request code is used here.
        ClipboardUtils.copyToClipboard(activity, weixinName);
        EasyTypeAction.performAction(activity, "微信", "app", "com.tencent.mm");

        return true;
    }

    /**
     *
     * 申请存储权限后下载图片并打开分享面板
     */
    public static void saveImagesWithPermission(final EasyActivity activity, String text, String link, final List<String> imagePaths) {
        // Entry point of the share flow. The request result decides whether
        // SharePermissionCallback downloads images and opens the board, or shows a toast.
        PermissionHelper.newRequest(activity)
                .setPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})
                .requestWithCallback(new SharePermissionCallback(imagePaths, activity, text, link));
    }


    /**
     *
     * 保存分享的图片
     */
    public static void saveImages(final EasyActivity activity, final ArrayList<String> imagePaths) {
        // Downloads network images and converts every entry to a content Uri via
        // BitmapScaler.toUri. The subscriber then only dismisses the dialog and reports success.
        Observable.defer(new Callable<ObservableSource<ArrayList<Uri>>>() {
            @Override
            public ObservableSource<ArrayList<Uri>> call() throws Exception {
                ArrayList<Uri> shareUriList = new ArrayList<Uri>();

                if (imagePaths != null && imagePaths.size() > 0) {

                    int shareImageSize = imagePaths.size();

                    ArrayList<Uri> fileUriList = new ArrayList<Uri>();
                    String path = null;
                    // Walks from the last index down, and the later loop reverses again, so output
                    // order matches input. Paths [a,b,c] are collected as [c,b,a] and come out as
                    // [a,b,c]; skipped entries simply leave gaps.
                    for (int i = shareImageSize - 1; i >= 0; i--) {
                        path = imagePaths.get(i);

                        if (TextUtils.isEmpty(path)) {
                            continue;
                        }

                        // Unlike SharePermissionCallback, nothing here catches a failed download,
                        // so one failure ends the whole batch and reaches the error consumer.
                        if (URLUtil.isNetworkUrl(path)) {

                            Response response = com.dalviria.easyandroid.http.EasyHttp
                                    .get(activity)
                                    .url(path)
                                    .execute();

                            String imageFileName = HashUtils.hashString(path) + (path.endsWith("png") ? ".png" : ".jpg");

                            File file = FileDownloadUtils
                                    .saveFile(activity, response, StorageUtils.getImageDir(activity), imageFileName);

                            if (file == null || !file.exists()) {
                                continue;
                            }

                            Uri uri = BitmapScaler
                                    .toUri(activity, file);

                            if (uri != null) {
                                fileUriList.add(uri);
                            }

                        } else {

                            // Local paths are converted directly, and a null Uri drops that entry.
                            Uri uri = BitmapScaler.toUri(activity, new File(path));
                            if (uri != null) {
                                fileUriList.add(uri);
                            }

                        }

                    }

                    // restore the original order
                    for (int i = fileUriList.size() - 1; i >= 0; i--) {
                        shareUriList.add(fileUriList.get(i));
                    }

                }

                return Observable.just(shareUriList);
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<ArrayList<Uri>>() {

            @Override
            public void accept(ArrayList<Uri> uriArrayList) throws Exception {
                LoadingDialogFragment.dismissCurrent(activity);
                ToastUtils.showToast(activity, R.string.social_save_image_success);
            }

        }, new Consumer<Throwable>() {

            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                LoadingDialogFragment.dismissCurrent(activity);
                ToastUtils.showToast(activity, throwable.getMessage());
            }
        });
    }

    /**
     *
     * 分享图片列表
     */
    public static void shareImages(final EasyActivity activity, final String text, final String link, final ArrayList<String> imagePaths, final SHARE_MEDIA shareMedia) {
        // This toast appears at once, before any io work starts.
        ToastUtils.showToast(activity, R.string.social_share_start);

        Observable.defer(new Callable<ObservableSource<ArrayList<Uri>>>() {
            @Override
            public ObservableSource<ArrayList<Uri>> call() throws Exception {
                ArrayList<Uri> shareUriList = new ArrayList<Uri>();

                if (imagePaths != null && imagePaths.size() > 0) {

                    // Only the first shareImageSize paths are used. 12 images with WEIXIN_CIRCLE,
                    // QZONE or SINA give 9, so indices 0 to 8 are used. 12 with QQ gives 12, and 5
                    // with any media gives 5.
                    int shareImageSize = 9;

                    // 朋友圈、QQ空间、微博最多分享9张图片
                    if (imagePaths.size() > 9) {
                        if (shareMedia == SHARE_MEDIA.WEIXIN_CIRCLE || shareMedia == SHARE_MEDIA.QZONE || shareMedia == SHARE_MEDIA.SINA) {
                            shareImageSize = 9;
                        } else {
                            shareImageSize = imagePaths.size();
                        }
                    } else {
                        shareImageSize = imagePaths.size();
                    }

                    ArrayList<Uri> fileUriList = new ArrayList<Uri>();
                    for (int i = shareImageSize - 1; i >= 0; i--) {

                        // Entries are used as local paths without an empty or URL check. Those
                        // from the board were already resolved by SharePermissionCallback, and a
                        // null Uri drops the entry.
                        Uri uri = BitmapScaler
                                .toUri(activity, new File(imagePaths.get(i)));

                        if (uri != null) {
                            fileUriList.add(uri);
                        }
                    }
                    // restore the original order
                    for (int i = fileUriList.size() - 1; i >= 0; i--) {
                        shareUriList.add(fileUriList.get(i));
                    }

                }

                return Observable.just(shareUriList);
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<ArrayList<Uri>>() {

            @Override
            public void accept(ArrayList<Uri> uriArrayList) throws Exception {
                LoadingDialogFragment.dismissCurrent(activity);
                Intent sendIntent = new Intent();
                // The grant flags let the receiving app open the content Uris.
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                if (uriArrayList.size() > 0) {

                    sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    sendIntent.setType("image/*");
                    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArrayList);

                    sendIntent.putExtra(Intent.EXTRA_TEXT, buildShareText(activity, text, link));
                    sendIntent.putExtra("Kdescription",buildShareText(activity, text, link));

                } else {

                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, buildShareText(activity, text, link));

                }

                // Checked before any component is set, so it tests the generic intent. If nothing
                // accepts it, the method returns without a toast.
                if (!IntentUtils.isIntentAvailable(activity, sendIntent)) {
                    return;
                }

                // A null media, from the "more" button, skips this block and leaves the chooser
                // open to every matching app.
                if (shareMedia != null) {

                    if (shareMedia == SHARE_MEDIA.QQ) {
                        // The component is set before the install check. A missing app gives a
                        // toast and a return, and nothing is launched.
                        sendIntent.setComponent(new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"));

                        if (!AppUtils.isAppInstalled(activity, "com.tencent.mobileqq")) {
                            ToastUtils.showToast(activity, R.string.social_qq_not_install);
                            return;
                        }
                    } else if (shareMedia == SHARE_MEDIA.QZONE) {
                        sendIntent.setComponent(new ComponentName("com.qzone", "com.qzonex.module.operation.ui.QZonePublishMoodActivity"));

                        if (!AppUtils.isAppInstalled(activity, "com.qzone")) {
                            ToastUtils.showToast(activity, R.string.social_qzone_not_install);
                            return;
                        }
                    } else if(shareMedia == SHARE_MEDIA.WEIXIN_CIRCLE) {
                        // With Uris the timeline composer is targeted. With none, for example when
                        // every toUri call returned null, the text-only intent goes to ShareImgUI.
                        if (uriArrayList != null && uriArrayList.size() > 0) {
                            // When getVersionCode (called with GET_CONFIGURATIONS) returns 1380 or more, the
                            // action becomes single ACTION_SEND. EXTRA_STREAM is replaced by the
                            // first Uri alone, so only one image is sent.
                            if (AppInfoUtils.getVersionCode(activity, "com.tencent.mm", PackageManager.GET_CONFIGURATIONS) >= 1380) {
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_STREAM, uriArrayList.get(0));
                            }
                            sendIntent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
                        } else {
                            sendIntent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
                        }

                        if (!AppUtils.isAppInstalled(activity, "com.tencent.mm")) {
                            ToastUtils.showToast(activity, R.string.social_weixin_not_install);
                            return;
                        }
                    } else if (shareMedia == SHARE_MEDIA.WEIXIN) {
                        sendIntent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));

                        if (!AppUtils.isAppInstalled(activity, "com.tencent.mm")) {
                            ToastUtils.showToast(activity, R.string.social_weixin_not_install);
                            return;
                        }
                    } else if (shareMedia == SHARE_MEDIA.SINA) {

                        // Images go to the composer activity and text-only shares go to a separate
                        // dispatcher.
                        if (uriArrayList != null && uriArrayList.size() > 0) {
                            sendIntent.setComponent(new ComponentName("com.sina.weibo", "com.sina.weibo.composerinde.ComposerDispatchActivity"));
                        } else {
                            sendIntent.setComponent(new ComponentName("com.sina.weibo", "com.sina.weibo.weiyou.share.WeiyouShareDispatcher"));
                        }

                        if (!AppUtils.isAppInstalled(activity, "com.sina.weibo")) {
                            ToastUtils.showToast(activity, R.string.social_weibo_not_install);
                            return;
                        }
                    }
                }

                // The chooser wraps the intent even when a component was set, and its result
                // returns with REQUEST_CODE_SHARE.
                Intent chooserIntent = Intent.createChooser(sendIntent, activity.getString(R.string.social_title));
                activity.startActivityForResult(chooserIntent, REQUEST_CODE_SHARE);
            }

        }, new Consumer<Throwable>() {

            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                LoadingDialogFragment.dismissCurrent(activity);
                ToastUtils.showToast(activity, throwable.getMessage());
            }
        });
    }


    /**
     *
     * 获取显示的分享媒体
     */
    public static SHARE_MEDIA[] getShareMedias(Context context, int imageCount) {

        // QQ, QZONE and WEIXIN are always listed. WEIXIN_CIRCLE and SINA are added only for a
        // positive imageCount, so 0 images give 3 entries and 2 images give 5, in insertion order.
        ArrayList<SHARE_MEDIA> shareMedias = new ArrayList<SHARE_MEDIA>();

        shareMedias.add(SHARE_MEDIA.QQ);

        shareMedias.add(SHARE_MEDIA.QZONE);

        shareMedias.add(SHARE_MEDIA.WEIXIN);


        if (imageCount > 0) {

            shareMedias.add(SHARE_MEDIA.WEIXIN_CIRCLE);

            shareMedias.add(SHARE_MEDIA.SINA);

        }

        return shareMedias.toArray(new SHARE_MEDIA[shareMedias.size()]);

    }


    /**
     *
     * 构建分享内容
     */
    public static String buildShareText(Context context, String text, String link) {
        ShareTextBuilder builder = new ShareTextBuilder();

        // Example: topic "A", text "hi", link L gives "#A# hi \nL". The link is added only when
        // "share_with_link" is "1", which is also the default when it is unset. A text built by
        // ShareHelper.buildShareText already begins with the topic, so it is not added again.
        String topic = PreferenceUtils.getString(context, "share_topic", "");
        if (!TextUtils.isEmpty(topic) && (text == null || !text.startsWith("#" + topic + "# "))) {
            builder.append("#" + topic + "# ");
        }
        // A null or empty text appends nothing, so with topic "A" and no text the result is the
        // topic followed directly by the link part.
        if (!TextUtils.isEmpty(text)) {
            builder.append(text);
        }
        if (!TextUtils.isEmpty(link) && TextUtils.equals(PreferenceUtils.getString(context, "share_with_link", "1"), "1")) {
            builder.append(" \n" + link);
        }

        return builder.toString();
    }

}
