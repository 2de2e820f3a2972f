/*
 * Shows a tab strip over a pager, with one tab per title in a semicolon-separated string and a
 * child goods-list fragment behind each tab. The constructor puts default values. onViewCreated
 * builds the pager adapter, and onInitData passes the title string from the arguments to setItems.
 * setItems uses mPagerAdapter, so it must run after onViewCreated.
 */
package cn.drabevex.dailycoupon.ui.haodanku;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.drabevex.android.R;
import cn.drabevex.dailycoupon.ui.category.CategoryHomeFragment;

import com.dalviria.easyandroid.view.viewpager.EasyFragmentPagerAdapter;

import java.util.Arrays;
import java.util.List;

public class HaoDanKuHomeFragment extends CategoryHomeFragment {

    /**
     * Null until onViewCreated creates it.
     */
    protected EasyFragmentPagerAdapter<String> mPagerAdapter;

    public HaoDanKuHomeFragment() {
        put("showTitleBar", "0");
        put("haodankuTitles", "每日爆款;好货精选");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.haodanku_home_fragment, viewGroup, false);
    }

    @Override
    public void onInitData() {
        // Needs a non-null haodankuTitles argument, because setItems splits it.
        setItems(getArguments().getString("haodankuTitles"));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPagerAdapter = new EasyFragmentPagerAdapter<String>(getChildFragmentManager()) {
            @Override
            public Fragment createFragment(int position) {
                String name = getDataItem(position);
                // Only the title 每日爆款 gets the selected-item list; 好货精选 and any other title get
                // the subject hot list.
                if (TextUtils.equals(name, "每日爆款")) {
                    return new HaoDanKuSelectedItemListFragment().put("title", name).put("showTitleBar", "0");
                } else if (TextUtils.equals(name, "好货精选")) {
                    return new HaoDanKuSubjectHotListFragment().put("title", name).put("showTitleBar", "0");
                } else {
                    return new HaoDanKuSubjectHotListFragment().put("title", name).put("showTitleBar", "0");
                }
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getDataItem(position);
            }
        };
        mEasyViewPager.setAdapter(mPagerAdapter);
        mEasyViewPager.addOnPageChangeListener(this);
    }

    public void setItems(String titles) {
        // Example: 每日爆款;好货精选 gives two tabs, while an empty string still gives one item with an
        // empty title.
        List<String> items = Arrays.asList(titles.split(";"));
        // Fills the adapter only while it is empty, so any later call is ignored.
        if (items != null && items.size() > 0 && mPagerAdapter.getDataCount() <= 0) {
            mPagerAdapter.setDataList(items);
            // Keeps every tab alive: two titles give a limit of 2.
            mEasyViewPager.setOffscreenPageLimit(items == null ? 1 : items.size());
            mTabLayout.setVisibility(View.VISIBLE);
            mTabLayout.setupWithViewPager(mEasyViewPager);
            // Handles the tab that is selected at start the same way a page change would.
            onPageSelected(mTabLayout.getSelectedTabPosition());
        }
    }
}
