/*
 * Shows search results for a query taken from the fragment arguments, loading them page by page
 * through GoodsRequests.buildGoodsSearchPost and sending every success or failure into
 * onEventMainThread. That handler sets paging, the mark item, click mode and rank limit on the
 * GoodsSearchAdapter from the response's extra JSON, and on the first response with sort tabs
 * installs an in-list sort header plus a pinned copy. Two filter toggles exist in both bars, kept
 * in step, and each tap refreshes from page 1. The title bar can share the current results through
 * a shortened link or return to the search screen.
 */
package cn.drabevex.dailycoupon.ui.goods;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.drabevex.android.R;
import cn.drabevex.android.alimama.AliMamaShareHelper;
import cn.drabevex.android.shorturl.ShortUrl;
import cn.drabevex.android.shorturl.ShortUrlApi;

import com.google.gson.JsonObject;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.ServerUrls;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.dialog.LoadingDialogFragment;
import com.dalviria.easyandroid.entity.result.ApiListResult;
import com.dalviria.easyandroid.entity.result.ApiObjectResult;
import com.dalviria.easyandroid.util.text.UrlEncodeUtils;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.util.json.JsonUtils;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.http.EasyHttpCookie;
import com.dalviria.easyandroid.util.res.DimenUtils;
import com.dalviria.easyandroid.view.titlebar.TitleBar;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.util.List;

/**
 * Search results list. Each request combines the two filter toggles, the sort type, the search
 * text and the adapter's page size, page and total page.
 */
public class GoodsSearchListFragment extends GoodsListFragment {

    /**
     * Created at the end of onViewCreated, so it is null before that runs.
     */
    protected GoodsSearchAdapter mSearchAdapter;
    /**
     * Query text, read from the arguments in onViewCreated and sent with every search request.
     */
    protected String searchInfo;
    /**
     * Long share link built by the share action, replaced by its short form when shortening
     * succeeds; onActivityResult reuses whatever value it last held.
     */
    protected String shareUrl;
    protected TextView topFilterCoupon;
    protected TextView topFilterTmall;
    protected TextView filterCoupon;
    protected TextView filterTmall;

    public GoodsSearchListFragment() {
        // searchInfo is still null while the constructor runs, so an empty string is stored here;
        // the real query is read later from the arguments.
        put("searchLayoutMode", "2");
        put("searchInfo", TextUtils.isEmpty(searchInfo) ? "" : searchInfo);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the share request comes back OK, the current items are shared with the link from
        // the last share action; an empty list shares nothing.
        if (requestCode == AliMamaShareHelper.REQUEST_CODE_SHARE_GOODS_LIST && resultCode == Activity.RESULT_OK) {
            if(mSearchAdapter != null && mSearchAdapter.getItems().size() > 0) {
                AliMamaShareHelper.shareGoodsList(activity, "", shareUrl, mSearchAdapter.getItems());
            }
        }
    }

    @Override
    public void updateSortTabLayout(JsonObject jsonObject) {
        // Nothing is done when the sort layout mode is '0' or the response has no sortTabList
        // array.
        if(TextUtils.equals(sortLayoutMode, "0") ||  jsonObject == null || !jsonObject.has("sortTabList") || !jsonObject.get("sortTabList").isJsonArray()) {
            return;
        }
        try {
            List<GoodsSortTab> sort = JsonUtils.fromJsonList(jsonObject.get("sortTabList"), GoodsSortTab.class);
            // sortTabList is only empty until the first successful parse, so the header, scroll
            // listener and tabs are set up once even though every page response passes through
            // here.
            if (sort != null && sort.size() > 0 && sortTabList.size() <= 0) {
                sortTabList = sort;
                mSearchAdapter.addHeaderView(sortView);
                sortView.setVisibility(View.VISIBLE);

                // Show the pinned sort bar only once the sort header has scrolled out of view
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(@android.support.annotation.NonNull RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                        if (layoutManager != null && layoutManager instanceof LinearLayoutManager) {
                            int temp = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                            // Visibility is only checked when the first visible position changes,
                            // not on every scroll step.
                            if(firstVisibleItemPosition != temp) {
                                firstVisibleItemPosition = temp;
                                // Example: with a header count of 2 the threshold is 1; while
                                // position 0 is the first visible row the pinned bar is hidden,
                                // and from position 1 on it is shown.
                                if(firstVisibleItemPosition < mSearchAdapter.getHeaderCount() - 1 && mTopSortView.getVisibility() == View.VISIBLE) {
                                    mTopSortView.setVisibility(View.GONE);
                                }
                                if(firstVisibleItemPosition >= mSearchAdapter.getHeaderCount() - 1 && mTopSortView.getVisibility() != View.VISIBLE) {
                                    mTopSortView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                });

                mTopSortTabLayout.removeAllTabs();
                sortTabLayout.removeAllTabs();
                // Both layouts get the same tabs in the same order with the same tags, so a
                // position in one matches the other; a missing text or tag becomes an empty
                // string.
                for (GoodsSortTab goodsSortTab : sort) {
                    String text = TextUtils.isEmpty(goodsSortTab.getText()) ? "" : goodsSortTab.getText();
                    String tag = TextUtils.isEmpty(goodsSortTab.getTag()) ? "" : goodsSortTab.getTag();
                    mTopSortTabLayout.addTab(mTopSortTabLayout.newTab().setTag(tag).setText(text));
                    sortTabLayout.addTab(sortTabLayout.newTab().setTag(tag).setText(text));
                }
                // Re-applies the stored selectTabPosition to the newly built pinned tabs.
                onTabSelected(mTopSortTabLayout.getTabAt(selectTabPosition));
            }
        } catch (Exception e) {
            // malformed sort tabs are ignored
        }

    }

    @Override
    public void onEventMainThread(ApiListResult<Goods> result, int page) {
        // Results can arrive after the fragment is detached; they are dropped then.
        if(!this.isAdded()) {
            return;
        }
        if(page == 1) {
            // A first page clears the mark item; a mamaBeginItemId in the same response sets it
            // again just below.
            mSearchAdapter.resetMarkItem("");
        }
        if(result.extra != null && result.extra instanceof JsonObject) {
            JsonObject jsonObject = (JsonObject) result.extra;
            if(jsonObject != null && jsonObject.has("totalPage")) {
                mSearchAdapter.setTotalPage(jsonObject.get("totalPage").getAsInt());
            }
            if(jsonObject != null && jsonObject.has("mamaBeginItemId") && !TextUtils.isEmpty(jsonObject.get("mamaBeginItemId").getAsString())) {
                mSearchAdapter.resetMarkItem(jsonObject.get("mamaBeginItemId").getAsString());
            }
            // Runs on every response, but builds tabs only the first time tab data arrives.
            updateSortTabLayout(jsonObject);
        }
        if(result.extra != null && result.extra instanceof JsonObject) {
            JsonObject jsonObject = (JsonObject) result.extra;
            if(jsonObject != null && jsonObject.has("openClickUrl")) {
                mSearchAdapter.setClickMode(jsonObject.get("openClickUrl").getAsInt());
            }
            if(jsonObject != null && jsonObject.has("rankingNum")) {
                mSearchAdapter.setRankLimit(jsonObject.get("rankingNum").getAsInt());
            }
        }
        // Error results reach here too, with code -1 from the request's error handler; the click
        // listener lets the shown error retry through onInitData.
        mSearchAdapter.showResult(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, result.code, result.message, result.data, page, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInitData();
            }
        });
    }

    @Override
    @SuppressLint("CheckResult")
    public void onLoad() {
        if (IntentUtils.isActivityFinished(activity)) {
            return;
        }
        // The next page is one past the adapter's current page, and the total page learned from
        // earlier responses is sent with it.
        final int page = mSearchAdapter.getPage() + 1;
        // Filter values come from the pinned toggles: Tmall sends '1' or '0', coupon sends
        // 'coupon' or 'all'.
        GoodsRequests.buildGoodsSearchPost(activity, topFilterTmall.isSelected() ? "1" : "0", topFilterCoupon.isSelected() ? "coupon" : "all",
                sortType, searchInfo, mSearchAdapter.getPageSize(), page, mSearchAdapter.getTotalPage()).observeToEasyList(Goods.class)
                .subscribe(new Consumer<ApiListResult<Goods>>() {
                    @Override
                    public void accept(@NonNull ApiListResult<Goods> result) throws Exception {
                        onEventMainThread(result, page);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        // Failures become a result with code -1 and the throwable's message, so
                        // they are shown through the same path as server errors.
                        onEventMainThread(new ApiListResult<Goods>(-1, throwable.getMessage(), null, null), page);
                    }
                });
    }

    @Override
    @SuppressLint("CheckResult")
    public void onRefresh() {
        if (IntentUtils.isActivityFinished(activity)) {
            return;
        }
        // A refresh always requests page 1 with total page 1.
        GoodsRequests.buildGoodsSearchPost(activity, topFilterTmall.isSelected() ? "1" : "0", topFilterCoupon.isSelected() ? "coupon" : "all",
                sortType, searchInfo, mSearchAdapter.getPageSize(), 1, 1).observeToEasyList(Goods.class)
                .subscribe(new Consumer<ApiListResult<Goods>>() {
                    @Override
                    public void accept(@NonNull ApiListResult<Goods> result) throws Exception {
                        onEventMainThread(result, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        onEventMainThread(new ApiListResult<Goods>(-1, throwable.getMessage(), null, null), 1);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // mSearchAdapter is null until onViewCreated has run.
        if (mSearchAdapter != null) {
            mSearchAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(@android.support.annotation.NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read here before any request is made, since onLoad and onRefresh send this value.
        searchInfo = getArguments().getString("searchInfo");
        mTitleBar.addRightItem(new TitleBar.BaseTitleItem(R.drawable.ic_action_share) {
            @Override
            public void onAction(View v) {
                if(mSearchAdapter.getItems() != null && mSearchAdapter.getItems().size() > 0) {
                    // The link carries the userId cookie for the server URL, the tool key and the
                    // UTF-8 URL-encoded query.
                    shareUrl = EasyHttp.getUrl(activity, AliMamaShareHelper.getGoodsSearchShareUrl(activity))
                            .param("uid", EasyHttpCookie.getCookie(ServerUrls.getServerUrl(activity), "userId"))
                            .param("toolKey", AliMamaShareHelper.getToolKey(activity))
                            .param("searchInfo", UrlEncodeUtils.encode(searchInfo, "UTF-8"))
                            .toString();

                    LoadingDialogFragment.newInstance().show(activity);
                    ShortUrlApi.shortenUrl(activity, shareUrl, new Consumer<ApiObjectResult<ShortUrl>>() {
                        @Override
                        public void accept(ApiObjectResult<ShortUrl> result) throws Exception {
                            LoadingDialogFragment.dismissCurrent(activity);
                            // If shortening fails, the long link is shared instead.
                            if (result.code == 0) {
                                shareUrl = result.data.getShortUrl();
                            }
                            AliMamaShareHelper.shareGoodsList(activity, "", shareUrl, mSearchAdapter.getItems());
                        }
                    });
                }
            }
        });

        mTitleBar.setTitle(TextUtils.isEmpty(getArguments().getString("title")) ? "" : getArguments().getString("title"));
        // The title bar shows only when showTitleBar is exactly '1'.
        mTitleBar.setVisible(TextUtils.equals(getArguments().getString("showTitleBar"), "1"));
        // A back item is added when showBackAction is '1' or the search layout mode argument is
        // '2'.
        if(TextUtils.equals(getArguments().getString("showBackAction"), "1") || TextUtils.equals(getArguments().getString("searchLayoutMode"), "2")) {
            mTitleBar.addLeftItem(new TitleBar.BackTitleItem(activity));
        }
        EditText editText = mTitleBar.setSearchMode(getArguments().getString("searchLayoutMode"), new TitleBar.EmptyTitleItem() {
            @Override
            public void onAction(View v) {
                // Tapping the search field reopens the search screen with the current query, using
                // FLAG_ACTIVITY_CLEAR_TOP, and then finishes this activity.
                Intent intent = new Intent();
                intent.setClassName(activity.getPackageName(), EasyTypeAction.resolveLocalizedText(activity, "cn.drabevex.dailycoupon.ui.goods.GoodsSearchActivity"));
                activity.startActivity(intent.putExtra("searchInfo", searchInfo).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                activity.finish();
            }
        });
        editText.setHint(R.string.goods_search_title_text);
        editText.setText(TextUtils.isEmpty(searchInfo) ? "" : searchInfo);

        // This copy, inflated into the pinned bar, holds the filter state read by onLoad and
        // onRefresh. The copy in the in-list sort header passes its taps here and shows the same
        // state.
        View topFilterView = LayoutInflater.from(activity).inflate(R.layout.goods_list_filter_layout, (ViewGroup) mTopSortView, true);
        topFilterCoupon = (TextView) ViewUtils.findChildView(topFilterView, R.id.goods_list_filter_coupon);
        topFilterTmall = (TextView) ViewUtils.findChildView(topFilterView, R.id.goods_list_filter_tmall);
        // Each tap picks the colour from the state before toggling: a selected filter goes back to
        // the item text colour, an unselected one turns white; the in-list copy then takes the
        // same colour and state.
        topFilterCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TextView)v).setTextColor(ContextCompat.getColor(activity, v.isSelected() ? R.color.easy_item_text : R.color.white));
                v.setSelected(!v.isSelected());
                filterCoupon.setTextColor(((TextView)v).getCurrentTextColor());
                filterCoupon.setSelected(v.isSelected());
                // The spinner is turned on here because onRefresh is called directly rather than
                // by a pull gesture.
                mRefreshLayout.setRefreshing(true);
                onRefresh();
            }
        });
        // Same toggle, mirror and refresh steps as the coupon filter, for the Tmall filter.
        topFilterTmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TextView)v).setTextColor(ContextCompat.getColor(activity, v.isSelected() ? R.color.easy_item_text : R.color.white));
                v.setSelected(!v.isSelected());
                filterTmall.setTextColor(((TextView)v).getCurrentTextColor());
                filterTmall.setSelected(v.isSelected());
                mRefreshLayout.setRefreshing(true);
                onRefresh();
            }
        });
        View filterView = LayoutInflater.from(activity).inflate(R.layout.goods_list_filter_layout, (ViewGroup) sortView, true);
        filterCoupon = (TextView) ViewUtils.findChildView(filterView, R.id.goods_list_filter_coupon);
        filterTmall = (TextView) ViewUtils.findChildView(filterView, R.id.goods_list_filter_tmall);
        filterCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwarding the tap keeps one source of filter state and one refresh per tap.
                topFilterCoupon.performClick();
            }
        });
        filterTmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topFilterTmall.performClick();
            }
        });

        // Adapter mode comes from the goodsListMode argument; the listeners above read
        // mSearchAdapter only when they run, so creating it here is enough.
        mSearchAdapter = new GoodsSearchAdapter(activity, getArguments().getString("goodsListMode"));
        mRecyclerView.setAdapter(mSearchAdapter);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.bindRecyclerView(mRecyclerView, this);
        // Moves the refresh spinner's start and end offsets to 80 dp and 100 dp.
        mRefreshLayout.setProgressViewOffset(false, DimenUtils.dpToPx(activity, 80.0F), DimenUtils.dpToPx(activity, 100.0F));
    }
}
