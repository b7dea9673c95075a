/*
 * Robolectric tests of the access-code screen, the scan screen, the event's loading splash and its
 * login. They run against an in-process server that is started once for the class. startAccessCode
 * treats one more "appUpdate" broadcast as the end of the screen's start-up load. openedEvent
 * waits for the event's container row and then moves the looper clock past the launch delay. The
 * tests cover typed, empty, unknown and scanned codes, a code passed in the intent, notifications,
 * fragment back-stack restores and the recent-events list with its edit mode. Some tests change
 * the server's answers or data and put them back in a finally block.
 */
package com.melvovio.app.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.melvovio.app.login.LoginFlow;
import com.melvovio.app.login.LoginTest;
import com.melvovio.app.modules.launcher.LauncherListLeft;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.loopdcontainer.LoopdAccessCodeActivity;
import com.melvovio.app.loopdcontainer.LoopdScanAccessCodeActivity;
import com.melvovio.app.loopdcontainer.LoopdSplashActivity;
import com.melvovio.app.utils.CredentialManager;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.ScanFragment;
import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.app300000914.R;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import database.DataStore;
import localization.Localizer;
import server.Server;

/** The access-code screen against the replacement server: typed, scanned and rejected codes, recent events. */
@RunWith(RobolectricTestRunner.class)
public class AccessCodeTest {

    /**
     * The server runs for the whole class rather than being started for each test.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        Server.start();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 20 ms real sleep, about 6 s, each followed by running the main
        // looper, so server answers reach the screen. A timeout ends silently, and the caller's
        // next assertion fails instead.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** All texts shown in the dialog. */
    static String dialogTexts(Dialog dialog) {
        return LoginFlow.texts(dialog.getWindow().getDecorView());
    }

    /** The access-code screen once its start-up load (getApp, checkUpdate) has sent "appUpdate" and set it up again. */
    private static LoopdAccessCodeActivity openAccessCode() throws InterruptedException {
        return startAccessCode(new Intent()).get();
    }

    private static ActivityController<LoopdAccessCodeActivity> startAccessCode(Intent intent) throws InterruptedException {
        // The count before the screen is built is the baseline. A second opening in the same test,
        // for example, waits for a count of 2 instead of returning at once on the first broadcast.
        long before = appUpdates();
        ActivityController<LoopdAccessCodeActivity> screen = Robolectric.buildActivity(LoopdAccessCodeActivity.class, intent).setup();
        waitFor(() -> appUpdates() > before);
        // One more idle runs the set-up work that the broadcast triggered.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static long appUpdates() {
        // Counts every broadcast the application has sent with the "appUpdate" action so far.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(sent -> "appUpdate".equals(sent.getAction())).count();
    }

    /** After the answer and the 2 s launch delay, the event's splash is started. */
    private static Intent openedEvent(Activity activity, String eventId) throws InterruptedException {
        // The container row for the event appears only after the server's answer is stored.
        waitFor(() -> DataStore.count("appcontainer", "tceventid", eventId) > 0);
        // Three seconds of looper time cover the launch delay, so a started splash is there to
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Returns null when nothing was started, which callers use to check that no event opened.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void knownCodeStoresContainerAndOpensEvent() throws Exception {
        LoopdAccessCodeActivity activity = openAccessCode();
        ((EditText) activity.findViewById(R.id.access_code_input)).setText("SUMMIT26");
        activity.findViewById(R.id.access_code_ok).performClick();

        Intent splash = openedEvent(activity, "1001");
        assertEquals(LoopdSplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("1001", splash.getStringExtra("eventid"));
        // the code's row and the server's container are one row
        assertEquals(1, DataStore.count("appcontainer", "accesscode", "SUMMIT26"));
        FeedItem container = DataStore.findItem("appcontainer", "accesscode", "SUMMIT26");
        assertEquals("300000914", container.get("tcappid"));
        assertEquals("aws-eu", container.get("environment"));
        // The logger's app id comes from the stored container.
        assertEquals("300000914", Logger.appId);
        assertEquals("1001", EventSession.getInstance().getEventId());
        // The touch block set while the request runs has been cleared again.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // the event's app wants a login: the load goes on to the login for the event, and that to its home
        LoopdSplashActivity loading = Robolectric.buildActivity(LoopdSplashActivity.class, splash).setup().get();
        LoginTest.runEventSplash(loading);
        Intent loginIntent = shadowOf(loading).getNextStartedActivity();
        assertEquals(Login.class.getName(), loginIntent.getComponent().getClassName());
        assertEquals("1001", loginIntent.getStringExtra("eventid"));
        Login login = Robolectric.buildActivity(Login.class, loginIntent).setup().get();
        // Marks the fingerprint prompt as already shown before the credentials are typed and the
        // login runs.
        CredentialManager.FingerprintPrefs.setFingerprintPromptShown(login, true);
        LoginTest.type(login, "anna@example.com", "summit2026");
        LoginTest.runEventSplash(login);
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(LauncherListLeft.class.getName(), home.getComponent().getClassName());
        // The event's home receives the event id as typeid.
        assertEquals("1001", home.getStringExtra("typeid"));
        // Opening the access-code screen again lists the event just visited as the first recent
        // event.
        RecyclerView recent = openAccessCode().findViewById(R.id.recyclerView);
        assertEquals("Melvovio Summit 2026", ((TextView) recent.getChildAt(0).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void anEventWhoseAppNeedsNoLoginOpensItsHomeDirectly() throws Exception {
        // Changes the app's login mode in the server store. The finally block restores
        // "loginenabled" so other tests still see an app that needs a login.
        Server.start().store.find("app", "id", "300000914").put("loginmode", "public");
        try {
            LoopdSplashActivity loading = Robolectric.buildActivity(LoopdSplashActivity.class,
                    new Intent().putExtra("eventid", "1001")).setup().get();
            LoginTest.runEventSplash(loading);
            // The home is started through the application rather than the splash, and the splash
            // then finishes.
            Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(LauncherListLeft.class.getName(), home.getComponent().getClassName());
            assertTrue(loading.isFinishing());
        } finally {
            Server.start().store.find("app", "id", "300000914").put("loginmode", "loginenabled");
        }
    }

    @Test
    public void unknownAndEmptyCodesShowInvalidCode() throws Exception {
        // the start-up load brings the app's texts: the screen shows words, no keys
        LoopdAccessCodeActivity activity = openAccessCode();
        String screen = LoginFlow.texts(activity.getWindow().getDecorView());
        assertTrue(screen.contains("Enter your event's access code"));
        // Fails, printing the screen's text, if any word looks like an untranslated key made of
        // lowercase words joined by underscores.
        assertFalse(screen, screen.matches("(?s).*\\b[a-z]+(_[a-z0-9]+)+\\b.*"));
        String invalid = Localizer.getString("homescreen_error_invalid_code");

        // empty: the message at once, and no request (the request's touch block never set)
        activity.findViewById(R.id.access_code_ok).performClick();
        Dialog empty = ShadowDialog.getLatestDialog();
        assertTrue(dialogTexts(empty).contains(invalid));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        ((EditText) activity.findViewById(R.id.access_code_input)).setText("NOSUCHCODE");
        activity.findViewById(R.id.access_code_ok).performClick();
        // The request is asynchronous, so the test waits for a different dialog object than the
        // previous one.
        waitFor(() -> ShadowDialog.getLatestDialog() != empty);
        assertTrue(dialogTexts(ShadowDialog.getLatestDialog()).contains(invalid));
        assertEquals(0, DataStore.count("appcontainer", "accesscode", "NOSUCHCODE"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Even after the launch delay, no event screen is started for a rejected code.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // a server that answers an empty list for a code: the same message, and the screen takes touches again
        Map<String, Server.Call> calls = ReflectionHelpers.getField(Server.start(), "calls");
        Server.Call containers = calls.get("/global/containerapps");
        // An empty JSON array stands for a server that knows no container for the code.
        Server.start().on("/global/containerapps", request -> new JSONArray());
        try {
            Dialog unknown = ShadowDialog.getLatestDialog();
            ((EditText) activity.findViewById(R.id.access_code_input)).setText("GONE26");
            activity.findViewById(R.id.access_code_ok).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() != unknown);
            assertTrue(dialogTexts(ShadowDialog.getLatestDialog()).contains(invalid));
            assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } finally {
            Server.start().on("/global/containerapps", containers);
        }
    }

    @Test
    public void givenCodeIsSubmittedOnceAndReturningRegistersNoSecondReceiver() throws Exception {
        // The "accessCode" extra makes the screen submit that code on its own once the start-up
        // load ends.
        ActivityController<LoopdAccessCodeActivity> screen = startAccessCode(new Intent().putExtra("accessCode", "SUMMIT26"));
        LoopdAccessCodeActivity activity = screen.get();
        assertEquals("1001", openedEvent(activity, "1001").getStringExtra("eventid"));

        // back from the event: the code is not submitted again, and one receiver waits for "appUpdate"
        screen.pause().resume();
        assertEquals("", ((EditText) activity.findViewById(R.id.access_code_input)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Exactly one receiver for "appUpdate" shows that resuming registered no second one.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("appUpdate")).size());
    }

    @Test
    public void notificationForTheRunningScreenIsShownAndMarkedRead() throws Exception {
        ContentValues message = new ContentValues();
        message.put("id", "m7");
        message.put("read", "0");
        // One unread message with the id the notification refers to.
        DataStore.insert("messages", message);
        ActivityController<LoopdAccessCodeActivity> screen = startAccessCode(new Intent());

        // A new intent on the running screen shows the notification text and marks message m7 as
        // read.
        screen.newIntent(new Intent().putExtra("notification", "Doors open at 9").putExtra("messageid", "m7"));
        assertTrue(dialogTexts(ShadowDialog.getLatestDialog()).contains("Doors open at 9"));
        assertEquals(1, DataStore.count("messages", "read", "1"));
    }

    @Test
    public void scanScreensComeBackFromTheBackStack() {
        LoopdScanAccessCodeActivity scan = Robolectric.buildActivity(LoopdScanAccessCodeActivity.class).setup().get();
        FragmentManager fragments = scan.getSupportFragmentManager();
        // The first round checks the fragment the activity put in the container. The second round
        // checks a fresh ScanFragment placed there with commitNow.
        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                fragments.beginTransaction().replace(R.id.scan_container, new ScanFragment()).commitNow();
            }
            Fragment shown = fragments.findFragmentById(R.id.scan_container);
            // Replacing the fragment with a blank one on the back stack and popping it at once
            // must put the earlier fragment's view back into the container.
            fragments.beginTransaction().replace(R.id.scan_container, new Fragment()).addToBackStack(null).commit();
            fragments.executePendingTransactions();
            fragments.popBackStackImmediate();
            assertSame(shown.getView(), ((ViewGroup) scan.findViewById(R.id.scan_container)).getChildAt(0));
        }
    }

    @Test
    public void scannedCodeIsFilledInAndSubmitted() throws Exception {
        LoopdAccessCodeActivity activity = openAccessCode();
        // The QR button starts the scan screen, and that intent is used to build it.
        activity.findViewById(R.id.access_code_qr).performClick();
        Intent scanIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoopdScanAccessCodeActivity.class.getName(), scanIntent.getComponent().getClassName());

        // first use: the camera is asked for and granted, then the scanner hands its decoded code on, as the camera does
        LoopdScanAccessCodeActivity scan = Robolectric.buildActivity(LoopdScanAccessCodeActivity.class, scanIntent).setup().get();
        // The camera permission asked for on first use is granted, and the result is passed back
        // with the request's own code.
        ShadowActivity.PermissionsRequest asked = shadowOf(scan).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scan.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The scanner's private result handler is read through reflection and given a decoded QR
        // result, in place of a real camera frame.
        ZXingScannerView.ResultHandler handler = ReflectionHelpers.getField(scan.findViewById(R.id.scanner), "resultHandler");
        handler.handleResult(new Result("EXPO27", null, null, BarcodeFormat.QR_CODE));
        // The scan screen finishes with RESULT_OK once it has a code.
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());

        // The scan's result is passed to the access-code screen, which fills in the code and
        // submits it like a typed one.
        shadowOf(activity).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals("EXPO27", ((EditText) activity.findViewById(R.id.access_code_input)).getText().toString());
        Intent splash = openedEvent(activity, "1002");
        assertEquals("1002", splash.getStringExtra("eventid"));
    }

    @Test
    public void recentEventsShowAndCanBeRemovedInEditMode() throws Exception {
        ContentValues event = new ContentValues();
        event.put("id", "1001");
        event.put("name", "Melvovio Summit 2026");
        event.put("datefrom", "2026-12-17");
        event.put("dateto", "2026-12-19");
        event.put("datafromgeteventcall", "1");
        // The event row is marked as loaded by getEvent, and it shows as the only recent event.
        DataStore.insert("events", event);

        LoopdAccessCodeActivity activity = openAccessCode();
        RecyclerView recent = activity.findViewById(R.id.recyclerView);
        assertEquals(1, recent.getAdapter().getItemCount());
        assertEquals("Melvovio Summit 2026", ((TextView) recent.getChildAt(0).findViewById(R.id.text)).getText().toString());
        View remove = recent.getChildAt(0).findViewById(R.id.recent_event_remove);
        // The remove button stays hidden until edit mode is turned on.
        assertEquals(View.GONE, remove.getVisibility());

        activity.findViewById(R.id.access_code_recent_events_gear).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.access_code_recent_events_gear_done).getVisibility());
        // The rows are bound again after the gear is tapped, so the remove button is looked up
        // once more before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        remove = recent.getChildAt(0).findViewById(R.id.recent_event_remove);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        assertEquals(0, recent.getAdapter().getItemCount());
        // Removing the last recent event hides the whole recent-events section.
        assertEquals(View.GONE, activity.findViewById(R.id.recent_events_wrapper).getVisibility());

        // Tapping done leaves edit mode and shows the gear again.
        activity.findViewById(R.id.access_code_recent_events_gear_done).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.access_code_recent_events_gear).getVisibility());
    }
}
