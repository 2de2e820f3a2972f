/*
 * Robolectric tests that drive the goods detail screen, the goods lists, the history screen and
 * the image viewer through the inherited start, waitFor, startNext, tap, idle and viewText
 * helpers. The private helpers read and write the system clipboard, find the showing support
 * dialog, tap a share board entry, and match album pictures to cached files by content. Tests
 * share the app's preferences, clipboard, album and the queue of started activities. Most taps are
 * preceded by clearing that queue, so the next started activity is the one that tap caused.
 */
package cn.drabevex.dailycoupon.ui.goods;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import cn.drabevex.android.AppTestCase;
import cn.drabevex.android.MainActivity;
import cn.drabevex.android.R;
import cn.drabevex.android.alimama.AliMamaLoginActivity;
import cn.drabevex.android.sharetoken.ShareTokenApi;
import cn.drabevex.android.user.UserApi;
import cn.drabevex.android.user.UserManager;

import com.dalviria.easyandroid.EasyWebActivity;
import com.dalviria.easyandroid.helper.file.StorageUtils;
import com.dalviria.easyandroid.imageselector.ImageDetailListActivity;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.util.encryption.HashUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Goods detail and what it leads to: coupon link, tao-token, poster and list shares, the partner gate,
 * browsing history, the image viewer and the clipboard prompts.
 */
public class GoodsDetailJobsTest extends AppTestCase {

    /**
     * Runs before every test, so anything saved to the public picture folder lands under the same
     * external storage root that the shadow environment reports.
     */
    @Before
    public void picturesInExternalStorage() throws Exception {
        // as on a phone, the public picture folder lies in external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    /**
     * Blocks until both the detail images and the shop block have children, so later assertions on
     * shop text or images do not run before the screen has loaded them.
     */
    private GoodsDetailActivity openDetail(String itemId) throws Exception {
        final GoodsDetailActivity detail = start(GoodsDetailActivity.class, new Intent().putExtra("itemId", itemId));
        waitFor(() -> detail.mAdapter.getItems().size() > 0 && detail.goodsDetailShopParentView.getChildCount() > 0);
        return detail;
    }

    /**
     * Returns null when there is no primary clip at all; otherwise it returns the first item
     * forced to text, so a cleared clip and a missing clip can be told apart.
     */
    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip() == null ? null : clipboard.getPrimaryClip().getItemAt(0).coerceToText(app).toString();
    }

    /**
     * Tests call this before starting a screen, so the clipboard check that runs when the screen
     * resumes sees this text.
     */
    private void copy(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(android.content.ClipData.newPlainText("text", text));
    }

    /** The dialog fragment the screen shows last, or null. */
    private static Dialog shownDialog(android.support.v4.app.FragmentActivity activity) {
        // Every showing dialog fragment overwrites the previous match, so the last one in the
        // fragment manager's order wins; if none is showing, the result stays null.
        Dialog shown = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AppCompatDialogFragment && ((AppCompatDialogFragment) fragment).getDialog() != null
                    && ((AppCompatDialogFragment) fragment).getDialog().isShowing()) {
                shown = ((AppCompatDialogFragment) fragment).getDialog();
            }
        }
        return shown;
    }

    /**
     * The cast only holds for support-library alert dialogs, which is what the gate and clipboard
     * prompts are expected to be; the idle afterwards lets the click's follow-up work run before
     * the caller asserts.
     */
    private static void pressPositive(Dialog dialog) throws Exception {
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /** WeChat, as far as the share sheet needs it: its image share screen (also an app for "more"). */
    private void installWeixin() throws Exception {
        ComponentName shareImg = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(shareImg);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(shareImg, filter);
    }

    /** Taps a share board entry by its label and returns what the system share sheet was asked to send. */
    private Intent shareOn(String platform, Activity activity) throws Exception {
        // The board is taken to be the most recent AlertDialog; entries are matched by exact
        // label, so "微信" resolves to index 2 in the board order checked in the poster test.
        AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no share board", board);
        CharSequence[] items = shadowOf(board).getItems();
        int index = java.util.Arrays.asList(items).indexOf(platform);
        assertTrue(platform + " not on the board: " + java.util.Arrays.toString(items), index >= 0);
        // The queue is cleared first, so the activity polled afterwards is the chooser started by
        // this click and not one left over from earlier.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(board).clickOnItem(index);
        final Intent[] chooser = new Intent[1];
        waitFor(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps the real send intent, so callers get the component, streams and text
        // the share sheet was asked to send.
        return chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The app's pictures in the phone's album (the ones it saved for a share). */
    private List<Uri> albumPictures() {
        List<Uri> pictures = new ArrayList<>();
        // Only rows whose DESCRIPTION equals the package name count as the app's pictures; with no
        // matches the list comes back empty.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DESCRIPTION + " = ?", new String[]{app.getPackageName()}, null)) {
            while (rows.moveToNext()) {
                // Each row id is turned back into a content Uri under the same images collection,
                // so the results can be compared with the Uris a share intent carries.
                pictures.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.getLong(0)));
            }
        }
        return pictures;
    }

    /** The file in dir whose bytes the app's album picture at this Uri holds, or null. */
    private File file(Uri picture, File dir) throws Exception {
        // The Uri must first be one of the app's album pictures, so a stream pointing anywhere
        // else fails here instead of being matched by its bytes.
        assertTrue(picture + " is not the app's album picture", albumPictures().contains(picture));
        byte[] bytes;
        try (InputStream in = app.getContentResolver().openInputStream(picture)) {
            bytes = okio.Okio.buffer(okio.Okio.source(in)).readByteArray();
        }
        // This is a linear scan that compares whole file contents and skips directories; the first
        // file with identical bytes is returned, so which cache file backs a share is identified
        // by content rather than by name.
        for (File f : dir.listFiles()) {
            if (f.isFile() && Arrays.equals(Files.readAllBytes(f.toPath()), bytes)) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void detailShowsGoodsShopRecommendationsAndDetailImages() throws Exception {
        GoodsDetailActivity detail = openDetail("600100101");

        String goods = viewText(detail.goodsDetailGoodsView);
        assertTrue(goods, goods.contains("天猫 法式碎花雪纺连衣裙 夏季新款收腰显瘦中长裙"));
        // 99 is the price after the 30 coupon: 129 − 30.
        assertTrue(goods, goods.contains("券后价￥99\n￥129\n月销5321件\n￥30元券\n使用期限：截至2030-12-31"));
        // The banner holds one page for each goods picture, three here; the viewer test below
        // expects the same count.
        assertEquals(3, detail.goodsImageBanner.getEasyBannerView().getAdapter().getItemCount());
        // no partner level: no commission line
        assertEquals("", detail.goodsDetailCommissionInfo.getText().toString());

        String shop = viewText(detail.goodsDetailShopParentView);
        assertTrue(shop, shop.contains("花漾女装旗舰店\n天猫"));
        assertTrue(shop, shop.contains("宝贝描述 4.9 高\n卖家服务 4.8 高\n物流服务 4.8 高"));
        assertTrue(viewText(detail.goodsDetailGoodsDescriptionParentView).contains("正品保障，7天无理由退换"));

        // four others of the same top category, this one left out
        assertEquals(View.VISIBLE, detail.goodsRecommendView.getVisibility());
        assertEquals(4, detail.goodsRecommendListAdapter.getItems().size());
        assertEquals("600100102", detail.goodsRecommendListAdapter.getItems().get(0).getItemId());

        // detail images from the description page (parsed with jsoup), sized by its size attribute
        assertEquals(2, detail.mAdapter.getItems().size());
        assertTrue(detail.mAdapter.getItems().get(0).get("img").getAsString().endsWith("/img/detail/600100101-1-750x700.png"));
        // The height stays a JSON string taken from the size attribute, matching the 700 in the
        // 750x700 image name.
        assertTrue(detail.mAdapter.getItems().get(0).getAsJsonPrimitive("height").isString());
        assertEquals("700", detail.mAdapter.getItems().get(0).get("height").getAsString());

        // Opening the detail alone records it, and the newest entry sits at index 0.
        assertEquals("600100101", BrowsingHistory.getBrowsingHistory(app).get(0).getItemId());
    }

    @Test
    public void unionItemUnknownToTheGoodsServiceTakesItsExtraInfoFromTheNextSource() throws Exception {
        // The shop block must still fill, with its name and platform, even though the goods
        // service does not know this item.
        GoodsDetailActivity detail = openDetail("600400103");
        assertTrue(viewText(detail.goodsDetailShopParentView).contains("暖暖家居生活馆\n淘宝"));
        // The detail images are loaded on their own, so they are awaited separately.
        waitFor(() -> detail.mAdapter.getItems().size() > 0);
    }

    @Test
    public void commissionLineFollowsPartnerLevel() throws Exception {
        GoodsDetailActivity detail = openDetail("600100101");
        assertEquals("", detail.goodsDetailCommissionInfo.getText().toString());

        // a partner with a Taobao relation: 99 after the coupon, 20% commission, 80% of it his
        PreferenceUtils.putString(app, "daogou_partner_relation_id", "2389001");
        PreferenceUtils.putFloat(app, "daogou_partner_commission_rate", 0.8f);
        detail = openDetail("600100101");
        assertEquals("分享预估赚￥15.84", detail.goodsDetailCommissionInfo.getText().toString());
        assertEquals("立即分享", detail.goodsDetailCommissionTips.getText().toString());

        // a logged-in user who is no partner
        PreferenceUtils.putString(app, "daogou_partner_relation_id", "");
        PreferenceUtils.putFloat(app, "daogou_partner_commission_rate", 0f);
        // The screen is reopened after each preference change, because the commission line is
        // built when the detail opens.
        logIn(detail);
        detail = openDetail("600100101");
        // 13.86 is 70% of the 19.80 commission.
        assertEquals("升级导购预估赚￥13.86", detail.goodsDetailCommissionInfo.getText().toString());
        assertEquals("立即升级", detail.goodsDetailCommissionTips.getText().toString());

        // a partner without the Taobao relation yet
        PreferenceUtils.putFloat(app, "daogou_partner_commission_rate", 0.7f);
        detail = openDetail("600100101");
        // 11.88 is 60% of the 19.80 commission.
        assertEquals("授权后预估赚￥11.88", detail.goodsDetailCommissionInfo.getText().toString());
        assertEquals("立即授权", detail.goodsDetailCommissionTips.getText().toString());
    }

    /** Signs in through the app's social login, which the server answers with a new user. */
    private void logIn(final GoodsDetailActivity activity) throws Exception {
        // The callback hands the server's JSON to UserManager, which stores the login; the wait
        // below ends once a login user can be read back.
        UserApi.socialLogin(activity, "WEIXIN", "goodsdetail-user", "", "", "导购", "", "1",
                json -> UserManager.handleUserResult(activity, json, "WEIXIN", false));
        waitFor(() -> UserManager.getLoginUser(app, false) != null);
    }

    /** The Taobao app, as far as the buy button needs it: a screen for taobao:// links. */
    private void installTaobao() {
        ComponentName welcome = new ComponentName("com.taobao.taobao", "com.taobao.tao.welcome.Welcome");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(welcome);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("taobao");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(welcome, filter);
    }

    @Test
    public void buyOpensTheCouponLinkOrTheGoodsLink() throws Exception {
        String couponLink = "https://uland.taobao.com/coupon/edetail?activityId=a600100101&itemId=600100101";
        GoodsDetailActivity detail = openDetail("600100101");
        assertEquals("领券购买", detail.goodsDetailBottomBuy.getText().toString());
        tap(detail.goodsDetailBottomBuy);
        EasyWebActivity page = startNext();
        assertEquals(couponLink, page.getIntent().getStringExtra("url"));
        String html;
        // The \A delimiter makes the whole stream one token, so next() returns the full page.
        try (Scanner in = new Scanner(new URL(couponLink).openStream(), "UTF-8")) {
            html = in.useDelimiter("\\A").next();
        }
        assertTrue(html, html.contains("已领取优惠券：满99元减30元"));

        // without a coupon the button buys, and the goods link opens
        GoodsDetailActivity noCoupon = openDetail("600300203");
        assertEquals("立即购买", noCoupon.goodsDetailBottomBuy.getText().toString());
        shadowOf(app).clearNextStartedActivities();
        tap(noCoupon.goodsDetailBottomBuy);
        page = startNext();
        assertEquals("https://item.taobao.com/item.htm?id=600300203", page.getIntent().getStringExtra("url"));

        // with the Taobao app installed the coupon link opens there, not in the app
        installTaobao();
        shadowOf(app).clearNextStartedActivities();
        tap(detail.goodsDetailBottomBuy);
        Intent taobao = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, taobao.getAction());
        // The link is the same coupon link with https replaced by taobao.
        assertEquals("taobao://uland.taobao.com/coupon/edetail?activityId=a600100101&itemId=600100101", taobao.getDataString());
        // Only one activity starts, so no in-app web page opens as well.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void copyTaoTokenPutsTheTokenTextInTheClipboard() throws Exception {
        GoodsDetailActivity detail = openDetail("600100101");
        tap(detail.findViewById(R.id.goods_detail_bottom_copy_taokoken));
        waitFor(() -> "口令已复制，打开淘宝即可领券购买".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        String text = clipboard();
        // The copied text is the title line, the original price 129, the coupon price 99, then an
        // 11-character alphanumeric token between ￥ signs.
        assertTrue(text, text.matches("(?s)【天猫】法式碎花雪纺连衣裙 夏季新款收腰显瘦中长裙\n129\n99\n领券购买：￥[0-9A-Za-z]{11}￥"));
    }

    @Test
    public void sharePosterOpensTheBoardAndTheSystemShareSheet() throws Exception {
        installWeixin();
        GoodsDetailActivity detail = openDetail("600100101");
        tap(detail.goodsDetailBottomShare);
        // These two startNext calls consume the permission screens before the board can appear.
        startNext(); // storage permission for the poster
        startNext(); // storage permission for the share
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The board offers eight entries in this fixed order.
        assertEquals("[QQ, QQ空间, 微信, 微信朋友圈, 新浪微博, 复制链接, 保存图片, 更多]",
                java.util.Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));

        Intent send = shareOn("微信", detail);
        assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"), send.getComponent());
        ArrayList<Uri> images = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, images.size());
        // token text and short link, also copied for pasting
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // After the token comes a space, a newline, and a short link made of serverUrl, /s/ and a
        // six-character code; (?s) lets the dot run across the lines in between.
        assertTrue(text, text.matches("(?s)【天猫】法式碎花雪纺连衣裙.*领券购买：￥[0-9A-Za-z]{11}￥ \n" + java.util.regex.Pattern.quote(serverUrl) + "/s/[0-9A-Za-z]{6}"));
        assertEquals(text, clipboard());
        // the poster drawn for this goods and the shared link, in the image cache
        File poster = file(images.get(0), StorageUtils.getImageCacheDir(app));
        assertNotNull(poster);
        // The cache name is the hash of the first picture's URL joined with the short link, the
        // last line of the text, plus ".png". The same goods shared with another link therefore
        // gets a different poster file.
        assertEquals(HashUtils.hashString(serverUrl + "/img/goods/600100101-1-800x800.png" + text.substring(text.lastIndexOf('\n') + 1)) + ".png", poster.getName());
        assertTrue(poster.length() > 0);

        // "保存图片" puts the poster into the album, and the next start takes the app's pictures out
        AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(board).clickOnItem(Arrays.asList(shadowOf(board).getItems()).indexOf("保存图片"));
        waitFor(() -> "图片已保存到相册".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The shared picture was already an album picture, as file() asserted above, so saving
        // adds a second one with the same bytes as the cached poster.
        assertEquals(2, albumPictures().size());
        assertEquals(poster, file(albumPictures().get(1), StorageUtils.getImageCacheDir(app)));
        launchToMain();
        // The next start of the main screen removes every picture tagged with the package name.
        waitFor(() -> albumPictures().isEmpty());
    }

    @Test
    public void sharePosterOfAGoodsWithAWidePicture() throws Exception {
        installWeixin();
        // The expected name below uses the 800x600 URL, which shows the poster is drawn from the
        // wide first picture.
        GoodsDetailActivity detail = openDetail("600400202");
        tap(detail.goodsDetailBottomShare);
        startNext();
        startNext();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // its first picture is 800x600: the poster is drawn from it as well
        Intent send = shareOn("微信", detail);
        ArrayList<Uri> images = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, images.size());
        File poster = file(images.get(0), StorageUtils.getImageCacheDir(app));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(HashUtils.hashString(serverUrl + "/img/goods/600400202-1-800x600.png" + text.substring(text.lastIndexOf('\n') + 1)) + ".png", poster.getName());
    }

    @Test
    public void shareGoodsListMakesAPosterPerGoods() throws Exception {
        installWeixin();
        GoodsListActivity list = start(GoodsListActivity.class, new Intent().putExtra("subjectHot", "1").putExtra("title", "热门专题"));
        final RecyclerView rows = list.findViewById(R.id.swipe_target);
        // The wait also needs the share button, so the row must be bound and not just laid out.
        waitFor(() -> rows.getChildCount() > 0 && rows.getChildAt(0).findViewById(R.id.haodanku_subject_hot_list_item_share) != null);
        View row = rows.getChildAt(0);
        // The row's text is read before sharing, so it can be compared with the text the share
        // sends.
        String copyText = ((android.widget.TextView) row.findViewById(R.id.haodanku_subject_hot_list_item_content)).getText().toString();
        tap(row.findViewById(R.id.haodanku_subject_hot_list_item_share));
        startNext();
        startNext();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        Intent send = shareOn("更多", list);
        ArrayList<Uri> images = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // A subject row shares several goods, and every image has to match a file in the poster
        // cache.
        assertTrue(images.size() > 1);
        for (Uri image : images) {
            assertNotNull(image + " is no poster", file(image, StorageUtils.getImageCacheDir(app)));
        }
        assertEquals(copyText, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareSelectedPostSendsThePosterAndTheOtherImages() throws Exception {
        installWeixin();
        // The selectedItem extra switches the list to posts, which have their own share button id.
        GoodsListActivity list = start(GoodsListActivity.class, new Intent().putExtra("selectedItem", "1").putExtra("title", "每日爆款"));
        final RecyclerView rows = list.findViewById(R.id.swipe_target);
        waitFor(() -> rows.getChildCount() > 0 && rows.getChildAt(0).findViewById(R.id.haodanku_selected_item_list_item_share) != null);
        tap(rows.getChildAt(0).findViewById(R.id.haodanku_selected_item_list_item_share));
        startNext();
        startNext();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        ArrayList<Uri> images = shareOn("更多", list).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // the post's goods as its QR poster, then its second and third picture
        assertEquals(3, images.size());
        // The first image is a generated poster, so it lives in the image cache dir, while the
        // other two are downloaded pictures in the image dir.
        assertNotNull(file(images.get(0), StorageUtils.getImageCacheDir(app)));
        assertNotNull(file(images.get(1), new File(StorageUtils.getImageDir(app))));
        assertNotNull(file(images.get(2), new File(StorageUtils.getImageDir(app))));
    }

    @Test
    public void partnerGateRepeatsTheActionAfterAuthorization() throws Exception {
        GoodsDetailActivity detail = openDetail("600100101");
        logIn(detail);
        // a commission rate but no relation id yet: Taobao authorization is needed
        PreferenceUtils.putFloat(app, "daogou_partner_commission_rate", 0.7f);

        tap(detail.goodsDetailBottomBuy);
        Dialog gate = shownDialog(detail);
        assertNotNull(gate);
        assertTrue(viewText(gate.getWindow().getDecorView()).contains("授权淘宝账号后才能领券购买和分享"));
        pressPositive(gate);
        org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(detail).peekNextStartedActivityForResult();
        assertEquals(AliMamaLoginActivity.class.getName(), forResult.intent.getComponent().getClassName());
        // The gate asks for a result under this request code, and the result is fed back under it
        // further down.
        assertEquals(20012, forResult.requestCode);

        // the authorization page: the user agrees, and its link carries the code back to the app
        AliMamaLoginActivity login = startNext();
        String page;
        try (Scanner in = new Scanner(new URL("https://shop.example/daogou/partnerTaobaoAuth").openStream(), "UTF-8")) {
            page = in.useDelimiter("\\A").next();
        }
        // The greedy leading .* makes the match the last href on the page that contains
        // applyPartnerByCode; it is a relative path, so the host is put in front.
        String link = "https://shop.example" + page.replaceAll("(?s).*href=\"([^\"]*applyPartnerByCode[^\"]*)\".*", "$1");
        WebView web = findWebView(login.getWindow().getDecorView());
        // The page's navigation is simulated by calling the web client directly with the link, as
        // a tap on it would.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        shadowOf(app).clearNextStartedActivities();
        // Handing the login result back to the detail makes it repeat the buy the gate
        // interrupted, so the coupon page opens without another tap.
        shadowOf(detail).receiveResult(forResult.intent, Activity.RESULT_OK, null);
        EasyWebActivity couponPage = startNext();
        assertEquals("https://uland.taobao.com/coupon/edetail?activityId=a600100101&itemId=600100101", couponPage.getIntent().getStringExtra("url"));
    }

    /**
     * This is a depth-first search that returns the first WebView in child order, or null when the
     * tree has none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void browsingHistoryFromTheMineTab() throws Exception {
        openDetail("600100101");
        // The second opening is the newer one, so it must be listed first.
        openDetail("600200102");
        MainActivity main = start(MainActivity.class);
        ((ViewPager) main.findViewById(R.id.main_view_pager)).setCurrentItem(4);
        idle(300);
        shadowOf(app).clearNextStartedActivities();
        tap(main.findViewById(R.id.user_mine_browsing_history));
        GoodsBrowsingHistoryActivity history = startNext();
        startNext(); // storage permission
        final RecyclerView grid = history.findViewById(R.id.swipe_target);
        waitFor(() -> grid.getChildCount() >= 2);
        String text = screenText(history);
        // newest first
        assertTrue(text, text.indexOf("手撕牛肉干") > 0 && text.indexOf("手撕牛肉干") < text.indexOf("法式碎花雪纺连衣裙"));

        // The first grid cell must open the newest goods.
        tap(grid.getChildAt(0));
        GoodsDetailActivity detail = startNext();
        assertEquals("600200102", detail.getIntent().getStringExtra("itemId"));
    }

    @Test
    public void imageViewerOpensAtTheTappedImage() throws Exception {
        GoodsDetailActivity detail = openDetail("600100101");
        RecyclerView banner = detail.goodsImageBanner.getEasyBannerView();
        shadowOf(app).clearNextStartedActivities();
        // Tapping the first banner page must open the viewer on page 0, with the same three
        // pictures.
        tap(banner.getChildAt(0));
        ImageDetailListActivity viewer = startNext();
        ViewPager pager = viewer.findViewById(R.id.image_detail_list_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void clipboardShareTokenShowsItsContentOnResume() throws Exception {
        GoodsDetailActivity detail = openDetail("600100101");
        // a friend's share token, made through the app's own share-token call
        String code = ShareTokenApi.addShareToken(detail, "好友分享：手撕牛肉干 领券立减40元", "", "class",
                "cn.drabevex.dailycoupon.ui.goods.GoodsDetailActivity", "itemId=600200102").executeToJson()
                .getAsJsonObject("data").get("code").getAsString();

        copy("【每日优惠券】" + code + " 复制这条信息打开APP");
        final GoodsDetailActivity resumed = start(GoodsDetailActivity.class, new Intent().putExtra("itemId", "600100101"));
        // The token lookup happens when the screen starts, so the test waits for the dialog.
        waitFor(() -> shownDialog(resumed) != null);
        Dialog dialog = shownDialog(resumed);
        assertTrue(viewText(dialog.getWindow().getDecorView()).contains("发现分享内容"));
        assertTrue(viewText(dialog.getWindow().getDecorView()).contains("好友分享：手撕牛肉干 领券立减40元"));
        // The clipboard is emptied once the token is read, so the prompt does not come back the
        // next time a screen resumes.
        assertEquals("", clipboard());
        shadowOf(app).clearNextStartedActivities();
        pressPositive(dialog);
        GoodsDetailActivity shared = startNext();
        // The positive button opens the class named in the token, with the itemId from its
        // parameters.
        assertEquals("600200102", shared.getIntent().getStringExtra("itemId"));

        // an unknown code brings no share dialog
        copy("&zzzzzz&");
        final GoodsDetailActivity other = start(GoodsDetailActivity.class, new Intent().putExtra("itemId", "600100101"));
        // Waiting first gives an unknown code's lookup time to finish, so the null check is not
        // passed too early.
        idle(1000);
        assertNull(shownDialog(other));
    }

    @Test
    public void clipboardTextOffersASearchOnResume() throws Exception {
        copy("雪纺连衣裙");
        final GoodsDetailActivity detail = start(GoodsDetailActivity.class, new Intent().putExtra("itemId", "600100101"));
        // No wait is needed here, because plain text is offered as soon as the screen starts.
        Dialog dialog = shownDialog(detail);
        assertNotNull(dialog);
        assertTrue(viewText(dialog.getWindow().getDecorView()).contains("要搜索剪贴板里的内容吗？\n雪纺连衣裙"));
        shadowOf(app).clearNextStartedActivities();
        pressPositive(dialog);
        GoodsListActivity results = startNext();
        assertEquals("雪纺连衣裙", results.getIntent().getStringExtra("searchInfo"));
        // Accepting the offer also records the text in the search history.
        assertTrue(SearchHistory.getSearchHistory(app).contains("雪纺连衣裙"));

        // a link is not offered
        copy("https://shop.example/daogou/partnerApply");
        // Text that is a link gets no search offer.
        GoodsDetailActivity again = start(GoodsDetailActivity.class, new Intent().putExtra("itemId", "600100101"));
        assertNull(shownDialog(again));
    }
}
