/*
 * Turns a goods item into something to share: an opened coupon page, copied token text, or poster
 * images with a QR code. Each of the four goods actions first calls checkPartnerRelation, which
 * stops the action and offers a login dialog when the partner level reads 20. Network work runs in
 * a deferred Observable on the io scheduler while a loading dialog shows. Both the success and the
 * error consumer dismiss that dialog on the main thread. Sharing first asks for storage permission
 * and then continues in SharePermissionListener or ShareListPermissionListener. Those build links
 * from getGoodsDetailShareUrl and draw posters with buildSharePoster and buildStaticLayout, while
 * the getters read a stored preference and fall back to a string resource.
 */
package cn.drabevex.android.alimama;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.taotoken.TaoTokenApi;
import cn.drabevex.android.taotoken.TaoTokenTextBuilder;
import cn.drabevex.dailycoupon.partner.DaogouPartnerHelper;
import cn.drabevex.dailycoupon.ui.goods.Goods;
import cn.drabevex.dailycoupon.ui.goods.GoodsTextFormatter;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.dialog.EasyAlertDialogFragment;
import com.dalviria.easyandroid.dialog.LoadingDialogFragment;
import com.dalviria.easyandroid.entity.result.ApiObjectResult;
import com.dalviria.easyandroid.easypermission.PermissionHelper;
import com.dalviria.easyandroid.utils.LogUtils;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.helper.file.StorageUtils;
import com.dalviria.easyandroid.helper.image.BitmapScaler;
import com.dalviria.easyandroid.share.SocialShare;
import com.dalviria.easyandroid.helper.system.ClipboardUtils;
import com.dalviria.easyandroid.helper.open.ExternalUrlHandler;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.http.utils.FileDownloadUtils;
import com.dalviria.easyandroid.util.encryption.HashUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

public class AliMamaShareHelper {

    /**
     * Request codes that checkPartnerRelation passes to the login screen, one for each action it
     * can block, so the caller can tell which action was interrupted.
     */
    public static final int REQUEST_CODE_COPY_TAOTOKEN = 20011;
    public static final int REQUEST_CODE_OPEN_ULAND = 20012;
    public static final int REQUEST_CODE_SHARE_GOODS = 20013;
    public static final int REQUEST_CODE_SHARE_GOODS_LIST = 20014;

    /**
     * Sent as the toolKey parameter on every goods detail share link.
     */
    public static String getToolKey(Context context){
        return context.getString(R.string.tool_key);
    }

    /**
     * Replaces the last path segment of the configured URL with a hash of the current time and
     * appends "?d=detail", so each call yields a different link. For example, "h/a/b?x=1" becomes
     * "h/a/<hash>?d=detail", and any old query after the last slash is dropped.
     */
    public static String getGoodsDetailShareUrl(Context context){
        String url = PreferenceUtils.getString(context, "url_share_goods_detail", context.getString(R.string.url_share_goods_detail));
        // When there is no slash, or the first slash is at index 0, the configured URL is returned
        // unchanged.
        return url.indexOf("/") > 0 ? url.substring(0, url.lastIndexOf("/")) + "/" + HashUtils.hashString(System.currentTimeMillis()+"") + "?d=detail" : url;
    }
    /**
     * Each of these three filter getters returns the stored preference of the same key, or the
     * string resource of that name when nothing is stored.
     */
    public static String getSearchFilterBaoyou(Context context){
        return PreferenceUtils.getString(context, "mama_search_filter_baoyou", context.getString(R.string.mama_search_filter_baoyou));
    }
    public static String getSearchFilterCoupon(Context context){
        return PreferenceUtils.getString(context, "mama_search_filter_coupon", context.getString(R.string.mama_search_filter_coupon));
    }
    public static String getSearchFilterTmall(Context context){
        return PreferenceUtils.getString(context, "mama_search_filter_tmall", context.getString(R.string.mama_search_filter_tmall));
    }
    /**
     * Opens the coupon page for the goods, or its plain click page when it has no coupon. External
     * handlers get the first try, and an in-app URL action is the fallback.
     */
    @SuppressLint("CheckResult")
    public static void openGoodsUland(EasyActivity activity, Goods goods){
        if(checkPartnerRelation(activity, REQUEST_CODE_OPEN_ULAND)){
            return;
        }
        if(goods != null){
            LoadingDialogFragment.newInstance().show(activity);
            Observable.defer(new Callable<ObservableSource<ApiObjectResult<AliMamaULandInfo>>>() {
                @Override
                public ObservableSource<ApiObjectResult<AliMamaULandInfo>> call() throws Exception {
                    // A goods item that already carries an http coupon link is answered locally
                    // with code 0, without calling the server.
                    if(!TextUtils.isEmpty(goods.getCoupon_click_url()) && goods.getCoupon_click_url().startsWith("http")){
                        AliMamaULandInfo info = new AliMamaULandInfo();
                        info.setCouponValue(goods.getCouponValue());
                        info.setUlandUrl(goods.getCoupon_click_url());
                        info.setClickUrl(goods.getClick_url());
                        return Observable.just(new ApiObjectResult<>(0, "", info, ""));
                    }
                    // Passes "0" as the last argument, where copyTaoToken and ShareUrlCallable
                    // pass "1".
                    return Observable.just(AlimamaApi.getUlandInfo(activity, goods, "0"));
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<ApiObjectResult<AliMamaULandInfo>>() {
                @Override
                public void accept(ApiObjectResult<AliMamaULandInfo> result) throws Exception {
                    LoadingDialogFragment.dismissCurrent(activity);
                    if(result.code == 0 && result.data != null){
                        String url;
                        // A positive coupon value picks the coupon page; zero or less picks the
                        // plain click URL.
                        if(result.data.getCouponValue() > 0){
                            url = result.data.getUlandUrl();
                        }else{
                            url = result.data.getClickUrl();
                        }
                        // Falls back to the app's own "url" action only when no external handler
                        // accepts the link.
                        if(!ExternalUrlHandler.handleUrl(activity, url)){
                            EasyTypeAction.performAction(activity, "", "url", url);
                        }
                    }else {
                        ToastUtils.showToast(activity, result.message);
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(@NonNull Throwable throwable) throws Exception {
                    LoadingDialogFragment.dismissCurrent(activity);
                    ToastUtils.showToast(activity, throwable.getMessage());
                }
            });
        }
    }

    /**
     * Gets a token for the goods, formats it with the goods text, and copies the share text to the
     * clipboard.
     */
    @SuppressLint("CheckResult")
    public static void copyTaoToken(EasyActivity activity, Goods goods){
        if(checkPartnerRelation(activity, REQUEST_CODE_COPY_TAOTOKEN)){
            return;
        }
        if(goods != null){
            LoadingDialogFragment.newInstance().show(activity);
            Observable.defer(new Callable<ObservableSource<ApiObjectResult<AliMamaULandInfo>>>() {
                @Override
                public ObservableSource<ApiObjectResult<AliMamaULandInfo>> call() throws Exception {
                    // The token is first made from the goods' own http coupon link; if that
                    // request returns a non-zero code, the server lookup below is used instead.
                    if(!TextUtils.isEmpty(goods.getCoupon_click_url()) && goods.getCoupon_click_url().startsWith("http")){
                        ApiObjectResult<AliMamaULandInfo> result = TaoTokenApi.createTaoToken(activity, goods.getItemId(), goods.getCoupon_click_url()).executeToEasyObject(AliMamaULandInfo.class);
                        if(result.code == 0){
                            return Observable.just(result);
                        }
                    }
                    return Observable.just(AlimamaApi.getUlandInfo(activity, goods, "1"));
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<ApiObjectResult<AliMamaULandInfo>>() {
                @Override
                public void accept(ApiObjectResult<AliMamaULandInfo> result) throws Exception {
                    LoadingDialogFragment.dismissCurrent(activity);
                    if(result.code == 0 && result.data != null){
                        String taoToken = TaoTokenTextBuilder.formatTaoTokenText(activity, goods, result.data.getTaoToken());
                        // An empty URL is passed, so only the token text is copied.
                        ClipboardUtils.copyToClipboard(activity, SocialShare.buildShareText(activity, taoToken, ""));
                        ToastUtils.showToast(activity, R.string.taotoken_copy_success);
                    }else {
                        ToastUtils.showToast(activity, result.message);
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(@NonNull Throwable throwable) throws Exception {
                    LoadingDialogFragment.dismissCurrent(activity);
                    ToastUtils.showToast(activity, throwable.getMessage());
                }
            });
        }
    }
    /**
     * Same rewriting as getGoodsDetailShareUrl, but it reads the search-list key and appends
     * "?d=search".
     */
    public static String getGoodsSearchShareUrl(Context context){
        String url = PreferenceUtils.getString(context, "url_share_goods_search_list", context.getString(R.string.url_share_goods_search_list));
        return url.indexOf("/") > 0 ? url.substring(0, url.lastIndexOf("/")) + "/" + HashUtils.hashString(System.currentTimeMillis()+"") + "?d=search" : url;
    }
    /**
     * Runs on the io thread. Returns the poster's absolute path, or "" when storage permission is
     * missing, the goods has no image, the download fails or anything throws. The cache file is
     * keyed by the first image URL and qrCodeUrl. An existing non-empty poster is returned as it
     * is, even if width differs.
     */
    static String buildSharePoster(EasyActivity activity, Goods goods, String qrCodeUrl, int width){
        if(!PermissionHelper.hasPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})){
            return "";
        }
        if(goods != null && goods.getImg() != null && goods.getImg().size() > 0){
            String imgUrl = goods.getImg().get(0);
            // The same image and QR target always map to the same file name; the extension follows
            // whether the image URL ends in "png".
            String imageName = HashUtils.hashString(imgUrl + qrCodeUrl) + (imgUrl.endsWith("png") ? ".png" : ".jpg");
            try {
                File imageFile = new File(StorageUtils.getImageCacheDir(activity), imageName);
                // The poster is rendered only when the cached file is missing or empty; otherwise
                // the existing file is returned without redrawing.
                if(!imageFile.exists() || imageFile.length() <= 0){
                    // The source image is downloaded under the same name into the download
                    // directory, and the finished poster is written to the image cache directory.
                    File imageTmpFile = FileDownloadUtils.saveFile(activity, EasyHttp.get(activity).url(imgUrl).execute(), StorageUtils.getDownloadDir(activity), imageName);
                    if(imageTmpFile == null || !imageTmpFile.exists()){
                        return "";
                    }

                    // All sizes scale with width. At width 800 this gives padding 26, margin 40,
                    // price 40, name 32, detail 26 and tip 22 pixels, and the poster is 800x1200.
                    int padding = width / 30;
                    int margin = width / 20;
                    int priceSize = width / 20;
                    int nameSize = width / 25;
                    int detailSize = width / 30;
                    int tipSize = width / 35;
                    // RGB_565 has no alpha channel, so the canvas is filled white before anything
                    // is drawn.
                    Bitmap bitmap = Bitmap.createBitmap(width, (int) (width * 1.5d), Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(Color.WHITE);

                    // Decodes at most width wide, and up to ten times that tall.
                    Bitmap srcBitmap = BitmapScaler.decodeScaledBitmap(imageTmpFile.getAbsolutePath(), width, width*10);
                    if(srcBitmap != null){
                        // Scales the image so its width equals the poster width, then keeps the
                        // top square, or all of an image wider than tall. For example, a 400x600
                        // source at width 800 is scaled by 2, and its top 400x400 becomes 800x800.
                        if(srcBitmap.getWidth() != srcBitmap.getHeight() || srcBitmap.getWidth() < width){
                            Matrix matrix = new Matrix();
                            matrix.setScale((float) width / srcBitmap.getWidth(), (float) width / srcBitmap.getWidth());
                            srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), Math.min(srcBitmap.getWidth(), srcBitmap.getHeight()), matrix, true);
                        }
                        // A square source at least as wide as the poster is drawn unscaled at the
                        // origin.
                        canvas.drawBitmap(srcBitmap, 0, 0, new Paint());
                        // Recycled right after drawing; the pixels already live in the poster
                        // bitmap.
                        srcBitmap.recycle();
                    }

                    // Moves the origin below the image square: at width 800, to (26, 840).
                    canvas.translate(padding, bitmap.getWidth()+margin);
                    TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                    textPaint.setTextSize(nameSize);
                    textPaint.setColor(ContextCompat.getColor(activity, R.color.easy_item_text));
                    String name = (TextUtils.isEmpty(goods.getItemMarketType()) ? "" : goods.getItemMarketType() + " | ") + goods.getGoodsName();
                    // Left column for the name, three fifths of the poster minus padding: 480 - 26
                    // = 454 at width 800.
                    int nameWidth = canvas.getWidth() * 3 / 5 - padding;
                    // limit the name to about three lines
                    if(name.length() > nameWidth * 3 / textPaint.getTextSize() - 3){
                        // The budget assumes one character is about textSize wide. At width 800 it
                        // is 454 * 3 / 32 ≈ 42.6, so names of 40 or more characters are cut to 39.
                        name = name.substring(0, (int) (nameWidth * 3 / textPaint.getTextSize()) - 3);
                    }
                    StaticLayout nameLayout = buildStaticLayout(name, textPaint, nameWidth);
                    nameLayout.draw(canvas);

                    // width is reused from here on as the QR column width: 800 * 2 / 5 - 26 = 294
                    // at width 800.
                    width = canvas.getWidth() * 2 / 5 - padding;
                    // The QR code sits right of the name column and padding higher: at (480, 814)
                    // for width 800.
                    canvas.translate(nameWidth, -padding);
                    Hashtable<EncodeHintType, Object> hints = new Hashtable();
                    // A margin of 1 module keeps the white border around the code thin.
                    hints.put(EncodeHintType.MARGIN, 1);
                    Bitmap qrBitmap = new BarcodeEncoder().encodeBitmap(
                            qrCodeUrl, BarcodeFormat.QR_CODE, width, width, hints);
                    canvas.drawBitmap(qrBitmap, 0, 0, new Paint());

                    // The tip text goes directly below the QR square, wrapped to its width.
                    canvas.translate(0, width);
                    TextPaint tipPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                    tipPaint.setTextSize(tipSize);
                    tipPaint.setColor(ContextCompat.getColor(activity, R.color.easy_item_second_text));
                    StaticLayout tipLayout = buildStaticLayout(activity.getString(R.string.goods_share_qrcode_tips), tipPaint, width);
                    tipLayout.draw(canvas);


                    if(goods.getCouponValue() > 0){
                        // Returns to the left edge, margin below the bottom of the name. From y
                        // 1108 at width 800 this adds nameHeight + 66 - 294, landing at 880 +
                        // nameHeight.
                        canvas.translate(-nameWidth, nameLayout.getHeight()+margin+padding-width);
                        TextPaint detailPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                        detailPaint.setTextSize(detailSize);
                        detailPaint.setColor(ContextCompat.getColor(activity, R.color.easy_item_second_text));
                        String oldPrice = activity.getString(R.string.goods_detail_sale_price) + "￥";
                        // Each layout is exactly as wide as its measured text, so it stays on one
                        // line and the next piece can be placed by translating by that width.
                        StaticLayout oldLayout = buildStaticLayout(oldPrice, detailPaint, (int) detailPaint.measureText(oldPrice));
                        oldLayout.draw(canvas);

                        canvas.translate((int) detailPaint.measureText(oldPrice), 0);
                        // setFlags replaces the flags, so the paint draws the sale price with
                        // strike-through.
                        detailPaint.setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                        String oldPriceValue = GoodsTextFormatter.formatSalePrice(goods);
                        StaticLayout oldPriceLayout = buildStaticLayout(oldPriceValue, detailPaint, (int) detailPaint.measureText(oldPriceValue));
                        oldPriceLayout.draw(canvas);

                        // Steps back to the left edge and down one row, by margin plus the detail
                        // text size.
                        canvas.translate(-(int) detailPaint.measureText(oldPrice), margin + detailPaint.getTextSize());
                        TextPaint couponPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                        couponPaint.setTextSize(detailSize);
                        String coupon = String.format(activity.getString(R.string.goods_list_item_tips_coupon_info), goods.getCouponValue() + "");
                        StaticLayout couponLayout = buildStaticLayout(coupon, couponPaint, (int) couponPaint.measureText(coupon));
                        couponPaint.setColor(ContextCompat.getColor(activity, R.color.easy_action_color));
                        // Draws the coupon badge first: a rounded rectangle 6 px wider on each
                        // side and 3 px taller than the text, in the action color, with white text
                        // on top.
                        canvas.drawRoundRect(new RectF(-6,-3, couponPaint.measureText(coupon)+6, couponLayout.getHeight()+3), 12, 12, couponPaint);
                        couponPaint.setColor(Color.WHITE);
                        couponLayout.draw(canvas);

                        canvas.translate(couponPaint.measureText(coupon)+padding, 0);
                        couponPaint.setColor(ContextCompat.getColor(activity, R.color.easy_item_second_text));
                        String fanli = GoodsTextFormatter.getPriceLabel(activity, goods);
                        StaticLayout fanliLayout = buildStaticLayout(fanli, couponPaint, (int) couponPaint.measureText(fanli));
                        fanliLayout.draw(canvas);

                        canvas.translate(couponPaint.measureText(fanli), 0);
                        couponPaint.setColor(ContextCompat.getColor(activity, R.color.easy_action_color));
                        String price = "￥";
                        StaticLayout priceLayout1 = buildStaticLayout(price, couponPaint, (int) couponPaint.measureText(price));
                        priceLayout1.draw(canvas);

                        TextPaint priceLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                        priceLabelPaint.setTextSize(priceSize);
                        priceLabelPaint.setColor(ContextCompat.getColor(activity, R.color.easy_action_color));

                        // Shifts up by the size difference (26 - 40 = -14 at width 800) so the
                        // larger price roughly lines up with the smaller "￥" before it.
                        canvas.translate(couponPaint.measureText(price), couponPaint.getTextSize() - priceLabelPaint.getTextSize());
                        String priceValue = GoodsTextFormatter.formatFinalPrice(goods);
                        StaticLayout priceValueLayout = buildStaticLayout(priceValue, priceLabelPaint, (int) priceLabelPaint.measureText(priceValue));
                        priceValueLayout.draw(canvas);
                    }else{
                        // Without a coupon the poster has one row: price label, "￥", then the
                        // final price, starting at the same spot as the coupon layout.
                        canvas.translate(-nameWidth, nameLayout.getHeight()+margin+padding-width);
                        TextPaint couponPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                        couponPaint.setTextSize(detailSize);
                        couponPaint.setColor(ContextCompat.getColor(activity, R.color.easy_item_second_text));
                        String tips = GoodsTextFormatter.getPriceLabel(activity, goods);
                        StaticLayout couponLayout = buildStaticLayout(tips, couponPaint, (int) couponPaint.measureText(tips));
                        couponLayout.draw(canvas);

                        canvas.translate(couponPaint.measureText(tips), 0);
                        couponPaint.setColor(ContextCompat.getColor(activity, R.color.easy_action_color));
                        String price = "￥";
                        StaticLayout priceLayout1 = buildStaticLayout(price, couponPaint, (int) couponPaint.measureText(price));
                        priceLayout1.draw(canvas);

                        TextPaint priceLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                        priceLabelPaint.setTextSize(priceSize);
                        priceLabelPaint.setColor(ContextCompat.getColor(activity, R.color.easy_action_color));

                        canvas.translate(couponPaint.measureText(price), couponPaint.getTextSize() - priceLabelPaint.getTextSize());
                        String priceValue = GoodsTextFormatter.formatFinalPrice(goods);
                        StaticLayout priceValueLayout = buildStaticLayout(priceValue, priceLabelPaint, (int) priceLabelPaint.measureText(priceValue));
                        priceValueLayout.draw(canvas);
                    }

                    // Saves the poster at quality 80.
                    BitmapScaler.saveBitmap(bitmap, imageFile.getAbsolutePath(), 80);
                }
                // Covers both the cached and the newly written file, and gives "" if saving left
                // nothing behind.
                if(imageFile.exists() && imageFile.length() > 0){
                    return imageFile.getAbsolutePath();
                }else {
                    return "";
                }
            } catch (IOException e) {
                // Errors are only logged; control falls through to return "".
                LogUtils.logError(e, e.getMessage());
            } catch (Exception e) {
                LogUtils.logError(e, e.getMessage());
            }
        }
        return "";
    }
    /**
     * Needs storage permission because a poster file is written; SharePermissionListener continues
     * once it is granted or denied.
     */
    @SuppressLint("CheckResult")
    public static void shareGoods(EasyActivity activity, Goods goods){
        if(checkPartnerRelation(activity, REQUEST_CODE_SHARE_GOODS)){
            return;
        }
        if(goods != null){
            PermissionHelper.newRequest(activity).setPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}).requestWithCallback(new SharePermissionListener(activity, goods));
        }
    }
    /**
     * The title is handed on as the share text, and nothing happens for a null or empty list.
     */
    @SuppressLint("CheckResult")
    public static void shareGoodsList(EasyActivity activity, String title, String url, List<? extends Goods> goodsList){
        if(checkPartnerRelation(activity, REQUEST_CODE_SHARE_GOODS_LIST)){
            return;
        }
        if(goodsList != null && goodsList.size() > 0){
            PermissionHelper.newRequest(activity).setPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}).requestWithCallback(new ShareListPermissionListener(activity, goodsList, title, url));
        }
    }
    /**
     * Returns true after showing a dialog when the partner level reads 20, and the caller must
     * then stop. Its positive button opens the login activity by class name with the caller's
     * request code; otherwise it returns false and shows nothing.
     */
    public static boolean checkPartnerRelation(EasyActivity activity, int requestCode){
        if(DaogouPartnerHelper.getPartnerLevel(activity) == 20){
            EasyAlertDialogFragment.newInstance()
                    .title(R.string.daogou_partner_relation_dialog_title)
                    .content(R.string.daogou_partner_relation_dialog_message2)
                    .positiveButton(R.string.daogou_partner_relation_dialog_ok, new EasyAlertDialogFragment.ClickListener() {
                        @Override
                        public void onClick(EasyAlertDialogFragment dialog, int which) {
                            EasyTypeAction.performAction(activity, "", "class", "cn.drabevex.android.alimama.AliMamaLoginActivity", "", requestCode);
                        }
                    })
                    .show(activity);
            return true;
        }
        return false;
    }

    /**
     * Takes the query after the first "?" and returns the value of the first parameter named e.
     * For example, "x?a=1&e=abc" gives "abc". Returns "" when there is no query or no match.
     */
    public static String extractEParam(String url){
        if(!TextUtils.isEmpty(url) && url.contains("?")){
            url = url.substring(url.indexOf("?") + 1);
            String[] params = url.split("&");
            for (String param : params){
                if(param.startsWith("e=")){
                    return param.substring(2);
                }
            }
        }
        return "";
    }

    /**
     * Lookup order: the partner pid preference, then the ali_mama_pid preference, then the string
     * resource.
     */
    public static String getDaogouPid(Context context){
        return PreferenceUtils.getString(context, "daogou_partner_pid",
                PreferenceUtils.getString(context,"ali_mama_pid", context.getString(R.string.ali_mama_pid)));
    }

    /**
     * Builds a left-aligned layout with a 1.2 line-spacing multiplier and no extra font padding,
     * using the Builder on Android P and newer and the older constructor below it.
     */
    public static StaticLayout buildStaticLayout(CharSequence text, TextPaint textPaint, int width) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            return StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, width)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(0,1.2f)
                    .setIncludePad(false)//去除多余行距
                    .build();
        }else {
            return new StaticLayout(text, 0, text.length(), textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.2f, 0, false);
        }
    }


}
