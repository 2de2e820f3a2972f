/*
 * Server replacement for the app's server and the outside HTTP services, which can't be had here.
 * This file starts and stops it and carries the transport: the app's own server on plain HTTP at
 * 127.0.0.1 (ephemeral port, the base URL for the app's "server_url" preference), and the hosts
 * fixed in the app's code on 127.0.0.1:443 (TLS) and 127.0.0.1:80, routed by the Host header.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final List<String> OWN_HOSTS = java.util.Arrays.asList("127.0.0.1", "localhost", "server.example");

    static Store store;
    static String base;
    private static HttpServer plain;
    private static HttpServer http80;
    private static HttpsServer https;
    private static final Map<String, Handler> ROUTES = new LinkedHashMap<>();

    interface Handler {
        Resp handle(Req r) throws Exception;
    }

    /**
     * Starts the three listeners and returns the base URL for the app's "server_url" preference,
     * e.g. "http://127.0.0.1:40123". Data comes from system property server.data (default
     * stubs/server/data.json); what the app sends is saved to server.state when that is set.
     * The keystore is ${test.tls.dir}/server.jks with password ${test.tls.pass}.
     */
    public static synchronized String start() throws Exception {
        return start(0);
    }

    static synchronized String start(int port) throws Exception {
        if (plain != null) {
            return base;
        }
        store = Store.load(new File(System.getProperty("server.data", "stubs/server/data.json")), System.getProperty("server.state"));
        ROUTES.clear();
        GoodsRoutes.register();
        LinkRoutes.register();
        UserRoutes.register();
        CircleRoutes.register();
        OutsideRoutes.register();
        Pages.register();
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        try {
            plain = HttpServer.create(new InetSocketAddress(loopback, port), 0);
            plain.createContext("/", new Dispatcher("http"));
            plain.start();
            base = "http://127.0.0.1:" + plain.getAddress().getPort();

            https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
            https.createContext("/", new Dispatcher("https"));
            https.start();

            http80 = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
            http80.createContext("/", new Dispatcher("http"));
            http80.start();
        } catch (Exception e) {
            stop();
            throw e;
        }
        return base;
    }

    public static synchronized void stop() {
        for (HttpServer s : new HttpServer[]{plain, https, http80}) {
            if (s != null) {
                s.stop(0);
            }
        }
        plain = null;
        https = null;
        http80 = null;
    }

    /**
     * Runs the server alone (root is needed for ports 80 and 443). Optional argument: the plain
     * HTTP port.
     */
    public static void main(String[] args) throws Exception {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }

    private static SSLContext tlsContext() throws Exception {
        char[] pass = System.getProperty("test.tls.pass").toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(new File(System.getProperty("test.tls.dir"), "server.jks"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        // Conscrypt, not SunJSSE: once Robolectric has installed Conscrypt, SunJSSE server
        // handshakes fail in the test JVM
        SSLContext ctx = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /**
     * Registers a route. host is "own" for the app's own server, or a host name; a path ending in
     * "/" matches every path below it.
     */
    static void route(String host, String path, Handler handler) {
        ROUTES.put(host + " " + path, handler);
    }

    static Handler find(String host, String path) {
        Handler h = ROUTES.get(host + " " + path);
        String best = null;
        if (h == null) {
            for (String key : ROUTES.keySet()) {
                if (key.endsWith("/") && (host + " " + path).startsWith(key) && (best == null || key.length() > best.length())) {
                    best = key;
                }
            }
            h = best == null ? null : ROUTES.get(best);
        }
        return h;
    }

    private static class Dispatcher implements HttpHandler {
        private final String scheme;

        Dispatcher(String scheme) {
            this.scheme = scheme;
        }

        @Override
        public void handle(HttpExchange ex) {
            try {
                Req r = new Req(ex, scheme);
                Handler h = find(r.isOwn() ? "own" : r.host, r.path);
                Resp resp;
                synchronized (store) {
                    resp = h == null ? notFound() : h.handle(r);
                    store.save();
                }
                send(ex, r, resp);
            } catch (Throwable e) {
                e.printStackTrace();
                try {
                    byte[] b = ("{\"code\":500,\"message\":\"服务器内部错误\"}").getBytes(StandardCharsets.UTF_8);
                    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                    ex.sendResponseHeaders(200, b.length);
                    ex.getResponseBody().write(b);
                } catch (Exception ignore) {
                }
            } finally {
                ex.close();
            }
        }

        private void send(HttpExchange ex, Req r, Resp resp) throws Exception {
            byte[] body = resp.body;
            if (resp.text != null) {
                // data and pages name the server as {base}; the app gets the address it reached
                body = resp.text.replace("{base}", r.ownBase()).getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", resp.type);
            for (String[] h : resp.headers) {
                ex.getResponseHeaders().add(h[0], h[1]);
            }
            if ("HEAD".equals(r.method) || body.length == 0) {
                ex.sendResponseHeaders(resp.status, -1);
            } else {
                ex.sendResponseHeaders(resp.status, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        }
    }

    /**
     * One request: params merge the query string and a form or multipart body.
     */
    static class Req {
        final String method;
        final String scheme;
        final String hostHeader;
        final String host;
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> cookies = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, String> fileTypes = new LinkedHashMap<>();
        final byte[] body;
        final String contentType;

        Req(HttpExchange ex, String scheme) throws Exception {
            this.method = ex.getRequestMethod().toUpperCase();
            this.scheme = scheme;
            String hh = ex.getRequestHeaders().getFirst("Host");
            this.hostHeader = hh == null ? "127.0.0.1" : hh;
            this.host = hostHeader.replaceAll(":\\d+$", "").toLowerCase();
            this.path = ex.getRequestURI().getRawPath() == null ? "/" : decode(ex.getRequestURI().getRawPath().replace("+", "%2B"));
            parseQuery(ex.getRequestURI().getRawQuery());
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
            }
            this.body = buf.toByteArray();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            this.contentType = ct == null ? "" : ct;
            if (contentType.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(body, StandardCharsets.UTF_8));
            } else if (contentType.startsWith("multipart/form-data")) {
                parseMultipart(contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            }
            List<String> cookieHeaders = ex.getRequestHeaders().get("Cookie");
            for (String line : cookieHeaders == null ? new ArrayList<String>() : cookieHeaders) {
                for (String part : line.split(";")) {
                    int eq = part.indexOf('=');
                    if (eq > 0) {
                        cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                    }
                }
            }
        }

        private void parseQuery(String q) throws Exception {
            if (q == null || q.isEmpty()) {
                return;
            }
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(decode(k), decode(v));
            }
        }

        // The app's WebView URLs carry raw text (spaces, a lone "%"); such a value is kept as sent
        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        private void parseMultipart(String boundary) {
            byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, sep, 0);
            while (pos >= 0) {
                int start = pos + sep.length + 2;
                int next = indexOf(body, sep, start);
                if (next < 0 || start >= body.length) {
                    break;
                }
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] value = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
                String name = head.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
                if (head.contains("filename=")) {
                    files.put(name, value);
                    fileTypes.put(name, head.matches("(?is).*Content-Type:\\s*([^\\r\\n]+).*") ? head.replaceAll("(?is).*Content-Type:\\s*([^\\r\\n]+).*", "$1").trim() : "");
                } else {
                    params.put(name, new String(value, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        int intParam(String key, int def) {
            try {
                return Integer.parseInt(p(key).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        boolean isOwn() {
            return OWN_HOSTS.contains(host);
        }

        /**
         * The app's own server as this request should name it: the address it reached for the
         * own hosts, the plain HTTP base for links handed out by the outside hosts.
         */
        String ownBase() {
            return isOwn() ? scheme + "://" + hostHeader : base;
        }
    }

    static class Resp {
        int status = 200;
        String type;
        String text;
        byte[] body = new byte[0];
        final List<String[]> headers = new ArrayList<>();

        Resp header(String name, String value) {
            headers.add(new String[]{name, value});
            return this;
        }
    }

    static Resp text(int status, String type, String text) {
        Resp r = new Resp();
        r.status = status;
        r.type = type;
        r.text = text;
        return r;
    }

    static Resp bytes(int status, String type, byte[] body) {
        Resp r = new Resp();
        r.status = status;
        r.type = type;
        r.body = body;
        return r;
    }

    static Resp json(JsonElement json) {
        return text(200, "application/json; charset=utf-8", GSON.toJson(json));
    }

    /**
     * The app's reply: compact, code first (the app caches only bodies starting with {"code":0,).
     */
    static Resp reply(int code, String message, JsonElement data, JsonElement extra) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        if (data != null) {
            o.add("data", data);
        }
        if (extra != null) {
            o.add("extra", extra);
        }
        return json(o);
    }

    static Resp ok(JsonElement data) {
        return reply(0, "", data, null);
    }

    static Resp ok(String message) {
        return reply(0, message, null, null);
    }

    static Resp fail(int code, String message) {
        return reply(code, message, null, null);
    }

    static Resp needLogin() {
        return fail(11001, "请先登录");
    }

    static Resp redirect(String location) {
        return text(302, "text/html; charset=utf-8", "").header("Location", location);
    }

    static Resp notFound() {
        return text(404, "text/html; charset=utf-8", "<html><body><h3>404 页面不存在</h3></body></html>");
    }
}
