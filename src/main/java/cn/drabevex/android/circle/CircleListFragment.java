/*
 * Shows a paged list of circles fetched through CircleApi, with pull-to-refresh and load-more.
 * onViewCreated binds the views and creates the adapter, so the other methods depend on it having
 * run first. onInitData checks the network and then calls onRefresh for page 1, while onLoad asks
 * for the adapter's current page plus one. Both send either the reply or a code -1 failure result
 * into onEventMainThread, which hands it to the adapter with a retry listener that runs onInitData
 * again. Tapping a row opens CirclePostListActivity for that circle.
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
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.drabevex.android.R;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.EasyFragment;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.entity.result.ApiListResult;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.util.NetworkUtils;
import com.dalviria.easyandroid.share2.Analytics;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.helper.text.ShareTextBuilder;
import com.dalviria.easyandroid.view.loadinglayout.LoadingLayout;
import com.dalviria.easyandroid.view.swiperefreshlayout.LoadListener;
import com.dalviria.easyandroid.view.swiperefreshlayout.RefreshLayout;
import com.dalviria.easyandroid.view.titlebar.TitleBar;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;
import com.dalviria.easyandroid.widget.recyclerview.adapter.SingleTypeAdapter;

import io.reactivex.functions.Consumer;

public class CircleListFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener, LoadListener {
    private LoadingLayout mLoadingLayout;
    private RefreshLayout mRefreshLayout;
    private TitleBar mTitleBar;
    private RecyclerView mRecyclerView;

    private CircleListItemAdapter mAdapter;

    /**
     * The constructor puts an empty "title". onViewCreated reads "title" from the arguments and
     * uses the circle_list_title string whenever that value is empty.
     */
    public CircleListFragment(){
        put("title", "");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_list_recyclerview_activity, container, false);
    }

    /**
     * Every response, good or failed, arrives here; p is the page number the request asked for and
     * is passed on with the code, message and data. The isAdded check drops a response that comes
     * back after the fragment has left its activity, before any view or the activity is touched.
     */
    public void onEventMainThread(ApiListResult<Circle> result, int p){
        if(!isAdded()){
            return ;
        }

        // The retry listener reruns onInitData, so a retry checks the network again before
        // reloading.
        mAdapter.showResult(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, result.code, result.message, result.data, p, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CircleListFragment.this.onInitData();
            }
        });
    }

    @Override
    public void onInitData() {
        // With no network no request is sent; the error view's retry button calls this method
        // again, so the check repeats on each tap.
        if(NetworkUtils.isNetworkAvailable(activity)) {
            mLoadingLayout.showLoading("");
            onRefresh();
        }else{
            mLoadingLayout.showError(getString(R.string.tips_no_network), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CircleListFragment.this.onInitData();
                }
            });
        }
    }

    @Override
    public void onLoad() {
        // No request is made when IntentUtils.isActivityFinished flags the activity.
        if (IntentUtils.isActivityFinished(activity)) {
            return;
        }
        // The page is computed once and captured as final, so both callbacks report the page that
        // was actually requested: a getPage() of 2 requests page 3 and reports 3.
        final int page = mAdapter.getPage() + 1;
        CircleApi.requestCircleList(activity, mAdapter.getPageSize(), page).observeToEasyList(Circle.class).subscribe(new Consumer<ApiListResult<Circle>>() {
            @Override
            public void accept(@io.reactivex.annotations.NonNull ApiListResult<Circle> result) throws Exception {
                CircleListFragment.this.onEventMainThread(result, page);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@io.reactivex.annotations.NonNull Throwable e) throws Exception {
                // A thrown error becomes a result with code -1, the exception message and no data,
                // so a failure takes the same path to the adapter as a server reply.
                CircleListFragment.this.onEventMainThread(new ApiListResult<Circle>(-1, e.getMessage(), null, null), page);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the refreshing state when the fragment pauses.
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        if (IntentUtils.isActivityFinished(activity)) {
            return;
        }
        // Refresh always requests page 1 with the adapter's page size and reports page 1 on
        // success or failure.
        CircleApi.requestCircleList(activity, mAdapter.getPageSize(), 1).observeToEasyList(Circle.class).subscribe(new Consumer<ApiListResult<Circle>>() {
            @Override
            public void accept(@io.reactivex.annotations.NonNull ApiListResult<Circle> result) throws Exception {
                CircleListFragment.this.onEventMainThread(result, 1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@io.reactivex.annotations.NonNull Throwable e) throws Exception {
                CircleListFragment.this.onEventMainThread(new ApiListResult<Circle>(-1, e.getMessage(), null, null), 1);
            }
        });
    }

    @SuppressLint("InflateParams")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLoadingLayout = ViewUtils.findChildView(view, R.id.loading_layout);
        mRefreshLayout = ViewUtils.findChildView(view, R.id.refresh_layout);
        mTitleBar = ViewUtils.findChildView(view, R.id.titlebar);
        mRecyclerView = ViewUtils.findChildView(view, R.id.swipe_target);

        mTitleBar.setTitle(TextUtils.isEmpty(getArguments().getString("title"))? getString(R.string.circle_list_title) : getArguments().getString("title"));
        mTitleBar.addLeftItem(new TitleBar.BackTitleItem(activity));

        mAdapter = new CircleListItemAdapter(activity);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setAdapter(mAdapter);

        mRefreshLayout.setOnRefreshListener(this);
        // Pull-down goes to onRefresh through setOnRefreshListener, and bindRecyclerView takes
        // this fragment as the LoadListener, so onLoad is the load-more callback for this list.
        mRefreshLayout.bindRecyclerView(mRecyclerView, this);
    }

    public class CircleListItemAdapter extends SingleTypeAdapter<Circle>{
        public CircleListItemAdapter(EasyActivity activity) {
            super(activity, R.layout.circle_list_item);
        }

        @Override
        public void convert(BannerIndicatorViewHolder helper, final Circle item, int position) {
            if(item!=null){
                ImageLoader.with(activity).load(item.getCircleLogo()).placeholder(R.drawable.image_default).into((ImageView)helper.getView(R.id.circle_list_item_logo));
                // The title line is the circle name, two spaces, then the hot-count label drawn at
                // 12dp in the secondary text color.
                helper.setText(R.id.circle_list_item_title, new ShareTextBuilder(item.getCircleName() + "  ").appendWithSpans("热度:" + item.getHotQty(), new AbsoluteSizeSpan(12, true), new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.easy_item_second_text))));
                helper.setText(R.id.circle_list_item_desc, item.getCircleDesc()+"");

                helper.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ClickGuard drops taps that follow one another too quickly, so one tap
                        // opens one screen.
                        if(ClickGuard.isFastDoubleClick()){
                            return ;
                        }
                        Analytics.onEvent(activity, "CIRCLE_LIST_ITEM_CLICK", "CIRCLE_POST_LIST");

                        // The target screen gets its parameters as a query string: id 7 and name
                        // "Foo" give "circleId=7&title=Foo".
                        EasyTypeAction.performAction(activity, "", "class", "cn.drabevex.android.circle.CirclePostListActivity", "circleId="+ item.getCircleId() +"&title=" + item.getCircleName());
                    }
                });
            }
        }
    }
}
