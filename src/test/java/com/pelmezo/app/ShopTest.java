package com.pelmezo.app;

import static com.pelmezo.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private final WalletNotificationListener listener =
        Robolectric.buildService(WalletNotificationListener.class).create().get();

    @Before public void setUp() throws Exception {
        begin();
    }

    private static String str(JSONObject fields, String name) throws Exception {
        return fields.getJSONObject(name).getString("stringValue");
    }

    private static String uid(String org) throws Exception {
        return str(doc(org + "/pairings/" + ConnectClient.sha256(org.startsWith(STD) ? STD_CODE : WALLET_CODE)), "usedBy");
    }

    /** Posts the message, syncs, and gives the queued operation's key. */
    private String captureAndSync(String text) throws Exception {
        listener.onNotificationPosted(sms(MESSAGING, "NileCash", text));
        String key = new JSONObject(outbox().get(outbox().size() - 1)).getString("key");
        syncAndWait();
        return key;
    }

    @Test public void standardPairingClaimsTheCodeAndJoinsAsMember() throws Exception {
        pairStandard();
        assertTrue(CaptureState.configured(app()));
        assertEquals("paired", CaptureState.pairState(app()));
        assertFalse(CaptureState.walletQr(app()));
        JSONObject member = doc(STD + "/members/" + uid(STD));
        assertEquals("device", str(member, "role"));
        assertTrue(member.has("joinedAt"));
    }

    @Test public void walletQrPairingSendsTheDeviceProof() throws Exception {
        String proof = WalletDirectPairing.take(app(), WalletDirectPairing.begin(app()));
        assertEquals("ok", ConnectClient.pairWithReason(app(), WALLET_ORG, WALLET_CODE, WALLET_PROJECT, proof));
        assertTrue(CaptureState.walletQr(app()));
        JSONObject pairing = doc(WALLET + "/pairings/" + ConnectClient.sha256(WALLET_CODE));
        assertEquals(proof, str(pairing, "deviceProof"));
        assertEquals(WALLET_CODE, str(pairing, "proof"));
        assertNotNull(doc(WALLET + "/members/" + uid(WALLET)));
    }

    @Test public void unknownCodeIsRefusedAndOtherShopsAreWrong() throws Exception {
        assertEquals("code_refused", ConnectClient.pairWithReason(app(), STD_ORG, "0123456789abcdef0123456789abcdef", null));
        assertFalse(CaptureState.configured(app()));
        pairStandard();
        assertEquals("wrong_shop", ConnectClient.pairWithReason(app(), "other-shop", STD_CODE, null));
    }

    @Test public void capturedSmsIsUploadedAutoSavedReportedAndAnnounced() throws Exception {
        allowNotices();
        pairStandard();
        String day = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US) {{
            setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        }}.format(new Date());
        JSONObject usage = doc(STD + "/usage/" + day);
        long before = usage == null ? 0 : Long.parseLong(usage.getJSONObject("count").getString("integerValue"));

        String key = captureAndSync(received("120.00", uniqueRef()));

        assertEquals(0, outbox().size());
        JSONObject item = doc(STD + "/items/" + key);
        assertEquals("Reviewed", str(item, "status"));
        assertEquals("allowed", str(item, "autoGate"));
        assertEquals("Ahmed Ali", str(doc(STD + "/items/" + key + "/private/block"), "counterpartyName"));
        assertTrue(doc(STD + "/expiry/" + key).getJSONObject("hasPrivate").getBoolean("booleanValue"));
        assertEquals("auto_commit", str(doc(STD + "/audit/" + key + "_1"), "action"));
        String refHash = new JSONObject(item.getJSONObject("summary").toString())
            .getJSONObject("mapValue").getJSONObject("fields").getJSONObject("refHash").getString("stringValue");
        assertEquals(key, str(doc(STD + "/refs/" + refHash + "_receive"), "itemId"));
        assertEquals(String.valueOf(before + 1), doc(STD + "/usage/" + day).getJSONObject("count").getString("integerValue"));

        assertEquals(uid(STD), str(doc(STD + "/captureHealth/latest"), "deviceUid"));
        JSONObject sync = ConnectClient.syncStatus(app());
        assertEquals("", sync.getString("contactReason"));
        assertEquals(1, sync.getInt("sent"));

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification arrival = shadowOf(nm).getNotification(71002);
        assertEquals("Payment captured", arrival.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void secondItemWithTheSameReferenceIsAConflict() throws Exception {
        pairStandard();
        String ref = uniqueRef();
        String first = captureAndSync(received("20.00", ref));
        String second = captureAndSync(received("21.00", ref));
        JSONObject item = doc(STD + "/items/" + second);
        assertEquals("Conflict", str(item, "status"));
        assertEquals(first, item.getJSONObject("conflict").getJSONObject("mapValue").getJSONObject("fields")
            .getJSONObject("with").getString("stringValue"));
    }

    @Test public void repeatedSmsAfterUploadCountsAsAlreadyStored() throws Exception {
        pairStandard();
        String text = received("22.00", uniqueRef());
        String key = captureAndSync(text);
        assertEquals(key, captureAndSync(text));
        assertEquals(0, outbox().size());
        assertEquals(2, new JSONObject(CaptureState.statusJson(app())).getJSONObject("counts").getLong("submitted"));
        assertEquals("allowed", str(doc(STD + "/items/" + key), "autoGate"));
    }

    @Test public void sentMoneyWaitsForReview() throws Exception {
        pairStandard();
        String key = captureAndSync("You have sent 40.00 EGP to Mona Samir (01123456789). Ref " + uniqueRef() + ".");
        JSONObject item = doc(STD + "/items/" + key);
        assertEquals("Pending Review", str(item, "status"));
        assertEquals("direction_not_allowed", str(item, "autoGate"));
        assertEquals("submit", str(doc(STD + "/audit/" + key + "_1"), "action"));
    }

    @Test public void placeholderIsUploadedForReviewWithoutAnArrivalNotice() throws Exception {
        allowNotices();
        pairStandard();
        String key = captureAndSync("Your wallet statement for this month is ready.");
        assertEquals(0, outbox().size());
        JSONObject item = doc(STD + "/items/" + ConnectClient.docId(key));
        assertEquals("Pending Review", str(item, "status"));
        assertEquals("review", str(item, "autoGate"));
        assertEquals("unknown", item.getJSONObject("summary").getJSONObject("mapValue").getJSONObject("fields")
            .getJSONObject("kind").getString("stringValue"));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(71002));
    }

    @Test public void shopWithConnectOffKeepsCapturesQueuedUntilRetriedAfterItTurnsOn() throws Exception {
        pairStandard();
        shopWrite(STD, new JSONObject().put("name", "Corner Shop").put("flags", new JSONObject().put("connect", false)));
        try {
            captureAndSync(received("35.00", uniqueRef()));
            assertEquals(1, outbox().size());
            assertEquals("connect_disabled", ConnectClient.pendingReview(app(), 10).getJSONArray("items")
                .getJSONObject(0).getString("reason"));
            assertEquals("denied", ConnectClient.syncStatus(app()).getString("contactReason"));
        } finally {
            shopWrite(STD, new JSONObject().put("name", "Corner Shop").put("flags", new JSONObject().put("connect", true)));
        }
        String[] outcome = new String[1];
        String id = new JSONObject(outbox().get(0)).getString("id");
        assertEquals("started", ConnectClient.retryPending(app(), id, result -> outcome[0] = result));
        await(() -> outcome[0] != null);
        assertEquals("sent", outcome[0]);
        assertEquals(0, outbox().size());
    }

    @Test public void removedMemberIsRevokedAndItsCapturesStayQueued() throws Exception {
        pairStandard();
        shopDelete(STD + "/members/" + uid(STD));
        syncAndWait();
        assertEquals("revoked", CaptureState.pairState(app()));

        captureAndSync(received("30.00", uniqueRef()));
        assertEquals(1, outbox().size());
        assertEquals("revoked", ConnectClient.syncStatus(app()).getString("reason"));
        assertEquals("revoked", ConnectClient.pendingReview(app(), 10).getJSONArray("items")
            .getJSONObject(0).getString("reason"));
    }

    @Test public void expiredItemIsPurgedWithItsReference() throws Exception {
        pairStandard();
        String id = ConnectClient.sha256(uniqueRef());
        shopWrite(STD + "/items/" + id, new JSONObject().put("status", "Reviewed"));
        shopWrite(STD + "/refs/old_receive", new JSONObject().put("itemId", id));
        shopWrite(STD + "/expiry/" + id, new JSONObject().put("expiresAt", new Date(System.currentTimeMillis() - 1000))
            .put("hasPrivate", false).put("refKey", "old_receive"));
        String fresh = ConnectClient.sha256(uniqueRef());
        shopWrite(STD + "/expiry/" + fresh, new JSONObject().put("expiresAt", new Date(System.currentTimeMillis() + 86_400_000L)));
        syncAndWait();
        assertNull(doc(STD + "/items/" + id));
        assertNull(doc(STD + "/refs/old_receive"));
        assertNull(doc(STD + "/expiry/" + id));
        assertNotNull(doc(STD + "/expiry/" + fresh));
    }
}
