/*
 * Shows a paged, pull-to-refresh goods list with optional sort tabs and a share action.
 * onViewCreated reads the arguments and wires up the title bar, the adapter, the refresh layout
 * and two sort tab layouts. onInitData starts the first load through onRefresh, and onLoad
 * requests each following page. Both requests go through GoodsRequests with the current sortType
 * and keep a single subscription in disposable. Each passes its result or error to
 * onEventMainThread, which applies the server extras and lets the adapter render the page. The
 * first response that carries a sort tab list builds matching tabs in a list header and in a
 * pinned bar, and onTabSelected keeps the two in sync.
 */
package cn.drabevex.dailycoupon.ui.goods;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.drabevex.android.R;
import cn.drabevex.android.alimama.AliMamaShareHelper;

import com.google.gson.JsonObject;
import com.dalviria.easyandroid.EasyFragment;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.entity.result.ApiListResult;
import com.dalviria.easyandroid.util.NetworkUtils;
import com.dalviria.easyandroid.util.json.JsonUtils;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.view.loadinglayout.LoadingLayout;
import com.dalviria.easyandroid.view.swiperefreshlayout.LoadListener;
import com.dalviria.easyandroid.view.swiperefreshlayout.RefreshLayout;
import com.dalviria.easyandroid.view.titlebar.TitleBar;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class GoodsListFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener, LoadListener, TabLayout.OnTabSelectedListener {

    /**
     * Tag of the chosen sort tab, sent with every request; it is empty until a tab is picked.
     */
    protected String sortType = "";
    /**
     * Copied from the arguments in onViewCreated; the value "0" turns the sort tabs off.
     */
    protected String sortLayoutMode;


    protected LoadingLayout mLoadingLayout;
    protected RefreshLayout mRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected GoodsListAdapter<Goods> mAdapter;

    protected TitleBar mTitleBar;
    protected View mTopSortView;
    protected TabLayout mTopSortTabLayout;

    /**
     * Sort bar added as a list header that scrolls with the items; mTopSortView is the copy pinned
     * above the list.
     */
    protected View sortView;
    protected TabLayout sortTabLayout;
    protected List<GoodsSortTab> sortTabList;
    /**
     * Index selected in both tab layouts; onTabSelected compares against it to ignore repeated
     * callbacks.
     */
    protected int selectTabPosition = 0;

    /**
     * Current request subscription. Each new request disposes the previous one, so only the latest
     * request delivers a result.
     */
    protected Disposable disposable;


    public GoodsListFragment() {
        // Defaults for a host that passes nothing: title bar and back action on, sort tabs on
        // ("1"), single-column list ("0"), and no search mode.
        put("title", "").put("showTitleBar", "1")
                .put("showBackAction", "1").put("searchLayoutMode", "")
                .put("sortLayoutMode", "1").put("goodsListMode", "0");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the result for the share request code comes back as RESULT_OK, the loaded items are
        // shared again. Nothing is shared while the list is empty.
        if (requestCode == AliMamaShareHelper.REQUEST_CODE_SHARE_GOODS_LIST && resultCode == Activity.RESULT_OK) {
            if (mAdapter != null && mAdapter.getItems().size() > 0) {
                AliMamaShareHelper.shareGoodsList(activity, "", "", mAdapter.getItems());
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.goods_list_fragment, container, false);
    }

    public void onEventMainThread(ApiListResult<Goods> result, int page) {
        // A result can arrive after the fragment is detached; returning early avoids touching its
        // views and adapter.
        if (!isAdded()) {
            return;
        }
        // Server extras travel in result.extra. A non-object extra, including the null set on the
        // error path, skips all three extra checks.
        if (result.extra instanceof JsonObject) {
            updateSortTabLayout((JsonObject)result.extra);
        }
        if (result.extra instanceof JsonObject && result.extra != null && ((JsonObject)result.extra).has("openClickUrl")) {
            // getAsInt throws if the value is not numeric; this result and rankingNum below adjust
            // the adapter before it renders.
            mAdapter.setClickMode(((JsonObject)result.extra).get("openClickUrl").getAsInt());
        }
        if (result.extra instanceof JsonObject && result.extra != null && ((JsonObject)result.extra).has("rankingNum")) {
            mAdapter.setRankLimit(((JsonObject)result.extra).get("rankingNum").getAsInt());
        }
        // The page is 1 when the call comes from onRefresh and higher when it comes from onLoad.
        // The retry listener restarts from onInitData, which repeats the network check.
        mAdapter.showResult(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, result.code, result.message, result.data, page, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInitData();
            }
        });
    }

    @Override
    public void onInitData() {
        // With a network, the loading view covers the list while onRefresh fetches page 1. Without
        // one, the error view offers a retry that runs this method again.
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

    @Override
    public void onLoad() {
        // No request is made once the host activity is finishing.
        if (IntentUtils.isActivityFinished(activity)) {
            return;
        }

        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }

        // Asks for the page after the adapter's current one; for example, page 3 when 2 pages are
        // loaded. An error becomes a result with code -1 and the exception message, so the same
        // display path handles it.
        disposable = GoodsRequests.buildGoodsListPost(this.activity, "coupon", sortType, mAdapter.getPageSize(), mAdapter.getPage() + 1).observeToEasyList(Goods.class).subscribe(new Consumer<ApiListResult<Goods>>() {
            @Override
            public void accept(@io.reactivex.annotations.NonNull ApiListResult<Goods> goodsListResult) throws Exception {
                onEventMainThread(goodsListResult, mAdapter.getPage() + 1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@io.reactivex.annotations.NonNull Throwable e) throws Exception {
                onEventMainThread(new ApiListResult<Goods>(-1, e.getMessage(), null, null), mAdapter.getPage() + 1);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh spinner so it is not left running when the user comes back.
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A request still in flight no longer holds the fragment and its activity.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    public void onRefresh() {
        if (IntentUtils.isActivityFinished(activity)) return;

        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }

        // Always page 1 with the current sortType; this request serves the first load, a pull-down
        // and every sort change.
        disposable = GoodsRequests.buildGoodsListPost(this.activity, "coupon", sortType, mAdapter.getPageSize(), 1).observeToEasyList(Goods.class).subscribe(new Consumer<ApiListResult<Goods>>() {
            @Override
            public void accept(@io.reactivex.annotations.NonNull ApiListResult<Goods> goodsListResult) throws Exception {
                onEventMainThread(goodsListResult, 1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@io.reactivex.annotations.NonNull Throwable e) throws Exception {
                onEventMainThread(new ApiListResult<Goods>(-1, e.getMessage(), null, null), 1);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null) {
            // Rebinds the items when the fragment returns to the front.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Both tab layouts call this method. Example: tapping tab 2 in the pinned bar sets
        // selectTabPosition to 2. Selecting tab 2 in the header layout then calls back with
        // position 2, which the position check stops, so only one refresh runs. The count check
        // stops the callbacks fired while the two layouts are being filled, when their counts
        // differ.
        if (sortTabList != null && sortTabList.size() > 0
                && mTopSortTabLayout.getTabCount() == sortTabLayout.getTabCount()
                && selectTabPosition != tab.getPosition()) {
            selectTabPosition = tab.getPosition();
            // The tag holds the sort value from the server's tab list and becomes the request's
            // sortType.
            sortType = tab.getTag().toString();
            mTopSortTabLayout.getTabAt(selectTabPosition).select();
            sortTabLayout.getTabAt(selectTabPosition).select();
            // The spinner is shown by hand because this refresh does not start from a pull
            // gesture.
            mRefreshLayout.setRefreshing(true);
            onRefresh();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept in a field because updateSortTabLayout checks it on every result.
        sortLayoutMode = getArguments().getString("sortLayoutMode");

        mLoadingLayout = (LoadingLayout) ViewUtils.findChildView(view, R.id.loading_layout);
        mRefreshLayout = (RefreshLayout) ViewUtils.findChildView(view, R.id.refresh_layout);
        mTitleBar = (TitleBar) ViewUtils.findChildView(view, R.id.titlebar);
        mRecyclerView = (RecyclerView) ViewUtils.findChildView(view, R.id.swipe_target);

        // The share action sends all loaded items, and does nothing before the first page arrives.
        mTitleBar.addRightItem(new TitleBar.BaseTitleItem(R.drawable.ic_action_share) {
            @Override
            public void onAction(View view) {
                if (mAdapter.getItems() != null && mAdapter.getItems().size() > 0) {
                    AliMamaShareHelper.shareGoodsList(activity, "", "", mAdapter.getItems());
                }
            }
        });
        mTitleBar.setTitle(TextUtils.isEmpty(getArguments().getString("title")) ? "" : getArguments().getString("title"));
        mTitleBar.setVisible(TextUtils.equals(getArguments().getString("showTitleBar"), "1"));
        // Search layout mode "2" adds a back button even when showBackAction is off.
        if (TextUtils.equals(getArguments().getString("showBackAction"), "1") || TextUtils.equals(getArguments().getString("searchLayoutMode"), "2")) {
            mTitleBar.addLeftItem(new TitleBar.BackTitleItem(activity));
        }
        // The search item's action opens GoodsSearchActivity by its class name.
        mTitleBar.setSearchMode(getArguments().getString("searchLayoutMode"), new TitleBar.EmptyTitleItem() {
            @Override
            public void onAction(View view) {
                EasyTypeAction.performAction(activity, "", "class", GoodsSearchActivity.class.getName(), "");
            }
        }).setHint(R.string.goods_search_title_text);
        mAdapter = new GoodsListAdapter<>(activity, getArguments().getString("goodsListMode"));
        // The value "1" gives a two-column grid; any other value, including null, gives a single
        // column.
        if (TextUtils.equals(getArguments().getString("goodsListMode"), "1")) {
            mRecyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        } else {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        }
        mRecyclerView.setBackgroundResource(R.color.white);
        // The list starts hidden while onInitData shows the loading view.
        mRecyclerView.setVisibility(View.GONE);
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setRefreshEnabled(true);
        // This fragment is both the pull-to-refresh listener and the load listener for further
        // pages.
        mRefreshLayout.bindRecyclerView(mRecyclerView, this);

        mTopSortView = ViewUtils.findChildView(view, R.id.goods_list_sort_layout);
        mTopSortTabLayout = (TabLayout) ViewUtils.findChildView(view, R.id.goods_list_sort_tablayout);
        mTopSortTabLayout.addOnTabSelectedListener(this);
        // The pinned bar stays hidden until the scroll listener added along with the tabs shows
        // it.
        mTopSortView.setVisibility(View.GONE);

        // Inflated against the list to get matching layout params, but not attached. It enters the
        // list only through addHeaderView once tabs arrive.
        sortView = LayoutInflater.from(activity).inflate(R.layout.goods_list_sort_layout, mRecyclerView, false);
        sortTabLayout = (TabLayout) ViewUtils.findChildView(sortView, R.id.goods_list_sort_tablayout);
        sortTabLayout.addOnTabSelectedListener(this);
        // An empty list marks that the tabs have not been built yet.
        sortTabList = new ArrayList<>();
    }

    /**
     * Last first-visible position seen by the scroll listener. It is -1 until the first scroll
     * event, so that event always updates the bar.
     */
    protected int firstVisibleItemPosition = -1;

    public void updateSortTabLayout(JsonObject jsonObject) {
        if (TextUtils.equals(sortLayoutMode, "0")) {
            return;
        }
        if (jsonObject != null && jsonObject.has("sortTabList") && jsonObject.get("sortTabList").isJsonArray()) {
            try {
                List<GoodsSortTab> sortList = JsonUtils.fromJsonList(jsonObject.get("sortTabList"), GoodsSortTab.class);
                // Tabs are built only from the first response that has them; later lists are
                // ignored, so the header and the scroll listener are added once.
                if (sortList != null && sortList.size() > 0 && sortTabList.size() <= 0) {
                    sortTabList = sortList;
                    mAdapter.addHeaderView(sortView);
                    sortView.setVisibility(View.VISIBLE);
                    // show the pinned sort bar once the in-list sort header scrolls out of view
                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                            // GridLayoutManager extends LinearLayoutManager, so this check covers
                            // both list modes.
                            if (layoutManager != null && layoutManager instanceof LinearLayoutManager) {
                                int firstVisibleItemPositionNew = ((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition();
                                if (firstVisibleItemPosition != firstVisibleItemPositionNew) {
                                    firstVisibleItemPosition = firstVisibleItemPositionNew;
                                    // The threshold is the header count minus one. Example: with
                                    // two headers, the bar hides while position 0 is the first
                                    // visible item and shows from position 1 on.
                                    if (firstVisibleItemPosition < mAdapter.getHeaderCount() - 1 && mTopSortView.getVisibility() == View.VISIBLE) {
                                        mTopSortView.setVisibility(View.GONE);
                                    }
                                    if (firstVisibleItemPosition >= mAdapter.getHeaderCount() - 1 && mTopSortView.getVisibility() != View.VISIBLE) {
                                        mTopSortView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    });
                    mTopSortTabLayout.removeAllTabs();
                    sortTabLayout.removeAllTabs();
                    for(GoodsSortTab sortTab : sortList) {
                        // A null text or tag becomes an empty string, so getTag().toString() in
                        // onTabSelected always has a value.
                        String sortTabText = TextUtils.isEmpty(sortTab.getText()) ? "" : sortTab.getText();
                        String sortTabTag = TextUtils.isEmpty(sortTab.getTag()) ? "" : sortTab.getTag();
                        mTopSortTabLayout.addTab(mTopSortTabLayout.newTab().setTag(sortTabTag).setText(sortTabText));
                        sortTabLayout.addTab(sortTabLayout.newTab().setTag(sortTabTag).setText(sortTabText));
                    }
                    // Applies the stored selection to the new tabs. With selectTabPosition still
                    // 0, the position check returns without a second refresh.
                    onTabSelected(mTopSortTabLayout.getTabAt(selectTabPosition));
                }
            } catch (Exception e) {
            }
        }
    }
}
