// Stand-in for the servers of the AirBi WiFi SDK (com.dradalor.airbi.ABEngine), for tests and the local start;
// not part of the app: the account server (CMS), the QoS gateway, the hotspot SmartLogin, the network-info and
// HTTPS-unlock servers, the push device registration and the SDK's internet probe.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's servers, routed by path on {@link StandInServer} (the hosts do not matter):
 * <ul>
 * <li>{@code /api/bi/core/v2/} (cms.example): users by unique code, kept in memory — POST user (201; 409 if the
 * code exists), GET and PUT user/{code} (404 if unknown; PUT replaces the additional info), POST user/phonenumber
 * (201: a pending account, its "SMS" readable through {@link #smsCode}/{@link #validationUrl}) and PUT
 * user/phonenumber (the SMS code or the link's token makes the account, its unique code the phone number; 403
 * otherwise), GET location. Every call needs non-empty {@code app} and {@code token} query values (else 401).</li>
 * <li>{@code /airbi/modify.php}, {@code /airbi/reset.php} (gateway.example): QoS level per known username.</li>
 * <li>{@code /SmartLoginService/} (login.example): code 100 for a known username + password, 302 if empty, 309 else.</li>
 * <li>{@code /index.php/api} (netinfo.example, http) and {@code /https_unlock/index.php/unlock} (unlock.example, http):
 * the caller's address, and 200 when it is echoed back.</li>
 * <li>{@code /push/devices/new} (push.example): 200 with an Authorization header, 401 without.</li>
 * <li>{@code /generate_204} (connectivity.example): the internet probe, answering as {@link #setProbe} says.</li>
 * </ul>
 */
public final class AirbiServers {

    /** How the internet probe answers: 204 (online), a login page (captive portal), or no answer at all. */
    public enum Probe { ONLINE, CAPTIVE_PORTAL, NO_NETWORK }

    private static final String CMS = "/api/bi/core/v2/";
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final Map<String, Map<String, Object>> users = new LinkedHashMap<>();   // by unique code
    private static final Map<String, Map<String, Object>> pending = new HashMap<>();       // by phone number
    private static final Map<String, String> qos = new HashMap<>();                       // by username
    private static final Map<String, String> devices = new HashMap<>();                   // vendor uuid -> username
    private static Probe probe = Probe.ONLINE;
    private static int nextUser = 1;
    private static StandInServer registeredOn;

    private AirbiServers() {
    }

    /** Adds the SDK's routes to the server (once per server). */
    public static synchronized void register(StandInServer s) {
        if (registeredOn == s) return;
        registeredOn = s;
        s.route(CMS, ex -> answer(ex, AirbiServers::cms));
        s.route("/airbi/", ex -> answer(ex, AirbiServers::qos));
        s.route("/SmartLoginService/", ex -> answer(ex, AirbiServers::smartLogin));
        s.route("/index.php/api", ex -> answer(ex, r -> json(200, Map.of("ip", r.ex.getRemoteAddress().getAddress()
                .getHostAddress(), "mac", "02:00:00:00:00:01", "nasid", "standin-ap"))));
        s.route("/https_unlock/index.php/unlock", UNLOCK);
        s.route("/push/devices/new", ex -> answer(ex, AirbiServers::push));
        s.route("/generate_204", AirbiServers::probe);
    }

    // ---------------------------------------------------------------- test control

    /** The unlock server's handler: a test that puts another on its path puts this one back. */
    public static final HttpHandler UNLOCK = ex -> answer(ex, AirbiServers::unlock);

    /** Empties the users, pending SMS accounts, QoS levels and devices; the probe answers ONLINE. */
    public static synchronized void reset() {
        users.clear();
        pending.clear();
        qos.clear();
        devices.clear();
        probe = Probe.ONLINE;
    }

    public static synchronized void setProbe(Probe p) {
        probe = p;
    }

    /** The code the SMS to this phone would carry, or null. */
    public static synchronized String smsCode(String phone) {
        Map<String, Object> p = pending.get(phone);
        return p == null ? null : (String) p.get("sms_code");
    }

    /** The validation link the SMS to this phone would carry, or null. */
    public static synchronized String validationUrl(String phone) {
        Map<String, Object> p = pending.get(phone);
        return p == null ? null : (String) p.get("url");
    }

    /** The username registered for push under this device id, or null. */
    public static synchronized String device(String vendorUuid) {
        return devices.get(vendorUuid);
    }

    // ---------------------------------------------------------------- the servers

    private static Reply cms(Req r) {
        if (blank(r.query.get("app")) || blank(r.query.get("token"))) return json(401, Map.of("error", "app and token required"));
        String rest = r.path.substring(CMS.length());
        if (rest.equals("location") && r.method.equals("GET")) {
            return json(200, List.of(
                    Map.of("lat", 45.4642, "lng", 9.19, "name", "Cinema Moderno", "address", "Piazza del Duomo 1, Milano"),
                    Map.of("lat", 45.4781, "lng", 9.2272, "name", "Stazione Centrale", "address", "Piazza Duca d'Aosta 1, Milano")));
        }
        if (rest.equals("user") && r.method.equals("POST")) {
            JsonObject b = r.body();
            String code = str(b, "unique_code");
            if (blank(code)) return json(400, Map.of("error", "unique_code required"));
            if (users.containsKey(code)) return json(409, Map.of("error", "user exists"));
            return json(201, newUser(code, info(b)));
        }
        if (rest.equals("user/phonenumber") && r.method.equals("POST")) {
            JsonObject b = r.body();
            String phone = str(b, "phone_number");
            if (blank(phone) || !phone.matches("\\+?[0-9]{6,15}")) return json(400, Map.of("error", "bad phone number"));
            String base = blank(str(b, "app_base_url")) ? "https://cms.example/validate" : str(b, "app_base_url");
            String token = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
            Map<String, Object> p = new HashMap<>();
            p.put("sms_code", String.format("%06d", RANDOM.nextInt(1_000_000)));
            p.put("url", base + (base.contains("?") ? "&" : "?") + "token=" + token);
            p.put("token", token);
            p.put("info", info(b));
            pending.put(phone, p);
            return json(201, Map.of("phone_number", phone, "status", "SMS_SENT"));
        }
        if (rest.equals("user/phonenumber") && r.method.equals("PUT")) {
            JsonObject b = r.body();
            String phone = str(b, "phone_number"), code = str(b, "validation_code");
            Map<String, Object> p = pending.get(phone);
            if (p == null) return json(404, Map.of("error", "no pending account"));
            if (blank(code) || !(code.equals(p.get("sms_code")) || code.equals(p.get("token")))) {
                return json(403, Map.of("error", "wrong validation code"));
            }
            pending.remove(phone);
            @SuppressWarnings("unchecked") Map<String, String> info = (Map<String, String>) p.get("info");
            return json(200, users.containsKey(phone) ? users.get(phone) : newUser(phone, info));
        }
        if (rest.startsWith("user/") && rest.indexOf('/', 5) < 0) {
            String code = decode(rest.substring(5));
            Map<String, Object> u = users.get(code);
            if (u == null) return json(404, Map.of("error", "unknown user"));
            if (r.method.equals("GET")) return json(200, u);
            if (r.method.equals("PUT")) {
                JsonObject b = r.body();
                if (b == null || !b.has("additional_info")) return json(400, Map.of("error", "additional_info required"));
                u.put("additional_info", infoList(info(b)));
                Map<String, Object> reply = new LinkedHashMap<>(u);
                reply.remove("password");
                return json(200, reply);
            }
        }
        return json(404, Map.of("error", "no such call: " + r.method + " " + r.path));
    }

    private static Reply qos(Req r) {
        JsonObject b = r.body();
        String user = str(b, "username"), level = str(b, "qos_level");
        if (!r.method.equals("POST") || b == null) return json(405, Map.of("result", "ERROR"));
        if (blank(str(b, "token")) || findByUsername(user) == null) {
            return json(200, Map.of("result", "ERROR", "message", "unknown user or token"));
        }
        if (r.path.endsWith("/reset.php")) {
            qos.remove(user);
            return json(200, Map.of("result", "OK", "qos_level", "default", "message", "QoS reset"));
        }
        if (r.path.endsWith("/modify.php") && level != null && level.matches("high|medium|low")) {
            qos.put(user, level);
            return json(200, Map.of("result", "OK", "qos_level", level, "message", "QoS set"));
        }
        return json(400, Map.of("result", "ERROR", "message", "bad level"));
    }

    private static Reply smartLogin(Req r) {
        JsonObject b = r.body();
        String user = str(b, "username"), pass = str(b, "password");
        if (blank(user) || blank(pass)) return json(200, Map.of("code", "302"));
        Map<String, Object> u = findByUsername(user);
        return json(200, Map.of("code", u != null && pass.equals(u.get("password")) ? "100" : "309"));
    }

    private static Reply unlock(Req r) {
        JsonObject b = r.body();
        return blank(str(b, "ip")) ? json(400, Map.of("result", "ERROR")) : json(200, Map.of("result", "OK"));
    }

    private static Reply push(Req r) {
        if (blank(r.ex.getRequestHeaders().getFirst("Authorization"))) return json(401, Map.of("result", "ERROR"));
        JsonObject b = r.body();
        JsonElement uuid = b == null ? null : b.get("uuid");
        String vendor = uuid != null && uuid.isJsonObject() ? str(uuid.getAsJsonObject(), "vendor_uuid") : null;
        devices.put(vendor == null ? "" : vendor, str(b, "username"));
        return json(200, Map.of("result", "OK"));
    }

    private static void probe(HttpExchange ex) throws IOException {
        Probe p;
        synchronized (AirbiServers.class) {
            p = probe;
        }
        try (HttpExchange e = ex) {
            e.getRequestBody().readAllBytes();
            if (p == Probe.ONLINE) {
                e.sendResponseHeaders(204, -1);
            } else if (p == Probe.CAPTIVE_PORTAL) {
                byte[] page = "<html><body><h1>Hotspot login</h1></body></html>".getBytes(StandardCharsets.UTF_8);
                e.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                e.sendResponseHeaders(200, page.length);
                e.getResponseBody().write(page);
            }
            // NO_NETWORK: the connection is closed without an answer
        }
    }

    // ---------------------------------------------------------------- users

    private static Map<String, Object> newUser(String code, Map<String, String> info) {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("username", String.format("ab%06d", nextUser++));
        u.put("password", Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36));
        u.put("unique_code", code);
        u.put("additional_info", infoList(info));
        users.put(code, u);
        return u;
    }

    private static Map<String, Object> findByUsername(String username) {
        for (Map<String, Object> u : users.values()) if (u.get("username").equals(username)) return u;
        return null;
    }

    /** The request's additional_info: a list of {info_name, info_value}, or an object of names to values. */
    private static Map<String, String> info(JsonObject b) {
        Map<String, String> out = new LinkedHashMap<>();
        JsonElement e = b == null ? null : b.get("additional_info");
        if (e != null && e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                if (item.isJsonObject() && !blank(str(item.getAsJsonObject(), "info_name"))) {
                    out.put(str(item.getAsJsonObject(), "info_name"), String.valueOf(str(item.getAsJsonObject(), "info_value")));
                }
            }
        } else if (e != null && e.isJsonObject()) {
            e.getAsJsonObject().entrySet().forEach(en -> out.put(en.getKey(), en.getValue().getAsString()));
        }
        return out;
    }

    private static List<Map<String, String>> infoList(Map<String, String> info) {
        List<Map<String, String>> list = new ArrayList<>();
        info.forEach((k, v) -> list.add(Map.of("info_name", k, "info_value", v)));
        return list;
    }

    // ---------------------------------------------------------------- plumbing

    private interface Answer {
        Reply answer(Req r);
    }

    private static final class Req {
        final HttpExchange ex;
        final String method, path, text;
        final Map<String, String> query = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) query.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
                }
            }
        }

        JsonObject body() {
            try {
                JsonElement e = JsonParser.parseString(text);
                return e.isJsonObject() ? e.getAsJsonObject() : null;
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    private static final class Reply {
        final int code;
        final byte[] body;

        Reply(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }
    }

    private static Reply json(int code, Object o) {
        return new Reply(code, GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange ex, Answer a) throws IOException {
        try (HttpExchange e = ex) {
            Reply r;
            try {
                Req req = new Req(e);
                synchronized (AirbiServers.class) {
                    r = a.answer(req);
                }
            } catch (RuntimeException err) {
                r = json(500, Map.of("error", String.valueOf(err)));
            }
            e.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            e.sendResponseHeaders(r.code, r.body.length);
            try (OutputStream out = e.getResponseBody()) {
                out.write(r.body);
            }
        }
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return s;
        }
    }
}
