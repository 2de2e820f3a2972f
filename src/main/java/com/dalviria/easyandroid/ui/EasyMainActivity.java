/*
 * Home screen activity that configures itself from stored preferences and launch extras once its
 * init hook runs. onInitData works through independent blocks in a fixed order: it records the
 * version and the WebView user agent, registers push, checks for updates, optionally embeds a web
 * fragment and a floating button, and shows at most one start-up dialog. It then replays a splash
 * click, shows a resident notification, cleans cache or requests storage permissions, and
 * publishes launcher shortcuts. The dialogshow flag is the state shared between the two dialog
 * blocks, so the notification prompt only runs if the configured home dialog was not shown. The
 * remaining overrides release sharing resources, route activity results, refresh social app keys
 * on resume and handle exit through a double back press.
 */
package com.dalviria.easyandroid.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;

import cn.drabevex.android.R;
import cn.drabevex.android.autoupdate.AutoUpdateChecker;
import cn.drabevex.android.notification.ResidentNotification;
import cn.drabevex.android.sharetoken.ShareTokenActivity;

import com.umeng.socialize.PlatformConfig;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.EasyWebFragment;
import com.dalviria.easyandroid.ServerUrls;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.dialog.EasyAlertDialogFragment;
import com.dalviria.easyandroid.dialog.EasyTypeBigImageDialogFragment;
import com.dalviria.easyandroid.dialog.EasyTypeDialogFragment;
import com.dalviria.easyandroid.easypermission.PermissionHelper;
import com.dalviria.easyandroid.util.ConfigReader;
import com.dalviria.easyandroid.helper.ExitUtils;
import com.dalviria.easyandroid.helper.ExtrasUtils;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.helper.file.StorageUtils;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.utils.app.AppInfoUtils;
import com.dalviria.easyandroid.utils.app.FileHistoryUtils;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.share2.PushHelper;
import com.dalviria.easyandroid.share2.ShareHelper;
import com.dalviria.easyandroid.util.res.ResIdUtils;
import com.dalviria.easyandroid.view.squareview.SquareImageView;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class EasyMainActivity extends ShareTokenActivity {
    /**
     * Set to true by the home dialog block or the notification prompt block, and each block checks
     * it first. Nothing shown here resets it, so once it is true this instance shows no further
     * start-up dialog. Being protected, a subclass can set it before onInitData runs to suppress
     * both dialogs.
     */
    protected boolean dialogshow = false;

    @Override
    public void onInitData() {
        ShareHelper.initPlatformConfig(getApplicationContext());

        PreferenceUtils.putString(EasyMainActivity.this, "last_ver_code", "" + AppInfoUtils.getVersionCode(EasyMainActivity.this));
        // A throwaway WebView is built only to read the default user agent string; it is destroyed
        // straight after so it holds no resources once the value is saved.
        WebView webView = new WebView(EasyMainActivity.this);
        PreferenceUtils.putString(EasyMainActivity.this, "user_agent", "" + webView.getSettings().getUserAgentString());
        webView.destroy();

        // 友盟推送的设置
        PushHelper.registerPush(getApplicationContext(), null);

        // 检查更新
        AutoUpdateChecker.checkUpdate(EasyMainActivity.this, false);

        // 首页嵌入网页
        if (!TextUtils.isEmpty(PreferenceUtils.getString(EasyMainActivity.this, "home_magic_url", "")) && ResIdUtils.getViewId(EasyMainActivity.this, "home_magic_layout") > 0) {
            // The outer condition already proved the URL is non-empty and that a view id named
            // home_magic_layout exists, where an id above zero means the name resolved.
            String magic_url = PreferenceUtils.getString(EasyMainActivity.this, "home_magic_url", "");
            int home_magic_layout_id = ResIdUtils.getViewId(EasyMainActivity.this, "home_magic_layout");
            View view = ViewUtils.findActivityView(EasyMainActivity.this, home_magic_layout_id);
            // The fragment is inserted only when the view exists, the URL is an http or https URL,
            // and the view is not currently VISIBLE. It also has to be a ViewGroup, because only a
            // container can host the fragment.
            if (view != null && URLUtil.isNetworkUrl(magic_url) && view.getVisibility() != View.VISIBLE) {
                if (view instanceof ViewGroup) {
                    // commitNowAllowingStateLoss runs the replace synchronously and does not throw
                    // if the activity state has already been saved.
                    getSupportFragmentManager().beginTransaction().replace(home_magic_layout_id, new EasyWebFragment().put("url", magic_url)).commitNowAllowingStateLoss();
                }
            }
        }

        // 首页按钮
        if (!TextUtils.isEmpty(PreferenceUtils.getString(EasyMainActivity.this, "home_button_type", "")) && !TextUtils.isEmpty(PreferenceUtils.getString(EasyMainActivity.this, "home_button_action", ""))) {
            // The button appears only when both type and action are stored and the layout defines
            // a view named home_button_image. The image URL may be empty and is passed to the
            // loader unchanged.
            if (ResIdUtils.getViewId(EasyMainActivity.this, "home_button_image") > 0) {
                String home_button_img = PreferenceUtils.getString(EasyMainActivity.this, "home_button_img", "");
                SquareImageView imageView = (SquareImageView) ViewUtils.findActivityView(EasyMainActivity.this, ResIdUtils.getViewId(EasyMainActivity.this, "home_button_image"));
                if (imageView != null) {
                    ImageLoader.with(EasyMainActivity.this).load(home_button_img).into(imageView);
                }
                // The container and delete views use fixed R ids, while the image view is found by
                // name lookup.
                ViewUtils.setVisibility(EasyMainActivity.this, R.id.home_button_layout, View.VISIBLE);
                ViewUtils.setOnClickListener(EasyMainActivity.this, R.id.home_button_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hiding writes no preference, so the button comes back the next time
                        // onInitData runs.
                        ViewUtils.setVisibility(EasyMainActivity.this, R.id.home_button_layout, View.GONE);
                    }
                });
                ViewUtils.setOnClickListener(EasyMainActivity.this, R.id.home_button_image, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The values are re-read at click time rather than captured, so later
                        // preference changes apply. Each isEmpty check turns a null into "" before
                        // it is passed to performAction.
                        String home_button_title = PreferenceUtils.getString(EasyMainActivity.this, "home_button_title", "");
                        String home_button_type = PreferenceUtils.getString(EasyMainActivity.this, "home_button_type", "");
                        String home_button_action = PreferenceUtils.getString(EasyMainActivity.this, "home_button_action", "");
                        String home_button_args = PreferenceUtils.getString(EasyMainActivity.this, "home_button_args", "");
                        EasyTypeAction.performAction(EasyMainActivity.this, TextUtils.isEmpty(home_button_title) ? "" : home_button_title, TextUtils.isEmpty(home_button_type) ? "" : home_button_type, TextUtils.isEmpty(home_button_action) ? "" : home_button_action, TextUtils.isEmpty(home_button_args) ? "" : home_button_args);
                    }
                });
            }
        }

        // 首页弹框内容展示
        if (!dialogshow && !TextUtils.isEmpty(PreferenceUtils.getString(EasyMainActivity.this, "home_dialog_type", "")) && !TextUtils.isEmpty(PreferenceUtils.getString(EasyMainActivity.this, "home_dialog_action", ""))) {
            String home_dialog_title = PreferenceUtils.getString(EasyMainActivity.this, "home_dialog_title", "");
            String home_dialog_content = PreferenceUtils.getString(EasyMainActivity.this, "home_dialog_content", "");
            String home_dialog_img = PreferenceUtils.getString(EasyMainActivity.this, "home_dialog_img", "");
            String home_dialog_big_img = PreferenceUtils.getString(EasyMainActivity.this, "home_dialog_big_img", "");
            String home_dialog_type = PreferenceUtils.getString(EasyMainActivity.this, "home_dialog_type", "");
            String home_dialog_action = PreferenceUtils.getString(EasyMainActivity.this, "home_dialog_action", "");
            String home_dialog_args = PreferenceUtils.getString(EasyMainActivity.this, "home_dialog_args", "");
            // The interval is compared against millisecond timestamps and defaults to 1000. With a
            // last show time of 0 (never shown), any current time passes. If it was last shown at
            // T with an interval of 86400000, it shows again only once now exceeds T + 86400000.
            int home_dialog_show_interval = PreferenceUtils.getInt(EasyMainActivity.this, "home_dialog_show_interval", 1000);
            long home_dialog_last_show_time = PreferenceUtils.getLong(EasyMainActivity.this, "home_dialog_last_show_time", 0L);
            if (System.currentTimeMillis() - home_dialog_last_show_time > home_dialog_show_interval) {
                dialogshow = true;
                // The timestamp is saved before the dialog is shown, so the throttle counts the
                // showing even if the user dismisses the dialog at once.
                PreferenceUtils.putLong(EasyMainActivity.this, "home_dialog_last_show_time", System.currentTimeMillis());
                // A big image takes precedence, and title, content and the small image are then
                // ignored. Otherwise a standard dialog with look and cancel buttons is used.
                if (!TextUtils.isEmpty(home_dialog_big_img)) {
                    // 大图
                    EasyTypeBigImageDialogFragment.newInstance()
                            .img(home_dialog_big_img)
                            .type(home_dialog_type)
                            .action(home_dialog_action)
                            .args(home_dialog_args)
                            .show(EasyMainActivity.this);
                } else {
                    // 非大图
                    EasyTypeDialogFragment.newInstance()
                            .title(home_dialog_title)
                            .content(home_dialog_content)
                            .img(home_dialog_img)
                            .type(home_dialog_type)
                            .action(home_dialog_action)
                            .args(home_dialog_args)
                            .positiveButton(R.string.dialog_look, null)
                            .negativeButton(R.string.dialog_cancel, null).show(EasyMainActivity.this);
                }
            }
        }

        // 通知栏开启弹框
        if (!dialogshow && !ServerUrls.isStoreChannelValid(EasyMainActivity.this) && !TextUtils.isEmpty(AppInfoUtils.getMetaData(EasyMainActivity.this, "UMENG_MESSAGE_SECRET")) && PreferenceUtils.getInt(EasyMainActivity.this, "notification_enable_ignore", 0) == 0 && (PreferenceUtils.getInt(EasyMainActivity.this, "app_open_times", 0) % 4 == 3) && !FileHistoryUtils.isNotificationEnabled(EasyMainActivity.this, null)) {
            // All six conditions must hold: no dialog yet, the store channel check fails, push
            // secret metadata is present, the user has not chosen ignore, the open count is 3
            // modulo 4 (3, 7, 11, ...), and notifications are disabled. The open count is only
            // read here, never incremented.
            dialogshow = true;
            EasyAlertDialogFragment fragment = EasyAlertDialogFragment.newInstance()
                    .title(R.string.dialog_notice)
                    .message(R.string.tips_notification_enable_message)
                    .positiveButton(R.string.easypermission_settings_dialog_ok, new EasyAlertDialogFragment.ClickListener() {
                        @Override
                        public void onClick(EasyAlertDialogFragment dialog, int which) {
                            // Request code 1234 is not 10071, so its result goes to
                            // ShareHelper.handleActivityResult in onActivityResult.
                            PermissionHelper.openNotificationSettings(EasyMainActivity.this, 1234);
                        }
                    }).negativeButton(android.R.string.cancel, null);
            // The ignore button is offered only from 10 opens on. Combined with the modulo rule,
            // the first prompts that carry it are at counts 11, 15, 19 and so on.
            if (PreferenceUtils.getInt(EasyMainActivity.this, "app_open_times", 0) >= 10) {
                fragment.neutralButton(R.string.tips_notification_enable_ignore, new EasyAlertDialogFragment.ClickListener() {
                    @Override
                    public void onClick(EasyAlertDialogFragment dialog, int which) {
                        // Storing 1 makes the notification_enable_ignore == 0 test fail on every
                        // later launch, which stops the prompt for good.
                        PreferenceUtils.putInt(EasyMainActivity.this, "notification_enable_ignore", 1);
                    }
                });
            }
            fragment.show(EasyMainActivity.this);
        }

        // 启动页内容点击
        if (getIntent().hasExtra("splash_type") && getIntent().hasExtra("splash_action")) {
            // Type and action must both be present as extras, while title and args may be missing.
            // Each missing or empty value is passed on as "".
            String splashTitle = getIntent().getStringExtra("splash_title");
            String splashType = getIntent().getStringExtra("splash_type");
            String splashAction = getIntent().getStringExtra("splash_action");
            String splashArgs = getIntent().getStringExtra("splash_args");
            EasyTypeAction.performAction(EasyMainActivity.this, TextUtils.isEmpty(splashTitle) ? "" : splashTitle, TextUtils.isEmpty(splashType) ? "" : splashType, TextUtils.isEmpty(splashAction) ? "" : splashAction, TextUtils.isEmpty(splashArgs) ? "" : splashArgs);
        }

        // 显示常驻通知
        if (TextUtils.equals(PreferenceUtils.getString(this, "show_notification_info", "0"), "1")) {
            // Shown only when the stored flag is exactly the string "1", and the default "0" keeps
            // it off.
            ResidentNotification.show(this);
        }

        // 签入读取权限获取
        if (PermissionHelper.hasPermissions(EasyMainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})) {
            // With both storage permissions granted, the cleanup runs on the io scheduler inside
            // defer, so nothing touches the disk until subscription. Without them the permissions
            // are requested instead.
            Observable.defer(new Callable<ObservableSource<String>>() {
                @Override
                public ObservableSource<String> call() throws Exception {
                    // The cache directory is pruned with a threshold of 24 * 3600 = 86400, while
                    // the temp directory gets -1. How each threshold is applied is left to
                    // StorageUtils.
                    StorageUtils.deleteOlderThan(EasyMainActivity.this, StorageUtils.getCacheDirectory(EasyMainActivity.this), 24 * 3600);
                    StorageUtils.deleteOlderThan(EasyMainActivity.this, StorageUtils.getTempDir(EasyMainActivity.this), -1);
                    // 清理系统相册下由分享保存的图片
                    EasyMainActivity.this.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DESCRIPTION + "= '" + EasyMainActivity.this.getPackageName() + "'", null);
                    // A single dummy item lets the stream complete. Because an error consumer is
                    // supplied, a failure in the deletes ends the stream quietly rather than
                    // reaching the RxJava global error handler.
                    return Observable.just("");
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
                @Override
                public void accept(String s) throws Exception {

                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {

                }
            });
        } else {
            // 6.0权限
            PermissionHelper.newRequest(EasyMainActivity.this)
                    .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .withRationaleListener(new PermissionHelper.RationaleListener() {
                        @Override
                        public void onRationaleConfirmed(int requestCode, List<String> permissions) {

                        }

                        @Override
                        public void onSettingsOpened(int requestCode, List<String> permissions) {

                        }
                    }).requestWithCallback(new PermissionHelper.PermissionCallback() {
                @Override
                public void onPermissionGranted(int requestCode, List<String> permissions) {

                }

                @Override
                public void onPermissionDenied(int requestCode, List<String> permissions) {

                }
            });
        }

        // 动态快捷方式创建
        if (Build.VERSION.SDK_INT >= 25 && TextUtils.equals(PreferenceUtils.getString(this, "shortcut_enable", "0"), "1")) {
            // ShortcutManager exists from API 25, so the SDK check guards this call, and the
            // shortcut_enable preference must also be "1".
            ShortcutManager shortcutManager = this.getSystemService(ShortcutManager.class);
            List<ShortcutInfo> shortCutList = new ArrayList<>();
            // Reads up to three slots, shortcut_1 to shortcut_3, and skips empty ones.
            for (int i = 1; i <= 3; i++) {
                String shortcut_data = PreferenceUtils.getString(this, "shortcut_" + i, "");
                if (!TextUtils.isEmpty(shortcut_data)) {
                    // Each slot must parse to a map holding id, shortlabel, longlabel, classname
                    // and an iconid that names an existing drawable. pkgname is optional and
                    // defaults to this app's package, and the whole raw string travels to the
                    // target activity as the "args" extra.
                    SimpleArrayMap<String, String> shortcut_map = ExtrasUtils.parseArgs(shortcut_data);
                    if (shortcut_map != null && shortcut_map.size() > 0 &&
                            shortcut_map.containsKey("id") && shortcut_map.containsKey("shortlabel") && shortcut_map.containsKey("longlabel") && shortcut_map.containsKey("iconid") && ResIdUtils.getDrawableId(EasyMainActivity.this, shortcut_map.get("iconid")) > 0 && shortcut_map.containsKey("classname")) {
                        shortCutList.add(new ShortcutInfo.Builder(EasyMainActivity.this, shortcut_map.get("id"))
                                .setShortLabel(shortcut_map.get("shortlabel"))
                                .setLongLabel(shortcut_map.get("longlabel"))
                                .setIcon(Icon.createWithResource(EasyMainActivity.this, ResIdUtils.getDrawableId(EasyMainActivity.this, shortcut_map.get("iconid"))))
                                .setIntent(new Intent(Intent.ACTION_VIEW)
                                        .setClassName(shortcut_map.containsKey("pkgname") ? shortcut_map.get("pkgname") : getPackageName(), shortcut_map.get("classname"))
                                        .putExtra("args", shortcut_data))
                                .build());
                    }
                }
            }
            // setDynamicShortcuts replaces every existing dynamic shortcut, so slots that fail
            // validation vanish, and an empty list clears them all.
            shortcutManager.setDynamicShortcuts(shortCutList);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout supplies the views that onInitData later finds by name or by R id.
        setContentView(R.layout.main_activity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the share API that onInitData initialised through ShareHelper.
        ShareHelper.releaseShareApi(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 10071 re-runs the update check, and every other result is forwarded to the
        // share handler.
        if (requestCode == 10071) {
            AutoUpdateChecker.checkUpdate(EasyMainActivity.this, false);
        } else {
            ShareHelper.handleActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped when the activity is already finishing.
        if (!IntentUtils.isActivityFinished(EasyMainActivity.this)) {
            // One-shot flag: it is reset to "0" before the social app id and secret are re-read
            // from config, so the reload happens once for each time the flag is set to "1".
            if (TextUtils.equals(PreferenceUtils.getString(EasyMainActivity.this, "sp_social_qq_appid_changed", "0"), "1")) {
                PreferenceUtils.putString(EasyMainActivity.this, "sp_social_qq_appid_changed", "0");
                PlatformConfig.setQQZone(ConfigReader.readConfigValue(getApplicationContext(), "social_qq_appid"), ConfigReader.readConfigSecret(getApplicationContext(), "social_qq_appsecret"));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Closes with a hold animation for the entering screen and a zoom-out for this one,
        // through the parent's finish overload.
        finish(R.anim.easy_hold, R.anim.easy_zoom_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here and returns true. A single press only shows the tip, and
        // ExitUtils decides on a second press whether to exit.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            ExitUtils.exitOnDoubleClick(EasyMainActivity.this, getString(R.string.tips_click_again_to_exit));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
