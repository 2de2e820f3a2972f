/*
 * Drives the app end to end under Robolectric against the local stub server. Each test sets the
 * channel, package state or stored preferences that shape the server's answers and the app's
 * choices, launches screens through the base class's helpers, then checks screens, dialogs,
 * started intents, notifications and preferences. Robolectric records started activities and
 * services without running them, so the tests pull each next intent off the application's shadow
 * and either inspect it or open it. runDownloadService plays the system's part for the download
 * service, and signUp stores session cookies before a launch so the app starts logged in.
 */
package cn.drabevex.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.drabevex.android.oss.OssUploadApi;
import cn.drabevex.android.oss.OssUploadUrl;
import cn.drabevex.android.user.UserManager;
import cn.drabevex.dailycoupon.ui.goods.GoodsDetailActivity;
import cn.drabevex.dailycoupon.ui.goods.GoodsListActivity;
import cn.drabevex.dailycoupon.ui.goods.GoodsSearchActivity;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.EasyTypeActionActivity;
import com.dalviria.easyandroid.EasyWebActivity;
import com.dalviria.easyandroid.EasyWebFragment;
import com.dalviria.easyandroid.dialog.EasyAlertDialogFragment;
import com.dalviria.easyandroid.dialog.EasyTypeBigImageDialogFragment;
import com.dalviria.easyandroid.dialog.EasyTypeDialogFragment;
import com.dalviria.easyandroid.helper.file.StorageUtils;
import com.dalviria.easyandroid.helper.system.ClipboardUtils;
import com.dalviria.easyandroid.http.EasyHttpCookie;
import com.dalviria.easyandroid.http.download.DownloadService;
import com.dalviria.easyandroid.ui.EasyIntroActivity;
import com.dalviria.easyandroid.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start from the launcher (jobs 1, 2), the home shell with the server's home settings (3), its
 * action dialogs (52), the update check with the download of the newer release (42) and the
 * type/actions run from outside (44). The app's channel picks the server's settings: "default" has
 * none of these, "xiaomi" the home settings, "vivo" a big-image popup, "beta" a newer release.
 */
public class ShellJobsTest extends AppTestCase {

    /**
     * With no stored last_ver_code, the splash goes on to the intro instead of straight to the
     * main screen, which the later tests avoid by presetting that value.
     */
    @Test
    public void firstStartRunsSplashAndIntroToTheMainScreen() throws Exception {
        SplashActivity splash = launchSplash();
        EasyIntroActivity intro = startNext();
        assertTrue(splash.isFinishing());
        // These values are what the splash fetched from the server and stored before it handed
        // over, and the open count shows this start was counted once.
        assertEquals("20", PreferenceUtils.getString(app, "page_size", ""));
        assertEquals(1, PreferenceUtils.getInt(app, "app_open_times", 0));
        assertEquals(serverUrl + "/img/splash/splash-540x960.png", PreferenceUtils.getString(app, "splash_image", ""));
        // The splash image is actually loaded into the view, not just stored as a URL.
        assertNotNull(((ImageView) splash.findViewById(R.id.splash_image)).getDrawable());

        assertTrue(screenText(intro).contains("海量优惠券，天天更新"));
        // Each ENTER press moves the intro on a page, and a second of looper time lets the change
        // settle; after three presses the last page with the done button shows.
        for (int i = 0; i < 3; i++) {
            intro.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(screenText(intro).contains("好友一起逛圈子"));
        assertEquals(View.VISIBLE, intro.findViewById(R.id.intro_bottom_done).getVisibility());
        tap(intro.findViewById(R.id.intro_bottom_done));
        // Tapping done must finish the intro and start the main screen, whose tab layout is
        // checked by count and by the label of the fifth tab.
        MainActivity main = startNext();
        assertTrue(intro.isFinishing());
        TabLayout tabs = main.findViewById(R.id.main_tab_layout);
        assertEquals(5, tabs.getTabCount());
        assertEquals("我的", tabs.getTabAt(4).getText().toString());
    }

    /**
     * signUp leaves session cookies and the stored last_ver_code skips the intro, so the splash
     * logs the user in by token and fetches a tap action from the server.
     */
    @Test
    public void returningUserIsLoggedInByTokenAndASplashTapOpensItsAction() throws Exception {
        signUp("13900000011", "商品达人");
        PreferenceUtils.putString(app, "last_ver_code", "1105");
        final SplashActivity splash = launchSplash();
        // Waits until both the splash action's args and the logged-in user are stored; a tap
        // before that would find no action to run.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !PreferenceUtils.getString(app, "splash_args", "").isEmpty() && UserManager.getLoginUser(app, false) != null;
            }
        });
        assertEquals("商品达人", UserManager.getLoginUser(app, false).getNickName());
        // The tap passes the action to MainActivity in its extras, and MainActivity then starts
        // the goods list itself, which is why a second started intent follows the first.
        tap(splash.findViewById(R.id.splash_image));
        MainActivity main = startNext();
        assertEquals("class", main.getIntent().getStringExtra("splash_type"));
        Intent goods = nextStartedActivity();
        assertEquals(GoodsListActivity.class.getName(), goods.getComponent().getClassName());
        assertEquals("每日爆款", goods.getStringExtra("title"));
        assertEquals("1", goods.getStringExtra("selectedItem"));
    }

    /**
     * A back press on the splash is swallowed, and because last_ver_code is set the splash still
     * moves on to the main screen.
     */
    @Test
    public void splashIgnoresBackGoesStraightToMainAfterTheFirstRunAndStopsWhenStorageIsRefused() throws Exception {
        PreferenceUtils.putString(app, "last_ver_code", "1105");
        SplashActivity splash = launchSplash();
        splash.onBackPressed();
        assertFalse(splash.isFinishing());
        assertTrue(startNext() instanceof MainActivity);

        // With storage now denied, a fresh splash opens the permission screen, which is fed a
        // refusal for both permissions; -1 is PackageManager.PERMISSION_DENIED.
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity refused = Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Activity permission = startNext();
        permission.onRequestPermissionsResult(10031, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1, -1});
        idle(100);
        // The splash answers the refusal with an alert; its negative button must close the splash.
        AlertDialog dialog = (AlertDialog) dialogOf(refused, EasyAlertDialogFragment.class);
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(refused.isFinishing());
    }

    /**
     * This channel makes the server send the home settings: a web block, a floating button, the
     * resident notification and the shortcuts.
     */
    @Test
    public void homeShellShowsTheServersWebBlockButtonNotificationAndShortcuts() throws Exception {
        setChannel("xiaomi");
        MainActivity main = launchToMain();
        Fragment magic = main.getSupportFragmentManager().findFragmentById(R.id.home_magic_layout);
        assertTrue(magic instanceof EasyWebFragment);
        // startsWith leaves room for anything the loaded URL carries after the /home/magic path.
        assertTrue(shadowOf(webViewOf(magic)).getLastLoadedUrl().startsWith(serverUrl + "/home/magic"));

        assertEquals(View.VISIBLE, main.findViewById(R.id.home_button_layout).getVisibility());
        // A tap on the floating button's image starts the goods list; the delete button then hides
        // the whole button layout.
        tap(main.findViewById(R.id.home_button_image));
        Intent goods = nextStartedActivity();
        assertEquals(GoodsListActivity.class.getName(), goods.getComponent().getClassName());
        assertEquals("每日爆款", goods.getStringExtra("title"));
        tap(main.findViewById(R.id.home_button_delete));
        assertEquals(View.GONE, main.findViewById(R.id.home_button_layout).getVisibility());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The resident notification is looked up by its id and must be ongoing, so the user cannot
        // swipe it away.
        Notification resident = shadowOf(notifications).getNotification(10001);
        assertEquals("点击查看今日优惠券", resident.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((resident.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Exactly one dynamic shortcut is published, and it leads to the goods search screen.
        List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        assertEquals("搜索优惠券", shortcuts.get(0).getLongLabel().toString());
        assertEquals(GoodsSearchActivity.class.getName(), shortcuts.get(0).getIntent().getComponent().getClassName());

        // The first back press only shows a toast and keeps the screen; a second press right after
        // it finishes the main screen.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    /**
     * The open count is preset to 9 and notifications are switched off, so the two launches land
     * on counts where, as the name says, only the second asks for notifications.
     */
    @Test
    public void sameDayReopenSkipsThePopupAndEveryFourthOpenAsksForNotifications() throws Exception {
        setChannel("xiaomi");
        PreferenceUtils.putInt(app, "app_open_times", 9);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        MainActivity first = launchToMain();
        // The first launch shows the server's popup and, at that count, no notification prompt.
        assertNotNull(dialogOf(first, EasyTypeDialogFragment.class));
        assertNull(fragmentOf(first, EasyAlertDialogFragment.class));

        // The second launch is on the same day, so the popup is skipped and the notification
        // prompt appears instead.
        MainActivity second = launchToMain();
        assertNull(fragmentOf(second, EasyTypeDialogFragment.class));
        AlertDialog prompt = (AlertDialog) dialogOf(second, EasyAlertDialogFragment.class);
        assertTrue(viewText(prompt.getWindow().getDecorView()).contains("打开通知，第一时间收到优惠信息"));
        press(prompt, AlertDialog.BUTTON_NEUTRAL);
        // The neutral button stores the refusal in notification_enable_ignore.
        assertEquals(1, PreferenceUtils.getInt(app, "notification_enable_ignore", 0));
    }

    /**
     * The positive button closes the server's popup and opens its page in the app's web screen,
     * carrying the popup's title and a request for the bottom bar.
     */
    @Test
    public void homePopupFromTheServerOpensItsPageOnLook() throws Exception {
        setChannel("xiaomi");
        MainActivity main = launchToMain();
        AlertDialog popup = (AlertDialog) dialogOf(main, EasyTypeDialogFragment.class);
        String text = viewText(popup.getWindow().getDecorView());
        assertTrue(text.contains("天猫超市 满99减20"));
        assertTrue(text.contains("今日领券满99减20，数量有限，先到先得"));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.easy_type_dialog_img).getVisibility());
        press(popup, AlertDialog.BUTTON_POSITIVE);
        idle(100);
        assertFalse(popup.isShowing());
        Intent page = nextStartedActivity();
        assertEquals(EasyWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(serverUrl + "/activity/20150318019998877", page.getStringExtra("url"));
        assertEquals("天猫超市 满99减20", page.getStringExtra("title"));
        assertEquals("1", page.getStringExtra("showBottomBar"));
    }

    /**
     * The negative button only closes the popup, so no screen may start afterwards.
     */
    @Test
    public void popupCancelOnlyClosesAndABigImagePopupRunsItsActionOnTap() throws Exception {
        setChannel("xiaomi");
        MainActivity main = launchToMain();
        AlertDialog popup = (AlertDialog) dialogOf(main, EasyTypeDialogFragment.class);
        press(popup, AlertDialog.BUTTON_NEGATIVE);
        idle(100);
        assertFalse(popup.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // A second channel makes the server send a big-image popup instead; resetting
        // home_dialog_last_show_time to 0 clears the same-day rule that would otherwise hide any
        // popup on this second launch.
        setChannel("vivo");
        PreferenceUtils.putLong(app, "home_dialog_last_show_time", 0);
        main = launchToMain();
        Dialog big = dialogOf(main, EasyTypeBigImageDialogFragment.class);
        assertNull(fragmentOf(main, EasyTypeDialogFragment.class));
        // The big image is the first child of the dialog's content view; tap walks up to a
        // clickable parent if the image itself takes no taps.
        tap(((ViewGroup) big.findViewById(android.R.id.content)).getChildAt(0));
        Intent goods = nextStartedActivity();
        assertEquals(GoodsListActivity.class.getName(), goods.getComponent().getClassName());
        assertEquals("9块9", goods.getStringExtra("title"));
        assertFalse(big.isShowing());
    }

    /**
     * This channel offers a newer release; the granted install permission and an installer
     * activity registered for package archives let the final install intent resolve.
     */
    @Test
    public void newerReleaseIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        setChannel("beta");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        installPackageInstaller();
        MainActivity main = launchToMain();
        AlertDialog update = (AlertDialog) dialogOf(main, EasyAlertDialogFragment.class);
        String text = viewText(update.getWindow().getDecorView());
        assertTrue(text.contains("1. 首页新增每日爆款"));
        assertTrue(text.contains("忽略此版本"));
        press(update, AlertDialog.BUTTON_POSITIVE);

        // Opens the screen the positive button starts, then runs the download service that follows
        // it; only after the download is the installer intent started.
        startNext();
        runDownloadService();
        Intent install = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().endsWith("/dailycoupon-1.1.06.apk"));
        File apk = new File(StorageUtils.getDownloadDir(app), "dailycoupon-1.1.06.apk");
        // The downloaded file must match the server's copy byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/dailycoupon-1.1.06.apk")), Files.readAllBytes(apk.toPath()));
        assertEquals("dailycoupon-1.1.06.apk下载完成", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The neutral button stores the offered version code as ignored, so the next launch shows no
     * update dialog even after a second of idling.
     */
    @Test
    public void anIgnoredVersionIsNotOfferedAgain() throws Exception {
        setChannel("beta");
        MainActivity main = launchToMain();
        AlertDialog update = (AlertDialog) dialogOf(main, EasyAlertDialogFragment.class);
        press(update, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1106, PreferenceUtils.getInt(app, "ignore_version_code", 0));

        main = launchToMain();
        idle(1000);
        assertNull(fragmentOf(main, EasyAlertDialogFragment.class));
    }

    @Test
    public void aTooOldVersionMustUpdateAndInstallingNeedsTheUsersLeave() throws Exception {
        setChannel("beta");
        // The installed version code is set old enough that the server's answer forces the update,
        // so back does not close the dialog.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 1100;
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        MainActivity main = launchToMain();
        AlertDialog update = (AlertDialog) dialogOf(main, EasyAlertDialogFragment.class);
        assertTrue(viewText(update.getWindow().getDecorView()).contains("当前版本过低，请更新后使用"));
        update.onBackPressed();
        assertTrue(update.isShowing());

        // Without the install permission, the positive button sends the user to the
        // unknown-sources settings instead of starting a download, and the dialog stays so its
        // negative button can still close the app.
        press(update, AlertDialog.BUTTON_POSITIVE);
        Intent settings = nextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertNull(shadowOf(app).getNextStartedService());

        press(update, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    /**
     * A download asked for from outside with autoInstall=0 and autoOpen=0 must end in a
     * notification and not in an installer screen.
     */
    @Test
    public void aDownloadFromOutsideNotifiesAndItsInstallActionAndTheFileActionOpenTheInstaller() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        installPackageInstaller();
        String url = serverUrl + "/download/dailycoupon-1.1.06.apk";
        Activity outside = start(EasyTypeActionActivity.class, new Intent().putExtra("type", "download").putExtra("action", url).putExtra("args", "autoInstall=0&autoOpen=0"));
        // The action screen finishes at once after handing the download over; startNext opens the
        // screen it started, which in turn starts the download service.
        assertTrue(outside.isFinishing());
        startNext();
        runDownloadService();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // downloadNotification waits for the notification that carries actions, which here is the
        // finished download's.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return downloadNotification(notifications) != null;
            }
        });
        Notification done = downloadNotification(notifications);
        assertEquals("dailycoupon-1.1.06.apk", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("下载完成 100%", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("点击安装", done.actions[0].title.toString());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Sending the install action starts the download service again; running it opens a screen
        // that starts the service once more, and only then does the installer intent appear.
        done.actions[0].actionIntent.send();
        runDownloadService();
        startNext();
        runDownloadService();
        Intent install = nextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().endsWith("/dailycoupon-1.1.06.apk"));

        String apk = new File(StorageUtils.getDownloadDir(app), "dailycoupon-1.1.06.apk").getPath();
        // The file type opens the same package with the installer and puts its path first in
        // file_open_history, entries ending in ';'.
        start(EasyTypeActionActivity.class, new Intent().putExtra("type", "file").putExtra("action", apk));
        assertEquals(install.getData(), nextStartedActivity().getData());
        assertTrue(PreferenceUtils.getString(app, "file_open_history", "").startsWith(apk + ";"));
    }

    @Test
    public void twoDownloadsFromOutsideFinishOrFailEachWithItsOwnAction() throws Exception {
        // an empty picture, uploaded as the feedback screen uploads one, and a package the server no longer has
        signUp("13900000012", "下载达人");
        // The upload calls need a host activity; requestUploadUrl answers with both the URL to
        // upload to and the URL the file is then served from.
        EasyActivity host = start(EasyActivity.class);
        File empty = new File(app.getCacheDir(), "empty.jpg");
        assertTrue(empty.createNewFile());
        OssUploadUrl upload = OssUploadApi.requestUploadUrl(host, "pics", empty.getPath()).executeToEasyObject(OssUploadUrl.class).data;
        OssUploadApi.uploadFile(host, upload.getUploadUrl(), empty.getPath()).executeToString();
        String[] urls = {upload.getFileUrl(), serverUrl + "/download/dailycoupon-1.0.apk"};
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String url : urls) {
            start(EasyTypeActionActivity.class, new Intent().putExtra("type", "download").putExtra("action", url).putExtra("args", "autoInstall=0&autoOpen=0"));
            startNext();
            runDownloadService();
            // Each download's notification is tagged with its URL and id 0; the loop waits until
            // it carries actions, that is until the download has ended one way or the other.
            waitFor(() -> shadowOf(notifications).getNotification(url, 0) != null && shadowOf(notifications).getNotification(url, 0).actions != null);
        }
        Notification done = shadowOf(notifications).getNotification(urls[0], 0);
        Notification failed = shadowOf(notifications).getNotification(urls[1], 0);
        assertEquals("下载完成 100%", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("下载失败", failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Both the done and the failed action start the download service again, each with its own
        // URL as the action extra.
        done.actions[0].actionIntent.send();
        assertEquals(urls[0], shadowOf(app).getNextStartedService().getStringExtra("action"));
        failed.actions[0].actionIntent.send();
        assertEquals(urls[1], shadowOf(app).getNextStartedService().getStringExtra("action"));
    }

    /**
     * Runs each other action type the action screen accepts from outside and checks the intent it
     * starts; args written as query pairs arrive as extras.
     */
    @Test
    public void eachOtherTypeFromOutsideRunsItsActionAndCloses() throws Exception {
        Activity outside = start(EasyTypeActionActivity.class, new Intent().putExtra("type", "class").putExtra("action", GoodsDetailActivity.class.getName()).putExtra("args", "itemId=600100101"));
        assertTrue(outside.isFinishing());
        Intent detail = nextStartedActivity();
        assertEquals(GoodsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("600100101", detail.getStringExtra("itemId"));

        start(EasyTypeActionActivity.class, new Intent().putExtra("title", "帮助中心").putExtra("type", "url").putExtra("action", serverUrl + "/help"));
        Intent page = nextStartedActivity();
        assertEquals(EasyWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(serverUrl + "/help", page.getStringExtra("url"));
        assertEquals("帮助中心", page.getStringExtra("title"));

        // installApp registers a launcher activity for the package, so the app type can resolve a
        // launch intent for it.
        installApp("com.tencent.mm", Intent.CATEGORY_LAUNCHER, null);
        start(EasyTypeActionActivity.class, new Intent().putExtra("type", "app").putExtra("action", "com.tencent.mm").putExtra("args", "from=dailycoupon"));
        Intent weixin = nextStartedActivity();
        assertEquals("com.tencent.mm", weixin.getComponent().getPackageName());
        assertEquals("dailycoupon", weixin.getStringExtra("from"));

        start(EasyTypeActionActivity.class, new Intent().putExtra("type", "clipboard").putExtra("action", "text").putExtra("args", "优惠口令 ￥AbC123xyz￥"));
        // The clipboard type copies its args text as given.
        assertEquals("优惠口令 ￥AbC123xyz￥", ClipboardUtils.getText(app).toString());

        // A view activity for the market scheme lets the action type resolve its URI to an
        // ACTION_VIEW intent.
        installApp("com.example.market", Intent.CATEGORY_DEFAULT, "market");
        start(EasyTypeActionActivity.class, new Intent().putExtra("type", "action").putExtra("action", "market://details?id=cn.drabevex.android"));
        Intent market = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=cn.drabevex.android", market.getDataString());

        // For a package with no installed activity, nothing starts.
        start(EasyTypeActionActivity.class, new Intent().putExtra("type", "app").putExtra("action", "com.sina.weibo"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---- helpers

    /** The phone's package installer, which opens downloaded packages. */
    private void installPackageInstaller() throws Exception {
        // Registers the installer activity first, since addIntentFilterForActivity needs a known
        // component.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter matches content URIs of package archives, which is what the install intents
        // in these tests carry.
        filter.addDataScheme("content");
        filter.addDataType("application/vnd.android.package-archive");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, filter);
    }

    /** The download's notification once it offers its action. */
    private static Notification downloadNotification(NotificationManager notifications) {
        // Returns the first notification with actions, or null while none has any.
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if (n.actions != null) {
                return n;
            }
        }
        return null;
    }

    /** Installs an app with one activity taking the category (and the URI scheme, when given). */
    private void installApp(String packageName, String category, String scheme) {
        ComponentName activity = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        // Without a scheme the activity answers ACTION_MAIN in the given category, as a launcher
        // entry; with one it answers ACTION_VIEW for that scheme.
        IntentFilter filter = new IntentFilter(scheme == null ? Intent.ACTION_MAIN : Intent.ACTION_VIEW);
        filter.addCategory(category);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** Runs the download service the app started, as the system would. */
    private void runDownloadService() throws Exception {
        // Takes the oldest pending service start, so the calls must match the app's starts one to
        // one; a pending start of any other service fails the assertion.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        // startCommand(0, 1) delivers the intent with no flags and start id 1, as a first start
        // would.
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
    }

    /** Signs up through the server's page; the session cookies stay as the last run left them. */
    private void signUp(String phone, String nickName) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "/user/signUp").openConnection();
        // Redirects are not followed, so the Set-Cookie headers of the sign-up answer itself are
        // the ones read.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.getOutputStream().write(("phone=" + phone + "&pwd=12345678&nickName=" + URLEncoder.encode(nickName, "UTF-8")).getBytes("UTF-8"));
        // Header index 0 is the status line, whose key is null, so the loop starts at 1 and stops
        // at the first missing key.
        for (int i = 1; connection.getHeaderFieldKey(i) != null; i++) {
            if (connection.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                // Each cookie goes into the app's cookie store under the server URL, so the app's
                // later requests carry the session.
                EasyHttpCookie.setCookie(app, serverUrl, connection.getHeaderField(i));
            }
        }
    }

    private static WebView webViewOf(Fragment web) {
        // The fragment's web view is the first child of its web view layout.
        return (WebView) ((ViewGroup) web.getView().findViewById(R.id.easyweb_webview_layout)).getChildAt(0);
    }
}
