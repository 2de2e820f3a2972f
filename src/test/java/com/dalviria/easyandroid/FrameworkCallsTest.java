/*
 * Calls the easyandroid framework directly, as an app would: annotation binding of views,
 * resources, preferences and listeners, logging, the activity tracker, requests parsed by each
 * callback type, a memory cookie store, dialog fragments, view helpers, AES and colour helpers,
 * and DaogouToolApi. Requests go to serverUrl from AppTestCase, and the answers are checked
 * against that server's data. The annotations and activity, fragment and preference classes at the
 * end are fixtures that only the binding test builds. The static helpers unwrap replies, join
 * cookie names and read log files.
 */
package com.dalviria.easyandroid;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.dalviria.easyandroid.bind.ResType;
import com.dalviria.easyandroid.bind.ViewBinder;
import com.dalviria.easyandroid.bind.annotation.Bind;
import com.dalviria.easyandroid.bind.annotation.BindContentView;
import com.dalviria.easyandroid.bind.annotation.BindPreference;
import com.dalviria.easyandroid.bind.annotation.BindRes;
import com.dalviria.easyandroid.bind.annotation.event.EventBase;
import com.dalviria.easyandroid.dialog.DialogStyleUtils;
import com.dalviria.easyandroid.dialog.EasyAlertDialogFragment;
import com.dalviria.easyandroid.dialog.EasyInputDialogFragment;
import com.dalviria.easyandroid.dialog.EasyTypeDialogFragment;
import com.dalviria.easyandroid.entity.result.ApiBaseResult;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.http.OkHttpUtils;
import com.dalviria.easyandroid.http.builder.HasParamsable;
import com.dalviria.easyandroid.http.callback.BitmapCallback;
import com.dalviria.easyandroid.http.callback.GenericsCallback;
import com.dalviria.easyandroid.http.callback.GsonCallback;
import com.dalviria.easyandroid.http.callback.IGenericsSerializator;
import com.dalviria.easyandroid.http.callback.StringCallback;
import com.dalviria.easyandroid.http.cookie.store.MemoryCookieStore;
import com.dalviria.easyandroid.log.EasyLog;
import com.dalviria.easyandroid.log.FileLogSink;
import com.dalviria.easyandroid.log.LogcatPrinter;
import com.dalviria.easyandroid.util.encryption.AESUtils;
import com.dalviria.easyandroid.util.json.JsonUtils;
import com.dalviria.easyandroid.util.res.ColorHexUtils;
import com.dalviria.easyandroid.view.banner.EasyBannerLayout;
import com.dalviria.easyandroid.view.titlebar.TitleBar;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;
import com.dalviria.easyandroid.widget.recyclerview.adapter.SingleTypeAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import cn.drabevex.android.AppTestCase;
import cn.drabevex.android.alimama.DaogouToolApi;
import okhttp3.ConnectionPool;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The framework's public calls that no screen makes yet, called as a caller would call them.
 */
public class FrameworkCallsTest extends AppTestCase {

    @Test
    public void annotationsBindAnActivityAFragmentsViewAndAPreferenceScreen() throws Exception {
        // setup() runs the activity through create, start and resume. By then the binder has
        // filled the views, the string and the colour.
        InviteActivity first = Robolectric.buildActivity(InviteActivity.class).setup().get();
        assertEquals("去评分", first.ok.getText().toString());
        assertEquals("喜欢这个应用吗？给我们评个分吧", first.message);
        assertEquals(ContextCompat.getColor(app, R.color.easy_action_color), first.actionColor);
        first.ok.performClick();
        first.feedback.performClick();
        // Both ids in @OnClick lead to the same onAction, which tells the two views apart by id.
        assertEquals(Arrays.asList("click ok", "click feedback"), first.events);
        // a second screen of the same kind gets its own listeners
        InviteActivity second = Robolectric.buildActivity(InviteActivity.class).setup().get();
        second.ok.performClick();
        first.ok.performClick();
        // The second screen records only its own tap. The first screen's list gains a third "click
        // ok", so the listeners are not shared.
        assertEquals(Arrays.asList("click ok"), second.events);
        assertEquals(3, first.events.size());
        // a long press runs its handler; the listener's other methods answer as the interface does
        assertTrue(first.ok.performLongClick());
        // The long press adds the fourth event, at index 3.
        assertEquals("hold ok", first.events.get(3));
        // a bound listener equals and hashes as itself, so it is found again among others
        View.OnClickListener click = shadowOf(first.ok).getOnClickListener();
        // List.contains uses equals and HashSet uses hashCode, so both must treat the listener as
        // equal to itself.
        assertTrue(Arrays.asList(click).contains(click));
        assertTrue(new HashSet<>(Arrays.asList(click)).contains(click));

        InviteFragment fragment = new InviteFragment();
        // commitNow attaches the fragment at once, so its view exists and its bound fields are set
        // before the checks.
        first.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertEquals("我要吐槽", fragment.feedback.getText().toString());
        fragment.feedback.performClick();
        assertTrue(fragment.feedbackTapped);

        // The preference is bound by its key because ViewBinder.bind runs after the preference
        // screen is set.
        PushSettingsActivity settings = Robolectric.buildActivity(PushSettingsActivity.class).setup().get();
        assertEquals("推送通知", settings.push.getTitle().toString());
    }

    @Test
    public void logLinesGoToLogcatAndToALogFile() throws Exception {
        EasyLog.debug("open %s", "home");
        ShadowLog.LogItem line = ShadowLog.getLogsForTag("EasyLog").get(ShadowLog.getLogsForTag("EasyLog").size() - 1);
        assertEquals(Log.DEBUG, line.type);
        // The message is formatted from the pattern and its arguments and logged at debug level
        // under tag "EasyLog". The check reads the last entry for that tag.
        assertEquals("open home", line.msg);

        HandlerThread writer = new HandlerThread("log-writer");
        // The file sink writes on this thread's looper, so the file checks below have to wait.
        writer.start();
        final File dir = new File(app.getFilesDir(), "logs");
        try {
            EasyLog.setPrinter(new LogcatPrinter(new FileLogSink(new FileLogSink.FileLogHandler(writer.getLooper(), dir.getPath(), 40))));
            EasyLog.info("open %s", "home");
            EasyLog.tag("Net").error("request failed %d", 500);
            EasyLog.logJson("{\"code\":0}");
            EasyLog.exception(new IOException("timeout"), "download");
            // The exception is expected in logs_1.csv and the three messages before it in
            // logs_0.csv. The JSON line is written pretty-printed with a two-space indent.
            waitFor(() -> new File(dir, "logs_1.csv").exists());
            waitFor(() -> read(new File(dir, "logs_1.csv")).startsWith("download\njava.io.IOException: timeout\n"));
            assertEquals("open home\nrequest failed 500\n{\n  \"code\": 0\n}\n", read(new File(dir, "logs_0.csv")));
        } finally {
            // The plain logcat printer is restored and the writer thread is stopped, so later
            // tests write no log files.
            EasyLog.setPrinter(new LogcatPrinter());
            writer.quit();
        }
    }

    @Test
    public void activityTrackerCountsTheScreens() throws Exception {
        ActivityTracker tracker = ActivityTracker.getInstance();
        // The tracker is a singleton shared across tests, so counts are compared with the value at
        // the start.
        int before = tracker.getActivityCount();
        ActivityController<EasyActivity> home = Robolectric.buildActivity(EasyActivity.class).setup();
        assertEquals(before + 1, tracker.getActivityCount());
        assertSame(home.get(), tracker.getCurrentActivity());
        assertFalse(tracker.isPaused());
        ActivityController<EasyActivity> next = Robolectric.buildActivity(EasyActivity.class).setup();
        assertEquals(before + 2, tracker.getActivityCount());
        assertSame(next.get(), tracker.getCurrentActivity());
        next.pause();
        // Pausing the current activity makes the tracker report paused.
        assertTrue(tracker.isPaused());
        next.stop().destroy();
        home.resume();
        assertFalse(tracker.isPaused());
        // The destroyed screen leaves the count, and resuming home clears the paused state.
        assertEquals(before + 1, tracker.getActivityCount());
        assertTrue(tracker.hasStartedActivities());
    }

    @Test
    public void getRequestsReadWithEachCallback() throws Exception {
        HasParamsable detail = OkHttpUtils.get().url(serverUrl + "/api/daogouGoods/goodsDetailV3");
        String body = new StringCallback() {
        }.parseNetworkResponse(detail.addParams("itemId", "600100101").build().execute(), 0);
        assertTrue(body, body.contains("\"goodsName\":\"法式碎花雪纺连衣裙 夏季新款收腰显瘦中长裙\""));

        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("itemId", "600200101");
        JsonObject json = new GsonCallback() {
        }.parseNetworkResponse(OkHttpUtils.get().url(serverUrl + "/api/daogouGoods/goodsDetailV3").params(params).build().execute(), 0);
        assertEquals("每日坚果混合装 30包 孕妇儿童休闲零食", json.getAsJsonObject("data").get("goodsName").getAsString());

        // GenericsCallback lets the given serializator turn the body into ApiBaseResult. The
        // unknown item "1" answers with code 1 and a message.
        ApiBaseResult missing = new GenericsCallback<ApiBaseResult>(new IGenericsSerializator() {
            @Override
            public <T> T transform(String response, Class<T> classOfT) {
                return JsonUtils.fromJson(response, classOfT);
            }
        }) {
        }.parseNetworkResponse(OkHttpUtils.get().url(serverUrl + "/api/daogouGoods/goodsDetailV3").addParams("itemId", "1").build().execute(), 0);
        assertEquals(1, missing.code);
        assertEquals("商品不存在", missing.message);

        // BitmapCallback decodes the image body into an 800 by 800 bitmap.
        Bitmap image = new BitmapCallback() {
        }.parseNetworkResponse(OkHttpUtils.get().url(serverUrl + "/img/goods/600100101-1-800x800.png").build().execute(), 0);
        assertEquals(800, image.getWidth());
        assertEquals(800, image.getHeight());
    }

    @Test
    public void aRequestTheServerRefusesGivesItsConnectionBack() throws Exception {
        ConnectionPool pool = OkHttpUtils.getOkHttpClient().connectionPool();
        // The number of connections in use before the request must equal the number after it, so a
        // refused download must give its connection back.
        int held = pool.connectionCount() - pool.idleConnectionCount();
        // executeToString gives an empty string for this refused request.
        assertEquals("", EasyHttp.get(app).url(serverUrl + "/download/dailycoupon-1.0.apk").executeToString());
        assertEquals(held, pool.connectionCount() - pool.idleConnectionCount());
    }

    @Test
    public void memoryCookieStoreKeepsTheLoginCookies() throws Exception {
        final MemoryCookieStore store = new MemoryCookieStore();
        // The jar stores and loads every cookie through the MemoryCookieStore under test.
        OkHttpClient client = new OkHttpClient.Builder().cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                store.add(url, cookies);
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                return store.get(url);
            }
        }).build();
        String login = serverUrl + "/api/user/login?act=13800000001&pwd=12345678";
        String tokenLogin = serverUrl + "/api/user/tokenLogin";
        client.newCall(new Request.Builder().url(login).build()).execute().close();
        // Login sets the cookies "token" and "userId", in that order.
        assertEquals("token,userId", names(store.get(HttpUrl.parse(login))));
        String token = store.get(HttpUrl.parse(login)).get(0).value();
        // With the cookies sent back, tokenLogin answers with the user's nickname.
        assertTrue(client.newCall(new Request.Builder().url(tokenLogin).build()).execute().body().string().contains("省钱小能手"));

        // a second login replaces the cookies of the same names
        client.newCall(new Request.Builder().url(login).build()).execute().close();
        assertEquals("token,userId", names(store.getCookies()));
        // The second login brings a new token value.
        assertNotEquals(token, store.getCookies().get(0).value());
        // The token cookie is removed through a URL on the same host, and tokenLogin no longer
        // knows the user.
        assertTrue(store.remove(HttpUrl.parse(tokenLogin), store.getCookies().get(0)));
        assertFalse(client.newCall(new Request.Builder().url(tokenLogin).build()).execute().body().string().contains("省钱小能手"));
        assertTrue(store.removeAll());
        assertTrue(store.getCookies().isEmpty());
    }

    @Test
    public void inputDialogHandsOverTheTypedText() throws Exception {
        EasyActivity host = start(EasyActivity.class);
        // The array carries the typed text out of the lambda.
        final String[] typed = new String[1];
        EasyInputDialogFragment.newInstance()
                .title(R.string.comment_invite_feedback)
                .hint("说说你遇到的问题")
                .content("闪退")
                .positiveButton("提交", (dialog, edit) -> typed[0] = edit.getText().toString())
                .negativeButton(android.R.string.cancel, null)
                .cancelable(false)
                .show(host);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.easy_input_dialog_edit);
        // The title comes from the string resource, shown here as its text.
        assertEquals("我要吐槽", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("说说你遇到的问题", edit.getHint().toString());
        assertEquals("闪退", edit.getText().toString());
        // not cancelable: the back key leaves it open
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        edit.setText("闪退了两次");
        // The positive button hands the edit field to the callback. After the looper runs, the
        // dialog is closed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        assertEquals("闪退了两次", typed[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void alertAndTypeDialogsKeepTheirResourceTextsAndCancelable() throws Exception {
        EasyActivity host = start(EasyActivity.class);
        // the title and the items both given by resource id
        EasyAlertDialogFragment.newInstance().title(R.string.dialog_notice).items(android.R.array.emailAddressTypes, null).show(host);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(alert.getListView());
        // The list shows one row for each entry of the array resource.
        assertEquals(app.getResources().getTextArray(android.R.array.emailAddressTypes).length, alert.getListView().getAdapter().getCount());

        // not cancelable: the back key leaves it open
        EasyTypeDialogFragment.newInstance().title("提示").content("领券成功").positiveText("好的").cancelable(false).show(host);
        // The dialog shown last is the one built on the line above.
        AlertDialog type = (AlertDialog) ShadowDialog.getLatestDialog();
        type.onBackPressed();
        assertTrue(type.isShowing());
    }

    @Test
    public void titleBarTakesAnOpaqueTitleColor() throws Exception {
        TitleBar bar = new TitleBar(start(EasyActivity.class));
        bar.setTitleColor(Color.RED);
        // An opaque colour reaches the title view unchanged.
        assertEquals(Color.RED, bar.getTitleView().getCurrentTextColor());
    }

    @Test
    public void bannerAutoPlayStoppedWithZeroStaysStopped() throws Exception {
        EasyActivity host = start(EasyActivity.class);
        EasyBannerLayout banner = new EasyBannerLayout(host);
        banner.setEasyBannerAdapter(new SingleTypeAdapter<Integer>(host, R.layout.easy_banner_item) {
            // The adapter binds nothing, since only the paging is checked.
            @Override
            public void convert(BannerIndicatorViewHolder holder, Integer item, int position) {
            }
        });
        host.setContentView(banner);
        banner.setItems(Arrays.asList(1, 2, 3));
        banner.startAutoPlay(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Items are 3 and the delay is 1000 ms, so 1500 ms of main looper time give one step, to
        // position 1.
        assertEquals(1, banner.getEasyBannerIndicatorAdapter().getSelectedPosition());
        // A delay of 0 stops the auto play. Setting new items afterwards must not start it again,
        // so after five more seconds the position is still 1.
        banner.startAutoPlay(0);
        banner.setItems(Arrays.asList(1, 2, 3, 4));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, banner.getEasyBannerIndicatorAdapter().getSelectedPosition());
    }

    @Test
    public void bottomSheetGetsATransparentWindowAndShowsItsWholeContent() throws Exception {
        EasyActivity host = start(EasyActivity.class);
        BottomSheetDialog dialog = new BottomSheetDialog(host);
        View content = LayoutInflater.from(host).inflate(R.layout.comment_invite_layout, null);
        dialog.setContentView(content);
        // The window is styled before show(). The peek is adjusted after show(), once the content
        // sits in the sheet.
        DialogStyleUtils.applyTransparentWindow(dialog);
        dialog.show();
        DialogStyleUtils.adjustBottomSheetPeek(content);

        WindowManager.LayoutParams window = dialog.getWindow().getAttributes();
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
        assertEquals(0, window.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        assertEquals(Color.TRANSPARENT, dialog.getWindow().getStatusBarColor());
        View sheet = (View) content.getParent();
        // A peek height equal to the content's measured height makes the sheet open with all of
        // its content showing.
        assertEquals(content.getMeasuredHeight(), BottomSheetBehavior.from(sheet).getPeekHeight());
        assertTrue(content.getMeasuredHeight() > 0);
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((CoordinatorLayout.LayoutParams) sheet.getLayoutParams()).gravity);
    }

    @Test
    public void aesEncryptsToHexAndBack() {
        // The key is 16 characters long. The expected cipher text is fixed, so the same key and
        // text always give this upper-case hex.
        String key = "d41d8cd98f00b204";
        String secret = AESUtils.encrypt(key, "uid=10001&token=7e3a");
        assertEquals("941573729F3CBA06F96B83BB5C03B99F10C84545EC1C30D717E8D0CB7F765760", secret);
        assertEquals("uid=10001&token=7e3a", AESUtils.decrypt(key, secret));
        // a key of the wrong length gives nothing
        assertEquals("", AESUtils.encrypt("short", "uid=10001"));
        assertEquals("", AESUtils.decrypt("short", secret));
    }

    @Test
    public void colorBecomesItsHexText() {
        // colorToHex writes lower-case #aarrggbb with alpha first. For example, argb(10, 0, 255,
        // 5) gives 0a, 00, ff, 05.
        assertEquals("#fff4333c", ColorHexUtils.colorToHex(ContextCompat.getColor(app, R.color.easy_action_color)));
        assertEquals("#0a00ff05", ColorHexUtils.colorToHex(Color.argb(10, 0, 255, 5)));
    }

    @Test
    public void daogouToolRequestsAreAnsweredByTheServer() throws Exception {
        EasyActivity host = start(EasyActivity.class);
        // data() fails unless code is 0, then returns the "data" object.
        JsonObject privilege = data(DaogouToolApi.getPrivilege(host, "r2024", "600100101").executeToJson());
        assertEquals("https://uland.taobao.com/coupon/edetail?activityId=a600100101&itemId=600100101&relationId=r2024", privilege.get("coupon_click_url").getAsString());
        String token = data(DaogouToolApi.createTpwd(host, "https://item.taobao.com/item.htm?id=600100101", "法式碎花雪纺连衣裙", serverUrl + "/img/goods/600100101-1-800x800.png").executeToJson())
                .get("model").getAsString();
        // The token that createTpwd made is put into free text. convertPassword finds it there and
        // gives back the item id and title.
        JsonObject converted = data(DaogouToolApi.convertPassword(host, "复制这条" + token + "打开手机淘宝", "1").executeToJson());
        assertEquals("600100101", converted.get("num_iid").getAsString());
        assertEquals("法式碎花雪纺连衣裙", converted.get("content").getAsString());
        // These calls answer with a "data" array, so they skip data() and read the array directly.
        assertEquals("小鹿零食铺", DaogouToolApi.searchShop(host, "零食", "1").executeToJson().getAsJsonArray("data").get(0).getAsJsonObject().get("shop_title").getAsString());
        assertEquals("天猫超市 满99减20", data(DaogouToolApi.getToolActivityLink(host, "20150318019998877").executeToJson()).get("name").getAsString());
        assertEquals(3, DaogouToolApi.searchMaterial(host, "连衣裙").executeToJson().getAsJsonArray("data").size());
        assertEquals(2, DaogouToolApi.getOptimusMaterial(host, "", "600100101", "1", "2").executeToJson().getAsJsonArray("data").size());
        assertEquals(serverUrl + "/shop/s2", DaogouToolApi.convertShop(host, "2200002").executeToJson().getAsJsonArray("data").get(0).getAsJsonObject().get("click_url").getAsString());
        assertEquals(30, data(DaogouToolApi.getCoupon(host, "", "600100101", "a600100101").executeToJson()).get("coupon_amount").getAsInt());
        // An unknown activity id gives the server's message instead of data.
        assertEquals("优惠券不存在", DaogouToolApi.getCoupon(host, "", "", "a600999999").executeToJson().get("message").getAsString());
    }

    private static JsonObject data(JsonObject reply) {
        // On failure the message carries the whole reply.
        assertEquals(reply.toString(), 0, reply.get("code").getAsInt());
        return reply.getAsJsonObject("data");
    }

    private static String names(List<Cookie> cookies) {
        List<String> names = new ArrayList<>();
        for (Cookie cookie : cookies) {
            names.add(cookie.name());
        }
        // The names are joined with commas in the order the store returns the cookies.
        return String.join(",", names);
    }

    private static String read(File file) throws IOException {
        // A missing file reads as empty, so waitFor conditions can check before the writer thread
        // has created it.
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    /** A click handler, as a caller declares one for the binder. */
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    @EventBase(listenerType = View.OnClickListener.class, listenerSetter = "setOnClickListener", methodName = "onClick")
    public @interface OnClick {
        int[] value();
    }

    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    @EventBase(listenerType = View.OnLongClickListener.class, listenerSetter = "setOnLongClickListener", methodName = "onLongClick")
    public @interface OnLongClick {
        int[] value();
    }

    /**
     * The content view comes from the annotation, and the fields are then bound by id and
     * resource.
     */
    @BindContentView(R.layout.comment_invite_layout)
    public static class InviteActivity extends EasyActivity {
        @Bind(R.id.comment_invite_ok)
        TextView ok;
        @Bind(R.id.comment_invite_feedback)
        TextView feedback;
        @BindRes(type = ResType.String, id = R.string.comment_invite_message)
        String message;
        @BindRes(type = ResType.Color, id = R.color.easy_action_color)
        int actionColor;
        /**
         * Records the handler calls in order, so the tests can check which listener ran.
         */
        final List<String> events = new ArrayList<>();

        @OnClick({R.id.comment_invite_ok, R.id.comment_invite_feedback})
        private void onAction(View view) {
            events.add(view.getId() == R.id.comment_invite_ok ? "click ok" : "click feedback");
        }

        @OnLongClick(R.id.comment_invite_ok)
        private boolean onHold(View view) {
            events.add("hold ok");
            return true;
        }
    }

    /**
     * The fragment inflates the same layout, and its field and click handler are bound on the view
     * that is returned.
     */
    public static class InviteFragment extends EasyFragment {
        @Bind(R.id.comment_invite_feedback)
        TextView feedback;
        boolean feedbackTapped;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.comment_invite_layout, container, false);
        }

        @OnClick(R.id.comment_invite_feedback)
        void onFeedback(View view) {
            feedbackTapped = true;
        }
    }

    /**
     * This is a plain PreferenceActivity, not an EasyActivity, so binding is called by hand at the
     * end of onCreate, after the screen holding the keyed preference is set.
     */
    public static class PushSettingsActivity extends PreferenceActivity {
        @BindPreference("push_enable")
        CheckBoxPreference push;

        @Override
        @SuppressWarnings("deprecation")
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
            CheckBoxPreference preference = new CheckBoxPreference(this);
            preference.setKey("push_enable");
            preference.setTitle("推送通知");
            screen.addPreference(preference);
            setPreferenceScreen(screen);
            ViewBinder.bind(this);
        }
    }
}
