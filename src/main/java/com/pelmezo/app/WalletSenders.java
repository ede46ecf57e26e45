/*
 * Loads the sender allow-list asset once and answers whether a notification title is a wallet
 * sender and which group it belongs to. Matching tries the normalized form first and then the
 * trimmed lowercase form, and provider repeats that order to pick the group.
 */
package com.pelmezo.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class WalletSenders {
    /**
     * Holds uppercase-letter-and-digit forms of at least two characters. raw holds the trimmed
     * lowercase ids.
     */
    private static Set<String> normalized;
    private static Set<String> raw;
    /** Group id (provider) of each normalized and trimmed lowercase sender id. */
    private static Map<String, String> groupOf;

    private WalletSenders() {}

    /**
     * Runs only once, because normalized is set before reading. If the asset is missing or
     * malformed, the sets keep whatever was added so far, possibly nothing, and are never
     * reloaded.
     */
    private static synchronized void load(Context c) {
        if (normalized != null) return;
        normalized = new HashSet<>();
        raw = new HashSet<>();
        groupOf = new HashMap<>();
        try {
            InputStream in = c.getAssets().open("connect/trusted-senders.json");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] tmp = new byte[4096];
            int n;
            while ((n = in.read(tmp)) != -1) out.write(tmp, 0, n);
            in.close();

            JSONObject senders = new JSONObject(out.toString("UTF-8"))
                .getJSONObject("senders");
            Iterator<String> groups = senders.keys();
            while (groups.hasNext()) {
                String group = groups.next();
                JSONArray ids = senders.getJSONArray(group);
                for (int i = 0; i < ids.length(); i++) {
                    String id = ids.getString(i);
                    raw.add(id.trim().toLowerCase(Locale.US));
                    // If an id appears in two groups, the group put last wins for that key.
                    groupOf.put(id.trim().toLowerCase(Locale.US), group);
                    String norm = normalize(id);
                    groupOf.put(norm, group);
                    if (norm.length() >= 2) normalized.add(norm);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Keeps ASCII letters, uppercased, and digits, and drops every other character. For example, "
     * ab-c 12" becomes "ABC12".
     */
    private static String normalize(String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch >= 'a' && ch <= 'z') {
                out.append((char)(ch - 32));
            } else if ((ch >= 'A' && ch <= 'Z')
                    || (ch >= '0' && ch <= '9')) {
                out.append(ch);
            }
        }
        return out.toString();
    }

    static boolean isWalletSender(Context c, String sender) {
        if (sender == null) return false;
        load(c);
        String clean = sender.trim();
        String norm = normalize(clean);
        // A normalized form shorter than two characters falls through to the exact lowercase
        // match. For example, "A" matches only if "a" is listed.
        if (norm.length() >= 2 && normalized.contains(norm)) return true;
        return raw.contains(clean.toLowerCase(Locale.US));
    }

    /** The allow-list group that the sender belongs to, or null for a sender not on it. */
    static String provider(Context c, String sender) {
        // Relies on isWalletSender to have loaded the asset before groupOf is read.
        if (!isWalletSender(c, sender)) return null;
        String clean = sender.trim(), norm = normalize(clean);
        // Uses the same order as isWalletSender, so the group comes from whichever form actually
        // matched.
        String group = norm.length() >= 2 && normalized.contains(norm) ? groupOf.get(norm) : null;
        return group != null ? group : groupOf.get(clean.toLowerCase(Locale.US));
    }
}
