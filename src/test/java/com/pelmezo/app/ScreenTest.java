package com.pelmezo.app;

import static com.pelmezo.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private ActivityController<NotificationAccessActivity> screen;

    @Before public void setUp() throws Exception {
        begin();
        forgetFileProviderRoots();
    }

    /** Lets the screen's background work and its answers finish inside this test. */
    @After public void drain() throws Exception {
        for (int i = 0; i < 3; i++) {
            NotificationAccessActivity.WORK.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private NotificationAccessActivity open(Intent intent) {
        screen = Robolectric.buildActivity(NotificationAccessActivity.class, intent).setup();
        return screen.get();
    }

    private NotificationAccessActivity open() {
        return open(new Intent(app(), NotificationAccessActivity.class));
    }

    private static Intent link(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.WEB_BASE_URL + "/pair?" + query));
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private void tapAndSee(int id, String result) throws Exception {
        screen.get().findViewById(id).performClick();
        await(() -> text(R.id.result).equals(result));
    }

    private Intent started() throws Exception {
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test public void setupOpensListenerSettingsAndAsksForNotifications() throws Exception {
        NotificationAccessActivity activity = open();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.findViewById(R.id.access).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started().getAction());
    }

    @Test public void statusShowsCaptureSyncAndUpdate() throws Exception {
        open();
        await(() -> text(R.id.status).contains("installedCode: 54"));
        assertTrue(text(R.id.status).contains("pairState: none"));
        assertTrue(text(R.id.status).contains("Sync"));
    }

    @Test public void pairingLinkPairsAndForgetClearsTheDevice() throws Exception {
        allowNotices();
        open(link("org=" + TestSupport.STD_ORG + "&code=" + STD_CODE));
        await(() -> text(R.id.result).equals("pair: ok"));
        assertTrue(CaptureState.configured(app()));
        await(() -> text(R.id.status).contains("pairState: paired"));

        CaptureNotice.arrived(app());
        tapAndSee(R.id.forget, "forget: ok");
        assertFalse(CaptureState.configured(app()));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(71002));
    }

    @Test public void malformedCodeShowsBadCode() throws Exception {
        open(link("org=" + TestSupport.STD_ORG + "&code=not-a-code"));
        await(() -> text(R.id.result).equals("pair: bad_code"));
        assertFalse(CaptureState.configured(app()));
    }

    @Test public void walletQrDirectPairingGoesThroughTheWebAndBack() throws Exception {
        allowNotices();
        open();
        screen.get().findViewById(R.id.wallet_qr).performClick();
        String url = started().getDataString();
        String prefix = BuildConfig.WEB_BASE_URL + "/wallet-qr?request=";
        assertTrue(url.startsWith(prefix));
        String hash = url.substring(prefix.length());

        screen.newIntent(link("org=" + WALLET_ORG + "&code=" + WALLET_CODE + "&project=" + WALLET_PROJECT + "&request=" + hash));
        await(() -> text(R.id.result).equals("pair: ok"));
        JSONObject pairing = doc(WALLET + "/pairings/" + ConnectClient.sha256(WALLET_CODE));
        assertEquals(hash, ConnectClient.sha256(pairing.getJSONObject("deviceProof").getString("stringValue")));
    }

    @Test public void syncNowSchedulesTheSyncJob() throws Exception {
        CaptureState.setDevice(app(), TestSupport.STD_ORG, "dev@devices.example", "some-password");
        open();
        tapAndSee(R.id.sync, "sync: requested");
        JobScheduler jobs = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(SyncJobService.JOB_ID));
    }

    @Test public void inboxRowsRetryAndExclude() throws Exception {
        CaptureState.setDevice(app(), TestSupport.STD_ORG, "dev-unknown@devices.example", "some-password");
        CaptureSink.handle(app(), CaptureState.binding(app()), new JSONObject().put("status", "parsed")
            .put("key", "k1").put("summary", new JSONObject().put("provider", "nile_cash").put("kind", "receive")
                .put("amountMinor", 2500)).toString(), "NileCash", null);
        open(NotificationAccessActivity.inboxIntent(app()));
        ViewGroup inbox = screen.get().findViewById(R.id.inbox);
        await(() -> inbox.getChildCount() == 1);

        inbox.getChildAt(0).findViewById(R.id.retry).performClick();
        assertEquals("retry: started", text(R.id.result));
        await(() -> text(R.id.result).equals("outcome: failed"));
        await(() -> ((TextView) inbox.getChildAt(0).findViewById(R.id.row_text)).getText().toString().contains("(signin)"));

        inbox.getChildAt(0).findViewById(R.id.exclude).performClick();
        assertEquals("exclude: started", text(R.id.result));
        await(() -> text(R.id.result).equals("outcome: excluded") && inbox.getChildCount() == 0);
    }

    @Test public void selfTestParsesTheSampleAndRecordsIt() throws Exception {
        open();
        tapAndSee(R.id.self_test, "self_test: ok en_receive_v1");
        assertEquals("ok:en_receive_v1", new JSONObject(CaptureState.statusJson(app())).getString("selfTest"));
    }

    @Test public void updatesAreCheckedDownloadedAndInstalledFromTheScreen() throws Exception {
        String apk = "screen release " + uniqueRef();
        publish(apk, ConnectClient.sha256(apk));
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        open();
        tapAndSee(R.id.check, "check: found");
        tapAndSee(R.id.link, "link: opened");
        assertEquals("https://updates.example/app/app-1.5.15.apk", started().getDataString());
        tapAndSee(R.id.download, "download: started");
        await(() -> "ready".equals(UpdateInstaller.statusJson(app()).getString("state"))
            && !UpdateInstaller.statusJson(app()).getBoolean("busy"));
        tapAndSee(R.id.install, "install: installer");
        assertEquals("content://com.pelmezo.app.files/update/app.apk", started().getDataString());
    }

    @Test public void newUpdateNoticeRequestsItsRelease() throws Exception {
        String apk = "notice release " + uniqueRef();
        publish(apk, ConnectClient.sha256(apk));
        open(new Intent(app(), NotificationAccessActivity.class).putExtra(NotificationAccessActivity.EXTRA_VERSION, 55));
        assertEquals("update: requested", text(R.id.result));
        await(() -> "ready".equals(UpdateInstaller.statusJson(app()).getString("state")));
    }
}
