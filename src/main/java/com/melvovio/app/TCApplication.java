/*
 * Application class that runs process-wide setup in onCreate and holds static shared state: the
 * attached activity, the app's signatures and one PubNub client bound to the event id in eventId.
 * That client is built lazily from the event's "messagingsettings" row and rebuilt when another
 * event id is requested. After startSync, a timer runs SyncManager.sync every minute. The
 * ProcessLifecycleOwner callbacks stop the timer when the app goes to the background and start it
 * again on return. Messages from RxHelper.MessageStream go to the attached activity's last
 * DialogFragment, or appear as a toast.
 */
package com.melvovio.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.AuthKeyGenerator;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.CredentialManager;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.MessageData;
import com.melvovio.app.utils.RxHelper;
import com.melvovio.app.utils.SessionStore;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ThreadUtils;
import com.melvovio.app300000914.R;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

import sync.SyncManager;
import messaging.MessageReceiver;
import events.AppEventListener;
import io.reactivex.android.schedulers.AndroidSchedulers;
import cleanup.DataCleaner;
import database.DataStore;
import pubsub.PubNubEventListener;
import io.reactivex.schedulers.Schedulers;
import localization.Localizer;
import io.reactivex.functions.Consumer;
import startup.Bootstrap;

public class TCApplication extends MultiDexApplication
        implements LifecycleObserver {

    private static NetworkChangeReceiver networkReceiver;
    private static PubNub pubNub;
    private static Signature[] signatures;
    private static BaseActivity currentActivity;
    private static boolean activityAttached;
    /**
     * Event id that the current pubNub was built for. ensurePubNub and getPubNubFor compare
     * requests against it, and only a successful initPubNub changes it.
     */
    private static String eventId = "";
    /**
     * Set in onCreate, and only by the first call.
     */
    private static TCApplication instance;
    private WebView webView;
    private String lastUrl = null;
    private Timer timer;
    private Timer cleanupTimer = new Timer();
    private AppEventListener appListener;
    /**
     * Created on first use in getDataStore.
     */
    private SessionStore dataStore;

    /**
     * Null until startSync runs. The lifecycle callbacks treat non-null as "sync is active".
     */
    private SyncManager syncManager;

    /**
     * A TimerTask may be scheduled only once and dies with its cancelled timer, so each sync timer
     * gets a new task.
     */
    private TimerTask newSyncTask() {
        return new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer's own background thread, not the main thread.
                syncManager.sync();
            }
        };
    }

    /**
     * Clears only the flag and keeps currentActivity. The message subscriber checks both before
     * delivering.
     */
    public static void detachActivity() {
        activityAttached = false;
    }

    /**
     * Fragments that do not implement MessageReceiver drop the message without notice.
     */
    private static void deliverToFragment(DialogFragment fragment, String message) {
        if (fragment instanceof MessageReceiver) {
            ((MessageReceiver) fragment).receive(message, null);
        }
    }

    public static PubNub getPubNub() {
        // Builds the client for the session's default event when none exists. The result can still
        // be null if that event lacks PubNub keys.
        if (pubNub == null) ensurePubNub(EventSession.getInstance().getDefaultEventId());
        return pubNub;
    }

    private void logAdSession() {
        ContentValues cv = new ContentValues();
        cv.put("logged_this_session", "0");
        if (getApplicationContext() != null) {
            DataStore.insert("ad", cv);
        }
    }

    public static Signature[] getSignatures() {
        return signatures;
    }

    /**
     * Stores the first launch time in milliseconds under the fixed key and R.string.barcode. It
     * writes only when no value exists, so later launches keep the first value.
     */
    private void recordFirstLaunch() {
        // Set first launch time
        String firstLaunch = CredentialManager.get(getApplicationContext(), "QXBw",
                getString(R.string.barcode), "");
        if (StringUtils.isEmpty(firstLaunch)) {
            firstLaunch = (System.currentTimeMillis()) + "";
            CredentialManager.put(getApplicationContext(), "QXBw",
                    getString(R.string.barcode), firstLaunch);
        }
    }

    private void initAppState() {
        StringUtils.init(getApplicationContext());
    }


    private void registerNetworkReceiver() {
        networkReceiver = new NetworkChangeReceiver();
        // Listens for CONNECTIVITY_ACTION broadcasts. The receiver stays registered for the life
        // of the process.
        final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The flagged overload exists from API 33. The flag registers the receiver as not exported,
        // so other apps cannot send broadcasts to it.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            registerReceiver(networkReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(networkReceiver, intentFilter);
        }


    }

    public static void attachActivity(BaseActivity baseActivity) {
        activityAttached = true;
        currentActivity = baseActivity;
    }

    /**
     * An empty id does nothing and leaves the current client as it was. If the event's settings
     * lack either key, the client becomes null and eventId keeps its old value. So a later
     * ensurePubNub for the same id tries again.
     */
    public static void initPubNub(final String eventid) {



        if (!StringUtils.isEmpty(eventid)) {
            FeedItem item = DataStore.findItem("messagingsettings", "eventid", eventid);
            PNConfiguration pnConfiguration = new PNConfiguration();

            if (!item.has("pubnubsubscribekey") || !item.has
                    ("pubnubpublishkey")) {


                pubNub = null;

                return;
            }
            pnConfiguration.setSubscribeKey(item.get("pubnubsubscribekey"));
            pnConfiguration.setPublishKey(item.get("pubnubpublishkey"));
            // Makes the client connect over TLS.
            pnConfiguration.setSecure(true);
            if(getInstance().getApplicationContext() != null) {
                // The client UUID and auth key both come from the device UUID, and are set only
                // when the application context is available.
                String deviceUUID = DeviceUtils.getUuid(getInstance().getApplicationContext());
                pnConfiguration.setUuid(deviceUUID);
                pnConfiguration.setAuthKey(AuthKeyGenerator.generate(deviceUUID));

            }
                pubNub = new PubNub(pnConfiguration);

            pubNub.addListener(new PubNubEventListener(getInstance().getApplicationContext()));
            // Recorded only after a client was built, so getPubNubFor can reuse it for this id.
            eventId = eventid;

        }
    }

    /**
     * Does nothing when no stored language is found. Otherwise it switches the locale only when
     * the stored value differs from the locale derived from the device.
     */
    public static void updateLanguage(Context c, String lang) {
        Configuration cfg = c.getResources().getConfiguration();
        String selectedLocale = DeviceUtils.getStoredValue(c, lang, "language");
        Log.d("FRD_LNG_TCA", "Lang: " + selectedLocale);

        if (!StringUtils.isEmpty(selectedLocale)) {
            String deviceLanguage = java.util.Locale.getDefault().toString();
            String locale = "";
            // Derives the device locale. "en_US" becomes "en-US" when either spelling is in
            // supportedLocales; otherwise only the language, e.g. "en", is used.
            if (DeviceUtils.supportedLocales.containsKey(deviceLanguage)) {
                locale = deviceLanguage.replace("_", "-");
            } else if (DeviceUtils.supportedLocales.containsKey(deviceLanguage.replace("_", "-"))) {
                locale = deviceLanguage.replace("_", "-");
            } else {
                locale = Locale.getDefault().getLanguage().split("_")[0];
            }
            Log.d("FRD_LNG_TCA","Locale Default: "+Locale.getDefault().toString());
            Log.d("FRD_LNG_TCA","Conflang: "+locale);
            if (!selectedLocale.equals(locale)) {
                java.util.Locale newLocale;
                // new Locale("zh_CN") would take the whole string as the language code, so both
                // Chinese variants map to the Locale constants.
                if (selectedLocale.equals("zh_CN"))
                    newLocale = Locale.SIMPLIFIED_CHINESE;
                else if (selectedLocale.equals("zh_TW"))
                    newLocale = Locale.TRADITIONAL_CHINESE;
                else
                    newLocale = new java.util.Locale(selectedLocale);
                Log.d("FRD_LNG_TCA","Locale set by updateLanguae: "+newLocale.toString());

                cfg.locale = newLocale;

                // Updates the JVM default, this context's resources and the system Resources. This
                // lets code that reads any of them see the new locale.
                Locale.setDefault(newLocale);
                c.getResources().updateConfiguration(cfg,
                        c.getResources().getDisplayMetrics());

                Configuration config = Resources.getSystem().getConfiguration();
                config.locale = newLocale;
                Resources.getSystem().updateConfiguration(config,
                        Resources.getSystem().getDisplayMetrics());
            }
        }
    }

    public static boolean isActivityAttached() {
        return activityAttached;
    }

    private void setupCalligraphy() {
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
    }

    /**
     * Cancels any earlier timer first, so only one sync timer runs. The first sync comes 60,000 ms
     * after start, then every 60,000 ms at a fixed rate.
     */
    private void startSyncTimer() {
        // one sync timer at a time
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(newSyncTask(), 60000, 60000);
    }

    public static synchronized TCApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs secondary dex files before anything loads classes from them.
        MultiDex.install(this);
    }

    private void loadSignatures() {
        try {
            PackageInfo info = getApplicationContext().getPackageManager()
                    .getPackageInfo(
                            getApplicationContext().getPackageName(),
                            PackageManager.GET_SIGNATURES);
            // If the lookup fails, the exception is only logged and signatures keeps its previous
            // value, null if never set.
            signatures = info.signatures;
        } catch (Exception e) {
            Log.d("App", "S not found");
        }
    }

    public static void clearSignatures() {
        signatures = null;
    }

    public void setAppListener(AppEventListener appListener) {
        this.appListener = appListener;
    }

    public BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Each call creates a new SyncManager and restarts the timer. From then on, the lifecycle
     * callbacks control the timer.
     */
    public void startSync() {
        syncManager = new SyncManager();
        startSyncTimer();
    }

    public AppEventListener getAppListener() {
        return appListener;
    }

    private void clearDataIfEmpty() {
        // Runs DataCleaner when TCActivity.dataCache is null or empty.
        if (TCActivity.dataCache == null || TCActivity.dataCache.isEmpty()) {
            Log.d("FRD_TIMEOUT","Data cleared (by app destroy or app launch)");
            DataCleaner.clear(getApplicationContext());
        }
    }

    /**
     * Process-wide pause: stops syncing while no activity is in the foreground. A cancelled Timer
     * cannot be reused, so onAppForegrounded builds a new one through startSyncTimer.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onAppBackgrounded() {
        //App in background

        if (syncManager != null)
            timer.cancel();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onAppDestroy() {
        //App in destroy
        if (cleanupTimer != null) cleanupTimer.cancel();
        if (syncManager != null)
            timer.cancel();
        clearDataIfEmpty();
    }

    /**
     * Runs on every return to the foreground. It clears data when the cache is empty, then
     * restarts the sync timer if startSync has run.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        //App in foreground
        clearDataIfEmpty();

        if (syncManager != null)
            startSyncTimer();
    }


    @Override
    public void onCreate() {

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Bootstrap and Localizer are initialised before super.onCreate(). instance is assigned
        // just after, so getInstance() stays null until then.
        Bootstrap.init(this);
        Localizer.init(this);

        AppConstants.appCode = "QFZ";

        if (instance == null) {
            instance = this;
        }
        super.onCreate();

        // The DataStore must be set up before logAdSession inserts into it and before initPubNub
        // looks up settings.
        DataStore.setup(this);

        // Called with a null language argument.
        updateLanguage(this, null);

        Localizer.applyLocale();

        recordFirstLaunch();

        setupCalligraphy();

        subscribeMessages();
        logAdSession();
        registerNetworkReceiver();

        // Registers this object so that the @OnLifecycleEvent methods receive process lifecycle
        // events.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        loadSignatures();

        initAppState();

        DataStore.setup(this);


        logAdSession();


    }

    public WebView getWebView() {
        return webView;
    }

    public String getLastUrl() {
        return lastUrl;
    }

    public void setLastUrl(String url) {
        this.lastUrl = url;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public SessionStore getDataStore() {
        if (dataStore == null) {
            dataStore = new SessionStore();
        }
        return dataStore;
    }

    /**
     * Work is subscribed on the io scheduler and observed on the main thread. So accept runs on
     * the UI thread, where toasts and fragment manager access are allowed. Messages that arrive
     * with no attached activity are dropped.
     */
    private static void subscribeMessages() {
        RxHelper.MessageStream.get().messages()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<MessageData>() {
                    @Override
                    public void accept(MessageData data) throws Exception {
                        if (!activityAttached || currentActivity == null) return;
                        DialogFragment fragment = findCurrentFragment();
                        if (fragment != null) {
                            deliverToFragment(fragment, data.getMessage());
                        } else {
                            Toast.makeText(currentActivity, data.getMessage(), Toast.LENGTH_SHORT).show();
                            ThreadUtils.pause(currentActivity, 200);
                        }
                    }
                });
    }

    /**
     * id must not be null. A matching id returns the current client, which may be null; any other
     * id rebuilds through ensurePubNub.
     */
    public static PubNub getPubNubFor(final String id) {
        if (id.equals(eventId)) return pubNub;
        ensurePubNub(id);
        return pubNub;
    }

    /**
     * Returns the last DialogFragment in the activity's top-level fragment list, or null. Child
     * fragments are not searched.
     */
    private static DialogFragment findCurrentFragment() {
        DialogFragment current = null;
        List<Fragment> fragList = currentActivity.getSupportFragmentManager().
                getFragments();
        if (fragList != null) {
            for (Fragment f : fragList) {
                if (f instanceof DialogFragment) {
                    current = (DialogFragment) f;
                }
            }
        }
        return current;
    }

    /**
     * A different id drops the current client before rebuilding. For example, with eventId "A", a
     * call with "B" sets pubNub to null and calls initPubNub("B"). If "B" has no keys, pubNub
     * stays null and eventId stays "A".
     */
    public static void ensurePubNub(String eventid) {
        if (!eventId.equals(eventid)) pubNub = null;
        if (pubNub == null) initPubNub(eventid);
    }
}
