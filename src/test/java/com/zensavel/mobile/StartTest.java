/*
 * Covers app start. On a first launch the onboarding pager is paged through to Done, then the
 * splash opens home with the flags, the stored stations and notifications, and the drawer opens.
 * On a later launch a second WelcomeScreen finishes at once and hands over to the splash. With the
 * server stopped, the splash still reaches home, without flags. splashToMain is the shared route
 * from splash to a ready home screen that other tests call.
 */
package com.zensavel.mobile;

import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.app.abhibus.R;
import com.zensavel.mobile.datamodel.ABNotification;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 1: onboarding on a first launch, then the splash and the home screen. */
public class StartTest extends AppTestBase {

    /** Opens home from the splash once the splash's background stations task has stored its data. */
    static MainActivity splashToMain(ABSplashActivity splash) throws Exception {
        // The splash finishes itself when it moves on, so finishing marks the hand-off to home.
        waitFor(splash::isFinishing);
        MainActivity main = next(splash, MainActivity.class);
        // Lets the stations task complete, so callers see its stored data.
        awaitBackgroundTasks();
        return main;
    }

    @Test
    public void firstLaunchShowsOnboardingThenSplashOpensHome() throws Exception {
        AbhiBus.getSharedInstance().stations = null; // as in a fresh process
        WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        ViewPager pager = welcome.findViewById(R.id.pager);
        int pages = pager.getAdapter().getCount();
        // The indicator holds one dot fewer than the pager has pages.
        assertEquals(pages - 1, ((ViewGroup) welcome.findViewById(R.id.circles)).getChildCount());
        // Taps Next pages minus two times; with four pages, that is twice.
        for (int i = 1; i < pages - 1; i++) {
            welcome.findViewById(R.id.btn_next).performClick();
            for (int j = 0; j < pager.getChildCount(); j++) { // each page made so far shows its banner
                ImageView banner = pager.getChildAt(j).findViewById(R.id.img);
                // A page without a banner view passes; a page with one must show an image.
                assertTrue(banner == null || banner.getDrawable() != null);
            }
        }
        assertTrue(welcome.findViewById(R.id.done).isShown());
        welcome.findViewById(R.id.done).performClick();
        ABSplashActivity splash = next(welcome, ABSplashActivity.class);
        MainActivity main = splashToMain(splash);
        // Flags reached home; stations (asset plus the flags' extra one) and notifications stored.
        assertNotNull(main.getIntent().getSerializableExtra("abInitialFlagsModel"));
        waitFor(() -> AbhiBus.getSharedInstance().stations != null && stationNames().contains("Rajahmundry"));
        // Exactly two notifications are stored after the first start.
        assertEquals(2, ABNotification.listAll(ABNotification.class).size());
        TabLayout tabs = main.findViewById(R.id.main_tab_layout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Home", tabs.getTabAt(0).getText().toString());
        assertTrue(texts(main.findViewById(R.id.main_container)).contains("Search buses"));
        main.findViewById(R.id.menuImageView).performClick();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Advances the main looper one second so the drawer's open animation runs.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // no drawing here, so the slide is finished by hand
        assertTrue(drawer.isDrawerVisible(Gravity.LEFT));
        assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_contactus).isVisible());
    }

    /**
     * Appends a comma after each name, for example "Hyderabad,Bangalore,", for a plain contains
     * check.
     */
    static String stationNames() {
        StringBuilder b = new StringBuilder();
        for (com.zensavel.mobile.datamodel.ABStation s : AbhiBus.getSharedInstance().stations) {
            b.append(s.getStationName()).append(',');
        }
        return b.toString();
    }

    @Test
    public void secondLaunchGoesStraightToSplash() throws Exception {
        WelcomeScreen first = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        assertFalse(first.isFinishing());
        // The first build, with Done never tapped, is enough for this second one to finish at
        // once.
        WelcomeScreen second = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        assertTrue(second.isFinishing());
        splashToMain(next(second, ABSplashActivity.class));
    }

    @Test
    public void failedFlagsStillOpenHome() throws Exception {
        // With the server stopped the flags request fails, yet home still opens with no flags
        // extra and all four tabs.
        server.stop();
        ABSplashActivity splash = Robolectric.buildActivity(ABSplashActivity.class).setup().get();
        MainActivity main = splashToMain(splash);
        assertNull(main.getIntent().getSerializableExtra("abInitialFlagsModel"));
        assertEquals(4, ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabCount());
    }
}
