/*
 * Lets the user search goods by keyword and pick one, which is returned to the caller as the JSON
 * extra "goods". The title-bar search icon, the keyboard search action and a pull-to-refresh all
 * call onRefresh, which loads page 1. onLoad requests the next page, using the page count stored
 * in the adapter. Every result, success or failure, passes through onEventMainThread. It stores
 * totalPage and mamaBeginItemId from the response extra in the adapter before handing the list to
 * showResult. With an empty search box, no request is sent and all loading indicators are cleared.
 */
package cn.drabevex.android.circle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drabevex.android.R;
import cn.drabevex.android.sharetoken.ShareTokenActivity;
import cn.drabevex.dailycoupon.ui.goods.Goods;
import cn.drabevex.dailycoupon.ui.goods.GoodsRequests;
import cn.drabevex.dailycoupon.ui.goods.GoodsTextFormatter;

import com.google.gson.JsonObject;
import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.dialog.LoadingDialogFragment;
import com.dalviria.easyandroid.entity.result.ApiListResult;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.util.json.JsonUtils;
import com.dalviria.easyandroid.util.NetworkUtils;
import com.dalviria.easyandroid.helper.text.ShareTextBuilder;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;
import com.dalviria.easyandroid.widget.recyclerview.adapter.SingleTypeAdapter;
import com.dalviria.easyandroid.share2.Analytics;
import com.dalviria.easyandroid.view.loadinglayout.LoadingLayout;
import com.dalviria.easyandroid.view.swiperefreshlayout.LoadListener;
import com.dalviria.easyandroid.view.swiperefreshlayout.RefreshLayout;
import com.dalviria.easyandroid.view.titlebar.TitleBar;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

/**
 * 圈子商品选择,搜索商品后选指定商品
 */

public class CircleGoodsChooseActivity extends ShareTokenActivity implements SwipeRefreshLayout.OnRefreshListener, LoadListener, TextWatcher {
    private LoadingLayout mLoadingLayout;
    private RefreshLayout mRefreshLayout;
    private TitleBar mTitleBar;
    private RecyclerView mRecyclerView;
    private EditText searchView;
    /**
     * Holds the paging state (page, total pages) and the highlighted row.
     */
    private GoodsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_list_recyclerview_activity);

        mTitleBar = (TitleBar) ViewUtils.findActivityView(this, R.id.titlebar);
        mLoadingLayout = (LoadingLayout) ViewUtils.findActivityView(this, R.id.loading_layout);
        mRefreshLayout = (RefreshLayout) ViewUtils.findActivityView(this, R.id.refresh_layout);
        mRecyclerView = (RecyclerView) ViewUtils.findActivityView(this, R.id.swipe_target);

        mTitleBar.addRightItem(new TitleBar.BaseTitleItem(R.drawable.ic_action_search) {
            @Override
            public void onAction(View v) {
                // Shows the spinner first, because onRefresh itself only opens a loading dialog.
                mRefreshLayout.setRefreshing(true);
                onRefresh();
            }
        });
        String searchLayoutMode = getIntent().getStringExtra("searchLayoutMode");
        // A missing or empty mode falls back to "2", and only mode "2" gets a back button.
        if (TextUtils.isEmpty(searchLayoutMode)) {
            searchLayoutMode = "2";
        }
        if (TextUtils.equals(searchLayoutMode, "2")) {
            mTitleBar.addLeftItem(new TitleBar.BackTitleItem(this));
        }
        // setSearchMode turns the title bar into a search field and returns its EditText.
        searchView = mTitleBar.setSearchMode(searchLayoutMode, null);
        // Top and bottom padding become zero, and the right padding is doubled.
        searchView.setPadding(searchView.getPaddingLeft(), 0, searchView.getPaddingRight() * 2, 0);
        searchView.addTextChangedListener(this);
        searchView.setHint("");
        searchView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        searchView.setCursorVisible(true);
        // The tag under key R.string.app_name starts at "0"; afterTextChanged sets it back to "0"
        // whenever the field is emptied.
        searchView.setTag(R.string.app_name, "0");
        // Places the cursor after any text already in the field.
        searchView.setSelection(searchView.getText().length());
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed. Other actions return false, so their default
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mRefreshLayout.setRefreshing(true);
                    onRefresh();
                    return true;
                }
                return false;
            }
        });

        mAdapter = new GoodsAdapter(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.setOnRefreshListener(this);
        // Registers this activity as the LoadListener, whose onLoad fetches the following pages.
        mRefreshLayout.bindRecyclerView(mRecyclerView, this);
    }

    public void onEventMainThread(ApiListResult<Goods> apiResult, int page) {
        if (IntentUtils.isActivityFinished(this)) {
            return;
        }
        // Closes the loading dialog that onRefresh opened, on both success and failure.
        LoadingDialogFragment.dismissCurrent(this);
        if (page == 1) {
            // A new first page clears the begin item id, which also resets selectedPosition to -1.
            // The highlight is therefore found again in the fresh results. Later pages keep it.
            mAdapter.setBeginItemId("");
        }
        // The instanceof test already rules out null, so the cast is only made on a JsonObject.
        if ((apiResult.extra != null) && (apiResult.extra instanceof JsonObject)) {
            JsonObject data = (JsonObject) apiResult.extra;
            if ((data != null) && (data.has("totalPage"))) {
                // Stored so that the next onLoad can send it with the request.
                mAdapter.setTotalPage(data.get("totalPage").getAsInt());
            }
            // Only a non-empty id replaces the stored one; an empty value keeps the previous id.
            if ((data != null) && (data.has("mamaBeginItemId")) && (!TextUtils.isEmpty(data.get("mamaBeginItemId").getAsString()))) {
                mAdapter.setBeginItemId(data.get("mamaBeginItemId").getAsString());
            }
        }
        // The page number tells showResult which page this result belongs to.
        mAdapter.showResult(this, mLoadingLayout, mRefreshLayout, mRecyclerView, apiResult.code, apiResult.message, apiResult.data, page, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInitData();
            }
        });
    }

    @Override
    public void onInitData() {
        if (NetworkUtils.isNetworkAvailable(this)) {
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

    /**
     * Fetches the next page (current page plus one) and passes the known total page count. The
     * callbacks report the page the request was made for.
     */
    @Override
    public void onLoad() {
        if (IntentUtils.isActivityFinished(this)) {
            return;
        }
        if ((searchView != null) && (!TextUtils.isEmpty(searchView.getText()))) {
            // With the adapter on page 2, page 3 is requested. page is captured as final, so both
            // callbacks report the page that was asked for.
            final int page = mAdapter.getPage() + 1;
            GoodsRequests.buildGoodsSearchPost(this, "", "coupon", "", searchView.getText().toString(), mAdapter.getPageSize(), page, mAdapter.getTotalPage()).observeToEasyList(Goods.class).subscribe(new Consumer<ApiListResult<Goods>>() {
                @Override
                public void accept(@NonNull ApiListResult<Goods> listApiResult) throws Exception {
                    onEventMainThread(listApiResult, page);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(@NonNull Throwable throwable) throws Exception {
                    onEventMainThread(new ApiListResult<Goods>(-1, throwable.getMessage(), null, null), page);
                }
            });
        } else {
            // With no query, the request is skipped and every loading indicator is cleared.
            mLoadingLayout.hide();
            mRefreshLayout.setRefreshing(false);
            mRefreshLayout.setLoading(false);
            LoadingDialogFragment.dismissCurrent(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        if (IntentUtils.isActivityFinished(this)) {
            return;
        }
        if ((searchView != null) && (!TextUtils.isEmpty(searchView.getText()))) {
            // This dialog is dismissed in onEventMainThread or when the query is empty.
            LoadingDialogFragment.newInstance().show(this);

            // A fresh search always asks for page 1 with a total of 1, because the real total is
            // not known until the response arrives.
            GoodsRequests.buildGoodsSearchPost(this, "", "coupon", "", searchView.getText().toString(), mAdapter.getPageSize(), 1, 1).observeToEasyList(Goods.class).subscribe(new Consumer<ApiListResult<Goods>>() {
                @Override
                public void accept(@NonNull ApiListResult<Goods> listApiResult) throws Exception {
                    onEventMainThread(listApiResult, 1);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(@NonNull Throwable throwable) throws Exception {
                    onEventMainThread(new ApiListResult<Goods>(-1, throwable.getMessage(), null, null), 1);
                }
            });
        } else {
            mLoadingLayout.hide();
            mRefreshLayout.setRefreshing(false);
            mRefreshLayout.setLoading(false);
            LoadingDialogFragment.dismissCurrent(this);
        }
    }

    class GoodsAdapter extends SingleTypeAdapter<Goods> {
        /**
         * Page count read from the last response's extra; onLoad passes it back to the server.
         */
        private int totalPage;
        /**
         * Row showing the highlight mark, or -1 while no row has matched yet.
         */
        private int selectedPosition;
        private String beginItemId;
        private EasyActivity activity;

        public GoodsAdapter(EasyActivity mActivity) {
            super(mActivity, R.layout.circle_goods_choose_item);
            activity = mActivity;
        }

        public void setTotalPage(int pages) {
            totalPage = pages;
        }

        public int getTotalPage() {
            return totalPage;
        }

        /**
         * Resets the highlight together with the id, so the next bind can match a new row.
         */
        public void setBeginItemId(String beginItemId) {
            this.beginItemId = beginItemId;
            selectedPosition = -1;
        }

        @Override
        public void convert(BannerIndicatorViewHolder viewHolder, final Goods m, final int position) {
            if (m != null) {
                // Only the first image is loaded. When there is no image, the loader is not called
                // for this row.
                if ((m.getImg() != null) && (m.getImg().size() > 0)) {
                    ImageLoader.with(activity).load(m.getImg().get(0)).placeholder(R.drawable.image_default).into((ImageView) viewHolder.getView(R.id.circle_goods_choose_item_logo));
                }
                // The first bound row whose item id equals beginItemId and whose source is
                // "alimama" becomes selected, and it stays selected until setBeginItemId runs. For
                // example, if the row at position 3 matches, selectedPosition becomes 3 and only
                // that row shows the mark.
                if (selectedPosition == -1 && TextUtils.equals(m.getItemId(), beginItemId) && TextUtils.equals(m.getItemFrom(), "alimama")) {
                    selectedPosition = position;
                }
                // Visibility is set on every bind, so a recycled row loses any mark left from an
                // earlier position.
                viewHolder.setVisible(R.id.goods_search_list_mark_title, selectedPosition == position);
                // The title is built in order: market type span, presale span, activity type span,
                // then the plain goods name.
                viewHolder.setText(R.id.circle_goods_choose_item_goods_name, GoodsTextFormatter.buildMarketTypeSpan(activity, m));
                viewHolder.appendText(R.id.circle_goods_choose_item_goods_name, GoodsTextFormatter.buildPresaleSpan(activity, m));
                viewHolder.appendText(R.id.circle_goods_choose_item_goods_name, GoodsTextFormatter.buildActivityTypeSpan(activity, m));
                viewHolder.appendText(R.id.circle_goods_choose_item_goods_name, m.getGoodsName());
                // The description reads: price label, a coloured "￥", the final price in colour at
                // 18dp, a space, then the formatted coupon text in the same colour.
                viewHolder.setText(R.id.circle_goods_choose_item_goods_desc, new ShareTextBuilder(GoodsTextFormatter.getPriceLabel(activity, m))
                        .appendWithSpans("￥",
                                new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.easy_action_color)))
                        .appendWithSpans(GoodsTextFormatter.formatFinalPrice(m),
                                new AbsoluteSizeSpan(18, true),
                                new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.easy_action_color)))
                        .append(" ")
                        .appendWithSpans(String.format(activity.getString(R.string.goods_list_item_tips_coupon_info), GoodsTextFormatter.formatPrice(m.getCouponValue())),
                                new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.easy_action_color))));

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignores a quick second tap, so the result is not set and finish is not
                        // called twice.
                        if (ClickGuard.isFastDoubleClick()) {
                            return;
                        }
                        Analytics.onEvent(activity, "CIRCLE_GOODS_CHOOSE_ITEM", "CIRCLE_GOODS_CHOOSE_ITEM");
                        // The whole Goods object is serialised to JSON for the caller.
                        setResult(RESULT_OK, new Intent().putExtra("goods", JsonUtils.toJson(m)));
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Empty because TextWatcher requires it; only afterTextChanged acts.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Clearing the field resets the tag to "0" but does not start a request.
        if (s.length() <= 0) {
            searchView.setTag(R.string.app_name, "0");
        }
    }
}
