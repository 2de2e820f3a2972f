/*
 * Walks the user down province, city and county lists, one network request per level, and returns
 * the chosen names to the caller through setResult. The click handler, onRefresh and
 * onEventMainThread share the fields step, parentId and the three name strings. Each click sets
 * these fields before it fires the next request, so a refresh reloads the level now shown. A level
 * that comes back empty ends the flow with whatever names are set so far. mType, read from the
 * launching intent, decides whether the flow stops after a city or goes on to a county.
 */
package cn.drabevex.android.choosearea;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.drabevex.android.R;
import cn.drabevex.android.sharetoken.ShareTokenActivity;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.entity.result.ApiListResult;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.util.NetworkUtils;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;
import com.dalviria.easyandroid.widget.recyclerview.adapter.SingleTypeAdapter;
import com.dalviria.easyandroid.view.loadinglayout.LoadingLayout;
import com.dalviria.easyandroid.view.swiperefreshlayout.RefreshLayout;
import com.dalviria.easyandroid.view.titlebar.TitleBar;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.util.List;

/**
 * 选择省市县
 */

@SuppressLint("InflateParams")
public class ChooseAreaActivity extends ShareTokenActivity implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Expected values of the EXTRA_TYPE extra; they are compared against mType when a city is
	 * picked.
	 */
	public static final int REQUEST_CHOOSE_COUNTY = 20022;
	public static final int REQUEST_CHOOSE_CITY = 20021;
	public static final String EXTRA_TYPE = "EXTRA_TYPE";
	
	private LoadingLayout mLoadingLayout;
	private RefreshLayout mRefreshLayout;
	private TitleBar mTitleBar;
	private RecyclerView mRecyclerView;
	private TextView mTitleText;
	private AreaAdapter mAdapter;
	/**
	 * Current level: 0 lists provinces, 1 lists cities and 2 lists counties. It can jump from 0
	 * straight to 2.
	 */
	private int step;
	private int mType;
	/**
	 * Id whose children are listed now. It starts at 0, which requests the top-level list.
	 */
	private int parentId;
	/**
	 * Names start empty, so the result extras hold "" rather than null for levels never chosen.
	 */
	private String province="";
	private String city="";
	private String county="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no extra, the activity runs in county mode.
		mType = getIntent().getIntExtra(EXTRA_TYPE, REQUEST_CHOOSE_COUNTY);
		setContentView(R.layout.choose_area_activity);
		mLoadingLayout = (LoadingLayout) ViewUtils.findActivityView(this,R.id.loading_layout);
		mRefreshLayout = (RefreshLayout) ViewUtils.findActivityView(this,R.id.refresh_layout);
		mTitleBar = (TitleBar) ViewUtils.findActivityView(this,R.id.titlebar);
		mRecyclerView = (RecyclerView) ViewUtils.findActivityView(this,R.id.swipe_target);
		mTitleText = (TextView) ViewUtils.findActivityView(this,R.id.choose_area_title);
		mTitleBar.setTitle(R.string.choose_city_title);
		mTitleBar.addLeftItem(new TitleBar.BackTitleItem(this));
		mAdapter = new AreaAdapter(this);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		mRecyclerView.setAdapter(mAdapter);
		mRefreshLayout.setOnRefreshListener(this);
	}

	@SuppressLint("SetTextI18n")
	public void onEventMainThread(ApiListResult<Area> apiResult) {
		// Drops results that arrive after the activity has finished.
		if (IntentUtils.isActivityFinished(this)){
			return;
		}
		// Only a successful code updates the title or ends the flow; a failing code is left to
		// showResult below.
		if (apiResult.code == 0) {
			List<Area> areas = apiResult.data;
			if (areas != null && areas.size() > 0) {
				if (step == 0) {
					mTitleText.setText(getString(R.string.choose_province));
				}
				if (step == 1) {
					mTitleText.setText(province+" > "+getString(R.string.choose_city));
				}
				if (step == 2) {
					// The city part is skipped when empty. For example, province "P" with city ""
					// gives "P > " plus the county label. After a city-skipping province, the city
					// equals the province, giving "P > P > " plus the label.
					mTitleText.setText(province+" > "+(TextUtils.isEmpty(city)?"":city+" > ")+getString(R.string.choose_county));
				}
			}else{
			    // An empty level means there is nothing further to choose, so the names gathered
			    // so far are returned. For example, a city with no counties returns county "".
			    setResult(RESULT_OK,new Intent().putExtra("province",province).putExtra("city",city).putExtra("county",county));
                finish();
            }
		}
        // Every level is shown as page 1. The retry listener restarts through onInitData, which
        // checks the network again.
        mAdapter.showResult(this, mLoadingLayout, mRefreshLayout, mRecyclerView, apiResult.code, apiResult.message, apiResult.data, 1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInitData();
            }
        });
	}

	@Override
	public void onInitData() {
		// Without a network, an error with a retry button is shown instead of sending a request.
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
	protected void onPause() {
		super.onPause();
		// Stops the refresh spinner so it is not left running while the activity is paused.
		mRefreshLayout.setRefreshing(false);
	}

	@Override
	public void onRefresh() {
		if (IntentUtils.isActivityFinished(this)){
			return;
		}
		// Reloads the list of the current step (parentId 0 for provinces). Errors become a result
		// with code -1 so they go through the same display path.
		AreaListApi.requestAreas(this,parentId).observeToEasyList(Area.class).subscribe(new Consumer<ApiListResult<Area>>() {
			@Override
			public void accept(@NonNull ApiListResult<Area> listApiResult) throws Exception {
				onEventMainThread(listApiResult);
			}
		}, new Consumer<Throwable>() {
			@Override
			public void accept(@NonNull Throwable throwable) throws Exception {
				onEventMainThread(new ApiListResult<Area>(-1,throwable.getMessage(),null,null));
			}
		});
	}

    /**
     * Binds each area's name. Its click handler drives the level changes: it updates step,
     * parentId and the names, then either requests the next level or returns the result.
     */
    class AreaAdapter extends SingleTypeAdapter<Area> {
		public AreaAdapter(EasyActivity mActivity) {
			super(mActivity,R.layout.choose_area_item);
		}

		@Override
		public void convert(BannerIndicatorViewHolder viewHolder, final Area m,final int position) {
			// Null items are left unbound and get no click handler.
			if(m!=null) {
                viewHolder.setText(R.id.choose_area_item_name, ""+m.getAreaname());
				viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        // Ignores a quick second tap, which would otherwise advance step twice.
                        if(ClickGuard.isFastDoubleClick()){
                            return;
                        }
						if (step == 0) {
							//选择省
							if(m.getId()==110000||m.getId()==120000||m.getId()==310000||m.getId()==500000){
								//4个直辖市,也跳过选择市界面
								step += 2;
								province = m.getAreaname();
								city = m.getAreaname();
								//4个直辖市
								//直接到二级市级区县选择
								parentId = m.getId()+100;
								AreaListApi.requestAreas(ChooseAreaActivity.this,m.getId()+100).observeToEasyList(Area.class).subscribe(new Consumer<ApiListResult<Area>>() {
									@Override
									public void accept(@NonNull ApiListResult<Area> listApiResult) throws Exception {
										onEventMainThread(listApiResult);
									}
								}, new Consumer<Throwable>() {
									@Override
									public void accept(@NonNull Throwable throwable) throws Exception {
										onEventMainThread(new ApiListResult<Area>(-1,throwable.getMessage(),null,null));
									}
								});
							}else  if(m.getId()==820000){
								//跳过选择市界面
                                step += 2;
                                province = m.getAreaname();
                                city = m.getAreaname();
								//省,这里直接跳过选择市,这里直接处理省份名称
								//直接到二级市级区县选择
								parentId = m.getId();
								AreaListApi.requestAreas(ChooseAreaActivity.this,m.getId()).observeToEasyList(Area.class).subscribe(new Consumer<ApiListResult<Area>>() {
									@Override
									public void accept(@NonNull ApiListResult<Area> listApiResult) throws Exception {
										onEventMainThread(listApiResult);
									}
								}, new Consumer<Throwable>() {
									@Override
									public void accept(@NonNull Throwable throwable) throws Exception {
										onEventMainThread(new ApiListResult<Area>(-1,throwable.getMessage(),null,null));
									}
								});
							}else{
								// Ordinary province: go to the city level with this province as
								// parent.
								step++;
								//省
								//选择省份后,点击再获取市级区县等
								province = m.getAreaname();
								parentId = m.getId();
								AreaListApi.requestAreas(ChooseAreaActivity.this,m.getId()).observeToEasyList(Area.class).subscribe(new Consumer<ApiListResult<Area>>() {
									@Override
									public void accept(@NonNull ApiListResult<Area> listApiResult) throws Exception {
										onEventMainThread(listApiResult);
									}
								}, new Consumer<Throwable>() {
									@Override
									public void accept(@NonNull Throwable throwable) throws Exception {
										onEventMainThread(new ApiListResult<Area>(-1,throwable.getMessage(),null,null));
									}
								});
							}
						} else if (step == 1) {
							// In city mode the flow ends here. The county is cleared to "" and no
							// further request is made.
							if (mType == REQUEST_CHOOSE_CITY) {
								//选择了市,这里不选择区县,直接返回数据
								step++;
								city = m.getAreaname();
								county = "";
								setResult(RESULT_OK,new Intent().putExtra("province",province).putExtra("city",city).putExtra("county",county));
								finish();
							} else if (mType == REQUEST_CHOOSE_COUNTY) {
								//区县,选择了市后,点击再获取区县等
								step++;
								city = m.getAreaname();
								parentId = m.getId();
								AreaListApi.requestAreas(ChooseAreaActivity.this,m.getId()).observeToEasyList(Area.class).subscribe(new Consumer<ApiListResult<Area>>() {
									@Override
									public void accept(@NonNull ApiListResult<Area> listApiResult) throws Exception {
										onEventMainThread(listApiResult);
									}
								}, new Consumer<Throwable>() {
									@Override
									public void accept(@NonNull Throwable throwable) throws Exception {
										onEventMainThread(new ApiListResult<Area>(-1,throwable.getMessage(),null,null));
									}
								});
							}
						} else if (step == 2) {
							//选择了县
							county = m.getAreaname();
							setResult(RESULT_OK,new Intent().putExtra("province",province).putExtra("city",city).putExtra("county",county));
							finish();
						}
					}
				});
			}
		}
	}
}
