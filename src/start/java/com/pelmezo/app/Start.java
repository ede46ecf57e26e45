package com.pelmezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;

/**
 * The app's start here: runs it in its host, Robolectric, with the stand-ins of stubs/ up, opens
 * NotificationAccessActivity, then does the phone's and its user's part, one command a line from
 * standard input (see README), printing what the app started after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String SMS_APP = "com.google.android.apps.messaging";
    private Application app;
    private ActivityController<NotificationAccessActivity> screen;
    private WalletNotificationListener listener;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void session() throws Exception {
        stubs.ShopServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        show(new Intent(app, NotificationAccessActivity.class).setAction(Intent.ACTION_MAIN));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        System.out.println("ready; commands: show, tap ID [ROW], open URL, access on|off, grant notifications|install,"
            + " sms SENDER | TEXT, wait SECONDS, job, network, notifications, tapnote ID, quit");
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                command(words[0], rest);
            } catch (Exception failure) {
                System.out.println("! " + failure);
            }
            settle(40);
            printStarted();
            System.out.println("> " + words[0] + " done");
        }
    }

    private void command(String name, String rest) throws Exception {
        switch (name) {
            case "show": printScreen(); break;
            case "tap": tap(rest.split("\\s+")); break;
            case "open": show(new Intent(Intent.ACTION_VIEW, Uri.parse(rest))); break;
            case "access": access("on".equals(rest)); break;
            case "grant":
                if ("install".equals(rest)) shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                else shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
                break;
            case "sms": sms(rest); break;
            case "wait":
                for (int i = 0; i < Integer.parseInt(rest); i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                    settle(5);
                }
                break;
            case "job": job(); break;
            case "network":
                ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                    callback.onAvailable(ShadowNetwork.newInstance(1));
                }
                break;
            case "notifications":
                for (Notification n : shadowOf(notices()).getAllNotifications()) {
                    System.out.println("notice " + idOf(n) + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
                break;
            case "tapnote":
                Notification note = shadowOf(notices()).getNotification(Integer.parseInt(rest));
                note.contentIntent.send();
                break;
            default: System.out.println("! unknown command " + name);
        }
    }

    private NotificationManager notices() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private int idOf(Notification n) {
        for (StatusBarNotification posted : notices().getActiveNotifications()) {
            if (posted.getNotification() == n) return posted.getId();
        }
        return -1;
    }

    /** Opens the intent on the screen: a new launch, or a new intent for the open screen. */
    private void show(Intent intent) {
        if (screen == null) screen = Robolectric.buildActivity(NotificationAccessActivity.class, intent).setup();
        else screen.newIntent(intent).resume();
    }

    private void tap(String[] args) {
        Activity activity = screen.get();
        int id = activity.getResources().getIdentifier(args[0], "id", activity.getPackageName());
        View root = activity.findViewById(android.R.id.content);
        if (args.length > 1) root = ((ViewGroup) activity.findViewById(R.id.inbox)).getChildAt(Integer.parseInt(args[1]));
        View view = root == null ? null : root.findViewById(id);
        if (view == null) System.out.println("! no view " + String.join(" ", args));
        else view.performClick();
    }

    private void access(boolean on) {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
            on ? new ComponentName(app, WalletNotificationListener.class).flattenToString() : "");
        if (on && listener == null) {
            listener = Robolectric.buildService(WalletNotificationListener.class).create().get();
            listener.onListenerConnected();
        } else if (!on && listener != null) {
            listener.onListenerDisconnected();
            listener = null;
        }
    }

    private void sms(String rest) {
        String[] parts = rest.split("\\|", 2);
        if (listener == null || parts.length < 2) {
            System.out.println("! needs notification access on, and SENDER | TEXT");
            return;
        }
        Bundle extras = new Bundle();
        extras.putCharSequence(Notification.EXTRA_TITLE, parts[0].trim());
        extras.putCharSequence(Notification.EXTRA_TEXT, parts[1].trim());
        Notification n = new Notification.Builder(app, "sms").setExtras(extras).build();
        listener.onNotificationPosted(new StatusBarNotification(SMS_APP, SMS_APP, parts[1].hashCode(), null,
            Process.myUid(), 0, 0, n, Process.myUserHandle(), System.currentTimeMillis()));
    }

    /** Runs the pending sync job the way the system would, and reports whether it asked to run again. */
    private void job() {
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobs.getPendingJob(SyncJobService.JOB_ID) == null) {
            System.out.println("no job pending");
            return;
        }
        jobs.cancel(SyncJobService.JOB_ID);
        SyncJobService service = Robolectric.buildService(SyncJobService.class).create().get();
        service.onStartJob(null);
        for (int i = 0; i < 3000 && !shadowOf(service).getIsJobFinished(); i++) settle(1);
        System.out.println("job finished, reschedule " + shadowOf(service).getIsRescheduleNeeded());
    }

    /** Lets the main looper and the app's background threads run for a while. */
    private static void settle(int rounds) {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException stop) {
                return;
            }
        }
    }

    private void printScreen() {
        print(screen.get().findViewById(android.R.id.content), "");
    }

    private void print(View view, String row) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getId() == R.id.inbox) {
            ViewGroup rows = (ViewGroup) view;
            for (int i = 0; i < rows.getChildCount(); i++) print(rows.getChildAt(i), " " + i);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), row);
        } else if (view instanceof TextView && view.getId() != View.NO_ID) {
            System.out.println("[" + view.getResources().getResourceEntryName(view.getId()) + row + "] "
                + ((TextView) view).getText());
        }
    }

    /** What the app started: its own screen is opened; anything else is named with its address. */
    private void printStarted() {
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null;) {
            ComponentName component = started.getComponent();
            if (component != null && component.getClassName().equals(NotificationAccessActivity.class.getName())) {
                System.out.println("started: the app's screen");
                show(started);
            } else {
                System.out.println("started: " + started.getAction() + (started.getData() == null ? "" : " " + started.getData())
                    + (started.getType() == null ? "" : " " + started.getType()));
            }
        }
    }
}
