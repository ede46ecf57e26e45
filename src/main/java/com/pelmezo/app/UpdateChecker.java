/*
 * Checks a remote JSON manifest for a newer app build, caches the accepted result in private
 * preferences, and announces it by notification. lookup stamps a rate-limit time, fetches and
 * size-bounds the reply, passes it through evaluate, and stores the normalized result under
 * "found" or an error tag. The readers statusJson, found and link each re-compare the cached
 * versionCode with the installed one, so a cache left over after an upgrade reads as no update.
 * notifyIfNew runs after a successful lookup and posts once per release code; notifyReady is a
 * separate notice for an already downloaded APK.
 */
package com.pelmezo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the app's server for the latest build's manifest over HTTPS and caches
 * the result. A newer build is only announced by notification, never installed
 * from here.
 */
final class UpdateChecker {
    // The app checks at most once per this gap; force overrides it.
    private static final long MIN_GAP_MS = 10 * 60_000L;
    /**
     * Name of the private preferences file; its keys are checkedAt, error, found and notifiedCode.
     */
    private static final String PREFS = "connect-update";
    private static final String UPD_CHANNEL = "updates";
    /**
     * Fixed notification ids, so a later post replaces the earlier one of the same kind; they also
     * serve as PendingIntent request codes.
     */
    private static final int ID_NEW = 70100;
    private static final int ID_READY = 70101;

    private UpdateChecker() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static int installedCode(Context context) {
        try {
            android.content.pm.PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) info.getLongVersionCode();
            }
            return info.versionCode;
        } catch (Exception x) {
            // Integer.MAX_VALUE means no manifest code can be greater, so evaluate, found and link
            // all report no update.
            return Integer.MAX_VALUE; // unknown -> never prompt
        }
    }

    static String installedName(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception x) {
            return "";
        }
    }

    static final String MANIFEST_URL = "https://updates.example/app/latest.json";
    private static final java.util.regex.Pattern SHA =
            java.util.regex.Pattern.compile("^[0-9a-fA-F]{64}$");
    /**
     * Matches a hash made only of zeros, which evaluate refuses alongside malformed hashes.
     */
    private static final java.util.regex.Pattern ZERO =
            java.util.regex.Pattern.compile("^0{64}$");

    /** Validate a manifest (no network). Returns a normalized `found` object, or null when
     *  the manifest is not an update for this device. */
    static org.json.JSONObject evaluate(org.json.JSONObject m, int installed) {
        if (m == null) return null;
        try {
            // Only schema 1 is accepted; a missing schema reads as 0 and is rejected.
            if (m.optInt("schema") != 1) return null;
            final int code = m.optInt("versionCode", 0);
            final int minSupported = m.optInt("minSupportedVersionCode", 0);
            // For example, with 41 installed, a manifest code of 41 or a missing code (read as 0)
            // returns null, while 42 continues.
            if (code <= installed) return null;              // not newer
            final String sha = m.optString("sha256", "");
            // The hash must be exactly 64 hex digits; it is stored lower-cased below so later
            // comparisons see one form.
            if (!SHA.matcher(sha).matches() || ZERO.matcher(sha).matches()) return null;
            final String apk = m.optString("apkUrl", "");
            if (!apk.startsWith("https://updates.example/")) return null;  // own host only
            final org.json.JSONObject f = new org.json.JSONObject();
            f.put("versionCode", code)
                    .put("versionName", m.optString("versionName", ""))
                    .put("apkUrl", apk)
                    .put("sha256", sha.toLowerCase())
                    .put("sizeBytes", m.optLong("sizeBytes", 0))
                    .put("required", minSupported > installed);
            // Notes for this exact code, else the manifest's top-level notes.
            final org.json.JSONObject notes = m.optJSONObject("notes");
            String ar = "", en = "";
            if (notes != null) {
                final org.json.JSONObject byCode = notes.optJSONObject(String.valueOf(code));
                // For code 42 and notes {"42":{"en":"Fixes"}}, en becomes "Fixes" and ar stays
                // empty.
                if (byCode != null) { ar = byCode.optString("ar", ""); en = byCode.optString("en", ""); }
                // Falls back to the top-level ar/en only when the per-code entry is absent or gave
                // neither language.
                if (ar.isEmpty() && en.isEmpty()) {
                    ar = notes.optString("ar", ""); en = notes.optString("en", "");
                }
            }
            // notes prefers the Arabic text and uses English only when Arabic is empty; notesEn
            // always keeps the English.
            f.put("notes", ar.isEmpty() ? en : ar);
            f.put("notesEn", en);
            return f;
        } catch (Exception x) {
            return null;
        }
    }

    /** Fetch the manifest (rate-limited), persist the result. */
    static void check(Context context, boolean force) { lookup(context, force); }

    /**
     * Perform ONE manifest lookup, persist the result, and report whether the
     * server was reached. Returns false (leaving {@code found} untouched) on any
     * network or parse failure, so a transient outage never erases a known update.
     */
    static synchronized boolean lookup(Context context, boolean force) {
        final SharedPreferences p = preferences(context);
        final long ts = System.currentTimeMillis();
        // Without force, a call within ten minutes of the last stamp returns false without
        // touching the network, the same value as a failure.
        if (!force && ts - p.getLong("checkedAt", 0) < MIN_GAP_MS) return false;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(MANIFEST_URL).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(10000);
            // Redirects are not followed, so a redirect status is not HTTP_OK and is recorded as
            // an "http" error.
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setRequestProperty("accept", "application/json");
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Every outcome that reaches the network stamps checkedAt, so failed attempts also
                // count toward the rate limit.
                p.edit().putLong("checkedAt", ts).putString("error", "http").apply();
                return false;
            }
            // Bounded read: stop once the reply reaches 64 KiB.
            final java.io.InputStream in = c.getInputStream();
            final java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            final byte[] buf = new byte[4096];
            int total = 0, n;
            while ((n = in.read(buf)) != -1) {
                // The chunk that brings the running total to 65536 is not written, so at most
                // 65535 bytes reach the parser and the rest of a longer reply is dropped.
                if ((total += n) >= 65536) break;
                bos.write(buf, 0, n);
            }
            in.close();
            final org.json.JSONObject m;
            try {
                m = new org.json.JSONObject(bos.toString("UTF-8"));
            } catch (Exception parse) {
                p.edit().putLong("checkedAt", ts).putString("error", "badreply").apply();
                return false;
            }
            // Only here is "found" overwritten; an empty string means the server answered but
            // offered nothing newer.
            final org.json.JSONObject found = evaluate(m, installedCode(context));
            p.edit().putLong("checkedAt", ts).remove("error")
                    .putString("found", found == null ? "" : found.toString()).apply();
            // Surface a new release once (deduped by code).
            if (found != null) notifyIfNew(context);
            return true;
        } catch (java.io.IOException io) {
            p.edit().putLong("checkedAt", ts).putString("error", "network").apply();
            return false;
        } catch (Exception x) {
            p.edit().putLong("checkedAt", ts).putString("error", "network").apply();
            return false;
        } finally {
            // disconnect runs on every return path, including the early rate-limit-free exits
            // after the connection opened.
            if (c != null) c.disconnect();
        }
    }

    /** Status snapshot for the UI. */
    static org.json.JSONObject statusJson(Context context) {
        final org.json.JSONObject out = new org.json.JSONObject();
        try {
            final SharedPreferences p = preferences(context);
            out.put("installedName", installedName(context))
                    .put("installedCode", installedCode(context));
            out.put("checkedAt", p.getLong("checkedAt", 0))
                    .put("error", p.getString("error", ""));
            final String s = p.getString("found", "");
            org.json.JSONObject f = s.isEmpty() ? null : new org.json.JSONObject(s);
            // The cached entry is checked again because the app may have been upgraded since it
            // was stored.
            if (f != null && f.optInt("versionCode") <= installedCode(context)) f = null;
            // apkUrl and sha256 are removed before the copy goes into the UI snapshot.
            if (f != null) { f.remove("apkUrl"); f.remove("sha256"); out.put("found", f); }
            out.put("download", UpdateInstaller.statusJson(context));
        } catch (Exception x) { /* status must never throw */ }
        return out;
    }

    /** Non-null only when a STRICTLY NEWER manifest is cached. */
    static org.json.JSONObject found(Context context) {
        try {
            final String s = preferences(context).getString("found", "");
            if (s.isEmpty()) return null;
            final org.json.JSONObject f = new org.json.JSONObject(s);
            return f.optInt("versionCode") > installedCode(context) ? f : null;
        } catch (Exception x) { return null; }
    }

    /** Idempotent update-channel registration (API 26+). */
    private static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        final NotificationManager mgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Returning when the channel already exists keeps repeated calls from recreating it.
        if (mgr == null || mgr.getNotificationChannel(UPD_CHANNEL) != null) return;
        final NotificationChannel ch = new NotificationChannel(UPD_CHANNEL,
                context.getString(R.string.update_channel), NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription(context.getString(R.string.update_channel_desc));
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mgr.createNotificationChannel(ch);
    }

    /** Post a "new update" notification ONCE per release code, only when a
     *  newer manifest is cached and notifications are allowed. */
    static void notifyIfNew(Context context) {
        try {
            final org.json.JSONObject f = found(context);
            if (f == null || !CaptureNotice.allowed(context)) return;
            final int code = f.optInt("versionCode", 0);
            final SharedPreferences p = preferences(context);
            // notifiedCode is the highest code already announced; for notifiedCode 42 a cached 42
            // is skipped and 43 is posted.
            if (code <= 0 || p.getInt("notifiedCode", 0) >= code) return;
            ensureChannel(context);
            final NotificationManager mgr = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr == null) return;
            final String notes = f.optString("notes", "");
            // Notes longer than 160 characters are cut to 160 plus an ellipsis; empty notes make
            // the content text fall back to versionName.
            final String text = notes.length() > 160 ? notes.substring(0, 160) + "…" : notes;
            final PendingIntent open = PendingIntent.getActivity(context, ID_NEW,
                    new Intent(context, NotificationAccessActivity.class)
                            .putExtra(NotificationAccessActivity.EXTRA_VERSION, code)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            mgr.notify(ID_NEW, builder(context)
                    .setSmallIcon(R.drawable.ic_stat_wallet)
                    .setContentTitle(context.getString(R.string.update_new_title))
                    .setContentText(text.isEmpty() ? f.optString("versionName", "") : text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setContentIntent(open).setAutoCancel(true).setCategory("recommendation").build());
            // Written only after notify returns, so an exception before it leaves the release to
            // be announced again later.
            p.edit().putInt("notifiedCode", code).apply();
        } catch (Exception ignored) { /* best-effort */ }
    }

    /** Tell the owner a downloaded APK is ready: tapping the notification
     *  fires {@code InstallApkReceiver}. */
    static void notifyReady(Context context, int code) {
        try {
            // Unlike notifyIfNew there is no per-code dedup; each call reposts under ID_READY,
            // replacing the previous notice.
            if (!CaptureNotice.allowed(context)) return;
            ensureChannel(context);
            final NotificationManager mgr = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr == null) return;
            final PendingIntent tap = PendingIntent.getBroadcast(context, ID_READY,
                    new Intent(context, InstallApkReceiver.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            mgr.notify(ID_READY, builder(context)
                    .setSmallIcon(R.drawable.ic_stat_wallet)
                    .setContentTitle(context.getString(R.string.update_ready_title))
                    .setContentText(context.getString(R.string.update_ready_text, String.valueOf(code)))
                    .setContentIntent(tap).setAutoCancel(true).setCategory("recommendation").build());
        } catch (Exception ignored) { /* best-effort */ }
    }

    private static Notification.Builder builder(Context context) {
        // The channel constructor is needed from API 26; older versions use the channel-less one.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, UPD_CHANNEL) : new Notification.Builder(context);
    }

    /** The download link of a strictly newer cached manifest, only if it is
     *  on the app's own host. */
    static String link(Context context) {
        try {
            final String s = preferences(context).getString("found", "");
            if (s.isEmpty()) return null;
            final org.json.JSONObject f = new org.json.JSONObject(s);
            if (f.optInt("versionCode") <= installedCode(context)) return null;
            final String apk = f.optString("apkUrl");
            // The host prefix is checked again on the cached value before it is handed out.
            return apk.startsWith("https://updates.example/") ? apk : null;
        } catch (Exception x) { return null; }
    }
}
