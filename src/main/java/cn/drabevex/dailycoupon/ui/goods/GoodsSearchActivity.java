/*
 * Hosts the search input screen, GoodsSearchFragment, and passes it any starting searchInfo along
 * with the inherited theme color. When an existing instance receives a new intent, that intent
 * goes to onActivityResult as a RESULT_OK result for REQUEST_SEARCH_RESULT_LIST. It then follows
 * the same handling as a returned search result.
 */
package cn.drabevex.dailycoupon.ui.goods;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import cn.drabevex.android.R;
import cn.drabevex.android.sharetoken.ShareTokenActivity;

@SuppressLint("InflateParams")
public class GoodsSearchActivity extends ShareTokenActivity {

    public static final int REQUEST_SEARCH_RESULT_LIST = 20071;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.blank_activity);

        String searchInfo = getIntent().getStringExtra("searchInfo");
        getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity,
                new GoodsSearchFragment()
                        .put("themeColor", themeColor)
                        .put("searchInfo", searchInfo)
        ).commitNowAllowingStateLoss();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onActivityResult(REQUEST_SEARCH_RESULT_LIST, RESULT_OK, intent);
    }
}
