/*
 * Shows one goods item by its id. onCreate builds one vertical list: the goods card, a description
 * container filled later, an optional comment-invite block, a shop container filled later, a
 * recommendation grid and a title for detail pictures are its headers, and the detail images are
 * its own items. onInitData checks the network and calls onRefresh, which replays the cached goods
 * or requests them. onEventMainThread renders the result and starts updateGoodsExtraInfo, a second
 * request merged into mGoods before the same rendering reruns with shop and detail-image loading.
 * mGoods is the state every renderer and click handler reads, and onClick throttles double taps
 * before dispatching by view id.
 */
package cn.drabevex.dailycoupon.ui.goods;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.drabevex.android.R;
import cn.drabevex.android.alimama.AliMamaShareHelper;
import cn.drabevex.android.sharetoken.ShareTokenActivity;
import cn.drabevex.dailycoupon.partner.DaogouPartnerHelper;
import cn.drabevex.dailycoupon.ui.shop.Shop;
import cn.drabevex.dailycoupon.ui.shop.ShopScoreTextBuilder;

import com.google.gson.JsonObject;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.utils.ErrorUtils;
import com.dalviria.easyandroid.helper.text.ShareTextBuilder;
import com.dalviria.easyandroid.util.NetworkUtils;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.util.json.JsonUtils;
import com.dalviria.easyandroid.share2.Analytics;
import com.dalviria.easyandroid.share2.ShareHelper;
import com.dalviria.easyandroid.helper.system.ClipboardUtils;
import com.dalviria.easyandroid.util.intent.IntentUtils;
import com.dalviria.easyandroid.helper.text.RichTextUtils;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.entity.result.ApiListResult;
import com.dalviria.easyandroid.entity.result.ApiObjectResult;
import com.dalviria.easyandroid.statusbar.StatusBarUtils;
import com.dalviria.easyandroid.util.res.DimenUtils;
import com.dalviria.easyandroid.video.VideoPlayFragment;
import com.dalviria.easyandroid.view.banner.EasyBannerLayout;
import com.dalviria.easyandroid.view.comment.CommentInviteLayout;
import com.dalviria.easyandroid.view.loadinglayout.LoadingLayout;
import com.dalviria.easyandroid.view.squareview.SquareImageView;
import com.dalviria.easyandroid.view.swiperefreshlayout.RefreshLayout;
import com.dalviria.easyandroid.view.titlebar.TitleBar;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;
import com.dalviria.easyandroid.widget.recyclerview.adapter.SingleTypeAdapter;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Registers itself as refresh, click and long-click listener for its own views, so every button
 * wired in onCreate ends up in onClick or onLongClick here.
 */
@SuppressLint("InflateParams")
public class GoodsDetailActivity extends ShareTokenActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, View.OnLongClickListener {
    
    protected LoadingLayout mLoadingLayout;
    protected RefreshLayout mRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected TitleBar mTitleBar;

    /**
     * Stays null until the first successful load. The render methods and the buy, share and copy
     * actions check it before use, and onRefresh reuses it instead of requesting again.
     */
    protected Goods mGoods;

    /**
     * Comes from the launching intent, then is replaced by the id the server returns once goods
     * load.
     */
    protected String itemId;

    /**
     * Its items are the detail-picture rows, each a JSON object with width, height and img.
     * Everything above them is added as header views.
     */
    protected SingleTypeAdapter<JsonObject> mAdapter;

    /**
     * Holds the last title-bar style applied by refreshTitleBar: 1 for transparent, 2 for solid.
     * It starts at 0, so the first call of either style always applies.
     */
    protected int titlebarState;

    protected View goodsDetailGoodsView;
    protected LinearLayout goodsDetailCouponInfoLayout;
    protected TextView goodsDetailCouponTips;
    protected TextView goodsDetailCouponInfo;
    protected View goodsDetailCommissionLayout;
    protected TextView goodsDetailCommissionInfo;
    protected TextView goodsDetailCommissionTips;
    protected TextView goodsDetailCouponedPrice;
    protected TextView goodsDetailSalePrice;
    protected TextView goodsDetailSaleQtyInfo;
    protected EasyBannerLayout goodsImageBanner;
    protected CommentInviteLayout commentInviteLayout;

    /**
     * Starts as an empty container. updateGoodsDescriptionInfo fills it, so its header position is
     * fixed in onCreate even though the content arrives later.
     */
    protected LinearLayout goodsDetailGoodsDescriptionParentView;
    protected View goodsDetailGoodsDescriptionView;
    protected TextView goodsDetailGoodsDescription;

    /**
     * Starts as an empty container. updateGoodsShopInfo adds the divider and shop card the first
     * time a shop is known.
     */
    protected LinearLayout goodsDetailShopParentView;
    protected View goodsDetailShopView;
    protected ImageView goodsDetailShopIcon;
    protected TextView goodsDetailShopName;
    protected TextView goodsDetailShopType;

    /**
     * Set only when a shop is rendered. The shop button in onClick does nothing while this is
     * null.
     */
    protected Shop shop;

    protected View goodsRecommendView;
    protected RecyclerView goodsRecommendRecyclerView;
    protected GoodsListAdapter<Goods> goodsRecommendListAdapter;

    protected View goodsDetailPicMarkTitleView;

    protected TextView goodsDetailBottomTips;
    protected View goodsDetailBottomBack;
    protected View goodsDetailBottomCopyTaoToken;
    protected TextView goodsDetailBottomShare;
    protected TextView goodsDetailBottomBuy;
    
    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_detail_activity);
        // An empty or missing id finishes the activity before any view lookup, so later code must
        // tolerate views that were never found (see the null checks in onResume and onPause).
        itemId = getIntent().getStringExtra("itemId");
        if(TextUtils.isEmpty(itemId)) {
            finish();
            return;
        }
        // Only a non-empty uid extra is written to preferences. An empty or absent one leaves any
        // previously saved value under that key untouched.
        if(getIntent().hasExtra("uid") && !TextUtils.isEmpty(getIntent().getStringExtra("uid"))) {
            PreferenceUtils.putString(this, "USER_TMP_MASTER_ID", getIntent().getStringExtra("uid"));
        }
        mLoadingLayout = (LoadingLayout) ViewUtils.findActivityView(this, R.id.loading_layout);
        mRefreshLayout = (RefreshLayout) ViewUtils.findActivityView(this, R.id.refresh_layout);
        mTitleBar = (TitleBar) ViewUtils.findActivityView(this, R.id.titlebar);
        mRecyclerView = (RecyclerView) ViewUtils.findActivityView(this, R.id.swipe_target);

        // Pull-to-refresh is turned off. onRefresh is still reached through onInitData, and result
        // handling resets the refreshing and loading flags anyway.
        mRefreshLayout.setRefreshEnabled(false);

        // Each detail picture row sizes its image from the item's own width and height. For 750
        // and 1000 the image loads at that size and the square view takes a 750:1000 ratio, so
        // rows hold their height before the bitmap arrives.
        mAdapter = new SingleTypeAdapter<JsonObject>(this, R.layout.goods_detail_desc_image_item) {
            @Override
            public void convert(BannerIndicatorViewHolder viewHolder, JsonObject dataItem, int position) {
                if(dataItem != null) {
                    // The width and height values are read as strings and parsed. A missing key or
                    // non-numeric text throws here while the row binds.
                    int width = Integer.parseInt(dataItem.get("width").getAsString());
                    int height = Integer.parseInt(dataItem.get("height").getAsString());
                    ImageLoader.with(GoodsDetailActivity.this).load(dataItem.get("img").getAsString()).override(width, height).into((ImageView) viewHolder.getView(R.id.goods_detail_desc_image_item_image));
                    ((SquareImageView) viewHolder.getView(R.id.goods_detail_desc_image_item_image)).setRatio(width, height);
                }
            }
        };
        // Keeps up to five off-screen rows cached before they are recycled, so scrolling back over
        // recent pictures does not rebind them.
        mRecyclerView.setItemViewCacheSize(5);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        goodsDetailBottomTips = (TextView) ViewUtils.findActivityView(this, R.id.goods_detail_bottom_tips);
        goodsDetailBottomBack = ViewUtils.findActivityView(this, R.id.goods_detail_bottom_back);
        goodsDetailBottomCopyTaoToken = ViewUtils.findActivityView(this, R.id.goods_detail_bottom_copy_taokoken);
        goodsDetailBottomShare = (TextView) ViewUtils.findActivityView(this, R.id.goods_detail_bottom_share);
        goodsDetailBottomBuy = (TextView) ViewUtils.findActivityView(this, R.id.goods_detail_bottom_buy);

        ViewUtils.setOnClickListener(this, R.id.goods_detail_bottom_back, this);
        ViewUtils.setOnClickListener(this, R.id.goods_detail_bottom_copy_taokoken, this);
        ViewUtils.setOnClickListener(this, R.id.goods_detail_bottom_buy, this);
        ViewUtils.setOnClickListener(this, R.id.goods_detail_bottom_share, this);

        // Inflated against the list for layout params but not attached, because the adapter
        // attaches it as the first header.
        goodsDetailGoodsView = LayoutInflater.from(this).inflate(R.layout.goods_detail_goods_layout, mRecyclerView, false);

        goodsDetailCouponInfoLayout = (LinearLayout) ViewUtils.findChildView(goodsDetailGoodsView, R.id.goods_detail_coupon_info_layout);
        goodsDetailCouponTips = (TextView) ViewUtils.findChildView(goodsDetailGoodsView, R.id.goods_detail_coupon_info_tips);
        goodsDetailCouponInfo = (TextView) ViewUtils.findChildView(goodsDetailGoodsView, R.id.goods_detail_coupon_info);
        goodsDetailCommissionLayout = ViewUtils.findChildView(goodsDetailGoodsView, R.id.goods_detail_commission_layout);
        goodsDetailCommissionInfo = (TextView) ViewUtils.findChildView(goodsDetailGoodsView, R.id.goods_detail_commission_info);
        goodsDetailCommissionTips = (TextView) ViewUtils.findChildView(goodsDetailGoodsView, R.id.goods_detail_commission_tips);
        goodsDetailCouponedPrice = (TextView) ViewUtils.findChildView(goodsDetailGoodsView, R.id.goods_detail_couponed_price);
        goodsDetailSalePrice = (TextView) ViewUtils.findChildView(goodsDetailGoodsView, R.id.goods_detail_sale_price);
        goodsDetailSaleQtyInfo = (TextView) ViewUtils.findChildView(goodsDetailGoodsView, R.id.goods_detail_saleqty_info);
        goodsImageBanner = (EasyBannerLayout) ViewUtils.findChildView(goodsDetailGoodsView, R.id.goods_detail_goods_img_layout);
        // Banner pages are plain image URLs. Tapping a page opens the image detail list at that
        // page with the whole URL list serialized as JSON, e.g. the third page sends index=2.
        goodsImageBanner.setEasyBannerAdapter(new SingleTypeAdapter<String>(this, R.layout.goods_detail_image_item_layout) {
            @Override
            public void convert(BannerIndicatorViewHolder viewHolder, String dataItem, final int position) {
                if(dataItem != null) {
                    ImageLoader.with(GoodsDetailActivity.this).load(dataItem).into((ImageView) viewHolder.getView(R.id.goods_detail_image_item_img));
                }
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EasyTypeAction.performAction(GoodsDetailActivity.this, "", "class", "com.dalviria.easyandroid.imageselector.ImageDetailListActivity", "index=" + position + "&list=" + JsonUtils.toJson(getItems()));
                    }
                });
            }
        });
        // These views live inside the header, so they are wired on the header view rather than the
        // activity, and all route into onClick.
        ViewUtils.setOnClickListener(goodsDetailGoodsView, R.id.goods_detail_commission_tips, this);
        ViewUtils.setOnClickListener(goodsDetailGoodsView, R.id.goods_detail_coupon_info_get_coupon, this);
        ViewUtils.setOnClickListener(goodsDetailGoodsView, R.id.goods_detail_goods_video_type_layout, this);
        ViewUtils.setOnClickListener(goodsDetailGoodsView, R.id.goods_detail_goods_video_type_video, this);
        ViewUtils.setOnClickListener(goodsDetailGoodsView, R.id.goods_detail_goods_video_type_image, this);
        ViewUtils.setOnLongClickListener(goodsDetailGoodsView, R.id.goods_detail_goods_name, this);
        // Header order from here on is fixed by these add calls: goods card, description, optional
        // invite, price-trend hook, shop, recommendations, picture title.
        mAdapter.addHeaderView(goodsDetailGoodsView);

        // Uses the same empty parent layout as the shop section as a placeholder. The description
        // view itself is inflated now but attached only when a description exists.
        goodsDetailGoodsDescriptionParentView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.goods_detail_shop_parent_layout, mRecyclerView, false);
        goodsDetailGoodsDescriptionView = LayoutInflater.from(this).inflate(R.layout.goods_detail_description_layout, mRecyclerView, false);

        goodsDetailGoodsDescription = (TextView) ViewUtils.findChildView(goodsDetailGoodsDescriptionView, R.id.goods_detail_description);
        mAdapter.addHeaderView(goodsDetailGoodsDescriptionParentView);

        // The invite block and its divider are added only when recordInviteShowDefault returns 1.
        // Otherwise the block is inflated but never shown.
        commentInviteLayout = (CommentInviteLayout) LayoutInflater.from(this).inflate(R.layout.goods_detail_invite_layout, mRecyclerView, false);
        if(commentInviteLayout.recordInviteShowDefault() == 1) {
            mAdapter.addHeaderView(LayoutInflater.from(this).inflate(R.layout.common_list_divider_strip, mRecyclerView, false));
            mAdapter.addHeaderView(commentInviteLayout);
        }

        // Called at this exact point so any headers it adds land between the invite block and the
        // shop section.
        addHeaderPriceTrendView();

        goodsDetailShopParentView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.goods_detail_shop_parent_layout, mRecyclerView, false);

        goodsDetailShopView = LayoutInflater.from(this).inflate(R.layout.goods_detail_shop_layout, mRecyclerView, false);
        goodsDetailShopIcon = (ImageView) ViewUtils.findChildView(goodsDetailShopView, R.id.goods_detail_shop_icon);
        goodsDetailShopName = (TextView) ViewUtils.findChildView(goodsDetailShopView, R.id.goods_detail_shop_name);
        goodsDetailShopType = (TextView) ViewUtils.findChildView(goodsDetailShopView, R.id.goods_detail_shop_type);
        ViewUtils.setOnClickListener(goodsDetailShopView, R.id.goods_detail_shop_open_btn, this);
        // The empty shop container takes its header slot now. Divider and shop card are inserted
        // into it later.
        mAdapter.addHeaderView(goodsDetailShopParentView);

        goodsRecommendView = LayoutInflater.from(this).inflate(R.layout.goods_detail_recommend_layout, mRecyclerView, false);
        goodsRecommendRecyclerView = (RecyclerView) ViewUtils.findChildView(goodsRecommendView, R.id.goods_detail_recommend_recyclerview);
        goodsRecommendListAdapter = new GoodsListAdapter<>(this, "1");
        // Two-column grid with nested scrolling off, so the grid scrolls as part of the outer list
        // instead of on its own.
        goodsRecommendRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        goodsRecommendRecyclerView.setNestedScrollingEnabled(false);
        goodsRecommendRecyclerView.setBackgroundResource(R.color.white);
        goodsRecommendRecyclerView.setAdapter(goodsRecommendListAdapter);
        ViewUtils.setText(goodsRecommendView, R.id.goods_list_mark_title_title, getString(R.string.goods_detail_recommend));

        mAdapter.addHeaderView(LayoutInflater.from(this).inflate(R.layout.common_list_divider_strip, mRecyclerView, false));
        mAdapter.addHeaderView(goodsRecommendView);

        // Title header shown just above the detail-picture items.
        goodsDetailPicMarkTitleView = LayoutInflater.from(this).inflate(R.layout.goods_list_mark_title_layout, mRecyclerView, false);
        ViewUtils.setText(goodsDetailPicMarkTitleView, R.id.goods_list_mark_title_title, getString(R.string.goods_detail_pic));

        mAdapter.addHeaderView(LayoutInflater.from(this).inflate(R.layout.common_list_divider_strip, mRecyclerView, false));
        mAdapter.addHeaderView(goodsDetailPicMarkTitleView);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For the copy, open and share request codes, a RESULT_OK re-runs that action on the
        // current goods. Any other combination, including a cancelled result for those codes, is
        // passed to the share helper.
        if(requestCode == AliMamaShareHelper.REQUEST_CODE_COPY_TAOTOKEN && resultCode == Activity.RESULT_OK) {
            AliMamaShareHelper.copyTaoToken(this, mGoods);
        }else if(requestCode == AliMamaShareHelper.REQUEST_CODE_OPEN_ULAND && resultCode == Activity.RESULT_OK) {
            AliMamaShareHelper.openGoodsUland(this, mGoods);
        }else if(requestCode == AliMamaShareHelper.REQUEST_CODE_SHARE_GOODS && resultCode == Activity.RESULT_OK) {
            AliMamaShareHelper.shareGoods(this, mGoods);
        }else {
            ShareHelper.handleActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases what the share helper holds for this activity once it is gone.
        ShareHelper.releaseShareApi(this);
    }
    
    @Override
    public void onInitData() {
        // With a network, shows the loader, switches to the transparent title bar and loads.
        // Without one, it switches to the solid bar, hides the list and offers a retry that
        // re-enters this method.
        if(NetworkUtils.isNetworkAvailable(this)) {
            mLoadingLayout.showLoading("");
            refreshTitleBar(1);
            onRefresh();
        }else {
            refreshTitleBar(2);
            mRecyclerView.setVisibility(View.INVISIBLE);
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
        // Skips work if the activity is already finishing, since results would render into dead
        // views.
        if(IntentUtils.isActivityFinished(this)) {
            return;
        }
        // When goods are already loaded, they are replayed through a synthetic success result with
        // code 0 and an empty extra. No network request runs, and the recommendation step finds no
        // JSON extra and leaves the grid alone.
        if(mGoods != null) {
            onEventMainThread(new ApiObjectResult<Goods>(0, "", mGoods, ""));
        }else {
            // Both callbacks funnel into onEventMainThread. A failure is turned into a code -1
            // result carrying the throwable's message, so one method handles success and error.
            GoodsRequests.buildGoodsDetailPost(this, itemId).observeToEasyObject(Goods.class).subscribe(new Consumer<ApiObjectResult<Goods>>() {
                @Override
                public void accept(@NonNull ApiObjectResult<Goods> result) throws Exception {
                    onEventMainThread(result);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(@NonNull Throwable throwable) throws Exception {
                    onEventMainThread(new ApiObjectResult<Goods>(-1, throwable.getMessage(), null, null));
                }
            });
        }
    }

    public void onEventMainThread(ApiObjectResult<Goods> result) {
        // Guarded again because the response can arrive after the activity has finished.
        if(IntentUtils.isActivityFinished(this)) {
            return;
        }
        // Loading and refresh indicators are cleared first so they stop on both the success and
        // the error path.
        mLoadingLayout.hide();
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.setLoading(false);

        // Only code 0 with a non-null payload counts as success. A code 0 with null data takes the
        // error branch.
        if(result.code == 0 && result.data != null) {
            mGoods = result.data;
            // The server's item id replaces the intent value, so later requests use the id of the
            // goods actually shown.
            itemId = mGoods.getItemId();

            mRecyclerView.setVisibility(View.VISIBLE);

            // The name line is rebuilt with setText, then appends: market-type tag, presale tag,
            // activity tag, then the name. Starting with setText means a re-render replaces the
            // text instead of adding to it.
            ViewUtils.setText(goodsDetailGoodsView, R.id.goods_detail_goods_name, GoodsTextFormatter.buildMarketTypeSpan(this, mGoods));
            ViewUtils.appendText(goodsDetailGoodsView, R.id.goods_detail_goods_name, GoodsTextFormatter.buildPresaleSpan(this, mGoods));
            ViewUtils.appendText(goodsDetailGoodsView, R.id.goods_detail_goods_name, GoodsTextFormatter.buildActivityTypeSpan(this, mGoods));
            ViewUtils.appendText(goodsDetailGoodsView, R.id.goods_detail_goods_name, mGoods.getGoodsName());

            // The activity line shows when presale deposit and discount fee are both above 0, or
            // when the activity type is above 0 and has a description. Deposit 20 with fee 10
            // shows it; deposit 20 with fee 0, type 0 hides it.
            ViewUtils.setVisible(goodsDetailGoodsView, R.id.goods_detail_activity_desc, (mGoods.getPresale_deposit() > 0 && mGoods.getPresale_discount_fee() > 0) || (mGoods.getActivityType() > 0 && !TextUtils.isEmpty(mGoods.getActivityDesc())));
            ViewUtils.setText(goodsDetailGoodsView, R.id.goods_detail_activity_desc, GoodsTextFormatter.buildPresaleDiscountSpan(this, mGoods));
            ViewUtils.appendText(goodsDetailGoodsView, R.id.goods_detail_activity_desc, GoodsTextFormatter.buildActivityDescSpan(this, mGoods));

            // Banner advances every 4000 ms. onPause stops it and onResume restarts it at the same
            // interval.
            goodsImageBanner.setItems(mGoods.getImg());
            goodsImageBanner.startAutoPlay(4000L);

            // Records the goods in browsing history on each successful render.
            BrowsingHistory.addBrowsingHistory(this, mGoods);

            updateGoodsDescriptionInfo();
            updateGoodsDetailCouponInfo();

            // Fills the recommendation grid only if the result carries a JSON extra and the grid
            // is still empty.
            updateGoodsRecommendInfo(result);

            // Starts the second load, which needs mGoods set just above. Shop and detail-image
            // loading happen only from its callback.
            updateGoodsExtraInfo();

        }else {

            // On failure the title bar turns solid, since the list behind a transparent bar is
            // hidden.
            refreshTitleBar(2);

            mRecyclerView.setVisibility(View.INVISIBLE);
            // Shows the server's message when there is one, otherwise the generic loading error.
            // Retry restarts from onInitData.
            mLoadingLayout.showError(ErrorUtils.getErrorMessage(this, result.message, getString(R.string.tips_loading_error)), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInitData();
                }
            });
        }
    }

    public void updateGoodsExtraInfo() {
        // Requests fuller data for the same item and merges only selected fields into mGoods
        // instead of replacing it. A non-success result is ignored, and nothing of the second pass
        // runs.
        GoodsRequests.loadGoodsInfo(this, mGoods.getItemId(), new Consumer<ApiObjectResult<Goods>>() {
            @Override
            public void accept(ApiObjectResult<Goods> result) throws Exception {
                if(result.code == 0 && result.data != null) {
                    // Activity fields are copied only when the new type differs and is above 1.
                    // Current 0 with new 2 copies all four; new 1 copies nothing.
                    if(mGoods.getActivityType() != result.data.getActivityType() && result.data.getActivityType() > 1) {
                        mGoods.setActivityDesc(result.data.getActivityDesc());
                        mGoods.setActivityEndTime(result.data.getActivityEndTime());
                        mGoods.setActivityStartTime(result.data.getActivityStartTime());
                        mGoods.setActivityType(result.data.getActivityType());
                    }
                    // A description is taken only when it is non-empty and differs from the
                    // current one, so an empty response never blanks an existing text.
                    if(!TextUtils.equals(mGoods.getDescription(), result.data.getDescription()) && !TextUtils.isEmpty(result.data.getDescription())) {
                        mGoods.setDescription(result.data.getDescription());
                    }
                    // A video is attached only if none was set yet. The image tab stays selected
                    // and the video layout hidden until the user taps the video tab.
                    if(TextUtils.isEmpty(mGoods.getVideoUrl()) && !TextUtils.isEmpty(result.data.getVideoUrl())) {
                        mGoods.setVideoUrl(result.data.getVideoUrl());
                        setPlayLayoutVisible(false);
                        ViewUtils.setVisibility(GoodsDetailActivity.this, R.id.goods_detail_goods_video_type_layout, View.VISIBLE);
                        // Puts a player into the header's fragment slot, configured not to start
                        // on its own. The synchronous commit makes the fragment findable by
                        // onClick at once and tolerates a commit after state was saved.
                        getSupportFragmentManager().beginTransaction().replace(R.id.goods_detail_goods_video_play_fragment, new VideoPlayFragment().put("showBackAction", "0").put("showStatusBar", "1").put("timeBarMode", "2").put("repeatMode", "0").put("playWhenPrepared", "0").put("videoUrl", mGoods.getVideoUrl())).commitNowAllowingStateLoss();
                    }

                    // 判断优惠券信息是否有更新
                    if(
                            (mGoods.getCouponValue() <= 0 || (mGoods.getCouponValue() > 0 && mGoods.getCouponValue() < result.data.getCouponValue()))
                                    && result.data.getCouponValue() > 0
                                    && !TextUtils.isEmpty(result.data.getCouponActivityId())
                                    && !TextUtils.isEmpty(mGoods.getCoupon_click_url())
                                    && mGoods.getCoupon_click_url().startsWith("http")) {

                        // With coupon value 5 and a new value of 10, all coupon fields below are
                        // taken. With 10 and a new 5, nothing changes. The merge also needs a new
                        // activity id and an existing click URL starting with "http".
                        mGoods.setCouponValue(result.data.getCouponValue());
                        mGoods.setCouponCondition(result.data.getCouponCondition());
                        mGoods.setCouponStartTime(result.data.getCouponStartTime());
                        mGoods.setCouponEndTime(result.data.getCouponEndTime());
                        mGoods.setCouponActivityId(result.data.getCouponActivityId());
                        mGoods.setCouponRemainedQty(result.data.getCouponRemainedQty());
                        mGoods.setCouponReceiveQty(result.data.getCouponReceiveQty());
                        mGoods.setCouponUrl(result.data.getCouponUrl());
                        // The click URL gets the new activity id added as an activityId parameter
                        // on top of its existing value.
                        mGoods.setCoupon_click_url(
                                EasyHttp.getUrl(GoodsDetailActivity.this, mGoods.getCoupon_click_url())
                                        .param("activityId", result.data.getCouponActivityId())
                                        .toString()
                        );
                    }

                    // Repeats the rendering of onEventMainThread with the merged goods, so every
                    // field changed above shows up.
                    ViewUtils.setText(goodsDetailGoodsView, R.id.goods_detail_goods_name, GoodsTextFormatter.buildMarketTypeSpan(GoodsDetailActivity.this, mGoods));
                    ViewUtils.appendText(goodsDetailGoodsView, R.id.goods_detail_goods_name, GoodsTextFormatter.buildPresaleSpan(GoodsDetailActivity.this, mGoods));
                    ViewUtils.appendText(goodsDetailGoodsView, R.id.goods_detail_goods_name, GoodsTextFormatter.buildActivityTypeSpan(GoodsDetailActivity.this, mGoods));
                    ViewUtils.appendText(goodsDetailGoodsView, R.id.goods_detail_goods_name, mGoods.getGoodsName());

                    ViewUtils.setVisible(goodsDetailGoodsView, R.id.goods_detail_activity_desc, (mGoods.getPresale_deposit() > 0 && mGoods.getPresale_discount_fee() > 0) || (mGoods.getActivityType() > 0 && !TextUtils.isEmpty(mGoods.getActivityDesc())));
                    ViewUtils.setText(goodsDetailGoodsView, R.id.goods_detail_activity_desc, GoodsTextFormatter.buildPresaleDiscountSpan(GoodsDetailActivity.this, mGoods));
                    ViewUtils.appendText(goodsDetailGoodsView, R.id.goods_detail_activity_desc, GoodsTextFormatter.buildActivityDescSpan(GoodsDetailActivity.this, mGoods));

                    goodsImageBanner.setItems(mGoods.getImg());
                    goodsImageBanner.startAutoPlay(4000L);

                    BrowsingHistory.addBrowsingHistory(GoodsDetailActivity.this, mGoods);

                    updateGoodsDescriptionInfo();
                    updateGoodsDetailCouponInfo();

                    // The recommendation grid is filled only if the first load left it empty.
                    updateGoodsRecommendInfo(result);

                    // The extra of this result may already hold a Shop. If not,
                    // updateGoodsShopInfo requests one.
                    updateGoodsShopInfo(result.extra);
                    // Detail pictures are requested only from here, after the second load
                    // succeeds.
                    updateGoodsDetailImageList();
                }
            }
        });
    }

    public void updateGoodsDetailCouponInfo() {
        if(mGoods != null) {

            // Goods whose state is not 1 get no purchase UI at all (see the last branch). State 1
            // decides the commission line first, then the coupon and price area.
            if (mGoods.getState() == 1) {

                String shareCommission = DaogouPartnerHelper.getGoodsCommission(this, mGoods);
                int partnerLevel = DaogouPartnerHelper.getPartnerLevel(this);

                // Partner level decides the commission line: 21 and above shows the share
                // commission, exactly 20 the authorised-user amount, 1 to 19 the partner amount,
                // and 0 or below collapses the line.
                if (partnerLevel >= 21) {

                    goodsDetailCommissionLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    goodsDetailCommissionInfo.setText(String.format(getString(R.string.goods_detail_share_commission), shareCommission));
                    goodsDetailCommissionTips.setText(R.string.goods_detail_share_commission_tips);

                } else if (partnerLevel == 20) {

                    // All three partner branches reset the commission layout to full height,
                    // undoing the zero height set by the last branch.
                    goodsDetailCommissionLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    // formatFinalPrice must return a decimal string, because Double.parseDouble
                    // throws on anything else.
                    goodsDetailCommissionInfo.setText(String.format(getString(R.string.goods_detail_share_commission_auth), DaogouPartnerHelper.getUserCommission(this, Double.parseDouble(GoodsTextFormatter.formatFinalPrice(mGoods)), mGoods.getFanLiPercent())));
                    goodsDetailCommissionTips.setText(R.string.goods_detail_share_commission_auth_now);

                } else if (partnerLevel > 0) {

                    goodsDetailCommissionLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    // Same amount path as level 20, but uses the partner commission calculation
                    // and the upgrade prompt.
                    goodsDetailCommissionInfo.setText(String.format(getString(R.string.goods_detail_share_commission_update), DaogouPartnerHelper.getPartnerCommission(this, Double.parseDouble(GoodsTextFormatter.formatFinalPrice(mGoods)), mGoods.getFanLiPercent())));
                    goodsDetailCommissionTips.setText(R.string.goods_detail_share_commission_update_now);

                } else {

                    // Zero height hides the commission line without changing visibility, and its
                    // texts are cleared.
                    goodsDetailCommissionLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0));
                    goodsDetailCommissionInfo.setText("");
                    goodsDetailCommissionTips.setText("");

                }

                // Back and copy buttons are shown for state 1 because the last branch may have
                // hidden them.
                goodsDetailBottomBack.setVisibility(View.VISIBLE);
                goodsDetailBottomCopyTaoToken.setVisibility(View.VISIBLE);

                // A positive coupon value shows the coupon block and a coupon-labelled buy button.
                // Otherwise the block is hidden and the button reads buy now.
                if (mGoods.getCouponValue() > 0) {

                    goodsDetailCouponInfoLayout.setVisibility(View.VISIBLE);

                    goodsDetailBottomShare.setVisibility(View.VISIBLE);
                    goodsDetailBottomBuy.setVisibility(View.VISIBLE);
                    goodsDetailBottomBuy.setText(getString(R.string.goods_detail_coupon_now));
                    // Price line is the price label, a full-width currency sign in the action
                    // color, then the final price at 20 dp in the same color.
                    goodsDetailCouponedPrice.setText(new ShareTextBuilder(GoodsTextFormatter.getPriceLabel(this, mGoods)).appendWithSpans("\uffe5", new ForegroundColorSpan(ContextCompat.getColor(this, R.color.easy_action_color))).appendWithSpans(GoodsTextFormatter.formatFinalPrice(mGoods), new AbsoluteSizeSpan(20, true), new ForegroundColorSpan(ContextCompat.getColor(this, R.color.easy_action_color))));

                    goodsDetailSalePrice.setText("\uffe5" + GoodsTextFormatter.formatSalePrice(mGoods));
                    // Setting the flags replaces the paint's flags with strike-through plus
                    // anti-aliasing, so the sale price shows crossed out.
                    goodsDetailSalePrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    goodsDetailSaleQtyInfo.setText(String.format(getString(R.string.goods_detail_sale_qty), GoodsTextFormatter.formatCount(this, mGoods.getSaleQty()) + ""));

                    goodsDetailCouponInfo.setText("\uffe5" + String.format(getString(R.string.goods_list_item_tips_coupon_info, GoodsTextFormatter.formatCouponValue(mGoods))));
                    // The coupon end time must be in yyyy-MM-dd HH:mm:ss form or parsing throws.
                    // Only the date part is shown.
                    goodsDetailCouponTips.setText(new ShareTextBuilder(String.format(getString(R.string.goods_detail_coupon_endtime), DateTime.parse(mGoods.getCouponEndTime(), DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")).toString("yyyy-MM-dd"))));
                    // The usage condition is appended after a full-width comma only when the
                    // coupon is worth more than the sale price.
                    if (mGoods.getCouponValue() > mGoods.getSalePrice()) {
                        goodsDetailCouponTips.append("\uff0c");
                        goodsDetailCouponTips.append(String.format(getString(R.string.goods_detail_coupon_condition), (mGoods.getCouponCondition() + "")));
                    }

                } else {

                    goodsDetailCouponInfoLayout.setVisibility(View.GONE);

                    goodsDetailBottomShare.setVisibility(View.VISIBLE);
                    goodsDetailBottomBuy.setVisibility(View.VISIBLE);
                    goodsDetailBottomBuy.setText(getString(R.string.goods_detail_buy_now));
                    goodsDetailCouponedPrice.setText(new ShareTextBuilder(GoodsTextFormatter.getPriceLabel(this, mGoods)).appendWithSpans("\uffe5", new ForegroundColorSpan(ContextCompat.getColor(this, R.color.easy_action_color))).appendWithSpans(GoodsTextFormatter.formatFinalPrice(mGoods), new AbsoluteSizeSpan(20, true), new ForegroundColorSpan(ContextCompat.getColor(this, R.color.easy_action_color))));

                    // The strike-through flag is still set here, but the sale price text is empty,
                    // so nothing crossed out shows.
                    goodsDetailSalePrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    goodsDetailSalePrice.setText("");
                    goodsDetailSaleQtyInfo.setText(String.format(getString(R.string.goods_detail_sale_qty), GoodsTextFormatter.formatCount(this, mGoods.getSaleQty()) + ""));

                    goodsDetailCouponInfo.setText("");
                    goodsDetailCouponTips.setText("");

                }

            } else {

                // Any state other than 1 hides buy, share, back and copy, shows the bottom tips
                // and clears every price and coupon text.
                goodsDetailBottomShare.setVisibility(View.GONE);
                goodsDetailBottomBuy.setVisibility(View.GONE);
                goodsDetailCouponInfo.setVisibility(View.GONE);
                goodsDetailCouponTips.setVisibility(View.GONE);

                goodsDetailBottomBack.setVisibility(View.GONE);
                goodsDetailBottomCopyTaoToken.setVisibility(View.GONE);
                goodsDetailBottomTips.setVisibility(View.VISIBLE);

                goodsDetailBottomBuy.setText("");

                goodsDetailCouponedPrice.setText("");
                goodsDetailSalePrice.setText("");
                goodsDetailSaleQtyInfo.setText("");
                goodsDetailCouponInfo.setText("");
                goodsDetailCouponTips.setText("");

            }

        }
    }

    public void updateGoodsDescriptionInfo() {
        // Does nothing for empty descriptions, so the placeholder container stays empty.
        if(mGoods != null && !TextUtils.isEmpty(mGoods.getDescription())) {

            // Divider and description view are added only the first time. Later calls reuse them
            // and just replace the text.
            if(goodsDetailGoodsDescriptionParentView.getChildCount() <= 0) {
                goodsDetailGoodsDescriptionParentView.addView(LayoutInflater.from(this).inflate(R.layout.common_list_divider_strip, mRecyclerView, false));
                goodsDetailGoodsDescriptionParentView.addView(goodsDetailGoodsDescriptionView);
            }

            goodsDetailGoodsDescriptionView.setVisibility(View.VISIBLE);
            // The description is parsed as rich text, not set as plain text.
            goodsDetailGoodsDescription.setText(RichTextUtils.parse(mGoods.getDescription()));
        }
    }

    public void updateGoodsRecommendInfo(ApiObjectResult<Goods> result) {
        // The instanceof check also rejects null. A non-JSON extra, like the empty one in a
        // replayed result, skips the grid.
        if(goodsRecommendListAdapter.getItems().size() <= 0 && result.extra != null && result.extra instanceof JsonObject) {
            JsonObject response = (JsonObject) result.extra;
            if(response.has("recommendGoodsList") && response.get("recommendGoodsList").isJsonArray()) {
                try{
                    // Any parse failure is swallowed, leaving the grid and its visibility as they
                    // were.
                    ArrayList<Goods> recommendGoodsList = JsonUtils.fromJsonList(response.get("recommendGoodsList"), Goods.class);
                    goodsRecommendListAdapter.addItems(recommendGoodsList, 4);
                    // The section is shown only if at least one item was added, otherwise removed
                    // from layout.
                    goodsRecommendView.setVisibility(goodsRecommendListAdapter.getItems().size() > 0 ? View.VISIBLE : View.GONE);
                }catch (Exception e) {
                }
            }
        }
    }

    public void updateGoodsShopInfo(Object resultData) {

        // Anything other than a Shop instance, including null, counts as no shop and falls to the
        // request below.
        Shop shop = null;
        if(resultData != null && resultData instanceof Shop) {
            shop = (Shop)resultData;
        }

        if(shop != null) {
            this.shop = shop;
            // Divider and card are inserted into the placeholder only once. Later calls refresh
            // the texts and logo in place.
            if(goodsDetailShopParentView.getChildCount() <= 0) {
                goodsDetailShopParentView.addView(LayoutInflater.from(this).inflate(R.layout.common_list_divider_strip, mRecyclerView, false));
                goodsDetailShopParentView.addView(goodsDetailShopView);
            }
            goodsDetailShopView.setVisibility(View.VISIBLE);
            goodsDetailShopName.setText(shop.getShopName());
            goodsDetailShopType.setText(GoodsTextFormatter.buildShopTypeSpan(this, shop).append(" "));
            ImageLoader.with(this).load(shop.getShopLogo()).placeholder(R.drawable.image_default).into(goodsDetailShopIcon);
            // The builder is called with 1, 2 and 3 for the three score rows it fills.
            ViewUtils.setText(goodsDetailShopView, R.id.goods_detail_shop_score_dsr, ShopScoreTextBuilder.buildShopScoreText(this, shop, 1));
            ViewUtils.setText(goodsDetailShopView, R.id.goods_detail_shop_score_service, ShopScoreTextBuilder.buildShopScoreText(this, shop, 2));
            ViewUtils.setText(goodsDetailShopView, R.id.goods_detail_shop_score_ship, ShopScoreTextBuilder.buildShopScoreText(this, shop, 3));
        }else {
            // Requests the shop by the current item id. A successful result comes back into this
            // method as a Shop and renders through the first branch.
            GoodsRequests.loadShopInfo(this, mGoods.getItemId(), new Consumer<ApiObjectResult<Shop>>() {
                @Override
                public void accept(ApiObjectResult<Shop> result) throws Exception {
                    // without a shop in the result, calling back would only request it again
                    if(result.code == 0 && result.data != null) {
                        updateGoodsShopInfo(result.data);
                    }
                }
            });
        }
    }

    public void updateGoodsDetailImageList() {
        // Skips the request once pictures are loaded, so repeated extra-info results do not reload
        // them.
        if(mGoods !=  null && mAdapter.getItems().size() <= 0) {
            GoodsRequests.loadGoodsDetailImages(this, mGoods.getItemId(), new Consumer<ApiListResult<JsonObject>>() {
                @Override
                public void accept(ApiListResult<JsonObject> result) throws Exception {
                    if (result.code == 0) {
                        // Replaces the list items on code 0. Any other code leaves the pictures as
                        // they were.
                        mAdapter.setItems(result.data);
                    }
                }
            });
        }
    }
    
    /**
     * Logs an analytics event, then opens the goods page through the share helper.
     */
    public void onBuyNowClick(View view) {
        if(mGoods != null) {
            Analytics.onEvent(this, "GOODS_DETAIIL", "GOODS_DETAIL_BUY_NOW");
            AliMamaShareHelper.openGoodsUland(this, mGoods);
        }
    }

    /**
     * Same pattern as buy: analytics event, then the share helper shares the goods.
     */
    public void onShareCommissionClick(View view) {
        if(mGoods != null) {
            Analytics.onEvent(this, "GOODS_DETAIIL", "GOODS_DETAIL_SHARE_COMMISSION");
            AliMamaShareHelper.shareGoods(this, mGoods);
        }
    }

    /**
     * Unlike buy and share, the copy action sends no analytics event.
     */
    public void onCopyTaoTokenClick(View view) {
        if(mGoods != null) {
            AliMamaShareHelper.copyTaoToken(this, mGoods);
        }
    }

    /**
     * Switches between transparent (1) and solid (2) title-bar styles. Any other value does
     * nothing, and asking for the style already applied is a no-op.
     */
    public void refreshTitleBar(int state) {

        // Transparent mode: blank title, clear background, padded back button and a transparent
        // status bar so the header images show beneath.
        if (state ==  1 && this.titlebarState != 1) {
            this.titlebarState = state;
            mTitleBar.setTitle(" ");
            mTitleBar.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
            View backItem = mTitleBar.addLeftItem(new TitleBar.BackTitleItem(this));
            backItem.setBackgroundResource(R.drawable.zxing_capture_title_action_selector);
            int padding = DimenUtils.dpToPx(this, 6.0F);
            ((View)backItem.getParent()).setPadding(padding, padding, padding, padding);
            StatusBarUtils.setTranslucentForView(this, 0, null);
            StatusBarUtils.applyTransparentMode(this);
        }

        // Solid mode: titled bar with action-bar background, unpadded back button and a matching
        // status-bar color, used when there is no content behind it.
        if (state == 2 && this.titlebarState != 2) {
            this.titlebarState = state;
            mTitleBar.setTitle(R.string.goods_detail_title);
            mTitleBar.setBackgroundResource(R.color.easy_actionbar_background);
            View backItem = mTitleBar.addLeftItem(new TitleBar.BackTitleItem(this));
            backItem.setBackgroundResource(R.drawable.titlebar_item_background);
            ((View)backItem.getParent()).setPadding(0, 0, 0, 0);
            StatusBarUtils.setColor(this, ContextCompat.getColor(this, R.color.easy_actionbar_background), 0);
            StatusBarUtils.applyColorMode(this);
        }
    }

    /**
     * The video and image tabs are always set to opposite selected states, and the play layout is
     * visible only in video mode.
     */
    public void setPlayLayoutVisible(boolean isVideo) {
        if(isVideo) {
            ViewUtils.setVisibility(goodsDetailGoodsView, R.id.goods_detail_goods_video_play_layout, View.VISIBLE);
            ViewUtils.findChildView(goodsDetailGoodsView, R.id.goods_detail_goods_video_type_video).setSelected(true);
            ViewUtils.findChildView(goodsDetailGoodsView, R.id.goods_detail_goods_video_type_image).setSelected(false);
        }else {
            ViewUtils.setVisibility(goodsDetailGoodsView, R.id.goods_detail_goods_video_play_layout, View.GONE);
            ViewUtils.findChildView(goodsDetailGoodsView, R.id.goods_detail_goods_video_type_video).setSelected(false);
            ViewUtils.findChildView(goodsDetailGoodsView, R.id.goods_detail_goods_video_type_image).setSelected(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner is null-checked because onCreate returns before finding it when the item id
        // is empty.
        if(goodsImageBanner != null) {
            goodsImageBanner.startAutoPlay(4000L);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears any refreshing indicator and stops the banner so it does not animate off-screen.
        mRefreshLayout.setRefreshing(false);
        if(goodsImageBanner != null) {
            goodsImageBanner.stopAutoPlay();
        }
    }

    /**
     * Has no body here. It exists as the header slot onCreate reserves between the invite block
     * and the shop section.
     */
    public void addHeaderPriceTrendView() {

    }

    @Override
    protected void setStatusBar() {
        // From API 19 on, the content draws under a translucent status bar, so the title bar's top
        // margin grows by the status-bar height to sit below it.
        if (Build.VERSION.SDK_INT >= 19) {
            ViewGroup.MarginLayoutParams titleBarLayoutParams = (ViewGroup.MarginLayoutParams) findViewById(R.id.titlebar).getLayoutParams();
            titleBarLayoutParams.setMargins(titleBarLayoutParams.leftMargin, titleBarLayoutParams.topMargin + StatusBarUtils.getStatusBarHeight(this), titleBarLayoutParams.rightMargin, titleBarLayoutParams.bottomMargin);
        }
        StatusBarUtils.setTranslucentForView(this, 0, null);
        StatusBarUtils.applyTransparentMode(this);
    }

    @Override
    public void onClick(View v) {

        // Rapid repeat taps are dropped before any id is checked, for every view routed here.
        if(ClickGuard.isFastDoubleClick()) {
            return;
        }

        // Each id is tested on its own rather than as an else chain, and a view has one id, so at
        // most one branch acts.
        if(v.getId() == R.id.goods_detail_goods_video_type_video) {
            setPlayLayoutVisible(true);

            // Resuming or pausing the player fragment directly starts or pauses playback to match
            // the tab the user picked.
            Fragment videoPlayFragment = getSupportFragmentManager().findFragmentById(R.id.goods_detail_goods_video_play_fragment);
            if(videoPlayFragment != null && videoPlayFragment instanceof VideoPlayFragment) {
                ((VideoPlayFragment) videoPlayFragment).onResume();
            }
        }
        if(v.getId() == R.id.goods_detail_goods_video_type_image) {
            setPlayLayoutVisible(false);

            Fragment videoPlayFragment = getSupportFragmentManager().findFragmentById(R.id.goods_detail_goods_video_play_fragment);
            if(videoPlayFragment != null && videoPlayFragment instanceof VideoPlayFragment) {
                ((VideoPlayFragment) videoPlayFragment).onPause();
            }
        }

        // Opens the shop's goods list only after a shop is known, passing theme color, shop name,
        // id and the shop and goods serialized as JSON.
        if(v.getId() == R.id.goods_detail_shop_open_btn && shop != null) {
            EasyTypeAction.performAction(this, "", "class", "cn.drabevex.dailycoupon.ui.goods.GoodsListActivity", "themeColor=" + themeColor + "&title=" + shop.getShopName() + "&shopId=" + shop.getShopId() + "&shop=" + JsonUtils.toJson(shop) + "&goods=" + JsonUtils.toJson(mGoods));
        }

        if(v.getId() == R.id.goods_detail_commission_tips) {
            // Partners at level 21 or above get the help page with id 1001. Everyone else is sent
            // to the partner application page.
            if(DaogouPartnerHelper.getPartnerLevel(this) >= 21) {
                EasyTypeAction.performAction(this, "", "url", EasyHttp.getUrl(this, "/help").param("id", "1001").toString());
            }else {
                EasyTypeAction.performAction(this, getString(R.string.daogou_partner_info_apply), "url", "https://coupons.example/daogou/partnerApply");
            }
        }

        // The get-coupon button inside the card behaves exactly like the bottom buy button.
        if(v.getId() == R.id.goods_detail_coupon_info_get_coupon) {
            onBuyNowClick(v);
        }

        if(v.getId() == R.id.goods_detail_bottom_back) {
            onBackPressed();
        }
        if(v.getId() == R.id.goods_detail_bottom_copy_taokoken) {
            onCopyTaoTokenClick(v);
        }
        if(v.getId() == R.id.goods_detail_bottom_buy) {
            onBuyNowClick(v);
        }
        if(v.getId() == R.id.goods_detail_bottom_share) {
            onShareCommissionClick(v);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press on the name copies it and returns true so the press is consumed. Other
        // views, or no goods yet, return false.
        if(v.getId() == R.id.goods_detail_goods_name && mGoods != null) {
            ToastUtils.showToast(this, R.string.goods_detail_copy_name_success);
            ClipboardUtils.copyToClipboard(this, mGoods.getGoodsName());
            return true;
        }
        return false;
    }

}
