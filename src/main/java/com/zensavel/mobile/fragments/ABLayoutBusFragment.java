/*
 * Shows a bus service's seat map as tappable icons, lets the user pick seats up to a limit, adds
 * up their fares and passes the choice to the next screen. onCreate builds a seat layout request
 * from the "searchInfo" bundle and sends it through ABConnectionManager. onSuccess stores the deck
 * lists, titles, info overlay and seat limit, then updateSeatLayout picks a single sleeper, double
 * deck or seater-only grid. Each loader turns comma-separated seat strings into one Item per grid
 * cell, and renderSeatGrid turns those Items into ImageViews whose tap handler edits selectedSeats
 * and calls updateFareSummary. Scratch fields such as seatParts, seatString, gridRows and
 * seatLayoutParams are overwritten by each step, so each step relies on the one before it having
 * finished.
 */
package com.zensavel.mobile.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABConditions;
import com.zensavel.mobile.datamodel.ABInfoOverlayResponse;
import com.zensavel.mobile.datamodel.ABSearchData;
import com.zensavel.mobile.datamodel.ABSeatLayoutRequest;
import com.zensavel.mobile.datamodel.ABSeatListResponse;
import com.zensavel.mobile.datamodel.ABSeatResponse;
import com.zensavel.mobile.datamodel.ABServiceDetails;
import com.zensavel.mobile.datamodel.ABServiceListResponse;
import com.zensavel.mobile.datamodel.Item;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own seat layout callback, so onSuccess and onFailure arrive on this
 * instance. It is also the click listener for the deck buttons, the fare header, the close button,
 * the terms panels and the done button, all handled in onClick.
 */
public class ABLayoutBusFragment extends BaseActivity implements
		OnClickListener, ABConnectionManager.SeatLayoutCallback {
	TextView cancellationPolicyText, seatLegendText, seatMessageText,
			serviceTaxText, serviceTaxTitle, seatTitle, serviceTaxTitleRtc,
			serviceTaxRtc, reservationLevyFeeRtc, tollFeeTitleRtc, tollFeeRtc,
			abhicashTitle, ladiesText, busSubTitle, abhicashSubTitle,
			tripsSubTitle, networkErrorSubTitle;
	LinearLayout seatMessageLayout, seatLegendsLayout,
			cancellationPolicyLayout, detailFareLayout, tollFeeLayout,
			nonSleeperLayout, cancel_linear_layout, singleSleeperLayout,
			baseFareLayout;
	/**
	 * Scratch list that every loader, renderSeatGrid, the seat tap handler, updateFareSummary and
	 * trackSeatSelection overwrite with the comma-split fields of the seat string they are
	 * reading. It is only valid right after the split that set it.
	 */
	List<String> seatParts;
	/**
	 * Upper deck seat strings from the response. onSuccess sorts this list with
	 * Item.coloumnwiseComparator; the lower list is not sorted.
	 */
	List<String> upperSeatList;
	TableLayout fareNonRtcLayout;
	TableRow baseFareRow;
	GridLayout seaterGrid;
	/**
	 * Per-cell Items built by the loaders. lowerItems feeds the seater-only grid, and seaterItems
	 * is shared by the lower berth deck and the single sleeper grid. An empty cell is stored as an
	 * Item with seat type "noseat" and an empty title. The loaders append to these lists and do
	 * not clear them first.
	 */
	ArrayList<Item> lowerItems, seaterItems;
	ImageButton closeFareButton;
	ImageView busErrorImage, networkErrorImage, tripsErrorImage,
			abhicashErrorImage, seatLegendImage, cancellationPolicyImage;
	/**
	 * gridRows holds the deck's total-rows header and is used as the number of cells in each
	 * screen row, which is the GridLayout column count. gridColumns holds the total-columns header
	 * and is the number of screen rows. specialRow is the screen row index of the last widened
	 * sleeper drawn.
	 */
	int gridColumns = 0, specialRow = 0, gridRows = 0;
	/**
	 * Set only when both decks are drawn behind the lower and upper buttons, and reported as "Is
	 * Double Deck".
	 */
	boolean isDoubleDeck = false;
	/**
	 * Read by trackSeatSelection. It is set when the cancellation dialog is shown and legendViewed
	 * is set when the legend popup opens; onCreate clears both.
	 */
	public boolean cancellationViewed;
	public boolean legendViewed;

	private RelativeLayout bottomLayout, relativeMainLayout, termsTitleLayout,
			detailTermsLayout;
	private ImageView drivingImage, uparrowImageview;
	private LinearLayout doneLayout, sleeperLayout, termsDetailLayout,
			infoListLayout, coordinatorLayout, fareRtcLayout, serviceTaxLayout,
			reservationLayout, tripsLayout, abhicashLayout, busLayout,
			networkLayout, mainLayout, errorLayout;
	private GridLayout singleSleeperGrid, lowerSleeperGrid, upperSleeperGrid;
	private TextView availableText, cancelPolicyText, termsTitleText,
			termsDescText, infoOverlayTitle, infoListText, bookedText,
			selectedText, onwardJourneyText, errorText, fromTitleText,
			toTitleText, sourceText, destinationText, baseFare2RtcTitle,
			baseFare2RtcText, reservationLevyFeeRtcTitle, amountRtcTitle,
			amountRtcText, busTitle, tripsTitle, errorTitle, tryAgainText,
			selectedSeatsText, amountText, amountTitleText, totalTitleText,
			baseFare2Title, baseFare2Text, totalFareText;
	private Button upperButton, lowerButton, doneButton, okButton;
	/**
	 * Raw lower deck seat strings. A seat fills the cell at 1-based position j+1 of screen row i+1
	 * when its space-stripped string contains ",j+1,i+1,".
	 */
	private List<String> lowerSeatList;
	private ArrayList<Item> upperItems;
	/**
	 * Rebuilt on each updateFareSummary call to hold the selected seat names joined by commas. For
	 * example, seats named 3 and 4 give "3,4".
	 */
	private StringBuilder seatNamesBuilder;
	/**
	 * Selected seats, each stored as its full space-stripped seat string. The same string is the
	 * tag on each seat image, so contains and remove in the tap handler compare whole strings. The
	 * size is capped at maxSeats, and the list is sent on as "SeatList".
	 */
	private ArrayList<String> selectedSeats;
	/**
	 * Per-deck split of the selection, chosen from selectedDeckText at tap time.
	 * trackSeatSelection uses it to report "Lower Or Upper Deck".
	 */
	private ArrayList<String> lowerSelectedSeats;
	private ArrayList<String> upperSelectedSeats;
	private Bundle infoBundle;
	/**
	 * Index in the scanned list of the last seat string that matched a cell key. When a cell has
	 * no match it keeps its old value, and that cell becomes a noseat item.
	 */
	private int seatIndex;
	/**
	 * Shared GridLayout params. renderSeatGrid assigns fresh params for each image, and the tap
	 * handler replaces them with a copy of the tapped image's params.
	 */
	private GridLayout.LayoutParams seatLayoutParams;
	/**
	 * One ImageView per cell. renderSeatGrid sizes it to gridRows × gridColumns and fills it in
	 * row order, so the cell at screen row i, position j sits at index i × gridRows + j.
	 */
	private ImageView[] seatImages;
	private Calendar calendar;
	/**
	 * Upper bound on selectedSeats, set in onSuccess. It is the server value when that value is
	 * present and non-empty, 4 or 6 when the value is empty, and 6 when it is null.
	 */
	private int maxSeats;
	private ScrollView sleeperScroll, cancelScroll;
	private TableRow serviceTextRow;
	/**
	 * fareDetailsShown tracks whether the fare panel is open. fareDetailsViewed, analyticsSent and
	 * infoOverlayViewed are one-way flags for analytics. hasSleeperSeat routes every drawn image
	 * into singleSleeperGrid.
	 */
	private boolean fareDetailsShown, fareDetailsViewed, hasSleeperSeat,
			analyticsSent, infoOverlayViewed;
	private AppHelper utils;
	/**
	 * Label of the deck button last shown by showLowerDeck or showUpperDeck. The tap handler
	 * compares it with the button texts to file a seat under lowerSelectedSeats or
	 * upperSelectedSeats. It stays null when the deck buttons are not used.
	 */
	private String selectedDeckText;
	private ABSearchData searchData;
	private ABServiceDetails serviceDetails;
	private ABSeatLayoutRequest seatLayoutRequest;
	private ABSeatListResponse seatListResponse;
	private ABSeatResponse seatResponse;
	private ABInfoOverlayResponse infoOverlay;
	/**
	 * Scratch flags, one per seat string of the deck being loaded. After a cell's key is scanned,
	 * hasAnySeatTrue on this array reports whether that cell matched. A miss clears every entry,
	 * and a hit marks its entry true before breaking out.
	 */
	private boolean[] seatOccupied;
	private String seatKey, seatString;
	private float levyFee, tollFee;
	private Dialog pop_layout_cancelDetails;
	/**
	 * Screen position of the legend icon, recorded in onWindowFocusChanged. The legend popup opens
	 * only once this is set.
	 */
	private Point legendPoint;
	private String pendingMessage = "";
	/**
	 * True only when the seater-only grid is drawn. In that case renderSeatGrid keeps spacer cells
	 * visible instead of checking the cell above them.
	 */
	private boolean seaterOnly = false;
	private String extraText = "", otherText = "";
	private int seatCounter = 0;
	private final int limit = 10;
	/**
	 * Intrinsic width of a seat icon, used as the width of the short spacer images in empty cells.
	 */
	private int seatWidth = 0;
	/**
	 * Totals recomputed from zero on every updateFareSummary call. totalFare, baseFareTotal and
	 * serviceTax are forwarded to the next screen as strings.
	 */
	private float serviceTax = 0, levyTotal = 0, tollTotal = 0, seatFare = 0,
			baseFareTotal = 0, totalFare = 0, catcardDiscountRate = 0,
			catcardDiscount = 0;
	private int ladiesCount = 0;
	/**
	 * Labels from the response. updateSeatLayout uses positions 6, 8, 9, 10 and 11 as fare row
	 * titles, but only when the list holds exactly 14 entries.
	 */
	private ArrayList<String> seatTitles = new ArrayList<String>();
	private ABServiceListResponse serviceList = new ABServiceListResponse();
	/**
	 * Parsed from the deck's divider-row header and passed to renderSeatGrid, which compares it
	 * with j + 1, the 1-based cell position within a screen row.
	 */
	private int dividerRow = 0;
	private String statusText = "";
	private boolean hasSeatMessage = false;
	private float serviceFeeAmount = 0;
	private int lowerGridHeight = 0, unusedCount = 0;
	/**
	 * Set true by renderSeatGrid and false on every error path. trackSeatSelection reports it
	 * inverted as "Found No Seats".
	 */
	private boolean seatsFound = false;
	private String travelerName = "";
	
	/**
	 * The toolbar home arrow behaves like Back. It sends the not-continued analytics event if none
	 * was sent yet, then closes the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	if (item.getItemId() == android.R.id.home) {
			if(!analyticsSent){
				trackSeatSelection(false);
			}
			super.onBackPressed();
		}
	return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends the event with isDone false only if no event was sent yet. After the done button has
	 * logged its event, a later Back does not send a second one.
	 */
	@Override
	public void onBackPressed() {
		if(!analyticsSent){
			trackSeatSelection(false);
		}
		super.onBackPressed();
	}

	/**
	 * Binds views and hides the seat grids and panels until a layout arrives. It then builds the
	 * seat layout request from the "searchInfo" bundle and sends it; results come back through
	 * onSuccess or onFailure.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_seat_selection_screen);
		analyticsSent = false;
		utils = AppHelper.getInstance();
		calendar = Calendar.getInstance();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		invalidateOptionsMenu();
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
		getSupportActionBar().setTitle(
				utils.createRegularSpannable(utils
						.toTitleCase(getString(R.string.seatlayout_title))));
		utils.trackScreen("Seat Selection");
		isDoubleDeck = false;
		cancellationViewed=false;
		legendViewed=false;
		serviceDetails = new ABServiceDetails();
		seatLayoutRequest = new ABSeatLayoutRequest();
		seatResponse = new ABSeatResponse();
		seatParts = new ArrayList<String>();
		lowerSeatList = new ArrayList<String>();
		upperSeatList = new ArrayList<String>();
		lowerItems = new ArrayList<Item>();
		upperItems = new ArrayList<Item>();
		selectedSeats = new ArrayList<String>();
		seaterItems = new ArrayList<Item>();
		lowerSelectedSeats = new ArrayList<String>();
		upperSelectedSeats = new ArrayList<String>();

		tollFeeLayout = (LinearLayout) findViewById(R.id.tollfeeLayout);
		serviceTaxLayout = (LinearLayout) findViewById(R.id.serviceTaxLayout);
		reservationLayout = (LinearLayout) findViewById(R.id.reservationLayout);
		tripsLayout = (LinearLayout) findViewById(R.id.tripsLayout);
		abhicashLayout = (LinearLayout) findViewById(R.id.abhicashLayout);
		busLayout = (LinearLayout) findViewById(R.id.busLayout);
		networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
		mainLayout = (LinearLayout) findViewById(R.id.viewmainLayout);
		errorLayout = (LinearLayout) findViewById(R.id.errorLinearLayout);
		seatMessageLayout = (LinearLayout) findViewById(R.id.seatmessageLayout);

		seatMessageText = (TextView) findViewById(R.id.seatmessageTextView);
		busSubTitle = (TextView) findViewById(R.id.bussubTitle);
		abhicashSubTitle = (TextView) findViewById(R.id.abhicashsubTitle);
		tripsSubTitle = (TextView) findViewById(R.id.tripssubTitle);
		networkErrorSubTitle = (TextView) findViewById(R.id.networkerrorsubTitle);

		busErrorImage = (ImageView) findViewById(R.id.buserrorImageView);
		networkErrorImage = (ImageView) findViewById(R.id.networkerrorImageView);
		tripsErrorImage = (ImageView) findViewById(R.id.tripserrorImageView);
		abhicashErrorImage = (ImageView) findViewById(R.id.abhicasherrorImageView);

		seatLegendsLayout = (LinearLayout) findViewById(R.id.seatLegendsLayout);
		cancellationPolicyLayout = (LinearLayout) findViewById(R.id.cancellationpolicyLayout);
		seatLegendImage = (ImageView) findViewById(R.id.seatLegendImageView);
		cancellationPolicyImage = (ImageView) findViewById(R.id.cancellationPolicyImageView);
		cancellationPolicyText = (TextView) findViewById(R.id.cancellationPolicyTextView);
		seatLegendText = (TextView) findViewById(R.id.seatLegendTextView);

		busTitle = (TextView) findViewById(R.id.busTitle);
		abhicashTitle = (TextView) findViewById(R.id.abicashTitle);
		tripsTitle = (TextView) findViewById(R.id.tripsTitle);
		errorTitle = (TextView) findViewById(R.id.errorTitle);
		tryAgainText = (TextView) findViewById(R.id.tryAgainTextView);

		busSubTitle.setTypeface(utils.getSecondaryTypeface());
		abhicashSubTitle.setTypeface(utils.getSecondaryTypeface());
		tripsSubTitle.setTypeface(utils.getSecondaryTypeface());
		networkErrorSubTitle.setTypeface(utils.getSecondaryTypeface());
		busTitle.setTypeface(utils.getSecondaryTypeface());
		abhicashTitle.setTypeface(utils.getSecondaryTypeface());
		tripsTitle.setTypeface(utils.getSecondaryTypeface());
		errorTitle.setTypeface(utils.getSecondaryTypeface());
		tryAgainText.setTypeface(utils.getSecondaryTypeface());
		seatMessageText.setTypeface(utils.getLightTypeface());

		availableText = (TextView) findViewById(R.id.availableText);
		bookedText = (TextView) findViewById(R.id.bookedText);
		ladiesText = (TextView) findViewById(R.id.ladiesText);
		relativeMainLayout = (RelativeLayout) findViewById(R.id.relativemainLayout);

		selectedText = (TextView) findViewById(R.id.selectedText);
		upperButton = (Button) findViewById(R.id.upperTextView);
		lowerButton = (Button) findViewById(R.id.lowerTextView);
		coordinatorLayout = (LinearLayout) findViewById(R.id.coordinatorLayout);
		nonSleeperLayout = (LinearLayout) findViewById(R.id.nonsleeperLayout);
		sleeperScroll = (ScrollView) findViewById(R.id.sleeperScrollView);
		sleeperLayout = (LinearLayout) findViewById(R.id.sleeperLayout);
		singleSleeperLayout = (LinearLayout) findViewById(R.id.singlesleeperLayout);
		errorText = (TextView) findViewById(R.id.errorTextView);
		drivingImage = (ImageView) findViewById(R.id.drivingImageView);
		doneButton = (Button) findViewById(R.id.doneButton);
		bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
		doneLayout = (LinearLayout) findViewById(R.id.doneLayout);

		seatTitle = (TextView) findViewById(R.id.seattitleTextView);
		selectedSeatsText = (TextView) findViewById(R.id.selectedSeatsTextView);
		totalTitleText = (TextView) findViewById(R.id.totalTitleTextView);
		totalFareText = (TextView) findViewById(R.id.totalFareTextView);
		detailFareLayout = (LinearLayout) findViewById(R.id.detailfareLayout);
		baseFareLayout = (LinearLayout) findViewById(R.id.basefareLayout);

		lowerSleeperGrid = (GridLayout) findViewById(R.id.lowerSleeperGridLayout);
		upperSleeperGrid = (GridLayout) findViewById(R.id.upperSleeperGridLayout);
		singleSleeperGrid = (GridLayout) findViewById(R.id.singleSleeperGridLayout);
		seaterGrid = (GridLayout) findViewById(R.id.seaterGridLayout);
		onwardJourneyText = (TextView) findViewById(R.id.onwardJourneyTextView);
		closeFareButton = (ImageButton) findViewById(R.id.closefareImageView);
		fareNonRtcLayout = (TableLayout) findViewById(R.id.farenonRTCLayout);
		serviceTextRow = (TableRow) findViewById(R.id.serviceTextRow);
		baseFareRow = (TableRow) findViewById(R.id.basefareRow);
		baseFare2Text = (TextView) findViewById(R.id.baseFare2TextView);
		baseFare2Title = (TextView) findViewById(R.id.baseFare2TitleTextView);
		amountTitleText = (TextView) findViewById(R.id.amountTitleTextView);
		amountText = (TextView) findViewById(R.id.amountTextView);
		serviceTaxTitle = (TextView) findViewById(R.id.servicetaxTitleTextView);
		serviceTaxText = (TextView) findViewById(R.id.servicetaxTextView);
		fromTitleText = (TextView) findViewById(R.id.fromTitleTextView);
		toTitleText = (TextView) findViewById(R.id.toTitleTextView);
		sourceText = (TextView) findViewById(R.id.sourceTextView);
		destinationText = (TextView) findViewById(R.id.destinationTextView);
		fareRtcLayout = (LinearLayout) findViewById(R.id.fareRTCLayout);
		serviceTaxTitleRtc = (TextView) findViewById(R.id.servicetaxTitleRTCTextView);
		serviceTaxRtc = (TextView) findViewById(R.id.servicetaxRTCTextView);
		baseFare2RtcTitle = (TextView) findViewById(R.id.baseFare2RTCTitleTextView);
		baseFare2RtcText = (TextView) findViewById(R.id.baseFare2RTCTextView);
		reservationLevyFeeRtcTitle = (TextView) findViewById(R.id.resrvtionlevyfeeTitleRTCTextView);
		reservationLevyFeeRtc = (TextView) findViewById(R.id.resrvtionlevyfeeRTCTextView);
		amountRtcTitle = (TextView) findViewById(R.id.amountTitleRTCTextView);
		amountRtcText = (TextView) findViewById(R.id.amountRTCTextView);
		tollFeeTitleRtc = (TextView) findViewById(R.id.tollfeeTitleRTCTextView);
		tollFeeRtc = (TextView) findViewById(R.id.tollfeeRTCTextView);
		termsTitleText=(TextView)findViewById(R.id.terms_titleTextview);
		termsDescText=(TextView)findViewById(R.id.termsDescTextView);
		infoOverlayTitle=(TextView)findViewById(R.id.detail_terms_titleTextview);
		
		termsDetailLayout=(LinearLayout)findViewById(R.id.termsConditions_deatilLayout);
		termsTitleLayout=(RelativeLayout)findViewById(R.id.termsConditions_titleLayout);
		detailTermsLayout=(RelativeLayout)findViewById(R.id.detail_termsConditionsLayout);
		infoListLayout=(LinearLayout)findViewById(R.id.info_listLayout);
		uparrowImageview=(ImageView)findViewById(R.id.uparrowImageview);
		
		termsTitleText.setTypeface(utils.getRegularTypeface());
		termsDescText.setTypeface(utils.getRegularTypeface());
		infoOverlayTitle.setTypeface(utils.getRegularTypeface());
		sleeperLayout.setVisibility(View.GONE);
		nonSleeperLayout.setVisibility(View.GONE);
		singleSleeperLayout.setVisibility(View.GONE);
		doneLayout.setVisibility(View.GONE);
		detailFareLayout.setVisibility(View.GONE);
		termsDetailLayout.setVisibility(View.GONE);
		termsTitleLayout.setVisibility(View.GONE);
		
		// The bundle is read for "Search", "Service" and "ServiceList". When the bundle is absent,
		// the request below is still sent, with none of its fields set here.
		infoBundle = getIntent().getBundleExtra("searchInfo");
		if (infoBundle != null) {
			searchData = (ABSearchData) infoBundle.getSerializable("Search");
			serviceDetails = (ABServiceDetails) infoBundle
					.getSerializable("Service");
			serviceList = (ABServiceListResponse) infoBundle.getSerializable("ServiceList");
			
			// Services whose getIsRTC matches R.string.isRTC are addressed by the boarding and
			// dropping map ids; other services use the plain source and destination ids. onSuccess
			// later overwrites the map ids on searchData with the ids in the response.
			if (serviceDetails.getIsRTC().equalsIgnoreCase(
					getString(R.string.isRTC))) {
				seatLayoutRequest.setDestinationid(searchData
						.getDropingmapid());
				seatLayoutRequest.setSourceid(searchData.getBoardingmapid());
			} else {
				seatLayoutRequest
						.setDestinationid(searchData.getDestinationid());
				seatLayoutRequest.setSourceid(searchData.getSourceid());
			}
			
			seatLayoutRequest.setJdate(searchData.getJdate());
			seatLayoutRequest.setPrd("ANDR");
			seatLayoutRequest.setServiceKey(serviceDetails.getServiceKey());
			
			// The catcard flag is "1" only for an isRTC service that has CAT available and a
			// catcard number of at least two characters. Every other combination sends "0".
			if (serviceDetails.getIsRTC().equalsIgnoreCase(
					getString(R.string.isRTC))) {
				if (serviceDetails.getIsCATAvail().equalsIgnoreCase(
						getString(R.string.isCATAvail))) {
					if (searchData.getCatcardno() != null
							&& searchData.getCatcardno().length() >= 2) {
						seatLayoutRequest.setIsCatCardChecked("1");
					} else {
						seatLayoutRequest.setIsCatCardChecked("0");
					}
				} else {

					seatLayoutRequest.setIsCatCardChecked("0");
				}
			} else {
				seatLayoutRequest.setIsCatCardChecked("0");
			}
			travelerName = serviceDetails.getTravelerAgentName();
			// The operator name in the subtitle is upper case for isRTC services and title case
			// otherwise.
			if (serviceDetails.getIsRTC().equalsIgnoreCase(
					getString(R.string.isRTC))) {

				getSupportActionBar().setSubtitle(
						utils.createRegularSpannable(utils
								.toUpper(travelerName)));
			} else {
				getSupportActionBar().setSubtitle(
						utils.createRegularSpannable(utils
								.toTitleCase(travelerName)));
			}

			showMainLayout();

		}

		// Without a network the request is not sent. seatsFound is cleared for analytics, and the
		// network error panel replaces the main layout.
		if (utils.isNetworkAvailable()) {
			showProgress();
			ABConnectionManager.getInstance(this).getSeatLayout(
					seatLayoutRequest, this);
		} else {
			seatsFound = false;
			showNoInternetError(getString(R.string.no_internet_connection));
		}

		// selectedSeats was created empty a few lines above, so the done bar starts hidden here.
		// Once seats are picked, updateFareSummary manages the done bar and the terms panels.
		if (selectedSeats != null) {
			if (selectedSeats.size() != 0) {
				doneLayout.setVisibility(View.VISIBLE);
				detailFareLayout.setVisibility(View.GONE);
				if(seatListResponse!=null && seatListResponse.getInfoOverlay()!=null){
					termsTitleLayout.setVisibility(View.GONE);
					termsDetailLayout.setVisibility(View.GONE);
				}
				updateFareSummary();
			} else {
				doneLayout.setVisibility(View.GONE);
				if(seatListResponse!=null && seatListResponse.getInfoOverlay()!=null){
					termsTitleLayout.setVisibility(View.VISIBLE);
					termsDetailLayout.setVisibility(View.GONE);
				}
			}
		} else {
			doneLayout.setVisibility(View.GONE);
			termsTitleLayout.setVisibility(View.GONE);
			termsDetailLayout.setVisibility(View.GONE);
		}
		
		utils.hideKeyboard(this);
		seatNamesBuilder = new StringBuilder();

		doneButton.setOnClickListener(this);
		upperButton.setOnClickListener(this);
		lowerButton.setOnClickListener(this);
		baseFareLayout.setOnClickListener(this);
		closeFareButton.setOnClickListener(this);
		termsTitleLayout.setOnClickListener(this);
		detailTermsLayout.setOnClickListener(this);
		
		availableText.setTypeface(utils.getRegularTypeface());
		bookedText.setTypeface(utils.getRegularTypeface());
		selectedText.setTypeface(utils.getRegularTypeface());
		ladiesText.setTypeface(utils.getRegularTypeface());
		upperButton.setTypeface(utils.getRegularTypeface());
		lowerButton.setTypeface(utils.getRegularTypeface());
		doneButton.setTypeface(utils.getRegularTypeface());

		seatTitle.setTypeface(utils.getLightTypeface());
		selectedSeatsText.setTypeface(utils.getBoldTypeface());
		totalTitleText.setTypeface(utils.getLightTypeface());
		totalFareText.setTypeface(utils.getBoldTypeface());
		serviceTaxTitle.setTypeface(utils.getLightTypeface());
		serviceTaxText.setTypeface(utils.getRegularTypeface());
		baseFare2Text.setTypeface(utils.getRegularTypeface());
		baseFare2Title.setTypeface(utils.getLightTypeface());
		amountTitleText.setTypeface(utils.getLightTypeface());
		amountText.setTypeface(utils.getRegularTypeface());
		onwardJourneyText.setTypeface(utils.getRegularTypeface());
		fromTitleText.setTypeface(utils.getLightTypeface());
		toTitleText.setTypeface(utils.getLightTypeface());
		sourceText.setTypeface(utils.getRegularTypeface());
		destinationText.setTypeface(utils.getRegularTypeface());

		serviceTaxRtc.setTypeface(utils.getRegularTypeface());
		serviceTaxTitleRtc.setTypeface(utils.getLightTypeface());
		baseFare2RtcTitle.setTypeface(utils.getLightTypeface());
		baseFare2RtcText.setTypeface(utils.getRegularTypeface());
		reservationLevyFeeRtc.setTypeface(utils.getRegularTypeface());
		reservationLevyFeeRtcTitle.setTypeface(utils.getLightTypeface());
		amountRtcTitle.setTypeface(utils.getLightTypeface());
		amountRtcText.setTypeface(utils.getRegularTypeface());
		tollFeeRtc.setTypeface(utils.getRegularTypeface());
		tollFeeTitleRtc.setTypeface(utils.getLightTypeface());

		
		// Each tap builds a new cancellation dialog through showCancellationDialog.
		cancellationPolicyLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCancellationDialog();
			}
		});

		// The popup needs the icon position recorded by onWindowFocusChanged; a tap before that is
		// ignored.
		seatLegendsLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (legendPoint != null) {
					showSeatLegendPopup(ABLayoutBusFragment.this, legendPoint);
				}
			}
		});

	}

	/**
	 * Records the legend icon's on-screen position each time window focus changes, after the
	 * window has been laid out. The legend popup is anchored at this point.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		int[] location = new int[2];
		seatLegendImage.getLocationOnScreen(location);
		legendPoint = new Point();
		legendPoint.x = location[0];
		legendPoint.y = location[1];
	}

	/**
	 * Inflates the legend details into a focusable, wrap-content popup and shows it at an absolute
	 * screen position just under the legend icon.
	 */
	private void showSeatLegendPopup(final Activity context, Point point) {
		PopupWindow popup;
		LinearLayout pop_Layout;
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		pop_Layout = (LinearLayout) context
				.findViewById(R.id.pop_seatlegendLayout);
		View layout = layoutInflater.inflate(R.layout.pop_seatlegenddetails,
				pop_Layout);
		popup = new PopupWindow(context);
		popup.setContentView(layout);
		popup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
		popup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		popup.setFocusable(true);
		// The popup is moved right by one hundredth of the legend label's width and down by the
		// icon height plus 10 px. For a 300 px label and a 48 px icon, it opens 3 px right of and
		// 58 px below the icon's top-left corner.
		int OFFSET_X =seatLegendText.getWidth()/100;
		int OFFSET_Y = seatLegendImage.getHeight()+10;
		// A background drawable is set so that the focusable popup can be dismissed by touching
		// outside it, which PopupWindow needs on older platform versions.
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setAnimationStyle(android.R.style.Animation_Dialog);
		legendViewed=true;
		popup.showAtLocation(layout, Gravity.NO_GRAVITY, point.x + OFFSET_X,
				point.y + OFFSET_Y);

	}

	/**
	 * Dispatches taps by view id. The terms title and detail layouts swap visibility with each
	 * other, the deck buttons switch decks, the fare header and close button toggle the fare
	 * panel, and the done button forwards the selection.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// infoOverlayViewed is set only when the detail panel is opened, not when it is closed.
		case R.id.termsConditions_titleLayout:
			infoOverlayViewed = true;
			termsDetailLayout.setVisibility(View.VISIBLE);
			termsTitleLayout.setVisibility(View.GONE);
			break;
		case R.id.detail_termsConditionsLayout:
			termsDetailLayout.setVisibility(View.GONE);
			termsTitleLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.lowerTextView:
			showLowerDeck();
			break;
		case R.id.upperTextView:
			showUpperDeck();
			break;
		case R.id.closefareImageView:
			if (fareDetailsShown) {
				detailFareLayout.setVisibility(View.GONE);
				fareDetailsShown = false;
			}
			break;
		// Each tap on the fare header flips the detail panel, and opening it shows the RTC fare
		// table only for isRTC services. fareDetailsViewed is set on every tap, whether it opens
		// or closes the panel.
		case R.id.basefareLayout:
			fareDetailsViewed = true;
			if (fareDetailsShown) {
				detailFareLayout.setVisibility(View.GONE);
				fareDetailsShown = false;
			} else {
				detailFareLayout.setVisibility(View.VISIBLE);

				if (serviceDetails.getIsRTC().equalsIgnoreCase(
						getString(R.string.isRTC))) {
					fareRtcLayout.setVisibility(View.VISIBLE);
				} else if (!serviceDetails.getIsRTC().equalsIgnoreCase(
						getString(R.string.isRTC))) {
					fareRtcLayout.setVisibility(View.GONE);
				}

				fareDetailsShown = true;
			}
			break;
		// Sends the continued analytics event first; this also sets analyticsSent, so a later Back
		// sends nothing. isRTC services open ABPassengerInfoFragment for a result with request
		// code 999. Other services start ABRightNavigationFragment with extra "ServiceList",
		// "ServiceNo" and "TAG" entries.
		case R.id.doneButton:
			trackSeatSelection(true);
			if (serviceDetails.getIsRTC().equalsIgnoreCase(
					getString(R.string.isRTC))) {

				HashMap<String, String> seatSelectEvent = new HashMap<String, String>();
				seatSelectEvent.put("Category", "Bus_Search-Apsrtc");
				seatSelectEvent.put("Action",
						"Bus_Search-Apsrtc-Select-Seats-Clicked");
				seatSelectEvent.put("Label",
						"Users clicked select seats button for apsrtc");
				
				// The cancellation policy event is logged only on this isRTC path, and only after
				// the cancellation dialog has been shown.
				if(cancellationViewed){

					HashMap<String, String> cancellationEvent = new HashMap<String, String>();
					cancellationEvent.put("Category", "Bus_Search-Cancellation-Policy");
				    cancellationEvent.put("Action", "Bus_Search-Cancellation-Policy-Click");
				    cancellationEvent.put("Label", "Users viewed the cancellation policy details");
				    utils.trackGaEvent("Cancellation Policy", cancellationEvent);
				}
				
				utils.trackGaEvent("Select Seats", seatSelectEvent);

				// The next screen gets the values from the last updateFareSummary call, converted
				// with String.valueOf, so a total of 1024 arrives as "1024.0".
				infoBundle = new Bundle();
				infoBundle.putSerializable("Search", searchData);
				infoBundle.putSerializable("SeatList", selectedSeats);
				infoBundle.putSerializable("Service", serviceDetails);
				infoBundle.putString("ServiceTax", String.valueOf(serviceTax));
				infoBundle.putSerializable("ServiceDetails", seatListResponse);
				infoBundle.putString("fare", String.valueOf(totalFare));
				infoBundle.putString("completebasefare",
						String.valueOf(baseFareTotal));
				Intent infoIntent = new Intent(this,
						ABPassengerInfoFragment.class);
				infoIntent.putExtra("searchInfo", infoBundle);
				startActivityForResult(infoIntent, 999);

			} else {

				HashMap<String, String> seatSelectEvent = new HashMap<String, String>();
				seatSelectEvent.put("Category",
						"Bus_Search-PrivateOperator");
				seatSelectEvent.put("Action",
						"Bus_Search-Private-Seatselect-Done");
				seatSelectEvent.put("Label",
						"Users select their seats in seat layout and clicked done");
				utils.trackGaEvent("Seat Selection", seatSelectEvent);

				infoBundle = new Bundle();
				infoBundle.putSerializable("Search", searchData);
				infoBundle.putSerializable("SeatList", selectedSeats);
				infoBundle.putSerializable("Service", serviceDetails);
				infoBundle.putSerializable("ServiceList", serviceList);
				infoBundle.putSerializable("ServiceDetails", seatListResponse);
				infoBundle.putString("fare", String.valueOf(totalFare));
				infoBundle.putString("ServiceNo",
						String.valueOf(serviceDetails.getServiceKey()));
				infoBundle.putString("TAG", "ABLayoutBusFragment");
				infoBundle.putString("ServiceTax", String.valueOf(serviceTax));
				infoBundle.putString("completebasefare",
						String.valueOf(baseFareTotal));
				Intent rightNavigationIntent = new Intent(this,
						ABRightNavigationFragment.class);
				rightNavigationIntent.putExtra("searchInfo", infoBundle);
				startActivity(rightNavigationIntent);

			}

			break;

		}

	}

	/**
	 * Picks which grid to draw from the deck lists and header sizes, then draws it. All four grids
	 * get default margins turned off and bounds alignment. The header values go to
	 * Integer.parseInt, so they must be numeric strings by this point.
	 */
	private void updateSeatLayout() {
		singleSleeperGrid.setUseDefaultMargins(false);
		singleSleeperGrid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
		singleSleeperGrid.setRowOrderPreserved(false);
		lowerSleeperGrid.setUseDefaultMargins(false);
		lowerSleeperGrid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
		lowerSleeperGrid.setRowOrderPreserved(false);
		upperSleeperGrid.setUseDefaultMargins(false);
		upperSleeperGrid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
		upperSleeperGrid.setRowOrderPreserved(false);
		seaterGrid.setUseDefaultMargins(false);
		seaterGrid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
		seaterGrid.setRowOrderPreserved(false);

		// Server titles replace the default fare row labels one by one. A null entry falls back to
		// the string resource; a list that does not hold exactly 14 titles leaves every label as
		// it was.
		if (seatTitles != null && seatTitles.size() > 0 && seatTitles.size() == 14) {
			if (seatTitles.get(6) != null) {
				baseFare2Title.setText(seatTitles.get(6));
			} else {
				baseFare2Title.setText(getString(R.string.basefare));
			}

			if (seatTitles.get(8) != null) {
				serviceTaxTitle.setText(seatTitles.get(8));
			} else {
				serviceTaxTitle.setText(getString(R.string.serviceTax));
			}

			if (seatTitles.get(11) != null) {
				serviceTaxTitleRtc.setText(seatTitles.get(11));
			} else {
				serviceTaxTitleRtc.setText(getString(R.string.serviceTax));
			}

			if (seatTitles.get(6) != null) {
				baseFare2RtcTitle.setText(seatTitles.get(6));
			} else {
				baseFare2RtcTitle.setText(getString(R.string.basefare));
			}

			if (seatTitles.get(10) != null) {
				tollFeeTitleRtc.setText(seatTitles.get(10));
			} else {
				tollFeeTitleRtc.setText(getString(R.string.tollfee));
			}

			if (seatTitles.get(9) != null) {
				reservationLevyFeeRtcTitle.setText(seatTitles.get(9));
			} else {
				reservationLevyFeeRtcTitle.setText(getString(R.string.reservationlevyfee));
			}

		}

		// Because && binds tighter than ||, the outer test reads as (response and lower list
		// present) or (upper list and titles present). The inner test then needs the response and
		// at least one non-empty deck list.
		if (seatListResponse != null && lowerSeatList != null || upperSeatList != null && seatTitles != null) {
			if (seatListResponse != null && (lowerSeatList.size() > 0 || upperSeatList.size() > 0)) {

				// Sleeper detection runs only when one deck is absent, shown by a zero row or
				// column count or an empty list on either side. It scans the lower list if that
				// has entries, else the upper list, and sets hasSleeperSeat for any seat whose
				// type field differs from the seater code. Nothing in this method sets the flag
				// back to false.
				if (Integer.parseInt(seatListResponse.getUpperTotalRows()) == 0
						|| Integer.parseInt(seatListResponse.getUpperTotalColumns()) == 0
						|| upperSeatList.size() == 0
						|| Integer.parseInt(seatListResponse.getLowerTotalRows()) == 0
						|| Integer.parseInt(seatListResponse.getLowerTotalColumns()) == 0
						|| lowerSeatList.size() == 0) {
					if (lowerSeatList.size() > 0) {
						for (int i = 0; i < lowerSeatList.size(); i++) {
							seatString = lowerSeatList.get(i).replace(" ", "");
							seatParts = Arrays.asList(seatString.split(","));
							if (!seatParts
									.get(Integer
											.parseInt(getString(R.string.seat_seattype)))
									.equalsIgnoreCase(
											getResources().getString(
													R.string.seatercode))) {
								hasSleeperSeat = true;
							}
						}
					} else if (upperSeatList.size() > 0) {
						for (int i = 0; i < upperSeatList.size(); i++) {
							seatString = upperSeatList.get(i).replace(" ", "");
							seatParts = Arrays.asList(seatString.split(","));
							if (!seatParts
									.get(Integer
											.parseInt(getString(R.string.seat_seattype)))
									.equalsIgnoreCase(
											getResources().getString(
													R.string.seatercode))) {
								hasSleeperSeat = true;
							}
						}
					}

				}

				// A single deck that holds a sleeper is drawn in singleSleeperGrid from whichever
				// deck list has entries, lower deck first.
				if (hasSleeperSeat) {
					errorText.setVisibility(View.GONE);
					sleeperLayout.setVisibility(View.GONE);
					singleSleeperLayout.setVisibility(View.VISIBLE);
					nonSleeperLayout.setVisibility(View.GONE);
					singleSleeperGrid.removeAllViews();
					seaterOnly = false;

					if (lowerSeatList.size() > 0) {
						loadSingleSleeperItems(lowerSeatList);
					} else if (upperSeatList.size() > 0) {
						loadSingleSleeperItems(upperSeatList);
					}
				
				} else if ((Integer.parseInt(seatListResponse.getUpperTotalRows()) != 0
						&& Integer.parseInt(seatListResponse.getUpperTotalColumns()) != 0)
						|| upperSeatList.size() != 0 || hasSleeperSeat) {

					// This branch is reached when the upper deck has non-zero size or entries.
					// Both decks are drawn only when each has positive counts and a non-empty list
					// and no sleeper was found; otherwise the error text shows. The lower deck is
					// selected first so that selectedDeckText names it, then both grids are filled
					// and the lower grid's height is checked after layout.
					if ((Integer.parseInt(seatListResponse.getLowerTotalRows()) > 0 && Integer
							.parseInt(seatListResponse.getLowerTotalColumns()) > 0)
							&& lowerSeatList.size() > 0
							&& (Integer.parseInt(seatListResponse.getUpperTotalRows()) > 0 && Integer
									.parseInt(seatListResponse.getUpperTotalColumns()) > 0)
							&& upperSeatList.size() > 0 && !hasSleeperSeat) {
						errorText.setVisibility(View.GONE);
						sleeperLayout.setVisibility(View.VISIBLE);
						nonSleeperLayout.setVisibility(View.GONE);
						lowerSleeperGrid.removeAllViews();
						upperSleeperGrid.removeAllViews();
						isDoubleDeck = true;
						seaterOnly = false;
						showLowerDeck();
						loadLowerBirthItems();
						measureLowerGridHeight();
						loadUpperBirthItems();
					} else {
						errorText.setVisibility(View.VISIBLE);
						seatsFound = false;
					}
				} else {

					// Remaining case: there is no upper deck and no sleeper, so the lower list is
					// drawn as a seater-only grid.
					errorText.setVisibility(View.GONE);
					sleeperLayout.setVisibility(View.GONE);
					nonSleeperLayout.setVisibility(View.VISIBLE);
					seaterGrid.removeAllViews();
					seaterOnly = true;

					loadLowerSeaterItems();
				}

			} else {
				errorText.setVisibility(View.VISIBLE);
				seatsFound = false;

			}
		} else {
			errorText.setVisibility(View.VISIBLE);
			seatsFound = false;
		}

		// Runs after the error text may have changed, so the message bar hides whenever an error
		// is showing.
		updateSeatMessageVisibility();

		// The visible grid container is pinned below the message bar and above the bottom bar so
		// that it fills the space between them. updateFareSummary applies the same rules again.
		if (sleeperLayout.getVisibility() == View.VISIBLE) {

			RelativeLayout.LayoutParams rLayoutParams = (RelativeLayout.LayoutParams) sleeperLayout
					.getLayoutParams();
			rLayoutParams.addRule(RelativeLayout.BELOW, seatMessageLayout.getId());
			rLayoutParams.addRule(RelativeLayout.ABOVE, bottomLayout.getId());
			sleeperLayout.setLayoutParams(rLayoutParams);
		} else if (nonSleeperLayout.getVisibility() == View.VISIBLE) {

			RelativeLayout.LayoutParams rLayoutParams = (RelativeLayout.LayoutParams) nonSleeperLayout
					.getLayoutParams();
			rLayoutParams.addRule(RelativeLayout.BELOW, seatMessageLayout.getId());
			rLayoutParams.addRule(RelativeLayout.ABOVE, bottomLayout.getId());
			nonSleeperLayout.setLayoutParams(rLayoutParams);
		}

	}

	/**
	 * Registers a listener that runs once on the next layout pass, because it removes itself
	 * first. If the lower deck grid measured zero height, the listener gives the grid the sleeper
	 * container's measured height instead.
	 */
	private void measureLowerGridHeight() {

		lowerSleeperGrid.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {

						lowerSleeperGrid.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						lowerGridHeight = lowerSleeperGrid.getMeasuredHeight();

						if (lowerGridHeight == 0) {

							sleeperLayout.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
							sleeperLayout.getMeasuredWidth();
							int viewheight = sleeperLayout.getMeasuredHeight();

							LinearLayout.LayoutParams llayoutParams = (LinearLayout.LayoutParams) lowerSleeperGrid
									.getLayoutParams();
							llayoutParams.height = viewheight;
							lowerSleeperGrid.setLayoutParams(llayoutParams);

						}

					}
				});
	}

	/**
	 * Scrolls the deck view to the top, styles the lower button as selected and shows only the
	 * lower grid. Storing the button label in selectedDeckText is what makes later seat taps count
	 * toward the lower deck.
	 */
	private void showLowerDeck() {
		sleeperScroll.scrollTo(0, 0);
		lowerButton.setBackgroundResource(R.drawable.sleepertitle_selected_border);
		upperButton.setBackgroundResource(R.drawable.sleepertitle_border);
		lowerButton.setTextColor(ContextCompat.getColor(this, R.color.white));
		upperButton.setTextColor(ContextCompat.getColor(this, R.color.textcolor));
		upperSleeperGrid.setVisibility(View.GONE);
		lowerSleeperGrid.setVisibility(View.VISIBLE);
		selectedDeckText = lowerButton.getText().toString();
	}

	/**
	 * Mirror of showLowerDeck: shows only the upper grid and points selectedDeckText at the upper
	 * button label, so later taps count toward upperSelectedSeats.
	 */
	private void showUpperDeck() {
		sleeperScroll.scrollTo(0, 0);
		upperButton.setBackgroundResource(R.drawable.sleepertitle_selected_border);
		lowerButton.setBackgroundResource(R.drawable.sleepertitle_border);
		upperButton.setTextColor(ContextCompat.getColor(this, R.color.white));
		lowerButton.setTextColor(ContextCompat.getColor(this, R.color.textcolor));
		upperSleeperGrid.setVisibility(View.VISIBLE);
		lowerSleeperGrid.setVisibility(View.GONE);
		selectedDeckText = upperButton.getText().toString();
	}

	/**
	 * Returns true at the first true entry. An empty array, which is what an empty deck list
	 * produces, gives false.
	 */
	private boolean hasAnySeatTrue(boolean[] anArray) {
		boolean result = false;
		for (int i = 0; i < anArray.length; i++) {

			if (anArray[i]) {
				result = true;
				break;
			}
		}
		return result;

	}

	/**
	 * Stores the response and derives everything the layout needs before calling updateSeatLayout:
	 * the deck lists, the boarding and dropping map ids on searchData, the titles, the info
	 * overlay panel, the seat limit and the optional message. A null response shows the error text
	 * instead.
	 */
	@Override
	public void onSuccess(ABSeatListResponse seatSuccessResponse) {
		if (seatSuccessResponse != null) {
			seatListResponse = seatSuccessResponse;
			// Both deck lists are reset to empty before copying, so a deck absent from the
			// response counts as having no seats. If getTotalSeatList is null, the lists keep
			// their earlier contents.
			if (seatListResponse.getTotalSeatList() != null) {
				seatResponse = seatListResponse.getTotalSeatList();
				lowerSeatList = new ArrayList<String>();
				upperSeatList = new ArrayList<String>();
				if (seatResponse.getLowerdeck_seat_nos() != null) {
					lowerSeatList = seatResponse.getLowerdeck_seat_nos();
				}
				if (seatResponse.getUpperdeck_seat_nos() != null) {
					upperSeatList = seatResponse.getUpperdeck_seat_nos();
				}
			}
			// These ids overwrite the ones on searchData, which is the object forwarded under
			// "Search" when done is tapped.
			if (seatSuccessResponse.getSourceStationID() != null) {
				searchData.setBoardingmapid(seatSuccessResponse
						.getSourceStationID());
			}
			if (seatSuccessResponse.getDestinationStationID() != null) {
				searchData.setDropingmapid(seatSuccessResponse
						.getDestinationStationID());
			}
			if (seatSuccessResponse.getTitles() != null) {
				seatTitles = seatSuccessResponse.getTitles();
			}
			
			// When the response has an info overlay, its title bar is shown. A "-" stands in for
			// an absent title, and an empty description is hidden. With no list entries the title
			// bar is disabled and its arrow hidden, so the details cannot be expanded.
			if(seatSuccessResponse.getInfoOverlay()!=null){
				termsTitleLayout.setVisibility(View.VISIBLE);
				infoOverlay=seatSuccessResponse.getInfoOverlay();
				
				if(infoOverlay.getInfoTilte()!=null && !TextUtils.isEmpty(infoOverlay.getInfoTilte())){
					termsTitleText.setText(infoOverlay.getInfoTilte());
					infoOverlayTitle.setText(infoOverlay.getInfoTilte());
				}else{
					termsTitleText.setText("-");
					termsTitleText.setText("-");
					infoOverlayTitle.setText("-");
				}
				
				if(infoOverlay.getInfoDesc()!=null && !TextUtils.isEmpty(infoOverlay.getInfoDesc())){
					termsDescText.setText(infoOverlay.getInfoDesc());
				}else{
					termsDescText.setVisibility(View.GONE);
				}
				// Each list entry is inflated as its own row and appended to infoListLayout. A
				// null entry still adds a row, with its text left as inflated.
				if(infoOverlay.getInfoList()!=null && infoOverlay.getInfoList().size()>0){
					for(int i=0;i<infoOverlay.getInfoList().size();i++){
						LayoutInflater inflate= LayoutInflater.from(this);
						View	termsconditionsListItem=inflate.inflate(R.layout.row_termsconditionsinfo, null);
						infoListText=(TextView)termsconditionsListItem.findViewById(R.id.info_list);
						if(infoOverlay.getInfoList()!=null && infoOverlay.getInfoList().size()>0 && infoOverlay.getInfoList().get(i)!=null){
							infoListText.setText(infoOverlay.getInfoList().get(i));
						}
						
						infoListLayout.addView(termsconditionsListItem);
					}
					termsTitleLayout.setEnabled(true);
					uparrowImageview.setVisibility(View.VISIBLE);
					
				}else{
					uparrowImageview.setVisibility(View.GONE);
					termsTitleLayout.setEnabled(false);
				}
			
			}else{
				termsTitleLayout.setVisibility(View.GONE);
			}

			// For example, "8" gives 8. An empty string gives 4 when the service's CAT flag
			// matches isCATAvail and 6 otherwise, and an absent value gives 6. A non-numeric value
			// makes parseInt throw.
			if (seatSuccessResponse.getMaxNumberOfSeats() != null) {
				if (seatSuccessResponse.getMaxNumberOfSeats()
						.equalsIgnoreCase("")) {
					if (serviceDetails.getIsCATAvail() != null) {
						if (serviceDetails.getIsCATAvail().equalsIgnoreCase(
								getString(R.string.isCATAvail))) {
							maxSeats = 4;
						} else {
							maxSeats = 6;
						}
					} else {
						maxSeats = 6;
					}
				} else {
					maxSeats = Integer.parseInt(seatSuccessResponse
							.getMaxNumberOfSeats());
				}
			} else {
				maxSeats = 6;
			}
			// Only the upper list is reordered, using Item.coloumnwiseComparator. The loaders
			// still place seats by key, so order matters only when two entries contain the same
			// key.
			Collections.sort(upperSeatList, Item.coloumnwiseComparator);

			// The message is used only when it has non-whitespace content. Otherwise
			// hasSeatMessage keeps its earlier value.
			if (seatSuccessResponse.getSeatLayoutMessage() != null
					&& !seatSuccessResponse.getSeatLayoutMessage()
							.equalsIgnoreCase("")
					&& seatSuccessResponse.getSeatLayoutMessage().trim()
							.length() > 0) {
				seatMessageText.setText(seatSuccessResponse
						.getSeatLayoutMessage());
				hasSeatMessage = true;
			}
			// The progress indicator is hidden before the grids are built. The message visibility
			// is settled again after updateSeatLayout has set or cleared the error text.
			hideProgress();
			updateSeatLayout();

		} else {
			seatsFound = false;
			hideProgress();
			errorText.setVisibility(View.VISIBLE);
			hasSeatMessage = false;
		}

		updateSeatMessageVisibility();

	}

	/**
	 * Hides the legend, cancellation and info overlay entry points so that none stays on screen
	 * for a layout that did not load, then shows the error text. hasSeatMessage is cleared first,
	 * so the message bar hides too.
	 */
	@Override
	public void onFailure(String errorMessage) {
		hideProgress();
		seatLegendsLayout.setVisibility(View.GONE);
		cancellationPolicyLayout.setVisibility(View.GONE);
		termsTitleLayout.setVisibility(View.GONE);
		errorText.setVisibility(View.VISIBLE);
		hasSeatMessage = false;
		updateSeatMessageVisibility();
		seatsFound = false;
	}

	/**
	 * The message bar shows only when there is a message and neither the error text nor the error
	 * panel is visible.
	 */
	private void updateSeatMessageVisibility() {
		if (hasSeatMessage) {
			if ((errorText.getVisibility() == View.VISIBLE)
					|| (errorLayout.getVisibility() == View.VISIBLE)) {
				seatMessageLayout.setVisibility(View.GONE);
			} else {
				seatMessageLayout.setVisibility(View.VISIBLE);
			}
		} else {
			seatMessageLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds lowerItems for a seater-only layout and draws them into seaterGrid. The error path
	 * here runs only when both header values are null.
	 */
	public void loadLowerSeaterItems() {
		
		
		if (seatListResponse.getLowerTotalRows() == null
				&& seatListResponse.getLowerTotalColumns() == null) {
			errorText.setVisibility(View.VISIBLE);
			seatsFound = false;
			updateSeatMessageVisibility();

		} else {
			errorText.setVisibility(View.GONE);
			updateSeatMessageVisibility();
			// The total-columns header becomes gridColumns, the number of screen rows walked by i.
			// The total-rows header becomes gridRows, the number of cells per screen row walked by
			// j. The grid gets gridRows columns and gridColumns + 1 rows.
			gridColumns = Integer.parseInt(seatListResponse
					.getLowerTotalColumns());
			gridRows = Integer.parseInt(seatListResponse.getLowerTotalRows());
			dividerRow = Integer
					.parseInt(seatListResponse.getLowerDividerRow());
			seatOccupied = new boolean[seatResponse.getLowerdeck_seat_nos()
					.size()];

			lowerSleeperGrid.setColumnCount(gridRows);
			lowerSleeperGrid.setRowCount(gridColumns + 1);

			try {

				for (int i = 0; i < gridColumns; i++) {

					for (int j = 0; j < gridRows; j++) {

						// Cell key for position j in screen row i, both 1-based. For example, i =
						// 0 and j = 2 give ",3,1,", so a seat string containing ",3,1," fills that
						// cell. The first list entry that contains the key wins.
						seatKey = "," + String.valueOf(j + 1) + ","
								+ String.valueOf(i + 1) + ",";

						for (int r = 0; r < lowerSeatList.size(); r++) {

							seatString = lowerSeatList.get(r).replace(" ", "");

							if (seatString.contains(seatKey)) {
								seatOccupied[r] = true;
								seatIndex = r;
								break;
							} else {
								seatOccupied[r] = false;

							}
						}

						// The parts are split from the entry at seatIndex even when the cell did
						// not match. They are used only when hasAnySeatTrue reports a match.
						seatString = lowerSeatList.get(seatIndex).replace(" ",
								"");
						seatParts = Arrays.asList(seatString.split(","));

						// Each cell adds exactly one Item so that the list stays aligned with the
						// grid: either the matched seat, typed by its seat type field, or a
						// "noseat" placeholder. A deck with 4 cells per row and 10 rows adds 40
						// items.
						if (hasAnySeatTrue(seatOccupied)) {

							lowerItems.add(new Item(
									seatParts.get(Integer
											.parseInt(getString(R.string.seat_seattype))),
									seatString));
						} else {
							lowerItems.add(new Item("noseat", ""));
						}

					}

				}

				if (lowerItems.size() != 0) {
					renderSeatGrid(lowerItems, dividerRow, gridRows,
							gridColumns, getString(R.string.seatercode));
				}

			} catch (Exception mException) {
				// Any parse or index failure while building or drawing leaves the error text
				// showing and seatsFound false.
				errorText.setVisibility(View.VISIBLE);
				seatsFound = false;
				updateSeatMessageVisibility();
			}

		}

	}

	/**
	 * Uses the same cell scan as loadLowerSeaterItems, but fills seaterItems with the unstripped
	 * seat string as title and draws with the lower berth code. That code sends the images to
	 * lowerSleeperGrid unless hasSleeperSeat is set.
	 */
	public void loadLowerBirthItems() {
		
		
		if (seatListResponse.getLowerTotalColumns() == null
				&& seatListResponse.getLowerTotalRows() == null) {
			errorText.setVisibility(View.VISIBLE);
			seatsFound = false;
			updateSeatMessageVisibility();

		} else {
			errorText.setVisibility(View.GONE);
			updateSeatMessageVisibility();
			gridColumns = Integer.parseInt(seatListResponse
					.getLowerTotalColumns());
			gridRows = Integer.parseInt(seatListResponse.getLowerTotalRows());
			dividerRow = Integer
					.parseInt(seatListResponse.getLowerDividerRow());
			seatOccupied = new boolean[seatResponse.getLowerdeck_seat_nos()
					.size()];

			lowerSleeperGrid.setColumnCount(gridRows);
			lowerSleeperGrid.setRowCount(gridColumns + 1);

			try {

				for (int i = 0; i < gridColumns; i++) {

					for (int j = 0; j < gridRows; j++) {

						seatKey = "," + String.valueOf(j + 1) + ","
								+ String.valueOf(i + 1) + ",";

						for (int r = 0; r < lowerSeatList.size(); r++) {

							seatString = lowerSeatList.get(r).replace(" ", "");

							if (seatString.contains(seatKey)) {
								seatOccupied[r] = true;
								seatIndex = r;
								break;
							} else {
								seatOccupied[r] = false;

							}
						}

						seatString = lowerSeatList.get(seatIndex).replace(" ",
								"");
						seatParts = Arrays.asList(seatString.split(","));

						if (hasAnySeatTrue(seatOccupied)) {
							seaterItems.add(new Item(
									seatParts.get(Integer
											.parseInt(getString(R.string.seat_seattype))),
									lowerSeatList.get(seatIndex)));
						} else {
							seaterItems.add(new Item("noseat", ""));
						}
					}

				}

				if (seaterItems.size() != 0) {
					renderSeatGrid(seaterItems, dividerRow, gridRows,
							gridColumns, getString(R.string.lowerbirthcode));
				}

			} catch (Exception mException) {
				errorText.setVisibility(View.VISIBLE);
				seatsFound = false;
				updateSeatMessageVisibility();
			}

		}

	}

	/**
	 * Draws one deck that contains sleepers. Header values come from the lower deck when its list
	 * has entries, else from the upper deck, and cells are matched against the list passed in,
	 * which updateSeatLayout picks by the same rule. The lower berth code is passed, but
	 * renderSeatGrid puts every image in singleSleeperGrid because hasSleeperSeat is true.
	 */
	public void loadSingleSleeperItems(List<String> sleeperListItem) {
		
		
		if (lowerSeatList.size() > 0 || upperSeatList.size() > 0) {
			errorText.setVisibility(View.GONE);
			updateSeatMessageVisibility();

			if (lowerSeatList.size() > 0) {
				gridColumns = Integer.parseInt(seatListResponse
						.getLowerTotalColumns());
				gridRows = Integer.parseInt(seatListResponse
						.getLowerTotalRows());
				dividerRow = Integer.parseInt(seatListResponse
						.getLowerDividerRow());
				seatOccupied = new boolean[seatResponse.getLowerdeck_seat_nos()
						.size()];
			} else if (upperSeatList.size() > 0) {
				gridColumns = Integer.parseInt(seatListResponse
						.getUpperTotalColumns());
				gridRows = Integer.parseInt(seatListResponse
						.getUpperTotalRows());
				dividerRow = Integer.parseInt(seatListResponse
						.getUpperDividerRow());
				seatOccupied = new boolean[seatResponse.getUpperdeck_seat_nos()
						.size()];
			}
			singleSleeperGrid.setColumnCount(gridRows);
			singleSleeperGrid.setRowCount(gridColumns + 1);

			try {

				for (int i = 0; i < gridColumns; i++) {

					for (int j = 0; j < gridRows; j++) {
						seatKey = "," + String.valueOf(j + 1) + ","
								+ String.valueOf(i + 1) + ",";

						for (int r = 0; r < sleeperListItem.size(); r++) {
							seatString = sleeperListItem.get(r).replace(" ", "");

							if (seatString.contains(seatKey)) {
								seatOccupied[r] = true;
								seatIndex = r;
								break;
							} else {
								seatOccupied[r] = false;
							}

						}

						seatString = sleeperListItem.get(seatIndex).replace(
								" ", "");
						seatParts = Arrays.asList(seatString.split(","));

						if (hasAnySeatTrue(seatOccupied)) {
							seaterItems.add(new Item(
									seatParts.get(Integer
											.parseInt(getString(R.string.seat_seattype))),
									sleeperListItem.get(seatIndex)));
						} else {
							seaterItems.add(new Item("noseat", ""));
						}
					}

				}

				if (seaterItems.size() != 0) {
					renderSeatGrid(seaterItems, dividerRow, gridRows,
							gridColumns, getString(R.string.lowerbirthcode));
				}

			} catch (Exception mException) {
				errorText.setVisibility(View.VISIBLE);
				seatsFound = false;
				updateSeatMessageVisibility();
			}

		}else{
			errorText.setVisibility(View.VISIBLE);
			seatsFound = false;
			updateSeatMessageVisibility();
		}

	}

	/**
	 * Creates one ImageView per cell in two passes. The first pass finds a seat icon width for
	 * spacer cells; the second chooses each image and its span, adds it to the grid named by
	 * seatType and attaches the tap handler. The loaders set the gridRows field before calling, so
	 * this.gridRows already equals the parameter when the array is sized. items must hold at least
	 * gridRows × gridColumns entries.
	 */
	private void renderSeatGrid(
			final ArrayList<Item> items,
           int dividerRow,
		    int gridRows,
		    int gridColumns,
		    final String seatType) {
	 	seatImages = new ImageView[(this.gridRows * gridColumns)];
		seatCounter = 0;
		this.gridRows=gridRows;
		seatsFound = true;
		for (int i = 0; i < gridColumns; i++) {
 		for (int j = 0; j < this.gridRows; j++) {
			if (seatCounter < this.gridRows * gridColumns) {
				// Divider and non-divider positions do the same thing here: the width comes from
				// the available seater icon for seater seats and from the available sleeper icon
				// for other seats. The last real seat scanned sets the value.
				if ((j + 1) == dividerRow) {
 					
					if (!items.get(seatCounter).getSeattype()
							.equalsIgnoreCase("noseat")) {
						seatString = items.get(seatCounter)
								.getTitle().replace(" ", "");
						seatParts = Arrays.asList(seatString.split(","));

						if (seatParts.get(
								Integer.parseInt(getString(R.string.seat_seattype)))
								.equalsIgnoreCase(
										getResources().getString(
												R.string.seatercode))) {
							Drawable imageDrawable = ContextCompat.getDrawable(this ,
									R.drawable.ic_availableseat);
							if (imageDrawable != null) {
								seatWidth = imageDrawable.getIntrinsicWidth();
							}

						} else {
							Drawable imageDrawable = ContextCompat.getDrawable(this ,
									R.drawable.ic_sleeperavailable);
							if (imageDrawable != null) {
								seatWidth = imageDrawable.getIntrinsicWidth();
							}

						}
					}

				} else {
	 					if (!items.get(seatCounter)
								.getSeattype().equalsIgnoreCase("noseat")) {

							seatString = items.get(seatCounter)
									.getTitle().replace(" ", "");
							seatParts = Arrays.asList(seatString.split(","));
							if (seatParts.get(
									Integer.parseInt(getString(R.string.seat_seattype)))
									.equalsIgnoreCase(
											getResources().getString(
													R.string.seatercode))) {
								Drawable imageDrawable = ContextCompat.getDrawable(this ,
										R.drawable.ic_availableseat);
								if (imageDrawable != null) {
									seatWidth = imageDrawable.getIntrinsicWidth();
								}
							} else {
								Drawable imageDrawable = ContextCompat.getDrawable(this, 
										R.drawable.ic_sleeperavailable);
								if (imageDrawable != null) {
									seatWidth = imageDrawable.getIntrinsicWidth();
								}
							}

						}
					
 				}

			}
			++seatCounter;
		}
	}
		
		// When every cell was empty, seatWidth falls back to the width of the available seater
		// icon.
		if (seatWidth == 0) {

			Drawable imageDrawable = ContextCompat.getDrawable(this ,
					R.drawable.ic_availableseat);
			if (imageDrawable != null) {
				seatWidth = imageDrawable.getIntrinsicWidth();
			}

		}

		// seatCounter restarts at zero and advances once per cell, so it indexes both items and
		// seatImages in step.
		seatCounter = 0;
		boolean seaterPresentInTheRow;
		if(selectedSeats==null){
			selectedSeats=new ArrayList<String>();
		}
		
		for (int i = 0; i < gridColumns; i++) {
			// Records whether an earlier cell in this screen row was a seater. A seater there
			// rules out the widened sleeper for later cells in the same row.
			seaterPresentInTheRow = false;
			
			for (int j = 0; j < this.gridRows; j++) {
 				seatImages[seatCounter] = new ImageView(
						getApplicationContext());
				seatImages[seatCounter]
						.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));

				// Each image gets fresh grid params copied from its wrap-content linear params, so
				// spans set for one cell do not carry over to the next.
				seatLayoutParams = new GridLayout.LayoutParams(
						seatImages[seatCounter].getLayoutParams());

				if (!items.get(seatCounter)
						.getSeattype().equalsIgnoreCase("noseat")) {

					seatString = items.get(seatCounter)
							.getTitle().replace(" ", "");
 					seatParts = Arrays.asList(seatString.split(","));

					// The tag holds the seat string that selection stores; unavailable seats get a
					// null tag, so the tap handler ignores them. The view id holds the screen row
					// i, which the tap handler compares with specialRow.
					seatImages[seatCounter].setTag(seatString);
 					seatImages[seatCounter].setId(i);
					seatLayoutParams.bottomMargin = 6;

					if (seatParts.get(
							Integer.parseInt(getString(R.string.seat_seattype)))
							.equalsIgnoreCase(
									getResources().getString(
											R.string.seatercode))) {
						seaterPresentInTheRow=true;

						// Seater icon: unavailable when the availability field is "N". Otherwise
						// it is the selected icon if the string is already in selectedSeats, the
						// plain icon when the gender field is "M", and the ladies icon for any
						// other gender value. It fills the single cell at (i, j).
						if (seatParts.get(
								Integer.parseInt(getString(R.string.seat_avaliability)))
								.equalsIgnoreCase("N")) {
							seatImages[seatCounter].setTag(null);
							seatImages[seatCounter]
									.setImageResource(R.drawable.ic_unavailableseat);
						} else {
							if (selectedSeats.size() != 0) {
								if (selectedSeats.contains(seatString)) {
									seatImages[seatCounter]
											.setImageResource(R.drawable.ic_selectedseat);
								} else {
									if (seatParts.get(Integer.parseInt(getString(R.string.seat_gender)))
											.equalsIgnoreCase("M")) {

										seatImages[seatCounter]
												.setImageResource(R.drawable.ic_availableseat);
									} else {
										seatImages[seatCounter]
												.setImageResource(R.drawable.ic_ladiesseat);

									}
								}
							} else {
								if (seatParts.get(Integer.parseInt(getString(R.string.seat_gender)))
										.equalsIgnoreCase("M")) {
									seatImages[seatCounter]
											.setImageResource(R.drawable.ic_availableseat);
								} else {
									seatImages[seatCounter]
											.setImageResource(R.drawable.ic_ladiesseat);
								}

							}
						}
						seatLayoutParams.setGravity(Gravity.NO_GRAVITY);
						seatLayoutParams.columnSpec = GridLayout.spec(j);
						seatLayoutParams.rowSpec = GridLayout.spec(i);
						seatImages[seatCounter]
								.setLayoutParams(seatLayoutParams);
					} else if (!seatParts.get(
							Integer.parseInt(getString(R.string.seat_seattype)))
							.equalsIgnoreCase(
									getResources().getString(
											R.string.seatercode))) {

						// Sleepers follow the same availability, selection and gender rules as
						// seaters, but each icon choice also has a widened, rotated form for the
						// special row.
						if (seatParts.get(
								Integer.parseInt(getString(R.string.seat_avaliability)))
								.equalsIgnoreCase("N")) {

							seatImages[seatCounter].setTag(null);
 							
							// a lone sleeper in the second-last row of a four-column layout is drawn across the row
							if (this.gridRows == 4
									&& gridColumns - 2 == i
									&& !seaterPresentInTheRow
									&& serviceDetails.getTravelerAgentNameMapID().equalsIgnoreCase(
											getString(R.string.svrID))
									&& serviceDetails.getTravelerAgentNameMapID().contains(
											getString(R.string.svrTtitle))) {
								
								// The widened form spans four columns starting at an unset column
								// index and shows the icon rotated 270 degrees. specialRow records
								// this row so that the tap handler can redraw the rotated icon.
								seatLayoutParams.columnSpec=GridLayout.spec(GridLayout.UNDEFINED, 4);
 								seatLayoutParams.setGravity(Gravity.NO_GRAVITY);
								seatImages[seatCounter]
										.setLayoutParams(seatLayoutParams);
								
								Bitmap bitMap = BitmapFactory.decodeResource(
										getResources(),
										R.drawable.ic_sleeperunavailable);
								Matrix matrix = new Matrix();
								matrix.postRotate(270);

								Bitmap updateSeatImage = Bitmap
										.createBitmap(bitMap, 0, 0, bitMap
												.getWidth(), bitMap.getHeight(),
												matrix, true);
								seatImages[seatCounter]
										.setImageBitmap(updateSeatImage);
								
								specialRow=i;

							} else {

								seatImages[seatCounter]
										.setImageResource(R.drawable.ic_sleeperunavailable);
								seatLayoutParams.setGravity(Gravity.NO_GRAVITY);
								seatLayoutParams.columnSpec = GridLayout.spec(j);
								// A normal sleeper spans screen rows i and i + 1. That is why the
								// grid is given one more row than gridColumns, so a sleeper in the
								// last row still fits.
								seatLayoutParams.rowSpec = GridLayout.spec(i, 2);
								seatImages[seatCounter]
										.setLayoutParams(seatLayoutParams);
							}

						} else {
							if (selectedSeats.size() != 0) {
 								if (selectedSeats.contains(seatString)) {

									if (this.gridRows == 4
											&& gridColumns - 2 == i
											&& !seaterPresentInTheRow
											&& serviceDetails.getTravelerAgentNameMapID()
													.equalsIgnoreCase(
															getString(R.string.svrID))
											&& serviceDetails.getTravelerAgentNameMapID()
													.contains(
															getString(R.string.svrTtitle))) {
										

										seatLayoutParams.columnSpec=GridLayout.spec(GridLayout.UNDEFINED, 4);
 										seatLayoutParams.setGravity(Gravity.NO_GRAVITY);
										seatImages[seatCounter]
												.setLayoutParams(seatLayoutParams);
										
										Bitmap bitMap = BitmapFactory
												.decodeResource(
														getResources(),
														R.drawable.ic_sleeperselected);
										Matrix matrix = new Matrix();
										matrix.postRotate(270);

										Bitmap updateSeatImage = Bitmap
												.createBitmap(bitMap, 0, 0,
														bitMap.getWidth(),
														bitMap.getHeight(),
														matrix, true);
										seatImages[seatCounter]
												.setImageBitmap(updateSeatImage);

										specialRow=i;

									} else {
										seatImages[seatCounter]
												.setImageResource(R.drawable.ic_sleeperselected);
										seatLayoutParams.setGravity(Gravity.NO_GRAVITY);

										seatLayoutParams.columnSpec = GridLayout
												.spec(j);
										seatLayoutParams.rowSpec = GridLayout
												.spec(i, 2);
										seatImages[seatCounter]
												.setLayoutParams(seatLayoutParams);
									}

								} else {

									if (seatParts.get(Integer.parseInt(getString(R.string.seat_gender)))
											.equalsIgnoreCase("M")) {

										if (this.gridRows == 4
												&& gridColumns - 2 == i
												&& !seaterPresentInTheRow
												&& serviceDetails.getTravelerAgentNameMapID()
														.equalsIgnoreCase(
																getString(R.string.svrID))
												&& serviceDetails.getTravelerAgentNameMapID()
														.contains(
																getString(R.string.svrTtitle))) {
											Bitmap bitMap = BitmapFactory
													.decodeResource(
															getResources(),
															R.drawable.ic_sleeperavailable);
											Matrix matrix = new Matrix();
											matrix.postRotate(270);
											Bitmap updateSeatImage = Bitmap
													.createBitmap(bitMap, 0, 0,
															bitMap.getWidth(),
															bitMap.getHeight(),
															matrix, true);
											seatImages[seatCounter]
													.setImageBitmap(updateSeatImage);
											seatLayoutParams.columnSpec=GridLayout.spec(GridLayout.UNDEFINED, 4);
											seatImages[seatCounter]
													.setLayoutParams(seatLayoutParams);
											
											specialRow=i;

										} else {
											seatImages[seatCounter]
													.setImageResource(R.drawable.ic_sleeperavailable);
											seatLayoutParams.setGravity(Gravity.NO_GRAVITY);
											seatLayoutParams.columnSpec = GridLayout
													.spec(j);
											seatLayoutParams.rowSpec = GridLayout
													.spec(i, 2);
											seatImages[seatCounter]
													.setLayoutParams(seatLayoutParams);
										}

									} else {

										if (this.gridRows == 4
												&& gridColumns - 2 == i
												&& !seaterPresentInTheRow
												&& serviceDetails.getTravelerAgentNameMapID()
														.equalsIgnoreCase(
																getString(R.string.svrID))
												&& serviceDetails.getTravelerAgentNameMapID()
														.contains(
																getString(R.string.svrTtitle))) {

											seatLayoutParams.columnSpec=GridLayout.spec(GridLayout.UNDEFINED,4);
 											seatLayoutParams.setGravity(Gravity.NO_GRAVITY);
											seatImages[seatCounter]
													.setLayoutParams(seatLayoutParams);
											
											Bitmap bitMap = BitmapFactory
													.decodeResource(
															getResources(),
															R.drawable.ic_sleeperladies);
											Matrix matrix = new Matrix();
											matrix.postRotate(270);

											Bitmap updateSeatImage = Bitmap
													.createBitmap(bitMap, 0, 0,
															bitMap.getWidth(),
															bitMap.getHeight(),
															matrix, true);
											seatImages[seatCounter]
													.setImageBitmap(updateSeatImage);
											

											specialRow=i;

										} else {
											seatImages[seatCounter]
													.setImageResource(R.drawable.ic_sleeperladies);
											seatLayoutParams.setGravity(Gravity.NO_GRAVITY);
											seatLayoutParams.columnSpec = GridLayout
													.spec(j);
											seatLayoutParams.rowSpec = GridLayout
													.spec(i, 2);
											seatImages[seatCounter]
													.setLayoutParams(seatLayoutParams);
										}

									}

								}
							} else {
								if (seatParts.get(Integer.parseInt(getString(R.string.seat_gender)))
										.equalsIgnoreCase("M")) {

									if (this.gridRows == 4
											&& gridColumns - 2 == i
											&& !seaterPresentInTheRow
											&& serviceDetails.getTravelerAgentNameMapID()
													.equalsIgnoreCase(
															getString(R.string.svrID))
											&& serviceDetails.getTravelerAgentNameMapID()
													.contains(
															getString(R.string.svrTtitle))) {

										Bitmap bitMap = BitmapFactory
												.decodeResource(getResources(),
														R.drawable.ic_sleeperavailable);
										Matrix matrix = new Matrix();
										matrix.postRotate(270);
										Bitmap updateSeatImage = Bitmap
												.createBitmap(bitMap, 0, 0,
														bitMap.getWidth(),
														bitMap.getHeight(),
														matrix, true);
										seatImages[seatCounter]
												.setImageBitmap(updateSeatImage);
  										seatLayoutParams.columnSpec=GridLayout.spec(GridLayout.UNDEFINED, 4);
										seatImages[seatCounter]
												.setLayoutParams(seatLayoutParams);
										specialRow=i;

									} else {
										seatImages[seatCounter]
												.setImageResource(R.drawable.ic_sleeperavailable);
										seatLayoutParams.setGravity(Gravity.NO_GRAVITY);
										seatLayoutParams.columnSpec = GridLayout
												.spec(j);
										seatLayoutParams.rowSpec = GridLayout
												.spec(i, 2);
										seatImages[seatCounter]
												.setLayoutParams(seatLayoutParams);
									}

								} else {

									if (this.gridRows == 4
											&& gridColumns - 2 == i
											&& !seaterPresentInTheRow
											&& serviceDetails.getTravelerAgentNameMapID()
													.equalsIgnoreCase(
															getString(R.string.svrID))
											&& serviceDetails.getTravelerAgentNameMapID()
													.contains(
															getString(R.string.svrTtitle))) {
										
										seatLayoutParams.columnSpec=GridLayout.spec(GridLayout.UNDEFINED, 4);
 										seatLayoutParams.setGravity(Gravity.NO_GRAVITY);
										seatImages[seatCounter]
												.setLayoutParams(seatLayoutParams);
										
										Bitmap bitMap = BitmapFactory
												.decodeResource(getResources(),
														R.drawable.ic_sleeperladies);
										Matrix matrix = new Matrix();
										matrix.postRotate(270);

										Bitmap updateSeatImage = Bitmap
												.createBitmap(bitMap, 0, 0,
														bitMap.getWidth(),
														bitMap.getHeight(),
														matrix, true);
										seatImages[seatCounter]
												.setImageBitmap(updateSeatImage);
										

										specialRow=i;

									} else {
										seatImages[seatCounter]
												.setImageResource(R.drawable.ic_sleeperladies);
										seatLayoutParams.setGravity(Gravity.NO_GRAVITY);
										seatLayoutParams.columnSpec = GridLayout
												.spec(j);
										seatLayoutParams.rowSpec = GridLayout
												.spec(i, 2);
										seatImages[seatCounter]
												.setLayoutParams(seatLayoutParams);
									}

								}

							}

						}

						// After the image is chosen, seatWidth is refreshed from the drawable
						// actually set, so spacers later in the grid take the width of the most
						// recent real seat.
						Drawable imageDrawable = seatImages[seatCounter]
								.getDrawable();
						if (imageDrawable != null) {
							seatWidth = imageDrawable.getIntrinsicWidth();
						}

					}

					if (seatWidth == 0) {

						Drawable imageDrawable = seatImages[seatCounter]
								.getDrawable();
						if (imageDrawable != null) {
							seatWidth = imageDrawable.getIntrinsicWidth();
						}

					}

				} else {

					// An empty cell becomes a spacer 10 px high and as wide as a seat. It holds
					// its place in the grid without drawing anything.
					seatLayoutParams.bottomMargin = 0;
					seatLayoutParams.width = seatWidth;
					seatLayoutParams.height = 10;
				
					// empty cells stay visible only below a seater in the previous row
					if(this.gridRows==3){
						// items[seatCounter − gridRows] is the cell directly above; with 3 cells
						// per row, cell 7 checks cell 4. Spacers in the first screen row are
						// hidden outright.
						if (seatCounter < this.gridRows) {
							seatImages[seatCounter].setVisibility(View.GONE);
						} else {
							if (!items.get(seatCounter - this.gridRows)
									.getSeattype().equalsIgnoreCase(
											getString(R.string.seatercode))
									|| items.get(seatCounter - this.gridRows)
											.getSeattype().equalsIgnoreCase("noseat")) {
								seatImages[seatCounter].setVisibility(View.GONE);

							}

						}
					}else{
					// For other widths the check starts only once seatCounter passes gridRows, and
					// never in seater-only grids. Those cells, including the first gridRows + 1,
					// stay visible and are pinned to (i, j). With 4 cells per row, cell 9 checks
					// cell 5.
					if (seatCounter > this.gridRows && !seaterOnly) {

						if (!items.get(seatCounter - this.gridRows)
								.getSeattype().equalsIgnoreCase(
										getString(R.string.seatercode))
								|| items.get(seatCounter - this.gridRows)
										.getSeattype().equalsIgnoreCase("noseat")
								&& !seaterOnly) {
							seatImages[seatCounter].setVisibility(View.GONE);

						} else {
							seatImages[seatCounter]
									.setVisibility(View.VISIBLE);

						}
					} else {

						seatLayoutParams.setGravity(Gravity.NO_GRAVITY);
						seatLayoutParams.columnSpec = GridLayout.spec(j);
						seatLayoutParams.rowSpec = GridLayout.spec(i);
						seatImages[seatCounter]
								.setVisibility(View.VISIBLE);
					}
					}

					seatImages[seatCounter].setLayoutParams(seatLayoutParams);
				}

				// The grid is chosen by seatType unless hasSleeperSeat is set, in which case every
				// image goes to singleSleeperGrid. Adding at index seatCounter keeps the child
				// order equal to the cell order.
				if (seatType.equalsIgnoreCase(getString(R.string.lowerbirthcode))
						&& !hasSleeperSeat) {

					lowerSleeperGrid.addView(seatImages[seatCounter],
							seatCounter);

				} else if (seatType.equalsIgnoreCase(getString(R.string.upperbirthcode))
						&& !hasSleeperSeat) {
					
						upperSleeperGrid.addView(seatImages[seatCounter],
								seatCounter);
						
						
				}else if (seatType.equalsIgnoreCase(getString(R.string.seatercode)) 
						&& !hasSleeperSeat) {
					 
					seaterGrid.addView(seatImages[seatCounter],
							seatCounter);
					

					
				} else if (hasSleeperSeat) {
					singleSleeperGrid.addView(seatImages[seatCounter],
							seatCounter);

				}
				lowerSleeperGrid.invalidate();

				// Tap handler shared by every seat image. Tapping a selected seat restores its
				// unselected icon and removes it from the lists. Tapping an unselected seat adds
				// it while fewer than maxSeats are held, and otherwise shows an alert. In every
				// case except a null tag, the fare summary is recomputed.
				seatImages[seatCounter]
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								if (v.getTag() != null) {

									if(selectedSeats==null){
										selectedSeats=new ArrayList<String>();
									}
									if (v.getTag() != null) {

										final ImageView clickedSeatImageView = (ImageView) v;
										// The shared seatLayoutParams field becomes a copy of the
										// tapped image's params. The copy is applied back only in
										// the widened-sleeper branches.
										seatLayoutParams = new GridLayout.LayoutParams(
												clickedSeatImageView
														.getLayoutParams());
										seatLayoutParams.bottomMargin = 10;

										seatParts = Arrays.asList(v.getTag()
												.toString().split(","));

										if (selectedSeats.contains(v.getTag()
												.toString())) {

											if (seatParts.get(Integer.parseInt(getString(R.string.seat_seattype)))
													.equalsIgnoreCase(
															getResources()
																	.getString(
																			R.string.seatercode))) {
												if (seatParts.get(
														Integer.parseInt(getString(R.string.seat_gender)))
														.contains("M")) {
													clickedSeatImageView
															.setImageResource(R.drawable.ic_availableseat);
												} else {
													clickedSeatImageView
															.setImageResource(R.drawable.ic_ladiesseat);
												}
 											} else {

												// When a sleeper is unselected it gets the plain
												// icon if its gender field contains "M" and the
												// ladies icon otherwise.
												if (seatParts.get(
														Integer.parseInt(getString(R.string.seat_gender)))
														.contains("M")) {
													
													// The rotated, four-column icon is redrawn only when
													// the image's row id equals specialRow in a layout
													// with four cells per row for the matching agent map
													// id. Other sleepers get the plain resource.
													if(ABLayoutBusFragment.this.gridRows==4 && v.getId()==specialRow && 
															serviceDetails.getTravelerAgentNameMapID()
															.equalsIgnoreCase(
																	getString(R.string.svrID))
													&& serviceDetails.getTravelerAgentNameMapID()
															.contains(
																	getString(R.string.svrTtitle))) {
														seatLayoutParams.columnSpec=GridLayout.spec(GridLayout.UNDEFINED, 4);
														seatLayoutParams.setGravity(Gravity.NO_GRAVITY);
														clickedSeatImageView
																.setLayoutParams(seatLayoutParams);
														Bitmap bitMap = BitmapFactory
																.decodeResource(
																		getResources(),
																		R.drawable.ic_sleeperavailable);
														Matrix matrix = new Matrix();
														matrix.postRotate(270);
														Bitmap updateSeatImage = Bitmap
																.createBitmap(bitMap,
																		0,
																		0,
																		bitMap.getWidth(),
																		bitMap.getHeight(),
																		matrix, true);
														clickedSeatImageView
																.setImageBitmap(updateSeatImage);
														
													}else{
														clickedSeatImageView
														.setImageResource(R.drawable.ic_sleeperavailable);
													}
												} else {
													

													if(ABLayoutBusFragment.this.gridRows==4 && v.getId()==specialRow && 
															serviceDetails.getTravelerAgentNameMapID()
															.equalsIgnoreCase(
																	getString(R.string.svrID))
													&& serviceDetails.getTravelerAgentNameMapID()
															.contains(
																	getString(R.string.svrTtitle))) {
														seatLayoutParams.columnSpec=GridLayout.spec(GridLayout.UNDEFINED, 4);
														seatLayoutParams.setGravity(Gravity.NO_GRAVITY);
														clickedSeatImageView
																.setLayoutParams(seatLayoutParams);
														Bitmap bitMap = BitmapFactory
																.decodeResource(
																		getResources(),
																		R.drawable.ic_sleeperladies);
														Matrix matrix = new Matrix();
														matrix.postRotate(270);
														Bitmap updateSeatImage = Bitmap
																.createBitmap(bitMap,
																		0,
																		0,
																		bitMap.getWidth(),
																		bitMap.getHeight(),
																		matrix, true);
														clickedSeatImageView
																.setImageBitmap(updateSeatImage);
														
													}else{
														clickedSeatImageView
														.setImageResource(R.drawable.ic_sleeperladies);
													}
													
 												}
 											}
 											
											selectedSeats.remove(v.getTag()
													.toString());
											// The deck list is chosen from selectedDeckText at tap
											// time. Only the shown deck's grid is visible, so this
											// matches the tapped seat's deck. In single-grid
											// layouts selectedDeckText is null and neither list
											// changes.
											if (selectedDeckText != null
													&& selectedDeckText
															.equalsIgnoreCase(lowerButton.getText().toString())) {
												lowerSelectedSeats.remove(v.getTag().toString());
												

											} else if (selectedDeckText!=null
													&& selectedDeckText.equalsIgnoreCase(upperButton.getText().toString())) {
												upperSelectedSeats.remove(v.getTag().toString());
												
										}

										} else {

											// The limit counts every selected seat across both
											// decks. With maxSeats at 6, the seventh tap shows the
											// alert and leaves the selection unchanged.
											if (!selectedSeats.contains(v.getTag()
													.toString())
													&& selectedSeats.size() < maxSeats) {

												if (seatParts.get(
														Integer.parseInt(getString(R.string.seat_seattype)))
														.equalsIgnoreCase(
																getString(R.string.seatercode))) {
													clickedSeatImageView
															.setImageResource(R.drawable.ic_selectedseat);
												} else {
													
													if(ABLayoutBusFragment.this.gridRows==4 && v.getId()==specialRow && 
															serviceDetails.getTravelerAgentNameMapID()
															.equalsIgnoreCase(
																	getString(R.string.svrID))
													&& serviceDetails.getTravelerAgentNameMapID()
															.contains(
																	getString(R.string.svrTtitle))) {
														seatLayoutParams.columnSpec=GridLayout.spec(GridLayout.UNDEFINED, 4);
														seatLayoutParams.setGravity(Gravity.NO_GRAVITY);
														clickedSeatImageView
																.setLayoutParams(seatLayoutParams);
														Bitmap bitMap = BitmapFactory
																.decodeResource(
																		getResources(),
																		R.drawable.ic_sleeperselected);
														Matrix matrix = new Matrix();
														matrix.postRotate(270);
														Bitmap updateSeatImage = Bitmap
																.createBitmap(bitMap,
																		0,
																		0,
																		bitMap.getWidth(),
																		bitMap.getHeight(),
																		matrix, true);
														clickedSeatImageView
																.setImageBitmap(updateSeatImage);
														
													}else{
														clickedSeatImageView
														.setImageResource(R.drawable.ic_sleeperselected);
													}


												}
												selectedSeats
														.add(String.valueOf(v
																.getTag()
																.toString()));

												if (selectedDeckText != null
														&& selectedDeckText
																.equalsIgnoreCase(lowerButton.getText().toString())) {
													lowerSelectedSeats
															.add(v.getTag().toString());
												} else if (selectedDeckText!=null
														&& selectedDeckText
														.equalsIgnoreCase(upperButton.getText().toString())) {
													upperSelectedSeats
													.add(v.getTag().toString());
													
										} 
											} else {
												String message = "Sorry,"+" "+"Maximum"+" "+maxSeats+" "+"seats"+" "+ "allowed per passenger";
												AlertDialog alertDialog = new AlertDialog.Builder(ABLayoutBusFragment.this).create();
												alertDialog.setMessage(utils.createLightSpannable(message));
												alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
												      @Override
												      public void onClick(DialogInterface dialog, int which) {
												        dialog.dismiss();
												      }
												});
												alertDialog.show();
												
 												
											}

										}

										// The summary is rebuilt from the whole of selectedSeats
										// after each tap, not adjusted by the one seat that
										// changed.
										updateFareSummary();

									}

								}

							}
						});

				++seatCounter;
			}

		}

	}

	/**
	 * Upper-deck counterpart of loadLowerBirthItems. It reads the upper headers and list, fills
	 * upperItems and draws with the upper berth code into upperSleeperGrid. seatIndex is reset to
	 * 0 before the scan.
	 */
	public void loadUpperBirthItems() {

		if (seatListResponse.getUpperTotalRows() == null
				&& seatListResponse.getUpperTotalColumns() == null) {
			errorText.setVisibility(View.VISIBLE);
			seatsFound = false;
			updateSeatMessageVisibility();

		} else {
			errorText.setVisibility(View.GONE);
			updateSeatMessageVisibility();
			gridColumns = Integer.parseInt(seatListResponse
					.getUpperTotalColumns());
			gridRows = Integer.parseInt(seatListResponse.getUpperTotalRows());
			dividerRow = Integer
					.parseInt(seatListResponse.getUpperDividerRow());
			seatOccupied = new boolean[seatResponse.getUpperdeck_seat_nos()
					.size()];

			upperSleeperGrid.setColumnCount(gridRows);
			upperSleeperGrid.setRowCount(gridColumns + 1);
			seatIndex = 0;

			try {

				for (int i = 0; i < gridColumns; i++) {
					for (int j = 0; j < gridRows; j++) {

						seatKey = "," + String.valueOf(j + 1) + ","
								+ String.valueOf(i + 1) + ",";

						for (int r = 0; r < upperSeatList.size(); r++) {

							seatString = upperSeatList.get(r).replace(" ", "");

							if (seatString.contains(seatKey)) {
								seatOccupied[r] = true;
								seatIndex = r;
								break;
							} else {
								seatOccupied[r] = false;

							}
						}

						seatString = upperSeatList.get(seatIndex).replace(" ",
								"");
						seatParts = Arrays.asList(seatString.split(","));

						if (hasAnySeatTrue(seatOccupied)) {
							upperItems.add(new Item(
									seatParts.get(Integer
											.parseInt(getString(R.string.seat_seattype))),
									upperSeatList.get(seatIndex)));
						} else {
							upperItems.add(new Item("noseat", ""));
						}
 					}

				}

				if (upperItems.size() != 0) {
					renderSeatGrid(upperItems, dividerRow, gridRows,
							gridColumns, getString(R.string.upperbirthcode));
				}

			} catch (Exception mException) {
				errorText.setVisibility(View.VISIBLE);
				seatsFound = false;
				updateSeatMessageVisibility();
			}

		}

	}

	/**
	 * Recomputes the selection summary from selectedSeats alone. It closes the fare panel, resets
	 * every total, then walks the seats and sums the fares and charges read from fixed positions
	 * in each seat string. With no seats it hides the done bar and shows the info overlay title if
	 * the response has one. Any exception is swallowed, which can leave the summary partly
	 * updated.
	 */
	private void updateFareSummary() {

		try {
			detailFareLayout.setVisibility(View.GONE);
			seatNamesBuilder = new StringBuilder();

			// The compact style applies when the selection is at the limit or the seat name text
			// from the previous call is longer than 12 characters, because that text is replaced
			// only further down. Otherwise the larger bold style is used.
			if (selectedSeats.size() == maxSeats
					|| selectedSeatsText.length() > 12) {
				selectedSeatsText
						.setTypeface(utils.getRegularTypeface());
				selectedSeatsText.setTextSize(15);

				totalFareText.setTypeface(utils.getRegularTypeface());
				totalFareText.setTextSize(15);

			} else {
				selectedSeatsText.setTypeface(utils.getBoldTypeface());
				selectedSeatsText.setTextSize(17);

				totalFareText.setTypeface(utils.getBoldTypeface());
				totalFareText.setTextSize(17);
			}

			seatFare = 0;
			baseFareTotal = 0;
			totalFare = 0;
			levyTotal = 0;
			catcardDiscount = 0;
			tollTotal = 0;
			serviceTax = 0;
			ladiesCount = 0;

			// seatListResponse must already be set, because this path reads its info overlay.
			if (selectedSeats.size() == 0) {
				doneLayout.setVisibility(View.GONE);
				if(seatListResponse.getInfoOverlay()!=null){
					termsTitleLayout.setVisibility(View.VISIBLE);
					termsDetailLayout.setVisibility(View.GONE);
				}else{
					termsTitleLayout.setVisibility(View.GONE);
				}
			} else {

				if (doneLayout.getVisibility() == View.GONE) {
					doneLayout.setVisibility(View.VISIBLE);
					termsTitleLayout.setVisibility(View.GONE);
					termsDetailLayout.setVisibility(View.GONE);
				} else {
					doneLayout.setVisibility(View.VISIBLE);
					termsTitleLayout.setVisibility(View.GONE);
					termsDetailLayout.setVisibility(View.GONE);
				}

				for (int i = 0; i < selectedSeats.size(); i++) {
					levyFee = 0;
					tollFee = 0;
					serviceFeeAmount = 0;

					seatParts = Arrays.asList(selectedSeats.get(i).split(","));

					// Any gender value other than "M" counts toward ladiesCount.
					if (!seatParts.get(
							Integer.parseInt(getString(R.string.seat_gender)))
							.equalsIgnoreCase("M")) {
						ladiesCount++;
					}

					seatNamesBuilder.append(seatParts.get(
							Integer.parseInt(getString(R.string.seat_seatname))));
					if (i != selectedSeats.size() - 1) {
						seatNamesBuilder.append(",");
					}

					seatFare = Float.parseFloat(seatParts.get(
							Integer.parseInt(getString(R.string.seat_fare))));
					baseFareTotal += seatFare;

					// The catcard discount is worked out once, from the first selected seat, and
					// only for isRTC services that have CAT available.
					if (i == 0) {
						if (serviceDetails.getIsRTC().equalsIgnoreCase(
								getString(R.string.isRTC))
								&& serviceDetails.getIsCATAvail()
										.equalsIgnoreCase(
												getString(R.string.isCATAvail))) {

							// An absent discount value is stored back on serviceDetails as "10"
							// before it is parsed.
							if (serviceDetails.getCatcardDiscount() == null) {
								serviceDetails.setCatcardDiscount("10");
							}

							if (serviceDetails.getCatcardDiscount() != null) {
								catcardDiscountRate = Float
										.parseFloat(serviceDetails
												.getCatcardDiscount());
							} else {
								catcardDiscountRate = 0;
							}

							// catcard discount is the first seat's fare divided by the discount value
							if (searchData.getCatcardno() != null
									&& searchData.getCatcardno().length() > 0) {
								// For example, a first-seat fare of 500 with the value 10 gives
								// 50. That amount is subtracted once from totalFare and saved on
								// searchData as "50.0".
								catcardDiscount = seatFare / catcardDiscountRate;

								searchData.setCatcarddiscount(String
										.valueOf(catcardDiscount));

							}

						}

					}

					if (serviceDetails.getIsRTC().equalsIgnoreCase(
							getString(R.string.isRTC))) {
						fareNonRtcLayout.setVisibility(View.GONE);

						fareRtcLayout.setVisibility(View.VISIBLE);

						// A field that is blank after trimming counts as zero, and anything else
						// must parse as a float. The toll, service fee and service tax fields
						// below use the same rule.
						if ((seatParts.get(
								Integer.parseInt(getString(R.string.seat_LevyFee)))
								.contains(" ") || seatParts.get(
								Integer.parseInt(getString(R.string.seat_LevyFee)))
								.contains(""))
								&& seatParts.get(
										Integer.parseInt(getString(R.string.seat_LevyFee)))
										.trim().length() == 0) {
							levyFee = 0;
						} else {
							levyFee = Float.parseFloat(seatParts.get(
									Integer.parseInt(getString(R.string.seat_LevyFee))));
						}

						if ((seatParts.get(
								Integer.parseInt(getString(R.string.seat_TollFee)))
								.contains(" ") || seatParts.get(
								Integer.parseInt(getString(R.string.seat_TollFee)))
								.contains(""))
								&& seatParts.get(
										Integer.parseInt(getString(R.string.seat_TollFee)))
										.trim().length() == 0) {
							tollFee = 0;
						} else {
							tollFee = Float.parseFloat(seatParts.get(
									Integer.parseInt(getString(R.string.seat_TollFee))));
						}

						if ((seatParts.get(
								Integer.parseInt(getString(R.string.seat_ServiceFee)))
								.contains(" ") || seatParts.get(
								Integer.parseInt(getString(R.string.seat_ServiceFee)))
								.contains(""))
								&& seatParts.get(
										Integer.parseInt(getString(R.string.seat_ServiceFee)))
										.trim().length() == 0) {
							serviceFeeAmount = 0;
						} else {
							serviceFeeAmount = Float.parseFloat(seatParts.get(
									Integer.parseInt(getString(R.string.seat_ServiceFee))));
						}

						// isRTC services prefer the service fee field and use the service tax
						// field only when the fee is zero or blank.
						if (serviceFeeAmount == 0) {
							if ((seatParts.get(
									Integer.parseInt(getString(R.string.seat_service_tax)))
									.contains(" ") || seatParts.get(
									Integer.parseInt(getString(R.string.seat_service_tax)))
									.contains(""))
									&& seatParts.get(
											Integer.parseInt(getString(R.string.seat_service_tax)))
											.trim().length() == 0) {
								serviceFeeAmount = 0;
							} else {
								serviceFeeAmount = Float.parseFloat(seatParts
										.get(Integer.parseInt(getString(R.string.seat_service_tax))));
							}

						}

						tollTotal += tollFee;
						serviceTax += serviceFeeAmount;
						levyTotal = levyTotal + levyFee;

						// Running total, recomputed after each seat. For two seats with fares 500
						// and 450, a service fee of 25, levy of 2 and toll of 10 each, and no
						// catcard, the final totalFare is 950 + 50 + 4 + 20 = 1024.
						totalFare = (baseFareTotal + serviceTax + levyTotal + tollTotal)
								- catcardDiscount;

						tollFeeRtc.setText(getString(R.string.rupeestring)
								+ String.format("%.2f", tollTotal));
						reservationLevyFeeRtc.setText(getString(R.string.rupeestring)
								+ String.format("%.2f", levyTotal));
						serviceTaxText.setText(getString(R.string.rupeestring)
								+ String.format("%.2f", serviceTax));

						sourceText.setText(searchData.getBoardingname());
						destinationText
								.setText(searchData.getDropingname());

						// Each RTC charge row shows only while its accumulated total is non-zero.
						if (serviceTax == 0) {
							serviceTaxLayout.setVisibility(View.GONE);
						} else {
							serviceTaxLayout.setVisibility(View.VISIBLE);
						}

						if (tollTotal == 0) {
							tollFeeLayout.setVisibility(View.GONE);
						} else {
							tollFeeLayout.setVisibility(View.VISIBLE);
						}

						if (levyTotal == 0) {
							reservationLayout.setVisibility(View.GONE);
						} else {
							reservationLayout.setVisibility(View.VISIBLE);
						}

					} else if (!serviceDetails.getIsRTC().equalsIgnoreCase(
							getString(R.string.isRTC))) {
						fareNonRtcLayout.setVisibility(View.VISIBLE);
						fareRtcLayout.setVisibility(View.GONE);

						sourceText.setText(searchData.getSourcename());
						destinationText.setText(searchData
								.getDestinationname());

						// Non-RTC services read the service tax field first and fall back to the
						// service fee field only when that is zero.
						if ((seatParts.get(Integer.parseInt(getString(R.string.seat_service_tax)))
								.contains(" ") || seatParts.get(
								Integer.parseInt(getString(R.string.seat_service_tax)))
								.contains(""))
								&& seatParts.get(
										Integer.parseInt(getString(R.string.seat_service_tax)))
										.trim().length() == 0) {
							serviceFeeAmount = 0;
						} else {
							serviceFeeAmount = Float.parseFloat(seatParts.get(
									Integer.parseInt(getString(R.string.seat_service_tax))));
						}

						if (serviceFeeAmount == 0) {
							if ((seatParts.get(
									Integer.parseInt(getString(R.string.seat_ServiceFee)))
									.contains(" ") || seatParts.get(
									Integer.parseInt(getString(R.string.seat_ServiceFee)))
									.contains(""))
									&& seatParts.get(
											Integer.parseInt(getString(R.string.seat_ServiceFee)))
											.trim().length() == 0) {
								serviceFeeAmount = 0;
							} else {
								serviceFeeAmount = Float.parseFloat(seatParts
										.get(Integer.parseInt(getString(R.string.seat_ServiceFee))));
							}

						}
						serviceTax += serviceFeeAmount;

						// The non-RTC total is fares plus service charges only. For example, two
						// seats at 500 with 20 in tax each give 1040.
						totalFare = baseFareTotal + serviceTax;

					}

					// The service tax and base fare rows of the non-RTC table show only while some
					// service charge has accumulated.
					if (serviceTax == 0) {
						serviceTextRow.setVisibility(View.GONE);
						baseFareRow.setVisibility(View.GONE);
					} else {
						serviceTextRow.setVisibility(View.VISIBLE);
						baseFareRow.setVisibility(View.VISIBLE);
					}

				}

				// Amounts are shown after the currency string with two decimals, so a total of
				// 1024 is written as 1024.00.
				baseFare2Text.setText(getString(R.string.rupeestring)
						+ String.format("%.2f", baseFareTotal));
				totalFareText.setText(getString(R.string.rupeestring)
						+ String.format("%.2f", totalFare));
				serviceTaxText.setText(getString(R.string.rupeestring)
						+ String.format("%.2f", serviceTax));
				amountText.setText(getString(R.string.rupeestring)
						+ String.format("%.2f", totalFare));
				selectedSeatsText.setText(seatNamesBuilder.toString());

				serviceTaxRtc.setText(getString(R.string.rupeestring)
						+ String.format("%.2f", serviceTax));
				baseFare2RtcText.setText(getString(R.string.rupeestring)
						+ String.format("%.2f", baseFareTotal));
				amountRtcText.setText(getString(R.string.rupeestring)
						+ String.format("%.2f", totalFare));

			}

			if (sleeperLayout.getVisibility() == View.VISIBLE) {

				RelativeLayout.LayoutParams rLayoutParams = (RelativeLayout.LayoutParams) sleeperLayout
						.getLayoutParams();
				rLayoutParams.addRule(RelativeLayout.BELOW, seatMessageLayout.getId());
				rLayoutParams.addRule(RelativeLayout.ABOVE, bottomLayout.getId());
				sleeperLayout.setLayoutParams(rLayoutParams);
			} else if (nonSleeperLayout.getVisibility() == View.VISIBLE) {

				RelativeLayout.LayoutParams rLayoutParams = (RelativeLayout.LayoutParams) nonSleeperLayout
						.getLayoutParams();
				rLayoutParams.addRule(RelativeLayout.BELOW, seatMessageLayout.getId());
				rLayoutParams.addRule(RelativeLayout.ABOVE, bottomLayout.getId());
				nonSleeperLayout.setLayoutParams(rLayoutParams);
			}

		} catch (Exception e) {
		}

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	/**
	 * Shows the main seat screen and hides every error panel.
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
	 * Replaces the main layout with the network error panel, shows the given message and loads the
	 * error image with Picasso.
	 */
	private void showNoInternetError(String message) {
		errorLayout.setVisibility(View.VISIBLE);
		networkLayout.setVisibility(View.VISIBLE);
		networkErrorSubTitle.setText(message);
		Picasso.with(getApplicationContext()).load(R.drawable.error_network)
				.into(networkErrorImage);
		busLayout.setVisibility(View.GONE);
		abhicashLayout.setVisibility(View.GONE);
		tripsLayout.setVisibility(View.GONE);
		mainLayout.setVisibility(View.GONE);
		updateSeatMessageVisibility();
	}
 	
	/**
	 * Builds one analytics property map describing this visit and sends it; isDone tells whether
	 * the user continued with the done button. analyticsSent is set only when the whole block
	 * finishes, so after a failure the next Back can try again.
	 */
	public void trackSeatSelection(boolean isDone){
		int ISSLEEPER = 0;
		long difference = 0;

		try {
			// The journey date is split on "-" into year, month and day, and the month has 1
			// subtracted because Calendar months start at 0. The built date keeps the current time
			// of day, so a journey three days ahead is about 72 hours away and gives 3. The
			// absolute value makes past dates positive too, and a malformed date leaves the count
			// at 0.
			String jdate = searchData.getJdate();
			String[] jdatearray = jdate.split("-");

			Calendar date1 = Calendar.getInstance();
			date1.set(Integer.parseInt(jdatearray[0]),
					Integer.parseInt(jdatearray[1]) - 1,
					Integer.parseInt(jdatearray[2]));

			Calendar lastDate = Calendar.getInstance();
			long diff = Math
					.abs(date1.getTimeInMillis() - lastDate.getTimeInMillis());
			difference = TimeUnit.DAYS.convert(diff,
					TimeUnit.MILLISECONDS);

		} catch (Exception e) {

		}

		int ISSEATER = 0;
		// A selection that mixes seater and berth types sets both flags, which is reported below
		// as "Seater+Sleeper".
		for (int i = 0; i < selectedSeats.size(); i++) {

			seatParts = Arrays.asList(selectedSeats.get(i).split(","));
			if (seatParts.get(Integer.parseInt(getString(R.string.seat_seattype)))
					.equalsIgnoreCase(getString(R.string.seatercode))) {
				ISSEATER = 1;
			} else if (seatParts.get(Integer.parseInt(getString(R.string.seat_seattype)))
					.equalsIgnoreCase(getString(R.string.lowerbirthcode))
					|| seatParts.get(Integer.parseInt(getString(R.string.seat_seattype)))
							.equalsIgnoreCase(
									getString(R.string.upperbirthcode))) {
				ISSLEEPER = 1;
			}

		
		}

         try {
				Map<String, String> eventProp = new HashMap<String, String>();
				
				if(searchData.getSourcename()!=null){
 				eventProp.put("Source",
						searchData.getSourcename());
				}else{
					eventProp.put("Source","NA");
				}
				
				if(searchData.getDestinationname()!=null){
				eventProp.put("Destination",
						searchData.getDestinationname());
				}else{
					eventProp.put("Destination","NA");
				}
				if(searchData.getSourceid()!=null){
					eventProp.put("Source ID",
							searchData.getSourceid());
				}else{
					eventProp.put("Source ID","NA");
				}
				
				if(searchData.getDestinationid()!=null){
				eventProp.put("Destination ID",
						searchData.getDestinationid());
				}else{
					eventProp.put("Destination ID","NA");
				}
				if (serviceDetails != null) {

					if (serviceDetails.getTravelerAgentName() != null) {
						eventProp.put("Travels",
								serviceDetails.getTravelerAgentName());
					} else {
						eventProp.put("Travels", "NA");
					}

				} else {
					eventProp.put("Travels", "NA");
				}
				
				eventProp.put("Days in Future",
						String.valueOf(difference));
				
				if(searchData.getJdate()!=null){
					eventProp.put("Date", searchData.getJdate());
				}else{
					eventProp.put("Date", "NA");
				}

				if (ISSLEEPER != 0) {
					eventProp.put("Sleeper", "YES");
				} else {
					eventProp.put("Sleeper", "NO");
				}

				if (fareDetailsViewed) {
					eventProp.put("Fare details viewed", "YES");
				} else {
					eventProp.put("Fare details viewed", "NO");
				}
				
				if (cancellationViewed) {
					eventProp.put("cancellation_ viewed_seat_layout", "YES");
				} else {
					eventProp.put("cancellation_ viewed_seat_layout", "NO");
				}
				
                 if (legendViewed) {
					eventProp.put("seat_legends_viewed", "YES");
				} else {
					eventProp.put("seat_legends_viewed", "NO");
				}

				if (selectedSeats != null) {
					if (selectedSeats.size() > 0) {
						eventProp.put("Number of Seats",
								String.valueOf(selectedSeats
										.size()));
					} else {
						eventProp.put("Number of Seats", "0");
					}
				} else {
					eventProp.put("Number of Seats", "0");
				}
                 
                 if (isDone) {
						eventProp.put("Continued to next page", "YES");
 				} else {
					eventProp.put("Continued to next page", "NO");
				}
                 
                 
                 if (isDoubleDeck) {
                 eventProp.put("Is Double Deck", "YES");
				} else {
					eventProp.put("Is Double Deck", "NO");
				}

				// The flag is inverted here: "YES" means no grid was drawn, which also covers a
				// layout request that never succeeded.
				if (!seatsFound) {
					eventProp.put("Found No Seats", "YES");
				} else {
					eventProp.put("Found No Seats", "NO");
				}

				if (ISSEATER != 0 && ISSLEEPER != 0) {
					eventProp.put("Seat Type", "Seater+Sleeper");
				} else if (ISSEATER == 0 && ISSLEEPER != 0) {
					eventProp.put("Seat Type", "Sleeper");
				} else if (ISSEATER != 0 && ISSLEEPER == 0) {
					eventProp.put("Seat Type", "Seater");
				} else if (ISSEATER == 0 && ISSLEEPER == 0) {
					eventProp.put("Seat Type", "NA");
				}
				
				// Seats picked in a single-grid layout are filed under neither deck list, so such
				// a selection is reported as "Lower". With no seats at all, the property is left
				// out.
				if(lowerSelectedSeats.size()>0 && upperSelectedSeats.size()>0){
					eventProp.put("Lower Or Upper Deck", "Lower+Upper");
				}else if(lowerSelectedSeats.size()>0 && upperSelectedSeats.size()==0){
					eventProp.put("Lower Or Upper Deck", "Lower");
				}else if(lowerSelectedSeats.size()==0 && upperSelectedSeats.size()>0){
					eventProp.put("Lower Or Upper Deck", "Upper");
				}else if(selectedSeats.size()>0){
					eventProp.put("Lower Or Upper Deck", "Lower");
				}
                
				if (infoOverlayViewed) {
					eventProp.put("Info overlay viewed", "YES");
				} else {
					eventProp.put("Info overlay viewed", "NO");
				}
				
				eventProp.put("Number of Ladies Seats", String.valueOf(ladiesCount));

				if(searchData!=null && searchData.getSourcename()!=null && searchData.getDestinationname()!=null){
				eventProp.put("Route", searchData.getSourcename()+" - "+searchData.getDestinationname());
				}else{
					eventProp.put("Route", "NA");
				}
				// The same map is logged as JSON and also tagged as the "Seat Selection" event.
				Gson gson = new Gson();
				String propString = gson.toJson(eventProp);
					utils.logEvent("Localytics", propString);
					utils.tagEvent("Seat Selection", eventProp);
                    analyticsSent = true;
               }catch (Exception e) {

			}

		
	}

	/**
	 * Builds a new Dialog from pop_canceldetails on every tap and hides the non-cancellable note
	 * by default. It then hands over to populateCancellationConditions, which fills the dialog and
	 * shows it.
	 */
	private void showCancellationDialog() {

		pop_layout_cancelDetails = new Dialog(this);
		pop_layout_cancelDetails.setContentView(R.layout.pop_canceldetails);
		cancel_linear_layout = (LinearLayout) pop_layout_cancelDetails
				.findViewById(R.id.cancelLayout);
		cancelScroll = (ScrollView) pop_layout_cancelDetails
				.findViewById(R.id.scrollLayout);
		cancelPolicyText = (TextView) pop_layout_cancelDetails
				.findViewById(R.id.cancel_policyTextView);
		okButton = (Button) pop_layout_cancelDetails
				.findViewById(R.id.okButton);

		TextView cancelMainTitle = (TextView) pop_layout_cancelDetails
				.findViewById(R.id.titleTextView);
		cancelMainTitle.setTypeface(utils.getLightTypeface());
		okButton.setTypeface(utils.getLightTypeface());
		cancelPolicyText.setTypeface(utils.getLightTypeface());
		cancelPolicyText.setVisibility(View.GONE);

		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop_layout_cancelDetails.dismiss();
			}
		});

		populateCancellationConditions();

	}

	/**
	 * Adds one row per condition, showing its condition text and refund percentage. When
	 * isCancellable is "No", the note replaces the list. The dialog is widened to the full screen
	 * width and shown, and nothing happens while the activity is finishing.
	 */
	private void populateCancellationConditions() {

		if (this != null && !isFinishing()) {

			if (serviceDetails.getCancellationInfo() != null) {

				if (serviceDetails.getCancellationInfo().getConditions() != null
						&& serviceDetails.getCancellationInfo().getConditions()
								.size() > 0) {

					cancellationViewed = true;

					LayoutInflater layoutInflater = LayoutInflater
							.from(this);

					// Rows go into the layout of the dialog just created, so rows from an earlier
					// open are not carried over.
					for (int i = 0; i < serviceDetails.getCancellationInfo()
							.getConditions().size(); i++) {
						View viewControl = layoutInflater.inflate(
								R.layout.row_cancel_policy, null);

						TextView valueTextView = (TextView) viewControl
								.findViewById(R.id.busstarttimeTextView);
						TextView percentageTextView = (TextView) viewControl
								.findViewById(R.id.returnamountTextView);
						valueTextView.setTypeface(utils.getLightTypeface());
						percentageTextView.setTypeface(utils.getLightTypeface());

						valueTextView.setText(((ABConditions) serviceDetails
								.getCancellationInfo().getConditions().get(i))
								.getCondition());
						percentageTextView.setText(((ABConditions) serviceDetails
								.getCancellationInfo().getConditions().get(i))
								.getRefundPercentage());

						cancel_linear_layout.addView(viewControl);

					}
				}

				if (serviceDetails.getCancellationInfo().getIsCancellable() != null
						&& serviceDetails.getCancellationInfo()
								.getIsCancellable().equalsIgnoreCase("No")) {
					cancelPolicyText.setVisibility(View.VISIBLE);
					cancelScroll.setVisibility(View.GONE);
				} else {
					cancelScroll.setVisibility(View.VISIBLE);
					cancelPolicyText.setVisibility(View.GONE);
				}

			}

			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			Window wndw = pop_layout_cancelDetails.getWindow();
			layoutParams.copyFrom(wndw.getAttributes());
			layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			wndw.setAttributes(layoutParams);

            // cancellationViewed becomes true whenever the dialog is shown, even when the service
            // has no conditions.
            cancellationViewed=true;
			pop_layout_cancelDetails.show();

		}

	}

}
