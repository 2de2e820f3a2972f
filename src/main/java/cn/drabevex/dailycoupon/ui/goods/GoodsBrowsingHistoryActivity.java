/*
 * Shows the locally stored goods browsing history in a two-column grid. onInitData checks the
 * network and calls onRefresh, and pull-to-refresh calls onRefresh too. onRefresh asks for storage
 * read permission, then reads the history on an IO thread. The list or the error is wrapped in an
 * ApiListResult and passed to onEventMainThread. That method applies display options from the
 * result's extra and leaves loading, empty and error display to the adapter's showResult.
 */
package cn.drabevex.dailycoupon.ui.goods;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.drabevex.android.R;
import cn.drabevex.android.sharetoken.ShareTokenActivity;

import com.google.gson.JsonObject;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.easypermission.PermissionHelper;
import com.dalviria.easyandroid.entity.result.ApiListResult;
import com.dalviria.easyandroid.util.NetworkUtils;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.view.loadinglayout.LoadingLayout;
import com.dalviria.easyandroid.view.swiperefreshlayout.RefreshLayout;
import com.dalviria.easyandroid.view.titlebar.TitleBar;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

public class GoodsBrowsingHistoryActivity extends ShareTokenActivity implements SwipeRefreshLayout.OnRefreshListener {
    private LoadingLayout mLoadingLayout;
    private RefreshLayout mRefreshLayout;
    private GoodsListAdapter<Goods> mAdapter;
    private TitleBar mTitleBar;
    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_list_recyclerview_activity);

        mLoadingLayout = ViewUtils.findActivityView(this, R.id.loading_layout);
        mRefreshLayout = ViewUtils.findActivityView(this, R.id.refresh_layout);
        mTitleBar = ViewUtils.findActivityView(this, R.id.titlebar);
        mRecyclerView = ViewUtils.findActivityView(this, R.id.swipe_target);

        // 标题栏
        mTitleBar.setTitle(R.string.goods_browsing_history_title);
        mTitleBar.addLeftItem(new TitleBar.BackTitleItem(this));

        mAdapter = new GoodsListAdapter<>(this, "1");
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        mRecyclerView.setBackgroundResource(R.color.white);
        mRecyclerView.setAdapter(mAdapter);

        // This activity is the refresh listener, so pulling down runs onRefresh directly and skips
        // the network check in onInitData.
        mRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * Runs on the main thread through the subscriber in onRefresh. It returns early if the
     * activity finished during the background read.
     */
    public void onEventMainThread(ApiListResult<Goods> result) {
        if (IntentUtils.isActivityFinished(this)) {
            return;
        }
        // openClickUrl sets the adapter's click mode and rankingNum its rank limit. The results
        // built in onRefresh pass a null extra, which fails this instanceof check, so their
        // defaults stay.
        if(result.extra instanceof JsonObject) {
            JsonObject extra = (JsonObject) result.extra;
            if (extra != null && extra.has("openClickUrl")) {
                mAdapter.setClickMode(extra.get("openClickUrl").getAsInt());
            }
            if (extra != null && extra.has("rankingNum")) {
                mAdapter.setRankLimit(extra.get("rankingNum").getAsInt());
            }
        }
        // Hands over the code, message and data, plus a retry listener that restarts through
        // onInitData.
        mAdapter.showResult(this, mLoadingLayout, mRefreshLayout, mRecyclerView, result.code, result.message, result.data, 1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInitData();
            }
        });
    }

    @Override
    public void onInitData() {
        // The history is read locally, but loading still requires a network; without one only the
        // error view with retry appears.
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
    public void onRefresh() {
        if (IntentUtils.isActivityFinished(this)) {
            return;
        }
        // Permission is requested on every refresh. A denial shows a toast and reads nothing.
        PermissionHelper
                .newRequest(this)
                .setPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"})
                .requestWithCallback(new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionDenied(int requestCode, List<String> perms) {
                        ToastUtils.showToast(GoodsBrowsingHistoryActivity.this, R.string.easypermission_rationale_dialog_message);
                    }

                    @Override
                    public void onPermissionGranted(int requestCode, List<String> perms) {
                        // defer postpones building the Observable until subscription, so the sleep
                        // and the history read run on the IO scheduler rather than on the calling
                        // thread.
                        Observable.defer(new Callable<ObservableSource<List<Goods>>>() {
                            @Override
                            public ObservableSource<List<Goods>> call() throws Exception {
                                // Delays each read by 200 ms on the background thread before the
                                // history is fetched.
                                Thread.sleep(200L);
                                return Observable.just(BrowsingHistory.getBrowsingHistory(GoodsBrowsingHistoryActivity.this));
                            }
                        })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<List<Goods>>() {
                                    @Override
                                    public void accept(List<Goods> result) throws Exception {
                                        // Success is reported with code 0, an empty message and a
                                        // null extra.
                                        GoodsBrowsingHistoryActivity.this.onEventMainThread(new ApiListResult<Goods>(0, "", result, null));
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        // Failure is reported with code -1, the throwable's
                                        // message and no data.
                                        GoodsBrowsingHistoryActivity.this.onEventMainThread(new ApiListResult<Goods>(-1, throwable.getMessage(), null, null));
                                    }
                                });
                    }
                });
    }
}
