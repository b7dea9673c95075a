package com.melvovio.app.loopdcontainer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melvovio.app.EventSplashScreen;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.SimpleDialog;
import com.melvovio.app300000914.R;

import database.DataStore;
import localization.Localizer;
import session.SessionManager;

/**
 * Opens a container event: shows the splash while EventSplashScreen loads the event and opens its
 * home, then closes. When the event's app wants a login, a failed load goes on to that login for the event;
 * otherwise it shows its message and closes on OK.
 */
public class LoopdSplashActivity extends TCActivity {
    /** Set when the event was picked on the event timeline. */
    public static final String EXTRA_FROM_TIMELINE = "fromTimeline";

    private static final int REQUEST_LOAD_EVENT = 999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.splash);
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            String eventId = getIntent().getStringExtra("eventid");
            // An event loaded before knows its app; otherwise the app set by the access code is used.
            String appId = DataStore.findItem("events", "id", eventId).getOrDefault("appid", Logger.appId);
            startActivityForResult(EventSplashScreen.createIntent(this, appId, eventId, null, null), REQUEST_LOAD_EVENT);
        }
    }

    /** EventSplashScreen answers 1112 (opened) or 1113 with a message in EXTRA_RESULT. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_LOAD_EVENT) {
            return;
        }
        if (data != null && data.getIntExtra("EXTRA_RESULT", -1) == 1113) {
            if ("loginenabled".equals(SessionManager.getLoginMode(this))) {
                // the event's app wants a login: its login for the event opens the event's home after it
                startActivity(Login.createLaunchIntent(this).putExtra("eventid", getIntent().getStringExtra("eventid")));
                finish();
                return;
            }
            DialogHelper.showAlert(this, false, "", data.getStringExtra("EXTRA_MESSAGE"), Localizer.getString("general_alert_button_ok"),
                    new SimpleDialog.ButtonListener() {
                        @Override
                        public void onButtonClick(View view, SimpleDialog dialog) {
                            dialog.dismiss();
                            finish();
                        }
                    });
        } else {
            finish();
        }
    }
}
