package com.pelmezo.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/** Loads and caches the Firebase configuration bundled in assets. */
final class FirebaseConfig {
    /**
     * Separate caches for the two projects. A failed load caches an empty object, so the asset is
     * read at most once per process.
     */
    private static JSONObject cfg;
    private static JSONObject walletCfg;

    private FirebaseConfig() {}

    private static synchronized JSONObject load(Context context, boolean walletQr) {
        JSONObject existing = walletQr ? walletCfg : cfg;
        if (existing != null) return existing;
        JSONObject result = new JSONObject();
        try {
            String asset = walletQr ? "connect/wallet-qr-firebase.json"
                : "connect/firebase-config.json";
            try (InputStream input = context.getAssets().open(asset);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1;) {
                    output.write(buffer, 0, read);
                }
                result = new JSONObject(output.toString("UTF-8"));
            }
        } catch (Exception ignored) {}
        if (walletQr) walletCfg = result; else cfg = result;
        return result;
    }

    static String projectId(Context context) {
        return projectId(context, CaptureState.walletQr(context));
    }

    static String apiKey(Context context) {
        return apiKey(context, CaptureState.walletQr(context));
    }

    static String projectId(Context context, boolean walletQr) {
        return real(context, walletQr, "projectId");
    }

    static String apiKey(Context context, boolean walletQr) {
        return real(context, walletQr, "apiKey");
    }

    /** Returns the field only when all required values are present and not placeholders. */
    private static String real(Context context, boolean walletQr, String name) {
        JSONObject values = load(context, walletQr);
        // All of projectId, apiKey and appId must be non-empty and free of "YOUR_" placeholders;
        // otherwise null is returned for any requested field.
        for (String field : new String[]{"projectId", "apiKey", "appId"}) {
            String value = values.optString(field);
            if (value.isEmpty() || value.contains("YOUR_")) return null;
        }
        return values.optString(name);
    }
}
