package com.zensavel.mobile;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;

import com.app.abhibus.R;
import com.zensavel.mobile.fragments.ABAboutFragment;
import com.zensavel.mobile.fragments.ABContactUsFragment;
import com.zensavel.mobile.fragments.ABFaqFragment;
import com.zensavel.mobile.fragments.ABTermsFragment;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 19: contact us, about, FAQ, terms from the drawer; the full-screen help image. */
public class InfoScreensTest extends AppTestBase {

    @Test
    public void drawerInfoScreens() throws Exception {
        MainActivity main = SearchFormTest.home();
        OffersNotificationsTest.drawerItem(main, R.id.nav_aboutus);
        assertTrue(texts(next(main, ABAboutFragment.class).getWindow().getDecorView()).startsWith("About Us | This app lets you search"));
        OffersNotificationsTest.drawerItem(main, R.id.nav_faq);
        assertTrue(texts(next(main, ABFaqFragment.class).getWindow().getDecorView()).startsWith("FAQ | How do I book a ticket?"));
        OffersNotificationsTest.drawerItem(main, R.id.nav_terms);
        assertTrue(texts(next(main, ABTermsFragment.class).getWindow().getDecorView()).startsWith("Terms and Conditions | This app is a booking platform"));

        OffersNotificationsTest.drawerItem(main, R.id.nav_contactus);
        ABContactUsFragment contact = next(main, ABContactUsFragment.class);
        assertEquals("Contact Us | Call center | 1800 555 0100 | Head office | AbhiBus | 1 Bus Stand Road, Hyderabad 500001",
                texts(contact.getWindow().getDecorView()));
        contact.findViewById(R.id.callCenterMainLayout).performClick();
        assertEquals(android.Manifest.permission.READ_PHONE_STATE, Shadows.shadowOf(contact).getLastRequestedPermission().requestedPermissions[0]);
        contact.onRequestPermissionsResult(4387, new String[]{android.Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Access to make call denied..", ShadowToast.getTextOfLatestToast());
        // Allowing the prompt grants the phone permissions the manifest declares; then the call starts.
        contact.findViewById(R.id.callCenterMainLayout).performClick();
        Shadows.shadowOf(contact.getApplication()).grantPermissions(contact.getPackageManager()
                .getPackageInfo(contact.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        contact.onRequestPermissionsResult(4387, new String[]{android.Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(android.content.Intent.ACTION_CALL, Shadows.shadowOf(contact).getNextStartedActivity().getAction());
        contact.onBackPressed();
        assertTrue(contact.isFinishing());
    }

    @Test
    public void signedInTripsShowTheHelpImageOnceUntilTouched() throws Exception {
        MainActivity main = SearchFormTest.home();
        main.findViewById(R.id.myAccountButton).performClick();
        OffersNotificationsTest.signIn(main, Shadows.shadowOf(main).getNextStartedActivityForResult());
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(3).select();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        FullScreenActivity help = next(main, FullScreenActivity.class);
        assertTrue(help.getIntent().getBooleanExtra("trips_help", false));
        assertTrue(((android.widget.ImageView) help.findViewById(R.id.img)).getDrawable() != null);
        help.findViewById(R.id.fullScreenLayout).dispatchTouchEvent(
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(help.isFinishing());
        awaitBackgroundTasks();
    }
}
