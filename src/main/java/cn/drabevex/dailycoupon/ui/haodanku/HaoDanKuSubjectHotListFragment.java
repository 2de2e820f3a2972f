/*
 * Loads pages of subject-hot entries with a POST request and builds one entry per JSON object
 * through parseJsonList. Each entry's item_data goods go through HaoDanKuGoodsJsonParser. Load,
 * refresh and error results all go to onSubjectHotResult, which passes the parsed list and page
 * number to the adapter's showResult. onViewCreated must run first, because onLoad, onRefresh and
 * subjectHotList all read mSubjectHotAdapter. The adapter's share button remembers the pressed
 * entry, and onActivityResult shares that entry's goods again when the share request returns
 * RESULT_OK.
 */
package cn.drabevex.dailycoupon.ui.haodanku;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drabevex.android.R;
import cn.drabevex.android.alimama.AliMamaShareHelper;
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
import com.dalviria.easyandroid.share2.Analytics;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.util.json.JsonUtils;
import com.dalviria.easyandroid.helper.system.ClipboardUtils;
import com.dalviria.easyandroid.util.NetworkUtils;
import com.dalviria.easyandroid.helper.text.ShareTextBuilder;
import com.dalviria.easyandroid.helper.text.TextCodec;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.http.EasyHttpPost;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;
import com.dalviria.easyandroid.widget.recyclerview.adapter.SingleTypeAdapter;
import com.dalviria.easyandroid.util.res.ResIdUtils;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Shows subject-hot entries, each with a header, share text and a grid of up to nine goods. Paging
 * runs through this class's own adapter, mSubjectHotAdapter, driven by onLoad and onRefresh.
 */
public class HaoDanKuSubjectHotListFragment extends GoodsListFragment {
    /**
     * Created in onViewCreated, so it is null before then. This is why onActivityResult and
     * onResume check it first.
     */
    protected SubjectHotAdapter mSubjectHotAdapter;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AliMamaShareHelper.REQUEST_CODE_SHARE_GOODS_LIST
            && resultCode == Activity.RESULT_OK) {
            // The share only repeats when an entry was chosen through its share button and that
            // entry has at least one goods item.
            if (mSubjectHotAdapter != null && mSubjectHotAdapter.getSelectedItem() != null && mSubjectHotAdapter.getSelectedItem().getItemData() != null && mSubjectHotAdapter.getSelectedItem().getItemData().size() > 0) {
                AliMamaShareHelper.shareGoodsList(activity, mSubjectHotAdapter.getSelectedItem().getCopyText().toString(), "", mSubjectHotAdapter.getSelectedItem().getItemData());
            }
        }
    }

    public static List<HaoDanKuSubjectHot> parseJsonList(List<JsonObject> jsonObjectList) {
        List<HaoDanKuSubjectHot> haoDanKuSubjectHotList = new ArrayList<HaoDanKuSubjectHot>();
        for (int i = 0; jsonObjectList != null && i < jsonObjectList.size(); i++) {
            JsonObject jsonObject = jsonObjectList.get(i);
            HaoDanKuSubjectHot haoDanKuSubjectHot = new HaoDanKuSubjectHot();
            // addtime is in seconds and is converted to milliseconds. A missing addtime gives the
            // current time.
            haoDanKuSubjectHot.setAddTime(new DateTime(jsonObject.has("addtime") ? jsonObject.get("addtime").getAsLong() * 1000 : System.currentTimeMillis()).toString("yyyy-MM-dd HH:mm:ss"));
            haoDanKuSubjectHot.setShareTimes(jsonObject.has("share_times") ? jsonObject.get("share_times").getAsString() : "");

            ShareTextBuilder shareText = new ShareTextBuilder();
            // The name is wrapped in brackets and followed by two blank lines. Without a name, the
            // header part is empty and the text starts with the copy text.
            shareText.append(jsonObject.has("name") ? "【" + jsonObject.get("name").getAsString() + "】\n\n" : "");
            shareText.append(jsonObject.has("copy_text") ? TextCodec.convert(TextCodec.convert(jsonObject.get("copy_text").getAsString()).toString()) : "");
            // This fixed instruction paragraph is appended to every entry, even when name and
            // copy_text are both missing.
            shareText.append("\n\n【下单方法】识别图中二维码，\n複制里面信息，进入【Tao宝】即可抢购");
            haoDanKuSubjectHot.setCopyText(shareText);

            // Goods are parsed only when item_data is a JSON array. Otherwise the item data is
            // never set, and the adapter's null check on it hides all nine slots.
            if (jsonObject.has("item_data") && jsonObject.get("item_data").isJsonArray()) {
                haoDanKuSubjectHot.setItemData(HaoDanKuGoodsJsonParser.parseGoodsList(JsonUtils.fromJsonList(jsonObject.get("item_data"), JsonObject.class)));
            }
            haoDanKuSubjectHotList.add(haoDanKuSubjectHot);
        }
        return haoDanKuSubjectHotList;
    }

    /**
     * Both load and refresh results end up here, including errors. Nothing is bound once the
     * fragment is detached, because showResult uses the activity and the views. Error results carry
     * null data, which parseJsonList turns into an empty list.
     */
    public void onSubjectHotResult(final ApiListResult<JsonObject> result, int page) {
        if (!isAdded())
            return;

        // The click listener passed here reruns onInitData and serves as the retry action for the
        // loading layout.
        mSubjectHotAdapter.showResult(activity, this.mLoadingLayout, this.mRefreshLayout, this.mRecyclerView,
                result.code, result.message, parseJsonList(result.data), page, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onInitData();
                    }
                });
    }

    @Override
    public void onLoad() {
        // Asks for the page after the adapter's current page, and hands that page number to
        // showResult when the result arrives.
        final int page = mSubjectHotAdapter.getPage() + 1;
        this.subjectHotList(activity, page).observeToEasyList(JsonObject.class).subscribe(new Consumer<ApiListResult<JsonObject>>() {
            @Override
            public void accept(@NonNull ApiListResult<JsonObject> result) throws Exception {
                onSubjectHotResult(result, page);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                // A failed request becomes an error result with code -1 and the throwable's
                // message, so success and failure reach the same handler with the same page.
                onSubjectHotResult(new ApiListResult<JsonObject>(-1, throwable.getMessage(), null, null), page);
            }
        });
    }

    @Override
    public void onRefresh() {
        // Without a network no request is sent, and the handler gets the no-network error.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            onSubjectHotResult(new ApiListResult<JsonObject>(-1, getString(R.string.tips_no_network), null, null), 1);
            return;
        }

        // A refresh always asks for page 1, whatever page the adapter is on.
        this.subjectHotList(activity, 1).observeToEasyList(JsonObject.class).subscribe(new Consumer<ApiListResult<JsonObject>>() {
            @Override
            public void accept(@NonNull ApiListResult<JsonObject> result) throws Exception {
                onSubjectHotResult(result, 1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                onSubjectHotResult(new ApiListResult<JsonObject>(-1, throwable.getMessage(), null, null), 1);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mSubjectHotAdapter != null) {
            // Rebinds the visible rows. Because convert reads the title argument and the avatar
            // preference on each bind, a changed avatar shows up after returning to the fragment.
            mSubjectHotAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(@android.support.annotation.NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Adapter
        mSubjectHotAdapter = new SubjectHotAdapter(activity);

        // RecyclerView
        mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        mRecyclerView.setBackgroundResource(R.color.easy_activity_background);
        mRecyclerView.setAdapter(mSubjectHotAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@android.support.annotation.NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Image requests pause while the list is dragged or flinging and resume once it
                // settles, so images are not loaded for rows that scroll past.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ImageLoader.resumeRequests(activity);
                }
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    ImageLoader.pauseRequests(activity);
                }
            }
        });
        //refreshLayout
        mRefreshLayout.setPreloadEnable(false);
        mRefreshLayout.setOnRefreshListener(this);
        // This fragment is registered as the refresh listener and bound to the recycler view as
        // well, with preloading turned off.
        mRefreshLayout.bindRecyclerView(mRecyclerView, this);
    }

    public EasyHttpPost subjectHotList(EasyActivity activity, final int page) {
        ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        // The page size comes from the adapter, so the request count matches what the adapter
        // pages by.
        params.put("count", "" + mSubjectHotAdapter.getPageSize());
        // A page below 1 is sent as "1". For example, 0 becomes "1" and 3 stays "3".
        params.put("page", page < 1 ? "1" : "" + page);

        return EasyHttp.post(activity).url("/api/daogouCommon/subjectHot").params(params);
    }

    class SubjectHotAdapter extends SingleTypeAdapter<HaoDanKuSubjectHot> {

        /**
         * Set when a row's share button is pressed and read by onActivityResult, so it always
         * holds the most recently shared entry.
         */
        protected HaoDanKuSubjectHot selectedItem;

        public SubjectHotAdapter(final EasyActivity activity) {
            super(activity, R.layout.haodanku_subject_hot_list_item);
        }

        public HaoDanKuSubjectHot getSelectedItem() {
            return selectedItem;
        }

        @Override
        public void convert(final BannerIndicatorViewHolder holder, final HaoDanKuSubjectHot item, int index) {
            if (item != null) {
                // Every row shows the same header name: the fragment's title argument, or a fixed
                // default label when that argument is empty.
                String name = TextUtils.isEmpty(getArguments().getString("title"))
                        ? "优惠券精选" : getArguments().getString("title");
                String avatarUrl = PreferenceUtils.getString(activity, "haodanku_user_avatar", "");

                // An empty avatar preference falls back to the launcher icon.
                ImageLoader.with(activity).load(TextUtils.isEmpty(avatarUrl) ? R.mipmap.ic_launcher : avatarUrl).centerCrop().into((ImageView) holder.getView(R.id.haodanku_subject_hot_list_item_image));

                holder.setText(R.id.haodanku_subject_hot_list_item_name, name);
                holder.setText(R.id.haodanku_subject_hot_list_item_time, item.getAddTime());
                holder.setText(R.id.haodanku_subject_hot_list_item_content, item.getCopyText());
                holder.setOnClickListener(R.id.haodanku_subject_hot_list_item_share, new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The entry is stored before sharing starts so that onActivityResult can
                        // find it when the share request returns.
                        selectedItem = item;
                        AliMamaShareHelper.shareGoodsList(activity, item.getCopyText().toString(), "", item.getItemData());
                    }
                });
                holder.setOnClickListener(R.id.haodanku_subject_hot_list_item_content, new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        ToastUtils.showToast(activity, R.string.social_copy_success);
                        // Copies the text currently shown in the content view, which is the
                        // entry's copy text set above.
                        ClipboardUtils.copyToClipboard(activity, ((TextView) holder.getView(R.id.haodanku_subject_hot_list_item_content)).getText().toString());
                    }
                });

                // The layout has nine fixed slots, suffixed _0 to _8, and their view ids are
                // looked up by name. Goods after the ninth are not shown. For example, with 4
                // goods, slots 0 to 3 are filled and slots 4 to 8 are hidden; with none, all nine
                // are hidden.
                for (int i = 0; i < 9; i++) {
                    int imageId = ResIdUtils.getViewId(activity, "haodanku_subject_hot_list_item_data_image_" + i);
                    int priceId = ResIdUtils.getViewId(activity, "haodanku_subject_hot_list_item_data_price_" + i);

                    if (item.getItemData() != null && i < item.getItemData().size()) {
                        final HaoDanKuGoods goods = item.getItemData().get(i);
                        // Only the first image of each goods item is shown in its slot.
                        ImageLoader.with(activity).load(goods.getImg().get(0)).centerInside().into((ImageView) holder.getView(imageId));
                        // The price shows only for goods with an item id. Goods without one hide
                        // the price and show just the image.
                        if (!TextUtils.isEmpty(goods.getItemId())) {
                            holder.setVisibility(priceId, View.VISIBLE);
                            holder.setText(priceId, "￥" + GoodsTextFormatter.formatFinalPrice(goods));
                        } else {
                            holder.setVisibility(priceId, View.GONE);
                        }

                        holder.setVisibility(imageId, View.VISIBLE);
                        holder.setOnClickListener(imageId, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A second fast click is ignored, so one tap does not open the
                                // target screen twice.
                                if (ClickGuard.isFastDoubleClick()) {
                                    return;
                                }
                                // Goods with an item id open the goods detail screen for that id.
                                // Goods without one open an image viewer on their first image.
                                if (!TextUtils.isEmpty(goods.getItemId())) {
                                    Analytics.onEvent(activity, "GOODS_LIST_ITEM_CLICK", "GOODS_DETAIL");
                                    EasyTypeAction.performAction(activity, "", "class", "cn.drabevex.dailycoupon.ui.goods.GoodsDetailActivity", "itemId=" + goods.getItemId());
                                } else {
                                    EasyTypeAction.performAction(activity, "", "class", "com.dalviria.easyandroid.imageselector.ImageDetailListActivity", "image=" + goods.getImg().get(0));
                                }
                            }
                        });
                    } else {
                        holder.setVisibility(priceId, View.GONE);
                        // An unused slot's image becomes INVISIBLE and keeps its space in the
                        // layout, while its price becomes GONE.
                        holder.setVisibility(imageId, View.INVISIBLE);
                    }
                }
            }
        }
    }
}
