package com.pelmezo.app;

import static com.pelmezo.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
public class OutboxTest {
    private final List<String> outcomes = new ArrayList<>();

    @Before public void setUp() throws Exception {
        begin();
        // A device that never signed up: every sign-in is refused, so nothing leaves the outbox.
        CaptureState.setDevice(app(), STD_ORG, "dev-unknown@devices.example", "not-a-real-password");
        CaptureSink.handle(app(), CaptureState.binding(app()), parsed("a"), "NileCash", null);
    }

    private static String parsed(String key) throws Exception {
        return new JSONObject().put("status", "parsed").put("key", key)
            .put("summary", new JSONObject().put("provider", "nile_cash").put("kind", "receive")
                .put("direction", "in").put("amountMinor", 500))
            .put("private", new JSONObject()).toString();
    }

    private String firstId() throws Exception {
        return new JSONObject(outbox().get(0)).getString("id");
    }

    @Test public void excludeRemovesOnlyTheCurrentBindingsOperation() throws Exception {
        String id = firstId();
        ConnectClient.excludePending(app(), "another-binding", id, outcomes::add);
        await(() -> outcomes.size() == 1);
        assertEquals("unavailable", outcomes.get(0));
        String binding = CaptureState.binding(app());
        assertEquals("started", ConnectClient.excludePending(app(), binding, id, outcomes::add));
        await(() -> outcomes.size() == 2);
        assertEquals("excluded", outcomes.get(1));
        assertEquals(0, outbox().size());
        ConnectClient.excludePending(app(), binding, id, outcomes::add);
        await(() -> outcomes.size() == 3);
        assertEquals("not_found", outcomes.get(2));
    }

    @Test public void sameKeyIsQueuedOnceAndTheInboxShowsOnlyThisBinding() throws Exception {
        CaptureSink.handle(app(), CaptureState.binding(app()), parsed("a"), "NileCash", null);
        CaptureSink.handle(app(), "old-binding", parsed("b"), "NileCash", null);
        assertEquals(2, outbox().size());
        JSONObject review = ConnectClient.pendingReview(app(), 10);
        assertEquals(1, review.getInt("count"));
        assertEquals(firstId(), review.getJSONArray("items").getJSONObject(0).getString("id"));
    }

    @Test public void failedRetryIsRecordedWithItsReason() throws Exception {
        String id = firstId();
        assertEquals("started", ConnectClient.retryPending(app(), id, outcomes::add));
        await(() -> outcomes.size() == 1);
        assertEquals("failed", outcomes.get(0));
        JSONObject item = ConnectClient.pendingReview(app(), 10).getJSONArray("items").getJSONObject(0);
        assertEquals("signin", item.getString("reason"));
        assertEquals("unavailable", ConnectClient.retryPending(app(), "not-an-id", outcomes::add));
    }

    @Test public void refusedContactIsRetriedAfterItsDelay() throws Exception {
        syncAndWait();
        JSONObject first = ConnectClient.syncStatus(app());
        assertEquals("signin", first.getString("contactReason"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
        assertEquals(first.getLong("contactAttemptAt"), ConnectClient.syncStatus(app()).getLong("contactAttemptAt"));
        // A sync cycle holds the class lock through its network calls; the retry falling due
        // meanwhile must not wait for it on the main looper.
        CountDownLatch held = new CountDownLatch(1), released = new CountDownLatch(1);
        boolean[] releasedInTime = new boolean[1];
        Thread sync = new Thread(() -> {
            synchronized (ConnectClient.class) {
                held.countDown();
                try { releasedInTime[0] = released.await(5, TimeUnit.SECONDS); }
                catch (InterruptedException ignored) {}
            }
        });
        sync.start();
        held.await();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        released.countDown();
        sync.join();
        assertTrue(releasedInTime[0]);
        await(() -> ConnectClient.syncStatus(app()).getLong("contactAttemptAt") > first.getLong("contactAttemptAt"));
    }

    @Test public void devicePasswordIsSealedAndOpensAgain() throws Exception {
        String stored = app().getSharedPreferences("connect-capture", Context.MODE_PRIVATE)
            .getString("device_password_sealed", "");
        assertFalse(stored.contains("not-a-real-password"));
        assertEquals("not-a-real-password", CaptureState.devicePassword(app()));

        String hash = WalletDirectPairing.begin(app());
        assertNull(WalletDirectPairing.take(app(), ConnectClient.sha256("other")));
        String verifier = WalletDirectPairing.take(app(), hash);
        assertEquals(hash, ConnectClient.sha256(verifier));
        assertNull(WalletDirectPairing.take(app(), hash));
    }

    @Test public void syncJobAsksToRunAgainWhileOperationsRemain() throws Exception {
        allowNotices();
        SyncJobService service = Robolectric.buildService(SyncJobService.class).create().get();
        ShadowJobService job = shadowOf(service);
        assertTrue(service.onStartJob(null));
        await(job::getIsJobFinished);
        assertTrue(job.getIsRescheduleNeeded());
        Notification stuck = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
            .getNotification(71001);
        assertEquals("1 captured payments could not be sent yet", stuck.extras.getString(Notification.EXTRA_TEXT));

        ConnectClient.excludePending(app(), CaptureState.binding(app()), firstId(), outcomes::add);
        await(() -> outcomes.size() == 1);
        SyncJobService again = Robolectric.buildService(SyncJobService.class).create().get();
        again.onStartJob(null);
        await(shadowOf(again)::getIsJobFinished);
        assertFalse(shadowOf(again).getIsRescheduleNeeded());
    }
}
