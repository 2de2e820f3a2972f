/*
 * Shows a paged list of posts for one circle, named by the "circleId" argument, under a title bar
 * whose text comes from the "title" argument or a default string. onInitData checks the network
 * and then calls onRefresh for page 1. The refresh layout calls onRefresh on pull-down and onLoad
 * for the next page. Both request paths turn a success or a failure into an ApiListResult and pass
 * it, with its page index, to onEventMainThread, which hands it to the adapter's showResult. The
 * views and adapter are set in onViewCreated and must exist before either request path runs, since
 * both read mAdapter.
 */
package cn.drabevex.android.circle;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.dalviria.easyandroid.view.titlebar.TitleBar;

import io.reactivex.functions.Consumer;

public class CirclePostListFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener, LoadListener {
    private LoadingLayout mLoadingLayout;
    private RefreshLayout mRefreshLayout;
    private TitleBar mTitleBar;
    private RecyclerView mRecyclerView;
    private CirclePostAdapter mAdapter;
    /**
     * Read from the arguments in onViewCreated and passed to every requestPostList call; it is
     * null if the argument is absent.
     */
    private String circleId;

    /**
     * circleId is still null while the constructor runs, so the ternary always gives the empty
     * string as the "circleId" value handed to put.
     */
    public CirclePostListFragment() {
        put("title", "");
        put("circleId", !TextUtils.isEmpty(circleId) ? circleId : "");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_list_recyclerview_activity, container, false);
    }

    /**
     * Drops the reply if the fragment is no longer attached, so a late network reply does not
     * reach the views of a removed fragment. The retry click runs onInitData, which starts again
     * from page 1.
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
        // Without a network, no request is made; the error's retry button runs this check again.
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
        // This is the page after the adapter's current one, so with page 2 shown it asks for page
        // 3. It is final so both callbacks can capture it and report the same number.
        final int page = mAdapter.getPage() + 1;
        CircleApi.requestPostList(activity, circleId, mAdapter.getPageSize(), page)
                .observeToEasyList(CirclePost.class)
                .subscribe(new Consumer<ApiListResult<CirclePost>>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull ApiListResult<CirclePost> result) throws Exception {
                        // The page index is the one the request was sent for.
                        onEventMainThread(result, page);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull Throwable throwable) throws Exception {
                        // A failure becomes a result with code -1, the throwable's message and no
                        // data, so errors take the same showResult path as server replies.
                        ApiListResult<CirclePost> result = new ApiListResult<>(-1, throwable.getMessage(), null, null);
                        onEventMainThread(result, page);
                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh indicator on pause; a pending request is not cancelled, and its reply
        // still goes to onEventMainThread.
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        if (IntentUtils.isActivityFinished(activity)) return;
        // Always asks for page 1 and reports page 1 on both success and failure, so a pull-down
        // starts the list over.
        CircleApi.requestPostList(activity, circleId, mAdapter.getPageSize(), 1)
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
        // Must be read here, before any request runs; getString returns null when the key is
        // absent.
        circleId = getArguments().getString("circleId");
        mLoadingLayout = (LoadingLayout) ViewUtils.findChildView(view, R.id.loading_layout);
        mRefreshLayout = (RefreshLayout) ViewUtils.findChildView(view, R.id.refresh_layout);
        mTitleBar = (TitleBar) ViewUtils.findChildView(view, R.id.titlebar);
        mRecyclerView = (RecyclerView) ViewUtils.findChildView(view, R.id.swipe_target);
        // TextUtils.isEmpty treats null and "" alike, so a missing or empty title falls back to
        // circle_post_list_title.
        mTitleBar.setTitle(TextUtils.isEmpty(getArguments().getString("title")) ? getString(R.string.circle_post_list_title) : getArguments().getString("title"));
        mTitleBar.addLeftItem(new TitleBar.BackTitleItem(activity));
        mAdapter = new CirclePostAdapter(activity);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        // The fragment is both the pull-down listener, which runs onRefresh, and the LoadListener
        // given to bindRecyclerView, whose onLoad fetches the next page.
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.bindRecyclerView(mRecyclerView, this);
    }
}
