// Stand-in for the ARC platform REST API (ova/arc/ARCPlatform and the Retrofit interfaces in ova/arc/api) under /arc/:
// Basic-auth users, user record and metadata, presentation-number verification, notification addresses, devices,
// paged calls and voicemail, voicemail audio and click-to-call callbacks.
package stub.server;

import static stub.server.StubServer.find;
import static stub.server.StubServer.json;
import static stub.server.StubServer.list;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

import stub.server.StubServer.Req;
import stub.server.StubServer.Res;

@SuppressWarnings({"rawtypes", "unchecked"})
final class ArcStub {

    private static final long VERIFICATION_LIFETIME_MS = 10 * 60 * 1000;

    final List<Map> users = new ArrayList<>();
    final Map<String, byte[]> media = new HashMap<>();
    private int seq = 100;

    ArcStub(Map seed) {
        for (Map u : list(seed.get("users"))) {
            for (String k : new String[] {"devices", "notificationAddresses", "calls", "voicemails"}) u.put(k, list(u.get(k)));
            Map user = new JSONObject((Map) u.get("user"));
            user.put("voicemailConfig", new JSONObject((Map) user.get("voicemailConfig")));
            user.put("transcriptionConfig", new JSONObject((Map) user.get("transcriptionConfig")));
            u.put("user", user);
            users.add(u);
        }
        ((Map<String, String>) seed.get("media")).forEach((k, v) -> media.put(k, StubServer.bytes(v)));
    }

    Res handle(Req r) {
        Map u = authenticate(r.header("Authorization"));
        if (u == null) return new Res(401);
        if (r.at(1).equals("media")) {
            byte[] b = media.get(r.at(2));
            return b == null ? new Res(404) : new Res(200, "audio/mpeg", b, null);
        }
        if (!r.at(2).equals(u.get("login"))) return new Res(403);
        String key = r.at(4).isEmpty() ? "" : "/";
        Map body = r.json();
        switch (r.at(1) + (r.at(3).isEmpty() ? "" : "/" + r.at(3)) + key + " " + r.method) {
            case "user GET": return json(200, u.get("user"));
            case "user PUT": modifyUser((Map) u.get("user"), body); return new Res(200);
            case "verify POST":
                u.put("verifyStarted", System.currentTimeMillis());
                u.put("pinAttempts", 0);
                System.out.println("stub: verification PIN for " + ((Map) u.get("user")).get("presentationNumber") + " is " + u.get("verificationPin"));
                return new Res(200);
            case "verify GET": return json(200, new JSONObject());
            case "verify/pin PUT": return completeVerification(u, body);
            case "user/notificationAddress GET": return json(200, u.get("notificationAddresses"));
            case "user/notificationAddress POST": return add(u, "notificationAddresses", "address", body);
            case "user/notificationAddress/ GET": case "user/notificationAddress/ PUT": case "user/notificationAddress/ DELETE":
                return item(u, "notificationAddresses", "address", r.at(4), r.method, body);
            case "user/device GET": return json(200, u.get("devices"));
            case "user/device POST": return add(u, "devices", "uri", body);
            case "user/device/ GET": case "user/device/ PUT": case "user/device/ DELETE":
                return item(u, "devices", "uri", r.at(4), r.method, body);
            case "user/call GET": return page(r, (List) u.get("calls"), "startedAt");
            case "user/voicemail GET": return page(r, (List) u.get("voicemails"), "timestamp");
            case "user/voicemail/ GET": case "user/voicemail/ PUT":
                return item(u, "voicemails", "id", r.at(4), r.method, body);
            case "user/voicemail/ DELETE": {
                Map vm = find((List) u.get("voicemails"), "id", r.at(4));
                if (vm == null) return new Res(404);
                ((List) u.get("voicemails")).remove(vm);
                return new Res(200);
            }
            case "callback POST": {
                if (body.get("sourceNumber") == null || body.get("targetNumber") == null) return new Res(400);
                System.out.println("stub: callback " + body.get("sourceNumber") + " -> " + body.get("targetNumber"));
                return json(200, Map.of("trackerId", "c2c" + ++seq));
            }
            default: return new Res(404);
        }
    }

    /** Basic auth; the value is trimmed, as Base64.DEFAULT ends it with a line break. */
    private Map authenticate(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String[] cred;
        try {
            cred = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (Map u : users)
            if (cred.length == 2 && u.get("login").equals(cred[0]) && u.get("password").equals(cred[1])) return u;
        return null;
    }

    /** PUT /user is partial: fields left out (null) keep their values, also inside the two config objects. */
    private static void modifyUser(Map user, Map body) {
        for (Object k : body.keySet()) {
            Object v = body.get(k);
            if (v instanceof Map && user.get(k) instanceof Map) ((Map) user.get(k)).putAll((Map) v);
            else if (v != null) user.put(k, v);
        }
    }

    private Res completeVerification(Map u, Map body) {
        Long started = (Long) u.get("verifyStarted");
        if (started == null || System.currentTimeMillis() - started > VERIFICATION_LIFETIME_MS) return new Res(410);
        int attempts = (Integer) u.get("pinAttempts");
        if (attempts >= 3) return new Res(429);
        if (u.get("verificationPin").equals(body.get("pin"))) return new Res(200);
        u.put("pinAttempts", attempts + 1);
        return new Res(409);
    }

    private static Res add(Map u, String list, String key, Map body) {
        if (body.get(key) == null) return new Res(400);
        if (find((List) u.get(list), key, body.get(key)) != null) return new Res(409);
        ((List) u.get(list)).add(body);
        return new Res(201);
    }

    /** GET one item, PUT its non-null fields, or DELETE it (204). */
    private static Res item(Map u, String list, String key, String id, String method, Map body) {
        Map m = find((List) u.get(list), key, id);
        if (m == null) return new Res(404);
        switch (method) {
            case "GET": return json(200, m);
            case "PUT": body.forEach((k, v) -> { if (v != null) m.put(k, v); }); return new Res(200);
            default: ((List) u.get(list)).remove(m); return new Res(204);
        }
    }

    /** Items at or after ?from= (yyyy-MM-dd'T'HH:mm:ssZ), newest first, page ?page= of ?size= (default 10). */
    private static Res page(Req r, List<Map> items, String timeKey) {
        long from = 0;
        try {
            if (r.q.get("from") != null) from = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(r.q.get("from")).getTime();
        } catch (ParseException e) {
            return new Res(400);
        }
        int size = r.q.containsKey("size") ? Integer.parseInt(r.q.get("size")) : 10;
        int page = r.q.containsKey("page") ? Integer.parseInt(r.q.get("page")) : 0;
        List<Map> sel = new ArrayList<>();
        for (Map m : items) if (((Number) m.get(timeKey)).longValue() >= from) sel.add(m);
        sel.sort((a, b) -> Long.compare(((Number) b.get(timeKey)).longValue(), ((Number) a.get(timeKey)).longValue()));
        List<Map> content = sel.subList(Math.min(page * size, sel.size()), Math.min((page + 1) * size, sel.size()));
        Map out = new JSONObject();
        out.put("content", content);
        out.put("nextLink", (page + 1) * size < sel.size() ? "/arc/" + r.from(1) + "?page=" + (page + 1) + "&size=" + size : null);
        return json(200, out);
    }
}
