/*
 * Answers a contact request from its notification. The intent's action picks the accept or deny
 * endpoint, and its extras supply the request, registrant and event ids. The notification is then
 * cancelled straight away, without waiting for the server's answer.
 */
package com.melvovio.app.modules.networking.helper;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.StringUtils;

/** The Accept and Deny buttons of a contact-request notification: answers the request on the server, removes the notification. */
public class ActionReceiver extends BroadcastReceiver {

    public static final String ACCEPT = "acceptContactRequest";
    public static final String DENY = "denyContactRequest";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored: no request is sent and no notification is removed.
        if (!ACCEPT.equals(action) && !DENY.equals(action))
            return;
        new RequestBuilder(context.getApplicationContext(), ACCEPT.equals(action) ? "contacts/accept" : "contacts/deny")
                .addParam("requestid", intent.getStringExtra("requestid"))
                .addParam("registrantid", intent.getStringExtra("registrantid"))
                .addParam("eventid", intent.getStringExtra("eventid"))
                .usePost()
                .setCallback(new RequestBuilder.ResponseCallback() {
                    // A failed answer is only logged, and the notification below is removed
                    // anyway.
                    @Override
                    public void onError(String error) {
                        Log.e("ActionReceiver", "contact request not answered: " + error);
                    }
                }).execute();
        String notificationId = intent.getStringExtra("notificationid");
        // The notification id travels as a string extra and is parsed to the int the manager
        // expects. With no id, nothing is cancelled.
        if (!StringUtils.isEmpty(notificationId)) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(Integer.parseInt(notificationId));
        }
    }
}
