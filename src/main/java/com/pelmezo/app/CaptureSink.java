package com.pelmezo.app;

import android.content.Context;

import com.pelmezo.app.store.PendingStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moves a parsed financial event into the durable outbox.
 */
final class CaptureSink {
    private CaptureSink() {}

    /**
     * A null or unparseable result counts as unknown with a "bridge:" reject. A non-null
     * providedLast4 is checked against the wallet last four parsed from the message.
     */
    static void handle(Context context, String deliveryId, String resultJson, String sender, String providedLast4) {
        if (resultJson == null) { CaptureState.bump(context, "unknown"); CaptureState.recordReject(context, "bridge:no_result"); return; }
        JSONObject result;
        try { result = new JSONObject(resultJson); }
        catch (JSONException ignored) { CaptureState.bump(context, "unknown"); CaptureState.recordReject(context, "bridge:bad_json"); return; }
        try {
        String status = result.optString("status"), reason = result.optString("reason");
        if ("blocked".equals(status)) { CaptureState.bump(context, "blocked"); CaptureState.recordReject(context, "blocked:" + reason); return; }
        if (!"parsed".equals(status)) {
            CaptureState.bump(context, "unknown"); CaptureState.recordReject(context, status + ":" + reason);
            String provider = result.optString("reviewProvider");
            // A placeholder is queued only for an unknown financial template from a wallet sender
            // whose provider id is 1–40 lowercase letters or underscores.
            if ("unknown".equals(status) && "financial_template".equals(reason)
                && WalletSenders.isWalletSender(context, sender) && provider.matches("[a-z_]{1,40}")) {
                stub(context, deliveryId, provider);
            }
            return;
        }
        CaptureState.markCaptured(context);
        String key = result.optString("key");
        JSONObject summary = result.optJSONObject("summary"), priv = result.optJSONObject("private");
        // On mismatch, an empty or "null" parsed value takes providedLast4 and a differing one is
        // cleared. Confidence is capped at 89 and band "high" becomes "review": parsed "1234" with
        // provided "5678" and confidence 95 gives null and 89.
        if (summary != null && providedLast4 != null) {
            String parsedLast4 = summary.optString("walletLast4", "");
            if (!providedLast4.equals(parsedLast4)) {
                summary.put("walletLast4", parsedLast4.isEmpty() || "null".equals(parsedLast4) ? providedLast4 : JSONObject.NULL);
                summary.put("confidence", Math.min(summary.optDouble("confidence", 0), 89));
                if ("high".equals(summary.optString("confidenceBand"))) summary.put("confidenceBand", "review");
            }
        }
        // On false only "duplicates" is bumped and no sync is scheduled.
        if (!PendingStore.appendIfNew(
            context,
            deliveryId,
            key,
            summary == null ? "{}" : summary.toString(),
            priv == null ? "{}" : priv.toString()
        )) {
            CaptureState.bump(context, "duplicates");
            return;
        }
        CaptureState.bump(context, "captured");
        CaptureState.bump(context, "queued");
        // Parsed entries are queued even when unconfigured; sync waits until the device is
        // configured.
        if (CaptureState.configured(context)) ConnectClient.syncSoon(context);
        } catch (Exception e) { /* failures are ignored */ }
    }

    /** Queues a placeholder entry with only provider and fixed fields; no message text. */
    private static void stub(Context context, String deliveryId, String provider) {
        try {
            // Unlike parsed entries, placeholders are not queued at all before the device is
            // configured.
            if (!CaptureState.configured(context)) return;
            String key = UUID.randomUUID().toString().replace("-", "");
            JSONObject summary = new JSONObject()
                .put("provider", provider).put("kind", "unknown").put("direction", "none")
                .put("amountMinor", 0).put("receivedAt", now()).put("confidence", 0)
                .put("confidenceBand", "low").put("ruleId", "unparsed:financial_template");
            if (PendingStore.appendIfNew(context, deliveryId, key, summary.toString(), "{}")) {
                CaptureState.bump(context, "stub"); CaptureState.bump(context, "queued");
                ConnectClient.syncSoon(context);
            }
        } catch (Exception ignored) {}
    }

    static String now() {
        // Locale.US keeps ASCII digits; with the UTC zone set, the literal 'Z' is correct.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
