/*
 * Shows the goods of one special, as a page inside SpecialHomeFragment. onRefresh and onLoad
 * request page 1 or the next page through SpecialRequests, using the special id and tab from the
 * arguments. Each reply's extra object is inspected first, which can hand a tab list up to the
 * parent fragment and add banner and content headers for the special. The reply then goes to the
 * base list handling.
 */
package cn.drabevex.dailycoupon.ui.special;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.drabevex.android.R;
import cn.drabevex.android.circle.content.CircleContentViews;
import cn.drabevex.dailycoupon.ui.goods.Goods;
import cn.drabevex.dailycoupon.ui.goods.GoodsListFragment;

import com.google.gson.JsonObject;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.entity.result.ApiListResult;
import com.dalviria.easyandroid.utils.LogUtils;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.util.json.JsonUtils;
import com.dalviria.easyandroid.view.squareview.SquareRelativeLayout;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

public class SpecialGoodsListFragment extends GoodsListFragment {

    /**
     * Read from the arguments in onViewCreated; both are sent with every page request.
     */
    protected String specialId;
    protected String specialTab;

    /**
     * Set from the first reply that carries parseable special info; once it is non-null, later
     * replies add no more headers.
     */
    protected Special special;

    /**
     * Runs before onViewCreated reads the arguments, so both fields are still null and both
     * entries start as ""; SpecialHomeFragment then chains put calls with the same keys.
     */
    public SpecialGoodsListFragment() {
        put("specialId", TextUtils.isEmpty(specialId) ? "" : specialId);
        put("specialTab", !TextUtils.isEmpty(specialTab) ? specialTab : "");
    }

    @Override
    public void onEventMainThread(ApiListResult<Goods> apiResult, int page) {
        // Runs before super so this reply's special and tab data are applied first; a null or
        // non-JsonObject extra skips both updates.
        if (apiResult.extra != null && apiResult.extra instanceof JsonObject) {
            JsonObject record = (JsonObject) apiResult.extra;
            updateSpecialTabView(record);
            updateSpecialView(record);
        }
        super.onEventMainThread(apiResult, page);
    }

    @Override
    @SuppressLint("CheckResult")
    public void onLoad() {
        if (IntentUtils.isActivityFinished(activity)) {
            return;
        }
        // One past the adapter's current page, e.g. 1 gives 2; the same number is reported with
        // the reply or the error.
        final int page = mAdapter.getPage() + 1;
        SpecialRequests.buildSpecialGoodsListPost(activity, "coupon", sortType, specialId, specialTab, mAdapter.getPageSize(), page)
                .observeToEasyList(Goods.class)
                .subscribe(new Consumer<ApiListResult<Goods>>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull ApiListResult<Goods> apiListResult) throws Exception {
                        onEventMainThread(apiListResult, page);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull Throwable throwable) throws Exception {
                        // A failed request becomes a result with code -1 and the throwable's
                        // message, handled by the same path as a reply.
                        onEventMainThread(new ApiListResult<Goods>(-1, throwable.getMessage(), null, null), page);
                    }
                });
    }

    @Override
    @SuppressLint("CheckResult")
    public void onRefresh() {
        if (IntentUtils.isActivityFinished(activity)) {
            return;
        }
        // Always page 1, with the same special id, tab and fixed "coupon" goods type as onLoad.
        SpecialRequests.buildSpecialGoodsListPost(activity, "coupon", sortType, specialId, specialTab, mAdapter.getPageSize(), 1)
                .observeToEasyList(Goods.class)
                .subscribe(new Consumer<ApiListResult<Goods>>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull ApiListResult<Goods> apiListResult) throws Exception {
                        onEventMainThread(apiListResult, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull Throwable throwable) throws Exception {
                        onEventMainThread(new ApiListResult<Goods>(-1, throwable.getMessage(), null, null), 1);
                    }
                });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        specialId = getArguments().getString("specialId");
        specialTab = getArguments().getString("specialTab");
    }

    /**
     * Parses "specialTabList" and passes it, serialized back to JSON, to setList on the parent,
     * but only when the parent is a SpecialHomeFragment; otherwise the list is dropped. Parse
     * errors are caught and ignored, leaving the tabs unchanged. setList accepts only the first
     * non-empty list, so replies for later pages do not rebuild the tabs.
     */
    public void updateSpecialTabView(JsonObject record) {
        if (record != null &&
                record.has("specialTabList") &&
                record.get("specialTabList").isJsonArray()) {
            try {
                ArrayList<SpecialTab> specialTabList = JsonUtils.fromJsonList(record.get("specialTabList"), SpecialTab.class);
                if (specialTabList != null && getParentFragment() instanceof SpecialHomeFragment) {
                    ((SpecialHomeFragment) getParentFragment()).setList(JsonUtils.toJson(specialTabList));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs on every reply but acts once: the this.special null check means headers are added only
     * for the first reply with a parseable "specialInfo". The local special shadows the field
     * until it is stored, and parse errors are logged instead of thrown.
     */
    public void updateSpecialView(JsonObject record) {
        if (record != null &&
                record.has("specialInfo") &&
                record.get("specialInfo").isJsonObject()) {
            try {
                Special special = JsonUtils.fromJson(record.get("specialInfo"), Special.class);
                if (special != null && this.special == null) {
                    this.special = special;
                    // 显示专辑顶部图片
                    if (!TextUtils.isEmpty(special.getBanner())) {
                        SquareRelativeLayout specialBannerLayout = (SquareRelativeLayout) LayoutInflater.from(activity).inflate(R.layout.goods_special_goods_list_special_banner_layout, mRecyclerView, false);
                        specialBannerLayout.setRatio(5, 2);
                        mAdapter.addHeaderView(specialBannerLayout);
                        ImageLoader.with(activity).load(special.getBanner()).into((ImageView) ViewUtils.findChildView(specialBannerLayout, R.id.goods_special_goods_list_special_banner_image));
                    }
                    // 显示专辑描述内容
                    if (special.getContent() != null && special.getContent().size() > 0) {
                        // Added only when the content has at least one entry; CircleContentViews
                        // builds the views for each entry inside this layout.
                        LinearLayout specialContentLayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.goods_special_goods_list_special_content_layout, mRecyclerView, false);
                        mAdapter.addHeaderView(specialContentLayout);
                        CircleContentViews.addContentViews(specialContentLayout, special.getContent());
                    }
                }
            } catch (Exception e) {
                LogUtils.logError(e, e.getMessage());
            }
        }
    }
}
