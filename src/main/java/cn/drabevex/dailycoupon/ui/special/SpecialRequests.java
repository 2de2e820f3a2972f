/*
 * Builds the POST requests for the special-topic list and for the goods inside a special. Each
 * builder starts from the base params supplied for the activity, adds its own fields as strings,
 * and returns an EasyHttpPost that has not been sent yet.
 */
package cn.drabevex.dailycoupon.ui.special;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.helper.ExtrasUtils;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.http.EasyHttpPost;

public class SpecialRequests {
    public static EasyHttpPost buildSpecialListPost(EasyActivity activity, int count, int page) {
        ArrayMap params = ExtrasUtils.getBaseParams(activity);
        params.put("count", "" + count);
        // A page below 1 is sent as "1". For example, page=0 or page=-3 both request page 1.
        params.put("page", page < 1 ? "1" : "" + page);
        return EasyHttp.post(activity).url("/api/daogouGoods/specialList").params(params);
    }

    public static EasyHttpPost buildSpecialGoodsListPost(EasyActivity activity, String goodsType, String sortType, String specialId, String specialTab, int count, int page) {
        ArrayMap params = ExtrasUtils.getBaseParams(activity);
        // Only goodsType "coupon" sends hasCoupon "1". Any other value, including null, sends "0".
        params.put("hasCoupon", TextUtils.equals(goodsType, "coupon") ? "1" : "0");
        // The "" prefix sends a null argument as the text "null" rather than leaving the field
        // out.
        params.put("goodsType", "" + goodsType);
        params.put("sortType", "" + sortType);
        params.put("specialId", "" + specialId);
        params.put("specialTab", "" + specialTab);
        params.put("count", "" + count);
        params.put("page", page < 1 ? "1" : "" + page);
        return EasyHttp.post(activity).url("/api/daogouGoods/specialGoodsList").params(params);
    }
}
