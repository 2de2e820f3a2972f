/*
 * Builds a goods list whose init request also fills a stack of header widgets above the goods:
 * picture banners, a button grid, a holiday grid, a scrolling headline banner, and label, category
 * and title sections. onViewCreated builds every header view but adds none to the list. onLoad and
 * onRefresh post the same init request and hand the reply to onInitResult, which passes the extra
 * data to each update method and the goods to mAdapter.showResult. Each header is added to
 * mAdapter only the first time its content appears, so later pages and refreshes replace items
 * rather than stacking headers. onResume and onPause restart and stop banner auto-play.
 */
package cn.drabevex.dailycoupon.ui.goods;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SimpleArrayMap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.drabevex.android.R;
import cn.drabevex.dailycoupon.ui.category.Category;
import cn.drabevex.dailycoupon.ui.category.CategoryAdapter;
import cn.drabevex.dailycoupon.ui.category.CategoryHomeFragment;
import cn.drabevex.dailycoupon.ui.special.Special;
import cn.drabevex.dailycoupon.ui.special.SpecialBannerAdapter;
import cn.drabevex.dailycoupon.ui.special.SpecialButtonAdapter;
import cn.drabevex.dailycoupon.ui.special.SpecialHolidayAdapter;
import cn.drabevex.dailycoupon.ui.special.SpecialLabelAdapter;
import cn.drabevex.dailycoupon.ui.special.SpecialToutiaoAdapter;

import com.google.gson.JsonObject;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.helper.ExtrasUtils;
import com.dalviria.easyandroid.utils.LogUtils;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.util.json.JsonUtils;
import com.dalviria.easyandroid.util.res.DimenUtils;
import com.dalviria.easyandroid.view.banner.EasyBannerLayout;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Relies on fields inherited from GoodsListFragment (activity, mAdapter, mRecyclerView,
 * mRefreshLayout, mLoadingLayout, themeColor), which must be set up before onViewCreated here
 * runs.
 */
public class GoodsInitFragment extends GoodsListFragment {

    /**
     * The banner views stay null until onViewCreated, which is why onPause and onResume null-check
     * them.
     */
    protected EasyBannerLayout topBannerView;
    protected EasyBannerLayout toutiaoBannerView;
    protected EasyBannerLayout smallBannerView;

    /**
     * These header containers are inflated once in onViewCreated and passed to
     * mAdapter.addHeaderView only when their data first arrives.
     */
    protected View buttonView;
    protected View categoryView;
    protected View labelView;
    protected View markTitleView;
    protected View holidayView;

    protected RecyclerView categoryRecyclerView;
    protected CategoryAdapter categoryAdapter;
    
    protected RecyclerView labelRecyclerView;
    protected SpecialLabelAdapter labelAdapter;

    protected RecyclerView buttonRecyclerView;
    protected SpecialButtonAdapter buttonAdapter;

    protected RecyclerView holidayRecyclerView;
    protected SpecialHolidayAdapter holidayAdapter;

    protected TextView markTitleTextView;

    /**
     * The inherited put is called at construction, so the value is in place before any lifecycle
     * callback or request.
     */
    public GoodsInitFragment() {
        put("goodsListMode", "1");
    }

    @Override
    public void onLoad() {
        // Skipping the request when the activity is finishing means no callback later reaches
        // onInitResult for a dead screen.
        if (IntentUtils.isActivityFinished(activity)) return;
        // Both outcomes report the page asked for. The error path passes null, which becomes code
        // -1 in onInitResult.
        final int page = mAdapter.getPage() + 1;
        // Each emitted reply goes to onInitResult. Any error takes the second consumer with a null
        // reply, so showResult still runs and can show the failure.
        GoodsRequests.buildInitPost(activity, mAdapter.getPageSize(), page).observeToJson().subscribe(new Consumer<JsonObject>() {
            @Override
            public void accept(@NonNull JsonObject jsonObject) throws Exception {
                onInitResult(jsonObject, page);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                onInitResult(null, page);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the pull-to-refresh indicator and halts every banner's auto-play while the
        // fragment is not in front. onResume restarts auto-play.
        mRefreshLayout.setRefreshing(false);
        if (smallBannerView != null) {
            smallBannerView.stopAutoPlay();
        }
        if (topBannerView != null) {
            topBannerView.stopAutoPlay();
        }
        if (toutiaoBannerView != null) {
            toutiaoBannerView.stopAutoPlay();
        }
    }

    @Override
    public void onRefresh() {
        if (IntentUtils.isActivityFinished(activity)) return;
        // A refresh always asks for page 1, whatever page is loaded, so showResult is told to
        // start the list over.
        GoodsRequests.buildInitPost(activity, mAdapter.getPageSize(), 1).observeToJson().subscribe(new Consumer<JsonObject>() {
            @Override
            public void accept(@NonNull JsonObject jsonObject) throws Exception {
                onInitResult(jsonObject, 1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                onInitResult(null, 1);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (smallBannerView != null) {
            // These intervals are the same as the ones set in the update methods: 3000 for picture
            // banners and 2000 for the headline banner.
            smallBannerView.startAutoPlay(3000);
        }
        if (topBannerView != null) {
            topBannerView.startAutoPlay(3000);
        }
        if (toutiaoBannerView != null) {
            toutiaoBannerView.startAutoPlay(2000);
        }
    }

    @Override
    public void onViewCreated(@android.support.annotation.NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Built now but added as a header only by updateTopBannerView, once a non-empty
        // topBannerList arrives.
        topBannerView = new EasyBannerLayout(activity);
        topBannerView.setRatio(5, 2);
        topBannerView.setEasyBannerAdapter(new SpecialBannerAdapter(activity));

        // Inflating with mRecyclerView as the parent but not attaching gives the view the list's
        // layout params, while the view is attached later through addHeaderView.
        buttonView = LayoutInflater.from(activity).inflate(R.layout.goods_list_button_layout, mRecyclerView, false);
        buttonRecyclerView = ViewUtils.findChildView(buttonView, R.id.goods_list_button_recyclerview);
        buttonAdapter = new SpecialButtonAdapter(activity);
        buttonRecyclerView.setLayoutManager(new GridLayoutManager(activity, 5));
        // Nested scrolling is turned off so the inner grid scrolls with the outer goods list
        // instead of on its own.
        buttonRecyclerView.setNestedScrollingEnabled(false);
        buttonRecyclerView.setAdapter(buttonAdapter);

        holidayView = LayoutInflater.from(activity).inflate(R.layout.goods_list_holiday_layout, mRecyclerView, false);
        holidayAdapter = new SpecialHolidayAdapter(activity);
        holidayRecyclerView = ViewUtils.findChildView(holidayView, R.id.goods_list_holiday_recyclerview);
        GridLayoutManager holidayGridLayoutManager = new GridLayoutManager(activity, 6);
        holidayGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            // An item may set its own span via "spanSize"; otherwise the first item fills the row,
            // the next four take half a row each and the rest go three to a row, widening the last ones.
            @Override
            public int getSpanSize(int position) {
                // A non-numeric spanSize value makes Integer.parseInt throw during layout.
                Special special = holidayAdapter.getItem(position);
                SimpleArrayMap<String, String> map = ExtrasUtils.parseArgs(special.getArgs());
                if (map != null && map.containsKey("spanSize")) {
                    return Integer.parseInt(map.get("spanSize"));
                }
                int count = holidayAdapter.getItems().size();
                if (position == 0) {
                    return 6;
                } else if (position == 1 || position == 3) {
                    // A second or fourth item that is also the last one widens to the full row.
                    // For example, with 2 items, position 1 returns 6.
                    return (count == position + 1) ? 6 : 3;
                } else if (position == 2 || position == 4) {
                    return 3;
                } else {
                    // Example for a six-span row: with 7 items, position 5 returns 3 because count
                    // equals position + 2, and position 6 returns 3, so the rows are [0], [1,2],
                    // [3,4], [5,6]. With 6 items, position 5 alone fills the row. With 8 items,
                    // positions 5 to 7 take 2 spans each.
                    if ((position - 5) % 3 == 0) {
                        return (count == position + 1) ? 6 : ((count == position + 2) ? 3 : 2);
                    } else if ((position - 5) % 3 == 1) {
                        return (count == position + 1) ? 3 : 2;
                    } else {
                        return 2;
                    }
                }
            }
        });
        holidayRecyclerView.setLayoutManager(holidayGridLayoutManager);
        holidayRecyclerView.setNestedScrollingEnabled(false);
        holidayRecyclerView.setAdapter(holidayAdapter);

        toutiaoBannerView = new EasyBannerLayout(activity);
        toutiaoBannerView.setBackgroundResource(R.drawable.easy_item_underline_normal_background);
        // The ratio is screen width to 40dp, both in pixels, so the headline strip spans the width
        // at a 40dp height.
        toutiaoBannerView.setRatio(getResources().getDisplayMetrics().widthPixels, DimenUtils.dpToPx(activity, 40.0f));
        toutiaoBannerView.setEasyBannerAdapter(new SpecialToutiaoAdapter(activity));
        // Uses the toutiaoTitle argument when it is non-empty, and the built-in default title
        // otherwise. getArguments() must not be null here.
        toutiaoBannerView.setupMarquee(TextUtils.isEmpty(getArguments().getString("toutiaoTitle"))?"省钱头条":getArguments().getString("toutiaoTitle"), 0.1f);

        smallBannerView = new EasyBannerLayout(activity);
        smallBannerView.setBackgroundResource(R.drawable.easy_item_underline_normal_background);
        smallBannerView.setRatio(9, 2);
        smallBannerView.setEasyBannerAdapter(new SpecialBannerAdapter(activity));

        labelView = LayoutInflater.from(activity).inflate(R.layout.goods_list_label_layout, mRecyclerView, false);
        labelAdapter = new SpecialLabelAdapter(activity);
        labelRecyclerView = ViewUtils.findChildView(labelView, R.id.goods_list_label_recyclerview);
        labelRecyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        labelRecyclerView.setNestedScrollingEnabled(false);
        labelRecyclerView.setAdapter(labelAdapter);

        categoryView = LayoutInflater.from(activity).inflate(R.layout.goods_list_category_layout, mRecyclerView, false);
        // The category grid is drawn in the themeColor inherited from the parent class.
        categoryAdapter = new CategoryAdapter(activity, themeColor);
        categoryRecyclerView = ViewUtils.findChildView(categoryView, R.id.goods_list_category_recyclerview);
        categoryRecyclerView.setLayoutManager(new GridLayoutManager(activity, 5));
        categoryRecyclerView.setNestedScrollingEnabled(false);
        categoryRecyclerView.setAdapter(categoryAdapter);

        // updateMarkTitleView treats an empty title text as the sign that this header has not been
        // added yet.
        markTitleView = LayoutInflater.from(activity).inflate(R.layout.goods_list_mark_title_layout, mRecyclerView, false);
        markTitleTextView = ViewUtils.findChildView(markTitleView, R.id.goods_list_mark_title_title);
    }

    public void onInitResult(JsonObject json, int page) {
        // Replies arrive asynchronously, so the fragment may already be detached. Touching views
        // or resources then would fail.
        if (!isAdded() || IntentUtils.isActivityFinished(activity)) return;

        String message = (json != null && json.has("message"))?json.get("message").getAsString():"";
        // A null response, or one with no "code", gives -1. showResult then gets no goods.
        int code = json != null && json.has("code")?json.get("code").getAsInt():-1;
        List<Goods> goodsList = new ArrayList();
        // code can only be 0 when json is non-null, so json is safe to use inside this block.
        if (code == 0 && json.has("data")) {
            // Goods come either as an array with the header lists, if any, in "extra", or inside an object under "goodsList"
            JsonObject extra = new JsonObject();
            // Example: {code:0, data:[...], extra:{topBannerList:[...]}} uses the top-level extra,
            // while {code:0, data:{goodsList:[...], buttonList:[...]}} uses the data object
            // itself. Any other shape leaves extra empty and goodsList empty, so every update
            // method finds nothing to do.
            if (json.get("data").isJsonArray()) {
                if (json.get("extra") instanceof JsonObject) {
                    extra = json.get("extra").getAsJsonObject();
                }
                goodsList = JsonUtils.fromJsonList(json.get("data"), Goods.class);
            } else if (json.get("data").isJsonObject() && json.get("data").getAsJsonObject().has("goodsList")) {
                extra = json.get("data").getAsJsonObject();
                goodsList = JsonUtils.fromJsonList(extra.get("goodsList"), Goods.class);
            }
            // These calls run in this order, so the order in which headers are first added follows
            // it. updateMarkTitleView runs last so that its divider and title come after any
            // header added by the same reply.
            updateTopBannerView(extra);
            updateButtonView(extra);
            updateHolidayView(extra);
            updateToutiaoView(extra);
            updateSmallBannerView(extra);
            updateLabelView(extra);
            updateCategoryView(extra);
            updateMarkTitleView();
        }

        // These list settings are read from a top-level extra object on any reply, even one whose
        // code is not 0. They are not read from the data-object form.
        if (json != null && json.has("extra") && json.get("extra") instanceof JsonObject) {
            JsonObject extra = json.get("extra").getAsJsonObject();
            if (extra != null && extra.has("openClickUrl")) {
                mAdapter.setClickMode(extra.get("openClickUrl").getAsInt());
            }
            if (extra != null && extra.has("rankingNum")) {
                mAdapter.setRankLimit(extra.get("rankingNum").getAsInt());
            }
        }
        
        // goodsList is empty unless code was 0 and data held goods. page is the one that was
        // requested.
        mAdapter.showResult(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, code, message, goodsList, page, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click handler passed to showResult reloads the initial data.
                onInitData();
            }
        });
    }


    public void updateTopBannerView(JsonObject result) {
        // A missing or non-array key leaves the banner untouched. Parse failures are caught and
        // logged, so the update methods that follow still run.
        if (result != null && result.has("topBannerList") && result.get("topBannerList").isJsonArray()) {
            try {
                List<Special> topBannerList = JsonUtils.fromJsonList(result.get("topBannerList"), Special.class);
                if (topBannerList != null && topBannerList.size() > 0) {
                    // An empty banner adapter means this header has not been added yet. Adding
                    // first and then setting items makes later replies only replace the items. An
                    // empty list leaves the old items in place.
                    if (topBannerView.getEasyBannerAdapter().getItems().size() <= 0) {
                        mAdapter.addHeaderView(topBannerView);
                    }
                    topBannerView.setItems(topBannerList);
                    topBannerView.startAutoPlay(3000);
                }
            } catch(Exception e) {
                LogUtils.logError(e, e.getMessage());
            }
        }
    }

    public void updateToutiaoView(JsonObject result) {
        if (result != null && result.has("toutiaoList") && result.get("toutiaoList").isJsonArray()) {
            try {
                List<Special> toutiaoList = JsonUtils.fromJsonList(result.get("toutiaoList"), Special.class);
                if (toutiaoList != null && toutiaoList.size() > 0) {
                    if (toutiaoBannerView.getEasyBannerAdapter().getItems().size() <= 0) {
                        mAdapter.addHeaderView(toutiaoBannerView);
                    }
                    toutiaoBannerView.setItems(toutiaoList);
                    // After the items are replaced, the banner scrolls one step past the currently
                    // selected indicator position, then restarts auto-play at 2000.
                    toutiaoBannerView.getEasyBannerView().smoothScrollToPosition(toutiaoBannerView.getEasyBannerIndicatorAdapter().getSelectedPosition() + 1);
                    toutiaoBannerView.startAutoPlay(2000);
                }
            } catch(Exception e) {
            }
        }
    }

    public void updateButtonView(JsonObject result) {
        if (result != null && result.has("buttonList") && result.get("buttonList").isJsonArray()) {
            try {
                List<Special> buttonList = JsonUtils.fromJsonList(result.get("buttonList"), Special.class);
                if (buttonList != null && buttonList.size() > 0) {
                    // An empty button adapter marks the header as not yet added. Errors here are
                    // swallowed silently, unlike in updateTopBannerView.
                    if (buttonAdapter.getItems().size() <= 0) {
                        mAdapter.addHeaderView(buttonView);
                    }
                    buttonAdapter.setItems(buttonList, 10);
                }
            } catch(Exception e) {
            }
        }
    }

    public void updateHolidayView(JsonObject result) {
        if (result != null && result.has("holidayList") && result.get("holidayList").isJsonArray()) {
            try {
                List<Special> holidayList = JsonUtils.fromJsonList(result.get("holidayList"), Special.class);
                if (holidayList != null && holidayList.size() > 0) {
                    // holidayAdapter items drive the span lookup set in onViewCreated, so
                    // replacing them changes the grid layout on the next pass.
                    if (holidayAdapter.getItems().size() <= 0) {
                        mAdapter.addHeaderView(holidayView);
                    }
                    holidayAdapter.setItems(holidayList);
                }
            } catch(Exception e) {
            }
        }
    }

    public void updateSmallBannerView(JsonObject result) {
        if (result != null && result.has("smallBannerList") && result.get("smallBannerList").isJsonArray()) {
            try {
                List<Special> specialList = JsonUtils.fromJsonList(result.get("smallBannerList"), Special.class);
                if (specialList != null && specialList.size() > 0) {
                    if (smallBannerView.getEasyBannerAdapter().getItems().size() <= 0) {
                        // updateButtonView has already run for the same reply, so this divider is
                        // inserted only when no buttons are showing when the small banner is first
                        // added.
                        if (buttonAdapter.getItems().size() <= 0) {
                            mAdapter.addHeaderView(LayoutInflater.from(activity).inflate(R.layout.common_list_divider_strip, mRecyclerView, false));
                        }
                        mAdapter.addHeaderView(smallBannerView);
                    }
                    smallBannerView.setItems(specialList);
                    smallBannerView.startAutoPlay(3000);
                }
            } catch(Exception e) {
            }
        }
    }

    public void updateLabelView(JsonObject result) {
        if (result != null && result.has("lableList") && result.get("lableList").isJsonArray()) {
            try {
                List<Special> labelList = JsonUtils.fromJsonList(result.get("lableList"), Special.class);
                // At least two labels are needed. The second argument is the size rounded down to
                // an even number (for example, 5 labels give 4), which matches the two-column
                // grid.
                if (labelList != null && labelList.size() >= 2) {
                    if (labelAdapter.getItems().size() <= 0) {
                        mAdapter.addHeaderView(labelView);
                    }
                    labelAdapter.setItems(labelList, (labelList.size()/2)*2);
                }
            } catch(Exception e) {
            }
        }
    }

    public void updateCategoryView(JsonObject result) {
        if (result != null && result.has("categoryList") && result.get("categoryList").isJsonArray()) {
            try {
                List<Category> categoryList = JsonUtils.fromJsonList(result.get("categoryList"), Category.class);
                // Inside a CategoryHomeFragment, the categories, even an empty list, go to the
                // parent as JSON and no header is added here. Otherwise the category grid appears
                // only when there are categories and the button grid is empty, so the two never
                // show together.
                if (categoryList != null && getParentFragment() instanceof CategoryHomeFragment) {
                    ((CategoryHomeFragment)getParentFragment()).setList(JsonUtils.toJson(categoryList));
                } else if (categoryList != null && categoryList.size() > 0 && buttonAdapter.getItems().size() <= 0) {
                    if (categoryAdapter.getItems().size() <= 0) {
                        mAdapter.addHeaderView(categoryView);
                    }
                    categoryAdapter.setItems(categoryList, 10);
                }
            } catch(Exception e) {
            }
        }
    }

    public void updateMarkTitleView() {
        // This runs on every successful reply. Setting the text below makes it non-empty, so the
        // divider and title are added only once.
        if (TextUtils.isEmpty(markTitleTextView.getText())) {
            mAdapter.addHeaderView(LayoutInflater.from(activity).inflate(R.layout.common_list_divider_strip, mRecyclerView, false));
            mAdapter.addHeaderView(markTitleView);

            markTitleTextView.setText(R.string.goods_list_mark_title_title);
            markTitleTextView.setTextColor(ContextCompat.getColor(activity, R.color.easy_action_color));
            markTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.easy_text_size_small));

            // Both side marks take the same action color as the title text.
            ViewUtils.setTextColor(markTitleView, R.id.goods_list_mark_title_mark_left, ContextCompat.getColor(activity, R.color.easy_action_color));
            ViewUtils.setTextColor(markTitleView, R.id.goods_list_mark_title_mark_right, ContextCompat.getColor(activity, R.color.easy_action_color));
        }
    }
}
