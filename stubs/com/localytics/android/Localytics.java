// Stand-in for the Localytics SDK (analytics and push). Analytics calls record nothing and no push
// arrives by itself; the messaging listener the app registers is kept, so a push can be handed to
// it (getMessagingListener().localyticsShouldShowPushNotification(new PushCampaign(attributes))).
package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.Map;

public final class Localytics {

    public enum ProfileScope {
        APPLICATION, ORGANIZATION
    }

    private static MessagingListenerAdapter messagingListener;

    /**
     * The app key is ignored and no activity callbacks are registered, so unlike the SDK no
     * sessions open or close.
     */
    public static void autoIntegrate(Application application, String appKey) {
    }

    public static void setMessagingListener(MessagingListenerAdapter listener) {
        messagingListener = listener;
    }

    public static MessagingListenerAdapter getMessagingListener() {
        return messagingListener;
    }

    public static void registerPush(String senderId) {
    }

    public static void handlePushNotificationOpened(Intent intent) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static void triggerInAppMessage(String triggerName) {
    }

    public static void upload() {
    }

    public static void tagScreen(String screen) {
    }

    public static void tagEvent(String eventName) {
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
    }

    public static void tagEvent(String eventName, Map<String, String> attributes, long customerValueIncrease) {
    }

    public static void setCustomerId(String customerId) {
    }

    public static void setCustomerEmail(String email) {
    }

    public static void setCustomerFullName(String fullName) {
    }

    public static void setProfileAttribute(String attributeName, String attributeValue, ProfileScope scope) {
    }

    public static void incrementProfileAttribute(String attributeName, long incrementValue, ProfileScope scope) {
    }
}
