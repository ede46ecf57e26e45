/*
 * Turns notifications posted by a fixed set of SMS apps into parsed wallet transactions for
 * CaptureSink. The connect and disconnect callbacks keep capture state, network monitoring, sync
 * and update checks in step with the system's binding of the listener. Each post passes the
 * filters in handle in order; rateOk is consulted only after the cheaper package and flag checks.
 */
package com.pelmezo.app;

import android.app.Notification;
import android.content.ComponentName;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads wallet SMS from the notifications of known SMS
 * apps.
 *
 *   1. only a small set of known SMS apps is read;
 *   2. our own posts, group summaries and ongoing
 *      posts are ignored, and at most 30 posts a
 *      minute are handled;
 *   3. a wallet-sender allow-list must match the title;
 *   4. the body is handed to the parser, and only its
 *      result is passed on to the capture sink.
 */
public class WalletNotificationListener extends NotificationListenerService {
    private static final int MAX_TEXT = 1000;
    private static final int MAX_PER_MINUTE = 30;
    /**
     * These are exact package names; a post from any other package returns before the rate limit
     * is touched.
     */
    private static final Set<String> ALLOWED = new HashSet<>(Arrays.asList(
        "com.google.android.apps.messaging",
        "com.samsung.android.messaging",
        "com.android.messaging",
        "com.android.mms",
        "com.oneplus.mms",
        "com.miui.smsextra"
    ));
    /**
     * Holds the timestamps of posts accepted in the last minute, oldest first.
     */
    private final ArrayDeque<Long> recent = new ArrayDeque<>();

    @Override public void onListenerConnected() {
        CaptureState.markConnected(this);
        CaptureNotice.standing(this);
        NetworkMonitor.registerOnce(this);
        ConnectClient.syncSoon(this);
        // Check for updates in the background.
        new Thread(() -> UpdateChecker.check(this, false), "connect-update-check").start();
    }

    @Override public void onListenerDisconnected() {
        CaptureState.markDisconnected(this);
        // On Android N and above, the listener asks to be bound again after disconnecting. A
        // failure is ignored, leaving it disconnected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                requestRebind(new ComponentName(this, WalletNotificationListener.class));
            } catch (Exception ignored) {}
        }
    }

    @Override public void onNotificationPosted(StatusBarNotification sbn) {
        // Swallowing exceptions means a malformed notification only drops that one post.
        try { handle(sbn); } catch (Exception ignored) {}
    }

    private void handle(StatusBarNotification sbn) {
        if (sbn == null) return;
        if (getPackageName().equals(sbn.getPackageName())) return;
        if (!ALLOWED.contains(sbn.getPackageName())) return;

        Notification n = sbn.getNotification();
        if (n == null) return;
        if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return;
        // Because of short-circuiting, ongoing posts never reach rateOk, so they are not counted
        // toward the limit.
        if (sbn.isOngoing() || !rateOk()) return;

        Bundle e = n.extras;
        if (e == null) return;

        CharSequence titleCs = e.getCharSequence(Notification.EXTRA_TITLE);
        String sender = titleCs == null ? "" : titleCs.toString();
        if (!WalletSenders.isWalletSender(this, sender)) return;

        // The body is taken from the big text first, then the plain text, and finally only the
        // first of the inbox-style lines.
        CharSequence bodyCs = e.getCharSequence(Notification.EXTRA_BIG_TEXT);
        if (bodyCs == null) {
            bodyCs = e.getCharSequence(Notification.EXTRA_TEXT);
        }
        if (bodyCs == null) {
            CharSequence[] lines = e.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            if (lines != null && lines.length > 0) bodyCs = lines[0];
        }
        if (bodyCs == null) return;
        // Empty bodies and bodies over 1000 characters are dropped, not truncated.
        if (bodyCs.length() == 0 || bodyCs.length() > MAX_TEXT) return;

        String body = bodyCs.toString();
        // The binding is read before parsing, and the callback uses that value.
        String binding = CaptureState.binding(this);

        ParseBridge.get().parse(this, body, "", sender,
            tx -> CaptureSink.handle(this, binding, tx, sender, null));
    }

    /**
     * A sliding 60,000 ms window. With 30 posts accepted in the last minute, the 31st returns
     * false and is not recorded, so it does not extend the window.
     */
    private boolean rateOk() {
        long now = System.currentTimeMillis();
        while (!recent.isEmpty() && now - recent.peekFirst() > 60_000L) {
            recent.pollFirst();
        }
        if (recent.size() >= MAX_PER_MINUTE) return false;
        recent.addLast(now);
        return true;
    }
}
