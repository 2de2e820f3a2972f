/*
 * Fetches goods, shop, search-suggestion and coupon data, partly from the app's own backend and
 * partly from Taobao's public web endpoints, and turns the JSON replies into the result objects
 * the UI reads. Every method except applyPartnerByCode returns its result directly to the caller;
 * applyPartnerByCode subscribes to an observable and reports through a callback instead. The
 * Taobao requests send the User-Agent saved under the "user_agent" preference, and all of them
 * except the coupon lookup cache their replies for 24 hours. getUlandInfo asks the backend for a
 * coupon link and, when that coupon looks weaker than the one the Goods already carries, fills it
 * from the Goods or from getUnionCoupon.
 */
package cn.drabevex.android.alimama;

import android.annotation.SuppressLint;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import cn.drabevex.android.user.UserBase;
import cn.drabevex.android.user.UserManager;
import cn.drabevex.dailycoupon.ui.goods.Goods;
import cn.drabevex.dailycoupon.ui.shop.Shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.entity.result.ApiBaseResult;
import com.dalviria.easyandroid.entity.result.ApiListResult;
import com.dalviria.easyandroid.entity.result.ApiObjectResult;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.http.EasyHttpCookie;
import com.dalviria.easyandroid.http.EasyHttpPost;
import com.dalviria.easyandroid.util.encryption.HashUtils;
import com.dalviria.easyandroid.helper.ExtrasUtils;
import com.dalviria.easyandroid.utils.LogUtils;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.util.json.JsonUtils;
import com.dalviria.easyandroid.util.text.UrlEncodeUtils;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Has only static methods and no fields, so calls share no state; each call builds its own
 * parameter map.
 */
public class AlimamaApi {

    /**
     * Sends the partner code for the logged-in user; the callback gets the server result, or code
     * -1 with the error message. With no logged-in user it reports -1 "未登录" straight away and
     * sends nothing. The lint suppression covers the subscription result being ignored.
     */
    @SuppressLint("CheckResult")
    public static void applyPartnerByCode(EasyActivity activity, String code, final Consumer<ApiBaseResult> callback) {
        UserBase userBase = UserManager.getLoginUser(activity, false);
        if(userBase == null) {
            if (callback != null) {
                try {
                    // Exceptions thrown by the callback are swallowed so that the early return
                    // still runs.
                    callback.accept(new ApiBaseResult(-1, "未登录"));
                }catch (Exception ignore) { }
            }
            return;
        }
        // Starts from the shared base parameters; a null or empty code is sent as an empty string
        // rather than left out.
        ArrayMap map = ExtrasUtils.getBaseParams(activity);
        map.put("code", TextUtils.isEmpty(code) ? "": code);
        // Joins user id, token and package name with underscores, e.g. user 42, token abc and
        // package cn.x give "42_abc_cn.x".
        map.put("state", userBase.getUserId() + "_" + userBase.getToken() + "_" + activity.getPackageName());

        // The callback may be null, so both the success and the error consumer check it before
        // use.
        EasyHttp.post(activity).url("/api/daogouPartner/applyPartnerByCode").params(map).observeToEasyBase()
                .subscribe(new Consumer<ApiBaseResult>() {
                    @Override
                    public void accept(ApiBaseResult apiBaseResult) throws Exception {
                        if(callback != null) {
                            callback.accept(apiBaseResult);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if(callback != null) {
                            // Errors are turned into an ApiBaseResult with code -1, so the
                            // callback handles one type for both outcomes.
                            callback.accept(new ApiBaseResult(-1, throwable.getMessage()));
                        }
                    }
                });
    }

    /**
     * Loads the goods description HTML and returns its images as JSON objects with img, width and
     * height. The result has code 0 only when at least one image survives the filter; otherwise it
     * is -1 with a null list.
     */
    public static ApiListResult<JsonObject> getDescImages(EasyActivity activity, String goodsId) {
        ArrayMap map  = new ArrayMap();
        // String concatenation turns a null goodsId into the text "null" rather than failing.
        map.put("id", "" + goodsId);
        map.put("type", "1");
        // The request data is this map as JSON, URL-encoded into the query's data parameter.
        String postData = JsonUtils.toJson(map);

        JsonObject result = EasyHttp.get(activity).url("https://h5api.m.taobao.com/h5/mtop.taobao.detail.getdesc/6.0/?jsv=2.4.8&api=mtop.taobao.detail.getdesc&v=6.0&dataType=json&ttid=2017%40taobao_h5_6.6.0&AntiCreep=true&type=json&callback=&data=" + UrlEncodeUtils.encode(postData, "UTF-8"))
                .cacheTime(24 * 60 * 60) // 缓存24小时
                .header("User-Agent", PreferenceUtils.getString(activity, "user_agent", ""))
                .executeToJson();
        List<JsonObject> images = new ArrayList<>();
        // Only the parsing inside the try below is guarded; any failure there falls through to the
        // -1 result.
        if(result != null && result.has("data") && result.get("data").isJsonObject() && result.get("data").getAsJsonObject().has("pcDescContent")) {
            String images_text = result.get("data").getAsJsonObject().get("pcDescContent").getAsString();
            if(!TextUtils.isEmpty(images_text)) {
                try {
                    Element doc = Jsoup.parse(images_text);
                    if (doc != null) {
                        // getElementsByTag returns jsoup's Elements, which is an ArrayList, so it
                        // can be assigned here.
                        ArrayList<Element> element_images = doc.getElementsByTag("img");
                        if (element_images != null && element_images.size() > 0) {
                            for (int i = 0; i < element_images.size(); i++) {
                                Element element_image = element_images.get(i);
                                // Skips elements where parent() is null or parent().tagName() equals "a", and
                                // those whose src ends with spaceball.gif.
                                if (element_image != null && element_image.parent() != null && !TextUtils.equals(element_image.parent().tagName(), "a") && !element_image.attr("src").endsWith("spaceball.gif")) {
                                    JsonObject image = new JsonObject();
                                    image.addProperty("img", EasyHttp.checkHttpStart(element_image.attr("src")));
                                    // A size such as "750x1000" splits into width "750" and height
                                    // "1000"; both are kept as strings.
                                    if(element_image.hasAttr("size") && element_image.attr("size").contains("x")) {
                                        String[] image_size = element_image.attr("size").split("x");
                                        image.addProperty("width", image_size[0]);
                                        image.addProperty("height", image_size[1]);
                                        LogUtils.logDebug(image.get("img").getAsString() + "   " + image.get("width").getAsString() + "X" + image.get("height").getAsString());
                                    }else {
                                        // Without a usable size, both dimensions default to "1".
                                        image.addProperty("width", "1");
                                        image.addProperty("height", "1");
                                    }
                                    images.add(image);
                                }
                            }
                            // If every img was filtered out, this is skipped and the method
                            // returns -1.
                            if (images.size() > 0) {
                                return new ApiListResult(0, "", images, "");
                            }
                        }
                    }
                } catch (Exception ignore) { }
            }
        }
        return new ApiListResult(-1, "", null, null);
    }

    /**
     * Reads the detail page JSON into a Goods, where only the video URL is set, and a Shop that
     * travels as the result's fourth argument. The result has code 0 only when a seller object is
     * present, even if a video was found.
     */
    public static ApiObjectResult<Goods> getGoodsDetail(EasyActivity activity, String goodsId) {
        ArrayMap map  = new ArrayMap();
        map.put("itemNumId", "" + goodsId);
        String postData = JsonUtils.toJson(map);

        JsonObject result = EasyHttp.get(activity).url("https://h5api.m.taobao.com/h5/mtop.taobao.detail.getdetail/6.0/?jsv=2.4.8&api=mtop.taobao.detail.getdetail&v=6.0&dataType=json&ttid=2017%40taobao_h5_6.6.0&AntiCreep=true&type=json&callback=&data=" + UrlEncodeUtils.encode(postData, "UTF-8"))
                .cacheTime(24 * 60 * 60) // 缓存24小时
                .header("User-Agent", PreferenceUtils.getString(activity, "user_agent", ""))
                .executeToJson();
        // The Goods is created before the seller check, so it is discarded when no seller exists.
        if(result != null) {
            Goods goods = new Goods();
            if(result.has("data") && result.get("data").isJsonObject() && result.get("data").getAsJsonObject().has("apiStack")) {
                JsonArray apiStacks = result.get("data").getAsJsonObject().getAsJsonArray("apiStack");
                if(apiStacks != null && apiStacks.size() > 0) {
                    JsonObject apiStack = apiStacks.get(0).getAsJsonObject();
                    if(apiStack != null && apiStack.has("value")) {
                        // The value field of the first apiStack entry is itself a JSON string, so
                        // it is parsed a second time below.
                        String value = apiStack.get("value").getAsString();
                        if(!TextUtils.isEmpty(value)) {
                            JsonObject valueJson = JsonUtils.fromJson(value, JsonObject.class);
                            if(valueJson != null && valueJson.has("item")) {
                                JsonObject item = valueJson.get("item").getAsJsonObject();
                                if(item != null && item.has("videos")) {
                                    JsonArray videos = item.getAsJsonArray("videos");
                                    if(videos != null && videos.size() > 0) {
                                        JsonObject video = videos.get(0).getAsJsonObject();
                                        // Only the url of the first video is kept.
                                        goods.setVideoUrl(video.get("url").getAsString());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Expects the seller object to carry userId, shopName, shopIcon, shopType and shopUrl
            // as strings.
            if(result.has("data") && result.get("data").isJsonObject() && result.get("data").getAsJsonObject().has("seller")) {
                JsonObject shopJson = result.get("data").getAsJsonObject().get("seller").getAsJsonObject();
                Shop shop = new Shop();

                shop.setSellerId(shopJson.get("userId").getAsString());
                // The same userId fills both the seller id and the shop id.
                shop.setShopId(shopJson.get("userId").getAsString());
                shop.setShopName(shopJson.get("shopName").getAsString());
                shop.setShopLogo(EasyHttp.checkHttpStart(shopJson.get("shopIcon").getAsString()));
                // Shop type "B" maps to 天猫, "C" to 淘宝, and any other value to an empty string.
                shop.setShopType(TextUtils.equals(shopJson.get("shopType").getAsString(), "B") ? "天猫" : TextUtils.equals(shopJson.get("shopType").getAsString(), "C") ? "淘宝" : "");
                shop.setShopUrl(shopJson.get("shopUrl").getAsString());

                if(shopJson.has("evaluates") && shopJson.get("evaluates").isJsonArray()) {
                    JsonArray evaluates = shopJson.get("evaluates").getAsJsonArray();
                    // Each evaluate entry's type chooses which pair is set: desc gives the DSR
                    // pair, serv the service pair and post the shipping pair, each from score and
                    // level. A repeated type overwrites the earlier entry.
                    for(int i = 0; i < evaluates.size(); i ++) {
                        JsonObject evaluate = evaluates.get(i).getAsJsonObject();
                        if(TextUtils.equals(evaluate.get("type").getAsString(), "desc")) {
                            shop.setDsrScore(evaluate.get("score").getAsDouble());
                            shop.setDsrPercent(evaluate.get("level").getAsDouble());
                        }
                        if(TextUtils.equals(evaluate.get("type").getAsString(), "serv")) {
                            shop.setServiceScore(evaluate.get("score").getAsDouble());
                            shop.setServicePercent(evaluate.get("level").getAsDouble());
                        }
                        if(TextUtils.equals(evaluate.get("type").getAsString(), "post")) {
                            shop.setShipScore(evaluate.get("score").getAsDouble());
                            shop.setShipPercent(evaluate.get("level").getAsDouble());
                        }
                    }
                }
                return new ApiObjectResult(0, "", goods, shop);
            }
        }
        // Reached on a null response or when the seller object is missing.
        return new ApiObjectResult(-1, "", null, null);
    }

    /**
     * Returns the suggestion keywords for a search term from the Taobao suggest service; code 0
     * needs a non-empty result array.
     */
    public static ApiListResult<String> getSuggestions(EasyActivity activity, String search) {
        JsonObject result = EasyHttp.get(activity).url("https://suggest.taobao.com/sug?code=utf-8&q=" + UrlEncodeUtils.encode(search, "UTF-8"))
                .cacheTime(24 * 60 * 60) // 缓存24小时
                .header("User-Agent", PreferenceUtils.getString(activity, "user_agent", ""))
                .executeToJson();
        if(result != null) {
            try {
                if (result.has("result") && result.get("result").isJsonArray()) {
                    JsonArray resultArray = result.get("result").getAsJsonArray();
                    if (resultArray != null && resultArray.size() > 0) {
                        List<String> datas = new ArrayList<>();
                        for (int i = 0; i < resultArray.size(); i++) {
                            // Each entry must be an object with a kw field; otherwise the
                            // exception is logged and the method returns -1.
                            datas.add(resultArray.get(i).getAsJsonObject().get("kw").getAsString());
                        }
                        return new ApiListResult(0, "", datas, null);
                    }
                }
            }catch (Exception e) {
                LogUtils.logError(e, e.getMessage());
            }
        }
        return new ApiListResult(-1, "", null, null);
    }

    /**
     * Parses exactly as getGoodsDetail does but queries the acs.m.taobao.com host, so changes to
     * one parser need the same change in the other.
     */
    public static ApiObjectResult<Goods> getGoodsDetailFromAcs(EasyActivity activity, String goodsId) {
        ArrayMap map  = new ArrayMap();
        map.put("itemNumId", "" + goodsId);
        String postData = JsonUtils.toJson(map);

        JsonObject result = EasyHttp.get(activity).url("https://acs.m.taobao.com/h5/mtop.taobao.detail.getdetail/6.0/?jsv=2.4.8&api=mtop.taobao.detail.getdetail&v=6.0&dataType=json&ttid=2017%40taobao_h5_6.6.0&AntiCreep=true&type=json&callback=&data=" + UrlEncodeUtils.encode(postData, "UTF-8"))
                .cacheTime(24 * 60 * 60) // 缓存24小时
                .header("User-Agent", PreferenceUtils.getString(activity, "user_agent", ""))
                .executeToJson();
        // Same flow as above: the video comes from the first apiStack value, and the shop comes
        // from the seller object, whose presence decides between code 0 and -1.
        if(result != null) {
            Goods goods = new Goods();
            if(result.has("data") && result.get("data").isJsonObject() && result.get("data").getAsJsonObject().has("apiStack")) {
                JsonArray apiStacks = result.get("data").getAsJsonObject().getAsJsonArray("apiStack");
                if(apiStacks != null && apiStacks.size() > 0) {
                    JsonObject apiStack = apiStacks.get(0).getAsJsonObject();
                    if(apiStack != null && apiStack.has("value")) {
                        String value = apiStack.get("value").getAsString();
                        if(!TextUtils.isEmpty(value)) {
                            JsonObject valueJson = JsonUtils.fromJson(value, JsonObject.class);
                            if(valueJson != null && valueJson.has("item")) {
                                JsonObject item = valueJson.get("item").getAsJsonObject();
                                if(item != null && item.has("videos")) {
                                    JsonArray videos = item.getAsJsonArray("videos");
                                    if(videos != null && videos.size() > 0) {
                                        JsonObject video = videos.get(0).getAsJsonObject();
                                        goods.setVideoUrl(video.get("url").getAsString());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if(result.has("data") && result.get("data").isJsonObject() && result.get("data").getAsJsonObject().has("seller")) {
                JsonObject shopJson = result.get("data").getAsJsonObject().get("seller").getAsJsonObject();
                Shop shop = new Shop();

                shop.setSellerId(shopJson.get("userId").getAsString());
                shop.setShopId(shopJson.get("userId").getAsString());
                shop.setShopName(shopJson.get("shopName").getAsString());
                shop.setShopLogo(EasyHttp.checkHttpStart(shopJson.get("shopIcon").getAsString()));
                shop.setShopType(TextUtils.equals(shopJson.get("shopType").getAsString(), "B") ? "天猫" : TextUtils.equals(shopJson.get("shopType").getAsString(), "C") ? "淘宝" : "");
                shop.setShopUrl(shopJson.get("shopUrl").getAsString());

                // Same evaluate mapping as in getGoodsDetail: desc, serv and post each set their
                // own score and level pair.
                if(shopJson.has("evaluates") && shopJson.get("evaluates").isJsonArray()) {
                    JsonArray evaluates = shopJson.get("evaluates").getAsJsonArray();
                    for(int i = 0; i < evaluates.size(); i ++) {
                        JsonObject evaluate = evaluates.get(i).getAsJsonObject();
                        if(TextUtils.equals(evaluate.get("type").getAsString(), "desc")) {
                            shop.setDsrScore(evaluate.get("score").getAsDouble());
                            shop.setDsrPercent(evaluate.get("level").getAsDouble());
                        }
                        if(TextUtils.equals(evaluate.get("type").getAsString(), "serv")) {
                            shop.setServiceScore(evaluate.get("score").getAsDouble());
                            shop.setServicePercent(evaluate.get("level").getAsDouble());
                        }
                        if(TextUtils.equals(evaluate.get("type").getAsString(), "post")) {
                            shop.setShipScore(evaluate.get("score").getAsDouble());
                            shop.setShipPercent(evaluate.get("level").getAsDouble());
                        }
                    }
                }
                return new ApiObjectResult(0, "", goods, shop);
            }
        }
        return new ApiObjectResult(-1, "", null, null);
    }

    /**
     * Looks up the union coupon for a seller and coupon activity, returning null on a failed
     * request or a reply without data.result.
     */
    public static AliMamaUnionCoupon getUnionCoupon(EasyActivity activity, String shopId, String couponActivityId) {
        String refererUrl = "https://uland.taobao.com/quan/detail?sellerId=" + shopId + "&activityId=" + couponActivityId;
        String token = EasyHttpCookie.getCookie("http://taobao.com", "_m_h5_tk");
        // Keeps only the part of the _m_h5_tk cookie before the first underscore, e.g. "abc_123"
        // becomes "abc"; a value without an underscore is used whole.
        if(!TextUtils.isEmpty(token) && token.contains("_")) {
            token = token.split("_")[0];
        }
        // The same timestamp must go into both the signature and the t query parameter.
        String t = System.currentTimeMillis() + "";

        ArrayMap map  = new ArrayMap();
        map.put("sellerId", shopId);
        map.put("activityId", couponActivityId);
        // The pid comes from AliMamaShareHelper for this activity.
        map.put("pid", AliMamaShareHelper.getDaogouPid(activity));
        String postData = JsonUtils.toJson(map);
        // request signature over token, timestamp, app key and data
        String sign = HashUtils.hashString(token + "&" + t + "&12574478&" + postData);

        // Unlike the detail calls, no cacheTime is set on this request.
        JsonObject result = EasyHttp.get(activity).url("https://h5api.m.taobao.com/h5/mtop.alimama.union.hsf.coupon.get/1.0/?jsv=2.4.8&api=mtop.alimama.union.hsf.coupon.get&AntiCreep=true&AntiFlood=true&v=1.0&type=json&callback=&appKey=12574478&t=" + t + "&sign=" + sign + "&data=" + UrlEncodeUtils.encode(postData, "UTF-8"))
                .header("Host", "h5api.m.taobao.com")
                .header("Referer", refererUrl)
                .header("User-Agent", PreferenceUtils.getString(activity, "user_agent", ""))
                .executeToJson();
        if(result != null) {
            try {
                if(result.has("data") && result.get("data").isJsonObject() && result.get("data").getAsJsonObject().has("result")) {
                    // data.result is mapped to AliMamaUnionCoupon; parse errors are logged and the
                    // method returns null.
                    return JsonUtils.fromJson(result.get("data").getAsJsonObject().get("result"), AliMamaUnionCoupon.class);
                }
            }catch (Exception e) {
                LogUtils.logError(e, e.getMessage());
            }
        }
        return null;
    }

    /**
     * Posts the goods' item id to the backend for coupon link info, then patches the coupon fields
     * when the server's coupon is missing or smaller than the one in goods. goods must be
     * non-null.
     */
    public static ApiObjectResult<AliMamaULandInfo> getUlandInfo(EasyActivity activity, Goods goods, String isTkl) {
        ArrayMap map = ExtrasUtils.getBaseParams(activity);
        map.put("itemId", TextUtils.isEmpty(goods.getItemId()) ? "" : goods.getItemId());
        // The tkl flag is sent only when isTkl is exactly "1".
        if(TextUtils.equals(isTkl, "1")) {
            map.put("tkl", "1");
        }
        // The params call returns a type that has to be cast to EasyHttpPost to reach
        // executeToEasyObject.
        ApiObjectResult<AliMamaULandInfo> apiObjectResult = ((EasyHttpPost)EasyHttp.post(activity).url("/api/daogouGoods/alimamaUlandUrl").params(map)).executeToEasyObject(AliMamaULandInfo.class);
        if(apiObjectResult.code == 0 && apiObjectResult.data != null) {
            // First case: the server found no coupon, but goods has a coupon activity, so coupon
            // value, condition, dates and commission are copied from goods, and activityId is
            // appended to the uland URL.
            if(apiObjectResult.data.getCouponValue() <= 0.0 && !TextUtils.isEmpty(goods.getCouponActivityId())) {
                apiObjectResult.data.setCouponValue(goods.getCouponValue());
                apiObjectResult.data.setCouponCondition(goods.getCouponCondition());
                apiObjectResult.data.setCouponStartTime(goods.getCouponStartTime());
                apiObjectResult.data.setCouponEndTime(goods.getCouponEndTime());
                apiObjectResult.data.setCommissionRate(goods.getFanLiPercent());
                apiObjectResult.data.setUlandUrl(EasyHttp.getUrl(activity, apiObjectResult.data.getUlandUrl())
                        .param("activityId", goods.getCouponActivityId())
                        .toString());
            } else if(apiObjectResult.data.getCouponValue() > 0.0 && apiObjectResult.data.getCouponValue() < goods.getCouponValue() && !TextUtils.isEmpty(goods.getCouponActivityId())
                    && TextUtils.equals(PreferenceUtils.getString(activity, "request_mtop_alimama_coupon_get_enable", "1"), "1")) {
                // Second case: the server coupon is positive but smaller than the one in goods,
                // e.g. 5 against 10, and the preference is on (it defaults to "1"). It tries
                // getUnionCoupon up to twice, and the first reply with a positive amount wins.
                for(int i = 0; i < 2; i ++) {
                    AliMamaUnionCoupon unionCoupon = AlimamaApi.getUnionCoupon(activity, goods.getShopId(), goods.getCouponActivityId());
                    if (unionCoupon != null && unionCoupon.getAmount() > 0) {
                        apiObjectResult.data.setCouponValue(unionCoupon.getAmount());
                        apiObjectResult.data.setCouponCondition(unionCoupon.getStartFee());
                        apiObjectResult.data.setCouponStartTime(unionCoupon.getEffectiveStartTime());
                        apiObjectResult.data.setCouponEndTime(unionCoupon.getEffectiveEndTime());
                        // The commission rate is zeroed when the coupon comes from the union
                        // lookup.
                        apiObjectResult.data.setCommissionRate(0);
                        apiObjectResult.data.setUlandUrl(EasyHttp.getUrl(activity, apiObjectResult.data.getUlandUrl())
                                .param("activityId", goods.getCouponActivityId())
                                .toString());
                        break;
                    }
                }
            }
            // In every other case, including both lookups failing, the server's data is returned
            // unchanged.
            return apiObjectResult;
        }else {
            // On failure it keeps the server's code and message but supplies an empty
            // AliMamaULandInfo, so callers get non-null data.
            return new ApiObjectResult<AliMamaULandInfo>(apiObjectResult.code, apiObjectResult.message, new AliMamaULandInfo(), null);
        }
    }
}
