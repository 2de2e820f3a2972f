/*
 * Builds everything a single-goods share needs, on the io thread. It makes the detail link and
 * shortens it, then tries to get a token, and always draws a poster into extra.
 * ShareResultConsumer reads the link, the token and the poster path from the returned result.
 */
package cn.drabevex.android.alimama;

import android.text.TextUtils;

import cn.drabevex.android.shorturl.ShortUrl;
import cn.drabevex.android.shorturl.ShortUrlApi;
import cn.drabevex.android.taotoken.TaoTokenApi;

import com.dalviria.easyandroid.ServerUrls;
import com.dalviria.easyandroid.entity.result.ApiObjectResult;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.http.EasyHttpCookie;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.util.concurrent.Callable;

class ShareUrlCallable implements Callable<ObservableSource<ApiObjectResult<AliMamaULandInfo>>> {
    final SharePermissionListener permissionListener;

    ShareUrlCallable(SharePermissionListener permissionListener) {
        this.permissionListener = permissionListener;
    }

    @Override
    public ObservableSource<ApiObjectResult<AliMamaULandInfo>> call() throws Exception {
        String shareUrl;
        String url = EasyHttp.getUrl(this.permissionListener.activity, AliMamaShareHelper.getGoodsDetailShareUrl(this.permissionListener.activity)).param("uid", EasyHttpCookie.getCookie(ServerUrls.getServerUrl(this.permissionListener.activity), "userId")).param("toolKey", AliMamaShareHelper.getToolKey(this.permissionListener.activity)).param("itemId", this.permissionListener.goods.getItemId()).toString();
        ApiObjectResult shortUrlResult = ShortUrlApi.buildShortenRequest(this.permissionListener.activity, url).executeToEasyObject(ShortUrl.class);
        // A failed shortening falls back to the full link rather than failing the share.
        if (shortUrlResult.code == 0) {
            shareUrl = ((ShortUrl) shortUrlResult.data).getShortUrl();
        } else {
            shareUrl = url;
        }
        // Tokens are requested unless the stored preference holds something other than "1"; the
        // default is "1".
        if(TextUtils.equals(PreferenceUtils.getString(this.permissionListener.activity, "share_goods_with_taotoken", "1"), "1")){
            ApiObjectResult tokenResult = TaoTokenApi.createTaoToken(this.permissionListener.activity, this.permissionListener.goods.getItemId(), this.permissionListener.goods.getCoupon_click_url()).executeToEasyObject(AliMamaULandInfo.class);
            if (tokenResult.code == 0) {
                ((AliMamaULandInfo) tokenResult.data).setShareUrl(shareUrl);
                tokenResult.extra = AliMamaShareHelper.buildSharePoster(this.permissionListener.activity, this.permissionListener.goods, shareUrl, 800);
                return Observable.just(tokenResult);
            }
            // If the token request does not return code 0, a server lookup is tried, and each
            // success gets the same link and poster.
            ApiObjectResult ulandInfo = AlimamaApi.getUlandInfo(this.permissionListener.activity, this.permissionListener.goods, "1");
            if (ulandInfo.code == 0) {
                ((AliMamaULandInfo) ulandInfo.data).setShareUrl(shareUrl);
                ulandInfo.extra = AliMamaShareHelper.buildSharePoster(this.permissionListener.activity, this.permissionListener.goods, shareUrl, 800);
                return Observable.just(ulandInfo);
            }
        }
        // When tokens are off or both lookups fail, a code-0 result with an empty info object
        // still shares the link and poster.
        ApiObjectResult linkOnlyResult = new ApiObjectResult(0, "", new AliMamaULandInfo(), null);
        ((AliMamaULandInfo) linkOnlyResult.data).setShareUrl(shareUrl);
        linkOnlyResult.extra = AliMamaShareHelper.buildSharePoster(this.permissionListener.activity, this.permissionListener.goods, shareUrl, 800);
        return Observable.just(linkOnlyResult);
    }
}
