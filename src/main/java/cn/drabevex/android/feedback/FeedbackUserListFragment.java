/*
 * Shows feedback entries fetched by device token in a paged list. onInitData checks the network
 * and starts a refresh. onRefresh asks for page 1, and onLoad, called back by the refresh layout
 * bound to the list, asks for the page after the adapter's current one. Both send results and
 * errors to onEventMainThread, which passes code, message, data and page to the adapter's
 * showResult. Each row shows the tag, content and time, plus a four-column grid of the entry's
 * images.
 */
package cn.drabevex.android.feedback;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.drabevex.android.R;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.EasyFragment;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.entity.result.ApiListResult;
import com.dalviria.easyandroid.util.NetworkUtils;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;
import com.dalviria.easyandroid.widget.recyclerview.adapter.SingleTypeAdapter;
import com.dalviria.easyandroid.view.loadinglayout.LoadingLayout;
import com.dalviria.easyandroid.view.swiperefreshlayout.LoadListener;
import com.dalviria.easyandroid.view.swiperefreshlayout.RefreshLayout;
import com.dalviria.easyandroid.view.titlebar.TitleBar;

import io.reactivex.functions.Consumer;

import java.util.List;

/**
 * 我的反馈列表
 */
public class FeedbackUserListFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener, LoadListener{
    private LoadingLayout mLoadingLayout;
    private RefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    /**
     * onLoad and onRefresh read the page size from this adapter, and onLoad also reads its current
     * page.
     */
    private FeedbackListAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_list_recyclerview_activity, container, false);
    }

    /**
     * Shared handler for refresh, paging and failures. page is the page the result belongs to,
     * with 1 for a refresh. Results that arrive after the activity finished are dropped so no
     * views are touched. The retry click starts over from onInitData.
     */
    public void onEventMainThread(ApiListResult<Feedback> apiListResult, int page){
        if(IntentUtils.isActivityFinished(activity)){
            return;
        }
        mAdapter.showResult(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, apiListResult.code, apiListResult.message, apiListResult.data, page,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onInitData();
                    }
                });
    }

    @Override
    public void onInitData() {
        // When offline, nothing is requested; an error view offers a retry that runs this check
        // again.
        if(NetworkUtils.isNetworkAvailable(activity)){
            // The full-screen loading view is shown while page 1 is fetched.
            mLoadingLayout.showLoading("");
            onRefresh();
        }else{
            mLoadingLayout.showError(getString(R.string.tips_no_network), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInitData();
                }
            });
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public void onLoad() {
        // Stops before any request once the activity is finishing, as onRefresh does.
        if(IntentUtils.isActivityFinished(activity)){
            return;
        }
        // The page is computed once here and reported with the reply. E.g. after page 2, page 3
        // is requested and reported.
        final int page = mAdapter.getPage() + 1;
        // Requests the adapter's page size along with the device token and base params.
        FeedbackRequests.buildUserListRequest(activity, mAdapter.getPageSize(), page)
                .observeToEasyList(Feedback.class)
                .subscribe(new Consumer<ApiListResult<Feedback>>() {
                    @Override
                    public void accept(ApiListResult<Feedback> result) throws Exception {
                        onEventMainThread(result, page);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Failures become a result with code -1, the throwable's message and no
                        // data, so one path handles both outcomes for this page.
                        onEventMainThread(new ApiListResult<Feedback>(-1, throwable.getMessage(), null, null), page);
                    }
                });
    }

    @SuppressLint("CheckResult")
    @Override
    public void onRefresh() {
        if(IntentUtils.isActivityFinished(activity)){
            return;
        }
        // A refresh always asks for page 1 and reports page 1, whatever was loaded before.
        FeedbackRequests.buildUserListRequest(activity, mAdapter.getPageSize(), 1)
                .observeToEasyList(Feedback.class)
                .subscribe(new Consumer<ApiListResult<Feedback>>() {
                    @Override
                    public void accept(ApiListResult<Feedback> result) throws Exception {
                        onEventMainThread(result, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onEventMainThread(new ApiListResult<Feedback>(-1, throwable.getMessage(), null, null), 1);
                    }
                });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoadingLayout = (LoadingLayout) ViewUtils.findChildView(view, R.id.loading_layout);
        mRefreshLayout = (RefreshLayout) ViewUtils.findChildView(view, R.id.refresh_layout);
        mRecyclerView = (RecyclerView) ViewUtils.findChildView(view, R.id.swipe_target);

        TitleBar titleBar = (TitleBar) ViewUtils.findChildView(view, R.id.titlebar);
        titleBar.setTitle(R.string.feedback_user_list_title);
        titleBar.addLeftItem(new TitleBar.BackTitleItem(activity));
        // Null arguments or a missing key hide the title bar; it shows only when showTitleBar is
        // 1.
        titleBar.setVisible(TextUtils.equals(getArguments() != null ? getArguments().getString("showTitleBar", "") : null, "1"));

        mAdapter = new FeedbackListAdapter(activity);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.setOnRefreshListener(this);
        // Registers this fragment as the load listener, so the refresh layout calls onLoad for
        // further pages.
        mRefreshLayout.bindRecyclerView(mRecyclerView, this);
    }

    /**
     * Row adapter that binds the tag, content and creation time of one entry.
     */
    class FeedbackListAdapter extends SingleTypeAdapter<Feedback> {
        public FeedbackListAdapter(EasyActivity activity) {
            super(activity, R.layout.feedback_user_list_item);
        }

        @Override
        public void convert(BannerIndicatorViewHolder holder, final Feedback item, int position) {
            if(item != null){
                holder.setText(R.id.feedback_user_list_item_tag, item.getTag());
                holder.setText(R.id.feedback_user_list_item_content, item.getContent());
                holder.setText(R.id.feedback_user_list_item_createAt, item.getCreateAt());
                RecyclerView imageList = (RecyclerView) holder.getView(R.id.feedback_user_list_item_recyclerview);
                // Each bind gives the row's nested list a new four-column layout manager and a new
                // adapter over that entry's image URLs.
                imageList.setLayoutManager(new GridLayoutManager(activity, 4));
                imageList.setAdapter(new ImageListAdapter(activity, item.getImages()));
            }
        }
    }

    /**
     * Read-only image grid that reuses the add screen's tile layout.
     */
    class ImageListAdapter extends SingleTypeAdapter<String> {
        public ImageListAdapter(EasyActivity activity, List<String> list) {
            super(activity, R.layout.circle_post_add_image_item, list);
        }

        @Override
        public void convert(BannerIndicatorViewHolder holder, final String item, int position) {
            if(item != null){
                // Hides the delete button from the shared tile layout, since these images cannot
                // be changed here.
                holder.setVisibility(R.id.circle_post_add_image_item_delete, View.GONE);
                ImageLoader.with(activity).load(item).into((ImageView) holder.getView(R.id.circle_post_add_image_item));
            }
        }
    }
}
