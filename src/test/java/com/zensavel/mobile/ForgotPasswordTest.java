/*
 * Drives the forgot-password flow by mobile number, from the home screen's account tab through to
 * a login with the new password. It types a mobile number on the login screen, opens the forgot
 * screen, and checks that the number is carried over. It then submits and fails the OTP dialog
 * once before entering the code the test server recorded. Next it fills the reset screen with
 * mismatched and then matching passwords. Because each screen's result is handed back to its
 * caller by hand with receiveResult, the user ends up signed in on home, after which a separate
 * login screen refuses the old password and accepts the new one.
 */
package com.zensavel.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;

import com.app.abhibus.R;
import com.zensavel.mobile.fragments.ABForgotFragment;
import com.zensavel.mobile.fragments.ABLoginFragment;
import com.zensavel.mobile.fragments.ABResetPasswordFragment;
import com.zensavel.mobile.utils.AppHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import static com.zensavel.mobile.LoginTest.login;
import static com.zensavel.mobile.LoginTest.loginScreenOf;
import static com.zensavel.mobile.LoginTest.message;
import static com.zensavel.mobile.LoginTest.tap;
import static com.zensavel.mobile.RegisterTest.verify;
import static com.zensavel.mobile.RegisterTest.waitForNewDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 9: forgot password by mobile from the login screen, OTP, new password; old one fails, new one works. */
public class ForgotPasswordTest extends AppTestBase {

    @Test
    public void resetsPasswordByMobileThenOnlyTheNewOneLogsIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(1).select();
        // Selecting the tab only posts the fragment switch, so the main looper must run before the
        // login screen can be found.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View loginScreen = loginScreenOf(main);
        ((EditText) loginScreen.findViewById(R.id.emailEditText)).setText("9876543210");
        loginScreen.findViewById(R.id.forgotPasswordTextView).performClick();
        ABForgotFragment forgot = next(main, ABForgotFragment.class);

        // The number typed on the login screen must arrive already filled in on the forgot screen.
        assertEquals("9876543210", ((EditText) forgot.findViewById(R.id.emailEditText)).getText().toString());
        forgot.findViewById(R.id.submit_button).performClick();
        Dialog otp = waitForNewDialog(null);
        assertTrue(texts(otp.getWindow().getDecorView()).contains("+91-9876543210"));
        // The code the test server sent to this number; the wrong guess below is chosen to differ
        // from it, for example "111111" when "000000" was sent.
        String sent = server.lastOtp("9876543210");
        Dialog again = verify(otp, sent.equals("000000") ? "111111" : "000000");
        assertEquals("Invalid OTP. Please try again.",
                ((TextInputLayout) again.findViewById(R.id.inputOtpInputLayout)).getError().toString());

        ((EditText) again.findViewById(R.id.inputOtp)).setText(sent);
        again.findViewById(R.id.btn_verify_otp).performClick();
        // Verification answers off the main thread, and the reset screen starts only after a good
        // reply, so this waits until that start is recorded.
        waitFor(() -> Shadows.shadowOf(forgot).peekNextStartedActivity() != null);
        ABResetPasswordFragment reset = next(forgot, ABResetPasswordFragment.class);
        EditText password = reset.findViewById(R.id.newPasswordEditText);
        EditText confirm = reset.findViewById(R.id.confirmPasswordEditText);
        password.setText("fresh987");
        confirm.setText("fresh789");
        reset.findViewById(R.id.resetPasswordButton).performClick();
        // The passwords "fresh987" and "fresh789" differ, so the confirm field carries the match
        // error and no request is made.
        assertEquals(reset.getString(R.string.matchpassword_validation), confirm.getError().toString());
        confirm.setText("fresh987");
        reset.findViewById(R.id.resetPasswordButton).performClick();
        // Passing the OTP dialog makes sure the wait finds the success dialog, not the one already
        // seen.
        Dialog done = waitForNewDialog(again);
        assertEquals(reset.getString(R.string.success_change_password), message((AlertDialog) done));
        tap(((AlertDialog) done).getButton(AlertDialog.BUTTON_POSITIVE));
        // Results are not delivered between activities here, so the reset screen's result is fed
        // to the forgot screen, which must then finish.
        Shadows.shadowOf(forgot).receiveResult(reset.getIntent(), Shadows.shadowOf(reset).getResultCode(), Shadows.shadowOf(reset).getResultIntent());
        assertTrue(forgot.isFinishing());
        // The forgot screen's result, fed to home in turn, is what signs the user in and shows the
        // profile.
        Shadows.shadowOf(main).receiveResult(forgot.getIntent(), Shadows.shadowOf(forgot).getResultCode(), Shadows.shadowOf(forgot).getResultIntent());
        assertEquals("ravi@example.com", AppHelper.getInstance().getUser().getEmail());
        assertEquals(View.VISIBLE, main.findViewById(R.id.profile_container).getVisibility());

        // A fresh login screen checks the server side: the old password "ravi1234" now fails and
        // "fresh987" succeeds.
        View screen = loginScreenOf(Robolectric.buildActivity(ABLoginFragment.class).setup().get());
        assertEquals("Invalid email/mobile or password.", message(login(screen, "ravi@example.com", "ravi1234")));
        assertEquals(main.getString(R.string.success_logged_in), message(login(screen, "ravi@example.com", "fresh987")));
    }
}
