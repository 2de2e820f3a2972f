/*
 * Shows one category's coupon goods in the shared paged goods list. It adds a banner header and a
 * category-grid header when a list response carries them. onLoad and onRefresh fetch pages by
 * categoryId and route both results and errors through onEventMainThread, which reads the
 * response's extra JSON object for the headers and then lets the base list handle the goods. Each
 * header is added once, the first time its data arrives. The banner's auto-play follows onResume
 * and onPause.
 */
package cn.drabevex.dailycoupon.ui.category;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import cn.drabevex.android.R;
import cn.drabevex.dailycoupon.ui.goods.Goods;
import cn.drabevex.dailycoupon.ui.goods.GoodsListFragment;
import cn.drabevex.dailycoupon.ui.special.Special;
import cn.drabevex.dailycoupon.ui.special.SpecialBannerAdapter;

import com.google.gson.JsonObject;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.entity.result.ApiListResult;
import com.dalviria.easyandroid.util.json.JsonUtils;
import com.dalviria.easyandroid.util.NetworkUtils;
import com.dalviria.easyandroid.view.banner.EasyBannerLayout;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.util.List;

public class CategoryGoodsListFragment extends GoodsListFragment {
    protected String categoryId;

    protected View categoryView;
    protected RecyclerView categoryRecyclerView;
    protected CategoryAdapter categoryAdapter;

    protected EasyBannerLayout topBannerView;

    public CategoryGoodsListFragment() {
        // categoryId is still null while the constructor runs, so both defaults are empty strings;
        // the real id is read from the arguments in onViewCreated.
        put("categoryType", "");
        put("categoryId", !TextUtils.isEmpty(categoryId) ? categoryId : "");
    }

    @Override
    public void onEventMainThread(ApiListResult<Goods> event, int pageIndex) {
        // Headers are updated before the base class handles the goods, the banner first and then
        // the category grid.
        if (event.extra != null && event.extra instanceof JsonObject) {
            JsonObject payload = (JsonObject) event.extra;

            updateTopBannerView(payload);
            updateCategoryView(payload);
        }
        super.onEventMainThread(event, pageIndex);
    }

    @Override
    @SuppressLint("CheckResult")
    public void onLoad() {
        // Without a network no request is made and no result is delivered.
        if (!NetworkUtils.isNetworkAvailable(activity)) return;

        // The next page is one past the adapter's current page. The same page number is passed on
        // success and on failure, so the base list applies either result to that page.
        final int page = mAdapter.getPage() + 1;
        CategoryApi.getCategoryGoodsList(activity, "coupon", sortType, categoryId, mAdapter.getPageSize(), page).observeToEasyList(Goods.class).subscribe(new Consumer<ApiListResult<Goods>>() {
            @Override
            public void accept(@NonNull ApiListResult<Goods> event) throws Exception {
                onEventMainThread(event, page);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable error) throws Exception {
                // A failure becomes a result with code -1, the error message and no data, so
                // errors go through the same handler as responses.
                onEventMainThread(new ApiListResult<>(-1, error.getMessage(), null, null), page);
            }
        });
    }

    @Override
    @SuppressLint("CheckResult")
    public void onRefresh() {
        if (!NetworkUtils.isNetworkAvailable(activity)) return;

        CategoryApi.getCategoryGoodsList(activity, "coupon", sortType, categoryId, mAdapter.getPageSize(), 1).observeToEasyList(Goods.class).subscribe(new Consumer<ApiListResult<Goods>>() {
            @Override
            public void accept(@NonNull ApiListResult<Goods> event) throws Exception {
                onEventMainThread(event, 1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable error) throws Exception {
                onEventMainThread(new ApiListResult<>(-1, error.getMessage(), null, null), 1);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (topBannerView != null) {
            topBannerView.startAutoPlay(3000L);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the pull-to-refresh indicator when the fragment leaves the foreground.
        mRefreshLayout.setRefreshing(false);

        if (topBannerView != null) {
            topBannerView.stopAutoPlay();
        }
    }

    @Override
    public void onViewCreated(@android.support.annotation.NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments replace the empty constructor default, so requests use the category the pager
        // passed in.
        categoryId = getArguments().getString("categoryId");

        topBannerView = new EasyBannerLayout(activity);
        topBannerView.setRatio(5, 2);
        topBannerView.setEasyBannerAdapter(new SpecialBannerAdapter(activity));

        categoryView = LayoutInflater.from(activity).inflate(R.layout.goods_list_category_layout, mRecyclerView, false);
        categoryAdapter = new CategoryAdapter(activity, themeColor);
        categoryRecyclerView = ViewUtils.findChildView(categoryView, R.id.goods_list_category_recyclerview);
        // Five categories per row. Nested scrolling is off so the grid, placed in the goods list
        // as a header, does not act as a separate nested scroller.
        categoryRecyclerView.setLayoutManager(new GridLayoutManager(activity, 5));
        categoryRecyclerView.setNestedScrollingEnabled(false);
        categoryRecyclerView.setBackgroundResource(R.color.white);
        categoryRecyclerView.setAdapter(categoryAdapter);

        if (TextUtils.equals(getArguments().getString("categoryType"), "1")) {
            categoryRecyclerView.setAdapter(categoryAdapter);
        }
    }

    public void updateTopBannerView(JsonObject payload) {
        if (payload == null || !payload.has("topBannerList") || !payload.get("topBannerList").isJsonArray()) {
            return;
        }
        try {
            List<Special> bannerList = JsonUtils.fromJsonList(payload.get("topBannerList"), Special.class);
            if (bannerList != null && bannerList.size() > 0) {
                // The header is added only while the banner holds no items, so later pages
                // carrying the list again replace the items without adding a second header. An
                // empty list or a parse failure leaves the banner as it was.
                if (topBannerView.getEasyBannerAdapter().getItems().size() <= 0) {
                    mAdapter.addHeaderView(topBannerView);
                }
                topBannerView.setItems(bannerList);
                topBannerView.startAutoPlay(3000L);
            }
        } catch (Exception e) {
        }
    }

    public void updateCategoryView(JsonObject payload) {
        if (payload == null || !payload.has("categoryList") || !payload.get("categoryList").isJsonArray()) {
            return;
        }
        try {
            List<Category> categoryList = JsonUtils.fromJsonList(payload.get("categoryList"), Category.class);
            if (categoryList != null && categoryList.size() > 0) {
                // Same once-only header rule as the banner, keyed on the category adapter being
                // empty.
                if (categoryAdapter.getItems().size() <= 0) {
                    mAdapter.addHeaderView(categoryView);
                }
                categoryAdapter.setItems(categoryList, 10);
            }
        } catch (Exception e) {
        }
    }
}
