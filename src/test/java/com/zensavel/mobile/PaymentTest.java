/*
 * Takes a one-seat booking from the passenger form through the payment screen's choices to the
 * confirmation screen. Those choices are net banking, cash card, debit card, credit card and
 * wallet, and a local BookingServer holds the orders, tickets and wallet balances. throughGateway
 * reads the payment activity's private post body, POSTs it to the server's gateway path and hands
 * the redirect target to the web view client, which opens the confirmation. throughGatewayPaid
 * first marks the latest order paid; without that step, as in the net banking test, the order ends
 * failed. The server's order state is checked after each booking.
 */
package com.zensavel.mobile;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.app.abhibus.R;
import com.zensavel.mobile.fragments.ABConfirmationFragment;
import com.zensavel.mobile.fragments.ABFinalPaymentFragment;
import com.zensavel.mobile.fragments.ABPassengerInfoFragment;

import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABRequest;
import com.zensavel.mobile.datamodel.ABTripResponse;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import server.BookingServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 6: payment options, the booking, the billing stand-in and the confirmation. */
public class PaymentTest extends AppTestBase {

    /** Passenger details for one seat, continued to the payment screen. */
    static ABFinalPaymentFragment paymentScreen(String... emailAndPassword) throws Exception {
        // Passes any login on to the route, so the wallet tests arrive at payment logged in.
        ABPassengerInfoFragment screen = PassengerDetailsTest.openPassengerScreen(1, emailAndPassword);
        PassengerDetailsTest.fillContact(screen, "guest@example.com", "9000000001");
        PassengerDetailsTest.fillPassenger(screen, 0, "Kiran Sai Rao", "34", true);
        assertEquals("Insure your journey for Rs.10 per passenger. Terms and conditions apply.", text(screen, R.id.insuranceCheckTextView));
        screen.findViewById(R.id.passengerInfoButton).performClick();
        // Continue queues the next activity only after the server replies.
        waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
        ABFinalPaymentFragment payment = next(screen, ABFinalPaymentFragment.class);
        return payment;
    }

    /** The booking reply opens the gateway page; the test plays the browser and returns the confirmation. */
    static ABConfirmationFragment throughGateway(BookingServer server, ABFinalPaymentFragment payment) throws Exception {
        // The payment screen starts the gateway activity only once the booking reply arrives.
        waitFor(() -> Shadows.shadowOf(payment).peekNextStartedActivity() != null);
        ABPaymentActivity gateway = next(payment, ABPaymentActivity.class);
        // postData is private to the gateway activity, so it is read by reflection as the raw
        // bytes that activity would post.
        Field f = ABPaymentActivity.class.getDeclaredField("postData");
        f.setAccessible(true);
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/app/AppPaymentGateway/").openConnection();
        // Redirects are not followed, so the gateway's Location header can be read from this
        // response; it names the page a browser would load next.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        // Closing the stream ends the request body; reading the header below waits for the reply.
        try (OutputStream out = c.getOutputStream()) {
            out.write((byte[]) f.get(gateway));
        }
        String location = c.getHeaderField("Location");
        c.disconnect();
        WebView web = gateway.findViewById(R.id.webView);
        // Feeding the redirect target to the web view client's onPageStarted makes the gateway
        // activity move on to the confirmation, as a real page load would.
        Shadows.shadowOf(web).getWebViewClient().onPageStarted(web, location, null);
        return next(gateway, ABConfirmationFragment.class);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void netBankingUnpaidEndsInFailure() throws Exception {
        ABFinalPaymentFragment payment = paymentScreen();
        // One seat with no coupon, insurance or wallet gives 950 payable.
        assertEquals("Rs. 950.00", text(payment, R.id.netpayableamountTextview));
        payment.findViewById(R.id.detailMainLayout).performClick();
        // the fare row, the tax and the operator discount add up to the net pay
        assertTrue(texts(payment.findViewById(R.id.detailLayout)).contains("Fare (For 1 seats) | Rs. 950.00 | Service tax | Rs. 48.00"));
        assertTrue(texts(payment.getWindow().getDecorView()).contains("Net banking | All major banks"));
        // pay without a bank: the screen asks for one
        payment.findViewById(R.id.netbankingLayout).performClick();
        payment.findViewById(R.id.netbankpaynowButton).performClick();
        assertEquals("Please select a bank", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // the popular bank grid: HDFC Bank
        ViewGroup row = (ViewGroup) ((ViewGroup) payment.findViewById(R.id.netbankPopularMainLayout)).getChildAt(0);
        row.getChildAt(0).performClick();
        assertEquals("HDFC Bank", text(payment, R.id.selectBankTextView));
        payment.findViewById(R.id.netbankpaynowButton).performClick();
        // setPaid is never called for this order, so the server records it as failed and the
        // confirmation shows the failure text with a reference number.
        ABConfirmationFragment confirmation = throughGateway(server, payment);
        String order = server.lastOrderId();
        assertEquals("failed", server.orderStatus(order));
        assertEquals("Oops! Your booking was not completed.", text(confirmation, R.id.oopsTextView));
        assertTrue(text(confirmation, R.id.oopsTitleTextView).startsWith("Your Reference No:REF"));
    }

    /** A guest's booking from the app's start, paid by cash card; the confirmation shows the ticket. */
    static ABConfirmationFragment bookAsGuest(BookingServer server) throws Exception {
        ABFinalPaymentFragment payment = paymentScreen();
        // The first cash card option is chosen, and the order is marked paid before the gateway
        // step, so a ticket is expected.
        payment.findViewById(R.id.cashcardLayout).performClick();
        ViewGroup row = (ViewGroup) ((ViewGroup) payment.findViewById(R.id.cashcardMainLayout)).getChildAt(0);
        row.getChildAt(0).performClick();  // ItzCash
        payment.findViewById(R.id.cashcardpaynowButton).performClick();
        ABConfirmationFragment confirmation = throughGatewayPaid(server, payment);
        // The ticket number fills in after the confirmation opens, so its text is awaited until it
        // is non-empty.
        waitFor(() -> text(confirmation, R.id.ticketIdTextView).length() > 0);
        return confirmation;
    }

    @Test
    public void cashCardPaidShowsTicket() throws Exception {
        ABConfirmationFragment confirmation = bookAsGuest(server);
        // The shown ticket must match the one the server issued for the last order.
        assertEquals(server.ticketNumber(server.lastOrderId()), text(confirmation, R.id.ticketIdTextView));
        assertTrue(texts(confirmation.getWindow().getDecorView()).contains("Your ticket is confirmed"));
    }

    @Test
    public void debitCardWithPartWalletBooksTripForUser() throws Exception {
        ABFinalPaymentFragment payment = paymentScreen("anita@example.com", "anita1234");
        // The user key is read right after login, because the trip lookup at the end of the test
        // needs it.
        String key = com.zensavel.mobile.utils.AppHelper.getInstance().getUser().getKey();
        // the wallet balance (Rs 50) is used first, the rest is paid by card
        assertEquals("Rs. 50.00", text(payment, R.id.abhicashamountTextview));
        assertEquals("Rs. 900.00", text(payment, R.id.netpayableamountTextview));
        payment.findViewById(R.id.debitLayout).performClick();
        ((EditText) payment.findViewById(R.id.debitcardnoEditText)).setText("4111111111111111");
        ((EditText) payment.findViewById(R.id.debitexpirymonthEditText)).setText("12");
        ((EditText) payment.findViewById(R.id.debitexpiryyearEditText)).setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 2));
        ((EditText) payment.findViewById(R.id.debitcvvEditText)).setText("12");
        // The two-digit CVV 12 is refused with the CVV message before any booking is made.
        payment.findViewById(R.id.debitpaynowButton).performClick();
        assertEquals(payment.getString(R.string.cvv_valid_validation), ((EditText) payment.findViewById(R.id.debitcvvEditText)).getError().toString());
        ((EditText) payment.findViewById(R.id.debitcvvEditText)).setText("123");
        ((EditText) payment.findViewById(R.id.debitcardnameEditText)).setText("Anita");
        // With a three-digit CVV and a name, the card form passes and the booking goes on.
        payment.findViewById(R.id.debitpaynowButton).performClick();
        ABConfirmationFragment confirmation = throughGatewayPaid(server, payment);
        waitFor(() -> text(confirmation, R.id.ticketIdTextView).length() > 0);
        String pnr = server.ticketNumber(server.lastOrderId());
        assertEquals(pnr, text(confirmation, R.id.ticketIdTextView));
        // All 50 in the wallet was spent, leaving 0.
        assertEquals(0, server.walletBalance("anita@example.com"), 0.001);

        ABRequest request = new ABRequest();
        request.setKey(key);
        // A one-element array lets the anonymous callback hand its reply back to the test.
        final ABTripResponse[] trips = new ABTripResponse[1];
        ABConnectionManager.getInstance(confirmation).getLatestTrips(request, new ABConnectionManager.LatestTripsCallback() {
            public void onSuccess(ABTripResponse r) { trips[0] = r; }
            public void onFailure(String m) { }
        });
        waitFor(() -> trips[0] != null);
        // The first upcoming trip carries the ticket just booked and the passenger name typed on
        // the form.
        assertEquals(pnr, trips[0].getUpcoming().get(0).getTicketNo());
        assertEquals("Kiran Sai Rao", trips[0].getUpcoming().get(0).getName());
    }

    @Test
    public void creditCardFieldsAreCheckedBeforeBooking() throws Exception {
        ABFinalPaymentFragment payment = paymentScreen();
        payment.findViewById(R.id.creditLayout).performClick();
        EditText number = payment.findViewById(R.id.creditcardnoEditText);
        // The number ending in 2 is refused, while the one ending in 1 further down is accepted;
        // the empty name is reported before the bad number.
        number.setText("4111111111111112");
        ((EditText) payment.findViewById(R.id.creditexpirymonthEditText)).setText("12");
        ((EditText) payment.findViewById(R.id.creditexpiryyearEditText)).setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 2));
        ((EditText) payment.findViewById(R.id.creditcvvEditText)).setText("123");
        EditText name = payment.findViewById(R.id.creditcardnameEditText);
        payment.findViewById(R.id.creditpaynowButton).performClick();
        assertEquals(payment.getString(R.string.cardname_validation), name.getError().toString());
        name.setText("Kiran Rao");
        payment.findViewById(R.id.creditpaynowButton).performClick();
        assertEquals(payment.getString(R.string.cardno_validation), number.getError().toString());
        number.setText("4111111111111111");
        payment.findViewById(R.id.creditpaynowButton).performClick();
        waitFor(() -> Shadows.shadowOf(payment).peekNextStartedActivity() != null);
        ABPaymentActivity gateway = next(payment, ABPaymentActivity.class);
        Field f = ABPaymentActivity.class.getDeclaredField("postData");
        f.setAccessible(true);
        // The accepted number travels in the gateway post body as a JSON field.
        assertTrue(new String((byte[]) f.get(gateway)).contains("\"number\":\"4111111111111111\""));
    }

    @Test
    public void walletCoveringTheFareBooksWithoutTheGateway() throws Exception {
        ABFinalPaymentFragment payment = paymentScreen("ravi@example.com", "ravi1234");
        // Here the balance covers the fare, so the screen shows this note and deducts the full
        // 950.
        assertTrue(texts(payment.getWindow().getDecorView()).contains("Your AbhiCash balance covers this booking."));
        assertEquals("- Rs. 950.00", text(payment, R.id.walletdeductionTextView));
        payment.findViewById(R.id.paynowButton).performClick();
        // Pay now asks for confirmation, and the positive button goes ahead with the booking.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // No setPaid here, yet the ticket still appears, since the wallet covers the whole fare.
        ABConfirmationFragment confirmation = throughGateway(server, payment);
        waitFor(() -> text(confirmation, R.id.ticketIdTextView).length() > 0);
        assertEquals(server.ticketNumber(server.lastOrderId()), text(confirmation, R.id.ticketIdTextView));
        // Worked: 2600 - 950 leaves 1650 in the wallet.
        assertEquals(2600 - 950, server.walletBalance("ravi@example.com"), 0.001);
    }

    static ABConfirmationFragment throughGatewayPaid(BookingServer server, ABFinalPaymentFragment payment) throws Exception {
        // Waiting for the gateway start means the booking reply has arrived, so lastOrderId names
        // this booking's order when it is marked paid.
        waitFor(() -> Shadows.shadowOf(payment).peekNextStartedActivity() != null);
        server.setPaid(server.lastOrderId());
        return throughGateway(server, payment);
    }
}
