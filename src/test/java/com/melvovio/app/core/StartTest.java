/*
 * Runs the application start and the Splash screen in one Robolectric test. It first checks that
 * the manifest's application class ran onCreate through. It then seeds two translations, grants
 * the notification permission and removes the active network before building Splash. Finally it
 * advances the main looper two seconds to reach the delayed loading bar and the offline notice.
 */
package com.melvovio.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melvovio.app.Splash;
import com.melvovio.app.TCApplication;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.CredentialManager;
import com.melvovio.app.utils.Logger;
import com.melvovio.app300000914.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import database.DataStore;
import localization.Localizer;

/** The start: the application from the manifest starts whole, then Splash shows its screen and, offline with nothing stored, says it can't connect. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Inserts an app-wide translation and clears the Localizer cache at once so the next lookup
     * sees it; it is called before Splash is built, so the screen reads these texts.
     */
    private static void translation(String name, String value) {
        ContentValues cv = new ContentValues();
        cv.put("appid", Logger.appId);
        cv.put("name", name);
        cv.put("value", value);
        DataStore.insert("translations", cv);
        Localizer.clearCache(Logger.sessionPrefs);
    }

    @Test
    public void appStartsAndSplashShowsLoadingThenOfflineNotice() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof TCApplication);
        // onCreate ran to its end: the first launch is recorded, the network receiver registered.
        assertFalse(CredentialManager.get(app, "QXBw", app.getString(R.string.barcode), "").isEmpty());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof NetworkChangeReceiver));

        translation("general_alert_message_loading", "Loading…");
        translation("splash_label_unable_to_connect", "No connection");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A null active network makes the device look offline to any code that checks
        // connectivity.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertTrue(splash.findViewById(R.id.splash).isShown());
        View loadingBar = splash.findViewById(R.id.loading_bar);
        // Right after setup the bar is still hidden, because the looper clock has not moved yet.
        assertFalse(loadingBar.isShown());

        // The loading bar comes after the 2 s start delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(loadingBar.isShown());
        assertEquals("Loading…", ((TextView) splash.findViewById(R.id.splashloading)).getText().toString());

        // No stored events and no network: the notice shows and no screen follows.
        assertTrue(splash.findViewById(R.id.unable).isShown());
        assertEquals("No connection", ((TextView) splash.findViewById(R.id.unable_to_connect_label)).getText().toString());
        // Neither a service nor another activity may start while offline with no stored events.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
