/*
 * Runs the app as one session on a simulated phone, starting from the launcher intent. Each outer
 * round starts one activity, then pumps the main looper in 50 ms steps until that screen starts
 * another activity or QUIET_MS passes with nothing happening. While it waits, it fills in the
 * login, access-code or fingerprint screen once, runs services the app starts, captures each new
 * dialog, grants permission requests, and returns a result when a screen started for a result
 * finishes. Screen links each such screen to its caller. capture writes numbered PNGs, using the
 * shot counter that every capture shares, and prints the visible texts.
 */
package com.melvovio.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.melvovio.app300000914.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's host for the README's start command (mvn -B -Pstart test): Robolectric is the phone. It creates the
 * Application from the manifest, launches the launcher activity with the main looper running, runs the services and
 * activities the app starts, writes a PNG of each screen it reaches and prints its visible texts. Host's part only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    /**
     * The quiet period in milliseconds (8000 by default), settable with -Dhost.quietMs; it starts
     * over after each service, permission grant or returned result.
     */
    private static final long QUIET_MS = Long.getLong("host.quietMs", 8000);
    /**
     * The maximum number of activity starts (10 by default), settable with -Dhost.maxScreens.
     */
    private static final int MAX_SCREENS = Integer.getInteger("host.maxScreens", 10);
    private final File screens = new File(System.getProperty("screens.dir", "target/screens"));
    /**
     * Incremented by every capture to number the files, so files sort in the order they were
     * taken.
     */
    private int shot;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        screens.mkdirs();
        // Without a launcher activity this is null and the loop does not run.
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Screen screen = null;
        Dialog shownDialog = null;
        for (int count = 0; next != null && count < MAX_SCREENS; count++) {
            screen = start(next, screen);
            // Cleared so the inner loop waits for the next start made by the new screen.
            next = null;
            long quietSince = System.currentTimeMillis();
            boolean acted = false;
            while (next == null && System.currentTimeMillis() - quietSince < QUIET_MS) {
                // Read again each round, because returnResult can make the caller the current
                // screen.
                Activity activity = screen.controller.get();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                // Each helper returns false while its screen is not ready yet, so it is tried
                // again in the next round until it returns true.
                if (!acted) {
                    // The fingerprint screen is recognized by class name, the access-code screen
                    // by its input view, and any other screen goes to typeLogin.
                    acted = activity.getClass().getSimpleName().equals("FingerprintActivity") ? chooseFingerprint(activity)
                            : activity.findViewById(R.id.access_code_input) != null ? typeAccessCode(activity)
                            : typeLogin(activity);
                }
                // The host runs services itself, since Robolectric only records that they were
                // started.
                Intent service = shadowOf(app).getNextStartedService();
                if (service != null) {
                    runService(service);
                    quietSince = System.currentTimeMillis();
                }
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Only a dialog that is showing and different from the last captured one is
                // captured, so each dialog is captured once.
                if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
                    shownDialog = dialog;
                    capture("dialog", dialog.getWindow().getDecorView());
                }
                next = shadowOf(app).getNextStartedActivity();
                // A permission request shows up as a started activity; it is answered here and is
                // not treated as a new screen.
                if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    grantRequestedPermissions(activity);
                    next = null;
                    quietSince = System.currentTimeMillis();
                }
                // A screen started for a result that finishes without starting another is
                // captured, and its result goes back to the caller, which becomes the current
                // screen; setting acted stops the caller's screen from being typed into again.
                if (next == null && screen.caller != null && activity.isFinishing()) {
                    capture(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
                    screen = returnResult(screen);
                    acted = true;
                    quietSince = System.currentTimeMillis();
                }
                Thread.sleep(50);
            }
            // The screen current when the round ends is captured once more.
            Activity activity = screen.controller.get();
            capture(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
        }
    }

    /** A screen the host started, with the screen that started it for a result (null when none) and its request. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen caller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Screen caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /** The finished screen's result code and data go to the screen that asked for them, which comes back. */
    private static Screen returnResult(Screen finished) {
        // The result code and intent are read before the finished activity is destroyed.
        Activity activity = finished.controller.get();
        int resultCode = shadowOf(activity).getResultCode();
        Screen caller = finished.caller;
        System.out.println("== result " + resultCode + " of " + activity.getClass().getSimpleName() + " back to "
                + caller.controller.get().getClass().getSimpleName());
        finished.controller.pause().stop().destroy();
        // The stopped caller is brought back to started, then receives the result, and is resumed
        // only after that.
        caller.controller.restart();
        shadowOf(caller.controller.get()).callOnActivityResult(finished.requestCode, resultCode,
                shadowOf(activity).getResultIntent());
        caller.controller.resume();
        return caller;
    }

    /**
     * On the access-code screen, once its texts are loaded, the person types the code given as -Dhost.accesscode and
     * taps its button. Returns true once done (or when nothing is to be typed).
     */
    private boolean typeAccessCode(Activity activity) {
        // Without -Dhost.accesscode there is nothing to type, so the method returns true.
        String code = System.getProperty("host.accesscode");
        TextView label = activity.findViewById(R.id.access_code_label);
        // While the label still shows its raw resource key, the texts have not loaded; with a code
        // given, the method returns false so the next round tries again.
        if (code == null || "homescreen_label_access_code".equals(label.getText().toString())) {
            return code == null;
        }
        System.out.println("== typed the access code " + code);
        ((EditText) activity.findViewById(R.id.access_code_input)).setText(code);
        capture(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
        activity.findViewById(R.id.access_code_ok).performClick();
        return true;
    }

    /**
     * At the fingerprint offer the person taps its button when -Dhost.fingerprint=enable is given, else presses back.
     * Returns true once done.
     */
    private static boolean chooseFingerprint(Activity activity) {
        // Before the layout has this button, the method returns false and is retried.
        View button = activity.findViewById(R.id.button);
        if (button == null) {
            return false;
        }
        // Any value other than "enable", or none at all, presses back.
        if ("enable".equals(System.getProperty("host.fingerprint"))) {
            List<String> texts = new ArrayList<>();
            collectTexts(button, texts);
            System.out.println("== tapped \"" + String.join(" ", texts) + "\"");
            button.performClick();
        } else {
            System.out.println("== pressed back");
            activity.onBackPressed();
        }
        return true;
    }

    /**
     * The person types the name and password given as -Dhost.login / -Dhost.password into a screen with a password
     * field, and taps its first button. Returns true once done (or when nothing is to be typed).
     */
    private boolean typeLogin(Activity activity) {
        String login = System.getProperty("host.login");
        String password = System.getProperty("host.password");
        List<View> fields = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), fields);
        EditText name = null;
        EditText secret = null;
        Button button = null;
        for (View view : fields) {
            // The test is on the password variation bit, which other password variations also
            // contain. The first matching field is used, and likewise the first other EditText and
            // the first Button, in tree order.
            if (view instanceof EditText && (((EditText) view).getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0) {
                secret = secret == null ? (EditText) view : secret;
            } else if (view instanceof EditText) {
                name = name == null ? (EditText) view : name;
            } else if (view instanceof Button && !(view instanceof android.widget.CompoundButton)) {
                button = button == null ? (Button) view : button;
            }
        }
        // The method returns true only when no login was configured; with a login given but fields
        // missing, it returns false and retries.
        if (login == null || password == null || name == null || secret == null || button == null) {
            return login == null;
        }
        System.out.println("== typed " + login + " and a password, tapped \"" + button.getText() + "\"");
        name.setText(login);
        secret.setText(password);
        capture(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
        button.performClick();
        return true;
    }

    /**
     * Walks the tree depth-first with each parent before its children, and skips any view that is
     * not VISIBLE together with all its children.
     */
    private static void collect(View view, List<View> into) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /** Starts the intent's activity; when the current screen started it for a result, that screen is its caller. */
    private Screen start(Intent intent, Screen current) throws Exception {
        ComponentName component = intent.getComponent();
        // Implicit intents are resolved through the package manager, and the start fails when no
        // activity of the app matches.
        if (component == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, 0);
            if (info == null) {
                throw new IllegalStateException("no activity of the app answers " + intent);
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        int requestCode = -1;
        // Drains every pending for-result start of the current screen, keeping the request code of
        // the entry whose intent is this same object; otherwise the code stays -1 and the new
        // screen has no caller.
        for (ShadowActivity.IntentForResult started; current != null
                && (started = shadowOf(current.controller.get()).getNextStartedActivityForResult()) != null; ) {
            requestCode = started.intent == intent ? started.requestCode : requestCode;
        }
        Screen caller = requestCode >= 0 ? current : null;
        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        System.out.println("== start " + type.getName() + (caller == null ? "" : " for a result (" + requestCode + ")"));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        // The caller is stopped before the new activity is set up and is recorded as its calling
        // activity, so getCallingActivity works in the new screen.
        if (caller != null) {
            caller.controller.pause().stop();
            shadowOf(controller.get()).setCallingActivity(caller.controller.get().getComponentName());
        }
        return new Screen(controller.setup(), caller, requestCode);
    }

    /** The person holding the phone allows what the app asks for. */
    private static void grantRequestedPermissions(Activity activity) {
        // Answers the activity's most recent permission request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("== permissions granted " + String.join(", ", request.requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // Every requested permission is granted, and the activity receives PERMISSION_GRANTED for
        // each.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void runService(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        // An intent without a component cannot be mapped to a class, so it is skipped.
        if (component == null) {
            return;
        }
        Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
        System.out.println("== service " + type.getName());
        // The service is created, then started with flags 0 and start id 1.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private void capture(String name, View root) {
        // Idling first runs pending layout and posted work before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        // Both sides are at least 1, since an unlaid view has size 0 and a bitmap needs a non-zero
        // size.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, a third capture named "dialog" is written as 03-dialog.png.
        File file = new File(screens, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("== screen " + file + "\n   " + String.join("\n   ", texts));
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            boolean secret = (((TextView) view).getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
            CharSequence text = ((TextView) view).getText();
            // A password field's text is printed as "(password)", so typed passwords never appear
            // in the output; empty texts are skipped.
            if (secret && text.length() > 0) {
                text = "(password)";
            }
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
