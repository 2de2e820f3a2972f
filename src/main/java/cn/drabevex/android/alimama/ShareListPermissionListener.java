/*
 * Continues a goods-list share after the storage permission answer. On grant it shows a loading
 * dialog and, on the io scheduler, turns each goods item into images. It passes the result to
 * ShareListConsumer on the main thread, and both that consumer and the error handler here dismiss
 * the dialog. On denial it only shows the rationale toast.
 */
package cn.drabevex.android.alimama;

import android.text.TextUtils;

import cn.drabevex.android.R;
import cn.drabevex.android.shorturl.ShortUrl;
import cn.drabevex.android.shorturl.ShortUrlApi;
import cn.drabevex.dailycoupon.ui.goods.Goods;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.ServerUrls;
import com.dalviria.easyandroid.dialog.LoadingDialogFragment;
import com.dalviria.easyandroid.entity.result.ApiObjectResult;
import com.dalviria.easyandroid.easypermission.PermissionHelper;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.http.EasyHttpCookie;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

final class ShareListPermissionListener implements PermissionHelper.PermissionCallback {
    final EasyActivity activity;
    /**
     * Raw list whose items are cast to Goods one at a time while the images are built.
     */
    final List goodsList;
    /**
     * Holds the title given to shareGoodsList, later used as the share text.
     */
    final String text;
    final String shareUrl;

    ShareListPermissionListener(EasyActivity activity, List goodsList, String text, String shareUrl) {
        this.activity = activity;
        this.goodsList = goodsList;
        this.text = text;
        this.shareUrl = shareUrl;
    }

    @Override
    public void onPermissionDenied(int i, List<String> list) {
        ToastUtils.showToast(this.activity, R.string.easypermission_rationale_dialog_message);
    }

    @Override
    public void onPermissionGranted(int i, List<String> list) {
        LoadingDialogFragment.newInstance().show(this.activity);
        Observable.defer(new Callable<ObservableSource<List<String>>>() {
            @Override
            public ObservableSource<List<String>> call() throws Exception {
                ArrayList<String> imagePaths = new ArrayList<>();
                for (int i = 0; i < ShareListPermissionListener.this.goodsList.size(); i++) {
                    Goods goods = (Goods) ShareListPermissionListener.this.goodsList.get(i);
                    // Items with an item id get a generated poster; items without one contribute
                    // all of their image URLs as they are.
                    if (!TextUtils.isEmpty(goods.getItemId())) {
                        // Detail link carrying the user id cookie, the tool key and the item id,
                        // with the time hash from getGoodsDetailShareUrl.
                        String goodsUrl = EasyHttp.getUrl(ShareListPermissionListener.this.activity, AliMamaShareHelper.getGoodsDetailShareUrl(ShareListPermissionListener.this.activity)).param("uid", EasyHttpCookie.getCookie(ServerUrls.getServerUrl(ShareListPermissionListener.this.activity), "userId")).param("toolKey", AliMamaShareHelper.getToolKey(ShareListPermissionListener.this.activity)).param("itemId", goods.getItemId()).toString();
                        ApiObjectResult shortUrlResult = ShortUrlApi.buildShortenRequest(ShareListPermissionListener.this.activity, goodsUrl).executeToEasyObject(ShortUrl.class);
                        if (shortUrlResult.code == 0) {
                            // Uses the short link when shortening returns code 0, and otherwise
                            // keeps the long one.
                            goodsUrl = ((ShortUrl) shortUrlResult.data).getShortUrl();
                        }
                        // Width 800 gives an 800x1200 poster, and the QR code points at this
                        // item's link.
                        imagePaths.add(AliMamaShareHelper.buildSharePoster(ShareListPermissionListener.this.activity, goods, goodsUrl, 800));
                    } else if (goods.getImg() != null) {
                        imagePaths.addAll(goods.getImg());
                    }
                }
                return Observable.just(imagePaths);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ShareListConsumer(this), new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable th) throws Exception {
                LoadingDialogFragment.dismissCurrent(ShareListPermissionListener.this.activity);
                ToastUtils.showToast(ShareListPermissionListener.this.activity, th.getMessage());
            }
        });
    }
}
