package com.pelmezo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The tap on the "update ready" notice: hands the verified download to the installer. */
public class InstallApkReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        UpdateInstaller.launch(context);
    }
}
