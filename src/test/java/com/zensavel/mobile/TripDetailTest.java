/*
 * Books two seats for a logged-in user through the server and opens that trip's detail from the
 * Trips tab. It then checks the tax, the support call, the resend form's validation and its sent
 * message. One seat is cancelled and its refund and the row's remaining seat are checked; the
 * other seat is cancelled next, and Book again must return home with the same route and date.
 * Detail screens are started for a result, so back and deliver finish one and hand its result to
 * home by hand. alert reads the latest shown dialog and returns an empty string otherwise, so it
 * can be polled in waitFor.
 */
package com.zensavel.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.app.abhibus.R;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.fragments.ABTripDetailViewFragment;
import com.zensavel.mobile.fragments.TripsFragment;

import org.junit.Test;

import java.time.LocalDate;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static com.zensavel.mobile.TripsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 13: trip detail: resend the ticket, cancel part then the rest with the refund shown, book again. */
@Config(qualifiers = "w400dp-h2000dp")
public class TripDetailTest extends AppTestBase {

    @Test
    public void resendCancelPartThenRestAndBookAgain() throws Exception {
        MainActivity main = startApp();
        LoginTest.logInOnAccountTab(main, "ravi@example.com", "ravi1234");
        User user = com.zensavel.mobile.utils.AppHelper.getInstance().getUser();
        // Service 1001, three days ahead, seats 1 and 2, so two passengers.
        String pnr = book(server, user, "1001", 3, "1", "2");
        TripsFragment trips = openTrips(main);
        trips.onRefresh(); // a pull-down on the upcoming list, before the detail is opened
        waitFor(() -> !trips.swipeRefresh.isRefreshing());

        ABTripDetailViewFragment detail = openDetail(main, trips);
        // A tax of 48 per seat times two seats gives 96.
        assertEquals("Rs. 96", text(detail, R.id.serviceTaxTextView));
        InfoScreensTest.allowThenTapAgain(detail, detail.findViewById(R.id.customersupportTextView), "tel:910000000000");
        EditText target = detail.findViewById(R.id.emailEditText);
        detail.findViewById(R.id.resendButton).performClick(); // opens the resend form
        target.setText("12345");
        detail.findViewById(R.id.resendButton).performClick();
        // "12345" is neither an email nor a mobile number, so the field shows an error and nothing
        // is sent.
        assertEquals("Please enter a valid email or mobile number.", target.getError().toString());
        target.setText("ravi@example.com");
        detail.findViewById(R.id.resendButton).performClick();
        // The send answers later through a dialog, so its message is polled first.
        waitFor(() -> alert().startsWith("Ticket"));
        assertEquals("Ticket " + pnr + " has been sent to ravi@example.com.", alert());

        // seat 1 of 2: fare 950 + tax 48 less half the 95 discount, 90% back three days ahead
        detail.findViewById(R.id.cancelButton).performClick();
        // One row per booked seat, so two rows for seats 1 and 2.
        waitFor(() -> ((ViewGroup) detail.findViewById(R.id.partialLayout)).getChildCount() == 2);
        ((ViewGroup) detail.findViewById(R.id.partialLayout)).getChildAt(0).performClick();
        detail.findViewById(R.id.yesButton).performClick();
        waitFor(() -> detail.findViewById(R.id.confirmationLayout).isShown());
        // The alert is checked with startsWith, so only its opening words are fixed.
        assertEquals("Rs. 855", text(detail, R.id.refundfareTextView));
        assertEquals("1", text(detail, R.id.cancelledseatNosTextView));
        assertTrue(alert(), alert().startsWith("Seat(s) 1 cancelled. Rs 855 will be refunded"));
        back(main, detail);
        // The upcoming row now lists seat 2 alone.
        waitFor(() -> texts(page(trips, 0)).contains("Seats | 2 |"));

        ABTripDetailViewFragment rest = openDetail(main, trips);
        rest.findViewById(R.id.cancelButton).performClick();
        // Only seat 2 remains, so there is one row and no pick before Yes.
        waitFor(() -> ((ViewGroup) rest.findViewById(R.id.partialLayout)).getChildCount() == 1);
        rest.findViewById(R.id.yesButton).performClick();
        waitFor(() -> rest.findViewById(R.id.confirmationLayout).isShown());
        assertEquals("2", text(rest, R.id.cancelledseatNosTextView));
        rest.findViewById(R.id.bookagainButton).performClick();
        deliver(main, rest);
        // book again: home with the same route on the same date
        assertTrue(main.findViewById(R.id.main_container).isShown());
        String home = texts(main.findViewById(R.id.main_container));
        // Three days ahead matches the daysAhead passed to book; the day of the month appears
        // between separators.
        assertTrue(home, home.contains("Hyderabad | Swap | Bangalore") && home.contains("| " + LocalDate.now().plusDays(3).getDayOfMonth() + " |"));

        TripsFragment again = openTrips(main);
        // The cancelled tab (2) holds the ticket, and upcoming (0) is now empty.
        assertTrue(texts(page(again, 2)).contains(pnr));
        assertTrue(texts(page(again, 0)).endsWith("You have no upcoming trips"));
    }

    /** Taps the first trip of the upcoming tab. */
    static ABTripDetailViewFragment openDetail(MainActivity main, TripsFragment trips) {
        // page selects the upcoming tab first; a tap on the first row's mainLayout opens its
        // detail.
        page(trips, 0).findViewById(R.id.mainLayout).performClick();
        return next(main, ABTripDetailViewFragment.class);
    }

    static void back(Activity main, Activity detail) {
        // Backing out finishes the detail; deliver then passes its result to home.
        detail.onBackPressed();
        deliver(main, detail);
    }

    /** Hands the finished detail screen's result to the screen that started it for a result. */
    static void deliver(Activity main, Activity detail) {
        ShadowActivity shadow = Shadows.shadowOf(detail);
        // Results are handed over only from a finished screen; otherwise the test fails here.
        assertTrue(detail.isFinishing());
        Shadows.shadowOf(main).receiveResult(detail.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        // Lets the receiving screen react and lay out before the next check.
        settle();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the latest dialog (the app's alerts are support-library AlertDialogs). */
    static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog exists or it was dismissed, so a stale dialog's text is never read.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }
}
