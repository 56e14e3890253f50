/*
 * Drives the bus results screen against the test server. The search helper builds the launch
 * intent for tomorrow's date and starts the activity; the other helpers read the count label, lay
 * out the list so its rows exist, and tap rows, buttons and filter pickers. Each test waits for
 * the server reply through waitFor before reading the screen. The tests then check the ordering,
 * that each filter cuts two buses to one, that reset restores both, the messages for an
 * over-filtered list and for an empty route, and that the filter drawer stays locked after a
 * failed search.
 */
package com.zensavel.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.app.abhibus.R;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.zensavel.mobile.datamodel.ABSearchData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 3: the bus list for a route and date, its sorting, filters, reset and empty state. */
public class BusListTest extends AppTestBase {

    /** The intent HomeFragment.performSearch starts the results screen with. */
    static ABSearchBusActivity search(String from, String fromName, String to, String toName) {
        // Tomorrow, so the journey date is ahead of today whenever the test runs; Calendar.add
        // rolls the last day of a month over to the 1st of the next.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        ABSearchData data = new ABSearchData();
        data.setSourceid(from);
        data.setSourcename(fromName);
        data.setDestinationid(to);
        data.setDestinationname(toName);
        // Locale.US keeps the digits ASCII, so the yyyy-MM-dd string is the same whatever the
        // device's default locale is.
        data.setJdate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()));
        Bundle bundle = new Bundle();
        bundle.putSerializable("Search", data);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ABSearchBusActivity.class);
        intent.putExtra("searchInfo", bundle);
        // setup() takes the activity through create, start and resume before returning it; the
        // server's reply still has to be waited for separately.
        return Robolectric.buildActivity(ABSearchBusActivity.class, intent).setup().get();
    }

    static String count(ABSearchBusActivity a) {
        return ((TextView) a.findViewById(R.id.servicescountTextView)).getText().toString();
    }

    static String list(ABSearchBusActivity a) {
        View list = a.findViewById(R.id.busListView);
        // A ListView creates its row views only during layout, so without measure and layout the
        // list has no children and texts would find nothing. The 4000 px height lets every row of
        // these short results be created at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return texts(list);
    }

    /** Lays the list out and taps the row of the bus with the given name. */
    static void tapBus(ABSearchBusActivity a, String name) {
        // Laid out first, so that the row children exist to be searched.
        list(a);
        ViewGroup rows = a.findViewById(R.id.busListView);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Children without the bus name view are skipped by the null check, and every row
            // whose name matches is tapped, not just the first.
            TextView bus = rows.getChildAt(i).findViewById(R.id.busTextView);
            if (bus != null && bus.getText().toString().equals(name)) {
                rows.getChildAt(i).findViewById(R.id.mainLayout).performClick();
            }
        }
    }

    static void tap(ABSearchBusActivity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Opens a picker in the filter drawer and ticks the row with the given name. */
    static void pick(ABSearchBusActivity a, int category, String name) {
        tap(a, category);
        // The picker's options appear in citylist_view, which is laid out the same way as the bus
        // list so that its checkbox rows exist.
        ListView options = a.findViewById(R.id.citylist_view);
        options.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        options.layout(0, 0, 1080, 2000);
        for (int i = 0; i < options.getChildCount(); i++) {
            CheckBox box = options.getChildAt(i).findViewById(R.id.filterCheckBox);
            if (box.getText().toString().equals(name)) {
                box.performClick();
            }
        }
        tap(a, R.id.doneButton);
    }

    static void only(ABSearchBusActivity a, String kept, String dropped) {
        // Expects exactly one bus to be left: the count label reads 1, and the laid-out list holds
        // kept but not dropped.
        String shown = list(a);
        assertEquals("1 Services found", count(a));
        assertTrue(shown, shown.contains(kept) && !shown.contains(dropped));
    }

    @Test
    public void listsRouteSortsFiltersAndResets() throws Exception {
        ABSearchBusActivity a = search("3", "Hyderabad", "7", "Bangalore");
        // The count label fills in only once the server's reply is handled, so waiting on the "2 "
        // prefix avoids reading a blank or earlier value.
        waitFor(() -> count(a).startsWith("2 "));
        String shown = list(a);
        assertTrue(shown, shown.contains("Orange Travels | Rs. 950 | A/c Seater (2+2) | 40 seats | 08:30 PM | 06:30 AM | , 10hrs"));
        assertTrue(shown, shown.indexOf("Orange Travels") < shown.indexOf("Kaveri Travels"));
        // After two taps on the price header, the order of the two buses is expected to be the
        // reverse of the order they first came in.
        tap(a, R.id.priceLayout);
        tap(a, R.id.priceLayout);
        shown = list(a);
        assertTrue(shown, shown.indexOf("Kaveri Travels") < shown.indexOf("Orange Travels"));

        pick(a, R.id.travelsLayout, "Kaveri Travels");
        // Ticking a choice alone does not filter: applyButton applies the drawer's choices, and
        // resetButton clears them before the next case.
        tap(a, R.id.applyButton);
        only(a, "Kaveri Travels", "Orange Travels");
        tap(a, R.id.resetButton);
        assertEquals("2 Services found", count(a));

        // The sleeper and AC buttons toggle, so a second tap turns each one off before the next
        // one is tried.
        tap(a, R.id.sleeperfab);
        only(a, "Kaveri Travels", "Orange Travels");
        tap(a, R.id.sleeperfab);
        tap(a, R.id.acfab);
        only(a, "Orange Travels", "Kaveri Travels");
        tap(a, R.id.acfab);
        assertEquals("2 Services found", count(a));

        CrystalRangeSeekbar price = a.findViewById(R.id.rangebar);
        // Lowers the top of the price range to 1000. The bus listed at Rs. 950 above is at or
        // under that, so it stays and the other bus goes.
        price.setMaxStartValue(1000f).apply();
        tap(a, R.id.applyButton);
        only(a, "Orange Travels", "Kaveri Travels");
        tap(a, R.id.resetButton);

        pick(a, R.id.boardingpointLayout, "Lakdikapul");
        tap(a, R.id.applyButton);
        only(a, "Kaveri Travels", "Orange Travels");
        tap(a, R.id.resetButton);
        pick(a, R.id.droapingpointLayout, "Madiwala");
        tap(a, R.id.applyButton);
        only(a, "Orange Travels", "Kaveri Travels");
        tap(a, R.id.resetButton);

        // No bus in these results is expected to leave before 10 AM, so this filter empties the
        // list, hides it and shows the message.
        tap(a, R.id.before10AMLayout);
        tap(a, R.id.applyButton);
        assertEquals("No buses match the selected filters.", ((TextView) a.findViewById(R.id.bussubTitle)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.busListView).getVisibility());
        tap(a, R.id.resetButton);
        assertEquals(View.VISIBLE, a.findViewById(R.id.busListView).getVisibility());
        assertEquals("2 Services found", count(a));
        // A new date from the calendar starts with no filter on.
        tap(a, R.id.acfab);
        only(a, "Orange Travels", "Kaveri Travels");
        // Picking a new date reloads the results. The AC tap afterwards filtering again shows that
        // the date change cleared the earlier toggle; had it stayed on, this tap would have turned
        // it off and shown both buses.
        SearchFormTest.pickTomorrow(a, R.id.dateTextView);
        waitFor(() -> count(a).startsWith("2 "));
        tap(a, R.id.acfab);
        only(a, "Orange Travels", "Kaveri Travels");
    }

    @Test
    public void fareWithPaiseSetsPriceLimitsAndPassesThePriceFilter() throws Exception {
        ABSearchBusActivity a = search("22", "Mumbai", "23", "Pune");
        waitFor(() -> count(a).startsWith("2 "));
        // The range labels are expected to show the cheapest and the dearest fare of the two
        // buses.
        assertEquals("Rs. 550", ((TextView) a.findViewById(R.id.timerange1TextView)).getText().toString());
        assertEquals("Rs. 800", ((TextView) a.findViewById(R.id.timerange2TextView)).getText().toString());
        ((CrystalRangeSeekbar) a.findViewById(R.id.rangebar)).setMaxStartValue(700f).apply();
        tap(a, R.id.applyButton);
        only(a, "06:30 AM", "02:00 PM");
    }

    @Test
    public void failedSearchKeepsTheFilterDrawerShut() throws Exception {
        // Stopping the server before the search makes the request fail, so the network-error
        // layout appears instead of results.
        server.stop();
        ABSearchBusActivity a = search("3", "Hyderabad", "7", "Bangalore");
        waitFor(() -> a.findViewById(R.id.networkLayout).getVisibility() == View.VISIBLE);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) a.findViewById(R.id.drawer_layout))
                .getDrawerLockMode(a.findViewById(R.id.rightfragment_navigation_drawer)));
    }

    @Test
    public void routeWithoutBusesShowsEmptyState() throws Exception {
        // No buses run on this route in the server's data, and the filter button stays hidden
        // because there is nothing to filter.
        ABSearchBusActivity a = search("22", "Mumbai", "3", "Hyderabad");
        TextView message = a.findViewById(R.id.bussubTitle);
        waitFor(() -> message.getText().length() > 0);
        assertTrue(message.getText().toString(), message.getText().toString().startsWith("No buses found from Mumbai to Hyderabad"));
        assertEquals(View.GONE, a.findViewById(R.id.filterfab).getVisibility());
    }
}
