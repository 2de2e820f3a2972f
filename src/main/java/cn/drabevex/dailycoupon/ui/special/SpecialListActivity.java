/*
 * Lists specials in a pull-to-refresh recycler view with paging. onCreate wires the views and
 * registers the activity as both the refresh and the load listener. onInitData checks the network
 * before the first refresh, and onRefresh and onLoad request page 1 or the next page through
 * SpecialRequests. Every reply or error reaches onEventMainThread with its page number, and that
 * method leaves display, paging and error views to SpecialListAdapter.showResult.
 */
package cn.drabevex.dailycoupon.ui.special;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.drabevex.android.R;
import cn.drabevex.android.sharetoken.ShareTokenActivity;

import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.entity.result.ApiListResult;
import com.dalviria.easyandroid.util.NetworkUtils;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.view.loadinglayout.LoadingLayout;
import com.dalviria.easyandroid.view.swiperefreshlayout.LoadListener;
import com.dalviria.easyandroid.view.swiperefreshlayout.RefreshLayout;
import com.dalviria.easyandroid.view.titlebar.TitleBar;

import io.reactivex.functions.Consumer;

public class SpecialListActivity extends ShareTokenActivity implements SwipeRefreshLayout.OnRefreshListener, LoadListener {
    private TitleBar mTitleBar;
    private LoadingLayout mLoadingLayout;
    private RefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;

    /**
     * Holds the items plus the current page and page size used to build each request.
     */
    private SpecialListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_list_recyclerview_activity);
        mLoadingLayout = (LoadingLayout) ViewUtils.findActivityView(this, R.id.loading_layout);
        mRefreshLayout = (RefreshLayout) ViewUtils.findActivityView(this, R.id.refresh_layout);
        mTitleBar = (TitleBar) ViewUtils.findActivityView(this, R.id.titlebar);
        mRecyclerView = (RecyclerView) ViewUtils.findActivityView(this, R.id.swipe_target);

        mTitleBar.setTitle(R.string.special_list_title);
        mTitleBar.addLeftItem(new TitleBar.BackTitleItem(this));
        mAdapter = new SpecialListAdapter(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        mRefreshLayout.setOnRefreshListener(this);
        // Registers this activity as the LoadListener, which is how onLoad gets called; onRefresh
        // is reached through the listener set on the line above.
        mRefreshLayout.bindRecyclerView(mRecyclerView, this);
    }

    public void onEventMainThread(ApiListResult<Special> apiResult, int page) {
        // A reply can arrive after the activity is finishing; it is dropped then instead of
        // touching the views.
        if (IntentUtils.isActivityFinished(this)) {
            return;
        }
        // The retry listener calls onInitData, so a retry rechecks the network and shows the
        // loading state again.
        mAdapter.showResult(this, mLoadingLayout, mRefreshLayout, mRecyclerView, apiResult.code, apiResult.message, apiResult.data, page,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onInitData();
                    }
                });
    }

    @Override
    public void onInitData() {
        // Without a network no request is sent, and the error view's retry calls this method again
        // to repeat the check. With a network, the loading view is shown before the page 1
        // request.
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

    @Override
    public void onLoad() {
        if (IntentUtils.isActivityFinished(this)) {
            return;
        }
        // One past the adapter's current page, e.g. 1 gives 2; errors become code -1 results
        // carrying the same page number.
        final int page = mAdapter.getPage() + 1;
        SpecialRequests.buildSpecialListPost(this, mAdapter.getPageSize(), page)
                .observeToEasyList(Special.class)
                .subscribe(new Consumer<ApiListResult<Special>>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull ApiListResult<Special> apiListResult) throws Exception {
                        onEventMainThread(apiListResult, page);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull Throwable throwable) throws Exception {
                        onEventMainThread(new ApiListResult<Special>(-1, throwable.getMessage(), null, null), page);
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the refreshing state on pause so the refresh indicator is not left running while
        // the activity is in the background.
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        if (IntentUtils.isActivityFinished(this)) {
            return;
        }
        // Always page 1, with the adapter's page size.
        SpecialRequests.buildSpecialListPost(this, mAdapter.getPageSize(), 1)
                .observeToEasyList(Special.class)
                .subscribe(new Consumer<ApiListResult<Special>>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull ApiListResult<Special> apiListResult) throws Exception {
                        onEventMainThread(apiListResult, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull Throwable throwable) throws Exception {
                        onEventMainThread(new ApiListResult<Special>(-1, throwable.getMessage(), null, null), 1);
                    }
                });
    }
}
