package com.pelmezo.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

/** Optional service-status and stuck-queue notices. */
final class CaptureNotice {
    static final String CHANNEL = "captures";
    static final String ARRIVAL_CHANNEL = "capture_arrivals";
    private static final String PREFS = "connect-notify";
    private static final String FAIL_AT = "fail_notice_at";
    private static final int ID_STANDING = 71000;
    private static final int ID_FAIL = 71001;
    private static final int ID_ARRIVAL = 71002;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, so at most one stuck-queue notice a day.
     */
    private static final long FAIL_EVERY_MS = 24 * 60 * 60 * 1000L;

    private CaptureNotice() {
    }

    /**
     * Needs app-level permission and an unblocked status channel; a channel not yet created counts
     * as unblocked.
     */
    static boolean allowed(Context context) {
        return appAllowed(context) && !channelBlocked(context);
    }

    private static boolean appAllowed(Context context) {
        // From API 33 the runtime POST_NOTIFICATIONS grant is checked before the app-wide switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    static boolean arrivalAllowed(Context context) {
        return appAllowed(context) && !blocked(context, ARRIVAL_CHANNEL);
    }

    static boolean channelBlocked(Context context) {
        return blocked(context, CHANNEL);
    }

    /**
     * Channels exist only from API 26, so older devices are never blocked per channel. Only
     * IMPORTANCE_NONE counts as blocked; a missing channel does not.
     */
    private static boolean blocked(Context context, String id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager == null ? null : manager.getNotificationChannel(id);
        return channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Returns early when the channel exists, so settings the user changed on it are kept. The
     * channel is low importance, silent, without vibration or badge.
     */
    static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || manager.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL,
            context.getString(R.string.notice_channel),
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription(context.getString(R.string.notice_channel_desc));
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
    }

    /**
     * Posted only while a capture path (listener or SMS) is active. The fixed id 71000 replaces an
     * earlier standing notice instead of adding another.
     */
    static void standing(Context context) {
        try {
            if (!allowed(context)) return;
            if (!CaptureState.listenerEnabled(context) && !CaptureState.smsGranted(context)) return;
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            ensureChannel(context);
            Notification note = builder(context)
                .setSmallIcon(R.drawable.ic_stat_wallet)
                .setContentTitle(context.getString(R.string.notice_standing_title))
                .setContentText(context.getString(R.string.notice_standing_text))
                .setContentIntent(openSetup(context))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build();
            manager.notify(ID_STANDING, note);
        } catch (Exception ignored) {
            // Notification permission/channel state can change at any moment.
        }
    }

    static void clearStanding(Context context) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.cancel(ID_STANDING);
        } catch (Exception ignored) {
            // No authority or already removed.
        }
    }

    /**
     * No-op for zero or negative counts. The time is saved before posting, so a failure after it
     * still suppresses the notice for a day.
     */
    static void syncStuck(Context context, int failedCount) {
        try {
            if (failedCount <= 0 || !allowed(context)) return;
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            // With nothing stored the difference from 0 is large and the notice goes out. If the
            // clock moves back, the negative difference keeps it suppressed.
            if (now - prefs.getLong(FAIL_AT, 0) < FAIL_EVERY_MS) return;
            prefs.edit().putLong(FAIL_AT, now).apply();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            ensureChannel(context);
            Notification note = builder(context)
                .setSmallIcon(R.drawable.ic_stat_wallet)
                .setContentTitle(context.getString(R.string.notice_fail_title))
                .setContentText(context.getString(R.string.notice_fail_text, failedCount))
                .setContentIntent(openSetup(context))
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build();
            manager.notify(ID_FAIL, note);
        } catch (Exception ignored) {
            // Never break capture ingestion for an optional notice.
        }
    }

    /** Notice that a capture has arrived; opens the inbox. */
    static void arrived(Context context) {
        // Only the app-level check here; the arrival channel's own block state is read below,
        // after it is created if missing.
        try {
            if (!appAllowed(context)) return;
            NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Unlike the status channel, this one uses default importance; a user-blocked
                // channel suppresses the notice.
                NotificationChannel existing = manager.getNotificationChannel(ARRIVAL_CHANNEL);
                if (existing == null) {
                    NotificationChannel ch = new NotificationChannel(
                        ARRIVAL_CHANNEL,
                        context.getString(R.string.notice_arrival_channel),
                        NotificationManager.IMPORTANCE_DEFAULT
                    );
                    ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    manager.createNotificationChannel(ch);
                } else if (existing.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    return;
                }
            }
            // Request code 71002 differs from openSetup's 1, so FLAG_UPDATE_CURRENT never
            // overwrites the other notices' PendingIntent.
            PendingIntent open = PendingIntent.getActivity(context, ID_ARRIVAL,
                NotificationAccessActivity.inboxIntent(context)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Below API 26 there is no channel importance, so sound is set on the notification to
            // match the default-importance channel.
            Notification note = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, ARRIVAL_CHANNEL)
                : new Notification.Builder(context).setDefaults(Notification.DEFAULT_SOUND))
                .setSmallIcon(R.drawable.ic_stat_wallet)
                .setContentTitle(context.getString(R.string.notice_arrival_title))
                .setContentText(context.getString(R.string.notice_arrival_text))
                .setContentIntent(open)
                .setAutoCancel(true)
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build();
            manager.notify(ID_ARRIVAL, note);
        } catch (Exception ignored) {
            // An optional notice must never interrupt the ingestion that triggered it.
        }
    }

    /** Removes the standing, stuck-queue and arrival notices. */
    static void clearAll(Context context) {
        // clearStanding has its own try, so a failure there does not skip cancelling the other
        // two.
        clearStanding(context);
        try {
            NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(ID_FAIL);
                manager.cancel(ID_ARRIVAL);
            }
        } catch (Exception ignored) {
            // No authority or already removed.
        }
    }

    /**
     * Standing and stuck-queue notices share this request code 1 and thus one PendingIntent.
     * FLAG_IMMUTABLE is required when targeting API 31 and later.
     */
    private static PendingIntent openSetup(Context context) {
        return PendingIntent.getActivity(
            context,
            1,
            new Intent(context, NotificationAccessActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Always the status channel; arrival notices build their own on the arrival channel.
     */
    private static Notification.Builder builder(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(context, CHANNEL)
            : new Notification.Builder(context);
    }
}
