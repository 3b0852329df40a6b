// Stand-in for the Zalbera platform REST API (ZalberaPlatform, ova/zalbera/api, the com.zalbera SDK) under /zalbera/:
// xAuth login issuing tokens, users, voicemail PIN, devices, call routing, call rules, presentation-number
// verification, click-to-call, media files (voicemail audio, bridge files), messages, calls and the conference dialer.
package stub.server;

import static stub.server.StubServer.find;
import static stub.server.StubServer.json;
import static stub.server.StubServer.list;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import stub.server.StubServer.Req;
import stub.server.StubServer.Res;

@SuppressWarnings({"rawtypes", "unchecked"})
final class ZalberaStub {

    private static final String DOMAIN = "ova_bt_com";
    private static final Pattern AUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Pattern DIALLABLE = Pattern.compile("tel:\\+?[0-9]{3,}|sip:[^\\s@]+(@\\S+)?");
    private static final Pattern TERM = Pattern.compile("(\\w+)(==|!=|=gt=|=ge=|=lt=|=le=|=)(.*)");

    final List<Map> users = new ArrayList<>();
    final Map<String, byte[]> media = new HashMap<>();
    private final Map<String, Map> tokens = new HashMap<>();
    private int seq = 100;

    ZalberaStub(Map seed) {
        for (Map u : list(seed.get("users"))) {
            for (String k : new String[] {"devices", "rules", "calls", "messages"}) u.put(k, list(u.get(k)));
            u.put("user", new JSONObject((Map) u.get("user")));
            u.put("routing", new HashMap((Map) u.get("routing")));
            u.put("conferences", new ArrayList<Map>());
            users.add(u);
        }
        ((Map<String, String>) seed.get("media")).forEach((k, v) -> media.put(k, StubServer.bytes(v)));
    }

    Res handle(Req r) {
        Map<String, String> auth = new HashMap<>();
        String header = r.header("Authorization");
        for (Matcher m = AUTH_PARAM.matcher(header == null ? "" : header); m.find(); ) auth.put(m.group(1), StubServer.dec(m.group(2)));
        if (r.method.equals("POST") && r.at(1).equals("login")) return login(auth);
        Map u = tokens.get(auth.get("oauth_token"));
        if (u == null) return new Res(401);
        // services/ras/serviceApp/devices/{uid} -> devices/{uid}, media/{domain}/... stays
        String[] s = r.from(1).replaceFirst("^services/(ras/serviceApp/|ras/|zalbera/vmail/|zalbera/)", "").split("/", -1);
        String id = s.length > 2 ? String.join("/", List.of(s).subList(2, s.length)) : null;
        if (s[0].equals("media")) return media(r, s.length > 2 && s[1].equals(DOMAIN) ? id : null);
        if (s.length < 2 || !s[1].equals(u.get("userId"))) return new Res(404);
        Map body = r.json();
        switch (s[0] + (id == null ? "" : "/") + " " + r.method) {
            case "users GET": return json(200, List.of(u.get("user")));
            case "users PUT": ((Map) u.get("user")).putAll(body); return json(200, u.get("user"));
            case "prefs GET": return json(200, Map.of("pin", u.get("vmailPin")));
            case "prefs PUT": u.put("vmailPin", body.get("pin")); return json(200, body);
            case "devices GET": return json(200, u.get("devices"));
            case "devices POST": return addDevice(u, body);
            case "devices/ PUT": case "devices/ DELETE": return device(u, id, r.method, body);
            case "callrouting/ GET": return json(200, filter(routing(u), r.rawQuery));
            case "callrouting/ PUT": {
                if (find((List) u.get("devices"), "id", body.get("didOUT")) == null) return new Res(404);
                ((Map) u.get("routing")).put(body.get("didOUT"), body.get("active"));
                return json(200, body);
            }
            case "callrules GET": return json(200, filter((List) u.get("rules"), r.rawQuery));
            case "callrules/ PUT": {
                Map rule = find((List) u.get("rules"), "ruleId", id);
                if (rule == null) return new Res(404);
                rule.put("type", body.get("type"));
                return json(200, rule);
            }
            case "presentationnumberverification POST":
                u.put("pinAttempts", 0);
                System.out.println("stub: verification PIN for " + ((Map) u.get("user")).get("presentationNumber") + " is " + u.get("verificationPin"));
                return new Res(202);
            case "presentationnumberverification/ PUT": return validatePin(u, body);
            case "callThruApp POST": {
                if (body.get("sourceURI") == null || body.get("targetURI") == null) return new Res(400);
                Map call = leg(u, "br" + ++seq, (String) ((Map) u.get("user")).get("presentationNumber"), (String) body.get("sourceURI"));
                return new Res(201, null, null, "/calls/" + s[1] + "/" + call.get("id"));
            }
            case "messages GET": return json(200, filter((List) u.get("messages"), r.rawQuery));
            case "messages/ GET": case "messages/ PUT": return message(u, id, r.method, body);
            case "calls GET": return json(200, filter((List) u.get("calls"), r.rawQuery));
            case "calls/ GET": case "calls/ PUT": return call(u, id, r.method, body);
            case "conferencedialer POST": return createConference(u, body);
            case "conferencedialer/ GET": return conference(u, id);
            default: return new Res(404);
        }
    }

    /** xAuth: the credentials travel as x_auth_username / x_auth_password in the OAuth header; the reply is form-encoded. */
    private Res login(Map<String, String> auth) {
        for (Map u : users)
            if (u.get("login").equals(auth.get("x_auth_username")) && u.get("password").equals(auth.get("x_auth_password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, u);
                return StubServer.text(200, "application/x-www-form-urlencoded",
                        "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&userId=" + u.get("userId") + "&domain=" + DOMAIN);
            }
        return new Res(401);
    }

    private Res media(Req r, String path) {
        if (path == null) return new Res(404);
        switch (r.method) {
            case "GET":
                byte[] b = media.get(path);
                return b == null ? new Res(404) : new Res(200, "application/octet-stream", b, null);
            case "POST": media.put(path, r.body); return new Res(201);
            case "DELETE": return new Res(media.remove(path) == null ? 404 : 200);
            default: return new Res(405);
        }
    }

    private Res addDevice(Map u, Map d) {
        Object id = d.containsKey("id") ? d.get("id") : d.get("addr");
        if (id == null) return new Res(400);
        if (find((List) u.get("devices"), "id", id) != null) return new Res(409);
        d.put("id", id);
        d.putIfAbsent("addr", id);
        d.putIfAbsent("desc", id);
        d.putIfAbsent("verifyStatus", "PENDING");
        d.putIfAbsent("deviceNotifyType", "NONE");
        ((List) u.get("devices")).add(d);
        return new Res(201, null, null, "/services/ras/serviceApp/devices/" + u.get("userId") + "/" + id);
    }

    private Res device(Map u, String id, String method, Map body) {
        Map d = find((List) u.get("devices"), "id", id);
        if (d == null) return new Res(404);
        if (method.equals("PUT")) {
            d.putAll(body);
            return json(200, d);
        }
        ((List) u.get("devices")).remove(d);
        ((Map) u.get("routing")).remove(id);
        return new Res(200);
    }

    /** One ringing state per device; a device not yet routed does not ring. */
    private List<Map> routing(Map u) {
        List<Map> out = new ArrayList<>();
        for (Map d : (List<Map>) u.get("devices")) {
            Object active = ((Map) u.get("routing")).get(d.get("id"));
            out.add(new JSONObject(Map.of("didOUT", d.get("id"), "active", active == null ? "0" : active)));
        }
        return out;
    }

    /** Three wrong PINs use up the attempts: every try after them is refused with 410. */
    private Res validatePin(Map u, Map body) {
        int attempts = u.get("pinAttempts") == null ? 0 : (Integer) u.get("pinAttempts");
        if (attempts >= 3) return new Res(410);
        if (u.get("verificationPin").equals(body.get("pin"))) return new Res(200);
        u.put("pinAttempts", attempts + 1);
        return new Res(400);
    }

    private Res message(Map u, String id, String method, Map body) {
        Map m = find((List) u.get("messages"), "id", id);
        if (m == null) return new Res(404);
        if (method.equals("PUT")) {
            m.putAll(body);
            if (body.containsKey("status")) m.put("statusDate", zulu(System.currentTimeMillis()));
        }
        return json(200, m);
    }

    /** GET moves a ringing leg on (initiated -> ringing -> connected); PUT sets status or mode, "terminated" ends the leg. */
    private Res call(Map u, String id, String method, Map body) {
        Map c = find((List) u.get("calls"), "id", id);
        if (c == null) return new Res(404);
        if (method.equals("GET")) step(c);
        else {
            if ("terminated".equals(c.get("status"))) return new Res(409);
            c.putAll(body);
            if ("terminated".equals(body.get("status"))) c.put("endTime", zulu(System.currentTimeMillis()));
        }
        return json(200, c);
    }

    /** A live leg moves on one step: initiated -> ringing -> connected. */
    private static void step(Map c) {
        if ("initiated".equals(c.get("status"))) c.put("status", "ringing");
        else if ("ringing".equals(c.get("status"))) {
            c.put("status", "connected");
            c.put("connectedTime", zulu(System.currentTimeMillis()));
        }
    }

    private Map leg(Map u, String bridgeId, String source, String target) {
        Map c = new JSONObject();
        c.put("id", "call" + ++seq);
        c.put("bridgeId", bridgeId);
        c.put("direction", "outbound");
        c.put("sourceURI", source);
        c.put("targetURI", target);
        c.put("startTime", zulu(System.currentTimeMillis()));
        c.put("status", "initiated");
        c.put("mode", "talk");
        ((List) u.get("calls")).add(c);
        return c;
    }

    private Res createConference(Map u, Map body) {
        if (!(body.get("participants") instanceof List) || body.get("sourceURI") == null) return new Res(400);
        String id = "conf" + ++seq;
        body.put("id", id);
        body.put("bridgeId", "br" + id);
        body.put("status", "initiated");
        for (Map p : (List<Map>) body.get("participants")) {
            p.put("status", "pending");
            p.put("callURI", "");
        }
        ((List) u.get("conferences")).add(body);
        Res created = json(201, body);
        return new Res(201, created.type(), created.body(), StubServer.base() + "zalbera/services/zalbera/conferencedialer/" + u.get("userId") + "/" + id);
    }

    /**
     * Each poll moves the conference on. The first calls every participant (one leg each; a target that is no tel: number or
     * sip: address fails), later ones move each live leg a step. A participant is pending until its leg connects (answered)
     * and hungup once the leg ends. The conference rings until the host answers, is connected from then on, and fails
     * when the host cannot be called.
     */
    private Res conference(Map u, String id) {
        Map conf = find((List) u.get("conferences"), "id", id);
        if (conf == null) return new Res(404);
        String status = "ringing";
        for (Map p : (List<Map>) conf.get("participants")) {
            Object t = p.get("targetURI") instanceof JSONArray a && !a.isEmpty() ? a.get(0) : p.get("targetURI");
            String target = String.valueOf(t), callUri = (String) p.get("callURI");
            Map leg = callUri.isEmpty() ? null : find((List) u.get("calls"), "id", callUri.substring(callUri.lastIndexOf('/') + 1));
            if (leg != null) step(leg);
            else if (!DIALLABLE.matcher(target).matches()) p.put("status", "failed");
            else {
                leg = leg(u, (String) conf.get("bridgeId"), (String) conf.get("sourceURI"), target);
                p.put("callURI", "/calls/" + u.get("userId") + "/" + leg.get("id"));
            }
            if (leg != null) p.put("status", switch ((String) leg.get("status")) {
                case "connected" -> "answered";
                case "terminated" -> "hungup";
                default -> "pending";
            });
            if (Boolean.TRUE.equals(p.get("host")) && !"pending".equals(p.get("status")))
                status = "failed".equals(p.get("status")) ? "failed" : "connected";
        }
        conf.put("status", status);
        return json(200, conf);
    }

    /** The SDK's collection filter: terms "name op value" joined by & (or |), e.g. status!=deleted&type==voice, oldest==<zulu>. */
    private static List<Map> filter(List<Map> items, String query) {
        List<Map> out = new ArrayList<>();
        for (Map m : items) if (matches(m, query)) out.add(m);
        return out;
    }

    private static boolean matches(Map m, String query) {
        if (query == null) return true;
        for (String term : query.split("[&|]")) {
            Matcher t = TERM.matcher(term);
            if (!t.matches()) continue;
            String name = t.group(1), op = t.group(2);
            if (name.equals("oldest") || name.equals("newest")) {
                op = name.equals("oldest") ? "=ge=" : "=le=";
                name = "startTime";
            }
            int c = String.valueOf(m.get(name) == null ? "" : m.get(name)).compareTo(t.group(3));
            boolean ok = switch (op) {
                case "!=" -> c != 0;
                case "=gt=" -> c > 0;
                case "=ge=" -> c >= 0;
                case "=lt=" -> c < 0;
                case "=le=" -> c <= 0;
                default -> c == 0;
            };
            if (!ok) return false;
        }
        return true;
    }

    private static String zulu(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }
}
