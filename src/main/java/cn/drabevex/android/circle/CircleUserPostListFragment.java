/*
 * Shows the current user's own circle posts as a paged list without a title bar. onInitData checks
 * the network, then calls onRefresh, which requests page 1 from CircleApi.requestUserPosts. onLoad
 * requests the adapter's next page as the list scrolls. Both paths turn a success or a failure
 * into an ApiListResult that onEventMainThread passes, with its page index, to the adapter's
 * showResult. The views and adapter are assigned in onViewCreated, which must run before either
 * request path, since both read mAdapter.
 */
package cn.drabevex.android.circle;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.drabevex.android.R;

import com.dalviria.easyandroid.EasyFragment;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.entity.result.ApiListResult;
import com.dalviria.easyandroid.util.NetworkUtils;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.view.loadinglayout.LoadingLayout;
import com.dalviria.easyandroid.view.swiperefreshlayout.LoadListener;
import com.dalviria.easyandroid.view.swiperefreshlayout.RefreshLayout;

import io.reactivex.functions.Consumer;

/**
 * Silences the lint warning about ignoring the Disposable returned by subscribe; this class never
 * keeps those Disposables.
 */
@SuppressLint("CheckResult")
public class CircleUserPostListFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener, LoadListener {
    private LoadingLayout mLoadingLayout;
    private RefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    /**
     * The adapter tracks the current page and page size that onLoad and onRefresh read.
     */
    private CirclePostAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_list_recyclerview_no_titlebar_activity, container, false);
    }

    /**
     * A reply that arrives after the fragment has been detached is dropped. Otherwise everything,
     * including the retry action that calls onInitData, goes to showResult.
     */
    public void onEventMainThread(ApiListResult<CirclePost> result, int pageIndex) {
        if (!isAdded()) return;
        mAdapter.showResult(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, result.code, result.message, result.data, pageIndex, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInitData();
            }
        });
    }

    @Override
    public void onInitData() {
        // With no network, it shows an error whose retry repeats this check instead of sending a
        // request.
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
        if (IntentUtils.isActivityFinished(activity)) return;
        // The next page after the one the adapter holds, for example 3 after 2; it is final so
        // both callbacks can use it.
        final int page = mAdapter.getPage() + 1;
        CircleApi.requestUserPosts(activity, mAdapter.getPageSize(), page)
                .observeToEasyList(CirclePost.class)
                .subscribe(new Consumer<ApiListResult<CirclePost>>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull ApiListResult<CirclePost> result) throws Exception {
                        // The reply is filed under the page it was requested for.
                        onEventMainThread(result, page);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull Throwable throwable) throws Exception {
                        // The failure becomes code -1 with the throwable's message and no data, so
                        // it is shown through the same showResult call.
                        ApiListResult<CirclePost> result = new ApiListResult<>(-1, throwable.getMessage(), null, null);
                        onEventMainThread(result, page);
                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resets the refresh indicator on pause without cancelling any pending request.
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        if (IntentUtils.isActivityFinished(activity)) return;
        // The first page is requested and reported as page 1 whatever the outcome.
        CircleApi.requestUserPosts(activity, mAdapter.getPageSize(), 1)
                .observeToEasyList(CirclePost.class)
                .subscribe(new Consumer<ApiListResult<CirclePost>>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull ApiListResult<CirclePost> result) throws Exception {
                        onEventMainThread(result, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull Throwable throwable) throws Exception {
                        ApiListResult<CirclePost> result = new ApiListResult<>(-1, throwable.getMessage(), null, null);
                        onEventMainThread(result, 1);
                    }
                });
    }

    @SuppressLint("InflateParams")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoadingLayout = (LoadingLayout) ViewUtils.findChildView(view, R.id.loading_layout);
        mRefreshLayout = (RefreshLayout) ViewUtils.findChildView(view, R.id.refresh_layout);
        mRecyclerView = (RecyclerView) ViewUtils.findChildView(view, R.id.swipe_target);
        // Must be created here, before setAdapter and before any request reads its page size.
        mAdapter = new CirclePostAdapter(activity);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.setOnRefreshListener(this);
        // Registers this fragment as the LoadListener so reaching the list's end triggers onLoad.
        mRefreshLayout.bindRecyclerView(mRecyclerView, this);
    }
}
