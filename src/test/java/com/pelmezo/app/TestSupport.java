/*
 * Gives the Robolectric tests both sides of each scenario. On the phone's side it builds
 * notifications as an SMS app posts them, grants the notification permission and pumps the main
 * looper until a condition holds. On the shop's side it sends token-less HTTPS requests to the
 * Firestore REST v1 address, reads documents and writes or deletes them one at a time through
 * :commit. Tests call begin first, or pairStandard, which calls it, so that the server from
 * stubs.ShopServer is up and no sync or update download from an earlier test is still in progress.
 * They then drive ConnectClient and read results back through doc and outbox.
 */
package com.pelmezo.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.pelmezo.app.store.PendingStore;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the tests: the phone's side (notifications, waiting) and the shop's side (its data). */
final class TestSupport {
    static final String STD_ORG = "corner-shop";
    static final String STD_CODE = "5f1c0a9b2d7e4c3a8b6f0e1d2c3b4a59";
    /**
     * Full Firestore document name of the standard shop; shop-side helpers take names in this
     * form, and shop() puts them right after /v1/ in the URL.
     */
    static final String STD = "projects/pelmezo-shops/databases/(default)/documents/orgs/" + STD_ORG;
    static final String WALLET_ORG = "wallet-shop~main";
    static final String WALLET_CODE = "a3b5c7d9e1f20418263a4c5e6f708192a3b4c5d6e7f8091a2b3c4d5e6f708192";
    static final String WALLET_PROJECT = "pelmezo-wallet-qr";
    /**
     * Unlike the standard shop, the wallet shop lives in a project of its own and under the
     * qrWalletOrgs collection.
     */
    static final String WALLET = "projects/" + WALLET_PROJECT + "/databases/(default)/documents/qrWalletOrgs/" + WALLET_ORG;
    static final String MESSAGING = "com.google.android.apps.messaging";

    private TestSupport() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void allowNotices() {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Runs the main looper until the condition holds, for about 30 s of real time. */
    static void await(Callable<Boolean> condition) throws Exception {
        // 1500 rounds of a 20 ms sleep make the 30 s, plus the time spent idling; idling before
        // each check runs the main-thread work queued so far, so conditions that depend on posted
        // callbacks can turn true; a null result counts as false.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) return;
            Thread.sleep(20);
        }
        // Reached only when no round saw true; fail throws an AssertionError and ends the test.
        fail("condition not reached");
    }

    /** Starts the stand-ins and waits out work that an earlier test left running in this process. */
    static void begin() throws Exception {
        stubs.ShopServer.ensureStarted();
        // Both flags must be false together: a sync still running or an update download still busy
        // from the previous test would change what this test observes.
        await(() -> !ConnectClient.syncStatus(app()).getBoolean("running")
            && !UpdateInstaller.statusJson(app()).getBoolean("busy"));
    }

    /** Runs one sync cycle and waits for its end. */
    static void syncAndWait() throws Exception {
        ConnectClient.syncNow(app(), null);
        await(() -> !ConnectClient.syncStatus(app()).getBoolean("running"));
    }

    /**
     * Builds the notification an SMS app would post, with the sender as title and the message as
     * text. Its id is text.hashCode(), so two different texts get different ids, while the same
     * text sent twice reuses one id.
     */
    static StatusBarNotification sms(String pkg, String sender, String text) {
        Bundle extras = new Bundle();
        extras.putCharSequence(Notification.EXTRA_TITLE, sender);
        extras.putCharSequence(Notification.EXTRA_TEXT, text);
        Notification n = new Notification.Builder(app(), "sms").setExtras(extras).build();
        return new StatusBarNotification(pkg, pkg, text.hashCode(), null, Process.myUid(), 0, 0, n,
            Process.myUserHandle(), System.currentTimeMillis());
    }

    /** An English "money received" message with its own reference. */
    static String received(String amount, String ref) {
        // For example, received("500.00", "ab12cd34") gives "You have received 500.00 EGP from
        // Ahmed Ali (01012345678) to wallet ending 4321. Ref ab12cd34. Balance 1,250.00 EGP."
        return "You have received " + amount + " EGP from Ahmed Ali (01012345678) to wallet ending 4321. Ref "
            + ref + ". Balance 1,250.00 EGP.";
    }

    static String uniqueRef() {
        // The first eight characters of a random UUID are all hex digits, before its first hyphen,
        // so each call gives a fresh eight-digit reference and messages differ between tests.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    static List<String> outbox() throws Exception {
        return PendingStore.list(app());
    }

    /** A shop-side (token-less) request to the stand-in Firestore. */
    static JSONObject shop(String method, String path, JSONObject body) throws Exception {
        // No Authorization header is ever set; the server's firestore handler checks tokens only
        // when that header is present.
        HttpURLConnection c = (HttpURLConnection) new URL("https://firestore.googleapis.com/v1/" + path).openConnection();
        c.setRequestMethod(method);
        // For a null body no output stream is opened, so a GET goes out without a body.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // Statuses of 400 and above are read from the error stream, which may be null; that case
        // yields an empty text and then an empty object.
        try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Adds _status so callers see the HTTP code even when the body is empty. For example,
            // a GET of an absent document returns the server's error object plus "_status": 404.
            return (text.isEmpty() ? new JSONObject() : new JSONObject(text)).put("_status", status);
        }
    }

    /** The document's fields, or null when it is absent. */
    static JSONObject doc(String name) throws Exception {
        JSONObject doc = shop("GET", name, null);
        // Only a 200 gives fields; a 404, 401 or 500 all give null.
        return doc.getInt("_status") == 200 ? doc.getJSONObject("fields") : null;
    }

    static void shopWrite(String name, JSONObject plainFields) throws Exception {
        // With no updateMask and no currentDocument precondition, the server's commit replaces
        // every field of the document and creates the document when it is absent.
        commit(name, new JSONObject().put("update", new JSONObject().put("name", name)
            .put("fields", ConnectClient.fields(plainFields))));
    }

    static void shopDelete(String name) throws Exception {
        // Deleting a document that is not there still succeeds, because the server's commit only
        // removes the key from its map.
        commit(name, new JSONObject().put("delete", name));
    }

    private static void commit(String name, JSONObject write) throws Exception {
        // Cuts the name just after "/documents", which is 10 characters long. For example,
        // ".../(default)/documents/orgs/corner-shop" gives ".../(default)/documents:commit".
        shop("POST", name.substring(0, name.indexOf("/documents") + 10) + ":commit",
            new JSONObject().put("writes", new JSONArray().put(write)));
    }

    /** The publisher's side: release 1.5.15 (code 55) and its latest.json on the update host. */
    static void publish(String apk, String sha256) throws Exception {
        // The server maps paths on updates.example to files under the stubs.updates folder, so
        // /app/latest.json and /app/app-1.5.15.apk are read from this directory.
        File dir = new File(System.getProperty("stubs.updates"), "app");
        dir.mkdirs();
        Files.write(new File(dir, "app-1.5.15.apk").toPath(), apk.getBytes(StandardCharsets.UTF_8));
        // The apkUrl names the file written just above; the sha256 is the caller's choice, so a
        // test can pass a wrong hash on purpose.
        Files.write(new File(dir, "latest.json").toPath(), new JSONObject().put("schema", 1)
            .put("versionCode", 55).put("versionName", "1.5.15").put("sizeBytes", apk.length())
            .put("apkUrl", "https://updates.example/app/app-1.5.15.apk").put("sha256", sha256)
            .put("notes", new JSONObject().put("en", "Faster sync")).toString().getBytes());
    }

    /** FileProvider keeps its roots for the process, but each test has its own cache folder. */
    static void forgetFileProviderRoots() throws Exception {
        // Reaches FileProvider's private static sCache by reflection; getDeclaredField throws
        // NoSuchFieldException if no field of that name exists, and then every caller's setUp
        // fails.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    static void pairStandard() throws Exception {
        begin();
        // Any result other than "ok" is treated as a failure reason and shown in the assertion
        // message.
        String reason = ConnectClient.pairWithReason(app(), STD_ORG, STD_CODE, null);
        if (!"ok".equals(reason)) fail("pairing: " + reason);
    }
}
