/*
 * Lets a user request their event access codes by email. submitEmail checks the address locally,
 * then hands it to BackgroundTaskUtil with this activity as the TaskCallback. onStart locks the
 * screen, doInBackground posts the address to six API endpoints, and onComplete or onResult unlock
 * it. lookupAccessCodeStatus folds the endpoint replies into one result code, and onResult shows a
 * matching dialog. Only the success dialog closes the activity when dismissed.
 */
package com.melvovio.app.loopdcontainer;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.AventriEventsActivity;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.HttpPoster;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewTextUtils;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.SimpleDialog;
import com.melvovio.app.views.loopdcontainer.LoopdContainerButton;
import com.melvovio.app300000914.R;

import localization.Localizer;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoopdLostAccessCodeActivity extends AventriEventsActivity implements BackgroundTaskUtil.TaskCallback {
    private EditText emailInput;
    private LoopdContainerButton submitButton;

    /**
     * Task name passed to BackgroundTaskUtil. The callbacks receive it but do not branch on it.
     */
    private static final String TASK_SUBMIT = "Lost Access Code";
    /**
     * Result codes returned by lookupAccessCodeStatus and read by onResult. RESULT_FAIL shows no
     * message.
     */
    private static final int RESULT_FAIL = -1;
    private static final int RESULT_SUCCESS = 1;
    private static final int RESULT_ERROR_INVALID_EMAIL = 2;
    private static final int RESULT_ERROR_NOT_FOUND = 3;

    /**
     * Returns the application context, which the background lookup uses for string resources and
     * HTTP posts.
     */
    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_loopd_lost_access_code);
        setupViews();
    }

    /**
     * data is the email String that submitEmail passed to BackgroundTaskUtil.execute. The lookup
     * returns one of the RESULT_ codes as a boxed Integer, the type onResult checks for.
     */
    @Override
    public Object doInBackground(String name, Object data) {
        return lookupAccessCodeStatus((String) data);
    }

    /**
     * Undoes what onStart did: it stops the spinner, re-enables the field and lets the window take
     * touches again. onResult repeats these steps, so the screen is unlocked on either path.
     */
    @Override
    public void onComplete(String name, Object data) {
        if (submitButton != null) {
            submitButton.stopLoading();
        }
        emailInput.setEnabled(true);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the whole window ignore touches while the request runs, so the
     * button cannot be pressed again meanwhile.
     */
    @Override
    public void onStart(String name) {
        if (submitButton != null) {
            submitButton.startLoading();
        }
        emailInput.setEnabled(false);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public void onResult(String name, Object data) {
        if (submitButton != null) {
            submitButton.stopLoading();
        }
        emailInput.setEnabled(true);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // Any result that is not an Integer is ignored once the screen is unlocked.
        if (!(data instanceof Integer)) {
            return;
        }

        int result = (Integer) data;
        switch (result) {
            case RESULT_SUCCESS:
                showMessage(Localizer.getString("lostcode_label_email_sent"), true);
                break;
            case RESULT_ERROR_INVALID_EMAIL:
                showMessage(Localizer.getString("general_alert_message_provide_valid_email"), false);
                break;
            case RESULT_ERROR_NOT_FOUND:
                showMessage(Localizer.getString("lostcode_label_not_found"), false);
                break;
            case RESULT_FAIL:
            default:
                break;
        }
    }

    public void setupViews() {
        ViewTextUtils.setLocalizedText((TextView) findViewById(R.id.access_code_lost_label), "lostcode_label_lost_access_code");
        ViewTextUtils.setLocalizedHint((EditText) findViewById(R.id.access_code_lost_email_input), "lostcode_placeholder_email");
        ViewTextUtils.setLocalizedButtonText((LoopdContainerButton) findViewById(R.id.access_code_lost_submit_button), "lostcode_action_sendmail");
        emailInput = findViewById(R.id.access_code_lost_email_input);
        submitButton = findViewById(R.id.access_code_lost_submit_button);
        submitButton.setContentDescription(Localizer.getString("lostcode_action_sendmail"));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitEmail();
            }
        });
    }

    private void submitEmail() {
        String email = emailInput.getText().toString();
        // An empty address, or one that fails Android's EMAIL_ADDRESS pattern, gets a toast and no
        // request at all.
        if (StringUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(getApplicationContext(), Localizer.getString("general_alert_message_provide_valid_email"), Toast.LENGTH_SHORT).show();
            return;
        }
        // The activity is passed both as the context and as the callback.
        BackgroundTaskUtil.execute(this, this, TASK_SUBMIT, email);
    }

    /**
     * Every endpoint is tried, even after one succeeds, and the outcomes are ranked: any 200 wins,
     * then an invalid-email 400, then a not-found 400, else failure. For example, not-found from
     * one endpoint and 200 from another returns RESULT_SUCCESS.
     */
    private int lookupAccessCodeStatus(String email) {
        String appendUrl = "accesscode/lost";
        List<String> endpoints = new ArrayList<String>();
        endpoints.add(getContext().getResources().getString(R.string.base_api_url_eu) + appendUrl);
        endpoints.add(getContext().getResources().getString(R.string.base_api_url_syd) + appendUrl);
        endpoints.add(getContext().getResources().getString(R.string.base_api_url_us) + appendUrl);
        endpoints.add(getContext().getResources().getString(R.string.base_api_url_uat) + appendUrl);
        endpoints.add(getContext().getResources().getString(R.string.base_api_url_qa) + appendUrl);
        endpoints.add(getContext().getResources().getString(R.string.base_api_url_stage) + appendUrl);

        boolean success = false;
        boolean invalidEmail = false;
        boolean notFound = false;

        for (String endpoint : endpoints) {
            JSONObject response = postLostAccessCode(getContext(), endpoint, email);
            // A null reply, whether from being offline or from an empty or unparsable body, is
            // skipped.
            if (response == null) {
                continue;
            }
            String httpstatus = response.optString("httpstatus", "");
            if ("200".equals(httpstatus)) {
                success = true;
                continue;
            }
            // Only these two exact error messages are recognised. A 400 with any other text, or
            // any other status, leaves the flags unchanged.
            if ("400".equals(httpstatus)) {
                String error = response.optString("error", "");
                if (StringUtils.isEmpty(error)) {
                    continue;
                }
                if ("Parameter not set".equals(error)) {
                    invalidEmail = true;
                    continue;
                }
                if ("No events with accesscode for this e-mail address found.".equals(error)) {
                    notFound = true;
                    continue;
                }
            }
        }

        if (success) {
            return RESULT_SUCCESS;
        }
        if (invalidEmail) {
            return RESULT_ERROR_INVALID_EMAIL;
        }
        if (notFound) {
            return RESULT_ERROR_NOT_FOUND;
        }
        return RESULT_FAIL;
    }

    private JSONObject postLostAccessCode(Context context, String url, String email) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("email", email));
        // When offline, no request is made and the response stays null.
        String response = NetworkUtils.isOnline() ? HttpPoster.post(url, nameValuePairs, context) : null;
        Log.d("Lost Access Code", "Lost Access code response : " + response);

        JSONObject jsonObject = null;
        // Parse failures are logged and also leave the result null.
        try {
            if (!StringUtils.isEmpty(response)) {
                jsonObject = new JSONObject(response);
            }
        } catch (Exception ex) {
            Log.d("Lost Access Code", "Error while getting lost access code response : " + ex.getMessage());
        }
        return jsonObject;
    }

    /**
     * The success dialog finishes the activity when its button is pressed. Error dialogs only
     * close, leaving the form open for another try.
     */
    private void showMessage(String message, final boolean finishOnDismiss) {
        SimpleDialog.ButtonListener buttonListener = new SimpleDialog.ButtonListener() {
            @Override
            public void onButtonClick(View view, SimpleDialog dialog) {
                dialog.dismiss();
                if (finishOnDismiss) {
                    finish();
                }
            }
        };

        DialogHelper.showAlert(this, false, "", message, Localizer.getString("general_alert_button_ok"), buttonListener);
    }
}
