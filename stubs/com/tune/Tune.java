// Stand-in for the Tune SDK (install and event attribution): records nothing.
package com.tune;

import android.app.Activity;
import android.content.Context;

public class Tune {

    private static Tune instance;

    public static Tune init(Context context, String advertiserId, String conversionKey) {
        instance = new Tune();
        return instance;
    }

    public static Tune getInstance() {
        return instance;
    }

    public void setExistingUser(boolean existing) {
    }

    public void setReferralSources(Activity activity) {
    }

    /**
     * Unlike the real SDK, no session or event reaches Tune's servers.
     */
    public void measureSession() {
    }

    public void measureEvent(String eventName) {
    }

    public void measureEvent(TuneEvent event) {
    }

    public void setUserId(String userId) {
    }

    public void setUserEmail(String userEmail) {
    }

    public void setUserName(String userName) {
    }

    public void setGender(TuneGender gender) {
    }

    public void setFacebookUserId(String userId) {
    }

    public void setGoogleUserId(String userId) {
    }
}
