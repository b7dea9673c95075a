package com.melvovio.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvovio.app.utils.NetworkUtils;

import sync.ChatSync;

/** Connectivity changes: when the device is back online, chat messages missed meanwhile are fetched. */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (!NetworkUtils.isOnline(context))
            return;
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ChatSync.syncMessages(app);
            }
        }).start();
    }
}
