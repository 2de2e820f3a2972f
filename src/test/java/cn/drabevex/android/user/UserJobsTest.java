/*
 * Robolectric tests that drive the account screens against the test server at serverUrl: login and
 * its checks, saved accounts, social and web sign-in, the "mine" tab, profile editing, partner
 * levels and invite posters. The static helpers are reused by other test classes. @Before calls
 * freshStart, so every test begins logged out at a later clock than the one before. page() fetches
 * server pages with the cookies of the app's CookieManager and stores the cookies the server sets,
 * so a form posted there acts in the same session as the app's web views. A screen opened for a
 * result gets that result by hand through receiveResult; that is how the web, crop and selector
 * screens report back.
 */
package cn.drabevex.android.user;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.drabevex.android.AppTestCase;
import cn.drabevex.android.MainActivity;
import cn.drabevex.android.R;
import cn.drabevex.android.alimama.AliMamaLoginActivity;
import cn.drabevex.dailycoupon.partner.DaogouPartnerInviteActivity;

import com.dalviria.easyandroid.EasyWebActivity;
import com.dalviria.easyandroid.ServerUrls;
import com.dalviria.easyandroid.dialog.EasyAlertDialogFragment;
import com.dalviria.easyandroid.http.EasyHttpCookie;
import com.dalviria.easyandroid.imageselector.ImageSelectorActivity;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.view.swiperefreshlayout.RefreshLayout;
import com.dalviria.easyandroid.view.viewpager.ItemPagerAdapter;
import com.dalviria.easyandroid.widget.web.EasyWebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserJobsTest extends AppTestCase {

    /**
     * Counts freshStart calls in this JVM, across every test class that uses it. Each call pushes
     * the clock one hour further than the call before.
     */
    private static int testsStarted;

    /**
     * Logged out, and an hour after the last tap of any earlier test: the app keeps its user and
     * the time of the last tap in static fields, while the clock starts again for each test.
     */
    public static void freshStart(Application app) {
        // The user is cleared before the clock moves, so no test inherits a login from an earlier
        // one.
        UserManager.clearUser(app);
        // Pre-increment: the first test advances 1 hour, the second 2, the third 3. Each test's
        // clock therefore lies past every tap of earlier tests, as long as no test spends an hour
        // of clock time.
        ShadowSystemClock.advanceBy(Duration.ofHours(++testsStarted));
    }

    @Before
    public void loggedOut() {
        freshStart(app);
    }

    /** The alert dialog the activity shows last (EasyAlertDialogFragment). */
    public static AlertDialog lastDialog(AppCompatActivity activity) {
        // Fragments are listed in the order they were added, so scanning from the end finds the
        // newest alert fragment first.
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof EasyAlertDialogFragment) {
                // Assumes the fragment's dialog is an AppCompat AlertDialog; any other dialog type
                // would throw ClassCastException here.
                return (AlertDialog) ((EasyAlertDialogFragment) fragments.get(i)).getDialog();
            }
        }
        // null when no alert fragment is attached; editProfileAvatarGenderWebFieldsAndLogout
        // asserts this to show that no gender picker opened.
        return null;
    }

    public static void tapItem(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // getChildAt counts visible rows, so position matches the adapter position only while the
        // list is scrolled to its top; position doubles as the row id.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** A page of the server as the app's web screen gets it, with the app's cookies; keeps the cookies it sets. */
    static String page(String url, String form) throws Exception {
        URL u = new URL(url);
        // as a web view sends it: characters a URL can't carry are percent-encoded
        HttpURLConnection c = (HttpURLConnection) new URL(new URI(u.getProtocol(), u.getAuthority(), u.getPath(), u.getQuery(), null).toASCIIString()).openConnection();
        // Redirects are not followed, so a 3xx answer can be returned as its target URL for the
        // caller to hand to a web view.
        c.setInstanceFollowRedirects(false);
        // Sends the cookies the app stored for this URL, such as the token and userId set at
        // login, so the server sees the logged-in user.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        // A non-null form turns the request into a POST with the form as its raw body; callers
        // URL-encode any values that need it.
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        // Reading the header fields sends the request. Every Set-Cookie value is written back into
        // CookieManager, so later page() calls and the app share the new session. The status
        // line's null key never matches.
        for (Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet()) {
            for (int i = 0; "Set-Cookie".equalsIgnoreCase(header.getKey()) && i < header.getValue().size(); i++) {
                CookieManager.getInstance().setCookie(url, header.getValue().get(i));
            }
        }
        if (c.getResponseCode() / 100 == 3) {
            return new URL(new URL(url), c.getHeaderField("Location")).toString();
        }
        // The "\\A" delimiter makes the whole response body one token, which is returned as a
        // single string.
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** The web screen the app opened last, and its web view. */
    static EasyWebView webView(Activity activity) {
        // The web view must be the first child of easyweb_webview_layout.
        return (EasyWebView) ((ViewGroup) activity.findViewById(R.id.easyweb_webview_layout)).getChildAt(0);
    }

    /** The web view is led to a link, as when the user taps it on the page. */
    static void openLink(EasyWebView webView, String url) throws Exception {
        // Calls the client's URL hook directly, as a link tap on the page would. Its boolean
        // result is ignored, and idle lets the app act on the link.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        idle(100);
    }

    /** The intent of the next screen the app starts. */
    public static Intent nextIntent() throws Exception {
        // A one-element array carries the value out of the lambda. getNextStartedActivity removes
        // the intent it returns, so successive calls yield started screens in order.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The main screen on its "mine" tab. */
    static MainActivity mineTab() throws Exception {
        // Index 4 of the main pager is the tab these tests call "mine"; idle gives it time to
        // load.
        MainActivity main = start(MainActivity.class);
        ((ViewPager) main.findViewById(R.id.main_view_pager)).setCurrentItem(4);
        idle(300);
        return main;
    }

    /** A new account from the server's sign-up page (the login screen's register link), then logged in. */
    static void newUser(String phone, String nickName) throws Exception {
        // Posts the sign-up form straight to the server. The nickname is URL-encoded for its
        // Chinese text; the phone is digits only. The fixed password is the one the following
        // login uses.
        page(serverUrl + "/user/signUp", "phone=" + phone + "&pwd=12345678&nickName=" + URLEncoder.encode(nickName, "UTF-8"));
        waitFor(() -> login(phone, "12345678").isFinishing());
    }

    /** Logs in on the login screen, as requireLoginUser opens it. */
    public static UserLoginActivity login(String account, String pwd) throws Exception {
        // Carries the same "tips" extra that partnerLevelsOnTheMineTab expects when the app asks a
        // logged-out user to log in.
        UserLoginActivity login = start(UserLoginActivity.class, new Intent().putExtra("tips", "请先登录"));
        ((TextView) login.findViewById(R.id.login_input_account)).setText(account);
        ((EditText) login.findViewById(R.id.login_input_lpwd)).setText(pwd);
        tap(login, R.id.login_input_login_btn);
        return login;
    }

    @Test
    public void loginWithAccountKeepsUserAndCookies() throws Exception {
        final UserLoginActivity login = login("13800000001", "12345678");
        waitFor(() -> login.isFinishing());
        // On success the login screen finishes with RESULT_OK and a toast.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        UserBase user = UserManager.getLoginUser(app, false);
        assertEquals("省钱小能手", user.getNickName());
        String server = ServerUrls.getServerUrl(app);
        // The login stores the token and the user id as cookies for the server URL, so the app's
        // later requests and page() carry the session.
        assertEquals(user.getToken(), EasyHttpCookie.getCookie(server, "token"));
        assertEquals("10001", EasyHttpCookie.getCookie(server, "userId"));
        // The typed account is saved in the history that the account picker reads.
        assertEquals("13800000001", UserManager.getInputIdList(app).get(0));
    }

    @Test
    public void loginRefusesEmptyFieldsShortAndWrongPassword() throws Exception {
        final UserLoginActivity login = start(UserLoginActivity.class);
        TextView account = login.findViewById(R.id.login_input_account);
        EditText pwd = login.findViewById(R.id.login_input_lpwd);
        // The checks run in order and the first failing field gets the error: empty account, then
        // empty password, then a password under 8 characters.
        tap(login, R.id.login_input_login_btn);
        assertEquals(login.getString(R.string.user_login_input_account_hint), account.getError());
        account.setText("13800000001");
        tap(login, R.id.login_input_login_btn);
        assertEquals(login.getString(R.string.user_login_input_lpwd_hint), pwd.getError());
        pwd.setText("1234567");
        tap(login, R.id.login_input_login_btn);
        // Seven characters is one short of the 8-character minimum.
        assertEquals("密码长度至少8位", pwd.getError().toString());
        // No toast yet shows the three failures were caught on the screen before any request was
        // made.
        assertNull(ShadowToast.getLatestToast());
        // Eight characters passes the local checks, so the server is asked and answers with a
        // wrong-password toast; the screen stays open.
        pwd.setText("87654321");
        tap(login, R.id.login_input_login_btn);
        waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(UserManager.getLoginUser(app, false));
    }

    @Test
    public void savedAccountPickerAndShowPassword() throws Exception {
        UserManager.addInputId(app, "demo");
        UserManager.addInputId(app, "13800000002");
        UserLoginActivity login = start(UserLoginActivity.class);
        TextView account = login.findViewById(R.id.login_input_account);
        EditText pwd = login.findViewById(R.id.login_input_lpwd);
        // The most recently added id prefills the account field.
        assertEquals("13800000002", account.getText().toString());
        tap(login, R.id.login_show_account);
        AlertDialog picker = lastDialog(login);
        // The picker lists the saved ids oldest first, so item 0 is the first one added.
        tapItem(picker, 0);
        assertEquals("demo", account.getText().toString());
        // Showing the password switches to plain TYPE_CLASS_TEXT; a second tap restores the
        // original masked type.
        int masked = pwd.getInputType();
        tap(login, R.id.login_show_lpwd);
        assertEquals(InputType.TYPE_CLASS_TEXT, pwd.getInputType());
        tap(login, R.id.login_show_lpwd);
        assertEquals(masked, pwd.getInputType());
    }

    @Test
    public void accountHistoryKeepsTheLatestHundredWhole() throws Exception {
        // i runs from 1 to 99, saving 99 ids; "mydemo" makes 100, and the login adds "demo" as the
        // 101st.
        for (int i = 1; i < 100; i++) {
            UserManager.addInputId(app, "user" + i);
        }
        UserManager.addInputId(app, "mydemo");
        waitFor(() -> login("demo", "demo1234").isFinishing());
        // the oldest makes room, and the account that ends in "demo" stays as it was
        List<String> ids = UserManager.getInputIdList(app);
        // The list stays capped at 100 by dropping the oldest, so "user1" is gone and "user2"
        // leads.
        assertEquals(100, ids.size());
        assertEquals("user2", ids.get(0));
        // "mydemo" is kept next to "demo", so matching an existing entry compares whole ids, not
        // endings.
        assertEquals("[user99, mydemo, demo]", ids.subList(97, 100).toString());
    }

    @Test
    public void socialSignInThroughUmengStandIn() throws Exception {
        // These preferences enable the platform buttons and give the app id. Installing the
        // package names makes the platform apps count as installed.
        PreferenceUtils.putString(app, "login_type_weixin", "1");
        PreferenceUtils.putString(app, "social_weixin_appid", "wx5f1c9a2e0001");
        PreferenceUtils.putString(app, "login_type_facebook", "1");
        for (String pkg : new String[]{"com.tencent.mm", "com.facebook.katana"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        final UserLoginActivity login = start(UserLoginActivity.class);
        // no account for the platform in the stand-in's file: its error is shown, nobody logs in
        tap(login, R.id.login_platform_facebook);
        // The failure surfaces as a toast naming the platform in capitals.
        assertEquals("没有FACEBOOK的账号", ShadowToast.getTextOfLatestToast());
        assertNull(UserManager.getLoginUser(app, false));
        tap(login, R.id.login_platform_weixin);
        waitFor(() -> login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        UserBase user = UserManager.getLoginUser(app, false);
        assertEquals("微信用户小明", user.getNickName());
        // The platform's gender value comes through to the user as 1, and its uid is saved under
        // social_uid.
        assertEquals(1, user.getGender());
        assertEquals("wx_openid_10001", PreferenceUtils.getString(app, "social_uid", ""));
    }

    @Test
    public void socialSignInOfAnAccountWithoutGender() throws Exception {
        PreferenceUtils.putString(app, "login_type_weixin", "1");
        PreferenceUtils.putString(app, "social_weixin_appid", "wx5f1c9a2e0001");
        PackageInfo weixin = new PackageInfo();
        weixin.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(weixin);
        // the stand-in's account file for this test: the platform gives no gender
        File accounts = new File(app.getFilesDir(), "umeng-accounts.properties");
        // This file lists only a uid and a name for the platform, with no gender line.
        Files.write(accounts.toPath(), "WEIXIN.uid=wx_openid_10009\nWEIXIN.name=微信用户小刚\n".getBytes("UTF-8"));
        // The system property points the sign-in at this file; the finally clears it so later
        // tests don't see it.
        System.setProperty("umeng.accounts", accounts.getPath());
        try {
            final UserLoginActivity login = start(UserLoginActivity.class);
            tap(login, R.id.login_platform_weixin);
            waitFor(() -> login.isFinishing());
        } finally {
            System.clearProperty("umeng.accounts");
        }
        assertEquals("微信用户小刚", UserManager.getLoginUser(app, false).getNickName());
        // With no gender from the platform, the user's gender is 0.
        assertEquals(0, UserManager.getLoginUser(app, false).getGender());
    }

    @Test
    public void loginWebPages() throws Exception {
        UserLoginActivity login = start(UserLoginActivity.class);
        tap(login, R.id.login_forget);
        EasyWebActivity web = startNext();
        // The page title is passed to the web screen as its "title" extra.
        assertEquals(login.getString(R.string.user_login_forget), web.getIntent().getStringExtra("title"));
        // page() fetches the same URL the web view loaded, so the content check runs on what the
        // server returns for it.
        assertTrue(page(shadowOf(webView(web)).getLastLoadedUrl(), null).contains("找回密码"));
        tap(login, R.id.login_register);
        web = startNext();
        assertTrue(page(shadowOf(webView(web)).getLastLoadedUrl(), null).contains("注册"));
        tap(login, R.id.login_service_agreement);
        web = startNext();
        assertTrue(page(shadowOf(webView(web)).getLastLoadedUrl(), null).contains("用户服务协议"));

        // QQ login on the web page (no QQ web app id): the page logs in, closes, and the app logs in by token
        PreferenceUtils.putString(app, "login_type_qq_web", "1");
        final UserLoginActivity qqLogin = start(UserLoginActivity.class);
        tap(qqLogin, R.id.login_platform_qq);
        web = startNext();
        String url = shadowOf(webView(web)).getLastLoadedUrl();
        assertTrue(page(url, null).contains("QQ号"));
        // Posting the QQ number makes the server answer with a redirect. page() returns its
        // target, and openLink gives it to the web view, which closes the screen with RESULT_OK.
        openLink(webView(web), page(url, "qq=20240001"));
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        // The web screen's result is delivered to the login screen, which then logs in with the
        // token the web login left.
        shadowOf(qqLogin).receiveResult(web.getIntent(), Activity.RESULT_OK, shadowOf(web).getResultIntent());
        waitFor(() -> qqLogin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(qqLogin).getResultCode());
        // The nickname shows it is the account the web login created for that QQ number.
        assertEquals("QQ用户20240001", UserManager.getLoginUser(app, false).getNickName());
    }

    @Test
    public void mineTabShowsUserAndOpensItsEntries() throws Exception {
        // what the server's preload and config give the app
        PreferenceUtils.putString(app, "user_small_banner_banner", serverUrl + "/img/banner/user-small-750x180.png");
        PreferenceUtils.putString(app, "user_small_banner_type", "class");
        PreferenceUtils.putString(app, "user_small_banner_action", "cn.drabevex.dailycoupon.ui.goods.GoodsListActivity");
        PreferenceUtils.putString(app, "user_small_banner_args", "selectedItem=1&title=每日爆款");
        PreferenceUtils.putString(app, "qq_group_number", "123456789");
        // Set here as the config value the app reads; the test doesn't assert what it does.
        PreferenceUtils.putString(app, "store_vercode", "0");
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(app.getPackageManager()).installPackage(qq);
        // Registers a store app that resolves the market details intent, so the rating entry has a
        // screen to open.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.market";
        store.activityInfo.name = "Details";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        newUser("13900000011", "小新");

        final MainActivity main = mineTab();
        // The nickname arrives after the tab loads the user, so the test waits for it.
        waitFor(() -> screenText(main).contains("小新"));
        assertEquals("普通会员", ((TextView) main.findViewById(R.id.user_mine_user_type)).getText().toString());
        assertEquals("申请导购", ((TextView) main.findViewById(R.id.user_mine_join_partner)).getText().toString());

        tap(main, R.id.user_mine_user_info);
        // Each entry tap is checked by the intent of the screen it starts, taken in order by
        // nextIntent.
        assertEquals(UserBaseInfoActivity.class.getName(), nextIntent().getComponent().getClassName());
        tap(main, R.id.user_mine_join_partner);
        assertEquals("https://coupon-portal.example/daogou/partnerApply", nextIntent().getStringExtra("url"));
        tap(main, R.id.user_mine_browsing_history);
        assertEquals("cn.drabevex.dailycoupon.ui.goods.GoodsBrowsingHistoryActivity", nextIntent().getComponent().getClassName());
        tap(main, R.id.user_mine_feedback);
        assertEquals("cn.drabevex.android.feedback.FeedbackActivity", nextIntent().getComponent().getClassName());
        tap(main, R.id.user_mine_contact);
        // The contact entry builds a QQ group card link from qq_group_number.
        assertEquals("mqqapi://card/show_pslcard?src_type=internal&source=qrcode&version=1&card_type=group&uin=123456789", nextIntent().getDataString());
        tap(main, R.id.user_mine_haoping);
        assertEquals(market.getData(), nextIntent().getData());
        tap(main, R.id.user_mine_setting);
        assertEquals("com.dalviria.easyandroid.ui.EasySettingActivity", nextIntent().getComponent().getClassName());
        // The clock moves a second past the previous tap before this click, which uses
        // performClick rather than tap.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        main.findViewById(R.id.user_mine_banner_layout).findViewById(R.id.easy_banner_item_img).performClick();
        Intent banner = nextIntent();
        assertEquals("cn.drabevex.dailycoupon.ui.goods.GoodsListActivity", banner.getComponent().getClassName());
        // The banner's args "selectedItem=1&title=…" become string extras of the started screen.
        assertEquals("1", banner.getStringExtra("selectedItem"));
    }

    @Test
    public void mineTabPulledWithoutNetworkStopsSpinning() throws Exception {
        MainActivity main = mineTab();
        UserMineFragment mine = (UserMineFragment) fragmentOf(main, UserMineFragment.class);
        RefreshLayout refresh = mine.getView().findViewById(R.id.refresh_layout);
        // No active network: the refresh can make no request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // the page is pulled down: the layout spins and asks the page to refresh
        refresh.setRefreshing(true);
        // The spinner was turned on by hand above, so this checks that the page turns it off even
        // when no request is made.
        mine.onRefresh();
        idle(300);
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void editProfileAvatarGenderWebFieldsAndLogout() throws Exception {
        newUser("13900000012", "小白");
        final UserBaseInfoActivity profile = start(UserBaseInfoActivity.class);
        assertTrue(screenText(profile).contains("小白"));

        // avatar: the selector's picture is compressed, cropped square and uploaded
        tap(profile, R.id.user_info_my_avatar_layout);
        Intent selector = nextIntent();
        assertEquals(ImageSelectorActivity.class.getName(), selector.getComponent().getClassName());
        // The picture is downloaded from the test server into the app's external files directory
        // so the selector result can point to a real file.
        File picture = new File(app.getExternalFilesDir(null), "photo.png");
        picture.getParentFile().mkdirs();
        try (InputStream in = new URL(serverUrl + "/img/photo-300x200.png").openStream(); FileOutputStream out = new FileOutputStream(picture)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(picture.getAbsolutePath());
        // The selector hands back a list of paths under EXTRA_RESULT; one picture is chosen here.
        shadowOf(profile).receiveResult(selector, Activity.RESULT_OK, new Intent().putStringArrayListExtra(ImageSelectorActivity.EXTRA_RESULT, chosen));
        // The crop screen finishes on its own with RESULT_OK, and its result is passed on to the
        // profile, which then uploads.
        Activity crop = startNext();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(profile).receiveResult(crop.getIntent(), Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        waitFor(() -> "头像已更新".equals(ShadowToast.getTextOfLatestToast()));
        // The stored avatar is a server file path ending in a hex name and .jpg.
        assertTrue(UserManager.getLoginUser(app, false).getAvatar().matches(".*/files/avatar/[0-9a-f]+\\.jpg"));

        // gender: not set yet, so it may be chosen once
        tap(profile, R.id.user_info_gender_layout);
        // Item 0 is "男", which is stored as gender 1.
        tapItem(lastDialog(profile), 0);
        waitFor(() -> "男".equals(((TextView) profile.findViewById(R.id.user_info_gender)).getText().toString()));
        assertEquals(1, UserManager.getLoginUser(app, false).getGender());
        tap(profile, R.id.user_info_gender_layout);
        assertEquals("性别设置后不能修改", ShadowToast.getTextOfLatestToast());
        // Once gender is set, the tap only shows a toast and opens no picker dialog.
        assertNull(lastDialog(profile));

        // nickname on its web page; back on the profile the user is fetched again with the login cookie
        tap(profile, R.id.user_info_nick_name_layout);
        EasyWebActivity web = startNext();
        String url = shadowOf(webView(web)).getLastLoadedUrl();
        assertTrue(page(url, null).contains("小白"));
        // The form posts key=nickName with the new value; the server answers with a redirect,
        // which openLink gives to the web view to close the page.
        openLink(webView(web), page(url, "key=nickName&title=&content=" + URLEncoder.encode("新昵称", "UTF-8")));
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        shadowOf(profile).receiveResult(web.getIntent(), Activity.RESULT_OK, shadowOf(web).getResultIntent());
        // The new nickname appears only after the profile fetches the user again.
        waitFor(() -> "新昵称".equals(((TextView) profile.findViewById(R.id.user_info_nick_name)).getText().toString()));

        // logout after the confirmation
        tap(profile, R.id.user_info_logout);
        // The logout confirmation's positive button logs out.
        lastDialog(profile).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> profile.isFinishing());
        // The profile closes with its own RESULT_EXIT code, and no user remains.
        assertEquals(UserBaseInfoActivity.RESULT_EXIT, shadowOf(profile).getResultCode());
        assertNull(UserManager.getLoginUser(app, false));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void partnerLevelsOnTheMineTab() throws Exception {
        // 0: nobody logged in
        MainActivity main = mineTab();
        assertEquals("点击登录", text(main, R.id.user_mine_nick_name));
        assertEquals("申请导购", text(main, R.id.user_mine_join_partner));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.user_mine_user_type).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.user_mine_daogou_partner_info_layout).getVisibility());
        // Logged out, tapping the user header opens the login screen with the "请先登录" tip instead
        // of the profile.
        tap(main, R.id.user_mine_user_info);
        Intent login = nextIntent();
        assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("请先登录", login.getStringExtra("tips"));

        // 20: a user with a master id, not yet authorised on Taobao
        waitFor(() -> login("13800000002", "12345678").isFinishing());
        final MainActivity partner = mineTab();
        waitFor(() -> "待授权导购".equals(text(partner, R.id.user_mine_user_type)));
        assertEquals("立即授权", text(partner, R.id.user_mine_join_partner));
        // The code text is prefixed with "邀请码:".
        assertEquals("邀请码:7PU", text(partner, R.id.user_mine_code_content));
        assertEquals(View.VISIBLE, partner.findViewById(R.id.user_mine_daogou_partner_info_layout).getVisibility());
        assertEquals("￥0.00", text(partner, R.id.daogou_partner_info_today_pre_commission));
        // no relation id yet: the panel asks for the Taobao authorisation
        final AlertDialog ask = lastDialog(partner);
        assertTrue(viewText(ask.getWindow().getDecorView()).contains(partner.getString(R.string.daogou_partner_relation_dialog_message)));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(AliMamaLoginActivity.class.getName(), nextIntent().getComponent().getClassName());

        // 21: authorised, with a commission rate below the full one
        waitFor(() -> login("demo", "demo1234").isFinishing());
        final MainActivity junior = mineTab();
        waitFor(() -> "导购".equals(text(junior, R.id.user_mine_user_type)));
        // For this level the join button is hidden and the invite code row is shown.
        assertEquals(View.GONE, junior.findViewById(R.id.user_mine_join_partner).getVisibility());
        assertEquals(View.VISIBLE, junior.findViewById(R.id.user_mine_code_layout).getVisibility());
    }

    @Test
    public void taobaoAuthorisationMakesASeniorPartner() throws Exception {
        waitFor(() -> login("13800000001", "12345678").isFinishing());
        // the web login hands back an empty code: the server refuses it
        final AliMamaLoginActivity refused = start(AliMamaLoginActivity.class, new Intent().putExtra("title", ""));
        // An empty code parameter in the link; the screen shows a failure toast and finishes with
        // RESULT_CANCELED.
        openLink(webView(refused), "https://shop.example/api/daogouPartner/applyPartnerByCode?code=");
        waitFor(() -> refused.isFinishing());
        assertEquals("授权失败，请重试", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());

        final AliMamaLoginActivity auth = start(AliMamaLoginActivity.class, new Intent().putExtra("title", ""));
        String url = shadowOf(webView(auth)).getLastLoadedUrl();
        assertEquals("https://shop.example/daogou/partnerTaobaoAuth", url);
        // (?s) lets "." cross line breaks, so the whole page is replaced by the captured href of
        // the applyPartnerByCode link. Without a match, the page comes back unchanged.
        String link = page(url, null).replaceAll("(?s).*href=\"([^\"]*applyPartnerByCode[^\"]*)\".*", "$1");
        // The href is resolved against the page URL, so a relative link becomes absolute before
        // the web view follows it.
        openLink(webView(auth), new URL(new URL(url), link).toString());
        waitFor(() -> auth.isFinishing());
        assertEquals("授权成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());

        // 22: relation id and the full commission rate
        final MainActivity main = mineTab();
        waitFor(() -> "高级导购".equals(text(main, R.id.user_mine_user_type)));
        assertEquals(View.GONE, main.findViewById(R.id.user_mine_join_partner).getVisibility());
        // The commission is shown with two decimals; the red-envelope balance shows "12.5", while
        // the withdraw page shows "12.50".
        assertEquals("￥12.30", text(main, R.id.daogou_partner_info_today_pre_commission));
        assertEquals("￥12.5", text(main, R.id.daogou_partner_info_red_money));
        tap(main, R.id.user_mine_code_copy);
        // The copy button puts the bare invite code on the clipboard, without the prefix shown on
        // screen.
        assertEquals("7PT", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        // the tiles open the partner's web pages and the invite screen
        tap(main, R.id.daogou_partner_info_withdraw);
        // Each tile starts a web screen whose "url" extra is fetched with the user's cookies to
        // check its content.
        assertTrue(page(nextIntent().getStringExtra("url"), null).contains("红包余额 ￥12.50"));
        tap(main, R.id.daogou_partner_info_fans_layout);
        assertTrue(page(nextIntent().getStringExtra("url"), null).contains("数码控阿杰"));
        tap(main, R.id.daogou_partner_info_order_layout);
        assertTrue(page(nextIntent().getStringExtra("url"), null).contains("推广订单"));
        tap(main, R.id.daogou_partner_info_today_pre_commission_layout);
        assertTrue(page(nextIntent().getStringExtra("url"), null).contains("佣金比例 70%"));
        tap(main, R.id.daogou_partner_info_invite_layout);
        assertEquals(DaogouPartnerInviteActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void invitePostersFromTemplatesAndTheirShare() throws Exception {
        waitFor(() -> login("13800000001", "12345678").isFinishing());
        // Entries are separated by ";" and their fields by ","; two entries give two poster pages.
        PreferenceUtils.putString(app, "daogou_partner_invite_template_list", serverUrl + "/img/poster/invite1-750x1334.png,225_850,525_1150;"
                + serverUrl + "/img/poster/invite2-750x1334.png,225_850,525_1150");
        final DaogouPartnerInviteActivity invite = start(DaogouPartnerInviteActivity.class, new Intent().putExtra("title", ""));
        final ViewPager pager = invite.findViewById(R.id.daogou_partner_invite_view_pager);
        waitFor(() -> pager.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            // Each pager item is the path of a poster file written on the device; a non-zero
            // length shows it was drawn.
            File poster = new File((String) ((ItemPagerAdapter) pager.getAdapter()).getItem(i));
            assertTrue(poster.length() > 0);
        }
        tap(invite, R.id.daogou_partner_invite_bottom_share);
        String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text is a title line followed by a short link on the test server.
        assertTrue(copied, copied.matches("每日优惠券\n" + serverUrl + "/s/\\w+"));
        // the short link leads to the share link of the user
        String share = page(copied.split("\n")[1], null);
        assertTrue(share, share.contains("uid=10001"));
        // the storage permission is checked on its screen, then the share board opens with the poster
        startNext();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(viewText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("保存图片"));
    }

    @Test
    public void invitePosterOfAnotherUserIsMadeForItsOwnLink() throws Exception {
        PreferenceUtils.putString(app, "daogou_partner_invite_template_list", serverUrl + "/img/poster/invite1-750x1334.png,225_850,525_1150");
        List<String> posters = new ArrayList<>();
        for (String phone : new String[]{"13800000001", "13800000002"}) {
            waitFor(() -> login(phone, "12345678").isFinishing());
            // The same single template is used for both users in turn.
            final ViewPager pager = start(DaogouPartnerInviteActivity.class, new Intent().putExtra("title", "")).findViewById(R.id.daogou_partner_invite_view_pager);
            waitFor(() -> pager.getAdapter().getCount() == 1);
            posters.add((String) ((ItemPagerAdapter) pager.getAdapter()).getItem(0));
        }
        // the first user's poster holds the first user's link, so the second user's is made anew
        assertNotEquals(posters.get(0), posters.get(1));
        assertTrue(new File(posters.get(1)).length() > 0);
    }

    @Test
    public void inviteShareWithoutPostersCopiesTheLink() throws Exception {
        // No template list is set, so the pager stays empty.
        waitFor(() -> login("13800000001", "12345678").isFinishing());
        final DaogouPartnerInviteActivity invite = start(DaogouPartnerInviteActivity.class, new Intent().putExtra("title", ""));
        waitFor(() -> screenText(invite).contains("暂无数据"));
        // With no poster, share still copies the title and short link.
        tap(invite, R.id.daogou_partner_invite_bottom_share);
        String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.matches("每日优惠券\n" + serverUrl + "/s/\\w+"));
    }
}
