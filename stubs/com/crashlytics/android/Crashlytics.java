// Stand-in for Fabric's Crashlytics kit (crash reporting): reports nothing.
package com.crashlytics.android;

public class Crashlytics {

    public static void logException(Throwable throwable) {
    }
}
