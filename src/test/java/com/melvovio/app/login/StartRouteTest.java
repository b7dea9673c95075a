/*
 * Tests which screen follows app start. Splash is built, and LoginFlow.started pumps the looper
 * and runs any started services until the expected activity is started. The loginmode the server
 * stores for the app picks the route. With the seed data and no session it is Login. With
 * "activation_passwordrecovery" it is ActivateAccountActivity in recovery mode for event 1001.
 * With "passwordrecovery" Login shows a forgot-password link that opens that activity.
 */
package com.melvovio.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melvovio.app.Splash;
import com.melvovio.app.modules.launcher.ActivateAccountActivity;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.Logger;
import com.melvovio.app300000914.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import database.DataStore;
import localization.Localizer;
import server.Server;

/** The start: Splash starts UpdateService, which loads the app from the server; its answer picks the next screen. */
@RunWith(RobolectricTestRunner.class)
public class StartRouteTest {
    private Server server;

    @Before
    public void setUp() throws Exception {
        // Each test starts from freshly reset server data, so a changed loginmode does not leak
        // into other tests.
        server = LoginFlow.server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Returns the intent of the expected activity, or null if it was not started within waitFor's
     * 500 rounds.
     */
    private Intent start(String expected) throws Exception {
        Robolectric.buildActivity(Splash.class).setup();
        return LoginFlow.started(expected);
    }

    @Test
    public void withoutSessionTheAppIsStoredAndLoginOpens() throws Exception {
        assertNotNull(start(Login.class.getName()));
        // The app row stored under Logger.APP_KEY and exactly one event show that the server's
        // answer reached the local store. The localized title shows the strings arrived as well.
        assertEquals("1", DataStore.findItem("app", "id", Logger.APP_KEY).get("apptypeid"));
        assertEquals(1, DataStore.count("events"));
        assertEquals("Log in", Localizer.getString("login_title_login"));
    }

    @Test
    public void activationAndPasswordRecoveryAnswersPickTheirScreens() throws Exception {
        // The server row is changed before Splash is built, so the start reads the new mode.
        server.store.find("app", "id", Logger.APP_KEY).put("loginmode", "activation_passwordrecovery");
        Intent next = start(ActivateAccountActivity.class.getName());
        assertEquals(true, next.getBooleanExtra("passwordRecovery", false));
        assertEquals("1001", next.getStringExtra("eventid"));

        server.store.find("app", "id", Logger.APP_KEY).put("loginmode", "passwordrecovery");
        // The intent Splash started is used to build the Login screen, so the extras it carries
        // reach that screen.
        Login login = Robolectric.buildActivity(Login.class, start(Login.class.getName())).setup().get();
        TextView forgot = login.findViewById(R.id.tvForgotPassword);
        assertEquals(View.VISIBLE, forgot.getVisibility());
        assertEquals("Forgot your password?", forgot.getText().toString());
        forgot.performClick();
        Intent recovery = shadowOf(login).getNextStartedActivity();
        assertEquals(ActivateAccountActivity.class.getName(), recovery.getComponent().getClassName());
        assertTrue(recovery.getBooleanExtra("passwordRecovery", false));
    }
}
