/*
 * Shows one circle post: its author, content, business views and upvote count, followed by its
 * comment list, with an input bar for adding comments. The post id comes from the launching
 * intent, and every load goes through CircleApi.requestPostDetail. Pull-to-refresh asks for page 1
 * and auto-load asks for the adapter's next page. Both feed onEventMainThread, which stores the
 * post in mPost, fills the header once and hands the comments to CommentAdapter. The header
 * actions (upvote, share, report) and comment submission all pass through onClick's double-click
 * and login checks and then call CircleApi; the keyboard's search action submits a comment
 * directly.
 */
package cn.drabevex.android.circle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.drabevex.android.R;
import cn.drabevex.android.circle.biz.CircleBizViews;
import cn.drabevex.android.circle.content.CircleContentParser;
import cn.drabevex.android.circle.content.CircleContentViews;
import cn.drabevex.android.circle.content.ContentInfo;
import cn.drabevex.android.sharetoken.ShareTokenActivity;
import cn.drabevex.android.user.UserBase;
import cn.drabevex.android.user.UserManager;

import com.google.gson.JsonObject;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.ServerUrls;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.dialog.EasyAlertDialogFragment;
import com.dalviria.easyandroid.dialog.LoadingDialogFragment;
import com.dalviria.easyandroid.entity.result.ApiBaseResult;
import com.dalviria.easyandroid.entity.result.ApiObjectResult;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;
import com.dalviria.easyandroid.widget.recyclerview.adapter.SingleTypeAdapter;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.utils.ErrorUtils;
import com.dalviria.easyandroid.util.NetworkUtils;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.helper.system.ClipboardUtils;
import com.dalviria.easyandroid.helper.date.DateUtils;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.utils.common.ViewHelper;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.util.json.JsonUtils;
import com.dalviria.easyandroid.helper.text.ShareTextBuilder;
import com.dalviria.easyandroid.share2.Analytics;
import com.dalviria.easyandroid.share2.ShareHelper;
import com.dalviria.easyandroid.view.loadinglayout.LoadingLayout;
import com.dalviria.easyandroid.view.swiperefreshlayout.LoadListener;
import com.dalviria.easyandroid.view.swiperefreshlayout.RefreshLayout;
import com.dalviria.easyandroid.view.titlebar.TitleBar;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;

/**
 * 圈子帖子详情页面
 */
@SuppressLint("InflateParams")
public class CirclePostDetailActivity extends ShareTokenActivity implements SwipeRefreshLayout.OnRefreshListener, LoadListener, View.OnClickListener {

    private LoadingLayout mLoadingLayout; // 页面状态
    private RefreshLayout mRefreshLayout; // 刷新样式
    private TitleBar mTitleBar;
    private RecyclerView mRecyclerView;
    private CommentAdapter mAdapter;

    private RelativeLayout commentLayout;
    private EditText commentInput;

    private LinearLayout postContentLayout;
    private TextView postTitleTextView;
    private TextView postCreateAtView;
    private TextView postUpVoteQtyTextView;
    private LinearLayout bizLayout;

    private TextView commentQtyText;
    private TextView commentEmptyView;

    private ImageView userAvatarView;
    private TextView userNickNameView;

    /**
     * Read from the "postId" intent extra in onCreate and sent unchanged with every detail request
     * and new comment.
     */
    private String postId;
    /**
     * Null until the first successful load and replaced on each later success; the upvote, share
     * and report actions read it.
     */
    private CirclePost mPost;

    /**
     * Forwards every result to ShareHelper so the share flow started from the header can receive
     * its callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ShareHelper.handleActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Submits the input text as a new comment on postId. Nothing happens when the input is empty;
     * otherwise a blocking submit dialog stays up until either callback dismisses it.
     */
    public void onCirclePostCommentSubmitClick(View view) {
        if(commentInput != null && !TextUtils.isEmpty(commentInput.getText())){ // 加载对话框
            LoadingDialogFragment.newInstance().text(R.string.tips_submitting).show(CirclePostDetailActivity.this);
            // The comment body is a one-element content list holding a single "text" item with the
            // raw input string.
            ArrayList<ContentInfo> mediaList = new ArrayList<>();
            ContentInfo info = new ContentInfo();
            info.setDataType("text");
            info.setDataContent(commentInput.getText().toString());
            mediaList.add(info);
            CircleApi.addComment(this, postId, mediaList).observeToEasyBase().subscribe(new Consumer<ApiBaseResult>() {
                @Override
                public void accept(@NonNull ApiBaseResult result) throws Exception {
                    // Clears any loading and refresh indicators that may still be showing, whether
                    // or not the server accepted the comment.
                    mLoadingLayout.hide();
                    mRefreshLayout.setRefreshing(false);
                    mRefreshLayout.setLoading(false);
                    LoadingDialogFragment.dismissCurrent(CirclePostDetailActivity.this);
                    // Only on success is the keyboard hidden, the input cleared and the comments
                    // reloaded from page 1 (postDetail sends every comment, so a next page would
                    // repeat them). On failure the typed text is kept.
                    if(result.code == 0){
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(commentInput.getWindowToken(),0);
                        commentInput.setText("");
                        onRefresh();
                    }
                    ToastUtils.showToast(CirclePostDetailActivity.this, result.message + "");
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(@NonNull Throwable throwable) throws Exception {
                    // A network failure only closes the dialog and shows the message; the typed
                    // text stays in the input.
                    LoadingDialogFragment.dismissCurrent(CirclePostDetailActivity.this);
                    ToastUtils.showToast(getBaseContext(), throwable.getMessage());
                }
            });
        }
    }

    /**
     * Shared handler for the submit button and the three header actions. A fast repeat click or a
     * missing login user stops it before any branch runs.
     */
    @Override
    public void onClick(View v) {
        if (ClickGuard.isFastDoubleClick()) {
            return;
        }
        // requireLoginUser returns null when no user is logged in, and every action below is then
        // skipped.
        final UserBase user = UserManager.requireLoginUser(this);
        if (user == null) {
            return;
        }
        if(v.getId() == R.id.circle_post_detail_comment_submit){
            onCirclePostCommentSubmitClick(v);
        }
        if(v.getId() == R.id.circle_post_detail_head_upvote){
            // The count is raised on screen before the request. For example, upvoteQty 4 shows
            // "5", and 0 or a negative value shows "1".
            postUpVoteQtyTextView.setText(mPost.getUpvoteQty() <= 0 ? "1" : (mPost.getUpvoteQty() + 1) + "");
            postUpVoteQtyTextView.setSelected(true);
            // The local upvoted flag is saved before the server answers and is not reverted if the
            // request fails.
            CircleUpvoteStore.setPostUpvoted(this, mPost, true);
            CircleApi.upvotePost(this, mPost.getPostId() + "").observeToEasyBase().subscribe(new Consumer<ApiBaseResult>() {
                @Override
                public void accept(@NonNull ApiBaseResult result) throws Exception {
                    // mPost's count is bumped only when the server took the upvote; a refusal or a
                    // failed request shows its message.
                    if (result.code == 0) {
                        mPost.setUpvoteQty(mPost.getUpvoteQty() + 1);
                    } else {
                        ToastUtils.showToast(CirclePostDetailActivity.this, result.message + "");
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(@NonNull Throwable throwable) throws Exception {
                    ToastUtils.showToast(CirclePostDetailActivity.this, throwable.getMessage() + "");
                }
            });
        }
        if(v.getId() == R.id.circle_post_detail_head_share){
            // The shared link is the server base URL plus the post-detail path, carrying the post
            // id and the sharing user's id, e.g. postId=12 and uid=7 give
            // "/circle/postDetail?postId=12&uid=7".
            String shareUrl = ServerUrls.getServerUrl(this) + "/circle/postDetail?postId=" + mPost.getPostId() + "&uid=" + user.getUserId();
            String title = mPost.getPostTitle();
            String description = "" + CircleContentParser.getContentText(mPost.getPostContent());
            String url = CircleContentParser.getFirstImageUrl(mPost.getPostContent());
            // The card image is the post's first image, or none when the content has no image URL.
            UMImage shareImage = !TextUtils.isEmpty(url) ? new UMImage(this, url) : null;
            ShareHelper.shareWithStoragePermission(this, new UMWeb(shareUrl, title, description, shareImage), null);
        }
        if(v.getId() == R.id.circle_post_detail_head_report){
            // Reporting asks for confirmation first; the cancel button just closes the dialog.
            EasyAlertDialogFragment.newInstance()
                .title(R.string.dialog_notice)
                .content(R.string.circle_post_detail_action_report_ask)
                .positiveButton(R.string.circle_post_detail_action_report, new EasyAlertDialogFragment.ClickListener() {
                    @Override
                    public void onClick(EasyAlertDialogFragment fragment, int which) {
                        // The analytics event and the report request run only after the positive
                        // button is pressed.
                        Analytics.onEvent(CirclePostDetailActivity.this, "CIRCLE_POST_DETAIL", "CIRCLE_POST_DETAIL_HEAD_REPORT");
                        CircleUpvoteStore.setPostUpvoted(CirclePostDetailActivity.this, mPost, true);
                        CircleApi.reportPost(CirclePostDetailActivity.this, mPost.getPostId() + "").observeToEasyBase().subscribe(new Consumer<ApiBaseResult>() {
                            @Override
                            public void accept(@NonNull ApiBaseResult result) throws Exception {
                                ToastUtils.showToast(CirclePostDetailActivity.this, result.message + "");
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(@NonNull Throwable throwable) throws Exception {
                                ToastUtils.showToast(CirclePostDetailActivity.this, throwable.getMessage() + "");
                            }
                        });
                    }
                })
                .negativeButton(android.R.string.cancel, null)
            .show(this);
        }
    }

    /**
     * Binds views, wires listeners and sets up the adapter and refresh layout; it does not load
     * data itself.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        postId = getIntent().getStringExtra("postId");
        // Without a post id the activity ends before setContentView, so none of the view fields
        // are assigned.
        if(TextUtils.isEmpty(postId)){
            finish();
            return;
        }
        setContentView(R.layout.circle_post_detail_activity);
        mLoadingLayout = (LoadingLayout) ViewUtils.findActivityView(this, R.id.loading_layout);
        mRefreshLayout = (RefreshLayout) ViewUtils.findActivityView(this, R.id.refresh_layout);
        mTitleBar = (TitleBar) ViewUtils.findActivityView(this, R.id.titlebar);
        mRecyclerView = (RecyclerView) ViewUtils.findActivityView(this, R.id.circle_post_detail_comment_recyclerview);
        commentLayout = (RelativeLayout) ViewUtils.findActivityView(this, R.id.circle_post_detail_comment_layout);
        commentInput = (EditText) ViewUtils.findActivityView(this, R.id.circle_post_detail_comment_input);
        ViewUtils.setOnClickListener(this, R.id.circle_post_detail_comment_submit, this);
        
        mTitleBar.setTitle(R.string.circle_post_detail_title);
        mTitleBar.addLeftItem(new TitleBar.BackTitleItem(this));

        userAvatarView = (ImageView) ViewUtils.findActivityView(this, R.id.circle_post_detail_head_user_avatar);
        userNickNameView = (TextView) ViewUtils.findActivityView(this, R.id.circle_post_detail_head_user_nickname);
        bizLayout = (LinearLayout) ViewUtils.findActivityView(this, R.id.circle_post_detail_head_biz_layout);
        postContentLayout = (LinearLayout) ViewUtils.findActivityView(this, R.id.circle_post_detail_head_content_layout);
        postCreateAtView = (TextView) ViewUtils.findActivityView(this, R.id.circle_post_detail_head_createat);
        postUpVoteQtyTextView = (TextView) ViewUtils.findActivityView(this, R.id.circle_post_detail_head_upvote);
        postTitleTextView = (TextView) ViewUtils.findActivityView(this, R.id.circle_post_detail_head_title);
        commentQtyText = (TextView) ViewUtils.findActivityView(this, R.id.goods_list_mark_title_title);
        commentEmptyView = (TextView) ViewUtils.findActivityView(this, R.id.circle_post_detail_comment_empty);
        ViewUtils.setOnClickListener(this, R.id.circle_post_detail_head_upvote, this);
        ViewUtils.setOnClickListener(this, R.id.circle_post_detail_head_share, this);
        ViewUtils.setOnClickListener(this, R.id.circle_post_detail_head_report, this);

        // The adapter's page counter decides which page onLoad requests next.
        mAdapter = new CommentAdapter(this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Scrolling is left to the enclosing layout, so the list scrolls together with the post
        // header.
        mRecyclerView.setNestedScrollingEnabled(false);
        mRefreshLayout.setOnRefreshListener(this); // 下拉刷新监听
        mRefreshLayout.bindRecyclerView(mRecyclerView, this); // 自动加载监听

        // 光标置于文字最后
        commentInput.setSelection(commentInput.getText().length());
        // The keyboard's search action submits the comment directly and does not pass through
        // onClick's double-click and login checks.
        commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    onCirclePostCommentSubmitClick(v);
                    return true;
                }
                return false;
            }
        });
        // The comment bar stays hidden until onEventMainThread receives a successful result and
        // shows it.
        commentLayout.setVisibility(View.INVISIBLE);

        ViewHelper.setupRootLayout(ViewUtils.findActivityView(CirclePostDetailActivity.this, R.id.circle_post_detail_main_layout));
    }

    /**
     * Releases the share API that onActivityResult forwards to.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ShareHelper.releaseShareApi(this);
    }

    /**
     * Common result handler for page 1 (refresh) and later pages (load more). On success it stores
     * the post, fills the header once, and updates the comments, title, comment count and empty
     * view. On failure it shows the error state with a retry.
     */
    @SuppressLint("SetTextI18n")
    public void onEventMainThread(ApiObjectResult<CirclePost> result, int page){
        // Results that arrive after the activity has finished are dropped, so no views are
        // touched.
        if(IntentUtils.isActivityFinished(this)){ return; }
        mLoadingLayout.hide();
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);
        if(result.code == 0){
            mPost = result.data;
            // Comments come in the result's extra object, not in data. If the extra has no
            // "commentList" array, comments stays null.
            JsonObject extraData = (result.extra instanceof JsonObject ? (JsonObject) result.extra : null);
            ArrayList<CirclePostComment> comments = null;
            if(extraData != null && extraData.has("commentList")
                    && extraData.get("commentList").isJsonArray()){
                try{
                    // A parse failure is swallowed and becomes an empty list on the next line, so
                    // malformed comments show as "no comments".
                    comments = JsonUtils.fromJsonList(extraData.get("commentList"), CirclePostComment.class);
                }catch (Exception e){ }
                comments = comments == null ? new ArrayList<CirclePostComment>() : comments;
            }
            // The header is built only while the content layout has no children. Later refreshes
            // therefore do not add the content and business views a second time, but they also
            // leave the author, date and upvote views as first loaded.
            if(postContentLayout.getChildCount() <= 0) {
                ViewUtils.setVisibility(this, R.id.circle_post_detail_layout, View.VISIBLE);
                // 加载用户信息
                ImageLoader.with(CirclePostDetailActivity.this).load(mPost.getCreateUserAvatar()).placeholder(R.drawable.avatar_default).circleCrop().into(userAvatarView);
                userNickNameView.setText(mPost.getCreateUserName() + "");
                postCreateAtView.setText(mPost.getCreateAt() + "");
                CircleContentViews.addContentViews(postContentLayout, mPost.getPostContent());
                CircleBizViews.addBizViews(bizLayout, mPost.getBizInfo());
                // A count of 0 or less shows the plain upvote label; a count of 3 shows "3".
                postUpVoteQtyTextView.setText(mPost.getUpvoteQty() <= 0 ? getString(R.string.circle_post_upvote) : mPost.getUpvoteQty() + "");
                postUpVoteQtyTextView.setSelected(CircleUpvoteStore.isPostUpvoted(CirclePostDetailActivity.this, mPost));
            }
            // The page number tells the adapter whether to replace its items (page 1) or add to
            // them.
            mAdapter.setPageData(comments, page);
            commentLayout.setVisibility(View.VISIBLE);
            postTitleTextView
                    .setText(
                        TextUtils.isEmpty(mPost.getPostTitle()) ? "" :
                            new ShareTextBuilder(
                                    mPost.getPostTitle(),
                                    new StyleSpan(Typeface.BOLD)
                            )
                    )
            ;
            postTitleTextView.setVisibility(TextUtils.isEmpty(mPost.getPostTitle()) ? View.GONE : View.VISIBLE);
            commentQtyText.setText(mPost.getReplyQty() + getString(R.string.circle_post_detail_comment_count));
            // The empty-comments hint is shown only when the adapter holds no items after this
            // page is applied.
            commentEmptyView.setVisibility(mAdapter.getItems().size() <= 0 ? View.VISIBLE : View.GONE);
        } else{
            // Any failure, including a failed load-more, covers the page with the error layout;
            // its retry restarts from onInitData.
            mLoadingLayout.showError(ErrorUtils.getErrorMessage(this, result.message, getString(R.string.tips_loading_error)), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInitData();
                }
            });
        }
    }

    /**
     * Binds one comment per row and offers copy and report actions from each row's arrow.
     */
    public class CommentAdapter extends SingleTypeAdapter<CirclePostComment> {

        /**
         * 构造函数
         *
         * @param activity 窗口
         */
        public CommentAdapter(EasyActivity activity) {
            super(activity, R.layout.circle_post_detail_comment_list_item);
        }

        @Override
        public void convert(final BannerIndicatorViewHolder holder, final CirclePostComment comment, int p) {
            if(comment == null){
                return;
            }
            // 加载用户信息
            ImageLoader.with(activity).load(comment.getCreateUserAvatar()).placeholder(R.drawable.avatar_default).circleCrop().into((ImageView)holder.getView(R.id.circle_post_detail_comment_list_item_user_avatar));
            holder.setText(R.id.circle_post_detail_comment_list_item_user_nickname, comment.getCreateUserName() + "");
            holder.setText(R.id.circle_post_detail_comment_list_item_createat, new ShareTextBuilder(DateUtils.formatTime(comment.getCreateAt())));
            holder.setText(R.id.circle_post_detail_comment_list_item_comment_content, CircleContentParser.getContentText(comment.getCommentContent()));
            holder.setOnClickListener(R.id.circle_post_detail_comment_list_item_arrow, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickGuard.isFastDoubleClick()) {
                        return;
                    }
                    // The list order fixes the indexes used below: 0 is copy and 1 is report.
                    EasyAlertDialogFragment.newInstance()
                            .title(R.string.circle_post_detail_action_choose)
                            .items(new String[]{activity.getString(R.string.circle_post_detail_action_copy), activity.getString(R.string.circle_post_detail_action_report)}, new EasyAlertDialogFragment.ClickListener() {
                                @Override
                                public void onClick(EasyAlertDialogFragment fragment, int which) {
                                    if(which == 0){
                                        ToastUtils.showToast(activity, R.string.social_copy_text_success);
                                        // Copies the text shown in the row, which is the parser's
                                        // plain-text form of the comment content.
                                        ClipboardUtils.copyToClipboard(activity, ((TextView)holder.getView(R.id.circle_post_detail_comment_list_item_comment_content)).getText().toString());
                                    }
                                    if(which == 1){
                                        // Reports the comment by its id with no confirmation step;
                                        // only the server's message or the error is shown.
                                        CircleApi.reportComment(activity, comment.getCommentId() + "").observeToEasyBase()
                                                .subscribe(new Consumer<ApiBaseResult>() {
                                                    @Override
                                                    public void accept(@NonNull ApiBaseResult result) throws Exception {
                                                        ToastUtils.showToast(activity, result.message);
                                                    }
                                                }, new Consumer<Throwable>() {
                                                    @Override
                                                    public void accept(@NonNull Throwable throwable) throws Exception {
                                                        ToastUtils.showToast(activity, throwable.getMessage() + "");
                                                    }
                                                });
                                    }
                                }
                            })
                    .show(activity);
                }
            });
        }
    }

    /**
     * Initial load: with no network it shows an error whose retry calls this method again;
     * otherwise it shows the loading state and requests page 1.
     */
    @Override
    public void onInitData() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            mLoadingLayout.showError(getString(R.string.tips_no_network), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInitData();
                }
            });
            return;
        }
        mLoadingLayout.showLoading(""); // 加载对话框
        // 下拉刷新
        onRefresh();
    }

    /**
     * Auto-load for the next comment page, one past the adapter's current page.
     */
    @Override
    public void onLoad() {
        if(IntentUtils.isActivityFinished(this)){ return; }
        CircleApi.requestPostDetail(this, postId, mAdapter.getPage() + 1).observeToEasyObject(CirclePost.class)
                .subscribe(new Consumer<ApiObjectResult<CirclePost>>() {
                    @Override
                    public void accept(@NonNull ApiObjectResult<CirclePost> result) throws Exception {
                        // The page number is read again when the result arrives. For example, an
                        // adapter on page 2 requests page 3 and reports it as page 3.
                        onEventMainThread(result, mAdapter.getPage() + 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        // Request errors are wrapped as a code -1 result, so onEventMainThread
                        // shows them through the same error layout.
                        onEventMainThread(new ApiObjectResult<CirclePost>(-1, throwable.getMessage(), null, null), mAdapter.getPage() + 1);
                    }
                });
    }

    /**
     * Stops the pull-to-refresh spinner whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mRefreshLayout.setRefreshing(false);
    }

    /**
     * Always requests page 1, so the post is reloaded and the comment list starts over.
     */
    @Override
    public void onRefresh() {
        if(IntentUtils.isActivityFinished(this)){ return; }
        CircleApi.requestPostDetail(this, postId, 1).observeToEasyObject(CirclePost.class)
                .subscribe(new Consumer<ApiObjectResult<CirclePost>>() {
                    @Override
                    public void accept(@NonNull ApiObjectResult<CirclePost> result) throws Exception {
                        onEventMainThread(result, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        onEventMainThread(new ApiObjectResult<CirclePost>(-1, throwable.getMessage(), null, null), 1);
                    }
                });
    }
}
