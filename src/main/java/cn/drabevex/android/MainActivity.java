/*
 * Builds the main screen as five swipeable pages under a tab bar. A pager adapter creates each
 * page's fragment by its position. The adapter's data list holds the string resource ids used as
 * tab titles, so the order of that list must match the order of the switch cases. The tab layout
 * is bound only after the adapter is set, so it can read all five titles.
 */
package cn.drabevex.android;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import cn.drabevex.android.circle.CircleListFragment;
import cn.drabevex.android.user.UserMineFragment;
import cn.drabevex.dailycoupon.ui.category.CategoryHomeFragment;
import cn.drabevex.dailycoupon.ui.category.CategoryIndexFragment;
import cn.drabevex.dailycoupon.ui.haodanku.HaoDanKuHomeFragment;

import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.ui.EasyMainActivity;
import com.dalviria.easyandroid.view.viewpager.EasyFragmentPagerAdapter;

import java.util.Arrays;

/**
 * 首页：首页、好单库、分类、圈子、我的五个标签
 */
public class MainActivity extends EasyMainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager viewPager = ViewUtils.findActivityView(this, R.id.main_view_pager);
        EasyFragmentPagerAdapter<Integer> adapter = new EasyFragmentPagerAdapter<Integer>(getSupportFragmentManager()) {
            @Override
            public Fragment createFragment(int position) {
                switch (position) {
                    case 0:
                        // Only positions 0 to 2 receive the showBackAction argument, set to "0".
                        // Positions 3 and 4 get no arguments.
                        return new CategoryHomeFragment().put("showBackAction", "0");
                    case 1:
                        return new HaoDanKuHomeFragment().put("showBackAction", "0");
                    case 2:
                        return new CategoryIndexFragment().put("showBackAction", "0");
                    case 3:
                        return new CircleListFragment();
                    // Position 4, and any position past the list, falls through to the user page.
                    default:
                        return new UserMineFragment();
                }
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(getDataItem(position));
            }
        };
        adapter.setDataList(Arrays.asList(R.string.main_tab_home, R.string.main_tab_haodanku, R.string.main_tab_category, R.string.main_tab_circle, R.string.main_tab_mine));
        // With five pages, a limit of 4 keeps every other page alive next to whichever page is
        // selected. For example, from page 0 the pages 1 to 4 all lie within 4, so switching tabs
        // does not recreate fragments.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = ViewUtils.findActivityView(this, R.id.main_tab_layout);
        tabLayout.setupWithViewPager(viewPager);
    }
}
