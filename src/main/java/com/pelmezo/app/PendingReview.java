package com.pelmezo.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmezo.app.store.PendingStore;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The inbox: the current binding's queued operations with the last outcome of each. */
final class PendingReview {
    private static final String PREFS = "pending-review";

    private PendingReview() {}

    /** The id form that PendingStore makes. */
    static boolean validId(String id) {
        return id != null && id.matches("[0-9a-f]{32}");
    }

    static JSONObject find(List<String> lines, String binding, String id) throws Exception {
        for (String line : lines) {
            JSONObject op = new JSONObject(line);
            if (id.equals(op.optString("id")) && binding.equals(op.optString("binding"))) return op;
        }
        return null;
    }

    /** Keeps the operation's last outcome; "sent" ends its record. */
    static void record(Context context, String id, String reason, long at) throws Exception {
        SharedPreferences.Editor edit = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if ("sent".equals(reason)) edit.remove(id);
        else edit.putString(id, new JSONObject().put("reason", reason).put("at", at).toString());
        edit.apply();
    }

    static JSONObject snapshot(Context context, int limit, boolean running) {
        JSONObject out = new JSONObject();
        JSONArray items = new JSONArray();
        int count = 0;
        try {
            out.put("running", running);
            String binding = CaptureState.binding(context);
            SharedPreferences records = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            for (String line : PendingStore.list(context)) {
                JSONObject op = new JSONObject(line);
                if (binding.isEmpty() || !binding.equals(op.optString("binding"))) continue;
                if (count++ >= limit) continue;
                JSONObject summary = op.optJSONObject("summary");
                if (summary == null) summary = new JSONObject();
                JSONObject last = new JSONObject(records.getString(op.optString("id"), "{}"));
                items.put(new JSONObject()
                    .put("id", op.optString("id"))
                    .put("provider", summary.optString("provider"))
                    .put("kind", summary.optString("kind"))
                    .put("direction", summary.optString("direction"))
                    .put("amountMinor", summary.optLong("amountMinor"))
                    .put("receivedAt", summary.optString("receivedAt"))
                    .put("reason", last.optString("reason"))
                    .put("reasonAt", last.optLong("at")));
            }
            out.put("items", items).put("count", count);
        } catch (Exception ignored) {
        }
        return out;
    }
}
