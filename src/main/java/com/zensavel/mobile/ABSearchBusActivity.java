/*
 * Shows the bus services for one route and date and lets the user narrow, sort and re-date them.
 * Results arrive either in the starting intent's bundle or through ABConnectionManager, whose
 * callback lands in onSuccess or onFailure; showServiceResults then splits them into one group per
 * entry of the response's blocking list plus a last group keyed by the travels string, kept in
 * groupedServices and drawn by BusListAdapter in an expandable list. Filter choices from the
 * right-hand drawer and the quick buttons are kept as stored ABSearchFilter records plus boolean
 * fields, and applyFilters turns them into a narrowed, regrouped list. The sort buttons, the date
 * arrows and the calendar rebuild or refetch the list, and sendSearchAnalytics reports a summary
 * of what the user did.
 */
package com.zensavel.mobile;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zensavel.mobile.adapters.BusListAdapter;
import com.zensavel.mobile.adapters.FilterListAdapter;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABBoardingOrDroppingInfo;
import com.zensavel.mobile.datamodel.ABSearchData;
import com.zensavel.mobile.datamodel.ABSearchFilter;
import com.zensavel.mobile.datamodel.ABServiceDetails;
import com.zensavel.mobile.datamodel.ABServiceListResponse;
import com.zensavel.mobile.datamodel.ABServiceRequest;
import com.zensavel.mobile.datamodel.FilterModel;
import com.zensavel.mobile.fragments.ABCalenderActivity;
import com.zensavel.mobile.utils.AppHelper;
import com.zensavel.mobile.utils.DateUtils;
import com.zensavel.mobile.utils.FloatingActionButton;
import com.zensavel.mobile.utils.ScrollHelper;
import com.app.abhibus.R;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.localytics.android.Localytics;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the click listener for the views registered in onCreate, dispatching on view id in
 * onClick, and as the ServiceListCallback that receives the outcome of each service-list request
 * in onSuccess or onFailure.
 */
public class ABSearchBusActivity extends BaseActivity implements
		View.OnClickListener, ABConnectionManager.ServiceListCallback {

	public static final String logTag = ABSearchBusActivity.class
			.getSimpleName();

	private TextView dateText;
	private ExpandableListView busListView;
	/**
	 * Last response accepted, either from the bundle or from onSuccess. The reset paths
	 * (resetFilters and the quick buttons when nothing is active) rebuild the list from its
	 * service list, and sendSearchAnalytics reports that list's size as the result count.
	 */
	public ABServiceListResponse serviceResponse;
	private BusListAdapter busListAdapter;

	private LinearLayout tripsLayout;
	private LinearLayout abhicashLayout;
	private LinearLayout busLayout;
	private LinearLayout networkLayout;
	private LinearLayout mainLayout;
	private LinearLayout errorLayout;
	private DrawerLayout drawerLayout;

	/**
	 * Per-category switches for the filter pipeline. applyFilters sets the bus-type, boarding,
	 * dropping and travels switches from the stored records and anyTimeFilterOn from the four slot
	 * flags, while priceFilterOn comes from the range bar listener. Later pipeline stages read
	 * them to decide whether an empty intermediate result means nothing matched or nothing has
	 * been filtered yet.
	 */
	private boolean anyTimeFilterOn;
	private boolean busTypeFilterOn;
	private boolean boardingFilterOn;
	private boolean droppingFilterOn;
	private boolean travelsFilterOn;
	private boolean priceFilterOn;

	public ABSearchData searchData;
	private ABServiceRequest serviceRequest;

	/**
	 * Departure-slot choices toggled by the four slot layouts in the drawer. They take effect only
	 * when applyFilters runs, and sendSearchAnalytics also reports them.
	 */
	private boolean before10AMSelected;
	private boolean after10AMSelected;
	private boolean after5PMSelected;
	private boolean after11PMSelected;

	private ImageButton prevButton;
	private ImageButton nextButton;
	private TextView titleText;

	/**
	 * Scratch lists for applyFilters; each is replaced with a new list at the start of every run,
	 * so their contents only describe the most recent filtering pass.
	 */
	private ArrayList<ABServiceDetails> filteredServices;
	private ArrayList<ABServiceDetails> travelsMatches;
	private ArrayList<ABServiceDetails> boardingMatches;
	private ArrayList<ABServiceDetails> droppingMatches;
	private ArrayList<ABServiceDetails> busTypeMatches;
	private ArrayList<ABServiceDetails> priceMatches;
	private ArrayList<ABServiceDetails> dealServices;
	private ArrayList<ABServiceDetails> trackServices;
	private ArrayList<ABServiceDetails> departureTimeServices;

	/**
	 * Holds whatever the last stored-filter query returned. Several click cases and applyFilters
	 * overwrite it, so its contents only matter inside the method that last filled it.
	 */
	private ArrayList<ABSearchFilter> selectedFilters;
	private ArrayList<ABSearchFilter> appliedFilters;
	/**
	 * Snapshot of every stored ABSearchFilter record, reloaded after each change. It is handed to
	 * FilterListAdapter together with the option list, and its size is one of the tests for
	 * whether any filter is active.
	 */
	public ArrayList<ABSearchFilter> savedFilters;
	/**
	 * Bus-type options from the response. Their names are matched against the ac, nonac and
	 * sleeper strings to tag the quick buttons and the drawer's bus-type layouts with the option
	 * each one toggles.
	 */
	private ArrayList<FilterModel> busTypeFilters;

	private ArrayList<ABServiceDetails> uniqueServices;

	private SimpleDateFormat dateFormat;
	private String selectedDate;
	private String currentDay, currentMonth, currentYear;
	private Calendar calendar;

	/**
	 * Insertion-ordered map from group title to services, which the expandable list draws.
	 * Operator groups come first in blocking-list order and the group keyed by the travels string
	 * is put last, so index size()-1 is that group when the code expands it.
	 */
	private LinkedHashMap<String, ArrayList<ABServiceDetails>> groupedServices;

	private Snackbar snackbar;
	private boolean dateChanged;

	public String currentFilterType = "";

	private LinearLayout coordinatorLayout;

	private Button timeSortButton;
	private Button seatSortButton;
	private Button priceSortButton;

	/**
	 * Sort direction for each sort button: empty or null until first use, then "asc" or "desc".
	 * The comparators read these fields while sorting; in the three sort-button handlers the field
	 * is flipped only after sorting, so there it names the order just shown.
	 */
	private String seatSortOrder = "";
	private String priceSortOrder;
	private String timeSortOrder = "";

	private TextView servicesCountText;
	private FloatingActionButton filterFab;
	private FloatingActionButton acFab;
	private FloatingActionButton nonAcFab;
	public FloatingActionButton sleeperFab;
	private TextView trackText;
	private TextView dropText;

	private ImageView before10AMIcon, after10AMIcon, after5PMIcon,
			after11PMIcon;
	private TextView before10AMText, after10AMText, after5PMText, after11PMText;

	private AppHelper appUtils;

	private ImageView travelFilterIcon;
	private ImageView boardingFilterIcon;
	private ImageView droppingFilterIcon;
	private ImageView trackFilterIcon;
	private ImageView dropFilterIcon;

	private EditText cityEditText;

	private FilterListAdapter filterAdapter;

	private TextView travelsText;
	private TextView boardingPointText;
	private TextView droppingPointText;
	private TextView minPriceText;
	private TextView maxPriceText;

	/**
	 * Full service list of the current result set, which applyFilters falls back to when a stage
	 * has no earlier matches. It is the same list object as the response's service list, and
	 * showServiceResults sorts it in place while finding the price bounds.
	 */
	private ArrayList<ABServiceDetails> serviceDetails;

	/**
	 * Blocking-list entries from the response. Index i here lines up with operatorIds,
	 * operatorServiceGroups and the other per-operator arrays, and the entry names become the
	 * operator group titles.
	 */
	private ArrayList<FilterModel> operatorFilters;

	private ArrayList<FilterModel> boardingFilters;

	private ArrayList<FilterModel> droppingFilters;

	private ArrayList<FilterModel> travelsFilters;

	/**
	 * Narrowed option lists built by the text watcher as the user types into the option panel's
	 * search field.
	 */
	private ArrayList<FilterModel> boardingSearchResults;
	private ArrayList<FilterModel> droppingSearchResults;
	private ArrayList<FilterModel> travelsSearchResults;
	private ListView cityListView;
	private CrystalRangeSeekbar priceRangeBar;
	private TextView popularCityText;
	private RelativeLayout filterLayout;
	private RelativeLayout cityLayout;
	/**
	 * Price range state. selectedMinPrice and selectedMaxPrice hold the user's chosen limits;
	 * minPriceBound and maxPriceBound hold the cheapest and dearest prices found by
	 * showServiceResults. The range bar listener compares the two pairs to set priceFilterOn and
	 * the modified flags.
	 */
	private Float selectedMinPrice = 0F;
	private Float selectedMaxPrice = 15000F;
	private Float minPriceBound = 0F;
	private Float maxPriceBound = 0F;
	private Float minPriceMeta = 0F;
	private Float maxPriceMeta = 0F;
	/**
	 * Last bookable date as yyyy-MM-dd, computed in onCreate from getFutureBooking;
	 * updateDateArrows hides the next arrow on it. Stays null when no limit could be read.
	 */
	private String maxDate;
	public String operatorSaleImageUrl;

	private Button doneButton;

	/**
	 * Switches for the tracking and deal filters toggled in the drawer; applyFilters reads them
	 * when the apply button or the tick runs.
	 */
	boolean trackFilterOn;
	boolean dropSelected;
	boolean priceDropFilterOn;

	private ImageView busErrorImage, networkErrorImage;
	private TextView busErrorSubtitle, networkErrorSubtitle;
	private LinearLayout acLayout;
	private LinearLayout nonAcLayout;
	private LinearLayout sleeperLayout;
	private LinearLayout refreshLayout;
	private LinearLayout dropFilterLayout;

	/**
	 * Travel filter ID for each blocking entry, found by matching names in showServiceResults. An
	 * entry is null when no travel name matches its blocking name.
	 */
	private ArrayList<String> operatorIds;

	/**
	 * Per-operator service lists, parallel to operatorFilters. operatorServiceGroups holds the
	 * unfiltered grouping that the reset paths restore, timeSortedGroups the grouping after a
	 * sort, and filteredOperatorGroups the grouping after applyFilters. onCreate starts them at
	 * length zero so length checks hold before any result arrives.
	 */
	private ArrayList<ABServiceDetails>[] operatorServiceGroups;
	private ArrayList<ABServiceDetails>[] operatorServiceGroupsBackup;
	private ArrayList<ABServiceDetails>[] timeSortedGroups;
	private ArrayList<ABServiceDetails>[] filteredOperatorGroups;
	/**
	 * Services whose operator ID belongs to no blocking entry, in first-seen order; shown under
	 * the travels title. The filtered counterpart is rebuilt by applyFilters.
	 */
	private ArrayList<ABServiceDetails> ungroupedServices;
	private ArrayList<ABServiceDetails> ungroupedFilteredServices;
	/**
	 * True when the response's blocking list is non-empty; decides which groups are expanded or
	 * collapsed and which tutorial showHelpIfNeeded opens.
	 */
	private boolean hasOperatorGroups;
	/**
	 * Today's date as year-month-day without zero padding; updateDateArrows parses it with
	 * yyyy-MM-dd, which accepts one-digit month and day fields.
	 */
	private String todayDate;
	/**
	 * Set when the corresponding user action happens and read by sendSearchAnalytics when it
	 * builds its report.
	 */
	private boolean backwardDateClicked;
	private boolean forwardDateClicked;
	private boolean minPriceModified;
	private boolean maxPriceModified;
	private boolean timeModified;
	public boolean boardingPointModified;
	public boolean droppingPointModified;
	public boolean operatorModified;
	public boolean sleeperFilterOn;

	HashMap<String, String> eventParams;

	/**
	 * Reason string for the Failure key of the analytics report; each error path sets it, and it
	 * is used only when the response has no services.
	 */
	private String failureReason;
	public ABServiceDetails selectedService;

	/**
	 * Analytics flags. searchTracked stops the back paths from sending a second report once one
	 * went out; apsrtcStripClicked is set by the group click listener when a group is expanded
	 * while operator groups are shown.
	 */
	private boolean apsrtcStripClicked;
	private boolean searchTracked;
	private boolean sleeperSelected;
	private boolean acSelected;
	private boolean nonAcSelected;
	private boolean priceDropSelected;
	private boolean busTrackSelected;
	private boolean sleeperFilterClicked;
	private boolean acFilterClicked;
	private boolean nonAcFilterClicked;
	private boolean filtersApplied;
	private boolean priceSorted;
	private boolean seatsSorted;
	private boolean timeSorted;

	public ABSearchBusActivity() {
		// scroll listener that is built but never attached
		new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		};
	}

	/**
	 * Builds the whole screen in one pass: creates the working lists, binds and styles the views,
	 * works out the bookable date limit, loads the search from the intent, and wires listeners and
	 * adapters. loadSearchFromBundle runs at its place in this sequence, after the views it
	 * touches are bound but before the adapters and listeners further down are installed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_absearch);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		invalidateOptionsMenu();
		setSupportActionBar(toolbar);

		// Records that a search screen opened through Localytics and AppHelper screen tracking.
		Localytics.triggerInAppMessage("Search Performed");
		searchTracked = false;
		appUtils = AppHelper.getInstance();
		appUtils.trackScreen("Search Results");
		apsrtcStripClicked = false;
		serviceResponse = new ABServiceListResponse();
		// Zero-length arrays let the later length and size checks run before the first result has
		// been grouped.
		timeSortedGroups = new ArrayList[0];
		operatorServiceGroups = new ArrayList[0];
		operatorServiceGroupsBackup = new ArrayList[0];
		filteredOperatorGroups = new ArrayList[0];
		ungroupedFilteredServices = new ArrayList<ABServiceDetails>();
		filteredServices = new ArrayList<ABServiceDetails>();
		busTypeMatches = new ArrayList<ABServiceDetails>();
		departureTimeServices = new ArrayList<ABServiceDetails>();
		travelsMatches = new ArrayList<ABServiceDetails>();
		boardingMatches = new ArrayList<ABServiceDetails>();
		droppingMatches = new ArrayList<ABServiceDetails>();
		priceMatches = new ArrayList<ABServiceDetails>();
		uniqueServices = new ArrayList<ABServiceDetails>();
		savedFilters = new ArrayList<ABSearchFilter>();
		appliedFilters = new ArrayList<ABSearchFilter>();
		busTypeFilters = new ArrayList<FilterModel>();
		serviceDetails = new ArrayList<ABServiceDetails>();
		boardingFilters = new ArrayList<FilterModel>();
		boardingSearchResults = new ArrayList<FilterModel>();
		droppingFilters = new ArrayList<FilterModel>();
		droppingSearchResults = new ArrayList<FilterModel>();
		travelsFilters = new ArrayList<FilterModel>();
		travelsSearchResults = new ArrayList<FilterModel>();
		serviceDetails = new ArrayList<ABServiceDetails>();
		boardingFilters = new ArrayList<FilterModel>();
		boardingSearchResults = new ArrayList<FilterModel>();
		droppingFilters = new ArrayList<FilterModel>();
		droppingSearchResults = new ArrayList<FilterModel>();
		travelsFilters = new ArrayList<FilterModel>();
		travelsSearchResults = new ArrayList<FilterModel>();
		trackFilterOn = false;
		priceDropFilterOn = false;
		dropSelected = false;
		selectedService = new ABServiceDetails(this);

		new ActionBarDrawerToggle(this,
				drawerLayout, toolbar, R.string.app_name, R.string.app_name);
		// The seat order starts at the asc string; when that string is neither empty nor "desc",
		// the first seat tap sorts most seats first and flips the field to "desc".
		seatSortOrder = getString(R.string.asc);

		tripsLayout = (LinearLayout) findViewById(R.id.tripsLayout);
		abhicashLayout = (LinearLayout) findViewById(R.id.abhicashLayout);
		busLayout = (LinearLayout) findViewById(R.id.busLayout);
		networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
		mainLayout = (LinearLayout) findViewById(R.id.viewmainLayout);
		errorLayout = (LinearLayout) findViewById(R.id.errorLinearLayout);

		busErrorImage = (ImageView) findViewById(R.id.buserrorImageView);
		networkErrorImage = (ImageView) findViewById(R.id.networkerrorImageView);
		busErrorSubtitle = (TextView) findViewById(R.id.bussubTitle);
		TextView abhiCashSubTitle = (TextView) findViewById(R.id.abhicashsubTitle);
		TextView tripsSubTitle = (TextView) findViewById(R.id.tripssubTitle);
		networkErrorSubtitle = (TextView) findViewById(R.id.networkerrorsubTitle);
		TextView busTitle = (TextView) findViewById(R.id.busTitle);
		TextView abhiCashTitle = (TextView) findViewById(R.id.abicashTitle);
		TextView tripsTitle = (TextView) findViewById(R.id.tripsTitle);
		TextView errorTitle = (TextView) findViewById(R.id.errorTitle);
		TextView tryAgainText = (TextView) findViewById(R.id.tryAgainTextView);

		TextView resetText = (TextView) findViewById(R.id.resetTextView);
		TextView applyText = (TextView) findViewById(R.id.applyTextView);

		resetText.setTypeface(appUtils.getRegularTypeface());
		applyText.setTypeface(appUtils.getRegularTypeface());

		busErrorSubtitle.setTypeface(appUtils.getSecondaryTypeface());
		abhiCashSubTitle.setTypeface(appUtils.getSecondaryTypeface());
		tripsSubTitle.setTypeface(appUtils.getSecondaryTypeface());
		networkErrorSubtitle.setTypeface(appUtils.getSecondaryTypeface());
		busTitle.setTypeface(appUtils.getSecondaryTypeface());
		abhiCashTitle.setTypeface(appUtils.getSecondaryTypeface());
		tripsTitle.setTypeface(appUtils.getSecondaryTypeface());
		errorTitle.setTypeface(appUtils.getSecondaryTypeface());
		tryAgainText.setTypeface(appUtils.getSecondaryTypeface());

		trackText = (TextView) findViewById(R.id.trackTextView);
		dropText = (TextView) findViewById(R.id.dropTextView);
		before10AMIcon = (ImageView) findViewById(R.id.before10AMButton);
		after10AMIcon = (ImageView) findViewById(R.id.after10AMButton);
		after5PMIcon = (ImageView) findViewById(R.id.after5PMButton);
		after11PMIcon = (ImageView) findViewById(R.id.after11PMButton);
		before10AMText = (TextView) findViewById(R.id.before10AMTextView);
		after10AMText = (TextView) findViewById(R.id.after10AMTextView);
		after5PMText = (TextView) findViewById(R.id.after5PMTextView);
		after11PMText = (TextView) findViewById(R.id.after11PMTextView);
		LinearLayout before10AMLayout = (LinearLayout) findViewById(R.id.before10AMLayout);
		LinearLayout after10AMLayout = (LinearLayout) findViewById(R.id.after10AMLayout);
		LinearLayout after5PMLayout = (LinearLayout) findViewById(R.id.after5PMLayout);
		LinearLayout after11PMLayout = (LinearLayout) findViewById(R.id.after11PMLayout);
		Button applyButton = (Button) findViewById(R.id.applyButton);
		Button resetButton = (Button) findViewById(R.id.resetButton);
		ImageView backImageView = (ImageView) findViewById(R.id.backImageView);
		acLayout = (LinearLayout) findViewById(R.id.acLayout);
		nonAcLayout = (LinearLayout) findViewById(R.id.nonacLayout);
		LinearLayout trackFilterLayout = (LinearLayout) findViewById(R.id.trackFilterLayout);
		dropFilterLayout = (LinearLayout) findViewById(R.id.dropFilterLayout);
		sleeperLayout = (LinearLayout) findViewById(R.id.sleeperLayout);

		titleText = (TextView) findViewById(R.id.titleTextView);

		doneButton = (Button) findViewById(R.id.doneButton);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		filterLayout = (RelativeLayout) findViewById(R.id.filterLayout);
		cityLayout = (RelativeLayout) findViewById(R.id.cityLayout);

		TextView locationHeader = (TextView) findViewById(R.id.locationHeaderTextView);
		minPriceText = (TextView) findViewById(R.id.timerange1TextView);

		maxPriceText = (TextView) findViewById(R.id.timerange2TextView);
		boardingPointText = (TextView) findViewById(R.id.boardingpointTextView);
		droppingPointText = (TextView) findViewById(R.id.dropingpointTextView);
		travelsText = (TextView) findViewById(R.id.travelsTextView);
		travelFilterIcon = (ImageView) findViewById(R.id.travelFilterImageView);
		boardingFilterIcon = (ImageView) findViewById(R.id.boardingFilterImageView);
		droppingFilterIcon = (ImageView) findViewById(R.id.dropingFilterImageView);
		trackFilterIcon = (ImageView) findViewById(R.id.trackFilterImageView);
		dropFilterIcon = (ImageView) findViewById(R.id.dropFilterImageView);
		TextView priceHeader = (TextView) findViewById(R.id.priceHeaderTextView);
		TextView departureHeader = (TextView) findViewById(R.id.departureHeaderTextView);
		TextView typeOfBusHeader = (TextView) findViewById(R.id.busTypeHeaderTextView);
		cityListView = (ListView) findViewById(R.id.citylist_view);
		cityEditText = (EditText) findViewById(R.id.cityAutoCompleteTextView);
		ImageView backImg = (ImageView) findViewById(R.id.backwardImageView);
		filterLayout = (RelativeLayout) findViewById(R.id.filterLayout);
		cityLayout = (RelativeLayout) findViewById(R.id.cityLayout);
		servicesCountText = (TextView) findViewById(R.id.servicescountTextView);
		LinearLayout droapingPointlayout = (LinearLayout) findViewById(R.id.droapingpointLayout);
		LinearLayout boardingPointlayout = (LinearLayout) findViewById(R.id.boardingpointLayout);
		LinearLayout travelslayout = (LinearLayout) findViewById(R.id.travelsLayout);
		priceRangeBar = (CrystalRangeSeekbar) findViewById(R.id.rangebar);
		popularCityText = (TextView) findViewById(R.id.popularcityTextView);
		LinearLayout tickImageView = (LinearLayout) findViewById(R.id.tickImageView);
		refreshLayout = (LinearLayout) findViewById(R.id.refreshImageView);

		servicesCountText = (TextView) findViewById(R.id.servicescountTextView);
		dateText = (TextView) findViewById(R.id.dateTextView);
		busListView = (ExpandableListView) findViewById(R.id.busListView);
		priceSortButton = (Button) findViewById(R.id.priceLayout);
		seatSortButton = (Button) findViewById(R.id.seatLayout);
		timeSortButton = (Button) findViewById(R.id.timeLayout);
		nextButton = (ImageButton) findViewById(R.id.nextButton);
		prevButton = (ImageButton) findViewById(R.id.prevButton);
		coordinatorLayout = (LinearLayout) findViewById(R.id.coordinatorLayout);

		filterFab = (FloatingActionButton) findViewById(R.id.filterfab);
		acFab = (FloatingActionButton) findViewById(R.id.acfab);
		nonAcFab = (FloatingActionButton) findViewById(R.id.nonacfab);
		sleeperFab = (FloatingActionButton) findViewById(R.id.sleeperfab);

		trackText.setTypeface(appUtils.getLightTypeface());
		dropText.setTypeface(appUtils.getLightTypeface());
		seatSortButton.setTypeface(appUtils.getRegularTypeface());
		timeSortButton.setTypeface(appUtils.getRegularTypeface());
		priceSortButton.setTypeface(appUtils.getRegularTypeface());
		titleText.setTypeface(appUtils.getRegularTypeface());
		servicesCountText.setTypeface(appUtils.getRegularTypeface());
		typeOfBusHeader.setTypeface(appUtils.getRegularTypeface());
		priceHeader.setTypeface(appUtils.getRegularTypeface());
		departureHeader.setTypeface(appUtils.getRegularTypeface());
		locationHeader.setTypeface(appUtils.getRegularTypeface());
		before10AMText.setTypeface(appUtils.getLightTypeface());
		after10AMText.setTypeface(appUtils.getLightTypeface());
		after5PMText.setTypeface(appUtils.getLightTypeface());
		after11PMText.setTypeface(appUtils.getLightTypeface());
		travelsText.setTypeface(appUtils.getLightTypeface());
		boardingPointText.setTypeface(appUtils.getLightTypeface());
		droppingPointText.setTypeface(appUtils.getLightTypeface());
		cityLayout.setVisibility(View.GONE);
		filterLayout.setVisibility(View.VISIBLE);
		popularCityText.setVisibility(View.GONE);

		// Today's components feed todayDate and the previous-date checks in onClick.
		calendar = Calendar.getInstance();
		currentYear = String.valueOf(calendar.get(Calendar.YEAR));
		currentMonth = String.valueOf(calendar.get(Calendar.MONTH) + 1);
		currentDay = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
		String currentHour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));

		String currentMinutes = String.valueOf(calendar.get(Calendar.MINUTE));
		String currentSeconds = String.valueOf(calendar.get(Calendar.SECOND));
		// todayDate is built before the padding below, so a month of 3 appears as "3". Padding
		// only changes currentMonth and currentDay, which the previous-date checks parse as
		// integers, so it does not alter those comparisons.
		todayDate = currentYear + "-" + currentMonth + "-" + currentDay;

		if (currentMonth.length() < 2) {
			currentMonth = "0" + currentMonth;
		}
		if (currentDay.length() < 2) {
			currentDay = "0" + currentDay;
		}

		appUtils.hideKeyboard(this);
		// getFutureBooking is read as a count of days ahead. Calendar.set with a day past the
		// month's end rolls over, so in a 30-day month day 28 plus 10 becomes day 8 of the next
		// month. A value that does not parse is swallowed and leaves maxDate null, which keeps the
		// next arrow available.
		if (appUtils.getFutureBooking() != null) {
			try {
				Calendar currentCal = Calendar.getInstance();
				currentCal
						.set(currentCal.get(Calendar.YEAR),
								currentCal.get(Calendar.MONTH), currentCal
										.get(Calendar.DAY_OF_MONTH)
										+ Integer.parseInt(appUtils.getFutureBooking()));
				maxDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
						.format(currentCal.getTime());

				// searchData is still unset at this point, so updateDateArrows falls into its
				// catch and shows both arrows; the later showMainContent call recomputes them.
				updateDateArrows();
			} catch (Exception e) {

			}
		}

		// The search comes in as a bundle extra named searchInfo; loadSearchFromBundle either
		// draws a service list carried in it or starts a request for one.
		Bundle searchInfoData = getIntent().getBundleExtra("searchInfo");
		loadSearchFromBundle(searchInfoData);

		// Narrows the option list of whichever panel is open as the user types, using
		// currentFilterType to choose travels, boarding or dropping options. Travels and boarding
		// keep names that start with the text, dropping keeps names that contain it, all ignoring
		// case: typing "ma" keeps "Main Road" everywhere but keeps "Old Market" only for dropping.
		// An empty field restores the full list. Selected state comes from savedFilters.
		cityEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (currentFilterType
						.equalsIgnoreCase(getResources().getString(
								R.string.travels))) {
					travelsSearchResults.clear();
					if (travelsFilters != null && filterAdapter != null) {
						if (!s.toString().equals("")
								&& travelsSearchResults != null) {
							for (int i = 0; i < travelsFilters.size(); i++) {
								if (travelsFilters.get(i) != null
										&& travelsFilters.get(i)
												.getFilterName().toLowerCase()
												.startsWith(s.toString().toLowerCase())) {
									travelsSearchResults
											.add(travelsFilters.get(i));
								}

							}
							filterAdapter.updateFilters(travelsSearchResults,
									savedFilters);
							cityListView.setAdapter(filterAdapter);
						} else {
							filterAdapter.updateFilters(travelsFilters,
									savedFilters);
						}
					}
				} else if (currentFilterType.equalsIgnoreCase(getResources()
						.getString(R.string.boardingpoint))) {
					boardingSearchResults.clear();
					if (boardingFilters != null && filterAdapter != null) {
						if (!s.toString().equals("")
								&& boardingSearchResults != null) {
							for (int i = 0; i < boardingFilters.size(); i++) {
								if (boardingFilters.get(i) != null
										&& boardingFilters.get(i)
												.getFilterName().toLowerCase()
												.startsWith(s.toString().toLowerCase())) {
									boardingSearchResults
											.add(boardingFilters.get(i));
								}

							}
							filterAdapter.updateFilters(boardingSearchResults,
									savedFilters);
							cityListView.setAdapter(filterAdapter);
						} else {
							filterAdapter.updateFilters(boardingFilters,
									savedFilters);
						}
					}
				} else if (currentFilterType.equalsIgnoreCase(getResources()
						.getString(R.string.dropingpoint))) {
					droppingSearchResults.clear();
					if (droppingFilters != null && filterAdapter != null) {
						if (!s.toString().equals("")
								&& droppingSearchResults != null) {
							for (int i = 0; i < droppingFilters.size(); i++) {
								if (droppingFilters.get(i) != null
										&& droppingFilters.get(i)
												.getFilterName().toLowerCase()
												.contains(s.toString().toLowerCase())) {
									droppingSearchResults
											.add(droppingFilters.get(i));
								}

							}
							filterAdapter.updateFilters(droppingSearchResults,
									savedFilters);
							cityListView.setAdapter(filterAdapter);
						} else {
							filterAdapter.updateFilters(droppingFilters,
									savedFilters);
						}
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Listener for the right drawer. On every slide step it re-derives the bus-type layouts:
		// each layout whose string matches a bus-type name, ignoring case, is tagged with that
		// option, and layouts still without a tag are hidden. Tags are not cleared between slides,
		// so a layout tagged once stays visible. It also refreshes the price labels from the bar
		// and slides the main content with the drawer.
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
				drawerLayout, toolbar, R.string.app_name, R.string.app_name) {
			public void onDrawerClosed(View view) {
				supportInvalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				supportInvalidateOptionsMenu();
			}

			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);

				for (int i = 0; i < busTypeFilters.size(); i++) {
					if (busTypeFilters.get(i).getFilterName()
							.equalsIgnoreCase(getString(R.string.ac))) {
						acLayout.setVisibility(View.VISIBLE);
						acLayout.setTag(busTypeFilters.get(i));
					}
					if (busTypeFilters.get(i).getFilterName()
							.equalsIgnoreCase(getString(R.string.nonac))) {
						nonAcLayout.setVisibility(View.VISIBLE);
						nonAcLayout.setTag(busTypeFilters.get(i));
					}
					if (busTypeFilters.get(i).getFilterName()
							.equalsIgnoreCase(getString(R.string.sleeper))) {
						sleeperLayout.setVisibility(View.VISIBLE);
						sleeperLayout.setTag(busTypeFilters.get(i));
					}
				}
				if (nonAcLayout.getTag() == null)
					nonAcLayout.setVisibility(View.GONE);
				else
					nonAcLayout.setVisibility(View.VISIBLE);

				if (sleeperLayout.getTag() == null)
					sleeperLayout.setVisibility(View.GONE);
				else
					sleeperLayout.setVisibility(View.VISIBLE);

				if (acLayout.getTag() == null)
					acLayout.setVisibility(View.GONE);
				else
					acLayout.setVisibility(View.VISIBLE);

				minPriceText.setText(getString(R.string.rupeestring)
						+ Math.round(Float.parseFloat(String
								.valueOf(priceRangeBar.getSelectedMinValue()))));

				maxPriceText.setText(getString(R.string.rupeestring)
						+ Math.round(Float.parseFloat(String
								.valueOf(priceRangeBar.getSelectedMaxValue()))));

				// Shifts the content left by the drawer's exposed width: a 300-pixel drawer at
				// offset 0.5 moves it 150 pixels.
				coordinatorLayout.setTranslationX(-(drawerView.getWidth() * slideOffset));
				drawerLayout.bringChildToFront(drawerView);
				drawerLayout.requestLayout();
			}
		};

		drawerLayout.setDrawerListener(drawerToggle);

		// Each quick button follows list scrolling through fabScrollListener, whose handlers show
		// all four buttons in both directions.
		nonAcFab.attachToListView(busListView, fabScrollListener);
		sleeperFab.attachToListView(busListView, fabScrollListener);
		acFab.attachToListView(busListView, fabScrollListener);
		filterFab.attachToListView(busListView, fabScrollListener);

		// Adds a blank 120-pixel footer after the last row; passing false makes it not selectable.
		View footer = new View(this);
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, 120);
		footer.setLayoutParams(layoutParams);
		busListView.addFooterView(footer, null, false);

		filterFab.setOnClickListener(this);
		acFab.setOnClickListener(this);
		sleeperFab.setOnClickListener(this);
		nonAcFab.setOnClickListener(this);
		prevButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		priceSortButton.setOnClickListener(this);
		seatSortButton.setOnClickListener(this);
		timeSortButton.setOnClickListener(this);
		dateText.setOnClickListener(this);
		boardingPointlayout.setOnClickListener(this);
		droapingPointlayout.setOnClickListener(this);
		travelslayout.setOnClickListener(this);
		doneButton.setOnClickListener(this);
		tickImageView.setOnClickListener(this);
		refreshLayout.setOnClickListener(this);
		sleeperLayout.setOnClickListener(this);
		acLayout.setOnClickListener(this);
		nonAcLayout.setOnClickListener(this);
		trackFilterLayout.setOnClickListener(this);
		dropFilterLayout.setOnClickListener(this);

		backImageView.setOnClickListener(this);
		backImg.setOnClickListener(this);
		before10AMLayout.setOnClickListener(this);
		after10AMLayout.setOnClickListener(this);
		after5PMLayout.setOnClickListener(this);
		after11PMLayout.setOnClickListener(this);
		resetButton.setOnClickListener(this);
		applyButton.setOnClickListener(this);

		// Starts with an empty map and adapter. showServiceResults and the sort and filter paths
		// later replace the map, and showServiceResults also replaces the adapter.
		groupedServices = new LinkedHashMap<String, ArrayList<ABServiceDetails>>();
		busListAdapter = new BusListAdapter(getApplicationContext(), this,
				R.layout.row_citylist, "", groupedServices);

		busListView.setAdapter(busListAdapter);
		showMainContent();
		// The option adapter starts on the boarding list; the travels, boarding and dropping
		// panels swap its contents with updateFilters when they open.
		filterAdapter = new FilterListAdapter(this, R.layout.row_citylist,
				boardingFilters, savedFilters);
		cityListView.setAdapter(filterAdapter);

		// The bar starts at the default selection of 0 to 15000; showServiceResults narrows it to
		// the response's price bounds.
		priceRangeBar.setCornerRadius(10.0F).setMinValue(selectedMinPrice.floatValue()).setMinStartValue(selectedMinPrice)
				.setMaxValue(selectedMaxPrice).setMaxStartValue(selectedMaxPrice).setDataType(3).apply();

		// Tracks the user's price choice. Values are parsed from their string form with commas
		// removed, labels show rounded whole numbers, and a modified flag is set once an end
		// differs from its bound. priceFilterOn holds only while the range is narrower than the
		// bounds and the bar is enabled. Example: bounds 300 to 1500, min dragged to 449.6 shows
		// 450 and turns priceFilterOn on; dragging back to 300 turns it off, but minPriceModified
		// stays true.
		priceRangeBar.setOnRangeSeekbarChangeListener(new com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener() {

			@Override
			public void valueChanged(Number minValue, Number maxValue) {
				try {
					if (minValue != null)
						selectedMinPrice = Float.parseFloat(String.valueOf(
								minValue).replaceAll(",", ""));
					if (maxValue != null)
						selectedMaxPrice = Float.parseFloat(String.valueOf(
								maxValue).replaceAll(",", ""));

					if (selectedMinPrice.floatValue() != minPriceBound.floatValue())
						minPriceModified = true;

					if (selectedMaxPrice.floatValue() != maxPriceBound.floatValue())
						maxPriceModified = true;

					if (selectedMinPrice != null)
						minPriceText.setText(getString(R.string.rupeestring)
								+ Math.round(selectedMinPrice.floatValue()));
					if (selectedMaxPrice != null)
						maxPriceText.setText(getString(R.string.rupeestring)
								+ Math.round(selectedMaxPrice.floatValue()));
					if (selectedMinPrice != null && selectedMaxPrice != null) {
						if ((selectedMinPrice > minPriceBound || selectedMaxPrice < maxPriceBound)
								&& priceRangeBar.isEnabled()) {
							priceFilterOn = true;
							minPriceText
									.setTextColor(ContextCompat.getColor(
											getApplicationContext(),
											R.color.maintheme_color));

							maxPriceText
									.setTextColor(ContextCompat.getColor(
											getApplicationContext(),
											R.color.maintheme_color));

						} else {
							priceFilterOn = false;
							minPriceText
									.setTextColor(ContextCompat.getColor(
											getApplicationContext(),
											R.color.textcolor));

							maxPriceText
									.setTextColor(ContextCompat.getColor(
											getApplicationContext(),
											R.color.textcolor));
						}
						priceRangeBar.setEnabled(true);
					} else {
						priceRangeBar.setClickable(false);
						priceRangeBar.setEnabled(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
					priceRangeBar.setClickable(false);
					priceRangeBar.setEnabled(false);
				}
			}
		});

		// Returning false lets the list do its normal expand or collapse. The strip flag is set
		// only for a non-empty group tapped while collapsed, when operator groups exist and at
		// least two groups are shown.
		busListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				ArrayList<ABServiceDetails> list = new ArrayList<ABServiceDetails>();
				list = busListAdapter.getGroupServices(groupPosition);

				if (list != null && list.size() > 0) {
					appUtils.logEvent(logTag, "Bus List Size: " + list.size());
					if (hasOperatorGroups && groupedServices.size() >= 2 && !parent.isGroupExpanded(groupPosition)) {
						apsrtcStripClicked = true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Reads selected_date, the Search data and an optional ServiceList from the bundle. A missing
	 * or empty service list triggers a fresh request for the same source, destination and journey
	 * date; a supplied list is shown directly, with only its bus-type options copied. A null
	 * bundle changes nothing, and any exception, such as a null searchData, is printed and leaves
	 * the screen as it was.
	 */
	private void loadSearchFromBundle(Bundle searchBundle) {
		try {

			if (searchBundle != null) {
				selectedDate = searchBundle.getString("selected_date");
				searchData = (ABSearchData) searchBundle
						.getSerializable("Search");
				serviceResponse = (ABServiceListResponse) searchBundle
						.getSerializable("ServiceList");

				if (serviceResponse == null
						|| serviceResponse.getServiceDetailsList().size() == 0) {
					serviceRequest = new ABServiceRequest();
					serviceRequest.setSourceid(searchData.getSourceid());
					serviceRequest
							.setDestinationid(searchData.getDestinationid());
					serviceRequest.setJdate(searchData.getJdate());

					// The request carries the fixed prd value "ANDR" and filters "1";
					// searchForDate builds the same request when none exists yet.
					serviceRequest.setPrd("ANDR");
					serviceRequest.setFilters("1");
					updateDateHeader(serviceRequest.getJdate());

					// Offline, the failure reason is recorded for analytics and the network panel,
					// which also locks the drawer, is shown instead of a request.
					if (appUtils.isNetworkAvailable()) {

						showProgress();
						ABConnectionManager.getInstance(this)
								.getServiceList(serviceRequest, this);

					} else {
						failureReason = getString(R.string.localytic_network_issue);
						showNetworkError(getString(R.string.no_internet_connection));
					}

				} else {
					// Bus-type options are copied before showServiceResults because it uses them
					// to tag the quick buttons.
					busTypeFilters = (ArrayList<FilterModel>) serviceResponse
							.getBusTypeList();
					showServiceResults((ArrayList<ABServiceDetails>) serviceResponse
							.getServiceDetailsList());

				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Opens the full-screen help once per kind. With operator groups present it opens the isRTC
	 * version, guarded by isRtcTutorialVisited; with none it opens the other version when exactly
	 * one group is shown, which is the usual case since only the travels group is then added. The
	 * visited flag is set before the activity starts, so a later result on this screen does not
	 * reopen it.
	 */
	private void showHelpIfNeeded() {
		if (groupedServices != null && groupedServices.size() > 0) {
			if (hasOperatorGroups && groupedServices.size() >= 2) {
				if (!appUtils.isRtcTutorialVisited()) {
					Intent intent = new Intent(this, FullScreenActivity.class);
					appUtils.setRtcTutorialVisited();
					intent.putExtra("isRTC", true);
					intent.putExtra("search_bus_help", true);
					startActivity(intent);
				}
			} else if (hasOperatorGroups && groupedServices.size() == 1) {
				if (!appUtils.isRtcTutorialVisited()) {
					appUtils.setRtcTutorialVisited();
					Intent intent = new Intent(this, FullScreenActivity.class);
					intent.putExtra("isRTC", true);
					intent.putExtra("search_bus_help", true);
					startActivity(intent);
				}
			} else if (!hasOperatorGroups && groupedServices.size() == 1) {
				if (!appUtils.isTravelsTutorialVisited()) {
					appUtils.setTravelsTutorialVisited();
					Intent intent = new Intent(this, FullScreenActivity.class);
					intent.putExtra("isRTC", false);
					intent.putExtra("search_bus_help", true);
					startActivity(intent);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		hideProgress();
	}

	/**
	 * Sends the analytics report first if none went out yet, then closes an open right drawer
	 * instead of leaving. When drawerLayout is null neither branch runs and back does nothing.
	 */
	@Override
	public void onBackPressed() {

		if(!searchTracked){
			sendSearchAnalytics(false, false);
		}

		if (drawerLayout != null) {
			if (drawerLayout.isDrawerOpen(Gravity.END)) {
				drawerLayout.closeDrawer(Gravity.END);
			} else
				super.onBackPressed();
		}
	}

	/**
	 * Turns a yyyy-MM-dd journey date into the header "<weekday>, <dd> <MMM>, <yyyy>" in US
	 * English, by reformatting to yyyy-MMM-dd, taking the weekday name from the reparsed date and
	 * splitting on dashes. It also sets dateChanged, which searchForDate requires before it sends
	 * a request. A date that does not parse leaves the old text, and the route title is still set.
	 */
	private void updateDateHeader(String jdate) {
		dateChanged = true;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		try {
			calendar.setTime(dateFormat.parse(jdate));

			dateFormat = new SimpleDateFormat("yyyy-MMM-dd", Locale.US);
			Date formattedDate;

			formattedDate = dateFormat.parse(dateFormat.format(calendar
					.getTime()));

			String dateString = dateFormat.format(calendar.getTime());

			dateFormat = new SimpleDateFormat("EEEE", Locale.US);
			String formattedDay = dateFormat.format(formattedDate);

			String[] dateParts = dateString.split("-");

			dateText.setText(formattedDay + ", " + dateParts[2] + " "
					+ dateParts[1] + ", " + dateParts[0]);

		} catch (ParseException e) {
			e.printStackTrace();

		}

		// The route title reads "<source> to <destination>", title-cased and styled by AppHelper.
		String routeString = searchData.getSourcename() + " to "
				+ searchData.getDestinationname();
		titleText.setText(appUtils.createRegularSpannable(appUtils.toTitleCase(routeString)));
	}

	/**
	 * Only a status of "Success", ignoring case, accepts the response: it becomes serviceResponse,
	 * non-null option lists replace the current ones, the sale image URL is kept only when
	 * non-blank, and the list is built and the tutorial checked. A null response, a null status,
	 * another status or a null service list records the bus failure reason, hides the list and
	 * quick buttons, shows an error panel and locks the drawer.
	 */
	@Override
	public void onSuccess(ABServiceListResponse response) {
		hideProgress();

		if (response != null) {
			if (response.getStatus() != null) {
				if (response.getStatus().equalsIgnoreCase("Success")) {
					busListView.setVisibility(View.VISIBLE);
					showMainContent();

					serviceResponse = response;

					if (response.getOperatorSaleImgUrl() != null
							&& !response.getOperatorSaleImgUrl().equalsIgnoreCase(
									"")
							&& response.getOperatorSaleImgUrl().trim().length() > 0)
						operatorSaleImageUrl = response.getOperatorSaleImgUrl();
					else
						operatorSaleImageUrl = null;
					if (response.getBordingPointList() != null)
						boardingFilters = (ArrayList<FilterModel>) response
								.getBordingPointList();

					if (response.getDroppingPointList() != null)
						droppingFilters = (ArrayList<FilterModel>) response
								.getDroppingPointList();

					if (response.getTravelNamesList() != null)
						travelsFilters = (ArrayList<FilterModel>) response
								.getTravelNamesList();

					if (response.getBusTypeList() != null)
						busTypeFilters = (ArrayList<FilterModel>) response
								.getBusTypeList();

					// Filtered lists from the previous result are emptied before the new list is
					// drawn.
					filteredServices.clear();
					uniqueServices.clear();

					try {
						if (response != null
								&& response.getServiceDetailsList() != null) {
							showServiceResults((ArrayList<ABServiceDetails>) response
									.getServiceDetailsList());
							// The tutorial check runs after grouping because it counts
							// groupedServices.
							showHelpIfNeeded();
						} else {
							failureReason = getString(R.string.localytic_bus_issue);
							busListView.setVisibility(View.GONE);
							showErrorMessage(getString(R.string.no_services_found_title));
							lockRightDrawer();
							filterFab.setVisibility(View.GONE);
							acFab.setVisibility(View.GONE);
							sleeperFab.setVisibility(View.GONE);
							nonAcFab.setVisibility(View.GONE);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					failureReason = getString(R.string.localytic_bus_issue);
					busListView.setVisibility(View.GONE);
					// A server message, when present, is shown in place of the generic no-services
					// title.
					if (response.getMessage() != null)
						showErrorMessage(response.getMessage());
					else
						showErrorMessage(getString(R.string.no_services_found_title));

					lockRightDrawer();
					filterFab.setVisibility(View.GONE);
					acFab.setVisibility(View.GONE);
					sleeperFab.setVisibility(View.GONE);
					nonAcFab.setVisibility(View.GONE);
				}
			} else {
				failureReason = getString(R.string.localytic_bus_issue);
				busListView.setVisibility(View.GONE);
				showErrorMessage(getString(R.string.no_services_found_title));

				lockRightDrawer();
				filterFab.setVisibility(View.GONE);
				acFab.setVisibility(View.GONE);
				sleeperFab.setVisibility(View.GONE);
				nonAcFab.setVisibility(View.GONE);
			}
		} else {
			failureReason = getString(R.string.localytic_bus_issue);
			busListView.setVisibility(View.GONE);
			showErrorMessage(getString(R.string.no_services_found_title));

			lockRightDrawer();
			filterFab.setVisibility(View.GONE);
			acFab.setVisibility(View.GONE);
			sleeperFab.setVisibility(View.GONE);
			nonAcFab.setVisibility(View.GONE);
		}

		hideProgress();
	}

	/**
	 * Rebuilds the unfiltered presentation from a service list: groups it by operator, computes
	 * the price bounds and resets the range bar, tags the quick buttons, marks time as the active
	 * sort, and installs a new BusListAdapter over a fresh groupedServices map. A null list only
	 * clears hasOperatorGroups and operatorIds; an empty one shows the no-services panel and locks
	 * the drawer. Every reset path calls it, and it does not touch stored filter records.
	 */
	private void showServiceResults(ArrayList<ABServiceDetails> serviceDetails) {

		hasOperatorGroups = false;
		operatorIds = new ArrayList<String>();
		if (serviceDetails != null) {
			if (serviceDetails.size() > 0) {
				showMainContent();
				busListView.setVisibility(View.VISIBLE);
				// Keeps the same list object as serviceDetails; the price-bound sorts further down
				// reorder it in place.
				this.serviceDetails = serviceDetails;

				// The price-drop filter entry is shown only when enable_pricedrop equals the
				// is_Avail string, ignoring case.
				if (serviceResponse.getEnable_pricedrop() != null
						&& serviceResponse.getEnable_pricedrop()
								.equalsIgnoreCase(getString(R.string.is_Avail)))
					dropFilterLayout.setVisibility(View.VISIBLE);
				else
					dropFilterLayout.setVisibility(View.GONE);

				// Tracks services already placed in the ungrouped list so the per-operator loop
				// adds each one at most once.
				ArrayList<ABServiceDetails> tempBackUp = new ArrayList<ABServiceDetails>();

				operatorFilters = new ArrayList<FilterModel>();

				// The blocking list, when present and non-empty, defines the operator groups;
				// otherwise operatorFilters stays an empty list.
				if (serviceResponse.getBlockingList() != null
						&& serviceResponse.getBlockingList().size() > 0)
					operatorFilters = (ArrayList<FilterModel>) serviceResponse
							.getBlockingList();

				try {
					// Each blocking entry is paired with the first travel name that equals it,
					// ignoring case, and that travel's filter ID goes into operatorIds. A blocking
					// name with no match adds null, which no service matches. An exception, such
					// as a null travel names list, is printed and keeps the IDs gathered so far.
					for (int i = 0; i < operatorFilters.size(); i++) {
						String operatorId = null;
						for (int j = 0; j < serviceResponse
								.getTravelNamesList().size(); j++) {
							if (serviceResponse.getTravelNamesList().get(j)
									.getFilterName()
									.equalsIgnoreCase(
											serviceResponse.getBlockingList()
													.get(i).getFilterName())) {
								operatorId = serviceResponse
										.getTravelNamesList().get(j)
										.getFilterID();
								break;
							}
						}
						operatorIds.add(operatorId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Allocates one group list per blocking entry. With no blocking entries the arrays
				// are not reassigned, and the final grouping loop puts no operator groups because
				// it runs over operatorFilters, which is then empty.
				if (operatorFilters != null && operatorFilters.size() > 0) {
					operatorServiceGroups = new ArrayList[operatorFilters
							.size()];
					operatorServiceGroupsBackup = new ArrayList[operatorFilters
							.size()];
					for (int i = 0; i < operatorFilters.size(); i++) {
						operatorServiceGroups[i] = new ArrayList<ABServiceDetails>();
						operatorServiceGroupsBackup[i] = new ArrayList<ABServiceDetails>();
					}
				}

				ungroupedServices = new ArrayList<ABServiceDetails>();
				ungroupedServices.clear();

				// Each service whose agent map ID equals operatorIds[i], ignoring case, joins
				// group i; a service whose ID is in no entry goes to the ungrouped list once.
				// Example: operatorIds ["12", "40"] with services carrying IDs 12, 7 and 40 gives
				// group 0 [12], group 1 [40] and ungrouped [7]. Without operator IDs every service
				// is ungrouped.
				if (operatorIds != null && operatorIds.size() > 0) {

					for (int i = 0; i < operatorIds.size(); i++) {
						for (ABServiceDetails abBusDetails : serviceDetails) {
							if (abBusDetails.getTravelerAgentNameMapID()
									.equalsIgnoreCase(operatorIds.get(i))) {
								operatorServiceGroupsBackup[i]
										.add(abBusDetails);
								operatorServiceGroups[i].add(abBusDetails);
							} else {
								if (!operatorIds.contains(abBusDetails
										.getTravelerAgentNameMapID())
										&& !tempBackUp
												.contains(abBusDetails)) {
									tempBackUp.add(abBusDetails);
									ungroupedServices.add(abBusDetails);
								}
							}
						}
					}
				} else {
					for (ABServiceDetails abBusDetails : serviceDetails) {
						tempBackUp.add(abBusDetails);
						ungroupedServices.add(abBusDetails);
					}
				}

				// Operator groups count as present only when the blocking list has entries.
				if (operatorFilters != null)
					hasOperatorGroups = operatorFilters.size() > 0;
				else
					hasOperatorGroups = false;

				// Shows the quick buttons and the full service count, and resets the sort
				// indicators so time is the highlighted sort with the ascending arrow.
				if (servicesCountText != null && this.serviceDetails != null) {
					filterFab.setVisibility(View.VISIBLE);
					acFab.setVisibility(View.VISIBLE);
					sleeperFab.setVisibility(View.VISIBLE);
					nonAcFab.setVisibility(View.VISIBLE);

					servicesCountText.setText(this.serviceDetails.size() + " "
							+ getResources().getString(R.string.servicesfound));

					timeSortButton.setCompoundDrawablesWithIntrinsicBounds(0,
							0, R.drawable.ic_sort_asc, 0);
					seatSortButton.setCompoundDrawablesWithIntrinsicBounds(0,
							0, 0, 0);
					priceSortButton.setCompoundDrawablesWithIntrinsicBounds(0,
							0, 0, 0);
					timeSortButton
							.setTextColor(ContextCompat
									.getColor(ABSearchBusActivity.this,
											R.color.searchbackground));
					seatSortButton.setTextColor(ContextCompat.getColor(
							ABSearchBusActivity.this, R.color.textcolor));
					priceSortButton.setTextColor(ContextCompat.getColor(
							ABSearchBusActivity.this, R.color.textcolor));

					// Tags each quick button with its bus-type option. The non-AC test comes first
					// and the AC test excludes names containing the non-AC string, so a name
					// containing both goes to the non-AC button. Tags from earlier results are not
					// cleared, and a button left untagged is hidden.
					if (busTypeFilters.size() != 0) {
						for (int j = 0; j < busTypeFilters.size(); j++) {
							if (busTypeFilters
									.get(j)
									.getFilterName()
									.contains(
											getResources().getString(
													R.string.nonac))) {
								nonAcFab.setTag(busTypeFilters.get(j));
							} else if (busTypeFilters
									.get(j)
									.getFilterName()
									.contains(
											getResources().getString(
													R.string.ac))
									&& !busTypeFilters
											.get(j)
											.getFilterName()
											.contains(
													getResources().getString(
															R.string.nonac))) {
								acFab.setTag(busTypeFilters.get(j));
							} else if (busTypeFilters
									.get(j)
									.getFilterName()
									.contains(
											getResources().getString(
													R.string.sleeper))) {
								sleeperFab.setTag(busTypeFilters.get(j));
							}
						}
						if (sleeperFab.getTag() == null)
							sleeperFab.setVisibility(View.GONE);
						else
							sleeperFab.setVisibility(View.VISIBLE);

						if (acFab.getTag() == null)
							acFab.setVisibility(View.GONE);
						else
							acFab.setVisibility(View.VISIBLE);

						if (nonAcFab.getTag() == null)
							nonAcFab.setVisibility(View.GONE);
						else
							nonAcFab.setVisibility(View.VISIBLE);
					}

					// Finds the price bounds by sorting and reading the last element. With
					// priceSortOrder set to the asc string (anything but empty or "desc"),
					// priceComparator orders dearest first, so the last entry is the cheapest; its
					// offer price sets the lower bound when it parses above zero, otherwise its
					// fare does.
					try {
						selectedMaxPrice = 15000F;
						selectedMinPrice = 0F;
						maxPriceBound = 0F;
						minPriceBound = 0F;

						priceSortOrder = getString(R.string.asc);
						Collections.sort(serviceDetails, priceComparator);
						if (serviceDetails.get(serviceDetails.size()-1).getOffer_price() != null
								&& Float.parseFloat(extractDigits(serviceDetails
										.get(serviceDetails.size()-1).getOffer_price())) > 0)

							minPriceBound = Float
									.parseFloat(extractDigits(serviceDetails
											.get(serviceDetails.size()-1)
											.getOffer_price()));
						else
							minPriceBound = Float
									.parseFloat(extractDigits(
											serviceDetails.get(serviceDetails.size()-1).getFare()));

						minPriceText.setText(getString(R.string.rupeestring)
								+ String.valueOf(Math.round(minPriceBound.floatValue())));
						priceRangeBar.setMinValue(minPriceBound.floatValue());

						// When the desc string reads "desc", this sort runs cheapest first and the
						// last entry is the dearest; its fare sets the upper bound. Example:
						// effective prices 450, 900 and 1200 with fares equal to them give bounds
						// 450 and 1200.
						priceSortOrder = getString(R.string.desc);
						Collections.sort(serviceDetails, priceComparator);
						maxPriceBound = Float
								.parseFloat(extractDigits(serviceDetails.get(serviceDetails.size()-1)
										.getFare()));
						priceRangeBar.setMaxValue(maxPriceBound);

						maxPriceText.setText(getString(R.string.rupeestring)
								+ String.valueOf(Math.round(maxPriceBound.floatValue())));

						minPriceText.setTextColor(ContextCompat.getColor(
								ABSearchBusActivity.this, R.color.textcolor));

						maxPriceText.setTextColor(ContextCompat.getColor(
								ABSearchBusActivity.this, R.color.textcolor));

						priceRangeBar = (CrystalRangeSeekbar) findViewById(R.id.rangebar);

						priceRangeBar.setEnabled(true);
						priceRangeBar.setClickable(true);

						try {
							// When the upper bound is not above the lower, as when every price is
							// equal, the bar is disabled. The thumbs move to the bounds only when
							// the lower bound is above zero and below the upper.
							if (!(Float.valueOf(maxPriceBound
									- minPriceBound) > 0)) {
								priceRangeBar.setClickable(false);
								priceRangeBar.setEnabled(false);
							}
							if (minPriceBound > 0
									&& maxPriceBound > minPriceBound) {
								priceRangeBar.setMinStartValue(minPriceBound);
								priceRangeBar.setMaxStartValue(maxPriceBound);
							}
						} catch (Exception e) {
							e.printStackTrace();
							priceRangeBar.setClickable(false);
							priceRangeBar.setEnabled(false);
						}
						// Clearing priceSortOrder makes the first price tap sort cheapest first
						// and record "asc".
						priceSortOrder = "";

					} catch (Exception e) {
						e.printStackTrace();
						minPriceBound = 0F;
						maxPriceBound = 10000F;
					}
					priceRangeBar.invalidate();

					busListView = (ExpandableListView) findViewById(R.id.busListView);

					// A new adapter over a new map replaces the old one. The per-operator lists
					// and the ungrouped list go into the map by reference, and the reset paths
					// later put these same lists back.
					groupedServices = new LinkedHashMap<String, ArrayList<ABServiceDetails>>();

					busListAdapter = new BusListAdapter(
							getApplicationContext(), this, R.layout.row_citylist, "", groupedServices);

					if (operatorServiceGroups != null
							&& operatorServiceGroups.length > 0) {
						for (int i = 0; i < operatorFilters.size(); i++) {
							groupedServices.put(operatorFilters.get(i)
									.getFilterName(), operatorServiceGroups[i]);
						}
					}

					// The travels group is added even when empty, so with no operator groups
					// exactly one group is shown.
					groupedServices.put(getString(R.string.travels),
							ungroupedServices);
					busListView.setAdapter(busListAdapter);

					busListAdapter.setGroupedServices(groupedServices);
					// With operator groups, the last group (travels) is expanded and the first
					// operator group collapsed; a lone group without operator groups is expanded.
					// The same block follows each regrouping in onClick.
					if (hasOperatorGroups && groupedServices.size() >= 2 ) {
						busListView.expandGroup(groupedServices.size()-1);
						busListView.collapseGroup(0);
					}
					if (hasOperatorGroups && groupedServices.size() == 1) {
						busListView.collapseGroup(0);
					}
					else if (!hasOperatorGroups && groupedServices.size() == 1) {
						busListView.expandGroup(0);
					}

					busListAdapter.notifyDataSetChanged();
				}
			} else {
				// An empty list hides the list and quick buttons, shows the no-services panel and
				// locks the drawer.
				busListView.setVisibility(View.GONE);
				showErrorMessage(getString(R.string.no_services_found_title));
				filterFab.setVisibility(View.GONE);
				acFab.setVisibility(View.GONE);
				sleeperFab.setVisibility(View.GONE);
				nonAcFab.setVisibility(View.GONE);

				lockRightDrawer();
			}

		}

	}

	/**
	 * Locks the right-hand navigation drawer closed. No other call in this class changes the lock
	 * mode.
	 */
	private void lockRightDrawer() {
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, findViewById(R.id.rightfragment_navigation_drawer));
	}

	/**
	 * Marks the failure as a network issue for analytics, hides the list and quick buttons and
	 * shows the network panel, which also locks the drawer.
	 */
	@Override
	public void onFailure(String error) {
		failureReason = getString(R.string.localytic_network_issue);
		hideProgress();
		busListView.setVisibility(View.GONE);
		filterFab.setVisibility(View.GONE);
		acFab.setVisibility(View.GONE);
		sleeperFab.setVisibility(View.GONE);
		nonAcFab.setVisibility(View.GONE);

		showNetworkError(getString(R.string.no_internet_connection));

	}

	/**
	 * Single dispatcher for every registered view. The quick buttons (acfab, nonacfab, sleeperfab)
	 * toggle a stored bus-type record and re-filter at once, whereas the drawer controls only
	 * change records or flags and wait for the apply button or the tick. Sort buttons reorder the
	 * groups currently shown, and the date controls clear filters and refetch.
	 */
	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.backImageView:

			appUtils.hideKeyboard(this);
			if(!searchTracked){
				sendSearchAnalytics(false, false);
			}

			if (drawerLayout.isDrawerOpen(Gravity.END)) {
				drawerLayout.closeDrawer(Gravity.END);
			} else {
				finish();
			}
			// The exit animation is applied both when the drawer is closed and when the activity
			// finishes.
			overridePendingTransition(R.anim.back1, R.anim.back2);
			break;

		// Clears filters, then requests the day before the current journey date unless it is
		// earlier than today. The checks compare numeric year, month and day: a later year passes;
		// otherwise a later month in the same or a later year passes; otherwise a day at or after
		// today's passes when the year or month is not earlier. Example with today at day 15: a
		// target of day 15 in the current month passes the third check, day 14 shows the
		// invalid-date snackbar.
		case R.id.prevButton:
			resetFilterState();
			backwardDateClicked = true;

			// resetFilters rebuilds the list from the current response before the new request is
			// sent.
			resetFilters();

			try {
				String sourceDate = searchData.getJdate();
				SimpleDateFormat dateFormater = new SimpleDateFormat(
						"yyyy-MM-dd", Locale.US);

				Date formattedDate = dateFormater
						.parse(sourceDate);
				formattedDate = DateUtils.addDays(formattedDate, -1);
				String updatedDate = dateFormater.format(formattedDate);
				String[] breakDateArray = updatedDate.split("-");
				if (Integer.parseInt(breakDateArray[0]) > Integer
						.parseInt(currentYear)) {
					dateChanged = true;
					searchForDate(updatedDate);
				} else
					dateChanged = false;

				if (!dateChanged) {

					if (Integer.parseInt(breakDateArray[1]) > Integer
							.parseInt(currentMonth)
							&& Integer.parseInt(breakDateArray[0]) >= Integer
									.parseInt(currentYear)) {
						dateChanged = true;
						searchForDate(updatedDate);
					} else
						dateChanged = false;
				}

				if (!dateChanged) {
					if (Integer.parseInt(breakDateArray[2]) >= Integer
							.parseInt(currentDay)
							&& (Integer.parseInt(breakDateArray[0]) >= Integer
									.parseInt(currentYear) || Integer
									.parseInt(breakDateArray[1]) >= Integer
									.parseInt(currentMonth))) {
						dateChanged = true;
						searchForDate(updatedDate);
					} else
						dateChanged = false;
				}

				if (!dateChanged) {
					showInvalidDateSnackbar();
				}

			} catch (Exception e) {
				// A parse failure shows the exception message in a toast and leaves the date
				// unchanged.
				Toast.makeText(getApplicationContext(), e.getMessage(),
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
			break;

		// Opens the calendar with the current selection; the answer comes back through
		// onActivityResult, which checks result code 1000.
		case R.id.dateTextView:
			Intent calendarIntent = new Intent(ABSearchBusActivity.this,
					ABCalenderActivity.class);
			if (selectedDate != null)
				calendarIntent.putExtra("selected_date", selectedDate);

			startActivityForResult(calendarIntent, 1000);
			break;

		// Moves one day forward with no upper check here; updateDateArrows hides the next arrow on
		// maxDate. dateChanged is set directly so searchForDate sends the request.
		case R.id.nextButton:
			resetFilterState();
			forwardDateClicked = true;
			resetFilters();

			try {
				String sourceDate = searchData.getJdate();
				dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

				Date formattedDate = DateUtils.addDays(dateFormat
						.parse(sourceDate), 1);
				String updatedDate = dateFormat.format(formattedDate);
				dateChanged = true;
				searchForDate(updatedDate);
			} catch (ParseException e) {
				Toast.makeText(getApplicationContext(), e.getMessage(),
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}

			break;

		// Flattens every shown group in map order into one list, sorts it with timeComparator
		// under the current timeSortOrder, and regroups it with the same operator-ID rule as
		// showServiceResults, so each group ends up sorted on its own. It starts from what the
		// adapter shows, so a filtered list stays filtered.
		case R.id.timeLayout:
			try {
				timeSorted = true;
				if (busListAdapter.getGroupedServices() != null
						&& busListAdapter.getGroupedServices().size() > 0) {
					ArrayList<ABServiceDetails> timeSortedServices = new ArrayList<ABServiceDetails>();
					for (Map.Entry<String, ArrayList<ABServiceDetails>> entry : busListAdapter
							.getGroupedServices().entrySet()) {
						for (ABServiceDetails service : entry.getValue()) {
							timeSortedServices.add(service);
						}
					}
					Collections.sort(timeSortedServices, timeComparator);

					// A new map replaces groupedServices while the adapter object stays the same
					// and is handed the map below.
					groupedServices = new LinkedHashMap<String, ArrayList<ABServiceDetails>>();

					ArrayList<ABServiceDetails> timeSortedGroupBackup = new ArrayList<ABServiceDetails>();
					timeSortedGroups = new ArrayList[operatorFilters.size()];

					if (operatorFilters != null && operatorFilters.size() > 0) {
						for (int i = 0; i < operatorFilters.size(); i++) {
							timeSortedGroups[i] = new ArrayList<ABServiceDetails>();
						}
					}

					if (operatorIds != null && operatorIds.size() > 0) {

						for (int i = 0; i < operatorIds.size(); i++) {
							for (ABServiceDetails abBusDetails : timeSortedServices) {
								if (abBusDetails.getTravelerAgentNameMapID()
										.equalsIgnoreCase(operatorIds.get(i))) {
									timeSortedGroups[i].add(abBusDetails);
								} else {
									if (!operatorIds.contains(abBusDetails
											.getTravelerAgentNameMapID())
											&& !timeSortedGroupBackup
													.contains(abBusDetails))
										timeSortedGroupBackup.add(abBusDetails);
								}
							}
						}
					} else {
						for (ABServiceDetails abBusDetails : timeSortedServices) {
							timeSortedGroupBackup.add(abBusDetails);
						}
					}

					if (operatorFilters != null)
						hasOperatorGroups = operatorFilters.size() > 0;
					else
						hasOperatorGroups = false;

					if (timeSortedGroups != null && timeSortedGroups.length > 0) {
						for (int i = 0; i < operatorFilters.size(); i++) {
							groupedServices
									.put(operatorFilters.get(i).getFilterName(),
											timeSortedGroups[i]);
						}
					}

					groupedServices.put(getString(R.string.travels),
							timeSortedGroupBackup);

					busListView.setAdapter(busListAdapter);
					busListAdapter.setGroupedServices(groupedServices);

					if (hasOperatorGroups && groupedServices.size() >= 2) {
						busListView.expandGroup(groupedServices.size()-1);
						busListView.collapseGroup(0);
					}

					if (hasOperatorGroups && groupedServices.size() == 1) {
						busListView.collapseGroup(0);
					} else if (!hasOperatorGroups && groupedServices.size() == 1) {
						busListView.expandGroup(0);
					}

					busListAdapter.notifyDataSetChanged();

					// The flip follows the sort just done: a previous "asc" made the comparator
					// put the latest departures first, so the icon becomes the desc arrow and the
					// field "desc"; an empty or "desc" value sorted earliest first and becomes
					// "asc".
					if (timeSortOrder != null
							&& !timeSortOrder.equalsIgnoreCase("")
							&& !timeSortOrder.equalsIgnoreCase("desc")) {
						timeSortButton.setCompoundDrawablesWithIntrinsicBounds(
								0, 0, R.drawable.ic_sort_desc, 0);
						seatSortButton.setCompoundDrawablesWithIntrinsicBounds(
								0, 0, 0, 0);
						priceSortButton
								.setCompoundDrawablesWithIntrinsicBounds(0, 0,
										0, 0);
						timeSortButton.setTextColor(ContextCompat.getColor(
								ABSearchBusActivity.this,
								R.color.searchbackground));
						seatSortButton.setTextColor(ContextCompat.getColor(
								ABSearchBusActivity.this, R.color.textcolor));
						priceSortButton.setTextColor(ContextCompat.getColor(
								ABSearchBusActivity.this, R.color.textcolor));
						timeSortOrder = "desc";
					} else {
						timeSortButton.setCompoundDrawablesWithIntrinsicBounds(
								0, 0, R.drawable.ic_sort_asc, 0);
						seatSortButton.setCompoundDrawablesWithIntrinsicBounds(
								0, 0, 0, 0);
						priceSortButton
								.setCompoundDrawablesWithIntrinsicBounds(0, 0,
										0, 0);
						timeSortButton.setTextColor(ContextCompat.getColor(
								ABSearchBusActivity.this,
								R.color.searchbackground));
						seatSortButton.setTextColor(ContextCompat.getColor(
								ABSearchBusActivity.this, R.color.textcolor));
						priceSortButton.setTextColor(ContextCompat.getColor(
								ABSearchBusActivity.this, R.color.textcolor));
						timeSortOrder = "asc";
					}

				}
			} catch (Exception e) {
			}

			break;

		// Same flatten, sort and regroup steps as the time button, using seatComparator and
		// seatSortOrder, with the same rule for flipping the field after sorting.
		case R.id.seatLayout:
			try {
				seatsSorted = true;
				if (busListAdapter.getGroupedServices() != null
						&& busListAdapter.getGroupedServices().size() > 0) {
					ArrayList<ABServiceDetails> timeSortedServices = new ArrayList<ABServiceDetails>();
					for (Map.Entry<String, ArrayList<ABServiceDetails>> entry : busListAdapter
							.getGroupedServices().entrySet()) {
						for (ABServiceDetails service : entry.getValue()) {
							timeSortedServices.add(service);
						}
					}

					Collections.sort(timeSortedServices, seatComparator);

					groupedServices = new LinkedHashMap<String, ArrayList<ABServiceDetails>>();

					ArrayList<ABServiceDetails> timeSortedGroupBackup = new ArrayList<ABServiceDetails>();
					timeSortedGroups = new ArrayList[operatorFilters.size()];

					if (operatorFilters != null && operatorFilters.size() > 0) {
						for (int i = 0; i < operatorFilters.size(); i++) {
							timeSortedGroups[i] = new ArrayList<ABServiceDetails>();
						}
					}

					if (operatorIds != null && operatorIds.size() > 0) {

						for (int i = 0; i < operatorIds.size(); i++) {
							for (ABServiceDetails abBusDetails : timeSortedServices) {
								if (abBusDetails.getTravelerAgentNameMapID()
										.equalsIgnoreCase(operatorIds.get(i))) {
									timeSortedGroups[i].add(abBusDetails);
								} else {
									if (!operatorIds.contains(abBusDetails
											.getTravelerAgentNameMapID())
											&& !timeSortedGroupBackup
													.contains(abBusDetails))
										timeSortedGroupBackup.add(abBusDetails);
								}
							}
						}
					} else {
						for (ABServiceDetails abBusDetails : timeSortedServices) {
							timeSortedGroupBackup.add(abBusDetails);
						}
					}

					if (operatorFilters != null)
						hasOperatorGroups = operatorFilters.size() > 0;
					else
						hasOperatorGroups = false;

					if (timeSortedGroups != null && timeSortedGroups.length > 0) {
						for (int i = 0; i < operatorFilters.size(); i++) {
							groupedServices
									.put(operatorFilters.get(i).getFilterName(),
											timeSortedGroups[i]);
						}
					}

					groupedServices.put(getString(R.string.travels),
							timeSortedGroupBackup);

					busListView.setAdapter(busListAdapter);
					busListAdapter.setGroupedServices(groupedServices);

					if (hasOperatorGroups && groupedServices.size() >= 2) {
						busListView.expandGroup(groupedServices.size()-1);
						busListView.collapseGroup(0);
					}

					if (hasOperatorGroups && groupedServices.size() == 1) {
						busListView.collapseGroup(0);
					} else if (!hasOperatorGroups && groupedServices.size() == 1) {
						busListView.expandGroup(0);
					}

					busListAdapter.notifyDataSetChanged();

					if (seatSortOrder != null
							&& !seatSortOrder.equalsIgnoreCase("")
							&& !seatSortOrder.equalsIgnoreCase("desc")) {
						seatSortButton.setCompoundDrawablesWithIntrinsicBounds(
								0, 0, R.drawable.ic_sort_desc, 0);
						timeSortButton.setCompoundDrawablesWithIntrinsicBounds(
								0, 0, 0, 0);
						priceSortButton
								.setCompoundDrawablesWithIntrinsicBounds(0, 0,
										0, 0);
						seatSortButton.setTextColor(ContextCompat.getColor(
								ABSearchBusActivity.this,
								R.color.searchbackground));
						timeSortButton.setTextColor(ContextCompat.getColor(
								ABSearchBusActivity.this, R.color.textcolor));
						priceSortButton.setTextColor(ContextCompat.getColor(
								ABSearchBusActivity.this, R.color.textcolor));
						seatSortOrder = "desc";
					} else {
						seatSortButton.setCompoundDrawablesWithIntrinsicBounds(
								0, 0, R.drawable.ic_sort_asc, 0);
						timeSortButton.setCompoundDrawablesWithIntrinsicBounds(
								0, 0, 0, 0);
						priceSortButton
								.setCompoundDrawablesWithIntrinsicBounds(0, 0,
										0, 0);
						seatSortButton.setTextColor(ContextCompat.getColor(
								ABSearchBusActivity.this,
								R.color.searchbackground));
						timeSortButton.setTextColor(ContextCompat.getColor(
								ABSearchBusActivity.this, R.color.textcolor));
						priceSortButton.setTextColor(ContextCompat.getColor(
								ABSearchBusActivity.this, R.color.textcolor));
						seatSortOrder = "asc";
					}

				}
			} catch (Exception e) {
			}
			break;

		// Same steps with priceComparator. priceSortOrder is empty after showServiceResults, so
		// the first tap sorts cheapest first and records "asc"; the next tap reverses it.
		case R.id.priceLayout:
			try {
				priceSorted = true;
				if (busListAdapter.getGroupedServices() != null
						&& busListAdapter.getGroupedServices().size() > 0) {
					ArrayList<ABServiceDetails> timeSortedServices = new ArrayList<ABServiceDetails>();
					for (Map.Entry<String, ArrayList<ABServiceDetails>> entry : busListAdapter
							.getGroupedServices().entrySet()) {
						for (ABServiceDetails service : entry.getValue()) {
							timeSortedServices.add(service);
						}
					}

					Collections.sort(timeSortedServices, priceComparator);
					groupedServices = new LinkedHashMap<String, ArrayList<ABServiceDetails>>();

					ArrayList<ABServiceDetails> timeSortedGroupBackup = new ArrayList<ABServiceDetails>();
					timeSortedGroups = new ArrayList[operatorFilters.size()];

					if (operatorFilters != null && operatorFilters.size() > 0) {
						for (int i = 0; i < operatorFilters.size(); i++) {
							timeSortedGroups[i] = new ArrayList<ABServiceDetails>();
						}
					}
					if (operatorIds != null && operatorIds.size() > 0) {

						for (int i = 0; i < operatorIds.size(); i++) {
							for (ABServiceDetails abBusDetails : timeSortedServices) {
								if (abBusDetails.getTravelerAgentNameMapID()
										.equalsIgnoreCase(operatorIds.get(i))) {
									timeSortedGroups[i].add(abBusDetails);
								} else {
									if (!operatorIds.contains(abBusDetails
											.getTravelerAgentNameMapID())
											&& !timeSortedGroupBackup
													.contains(abBusDetails))
										timeSortedGroupBackup.add(abBusDetails);
								}
							}

						}
					} else {
						for (ABServiceDetails abBusDetails : timeSortedServices) {
							timeSortedGroupBackup.add(abBusDetails);
						}
					}

					if (operatorFilters != null)
						hasOperatorGroups = operatorFilters.size() > 0;
					else
						hasOperatorGroups = false;

					if (timeSortedGroups != null && timeSortedGroups.length > 0) {
						for (int i = 0; i < operatorFilters.size(); i++) {
							groupedServices
									.put(operatorFilters.get(i).getFilterName(),
											timeSortedGroups[i]);
						}
					}

					groupedServices.put(getString(R.string.travels),
							timeSortedGroupBackup);

					busListView.setAdapter(busListAdapter);
					busListAdapter.setGroupedServices(groupedServices);

					if (hasOperatorGroups && groupedServices.size() >= 2) {
						busListView.expandGroup(groupedServices.size() -1);
						busListView.collapseGroup(0);
					}

					if (hasOperatorGroups && groupedServices.size() == 1) {
						busListView.collapseGroup(0);
					} else if (!hasOperatorGroups && groupedServices.size() == 1) {
						busListView.expandGroup(0);
					}

					busListAdapter.notifyDataSetChanged();

					if (priceSortOrder != null
							&& !priceSortOrder.equalsIgnoreCase("")
							&& !priceSortOrder.equalsIgnoreCase("desc")) {
						priceSortButton
								.setCompoundDrawablesWithIntrinsicBounds(0, 0,
										R.drawable.ic_sort_desc, 0);
						timeSortButton.setCompoundDrawablesWithIntrinsicBounds(
								0, 0, 0, 0);
						seatSortButton.setCompoundDrawablesWithIntrinsicBounds(
								0, 0, 0, 0);
						priceSortButton.setTextColor(ContextCompat.getColor(
								ABSearchBusActivity.this,
								R.color.searchbackground));
						timeSortButton.setTextColor(ContextCompat.getColor(
								ABSearchBusActivity.this, R.color.textcolor));
						seatSortButton.setTextColor(ContextCompat.getColor(
								ABSearchBusActivity.this, R.color.textcolor));
						priceSortOrder = "desc";
					} else {
						priceSortButton
								.setCompoundDrawablesWithIntrinsicBounds(0, 0,
										R.drawable.ic_sort_asc, 0);
						timeSortButton.setCompoundDrawablesWithIntrinsicBounds(
								0, 0, 0, 0);
						seatSortButton.setCompoundDrawablesWithIntrinsicBounds(
								0, 0, 0, 0);
						priceSortButton.setTextColor(ContextCompat.getColor(
								ABSearchBusActivity.this,
								R.color.searchbackground));
						timeSortButton.setTextColor(ContextCompat.getColor(
								ABSearchBusActivity.this, R.color.textcolor));
						seatSortButton.setTextColor(ContextCompat.getColor(
								ABSearchBusActivity.this, R.color.textcolor));
						priceSortOrder = "asc";
					}
				}
			} catch (Exception e) {
			}
			break;
		// Toggles the drawer; opening it always shows the main filter panel rather than an option
		// list.
		case R.id.filterfab:
			if (drawerLayout.isDrawerOpen(Gravity.END)) {
				drawerLayout.closeDrawer(Gravity.END);

			} else {
				drawerLayout.openDrawer(Gravity.END);
				cityLayout.setVisibility(View.GONE);
				filterLayout.setVisibility(View.VISIBLE);
				popularCityText.setVisibility(View.GONE);
			}
			break;

		// Toggles the AC bus-type record for the option tagged on this button. A stored record
		// with the same type, name and ID means it is on, so it is deleted and the button and
		// drawer layout show the plain icon; otherwise a record with status "true" is saved and
		// both show the selected icon. An untagged button does nothing.
		case R.id.acfab:
			currentFilterType = getResources().getString(R.string.bustype);
			acFilterClicked = true;
			selectedFilters = new ArrayList<ABSearchFilter>();
			FilterModel filterTag = (FilterModel) acFab.getTag();
			if (filterTag != null) {
				selectedFilters = (ArrayList<ABSearchFilter>) ABSearchFilter
						.find(ABSearchFilter.class,
								"filter_type=? and filter_name =? and filter_id=?",
								currentFilterType, filterTag.getFilterName(),
								filterTag.getFilterID());

				System.out.println("filterTag.getFilterName"
						+ filterTag.getFilterName());
				System.out.println("filterTag.getFilterID"
						+ filterTag.getFilterID());

				if (selectedFilters != null && selectedFilters.size() > 0) {
					// The query already required this ID, so each returned record is deleted.
					for (int i = 0; i < selectedFilters.size(); i++) {
						if (selectedFilters
								.get(i)
								.getFilterID()
								.equalsIgnoreCase(
										String.valueOf(filterTag.getFilterID()))) {
							System.out.println("selectedFilter.get(i).getFilterID()"
									+ selectedFilters.get(i).getFilterID());

							selectedFilters.get(i).delete();
						}
					}
					acFab.setImageDrawable(ContextCompat.getDrawable(
							ABSearchBusActivity.this, R.drawable.ic_ac));
					acLayout.setBackgroundResource(0);
					acLayout.setBackgroundResource(R.drawable.ic_ac);
				} else {
					ABSearchFilter filter = new ABSearchFilter();
					filter.setFilterID(filterTag.getFilterID());
					filter.setFilterStatus("true");
					filter.setFilterType(currentFilterType);
					filter.setFilterName(filterTag.getFilterName());

					filter.save();

					acFab.setImageDrawable(ContextCompat.getDrawable(
							ABSearchBusActivity.this, R.drawable.ic_acfabselected));
					acLayout.setBackgroundResource(0);
					acLayout.setBackgroundResource(R.drawable.ic_acfabselected);

				}
				// After reloading all records, any record or active switch shows the selected
				// filter icon and runs applyFilters at once.
				savedFilters.clear();

				savedFilters = (ArrayList<ABSearchFilter>) ABSearchFilter
						.listAll(ABSearchFilter.class);

				if (savedFilters.size() > 0 || priceFilterOn || anyTimeFilterOn
						|| dropSelected || trackFilterOn) {
					filterFab.setImageDrawable(ContextCompat.getDrawable(
							ABSearchBusActivity.this,
							R.drawable.ic_filterselected));
					applyFilters();
				} else {
					// Nothing active: the range bar and groups are restored, then the list is
					// rebuilt from the response so bounds and tags are recomputed.
					resetFilterState();
					ArrayList<ABServiceDetails> serviceList = new ArrayList<ABServiceDetails>();
					showServiceResults((serviceResponse != null && serviceResponse
							.getServiceDetailsList() != null) ? (ArrayList<ABServiceDetails>) serviceResponse
							.getServiceDetailsList() : serviceList);
				}
			}
			break;

		// Same toggle as the AC quick button, for the option tagged on the non-AC button.
		case R.id.nonacfab:
			currentFilterType = getResources().getString(R.string.bustype);
			selectedFilters = new ArrayList<ABSearchFilter>();
			nonAcFilterClicked = true;
			selectedFilters = new ArrayList<ABSearchFilter>();
			FilterModel nonACfilterTag = (FilterModel) nonAcFab.getTag();
			if (nonACfilterTag != null) {
				selectedFilters = (ArrayList<ABSearchFilter>) ABSearchFilter
						.find(ABSearchFilter.class,
								"filter_type=? and filter_name =? and filter_id=?",
								currentFilterType, nonACfilterTag
										.getFilterName(), nonACfilterTag
										.getFilterID());

				if (selectedFilters != null && selectedFilters.size() > 0) {
					for (int i = 0; i < selectedFilters.size(); i++) {
						if (selectedFilters
								.get(i)
								.getFilterID()
								.equalsIgnoreCase(
										String.valueOf(nonACfilterTag
												.getFilterID()))) {
							selectedFilters.get(i).delete();
						}
					}
					nonAcFab.setImageDrawable(ContextCompat.getDrawable(
							ABSearchBusActivity.this, R.drawable.ic_nonac));
					nonAcLayout.setBackgroundResource(0);
					nonAcLayout.setBackgroundResource(R.drawable.ic_nonac);
				} else {
					ABSearchFilter filter = new ABSearchFilter();
					filter.setFilterID(nonACfilterTag.getFilterID());
					filter.setFilterStatus("true");
					filter.setFilterType(currentFilterType);
					filter.setFilterName(nonACfilterTag.getFilterName());

					filter.save();

					nonAcFab.setImageDrawable(ContextCompat.getDrawable(
							ABSearchBusActivity.this,
							R.drawable.ic_nonacfabselected));
					nonAcLayout.setBackgroundResource(0);
					nonAcLayout.setBackgroundResource(R.drawable.ic_nonacfabselected);

				}
				savedFilters.clear();

				savedFilters = (ArrayList<ABSearchFilter>) ABSearchFilter
						.listAll(ABSearchFilter.class);

				if (savedFilters.size() > 0 || priceFilterOn || anyTimeFilterOn
						|| dropSelected || trackFilterOn) {
					filterFab.setImageDrawable(ContextCompat.getDrawable(
							ABSearchBusActivity.this,
							R.drawable.ic_filterselected));
					applyFilters();
				} else {
					resetFilterState();
					ArrayList<ABServiceDetails> serviceList = new ArrayList<ABServiceDetails>();
					showServiceResults((serviceResponse != null && serviceResponse
							.getServiceDetailsList() != null) ? (ArrayList<ABServiceDetails>) serviceResponse
							.getServiceDetailsList() : serviceList);
				}
			}
			break;

		// Same toggle as the AC quick button, for the option tagged on the sleeper button.
		case R.id.sleeperfab:
			currentFilterType = getResources().getString(R.string.bustype);
			sleeperFilterClicked = true;
			selectedFilters = new ArrayList<ABSearchFilter>();
			FilterModel sleeperfilterTag = (FilterModel) sleeperFab.getTag();
			if (sleeperfilterTag != null) {
				selectedFilters = (ArrayList<ABSearchFilter>) ABSearchFilter
						.find(ABSearchFilter.class,
								"filter_type=? and filter_name =? and filter_id=?",
								currentFilterType, sleeperfilterTag
										.getFilterName(), sleeperfilterTag
										.getFilterID());

				if (selectedFilters != null && selectedFilters.size() > 0) {
					for (int i = 0; i < selectedFilters.size(); i++) {
						if (selectedFilters
								.get(i)
								.getFilterID()
								.equalsIgnoreCase(
										String.valueOf(sleeperfilterTag
												.getFilterID()))) {
							selectedFilters.get(i).delete();
						}
					}
					sleeperFab.setImageDrawable(ContextCompat.getDrawable(
							ABSearchBusActivity.this, R.drawable.ic_sleeper));
					sleeperLayout.setBackgroundResource(0);
					sleeperLayout.setBackgroundResource(R.drawable.ic_sleeper);
				} else {
					ABSearchFilter filter = new ABSearchFilter();
					filter.setFilterID(sleeperfilterTag.getFilterID());
					filter.setFilterStatus("true");
					filter.setFilterType(currentFilterType);
					filter.setFilterName(sleeperfilterTag.getFilterName());

					filter.save();

					sleeperFab.setImageDrawable(ContextCompat.getDrawable(
							ABSearchBusActivity.this,
							R.drawable.ic_sleeperfabselected));
					sleeperLayout.setBackgroundResource(0);
					sleeperLayout
							.setBackgroundResource(R.drawable.ic_sleeperfabselected);
				}
				savedFilters.clear();

				savedFilters = (ArrayList<ABSearchFilter>) ABSearchFilter
						.listAll(ABSearchFilter.class);

				if (savedFilters.size() > 0 || priceFilterOn || anyTimeFilterOn
						|| dropSelected || trackFilterOn) {
					filterFab.setImageDrawable(ContextCompat.getDrawable(
							ABSearchBusActivity.this,
							R.drawable.ic_filterselected));
					applyFilters();
				} else {
					resetFilterState();
					ArrayList<ABServiceDetails> serviceList = new ArrayList<ABServiceDetails>();
					showServiceResults((serviceResponse != null && serviceResponse
							.getServiceDetailsList() != null) ? (ArrayList<ABServiceDetails>) serviceResponse
							.getServiceDetailsList() : serviceList);
				}
			}
			break;
		// Drawer version of the sleeper toggle: it saves or deletes the record and swaps the
		// layout background but neither reloads savedFilters nor filters. The change takes effect
		// on the apply button or the tick, when applyFilters also updates the quick button's icon.
		case R.id.sleeperLayout:
			appUtils.hideKeyboard(this);
			currentFilterType = getResources().getString(R.string.bustype);
			selectedFilters = new ArrayList<ABSearchFilter>();
			sleeperSelected = true;
			selectedFilters = new ArrayList<ABSearchFilter>();
			FilterModel sleeperfilterSideTag = (FilterModel) sleeperLayout
					.getTag();
			if (sleeperfilterSideTag != null) {
				selectedFilters = (ArrayList<ABSearchFilter>) ABSearchFilter
						.find(ABSearchFilter.class,
								"filter_type=? and filter_name =? and filter_id=?",
								currentFilterType, sleeperfilterSideTag
										.getFilterName(), sleeperfilterSideTag
										.getFilterID());

				if (selectedFilters != null && selectedFilters.size() > 0) {
					for (int i = 0; i < selectedFilters.size(); i++) {
						if (selectedFilters
								.get(i)
								.getFilterID()
								.equalsIgnoreCase(
										String.valueOf(sleeperfilterSideTag
												.getFilterID()))) {
							selectedFilters.get(i).delete();
						}
					}

					sleeperLayout.setBackgroundResource(0);
					sleeperLayout.setBackgroundResource(R.drawable.ic_sleeper);
				} else {
					ABSearchFilter filter = new ABSearchFilter();
					filter.setFilterID(sleeperfilterSideTag.getFilterID());
					filter.setFilterStatus("true");
					filter.setFilterType(currentFilterType);
					filter.setFilterName(sleeperfilterSideTag.getFilterName());

					filter.save();

					sleeperLayout.setBackgroundResource(0);
					sleeperLayout
							.setBackgroundResource(R.drawable.ic_sleeperfabselected);
				}
			}
			break;
		// Closes an option panel: the travels, boarding or dropping label and icon are tinted the
		// highlight colour when any record of that panel's type is stored, otherwise reset.
		// Filtering waits for the apply button or the tick.
		case R.id.doneButton:
			appUtils.hideKeyboard(this);
			// Looks up records of the open panel's type only, so the tint reflects that type
			// alone.
			ArrayList<ABSearchFilter> typeFilters = (ArrayList<ABSearchFilter>) ABSearchFilter
					.find(ABSearchFilter.class, "filter_type=?",
							currentFilterType);
			if (currentFilterType.equalsIgnoreCase(getString(R.string.travels))) {
				if (typeFilters != null && typeFilters.size() > 0) {
					travelsText.setTextColor(ContextCompat.getColor(
							ABSearchBusActivity.this,
							R.color.searchbackground));
					travelFilterIcon.setColorFilter(

					ContextCompat.getColor(ABSearchBusActivity.this,
							R.color.searchbackground), PorterDuff.Mode.MULTIPLY);
				} else {
					travelsText.setTextColor(ContextCompat.getColor(
							ABSearchBusActivity.this, R.color.textcolor));
					travelFilterIcon.setColorFilter(

					ContextCompat.getColor(ABSearchBusActivity.this, R.color.viewcolor),
							PorterDuff.Mode.MULTIPLY);
				}
			} else if (currentFilterType.equalsIgnoreCase(getString(R.string.boardingpoint))) {
				if (typeFilters != null && typeFilters.size() > 0) {
					boardingPointText.setTextColor(ContextCompat.getColor(
							ABSearchBusActivity.this,
							R.color.searchbackground));
					boardingFilterIcon.setColorFilter(

					ContextCompat.getColor(ABSearchBusActivity.this,
							R.color.searchbackground), PorterDuff.Mode.MULTIPLY);
				} else {
					boardingPointText.setTextColor(ContextCompat.getColor(
							ABSearchBusActivity.this, R.color.textcolor));
					boardingFilterIcon.setColorFilter(

					ContextCompat.getColor(ABSearchBusActivity.this, R.color.viewcolor),
							PorterDuff.Mode.MULTIPLY);
				}
			}

			else if (currentFilterType.equalsIgnoreCase(getString(R.string.dropingpoint))) {
				if (typeFilters != null && typeFilters.size() > 0) {
					droppingPointText.setTextColor(ContextCompat.getColor(
							ABSearchBusActivity.this,
							R.color.searchbackground));

					droppingFilterIcon.setColorFilter(

					ContextCompat.getColor(ABSearchBusActivity.this,
							R.color.searchbackground), PorterDuff.Mode.MULTIPLY);
				} else {
					droppingPointText.setTextColor(ContextCompat.getColor(
							ABSearchBusActivity.this, R.color.textcolor));
					droppingFilterIcon.setColorFilter(

					ContextCompat.getColor(ABSearchBusActivity.this, R.color.viewcolor),
							PorterDuff.Mode.MULTIPLY);
				}
			}

			travelsText.invalidate();
			boardingPointText.invalidate();
			droppingPointText.invalidate();
			travelFilterIcon.invalidate();
			boardingFilterIcon.invalidate();
			droppingFilterIcon.invalidate();

			cityLayout.setVisibility(View.GONE);
			filterLayout.setVisibility(View.VISIBLE);
			popularCityText.setVisibility(View.GONE);

			break;
		// Returns to the main filter panel without changing any record or tint.
		case R.id.backwardImageView:
			appUtils.hideKeyboard(this);
			cityLayout.setVisibility(View.GONE);
			filterLayout.setVisibility(View.VISIBLE);
			popularCityText.setVisibility(View.GONE);
			break;

		// Applies everything chosen in the drawer. resetFilterState first restores the unfiltered
		// groups and the range bar, then the records are reloaded and applyFilters narrows the
		// list. If applyFilters finds nothing active it clicks the refresh layout, which closes,
		// resets and reopens the drawer; the closeDrawer at the end of this case runs after that
		// and leaves it closed.
		case R.id.tickImageView:
			appUtils.hideKeyboard(this);
			resetFilterState();
			cityLayout.setVisibility(View.GONE);
			filterLayout.setVisibility(View.VISIBLE);
			popularCityText.setVisibility(View.GONE);
			doneButton.setVisibility(View.GONE);
			savedFilters.clear();
			savedFilters = (ArrayList<ABSearchFilter>) ABSearchFilter
					.listAll(ABSearchFilter.class);
			applyFilters();

			// Any record or active switch marks filters as applied for analytics and shows the
			// selected filter icon.
			if (savedFilters.size() > 0 || priceFilterOn || anyTimeFilterOn
					|| trackFilterOn || dropSelected) {
				filterFab.setImageDrawable(ContextCompat.getDrawable(
						ABSearchBusActivity.this,
						R.drawable.ic_filterselected));
				filtersApplied = true;
			} else {
				filtersApplied = false;
				filterFab.setImageDrawable(ContextCompat.getDrawable(
						ABSearchBusActivity.this, R.drawable.ic_filter));
			}

			drawerLayout.closeDrawer(Gravity.END);
			break;

		// Clears every filter: resetFilters deletes all stored records and rebuilds the list from
		// the response, resetFilterState restores the bar and groups, and the groups are put once
		// more here. This block leaves out the travels group when it is empty. The drawer is
		// closed and then reopened, so the user stays in it.
		case R.id.refreshImageView:
			appUtils.hideKeyboard(this);
			drawerLayout.closeDrawer(Gravity.END);
			resetFilters();
			resetFilterState();
			groupedServices = new LinkedHashMap<String, ArrayList<ABServiceDetails>>();
			if (hasOperatorGroups && operatorServiceGroups != null
					&& operatorServiceGroups.length > 0) {
				for (int i = 0; i < operatorServiceGroups.length; i++) {
					groupedServices.put(operatorFilters.get(i).getFilterName(),
							operatorServiceGroups[i]);
				}
			}

			if (ungroupedServices != null && ungroupedServices.size() > 0)
				groupedServices.put(getString(R.string.travels),
						ungroupedServices);

			busListAdapter.setGroupedServices(groupedServices);

			if (hasOperatorGroups && groupedServices.size() >= 2) {
				busListView.expandGroup(groupedServices.size() -1);
				busListView.collapseGroup(0);
			}

			if (hasOperatorGroups && groupedServices.size() == 1) {
				busListView.collapseGroup(0);
			} else if (!hasOperatorGroups && groupedServices.size() == 1) {
				busListView.expandGroup(0);
			}

			busListAdapter.notifyDataSetChanged();
			drawerLayout.openDrawer(5);

			break;

		// Drawer AC toggle: saves or deletes the record and swaps the background, like the sleeper
		// layout, with filtering deferred to the apply button or the tick.
		case R.id.acLayout:
			appUtils.hideKeyboard(this);
			currentFilterType = getResources().getString(R.string.bustype);
			selectedFilters = new ArrayList<ABSearchFilter>();
			acSelected = true;
			selectedFilters = new ArrayList<ABSearchFilter>();
			FilterModel aCfilterTag = (FilterModel) acLayout.getTag();
			if (aCfilterTag != null) {
				selectedFilters = (ArrayList<ABSearchFilter>) ABSearchFilter
						.find(ABSearchFilter.class,
								"filter_type=? and filter_name =? and filter_id=?",
								currentFilterType, aCfilterTag.getFilterName(),
								aCfilterTag.getFilterID());

				if (selectedFilters != null && selectedFilters.size() > 0) {
					for (int i = 0; i < selectedFilters.size(); i++) {
						if (selectedFilters
								.get(i)
								.getFilterID()
								.equalsIgnoreCase(
										String.valueOf(aCfilterTag.getFilterID()))) {
							selectedFilters.get(i).delete();
						}
					}

					acLayout.setBackgroundResource(0);
					acLayout.setBackgroundResource(R.drawable.ic_ac);
				} else {
					ABSearchFilter filter = new ABSearchFilter();
					filter.setFilterID(aCfilterTag.getFilterID());
					filter.setFilterStatus("true");
					filter.setFilterType(currentFilterType);
					filter.setFilterName(aCfilterTag.getFilterName());

					filter.save();
					acLayout.setBackgroundResource(0);
					acLayout.setBackgroundResource(R.drawable.ic_acfabselected);
				}
			}
			break;

		// Drawer non-AC toggle, following the same rules as the AC layout.
		case R.id.nonacLayout:
			appUtils.hideKeyboard(this);
			currentFilterType = getResources().getString(R.string.bustype);
			nonAcSelected = true;
			selectedFilters = new ArrayList<ABSearchFilter>();
			FilterModel nonAcfilterSideTag = (FilterModel) nonAcLayout.getTag();
			if (nonAcfilterSideTag != null) {
				selectedFilters = (ArrayList<ABSearchFilter>) ABSearchFilter
						.find(ABSearchFilter.class,
								"filter_type=? and filter_name =? and filter_id=?",
								currentFilterType, nonAcfilterSideTag
										.getFilterName(), nonAcfilterSideTag
										.getFilterID());

				if (selectedFilters != null && selectedFilters.size() > 0) {
					for (int i = 0; i < selectedFilters.size(); i++) {
						if (selectedFilters
								.get(i)
								.getFilterID()
								.equalsIgnoreCase(
										String.valueOf(nonAcfilterSideTag
												.getFilterID()))) {
							selectedFilters.get(i).delete();
						}
					}

					nonAcLayout.setBackgroundResource(0);
					nonAcLayout.setBackgroundResource(R.drawable.ic_nonac);
				}

				else {
					ABSearchFilter filter = new ABSearchFilter();
					filter.setFilterID(nonAcfilterSideTag.getFilterID());
					filter.setFilterStatus("true");
					filter.setFilterType(currentFilterType);
					filter.setFilterName(nonAcfilterSideTag.getFilterName());

					filter.save();
					nonAcLayout.setBackgroundResource(0);
					nonAcLayout
							.setBackgroundResource(R.drawable.ic_nonacfabselected);

				}
			}
			break;

		// Flips the tracking switch and its tint; applyFilters reads the switch on the apply
		// button or the tick.
		case R.id.trackFilterLayout:
			appUtils.hideKeyboard(this);
			if (trackFilterOn) {
				trackFilterOn = false;
				trackText.setTextColor(ContextCompat.getColor(ABSearchBusActivity.this,
						R.color.textcolor));
				trackFilterIcon.setColorFilter(

				ContextCompat.getColor(ABSearchBusActivity.this, R.color.viewcolor),
						PorterDuff.Mode.MULTIPLY);
			} else {
				trackFilterOn = true;
				trackText.setTextColor(ContextCompat.getColor(ABSearchBusActivity.this,
						R.color.searchbackground));
				trackFilterIcon.setColorFilter(

				ContextCompat.getColor(ABSearchBusActivity.this, R.color.searchbackground),
						PorterDuff.Mode.MULTIPLY);
			}
			break;

		// Flips the price-drop switch and its tint; applyFilters reads it as dropSelected.
		case R.id.dropFilterLayout:
			appUtils.hideKeyboard(this);
			if (dropSelected) {
				dropSelected = false;
				dropText.setTextColor(ContextCompat.getColor(ABSearchBusActivity.this,
						R.color.textcolor));
				dropFilterIcon.setColorFilter(

				ContextCompat.getColor(ABSearchBusActivity.this, R.color.viewcolor),
						PorterDuff.Mode.MULTIPLY);
			} else {
				dropSelected = true;
				dropText.setTextColor(ContextCompat.getColor(ABSearchBusActivity.this,
						R.color.searchbackground));
				dropFilterIcon.setColorFilter(

				ContextCompat.getColor(ABSearchBusActivity.this, R.color.searchbackground),
						PorterDuff.Mode.MULTIPLY);
			}
			break;

		// Opens the travels option panel: currentFilterType selects the list the text watcher and
		// done button act on, appliedFilters marks the stored choices, and the adapter gets the
		// full travels list.
		case R.id.travelsLayout:
			appUtils.hideKeyboard(this);
			doneButton.setVisibility(View.VISIBLE);
			currentFilterType = getResources().getString(R.string.travels);
			appliedFilters = (ArrayList<ABSearchFilter>) ABSearchFilter
					.listAll(ABSearchFilter.class);
			cityLayout.setVisibility(View.VISIBLE);
			cityEditText.setHint(currentFilterType);
			filterLayout.setVisibility(View.GONE);
			popularCityText.setVisibility(View.GONE);
			filterAdapter.updateFilters(travelsFilters, appliedFilters);
			break;

		// Opens the boarding option panel with the full boarding list and the stored choices.
		case R.id.boardingpointLayout:
			appUtils.hideKeyboard(this);
			doneButton.setVisibility(View.VISIBLE);
			cityLayout.setVisibility(View.VISIBLE);
			filterLayout.setVisibility(View.GONE);
			popularCityText.setVisibility(View.GONE);
			currentFilterType = getResources().getString(R.string.boardingpoint);
			cityEditText.setHint(currentFilterType);
			appliedFilters = (ArrayList<ABSearchFilter>) ABSearchFilter
					.listAll(ABSearchFilter.class);
			filterAdapter.updateFilters(boardingFilters, appliedFilters);
			break;

		// Opens the dropping option panel with the full dropping list and the stored choices.
		case R.id.droapingpointLayout:
			appUtils.hideKeyboard(this);
			doneButton.setVisibility(View.VISIBLE);
			currentFilterType = getResources().getString(R.string.dropingpoint);
			cityEditText.setHint(currentFilterType);
			cityLayout.setVisibility(View.VISIBLE);
			filterLayout.setVisibility(View.GONE);
			popularCityText.setVisibility(View.GONE);
			appliedFilters = (ArrayList<ABSearchFilter>) ABSearchFilter
					.listAll(ABSearchFilter.class);
			filterAdapter.updateFilters(droppingFilters, appliedFilters);
			break;

		// Each slot layout flips its flag and swaps colour and icon between plain and highlighted;
		// the slot is applied on the apply button or the tick.
		case R.id.before10AMLayout:
			appUtils.hideKeyboard(this);
			if (before10AMSelected) {
				before10AMSelected = false;
				before10AMText.setTextColor(ContextCompat.getColor(
						ABSearchBusActivity.this, R.color.textcolor));
				before10AMIcon.setImageDrawable(ContextCompat.getDrawable(
						ABSearchBusActivity.this,
						R.drawable.ic_beforeten));
			} else {
				before10AMSelected = true;
				before10AMText.setTextColor(ContextCompat.getColor(
						ABSearchBusActivity.this,
						R.color.searchbackground));
				before10AMIcon.setImageDrawable(ContextCompat.getDrawable(
						ABSearchBusActivity.this,
						R.drawable.ic_beforeten_red));
			}
			break;

		case R.id.after10AMLayout:
			appUtils.hideKeyboard(this);
			if (after10AMSelected) {
				after10AMSelected = false;
				after10AMText.setTextColor(ContextCompat.getColor(
						ABSearchBusActivity.this, R.color.textcolor));
				after10AMIcon.setImageDrawable(ContextCompat.getDrawable(
						ABSearchBusActivity.this,
						R.drawable.ic_afterten));
			} else {
				after10AMSelected = true;
				after10AMText.setTextColor(ContextCompat.getColor(
						ABSearchBusActivity.this,
						R.color.searchbackground));
				after10AMIcon.setImageDrawable(ContextCompat.getDrawable(
						ABSearchBusActivity.this,
						R.drawable.ic_afterten_red));
			}
			break;
		case R.id.after5PMLayout:
			appUtils.hideKeyboard(this);
			if (after5PMSelected) {
				after5PMSelected = false;
				after5PMText.setTextColor(ContextCompat.getColor(ABSearchBusActivity.this,
						R.color.textcolor));
				after5PMIcon.setImageDrawable(ContextCompat.getDrawable(
						ABSearchBusActivity.this,
						R.drawable.ic_afterfive));
			} else {
				after5PMSelected = true;
				after5PMText.setTextColor(ContextCompat.getColor(ABSearchBusActivity.this,
						R.color.searchbackground));
				after5PMIcon.setImageDrawable(ContextCompat.getDrawable(
						ABSearchBusActivity.this,
						R.drawable.ic_afterfive_red));
			}
			break;
		case R.id.after11PMLayout:
			appUtils.hideKeyboard(this);
			if (after11PMSelected) {
				after11PMSelected = false;
				after11PMText.setTextColor(ContextCompat.getColor(ABSearchBusActivity.this,
						R.color.textcolor));
				after11PMIcon.setImageDrawable(ContextCompat.getDrawable(
						ABSearchBusActivity.this,
						R.drawable.ic_night));
			} else {
				after11PMSelected = true;
				after11PMText.setTextColor(ContextCompat.getColor(ABSearchBusActivity.this,
						R.color.searchbackground));
				after11PMIcon.setImageDrawable(ContextCompat.getDrawable(
						ABSearchBusActivity.this,
						R.drawable.ic_night_red));
			}
			break;

		// Same sequence as the tick: restore, reload records, filter, set the filter icon and
		// close the drawer.
		case R.id.applyButton:
			appUtils.hideKeyboard(this);
			resetFilterState();
			cityLayout.setVisibility(View.GONE);
			filterLayout.setVisibility(View.VISIBLE);
			popularCityText.setVisibility(View.GONE);
			doneButton.setVisibility(View.GONE);
			savedFilters.clear();
			savedFilters = (ArrayList<ABSearchFilter>) ABSearchFilter
					.listAll(ABSearchFilter.class);
			applyFilters();

			if (savedFilters.size() > 0 || priceFilterOn || anyTimeFilterOn
					|| trackFilterOn || dropSelected) {
				filterFab.setImageDrawable(ContextCompat.getDrawable(
						ABSearchBusActivity.this,
						R.drawable.ic_filterselected));
				filtersApplied = true;
			} else {
				filtersApplied = false;
				filterFab.setImageDrawable(ContextCompat.getDrawable(
						ABSearchBusActivity.this, R.drawable.ic_filter));
			}

			drawerLayout.closeDrawer(Gravity.END);
			break;
		// Same sequence as the refresh layout: delete records, restore the unfiltered groups and
		// reopen the drawer.
		case R.id.resetButton:
			appUtils.hideKeyboard(this);
			drawerLayout.closeDrawer(Gravity.END);
			resetFilters();
			resetFilterState();
			groupedServices = new LinkedHashMap<String, ArrayList<ABServiceDetails>>();
			if (hasOperatorGroups && operatorServiceGroups != null
					&& operatorServiceGroups.length > 0) {
				for (int i = 0; i < operatorServiceGroups.length; i++) {
					groupedServices.put(operatorFilters.get(i).getFilterName(),
							operatorServiceGroups[i]);
				}
			}

			if (ungroupedServices != null && ungroupedServices.size() > 0)
				groupedServices.put(getString(R.string.travels),
						ungroupedServices);

			busListAdapter.setGroupedServices(groupedServices);

			if (hasOperatorGroups && groupedServices.size() >= 2) {
				busListView.expandGroup(groupedServices.size() -1);
				busListView.collapseGroup(0);
			}

			if (hasOperatorGroups && groupedServices.size() == 1) {
				busListView.collapseGroup(0);
			} else if (!hasOperatorGroups && groupedServices.size() == 1) {
				busListView.expandGroup(0);
			}

			busListAdapter.notifyDataSetChanged();
			drawerLayout.openDrawer(5);
			break;
		}

	}

	/**
	 * Deletes every stored filter record and returns the slot flags, price, tracking and deal
	 * switches and all drawer visuals to their plain state, then rebuilds the list from
	 * serviceResponse through showServiceResults, which also recomputes the price bounds. Deletion
	 * is skipped if listing the records threw.
	 */
	private void resetFilters() {
		List<ABSearchFilter> operatorList = null;
		try {
			operatorList = ABSearchFilter
					.listAll(ABSearchFilter.class);
		} catch (Exception e) {
		}

		if (operatorList != null)
			ABSearchFilter.deleteAll(ABSearchFilter.class);
		before10AMSelected = false;
		after10AMSelected = false;
		after5PMSelected = false;
		after11PMSelected = false;
		anyTimeFilterOn = false;
		priceFilterOn = false;

		before10AMText.setTextColor(ContextCompat.getColor(ABSearchBusActivity.this,
				R.color.textcolor));
		before10AMIcon.setImageDrawable(ContextCompat.getDrawable(
				ABSearchBusActivity.this,
				R.drawable.ic_beforeten));

		after10AMText.setTextColor(ContextCompat.getColor(ABSearchBusActivity.this,
				R.color.textcolor));
		after10AMIcon.setImageDrawable(ContextCompat.getDrawable(ABSearchBusActivity.this,
				R.drawable.ic_afterten));

		after5PMText.setTextColor(ContextCompat.getColor(ABSearchBusActivity.this,
				R.color.textcolor));
		after5PMIcon.setImageDrawable(ContextCompat.getDrawable(ABSearchBusActivity.this,
				R.drawable.ic_afterfive));

		after11PMText.setTextColor(ContextCompat.getColor(ABSearchBusActivity.this,
				R.color.textcolor));
		after11PMIcon.setImageDrawable(ContextCompat.getDrawable(ABSearchBusActivity.this,
				R.drawable.ic_night));

		sleeperLayout.setBackgroundResource(R.drawable.ic_sleeper);
		acLayout.setBackgroundResource(R.drawable.ic_ac);
		nonAcLayout.setBackgroundResource(R.drawable.ic_nonac);

		trackFilterOn = false;
		dropSelected = false;
		dropText.setTextColor(ContextCompat.getColor(ABSearchBusActivity.this,
				R.color.textcolor));
		dropFilterIcon.setColorFilter(

		ContextCompat.getColor(ABSearchBusActivity.this, R.color.viewcolor), PorterDuff.Mode.MULTIPLY);

		trackText.setTextColor(ContextCompat.getColor(ABSearchBusActivity.this,
				R.color.textcolor));
		trackFilterIcon.setColorFilter(

		ContextCompat.getColor(ABSearchBusActivity.this, R.color.viewcolor), PorterDuff.Mode.MULTIPLY);

		travelsText.setTextColor(ContextCompat.getColor(ABSearchBusActivity.this,
				R.color.textcolor));
		travelFilterIcon.setColorFilter(

		ContextCompat.getColor(ABSearchBusActivity.this, R.color.viewcolor), PorterDuff.Mode.MULTIPLY);

		boardingPointText.setTextColor(ContextCompat.getColor(ABSearchBusActivity.this,
				R.color.textcolor));
		boardingFilterIcon.setColorFilter(

		ContextCompat.getColor(ABSearchBusActivity.this, R.color.viewcolor), PorterDuff.Mode.MULTIPLY);

		droppingPointText.setTextColor(ContextCompat.getColor(ABSearchBusActivity.this,
				R.color.textcolor));
		droppingFilterIcon.setColorFilter(

		ContextCompat.getColor(ABSearchBusActivity.this, R.color.viewcolor), PorterDuff.Mode.MULTIPLY);
		priceRangeBar = (CrystalRangeSeekbar) findViewById(R.id.rangebar);

		ArrayList<ABServiceDetails> serviceList = new ArrayList<ABServiceDetails>();
		showServiceResults((serviceResponse != null && serviceResponse
				.getServiceDetailsList() != null) ? (ArrayList<ABServiceDetails>) serviceResponse
				.getServiceDetailsList() : serviceList);
	}

	/**
	 * Restores the unfiltered view without deleting stored records: plain quick-button icons, a
	 * range bar set back to the bounds, labels read back from the bar, and groupedServices rebuilt
	 * from the unfiltered per-operator lists. The four category switches are set to true;
	 * applyFilters recomputes them from the records before it uses them.
	 */
	private void resetFilterState() {

		filterFab.setImageDrawable(ContextCompat.getDrawable(ABSearchBusActivity.this,
				R.drawable.ic_filter));
		acFab.setImageDrawable(ContextCompat.getDrawable(ABSearchBusActivity.this,
				R.drawable.ic_ac));
		nonAcFab.setImageDrawable(ContextCompat.getDrawable(ABSearchBusActivity.this,
				R.drawable.ic_nonac));
		sleeperFab.setImageDrawable(ContextCompat.getDrawable(ABSearchBusActivity.this,
				R.drawable.ic_sleeper));

		priceRangeBar = (CrystalRangeSeekbar) findViewById(R.id.rangebar);

		// First reapplies the current selection so the bar's range covers it.
		priceRangeBar.setCornerRadius(10.0F).setMinValue(selectedMinPrice.floatValue()).setMinStartValue(selectedMinPrice)
				.setMaxValue(selectedMaxPrice).setMaxStartValue(selectedMaxPrice).setDataType(3).apply();

		// If the selection lies inside the bounds, the bar goes back to the full bounds while
		// selectedMinPrice and selectedMaxPrice keep their values: bounds 300 to 1500 and
		// selection 450 to 1200 give a bar of 300 to 1500. Otherwise the selection is snapped to
		// the bounds, with the same enable rules as showServiceResults.
		if (selectedMinPrice >= minPriceBound
				&& selectedMaxPrice <= maxPriceBound) {
			priceRangeBar.setMinStartValue(minPriceBound);
			priceRangeBar.setMaxStartValue(maxPriceBound);
			priceRangeBar.setMinValue(minPriceBound.floatValue());
			priceRangeBar.setMaxValue(maxPriceBound);
		} else {
			selectedMinPrice = minPriceBound;
			selectedMaxPrice = maxPriceBound;

			priceRangeBar.setEnabled(true);
			priceRangeBar.setClickable(true);

			try {
				if (!(Float.valueOf(maxPriceBound - minPriceBound) > 0)) {
					priceRangeBar.setClickable(false);
					priceRangeBar.setEnabled(false);
				}
				if (minPriceBound > 0 && maxPriceBound > minPriceBound) {
					priceRangeBar.setMinStartValue(minPriceBound);
					priceRangeBar.setMaxStartValue(maxPriceBound);
					priceRangeBar.setMinValue(minPriceBound.floatValue());
					priceRangeBar.setMaxValue(maxPriceBound);
				}

				priceRangeBar.invalidate();
			} catch (Exception e) {
				e.printStackTrace();
				priceRangeBar.setClickable(false);
				priceRangeBar.setEnabled(false);
			}
		}
		priceRangeBar.invalidate();

		// Labels are read back from the bar, rounded to whole numbers, so they match whatever
		// range was just set.
		minPriceText.setText(getString(R.string.rupeestring)
				+ Math.round(Float.parseFloat(String.valueOf(priceRangeBar
						.getSelectedMinValue()))));

		maxPriceText.setText(getString(R.string.rupeestring)
				+ Math.round(Float.parseFloat(String.valueOf(priceRangeBar
						.getSelectedMaxValue()))));

		minPriceText.invalidate();
		maxPriceText.invalidate();

		busTypeFilterOn = true;
		boardingFilterOn = true;
		droppingFilterOn = true;
		travelsFilterOn = true;
		filtersApplied = false;

		priceRangeBar.invalidate();

		// Operator groups are restored only when the arrays and operatorFilters are non-empty, and
		// the travels group only when it has services.
		groupedServices = new LinkedHashMap<String, ArrayList<ABServiceDetails>>();
		if (hasOperatorGroups && operatorServiceGroups != null
				&& operatorServiceGroups.length > 0 && operatorFilters != null
				&& operatorFilters.size() > 0) {
			for (int i = 0; i < operatorServiceGroups.length; i++) {
				groupedServices.put(operatorFilters.get(i).getFilterName(),
						operatorServiceGroups[i]);
			}
		}

		if (ungroupedServices != null && ungroupedServices.size() > 0)
			groupedServices.put(getString(R.string.travels), ungroupedServices);
		busListAdapter.setGroupedServices(groupedServices);
		busListAdapter.notifyDataSetChanged();
	}

	/**
	 * Narrows the full service list in a fixed pipeline: category matches from stored records
	 * (travels, bus type, boarding, dropping) are combined, then price, departure-slot, tracking
	 * and deal stages narrow the result in that order. A later stage works on the previous result
	 * when it is non-empty; when it is empty, the stage starts from the full list only if no
	 * earlier switch is on, and otherwise leaves it empty. Survivors are de-duplicated, sorted by
	 * time and regrouped.
	 */
	private void applyFilters() {
		// The bar keeps the user's selection as its start values while filtering.
		priceRangeBar = (CrystalRangeSeekbar) findViewById(R.id.rangebar);

		priceRangeBar.setCornerRadius(10.0F).setMinStartValue(selectedMinPrice)
				.setMaxStartValue(selectedMaxPrice).setDataType(3).apply();

		// operatorFilters must already be set by showServiceResults, as this allocation uses its
		// size before the try.
		filteredOperatorGroups = new ArrayList[operatorFilters.size()];

		ungroupedFilteredServices = new ArrayList<ABServiceDetails>();

		uniqueServices = new ArrayList<ABServiceDetails>();
		filteredServices = new ArrayList<ABServiceDetails>();
		priceMatches = new ArrayList<ABServiceDetails>();
		boardingMatches = new ArrayList<ABServiceDetails>();
		droppingMatches = new ArrayList<ABServiceDetails>();
		busTypeMatches = new ArrayList<ABServiceDetails>();
		travelsMatches = new ArrayList<ABServiceDetails>();
		departureTimeServices = new ArrayList<ABServiceDetails>();
		savedFilters = new ArrayList<ABSearchFilter>();
		trackServices = new ArrayList<ABServiceDetails>();
		dealServices = new ArrayList<ABServiceDetails>();

		try {
			// Any of the four slot flags turns the departure-time stage on.
			if (before10AMSelected || after10AMSelected || after5PMSelected
					|| after11PMSelected) {
				anyTimeFilterOn = true;
			} else
				anyTimeFilterOn = false;

			savedFilters = (ArrayList<ABSearchFilter>) ABSearchFilter
					.listAll(ABSearchFilter.class);

			// With no record and no switch on there is nothing to filter: clicking the refresh
			// layout resets everything, and the method returns.
			if (savedFilters.size() == 0 && !priceFilterOn
					&& !anyTimeFilterOn && !trackFilterOn && !dropSelected) {

				if (refreshLayout != null) {
					refreshLayout.performClick();
				}
				return;
			}

			// Each category switch is on when at least one stored record has that type, using the
			// dropingpoint, boardingpoint, bustype and travels strings as type values.
			selectedFilters = (ArrayList<ABSearchFilter>) ABSearchFilter
					.find(ABSearchFilter.class, "filter_type=?",
							getString(R.string.dropingpoint));
			droppingFilterOn = selectedFilters.size() > 0;

			selectedFilters = (ArrayList<ABSearchFilter>) ABSearchFilter
					.find(ABSearchFilter.class, "filter_type=?",
							getString(R.string.boardingpoint));
			boardingFilterOn = selectedFilters.size() > 0;

			selectedFilters = (ArrayList<ABSearchFilter>) ABSearchFilter
					.find(ABSearchFilter.class, "filter_type=?",
							getString(R.string.bustype));
			busTypeFilterOn = selectedFilters.size() > 0;

			selectedFilters = (ArrayList<ABSearchFilter>) ABSearchFilter
					.find(ABSearchFilter.class, "filter_type=?",
							getString(R.string.travels));
			travelsFilterOn = selectedFilters.size() > 0;

			try {
				// Collects raw matches per category by testing every stored record against every
				// service. Travels records match the agent map ID, boarding and dropping records
				// match any point's map ID, and bus-type records match the bus type map ID. Lists
				// can hold repeats, such as a service with two selected boarding points; these are
				// removed before display. A null ID outside the bus-type branch ends the whole
				// loop through the outer catch.
				for (int i = 0; i < savedFilters.size(); i++) {
					if (savedFilters.get(i) != null) {
						for (int j = 0; j < serviceDetails.size(); j++) {

							if (savedFilters.get(i).getFilterType() != null) {
								if (savedFilters
										.get(i)
										.getFilterType()
										.equalsIgnoreCase(
												getResources().getString(
														R.string.travels))) {

									if (serviceDetails
											.get(j)
											.getTravelerAgentNameMapID()
											.equalsIgnoreCase(
													savedFilters.get(i)
															.getFilterID())) {
										travelsMatches
												.add(serviceDetails.get(j));
									}
								} else if (savedFilters.get(i)
										.getFilterType()
										.equalsIgnoreCase(
												getResources().getString(
														R.string.boardingpoint))) {
									for (int k = 0; k < serviceDetails
											.get(j).getBoardingInfoList()
											.size(); k++) {
										if (((ABBoardingOrDroppingInfo) serviceDetails.get(j)
												.getBoardingInfoList()
												.get(k)).getMapID()
												.equalsIgnoreCase(
														savedFilters.get(i)
																.getFilterID()))

											boardingMatches
													.add(serviceDetails
															.get(j));
									}

								} else if (savedFilters.get(i)
										.getFilterType()
										.equalsIgnoreCase(
												getResources().getString(
														R.string.dropingpoint))) {
									for (int k = 0; k < serviceDetails
											.get(j).getDroppingInfoList()
											.size(); k++) {
										if (((ABBoardingOrDroppingInfo) serviceDetails.get(j)
												.getDroppingInfoList()
												.get(k)).getMapID()
												.equalsIgnoreCase(
														savedFilters.get(i)
																.getFilterID()))
											droppingMatches.
													add(serviceDetails.get(j));
									}
								} else if (savedFilters.get(i)
										.getFilterType()
										.equalsIgnoreCase(
												getResources().getString(
														R.string.bustype))) {
									// While passing bus-type records, each quick button whose
									// tagged option matches the record by ID and name gets its
									// selected icon, so the buttons reflect drawer choices after
									// filtering.
									FilterModel aCfilterSideTag = (FilterModel) acFab
											.getTag();

									FilterModel nonACfilterSideTag = (FilterModel) nonAcFab
											.getTag();

									FilterModel sleeperfilterSideTag = (FilterModel) sleeperFab
											.getTag();

									try {
									if (aCfilterSideTag != null && aCfilterSideTag.getFilterID() != null && savedFilters.get(i).getFilterID().equalsIgnoreCase(aCfilterSideTag.getFilterID()) &&
											savedFilters.get(i).getFilterName().equalsIgnoreCase(aCfilterSideTag.getFilterName()))	{
										acFab.setImageDrawable(ContextCompat.getDrawable(
												ABSearchBusActivity.this,
												R.drawable.ic_acfabselected));

									}

									if (nonACfilterSideTag != null && nonACfilterSideTag.getFilterID() != null && savedFilters.get(i).getFilterID().equalsIgnoreCase(nonACfilterSideTag.getFilterID()) &&
											savedFilters.get(i).getFilterName().equalsIgnoreCase(nonACfilterSideTag.getFilterName())) {
										nonAcFab.setImageDrawable(ContextCompat.getDrawable(
												ABSearchBusActivity.this,
												R.drawable.ic_nonacfabselected));
									}

									if (sleeperfilterSideTag != null && sleeperfilterSideTag.getFilterID() != null && savedFilters.get(i).getFilterID().equalsIgnoreCase(sleeperfilterSideTag.getFilterID()) &&
											savedFilters.get(i).getFilterName().equalsIgnoreCase(sleeperfilterSideTag.getFilterName())) {
										sleeperFab.setImageDrawable(ContextCompat.getDrawable(ABSearchBusActivity.this,
												R.drawable.ic_sleeperfabselected));
									}

									if (serviceDetails.get(j).getBusTypeMapID()
											.equalsIgnoreCase(
													savedFilters.get(i)
															.getFilterID())) {
										busTypeMatches.add(serviceDetails
												.get(j));
									}
									}catch(Exception e) {
										e.printStackTrace();
									}
								}

							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Combines travels and bus-type matches: both non-empty are intersected, otherwise the
			// non-empty side is used. Example: travels {A, B} with bus type {B, C} gives {B};
			// travels {A, B} with a bus-type record matching nothing gives {A, B}.
			ArrayList<ABServiceDetails> travelsAndBusTypeMatches = new ArrayList<ABServiceDetails>();

			if (busTypeFilterOn || travelsFilterOn) {

				if (travelsMatches.size() > 0 && busTypeMatches.size() > 0)
					travelsAndBusTypeMatches = intersect(travelsMatches,
							busTypeMatches);
				else {
					if (travelsMatches.size() > 0)
						travelsAndBusTypeMatches = travelsMatches;
					else if (busTypeMatches.size() > 0)
						travelsAndBusTypeMatches = busTypeMatches;
				}
			}
			// Boarding and dropping matches are combined by the same rule.
			ArrayList<ABServiceDetails> boardingAndDroppingMatches = new ArrayList<ABServiceDetails>();
			if (boardingFilterOn || droppingFilterOn) {
				if (boardingMatches.size() > 0 && droppingMatches.size() > 0)
					boardingAndDroppingMatches = intersect(boardingMatches,
							droppingMatches);
				else {
					if (boardingMatches.size() > 0)
						boardingAndDroppingMatches = boardingMatches;
					else if (droppingMatches.size() > 0)
						boardingAndDroppingMatches = droppingMatches;
				}
			}

			// Both pairs non-empty are intersected: {A, B} and {B, C} give {B}. If only one pair
			// has matches, it is used when at least one switch of the other pair is off, so a lone
			// boarding filter with no match does not empty a travels result; when both switches of
			// the other pair are on, the result stays empty.
			if (travelsAndBusTypeMatches.size() > 0
					&& boardingAndDroppingMatches.size() > 0

			)
				filteredServices = intersect(travelsAndBusTypeMatches,
						boardingAndDroppingMatches);
			else {
				if (travelsAndBusTypeMatches.size() > 0
						&& (!boardingFilterOn || !droppingFilterOn)) {
					filteredServices = travelsAndBusTypeMatches;
				} else if (boardingAndDroppingMatches.size() > 0
						&& (!travelsFilterOn || !busTypeFilterOn)) {
					filteredServices = boardingAndDroppingMatches;
				}
			}

			// With no bus-type record, the AC, non-AC and sleeper analytics flags are cleared.
			if (!busTypeFilterOn) {
				acSelected = false;
				nonAcSelected = false;
				sleeperFilterOn = false;
			}
			if (priceFilterOn) {

				// The price limits are read back from the two labels after stripping the
				// R.string.rupeestring prefix, not from the bar. The labels hold rounded whole
				// numbers: a label of the prefix plus "450" gives 450.0, so prices are rounded the
				// same way before they are compared. A label with any other text makes parseFloat
				// throw. The outer catch absorbs that, and nothing further is shown.
				String maxPrice = maxPriceText.getText()
						.toString().replace(getString(R.string.rupeestring), "");

				selectedMinPrice = Float.parseFloat(minPriceText.getText()
						.toString()
						.replace(getString(R.string.rupeestring), ""));

				selectedMaxPrice = Float.parseFloat(maxPrice);

				// Each service's price is its offer price when that parses above zero, else its
				// fare, rounded before the inclusive comparison: an offer of "449.50" rounds to
				// 450 and passes limits 450 to 1200. An empty result with a category switch on
				// stays empty; with none on, the full list is priced instead.
				if (filteredServices.size() > 0) {
					for (int i = 0; i < filteredServices.size(); i++) {
						float price = 0;
						if (filteredServices.get(i).getOffer_price() != null
								&& Float.parseFloat(extractDigits(filteredServices
										.get(i).getOffer_price())) > 0)
							price = Float.parseFloat(extractDigits(filteredServices
									.get(i).getOffer_price()));

						if (price == 0)
							price = Float.parseFloat(extractDigits(filteredServices
									.get(i).getFare()));

						if (Math.round(price) >= selectedMinPrice
								&& Math.round(price) <= selectedMaxPrice) {
							priceMatches.add(filteredServices.get(i));
						}
					}

					filteredServices.clear();
					filteredServices = priceMatches;
				} else if (filteredServices.size() == 0
						&& serviceDetails.size() > 0) {
					if (travelsFilterOn || busTypeFilterOn
							|| boardingFilterOn || droppingFilterOn) {
						filteredServices.clear();
					} else {
						for (int i = 0; i < serviceDetails.size(); i++) {
							float prc = 0;
							if (serviceDetails.get(i).getOffer_price() != null
									&& Float.parseFloat(extractDigits(serviceDetails
											.get(i).getOffer_price())) > 0)
								prc = Float.parseFloat(extractDigits(serviceDetails
										.get(i).getOffer_price()));

							if (prc == 0)
								prc = Float.parseFloat(extractDigits(serviceDetails
										.get(i).getFare()));

							if (Math.round(prc) >= selectedMinPrice
									&& Math.round(prc) <= selectedMaxPrice) {
								priceMatches.add(serviceDetails.get(i));
							}
						}

						filteredServices = priceMatches;
					}
				}
			}

			// A service is added once for each selected slot whose inclusive window holds its
			// start time, so an 11:00 PM start with both late slots chosen is added twice before
			// de-duplication. Services without a start time drop out, and a time that fails to
			// parse matches no slot.
			if (anyTimeFilterOn) {
				if (filteredServices.size() > 0) {
					for (int i = 0; i < filteredServices.size(); i++) {

						if (filteredServices.get(i).getStartTime() != null) {
							if (before10AMSelected) {

								try {
									if (isTimeInRange("12:00 AM",
											"10:00 AM", filteredServices
													.get(i).getStartTime(),
											searchData.getJdate())) {
										departureTimeServices
												.add(filteredServices.get(i));
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							if (after10AMSelected) {

								try {
									if (isTimeInRange("10:01 AM", "05:00 PM",
											filteredServices.get(i)
													.getStartTime(),
											searchData.getJdate())) {
										departureTimeServices
												.add(filteredServices.get(i));
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							if (after5PMSelected) {

								try {
									if (isTimeInRange("05:01 PM", "11:00 PM",
											filteredServices.get(i)
													.getStartTime(),
											searchData.getJdate())) {
										departureTimeServices
												.add(filteredServices.get(i));
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							if (after11PMSelected) {

								try {
									if (isTimeInRange("11:00 PM", "11:59 PM",
											filteredServices.get(i)
													.getStartTime(),
											searchData.getJdate())) {
										departureTimeServices
												.add(filteredServices.get(i));
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
					filteredServices.clear();
					filteredServices = departureTimeServices;
				} else if (filteredServices.size() == 0
						&& serviceDetails.size() > 0) {
					if (priceFilterOn || travelsFilterOn || busTypeFilterOn
							|| boardingFilterOn || droppingFilterOn) {
						filteredServices.clear();
					} else {
						// When starting from the full list, the windows are 12:00 AM to 09:59 AM,
						// 09:59 AM to 04:59 PM, 05:00 PM to 11:00 PM and 11:00 PM to 11:59 PM,
						// which differ from the windows in the branch above.
						for (int i = 0; i < serviceDetails.size(); i++) {
							if (serviceDetails.get(i).getStartTime() != null) {

								if (before10AMSelected) {

									try {
										if (isTimeInRange(
												"12:00 AM",
												"09:59 AM",
												serviceDetails.get(i)
														.getStartTime(),
												searchData.getJdate())) {
											departureTimeServices
													.add(serviceDetails
															.get(i));
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								if (after10AMSelected) {

									try {
										if (isTimeInRange(
												"09:59 AM",
												"04:59 PM",
												serviceDetails.get(i)
														.getStartTime(),
												searchData.getJdate())) {
											departureTimeServices
													.add(serviceDetails
															.get(i));
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								if (after5PMSelected) {

									try {
										if (isTimeInRange(
												"05:00 PM",
												"11:00 PM",
												serviceDetails.get(i)
														.getStartTime(),
												searchData.getJdate())) {
											departureTimeServices
													.add(serviceDetails
															.get(i));
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								if (after11PMSelected) {

									try {
										if (isTimeInRange(
												"11:00 PM",
												"11:59 PM",
												serviceDetails.get(i)
														.getStartTime(),
												searchData.getJdate())) {
											departureTimeServices
													.add(serviceDetails
															.get(i));
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}

						filteredServices = departureTimeServices;
					}
				}
			}

			// Keeps services whose is_track_avail equals the is_Avail string, ignoring case, under
			// the same empty-result rule; busTrackSelected records the use for analytics.
			if (trackFilterOn) {
				busTrackSelected = true;
				trackServices = new ArrayList<ABServiceDetails>();
				if (filteredServices.size() > 0) {
					for (int i = 0; i < filteredServices.size(); i++) {
						if (filteredServices.get(i).getIs_track_avail() != null
								&& filteredServices.get(i)
										.getIs_track_avail()
										.equalsIgnoreCase(
												getString(R.string.is_Avail)))
							trackServices.add(filteredServices.get(i));
					}
					filteredServices.clear();
					filteredServices = trackServices;
				} else if (filteredServices.size() == 0
						&& serviceDetails.size() > 0) {
					if (anyTimeFilterOn || priceFilterOn
							|| travelsFilterOn || busTypeFilterOn
							|| boardingFilterOn || droppingFilterOn) {
						filteredServices.clear();
					} else {
						for (int i = 0; i < serviceDetails.size(); i++) {
							if (serviceDetails.get(i).getIs_track_avail() != null
									&& serviceDetails
											.get(i)
											.getIs_track_avail()
											.equalsIgnoreCase(
													getString(R.string.is_Avail)))
								trackServices.add(serviceDetails.get(i));
						}
						filteredServices = trackServices;
					}
				}
			}

			// Keeps services flagged deal-available that also carry deals and an offer price,
			// under the same empty-result rule; priceDropSelected records the use for analytics.
			if (dropSelected) {
				priceDropSelected = true;
				dealServices = new ArrayList<ABServiceDetails>();
				if (filteredServices.size() > 0) {
					for (int i = 0; i < filteredServices.size(); i++) {
						if (filteredServices.get(i).getIs_deal_avail() != null
								&& filteredServices.get(i).getIs_deal_avail()
										.equalsIgnoreCase(getString(R.string.is_Avail))
								&& filteredServices.get(i).getDeals() != null
								&& filteredServices.get(i).getOffer_price() != null)
							dealServices.add(filteredServices.get(i));
					}
					filteredServices.clear();
					filteredServices = dealServices;
				} else if (filteredServices.size() == 0
						&& serviceDetails.size() > 0) {
					if (anyTimeFilterOn || priceFilterOn || trackFilterOn
							|| busTypeFilterOn || travelsFilterOn
							|| boardingFilterOn || droppingFilterOn) {
						filteredServices.clear();
					} else {
						for (int i = 0; i < serviceDetails.size(); i++) {
							if (serviceDetails.get(i).getIs_deal_avail() != null
									&& serviceDetails.get(i).getIs_deal_avail()
											.equalsIgnoreCase(getString(R.string.is_Avail))
											&& serviceDetails.get(i).getDeals() != null && serviceDetails.get(i).getOffer_price() != null)
								dealServices.add(serviceDetails.get(i));
						}
						filteredServices = dealServices;
					}
				}
			}

			// Removes repeats left by category matching and the slot stage with contains, which
			// relies on ABServiceDetails.equals, keeping first-seen order.
			uniqueServices = new ArrayList<ABServiceDetails>();

			Iterator<ABServiceDetails> it = filteredServices.iterator();
			while (it.hasNext()) {
				ABServiceDetails service = it.next();
				if (!uniqueServices.contains(service)) {
					uniqueServices.add(service);
				}
			}

			// Survivors are shown sorted by time. timeSortOrder is set to the desc string first;
			// when that string reads "desc", timeComparator sorts earliest first, matching the
			// ascending arrow shown.
			if (uniqueServices.size() > 0) {
				timeSortOrder = getString(R.string.desc);
				Collections.sort(uniqueServices, timeComparator);

				timeSortButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.ic_sort_asc, 0);
				seatSortButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
						0);
				priceSortButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						0, 0);
				timeSortButton.setTextColor(ContextCompat.getColor(
						ABSearchBusActivity.this,
						R.color.searchbackground));
				seatSortButton.setTextColor(ContextCompat.getColor(
						ABSearchBusActivity.this, R.color.textcolor));
				priceSortButton.setTextColor(ContextCompat.getColor(
						ABSearchBusActivity.this, R.color.textcolor));

				servicesCountText.setText(uniqueServices.size() + " "
						+ getResources().getString(R.string.servicesfound));

				showMainContent();

				busListView.setVisibility(View.VISIBLE);

				groupedServices = new LinkedHashMap<String, ArrayList<ABServiceDetails>>();

				ungroupedFilteredServices = new ArrayList<ABServiceDetails>();

				// Filtered groups are allocated per blocking entry and filled by the same
				// operator-ID rule as showServiceResults.
				if (operatorFilters != null && operatorFilters.size() > 0) {
					filteredOperatorGroups = new ArrayList[operatorFilters
							.size()];
				}

				for (int i = 0; i < operatorFilters.size(); i++) {
					filteredOperatorGroups[i] = new ArrayList<ABServiceDetails>();
				}

				if (operatorIds != null && operatorIds.size() > 0) {
					for (int i = 0; i < operatorIds.size(); i++) {
						for (ABServiceDetails abBusDetails : uniqueServices) {
							if (abBusDetails.getTravelerAgentNameMapID()
									.equalsIgnoreCase(operatorIds.get(i))) {
								filteredOperatorGroups[i].add(abBusDetails);
							} else {
								if (!operatorIds.contains(abBusDetails
										.getTravelerAgentNameMapID())
										&& !ungroupedFilteredServices
												.contains(abBusDetails))
									ungroupedFilteredServices.add(abBusDetails);
							}
						}
					}
				} else {
					for (ABServiceDetails abBusDetails : uniqueServices) {
						ungroupedFilteredServices.add(abBusDetails);
					}
				}

				// Operator groups are added only when hasOperatorGroups is set; the travels group
				// is always added last, even when empty.
				if (hasOperatorGroups && filteredOperatorGroups != null
						&& filteredOperatorGroups.length > 0) {
					for (int i = 0; i < filteredOperatorGroups.length; i++) {
						groupedServices.put(operatorFilters.get(i)
								.getFilterName(), filteredOperatorGroups[i]);
					}
				}

				groupedServices.put(getString(R.string.travels),
						ungroupedFilteredServices);
				busListAdapter.setGroupedServices(groupedServices);

			} else {
				// No survivors while the search had services: the list is hidden and the
				// no-records panel shown, and the adapter keeps its previous groups.
				if (uniqueServices.size() == 0 && serviceDetails.size() > 0) {
					busListView.setVisibility(View.GONE);
					showErrorMessage(getString(R.string.search_records_found));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Tests whether an "hh:mm aa" time falls in an inclusive window on the given yyyy-MM-dd date.
	 * Example: "09:30 PM" lies in "05:01 PM" to "11:00 PM", and "11:00 PM" lies both in that
	 * window and in "11:00 PM" to "11:59 PM". A parse failure returns false, and a null time is
	 * compared as the current moment.
	 */
	private static boolean isTimeInRange(String startTime, String endTime,
			String currentTime, String searchDate) {
		boolean isInRange = false;
		try {
			Calendar start = Calendar.getInstance();
			start.setTime(new SimpleDateFormat("yyyy-MM-dd hh:mm aa", Locale.US).parse(searchDate + " " + startTime));
			Calendar current = Calendar.getInstance();

			if (currentTime != null)
				current.setTime(new SimpleDateFormat("yyyy-MM-dd hh:mm aa", Locale.US)
						.parse(searchDate + " " + currentTime));

			Calendar end = Calendar.getInstance();
			end.setTime(new SimpleDateFormat("yyyy-MM-dd hh:mm aa", Locale.US).parse(searchDate + " " + endTime));

			// a range ending before it starts runs past midnight
			if (end.getTime().compareTo(start.getTime()) < 0) {
				end.add(Calendar.DATE, 1);
				current.add(Calendar.DATE, 1);
			}

			Date currentDate = current.getTime();

			Date startDate = start.getTime();
			Date endDate = end.getTime();

			if (currentDate.after(startDate)
					|| currentDate.compareTo(startDate) == 0) {
				if (currentDate.compareTo(endDate) == 0
						|| currentDate.before(endDate))
					isInRange = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isInRange;
	}

	/**
	 * Keeps the elements of list1, in its order and with its repeats, that list2 contains by
	 * equals: {A, B, A} with {A} gives {A, A}.
	 */
	private <T> ArrayList<T> intersect(ArrayList<T> list1, ArrayList<T> list2) {
		ArrayList<T> list = new ArrayList<T>();

		for (T t : list1) {
			if (list2.contains(t)) {
				list.add(t);

			}
		}
		return list;
	}

	/**
	 * Requests services for a new yyyy-MM-dd date only when dateChanged is set, which callers do
	 * directly or through updateDateHeader. The date goes into searchData and the request, and a
	 * request with the fixed fields is created when results first came from the bundle. Offline,
	 * the network panel is shown.
	 */
	private void searchForDate(String updatedDate) {
		if (dateChanged) {
			searchData.setJdate(updatedDate);
			if (serviceRequest == null) {
				serviceRequest = new ABServiceRequest();
				serviceRequest.setSourceid(searchData.getSourceid());
				serviceRequest.setDestinationid(searchData.getDestinationid());
				serviceRequest.setPrd("ANDR");
				serviceRequest.setFilters("1");
			}
			serviceRequest.setJdate(updatedDate);

			updateDateHeader(serviceRequest.getJdate());

			if (appUtils.isNetworkAvailable()) {
				showProgress();
				ABConnectionManager.getInstance(this).getServiceList(
						serviceRequest, this);
			} else {
				showNetworkError(getString(R.string.no_internet_connection));
			}
		}
	}

	/**
	 * Shows a long snackbar for a rejected previous date, with a Cancel action that dismisses it,
	 * and clears dateChanged.
	 */
	private void showInvalidDateSnackbar() {
		snackbar = Snackbar.make(coordinatorLayout, "Invalid Date",
				Snackbar.LENGTH_LONG).setAction("Cancel",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						snackbar.dismiss();
					}
				});
		snackbar.setActionTextColor(Color.RED);

		View snackbarView = snackbar.getView();
		snackbarView.setBackgroundColor(Color.DKGRAY);
		TextView textView = (TextView) snackbarView
				.findViewById(R.id.snackbar_text);
		textView.setTextColor(Color.YELLOW);

		snackbar.show();
		dateChanged = false;
	}

	/**
	 * Shows the result list and hides the error panels; like both error methods below, it ends by
	 * recomputing the date arrows.
	 */
	private void showMainContent() {
		networkLayout.setVisibility(View.GONE);
		busLayout.setVisibility(View.GONE);
		abhicashLayout.setVisibility(View.GONE);
		tripsLayout.setVisibility(View.GONE);

		errorLayout.setVisibility(View.GONE);
		mainLayout.setVisibility(View.VISIBLE);
		updateDateArrows();

	}

	/**
	 * Shows the network panel with the given message and locks the drawer; showErrorMessage leaves
	 * the lock to its callers.
	 */
	private void showNetworkError(String message) {
		lockRightDrawer();
		errorLayout.setVisibility(View.VISIBLE);
		networkLayout.setVisibility(View.VISIBLE);
		networkErrorSubtitle.setText(message);
		busLayout.setVisibility(View.GONE);
		abhicashLayout.setVisibility(View.GONE);
		mainLayout.setVisibility(View.GONE);

		Picasso.with(getApplicationContext()).load(R.drawable.error_network)
				.into(networkErrorImage);

		updateDateArrows();
	}

	/**
	 * Shows the bus-error panel with the given message and its image, hiding the main list.
	 */
	private void showErrorMessage(String message) {
		errorLayout.setVisibility(View.VISIBLE);
		tripsLayout.setVisibility(View.GONE);
		busErrorSubtitle.setText(message);
		networkLayout.setVisibility(View.GONE);
		busLayout.setVisibility(View.VISIBLE);
		abhicashLayout.setVisibility(View.GONE);
		mainLayout.setVisibility(View.GONE);
		Picasso.with(getApplicationContext()).load(R.drawable.error_buses)
				.into(busErrorImage);

		updateDateArrows();
	}

	/**
	 * Builds one flat map of strings describing the search and what the user did, logs it as JSON,
	 * tags it as the Search Performed event and sets profile attributes; when a result was opened
	 * it also sends tracking events for operator, date-arrow and strip use. Filter detail keys
	 * report real values only when filtersApplied is set, otherwise "NO", and missing search
	 * fields become "NA". Exceptions are swallowed.
	 */
	public void sendSearchAnalytics(boolean resultOpened, boolean isRtc) {

		// Days between the journey date (at the current time of day) and now, as an absolute
		// difference truncated to whole days; stays 0 if the date does not split into three
		// numbers.
		long days = 0;

		try {
			// The month is made zero-based for Calendar.
			String[] dateArr = searchData.getJdate().split("-");
			Calendar journeyDate = Calendar.getInstance();
			journeyDate.set(Integer.parseInt(dateArr[0]),
					Integer.parseInt(dateArr[1]) - 1,
					Integer.parseInt(dateArr[2]));

			Calendar currentDate = Calendar.getInstance();

			long diff = Math.abs(journeyDate.getTimeInMillis()
					- currentDate.getTimeInMillis());

			days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
		}

		try {

			Map<String, String> map = new HashMap<String, String>();
			if (searchData.getSourcename() != null)
				map.put("Source", searchData.getSourcename());
			else
				map.put("Source", "NA");
			if (searchData.getDestinationname() != null)
				map.put("Destination", searchData.getDestinationname());
			else
				map.put("Destination", "NA");
			if (searchData.getSourceid() != null)
				map.put("Source ID", searchData.getSourceid());
			else
				map.put("Source ID", "NA");
			if (searchData.getDestinationid() != null)
				map.put("Destination ID", searchData.getDestinationid());
			else
				map.put("Destination ID", "NA");

			if (searchData.getJdate() != null)
				map.put("Date", searchData.getJdate());
			else
				map.put("Date", "NA");

			map.put("Days in Future", String.valueOf(days));

			// Results reports the response's service count; with none, Failure carries
			// failureReason when one was recorded.
			if (serviceResponse != null) {
				if (serviceResponse.getServiceDetailsList() != null
						&& serviceResponse.getServiceDetailsList().size() > 0) {
					map.put("Results", String.valueOf(serviceResponse
							.getServiceDetailsList().size()));
					map.put("Failure", "NA");
				} else {
					map.put("Results", String.valueOf(0));
					if (failureReason != null && failureReason.length() > 0)
						map.put("Failure", failureReason);
					else
						map.put("Failure", "NA");
				}
			} else {
				map.put("Results", String.valueOf(0));
				if (failureReason != null && failureReason.length() > 0)
					map.put("Failure", failureReason);
				else
					map.put("Failure", "NA");
			}

			// Sleeper reports sleeperFilterOn, which applyFilters clears when no bus-type record
			// is stored.
			if (sleeperFilterOn) {
				map.put("Sleeper", "YES");
			} else {
				map.put("Sleeper", "NO");
			}

			if (filtersApplied) {
				if (sleeperSelected) {
					map.put("Sleeper selected", "YES");
				} else {
					map.put("Sleeper selected", "NO");
				}

				if (acSelected) {
					map.put("AC selected", "YES");
				} else {
					map.put("AC selected", "NO");
				}

				if (nonAcSelected) {
					map.put("Non-AC selected", "YES");
				} else {
					map.put("Non-AC selected", "NO");
				}

				if (before10AMSelected) {
					map.put("Before 10AM", "YES");
				} else {
					map.put("Before 10AM", "NO");
				}

				if (after10AMSelected) {
					map.put("10AM-5PM", "YES");
				} else {
					map.put("10AM-5PM", "NO");
				}

				if (after5PMSelected) {
					map.put("5PM-11PM", "YES");
				} else {
					map.put("5PM-11PM", "NO");
				}

				if (after11PMSelected) {
					map.put("After 11PM", "YES");
				} else {
					map.put("After 11PM", "NO");
				}

				if (operatorModified)
					map.put("Operator Modified", "YES");
				else
					map.put("Operator Modified", "NO");

				if (boardingPointModified)
					map.put("Boarding Point Modified", "YES");
				else
					map.put("Boarding Point Modified", "NO");

				if (droppingPointModified)
					map.put("Dropping Point Modified", "YES");
				else
					map.put("Dropping Point Modified", "NO");

				if (busTrackSelected)
					map.put("BUS TRACK", "YES");
				else
					map.put("BUS TRACK", "NO");

				if (priceDropSelected)
					map.put("PRICE DROP", "YES");
				else
					map.put("PRICE DROP", "NO");
			} else {
				map.put("Sleeper selected", "NO");
				map.put("AC selected", "NO");
				map.put("Non-AC selected", "NO");
				map.put("Before 10AM", "NO");
				map.put("10AM-5PM", "NO");
				map.put("5PM-11PM", "NO");
				map.put("After 11PM", "NO");
				map.put("Operator Modified", "NO");
				map.put("Boarding Point Modified", "NO");
				map.put("Dropping Point Modified", "NO");

				map.put("PRICE DROP", "NO");

				map.put("BUS TRACK", "NO");
			}

			// The Q_ keys report quick-button use, independent of filtersApplied.
			if (sleeperFilterClicked) {
				map.put("Q_Sleeper", "YES");
			} else {
				map.put("Q_Sleeper", "NO");
			}

			if (acFilterClicked) {
				map.put("Q_AC", "YES");
			} else {
				map.put("Q_AC", "NO");
			}

			if (nonAcFilterClicked) {
				map.put("Q_NONAC", "YES");
			} else {
				map.put("Q_NONAC", "NO");
			}

			if (backwardDateClicked) {
				map.put("Backward Date selected", "YES");
			} else {
				map.put("Backward Date selected", "NO");
			}

			if (forwardDateClicked) {
				map.put("Forward Date selected", "YES");
			} else {
				map.put("Forward Date selected", "NO");
			}

			if (timeSorted) {
				map.put("Time sorted", "YES");
			} else {
				map.put("Time sorted", "NO");
			}

			if (seatsSorted) {
				map.put("Seats sorted", "YES");
			} else {
				map.put("Seats sorted", "NO");
			}

			if (priceSorted) {
				map.put("Price sorted", "YES");
			} else {
				map.put("Price sorted", "NO");
			}

			if (minPriceModified) {
				map.put("Min Price Modified", "YES");
			} else {
				map.put("Min Price Modified", "NO");
			}

			if (maxPriceModified) {
				map.put("Max Price Modified", "YES");
			} else {
				map.put("Max Price Modified", "NO");
			}

			if (minPriceModified || maxPriceModified) {
				map.put("Price Modified", "YES");
			} else {
				map.put("Price Modified", "NO");
			}

			// Min Price and Max Price report the bounds from the last showServiceResults, not the
			// user's selection.
			if (minPriceBound != null)
				map.put("Min Price", String.valueOf(minPriceBound));
			else
				map.put("Min Price", String.valueOf(0));

			if (maxPriceBound != null)
				map.put("Max Price", String.valueOf(maxPriceBound));
			else
				map.put("Max Price", String.valueOf(0));

			if (timeModified) {
				map.put("Time Modified", "YES");
			} else {
				map.put("Time Modified", "NO");
			}

			if (isRtc) {
				map.put("Is RTC", "YES");
			} else {
				map.put("Is RTC", "NO");
			}

			// Departure Time Modified comes from the current slot flags, regardless of
			// filtersApplied.
			if (before10AMSelected || after10AMSelected || after5PMSelected || after11PMSelected)
				map.put("Departure Time Modified", "YES");
			else
				map.put("Departure Time Modified", "NO");

			if (resultOpened)
				map.put("Result Selected", "YES");
			else
				map.put("Result Selected", "NO");

			if (searchData != null && searchData.getSourcename() != null
					&& searchData.getDestinationname() != null) {
				map.put("Route", searchData.getSourcename() + " - "
						+ searchData.getDestinationname());
			} else {
				map.put("Route", "NA");
			}

			// Gson serialises the map for the log line only; the event itself is tagged with the
			// map.
			com.google.gson.Gson gson = new com.google.gson.Gson();
			String analyticsPayload = gson.toJson(map);

			appUtils.logEvent("Localytics", analyticsPayload);
			// searchTracked is set after the log line but before tagging, so a failure in tagging
			// still counts as sent.
			searchTracked = true;
			appUtils.tagEvent("Search Performed", map);

			appUtils.setProfileAttribute("Source", searchData.getSourcename());
			appUtils.setProfileAttribute("Source Id",
					searchData.getSourceid());
			appUtils.setProfileAttribute("Destination",
					searchData.getDestinationname());
			appUtils.setProfileAttribute("Destination Id",
					searchData.getDestinationid());
			appUtils.setProfileAttribute("Journey Date",
					searchData.getJdate());
			appUtils.setProfileAttribute("Active Purchase", "NO");

			appUtils.setProfileAttribute("Journey Date",
					searchData.getJdate());

			// The extra tracking events are sent only when the report follows opening a result;
			// each is gated by the flag it names.
			if(resultOpened){
				if(!isRtc) {
					eventParams = new HashMap<String, String>();
					eventParams.put("Category", "Bus_Search-PrivateOperator");
					eventParams.put("Action", "Bus_search-PrivateOperator-Select Seats");
					eventParams.put("Label", "Users clicked private operator for seat selection process");
					appUtils.trackGaEvent("Operator", eventParams);
				}

				if(forwardDateClicked) {
					eventParams = new HashMap<String, String>();
					eventParams.put("Category", "Bus_Search-Forwardarrow");
					eventParams.put("Action", "Bus_Search-Forward-Click");
					eventParams.put("Label", "Users to click forward arrow to select next date");
					appUtils.trackGaEvent("Date Forward", eventParams);
				}

				if(backwardDateClicked) {
					eventParams = new HashMap<String, String>();
					eventParams.put("Category", "Bus_Search-Backarrow");
					eventParams.put("Action", "Bus_Search-Backarrow-Click");
					eventParams.put("Label", "Users to click back arrow to select previous date");
					appUtils.trackGaEvent("Date Backward", eventParams);
				}

				if(apsrtcStripClicked) {
					eventParams = new HashMap<String, String>();
					eventParams.put("Category", "Bus_Search-Apsrtc");
					eventParams.put("Action", "Bus_Search-Downarrow-Click");
					eventParams.put("Label", "Users clicked apsrtc strip to see the apsrtc inventory");
					appUtils.trackGaEvent("Apsrtc Strip", eventParams);
				}

			}

		} catch (Exception e) {
		}
	}

	/**
	 * Compares start times parsed as "hh:mm aa", ignoring dates. With timeSortOrder neither empty
	 * nor "desc", an earlier time returns 1, so later departures come first; otherwise earlier
	 * departures come first, placing "06:30 AM" before "09:00 PM". If either time is null the
	 * result is -1.
	 */
	private final Comparator<ABServiceDetails> timeComparator = new Comparator<ABServiceDetails>() {
		@Override
		public int compare(ABServiceDetails s1,
				ABServiceDetails s2) {
			return compareTimes(s1, s2);
		}

		// One formatter instance is shared by all comparisons.
		final SimpleDateFormat format = new SimpleDateFormat("hh:mm aa", Locale.US);

		public int compareTimes(ABServiceDetails s1,
				ABServiceDetails s2) {
			Date closserTime1 = null;
			Date closerTime2 = null;
			int result = -1;
			try {

				if (s1.getStartTime() != null && s2.getStartTime() != null) {
					closserTime1 = format.parse(s1.getStartTime());
					closerTime2 = format.parse(s2.getStartTime());
				}
				if (closserTime1 != null && closerTime2 != null) {
					if (timeSortOrder != null
							&& !timeSortOrder.equalsIgnoreCase("")
							&& !timeSortOrder.equalsIgnoreCase("desc")) {
						if (closserTime1.getTime() <= closerTime2.getTime()) {
							if (closserTime1.getTime() < closerTime2.getTime())
								result = 1;
							else if (closserTime1.getTime() == closerTime2
									.getTime())
								result = 0;
						}
					} else {
						if (closserTime1.getTime() > closerTime2.getTime())
							result = 1;
						else if (closserTime1.getTime() >= closerTime2
								.getTime()) {
							if (closserTime1.getTime() == closerTime2.getTime())
								result = 0;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				try {
					String startTime = "";
					if (s1.getStartTime() != null)
						startTime = s1.getStartTime();

					// The logged exception names agent, travels group, service key, start time and
					// journey date so the failing service can be identified; the comparison then
					// returns -1.
					Exception ex = new Exception(s1.getTravelerAgentName() + "-"
							+ s1.getTravelsGroup() + "-" + s1.getServiceKey()
							+ "-" + startTime + "-" + s1.getJourneyDate());
					AppHelper.getInstance().logException(ex);
				} catch (Exception e1) {
				}
			}
			return result;
		}

	};

	/**
	 * Orders by effective price. That is the offer price when it parses above zero, otherwise the
	 * fare, otherwise 0. Example: offer "0.00" and fare "750.00" compare as 750.
	 */
	private final Comparator<ABServiceDetails> priceComparator = new Comparator<ABServiceDetails>() {
		@Override
		public int compare(ABServiceDetails s1,
				ABServiceDetails s2) {
			return comparePrices(s1, s2);
		}

		// p1 and p2 are fields overwritten on every call with the two effective prices being
		// compared.
		float p1, p2;

		public int comparePrices(ABServiceDetails s1,
				ABServiceDetails s2) {

			float price1 = 0;
			float price2 = 0;
			int result = -1;

			// An offer or fare without digits makes extractDigits return "" and parseFloat throw,
			// which propagates out of the sort to the caller's catch.
			if (s1.getOffer_price() != null)
				price1 = Float.parseFloat(extractDigits(s1.getOffer_price()));

			if (price1 > 0)
				p1 = price1;
			else if (s1.getFare() != null)
				p1 = Float.parseFloat(extractDigits(s1.getFare()));
			else
				p1 = 0;

			if (s2.getOffer_price() != null)
				price2 = Float.parseFloat(extractDigits(s2.getOffer_price()));

			if (price2 > 0)
				p2 = price2;
			else if (s2.getFare() != null)
				p2 = Float.parseFloat(extractDigits(s2.getFare()));
			else
				p2 = 0;

			// Direction as in timeComparator: a non-empty, non-"desc" order puts the dearer
			// service first, otherwise the cheaper one; equal prices return 0.
			if (priceSortOrder != null
					&& !priceSortOrder.equalsIgnoreCase("")
					&& !priceSortOrder.equalsIgnoreCase("desc")) {
				if (p1 <= p2) {
					if (p1 < p2) {
						result = 1;
					} else if (p1 == p2) {
						result = 0;
					}
				}
			} else {
				if (p1 >= p2)
					if (p1 > p2) {
						result = 1;
					} else if (p1 == p2) {
						result = 0;
					}
			}

			return result;
		}
	};

	/**
	 * Orders by available seat count parsed as an integer, null counting as 0. With seatSortOrder
	 * neither empty nor "desc" it returns seatCount2 - seatCount1, so more seats come first: 30
	 * against 12 gives -18 and 30 sorts first. Otherwise fewer seats come first. A non-numeric
	 * count throws out of the sort.
	 */
	private final Comparator<ABServiceDetails> seatComparator = new Comparator<ABServiceDetails>() {
		@Override
		public int compare(ABServiceDetails s1,
				ABServiceDetails s2) {
			return compareSeats(s1, s2);
		}

		int seatCount1;
		int seatCount2 = 0;

		public int compareSeats(ABServiceDetails s1,
				ABServiceDetails s2) {

			if (s1.getAvailableSeats() != null)
				seatCount1 = Integer.parseInt(s1.getAvailableSeats());
			else
				seatCount1 = 0;
			if (s2.getAvailableSeats() != null)
				seatCount2 = Integer.parseInt(s2.getAvailableSeats());
			else
				seatCount2 = 0;

			if (seatSortOrder != null
					&& !seatSortOrder.equalsIgnoreCase("")
					&& !seatSortOrder.equalsIgnoreCase("desc"))
				return seatCount2 - seatCount1;
			else
				return seatCount1 - seatCount2;
		}
	};

	/**
	 * Removes every ".00" and then every character but digits and the decimal point. Example:
	 * "1,250.00" gives "1250" and "449.50" stays "449.50".
	 * Input without digits gives "", which Float.parseFloat rejects with
	 * NumberFormatException. Null input throws NullPointerException.
	 */
	private String extractDigits(String input) {
		String fareWithoutZero = null;
		if (input.contains(".00"))
			fareWithoutZero = input.replace(".00", "");
		else
			fareWithoutZero = input;

		Pattern p = Pattern.compile("[^0-9.]");
		Matcher m = p.matcher(fareWithoutZero);
		String digitsOnly = m.replaceAll("");
		return digitsOnly;
	}

	/**
	 * Handles the calendar's answer, keyed on result code 1000. The new date is read from
	 * AppHelper's stored journey date, not from the intent. updateDateHeader sets dateChanged,
	 * which searchForDate requires, and filters are cleared before the request, so resetFilters
	 * shows the old response until the new one arrives.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 1000 && data != null) {
			selectedDate = appUtils.getJDate();
			dateText.setText(selectedDate);
			updateDateHeader(selectedDate);
			timeModified = true;
			resetFilterState();
			resetFilters();
			searchForDate(selectedDate);
		}
	}

	/**
	 * Hides the previous arrow when the journey date equals today and the next arrow when it
	 * equals maxDate, comparing parsed dates so the padded and unpadded forms match. Any failure,
	 * such as searchData still being null, shows both arrows.
	 */
	private void updateDateArrows() {
		try {

			String sourceDate = searchData.getJdate();
			SimpleDateFormat currentDateSdf = new SimpleDateFormat(
					"yyyy-MM-dd", Locale.US);

			Date currentFormattedDate = currentDateSdf.parse(sourceDate);

			if (currentFormattedDate.compareTo(currentDateSdf.parse(todayDate)) == 0)
				prevButton.setVisibility(View.INVISIBLE);
			else
				prevButton.setVisibility(View.VISIBLE);

			if (maxDate != null) {
				if (currentFormattedDate.compareTo(currentDateSdf.parse(maxDate)) == 0) {
					nextButton.setVisibility(View.INVISIBLE);
				} else {
					nextButton.setVisibility(View.VISIBLE);
				}
			} else {
				nextButton.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			prevButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both scroll directions show all four quick buttons, so this listener leaves them shown
	 * whichever way the list moves.
	 */
	private final ScrollHelper.ScrollListener fabScrollListener = new ScrollHelper.ScrollListener() {
		@Override
		public void onScrollUp() {
			sleeperFab.show(true);
			acFab.show(true);
			nonAcFab.show(true);
			filterFab.show(true);
		}

		@Override
		public void onScrollDown() {
			sleeperFab.show(true);
			acFab.show(true);
			nonAcFab.show(true);
			filterFab.show(true);
		}
	};

}
