/*
 * Server replacement for the app's server and the outside HTTP services, which can't be had here.
 * This file serves the web pages the app opens: account pages (their forms change the stored
 * user, then lead to "?target=close", which closes the app's web screen), partner pages, shared
 * post, goods and search pages, buy pages (on the Taobao item and coupon hosts), and the pages on
 * the example hosts fixed in the code.
 * Links of the form "?type=class&action=<activity>&..." open a screen of the app.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static stubserver.Store.d;
import static stubserver.Store.s;
import static stubserver.StubServer.*;

/**
 * Builds its HTML through page(), which escapes the title and wraps the body; the account routes
 * show a form on GET and on POST check the input, change the logged-in user from store.loginUser
 * or create one, then redirect to the same path with target=close, while the other routes render
 * goods, shops, posts and partner data read from the store, and the buy page also adds one click
 * per visit to store.st.clicks.
 */
class Pages {

    static final String GOODS_DETAIL = "cn.drabevex.dailycoupon.ui.goods.GoodsDetailActivity";

    static void register() {
        route("own", "/user/infoUpdate", Pages::infoUpdate);
        route("own", "/user/signUp", Pages::signUp);
        route("own", "/user/pwdUpdate", Pages::pwdUpdate);
        route("own", "/user/phoneBind", Pages::phoneBind);
        route("own", "/user/masterAdd", Pages::masterAdd);
        route("own", "/user/qqLogin", Pages::qqLogin);
        for (Map.Entry<String, JsonElement> e : store.data.getAsJsonObject("pages").entrySet()) {
            JsonObject p = e.getValue().getAsJsonObject();
            route("own", e.getKey(), r -> page(s(p, "title"), s(p, "html")));
        }
        route("own", "/daogou/partner", Pages::partner);
        route("own", "/daogou/partnerWithdraw", Pages::partnerWithdraw);
        route("own", "/daogou/partnerOrderList", Pages::partnerOrders);
        route("own", "/daogou/partnerFansList", Pages::partnerFans);
        route("own", "/circle/postDetail", Pages::post);
        route("own", "/share/", Pages::share);
        route("share-host.example", "/", Pages::share);
        route("item.taobao.com", "/item.htm", Pages::buy);
        route("uland.taobao.com", "/coupon/edetail", Pages::buy);
        route("own", "/shop/", r -> shop(r.path.substring("/shop/".length())));
        route("own", "/activity/", Pages::activity);
        route("coupon.example", "/daogou/hdkFastBuy", Pages::fastBuy);
        route("coupon.example", "/daogou/hdkBrandContentList", r -> brands(false));
        route("coupon.example", "/daogou/hdkBrandInfoList", r -> brands(true));
        route("coupon.example", "/daogou/hdkBrandGoodsList", r -> shop(r.p("id")));
        route("coupon-portal.example", "/daogou/partnerApply", Pages::partnerApply);
        route("coupons.example", "/daogou/partnerApply", Pages::partnerApply);
        route("shop.example", "/daogou/partnerTaobaoAuth", Pages::taobaoAuth);
    }

    static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String enc(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }

    static Resp page(String title, String body) {
        return text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title) + "</title></head>"
                + "<body><h3>" + esc(title) + "</h3>" + body + "</body></html>");
    }

    static String goodsLink(JsonObject g) {
        return "?type=class&action=" + GOODS_DETAIL + "&itemId=" + s(g, "itemId");
    }

    static String goodsList(List<JsonObject> goods) {
        StringBuilder sb = new StringBuilder("<ul>");
        for (JsonObject g : goods) {
            sb.append("<li><a href=\"").append(goodsLink(g)).append("\"><img src=\"").append(g.getAsJsonArray("img").get(0).getAsString())
                    .append("\" width=\"80\" height=\"80\"> ").append(esc(s(g, "goodsName"))).append("</a> 券后￥")
                    .append(Store.num(GoodsRoutes.finalPrice(g))).append(d(g, "couponValue") > 0 ? "（券￥" + Store.num(d(g, "couponValue")) + "）" : "")
                    .append("</li>");
        }
        return sb.append("</ul>").toString();
    }

    // ---- account pages: a form, posted back to the same path

    static Resp form(Req r, String title, String message, String[][] fields) {
        StringBuilder sb = new StringBuilder();
        if (message != null) {
            sb.append("<p style=\"color:#e53935\">").append(esc(message)).append("</p>");
        }
        sb.append("<form method=\"post\" action=\"").append(r.path).append("\">");
        for (String[] f : fields) {
            if (f[2].equals("hidden")) {
                sb.append("<input type=\"hidden\" name=\"").append(f[0]).append("\" value=\"").append(esc(f[3])).append("\">");
            } else {
                sb.append("<p><label>").append(esc(f[1])).append(" <input type=\"").append(f[2]).append("\" name=\"").append(f[0])
                        .append("\" value=\"").append(esc(f[3])).append("\"></label></p>");
            }
        }
        return page(title, sb.append("<p><button type=\"submit\">提交</button></p></form>").toString());
    }

    static Resp closed(Req r) {
        return page("已完成", "<p>已保存，请返回应用。</p>");
    }

    static Resp loginFirst() {
        return page("请先登录", "<p><a href=\"?type=class&action=cn.drabevex.android.user.UserLoginActivity\">登录</a>后再操作。</p>");
    }

    /**
     * Nickname or signature (url_user_info_update?title=&key=&content=).
     */
    static Resp infoUpdate(Req r) throws Exception {
        if (r.p("target").equals("close")) {
            return closed(r);
        }
        Store.User u = store.loginUser(r);
        if (u == null) {
            return loginFirst();
        }
        String key = r.p("key");
        String title = r.p("title").isEmpty() ? "修改资料" : r.p("title");
        String[][] fields = {{"key", "", "hidden", key}, {"title", "", "hidden", title}, {"content", key.equals("signature") ? "签名" : "昵称", "text", r.p("content")}};
        if (!r.method.equals("POST")) {
            return form(r, title, null, fields);
        }
        String error = key.equals("nickName") || key.equals("signature") ? UserRoutes.setField(u, key, r.p("content")) : "没有可修改的内容";
        return error != null ? form(r, title, error, fields) : redirect(r.path + "?target=close&key=" + enc(key) + "&content=" + enc(r.p("content").trim()));
    }

    static Resp signUp(Req r) throws Exception {
        if (r.p("target").equals("close")) {
            return closed(r);
        }
        String[][] fields = {{"phone", "手机号", "text", r.p("phone")}, {"pwd", "密码（至少8位）", "password", ""}, {"nickName", "昵称", "text", r.p("nickName")}};
        if (!r.method.equals("POST")) {
            return form(r, "注册", null, fields);
        }
        String phone = r.p("phone").trim();
        String error = !phone.matches("1\\d{10}") ? "请填写正确的手机号码" : r.p("pwd").length() < 8 ? "密码至少8位" : phoneTaken(phone, null) ? "该手机号已注册" : null;
        if (error != null) {
            return form(r, "注册", error, fields);
        }
        Store.User u = store.createUser(phone, r.p("pwd"), r.p("nickName").trim().length() > 20 ? "" : r.p("nickName").trim());
        u.phone = phone;
        String token = store.newToken(u);
        return redirect(r.path + "?target=close").header("Set-Cookie", "token=" + token + "; Path=/").header("Set-Cookie", "userId=" + u.userId + "; Path=/");
    }

    static boolean phoneTaken(String phone, Store.User except) {
        for (Store.User u : store.st.users) {
            if (u != except && (phone.equals(u.phone) || phone.equals(u.account))) {
                return true;
            }
        }
        return false;
    }

    static Resp pwdUpdate(Req r) throws Exception {
        if (r.p("target").equals("close")) {
            return closed(r);
        }
        Store.User u = store.loginUser(r);
        if (u == null) {
            return loginFirst();
        }
        String[][] fields = u.pwdHash == null ? new String[][]{{"pwd", "新密码（至少8位）", "password", ""}}
                : new String[][]{{"oldPwd", "原密码", "password", ""}, {"pwd", "新密码（至少8位）", "password", ""}};
        if (!r.method.equals("POST")) {
            return form(r, "修改密码", null, fields);
        }
        if (u.pwdHash != null && !u.pwdHash.equals(Store.hashPassword(u.salt, r.p("oldPwd")))) {
            return form(r, "修改密码", "原密码不正确", fields);
        }
        if (r.p("pwd").length() < 8) {
            return form(r, "修改密码", "密码至少8位", fields);
        }
        u.salt = Store.random(8, Store.HEX);
        u.pwdHash = Store.hashPassword(u.salt, r.p("pwd"));
        return redirect(r.path + "?target=close");
    }

    static Resp phoneBind(Req r) {
        if (r.p("target").equals("close")) {
            return closed(r);
        }
        Store.User u = store.loginUser(r);
        if (u == null) {
            return loginFirst();
        }
        String[][] fields = {{"phone", "手机号", "text", u.phone}};
        if (!r.method.equals("POST")) {
            return form(r, "绑定手机", null, fields);
        }
        String phone = r.p("phone").trim();
        String error = !phone.matches("1\\d{10}") ? "请填写正确的手机号码" : phoneTaken(phone, u) ? "该手机号已被绑定" : null;
        if (error != null) {
            return form(r, "绑定手机", error, fields);
        }
        u.phone = phone;
        return redirect(r.path + "?target=close");
    }

    static Resp masterAdd(Req r) {
        if (r.p("target").equals("close")) {
            return closed(r);
        }
        Store.User u = store.loginUser(r);
        if (u == null) {
            return loginFirst();
        }
        String[][] fields = {{"masterId", "邀请人ID", "text", ""}};
        if (!r.method.equals("POST")) {
            return form(r, "填写邀请人", null, fields);
        }
        String masterId = r.p("masterId").trim();
        String error = !u.masterId.isEmpty() && !u.masterId.equals("0") ? "已填写过邀请人"
                : store.userById(masterId) == null || masterId.equals(u.userId) ? "邀请人不存在" : null;
        if (error != null) {
            return form(r, "填写邀请人", error, fields);
        }
        u.masterId = masterId;
        return redirect(r.path + "?target=close");
    }

    /**
     * QQ login on the web (url_login_qq_web): the QQ number stands for the QQ account. Its user is
     * found, or created as by socialLogin, and gets the login cookies before "?target=close".
     */
    static Resp qqLogin(Req r) throws Exception {
        if (r.p("target").equals("close")) {
            return closed(r);
        }
        String[][] fields = {{"qq", "QQ号", "text", r.p("qq")}};
        if (!r.method.equals("POST")) {
            return form(r, "QQ登录", null, fields);
        }
        String social = "QQ:" + r.p("qq").trim();
        if (!r.p("qq").trim().matches("[1-9]\\d{4,11}")) {
            return form(r, "QQ登录", "请填写正确的QQ号", fields);
        }
        Store.User user = null;
        for (Store.User u : store.st.users) {
            if (u.socials.contains(social)) {
                user = u;
            }
        }
        if (user == null) {
            user = store.createUser("", "", "QQ用户" + r.p("qq").trim());
            user.socials.add(social);
        }
        String token = store.newToken(user);
        return redirect(r.path + "?target=close").header("Set-Cookie", "token=" + token + "; Path=/").header("Set-Cookie", "userId=" + user.userId + "; Path=/");
    }

    // ---- partner pages of the logged-in user

    static List<JsonObject> orders(Store.User u) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : store.data.getAsJsonArray("orders")) {
            if (s(e.getAsJsonObject(), "userId").equals(u.userId)) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    static Resp partner(Req r) {
        Store.User u = store.loginUser(r);
        if (u == null) {
            return loginFirst();
        }
        Store.Partner p = store.st.partners.get(u.userId);
        return page("推广中心", "<p>" + (p == null ? "尚未完成淘宝授权" : "已授权，渠道ID " + esc(p.relation_id) + "，佣金比例 " + Store.num(p.commissionRate * 100) + "%") + "</p><ul>"
                + "<li><a href=\"/daogou/partnerWithdraw\">我的收益</a></li>"
                + "<li><a href=\"/daogou/partnerOrderList\">推广订单</a></li>"
                + "<li><a href=\"/daogou/partnerFansList\">我的粉丝</a></li>"
                + "<li><a href=\"?type=class&action=cn.drabevex.dailycoupon.partner.DaogouPartnerInviteActivity\">邀请好友</a></li>"
                + "<li><a href=\"/help\">推广帮助</a></li></ul>");
    }

    static Resp partnerWithdraw(Req r) {
        Store.User u = store.loginUser(r);
        if (u == null) {
            return loginFirst();
        }
        double settled = 0;
        double pending = 0;
        for (JsonObject o : orders(u)) {
            settled += o.get("settled").getAsBoolean() ? d(o, "commission") : 0;
            pending += o.get("settled").getAsBoolean() ? 0 : d(o, "commission");
        }
        return page("我的收益", "<p>已结算佣金 ￥" + Store.money(settled) + "</p><p>待结算佣金 ￥" + Store.money(pending)
                + "</p><p>红包余额 ￥" + Store.money(u.redMoney) + "</p><p>每月25日结算上月已确认收货的订单。</p>");
    }

    static Resp partnerOrders(Req r) {
        Store.User u = store.loginUser(r);
        if (u == null) {
            return loginFirst();
        }
        StringBuilder sb = new StringBuilder("<ul>");
        for (JsonObject o : orders(u)) {
            Calendar at = Calendar.getInstance();
            at.add(Calendar.DAY_OF_MONTH, -(int) d(o, "daysAgo"));
            JsonObject g = store.goodsById.get(s(o, "itemId"));
            sb.append("<li>").append(String.format("%tF", at)).append(" ").append(esc(g == null ? s(o, "itemId") : s(g, "goodsName")))
                    .append(" 预估佣金 ￥").append(Store.money(d(o, "commission"))).append(o.get("settled").getAsBoolean() ? "（已结算）" : "（待结算）").append("</li>");
        }
        return page("推广订单", sb.append("</ul>").toString());
    }

    static Resp partnerFans(Req r) {
        Store.User u = store.loginUser(r);
        if (u == null) {
            return loginFirst();
        }
        StringBuilder sb = new StringBuilder("<ul>");
        for (Store.User fan : store.st.users) {
            if (u.userId.equals(fan.masterId)) {
                sb.append("<li>").append(esc(fan.nickName)).append("（").append(esc(fan.createAt)).append(" 加入）</li>");
            }
        }
        return page("我的粉丝", sb.append("</ul>").toString());
    }

    // ---- shared pages

    static Resp post(Req r) {
        Store.Post p = CircleRoutes.post(r.p("postId"));
        if (p == null) {
            return notFound();
        }
        JsonObject o = CircleRoutes.postOut(p);
        StringBuilder sb = new StringBuilder("<p>" + esc(s(o, "createUserName")) + " · " + esc(p.createAt) + "</p>");
        for (JsonElement e : p.postContent) {
            String content = s(e.getAsJsonObject(), "dataContent");
            sb.append(s(e.getAsJsonObject(), "dataType").equals("image") ? "<p><img src=\"" + esc(content) + "\" width=\"100%\"></p>" : "<p>" + esc(content) + "</p>");
        }
        List<JsonObject> goods = new ArrayList<>();
        for (String id : p.bizIds) {
            goods.add(store.goodsById.get(id));
        }
        sb.append(goodsList(goods)).append("<p>赞 ").append(p.upvoteQty).append(" · 评论 ").append(p.replyQty).append("</p><ul>");
        for (Store.Comment c : store.st.comments) {
            if (c.postId.equals(p.postId)) {
                Store.User author = store.userById(c.userId);
                sb.append("<li>").append(esc(author == null ? "" : author.nickName)).append("：");
                for (JsonElement e : c.commentContent) {
                    sb.append(s(e.getAsJsonObject(), "dataType").equals("text") ? esc(s(e.getAsJsonObject(), "dataContent")) : "");
                }
                sb.append("</li>");
            }
        }
        return page(p.postTitle, sb.append("</ul>").toString());
    }

    /**
     * The share landing pages: d=detail (itemId), d=search (searchInfo), else the app's own page.
     */
    static Resp share(Req r) throws Exception {
        String download = "<p><a href=\"{base}/download?pkgname=" + enc(r.p("pkgname").isEmpty() ? "cn.drabevex.android" : r.p("pkgname")) + "\">下载每日优惠券</a></p>";
        if (r.p("d").equals("detail")) {
            JsonObject g = store.goodsById.get(r.p("itemId"));
            if (g == null) {
                return notFound();
            }
            return page(s(g, "goodsName"), goodsList(java.util.Collections.singletonList(g)) + "<p><a href=\"" + (d(g, "couponValue") > 0 ? Store.couponUrl(g) : Store.buyUrl(g))
                    + "\">领券购买</a></p>" + download);
        }
        if (r.p("d").equals("search")) {
            return page("“" + r.p("searchInfo") + "”的优惠商品", goodsList(store.search(r.p("searchInfo"))) + download);
        }
        return page("每日优惠券", "<p>每天精选大额优惠券，领券购物更省钱。</p>" + download);
    }

    /**
     * The buy page of a goods (its item link "?id=", and its coupon link "?activityId=&itemId=");
     * each visit counts as a click.
     */
    static Resp buy(Req r) {
        String itemId = r.p("id").isEmpty() ? r.p("itemId") : r.p("id");
        JsonObject g = store.goodsById.get(itemId);
        if (g == null) {
            return notFound();
        }
        Integer clicks = store.st.clicks.get(itemId);
        store.st.clicks.put(itemId, clicks == null ? 1 : clicks + 1);
        JsonObject shop = store.shopOf(g);
        String coupon = d(g, "couponValue") > 0 && r.p("activityId").equals(s(g, "couponActivityId"))
                ? "<p>已领取优惠券：满" + Store.num(d(g, "couponCondition")) + "元减" + Store.num(d(g, "couponValue")) + "元，有效期至 " + esc(s(g, "couponEndTime")) + "</p>" : "";
        return page(s(g, "goodsName"), "<p><img src=\"" + g.getAsJsonArray("img").get(0).getAsString() + "\" width=\"100%\"></p>"
                + "<p>" + esc(s(shop, "shopType")) + " · " + esc(s(shop, "shopName")) + "</p><p>价格 ￥" + Store.num(d(g, "salePrice"))
                + "，已售 " + (int) d(g, "saleQty") + "</p>" + coupon + "<p><a href=\"" + goodsLink(g) + "\">查看商品详情</a></p>");
    }

    static Resp shop(String shopId) {
        JsonObject shop = store.shops.get(shopId);
        if (shop == null) {
            return notFound();
        }
        List<JsonObject> goods = new ArrayList<>();
        for (JsonObject g : store.goods) {
            if (s(g, "shopId").equals(shopId)) {
                goods.add(g);
            }
        }
        return page(s(shop, "shopName"), "<p>" + esc(s(shop, "shopType")) + " · 描述 " + s(shop, "dsrScore") + " · 服务 " + s(shop, "serviceScore")
                + " · 物流 " + s(shop, "shipScore") + "</p>" + goodsList(goods));
    }

    static Resp activity(Req r) {
        for (JsonElement e : store.data.getAsJsonArray("activities")) {
            if (r.path.equals("/activity/" + s(e.getAsJsonObject(), "promotion_scene_id"))) {
                List<JsonObject> goods = new ArrayList<>();
                for (JsonObject g : store.goods) {
                    if (d(g, "couponValue") > 0) {
                        goods.add(g);
                    }
                }
                return page(s(e.getAsJsonObject(), "name"), goodsList(goods));
            }
        }
        return notFound();
    }

    // ---- pages on the example hosts fixed in the code

    static Resp fastBuy(Req r) {
        List<JsonObject> goods = new ArrayList<>();
        for (JsonObject g : store.goods) {
            if (d(g, "couponValue") > 0) {
                goods.add(g);
            }
        }
        goods.sort(Comparator.comparingDouble((JsonObject g) -> d(g, "couponValue")).reversed());
        return page("品牌快抢", goodsList(goods.subList(0, Math.min(10, goods.size()))));
    }

    static Resp brands(boolean withScores) {
        StringBuilder sb = new StringBuilder("<ul>");
        for (JsonObject shop : store.shops.values()) {
            sb.append("<li><a href=\"/daogou/hdkBrandGoodsList?id=").append(s(shop, "shopId")).append("\">").append(esc(s(shop, "shopName"))).append("</a>");
            if (withScores) {
                sb.append(" 描述 ").append(s(shop, "dsrScore")).append(" · 服务 ").append(s(shop, "serviceScore")).append(" · 物流 ").append(s(shop, "shipScore"));
            }
            sb.append("</li>");
        }
        return page(withScores ? "品牌信息" : "品牌好货", sb.append("</ul>").toString());
    }

    static Resp partnerApply(Req r) {
        return page("申请成为推广员", "<p>推广员分享商品，好友领券下单后可获得佣金，佣金比例 "
                + Store.num(d(store.data.getAsJsonObject("partner"), "commissionRate") * 100) + "%。</p>"
                + "<p>登录后完成淘宝授权即可成为推广员。</p>"
                + "<p><a href=\"?type=class&action=cn.drabevex.android.alimama.AliMamaLoginActivity\">去授权</a></p>");
    }

    /**
     * The Taobao authorisation page: its link carries a new authorisation code to the address the
     * app's web screen intercepts.
     */
    static Resp taobaoAuth(Req r) {
        return page("淘宝授权", "<p>授权后，你分享的商品将记入你的推广渠道。</p>"
                + "<p><a href=\"/api/daogouPartner/applyPartnerByCode?code=" + Store.random(16, Store.ALNUM) + "\">同意授权</a></p>");
    }
}
