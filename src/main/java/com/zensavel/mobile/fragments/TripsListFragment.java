/*
 * Builds one tab of the trips screen from the trip lists held by the parent TripsFragment; the
 * "Type" argument picks the tab (0 upcoming, 1 past, 2 cancelled). When the parent has loaded,
 * onCreateView sorts that tab's list by journey date and boarding time, hands it to the adapter
 * and shows a footer button for older trips. An empty tab gets an error panel instead: no trips
 * while online, or no network when every list is empty. The comparator reads the static sortOrder,
 * so it is set just before each sort. Scrolling turns the parent's swipe refresh on only at the
 * top of the list for a signed-in user.
 */
package com.zensavel.mobile.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavel.mobile.FullScreenActivity;
import com.zensavel.mobile.adapters.TripsListAdapter;
import com.zensavel.mobile.datamodel.ABTrip;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

// Shows one tab of the user's trips (upcoming, past or cancelled)
public class TripsListFragment extends Fragment {
    /**
     * Static, so all tabs share it. The comparator sorts oldest first only when this equals "asc"
     * ignoring case; any other value sorts newest first.
     */
    public static String sortOrder;
    public ListView tripsListView;
    AppHelper sessionManager;
    TripsFragment parentFragment;
    TripsListAdapter tripsAdapter;
    Context context;
    Bundle arguments;
    User currentUser;
    public int selectedPosition = -1;
    /**
     * Stays 0 when the fragment has no arguments, so such a fragment behaves as the upcoming tab.
     */
    int tripType;
    private View rootView;
    private LinearLayout busLayout;
    private LinearLayout abhicashLayout;
    private LinearLayout tripsLayout;
    private LinearLayout networkLayout;
    private LinearLayout errorLayout;
    private LinearLayout mainLayout;
    private ArrayList<ABTrip> trips;
    private Calendar calendar;
    private int year;
    private int month;
    private int day;
    String currentDate;
    private ImageView busErrorImageView;
    private ImageView networkErrorImageView;

    TextView busSubTitle;
    TextView abhicashSubTitle;
    TextView tripsSubTitle;
    TextView networkErrorSubTitle;
    TextView errorTitle;
    TextView busTitle;
    TextView abhicashTitle;
    TextView tripsTitle;
    TextView tryAgainTextView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Leaves currentUser unchanged when no user is signed in; it is read only while the view is
     * built.
     */
    private void loadCurrentUser() {
        if (AppHelper.getInstance().getUser() != null) {
            currentUser = AppHelper.getInstance().getUser();
        }
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_abtrips_list, container, false);
        arguments = getArguments();
        if (arguments != null) {
            // When arguments exist, "Type" must hold an Integer, since the value is cast and
            // unboxed into an int.
            tripType = (Integer) arguments.getSerializable("Type");
        }
        loadCurrentUser();
        // The parent must be a TripsFragment, or this cast throws. The scroll listener, the footer
        // button and the trip lists all go through it.
        parentFragment = (TripsFragment) getParentFragment();
        sessionManager = AppHelper.getInstance();
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        // Not zero-padded: day 5 with zero-based month 2 gives "5-3-" followed by the year.
        currentDate = day + "-" + (month + 1) + "-" + year;

        tripsListView = (ListView) rootView.findViewById(R.id.tripsListView);
        tripsLayout = (LinearLayout) rootView.findViewById(R.id.tripsLayout);
        abhicashLayout = (LinearLayout) rootView.findViewById(R.id.abhicashLayout);
        busLayout = (LinearLayout) rootView.findViewById(R.id.busLayout);
        networkLayout = (LinearLayout) rootView.findViewById(R.id.networkLayout);
        mainLayout = (LinearLayout) rootView.findViewById(R.id.viewmainLayout);
        errorLayout = (LinearLayout) rootView.findViewById(R.id.errorLinearLayout);
        busSubTitle = (TextView) rootView.findViewById(R.id.bussubTitle);
        abhicashSubTitle = (TextView) rootView.findViewById(R.id.abhicashsubTitle);
        tripsSubTitle = (TextView) rootView.findViewById(R.id.tripssubTitle);
        networkErrorSubTitle = (TextView) rootView.findViewById(R.id.networkerrorsubTitle);
        busSubTitle = (TextView) rootView.findViewById(R.id.bussubTitle);
        abhicashSubTitle = (TextView) rootView.findViewById(R.id.abhicashsubTitle);
        tripsSubTitle = (TextView) rootView.findViewById(R.id.tripssubTitle);
        networkErrorSubTitle = (TextView) rootView.findViewById(R.id.networkerrorsubTitle);
        busTitle = (TextView) rootView.findViewById(R.id.busTitle);
        abhicashTitle = (TextView) rootView.findViewById(R.id.abicashTitle);
        tripsTitle = (TextView) rootView.findViewById(R.id.tripsTitle);
        errorTitle = (TextView) rootView.findViewById(R.id.errorTitle);
        tryAgainTextView = (TextView) rootView.findViewById(R.id.tryAgainTextView);
        busErrorImageView = (ImageView) rootView.findViewById(R.id.buserrorImageView);
        networkErrorImageView = (ImageView) rootView.findViewById(R.id.networkerrorImageView);

        busSubTitle.setTypeface(sessionManager.getSecondaryTypeface());
        abhicashSubTitle.setTypeface(sessionManager.getSecondaryTypeface());
        tripsSubTitle.setTypeface(sessionManager.getSecondaryTypeface());
        networkErrorSubTitle.setTypeface(sessionManager.getSecondaryTypeface());
        busTitle.setTypeface(sessionManager.getSecondaryTypeface());
        abhicashTitle.setTypeface(sessionManager.getSecondaryTypeface());
        tripsTitle.setTypeface(sessionManager.getSecondaryTypeface());
        errorTitle.setTypeface(sessionManager.getSecondaryTypeface());
        tryAgainTextView.setTypeface(sessionManager.getSecondaryTypeface());
        // Swipe refresh is allowed only when the first row is at the top and a user is signed in,
        // so pulling down mid-list scrolls the list instead of refreshing. The user is checked on
        // every scroll event, not taken from the cached currentUser.
        tripsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (firstVisibleItem == 0 && sessionManager.getUser() != null) {
                    parentFragment.swipeRefresh.setEnabled(true);
                } else {
                    parentFragment.swipeRefresh.setEnabled(false);
                }
            }
        });
        // The adapter starts on an empty list; updateTrips later swaps in one of the parent's
        // lists.
        trips = new ArrayList<>();
        tripsAdapter = new TripsListAdapter(parentFragment, this, R.layout.row_tripslist, trips);
        tripsListView.setAdapter(tripsAdapter);

        // Added as the list footer, so it appears after the last trip. It starts hidden and is
        // shown only for a signed-in user whose tab's can-load-more flag is not "0".
        final Button button = new Button(getActivity());
        button.setText("Fetch older trips?");
        button.setAllCaps(false);
        button.setTextColor(ContextCompat.getColor(getActivity(), R.color.facebook_color));
        button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
        button.setVisibility(View.GONE);
        tripsListView.addFooterView(button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mode and tab number are set on the parent before fetchTrips is called, so
                // they are in place when the fetch runs.
                parentFragment.mode = getString(R.string.load_mode);
                parentFragment.tabType = String.valueOf(tripType);
                parentFragment.fetchTrips();
            }
        });
        showMainLayout();
        // The tutorial is offered only to signed-in users.
        if(currentUser!=null)

            showTripsHelp();

        sessionManager.logEvent("Trips", "Type: " + String.valueOf(parentFragment.loaded));
        // If the parent has not loaded yet, none of this runs: the tab stays on the main layout
        // with an empty list and a hidden footer.
        if (parentFragment.loaded) {
            // Collections.sort reorders the parent's own list in place, so the parent sees the new
            // order too.
            if (tripType == 0 && parentFragment.upcomingTrips.size() > 0) {
                if(currentUser!=null) {
                    if (parentFragment.upcomingCanLoadMore.equalsIgnoreCase("0"))
                        button.setVisibility(View.GONE);
                    else
                        button.setVisibility(View.VISIBLE);
                }
                tripsListView.setVisibility(View.VISIBLE);
                showMainLayout();
                // Must come before the sort, because the comparator reads sortOrder while it
                // compares.
                sortOrder = getString(R.string.asc);
                Collections.sort(parentFragment.upcomingTrips, tripDateComparator);
                tripsAdapter.updateTrips(parentFragment.upcomingTrips, getString(R.string.upcoming));
            } else if (tripType == 1 && parentFragment.pastTrips.size() > 0) {
                if(currentUser!=null) {
                    if (parentFragment.pastCanLoadMore.equalsIgnoreCase("0"))
                        button.setVisibility(View.GONE);
                    else
                        button.setVisibility(View.VISIBLE);
                }
                tripsListView.setVisibility(View.VISIBLE);
                showMainLayout();
                // Past trips are shown newest first.
                sortOrder = getString(R.string.desc);
                Collections.sort(parentFragment.pastTrips, tripDateComparator);
                tripsAdapter.updateTrips(parentFragment.pastTrips, getString(R.string.past));
            } else if (tripType == 2 && parentFragment.cancelledTrips.size() > 0) {
                if(currentUser!=null) {
                    if (parentFragment.cancelledCanLoadMore.equalsIgnoreCase("0"))
                        button.setVisibility(View.GONE);
                    else
                        button.setVisibility(View.VISIBLE);
                }
                tripsListView.setVisibility(View.VISIBLE);
                showMainLayout();
                // Cancelled trips are also newest first.
                sortOrder = getString(R.string.desc);
                Collections.sort(parentFragment.cancelledTrips, tripDateComparator);
                tripsAdapter.updateTrips(parentFragment.cancelledTrips, getString(R.string.cancelled));
            } else if (sessionManager.isNetworkAvailable()) {
                button.setVisibility(View.GONE);
                tripsListView.setVisibility(View.GONE);

                if (tripType == 0) {
                    showTripsError(context.getResources().getString(R.string.no_trips_found_subTitle) + " upcoming trips");
                } else if (tripType == 1) {
                    showTripsError(context.getResources().getString(R.string.no_trips_found_subTitle) + " past trips");
                } else if (tripType == 2) {
                    showTripsError(context.getResources().getString(R.string.no_trips_found_subTitle) + " cancelled trips");
                }
            }
            // Runs after the branches above. Offline with this tab empty but another tab holding
            // trips, nothing here matches and the tab keeps the main layout with an empty list.
            if (!sessionManager.isNetworkAvailable() && parentFragment.upcomingTrips.size() == 0
                    && parentFragment.pastTrips.size() == 0 && parentFragment.cancelledTrips.size() == 0)
                showNetworkError(getString(R.string.no_internet_connection));

            Log.d("Trips", "Type: " + String.valueOf(tripType) + "List size: " + String.valueOf(tripsAdapter.getCount()));
        }
        return rootView;
    }

    /**
     * The flag is set before the tutorial starts, so the tutorial opens only once while the flag
     * stays set.
     */
    private void showTripsHelp() {
        if (!sessionManager.isTripsTutorialVisited()) {
            sessionManager.setTripsTutorialVisited();
            Intent tripsHelpIntent = new Intent(getActivity(), FullScreenActivity.class);
            tripsHelpIntent.putExtra("trips_help", true);
            startActivity(tripsHelpIntent);
        }

    }

    /**
     * Hides every error panel and shows the list area.
     */
    private void showMainLayout() {
        networkLayout.setVisibility(View.GONE);
        busLayout.setVisibility(View.GONE);
        abhicashLayout.setVisibility(View.GONE);
        tripsLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
    }

    /**
     * getActivity() must be non-null here, so the fragment has to be attached when this is called.
     */
    private void showNetworkError(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        networkLayout.setVisibility(View.VISIBLE);
        Picasso.with(getActivity().getApplicationContext()).load(R.drawable.error_network).into(networkErrorImageView);
        networkErrorSubTitle.setText(message);
        busLayout.setVisibility(View.GONE);
        abhicashLayout.setVisibility(View.GONE);
        mainLayout.setVisibility(View.GONE);
    }

    /**
     * Uses the bus error image view for the trips picture. Like showNetworkError, it needs an
     * attached activity.
     */
    private void showTripsError(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        tripsLayout.setVisibility(View.VISIBLE);
        Picasso.with(getActivity().getApplicationContext()).load(R.drawable.error_trips).into(busErrorImageView);
        tripsSubTitle.setText(message);
        networkLayout.setVisibility(View.GONE);
        busLayout.setVisibility(View.GONE);
        abhicashLayout.setVisibility(View.GONE);
        mainLayout.setVisibility(View.GONE);
    }

    /**
     * An instance field, so each fragment has its own comparator and date format. It reads the
     * shared static sortOrder each time it compares.
     */
    Comparator<ABTrip> tripDateComparator = new Comparator<ABTrip>() {

        // Parses the journey date and boarding time joined by a space. The date is a two-digit
        // day, an English month abbreviation and a four-digit year; the time is 12-hour with
        // AM/PM, such as "09:30 PM". Locale.US keeps the month and AM/PM words in English whatever
        // the device language.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm aa", Locale.US);

        @Override
        public int compare(ABTrip abTrip1, ABTrip abTrip2) {
            return compareTrips(abTrip1, abTrip2);
        }

        private Date parseTrip(ABTrip abTrip) {
            if (abTrip.getJourneyDate() == null || abTrip.getBoardingTime() == null) return null;
            try {
                return dateFormat.parse(abTrip.getJourneyDate() + " " + abTrip.getBoardingTime());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public int compareTrips(ABTrip abTrip1, ABTrip abTrip2) {
            Date d1 = null, d2 = null;
            try {
                // Each trip is parsed on its own when both its fields are present. A parse
                // failure is printed, and any date not parsed stays null.
                d1 = parseTrip(abTrip1);
                d2 = parseTrip(abTrip2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A trip with a missing date sorts after one with a date; two missing dates are equal.
            int comp = 0;
            // Only two parsed dates depend on sortOrder. The null cases below are not reversed, so
            // trips without a date stay last in both orders.
            if (d1 != null && d2 != null) {
                // With "asc", a 09:00 AM boarding comes before a 09:00 PM boarding on the same
                // day; with any other value the 09:00 PM trip comes first.
                if (sortOrder.equalsIgnoreCase("asc")) {
                    comp = d1.compareTo(d2);
                } else {
                    comp = d2.compareTo(d1);
                }
            } else if (d1 != null) {
                comp = -1;
            } else if (d2 != null) {
                comp = 1;
            }
            return comp;
        }

    };
}
