/*
 * Server replacement for the app's server and the outside HTTP services, which can't be had here.
 * This file answers the outside hosts the app's code names (shop-api.example, the Taobao H5 and
 * suggestion hosts, and the three goods-info services), in the shapes the app's callers parse,
 * from the same goods data.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import static stubserver.Store.d;
import static stubserver.Store.s;
import static stubserver.StubServer.*;

class OutsideRoutes {

    static final String SHOP_API = "shop-api.example";
    static final String TAOQUANBA = "api.taoquanbaapp.com";
    static final String FFQUAN = "cmsjapi.ffquan.cn";

    static void register() {
        route(SHOP_API, "/api/daogouGoods/goodsExtraInfo", OutsideRoutes::goodsExtraInfo);
        route(SHOP_API, "/api/daogouGoods/shopInfo", r -> shopInfo(r.p("itemId"), true));
        route(SHOP_API, "/api/daogouCommon/searchSuggestionList", r -> ok(words(r.p("keyword"), "kw")));
        route(SHOP_API, "/api/daogouGoods/goodsDetailPics", OutsideRoutes::detailPics);
        for (String host : new String[]{"h5api.m.taobao.com", "acs.m.taobao.com"}) {
            route(host, "/h5/mtop.taobao.detail.getdetail/6.0/", OutsideRoutes::mtopDetail);
            route(host, "/h5/mtop.taobao.detail.getdesc/6.0/", OutsideRoutes::mtopDesc);
            route(host, "/h5/mtop.alimama.union.hsf.coupon.get/1.0/", OutsideRoutes::mtopCoupon);
        }
        route("suggest.taobao.com", "/sug", r -> json(wrap("result", words(r.p("q"), "kw"))));
        route(TAOQUANBA, "/AppFanlishop/api/v1/public/shop/desc/new", OutsideRoutes::taoquanbaDesc);
        route(TAOQUANBA, "/AppFanlishop/api/v1/public/shop/serach/title", r -> json(wrap("msg", words(r.p("key"), "key"))));
        route(FFQUAN, "/api/goods/get-goods-shop-info", r -> shopInfo(r.p("goodsId"), false));
        route(FFQUAN, "/api/goods/get-goods-detail-img", OutsideRoutes::ffquanPics);
        route("api.fenxianglife.com", "/njia/goods/keywords/associative", OutsideRoutes::fenxiangWords);
        route("newapi.tkjidi.com", "/api/tkcms/product/url", OutsideRoutes::tkjidi);
    }

    static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    static JsonArray words(String keyword, String key) {
        JsonArray out = new JsonArray();
        for (String w : store.suggestions(keyword)) {
            JsonObject o = new JsonObject();
            o.addProperty(key, w);
            out.add(o);
        }
        return out;
    }

    /**
     * The goods service knows the app's own goods, not the rows of the union search ("alimama").
     */
    static Resp goodsExtraInfo(Req r) {
        JsonObject g = store.goodsById.get(r.p("itemId"));
        if (g == null || s(g, "itemFrom").equals("alimama")) {
            return fail(1, "商品不存在");
        }
        JsonObject o = new JsonObject();
        for (String key : new String[]{"itemId", "couponValue", "couponCondition", "couponStartTime", "couponEndTime", "couponActivityId",
                "couponRemainedQty", "couponReceiveQty", "activityType", "activityDesc", "activityStartTime", "activityEndTime", "description", "videoUrl"}) {
            if (g.has(key)) {
                o.add(key, g.get(key));
            }
        }
        o.addProperty("couponUrl", Store.couponUrl(g));
        return ok(o);
    }

    /**
     * The shop of a goods, with its "tmall" flag: in the app's reply wrapper for shop-api, bare
     * under "data" for the goods-info service.
     */
    static Resp shopInfo(String itemId, boolean wrapped) {
        JsonObject g = store.goodsById.get(itemId);
        if (g == null) {
            return wrapped ? fail(1, "商品不存在") : json(wrap("data", new JsonArray()));
        }
        JsonObject shop = store.shopOf(g).deepCopy();
        shop.addProperty("tmall", s(shop, "shopType").equals("天猫") ? 1 : 0);
        return wrapped ? ok(shop) : json(wrap("data", shop));
    }

    static JsonArray pics(JsonObject g) {
        return g == null ? new JsonArray() : g.getAsJsonArray("detailPics").deepCopy();
    }

    static Resp detailPics(Req r) {
        JsonObject g = store.goodsById.get(r.p("itemId"));
        return g == null ? fail(1, "商品不存在") : ok(pics(g));
    }

    // ---- Taobao H5 (mtop): the goods id is in the JSON of the "data" param

    static JsonObject mtopData(Req r) {
        try {
            return GSON.fromJson(r.p("data"), JsonObject.class);
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    /**
     * The reply is built without looking at any sign, appKey or token parameter of the request,
     * unlike the real Taobao mtop gateway, which rejects a request whose sign does not match its
     * _m_h5_tk token.
     */
    static Resp mtop(String api, String v, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("api", api);
        o.addProperty("v", v);
        JsonArray ret = new JsonArray();
        ret.add(data.size() > 0 ? "SUCCESS::调用成功" : "FAIL_BIZ_ITEM_NOT_FOUND::宝贝不存在");
        o.add("ret", ret);
        o.add("data", data);
        // the H5 token the app signs its coupon requests with
        return json(o).header("Set-Cookie", "_m_h5_tk=" + Store.random(32, Store.HEX) + "_" + System.currentTimeMillis() + "; Domain=.taobao.com; Path=/");
    }

    static Resp mtopDetail(Req r) {
        JsonObject g = store.goodsById.get(s(mtopData(r), "itemNumId"));
        JsonObject data = new JsonObject();
        if (g != null) {
            JsonObject shop = store.shopOf(g);
            JsonObject item = new JsonObject();
            JsonArray videos = new JsonArray();
            if (!s(g, "videoUrl").isEmpty()) {
                videos.add(wrap("url", g.get("videoUrl")));
            }
            item.add("videos", videos);
            JsonArray apiStack = new JsonArray();
            JsonObject stack = new JsonObject();
            stack.addProperty("name", "esi");
            stack.addProperty("value", GSON.toJson(wrap("item", item)));
            apiStack.add(stack);
            data.add("apiStack", apiStack);
            JsonObject seller = new JsonObject();
            seller.add("userId", shop.get("sellerId"));
            seller.add("shopName", shop.get("shopName"));
            seller.add("shopIcon", shop.get("shopLogo"));
            seller.addProperty("shopType", s(shop, "shopType").equals("天猫") ? "B" : "C");
            seller.add("shopUrl", shop.get("shopUrl"));
            JsonArray evaluates = new JsonArray();
            String[][] kinds = {{"desc", "dsr"}, {"serv", "service"}, {"post", "ship"}};
            for (String[] kind : kinds) {
                JsonObject e = new JsonObject();
                e.addProperty("type", kind[0]);
                e.addProperty("score", String.valueOf(d(shop, kind[1] + "Score")));
                e.addProperty("level", d(shop, kind[1] + "Percent"));
                evaluates.add(e);
            }
            seller.add("evaluates", evaluates);
            data.add("seller", seller);
        }
        return mtop("mtop.taobao.detail.getdetail", "6.0", data);
    }

    static Resp mtopDesc(Req r) {
        JsonObject g = store.goodsById.get(s(mtopData(r), "id"));
        JsonObject data = new JsonObject();
        if (g != null) {
            StringBuilder html = new StringBuilder();
            for (JsonElement e : pics(g)) {
                JsonObject p = e.getAsJsonObject();
                html.append("<p><img src=\"").append(s(p, "img")).append("\" size=\"").append(s(p, "width")).append("x").append(s(p, "height")).append("\"></p>");
            }
            data.addProperty("pcDescContent", html.toString());
        }
        return mtop("mtop.taobao.detail.getdesc", "6.0", data);
    }

    /**
     * The coupon of a seller's coupon activity, as the union coupon service gives it.
     */
    static Resp mtopCoupon(Req r) {
        JsonObject q = mtopData(r);
        JsonObject data = new JsonObject();
        for (JsonObject g : store.goods) {
            String seller = s(q, "sellerId");
            if (data.size() == 0 && d(g, "couponValue") > 0 && s(g, "couponActivityId").equals(s(q, "activityId"))
                    && (s(g, "shopId").equals(seller) || s(store.shopOf(g), "sellerId").equals(seller))) {
                JsonObject result = new JsonObject();
                result.add("amount", g.get("couponValue"));
                result.add("startFee", g.get("couponCondition"));
                result.add("effectiveStartTime", g.get("couponStartTime"));
                result.add("effectiveEndTime", g.get("couponEndTime"));
                data.add("result", result);
            }
        }
        return mtop("mtop.alimama.union.hsf.coupon.get", "1.0", data);
    }

    // ---- the goods-info services

    static Resp taoquanbaDesc(Req r) {
        JsonObject g = store.goodsById.get(r.p("itemid"));
        if (g == null) {
            return json(wrap("msg", new JsonObject()));
        }
        JsonObject shop = store.shopOf(g);
        JsonObject s = new JsonObject();
        s.add("sid", shop.get("sellerId"));
        s.add("title", shop.get("shopName"));
        s.add("pic_path", shop.get("shopLogo"));
        s.add("shopUrl", shop.get("shopUrl"));
        s.add("item_score", shop.get("dsrScore"));
        s.add("service_score", shop.get("serviceScore"));
        s.add("delivery_score", shop.get("shipScore"));
        JsonArray descList = new JsonArray();
        for (JsonElement e : pics(g)) {
            JsonObject p = new JsonObject();
            p.add("url", e.getAsJsonObject().get("img"));
            p.add("w", e.getAsJsonObject().get("width"));
            p.add("h", e.getAsJsonObject().get("height"));
            descList.add(p);
        }
        JsonObject msg = new JsonObject();
        msg.add("sell", wrap("shop_get_response", wrap("shop", s)));
        msg.add("desc", wrap("desc_list", descList));
        return json(wrap("msg", msg));
    }

    static Resp ffquanPics(Req r) {
        JsonObject g = store.goodsById.get(r.p("goodsId"));
        // this service sends the picture list as a JSON string
        return json(wrap("data", new com.google.gson.JsonPrimitive(g == null ? "" : GSON.toJson(pics(g)))));
    }

    static Resp fenxiangWords(Req r) {
        JsonArray list = new JsonArray();
        List<String> words = store.suggestions(r.p("keywords"));
        for (String w : words) {
            list.add(w);
        }
        return json(wrap("data", wrap("list", list)));
    }

    static Resp tkjidi(Req r) {
        JsonObject g = store.goodsById.get(r.p("taobao_id"));
        JsonObject o = new JsonObject();
        o.addProperty("status", g == null ? 404 : 200);
        JsonObject info = new JsonObject();
        if (g != null) {
            info.add("taobao_id", g.get("itemId"));
            info.add("guid_content", g.get("description"));
            info.add("video_url", g.get("videoUrl"));
            info.addProperty("couponLink", Store.couponUrl(g));
            info.add("quan_fee", g.get("couponValue"));
            info.add("shoujia", g.get("couponCondition"));
            info.addProperty("coupon_time_end", s(g, "couponEndTime").split(" ")[0]);
        }
        o.add("data", wrap("goodsInfo", info));
        return json(o);
    }
}
