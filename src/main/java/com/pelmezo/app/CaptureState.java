package com.pelmezo.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;

import com.pelmezo.app.store.PendingStore;
import com.pelmezo.app.store.SecretBox;

import java.util.UUID;

import org.json.JSONObject;

/** Device pairing state plus capture counters and status. */
public final class CaptureState {
    /**
     * In-memory only: null until markConnected or markDisconnected runs in this process, and
     * reported as JSON null then.
     */
    private static volatile Boolean listenerConnected;
    private static final String PREFS = "connect-capture";
    private static final String ORG = "org_id";
    private static final String BINDING = "capture_binding";
    private static final String DEVICE_EMAIL = "device_email";
    private static final String DEVICE_PASS = "device_password_sealed";

    /**
     * Only these keys appear under "counts" in statusJson; bump accepts any key.
     */
    private static final String[] COUNTERS = {
        "captured",
        "blocked",
        "unknown",
        "duplicates",
        "queued",
        "submitted",
        "failed",
        "stub",
        "stub_blocked"
    };

    private CaptureState() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static long get(Context context, String key) {
        return prefs(context).getLong(key, 0);
    }

    static void set(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    static void bump(Context context, String counter) {
        set(context, counter, get(context, counter) + 1);
    }

    /** Last drop reason, capped at 120 characters and stored with its time. */
    static void recordReject(Context context, String reason) {
        if (reason == null) reason = "unknown";
        // Longer reasons keep their first 120 characters, e.g. 150 characters become 120.
        if (reason.length() > 120) reason = reason.substring(0, 120);
        prefs(context).edit()
            .putString("last_reject", reason)
            .putLong("last_reject_at", System.currentTimeMillis())
            .apply();
    }

    /** Self-test outcome as "ok:detail" or "fail:detail", stored with its time. */
    static void recordSelfTest(Context context, boolean ok, String detail) {
        if (detail == null) detail = "";
        if (detail.length() > 120) detail = detail.substring(0, 120);
        prefs(context).edit()
            .putString("selftest", (ok ? "ok" : "fail") + ":" + detail)
            .putLong("selftest_at", System.currentTimeMillis())
            .apply();
    }

    /** System WebView package and version; "" if it cannot be read. */
    static String webViewVersion(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageInfo pi = WebView.getCurrentWebViewPackage();
                if (pi != null) return pi.packageName + " " + pi.versionName;
            }
        } catch (Throwable ignored) {
            // Best-effort evidence only.
        }
        return "";
    }

    public static void markCaptured(Context context) {
        set(context, "lastCaptureAt", System.currentTimeMillis());
    }

    public static void markConnected(Context context) {
        listenerConnected = true;
        set(context, "connectedAt", System.currentTimeMillis());
        set(context, "connected", 1);
    }

    public static void markDisconnected(Context context) {
        listenerConnected = false;
        set(context, "disconnectedAt", System.currentTimeMillis());
        set(context, "connected", 0);
    }

    /** Whether the saved device was paired for the Wallet QR project. */
    static boolean walletQr(Context context) {
        return prefs(context).getBoolean("wallet_qr_project", false);
    }

    /** Saved organisation id, or null when none is set. */
    public static String orgId(Context context) {
        String value = prefs(context).getString(ORG, null);
        return value == null || value.isEmpty() ? null : value;
    }

    public static String deviceEmail(Context context) {
        String value = prefs(context).getString(DEVICE_EMAIL, null);
        return value == null || value.isEmpty() ? null : value;
    }

    public static String devicePassword(Context context) {
        String sealed = prefs(context).getString(DEVICE_PASS, null);
        if (sealed == null) return null;
        try { return SecretBox.open(context, sealed); }
        catch (Exception ignored) { return null; }
    }

    /** Pairing lifecycle state; defaults to "paired" when configured, else "none". */
    public static String pairState(Context context) {
        // The default applies only while "pair_state" has never been written.
        return prefs(context).getString("pair_state", configured(context) ? "paired" : "none");
    }

    public static void setPairState(Context context, String state) {
        prefs(context)
            .edit()
            .putString("pair_state", state)
            .putLong("pair_checked_at", System.currentTimeMillis())
            .apply();
    }

    /**
     * Writes only while the current binding still equals expectedBinding, so a result for a
     * replaced setup is dropped. Shares the class lock with binding and setDevice. expectedBinding
     * must be non-null.
     */
    static synchronized void setPairState(
        Context context, String expectedBinding, String state
    ) {
        if (expectedBinding.equals(binding(context))) setPairState(context, state);
    }

    public static long pairedAt(Context context) {
        return prefs(context).getLong("paired_at", 0);
    }

    public static void markPaired(Context context) {
        prefs(context)
            .edit()
            .putString("pair_state", "paired")
            .putLong("paired_at", System.currentTimeMillis())
            .apply();
    }

    public static boolean configured(Context context) {
        return orgId(context) != null
            && deviceEmail(context) != null
            && devicePassword(context) != null;
    }

    /** Id of the current device setup, created on demand; "" while incomplete. */
    public static synchronized String binding(Context context) {
        // Checks that a sealed password is stored without opening it, unlike configured(). The
        // first complete call creates and saves the id.
        SharedPreferences prefs = prefs(context);
        if (orgId(context) == null
            || deviceEmail(context) == null
            || !prefs.contains(DEVICE_PASS)) return "";
        String value = prefs.getString(BINDING, "");
        if (value.isEmpty()) {
            value = UUID.randomUUID().toString();
            prefs.edit().putString(BINDING, value).apply();
        }
        return value;
    }

    public static synchronized void setDevice(
        Context context, String orgId, String email, String password
    ) throws Exception { setDevice(context, orgId, email, password, false); }

    static synchronized void setDevice(
        Context context, String orgId, String email, String password, boolean walletQrProject
    ) throws Exception {
        String currentOrg = orgId(context);
        // While an org is saved, saving a different org or a different Wallet QR flag throws
        // "wrong_shop". A null orgId skips this check and clears the saved org.
        if (orgId != null && currentOrg != null
            && (!currentOrg.equals(orgId) || walletQr(context) != walletQrProject)) {
            throw new IllegalStateException("wrong_shop");
        }
        SharedPreferences.Editor edit = prefs(context).edit();
        // Null or empty values remove the stored field rather than storing "".
        if (orgId == null || orgId.isEmpty()) edit.remove(ORG); else edit.putString(ORG, orgId);
        if (email == null || email.isEmpty()) edit.remove(DEVICE_EMAIL);
        else edit.putString(DEVICE_EMAIL, email);
        if (password == null || password.isEmpty()) edit.remove(DEVICE_PASS);
        else edit.putString(DEVICE_PASS, SecretBox.seal(context, password));
        // Every save with all three values non-null issues a fresh binding, so pair-state writes
        // keyed to the old one are ignored.
        if (orgId == null || email == null || password == null) edit.remove(BINDING);
        else edit.putString(BINDING, UUID.randomUUID().toString());
        if (orgId == null) edit.remove("wallet_qr_project");
        else edit.putBoolean("wallet_qr_project", walletQrProject);
        // Committed synchronously so readers see the new device as soon as this returns.
        if (!edit.commit()) throw new IllegalStateException("device_save_failed");
    }

    /** Whether RECEIVE_SMS is granted. */
    public static boolean smsGranted(Context context) {
        return context.checkSelfPermission(android.Manifest.permission.RECEIVE_SMS)
            == PackageManager.PERMISSION_GRANTED;
    }

    /** The capture path now reporting: SMS wins when both are active. */
    public static String activePath(Context context) {
        // SMS wins when both are active.
        if (smsGranted(context)) return "sms";
        return listenerEnabled(context) ? "notifications" : "none";
    }

    public static boolean listenerEnabled(Context context) {
        String enabled = Settings.Secure.getString(
            context.getContentResolver(),
            "enabled_notification_listeners"
        );
        if (enabled == null || enabled.isEmpty()) return false;
        // The setting is a colon-separated list of flattened component names; any component of
        // this package counts.
        for (String item : enabled.split(":")) {
            ComponentName name = ComponentName.unflattenFromString(item);
            if (name != null && context.getPackageName().equals(name.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any failure while building returns "{}".
     */
    public static String statusJson(Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("connected", listenerConnected == null
                ? JSONObject.NULL
                : listenerConnected);
            json.put("lastCaptureAt", get(context, "lastCaptureAt"));
            json.put("lastConnectedAt", get(context, "connectedAt"));
            json.put("disconnectedAt", get(context, "disconnectedAt"));
            JSONObject counts = new JSONObject();
            for (String counter : COUNTERS) counts.put(counter, get(context, counter));
            json.put("counts", counts);
            json.put("lastReject", prefs(context).getString("last_reject", ""));
            json.put("lastRejectAt", get(context, "last_reject_at"));
            json.put("selfTest", prefs(context).getString("selftest", ""));
            json.put("selfTestAt", get(context, "selftest_at"));
            json.put("webView", webViewVersion(context));
            json.put("sdk", Build.VERSION.SDK_INT);
            json.put("smsGranted", smsGranted(context));
            // Which capture path is active right now: "sms", "notifications", or
            // "none" (neither enabled).
            json.put("path", activePath(context));
            json.put("pending", PendingStore.count(context));
            json.put("configured", configured(context));
            // "paired" reports the same value as "configured"; the lifecycle state is in
            // "pairState".
            json.put("paired", configured(context));
            json.put("pairState", pairState(context));
            json.put("pairedAt", pairedAt(context));
            return json.toString();
        } catch (Exception ignored) {
            return "{}";
        }
    }
}
