/*
 * Renders one row per booked trip, filling in route, landmark, date, seats, ticket number and
 * fare, and wiring two click actions per row. The adapter keeps its own trips field, which
 * updateTrips swaps together with the tab type and which both getCount and getView read. Tapping
 * "book again" turns the trip into a search (station ids, station names, a yyyy-MM-dd date) and
 * hands it to the hosting MainActivity. Tapping the row opens the trip detail screen through the
 * owning TripsFragment. Both actions also send an analytics event through AppHelper, and any
 * exception there is swallowed.
 */
package com.zensavel.mobile.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavel.mobile.AbhiBus;
import com.zensavel.mobile.MainActivity;
import com.zensavel.mobile.datamodel.ABSearchData;
import com.zensavel.mobile.datamodel.ABStation;
import com.zensavel.mobile.datamodel.ABTrip;
import com.zensavel.mobile.fragments.ABTripDetailViewFragment;
import com.zensavel.mobile.fragments.TripsFragment;
import com.zensavel.mobile.fragments.TripsListFragment;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TripsListAdapter extends ArrayAdapter<ABTrip> {

    Context context;
    /**
     * Replaced by updateTrips. Rows and count come from this field rather than from the list given
     * to the superclass.
     */
    public ArrayList<ABTrip> trips = new ArrayList<>();
    private final TripsFragment fragment;
    TripsListFragment listFragment;
    SimpleDateFormat dateFormat;
    Dialog dialog;

    /**
     * The tab code set by updateTrips: "0" gives the cancel-capable label and upcoming icon, "1"
     * the past icon, and "2" the cancelled icon.
     */
    String tripType = "";
    private AppHelper appHelper;
    private Calendar calendar;
    private ArrayList<ABStation> stations;

    String dayOfWeek = "";
    String formattedDate = "";

    /**
     * Shared across calls and reassigned in each getView to the holder of the row being bound.
     */
    ViewHolder holder = null;
    private String dateLabel = "";
    private ABTrip currentTrip;

    /**
     * The first argument is the owning TripsFragment. Its context inflates rows and reads strings,
     * and its activity, cast to MainActivity, backs the dialog.
     */
    public TripsListAdapter(TripsFragment context, TripsListFragment listFragments, int textviewResourceId, ArrayList<ABTrip> trips) {
        super(context.getContext(), textviewResourceId, trips);
        this.context = context.getContext();
        this.trips = trips;
        this.fragment = context;
        listFragment = listFragments;
        calendar = Calendar.getInstance();
        dialog = new Dialog((MainActivity) context.getActivity());
        appHelper = AppHelper.getInstance();
    }

    /**
     * Takes the given list reference as is, records the tab type, and asks the list to redraw.
     */
    public void updateTrips(ArrayList<ABTrip> trips, String type) {
        this.trips = trips;
        tripType = type;
        notifyDataSetChanged();
    }

    class ViewHolder {
        public TextView viewCancelTextView;
        public TextView landmarkTitleTextView;
        public TextView fareTextView;
        public TextView bookAgainTextView;
        public TextView landmarkTextView;
        public TextView fromTextView;
        public TextView ticketNumberTitleTextView;
        public TextView ticketNumberTextView;
        public TextView timeTextView;
        public TextView dateTextView;
        public TextView seatsTextView;
        public TextView seatsTitleTextView;
        public TextView toTextView;
        public LinearLayout mainLayout;
        public ImageView tripImageView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row is inflated and its views are looked up and styled once. Recycled rows reuse
        // the holder stored in their tag, which skips the lookups and typeface setup.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_tripslist, null);

            holder = new ViewHolder();
            holder.fromTextView = (TextView) convertView.findViewById(R.id.tripsFromTextView);
            holder.toTextView = (TextView) convertView.findViewById(R.id.tripsToTextView);
            holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
            holder.seatsTextView = (TextView) convertView.findViewById(R.id.seatselectionTextView);
            holder.seatsTitleTextView = (TextView) convertView.findViewById(R.id.seatselectiontitleTextView);
            holder.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
            holder.ticketNumberTitleTextView = (TextView) convertView.findViewById(R.id.ticketnumberTitleTextView);
            holder.ticketNumberTextView = (TextView) convertView.findViewById(R.id.ticketnumberTextView);
            holder.landmarkTitleTextView = (TextView) convertView.findViewById(R.id.landmarkTitleTextView);
            holder.landmarkTextView = (TextView) convertView.findViewById(R.id.landmarkTextView);
            holder.mainLayout = (LinearLayout) convertView.findViewById(R.id.mainLayout);
            holder.bookAgainTextView = (TextView) convertView.findViewById(R.id.bookagainTextView);
            holder.fareTextView = (TextView) convertView.findViewById(R.id.fareTextView);
            holder.viewCancelTextView = (TextView) convertView.findViewById(R.id.viewcancelTextView);
            holder.tripImageView = (ImageView) convertView.findViewById(R.id.tripsImageview);

            holder.viewCancelTextView.setTypeface(appHelper.getRegularTypeface());
            holder.fromTextView.setTypeface(appHelper.getRegularTypeface());
            holder.toTextView.setTypeface(appHelper.getRegularTypeface());
            holder.landmarkTitleTextView.setTypeface(appHelper.getRegularTypeface());
            holder.landmarkTextView.setTypeface(appHelper.getLightTypeface());
            holder.bookAgainTextView.setTypeface(appHelper.getRegularTypeface());
            holder.dateTextView.setTypeface(appHelper.getLightTypeface());
            holder.seatsTextView.setTypeface(appHelper.getLightTypeface());
            holder.seatsTitleTextView.setTypeface(appHelper.getRegularTypeface());
            holder.timeTextView.setTypeface(appHelper.getRegularTypeface());
            holder.ticketNumberTitleTextView.setTypeface(appHelper.getRegularTypeface());
            holder.ticketNumberTextView.setTypeface(appHelper.getLightTypeface());
            holder.fareTextView.setTypeface(appHelper.getRegularTypeface());

            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        currentTrip = trips.get(position);

        // The row position is stored in the tags so the click handlers can fetch the trip
        // currently bound to this recycled view.
        holder.mainLayout.setTag(position);
        holder.bookAgainTextView.setTag(position);

        holder.fromTextView.setText(appHelper.toTitleCase(trips.get(position).getSource()));
        holder.toTextView.setText(appHelper.toTitleCase(trips.get(position).getDestination()));
        holder.landmarkTextView.setText(appHelper.toTitleCase(trips.get(position).getLandmark()));

        // Any other type value changes neither the label nor the icon, so a recycled row keeps
        // what it showed before.
        if (tripType.equalsIgnoreCase("0")) {
            holder.viewCancelTextView.setText("View Details / Cancel");
            holder.tripImageView.setImageResource(R.drawable.ic_trips_upcoming);
        } else if (tripType.equalsIgnoreCase("1")) {
            holder.viewCancelTextView.setText("View Details");
            holder.tripImageView.setImageResource(R.drawable.ic_trips_past);
        } else if (tripType.equalsIgnoreCase("2")) {
            holder.viewCancelTextView.setText("View Details");
            holder.tripImageView.setImageResource(R.drawable.ic_trips_cancelled);
        }

        // The journey date is expected as dd-MMM-yyyy and re-formatted as yy-MMM-dd, so splitting
        // on "-" puts the day at index 2 and the month at index 1. The weekday comes from the same
        // date, turning "DD-Mon-YYYY" into "Weekday, DD Mon".
        dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        try {
            calendar.setTime(dateFormat.parse(currentTrip.getJourneyDate()));
            dateFormat = new SimpleDateFormat("yy-MMM-dd", Locale.US);
            Date newDate = dateFormat.parse(dateFormat.format(calendar.getTime()));

            formattedDate = dateFormat.format(calendar.getTime());
            dateFormat = new SimpleDateFormat("EEEE", Locale.US);
            dayOfWeek = dateFormat.format(newDate);
            String[] dateParts = formattedDate.split("-");
            dateLabel = dayOfWeek + ", " + dateParts[2] + " " + dateParts[1];
        } catch (Exception e1) {
            e1.printStackTrace();
            dateLabel = currentTrip.getJourneyDate();
        }
        holder.dateTextView.setText(dateLabel + " " + trips.get(position).getBoardingTime());
        holder.seatsTextView.setText(currentTrip.getSelectedSeats());
        holder.ticketNumberTextView.setText(currentTrip.getTicketNo());

        // The currency symbol is prepended only when the amount text does not already contain it.
        // For example, "500" gets the symbol in front, while an already-formatted amount is shown
        // as is.
        if (currentTrip.getTotalAmount().contains(context.getString(R.string.rupeestring)))
            holder.fareTextView.setText(currentTrip.getTotalAmount());
        else
            holder.fareTextView.setText(context.getString(R.string.rupeestring) + currentTrip.getTotalAmount());

        holder.bookAgainTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                 /*
                   set sourceId,destinationId and date for book again
                    */
                try {
                    // The tag set during binding gives the position of this trip in the current
                    // list.
                    if (trips.get(Integer.parseInt(view.getTag().toString())) != null) {

                        ABSearchData searchData = new ABSearchData();
                        searchData.setSourceid(trips.get(Integer.parseInt(view.getTag().toString())).getSourceid());
                        searchData.setDestinationid(trips.get(Integer.parseInt(view.getTag().toString())).getDestinationid());

                        // The search date is sent as yyyy-MM-dd. If the stored date cannot be
                        // parsed, it is passed through unchanged.
                        dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
                        String string = "";
                        try {
                            calendar.setTime(dateFormat.parse(trips.get(Integer.parseInt(view.getTag().toString())).getJourneyDate()));
                            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                            dateFormat.parse(dateFormat.format(calendar.getTime()));
                            string = dateFormat.format(calendar.getTime());
                        } catch (Exception e) {
                            string = trips.get(Integer.parseInt(view.getTag().toString())).getJourneyDate();
                        }
                        searchData.setJdate(string);


                        // Station names are looked up by id in the shared station list. With no
                        // stations loaded, the search carries only the ids.
                        stations = AbhiBus.getSharedInstance().stations;
                        if (stations != null && stations.size() > 0) {
                            for (int j = 0; j < stations.size(); j++) {
                                if (stations.get(j).getStationId().equalsIgnoreCase(trips.get(Integer.parseInt(view.getTag().toString())).getSourceid())) {
                                    searchData.setSourcename(stations.get(j).getStationName());
                                    // Once a station matches the source, the destination check is
                                    // skipped for that same station.
                                    continue;
                                }
                                if (stations.get(j).getStationId().equalsIgnoreCase(trips.get(Integer.parseInt(view.getTag().toString())).getDestinationid())) {
                                    searchData.setDestinationname(stations.get(j).getStationName());
                                }
                            }
                        }
                        // tracking Book Again
                        trackBookAgain();

                        // The search is applied only while the fragment still has an activity.
                        if ((MainActivity) fragment.getActivity() != null)
                            ((MainActivity) fragment.getActivity()).applySearch(searchData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }// end of book again part

            }
        });

        holder.mainLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // tracking viewed above layout where clicking on to more info
                trackTripViewed(trips.get(Integer.parseInt(view.getTag().toString())));

                try {
                    // Starting the activity through the fragment with request code 1003 routes the
                    // result back to the owning TripsFragment. The extras carry the whole trip and
                    // its origin label.
                    if (fragment != null) {
                        Intent i = new Intent(listFragment.getActivity(), ABTripDetailViewFragment.class);
                        i.putExtra("TAG", "ABTripsFragment");
                        i.putExtra("completeTrip", trips.get(Integer.parseInt(view.getTag().toString())));
                        i.putExtra("Origin", "From Trips");
                        fragment.startActivityForResult(i, 1003);
                    }
                } catch (Exception e) {

                }
            }
        });
        return convertView;
    }

    // tracking TRIP VIEWED
    public void trackTripViewed(ABTrip completeTrip) {

        try {
            // The tab label comes from comparing the trip's type with the upcoming, past and
            // cancelled resource strings. An unmatched type leaves "Tab Source" out. The map is
            // sent as a tagged event and again as JSON to logEvent, and any exception drops the
            // event silently.
            Map<String, String> tripTracking = new HashMap<String, String>();
            if (completeTrip.getType().equalsIgnoreCase(context.getString(R.string.upcoming)))
                tripTracking.put("Tab Source", context.getString(R.string.upcoming_trips));
            else if (completeTrip.getType().equalsIgnoreCase(context.getString(R.string.past)))
                tripTracking.put("Tab Source", context.getString(R.string.past_trips));
            else if (completeTrip.getType().equalsIgnoreCase(context.getString(R.string.cancelled)))
                tripTracking.put("Tab Source", context.getString(R.string.cancelled_trips));

            tripTracking.put("Ticket Number", completeTrip.getTicketNo());
            tripTracking.put("Origin", "From Trips");
            // The login state depends only on whether AppHelper currently holds a user.
            if (appHelper.getUser() != null)
                tripTracking.put("Is Loggedin", "YES");
            else
                tripTracking.put("Is Loggedin", "No");
            appHelper.tagEvent("Viewed Trips", tripTracking);
            String tripTrackingjson = new com.google.gson.Gson().toJson(tripTracking);
            appHelper.logEvent("Localytics", tripTrackingjson);

        } catch (Exception e) {
        }
    }


    // tracking Book Again
    public void trackBookAgain() {
        try {
            // The Book Again event carries only its origin and is sent the same two ways as a trip
            // view.
            Map<String, String> tripTracking = new HashMap<String, String>();
            tripTracking.put("Origin", "Trips");
            appHelper.tagEvent("Book Again", tripTracking);
            String tripTrackingjson = new com.google.gson.Gson().toJson(tripTracking);
            appHelper.logEvent("Localytics", tripTrackingjson);

        } catch (Exception e) {
        }

    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        if (trips != null)
            return trips.size();
        else
            return 0;
    }
}
