/*
 * Checks the in-app update path from start to finish against the release that TestSupport.publish
 * writes. The check finds version 55 and posts an announcement. The installer then downloads and
 * verifies the APK, and the ready notification leads first to the unknown-sources settings screen
 * and then to the package installer. A second case publishes a hash that cannot match and expects
 * the download to be discarded. setUp waits out earlier work, clears FileProvider roots and grants
 * the notification permission before each test.
 */
package com.pelmezo.app;

import static com.pelmezo.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * JUnit creates a new instance for each test, so each test publishes a different APK body and
     * hash; a file left by an earlier test would not match this test's hash.
     */
    private final String apk = "release " + uniqueRef();

    @Before public void setUp() throws Exception {
        begin();
        forgetFileProviderRoots();
        allowNotices();
    }

    private static JSONObject download() throws Exception {
        return UpdateChecker.statusJson(app()).getJSONObject("download");
    }

    private static Notification notice(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test public void newReleaseIsAnnouncedDownloadedVerifiedAndInstalled() throws Exception {
        publish(apk, ConnectClient.sha256(apk));

        UpdateChecker.check(app(), true);
        assertEquals(55, UpdateChecker.statusJson(app()).getJSONObject("found").getInt("versionCode"));
        Notification announced = notice(70100);
        assertEquals("Faster sync", announced.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(55, shadowOf(announced.contentIntent).getSavedIntent()
            .getIntExtra(NotificationAccessActivity.EXTRA_VERSION, 0));

        UpdateInstaller.start(app());
        await(() -> notice(70101) != null);
        assertEquals("ready", download().getString("state"));
        Notification ready = notice(70101);

        // While package installs are not allowed, sending the ready intent must open the
        // unknown-sources settings page rather than the installer.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(false);
        ready.contentIntent.send();
        // The await idles the main looper so the sent PendingIntent can start its activity;
        // getNextStartedActivity then consumes it, so the next await waits for a new start.
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app()).getNextStartedActivity().getAction());

        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        ready.contentIntent.send();
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent installer = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // Expects a content URI from FileProvider for the cached update/app.apk; the read-grant
        // flag checked below is what lets the installer open it.
        assertEquals("content://com.pelmezo.app.files/update/app.apk", installer.getData().toString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void apkWhoseHashDoesNotMatchIsDiscarded() throws Exception {
        // The value is 64 hex characters, the length of a SHA-256 hex digest, so only its value is
        // wrong.
        publish(apk, "ab".repeat(32));
        UpdateChecker.check(app(), true);
        UpdateInstaller.start(app());
        await(() -> "error".equals(download().getString("state")));
        assertEquals("hash", download().getString("message"));
        assertFalse(new File(app().getCacheDir(), "update/app.apk").exists());
        assertFalse(UpdateInstaller.launch(app()));
    }
}
