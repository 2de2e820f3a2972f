/*
 * Server replacement for the app's server and the outside HTTP services, which can't be had here.
 * This file answers the app's own server for users and login, addresses, the partner record,
 * feedback, push, uploads and the files it serves (uploads, downloads, pictures).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static stubserver.Store.d;
import static stubserver.Store.s;
import static stubserver.StubServer.*;

class UserRoutes {

    static final List<String> UPLOAD_TYPES = Arrays.asList("avatar", "circle", "pics");

    static void register() {
        route("own", "/api/user/login", UserRoutes::login);
        route("own", "/api/user/tokenLogin", UserRoutes::tokenLogin);
        route("own", "/api/user/socialLogin", UserRoutes::socialLogin);
        route("own", "/api/user/logout", UserRoutes::logout);
        route("own", "/api/user/update", UserRoutes::update);
        route("own", "/api/user/uploadAvatarV2", UserRoutes::uploadAvatar);
        route("own", "/api/user/get", UserRoutes::getUser);
        route("own", "/api/address/list", UserRoutes::addresses);
        route("own", "/api/address/add", UserRoutes::addAddress);
        route("own", "/api/address/update", UserRoutes::updateAddress);
        route("own", "/api/address/delete", UserRoutes::deleteAddress);
        route("own", "/api/daogouPartner/partnerInfo", UserRoutes::partnerInfo);
        route("own", "/api/daogouPartner/applyPartnerByCode", UserRoutes::applyPartner);
        route("own", "/api/feedback/add", UserRoutes::addFeedback);
        route("own", "/api/feedback/userList", UserRoutes::feedbackList);
        route("own", "/api/feedback/detail", UserRoutes::feedbackDetail);
        route("own", "/api/push/pushSend", UserRoutes::push);
        route("own", "/api/oss/uploadUrl", UserRoutes::uploadUrl);
        route("own", "/upload/", UserRoutes::upload);
        route("own", "/files/", UserRoutes::file);
        route("own", "/download", UserRoutes::download);
        route("own", "/download/", UserRoutes::download);
        route("own", "/img/", UserRoutes::image);
    }

    /**
     * A param as the app sends it; the app writes a missing value as "null".
     */
    static String v(Req r, String key) {
        String value = r.p(key).trim();
        return value.equals("null") ? "" : value;
    }

    // ---- users and login

    /**
     * A login reply: the user with a new token, and the token and userId cookies.
     */
    static Resp loggedIn(Store.User u, String message) {
        String token = store.newToken(u);
        return reply(0, message, Store.userOut(u, token), null)
                .header("Set-Cookie", "token=" + token + "; Path=/")
                .header("Set-Cookie", "userId=" + u.userId + "; Path=/");
    }

    static Resp login(Req r) throws Exception {
        String act = v(r, "act");
        for (Store.User u : store.st.users) {
            if (!act.isEmpty() && (act.equals(u.account) || act.equals(u.phone)) && u.pwdHash != null
                    && u.pwdHash.equals(Store.hashPassword(u.salt, r.p("pwd")))) {
                return loggedIn(u, "登录成功");
            }
        }
        return fail(1, "账号或密码错误");
    }

    static Resp tokenLogin(Req r) {
        String token = r.cookies.get("token");
        if (token == null || token.isEmpty()) {
            return needLogin();
        }
        Store.User u = store.loginUser(r);
        return u == null ? fail(11002, "登录已过期，请重新登录") : reply(0, "", Store.userOut(u, token), null);
    }

    /**
     * Finds the user of a (platform, key) pair, or creates one from the platform's profile.
     */
    static Resp socialLogin(Req r) throws Exception {
        String social = v(r, "type") + ":" + v(r, "key");
        if (v(r, "type").isEmpty() || v(r, "key").isEmpty()) {
            return fail(1, "第三方登录信息不完整");
        }
        for (Store.User u : store.st.users) {
            if (u.socials.contains(social)) {
                return loggedIn(u, "登录成功");
            }
        }
        Store.User u = store.createUser("", "", v(r, "nickName"));
        if (Store.isHttp(v(r, "avatar"))) {
            u.avatar = v(r, "avatar");
        }
        u.gender = v(r, "gender").equals("1") || v(r, "gender").equals("2") ? Integer.parseInt(v(r, "gender")) : 0;
        u.socials.add(social);
        return loggedIn(u, "登录成功");
    }

    static Resp logout(Req r) {
        store.st.tokens.remove(r.cookies.get("token"));
        return ok("已退出登录").header("Set-Cookie", "token=; Path=/; Max-Age=0");
    }

    /**
     * Sets one profile field; returns the reason when the value is refused.
     */
    static String setField(Store.User u, String key, String value) {
        value = value.trim();
        switch (key) {
            case "gender":
                if (!value.equals("1") && !value.equals("2")) {
                    return "请选择性别";
                }
                u.gender = Integer.parseInt(value);
                return null;
            case "nickName":
                if (value.isEmpty() || value.length() > 20) {
                    return "昵称长度为1-20个字";
                }
                u.nickName = value;
                return null;
            case "signature":
                if (value.length() > 60) {
                    return "签名不能超过60个字";
                }
                u.signature = value;
                return null;
            default:
                return "没有可修改的内容";
        }
    }

    static Resp update(Req r) {
        Store.User u = store.loginUser(r);
        if (u == null) {
            return needLogin();
        }
        String key = null;
        for (String k : new String[]{"gender", "nickName", "signature"}) {
            if (key == null && r.params.containsKey(k)) {
                key = k;
            }
        }
        String error = key == null ? "没有可修改的内容" : setField(u, key, v(r, key));
        return error != null ? fail(1, error) : reply(0, "修改成功", Store.userOut(u, r.cookies.get("token")), null);
    }

    /**
     * The upload behind a file URL of this server, when it was uploaded.
     */
    static Store.Upload uploaded(String url, String pathType) {
        String key = url.replaceAll("^.*/files/" + pathType + "/([0-9a-f]+)\\.[a-z0-9]+$", "$1");
        Store.Upload up = store.st.uploads.get(key);
        return up != null && up.done && up.pathType.equals(pathType) ? up : null;
    }

    /**
     * A URL of this server as kept in the store: "{base}/...", so it stays valid when the server
     * is reached under another address.
     */
    static String local(Req r, String url) {
        return url.startsWith(r.ownBase() + "/") ? "{base}" + url.substring(r.ownBase().length()) : url;
    }

    static Resp uploadAvatar(Req r) {
        Store.User u = store.loginUser(r);
        if (u == null) {
            return needLogin();
        }
        Store.Upload up = uploaded(v(r, "avatar"), "avatar");
        if (up == null || !u.userId.equals(up.userId)) {
            return fail(1, "头像上传失败，请重新上传");
        }
        u.avatar = local(r, v(r, "avatar"));
        return reply(0, "头像已更新", Store.userOut(u, r.cookies.get("token")), null);
    }

    static Resp getUser(Req r) {
        Store.User u = store.userById(v(r, "uid"));
        return u == null ? fail(1, "用户不存在") : ok(Store.userOut(u, null));
    }

    // ---- addresses

    static JsonObject addressOut(Store.Address a) {
        JsonObject o = GSON.toJsonTree(a).getAsJsonObject();
        o.remove("userId");
        return o;
    }

    static Store.Address ownAddress(Store.User u, String addressId) {
        for (Store.Address a : store.st.addresses) {
            if (a.userId.equals(u.userId) && a.addressId.equals(addressId)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Checks the fields of an address of the given type (1 = postal address, 2 = account);
     * returns the reason when they are refused.
     */
    static String checkAddress(Req r, int type) {
        if (type == 1) {
            if (v(r, "name").isEmpty()) {
                return "请填写收货人姓名";
            }
            if (!v(r, "phone").matches("1\\d{10}")) {
                return "请填写正确的手机号码";
            }
            if (v(r, "province").isEmpty() || v(r, "city").isEmpty()) {
                return "请选择所在地区";
            }
            if (v(r, "address").isEmpty()) {
                return "请填写详细地址";
            }
        } else if (v(r, "address").isEmpty()) {
            return "请填写账号";
        }
        return null;
    }

    static void setAddress(Store.Address a, Req r) {
        a.title = v(r, "title");
        a.name = v(r, "name");
        a.phone = v(r, "phone");
        a.province = v(r, "province");
        a.city = v(r, "city");
        a.county = v(r, "county");
        a.address = v(r, "address");
    }

    static Resp addresses(Req r) {
        Store.User u = store.loginUser(r);
        if (u == null) {
            return needLogin();
        }
        int type = r.intParam("addressType", 0);
        JsonArray out = new JsonArray();
        for (Store.Address a : store.st.addresses) {
            if (a.userId.equals(u.userId) && (type != 1 && type != 2 || a.addressType == type)) {
                out.add(addressOut(a));
            }
        }
        return ok(out);
    }

    static Resp addAddress(Req r) {
        Store.User u = store.loginUser(r);
        if (u == null) {
            return needLogin();
        }
        int type = r.intParam("addressType", 1);
        String error = checkAddress(r, type);
        if (error != null) {
            return fail(1, error);
        }
        Store.Address a = new Store.Address();
        a.addressId = store.nextId();
        a.userId = u.userId;
        a.addressType = type;
        setAddress(a, r);
        store.st.addresses.add(a);
        return reply(0, "添加成功", addressOut(a), null);
    }

    static Resp updateAddress(Req r) {
        Store.User u = store.loginUser(r);
        if (u == null) {
            return needLogin();
        }
        Store.Address a = ownAddress(u, v(r, "addressId"));
        if (a == null) {
            return fail(1, "地址不存在");
        }
        String error = checkAddress(r, a.addressType);
        if (error != null) {
            return fail(1, error);
        }
        setAddress(a, r);
        return reply(0, "修改成功", addressOut(a), null);
    }

    static Resp deleteAddress(Req r) {
        Store.User u = store.loginUser(r);
        if (u == null) {
            return needLogin();
        }
        Store.Address a = ownAddress(u, v(r, "addressId"));
        if (a == null) {
            return fail(1, "地址不存在");
        }
        store.st.addresses.remove(a);
        return ok("删除成功");
    }

    // ---- partner

    /**
     * The partner record, with the commission of the user's orders (data file) for today, this
     * month, last month and last month's settled orders.
     */
    static Resp partnerInfo(Req r) {
        Store.User u = store.loginUser(r);
        if (u == null) {
            return needLogin();
        }
        Store.Partner p = store.st.partners.get(u.userId);
        double today = 0, month = 0, lastMonth = 0, lastSettled = 0;
        Calendar now = Calendar.getInstance();
        int thisMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH);
        for (JsonElement e : store.data.getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject();
            if (!s(o, "userId").equals(u.userId)) {
                continue;
            }
            Calendar at = Calendar.getInstance();
            at.add(Calendar.DAY_OF_MONTH, -(int) d(o, "daysAgo"));
            int m = at.get(Calendar.YEAR) * 12 + at.get(Calendar.MONTH);
            today += d(o, "daysAgo") == 0 ? d(o, "commission") : 0;
            month += m == thisMonth ? d(o, "commission") : 0;
            lastMonth += m == thisMonth - 1 ? d(o, "commission") : 0;
            lastSettled += m == thisMonth - 1 && o.get("settled").getAsBoolean() ? d(o, "commission") : 0;
        }
        JsonObject out = new JsonObject();
        out.addProperty("pid", p == null ? "" : p.pid);
        out.addProperty("relation_id", p == null ? "" : p.relation_id);
        out.addProperty("commissionRate", p == null ? 0 : p.commissionRate);
        out.addProperty("qqGrooupNumber", s(store.data.getAsJsonObject("partner"), "qqGroupNumber"));
        out.addProperty("todayPreCommission", Store.money(today));
        out.addProperty("curMonthPreCommission", Store.money(month));
        out.addProperty("lastMonthPreCommission", Store.money(lastMonth));
        out.addProperty("lastMonthPreSettlement", Store.money(lastSettled));
        return ok(out);
    }

    /**
     * Records the Taobao authorisation: state is "userId_token_package" of the logged-in user.
     */
    static Resp applyPartner(Req r) throws Exception {
        Store.User u = store.loginUser(r);
        if (u == null) {
            return needLogin();
        }
        String[] state = v(r, "state").split("_", 3);
        if (state.length < 2 || !state[0].equals(u.userId) || !u.userId.equals(store.st.tokens.get(state[1]))) {
            return fail(11002, "授权信息已失效，请重新登录");
        }
        if (v(r, "code").isEmpty()) {
            return fail(1, "授权失败，请重试");
        }
        JsonObject config = store.data.getAsJsonObject("partner");
        Store.Partner p = new Store.Partner();
        p.relation_id = String.valueOf(Long.parseLong(Store.sha256(v(r, "code")).substring(0, 8), 16));
        p.pid = s(config, "pidPrefix") + u.userId;
        p.commissionRate = d(config, "commissionRate");
        p.authAt = Store.now();
        store.st.partners.put(u.userId, p);
        return ok("授权成功");
    }

    // ---- feedback and push

    static JsonObject feedbackOut(Store.Feedback f) {
        JsonObject o = GSON.toJsonTree(f).getAsJsonObject();
        o.remove("deviceToken");
        o.remove("userId");
        return o;
    }

    static Resp addFeedback(Req r) {
        if (v(r, "content").isEmpty()) {
            return fail(1, "请填写反馈内容");
        }
        Store.User u = store.loginUser(r);
        Store.Feedback f = new Store.Feedback();
        f.id = Long.parseLong(store.nextId());
        f.parentId = v(r, "parentId");
        f.deviceToken = v(r, "deviceToken");
        f.userId = u == null ? "" : u.userId;
        f.tag = v(r, "tag");
        f.content = v(r, "content");
        f.contactInfo = v(r, "contactInfo");
        try {
            for (JsonElement e : GSON.fromJson(r.p("images"), JsonArray.class)) {
                f.images.add(local(r, e.getAsString()));
            }
        } catch (Exception e) {
            f.images.clear();
        }
        f.createAt = Store.now();
        store.st.feedback.add(f);
        return ok("感谢反馈");
    }

    static Resp feedbackList(Req r) {
        Store.User u = store.loginUser(r);
        List<JsonObject> list = new ArrayList<>();
        for (int i = store.st.feedback.size() - 1; i >= 0; i--) {
            Store.Feedback f = store.st.feedback.get(i);
            if (f.parentId.isEmpty() && ((!v(r, "deviceToken").isEmpty() && v(r, "deviceToken").equals(f.deviceToken)) || (u != null && u.userId.equals(f.userId)))) {
                list.add(feedbackOut(f));
            }
        }
        return ok(Store.array(Store.page(list, r)));
    }

    static Resp feedbackDetail(Req r) {
        JsonObject record = null;
        JsonArray replies = new JsonArray();
        for (Store.Feedback f : store.st.feedback) {
            if (String.valueOf(f.id).equals(v(r, "id"))) {
                record = feedbackOut(f);
            } else if (f.parentId.equals(v(r, "id"))) {
                replies.add(feedbackOut(f));
            }
        }
        return record == null ? fail(1, "反馈不存在") : reply(0, "", record, replies);
    }

    static Resp push(Req r) {
        if (v(r, "title").isEmpty() || v(r, "text").isEmpty() || v(r, "uid").isEmpty()) {
            return fail(1, "推送参数不完整");
        }
        JsonObject p = new JsonObject();
        for (String key : new String[]{"title", "text", "uid", "alias_type", "after_open", "custom", "start_time"}) {
            p.addProperty(key, v(r, key));
        }
        p.addProperty("createAt", Store.now());
        store.st.pushes.add(p);
        return ok("推送已提交");
    }

    // ---- uploads and files

    /**
     * Hands out a one-time upload URL and the URL the file will have.
     */
    static Resp uploadUrl(Req r) {
        String pathType = v(r, "pathType");
        if (!UPLOAD_TYPES.contains(pathType)) {
            return fail(1, "上传类型不正确");
        }
        Store.User u = store.loginUser(r);
        if (u == null) {
            return needLogin();
        }
        String name = (v(r, "fileName") + " " + v(r, "filePath")).toLowerCase();
        String ext = name.matches(".*\\.(jpg|jpeg|png|gif|webp)\\b.*") ? name.replaceAll(".*\\.(jpg|jpeg|png|gif|webp)\\b.*", "$1") : "jpg";
        String key = Store.random(24, Store.HEX);
        Store.Upload up = new Store.Upload();
        up.pathType = pathType;
        up.ext = ext;
        up.userId = u.userId;
        store.st.uploads.put(key, up);
        JsonObject o = new JsonObject();
        o.addProperty("uploadUrl", "{base}/upload/" + key);
        o.addProperty("fileUrl", "{base}/files/" + pathType + "/" + key + "." + ext);
        return ok(o);
    }

    static Resp accessDenied(String message) {
        return text(403, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>AccessDenied</Code><Message>" + message + "</Message></Error>");
    }

    /**
     * Takes the file of an upload URL once: the PUT body, or the "file" part of a multipart POST.
     */
    static Resp upload(Req r) throws Exception {
        Store.Upload up = store.st.uploads.get(r.path.substring("/upload/".length()));
        if (up == null || up.done) {
            return accessDenied(up == null ? "Invalid upload key" : "Upload key already used");
        }
        byte[] bytes = r.body;
        String type = r.contentType;
        if (r.contentType.startsWith("multipart/form-data")) {
            String part = r.files.containsKey("file") ? "file" : r.files.isEmpty() ? null : r.files.keySet().iterator().next();
            bytes = part == null ? new byte[0] : r.files.get(part);
            type = part == null ? "" : r.fileTypes.get(part);
        }
        up.bytes = bytes;
        up.contentType = type.startsWith("image/") ? type : "image/" + (up.ext.equals("jpg") ? "jpeg" : up.ext);
        up.done = true;
        File f = store.uploadFile(r.path.substring("/upload/".length()));
        if (f != null) {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), bytes);
        }
        return bytes(200, "text/plain", new byte[0]);
    }

    static Resp file(Req r) throws Exception {
        String[] parts = r.path.split("/");
        if (parts.length != 4) {
            return notFound();
        }
        Store.Upload up = store.st.uploads.get(parts[3].replaceAll("\\.[a-z0-9]+$", ""));
        if (up == null || !up.done || !up.pathType.equals(parts[2])) {
            return notFound();
        }
        File f = store.uploadFile(parts[3].replaceAll("\\.[a-z0-9]+$", ""));
        if (up.bytes == null && f != null && f.isFile()) {
            up.bytes = Files.readAllBytes(f.toPath());
        }
        return up.bytes == null ? notFound() : bytes(200, up.contentType, up.bytes);
    }

    /**
     * Release files from the "files" folder beside data.json: /download/<file>, or
     * /download?pkgname=<package> for the release of that package.
     */
    static Resp download(Req r) throws Exception {
        String name = r.path.startsWith("/download/") ? r.path.substring("/download/".length()) : "";
        for (JsonElement e : store.data.getAsJsonArray("releases")) {
            if (name.isEmpty() && !v(r, "pkgname").isEmpty() && s(e.getAsJsonObject(), "appPackage").equals(v(r, "pkgname"))) {
                name = s(e.getAsJsonObject(), "file");
            }
        }
        File f = new File(store.filesDir, name);
        if (name.isEmpty() || name.contains("..") || !f.isFile()) {
            return notFound();
        }
        return bytes(200, name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream", Files.readAllBytes(f.toPath()))
                .header("Content-Disposition", "attachment; filename=\"" + name + "\"");
    }

    /**
     * The pictures the data names, /img/<name>-<width>x<height>.png: a plain PNG in a colour
     * taken from the name.
     */
    static Resp image(Req r) throws Exception {
        int w = 400;
        int h = 400;
        if (r.path.matches(".*-\\d{1,4}x\\d{1,4}\\.png$")) {
            w = Math.max(1, Math.min(2000, Integer.parseInt(r.path.replaceAll(".*-(\\d+)x(\\d+)\\.png$", "$1"))));
            h = Math.max(1, Math.min(2000, Integer.parseInt(r.path.replaceAll(".*-(\\d+)x(\\d+)\\.png$", "$2"))));
        }
        int hash = r.path.hashCode();
        byte[] row = new byte[1 + 3 * w];
        for (int x = 0; x < w; x++) {
            row[1 + 3 * x] = (byte) (0x80 | (hash >> 16 & 0x7f));
            row[2 + 3 * x] = (byte) (0x80 | (hash >> 8 & 0x7f));
            row[3 + 3 * x] = (byte) (0x80 | (hash & 0x7f));
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(z)) {
            for (int y = 0; y < h; y++) {
                out.write(row);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return bytes(200, "image/png", png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
