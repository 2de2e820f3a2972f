/*
 * Shows the login screen and runs every way of signing in: account and password, a platform SDK
 * sign-in through SocialAuthListener, and web pages whose results come back through
 * onActivityResult as a token login. Each path shows a loading dialog and then ends in
 * onEventMainThread. That method dismisses the dialog. On success it records the account,
 * registers push, returns RESULT_OK and finishes. QQ web login changes the static QQ platform
 * settings and sets the preference flag "sp_social_qq_appid_changed"; finish and onBackPressed
 * check that flag and restore the default QQ app id and secret. onResume closes the screen with
 * RESULT_OK whenever a logged-in user already exists.
 */
package cn.drabevex.android.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.drabevex.android.R;

import com.google.gson.JsonObject;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.dialog.EasyAlertDialogFragment;
import com.dalviria.easyandroid.dialog.LoadingDialogFragment;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.util.ConfigReader;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.helper.text.ShareTextBuilder;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.share2.Analytics;
import com.dalviria.easyandroid.share2.PushHelper;
import com.dalviria.easyandroid.share2.ShareHelper;
import com.dalviria.easyandroid.view.titlebar.TitleBar;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.util.List;

public class UserLoginActivity extends EasyActivity implements View.OnClickListener {
    public static final int REQUEST_LOGIN = 20051;
    /**
     * Request code for the QQ web login page opened in onClick; onActivityResult turns its OK
     * result into a token login.
     */
    public static final int REQUEST_LOGIN_QQ_WEB = 20052;
    /**
     * Results with this code are handled in onActivityResult exactly like REQUEST_LOGIN_QQ_WEB.
     */
    public static final int REQUEST_PHONE_CHECK_CODE = 20053;

    private TitleBar mTitleBar;
    private TextView mInputAccount;
    /**
     * The view tag stored under R.id.login_input_lpwd records the password visibility. "1" means
     * plain text is shown; "0" or no tag means the password is masked.
     */
    private EditText mInputLpwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.user_login_activity);
        // An optional "tips" extra lets the caller show a message as the screen opens.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("tips"))) {
            ToastUtils.showToast(this, getIntent().getStringExtra("tips"));
        }
        mTitleBar = ViewUtils.findActivityView(this, R.id.titlebar);
        mInputAccount = ViewUtils.findActivityView(this, R.id.login_input_account);
        mInputLpwd = ViewUtils.findActivityView(this, R.id.login_input_lpwd);
        ViewUtils.setOnClickListener(this, R.id.login_show_lpwd, this);
        ViewUtils.setOnClickListener(this, R.id.login_show_account, this);
        ViewUtils.setOnClickListener(this, R.id.login_input_login_btn, this);
        ViewUtils.setOnClickListener(this, R.id.login_service_agreement, this);
        ViewUtils.setOnClickListener(this, R.id.login_register, this);
        ViewUtils.setOnClickListener(this, R.id.login_forget, this);
        ViewUtils.setOnClickListener(this, R.id.login_platform_qq, this);
        ViewUtils.setOnClickListener(this, R.id.login_platform_weixin, this);
        ViewUtils.setOnClickListener(this, R.id.login_platform_sina, this);
        ViewUtils.setOnClickListener(this, R.id.login_platform_facebook, this);
        ViewUtils.setOnClickListener(this, R.id.login_platform_twitter, this);

        // The agreement link is shown only when its URL resource is non-empty.
        ViewUtils.setVisible(this, R.id.login_service_agreement, !TextUtils.isEmpty(getString(R.string.url_service_agreement)));
        // The QQ button stays if either web or native QQ login is enabled; each other platform
        // button is hidden when UserManager reports its login as off.
        if (!UserManager.isQqWebLogin(getApplicationContext()) && !UserManager.isQqLogin(getApplicationContext())) {
            ViewUtils.setVisibility(this, R.id.login_platform_qq, View.GONE);
        }
        if (!UserManager.isWeixinLogin(getApplicationContext())) {
            ViewUtils.setVisibility(this, R.id.login_platform_weixin, View.GONE);
        }
        if (!UserManager.isSinaLogin(getApplicationContext())) {
            ViewUtils.setVisibility(this, R.id.login_platform_sina, View.GONE);
        }
        if (!UserManager.isFacebookLogin(getApplicationContext())) {
            ViewUtils.setVisibility(this, R.id.login_platform_facebook, View.GONE);
        }
        if (!UserManager.isTwitterLogin(getApplicationContext())) {
            ViewUtils.setVisibility(this, R.id.login_platform_twitter, View.GONE);
        }
        // Register and forgot-password buttons open URLs, so an empty URL resource hides them.
        if (TextUtils.isEmpty(getString(R.string.url_login_phone_sign_up))) {
            ViewUtils.setVisibility(this, R.id.login_register, View.GONE);
        }
        if (TextUtils.isEmpty(getString(R.string.url_login_pwd_rest))) {
            ViewUtils.setVisibility(this, R.id.login_forget, View.GONE);
        }
        mTitleBar.setTitle(R.string.user_login_title);
        mTitleBar.addLeftItem(new TitleBar.BackTitleItem(this));
        // A "userId" extra takes priority for pre-filling the account. Without it, the last entry
        // of the saved input history is used; for the history ["a", "b"] the field shows "b".
        String userId = getIntent().getStringExtra("userId");
        if (!TextUtils.isEmpty(userId)) {
            mInputAccount.setText(userId);
        } else {
            List<String> inputIds = UserManager.getInputIdList(this);
            if (inputIds != null && inputIds.size() > 0) {
                mInputAccount.setText(inputIds.get(inputIds.size() - 1));
            }
        }
        ViewUtils.setText(this, R.id.login_service_agreement, new ShareTextBuilder(getString(R.string.user_login_service_agreement_1)).appendWithSpans(getString(R.string.user_login_service_agreement), new ForegroundColorSpan(ContextCompat.getColor(this, R.color.easy_action_color))));
    }

    @Override
    public void finish(int enterAnim, int exitAnim) {
        // Restore the default QQ app id if it was switched for QQ web login
        if (TextUtils.equals(PreferenceUtils.getString(UserLoginActivity.this, "sp_social_qq_appid_changed", "0"), "1")) {
            PreferenceUtils.putString(UserLoginActivity.this, "sp_social_qq_appid_changed", "0");
            PlatformConfig.setQQZone(ConfigReader.readConfigValue(getApplicationContext(), "social_qq_appid"), ConfigReader.readConfigSecret(getApplicationContext(), "social_qq_appsecret"));
        }
        // Runs after the restore so the default QQ settings are back in place before the activity
        // goes.
        super.finish(enterAnim, exitAnim);
    }

    public void getPlatformInfo(SHARE_MEDIA type) {
        // Does nothing once the activity is finishing, so no sign-in is started for a closed
        // screen.
        if (IntentUtils.isActivityFinished(this)) {
            return;
        }
        Analytics.onEvent(this, "SOCIAL_OAUTH", "" + type.name());
        // A new listener per request carries this activity and the chosen platform to
        // SocialAuthListener.onComplete.
        ShareHelper.fetchPlatformInfo(UserLoginActivity.this, type, new SocialAuthListener(this, type));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For both web-based requests, cancel clears any stored user. OK means the page has
        // already signed in, so only a token login is needed, tagged "TOKEN". Both return early
        // and never reach ShareHelper.
        if (requestCode == REQUEST_LOGIN_QQ_WEB) {
            if (resultCode == RESULT_CANCELED) {
                UserManager.clearUser(this);
                return;
            } else if (resultCode == RESULT_OK) {
                LoadingDialogFragment.newInstance().text(R.string.tips_login_going).show(this);
                UserApi.tokenLogin(this, new Consumer<JsonObject>() {
                    @Override
                    public void accept(@NonNull JsonObject httpResult) throws Exception {
                        onEventMainThread(UserManager.handleUserResult(UserLoginActivity.this, httpResult, "TOKEN", false));
                    }
                });
                return;
            }
        } else if (requestCode == REQUEST_PHONE_CHECK_CODE) {
            if (resultCode == RESULT_CANCELED) {
                UserManager.clearUser(this);
                return;
            } else if (resultCode == RESULT_OK) {
                LoadingDialogFragment.newInstance().text(R.string.tips_login_going).show(this);
                UserApi.tokenLogin(this, new Consumer<JsonObject>() {
                    @Override
                    public void accept(@NonNull JsonObject httpResult) throws Exception {
                        onEventMainThread(UserManager.handleUserResult(UserLoginActivity.this, httpResult, "TOKEN", false));
                    }
                });
                return;
            }
        }
        // Every other result, including other result codes for the two requests above, goes to
        // ShareHelper, the class that also starts platform sign-in in getPlatformInfo.
        ShareHelper.handleActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Dismisses a pending loading dialog first, then undoes the QQ web app id switch the same
        // way finish does.
        LoadingDialogFragment.dismissCurrent(this);
        if (TextUtils.equals(PreferenceUtils.getString(UserLoginActivity.this, "sp_social_qq_appid_changed", "0"), "1")) {
            PreferenceUtils.putString(UserLoginActivity.this, "sp_social_qq_appid_changed", "0");
            PlatformConfig.setQQZone(ConfigReader.readConfigValue(getApplicationContext(), "social_qq_appid"), ConfigReader.readConfigSecret(getApplicationContext(), "social_qq_appsecret"));
        }
        // Tells the caller the login was cancelled.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Drops fast repeated taps so a single tap cannot start two logins.
        if (ClickGuard.isFastDoubleClick()) {
            return;
        }
        if (v.getId() == R.id.login_show_lpwd) {
            Analytics.onEvent(this, "LOGIN_CLICK", "SHOW_PWD_CLICK");
            // A tag other than "0" means the password is visible, so this branch masks it again.
            // The cursor is moved back to the end because changing the input type can reset it.
            if (mInputLpwd.getTag(R.id.login_input_lpwd) != null && !mInputLpwd.getTag(R.id.login_input_lpwd).toString().equals("0")) {
                mInputLpwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                mInputLpwd.setSelection(mInputLpwd.getText().length());
                mInputLpwd.setTag(R.id.login_input_lpwd, "0");
            } else {
                mInputLpwd.setInputType(InputType.TYPE_CLASS_TEXT);
                mInputLpwd.setSelection(mInputLpwd.getText().length());
                mInputLpwd.setTag(R.id.login_input_lpwd, "1");
            }
        } else if (v.getId() == R.id.login_show_account) {
            Analytics.onEvent(this, "LOGIN_CLICK", "SHOW_ACCOUNT_CLICK");
            final String[] accounts = UserManager.getInputIdArray(this);
            // With no saved accounts the chooser is not shown, and the tap does nothing.
            if (accounts == null || accounts.length < 1) {
                return;
            }
            EasyAlertDialogFragment.newInstance().title(R.string.tips_login_dialog_show_account)
                    .items(accounts, new EasyAlertDialogFragment.ClickListener() {
                        @Override
                        public void onClick(EasyAlertDialogFragment f, int which) {
                            // The dialog's index "which" points into the same accounts array that
                            // filled the list.
                            mInputAccount.setText(accounts[which]);
                        }
                    }).show(this);
        } else if (v.getId() == R.id.login_input_login_btn) {
            Analytics.onEvent(this, "LOGIN_CLICK", "LOGIN_ACCOUNT_CLICK");
            String inputAccount = mInputAccount.getText().toString();
            String inputPwd = mInputLpwd.getText().toString();
            // Checks run in order: account empty, then password empty, then password shorter than
            // 8 characters. A 7-character password such as "abc1234" stops at the third check with
            // the length error.
            if (TextUtils.isEmpty(inputAccount)) {
                mInputAccount.setError(this.getString(R.string.user_login_input_account_hint));
                mInputAccount.requestFocus();
                return;
            }
            if (TextUtils.isEmpty(inputPwd)) {
                mInputLpwd.setError(this.getString(R.string.user_login_input_lpwd_hint));
                mInputLpwd.requestFocus();
                return;
            }
            if (inputPwd.length() < 8) {
                mInputLpwd.setError(this.getString(R.string.user_login_input_lpwd_length_error));
                mInputLpwd.requestFocus();
                return;
            }
            LoadingDialogFragment.newInstance().text(R.string.tips_login_going).show(this);
            UserApi.login(this, inputAccount, inputPwd, new Consumer<JsonObject>() {
                @Override
                public void accept(@NonNull JsonObject httpResult) throws Exception {
                    // The "ACCOUNT" label makes onEventMainThread add the typed account to the
                    // input history on success.
                    onEventMainThread(UserManager.handleUserResult(UserLoginActivity.this, httpResult, "ACCOUNT", true));
                }
            });
        } else if (v.getId() == R.id.login_service_agreement) {
            Analytics.onEvent(this, "LOGIN_CLICK", "SERVICE_AGREEMENT_CLICK");
            // The agreement, register and forgot-password buttons each open their URL resource
            // after EasyHttp.getUrl builds the full address.
            EasyTypeAction.performAction(this, getString(R.string.about_service_agreement), "url", EasyHttp.getUrl(this, getString(R.string.url_service_agreement)).toString());
        } else if (v.getId() == R.id.login_register) {
            Analytics.onEvent(this, "LOGIN_CLICK", "PHONE_REGISTER_CLICK");
            EasyTypeAction.performAction(this, getString(R.string.user_login_register), "url", EasyHttp.getUrl(this, getString(R.string.url_login_phone_sign_up)).toString());
        } else if (v.getId() == R.id.login_forget) {
            Analytics.onEvent(this, "LOGIN_CLICK", "PHONE_FORGET_CLICK");
            EasyTypeAction.performAction(this, getString(R.string.user_login_forget), "url", EasyHttp.getUrl(this, getString(R.string.url_login_pwd_rest)).toString());
        } else if (v.getId() == R.id.login_platform_weixin) {
            Analytics.onEvent(this, "LOGIN_CLICK", "LOGIN_PLATFORM_WEIXIN");
            getPlatformInfo(SHARE_MEDIA.WEIXIN);
        } else if (v.getId() == R.id.login_platform_qq) {
            // Web QQ login is checked before native QQ login; if neither is enabled, the tap does
            // nothing.
            if (UserManager.isQqWebLogin(this)) {
                Analytics.onEvent(this, "LOGIN_CLICK", "LOGIN_PLATFORM_QQ_WEB");
                Analytics.onEvent(this, "SOCIAL_OAUTH", "QQ_WEB");
                // When a web app id is set, either as a preference or as the resource default, the
                // SDK is used with the web app id and secret. The flag makes finish or back
                // restore the defaults.
                if (!TextUtils.isEmpty(PreferenceUtils.getString(UserLoginActivity.this, "social_qq_web_appid", getString(R.string.social_qq_web_appid)))) {
                    // Switch to the QQ web app id; restored when the activity closes
                    PreferenceUtils.putString(UserLoginActivity.this, "sp_social_qq_appid_changed", "1");
                    PlatformConfig.setQQZone(ConfigReader.readConfigValue(getApplicationContext(), "social_qq_web_appid"), ConfigReader.readConfigSecret(getApplicationContext(), "social_qq_web_appsecret"));
                    getPlatformInfo(SHARE_MEDIA.QQ);
                } else {
                    // Without a web app id, QQ login runs in a web page; its result returns to
                    // onActivityResult under REQUEST_LOGIN_QQ_WEB.
                    EasyTypeAction.performAction(this, "QQ登录", "url", EasyHttp.getUrl(this, getString(R.string.url_login_qq_web)).toString(), "", REQUEST_LOGIN_QQ_WEB);
                }
            } else if (UserManager.isQqLogin(this)) {
                Analytics.onEvent(this, "LOGIN_CLICK", "LOGIN_PLATFORM_QQ");
                getPlatformInfo(SHARE_MEDIA.QQ);
            }
        } else if (v.getId() == R.id.login_platform_sina) {
            Analytics.onEvent(this, "LOGIN_CLICK", "LOGIN_PLATFORM_SINA");
            getPlatformInfo(SHARE_MEDIA.SINA);
        } else if (v.getId() == R.id.login_platform_facebook) {
            Analytics.onEvent(this, "LOGIN_CLICK", "LOGIN_PLATFORM_FACEBOOK");
            getPlatformInfo(SHARE_MEDIA.FACEBOOK);
        } else if (v.getId() == R.id.login_platform_twitter) {
            Analytics.onEvent(this, "LOGIN_CLICK", "LOGIN_PLATFORM_TWITTER");
            getPlatformInfo(SHARE_MEDIA.TWITTER);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the sharing API that ShareHelper used for platform sign-in once the activity is
        // gone.
        ShareHelper.releaseShareApi(this);
    }

    public void onEventMainThread(UserApi.UserResult result) {
        // A result that arrives after the screen has closed is ignored, so no toast or finish runs
        // on a dead activity.
        if (IntentUtils.isActivityFinished(this)) {
            return;
        }
        // The dialog is dismissed before the code is checked, so it closes on failure as well and
        // the user can retry.
        LoadingDialogFragment.dismissCurrent(this);
        if (result.code == 0) {
            // result.loginType is the label passed to handleUserResult, so only account logins add
            // the typed account to the history.
            if (TextUtils.equals(result.loginType, "ACCOUNT") && !TextUtils.isEmpty(mInputAccount.getText())) {
                UserManager.addInputId(this, mInputAccount.getText().toString());
            }
            // Success records the sign-in for analytics with the login type and server user id,
            // then registers push with the application context.
            Analytics.onProfileSignIn("" + result.loginType, result.user.getUserId());
            PushHelper.registerPush(getApplicationContext(), null);
            ToastUtils.showToast(this, R.string.tips_login_success);
            setResult(RESULT_OK);
            // Goes through the finish override above, so any QQ web app id switch is undone on
            // success.
            finish(R.anim.easy_hold, R.anim.easy_fade_out);
        } else {
            // Failure keeps the screen open and shows the server message; a null message appears
            // as "null" because of the string concatenation.
            ToastUtils.showToast(this, "" + result.message);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes with RESULT_OK whenever a logged-in user exists on resume, including one stored
        // while another screen was in front.
        if (UserManager.getLoginUser(this, false) != null) {
            setResult(RESULT_OK);
            finish(R.anim.easy_hold, R.anim.easy_fade_out);
        }
    }
}
