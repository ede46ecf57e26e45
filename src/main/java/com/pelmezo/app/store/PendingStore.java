package com.pelmezo.app.store;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The durable outbox: one JSON line per queued operation in the app's private files, holding id,
 * binding, key, summary and private as objects, and stub for placeholders.
 */
public final class PendingStore {
    private static final String FILE = "pending-ops.jsonl";

    public enum ExcludeResult { EXCLUDED, NOT_FOUND, FAILED }

    private PendingStore() {}

    private static File file(Context context) {
        return new File(context.getFilesDir(), FILE);
    }

    /** Queues the operation unless one with the same key is already queued. */
    public static synchronized boolean appendIfNew(Context context, String binding, String key,
                                                   String summaryJson, String privateJson) throws Exception {
        for (String line : list(context)) {
            if (key.equals(new JSONObject(line).optString("key"))) return false;
        }
        JSONObject summary = new JSONObject(summaryJson);
        JSONObject op = new JSONObject()
            .put("id", UUID.randomUUID().toString().replace("-", ""))
            .put("binding", binding == null ? "" : binding)
            .put("key", key)
            .put("summary", summary)
            .put("private", new JSONObject(privateJson))
            .put("stub", summary.optString("ruleId").startsWith("unparsed:"));
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file(context), true), StandardCharsets.UTF_8)) {
            out.write(op.toString() + "\n");
        }
        return true;
    }

    /** The queued operations, oldest first, as JSON lines. */
    public static synchronized List<String> list(Context context) throws IOException {
        List<String> lines = new ArrayList<>();
        File file = file(context);
        if (!file.isFile()) return lines;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null;) {
                if (!line.trim().isEmpty()) lines.add(line);
            }
        }
        return lines;
    }

    public static int count(Context context) throws IOException {
        return list(context).size();
    }

    public static synchronized boolean hasBinding(Context context, String binding) throws Exception {
        for (String line : list(context)) {
            if (binding.equals(new JSONObject(line).optString("binding"))) return true;
        }
        return false;
    }

    public static synchronized void remove(Context context, String id) throws Exception {
        drop(context, null, id);
    }

    /** Removes the operation only when it belongs to binding. */
    public static synchronized ExcludeResult exclude(Context context, String binding, String id) {
        try {
            return drop(context, binding, id) ? ExcludeResult.EXCLUDED : ExcludeResult.NOT_FOUND;
        } catch (Exception failure) {
            return ExcludeResult.FAILED;
        }
    }

    /** Rewrites the file without the matching line through a temporary file. */
    private static boolean drop(Context context, String binding, String id) throws Exception {
        StringBuilder kept = new StringBuilder();
        boolean found = false;
        for (String line : list(context)) {
            JSONObject op = new JSONObject(line);
            if (id.equals(op.optString("id")) && (binding == null || binding.equals(op.optString("binding")))) {
                found = true;
            } else {
                kept.append(line).append('\n');
            }
        }
        if (!found) return false;
        File tmp = new File(context.getFilesDir(), FILE + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(kept.toString().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        if (!tmp.renameTo(file(context))) throw new IOException("outbox_not_saved");
        return true;
    }
}
