/*
 * Server replacement for the app's server and the outside HTTP services, which can't be had here.
 * This file answers the app's own server for links and tokens: coupon (uland) links, tao-tokens,
 * the /api/daogouTool/* requests, short URLs and share tokens, all kept in the store.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.Store.d;
import static stubserver.Store.s;
import static stubserver.StubServer.*;

/**
 * Registers handlers on the app's own host that turn goods from the store into coupon and buy
 * links, hand out tao-tokens, short codes and share tokens kept in the store.st maps, and answer
 * the affiliate tool requests with goods and shops renamed to snake_case fields; a tao-token is
 * reused for the same goods and link, and a short code for the same long URL, while each share
 * token is newly drawn.
 */
class LinkRoutes {

    static void register() {
        route("own", "/api/daogouGoods/alimamaUlandUrl", LinkRoutes::uland);
        route("own", "/api/daogouCommon/createTaoToken", LinkRoutes::createTaoToken);
        route("own", "/api/common/shorten", LinkRoutes::shorten);
        route("own", "/s/", LinkRoutes::shortRedirect);
        route("own", "/api/sharetoken/add", LinkRoutes::addShareToken);
        route("own", "/api/sharetoken/get", LinkRoutes::getShareToken);
        route("own", "/api/daogouTool/privilegeGet", LinkRoutes::privilege);
        route("own", "/api/daogouTool/scTpwdConvert", LinkRoutes::convertTpwd);
        route("own", "/api/daogouTool/shopGet", LinkRoutes::shopSearch);
        route("own", "/api/daogouTool/tpwdCreate", LinkRoutes::createTpwd);
        route("own", "/api/daogouTool/toolActivityLink", LinkRoutes::activityLink);
        route("own", "/api/daogouTool/scMaterialOptional", LinkRoutes::materialSearch);
        route("own", "/api/daogouTool/scOptimusMaterial", LinkRoutes::optimusMaterial);
        route("own", "/api/daogouTool/scShopConvert", LinkRoutes::shopConvert);
        route("own", "/api/daogouTool/couponGet", LinkRoutes::coupon);
    }

    /**
     * The tao-token for a link, the same one again for the same goods and link.
     */
    static String taoToken(String itemId, String url, String text, String logo) {
        for (Map.Entry<String, JsonObject> e : store.st.taoTokens.entrySet()) {
            if (s(e.getValue(), "itemId").equals(itemId) && s(e.getValue(), "url").equals(url)) {
                return e.getKey();
            }
        }
        String token = "￥" + Store.random(11, Store.ALNUM) + "￥";
        JsonObject t = new JsonObject();
        t.addProperty("itemId", itemId);
        t.addProperty("url", url);
        t.addProperty("text", text);
        t.addProperty("logo", logo);
        t.addProperty("createAt", Store.now());
        store.st.taoTokens.put(token, t);
        return token;
    }

    static JsonObject couponInfo(JsonObject g) {
        JsonObject o = new JsonObject();
        o.addProperty("ulandUrl", d(g, "couponValue") > 0 ? Store.couponUrl(g) : Store.buyUrl(g));
        o.addProperty("clickUrl", Store.buyUrl(g));
        o.add("couponValue", g.get("couponValue"));
        o.add("couponCondition", g.get("couponCondition"));
        o.add("couponStartTime", g.get("couponStartTime"));
        o.add("couponEndTime", g.get("couponEndTime"));
        o.add("commissionRate", g.get("fanLiPercent"));
        return o;
    }

    static Resp uland(Req r) {
        JsonObject g = store.goodsById.get(r.p("itemId"));
        if (g == null) {
            return fail(1, "商品不存在");
        }
        JsonObject o = couponInfo(g);
        if (r.p("tkl").equals("1")) {
            o.addProperty("taoToken", taoToken(s(g, "itemId"), s(o, "ulandUrl"), s(g, "goodsName"), g.getAsJsonArray("img").get(0).getAsString()));
        }
        return ok(o);
    }

    static Resp createTaoToken(Req r) {
        JsonObject g = store.goodsById.get(r.p("itemId"));
        String url = UserRoutes.local(r, r.p("originalUrl"));
        if (!Store.isHttp(r.p("originalUrl"))) {
            if (g == null) {
                return fail(1, r.p("itemId").isEmpty() ? "缺少商品或链接" : "商品不存在");
            }
            url = d(g, "couponValue") > 0 ? Store.couponUrl(g) : Store.buyUrl(g);
        }
        JsonObject o = g == null ? new JsonObject() : couponInfo(g);
        o.addProperty("taoToken", taoToken(r.p("itemId"), url, g == null ? "" : s(g, "goodsName"), g == null ? "" : g.getAsJsonArray("img").get(0).getAsString()));
        o.addProperty("ulandUrl", url);
        if (g == null) {
            o.addProperty("clickUrl", url);
        }
        return ok(o);
    }

    static Resp shorten(Req r) {
        String longUrl = r.p("longUrl");
        if (!Store.isHttp(longUrl)) {
            return fail(1, "链接格式不正确");
        }
        String code = null;
        for (Map.Entry<String, String> e : store.st.shortUrls.entrySet()) {
            if (e.getValue().equals(UserRoutes.local(r, longUrl))) {
                code = e.getKey();
            }
        }
        if (code == null) {
            do {
                code = Store.random(6, Store.ALNUM);
            } while (store.st.shortUrls.containsKey(code));
            store.st.shortUrls.put(code, UserRoutes.local(r, longUrl));
        }
        JsonObject o = new JsonObject();
        o.addProperty("shortUrl", "{base}/s/" + code);
        o.addProperty("longUrl", longUrl);
        return ok(o);
    }

    static Resp shortRedirect(Req r) {
        String longUrl = store.st.shortUrls.get(r.path.substring("/s/".length()));
        return longUrl == null ? notFound() : redirect(longUrl.replace("{base}", r.ownBase()));
    }

    static Resp addShareToken(Req r) {
        JsonObject t = new JsonObject();
        t.addProperty("title", r.p("title"));
        JsonArray img;
        try {
            img = GSON.fromJson(r.p("img"), JsonArray.class);
        } catch (Exception e) {
            img = null;
        }
        t.add("img", img == null ? new JsonArray() : img);
        t.addProperty("type", r.p("type"));
        t.addProperty("action", r.p("action"));
        t.addProperty("args", r.p("args"));
        String code;
        do {
            code = "&" + Store.random(6, Store.ALNUM) + "&";
        } while (store.st.shareTokens.containsKey(code));
        store.st.shareTokens.put(code, t);
        JsonObject o = t.deepCopy();
        o.addProperty("code", code);
        return ok(o);
    }

    static Resp getShareToken(Req r) {
        JsonObject t = store.st.shareTokens.get(r.p("code"));
        return t == null ? fail(1, "口令不存在") : ok(t);
    }

    // ---- /api/daogouTool/*: the affiliate tools, answered in the field names of the affiliate
    // platform's own tools

    static JsonObject tbkItem(JsonObject g) {
        JsonObject o = new JsonObject();
        JsonObject shop = store.shopOf(g);
        o.add("num_iid", g.get("itemId"));
        o.add("title", g.get("goodsName"));
        o.add("pict_url", g.getAsJsonArray("img").get(0));
        o.add("small_images", g.get("img"));
        o.add("reserve_price", g.get("salePrice"));
        o.addProperty("zk_final_price", GoodsRoutes.finalPrice(g));
        o.add("volume", g.get("saleQty"));
        o.addProperty("user_type", s(shop, "shopType").equals("天猫") ? 1 : 0);
        o.add("shop_title", shop.get("shopName"));
        o.add("seller_id", shop.get("sellerId"));
        o.add("coupon_id", g.get("couponActivityId"));
        o.add("coupon_amount", g.get("couponValue"));
        o.addProperty("coupon_info", d(g, "couponValue") > 0 ? "满" + Store.num(d(g, "couponCondition")) + "元减" + Store.num(d(g, "couponValue")) + "元" : "");
        o.add("coupon_start_time", g.get("couponStartTime"));
        o.add("coupon_end_time", g.get("couponEndTime"));
        o.addProperty("coupon_share_url", Store.couponUrl(g));
        o.addProperty("url", Store.buyUrl(g));
        o.add("commission_rate", g.get("fanLiPercent"));
        return o;
    }

    static Resp privilege(Req r) {
        JsonObject g = store.goodsById.get(r.p("item_id"));
        if (g == null) {
            return fail(1, "商品不存在");
        }
        String relation = r.p("relationId").isEmpty() ? r.p("relation_id") : r.p("relationId");
        String url = d(g, "couponValue") > 0 ? Store.couponUrl(g) : Store.buyUrl(g);
        JsonObject o = new JsonObject();
        o.add("item_id", g.get("itemId"));
        o.addProperty("coupon_click_url", relation.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + "relationId=" + relation);
        o.add("coupon_activity_id", g.get("couponActivityId"));
        o.addProperty("coupon_info", tbkItem(g).get("coupon_info").getAsString());
        o.add("coupon_start_time", g.get("couponStartTime"));
        o.add("coupon_end_time", g.get("couponEndTime"));
        o.add("coupon_remain_count", g.get("couponRemainedQty"));
        o.addProperty("coupon_total_count", (int) (d(g, "couponRemainedQty") + d(g, "couponReceiveQty")));
        o.add("max_commission_rate", g.get("fanLiPercent"));
        return ok(o);
    }

    static Resp convertTpwd(Req r) {
        String content = r.p("password_content");
        String token = content.matches("(?s).*(￥[0-9a-zA-Z]+￥).*") ? content.replaceAll("(?s).*(￥[0-9a-zA-Z]+￥).*", "$1") : content;
        JsonObject t = store.st.taoTokens.get(token);
        if (t == null) {
            return fail(1, "口令不存在");
        }
        JsonObject o = new JsonObject();
        o.add("num_iid", t.get("itemId"));
        o.add("click_url", t.get("url"));
        o.add("content", t.get("text"));
        o.add("pic_url", t.get("logo"));
        return ok(o);
    }

    static Resp shopSearch(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject shop : store.shops.values()) {
            if (s(shop, "shopName").toLowerCase().contains(r.p("q").trim().toLowerCase())) {
                JsonObject o = new JsonObject();
                o.add("user_id", shop.get("sellerId"));
                o.add("shop_title", shop.get("shopName"));
                o.addProperty("shop_type", s(shop, "shopType").equals("天猫") ? "B" : "C");
                o.add("seller_nick", shop.get("shopName"));
                o.add("pict_url", shop.get("shopLogo"));
                o.add("shop_url", shop.get("shopUrl"));
                list.add(o);
            }
        }
        int from = (Math.max(1, r.intParam("page", 1)) - 1) * 20;
        return ok(Store.array(from >= list.size() ? new ArrayList<JsonObject>() : list.subList(from, Math.min(list.size(), from + 20))));
    }

    static Resp createTpwd(Req r) {
        String url = r.p("url");
        if (!Store.isHttp(url)) {
            return fail(1, "链接格式不正确");
        }
        String itemId = url.matches(".*[?&](itemId|id)=([0-9]+).*") ? url.replaceAll(".*[?&](itemId|id)=([0-9]+).*", "$2") : "";
        JsonObject o = new JsonObject();
        o.addProperty("model", taoToken(itemId, UserRoutes.local(r, url), r.p("text"), r.p("logo")));
        return ok(o);
    }

    static Resp activityLink(Req r) {
        for (JsonElement e : store.data.getAsJsonArray("activities")) {
            if (s(e.getAsJsonObject(), "promotion_scene_id").equals(r.p("promotion_scene_id"))) {
                JsonObject o = new JsonObject();
                o.add("click_url", e.getAsJsonObject().get("url"));
                o.add("name", e.getAsJsonObject().get("name"));
                return ok(o);
            }
        }
        return fail(1, "活动不存在");
    }

    static Resp materialSearch(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject g : store.search(r.p("keyword"))) {
            if (out.size() < 20) {
                out.add(tbkItem(g));
            }
        }
        return ok(out);
    }

    /**
     * Goods of a material (a category id); with item_id, the goods like that one.
     */
    static Resp optimusMaterial(Req r) {
        JsonObject item = store.goodsById.get(r.p("item_id"));
        String category = item != null ? store.topCategory(s(item, "categoryId")) : r.p("material_id");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject g : store.goods) {
            if (g != item && (s(g, "categoryId").equals(category) || store.topCategory(s(g, "categoryId")).equals(category))) {
                list.add(tbkItem(g));
            }
        }
        if (list.isEmpty() && item == null) {
            return fail(1, "物料不存在");
        }
        int size = Math.max(1, Math.min(100, parse(r.p("page_size"), 20)));
        int from = (Math.max(1, parse(r.p("page_no"), 1)) - 1) * size;
        return ok(Store.array(from >= list.size() ? new ArrayList<JsonObject>() : list.subList(from, Math.min(list.size(), from + size))));
    }

    static int parse(String v, int def) {
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static Resp shopConvert(Req r) {
        JsonArray out = new JsonArray();
        for (String id : r.p("user_ids").split(",")) {
            for (JsonObject shop : store.shops.values()) {
                if (s(shop, "sellerId").equals(id.trim())) {
                    JsonObject o = new JsonObject();
                    o.add("user_id", shop.get("sellerId"));
                    o.add("click_url", shop.get("shopUrl"));
                    out.add(o);
                }
            }
        }
        return ok(out);
    }

    static Resp coupon(Req r) {
        String activityId = r.p("activity_id").isEmpty() ? r.p("me") : r.p("activity_id");
        JsonObject g = store.goodsById.get(r.p("item_id"));
        for (JsonObject other : store.goods) {
            if (g == null && !activityId.isEmpty() && s(other, "couponActivityId").equals(activityId)) {
                g = other;
            }
        }
        if (g == null || d(g, "couponValue") <= 0) {
            return fail(1, "优惠券不存在");
        }
        JsonObject o = new JsonObject();
        o.add("item_id", g.get("itemId"));
        o.add("coupon_activity_id", g.get("couponActivityId"));
        o.add("coupon_amount", g.get("couponValue"));
        o.add("coupon_start_fee", g.get("couponCondition"));
        o.add("coupon_start_time", g.get("couponStartTime"));
        o.add("coupon_end_time", g.get("couponEndTime"));
        o.add("coupon_remain_count", g.get("couponRemainedQty"));
        o.addProperty("coupon_total_count", (int) (d(g, "couponRemainedQty") + d(g, "couponReceiveQty")));
        return ok(o);
    }
}
