/*
 * Hosts two tabs, the user's posts and the user's comments, and shows the matching list fragment
 * in the circle_user_post_list_fragment container when a tab is selected. onCreate builds the
 * title bar and the tabs, then calls select(0) so the posts list appears first.
 */
package cn.drabevex.android.circle;

import android.os.Bundle;
import android.support.design.widget.TabLayout;

import cn.drabevex.android.R;
import cn.drabevex.android.sharetoken.ShareTokenActivity;

import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.view.titlebar.TitleBar;

public class CircleUserPostListActivity extends ShareTokenActivity implements TabLayout.OnTabSelectedListener {
    protected TitleBar mTitleBar;
    protected TabLayout mTabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.circle_user_post_list_activity);

        mTitleBar = (TitleBar) ViewUtils.findActivityView(this, R.id.titlebar);
        mTabLayout = (TabLayout) ViewUtils.findActivityView(this, R.id.circle_user_post_list_tablayout);
        mTitleBar.setTitle(R.string.circle_user_post_list_title);
        mTitleBar.addLeftItem(new TitleBar.BackTitleItem(this));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.circle_user_post_list_tab_post));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.circle_user_post_list_tab_comment));

        // The listener only reacts to later tab changes, so the first list is shown by the direct
        // select(0) call.
        mTabLayout.addOnTabSelectedListener(this);
        select(0);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        select(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    /**
     * Tapping the tab that is already selected does nothing, so that list keeps its loaded pages.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Each call builds a new fragment given themeColor and replaces the container's content at
     * once. commitNowAllowingStateLoss allows this even after the state has been saved. An index
     * other than 0 or 1 changes nothing, and switching tabs discards the previous list.
     */
    public void select(int index) {
        if (IntentUtils.isActivityFinished(this)) return;
        if (index == 0) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.circle_user_post_list_fragment, new CircleUserPostListFragment().put("themeColor", themeColor))
                    .commitNowAllowingStateLoss();
        }
        if (index == 1) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.circle_user_post_list_fragment, new CircleUserPostCommentListFragment().put("themeColor", themeColor))
                    .commitNowAllowingStateLoss();
        }
    }
}
