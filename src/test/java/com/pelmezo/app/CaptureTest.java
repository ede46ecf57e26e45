package com.pelmezo.app;

import static com.pelmezo.app.TestSupport.*;
import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private final WalletNotificationListener listener =
        Robolectric.buildService(WalletNotificationListener.class).create().get();

    private static long count(String counter) throws Exception {
        return new JSONObject(CaptureState.statusJson(app())).getJSONObject("counts").getLong(counter);
    }

    @Test public void smsAppNotificationIsQueuedOnceWithItsParsedSummary() throws Exception {
        listener.onNotificationPosted(sms(MESSAGING, "NileCash", received("150.00", "123456789")));
        listener.onNotificationPosted(sms(MESSAGING, "NileCash", received("150.00", "123456789")));

        assertEquals(1, outbox().size());
        JSONObject op = new JSONObject(outbox().get(0));
        JSONObject summary = op.getJSONObject("summary");
        assertEquals("nile_cash", summary.getString("provider"));
        assertEquals("receive", summary.getString("kind"));
        assertEquals("in", summary.getString("direction"));
        assertEquals(15000, summary.getLong("amountMinor"));
        assertEquals("en_receive_v1", summary.getString("ruleId"));
        assertEquals("high", summary.getString("confidenceBand"));
        assertEquals("4321", summary.getString("walletLast4"));
        assertTrue(summary.getString("refHash").matches("[0-9a-f]{32}"));
        assertTrue(summary.getString("counterpartyHash").matches("[0-9a-f]{64}"));
        assertTrue(op.getString("key").matches("[0-9a-f]{64}"));
        assertFalse(summary.toString().contains("Ahmed"));
        assertEquals("Ahmed Ali", op.getJSONObject("private").getString("counterpartyName"));
        assertEquals(125000, op.getJSONObject("private").getLong("balanceAfterMinor"));
        assertFalse(op.getBoolean("stub"));
        assertEquals(1, count("captured"));
        assertEquals(1, count("duplicates"));
    }

    @Test public void arabicSendTemplateParsesAmountAndDirection() throws Exception {
        listener.onNotificationPosted(sms(MESSAGING, "دلتا باي",
            "تم تحويل 75.50 جنيه إلى منى سمير (01123456789) من المحفظة 01099998888. رقم العملية 55501. الرصيد 1174.50 جنيه."));
        JSONObject op = new JSONObject(outbox().get(0));
        JSONObject summary = op.getJSONObject("summary");
        assertEquals("delta_wallet", summary.getString("provider"));
        assertEquals("ar_send_v1", summary.getString("ruleId"));
        assertEquals("out", summary.getString("direction"));
        assertEquals(7550, summary.getLong("amountMinor"));
        assertEquals("8888", summary.getString("walletLast4"));
        assertEquals("01099998888", op.getJSONObject("private").getString("walletPhone"));
    }

    @Test public void secretCodesAreBlockedAndNeverQueued() throws Exception {
        listener.onNotificationPosted(sms(MESSAGING, "NileCash", "Your OTP is 482913. Do not share it. Received 10 EGP"));
        assertEquals(0, outbox().size());
        assertEquals(1, count("blocked"));
        assertEquals("blocked:secret_code", new JSONObject(CaptureState.statusJson(app())).getString("lastReject"));
    }

    @Test public void unknownFinancialTextQueuesAPlaceholderOnlyOnceConfigured() throws Exception {
        String text = "Your wallet balance is 1,200.00 EGP";
        listener.onNotificationPosted(sms(MESSAGING, "SahelPay", text));
        assertEquals(0, outbox().size());

        CaptureState.setDevice(app(), STD_ORG, "dev@devices.example", "secret-password");
        listener.onNotificationPosted(sms(MESSAGING, "SahelPay", text + "."));
        assertEquals(1, outbox().size());
        JSONObject op = new JSONObject(outbox().get(0));
        assertTrue(op.getBoolean("stub"));
        assertEquals("sahel_pay", op.getJSONObject("summary").getString("provider"));
        assertEquals("unparsed:financial_template", op.getJSONObject("summary").getString("ruleId"));
        assertEquals(CaptureState.binding(app()), op.getString("binding"));
        assertEquals(1, count("stub"));
        assertEquals(2, count("unknown"));
    }

    @Test public void looseMatchIsTolerantAndAutoSaveRefusesIt() throws Exception {
        listener.onNotificationPosted(sms(MESSAGING, "7010", "Received 300 EGP into your account"));
        JSONObject summary = new JSONObject(outbox().get(0)).getJSONObject("summary");
        assertEquals("tolerant", summary.getString("ruleId"));
        assertEquals("review", summary.getString("confidenceBand"));
        assertEquals(30000, summary.getLong("amountMinor"));
        assertEquals("", summary.getString("refHash"));
    }

    @Test public void untrustedSendersAppsAndFloodsAreDropped() throws Exception {
        listener.onNotificationPosted(sms(MESSAGING, "Stranger", received("10.00", "1")));
        listener.onNotificationPosted(sms("com.example.chat", "NileCash", received("10.00", "2")));
        for (int i = 0; i < 30; i++) listener.onNotificationPosted(sms(MESSAGING, "Stranger", "hello " + i));
        listener.onNotificationPosted(sms(MESSAGING, "NileCash", received("10.00", "3")));
        assertEquals(0, outbox().size());
    }
}
