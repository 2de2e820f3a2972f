/*
 * Builds, without sending, the two POST requests behind the category screens: the full category
 * list, and one page of goods inside a category. Both start from the activity's base parameters,
 * and the caller subscribes to the returned request.
 */
package cn.drabevex.dailycoupon.ui.category;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.http.EasyHttpPost;
import com.dalviria.easyandroid.helper.ExtrasUtils;

public class CategoryApi {
    public static EasyHttpPost getCategoryList(EasyActivity activity) {
        ArrayMap params = ExtrasUtils.getBaseParams(activity);
        return EasyHttp.post(activity).url("/api/daogouGoods/virtualCategoryList").params(params).cacheTime(86400);
    }

    public static EasyHttpPost getCategoryGoodsList(EasyActivity activity, String sourceType, String orderBy, String categoryId, int limit, int page) {
        ArrayMap params = ExtrasUtils.getBaseParams(activity);
        // hasCoupon is "1" only when sourceType equals "coupon" exactly; any other value, null
        // included, sends "0".
        params.put("hasCoupon", TextUtils.equals(sourceType, "coupon") ? "1" : "0");
        params.put("goodsType", "" + sourceType);
        params.put("sortType", "" + orderBy);
        params.put("categoryId", "" + categoryId);
        params.put("count", "" + limit);
        // Pages below 1, such as 0 or -3, are sent as "1". The other fields use "" + value, so a
        // null argument is sent as "null".
        params.put("page", page >= 1 ? "" + page : "1");
        return EasyHttp.post(activity).url("/api/daogouGoods/virtualCategoryGoodsList").params(params);
    }
}
