/*
 * Server replacement for the app's server and the outside HTTP services, which can't be had here.
 * This file holds its data (read from data.json) and what the app sends (kept in memory, and
 * saved to a state file when one is given), with the lookups the routes share.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.GSON;

class Store {

    static final String TIME = "yyyy-MM-dd HH:mm:ss";
    private static final SecureRandom RANDOM = new SecureRandom();

    final JsonObject data;
    final List<JsonObject> goods = new ArrayList<>();
    final Map<String, JsonObject> goodsById = new LinkedHashMap<>();
    final Map<String, JsonObject> shops = new LinkedHashMap<>();
    final File stateFile;
    final File filesDir;
    State st;

    static class State {
        List<User> users = new ArrayList<>();
        Map<String, String> tokens = new LinkedHashMap<>();
        List<Address> addresses = new ArrayList<>();
        List<Post> posts = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
        List<String> upvotes = new ArrayList<>();
        List<JsonObject> reports = new ArrayList<>();
        List<Feedback> feedback = new ArrayList<>();
        Map<String, JsonObject> shareTokens = new LinkedHashMap<>();
        Map<String, String> shortUrls = new LinkedHashMap<>();
        Map<String, JsonObject> taoTokens = new LinkedHashMap<>();
        Map<String, Partner> partners = new LinkedHashMap<>();
        Map<String, Upload> uploads = new LinkedHashMap<>();
        List<JsonObject> pushes = new ArrayList<>();
        Map<String, Integer> searches = new LinkedHashMap<>();
        Map<String, Integer> clicks = new LinkedHashMap<>();
        long nextId = 100000;
    }

    static class User {
        String userId;
        String account;
        String salt;
        String pwdHash;
        String nickName;
        String avatar;
        int gender;
        String signature;
        String phone;
        String masterId;
        double redMoney;
        List<String> socials = new ArrayList<>();
        String createAt;
    }

    static class Address {
        String addressId;
        String userId;
        int addressType;
        String title;
        String name;
        String phone;
        String province;
        String city;
        String county;
        String address;
    }

    static class Post {
        String postId;
        String circleId;
        String userId;
        String postTitle;
        JsonArray postContent;
        List<String> bizIds = new ArrayList<>();
        String type;
        String action;
        String args;
        String createAt;
        int upvoteQty;
        int replyQty;
    }

    static class Comment {
        String commentId;
        String postId;
        String userId;
        JsonArray commentContent;
        String createAt;
    }

    static class Feedback {
        long id;
        String parentId;
        String deviceToken;
        String userId;
        String tag;
        String content;
        String contactInfo;
        List<String> images = new ArrayList<>();
        String createAt;
    }

    static class Partner {
        String pid = "";
        String relation_id = "";
        double commissionRate;
        String authAt;
    }

    static class Upload {
        String pathType;
        String ext;
        String userId;
        boolean done;
        String contentType;
        transient byte[] bytes;
    }

    private Store(JsonObject data, File stateFile, File filesDir) {
        this.data = data;
        this.stateFile = stateFile;
        this.filesDir = filesDir;
        for (JsonElement e : data.getAsJsonArray("shops")) {
            shops.put(s(e.getAsJsonObject(), "shopId"), e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("goods")) {
            goods.add(e.getAsJsonObject());
            goodsById.put(s(e.getAsJsonObject(), "itemId"), e.getAsJsonObject());
        }
    }

    static Store load(File dataFile, String statePath) throws Exception {
        JsonObject data = GSON.fromJson(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8), JsonObject.class);
        File stateFile = statePath == null || statePath.isEmpty() ? null : new File(statePath);
        Store store = new Store(data, stateFile, new File(dataFile.getAbsoluteFile().getParentFile(), "files"));
        if (stateFile != null && stateFile.isFile()) {
            store.st = GSON.fromJson(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8), State.class);
        } else {
            // first start: the seed users, posts, comments and partners of the data file
            store.st = new State();
            for (JsonElement e : data.getAsJsonArray("users")) {
                store.st.users.add(GSON.fromJson(e, User.class));
            }
            for (JsonElement e : data.getAsJsonArray("posts")) {
                store.st.posts.add(GSON.fromJson(e, Post.class));
            }
            for (JsonElement e : data.getAsJsonArray("comments")) {
                store.st.comments.add(GSON.fromJson(e, Comment.class));
            }
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("partners").entrySet()) {
                store.st.partners.put(e.getKey(), GSON.fromJson(e.getValue(), Partner.class));
            }
        }
        return store;
    }

    private String saved;

    /**
     * Writes the state file (when one is given) if the state changed.
     */
    void save() throws Exception {
        if (stateFile != null) {
            String json = GSON.toJson(st);
            if (!json.equals(saved)) {
                Files.write(stateFile.toPath(), json.getBytes(StandardCharsets.UTF_8));
                saved = json;
            }
        }
    }

    File uploadFile(String key) {
        return stateFile == null ? null : new File(stateFile.getPath() + ".files", key);
    }

    String nextId() {
        return String.valueOf(st.nextId++);
    }

    static String now() {
        return new SimpleDateFormat(TIME).format(new Date());
    }

    static long epochSeconds(String time) {
        try {
            return new SimpleDateFormat(TIME).parse(time).getTime() / 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    static String random(int length, String alphabet) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    static final String ALNUM = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    static final String HEX = "0123456789abcdef";

    static String sha256(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static String s(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static double d(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0;
    }

    static boolean isHttp(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * Requested page of a list: page from 1, count clamped to 1..100 (20 when absent or below 1).
     */
    static <T> List<T> page(List<T> all, StubServer.Req r) {
        int count = count(r);
        int from = (Math.max(1, r.intParam("page", 1)) - 1) * count;
        return from >= all.size() ? new ArrayList<T>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + count)));
    }

    static int count(StubServer.Req r) {
        int count = r.intParam("count", 20);
        return count < 1 ? 20 : Math.min(count, 100);
    }

    static JsonArray array(List<? extends JsonElement> list) {
        JsonArray a = new JsonArray();
        for (JsonElement e : list) {
            a.add(e);
        }
        return a;
    }

    // ---- goods

    JsonObject shopOf(JsonObject g) {
        JsonObject shop = shops.get(s(g, "shopId"));
        return shop == null ? new JsonObject() : shop;
    }

    static String buyUrl(JsonObject g) {
        return "https://item.taobao.com/item.htm?id=" + s(g, "itemId");
    }

    static String couponUrl(JsonObject g) {
        return d(g, "couponValue") > 0 ? "https://uland.taobao.com/coupon/edetail?activityId=" + s(g, "couponActivityId") + "&itemId=" + s(g, "itemId") : "";
    }

    /**
     * A goods as the app's Goods model reads it: shop name and market type from its shop, and the
     * buy (item) and coupon links, on the Taobao hosts this server answers.
     */
    JsonObject goodsOut(JsonObject g) {
        JsonObject o = g.deepCopy();
        o.remove("detailPics");
        o.remove("categoryId");
        o.addProperty("shopName", s(shopOf(g), "shopName"));
        o.addProperty("itemMarketType", s(shopOf(g), "shopType"));
        o.addProperty("click_url", buyUrl(g));
        o.addProperty("coupon_click_url", couponUrl(g));
        o.addProperty("couponUrl", couponUrl(g));
        return o;
    }

    /**
     * A goods in the field names of the "haodanku" lists (times in epoch seconds).
     */
    JsonObject haodanku(JsonObject g) {
        JsonObject o = new JsonObject();
        o.addProperty("itemid", s(g, "itemId"));
        o.addProperty("itemtitle", s(g, "goodsName"));
        o.add("itempic", g.get("img").deepCopy());
        o.addProperty("shopid", s(g, "shopId"));
        o.addProperty("shopname", s(shopOf(g), "shopName"));
        o.addProperty("shoptype", "天猫".equals(s(shopOf(g), "shopType")) ? "B" : "C");
        o.addProperty("itemprice", d(g, "salePrice"));
        o.addProperty("itemsale", (int) d(g, "saleQty"));
        o.addProperty("couponmoney", d(g, "couponValue"));
        o.addProperty("couponexplain", d(g, "couponValue") > 0 ? "满" + num(d(g, "couponCondition")) + "元减" + num(d(g, "couponValue")) + "元" : "");
        o.addProperty("couponstarttime", epochSeconds(s(g, "couponStartTime")));
        o.addProperty("couponendtime", epochSeconds(s(g, "couponEndTime")));
        o.addProperty("couponurl", couponUrl(g));
        o.addProperty("tkrates", d(g, "fanLiPercent"));
        o.addProperty("dy_video_url", s(g, "videoUrl"));
        return o;
    }

    static String money(double v) {
        return String.format(java.util.Locale.US, "%.2f", v);
    }

    static String num(double v) {
        return java.math.BigDecimal.valueOf(Math.round(v * 100) / 100.0).stripTrailingZeros().toPlainString();
    }

    String topCategory(String categoryId) {
        for (JsonElement c : data.getAsJsonArray("categories")) {
            for (JsonElement sub : c.getAsJsonObject().getAsJsonArray("subList")) {
                if (s(sub.getAsJsonObject(), "categoryId").equals(categoryId)) {
                    return s(c.getAsJsonObject(), "categoryId");
                }
            }
        }
        return categoryId;
    }

    /**
     * Goods whose name (first) or shop name contains the keyword, ignoring case.
     */
    List<JsonObject> search(String keyword) {
        List<JsonObject> byName = new ArrayList<>();
        List<JsonObject> byShop = new ArrayList<>();
        String kw = keyword.trim().toLowerCase();
        for (JsonObject g : goods) {
            if (kw.isEmpty()) {
                continue;
            }
            if (s(g, "goodsName").toLowerCase().contains(kw)) {
                byName.add(g);
            } else if (s(shopOf(g), "shopName").toLowerCase().contains(kw)) {
                byShop.add(g);
            }
        }
        byName.addAll(byShop);
        return byName;
    }

    /**
     * Suggestions for a keyword: searched keywords, then goods names, that contain it.
     */
    List<String> suggestions(String keyword) {
        List<String> out = new ArrayList<>();
        String kw = keyword.trim().toLowerCase();
        List<String> candidates = new ArrayList<>(st.searches.keySet());
        for (JsonObject g : goods) {
            candidates.add(s(g, "goodsName"));
        }
        for (String c : candidates) {
            if (!kw.isEmpty() && c.toLowerCase().contains(kw) && !out.contains(c) && out.size() < 10) {
                out.add(c);
            }
        }
        return out;
    }

    // ---- users and login

    User userById(String userId) {
        for (User u : st.users) {
            if (u.userId.equals(userId)) {
                return u;
            }
        }
        return null;
    }

    /**
     * The user of the request's "token" cookie, or null.
     */
    User loginUser(StubServer.Req r) {
        String userId = st.tokens.get(r.cookies.get("token"));
        return userId == null ? null : userById(userId);
    }

    String newToken(User u) {
        String token = random(32, HEX);
        st.tokens.put(token, u.userId);
        return token;
    }

    static String hashPassword(String salt, String pwd) throws Exception {
        return sha256(salt + ":" + pwd);
    }

    User createUser(String account, String pwd, String nickName) throws Exception {
        User u = new User();
        u.userId = nextId();
        u.account = account;
        if (!pwd.isEmpty()) {
            u.salt = random(8, HEX);
            u.pwdHash = hashPassword(u.salt, pwd);
        }
        u.nickName = nickName.isEmpty() ? "用户" + u.userId : nickName;
        u.avatar = "{base}/img/avatar/" + u.userId + "-200x200.png";
        u.signature = "";
        u.phone = "";
        u.masterId = "0";
        u.createAt = now();
        st.users.add(u);
        return u;
    }

    /**
     * The user as the app's UserBase reads it; token only for the user's own replies.
     */
    static JsonObject userOut(User u, String token) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.userId);
        if (token != null) {
            o.addProperty("token", token);
            o.addProperty("phone", u.phone);
            o.addProperty("lpwd", u.pwdHash == null ? "0" : "1");
            o.addProperty("redMoney", u.redMoney);
        }
        o.addProperty("nickName", u.nickName);
        o.addProperty("avatar", u.avatar);
        o.addProperty("gender", u.gender);
        o.addProperty("signature", u.signature);
        o.addProperty("masterId", u.masterId);
        return o;
    }
}
