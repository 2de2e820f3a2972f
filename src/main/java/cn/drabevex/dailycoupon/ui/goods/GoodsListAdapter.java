/*
 * Binds goods entries into rows as either a list or a grid layout. The constructor registers two
 * item binders whose isForViewType checks give opposite answers on viewMode, so each item matches
 * exactly one binder: "1" picks the grid layout and anything else, null included, picks the list
 * layout. Both binders delegate to bindItem, which fills the image, tagged title, activity text,
 * shop, sales, commission, prices, rank badge and click handler, taking its text from
 * GoodsTextFormatter. viewMode, rankLimit and clickMode are read at bind time, so setter changes
 * only affect rows bound afterwards.
 */
package cn.drabevex.dailycoupon.ui.goods;

import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drabevex.android.R;
import cn.drabevex.android.alimama.AliMamaShareHelper;
import cn.drabevex.android.user.UserManager;
import cn.drabevex.dailycoupon.partner.DaogouPartnerHelper;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.share2.Analytics;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.helper.text.ShareTextBuilder;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;
import com.dalviria.easyandroid.view.recyclerview.adapter.delegate.ItemBinder;
import com.dalviria.easyandroid.widget.recycler.adapter.banner.BannerDataAdapter;

import java.util.ArrayList;

public class GoodsListAdapter<T extends Goods> extends BannerDataAdapter<T> {
    protected String viewMode;
    /**
     * An item gets a rank badge when its 1-based rank among items, its position minus the header
     * count plus one, is at most this value; at the default 0 no row gets a badge.
     */
    protected int rankLimit;
    /**
     * With 1, a tap opens the coupon click URL when that URL starts with "http"; any other value
     * always opens the detail screen.
     */
    protected int clickMode;

    public GoodsListAdapter(EasyActivity easyActivity, String viewMode) {
        super(easyActivity, new ArrayList());
        this.viewMode = viewMode;
        addItemBinder(new ItemBinder<T>() {
            @Override
            public int getLayoutId() {
                return R.layout.goods_list_item;
            }

            @Override
            public boolean isForViewType(T goods, int position) {
                // Negation of the grid binder's test, so the two binders never both claim an item.
                return !TextUtils.equals(GoodsListAdapter.this.viewMode, "1");
            }

            @Override
            public void convert(BannerIndicatorViewHolder holder, T goods, int position) {
                bindItem(holder, goods, position);
            }
        });
        addItemBinder(new ItemBinder<T>() {
            @Override
            public int getLayoutId() {
                return R.layout.goods_list_item_grid;
            }

            @Override
            public boolean isForViewType(T goods, int position) {
                return TextUtils.equals(GoodsListAdapter.this.viewMode, "1");
            }

            @Override
            public void convert(BannerIndicatorViewHolder holder, T goods, int position) {
                bindItem(holder, goods, position);
            }
        });
    }

    public void setClickMode(int clickMode) {
        this.clickMode = clickMode;
    }

    public void setRankLimit(int rankLimit) {
        this.rankLimit = rankLimit;
    }

    public void setViewMode(String viewMode) {
        this.viewMode = viewMode;
    }

    public void bindItem(BannerIndicatorViewHolder holder, final T goods, final int position) {
        // A null item leaves the holder exactly as it was.
        if (goods == null) {
            return;
        }

        // logo
        if (goods.getImg() != null && goods.getImg().size() > 0) {
            // Only the first image of the list is shown.
            ImageLoader.with(activity).load(goods.getImg().get(0)).placeholder(R.drawable.image_default).into((ImageView)holder.getView(R.id.goods_list_item_logo));
        } else {
            // Items without images go through the same loader call, with a null source and the
            // default placeholder.
            ImageLoader.with(activity).load(null).placeholder(R.drawable.image_default).into((ImageView)holder.getView(R.id.goods_list_item_logo));
        }

        // 商品名
        holder.setText(R.id.goods_list_item_goodsname, GoodsTextFormatter.buildMarketTypeSpan(activity, goods));
        // Tags are prepended in a fixed order (market type, presale, activity type) and then the
        // name. Each builder returns empty text when its condition fails, so a missing tag adds
        // nothing.
        holder.appendText(R.id.goods_list_item_goodsname, GoodsTextFormatter.buildPresaleSpan(activity, goods));
        holder.appendText(R.id.goods_list_item_goodsname, GoodsTextFormatter.buildActivityTypeSpan(activity, goods));
        holder.appendText(R.id.goods_list_item_goodsname, goods.getGoodsName());

        // 活动说明
        holder.setVisible(R.id.goods_list_item_activity_desc, (goods.getPresale_deposit() > 0 && goods.getPresale_discount_fee() > 0) || goods.getActivityType() > 0 && !TextUtils.isEmpty(goods.getActivityDesc()));
        holder.setText(R.id.goods_list_item_activity_desc, GoodsTextFormatter.buildPresaleDiscountSpan(activity, goods));
        // The presale discount text comes first, then the activity description; either may be
        // empty.
        holder.appendText(R.id.goods_list_item_activity_desc, GoodsTextFormatter.buildActivityDescSpan(activity, goods));

        // 店铺名
        holder.setText(R.id.goods_list_item_shopname, TextUtils.isEmpty(goods.getShopName()) ? "" : goods.getShopName());
        // INVISIBLE rather than GONE keeps the shop name's space in the layout when the name is
        // empty.
        holder.setVisibility(R.id.goods_list_item_shopname, TextUtils.isEmpty(goods.getShopName()) ? View.INVISIBLE : View.VISIBLE);
        holder.setAlpha(R.id.goods_list_item_shopname, 0.6f);

        // 销量信息
        holder.setText(R.id.goods_list_item_saleqty_info, String.format(activity.getString(R.string.goods_list_item_tips_sale_qty_info), ""+ GoodsTextFormatter.formatCount(activity, goods.getSaleQty())));

        // 视频播放
        holder.setVisibility(R.id.goods_list_item_video_play, (URLUtil.isNetworkUrl(goods.getVideoUrl())?View.VISIBLE:View.GONE));

        // 佣金信息
        String commission = DaogouPartnerHelper.getGoodsCommission(activity, goods);
        // A commission from the partner helper takes priority over the logged-in fallback below.
        if (!TextUtils.isEmpty(commission)) {
            holder.setText(R.id.goods_list_item_commission_info, String.format(activity.getString(R.string.goods_list_item_tips_share_commission), commission));
            holder.setVisibility(R.id.goods_list_item_commission_info, View.VISIBLE);
        } else {
            if (UserManager.getLoginUser(activity, false) != null) {
                // The fallback commission is computed from the final price and the item's
                // percentage. formatFinalPrice always writes a dot as the decimal mark and is
                // non-empty for a non-null item, so parseDouble accepts its output.
                holder.setText(R.id.goods_list_item_commission_info, String.format(activity.getString(R.string.goods_list_item_tips_share_commission_update), DaogouPartnerHelper.getPartnerCommission(activity, Double.parseDouble(GoodsTextFormatter.formatFinalPrice(goods)), goods.getFanLiPercent())));
                holder.setVisibility(R.id.goods_list_item_commission_info, View.VISIBLE);
            } else {
                holder.setText(R.id.goods_list_item_commission_info, "");
                // Logged-out users with no commission get an empty, invisible label that still
                // holds its space.
                holder.setVisibility(R.id.goods_list_item_commission_info, View.INVISIBLE);
            }
        }

        // 优惠券信息
        if (goods.getCouponValue() > 0) {
            // Example: sale 100 and coupon 20 give a large "￥80" in the action color, with "￥100"
            // struck through below it.
            holder.setVisibility(R.id.goods_list_item_coupon_info, View.VISIBLE);
            holder.setText(R.id.goods_list_item_coupon_info, String.format(activity.getString(R.string.goods_list_item_tips_coupon_info), GoodsTextFormatter.formatPrice(goods.getCouponValue())));
            holder.setText(R.id.goods_list_item_couponed_price, new ShareTextBuilder("￥", new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.easy_action_color))).appendWithSpans(GoodsTextFormatter.formatFinalPrice(goods), new AbsoluteSizeSpan(16, true), new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.easy_action_color))));

            TextView tvSalePrice = (TextView) holder.getView(R.id.goods_list_item_sale_price);
            // setFlags replaces all paint flags with just strike-through and anti-aliasing.
            tvSalePrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            tvSalePrice.setText("￥" + GoodsTextFormatter.formatSalePrice(goods));
        } else {
            // Without a coupon, the final price is still shown, and the struck sale price is
            // emptied so no earlier value stays in the view.
            holder.setVisibility(R.id.goods_list_item_coupon_info, View.GONE);
            holder.setText(R.id.goods_list_item_coupon_info, "");
            holder.setText(R.id.goods_list_item_couponed_price, new ShareTextBuilder("￥", new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.easy_action_color))).appendWithSpans(GoodsTextFormatter.formatFinalPrice(goods), new AbsoluteSizeSpan(16, true), new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.easy_action_color))));

            TextView tvSalePrice = (TextView) holder.getView(R.id.goods_list_item_sale_price);
            tvSalePrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            tvSalePrice.setText("");
        }

        // 排序标识
        if (position - getHeaderCount() + 1 <= rankLimit) {
            // Example: one header row and position 3 give rank 3, which is shown when rankLimit is
            // 3 or more.
            holder.setVisibility(R.id.goods_list_item_ranking_num, View.VISIBLE);
            holder.setText(R.id.goods_list_item_ranking_num, ""+(position-getHeaderCount()+1));
        } else {
            holder.setVisibility(R.id.goods_list_item_ranking_num, View.GONE);
        }

        // 点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rapid repeat taps are dropped before any analytics event or navigation.
                if (ClickGuard.isFastDoubleClick()) {
                    return;
                }

                // The coupon URL path needs click mode 1 and a URL starting with "http"; every
                // other case falls through to the detail screen.
                if (clickMode == 1 && !TextUtils.isEmpty(goods.getCoupon_click_url()) && goods.getCoupon_click_url().startsWith("http")) {
                    Analytics.onEvent(activity, "GOODS_LIST_ITEM_CLICK", "OPEN_COUPON_CLICK_URL");
                    AliMamaShareHelper.openGoodsUland(activity, goods);
                } else {
                    Analytics.onEvent(activity, "GOODS_LIST_ITEM_CLICK", "GOODS_DETAIL");
                    // The detail activity is addressed by its class name, and the item id is
                    // passed as an "itemId=" parameter.
                    EasyTypeAction.performAction(activity, "", "class", "cn.drabevex.dailycoupon.ui.goods.GoodsDetailActivity", "itemId="+goods.getItemId());
                }
            }
        });
    }
}
