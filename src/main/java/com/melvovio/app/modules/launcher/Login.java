/*
 * Runs a login screen that takes either a login and password or a single pincode, hashes the
 * secret, stores the credentials and starts a splash screen for a result. Results with request
 * code 999 decide whether to open the event or home screen, show an error, or return the
 * credentials through finishWithCredentials, which may first start a fingerprint setup screen.
 * When the device and event allow it, the screen also listens for a fingerprint and, on success,
 * submits the stored login and hash if they match what is typed. The fields map, login and
 * passHash are shared by the typed and fingerprint paths, and fingerprintRetryPending carries a
 * cancelled scan over to onResume.
 */
package com.melvovio.app.modules.launcher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatEditText;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.EventSplashScreen;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.loopdcontainer.FingerprintActivity;
import com.melvovio.app.loopdcontainer.LoopdLoginActivity;
import com.melvovio.app.utils.BroadcastUtils;
import com.melvovio.app.utils.CredentialManager;
import com.melvovio.app.utils.EventLauncher;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.LauncherUtils;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.RxHelper;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.UiHelper;
import com.melvovio.app.utils.Utils;
import com.melvovio.app.utils.ViewTextUtils;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app300000914.R;

import java.util.HashMap;
import java.util.List;

import session.SessionManager;
import database.DataStore;
import localization.Localizer;
import localization.TranslationLookup;

/**
 * Screen whose result reaches the caller either through finishWithCredentials or by forwarding
 * another activity's result in onActivityResult.
 */
public class Login extends TCActivity {

    /**
     * Keyed by "name", "password" or "pincode". The request-634 path reads "name" and "password",
     * which are only created outside pincode mode; the fingerprint path reads "pincode" in pincode
     * mode.
     */
    HashMap<String, EditText> fields = new HashMap<>();
    /**
     * Parent that addInputField appends input views to, so it must be assigned in onCreate before
     * any field is added.
     */
    ViewGroup container;
    /**
     * Request code for the fingerprint setup screen; any result for it, whatever the result code,
     * re-enters finishWithCredentials.
     */
    public static int fingerprintRequestCode = 458;
    private FingerprintManager fingerprintManager;
    /**
     * Recomputed from scratch by each initFingerprint call; when true after that call, the
     * fingerprint view is shown.
     */
    private boolean fingerprintAvailable;
    /**
     * Set by submit or by a fingerprint success and read by finishWithCredentials when building
     * the result intent.
     */
    private String login;
    private String passHash;
    private FingerprintAuthCallback authCallback;
    /**
     * One-shot flag set when a scan is cancelled; onResume clears it and runs the fingerprint
     * setup again.
     */
    private boolean fingerprintRetryPending = false;

    /**
     * The session's event id wins; the "eventid" extra is only a fallback, and the result is null
     * when neither exists.
     */
    private String getEventId() {
        String eventId = EventSession.getInstance().getEventId();
        if (eventId == null) {
            Intent intent = getIntent();
            if (intent != null) {
                if (intent.hasExtra("eventid")) {
                    eventId = getIntent().getStringExtra("eventid");
                }
            }
        }
        return eventId;
    }

    /**
     * The test-build screen is chosen only for a non-null context; a null context always yields an
     * intent for this class.
     */
    public static Intent createLaunchIntent(Context context) {
        Intent intentLaunch;
        if (context != null && BroadcastUtils.isTestBuild()) {
            intentLaunch = new Intent(context, LoopdLoginActivity.class);
        } else {
            intentLaunch = new Intent(context, Login.class);
        }
        return intentLaunch;
    }

    private void hideFingerprintView() {
        findViewById(R.id.fingerprint_container).setVisibility(View.GONE);
    }

    /**
     * Starts false so a rerun from onResume cannot keep an earlier result; below Android M it
     * stays false and nothing listens.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void initFingerprint() {
        fingerprintAvailable = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            try {
                // A SecurityException from these checks leaves whatever value was set before it
                // was thrown.
                fingerprintAvailable = fingerprintManager != null && fingerprintManager.isHardwareDetected();
                if (fingerprintManager != null && !fingerprintManager.hasEnrolledFingerprints())
                    fingerprintAvailable = false;
                if (!keyguardManager.isKeyguardSecure())
                    fingerprintAvailable = false;
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            if (fingerprintAvailable) {
               fingerprintAvailable = SessionManager.isFingerprintEnabled(getEventId());
            }
            // Listening starts here, before the stored-credential check below, so a scan can be in
            // progress while the view stays hidden.
            if (fingerprintManager != null && fingerprintAvailable) {
                authCallback = new FingerprintAuthCallback();
                authCallback.startAuthentication(fingerprintManager, null);
            }

        }
        if (fingerprintAvailable) {
            //Check if credential available for fingerprint authentication
            fingerprintAvailable = CredentialManager.CredentialStore.hasCredentials(Login.this, Logger.appId, getEventId());
        }
    }

    /**
     * Pan mode keeps the keyboard from resizing the layout while the fingerprint view is visible.
     */
    private void showFingerprintLogin() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        findViewById(R.id.fingerprint_container).setVisibility(View.VISIBLE);
        int color;
        ViewTextUtils.setLocalizedText((TextView) findViewById(R.id.fingerprint_label), "login_label_logging_in_with_touchid");
        color = Localizer.getColor("textcolorButtons");
        // Pure white button text is swapped for the button background color; for example white
        // text on a blue button gives a blue label.
        if (color == Color.WHITE) {
            color = Localizer.getColor("buttonBackgroundColor");
        }
        ((TextView) findViewById(R.id.fingerprint_label)).setTextColor(color);
        UiHelper.getTintedDrawable(Login.this, R.drawable.touch_id, color);
    }

    /**
     * Does nothing without an event id; otherwise the activation screen replaces this one.
     */
    private void openActivateAccount() {
        String eventId = getEventId();
        if (!StringUtils.isEmpty(eventId)) {
            startActivity(ActivateAccountActivity.createIntent(this, eventId, true, true, false));
            finish();
        }
    }

    /**
     * Request code 999 ties the splash result to the matching branch in onActivityResult.
     */
    private void openEventSplash(String login, String passHash, String eventId) {
        startActivityForResult(EventSplashScreen.createIntent(this, Logger.appId, eventId, login, passHash), 999);
    }

    /**
     * The event id and language are set before launching, so the screens opened below see the
     * chosen event.
     */
    private void openEvent(String eventId) {
        EventSession.getInstance().setEventId(Login.this, eventId);
        EventSession.getInstance().setEventId(Login.this, eventId);
        TCApplication.updateLanguage(Login.this, eventId);
        if (EventLauncher.launchEvent(Login.this, eventId))
            finish();
        else if (DataStore.count("launchers", "eventid", eventId) > 0) {
            List<FeedItem> launchers = DataStore.getList("launchers", "eventid", eventId);
            // With exactly one launcher this screen is not finished, and nothing opens if canOpen
            // refuses it.
            if (launchers.size() == 1) {
                for (FeedItem launcher : launchers) {
                    if (LauncherUtils.canOpen(launcher))
                        LauncherUtils.openLauncher(Login.this, launcher.get("id"));
                }
            } else if (launchers.size() > 1) {
                FeedItem item = DataStore.findItem("events", "id", eventId);
                Intent intent = EventLauncher.createLauncherIntent(Login.this, item.getOrDefault("launcherview", ""), eventId);
                intent.putExtra("type", "eventid");
                intent.putExtra("typeid", eventId);
                // A title is added only when more than one event is stored.
                if (DataStore.count("events") > 1) {
                    intent.putExtra(BaseFragment.EXTRA_MULTIPLE_EVENTS, true);
                    intent.putExtra("title", DataStore.findItem("events", "id", eventId).get("name"));
                } else intent.putExtra(BaseFragment.EXTRA_MULTIPLE_EVENTS, false);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * With an event id the event opens; otherwise a "restart" extra returns result 415 to the
     * caller, and in any other case the home screen opens.
     */
    private void proceedLogin() {
        String eventId = getEventId();
        if (!StringUtils.isEmpty(eventId)) openEvent(eventId);
        else {
            DataStore.findItem("app", "id", Logger.appId);
            if (getIntent().getBooleanExtra("restart", false)) {
                setResult(415);
                finish();
                return;
            }
            EventLauncher.openHome(Login.this, getIntent());
            // Half a second after home opens, the push registration id is sent, but only for a
            // nonzero user id and a non-null registration id.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    long userId = SessionManager.getUserId(getApplicationContext());
                    if (userId != 0) {
                        String regId = PushUtil.getRegistrationId(getApplicationContext());
                        if (null != regId)
                            RxHelper.instance.sendRegistrationId(regId, userId);
                    }
                }
            }, 500);
        }
    }

    /**
     * The result is set before either branch, so whichever later step finishes this screen returns
     * login, passhash and eventId with RESULT_OK.
     */
    private void finishWithCredentials() {
        String eventId = getEventId();
        Intent intent = new Intent();
        intent.putExtra("login", login);
        intent.putExtra("passhash", passHash);
        intent.putExtra("eventId", eventId);
        setResult(Activity.RESULT_OK,intent);
        if (!SessionManager.isFingerprintEnabled(eventId)) {
            proceedLogin();
        } else {
            // When the event uses fingerprints but setup is not done, the setup screen runs first
            // and its result calls this method again.
            if (!CredentialManager.CredentialStore.isFingerprintSetUp(getApplicationContext()))
                startActivityForResult(new Intent(Login.this, FingerprintActivity.class).putExtra("login", login).putExtra("passHash", passHash), fingerprintRequestCode);
            else
                proceedLogin();
        }
    }

    /**
     * When offline an alert is shown and nothing is saved or started.
     */
    public void submitLogin(final String login, final String passHash) {
        if (!NetworkUtils.isOnline()) {
            DialogHelper.showAlert(this, false, "", Localizer.getString("general_alert_message_please_check_your_connection"));
            return;
        }
        final String eventId = getEventId();
        ContentValues values = new ContentValues();
        // A timestamp of "-1" is written to the app row, and to the event row when there is one,
        // before the splash screen starts.
        values.put("timestamp", "-1");
        if (eventId == null) {
            DataStore.update("app", values);
        } else {
            DataStore.update("app", values);
            // Single quotes are doubled for the literal, so an id o'x becomes 'o''x' in the
            // condition.
            DataStore.update("events", values, "id = '" + eventId.replace("'", "''") + "'");
        }
        // Credentials are saved before the splash starts, so a later fingerprint login can read
        // them back.
        CredentialManager.ShareTrackerPrefs.saveCredentials(this, Logger.appId, getEventId(), login, passHash);
        openEventSplash(login, passHash, getEventId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A 634 result that is not RESULT_OK falls through to the final branch and finishes this
        // screen with that result.
        if (requestCode == 634 && resultCode == Activity.RESULT_OK) {
            String username = data.getStringExtra("login");
            String password = data.getStringExtra("password");
            fields.get("name").setText(username);
            fields.get("password").setText(password);
        } else if (requestCode == fingerprintRequestCode) {
            finishWithCredentials();
        } else if (requestCode == 999) {
            // Results that are not RESULT_OK for the splash request are ignored and the screen
            // stays open.
            if (RESULT_OK == resultCode) {
                // A missing EXTRA_RESULT gives -1, which matches no case and does nothing.
                switch (data.getIntExtra("EXTRA_RESULT", -1)) {
                    case 1111:
                        proceedLogin();
                        break;
                    case 1113:
                        String errMsg = data.getStringExtra("EXTRA_MESSAGE");
                        DialogHelper.showAlert(this, false, "", errMsg);
                        break;
                    case 1112:
                        finishWithCredentials();
                        break;
                }
            }

        } else {
            // Every other request code has its result forwarded unchanged to this screen's caller,
            // and the screen closes.
            setResult(resultCode, data);
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String eventId = getEventId();
        setContentView(R.layout.conference_bag_layout);
        super.onCreate(savedInstanceState);
        ActionBar ab = getSupportActionBar();
        if (null != ab) {
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(Localizer.getString("login_title_login"));
            ab.setBackgroundDrawable(new ColorDrawable(Localizer.getColor("navbarColor")));
            if (getIntent().getBooleanExtra("homebutton", false)) {
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }
        findViewById(R.id.icon).setVisibility(View.VISIBLE);
        findViewById(R.id.icon).setContentDescription(Localizer.getString("general_label_image"));
        container = (ViewGroup) findViewById(R.id.container);

        // Pincode mode adds a single phone-keypad field with no password field, so the "name" and
        // "password" keys are absent.
        if (getIntent().getBooleanExtra("isPincode", false)) {
            addInputField("RIZIV / BIG", "pincode", InputType.TYPE_CLASS_PHONE, EditorInfo.IME_ACTION_DONE);
        } else {
            addInputField("Login", "name", InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NEXT);
            addInputField("Password", "password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, EditorInfo.IME_ACTION_DONE);

            String login = "";
            String password = "";
            // Placeholders come from event-specific strings first and fall back to the global
            // strings when those are empty.
            if (!StringUtils.isEmpty(eventId)) {
                login = TranslationLookup.getEventString(eventId, "login_placeholder_login");
                password = TranslationLookup.getEventString(eventId, "login_placeholder_password");
            }
            if (StringUtils.isEmpty(login)) {
                login = Localizer.getString("login_placeholder_login");
            }
            if (StringUtils.isEmpty(password)) {
                password = Localizer.getString("login_placeholder_password");
            }
            // These lookups rely on the two fields added just above; in pincode mode they are
            // skipped.
            fields.get("name").setHint(login);
            fields.get("password").setHint(password);

        }
        // The last saved login prefills the name field, which also lets a fingerprint match
        // without retyping.
        String enteredLogin = CredentialManager.ShareTrackerPrefs.getLogin(this, Logger.appId, eventId);
        if (!StringUtils.isEmpty(enteredLogin) && fields.containsKey("name")) {
            fields.get("name").setText(enteredLogin);
        }

        String loginIntro = "";
        // The intro reads the "eventid" extra directly rather than getEventId, so a session-only
        // event id uses the global string.
        if (getIntent().hasExtra("eventid")) {
            loginIntro = TranslationLookup.getEventString(getIntent().getStringExtra("eventid"), "login_label_intro");
        } else
            loginIntro = Localizer.getString("login_label_intro");
        // A lookup that is empty or returns the key itself leaves the intro view's existing text.
        if (!StringUtils.isEmpty(loginIntro) && !"login_label_intro".equals(loginIntro)) {
            ((TextView) findViewById(R.id.loginintro)).setText(loginIntro);
        }
        Button button = (Button) findViewById(R.id.submit);
        button.setBackgroundColor(Localizer.getColor("buttonBackgroundColor"));
        button.setText(Localizer.getString("login_action_login").toUpperCase());
        button.setTextColor(Localizer.getColor("textcolorButtons"));
        // The forgot-password link is shown only when the caller asks for it.
        if (getIntent().getBooleanExtra("passwordRecovery", false)) {
            TextView forgotPassword = (TextView) findViewById(R.id.tvForgotPassword);
            forgotPassword.setText(Localizer.getString("login_label_forgot_password"));
            forgotPassword.setVisibility(View.VISIBLE);
            forgotPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openActivateAccount();
                }
            });
        }
        // Fingerprint setup runs last because a successful scan reads the input fields created
        // above.
        initFingerprint();
        if (fingerprintAvailable)
            showFingerprintLogin();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs at most once per cancelled scan, since the flag is cleared before the setup reruns.
        if (fingerprintRetryPending) {
            fingerprintRetryPending = false;
            initFingerprint();
            if (fingerprintAvailable)
                showFingerprintLogin();
        }
    }

    @Override
    protected void onDestroy() {
        // Listening holds the sensor and this screen until it is cancelled.
        if (authCallback != null)
            authCallback.cancellationSignal.cancel();
        super.onDestroy();
    }

    /**
     * The login is lowercased and trimmed, so " Alice " becomes "alice", while the secret is
     * hashed exactly as typed.
     */
    @SuppressWarnings("deprecation")
    public void submit(View view) {
        String textLogin;
        boolean isPasswordEmpty;

        if (getIntent().getBooleanExtra("isPincode", false)) {
            textLogin = fields.get("pincode").getText().toString().toLowerCase().trim();
            // Emptiness is checked on the raw text, so a secret of only spaces counts as filled
            // in.
            isPasswordEmpty = fields.get("pincode").getText().toString().isEmpty();
            passHash = SessionManager.hashPassword(Login.this, fields.get("pincode").getText().toString());
        } else {
            textLogin = fields.get("name").getText().toString().toLowerCase().trim();
            passHash = SessionManager.hashPassword(Login.this, fields.get("password").getText().toString());
            isPasswordEmpty = fields.get("password").getText().toString().isEmpty();
        }
        // passHash is already updated even when this alert is shown.
        if (StringUtils.isEmpty(textLogin) || isPasswordEmpty) {
            DialogHelper.showAlert(this, false, "", Localizer.getString("login_alert_message_incorrect_credentials"));
        } else {
            // The trimmed, lowercased login is kept in the field for finishWithCredentials.
            login = textLogin;
            submitLogin(login, passHash);
        }
    }

    /**
     * Fields appear in the order they are added; reusing a key replaces the map entry but leaves
     * both views in the container.
     */
    public void addInputField(String hint, String key, int inputType, int imeOption) {
        EditText editText = new HintEditText(this, hint);
        editText.setInputType(inputType);
        editText.setImeOptions(imeOption);
        container.addView(editText);
        fields.put(key, editText);
    }

    /**
     * Each startAuthentication call makes a fresh cancellation signal, so onDestroy cancels only
     * the most recent scan.
     */
    private class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {
        private CancellationSignal cancellationSignal;

        @RequiresApi(api = Build.VERSION_CODES.M)
        public void startAuthentication(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
            cancellationSignal = new CancellationSignal();
            try {
                fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0 /* flags */, this, null);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);
            Log.d("Login", "Finger print : " + errorCode + " : " + errString.toString());
            // Other error codes are only logged and leave the fingerprint view as it is.
            if (errorCode == 5) {
                //Authentication was canceled. Try again on resuming the activity.
                fingerprintAvailable = false;
                fingerprintRetryPending = true;
                hideFingerprintView();
            }
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            login = CredentialManager.ShareTrackerPrefs.getLogin(Login.this, Logger.appId, getEventId());
            passHash = CredentialManager.ShareTrackerPrefs.getPassHash(Login.this, Logger.appId, getEventId());
            String textLogin = fields.get(getIntent().getBooleanExtra("isPincode", false) ? "pincode" : "name").getText().toString().toLowerCase().trim();
            String errorMessage = Localizer.getString("login_alert_message_incorrect_credentials");
            if (textLogin == null) {
                Toast.makeText(Login.this, errorMessage, Toast.LENGTH_SHORT).show();
            } else {
                if (!textLogin.equalsIgnoreCase(login)) {
                    Toast.makeText(Login.this, errorMessage, Toast.LENGTH_SHORT).show();
                    //Entered login does not match the stored one. Listen for a fingerprint again
                    if (fingerprintManager != null)
                        startAuthentication(fingerprintManager, null);
                } else
                    submitLogin(login, passHash);
            }
        }
    }

    /**
     * Input field with a hint and full width, with a bottom margin of 10 converted by
     * Utils.toPixels.
     */
    private class HintEditText extends AppCompatEditText {
        public HintEditText(Context context, String hint) {
            super(context);

            setHint(hint);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, Utils.toPixels(10, Login.this));

            setLayoutParams(params);
        }
    }
}
