/*
 * Runs the goods screens under Robolectric, each test the same way: start an activity or pick a
 * tab page of the main screen, wait for server text to appear, then check the shown text, count
 * rows and read the intents that taps fire. The static helpers at the bottom find rows, tabs and
 * views by text or id, and scroll lists to their end to pull the next page. GoodsSearchJobsTest
 * imports these helpers too, so a change to one affects both classes. Most waits hang on the
 * "没有更多了" footer, which these tests take as the sign that the last page has arrived.
 */
package cn.drabevex.dailycoupon.ui.goods;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import cn.drabevex.android.AppTestCase;
import cn.drabevex.android.MainActivity;
import cn.drabevex.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The goods lists (jobs 4-9 of jobs.md): home feed, category lists and index, the plain list,
 * specials and a shop's goods, each opened as the app opens it, against the server replacement.
 * The screen is tall so that a whole page of rows is laid out.
 */
@Config(qualifiers = "w400dp-h4000dp")
public class GoodsJobsTest extends AppTestCase {

    @Test
    public void homeFeedShowsHeadersAndGoodsPagesOnAndCellsRunTheirAction() throws Exception {
        MainActivity main = start(MainActivity.class);
        Fragment home = tab(main, 0);
        // Right after the tab is created the child fragment list can still be empty, so the size
        // check guards get(0). The feed counts as loaded only once its "为你推荐" text shows.
        waitFor(() -> home.getChildFragmentManager().getFragments().size() > 0 && text(home.getChildFragmentManager().getFragments().get(0)).contains("为你推荐"));
        Fragment feed = home.getChildFragmentManager().getFragments().get(0);
        String shown = text(feed);
        // buttons, toutiao, labels, the mark title and the goods with their ranking badges
        for (String s : new String[]{"每日爆款", "好货专题", "全部专题", "省钱头条", "连衣裙", "GO>", "为你推荐", "1\n天猫 法式碎花雪纺连衣裙"}) {
            // The failure message carries the whole screen text, so a miss shows what was there
            // instead. The "1\n天猫 …" entry checks that ranking badge 1 sits directly before the
            // first goods title.
            assertTrue(s + " in\n" + shown, shown.contains(s));
        }
        // the home categories become the tabs after the first one
        assertEquals("[精选, 女装, 美食, 数码, 居家]", tabTexts(home.getView().findViewById(R.id.category_home_tablayout)).toString());
        RecyclerView holidays = feed.getView().findViewById(R.id.goods_list_holiday_recyclerview);
        // The server data holds two holiday entries.
        assertEquals(2, holidays.getChildCount());

        RecyclerView list = feed.getView().findViewById(R.id.swipe_target);
        // loadMore scrolls to the last row and flings past it to pull the next page. end() then
        // scrolls again so the footer row is laid out before its text is read.
        loadMore(list);
        waitFor(() -> end(list).contains("没有更多了"));
        assertTrue(end(list).contains("硅胶厨具套装"));
        // row() only searches children that are attached, so the list goes back to the top and the
        // looper runs until the first goods rows are laid out again.
        list.scrollToPosition(0);
        idle(100);

        tap(row(feed.getView().findViewById(R.id.goods_list_button_recyclerview), "每日爆款"));
        // getNextStartedActivity takes the fired intent without launching it, so only its target
        // and extras are checked here.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(GoodsListActivity.class.getName(), next.getComponent().getClassName());
        // The "每日爆款" button opens the picks list with selectedItem "1", the same extras the picks
        // tests in GoodsSearchJobsTest start with.
        assertEquals("1", next.getStringExtra("selectedItem"));
        assertEquals("每日爆款", next.getStringExtra("title"));

        tap(row(list, "法式碎花雪纺连衣裙"));
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(GoodsDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("600100101", next.getStringExtra("itemId"));

        // a category tab lists the goods of that category, under its sub-categories
        TabLayout categories = home.getView().findViewById(R.id.category_home_tablayout);
        // A TabLayout keeps its tab views in its first child, so child 3 of that strip is the
        // fourth tab, "数码" in the list checked above.
        tap(((ViewGroup) categories.getChildAt(0)).getChildAt(3));
        ViewPager pages = home.getView().findViewById(R.id.category_home_viewpager);
        // instantiateItem on the pager's adapter is used here to get the page fragment at position
        // 3, the one the tap selected.
        Fragment digital = (Fragment) pages.getAdapter().instantiateItem(pages, 3);
        waitFor(() -> text(digital).contains("没有更多了"));
        // The page opens with the sub-category names and then the "综合" sort tab, in this order.
        assertTrue(text(digital), text(digital).contains("手机配件\n耳机音箱\n综合"));
        // Each goods row shows "已售" once, so counting it counts rows: the digital category has
        // five goods.
        assertEquals(5, count(text(digital), "已售"));
    }

    @Test
    public void homeLabelWithAThemeColorAndroidCannotReadStillShows() throws Exception {
        MainActivity main = start(MainActivity.class);
        Fragment home = tab(main, 0);
        waitFor(() -> home.getChildFragmentManager().getFragments().size() > 0 && text(home.getChildFragmentManager().getFragments().get(0)).contains("为你推荐"));
        // the server gives the label 茶叶 the short colour "#F60"
        RecyclerView labels = home.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.goods_list_label_recyclerview);
        // The label row is found and its "GO>" text is laid out, although the server gives its
        // colour in the short three-digit form.
        assertTrue(viewText(row(labels, "茶叶")).contains("GO>"));
    }

    @Test
    public void categoryListShowsSubCategoriesAndItsGoodsSortedByTheChosenTab() throws Exception {
        // A categoryId together with categoryType "2" opens the list of one category.
        Activity list = start(GoodsListActivity.class, new Intent().putExtra("title", "女装").putExtra("categoryId", "1").putExtra("categoryType", "2"));
        waitText(list, "没有更多了");
        String shown = screenText(list);
        assertTrue(shown, shown.contains("连衣裙\nT恤\n综合"));
        // Six rows belong to the women's category. "坚果" belongs to another category and must not
        // leak in.
        assertEquals(6, count(shown, "已售"));
        assertFalse(shown.contains("坚果"));

        // tabView finds the tab by its text in the sort bar. "价格↑" sorts by price, lowest first.
        tap(tabView(list, "价格↑"));
        // The wait is over once the cheaper T-shirt comes before the dress in the screen text. Its
        // row then carries ranking badge 1.
        waitFor(() -> screenText(list).indexOf("速干运动T恤") < screenText(list).indexOf("法式碎花雪纺连衣裙"));
        assertTrue(screenText(list).contains("1\n天猫 速干运动T恤"));
    }

    @Test
    public void categoryIndexShowsTheChosenCategoryAndItsSubCategoryOpensItsGoods() throws Exception {
        MainActivity main = start(MainActivity.class);
        Fragment index = tab(main, 2);
        // The first category's sub-categories, here "连衣裙", show once the index has loaded.
        waitFor(() -> text(index).contains("连衣裙"));
        tap(row(index.getView().findViewById(R.id.goods_category_recyclerview1), "数码"));
        RecyclerView grid = index.getView().findViewById(R.id.goods_category_recyclerview2);
        // Choosing "数码" on the left fills the right grid with that category as a header between
        // dashes, then its two sub-categories. equals also proves that nothing else is in the
        // grid.
        waitFor(() -> viewText(grid).equals("——\n数码\n——\n手机配件\n耳机音箱\n"));

        tap(row(grid, "耳机音箱"));
        Activity list = startNext();
        // In the server data "302" is the id of the "耳机音箱" sub-category.
        assertEquals("302", list.getIntent().getStringExtra("categoryId"));
        waitText(list, "没有更多了");
        String shown = screenText(list);
        assertTrue(shown, shown.contains("主动降噪蓝牙耳机") && shown.contains("便携蓝牙音箱"));
        // "充电器" belongs to the sibling sub-category "手机配件" and must be absent.
        assertFalse(shown.contains("充电器"));
    }

    @Test
    public void plainListPagesOnRefreshesAndSorts() throws Exception {
        // Started with no extras, the activity shows the plain list of goods with a coupon.
        GoodsListActivity activity = start(GoodsListActivity.class);
        waitText(activity, "已售");
        RecyclerView list = activity.findViewById(R.id.swipe_target);
        GoodsListAdapter<?> adapter = (GoodsListAdapter<?>) list.getAdapter();
        // The first page holds 20 goods, and the footer is not shown yet because more goods
        // remain.
        assertEquals(20, adapter.getItems().size());
        assertFalse(screenText(activity).contains("没有更多了"));

        // 22 goods with a coupon: the second page brings the last two and the end of the list
        loadMore(list);
        waitFor(() -> end(list).contains("没有更多了"));
        assertEquals(22, adapter.getItems().size());
        assertTrue(end(list).contains("不粘锅炒锅"));

        // pull to refresh starts again from the first page
        ((GoodsListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.blank_activity)).onRefresh();
        // A refresh drops the second page, so the 22 goods go back to the 20 of the first page.
        waitFor(() -> adapter.getItems().size() == 20);
        list.scrollToPosition(0);
        idle(100);

        // The "券额" tab sorts by coupon amount, which puts the headphones first with badge 1.
        tap(tabView(activity, "券额"));
        waitFor(() -> screenText(activity).contains("1\n天猫 主动降噪蓝牙耳机"));
    }

    @Test
    public void specialShowsItsBannerContentTabsAndTheGoodsOfTheChosenTab() throws Exception {
        // A specialId opens the special page. Its description text shows once the special's data
        // has loaded.
        Activity special = start(GoodsListActivity.class, new Intent().putExtra("specialId", "1").putExtra("title", "夏日清凉专场"));
        waitText(special, "精选夏季热卖女装，领券再减。");
        TabLayout tabs = special.findViewById(R.id.category_home_tablayout);
        // The special gets four tabs: "精选", "全部" and its two sub-categories.
        waitFor(() -> tabs.getTabCount() == 4);
        assertEquals("[精选, 全部, 连衣裙, T恤]", tabTexts(tabs).toString());
        // The first tab shows "冷泡水果茶" among its content.
        assertTrue(screenText(special).contains("冷泡水果茶"));

        // Child 3 of the tab strip is "T恤". The next line takes the pager's fragment at that
        // position.
        tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(3));
        ViewPager pager = special.findViewById(R.id.category_home_viewpager);
        Fragment tShirts = (Fragment) pager.getAdapter().instantiateItem(pager, 3);
        waitFor(() -> text(tShirts).contains("没有更多了"));
        // The T恤 tab lists three goods and no dress.
        assertEquals(3, count(text(tShirts), "已售"));
        assertTrue(text(tShirts).contains("速干运动T恤"));
        assertFalse(text(tShirts).contains("连衣裙"));
    }

    @Test
    public void specialListOpensFromTheHomeButtonAndASpecialOpensItsPage() throws Exception {
        MainActivity main = start(MainActivity.class);
        Fragment home = tab(main, 0);
        waitFor(() -> home.getChildFragmentManager().getFragments().size() > 0 && text(home.getChildFragmentManager().getFragments().get(0)).contains("全部专题"));
        // The "全部专题" button on the home feed opens the list of specials, and startNext brings that
        // activity up.
        tap(row(home.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.goods_list_button_recyclerview), "全部专题"));
        Activity specials = startNext();
        waitText(specials, "没有更多了");
        // The list shows its "专题" header and then the three specials in server order.
        assertTrue(screenText(specials).contains("专题\n夏日清凉专场\n吃货节\n数码好物\n"));

        tap(row(specials.findViewById(R.id.swipe_target), "吃货节"));
        Activity special = startNext();
        // Tapping the second special passes its id "2" to the special page.
        assertEquals("2", special.getIntent().getStringExtra("specialId"));
        waitText(special, "坚果、肉干、好茶，一次买齐。");
    }

    @Test
    public void specialThatTheServerDoesNotKnowShowsItsMessage() throws Exception {
        // The server knows no special with id "99", so the page shows the server's message instead
        // of content.
        Activity special = start(GoodsListActivity.class, new Intent().putExtra("specialId", "99"));
        waitText(special, "专题不存在");
    }

    @Test
    public void shopCardOfTheDetailOpensTheShopGoodsWithoutTheOpenedItem() throws Exception {
        // Goods 600100102 belongs to the shop "花漾女装旗舰店", which is shown on the detail page's shop
        // card.
        GoodsDetailActivity detail = start(GoodsDetailActivity.class, new Intent().putExtra("itemId", "600100102"));
        waitText(detail, "花漾女装旗舰店");
        View open = detail.goodsDetailShopView.findViewById(R.id.goods_detail_shop_open_btn);
        // The open button may not be visible until the shop data has arrived, so the test waits
        // for isShown before it taps.
        waitFor(() -> open.isShown());
        tap(open);
        Activity shop = startNext();
        waitText(shop, "宝贝描述");
        String shown = screenText(shop);
        for (String s : new String[]{"店铺商品", "花漾女装旗舰店", "宝贝描述 4.9 高", "法式碎花雪纺连衣裙", "新疆长绒棉短袖T恤"}) {
            assertTrue(s + " in\n" + shown, shown.contains(s));
        }
        // The shop list leaves out the goods the detail was opened for, and the shop page has no
        // "进店逛逛" button of its own.
        assertFalse(shown.contains("纯棉方领泡泡袖连衣裙"));
        assertFalse(shown.contains("进店逛逛"));
        // Four rows remain once the opened item is left out.
        assertEquals(4, count(shown, "已售"));
    }

    // ---- helpers shared with GoodsSearchJobsTest

    static void waitText(Activity activity, String text) throws Exception {
        // The whole window text is read each time, so any view of the activity can satisfy the
        // wait.
        waitFor(() -> screenText(activity).contains(text));
    }

    static String text(Fragment fragment) {
        // A fragment whose view does not exist yet reads as empty, so waitFor conditions can be
        // checked before the view is created.
        return fragment.getView() == null ? "" : viewText(fragment.getView());
    }

    static int count(String text, String part) {
        // split takes a regex, and limit -1 keeps trailing empty pieces, so a part at the very end
        // still counts. For example "a已售b已售" splits into 3 pieces, which gives 2. Every part used
        // in these tests is plain text.
        return text.split(part, -1).length - 1;
    }

    /** The main screen's tab page at this position. */
    static Fragment tab(MainActivity main, int position) throws Exception {
        ViewPager pager = main.findViewById(R.id.main_view_pager);
        // setCurrentItem followed by an idle lets the pager create the page. instantiateItem then
        // hands back the fragment at that position.
        pager.setCurrentItem(position);
        idle(100);
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }

    /** The list row (child of the RecyclerView) that shows this text. */
    static View row(RecyclerView list, String text) {
        // Only the rows attached at the moment are searched, which is why the screen is tall and
        // why some tests scroll back to the top first. Matching is by substring, so the first row
        // that contains the text wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (viewText(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // On a miss the error shows the whole list text.
        throw new AssertionError(text + " not in\n" + viewText(list));
    }

    /** The first sort tab with this text. */
    static View tabView(Activity activity, String text) {
        TabLayout tabs = activity.findViewById(R.id.goods_list_sort_tablayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The tab is matched by the Tab object's text and tapped through its view, which sits
            // at the same index in the TabLayout's first child.
            if (text.equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                return ((ViewGroup) tabs.getChildAt(0)).getChildAt(i);
            }
        }
        throw new AssertionError(text);
    }

    static List<String> tabTexts(TabLayout tabs) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            texts.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return texts;
    }

    /** The texts of the list scrolled to its end. */
    static String end(RecyclerView list) throws Exception {
        // After the jump and the idle, only the rows attached near the end are read, so the
        // returned text covers the tail of the list and not all of it.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle(50);
        return viewText(list);
    }

    /** Scrolls to the end of the list and flings on, as a user does to see more. */
    static void loadMore(RecyclerView list) throws Exception {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle(100);
        // The jump alone reaches the last row. The 100 px smooth scroll then moves further at the
        // end, which is the motion that makes the list ask for its next page.
        list.smoothScrollBy(0, 100);
        idle(300);
    }

    /** The last view with this id in the view tree. */
    static <V extends View> V lastView(View root, int id) {
        // The search goes root first, then children in order, and each later match replaces the
        // earlier one, so the last view in depth-first order wins. The search tests use this to
        // reach the pinned sort bar rather than the copy inside the list header.
        V found = null;
        if (root.getId() == id) {
            found = (V) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V child = lastView(((ViewGroup) root).getChildAt(i), id);
                if (child != null) {
                    found = child;
                }
            }
        }
        return found;
    }

    static TextView textView(View root, String text) {
        // The search is depth-first, and the first view whose whole text equals the given text
        // wins. It returns null if no view matches.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView child = textView(((ViewGroup) root).getChildAt(i), text);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }
}
