/*
 * Builds POST requests for the endpoints under /api/daogouTool. Each static method takes the base
 * parameters that ExtrasUtils supplies for the activity and adds its own arguments, with null or
 * empty values sent as empty strings. It then returns an EasyHttpPost bound to that activity and a
 * relative path. Nothing is sent here: the caller chains further options and subscribes. The
 * methods share no state, so they can be called in any order.
 */
package cn.drabevex.android.alimama;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.helper.ExtrasUtils;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.http.EasyHttpPost;

/**
 * Has no fields, so each builder depends only on its arguments and the activity passed in.
 */
public class DaogouToolApi {
    /**
     * 获取淘宝客商品权益
     *
     * @param activity    当前Activity
     * @param relationId  渠道relationId,可选
     * @param itemId      淘宝客商品ID
     * @return 结果
     */
    public static EasyHttpPost getPrivilege(final EasyActivity activity, final String relationId, final String itemId) {
        // The base parameters are fetched first, so the keys put below overwrite any base entry
        // with the same name.
        final ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        // TextUtils.isEmpty treats null and "" alike, so a null itemId is sent as an empty item_id
        // rather than put into the map as null.
        params.put("item_id", TextUtils.isEmpty(itemId) ? "" : itemId);
        params.put("relationId", TextUtils.isEmpty(relationId) ? "" : relationId);
        // The same value goes out under two keys. For example, relationId "abc" gives
        // relationId=abc and relation_id=abc, and null gives both as empty.
        params.put("relation_id", TextUtils.isEmpty(relationId) ? "" : relationId);

        // Returns the builder rather than a result, so the caller can chain options and subscribe,
        // as AutoUpdateChecker does with its own request.
        return EasyHttp.post(activity).url("/api/daogouTool/privilegeGet").params(params);
    }

    /**
     * 明文淘口转换
     *
     * @param activity    当前Activity
     * @param password_content  淘口令
     * @return 结果
     */
    public static EasyHttpPost convertPassword(final EasyActivity activity, final String password_content, final String dx) {
        final ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        params.put("password_content", TextUtils.isEmpty(password_content) ? "" : password_content);
        // dx is sent under its own key with the same null-to-empty rule as password_content.
        params.put("dx", TextUtils.isEmpty(dx) ? "" : dx);

        return EasyHttp.post(activity).url("/api/daogouTool/scTpwdConvert").params(params);
    }

    /**
     * 搜索店铺
     *
     * @param activity    当前Activity
     * @param q  店铺搜索词
     * @param page  页码
     * @return 结果
     */
    public static EasyHttpPost searchShop(final EasyActivity activity, final String q, final String page) {
        final ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        params.put("q", TextUtils.isEmpty(q) ? "" : q);
        // page arrives as a string, so the caller formats the number. No range check is made, and
        // a missing page is sent as empty.
        params.put("page", TextUtils.isEmpty(page) ? "" : page);

        return EasyHttp.post(activity).url("/api/daogouTool/shopGet").params(params);
    }

    /**
     * 生成淘口令
     *
     * @param activity    当前Activity
     * @param url  推广链接
     * @param text  口令显示文字
     * @param logo  口令显示图片，图片的http格式地址
     * @return 结果
     */
    public static EasyHttpPost createTpwd(final EasyActivity activity, final String url, final String text, final String logo) {
        final ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        params.put("url", TextUtils.isEmpty(url) ? "" : url);
        params.put("text", TextUtils.isEmpty(text) ? "" : text);
        // Nothing here checks the form of url, text or logo; each is forwarded as given, or as
        // empty when null.
        params.put("logo", TextUtils.isEmpty(logo) ? "" : logo);

        return EasyHttp.post(activity).url("/api/daogouTool/tpwdCreate").params(params);
    }

    /**
     * 获取活动推广链接
     *
     * @param activity    当前Activity
     * @param promotion_scene_id  场景ID
     * @return 结果
     */
    public static EasyHttpPost getToolActivityLink(final EasyActivity activity, final String promotion_scene_id) {
        final ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        // Only one parameter is added to the base set. A missing scene ID is sent as an empty
        // string rather than left out.
        params.put("promotion_scene_id", TextUtils.isEmpty(promotion_scene_id) ? "" : promotion_scene_id);

        return EasyHttp.post(activity).url("/api/daogouTool/toolActivityLink").params(params);
    }

    /**
     * 查询推广物料
     *
     * @param activity    当前Activity
     * @param keyword  关键字
     * @return 结果
     */
    public static EasyHttpPost searchMaterial(final EasyActivity activity, final String keyword) {
        final ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        // The keyword is forwarded without trimming or encoding here.
        params.put("keyword", TextUtils.isEmpty(keyword) ? "" : keyword);

        return EasyHttp.post(activity).url("/api/daogouTool/scMaterialOptional").params(params);
    }

    /**
     * 物料精选
     *
     * @param activity    当前Activity
     * @param material_id  物料ID
     * @param item_id  商品ID
     * @param page_no  页码
     * @param page_size  每页条目数量
     * @return 结果
     */
    public static EasyHttpPost getOptimusMaterial(final EasyActivity activity, final String material_id, final String item_id, final String page_no, final String page_size) {
        final ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        // All paging values stay strings, so page_no "2" with page_size "20" are sent verbatim,
        // and any that are missing go out empty.
        params.put("material_id", TextUtils.isEmpty(material_id) ? "" : material_id);
        params.put("item_id", TextUtils.isEmpty(item_id) ? "" : item_id);
        params.put("page_no", TextUtils.isEmpty(page_no) ? "" : page_no);
        params.put("page_size", TextUtils.isEmpty(page_size) ? "" : page_size);

        return EasyHttp.post(activity).url("/api/daogouTool/scOptimusMaterial").params(params);
    }

    /**
     * 转换店铺
     *
     * @param activity    当前Activity
     * @param user_ids  店铺卖家ID
     * @return 结果
     */
    public static EasyHttpPost convertShop(final EasyActivity activity, final String user_ids) {
        final ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        // user_ids is one string; no splitting or joining of IDs happens here.
        params.put("user_ids", TextUtils.isEmpty(user_ids) ? "" : user_ids);

        return EasyHttp.post(activity).url("/api/daogouTool/scShopConvert").params(params);
    }

    /**
     * 获取优惠券
     *
     * @param activity    当前Activity
     * @param item_id  商品ID
     * @param activity_id  券活动ID
     * @return 结果
     */
    public static EasyHttpPost getCoupon(final EasyActivity activity, final String me, final String item_id, final String activity_id) {
        final ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        // The me argument is sent under key me, with the same null-to-empty rule as item_id and
        // activity_id.
        params.put("me", TextUtils.isEmpty(me) ? "" : me);
        params.put("item_id", TextUtils.isEmpty(item_id) ? "" : item_id);
        params.put("activity_id", TextUtils.isEmpty(activity_id) ? "" : activity_id);

        return EasyHttp.post(activity).url("/api/daogouTool/couponGet").params(params);
    }
}
