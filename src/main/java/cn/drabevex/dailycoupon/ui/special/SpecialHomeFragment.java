/*
 * Hosts a tabbed pager of SpecialGoodsListFragment pages. Page 0 always shows the special from
 * this fragment's arguments. The remaining pages come from a tab list that a child page delivers
 * later through setList, and until that list arrives the pager has a single page.
 */
package cn.drabevex.dailycoupon.ui.special;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import cn.drabevex.dailycoupon.ui.category.CategoryHomeFragment;

import com.dalviria.easyandroid.EasyFragment;
import com.dalviria.easyandroid.util.json.JsonUtils;
import com.dalviria.easyandroid.view.viewpager.EasyFragmentPagerAdapter;

import java.util.List;

public class SpecialHomeFragment extends CategoryHomeFragment {
    protected String specialId;
    protected String specialTab;

    protected EasyFragmentPagerAdapter<SpecialTab> mPagerAdapter;

    /**
     * Builds default argument entries from fields that are still null at construction, so
     * "specialId" and "specialTab" start as ""; "searchLayoutMode" is put as an empty string too.
     */
    public SpecialHomeFragment() {
        put("searchLayoutMode", "");
        put("specialId", TextUtils.isEmpty(specialId) ? "" : specialId);
        put("specialTab", !TextUtils.isEmpty(specialTab) ? specialTab : "");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        specialId = getArguments().getString("specialId");
        specialTab = getArguments().getString("specialTab");
        // Created with the child fragment manager, so each page's getParentFragment is this
        // fragment; SpecialGoodsListFragment relies on that to reach setList.
        mPagerAdapter = new EasyFragmentPagerAdapter<SpecialTab>(getChildFragmentManager()) {

            @Override
            public Fragment createFragment(int position) {
                EasyFragment fragment;
                if (position == 0) {
                    fragment = new SpecialGoodsListFragment()
                            .put("themeColor", themeColor)
                            .put("showTitleBar", "0")
                            .put("sortLayoutMode", sortLayoutMode)
                            .put("goodsListMode", goodsListMode)
                            .put("specialId", specialId)
                            .put("specialTab", specialTab);
                } else {
                    // This local shadows the specialTab field, so the field is used only for page
                    // 0, and every other page takes its id and tab from its list entry.
                    SpecialTab specialTab = getDataItem(position);
                    fragment = new SpecialGoodsListFragment()
                            .put("themeColor", themeColor)
                            .put("showTitleBar", "0")
                            .put("sortLayoutMode", sortLayoutMode)
                            .put("goodsListMode", goodsListMode)
                            .put("specialId", specialTab.getId())
                            .put("specialTab", specialTab.getTab());
                }
                return fragment;
            }

            @Override
            public int getCount() {
                // One extra page for the current special, e.g. 3 tabs give 4 pages and an empty
                // list gives 1.
                return getDataCount() + 1;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Page 0 uses firstTabTitle; the others read their title through the shifted
                // getDataItem.
                return position == 0 ? firstTabTitle : getDataItem(position).getText();
            }

            // 第一页是当前专辑，其后的页对应列表中的专辑
            @Override
            public SpecialTab getDataItem(int position) {
                // Shifted by one because of page 0. For example, position 2 reads dataList.get(1).
                // Position 0 has no item here.
                return dataList.get(position - 1);
            }
        };
        mEasyViewPager.setAdapter(mPagerAdapter);
        mEasyViewPager.addOnPageChangeListener(this);
    }

    @Override
    public void setList(String json) {
        List<SpecialTab> list = JsonUtils.fromJsonList(json, SpecialTab.class);
        // Only the first non-empty list is applied; once the adapter holds data, later calls are
        // ignored, so each page reply that repeats the tab list leaves the pager as it is.
        if (list != null && list.size() > 0 && mPagerAdapter.getDataCount() <= 0) {
            mPagerAdapter.setDataList(list);
            // Keeps as many pages alive on each side as there are tabs, e.g. 3 tabs over 4 pages,
            // so switching tabs does not recreate pages.
            mEasyViewPager.setOffscreenPageLimit(list != null ? list.size() : 1);
            mTabLayout.setVisibility(View.VISIBLE);
            mTabLayout.setupWithViewPager(mEasyViewPager);
            // Runs the page-change handling for the currently selected tab right after the tabs
            // are bound.
            onPageSelected(mTabLayout.getSelectedTabPosition());
        }
    }
}
