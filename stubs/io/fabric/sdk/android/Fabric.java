// Stand-in for Fabric (io.fabric.sdk.android), which starts kits such as Crashlytics: here there
// is nothing to start.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
