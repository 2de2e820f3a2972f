/*
 * Builds request objects and runs multi-source lookups for goods listings, goods details, shop
 * info, search suggestions and detail images. The build methods only assemble an EasyHttpPost from
 * the shared base parameters and return it unsent, leaving execution to the caller. Each load
 * method wraps a chain of synchronous HTTP calls in an RxJava Observable on the io scheduler. It
 * tries its sources in a fixed order and emits the first usable result, or a code -1 result when
 * none fits. The consumer runs on the Android main thread, both for that result and for any thrown
 * exception, which the error handler turns into a code -1 result carrying the exception message.
 */
package cn.drabevex.dailycoupon.ui.goods;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import cn.drabevex.android.alimama.AlimamaApi;
import cn.drabevex.dailycoupon.ui.shop.Shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dalviria.easyandroid.EasyActivity;
import com.dalviria.easyandroid.entity.result.ApiListResult;
import com.dalviria.easyandroid.entity.result.ApiObjectResult;
import com.dalviria.easyandroid.helper.ExtrasUtils;
import com.dalviria.easyandroid.util.PreferenceUtils;
import com.dalviria.easyandroid.util.json.JsonUtils;
import com.dalviria.easyandroid.http.EasyHttp;
import com.dalviria.easyandroid.http.EasyHttpPost;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Holds only static methods and no fields, so nothing is shared between calls inside this class.
 */
public class GoodsRequests {

    /**
     * Adds count and page to the base parameters from ExtrasUtils and points the post at the
     * common init endpoint; the post is returned without being sent.
     */
    public static EasyHttpPost buildInitPost(EasyActivity activity, int defaultCount, int currentPage) {
        ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        params.put("count", defaultCount + "");
        // Page numbers below 1 are sent as 1, so 0 or -3 become "1" while 3 stays "3"; count is
        // passed unchanged.
        params.put("page", currentPage < 1 ? "1" : (currentPage + ""));
        return EasyHttp.post(activity).url("/api/daogouCommon/init").params(params);
    }

    /**
     * Unlike the other build methods, no base parameters are added here; only a cache time is set
     * on the post.
     */
    public static EasyHttpPost buildHotWordsPost(EasyActivity activity) {
        return EasyHttp.post(activity).url("/api/daogouCommon/hotWords").cacheTime(86400);
    }

    /**
     * 数据获取简单通用接口，依次尝试多个数据源，可提高获取成功率
     */

    public static void loadGoodsInfo(final EasyActivity activity, final String itemId, final Consumer<ApiObjectResult<Goods>> consumer) {
        // The whole lookup runs inside subscribe on the io scheduler, so the blocking HTTP calls
        // stay off the main thread. Each path emits exactly one result and then completes, and an
        // exception thrown along the way goes to the error consumer below.
        io.reactivex.Observable.create(new ObservableOnSubscribe<ApiObjectResult<Goods>>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<ApiObjectResult<Goods>> e) throws Exception {
                // The first source is parsed straight into a Goods result, sending the user agent
                // stored under user_agent in preferences, or an empty string when none is stored.
                ApiObjectResult<Goods> result = EasyHttp.get(activity).url("https://shop-api.example/api/daogouGoods/goodsExtraInfo?itemId=" + itemId).header("User-Agent", PreferenceUtils.getString(activity, "user_agent", "")).executeToEasyObject(Goods.class);
                // A code 0 result with data from the first source ends the search. Otherwise the
                // later source is asked.
                if (result != null && result.code == 0 && result.data != null) {
                    // A good first result is still enriched. The AlimamaApi detail is fetched, and
                    // when its code is not 0 the second AlimamaApi method is tried; from here on
                    // only the outcome of the second attempt counts.
                    ApiObjectResult resultAlimama = AlimamaApi.getGoodsDetail(activity, itemId);
                    if (resultAlimama.code != 0) {
                        resultAlimama = AlimamaApi.getGoodsDetailFromAcs(activity, itemId);
                    }
                    // The extra of a successful detail result is carried over as is; loadShopInfo
                    // shows it may hold a Shop.
                    if (resultAlimama.code == 0) {
                        result.extra = resultAlimama.extra;
                    }
                    // The detail's video URL is used only when the first source left the URL empty
                    // and the detail has a non-empty one, so an existing URL is never replaced.
                    if (resultAlimama.code == 0 && TextUtils.isEmpty(result.data.getVideoUrl()) && !TextUtils.isEmpty(((Goods) resultAlimama.data).getVideoUrl())) {
                        result.data.setVideoUrl(((Goods) resultAlimama.data).getVideoUrl());
                    }
                    // The enriched result is emitted whether or not either detail call succeeded,
                    // because their failures only skip the copy steps above.
                    e.onNext(result);
                    e.onComplete();
                    return;
                }
                // Reached when the first result is null, has a code other than 0, or has no data.
                // The second source returns raw JSON, and its status must be 200 and its data an
                // object.
                JsonObject response = EasyHttp.get(activity).url("http://newapi.tkjidi.com/api/tkcms/product/url?taobao_id=" + itemId).cacheTime(86400).header("User-Agent", PreferenceUtils.getString(activity, "user_agent", "")).executeToJson();
                if (response != null && response.get("status").getAsInt() == 200 && response.get("data").isJsonObject()) {
                    JsonObject data = response.get("data").getAsJsonObject();
                    // The goods fields sit under data.goodsInfo, and each key is copied only if
                    // present, so a missing key leaves the field as Goods has it by default.
                    if (data != null && data.has("goodsInfo") && data.get("goodsInfo").isJsonObject()) {
                        data = data.get("goodsInfo").getAsJsonObject();
                        if (data != null) {
                            Goods goods = new Goods();
                            if (data.has("taobao_id")) {
                                goods.setItemId(data.get("taobao_id").getAsString());
                            }
                            if (data.has("guid_content")) {
                                goods.setDescription(data.get("guid_content").getAsString());
                            }
                            if (data.has("video_url")) {
                                goods.setVideoUrl(data.get("video_url").getAsString());
                            }
                            // Coupon fields are filled only when couponLink exists and contains
                            // activityId; otherwise the goods is emitted without coupon data.
                            if (data.has("couponLink") && data.get("couponLink").getAsString().contains("activityId")) {
                                String couponUrl = data.get("couponLink").getAsString();
                                goods.setCouponUrl(couponUrl);
                                // activityId is read from the query text after the first '?'. For
                                // a link ending in ?activityId=abc&x=1 the value is abc. If the
                                // link has no '?', indexOf gives -1 and the whole link is parsed.
                                goods.setCouponActivityId(ExtrasUtils.parseArgs(couponUrl.substring(couponUrl.indexOf("?") + 1)).get("activityId"));
                                goods.setCouponValue(data.get("quan_fee").getAsDouble());
                                goods.setCouponCondition(data.get("shoujia").getAsDouble());
                                // No start time is read from this response, so the current local
                                // time is used, formatted as year-month-day hour:minute:second.
                                // The end date gets a midnight time appended so both times share
                                // that format.
                                goods.setCouponStartTime(new DateTime().toString("yyyy-MM-dd HH:mm:ss"));
                                goods.setCouponEndTime(data.get("coupon_time_end").getAsString() + " 00:00:00");
                                // Remaining and received coupon counts are not read from this
                                // response and are set to 0.
                                goods.setCouponRemainedQty(0);
                                goods.setCouponReceiveQty(0);
                            }
                            // The built goods is wrapped as a code 0 result with an empty message
                            // and an empty string as extra.
                            result = new ApiObjectResult<>(0, "", goods, "");
                            // On this path the detail calls are made only when the source gave no
                            // video URL. With a video present, extra stays the empty string set
                            // above.
                            if (TextUtils.isEmpty(goods.getVideoUrl())) {
                                ApiObjectResult resultAlimama = AlimamaApi.getGoodsDetail(activity, itemId);
                                if (resultAlimama.code != 0) {
                                    resultAlimama = AlimamaApi.getGoodsDetailFromAcs(activity, itemId);
                                }
                                if (resultAlimama.code == 0) {
                                    result.extra = resultAlimama.extra;
                                }
                                if (resultAlimama.code == 0 && TextUtils.isEmpty(result.data.getVideoUrl()) && !TextUtils.isEmpty(((Goods) resultAlimama.data).getVideoUrl())) {
                                    result.data.setVideoUrl(((Goods) resultAlimama.data).getVideoUrl());
                                }
                            }
                            e.onNext(result);
                            e.onComplete();
                            return;
                        }
                    }
                }
                // Neither source gave usable data, so the failure reaches the consumer as code -1
                // with null data instead of as an error.
                ApiObjectResult errorResult = new ApiObjectResult(-1, "", null, null);
                e.onNext(errorResult);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(consumer, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable e) throws Exception {
                // An exception thrown anywhere in subscribe is turned into a -1 result carrying
                // its message and handed to the same consumer on the main thread.
                consumer.accept(new ApiObjectResult(-1, e.getMessage(), null, null));
            }
        });
    }

    /**
     * Looks up the shop of an item through the AlimamaApi detail, with its fallback method, and
     * then three HTTP endpoints in order, emitting the first that yields a Shop.
     */
    public static void loadShopInfo(final EasyActivity activity, final String itemId, final Consumer<ApiObjectResult<Shop>> consumer) {
        io.reactivex.Observable.create(new ObservableOnSubscribe<ApiObjectResult<Shop>>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<ApiObjectResult<Shop>> e) throws Exception {
                ApiObjectResult resultAlimama = AlimamaApi.getGoodsDetail(activity, itemId);
                if (resultAlimama.code != 0) {
                    resultAlimama = AlimamaApi.getGoodsDetailFromAcs(activity, itemId);
                }
                // The detail's extra is accepted only when it is a Shop. Any other extra, or a
                // code other than 0, moves on to the HTTP sources.
                if (resultAlimama.code == 0 && resultAlimama.extra != null && resultAlimama.extra instanceof Shop) {
                    ApiObjectResult result = new ApiObjectResult<>(0, "", (Shop) resultAlimama.extra, null);
                    e.onNext(result);
                    e.onComplete();
                    return;
                }
                JsonObject response = EasyHttp.get(activity).url("https://shop-api.example/api/daogouGoods/shopInfo?itemId=" + itemId).cacheTime(86400).header("User-Agent", PreferenceUtils.getString(activity, "user_agent", "")).executeToJson();
                if (response != null && response.has("data") && response.get("data").isJsonObject()) {
                    // The data object is mapped onto Shop by JsonUtils; a null mapping falls
                    // through to the next source.
                    Shop shop = JsonUtils.fromJson(response.get("data"), Shop.class);
                    if (shop != null) {
                        // When the mapped shop has no shopId, the seller id is used instead, and
                        // the shop type is chosen from the tmall field: 1 gives the first label,
                        // any other number the second. A shop that already has an id keeps
                        // whatever type was mapped.
                        if (TextUtils.isEmpty(shop.getShopId())) {
                            shop.setShopId(shop.getSellerId());
                            shop.setShopType(response.get("data").getAsJsonObject().get("tmall").getAsInt() == 1 ? "天猫" : "淘宝");
                        }
                        ApiObjectResult result = new ApiObjectResult<>(0, "", shop, null);
                        e.onNext(result);
                        e.onComplete();
                        return;
                    }
                }
                // In the third source the shop sits four levels deep at
                // msg.sell.shop_get_response.shop, and each level is checked to be an object
                // before descending.
                JsonObject taoquanbaResponse = EasyHttp.get(activity).url("http://api.taoquanbaapp.com/AppFanlishop/api/v1/public/shop/desc/new?itemid=" + itemId).cacheTime(86400).header("User-Agent", PreferenceUtils.getString(activity, "user_agent", "")).executeToJson();
                if (taoquanbaResponse != null && taoquanbaResponse.has("msg") && taoquanbaResponse.get("msg").isJsonObject()) {
                    JsonObject shopInfo = taoquanbaResponse.get("msg").getAsJsonObject();
                    if (shopInfo != null && shopInfo.has("sell") && shopInfo.get("sell").isJsonObject()) {
                        shopInfo = shopInfo.get("sell").getAsJsonObject();
                        if (shopInfo != null && shopInfo.has("shop_get_response") && shopInfo.get("shop_get_response").isJsonObject()) {
                            shopInfo = shopInfo.get("shop_get_response").getAsJsonObject();
                            if (shopInfo != null && shopInfo.has("shop") && shopInfo.get("shop").isJsonObject()) {
                                shopInfo = shopInfo.get("shop").getAsJsonObject();
                                if (shopInfo != null) {
                                    // Every field read below must be present, or the call throws
                                    // and the consumer gets -1. The percent values and the shop type
                                    // are not in this response and are set to 0 and left empty.
                                    Shop shop = new Shop();
                                    shop.setShopId(shopInfo.get("sid").getAsString());
                                    shop.setShopName(shopInfo.get("title").getAsString());
                                    shop.setShopLogo(shopInfo.get("pic_path").getAsString());
                                    shop.setShopType("");
                                    shop.setShopUrl(shopInfo.get("shopUrl").getAsString());
                                    shop.setDsrScore(shopInfo.get("item_score").getAsDouble());
                                    shop.setDsrPercent(0);
                                    shop.setServiceScore(shopInfo.get("service_score").getAsDouble());
                                    shop.setServicePercent(0);
                                    shop.setShipScore(shopInfo.get("delivery_score").getAsDouble());
                                    shop.setShipPercent(0);
                                    ApiObjectResult result = new ApiObjectResult<>(0, "", shop, null);
                                    e.onNext(result);
                                    e.onComplete();
                                    return;
                                }
                            }
                        }
                    }
                }
                // The fourth source uses the same data mapping and the same id and type fallback
                // as the second.
                JsonObject ffquanResponse = EasyHttp.get(activity).url("http://cmsjapi.ffquan.cn/api/goods/get-goods-shop-info?goodsId=" + itemId).cacheTime(86400).header("User-Agent", PreferenceUtils.getString(activity, "user_agent", "")).executeToJson();
                if (ffquanResponse != null && ffquanResponse.has("data") && ffquanResponse.get("data").isJsonObject()) {
                    Shop shop = JsonUtils.fromJson(ffquanResponse.get("data"), Shop.class);
                    if (shop != null) {
                        if (TextUtils.isEmpty(shop.getShopId())) {
                            shop.setShopId(shop.getSellerId());
                            shop.setShopType(ffquanResponse.get("data").getAsJsonObject().get("tmall").getAsInt() == 1 ? "天猫" : "淘宝");
                        }
                        ApiObjectResult result = new ApiObjectResult<>(0, "", shop, null);
                        e.onNext(result);
                        e.onComplete();
                        return;
                    }
                }
                // All sources failed or gave no shop, so a -1 result with null data is emitted.
                ApiObjectResult errorResult = new ApiObjectResult(-1, "", null, null);
                e.onNext(errorResult);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(consumer, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable e) throws Exception {
                consumer.accept(new ApiObjectResult(-1, e.getMessage(), null, null));
            }
        });
    }

    /**
     * Returns suggestion words for a keyword from up to four sources, stopping at the first one
     * that gives a non-empty list.
     */
    public static void loadSearchSuggestions(final EasyActivity activity, final String keyword, final Consumer<ApiListResult<String>> consumer) {
        io.reactivex.Observable.create(new ObservableOnSubscribe<ApiListResult<String>>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<ApiListResult<String>> e) throws Exception {
                // An AlimamaApi list counts only if its code is 0 and it has at least one entry;
                // an empty list falls through like a failure.
                ApiListResult result = AlimamaApi.getSuggestions(activity, keyword);
                if (result != null && result.code == 0 && result.data != null && result.data.size() > 0) {
                    // Only the data list is kept; the message and extra of the AlimamaApi result
                    // are dropped.
                    e.onNext(new ApiListResult<>(0, "", result.data, null));
                    e.onComplete();
                    return;
                }
                // The keyword is URL-encoded through encodeParam here and in the two later
                // sources, so a null keyword is sent as an empty value.
                JsonObject response = EasyHttp.get(activity).url("https://shop-api.example/api/daogouCommon/searchSuggestionList?keyword=" + encodeParam(keyword)).cacheTime(86400).header("User-Agent", PreferenceUtils.getString(activity, "user_agent", "")).executeToJson();
                if (response != null && response.has("data") && response.get("data").isJsonArray()) {
                    JsonArray data = response.get("data").getAsJsonArray();
                    if (data != null && data.size() > 0) {
                        List<String> suggestions = new ArrayList<>();
                        for (int i = 0; i < data.size(); i++) {
                            // Each array element must be an object with a kw string. Words are
                            // kept in response order, and duplicates are not removed.
                            suggestions.add(data.get(i).getAsJsonObject().get("kw").getAsString());
                        }
                        result = new ApiListResult<>(0, "", suggestions, null);
                        e.onNext(result);
                        e.onComplete();
                        return;
                    }
                }
                JsonObject taoquanbaResponse = EasyHttp.get(activity).url("http://api.taoquanbaapp.com/AppFanlishop/api/v1/public/shop/serach/title?key=" + encodeParam(keyword)).cacheTime(86400).header("User-Agent", PreferenceUtils.getString(activity, "user_agent", "")).executeToJson();
                if (taoquanbaResponse != null && taoquanbaResponse.has("msg") && taoquanbaResponse.get("msg").isJsonArray()) {
                    JsonArray data = taoquanbaResponse.get("msg").getAsJsonArray();
                    if (data != null && data.size() > 0) {
                        List<String> suggestions = new ArrayList<>();
                        for (int i = 0; i < data.size(); i++) {
                            // This source names the word field key instead of kw, under a msg
                            // array rather than data.
                            suggestions.add(data.get(i).getAsJsonObject().get("key").getAsString());
                        }
                        result = new ApiListResult<>(0, "", suggestions, null);
                        e.onNext(result);
                        e.onComplete();
                        return;
                    }
                }
                JsonObject fenxiangResponse = EasyHttp.get(activity).url("https://api.fenxianglife.com/njia/goods/keywords/associative?keywords=" + encodeParam(keyword)).cacheTime(86400).header("User-Agent", PreferenceUtils.getString(activity, "user_agent", "")).executeToJson();
                // The last source nests the words as plain strings under data.list, so each
                // element is read directly as a string.
                if (fenxiangResponse != null && fenxiangResponse.has("data") && fenxiangResponse.get("data").isJsonObject() && fenxiangResponse.get("data").getAsJsonObject().has("list") && fenxiangResponse.get("data").getAsJsonObject().get("list").isJsonArray()) {
                    JsonArray data = fenxiangResponse.get("data").getAsJsonObject().get("list").getAsJsonArray();
                    if (data != null && data.size() > 0) {
                        List<String> suggestions = new ArrayList<>();
                        for (int i = 0; i < data.size(); i++) {
                            suggestions.add(data.get(i).getAsString());
                        }
                        result = new ApiListResult<>(0, "", suggestions, null);
                        e.onNext(result);
                        e.onComplete();
                        return;
                    }
                }
                ApiListResult errorResult = new ApiListResult(-1, "", null, null);
                e.onNext(errorResult);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(consumer, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable e) throws Exception {
                consumer.accept(new ApiListResult(-1, e.getMessage(), null, null));
            }
        });
    }

    /**
     * Builds the goods list request; order and sort are passed through as goodsType and sortType.
     */
    public static EasyHttpPost buildGoodsListPost(EasyActivity activity, String order, String sort, int defaultCount, int currentPage) {
        ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        // hasCoupon is derived from order: "coupon" gives 1, and any other value, null included,
        // gives 0.
        params.put("hasCoupon", TextUtils.equals(order, "coupon") ? "1" : "0");
        // String concatenation turns a null order or sort into the text "null" rather than leaving
        // the parameter out.
        params.put("goodsType", order + "");
        params.put("sortType", sort + "");
        params.put("count", defaultCount + "");
        // Same page rule as buildInitPost written the other way round: 1 or more is sent as is,
        // anything less as 1.
        params.put("page", currentPage >= 1 ? (currentPage + "") : "1");
        return EasyHttp.post(activity).url("/api/daogouGoods/goodsList").params(params);
    }

    /**
     * Builds the search request. Besides the list parameters it sends shopType as isTmall, the
     * keyword as searchInfo and the caller's totalPage.
     */
    public static EasyHttpPost buildGoodsSearchPost(EasyActivity activity, String shopType, String order, String sort, String keyword, int defaultCount, int currentPage, int totalPage) {
        ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        params.put("isTmall", shopType + "");
        params.put("hasCoupon", TextUtils.equals(order, "coupon") ? "1" : "0");
        params.put("goodsType", order + "");
        params.put("sortType", sort + "");
        // The keyword goes into the post parameters unencoded; a null keyword becomes the text
        // "null".
        params.put("searchInfo", keyword + "");
        params.put("count", defaultCount + "");
        params.put("page", currentPage < 1 ? "1" : (currentPage + ""));
        // totalPage is held to at least 1 like page, so a caller without a known total can pass 0.
        params.put("totalPage", totalPage >= 1 ? (totalPage + "") : "1");
        return EasyHttp.post(activity).url("/api/daogouGoods/goodsSearchV3").params(params);
    }

    public static EasyHttpPost buildGoodsDetailPost(EasyActivity activity, String itemId) {
        ArrayMap<String, String> params = ExtrasUtils.getBaseParams(activity);
        // A null or empty itemId is sent as an empty string.
        params.put("itemId", TextUtils.isEmpty(itemId) ? "" : itemId);
        return EasyHttp.post(activity).url("/api/daogouGoods/goodsDetailV3").params(params);
    }

    /**
     * Collects the item's description images as JSON objects, trying the AlimamaApi desc images
     * and then three HTTP endpoints, stopping at the first non-empty list.
     */
    public static void loadGoodsDetailImages(final EasyActivity activity, final String itemId, final Consumer<ApiListResult<JsonObject>> consumer) {
        io.reactivex.Observable.create(new ObservableOnSubscribe<ApiListResult<JsonObject>>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<ApiListResult<JsonObject>> e) throws Exception {
                ApiListResult result = AlimamaApi.getDescImages(activity, itemId);
                // As with suggestions, an AlimamaApi list with code 0 but no entries falls
                // through.
                if (result != null && result.code == 0 && result.data != null && result.data.size() > 0) {
                    e.onNext(new ApiListResult<>(0, "", result.data, null));
                    e.onComplete();
                    return;
                }
                JsonObject response = EasyHttp.get(activity).url("https://shop-api.example/api/daogouGoods/goodsDetailPics?itemId=" + itemId).cacheTime(86400).header("User-Agent", PreferenceUtils.getString(activity, "user_agent", "")).executeToJson();
                if (response != null && response.has("data") && response.get("data").isJsonArray()) {
                    // The data array elements are kept as raw JsonObjects without being reshaped.
                    List<JsonObject> images = JsonUtils.fromJsonList(response.get("data"), JsonObject.class);
                    if (images != null && images.size() > 0) {
                        result = new ApiListResult<JsonObject>(0, "", images, null);
                        e.onNext(result);
                        e.onComplete();
                        return;
                    }
                }
                JsonObject taoquanbaResponse = EasyHttp.get(activity).url("http://api.taoquanbaapp.com/AppFanlishop/api/v1/public/shop/desc/new?itemid=" + itemId).cacheTime(86400).header("User-Agent", PreferenceUtils.getString(activity, "user_agent", "")).executeToJson();
                if (taoquanbaResponse != null && taoquanbaResponse.has("msg") && taoquanbaResponse.get("msg").isJsonObject()) {
                    JsonObject images = taoquanbaResponse.get("msg").getAsJsonObject();
                    if (images != null && images.has("desc") && images.get("desc").isJsonObject()) {
                        images = images.get("desc").getAsJsonObject();
                        // Each desc_list entry must carry url, w and h, which are rebuilt into
                        // objects with keys img, width and height. For example, url x, w 750, h
                        // 400 becomes img x, width 750, height 400.
                        if (images != null && images.has("desc_list") && images.get("desc_list").isJsonArray()) {
                            JsonArray data = images.get("desc_list").getAsJsonArray();
                            if (data != null) {
                                List<JsonObject> imgList = new ArrayList<>();
                                for (int i = 0; i < data.size(); i++) {
                                    JsonObject image = new JsonObject();
                                    image.addProperty("img", data.get(i).getAsJsonObject().get("url").getAsString());
                                    image.addProperty("width", data.get(i).getAsJsonObject().get("w").getAsInt());
                                    image.addProperty("height", data.get(i).getAsJsonObject().get("h").getAsInt());
                                    imgList.add(image);
                                }
                                // An empty desc_list yields an empty list here, which falls
                                // through to the next source.
                                if (imgList.size() > 0) {
                                    result = new ApiListResult<JsonObject>(0, "", imgList, null);
                                    e.onNext(result);
                                    e.onComplete();
                                    return;
                                }
                            }
                        }
                    }
                }
                JsonObject ffquanResponse = EasyHttp.get(activity).url("http://cmsjapi.ffquan.cn/api/goods/get-goods-detail-img?goodsId=" + itemId).cacheTime(86400).header("User-Agent", PreferenceUtils.getString(activity, "user_agent", "")).executeToJson();
                if (ffquanResponse != null && ffquanResponse.has("data")) {
                    // This source returns the image list as JSON text inside a string field. It is
                    // parsed only when it starts with [{, an array whose first element is an
                    // object, so any other string falls through.
                    String dataStr = ffquanResponse.get("data").getAsString();
                    if (!TextUtils.isEmpty(dataStr) && dataStr.startsWith("[{")) {
                        List<JsonObject> images = JsonUtils.fromJsonList(dataStr, JsonObject.class);
                        if (images != null && images.size() > 0) {
                            result = new ApiListResult<JsonObject>(0, "", images, null);
                            e.onNext(result);
                            e.onComplete();
                            return;
                        }
                    }
                }
                ApiListResult errorResult = new ApiListResult(-1, "", null, null);
                e.onNext(errorResult);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(consumer, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable e) throws Exception {
                consumer.accept(new ApiListResult(-1, e.getMessage(), null, null));
            }
        });
    }

    /**
     * A null value becomes an empty string, and any other value is form-encoded as UTF-8, so "a
     * b&c" becomes a+b%26c. The declared exception would propagate out of subscribe to the error
     * consumer.
     */
    private static String encodeParam(String value) throws UnsupportedEncodingException {
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

}
