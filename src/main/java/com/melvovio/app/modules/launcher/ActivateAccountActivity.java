/*
 * createIntent packs an event id and three flags as extras, onCreate copies them into fields and
 * sets up the localized texts and the send button, and send() posts the address to
 * activateAccount. The server's status string picks the path. "200" shows the server's message and
 * opens the login screen with the same event id and flags. Any other status shows the message in
 * an alert, and a network error shows the connection alert instead.
 */
package com.melvovio.app.modules.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app300000914.R;

import org.json.JSONObject;

import localization.Localizer;

/**
 * Account activation (or password recovery): the user gives the e-mail address of the account and the server
 * sends the mail to set the password (activateAccount). On success the login screen opens.
 */
public class ActivateAccountActivity extends AppCompatActivity {

    /**
     * Set from the extras in onCreate before the click listener is installed, so send() and its
     * callback always see them.
     */
    private String eventId;
    private boolean passwordRecovery;
    private boolean isPincode;

    /**
     * homeButton only turns on the up arrow, passwordRecovery is sent to the server, and isPincode
     * is passed on to the login screen without being used here.
     */
    public static Intent createIntent(Context context, String eventId, boolean homeButton, boolean passwordRecovery,
                                      boolean isPincode) {
        Intent intent = new Intent(context, ActivateAccountActivity.class);
        intent.putExtra("eventid", eventId);
        intent.putExtra("homebutton", homeButton);
        intent.putExtra("passwordRecovery", passwordRecovery);
        intent.putExtra("isPincode", isPincode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activate_account);
        eventId = getIntent().getStringExtra("eventid");
        passwordRecovery = getIntent().getBooleanExtra("passwordRecovery", false);
        isPincode = getIntent().getBooleanExtra("isPincode", false);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(Localizer.getString("activation_title"));
            bar.setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra("homebutton", false));
        }
        ((TextView) findViewById(R.id.activate_intro)).setText(Localizer.getString("activation_label_intro"));
        ((EditText) findViewById(R.id.activate_email)).setHint(Localizer.getString("activation_placeholder_email"));
        Button send = findViewById(R.id.activate_send);
        send.setText(Localizer.getString("activation_action_send"));
        send.setBackgroundColor(Localizer.getColor("buttonBackgroundColor"));
        send.setTextColor(Localizer.getColor("textcolorButtons"));
        send.setOnClickListener(v -> send());
    }

    /**
     * The up arrow just closes this screen, returning to whichever activity started it.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void send() {
        String email = ((EditText) findViewById(R.id.activate_email)).getText().toString().trim();
        if (email.isEmpty()) {
            // The empty-field alert reuses the field's placeholder text as its message.
            DialogHelper.showAlert(this, false, "", Localizer.getString("activation_placeholder_email"));
            return;
        }
        // passwordrecovery goes out as the text "true" or "false". eventId is null when the
        // starting intent had no "eventid" extra.
        new RequestBuilder(this, "activateAccount")
                .addParam("login", email.toLowerCase())
                .addParam("eventid", eventId)
                .addParam("passwordrecovery", String.valueOf(passwordRecovery))
                .usePost()
                .setCallback(new RequestBuilder.ResponseCallback() {
                    @Override
                    protected void onSuccess(JSONObject answer) {
                        // The status is compared as text, and optString turns a numeric 200 into
                        // "200", so both forms match.
                        if ("200".equals(answer.optString("status"))) {
                            Toast.makeText(ActivateAccountActivity.this, answer.optString("message"), Toast.LENGTH_LONG).show();
                            Intent login = Login.createLaunchIntent(ActivateAccountActivity.this);
                            // The event id is forwarded only when one was given; otherwise the
                            // login intent has no "eventid" extra.
                            if (eventId != null) {
                                login.putExtra("eventid", eventId);
                            }
                            login.putExtra("passwordRecovery", passwordRecovery);
                            login.putExtra("isPincode", isPincode);
                            startActivity(login);
                            // Finishing here takes the form off the back stack, so going back from
                            // login does not return to it.
                            finish();
                        } else {
                            DialogHelper.showAlert(ActivateAccountActivity.this, false, "", answer.optString("message"));
                        }
                    }

                    @Override
                    public void onError(String error) {
                        // Any transport failure gets the generic connection message, because no
                        // server text is available in this case.
                        DialogHelper.showAlert(ActivateAccountActivity.this, false, "",
                                Localizer.getString("general_alert_message_please_check_your_connection"));
                    }
                }).execute();
    }
}
