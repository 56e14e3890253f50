/*
 * Walks one bus from search result to passenger screen. First a seat is booked for a woman
 * straight through the booking endpoint; then the chosen bus's seat grid is checked for that
 * booked seat, the ladies seat beside it and the aisle. Seats are selected and deselected while
 * the seat list and fare follow, a seventh seat is refused by a dialog, and Done leads to the
 * boarding list and then the dropping list. The intent to the passenger screen must carry both
 * chosen points and six seats. The search and the tap on a bus reuse BusListTest helpers.
 */
package com.zensavel.mobile;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.abhibus.R;
import com.zensavel.mobile.datamodel.ABSearchData;
import com.zensavel.mobile.fragments.ABLayoutBusFragment;
import com.zensavel.mobile.fragments.ABPassengerInfoFragment;
import com.zensavel.mobile.fragments.ABRightNavigationFragment;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 4: the seat layout of the chosen bus, picking seats, the fare summary, boarding and dropping. */
public class SeatSelectionTest extends AppTestBase {

    /** Another traveller, a woman, holds seat 1 of tomorrow's Orange bus (row 1 of the first column). */
    void bookSeatOneForAWoman() throws Exception {
        // Tomorrow's date is appended to the service id as yyyyMMdd after the "1001-" prefix.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        String body = "{\"serviceId\":\"1001-" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(day.getTime())
                + "\",\"selectedSeats\":\"1\",\"mobileNo\":\"9123456780\","
                + "\"passengers\":[{\"adultname\":\"Anita\",\"gender\":\"F\",\"adultage\":\"30\"}]}";
        // Posted straight to the app's booking path before the app starts, so the seat grid later
        // loads with seat 1 already taken.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/app/AppBooking").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Any other status stops the test here, before the seat checks that depend on this
        // booking.
        assertEquals(200, c.getResponseCode());
    }

    static int icon(View seat) {
        // Reads the drawable resource the seat's ImageView was created from, so icons compare as
        // resource ids.
        return Shadows.shadowOf(((ImageView) seat).getDrawable()).getCreatedFromResId();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Forces a 1080 by 2000 pixel layout so the list creates row views that getChildAt and texts
     * can read.
     */
    static ListView laidOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        return list;
    }

    @Test
    public void picksSeatsThenBoardingAndDroppingAndContinues() throws Exception {
        bookSeatOneForAWoman();
        ABSearchBusActivity results = BusListTest.search("3", "Hyderabad", "7", "Bangalore");
        // Polls until the shown count begins with "2 ".
        waitFor(() -> BusListTest.count(results).startsWith("2 "));
        assertTrue(BusListTest.list(results).contains("Orange Travels | Rs. 950 | A/c Seater (2+2) | 39 seats"));
        BusListTest.tapBus(results, "Orange Travels");
        ABLayoutBusFragment seats = next(results, ABLayoutBusFragment.class);
        GridLayout grid = seats.findViewById(R.id.seaterGridLayout);
        waitFor(() -> grid.getChildCount() > 0);
        // 10 columns of 5 cells, the aisle (row 3) empty: seats 1, 2 | aisle | 3, 4 in the first column
        assertEquals(50, grid.getChildCount());
        // Children run down the first column: 0 is seat 1, 1 is seat 2, 2 is the aisle, 3 is seat
        // 3.
        View booked = grid.getChildAt(0), ladies = grid.getChildAt(1), aisle = grid.getChildAt(2), three = grid.getChildAt(3);
        // The booked seat and the aisle carry no tag.
        assertNull(booked.getTag());
        assertEquals(R.drawable.ic_unavailableseat, icon(booked));
        assertEquals(R.drawable.ic_ladiesseat, icon(ladies));
        assertNull(aisle.getTag());

        // Tapping the booked seat selects nothing, so the Done bar stays hidden.
        booked.performClick();
        assertEquals(View.GONE, seats.findViewById(R.id.doneLayout).getVisibility());
        three.performClick();
        assertEquals(R.drawable.ic_selectedseat, icon(three));
        assertEquals("3", text(seats, R.id.selectedSeatsTextView));
        // One seat totals 998.00, two give 1996.00, and deselecting seat 3 brings it back to
        // 998.00.
        assertEquals("Rs. 998.00", text(seats, R.id.totalFareTextView));
        ladies.performClick();
        assertEquals("3,2", text(seats, R.id.selectedSeatsTextView));
        assertEquals("Rs. 1996.00", text(seats, R.id.totalFareTextView));
        // A second tap on a selected seat deselects it and restores its available icon.
        three.performClick();
        assertEquals(R.drawable.ic_availableseat, icon(three));
        assertEquals("2", text(seats, R.id.selectedSeatsTextView));
        assertEquals("Rs. 998.00", text(seats, R.id.totalFareTextView));

        // the seat limit of the layout (6): a seventh seat is refused with the code's message
        for (int cell = 5; cell <= 11; cell++) {
            // In the second column cells 5, 6, 8 and 9 are seats and 7 is the aisle; in the third,
            // 10, 11 and 13 are seats and 12 is the aisle, so 13 replaces 7. With seat 2 already
            // held, taps on 5, 6, 13, 8 and 9 make six, and the taps on 10 and 11 are refused.
            grid.getChildAt(cell == 7 ? 13 : cell).performClick();
        }
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        assertEquals("Sorry, Maximum 6 seats allowed per passenger",
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        // Still six seats after the refused taps.
        assertEquals(6, text(seats, R.id.selectedSeatsTextView).split(",").length);
        refused.dismiss();

        seats.findViewById(R.id.doneButton).performClick();
        ABRightNavigationFragment points = next(seats, ABRightNavigationFragment.class);
        // Laid out so the boarding rows exist for texts and getChildAt.
        ListView list = laidOut(points.findViewById(R.id.citylist_view));
        assertEquals("Select boarding point", text(points, R.id.popularcityTextView));
        String shown = texts(list);
        assertTrue(shown, shown.startsWith("Ameerpet | Near Metro Station | 08:30 PM | Kukatpally | KPHB Bus Stop | 08:50 PM"));
        // Row 1 is the second boarding point, Kukatpally; after it, the same list shows dropping
        // points.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Laid out again because the same ListView now holds the dropping points.
        list = laidOut(list);
        assertTrue(texts(list), texts(list).startsWith("Majestic | 06:30 AM | Madiwala | 07:00 AM"));
        // Row 1 here is Madiwala, and this second pick starts the passenger screen.
        list.performItemClick(list.getChildAt(1), 1, 1);

        Intent passenger = Shadows.shadowOf(points).getNextStartedActivity();
        assertEquals(ABPassengerInfoFragment.class.getName(), passenger.getComponent().getClassName());
        ABSearchData search = (ABSearchData) passenger.getBundleExtra("searchInfo").getSerializable("Search");
        assertEquals("Kukatpally", search.getBoardingname());
        assertEquals("Madiwala", search.getDropingname());
        // Six seats: seat 2 plus the five added in the loop.
        assertEquals(6, ((List<?>) passenger.getBundleExtra("searchInfo").getSerializable("SeatList")).size());
    }
}
