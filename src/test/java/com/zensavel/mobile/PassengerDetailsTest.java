/*
 * Drives the app under Robolectric from the home screen through search, bus choice, seat picking
 * and boarding and dropping points to the passenger form. It then checks that form's coupon,
 * insurance and terms links, its field validation and its autofill from a saved passenger.
 * openPassengerScreen is the shared route, and PaymentTest reuses it, while fillContact and
 * fillPassenger write straight into the form's views. Each step waits on a visible sign of server
 * data before tapping on: the station list, the bus count, the seat grid and the deal flag.
 */
package com.zensavel.mobile;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.abhibus.R;
import com.zensavel.mobile.datamodel.ABPassengerInfo;
import com.zensavel.mobile.fragments.ABFinalPaymentFragment;
import com.zensavel.mobile.fragments.ABInsuranceFragment;
import com.zensavel.mobile.fragments.ABLayoutBusFragment;
import com.zensavel.mobile.fragments.ABPassengerInfoFragment;
import com.zensavel.mobile.fragments.ABRightNavigationFragment;
import com.zensavel.mobile.fragments.ABTermsFragment;

import org.junit.Test;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 5: passenger details, coupon, deal, insurance and terms, then on to payment. */
public class PassengerDetailsTest extends AppTestBase {

    /**
     * The passenger screen reached from the app's start as a person taps through: home, Hyderabad
     * to Bangalore tomorrow, the Orange Travels bus, its first free seats, the first boarding and dropping
     * points.
     */
    static ABPassengerInfoFragment openPassengerScreen(int seatCount, String... emailAndPassword) throws Exception {
        // Email and password are optional varargs; with none the search runs as a guest, and only
        // the first two values are read when given.
        MainActivity main = SearchFormTest.home();
        if (emailAndPassword.length > 0) { // logs in on the account tab first, then back to home
            LoginTest.logInOnAccountTab(main, emailAndPassword[0], emailAndPassword[1]);
            ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(0).select();
            // Idling the main looper lets the switch back to the home tab take effect before the
            // search form is used.
            Shadows.shadowOf(main.getMainLooper()).idle();
        }
        // City typing needs the station list loaded into the shared app instance, so the test
        // blocks until it is non-null.
        waitFor(() -> AbhiBus.getSharedInstance().stations != null);
        SearchFormTest.pickCity(main, R.id.sourceLayout, "hyd", "Hyderabad");
        SearchFormTest.pickCity(main, R.id.destinationLayout, "ban", "Bangalore");
        SearchFormTest.pickTomorrow(main, R.id.dateLayout);
        // Empties the queue of started activities left by the city and date pickers, so the lookup
        // after the search tap finds the results screen.
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) { } // the pickers, handled above
        main.findViewById(R.id.searchButton).performClick();

        ABSearchBusActivity results = next(main, ABSearchBusActivity.class);
        // The count text must begin with "2 ", meaning both buses have arrived from the server
        // before one is tapped.
        waitFor(() -> BusListTest.count(results).startsWith("2 "));
        next(results, FullScreenActivity.class).onBackPressed(); // the list's help, shown once
        BusListTest.tapBus(results, "Orange Travels");
        ABLayoutBusFragment seats = next(results, ABLayoutBusFragment.class);
        GridLayout grid = seats.findViewById(R.id.seaterGridLayout);
        // The grid is filled only after the seat layout loads; while it has no children there is
        // nothing to tap.
        waitFor(() -> grid.getChildCount() > 0);
        // Walks the cells in order and taps only those carrying a tag, counting them until
        // seatCount are picked. Untagged cells are passed over, so with seatCount 2 and the first
        // tagged cell at index 3, cell 3 and the next tagged cell after it are chosen.
        for (int cell = 0, picked = 0; picked < seatCount; cell++) {
            if (grid.getChildAt(cell).getTag() != null) {
                grid.getChildAt(cell).performClick();
                picked++;
            }
        }
        seats.findViewById(R.id.doneButton).performClick();
        ABRightNavigationFragment points = next(seats, ABRightNavigationFragment.class);
        // The first tap picks a boarding point; the list view is laid out again before the second
        // tap, which picks the first dropping point.
        ListView list = SeatSelectionTest.laidOut(points.findViewById(R.id.citylist_view));
        list.performItemClick(list.getChildAt(0), 0, 0);
        list = SeatSelectionTest.laidOut(list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        ABPassengerInfoFragment screen = next(points, ABPassengerInfoFragment.class);
        // the card types (GetPaymentInfo) are stored before continue can go on
        waitFor(() -> dealReady(screen));
        return screen;
    }

    /**
     * Reads the fragment's private dealAvailable flag by reflection, so a renamed field throws
     * here, and the wait in openPassengerScreen ends only once the flag is true.
     */
    private static boolean dealReady(ABPassengerInfoFragment screen) throws Exception {
        java.lang.reflect.Field f = ABPassengerInfoFragment.class.getDeclaredField("dealAvailable");
        f.setAccessible(true);
        return f.getBoolean(screen);
    }

    /** Types name and age into passenger row i and taps the gender. */
    static void fillPassenger(ABPassengerInfoFragment screen, int i, String name, String age, boolean male) {
        // Row i is the i-th child of the passenger container, one row per picked seat, so i must
        // be below the seat count.
        View row = ((LinearLayout) screen.findViewById(R.id.passengerLayout)).getChildAt(i);
        ((EditText) row.findViewById(R.id.fullnameEditText)).setText(name);
        ((EditText) row.findViewById(R.id.ageEditText)).setText(age);
        // Gender is chosen by tapping one of two image views, not by setting a value.
        row.findViewById(male ? R.id.maleImageView : R.id.femaleImageView).performClick();
    }

    static void fillContact(ABPassengerInfoFragment screen, String email, String mobile) {
        ((EditText) screen.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) screen.findViewById(R.id.mobileEditText)).setText(mobile);
    }

    /**
     * Returns the field's error as a String so it can be compared with a resource string, or null
     * when the field shows no error.
     */
    private static String error(ABPassengerInfoFragment screen, View field) {
        CharSequence e = ((EditText) field).getError();
        return e == null ? null : e.toString();
    }

    @Test
    public void detailsWithCouponAndInsuranceOpenPayment() throws Exception {
        // Two seats give two passenger rows.
        ABPassengerInfoFragment screen = openPassengerScreen(2);
        assertEquals(2, ((LinearLayout) screen.findViewById(R.id.passengerLayout)).getChildCount());

        // a wrong coupon is refused by the server, a right one is applied
        EditText coupon = screen.findViewById(R.id.couponCodeEditText);
        // The coupon check goes to the server, so the refusal message is awaited rather than read
        // at once.
        coupon.setText("NOSUCH");
        screen.findViewById(R.id.couponButton).performClick();
        TextView couponError = screen.findViewById(R.id.couponErrorTextView);
        waitFor(() -> couponError.getText().toString().equals("Invalid coupon code."));
        coupon.setText("FIRST50");
        screen.findViewById(R.id.couponButton).performClick();
        TextView couponText = screen.findViewById(R.id.couponTextView);
        // An accepted coupon shows in its own text view, which becomes visible once the reply
        // arrives.
        waitFor(() -> couponText.getVisibility() == View.VISIBLE);
        assertEquals("Coupon FIRST50 applied. You save Rs 50.", couponText.getText().toString());

        // Ticking insurance here adds Rs 10 per passenger to the total checked after continuing.
        screen.findViewById(R.id.insuranceCheckLayout).performClick();
        // Each info icon opens its own screen; only the start of the insurance text and a phrase
        // from the terms text are checked.
        screen.findViewById(R.id.insuranceInfoImageView).performClick();
        assertTrue(texts(next(screen, ABInsuranceFragment.class).getWindow().getDecorView()).startsWith("Insurance"));
        screen.findViewById(R.id.termsInfoImageView).performClick();
        assertTrue(texts(next(screen, ABTermsFragment.class).getWindow().getDecorView()).contains("booking platform"));

        fillContact(screen, "guest@example.com", "9000000001");
        fillPassenger(screen, 0, "Kiran Rao", "34", true);
        fillPassenger(screen, 1, "Lata Rao", "31", false);
        screen.findViewById(R.id.passengerInfoButton).performClick();
        // Continue starts the payment screen only after a server reply, hence the wait for a
        // queued activity.
        waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
        ABFinalPaymentFragment payment = next(screen, ABFinalPaymentFragment.class);
        // 2 x (950 + 48 tax) - 50 coupon - 95 operator deal + 2 x 10 insurance
        assertEquals("Rs. 1871.00", ((TextView) payment.findViewById(R.id.netpayableamountTextview)).getText().toString());
        // Tapping the summary expands the detail layout; texts joins its strings with " | ", as
        // the expected values show.
        payment.findViewById(R.id.detailMainLayout).performClick();
        String details = texts(payment.findViewById(R.id.detailLayout));
        assertTrue(details, details.contains("1. Kiran Rao, M, 34 years | 1 | 2. Lata Rao, F, 31 years"));
        assertTrue(details, details.contains("Insurance | Rs. 20.00 | Operator discount | - Rs. 95.00 | Other discounts | - Rs. 50.00"));
    }

    @Test
    public void badContactOrPassengerShowsTheFieldMessage() throws Exception {
        // Each submit below fixes the previous fault and brings in the next, so the contact fields
        // are checked before the passenger rows.
        ABPassengerInfoFragment screen = openPassengerScreen(2);
        View email = screen.findViewById(R.id.emailEditText), mobile = screen.findViewById(R.id.mobileEditText);
        View row = ((LinearLayout) screen.findViewById(R.id.passengerLayout)).getChildAt(0);
        View name = row.findViewById(R.id.fullnameEditText), age = row.findViewById(R.id.ageEditText);
        View submit = screen.findViewById(R.id.passengerInfoButton);

        fillContact(screen, "guest@example", "9000000001");
        submit.performClick();
        assertEquals(screen.getString(R.string.validemail_validation), error(screen, email));
        // A ten-digit number starting with 5 is refused, as is the nine-digit 900000000 that
        // follows.
        fillContact(screen, "guest@example.com", "5000000001");
        submit.performClick();
        assertEquals(screen.getString(R.string.validmobile_validation), error(screen, mobile));
        fillContact(screen, "guest@example.com", "900000000");
        submit.performClick();
        assertEquals(screen.getString(R.string.validmobile_validation), error(screen, mobile));
        fillContact(screen, "guest@example.com", "9000000001");
        submit.performClick();
        // With the contact valid, the empty name in row 0 is the next error reported.
        assertEquals(screen.getString(R.string.fullname_validation), error(screen, name));
        // Age 2 fails the per-field age check, while 4 and 3 below pass it and reach the adult
        // rule instead.
        fillPassenger(screen, 0, "Kiran Rao", "2", true);
        submit.performClick();
        assertEquals(screen.getString(R.string.age_valid_validation), error(screen, age));
        // two children: at least one adult (server minAge 5) is needed
        ((EditText) age).setText("4");
        fillPassenger(screen, 1, "Lata Rao", "3", false);
        submit.performClick();
        // The adult-age error goes to the shared gender error text, followed by the server's
        // minimum age.
        assertEquals(screen.getString(R.string.adultage_validatin) + " 5 years",
                ((TextView) screen.findViewById(R.id.genderErrorTextView)).getText().toString());
        // None of the failed submits started the payment screen.
        assertEquals(null, Shadows.shadowOf(screen).peekNextStartedActivity());
    }

    @Test
    public void savedPassengerFillsTheRow() throws Exception {
        // The passenger is written to the local store before the screen opens, so the name field
        // can offer it as a suggestion.
        ABPassengerInfo saved = new ABPassengerInfo();
        saved.setFullname("Meena Iyer");
        saved.setAge("29");
        saved.setGender("F");
        saved.save();
        ABPassengerInfoFragment screen = openPassengerScreen(1);
        View row = ((LinearLayout) screen.findViewById(R.id.passengerLayout)).getChildAt(0);
        AutoCompleteTextView name = row.findViewById(R.id.fullnameEditText);
        name.requestFocus();
        // The item-click listener is called directly with position 0 and null views, as a tap on
        // the first suggestion; only the position is available to it here.
        name.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("Meena Iyer", name.getText().toString());
        assertEquals("29", ((EditText) row.findViewById(R.id.ageEditText)).getText().toString());
        // The selected gender is read from the female image view's tag, which is set to the
        // female_selected string.
        assertEquals(screen.getString(R.string.female_selected), row.findViewById(R.id.femaleImageView).getTag());
    }
}
