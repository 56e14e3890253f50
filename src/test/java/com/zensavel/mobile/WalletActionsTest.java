/*
 * Robolectric tests that drive the wallet's add-money, voucher-redeem and transfer screens against
 * the test server that `server` reaches, plus plain checks of the card rules. openPage selects a
 * wallet tab and waits for its page. awaitStarted picks the intent of a screen the app started,
 * and the test then builds that activity by hand. payByCard fills the card form. gateway replays
 * the captured gateway POST over HTTP and hands the redirect back to the app. The @Config shadow
 * must stay registered, because gateway reads the URL and body that PostingWebView captured when
 * the gateway activity was set up.
 */
package com.zensavel.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.app.abhibus.R;
import com.zensavel.mobile.fragments.ABPaymentFragmentAddMoney;
import com.zensavel.mobile.fragments.AbhiCashFragment;
import com.zensavel.mobile.fragments.WalletFragment;
import com.zensavel.mobile.utils.CardType;
import com.zensavel.mobile.utils.CreditCard;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;

import static com.zensavel.mobile.WalletTest.openWallet;
import static com.zensavel.mobile.WalletTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: wallet actions: add money through the payment screen and gateway, redeem a voucher, transfer with OTP. */
@Config(shadows = WalletActionsTest.PostingWebView.class)
public class WalletActionsTest extends AppTestBase {

    /** Keeps what the page posts, since a WebView loads nothing here; the test then plays the browser. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Holds the arguments of the latest postUrl call, each call overwriting the last; both
         * stay null until a page posts, and gateway() would then fail building a URL from null.
         */
        String url;
        byte[] body;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            this.url = url;
            this.body = postData;
        }
    }

    /** The wallet page of a Type, after tapping its tab. */
    static WalletFragment openPage(AbhiCashFragment wallet, int tab, int type) throws Exception {
        ((TabLayout) wallet.getView().findViewById(R.id.abhiCash_tab_layout)).getTabAt(tab).select();
        // Selecting a tab may build the page later, and page() returns null until the fragment has
        // a view, so this polls until it does.
        waitFor(() -> page(wallet, type) != null);
        return page(wallet, type);
    }

    /** Waits for the app to start the given screen and returns its intent (other screens, like the one-time help, are passed over). */
    static Intent awaitStarted(Class<?> type) throws Exception {
        // A one-element array, because the lambda below cannot assign a local variable.
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each getNextStartedActivity call removes one intent from the queue, so intents for
            // other screens are dropped for good; the loop stops at the first match and leaves
            // later intents queued.
            for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                found[0] = type.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Fills the credit card form and taps pay; returns the number field. */
    static EditText payByCard(Activity pay, String number, Calendar expiry) {
        ((EditText) pay.findViewById(R.id.creditcardnoEditText)).setText(number);
        ((EditText) pay.findViewById(R.id.creditexpirymonthEditText)).setText(String.format(Locale.US, "%02d", expiry.get(Calendar.MONTH) + 1));
        ((EditText) pay.findViewById(R.id.creditexpiryyearEditText)).setText(String.valueOf(expiry.get(Calendar.YEAR)));
        ((EditText) pay.findViewById(R.id.creditcvvEditText)).setText("123");
        ((EditText) pay.findViewById(R.id.creditcardnameEditText)).setText("Ravi Kumar");
        // Validation errors land on the fields, so the number field is returned for callers to
        // read its getError().
        pay.findViewById(R.id.creditpaynowButton).performClick();
        return pay.findViewById(R.id.creditcardnoEditText);
    }

    /** Runs the gateway screen the payment screen opened: posts its request as a browser would, follows the redirect. */
    static void gateway(Activity pay, Intent intent) throws Exception {
        // setup() runs the activity through create and resume; the gateway activity is expected to
        // call postUrl by then, or posted.url is still null below.
        ABPaymentActivityAddMoney gateway = Robolectric.buildActivity(ABPaymentActivityAddMoney.class, intent).setup().get();
        WebView web = gateway.findViewById(R.id.webView);
        PostingWebView posted = Shadow.extract(web);
        HttpURLConnection http = (HttpURLConnection) new URL(posted.url).openConnection();
        // With redirects off, the 3xx reply's Location header can be read rather than followed.
        http.setInstanceFollowRedirects(false);
        http.setDoOutput(true);
        // setDoOutput makes HttpURLConnection send a POST, and reading the header on the next line
        // is what sends it.
        http.getOutputStream().write(posted.body);
        String location = http.getHeaderField("Location");
        // Handing the redirect target to the activity's own WebViewClient stands in for the
        // browser following it, and that client is what ends the gateway activity.
        shadowOf(web).getWebViewClient().onPageStarted(web, location, null);
        waitFor(gateway::isFinishing);
        ShadowActivity result = shadowOf(gateway);
        // The result is delivered against the same intent that started the gateway, so the payment
        // activity's onActivityResult gets it as if the gateway had returned normally.
        shadowOf(pay).receiveResult(intent, result.getResultCode(), result.getResultIntent());
    }

    /**
     * Only the latest dialog is looked at, so a dialog opened after the wanted one hides it and
     * the wait times out.
     */
    static AlertDialog alert(String text) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Enters the OTP in the dialog the page opened and taps verify. */
    static void verify(Dialog otp, String code) {
        ((EditText) otp.findViewById(R.id.inputOtp)).setText(code);
        // Nothing is awaited here; callers wait for the outcome, such as an error text or an
        // alert.
        otp.findViewById(R.id.btn_verify_otp).performClick();
    }

    /**
     * The OTP dialog is recognised by its inputOtp field, not by its class.
     */
    static Dialog otpDialog() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.inputOtp) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void addMoneyRefusesBadCardsFailsUnpaidAndCreditsWhenPaid() throws Exception {
        // The activity is built before logIn, and the wallet still has to show the logged-in
        // balance of Rs. 2600.00.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        logIn("ravi@example.com", "ravi1234");
        AbhiCashFragment wallet = openWallet(main, "Rs. 2600.00");
        // Tab 1 holds the Add Money page, whose fragment carries Type 1.
        View add = openPage(wallet, 1, 1).getView();
        ((EditText) add.findViewById(R.id.addMoneyEditText)).setText("500");
        add.findViewById(R.id.addMoneyButton).performClick();
        Intent payIntent = awaitStarted(ABPaymentFragmentAddMoney.class);
        // Robolectric does not launch started activities, so the payment screen is built from the
        // captured intent.
        ABPaymentFragmentAddMoney pay = Robolectric.buildActivity(ABPaymentFragmentAddMoney.class, payIntent).setup().get();
        assertTrue(texts(pay.getWindow().getDecorView()).contains("Rs. 500.00"));
        pay.findViewById(R.id.creditLayout).performClick();

        Calendar valid = Calendar.getInstance();
        valid.add(Calendar.YEAR, 2);
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // Differs from the accepted number only in its last digit, and the error lands on the
        // number field.
        assertEquals(pay.getString(R.string.cardno_validation), String.valueOf(payByCard(pay, "4111111111111112", valid).getError()));
        // An expiry one month back is reported through the year field's error, which is the only
        // field checked here.
        payByCard(pay, "4111111111111111", lastMonth);
        assertEquals(pay.getString(R.string.expireyear_valid_validation),
                String.valueOf(((EditText) pay.findViewById(R.id.creditexpiryyearEditText)).getError()));

        // Unpaid at the billing side: the payment screen shows the server's failure message.
        payByCard(pay, "4111111111111111", valid);
        // No setPaid call was made for this reference, so the billing side reports the order
        // unpaid.
        gateway(pay, awaitStarted(ABPaymentActivityAddMoney.class));
        assertTrue(texts(pay.getWindow().getDecorView()).contains("Your payment was not completed."));
        // The balance is unchanged at 2600.
        assertEquals(2600.0, server.walletBalance("ravi@example.com"), 0.001);

        // Second try, paid by the billing side: the wallet shows the new balance.
        pay.findViewById(R.id.creditLayout).performClick(); // the first tap closes the still-selected section
        // The second tap opens the section again, so the form fields are shown for the retry.
        pay.findViewById(R.id.creditLayout).performClick();
        payByCard(pay, "4111111111111111", valid);
        Intent paid = awaitStarted(ABPaymentActivityAddMoney.class);
        // The reference travels as an extra on the gateway intent; it is marked paid before the
        // round trip, so the redirect reports success.
        server.setPaid(paid.getStringExtra("reference"));
        gateway(pay, paid);
        assertTrue(pay.isFinishing());
        // The payment screen finished with a result, and that result is forwarded to the home
        // screen under the intent that opened the payment screen, which is what raises the alert.
        shadowOf(main).receiveResult(payIntent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        alert("Rs 500 has been added to your wallet.").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // 2600 + 500 = 3100, and the non-promotional part goes from 2500 to 3000, so the added
        // money is counted as non-promotional.
        waitFor(() -> texts(wallet.getView()).contains("Rs. 3100.00"));
        assertTrue(texts(wallet.getView()).contains("NonPromotional Balance | Rs. 3000.00"));
    }

    @Test
    public void redeemsVoucherAndTransfersMoneyWithOtp() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        logIn("ravi@example.com", "ravi1234");
        AbhiCashFragment wallet = openWallet(main, "Rs. 2600.00");

        // Tab 2 is the Redeem Topup page, Type 2.
        View redeem = openPage(wallet, 2, 2).getView();
        ((EditText) redeem.findViewById(R.id.redeemtopUpNumberEditText)).setText("WELCOME100");
        redeem.findViewById(R.id.redeemButton).performClick();
        Dialog otp = otpDialog();
        String code = server.lastOtp("ravi@example.com");
        // Swaps only the first digit, to 2 if it was 1 and to 1 otherwise, so the code stays the
        // same length and is always wrong.
        verify(otp, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        // A wrong code keeps the dialog open with an error, and the same dialog is used for the
        // retry.
        waitFor(() -> texts(otp.getWindow().getDecorView()).contains("Invalid OTP. Please try again."));
        verify(otp, code);
        alert("Rs 100 has been added to your wallet.").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // 2600 + 100 = 2700, and the promotional part goes from 100 to 200, so the voucher is
        // counted as promotional.
        waitFor(() -> texts(wallet.getView()).contains("Rs. 2700.00"));
        assertTrue(texts(wallet.getView()).contains("Promotional Balance | Rs. 200.00"));

        // Tab 3 is the Transfer Money page, Type 3.
        View transfer = openPage(wallet, 3, 3).getView();
        EditText mobile = transfer.findViewById(R.id.topUpNumberEditText);
        mobile.setText("5123456780");
        ((EditText) transfer.findViewById(R.id.amountEditText)).setText("300");
        ((EditText) transfer.findViewById(R.id.commentEditText)).setText("Rent");
        transfer.findViewById(R.id.transferMoneyButton).performClick();
        // This number is refused, while the same digits with a leading 9 are accepted below.
        assertEquals(main.getString(R.string.validmobile_validation), String.valueOf(mobile.getError()));
        mobile.setText("9123456780");
        transfer.findViewById(R.id.transferMoneyButton).performClick();
        Dialog transferOtp = otpDialog();
        // lastOtp now gives the code issued for the transfer, which is newer than the voucher's
        // code.
        verify(transferOtp, server.lastOtp("ravi@example.com"));
        alert("Rs 300 sent to +91-9123456780.").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // 2700 - 300 = 2400.
        waitFor(() -> texts(wallet.getView()).contains("Rs. 2400.00"));
        // The receiving account is checked on the server directly, not through the app.
        assertEquals(350.0, server.walletBalance("anita@example.com"), 0.001);
    }

    @Test
    public void cardRules() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1;
        // Spaces and dashes inside the number do not stop the type from being recognised.
        assertEquals(CardType.VISA, CardType.fromCardNumber("4111 1111 1111 1111"));
        assertEquals(CardType.MASTERCARD, CardType.fromCardNumber("5500-0000-0000-0004"));
        assertEquals(CardType.MASTERCARD, CardType.fromCardNumber("2221000000000009"));
        assertEquals(CardType.AMEX, CardType.fromCardNumber("378282246310005"));
        assertEquals(CardType.RUPAY, CardType.fromCardNumber("6522000000000000"));
        assertEquals(CardType.MAESTRO, CardType.fromCardNumber("6759649826438453"));
        assertEquals(CardType.UNKNOWN, CardType.fromCardNumber("9111111111111111"));
        assertTrue(new CreditCard("4111111111111111", month, year, "123", "").isValid());
        // A two-digit year, such as 26 for 2026, is accepted as well as a four-digit one.
        assertTrue(new CreditCard("4111111111111111", 12, year % 100, "123", "").isValid());
        assertFalse(new CreditCard("4111111111111112", 12, year + 1, "123", "").isValid());
        assertFalse(new CreditCard("4111111111111111", 13, year + 1, "123", "").isValid());
        // The month before now, with January wrapping to December of the previous year, counts as
        // expired.
        assertFalse(new CreditCard("4111111111111111", month == 1 ? 12 : month - 1, month == 1 ? year - 1 : year, "123", "").isValid());
        // A 15-digit Amex number needs a 4-digit CVV, so 123 fails here and 1234 passes on the
        // next line.
        assertFalse(new CreditCard("378282246310005", 12, year + 1, "123", "").isValid());
        assertTrue(new CreditCard("378282246310005", 12, year + 1, "1234", "").isValid());
        // A number this short is invalid whatever the expiry and CVV.
        assertFalse(new CreditCard("4111", 12, year + 1, "123", "").isValid());
    }
}
