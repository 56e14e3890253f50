/*
 * Walks registration from the account tab: the form's field checks, a taken email, and the OTP
 * dialog with a wrong code and a resend, ending with success and the logged-in profile. The form
 * field holds the register screen so that fill can write its five fields and tap register.
 * waitForNewDialog and verify follow the dialogs, each waiting for one that differs from the last
 * one seen, and the OTPs are read from the local server.
 */
package com.zensavel.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.abhibus.R;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.fragments.ABRegisterFragment;
import com.zensavel.mobile.utils.AppHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.zensavel.mobile.LoginTest.message;
import static com.zensavel.mobile.LoginTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 8: register from the account tab, verify the OTP (after a wrong one and a resend), logged in. */
public class RegisterTest extends AppTestBase {

    private ABRegisterFragment form;

    /**
     * Every call taps register, so each fill is one submit attempt.
     */
    private void fill(String name, String email, String mobile, String password, String confirm) {
        ((EditText) form.findViewById(R.id.firstnameEditText)).setText(name);
        ((EditText) form.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) form.findViewById(R.id.mobileEditText)).setText(mobile);
        ((EditText) form.findViewById(R.id.newpasswordEditText)).setText(password);
        ((EditText) form.findViewById(R.id.confirmEditText)).setText(confirm);
        form.findViewById(R.id.register_button).performClick();
    }

    /**
     * Waits until the latest dialog differs from before and is showing. It must also be either an
     * alert that is not a progress dialog or the OTP dialog with its verify button, so progress
     * spinners are skipped; with before null, any such dialog counts.
     */
    static Dialog waitForNewDialog(Dialog before) throws Exception {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != before && d.isShowing() && (d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) || d.findViewById(R.id.btn_verify_otp) != null);
        });
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Types the code, taps verify and returns the next dialog, which is an error alert or the
     * success alert.
     */
    static Dialog verify(Dialog otpDialog, String otp) throws Exception {
        ((EditText) otpDialog.findViewById(R.id.inputOtp)).setText(otp);
        otpDialog.findViewById(R.id.btn_verify_otp).performClick();
        return waitForNewDialog(otpDialog);
    }

    @Test
    public void registersFromAccountTabVerifiesOtpAfterResendAndIsLoggedIn() throws Exception {
        // Built directly from MainActivity, since registration needs no search.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(1).select();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        LoginTest.loginScreenOf(main).findViewById(R.id.register_layout).performClick();
        form = next(main, ABRegisterFragment.class);

        fill("", "meena@example.com", "9000000001", "meena123", "meena123");
        assertEquals(form.getString(R.string.fullname_validation),
                ((EditText) form.findViewById(R.id.firstnameEditText)).getError().toString());
        fill("Meena", "meena@example.com", "9000000001", "meena123", "meena321");
        assertEquals(form.getString(R.string.matchpassword_validation),
                ((EditText) form.findViewById(R.id.confirmEditText)).getError().toString());
        fill("Meena", "ravi@example.com", "9000000001", "meena123", "meena123");
        // With null, the first matching alert counts; here it is the server's reply that the email
        // is taken.
        Dialog taken = waitForNewDialog(null);
        assertEquals("An account with this email already exists.", message((AlertDialog) taken));
        tap(((AlertDialog) taken).getButton(AlertDialog.BUTTON_POSITIVE));

        fill("Meena", "meena@example.com", "9000000001", "meena123", "meena123");
        Dialog otp = waitForNewDialog(taken);
        assertTrue(texts(otp.getWindow().getDecorView()).contains("+91-9000000001"));
        String first = server.lastOtp("meena@example.com");
        // Picks a code sure to differ from the real one: 111111 if the real one is 000000,
        // otherwise 000000.
        Dialog wrong = verify(otp, first.equals("000000") ? "111111" : "000000");
        assertEquals("Invalid OTP. Please try again.", message((AlertDialog) wrong));
        tap(((AlertDialog) wrong).getButton(AlertDialog.BUTTON_POSITIVE));

        // Advances the main looper's clock by 11 seconds so that the delayed enabling of the
        // resend link has run.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        TextView resend = otp.findViewById(R.id.resendTextView);
        assertTrue(resend.isEnabled());
        resend.performClick();
        // The resend opens a fresh OTP dialog, and a toast shows the number.
        Dialog second = waitForNewDialog(wrong);
        assertEquals("OTP sent to +91-9000000001", ShadowToast.getTextOfLatestToast());

        // The code read after the resend is the one the server now accepts.
        Dialog done = verify(second, server.lastOtp("meena@example.com"));
        assertEquals(form.getString(R.string.register_success), message((AlertDialog) done));
        tap(((AlertDialog) done).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(form.isFinishing());
        // Robolectric does not deliver the register screen's result to the main activity on its
        // own, so it is passed on by hand and the main activity updates the logged-in user.
        Intent result = Shadows.shadowOf(form).getResultIntent();
        Shadows.shadowOf(main).receiveResult(form.getIntent(), Shadows.shadowOf(form).getResultCode(), result);
        User user = AppHelper.getInstance().getUser();
        assertEquals("meena@example.com", user.getEmail());
        assertEquals("Meena", user.getName());
        // A visible profile container shows that the main activity now displays the logged-in
        // account.
        assertEquals(View.VISIBLE, main.findViewById(R.id.profile_container).getVisibility());
    }
}
