/*
 * Posts local notifications, schedules exact alarms that later deliver a notification broadcast,
 * and builds two token strings. On Android O and later, showNotification and
 * showGroupedNotification share the same channel setup, naming the channel from a stored app
 * record. Both wrap intents in PendingIntents through helpers that add FLAG_IMMUTABLE on Android S
 * and later. Only showNotification records its id in activeNotificationIds, which cancel2 and
 * cancelAll read and prune, so cancelAll does not reach grouped notifications. scheduleAlarm and
 * cancelAlarm must build matching broadcast intents and request codes, or a cancel cannot find its
 * alarm.
 */
package com.melvovio.app.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.melvovio.app300000914.R;

import java.util.ArrayList;
import java.util.List;

import database.DataStore;

public class NotificationHelper {

    /**
     * Holds the ids posted by showNotification that cancel2 has not yet removed. It is shared
     * static state, and each id is stored only once.
     */
    public static List<Integer> activeNotificationIds = new ArrayList<>();

    public static void cancelAll(Context context) {
        // Iterates over a copy because cancel2 removes each id from activeNotificationIds. Looping
        // over the live list while removing from it would throw ConcurrentModificationException.
        List<Integer> notificationsToCancel = new ArrayList<>();
        notificationsToCancel.addAll(activeNotificationIds);

        for (Integer id : notificationsToCancel) {
            cancel2(context, id);
        }
    }

    public static void showNotification(Context context, int id, String title, String text, Intent intent, int iconDrawableId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling the id first means a repeat call with the same id replaces the old
        // notification instead of updating it in place.
        notificationManager.cancel(id);

        String CHANNEL_ID;
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel's visible name comes from the "name" field of the stored app record,
            // falling back to the app_name string. Channel creation repeats on every call, and
            // re-creating an existing channel id still leaves a single channel.
            FeedItem record = DataStore.findItem("app", "id", Logger.CHANNEL_ID);
            
            CHANNEL_ID = Logger.CHANNEL_ID;// The id of the channel.
            builder = new NotificationCompat.Builder(context.getApplicationContext(), CHANNEL_ID);
            CharSequence name = record.getOrDefault("name", context.getString(R.string.app_name));// The user-visible name of the channel.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            // Configure the notification channel.
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            
            notificationManager.createNotificationChannel(mChannel);
        } else {
            builder = new NotificationCompat.Builder(context.getApplicationContext());
        }

        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code id, so tapping the
        // notification delivers this call's intent and extras.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        PendingIntent contentIntent = getActivityPendingIntent(context, id, intent, flags);
        // The vibrate pattern alternates off and on durations, starting with off: wait 300 ms,
        // vibrate 100 ms, pause 300 ms. On Android O and later the channel's settings govern
        // vibration instead.
        builder.setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setSmallIcon(iconDrawableId)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setVibrate(new long[]{300, 100, 300})
                .setWhen(System.currentTimeMillis());
        
        Notification notification = builder.build();
        notificationManager.notify(id, notification);
        
        if (!activeNotificationIds.contains(id)) {
            activeNotificationIds.add(id);
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private static PendingIntent getActivityPendingIntent(Context context, int id, Intent intent, int flags){
        // Android S and later require every PendingIntent to declare its mutability, so
        // FLAG_IMMUTABLE is OR-ed in there; older versions receive the flags unchanged. For
        // example, FLAG_CANCEL_CURRENT alone becomes FLAG_CANCEL_CURRENT | FLAG_IMMUTABLE on S.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = flags | PendingIntent.FLAG_IMMUTABLE;
            return PendingIntent.getActivity(context, id, intent, flags);
        }
        else {
            return PendingIntent.getActivity(context, id, intent, flags);
        }
    }
    
    @SuppressLint("UnspecifiedImmutableFlag")
    private static PendingIntent getBroadcastPendingIntent(Context context, int id, Intent intent, int flags){
        // Applies the same mutability rule to the broadcast PendingIntents used by action buttons
        // and alarms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = flags | PendingIntent.FLAG_IMMUTABLE;
            return PendingIntent.getBroadcast(context, id, intent, flags);
        }
        else {
            return PendingIntent.getBroadcast(context, id, intent, flags);
        }
    }

    /**
     * Any exception is swallowed. If cancel throws, the id stays in activeNotificationIds.
     */
    public static void cancel2(Context context, int id) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(id);
            if (activeNotificationIds.contains(id)) {
                // Integer.valueOf makes this remove by value, not by position. With ids [7, 2],
                // remove(2) taken as an int would look for index 2 and throw, while the boxed form
                // removes the 2.
                activeNotificationIds.remove(Integer.valueOf(id));
            }
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Appends a fixed suffix; buildSecondToken is its only caller here.
     */
    private static String appendFirstSuffix(String value) {
        return value + "3IlTt4lmdfZ";
    }

    public static void showGroupedNotification(Context context, int id, String title, String text, Intent[] intents, Intent deeplinkIntent, int iconDrawableId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String CHANNEL_ID;
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FeedItem record = DataStore.findItem("app", "id", Logger.CHANNEL_ID);
            
            CHANNEL_ID = Logger.CHANNEL_ID;// The id of the channel.
            builder = new NotificationCompat.Builder(context.getApplicationContext(), CHANNEL_ID);
            CharSequence name = record.getOrDefault("name", context.getString(R.string.app_name));// The user-visible name of the channel.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            // Configure the notification channel.
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            
            notificationManager.createNotificationChannel(mChannel);
        } else {
            builder = new NotificationCompat.Builder(context.getApplicationContext());
        }

        // The content PendingIntent uses request code id with FLAG_UPDATE_CURRENT, so a repost
        // with the same id keeps the existing PendingIntent and swaps in the new extras. Unlike
        // showNotification, this method does not cancel the old notification first and does not
        // add the id to activeNotificationIds.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent deeplinkPendingIntent = getActivityPendingIntent(context, id, deeplinkIntent, flags);
        
        // Buttons fill from the start of the array: one intent gives a left button, two give left
        // and center, three give all three. The right slot needs a length of exactly 3, so a
        // four-element array yields only left and center.
        Intent leftAction = intents.length > 0 ? intents[0] : null;
        Intent centerAction = intents.length >= 2 ? intents[1] : null;
        Intent rightAction = intents.length == 3 ? intents[2] : null;

        int notificationActionFlags = PendingIntent.FLAG_UPDATE_CURRENT;

        NotificationCompat.Action leftActionButton = null;
        if (leftAction != null) {
            // Each button has its own request code (3 * id plus its position), so action intents
            // equal under Intent.filterEquals (extras ignored) still get separate PendingIntents.
            leftActionButton = new NotificationCompat.Action.Builder(getIcon(leftAction), getTitle(leftAction),
                    getBroadcastPendingIntent(context, 3 * id, leftAction, notificationActionFlags)).build();
        }
        
        NotificationCompat.Action centerActionButton = null;
        if (centerAction != null) {
            // With id 5 the buttons use request codes 15, 16 and 17, and id 6 starts at 18, so
            // codes from different ids never collide.
            centerActionButton = new NotificationCompat.Action.Builder(getIcon(centerAction), getTitle(centerAction),
                    getBroadcastPendingIntent(context, 3 * id + 1, centerAction, notificationActionFlags)).build();
        }
        
        NotificationCompat.Action rightActionButton = null;
        if (rightAction != null) {
            // Only the right button uses FLAG_CANCEL_CURRENT, which cancels the previous
            // PendingIntent under code 3 * id + 2. The right button of an older notification with
            // that code then stops firing.
            rightActionButton = new NotificationCompat.Action.Builder(getIcon(rightAction), getTitle(rightAction),
                    getBroadcastPendingIntent(context, 3 * id + 2, rightAction, PendingIntent.FLAG_CANCEL_CURRENT)).build();
        }
        
        builder.setContentTitle(title)
                .setContentText(text)
                .setContentIntent(deeplinkPendingIntent)
                .setSmallIcon(iconDrawableId)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setVibrate(new long[]{300, 100, 300})
                .setWhen(System.currentTimeMillis());

        // Actions are added in left, center, right order, and the notification shows them in that
        // order.
        if (leftActionButton != null){
            builder.addAction(leftActionButton);
        }

        if (centerActionButton != null){
            builder.addAction(centerActionButton);
        }

        if (rightActionButton != null){
            builder.addAction(rightActionButton);
        }

        Notification notification = builder.build();
        notificationManager.notify(id, notification);
    }

    /**
     * Joins TokenParts.firstPrefix, the value of ApiUrls.getSecretKey and the suffix from
     * appendSecondSuffix, in that order. The first token takes the second suffix, and the second
     * token takes the first.
     */
    public static String buildFirstToken() {
        return appendSecondSuffix(TokenParts.firstPrefix + ApiUrls.getSecretKey());
    }

    /**
     * Joins TokenParts.secondPrefix with the socket base URL, then adds the suffix from
     * appendFirstSuffix.
     */
    public static String buildSecondToken() {
        return appendFirstSuffix(TokenParts.secondPrefix + ApiUrls.getSocketBaseUrl());
    }

    /**
     * Appends a fixed suffix; buildFirstToken is its only caller here.
     */
    private static String appendSecondSuffix(String value) {
        return value + "mzhuxIRs";
    }

    /**
     * A missing title extra gives an empty button label instead of null.
     */
    private static String getTitle(Intent intent) {
        if (intent.hasExtra("title")) {
            return intent.getStringExtra("title");
        } else {
            return "";
        }
    }

    /**
     * Sends a broadcast to AlarmBroadcastReceiver at time at, given in wall-clock milliseconds
     * since the epoch. RTC_WAKEUP wakes the device if it is asleep. The caller's intent travels
     * nested under the "intent" extra, next to the title, message, icon and id string.
     */
    public static void scheduleAlarm(Context context, Intent intent, String requestCodeStr, String title, String text, int iconDrawableId, long at) {
        Intent deeplinkIntent = new Intent(context, AlarmBroadcastReceiver.class);
        deeplinkIntent.setAction("com.melvovio.app.action.notify");
        deeplinkIntent.putExtra("package", context.getPackageName());
        deeplinkIntent.putExtra("intent", intent);
        deeplinkIntent.putExtra("id", requestCodeStr);
        deeplinkIntent.putExtra("title", title);
        deeplinkIntent.putExtra("message", text);
        deeplinkIntent.putExtra("icon", iconDrawableId);
        
        // The id string doubles as the request code, so it must parse as an int: "42" gives 42,
        // while "4a2" throws NumberFormatException before anything is scheduled. Scheduling again
        // with the same code replaces the earlier alarm.
        int requestCode = Integer.parseInt(requestCodeStr);
        PendingIntent deeplinkPendingIntent = getBroadcastPendingIntent(context, requestCode, deeplinkIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // From KitKat on, the system may delay and batch set(), so setExact is used to fire at the
        // requested time. Older versions treat set() as exact.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, at, deeplinkPendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, at, deeplinkPendingIntent);
        }
    }

    /**
     * Rebuilds the scheduling intent so AlarmManager.cancel can match it. Matching compares the
     * action, target class and request code but ignores extras, so only those three must agree
     * with scheduleAlarm. A non-numeric requestCodeStr throws here just as it does when
     * scheduling.
     */
    public static void cancelAlarm(Context context, Intent intent, String requestCodeStr, String title, String text, int iconDrawableId, long at) {
        Intent deeplinkIntent = new Intent(context, AlarmBroadcastReceiver.class);
        deeplinkIntent.setAction("com.melvovio.app.action.notify");
        deeplinkIntent.putExtra("intent", intent);
        deeplinkIntent.putExtra("id", requestCodeStr);
        deeplinkIntent.putExtra("title", title);
        deeplinkIntent.putExtra("message", text);
        deeplinkIntent.putExtra("icon", iconDrawableId);

        int requestCode = Integer.parseInt(requestCodeStr);
        PendingIntent deeplinkPendingIntent = getBroadcastPendingIntent(context, requestCode, deeplinkIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(deeplinkPendingIntent);
    }

    /**
     * A missing icon extra gives 0, and the action builder receives 0 as its icon id.
     */
    private static int getIcon(Intent intent) {
        if (intent.hasExtra("icon")) {
            return intent.getIntExtra("icon", 0);
        } else {
            return 0;
        }
    }
}
