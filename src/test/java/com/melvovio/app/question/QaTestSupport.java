/*
 * Helpers shared by the Q&A tests: signIn starts the replacement server and stores the app, the
 * event and the session the way a login does. open and start then build BaseActivity from an
 * intent under Robolectric and idle the main looper. Tests find views through screen,
 * questionList, row and texts, poll slow loads with waitFor, and read the server's own rows with
 * stored. signIn has to run before any screen is opened, because the screens read the stored event
 * and session it sets up.
 */
package com.melvovio.app.question;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app300000914.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import database.DataStore;
import server.Server;
import session.SessionManager;

/** Signs in against the replacement server, opens Q&A screens the way the app does, waits for loaders. */
final class QaTestSupport {
    /**
     * Event id sent with the getEvent load and set as the session's current event, so every screen
     * opened after signIn shows this event.
     */
    static final String EVENT = "1001";

    private QaTestSupport() {
    }

    /** Starts the server, loads the app and the event and signs in, as the app's login does. */
    static Context signIn(String login, String password) throws Exception {
        Server.start();
        Context app = RuntimeEnvironment.getApplication();
        DataStore.setup(app);
        // The same hash is sent to getApp and getEvent and stored by startLogin, so the server's
        // checks and the saved session agree.
        String hash = SessionManager.hashPassword(app, password);
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("appid", "300000914"));
        params.add(new BasicNameValuePair("login", login));
        params.add(new BasicNameValuePair("passhash", hash));
        ApiClient api = new ApiClient(app);
        api.login(RequestBuilder.buildUrl("getApp", params, true), true);
        // params is reused: eventid is added only after getApp, so getEvent receives appid, login,
        // passhash and eventid together.
        params.add(new BasicNameValuePair("eventid", EVENT));
        api.loadEvent(RequestBuilder.buildUrl("getEvent", params, true), EVENT);
        SessionManager.startLogin(app, login, hash, true, true);
        // The current event is set last, after its data has been loaded, so screens opened
        // afterwards read event 1001's rows.
        EventSession.getInstance().setEventId(app, EVENT);
        return app;
    }

    /** The screen an intent opens in BaseActivity (extra clazz), created and resumed. */
    static BaseActivity open(Intent intent) {
        return start(intent).get();
    }

    /**
     * Returns the controller so a test can drive the lifecycle further. setup() creates, starts
     * and resumes the activity, and the idle() after it runs one frame of posted work so the first
     * loads can begin.
     */
    static ActivityController<BaseActivity> start(Intent intent) {
        // Whatever component the intent named is replaced, because every screen here is hosted by
        // BaseActivity, which picks its content from the extras.
        intent.setClassName(RuntimeEnvironment.getApplication(), "com.melvovio.app.BaseActivity");
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** The next screen the activity started, opened. */
    static BaseActivity openNext(android.app.Activity from) {
        // If the activity started nothing, the intent is null and setClassName in start throws.
        return open(shadowOf(from).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T screen(FragmentActivity activity) {
        // The cast is unchecked, so a wrong T shows up as a ClassCastException where the caller
        // uses the result.
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.contentbox1);
    }

    /** The question list page of the Q&A screen. */
    static com.melvovio.app.modules.askaquestion.QuestionListFragment questionList(FragmentActivity activity) {
        // The Q&A fragment keeps its pages as child fragments with the list first; get(0) throws
        // if no page has been added yet.
        return (com.melvovio.app.modules.askaquestion.QuestionListFragment)
                screen(activity).getChildFragmentManager().getFragments().get(0);
    }

    /** Runs the main looper's due work, one frame on. */
    static void idle() {
        // 17 ms is about one frame: idleFor moves the paused looper's clock on by that much and
        // runs whatever has come due, including postDelayed work.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(17));
    }

    /**
     * Polls at most 400 times, each with a 20 ms sleep and one idle, so about 8 s of wall time and
     * 6.8 s of looper time. It returns quietly on timeout and leaves the failure to the caller's
     * assertion.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * The shadowed ConnectivityManager reports the network info set here as active; null means the
     * app sees no connection.
     */
    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (online) {
            shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                    android.net.NetworkInfo.State.CONNECTED));
        } else {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    /** The list row that shows the text, or null. */
    static View row(androidx.recyclerview.widget.RecyclerView list, String text) {
        // Only attached children are searched, so a row scrolled out of the RecyclerView is not
        // found; the tests' tall screen qualifier keeps rows laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            // contains matches part of a text, so a fragment of a question is enough to find its
            // row.
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The fragment's options menu, built as the activity builds it. */
    static android.view.Menu menu(Fragment fragment) {
        // RoboMenu is an in-memory Menu. Calling onCreateOptionsMenu on it fills it without any
        // toolbar, so findItem works by id.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(fragment.requireContext());
        fragment.onCreateOptionsMenu(menu, fragment.requireActivity().getMenuInflater());
        return menu;
    }

    /** The question row in the server's store. */
    static org.json.JSONObject stored(String id) throws Exception {
        // Reads the server's current row, so a test can check what an action changed there and not
        // only what the screen shows.
        return Server.start().store.find("question", "id", id);
    }

    /** Every text shown under the view. */
    static String texts(View view) {
        if (view instanceof TextView) {
            // A visible TextView adds its text plus a newline, and a hidden one adds nothing.
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "\n" : "";
        }
        StringBuilder all = new StringBuilder();
        // A hidden group adds nothing for its whole subtree, and a view that is neither TextView
        // nor ViewGroup gives an empty string.
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
