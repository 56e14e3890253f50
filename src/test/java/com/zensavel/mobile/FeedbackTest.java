/*
 * Checks the two feedback screens against the test server. The write test logs in first so the
 * form opens filled from the stored user, refuses an empty message, then sends one and expects the
 * message box cleared. The share test books a ticket, fetches its details through the connection
 * manager, and starts the share screen with those details and the contact extras. It then walks
 * the share screen's checks: no category gives a toast, no details gives an error on the field,
 * and a full form finishes the screen and starts MainActivity.
 */
package com.zensavel.mobile;

import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.Spinner;

import com.app.abhibus.R;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.GetTicketRequest;
import com.zensavel.mobile.datamodel.GetTicketResponse;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.fragments.ABShareFeedbackFragment;
import com.zensavel.mobile.fragments.ABWriteFeedbackFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static com.zensavel.mobile.TripDetailTest.alert;
import static com.zensavel.mobile.TripDetailTest.text;
import static com.zensavel.mobile.TripsTest.book;
import static com.zensavel.mobile.TripsTest.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Job 18: write feedback from the menu, and share feedback on a booked ticket. */
public class FeedbackTest extends AppTestBase {

    @Test
    public void writeFeedbackPrefilledFromUser() throws Exception {
        MainActivity main = startApp();
        // logIn stores the user, and the form is expected to read that stored user when it opens
        // from the menu.
        logIn("ravi@example.com", "ravi1234");
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_feedback, 0);
        ABWriteFeedbackFragment write = next(main, ABWriteFeedbackFragment.class);
        assertEquals("Ravi Kumar", text(write, R.id.nameEditText));
        assertEquals("ravi@example.com", text(write, R.id.emailEditText));
        assertEquals("9876543210", text(write, R.id.mobileEditText));
        write.findViewById(R.id.writefeedbackButton).performClick();
        assertEquals("Please enter a message.", ((EditText) write.findViewById(R.id.messageEditText)).getError().toString());
        ((Spinner) write.findViewById(R.id.spinner)).setSelection(4);
        ((EditText) write.findViewById(R.id.messageEditText)).setText("Seat map is easy to use.");
        write.findViewById(R.id.writefeedbackButton).performClick();
        waitFor(() -> !alert().isEmpty());
        assertEquals("Thank you for your feedback.", alert());
        // After a successful send the message box is expected to be empty, while the contact
        // fields keep their values.
        assertEquals("", text(write, R.id.messageEditText));
    }

    @Test
    public void shareFeedbackOnTicket() throws Exception {
        User guest = new User();
        guest.setEmail("anita@example.com");
        guest.setMobileNumber("9123456780");
        // The guest booking on service 1006 leaves its order id on the server for the ticket
        // lookup below.
        book(server, guest, "1006", 2, "L1");
        // the confirmation screen's ticket details, as it fetches them, and the extras it hands on
        GetTicketRequest request = new GetTicketRequest();
        request.setOrder_id(server.lastOrderId());
        GetTicketResponse[] ticket = new GetTicketResponse[1];
        // The callback writes into a one-slot array because an anonymous class can only capture
        // effectively final locals; the reply arrives on the main looper, which waitFor idles
        // until the slot is filled.
        ABConnectionManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getTicketDetails(request, new ABConnectionManager.TicketDetailsCallback() {
            public void onSuccess(GetTicketResponse response) {
                ticket[0] = response;
            }

            public void onFailure(String message) {
                fail(message);
            }
        });
        waitFor(() -> ticket[0] != null);
        android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), ABShareFeedbackFragment.class);
        intent.putExtra("name", "Anita");
        intent.putExtra("mobileNumber", "9123456780");
        intent.putExtra("email", "anita@example.com");
        intent.putExtra("ticketresponse", ticket[0]);
        ABShareFeedbackFragment share = Robolectric.buildActivity(ABShareFeedbackFragment.class, intent).setup().get();

        share.findViewById(R.id.Submit_button).performClick();
        // The category is checked before the details, so the first tap with nothing set raises
        // only the toast.
        assertEquals("Please select a category.", ShadowToast.getTextOfLatestToast());
        ((Spinner) share.findViewById(R.id.spinnerView)).setSelection(3);
        // With a category set, the next missing piece is the details text, which is reported on
        // the field itself rather than as a toast.
        share.findViewById(R.id.Submit_button).performClick();
        EditText details = share.findViewById(R.id.sharedetails_edittext);
        assertEquals("Please enter the details.", details.getError().toString());
        details.setText("The bus left 40 minutes late.");
        share.findViewById(R.id.Submit_button).performClick();
        // A successful send finishes the screen; the thank-you toast and the start of MainActivity
        // are checked only after that.
        waitFor(share::isFinishing);
        assertEquals("Thank you for your feedback.", ShadowToast.getTextOfLatestToast());
        assertTrue(org.robolectric.Shadows.shadowOf(share).getNextStartedActivity().getComponent().getClassName().endsWith("MainActivity"));
    }
}
