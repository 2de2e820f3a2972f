/*
 * Shows a paged list of shareable goods posts from /api/daogouCommon/selectedItem; each row has an
 * avatar, copy text, prices, commission and up to three images. onRefresh requests page 1 and
 * onLoad requests the adapter's page plus one, and both success and failure end in
 * onSelectedItemResult. The fragment and SelectedItemAdapter share state: openClickType, set from
 * the response, picks where a row tap goes, and currentGoods, set by a share tap, is shared again
 * in onActivityResult. selectedItemList reads the page size from the adapter, so requests need
 * onViewCreated to have run first.
 */
package cn.drabevex.dailycoupon.ui.haodanku;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drabevex.android.R;
import cn.drabevex.android.alimama.AliMamaShareHelper;
import cn.drabevex.android.user.UserManager;
import cn.drabevex.dailycoupon.partner.DaogouPartnerHelper;
import cn.drabevex.dailycoupon.ui.goods.Goods;
import cn.drabevex.dailycoupon.ui.goods.GoodsListFragment;
import cn.drabevex.dailycoupon.ui.goods.GoodsTextFormatter;

import com.google.gson.JsonObject;
import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.entity.result.ApiListResult;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.helper.ExtrasUtils;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.util.json.JsonUtils;
import com.dalviria.easyandroid.share2.Analytics;
import com.dalviria.easyandroid.helper.system.ClipboardUtils;
import com.dalviria.easyandroid.util.NetworkUtils;
import com.dalviria.easyandroid.helper.text.ShareTextBuilder;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.http.EasyHttpPost;
import com.dalviria.easyandroid.util.res.ResIdUtils;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;
import com.dalviria.easyandroid.widget.recyclerview.adapter.SingleTypeAdapter;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class HaoDanKuSelectedItemListFragment extends GoodsListFragment {

    /**
     * Created in onViewCreated, so it is null before the view exists; onActivityResult and
     * onResume check for that.
     */
    protected SelectedItemAdapter mSelectedItemAdapter;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only when the share-goods-list request returns RESULT_OK after a share tap has set
        // currentGoods. It then repeats the share call that the row's share button made, with the
        // same copy text and share list.
        if (requestCode == AliMamaShareHelper.REQUEST_CODE_SHARE_GOODS_LIST && resultCode == Activity.RESULT_OK && mSelectedItemAdapter != null && mSelectedItemAdapter.getCurrentGoods() != null) {
            AliMamaShareHelper.shareGoodsList(activity, mSelectedItemAdapter.getCurrentGoods().getCopyContent().toString(), "", mSelectedItemAdapter.buildShareGoodsList(mSelectedItemAdapter.getCurrentGoods()));
        }
    }

    /**
     * Load and refresh both end here. When the fragment is detached it returns early, so no views
     * are touched. The goods come from result.data. A server-sent openClickUrl sets how row taps
     * open the goods. The retry listener reruns onInitData.
     */
    public void onSelectedItemResult(ApiListResult<JsonObject> result, int page) {
        if (!isAdded()) {
            return;
        }
        // Only a JsonObject extra holding openClickUrl changes the tap mode. A missing extra, as
        // on the error paths, leaves openClickType at its last value, which is 0 before any
        // response.
        if (result.extra != null && result.extra instanceof JsonObject) {
            JsonObject jsonObject = (JsonObject) result.extra;
            if (jsonObject != null && jsonObject.has("openClickUrl")) {
                // A value of 1 lets row taps open the coupon link; any other value sends them to
                // the detail screen.
                mSelectedItemAdapter.setOpenClickType(jsonObject.get("openClickUrl").getAsInt());
            }
        }
        mSelectedItemAdapter.showResult(activity, mLoadingLayout, mRefreshLayout, mRecyclerView, result.code, result.message, HaoDanKuGoodsJsonParser.parseGoodsList(result.data), page, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInitData();
            }
        });
    }

    @Override
    public void onLoad() {
        // The next page is the adapter's current page plus one: if getPage returns 2, page 3 is
        // requested. The value is final, so both callbacks report the page that was asked for.
        final int page = mSelectedItemAdapter.getPage() + 1;
        selectedItemList(activity, page)
                .observeToEasyList(JsonObject.class)
                .subscribe(new Consumer<ApiListResult<JsonObject>>() {
                    @Override
                    public void accept(@NonNull ApiListResult<JsonObject> result) throws Exception {
                        onSelectedItemResult(result, page);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        // A failure becomes a result with code -1, the error's message and no data
                        // or extra, so the same handler shows the error and offers the retry.
                        onSelectedItemResult(new ApiListResult<JsonObject>(-1, throwable.getMessage(), null, null), page);
                    }
                });
    }

    @Override
    public void onRefresh() {
        // When offline, the refresh sends no request, and the handler gets the no-network error.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            // Page 1, as for any refresh.
            onSelectedItemResult(new ApiListResult<JsonObject>(-1, getString(R.string.tips_no_network), null, null), 1);
            return;
        }
        selectedItemList(activity, 1)
                .observeToEasyList(JsonObject.class)
                .subscribe(new Consumer<ApiListResult<JsonObject>>() {
                    @Override
                    public void accept(@NonNull ApiListResult<JsonObject> result) throws Exception {
                        onSelectedItemResult(result, 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        onSelectedItemResult(new ApiListResult<JsonObject>(-1, throwable.getMessage(), null, null), 1);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mSelectedItemAdapter != null) {
            // Rows are redrawn on return because convert rereads the saved avatar, the commission
            // and the login state, which may have changed on another screen.
            mSelectedItemAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(@android.support.annotation.NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSelectedItemAdapter = new SelectedItemAdapter(activity);
        // A staggered grid with one column gives a plain vertical list.
        mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        mRecyclerView.setBackgroundResource(R.color.easy_activity_background);
        mRecyclerView.setAdapter(mSelectedItemAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@android.support.annotation.NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Image loading is paused while the list drags or settles, and resumed once it is
                // idle.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ImageLoader.resumeRequests(activity);
                }
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    ImageLoader.pauseRequests(activity);
                }
            }
        });
        // Preloading is off; the fragment is the refresh listener and is also passed to
        // bindRecyclerView together with the list.
        mRefreshLayout.setPreloadEnable(false);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.bindRecyclerView(mRecyclerView, this);
    }

    public EasyHttpPost selectedItemList(EasyActivity activity, int page) {
        // Starts from the base parameters and adds the page size and the page number as strings.
        ArrayMap map = ExtrasUtils.getBaseParams(activity);
        // The page size comes from the adapter, which must already exist.
        map.put("count", mSelectedItemAdapter.getPageSize() + "");
        // Pages below 1 are sent as 1, so 0 and -2 both become "1".
        map.put("page", (page < 1 ? "1" : page + ""));
        return EasyHttp.post(activity).url("/api/daogouCommon/selectedItem").params(map);
    }

    class SelectedItemAdapter extends SingleTypeAdapter<HaoDanKuGoods> {

        /**
         * Goods of the row whose share button was tapped last; null until the first tap, and read
         * by onActivityResult.
         */
        protected HaoDanKuGoods currentGoods;
        /**
         * Defaults to 0, which sends row taps to the detail screen.
         */
        protected int openClickType;

        public SelectedItemAdapter(EasyActivity activity) {
            super(activity, R.layout.haodanku_selected_item_list_item);
        }

        public HaoDanKuGoods getCurrentGoods() {
            return currentGoods;
        }

        public void setOpenClickType(int openClickType) {
            this.openClickType = openClickType;
        }

        /**
         * The first entry is the goods itself, shared as its poster with the QR code. After it
         * comes one entry per image from index 1 on. Example: 3 images give 3 entries, the goods
         * plus images 1 and 2. With no images the list holds just the goods.
         */
        public List<Goods> buildShareGoodsList(HaoDanKuGoods data) {
            List<Goods> goodsList = new ArrayList<>();
            goodsList.add(data);
            if (data.getImg() != null && data.getImg().size() > 0) {
                for (int i = 1; i < data.getImg().size(); i++) {
                    // Each extra entry is a new HaoDanKuGoods that carries only one image.
                    Goods goods = new HaoDanKuGoods();
                    List imageList = new ArrayList<>();
                    imageList.add(data.getImg().get(i));
                    goods.setImg(imageList);
                    goodsList.add(goods);
                }
            }
            return goodsList;
        }

        @Override
        public void convert(BannerIndicatorViewHolder holder, HaoDanKuGoods data, int position) {
            if (data != null) {
                // The header name is the fragment's title argument, or 优惠券精选 when that argument is
                // missing or empty; the home pager passes the tab title here.
                String title = TextUtils.isEmpty(getArguments().getString("title")) ? "优惠券精选" : getArguments().getString("title");
                // The avatar comes from the haodanku_user_avatar preference, and an empty value
                // falls back to the launcher icon.
                String logo = PreferenceUtils.getString(activity, "haodanku_user_avatar", "");
                ImageLoader.with(activity).load(TextUtils.isEmpty(logo) ? R.mipmap.ic_launcher : logo).asAvatar().into((ImageView) holder.getView(R.id.haodanku_selected_item_list_item_image));
                holder.setText(R.id.haodanku_selected_item_list_item_name, title);
                holder.setText(R.id.haodanku_selected_item_list_item_time, data.getCreateAt());
                // The shown text is the copy content plus fixed ordering instructions; a tap on it
                // copies this whole text, suffix included.
                holder.setText(R.id.haodanku_selected_item_list_item_content, data.getCopyContent() + "\n\n【下单方法】识别图中二维码，\n複制里面信息，进入【Tao宝】即可抢购");
                holder.setOnClickListener(R.id.haodanku_selected_item_list_item_share, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stored before sharing so onActivityResult can share this same goods
                        // again.
                        currentGoods = data;
                        AliMamaShareHelper.shareGoodsList(activity, data.getCopyContent().toString(), "", buildShareGoodsList(data));
                    }
                });
                holder.setOnClickListener(R.id.haodanku_selected_item_list_item_content, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The toast is shown before the copy is made.
                        ToastUtils.showToast(activity, R.string.social_copy_success);
                        ClipboardUtils.copyToClipboard(activity, ((TextView) holder.getView(R.id.haodanku_selected_item_list_item_content)).getText().toString());
                    }
                });

                // Image 0 serves as the goods logo. With no images the logo shows the placeholder.
                ImageLoader.with(activity)
                        .load(data.getImg() != null && data.getImg().size() > 0 ? data.getImg().get(0) : null)
                        .asLogo()
                        .into((ImageView) holder.getView(R.id.goods_list_item_logo));

                // The name line is built in order: the market type span, then the presale and
                // activity type spans, then the plain goods name.
                holder.setText(R.id.goods_list_item_goodsname, GoodsTextFormatter.buildMarketTypeSpan(activity, data));

                holder.appendText(R.id.goods_list_item_goodsname, GoodsTextFormatter.buildPresaleSpan(activity, data));
                holder.appendText(R.id.goods_list_item_goodsname, GoodsTextFormatter.buildActivityTypeSpan(activity, data));
                holder.appendText(R.id.goods_list_item_goodsname, data.getGoodsName());

                // 合伙人佣金获取及显示
                String commission = DaogouPartnerHelper.getGoodsCommission(activity, data);
                // Three cases. A non-empty commission is shown as it is. Otherwise a logged-in
                // user sees a commission computed from the final price and the rebate percent, and
                // anyone else gets a blank, INVISIBLE line that keeps its space. The computed case
                // needs formatFinalPrice to return text that parseDouble accepts.
                if (!TextUtils.isEmpty(commission)) {
                    holder.setText(R.id.goods_list_item_commission_info, String.format(activity.getString(R.string.goods_list_item_tips_share_commission), commission));
                    holder.setVisibility(R.id.goods_list_item_commission_info, View.VISIBLE);
                } else {
                    if (UserManager.getLoginUser(activity, false) != null) {
                        // 合伙人佣金显示
                        holder.setText(R.id.goods_list_item_commission_info, String.format(activity.getString(R.string.goods_list_item_tips_share_commission_update), DaogouPartnerHelper.getPartnerCommission(activity, Double.parseDouble(GoodsTextFormatter.formatFinalPrice(data)), data.getFanLiPercent())));
                        holder.setVisibility(R.id.goods_list_item_commission_info, View.VISIBLE);
                    } else {
                        holder.setText(R.id.goods_list_item_commission_info, "");
                        holder.setVisibility(R.id.goods_list_item_commission_info, View.INVISIBLE);
                    }
                }

                // 优惠券
                if (data.getCouponValue() > 0) {
                    // A coupon value above 0 shows the coupon line, the final price and the sale
                    // price struck through; the final price is shown the same way in both
                    // branches.
                    holder.setVisibility(R.id.goods_list_item_coupon_info, View.VISIBLE);
                    holder.setText(R.id.goods_list_item_coupon_info, String.format(activity.getString(R.string.goods_list_item_tips_coupon_info), GoodsTextFormatter.formatPrice(data.getCouponValue())));
                    holder.setText(R.id.goods_list_item_couponed_price, new ShareTextBuilder("￥", new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.easy_action_color))).appendWithSpans(GoodsTextFormatter.formatFinalPrice(data), new AbsoluteSizeSpan(16, true), new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.easy_action_color))));
                    TextView textView = (TextView) holder.getView(R.id.goods_list_item_sale_price);
                    // setFlags replaces all paint flags with strike-through plus anti-aliasing.
                    textView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    textView.setText("￥" + GoodsTextFormatter.formatSalePrice(data));
                } else {
                    // Without a coupon, the coupon line is removed from the layout and the sale
                    // price is cleared. The strike flag is still set, so a recycled view looks the
                    // same in both cases.
                    holder.setVisibility(R.id.goods_list_item_coupon_info, View.GONE);
                    holder.setText(R.id.goods_list_item_coupon_info, "");
                    holder.setText(R.id.goods_list_item_couponed_price, new ShareTextBuilder("￥", new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.easy_action_color))).appendWithSpans(GoodsTextFormatter.formatFinalPrice(data), new AbsoluteSizeSpan(16, true), new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.easy_action_color))));
                    TextView textView = (TextView) holder.getView(R.id.goods_list_item_sale_price);
                    textView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    textView.setText("");
                }

                holder.setOnClickListener(R.id.goods_list_item, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rapid repeat taps are dropped.
                        if (ClickGuard.isFastDoubleClick()) {
                            return;
                        }
                        // The coupon link opens only when openClickType is 1 and the coupon URL is
                        // non-empty and starts with http. For example, type 1 with an empty URL
                        // still opens the detail screen by item id.
                        if (openClickType == 1 && !TextUtils.isEmpty(data.getCoupon_click_url()) && data.getCoupon_click_url().startsWith("http")) {
                            Analytics.onEvent(activity, "GOODS_LIST_ITEM_CLICK", "OPEN_COUPON_CLICK_URL");
                            AliMamaShareHelper.openGoodsUland(activity, data);
                        } else {
                            Analytics.onEvent(activity, "GOODS_LIST_ITEM_CLICK", "GOODS_DETAIL");
                            EasyTypeAction.performAction(activity, "", "class", "cn.drabevex.dailycoupon.ui.goods.GoodsDetailActivity", "itemId=" + data.getItemId());
                        }
                    }
                });

                // There are exactly three image slots, ids suffixed _0 to _2, so images past
                // the third are not shown. Slots with no image are cleared and lose their tap,
                // so a recycled row keeps no old picture, also for an empty or null image list.
                for (int i = 0; i < 3; i++) {
                    // The view id is looked up by name at run time: i = 2 gives
                    // haodanku_selected_item_list_item_image_2.
                    int viewId = ResIdUtils.getViewId(activity, "haodanku_selected_item_list_item_image_" + i);

                    if (data.getImg() != null && i < data.getImg().size()) {
                        // Copied to a final local so each listener keeps its own slot index.
                        final int index = i;
                        ImageLoader.with(activity).load(data.getImg().get(index)).asThumbnail().dontAnimate().into((ImageView) holder.getView(viewId));
                        holder.setOnClickListener(viewId, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (ClickGuard.isFastDoubleClick()) {
                                    return;
                                }
                                // The viewer gets the tapped index and the whole image list as
                                // JSON, including any images past the third slot.
                                EasyTypeAction.performAction(activity, "", "class", "com.dalviria.easyandroid.imageselector.ImageDetailListActivity", "index=" + index + "&list=" + JsonUtils.toJson(data.getImg()));
                            }
                        });
                    } else {
                        holder.setImageDrawable(viewId, null);
                        holder.setOnClickListener(viewId, null);
                    }
                }
            }
        }
    }
}
