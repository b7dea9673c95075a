package com.melvovio.app.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvovio.app.utils.PushUtil;

/**
 * The app's entry for push delivery: an incoming push, its data as the Intent's
 * extras, goes to PushUtil.onPushReceived; a new token (extra "token") to PushUtil.receiveToken.
 */
public class PushReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE = "com.melvovio.app.push.RECEIVE";
    public static final String ACTION_NEW_TOKEN = "com.melvovio.app.push.NEW_TOKEN";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_RECEIVE.equals(intent.getAction()))
            PushUtil.onPushReceived(context, intent);
        else if (ACTION_NEW_TOKEN.equals(intent.getAction()))
            new PushUtil().receiveToken(intent.getStringExtra("token"));
    }
}
