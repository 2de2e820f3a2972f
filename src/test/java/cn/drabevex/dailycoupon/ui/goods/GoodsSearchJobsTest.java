/*
 * Drives the picks, hot lists, web lists, search and search results screens, using the same start,
 * wait and assert flow and the helpers imported from GoodsJobsTest. The extra on the starting
 * intent chooses what GoodsListActivity shows: "selectedItem", "subjectHot", a web list key or
 * "searchInfo". Search history is a ";"-joined preference string under "sp_search_history", which
 * tests seed directly and read back through SearchHistory. Sharing starts two activities before
 * the share board dialog shows, and shareBoard() steps through both.
 */
package cn.drabevex.dailycoupon.ui.goods;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import cn.drabevex.android.AppTestCase;
import cn.drabevex.android.MainActivity;
import cn.drabevex.android.R;

import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.view.swiperefreshlayout.RefreshLayout;
import com.dalviria.easyandroid.view.titlebar.TitleBar;

import static cn.drabevex.dailycoupon.ui.goods.GoodsJobsTest.count;
import static cn.drabevex.dailycoupon.ui.goods.GoodsJobsTest.lastView;
import static cn.drabevex.dailycoupon.ui.goods.GoodsJobsTest.row;
import static cn.drabevex.dailycoupon.ui.goods.GoodsJobsTest.tabTexts;
import static cn.drabevex.dailycoupon.ui.goods.GoodsJobsTest.tab;
import static cn.drabevex.dailycoupon.ui.goods.GoodsJobsTest.tabView;
import static cn.drabevex.dailycoupon.ui.goods.GoodsJobsTest.text;
import static cn.drabevex.dailycoupon.ui.goods.GoodsJobsTest.textView;
import static cn.drabevex.dailycoupon.ui.goods.GoodsJobsTest.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The "haodanku" picks, the web lists, search and search results (jobs 10-13 of jobs.md), each
 * opened as the app opens it, against the server replacement.
 */
@Config(qualifiers = "w400dp-h4000dp")
public class GoodsSearchJobsTest extends AppTestCase {

    @Test
    public void picksCopyTheirTextOpenTheirImagesAndGoodsAndShare() throws Exception {
        // With selectedItem "1" and a title, GoodsListActivity shows the picks list.
        Activity picks = start(GoodsListActivity.class, new Intent().putExtra("selectedItem", "1").putExtra("title", "每日爆款"));
        waitText(picks, "【降噪神器】");
        RecyclerView list = picks.findViewById(R.id.swipe_target);
        // Five posts are on screen, each with its "【下单方法】" part.
        assertEquals(5, count(screenText(picks), "【下单方法】"));
        View post = row(list, "【降噪神器】");
        // A post row reads its title, post time and share button, then the post text.
        assertTrue(viewText(post).startsWith("每日爆款\n2024-05-12 09:00:00\n分享\n【降噪神器】通勤党必入，领券立减100元，到手199！\n\n【下单方法】"));

        // Tapping the post text copies it to the clipboard and shows the "复制成功" toast.
        tap(post.findViewById(R.id.haodanku_selected_item_list_item_content));
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // The copy holds the whole post text, from its headline to its closing line.
        assertTrue(copied, copied.startsWith("【降噪神器】通勤党必入") && copied.endsWith("进入【Tao宝】即可抢购"));

        // image_1 is the second picture, so the image viewer gets index "1" and the list of all
        // picture URLs.
        tap(post.findViewById(R.id.haodanku_selected_item_list_item_image_1));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("com.dalviria.easyandroid.imageselector.ImageDetailListActivity", next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("index"));
        assertTrue(next.getStringExtra("list").contains("/img/goods/600300201-2-800x800.png"));

        // Tapping the goods card inside the post opens the detail of that goods.
        tap(post.findViewById(R.id.goods_list_item));
        assertEquals("600300201", shadowOf(app).getNextStartedActivity().getStringExtra("itemId"));

        tap(post.findViewById(R.id.haodanku_selected_item_list_item_share));
        // The share board's items include the two share targets checked here.
        List<CharSequence> board = Arrays.asList(shadowOf(shareBoard()).getItems());
        assertTrue(board.toString(), board.contains("微信") && board.contains("QQ"));
    }

    @Test
    public void aPickWithoutPicturesShowsItsGoodsAndNoPictures() throws Exception {
        Activity picks = start(GoodsListActivity.class, new Intent().putExtra("selectedItem", "1").putExtra("title", "每日爆款"));
        waitText(picks, "Type-C快充线三条装");
        View post = row(picks.findViewById(R.id.swipe_target), "Type-C快充线三条装");
        assertTrue(viewText(post), viewText(post).contains("编织快充数据线 Type-C 2米 三条装"));
        // A post without pictures leaves even the first image slot without a drawable, while its
        // goods card still shows.
        assertNull(((ImageView) post.findViewById(R.id.haodanku_selected_item_list_item_image_0)).getDrawable());
    }

    @Test
    public void hotListsOfTheHaodankuTabShowTheirGoodsAndOpenThem() throws Exception {
        MainActivity main = start(MainActivity.class);
        // Page 1 of the main screen holds the two lists as tabs.
        Fragment home = tab(main, 1);
        TabLayout tabs = home.getView().findViewById(R.id.category_home_tablayout);
        waitFor(() -> tabs.getTabCount() == 2);
        assertEquals("[每日爆款, 好货精选]", tabTexts(tabs).toString());
        tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(1));
        // The child fragment at index 1 is taken as the "好货精选" page that the tap selected.
        Fragment hot = home.getChildFragmentManager().getFragments().get(1);
        waitFor(() -> text(hot).contains("【办公室零食角】"));
        View subject = row(hot.getView().findViewById(R.id.swipe_target), "【开学数码装备】");
        assertTrue(viewText(subject), viewText(subject).startsWith("好货精选\n2024-05-12 10:00:00\n分享\n【开学数码装备】\n\n快充头+数据线+充电宝，一套搞定。\n\n【下单方法】"));
        // The row ends with the goods prices shown under the pictures.
        assertTrue(viewText(subject).endsWith("￥69\n￥19.9\n￥99\n"));
        // For this subject the fourth goods slot (index 3) is invisible.
        assertEquals(View.INVISIBLE, subject.findViewById(R.id.haodanku_subject_hot_list_item_data_image_3).getVisibility());

        // The third slot opens the detail of goods 600300103.
        tap(subject.findViewById(R.id.haodanku_subject_hot_list_item_data_image_2));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(GoodsDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("600300103", next.getStringExtra("itemId"));
    }

    @Test
    public void aHotListWithoutGoodsShowsNoGoodsSlots() throws Exception {
        // "subjectHot" with "1" opens the hot list directly in GoodsListActivity.
        Activity hot = start(GoodsListActivity.class, new Intent().putExtra("subjectHot", "1").putExtra("title", "好货精选"));
        waitText(hot, "【新品预告】");
        View subject = row(hot.findViewById(R.id.swipe_target), "【新品预告】");
        // A subject with no goods leaves even the first slot invisible.
        assertEquals(View.INVISIBLE, subject.findViewById(R.id.haodanku_subject_hot_list_item_data_image_0).getVisibility());
    }

    @Test
    public void haodankuListsPulledOfflineStopRefreshingAndSaySo() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Both list kinds are checked in turn, each in its own freshly started activity.
        for (String extra : new String[]{"selectedItem", "subjectHot"}) {
            GoodsListActivity list = start(GoodsListActivity.class, new Intent().putExtra(extra, "1").putExtra("title", "每日爆款"));
            waitText(list, "【下单方法】");
            // A null active network makes the device offline for the refresh that follows.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            // the user pulls the list down
            RefreshLayout refresh = list.findViewById(R.id.refresh_layout);
            // setRefreshing(true) followed by onRefresh copies what a pull does. The list must
            // then stop refreshing and show "网络不可用".
            refresh.setRefreshing(true);
            ((GoodsListFragment) list.getSupportFragmentManager().findFragmentById(R.id.blank_activity)).onRefresh();
            waitFor(() -> !refresh.isRefreshing());
            assertTrue(screenText(list).contains("网络不可用"));
            // The network comes back at the end of each pass, so the next list loads its first
            // page.
            shadowOf(connectivity).setActiveNetworkInfo(online);
        }
    }

    @Test
    public void webListsLoadTheirPage() throws Exception {
        // Each pair gives the extra that chooses a web list and the path the web view must load.
        // Only the brand goods path carries the "id" extra.
        String[][] lists = {{"fastBuy", "hdkFastBuy"}, {"brandContentList", "hdkBrandContentList"}, {"brandInfoList", "hdkBrandInfoList"}, {"brandGoodsList", "hdkBrandGoodsList?id=s3"}};
        for (String[] list : lists) {
            Activity web = start(GoodsListActivity.class, new Intent().putExtra(list[0], "1").putExtra("id", "s3").putExtra("title", "品牌快抢"));
            // webView finds the first WebView in the window, and the shadow reports the last URL
            // it loaded, under the fixed base.
            assertEquals("https://coupon.example/daogou/" + list[1], shadowOf(webView(web.getWindow().getDecorView())).getLastLoadedUrl());
            assertTrue(screenText(web).contains("品牌快抢"));
        }
    }

    @Test
    public void searchShowsHotWordsSuggestsWhileTypingAndASuggestionOpensItsResults() throws Exception {
        // Built through a controller so that the test can later pause, resume and deliver a new
        // intent to the same activity.
        ActivityController<GoodsSearchActivity> controller = Robolectric.buildActivity(GoodsSearchActivity.class).setup();
        GoodsSearchActivity search = controller.get();
        waitText(search, "龙井");
        // the hot actions, then the hot words
        assertTrue(screenText(search).contains("热门搜索\n夏日清凉专场\n每日爆款\n"));
        assertTrue(screenText(search).contains("蓝牙耳机\n收纳\n龙井\n"));
        EditText input = search.findViewById(R.id.titlebar_search_input);
        // The search hint is the first hot action.
        assertEquals("夏日清凉专场", input.getHint().toString());

        input.setText("蓝牙");
        RecyclerView suggestions = search.findViewById(R.id.goods_search_suggest_recyclerview);
        // Typing brings up the suggestion list. The wait needs it both shown and filled.
        waitFor(() -> suggestions.isShown() && viewText(suggestions).contains("便携蓝牙音箱 户外防水 重低音"));
        assertTrue(viewText(suggestions).contains("主动降噪蓝牙耳机 入耳式 长续航"));
        tap(row(suggestions, "便携蓝牙音箱"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(GoodsListActivity.class.getName(), next.getComponent().getClassName());
        // The results open with the full suggestion text as the keyword.
        assertEquals("便携蓝牙音箱 户外防水 重低音", next.getStringExtra("searchInfo"));

        // back on the search screen the keyword is in the history
        input.setText("");
        // The input is emptied first, then pause and resume make the screen show its history,
        // which now holds the keyword just used.
        controller.pause().resume();
        idle(100);
        assertTrue(screenText(search), screenText(search).contains("搜索历史\n清空\n便携蓝牙音箱 户外防水 重低音\n"));
        // textView needs the whole text to match, so this taps the history entry itself. It starts
        // the results again with that keyword.
        tap(textView(search.getWindow().getDecorView(), "便携蓝牙音箱 户外防水 重低音"));
        assertEquals("便携蓝牙音箱 户外防水 重低音", shadowOf(app).getNextStartedActivity().getStringExtra("searchInfo"));
        // The shown keyword "坚果" opens results with its text in the same way.
        tap(textView(search.getWindow().getDecorView(), "坚果"));
        assertEquals("坚果", shadowOf(app).getNextStartedActivity().getStringExtra("searchInfo"));
    }

    @Test
    public void searchHistoryKeepsTheLatestHundredKeywordsNewestFirstAndCanBeCleared() throws Exception {
        StringBuilder earlier = new StringBuilder();
        // 100 entries from "词100" down to "词1", each followed by ";". With "连衣裙" in front, 101
        // entries are seeded, more than the history keeps.
        for (int i = 100; i >= 1; i--) {
            earlier.append("词").append(i).append(";");
        }
        PreferenceUtils.putString(app, "sp_search_history", "连衣裙;" + earlier);
        GoodsSearchActivity search = start(GoodsSearchActivity.class);
        waitText(search, "热门搜索");
        EditText input = search.findViewById(R.id.titlebar_search_input);
        View searchButton = titleAction(search, R.drawable.ic_action_search);

        input.setText("衣裙");
        // The search button starts results with the typed text and puts that text in the history.
        tap(searchButton);
        assertEquals("衣裙", shadowOf(app).getNextStartedActivity().getStringExtra("searchInfo"));
        // "词50" is in the history already. Searching it again moves it to the front, so no second
        // copy appears.
        input.setText("词50");
        tap(searchButton);
        List<String> history = SearchHistory.getSearchHistory(app);
        // Traced: 衣裙, 连衣裙 and 词100…词1 make 102 entries, and with 词50 moved up the newest 100 are
        // kept. That leaves 词50, 衣裙, 连衣裙, 词100…词51 and 词49…词3, so the oldest kept is "词3".
        assertEquals(100, history.size());
        assertEquals(Arrays.asList("词50", "衣裙", "连衣裙", "词100"), history.subList(0, 4));
        // In the list's toString only the first element is followed by "词50,", so a count of 1
        // shows there is no duplicate. Adding "衣裙" also left "连衣裙" in place.
        assertEquals(1, count(history.toString(), "词50,"));
        assertEquals("词3", history.get(99));

        input.setText("");
        // The input is empty, so the history header with its clear button is shown.
        tap(search.findViewById(R.id.goods_search_head_history_delete));
        assertTrue(SearchHistory.getSearchHistory(app).isEmpty());
        assertFalse(screenText(search).contains("词100"));
    }

    @Test
    public void removingAKeywordLeavesTheKeywordsThatEndInIt() throws Exception {
        PreferenceUtils.putString(app, "sp_search_history", "连衣裙;衣裙;T恤;");
        SearchHistory.removeSearchHistory(app, "衣裙");
        // Entries are compared whole, so removing "衣裙" keeps "连衣裙", which ends in the same text.
        assertEquals(Arrays.asList("连衣裙", "T恤"), SearchHistory.getSearchHistory(app));
    }

    @Test
    public void searchResultsFilterSortMarkTheUnionItemAndShare() throws Exception {
        // A "searchInfo" extra opens the search results for that keyword.
        Activity results = start(GoodsListActivity.class, new Intent().putExtra("searchInfo", "收纳"));
        waitText(results, "已售");
        String shown = screenText(results);
        // The keyword finds three goods.
        assertEquals(3, count(shown, "已售"));
        // the first row of the union search ("alimama") is marked
        assertTrue(shown, viewText(row(results.findViewById(R.id.swipe_target), "真空压缩袋")).startsWith("你要找的商品\n"));
        // Only that one row is marked.
        assertEquals(1, count(shown, "你要找的商品"));

        tap(tabView(results, "价格↑"));
        // With price ascending, the cheaper vacuum bags come before the storage box.
        waitFor(() -> screenText(results).indexOf("真空压缩袋") < screenText(results).indexOf("衣柜收纳盒"));

        // The share action is found by its icon among the title bar actions.
        tap(titleAction(results, R.drawable.ic_action_share));
        AlertDialog board = shareBoard();
        assertTrue(Arrays.asList(shadowOf(board).getItems()).contains("微信"));
        // The board is dismissed so that it does not cover the filter tap that follows.
        board.dismiss();

        // no Tmall shop sells these
        View pinned = lastView(results.getWindow().getDecorView(), R.id.goods_list_sort_layout);
        tap(pinned.findViewById(R.id.goods_list_filter_tmall));
        // With the filter on, the result is empty and the page shows "暂无数据".
        waitText(results, "暂无数据");
    }

    @Test
    public void searchResultsCouponFilterLeavesGoodsWithoutCouponOut() throws Exception {
        Activity results = start(GoodsListActivity.class, new Intent().putExtra("searchInfo", "耳机"));
        waitText(results, "头戴式电竞耳机");
        View pinned = lastView(results.getWindow().getDecorView(), R.id.goods_list_sort_layout);
        // The coupon filter on the pinned bar drops goods that have no coupon.
        tap(pinned.findViewById(R.id.goods_list_filter_coupon));
        waitFor(() -> !screenText(results).contains("头戴式电竞耳机"));
        assertTrue(screenText(results).contains("主动降噪蓝牙耳机"));
    }

    @Test
    public void searchResultsFilterInTheListHeaderFiltersAndBothBarsShowIt() throws Exception {
        Activity results = start(GoodsListActivity.class, new Intent().putExtra("searchInfo", "耳机"));
        waitText(results, "头戴式电竞耳机");
        // at the top of the list the pinned bar is hidden and the sort header in the list takes the tap
        View header = ((RecyclerView) results.findViewById(R.id.swipe_target)).findViewById(R.id.goods_list_sort_layout);
        tap(header.findViewById(R.id.goods_list_filter_coupon));
        waitFor(() -> !screenText(results).contains("头戴式电竞耳机"));
        assertTrue(header.findViewById(R.id.goods_list_filter_coupon).isSelected());
        // After a tap on the header copy, both the header copy and the pinned bar show the coupon
        // filter as selected.
        assertTrue(lastView(results.getWindow().getDecorView(), R.id.goods_list_sort_layout).findViewById(R.id.goods_list_filter_coupon).isSelected());
    }

    @Test
    public void tappingTheResultsBarReturnsToTheSearchWithItsText() throws Exception {
        ActivityController<GoodsSearchActivity> controller = Robolectric.buildActivity(GoodsSearchActivity.class).setup();
        GoodsSearchActivity search = controller.get();
        waitText(search, "热门搜索");
        ((EditText) search.findViewById(R.id.titlebar_search_input)).setText("坚果");
        // The search button starts GoodsListActivity, and startNext launches it.
        tap(titleAction(search, R.drawable.ic_action_search));
        GoodsListActivity results = startNext();
        waitText(results, "每日坚果混合装");
        EditText bar = results.findViewById(R.id.titlebar_search_input);
        // The results bar shows the keyword that was searched.
        assertEquals("坚果", bar.getText().toString());

        // Tapping the bar starts the search screen and finishes the results.
        tap(bar);
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(GoodsSearchActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(results.isFinishing());
        // singleTop with CLEAR_TOP: the search screen below the results gets the intent as a new one
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // newIntent hands the intent to the existing search activity. Its input then shows the
        // keyword again.
        controller.newIntent(back);
        idle(100);
        assertEquals("坚果", ((EditText) search.findViewById(R.id.titlebar_search_input)).getText().toString());
    }

    /** The share board, after the storage permission asked for the posters and for saving them. */
    AlertDialog shareBoard() throws Exception {
        // The share tap starts two activities in turn, and each startNext launches one of them.
        // Only then is the dialog awaited.
        startNext();
        startNext();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static WebView webView(View root) {
        if (root instanceof WebView) {
            return (WebView) root;
        }
        // The instanceof check in the loop condition makes a view that is not a group fall through
        // to null. The search is depth-first, and the first WebView wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            WebView web = webView(((ViewGroup) root).getChildAt(i));
            if (web != null) {
                return web;
            }
        }
        return null;
    }

    /** The title bar action with this icon. */
    static View titleAction(Activity activity, int iconRes) {
        // lastView takes the last right-hand layout of the title bar in the window.
        ViewGroup right = lastView(activity.getWindow().getDecorView(), R.id.titlebar_right_layout);
        for (int i = 0; i < right.getChildCount(); i++) {
            Object tag = right.getChildAt(i).getTag();
            // Actions are matched by the icon resource of their TitleBar.TitleItem tag, not by
            // their position.
            if (tag instanceof TitleBar.TitleItem && ((TitleBar.TitleItem) tag).getIconRes() == iconRes) {
                return right.getChildAt(i);
            }
        }
        throw new AssertionError("no title action " + iconRes);
    }
}
