package com.pelmezo.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

/** One default-network callback a process (its application): a network coming up starts a sync. */
final class NetworkMonitor {
    private static Context registeredFor;

    private NetworkMonitor() {}

    static synchronized void registerOnce(Context context) {
        Context app = context.getApplicationContext();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null || registeredFor == app) return;
        registeredFor = app;
        manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                ConnectClient.syncSoon(app);
            }
        });
    }
}
