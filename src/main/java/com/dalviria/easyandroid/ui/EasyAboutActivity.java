/*
 * Shows an about screen whose rows (website, service agreement, app description and three social
 * links) are filled from ConfigReader values. A row is hidden when its value is blank and made
 * clickable when it is shown. A shared onClick sends each row tap either to EasyTypeAction with a
 * URL or to a SocialShare call, and toasts when that call fails. The title bar's right item opens
 * a three-entry menu that copies the channel and device token, sends a test push to this device,
 * or enables push. ShareHelper receives activity results and is released in onDestroy.
 */
package com.dalviria.easyandroid.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.drabevex.android.R;
import cn.drabevex.android.push.PushSendApi;
import cn.drabevex.android.sharetoken.ShareTokenActivity;

import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.dialog.EasyAlertDialogFragment;
import com.dalviria.easyandroid.entity.result.ApiBaseResult;
import com.dalviria.easyandroid.easypermission.PermissionHelper;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.util.ConfigReader;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.utils.app.AppInfoUtils;
import com.dalviria.easyandroid.utils.app.FileHistoryUtils;
import com.dalviria.easyandroid.helper.system.ClipboardUtils;
import com.dalviria.easyandroid.share.SocialShare;
import com.dalviria.easyandroid.share2.PushHelper;
import com.dalviria.easyandroid.share2.ShareHelper;
import com.dalviria.easyandroid.view.titlebar.TitleBar;

import io.reactivex.functions.Consumer;

public class EasyAboutActivity extends ShareTokenActivity implements View.OnClickListener {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to ShareHelper after the superclass has handled it.
        ShareHelper.handleActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Taps that ClickGuard reports as a fast repeat are dropped before any branch, so a double
        // tap opens one page, not two.
        if (ClickGuard.isFastDoubleClick()) {
            return;
        }
        if (v.getId() == R.id.about_website) {
            // The opened URL comes from the "url_website" preference and falls back to the string
            // resource, so it can differ from the ConfigReader value shown as the row's label.
            EasyTypeAction.performAction(this, this.getString(R.string.about_website_tip), "url", PreferenceUtils.getString(this, "url_website", getString(R.string.url_website)));
        } else if (v.getId() == R.id.about_service_agreement) {
            // Same pattern, but the preference key is "about_service_agreement", while the label
            // was built from the "url_service_agreement" config key.
            EasyTypeAction.performAction(this, this.getString(R.string.about_service_agreement), "url", PreferenceUtils.getString(this, "about_service_agreement", getString(R.string.url_service_agreement)));
        } else if (v.getId() == R.id.about_weixin) {
            // This row toasts on both outcomes; the next two rows toast only when their open call
            // returns false.
            if(SocialShare.openWeixin(EasyAboutActivity.this, null)){
                ToastUtils.showToast(EasyAboutActivity.this, R.string.tips_weixin_copyed);
            } else {
                ToastUtils.showToast(EasyAboutActivity.this, R.string.social_weixin_not_install);
            }
        } else if (v.getId() == R.id.about_weibo) {
            if(!SocialShare.openWeiboProfile(EasyAboutActivity.this, null)){
                ToastUtils.showToast(EasyAboutActivity.this, R.string.social_weibo_not_install);
            }
        } else if (v.getId() == R.id.about_qq_group) {
            if(!SocialShare.openQqGroup(EasyAboutActivity.this, null)){
                ToastUtils.showToast(EasyAboutActivity.this, R.string.social_qq_not_install);
            }
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        TitleBar titleBar = (TitleBar) ViewUtils.findActivityView(this, R.id.titlebar);
        // If the layout has no title bar, both the back item and the right-hand menu are skipped.
        if (titleBar != null) {
            titleBar.setTitle(R.string.setting_about);
            titleBar.addLeftItem(new TitleBar.BackTitleItem(this));
            // The right item has an empty label and opens a list dialog; which is the index into
            // items, and the three if blocks below handle indexes 0, 1 and 2.
            titleBar.addRightItem(new TitleBar.BaseTitleItem("") {
                @Override
                public void onAction(View view) {
                    String[] items = {"复制设备号", "测试推送", "启动推送"};
                    final EasyAlertDialogFragment dialogFragment = EasyAlertDialogFragment.newInstance();
                    dialogFragment.items(items, new EasyAlertDialogFragment.ClickListener() {
                        @SuppressLint("CheckResult")
                        @Override
                        public void onClick(EasyAlertDialogFragment dialog, int which) {
                            if (which == 0) {
                                // Appending "" turns the meta-data result into a String, so a
                                // missing value reads as "null".
                                String umengChannel = AppInfoUtils.getMetaData(EasyAboutActivity.this, "UMENG_CHANNEL") + "";
                                String deviceToken = PushHelper.getDeviceToken(getApplicationContext());
                                // The clipboard is written only when a token exists, but the toast
                                // below shows the combined text either way; with an empty token it
                                // ends in "_".
                                if(!TextUtils.isEmpty(deviceToken)) {
                                    ClipboardUtils.copyToClipboard(EasyAboutActivity.this, umengChannel + "_" + deviceToken);
                                }
                                ToastUtils.showToast(EasyAboutActivity.this, "设备号已复制 " + umengChannel + "_" + deviceToken);
                            }
                            if (which == 1) {
                                // Sends a test push addressed to this device's own token. On
                                // success the server's message is toasted; the second consumer
                                // does nothing, so an error gives no feedback.
                                PushSendApi.sendPush(EasyAboutActivity.this, "测试推送", "你收到了一条推送消息", PushHelper.getDeviceToken(EasyAboutActivity.this), "", "go_app", "", "")
                                        .observeToEasyBase()
                                        .subscribe(new Consumer<ApiBaseResult>() {
                                            @Override
                                            public void accept(ApiBaseResult result) throws Exception {
                                                ToastUtils.showToast(EasyAboutActivity.this, result.message);
                                            }
                                        }, new Consumer<Throwable>() {
                                            @Override
                                            public void accept(Throwable throwable) throws Exception {

                                            }
                                        });
                            }
                            if (which == 2) {
                                // Push is enabled only when notifications are allowed for this
                                // package. Otherwise notification settings are opened with request
                                // code 1234, and that result comes back through onActivityResult.
                                if(FileHistoryUtils.isNotificationEnabled(EasyAboutActivity.this, EasyAboutActivity.this.getPackageName())){
                                    PushHelper.enablePush(getApplicationContext(), null);
                                } else {
                                    PermissionHelper.openNotificationSettings(EasyAboutActivity.this, 1234);
                                }
                            }
                        }
                    }).show(EasyAboutActivity.this);
                }
            });
        }

        // This listener is set even if setText below hides the row; the other rows get their
        // listener only from setText, and only when their value is non-blank.
        ViewUtils.setOnClickListener(this, R.id.about_service_agreement, this);

        // Shows the versionName with a "v " prefix, e.g. "v 1.2".
        ViewUtils.setText(this, R.id.about_app_version, "v " + AppInfoUtils.getPackageInfo(this).versionName);
        setText(R.id.about_website, this.getString(R.string.about_website_tip), ConfigReader.readConfigValue(this, "url_website"));
        setText(R.id.about_service_agreement, this.getString(R.string.about_service_agreement), ConfigReader.readConfigValue(this, "url_service_agreement"));
        // An empty title makes setText show the description as it is, with no "title : " prefix
        // and no scheme removed.
        setText(R.id.about_app_desc, "", ConfigReader.readConfigValue(this, "about_app_desc"));
        setText(R.id.about_weixin, this.getString(R.string.about_weixin_tip), ConfigReader.readConfigValue(this, "weixin_name"));
        setText(R.id.about_weibo, this.getString(R.string.about_weibo_tip), ConfigReader.readConfigValue(this, "weibo_name"));
        setText(R.id.about_qq_group, this.getString(R.string.about_qq_group_tip), ConfigReader.readConfigValue(this, "qq_group_number"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the forwarding in onActivityResult; ShareHelper is released once this
        // activity is destroyed.
        ShareHelper.releaseShareApi(this);
    }

    public void setText(int textViewId, String title, String value) {
        if (!TextUtils.isEmpty(value.trim())) {
            ViewUtils.setText(this, textViewId, !TextUtils.isEmpty(title) ? title + " : " + value.replace("http://", "").replace("https://", "") : value);
            ViewUtils.setOnClickListener(this, textViewId, this);
        } else {
            ViewUtils.setVisibility(this, textViewId, View.GONE);
        }
    }
}
