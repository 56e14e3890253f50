/*
 * Covers the drawer's information screens and the trips help image. The first test opens About,
 * FAQ and Terms and checks the start of each screen's visible text. It then runs the Contact Us
 * call row through a denied permission prompt and a granted one, checking that each granted tap
 * starts a call intent. The shared helper allowThenTapAgain carries out the granted part and can
 * be reused for any call row. The second test signs in, opens the trips tab and dismisses the
 * full-screen help image with a touch.
 */
package com.zensavel.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;

import com.app.abhibus.R;
import com.zensavel.mobile.fragments.ABAboutFragment;
import com.zensavel.mobile.fragments.ABContactUsFragment;
import com.zensavel.mobile.fragments.ABFaqFragment;
import com.zensavel.mobile.fragments.ABTermsFragment;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Job 19: contact us, about, FAQ, terms from the drawer; the full-screen help image. */
public class InfoScreensTest extends AppTestBase {

    @Test
    public void drawerInfoScreens() throws Exception {
        MainActivity main = SearchFormTest.home();
        OffersNotificationsTest.drawerItem(main, R.id.nav_aboutus);
        // The screen's texts are joined with " | ", as the expected strings show, so only the
        // opening text is pinned here.
        assertTrue(texts(next(main, ABAboutFragment.class).getWindow().getDecorView()).startsWith("About Us | This app lets you search"));
        OffersNotificationsTest.drawerItem(main, R.id.nav_faq);
        assertTrue(texts(next(main, ABFaqFragment.class).getWindow().getDecorView()).startsWith("FAQ | How do I book a ticket?"));
        OffersNotificationsTest.drawerItem(main, R.id.nav_terms);
        assertTrue(texts(next(main, ABTermsFragment.class).getWindow().getDecorView()).startsWith("Terms and Conditions | This app is a booking platform"));

        OffersNotificationsTest.drawerItem(main, R.id.nav_contactus);
        ABContactUsFragment contact = next(main, ABContactUsFragment.class);
        // Unlike the other screens, the whole contact screen's text is compared, so any added or
        // reordered line breaks this check.
        assertEquals("Contact Us | Call center | 1800 555 0100 | Head office | AbhiBus | 1 Bus Stand Road, Hyderabad 500001",
                texts(contact.getWindow().getDecorView()));
        contact.findViewById(R.id.callCenterMainLayout).performClick();
        // Tapping the call row asks for both permissions in this order before any call is placed.
        assertEquals("[android.permission.READ_PHONE_STATE, android.permission.CALL_PHONE]",
                Arrays.toString(Shadows.shadowOf(contact).getLastRequestedPermission().requestedPermissions));
        // Both permissions are answered as denied, which must end in the toast and start no call.
        contact.onRequestPermissionsResult(4387, Shadows.shadowOf(contact).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Access to make call denied..", ShadowToast.getTextOfLatestToast());
        // The same row, now allowed, must dial the call center number without its spaces.
        allowThenTapAgain(contact, contact.findViewById(R.id.callCenterMainLayout), "tel:18005550100");
        // Back is expected to close the contact screen.
        contact.onBackPressed();
        assertTrue(contact.isFinishing());
    }

    /** Taps a call row, allows just what its prompt asks for, then taps it again: each time a call to number starts. */
    static void allowThenTapAgain(Activity screen, View row, String number) {
        // The first tap finds the permissions missing and raises a prompt instead of calling.
        row.performClick();
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(screen).getLastRequestedPermission();
        // The permissions are granted to the application so that the second tap finds them held.
        Shadows.shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and zero is PERMISSION_GRANTED, so every requested
        // permission is reported as allowed.
        screen.onRequestPermissionsResult(4387, request.requestedPermissions, new int[request.requestedPermissions.length]);
        // Taken now so that the second tap's call intent is the next one in the queue.
        Intent first = Shadows.shadowOf(screen).getNextStartedActivity();
        row.performClick();
        assertSame(request, Shadows.shadowOf(screen).getLastRequestedPermission()); // held now: no second prompt
        // Both intents, the one after the prompt and the one from the second tap, must be
        // ACTION_CALL to the given tel: number.
        for (Intent call : new Intent[]{first, Shadows.shadowOf(screen).getNextStartedActivity()}) {
            assertEquals(Intent.ACTION_CALL + " " + number, call.getAction() + " " + call.getData());
        }
    }

    @Test
    public void signedInTripsShowTheHelpImageOnceUntilTouched() throws Exception {
        MainActivity main = SearchFormTest.home();
        main.findViewById(R.id.myAccountButton).performClick();
        // The account button starts login for a result; signIn completes it and hands the result
        // back to home.
        OffersNotificationsTest.signIn(main, Shadows.shadowOf(main).getNextStartedActivityForResult());
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(3).select();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        FullScreenActivity help = next(main, FullScreenActivity.class);
        // The help screen is opened with the trips_help flag set and an image loaded.
        assertTrue(help.getIntent().getBooleanExtra("trips_help", false));
        assertTrue(((android.widget.ImageView) help.findViewById(R.id.img)).getDrawable() != null);
        // One ACTION_DOWN at (10, 10) on the layout is enough to close the help screen.
        help.findViewById(R.id.fullScreenLayout).dispatchTouchEvent(
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(help.isFinishing());
        // Lets the work started by the trips tab finish before the test ends.
        awaitBackgroundTasks();
    }
}
