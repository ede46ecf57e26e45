/*
 * Connects a paired device to a Firestore project over the REST API and uploads queued operations
 * to it. Pairing creates an Identity Toolkit account and commits a pairing claim together with a
 * member document. The resulting ID token is cached in static fields and reused by signIn while
 * the binding it was issued for stays current. Each sync cycle runs on a background thread guarded
 * by syncLock, reports a contact heartbeat, then submits every queued line from PendingStore as
 * one multi-write commit, and records its outcome in the "connect-sync" preferences that
 * syncStatus reads back. Several methods synchronize on the class and re-check the binding before
 * and after network calls, so stale tokens or operations are not written to another pairing.
 */
package com.pelmezo.app;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.pelmezo.app.store.PendingStore;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Every member is static, so all callers in the process share one cached token, one contact retry
 * timer and one sync lock.
 */
public final class ConnectClient {

    /**
     * Policy version that settings/autosave must carry before gate can return "allowed";
     * auto-committed items and their audit entries are stamped with it.
     */
    private static final String POLICY = "autosave-v1";
    /**
     * One day in milliseconds; RETENTION_MS multiplies it by 30 to get 2,592,000,000 and subtracts
     * 600,000, giving 2,591,400,000 ms between receipt and expiry.
     */
    private static final long DAY = 86_400_000L;
    // 30 يوماً ناقص عشر دقائق.
    private static final long RETENTION_MS = 30 * DAY - 600_000L;

    /**
     * Cached ID token from sign-up or signIn; it is null before any sign-in and after a failed
     * one, and is only valid together with signedBinding and idTokenExpiresAt.
     */
    private static String idToken;
    /**
     * Account uid that goes with idToken; used as the member document id, as deviceUid on items
     * and as the uid on audit entries.
     */
    private static String idUid;
    /**
     * Wall-clock expiry of idToken in milliseconds; signIn stops reusing the token 60 seconds
     * before this instant.
     */
    private static long idTokenExpiresAt;

    private ConnectClient() {}

    /**
     * Passing null means any current binding is accepted; the sync cycle calls this form before
     * uploading the queue.
     */
    private static void reportCaptureContact(Context context) {
        reportCaptureContact(context, null);
    }

    // -1 = لا يوجد إعلان سابق.
    private static long contactTick = -1L;
    /** هل قبل الخادم آخر إعلان. */
    private static boolean contactAccepted;

    /** يعلن اتصال الجهاز بالمركز؛ ويُربط الإعلان بالربط الذي بدأت له المهمة، لا بأي ربط لاحق. */
    private static synchronized void reportCaptureContact(Context context, String expectedBinding) {
        // Returns without recording any outcome unless the package name matches and the pair state
        // is exactly "paired", so no retry is scheduled in these cases.
        if (!"com.pelmezo.app".equals(context.getPackageName())
                || !"paired".equals(CaptureState.pairState(context)))
            return;
        // The binding is read once here; every later check compares against this snapshot to
        // detect a pairing that changed during network waits.
        String binding = CaptureState.binding(context);
        String org = CaptureState.orgId(context);
        // Because && binds tighter than ||, the expectedBinding comparison applies only when a
        // retry passed one; a mismatch means the pairing changed after the retry was scheduled.
        // The org id must also match the format for the current mode.
        if (binding.isEmpty() || expectedBinding != null && !binding.equals(expectedBinding)
                || !validOrg(org, CaptureState.walletQr(context)))
            return;
        // elapsedRealtime counts from boot and ignores wall-clock changes, so adjusting the device
        // clock cannot reopen or extend the throttle window.
        long now = android.os.SystemClock.elapsedRealtime();
        // خمس دقائق بعد القبول، وعشرون ثانية بعد الفشل.
        if (binding.equals(contactBinding) && contactTick >= 0
                && now - contactTick < (contactAccepted ? 300_000L : 20_000L)) return;
        // Cancels any pending retry before a fresh attempt so at most one timer exists; a new
        // failure below schedules a new one.
        stopContactRetry();
        // The backoff counter resets only when the binding changes, so repeated failures for the
        // same binding keep lengthening the delay until a success clears it.
        if (!binding.equals(contactBinding)) contactRetries = 0;
        // The tick is set before the network work, so a failed attempt also opens the 20 second
        // window: a failure at tick 100,000 makes calls before 120,000 return early.
        contactTick = now;
        contactBinding = binding;
        // Stays false until this attempt's commit returns 200; any other ending keeps the short 20
        // second throttle.
        contactAccepted = false;
        try {
            // A failed sign-in is always recorded as "signin" here, whatever signInReason holds.
            if (!signIn(context)) {
                saveContactOutcome(context, binding, "signin");
                return;
            }
            // signIn may have waited on the network, so the binding is checked again before
            // anything is written.
            if (!binding.equals(CaptureState.binding(context))) return;
            boolean wallet = CaptureState.walletQr(context);
            String project = FirebaseConfig.projectId(context, wallet);
            // Local copies of the static token fields are used for the rest of the attempt.
            String uid = idUid, token = idToken;
            // The uid is limited to 1 to 128 letters, digits, underscores or hyphens before it is
            // placed in a document path; a failure here returns without recording an outcome.
            if (project == null || uid == null || !uid.matches("[A-Za-z0-9_-]{1,128}")
                    || !binding.equals(CaptureState.binding(context))) return;
            // A single update write without a currentDocument precondition, so it creates or
            // overwrites the document. Wallet orgs get one document per device under deviceHealth;
            // other orgs overwrite captureHealth/latest, which every device of the org shares.
            // Only deviceUid is sent, and "at" is filled with the server's request time.
            int health = commit(project, token, Collections.singletonList(new JSONObject()
                    .put("update", new JSONObject()
                            .put("name", docName(project, orgPrefix(wallet) + org
                                    + (wallet ? "/deviceHealth/" + uid : "/captureHealth/latest")))
                            .put("fields", fields(new JSONObject().put("deviceUid", uid))))
                    .put("updateTransforms", new org.json.JSONArray()
                            .put(new JSONObject().put("fieldPath", "at")
                                    .put("setToServerValue", "REQUEST_TIME")))));
            // Any status other than 200 leaves the flag false, so the next report is allowed after
            // 20 seconds instead of five minutes.
            contactAccepted = health == 200;
            // reasonFor(200) is the empty string, which saveContactOutcome treats as success.
            saveContactOutcome(context, binding, reasonFor(health));
        } catch (Exception failure) {
            // Any exception, including a failure while building the JSON, is recorded as
            // "network".
            saveContactOutcome(context, binding, "network");
        }
    }

    // طلب HTTP يعيد جسم الرد JSON مع _status و _serverTimeMs.
    private static JSONObject http(String method, String url, String token, JSONObject body) throws Exception {
        // Returns the parsed response body with two extra keys: _status, the HTTP code, and
        // _serverTimeMs, the response Date header in milliseconds or 0 when the header is absent.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // 8 seconds to connect and 12 seconds per read; a timeout surfaces as an exception to
            // the caller.
            c.setConnectTimeout(8000);
            c.setReadTimeout(12000);
            c.setRequestMethod(method);
            // A null token sends no authorization header; the Identity Toolkit calls pass null and
            // authenticate with the API key in the URL.
            if (token != null) c.setRequestProperty("authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("content-type", "application/json; charset=utf-8");
                // The body must be written before getResponseCode, which sends the request.
                try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes("UTF-8")); }
            }
            int status = c.getResponseCode();
            // Codes of 400 and above are read from the error stream, which can be null; that case
            // leaves the body empty.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            StringBuilder b = new StringBuilder();
            if (in != null) {
                byte[] buf = new byte[4096]; int n;
                while ((n = in.read(buf)) != -1) b.append(new String(buf, 0, n, "UTF-8"));
                in.close();
            }
            // An empty body becomes an empty object so the status can still be attached; a body
            // that is not a JSON object makes the constructor throw, so the caller gets an
            // exception instead of a status.
            JSONObject out = b.length() == 0 ? new JSONObject() : new JSONObject(b.toString());
            out.put("_status", status);
            out.put("_serverTimeMs", c.getDate());
            return out;
        } finally {
            // Runs on every path, including exceptions from writing or parsing.
            c.disconnect();
        }
    }

    // ترميز Firestore REST v1
    static JSONObject val(Object v) throws Exception {
        // Both Java null and JSONObject.NULL encode as nullValue.
        if (v == null || v == JSONObject.NULL) return new JSONObject().put("nullValue", JSONObject.NULL);
        if (v instanceof Boolean) return new JSONObject().put("booleanValue", v);
        // Firestore's REST encoding carries int64 values as decimal strings.
        if (v instanceof Integer || v instanceof Long)
            return new JSONObject().put("integerValue", String.valueOf(((Number) v).longValue()));
        // Example: 5.0 becomes integerValue "5", 5.5 becomes doubleValue 5.5, and 1e16, being at
        // or above 9E15, stays a doubleValue.
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            // الأعداد الكاملة ضمن المدى الآمن تُرسل integerValue.
            if (d == Math.rint(d) && Math.abs(d) < 9E15)
                return new JSONObject().put("integerValue", String.valueOf((long) d));
            return new JSONObject().put("doubleValue", d);
        }
        if (v instanceof String) return new JSONObject().put("stringValue", v);
        // Dates become UTC timestamp strings with millisecond precision via iso.
        if (v instanceof Date) return new JSONObject().put("timestampValue", iso(((Date) v).getTime()));
        // Each element is encoded recursively, so nested arrays and objects keep their structure.
        if (v instanceof org.json.JSONArray) {
            org.json.JSONArray arr = (org.json.JSONArray) v, values = new org.json.JSONArray();
            for (int i = 0; i < arr.length(); i++) values.put(val(arr.get(i)));
            return new JSONObject().put("arrayValue", new JSONObject().put("values", values));
        }
        // Nested objects go through fields, which calls back into val for each value.
        if (v instanceof JSONObject)
            return new JSONObject().put("mapValue", new JSONObject().put("fields", fields((JSONObject) v)));
        // Any other type is sent as its string form.
        return new JSONObject().put("stringValue", String.valueOf(v));
    }

    /**
     * Turns a plain JSON object into a Firestore fields map by encoding each value with val; an
     * empty object gives an empty map.
     */
    static JSONObject fields(JSONObject map) throws Exception {
        JSONObject out = new JSONObject();
        Iterator<String> it = map.keys();
        while (it.hasNext()) { String k = it.next(); out.put(k, val(map.get(k))); }
        return out;
    }

    /**
     * Example: 0 formats as "1970-01-01T00:00:00.000Z". A new SimpleDateFormat is built per call
     * because that class is not thread-safe and this method runs on several threads.
     */
    private static String iso(long t) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }

    // مساعدات المسار
    private static String docs(String project) {
        // Base URL for REST document requests; paths are appended after a slash, and ":commit" or
        // ":runQuery" after a path.
        return "https://firestore.googleapis.com/v1/projects/" + project + "/databases/(default)/documents";
    }
    private static String docs(Context context) { return docs(FirebaseConfig.projectId(context)); }
    /**
     * Full resource name used inside commit writes, as distinct from the request URL built by
     * docs.
     */
    private static String docName(String project, String path) {
        return "projects/" + project + "/databases/(default)/documents/" + path;
    }
    private static String docName(Context context, String path) {
        return docName(FirebaseConfig.projectId(context), path);
    }
    /**
     * Wallet orgs are stored under qrWalletOrgs and other orgs under orgs; both variants feed
     * every path in this class.
     */
    private static String orgPrefix(boolean wallet) { return wallet ? "qrWalletOrgs/" : "orgs/"; }
    private static String orgPrefix(Context context) { return orgPrefix(CaptureState.walletQr(context)); }
    /**
     * Example: "shop_1" is valid only outside wallet mode, while wallet mode needs two parts
     * joined by a tilde, such as "a1~b2". Both patterns exclude slashes, so the id cannot add path
     * segments.
     */
    private static boolean validOrg(String id, boolean wallet) {
        return id != null && id.matches(wallet ? "[A-Za-z0-9_-]{1,128}~[A-Za-z0-9_-]{1,64}"
                : "[A-Za-z0-9_-]{1,64}");
    }
    private static JSONObject write(Context context, String path, JSONObject fields, boolean exists,
                                               String... serverTimes) throws Exception {
        return write(FirebaseConfig.projectId(context), path, fields, exists, serverTimes);
    }
    /**
     * Builds one commit write. exists=false makes it create-only, so the commit fails if the
     * document is already there; exists=true requires it to exist. Each name in serverTimes is set
     * to the server's request time, and without an update mask the listed fields replace the whole
     * document.
     */
    private static JSONObject write(String project, String path, JSONObject fields, boolean exists,
                                                String... serverTimes) throws Exception {
        JSONObject write = new JSONObject();
        write.put("update", new JSONObject().put("name", docName(project, path)).put("fields", fields(fields)));
        write.put("currentDocument", new JSONObject().put("exists", exists));
        if (serverTimes.length > 0) {
            org.json.JSONArray transforms = new org.json.JSONArray();
            for (String f : serverTimes)
                transforms.put(new JSONObject().put("fieldPath", f).put("setToServerValue", "REQUEST_TIME"));
            write.put("updateTransforms", transforms);
        }
        return write;
    }
    private static int commit(Context context, List<JSONObject> writes) throws Exception {
        return commit(FirebaseConfig.projectId(context), idToken, writes);
    }
    /**
     * All writes go in one commit request, which Firestore applies all together or not at all; the
     * result is the HTTP status alone.
     */
    private static int commit(String project, String token, List<JSONObject> writes) throws Exception {
        org.json.JSONArray arr = new org.json.JSONArray();
        for (JSONObject w : writes) arr.put(w);
        return http("POST", docs(project) + ":commit", token,
                new JSONObject().put("writes", arr)).optInt("_status");
    }

    // قراءة وثيقة وفك ترميز حقولها؛ null إن لم تكن متاحة.
    private static JSONObject read(Context context, String path) throws Exception {
        // The path is relative to the documents root of the default project.
        JSONObject doc = http("GET", docs(context) + "/" + path, idToken, null);
        // Any status other than 200, including 403 as well as 404, yields null, so callers treat
        // an unreadable document the same as a missing one.
        if (doc.optInt("_status") != 200) return null;
        JSONObject out = new JSONObject(), f = doc.optJSONObject("fields");
        if (f != null) {
            Iterator<String> it = f.keys();
            while (it.hasNext()) { String k = it.next(); out.put(k, plain(f.getJSONObject(k))); }
        }
        return out;
    }
    /**
     * Reverses val for reading: integers become Long, timestamps stay ISO strings, and nullValue
     * or any unrecognized type becomes JSONObject.NULL.
     */
    private static Object plain(JSONObject v) throws Exception {
        if (v.has("integerValue")) return Long.parseLong(v.getString("integerValue"));
        if (v.has("doubleValue")) return v.getDouble("doubleValue");
        if (v.has("booleanValue")) return v.getBoolean("booleanValue");
        if (v.has("stringValue")) return v.getString("stringValue");
        if (v.has("timestampValue")) return v.getString("timestampValue");
        if (v.has("arrayValue")) {
            org.json.JSONArray a = v.getJSONObject("arrayValue").optJSONArray("values"), o = new org.json.JSONArray();
            if (a != null) for (int i = 0; i < a.length(); i++) o.put(plain(a.getJSONObject(i)));
            return o;
        }
        if (v.has("mapValue")) {
            JSONObject f = v.getJSONObject("mapValue").optJSONObject("fields"), o = new JSONObject();
            if (f != null) {
                Iterator<String> it = f.keys();
                while (it.hasNext()) { String k = it.next(); o.put(k, plain(f.getJSONObject(k))); }
            }
            return o;
        }
        return JSONObject.NULL;
    }

    // ربط الأجهزة
    static String sha256(String s) throws Exception {
        // Lowercase hex digest of the UTF-8 bytes, always 64 characters.
        byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
        StringBuilder b = new StringBuilder();
        for (byte x : d) b.append(String.format("%02x", x));
        return b.toString();
    }

    // معرّف وثيقة آمن: hash جاهز أو hash لقيمة سداسية عشرية فقط. يمنع تحويل سلسلة مفصولة إلى مسار Firestore.
    static String docId(String value) {
        // Example: a 64-character lowercase hex string is returned unchanged because the first
        // pattern wins; a 32-character one is hashed to 64 characters; uppercase hex, slashes or
        // anything shorter than 16 characters give null.
        try {
            if (value == null) return null;
            if (value.matches("[0-9a-f]{64}")) return value;
            if (value.matches("[0-9a-f]{16,128}")) return sha256(value);
        } catch (Exception ignored) {}
        return null;
    }

    /** يرجع true عند نجاح الربط. */
    public static boolean pair(Context context, String orgId, String code) {
        // With no expected project, wallet mode can never be chosen, so this always pairs in
        // standard mode.
        return "ok".equals(pairWithReason(context, orgId, code, null));
    }

    /** يرجع "ok" عند النجاح أو رمز سبب منظّم يُعرض على الهاتف. */
    public static synchronized String pairWithReason(Context context, String orgId, String code,
                                                     String expectedProject) {
        // Adds no device proof.
        return pairWithReason(context, orgId, code, expectedProject, null);
    }

    /** إثبات الجهاز اختياري ولا يُقبل إلا مع WalletQR. */
    static synchronized String pairWithReason(Context context, String orgId, String code,
                                              String expectedProject, String deviceProof) {
        try {
            // Wallet mode is chosen only when the caller names the wallet configuration's project;
            // every other case uses the standard configuration.
            String qrProject = FirebaseConfig.projectId(context, true);
            boolean wallet = qrProject != null && qrProject.equals(expectedProject);
            String project = FirebaseConfig.projectId(context, wallet),
                    apiKey = FirebaseConfig.apiKey(context, wallet);
            if (project == null || apiKey == null) return "not_configured";
            // In wallet mode the project equals expectedProject by construction, so this check can
            // only fail in standard mode.
            if (expectedProject != null && !expectedProject.equals(project)) return "wrong_project";
            // Wallet codes must be 64 lowercase hex characters and standard codes 32.
            if (!validOrg(orgId, wallet) || code == null
                    || !code.matches(wallet ? "[0-9a-f]{64}" : "[0-9a-f]{32}")) return "bad_code";
            // A device proof is rejected outside wallet mode and must be 64 lowercase hex
            // characters.
            if (deviceProof != null && (!wallet || !deviceProof.matches("[0-9a-f]{64}")))
                return "bad_code";
            String currentOrg = CaptureState.orgId(context);
            // A device that is already tied to an org may only pair again with the same org in the
            // same mode; a device with no stored org can pair with any.
            if (currentOrg != null && (!currentOrg.equals(orgId)
                    || CaptureState.walletQr(context) != wallet)) {
                return "wrong_shop";
            }
            // 24 random bytes give a 48-character hex password and 8 bytes a 16-character hex
            // handle for the account email.
            SecureRandom random = new SecureRandom();
            byte[] pass = new byte[24], id = new byte[8];
            random.nextBytes(pass);
            random.nextBytes(id);
            StringBuilder password = new StringBuilder(), handle = new StringBuilder();
            for (byte b : pass) password.append(String.format("%02x", b));
            for (byte b : id) handle.append(String.format("%02x", b));
            String deviceEmail = "dev-" + handle + "@devices.example";
            String devicePassword = password.toString();
            // A new account is created on every attempt that passes validation, before the commit;
            // the code does not delete it if the commit is refused.
            JSONObject signUp = http("POST",
                    "https://identitytoolkit.googleapis.com/v1/accounts:signUp?key=" + apiKey, null,
                    new JSONObject().put("email", deviceEmail)
                            .put("password", devicePassword).put("returnSecureToken", true));
            // Any non-200 answer, including a 4xx, is reported as "network".
            if (signUp.optInt("_status") != 200) return "network";
            String token = signUp.getString("idToken"), uid = signUp.getString("localId");
            // expiresIn is in seconds; the default of 3600 gives one hour.
            long expiresAt = System.currentTimeMillis()
                    + signUp.optLong("expiresIn", 3600) * 1000L;

            // The pairing document is addressed by the SHA-256 of the code rather than the code
            // itself.
            String prefix = orgPrefix(wallet) + orgId, codeHash = sha256(code);
            java.util.List<JSONObject> writes = new java.util.ArrayList<>();
            JSONObject pairing = new JSONObject();
            // Values here are already encoded with val because this map is placed directly under
            // "fields" without going through fields().
            JSONObject pairingFields = new JSONObject().put("usedBy", val(uid));
            org.json.JSONArray mask = new org.json.JSONArray().put("usedBy");
            if (wallet) {
                pairingFields.put("proof", val(code));
                mask.put("proof");
            }
            if (deviceProof != null) {
                pairingFields.put("deviceProof", val(deviceProof));
                mask.put("deviceProof");
            }
            pairing.put("update", new JSONObject()
                    .put("name", docName(project, prefix + "/pairings/" + codeHash))
                    .put("fields", pairingFields));
            // The update mask limits the write to the listed fields, leaving the rest of the
            // pairing document untouched.
            pairing.put("updateMask", new JSONObject()
                    .put("fieldPaths", mask));
            // The pairing document must already exist, so an unknown code fails the whole commit.
            pairing.put("currentDocument", new JSONObject().put("exists", true));
            writes.add(pairing);
            String label = (Build.MANUFACTURER + " " + Build.MODEL).trim();
            // The device label is trimmed and cut to 40 characters.
            if (label.length() > 40) label = label.substring(0, 40);
            JSONObject member = new JSONObject()
                    .put("role", "device").put("pairingId", codeHash).put("label", label);
            // The member document is create-only and gets a server joinedAt, so an existing member
            // with this uid fails the commit.
            writes.add(write(project, prefix + "/members/" + uid, member, false, "joinedAt"));

            // Both writes share one commit with the new token, so the member is created only if
            // the pairing claim is accepted as well.
            int status = commit(project, token, writes);
            // 400, 403, 404 and 409 mean the server refused the code; any other non-200 status,
            // 401 and 5xx included, is reported as "network".
            if (status != 200)
                return status == 400 || status == 403 || status == 404 || status == 409
                        ? "code_refused" : "network";

            // Local state is stored only after the server accepted the pairing. signedBinding is
            // read after setDevice so the cached token matches the new binding and signIn can
            // reuse it without another round trip.
            CaptureState.setDevice(context, orgId, deviceEmail, devicePassword, wallet);
            signedBinding = CaptureState.binding(context);
            idToken = token;
            idUid = uid;
            idTokenExpiresAt = expiresAt;
            CaptureState.markPaired(context);
            // Schedules the first upload for the new pairing.
            syncSoon(context);
            return "ok";
        } catch (Exception e) {
            // Any exception, such as a missing idToken in the sign-up reply, is reported as
            // "network".
            return "network";
        }
    }

    /**
     * يسأل قواعد الجهاز نفسه عمّا إذا كان العضو الحالي ما يزال صالحاً.
     * الحذف من Firestore معناه فقدان العضوية؛ `revoked` أمر صريح.
     */
    public static synchronized void refreshPairState(Context context) {
        try {
            String binding = CaptureState.binding(context);
            String org = CaptureState.orgId(context);
            // Returns without changing state when sign-in fails or the token was issued for
            // another binding.
            if (binding.isEmpty() || org == null || !signIn(context)
                    || !binding.equals(signedBinding)) return;
            JSONObject doc = http("GET",
                    docs(context) + "/" + orgPrefix(context) + org + "/members/" + idUid,
                    idToken, null);
            int status = doc.optInt("_status");
            if (status == 404) {
                CaptureState.setPairState(context, binding, "revoked");
                return;
            }
            // Statuses other than 200 and 404, such as 401, 403 or 5xx, leave the stored state
            // unchanged.
            if (status != 200) return;
            JSONObject fields = doc.optJSONObject("fields");
            JSONObject revoked = fields == null ? null : fields.optJSONObject("revoked");
            // The revoked flag is read from the raw Firestore encoding; a missing or false flag
            // sets "paired", which also restores a device that was earlier marked revoked.
            CaptureState.setPairState(context, binding,
                    revoked != null && revoked.optBoolean("booleanValue") ? "revoked" : "paired");
        } catch (Exception ignored) {
        }
    }

    /** سبب فشل آخر إرسال. */
    private static volatile String lastReason = "";

    /** يحوّل رمز HTTP إلى سبب منظّم. */
    static String reasonFor(int s) {
        // Maps commit statuses to reasons. Example: 503 gives "server", 418 gives "http_418", and
        // 0, which commit returns when no status was recorded, gives "http_0". -1, used by submit
        // for local failures, gives "network".
        if (s == 200) return "";
        if (s == 409) return "conflict_retry";
        if (s == -1) return "network";
        if (s == 401) return "signin";
        if (s == 403) return "denied";
        if (s == 400) return "rejected";
        if (s == 404) return "missing";
        if (s == 429) return "busy";
        return s >= 500 ? "server" : "http_" + s;
    }

    // الربط الذي صدر له رمز الجلسة الحالي؛ الرمز يبقى في الذاكرة فقط.
    private static String signedBinding;
    /**
     * Reason for the latest failed sign-in; submit copies it into lastReason.
     */
    private static volatile String signInReason = "signin";

    /**
     * Reuses the cached token only when the binding is unchanged and more than 60 seconds remain:
     * with expiry at T, any call after T minus 60,000 ms signs in again.
     */
    private static synchronized boolean signIn(Context context) throws Exception {
        String binding = CaptureState.binding(context);
        if (idToken != null && binding.equals(signedBinding)
                && System.currentTimeMillis() < idTokenExpiresAt - 60_000L) return true;
        // Uses the single-argument apiKey overload together with the credentials stored at
        // pairing.
        String apiKey = FirebaseConfig.apiKey(context), email = CaptureState.deviceEmail(context),
                password = CaptureState.devicePassword(context);
        // Missing configuration or credentials count as not paired and make no network call.
        if (apiKey == null || email == null || password == null) {
            signInReason = "not_paired";
            return false;
        }
        JSONObject signed = http("POST",
                "https://identitytoolkit.googleapis.com/v1/accounts:signInWithPassword?key="
                        + apiKey, null,
                new JSONObject().put("email", email).put("password", password)
                        .put("returnSecureToken", true));
        // A failed sign-in drops the cached token so no later call reuses it.
        if (signed.optInt("_status") != 200) {
            idToken = null;
            signInReason = "signin";
            return false;
        }
        // أثناء انتظار الشبكة قد يتغيّر الربط. لا يُربط رمز جديد بحساب لم تعد
        // الحالة تشير إليه.
        if (!binding.equals(CaptureState.binding(context))) {
            signInReason = "not_paired";
            return false;
        }
        // The four token fields are updated together, only after the binding check passes.
        signedBinding = binding;
        idToken = signed.getString("idToken");
        idUid = signed.getString("localId");
        // expiresIn arrives as a string of seconds; a non-numeric value throws to the caller.
        idTokenExpiresAt = System.currentTimeMillis()
                + Long.parseLong(signed.optString("expiresIn", "3600")) * 1000L;
        return true;
    }

    /**
     * Binding of the most recent contact attempt, empty before the first one; retries and
     * throttling only apply while it matches the current binding.
     */
    private static String contactBinding = "";
    /**
     * Number of retries run for contactBinding; it selects the next delay and resets on success or
     * when the binding changes.
     */
    private static int contactRetries;
    /**
     * Pending retry runnable, or null when none is scheduled; its identity lets a run detect that
     * it was cancelled or replaced.
     */
    private static Runnable contactRetry;
    /**
     * Delayed retries are posted to the main looper, but each run immediately starts its own
     * thread.
     */
    private static final Handler contactTimer = new Handler(Looper.getMainLooper());

    private static void scheduleContactRetry(Context context, String binding, String reason) {
        // لا تُجدول إعادة المحاولة إلا للربط الحالي.
        if (!binding.equals(contactBinding) || !binding.equals(CaptureState.binding(context))) return;
        // A delay of zero or less means no retry for this reason and count; an existing pending
        // retry is never replaced.
        long delay = CaptureContactRetry.delay(reason, contactRetries);
        if (delay <= 0 || contactRetry != null) return;
        // The delayed runnable holds the application context rather than the caller's context.
        Context app = context.getApplicationContext();
        contactRetry = new Runnable() {
            public void run() {
                // The lock and the network work both leave the main looper: a sync cycle holds the
                // lock through its network calls. Passing the binding makes the attempt exit if
                // the pairing has changed meanwhile.
                new Thread(() -> {
                    // Same monitor as the synchronized static methods, so this check cannot
                    // interleave with a contact report or sync step.
                    synchronized (ConnectClient.class) {
                        // A runnable that stopContactRetry removed, or that a newer one replaced,
                        // no longer equals contactRetry and exits.
                        if (contactRetry != this) return;
                        contactRetry = null;
                        if (!binding.equals(contactBinding) || !binding.equals(CaptureState.binding(app)))
                            return;
                        // Incremented before the attempt, so a further failure picks the next,
                        // usually longer, delay from CaptureContactRetry.
                        contactRetries++;
                    }
                    // Called outside the block; reportCaptureContact takes the class lock itself
                    // and passes the binding as the expected one.
                    reportCaptureContact(app, binding);
                }, "capture-contact-retry").start();
            }
        };
        contactTimer.postDelayed(contactRetry, delay);
    }

    /**
     * Removing callbacks only stops a runnable that has not started; one already running finds
     * contactRetry null and exits.
     */
    private static void stopContactRetry() {
        if (contactRetry == null) return;
        contactTimer.removeCallbacks(contactRetry);
        contactRetry = null;
    }

    private static void saveContactOutcome(Context context, String binding, String reason) {
        // An outcome for a binding that is no longer current is dropped, along with any retry it
        // would have scheduled.
        if (!binding.equals(CaptureState.binding(context))) return;
        android.content.SharedPreferences p =
                context.getSharedPreferences("connect-sync", Context.MODE_PRIVATE);
        // An empty reason means success; the attempt time is stored either way.
        android.content.SharedPreferences.Editor e = p.edit()
                .putString("contactBinding", binding)
                .putString("contactReason", reason)
                .putLong("contactAttemptAt", System.currentTimeMillis());
        // contactAt changes only on success. When a failure is stored for a binding other than the
        // one saved before, the old success time is removed so it is not shown for the new
        // pairing.
        if (reason.isEmpty()) e.putLong("contactAt", System.currentTimeMillis());
        else if (!binding.equals(p.getString("contactBinding", ""))) e.remove("contactAt");
        e.apply();
        // Success clears the pending retry and the counter; any failure asks for a retry.
        if (reason.isEmpty()) {
            stopContactRetry();
            contactRetries = 0;
        } else scheduleContactRetry(context, binding, reason);
    }

    /**
     * Returns the final HTTP status, or -1 for local or network failures, and always sets
     * lastReason. A 200 removes the operation from PendingStore; every other result leaves it
     * queued for a later cycle.
     */
    private static synchronized int submit(Context context, JSONObject op, boolean allowAuto) {
        try {
            // Nothing is sent without a stored device configuration and a default project.
            if (!CaptureState.configured(context)
                    || FirebaseConfig.projectId(context) == null) {
                lastReason = "not_paired";
                return -1;
            }
            // A revoked device stops here without any network call.
            if ("revoked".equals(CaptureState.pairState(context))) {
                lastReason = "revoked";
                return -1;
            }
            String binding = CaptureState.binding(context);
            String org = CaptureState.orgId(context);
            // لا يُكتب إلى مركز حالي بحمولة مخزّنة لربطٍ سابق، ولا يُستخدم رمز جلسة
            // من مركز آخر أثناء تغيّر الحالة.
            if (binding.isEmpty() || !binding.equals(op.optString("binding"))) {
                lastReason = "scope_unverified";
                return -1;
            }
            // signIn may have replaced the token, so its result is checked before the binding is
            // confirmed again.
            if (!signIn(context)) {
                lastReason = signInReason;
                return -1;
            }
            // Sign-in may have waited on the network, so the binding, the org and the token's
            // binding are all checked again before writing.
            if (org == null || !binding.equals(CaptureState.binding(context))
                    || !binding.equals(signedBinding)) {
                lastReason = "scope_unverified";
                return -1;
            }
            // Stub operations are never auto-saved.
            boolean stub = op.optBoolean("stub");
            // The first attempt stamps expiry from the device clock.
            JSONObject attempt = send(context, org, op, allowAuto && !stub,
                    System.currentTimeMillis());
            int status = attempt.optInt("status");
            // 403/409 قد يعنيان أن العنصر مخزّن فعلاً من محاولة سابقة.
            if ((status == 403 || status == 409)
                    && alreadyStored(context, org, op.optString("key")))
                status = 200;

            // Reads the org document. If flags.connect is present and false the result is
            // "connect_disabled"; otherwise the operation is sent once more with auto-save off and
            // the expiry based on the server's Date header.
            if (status == 403 || status == 409) {
                JSONObject membership = http("GET", docs(context) + "/" + orgPrefix(context) + org,
                        idToken, null);
                if (membership.optInt("_status") == 200) {
                    JSONObject orgFields = membership.optJSONObject("fields"),
                            flags = orgFields == null ? null : orgFields.optJSONObject("flags"),
                            map = flags == null ? null : flags.optJSONObject("mapValue"),
                            fields = map == null ? null : map.optJSONObject("fields"),
                            connect = fields == null ? null : fields.optJSONObject("connect");
                    // Only an explicit false disables the flag; a missing flag falls through to
                    // the second attempt.
                    if (connect != null && !connect.optBoolean("booleanValue", false)) {
                        lastReason = "connect_disabled";
                        return 403;
                    }
                    // يُعاد الإرسال بوقت الخادم إن توفر.
                    long serverTime = membership.optLong("_serverTimeMs");
                    // A missing Date header gives 0, in which case the device clock is used.
                    long now = serverTime > 0 ? serverTime : System.currentTimeMillis();
                    attempt = send(context, org, op, false, now);
                    status = attempt.optInt("status");
                    if ((status == 403 || status == 409)
                            && alreadyStored(context, org, op.optString("key"))) status = 200;
                } else if (membership.optInt("_status") == 403
                        || membership.optInt("_status") == 404) {
                    lastReason = "membership_unavailable";
                    return 403;
                }
            }
            // The operation leaves the queue only after the server accepted it or already held the
            // item.
            if (status == 200) {
                PendingStore.remove(context, op.optString("id"));
                CaptureState.bump(context, "submitted");
                JSONObject summary = op.optJSONObject("summary");
                // إشعار الوصول يعتمد على إجابة الخادم نفسها.
                if (binding.equals(CaptureState.binding(context)) && CaptureArrival.qualifies(attempt.optInt("status"),
                        attempt.optString("itemStatus"), stub,
                        summary == null ? "" : summary.optString("kind"),
                        summary == null ? "" : summary.optString("direction")))
                    CaptureNotice.arrived(context);
                lastReason = "";
                return 200;
            }
            // Failed attempts are counted, and the reason is derived from the final status.
            CaptureState.bump(context, "failed");
            lastReason = reasonFor(status);
            return status;
        } catch (Exception e) {
            // Exceptions are counted as failures and returned as -1 with "network".
            CaptureState.bump(context, "failed");
            lastReason = "network";
            return -1;
        }
    }

    /**
     * Derives the item id the same way send does and reports true only when that item document
     * reads back with 200; any error or invalid key gives false.
     */
    private static boolean alreadyStored(Context context, String org, String key) {
        try {
            String id = docId(key);
            if (id == null) return false;
            JSONObject existing = http("GET",
                    docs(context) + "/" + orgPrefix(context) + org + "/items/" + id, idToken, null);
            return existing.optInt("_status") == 200;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Non-string values, including numbers and null, are treated as absent and return "".
     */
    private static String optionalHash(JSONObject summary, String field) {
        Object value = summary.opt(field);
        return value instanceof String ? (String) value : "";
    }

    /**
     * Builds every document for one operation and sends them in a single commit, returning the
     * commit status and the item status it assigned. receivedAtMs only sets the expiry; the stored
     * receivedAtMs, the day bucket and the decision time use the device clock.
     */
    private static JSONObject send(Context context, String org, JSONObject op, boolean tryAuto,
                                   long receivedAtMs) throws Exception {
        // Firestore Document IDs cannot contain '/' and are limited to 1500 bytes.
        // Convert the digest source once before it is used in any path or transaction.
        String keyDoc = docId(op.optString("key"));
        // الملخص لا يجوز أن يحمل نص الرسالة الخام؛ وجود أحد هذه الحقول يرفض العملية.
        JSONObject summary = op.optJSONObject("summary"), privateOp = op.optJSONObject("private");
        // A missing summary or a key docId cannot convert yields a local 400 without any network
        // call, which reasonFor maps to "rejected".
        if (summary == null || keyDoc == null) return new JSONObject().put("status", 400).put("itemStatus", "");
        for (String forbidden : new String[]{"rawText", "text", "body", "message"})
            if (summary.has(forbidden)) return new JSONObject().put("status", 400).put("itemStatus", "");
        long now = System.currentTimeMillis();
        String prefix = orgPrefix(context) + org;

        // مرجع مسجّل مسبقاً بالـ refHash نفسه يجعل العنصر تعارضاً.
        String refHash = optionalHash(summary, "refHash");
        // The refs id joins the hash and the kind, so the same hash under two kinds gives two
        // separate documents: hash "ab12" with kind "k" gives "ab12_k".
        String refHashDoc = refHash.isEmpty() ? null : refHash + "_" + summary.optString("kind");
        // An unreadable refs document also reads as null, so it counts as no match.
        JSONObject matchedRef = refHashDoc == null ? null
                : read(context, prefix + "/refs/" + refHashDoc);
        JSONObject block = new JSONObject();
        boolean hasPrivate = false;
        if (privateOp != null) {
            // The block always gets all four keys; empty or non-string values are stored as null,
            // and any non-empty string sets hasPrivate.
            for (String key : new String[]{"counterpartyName", "counterpartyPhone", "walletPhone", "reference"}) {
                Object value = privateOp.opt(key);
                if (value instanceof String && !((String) value).isEmpty()) {
                    block.put(key, value);
                    hasPrivate = true;
                } else block.put(key, JSONObject.NULL);
            }
            // الرصيد بعد العملية يُحفظ في الكتلة الخاصة لمتاجر WalletQR فقط.
            Object balance = privateOp.opt("balanceAfterMinor");
            // Kept only in wallet mode and only for whole numbers from 0 to 100,000,000,000:
            // 1234.0 is stored as 1234, while 12.5 or -1 is dropped.
            if (CaptureState.walletQr(context) && balance instanceof Number) {
                double value = ((Number) balance).doubleValue();
                if (value >= 0 && value <= 100_000_000_000.0 && value == Math.rint(value)) {
                    block.put("balanceAfterMinor", (long) value);
                    hasPrivate = true;
                }
            }
        }
        JSONObject decision = null, conflict = null;
        String status, gate;
        long amount = summary.optLong("amountMinor");
        JSONObject usage = null, settings = null;
        long usageCount = 0, usageAmount = 0;
        // A reference already recorded makes the item a strong conflict pointing at the earlier
        // item, and auto-save is never tried.
        if (matchedRef != null) {
            status = "Conflict";
            gate = "conflict";
            conflict = new JSONObject()
                    .put("with", matchedRef.optString("itemId"))
                    .put("reason", "same_reference")
                    .put("strength", "strong")
                    .put("evidence", "refHash");
        } else {
            status = "Pending Review";
            // Without tryAuto the gate is recorded as "review"; a reference that is not 32
            // lowercase hex characters gets "missing_reference".
            if (!tryAuto) gate = "review";
            else if (refHash.isEmpty() || !refHash.matches("[a-f0-9]{32}"))
                gate = "missing_reference";
            else {
                // Settings, today's usage and the known-number entry are read only when auto-save
                // is possible; each unreadable document counts as absent.
                settings = read(context, prefix + "/settings/autosave");
                // Usage is bucketed by UTC day of the device clock.
                String day = dayId(now);
                usage = read(context, prefix + "/usage/" + day);
                if (usage != null) {
                    usageCount = usage.optLong("count");
                    usageAmount = usage.optLong("amountMinor");
                }
                String counterparty = optionalHash(summary, "counterpartyHash");
                // A counterparty counts as known only when its hash is present and the
                // knownNumbers document reads back.
                boolean allowlisted = !counterparty.isEmpty()
                        && read(context, prefix + "/knownNumbers/" + counterparty) != null;
                gate = gate(settings, summary, allowlisted, usageCount, usageAmount, amount);
                // Only an allowed gate moves the item straight to Reviewed and records an
                // automatic decision.
                if ("allowed".equals(gate)) {
                    status = "Reviewed";
                    decision = new JSONObject()
                            .put("by", "auto-save")
                            .put("from", "Pending Review")
                            .put("to", "Reviewed")
                            .put("at", now)
                            .put("note", "auto-save")
                            .put("reasonCode", JSONObject.NULL);
                }
            }
        }

        // Example: receivedAtMs 1,000,000,000 gives an expiry of 2,592,400,000.
        Date expires = new Date(receivedAtMs + RETENTION_MS);
        JSONObject item = new JSONObject();
        item.put("orgId", org).put("deviceUid", idUid).put("version", 1).put("status", status);
        item.put("conflict", conflict == null ? JSONObject.NULL : conflict);
        item.put("matchedOpId", JSONObject.NULL).put("duplicateOf", JSONObject.NULL)
                .put("duplicates", new org.json.JSONArray());
        item.put("decisions", decision == null ? new org.json.JSONArray() : new org.json.JSONArray().put(decision));
        // autoCommitted, the policy version and the audit action all follow from the Reviewed
        // status.
        boolean autoCommitted = "Reviewed".equals(status);
        item.put("autoCommitted", autoCommitted).put("autoGate", gate)
                .put("autoPolicyVersion", autoCommitted ? POLICY : JSONObject.NULL);
        item.put("idemKey", keyDoc)
                .put("summary", summary).put("hasPrivate", hasPrivate);
        item.put("privateErasedAt", JSONObject.NULL).put("receivedAtMs", now).put("expiresAt", expires);

        List<JSONObject> writes = new java.util.ArrayList<>();
        // The item is create-only, so uploading the same key again fails the whole commit; submit
        // then checks alreadyStored to turn that into success.
        writes.add(write(context, prefix + "/items/" + keyDoc, item, false, "createdAt"));
        // The private block is written as a subdocument only when at least one private value was
        // kept.
        if (hasPrivate) writes.add(write(context, prefix + "/items/" + keyDoc + "/private/block", block, false));
        // The expiry entry records hasPrivate and refKey so purgeExpired can find the related
        // documents; refKey is null when there is no reference or the reference belongs to another
        // item.
        writes.add(write(context, prefix + "/expiry/" + keyDoc,
                new JSONObject().put("expiresAt", expires).put("hasPrivate", hasPrivate)
                        .put("refKey", refHashDoc == null || matchedRef != null ? JSONObject.NULL : refHashDoc), false));
        // The audit entry gets id keyDoc plus "_1" and a server time in "at"; ruleId is copied
        // from the summary when present.
        writes.add(write(context, prefix + "/audit/" + keyDoc + "_1", new JSONObject()
                .put("uid", idUid).put("orgId", org)
                .put("action", autoCommitted ? "auto_commit" : "submit").put("id", keyDoc).put("status", status).put("gate", gate)
                .put("ruleId", summary.has("ruleId") ? summary.get("ruleId") : JSONObject.NULL)
                .put("policyVersion", autoCommitted ? POLICY : JSONObject.NULL),
                false, "at"));
        // A new refs document is created only when none matched; being create-only, a reference
        // recorded by another upload in the meantime fails the commit.
        if (refHashDoc != null && matchedRef == null)
            writes.add(write(context, prefix + "/refs/" + refHashDoc,
                    new JSONObject().put("itemId", keyDoc).put("expiresAt", expires), false));
        // Example: count 4 and 10,000 minor units plus an item of 2,500 writes count 5 and 12,500.
        // The write must create the day's document when none was read and requires it to exist
        // otherwise.
        if ("Reviewed".equals(status)) {
            JSONObject nextUsage = new JSONObject().put("count", usageCount + 1)
                    .put("amountMinor", usageAmount + amount).put("lastItemId", keyDoc);
            writes.add(write(context, prefix + "/usage/" + dayId(now),
                    nextUsage, usage != null));
        }

        // All writes succeed or fail together, so a refused precondition leaves none of them
        // stored.
        int commitStatus = commit(context, writes);
        return new JSONObject().put("status", commitStatus).put("itemStatus", status);
    }

    /**
     * UTC day key, for example "20240101" style with four-digit year, month and day.
     */
    private static String dayId(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    // بوابة الحفظ التلقائي: ترجع "allowed" أو سبب أول شرط لم يتحقق.
    private static String gate(JSONObject rules, JSONObject s, boolean known, long count, long amount, long item) {
        // Checks run in order and the first failure names the gate. Missing caps read as 0 through
        // optLong, so an absent amountCapMinor blocks any positive amount.
        if (rules == null || !rules.optBoolean("enabled") || !POLICY.equals(rules.optString("policyVersion")))
            return "setting_disabled";
        if ("tolerant".equals(s.optString("ruleId"))) return "tolerant_rule";
        if ("unknown".equals(s.optString("kind")) || "none".equals(s.optString("direction"))) return "unknown_kind";
        // Both a "high" band and a confidence of at least 90 are needed; a missing confidence
        // counts as 0.
        if (!"high".equals(s.optString("confidenceBand")) || s.optDouble("confidence", 0) < 90) return "low_confidence";
        if ("unknown".equals(s.optString("provider"))) return "unknown_provider";
        if (s.optJSONArray("scamFlags") != null && s.optJSONArray("scamFlags").length() > 0) return "scam_guard";
        // The item's direction must appear in the settings' directions list; a missing list
        // rejects every direction.
        boolean direction = false; org.json.JSONArray dirs = rules.optJSONArray("directions");
        if (dirs != null) for (int i = 0; i < dirs.length(); i++)
            if (s.optString("direction").equals(dirs.optString(i))) direction = true;
        if (!direction) return "direction_not_allowed";
        if (item > rules.optLong("amountCapMinor")) return "amount_above_cap";
        if (rules.optBoolean("knownNumbersOnly") && !known) return "unknown_counterparty";
        // Example: with dailyCountCap 5 and 5 items saved today, 6 exceeds 5 and the gate is
        // "daily_count_cap".
        if (count + 1 > rules.optLong("dailyCountCap")) return "daily_count_cap";
        // Example: dailyAmountCapMinor 20,000 with 18,000 used blocks an item of 2,500, since
        // 20,500 exceeds the cap.
        if (amount + item > rules.optLong("dailyAmountCapMinor")) return "daily_amount_cap";
        return "allowed";
    }

    // يحذف حتى 50 عنصراً منتهي الصلاحية مع كتلته الخاصة ومرجعه.
    public static synchronized void purgeExpired(Context context) {
        try {
            String binding = CaptureState.binding(context);
            String org = CaptureState.orgId(context);
            // Purging needs a token for the current binding; otherwise nothing happens.
            if (binding.isEmpty() || org == null || !signIn(context)
                    || !binding.equals(signedBinding)) return;
            String prefix = orgPrefix(context) + org;
            // Queries the expiry collection directly under the org path for entries whose
            // expiresAt is at or before now, at most 50 per run.
            JSONObject query = new JSONObject()
                    .put("structuredQuery", new JSONObject()
                    .put("from", new org.json.JSONArray().put(new JSONObject().put("collectionId", "expiry")))
                    .put("where", new JSONObject().put("fieldFilter", new JSONObject()
                            .put("field", new JSONObject().put("fieldPath", "expiresAt"))
                            .put("op", "LESS_THAN_OR_EQUAL")
                            .put("value", new JSONObject().put("timestampValue", iso(System.currentTimeMillis())))))
                    .put("limit", 50));
            // http() parses responses as a JSON object, while runQuery answers with a JSON array,
            // so this request is handled on its own connection.
            java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                    new java.net.URL(docs(context) + "/" + prefix + ":runQuery").openConnection();
            try {
                c.setRequestMethod("POST"); c.setDoOutput(true);
                c.setConnectTimeout(8000); c.setReadTimeout(12000);
                c.setRequestProperty("authorization", "Bearer " + idToken);
                c.setRequestProperty("content-type", "application/json; charset=utf-8");
                try (java.io.OutputStream out = c.getOutputStream()) { out.write(query.toString().getBytes("UTF-8")); }
                // Any non-200 answer ends the purge without an error.
                if (c.getResponseCode() != 200) return;
                StringBuilder b = new StringBuilder();
                try (java.io.InputStream in = c.getInputStream()) {
                    byte[] buf = new byte[4096]; int n;
                    while ((n = in.read(buf)) != -1) b.append(new String(buf, 0, n, "UTF-8"));
                }
                org.json.JSONArray rows = new org.json.JSONArray(b.toString());
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject document = rows.getJSONObject(i).optJSONObject("document");
                    // Result rows without a document are skipped.
                    if (document == null) continue;
                    String path = document.getString("name");
                    // The expiry document id is the item's key id, so it locates the item and its
                    // private block.
                    String id = path.substring(path.lastIndexOf('/') + 1);
                    JSONObject expiryFields = document.optJSONObject("fields");
                    boolean hasPrivate = expiryFields != null && expiryFields.has("hasPrivate")
                            && expiryFields.getJSONObject("hasPrivate").optBoolean("booleanValue");
                    String refKey = expiryFields != null && expiryFields.has("refKey")
                            ? expiryFields.getJSONObject("refKey").optString("stringValue", "") : "";
                    // Deletes the private block, the item, its reference and finally the expiry
                    // entry in one commit per item.
                    org.json.JSONArray deletes = new org.json.JSONArray();
                    if (hasPrivate) deletes.put(docName(context, prefix + "/items/" + id + "/private/block"));
                    deletes.put(docName(context, prefix + "/items/" + id));
                    if (!refKey.isEmpty()) deletes.put(docName(context, prefix + "/refs/" + refKey));
                    deletes.put(path);
                    org.json.JSONArray writes = new org.json.JSONArray();
                    for (int j = 0; j < deletes.length(); j++) writes.put(new JSONObject().put("delete", deletes.getString(j)));
                    // The commit status is ignored; if the deletes fail, the expiry entry remains
                    // and is selected again on the next run.
                    http("POST", docs(context) + ":commit", idToken, new JSONObject().put("writes", writes));
                }
            } finally { c.disconnect(); }
        } catch (Exception ignored) {
        }
    }

    // مزامنة مؤجلة 3 ثوانٍ تجمع الطلبات المتقاربة في دورة واحدة.
    private static final Handler debounce = new Handler(Looper.getMainLooper());
    /**
     * Set when a sync request arrives while a cycle holds the lock; the cycle reschedules once at
     * its end if it finished without a stuck reason.
     */
    private static volatile boolean again = false;
    /**
     * Shared by syncNow, retryPending and excludePending so only one of them works on the queue at
     * a time; syncStatus and pendingReview report it as running.
     */
    private static final AtomicBoolean syncLock = new AtomicBoolean(false);

    /** مرادف لـ syncSoon. */
    public static void flushQueue(Context context) {
        syncSoon(context);
    }

    /** يجدول مهمة المزامنة ويؤجل الرفع 3 ثوانٍ. */
    public static void syncSoon(Context context) {
        Context app = context.getApplicationContext();
        // Does nothing until the device has stored configuration.
        if (!CaptureState.configured(app)) return;
        SyncJobService.schedule(app);
        // Removing all pending callbacks collapses repeated calls: calls at 0, 1 and 2 seconds
        // lead to a single sync at 5 seconds.
        debounce.removeCallbacksAndMessages(null);
        debounce.postDelayed(() -> syncNow(app, null), 3000);
    }

    /** ينتظر المزامنة حتى 60 ثانية ويرجع true إن بقيت عمليات معلقة للربط الحالي. */
    static boolean syncBlocking(Context context) {
        // The countdown is posted to the main looper, so this only returns early when called off
        // the main thread; on the main thread it waits the full 60 seconds.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        syncNow(context, done::countDown);
        try { done.await(60, java.util.concurrent.TimeUnit.SECONDS); }
        catch (InterruptedException ignored) {}
        try {
            String binding = CaptureState.binding(context);
            // Any failure while reading state returns true, which reports work still pending.
            return !binding.isEmpty() && !"revoked".equals(CaptureState.pairState(context))
                    && PendingStore.hasBinding(context, binding);
        } catch (Throwable stateFailure) { return true; }
    }

    public static void syncNow(Context context, Runnable done) {
        Context app = context.getApplicationContext();
        if (CaptureState.configured(app)) SyncJobService.schedule(app);
        // While another cycle holds the lock, the request is marked for a rerun and done is
        // signalled at once, without waiting for that cycle.
        if (!syncLock.compareAndSet(false, true)) {
            again = true;
            if (done != null) new Handler(Looper.getMainLooper()).post(done);
            return;
        }
        // Marks the cycle as running in preferences before the thread starts.
        app.getSharedPreferences("connect-sync", Context.MODE_PRIVATE).edit()
                .putBoolean("running", true).apply();
        new Thread(() -> {
            int sent = 0;
            int attempts = 0;
            String stuckReason = "";
            try {
                // Cleared so a reason from an earlier call is not reported for this cycle.
                lastReason = "";
                // يُعاد فحص الإلغاء قبل الرفع.
                if ("revoked".equals(CaptureState.pairState(app)))
                    refreshPairState(app);
                // يُرسل إعلان الاتصال قبل رفع الطابور.
                reportCaptureContact(app);
                // The queue is listed once at the start; lines added during the cycle wait for the
                // next one.
                for (String line : PendingStore.list(app)) {
                    JSONObject op; int status; String id = "";
                    try {
                        op = new JSONObject(line); id = op.optString("id");
                        status = submit(app, op, true);
                    } catch (Exception parseOrRead) { stuckReason = "network"; break; }
                    if (status == 200) {
                        // If recording a result fails, the cycle stops so the queue and the review
                        // records do not drift apart.
                        try { PendingReview.record(app, id, "sent", System.currentTimeMillis()); }
                        catch (Exception failure) { stuckReason = "network"; break; }
                        sent++;
                        continue;
                    }
                    String reason;
                    try {
                        // An empty lastReason falls back to "network".
                        reason = lastReason.isEmpty() ? "network" : lastReason;
                        PendingReview.record(app, id, reason, System.currentTimeMillis());
                    } catch (Exception failure) { stuckReason = "network"; break; }
                    // عملية من ربط آخر لا توقف رفع البقية.
                    if ("scope_unverified".equals(reason)) {
                        if (stuckReason.isEmpty()) stuckReason = reason;
                        continue;
                    }
                    // الرفض والتعارض يُتجاوزان حتى ثلاث مرات في الدورة؛ أي سبب آخر يوقفها.
                    if ("rejected".equals(reason) || "denied".equals(reason)
                            || "conflict_retry".equals(reason)) {
                        if (stuckReason.isEmpty()) stuckReason = reason;
                        if (++attempts < 3) continue;
                    } else stuckReason = reason;
                    // Any other failure, or a third skip, ends this cycle.
                    break;
                }
                // Pair state is refreshed and expired items purged even when the loop stopped
                // early.
                refreshPairState(app);
                purgeExpired(app);
            } catch (Throwable failure) {
                if (stuckReason.isEmpty()) stuckReason = "network";
            } finally {
                int left = 0;
                // Counts every queued line, whatever its binding.
                try { left = PendingStore.list(app).size(); } catch (Throwable ignored) {}
                long now = System.currentTimeMillis();
                android.content.SharedPreferences.Editor e = app
                        .getSharedPreferences("connect-sync", Context.MODE_PRIVATE).edit()
                        .putBoolean("running", false).putLong("at", now).putInt("sent", sent)
                        .putInt("left", left).putString("reason", stuckReason);
                if (sent > 0) e.putLong("lastSuccessAt", now);
                e.apply();
                // The stuck notice is shown only when lines remain and the cycle recorded a
                // reason.
                if (left > 0 && !stuckReason.isEmpty()) CaptureNotice.syncStuck(app, left);
                // The lock is released before any rescheduling so the next syncNow can take it.
                syncLock.set(false);
                // طلب مزامنة وصل أثناء الدورة يُعاد جدولته إن نجحت.
                if (again && stuckReason.isEmpty()) { again = false; syncSoon(app); }
                // done runs on the main looper after the preferences have been written.
                if (done != null) new Handler(Looper.getMainLooper()).post(done);
            }
        }, "connect-flush").start();
    }

    /** لقطة العمليات المعلقة مع حالة تشغيل المزامنة. */
    static JSONObject pendingReview(Context context, int limit) {
        // Passes the live lock state so the snapshot shows whether a cycle is running.
        return PendingReview.snapshot(context, limit, syncLock.get());
    }

    /** إعادة محاولة عملية واحدة في الخلفية؛ يُثبت الربط قبل القراءة وبعدها. */
    static String retryPending(Context context, String id, PendingResult result) {
        // Answers at once with "unavailable", "busy" or "started"; the final outcome is delivered
        // later on the main looper.
        Context app = context.getApplicationContext();
        String binding = CaptureState.binding(app);
        if (!PendingReview.validId(id) || binding.isEmpty() || !CaptureState.configured(app)
                || "revoked".equals(CaptureState.pairState(app))) return "unavailable";
        if (!syncLock.compareAndSet(false, true)) return "busy";
        new Thread(() -> {
            String outcome = "unavailable";
            try {
                // Only an operation with this id under the current binding is found.
                JSONObject op = PendingReview.find(PendingStore.list(app), binding, id);
                if (op == null) {
                    outcome = "not_found";
                } else if (binding.equals(CaptureState.binding(app))
                        && !"revoked".equals(CaptureState.pairState(app))) {
                    lastReason = "";
                    // Manual retries never auto-save.
                    int status = submit(app, op, false);
                    outcome = status == 200 ? "sent" : "failed";
                    long now = System.currentTimeMillis();
                    String reason = status == 200 ? "sent"
                            : lastReason.isEmpty() ? reasonFor(status) : lastReason;
                    PendingReview.record(app, id, reason, now);
                    if (status == 200 && binding.equals(CaptureState.binding(app)))
                        app.getSharedPreferences("connect-sync", Context.MODE_PRIVATE).edit()
                                .putLong("lastSuccessAt", now).apply();
                }
            } catch (Exception failure) {
                outcome = "failed";
            } finally {
                // The lock is released on every path before the result is posted.
                syncLock.set(false);
                String finalOutcome = outcome;
                new Handler(Looper.getMainLooper()).post(() -> result.onResult(finalOutcome));
            }
        }, "connect-retry-one").start();
        return "started";
    }

    /** إزالة عملية من الطابور المحلي فقط. */
    static String excludePending(Context context, String binding, String id, PendingResult result) {
        Context app = context.getApplicationContext();
        // Checks arguments before taking the lock, so invalid input never blocks a sync.
        if (!PendingReview.validId(id) || binding == null || binding.isEmpty()) return "unavailable";
        if (!syncLock.compareAndSet(false, true)) return "busy";
        new Thread(() -> {
            String outcome = "unavailable";
            try {
                // Holds the CaptureState class monitor across the binding check and the exclusion.
                synchronized (CaptureState.class) {
                    if (!binding.equals(CaptureState.binding(app))
                            || !CaptureState.configured(app)
                            || "revoked".equals(CaptureState.pairState(app))) {
                        outcome = "unavailable";
                    } else switch (PendingStore.exclude(app, binding, id)) {
                        case EXCLUDED:
                            // An excluded operation is recorded as "sent" with time 0.
                            PendingReview.record(app, id, "sent", 0L);
                            outcome = "excluded";
                            break;
                        case NOT_FOUND:
                            outcome = "not_found";
                            break;
                        default:
                            outcome = "exclude_failed";
                    }
                }
            } catch (Exception failure) {
                outcome = "exclude_failed";
            } finally {
                syncLock.set(false);
                String finalOutcome = outcome;
                new Handler(Looper.getMainLooper()).post(() -> result.onResult(finalOutcome));
            }
        }, "connect-exclude-one").start();
        return "started";
    }

    /**
     * Results are always delivered on the main looper.
     */
    interface PendingResult { void onResult(String status); }

    /**
     * running comes from the live lock and the rest from the last saved cycle. Contact fields are
     * added only when they were saved for the current binding, so values from an earlier pairing
     * are not shown.
     */
    public static JSONObject syncStatus(Context context) {
        android.content.SharedPreferences p =
                context.getSharedPreferences("connect-sync", Context.MODE_PRIVATE);
        JSONObject out = new JSONObject();
        try {
            out.put("running", syncLock.get()).put("at", p.getLong("at", 0))
                    .put("sent", p.getInt("sent", 0))
                    .put("lastSuccessAt", p.getLong("lastSuccessAt", 0))
                    .put("left", p.getInt("left", 0))
                    .put("reason", p.getString("reason", ""));
            String binding = CaptureState.binding(context);
            if (!binding.isEmpty() && binding.equals(p.getString("contactBinding", "")))
                out.put("contactAt", p.getLong("contactAt", 0))
                        .put("contactAttemptAt", p.getLong("contactAttemptAt", 0))
                        .put("contactReason", p.getString("contactReason", ""));
        } catch (Exception ignored) {}
        return out;
    }

}
