/*
 * Picks one goods screen to fill a blank container activity, based on the launching intent, and
 * hands that screen the shared display options. onCreate reads the common title, title-bar, back,
 * search, sort and list-mode extras once. It then tests a fixed series of keys in order, and the
 * first key with a non-empty value decides which fragment replaces R.id.blank_activity; later keys
 * are ignored. Four branches load a web fragment with a fixed page address instead of a native
 * list. When a search string is given, it is kept in searchInfo so that onBackPressed can hand it
 * back to the caller.
 */
package cn.drabevex.dailycoupon.ui.goods;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.sharetoken.ShareTokenActivity;
import cn.drabevex.dailycoupon.ui.category.CategoryGoodsListFragment;
import cn.drabevex.dailycoupon.ui.haodanku.HaoDanKuSelectedItemListFragment;
import cn.drabevex.dailycoupon.ui.haodanku.HaoDanKuSubjectHotListFragment;
import cn.drabevex.dailycoupon.ui.shop.ShopGoodsListFragment;
import cn.drabevex.dailycoupon.ui.special.SpecialHomeFragment;

import com.dalviria.easyandroid.EasyWebFragment;

public class GoodsListActivity extends ShareTokenActivity {

    /**
     * Set only when the intent carried a non-empty search string; it stays null otherwise, and
     * back navigation then behaves normally.
     */
    protected String searchInfo;

    @Override
    public void onBackPressed() {
        // With a search string, back finishes with RESULT_CANCELED but still returns the string
        // under the same searchInfo key, so the caller gets back what was searched. Without one,
        // the default back handling runs.
        if (!TextUtils.isEmpty(searchInfo)) {
            setResult(RESULT_CANCELED, new Intent().putExtra("searchInfo", searchInfo));
            finish();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This layout provides the single container, R.id.blank_activity, that every branch below
        // replaces.
        setContentView(R.layout.blank_activity);

        // Each of these is null when its extra is absent, and each is passed on to the chosen
        // fragment unchanged.
        String title = getIntent().getStringExtra("title");
        String showTitleBar = getIntent().getStringExtra("showTitleBar");
        String showBackAction = getIntent().getStringExtra("showBackAction");
        String searchLayoutMode = getIntent().getStringExtra("searchLayoutMode");
        String sortLayoutMode = getIntent().getStringExtra("sortLayoutMode");
        String goodsListMode = getIntent().getStringExtra("goodsListMode");

        // Order matters: an intent carrying both searchInfo and categoryId opens the search list,
        // because only the first branch with a non-empty value runs. An extra that is present but
        // empty falls through to the next test.
        if (getIntent().hasExtra("searchInfo") && !TextUtils.isEmpty(getIntent().getStringExtra("searchInfo"))) {
            searchInfo = getIntent().getStringExtra("searchInfo");
            // commitNowAllowingStateLoss attaches the fragment synchronously, before onCreate
            // returns, and does not throw if the activity state was already saved.
            getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity,
                    new GoodsSearchListFragment()
                            .put("themeColor", themeColor)
                            .put("title", title)
                            .put("showTitleBar", showTitleBar)
                            .put("showBackAction", showBackAction)
                            .put("searchLayoutMode", searchLayoutMode)
                            .put("sortLayoutMode", sortLayoutMode)
                            .put("goodsListMode", goodsListMode)
                            .put("searchInfo", searchInfo)
            ).commitNowAllowingStateLoss();
        }
        else if (getIntent().hasExtra("specialId") && !TextUtils.isEmpty(getIntent().getStringExtra("specialId"))) {
            // specialTab is optional; only specialId has to be non-empty to reach this branch.
            String specialId = getIntent().getStringExtra("specialId");
            String specialTab = getIntent().getStringExtra("specialTab");
            getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity,
                    new SpecialHomeFragment()
                        .put("themeColor", themeColor)
                        .put("title", title)
                        .put("showTitleBar", showTitleBar)
                        .put("showBackAction", showBackAction)
                        .put("searchLayoutMode", searchLayoutMode)
                        .put("sortLayoutMode", sortLayoutMode)
                        .put("goodsListMode", goodsListMode)
                        .put("specialId", specialId)
                        .put("specialTab", specialTab)
            ).commitNowAllowingStateLoss();
        }
        else if (getIntent().hasExtra("categoryId") && !TextUtils.isEmpty(getIntent().getStringExtra("categoryId"))) {
            // categoryType is read without a check; only categoryId decides the branch.
            String categoryType = getIntent().getStringExtra("categoryType");
            String categoryId = getIntent().getStringExtra("categoryId");
            getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity,
                    new CategoryGoodsListFragment()
                        .put("themeColor", themeColor)
                        .put("title", title)
                        .put("showTitleBar", showTitleBar)
                        .put("showBackAction", showBackAction)
                        .put("searchLayoutMode", searchLayoutMode)
                        .put("sortLayoutMode", sortLayoutMode)
                        .put("goodsListMode", goodsListMode)
                        .put("categoryType", categoryType)
                        .put("categoryId", categoryId)
            ).commitNowAllowingStateLoss();
        }
        else if (getIntent().hasExtra("shopId") && !TextUtils.isEmpty(getIntent().getStringExtra("shopId"))) {
            // shop and goods are optional extras, passed through alongside the shop id.
            String shopId = getIntent().getStringExtra("shopId");
            String shop = getIntent().getStringExtra("shop");
            String goods = getIntent().getStringExtra("goods");
            getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity,
                    new ShopGoodsListFragment()
                        .put("themeColor", themeColor)
                        .put("title", title)
                        .put("showTitleBar", showTitleBar)
                        .put("showBackAction", showBackAction)
                        .put("searchLayoutMode", searchLayoutMode)
                        .put("sortLayoutMode", sortLayoutMode)
                        .put("goodsListMode", goodsListMode)
                        .put("goodsListMode", "0")
                        .put("shopId", TextUtils.isEmpty(shopId) ? "" : shopId)
                        .put("shop", shop)
                        .put("goods", goods)
            ).commitNowAllowingStateLoss();
        }
        else if (getIntent().hasExtra("selectedItem") && !TextUtils.isEmpty(getIntent().getStringExtra("selectedItem"))) {
            // The selectedItem value only selects this branch and is not passed on. This fragment
            // receives no sort or list-mode options.
            getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity,
                    new HaoDanKuSelectedItemListFragment()
                        .put("themeColor", themeColor)
                        .put("title", title)
                        .put("showTitleBar", showTitleBar)
                        .put("showBackAction", showBackAction)
                        .put("searchLayoutMode", searchLayoutMode)
            ).commitNowAllowingStateLoss();
        }
        else if (getIntent().hasExtra("subjectHot") && !TextUtils.isEmpty(getIntent().getStringExtra("subjectHot"))) {
            // As with selectedItem, subjectHot only selects the branch; its value is not
            // forwarded.
            getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity,
                    new HaoDanKuSubjectHotListFragment()
                        .put("themeColor", themeColor)
                        .put("title", title)
                        .put("showTitleBar", showTitleBar)
                        .put("showBackAction", showBackAction)
                        .put("searchLayoutMode", searchLayoutMode)
            ).commitNowAllowingStateLoss();
        }
        else if (getIntent().hasExtra("fastBuy") && !TextUtils.isEmpty(getIntent().getStringExtra("fastBuy"))) {
            // The fastBuy, brandContentList and brandInfoList branches differ only in the fixed
            // page address given to the web fragment. None of the search or sort options are
            // passed to a web page.
            getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity,
                    new EasyWebFragment()
                        .put("themeColor", themeColor)
                        .put("title", title)
                        .put("showTitleBar", showTitleBar)
                        .put("showBackAction", showBackAction)
                        .put("url", "https://coupon.example/daogou/hdkFastBuy")
            ).commitNowAllowingStateLoss();
        }
        else if (getIntent().hasExtra("brandContentList") && !TextUtils.isEmpty(getIntent().getStringExtra("brandContentList"))) {
            getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity,
                    new EasyWebFragment()
                            .put("themeColor", themeColor)
                            .put("title", title)
                            .put("showTitleBar", showTitleBar)
                            .put("showBackAction", showBackAction)
                            .put("url", "https://coupon.example/daogou/hdkBrandContentList")
            ).commitNowAllowingStateLoss();
        }
        else if (getIntent().hasExtra("brandInfoList") && !TextUtils.isEmpty(getIntent().getStringExtra("brandInfoList"))) {
            getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity,
                    new EasyWebFragment()
                            .put("themeColor", themeColor)
                            .put("title", title)
                            .put("showTitleBar", showTitleBar)
                            .put("showBackAction", showBackAction)
                            .put("url", "https://coupon.example/daogou/hdkBrandInfoList")
            ).commitNowAllowingStateLoss();
        }
        else if (getIntent().hasExtra("brandGoodsList") && !TextUtils.isEmpty(getIntent().getStringExtra("brandGoodsList"))) {
            // The id extra is appended directly as the id query parameter; brandGoodsList itself
            // only selects the branch.
            String id = getIntent().getStringExtra("id");
            getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity,
                    new EasyWebFragment()
                            .put("themeColor", themeColor)
                            .put("title", title)
                            .put("showTitleBar", showTitleBar)
                            .put("showBackAction", showBackAction)
                            .put("url", "https://coupon.example/daogou/hdkBrandGoodsList?id=" + id)
            ).commitNowAllowingStateLoss();
        }
        else {
            // Fallback when none of the keys above has a value: the general goods list with only
            // the common options.
            getSupportFragmentManager().beginTransaction().replace(R.id.blank_activity,
                    new GoodsListFragment()
                        .put("themeColor", themeColor)
                        .put("title", title)
                        .put("showTitleBar", showTitleBar)
                        .put("showBackAction", showBackAction)
                        .put("searchLayoutMode", searchLayoutMode)
                        .put("sortLayoutMode", sortLayoutMode)
                        .put("goodsListMode", goodsListMode)
            ).commitNowAllowingStateLoss();
        }

    }
}
