package com.zensavel.mobile;

import android.app.Activity;

import com.app.abhibus.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start, run by the README's start command: the launcher activity under Robolectric
 * against the server stand-in, printing what each screen shows on the way to the home screen.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("Server stand-in at " + server.url());
        WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        show(welcome);
        welcome.findViewById(R.id.done).performClick();
        ABSplashActivity splash = next(welcome, ABSplashActivity.class);
        show(splash);
        waitFor(() -> splash.isFinishing());
        show(next(splash, MainActivity.class));
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        System.out.println("   " + texts(activity.getWindow().getDecorView()));
    }
}
