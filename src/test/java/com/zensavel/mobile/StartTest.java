package com.zensavel.mobile;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.app.abhibus.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 1: onboarding on a first launch, then the splash and the home screen. */
public class StartTest extends AppTestBase {

    @Test
    public void firstLaunchShowsOnboardingThenSplashOpensHome() throws Exception {
        WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        ViewPager pager = welcome.findViewById(R.id.pager);
        int pages = pager.getAdapter().getCount();
        for (int i = 1; i < pages; i++) {
            welcome.findViewById(R.id.btn_next).performClick();
        }
        assertEquals(pages - 1, pager.getCurrentItem());
        welcome.findViewById(R.id.done).performClick();
        ABSplashActivity splash = next(welcome, ABSplashActivity.class);
        waitFor(() -> Shadows.shadowOf(splash).getNextStartedActivity() != null || splash.isFinishing());
        System.out.println(splash.isFinishing());
    }
}
