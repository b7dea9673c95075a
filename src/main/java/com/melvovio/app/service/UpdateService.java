package com.melvovio.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.RequestBuilder;

import org.apache.http.NameValuePair;

import java.util.List;

import database.DataStore;
import session.SessionManager;

/**
 * Start-up load: fetches the app record (getApp, with the stored login when there is one) into the local store,
 * then sends the "<package>.update" broadcast Splash waits for: startnext (go on), activate (+ eventId,
 * passwordRecovery), passwordRecovery (+ eventid), or no flag (log in).
 */
public class UpdateService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            Intent update = new Intent(getPackageName() + ".update");
            update.setPackage(getPackageName());
            try {
                List<NameValuePair> params = SessionManager.getUpdateParams(this, null);
                ApiClient.ApiResult result = new ApiClient(this).login(RequestBuilder.buildUrl("getApp", params, true), true);
                switch (result) {
                    case Continue:
                        update.putExtra("startnext", true);
                        break;
                    case ACTIVATION:
                    case ACTIVATION_WITH_PASSWORD_RECOVERY:
                        String eventId = EventSession.getInstance().getEventId();
                        update.putExtra("activate", true);
                        update.putExtra("eventId", eventId != null ? eventId : DataStore.getFirst("events").get("id"));
                        update.putExtra("passwordRecovery", result == ApiClient.ApiResult.ACTIVATION_WITH_PASSWORD_RECOVERY);
                        break;
                    case PASSWORD_RECOVERY:
                        update.putExtra("passwordRecovery", true);
                        update.putExtra("eventid", DataStore.getFirst("events").get("id"));
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Without an answer Splash goes on with what is stored (or shows it can't connect).
                Log.e("UpdateService", "update failed: " + e.getMessage());
                update.putExtra("startnext", true);
            }
            sendBroadcast(update);
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }
}
