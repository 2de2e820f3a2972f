/*
 * Server replacement for the app's server and the outside HTTP services, which can't be had here.
 * This file answers the app's own server for the circles: posts, comments, upvotes and reports.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static stubserver.Store.s;
import static stubserver.StubServer.*;

class CircleRoutes {

    static final String GOODS_DETAIL = "cn.drabevex.dailycoupon.ui.goods.GoodsDetailActivity";

    static void register() {
        route("own", "/api/circle/circleList", CircleRoutes::circles);
        route("own", "/api/circle/postList", CircleRoutes::posts);
        route("own", "/api/circle/userPostList", CircleRoutes::userPosts);
        route("own", "/api/circle/userCommentList", CircleRoutes::userComments);
        route("own", "/api/circle/postDetail", CircleRoutes::detail);
        route("own", "/api/circle/postAdd", CircleRoutes::addPost);
        route("own", "/api/circle/commentAdd", CircleRoutes::addComment);
        route("own", "/api/circle/postUpvote", r -> upvote(r, "post", post(UserRoutes.v(r, "postId")) != null, UserRoutes.v(r, "postId")));
        route("own", "/api/circle/commentUpvote", r -> upvote(r, "comment", comment(UserRoutes.v(r, "commentId")) != null, UserRoutes.v(r, "commentId")));
        route("own", "/api/circle/postReport", r -> report(r, "post", post(UserRoutes.v(r, "postId")) != null, UserRoutes.v(r, "postId")));
        route("own", "/api/circle/commentReport", r -> report(r, "comment", comment(UserRoutes.v(r, "commentId")) != null, UserRoutes.v(r, "commentId")));
    }

    static JsonObject circle(String circleId) {
        for (JsonElement e : store.data.getAsJsonArray("circles")) {
            if (s(e.getAsJsonObject(), "circleId").equals(circleId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static Store.Post post(String postId) {
        for (Store.Post p : store.st.posts) {
            if (p.postId.equals(postId)) {
                return p;
            }
        }
        return null;
    }

    static Store.Comment comment(String commentId) {
        for (Store.Comment c : store.st.comments) {
            if (c.commentId.equals(commentId)) {
                return c;
            }
        }
        return null;
    }

    static Resp circles(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : store.data.getAsJsonArray("circles")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            int posts = 0;
            for (Store.Post p : store.st.posts) {
                posts += p.circleId.equals(s(c, "circleId")) ? 1 : 0;
            }
            c.addProperty("hotQty", c.get("hotQty").getAsInt() + posts);
            list.add(c);
        }
        return ok(Store.array(Store.page(list, r)));
    }

    /**
     * A post as the app's CirclePost reads it: author, attached goods, and the row action it was
     * posted with (empty: the row opens the post).
     */
    static JsonObject postOut(Store.Post p) {
        JsonObject o = new JsonObject();
        Store.User author = store.userById(p.userId);
        o.addProperty("postId", p.postId);
        o.addProperty("circleId", p.circleId);
        o.addProperty("postTitle", p.postTitle);
        o.add("postContent", p.postContent);
        JsonArray biz = new JsonArray();
        for (String itemId : p.bizIds) {
            JsonObject g = store.goodsById.get(itemId);
            if (g != null) {
                JsonObject b = new JsonObject();
                b.addProperty("bizType", "goods");
                b.addProperty("bizId", itemId);
                b.addProperty("bizTitle", s(g, "goodsName"));
                b.add("bizImg", g.getAsJsonArray("img").get(0));
                JsonObject extra = new JsonObject();
                extra.add("salePrice", g.get("salePrice"));
                extra.add("couponValue", g.get("couponValue"));
                b.add("bizExtra", extra);
                b.addProperty("type", "class");
                b.addProperty("action", GOODS_DETAIL);
                b.addProperty("args", "itemId=" + itemId);
                biz.add(b);
            }
        }
        o.add("bizInfo", biz);
        o.addProperty("createUserName", author == null ? "" : author.nickName);
        o.addProperty("createUserAvatar", author == null ? "" : author.avatar);
        o.addProperty("createAt", p.createAt);
        o.addProperty("replyQty", p.replyQty);
        o.addProperty("upvoteQty", p.upvoteQty);
        o.addProperty("type", p.type == null ? "" : p.type);
        o.addProperty("action", p.action == null ? "" : p.action);
        o.addProperty("args", p.args == null ? "" : p.args);
        return o;
    }

    static JsonObject commentOut(Store.Comment c) {
        JsonObject o = new JsonObject();
        Store.User author = store.userById(c.userId);
        Store.Post p = post(c.postId);
        o.addProperty("commentId", c.commentId);
        o.addProperty("postId", c.postId);
        o.addProperty("postTitle", p == null ? "" : p.postTitle);
        o.addProperty("createUserName", author == null ? "" : author.nickName);
        o.addProperty("createUserAvatar", author == null ? "" : author.avatar);
        o.addProperty("createAt", c.createAt);
        o.add("commentContent", c.commentContent);
        return o;
    }

    /**
     * Newest first.
     */
    static List<JsonObject> postList(String circleId, String userId) {
        List<Store.Post> posts = new ArrayList<>();
        for (Store.Post p : store.st.posts) {
            if ((circleId == null || p.circleId.equals(circleId)) && (userId == null || p.userId.equals(userId))) {
                posts.add(p);
            }
        }
        posts.sort(Comparator.comparing((Store.Post p) -> p.createAt).thenComparing(p -> Long.parseLong(p.postId)).reversed());
        List<JsonObject> out = new ArrayList<>();
        for (Store.Post p : posts) {
            out.add(postOut(p));
        }
        return out;
    }

    static Resp posts(Req r) {
        return ok(Store.array(Store.page(postList(UserRoutes.v(r, "circleId"), null), r)));
    }

    static Resp userPosts(Req r) {
        Store.User u = store.loginUser(r);
        return u == null ? needLogin() : ok(Store.array(Store.page(postList(null, u.userId), r)));
    }

    static Resp userComments(Req r) {
        Store.User u = store.loginUser(r);
        if (u == null) {
            return needLogin();
        }
        List<JsonObject> list = new ArrayList<>();
        for (int i = store.st.comments.size() - 1; i >= 0; i--) {
            if (store.st.comments.get(i).userId.equals(u.userId)) {
                list.add(commentOut(store.st.comments.get(i)));
            }
        }
        return ok(Store.array(Store.page(list, r)));
    }

    static Resp detail(Req r) {
        Store.Post p = post(UserRoutes.v(r, "postId"));
        if (p == null) {
            return fail(1, "帖子不存在");
        }
        JsonArray comments = new JsonArray();
        for (Store.Comment c : store.st.comments) {
            if (c.postId.equals(p.postId)) {
                comments.add(commentOut(c));
            }
        }
        JsonObject extra = new JsonObject();
        extra.add("commentList", comments);
        return reply(0, "", postOut(p), extra);
    }

    /**
     * Content blocks as sent ([{dataType, dataContent}]); blocks of other types and empty ones are
     * dropped.
     */
    static JsonArray content(Req r, String json) {
        JsonArray out = new JsonArray();
        try {
            for (JsonElement e : GSON.fromJson(json, JsonArray.class)) {
                String type = s(e.getAsJsonObject(), "dataType").toLowerCase();
                String value = s(e.getAsJsonObject(), "dataContent").trim();
                if ((type.equals("text") || type.equals("image")) && !value.isEmpty()) {
                    JsonObject block = new JsonObject();
                    block.addProperty("dataType", type);
                    block.addProperty("dataContent", type.equals("image") ? UserRoutes.local(r, value) : value);
                    out.add(block);
                }
            }
        } catch (Exception e) {
            out = new JsonArray();
        }
        return out;
    }

    static Resp addPost(Req r) {
        Store.User u = store.loginUser(r);
        if (u == null) {
            return needLogin();
        }
        if (UserRoutes.v(r, "postTitle").isEmpty()) {
            return fail(1, "请填写标题");
        }
        if (circle(UserRoutes.v(r, "circleId")) == null) {
            return fail(1, "圈子不存在");
        }
        Store.Post p = new Store.Post();
        try {
            JsonArray biz = r.p("bizData").isEmpty() ? new JsonArray() : GSON.fromJson(r.p("bizData"), JsonArray.class);
            for (JsonElement e : biz == null ? new JsonArray() : biz) {
                String itemId = s(e.getAsJsonObject(), "bizId");
                if (!s(e.getAsJsonObject(), "bizType").equals("goods") || store.goodsById.get(itemId) == null) {
                    return fail(1, "关联的商品不存在");
                }
                p.bizIds.add(itemId);
            }
        } catch (RuntimeException e) {
            return fail(1, "关联的商品格式不正确");
        }
        p.postId = store.nextId();
        p.circleId = UserRoutes.v(r, "circleId");
        p.userId = u.userId;
        p.postTitle = UserRoutes.v(r, "postTitle");
        p.postContent = content(r, r.p("postContent"));
        p.type = UserRoutes.v(r, "type");
        p.action = UserRoutes.v(r, "action");
        p.args = UserRoutes.v(r, "args");
        p.createAt = Store.now();
        store.st.posts.add(p);
        return ok("发布成功");
    }

    static Resp addComment(Req r) {
        Store.User u = store.loginUser(r);
        if (u == null) {
            return needLogin();
        }
        Store.Post p = post(UserRoutes.v(r, "postId"));
        if (p == null) {
            return fail(1, "帖子不存在");
        }
        JsonArray content = content(r, r.p("commentContent"));
        boolean hasText = false;
        for (JsonElement e : content) {
            hasText |= s(e.getAsJsonObject(), "dataType").equals("text");
        }
        if (!hasText) {
            return fail(1, "请填写评论内容");
        }
        Store.Comment c = new Store.Comment();
        c.commentId = store.nextId();
        c.postId = p.postId;
        c.userId = u.userId;
        c.commentContent = content;
        c.createAt = Store.now();
        store.st.comments.add(c);
        p.replyQty++;
        return ok("评论成功");
    }

    /**
     * Who acts: the logged-in user, else the device.
     */
    static String actor(Req r) {
        Store.User u = store.loginUser(r);
        return u != null ? "user:" + u.userId : "device:" + UserRoutes.v(r, "deviceToken") + UserRoutes.v(r, "deviceId");
    }

    static Resp upvote(Req r, String kind, boolean exists, String id) {
        if (!exists) {
            return fail(1, kind.equals("post") ? "帖子不存在" : "评论不存在");
        }
        String key = kind + ":" + id + ":" + actor(r);
        if (store.st.upvotes.contains(key)) {
            return fail(1, "已赞过");
        }
        store.st.upvotes.add(key);
        if (kind.equals("post")) {
            post(id).upvoteQty++;
        }
        return ok("点赞成功");
    }

    static Resp report(Req r, String kind, boolean exists, String id) {
        if (!exists) {
            return fail(1, kind.equals("post") ? "帖子不存在" : "评论不存在");
        }
        JsonObject report = new JsonObject();
        report.addProperty("kind", kind);
        report.addProperty("targetId", id);
        report.addProperty("reporter", actor(r));
        report.addProperty("createAt", Store.now());
        store.st.reports.add(report);
        return ok("举报成功");
    }
}
