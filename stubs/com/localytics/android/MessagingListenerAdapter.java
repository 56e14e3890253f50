// Stand-in for the Localytics SDK's MessagingListenerAdapter: decides, per push, whether
// Localytics shows it. By default every push is shown.
package com.localytics.android;

public class MessagingListenerAdapter {

    public boolean localyticsShouldShowPushNotification(PushCampaign campaign) {
        return true;
    }
}
