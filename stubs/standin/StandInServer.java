// Stand-in for the operator's server (cloud access, message analysis, the assistant relay and
// family pairing), over HTTPS on localhost with the certificate kept beside this file. It keeps
// everything in memory. The analysis runs the project's own detector through the Chaquopy
// stand-in; the assistant answer is a plain stand-in for the provider's model, built from the
// question and that analysis.
package standin;

import com.chaquo.python.Python;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {
    static final String CERTIFICATE = "stubs/standin/localhost.p12";
    static final char[] PASSWORD = "standin".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long DAY = 24 * 60 * 60L;

    /** A refusal: the status code the app maps to its own message. */
    private static final class Refused extends Exception {
        final int status;
        Refused(int status) { this.status = status; }
    }

    private static final class Device {
        final String secret, label, account;
        final long expires;
        Device(String secret, String label, String account, long expires) {
            this.secret = secret; this.label = label; this.account = account; this.expires = expires;
        }
    }

    private static final class Pair {
        final String id = UUID.randomUUID().toString(), comparison = String.format("%08d", RANDOM.nextInt(100_000_000));
        final Device inviter, invitee;
        String state = "pending";
        Pair(Device inviter, Device invitee) { this.inviter = inviter; this.invitee = invitee; }
    }

    private static final class Alert {
        final String id = UUID.randomUUID().toString(), requestId;
        final Device from, to;
        final long expires = now() + DAY;
        String state = "requested";
        Alert(Device from, Device to, String requestId) { this.from = from; this.to = to; this.requestId = requestId; }
    }

    private final HttpsServer server;
    private final String sharedSecret = hex(24);
    private final Map<String, String[]> keys = new HashMap<>();          // key -> client id, expiry
    private final Set<String> codes = new HashSet<>(), usedCodes = new HashSet<>();
    private final Map<String, Device> devices = new HashMap<>();        // device secret -> device
    private final Map<String, String> recovery = new HashMap<>();       // account -> recovery hash
    private final Map<String, Long> accountExpiry = new HashMap<>();
    private final Map<String, Object[]> invites = new HashMap<>();      // code -> inviter, expiry
    private final List<Pair> pairs = new ArrayList<>();
    private final List<Alert> alerts = new ArrayList<>();

    private StandInServer(int port) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(CERTIFICATE)) { store.load(in, PASSWORD); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
        if (!Python.isStarted()) Python.start(new Python.Platform());
    }

    public static StandInServer start(int port) throws Exception { return new StandInServer(port); }

    public String origin() { return "https://localhost:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** A new individual access key, valid for 30 days. */
    public synchronized String issueKey() {
        String key = hex(24);
        keys.put(key, new String[] {UUID.randomUUID().toString(), Long.toString(now() + 30 * DAY)});
        return key;
    }

    /** A new individual enrolment code; it enrols one person once. */
    public synchronized String issueCode() {
        String code = hex(32);
        codes.add(code);
        return code;
    }

    public String sharedSecret() { return sharedSecret; }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Stand-in server: " + server.origin());
        System.out.println("Access key: " + server.issueKey());
        for (int i = 0; i < 3; i++) System.out.println("Enrolment code: " + server.issueCode());
        System.out.println("Operator shared secret: " + server.sharedSecret());
        System.out.println("Stop with Ctrl-C.");
    }

    private void handle(HttpExchange exchange) {
        int status = 200;
        JSONObject reply;
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            byte[] raw = exchange.getRequestBody().readNBytes(64_000);
            JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            synchronized (this) { reply = route(route, bearer, body); }
        } catch (Refused refused) {
            status = refused.status;
            reply = new JSONObject();
        } catch (Exception error) {
            status = 400;
            reply = new JSONObject();
        }
        try {
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        } catch (Exception ignored) {
            exchange.close();
        }
    }

    private JSONObject route(String route, String bearer, JSONObject body) throws Exception {
        switch (route) {
            case "GET /v1/access/status": {
                String[] access = access(bearer);
                return new JSONObject().put("client_id", access[0]).put("expires_at", Long.parseLong(access[1]))
                        .put("analysis_allowed", true).put("assistant_implemented", true);
            }
            case "DELETE /v1/access":
                access(bearer);
                keys.remove(bearer);
                return new JSONObject().put("cloud_access_removed", true).put("family_account_deleted", false);
            case "POST /analyze-message":
                access(bearer);
                consented(body);
                return analyze(body.getString("message"));
            case "POST /assistant/ask":
                access(bearer);
                consented(body);
                return assistant(body.getString("question"));
            case "POST /registration/enroll":
                if (!codes.contains(bearer)) throw new Refused(usedCodes.contains(bearer) ? 409 : 403);
                codes.remove(bearer);
                usedCodes.add(bearer);
                return register(body, UUID.randomUUID().toString());
            case "POST /registration/recover": {
                String hash = sha256(body.getString("proof"));
                String account = null;
                for (Map.Entry<String, String> entry : recovery.entrySet()) {
                    if (entry.getValue().equals(hash)) account = entry.getKey();
                }
                if (account == null) throw new Refused(403);
                final String moved = account;
                devices.values().removeIf(device -> moved.equals(device.account));
                return register(body, moved);
            }
            case "POST /registration/resume": {
                Device device = device(bearer);
                if (!device.secret.equals(body.getString("device_id"))) throw new Refused(409);
                return registration(device);
            }
            case "POST /enroll": {
                if (!sharedSecret.equals(bearer)) throw new Refused(403);
                String secret = body.getString("device_id");
                if (devices.containsKey(secret)) throw new Refused(409);
                Device device = new Device(secret, body.getString("label"), null, now() + 30 * DAY);
                devices.put(secret, device);
                return new JSONObject().put("device_id", secret).put("expires", device.expires);
            }
            case "DELETE /registration": {
                Device device = device(bearer);
                if (device.account == null) throw new Refused(404);
                devices.values().removeIf(other -> device.account.equals(other.account));
                recovery.remove(device.account);
                accountExpiry.remove(device.account);
                forget(device);
                return new JSONObject().put("removed", true).put("recovery_revoked", true);
            }
            case "DELETE /device":
                forget(device(bearer));
                devices.remove(bearer);
                return new JSONObject().put("removed", true);
            case "POST /invites": {
                Device device = device(bearer);
                String code = hex(16);
                long expires = now() + DAY;
                invites.put(code, new Object[] {device, expires});
                return new JSONObject().put("code", code).put("expires", expires);
            }
            case "POST /invites/preview":
                return new JSONObject().put("label", invite(device(bearer), body).label);
            case "POST /invites/accept": {
                Device device = device(bearer);
                Pair pair = new Pair(invite(device, body), device);
                invites.remove(body.getString("code"));
                pairs.add(pair);
                return new JSONObject().put("comparison", pair.comparison);
            }
            case "GET /pairs": {
                Device device = device(bearer);
                JSONArray list = new JSONArray();
                for (Pair pair : pairs) {
                    if (pair.state.equals("revoked") || (pair.inviter != device && pair.invitee != device)) continue;
                    boolean inviter = pair.inviter == device;
                    // The inviter must type the digits the other phone shows, so it never sees them.
                    list.put(new JSONObject().put("id", pair.id).put("state", pair.state)
                            .put("label", (inviter ? pair.invitee : pair.inviter).label)
                            .put("comparison", inviter ? "••••••••" : pair.comparison)
                            .put("can_confirm", inviter && pair.state.equals("pending")));
                }
                return new JSONObject().put("pairs", list);
            }
            case "POST /alerts": {
                Device device = device(bearer);
                Pair pair = pair(device, body.getString("pair_id"));
                if (!pair.state.equals("active")) throw new Refused(409);
                String requestId = body.getString("request_id");
                Alert alert = null;
                for (Alert existing : alerts) {
                    if (existing.from == device && existing.requestId.equals(requestId)) alert = existing;
                }
                if (alert == null) {
                    alert = new Alert(device, pair.inviter == device ? pair.invitee : pair.inviter, requestId);
                    alerts.add(alert);
                }
                return new JSONObject().put("stored", true).put("expires", alert.expires);
            }
            case "GET /alerts": {
                Device device = device(bearer);
                JSONArray list = new JSONArray();
                for (Alert alert : alerts) {
                    if (alert.from != device && alert.to != device) continue;
                    boolean incoming = alert.to == device;
                    list.put(new JSONObject().put("id", alert.id).put("state", alert.expires > now() ? alert.state : "expired")
                            .put("label", (incoming ? alert.from : alert.to).label)
                            .put("incoming", incoming).put("expires", alert.expires));
                }
                return new JSONObject().put("alerts", list);
            }
            default:
                return withId(route, bearer, body);
        }
    }

    /** The routes whose path carries a pair or alert id. */
    private JSONObject withId(String route, String bearer, JSONObject body) throws Exception {
        String[] parts = route.split("[ /]");
        if (parts.length >= 4 && parts[2].equals("pairs")) {
            Device device = device(bearer);
            Pair pair = pair(device, parts[3]);
            if (route.equals("DELETE /pairs/" + pair.id)) {
                pair.state = "revoked";
                return new JSONObject().put("revoked", true);
            }
            if (route.equals("POST /pairs/" + pair.id + "/confirm")) {
                if (pair.inviter != device || !pair.state.equals("pending")) throw new Refused(409);
                if (!pair.comparison.equals(body.getString("comparison"))) throw new Refused(403);
                pair.state = "active";
                return new JSONObject().put("state", pair.state);
            }
        }
        if (parts.length == 5 && route.startsWith("POST /alerts/")) {
            Device device = device(bearer);
            for (Alert alert : alerts) {
                if (!alert.id.equals(parts[3]) || alert.to != device) continue;
                if (alert.expires <= now()) throw new Refused(409);
                if (parts[4].equals("opened") && !alert.state.equals("acknowledged")) alert.state = "opened";
                else if (parts[4].equals("acknowledge")) alert.state = "acknowledged";
                else throw new Refused(404);
                return new JSONObject().put("state", alert.state);
            }
        }
        throw new Refused(404);
    }

    private String[] access(String key) throws Refused {
        String[] access = keys.get(key);
        if (access == null || Long.parseLong(access[1]) <= now()) throw new Refused(401);
        return access;
    }

    private static void consented(JSONObject body) throws Refused {
        if (!Boolean.TRUE.equals(body.opt("consent"))) throw new Refused(403);
    }

    private Device device(String secret) throws Refused {
        Device device = devices.get(secret);
        if (device == null || device.expires <= now()) throw new Refused(401);
        return device;
    }

    private Device invite(Device device, JSONObject body) throws Exception {
        Object[] invite = invites.get(body.getString("code"));
        if (invite == null || (long) invite[1] <= now()) throw new Refused(404);
        if (invite[0] == device) throw new Refused(409);
        return (Device) invite[0];
    }

    private Pair pair(Device device, String id) throws Refused {
        for (Pair pair : pairs) {
            if (pair.id.equals(id) && !pair.state.equals("revoked")
                    && (pair.inviter == device || pair.invitee == device)) return pair;
        }
        throw new Refused(404);
    }

    /** Revokes the pairs of a device that leaves. */
    private void forget(Device device) {
        for (Pair pair : pairs) if (pair.inviter == device || pair.invitee == device) pair.state = "revoked";
    }

    private JSONObject register(JSONObject body, String account) throws Exception {
        String secret = body.getString("device_id");
        if (!secret.matches("[0-9a-f]{64}") || devices.containsKey(secret)) throw new Refused(409);
        Device device = new Device(secret, body.getString("label"), account, now() + 30 * DAY);
        devices.put(secret, device);
        recovery.put(account, body.getString("new_recovery_hash"));
        accountExpiry.putIfAbsent(account, now() + 365 * DAY);
        return registration(device);
    }

    private JSONObject registration(Device device) throws Exception {
        return new JSONObject().put("device_id", device.secret).put("expires", device.expires)
                .put("account_id", device.account).put("account_expires", accountExpiry.get(device.account));
    }

    private static JSONObject analyze(String text) throws Exception {
        return new JSONObject(Python.getInstance().getModule("detector").callAttr("analyze_json", text).toString());
    }

    private static JSONObject assistant(String question) throws Exception {
        JSONObject analysis = analyze(question);
        StringBuilder answer = new StringBuilder("You described: “")
                .append(question.length() > 120 ? question.substring(0, 120) + "…" : question).append("”\n\n");
        JSONArray reasons = analysis.getJSONArray("reasons"), advice = analysis.getJSONArray("advice");
        answer.append(reasons.length() == 0 ? "I found no common warning signs in it."
                : "Warning signs: " + String.join(" ", strings(reasons)));
        answer.append("\n\n").append(String.join("\n", strings(advice)));
        return new JSONObject().put("answer", answer.toString()).put("model", "stand-in relay (no provider model)");
    }

    private static List<String> strings(JSONArray array) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getString(i));
        return out;
    }

    private static long now() { return System.currentTimeMillis() / 1000L; }

    private static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b));
        return out.toString();
    }

    static String sha256(String text) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }
}
