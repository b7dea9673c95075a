/*
 * Shared setup for the feed tests. signIn starts the Server and makes the same calls the app makes
 * at login: it loads the app, then event 1001, selects that event, and optionally logs the session
 * in. open starts BaseActivity the way ActivityNavigator does, and waitFor pumps the main looper
 * until background work has delivered its results. The tests call signIn first, then open a screen
 * or call the repository, then waitFor anything that loads in the background.
 */
package com.melvovio.app.feed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.RequestBuilder;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.Server;
import session.SessionManager;

/** Signs Anna (seed attendee 501) in to event 1001 against the replacement server, as the app's login does. */
public final class FeedTestSupport {
    static final String LOGIN = "anna@example.com";

    private FeedTestSupport() {
    }

    /**
     * With login false the event is still loaded but startLogin is skipped, which leaves the user
     * logged out for the login-prompt tests; the returned server gives tests access to its store.
     */
    public static Server signIn(boolean login) throws Exception {
        Server server = Server.start();
        Context context = RuntimeEnvironment.getApplication();
        // The password is hashed the way the app hashes it before sending.
        String hash = SessionManager.hashPassword(context, "summit2026");
        // The login parameters are copied into an ArrayList so that appid, and later eventid, can
        // be appended.
        List<NameValuePair> params = new ArrayList<>(SessionManager.getLoginParams(context, LOGIN, hash));
        params.add(new BasicNameValuePair("appid", Logger.appId));
        ApiClient client = new ApiClient(context);
        // The getApp URL is built before eventid is added, so only the getEvent request below
        // carries the event id.
        client.login(RequestBuilder.buildUrl("getApp", params, true), true);
        params.add(new BasicNameValuePair("eventid", "1001"));
        client.loadEvent(RequestBuilder.buildUrl("getEvent", params, true), "1001");
        // Selecting event 1001 makes the later feed calls and screens use this event.
        EventSession.getInstance().setEventId(context, "1001");
        if (login) {
            SessionManager.startLogin(context, LOGIN, hash, true, true);
            // the app's first Application stays TCApplication's instance for the whole test run
            if (TCApplication.getInstance() != context) {
                SessionManager.startLogin(TCApplication.getInstance(), LOGIN, hash, true, true);
            }
        }
        return server;
    }

    /** The screen opened as ActivityNavigator opens it: BaseActivity with the fragment's class in "clazz". */
    public static BaseActivity open(String screen, Bundle extras) {
        // The screen's fragment class name goes in "clazz", which is how BaseActivity learns which
        // fragment to host.
        Intent intent = new Intent().putExtras(extras).putExtra("clazz", screen).putExtra("title", "");
        // Setting the class name explicitly makes the intent resolve to BaseActivity inside this
        // application.
        intent.setClassName(RuntimeEnvironment.getApplication(), BaseActivity.class.getName());
        return Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the condition holds (background loads post their results there). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 15-second wall-clock limit covers background threads as well as the looper; when it
        // runs out, the AssertionError fails the test.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Each round advances the looper's clock by 20 ms and then checks the condition, so a
            // condition that is already true returns after a single round.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            // The real sleep gives background threads time to post their results.
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }
}
