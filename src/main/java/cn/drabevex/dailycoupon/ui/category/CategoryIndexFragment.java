/*
 * Shows a two-pane category browser: a vertical list of top-level categories on the left, and on
 * the right a three-column grid of subcategories with a title header and an optional banner.
 * onViewCreated finds the views and wires the adapters. onInitData checks the network and calls
 * onRefresh, which loads the category list and selects its first entry. Tapping a left row calls
 * updateSubCategoryInfo, the one place that moves the selection and refills the right pane. The
 * banner's auto-play is started in onResume and stopped in onPause.
 */
package cn.drabevex.dailycoupon.ui.category;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.drabevex.android.R;
import cn.drabevex.dailycoupon.ui.special.SpecialBannerAdapter;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.EasyFragment;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.entity.result.ApiListResult;
import com.dalviria.easyandroid.util.NetworkUtils;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.view.banner.EasyBannerLayout;
import com.dalviria.easyandroid.view.loadinglayout.LoadingLayout;
import com.dalviria.easyandroid.view.titlebar.TitleBar;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;
import com.dalviria.easyandroid.widget.recyclerview.adapter.SingleTypeAdapter;

import io.reactivex.functions.Consumer;

public class CategoryIndexFragment extends EasyFragment {
    protected TitleBar mTitleBar;
    protected LoadingLayout mLoadingLayout;
    protected RecyclerView mCategoryIndexRecyclerView;
    protected CategoryIndexAdapter mCategoryIndexAdapter;
    protected RecyclerView categoryRecyclerView;
    protected TextView categoryTitleView;
    protected CategoryAdapter categoryAdapter;
    protected EasyBannerLayout topBannerView;

    /**
     * These four keys are the ones onViewCreated reads from getArguments(). "1" for showTitleBar
     * and showBackAction turns the bar and its back button on, and searchLayoutMode is passed to
     * setSearchMode.
     */
    public CategoryIndexFragment() {
        put("title", "");
        put("showTitleBar", "1");
        put("showBackAction", "1");
        put("searchLayoutMode", "1");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.goods_category_fragment, container, false);
    }

    @SuppressLint("InflateParams")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitleBar = ViewUtils.findChildView(view, R.id.titlebar);
        mLoadingLayout = ViewUtils.findChildView(view, R.id.loading_layout);
        mCategoryIndexRecyclerView = ViewUtils.findChildView(view, R.id.goods_category_recyclerview1);
        categoryRecyclerView = ViewUtils.findChildView(view, R.id.goods_category_recyclerview2);

        // 标题栏
        mTitleBar.setTitle(TextUtils.isEmpty(getArguments().getString("title")) ? "" : getArguments().getString("title"));
        mTitleBar.setVisible("1".equals(getArguments().getString("showTitleBar")));
        // A back item is added when showBackAction is "1" or when searchLayoutMode is "2", so mode
        // "2" gets one even when showBackAction is "0".
        if (TextUtils.equals("1", getArguments().getString("showBackAction")) || TextUtils.equals("2", getArguments().getString("searchLayoutMode"))) {
            mTitleBar.addLeftItem(new TitleBar.BackTitleItem(activity));
        }
        // 设置为输入框
        mTitleBar.setSearchMode(getArguments().getString("searchLayoutMode"), new TitleBar.EmptyTitleItem() {
            @Override
            public void onAction(View v) {
                // Opens the search activity with an empty title and an empty parameter string.
                EasyTypeAction.performAction(activity,
                        "",
                        "class",
                        "cn.drabevex.dailycoupon.ui.goods.GoodsSearchActivity",
                        "");
            }
        }).setHint(R.string.goods_search_title_text);

        // 左侧分类
        mCategoryIndexAdapter = new CategoryIndexAdapter(activity);
        mCategoryIndexRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mCategoryIndexRecyclerView.setAdapter(mCategoryIndexAdapter);

        // 右侧子分类
        categoryAdapter = new CategoryAdapter(activity, themeColor, R.layout.goods_category_item_2);
        categoryRecyclerView.setLayoutManager(new GridLayoutManager(activity, 3));
        categoryRecyclerView.setNestedScrollingEnabled(false);
        categoryRecyclerView.setBackgroundResource(R.color.white);
        categoryRecyclerView.setAdapter(categoryAdapter);

        topBannerView = ViewUtils.findChildView(view, R.id.goods_category_banner_layout);
        // Hidden until updateSubCategoryInfo meets a category with top banners.
        topBannerView.setVisibility(View.GONE);
        topBannerView.setRatio(5, 2);
        topBannerView.setEasyBannerAdapter(new SpecialBannerAdapter(activity));

        // Inflated with a null parent because the adapter attaches it as a header, which is why
        // the InflateParams lint check is suppressed. updateSubCategoryInfo later writes the
        // selected category's name into its title view.
        View headerView = LayoutInflater.from(activity).inflate(R.layout.goods_category_header, null);
        categoryTitleView = ViewUtils.findChildView(headerView, R.id.goods_list_mark_title_title);
        categoryTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.easy_text_size_small));
        ViewUtils.setBackgroundColor(headerView, R.id.goods_list_mark_title_layout, Color.parseColor("#FFFFFF"));
        categoryAdapter.addHeaderView(headerView);
    }

    @Override
    public void onInitData() {
        // Without a network an error is shown whose retry calls onInitData again, so each retry
        // checks the network afresh.
        if (NetworkUtils.isNetworkAvailable(activity)) {
            mLoadingLayout.showLoading("");
            onRefresh();
        } else {
            mLoadingLayout.showError(getString(R.string.tips_no_network), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInitData();
                }
            });
        }
    }

    @SuppressLint("CheckResult")
    public void onRefresh() {
        // Stops here once the activity is finishing, so no request starts after the screen is
        // left.
        if (IntentUtils.isActivityFinished(activity)) {
            return;
        }
        CategoryApi.getCategoryList(activity)
                .observeToEasyList(CategoryIndex.class)
                .subscribe(new Consumer<ApiListResult<CategoryIndex>>() {
                    @Override
                    public void accept(ApiListResult<CategoryIndex> result) throws Exception {
                        mLoadingLayout.hide();
                        mCategoryIndexAdapter.setItems(result.data);
                        // Every load selects the first category. An empty list leaves both
                        // sides empty.
                        if (result.data.size() > 0) {
                            updateSubCategoryInfo(0, result.data.get(0));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull Throwable throwable) throws Exception {
                        // The error text is the throwable's message. Retry goes through
                        // onInitData, so the loading view and the network check come back first.
                        mLoadingLayout.showError(throwable.getMessage(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onInitData();
                            }
                        });
                    }
                });
    }

    /**
     * position must be categoryIndex's index in the left adapter, or the highlighted row and the
     * right-pane content will disagree. The steps run in this order: highlight, scroll, header
     * title, subcategory grid, then banner.
     */
    public void updateSubCategoryInfo(int position, CategoryIndex categoryIndex) {
        mCategoryIndexAdapter.setSelectedIndex(position);
        mCategoryIndexRecyclerView.smoothScrollToPosition(position);
        categoryTitleView.setText(categoryIndex.getCategoryName());
        categoryAdapter.setItems(categoryIndex.getSubList());
        // Any exception from the banner calls is swallowed, so a banner problem cannot undo the
        // selection, title and grid already set above.
        try {
            if(categoryIndex.getTopBannerList() != null && categoryIndex.getTopBannerList().size() > 0) {
                topBannerView.setVisibility(View.VISIBLE);
                topBannerView.setItems(categoryIndex.getTopBannerList());
                // Uses the same 3000 interval that onResume restarts it with.
                topBannerView.startAutoPlay(3000);
            } else {
                topBannerView.setVisibility(View.GONE);
                // With no banners the items are cleared and play is stopped, so the previous
                // category's banners do not keep cycling while hidden.
                topBannerView.setItems(null);
                topBannerView.stopAutoPlay();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The field is assigned only in onViewCreated, so it is checked for null before use;
        // onPause does the same.
        if(topBannerView != null) {
            topBannerView.startAutoPlay(3000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(topBannerView != null) {
            topBannerView.stopAutoPlay();
        }
    }

    class CategoryIndexAdapter extends SingleTypeAdapter<CategoryIndex> {
        /**
         * Starts at 0, so the first row is drawn as selected even before onRefresh calls
         * updateSubCategoryInfo.
         */
        private int selectedIndex;

        public CategoryIndexAdapter(EasyActivity activity) {
            super(activity, R.layout.goods_category_index_item);
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
            // Rebinds every row, not just two, so the old row loses its highlight and the new one
            // gains it.
            notifyDataSetChanged();
        }

        public CategoryIndex getSelectedItem() {
            return getItem(selectedIndex);
        }

        @Override
        public void convert(BannerIndicatorViewHolder holder, final CategoryIndex categoryIndex, final int position) {
            if (categoryIndex != null) {
                holder.setText(R.id.goods_category_index_item_text, categoryIndex.getCategoryName());
                // The selected row gets white text on the round action background. Other rows get
                // the item text colour and background 0, which clears a highlight left on a
                // recycled view.
                holder.setTextColor(R.id.goods_category_index_item_text, selectedIndex == position ? R.color.white : R.color.easy_item_text);
                holder.getView(R.id.goods_category_index_item_text).setBackgroundResource(selectedIndex == position ? R.drawable.easy_button_action_round_selector : 0);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is captured at bind time and handed to the fragment, which
                        // moves the selection and refills the right pane.
                        updateSubCategoryInfo(position, categoryIndex);
                    }
                });
            }
        }
    }
}
