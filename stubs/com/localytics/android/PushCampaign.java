// Stand-in for the Localytics SDK's PushCampaign: one push message and its key/value attributes.
package com.localytics.android;

import java.util.Map;

public class PushCampaign {

    private final Map<String, String> attributes;

    public PushCampaign(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
