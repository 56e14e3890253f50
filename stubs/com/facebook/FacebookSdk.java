// Stand-in for the Facebook Android SDK (com.facebook.FacebookSdk): there is no Facebook app or
// server here, so initialising only reports that it has finished.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public interface InitializeCallback {
        void onInitialized();
    }

    public static void sdkInitialize(Context context) {
    }

    public static void sdkInitialize(Context context, InitializeCallback callback) {
        callback.onInitialized();
    }
}
