/*
 * Shows the signed-in user's bus trips in three tabs (upcoming, past, cancelled), backed by
 * locally stored ABTrip records. onCreateView resets all state and may run a one-time local
 * migration. It then posts onRefresh, which goes through fetchTrips to
 * ABConnectionManager.getLatestTrips with this fragment as the callback. onSuccess merges the
 * response into the store according to the shared fields mode and tabType, then calls
 * applyTripFilters. applyTripFilters moves trips between upcoming and past by journey date,
 * re-queries the per-tab lists and rebuilds the pager through loadTabs. onFailure and offline
 * fetches fall back to whatever is already stored.
 */
package com.zensavel.mobile.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavel.mobile.AbhiBus;
import com.zensavel.mobile.MainActivity;
import com.zensavel.mobile.adapters.TripsPagerAdapter;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABRequest;
import com.zensavel.mobile.datamodel.ABSearchData;
import com.zensavel.mobile.datamodel.ABTrip;
import com.zensavel.mobile.datamodel.ABTripDetail;
import com.zensavel.mobile.datamodel.ABTripResponse;
import com.zensavel.mobile.datamodel.LoadDetails;
import com.zensavel.mobile.datamodel.TripPassengers;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TripsFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener, ABConnectionManager.LatestTripsCallback {
	/**
	 * Set to false in onCreateView and to true once a load attempt finishes, whether in onSuccess,
	 * onFailure or applyTripFilters.
	 */
	public boolean loaded;
	public SwipeRefreshLayout swipeRefresh;
	/**
	 * Request mode shared by fetchTrips and onSuccess. A null value means a full fetch; otherwise
	 * it is compared case-insensitively with R.string.refresh_mode or R.string.load_mode.
	 * onRefresh sets it and onActivityResult clears it, and otherwise it keeps its value across
	 * fetches.
	 */
	public String mode;
	/**
	 * Tab the current request targets, compared with R.string.upcoming, past and cancelled.
	 * onRefresh stores the pager index as a string here, so a branch below runs only when that
	 * text equals one of those resources.
	 */
	public String tabType;
	/**
	 * Stored trips whose islogin column is "1". onSuccess reloads them before merging, then
	 * deletes and re-saves them as the logged-in set.
	 */
	public ArrayList<ABTrip> loggedInTrips;
	/**
	 * The six per-tab lists are re-queried at the end of applyTripFilters. fetchTrips reads the
	 * logged-in ones for paging ids: index 0 for a refresh and the last index for a load-more.
	 */
	public ArrayList<ABTrip> upcomingLoggedInTrips;
	public ArrayList<ABTrip> pastLoggedInTrips;
	public ArrayList<ABTrip> cancelledLoggedInTrips;
	public ArrayList<ABTrip> upcomingTrips;
	public ArrayList<ABTrip> pastTrips;
	public ArrayList<ABTrip> cancelledTrips;
	private View rootView;
	private ImageView menuButton;
	private TextView toolbarTitle;
	TabLayout tabLayout;
	ViewPager viewPager;
	TripsPagerAdapter pagerAdapter;
	private TabLayout.TabLayoutOnPageChangeListener pageChangeListener;
	TextView busSubTitle, abhicashSubTitle, tripsSubTitle, networkErrorSubTitle,
			errorTitle, tryAgainButton, busTitle, abhicashTitle, tripsTitle;
	private LinearLayout tripsLayout, abhicashLayout, busLayout, networkLayout, mainLayout, errorLayout;
	private ImageView busErrorImage, networkErrorImage;
	AppHelper session;
	FragmentManager fragmentManager;
	private LoadDetails syncDetails;
	private User user;
	/**
	 * Pager page index (0 to 2) that loadTabs restores after each rebuild; the tab listener keeps
	 * it in step with user selection.
	 */
	int currentTab;
	/**
	 * Holds the result of the last full-table listing; its size decides between showing stored
	 * trips and an error screen.
	 */
	List<ABTrip> tripsList = null;
	/**
	 * Trips assembled from one successful response, plus carried-over logged-in trips. For a
	 * logged-in user it is the source of the records re-saved at the end of the merge.
	 */
	private ArrayList<ABTrip> tripsToShow;
	private ABTrip currentTrip, tripItem;
	/**
	 * Reused for every fetch, so any field a branch in fetchTrips does not assign keeps its value
	 * from the previous request.
	 */
	private ABRequest request;
	private int day;
	private int year;
	private int month;
	/**
	 * Today's date built in onCreateView as day-month-year, unpadded, with the zero-based month
	 * raised by one; for example day 5 with month index 2 gives "5-3-" and then the year.
	 */
	String dateString;
	/**
	 * Today in dd-MMM-yyyy form, rebuilt in applyTripFilters and used as the cut-off between
	 * upcoming and past.
	 */
	String displayDate;
	TripPassengers tripPassenger;
	/**
	 * Incremented once per load-more fetch and reported by sendAnalytics.
	 */
	int loadMoreAttempts;
	/**
	 * Mirrors the "trips" boolean in the default shared preferences, which marks the logged-in
	 * cleanup in loadLocalTrips as done.
	 */
	private boolean tripsMigrated;
	/**
	 * Per-tab flags taken from response.getCanLoadMore(). Each starts at "1" for every new view
	 * and is only overwritten for the tab named by tabType.
	 */
	String upcomingCanLoadMore, pastCanLoadMore,
			cancelledCanLoadMore;
	/**
	 * Captured when the view is created; applyTripFilters resets it from dateString, so the
	 * cut-off date stays the creation day even if the fragment outlives midnight.
	 */
	private Calendar today;
	/**
	 * Set when a refresh-mode request is built and reported by sendAnalytics.
	 */
	boolean pulledToRefresh;

	/**
	 * Every view creation resets the paging flags, lists and mode, so a recreated fragment always
	 * begins with a full fetch decision in onRefresh.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_abtrips, container, false);
		session = AppHelper.getInstance();
		fragmentManager = getChildFragmentManager();
		currentTab = 0;
		upcomingCanLoadMore = "1";
		pastCanLoadMore = "1";
		cancelledCanLoadMore = "1";
		session.trackScreen("Trips");
		request = new ABRequest();
		tripPassenger = new TripPassengers();
		loadMoreAttempts = 0;
		pulledToRefresh = false;
		currentTrip = new ABTrip();

		mode = null;
		loaded = false;
		tabType = null;
		tripsToShow = new ArrayList<>();

		upcomingTrips = new ArrayList<>();

		pastTrips = new ArrayList<>();
		cancelledTrips = new ArrayList<>();


		upcomingLoggedInTrips = new ArrayList<>();

		pastLoggedInTrips = new ArrayList<>();
		cancelledLoggedInTrips = new ArrayList<>();

		loggedInTrips = new ArrayList<>();
		today = Calendar.getInstance();
		year = today.get(Calendar.YEAR);
		month = today.get(Calendar.MONTH);
		day = today.get(Calendar.DAY_OF_MONTH);
		// Month from Calendar is zero-based, hence the +1; applyTripFilters parses this back with
		// the pattern dd-MM-yyyy.
		dateString = day + "-" + (month + 1) + "-" + year;
		menuButton = (ImageView) rootView.findViewById(R.id.menuImageView);
		toolbarTitle = (TextView) rootView.findViewById(R.id.toolbarTitleTextView);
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
		busTitle = (TextView) rootView.findViewById(R.id.busTitle);
		abhicashTitle = (TextView) rootView.findViewById(R.id.abicashTitle);
		tripsTitle = (TextView) rootView.findViewById(R.id.tripsTitle);
		errorTitle = (TextView) rootView.findViewById(R.id.errorTitle);
		tryAgainButton = (TextView) rootView.findViewById(R.id.tryAgainTextView);
		busErrorImage = (ImageView) rootView.findViewById(R.id.buserrorImageView);
		networkErrorImage = (ImageView) rootView.findViewById(R.id.networkerrorImageView);
		swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
		swipeRefresh.setOnRefreshListener(this);

		busSubTitle.setTypeface(session.getSecondaryTypeface());
		abhicashSubTitle.setTypeface(session.getSecondaryTypeface());
		tripsSubTitle.setTypeface(session.getSecondaryTypeface());
		networkErrorSubTitle.setTypeface(session.getSecondaryTypeface());
		busTitle.setTypeface(session.getSecondaryTypeface());
		abhicashTitle.setTypeface(session.getSecondaryTypeface());
		tripsTitle.setTypeface(session.getSecondaryTypeface());
		errorTitle.setTypeface(session.getSecondaryTypeface());
		tryAgainButton.setTypeface(session.getSecondaryTypeface());
		toolbarTitle.setText(session.createRegularSpannable(getString(R.string.tripsTitle)));
		tabLayout = (TabLayout) rootView.findViewById(R.id.trips_tab_layout);
		// user must be set before the swipe-to-refresh decision below and before any fetch; swipe
		// refresh is only enabled for a logged-in user.
		refreshUser();

		if (user == null) {
			swipeRefresh.setEnabled(false);
		} else {
			swipeRefresh.setEnabled(true);
		}
		// The local migration runs only after at least one earlier sync has saved load details
		// with a date.
		if (session.getTripsLoadDetails() != null) {
			if (session.getTripsLoadDetails().getSyncDate() != null) {
				loadLocalTrips();
			}
		}
		// The posted runnable runs after this method returns. By then loadTabs below has assigned
		// viewPager, which the refresh branch of onRefresh reads.
		swipeRefresh.setRefreshing(false);
		swipeRefresh.post(new Runnable() {
			@Override
			public void run() {
				onRefresh();
			}
		});

		// Draws the tabs at once from whatever is stored, before the network answer arrives.
		loadTabs(currentTab);

		menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The click can arrive after the fragment is detached, when getActivity() returns
                // null.
                if(getActivity() != null){
                    ((MainActivity)getActivity()).drawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });
		return rootView;
	}

	/**
	 * Rebuilds the three tabs and a new TripsPagerAdapter on each call, and onSuccess and
	 * applyTripFilters call it repeatedly. The adapter receives this fragment and a tab count of
	 * 3.
	 */
	private void loadTabs(int tabNumber) {
		viewPager = (ViewPager) rootView.findViewById(R.id.trips_pager);
		showMainLayout();

		// Clearing first keeps repeated calls from adding a second set of three tabs.
		tabLayout.removeAllTabs();
			tabLayout.addTab(tabLayout.newTab().setText(session.createLightSpannable(getResources().getString(R.string.upcoming_trips))));
			tabLayout.addTab(tabLayout.newTab().setText(session.createLightSpannable(getResources().getString(R.string.past_trips))));
			tabLayout.addTab(tabLayout.newTab().setText(session.createLightSpannable(getResources().getString(R.string.cancelled_trips))));
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

		pagerAdapter = new TripsPagerAdapter(TripsFragment.this, fragmentManager,tabLayout.getTabCount());
		viewPager.setAdapter(pagerAdapter);
		// The old pager listener is removed before a new one is added, so listeners do not pile up
		// across rebuilds.
		if (pageChangeListener != null) {
			viewPager.removeOnPageChangeListener(pageChangeListener);
		}
		pageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
		viewPager.addOnPageChangeListener(pageChangeListener);
		viewPager.setCurrentItem(tabNumber);
		// The child at this index may not exist, so the selection is applied only when getChildAt
		// returns a view.
		if (tabLayout.getChildAt(tabNumber) != null) {
			tabLayout.getChildAt(tabNumber).setSelected(true);
		}
		currentTab = tabNumber;

		// The adapter was just created; this prompts the pager to read its pages again.
		pagerAdapter.notifyDataSetChanged();

		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Records the chosen tab so the next rebuild reopens it.
				currentTab = tab.getPosition();
				viewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
		// Tab mode is chosen after layout. The listener removes itself first, so it runs once per
		// loadTabs call.
		tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				tabLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// Screen width in density-independent pixels: widthPixels divided by density. For
				// example 1080 / 3.0 = 360 gives fixed, filling tabs, while 480 / 1.5 = 320 falls
				// back to scrollable tabs.
				int screenWidth = (int) (Resources.getSystem().getDisplayMetrics().widthPixels / Resources.getSystem().getDisplayMetrics().density);
				if (screenWidth >= 360 && tabLayout.getTabCount() <= 3) {
					tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
					tabLayout.setTabMode(TabLayout.MODE_FIXED);
				} else {
					tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
				}
			}
		});
	}

	/**
	 * Hides every error panel and shows the tabbed content; loadTabs calls this first, so an error
	 * screen set afterwards takes precedence.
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
	 * Does nothing when the fragment has no activity, leaving the current screen as it is.
	 */
	private void showNetworkError(String message) {

		if (getActivity() != null && getActivity().getApplicationContext() != null) {
			errorLayout.setVisibility(View.VISIBLE);
			networkLayout.setVisibility(View.VISIBLE);
			Picasso.with(AbhiBus.getInstance())
					.load(R.drawable.error_network)
					.into(networkErrorImage);

			networkErrorSubTitle.setText(message);
			busLayout.setVisibility(View.GONE);
			abhicashLayout.setVisibility(View.GONE);
			mainLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Unlike showNetworkError, this runs without an activity check; the image is loaded with the
	 * app-level context rather than the activity.
	 */
	private void showTripsError(String message) {
		errorLayout.setVisibility(View.VISIBLE);
		tripsLayout.setVisibility(View.VISIBLE);
		Picasso.with(AbhiBus.getInstance())
				.load(R.drawable.error_trips)
				.into(busErrorImage);

		tripsSubTitle.setText(message);
		networkLayout.setVisibility(View.GONE);
		busLayout.setVisibility(View.GONE);
		abhicashLayout.setVisibility(View.GONE);
		mainLayout.setVisibility(View.GONE);
	}

	/**
	 * Runs two one-time store upgrades. The first is gated by session.isTripsUpgraded() and the
	 * second by the "trips" preference.
	 */
	private void loadLocalTrips() {
		if (!session.isTripsUpgraded()) {
			// The flag is set before any records are touched, so an exception part-way through
			// does not cause a second attempt.
			session.setTripsUpgraded();
			ArrayList<ABTrip> oldTrips = (ArrayList<ABTrip>) ABTrip.listAll(ABTrip.class);
			ArrayList<ABTrip> newTrips = null;
			if ((oldTrips != null) && (oldTrips.size() > 0)) {
				// Every stored trip is deleted. The copies below are written only when no user is
				// logged in, so a logged-in user's old records are dropped without being
				// rewritten.
				ABTrip.deleteAll(ABTrip.class);
				if (user == null) {

					for (ABTrip trip : oldTrips) {
						currentTrip = new ABTrip();

						currentTrip.setJourneyDate(trip.getJourneyDate());
						// Old records stored the tab label as their type; these branches map each
						// label to the type key that the find queries in applyTripFilters look
						// for. Any other value is kept as it was.
						if (trip.getType().equalsIgnoreCase(getString(R.string.upcoming_trips))) {
							currentTrip.setType(getString(R.string.upcoming));
						} else if (trip.getType().equalsIgnoreCase(getString(R.string.past_trips))) {
							currentTrip.setType(getString(R.string.past));
						} else if (trip.getType().equalsIgnoreCase(getString(R.string.cancelled_trips))) {
							currentTrip.setType(getString(R.string.cancelled));
						} else {
							currentTrip.setType(trip.getType());
						}

						// A null field is replaced by a single space rather than left null.
						if (trip.getLandmark() != null) {
							currentTrip.setLandmark(trip.getLandmark());
						} else {
							currentTrip.setLandmark(" ");
						}
						if (trip.getReportingTime() != null) {
							currentTrip.setReportingTime(trip.getReportingTime());
						} else {
							currentTrip.setReportingTime(" ");
						}
						if (trip.getBoardingPlace() != null) {
							currentTrip.setBoardingPlace(trip.getBoardingPlace());
						} else {
							currentTrip.setBoardingPlace(" ");
						}
						if (trip.getBoardingTime() != null) {
							currentTrip.setBoardingTime(trip.getBoardingTime());
						} else {
							currentTrip.setBoardingTime(" ");
						}
						if (trip.getBusType() != null) {
							// Bus type and operator name are title-cased during the copy.
							currentTrip.setBusType(session.toTitleCase(trip.getBusType()));
						} else {
							currentTrip.setBusType(" ");
						}
						if (trip.getSource() != null) {
							currentTrip.setSource(trip.getSource());
						} else {
							currentTrip.setSource(" ");
						}
						if (trip.getDestination() != null) {
							currentTrip.setDestination(trip.getDestination());
						} else {
							currentTrip.setDestination(" ");
						}
						if (trip.getName() != null) {
							currentTrip.setName(trip.getName());
						} else {
							currentTrip.setName(" ");
						}
						if (trip.getOperatorName() != null) {
							currentTrip.setOperatorName(session.toTitleCase(trip.getOperatorName()));
						} else {
							currentTrip.setOperatorName(" ");
						}
						if (trip.getStartTime() != null) {
							currentTrip.setStartTime(trip.getStartTime());
						} else {
							currentTrip.setStartTime(" ");
						}
						if (trip.getTotalAmount() != null) {
							// The rupee string resource is put in front of the amount, so migrated
							// amounts carry the currency text inside the stored value.
							currentTrip.setTotalAmount(getString(R.string.rupeestring) + trip.getTotalAmount());
						} else {
							currentTrip.setTotalAmount(" ");
						}
						if (trip.getTicketNo() != null) {
							currentTrip.setTicketNo(trip.getTicketNo());
						} else {
							currentTrip.setTicketNo(" ");
						}

						if (trip.getSelectedSeats() != null) {
							currentTrip.setSelectedSeats(trip.getSelectedSeats());
						} else {
							currentTrip.setSelectedSeats(" ");
						}
						if (trip.getPhone_number() != null) {
							currentTrip.setPhone_number(trip.getPhone_number());
						} else {
							currentTrip.setPhone_number(" ");
						}
						if (trip.getSourceid() != null) {
							currentTrip.setSourceid(trip.getSourceid());
						} else {
							currentTrip.setSourceid(" ");
						}
						if (trip.getDestinationid() != null) {
							currentTrip.setDestinationid(trip.getDestinationid());
						} else {
							currentTrip.setDestinationid(" ");
						}
						if (trip.getHistory_id() != null) {
							currentTrip.setHistory_id(trip.getHistory_id());
						} else {
							currentTrip.setHistory_id(" ");
						}
						if (trip.getReportingTime() != null) {
							currentTrip.setReportingTime(trip.getReportingTime());
						} else {
							currentTrip.setReportingTime(" ");
						}
						if (trip.getInsuranceAmt() != null) {
							currentTrip.setInsuranceAmt(trip.getInsuranceAmt());
						} else {
							currentTrip.setInsuranceAmt(" ");
						}
						if (trip.getAbhicash() != null) {
							currentTrip.setAbhicash(trip.getAbhicash());
						} else {
							currentTrip.setAbhicash(" ");
						}
						if (trip.getServiceTaxAmount() != null) {
							currentTrip.setServiceTaxAmount(trip.getServiceTaxAmount());
						} else {
							currentTrip.setServiceTaxAmount(" ");
						}
						if (trip.getDiscountAmt() != null) {
							currentTrip.setDiscountAmt(trip.getDiscountAmt());
						} else {
							currentTrip.setDiscountAmt(" ");
						}
						// Marks each migrated copy as a logged-out record, which keeps it out of
						// every islogin = "1" query.
						currentTrip.setIsloggedIn("0");
						currentTrip.save();
					}
					newTrips = (ArrayList<ABTrip>) ABTrip.listAll(ABTrip.class);
				}
			}
		}
		// Second upgrade, tracked in default shared preferences under "trips". commit() writes
		// synchronously before the cleanup starts.
		tripsMigrated = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("trips", false);
		if (!tripsMigrated) {
			tripsMigrated = true;
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
			editor.putBoolean("trips", tripsMigrated);
			editor.commit();
			try {
				tripsList = ABTrip.listAll(ABTrip.class);
				// Deletes every record flagged as logged in. Any exception here is swallowed, and
				// the preference already says the step is done.
				if (tripsList.size() != 0) {
					loggedInTrips = (ArrayList<ABTrip>) ABTrip.find(
							ABTrip.class, "islogin=?", "1");
					for (ABTrip trip : loggedInTrips) {
						trip.delete();
					}
				}
				tripsList = ABTrip.listAll(ABTrip.class);
			} catch (Exception ignored) {

			}

		}
	}

	/**
	 * Copies the session user into the field, or null when nobody is logged in; fetchTrips calls
	 * it again while the field is null.
	 */
	void refreshUser() {
		if (session.getUser() != null) {
			user = session.getUser();
		} else {
			user = null;
		}

	}

	/**
	 * Only request code 1003 is handled, and only when a result Intent came back.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case 1003:
				if (data != null) {
					// Clearing both fields makes the fetchTrips calls below full fetches.
					mode = null;
					tabType = null;
					if (data.getExtras() != null) {
						Bundle mInfo = data.getBundleExtra("searchInfo");
						if (mInfo != null) {
							// This local mode hides the field, which stays null; it only chooses
							// between handing the search to MainActivity and reloading the trips.
							String mode = mInfo.getString("mode");
							if (mode != null) {
								if (mode.equalsIgnoreCase(getString(R.string.bookagain))) {
									// The "book again" result carries an ABSearchData under
									// "Search", which is passed to MainActivity.applySearch
									// instead of fetching trips.
									ABSearchData search = (ABSearchData) mInfo.getSerializable("Search");
									((MainActivity) getActivity()).applySearch(search);
								} else {
									fetchTrips();
								}
							} else {
								fetchTrips();
							}

						} else {
							fetchTrips();
						}
					} else {
						fetchTrips();
					}
				}
				break;

		}
	}

	/**
	 * Saves the sync details with status true before looking at the response, so every later
	 * onRefresh takes its refresh branch.
	 */
	@Override
	public void onSuccess(ABTripResponse response) {

		syncDetails = new LoadDetails();
		syncDetails.setSyncDate(session.getCurrentDayAndTime());
		syncDetails.setSyncStatus(true);
		session.saveTripsLoadDetails(syncDetails);
		// A full fetch rebuilds the passenger table from scratch; refresh and load-more only add
		// passenger rows.
		if (mode == null) {
			try {
				TripPassengers.deleteAll(TripPassengers.class);
			} catch (Exception ignored) {

			}
		}
		// If the session cannot supply the current day and time, nothing is merged and only the
		// spinners are cleared.
		if (session.getCurrentDayAndTime() != null) {
			// Holds this fragment's monitor for the whole merge; it is the only synchronized block
			// on the fragment here.
			synchronized (this) {
				if ((response != null)) {
					loggedInTrips = new ArrayList<>();
					// Snapshot of the logged-in set taken before merging, covering every trip type
					// and not just the current tab.
					loggedInTrips = (ArrayList<ABTrip>) ABTrip.find(ABTrip.class, "islogin=?", "1");
					// The status text is compared with "Success" ignoring case; any other value
					// goes to the error branch.
					if (response.getStatus().equalsIgnoreCase("Success")) {
						// On success the paging flag changes only in load-more mode, and only for
						// the tab named by tabType.
						if ((tabType != null) && (mode.equalsIgnoreCase(getString(R.string.load_mode))) &&
								tabType.equalsIgnoreCase(getString(R.string.upcoming)) && (response.getCanLoadMore() != null)) {
							upcomingCanLoadMore = response.getCanLoadMore();
						} else if ((tabType != null) && (mode.equalsIgnoreCase(getString(R.string.load_mode))) &&
								tabType.equalsIgnoreCase(getString(R.string.past)) && (response.getCanLoadMore() != null)) {
							pastCanLoadMore = response.getCanLoadMore();
						} else if ((tabType != null) && (mode.equalsIgnoreCase(getString(R.string.load_mode))) &&
								tabType.equalsIgnoreCase(getString(R.string.cancelled)) && (response.getCanLoadMore() != null)) {
							cancelledCanLoadMore = response.getCanLoadMore();
						}
						tripsToShow = new ArrayList<>();
						try {
							// Full fetch: the response's flat trip list becomes the whole new set,
							// and stored logged-in trips are not carried over.
							if ((mode == null)) {
								if (response.getTrips() != null) {
									if (response.getTrips().size() > 0) {
										// Each detail is copied into an unsaved ABTrip. Its
										// passengers are saved at once, keyed by the trip's ticket
										// number, with null fields stored as empty strings.
										for (ABTripDetail tripsitem : response.getTrips()) {
											tripItem = new ABTrip();
											tripItem.setOperatorName(tripsitem.getOperatorName());
											tripItem.setBusType(tripsitem.getBusType());
											tripItem.setTicketNo(tripsitem.getTicketNo());
											tripItem.setLandmark(tripsitem.getLandmark());
											tripItem.setBoardingTime(tripsitem.getBoardingTime());
											tripItem.setBoardingPlace(tripsitem.getBoardingPlace());
											tripItem.setStartTime(tripsitem.getStartTime());
											tripItem.setReportingTime(tripsitem.getReportingTime());
											tripItem.setSelectedSeats(tripsitem.getSelectedSeats());
											tripItem.setTotalAmount(tripsitem.getTotalAmount());
											tripItem.setAbhicash(tripsitem.getAbhicash());
											tripItem.setDiscountAmt(tripsitem.getDiscountAmt());
											tripItem.setInsuranceAmt(tripsitem.getInsuranceAmt());
											tripItem.setHistory_id(tripsitem.getHistory_id());
											tripItem.setType(tripsitem.getType());
											tripItem.setJourneyDate(tripsitem.getJourneyDate());
											tripItem.setName(tripsitem.getName());
											tripItem.setServiceTaxAmount(tripsitem.getServiceTaxAmount());
											tripItem.setSource(tripsitem.getSource());
											tripItem.setSourceid(tripsitem.getSourceid());
											tripItem.setDestination(tripsitem.getDestination());
											tripItem.setDestinationid(tripsitem.getDestinationid());
											tripItem.setPhone_number(tripsitem.getPhone_number());
											tripItem.setInsuranceAmt(tripsitem.getInsuranceAmt());
											tripItem.setDiscountAmt(tripsitem.getDiscountAmt());
											tripItem.setAbhicash(tripsitem.getAbhicash());
											tripItem.setReportingTime(tripsitem.getReportingTime());
											tripsToShow.add(tripItem);
											if ((tripsitem.getPassengerdetails() != null)
													&& (tripsitem.getPassengerdetails().size() > 0)) {
												for (TripPassengers passengers : tripsitem.getPassengerdetails()) {
													tripPassenger = new TripPassengers();
													if (passengers.getAge() != null) {
														tripPassenger.setAge(passengers.getAge());
													} else {
														tripPassenger.setAge("");
													}
													if (passengers.getGENDER_TYPE() != null) {
														tripPassenger.setGENDER_TYPE(passengers.getGENDER_TYPE());
													} else {
														tripPassenger.setGENDER_TYPE("");
													}
													if (passengers.getPassenger_Name() != null) {
														tripPassenger.setPassenger_Name(passengers.getPassenger_Name());
													} else {
														tripPassenger.setPassenger_Name("");
													}
													if (passengers.getSeat_Num() != null) {
														tripPassenger.setSeat_Num(passengers.getSeat_Num());
													} else {
														tripPassenger.setSeat_Num("");
													}
													if (tripsitem.getTicketNo() != null) {
														tripPassenger.setTicket(tripsitem.getTicketNo());
													} else {
														tripPassenger.setTicket("");
													}
													tripPassenger.save();
												}
											}
										}
									}
								}
							} else if ((tabType != null) && (mode != null) && (mode.equalsIgnoreCase(getString(R.string.refresh_mode)))) {
								if (tabType.equalsIgnoreCase(getString(R.string.upcoming))) {
									for (ABTripDetail tripsitem : response.getUpcoming()) {
										tripItem = new ABTrip();
										tripItem.setOperatorName(tripsitem.getOperatorName());
										tripItem.setBusType(tripsitem.getBusType());
										tripItem.setTicketNo(tripsitem.getTicketNo());
										tripItem.setLandmark(tripsitem.getLandmark());
										tripItem.setBoardingTime(tripsitem.getBoardingTime());
										tripItem.setBoardingPlace(tripsitem.getBoardingPlace());
										tripItem.setStartTime(tripsitem.getStartTime());
										tripItem.setReportingTime(tripsitem.getReportingTime());
										tripItem.setSelectedSeats(tripsitem.getSelectedSeats());
										tripItem.setTotalAmount(tripsitem.getTotalAmount());
										tripItem.setAbhicash(tripsitem.getAbhicash());
										tripItem.setDiscountAmt(tripsitem.getDiscountAmt());
										tripItem.setInsuranceAmt(tripsitem.getInsuranceAmt());
										tripItem.setHistory_id(tripsitem.getHistory_id());
										tripItem.setType(tripsitem.getType());
										tripItem.setJourneyDate(tripsitem.getJourneyDate());
										tripItem.setName(tripsitem.getName());
										tripItem.setServiceTaxAmount(tripsitem.getServiceTaxAmount());
										tripItem.setSource(tripsitem.getSource());
										tripItem.setSourceid(tripsitem.getSourceid());
										tripItem.setDestination(tripsitem.getDestination());
										tripItem.setDestinationid(tripsitem.getDestinationid());
										tripItem.setPhone_number(tripsitem.getPhone_number());
										tripItem.setInsuranceAmt(tripsitem.getInsuranceAmt());
										tripItem.setDiscountAmt(tripsitem.getDiscountAmt());
										tripItem.setAbhicash(tripsitem.getAbhicash());
										tripItem.setReportingTime(tripsitem.getReportingTime());
										tripsToShow.add(tripItem);

										if ((tripsitem.getPassengerdetails() != null)
												&& (tripsitem.getPassengerdetails().size() > 0)) {
											for (TripPassengers passengers : tripsitem.getPassengerdetails()) {
												tripPassenger = new TripPassengers();
												if (passengers.getAge() != null) {
													tripPassenger.setAge(passengers.getAge());
												} else {
													tripPassenger.setAge("");
												}
												if (passengers.getGENDER_TYPE() != null) {
													tripPassenger.setGENDER_TYPE(passengers.getGENDER_TYPE());
												} else {
													tripPassenger.setGENDER_TYPE("");
												}
												if (passengers.getPassenger_Name() != null) {
													tripPassenger.setPassenger_Name(passengers.getPassenger_Name());
												} else {
													tripPassenger.setPassenger_Name("");
												}
												if (passengers.getSeat_Num() != null) {
													tripPassenger.setSeat_Num(passengers.getSeat_Num());
												} else {
													tripPassenger.setSeat_Num("");
												}
												if (tripsitem.getTicketNo() != null) {
													tripPassenger.setTicket(tripsitem.getTicketNo());
												} else {
													tripPassenger.setTicket("");
												}
												tripPassenger.save();
											}
										}
									}
									// Stored logged-in trips of all types go after the new ones,
									// so freshly received trips come first in tripsToShow and in
									// the re-save order.
									if ((loggedInTrips != null) && (loggedInTrips.size() > 0)) {
										for (ABTrip trip : loggedInTrips) {
											tripsToShow.add(trip);
										}
									}
								} else if (tabType.equalsIgnoreCase(getString(R.string.past))) {
									for (ABTripDetail tripsitem : response.getPast()) {
										tripItem = new ABTrip();
										tripItem.setOperatorName(tripsitem.getOperatorName());
										tripItem.setBusType(tripsitem.getBusType());
										tripItem.setTicketNo(tripsitem.getTicketNo());
										tripItem.setLandmark(tripsitem.getLandmark());
										tripItem.setBoardingTime(tripsitem.getBoardingTime());
										tripItem.setBoardingPlace(tripsitem.getBoardingPlace());
										tripItem.setStartTime(tripsitem.getStartTime());
										tripItem.setReportingTime(tripsitem.getReportingTime());
										tripItem.setSelectedSeats(tripsitem.getSelectedSeats());
										tripItem.setTotalAmount(tripsitem.getTotalAmount());
										tripItem.setAbhicash(tripsitem.getAbhicash());
										tripItem.setDiscountAmt(tripsitem.getDiscountAmt());
										tripItem.setInsuranceAmt(tripsitem.getInsuranceAmt());
										tripItem.setHistory_id(tripsitem.getHistory_id());
										tripItem.setType(tripsitem.getType());
										tripItem.setJourneyDate(tripsitem.getJourneyDate());
										tripItem.setName(tripsitem.getName());
										tripItem.setServiceTaxAmount(tripsitem.getServiceTaxAmount());
										tripItem.setSource(tripsitem.getSource());
										tripItem.setSourceid(tripsitem.getSourceid());
										tripItem.setDestination(tripsitem.getDestination());
										tripItem.setDestinationid(tripsitem.getDestinationid());
										tripItem.setPhone_number(tripsitem.getPhone_number());
										tripItem.setInsuranceAmt(tripsitem.getInsuranceAmt());
										tripItem.setDiscountAmt(tripsitem.getDiscountAmt());
										tripItem.setAbhicash(tripsitem.getAbhicash());
										tripItem.setReportingTime(tripsitem.getReportingTime());
										tripsToShow.add(tripItem);
										if ((tripsitem.getPassengerdetails() != null)
												&& (tripsitem.getPassengerdetails().size() > 0)) {
											for (TripPassengers passengers : tripsitem.getPassengerdetails()) {
												tripPassenger = new TripPassengers();
												if (passengers.getAge() != null) {
													tripPassenger.setAge(passengers.getAge());
												} else {
													tripPassenger.setAge("");
												}
												if (passengers.getGENDER_TYPE() != null) {
													tripPassenger.setGENDER_TYPE(passengers.getGENDER_TYPE());
												} else {
													tripPassenger.setGENDER_TYPE("");
												}
												if (passengers.getPassenger_Name() != null) {
													tripPassenger.setPassenger_Name(passengers.getPassenger_Name());
												} else {
													tripPassenger.setPassenger_Name("");
												}
												if (passengers.getSeat_Num() != null) {
													tripPassenger.setSeat_Num(passengers.getSeat_Num());
												} else {
													tripPassenger.setSeat_Num("");
												}
												if (tripsitem.getTicketNo() != null) {
													tripPassenger.setTicket(tripsitem.getTicketNo());
												} else {
													tripPassenger.setTicket("");
												}
												tripPassenger.save();
											}
										}
									}
									if ((loggedInTrips != null) && (loggedInTrips.size() > 0)) {
										for (ABTrip trip : loggedInTrips) {
											tripsToShow.add(trip);
										}
									}
								} else if (tabType.equalsIgnoreCase(getString(R.string.cancelled))) {
									for (ABTripDetail tripsitem : response.getCancelled()) {
										tripItem = new ABTrip();
										tripItem.setOperatorName(tripsitem.getOperatorName());
										tripItem.setBusType(tripsitem.getBusType());
										tripItem.setTicketNo(tripsitem.getTicketNo());
										tripItem.setLandmark(tripsitem.getLandmark());
										tripItem.setBoardingTime(tripsitem.getBoardingTime());
										tripItem.setBoardingPlace(tripsitem.getBoardingPlace());
										tripItem.setStartTime(tripsitem.getStartTime());
										tripItem.setReportingTime(tripsitem.getReportingTime());
										tripItem.setSelectedSeats(tripsitem.getSelectedSeats());
										tripItem.setTotalAmount(tripsitem.getTotalAmount());
										tripItem.setAbhicash(tripsitem.getAbhicash());
										tripItem.setDiscountAmt(tripsitem.getDiscountAmt());
										tripItem.setInsuranceAmt(tripsitem.getInsuranceAmt());
										tripItem.setHistory_id(tripsitem.getHistory_id());
										tripItem.setType(tripsitem.getType());
										tripItem.setJourneyDate(tripsitem.getJourneyDate());
										tripItem.setName(tripsitem.getName());
										tripItem.setServiceTaxAmount(tripsitem.getServiceTaxAmount());
										tripItem.setSource(tripsitem.getSource());
										tripItem.setSourceid(tripsitem.getSourceid());
										tripItem.setDestination(tripsitem.getDestination());
										tripItem.setDestinationid(tripsitem.getDestinationid());
										tripItem.setPhone_number(tripsitem.getPhone_number());
										tripItem.setInsuranceAmt(tripsitem.getInsuranceAmt());
										tripItem.setDiscountAmt(tripsitem.getDiscountAmt());
										tripItem.setAbhicash(tripsitem.getAbhicash());
										tripItem.setReportingTime(tripsitem.getReportingTime());
										tripsToShow.add(tripItem);

										if ((tripsitem.getPassengerdetails() != null)
												&& (tripsitem.getPassengerdetails().size() > 0)) {
											for (TripPassengers passengers : tripsitem.getPassengerdetails()) {
												tripPassenger = new TripPassengers();
												if (passengers.getAge() != null) {
													tripPassenger.setAge(passengers.getAge());
												} else {
													tripPassenger.setAge("");
												}
												if (passengers.getGENDER_TYPE() != null) {
													tripPassenger.setGENDER_TYPE(passengers.getGENDER_TYPE());
												} else {
													tripPassenger.setGENDER_TYPE("");
												}
												if (passengers.getPassenger_Name() != null) {
													tripPassenger.setPassenger_Name(passengers.getPassenger_Name());
												} else {
													tripPassenger.setPassenger_Name("");
												}
												if (passengers.getSeat_Num() != null) {
													tripPassenger.setSeat_Num(passengers.getSeat_Num());
												} else {
													tripPassenger.setSeat_Num("");
												}
												if (tripsitem.getTicketNo() != null) {
													tripPassenger.setTicket(tripsitem.getTicketNo());
												} else {
													tripPassenger.setTicket("");
												}
												tripPassenger.save();
											}
										}
									}
									if (loggedInTrips != null && loggedInTrips.size() > 0) {
										for (ABTrip trip : loggedInTrips) {
											tripsToShow.add(trip);
										}
									}
								}
							} else if ((tabType != null) && (mode != null) && (mode.equalsIgnoreCase(getString(R.string.load_mode)))) {
								tripsToShow = new ArrayList<>();
								for (ABTrip trip : loggedInTrips) {
									tripsToShow.add(trip);
								}
								if (tabType.equalsIgnoreCase(getString(R.string.upcoming))) {

									// A null or empty page adds nothing, leaving tripsToShow equal
									// to the stored logged-in set.
									if (response.getUpcoming() != null) {
										if (response.getUpcoming().size() > 0) {
											for (ABTripDetail tripsitem : response.getUpcoming()) {
												tripItem = new ABTrip();
												tripItem.setOperatorName(tripsitem.getOperatorName());
												tripItem.setBusType(tripsitem.getBusType());
												tripItem.setTicketNo(tripsitem.getTicketNo());
												tripItem.setLandmark(tripsitem.getLandmark());
												tripItem.setBoardingTime(tripsitem.getBoardingTime());
												tripItem.setBoardingPlace(tripsitem.getBoardingPlace());
												tripItem.setStartTime(tripsitem.getStartTime());
												tripItem.setReportingTime(tripsitem.getReportingTime());
												tripItem.setSelectedSeats(tripsitem.getSelectedSeats());
												tripItem.setTotalAmount(tripsitem.getTotalAmount());
												tripItem.setAbhicash(tripsitem.getAbhicash());
												tripItem.setDiscountAmt(tripsitem.getDiscountAmt());
												tripItem.setInsuranceAmt(tripsitem.getInsuranceAmt());
												tripItem.setHistory_id(tripsitem.getHistory_id());
												tripItem.setType(tripsitem.getType());
												tripItem.setJourneyDate(tripsitem.getJourneyDate());
												tripItem.setName(tripsitem.getName());
												tripItem.setServiceTaxAmount(tripsitem.getServiceTaxAmount());
												tripItem.setSource(tripsitem.getSource());
												tripItem.setSourceid(tripsitem.getSourceid());
												tripItem.setDestination(tripsitem.getDestination());
												tripItem.setDestinationid(tripsitem.getDestinationid());
												tripItem.setPhone_number(tripsitem.getPhone_number());
												tripItem.setInsuranceAmt(tripsitem.getInsuranceAmt());
												tripItem.setDiscountAmt(tripsitem.getDiscountAmt());
												tripItem.setAbhicash(tripsitem.getAbhicash());
												tripItem.setReportingTime(tripsitem.getReportingTime());
												tripsToShow.add(tripItem);
												if ((tripsitem.getPassengerdetails() != null)
														&& (tripsitem.getPassengerdetails().size() > 0)) {
													for (TripPassengers passengers : tripsitem.getPassengerdetails()) {
														tripPassenger = new TripPassengers();
														if (passengers.getAge() != null) {
															tripPassenger.setAge(passengers.getAge());
														} else {
															tripPassenger.setAge("");
														}
														if (passengers.getGENDER_TYPE() != null) {
															tripPassenger.setGENDER_TYPE(passengers.getGENDER_TYPE());
														} else {
															tripPassenger.setGENDER_TYPE("");
														}
														if (passengers.getPassenger_Name() != null) {
															tripPassenger.setPassenger_Name(passengers.getPassenger_Name());
														} else {
															tripPassenger.setPassenger_Name("");
														}
														if (passengers.getSeat_Num() != null) {
															tripPassenger.setSeat_Num(passengers.getSeat_Num());
														} else {
															tripPassenger.setSeat_Num("");
														}
														if (tripsitem.getTicketNo() != null) {
															tripPassenger.setTicket(tripsitem.getTicketNo());
														} else {
															tripPassenger.setTicket("");
														}
														tripPassenger.save();
													}
												}
											}
										}
									}
								} else if (tabType.equalsIgnoreCase(getString(R.string.past))) {
									if (response.getPast() != null) {
										if (response.getPast().size() > 0) {

											for (ABTripDetail tripsitem : response.getPast()) {
												tripItem = new ABTrip();
												tripItem.setOperatorName(tripsitem.getOperatorName());
												tripItem.setBusType(tripsitem.getBusType());
												tripItem.setTicketNo(tripsitem.getTicketNo());
												tripItem.setLandmark(tripsitem.getLandmark());
												tripItem.setBoardingTime(tripsitem.getBoardingTime());
												tripItem.setBoardingPlace(tripsitem.getBoardingPlace());
												tripItem.setStartTime(tripsitem.getStartTime());
												tripItem.setReportingTime(tripsitem.getReportingTime());
												tripItem.setSelectedSeats(tripsitem.getSelectedSeats());
												tripItem.setTotalAmount(tripsitem.getTotalAmount());
												tripItem.setAbhicash(tripsitem.getAbhicash());
												tripItem.setDiscountAmt(tripsitem.getDiscountAmt());
												tripItem.setInsuranceAmt(tripsitem.getInsuranceAmt());
												tripItem.setHistory_id(tripsitem.getHistory_id());
												tripItem.setType(tripsitem.getType());
												tripItem.setJourneyDate(tripsitem.getJourneyDate());
												tripItem.setName(tripsitem.getName());
												tripItem.setServiceTaxAmount(tripsitem.getServiceTaxAmount());
												tripItem.setSource(tripsitem.getSource());
												tripItem.setSourceid(tripsitem.getSourceid());
												tripItem.setDestination(tripsitem.getDestination());
												tripItem.setDestinationid(tripsitem.getDestinationid());
												tripItem.setPhone_number(tripsitem.getPhone_number());
												tripItem.setInsuranceAmt(tripsitem.getInsuranceAmt());
												tripItem.setDiscountAmt(tripsitem.getDiscountAmt());
												tripItem.setAbhicash(tripsitem.getAbhicash());
												tripItem.setReportingTime(tripsitem.getReportingTime());
												tripsToShow.add(tripItem);
												if ((tripsitem.getPassengerdetails() != null)
														&& (tripsitem.getPassengerdetails().size() > 0)) {
													for (TripPassengers passengers : tripsitem.getPassengerdetails()) {
														tripPassenger = new TripPassengers();
														if (passengers.getAge() != null) {
															tripPassenger.setAge(passengers.getAge());
														} else {
															tripPassenger.setAge("");
														}
														if (passengers.getGENDER_TYPE() != null) {
															tripPassenger.setGENDER_TYPE(passengers.getGENDER_TYPE());
														} else {
															tripPassenger.setGENDER_TYPE("");
														}
														if (passengers.getPassenger_Name() != null) {
															tripPassenger.setPassenger_Name(passengers.getPassenger_Name());
														} else {
															tripPassenger.setPassenger_Name("");
														}
														if (passengers.getSeat_Num() != null) {
															tripPassenger.setSeat_Num(passengers.getSeat_Num());
														} else {
															tripPassenger.setSeat_Num("");
														}
														if (tripsitem.getTicketNo() != null) {
															tripPassenger.setTicket(tripsitem.getTicketNo());
														} else {
															tripPassenger.setTicket("");
														}
														tripPassenger.save();
													}
												}
											}
										}
									}
								} else if (tabType.equalsIgnoreCase(getString(R.string.cancelled))) {

									if (response.getCancelled() != null) {
										if (response.getCancelled().size() > 0) {

											for (ABTripDetail tripsitem : response.getCancelled()) {
												tripItem = new ABTrip();
												tripItem.setOperatorName(tripsitem.getOperatorName());
												tripItem.setBusType(tripsitem.getBusType());
												tripItem.setTicketNo(tripsitem.getTicketNo());
												tripItem.setLandmark(tripsitem.getLandmark());
												tripItem.setBoardingTime(tripsitem.getBoardingTime());
												tripItem.setBoardingPlace(tripsitem.getBoardingPlace());
												tripItem.setStartTime(tripsitem.getStartTime());
												tripItem.setReportingTime(tripsitem.getReportingTime());
												tripItem.setSelectedSeats(tripsitem.getSelectedSeats());
												tripItem.setTotalAmount(tripsitem.getTotalAmount());
												tripItem.setAbhicash(tripsitem.getAbhicash());
												tripItem.setDiscountAmt(tripsitem.getDiscountAmt());
												tripItem.setInsuranceAmt(tripsitem.getInsuranceAmt());
												tripItem.setHistory_id(tripsitem.getHistory_id());
												tripItem.setType(tripsitem.getType());
												tripItem.setJourneyDate(tripsitem.getJourneyDate());
												tripItem.setName(tripsitem.getName());
												tripItem.setServiceTaxAmount(tripsitem.getServiceTaxAmount());
												tripItem.setSource(tripsitem.getSource());
												tripItem.setSourceid(tripsitem.getSourceid());
												tripItem.setDestination(tripsitem.getDestination());
												tripItem.setDestinationid(tripsitem.getDestinationid());
												tripItem.setPhone_number(tripsitem.getPhone_number());
												tripItem.setInsuranceAmt(tripsitem.getInsuranceAmt());
												tripItem.setDiscountAmt(tripsitem.getDiscountAmt());
												tripItem.setAbhicash(tripsitem.getAbhicash());
												tripItem.setReportingTime(tripsitem.getReportingTime());
												tripsToShow.add(tripItem);
												if ((tripsitem.getPassengerdetails() != null)
														&& (tripsitem.getPassengerdetails().size() > 0)) {
													for (TripPassengers passengers : tripsitem.getPassengerdetails()) {
														tripPassenger = new TripPassengers();
														if (passengers.getAge() != null) {
															tripPassenger.setAge(passengers.getAge());
														} else {
															tripPassenger.setAge("");
														}
														if (passengers.getGENDER_TYPE() != null) {
															tripPassenger.setGENDER_TYPE(passengers.getGENDER_TYPE());
														} else {
															tripPassenger.setGENDER_TYPE("");
														}
														if (passengers.getPassenger_Name() != null) {
															tripPassenger.setPassenger_Name(passengers.getPassenger_Name());
														} else {
															tripPassenger.setPassenger_Name("");
														}
														if (passengers.getSeat_Num() != null) {
															tripPassenger.setSeat_Num(passengers.getSeat_Num());
														} else {
															tripPassenger.setSeat_Num("");
														}
														if (tripsitem.getTicketNo() != null) {
															tripPassenger.setTicket(tripsitem.getTicketNo());
														} else {
															tripPassenger.setTicket("");
														}
														tripPassenger.save();
													}
												}
											}
										}
									}
								}
							}
							// For a logged-in user the whole logged-in set is replaced: the old
							// islogin "1" rows are deleted, then each entry in tripsToShow is
							// saved as a new record flagged "1". Fresh ABTrip objects are used
							// because some entries are the records just deleted.
							if (user != null) {
								for (ABTrip trip : loggedInTrips) {
									trip.delete();
								}
								for (int i = 0; i < tripsToShow.size(); i++) {
									ABTrip trip = new ABTrip();
									trip.setHistory_id(tripsToShow.get(i).getHistory_id());
									trip.setType(tripsToShow.get(i).getType());
									trip.setBoardingPlace(tripsToShow.get(i).getBoardingPlace());
									trip.setBoardingTime(tripsToShow.get(i).getBoardingTime());
									trip.setBusType(tripsToShow.get(i).getBusType());
									trip.setDestination(tripsToShow.get(i).getDestination());
									trip.setDestinationid(tripsToShow.get(i).getDestinationid());
									trip.setJourneyDate(tripsToShow.get(i).getJourneyDate());
									trip.setLandmark(tripsToShow.get(i).getLandmark());
									trip.setName(tripsToShow.get(i).getName());
									trip.setOperatorName(tripsToShow.get(i).getOperatorName());
									trip.setPhone_number(tripsToShow.get(i).getPhone_number());
									trip.setSource(tripsToShow.get(i).getSource());
									trip.setSourceid(tripsToShow.get(i).getSourceid());
									trip.setSelectedSeats(tripsToShow.get(i).getSelectedSeats());
									trip.setStartTime(tripsToShow.get(i).getStartTime());
									trip.setTicketNo(tripsToShow.get(i).getTicketNo());
									trip.setTotalAmount(tripsToShow.get(i).getTotalAmount());
									trip.setServiceTaxAmount(tripsToShow.get(i).getServiceTaxAmount());
									trip.setInsuranceAmt(tripsToShow.get(i).getInsuranceAmt());
									trip.setDiscountAmt(tripsToShow.get(i).getDiscountAmt());
									trip.setAbhicash(tripsToShow.get(i).getAbhicash());
									trip.setReportingTime(tripsToShow.get(i).getReportingTime());
									trip.setIsloggedIn("1");
									trip.save();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The screen is drawn from the store, not from tripsToShow.
						applyTripFilters();
					} else {

						// On a non-success status the paging flag for the named tab is updated
						// whatever the mode, so the server can stop further load-more requests
						// this way.
						if ((tabType != null) && (tabType.equalsIgnoreCase(getString(R.string.upcoming))) && (response.getCanLoadMore() != null)) {
							upcomingCanLoadMore = response.getCanLoadMore();
						} else if ((tabType != null) && (tabType.equalsIgnoreCase(getString(R.string.past))) && (response.getCanLoadMore() != null)) {
							pastCanLoadMore = response.getCanLoadMore();
						} else if ((tabType != null) && (tabType.equalsIgnoreCase(getString(R.string.cancelled))) && (response.getCanLoadMore() != null)) {
							cancelledCanLoadMore = response.getCanLoadMore();
						}
						// The tabs are rebuilt first; the error panel is shown over them only when
						// the store holds no trips at all, using the server's message.
						loadTabs(currentTab);
						tripsList = ABTrip.listAll(ABTrip.class);
						if (tripsList == null || tripsList.size() == 0) {
							try {
								showTripsError(response.getMessage());
								viewPager.setVisibility(View.GONE);
							} catch (Exception e) {
							}
						}
					}
				} else {

					// This branch is reached only when response is null, so each check fails at
					// its first test and only the tab rebuild and the generic error run.
					if ((response != null) && (tabType != null) && (mode.equalsIgnoreCase(getString(R.string.load_mode))) &&
							tabType.equalsIgnoreCase(getString(R.string.upcoming)) && (response.getCanLoadMore() != null)) {
						upcomingCanLoadMore = response.getCanLoadMore();
					} else if ((response != null) && (tabType != null) && (mode.equalsIgnoreCase(getString(R.string.load_mode))) &&
							tabType.equalsIgnoreCase(getString(R.string.past)) && (response.getCanLoadMore() != null)) {
						pastCanLoadMore = response.getCanLoadMore();
					} else if ((response != null) && (tabType != null) && (mode.equalsIgnoreCase(getString(R.string.load_mode))) &&
							tabType.equalsIgnoreCase(getString(R.string.cancelled)) && (response.getCanLoadMore() != null)) {
						cancelledCanLoadMore = response.getCanLoadMore();
					}
					loadTabs(currentTab);
					try {
						showNetworkError(getString(R.string.something_went_wrong));
						viewPager.setVisibility(View.GONE);
					} catch (Exception ignored) {

					}
				}
			}
		}
		// isAdded() guards the cast, since the callback may arrive after the fragment has left its
		// activity.
		if (getActivity() != null && isAdded()) {
			((MainActivity) getActivity()).hideProgress();
		}
		if ((swipeRefresh != null) && (swipeRefresh.isRefreshing())) {
			swipeRefresh.setRefreshing(false);
		}
		loaded = true;
	}

	/**
	 * Failure also saves status true, so later onRefresh calls take the refresh branch just as
	 * after a success.
	 */
	@Override
	public void onFailure(String errorMessage) {
		loaded = true;
		syncDetails = new LoadDetails();
		syncDetails.setSyncDate(session.getCurrentDayAndTime());
		syncDetails.setSyncStatus(true);
		session.saveTripsLoadDetails(syncDetails);
		try {
			if (getActivity() != null) {
				((MainActivity) getActivity()).hideProgress();
			}
			if ((swipeRefresh != null) && (swipeRefresh.isRefreshing())) {
				swipeRefresh.setRefreshing(false);
			}
			// Stored trips are shown when any exist; otherwise an error panel replaces the pager.
			// The server's message goes to the trips panel, and a null message shows the generic
			// network error.
			tripsList = ABTrip.listAll(ABTrip.class);
			if (tripsList.size() != 0) {
				applyTripFilters();
			} else {
				if (errorMessage != null) {
					showTripsError(errorMessage);
				} else {
					showNetworkError(getString(R.string.something_went_wrong));
				}
				viewPager.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			if (errorMessage != null) {
				showNetworkError(errorMessage);
			} else {
				showNetworkError(getString(R.string.something_went_wrong));
			}
			viewPager.setVisibility(View.GONE);
			if (getActivity() != null) {
				((MainActivity) getActivity()).hideProgress();
			}
			if ((swipeRefresh != null) && (swipeRefresh.isRefreshing())) {
				swipeRefresh.setRefreshing(false);
			}
		}
	}

	/**
	 * Runs from the swipe gesture and once from the runnable posted in onCreateView. With no saved
	 * details or a false status, it fetches in whatever mode is current, which is a full fetch on
	 * a fresh view.
	 */
	@Override
	public void onRefresh() {
		if (session.getTripsLoadDetails() == null) {
			fetchTrips();
		} else if ((session.getTripsLoadDetails() != null) && (!session.getTripsLoadDetails().getSyncStatus())) {
			fetchTrips();
		} else {

				// After a completed sync, a refresh targets the visible page. The pager index is
				// stored as text in tabType and mode is switched to refresh, and both stay set for
				// later fetches.
				swipeRefresh.setRefreshing(true);
				mode = getString(R.string.refresh_mode);
				tabType = String.valueOf(viewPager.getCurrentItem());
				fetchTrips();
		}
	}

	/**
	 * Hides the progress indicators, moves stored trips between upcoming and past by date,
	 * re-queries every per-tab list and rebuilds the pager on the same page. Any exception is
	 * printed and leaves the previous screen.
	 */
	private void applyTripFilters() {
		loaded = true;
		if (getActivity() != null) {
			((MainActivity) getActivity()).hideProgress();
		}
		if ((swipeRefresh != null) && (swipeRefresh.isRefreshing())) {
			swipeRefresh.setRefreshing(false);
		}
		try {
			// Round-trips dateString through dd-MM-yyyy into dd-MMM-yyyy. Parsing sets today to
			// midnight, and displayDate gets the form that journey dates are compared in.
			SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
			try {
				today.setTime(formatter.parse(dateString));

				formatter = new SimpleDateFormat("dd-MMM-yyyy");
				formatter.parse(formatter.format(today.getTime()));

				displayDate = formatter.format(today.getTime());
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Move trips between upcoming and past according to their journey date
			upcomingTrips = (ArrayList<ABTrip>) ABTrip
					.find(ABTrip.class, "type = ? ",
							getString(R.string.upcoming));
			// SimpleDateFormat built from a pattern alone uses the device's default locale, so
			// journey dates must carry month abbreviations in that locale. A trip whose date fails
			// to parse is skipped and keeps its type.
			formatter = new SimpleDateFormat("dd-MMM-yyyy");
			for (int i = 0; i < upcomingTrips.size(); i++) {
				currentTrip = upcomingTrips.get(i);
				Date currentDate = null;
				Date tripDate;
				try {
					currentDate = formatter.parse(displayDate);
					tripDate = formatter.parse(currentTrip.getJourneyDate());
				} catch (ParseException e) {
					e.printStackTrace();
					tripDate = null;
					continue;
				}
				// Only dates are compared, so a trip dated today stays upcoming and one dated the
				// day before becomes past. Records in this loop have the upcoming type, so only
				// the move to past can apply here.
				if ((tripDate.before(currentDate))) {
					if (currentTrip.getType().equalsIgnoreCase(getString(R.string.upcoming))) {
						currentTrip.setType(getResources().getString(R.string.past));
						currentTrip.save();
					}
				} else if ((tripDate.after(currentDate)) || (tripDate.equals(currentDate))) {
					if (currentTrip.getType().equalsIgnoreCase(getString(R.string.past))) {
						currentTrip.setType(getResources().getString(R.string.upcoming));
						currentTrip.save();
					}
				}
			}

			// The mirror pass over past trips moves any trip dated today or later back to
			// upcoming.
			pastTrips = (ArrayList<ABTrip>) ABTrip.find(ABTrip.class, "type = ? ", getString(R.string.past));
			formatter = new SimpleDateFormat("dd-MMM-yyyy");
			for (int i = 0; i < pastTrips.size(); i++) {
				currentTrip = pastTrips.get(i);
				Date currentDate = null;
				Date tripDate;
				try {
					currentDate = formatter.parse(displayDate);
					tripDate = formatter.parse(currentTrip.getJourneyDate());
				} catch (ParseException e) {
					e.printStackTrace();
					tripDate = null;
					continue;
				}
				if ((tripDate.before(currentDate))) {
					if (currentTrip.getType().equalsIgnoreCase(getString(R.string.upcoming))) {
						currentTrip.setType(getResources().getString(R.string.past));
						currentTrip.save();
					}
				} else if ((tripDate.after(currentDate)) || (tripDate.equals(currentDate))) {
					if (currentTrip.getType().equalsIgnoreCase(getString(R.string.past))) {
						currentTrip.setType(getResources().getString(R.string.upcoming));
						currentTrip.save();
					}
				}
			}

			// Re-queried after the saves above, so each list reflects the moved types. The
			// logged-in lists are the ones fetchTrips pages from.
			upcomingTrips = (ArrayList<ABTrip>) ABTrip
					.find(ABTrip.class, "type = ? ",
							getString(R.string.upcoming));
			upcomingLoggedInTrips = (ArrayList<ABTrip>) ABTrip.find(
					ABTrip.class, "type = ? and islogin=?",
					getString(R.string.upcoming), "1");

			pastTrips = (ArrayList<ABTrip>) ABTrip
					.find(ABTrip.class, "type = ? ", getString(R.string.past));
			pastLoggedInTrips = (ArrayList<ABTrip>) ABTrip
					.find(ABTrip.class, "type = ? and islogin=?",
							getString(R.string.past), "1");

			cancelledTrips = (ArrayList<ABTrip>) ABTrip
					.find(ABTrip.class, "type = ? ", getString(R.string.cancelled));
			cancelledLoggedInTrips = (ArrayList<ABTrip>) ABTrip
					.find(ABTrip.class, "type = ? and islogin=?",
							getString(R.string.cancelled), "1");
			session.logEvent("Trips", "Type: " + "bind");
			// Reopens the page the user was on; loadTabs installs a fresh adapter each time.
			currentTab = viewPager.getCurrentItem();
			loadTabs(currentTab);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Contacts the server only when the network is available and a user is logged in; otherwise
	 * the stored trips are shown through applyTripFilters.
	 */
	public void fetchTrips() {

		if (user == null) {
			refreshUser();
		}
		if (session.isNetworkAvailable()) {
			if (user != null) {
					request.setKey(user.getKey());
				request.setMethod("trips");
				// A full fetch sends no trip id, mode or type.
				if (mode == null) {
					request.setTripUniqueId(null);
					request.setMode(null);
					request.setType(null);
				} else if (mode.equalsIgnoreCase(getString(R.string.refresh_mode))) {
					request.setMode(mode);
					request.setType(tabType);
					// A refresh sends the history id of the first logged-in trip of the tab as its
					// reference. An empty list sends null, and an unmatched tabType leaves the
					// previous id in place.
					if ((tabType != null) && (tabType.equalsIgnoreCase(getString(R.string.upcoming)))) {
						if ((upcomingLoggedInTrips != null) && (upcomingLoggedInTrips.size() > 0)) {
							request.setTripUniqueId(upcomingLoggedInTrips.get(0).getHistory_id());
						} else {
							request.setTripUniqueId(null);
						}
					} else if ((tabType != null) && (tabType.equalsIgnoreCase(getString(R.string.past)))) {
						if ((pastLoggedInTrips != null) && (pastLoggedInTrips.size() > 0)) {
							request.setTripUniqueId(pastLoggedInTrips.get(0).getHistory_id());
						} else {
							request.setTripUniqueId(null);
						}
					} else if ((tabType != null) && (tabType.equalsIgnoreCase(getString(R.string.cancelled)))) {
						if ((cancelledLoggedInTrips != null) && (cancelledLoggedInTrips.size() > 0)) {
							request.setTripUniqueId(cancelledLoggedInTrips.get(0).getHistory_id());
						} else {
							request.setTripUniqueId(null);
						}
					}
					pulledToRefresh = true;
				} else if (mode.equalsIgnoreCase(getString(R.string.load_mode))) {
					loadMoreAttempts++;
					request.setMode(mode);
					request.setType(tabType);
					if ((tabType != null) && (tabType.equalsIgnoreCase(getString(R.string.upcoming)))) {
						if ((upcomingLoggedInTrips != null) && (upcomingLoggedInTrips.size() > 0)) {
							request.setTripUniqueId(upcomingLoggedInTrips.get(upcomingLoggedInTrips.size() - 1).getHistory_id());
						} else {
							request.setTripUniqueId(null);
						}
					} else if ((tabType != null) && (tabType.equalsIgnoreCase(getString(R.string.past)))) {
						if ((pastLoggedInTrips != null) && (pastLoggedInTrips.size() > 0)) {
							request.setTripUniqueId(pastLoggedInTrips.get(pastLoggedInTrips.size() - 1).getHistory_id());
						} else {
							request.setTripUniqueId(null);
						}
					} else if ((tabType != null) && (tabType.equalsIgnoreCase(getString(R.string.cancelled)))) {
						if ((cancelledLoggedInTrips != null)
								&& (cancelledLoggedInTrips.size() > 0)) {
							request.setTripUniqueId(cancelledLoggedInTrips.get(cancelledLoggedInTrips.size() - 1).getHistory_id());
						} else {
							request.setTripUniqueId(null);
						}
					}
				}
				if (session.isNetworkAvailable()) {
					if (getActivity() != null) {
						// The blocking progress indicator is shown for full fetches and load-more;
						// a refresh relies on the swipe spinner set in onRefresh.
						if (mode == null) {
							((MainActivity) getActivity()).showProgress();
						} else if ((mode != null) && (mode.equalsIgnoreCase(getString(R.string.load_mode)))) {
							((MainActivity) getActivity()).showProgress();
						}
					}
					// The result comes back through onSuccess or onFailure on this fragment.
					ABConnectionManager.getInstance(getActivity()).getLatestTrips(request, this);
				} else {
					applyTripFilters();
				}
			} else {
				applyTripFilters();
			}
		} else {
			applyTripFilters();
		}
	}

	/**
	 * Reports whether a user is logged in, the load-more count and whether a pull-to-refresh
	 * request was built. It sends this map as a tagged event and logs it as JSON through Gson. A
	 * separate fixed category, action and label map goes through trackGaEvent. Any exception is
	 * swallowed.
	 */
	public void sendAnalytics() {
		try {
			Map<String, String> analyticsData = new HashMap<>();
			if (session.getUser() != null) {
				analyticsData.put("Is Loggedin", "YES");
			} else {
				analyticsData.put("Is Loggedin", "No");
			}
			analyticsData.put("Load more Attempts", String.valueOf(loadMoreAttempts));
			if (pulledToRefresh) {
				analyticsData.put("Pull down to refresh", "YES");
			} else {
				analyticsData.put("Pull down to refresh", "No");
			}
			session.tagEvent("Trips", analyticsData);
			Gson gsonObj = new Gson();
			String gsonStr = gsonObj.toJson(analyticsData);
			session.logEvent("Localytics",gsonStr);

			HashMap<String, String> GAMap = new HashMap<>();
			GAMap.put("Category", "Search Bus Screen-Trips");
			GAMap.put("Action", "Search Bus Screen-Trips-click");
			GAMap.put("Label", "Users clicked Trips button to see their history");
			session.trackGaEvent("Trips", GAMap);

		} catch (Exception e) {

		}
	}

}
