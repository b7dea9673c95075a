/*
 * Checks the alarm's action and that it carries a target intent, then passes its id, title,
 * message, target and icon to NotificationHelper.showNotification.
 */
package com.melvovio.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Shows the notification an alarm of NotificationHelper.scheduleAlarm carries. */
public class AlarmBroadcastReceiver extends BroadcastReceiver {

    /**
     * Intents with any other action are ignored.
     */
    public static final String ACTION_NOTIFY = "com.melvovio.app.action.notify";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_NOTIFY.equals(intent.getAction()))
            return;
        Intent target = intent.getParcelableExtra("intent");
        if (target == null)
            return;
        // The id arrives as a string extra and is parsed to an int. A missing icon extra gives 0.
        NotificationHelper.showNotification(context, Integer.parseInt(intent.getStringExtra("id")),
                intent.getStringExtra("title"), intent.getStringExtra("message"), target,
                intent.getIntExtra("icon", 0));
    }
}
