/*
 * Tests login from the home screen's account tab and from the separate login activity, plus the
 * Facebook and Google buttons and sign-out. The static helpers login, tap, message, loginScreenOf
 * and logInOnAccountTab are shared with other tests. login fills a login screen, taps the button
 * and waits until a new alert appears, since the server replies off the main thread. Results from
 * the login activity are handed back to home by hand with receiveResult. After sign-out, the
 * drawer header and the menu must return to their logged-out state.
 */
package com.zensavel.mobile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.abhibus.R;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.fragments.ABLoginFragment;
import com.zensavel.mobile.fragments.LoginFragment;
import com.zensavel.mobile.utils.AppHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 7: log in from the account tab and from ABLoginFragment, social buttons, log out. */
public class LoginTest extends AppTestBase {

    /** Types the credentials into a login screen, taps Log in and waits for the reply's dialog. */
    static AlertDialog login(View screen, String id, String password) throws Exception {
        // Kept so the wait below can tell the reply's alert apart from one already on screen; a
        // reply that showed no new alert would make the wait time out.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) screen.findViewById(R.id.emailEditText)).setText(id);
        ((EditText) screen.findViewById(R.id.passwordEditText)).setText(password);
        screen.findViewById(R.id.loginButton).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a view; dialog buttons hand their click to the main looper. */
    static void tap(View button) {
        // Dialog buttons post their click handler, so the main looper is run right after the click
        // to apply it.
        button.performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The message text of an alert dialog, used to compare server and resource messages.
     */
    static String message(AlertDialog dialog) {
        return Shadows.shadowOf(dialog).getMessage().toString();
    }

    /** Logs in on the home screen's account tab and taps OK on the reply. */
    static void logInOnAccountTab(MainActivity main, String id, String password) throws Exception {
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(1).select();
        // The tab switch is applied before a visible login screen is searched for.
        Shadows.shadowOf(main.getMainLooper()).idle();
        tap(login(loginScreenOf(main), id, password).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /**
     * Returns the view of the first visible LoginFragment held by the activity's fragment manager,
     * and fails the test when there is none.
     */
    static View loginScreenOf(android.support.v4.app.FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof LoginFragment && f.isVisible()) return f.getView();
        }
        throw new AssertionError("no login screen");
    }

    @Test
    public void accountTabLogsInWithEmailThenSignsOut() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(1).select();
        Shadows.shadowOf(main.getMainLooper()).idle();
        View screen = loginScreenOf(main);

        // With both fields empty, the tap sets an error on the email field and sends nothing.
        screen.findViewById(R.id.loginButton).performClick();
        assertEquals(main.getString(R.string.email_mobile_Emptyvalidation),
                ((EditText) screen.findViewById(R.id.emailEditText)).getError().toString());
        assertEquals("Invalid email/mobile or password.", message(login(screen, "ravi@example.com", "wrong")));

        AlertDialog done = login(screen, "ravi@example.com", "ravi1234");
        assertEquals(main.getString(R.string.success_logged_in), message(done));
        // Confirming the success alert is what moves home to the profile view with the user
        // stored.
        tap(done.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("ravi@example.com", AppHelper.getInstance().getUser().getEmail());
        assertEquals(View.VISIBLE, main.findViewById(R.id.profile_container).getVisibility());
        MyAccountTest.openAccount(main); // the profile has arrived, before signing out

        NavigationView nav = main.findViewById(R.id.nav_view);
        TextView header = nav.getHeaderView(0).findViewById(R.id.accountName);
        assertEquals("Ravi Kumar", header.getText().toString());
        // Sign-out asks for confirmation first, and the positive button starts it.
        nav.getMenu().performIdentifierAction(R.id.nav_signout, 0);
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // The sign-out completes asynchronously, and the stored user is cleared when it does.
        waitFor(() -> AppHelper.getInstance().getUser() == null);
        // The goodbye dialog is a support-library AlertDialog, so it is read from the latest
        // dialog rather than the latest platform alert.
        android.support.v7.app.AlertDialog bye = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(bye.getWindow().getDecorView()).contains(main.getString(R.string.signout_success)));
        // Closing it with the negative button brings back the login view, resets the header to
        // "Login" and hides the sign-out item.
        tap(bye.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_container).getVisibility());
        assertEquals("Login", header.getText().toString());
        assertFalse(nav.getMenu().findItem(R.id.nav_signout).isVisible());
    }

    @Test
    public void homeAccountButtonLogsInWithMobileAndReturnsTheUser() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home screen's account button opens the login activity rather than the tab.
        main.findViewById(R.id.myAccountButton).performClick();
        ABLoginFragment loginActivity = next(main, ABLoginFragment.class);

        AlertDialog done = login(loginScreenOf(loginActivity), "9876543210", "ravi1234");
        assertEquals(main.getString(R.string.success_logged_in), message(done));
        tap(done.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(loginActivity.isFinishing());
        // A mobile number works as the login id, and the activity finishes with result code 1001
        // and the user as a serializable extra.
        assertEquals(1001, Shadows.shadowOf(loginActivity).getResultCode());
        Intent result = Shadows.shadowOf(loginActivity).getResultIntent();
        assertEquals("ravi@example.com", ((User) result.getSerializableExtra("user")).getEmail());
        // Handing that result back to home is what stores the user there.
        Shadows.shadowOf(main).receiveResult(loginActivity.getIntent(), 1001, result);
        assertEquals("9876543210", AppHelper.getInstance().getUser().getMobileNumber());
    }

    @Test
    public void facebookCancelsAndGoogleFailsThroughTheirStandIns() throws Exception {
        ABLoginFragment loginActivity = Robolectric.buildActivity(ABLoginFragment.class).setup().get();
        View screen = loginScreenOf(loginActivity);
        screen.findViewById(R.id.login_fb).performClick();
        Dialog shown = ShadowDialog.getLatestDialog();
        // Facebook is expected to leave no visible dialog: either none was created or it is not
        // showing.
        assertTrue(shown == null || !shown.isShowing());

        // With GET_ACCOUNTS granted, the Google button starts its sign-in activity for a result
        // instead of asking for the permission.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        screen.findViewById(R.id.login_gplus).performClick();
        Intent signIn = Shadows.shadowOf(loginActivity).getNextStartedActivityForResult().intent;
        // An OK result with an empty intent must end in the generic error alert, with no user
        // stored.
        Shadows.shadowOf(loginActivity).receiveResult(signIn, android.app.Activity.RESULT_OK, new Intent());
        assertEquals(loginActivity.getString(R.string.something_went_wrong), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(AppHelper.getInstance().getUser());
    }
}
