/*
 * Hosts a title bar and a tabbed pager whose first tab is a general goods page and whose other
 * tabs each list one category's goods. There are no category tabs until setList supplies the
 * category JSON; it fills the adapter once and then shows and wires up the tabs. Page fragments
 * receive the theme and layout options read from this fragment's arguments. Pages next to the
 * selected one have their data loaded lazily through onPageSelected.
 */
package cn.drabevex.dailycoupon.ui.category;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.drabevex.android.R;
import cn.drabevex.dailycoupon.ui.goods.GoodsInitFragment;

import com.dalviria.easyandroid.EasyFragment;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.util.json.JsonUtils;
import com.dalviria.easyandroid.view.loadinglayout.LoadingLayout;
import com.dalviria.easyandroid.view.titlebar.TitleBar;
import com.dalviria.easyandroid.view.viewpager.EasyFragmentPagerAdapter;

import java.util.List;

public class CategoryHomeFragment extends EasyFragment implements ViewPager.OnPageChangeListener {
    protected LoadingLayout mLoadingLayout;
    protected TitleBar mTitleBar;
    protected ViewPager mEasyViewPager;
    protected TabLayout mTabLayout;

    protected EasyFragmentPagerAdapter<Category> mPagerAdapter;

    protected String sortLayoutMode;
    protected String firstTabTitle;
    protected String goodsListMode;
    protected String toutiaoTitle;

    /**
     * These are defaults for arguments read in onViewCreated. firstTabTitle and toutiaoTitle have
     * none here, and an empty firstTabTitle falls back to 精选.
     */
    public CategoryHomeFragment() {
        put("title", "");
        put("showTitleBar", "1");
        put("showBackAction", "1");
        put("searchLayoutMode", "1");
        put("sortLayoutMode", "1");
        put("goodsListMode", "1");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.category_home_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sortLayoutMode = getArguments().getString("sortLayoutMode");
        goodsListMode = getArguments().getString("goodsListMode");
        toutiaoTitle = getArguments().getString("toutiaoTitle");
        firstTabTitle = TextUtils.isEmpty(getArguments().getString("firstTabTitle")) ? "精选" : getArguments().getString("firstTabTitle");

        mTitleBar = ViewUtils.findChildView(view, R.id.titlebar);
        mLoadingLayout = ViewUtils.findChildView(view, R.id.loading_layout);
        mEasyViewPager = ViewUtils.findChildView(view, R.id.category_home_viewpager);
        mTabLayout = ViewUtils.findChildView(view, R.id.category_home_tablayout);

        mTitleBar.setTitle(TextUtils.isEmpty(getArguments().getString("title")) ? "" : getArguments().getString("title"));
        mTitleBar.setVisible(TextUtils.equals(getArguments().getString("showTitleBar"), "1"));
        // A back item is added when requested, and also whenever searchLayoutMode is "2", even if
        // showBackAction is not "1".
        if (TextUtils.equals(getArguments().getString("showBackAction"), "1") || TextUtils.equals(getArguments().getString("searchLayoutMode"), "2")) {
            mTitleBar.addLeftItem(new TitleBar.BackTitleItem(activity));
        }
        // Tapping the search item opens GoodsSearchActivity by class name rather than searching in
        // place.
        mTitleBar.setSearchMode(getArguments().getString("searchLayoutMode"), new TitleBar.EmptyTitleItem() {
            @Override
            public void onAction(View view) {
                EasyTypeAction.performAction(activity, "", "class", "cn.drabevex.dailycoupon.ui.goods.GoodsSearchActivity", "");
            }
        }).setHint(R.string.goods_search_title_text);

        // Page 0 has no data behind it, so getCount adds one and getDataItem shifts by one. With 3
        // categories there are 4 pages, and page 2 shows dataList item 1.
        mPagerAdapter = new EasyFragmentPagerAdapter<Category>(getChildFragmentManager()) {
            @Override
            public Fragment createFragment(int position) {
                EasyFragment fragment;

                if (position == 0) {
                    fragment = new GoodsInitFragment().put("themeColor", themeColor).put("showTitleBar", "0").put("sortLayoutMode", sortLayoutMode).put("goodsListMode", goodsListMode).put("toutiaoTitle", toutiaoTitle);
                } else {
                    Category category = getDataItem(position);
                    // Category pages get categoryType "1" and the category's id, which
                    // CategoryGoodsListFragment reads from its arguments when its view is created.
                    fragment = new CategoryGoodsListFragment().put("themeColor", themeColor).put("showTitleBar", "0").put("sortLayoutMode", sortLayoutMode).put("goodsListMode", goodsListMode).put("categoryType", "1").put("categoryId", category.getCategoryId());
                }

                return fragment;
            }

            @Override
            public int getCount() {
                return getDataCount() + 1;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? firstTabTitle : getDataItem(position).getCategoryName();
            }

            @Override
            public Category getDataItem(int position) {
                return dataList.get(position - 1);
            }
        };
        mEasyViewPager.setAdapter(mPagerAdapter);
        mEasyViewPager.addOnPageChangeListener(this);
    }

    public void setList(String listJson) {
        List<Category> itemList = JsonUtils.fromJsonList(listJson, Category.class);
        // Only the first non-empty list is applied; later calls are ignored once the adapter holds
        // data.
        if (itemList != null && itemList.size() > 0 && mPagerAdapter.getDataCount() <= 0) {
            mPagerAdapter.setDataList(itemList);
            // An off-screen limit equal to the category count covers all n + 1 pages, so every
            // page stays alive once created.
            mEasyViewPager.setOffscreenPageLimit(itemList != null ? itemList.size() : 1);
            mTabLayout.setVisibility(View.VISIBLE);
            mTabLayout.setupWithViewPager(mEasyViewPager);
            // Runs the neighbour initialisation for the starting tab, for which no page-selected
            // event fires.
            onPageSelected(mTabLayout.getSelectedTabPosition());
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Only the two neighbours of the selected page are initialised, each once through its
        // hasInit flag; the selected page itself is left alone. Child fragments are indexed by
        // page position, so this relies on getFragments listing them in page order. Example:
        // selecting page 2 of 4 initialises fragments 1 and 3.
        int index = position - 1;
        if (index >= 0) {
            Fragment fragment = getChildFragmentManager().getFragments().get(index);
            if (fragment != null && fragment instanceof EasyFragment) {
                EasyFragment easyFragment = (EasyFragment) fragment;
                if (!easyFragment.hasInit()) {
                    easyFragment.hasInit(true);
                    easyFragment.onInitData();
                }
            }
        }

        index = position + 1;
        // Bounded by the page count, so the last page has no right neighbour to initialise.
        if (index < mPagerAdapter.getCount()) {
            Fragment fragment = getChildFragmentManager().getFragments().get(index);
            if (fragment != null && fragment instanceof EasyFragment) {
                EasyFragment easyFragment = (EasyFragment) fragment;
                if (!easyFragment.hasInit()) {
                    easyFragment.hasInit(true);
                    easyFragment.onInitData();
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
