/*
 * Shows a splash image and, in the background, logs in and loads event data, then finishes with an
 * outcome code for the caller. onCreate reads the app, event and credential extras, picks the
 * splash image and builds the shared request parameter list, which LoginTask extends as it goes.
 * With no event id the task calls getApp and, when exactly one event comes back, loads that event;
 * with an event id it loads that event directly. On success it downloads images, stores the
 * session, tracks the login and opens the main screen, and onPostExecute finishes with 1112, or
 * with 1113 plus an error message.
 */
package com.melvovio.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app300000914.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import analytics.AnalyticsHelper;
import database.DataStore;
import launch.LaunchHelper;
import resources.ImageDownloader;
import localization.Localizer;
import localization.TranslationLookup;
import session.SessionManager;

public class EventSplashScreen extends TCActivity {
    private String appId;
    private String eventId;
    private String login;
    private String passwordHash;
    private String splashImage;

    /**
     * The extra keys here must match those read in onCreate, including the "appID" spelling.
     */
    public static final Intent createIntent(Context context, String appId, String eventId,
                                            String login, String passwordHash){
        Intent intent = new Intent(context, EventSplashScreen.class);
        intent.putExtra("appID", appId );
        intent.putExtra("eventId", eventId );
        intent.putExtra("login", login);
        intent.putExtra("passwordHash", passwordHash);
        return intent;
    }

    /**
     * An empty translated value falls back to a bundled drawable: on tablets, the landscape or
     * portrait variant by current orientation, and otherwise the phone splash. Any other value is
     * handed to ImageLoader.
     */
    private void setSplashImage(ImageView splash, String splashImage){
        if (StringUtils.isEmpty(splashImage)){
            if (DeviceUtils.isTablet(getApplicationContext())){
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    splash.setImageResource(R.drawable.splash_tablet_landscape);
                }
                else {
                    splash.setImageResource(R.drawable.splash_tablet_portrait);
                }
            }
            else {
                splash.setImageResource(R.drawable.splash);
            }
        }
        else {
            ImageLoader.load(splash, splashImage);
        }
    }

    /**
     * Both finish methods set RESULT_OK and carry the outcome only in EXTRA_RESULT, so callers
     * must read the extra rather than the result code.
     */
    private void finishWithError(int error, String message){
        Intent data = new Intent();
        data.putExtra("EXTRA_RESULT", error);
        data.putExtra("EXTRA_MESSAGE", message);
        setResult(RESULT_OK, data);
        finish();
    }

    private void finishWithResult(int result){
        Intent data = new Intent();
        data.putExtra("EXTRA_RESULT", result);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        if (getIntent() != null){
            appId = getIntent().getStringExtra("appID");
            eventId = getIntent().getStringExtra("eventId");
            login = getIntent().getStringExtra("login");
            passwordHash = getIntent().getStringExtra("passwordHash");
        }

        splashImage = TranslationLookup.lookupForEvent("splashscreeniPhone5", appId, eventId);
        ImageView splash = (ImageView) findViewById(R.id.splash);
        setSplashImage(splash, splashImage);

        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("appid", appId));
        // For a device whose manufacturer is "maker", model "m1" and release "13", this gives
        // "android__maker m1__13".
        params.add(new BasicNameValuePair("devicetype",
                "android__"+Build.MANUFACTURER+" "+Build.MODEL+"__"+Build.VERSION.RELEASE));
        params.add(new BasicNameValuePair("lang", DeviceUtils.getLanguage(EventSplashScreen.this, null)));
        params.add(new BasicNameValuePair("deviceid", DeviceUtils.getDeviceId(this)));
        params.add(new BasicNameValuePair("bundleid",getPackageName()));
        params.add(new BasicNameValuePair("os", "Android"));
        params.addAll(
                SessionManager.getLoginParams(
                        this, login, passwordHash));
        // Activation and password recovery answers are turned into a login error only when a login
        // name was supplied.
        boolean checkActivation = !StringUtils.isEmpty(login);
        new EventSplashScreen.LoginTask(params, checkActivation, eventId).execute();
    }

    /**
     * Runs the network calls off the main thread. errorMessage is written in doInBackground and
     * read in onPostExecute, and the eventId field may be replaced by the single event found after
     * getApp.
     */
    private class LoginTask extends AsyncTask<Void, Void, Boolean> {

        List<NameValuePair> params;
        String errorMessage;
        private String eventId;
        private boolean checkActivation;

        public LoginTask(List<NameValuePair> params, boolean checkActivation, String eventId) {
            this.params = params;
            this.checkActivation = checkActivation;
            this.eventId = eventId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isFinishing();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Starts with the incorrect credentials message, so a failure that sets no other
            // message, such as an exception before any result, still reports something.
            errorMessage = Localizer.getString("login_alert_message_incorrect_credentials");
            boolean success = false;
            try{
                ApiClient client = new ApiClient(EventSplashScreen.this);
                ApiClient.ApiResult result;
                if(StringUtils.isEmpty(this.eventId)){
                    String packageName = getPackageName();
                    // Package names containing ".demoapp" ask getApp for pre-event status.
                    if (packageName != null && packageName.contains(".demoapp")) {
                        params.add(new BasicNameValuePair("status", "pre-event"));
                    }
                    result = client.login(RequestBuilder.buildUrl("getApp", params, true), true);

                    // With checkActivation, an activation or password recovery answer becomes
                    // LoginText. Success below is then false, and the message is the one for
                    // LoginText.
                    if (checkActivation && (
                            result == ApiClient.ApiResult.ACTIVATION_WITH_PASSWORD_RECOVERY ||
                                    result == ApiClient.ApiResult.ACTIVATION ||
                                    result == ApiClient.ApiResult.PASSWORD_RECOVERY)) {

                        result = ApiClient.ApiResult.LoginText;
                    }
                    success = (result == ApiClient.ApiResult.Continue);

                    // Session data and cached localizations are cleared after getApp, then the
                    // language is read and applied again.
                    Localizer.clearSession(Logger.sessionPrefs);
                    Localizer.clearCache(Logger.sessionPrefs);

                    errorMessage = ApiClient.getResultMessage(result);
                    DeviceUtils.getLanguage(EventSplashScreen.this, null);
                    TCApplication.updateLanguage(EventSplashScreen.this.getBaseContext(), null);

                    // Only when exactly one event exists is it loaded here. With none, checkEvent
                    // decides; with more than one, success stays as getApp returned it and no
                    // event is loaded.
                    if (success) {
                        int eventCount = DataStore.count("events");
                        if (eventCount == 1) {
                            String eventId = DataStore.getFirst("events").get("id");
                            // Stored in the field so the image download and session saving below
                            // use this event.
                            this.eventId = eventId;
                            if (checkEvent(eventId)) {
                                params.add(new BasicNameValuePair("eventid", eventId));
                                params.add(new BasicNameValuePair("os", "Android"));
                                String updatedAt = DataStore.findItem("events", "id", eventId).get("timestamp");
                                params.add(new BasicNameValuePair("timestamp", updatedAt));
                                result = client.loadEvent(RequestBuilder.buildUrl("getEvent", params, true), eventId);

                                if (checkActivation && (
                                        result == ApiClient.ApiResult.ACTIVATION_WITH_PASSWORD_RECOVERY ||
                                                result == ApiClient.ApiResult.ACTIVATION ||
                                                result == ApiClient.ApiResult.PASSWORD_RECOVERY)) {

                                    result = ApiClient.ApiResult.LoginText;
                                }

                                success = (result == ApiClient.ApiResult.Continue);

                                errorMessage = ApiClient.getResultMessage(result);
                                Localizer.saveEventId(Logger.sessionPrefs, eventId);
                                Localizer.saveEventDetails(Logger.sessionPrefs, eventId);
                            } else {
                                success = false;
                            }
                        } else if (eventCount == 0) {
                            // With no events, checkEvent("") fails with the permissions message
                            // whenever any not accessible event is stored.
                            success = checkEvent("");
                        }
                    }
                }else {
                    params.add(new BasicNameValuePair("eventid", eventId));
                    String updatedAt = DataStore.findItem("events", "id", eventId).get("timestamp");
                    params.add(new BasicNameValuePair("timestamp", updatedAt));
                    params.add(new BasicNameValuePair("os", "Android"));
                    // The deleteAllEventData intent extra, false when absent, is passed to
                    // loadEventAndClear.
                    result = client.loadEventAndClear(RequestBuilder.buildUrl("getEvent", params, true), eventId, getIntent().getBooleanExtra("deleteAllEventData", false));

                    if (checkActivation && (result == ApiClient.ApiResult.ACTIVATION_WITH_PASSWORD_RECOVERY ||
                            result == ApiClient.ApiResult.ACTIVATION ||
                            result == ApiClient.ApiResult.PASSWORD_RECOVERY)) {

                        result = ApiClient.ApiResult.LoginText;
                    }

                    success = (result == ApiClient.ApiResult.Continue);

                    errorMessage = ApiClient.getResultMessage(result);
                    Localizer.saveEventId(Logger.sessionPrefs, eventId);
                    Localizer.saveEventDetails(Logger.sessionPrefs, eventId);
                }
            }
            catch (Exception e){
                // An exception leaves success at the value it last had and errorMessage at its
                // last message.
                Log.d("Login", "Error while login : "+e.getMessage());
            }
            if (success) {
                try {
                    // A failed image download is only logged and does not undo the success.
                    new ImageDownloader().download(eventId);
                }
                catch (Exception e){
                    Log.d("Login", "Error while downloading the image resources : "+e.getMessage());
                }
                persistSession(EventSplashScreen.this, Logger.sessionPrefs, eventId);
                AnalyticsHelper.trackLogin(EventSplashScreen.this, SessionManager.getSessionToken(EventSplashScreen.this));
                // The event id saved here is read from the first stored event, not from the
                // eventId field.
                EventSession.getInstance().setEventId(EventSplashScreen.this, DataStore.getFirst("events")
                        .get("id"));
                LaunchHelper.openMain(EventSplashScreen.this);
            }
            return success;
        }

        /**
         * A stored access type of "public" uses the public login with the two id arguments. Any
         * other value, null included, starts a normal login with the saved credentials.
         */
        public void persistSession(Context context, String currentEventId, String selectedEventId)
        {
            String loginType = SessionManager.getAccessType(context);
            if(loginType!=null && loginType.equals("public"))
                SessionManager.loginPublic(
                        context, login, passwordHash, currentEventId,selectedEventId);
            else
                SessionManager.startLogin(
                        context, login, passwordHash, true, true);
        }

        /**
         * Runs on the main thread once the background work is done, and only then is the outcome
         * handed to the caller.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                finishWithResult(1112);
            } else {
                finishWithError(1113, errorMessage);
            }
        }

        // Returns false and sets the error message when the event may not be opened by this user.
        private boolean checkEvent(String eventId) {

            String packageName = getPackageName();
            boolean demoApp = packageName != null && packageName.contains(".demoapp");


            // An empty id fails whenever any not accessible event is stored.
            if (StringUtils.isEmpty(eventId) && DataStore.count("notaccessibleevents") > 0) {
                errorMessage = Localizer.getString("splashscreen_error_user_permissions");
                return false;
            } else {
                boolean isEventInPreEventStage = false;
                boolean eventCheckExists = false;

                // A stored not accessible entry for this id counts only if it has both id and
                // status fields. Example: status "pre-event" in a normal app gives the unable to
                // launch message, while the same entry in a demo app, or any other status, gives
                // the permissions message. Either way the event is refused.
                FeedItem item = DataStore.findItem("notaccessibleevents", "id", eventId);
                if (item != null && item.has("id") && item.has("status")) {
                    isEventInPreEventStage = item.get("status").equals( "pre-event");
                    eventCheckExists = true;
                }

                if (eventCheckExists) {
                    if (isEventInPreEventStage && !demoApp) {
                        errorMessage = Localizer.getString("splashscreen_error_unable_to_launch_event");
                    } else {
                        errorMessage = Localizer.getString("splashscreen_error_user_permissions");
                    }
                    return false;
                }
            }

            // True when no complete not accessible entry matches the id.
            return true;
        }
    }

}
