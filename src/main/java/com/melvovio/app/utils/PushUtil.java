/*
 * Handles push-messaging registration and the delivery of incoming pushes. A received token is
 * saved in private SharedPreferences under "regid" and then posted to "push/register" once for
 * each stored event that has both an id and an appid. Each successful response becomes a row in
 * the "pushtoken" table, and that row's "enabled" column later decides whether chat notifications
 * appear, through isEventEnabled. onPushReceived sends an incoming Intent down one of four
 * branches, chosen by its extras: chat alerts, contact-exchange types, contact requests with
 * accept and deny actions, and plain messages. If none of them matches, nothing happens.
 */
package com.melvovio.app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.melvovio.app.SplashPicker;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.networking.helper.ActionReceiver;
import com.melvovio.app300000914.R;

import org.json.JSONException;
import org.json.JSONObject;

import account.UserSession;
import messaging.PushService;
import database.DataStore;
import sync.ChatSync;

public class PushUtil {


    /**
     * Returned unchanged by getSenderId and never reassigned in this class.
     */
    private static String senderId = "KWxnNnIQ7";

    /**
     * Returned unchanged by getKeyPrefix and never reassigned in this class.
     */
    private static String keyPrefix = "IVxe";

    /**
     * Runs once for every item in "events" and skips items that lack id or appid. Each
     * sendRegistration call returns at once and reports its result later, through its callback.
     */
    private void registerEvents(Context context, String token) {

        for (FeedItem event : DataStore.getItems("events")) {
            if (event.has("id") && event.has("appid")) {
                sendRegistration(context, event.get("appid"), event.get("id"), token);
            }
        }
    }

    /**
     * Called from the background thread started in receiveToken, so the preference write and the
     * table reads in storeToken stay off the caller's thread.
     */
    private void handleToken(Context context, String token) {
        Log.d("Push Util", "Token received");
        storeToken(context, token);
    }

    public static String getSenderId() {
        return senderId;
    }

    /**
     * A null context falls back to the application instance. The result is "" when no token was
     * ever saved, and null only when no context can be found. The preference file is named by
     * Class.toString, that is "class " plus the full class name, and saveRegId and getStoredRegId
     * use the same file.
     */
    public static String getRegId(Context context) {
        if (context == null)
            context = TCApplication.getInstance();

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(PushUtil.class.toString(), Context.MODE_PRIVATE);
            if (prefs != null)
                return prefs.getString("regid", "");
        }

        return null;
    }

    /**
     * Registers only when no "pushtoken" row exists yet for eventId, so repeat calls after a
     * successful registration send nothing. An empty stored token makes sendRegistration return
     * without a request.
     */
    public static void registerForEvent(Context context, String appId, String eventId) {
        // Check if registered?
        if (context != null && appId != null && eventId != null && DataStore.count("pushtoken", "eventid", eventId) == 0)
            sendRegistration(context, appId, eventId, getRegId(context));
    }

    /**
     * Returns true only for the three listed type values, and the comparison is case-sensitive.
     * Without a "type" extra the result is false.
     */
    private static boolean isContactIntent(Intent intent) {
        return intent.hasExtra("type")
                && (intent.getStringExtra("type").equals("contactExchange") || intent.getStringExtra("type").equals("relationshipRequest") || intent.getStringExtra("type").equals("relationshipRequestAccepted"));
    }

    /**
     * Same result as getRegId; it only delegates.
     */
    public static String getRegistrationId(Context context) {
        return getRegId(context);
    }

    /**
     * Reads the same "regid" preference with the same fallbacks as getRegId.
     */
    public static String getStoredRegId(Context context) {
        if (context == null)
            context = TCApplication.getInstance();

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(PushUtil.class.toString(), Context.MODE_PRIVATE);
            if (prefs != null)
                return prefs.getString("regid", "");
        }

        return null;
    }

    /**
     * Returns true only when the payload JSON's "category" equals "notification.contact-request",
     * ignoring case. A missing or null category, or a payload that fails to parse, gives false;
     * the parse error is printed.
     */
    private static boolean isContactRequest(Intent intent) {
        // Check for contact request
        String payload = "";
        JSONObject json;
        String category = "";
        if (intent.hasExtra("payload")) {
            payload = intent.getStringExtra("payload");
            try {
                json = new JSONObject(payload);
                category = json.has("category") && !json.isNull("category") ? json.getString("category") : "";
                if ("notification.contact-request".equalsIgnoreCase(category))
                    return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Stores the strings "1" or "0", which is the form isEventEnabled counts. Because
     * upsertPushToken inserts when no row exists, calling this before registration creates a row,
     * after which registerForEvent no longer sends a registration for that event.
     */
    public static void setEventEnabled(String eventId, boolean value) {
        ContentValues udpateCV = new ContentValues();
        udpateCV.put("enabled", value ? "1" : "0");
        udpateCV.put("eventid", eventId);

        upsertPushToken(eventId, udpateCV);
    }

    /**
     * A null or empty token only logs and returns. The "lang" parameter comes from the event
     * currently in EventSession, not from the eventId argument.
     */
    private static void sendRegistration(Context context, final String appId, final String eventId, final String regId) {
        if (StringUtils.isEmpty(regId)) {
            Log.d("Push Util", "RegId is empty");
            return;
        }
        new RequestBuilder(context, "push/register")
                .addParam("appid", appId)
                .addParam("eventid", eventId)
                .addParam("token", regId)
                .addParam("deviceid", DeviceUtils.getDeviceId(context))
                .addParam("environment", "melvovio_demo")
                .addParam("os", "android")
                .addParam("lang", DeviceUtils.getLanguage(context, EventSession.getInstance().getEventId()))
                .usePost()
                .setCallback(new RequestBuilder.ResponseCallback() {
                    @Override
                    public void onError(String error) {
                        super.onError(error);
                    }

                    @Override
                    protected void onSuccess(JSONObject object) throws JSONException {
                        super.onSuccess(object);
                        ContentValues cv = new ContentValues();
                        cv.put("eventid", eventId);
                        cv.put("id", object.getString("id"));
                        cv.put("token", regId);
                        // An "isdisabled" of "1" gives false here, so "enabled" is stored as "0".
                        // A missing value, or any other value such as "0", gives true, so
                        // "enabled" is stored as "1".
                        boolean isDisabled = object.has("isdisabled") ? (object.getString("isdisabled") != null && object.getString("isdisabled").equals("1") ? false : true) : true;
                        cv.put("enabled", isDisabled ? "1" : "0");
                        upsertPushToken(eventId, cv);

                        // Started only after the row is written, so the task sees the event's
                        // token row.
                        new PushService.PushTask(context, null, eventId).execute();

                    }
                }).execute();
    }

    /**
     * commit() writes synchronously, so the token is on disk before registerEvents sends it.
     */
    private static void saveRegId(Context context, String regId) {
        if (context == null)
            context = TCApplication.getInstance();
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(PushUtil.class.toString(), Context.MODE_PRIVATE);
            if (prefs != null)
                prefs.edit().putString("regid", regId).commit();
        }
    }

    public static void onPushReceived(final Context context, final Intent intent) {
        if (intent.hasExtra("alert")) {
            String title = "";
            String messageSender = null;

            // The "alert" extra is read as JSON. Its "title" becomes eventName and its "body"
            // becomes the notification text held in title.
            String alert = intent.getStringExtra("alert");
            JSONObject aps;
            JSONObject parsedPayload = new JSONObject();
            String eventId = null;
            int conversationId = -1;
            boolean isFromMe;
            String eventName = null;
            boolean isConnectedToWebSocket = false;

            try {
                aps = new JSONObject(alert);


                if (aps.has("title") && !aps.isNull("title"))
                    eventName = aps.getString("title");
                if (aps.has("body") && !aps.isNull("body"))
                    title = aps.getString("body");
                if (intent.hasExtra("payload")) {
                    String payload = intent.getStringExtra("payload");
                    try {
                        parsedPayload = new JSONObject(payload);


                    } catch (Exception e) {
                    }

                    // This is a plain substring test on the raw payload. When "path" appears and
                    // there is no body, title becomes three spaces, which still passes the
                    // non-empty title check in isIntent.
                    if (payload != null && payload.contains("path")) {
                        if (StringUtils.isEmpty(title))
                            title = "   ";
                        if (aps.has("conversationid") && !aps.isNull("conversationid")) {
                            // A non-numeric id throws NumberFormatException, which the outer catch
                            // handles. conversationId then stays -1, and isFromMe becomes false.
                            conversationId = Integer.parseInt(aps.getString("conversationid"));
                            // Marks the push as belonging to the conversation PushService
                            // currently holds (compared ignoring case). isIntent then shows
                            // nothing for it.
                            if (PushService.conversationId != null && PushService.conversationId.equalsIgnoreCase(aps.getString("conversationid")))
                                isConnectedToWebSocket = true;
                        } else if (parsedPayload.has("conversationid") && !parsedPayload.isNull("conversationid")) {
                            conversationId = Integer.parseInt(parsedPayload.getString("conversationid"));
                            if (PushService.conversationId != null && PushService.conversationId.equalsIgnoreCase(parsedPayload.getString("conversationid")))
                                isConnectedToWebSocket = true;
                        } else {
                            conversationId = -1;
                            isConnectedToWebSocket = false;
                        }
                    } else {
                        conversationId = -1;
                        isConnectedToWebSocket = false;
                    }

                    if (aps.has("messageSenderId") && !aps.isNull("messageSenderId")) {
                        messageSender = aps.getString("messageSenderId");
                    }

                    // The alert's eventid takes priority over the payload's.
                    if (aps.has("eventid") && !aps.isNull("eventid")) {
                        eventId = aps.getString("eventid");
                    } else if (parsedPayload.has("eventid") && !parsedPayload.isNull("eventid")) {
                        eventId = parsedPayload.getString("eventid");
                    }
                } else {
                    // With no payload extra, the conversation id, sender and event come only from
                    // the alert JSON.
                    if (aps.has("conversationid") && !aps.isNull("conversationid")) {
                        conversationId = Integer.parseInt(aps.getString("conversationid"));

                        if (PushService.conversationId != null && PushService.conversationId.equalsIgnoreCase(aps.getString("conversationid")))
                            isConnectedToWebSocket = true;


                        if (aps.has("messageSenderId") && !aps.isNull("messageSenderId"))
                            messageSender = aps.getString("messageSenderId");
                    } else {
                        conversationId = -1;
                    }

                    if (aps.has("eventid") && !aps.isNull("eventid"))
                        eventId = aps.getString("eventid");
                }

                // Drops pushes whose sender id equals the signed-in user's id.
                if (messageSender != null)
                    isFromMe = messageSender.equals(UserSession.getUserId(context));
                else
                    isFromMe = false;

            } catch (Exception e) {
                e.printStackTrace();
                isFromMe = false;
            }

            boolean isFromNoti = false;

            JSONObject payloadJson = null;
            if (intent.hasExtra("payload")) {
                String payload = intent.getStringExtra("payload");
                if (payload != null) {

                    try {
                        payloadJson = new JSONObject(payload);
                        // isFromNoti is true only when "isNotification" is the integer 1.
                        isFromNoti = payloadJson.has("isNotification") ? (1 == payloadJson.getInt("isNotification")) : false;
                    } catch (Exception e) {
                        try {
                            e.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }


                    // For payloads without "path", conversationid and eventid found in the payload
                    // override those read from the alert.
                    if (payload != null && !payload.contains("path")) {
                        try {

                            JSONObject json = new JSONObject(payload);
                            if (json.has("conversationid")) {
                                conversationId = Integer.parseInt(json.getString("conversationid"));
                            }
                            if (json.has("eventid") && !json.isNull("eventid"))
                                eventId = json.getString("eventid");

                            if (json.has("messagePayload") && !json.isNull("messagePayload")) {
                                json.getString("messagePayload");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Looked up with "-1" when no conversation id was found.
            final FeedItem conversationItem = DataStore.findItem("conversation", "id", Integer.toString(conversationId));

            // The stored conversation row supplies eventId when neither the alert nor the payload
            // did.
            if (eventId == null && conversationItem != null && conversationItem.has("id") && conversationItem.has("eventid"))
                eventId = conversationItem.get("eventid");

            if (eventId == null) {
                Log.d("PushUtil", "Error Event Id not set");

                return;
            }

            // ensurePubNub runs only when no client exists yet. The check is then repeated, and
            // without a client the push is dropped.
            if (TCApplication.getPubNubFor(eventId) == null)
                TCApplication.ensurePubNub(eventId);

            if (TCApplication.getPubNubFor(eventId) == null) {
                Log.d("PushUtil", "Error PubNub not set");

                return;
            } else {
                // Subscribes only when the client has no channels yet. In test builds the app
                // record, reached through the event's appid, must exist first, or the push is
                // skipped.
                if (TCApplication.getPubNubFor(eventId).getSubscribedChannels() == null || TCApplication.getPubNubFor(eventId).getSubscribedChannels().size() <= 0) {

                    if (BroadcastUtils.isTestBuild()) {
                        FeedItem appItem = DataStore.findItem("app", "id", DataStore.findItem("events", "id", eventId).get("appid"));

                        if (!appItem.has("id")) {
                            Log.d("Push", "App Id not found so skip push");
                            return;
                        } else
                            Logger.appId = appItem.get("id");
                    }

                    TCApplication.initPubNub(eventId);

                    PushService.subscribe(context.getApplicationContext(), eventId);
                }
            }

            // A conversation id that has no local row triggers a channel fetch with the original
            // intent, and the method stops there without showing a notification.
            if (conversationId != -1 && !conversationItem.has("id") && !StringUtils.isEmpty(eventId)) {
                Log.d("Push", "Conversation with Id : " + conversationId + " not found so loading channels");


                if (BroadcastUtils.isTestBuild()) {
                    FeedItem appItem = DataStore.findItem("app", "id", DataStore.findItem("events", "id", eventId).get("appid"));
                    Logger.appId = appItem.get("id");
                }
                new PushService().fetchChannels(context.getApplicationContext(), eventId, intent);
                return;
            }


            // All conditions must hold: the conversation is known, its event's push row is
            // enabled, the conversation is not muted ("muted" missing counts as "0"), it is not
            // the conversation PushService holds, the sender is not the user, and the text is
            // non-empty. For example, muted "1" shows nothing.
            boolean isIntent = conversationId != -1 && conversationItem.has("id") && !StringUtils.isEmpty(eventId) && isEventEnabled(conversationItem.get("eventid")) && conversationItem.getOrDefault("muted", "0").equals("0")
                    && DataStore.count("conversation", "id", conversationId + "") > 0 && !isConnectedToWebSocket && !isFromMe && !StringUtils.isEmpty(title);


            if (isIntent) {
                Intent resultIntent = new Intent(context, SplashPicker.class);
                resultIntent.putExtra("notificationClicked", true);
                resultIntent.putExtra("isNotification", isFromNoti);

                resultIntent.putExtra("eventid", eventId);
                resultIntent.putExtra("eventName", eventName);

                resultIntent.putExtra("conversationId", conversationId + "");
                // Tapping opens SplashPicker in a fresh task, with the event and conversation ids
                // as string extras.
                resultIntent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                if (title != null) {

                    // Without an alert title, the event's stored name is used, and failing that
                    // the app name.
                    eventName = StringUtils.isEmpty(eventName) ? DataStore.findItem("events", "id", conversationItem.get("eventid")).getOrDefault("name", context.getString(R.string.app_name)) : eventName;
                    // Session conversations, where "is_session_conversation" is anything other
                    // than "0", never show a notification.
                    if (isEventEnabled(conversationItem.get("eventid")) && conversationItem.getOrDefault("is_session_conversation", "0").equalsIgnoreCase("0"))
                        NotificationHelper.showNotification(context, conversationId, eventName, title, resultIntent, R.drawable.icon_chat);
                }
            }
        } else if (isContactIntent(intent)) {

            // Contact-exchange pushes notify only when no activity is attached. The alarm id is a
            // random integer from 0 to 9,999,999, passed as a string.
            if (!TCApplication.isActivityAttached()) {
                Intent resultIntent = new Intent(context, SplashPicker.class);
                String message = context.getString(R.string.app_name);
                String eventName = intent.getStringExtra("summary");
                NotificationHelper.scheduleAlarm(context, resultIntent, (int) (Math.random() * 10000000) + "", message, eventName, R.drawable.notification_ics, 0);
            }

        } else if (isContactRequest(intent)) {

            String message = "", requestid = "", registrantid = "", eventid = "";
            // The text starts from aps.alert, and a "message" extra overrides it below.
            if (intent.hasExtra("aps")) {
                String alert = intent.getStringExtra("aps");
                try {
                    JSONObject aps = new JSONObject(alert);

                    if (aps.has("alert") && !aps.isNull("alert"))
                        message = aps.getString("alert");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (intent.hasExtra("message")) {
                message = intent.getStringExtra("message");
            }

            if (intent.hasExtra("payload")) {
                String payload = intent.getStringExtra("payload");
                try {
                    JSONObject json = new JSONObject(payload);

                    requestid = json.has("requestid") ? json.getString("requestid") : "";
                    if (json.has("eventid")) {
                        eventid = json.getString("eventid");
                        // Switches the current session event as soon as the payload names one.
                        EventSession.getInstance().setEventId(context, eventid);
                    }
                    registrantid = json.has("registrantid") ? json.getString("registrantid") : "";


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            Intent resultIntent = new Intent(context, SplashPicker.class);
            // The accept and deny intents carry identical extras, and requestid doubles as the
            // notification id so both actions refer to the same notification.
            Intent intentAction1 = new Intent(context, ActionReceiver.class);
            intentAction1.setAction("acceptContactRequest");
            intentAction1.putExtra("registrantid", registrantid);
            intentAction1.putExtra("eventid", eventid);
            intentAction1.putExtra("title", "Accept");
            intentAction1.putExtra("requestid", requestid);
            intentAction1.putExtra("notificationid", requestid);

            Intent intentAction2 = new Intent(context, ActionReceiver.class);
            intentAction2.setAction("denyContactRequest");
            intentAction2.putExtra("registrantid", registrantid);
            intentAction2.putExtra("eventid", eventid);
            intentAction2.putExtra("title", "Deny");
            intentAction2.putExtra("requestid", requestid);
            intentAction2.putExtra("notificationid", requestid);

            String title = context.getString(R.string.app_name);

            if (BroadcastUtils.isTestBuild()) {
                FeedItem appItem = DataStore.findItem("app", "id", DataStore.findItem("events", "id", eventid).get("appid"));
                Logger.appId = appItem.get("id");
            }
            // No notification appears without a requestid. requestid must also be numeric, because
            // a non-numeric value throws NumberFormatException out of this method.
            if (!StringUtils.isEmpty(requestid)) {
                NotificationHelper.showGroupedNotification(context, Integer.parseInt(requestid), title, message, new Intent[]{intentAction1, intentAction2}, resultIntent, R.drawable.notification_ics);

            }

        } else if (intent.hasExtra("message")) {

            DataStore.setup(context);

            final String message = intent.getStringExtra("message");
            String messageid = intent.hasExtra("messageId") ? intent.getStringExtra("messageId") : "";

            Intent resultIntent = new Intent(context, SplashPicker.class);
            resultIntent.putExtra("notification", message);
            resultIntent.putExtra("messageid", messageid);

            if (intent.hasExtra("payload")) {
                String payload = intent.getStringExtra("payload");
                try {
                    JSONObject jsonPayload = new JSONObject(payload);
                    // Only the "linktomodule" action adds the module path and raw payload. A
                    // payload without "action" throws JSONException, which is caught, and the
                    // notification still shows without those extras.
                    if (jsonPayload.getString("action").equals("linktomodule")) {
                        resultIntent.putExtra("linktomodule", jsonPayload.getString("path"));
                        resultIntent.putExtra("payload", payload);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            DataStore.setup(context);

            // Uses the app name as the heading and the message as the body, with a random alarm id
            // as in the contact branch.
            NotificationHelper.scheduleAlarm(context, resultIntent, (int) (Math.random() * 10000000) + "", context.getString(R.string.app_name), message, R.drawable.notification_ics, 0);

            // Message sync runs on its own thread, so this method returns before the sync
            // finishes.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    ChatSync.syncMessages(context);
                }
            }).start();

        }
    }

    /**
     * Example: "path:launcherId:42/home" splits on "/" into "path:launcherId:42" and "home", and
     * stripping the prefix gives "42". Escaped "\/" pairs are deleted before splitting, so they
     * never split. A path with no "/" yields "".
     */
    public static String parseLauncherId(String pushpath) {
        String launcherId = "";
        if (!StringUtils.isEmpty(pushpath) && pushpath.contains("launcherId")) {
            pushpath = pushpath.replace("\\/", "");
            String[] splittedPath = pushpath.split("\\/");
            if (splittedPath.length > 1) {
                String launchidpath = splittedPath[0];
                launcherId = launchidpath.replace("path:launcherId:", "");
            }
        }
        return launcherId;
    }

    public static String getKeyPrefix() {
        return keyPrefix;
    }

    /**
     * The column argument carries an extra enabled = '1' condition ahead of eventid, so only rows
     * stored with the string "1" count.
     */
    public static boolean isEventEnabled(String eventid) {
        return DataStore.count("pushtoken", "enabled = '1' AND eventid", eventid) > 0;
    }

    /**
     * Updates every row for eventId when any exists, and otherwise inserts the given values as a
     * new row.
     */
    public static void upsertPushToken(String eventId, ContentValues udpateCV) {
        if (DataStore.count("pushtoken", "eventid", eventId) > 0) {
            DataStore.update("pushtoken", udpateCV, "eventid = ?", new String[]{eventId});
        } else {
            DataStore.insert("pushtoken", udpateCV);
        }
    }


    /**
     * The token is saved before registering, so getRegId already returns it while registrations
     * are in flight.
     */
    public void storeToken(final Context context, final String token) {
        PushUtil.saveRegId(context, token);
        registerEvents(context, token);
    }

    /**
     * Work runs on a new thread using the application context. A null or empty token is ignored.
     */
    public void receiveToken(final String token) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!StringUtils.isEmpty(token)) {
                    handleToken(TCApplication.getInstance().getApplicationContext(), token);
                }
            }
        }).start();

    }

}
