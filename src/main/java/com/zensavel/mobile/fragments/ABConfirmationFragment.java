/*
 * Shows the outcome of a bus-ticket payment and records it in analytics. onCreate picks one of two
 * modes from the intent. With a "failure_order" bundle it shows a failure message at once.
 * Otherwise it reads the "paymentInfo" bundle and asks ABConnectionManager for ticket details,
 * passing this activity as the callback. onSuccess then fills the ticket views, saves trips
 * locally for guests and reports the purchase, while onFailure shows a retryable network error.
 * The star rating goes out through transactionRating, and onSuccess2 or onFailure3 then shows a
 * dialog or opens the feedback screen. searchData, paymentRequest, paymentResponse, passengers,
 * totalFare and isSuccessful are filled early and read by the tag methods.
 */
package com.zensavel.mobile.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.MainActivity;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABLoginResponse;
import com.zensavel.mobile.datamodel.ABPassengerInfo;
import com.zensavel.mobile.datamodel.ABPaymentRequest;
import com.zensavel.mobile.datamodel.ABPaymentResponse;
import com.zensavel.mobile.datamodel.ABRequest;
import com.zensavel.mobile.datamodel.ABSearchData;
import com.zensavel.mobile.datamodel.ABServiceDetails;
import com.zensavel.mobile.datamodel.ABTrip;
import com.zensavel.mobile.datamodel.GetTicket;
import com.zensavel.mobile.datamodel.GetTicketRequest;
import com.zensavel.mobile.datamodel.GetTicketResponse;
import com.zensavel.mobile.datamodel.LoadDetails;
import com.zensavel.mobile.datamodel.TripPassengers;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.utils.AppConstants;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;
import com.google.android.gms.analytics.ecommerce.Product;
import com.localytics.android.Localytics;
import com.squareup.picasso.Picasso;
import com.tune.Tune;
import com.tune.TuneEvent;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The activity implements both connection-manager callback interfaces so it can pass itself as the
 * callback for the ticket-details request and for the rating request. The callback methods below
 * run on this instance and update its views and fields directly.
 */
public class ABConfirmationFragment extends BaseActivity implements ABConnectionManager.LoginCallback, ABConnectionManager.TicketDetailsCallback {
    /**
     * Passenger list taken from the intent bundle. Entry 0 is used as the contact (email, mobile,
     * name) for requests, analytics and the feedback screen, so code that calls passengers.get(0)
     * expects at least one entry.
     */
    public ArrayList<ABPassengerInfo> passengers;
    /**
     * Holds whichever bundle onCreate read, "failure_order" or "paymentInfo". onSuccess2 later
     * adds feedback fields to this same bundle and forwards it to the next activity.
     */
    Bundle extras;
    TextView confirmTitle, confirmText, confirmTicketNumber;
    ImageView downArrowImage;
    /**
     * ticketExpanded tracks whether the collapsible ticket section is open. ticketFetched becomes
     * true once a non-empty ticket list arrives, and showFailure uses it to choose between its two
     * message texts.
     */
    boolean ticketExpanded, ticketFetched;
    /**
     * Request for the ticket-details call, rebuilt by onCreate and by the retry handler.
     * showFailure reads its order id, so it is expected to be set before any failure is shown. The
     * rating handler declares a local ABRequest with the same name, which hides this field inside
     * that method.
     */
    GetTicketRequest ticketRequest;
    LinearLayout completeLayout;
    RelativeLayout mainLayout, ticketLayout;
    TextView fetchText, networkErrorSubTitle;
    RelativeLayout fetchLayout;
    LinearLayout networkLayout;
    private LinearLayout confirmationFailedLayout;
    TextView errorTitle;
    ImageView networkErrorImage;
    /**
     * Coupon and card discounts parsed from searchData strings, with null read as 0. onCreate sets
     * them and tagPurchaseAttempt parses them again, so both places need numeric strings.
     */
    float couponDiscount, cardDiscount;
    TextView insuranceTitle, insuranceText, otherDiscountTitle, otherDiscountText;
    Button okButton;
    Context context;


    LinearLayout ticketDetailLayout;
    TextView ratingErrorText;
    TextView ticketDetailsText;
    private ImageView confirmImage;
    TextView ticketIdTitle, ticketIdText;
    TextView dateTitle, dateText;
    TextView fromTitle, fromText;
    TextView toTitle, toText;
    TextView boardingPointTitle, boardingPointText;
    TextView timeTitle, timeText;
    TextView travelsTitle, travelsText;
    TextView busTypeTitle, busTypeText;
    TextView seatSelectionTitle, seatSelectionText;
    TextView ticketFareTitle, ticketFareText;
    TextView bookReturnText, ratingText;
    RatingBar ratingBar;
    private LinearLayout rateLayout;
    Button bookAgainButton;
    private ImageView oopsImage;
    private TextView oopsText, oopsTitle, oopsSubTitle;
    private TextView retryText;
    private GetTicketResponse ticketResponse;
    private Calendar calendar;
    private AppHelper appHelper;
    /**
     * Comma-separated PNR list built by onSuccess. It stays null until a successful fetch, and
     * tagPurchaseAttempt reports "NA" in that case.
     */
    private StringBuilder ticketNumbers;
    private boolean bookAgainClicked;
    private String serviceCategory;
    private ABPaymentResponse paymentResponse;
    private ABServiceDetails serviceDetails;
    private ABSearchData searchData, reverseSearchData;
    private ABPaymentRequest paymentRequest;
    /**
     * Failure code from the bundle. In paymentInfo mode null means "fetch the ticket" and "back"
     * (any case) means "show the failure screen". The failure_order mode compares it with "1122"
     * and "1123".
     */
    private String failureCaseId;
    /**
     * referenceId comes from the "reference_ID" extra. failureMessage is the text put into
     * oopsTitle on the failure screens.
     */
    String referenceId = null, failureMessage = null;
    private String fareText;
    private String journeyDisplayDate;
    String formattedJourneyDate = "";
    /**
     * isSuccessful decides whether tagPurchaseAttempt reports a success with a price.
     * bookReturnSelected and ticketDetailsViewed feed the YES/NO fields of tagConfirmationScreen.
     */
    private boolean isSuccessful, bookReturnSelected, ticketDetailsViewed;
    User user;
    private GetTicket ticket;
    int currentYear = 0;
    String dayName = "";
    private AlertDialog ratingDialog, errorDialog;
    SimpleDateFormat dateFormat;
    /**
     * Boxed floats filled from comma-separated seat fares or from server fares. totalFare is reset
     * and summed again in several places, so its value depends on which handler ran last.
     */
    Float firstSeatFare = 0.0f, totalFare = 0.0f;

    /**
     * Replaces user only when the helper returns one, so a previously loaded user is kept. A null
     * user sends later code down the guest path: contact details taken from passengers and trips
     * saved locally.
     */
    void refreshUser() {
        if (appHelper.getUser() != null) {
            user = appHelper.getUser();
        }
    }

    /**
     * Dismisses any rating or error dialog still showing, so no dialog window outlives the
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (ratingDialog != null && ratingDialog.isShowing()) {
            ratingDialog.dismiss();
        }
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Sets up the views, then branches on the intent. A failure_order bundle builds the failure
     * screen. Otherwise it reads paymentInfo, styles the ticket views, computes discounts and seat
     * fares, wires the click handlers and, when no failure id is present, starts the
     * ticket-details request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_confirmation_new);
        // Application context, held in a field so it stays valid as long as the process rather
        // than tied to this activity.
        context = getApplicationContext();
        calendar = Calendar.getInstance();
        appHelper = AppHelper.getInstance();

        currentYear = calendar.get(Calendar.YEAR);

        // Asks the system to rebuild the options menu for this screen.
        invalidateOptionsMenu();
        bookAgainClicked = false;
        passengers = new ArrayList<>();

        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        completeLayout = (LinearLayout) findViewById(R.id.completeLayout);
        ticketLayout = (RelativeLayout) findViewById(R.id.ticketLayout);

        confirmTicketNumber = (TextView) findViewById(R.id.confirmTicketNumberTextView);
        confirmTitle = (TextView) findViewById(R.id.confirmTicketTileTextView);
        confirmText = (TextView) findViewById(R.id.confirmTextView);
        downArrowImage = (ImageView) findViewById(R.id.downarrowImageView);
        retryText = (TextView) findViewById(R.id.retryTextView);

        confirmationFailedLayout = (LinearLayout) findViewById(R.id.layoutConfirmationFailed);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        errorTitle = (TextView) findViewById(R.id.errorTitle);
        networkErrorImage = (ImageView) findViewById(R.id.networkerrorImageView);
        networkErrorSubTitle = (TextView) findViewById(R.id.networkerrorsubTitle);
        // The network-error and failure layouts start hidden. Later handlers show exactly one of
        // the fetch, ticket, failure or network layouts.
        networkLayout.setVisibility(View.GONE);

        confirmationFailedLayout.setVisibility(View.GONE);

        insuranceTitle = (TextView) findViewById(R.id.insurancetitleTextView);
        insuranceText = (TextView) findViewById(R.id.insuranceTextView);
        insuranceTitle = (TextView) findViewById(R.id.insurancetitleTextView);
        otherDiscountTitle = (TextView) findViewById(R.id.otherdiscountTitleTextView);
        otherDiscountText = (TextView) findViewById(R.id.otherdiscountTextView);

        okButton = (Button) findViewById(R.id.okButton);

        ticketDetailLayout = (LinearLayout) findViewById(R.id.ticketDetailLayout);
        ratingErrorText = (TextView) findViewById(R.id.ratingerrorTextView);
        ticketDetailsText = (TextView) findViewById(R.id.ticketDetailsTextView);
        confirmImage = (ImageView) findViewById(R.id.confirmImageView);
        ticketIdTitle = (TextView) findViewById(R.id.ticketIdtitleTextView);
        ticketIdText = (TextView) findViewById(R.id.ticketIdTextView);
        dateTitle = (TextView) findViewById(R.id.dateTitleTextView);
        dateText = (TextView) findViewById(R.id.dateTextView);
        fromTitle = (TextView) findViewById(R.id.fromtitleTextView);
        fromText = (TextView) findViewById(R.id.fromTextView);
        toTitle = (TextView) findViewById(R.id.toTitleTextView);
        toText = (TextView) findViewById(R.id.toTextView);
        boardingPointTitle = (TextView) findViewById(R.id.boardingpointtitleTextView);
        boardingPointText = (TextView) findViewById(R.id.boardingpointTextView);
        timeTitle = (TextView) findViewById(R.id.timeTitleTextView);
        timeText = (TextView) findViewById(R.id.timeTextView);
        travelsTitle = (TextView) findViewById(R.id.travelstitleTextView);
        travelsText = (TextView) findViewById(R.id.travelTextView);
        busTypeTitle = (TextView) findViewById(R.id.bustypeTitleTextView);
        busTypeText = (TextView) findViewById(R.id.bustypeTextView);
        seatSelectionTitle = (TextView) findViewById(R.id.seatselectiontitleTextView);
        seatSelectionText = (TextView) findViewById(R.id.seatselectionTextView);
        ticketFareTitle = (TextView) findViewById(R.id.ticketfareTitleTextView);
        ticketFareText = (TextView) findViewById(R.id.ticketfareTextView);
        bookReturnText = (TextView) findViewById(R.id.bookreturnTextView);
        ratingText = (TextView) findViewById(R.id.ratingTextView);
        ratingBar = (RatingBar) findViewById(R.id.ratingbar);
        rateLayout = (LinearLayout) findViewById(R.id.rateLayout);
        bookAgainButton = (Button) findViewById(R.id.bookAgainButton);
        // Book Again is hidden at first and made visible only on the failure screens.
        // showNetworkError hides it again.
        bookAgainButton.setVisibility(View.GONE);
        oopsImage = (ImageView) findViewById(R.id.oopsImageView);
        oopsText = (TextView) findViewById(R.id.oopsTextView);
        oopsTitle = (TextView) findViewById(R.id.oopsTitleTextView);
        oopsSubTitle = (TextView) findViewById(R.id.oopsSubTitleTextView);

        fetchText = (TextView) findViewById(R.id.fetchTextView);
        fetchLayout = (RelativeLayout) findViewById(R.id.fetchLayout);

        fetchText.setTypeface(appHelper.getRegularTypeface());
        oopsText.setTypeface(appHelper.getRegularTypeface());
        oopsTitle.setTypeface(appHelper.getLightTypeface());
        oopsSubTitle.setTypeface(appHelper.getLightTypeface());
        retryText.setTypeface(appHelper.getLightTypeface());
        oopsSubTitle.setVisibility(View.GONE);
        // The Facebook SDK is initialised before activateApp and before the purchase logger that
        // onSuccess creates.
        com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());
        com.facebook.appevents.AppEventsLogger.activateApp(this);
        // If a failure_order bundle is present, this screen is a failure screen and no ticket
        // request is sent.
        extras = getIntent().getBundleExtra("failure_order");
        if (extras != null) {
            passengers = (ArrayList<ABPassengerInfo>) extras.getSerializable("PassengerDetailList");
            searchData = (ABSearchData) extras.getSerializable("Search");
            serviceDetails = (ABServiceDetails) extras.getSerializable("Service");
            paymentResponse = (ABPaymentResponse) extras.getSerializable("ABPaymentResponse");
            paymentRequest = (ABPaymentRequest) extras.getSerializable("ABPaymentRequest");
            failureCaseId = extras.getString("failure_case_id");
            // Case "1122" shows oopsTitleText and the subtitle view. The message starts with "Your
            // Reference No:" plus the reference id when the extra exists, followed by the support
            // text.
            if (failureCaseId.equals("1122")) {
                oopsText.setText(getString(R.string.oopsTitleText));
                oopsImage.setImageDrawable(android.support.v4.content.ContextCompat
                        .getDrawable(ABConfirmationFragment.this, R.drawable.oops_icon));
                referenceId = extras.getString("reference_ID");
                oopsSubTitle.setVisibility(View.VISIBLE);
                if (referenceId != null)
                    failureMessage = "Your Reference No:" + referenceId + ". " + getString(R.string.custmer_support_msg);
                else failureMessage = getString(R.string.custmer_support_msg);

            } else if (failureCaseId.equals("1123")) {
                // Case "1123" shows oopsTitleText1. When "reference_ID" is missing it falls back
                // to the payment response's order id. For example, an order id of X gives "Your
                // Reference No:X. " followed by the support text, and only the support text when
                // neither value is present.
                oopsText.setText(getString(R.string.oopsTitleText1));
                oopsImage.setImageDrawable(getResources()
                        .getDrawable(R.drawable.oops_icon));
                referenceId = extras.getString("reference_ID");
                if (referenceId != null)
                    failureMessage = "Your Reference No:" + referenceId + ". " + getString(R.string.custmer_support_msg);
                else if (paymentResponse != null && paymentResponse.getOrder_id() != null)
                    failureMessage = "Your Reference No:" + paymentResponse.getOrder_id() + ". " + getString(R.string.custmer_support_msg);
                else failureMessage = getString(R.string.custmer_support_msg);

            }

            // Runs for any failure_order bundle, whatever the failure id. The failure layout and
            // Book Again are shown and the ticket and fetch layouts are hidden.
            appHelper.trackScreen("Confirmation Screen (Fail)");
            oopsTitle.setText(failureMessage);
            confirmationFailedLayout.setVisibility(View.VISIBLE);
            bookAgainButton.setVisibility(View.VISIBLE);
            ticketDetailLayout.setVisibility(View.GONE);
            fetchLayout.setVisibility(View.GONE);
            isSuccessful = false;
            // Book Again in failure mode sends the Book Again and Purchase Attempt tags, then a GA
            // event. returnToMain(1) then starts MainActivity again with the original search.
            bookAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bookAgainClicked = true;
                    tagBookAgain();
                    tagPurchaseAttempt();
                    HashMap<String, String> gaParams = new HashMap<>();
                    gaParams.put("Category", "Fail Transaction");
                    gaParams.put("Action", "Fail-Transaction-Book Again");
                    gaParams.put("Label", "Users clicked Book Again button if transaction fails");
                    appHelper.trackGaEvent("Book Again", gaParams);
                    returnToMain(1);
                }
            });
        } else {
            // Normal mode: booking details arrive in the paymentInfo bundle.
            extras = getIntent().getBundleExtra("paymentInfo");
            // Before tagging, this handler sums the comma-separated seat fares; for example,
            // "450,450" gives totalFare 900.0. isSuccessful is forced to false, so
            // tagPurchaseAttempt reports "Successful" NO and a Total Price of "0".
            bookAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (paymentRequest != null && paymentRequest.getSelectedSeatFares() != null) {
                        totalFare = 0.0f;
                        String[] seatFares = paymentRequest.getSelectedSeatFares().split(",");
                        if (seatFares != null && seatFares.length > 0)
                            for (int k = 0; k < seatFares.length; k++) {
                                totalFare = totalFare + Float.parseFloat(seatFares[k]);
                            }
                    }
                    bookAgainClicked = true;
                    isSuccessful = false;
                    tagBookAgain();
                    tagPurchaseAttempt();
                    HashMap<String, String> gaParams = new HashMap<>();
                    gaParams.put("Category", "Fail Transaction");
                    gaParams.put("Action", "Fail-Transaction-Book Again");
                    gaParams.put("Label", "Users clicked Book Again button if transaction fails");
                    appHelper.trackGaEvent("Book Again", gaParams);
                    returnToMain(1);
                }
            });
            // If the bundle is missing, these fields stay null. The code below calls methods on
            // searchData and serviceDetails without checks, so the paymentInfo bundle must carry
            // "Search" and "Service".
            if (extras != null) {
                passengers = (ArrayList<ABPassengerInfo>) extras.getSerializable("PassengerDetailList");
                searchData = (ABSearchData) extras.getSerializable("Search");
                serviceDetails = (ABServiceDetails) extras.getSerializable("Service");
                paymentResponse = (ABPaymentResponse) extras.getSerializable("ABPaymentResponse");
                paymentRequest = (ABPaymentRequest) extras.getSerializable("ABPaymentRequest");
                failureCaseId = extras.getString("failure_case_id");
                // The display fare string. onSuccess turns it into a number with Float.valueOf and
                // new Float, so it must be a numeric string when a ticket arrives.
                fareText = extras.getString("fare");
            }

            refreshUser();

            ratingErrorText.setTypeface(appHelper.getRegularTypeface());

            ticketIdTitle.setTypeface(appHelper.getRegularTypeface());
            ticketIdText.setTypeface(appHelper.getRegularTypeface());
            dateTitle.setTypeface(appHelper.getRegularTypeface());
            dateText.setTypeface(appHelper.getRegularTypeface());
            fromTitle.setTypeface(appHelper.getRegularTypeface());
            fromText.setTypeface(appHelper.getRegularTypeface());
            toTitle.setTypeface(appHelper.getRegularTypeface());
            toText.setTypeface(appHelper.getRegularTypeface());

            insuranceText.setTypeface(appHelper.getRegularTypeface());
            insuranceTitle.setTypeface(appHelper.getRegularTypeface());
            otherDiscountTitle.setTypeface(appHelper.getRegularTypeface());
            otherDiscountText.setTypeface(appHelper.getRegularTypeface());

            boardingPointTitle.setTypeface(appHelper.getRegularTypeface());
            boardingPointText.setTypeface(appHelper.getRegularTypeface());
            timeTitle.setTypeface(appHelper.getRegularTypeface());
            timeText.setTypeface(appHelper.getRegularTypeface());
            travelsTitle.setTypeface(appHelper.getRegularTypeface());
            travelsText.setTypeface(appHelper.getRegularTypeface());
            busTypeTitle.setTypeface(appHelper.getRegularTypeface());
            busTypeText.setTypeface(appHelper.getRegularTypeface());
            seatSelectionTitle.setTypeface(appHelper.getRegularTypeface());
            seatSelectionText.setTypeface(appHelper.getRegularTypeface());
            ticketFareTitle.setTypeface(appHelper.getRegularTypeface());
            ticketFareText.setTypeface(appHelper.getRegularTypeface());

            confirmTicketNumber.setTypeface(appHelper.getRegularTypeface());
            confirmTitle.setTypeface(appHelper.getLightTypeface());
            confirmText.setTypeface(appHelper.getRegularTypeface());
            // The ticket section starts collapsed with a down arrow and a white background. The
            // ticketLayout click handler below toggles all three.
            ticketExpanded = false;
            completeLayout.setVisibility(View.GONE);
            downArrowImage.setImageDrawable(android.support.v4.content.ContextCompat
                    .getDrawable(ABConfirmationFragment.this, R.drawable.ic_downarrow));
            ticketLayout.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(ABConfirmationFragment.this, R.color.white));

            bookReturnText.setTypeface(appHelper.getRegularTypeface());
            ratingText.setTypeface(appHelper.getRegularTypeface());
            bookAgainButton.setTypeface(appHelper.getRegularTypeface());
            ratingText.setTypeface(appHelper.getRegularTypeface());
            ratingErrorText.setVisibility(View.GONE);

            // Shows the insurance amount with the rupee prefix when insurance was chosen,
            // otherwise the samplebasefare string.
            if (searchData.isInsuranceCheck()) {
                insuranceText.setText(getString(R.string.rupeestring) + searchData.getInsuranceamount());
            } else insuranceText.setText(getString(R.string.samplebasefare));
            couponDiscount = 0;
            cardDiscount = 0;
            // A null discount counts as 0. A non-numeric string makes Float.parseFloat throw here,
            // and onCreate does not catch it.
            if (searchData.getCoupondiscount() == null) {
                couponDiscount = 0;
            } else {
                couponDiscount = Float.parseFloat(searchData.getCoupondiscount());
            }
            if (searchData.getCatcarddiscount() == null) {
                cardDiscount = 0;
            } else {
                cardDiscount = Float.parseFloat(searchData.getCatcarddiscount());
            }

            // Shows the sum of both discounts; for example, coupon "50" and card "25" display as
            // the rupee prefix plus "75.0".
            otherDiscountText.setText(getString(R.string.rupeestring) + String.valueOf(cardDiscount + couponDiscount));

            // An isRTC value of exactly "1" labels the service "RTC"; any other value labels it
            // "Private". The label is used by the analytics events.
            serviceCategory = serviceDetails.getIsRTC().equals("1") ? "RTC" : "Private";

            // Parses the comma-separated seat fares. The first becomes firstSeatFare and all are
            // added into totalFare; for example, "300,350.5" gives 300.0 and 650.5. Any parse
            // failure, such as "300,abc", resets both to 0.
            try {
                if (paymentRequest != null && paymentRequest.getSelectedSeatFares() != null) {
                    totalFare = 0.0f;
                    String[] seatFares = paymentRequest.getSelectedSeatFares().split(",");
                    if (seatFares != null && seatFares.length > 0) {
                        firstSeatFare = Float.parseFloat(seatFares[0]);
                        for (int k = 0; k < seatFares.length; k++) {
                            totalFare = totalFare + Float.parseFloat(seatFares[k]);
                        }
                    }
                }
            } catch (Exception e) {
                firstSeatFare = 0.0f;
                totalFare = 0.0f;
            }

            // Book Return records the choice, sends the Confirmation Screen tag, then opens
            // MainActivity with the reversed route through returnToMain(2).
            bookReturnText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bookReturnSelected = true;
                    tagConfirmationScreen();
                    returnToMain(2);
                }
            });

            // Any tap marks the ticket details as viewed, even one that collapses them. The
            // handler then toggles the expanded state, arrow icon, detail visibility and
            // background colour together.
            ticketLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ticketDetailsViewed = true;
                    if (ticketExpanded) {
                        ticketExpanded = false;
                        downArrowImage.setImageDrawable(android.support.v4.content.ContextCompat
                                .getDrawable(ABConfirmationFragment.this, R.drawable.ic_downarrow));
                        completeLayout.setVisibility(View.GONE);
                        ticketLayout.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(ABConfirmationFragment.this, R.color.white));
                    } else {
                        ticketExpanded = true;
                        downArrowImage.setImageDrawable(android.support.v4.content.ContextCompat
                                .getDrawable(ABConfirmationFragment.this, R.drawable.ic_uparrow));
                        completeLayout.setVisibility(View.VISIBLE);
                        ticketLayout.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(ABConfirmationFragment.this, R.color.buslist_sort_bg_color));
                    }
                }
            });

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // A rating of 0 means no star was chosen. The request is not sent and a
                    // validation message appears instead.
                    if (ratingBar.getRating() != 0) {
                        ABRequest ticketRequest = new ABRequest();
                        // A signed-in user supplies key, mobile and email. A guest gets an empty
                        // key and the first passenger's contact details.
                        if (user != null) {
                            ticketRequest.setKey(user.getKey());
                            ticketRequest.setMobile(user.getMobileNumber());
                            ticketRequest.setEmail(user.getEmail());
                        } else {
                            ticketRequest.setKey("");
                            ticketRequest.setMobile(passengers.get(0).getMobilenumber());
                            ticketRequest.setEmail(passengers.get(0).getEmail());
                        }
                        // The ticket number is read from ticketIdText, which onSuccess fills with
                        // the comma-separated PNRs. Before a successful fetch it holds whatever
                        // text the layout started with.
                        ticketRequest.setTicket_no(ticketIdText.getText().toString());
                        // RatingBar returns a float, so the rating is sent as text such as "4.0".
                        ticketRequest.setRating(String.valueOf(ratingBar.getRating()));
                        if (ticketRequest.getRating() != null) {
                            tagAppRating(ticketRequest.getRating());
                            ratingErrorText.setVisibility(View.GONE);
                            showProgress();
                            // The rating request uses this activity as its callback. onSuccess2
                            // and onFailure3 below handle replies through it, and both hide the
                            // progress shown on the line above.
                            ABConnectionManager.getInstance(ABConfirmationFragment.this).transactionRating(ticketRequest, ABConfirmationFragment.this);
                        }
                    } else {
                        ratingErrorText.setVisibility(View.VISIBLE);
                        ratingErrorText.setText(getString(R.string.rateapp_validation));
                    }
                }
            });


            // With no failure id, the fetch layout is shown and the ticket request is built from
            // the payment response's order id and api, plus the first passenger's contact. If
            // paymentResponse is null, no request is sent and the fetch layout stays visible.
            if (failureCaseId == null) {
                fetchLayout.setVisibility(View.VISIBLE);
                if (paymentResponse != null) {
                    ticketRequest = new GetTicketRequest();
                    ticketRequest.setOrder_id(paymentResponse.getOrder_id());
                    ticketRequest.setApi(paymentResponse.getApi());
                    ticketRequest.setEmailid(passengers.get(0).getEmail());
                    ticketRequest.setPhonenum(passengers.get(0).getMobilenumber());
                    // When offline, no request is made and the network-error screen with its retry
                    // handler is shown instead.
                    if (appHelper.isNetworkAvailable()) {
                        showProgress();
                        ABConnectionManager.getInstance(ABConfirmationFragment.this).getTicketDetails(ticketRequest, ABConfirmationFragment.this);
                    } else showNetworkError();
                }
            }else if(failureCaseId.equalsIgnoreCase("back")){
                // The "back" case shows the failure screen with oopsTitleText1 and the order id as
                // reference, when one exists. Any other non-null failure id leaves the layouts as
                // set earlier in onCreate.
                oopsText.setText(getString(R.string.oopsTitleText1));
                oopsImage.setImageDrawable(android.support.v4.content.ContextCompat
                        .getDrawable(ABConfirmationFragment.this, R.drawable.oops_icon));
                if (paymentResponse != null && paymentResponse.getOrder_id() != null)
                    failureMessage = "Your Reference No:" + paymentResponse.getOrder_id() + ". " + getString(R.string.custmer_support_msg);
                else failureMessage = getString(R.string.custmer_support_msg);
                oopsTitle.setText(failureMessage);
                confirmationFailedLayout.setVisibility(View.VISIBLE);
                bookAgainButton.setVisibility(View.VISIBLE);
                ticketDetailLayout.setVisibility(View.GONE);
                fetchLayout.setVisibility(View.GONE);
            }

        }
    }

    // flag 1 repeats the same search, any other value searches the return route
    void returnToMain(int flag) {
        Intent intent;

        // The reverse search is always built, even for flag 1. It swaps the source and destination
        // ids and names and keeps the journey date; for example, A(10) to B(20) becomes B(20) to
        // A(10). Other searchData fields are not copied.
        reverseSearchData = new ABSearchData();
        reverseSearchData.setSourceid(searchData.getDestinationid());
        reverseSearchData.setSourcename(searchData.getDestinationname());
        reverseSearchData.setDestinationid(searchData.getSourceid());
        reverseSearchData.setDestinationname(searchData.getSourcename());
        reverseSearchData.setJdate(searchData.getJdate());

        intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings back an existing MainActivity and removes the activities above it.
        // finish() also drops this screen, so Back from MainActivity does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (flag == 1) {
            intent.putExtra("Search", searchData);
        } else {
            intent.putExtra("Search", reverseSearchData);
        }
        this.finish();
        this.startActivity(intent);
    }

    /**
     * Back skips the default handling and always goes to MainActivity without a search extra. A
     * Purchase Attempt is tagged only when no successful ticket was shown, because onSuccess
     * already sends one on success.
     */
    @Override
    public void onBackPressed() {

        if (!isSuccessful) tagPurchaseAttempt();
        tagConfirmationScreen();
        this.finish();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * The Up/home item gets no extra handling here and falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Renders the ticket-details reply. A null response, a null status or a status other than
     * "Success" (any case) leads to showFailure. A Success with a non-empty ticket list fills the
     * views, saves data and sends the purchase analytics. A Success with an empty list changes
     * nothing, so the fetch layout stays visible. Progress is hidden in every case.
     */
    @Override
    public void onSuccess(GetTicketResponse response) {

        if (response != null) {
            if (response.getStatus() != null) {
                if (response.getStatus().equalsIgnoreCase("Success")) {
                    appHelper.trackScreen("Confirmation Screen (Success)");
                    if (response.getTicketList() != null && response.getTicketList().size() > 0) {
                        ticketResponse = response;
                        isSuccessful = true;
                        ticketFetched = true;
                        // The first ticket supplies the shared journey fields (date, route,
                        // boarding point, operator, bus type) shown in the detail views.
                        ticket = response.getTicketList().get(0);
                        fetchLayout.setVisibility(View.GONE);
                        networkLayout.setVisibility(View.GONE);
                        // The confirmation icon is decoded through decodeBitmapSafely, which
                        // retries at smaller sizes if memory runs out.
                        confirmImage.setImageBitmap(decodeBitmapSafely(getResources(), R.drawable.ic_confirmationicon_new));
                        ticketDetailLayout.setVisibility(View.VISIBLE);
                        confirmationFailedLayout.setVisibility(View.GONE);

                        ticketNumbers = new StringBuilder();
                        StringBuilder faresList = new StringBuilder();
                        StringBuilder seatsList = new StringBuilder();
                        StringBuilder discountsList = new StringBuilder();
                        // totalFare is rebuilt from the server's per-ticket fares, replacing the
                        // seat-fare sum computed in onCreate.
                        totalFare = 0.0f;

                        // Builds parallel comma-separated lists, one entry per ticket. For
                        // example, tickets P1 with fare "500" and P2 with fare "450.5" give "P1,
                        // P2", fares shown as rupee "500.00" and "450.50", and totalFare 950.5. A
                        // parse error sets totalFare to 0, but the lists keep the text already
                        // appended.
                        try {
                            if (response.getTicketList().size() > 0) {
                                for (int i = 0; i < response.getTicketList().size(); i++) {
                                    ticketNumbers.append(response.getTicketList().get(i).getPNR());
                                    seatsList.append(response.getTicketList().get(i).getSelectedSeats());
                                    discountsList.append(getString(R.string.rupeestring) + response.getTicketList().get(i).getDiscount());
                                    faresList.append(getString(R.string.rupeestring) + String.format("%.2f", Float.parseFloat(response.getTicketList().get(i).getFare())));
                                    totalFare = totalFare + Float.parseFloat(response.getTicketList().get(i).getFare());
                                    if (i != response.getTicketList().size() - 1) {
                                        ticketNumbers.append(", ");
                                        faresList.append(", ");
                                        seatsList.append(", ");
                                        discountsList.append(", ");
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            totalFare = 0.0f;
                        }
                        ticketIdText.setText(ticketNumbers.toString());
                        confirmTicketNumber.setText(ticketNumbers.toString());
                        ticketFareText.setText(faresList.toString());
                        seatSelectionText.setText(seatsList.toString());
                        otherDiscountText.setText(discountsList.toString());
                        // The date is parsed as dd-MM-yyyy and formatted as yy-MMM-dd. It is
                        // parsed back to a Date only to get the weekday name. Splitting the
                        // formatted text on "-" gives the day in part 2 and the month abbreviation
                        // in part 1, shown as "weekday, day month". Any failure shows the raw
                        // server string.
                        if (ticket.getJourneyDate() != null) {
                            dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                            try {
                                calendar.setTime(dateFormat.parse(ticket.getJourneyDate()));
                                dateFormat = new SimpleDateFormat("yy-MMM-dd", Locale.US);
                                Date formatted = dateFormat.parse(dateFormat.format(calendar.getTime()));
                                formattedJourneyDate = dateFormat.format(calendar.getTime());
                                dateFormat = new SimpleDateFormat("EEEE", Locale.US);
                                dayName = dateFormat.format(formatted);
                                String[] dateParts = formattedJourneyDate.split("-");
                                journeyDisplayDate = dayName + ", " + dateParts[2] + " " + dateParts[1];
                                dateText.setText(journeyDisplayDate);
                            } catch (Exception ex2) {
                                dateText.setText(ticket.getJourneyDate());
                            }
                        }
                        // A null server field leaves that view with its layout text rather than
                        // clearing it.
                        if (ticket.getFrom() != null)
                            fromText.setText(ticket.getFrom());
                        if (ticket.getTo() != null)
                            toText.setText(ticket.getTo());
                        if (ticket.getBoarding_At() != null)
                            boardingPointText.setText(ticket.getBoarding_At());
                        if (ticket.getReporting_Time() != null)
                            timeText.setText(ticket.getReporting_Time());
                        if (ticket.getOperator_Name() != null)
                            travelsText.setText(ticket.getOperator_Name());
                        if (ticket.getLayouttype() != null)
                            busTypeText.setText(appHelper.toTitleCase(ticket.getLayouttype()));
                        // This loop reassigns the ticket field, so afterwards it points at the
                        // last ticket. For guests each ticket is stored as a local ABTrip with its
                        // passengers. The load-details step at the end runs for every ticket,
                        // signed in or not.
                        for (int i = 0; i < response.getTicketList().size(); i++) {
                            ticket = response.getTicketList().get(i);
                            if (user == null) {
                                ABTrip arrayList = new ABTrip();
                                // Unlike the Locale.US formatters above, these use the device's
                                // default locale, so the stored month abbreviation follows the
                                // device language. A parse failure stores the raw date string.
                                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                                try {
                                    calendar.setTime(sdf.parse(ticket.getJourneyDate()));
                                    SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MMM-yyyy");
                                    formattedJourneyDate = sdf1.format(calendar.getTime());
                                    arrayList.setJourneyDate(formattedJourneyDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    arrayList.setJourneyDate(ticket.getJourneyDate());

                                }
                                // Missing text fields are stored as a single space rather than
                                // null.
                                arrayList.setType(getResources().getString(R.string.upcoming));
                                if (ticket.getLandmark() != null)
                                    arrayList.setLandmark(ticket.getLandmark());
                                else {
                                    arrayList.setLandmark(" ");
                                }

                                if (ticket.getBoarding_At() != null)
                                    arrayList.setBoardingPlace(ticket.getBoarding_At());
                                else {
                                    arrayList.setBoardingPlace(" ");
                                }
                                if (ticket.getDeparture_Time() != null)
                                    arrayList.setBoardingTime(ticket.getDeparture_Time());
                                else {
                                    arrayList.setBoardingTime(" ");
                                }
                                if (ticket.getLayouttype() != null)
                                    arrayList.setBusType(appHelper.toTitleCase(ticket.getLayouttype()));
                                else {
                                    arrayList.setBusType(" ");
                                }
                                if (ticket.getFrom() != null)
                                    arrayList.setSource(ticket.getFrom());
                                else {
                                    arrayList.setSource(" ");
                                }
                                if (ticket.getTo() != null)
                                    arrayList.setDestination(ticket.getTo());
                                else {
                                    arrayList.setDestination(" ");
                                }
                                if (ticket.getPassenger1() != null)
                                    arrayList.setName(ticket.getPassenger1());
                                else {
                                    arrayList.setName(" ");
                                }
                                if (ticket.getOperator_Name() != null)
                                    arrayList.setOperatorName(ticket.getOperator_Name());
                                else {
                                    arrayList.setOperatorName(" ");
                                }
                                if (ticket.getReporting_Time() != null)
                                    arrayList.setStartTime(ticket.getDeparture_Time());
                                else {
                                    arrayList.setStartTime(" ");
                                }
                                if (ticket.getFare() != null)
                                    arrayList.setTotalAmount(ticket.getFare());
                                else {
                                    arrayList.setTotalAmount(" ");
                                }
                                if (ticket.getPNR() != null)
                                    arrayList.setTicketNo(ticket.getPNR());
                                else {
                                    arrayList.setTicketNo(" ");
                                }
                                if (ticket.getSelectedSeats() != null)
                                    arrayList.setSelectedSeats(ticket.getSelectedSeats());
                                else {
                                    arrayList.setSelectedSeats(" ");
                                }
                                if (ticket.getCustPhoneNumber() != null)
                                    arrayList.setPhone_number(ticket.getCustPhoneNumber());
                                else {
                                    arrayList.setPhone_number(" ");
                                }
                                // When the server gives no route ids, the ids from the original
                                // search are used.
                                if (ticket.getSourceid() != null)
                                    arrayList.setSourceid(ticket.getSourceid());
                                else {
                                    arrayList.setSourceid(searchData.getSourceid());
                                }
                                if (ticket.getDestinationid() != null)
                                    arrayList.setDestinationid(ticket.getDestinationid());
                                else {
                                    arrayList.setDestinationid(searchData.getDestinationid());
                                }
                                // Marks the saved trip as belonging to a guest, since this block
                                // runs only when user is null.
                                arrayList.setIsloggedIn("0");
                                arrayList.setReportingTime(ticket.getReporting_Time());
                                arrayList.setDiscountAmt(ticket.getDiscount());
                                arrayList.setAbhicash(ticket.getAbhicash());
                                arrayList.setServiceTaxAmount(ticket.getServiceTaxAmt());
                                arrayList.setInsuranceAmt(ticket.getInsuranceAmt());
                                arrayList.setHistory_id(ticket.getHistory_id());

                                // Each ABTrip row is written straight to local storage. Passengers
                                // are linked to their trip by storing the same PNR as the ticket
                                // value.
                                arrayList.save();
                                ArrayList<ABTrip> trips = (ArrayList<ABTrip>) ABTrip.listAll(ABTrip.class);
                                TripPassengers tripPassengers = new TripPassengers();
                                // One TripPassengers row is saved per passenger of this ticket,
                                // with empty strings for missing fields.
                                if (ticket.getPassengerdetails() != null && ticket.getPassengerdetails().size() > 0)
                                    for (TripPassengers getpassengers : ticket.getPassengerdetails()) {
                                        tripPassengers = new TripPassengers();
                                        if (getpassengers.getAge() != null)
                                            tripPassengers.setAge(getpassengers.getAge());
                                        else {
                                            tripPassengers.setAge("");
                                        }
                                        if (getpassengers.getGENDER_TYPE() != null)
                                            tripPassengers.setGENDER_TYPE(getpassengers.getGENDER_TYPE());
                                        else {
                                            tripPassengers.setGENDER_TYPE("");
                                        }
                                        if (getpassengers.getPassenger_Name() != null)
                                            tripPassengers.setPassenger_Name(getpassengers.getPassenger_Name());
                                        else {
                                            tripPassengers.setPassenger_Name("");
                                        }
                                        if (getpassengers.getSeat_Num() != null)
                                            tripPassengers.setSeat_Num(getpassengers.getSeat_Num());
                                        else {
                                            tripPassengers.setSeat_Num("");
                                        }
                                        if (ticket.getPNR() != null)
                                            tripPassengers.setTicket(ticket.getPNR());
                                        else {
                                            tripPassengers.setTicket("");
                                        }
                                        tripPassengers.save();
                                    }
                            }

                            // For each ticket, load details are saved with the current time and
                            // sync status false for both trips and the wallet data.
                            LoadDetails loadDetails = new LoadDetails();
                            loadDetails.setSyncDate(appHelper.getCurrentDayAndTime());
                            loadDetails.setSyncStatus(false);

                            appHelper.saveAbhicashLoadDetails(loadDetails);
                            appHelper.saveTripsLoadDetails(loadDetails);
                        }

                        // Builds the Google Analytics e-commerce product. The name is the route,
                        // the brand the operator and the variant the bus type. The price comes
                        // from fareText, so a null or non-numeric fareText makes Float.valueOf
                        // throw here.
                        Product product = new Product()
                                .setName(searchData.getSourcename() + "-" + searchData.getDestinationname())
                                .setCategory(serviceCategory)
                                .setBrand(serviceDetails.getTravelerAgentName())
                                .setVariant(serviceDetails.getBusTypeName())
                                .setPrice(Float.valueOf(fareText));
                        // Quantity is the number of comma-separated selected seats. With no seats,
                        // or when an exception is caught, the product keeps its default quantity.
                        try {
                            if (paymentRequest != null && paymentRequest.getSelectedSeats() != null && !paymentRequest.getSelectedSeats().equals(""))
                                product.setQuantity(paymentRequest.getSelectedSeats().split(",").length);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Builds the "Purchase Completed" attributes, using empty strings for
                        // missing values and "NA" for unused coupon or insurance.
                        Map<String, String> eventValue = new HashMap<>();
                        eventValue.put("Service Type", serviceCategory);
                        if (serviceDetails.getTravelerAgentName() != null)
                            eventValue.put("Service Name", serviceDetails.getTravelerAgentName());
                        else {
                            eventValue.put("Service Name", "");
                        }
                        if (serviceDetails.getBusTypeName() != null)
                            eventValue.put("Bus Type", serviceDetails.getBusTypeName());
                        else {
                            eventValue.put("Bus Type", "");
                        }
                        if (paymentResponse.getOrder_id() != null)
                            eventValue.put("Order Id", paymentResponse.getOrder_id());
                        else {
                            eventValue.put("Order Id", "");
                        }
                        // Fare is totalFare rounded to a whole number; for example, 950.5 is
                        // reported as "951". A zero total is reported as "0".
                        if (totalFare != 0.0f)
                            eventValue.put("Fare", String.valueOf(Math.round(totalFare)));
                        else {
                            eventValue.put("Fare", "0");
                        }
                        if (cardDiscount + couponDiscount > 0)
                            eventValue.put("Other Discounts", cardDiscount + couponDiscount + "");
                        else eventValue.put("Other Discounts", "NA");
                        if (searchData.getCouponcode() != null)
                            eventValue.put("Coupon Code", searchData.getCouponcode());
                        else {
                            eventValue.put("Coupon Code", "NA");
                        }
                        if (searchData.isInsuranceCheck())
                            eventValue.put("Insurance", searchData.getInsuranceamount());
                        else eventValue.put("Insurance", "NA");
                        if (passengers != null && passengers.get(0) != null) {
                            if (passengers.get(0).getEmail() != null && !passengers.get(0).getEmail().equals(""))
                                eventValue.put("Email", passengers.get(0).getEmail());
                            else {
                                eventValue.put("Email", "");
                            }
                            if (passengers.get(0).getMobilenumber() != null && !passengers.get(0).getMobilenumber().equals(""))
                                eventValue.put("Mobile", passengers.get(0).getMobilenumber());
                            else {
                                eventValue.put("Mobile", "");
                            }
                        } else {
                            eventValue.put("Email", "");
                            eventValue.put("Mobile", "");
                        }
                        if (searchData != null && searchData.getSourcename() != null && searchData.getDestinationname() != null)
                            eventValue.put("Route", searchData.getSourcename() + " - " + searchData.getDestinationname());
                        else {
                            eventValue.put("Route", "");
                        }

                        // The event value is fare.longValue() passed to Math.round. longValue
                        // already drops the fraction, so 950.9 is reported as 950.
                        Float fare = new Float(fareText);
                        Localytics.tagEvent("Purchase Completed", eventValue, Math.round(fare.longValue()));


                        com.google.firebase.analytics.FirebaseAnalytics mAnalytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(this);
                        // Quantity is the seat count from paymentRequest's comma-separated seats;
                        // for example, fare 900 with "A1,A2" gives quantity 2 and price 450.0.
                        // This line assumes paymentRequest and its seat string are present.
                        String[] seats = paymentRequest.getSelectedSeats().split(",");
                        int quantity = seats.length;
                        appHelper.logEvent("quantity", String.valueOf(quantity));
                        float price = fare / seats.length;
                        Bundle itemBundle = new Bundle();
                        itemBundle.putString("transaction_id", paymentResponse.getOrder_id());
                        itemBundle.putString("location", searchData.getSourcename() + " - " + searchData.getDestinationname());
                        itemBundle.putString("origin", searchData.getSourcename());
                        itemBundle.putString("destination", searchData.getDestinationname());
                        itemBundle.putString("travel_class", serviceDetails.getBusTypeName());
                        itemBundle.putLong("number_of_passengers", quantity);
                        itemBundle.putString("currency", "INR");
                        itemBundle.putDouble("value", fare);
                        // Logs the standard Firebase "ecommerce_purchase" event with the order id,
                        // route, bus type, passenger count and the full fare in INR.
                        mAnalytics.logEvent("ecommerce_purchase", itemBundle);

                        com.facebook.appevents.AppEventsLogger logger = com.facebook.appevents.AppEventsLogger.newLogger(this);

                        Bundle parameters = new Bundle();
                        parameters.putString("fb_content_id", paymentResponse.getOrder_id());
                        parameters.putString("fb_search_string", searchData.getSourcename() + " - " + searchData.getDestinationname());
                        parameters.putString("fb_content_type", serviceDetails.getBusTypeName());
                        parameters.putInt("fb_num_items", quantity);
                        parameters.putString("fb_currency", "INR");
                        Currency currency = Currency.getInstance("INR");

                        // Logs the purchase to the Facebook app-events logger as the fare in INR,
                        // with the order id, route and seat count as parameters.
                        logger.logPurchase(BigDecimal.valueOf(fare), currency, parameters);

                        // Updates the user's profile counters: one more trip, and an active
                        // purchase.
                        appHelper.incrementProfileAttribute("Total Trips", 1);
                        appHelper.setProfileAttribute("Active Purchase", "YES");

                        // The Tune user id is the signed-in mobile number. AppConstants.fbFlag
                        // decides whether the profile id is sent as a Facebook or a Google id. The
                        // purchase revenue is the truncated whole-number fare.
                        Tune m = Tune.getInstance();

                        if (user != null && user.getMobileNumber() != null)
                            m.setUserId(user.getMobileNumber());
                        if (AppConstants.fbFlag.equalsIgnoreCase("Facebook") && user != null && user.getProfileId() != null) {
                            m.setFacebookUserId(user.getProfileId());
                        }
                        if (AppConstants.fbFlag.equalsIgnoreCase("Google") && user != null && user.getProfileId() != null) {
                            m.setGoogleUserId(user.getProfileId());
                        }
                        m.measureEvent(new TuneEvent("purchase").withRevenue(Math.round(fare.longValue())).withCurrencyCode("INR"));


                        // "Fare" here is firstSeatFare from onCreate, not the total, and "Number
                        // of Seats" comes from the passenger count rather than the seat string.
                        HashMap<String, String> purchaseValue = new HashMap<>();

                        if (paymentResponse.getOrder_id() != null)
                            purchaseValue.put("Order Id", paymentResponse.getOrder_id());
                        else {
                            purchaseValue.put("Order Id", "");
                        }
                        if (firstSeatFare != 0)
                            purchaseValue.put("Fare", String.valueOf(firstSeatFare));
                        else {
                            purchaseValue.put("Fare", "0");
                        }
                        purchaseValue.put("Service Type", serviceCategory);
                        if (serviceDetails.getBusTypeName() != null)
                            purchaseValue.put("Bus Type", serviceDetails.getBusTypeName());
                        else {
                            purchaseValue.put("Bus Type", "");
                        }
                        if (serviceDetails.getTravelerAgentName() != null)
                            purchaseValue.put("Service Name", serviceDetails.getTravelerAgentName());
                        else {
                            purchaseValue.put("Service Name", "");
                        }
                        if (passengers != null && passengers.size() > 0)
                            purchaseValue.put("Number of Seats", String.valueOf(passengers.size()));
                        else purchaseValue.put("Number of Seats", "0");
                        if (searchData != null && searchData.getSourcename() != null && searchData.getDestinationname() != null)
                            purchaseValue.put("Route", searchData.getSourcename() + " - " + searchData.getDestinationname());
                        else {
                            purchaseValue.put("Route", "");
                        }

                        appHelper.trackPurchase(purchaseValue);
                        // isSuccessful is already true here, so this Purchase Attempt reports YES
                        // and the rounded totalFare.
                        tagPurchaseAttempt();
                    }
                } else {
                    showFailure();
                }
            } else {
                showFailure();
            }
        } else {
            showFailure();
        }
        // Runs for every reply shape, so the progress started before the request is always
        // removed.
        hideProgress();
    }


    /**
     * Tries to decode the resource with inSampleSize 1, 2, 3 and so on up to 32, stopping at the
     * first decode that does not throw OutOfMemoryError. BitmapFactory rounds a sample size down
     * to a power of two, so several attempts decode at the same scale. If every attempt fails,
     * null is returned and the image view is left with no bitmap.
     */
    private Bitmap decodeBitmapSafely(Resources res, int resId) {
        Bitmap bitmap = null;
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = 1;

        while (bitmapOptions.inSampleSize <= 32) {
            try {
                bitmap = BitmapFactory.decodeResource(res, resId, bitmapOptions);

                // Decoded successfully with the current inSampleSize
                break;
            } catch (OutOfMemoryError outOfMemoryError) {
                // Out of memory: retry with a larger inSampleSize
                bitmapOptions.inSampleSize++;
            }
        }
        return bitmap;
    }

    /**
     * A failed ticket request replaces the fetch layout with the network-error screen and its
     * retry handler.
     */
    @Override
    public void onFailure(String failureResponse) {
        hideProgress();
        showNetworkError();
    }

    /**
     * The stars chosen on this screen decide the path. A rating of 3 or less opens the feedback
     * screen, passing the first passenger's details and the ticket response in the reused bundle.
     * A higher rating shows a dialog, unless the activity is already finishing.
     */
    @Override
    public void onSuccess2(ABLoginResponse loginResponse) {
        hideProgress();
        if (ratingBar.getRating() <= 3.0) {
            Intent intent = new Intent(this, ABShareFeedbackFragment.class);
            // When this check fails, the feedback screen is opened without any extras.
            if (passengers != null && passengers.get(0) != null) {
                extras.putSerializable("name", passengers.get(0).getFullname());
                extras.putSerializable("mobileNumber", passengers.get(0).getMobilenumber());
                extras.putSerializable("email", passengers.get(0).getEmail());
                extras.putSerializable("ticketresponse", ticketResponse);
                intent.putExtras(extras);
            }
            startActivity(intent);
        } else if (!isFinishing()) {
            ratingDialog = new AlertDialog.Builder(this)
                    .create();
            // Uses the server's message on a "Success" reply, or the default rating text when that
            // message is empty. A null response or a null status also gets the default text, while
            // any other status sets no message here.
            if (loginResponse != null) {
                if (loginResponse.getStatus() != null) {
                    if (loginResponse.getStatus().equalsIgnoreCase("Success")) {
                        if (loginResponse.getMessage() != null && !loginResponse.getMessage().equals("")) {
                            ratingDialog.setMessage(appHelper.createLightSpannable(loginResponse.getMessage()));
                        } else
                            ratingDialog.setMessage(appHelper.createLightSpannable(getString(R.string.rating_msg)));
                    }
                } else
                    ratingDialog.setMessage(appHelper.createLightSpannable(getString(R.string.rating_msg)));
            } else
                ratingDialog.setMessage(appHelper.createLightSpannable(getString(R.string.rating_msg)));


            // In this branch the rating is already above 3, so the store prompt depends only on
            // whether the user has been marked as rated before.
            String okText = getString(R.string.alert_ok);
            boolean rated = appHelper.isRated();
            if (ratingBar.getRating() > 3.0 && !rated) {
                ratingDialog.setMessage(appHelper.createLightSpannable(getString(R.string.rating_msg_playstore)));
                ratingDialog.setTitle(getString(R.string.do_you_like));
                okText = "Love it";
            }

            // For the store prompt, the positive button marks the user as rated, hides the rating
            // row and opens the app's store page. In every other case it tags "NO" and returns to
            // MainActivity.
            ratingDialog.setButton(AlertDialog.BUTTON_POSITIVE, okText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (ratingBar.getRating() > 3.0 && !rated) {
                        rateLayout.setVisibility(View.GONE);
                        appHelper.setRated();
                        tagPlayStoreRating("YES");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.app.abhibus"));
                        startActivity(intent);
                    } else {
                        tagPlayStoreRating("NO");
                        finish();
                        Intent intent = new Intent(ABConfirmationFragment.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            });

            if (ratingBar.getRating() > 3.0 && !rated) {
                // "Remind me later" returns to MainActivity without marking the user as rated, so
                // the store prompt can appear again after a later high rating.
                ratingDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Remind me later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        tagPlayStoreRating("NO");
                        finish();
                        Intent intent = new Intent(ABConfirmationFragment.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
            }

            if (ratingBar.getRating() > 3.0 && !rated) {
                // "No Thanks" marks the user as rated, so later high ratings show the plain dialog
                // instead of the store prompt.
                ratingDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "No Thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        tagPlayStoreRating("NO");
                        finish();
                        appHelper.setRated();
                        Intent intent = new Intent(ABConfirmationFragment.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
            }
            // Taps outside the dialog do not close it, so the user has to pick a button, and each
            // button decides where navigation goes.
            ratingDialog.setCanceledOnTouchOutside(false);
            ratingDialog.show();
        }
    }

    /**
     * Tags the event, then logs the same map as JSON through Gson; for example, {"Is Rating
     * Submitted":"NO"}.
     */
    private void tagPlayStoreRating(String isRated) {
        Map<String, String> eventValue = new HashMap<>();
        eventValue.put("Is Rating Submitted", isRated);
        appHelper.tagEvent("PlayStore Rating", eventValue);
        com.google.gson.Gson gson = new com.google.gson.Gson();
        String eventData = gson.toJson(eventValue);
        appHelper.logEvent("Localytics", eventData);
    }

    /**
     * A failed rating request still shows the default rating message. Its single button returns to
     * MainActivity with the back stack cleared.
     */
    @Override
    public void onFailure3(String failureResponse) {
        hideProgress();
        if (!isFinishing()) {
            errorDialog = new AlertDialog.Builder(this)
                    .create();
            errorDialog.setMessage(appHelper.createLightSpannable(getString(R.string.rating_msg)));
            errorDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                    Intent intent = new Intent(ABConfirmationFragment.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
            errorDialog.setCanceledOnTouchOutside(false);
            errorDialog.show();
        }
    }

    /**
     * Tags that Book Again was pressed on this screen and logs the JSON copy. Any exception is
     * caught and ignored, so the navigation that follows still runs.
     */
    public void tagBookAgain() {
        try {
            Map<String, String> eventValue = new HashMap<>();
            eventValue.put("Origin", "Confirmation");
            appHelper.tagEvent("Book Again", eventValue);
            com.google.gson.Gson gson = new com.google.gson.Gson();
            String eventData = gson.toJson(eventValue);
            appHelper.logEvent("Localytics", eventData);
        } catch (Exception ex) {
        }
    }

    /**
     * Sends one Purchase Attempt event built from the shared fields. Any exception, such as a null
     * wallet value or a non-numeric discount, is caught and the whole event is dropped without
     * notice.
     */
    public void tagPurchaseAttempt() {
        try {
            Map<String, String> eventValue = new HashMap<>();
            if (paymentRequest != null) {
                if (paymentRequest.getPaymentMode() != null) {
                    // Payment modes "1" to "5", "1117" and "7" map to their string resources. Mode
                    // "6" reports the offer name when there is one. Anything else, or a missing
                    // mode or request, is reported as "NA".
                    if (paymentRequest.getPaymentMode().equalsIgnoreCase("1")) {
                        eventValue.put("Payment Method", getString(R.string.creditcard));
                    } else if (paymentRequest.getPaymentMode().equalsIgnoreCase("2")) {
                        eventValue.put("Payment Method", getString(R.string.debitcard));
                    } else if (paymentRequest.getPaymentMode().equalsIgnoreCase("3")) {
                        eventValue.put("Payment Method", getString(R.string.netbanking));
                    } else if (paymentRequest.getPaymentMode().equalsIgnoreCase("4")) {
                        eventValue.put("Payment Method", getString(R.string.cashcards));
                    } else if (paymentRequest.getPaymentMode().equalsIgnoreCase("5")) {
                        eventValue.put("Payment Method", getString(R.string.walletTitle));

                    } else if (paymentRequest.getPaymentMode().equalsIgnoreCase("1117")) {
                        eventValue.put("Payment Method", getString(R.string.abhicashWallet));
                    } else if (paymentRequest.getPaymentMode().equalsIgnoreCase("7")) {
                        eventValue.put("Payment Method", getString(R.string.upi));
                    } else if (paymentRequest.getPaymentMode().equalsIgnoreCase("6") && paymentRequest.getOfferName() != null) {
                        eventValue.put("Payment Method", paymentRequest.getOfferName());
                    } else eventValue.put("Payment Method", "NA");
                } else eventValue.put("Payment Method", "NA");

            } else eventValue.put("Payment Method", "NA");
            if (passengers != null) {
                if (passengers.size() > 0)
                    eventValue.put("Number of Seats", String.valueOf(passengers.size()));
                else eventValue.put("Number of Seats", String.valueOf(0));
            } else eventValue.put("Number of Seats", String.valueOf(0));

            // "Is Loggedin" asks the helper again instead of reading the user field.
            if (appHelper.getUser() != null)
                eventValue.put("Is Loggedin", "YES");
            else eventValue.put("Is Loggedin", "No");

            // Reports YES only when the request's wallet value equals "1117", compared without
            // regard to case.
            if (paymentRequest != null && paymentRequest.getWalletcheck().equalsIgnoreCase("1117"))
                eventValue.put("Is Abhicash Applied", "YES");
            else eventValue.put("Is Abhicash Applied", "No");
            // A price is reported only for a successful booking, as totalFare rounded to a whole
            // number; otherwise Total Price is "0".
            if (isSuccessful) {
                eventValue.put("Successful", "YES");
                if (totalFare != 0.0f)
                    eventValue.put("Total Price", String.valueOf(Math.round(totalFare)));
                else {
                    eventValue.put("Total Price", "0");
                }
            } else {
                eventValue.put("Successful", "NO");
                eventValue.put("Total Price", "0");
            }
            if (searchData != null && searchData.getSourcename() != null && searchData.getDestinationname() != null)
                eventValue.put("Route", searchData.getSourcename() + " - " + searchData.getDestinationname());
            else {
                eventValue.put("Route", "NA");
            }
            if (serviceDetails != null && serviceDetails.getIsRTC() != null && serviceDetails.getIsRTC().equalsIgnoreCase(getString(R.string.isRTC)))
                eventValue.put("Service Type", searchData.getSourcename() + " - " + searchData.getDestinationname());
            else
                eventValue.put("Service Type", searchData.getSourcename() + " - " + searchData.getDestinationname());
            // HashMap.put replaces the earlier entry, so this put decides the reported Service
            // Type: serviceCategory, or the same "1" → RTC rule when it is null.
            if (serviceCategory != null)
                eventValue.put("Service Type", serviceCategory);
            else
                eventValue.put("Service Type", serviceDetails.getIsRTC().equals("1") ? "RTC" : "Private");
            if (serviceDetails.getTravelerAgentName() != null)
                eventValue.put("Service Name", serviceDetails.getTravelerAgentName());
            else {
                eventValue.put("Service Name", "NA");
            }
            if (serviceDetails.getBusTypeName() != null)
                eventValue.put("Bus Type", serviceDetails.getBusTypeName());
            else {
                eventValue.put("Bus Type", "NA");
            }
            if (paymentResponse.getOrder_id() != null)
                eventValue.put("Order Id", paymentResponse.getOrder_id());
            else {
                eventValue.put("Order Id", "NA");
            }
            // Recomputes the discount fields from searchData, overwriting the values set in
            // onCreate. Their sum is reported, or "0" when it is not positive.
            couponDiscount = 0;
            cardDiscount = 0;
            if (searchData.getCoupondiscount() == null) {
                couponDiscount = 0;
            } else {
                couponDiscount = Float.parseFloat(searchData.getCoupondiscount());
            }
            if (searchData.getCatcarddiscount() == null) {
                cardDiscount = 0;
            } else {
                cardDiscount = Float.parseFloat(searchData.getCatcarddiscount());
            }
            float otherDiscounts = cardDiscount + couponDiscount;
            if (otherDiscounts > 0)
                eventValue.put("Other Discounts", String.valueOf(otherDiscounts));
            else eventValue.put("Other Discounts", "0");

            if (searchData.getCouponcode() != null)
                eventValue.put("Coupon Code", searchData.getCouponcode());
            else {
                eventValue.put("Coupon Code", "NA");
            }
            if (searchData.isInsuranceCheck())
                eventValue.put("Insurance", searchData.getInsuranceamount());
            else eventValue.put("Insurance", "0");
            if (ticketNumbers != null)
                eventValue.put("Ticket Number", ticketNumbers.toString());
            else {
                eventValue.put("Ticket Number", "NA");
            }
            if (passengers != null && passengers.get(0) != null) {
                if (passengers.get(0).getEmail() != null && !passengers.get(0).getEmail().equals(""))
                    eventValue.put("Email", passengers.get(0).getEmail());
                else {
                    eventValue.put("Email", "NA");
                }
                if (passengers.get(0).getMobilenumber() != null && !passengers.get(0).getMobilenumber().equals(""))
                    eventValue.put("Mobile", passengers.get(0).getMobilenumber());
                else {
                    eventValue.put("Mobile", "NA");
                }
            } else {
                eventValue.put("Email", "NA");
                eventValue.put("Mobile", "NA");
            }
            if (searchData != null && searchData.getSourcename() != null && searchData.getDestinationname() != null)
                eventValue.put("Route", searchData.getSourcename() + " - " + searchData.getDestinationname());
            else {
                eventValue.put("Route", "NA");
            }
            appHelper.tagEvent("Purchase Attempt", eventValue);
            com.google.gson.Gson gson = new com.google.gson.Gson();
            String eventData = gson.toJson(eventValue);
            appHelper.logEvent("Localytics", eventData);

        } catch (Exception ex) {
        }
    }

    /**
     * Reports whether the ticket details were opened and whether Book Return was chosen. It also
     * sends the GA "Book Return" event on every call, including the call made from a back press.
     */
    public void tagConfirmationScreen() {
        try {
            Map<String, String> eventValue = new HashMap<>();
            if (ticketDetailsViewed) {
                eventValue.put("Ticket Details Viewed", "YES");
            } else
                eventValue.put("Ticket Details Viewed", "NO");
            if (bookReturnSelected) {
                eventValue.put("Book Return Selected", "YES");
            } else
                eventValue.put("Book Return Selected", "NO");
            appHelper.tagEvent("Confirmation Screen", eventValue);
            com.google.gson.Gson gson = new com.google.gson.Gson();
            String eventData = gson.toJson(eventValue);
            appHelper.logEvent("Localytics", eventData);

            HashMap<String, String> gaParams = new HashMap<>();
            gaParams.put("Category", "Confirmation");
            gaParams.put("Action", "Confirmation-BookReturn-Click");
            gaParams.put("Label", "Users clicked \u201cbook return\u201d button for return booking");
            appHelper.trackGaEvent("Book Return", gaParams);
        } catch (Exception ex) {
        }
    }

    /**
     * The rating arrives as text, for example "4.0" from String.valueOf on the float rating.
     */
    public void tagAppRating(String rating) {
        try {
            Map<String, String> eventValue = new HashMap<>();
            eventValue.put("Rating", String.valueOf(rating));
            appHelper.tagEvent("App Rating", eventValue);
            com.google.gson.Gson gson = new com.google.gson.Gson();
            String eventData = gson.toJson(eventValue);
            appHelper.logEvent("Localytics", eventData);
        } catch (Exception ex) {
        }
    }

    /**
     * Shows only the network layout, loads its image with Picasso and hides Book Again. Each call
     * installs a fresh retry listener on the retry text, replacing any earlier one.
     */
    private void showNetworkError() {
        fetchLayout.setVisibility(View.GONE);
        ticketDetailLayout.setVisibility(View.GONE);
        confirmationFailedLayout.setVisibility(View.GONE);
        networkLayout.setVisibility(View.VISIBLE);
        try {
            if (networkErrorImage != null) {
                Picasso
                        .with(getApplicationContext())
                        .load(R.drawable.error_network).
                        into(networkErrorImage);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        bookAgainButton.setVisibility(View.GONE);

        retryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry builds a new request from the stored payment response and first passenger,
                // then calls getTicketDetails again. If the network is still down, it shows this
                // same screen again.
                if (AppHelper.getInstance().isNetworkAvailable()) {
                    ticketRequest = new GetTicketRequest();
                    if (paymentResponse.getOrder_id() != null)
                        ticketRequest.setOrder_id(paymentResponse.getOrder_id());
                    if (paymentResponse.getApi() != null)
                        ticketRequest.setApi(paymentResponse.getApi());
                    if (passengers != null && passengers.size() > 0 && passengers.get(0).getEmail() != null)
                        ticketRequest.setEmailid(passengers.get(0).getEmail());
                    if (passengers.get(0).getMobilenumber() != null)
                        ticketRequest.setPhonenum(passengers.get(0).getMobilenumber());
                    showProgress();
                    ABConnectionManager.getInstance(ABConfirmationFragment.this).getTicketDetails(ticketRequest, ABConfirmationFragment.this);

                } else showNetworkError();
            }
        });
    }

    /**
     * Shows the failure layout and marks the booking unsuccessful. The message always includes the
     * order id of the last ticket request. ticketFetched chooses between oopsTitleText (a ticket
     * was fetched before) and oopsTitleText1.
     */
    private void showFailure() {
        appHelper.trackScreen("Confirmation Screen (Fail)");
        fetchLayout.setVisibility(View.GONE);
        ticketDetailLayout.setVisibility(View.GONE);
        confirmationFailedLayout.setVisibility(View.VISIBLE);
        networkLayout.setVisibility(View.GONE);
        bookAgainButton.setVisibility(View.VISIBLE);
        isSuccessful = false;
        isSuccessful = false;
        if (ticketFetched) {
            oopsText.setText(getString(R.string.oopsTitleText));
            oopsImage.setImageDrawable(android.support.v4.content.ContextCompat
                    .getDrawable(ABConfirmationFragment.this, R.drawable.oops_icon));
            oopsTitle.setText(" Your reference Id: " + ticketRequest.getOrder_id() + ". " + getString(R.string.custmer_support_msg));
        } else {
            oopsText.setText(getString(R.string.oopsTitleText1));
            oopsTitle.setText(" Your reference Id: " + ticketRequest.getOrder_id() + ". " + getString(R.string.custmer_support_msg));
            oopsImage.setImageDrawable(android.support.v4.content.ContextCompat
                    .getDrawable(ABConfirmationFragment.this, R.drawable.oops_icon));
        }

    }
}
