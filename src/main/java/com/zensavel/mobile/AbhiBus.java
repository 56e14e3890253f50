/*
 * Sets up the application process when it starts. It starts the Tune, Crashlytics (through
 * Fabric), Google Analytics, Localytics and Branch SDKs, installs a crash handler for every
 * thread, and publishes the running instance through a static field. It also owns a one-hour
 * inactivity timer. BaseActivity starts that timer on every pause and stops it on every resume. If
 * the timer fires in between, it sets sessionExpired, and the next activity that resumes sends the
 * user back to ABSplashActivity. Localytics pushes that carry attributes go to RichPushService
 * instead of the default notification.
 */
package com.zensavel.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.zensavel.mobile.datamodel.ABStation;
import com.zensavel.mobile.service.RichPushService;
import com.zensavel.mobile.utils.AppHelper;
import com.zensavel.mobile.utils.FontHelper;
import com.orm.SugarApp;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.Localytics;
import com.localytics.android.MessagingListenerAdapter;
import com.localytics.android.PushCampaign;
import com.tune.Tune;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AbhiBus extends SugarApp {

    /**
     * Static and assigned near the end of onCreate, so getTracker returns null before then.
     */
    private static Tracker tracker;
    private static GoogleAnalytics analytics;
    /**
     * Set in onCreate, so getInstance returns null until the framework has created the application
     * object.
     */
    private static AbhiBus instance;

    public static Tracker getTracker() {
        return tracker;
    }

    /**
     * Kept apart from instance; only getSharedInstance fills it, with an object built by the
     * public constructor.
     */
    private static AbhiBus lazyInstance = null;

    private Timer inactivityTimer;
    private TimerTask inactivityTask;
    /**
     * 3600000 ms = 60 minutes between a pause and the session counting as expired.
     */
    private final long timeoutMillis = 3600000;
    /**
     * Written on the Timer's background thread and read on the main thread in
     * BaseActivity.onResume.
     */
    public boolean sessionExpired;
    public ArrayList<ABStation> stations;

    public AbhiBus() {

    }

    /**
     * Gets the application object for the currently running process.
     */
    public static AbhiBus getInstance() {
        return instance;
    }

    public void onCreate() {
        super.onCreate();

        // Assigned before the SDK setup below, so getInstance is non-null for anything reached
        // from here on.
        instance = this;

        //Enable Tune Tracking
        Tune.init(this, "YOUR_TUNE_ADVERTISER_ID","YOUR_TUNE_CONVERSION_KEY");

        // WelcomeScreen.proceedIfReturningUser writes this flag through AppHelper on first launch;
        // when it is already set, Tune is told this is an existing user.
        boolean isInstalled = AppHelper.getInstance().isInstalled();
        AppHelper.getInstance().logEvent("isExistingUser", "isExistingUser:" + isInstalled);

        if (isInstalled){
            Tune.getInstance().setExistingUser(true);
        }
        // initializes Fabric with Crashlytics
        Fabric.with(this, new Crashlytics());

        // Replaces the default handler for all threads. A crash whose cause is a VerifyError shows
        // a toast and calls System.exit(-1) at once, so the Crashlytics log and restart below are
        // skipped for it. Any other crash is logged and then restartApp relaunches the splash.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {//Generating crash report
            @Override
            public void uncaughtException(Thread thread, Throwable exception) {
                if (exception != null) {
                    exception.printStackTrace();
                }

                if(exception != null) {
                    if (exception.getCause() != null && exception.getCause() instanceof VerifyError) {
                        if(getApplicationContext() != null) {
                            Toast.makeText(getApplicationContext(), "Sorry for the inconvenience.We encountered an issue with your operation, please wait while we restating the app.", Toast.LENGTH_LONG).show();
                        }
                        System.exit(-1);
                    }
                }
                // Also reached with a null exception, since only the printing and VerifyError
                // branches check for null.
                Crashlytics.logException(exception);
                restartApp(thread,exception);
            }
        });

        //Load default font
        FontHelper.setDefaultFont(this,"MONOSPACE");

        analytics = GoogleAnalytics.getInstance(this);

        Localytics.autoIntegrate(this, "YOUR_LOCALYTICS_APP_KEY");

        // Returning false suppresses Localytics' own notification. Any push with a non-null
        // attribute map is passed to RichPushService as string extras instead, and pushes without
        // attributes display normally.
        Localytics.setMessagingListener(new MessagingListenerAdapter() {
            @Override
            public boolean localyticsShouldShowPushNotification(PushCampaign push) {
                Map<String, String> attributes = push.getAttributes();
                boolean shouldShowNotification = true;
                if ( attributes!=null){
                    Intent i = new Intent(getApplicationContext(), RichPushService.class);
                    i.putExtras(toBundle(attributes));
                    startService(i);
                    shouldShowNotification = false;
                }
                return shouldShowNotification;
            }
        });

        // The tracker can only be created once analytics is set above.
        tracker = analytics.newTracker("YOUR_GA_TRACKING_ID");
        tracker.enableAdvertisingIdCollection(true);
        tracker.set("&cu", "INR");
        Branch.getAutoInstance(this);
    }

    /**
     * Copies each map entry into a string extra; the Bundle is presized to the map's entry count.
     */
    private Bundle toBundle( Map<String, String> map) {
        Bundle bundle = new Bundle(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    /**
     * CLEAR_TASK together with NEW_TASK starts the splash as the root of a fresh task; NEW_TASK is
     * also needed because this starts from an Application context. The process then exits with
     * status 1.
     */
    private void restartApp(Thread thread, Throwable exception) {
        Intent intent = new Intent(this, ABSplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        System.exit(1);
    }

    /**
     * Synchronized lazy creation. The object it returns comes from the constructor and is a
     * different one from what getInstance returns.
     */
    public static synchronized AbhiBus getSharedInstance() {
        if (lazyInstance == null) {
            lazyInstance = new AbhiBus();
        }
        return lazyInstance;
    }

    /**
     * Each call replaces both fields, so stopInactivityTimer can cancel only the latest pair;
     * BaseActivity pairs every onPause start with an onResume stop.
     */
    public void startInactivityTimer()
    {
        inactivityTimer = new Timer();
        inactivityTask = new TimerTask()
        {
            public void run()
            {
                // Runs once on the Timer's thread after timeoutMillis.
                sessionExpired = true;
            }
        };
        inactivityTimer.schedule(inactivityTask, timeoutMillis);
    }

    /**
     * The null checks cover a resume that comes before any pause. This also resets sessionExpired,
     * so callers must read the flag before calling it, as BaseActivity.onResume does.
     */
    public void stopInactivityTimer()
    {
        if (inactivityTask != null)
        {
            inactivityTask.cancel();
        }
        if (inactivityTimer != null)
        {
            inactivityTimer.cancel();
        }
        sessionExpired = false;
    }
}
