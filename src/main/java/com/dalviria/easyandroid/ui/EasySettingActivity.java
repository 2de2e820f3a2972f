/*
 * Runs a settings screen whose rows all go through one click handler: update check, cache clearing
 * after a storage permission grant, sharing a shortened link, rating, feedback, a QQ group, a
 * recommendation page and an about page. onCreate connects each row to onClick. It then decides
 * which rows show, using manifest metadata, string resources, stored preferences, the platform
 * version and the channel, and later steps override earlier ones. The push switch mirrors whether
 * system notifications are enabled and is synced again in onResume. The second switch stores a '1'
 * or '0' preference. Activity results with one request code rerun the update check, and all others
 * go to the share helper, which onDestroy releases.
 */
package com.dalviria.easyandroid.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import cn.drabevex.android.R;
import cn.drabevex.android.autoupdate.AutoUpdateChecker;
import cn.drabevex.android.sharetoken.ShareTokenActivity;
import cn.drabevex.android.shorturl.ShortUrl;
import cn.drabevex.android.shorturl.ShortUrlApi;

import com.umeng.socialize.media.UMWeb;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.ServerUrls;
import com.dalviria.easyandroid.entity.result.ApiObjectResult;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.dialog.LoadingDialogFragment;
import com.dalviria.easyandroid.easypermission.PermissionHelper;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.util.ConfigReader;
import com.dalviria.easyandroid.util.NetworkUtils;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.utils.app.AppInfoUtils;
import com.dalviria.easyandroid.util.app.AppRateHelper;
import com.dalviria.easyandroid.utils.app.FileHistoryUtils;
import com.dalviria.easyandroid.share.SocialShare;
import com.dalviria.easyandroid.helper.file.StorageUtils;
import com.dalviria.easyandroid.share2.Analytics;
import com.dalviria.easyandroid.share2.PushHelper;
import com.dalviria.easyandroid.share2.ShareHelper;
import com.dalviria.easyandroid.view.titlebar.TitleBar;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

public class EasySettingActivity extends ShareTokenActivity implements View.OnClickListener {
    /**
     * Kept as a field so onResume can sync it with the system notification state. It is null until
     * onCreate assigns it, which is why onResume checks it first.
     */
    SwitchCompat pushSwitch;

    @Override
    public void onClick(View v) {
        // Taps that the guard reports as a rapid repeat are dropped before any row is matched, so
        // one double tap cannot start two shares or two update checks.
        if (ClickGuard.isFastDoubleClick()) {
            return;
        }
        if (v.getId() == R.id.setting_check_update) {
            Analytics.onEvent(this, "setting_item_click", "检查更新");
            // The update check only starts when a network is available. Otherwise the user gets
            // the no-network toast and nothing else runs.
            if (NetworkUtils.isNetworkAvailable(this)) {
                ToastUtils.showToast(this, R.string.tips_check_update_begin);
                AutoUpdateChecker.checkUpdate(this, true);
            } else {
                ToastUtils.showToast(this, R.string.tips_no_network);
            }
        } else if (v.getId() == R.id.setting_clear_cache) {
            Analytics.onEvent(this, "setting_item_click", "清除缓存");
            // Cache deletion waits for the write-storage permission. On denial only a toast is
            // shown and no files are touched.
            PermissionHelper.newRequest(this).setPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}).requestWithCallback(new PermissionHelper.PermissionCallback() {
                @Override
                public void onPermissionGranted(int requestCode, List<String> perms) {
                    // defer postpones the deletion until subscription, and subscribeOn(io) moves
                    // that file work off the main thread. The empty string emitted afterwards
                    // carries no data and only signals completion, which is observed on the main
                    // thread.
                    Observable.defer(new Callable<ObservableSource<String>>() {
                        @Override
                        public ObservableSource<String> call() throws Exception {
                            StorageUtils.deleteOlderThan(EasySettingActivity.this, StorageUtils.getCacheDirectory(EasySettingActivity.this), -1);
                            return Observable.just("");
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String s) throws Exception {
                            ToastUtils.showToast(EasySettingActivity.this, R.string.tips_cache_clear_finish);
                        }
                    }, new Consumer<Throwable>() {

                        // An error during deletion shows the same finished toast as success, so
                        // the user sees no difference between the two outcomes.
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            ToastUtils.showToast(EasySettingActivity.this, R.string.tips_cache_clear_finish);
                        }
                    });
                }

                @Override
                public void onPermissionDenied(int requestCode, List<String> perms) {
                    ToastUtils.showToast(EasySettingActivity.this, R.string.easypermission_rationale_dialog_message);
                }
            });
        } else if (v.getId() == R.id.setting_share) {
            Analytics.onEvent(this, "setting_item_click", "分享好友");
            // This loading dialog is dismissed as the first step of the shortening callback below,
            // before the share is built.
            LoadingDialogFragment.newInstance().show(this);
            ShortUrlApi.shortenUrl(this, ShareHelper.buildShareUrl(this), new Consumer<ApiObjectResult<ShortUrl>>() {
                @Override
                public void accept(ApiObjectResult<ShortUrl> result) throws Exception {
                    LoadingDialogFragment.dismissCurrent(EasySettingActivity.this);
                    // The long URL is the default and is replaced by the short one only when the
                    // result code is 0. For example, code 0 shares the short link, and any other
                    // code shares the long link from the same result.
                    String url = result.data.getLongUrl();
                    if (result.code == 0) {
                        url = result.data.getShortUrl();
                    }
                    UMWeb web = new UMWeb(url, ShareHelper.getShareTitle(EasySettingActivity.this), ShareHelper.getShareDescription(EasySettingActivity.this), null);
                    ShareHelper.shareWithStoragePermission(EasySettingActivity.this, web, null);
                }
            });

        } else if (v.getId() == R.id.setting_haoping) {
            Analytics.onEvent(this, "setting_item_click", "给个好评");
            AppRateHelper.openAppMarket(this);
        } else if (v.getId() == R.id.setting_feedback) {
            Analytics.onEvent(this, "setting_item_click", "意见反馈");
            EasyTypeAction.performAction(this, "", "class", "cn.drabevex.android.feedback.FeedbackActivity", "");
        } else if (v.getId() == R.id.setting_contact) {
            Analytics.onEvent(this, "setting_item_click", "联系客服");
            // openQqGroup returning false is taken to mean QQ is not installed.
            if (!SocialShare.openQqGroup(this, null)) {
                ToastUtils.showToast(this, R.string.social_qq_not_install);
            }
        } else if (v.getId() == R.id.setting_app_recommend) {
            Analytics.onEvent(this, "setting_item_click", "猜你喜欢");
            // The recommendation page address comes from the url_ad_list preference, falling back
            // to the string resource of the same name when nothing is stored.
            EasyTypeAction.performAction(this, getString(R.string.setting_app_recommend), "url",
                    PreferenceUtils.getString(EasySettingActivity.this, "url_ad_list", getString(R.string.url_ad_list))
            );
        } else if (v.getId() == R.id.setting_about) {
            Analytics.onEvent(this, "setting_item_click", "关于");
            EasyTypeAction.performAction(this, "", "class", "com.dalviria.easyandroid.ui.EasyAboutActivity", "");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.setting_activity);

        TitleBar titleView = (TitleBar) ViewUtils.findActivityView(this, R.id.titlebar);
        if (titleView != null) {
            titleView.setTitle(R.string.setting_activity);
            titleView.addLeftItem(new TitleBar.BackTitleItem(this));
        }

        ViewUtils.setOnClickListener(this, R.id.setting_check_update, this);
        ViewUtils.setOnClickListener(this, R.id.setting_clear_cache, this);
        ViewUtils.setOnClickListener(this, R.id.setting_feedback, this);
        ViewUtils.setOnClickListener(this, R.id.setting_contact, this);
        ViewUtils.setOnClickListener(this, R.id.setting_haoping, this);
        ViewUtils.setOnClickListener(this, R.id.setting_share, this);
        ViewUtils.setOnClickListener(this, R.id.setting_app_recommend, this);
        ViewUtils.setOnClickListener(this, R.id.setting_about, this);
        // The push switch shows only when the manifest has a non-empty UMENG_MESSAGE_SECRET. The
        // feedback row shows only when a push device token exists, and the contact row only when a
        // group number is configured.
        ViewUtils.setVisible(this, R.id.setting_push_switch, !TextUtils.isEmpty(AppInfoUtils.getMetaData(this,"UMENG_MESSAGE_SECRET")));
        ViewUtils.setVisible(this, R.id.setting_goods_search_dialog_switch, TextUtils.equals(getString(R.string.setting_goods_search_dialog_switch_layout_visible), "1"));
        ViewUtils.setVisible(this, R.id.setting_feedback, !TextUtils.isEmpty(PushHelper.getDeviceToken(this)));
        ViewUtils.setVisible(this, R.id.setting_contact, !TextUtils.isEmpty(ConfigReader.readConfigValue(this, "qq_group_number")));
        // The recommendation row needs the stored flag to equal '1' and isStoreChannelValid to
        // return false. The default '0' keeps it hidden.
        ViewUtils.setVisible(this, R.id.setting_app_recommend, TextUtils.equals(PreferenceUtils.getString(this, "setting_app_recommend_layout_visible", "0"), "1") && !ServerUrls.isStoreChannelValid(this));

        // These GONE calls run after the setVisible calls above, so they override them: below API
        // 19 the push switch is hidden whatever the metadata says.
        if (Build.VERSION.SDK_INT < 19) {
            ViewUtils.setVisibility(this, R.id.setting_push_switch, View.GONE);
        }

        // For the google channel, compared ignoring case, the update row and the recommendation
        // row are hidden even if the checks above showed them.
        if ("google".equalsIgnoreCase(AppInfoUtils.getMetaData(this, "UMENG_CHANNEL"))) {
            ViewUtils.setVisibility(this, R.id.setting_check_update, View.GONE);
            ViewUtils.setVisibility(this, R.id.setting_app_recommend, View.GONE);
        }

        // Assigning the field here lets onResume, which runs after onCreate, set the switch from
        // the current notification state.
        pushSwitch = (SwitchCompat) ViewUtils.findActivityView(this, R.id.setting_push_switch);
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning the switch on enables push only if notifications are already allowed for
                // this package. Otherwise the system notification settings open with request code
                // 1234 instead.
                if (b) {
                    if (FileHistoryUtils.isNotificationEnabled(EasySettingActivity.this, EasySettingActivity.this.getPackageName())) {
                        PushHelper.enablePush(getApplicationContext(), null);
                    } else {
                        PermissionHelper.openNotificationSettings(EasySettingActivity.this, 1234);
                    }
                } else {
                    // Turning it off disables push only when notifications are already off at
                    // system level. If they are still on, the user is sent to the notification
                    // settings to switch them off there.
                    if (!FileHistoryUtils.isNotificationEnabled(EasySettingActivity.this, EasySettingActivity.this.getPackageName())) {
                        PushHelper.disable(getApplicationContext(), null);
                    } else {
                        PermissionHelper.openNotificationSettings(EasySettingActivity.this, 1234);
                    }
                }
            }
        });

        SwitchCompat goodsSearchDialogSwitch = (SwitchCompat) ViewUtils.findActivityView(this, R.id.setting_goods_search_dialog_switch);
        goodsSearchDialogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                PreferenceUtils.putString(EasySettingActivity.this, "goods_search_clipboard_dialog_enable", b ? "1" : "0");
            }
        });
        // The listener is attached before this call, so whenever setChecked changes the state, the
        // listener fires and writes the same value back. The default comes from a string resource,
        // and only '1' means checked.
        goodsSearchDialogSwitch.setChecked(TextUtils.equals(PreferenceUtils.getString(this, "goods_search_clipboard_dialog_enable", getString(R.string.goods_search_clipboard_dialog_enable)), "1"));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the share helper's resources for this activity after the superclass teardown.
        ShareHelper.releaseShareApi(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10071 reruns the update check with false instead of the menu's true and
        // then returns, so that result never reaches the share helper.
        if (requestCode == 10071) {
            AutoUpdateChecker.checkUpdate(this, false);
            return;
        }
        // Every other request code, including share results, is forwarded to the share helper.
        ShareHelper.handleActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pushSwitch != null) {
            // Syncing on every resume picks up changes made in the notification settings opened by
            // the switch. Because the listener is already attached, a state change here also runs
            // it: becoming checked while notifications are enabled calls enablePush.
            pushSwitch.setChecked(FileHistoryUtils.isNotificationEnabled(this, EasySettingActivity.this.getPackageName()));
        }
    }
}
