package com.pelmezo.app;

import static com.pelmezo.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class ListenerTest {
    private final WalletNotificationListener listener =
        Robolectric.buildService(WalletNotificationListener.class).create().get();

    @Before public void setUp() throws Exception {
        begin();
        allowNotices();
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
            new ComponentName(app(), WalletNotificationListener.class).flattenToString());
    }

    @Test public void connectPostsTheStandingNoticeAndDisconnectIsReported() throws Exception {
        listener.onListenerConnected();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification standing = shadowOf(nm).getNotification(71000);
        assertEquals("Wallet capture is on", standing.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((standing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        JSONObject status = new JSONObject(CaptureState.statusJson(app()));
        assertTrue(status.getBoolean("connected"));
        assertEquals("notifications", status.getString("path"));
        await(() -> UpdateChecker.statusJson(app()).getLong("checkedAt") > 0);

        listener.onListenerDisconnected();
        assertFalse(new JSONObject(CaptureState.statusJson(app())).getBoolean("connected"));
    }

    @Test public void networkComingBackSchedulesAndRunsTheDebouncedSync() throws Exception {
        pairStandard();
        listener.onListenerConnected();
        JobScheduler jobs = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobs.cancelAll();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        assertNotNull(jobs.getPendingJob(SyncJobService.JOB_ID));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> ConnectClient.syncStatus(app()).getLong("at") > 0 && !ConnectClient.syncStatus(app()).getBoolean("running"));
        assertEquals("", ConnectClient.syncStatus(app()).getString("contactReason"));
    }
}
