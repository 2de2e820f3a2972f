/*
 * Robolectric tests that drive the settings screen, the about screen and the in-app web page along
 * the same taps a user makes, then check toasts, started intents, clipboard text, preferences and
 * WebView shadow state. Each test begins from openSettings or openPopupPage, which set the
 * channel, launch the main screen and navigate to the screen under test. No real browser runs, so
 * the web tests call the WebView's client callbacks by hand through Robolectric shadows, with
 * pageLoaded acting out a finished load and jsResult building the answer objects. installApp
 * registers fake apps with the shadow package manager so that intents aimed at them can resolve.
 */
package com.dalviria.easyandroid.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewFactory;

import cn.drabevex.android.AppTestCase;
import cn.drabevex.android.MainActivity;
import cn.drabevex.android.R;
import cn.drabevex.android.feedback.FeedbackActivity;
import cn.drabevex.android.user.UserMineFragment;
import cn.drabevex.dailycoupon.ui.goods.GoodsDetailActivity;

import com.dalviria.easyandroid.EasyWebActivity;
import com.dalviria.easyandroid.dialog.EasyTypeDialogFragment;
import com.dalviria.easyandroid.helper.file.StorageUtils;
import com.dalviria.easyandroid.helper.system.ClipboardUtils;
import com.dalviria.easyandroid.http.download.DownloadService;
import com.dalviria.easyandroid.share2.PushHelper;
import com.dalviria.easyandroid.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings (job 40), about (41) and the web page screen (43), reached as the user reaches them: the
 * main screen's "mine" tab, its settings row, the about row; the web page from the home popup. The
 * app is on the "xiaomi" channel, whose server settings show every settings row and the popup.
 */
public class SettingJobsTest extends AppTestCase {

    /**
     * Walks the settings rows that leave the screen, checking each one's toast or the intent it
     * starts.
     */
    @Test
    public void settingsRowsCheckForUpdatesAndOpenFeedbackMarketQqGroupRecommendAndAbout() throws Exception {
        EasySettingActivity settings = openSettings().get();
        String rows = screenText(settings);
        // Passing the label as the assertion message means a failure names the missing row.
        for (String row : new String[]{"检查更新", "清除缓存", "意见反馈", "联系客服", "给个好评", "分享给好友", "猜你喜欢", "关于我们", "接收推送消息", "检测剪贴板搜索"}) {
            assertTrue(row, rows.contains(row));
        }

        // The progress toast is checked at once, while the result toast comes later, so
        // waitForToast keeps polling until it appears.
        tap(settings.findViewById(R.id.setting_check_update));
        assertTrue(ShadowToast.showedToast("正在检查更新…"));
        waitForToast("没有发现新版本");

        tap(settings.findViewById(R.id.setting_feedback));
        assertEquals(FeedbackActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // A fake app with a VIEW filter for the market scheme is registered first, so the rating
        // row's market URI has a handler; the expected URI ends with the app's own package id.
        installApp("com.example.market", "market");
        tap(settings.findViewById(R.id.setting_haoping));
        assertEquals("market://details?id=cn.drabevex.android", nextStartedActivity().getDataString());

        // The first tap comes before the chat app's package exists and expects the not-installed
        // toast; after installApp with a null scheme gives it a launcher activity, the same tap
        // starts an intent aimed at that package.
        tap(settings.findViewById(R.id.setting_contact));
        assertEquals("未安装QQ", ShadowToast.getTextOfLatestToast());
        installApp("com.tencent.mobileqq", null);
        tap(settings.findViewById(R.id.setting_contact));
        Intent qq = nextStartedActivity();
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        // Only the end of the data string is compared.
        assertTrue(qq.getDataString().endsWith("k%3DXk3pQ9vT2mLw8RzA"));

        // The recommend row opens the generic web screen, which takes its title and URL as extras.
        tap(settings.findViewById(R.id.setting_app_recommend));
        Intent recommend = nextStartedActivity();
        assertEquals(EasyWebActivity.class.getName(), recommend.getComponent().getClassName());
        assertEquals("猜你喜欢", recommend.getStringExtra("title"));
        assertEquals("https://server.example/about/adList", recommend.getStringExtra("url"));

        tap(settings.findViewById(R.id.setting_about));
        assertEquals(EasyAboutActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    /**
     * Covers the rows that act in place: clearing the cache, sharing, and the two switches.
     */
    @Test
    public void settingsClearTheCacheShareTheAppAndSwitchPushAndClipboardSearch() throws Exception {
        ActivityController<EasySettingActivity> controller = openSettings();
        EasySettingActivity settings = controller.get();
        // A real file in the image cache gives the clear action something to delete; asserting
        // createNewFile also fails early if the file was already there.
        File cached = new File(StorageUtils.getImageCacheDir(app), "poster.png");
        assertTrue(cached.createNewFile());
        tap(settings.findViewById(R.id.setting_clear_cache));
        startNext();
        waitForToast("缓存已清除");
        assertFalse(cached.exists());

        tap(settings.findViewById(R.id.setting_share));
        startNext();
        AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
        pickItem(board, "复制链接");
        assertEquals("链接已复制", ShadowToast.getTextOfLatestToast());
        // The copied share text must begin with the app name line followed by the server's
        // short-link prefix.
        assertTrue(ClipboardUtils.getText(app).toString().startsWith("每日优惠券 \n" + serverUrl + "/s/"));

        SwitchCompat push = settings.findViewById(R.id.setting_push_switch);
        assertTrue(push.isChecked());
        // The default of false means this passes only if the push preference was actually written
        // as true.
        assertTrue(app.getSharedPreferences("umeng_push", 0).getBoolean("enabled", false));
        shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // Pausing and resuming makes the screen read the notification permission again; with
        // notifications now off, both the switch and the stored flag turn false, and the default
        // of true proves false was written.
        controller.pause().resume();
        assertFalse(push.isChecked());
        assertFalse(app.getSharedPreferences("umeng_push", 0).getBoolean("enabled", true));
        // With notifications blocked, tapping the switch sends the user to the app's system
        // details page rather than flipping it.
        tap(push);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStartedActivity().getAction());

        SwitchCompat clipboardSearch = settings.findViewById(R.id.setting_goods_search_dialog_switch);
        assertTrue(clipboardSearch.isChecked());
        tap(clipboardSearch);
        // The empty default means a missing key fails; the switch stores the string "0" when
        // turned off.
        assertEquals("0", PreferenceUtils.getString(app, "goods_search_clipboard_dialog_enable", ""));
    }

    /**
     * Checks the about screen's text, its links, and the two entries of the menu behind the title
     * bar's right button.
     */
    @Test
    public void aboutShowsVersionPagesAndAccountsAndItsHiddenMenuSendsATestPush() throws Exception {
        EasySettingActivity settings = openSettings().get();
        tap(settings.findViewById(R.id.setting_about));
        EasyAboutActivity about = startNext();
        String text = screenText(about);
        assertTrue(text.contains("v 1.1.05"));
        assertTrue(text.contains("每天精选大额优惠券，领券购物更省钱。"));
        assertTrue(text.contains("官网 : server.example/about/website"));
        assertTrue(text.contains("微信公众号 : 每日优惠券"));
        assertTrue(text.contains("微博 : 每日优惠券官方微博"));
        assertTrue(text.contains("QQ群 : 512345678"));

        // The agreement link opens the web screen with its title and URL as extras.
        tap(about.findViewById(R.id.about_service_agreement));
        Intent agreement = nextStartedActivity();
        assertEquals("服务协议", agreement.getStringExtra("title"));
        assertEquals("https://server.example/about/agreement", agreement.getStringExtra("url"));

        // The messaging app is installed with a launcher activity so the account row can copy the
        // account name and then start that app.
        installApp("com.tencent.mm", null);
        tap(about.findViewById(R.id.about_weixin));
        assertEquals("公众号已复制，请在微信中搜索关注", ShadowToast.getTextOfLatestToast());
        assertEquals("每日优惠券", ClipboardUtils.getText(app).toString());
        assertEquals("com.tencent.mm", nextStartedActivity().getComponent().getPackageName());

        // The right layout's first child is the menu button; its list dialog is found through the
        // fragment that shows it.
        tap(((ViewGroup) about.findViewById(R.id.titlebar_right_layout)).getChildAt(0));
        android.app.Dialog menu = dialogOf(about, com.dalviria.easyandroid.dialog.EasyAlertDialogFragment.class);
        ((android.support.v7.app.AlertDialog) menu).getListView().performItemClick(null, 1, 1);
        // Item 1 submits a test push, and the result arrives later as a toast, so it is polled
        // for.
        waitForToast("推送已提交");

        // The dialog is looked up again after the button is tapped once more, before the second
        // item is picked.
        tap(((ViewGroup) about.findViewById(R.id.titlebar_right_layout)).getChildAt(0));
        menu = dialogOf(about, com.dalviria.easyandroid.dialog.EasyAlertDialogFragment.class);
        ((android.support.v7.app.AlertDialog) menu).getListView().performItemClick(null, 0, 0);
        // Item 0 copies the channel name, an underscore and the device token.
        assertEquals("xiaomi_" + PushHelper.getDeviceToken(app), ClipboardUtils.getText(app).toString());
    }

    /**
     * Loads the popup page, then plays the browser's part for title, links, alerts, new windows,
     * downloads and file picking.
     */
    @Test
    public void webPageFromThePopupLoadsOpensItsLinksAlertsNewWindowsAndDownloads() throws Exception {
        EasyWebActivity web = openPopupPage();
        WebView webView = webViewOf(web);
        String url = serverUrl + "/activity/20150318019998877";
        // Only the prefix is compared, so anything appended to the loaded URL does not break the
        // test.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(url));
        assertEquals(View.VISIBLE, web.findViewById(R.id.easyweb_bottom_layout).getVisibility());

        // The page is fetched from the test server, so the title and link used below come from the
        // served HTML.
        String html = fetch(url);
        pageLoaded(webView);
        // (?s) lets . match newlines; the greedy leading .* makes the capture the text inside the
        // last title tag, and if there is no title tag replaceAll returns the whole page
        // unchanged.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, html.replaceAll("(?s).*<title>(.*?)</title>.*", "$1"));
        assertEquals(View.GONE, web.findViewById(R.id.loading_layout).getVisibility());
        assertTrue(screenText(web).contains("天猫超市 满99减20"));

        // The lazy leading .*? picks the first href that starts with "?type=class", and that query
        // is appended to the page URL.
        String link = url + html.replaceAll("(?s).*?<a href=\"(\\?type=class[^\"]*)\".*", "$1");
        // A true return means the app handled the link itself: it opens the goods detail screen
        // with the itemId taken from everything after the last "itemId=".
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        Intent detail = nextStartedActivity();
        assertEquals(GoodsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(link.replaceAll(".*itemId=", ""), detail.getStringExtra("itemId"));

        shadowOf(webView).getWebChromeClient().onJsAlert(webView, url, "领取成功", jsResult(android.webkit.JsResult.class));
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast());

        // For a new window, the client puts a WebView into the transport carried by the message;
        // that view's client then opens a fresh web screen on its first page start.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = transport;
        shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message);
        shadowOf(transport.getWebView()).getWebViewClient().onPageStarted(transport.getWebView(), serverUrl + "/help", null);
        Intent window = nextStartedActivity();
        assertEquals(EasyWebActivity.class.getName(), window.getComponent().getClassName());
        assertEquals(serverUrl + "/help", window.getStringExtra("url"));

        String apk = serverUrl + "/download/dailycoupon-1.1.06.apk";
        // An APK content type passed to the download listener ends in a DownloadService start that
        // carries the URL.
        shadowOf(webView).getDownloadListener().onDownloadStart(apk, "", "attachment", "application/vnd.android.package-archive", 2548);
        startNext();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(apk, download.getStringExtra("url"));

        // the page's file input: the picked file comes back to the page
        final Uri[][] picked = new Uri[1][];
        // picked is an array holder because a lambda can only capture effectively final locals;
        // the params ask for a single image and give back a GET_CONTENT intent.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> picked[0] = value, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        Intent pick = shadowOf(web).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The result path parses the picked data through FileChooserParams.parseResult, which
        // relies on WebViewFactory's provider, so a fake provider is installed here and cleared in
        // finally so no other test sees it.
        try {
            installWebViewStatics();
            shadowOf(web).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        } finally {
            ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        }
        // The page's callback must get exactly the one picked URI.
        assertArrayEquals(new Uri[]{photo}, picked[0]);
    }

    /**
     * Checks the bottom bar: back and refresh each make one WebView call, share copies the page
     * link, and delete finishes the screen.
     */
    @Test
    public void webPageBottomBarAndShare() throws Exception {
        EasyWebActivity web = openPopupPage();
        WebView webView = webViewOf(web);
        pageLoaded(webView);

        // With history reported, the back button should call goBack, and a count of 1 shows each
        // tap made exactly one call.
        shadowOf(webView).setCanGoBack(true);
        tap(web.findViewById(R.id.easyweb_bottom_back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        tap(web.findViewById(R.id.easyweb_bottom_refresh));
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        tap(web.findViewById(R.id.easyweb_bottom_share));
        startNext();
        pickItem(ShadowAlertDialog.getLatestAlertDialog(), "复制链接");
        assertTrue(ClipboardUtils.getText(app).toString().contains(serverUrl + "/activity/20150318019998877"));

        tap(web.findViewById(R.id.easyweb_bottom_delete));
        assertTrue(web.isFinishing());
    }

    /**
     * Checks the page's URL commands: type=app opens an app or names it, and target=blank, close
     * and back control screens and their results.
     */
    @Test
    public void urlCommandsOfAPageNameMissingAppsOpenBlankPagesCloseWithTheirValuesAndGoBack() throws Exception {
        EasyWebActivity web = openPopupPage();
        WebView webView = webViewOf(web);
        pageLoaded(webView);
        String page = serverUrl + "/activity/20150318019998877";

        // The prompt text is itself a command URL; since no app with that package is installed, a
        // toast built from its title appears and the page stays open.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, page, page + "?type=app&action=com.taobao.taobao&title=淘宝", "", jsResult(android.webkit.JsPromptResult.class));
        assertEquals("未安装淘宝", ShadowToast.getTextOfLatestToast());
        assertFalse(web.isFinishing());

        // target=blank opens the URL in a new web screen instead of the current one.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, serverUrl + "/help?target=blank"));
        EasyWebActivity blank = startNext();
        WebView blankView = webViewOf(blank);
        assertTrue(shadowOf(blankView).getLastLoadedUrl().startsWith(serverUrl + "/help"));
        pageLoaded(blankView);
        // target=close finishes the screen with RESULT_OK and passes the remaining query values,
        // here coupon=20, as extras of the result.
        assertTrue(shadowOf(blankView).getWebViewClient().shouldOverrideUrlLoading(blankView, serverUrl + "/help?target=close&coupon=20"));
        assertTrue(blank.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(blank).getResultCode());
        assertEquals("20", shadowOf(blank).getResultIntent().getStringExtra("coupon"));

        // target=back finishes the current screen and leaves the result as RESULT_CANCELED.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page + "?target=back"));
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
    }

    /**
     * Prompts from other sites stay ordinary prompts, and rightAction=close makes the title bar
     * button close the screen.
     */
    @Test
    public void rightCloseActionClosesTheScreenAndPromptsOfOtherSitesStayPrompts() throws Exception {
        EasyWebActivity web = openPopupPage();
        WebView webView = webViewOf(web);
        pageLoaded(webView);
        String outside = "https://uland.taobao.com/coupon/edetail?activityId=a600100101&itemId=600100101";
        // Returning false leaves the WebView to show its default prompt, because the prompt comes
        // from a page outside the server.
        assertFalse(shadowOf(webView).getWebChromeClient().onJsPrompt(webView, outside, "请输入手机号", "", jsResult(android.webkit.JsPromptResult.class)));

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, serverUrl + "/help?target=blank&rightAction=close"));
        EasyWebActivity closable = startNext();
        WebView closableView = webViewOf(closable);
        pageLoaded(closableView);
        // History is reported so that the check of 0 goBack calls shows the close button finishes
        // the screen instead of going back.
        shadowOf(closableView).setCanGoBack(true);
        tap(((ViewGroup) closable.findViewById(R.id.titlebar_right_layout)).getChildAt(0));
        assertTrue(closable.isFinishing());
        assertEquals(0, shadowOf(closableView).getGoBackInvocations());
    }

    // ---- helpers

    /** Main screen on the "xiaomi" channel, its "mine" tab, the settings row. */
    private ActivityController<EasySettingActivity> openSettings() throws Exception {
        setChannel("xiaomi");
        MainActivity main = launchToMain();
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(4).select();
        idle(500);
        Fragment mine = fragmentOf(main, UserMineFragment.class);
        tap(mine.getView().findViewById(R.id.user_mine_setting));
        Intent intent = nextStartedActivity();
        // setup runs the settings activity through create, start and resume; returning the
        // controller lets a test pause and resume it later.
        return Robolectric.buildActivity(EasySettingActivity.class, intent).setup();
    }

    /** Main screen on the "xiaomi" channel and the page of its popup. */
    private EasyWebActivity openPopupPage() throws Exception {
        setChannel("xiaomi");
        MainActivity main = launchToMain();
        // The positive button of the main screen's popup dialog opens its web page.
        press(dialogOf(main, EasyTypeDialogFragment.class), AlertDialog.BUTTON_POSITIVE);
        EasyWebActivity web = startNext();
        assertEquals(View.VISIBLE, web.findViewById(R.id.easyweb_bottom_layout).getVisibility());
        return web;
    }

    /**
     * The phone's WebView package as far as a page's file input needs it (Robolectric has none): an OK
     * result hands on the picked file, as WebChromeClient.FileChooserParams.parseResult documents.
     */
    private static void installWebViewStatics() throws Exception {
        // Statics and the provider interface are loaded by name and implemented with dynamic
        // proxies.
        Class<?> statics = Class.forName("android.webkit.WebViewFactoryProvider$Statics");
        Class<?> provider = Class.forName("android.webkit.WebViewFactoryProvider");
        // Returns the intent's data as a one-element array only for parseFileChooserResult with
        // RESULT_OK and a non-null intent; every other call gets null.
        Object parser = Proxy.newProxyInstance(statics.getClassLoader(), new Class<?>[]{statics}, (proxy, method, args) ->
                method.getName().equals("parseFileChooserResult") && (int) args[0] == Activity.RESULT_OK && args[1] != null
                        ? new Uri[]{((Intent) args[1]).getData()} : null);
        // The provider proxy answers every method with the parser, so asking it for its statics
        // returns the parser.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance",
                Proxy.newProxyInstance(provider.getClassLoader(), new Class<?>[]{provider}, (proxy, method, args) -> parser));
    }

    /** The browser reports the page it was given loaded, as a browser does. */
    private static void pageLoaded(WebView webView) {
        // Reports start, 100 percent progress, then finish for the last loaded URL, in the order a
        // real load follows.
        String url = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    private static WebView webViewOf(Activity web) {
        // The WebView is expected to be the first child of its container; any other first child
        // makes the cast fail.
        return (WebView) ((ViewGroup) web.findViewById(R.id.easyweb_webview_layout)).getChildAt(0);
    }

    private static String fetch(String url) throws Exception {
        // The \A delimiter makes the whole stream one token, so next() returns the full body;
        // try-with-resources closes both the scanner and the stream.
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.next();
        }
    }

    /** Installs an app: with a launcher activity, or with one that views URIs of the scheme. */
    private void installApp(String packageName, String scheme) {
        // The activity is named after the package plus ".MainActivity", so
        // installApp("com.example.market", "market") registers com.example.market.MainActivity for
        // VIEW intents with market: URIs.
        ComponentName activity = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        // A null scheme gives a MAIN/LAUNCHER filter; a scheme gives VIEW/DEFAULT limited to that
        // scheme.
        IntentFilter filter = new IntentFilter(scheme == null ? Intent.ACTION_MAIN : Intent.ACTION_VIEW);
        filter.addCategory(scheme == null ? Intent.CATEGORY_LAUNCHER : Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** The answer object the browser hands to a page's alert or prompt. */
    private static <T> T jsResult(Class<T> type) throws Exception {
        // The result class is built through its ResultReceiver constructor; the proxy receiver
        // returns null for every call, so the page's confirm or cancel goes nowhere.
        Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
        Object ignore = java.lang.reflect.Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[]{receiver}, (proxy, method, args) -> null);
        return org.robolectric.util.ReflectionHelpers.callConstructor(type, org.robolectric.util.ReflectionHelpers.ClassParameter.from(receiver, ignore));
    }

    private static void pickItem(AlertDialog dialog, String item) {
        // Items are matched by their toString and the first match is clicked; idling the main
        // looper then lets the click's handlers run before the caller checks anything.
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            if (item.equals(dialog.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails with the missing item's label when no entry matches.
        throw new AssertionError("no item " + item);
    }

    private static void waitForToast(final String text) throws Exception {
        // The check compares the latest toast's text exactly, and waitFor is given it to call
        // repeatedly.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
