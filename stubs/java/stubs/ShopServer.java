/*
 * Stand-in for the servers the app talks to and that can't be had here, on 127.0.0.1:443 by Host:
 * - firestore.googleapis.com: the shop's Firestore (REST v1) in memory: document GET, commit
 *   (update with fields, updateMask, currentDocument.exists and REQUEST_TIME transforms; delete;
 *   all writes or none) and runQuery (one collection under a parent, one fieldFilter, a limit).
 *   A Bearer token it did not issue answers 401; no token is the shop's own side. A device's commit
 *   (with a token) that writes under a shop whose flags.connect is false answers 403.
 * - identitytoolkit.googleapis.com: accounts:signUp and accounts:signInWithPassword.
 * - updates.example: files (app/latest.json and the APKs it names) from the folder in stubs.updates.
 * The shop's data starts from the seed file in stubs.seed. The build makes the hosts file and trust
 * store that point the app's fixed hosts here.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShopServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Map<String, JSONObject> docs = new TreeMap<>();
    private final Map<String, String[]> accounts = new HashMap<>();
    /**
     * Issued tokens stay valid for the life of the JVM; Firebase Auth ID tokens stop being
     * accepted after about an hour, and the expiresIn of 3600 sent back is never enforced here.
     */
    private final Set<String> tokens = new HashSet<>();
    private final File updates = new File(System.getProperty("stubs.updates", "target/stub-updates"));

    /** Starts the one server of this JVM, once; its port is one per machine. */
    public static synchronized void ensureStarted() throws Exception {
        if (System.getProperty("stubs.running") != null) return;
        ShopServer shop = new ShopServer();
        shop.seed(new File(System.getProperty("stubs.seed", "stubs/seed.json")));
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stub-tls.p12"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", shop::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-shop");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.setProperty("stubs.running", "true");
    }

    /** The seed: {"documents": {full name: plain fields}}. */
    private void seed(File file) throws Exception {
        JSONObject all = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
            .getJSONObject("documents");
        for (Iterator<String> names = all.keys(); names.hasNext();) {
            String name = names.next();
            JSONObject fields = typed(all.get(name)).getJSONObject("mapValue").getJSONObject("fields");
            docs.put(name, document(name, fields, Instant.now().toString()));
        }
    }

    private static JSONObject typed(Object v) throws Exception {
        if (v instanceof Boolean) return new JSONObject().put("booleanValue", v);
        if (v instanceof Integer || v instanceof Long) return new JSONObject().put("integerValue", String.valueOf(v));
        if (v instanceof Number) return new JSONObject().put("doubleValue", v);
        if (v instanceof JSONArray) {
            JSONArray values = new JSONArray();
            for (int i = 0; i < ((JSONArray) v).length(); i++) values.put(typed(((JSONArray) v).get(i)));
            return new JSONObject().put("arrayValue", new JSONObject().put("values", values));
        }
        if (v instanceof JSONObject) {
            JSONObject fields = new JSONObject();
            for (Iterator<String> k = ((JSONObject) v).keys(); k.hasNext();) {
                String key = k.next();
                fields.put(key, typed(((JSONObject) v).get(key)));
            }
            return new JSONObject().put("mapValue", new JSONObject().put("fields", fields));
        }
        if (v == JSONObject.NULL) return new JSONObject().put("nullValue", JSONObject.NULL);
        return new JSONObject().put("stringValue", String.valueOf(v));
    }

    private static JSONObject document(String name, JSONObject fields, String created) throws Exception {
        String now = Instant.now().toString();
        return new JSONObject().put("name", name).put("fields", fields)
            .put("createTime", created == null ? now : created).put("updateTime", now);
    }

    private void handle(HttpExchange ex) {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            byte[] body = read(ex.getRequestBody());
            if (host.equals("updates.example")) {
                File file = new File(updates, path);
                if (path.contains("..") || !file.isFile()) reply(ex, 404, "text/plain", new byte[0]);
                else reply(ex, 200, path.endsWith(".json") ? "application/json"
                    : "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
                return;
            }
            JSONObject in = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            Object out;
            synchronized (this) {
                out = host.equals("identitytoolkit.googleapis.com") ? signIn(path, in) : firestore(ex, path, in);
            }
            int status = out instanceof JSONObject && ((JSONObject) out).has("error")
                ? ((JSONObject) out).getJSONObject("error").getInt("code") : 200;
            reply(ex, status, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception failure) {
            try {
                reply(ex, 500, "text/plain", String.valueOf(failure).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject error(int code, String status) throws Exception {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("status", status).put("message", status));
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder out = new StringBuilder();
        for (byte x : b) out.append(String.format("%02x", x));
        return out.toString();
    }

    private JSONObject signIn(String path, JSONObject in) throws Exception {
        String email = in.optString("email"), password = in.optString("password");
        String[] account = accounts.get(email);
        if (path.endsWith("/accounts:signUp")) {
            // An empty email or a password under six characters gives INVALID_ARGUMENT here, and
            // no API key is checked. The real accounts:signUp creates an anonymous account when
            // neither email nor password is given, and answers WEAK_PASSWORD for a short password.
            if (email.isEmpty() || password.length() < 6) return error(400, "INVALID_ARGUMENT");
            if (account != null) return error(400, "EMAIL_EXISTS");
            account = new String[]{password, random(14)};
            accounts.put(email, account);
        } else if (!path.endsWith("/accounts:signInWithPassword")) {
            return error(404, "NOT_FOUND");
        } else if (account == null || !account[0].equals(password)) {
            return error(400, "INVALID_LOGIN_CREDENTIALS");
        }
        String token = random(24);
        tokens.add(token);
        return new JSONObject().put("idToken", token).put("localId", account[1]).put("email", email)
            .put("refreshToken", random(16)).put("expiresIn", "3600");
    }

    private Object firestore(HttpExchange ex, String path, JSONObject in) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && !tokens.contains(auth.replaceFirst("^Bearer ", ""))) return error(401, "UNAUTHENTICATED");
        if (!path.startsWith("/v1/")) return error(404, "NOT_FOUND");
        String name = path.substring(4);
        if (name.endsWith(":commit")) return commit(in.getJSONArray("writes"), auth != null);
        if (name.endsWith(":runQuery")) return query(name.substring(0, name.length() - 9), in.getJSONObject("structuredQuery"));
        JSONObject doc = docs.get(name);
        // Only GET is served on a document name; a PATCH or DELETE, which the Firestore REST API
        // accepts, answers 404 here.
        return doc != null && "GET".equals(ex.getRequestMethod()) ? doc : error(404, "NOT_FOUND");
    }

    /** Applies all writes to a copy, and keeps the copy only when every precondition held. */
    private JSONObject commit(JSONArray writes, boolean device) throws Exception {
        Map<String, JSONObject> next = new TreeMap<>(docs);
        String now = Instant.now().toString();
        JSONArray results = new JSONArray();
        for (int i = 0; i < writes.length(); i++) {
            JSONObject write = writes.getJSONObject(i);
            String target = write.has("delete") ? write.getString("delete") : write.getJSONObject("update").getString("name");
            if (device && disconnected(target)) return error(403, "PERMISSION_DENIED");
            if (write.has("delete")) {
                next.remove(target);
            } else {
                JSONObject update = write.getJSONObject("update");
                String name = target;
                JSONObject old = next.get(name);
                JSONObject precondition = write.optJSONObject("currentDocument");
                if (precondition != null && precondition.has("exists")) {
                    boolean exists = precondition.getBoolean("exists");
                    if (exists && old == null) return error(404, "NOT_FOUND");
                    if (!exists && old != null) return error(409, "ALREADY_EXISTS");
                }
                JSONObject given = update.optJSONObject("fields");
                if (given == null) given = new JSONObject();
                JSONObject fields = given;
                JSONObject mask = write.optJSONObject("updateMask");
                if (mask != null) {
                    fields = old == null ? new JSONObject() : new JSONObject(old.getJSONObject("fields").toString());
                    JSONArray paths = mask.getJSONArray("fieldPaths");
                    for (int p = 0; p < paths.length(); p++) {
                        String field = paths.getString(p);
                        if (given.has(field)) fields.put(field, given.get(field));
                        else fields.remove(field);
                    }
                }
                JSONArray transforms = write.optJSONArray("updateTransforms");
                for (int t = 0; transforms != null && t < transforms.length(); t++) {
                    JSONObject transform = transforms.getJSONObject(t);
                    if ("REQUEST_TIME".equals(transform.optString("setToServerValue"))) {
                        fields.put(transform.getString("fieldPath"), new JSONObject().put("timestampValue", now));
                    }
                }
                next.put(name, document(name, fields, old == null ? null : old.getString("createTime")));
            }
            results.put(new JSONObject().put("updateTime", now));
        }
        docs.clear();
        docs.putAll(next);
        return new JSONObject().put("writeResults", results).put("commitTime", now);
    }

    /** Whether a document above name is a shop whose flags.connect is false. */
    private boolean disconnected(String name) throws Exception {
        for (int cut = name.lastIndexOf('/'); cut > 0; cut = name.lastIndexOf('/', cut - 1)) {
            JSONObject shop = docs.get(name.substring(0, cut));
            JSONObject flags = shop == null ? null : shop.getJSONObject("fields").optJSONObject("flags");
            JSONObject map = flags == null ? null : flags.optJSONObject("mapValue");
            JSONObject fields = map == null ? null : map.optJSONObject("fields");
            JSONObject connect = fields == null ? null : fields.optJSONObject("connect");
            if (connect != null && Boolean.FALSE.equals(connect.opt("booleanValue"))) return true;
        }
        return false;
    }

    /** The parent's direct documents in one collection that pass the field filter. */
    private JSONArray query(String parent, JSONObject q) throws Exception {
        String prefix = parent + "/" + q.getJSONArray("from").getJSONObject(0).getString("collectionId") + "/";
        // A compositeFilter or unaryFilter under where makes getJSONObject throw, so the request
        // answers 500. orderBy, offset and cursors are ignored, so rows come in document-name
        // order. Firestore supports all of these.
        JSONObject filter = q.has("where") ? q.getJSONObject("where").getJSONObject("fieldFilter") : null;
        int limit = q.optInt("limit", Integer.MAX_VALUE);
        JSONArray rows = new JSONArray();
        String now = Instant.now().toString();
        for (JSONObject doc : docs.values()) {
            String name = doc.getString("name");
            if (rows.length() >= limit || !name.startsWith(prefix) || name.indexOf('/', prefix.length()) >= 0) continue;
            if (filter != null && !passes(doc.getJSONObject("fields")
                .optJSONObject(filter.getJSONObject("field").getString("fieldPath")), filter)) continue;
            rows.put(new JSONObject().put("document", doc).put("readTime", now));
        }
        if (rows.length() == 0) rows.put(new JSONObject().put("readTime", now));
        return rows;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean passes(JSONObject value, JSONObject filter) throws Exception {
        Comparable a = comparable(value), b = comparable(filter.getJSONObject("value"));
        if (a == null || b == null || a.getClass() != b.getClass()) return false;
        int c = a.compareTo(b);
        switch (filter.getString("op")) {
            case "EQUAL": return c == 0;
            case "NOT_EQUAL": return c != 0;
            case "LESS_THAN": return c < 0;
            case "LESS_THAN_OR_EQUAL": return c <= 0;
            case "GREATER_THAN": return c > 0;
            case "GREATER_THAN_OR_EQUAL": return c >= 0;
            default: return false;
        }
    }

    private static Comparable<?> comparable(JSONObject v) {
        if (v == null) return null;
        if (v.has("timestampValue")) return Instant.parse(v.optString("timestampValue"));
        if (v.has("integerValue")) return Double.valueOf(v.optString("integerValue"));
        if (v.has("doubleValue")) return v.optDouble("doubleValue");
        if (v.has("stringValue")) return v.optString("stringValue");
        if (v.has("booleanValue")) return v.optBoolean("booleanValue");
        // Null, map, array, reference and geo point values give null here, so any filter on them
        // matches nothing, while Firestore allows equality filters on these types.
        return null;
    }
}
