/*
 * IntentService that turns one push's extras into an ABNotification, saves it and posts it.
 * onHandleIntent runs on the worker thread in a fixed order. It copies the extras into a string
 * map, converts the map to the model through Gson and drops the push if it has no title. It then
 * saves the push, creates the channel, builds the tap intent and posts the notification.
 */
package com.zensavel.mobile.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.zensavel.mobile.ABSplashActivity;
import com.zensavel.mobile.datamodel.ABNotification;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles a push whose attributes AbhiBus passes as string extras. The attributes are read by the
 * ABNotification field names (title, subTitle, description, imageUrl, expDate, notificationId,
 * notificationType; "message" stands in for a missing subTitle). A push with a title is stored
 * once per notificationId, so the notification list shows it, and is posted as a notification
 * that opens the app.
 */
public class RichPushService extends IntentService {
    private static final String CHANNEL_ID = "rich_push";

    public RichPushService() {
        super("RichPushService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras == null) {
            return;
        }
        Map<String, String> attributes = new HashMap<>();
        // Bundle.getString returns null for a value that is not a String, so such keys enter the
        // map with null values.
        for (String key : extras.keySet()) {
            attributes.put(key, extras.getString(key));
        }
        // If message is also absent, subTitle stays null.
        if (attributes.get("subTitle") == null) {
            attributes.put("subTitle", attributes.get("message"));
        }
        Gson gson = new Gson();
        // Serializing to JSON and parsing it back lets Gson match keys to ABNotification field
        // names. Keys with no matching field are ignored.
        ABNotification notification = gson.fromJson(gson.toJson(attributes), ABNotification.class);
        if (notification.getTitle() == null) {
            return;
        }
        // A push without an id is saved every time. A push with an id is saved only if no stored
        // row has the same notification_id.
        if (notification.getNotificationId() == null
                || ABNotification.find(ABNotification.class, "notification_id = ?", notification.getNotificationId()).isEmpty()) {
            notification.save();
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating a channel again with the same id does not add
        // a second one, so this can run on every push.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Offers and updates", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(this, ABSplashActivity.class).putExtra("hasNotification", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getSubTitle())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.getDescription() != null ? notification.getDescription() : notification.getSubTitle()))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The same id string gives the same hash, so a repeated push replaces its earlier
        // notification instead of stacking. Without an id, the current time in milliseconds, cast
        // to int, gives a fresh id.
        manager.notify(notification.getNotificationId() != null ? notification.getNotificationId().hashCode() : (int) System.currentTimeMillis(), builder.build());
    }
}
