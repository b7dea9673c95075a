/*
 * Runs the fingerprint login path end to end under Robolectric. The sensor and keyguard shadows
 * are set up so the device reports enrolled fingerprints and a secure lock screen. A normal
 * password login then goes through the event splash, and the login screen asks FingerprintActivity
 * for a result. Accepting that prompt and passing its result back leads on to the launcher. On
 * later login screens a simulated sensor success logs in only when the typed name matches the
 * stored login, and the pincode variant of the screen follows the same rule.
 */
package com.melvovio.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melvovio.app.loopdcontainer.FingerprintActivity;
import com.melvovio.app.loopdcontainer.LoopdLoginActivity;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app300000914.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import localization.Localizer;

/** Fingerprint login: offered once after a login, then the sensor (Robolectric's shadow) logs the stored user in. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    @Test
    public void fingerprintIsSetUpOnceThenLogsTheStoredUserIn() throws Exception {
        // The server is reset first because other tests change its seed rows. The returned handle
        // is not needed here.
        LoginFlow.server();
        Context app = RuntimeEnvironment.getApplication();
        ShadowFingerprintManager sensor =
                Shadow.extract((FingerprintManager) app.getSystemService(Context.FINGERPRINT_SERVICE));
        // Detected hardware, one enrolled fingerprint and a secure keyguard are all set before the
        // first login. That login then expects the fingerprint setup prompt.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);

        Login login = LoginTest.openLogin();
        LoginTest.type(login, LoginFlow.LOGIN, LoginFlow.PASSWORD);
        LoginTest.runEventSplash(login);
        // After the splash result comes back, the login screen's next request for a result must
        // target the setup prompt rather than the launcher.
        Intent prompt = LoginFlow.nextForResult(login);
        assertEquals(FingerprintActivity.class.getName(), prompt.getComponent().getClassName());
        FingerprintActivity setup = Robolectric.buildActivity(FingerprintActivity.class, prompt).setup().get();
        setup.findViewById(R.id.button).performClick();
        // Clicking the setup button must finish it with the fingerprint result code. That code and
        // the result intent are then handed to the login screen as if the system had delivered
        // them.
        assertEquals(LoopdLoginActivity.RESULT_CODE_FINGERPRINT, shadowOf(setup).getResultCode());
        shadowOf(login).receiveResult(prompt, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
        // started() skips any other activities that were started before the launcher list.
        assertNotNull(LoginFlow.started("com.melvovio.app.modules.launcher.LauncherListLeft"));

        // A fresh login screen stands in for the next app start. Its visible fingerprint container
        // shows that the setup was kept.
        Login next = LoginTest.openLogin();
        assertEquals(View.VISIBLE, next.findViewById(R.id.fingerprint_container).getVisibility());
        EditText name = (EditText) ((ViewGroup) next.findViewById(R.id.container)).getChildAt(0);
        // With a name other than the stored login, a sensor success must show the
        // incorrect-credentials toast and request nothing for a result.
        name.setText("ben@example.com");
        sensor.authenticationSucceeds();
        assertEquals(Localizer.getString("login_alert_message_incorrect_credentials"), ShadowToast.getTextOfLatestToast());
        assertNull(LoginFlow.nextForResult(next));

        // With the stored login typed, the same sensor success starts the event splash, so the
        // fingerprint replaces the password.
        name.setText(LoginFlow.LOGIN);
        sensor.authenticationSucceeds();
        assertEquals("com.melvovio.app.EventSplashScreen", LoginFlow.nextForResult(next).getComponent().getClassName());

        // the pincode screen opens while a login is saved, and a fingerprint checks the typed code
        Login pincode = Robolectric.buildActivity(Login.class,
                new Intent(app, Login.class).putExtra("isPincode", true)).setup().get();
        // The pincode screen is opened through the isPincode extra, and the login saved above
        // keeps the fingerprint container visible there as well.
        assertEquals(View.VISIBLE, pincode.findViewById(R.id.fingerprint_container).getVisibility());
        ((EditText) ((ViewGroup) pincode.findViewById(R.id.container)).getChildAt(0)).setText(LoginFlow.LOGIN);
        sensor.authenticationSucceeds();
        assertEquals("com.melvovio.app.EventSplashScreen", LoginFlow.nextForResult(pincode).getComponent().getClassName());
    }
}
