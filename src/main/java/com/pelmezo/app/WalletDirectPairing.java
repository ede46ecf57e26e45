/*
 * Keeps at most one sealed request verifier in private preferences. begin creates and stores it,
 * take returns it once for the right hash within three minutes, and clear discards it. Storage
 * goes through SecretBox, so only the sealed form of the verifier and its issue time is written.
 */
package com.pelmezo.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmezo.app.store.SecretBox;

import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONObject;

/**
 * One-shot encrypted store of a random request
 * verifier. begin() returns the verifier's SHA-256;
 * take() hands the verifier back once, for a matching
 * hash, while the entry has not expired.
 */
final class WalletDirectPairing {
    private static final String KEY = "sealed-request";
    /**
     * 180,000 ms, or three minutes.
     */
    private static final long TTL = 180_000L;

    private WalletDirectPairing() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(
                "wallet-qr-direct",
                Context.MODE_PRIVATE
        );
    }

    /**
     * Overwrites any earlier entry, so only the most recent verifier can be taken.
     */
    static synchronized String begin(Context c)
            throws Exception {
        byte[] source = new byte[32];
        new SecureRandom().nextBytes(source);
        StringBuilder hex = new StringBuilder(64);
        // The mask makes negative bytes print as two hex digits, so -1 gives "ff", and 32 bytes
        // always give 64 characters.
        for (byte value : source) {
            hex.append(String.format(
                    Locale.ROOT,
                    "%02x",
                    value & 0xff
            ));
        }
        String request = hex.toString();
        JSONObject valueObject = new JSONObject()
                .put("v", request)
                .put(
                        "issued",
                        System.currentTimeMillis()
                );
        boolean saved = prefs(c)
                .edit()
                .putString(
                        KEY,
                        SecretBox.seal(
                                c,
                                valueObject.toString()
                        )
                )
                .commit();
        // Fail unless the verifier was durably stored.
        if (!saved) {
            throw new IllegalStateException(
                    "request_not_saved"
            );
        }
        // The caller receives only the hash; the verifier itself stays in the sealed store until
        // take.
        return ConnectClient.sha256(request);
    }

    /**
     * Returns null for a malformed hash, a missing or expired entry, or a mismatch. Exceptions
     * from SecretBox.open or from parsing the JSON propagate to the caller.
     */
    static synchronized String take(
            Context c,
            String expectedHash
    ) throws Exception {
        if (expectedHash == null
                || !expectedHash.matches("[0-9a-f]{64}")) {
            return null;
        }
        SharedPreferences store = prefs(c);
        String sealed = store.getString(KEY, null);
        if (sealed == null) return null;
        JSONObject valueObject = new JSONObject(
                SecretBox.open(c, sealed)
        );
        long age = System.currentTimeMillis()
                - valueObject.getLong("issued");
        String request = valueObject.getString("v");
        // A negative age, from a clock moved backwards, also counts as expired. For example, an
        // age of 179,999 ms passes, while 180,000 ms deletes the entry and returns null.
        if (age < 0 || age >= TTL) {
            clear(c);
            return null;
        }
        // A wrong hash leaves the entry in place, so a later call with the right hash can still
        // take it.
        if (!request.matches("[0-9a-f]{64}")
                || !ConnectClient.sha256(request)
                .equals(expectedHash)) {
            return null;
        }
        // Remove the verifier so it can be taken only once.
        return store.edit()
                .remove(KEY)
                .commit() ? request : null;
    }

    static synchronized void clear(Context c) {
        prefs(c).edit().remove(KEY).commit();
    }
}
