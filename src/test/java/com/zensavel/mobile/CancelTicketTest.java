/*
 * Books a seat as a guest, then walks the signed-out cancel flow opened from the navigation menu.
 * A 9-digit mobile is refused on the form itself, a mobile that is not on the booking gets a
 * server alert, and the booking's mobile opens the trip detail screen. On that screen the test
 * checks the refund estimate, the confirmation after cancelling, the freed seat on the server, and
 * the book-again path back to a prefilled home search.
 */
package com.zensavel.mobile;

import android.support.design.widget.NavigationView;
import android.widget.EditText;

import com.app.abhibus.R;
import com.zensavel.mobile.fragments.ABCancelTicketFragment;
import com.zensavel.mobile.fragments.ABTripDetailViewFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static com.zensavel.mobile.TripDetailTest.alert;
import static com.zensavel.mobile.TripDetailTest.deliver;
import static com.zensavel.mobile.TripDetailTest.text;
import static com.zensavel.mobile.TripsTest.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 14: cancel a ticket by its number and the 10-digit mobile, signed out. */
@Config(qualifiers = "w400dp-h2000dp")
public class CancelTicketTest extends AppTestBase {

    @Test
    public void cancelsByTicketAndMobileAndRefusesWrongMobile() throws Exception {
        String pnr = text(PaymentTest.bookAsGuest(server), R.id.ticketIdTextView); // stored on the device too
        MainActivity main = startApp();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_cancelticket, 0);
        ABCancelTicketFragment cancel = next(main, ABCancelTicketFragment.class);
        EditText mobile = cancel.findViewById(R.id.cancelMobileEditText);
        ((EditText) cancel.findViewById(R.id.abhibusTicketEditText)).setText(pnr);
        // Nine digits, caught on the form before any request is sent.
        mobile.setText("900000000");
        cancel.findViewById(R.id.retrieveTicketButton).performClick();
        assertEquals("Please enter a valid 10 digit mobile number.", mobile.getError().toString());
        // Ten digits but not the number the guest booked with, so the server finds no ticket to
        // match.
        mobile.setText("9123456780");
        cancel.findViewById(R.id.retrieveTicketButton).performClick();
        waitFor(() -> !alert().isEmpty());
        assertEquals("No ticket found for this ticket number and mobile number.", alert());

        mobile.setText("9000000001");
        cancel.findViewById(R.id.retrieveTicketButton).performClick();
        waitFor(() -> org.robolectric.Shadows.shadowOf(cancel).peekNextStartedActivity() != null);
        ABTripDetailViewFragment detail = next(cancel, ABTripDetailViewFragment.class);
        assertTrue(detail.findViewById(R.id.cancelationLayout).isShown());
        assertEquals("Rs. 855", text(detail, R.id.approxrefundTextView)); // 90% of 950 a day ahead
        assertTrue(detail.findViewById(R.id.yesButton).isShown()); // also for a ticket stored on the device
        detail.findViewById(R.id.yesButton).performClick();
        waitFor(() -> detail.findViewById(R.id.confirmationLayout).isShown());
        assertEquals("Rs. 855", text(detail, R.id.refundfareTextView));
        assertEquals("1", text(detail, R.id.cancelledseatNosTextView));
        // Service 1001 on tomorrow's date should have no booked seats left once the cancel has
        // reached the server.
        assertTrue(server.bookedSeats("1001", java.time.LocalDate.now().plusDays(1).toString()).isEmpty());
        // book again goes back through the cancel screen to the home search
        detail.findViewById(R.id.bookagainButton).performClick();
        // The screens are unwound in turn, detail into cancel and then cancel into main, before
        // the home tab is read.
        deliver(cancel, detail);
        deliver(main, cancel);
        String home = texts(main.findViewById(R.id.main_container));
        // The home search is expected to hold the booked route and tomorrow's day of the month, so
        // that booking again starts prefilled.
        assertTrue(home, home.contains("Hyderabad | Swap | Bangalore") && home.contains("| " + java.time.LocalDate.now().plusDays(1).getDayOfMonth() + " |"));
    }
}
