/*
 * Seeds the server with trips for a logged-in user, one cancelled through the cancellation
 * endpoint, and checks that the Trips tab sorts them into upcoming, past and cancelled pages. A
 * newer booking and a trip saved only on the device, dated yesterday, are then added, and a
 * refresh must show the new one as upcoming and the stored one as past. The static helpers are
 * shared with TripDetailTest. startApp and openTrips reach the tab, while page and tabTexts read
 * each page by selecting its tab. book and the two post methods send JSON straight to the server's
 * app paths.
 */
package com.zensavel.mobile;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import com.app.abhibus.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zensavel.mobile.datamodel.ABTrip;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.fragments.TripsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Locale;
import java.util.Scanner;

import server.BookingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 12: the Trips tab with its upcoming, past and cancelled tabs, and a swipe refresh. */
@Config(qualifiers = "w400dp-h2000dp") // tall enough that every trip row is laid out
public class TripsTest extends AppTestBase {

    @Test
    public void tabsShowServerAndStoredTripsAndRefreshReloads() throws Exception {
        MainActivity main = startApp();
        User user = logIn("ravi@example.com", "ravi1234");
        String upcoming = book(server, user, "1001", 3, "1");
        // Service 1005 five days ahead, seat 4; it is cancelled next, so it must appear only under
        // the cancelled tab.
        String cancelled = book(server, user, "1005", 5, "4");
        // The cancellation is keyed by the ticket number and a phone number.
        post(server, "ConfirmCancellation", "ticket_num", cancelled, "phonenum", "9876543210");

        TripsFragment trips = openTrips(main);
        String[] tab = tabTexts(trips);
        assertTrue(tab[0], tab[0].contains(upcoming) && tab[0].contains("Hyderabad") && tab[0].contains("Rs. 950"));
        assertTrue(tab[1], tab[1].endsWith("You have no past trips"));
        assertTrue(tab[2], tab[2].contains(cancelled) && tab[2].contains("Mumbai") && !tab[0].contains(cancelled));

        // a newer booking, and a ticket the device kept from a signed-out booking, dated yesterday
        String newer = book(server, user, "1004", 4, "2");
        ABTrip old = new ABTrip();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // Locale.US keeps the month as an English abbreviation such as "Jan", whatever the default
        // locale.
        old.setJourneyDate(new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(yesterday.getTime()));
        old.setType("0");
        old.setIsloggedIn("0");
        old.setTicketNo("AB00000001");
        old.setSource("Chennai");
        old.setDestination("Tirupati");
        old.setBoardingTime("11:00 PM");
        old.setTotalAmount("700");
        // Saved on the device only; the server never hears of this ticket.
        old.save();
        ((TabLayout) main.findViewById(R.id.trips_tab_layout)).getTabAt(0).select();
        trips.onRefresh(); // what a swipe on the upcoming list calls
        waitFor(() -> !trips.swipeRefresh.isRefreshing());
        tab = tabTexts(trips);
        assertTrue(tab[0], tab[0].contains(newer) && tab[0].contains("Vijayawada") && tab[0].contains(upcoming));
        // The stored trip's date of yesterday puts it under past, not upcoming.
        assertTrue(tab[1], tab[1].contains("AB00000001") && tab[1].contains("Chennai") && !tab[0].contains("AB00000001"));
    }

    /** The app's start past the onboarding: the splash, which opens the home screen. */
    static MainActivity startApp() throws Exception {
        // Builds the splash directly, so onboarding is skipped.
        ABSplashActivity splash = Robolectric.buildActivity(ABSplashActivity.class).setup().get();
        waitFor(splash::isFinishing);
        return next(splash, MainActivity.class);
    }

    /** The view of the trips page of this type (0 upcoming, 1 past, 2 cancelled), its tab tapped. */
    static android.view.View page(TripsFragment trips, int type) {
        ((TabLayout) trips.getView().findViewById(R.id.trips_tab_layout)).getTabAt(type).select();
        // Selecting the tab does not create the page by itself; settle runs the pending work so
        // its view exists.
        settle();
        for (Fragment page : trips.getChildFragmentManager().getFragments()) {
            // Integer.valueOf(type).equals matches only an Integer "Type" argument of that value;
            // pages without a view are skipped.
            if (page.getView() != null && Integer.valueOf(type).equals(page.getArguments().getSerializable("Type"))) {
                return page.getView();
            }
        }
        // Null when no child page of that type has a view yet.
        return null;
    }

    /** Opens the Trips tab from the drawer header and waits for the trips to arrive. */
    static TripsFragment openTrips(MainActivity main) throws Exception {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getHeaderView(0).findViewById(R.id.tripsLayout).performClick();
        // Polls until the fragment tagged with its class name has a view and its loaded flag is
        // set.
        waitFor(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(TripsFragment.class.getName());
            return f != null && f.getView() != null && ((TripsFragment) f).loaded;
        });
        return (TripsFragment) main.getSupportFragmentManager().findFragmentByTag(TripsFragment.class.getName());
    }

    /** What the upcoming, past and cancelled tabs show, each tapped in turn. */
    static String[] tabTexts(TripsFragment trips) throws Exception {
        String[] out = new String[3];
        // Calls page for 0, 1, then 2, so the cancelled tab stays selected afterwards.
        for (int i = 0; i < 3; i++) {
            out[i] = texts(page(trips, i));
        }
        return out;
    }

    /** Lets pending work and a few frames run, so lists lay out their rows. */
    static void settle() {
        // Runs 200 ms of main-looper time at once rather than waiting for it.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Books seats (one passenger each) days ahead through AppBooking as the payment screen does, pays, returns the PNR. */
    static String book(BookingServer server, User user, String serviceId, int daysAhead, String... seats) throws Exception {
        JsonObject r = new JsonObject();
        r.addProperty("key", user.getKey());
        r.addProperty("serviceId", serviceId);
        // LocalDate.toString gives the yyyy-MM-dd form.
        r.addProperty("jdate", LocalDate.now().plusDays(daysAhead).toString());
        // Seats "1" and "2" become "1,2".
        r.addProperty("selectedSeats", String.join(",", seats));
        r.addProperty("EmailID", user.getEmail());
        r.addProperty("mobileNo", user.getMobileNumber());
        JsonArray passengers = new JsonArray();
        for (int i = 0; i < seats.length; i++) {
            JsonObject p = new JsonObject();
            // The first passenger gets one set of details and every later one the second set, one
            // passenger per seat.
            p.addProperty("adultname", i == 0 ? "Ravi" : "Sita");
            p.addProperty("lastname", "Kumar");
            p.addProperty("adultage", i == 0 ? "35" : "34");
            p.addProperty("gender", i == 0 ? "M" : "F");
            passengers.add(p);
        }
        r.add("passengers", passengers);
        JsonObject reply = post(server, "AppBooking", r);
        // The reply is the failure message, so a failed booking shows what the server returned.
        assertEquals(reply.toString(), "Success", reply.get("status").getAsString());
        // Marks the order paid, then looks up the ticket number by the same order id.
        server.setPaid(reply.get("order_id").getAsString());
        return server.ticketNumber(reply.get("order_id").getAsString());
    }

    static JsonObject post(BookingServer server, String path, String... kv) throws Exception {
        JsonObject r = new JsonObject();
        // Reads the arguments as key then value pairs; an odd count throws on the missing value.
        for (int i = 0; i < kv.length; i += 2) {
            r.addProperty(kv[i], kv[i + 1]);
        }
        return post(server, path, r);
    }

    static JsonObject post(BookingServer server, String path, JsonObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/app/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The "\\A" delimiter makes the whole body a single token; an error status makes
            // getInputStream throw before this.
            return JsonParser.parseString(in.useDelimiter("\\A").next()).getAsJsonObject();
        }
    }
}
