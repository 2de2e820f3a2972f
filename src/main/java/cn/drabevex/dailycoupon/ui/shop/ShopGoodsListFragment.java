/*
 * Shows one shop's goods list with a header describing the shop. The arguments carry the shop id
 * and JSON copies of the shop and of one goods item, and onViewCreated parses them and adds the
 * header views. onRefresh and onLoad request page 1 or the next page through ShopGoodsListApi.
 * Every reply or error then goes through onEventMainThread, which hands it to the base list,
 * passes the argument goods item to removeItem and fills the shop header.
 */
package cn.drabevex.dailycoupon.ui.shop;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.drabevex.android.R;
import cn.drabevex.dailycoupon.ui.goods.Goods;
import cn.drabevex.dailycoupon.ui.goods.GoodsListFragment;
import cn.drabevex.dailycoupon.ui.goods.GoodsTextFormatter;

import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.entity.result.ApiListResult;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.util.json.JsonUtils;

import io.reactivex.functions.Consumer;

public class ShopGoodsListFragment extends GoodsListFragment {
    /**
     * Read from the "shopId" argument in onViewCreated and sent with every page request.
     */
    protected String shopId;
    protected Shop shop;
    /**
     * Parsed from the "goods" argument and passed to the adapter's removeItem after each load.
     */
    protected Goods goods;

    protected ImageView goodsDetailShopIcon;
    protected TextView goodsDetailShopName;
    protected TextView goodsDetailShopType;
    protected LinearLayout goodsDetailShopLayout;

    /**
     * Runs before onViewCreated reads the arguments, so these entries are built from the fields'
     * initial null values and "shopId" starts as "".
     */
    public ShopGoodsListFragment() {
        put("shopId", TextUtils.isEmpty(shopId) ? "" : shopId);
        put("shop", JsonUtils.toJson(shop));
        put("goods", JsonUtils.toJson(goods));
    }

    @Override
    public void onEventMainThread(ApiListResult<Goods> apiResult, int page) {
        // The base class applies the page first, so the removal and the size check below see the
        // list with this page's items.
        super.onEventMainThread(apiResult, page);
        mAdapter.removeItem(goods);
        // Fewer items than one page size means this reply did not fill a page, e.g. 15 items with
        // a page size of 20; the loading layout is then hidden and removeItem is called once more.
        if (mAdapter.getItems().size() < mAdapter.getPageSize()) {
            mLoadingLayout.hide();
            mAdapter.removeItem(goods);
        }
        // Runs after every reply, success or error, because shop comes from the arguments and not
        // from the response.
        updateShopInfoLayout();
    }

    @Override
    public void onLoad() {
        if (IntentUtils.isActivityFinished(activity)) {
            return;
        }
        // One past the adapter's current page, e.g. 2 gives 3; the same number goes to
        // onEventMainThread with the reply or the error.
        final int page = mAdapter.getPage() + 1;
        // The goods type is fixed to "coupon", so every request carries hasCoupon "1".
        ShopGoodsListApi.buildShopGoodsListRequest(activity, "coupon", sortType, shopId, mAdapter.getPageSize(), page)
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
                        // message, so success and failure share one handling path.
                        onEventMainThread(new ApiListResult<Goods>(-1, throwable.getMessage(), null, null), page);
                    }
                });
    }

    @Override
    public void onRefresh() {
        if (IntentUtils.isActivityFinished(activity)) {
            return;
        }
        // Always asks for page 1 with the current sort type and shop id, and reports the reply as
        // page 1.
        ShopGoodsListApi.buildShopGoodsListRequest(activity, "coupon", sortType, shopId, mAdapter.getPageSize(), 1)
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
        // getArguments() must be non-null here, since the id and both JSON strings come only from
        // the arguments.
        shopId = getArguments().getString("shopId");
        String shopString = getArguments().getString("shop");
        // An empty or missing string leaves shop null, which makes updateShopInfoLayout skip the
        // header.
        if (!TextUtils.isEmpty(shopString)) {
            shop = JsonUtils.fromJson(shopString, Shop.class);
        }
        String goodsString = getArguments().getString("goods");
        if (!TextUtils.isEmpty(goodsString)) {
            goods = JsonUtils.fromJson(goodsString, Goods.class);
        }
        mTitleBar.setTitle(R.string.shop_goods_list_title);

        // Inflated against the recycler view for its layout params but not attached, because the
        // adapter adds it as a header.
        View shopInfoView = LayoutInflater.from(activity).inflate(R.layout.goods_detail_shop_layout, mRecyclerView, false);
        goodsDetailShopLayout = (LinearLayout) ViewUtils.findChildView(shopInfoView, R.id.goods_detail_shop_layout);
        goodsDetailShopIcon = (ImageView) ViewUtils.findChildView(shopInfoView, R.id.goods_detail_shop_icon);
        goodsDetailShopName = (TextView) ViewUtils.findChildView(shopInfoView, R.id.goods_detail_shop_name);
        goodsDetailShopType = (TextView) ViewUtils.findChildView(shopInfoView, R.id.goods_detail_shop_type);

        // The headers are added in the order divider, shop info, divider.
        View divider = LayoutInflater.from(activity).inflate(R.layout.common_list_divider_strip, mRecyclerView, false);
        mAdapter.addHeaderView(divider);
        mAdapter.addHeaderView(shopInfoView);
        View divider2 = LayoutInflater.from(activity).inflate(R.layout.common_list_divider_strip, mRecyclerView, false);
        mAdapter.addHeaderView(divider2);
    }

    /**
     * Fills the shop header from shop and does nothing while shop is null. The open button inside
     * the header is hidden, and the three score lines use ShopScoreTextBuilder with 1, 2 and 3 for
     * the description, service and shipping scores.
     */
    public void updateShopInfoLayout() {
        if (shop != null) {
            ViewUtils.setVisibility(goodsDetailShopLayout, R.id.goods_detail_shop_open_btn, View.GONE);
            goodsDetailShopLayout.setVisibility(View.VISIBLE);
            goodsDetailShopName.setText(shop.getShopName());
            goodsDetailShopType.setText(GoodsTextFormatter.buildShopTypeSpan(activity, shop).append(" "));
            ImageLoader.with(activity).load(shop.getShopLogo()).placeholder(R.drawable.image_default).into(goodsDetailShopIcon);

            ViewUtils.setText(goodsDetailShopLayout, R.id.goods_detail_shop_score_dsr, ShopScoreTextBuilder.buildShopScoreText(activity, shop, 1));

            ViewUtils.setText(goodsDetailShopLayout, R.id.goods_detail_shop_score_service, ShopScoreTextBuilder.buildShopScoreText(activity, shop, 2));
            ViewUtils.setText(goodsDetailShopLayout, R.id.goods_detail_shop_score_ship, ShopScoreTextBuilder.buildShopScoreText(activity, shop, 3));
        }
    }
}
