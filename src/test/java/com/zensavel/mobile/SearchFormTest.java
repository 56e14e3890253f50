/*
 * Drives the home search form end to end under Robolectric. An empty search and a same-city search
 * are each refused with a message; then the two cities are picked, swapped and given tomorrow's
 * date, and the search intent is checked for the chosen ids, names and date. pickCity and
 * pickTomorrow follow one pattern: click a field, build the activity that click asked for from its
 * recorded intent, drive it, then hand its result back through receiveResult, since Robolectric
 * does not run started activities by itself. The last part reopens the picker to check that the
 * cities just searched lead its list.
 */
package com.zensavel.mobile;

import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.app.abhibus.R;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.zensavel.mobile.datamodel.ABSearchData;
import com.zensavel.mobile.fragments.ABCalenderActivity;
import com.zensavel.mobile.fragments.ABRightNavigationFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 2: the home search form (city picker, swap, calendar, search, recent searches). */
public class SearchFormTest extends AppTestBase {

    /** Taps the source or destination field, types into the picker's search box, taps the first match. */
    static void pickCity(MainActivity main, int field, String typed, String expected) {
        // The click only records a start-for-result request; the next line takes it so the picker
        // is built from the very intent the home screen sent.
        main.findViewById(field).performClick();
        ShadowActivity.IntentForResult request = Shadows.shadowOf(main).getNextStartedActivityForResult();
        ABRightNavigationFragment picker = Robolectric.buildActivity(ABRightNavigationFragment.class, request.intent).setup().get();
        ListView list = picker.findViewById(R.id.citylist_view);
        // Starting at 1 sends each prefix in turn, so "hyd" goes in as "h", then "hy", then "hyd".
        for (int i = 1; i <= typed.length(); i++) { // a letter at a time, each refreshing the list
            ((SearchView) picker.findViewById(R.id.searchView)).setQuery(typed.substring(0, i), false);
            // Runs what the query change posted to the main looper, so the adapter holds the
            // filtered rows before its count is read.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
        }
        // The typed text must narrow the list to exactly one city, and that single row must show
        // the expected name.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(expected, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.cityTextView)).getText().toString());
        list.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        // Without this the home screen never sees the picked city, because the result is not
        // returned on its own.
        Shadows.shadowOf(main).receiveResult(request.intent, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
    }

    /** Taps a screen's date view, then Tomorrow on the calendar, and hands the calendar's result back. */
    static ABCalenderActivity pickTomorrow(android.app.Activity main, int dateView) {
        // Takes a plain Activity so any screen with such a date view can use it.
        main.findViewById(dateView).performClick();
        ShadowActivity.IntentForResult request = Shadows.shadowOf(main).getNextStartedActivityForResult();
        ABCalenderActivity calendar = Robolectric.buildActivity(ABCalenderActivity.class, request.intent).setup().get();
        calendar.findViewById(R.id.tomorrowLayout).performClick();
        Shadows.shadowOf(main).receiveResult(request.intent, Shadows.shadowOf(calendar).getResultCode(), Shadows.shadowOf(calendar).getResultIntent());
        // Returned so the caller can inspect the calendar's limits after the pick.
        return calendar;
    }

    /**
     * Goes through StartTest.splashToMain, which also waits out the splash's background tasks
     * before home is used.
     */
    static MainActivity home() throws Exception {
        return StartTest.splashToMain(Robolectric.buildActivity(ABSplashActivity.class).setup().get());
    }

    @Test
    public void pickSwapDateSearchThenRecent() throws Exception {
        MainActivity main = home();
        // The city picker is opened below, so the stations must be loaded first.
        waitFor(() -> AbhiBus.getSharedInstance().stations != null);
        TextView error = main.findViewById(R.id.errorTextView);
        main.findViewById(R.id.searchButton).performClick();
        // With nothing picked yet, the source check is the first to fail.
        assertEquals("Please select a source city.", error.getText().toString());

        pickCity(main, R.id.sourceLayout, "hyd", "Hyderabad");
        // "Hy" also narrows to Hyderabad, making both ends the same city, so the next search is
        // refused.
        pickCity(main, R.id.destinationLayout, "Hy", "Hyderabad");
        main.findViewById(R.id.searchButton).performClick();
        assertEquals("Source and destination cannot be the same.", error.getText().toString());
        pickCity(main, R.id.destinationLayout, "ban", "Bangalore");
        // The swap exchanges the two fields: Hyderabad to Bangalore becomes Bangalore to
        // Hyderabad.
        main.findViewById(R.id.twowayLayout).performClick();
        assertEquals("Bangalore", ((TextView) main.findViewById(R.id.sourceTextView)).getText().toString());
        assertEquals("Hyderabad", ((TextView) main.findViewById(R.id.destinationTextView)).getText().toString());

        MaterialCalendarView view = pickTomorrow(main, R.id.dateLayout).findViewById(R.id.calendarView);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 90); // the flags' futureBookingDays
        // Only the day of year is compared, so the time of day of the maximum date does not
        // matter.
        assertEquals(day.get(Calendar.DAY_OF_YEAR), view.getMaximumDate().getCalendar().get(Calendar.DAY_OF_YEAR));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The date view shows only the two-digit day, for example "05" when tomorrow is the fifth.
        assertEquals(new SimpleDateFormat("dd", Locale.US).format(tomorrow.getTime()),
                ((TextView) main.findViewById(R.id.dateTextView)).getText().toString());

        main.findViewById(R.id.searchButton).performClick();
        Intent search = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ABSearchBusActivity.class.getName(), search.getComponent().getClassName());
        // The form's data travels as a Serializable under "Search" inside the "searchInfo" bundle,
        // with jdate expected in yyyy-MM-dd form.
        ABSearchData data = (ABSearchData) search.getBundleExtra("searchInfo").getSerializable("Search");
        assertEquals("7 Bangalore -> 3 Hyderabad on " + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow.getTime()),
                data.getSourceid() + " " + data.getSourcename() + " -> " + data.getDestinationid() + " " + data.getDestinationname() + " on " + data.getJdate());

        // Back on home, the picker offers the searched cities first.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(main); // Back from the bus list
        // Reopens the picker for the source field, as the earlier pickCity calls did.
        main.findViewById(R.id.sourceLayout).performClick();
        ABRightNavigationFragment picker = Robolectric.buildActivity(ABRightNavigationFragment.class,
                Shadows.shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ExpandableListView groups = picker.findViewById(R.id.expandablecitylist_view);
        // The joined texts double as the failure message, so a failed check shows the whole list.
        assertTrue(texts(groups), texts(groups).startsWith("Recently Searched | Bangalore | Hyderabad | Popular Cities"));
        // One letter typed keeps these groups, and a tap on one of them picks that city.
        ((SearchView) picker.findViewById(R.id.searchView)).setQuery("c", false);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // In the expandable list, flat position 0 is the "Recently Searched" header, so position 1
        // is its first child, Bangalore.
        groups.performItemClick(null, 1, 0);
        assertEquals("Bangalore", ((ABSearchData) Shadows.shadowOf(picker).getResultIntent()
                .getBundleExtra("searchInfo").getSerializable("Search")).getSourcename());
    }
}
