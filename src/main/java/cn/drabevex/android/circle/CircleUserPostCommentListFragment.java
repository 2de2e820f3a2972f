/*
 * Lists the current user's comments on circle posts, with pull-to-refresh and paging and no title
 * bar. onInitData checks the network and calls onRefresh for page 1. onLoad asks
 * CircleApi.requestUserComments for the adapter's next page. Both paths wrap a success or a
 * failure into an ApiListResult for onEventMainThread, which passes it to the adapter's
 * showResult. The inner adapter fills each row with the avatar, nickname, a prefixed post title,
 * the formatted time and the parsed comment text, and opens the post detail screen on tap.
 */
package cn.drabevex.android.circle;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.drabevex.android.R;
import cn.drabevex.android.circle.content.CircleContentParser;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.EasyFragment;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.entity.result.ApiListResult;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.util.NetworkUtils;
import com.dalviria.easyandroid.share2.Analytics;
import com.dalviria.easyandroid.helper.date.DateUtils;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.helper.text.ShareTextBuilder;
import com.dalviria.easyandroid.view.loadinglayout.LoadingLayout;
import com.dalviria.easyandroid.view.swiperefreshlayout.LoadListener;
import com.dalviria.easyandroid.view.swiperefreshlayout.RefreshLayout;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;
import com.dalviria.easyandroid.widget.recyclerview.adapter.SingleTypeAdapter;

import io.reactivex.functions.Consumer;

public class CircleUserPostCommentListFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener, LoadListener {
    private LoadingLayout mLoadingLayout;
    private RefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    /**
     * Created in onViewCreated; onLoad and onRefresh read its page and page size, so they depend
     * on the view having been created first.
     */
    private CirclePostCommentAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_list_recyclerview_no_titlebar_activity, container, false);
    }

    /**
     * Replies that arrive after the fragment has been detached are ignored. Otherwise code,
     * message, data and page go to showResult, whose retry click restarts through onInitData.
     */
    public void onEventMainThread(ApiListResult<CirclePostComment> result, int pageIndex) {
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
        // Shows the loading state before the first-page request; with no network it shows an error
        // whose retry repeats this check instead.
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
        // Request nothing when IntentUtils.isActivityFinished reports the activity as invalid.
        if (IntentUtils.isActivityFinished(activity)) return;
        // One past the adapter's current page, so with one page loaded this requests page 2; it is
        // final so the anonymous callbacks can capture it.
        final int page = mAdapter.getPage() + 1;
        CircleApi.requestUserComments(activity, mAdapter.getPageSize(), page)
                .observeToEasyList(CirclePostComment.class)
                .subscribe(new Consumer<ApiListResult<CirclePostComment>>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull ApiListResult<CirclePostComment> result) throws Exception {
                        // The reply is filed under the page it was requested for.
                        onEventMainThread(result, page);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull Throwable throwable) throws Exception {
                        // The error is reshaped into code -1, the throwable's message and null
                        // data, so showResult handles it like a failed reply.
                        ApiListResult<CirclePostComment> result = new ApiListResult<>(-1, throwable.getMessage(), null, null);
                        onEventMainThread(result, page);
                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the refresh indicator when the fragment pauses; a request in flight still
        // completes.
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        if (IntentUtils.isActivityFinished(activity)) return;
        // Page 1 is both requested and reported, on success and on failure alike.
        CircleApi.requestUserComments(activity, mAdapter.getPageSize(), 1)
                .observeToEasyList(CirclePostComment.class)
                .subscribe(new Consumer<ApiListResult<CirclePostComment>>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull ApiListResult<CirclePostComment> result) throws Exception {
                        onEventMainThread(result, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull Throwable throwable) throws Exception {
                        ApiListResult<CirclePostComment> result = new ApiListResult<>(-1, throwable.getMessage(), null, null);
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
        // Must be built before setAdapter and before any request reads its page size.
        mAdapter = new CirclePostCommentAdapter(activity);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);
        mRefreshLayout.setOnRefreshListener(this);
        // Passes this fragment as the LoadListener, so scrolling the list triggers onLoad.
        mRefreshLayout.bindRecyclerView(mRecyclerView, this);
    }

    /**
     * Binds CirclePostComment items to circle_user_post_comment_list_item; being a non-static
     * inner class, it is tied to this fragment instance.
     */
    class CirclePostCommentAdapter extends SingleTypeAdapter<CirclePostComment> {
        public CirclePostCommentAdapter(EasyActivity activity) {
            super(activity, R.layout.circle_user_post_comment_list_item);
        }

        @Override
        public void convert(BannerIndicatorViewHolder holder, CirclePostComment item, int position) {
            // A null item leaves its row unbound.
            if (item != null) {
                // The avatar is cropped to a circle, with avatar_default shown as the placeholder.
                ImageLoader.with(activity)
                        .load(item.getCreateUserAvatar())
                        .placeholder(R.drawable.avatar_default)
                        .circleCrop()
                        .into((ImageView) holder.getView(R.id.circle_user_post_comment_list_item_user_avatar));
                // Concatenating with "" hands setText a String.
                holder.setText(R.id.circle_user_post_comment_list_item_user_nickname, "" + item.getCreateUserName());
                // ShareTextBuilder gets the comment-tips string plus ":" with a
                // ForegroundColorSpan in the easy_item_text color, and then the post title after a
                // space.
                holder.setText(R.id.circle_user_post_comment_list_item_post_title,
                        new ShareTextBuilder(activity.getString(R.string.circle_user_post_list_comment_tips) + ":", new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.easy_item_text)))
                                .append(" " + item.getPostTitle())
                );
                // The creation time is formatted by DateUtils.formatTime.
                holder.setText(R.id.circle_user_post_comment_list_item_createat, new ShareTextBuilder(DateUtils.formatTime(item.getCreateAt())));
                // The comment body goes through CircleContentParser.getContentText rather than
                // being shown as stored.
                holder.setText(R.id.circle_user_post_comment_list_item_comment_content, CircleContentParser.getContentText(item.getCommentContent()));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignores a tap that ClickGuard judges to follow too closely on the
                        // previous one.
                        if (ClickGuard.isFastDoubleClick()) return;
                        // The qualified name uses the adapter's own activity field, both for this
                        // analytics event and for the navigation below.
                        Analytics.onEvent(CirclePostCommentAdapter.this.activity, "CIRCLE_POST_LIST_ITEM_CLICK", "CIRCLE_POST_DETAIL");
                        // Opens the post detail screen for the commented post
                        EasyTypeAction.performAction(CirclePostCommentAdapter.this.activity, "", "class", "cn.drabevex.android.circle.CirclePostDetailActivity",
                                "postId=" + item.getPostId());
                    }
                });
            }
        }
    }
}
