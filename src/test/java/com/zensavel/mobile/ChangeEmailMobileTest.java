/*
 * Drives the account screen's email and mobile changes through the OTP verify screens against the
 * test server. Each change starts on the account tab, which asks for a verify screen with a
 * request for a result. The test builds that screen from the captured intent, tries a wrong OTP,
 * waits out the resend lock and resends, then submits the code the server last sent. alertAfter
 * clears the recorded dialogs before each action so that only the reply alert is read, and ok
 * closes that alert before the next step.
 */
package com.zensavel.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.app.abhibus.R;
import com.zensavel.mobile.fragments.ABVerifyNewMobileNoFragment;
import com.zensavel.mobile.fragments.ABVerifyOldMobileNoFragment;
import com.zensavel.mobile.fragments.MyAccountFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static com.zensavel.mobile.MyAccountTest.openAccount;
import static com.zensavel.mobile.MyAccountTest.shadowMessage;
import static com.zensavel.mobile.MyAccountTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 11: change email, and change mobile with OTPs on the old and the new number. */
public class ChangeEmailMobileTest extends AppTestBase {

    /** Types an OTP on a verify screen, taps Next and waits for the alert with the reply (not the progress). */
    private static String submit(Activity screen, String otp) throws Exception {
        ((EditText) screen.findViewById(R.id.entercodeEditText)).setText(otp);
        return alertAfter(() -> tap(screen.findViewById(R.id.Next_button)));
    }

    /** Waits out the resend lock, taps resend and returns the alert shown. */
    private static String resend(Activity screen) throws Exception {
        // Advances the main looper's clock by 11 seconds so the resend lock has run out; the
        // assert then confirms that the link is enabled.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(screen.findViewById(R.id.resendcodeTextview).isEnabled());
        return alertAfter(() -> tap(screen.findViewById(R.id.resendcodeTextview)));
    }

    private static String alertAfter(Runnable action) throws Exception {
        // Clearing first means getLatestAlertDialog can only return a dialog opened by this
        // action, never an earlier alert.
        ShadowAlertDialog.reset();
        action.run();
        // ProgressDialog is a subclass of AlertDialog, so it is excluded here to skip the loading
        // dialog and wait for the reply alert.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return shadowMessage();
    }

    /** The request that opens the verify screen; the account tab's one-time help screen may come first. */
    private static ShadowActivity.IntentForResult verifyScreenRequest(MainActivity main) throws Exception {
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        waitFor(() -> {
            // Each poll takes the next request for a result. Requests for other screens, such as
            // the help screen, are dropped, and the first one for the old-number verify screen is
            // kept.
            ShadowActivity.IntentForResult next = Shadows.shadowOf(main).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent().getClassName().equals(ABVerifyOldMobileNoFragment.class.getName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void ok() {
        // Expects an alert to be showing, since getLatestAlertDialog returns null after a reset
        // with nothing shown.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void emailChangedWithOtpAndResend() throws Exception {
        ActivityController<MainActivity> controller = MyAccountTest.loggedInHome();
        MainActivity main = controller.get();
        MyAccountFragment account = openAccount(main);
        // The edit control is tapped once before the new address is typed and once after, and only
        // then is the verify screen expected.
        tap(account.getView().findViewById(R.id.emailEditTextView));
        account.emailField.setText("ravi.k@example.com");
        tap(account.getView().findViewById(R.id.emailEditTextView));
        ShadowActivity.IntentForResult started = verifyScreenRequest(main);
        // The email change is also confirmed on the current mobile, so the same old-number verify
        // screen is built from the captured intent.
        ABVerifyOldMobileNoFragment verify = Robolectric.buildActivity(ABVerifyOldMobileNoFragment.class, started.intent).setup().get();
        assertTrue(texts(verify.getWindow().getDecorView()).contains("OTP sent to +91-9876543210 to confirm the new email."));

        assertEquals("Invalid OTP. Please try again.", submit(verify, "000000"));
        ok();
        assertTrue(resend(verify).startsWith("OTP sent to +91-9876543210"));
        ok();
        // The code the server last sent to that number; after the resend above, that is the newer
        // code.
        assertEquals("Your email has been changed to ravi.k@example.com.", submit(verify, server.lastOtp("9876543210")));
        ok();
        assertTrue(verify.isFinishing());

        // The result reaches the account screen, which loads the profile with the new email.
        ShadowActivity shadowVerify = Shadows.shadowOf(verify);
        // Pauses the activity while the result is delivered and then resumes it, as happens when a
        // started screen finishes and the caller comes back.
        controller.pause();
        Shadows.shadowOf(main).receiveResult(started.intent, shadowVerify.getResultCode(), shadowVerify.getResultIntent());
        controller.resume();
        // Waits until the profile reload has filled in the first name and the email field has been
        // locked again.
        waitFor(() -> account.firstNameField.length() > 0 && !account.emailField.isEnabled());
        assertEquals("ravi.k@example.com", account.emailField.getText().toString());
        assertEquals("ravi.k@example.com", com.zensavel.mobile.utils.AppHelper.getInstance().getUser().getEmail());
    }

    @Test
    public void mobileChangedOnOldThenNewNumber() throws Exception {
        ActivityController<MainActivity> controller = MyAccountTest.loggedInHome();
        MainActivity main = controller.get();
        MyAccountFragment account = openAccount(main);
        tap(account.getView().findViewById(R.id.mobileEditTextView));
        account.mobileField.setText("9000000001");
        tap(account.getView().findViewById(R.id.mobileEditTextView));
        Intent started = verifyScreenRequest(main).intent;
        ABVerifyOldMobileNoFragment old = Robolectric.buildActivity(ABVerifyOldMobileNoFragment.class, started).setup().get();
        assertTrue(texts(old.getWindow().getDecorView()).contains("OTP sent to your current number +91-9876543210."));
        assertTrue(resend(old).startsWith("OTP sent to +91-9876543210"));
        ok();
        // Cleared by hand because this step waits for the screen to finish, not for an alert
        // through submit.
        ShadowAlertDialog.reset();
        ((EditText) old.findViewById(R.id.entercodeEditText)).setText(server.lastOtp("9876543210"));
        tap(old.findViewById(R.id.Next_button));
        // A correct old-number OTP finishes this screen and starts the new-number one, which next
        // picks up.
        waitFor(() -> old.isFinishing());

        ABVerifyNewMobileNoFragment fresh = next(old, ABVerifyNewMobileNoFragment.class);
        assertTrue(texts(fresh.getWindow().getDecorView()).contains("OTP sent to your new number +91-9000000001."));
        assertEquals("Invalid OTP. Please try again.", submit(fresh, "000000"));
        ok();
        assertEquals("OTP sent to +91-9000000001", resend(fresh));
        ok();
        assertEquals("Your mobile number has been changed to +91-9000000001.", submit(fresh, server.lastOtp("9000000001")));
        ok();
        assertTrue(fresh.isFinishing());

        // Back on the account screen, the profile is loaded again and shows the new number.
        controller.pause().resume();
        waitFor(() -> "9000000001".equals(account.mobileField.getText().toString()));
        assertEquals("9000000001", com.zensavel.mobile.utils.AppHelper.getInstance().getUser().getMobileNumber());
    }
}
