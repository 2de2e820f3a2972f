/*
 * Server replacement for the app's server and the outside HTTP services, which can't be had here.
 * This file answers the app's own server for settings, areas, goods lists, search, detail,
 * categories, specials, shops and the "haodanku" lists, all from data.json.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.Store.d;
import static stubserver.Store.s;
import static stubserver.StubServer.*;

class GoodsRoutes {

    static void register() {
        route("own", "/api/common/preloadlist", GoodsRoutes::preload);
        route("own", "/api/common/autoUpdate", GoodsRoutes::autoUpdate);
        route("own", "/api/common/arealist", GoodsRoutes::areas);
        route("own", "/api/daogouCommon/init", GoodsRoutes::init);
        route("own", "/api/daogouCommon/hotWords", GoodsRoutes::hotWords);
        route("own", "/api/daogouGoods/goodsList", r -> goodsPage(r, filter(r, store.goods), new JsonObject()));
        route("own", "/api/daogouGoods/goodsSearchV3", GoodsRoutes::search);
        route("own", "/api/daogouGoods/goodsDetailV3", GoodsRoutes::detail);
        route("own", "/api/daogouGoods/virtualCategoryList", r -> ok(store.data.get("categories")));
        route("own", "/api/daogouGoods/virtualCategoryGoodsList", GoodsRoutes::categoryGoods);
        route("own", "/api/daogouGoods/specialList", GoodsRoutes::specials);
        route("own", "/api/daogouGoods/specialGoodsList", GoodsRoutes::specialGoods);
        route("own", "/api/daogouGoods/shopGoodsList", GoodsRoutes::shopGoods);
        route("own", "/api/daogouCommon/selectedItem", GoodsRoutes::selectedItems);
        route("own", "/api/daogouCommon/subjectHot", GoodsRoutes::subjects);
    }

    /**
     * The settings for every channel, then those given for the app's channel only (a later entry
     * of the same key wins in the app).
     */
    static Resp preload(Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : store.data.getAsJsonArray("preload")) {
            String channel = s(e.getAsJsonObject(), "channel");
            if (channel.isEmpty() || channel.equals(r.p("channel"))) {
                JsonObject o = e.getAsJsonObject().deepCopy();
                o.remove("channel");
                out.add(o);
            }
        }
        return ok(out);
    }

    static Resp autoUpdate(Req r) {
        JsonObject release = null;
        for (JsonElement e : store.data.getAsJsonArray("releases")) {
            String channel = s(e.getAsJsonObject(), "channel");
            if (channel.equals(r.p("channel")) || (release == null && channel.equals("default"))) {
                release = e.getAsJsonObject();
            }
        }
        if (release == null) {
            return fail(1, "暂无更新");
        }
        JsonObject o = release.deepCopy();
        o.remove("channel");
        o.remove("file");
        o.addProperty("downloadUrl", "{base}/download/" + s(release, "file"));
        return ok(o);
    }

    static Resp areas(Req r) {
        int parentId = Math.max(0, r.intParam("parentId", 0));
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : store.data.getAsJsonArray("areas")) {
            if (e.getAsJsonObject().get("parentId").getAsInt() == parentId) {
                JsonObject a = new JsonObject();
                a.add("id", e.getAsJsonObject().get("id"));
                a.add("areaname", e.getAsJsonObject().get("areaname"));
                list.add(a);
            }
        }
        list.sort(Comparator.comparingInt(a -> a.get("id").getAsInt()));
        return ok(Store.array(list));
    }

    // ---- the list engine shared by every goods list

    static List<JsonObject> filter(Req r, Collection<JsonObject> pool) {
        boolean coupon = r.p("hasCoupon").equals("1") || r.p("goodsType").equals("coupon");
        boolean tmall = r.p("isTmall").equals("1");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject g : pool) {
            if (d(g, "state") == 1 && (!coupon || d(g, "couponValue") > 0) && (!tmall || s(store.shopOf(g), "shopType").equals("天猫"))) {
                out.add(g);
            }
        }
        return out;
    }

    /**
     * Sorts by a tag of the sortTabList this server sends; "" keeps the data order.
     */
    static void sort(List<JsonObject> list, String sortType) {
        Comparator<JsonObject> c = null;
        switch (sortType) {
            case "sales":
                c = Comparator.comparingDouble((JsonObject g) -> d(g, "saleQty")).reversed();
                break;
            case "new":
                c = Comparator.comparing((JsonObject g) -> s(g, "createAt")).reversed();
                break;
            case "coupon":
                c = Comparator.comparingDouble((JsonObject g) -> d(g, "couponValue")).reversed();
                break;
            case "price_asc":
                c = Comparator.comparingDouble(GoodsRoutes::finalPrice);
                break;
            case "price_desc":
                c = Comparator.comparingDouble(GoodsRoutes::finalPrice).reversed();
                break;
            default:
        }
        if (c != null) {
            list.sort(c);
        }
    }

    static double finalPrice(JsonObject g) {
        return Math.round((d(g, "salePrice") - d(g, "couponValue")) * 100) / 100.0;
    }

    /**
     * One page of goods in data, and in extra the sort tabs, click mode, ranking badge count and
     * page total, plus the given extra keys; with no extra keys given (null), no extra.
     */
    static Resp goodsPage(Req r, List<JsonObject> list, JsonObject more) {
        sort(list, r.p("sortType"));
        JsonArray page = new JsonArray();
        for (JsonObject g : Store.page(list, r)) {
            page.add(store.goodsOut(g));
        }
        JsonObject extra = new JsonObject();
        extra.add("sortTabList", store.data.get("sortTabList"));
        for (Map.Entry<String, JsonElement> e : store.data.getAsJsonObject("listConfig").entrySet()) {
            extra.add(e.getKey(), e.getValue());
        }
        extra.addProperty("totalPage", (list.size() + Store.count(r) - 1) / Store.count(r));
        if (more == null) {
            return reply(0, "", page, null);
        }
        for (Map.Entry<String, JsonElement> e : more.entrySet()) {
            extra.add(e.getKey(), e.getValue());
        }
        return reply(0, "", page, extra);
    }

    /**
     * The home feed: the first page brings the home headers and the list settings in extra, later
     * pages the goods alone.
     */
    static Resp init(Req r) {
        if (r.intParam("page", 1) > 1) {
            return goodsPage(r, filter(r, store.goods), null);
        }
        JsonObject more = store.data.getAsJsonObject("home").deepCopy();
        JsonArray categoryList = new JsonArray();
        for (JsonElement e : store.data.getAsJsonArray("categories")) {
            JsonObject c = new JsonObject();
            c.add("categoryId", e.getAsJsonObject().get("categoryId"));
            c.add("categoryName", e.getAsJsonObject().get("categoryName"));
            c.add("logo", e.getAsJsonObject().get("logo"));
            categoryList.add(c);
        }
        more.add("categoryList", categoryList);
        return goodsPage(r, filter(r, store.goods), more);
    }

    /**
     * Hot words: the keywords searched most, then the data file's words.
     */
    static Resp hotWords(Req r) {
        List<Map.Entry<String, Integer>> searched = new ArrayList<>(store.st.searches.entrySet());
        searched.sort((a, b) -> b.getValue() - a.getValue());
        Set<String> words = new LinkedHashSet<>();
        for (Map.Entry<String, Integer> e : searched) {
            words.add(e.getKey());
        }
        for (String w : s(store.data, "hotWords").split(";")) {
            words.add(w);
        }
        List<String> top = new ArrayList<>(words).subList(0, Math.min(10, words.size()));
        JsonObject o = new JsonObject();
        o.addProperty("hotWords", String.join(";", top));
        o.add("hotActions", store.data.get("hotActions"));
        o.add("smallBannerList", store.data.get("searchBannerList"));
        return ok(o);
    }

    static Resp search(Req r) {
        String keyword = r.p("searchInfo").trim();
        if (!keyword.isEmpty() && r.intParam("page", 1) <= 1) {
            Integer n = store.st.searches.get(keyword);
            store.st.searches.put(keyword, n == null ? 1 : n + 1);
        }
        List<JsonObject> list = filter(r, store.search(keyword));
        // rows from the union search ("alimama") follow this server's own goods
        list.sort(Comparator.comparing((JsonObject g) -> s(g, "itemFrom").equals("alimama")));
        sort(list, r.p("sortType"));
        String mamaBegin = "";
        for (JsonObject g : list) {
            if (s(g, "itemFrom").equals("alimama")) {
                mamaBegin = s(g, "itemId");
                break;
            }
        }
        JsonObject more = new JsonObject();
        more.addProperty("mamaBeginItemId", mamaBegin);
        return goodsPage(r, list, more);
    }

    static Resp detail(Req r) {
        JsonObject g = store.goodsById.get(r.p("itemId"));
        if (g == null) {
            return fail(1, "商品不存在");
        }
        String top = store.topCategory(s(g, "categoryId"));
        JsonArray recommend = new JsonArray();
        for (JsonObject other : store.goods) {
            if (other != g && d(other, "state") == 1 && store.topCategory(s(other, "categoryId")).equals(top) && recommend.size() < 8) {
                recommend.add(store.goodsOut(other));
            }
        }
        JsonObject extra = new JsonObject();
        extra.add("recommendGoodsList", recommend);
        // The detail carries no video: the page takes it from the goods' extra info (shop-api)
        JsonObject out = store.goodsOut(g);
        out.remove("videoUrl");
        return reply(0, "", out, extra);
    }

    static Resp categoryGoods(Req r) {
        String id = r.p("categoryId");
        Set<String> ids = new LinkedHashSet<>();
        ids.add(id);
        JsonObject more = new JsonObject();
        for (JsonElement e : store.data.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            if (s(c, "categoryId").equals(id)) {
                for (JsonElement sub : c.getAsJsonArray("subList")) {
                    ids.add(s(sub.getAsJsonObject(), "categoryId"));
                }
                more.add("topBannerList", c.get("topBannerList"));
                more.add("categoryList", c.get("subList"));
            }
        }
        List<JsonObject> pool = new ArrayList<>();
        for (JsonObject g : store.goods) {
            if (ids.contains(s(g, "categoryId"))) {
                pool.add(g);
            }
        }
        return goodsPage(r, filter(r, pool), more);
    }

    static JsonObject special(String specialId) {
        for (JsonElement e : store.data.getAsJsonArray("specials")) {
            if (s(e.getAsJsonObject(), "specialId").equals(specialId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject specialOut(JsonObject sp) {
        JsonObject o = sp.deepCopy();
        o.remove("itemIds");
        o.remove("tabs");
        return o;
    }

    static Resp specials(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : store.data.getAsJsonArray("specials")) {
            list.add(specialOut(e.getAsJsonObject()));
        }
        return ok(Store.array(Store.page(list, r)));
    }

    /**
     * Goods of a special; a tab narrows them to the category the tab names.
     */
    static Resp specialGoods(Req r) {
        JsonObject sp = special(r.p("specialId"));
        if (sp == null) {
            return fail(1, "专题不存在");
        }
        String tab = r.p("specialTab");
        List<JsonObject> pool = new ArrayList<>();
        for (JsonElement id : sp.getAsJsonArray("itemIds")) {
            JsonObject g = store.goodsById.get(id.getAsString());
            if (g != null && (tab.isEmpty() || tab.equals("null") || s(g, "categoryId").equals(tab) || store.topCategory(s(g, "categoryId")).equals(tab))) {
                pool.add(g);
            }
        }
        JsonArray tabs = new JsonArray();
        for (JsonElement t : sp.getAsJsonArray("tabs")) {
            JsonObject o = new JsonObject();
            o.addProperty("id", s(sp, "specialId"));
            o.add("tab", t.getAsJsonObject().get("tab"));
            o.add("text", t.getAsJsonObject().get("text"));
            tabs.add(o);
        }
        JsonObject more = new JsonObject();
        more.add("specialInfo", specialOut(sp));
        more.add("specialTabList", tabs);
        return goodsPage(r, filter(r, pool), more);
    }

    static Resp shopGoods(Req r) {
        List<JsonObject> pool = new ArrayList<>();
        for (JsonObject g : store.goods) {
            if (s(g, "shopId").equals(r.p("shopId")) || s(store.shopOf(g), "sellerId").equals(r.p("shopId"))) {
                pool.add(g);
            }
        }
        return goodsPage(r, filter(r, pool), new JsonObject());
    }

    /**
     * The "selected" posts: each a goods in the haodanku field names with its copy text, and with
     * the post's own pictures where the data gives them. The app reads the page from extra, so it
     * goes in data and extra alike.
     */
    static Resp selectedItems(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : store.data.getAsJsonObject("haodanku").getAsJsonArray("selected")) {
            JsonObject entry = e.getAsJsonObject();
            JsonObject g = store.goodsById.get(s(entry, "itemId"));
            if (g != null) {
                JsonObject o = store.haodanku(g);
                o.add("copy_content", entry.get("copy_content"));
                o.add("share_times", entry.get("share_times"));
                o.addProperty("add_time", Store.epochSeconds(s(entry, "add_time")));
                if (entry.has("itempic")) {
                    o.add("itempic", entry.get("itempic"));
                }
                list.add(o);
            }
        }
        JsonArray page = Store.array(Store.page(list, r));
        return reply(0, "", page, page);
    }

    static Resp subjects(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : store.data.getAsJsonObject("haodanku").getAsJsonArray("subjects")) {
            JsonObject entry = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("addtime", Store.epochSeconds(s(entry, "addtime")));
            o.add("share_times", entry.get("share_times"));
            o.add("name", entry.get("name"));
            o.add("copy_text", entry.get("copy_text"));
            JsonArray items = new JsonArray();
            for (JsonElement id : entry.getAsJsonArray("itemIds")) {
                JsonObject g = store.goodsById.get(id.getAsString());
                if (g != null) {
                    items.add(store.haodanku(g));
                }
            }
            o.add("item_data", items);
            list.add(o);
        }
        return ok(Store.array(Store.page(list, r)));
    }
}
