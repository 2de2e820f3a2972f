/*
 * Shows the logged-in user's profile and sends each edit to an image picker, a choice dialog, a
 * server call, or a page opened through EasyTypeAction. Every row click goes through onClick,
 * which drops fast repeat taps and dispatches by view id. Some edits call UserApi directly and
 * then redraw through refreshUserInfo. Others start a page with REQUEST_USER_INFO_UPDATE, whose
 * return reaches the last branch of onActivityResult and runs a token login through onRefresh
 * before redrawing. refreshUserInfo reads the user from UserManager on each call and backs out of
 * the screen when none is found, while logout clears the user and finishes with RESULT_EXIT.
 */
package cn.drabevex.android.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drabevex.android.R;
import cn.drabevex.android.sharetoken.ShareTokenActivity;

import com.google.gson.JsonObject;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.compress.ImageCompressor;
import com.dalviria.easyandroid.crop.ImageCrop;
import com.dalviria.easyandroid.dialog.EasyAlertDialogFragment;
import com.dalviria.easyandroid.dialog.LoadingDialogFragment;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.imageselector.ImageSelectorBuilder;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.util.ConfigReader;
import com.dalviria.easyandroid.utils.LogUtils;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.share2.Analytics;
import com.dalviria.easyandroid.util.file.FileUriUtils;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.view.swiperefreshlayout.RefreshLayout;
import com.dalviria.easyandroid.view.titlebar.TitleBar;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;

/**
 * 修改用户资料页
 */
@SuppressLint("CheckResult")
public class UserBaseInfoActivity extends ShareTokenActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request code for every page started from this screen. No branch of onActivityResult matches
     * it, so those returns fall into the final catch-all branch, which shows the spinner and
     * re-fetches the user.
     */
    public static final int REQUEST_USER_INFO_UPDATE = 20041;
    /**
     * Used both as the result code set on logout and as a request code checked in
     * onActivityResult. As a request code, RESULT_CANCELED clears the stored user, RESULT_OK
     * refreshes, and any other result does nothing.
     */
    public static final int RESULT_EXIT = 20053;

    /**
     * The view fields are bound in onCreate only after a logged-in user is found, so they stay
     * null when onCreate returns early.
     */
    TitleBar mTitleBar;
    RefreshLayout mRefreshLayout;
    ImageView mAvatarImage;
    TextView mNickNameText;
    TextView mGenderText;
    TextView mSignatureText;
    TextView mUserIdText;
    TextView mPhoneText;
    TextView mLpwdText;
    TextView mMasterIdText;

    /**
     * Branches on request code in this order: the image picker result, the crop result,
     * RESULT_EXIT, and then everything else.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picked image is compressed at quality 90 and handed to a square crop. Only the first
        // path is used, so any further selected images are ignored.
        if (requestCode == ImageSelectorBuilder.REQUEST_IMAGE_SELECTOR && resultCode == RESULT_OK && data != null) {
            ArrayList<String> pathList = ImageSelectorBuilder.getResults(data);
            ImageCrop.of(this, ImageCompressor.with(this).quality(90).compress(new File(pathList.get(0)))).asSquare().start(this);
        } else if(requestCode == 10021 && resultCode == RESULT_OK) {
            if(data != null) {
                LoadingDialogFragment.newInstance().show(this);
                String avatarPath = FileUriUtils.getPath(this, ImageCrop.getOutput(data));
                UserApi.uploadAvatar(this, avatarPath, new Consumer<JsonObject>() {
                    @Override
                    public void accept(@NonNull JsonObject jsonObject) throws Exception {
                        // The loading dialog is dismissed first. The toast appears only when
                        // handleUserResult returns a result, and the view is redrawn in either
                        // case.
                        LoadingDialogFragment.dismissCurrent(UserBaseInfoActivity.this);
                        UserApi.UserResult response = UserManager.handleUserResult(UserBaseInfoActivity.this, jsonObject, "", false);
                        if(response != null) {
                            ToastUtils.showToast(UserBaseInfoActivity.this, "" + response.message);
                        }
                        refreshUserInfo();
                    }
                });
            } else {
                ToastUtils.showToast(this, "\u4e0a\u4f20\u5931\u8d25");
            }
        } else if(requestCode == RESULT_EXIT) {
            if(resultCode == RESULT_CANCELED) {
                // 清除用户信息
                UserManager.clearUser(this);
            }
            if(resultCode == RESULT_OK) {
                mRefreshLayout.setRefreshing(true);
                onRefresh();
            }
        } else {
            // Catch-all branch, which also receives the REQUEST_USER_INFO_UPDATE returns. Any page
            // opened from this screen therefore ends with a token login and a redraw, whatever its
            // result code.
            mRefreshLayout.setRefreshing(true);
            onRefresh();
        }
    }

    /**
     * The analytics event is logged before the picker opens, and the picked image comes back
     * through the first branch of onActivityResult.
     */
    public void onAvatarClick(View v) {
        Analytics.onEvent(this, "USER_INFO_CLICK", "AVATAR_EDIT");
        ImageSelectorBuilder.create().showCamera(true).start(this);
    }

    @Override
    public void onClick(View v) {
        // Every row shares this listener, so this single check drops rapid repeat taps for all of
        // them.
        if(ClickGuard.isFastDoubleClick()) {
            return;
        }
        if (v.getId() == R.id.user_info_my_avatar_layout) {
            onAvatarClick(v);
        }
        // The user id row only shows a toast explaining that the id cannot be changed. It opens no
        // editor.
        if (v.getId() == R.id.user_info_userid_layout) {
            ToastUtils.showToast(this, R.string.tips_user_id_can_not_modify);
        }
        if (v.getId() == R.id.user_info_gender_layout) {
            onGenderClick(v);
        }
        if (v.getId() == R.id.user_info_nick_name_layout) {
            onNickNameClick(v);
        }
        if (v.getId() == R.id.user_info_signature_layout) {
            onSignatureClick(v);
        }
        if (v.getId() == R.id.user_info_phone_layout) {
            onPhoneClick(v);
        }
        if (v.getId() == R.id.user_info_lpwd_layout) {
            onLpwdClick(v);
        }
        if (v.getId() == R.id.user_info_master_id_layout) {
            onMasterLayoutClick(v);
        }
        if (v.getId() == R.id.user_info_logout) {
            onExitClick(v);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a logged-in user, nothing is inflated or bound and the screen closes at once
        // with a fade animation.
        UserBase currentUser = UserManager.requireLoginUser(this);
        if(currentUser == null) {
            // 直接退出
            finish(R.anim.easy_hold, R.anim.easy_fade_out);
            return;
        }

        setContentView(R.layout.user_info_activity);
        mTitleBar = (TitleBar) ViewUtils.findActivityView(this, R.id.titlebar);
        mRefreshLayout = (RefreshLayout) ViewUtils.findActivityView(this, R.id.refresh_layout);

        mAvatarImage = (ImageView) ViewUtils.findActivityView(this, R.id.user_info_my_avatar);
        mNickNameText = (TextView) ViewUtils.findActivityView(this, R.id.user_info_nick_name);
        mGenderText = (TextView) ViewUtils.findActivityView(this, R.id.user_info_gender);
        mSignatureText = (TextView) ViewUtils.findActivityView(this, R.id.user_info_signature);
        mUserIdText = (TextView) ViewUtils.findActivityView(this, R.id.user_info_userid);
        mPhoneText = (TextView) ViewUtils.findActivityView(this, R.id.user_info_phone);
        mLpwdText = (TextView) ViewUtils.findActivityView(this, R.id.user_info_lpwd);
        mMasterIdText = (TextView) ViewUtils.findActivityView(this, R.id.user_info_master_id);

        // Every editable row, the user id row and the logout button all route to onClick.
        ViewUtils.setOnClickListener(this, R.id.user_info_my_avatar_layout, this);
        ViewUtils.setOnClickListener(this, R.id.user_info_userid_layout, this);
        ViewUtils.setOnClickListener(this, R.id.user_info_gender_layout, this);
        ViewUtils.setOnClickListener(this, R.id.user_info_nick_name_layout, this);
        ViewUtils.setOnClickListener(this, R.id.user_info_signature_layout, this);
        ViewUtils.setOnClickListener(this, R.id.user_info_phone_layout, this);
        ViewUtils.setOnClickListener(this, R.id.user_info_lpwd_layout, this);
        ViewUtils.setOnClickListener(this, R.id.user_info_master_id_layout, this);
        ViewUtils.setOnClickListener(this, R.id.user_info_logout, this);

        // Pull-to-refresh is turned off. The spinner is only shown from code, in onActivityResult,
        // just before onRefresh runs.
        mRefreshLayout.setRefreshEnabled(false);
        // The master id row is shown only when the config value is exactly "1". Any other value,
        // or no value, hides it.
        ViewUtils.setVisible(this, R.id.user_info_master_id_layout, TextUtils.equals(ConfigReader.readConfigValue(this, "user_info_master_id_layout_visible"), "1"));

        mTitleBar.setTitle(R.string.user_info_title);
        mTitleBar.addLeftItem(new TitleBar.BackTitleItem(this));
        // 刷新用户信息
        refreshUserInfo();
    }

    /**
     * Shared final step of logout, called with the server response or directly with null when no
     * user is stored. The argument is never read, so null is fine. The method closes the loading
     * dialog, signs off analytics, clears the user and finishes with RESULT_EXIT.
     */
    public void onEventMainThread(JsonObject response) {
        LoadingDialogFragment.dismissCurrent(UserBaseInfoActivity.this);

        Analytics.signOff();
        Analytics.onEvent(UserBaseInfoActivity.this, "USER_INFO_CLICK", "USER_EXIT");

        // 清除用户信息
        UserManager.clearUser(UserBaseInfoActivity.this);
        setResult(RESULT_EXIT);
        finish();
    }

    /**
     * With no stored user, the server call is skipped and the local logout runs at once. Otherwise
     * the user must confirm in a dialog first.
     */
    public void onExitClick(View v) {
        // 如果用户信息已经存在，则访问退出接口
        if (UserManager.getLoginUser(this, false) == null) {
            onEventMainThread(null);
            return;
        }

        EasyAlertDialogFragment.newInstance().title(R.string.dialog_notice).content(R.string.user_info_logout_tips)
                .positiveButton(android.R.string.ok, new EasyAlertDialogFragment.ClickListener() {
                    @Override
                    public void onClick(EasyAlertDialogFragment fragment, int which) {
                        LoadingDialogFragment.newInstance().text(R.string.tips_login_out_going).show(UserBaseInfoActivity.this);
                        // Once this callback runs, onEventMainThread clears the local user without
                        // looking at what the server answered.
                        UserApi.logout(UserBaseInfoActivity.this, new Consumer<JsonObject>() {
                            @Override
                            public void accept(JsonObject response) throws Exception {
                                onEventMainThread(response);
                            }
                        });
                    }
                })
                .negativeButton(android.R.string.cancel, null).show(this);

    }

    public void onGenderClick(View v) {
        final UserBase currentUser = UserManager.requireLoginUser(this);
        if (currentUser != null) {
            // Gender editing is allowed only when the config value is "1". When it is not, the
            // toast still shows, but a user whose gender is 0 or below goes on to the dialog to
            // make a first choice. A user with a positive gender stops here.
            boolean userGenderEditable = TextUtils.equals(ConfigReader.readConfigValue(UserBaseInfoActivity.this, "user_gender_editable"), "1");
            if(!userGenderEditable) {
                ToastUtils.showToast(UserBaseInfoActivity.this, R.string.tips_user_gender_can_not_modify);
            }
            if(currentUser.getGender() > 0 && !userGenderEditable) {
                return;
            }

            Analytics.onEvent(this, "USER_INFO_CLICK", "GENDER_CLICK");
            // Each item index maps to the sent value as index plus one. For example, the first
            // item sends "1" and the second sends "2", which match the values refreshUserInfo
            // turns into the two gender labels.
            String[] items = new String[]{getString(R.string.user_info_gender_1), getString(R.string.user_info_gender_2)};
            EasyAlertDialogFragment.newInstance().title(R.string.user_info_gender_choose).items(items, new EasyAlertDialogFragment.ClickListener() {
                @Override
                public void onClick(EasyAlertDialogFragment fragment, int which) {
                    LoadingDialogFragment.newInstance().show(UserBaseInfoActivity.this);
                    UserApi.updateUser(UserBaseInfoActivity.this, "gender", "" + (which + 1)).observeToJson().subscribe(new Consumer<JsonObject>() {
                        @Override
                        public void accept(@NonNull JsonObject response) throws Exception {
                            // The result is handled before the loading dialog is dismissed. On
                            // error the dialog is closed and the throwable is logged, with no
                            // toast or redraw.
                            UserApi.UserResult userResult = UserManager.handleUserResult(UserBaseInfoActivity.this, response, "", false);
                            LoadingDialogFragment.dismissCurrent(UserBaseInfoActivity.this);
                            ToastUtils.showToast(UserBaseInfoActivity.this, "" + userResult.message);
                            refreshUserInfo();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(@NonNull Throwable throwable) throws Exception {
                            LoadingDialogFragment.dismissCurrent(UserBaseInfoActivity.this);
                            LogUtils.logError(throwable, throwable.getMessage());
                        }
                    });
                }
            }).show(this);
        }
    }

    /**
     * Opens the login password page built from a URL string resource. Its return goes through the
     * catch-all branch of onActivityResult, which triggers a refresh.
     */
    public void onLpwdClick(View v) {
        Analytics.onEvent(this, "USER_INFO_CLICK", "LPWD_EDIT");
        EasyTypeAction.performAction(UserBaseInfoActivity.this, getString(R.string.user_info_lpwd_edit), "url",
                EasyHttp.getUrl(this, getString(R.string.url_login_pwd_update)).toString(), "", REQUEST_USER_INFO_UPDATE);
    }

    public void onMasterLayoutClick(View v) {
        // Acts only for a logged-in user. The row itself stays hidden unless the config flag
        // checked in onCreate is "1".
        if(UserManager.requireLoginUser(this) != null) {
            Analytics.onEvent(this, "USER_INFO_CLICK", "USER_INFO_MASTER_ID");
            EasyTypeAction.performAction(this, getString(R.string.user_info_master_id_add), "url",
                    EasyHttp.getUrl(this, getString(R.string.url_user_master_add)).toString(), "", REQUEST_USER_INFO_UPDATE);
        }
    }

    public void onNickNameClick(View v) {
        final UserBase currentUser = UserManager.requireLoginUser(this);
        if (currentUser != null) {
            Analytics.onEvent(this, "USER_INFO_CLICK", "NICK_NAME_EDIT");
            // One update page serves several fields. It gets a title, the key "nickName" and the
            // current nickname as the content parameter, and onSignatureClick reuses it with the
            // key "signature".
            EasyTypeAction.performAction(UserBaseInfoActivity.this, getString(R.string.user_info_set_nickname), "url",
                    EasyHttp.getUrl(this, getString(R.string.url_user_info_update))
                            .param("title", getString(R.string.user_info_set_nickname))
                            .param("key", "nickName")
                            .param("content", currentUser.getNickName())
                            .toString(), "", REQUEST_USER_INFO_UPDATE);
        }
    }


    @Override
    protected void onPause() {
        // Stops the spinner when the screen leaves the foreground. The null check covers the case
        // where onCreate returned before binding views.
        super.onPause();
        // 关闭刷新
        if(mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(false);
        }
    }

    public void onPhoneClick(View v) {
        final UserBase currentUser = UserManager.requireLoginUser(this);
        if (currentUser != null) {
            // With no phone bound, the bind page opens directly. With one already bound, the user
            // confirms first and then the same bind page opens.
            if (TextUtils.isEmpty(currentUser.getPhone())) {
                Analytics.onEvent(this, "USER_INFO_CLICK", "PHONE_BIND");
                EasyTypeAction.performAction(this, getString(R.string.user_info_phone_bind), "url",
                        EasyHttp.getUrl(this, getString(R.string.url_login_phone_bind)).toString(), "", REQUEST_USER_INFO_UPDATE);
            } else {
                EasyAlertDialogFragment.newInstance().title(R.string.dialog_notice)
                        .content(R.string.user_info_phone_change_bind_tips)
                        .positiveButton(android.R.string.ok, new EasyAlertDialogFragment.ClickListener() {
                            @Override
                            public void onClick(EasyAlertDialogFragment fragment, int which) {
                                Analytics.onEvent(UserBaseInfoActivity.this, "USER_INFO_CLICK", "PHONE_CHANGE_BIND");
                                EasyTypeAction.performAction(UserBaseInfoActivity.this, getString(R.string.user_info_phone_bind), "url",
                                        EasyHttp.getUrl(UserBaseInfoActivity.this, getString(R.string.url_login_phone_bind)).toString(), "", REQUEST_USER_INFO_UPDATE);

                            }
                        })
                        .negativeButton(android.R.string.cancel, null).show(this);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Returns early once the activity is finished. Otherwise a token login fetches the user
        // again and passes the result to handleUserResult with the "TOKEN" tag. It then stops the
        // spinner and redraws from UserManager.
        if (IntentUtils.isActivityFinished(this)) {
            return;
        }
        // 自动登陆,获取用户信息
        UserApi.tokenLogin(this, new Consumer<JsonObject>() {
            @Override
            public void accept(@NonNull JsonObject result) throws Exception {
                UserManager.handleUserResult(UserBaseInfoActivity.this, result, "TOKEN", false);
                mRefreshLayout.setRefreshing(false);
                refreshUserInfo();
            }
        });
    }

    public void onSignatureClick(View v) {
        final UserBase currentUser = UserManager.requireLoginUser(this);
        if (currentUser != null) {
            Analytics.onEvent(this, "USER_INFO_CLICK", "SIGNATURE_EDIT");
            EasyTypeAction.performAction(UserBaseInfoActivity.this, getString(R.string.user_info_set_signature), "url",
                    EasyHttp.getUrl(this, getString(R.string.url_user_info_update))
                            .param("title", getString(R.string.user_info_set_signature))
                            .param("key", "signature")
                            .param("content", currentUser.getSignature())
                            .toString(), "", REQUEST_USER_INFO_UPDATE);
        }
    }

    public void refreshUserInfo() {
        // Reads the user from UserManager on each call and copies every field into the views,
        // loading the avatar with a placeholder and a circular crop.
        final UserBase currentUser = UserManager.requireLoginUser(this);
        if(currentUser != null) {
            // 展示用户信息
            ImageLoader.with(this).load(currentUser.getAvatar()).placeholder(R.drawable.avatar_default).circleCrop().into(mAvatarImage);
            mUserIdText.setText(currentUser.getUserId());
            mNickNameText.setText(currentUser.getNickName());
            // A gender of 1 or 2 shows its label. A gender of 0 or any other value shows the empty
            // hint.
            mGenderText.setText(currentUser.getGender() == 1 ? R.string.user_info_gender_1 :
                    (currentUser.getGender() == 2 ? R.string.user_info_gender_2 : R.string.user_info_hint_empty));
            mPhoneText.setText(currentUser.getPhone());
            mSignatureText.setText(currentUser.getSignature());
            // Any lpwd other than "0", including null, shows the non-empty hint. For "0" the text
            // is left as it was rather than cleared.
            if(!TextUtils.equals(currentUser.getLpwd(), "0")) {
                // 非空登录密码
                mLpwdText.setText(R.string.user_info_hint_non_empty);
            }
            // The master id text comes from UserManager.hasMasterId, not from the user object. It
            // shows the non-empty hint or is cleared to an empty string.
            if(UserManager.hasMasterId(UserBaseInfoActivity.this)) {
                // 存在绑定信息
                mMasterIdText.setText(R.string.user_info_hint_non_empty);
            } else {
                // 没有绑定信息
                mMasterIdText.setText("");
            }
        } else {
            // 没有用户信息,直接退出
            LoadingDialogFragment.dismissCurrent(this);
            onBackPressed();
        }
    }
}
