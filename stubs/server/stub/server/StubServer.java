// Stand-in for the hosts the app talks to: one local HTTP server on 127.0.0.1 (port: system property stub.port,
// default 8089) holding its state in memory, seeded from seed.json beside this file. /zalbera/ is the Zalbera
// platform REST API (ZalberaStub), /arc/ the ARC REST API (ArcStub); the rest are the app's other URLs: version
// check, location service, connectivity test, company defaults, the asset downloads and the web pages.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class StubServer {

    /** Where BespokeCompanyValues looks for the company defaults (read by the app, set by start()). */
    public static final String COMPANY_DEFAULTS_PROPERTY = "company_defaults_url";

    private static HttpServer server;
    private static Map seed;
    private static ZalberaStub zalbera;
    private static ArcStub arc;

    public static void main(String[] args) {
        start();
        System.out.println("Stand-in servers on " + base());
    }

    /** Starts the server with the seed data, unless it is running already. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            reset();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.port", 8089)), 0);
            server.createContext("/", StubServer::exchange);
            server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
            server.start();
            if (System.getProperty(COMPANY_DEFAULTS_PROPERTY) == null) System.setProperty(COMPANY_DEFAULTS_PROPERTY, base() + "company/");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Back to the seed data, as the servers hold it when they start (a test may begin from it). */
    public static synchronized void reset() throws IOException {
        seed = (Map) JSONValue.parse(Files.readString(dir().resolve("stubs/server/stub/server/seed.json")));
        zalbera = new ZalberaStub((Map) seed.get("zalbera"));
        arc = new ArcStub((Map) seed.get("arc"));
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    /** What the location service answers for where the phone is (country, blockVoip, blockVoipEncryption; epoch: its clock if set, else now). */
    public static Map location() {
        return (Map) seed.get("location");
    }

    /** The stand-in's record of a user ("zalbera" or "arc" by login), as the app's requests left it. */
    public static synchronized Map user(String platform, String login) {
        return find(platform.equals("arc") ? arc.users : zalbera.users, "login", login);
    }

    /** A Zalbera media file (e.g. "zu1/conf_bridge_details") as text, or null when there is none. */
    public static synchronized String media(String path) {
        byte[] b = zalbera.media.get(path);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    static String base() {
        return "http://127.0.0.1:" + Integer.getInteger("stub.port", 8089) + "/";
    }

    private static Path dir() {
        return Path.of(System.getProperty("basedir", "."));
    }

    /** One request: method, decoded path segments after the first, raw and decoded query, headers, body. */
    static final class Req {
        final String method, rawQuery;
        final String[] seg;
        final Map<String, String> q = new HashMap<>();
        final HttpExchange ex;
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            rawQuery = ex.getRequestURI().getRawQuery();
            String[] raw = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "").split("/+");
            seg = new String[raw.length];
            for (int i = 0; i < raw.length; i++) seg[i] = dec(raw[i]);
            if (rawQuery != null)
                for (String p : rawQuery.split("&")) {
                    int i = p.indexOf('=');
                    if (i > 0) q.put(dec(p.substring(0, i)), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
                }
            body = ex.getRequestBody().readAllBytes();
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        Map json() {
            Object o = JSONValue.parse(new String(body, StandardCharsets.UTF_8));
            return o instanceof Map ? (Map) o : new JSONObject();
        }

        /** Segments from index i on, joined by "/". */
        String from(int i) {
            return i >= seg.length ? "" : String.join("/", List.of(seg).subList(i, seg.length));
        }

        /** Segment i, or "" past the end. */
        String at(int i) {
            return i < seg.length ? seg[i] : "";
        }
    }

    /** Percent-decoding that keeps '+' (device ids such as tel:+44... travel unencoded in paths). */
    static String dec(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** A reply: status, content type, body, and an optional Location. */
    record Res(int status, String type, byte[] body, String location) {
        Res(int status) {
            this(status, null, null, null);
        }
    }

    static Res json(int status, Object o) {
        return new Res(status, "application/json; charset=UTF-8", JSONValue.toJSONString(o).getBytes(StandardCharsets.UTF_8), null);
    }

    static Res text(int status, String type, String s) {
        return new Res(status, type + "; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8), null);
    }

    /** A seed string as bytes: "base64:..." is decoded, anything else is UTF-8 text. */
    static byte[] bytes(String s) {
        return s.startsWith("base64:") ? Base64.getDecoder().decode(s.substring(7)) : s.getBytes(StandardCharsets.UTF_8);
    }

    /** A mutable copy of a seed list of objects. */
    static List<Map> list(Object o) {
        List<Map> out = new ArrayList<>();
        if (o != null) for (Object m : (List) o) out.add(new JSONObject((Map) m));
        return out;
    }

    static Map find(List<Map> items, String key, Object value) {
        for (Map m : items) if (String.valueOf(m.get(key)).equals(String.valueOf(value))) return m;
        return null;
    }

    private static void exchange(HttpExchange ex) throws IOException {
        Res r;
        try {
            Req req = new Req(ex);
            synchronized (StubServer.class) {
                r = route(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = text(500, "text/plain", String.valueOf(e));
        }
        if (Boolean.getBoolean("stub.verbose"))
            System.out.println("stub: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.status());
        if (r.type() != null) ex.getResponseHeaders().set("Content-Type", r.type());
        if (r.location() != null) ex.getResponseHeaders().set("Location", r.location());
        // A client that asks to close gets it said back, so it does not keep the closed connection for its next request.
        if ("close".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Connection"))) ex.getResponseHeaders().set("Connection", "close");
        byte[] b = r.body() == null ? new byte[0] : r.body();
        ex.sendResponseHeaders(r.status(), b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
        ex.close();
    }

    private static Res route(Req r) throws IOException {
        String name = r.seg[r.seg.length - 1];
        switch (r.at(0)) {
            case "zalbera": return zalbera.handle(r);
            case "arc": return arc.handle(r);
            case "version.txt": {
                Map v = (Map) seed.get("version");
                return text(200, "text/plain", v.get("code") + "|" + v.get("text"));
            }
            case "location": {
                Map reply = new JSONObject((Map) seed.get("location"));
                reply.putIfAbsent("epoch", System.currentTimeMillis());
                return json(200, reply);
            }
            case "test": case "test2":
                return text(200, "text/html", "<html><head><title>Success</title></head><body>Success</body></html>");
            case "company": {
                Object c = ((Map) seed.get("companies")).get(name);
                return c == null ? new Res(404) : json(200, c);
            }
            case "pages": case "latest_version": {
                Object p = ((Map) seed.get("pages")).get(name);
                return p == null ? new Res(404) : text(200, "text/html", "<html><body><p>" + p + "</p></body></html>");
            }
            case "faq": case "dialing_rules": case "config": case "emergencies.txt": {
                Path f = dir().resolve("src/main/assets").resolve(name);
                if (name.startsWith(".") || !Files.isRegularFile(f)) return new Res(404);
                return new Res(200, name.endsWith(".html") ? "text/html" : name.endsWith(".json") ? "application/json" : "text/plain",
                        Files.readAllBytes(f), null);
            }
            default: return new Res(404);
        }
    }
}
