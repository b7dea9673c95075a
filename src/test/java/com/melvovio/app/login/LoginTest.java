/*
 * Tests the password login screen against the in-process server. openLogin, type and
 * runEventSplash are shared helpers that FingerprintTest also calls. type fills the first two
 * fields and submits, and the login screen then starts EventSplashScreen for a result.
 * runEventSplash drives that splash until it finishes and passes its result back. One test checks
 * that a good login fills the local store, the session and the server's analytics and opens the
 * launcher. The other checks the alerts for a wrong password, an empty password and no network.
 */
package com.melvovio.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melvovio.app.EventSplashScreen;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app300000914.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

import database.DataStore;
import localization.Localizer;
import server.Server;
import session.SessionManager;

/** Login: typed name and password go through EventSplashScreen to the server, which fills the local store. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Handle to the server, whose store the assertions compare with the app's local DataStore.
     */
    private Server server;

    @Before
    public void setUp() throws Exception {
        server = LoginFlow.server();
        // Event 1001's touchid is set to "0" before each test. Here the login goes straight on to
        // the launcher, while FingerprintTest keeps the seed value and gets the setup prompt.
        server.store.find("events", "id", "1001").put("touchid", "0");
    }

    static Login openLogin() {
        return Robolectric.buildActivity(Login.class).setup().get();
    }

    /**
     * Child 0 of the container is taken as the name field and child 1 as the password field. A
     * layout with another order would put the texts in the wrong fields.
     */
    public static void type(Login login, String name, String password) {
        ViewGroup fields = login.findViewById(R.id.container);
        ((EditText) fields.getChildAt(0)).setText(name);
        ((EditText) fields.getChildAt(1)).setText(password);
        // Submitting either requests the splash for a result or shows an alert dialog, as the
        // tests below check.
        login.findViewById(R.id.submit).performClick();
    }

    /** Runs the EventSplashScreen that the screen (Login) started and hands its result back to it. */
    public static void runEventSplash(android.app.Activity login) throws Exception {
        // The splash must be the first activity requested for a result. If nothing was requested,
        // started is null and the next line throws a NullPointerException.
        Intent started = LoginFlow.nextForResult(login);
        assertEquals(EventSplashScreen.class.getName(), started.getComponent().getClassName());
        ActivityController<EventSplashScreen> splash = Robolectric.buildActivity(EventSplashScreen.class, started);
        // The calling activity is set before setup so the splash has a caller for its result.
        shadowOf(splash.get()).setCallingActivity(login.getComponentName());
        splash.setup();
        // waitFor pumps the main looper and starts the services the splash asks for. It stops once
        // the splash is finishing, or after at most 500 rounds.
        LoginFlow.waitFor(() -> splash.get().isFinishing());
        shadowOf(login).receiveResult(started, shadowOf(splash.get()).getResultCode(),
                shadowOf(splash.get()).getResultIntent());
    }

    @Test
    public void loginFillsTheStoreAndOpensTheEventHome() throws Exception {
        Locale before = Locale.getDefault();
        Login login = openLogin();
        // The name has surrounding spaces and different capitals, yet the login is expected to
        // succeed.
        type(login, " Anna@Example.com ", LoginFlow.PASSWORD);
        runEventSplash(login);
        assertEquals(before, Locale.getDefault()); // the event id is not a language

        // The count of local launchers for event 1001 must equal the server's count for that
        // event, which shows the whole list was copied.
        assertEquals(server.store.where("launchers", "eventid", "1001").size(), DataStore.count("launchers", "eventid", "1001"));
        assertEquals("Anna", DataStore.findItem("registrant", "id", "501").get("firstname"));
        assertEquals("501", SessionManager.getRegistrantId(login));
        // The server logs the login as an analytics row, and its token must equal the session
        // token the app saved.
        JSONObject tracked = server.store.find("analytics", "action", "login");
        assertEquals(SessionManager.getSessionToken(login), tracked.getString("token"));
        assertNotNull(LoginFlow.started("com.melvovio.app.modules.launcher.LauncherListLeft"));
    }

    @Test
    public void wrongPasswordEmptyFieldsAndOfflineShowTheirAlerts() throws Exception {
        Login login = openLogin();
        // A wrong password still goes through the splash. The server's rejection comes back as a
        // dialog, and no launchers are stored.
        type(login, LoginFlow.LOGIN, "wrong");
        runEventSplash(login);
        assertTrue(LoginFlow.dialogTexts(), LoginFlow.dialogTexts().contains("The login or password is not correct."));
        assertEquals(0, DataStore.count("launchers"));

        // An empty password is caught on the screen itself: the alert shows and no splash is
        // requested.
        type(login, LoginFlow.LOGIN, "");
        assertTrue(LoginFlow.dialogTexts().contains(Localizer.getString("login_alert_message_incorrect_credentials")));
        assertNull(LoginFlow.nextForResult(login));

        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline. Correct credentials then get the
        // connection alert instead of a splash.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        type(login, LoginFlow.LOGIN, LoginFlow.PASSWORD);
        assertTrue(LoginFlow.dialogTexts().contains(Localizer.getString("general_alert_message_please_check_your_connection")));
        assertNull(LoginFlow.nextForResult(login));
    }
}
