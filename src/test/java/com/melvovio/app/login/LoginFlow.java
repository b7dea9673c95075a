package com.melvovio.app.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.Server;

/** Shared steps of the login tests: the server in-process with fresh data, the looper, services, dialogs. */
public final class LoginFlow {
    static final String LOGIN = "anna@example.com";
    static final String PASSWORD = "summit2026";

    private LoginFlow() {
    }

    /** The replacement server with its seed data again. */
    static Server server() throws Exception {
        Server server = Server.start();
        server.store.reset();
        return server;
    }

    /** Runs the main looper (and the services the app starts) until done, for at most ~10 s. */
    static void waitFor(BooleanSupplier done) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                Class<? extends Service> type =
                        Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, service).create().startCommand(0, 1);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until an activity of the class was started (skipping others started before it); null if none. */
    static Intent started(String className) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent next; found[0] == null
                    && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && className.equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The next activity the activity started for a result (null when none). */
    static Intent nextForResult(android.app.Activity activity) {
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (next.requestCode >= 0) {
                return next.intent;
            }
        }
        return null;
    }

    /** All texts of the latest dialog ("" when none is shown). */
    static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** All texts shown under the view. */
    public static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
