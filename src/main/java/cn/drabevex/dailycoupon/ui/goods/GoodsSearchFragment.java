/*
 * A goods search screen. A search field in the title bar sits above a two-column grid whose only
 * content is a header with a small banner, hot-word chips and search-history chips. onRefresh
 * fills that header from the hot-words request and the stored history. While the user types, a
 * suggestion list takes the grid's place. Every search path records history and starts
 * GoodsListActivity for a result, and onActivityResult copies the returned text back into the
 * field. onViewCreated must run first, because the other methods use the views and the searchView
 * tag it sets up.
 */
package cn.drabevex.dailycoupon.ui.goods;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.drabevex.android.R;
import cn.drabevex.dailycoupon.ui.special.Special;
import cn.drabevex.dailycoupon.ui.special.SpecialBannerAdapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dalviria.easyandroid.EasyFragment;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;
import com.dalviria.easyandroid.widget.recyclerview.adapter.SingleTypeAdapter;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.entity.result.ApiListResult;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.util.NetworkUtils;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.util.json.JsonUtils;
import com.dalviria.easyandroid.share2.Analytics;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.utils.common.ViewHelper;
import com.dalviria.easyandroid.view.banner.EasyBannerLayout;
import com.dalviria.easyandroid.view.flowlayout.FlowLayout;
import com.dalviria.easyandroid.view.loadinglayout.LoadingLayout;
import com.dalviria.easyandroid.view.swiperefreshlayout.RefreshLayout;
import com.dalviria.easyandroid.view.titlebar.TitleBar;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("InflateParams")
public class GoodsSearchFragment extends EasyFragment implements SwipeRefreshLayout.OnRefreshListener, TextWatcher {
	protected String searchInfo;
	protected TitleBar mTitleBar;
	protected LoadingLayout mLoadingLayout;
	protected RefreshLayout mRefreshLayout;
	protected RecyclerView mRecyclerView;
	protected GoodsListAdapter<Goods> mAdapter;
	protected EditText searchView;
	protected LinearLayout smallBannerLayout;
	protected EasyBannerLayout smallBannerView;
	protected FlowLayout hotWordsFlowLayout;
	protected FlowLayout historyFlowLayout;
	protected LinearLayout historyLayout;
	protected RecyclerView mSuggestRecyclerView;
	protected SingleTypeAdapter<String> mSuggestListAdapter;

	{
		// This runs during construction, before onViewCreated reads the argument. searchInfo is
		// therefore still null here, so the empty string is what gets passed under "searchInfo".
		put("searchLayoutMode", "2");
		put("searchInfo", TextUtils.isEmpty(searchInfo)?"":searchInfo);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(final Editable editable) {
		// The searchView tag works as an in-flight flag: "1" while a suggestion request is
		// pending. Keystrokes made during that time start no new request. For example, typing "ab"
		// quickly sends a request for "a" only. toString() needs the tag that onViewCreated sets
		// first.
		if(NetworkUtils.isNetworkAvailable(activity) && editable.length()>0 && !TextUtils.equals(searchView.getTag(R.string.app_name).toString(), "1")){
			searchView.setTag(R.string.app_name, "1");

			GoodsRequests.loadSearchSuggestions(activity, editable.toString(),
				new Consumer<ApiListResult<String>>() {
					@Override
					public void accept(ApiListResult<String> result) throws Exception {
						// searchView.length() is checked again so a response that arrives after
						// the field was cleared does not reopen the suggestion list. Both branches
						// reset the tag to "0" so the next keystroke can request again.
						if(result.code==0 && result.data!=null && result.data.size()>0 && searchView.length()>0) {
							mSuggestListAdapter.setItems(result.data);
							mSuggestRecyclerView.setVisibility(View.VISIBLE);
							mRecyclerView.setVisibility(View.GONE);
							searchView.setTag(R.string.app_name, "0");
						}else{
							mSuggestListAdapter.setItems(null);
							mSuggestRecyclerView.setVisibility(View.GONE);
							mRecyclerView.setVisibility(View.VISIBLE);
							searchView.setTag(R.string.app_name, "0");
						}
					}
				}
			);
		}

		// Emptying the field resets the flag and shows the grid at once, even if a request is
		// still pending. Its callback will still reset the flag when it arrives.
		if(editable.length()<=0) {
			searchView.setTag(R.string.app_name, "0");
			mSuggestRecyclerView.setVisibility(View.GONE);
			mRecyclerView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This handles only results from activities started with REQUEST_SEARCH_RESULT_LIST.
		// setText triggers afterTextChanged, so a suggestion request for the returned text can
		// follow.
		if(requestCode==GoodsSearchActivity.REQUEST_SEARCH_RESULT_LIST && resultCode==Activity.RESULT_OK && data!=null && data.hasExtra("searchInfo")){
			searchView.setText(data.getStringExtra("searchInfo"));
			// This puts the cursor at the end of the restored text.
			searchView.setSelection(searchView.getText().length());
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
		return inflater.inflate(R.layout.goods_search_activity, viewGroup, false);
	}

	@Override
	public void onInitData() {
		// Without a network the error view's retry calls onInitData again, so the network check
		// repeats on each retry.
		if(NetworkUtils.isNetworkAvailable(activity)) {
			mLoadingLayout.showLoading("");
			onRefresh();
		}else {
			mLoadingLayout.showError(getString(R.string.tips_no_network), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onInitData();
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// This clears any spinner left from an unfinished refresh and pauses the banner; onResume
		// restarts it.
		mRefreshLayout.setRefreshing(false);
		if(smallBannerView!=null){
			smallBannerView.stopAutoPlay();
		}
	}

	@Override
	@SuppressLint("CheckResult")
	public void onRefresh() {
		// The check is made only once, before the request, so the callbacks do not run it again.
		if(IntentUtils.isActivityFinished(activity)) {
			return;
		}
		// Both callbacks first clear the loading and refresh indicators. On success the same
		// "data" object feeds the banner and hot words, and history is reloaded from
		// SearchHistory. If "data" is missing or is not an object, only the indicators change. On
		// error the throwable's message is shown with a retry through onInitData.
		GoodsRequests.buildHotWordsPost(activity).observeToJson().subscribe(new Consumer<JsonObject>() {
			@Override
			public void accept(@io.reactivex.annotations.NonNull JsonObject result) throws Exception {
				mLoadingLayout.hide();
				mRefreshLayout.setRefreshing(false);
				mRefreshLayout.setLoading(false);
				if(result!=null && result.has("data") && result.get("data").isJsonObject()){
					updateSmallBannerView(result.get("data").getAsJsonObject());
					updateHotWordsFlowLayout(result.get("data").getAsJsonObject());
					updateHistoryFlowLayout(SearchHistory.getSearchHistory(activity));
				}
			}
		}, new Consumer<Throwable>() {
			@Override
			public void accept(@io.reactivex.annotations.NonNull Throwable throwable) throws Exception {
				mLoadingLayout.hide();
				mRefreshLayout.setRefreshing(false);
				mRefreshLayout.setLoading(false);
				mLoadingLayout.showError(throwable.getMessage(), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onInitData();
					}
				});
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// History is re-read on every resume because each search launched from this screen adds to
		// it. Visibility of the history section is recomputed only here, not in onRefresh.
		if(historyLayout!=null) {
			List<String> history = SearchHistory.getSearchHistory(activity);
			historyLayout.setVisibility(history!=null && history.size()>0?View.VISIBLE:View.GONE);
			updateHistoryFlowLayout(history);
		}
		if(smallBannerView!=null) {
			// The interval is 3000 ms, the same as the other startAutoPlay calls in this class.
			smallBannerView.startAutoPlay(3000L);
		}
	}

	/**
	 * This path is reached from the title-bar search icon and the keyboard's search action. An
	 * empty field does nothing. Otherwise it logs the event, adds the text to history and starts
	 * GoodsListActivity with "searchInfo=<text>" and REQUEST_SEARCH_RESULT_LIST, so
	 * onActivityResult receives the returned text.
	 */
	public void onSearchBtnClick() {
		if(searchView!=null && !TextUtils.isEmpty(searchView.getText())) {
			String searchInfo = searchView.getText().toString();
			Analytics.onEvent(activity, "GOODS_SEARCH_HISTORY_ITEM_CLICK", "SEARCH_BTN");
			SearchHistory.addSearchHistory(activity, searchInfo+"");
			EasyTypeAction.performAction(activity, "", "class", "cn.drabevex.dailycoupon.ui.goods.GoodsListActivity", "searchInfo=" + searchInfo, GoodsSearchActivity.REQUEST_SEARCH_RESULT_LIST);
		}
	}

	@Override
	@SuppressLint("RtlHardcoded")
	public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);

		// This assumes arguments were supplied. The value becomes the title bar's title.
		searchInfo = getArguments().getString("searchInfo");
		mTitleBar = ViewUtils.findChildView(rootView, R.id.titlebar);
		mLoadingLayout = ViewUtils.findChildView(rootView, R.id.loading_layout);
		mRefreshLayout = ViewUtils.findChildView(rootView, R.id.refresh_layout);
		mRecyclerView = ViewUtils.findChildView(rootView, R.id.swipe_target);
		mSuggestRecyclerView = ViewUtils.findChildView(rootView, R.id.goods_search_suggest_recyclerview);

		mTitleBar.addRightItem(new TitleBar.BaseTitleItem(R.drawable.ic_action_search) {
			@Override
			public void onAction(View view) {
				onSearchBtnClick();
			}
		});
		mTitleBar.setTitle(searchInfo);
		mTitleBar.addLeftItem(new TitleBar.BackTitleItem(activity));
		searchView = mTitleBar.setSearchMode(getArguments().getString("searchLayoutMode"), null);
		searchView.setPadding(searchView.getPaddingLeft(), 0, searchView.getPaddingRight()*2, 0);
		searchView.addTextChangedListener(this);
		// The hint starts empty because updateHotWordsFlowLayout sets the first hot word as the
		// hint only while the hint is empty.
		searchView.setHint("");
		searchView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		searchView.setCursorVisible(true);
		// This sets the initial value of the in-flight flag that afterTextChanged reads and calls
		// toString() on.
		searchView.setTag(R.string.app_name, "0");
		searchView.setSelection(searchView.getText().length());
		searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					onSearchBtnClick();
					return true;
				}
				return false;
			}
		});

		// The header is inflated on its own and added through addHeaderView, so the banner, hot
		// words and history scroll with the grid.
		mAdapter = new GoodsListAdapter<>(activity, "1");
		View headLayout = LayoutInflater.from(activity).inflate(R.layout.goods_search_head_layout, null);
		ViewUtils.setOnClickListener(headLayout, R.id.goods_search_head_history_delete, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(ClickGuard.isFastDoubleClick()) {
					return;
				}

				// Stored history and the visible chips are cleared. historyLayout stays visible
				// until the next onResume recomputes it.
				SearchHistory.clearSearchHistory(activity);
				historyFlowLayout.removeAllViews();
			}
		});
		smallBannerLayout = ViewUtils.findChildView(headLayout, R.id.goods_search_head_small_banner_layout);
		hotWordsFlowLayout = ViewUtils.findChildView(headLayout, R.id.goods_search_head_hotwords_flowlayout);
		historyFlowLayout = ViewUtils.findChildView(headLayout, R.id.goods_search_head_history_flowlayout);
		historyLayout = ViewUtils.findChildView(headLayout, R.id.goods_search_head_history_layout);

		mAdapter.addHeaderView(headLayout);
		mRecyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
		mRecyclerView.setBackgroundResource(R.color.white);
		mRecyclerView.setAdapter(mAdapter);

		mRefreshLayout.setOnRefreshListener(this);
		mRefreshLayout.setRefreshEnabled(true);

		// Each suggestion row runs the same search steps as the search button, using the row's
		// text. Null items get no text and no click handler.
		mSuggestListAdapter = new SingleTypeAdapter<String>(activity, R.layout.goods_search_suggest_item) {
			@Override
			public void convert(BannerIndicatorViewHolder holder, final String searchInfo, int position) {
				if(searchInfo!=null) {
					holder.setText(R.id.goods_search_suggest_item_name, searchInfo);
					holder.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (ClickGuard.isFastDoubleClick()) {
								return;
							}
							Analytics.onEvent(activity, "GOODS_SEARCH_HISTORY_ITEM_CLICK", "SUGGEST_ITEM");
							SearchHistory.addSearchHistory(activity, "" + searchInfo);
							EasyTypeAction.performAction(activity, "", "class", "cn.drabevex.dailycoupon.ui.goods.GoodsListActivity", "searchInfo=" + searchInfo, GoodsSearchActivity.REQUEST_SEARCH_RESULT_LIST);
						}
					});
				}
			}
		};
		mSuggestRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
		mSuggestRecyclerView.setAdapter(mSuggestListAdapter);

		ViewHelper.setupRootLayout(ViewUtils.findChildView(rootView, R.id.goods_search_main_layout));

		// The banner is created detached; updateSmallBannerView adds it to smallBannerLayout the
		// first time it has items. A 9:2 ratio is set on it.
		smallBannerView = new EasyBannerLayout(activity);
		smallBannerView.setRatio(9, 2);
		smallBannerView.setEasyBannerAdapter(new SpecialBannerAdapter(activity));
	}

	public void updateHistoryFlowLayout(List<String> historyList) {
		// The chips are rebuilt from scratch each call, so repeated calls do not duplicate them.
		// For example, the list ["a", "b"] yields exactly two chips.
		historyFlowLayout.removeAllViews();
		if(historyList!=null && historyList.size()>0){
			for(int i=0;i<historyList.size();i++) {
				final String historyText = historyList.get(i);
				View hotWordsItemView = LayoutInflater.from(activity).inflate(R.layout.goods_search_hotwords_item_layout, null);
				ViewUtils.setText(hotWordsItemView, R.id.goods_search_hotwords_item_text, historyText);
				// Tapping a history chip re-adds its text to history and searches for it, the same
				// as the search button.
				hotWordsItemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (ClickGuard.isFastDoubleClick()) {
							return;
						}

						Analytics.onEvent(activity, "GOODS_SEARCH_HISTORY_ITEM_CLICK", "HISTORY_ITEM");
						SearchHistory.addSearchHistory(activity, "" + historyText);
						EasyTypeAction.performAction(activity, "", "class", "cn.drabevex.dailycoupon.ui.goods.GoodsListActivity", "searchInfo=" + historyText, GoodsSearchActivity.REQUEST_SEARCH_RESULT_LIST);
					}
				});
				historyFlowLayout.addView(hotWordsItemView);
			}
		}
	}

	/**
	 * Two sources fill the same flow layout, one after the other. Entries of the "hotActions"
	 * array run their own type/action/args through EasyTypeAction, and "args" defaults to "". The
	 * ";"-separated "hotWords" string yields one plain search chip per word.
	 */
	public void updateHotWordsFlowLayout(JsonObject jsonObject) {
		hotWordsFlowLayout.removeAllViews();
		if(jsonObject!=null && jsonObject.has("hotActions") && jsonObject.get("hotActions").isJsonArray()) {
			JsonArray hotActionList = jsonObject.get("hotActions").getAsJsonArray();
			for (int i = 0; hotActionList != null && i < hotActionList.size(); i++) {
				final JsonObject hotAction = hotActionList.get(i).getAsJsonObject();
				// Entries lacking any of text, type or action are skipped. If entry 0 is skipped,
				// hotActions sets no hint.
				if(!hotAction.has("text") || !hotAction.has("type") || !hotAction.has("action"))continue;
				final String text = hotAction.get("text").getAsString();
				if(i==0 && TextUtils.isEmpty(searchView.getHint())) {
					searchView.setHint(text);
				}
				View hotWordsItemView = LayoutInflater.from(activity).inflate(R.layout.goods_search_hotwords_item_layout, null);
				ViewUtils.setText(hotWordsItemView, R.id.goods_search_hotwords_item_text, text);
				// Only hot-action chips get this color, which sets them apart from plain hot
				// words.
				ViewUtils.setTextColorRes(hotWordsItemView, R.id.goods_search_hotwords_item_text, R.color.easy_action_color);
				hotWordsItemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (ClickGuard.isFastDoubleClick()) {
							return;
						}

						Analytics.onEvent(activity, "GOODS_SEARCH_HISTORY_ITEM_CLICK", "HOT_WORDS_ITEM");
						SearchHistory.addSearchHistory(activity, "" + text);
						String type = hotAction.get("type").getAsString();
						String action = hotAction.get("action").getAsString();
						String args = hotAction.has("args")?hotAction.get("args").getAsString():"";
						EasyTypeAction.performAction(activity, text, type, action, args, GoodsSearchActivity.REQUEST_SEARCH_RESULT_LIST);
					}
				});
				hotWordsFlowLayout.addView(hotWordsItemView);
			}
		}
		if(jsonObject!=null && jsonObject.has("hotWords")) {
			String hotWords = jsonObject.get("hotWords").getAsString();
			if (!TextUtils.isEmpty(hotWords)) {
				// For example, "phone;shoes" yields two chips. "phone" becomes the hint if
				// hotActions left the hint empty.
				List<String> hotWordsList = Arrays.asList(hotWords.split(";"));
				if (hotWordsList != null && hotWordsList.size() > 0) {
					for (int i = 0; i < hotWordsList.size(); i++) {
						final String text = hotWordsList.get(i);
						if (i == 0 && TextUtils.isEmpty(searchView.getHint())) {
							searchView.setHint(text);
						}
						View hotWordsItemView = LayoutInflater.from(activity).inflate(R.layout.goods_search_hotwords_item_layout, null);
						ViewUtils.setText(hotWordsItemView, R.id.goods_search_hotwords_item_text, text);
						hotWordsItemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (ClickGuard.isFastDoubleClick()) {
									return;
								}

								Analytics.onEvent(activity, "GOODS_SEARCH_HISTORY_ITEM_CLICK", "HOT_WORDS_ITEM");
								SearchHistory.addSearchHistory(activity, "" + text);
								EasyTypeAction.performAction(activity, "", "class", "cn.drabevex.dailycoupon.ui.goods.GoodsListActivity", "searchInfo=" + text, GoodsSearchActivity.REQUEST_SEARCH_RESULT_LIST);
							}
						});
						hotWordsFlowLayout.addView(hotWordsItemView);
					}
				}
			}
		}
	}

	public void updateSmallBannerView(JsonObject jsonObject) {
		// A "smallBannerList" array takes precedence. The stored "search_guide_image" preference
		// is used only when that key is absent or is not an array. A present but empty array shows
		// nothing new, because the fallback is then skipped.
		if (jsonObject != null && jsonObject.has("smallBannerList")&& jsonObject.get("smallBannerList").isJsonArray()) {
			try {
				// Any parse or display exception is swallowed, leaving the banner unchanged.
				List<Special> specialList = JsonUtils.fromJsonList(jsonObject.get("smallBannerList"), Special.class);
				if(specialList!=null && specialList.size()>0) {
					// An empty adapter means the banner has not been attached yet. Checking it
					// keeps addView from running twice on the same view, which Android rejects for
					// a view that already has a parent.
					if (smallBannerView.getEasyBannerAdapter().getItems().size() <= 0) {
						smallBannerLayout.addView(smallBannerView);
					}
					smallBannerView.setItems(specialList);
					smallBannerView.startAutoPlay(3000L);
				}
			}catch (Exception e){}
		}else if(!TextUtils.isEmpty(PreferenceUtils.getString(activity, "search_guide_image", ""))){
			if (smallBannerView.getEasyBannerAdapter().getItems().size() <= 0) {
				smallBannerLayout.addView(smallBannerView);
			}
			// The fallback builds a one-item list whose only field set is the banner image taken
			// from the preference.
			List<Special> tmpSpecialList = new ArrayList<>();
			Special special = new Special();
			special.setBanner(PreferenceUtils.getString(activity, "search_guide_image", ""));
			tmpSpecialList.add(special);
			smallBannerView.setItems(tmpSpecialList);
			smallBannerView.startAutoPlay(3000L);
		}
	}
}
