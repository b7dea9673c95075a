/*
 * Tests push handling end to end against an in-process test server. setUp resets the server, signs
 * a user in, then loads event 1001 and selects it, so each test starts with local data for that
 * event. Pushes are delivered as broadcasts to PushReceiver and the main looper is drained, after
 * which notifications are read from the shadow NotificationManager. Results that arrive later are
 * awaited with waitFor, which polls a condition. PushService.conversationId is static state that
 * one test sets and tearDown clears.
 */
package com.melvovio.app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonParser;
import com.melvovio.app.SplashPicker;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.networking.helper.ActionReceiver;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeedItem;
import com.melvovio.app.utils.NotificationHelper;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app300000914.R;
import com.pubnub.api.PubNub;
import com.pubnub.api.models.consumer.pubsub.BasePubSubResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import database.DataStore;
import messaging.PushService;
import pubsub.PubNubEventListener;
import server.Server;
import session.SessionManager;
import sync.SyncManager;

/** Push tokens, incoming pushes (as the push service delivers them to PushReceiver), PubNub and the sync. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * chatPush writes the same value, "1001", into its JSON by hand, so the two must match.
     */
    private static final String EVENT = "1001";
    private Server server;
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = Server.start();
        // Reset before each test, since tests change server rows directly through store, such as
        // marking a token disabled or renaming the event.
        server.store.reset();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String hash = SessionManager.hashPassword(app, "summit2026");
        SessionManager.startLogin(app, "anna@example.com", hash, true, true);
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("appid", "300000914"));
        params.add(new BasicNameValuePair("bundleid", app.getPackageName()));
        params.addAll(SessionManager.getLoginParams(app, "anna@example.com", hash));
        // eventid is appended only after this call, so getApp is requested without it and getEvent
        // with it.
        new ApiClient(app).login(RequestBuilder.buildUrl("getApp", params, true), true);
        params.add(new BasicNameValuePair("eventid", EVENT));
        new ApiClient(app).loadEvent(RequestBuilder.buildUrl("getEvent", params, true), EVENT);
        // Selected locally after the event data has been loaded.
        EventSession.getInstance().setEventId(app, EVENT);
    }

    @After
    public void tearDown() {
        // conversationId is static, so clearing it here keeps a value set in one test from
        // reaching the next, even if that test fails before clearing it itself.
        PushService.conversationId = null;
    }

    /**
     * Polls up to 300 times, and each round advances the main looper 50 ms and sleeps 20 ms of
     * real time. It gives up after about 6 s of real sleep (15 s of looper time) and fails with
     * "timed out".
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private void deliver(Intent push) {
        // Addresses the broadcast to PushReceiver with its receive action, then drains the main
        // looper so any notification is posted before the caller checks.
        app.sendBroadcast(push.setClass(app, PushReceiver.class).setAction(PushReceiver.ACTION_RECEIVE));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent chatPush(String conversation, String sender) {
        // The conversationid doubles as the notification id the tests read back; messageSenderId
        // is compared against the user, so "501" marks the user's own message.
        return new Intent().putExtra("alert", "{\"title\":\"Melvovio Summit 2026\",\"body\":\"Ben: lunch?\","
                + "\"conversationid\":\"" + conversation + "\",\"messageSenderId\":\"" + sender + "\",\"eventid\":\"1001\"}");
    }

    @Test
    public void newTokenIsRegisteredForEveryEventAndNotificationsCanBeTurnedOff() throws Exception {
        // The token travels in the "token" extra; registration completes later, hence the wait.
        app.sendBroadcast(new Intent(PushReceiver.ACTION_NEW_TOKEN).setClass(app, PushReceiver.class).putExtra("token", "tok-1"));
        // Waits both for the local token row to receive the server's id and for conversation 3002
        // to be stored.
        waitFor(() -> DataStore.findItem("pushtoken", "eventid", EVENT).has("id")
                && DataStore.count("conversation", "id", "3002") > 0);

        FeedItem row = DataStore.findItem("pushtoken", "eventid", EVENT);
        JSONObject stored = server.store.find("pushtokens", "token", "tok-1");
        // The local row keeps the id the server assigned to the token it stored.
        assertEquals(stored.getString("id"), row.get("id"));
        Context pushContext = TCApplication.getInstance();   // the context PushUtil receives tokens with
        assertEquals(DeviceUtils.getDeviceId(pushContext), stored.getString("deviceid"));
        assertEquals("tok-1", PushUtil.getRegId(pushContext));
        assertTrue(PushUtil.isEventEnabled(EVENT));

        PushUtil.setEventEnabled(EVENT, false);
        assertFalse(PushUtil.isEventEnabled(EVENT));
        // Turning notifications off updates the existing row for the event instead of adding a
        // second one.
        assertEquals(1, DataStore.count("pushtoken", "eventid", EVENT));

        // A device the server marks disabled is stored disabled on the next registration.
        stored.put("disabled", "1");
        PushUtil.setEventEnabled(EVENT, true);
        // Registers a second token directly; although the event was just enabled, it is expected
        // to end up disabled because the server row says so.
        new PushUtil().storeToken(pushContext, "tok-2");
        waitFor(() -> "tok-2".equals(DataStore.findItem("pushtoken", "eventid", EVENT).get("token")));
        assertFalse(PushUtil.isEventEnabled(EVENT));
    }

    @Test
    public void chatPushShowsNotificationUnlessMutedOpenOrOwn() throws Exception {
        // Enabled first so the first push is not suppressed by the event setting.
        PushUtil.setEventEnabled(EVENT, true);

        deliver(chatPush("3001", "502"));
        // The notification id equals the conversation id, 3001.
        Notification shown = shadowOf(notifications).getNotification(3001);
        assertNotNull(shown);
        assertEquals("Melvovio Summit 2026", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ben: lunch?", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashPicker.class.getName(), open.getComponent().getClassName());
        assertEquals("3001", open.getStringExtra("conversationId"));
        assertEquals(EVENT, open.getStringExtra("eventid"));
        assertTrue(open.getBooleanExtra("notificationClicked", false));
        // Handling the push also leaves the event's PubNub client subscribed to the conversation's
        // channel.
        assertTrue(TCApplication.getPubNubFor(EVENT).getSubscribedChannels().contains("3001"));

        // Clearing here makes the final empty check cover only the five pushes below, each of
        // which must post nothing.
        notifications.cancelAll();
        deliver(chatPush("3002", "503"));          // muted conversation
        deliver(chatPush("3001", "501"));          // sent by the user
        // Marks 3001 as the conversation on screen; it is cleared again right after so the
        // remaining pushes are judged without it.
        PushService.conversationId = "3001";
        deliver(chatPush("3001", "502"));          // the open conversation
        PushService.conversationId = null;
        deliver(chatPush("3003", "502"));          // session conversation
        PushUtil.setEventEnabled(EVENT, false);
        deliver(chatPush("3001", "502"));          // notifications off for the event
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void contactRequestPushOffersAcceptAndDeny() throws Exception {
        deliver(new Intent().putExtra("message", "Ben would like to connect")
                .putExtra("payload", "{\"category\":\"notification.contact-request\",\"requestid\":\"6001\",\"eventid\":\"1001\",\"registrantid\":\"502\"}"));
        Notification shown = shadowOf(notifications).getNotification(6001);
        assertEquals("Ben would like to connect", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, shown.actions.length);
        assertEquals("Accept", shown.actions[0].title.toString());

        // Fires the Accept button's PendingIntent; the server row and the notification's removal
        // are checked afterwards.
        shown.actions[0].actionIntent.send();
        waitFor(() -> "accepted".equals(server.store.find("contactrequests", "id", "6001").optString("status")));
        assertNull(shadowOf(notifications).getNotification(6001));
    }

    @Test
    public void groupedNotificationButtonsWithOneActionKeepTheirOwnExtras() {
        Intent[] buttons = new Intent[3];
        // All three intents share component and action and differ only in extras; PendingIntent
        // matching ignores extras, so the loop below checks that each button keeps its own title
        // and none was cancelled.
        for (int i = 0; i < 3; i++) {
            buttons[i] = new Intent(app, ActionReceiver.class).setAction("answer").putExtra("title", "Answer " + i);
        }
        NotificationHelper.showGroupedNotification(app, 6002, "Summit", "Pick one", buttons,
                new Intent(app, SplashPicker.class), R.drawable.notification_ics);
        Notification shown = shadowOf(notifications).getNotification(6002);
        for (int i = 0; i < 3; i++) {
            assertFalse(shadowOf(shown.actions[i].actionIntent).isCanceled());
            assertEquals("Answer " + i, shadowOf(shown.actions[i].actionIntent).getSavedIntent().getStringExtra("title"));
        }
    }

    @Test
    public void messagePushSchedulesTheAlarmThatShowsIt() throws Exception {
        deliver(new Intent().putExtra("message", "Doors open at 9").putExtra("messageId", "m1")
                .putExtra("payload", "{\"action\":\"linktomodule\",\"path\":\"path:launcherId:42/module\"}"));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);

        // Firing the scheduled alarm's PendingIntent is what leads to the notification checked
        // below.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Doors open at 9", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals("path:launcherId:42/module", open.getStringExtra("linktomodule"));
        // Example: "path:launcherId:42/module" yields "42".
        assertEquals("42", PushUtil.parseLauncherId(open.getStringExtra("linktomodule")));
        // the chat sync the push starts stores the user's messages
        waitFor(() -> DataStore.count("messages", "conversationid", "3001") == 2);
    }

    @Test
    public void pubNubClientStoresIncomingChatMessages() throws Exception {
        PubNub pubNub = TCApplication.getPubNubFor(EVENT);
        assertNotNull(pubNub);
        assertEquals("sub-local", pubNub.getConfiguration().getSubscribeKey());

        PubNubEventListener listener = new PubNubEventListener(app);
        // Fields are set by position; the timetoken 17670000000000000 and the publisher "502" come
        // back below as the stored timetoken and senderid.
        BasePubSubResult envelope = new BasePubSubResult("3001", "3001", "3001", "3001", 17670000000000000L, null, "502");
        // The listener is called directly, without any network; the stored text is taken from the
        // "message" field of the JSON.
        listener.message(pubNub, new PNMessageResult(envelope, new JsonParser().parse("{\"message\":\"On my way\"}")));
        // The long timetoken is stored as its decimal string, which is also how the row is looked
        // up.
        FeedItem stored = DataStore.findItem("messages", "timetoken", "17670000000000000");
        assertEquals("On my way", stored.get("message"));
        assertEquals("3001", stored.get("conversationid"));
        assertEquals("502", stored.get("senderid"));
        // A newly received message is stored unread.
        assertEquals("0", stored.get("read"));

        // An event without messaging keys gets no client.
        assertNull(TCApplication.getPubNubFor("1002"));
    }

    @Test
    public void syncReloadsAChangedEventAndFetchesNewMessages() throws Exception {
        // Changing the timestamp and name on the server row gives the sync a changed event to
        // reload.
        server.store.find("events", "id", EVENT).put("timestamp", "1765999999").put("name", "Summit 2026 (moved)");
        server.store.insert("chatmessages", new JSONObject().put("id", "4010").put("conversationid", "3002")
                .put("eventid", EVENT).put("senderid", "503").put("message", "New room").put("timetoken", "17680000000000000"));

        // The assertions follow without waiting, so sync() has to finish its work before it
        // returns.
        new SyncManager().sync();

        assertEquals("Summit 2026 (moved)", DataStore.findItem("events", "id", EVENT).get("name"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(app.getPackageName() + ".update", sent.get(sent.size() - 1).getAction());
        // The count includes message 4010, which was inserted on the server above.
        assertEquals(4, DataStore.count("messages", "eventid", EVENT));
        assertEquals("New room", DataStore.findItem("messages", "id", "4010").get("message"));
    }
}
