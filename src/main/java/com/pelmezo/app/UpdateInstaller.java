/*
 * Downloads a published APK release into the app's cache, checks its SHA-256 against the release
 * record and hands the file to the system package installer. The download's state, progress,
 * version code, digest and message live in a private SharedPreferences file: the worker thread
 * writes it, statusJson reports it and launch reads it. The static running flag and noticeState
 * are shared across threads, and the entry points synchronize on the class. start and
 * requestFromNotice both lead to startVerified, which spawns the download thread, and launch only
 * proceeds once that thread has stored the "ready" state. A stored download is reported or
 * installed only while it still matches the release that UpdateChecker.found currently returns.
 */
package com.pelmezo.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class UpdateInstaller {
    private static final String PREFS = "connect-update-dl";
    private static final String DIR = "update";
    private static final String NAME = "app.apk";
    /**
     * 200 MiB, which is 209,715,200 bytes. It caps both the advertised size in validNoticeRelease
     * and the bytes actually read during a download.
     */
    private static final long MAX_BYTES = 200L * 1024L * 1024L;
    private static final String STATE = "state";
    private static final String PROGRESS = "progress";
    private static final String CODE = "versionCode";
    private static final String DIGEST = "sha256";
    private static final String MESSAGE = "message";
    private static final String NOTICE_ATTEMPT = "noticeAttemptVersion";
    /**
     * startVerified sets this to true, and the worker's finally block clears it. It is volatile
     * because statusJson reads it without the lock and the worker thread writes it without the
     * lock.
     */
    private static volatile boolean running;
    /**
     * Holds "" when idle, "checking" while the notice lookup thread runs, and then "check_failed"
     * or "refresh" as that lookup's result. start and requestFromNotice both refuse to act while
     * it holds "checking".
     */
    private static volatile String noticeState = "";
    /**
     * Holds the elapsedRealtime of the last accepted notice request, with 0 meaning none. It is
     * only read and written inside the synchronized requestFromNotice.
     */
    private static long lastNoticeCheck;

    private UpdateInstaller() {
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The APK is always written to cache/update/app.apk, so each new download replaces the
     * previous file.
     */
    private static File target(Context c) {
        return new File(new File(c.getCacheDir(), DIR), NAME);
    }

    /**
     * With nothing downloaded yet, the stored code and digest default to 0 and "". A null release
     * always gives false.
     */
    private static boolean sameRelease(SharedPreferences p, JSONObject found) {
        return found != null && UpdateDownloadIdentity.matches(
                p.getInt(CODE, 0),
                p.getString(DIGEST, ""),
                found.optInt("versionCode", 0),
                found.optString("sha256", "")
        );
    }

    /**
     * Never throws: if an exception occurs, it returns whatever fields were put so far. For
     * example, an "error" state left by a release that is no longer found gives valid false, so it
     * reports state "", progress 0, code 0 and message "". busy still reflects the running flag.
     */
    static JSONObject statusJson(Context c) {
        JSONObject o = new JSONObject();
        try {
            SharedPreferences p = prefs(c);
            String state = p.getString(STATE, "");
            // The stored download is only reported while it
            // is running or when it belongs to the release
            // that is currently published.
            boolean current = sameRelease(p, UpdateChecker.found(c));
            boolean valid = (running && "downloading".equals(state)) || current;
            if (!valid) {
                state = "";
            }
            o.put(STATE, state);
            o.put(PROGRESS, valid ? p.getInt(PROGRESS, 0) : 0);
            o.put(CODE, valid ? p.getInt(CODE, 0) : 0);
            o.put(MESSAGE, valid ? p.getString(MESSAGE, "") : "");
            o.put("busy", running);
            o.put("noticeState", noticeState);
        } catch (Exception ignored) {
        }
        return o;
    }

    /**
     * The worker keeps the application context rather than the caller's. Clearing noticeState
     * drops any earlier "check_failed" or "refresh" result.
     */
    static synchronized void start(Context c) {
        if (running || "checking".equals(noticeState)) {
            return;
        }
        noticeState = "";
        Context app = c.getApplicationContext();
        startVerified(app, UpdateChecker.found(app));
    }

    static synchronized void requestFromNotice(
            Context c,
            int versionCode
    ) {
        Context app = c.getApplicationContext();
        long now = SystemClock.elapsedRealtime();
        // The request is rejected in these cases: the code is not newer than the installed one, a
        // download or check is already active, this code or a higher one was already attempted, or
        // the last accepted request was under 15,000 ms ago. For example, with 42 installed, a
        // notice for 42 returns here.
        if (versionCode <= UpdateChecker.installedCode(app)
                || running
                || "checking".equals(noticeState)
                || versionCode <= prefs(app).getInt(NOTICE_ATTEMPT, 0)
                || (lastNoticeCheck != 0
                && now - lastNoticeCheck < 15_000)) return;
        // The timestamp is set before the lookup, so repeat requests within 15 s are ignored even
        // if the lookup then fails.
        lastNoticeCheck = now;
        noticeState = "checking";
        new Thread(() -> {
            boolean checked = UpdateChecker.lookup(app, true);
            // The lookup result is handled under the class lock, so it cannot interleave with
            // start, launch or another notice request.
            synchronized (UpdateInstaller.class) {
                JSONObject found = checked
                        ? UpdateChecker.found(app)
                        : null;
                if (!checked) {
                    noticeState = "check_failed";
                } else if (!validNoticeRelease(found, versionCode)) {
                    noticeState = "refresh";
                } else {
                    SharedPreferences p = prefs(app);
                    // If the file for this exact release is already downloaded, nothing is fetched
                    // again.
                    boolean ready = "ready".equals(
                            p.getString(STATE, ""))
                            && sameRelease(p, found)
                            && target(app).isFile();
                    if (ready) noticeState = "";
                    else if (!p.edit().putInt(
                            NOTICE_ATTEMPT, versionCode).commit()) {
                        noticeState = "check_failed";
                    } else {
                        startVerified(app, found);
                        noticeState = "";
                    }
                }
            }
        }, "connect-update-notice").start();
    }

    /**
     * Accepts only a release whose versionCode equals the notice's code and whose versionName is a
     * digit followed by up to 31 letters, digits, dots, pluses or hyphens. The size must be in
     * 1..MAX_BYTES, and apkUrl must equal the fixed update path built from the name. For example,
     * name "1.4.2" requires the URL to end in "app-1.4.2.apk".
     */
    private static boolean validNoticeRelease(
            JSONObject update,
            int code
    ) {
        if (update == null
                || update.optInt("versionCode") != code) return false;
        String version = update.optString("versionName");
        long size = update.optLong("sizeBytes");
        return version.matches("[0-9][0-9A-Za-z.+-]{0,31}")
                && size > 0 && size <= MAX_BYTES
                && ("https://updates.example/app/app-"
                + version + ".apk").equals(update.optString("apkUrl"));
    }

    /**
     * Both callers hold the class lock, so checking and setting running here cannot race another
     * start. The state is stored before the thread starts, so statusJson shows "downloading" right
     * away.
     */
    private static void startVerified(
            Context c,
            JSONObject release
    ) {
        // Capture the release's values before
        // starting the worker.
        if (running || release == null) {
            return;
        }
        final String url = release.optString(
                "apkUrl",
                ""
        );
        // Lowercased so it can be compared with hex(), which emits lowercase digits.
        final String digest =
                release.optString("sha256", "").toLowerCase();
        final int code = release.optInt("versionCode", 0);
        // Rejects a URL outside the fixed update host, a digest that is not 64 characters (the hex
        // length of SHA-256), or a non-positive code. In these cases nothing is stored and running
        // stays false.
        if (!url.startsWith(
                "https://updates.example/"
        )
                || digest.length() != 64
                || code <= 0) {
            return;
        }
        running = true;
        prefs(c)
                .edit()
                .putString(
                        STATE,
                        "downloading"
                )
                .putInt(PROGRESS, 0)
                .putInt(CODE, code)
                .putString(DIGEST, digest)
                .putString(MESSAGE, "")
                .apply();

        new Thread(() -> {
            File dest = target(c);
            long last = 0L;
            HttpURLConnection con = null;
            try {
                File dir = dest.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                // Removing the old file first means a failure before the output stream opens
                // leaves no stale APK behind.
                if (dest.exists()) {
                    dest.delete();
                }
                con = (HttpURLConnection) new URL(url)
                        .openConnection();
                // Redirects are not followed, so a 3xx response fails as "http" below.
                con.setInstanceFollowRedirects(
                        false
                );
                con.setConnectTimeout(10000);
                con.setReadTimeout(20000);
                con.setRequestProperty(
                        "accept",
                        "application/vnd.android.package-archive"
                );
                if (con.getResponseCode() != 200) {
                    fail(c, "http");
                    return;
                }
                // This value is -1 when the server sends no length, and progress then stays at 0
                // until the download finishes.
                long total =
                        con.getContentLengthLong();
                MessageDigest md =
                        MessageDigest.getInstance(
                                "SHA-256"
                        );
                try (InputStream in = con.getInputStream();
                     FileOutputStream out =
                             new FileOutputStream(dest)) {
                    byte[] buf = new byte[16384];
                    long done = 0L;
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        md.update(buf, 0, n);
                        done += n;
                        // The limit is checked after the buffer is written, so up to 16 KB beyond
                        // the cap reach the file before it is deleted. Returning here closes both
                        // streams and runs the finally block.
                        if (done > MAX_BYTES) {
                            dest.delete();
                            fail(c, "too_large");
                            return;
                        }
                        // Throttled progress: at most one
                        // write every 250 ms, never
                        // one per 16 KB buffer.
                        long now =
                                System.currentTimeMillis();
                        // last starts at 0, so the first buffer always writes progress.
                        if (now - last > 250) {
                            // For example, 52,428,800 bytes done of 104,857,600 gives 50. The
                            // value is capped at 99, so 100 appears only after the hash check
                            // passes.
                            int pct = total > 0
                                    ? (int) Math.min(
                                            99L,
                                            done * 100L / total
                                    )
                                    : 0;
                            prefs(c)
                                    .edit()
                                    .putInt(
                                            PROGRESS,
                                            pct
                                    )
                                    .apply();
                            last = now;
                        }
                    }
                }
                String got = hex(md.digest());
                if (!got.equals(digest)) {
                    dest.delete();
                    fail(c, "hash");
                    return;
                }
                // Reaching "ready" requires that every streamed byte hashed to the expected
                // digest.
                prefs(c)
                        .edit()
                        .putString(STATE, "ready")
                        .putInt(PROGRESS, 100)
                        .apply();
                UpdateChecker.notifyReady(
                        c,
                        code
                );
            } catch (Exception e) {
                // Any exception, including a timeout, read error or file error, is reported as
                // "network".
                if (dest.exists()) {
                    dest.delete();
                }
                fail(c, "network");
            } finally {
                if (con != null) {
                    con.disconnect();
                }
                // Runs on every path, including the early returns above, so a failed download
                // never leaves running stuck at true.
                running = false;
            }
        }, "connect-update").start();
    }

    /**
     * Returns true only after the installer intent has been started. Otherwise it clears a stale
     * download, marks a corrupted one, or opens the install permission screen, and then returns
     * false.
     */
    static synchronized boolean launch(Context c) {
        try {
            SharedPreferences p = prefs(c);
            if (running
                    || !"ready".equals(
                            p.getString(STATE, "")
                    )) {
                return false;
            }
            File f = target(c);
            JSONObject found =
                    UpdateChecker.found(c);
            if (!sameRelease(p, found)
                    || !f.exists()) {
                if (f.exists()) {
                    f.delete();
                }
                // Removing every field makes statusJson report no download for the outdated or
                // missing file.
                p.edit()
                        .remove(STATE)
                        .remove(CODE)
                        .remove(DIGEST)
                        .remove(MESSAGE)
                        .remove(PROGRESS)
                        .apply();
                return false;
            }
            String expected =
                    found.optString(
                            "sha256",
                            ""
                    ).toLowerCase(
                            Locale.ROOT
                    );
            // The file is hashed again here because it may have changed on disk since the download
            // finished.
            if (!expected.equals(
                    hashFile(f)
            )) {
                f.delete();
                prefs(c)
                        .edit()
                        .putString(STATE, "error")
                        .putString(
                                MESSAGE,
                                "hash"
                        )
                        .apply();
                return false;
            }
            // Without permission to install packages, open
            // the unknown-sources settings screen for this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !c.getPackageManager()
                            .canRequestPackageInstalls()) {
                Intent settings = new Intent(
                        Settings
                                .ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse(
                                "package:"
                                        + c.getPackageName()
                        )
                );
                settings.addFlags(
                        Intent
                                .FLAG_ACTIVITY_NEW_TASK
                );
                c.startActivity(settings);
                // The caller must call launch again once the user has granted the permission.
                return false;
            }
            // Final cheap source check immediately before handing
            // the already-private file to Android.
            if (!sameRelease(p, UpdateChecker.found(c))) return false;
            // The authority is the package name plus ".files", which has to match a FileProvider
            // declared for this app.
            Uri uri = FileProvider.getUriForFile(
                    c,
                    c.getPackageName()
                            + ".files",
                    f
            );
            // The read grant lets the installer open the content URI without access to the app's
            // cache directory.
            c.startActivity(
                    new Intent(
                            Intent
                                    .ACTION_VIEW
                    )
                            .setDataAndType(
                                    uri,
                                    "application/vnd.android.package-archive"
                            )
                            .addFlags(
                                    Intent
                                            .FLAG_ACTIVITY_NEW_TASK
                            )
                            .addFlags(
                                    Intent
                                            .FLAG_GRANT_READ_URI_PERMISSION
                            )
            );
            return true;
        } catch (Exception e) {
            // Any failure, such as no activity handling the intent, is reported only as false.
            return false;
        }
    }

    /**
     * Records the reason ("http", "too_large", "hash" or "network") with state "error". The stored
     * code and digest are kept, so statusJson still shows the error while that release is current.
     */
    private static void fail(
            Context c,
            String reason
    ) {
        prefs(c)
                .edit()
                .putString(STATE, "error")
                .putString(
                        MESSAGE,
                        reason
                )
                .putInt(PROGRESS, 0)
                .apply();
    }

    /**
     * Returns lowercase hex as produced by hex(), or "" if the file cannot be read.
     */
    private static String hashFile(File f) {
        try (InputStream in =
                new FileInputStream(f)) {
            MessageDigest md =
                    MessageDigest.getInstance(
                            "SHA-256"
                    );
            byte[] b = new byte[16384];
            int n;
            while ((n = in.read(b)) != -1) {
                md.update(b, 0, n);
            }
            return hex(md.digest());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Each byte becomes two lowercase hex digits. %02x treats a byte as unsigned, so (byte) 0xAB
     * gives "ab", and a 32-byte SHA-256 gives 64 characters.
     */
    private static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder();
        for (byte x : d) {
            sb.append(
                    String.format(
                            "%02x",
                            x
                    )
            );
        }
        return sb.toString();
    }
}
