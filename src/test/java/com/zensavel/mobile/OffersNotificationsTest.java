/*
 * Exercises the offers and notifications stored and fetched at start-up. homeWithNotifications
 * runs the splash screen, which saves two notifications, and then moves on to home. signIn
 * completes a login that another screen asked for and feeds its result back, the way claiming
 * wallet cash needs. The first test checks the home offers strip and follows a wallet claim
 * through login to the wallet tab. The second test stores an expired notification and checks that
 * the notifications list shows and keeps only the two live ones, then opens the offers screen.
 */
package com.zensavel.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.app.abhibus.R;
import com.zensavel.mobile.datamodel.ABNotification;
import com.zensavel.mobile.fragments.ABLoginFragment;
import com.zensavel.mobile.fragments.ABNotificationListFragment;
import com.zensavel.mobile.fragments.ABOffersFragment;
import com.zensavel.mobile.fragments.ClaimAbhiCashFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

/** Job 17: offers strip on home, claim wallet cash, notifications list, offers screen. */
public class OffersNotificationsTest extends AppTestBase {

    /** The splash stores the flags' notifications; home then opens with them. */
    static MainActivity homeWithNotifications() throws Exception {
        // The splash saves the notifications it is given in the background, so the test waits
        // until exactly two are stored.
        ABSplashActivity splash = Robolectric.buildActivity(ABSplashActivity.class).setup().get();
        waitFor(() -> ABNotification.listAll(ABNotification.class).size() == 2);
        return StartTest.splashToMain(splash);
    }

    /** Signs ravi in on the login screen the given one started, and hands the result back to it. */
    static void signIn(Activity from, ShadowActivity.IntentForResult loginRequest) throws Exception {
        // The login activity is built from the requesting screen's intent, so its result goes with
        // that request.
        ABLoginFragment login = Robolectric.buildActivity(ABLoginFragment.class, loginRequest.intent).setup().get();
        ((EditText) login.findViewById(R.id.emailEditText)).setText("ravi@example.com");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("ravi1234");
        login.findViewById(R.id.loginButton).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The success alert's OK finishes the login activity, which the wait below observes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(login::isFinishing);
        // Results are not delivered between activities here, so the login result is passed to the
        // requesting screen by hand.
        Shadows.shadowOf(from).receiveResult(loginRequest.intent, Shadows.shadowOf(login).getResultCode(), Shadows.shadowOf(login).getResultIntent());
    }

    /** Taps an item of the drawer's menu. */
    static void drawerItem(MainActivity main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void offersStripAndClaimWalletCash() throws Exception {
        MainActivity main = homeWithNotifications();
        ViewGroup strip = main.findViewById(R.id.about_images_container);
        waitFor(() -> strip.getChildCount() == 3); // the stored pick and the server's two offers
        strip.getChildAt(0).findViewById(R.id.homeOfferImageView).performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("Flat Rs 50 off | Use code FIRST50 | Get Rs 50 off on bookings above Rs 300.",
                texts(offer.findViewById(R.id.offerTitleTextView).getRootView()).replace(" | Close", ""));
        offer.dismiss();

        main.findViewById(R.id.abhicashButton).performClick();
        ShadowActivity.IntentForResult claimRequest = Shadows.shadowOf(main).getNextStartedActivityForResult();
        ClaimAbhiCashFragment claim = Robolectric.buildActivity(ClaimAbhiCashFragment.class, claimRequest.intent).setup().get();
        // Claiming while signed out starts the login screen for a result.
        claim.findViewById(R.id.claimButton).performClick();
        ShadowActivity.IntentForResult loginRequest = Shadows.shadowOf(claim).getNextStartedActivityForResult();
        signIn(claim, loginRequest);
        waitFor(claim::isFinishing);
        // The claim screen finishes after the login, and its result handed to home switches home
        // to tab 2.
        Shadows.shadowOf(main).receiveResult(claimRequest.intent, Shadows.shadowOf(claim).getResultCode(), Shadows.shadowOf(claim).getResultIntent());
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, MainActivity.currentTab);
        waitFor(() -> texts(main.findViewById(R.id.abhicash_container)).startsWith("abhicash | AbhiCash | Rs. 2600.00")); // ravi's wallet tab
        // Lets the wallet tab's background work finish before the test ends.
        awaitBackgroundTasks();
    }

    @Test
    public void notificationsListDropsExpiredAndOffersScreenListsOffers() throws Exception {
        MainActivity main = homeWithNotifications();
        // One stored on an earlier day that has expired since.
        new com.google.gson.Gson().fromJson("{notificationId:'9',notificationType:'1',title:'Old deal',expDate:'2020-01-01'}",
                ABNotification.class).save();

        drawerItem(main, R.id.nav_notification);
        ABNotificationListFragment list = next(main, ABNotificationListFragment.class);
        ListView rows = list.findViewById(R.id.notificationsListView);
        // Three are stored, but the list shows only the two that have not expired.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Flat Rs 50 off | Use code FIRST50 | Expires on: | 2030-12-31", texts(rows.getAdapter().getView(0, null, rows)));
        assertEquals("10% off | Use code BUS10 | Expires on: | 2030-12-31", texts(rows.getAdapter().getView(1, null, rows)));
        // Opening the list also removes the expired entry from storage, leaving two.
        assertEquals(2, ABNotification.listAll(ABNotification.class).size());

        drawerItem(main, R.id.nav_offers);
        ABOffersFragment offers = next(main, ABOffersFragment.class);
        ListView offerRows = offers.findViewById(R.id.offersListView);
        // The offers screen sets its adapter only after its data arrives, so the row is read after
        // that.
        waitFor(() -> offerRows.getAdapter() != null);
        assertEquals("10% off | Use code BUS10", texts(offerRows.getAdapter().getView(1, null, offerRows)));
    }
}
