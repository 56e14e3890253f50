/*
 * Runs a full-screen picker for several booking screens: the user picks a source or destination
 * city, then a boarding and a dropping point for a bus service, or a net-banking bank, and the
 * choice is handed back or passed onward. onCreate reads the caller tag and payload from the
 * "searchInfo" bundle and fills the lists for that mode. It shows them either as grouped
 * expandable lists or as one flat list, and filterByQuery swaps in prefix matches as the user
 * types. Click handlers map the tapped row back to the full list by name and write the choice into
 * the shared search data. They then either set a result and finish or start the next screen with a
 * rebuilt bundle. The static caller tag and the identity of the adapter's current list decide
 * every branch.
 */
package com.zensavel.mobile.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.zensavel.mobile.ABSearchBusActivity;
import com.zensavel.mobile.AbhiBus;
import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.adapters.BoardingDroppingAdapter;
import com.zensavel.mobile.adapters.CityAdapter;
import com.zensavel.mobile.adapters.CityExpandableAdapter;
import com.zensavel.mobile.adapters.PaymentCardTypeAdapter;
import com.zensavel.mobile.adapters.PaymentCardTypeExpandableAdapter;
import com.zensavel.mobile.datamodel.ABBoardingOrDroppingInfo;
import com.zensavel.mobile.datamodel.ABPassengerInfo;
import com.zensavel.mobile.datamodel.ABPaymentCardType;
import com.zensavel.mobile.datamodel.ABSearchData;
import com.zensavel.mobile.datamodel.ABSeatListResponse;
import com.zensavel.mobile.datamodel.ABServiceDetails;
import com.zensavel.mobile.datamodel.ABServiceListResponse;
import com.zensavel.mobile.datamodel.ABStation;
import com.zensavel.mobile.datamodel.AbStationsResponse;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;
import com.google.gson.Gson;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds one picker session: onCreate fills the mode-specific lists from the incoming bundle, and
 * the search, close and click listeners read and replace them, so the fields below are how those
 * callbacks share state.
 */
public class ABRightNavigationFragment extends BaseActivity {
	
	public TextView popularCityLabel;
	/**
	 * Static, so its value outlives a single instance. It is set from the bundle's "TAG" entry and
	 * compared case-insensitively to choose every mode branch. When an intent brings no searchInfo
	 * bundle, the later branches see whatever value an earlier instance left, or the empty string
	 * on first use.
	 */
	public  static String callerTag= "";
	String sourceId;
	String destinationId;
	String sourceName;
	/**
	 * Search state passed in by the caller and changed in place by the click handlers (source,
	 * destination, boarding and dropping fields) before it is put into the outgoing bundle.
	 */
	public ABSearchData searchData;
	String destinationName = "";
	public CityAdapter cityListAdapter;
	/**
	 * Full station list used to turn a tapped city name into its id. It comes from the shared
	 * instance or from StationLoadTask, and while it is null, city taps and city filtering do
	 * nothing.
	 */
	private ArrayList<ABStation> stations;
	private CityExpandableAdapter cityExpandableAdapter;
	private PaymentCardTypeExpandableAdapter bankExpandableAdapter;
	/**
	 * Popular and recently searched city names come from the caller's bundle and back the
	 * expandable groups; popularCities also backs the flat city adapter until a search replaces
	 * its data.
	 */
	public ArrayList<String> popularCities;
	public ArrayList<String> searchedCities;
	/**
	 * Station names whose lower-cased form starts with the lower-cased query; rebuilt on each
	 * query change and cleared after a pick.
	 */
	public ArrayList<String> filteredStations;
	/**
	 * The bank handed back to a payment caller under the "selectedBank" key.
	 */
	public ABPaymentCardType selectedBank;
	/**
	 * All boarding points of the service; only those at or after the booking cutoff are copied
	 * into upcomingBoardingPoints, which is the list actually shown and searched.
	 */
	public ArrayList<ABBoardingOrDroppingInfo> boardingPoints;
	public ArrayList<ABBoardingOrDroppingInfo> upcomingBoardingPoints;
	/**
	 * Prefix matches from upcomingBoardingPoints. While the adapter holds this list the screen is
	 * still in the boarding phase, which is why the phase checks test both this list and
	 * upcomingBoardingPoints.
	 */
	public ArrayList<ABBoardingOrDroppingInfo> filteredBoardingPoints;
	/**
	 * Shown after a boarding point is picked; when it is empty the dropping phase is skipped and
	 * the destination's id and name are copied into the dropping fields.
	 */
	public ArrayList<ABBoardingOrDroppingInfo> droppingPoints;
	public ArrayList<ABBoardingOrDroppingInfo> filteredDroppingPoints;
	public ArrayList<ABPassengerInfo> passengerDetails;
	/**
	 * Net-banking entries from stored records, or for the add-money caller from the bundle when
	 * none are stored; both bank click handlers take the final selection from this list.
	 */
	public ArrayList<ABPaymentCardType> paymentCards;
	/**
	 * Never null after onCreate for payment callers, since a missing bundle entry becomes an empty
	 * list; its size decides whether the bank list has one group or two.
	 */
	public ArrayList<ABPaymentCardType> popularBanks;
	/**
	 * Bank entries whose lower-cased name starts with the lower-cased query; cleared on every
	 * filter call and after a pick.
	 */
	public ArrayList<ABPaymentCardType> filteredPaymentCards;
	LinearLayout busTypeLayout;
	LinearLayout busTypeMainLayout;
	/**
	 * One adapter serves both the boarding and dropping phases: setPlacesAndFilter swaps the list
	 * it shows, and the identity of that list tells the rest of the code which phase is active.
	 */
	BoardingDroppingAdapter boardingAdapter;
	PaymentCardTypeAdapter paymentCardAdapter;
	/**
	 * Group title to child list maps for the expandable adapters; titles come from string
	 * resources, and their display order is kept in a separate local groupList.
	 */
	HashMap<String, List<String>> cityGroups;
	HashMap<String, List<ABPaymentCardType>> bankGroups;
	/**
	 * Reused: it first holds now plus the booking allowance, then is replaced by a fresh instance
	 * for each boarding point while parsing times.
	 */
	private Calendar calendar;
	public String hour;
	public String second;
	public String year;
	public String month;
	public String day;
	public String minute;
	/**
	 * Now to the minute, in year-month-day hour:minute form without zero padding; parsed back with
	 * the yyyy-MM-dd HH:mm pattern to start the cutoff calculation.
	 */
	String currentDateTime;
	public ImageView backwardImageView;
	public RelativeLayout cityLayout;
	private SearchView searchView;
	public ListView cityListView;
	ExpandableListView expandableCityListView;
	/**
	 * Set by filterByQuery on any non-empty query and reported as Searched YES or NO in every
	 * selection event; only onCreate sets it back to false.
	 */
	boolean searched;
	ABServiceListResponse serviceList;
	private AppHelper appUtils;
	public String fare;
	/**
	 * Read by boardingTimeComparator to choose the sort direction; set from a string resource in
	 * onCreate.
	 */
	private String sortOrder;
	private Date placeTime;
	/**
	 * The cutoff is now plus the allowed-booking minutes; a boarding point is listed only when its
	 * time on the journey date is not before it.
	 */
	private Date cutoffTime;
	/**
	 * Set false in onCreate and true after sendSelectionEvent finishes building and logging an
	 * event.
	 */
	private boolean analyticsSent;
	private String completeBaseFare;
	private String serviceTax;
	public String serviceNo;
	ABServiceDetails serviceDetails;
	/**
	 * Seat numbers received from the layout or payment caller and passed unchanged into the
	 * outgoing bundles.
	 */
	public ArrayList<String> seatList;
	Bundle searchBundle;
	ABSeatListResponse seatDetails;
    /**
     * Source or destination marker from the main caller's bundle. It is compared with string
     * resources to choose the hint and which end of searchData to set, and is cleared after a
     * pick.
     */
    String selectionType="";
	/**
	 * Result code returned to the main caller after a city pick; bank picks return 1009 instead.
	 */
	private final int searchResultCode = 1004;
	/**
	 * Rebuilt for each tracked event and handed to trackGaEvent with Category, Action and Label
	 * entries.
	 */
	HashMap<String, String> analyticsParams;
	/**
	 * Reassigned with different patterns inside the cutoff code, so its pattern is only known
	 * right after each assignment.
	 */
	SimpleDateFormat dateFormat;

    /**
     * Both the system back key and the back image route here, so the keyboard is hidden before the
     * normal back navigation.
     */
    @Override
	public void onBackPressed()
	{
		appUtils.hideKeyboard(this);
		super.onBackPressed();

	}
    /**
     * Toolbar home button: hides the keyboard and goes back through the superclass's back handling
     * directly. It then still passes the item on to super.onOptionsItemSelected.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		if(menuItem.getItemId() == android.R.id.home)
		{
			appUtils.hideKeyboard(this);
			super.onBackPressed();
		}
		return super.onOptionsItemSelected(menuItem);
	}



	/**
	 * Reads the bundled stations.json asset into memory and maps it with Gson onto
	 * AbStationsResponse. The buffer is sized from available(), filled by one read and decoded as
	 * UTF-8. Any exception, such as a missing asset, an I/O error or malformed JSON, is printed
	 * and null is returned.
	 */
	public AbStationsResponse loadStationsFromAssets(){
		try{
			InputStream raw = getApplicationContext().getAssets().open("stations.json");
			String jsonString = null;
			int size = raw.available();

			byte[] buffer = new byte[size];
			raw.read(buffer);
			raw.close();
			jsonString = new String(buffer, "UTF-8");
			Gson gson = new Gson();
			AbStationsResponse response = gson.fromJson(jsonString, AbStationsResponse.class);

			return response;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Loads stations off the main thread. Progress is shown first, the asset is parsed in
	 * doInBackground, and on the main thread the list is stored both in the shared instance and in
	 * this activity's stations. A null result leaves both untouched, so city picking stays
	 * inactive.
	 */
	class StationLoadTask extends AsyncTask<String, Integer, AbStationsResponse> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Any exception from showing progress is printed and ignored, so the background load
			// still starts.
			try {
				showProgress();
			}catch (Exception e){
				e.printStackTrace();
			}
		}

		@Override
		protected AbStationsResponse doInBackground(String... strings) {
			AbStationsResponse response = loadStationsFromAssets();
			return response;
		}



		@Override
		protected void onPostExecute(AbStationsResponse response) {
			super.onPostExecute(response);
			// Progress is hidden whether or not the load succeeded.
			hideProgress();
			if(response != null){
				AbhiBus.getSharedInstance().stations = response.getStationsList();
				stations = response.getStationsList();
			}
		}


	}

	@Override
	public void onResume() {
		super.onResume();
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any of the findViewById calls below, or they would return
		// null.
		setContentView(R.layout.fragment_rightnavigation);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		invalidateOptionsMenu();
        setSupportActionBar(toolbar);
		analyticsSent = false;

		sortOrder = getString(R.string.desc);
		searched = false;
		
		// Every list starts empty, so branches that do not replace a list, and the filter and
		// click code, see empty lists rather than null.
		serviceList = new ABServiceListResponse();
		serviceDetails = new ABServiceDetails();
		seatList = new ArrayList<String>();
		filteredStations = new ArrayList<String>();
		
		popularCities = new ArrayList<String>();
		searchedCities = new ArrayList<String>();
		boardingPoints = new ArrayList<ABBoardingOrDroppingInfo>();
		upcomingBoardingPoints = new ArrayList<ABBoardingOrDroppingInfo>();
		filteredBoardingPoints = new ArrayList<ABBoardingOrDroppingInfo>();
		droppingPoints = new ArrayList<ABBoardingOrDroppingInfo>();
		filteredDroppingPoints = new ArrayList<ABBoardingOrDroppingInfo>();
		passengerDetails = new ArrayList<ABPassengerInfo>();
		paymentCards = new ArrayList<ABPaymentCardType>();
		filteredPaymentCards = new ArrayList<ABPaymentCardType>();
		calendar = Calendar.getInstance();
		hour = "" + calendar.get(Calendar.HOUR_OF_DAY);
		minute = "" + calendar.get(Calendar.MINUTE);
		second = "" + calendar.get(Calendar.SECOND);
		year = "" + calendar.get(Calendar.YEAR);
		month = "" + (calendar.get(Calendar.MONTH) + 1);
		day = "" + calendar.get(Calendar.DAY_OF_MONTH);
		// For five past nine this gives a time part of 9:5; SimpleDateFormat still parses the
		// single-digit fields with the HH:mm pattern.
		currentDateTime = year + "-" + month + "-" + day + " " + hour + ":" + minute;
		invalidateOptionsMenu();
		cityListView = (ListView) findViewById(R.id.citylist_view);
		expandableCityListView = (ExpandableListView) findViewById(R.id.expandablecitylist_view);
		backwardImageView = (ImageView) findViewById(R.id.backwardImageView);
		busTypeMainLayout = (LinearLayout) findViewById(R.id.busTypeMainLayout);
		cityLayout = (RelativeLayout) findViewById(R.id.cityLayout);
		busTypeLayout = (LinearLayout) findViewById(R.id.busTypeLayout);
		popularCityLabel = (TextView) findViewById(R.id.popularcityTextView);
		ImageView backImageView = (ImageView) findViewById(R.id.backImageView);
		searchView = (SearchView) findViewById(R.id.searchView);
		appUtils = AppHelper.getInstance();
		// Hides any keyboard carried over from the previous screen before the search field is set
		// up.
		appUtils.hideKeyboard(this);


		backImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				appUtils.hideKeyboard(ABRightNavigationFragment.this);
				onBackPressed();
			}
		});

		// The SearchView's inner text field is found by its framework id name, since the widget
		// does not expose it directly; its typeface is then set to the app's light face.
		int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		TextView searchPlate = (TextView) searchView.findViewById(searchPlateId);
		searchPlate.setTypeface(appUtils.getLightTypeface());
		// Expanding the view and then clearing focus leaves the query field open but unfocused.
		searchView.onActionViewExpanded();
		searchView.clearFocus();
		// Sets TextView's private mCursorDrawableRes by reflection; when the field is absent or
		// inaccessible, the exception is swallowed and the default cursor remains.
		try {
			Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
			f.setAccessible(true);
			f.set(searchPlate,R.drawable.cursor); // use the app's cursor drawable for the search text
		}
		catch (Exception e) {}

		// All list setup depends on this bundle; without it no list is filled, and the hint and
		// listener code run on whatever callerTag already holds.
		searchBundle = getIntent().getBundleExtra("searchInfo");
		if(searchBundle != null)
		{
			callerTag = searchBundle.getString("TAG");
            searchData = (ABSearchData) searchBundle.getSerializable("Search");
			// City mode: the user is choosing a source or destination station for the main search
			// screen.
			if(callerTag.equalsIgnoreCase("ABMainFragment"))
			{
				selectionType = searchBundle.getString("type");
				stations = AbhiBus.getSharedInstance().stations;
				popularCities = searchBundle.getStringArrayList("popularCities");
				searchedCities = searchBundle.getStringArrayList("searchedCities");

				// With no stations in the shared instance, they are loaded in the background; the
				// lists show at once, but taps resolve to stations only after the task finishes.
				if(stations == null)
				{
					new StationLoadTask().execute();
				}

				{
					// The grouped list is the default city view: with recent searches it shows
					// recent then popular, both expanded; otherwise only popular.
					List<String> groupList = new ArrayList<String>();
					cityGroups = new HashMap<String, List<String>>();
					cityExpandableAdapter = new CityExpandableAdapter(getApplicationContext(), groupList, cityGroups);

					expandableCityListView.setAdapter(cityExpandableAdapter);

					if(searchedCities.size() > 0){
						cityGroups.clear();
						groupList.add(getString(R.string.recentlysearched));
						groupList.add(getString(R.string.popular_string));
						cityGroups.put(groupList.get(0), searchedCities);
						cityGroups.put(groupList.get(1), popularCities);
						cityExpandableAdapter.setChildren(cityGroups);
						expandableCityListView.expandGroup(0);
						expandableCityListView.expandGroup(1);
					}else{
						cityGroups.clear();
						groupList.add(getString(R.string.popular_string));
						cityGroups.put(groupList.get(0), popularCities);
						cityExpandableAdapter.setChildren(cityGroups);
						expandableCityListView.expandGroup(0);
					}

					cityExpandableAdapter.notifyDataSetChanged();
					// The flat list stays hidden until filterByQuery gets a query of at least two
					// characters.
					expandableCityListView.setVisibility(View.VISIBLE);
					cityListView.setVisibility(View.GONE);
				}


				// The flat adapter starts on popular cities and is later fed filteredStations by
				// filterByQuery.
				cityListAdapter = new CityAdapter(getApplicationContext(), R.layout.row_citylist, popularCities);
				cityListView.setAdapter(cityListAdapter);
				popularCityLabel.setVisibility(View.GONE);
				popularCityLabel.setText( getResources().getString(R.string.popular_string));
				
			}
			else if(callerTag.equalsIgnoreCase(ABSearchBusActivity.logTag))
			{
                // Bus search mode: the user picks a boarding point and then a dropping point for
                // the service in the bundle.
                serviceList = (ABServiceListResponse) searchBundle.getSerializable("ServiceList");
                serviceDetails = (ABServiceDetails) searchBundle.getSerializable("Service");
                seatDetails = (ABSeatListResponse) searchBundle.getSerializable("ServiceDetails");
                serviceNo = searchBundle.getString("ServiceNo");
                boardingPoints = (ArrayList<ABBoardingOrDroppingInfo>) serviceDetails.getBoardingInfoList();
                droppingPoints = (ArrayList<ABBoardingOrDroppingInfo>) serviceDetails.getDroppingInfoList();
                expandableCityListView.setVisibility(View.GONE);

				// Example: at 9:05 with an allowance of 30, the calendar moves to 9:35; a point at
				// 09:35 AM on the journey date is kept and one at 09:20 AM is left out. A null
				// allowance means the cutoff is now. An allowance that is not an integer throws
				// into the outer catch, which skips the loop and leaves no upcoming points.
				try{
					dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
					calendar.setTime(dateFormat.parse(currentDateTime));
					if(appUtils.getAllowBooking() != null)
					{
						calendar.add(Calendar.MINUTE, Integer.parseInt(appUtils.getAllowBooking()));
					}
					dateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm aa", Locale.US);

					// Formatting and parsing with the same pattern gives back the same instant at
					// minute precision, so the cutoff and place times are compared as whole
					// minutes.
					cutoffTime = dateFormat.parse(dateFormat.format(calendar.getTime()));

                // Each point's time is joined to the journey date and parsed first with a space
                // before the marker, e.g. "07:30 PM". On failure the inner catch retries without
                // the space, e.g. "07:30PM", and a point that fails both patterns is left out.
                for(int i = 0; i < boardingPoints.size(); i++)
                {

					try
					{
						calendar = Calendar.getInstance();
						dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm aa", Locale.US);
						calendar.setTime(dateFormat.parse(serviceDetails.getJourneyDate() + " " + boardingPoints.get(i).getPlaceTime()));
						placeTime = dateFormat.parse(dateFormat.format(calendar.getTime()));

					// The test keeps every point not before the cutoff, so a point exactly at the
					// cutoff minute is listed.
					if(placeTime.after(cutoffTime) || !placeTime.before(cutoffTime))
                    {
                        upcomingBoardingPoints.add(boardingPoints.get(i));
                    }
					}
					catch (Exception e)
					{
						e.printStackTrace();

						try
						{
							calendar = Calendar.getInstance();
							dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mmaa", Locale.US);
							calendar.setTime(dateFormat.parse(serviceDetails.getJourneyDate() + " " + boardingPoints.get(i).getPlaceTime()));
							placeTime = dateFormat.parse(dateFormat.format(calendar.getTime()));

							if(placeTime.after(cutoffTime)|| !placeTime.before(cutoffTime))
							{
								upcomingBoardingPoints.add(boardingPoints.get(i));
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}

					}
					
                }
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
                // Sorted by clock time only; see boardingTimeComparator for direction and ties.
                Collections.sort(upcomingBoardingPoints, boardingTimeComparator);
				boardingAdapter = new BoardingDroppingAdapter(getApplicationContext(), R.layout.row_boardngdropnglist, ABRightNavigationFragment.this, upcomingBoardingPoints);
				cityListView.setAdapter(boardingAdapter);
                // getPlaces is compared by reference to the activity's own lists, not by contents.
                // The same test recurs in the hint, close button, filter and click code, so any
                // list handed to the adapter must be one of these fields for those branches to
                // match.
                if(boardingAdapter.getPlaces() == upcomingBoardingPoints)
                {
                	boardingAdapter.setPlacesAndFilter(upcomingBoardingPoints, "", getString(R.string.boarding_promt));
                	popularCityLabel.setText(getResources().getString(R.string.selectBoardingPoint));
                }
                else if(boardingAdapter.getPlaces() == droppingPoints)
                {
                	boardingAdapter.setPlacesAndFilter(droppingPoints, "", getString(R.string.droping_promt));
                	popularCityLabel.setText(getResources().getString(R.string.selectDropingPoint));
                }
				boardingAdapter.notifyDataSetChanged();

			}
			else if(callerTag.equalsIgnoreCase("ABLayoutBusFragment"))
			{
                // Layout mode follows the bus search flow, but boarding points come from the seat
                // details, and fare, tax and base fare are carried for the passenger screen.
                serviceList = (ABServiceListResponse) searchBundle.getSerializable("ServiceList");
                seatList = (ArrayList<String>) searchBundle.getSerializable("SeatList");
                serviceDetails = (ABServiceDetails) searchBundle.getSerializable("Service");
                seatDetails = (ABSeatListResponse) searchBundle.getSerializable("ServiceDetails");
                serviceList = (ABServiceListResponse) searchBundle.getSerializable("ServiceList");
                serviceNo = searchBundle.getString("ServiceNo");
                fare = searchBundle.getString("fare");
                serviceTax = searchBundle.getString("ServiceTax");
                completeBaseFare = searchBundle.getString("completebasefare");
                boardingPoints = (ArrayList<ABBoardingOrDroppingInfo>) seatDetails.getBoardingPoints();
                droppingPoints = (ArrayList<ABBoardingOrDroppingInfo>) serviceDetails.getDroppingInfoList();
                expandableCityListView.setVisibility(View.GONE);

				try{
					// Same cutoff filtering and fallback time pattern as the bus search branch.
					dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
					calendar.setTime(dateFormat.parse(currentDateTime));
					if(appUtils.getAllowBooking() != null)
					{
						calendar.add(Calendar.MINUTE, Integer.parseInt(appUtils.getAllowBooking()));
					}
					dateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm aa", Locale.US);

					cutoffTime = dateFormat.parse(dateFormat.format(calendar.getTime()));
                for(int i = 0; i < boardingPoints.size(); i++)
                {

					try
					{
						calendar = Calendar.getInstance();
						dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm aa", Locale.US);
						calendar.setTime(dateFormat.parse(serviceDetails.getJourneyDate() + " " + boardingPoints.get(i).getPlaceTime()));
						placeTime = dateFormat.parse(dateFormat.format(calendar.getTime()));

					if(placeTime.after(cutoffTime) || !placeTime.before(cutoffTime))
                    {
                        upcomingBoardingPoints.add(boardingPoints.get(i));
                    }
					}
					catch (Exception e)
					{
						e.printStackTrace();

						try
						{
							calendar = Calendar.getInstance();
							dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mmaa", Locale.US);
							calendar.setTime(dateFormat.parse(serviceDetails.getJourneyDate() + " " + boardingPoints.get(i).getPlaceTime()));
							placeTime = dateFormat.parse(dateFormat.format(calendar.getTime()));

							if(placeTime.after(cutoffTime)|| !placeTime.before(cutoffTime))
							{
								upcomingBoardingPoints.add(boardingPoints.get(i));
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}

					}

                }
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
                // Sorted like the bus search branch so the earliest departure is listed first
                // under the default sort order.
                Collections.sort(upcomingBoardingPoints, boardingTimeComparator);
				boardingAdapter = new BoardingDroppingAdapter(getApplicationContext(), R.layout.row_boardngdropnglist, ABRightNavigationFragment.this, upcomingBoardingPoints);
				cityListView.setAdapter(boardingAdapter);
                if(boardingAdapter.getPlaces() == upcomingBoardingPoints)
                {
                	boardingAdapter.setPlacesAndFilter(upcomingBoardingPoints, "", getString(R.string.boarding_promt));
                	popularCityLabel.setText(getResources().getString(R.string.selectBoardingPoint));
                }
                else if(boardingAdapter.getPlaces() == droppingPoints)
                {
                	boardingAdapter.setPlacesAndFilter(droppingPoints, "", getString(R.string.droping_promt));
                	popularCityLabel.setText(getResources().getString(R.string.selectDropingPoint));
                }
				boardingAdapter.notifyDataSetChanged();

			}
			else if(callerTag.equalsIgnoreCase("ABFinalPaymentFragment") || callerTag.equalsIgnoreCase("ABPaymentFragmentAddMoney"))
			{
                // Payment mode: the user picks a net-banking bank, and the payment payload is
                // carried back with the choice.
                searchData = (ABSearchData) searchBundle.getSerializable("Search");
                serviceDetails = (ABServiceDetails) searchBundle.getSerializable("Service");
                seatDetails = (ABSeatListResponse) searchBundle.getSerializable("ServiceDetails");
                seatList = (ArrayList<String>) searchBundle.getSerializable("SeatList");
                fare = searchBundle.getString("fare");
                passengerDetails = (ArrayList<ABPassengerInfo>) searchBundle.getSerializable("PassengerDetailsList");
                popularBanks = (ArrayList<ABPaymentCardType>) searchBundle.getSerializable("popularNetBanking");
                // The payment screen leaves the key out when it has no popular bank.
                if (popularBanks == null) {
                    popularBanks = new ArrayList<ABPaymentCardType>();
                }
                // Banks come from stored payment card records whose type column equals the
                // net-banking string resource.
                paymentCards = (ArrayList<ABPaymentCardType>) ABPaymentCardType.find(ABPaymentCardType.class, "type = ?", getString(R.string.netbanking));
                if(callerTag.equalsIgnoreCase("ABPaymentFragmentAddMoney")){
					// Only the add-money caller falls back to the bundle's netbankinglist, and
					// only when the stored lookup returned a non-null empty list.
					if(paymentCards!=null && paymentCards.size()==0)
					paymentCards = (ArrayList<ABPaymentCardType>)  searchBundle.getSerializable("netbankinglist");
				}
                popularCityLabel.setText( getResources().getString(R.string.selectyourBank));
				{
					// Bank groups mirror the city groups: popular banks then other banks when
					// popular banks exist, otherwise one group of all stored banks.
					List<String> groupList = new ArrayList<String>();
					bankGroups = new HashMap<>();
					bankExpandableAdapter = new PaymentCardTypeExpandableAdapter(getApplicationContext(), groupList, bankGroups);

					expandableCityListView.setAdapter(bankExpandableAdapter);

					if(popularBanks.size() > 0){
						bankGroups.clear();
						groupList.add(getString(R.string.popular_bank));
						groupList.add(getString(R.string.other_bank));
						bankGroups.put(groupList.get(0), popularBanks);
						bankGroups.put(groupList.get(1), paymentCards);
						bankExpandableAdapter.setData(bankGroups,"");
						expandableCityListView.expandGroup(0);
						expandableCityListView.expandGroup(1);
					}else{
						bankGroups.clear();
						groupList.add(getString(R.string.other_bank));
						bankGroups.put(groupList.get(0), paymentCards);
						bankExpandableAdapter.setData(bankGroups,"");
						expandableCityListView.expandGroup(0);
					}

					bankExpandableAdapter.notifyDataSetChanged();
					expandableCityListView.setVisibility(View.VISIBLE);
					cityListView.setVisibility(View.GONE);
				}

				// The flat bank adapter backs search results and stays hidden until a query of at
				// least two characters.
				paymentCardAdapter = new PaymentCardTypeAdapter(getApplicationContext(), R.layout.row_monthlist, paymentCards);
				cityListView.setAdapter(paymentCardAdapter);
				popularCityLabel.setVisibility(View.GONE);
			}
		}
        // Sets the initial hint for the mode; for the city mode a selectionType matching neither
        // string keeps the default hint.
        if(callerTag.equalsIgnoreCase("ABMainFragment"))
        {
            if(selectionType.equalsIgnoreCase(getString(R.string.source)))
            {
                searchView.setQueryHint(getResources().getString(R.string.source_promt));
            }
            else if(selectionType.equalsIgnoreCase(getString(R.string.destination)))
            {
                searchView.setQueryHint(getResources().getString(R.string.destination_prompt));
            }
        }
        else if(callerTag.equalsIgnoreCase(ABSearchBusActivity.logTag))
        {
            // The hint follows the phase the adapter is in, which right after onCreate is the
            // boarding phase.
            if(boardingAdapter.getPlaces() == upcomingBoardingPoints)
            {
                searchView.setQueryHint(getResources().getString(R.string.boardingpoint));
            }
            else if(boardingAdapter.getPlaces() == droppingPoints)
            {
                searchView.setQueryHint(getResources().getString(R.string.dropingpoint));
            }
        }
		else if(callerTag.equalsIgnoreCase("ABLayoutBusFragment"))
		{
			if(boardingAdapter.getPlaces() == upcomingBoardingPoints)
			{
				searchView.setQueryHint(getResources().getString(R.string.boardingpoint));
			}
			else if(boardingAdapter.getPlaces() == droppingPoints)
			{
				searchView.setQueryHint(getResources().getString(R.string.dropingpoint));
			}
		}
        else if(callerTag.equalsIgnoreCase("ABFinalPaymentFragment") || callerTag.equalsIgnoreCase("ABPaymentFragmentAddMoney"))
        {
            searchView.setQueryHint(getResources().getString(R.string.searchyourBank));
        }

        // listening to search query text change
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                appUtils.hideKeyboard(ABRightNavigationFragment.this);
                searchView.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
            	// An emptied query only clears the ListView's text filter; the lists stay as the
            	// last filterByQuery call left them until the close button restores them.
            	if(TextUtils.isEmpty(query))
            	{
            		cityListView.clearTextFilter();
            	}
            	else
            	{
            		filterByQuery(query);   
            	}

                return false;
            }
        });

        // Found by framework id name like the text field. Setting this listener replaces the
        // button's default behaviour, so the handler clears the query itself and restores the
        // unfiltered view for the current mode.
        int closeButtonId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButton = (ImageView) searchView.findViewById(closeButtonId);

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	
				searchView.clearFocus();
                searchView.setQuery("", false);
            	if(callerTag.equalsIgnoreCase("ABMainFragment"))
                {
                    if(selectionType.equalsIgnoreCase(getString(R.string.source)))
                    {
                        searchView.setQueryHint(getResources().getString(R.string.source_promt));
                    }
                    else if(selectionType.equalsIgnoreCase(getString(R.string.destination)))
                    {
                        searchView.setQueryHint(getResources().getString(R.string.destination_prompt));
                    }
                }
                else if(callerTag.equalsIgnoreCase(ABSearchBusActivity.logTag))
                {
                    if(boardingAdapter.getPlaces() == upcomingBoardingPoints)
                    {
                        searchView.setQueryHint(getResources().getString(R.string.boardingpoint));
                    }
                    else if(boardingAdapter.getPlaces() == droppingPoints)
                    {
                        searchView.setQueryHint(getResources().getString(R.string.dropingpoint));
                    }
                }
				else if(callerTag.equalsIgnoreCase("ABLayoutBusFragment"))
				{
					if(boardingAdapter.getPlaces() == upcomingBoardingPoints)
					{
						searchView.setQueryHint(getResources().getString(R.string.boardingpoint));
					}
					else if(boardingAdapter.getPlaces() == droppingPoints)
					{
						searchView.setQueryHint(getResources().getString(R.string.dropingpoint));
					}
				}
                else if(callerTag.equalsIgnoreCase("ABFinalPaymentFragment") || callerTag.equalsIgnoreCase("ABPaymentFragmentAddMoney"))
                {
                    searchView.setQueryHint(getResources().getString(R.string.searchyourBank));
                }
                // City and bank modes go back to the grouped lists; boarding and dropping modes
                // put the full list for the current phase back into the adapter.
                if(callerTag.equalsIgnoreCase("ABMainFragment"))
                {
                	expandableCityListView.setVisibility(View.VISIBLE);
					cityListView.setVisibility(View.GONE);
					popularCityLabel.setVisibility(View.GONE);
                }
                else if(callerTag.equalsIgnoreCase(ABSearchBusActivity.logTag))
                {
                	// The filtered list counts as the boarding phase too, so a cleared search in
                	// that phase returns to all upcoming boarding points.
                	if(boardingAdapter.getPlaces() == upcomingBoardingPoints || boardingAdapter.getPlaces() == filteredBoardingPoints)
                	{
                		boardingAdapter.setPlacesAndFilter(upcomingBoardingPoints, "", getString(R.string.boarding_promt));
                		boardingAdapter.notifyDataSetChanged();
                	}
                	else if(boardingAdapter.getPlaces() == droppingPoints || boardingAdapter.getPlaces() == filteredDroppingPoints)
                	{
                		boardingAdapter.setPlacesAndFilter(droppingPoints, "", getString(R.string.droping_promt));
                		boardingAdapter.notifyDataSetChanged();
                	}
                }
				else if(callerTag.equalsIgnoreCase("ABLayoutBusFragment"))
				{
					if(boardingAdapter.getPlaces() == upcomingBoardingPoints || boardingAdapter.getPlaces() == filteredBoardingPoints)
					{
						boardingAdapter.setPlacesAndFilter(upcomingBoardingPoints, "", getString(R.string.boarding_promt));
						boardingAdapter.notifyDataSetChanged();
					}
					else if(boardingAdapter.getPlaces() == droppingPoints || boardingAdapter.getPlaces() == filteredDroppingPoints)
					{
						boardingAdapter.setPlacesAndFilter(droppingPoints, "", getString(R.string.droping_promt));
						boardingAdapter.notifyDataSetChanged();
					}
				}
                else if(callerTag.equalsIgnoreCase("ABFinalPaymentFragment") || callerTag.equalsIgnoreCase("ABPaymentFragmentAddMoney"))
                {
                    expandableCityListView.setVisibility(View.VISIBLE);
                    cityListView.setVisibility(View.GONE);
                    popularCityLabel.setVisibility(View.GONE);
                }
            }
        });

		// Enables the ListView's own text filtering, which clearTextFilter in the query listener
		// resets.
		cityListView.setTextFilterEnabled(true);

		popularCityLabel.setTypeface(appUtils.getRegularTypeface());

        // Returning true consumes group clicks, so the groups expanded in onCreate cannot be
        // collapsed.
        expandableCityListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
			{
				return true;
			}
		});


		expandableCityListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {


			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

				// The tapped child is resolved to an index in stations by case-insensitive name.
				// With an active query and matches, childPosition indexes filteredStations;
				// otherwise the group decides whether it indexes searchedCities or popularCities.
				// If no name matches, position stays 0 and the first station is chosen.
				if (callerTag.equalsIgnoreCase("ABMainFragment")) {
					if (stations != null) {
						int position = 0;
						for (int index = 0; index < stations.size(); index++) {
							if (searchView.getQuery().length() != 0 && filteredStations.size() != 0) {
								if ((filteredStations.size() != 0 && filteredStations != null) && stations.get(index).getStationName().equalsIgnoreCase(filteredStations.get(childPosition))) {
									position = index;
									break;
								}
							} else {
								if (searchedCities.size() == 0) {
									if (groupPosition == 0 && stations.get(index).getStationName().equalsIgnoreCase(popularCities.get(childPosition))) {
										position = index;
										break;
									}
								} else {
									if (groupPosition == 0 && stations.get(index).getStationName().equalsIgnoreCase(searchedCities.get(childPosition))) {
										position = index;
										break;
									} else if (groupPosition == 1 && stations.get(index).getStationName().equalsIgnoreCase(popularCities.get(childPosition))) {
										position = index;
										break;
									}
								}
							}
						}

						if (stations.size() != 0) {
							appUtils.hideKeyboard(ABRightNavigationFragment.this);

							if (position >= 0) {
								// The chosen station's id and name go into either the source or
								// the destination fields of searchData, depending on what the main
								// screen asked for.
								if (selectionType.equalsIgnoreCase(getString(R.string.source))) {
									sourceId = String.valueOf(stations.get(position).getStationId());
									sourceName = stations.get(position).getStationName();
									searchData.setSourcename(sourceName);
									searchData.setSourceid(sourceId);
								} else if (selectionType.equalsIgnoreCase(getString(R.string.destination))) {
									destinationId = String.valueOf(stations.get(position).getStationId());
									destinationName = stations.get(position).getStationName();
									searchData.setDestinationname(destinationName);
									searchData.setDestinationid(destinationId);
								}
								// After the pick, the selection state and query are cleared, and
								// only searchData goes back under searchInfo with
								// searchResultCode.
								selectionType = "";
								filteredStations.clear();
								searchView.setQuery("", true);
								searchBundle = new Bundle();
								searchBundle.putSerializable("Search", searchData);

								Intent result = new Intent();
								result.putExtra("searchInfo", searchBundle);
								setResult(ABRightNavigationFragment.this.searchResultCode, result);
								finish();
							}
						}
					}
				}
				else if (callerTag.equalsIgnoreCase("ABFinalPaymentFragment") || callerTag.equalsIgnoreCase("ABPaymentFragmentAddMoney"))
				{
					if(paymentCards != null)
					{
						// If no card name matches, position stays 0 and the first card in
						// paymentCards is returned.
						int position = 0;
						for(int index = 0; index < paymentCards.size(); index++)
						{
							if(searchView.getQuery().length() != 0 && filteredPaymentCards.size() != 0)
							{
								if((filteredPaymentCards.size() != 0 && filteredPaymentCards != null) && (paymentCards.get(index).getPayTypeName().equalsIgnoreCase(filteredPaymentCards.get(childPosition).getPayTypeName())))
								{
									position = index;
									break;
								}
							}
							else
							{
								// With popular banks, group 0 children index popularBanks and group 1
								// children index paymentCards; without them, group 0 indexes
								// paymentCards. Both are resolved to the first card in
								// paymentCards with the same name.
								if(groupPosition == 0 && popularBanks.size() > 0 && paymentCards.get(index).getPayTypeName().equalsIgnoreCase(popularBanks.get(childPosition).getPayTypeName()))
								{
									position = index;
									break;
								}
								else if((groupPosition == 1 || popularBanks.size() == 0) && paymentCards.get(index).getPayTypeName().equalsIgnoreCase(paymentCards.get(childPosition).getPayTypeName()))
								{
									position = index;
									break;
								}
							}
						}

						if(paymentCards.size() != 0)
						{
							filteredPaymentCards.clear();
							searchView.setQuery("", true);
							selectedBank = new ABPaymentCardType();
							selectedBank = paymentCards.get(position);
							// The result bundle carries the payment payload read in onCreate plus
							// selectedBank, with its tag entry set to this class's name.
							searchBundle = new Bundle();
							searchBundle.putSerializable("Search", searchData);
							searchBundle.putSerializable("Service", serviceDetails);
							searchBundle.putSerializable("SeatList", seatList);
							searchBundle.putSerializable("fare", fare);
							searchBundle.putString("tag", "ABRightNavigationFragment");
							searchBundle.putSerializable("PassengerDetailsList", passengerDetails);
							searchBundle.putSerializable("ServiceDetails", seatDetails);
							searchBundle.putSerializable("selectedBank", selectedBank);

							// The intent names the calling screen's class and is returned with
							// result code 1009 before this activity finishes.
							Intent resultIntent = null;
							if(callerTag.equalsIgnoreCase("ABFinalPaymentFragment"))
							{
								resultIntent = new Intent(ABRightNavigationFragment.this, ABFinalPaymentFragment.class);
							}
							else if(callerTag.equalsIgnoreCase("ABPaymentFragmentAddMoney"))
							{
								resultIntent = new Intent(ABRightNavigationFragment.this, ABPaymentFragmentAddMoney.class);
							}

							if(resultIntent != null)
							{
								resultIntent.putExtra("searchInfo", searchBundle);
								setResult(1009, resultIntent);
								finish();
							}
						}
					}
				}
				// Returning false leaves the child click unconsumed after any result has been set.
				return false;
			}
		});

        // The flat list serves every mode: searched cities, the boarding and dropping lists, and
        // searched banks.
        cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				if(callerTag.equalsIgnoreCase("ABMainFragment"))
				{
					if(stations != null)
					{
						// With a query, position indexes filteredStations; without one,
						// popularCities. Example: with popular cities A and B, tapping row 1 stops
						// the loop at the station named B, while an unknown name runs the index to
						// stations.size().
						int index;
						for(index = 0; index < stations.size(); index++)
						{
							if(searchView.getQuery().length() != 0)
							{
								if((filteredStations.size() != 0 && filteredStations != null) && stations.get(index).getStationName().equalsIgnoreCase(filteredStations.get(position)))
								{
									break;
								}
							}
							else
							{
								if(stations.get(index).getStationName().equalsIgnoreCase(popularCities.get(position)))
								{
									break;
								}
							}
						}
						// no match falls back to the first station
						if(index >= stations.size())
						{
							index = 0;
						}

						if(stations.size() != 0)
						{
							appUtils.hideKeyboard(ABRightNavigationFragment.this);

							if(index >= 0)
							{
								if(selectionType.equalsIgnoreCase(getString(R.string.source))) {
                                    sourceId = String.valueOf(stations.get(index).getStationId());
                                    sourceName = stations.get(index).getStationName();
                                    searchData.setSourcename(sourceName);
                                    searchData.setSourceid(sourceId);
                                }
                                else if(selectionType.equalsIgnoreCase(getString(R.string.destination)))
                                {
                                    destinationId = String.valueOf(stations.get(index).getStationId());
                                    destinationName = stations.get(index).getStationName();
                                    searchData.setDestinationname(destinationName);
                                    searchData.setDestinationid(destinationId);
                                }
                                selectionType = "";
								filteredStations.clear();
								searchView.setQuery("", true);
								searchBundle = new Bundle();
								searchBundle.putSerializable("Search", searchData);

								Intent result = new Intent();
								result.putExtra("searchInfo", searchBundle);
								setResult(ABRightNavigationFragment.this.searchResultCode, result);
								finish();
							}
						}
					}
				}
				else if(callerTag.equalsIgnoreCase(ABSearchBusActivity.logTag))
				{
					// Boarding phase, whether the adapter shows all upcoming points or a filtered
					// subset of them.
					if(boardingAdapter.getPlaces() == upcomingBoardingPoints || boardingAdapter.getPlaces() == filteredBoardingPoints)
					{
						int index;
						// Example: a two-letter query leaves filteredBoardingPoints empty, so each
						// pass records the tapped position and the loop runs out, and that row is
						// used directly in upcomingBoardingPoints, the list the adapter was
						// showing. With a longer query that has matches, the first upcoming point
						// whose name equals the tapped point's name is taken.
						int fallbackIndex = 0;
						for(index = 0; index < upcomingBoardingPoints.size(); index++)
						{
							if(searchView.getQuery().length() != 0 && (filteredBoardingPoints.size() != 0 && filteredBoardingPoints != null))
							{
								if(upcomingBoardingPoints.get(index).getPlaceName().equalsIgnoreCase(filteredBoardingPoints.get(position).getPlaceName()))
								{
									break;
								}
							}
							else
							{
								// without a search the clicked row is the point itself
								fallbackIndex = position;
							}
						}
						if(index >= upcomingBoardingPoints.size())
						{
							index = fallbackIndex;
						}
						
						// searchData is updated before the event so sendSelectionEvent reports the
						// new boarding location.
						searchData.setBoardingmapid(upcomingBoardingPoints.get(index).getPlaceId());
						searchData.setBoardingname(upcomingBoardingPoints.get(index).getPlaceName());
						searchData.setBoardingTime(upcomingBoardingPoints.get(index).getPlaceTime());

						sendSelectionEvent(searchData, getString(R.string.boardingpoint));
						analyticsParams = new HashMap<String, String>();
						analyticsParams.put("Category", "Bus_Search-Apsrtc");
						analyticsParams.put("Action", "Bus_Search-Apsrtc-Boardingpoint");
						analyticsParams.put("Label", "Users select their boarding point for apsrtc");

						appUtils.trackGaEvent("Boarding Point", analyticsParams);

						// With dropping points, the adapter moves to the dropping phase in place
						// with a slide-in animation. Without them, the destination's id and name
						// fill the dropping fields and the flow goes straight to the seat layout
						// screen.
						if(droppingPoints != null)
						{
							if(droppingPoints.size() > 0)
							{
								boardingAdapter.setPlacesAndFilter(droppingPoints, "", getString(R.string.droping_promt));
								popularCityLabel.setText(getResources().getString(R.string.selectDropingPoint));
								// Clears the boarding query so the dropping list opens unfiltered.
								searchView.setQuery("", true);
								searchView.setQueryHint(getResources().getString(R.string.dropingpoint));
								boardingAdapter.notifyDataSetChanged();

								cityListView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right));
								
							}
							else
							{
								searchData.setDropingmapid(searchData.getDestinationid());
								searchData.setDropingname(searchData.getDestinationname());
								
								sendSelectionEvent(searchData, getString(R.string.dropingpoint));
								analyticsParams = new HashMap<String, String>();
								analyticsParams.put("Category", "Bus_Search-Apsrtc");
								analyticsParams.put("Action", "Bus_Search-Apsrtc-Droppingpoint");
								analyticsParams.put("Label", "Users select their dropping point for apsrtc");

								appUtils.trackGaEvent("Droping Point", analyticsParams);
									
								// The seat layout screen gets the service, seat details and
								// updated searchData; this activity then finishes, so it is not
								// left on the back stack.
								searchBundle = new Bundle();
				                searchBundle.putSerializable("ServiceDetails", seatDetails);
				                searchBundle.putSerializable("ServiceList", serviceList);
				                searchBundle.putSerializable("Search", searchData);
				                searchBundle.putString("ServiceNo", serviceNo);
				                searchBundle.putSerializable("Service", serviceDetails);
				                
				                Intent busIntent = new Intent(ABRightNavigationFragment.this, ABLayoutBusFragment.class);
				                busIntent.putExtra("searchInfo", searchBundle);
				                startActivity(busIntent);
								finish();
							}
						}
					}
					else if(boardingAdapter.getPlaces() == droppingPoints || boardingAdapter.getPlaces() == filteredDroppingPoints)
					{
						int index;
						int fallbackIndex = 0;
						for(index = 0; index < droppingPoints.size(); index++)
						{
							if(searchView.getQuery().length() != 0 && (filteredDroppingPoints.size() != 0 && filteredDroppingPoints != null))
							{
								if(droppingPoints.get(index).getPlaceName().equalsIgnoreCase(filteredDroppingPoints.get(position).getPlaceName()))
								{
									break;
								}
							}
							else
							{
								fallbackIndex = position;
							}
						}
						if(index >= droppingPoints.size())
						{
							index = fallbackIndex;
						}
						
						
						// The dropping point's time is stored as the end time, which
						// sendSelectionEvent reports as the event's Time.
						searchData.setDropingmapid(droppingPoints.get(index).getPlaceId());
						searchData.setDropingname(droppingPoints.get(index).getPlaceName());
						searchData.setEndTime(droppingPoints.get(index).getPlaceTime());
						
						sendSelectionEvent(searchData, getString(R.string.dropingpoint));
						analyticsParams = new HashMap<String, String>();
						analyticsParams.put("Category", "Bus_Search-Apsrtc");
						analyticsParams.put("Action", "Bus_Search-Apsrtc-Droppingpoint");
						analyticsParams.put("Label", "Users select their dropping point for apsrtc");

						appUtils.trackGaEvent("Droping Point", analyticsParams);
							
						searchBundle = new Bundle();
		                searchBundle.putSerializable("ServiceDetails", seatDetails);
		                searchBundle.putSerializable("ServiceList", serviceList);
		                searchBundle.putSerializable("Search", searchData);
		                searchBundle.putString("ServiceNo", serviceNo);
		                searchBundle.putSerializable("Service", serviceDetails);
		                
		                Intent busIntent = new Intent(ABRightNavigationFragment.this, ABLayoutBusFragment.class);
		                busIntent.putExtra("searchInfo", searchBundle);
		                startActivity(busIntent);
						finish();
					}
				}
				else if(callerTag.equalsIgnoreCase("ABLayoutBusFragment"))
				{
					// Layout mode follows the same two-phase flow, but analytics are tracked
					// before the selection event, and a finished selection goes to the passenger
					// information screen.
					if(boardingAdapter.getPlaces() == upcomingBoardingPoints || boardingAdapter.getPlaces() == filteredBoardingPoints)
					{
						int index;
						int fallbackIndex = 0;
						for(index = 0; index < upcomingBoardingPoints.size(); index++)
						{
							if(searchView.getQuery().length() != 0 && (filteredBoardingPoints.size() != 0 && filteredBoardingPoints != null))
							{
								if(upcomingBoardingPoints.get(index).getPlaceName().equalsIgnoreCase(filteredBoardingPoints.get(position).getPlaceName()))
								{
									break;
								}
							}
							else
							{
								fallbackIndex = position;
							}
						}
						if(index >= upcomingBoardingPoints.size())
						{
							index = fallbackIndex;
						}
						
						searchData.setBoardingmapid(upcomingBoardingPoints.get(index).getPlaceId());
						searchData.setBoardingname(upcomingBoardingPoints.get(index).getPlaceName());
						searchData.setBoardingTime(upcomingBoardingPoints.get(index).getPlaceTime());
						analyticsParams = new HashMap<String, String>();
						analyticsParams.put("Category", "Bus_Search-PrivateOperator-Boardingpoint");
						analyticsParams.put("Action", "Bus_Search-Private-Boardingpoint-Select");
						analyticsParams.put("Label", "Users select their boarding point for private operator");

						appUtils.trackGaEvent("Boarding Point", analyticsParams);
						
						sendSelectionEvent(searchData, getString(R.string.boardingpoint));

						if(droppingPoints != null && droppingPoints.size() > 0)
						{
							boardingAdapter.setPlacesAndFilter(droppingPoints, "", getString(R.string.droping_promt));
							popularCityLabel.setText(getResources().getString(R.string.selectDropingPoint));
							searchView.setQuery("", true);
							searchView.setQueryHint(getResources().getString(R.string.dropingpoint));
							boardingAdapter.notifyDataSetChanged();

							cityListView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right));
							
						}
						else
						{
							// With no dropping points, the destination fills the dropping fields,
							// just as in the bus search flow.
							searchData.setDropingmapid(searchData.getDestinationid());
							searchData.setDropingname(searchData.getDestinationname());
							
							sendSelectionEvent(searchData, getString(R.string.dropingpoint));
							
							analyticsParams = new HashMap<String, String>();
							analyticsParams.put("Category", "Bus_Search-PrivateOperator-Droppingpoint");
							analyticsParams.put("Action", "Bus_Search-Private-Droppingpoint-Select");
							analyticsParams.put("Label", "Users select their dropping point for private operator");

							appUtils.trackGaEvent("Droping Point", analyticsParams);
							
							// The passenger screen also needs seat numbers, tax, fare and base
							// fare, which came into onCreate from the layout caller.
							searchBundle = new Bundle();
			                searchBundle.putSerializable("ServiceList", serviceList);
			                searchBundle.putSerializable("Search", searchData);
			                searchBundle.putString("ServiceNo", serviceNo);
			                searchBundle.putSerializable("Service", serviceDetails);
			                searchBundle.putSerializable("ServiceDetails", seatDetails);
			                searchBundle.putSerializable("SeatList", seatList);
			                searchBundle.putString("ServiceTax", serviceTax);
			                searchBundle.putSerializable("fare", fare);
			                searchBundle.putSerializable("completebasefare", completeBaseFare);
			                
			                Intent passengerInfoIntent = new Intent(ABRightNavigationFragment.this, ABPassengerInfoFragment.class);
			                passengerInfoIntent.putExtra("searchInfo", searchBundle);
			                startActivity(passengerInfoIntent);
							finish();
						}
					}
					else if(boardingAdapter.getPlaces() == droppingPoints || boardingAdapter.getPlaces() == filteredDroppingPoints)
					{
						int index;
						int fallbackIndex = 0;
						for(index = 0; index < droppingPoints.size(); index++)
						{
							if(searchView.getQuery().length() != 0 && (filteredDroppingPoints.size() != 0 && filteredDroppingPoints != null))
							{
								if(droppingPoints.get(index).getPlaceName().equalsIgnoreCase(filteredDroppingPoints.get(position).getPlaceName()))
								{
									break;
								}
							}
							else
							{
								fallbackIndex = position;
							}
						}
						if(index >= droppingPoints.size())
						{
							index = fallbackIndex;
						}
						
						searchData.setDropingmapid(droppingPoints.get(index).getPlaceId());
						searchData.setDropingname(droppingPoints.get(index).getPlaceName());
						searchData.setEndTime(droppingPoints.get(index).getPlaceTime());
						
						sendSelectionEvent(searchData, getString(R.string.dropingpoint));
						analyticsParams = new HashMap<String, String>();
						analyticsParams.put("Category", "Bus_Search-PrivateOperator-Droppingpoint");
						analyticsParams.put("Action", "Bus_Search-Private-Droppingpoint-Select");
						analyticsParams.put("Label", "Users select their dropping point for private operator");
						appUtils.trackGaEvent("Droping Point", analyticsParams);

						searchBundle = new Bundle();
		                searchBundle.putSerializable("ServiceList", serviceList);
		                searchBundle.putSerializable("Search", searchData);
		                searchBundle.putString("ServiceNo", serviceNo);
		                searchBundle.putSerializable("Service", serviceDetails);
		                searchBundle.putSerializable("ServiceDetails", seatDetails);
		                searchBundle.putSerializable("SeatList", seatList);
		                searchBundle.putString("ServiceTax", serviceTax);
		                searchBundle.putSerializable("fare", fare);
		                searchBundle.putSerializable("completebasefare", completeBaseFare);
		                
		                Intent passengerInfoIntent = new Intent(ABRightNavigationFragment.this, ABPassengerInfoFragment.class);
		                passengerInfoIntent.putExtra("searchInfo", searchBundle);
		                startActivity(passengerInfoIntent);
						finish();
					}
				}
				else if(callerTag.equalsIgnoreCase("ABFinalPaymentFragment") || callerTag.equalsIgnoreCase("ABPaymentFragmentAddMoney"))
				{
					// With a query that has matches, position indexes filteredPaymentCards and is
					// matched back by name; otherwise it indexes paymentCards directly, and the
					// card is returned as in the child click handler.
					int index;
					int fallbackIndex = 0;
					for(index = 0; index < paymentCards.size(); index++)
					{
						if(searchView.getQuery().length() != 0 && (filteredPaymentCards.size() != 0 && filteredPaymentCards != null))
						{
							if(paymentCards.get(index).getPayTypeName().equalsIgnoreCase(filteredPaymentCards.get(position).getPayTypeName()))
							{
								break;
							}
						}
						else
						{
							fallbackIndex = position;
						}
					}
					if(index >= paymentCards.size())
					{
						index = fallbackIndex;
					}

					if(paymentCards.size() != 0)
					{
						if(index >= 0)
						{
							filteredPaymentCards.clear();
							searchView.setQuery("", true);
							selectedBank = new ABPaymentCardType();
							selectedBank = paymentCards.get(index);
							searchBundle = new Bundle();
							searchBundle.putSerializable("Search", searchData);
							searchBundle.putSerializable("Service", serviceDetails);
							searchBundle.putSerializable("SeatList", seatList);
							searchBundle.putSerializable("fare", fare);
							searchBundle.putString("tag", "ABRightNavigationFragment");
							searchBundle.putSerializable("PassengerDetailsList", passengerDetails);
							searchBundle.putSerializable("ServiceDetails", seatDetails);
							searchBundle.putSerializable("selectedBank", selectedBank);
							Intent resultIntent = null;
							if(callerTag.equalsIgnoreCase("ABFinalPaymentFragment"))
							{
								resultIntent = new Intent(ABRightNavigationFragment.this, ABFinalPaymentFragment.class);
							}
							else if(callerTag.equalsIgnoreCase("ABPaymentFragmentAddMoney"))
							{
								resultIntent = new Intent(ABRightNavigationFragment.this, ABPaymentFragmentAddMoney.class);
							}

							if(resultIntent != null)
							{
								resultIntent.putExtra("searchInfo", searchBundle);
								setResult(1009, resultIntent);
								finish();
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Rebuilds the filtered list for the current mode by case-insensitive prefix match and points
	 * the visible list at it. Cities and banks need at least two characters, and a single
	 * character shows the grouped lists again. Boarding points need three, and shorter text shows
	 * all upcoming points. Dropping points filter from the first character. Example: "ma" lists
	 * every station whose lower-cased name starts with "ma".
	 */
	void filterByQuery(String text)
	{
		int index;
		// Set before any branch, so the next selection event reports Searched YES even when no
		// list changed.
		searched = true;
		if(callerTag.equalsIgnoreCase("ABMainFragment"))
		{
			if(filteredStations != null)
			{
				popularCityLabel.setVisibility(View.GONE);
				filteredStations.clear();

				if(stations != null)
				{
					if((!text.toString().equals(" ") && !(text.length() <= 1)) && (filteredStations != null))
					{
						for (index = 0; index < stations.size(); index++) {
							if (stations.get(index).getStationName() != null && stations.get(index).getStationName().toLowerCase().startsWith(text.toLowerCase())) {
								filteredStations.add(stations.get(index).getStationName());
							}
						}

                        // Each call replaces the adapter's data with the newly built matches and
                        // the query, then swaps the grouped view for the flat one.
                        cityListAdapter.setData(filteredStations, text);
                        cityListAdapter.notifyDataSetChanged();
						expandableCityListView.setVisibility(View.GONE);
						cityListView.setVisibility(View.VISIBLE);
                    }
					else
					{
						expandableCityListView.setVisibility(View.VISIBLE);
						cityListView.setVisibility(View.GONE);
						popularCityLabel.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(callerTag.equalsIgnoreCase(ABSearchBusActivity.logTag))
		{
			// All three must exist; in other modes the boarding adapter is never created.
			if(upcomingBoardingPoints != null && droppingPoints != null && boardingAdapter != null)
			{
				if(boardingAdapter.getPlaces() == upcomingBoardingPoints || boardingAdapter.getPlaces() == filteredBoardingPoints)
				{
					filteredBoardingPoints.clear();

					// Boarding search starts at three characters; filteredBoardingPoints is
					// already cleared, so shorter text falls to the full list.
					if((!text.toString().equals("") && filteredBoardingPoints != null) && !(text.length() <= 2))
					{
						for (index = 0; index < upcomingBoardingPoints.size(); index++)
						{
							if(upcomingBoardingPoints.get(index).getPlaceName() != null && upcomingBoardingPoints.get(index).getPlaceName().toLowerCase().startsWith(text.toLowerCase()))
							{
								filteredBoardingPoints.add(upcomingBoardingPoints.get(index));
							}
						}
						
						boardingAdapter.setPlacesAndFilter(filteredBoardingPoints, text, getString(R.string.boarding_promt));
						// The adapter is attached to the flat list again after its data is
						// swapped.
						cityListView.setAdapter(boardingAdapter);
						boardingAdapter.notifyDataSetChanged();
					}
					else
					{
						// Short text still goes to the adapter with the full upcoming list, which
						// also keeps the screen in the boarding phase.
						boardingAdapter.setPlacesAndFilter(upcomingBoardingPoints, text, getString(R.string.boarding_promt));
						boardingAdapter.notifyDataSetChanged();
					}
				}
				else if(boardingAdapter.getPlaces() == droppingPoints || boardingAdapter.getPlaces() == filteredDroppingPoints)
				{
					filteredDroppingPoints.clear();

					// Unlike boarding search, any non-empty text filters dropping points.
					if(!text.toString().equals("") && filteredDroppingPoints != null)
					{
						for (index = 0; index < droppingPoints.size(); index++)
						{
							if(droppingPoints.get(index).getPlaceName() != null && droppingPoints.get(index).getPlaceName().toLowerCase().startsWith(text.toLowerCase()))
							{
								filteredDroppingPoints.add(droppingPoints.get(index));
							}
						}
						
						boardingAdapter.setPlacesAndFilter(filteredDroppingPoints, text, getString(R.string.droping_promt));
						cityListView.setAdapter(boardingAdapter);
						boardingAdapter.notifyDataSetChanged();
					}
					else
					{
						// Reached only when the text is empty, so the full dropping list is shown.
						boardingAdapter.setPlacesAndFilter(droppingPoints, text, getString(R.string.droping_promt));
						boardingAdapter.notifyDataSetChanged();
					}
				}
			}
		}
		else if(callerTag.equalsIgnoreCase("ABLayoutBusFragment"))
		{
			if(upcomingBoardingPoints != null && droppingPoints != null && boardingAdapter != null)
			{
				if(boardingAdapter.getPlaces() == upcomingBoardingPoints || boardingAdapter.getPlaces() == filteredBoardingPoints)
				{
					filteredBoardingPoints.clear();

					if((!text.toString().equals("") && filteredBoardingPoints != null) && !(text.length() <= 2))
					{
						for (index = 0; index < upcomingBoardingPoints.size(); index++)
						{
							if(upcomingBoardingPoints.get(index).getPlaceName() != null && upcomingBoardingPoints.get(index).getPlaceName().toLowerCase().startsWith(text.toLowerCase()))
							{
								filteredBoardingPoints.add(upcomingBoardingPoints.get(index));
							}
						}

						boardingAdapter.setPlacesAndFilter(filteredBoardingPoints, text, getString(R.string.boarding_promt));
						cityListView.setAdapter(boardingAdapter);
						boardingAdapter.notifyDataSetChanged();
					}
					else
					{
						boardingAdapter.setPlacesAndFilter(upcomingBoardingPoints, text, getString(R.string.boarding_promt));
						boardingAdapter.notifyDataSetChanged();
					}
				}
				else if(boardingAdapter.getPlaces() == droppingPoints || boardingAdapter.getPlaces() == filteredDroppingPoints)
				{
					filteredDroppingPoints.clear();

					if(!text.toString().equals("") && filteredDroppingPoints != null)
					{
						for (index = 0; index < droppingPoints.size(); index++)
						{
							if(droppingPoints.get(index).getPlaceName() != null && droppingPoints.get(index).getPlaceName().toLowerCase().startsWith(text.toLowerCase()))
							{
								filteredDroppingPoints.add(droppingPoints.get(index));
							}
						}

						boardingAdapter.setPlacesAndFilter(filteredDroppingPoints, text, getString(R.string.droping_promt));
						cityListView.setAdapter(boardingAdapter);
						boardingAdapter.notifyDataSetChanged();
					}
					else
					{
						boardingAdapter.setPlacesAndFilter(droppingPoints, text, getString(R.string.droping_promt));
						boardingAdapter.notifyDataSetChanged();
					}
				}
			}
		}
		else if(callerTag.equalsIgnoreCase("ABFinalPaymentFragment") || callerTag.equalsIgnoreCase("ABPaymentFragmentAddMoney"))
		{
			// Cleared first, so a short query leaves no stale matches for the click handlers to
			// read.
			filteredPaymentCards.clear();

			if(paymentCards != null && paymentCardAdapter != null)
			{
				popularCityLabel.setVisibility(View.GONE);

				if(paymentCards != null)
				{
					// Same two-character rule as city search.
					if((!text.toString().equals(" ") && !(text.length() <= 1)) && (filteredPaymentCards != null))
					{
						for (index = 0; index < paymentCards.size(); index++) {
							if (paymentCards.get(index).getPayTypeName() != null && paymentCards.get(index).getPayTypeName().toLowerCase().startsWith(text.toLowerCase())) {
								filteredPaymentCards.add(paymentCards.get(index));
							}
						}

						paymentCardAdapter.setData(filteredPaymentCards, text);
						paymentCardAdapter.notifyDataSetChanged();
						expandableCityListView.setVisibility(View.GONE);
						cityListView.setVisibility(View.VISIBLE);
					}
					else
					{
						expandableCityListView.setVisibility(View.VISIBLE);
						cityListView.setVisibility(View.GONE);
						popularCityLabel.setVisibility(View.GONE);
					}
				}
			}
		}
	}










	/**
	 * Orders boarding points by the clock time in getPlaceTime only, ignoring the journey date.
	 * When sortOrder equals "desc" ignoring case, or is null or empty, earlier times come first;
	 * any other value puts later times first. Example: "07:30 PM" against "06:00 AM" gives 1 under
	 * the first rule, so the morning point sorts ahead.
	 */
	public final Comparator<ABBoardingOrDroppingInfo> boardingTimeComparator = new Comparator<ABBoardingOrDroppingInfo>(){

        @Override
        public int compare(ABBoardingOrDroppingInfo boardingInfo1, ABBoardingOrDroppingInfo boardingInfo2) {
            return compareByTime(boardingInfo1, boardingInfo2);
        }

        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa", Locale.US);
        SimpleDateFormat compactTimeFormat = new SimpleDateFormat("hh:mmaa", Locale.US);

        // Tries the spaced pattern, e.g. "07:30 PM", then the compact one, e.g. "07:30PM"; a
        // failure of the second reaches compareByTime's catch.
        private Date parseTime(String placeTime) throws ParseException {
            try {
                return timeFormat.parse(placeTime);
            } catch (ParseException e) {
                return compactTimeFormat.parse(placeTime);
            }
        }

        public int compareByTime(ABBoardingOrDroppingInfo boardingInfo1, ABBoardingOrDroppingInfo boardingInfo2) {
            Date time1 = null;
            Date time2 = null;
            // Times without a space before the marker are also accepted. When either time is null
            // or fails both patterns, the result stays -1 whatever the argument order.
            int result = -1;
            try {
                if(boardingInfo1.getPlaceTime() != null && boardingInfo2.getPlaceTime() != null)
                {
                    time1 = parseTime(boardingInfo1.getPlaceTime());

                    time2 = parseTime(boardingInfo2.getPlaceTime());
                }

                if(time1 != null && time2 != null)
                {
                	// Equal times return 0, and Collections.sort is stable, so points with the
                	// same time keep their original order.
                	if(sortOrder != null && !sortOrder.equalsIgnoreCase("")) {
                        if (sortOrder.equalsIgnoreCase("desc")) {
                            if (time1.getTime() > time2.getTime()) {
                                result = 1;
                            }
                            else {
                                if (time1.getTime() < time2.getTime()) {
                                    result = -1;
                                }
                                else {
                                    if (time1.getTime() == time2.getTime()) {
                                        result = 0;
                                    }
                                }
                            }
                        }
                        else {
                            if (time1.getTime() > time2.getTime()) {
                                result = -1;
                            }
                            else {
                                if (time1.getTime() < time2.getTime()) {
                                    result = 1;
                                }
                                else {
                                    if (time1.getTime() == time2.getTime()) {
                                        result = 0;
                                    }
                                }
                            }
                        }
                    }else {
                        if (time1.getTime() > time2.getTime()) {
                            result = 1;
                        }
                        else {
                            if (time1.getTime() < time2.getTime()) {
                                result = -1;
                            }
                            else {
                                if (time1.getTime() == time2.getTime()) {
                                    result = 0;
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return result;
        }
    };

    /**
     * Builds an analytics map, tags it as a boarding or dropping selection, then logs the same map
     * as JSON. Route fields come from the activity's searchData and location and time from the
     * argument, but every caller passes that same object. Missing values become "NA". Any
     * exception is swallowed, so a failure here never stops the selection flow.
     */
    public void sendSelectionEvent(ABSearchData searchData, String selectonType)
    {
        try
        {
            Map<String, String> argsmap = new HashMap<String, String>();
            // Route fields are always added, each falling back to "NA" when null.
            if(this.searchData.getSourcename() != null)
            {
                argsmap.put("Source", this.searchData.getSourcename());
            }
            else
            {
                argsmap.put("Source", "NA");
            }

            if(this.searchData.getDestinationname() != null)
            {
                argsmap.put("Destination", this.searchData.getDestinationname());
            }
            else
            {
                argsmap.put("Destination", "NA");
            }

            if(this.searchData.getSourceid() != null)
            {
                argsmap.put("Source ID", this.searchData.getSourceid());
            }
            else
            {
                argsmap.put("Source ID", "NA");
            }

            if(this.searchData.getDestinationid() != null)
            {
                argsmap.put("Destination ID", this.searchData.getDestinationid());
            }
            else
            {
                argsmap.put("Destination ID", "NA");
            }

            // Tells whether the user typed a query at any point in this activity before selecting.
            if(searched)
            {
                argsmap.put("Searched", "YES");
            }
            else
            {
                argsmap.put("Searched", "NO");
            }

            // Only the two point types produce a tagged event; any other type still gets the JSON
            // log with route and search fields.
            if(selectonType.equalsIgnoreCase(getString(R.string.boardingpoint)))
            {
                if( searchData != null )
                {
                    if(searchData.getBoardingname() != null)
                    {
                        argsmap.put("Location", searchData.getBoardingname());
                    }
                    else
                    {
                        argsmap.put("Location", "NA");
                    }

                    // Boarding events take their time from the start time field.
                    if(searchData.getStartTime() != null)
                    {
                        argsmap.put("Time", searchData.getStartTime());
                    }
                    else
                    {
                        argsmap.put("Time", "NA");
                    }
                }
                else
                {
                    argsmap.put("Time", "NA");
                    argsmap.put("Location", "NA");
                }
                appUtils.tagEvent("Boarding Point Selected", argsmap);
            }
            else if(selectonType.equalsIgnoreCase(getString(R.string.dropingpoint)))
            {
                if(searchData != null)
                {
                    if(searchData.getDropingname() != null)
                    {
                        argsmap.put("Location", searchData.getDropingname());
                    }
                    else
                    {
                        argsmap.put("Location", "NA");
                    }

                    // Dropping events take their time from the end time field, which the dropping
                    // clicks set just before calling here.
                    if(searchData.getEndTime() != null)
                    {
                        argsmap.put("Time", searchData.getEndTime());
                    }
                    else
                    {
                        argsmap.put("Time", "NA");
                    }
                }
                else
                {
                    argsmap.put("Time", "NA");
                    argsmap.put("Location", "NA");
                }
                appUtils.tagEvent("Dropping Point Selected", argsmap);
            }
            // The finished map is serialised with Gson and passed to the logging helper under a
            // fixed channel name.
            String jsonText = new Gson().toJson(argsmap);
            appUtils.logEvent("Localytics", jsonText);
            analyticsSent = true;
        }
        catch (Exception e)
        {

        }
    }
}
