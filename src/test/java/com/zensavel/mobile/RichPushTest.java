/*
 * Checks how a push is handled: when Localytics asks whether to show a campaign that has
 * attributes, the app's listener answers false and starts RichPushService with those attributes as
 * extras. The test runs that service by hand, then checks the notification it posts and the record
 * it stores by notification id. It also checks that tapping the notification leads through the
 * splash to an offer dialog on home. A campaign without attributes is left for Localytics to show
 * and starts no service.
 */
package com.zensavel.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.app.abhibus.R;
import com.localytics.android.Localytics;
import com.localytics.android.PushCampaign;
import com.zensavel.mobile.datamodel.ABNotification;
import com.zensavel.mobile.service.RichPushService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 20: a push with attributes goes to RichPushService, which stores and shows it. */
public class RichPushTest extends AppTestBase {

    @Test
    public void pushWithAttributesStartsRichPushService() throws Exception {
        SearchFormTest.home(); // the app has been opened before
        Map<String, String> attributes = new HashMap<>();
        attributes.put("notificationId", "77");
        attributes.put("title", "Weekend sale");
        attributes.put("message", "Rs 75 off on Pune trips");
        attributes.put("expDate", "2030-12-31");
        // False means the app handles this push itself rather than Localytics.
        assertFalse(Localytics.getMessagingListener().localyticsShouldShowPushNotification(new PushCampaign(attributes)));
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RichPushService.class.getName(), started.getComponent().getClassName());
        assertEquals("Weekend sale", started.getStringExtra("title"));

        // Under Robolectric a started service is only queued, so the service is built and its
        // intent handled directly.
        Robolectric.buildIntentService(RichPushService.class, started).create().handleIntent();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = Shadows.shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Weekend sale: Rs 75 off on Pune trips", shown.extras.getString(Notification.EXTRA_TITLE) + ": " + shown.extras.getString(Notification.EXTRA_TEXT));
        // A non-zero icon resource means the notification sets a small icon.
        assertTrue(shown.getSmallIcon() != null && shown.getSmallIcon().getResId() != 0);
        // The push is stored with its message as the subtitle and is found again by notification
        // id 77.
        assertEquals("Rs 75 off on Pune trips", ABNotification.find(ABNotification.class, "notification_id = ?", "77").get(0).getSubTitle());
        // Tapping the notification opens the splash, then home with the pushed offer shown.
        shown.contentIntent.send();
        // The notification's intent starts the splash activity, which is built from the queued
        // intent and run through to home.
        StartTest.splashToMain(Robolectric.buildActivity(ABSplashActivity.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get());
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(texts(ShadowDialog.getLatestDialog().findViewById(R.id.offerTitleTextView).getRootView()).startsWith("Weekend sale | Rs 75 off on Pune trips"));

        // Without attributes Localytics shows the push itself.
        assertTrue(Localytics.getMessagingListener().localyticsShouldShowPushNotification(new PushCampaign(null)));
        // Null means no service was started for this campaign.
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
