/*
 * Builds the POST request for one page of a shop's goods from the shared base parameters plus
 * filter, sort and paging fields; the caller subscribes to it.
 */
package cn.drabevex.dailycoupon.ui.shop;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.http.EasyHttpPost;
import com.dalviria.easyandroid.helper.ExtrasUtils;

public class ShopGoodsListApi {

    public static EasyHttpPost buildShopGoodsListRequest(EasyActivity activity, String goodsType, String sortType, String shopId, int count, int page) {
        ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        // hasCoupon is "1" only when goodsType equals "coupon"; any other value, null included,
        // gives "0".
        params.put("hasCoupon", TextUtils.equals(goodsType, "coupon") ? "1" : "0");
        params.put("goodsType", "" + goodsType);
        params.put("sortType", "" + sortType);
        params.put("shopId", "" + shopId);
        params.put("count", "" + count);
        // A page below 1 is sent as "1", so 0 or -3 both request the first page.
        params.put("page", page >= 1 ? "" + page : "1");
        return EasyHttp.post(activity).url("/api/daogouGoods/shopGoodsList").params(params);
    }
}
