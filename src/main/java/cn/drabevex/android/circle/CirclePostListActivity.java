package cn.drabevex.android.circle;

import android.os.Bundle;

import cn.drabevex.android.R;
import cn.drabevex.android.sharetoken.ShareTokenActivity;

/**
 * The posts of one circle. The fragment shows its own title bar, with the "title" extra as title.
 */
public class CirclePostListActivity extends ShareTokenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.circle_post_list_activity);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.circle_post_list_fragment, new CirclePostListFragment()
                        .put("themeColor", themeColor)
                        .put("circleId", getIntent().getStringExtra("circleId"))
                        .put("title", getIntent().getStringExtra("title")))
                .commitNowAllowingStateLoss();
    }
}
