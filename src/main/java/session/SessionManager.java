package session;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.HttpPoster;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.StringUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.melvovio.app.utils.ApiUrls;

import database.DataStore;

/**
 * The signed-in user: login and password hash, and the session the server's login call answers (token, user,
 * registrant and attendee ids) in the session preferences; the app's access type and login mode (from getApp) in
 * their own preferences, which survive clearing the session.
 */
public class SessionManager {
    private static final String APP_SETTINGS = "loginsettings";

    private static SessionManager instance;
    private final Context context;

    private SessionManager(Context context) {
        this.context = context;
    }

    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null || instance.context != context) {
            instance = new SessionManager(context);
        }
        return instance;
    }

    /** A field of the signed-in user's registrant row ("" when absent). */
    public String getValue(String key) {
        return user(context).getOrDefault(key, "");
    }

    private static SharedPreferences session(Context context) {
        return context.getSharedPreferences(Logger.sessionPrefs, Context.MODE_PRIVATE);
    }

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
    }

    /** The login params of getApp/getEvent: login and passhash, none without a login. */
    public static Collection<NameValuePair> getLoginParams(Context context, String login, String passwordHash) {
        List<NameValuePair> params = new ArrayList<>();
        if (!StringUtils.isEmpty(login)) {
            params.add(new BasicNameValuePair("login", login));
            params.add(new BasicNameValuePair("passhash", passwordHash == null ? "" : passwordHash));
        }
        return params;
    }

    /** The params of the update calls (getApp, getEvent): the app, this device and the stored login. */
    public static List<NameValuePair> getUpdateParams(Context context, String eventId) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("appid", Logger.appId));
        params.add(new BasicNameValuePair("devicetype",
                "android__" + Build.MANUFACTURER + " " + Build.MODEL + "__" + Build.VERSION.RELEASE));
        params.add(new BasicNameValuePair("lang", DeviceUtils.getLanguage(context, eventId)));
        params.add(new BasicNameValuePair("deviceid", DeviceUtils.getDeviceId(context)));
        params.add(new BasicNameValuePair("bundleid", context.getPackageName()));
        params.add(new BasicNameValuePair("os", "Android"));
        params.addAll(getLoginParams(context, getLogin(context), getPasswordHash(context)));
        return params;
    }

    /** sha-256 of the password as typed, lowercase hex. */
    public static String hashPassword(Context context, String password) {
        return sha256(password == null ? "" : password);
    }

    /** The hash that signs an action: sha-256 of (password hash + timestamp). */
    public static String computeHash(Context context, String timestamp) {
        return sha256(session(context).getString("passhash", "") + timestamp);
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isLoggedIn(Context context) {
        return !StringUtils.isEmpty(getSessionToken(context));
    }

    public static boolean isLoggedIn() {
        return isLoggedIn(TCApplication.getInstance());
    }

    public static String getSessionToken(Context context) {
        return session(context).getString("usertoken", "");
    }

    public static String getLogin(Context context) {
        return session(context).getString("login", "");
    }

    /** The stored password hash of the signed-in user ("" when none). */
    public static String getPasswordHash(Context context) {
        return session(context).getString("passhash", "");
    }

    public static long getUserId(Context context) {
        try {
            return Long.parseLong(session(context).getString("userid", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String getRegistrantId(Context context) {
        return session(context).getString("registrantid", "");
    }

    public static String getAttendeeId(Context context) {
        return session(context).getString("attendeeid", "");
    }

    /** The app's access type from getApp ("public" or another), null before the app was loaded. */
    public static String getAccessType(Context context) {
        return settings(context).getString("accesstype", null);
    }

    /** The app's login mode from getApp, e.g. "loginenabled"; "" before the app was loaded. */
    public static String getLoginMode(Context context) {
        return settings(context).getString("loginmode", "");
    }

    public static boolean isAvatarsEnabled(Activity activity) {
        return !"0".equals(settings(activity).getString("avatars", "1"));
    }

    /** Keeps the app's login settings from its getApp record. */
    public static void saveAppSettings(Context context, JSONObject app) {
        settings(context).edit()
                .putString("accesstype", app.optString("accesstype", null))
                .putString("loginmode", app.optString("loginmode", ""))
                .putString("avatars", app.optString("avatars", "1"))
                .apply();
    }

    /** The signed-in user's registrant row (empty when not signed in or not stored). */
    public static FeedItem getCurrentUser(Activity activity) {
        return user(activity);
    }

    private static FeedItem user(Context context) {
        return DataStore.findItem("registrant", "id", getRegistrantId(context));
    }

    /** Nothing to reload: every read goes to the stored session. */
    public static void refresh(Context context) {
    }

    /** Fingerprint login is on for the event when its "touchid" field is "1". */
    public static boolean isFingerprintEnabled(String eventId) {
        return "1".equals(DataStore.findItem("events", "id", eventId).getOrDefault("touchid", "0"));
    }

    /** Public access: signs in for the current and the selected event. Blocking (server call). */
    public static void loginPublic(Context context, String login, String passwordHash, String currentEventId,
                                   String selectedEventId) {
        List<NameValuePair> params = new ArrayList<>(getLoginParams(context, login, passwordHash));
        params.add(new BasicNameValuePair("mode", "public"));
        params.add(new BasicNameValuePair("eventid", currentEventId));
        params.add(new BasicNameValuePair("selectedeventid", selectedEventId));
        signIn(context, login, passwordHash, params, true);
    }

    /**
     * Full sign-in: saveLogin keeps login and password hash for the next start; fetchSession asks the server for
     * the session. Blocking (server call).
     */
    public static void startLogin(Context context, String login, String passwordHash, boolean saveLogin,
                                  boolean fetchSession) {
        if (saveLogin) {
            session(context).edit().putString("login", login).putString("passhash", passwordHash).apply();
        }
        if (fetchSession) {
            List<NameValuePair> params = new ArrayList<>(getLoginParams(context, login, passwordHash));
            params.add(new BasicNameValuePair("mode", "full"));
            signIn(context, login, passwordHash, params, saveLogin);
        }
    }

    private static void signIn(Context context, String login, String passwordHash, List<NameValuePair> params,
                               boolean saveLogin) {
        params.add(new BasicNameValuePair("appid", Logger.appId));
        String body = HttpPoster.post(ApiUrls.getApiUrl("login"), params, context);
        try {
            JSONObject answer = new JSONObject(body == null ? "{}" : body);
            if (!"Continue".equals(answer.optString("result"))) {
                Log.e("SessionManager", "login refused: " + answer.optString("message"));
                return;
            }
            SharedPreferences.Editor editor = session(context).edit()
                    .putString("usertoken", answer.optString("token"))
                    .putString("userid", answer.optString("userid"))
                    .putString("registrantid", answer.optString("registrantid"))
                    .putString("attendeeid", answer.optString("attendeeid"));
            if (saveLogin) {
                editor.putString("login", login).putString("passhash", passwordHash);
            }
            editor.apply();
        } catch (Exception e) {
            Log.e("SessionManager", "login failed: " + e.getMessage());
        }
    }
}
