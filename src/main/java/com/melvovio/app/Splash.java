/*
 * Splash screen that decides where the app goes after launch. onCreate shows a placeholder splash
 * image and asks for notification permission. Whether the permission is granted, denied or not
 * needed, loadNextScreen runs after 2 seconds. It sends a matching deep link straight to its
 * target, or otherwise passes control to handleStartIntent. A notification start opens the event
 * directly; a normal start registers updateReceiver and either runs UpdateService or, when
 * offline, continues from cached data. The receiver, the handler and the auth callbacks share
 * authSession, authFlow, eventId and updatingEvent.
 */
package com.melvovio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.melvovio.app.loopdcontainer.LoopdAccessCodeActivity;
import com.melvovio.app.modules.launcher.ActivateAccountActivity;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.service.UpdateService;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.BroadcastUtils;
import com.melvovio.app.utils.DeepLinkParser;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.UiHelper;
import com.melvovio.app.utils.ActivityNavigator;
import com.melvovio.app.utils.EventLauncher;
import com.melvovio.app.views.DialogHelper;
import com.melvovio.app.views.SimpleDialog;
import com.melvovio.app300000914.R;

import auth.AuthFlow;
import auth.AuthSessionProvider;
import auth.OidcResult;
import authdata.AuthSession;
import cleanup.SessionCleaner;
import localization.Localizer;
import localization.TranslationLookup;
import database.DataStore;

/**
 * Passes itself as the listener to both AuthFlow and OidcResult, so the overridden callbacks below
 * run on this activity.
 */
public class Splash extends AventriEventsActivity
        implements AuthFlow.Listener, OidcResult.Listener {

    /**
     * Stays null until initAuth runs; the lifecycle methods check it for null and validity before
     * touching authFlow.
     */
    private AuthSession authSession;

    /**
     * Built only when the session is valid. startAuth dereferences it with no null check, so it
     * may be called only after initAuth found a valid session.
     */
    private AuthFlow authFlow = null;
    /**
     * Created only when request code 100 returns RESULT_OK; onSplashPickerCleared disposes it.
     */
    private OidcResult oidcResult = null;
    /**
     * At 0 the next auth error triggers a silent retry; at 1 the next error shows the dialog and
     * resets the count to 0.
     */
    private int retryCount = 0;
    /**
     * While true, showSplash returns at once. It is set by the update broadcast's updatingEvent
     * extra, and by showSplash itself just before an image load.
     */
    private boolean updatingEvent = false;
    /**
     * Comes from the update broadcast; when non-empty, showSplash looks up the event-specific
     * image instead of the app-wide one.
     */
    private String eventId = null;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity. A
     * message with what 111 re-enters showSplash. Any other value, such as the 0 that showSplash
     * sends, launches the app if the stored app record has an apptypeid, and otherwise shows the
     * unable view.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            try {
                if (message.what == 111) {
                    showSplash();
                } else {
                    FeedItem app = DataStore.findItem("app", "id", Logger.APP_KEY);
                    if (app.has("apptypeid"))
                        EventLauncher.launch(Splash.this, getIntent());
                    else {
                        findViewById(R.id.unable).setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                // Exceptions are printed and swallowed, so the screen stays as it is rather than
                // the message loop failing.
                e.printStackTrace();
            }
        }
    };
    /**
     * Handles this package's ".update" broadcast. Extras are checked in a fixed order, and only
     * the first that matches acts: updatingEvent only stores state; startnext shows the splash;
     * activate opens account activation; passwordRecovery opens login in recovery mode. Otherwise
     * it starts auth when the session is valid, or opens login.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-reads the session on every broadcast, so the validity check further down sees
            // current state and authFlow exists before startAuth.
            initAuth();
            if (intent.hasExtra("eventid"))
                eventId = intent.getStringExtra("eventid");
            boolean updating = intent.getBooleanExtra("updatingEvent", false);

            // Tests for presence, not value. A broadcast with updatingEvent=false still returns
            // here and clears the flag, so a later startnext can show the splash.
            if (intent.hasExtra("updatingEvent")) {
                updatingEvent = updating;
                return;
            }

            if (intent.getBooleanExtra("startnext", false))
                showSplash();
            else if (intent.getBooleanExtra("activate", false)) {
                boolean passwordRecovery = intent.getBooleanExtra("passwordRecovery", false);
                // This reads the camel-case key "eventId", unlike the "eventid" read at the top of
                // the receiver.
                String eventIdFromActivation = intent.getStringExtra("eventId");
                Intent activateIntent = ActivateAccountActivity.createIntent(Splash.this, eventIdFromActivation, false, passwordRecovery, false);
                startActivity(activateIntent);
                finish();
            } else if (intent.getBooleanExtra("passwordRecovery", false)) {
                Intent launchIntent = Login.createLaunchIntent(Splash.this);
                launchIntent.putExtra("homebutton", launchIntent.getBooleanExtra("loginintent", false));
                launchIntent.putExtra("isPincode", launchIntent.getBooleanExtra("isPincode", false));
                // The event id is forwarded only when present and non-empty.
                if (intent.hasExtra("eventid") && !StringUtils.isEmpty(intent.getStringExtra("eventid"))) {
                    launchIntent.putExtra("eventid", intent.getStringExtra("eventid"));
                }
                launchIntent.putExtra("passwordRecovery", true);
                startActivity(launchIntent);
                finish();
            } else {
                // A valid stored session resumes sign-in; without one, the login screen opens and
                // this activity finishes.
                if (authSession != null && authSession.isValid()) {
                    startAuth();
                } else {
                    Intent launchIntent = Login.createLaunchIntent(Splash.this);
                    launchIntent.putExtra("homebutton", launchIntent.getBooleanExtra("loginintent", false));
                    launchIntent.putExtra("isPincode", launchIntent.getBooleanExtra("isPincode", false));
                    if (intent.hasExtra("eventid") && !StringUtils.isEmpty(intent.getStringExtra("eventid"))) {
                        launchIntent.putExtra("eventid", intent.getStringExtra("eventid"));
                    }
                    startActivity(launchIntent);
                    finish();
                }
            }
        }
    };

    /**
     * A new AuthFlow replaces the old one only when the fetched session is valid; otherwise any
     * earlier authFlow is left as it was.
     */
    private void initAuth() {
        authSession = AuthSessionProvider.getSession(Logger.APP_KEY);
        if (authSession != null && authSession.isValid())
            authFlow = new AuthFlow(this, authSession, this);
    }

    private void retryAuth(View view, SimpleDialog dialog) {
        // Dismisses the alert before restarting, so the dialog does not remain over the auth flow.
        dialog.dismiss();
        startAuth();
    }

    /**
     * In a test build, the launch extras are copied into the access-code screen and this activity
     * finishes. Otherwise the extras, or null, go to handleStartIntent.
     */
    private void openNextActivity(@Nullable Intent intent) {
        if (BroadcastUtils.isTestBuild()) {
            Intent codeIntent = new Intent(this, LoopdAccessCodeActivity.class);
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    codeIntent.putExtras(extras);
                }
            }
            startActivity(codeIntent);
            finish();
        } else {
            handleStartIntent(intent == null ? null : intent.getExtras());
        }
    }

    private void startAuth() {
        authFlow.start(this);
    }

    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, or when it is
        // already granted, the 2-second delay starts here; otherwise routing resumes in
        // onRequestPermissionsResult with code 790.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        790);
            } else {
                // Keeps the splash visible for 2000 ms before routing.
                new Handler().postDelayed(() -> loadNextScreen(), 2000);
            }
        } else {
            new Handler().postDelayed(() -> loadNextScreen(), 2000);
        }
    }

    private void loadNextScreen() {
        findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);
        UiHelper.resetLoadingStyle(Splash.this);
        //loading text
        String loadingText = Localizer.getString("general_alert_message_loading");
        // A lookup that returns its own key counts as untranslated, so the label is left blank.
        if ("general_alert_message_loading".equals(loadingText))
            loadingText = "";
        ((TextView)findViewById(R.id.loading_bar).findViewById(R.id.splashloading)).setText(loadingText);

        //intent handling
        ActivityNavigator.Target target = null;
        Intent intent = getIntent();
        if(intent != null) {
            // String.valueOf turns null data into "null", and Uri.parse returns a Uri for it. A
            // launch without data therefore fails the prefix test below.
            Uri uri = Uri.parse(String.valueOf(intent.getData()));

            if(uri != null) {
                String url = uri.toString();
                // Only links with this scheme reach DeepLinkParser; a null target falls through to
                // normal routing.
                if(url.startsWith("loopdevents://")) {
                    target = DeepLinkParser.parse(this, url);
                }
            }

            // relaunched from recents: the notification click was already handled
            if (intent.getFlags() == (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)) {
                if (intent.hasExtra("notificationClicked")) {
                    Bundle extras = getIntent().getExtras();
                    // The cleared flag is written back with putExtras, so openNextActivity reads
                    // false from the same intent and handleStartIntent takes the normal-start
                    // path.
                    extras.putBoolean("notificationClicked", false);
                    intent.putExtras(extras);
                }
            }
        }

        // No deep-link target means normal routing; a target is started directly and this activity
        // finishes.
        if(target == null) {
            openNextActivity(intent);
        } else {
            startActivity(target.intent);
            finish();
        }
    }

    private void handleStartIntent(Bundle extras) {
        if( extras != null &&
                extras.getBoolean("notificationClicked", false) ) {
            String eventId = extras.getString("eventid");

            // Proceeds when there is no message id, or when an event id is present. Only a
            // notification with a message id and no event id does nothing.
            if(StringUtils.isEmpty(extras.getString("messageid")) || !StringUtils.isEmpty(eventId)) {

                String conversationId = getIntent().getStringExtra("conversationId");

                // The event session is opened before the launch from the notification.
                EventSession.getInstance().open(this, eventId);
                EventLauncher.launchFromNotification(this, getIntent(), eventId, conversationId);
            }

        } else {
            //normal start
            ((TextView) findViewById(R.id.unable_to_connect_label)).setText(Localizer.getString("splash_label_unable_to_connect"));
            // The action is the package name plus ".update". RECEIVER_NOT_EXPORTED limits delivery
            // to this app. Registering before checkUpdatesAndProceed starts UpdateService means
            // that service's broadcast can't arrive before the receiver exists.
            IntentFilter filter = new IntentFilter(getPackageName() + ".update");
            ContextCompat.registerReceiver(this, updateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            checkUpdatesAndProceed();
        }
    }

    private void checkUpdatesAndProceed() {
        final FeedItem app = DataStore.findItem("app", "id", Logger.APP_KEY);
        // With no cached events or no app type there is nothing to fall back on: online starts
        // UpdateService, offline shows the unable view.
        if (DataStore.count("events") == 0 || !app.has("apptypeid")) {
            if (NetworkUtils.isOnline()) {
                Intent i = new Intent(this, UpdateService.class);
                startService(i);
            } else {
                findViewById(R.id.unable).setVisibility(View.VISIBLE);
            }
        } else {
            // With cached data, being online still triggers an update. Offline, the app continues
            // from cache: a valid session starts auth, and otherwise message 111 reaches
            // showSplash after 3 seconds.
            if (NetworkUtils.isOnline()) {
                Intent i = new Intent(this, UpdateService.class);
                startService(i);
            } else {
                initAuth();
                if (authSession != null && authSession.isValid()) {
                    startAuth();
                } else {
                    Message mes = new Message();
                    mes.what = 111;
                    handler.sendMessageDelayed(mes, 3000);
                }
            }
        }
    }

    /**
     * Chooses a localized image key by device and orientation, with a bundled drawable as the
     * placeholder. Glide loads iPhoneStr, which on tablets holds the tablet URL.
     */
    public void loadSplashImage() {
        String iPadStr;
        String iPhoneStr;

        int drawable;
        if (DeviceUtils.isTablet(getApplicationContext())) {
            if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                iPadStr = TranslationLookup.lookup("splashscreenipadlandscape");
                drawable = R.drawable.splash_tablet_landscape;
            } else {
                iPadStr = TranslationLookup.lookup("splashscreenipadportrait");
                drawable = R.drawable.splash_tablet_portrait;
            }
            iPhoneStr = iPadStr;
        } else {
            iPhoneStr = TranslationLookup.lookup("splashscreeniPhone5");
            iPadStr = iPhoneStr;
            drawable = R.drawable.splash;
        }
        RequestBuilder imageRequest = Glide.with(this)
                .load(iPhoneStr)
                .placeholder(drawable);
        imageRequest.into( (ImageView)findViewById(R.id.splash));

    }

    public void showSplash() {
        String imageUrl = null;
        // Once an image load has started, later calls from startnext or message 111 return here.
        if (updatingEvent) return;

        if (DeviceUtils.isTablet(getApplicationContext())) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Each branch uses the app-wide lookup when eventId is empty, and the per-event
                // lookup for APP_KEY and eventId otherwise.
                if (StringUtils.isEmpty(eventId))
                    imageUrl = TranslationLookup.lookup("splashscreenipadlandscape");
                else
                    imageUrl = TranslationLookup.lookupForEvent("splashscreenipadlandscape", Logger.APP_KEY, eventId);
            } else {
                if (StringUtils.isEmpty(eventId))
                    imageUrl = TranslationLookup.lookup("splashscreenipadportrait");
                else
                    imageUrl = TranslationLookup.lookupForEvent("splashscreenipadportrait", Logger.APP_KEY, eventId);
            }
        } else {
            if (StringUtils.isEmpty(eventId))
                imageUrl = TranslationLookup.lookup("splashscreeniPhone5");
            else
                imageUrl = TranslationLookup.lookupForEvent("splashscreeniPhone5", Logger.APP_KEY, eventId);
        }

        if (!StringUtils.isEmpty(imageUrl)) {
            // Set before the load so that a second call can't start another load and schedule
            // another launch.
            updatingEvent = true;
            ImageLoader.load(imageUrl, (ImageView) findViewById(R.id.splash), new ImageLoader.Callback() {

                @Override
                public void onSuccess() {
                    // Both success and error schedule message 0 after 3 seconds, so a broken image
                    // URL still leads to launch.
                    handler.sendEmptyMessageDelayed(0, 3000);

                }

                @Override
                public void onError() {
                    handler.sendEmptyMessageDelayed(0, 3000);
                }
            });
        } else {
            // With no image URL, the launcher runs at once. The message still goes through the
            // handler, so handleMessage runs on the thread that created the handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(0);
                }
            }).start();
        }
    }

    /**
     * Trace: first error, count 0 becomes 1 and auth restarts silently. Second error, count resets
     * to 0 and the dialog shows. "Try again" restarts auth, so the next error is again retried
     * silently.
     */
    @Override
    public void onAuthError(String errorMessage) {
        // retry once silently before showing the error dialog
        if (retryCount == 0) {
            retryCount++;
            startAuth();
        } else {
            retryCount = 0;
            DialogHelper.showAlert(this, false, "", errorMessage,
                    Localizer.getString("splashscreen_error_try_again"), (v,d) -> retryAuth(v,d));
        }
    }

    @Override
    public void onOidcCancelled () {
        DialogHelper.showAlert(this, false, "", Localizer.getString("splashscreen_error_oidc_cancelled"),
                Localizer.getString("splashscreen_error_try_again"), (v, d) -> retryAuth(v, d));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 100 is handled. Cancel shows the cancelled dialog, OK wraps the
        // returned data in an OidcResult that reports to this activity, and other result codes are
        // ignored.
        if(requestCode == 100) {
            if(resultCode == RESULT_CANCELED)
                onOidcCancelled();
            else if(resultCode == RESULT_OK)
                oidcResult =  new OidcResult(data, this, this);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reloads the image so the tablet landscape or portrait variant matches the new
        // orientation.
        loadSplashImage();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("FRD_FROMURL", "Splash ON Create");
        // The layout is set and the placeholder loaded before super.onCreate; the permission
        // request then starts routing.
        setContentView(R.layout.splash);
        loadSplashImage();
        super.onCreate(savedInstanceState);

        requestNotificationPermission();
    }

    @Override
    protected void onDestroy() {
        // The receiver is registered only on the normal-start path. Unregistering one that was
        // never registered throws, which the catch logs.
        if (updateReceiver != null)
            try {
                unregisterReceiver(updateReceiver);
            } catch (Exception e) {
                Log.d("Splash", "Error while unregister");
            }
        // Drops pending delayed messages 0 and 111, so a launch or splash can't fire after
        // destroy.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();

        // authFlow is destroyed only when a valid session and flow exist.
        if(authSession != null && authSession.isValid() && authFlow != null)
            authFlow.destroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("FRD_FROMURL", "Splash ON NEW INtent");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 790) {
            // Grant and denial follow the same 2-second delay; the permission outcome does not
            // change routing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new Handler().postDelayed(() -> loadNextScreen(), 2000);
            } else {
                new Handler().postDelayed(() -> loadNextScreen(), 2000);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Resumes the auth flow on start, matching the pause in onStop.
        if(authSession != null && authSession.isValid() && authFlow != null)
            authFlow.resume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pauses the auth flow under the same session and flow checks as onStart.
        if(authSession != null && authSession.isValid() && authFlow != null)
            authFlow.pause();
    }

    @Override
    public void onNoEventSelected() {
        // Starts a sync before opening the picker, since no event is chosen yet.
        TCApplication.getInstance().startSync();

        Intent intent = new Intent(this, SplashPicker.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onSplashPickerCleared() {
        // oidcResult is set only after a RESULT_OK from request 100, so this expects that path to
        // have run. The result is disposed and the session data cleared before the picker opens
        // with CLEAR_TOP.
        oidcResult.dispose();
        SessionCleaner.clear(this);

        Intent intent = new Intent(this, SplashPicker.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
