/*
 * Builds and submits a circle post with a required title, optional body text, up to nine images
 * and goods picked one at a time. Picked image paths live in mChoosenPicList, which refreshImgItem
 * copies into the grid adapter, while chosen goods live only in GoodsChooseAdapter; both pickers
 * return through onActivityResult. The title bar's submit item calls postAdd, which checks the
 * title, shows a loading dialog and, on an io thread, compresses and uploads each image, collects
 * text, image and goods entries and sends them with CircleApi.addPost. The result is handled on
 * the main thread. Without a logged-in user the screen closes as soon as onCreate runs.
 */
package cn.drabevex.android.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.drabevex.android.R;
import cn.drabevex.android.circle.biz.BizInfo;
import cn.drabevex.android.circle.content.ContentInfo;
import cn.drabevex.android.oss.OssUploadApi;
import cn.drabevex.android.oss.OssUploadUrl;
import cn.drabevex.android.sharetoken.ShareTokenActivity;
import cn.drabevex.android.user.UserManager;
import cn.drabevex.dailycoupon.ui.goods.Goods;
import cn.drabevex.dailycoupon.ui.goods.GoodsTextFormatter;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.bind.ViewUtils;
import com.dalviria.easyandroid.compress.ImageCompressor;
import com.dalviria.easyandroid.dialog.LoadingDialogFragment;
import com.dalviria.easyandroid.entity.result.ApiBaseResult;
import com.dalviria.easyandroid.entity.result.ApiObjectResult;
import com.dalviria.easyandroid.imageselector.ImageSelectorBuilder;
import com.dalviria.easyandroid.util.ClickGuard;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.share2.Analytics;
import com.dalviria.easyandroid.helper.image.ImageLoader;
import com.dalviria.easyandroid.util.json.JsonUtils;
import com.dalviria.easyandroid.helper.text.ShareTextBuilder;
import com.dalviria.easyandroid.view.titlebar.TitleBar;
import com.dalviria.easyandroid.widget.recycler.adapter.BannerIndicatorViewHolder;
import com.dalviria.easyandroid.widget.recyclerview.adapter.SingleTypeAdapter;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class CirclePostAddActivity extends ShareTokenActivity implements View.OnClickListener {

    private TitleBar mTitleBar;
    private EditText mTitleEditView;
    private EditText mContentEditView;
    private RecyclerView chooseGoodsRecyclerView;
    private RecyclerView chooseImageRecyclerView;

    /**
     * Holds the paths of the picked images. A picker result replaces this list whole. The list is
     * passed back to the picker as the preselection, read by postAdd on a background thread, and
     * edited by the delete buttons in the grid.
     */
    private ArrayList<String> mChoosenPicList = new ArrayList<>();//图片

    /**
     * Request code for the goods chooser, matched in onActivityResult; it keeps the goods result
     * apart from ImageSelectorBuilder.REQUEST_IMAGE_SELECTOR.
     */
    public final static int REQUEST_GOODS_SELECTOR = 20031;

    private GoodsChooseAdapter chooseGoodsAdapter;
    private ImageChooseAdapter chooseImageAdapter;

    /**
     * The two checks are independent. An image result replaces the whole selection instead of
     * adding to it, which fits because the picker was opened with the current list preselected;
     * refreshImgItem then rebuilds the grid. A goods result carries one Goods as JSON in the
     * "goods" extra. An empty string, or one JsonUtils cannot turn into a Goods, adds nothing; a
     * parsed item is appended with no duplicate check here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 图片选择器返回
        if (requestCode == ImageSelectorBuilder.REQUEST_IMAGE_SELECTOR && resultCode == Activity.RESULT_OK && data != null) {
            mChoosenPicList = ImageSelectorBuilder.getResults(data);
            refreshImgItem();
        }

        if (requestCode == REQUEST_GOODS_SELECTOR && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("goods")) {
            String goods = data.getStringExtra("goods");
            if (!TextUtils.isEmpty(goods)) {
                Goods goodsItem = JsonUtils.fromJson(goods, Goods.class);
                if (goodsItem != null) {
                    chooseGoodsAdapter.addItem(goodsItem);
                }
            }
        }
    }

    /**
     * 监听类接口
     */
    @Override
    public void onClick(View v) {
        // 防连按检查
        if (ClickGuard.isFastDoubleClick()) {
            return;
        }
        // 事件监听
        if (v.getId() == R.id.circle_post_add_bottom_image) {
            // Opens the multi-select picker with the camera on and a limit of nine, preselecting
            // mChoosenPicList; the chosen paths come back in onActivityResult.
            Analytics.onEvent(this, "CIRCLE_POST_ADD_CLICK", "CIRCLE_POST_ADD_BOTTOM_IMAGE");
            //打开选择,本次允许选择的数量
            ImageSelectorBuilder.create().multiMode(true).maxCount(9).showCamera(true).selectedList(mChoosenPicList).start(this);
        }
        if (v.getId() == R.id.circle_post_add_bottom_goods) {
            Analytics.onEvent(this, "CIRCLE_POST_ADD_CLICK", "CIRCLE_POST_ADD_BOTTOM_GOODS");
            // Started with REQUEST_GOODS_SELECTOR so the chosen goods come back through
            // onActivityResult.
            EasyTypeAction.performAction(this, "", "class", "cn.drabevex.android.circle.CircleGoodsChooseActivity","", REQUEST_GOODS_SELECTOR);
        }
    }

    /**
     * 生命周期接口
     *
     * @param savedInstanceState 缓存的参数
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Wires the two bottom buttons, finds the views, and sets up a one-column goods list and a
        // three-per-row image grid. The title bar's submit item is what calls postAdd.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.circle_post_add_activity);

        // 绑定监听器
        ViewUtils.setOnClickListener(this, R.id.circle_post_add_bottom_image, this);
        ViewUtils.setOnClickListener(this, R.id.circle_post_add_bottom_goods, this);
        ViewUtils.setOnClickListener(this, R.id.titlebar, this);

        mTitleBar = ViewUtils.findActivityView(this,R.id.titlebar);
        mTitleEditView = ViewUtils.findActivityView(this,R.id.circle_post_add_title);
        mContentEditView = ViewUtils.findActivityView(this,R.id.circle_post_add_content);
        chooseGoodsRecyclerView = ViewUtils.findActivityView(this,R.id.circle_post_add_goods_recyclerview);
        chooseImageRecyclerView = ViewUtils.findActivityView(this,R.id.circle_post_add_img_recyclerview);

        //添加商品
        chooseGoodsAdapter = new GoodsChooseAdapter(this);
        chooseGoodsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        chooseGoodsRecyclerView.setNestedScrollingEnabled(false);
        chooseGoodsRecyclerView.setAdapter(chooseGoodsAdapter);

        //添加晒图
        chooseImageAdapter = new ImageChooseAdapter(this);
        chooseImageRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        chooseImageRecyclerView.setNestedScrollingEnabled(false);
        chooseImageRecyclerView.setAdapter(chooseImageAdapter);

        mTitleBar.setTitle(R.string.circle_post_add_title);
        mTitleBar.addLeftItem(new TitleBar.BackTitleItem(this));
        mTitleBar.addRightItem(new TitleBar.BaseTitleItem(getString(R.string.button_submit)) {
            @Override
            public void onAction(View titleItemView) {
                postAdd();
            }
        });

        // A null from requireLoginUser means no user, so the screen dismisses any loading dialog
        // and backs out instead of showing the form.
        if (UserManager.requireLoginUser(this) != null) {
            refreshImgItem();
        } else {
            LoadingDialogFragment.dismissCurrent(this);
            onBackPressed();
        }
    }

    /**
     * 提交内容
     */
    public void postAdd() {

        // Only the title is required; the body text, images and goods may all be empty.
        if (TextUtils.isEmpty(mTitleEditView.getText())) {
            ToastUtils.showToast(this, R.string.circle_post_add_title_tips_empty);
            return;
        }

        Analytics.onEvent(this, "CIRCLE_POST_ADD_CLICK", "CIRCLE_POST_ADD_CONFIRM");
        LoadingDialogFragment.newInstance().text(R.string.tips_submitting).show(this);

        // defer holds off building the post until subscription, and subscribeOn(io) runs all of
        // it, including compression and the blocking execute calls, on a background thread.
        // observeOn brings the result back to the main thread for the dialog and toast. The
        // loading dialog shown above stays up until one of the two consumers dismisses it.
        Observable.defer(new Callable<ObservableSource<ApiBaseResult>>() {
            @Override
            public ObservableSource<ApiBaseResult> call() throws Exception {
                ArrayList<ContentInfo> content= new ArrayList<>();

                // Text goes in first, so the content list holds the body text, if any, followed by
                // the images in pick order.
                if(!TextUtils.isEmpty(mContentEditView.getText())){
                    //提交文字信息
                    ContentInfo contentInfo = new ContentInfo();
                    contentInfo.setDataContent(mContentEditView.getText()+"");
                    contentInfo.setDataType("text");
                    content.add(contentInfo);
                }
                //循环上传文件
                for (int i = 0; mChoosenPicList!=null && i < mChoosenPicList.size(); i++) {
                    // Each picked image is compressed at quality 70 before upload; if the
                    // compressed file does not exist, that image is skipped.
                    File file = ImageCompressor.with(CirclePostAddActivity.this).quality(70).compress(new File(mChoosenPicList.get(i)));
                    if (!file.exists()) {
                        continue;
                    }
                    String filePath = file.getAbsolutePath();

                    String pathType = "circle";
                    //获取上传地址
                    ApiObjectResult<OssUploadUrl> uploadUrlResult =  OssUploadApi.requestUploadUrl(CirclePostAddActivity.this, pathType, filePath).executeToEasyObject(OssUploadUrl.class);
                    // Each image takes two steps: get an upload URL and a file URL for path type
                    // "circle", then send the file to the upload URL. A null result or a nonzero
                    // code skips the image without stopping the post.
                    if (uploadUrlResult != null && uploadUrlResult.code == 0) {
                        // 上传文件内容
                        String res = OssUploadApi.uploadFile(CirclePostAddActivity.this, uploadUrlResult.data.getUploadUrl(), filePath).executeToString();
                        // 上传成功，更新文件地址
                        if (TextUtils.isEmpty(res)) {
                            //提交文件信息
                            ContentInfo contentInfo = new ContentInfo();
                            contentInfo.setDataContent(uploadUrlResult.data.getFileUrl());
                            contentInfo.setDataType("image");
                            content.add(contentInfo);
                        }
                    }
                }
                // Each goods still in the adapter, after any deletes, becomes a "goods" BizInfo
                // keyed by its item id as a string.
                List<BizInfo> bizs= new ArrayList<>();

                //商品信息
                for (int i = 0; i < chooseGoodsAdapter.getItems().size(); i++) {
                    BizInfo bizInfo = new BizInfo();
                    bizInfo.setBizType("goods");
                    bizInfo.setBizId(chooseGoodsAdapter.getItem(i).getItemId()+"");
                    bizs.add(bizInfo);
                }

                // addPost runs synchronously inside the deferred call, and Observable.just wraps
                // its result so the stream emits it once.
                return Observable.just(CircleApi.addPost(CirclePostAddActivity.this,"10001", mTitleEditView.getText().toString(), content,bizs,"","","").executeToEasyBase());
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ApiBaseResult>() {
                    @Override
                    public void accept(@NonNull ApiBaseResult result) throws Exception {
                        // 释放对话框
                        LoadingDialogFragment.dismissCurrent(CirclePostAddActivity.this);
                        // On code 0 the caller gets RESULT_OK and the screen closes; in every case
                        // the server's message is shown as a toast.
                        if (result.code == 0) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                        ToastUtils.showToast(CirclePostAddActivity.this, result.message);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable e) throws Exception {
                        // 释放对话框
                        LoadingDialogFragment.dismissCurrent(CirclePostAddActivity.this);
                        // Any exception from compression, upload or the post call lands here; the
                        // dialog closes and the form stays open for another try.
                        ToastUtils.showToast(CirclePostAddActivity.this, e.getMessage());
                    }
                });
    }

    /**
     * 刷新图片
     */
    public void refreshImgItem(){

        // Guards against a null list, since the selection is replaced from the picker result.
        if(mChoosenPicList==null){
            mChoosenPicList = new ArrayList<>();
        }

        // The adapter gets a copy, so adding the placeholder never changes mChoosenPicList, which
        // is the list that gets uploaded.
        ArrayList<String> mImageList = new ArrayList<>();
        mImageList.addAll(mChoosenPicList);

        // 空字符串作为添加图片的占位项
        if(mChoosenPicList.size()>0){
            mImageList.add("");
        }

        // The 9 matches the maxCount given to the picker.
        chooseImageAdapter.setItems(mImageList, 9);
    }


    /**
     *商品选择
     */
    class GoodsChooseAdapter extends SingleTypeAdapter<Goods> {
        /**
         * Rows for the chosen goods, each with a delete button. postAdd reads its goods from this
         * adapter, so its contents are what gets attached.
         */
        public GoodsChooseAdapter(EasyActivity activity) {
            super(activity, R.layout.circle_post_biz_goods_layout);
        }

        @Override
        public void convert(final BannerIndicatorViewHolder helper, final Goods item, int position) {
            if (item != null) {
                // Loads the first entry of getImg, so each goods here is expected to have at least
                // one image.
                ImageLoader.with(activity).load(item.getImg().get(0)).into((ImageView) helper.getView(R.id.circle_post_biz_img));
                // The title is built in one text view by setting the market type span and then
                // appending the presale span, the activity type span and the goods name, in that
                // order.
                helper.setText(R.id.circle_post_biz_title, GoodsTextFormatter.buildMarketTypeSpan(activity, item));
                helper.appendText(R.id.circle_post_biz_title, GoodsTextFormatter.buildPresaleSpan(activity, item));
                helper.appendText(R.id.circle_post_biz_title, GoodsTextFormatter.buildActivityTypeSpan(activity, item));
                helper.appendText(R.id.circle_post_biz_title, item.getGoodsName());
                // The price line is the price label, a yuan sign and the final price at 18dp in
                // the action color, then a space and the coupon text filled with the formatted
                // coupon value.
                helper.setText(R.id.circle_post_biz_desc, new ShareTextBuilder(GoodsTextFormatter.getPriceLabel(activity, item)).
                        appendWithSpans("￥", new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.easy_action_color))).
                        appendWithSpans(GoodsTextFormatter.formatFinalPrice(item), new AbsoluteSizeSpan(18, true), new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.easy_action_color))).
                        append(" ").appendWithSpans(String.format(activity.getString(R.string.goods_list_item_tips_coupon_info), GoodsTextFormatter.formatPrice(item.getCouponValue())), new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.easy_action_color))));

                helper.setVisibility(R.id.circle_post_biz_delete, View.VISIBLE);
                helper.setOnClickListener(R.id.circle_post_biz_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ClickGuard.isFastDoubleClick()) {
                            return ;
                        }
                        // Removing the item from the adapter is enough, because postAdd builds the
                        // goods list from the adapter's items at submit time.
                        removeItem(item);
                    }
                });
            }
        }
    }

    /**
     * 图片选择
     */
    class ImageChooseAdapter extends SingleTypeAdapter<String> {

        /**
         * Cells of the image grid; items are image paths plus the "" placeholder that
         * refreshImgItem appends.
         */
        public ImageChooseAdapter(EasyActivity activity) {
            super(activity, R.layout.circle_post_add_image_item);
        }

        @Override
        public void convert(BannerIndicatorViewHolder helper, final String item, int position) {
            if(item!=null){
                // Tapping any cell, picture or placeholder, reopens the picker with the current
                // selection.
                helper.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(ClickGuard.isFastDoubleClick()){
                            return ;
                        }
                        Analytics.onEvent(activity, "CIRCLE_POST_ADD_CLICK", "IMAGE_CHOOSE_CLICK");
                        //打开选择,本次允许选择的数量
                        ImageSelectorBuilder.create().multiMode(true).maxCount(9).showCamera(true).selectedList(mChoosenPicList).start(activity);
                    }
                });
                // The placeholder shows the add icon and hides the delete button.
                if(TextUtils.isEmpty(item)){
                    ((ImageView) helper.getView(R.id.circle_post_add_image_item)).setImageResource(R.drawable.circle_post_add_image);
                    helper.setVisible(R.id.circle_post_add_image_item_delete, false);
                }else{
                    ImageLoader.with(activity).load(item).into((ImageView) helper.getView(R.id.circle_post_add_image_item));
                    helper.setVisible(R.id.circle_post_add_image_item_delete, true);
                    helper.setOnClickListener(R.id.circle_post_add_image_item_delete, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ClickGuard.isFastDoubleClick()) {
                                return ;
                            }
                            // Removes the first equal path from the selection, then refreshImgItem
                            // rebuilds the grid from that list, so the remaining cells and the
                            // placeholder stay in step with it.
                            mChoosenPicList.remove(item);
                            refreshImgItem();
                        }
                    });
                }
            }
        }
    }
}
