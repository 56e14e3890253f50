/*
 * Runs the checkout screen for a booked bus journey. It reads the trip, seats, passengers and fare
 * from the "searchInfo" bundle, asks the server for the signed-in user's wallet balance, and then
 * builds the fare summary and a set of expandable payment sections. bindSummary runs once the
 * balance answer is known, or at once when no query is sent. It joins the per-seat fields, loads
 * stored payment types into per-kind lists and tile grids, and calls updateFareDisplay, which
 * computes the payable fare once and splits it between wallet balance and other payment. Taps set
 * one of several section flags and call updateSectionVisibility. processPayment then picks a
 * request builder from those flags and walletChecked, and each builder fills a shared
 * ABPaymentRequest and ends in submitPaymentRequest, whose answer arrives in onSuccess or
 * onFailure.
 */
package com.zensavel.mobile.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.app.abhibus.R;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.zensavel.mobile.ABPaymentActivity;
import com.zensavel.mobile.ABSearchBusActivity;
import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABInfoOverlayResponse;
import com.zensavel.mobile.datamodel.ABInitialFlagsModel;
import com.zensavel.mobile.datamodel.ABLoginResponse;
import com.zensavel.mobile.datamodel.ABPassengerInfo;
import com.zensavel.mobile.datamodel.ABPaymentCardType;
import com.zensavel.mobile.datamodel.ABPaymentRequest;
import com.zensavel.mobile.datamodel.ABPaymentResponse;
import com.zensavel.mobile.datamodel.ABRequest;
import com.zensavel.mobile.datamodel.ABSearchData;
import com.zensavel.mobile.datamodel.ABSeatListResponse;
import com.zensavel.mobile.datamodel.ABServiceDetails;
import com.zensavel.mobile.datamodel.PassengerRequestModel;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.utils.AppHelper;
import com.zensavel.mobile.utils.CardNumberValidator;
import com.zensavel.mobile.utils.CardType;
import com.zensavel.mobile.utils.CreditCard;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Screen for the final payment step. It implements both ABConnectionManager callback interfaces,
 * so a request made with this instance as its callback reports its wallet balance or payment
 * result back to this screen.
 *
 * Payment screen for a booking, built as an activity despite its name. It receives the trip,
 * seats, passengers and fare in a bundle under "searchInfo". It implements the callbacks for the
 * AbhiCash balance lookup and for the payment request, so both answers come back to this instance.
 *
 * Activity for the final payment step. It receives the AbhiCash balance and make-payment results
 * through the ABConnectionManager callbacks it implements.
 *
 * Checkout screen for a booked journey: builds an ABPaymentRequest from the search, seat and
 * passenger data and submits it, receiving the results through the AbhiCash-balance and payment
 * callbacks it implements.
 *
 * Checkout screen that validates card input, builds an ABPaymentRequest for card or wallet
 * payment, and shows how the payable fare splits between wallet balance and other payment.
 *
 * An activity that lays out selectable payment options in grids of cardsPerRow cards. It also
 * receives AbhiCash balance and make-payment callbacks.
 */
public class ABFinalPaymentFragment extends BaseActivity implements ABConnectionManager.AbhiCashBalanceCallback, ABConnectionManager.MakePaymentCallback {

    /**
     * Trip search details from the incoming bundle: place names, boarding and dropping map ids,
     * journey date, boarding time, coupon code and discount, category card number and discount,
     * and insurance. bindSummary, updateFareDisplay and every request builder read it without a
     * null check, so the screen needs the "Search" entry in the bundle.
     */
    ABSearchData searchData;
    /**
     * Read from "completebasefare" and used only as the total amount of the wallet balance
     * request; String.valueOf turns a missing value into the text "null" there.
     */
    String completeBaseFare;
    ImageView arrowIcon;
    /**
     * Row count of whichever tile grid was built last. populatePopularCards, populatePaymentCards
     * and populateCards each overwrite it before building, so it carries no meaning between calls.
     */
    int rowCount;
    /**
     * countB holds the current calendar year, taken in onCreate, and is the first entry of
     * yearList. imageWidth and imageHeight are applied to offer logos in loadPaymentTypes only
     * when both are nonzero.
     */
    int countB, imageWidth, imageHeight;
    /**
     * Signed-in user, refreshed from AppHelper by refreshUser; null means a guest. It decides
     * whether the wallet balance is requested in onCreate and whether bindSummary shows the wallet
     * section.
     */
    User user;
    /**
     * The request built most recently by one of the builders. submitPaymentRequest sends it,
     * trackPayment reads its payment mode, and onSuccess puts it into the bundle for
     * ABPaymentActivity.
     */
    ABPaymentRequest paymentRequest;
    /**
     * AppHelper singleton reached through this field for typefaces, spannables, tracking events,
     * keyboard hiding, network checks, UPI address checks and the current user.
     */
    AppHelper analytics;
    ImageView creditIcon;
    ImageView debitArrowImage;
    ImageView cashArrowImage;
    ImageView walletArrowImage;
    ImageView bankArrow;
    ImageView abhicashAmountImage;
    ImageView debitLogo;
    ImageView creditLogo;
    ImageView abhicashIconImage;
    TextView cash2Text;
    LinearLayout promoOffersLayout;
    TextView defaultTenText;
    TextView abhicashAmountText;
    TextView abhicashAmountNewText;
    TextView mainAbhicashAmountText;
    TextView mainUseAbhicashText;
    TextView useAbhicashText;
    TextView useAbhicashNewText;
    TextView yourAbhicashBalanceTitleText;
    TextView abhicashBalanceTitleText;
    TextView abhicashBalanceText;
    TextView cashBalanceText;
    TextView paymentTitleText;
    TextView ticketFareDetailTitleText;
    TextView walletDeductionTitleText;
    TextView ticketFareDetailText;
    TextView operatorDiscountText;
    TextView detailTermsTitleText;
    TextView creditText;
    TextView credit2Text;
    TextView debitText;
    TextView debit2Text;
    TextView netBankingText;
    TextView netBanking2Text;
    TextView allMajorBankText;
    TextView allMajorBank2Text;
    ScrollView scrollLayout;
    Button walletPayButton;
    Button netBankPayButton;
    Button debitPayButton;
    Button creditPayButton;
    Button payButton;
    Button cashCardPayButton;
    RelativeLayout abhicashCheckedLayout;
    RelativeLayout abhicashInfoLayout;
    RelativeLayout abhicashLayout;
    RelativeLayout abhicashInfoPopupLayout;
    RelativeLayout confirmLayout;
    RelativeLayout mainAbhicashLayout;
    RelativeLayout selectNetBankingLayout;
    RelativeLayout termsDetailContainer;
    RelativeLayout infoLayout;
    ListView optionsList;
    /**
     * Card expiry month and two-digit expiry year saved by validateCardAndPay or
     * validateAndPayByCard; buildCardPaymentRequest joins them into the expdate. Both become empty
     * text when the card is CardType.MAESTRO with a known code.
     */
    String expiryMonth;
    String expiryYear;
    /**
     * Payment mode of the last request built by a mode-taking builder: "1" credit card, "2" debit
     * card, "3" net banking, "4" cash card, "5" wallet type, "6" offer and "7" UPI, as
     * processPayment and the validators pass them.
     */
    String paymentMode;
    TextView netPayableText;
    TextView fareView;
    TextView fareSummaryView;
    TextView couponAmountView;
    /**
     * Whether the wallet balance is applied to this payment. refreshAmounts and
     * onSuccess(ABLoginResponse) copy walletCheckEnabled into it, and the two wallet checkbox
     * layouts flip it. updateFareDisplay, processPayment and every request builder read it.
     */
    boolean walletChecked;
    /**
     * Shared by showAbhicashDialog and showOptionsDialog, so it refers to whichever of those two
     * dialogs was created last; onDestroy can dismiss only that one.
     */
    Dialog abhicashDialog;
    TextView infoTitleText;
    EditText cardExpiryMonthField;
    EditText cardExpiryYearField;
    EditText cvvField;
    EditText debitCardNumberField;
    EditText debitCardNameField;
    EditText debitExpiryMonthEdit;
    EditText debitCvvField;
    public ArrayList<ABPaymentCardType> debitCardTypes;
    /**
     * Comma-joined seat template ids, service taxes and seat fares in seat order, rebuilt by
     * bindSummary and sent unchanged by every request builder.
     */
    private StringBuilder seatTemplateIds;
    private StringBuilder serviceTaxes;
    private StringBuilder seatFares;
    private String tag;
    private List<String> seatData;
    /**
     * Optional info panel content from the bundle. When it is null, showInfoOverlay hides the
     * panel, onCreate never registers its expand and collapse listeners, and updateFareDisplay
     * keeps infoLayout hidden.
     */
    private ABInfoOverlayResponse infoOverlayResponse;
    private Toolbar toolbar;
    private ABInitialFlagsModel initialFlags;
    private TextView serviceTaxTitleText;
    private TextView ticketFareDetailsText;
    private TextView abhicashIconText;
    private TextView detailsText;
    private TextView infoHeaderText;
    private TextView infoDescText;
    private TextView infoListItemText;
    private TextView creditIcon2Text;
    private TextView bankText;
    private TextView upiText;
    TextView cashCardText;
    LinearLayout mainDetailsLayout;
    LinearLayout footerLayout;
    TextView cash2SummaryText;
    TextView cashCardSummaryText;
    Button okButton;
    Boolean[] cashCardChecks;
    /**
     * Tracking flag: set when the user expands the info panel, and reported as "Info overlay
     * viewed" by trackPayment.
     */
    boolean infoOverlayViewed;
    /**
     * Set by either card validator when the detected card type is CardType.MAESTRO and a matching
     * gateway code was found; while true, the expiry, CVV and name checks are skipped.
     */
    boolean isMaestro;
    /**
     * Fare minus the amount under "ServiceTax", shown as the ticket fare by bindSummary. It stays
     * null unless both strings came in the bundle, and bindSummary then shows the raw fare
     * instead.
     */
    private Float baseFareExcludingTax;
    /**
     * Parsed from searchData by updateFareDisplay the first time it computes payableFare.
     * totalDiscount is the coupon plus the category card discount and fills the other-discounts
     * line.
     */
    private float catCardDiscount;
    private float couponDiscount;
    private float insuranceAmount;
    private float totalDiscount;
    /**
     * Shared Calendar that bindSummary and both card validators overwrite with parsed dates; no
     * value in it survives from one of those uses to the next.
     */
    private Calendar calendar;
    /**
     * Seat numbers joined with commas, for example "12,13". onCreate builds it for the balance
     * request and bindSummary rebuilds it; every builder sends it, and onSuccess passes it on as
     * "SeatList".
     */
    private StringBuilder selectedSeats;
    private LinearLayout cardListLayout;
    private String dialogTitle;
    /**
     * Backing lists for monthAdapter and yearAdapter, which showOptionsDialog attaches to its list
     * according to the dialog title.
     */
    private ArrayList<String> monthList;
    private ArrayList<String> yearList;
    private TextView encryptionTipText;
    /**
     * Fare owed before any wallet use. Zero means not computed yet: updateFareDisplay derives it
     * only while it is 0, so every later call reuses the first value even if searchData changes.
     */
    private float payableFare;
    /**
     * Part of payableFare left after the eligible wallet amount, shown as the net payable when the
     * eligible amount does not cover the fare.
     */
    private float excessAmount;
    private float amountTotal;
    /**
     * Passenger rows sent in the request, rebuilt from scratch by each builder; passengerRequest
     * is the row being filled inside that loop.
     */
    private ArrayList<PassengerRequestModel> passengerRequests;
    private PassengerRequestModel passengerRequest;
    private String providerTxId;
    private String ticketId;
    private String searchTripId;
    /**
     * The wallet-only confirmation, the error and the failure dialogs. They are held in fields so
     * their own buttons can dismiss them and onDestroy can close any still showing.
     */
    private AlertDialog confirmDialog;
    private AlertDialog errorDialog;
    private AlertDialog redirectDialog;
    private DecimalFormat decimalFormat;
    /**
     * Balance query built in onCreate with the method "getwalletbalance"; its answer arrives in
     * onSuccess(ABLoginResponse) or onFailure4.
     */
    private ABRequest walletBalanceRequest;
    private TextView cardNumberText;
    private TextView cardNameText;
    private TextView cvvText;
    private TextView cardMonthText;
    private TextView cardYearText;
    private TextView cardHolderText;
    private TextView debitLabel;
    private TextView upiDescText;
    private TextView abhicashAmountText2;
    private LinearLayout infoListLayout;
    private LinearLayout abhicashUserLayout;
    private LinearLayout walletLayout;
    public ArrayList<ABPaymentCardType> walletTypes;
    /**
     * Set to true only after a successful payment response with an order id, and reported by
     * trackPayment as "Seat Blocked".
     */
    private boolean paymentStarted;
    private boolean abhicashApplied;
    /**
     * Scratch values used while bindSummary writes passenger rows. Being fields, a null name,
     * gender or age on one passenger keeps the value of an earlier passenger.
     */
    private String passengerName;
    private String passengerAge;
    private String passengerGender;
    private String boardingPointId;
    private float abhicashAmount;
    /**
     * The two wallet checkbox images. Every handler sets both to the same drawable, so they always
     * show the same state as walletChecked.
     */
    private ImageView promoCheckbox;
    private ImageView useAbhicashCheckNewImage;
    private TextView aboutCatText;
    private TextView nonPromoDescText;
    private TextView couponText;
    private TextView infoText;
    private TextView upiTitleText;
    private TextView bankTitleText;
    private Button upiPayButton;
    private TextView walletText;
    private LinearLayout offerListLayout;
    private boolean offersShown;
    /**
     * Same list object as netBankingBanks, because onCreate assigns both in one chained statement;
     * payWithNetBanking searches it for the chosen bank's gateway code.
     */
    public ArrayList<ABPaymentCardType> netBankingTypes;
    public ABPaymentCardType selectedPaymentType;
    /**
     * Raw seat strings from the bundle, one per seat, each a bracketed comma-separated record
     * whose fields bindSummary reads by position.
     */
    public ArrayList<String> seatList;
    public ABSeatListResponse seatListResponse;
    /**
     * Passengers from "PassengerDetailsList". The first one supplies email and mobile number for
     * every request, so the builders need at least one entry.
     */
    public ArrayList<ABPassengerInfo> passengers;
    public ABServiceDetails serviceDetails;
    public ArrayList<ABPaymentCardType> popularBankTypes;
    StringBuilder seatNumbers;
    StringBuilder seatIds;
    StringBuilder seatTypes;
    StringBuilder fareDetails;
    /**
     * Application context, used for the picker adapters and the card brand bitmaps rather than the
     * activity itself.
     */
    Context context;
    /**
     * Reassigned with a new pattern before each use in bindSummary and the validators; it holds no
     * lasting state.
     */
    SimpleDateFormat dateFormat;
    /**
     * Starts as the incoming "searchInfo" bundle. The bank picker click, onActivityResult and
     * onSuccess replace it with other bundles, and showFailureDialog forwards whatever it holds at
     * that moment.
     */
    Bundle savedState;
    /**
     * journeyDateText holds the journey date as "yy-MMM-dd" and dateLabel the "weekday, day month"
     * text built from it in bindSummary.
     */
    String journeyDateText = "";
    /**
     * Titles for the promotional and non-promotional parts of the balance, taken from the balance
     * response; while null, showAbhicashDialog uses the string resources instead.
     */
    String promoTitle = null;
    String nonPromoTitle = null;
    String dateLabel = "";
    int selectedBank = 0;
    int category = 0;
    int retryCount = 3;
    Float defaultTenValue = 10.0f;
    /**
     * Operator discount from the bundle. It is subtracted from payableFare, shown in the summary,
     * and added to every request by submitPaymentRequest.
     */
    float operatorDiscount = 0.0f;
    /**
     * Amount read from the "ServiceTax" bundle key and written to couponAmountView by
     * updateFareDisplay; a non-numeric value skips only that line.
     */
    String couponAmount = "";
    Float couponValue = 0.0f;
    String offerCode = null;
    Float serviceTaxAmount = 0.0f;
    Float walletAmount = 0.0f;
    boolean firstLoad = true;
    boolean couponRemoved = false;
    private float discountAmount = 0.0f;
    private float cashbackAmount = 0.0f;
    private float convenienceFee = 0.0f;

    /**
     * Keeps the user already held when AppHelper returns none, so a null from the helper never
     * clears this field.
     */
    void refreshUser(){
        if(analytics.getUser() != null)
            user = analytics.getUser();
    }

    /**
     * Fare text from the bundle. updateFareDisplay strips the rupeestring prefix and commas before
     * parsing, while onCreate and bindSummary parse it as it stands.
     */
    String fare;
    ImageView upArrowImage;
    TextView reviewDetailsText;
    TextView sufficientWalletAmountText;
    TextView enjoyTripText;
    TextView fromTitleText;
    TextView fromText;
    TextView destinationText;
    TextView toTitleText;
    TextView boardingPointTitleText;
    TextView boardingPointText;
    TextView timeTitleText;
    TextView dateTimeText;
    TextView travelsTitleText;
    TextView operatorText;
    TextView busTypeTitleText;
    TextView busTypeText;
    TextView insuranceTitleText;
    TextView insuranceText;
    TextView otherDiscountsTitleText;
    TextView discountView;
    TextView wallet2TitleText;
    TextView walletTitleText;
    TextView walletAmountText;
    TextView ticketFareTitleText;
    TextView fareAmountText;
    TextView seatSelectionTitleText;
    TextView seatCountText;
    TextView netPayTitleText;
    Button walletpaynowButton;
    Button cashcardpaynowButton;
    Button netbankpaynowButton;
    Button creditpaynowButton;
    Button debitpaynowButton;
    RelativeLayout wallet2Layout;
    RelativeLayout detailTermsConditionsLayout;
    TextView netPayText;
    EditText debitExpiryMonth;
    private TextView netPayableAmountText;
    private TextView selectBankText;
    LinearLayout operatorDiscountLayout;
    LinearLayout cashCardSection;
    LinearLayout termsDeatilLayout;
    TextView upiTextView2;
    TextView upisubTextView2;
    TextView upidescTitleTextView;
    TextView upiTitle3;
    TextView upiSubTitle3;
    Button upizapayButton;
    RelativeLayout upiSplitLayout;
    LinearLayout upiCashcard;
    LinearLayout upiCashcard2;
    LinearLayout upiLayout;
    LinearLayout offerscompleteDetailsectionsLayout;
    EditText upiEditText;
    private LinearLayout walletmainLayout;
    private LinearLayout cashcardLayout;
    private DecimalFormat amountFormat;
    private TextView cashCard2Text;
    private LinearLayout creditdetailLayout;
    private LinearLayout paymentcompleteDetailLayout;
    private LinearLayout netbankingDetailLayout;
    private LinearLayout netbankingLayout;
    private LinearLayout creditLayout;
    private LinearLayout cardLayout;
    private LinearLayout walletdetailLayout;
    private LinearLayout netbankPopularMainLayout;
    private ImageView abhicashAmountImage1;
    public ABPaymentCardType selectedCardType3;

    @Override
    public void onCreate(Bundle bundle) {
        // super.onCreate and setContentView must run first, because every findViewById below reads
        // the layout inflated here.
        super.onCreate(bundle);
        setContentView(R.layout.fragment_abpayment_new1);
        context = getApplicationContext();
        calendar = Calendar.getInstance();
        countB = calendar.get(Calendar.YEAR);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        invalidateOptionsMenu();
        // analytics must be set before refreshUser and before any of the typeface calls below, all
        // of which go through it.
        analytics = AppHelper.getInstance();
        operatorDiscount = 0f;
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(analytics.createRegularSpannable(getString(R.string.payment_title)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        // Defaults so later code finds non-null objects when the bundle lacks an entry; values
        // read from the bundle replace them.
        serviceDetails = new ABServiceDetails();
        passengers = new ArrayList<>();
        seatList = new ArrayList<>();
        cashCards = new ArrayList<>();
        wallets = new ArrayList<>();
        creditCards = new ArrayList<>();
        debitCards = new ArrayList<>();
        // Chained assignment: netBankingTypes and netBankingBanks are one list, so filling
        // netBankingBanks in loadPaymentTypes also fills netBankingTypes.
        netBankingTypes = netBankingBanks = new ArrayList<>();
        popularNetBanks = new ArrayList<>();
        allCardTypes = new ArrayList<>();
        cardTypesM = new ArrayList<>();
        // Every trip value below comes from this bundle; without it the summary and request code
        // later has no search data to read.
        savedState = getIntent().getBundleExtra("searchInfo");
        if (savedState != null) {
            searchData = (ABSearchData) savedState.getSerializable("Search");
            serviceDetails = (ABServiceDetails) savedState.getSerializable("Service");
            initialFlags = (ABInitialFlagsModel) savedState.getSerializable("InitialFlags");
            seatListResponse = (ABSeatListResponse) savedState.getSerializable("ServiceDetails");
            // Unchecked casts: the bundle must carry an ArrayList of seat strings and an ArrayList
            // of ABPassengerInfo under these keys.
            seatList = (ArrayList<String>) savedState.getSerializable("SeatList");
            passengers = (ArrayList<ABPassengerInfo>) savedState.getSerializable("PassengerDetailsList");
            fare = savedState.getString("fare");
            tag = savedState.getString("tag");
            completeBaseFare = savedState.getString("completebasefare");
            // couponAmount is read from the "ServiceTax" key. It is the amount subtracted from
            // fare to get baseFareExcludingTax below.
            couponAmount = savedState.getString("ServiceTax");
            // The "operator_discount" string is parsed with no fallback, so the bundle has to
            // carry a number under that key.
            operatorDiscount = Float.parseFloat(savedState.getString("operator_discount"));
            selectedCardType3 = (ABPaymentCardType) savedState.getSerializable("selectedBank");
            infoOverlayResponse = (ABInfoOverlayResponse) savedState.getSerializable("abInfoOverlayResponse");
        }
        // The user is loaded before the balance request below decides whether to run.
        refreshUser();
        // yearList runs from the current year up to 35 years later, 36 entries in all, each as
        // plain text.
        monthList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.month_list_numbers)));
        yearList = new ArrayList<>();
        for (int i = countB; i <= countB + 35; i++) {
            yearList.add(String.valueOf(i));
        }
        // Both pickers share one row layout; showOptionsDialog attaches one adapter or the other
        // depending on its title.
        monthAdapter = new ArrayAdapter<>(context, R.layout.row_monthlist, R.id.monthTextView, monthList);
        yearAdapter = new ArrayAdapter<>(context, R.layout.row_monthlist, R.id.monthTextView, yearList);
        analytics.trackScreen("Payment Details Screen");
        // Button of the confirm panel shown when the eligible balance covers the whole fare; it
        // opens a confirmation before paying from the wallet alone.
        payButton = (Button) findViewById(R.id.paynowButton);
        debitpaynowButton = (Button) findViewById(R.id.debitpaynowButton);
        creditpaynowButton = (Button) findViewById(R.id.creditpaynowButton);
        netbankpaynowButton = (Button) findViewById(R.id.netbankpaynowButton);
        cashcardpaynowButton = (Button) findViewById(R.id.cashcardpaynowButton);
        walletpaynowButton = (Button) findViewById(R.id.walletpaynowButton);
        detailMainLayout = (RelativeLayout) findViewById(R.id.detailMainLayout);
        scrollLayout = (ScrollView) findViewById(R.id.scrollLayout);
        detailsText = (TextView) findViewById(R.id.detailsTextView);
        arrowIcon = (ImageView) findViewById(R.id.downarrowImageView);
        reviewDetailsText = (TextView) findViewById(R.id.review_detailsTextView);
        // Two names for one layout: the detail toggle reads the lowercase name, updateFareDisplay
        // and collapseDetails the other.
        paymentCompleteDetailLayout = paymentcompleteDetailLayout = (LinearLayout) findViewById(R.id.paymentcompleteDetailLayout);
        // confirmLayout is the panel that updateFareDisplay shows when the eligible wallet amount
        // covers the fare.
        confirmLayout = (RelativeLayout) findViewById(R.id.sufficientWalletLayout);
        detailLayout = (LinearLayout) findViewById(R.id.detailLayout);
        mainDetailsLayout = (LinearLayout) findViewById(R.id.mainDetailsLayout);
        footerLayout = (LinearLayout) findViewById(R.id.footerLayout);
        cashCardSection = (LinearLayout) findViewById(R.id.layout4);
        sufficientWalletAmountText = (TextView) findViewById(R.id.sufficientWalletAmountTextView);
        enjoyTripText = (TextView) findViewById(R.id.enjoyTripTextView);
        fromTitleText = (TextView) findViewById(R.id.fromtitleTextView);
        fromText = (TextView) findViewById(R.id.fromTextView);
        destinationText = (TextView) findViewById(R.id.toTextView);
        toTitleText = (TextView) findViewById(R.id.toTitleTextView);
        boardingPointTitleText = (TextView) findViewById(R.id.boardingpointtitleTextView);
        boardingPointText = (TextView) findViewById(R.id.boardingpointTextView);
        timeTitleText = (TextView) findViewById(R.id.timeTitleTextView);
        dateTimeText = (TextView) findViewById(R.id.timeTextView);
        travelsTitleText = (TextView) findViewById(R.id.travelstitleTextView);
        operatorText = (TextView) findViewById(R.id.travelTextView);
        busTypeTitleText = (TextView) findViewById(R.id.bustypeTitleTextView);
        busTypeText = (TextView) findViewById(R.id.bustypeTextView);
        insuranceTitleText = (TextView) findViewById(R.id.insurancetitleTextView);
        insuranceText = (TextView) findViewById(R.id.insuranceTextView);
        operatorDiscountLayout = (LinearLayout) findViewById(R.id.operatordiscountLayout);
        TextView operatorDiscountTitleText = (TextView) findViewById(R.id.operatordiscountTitleTextView);
        operatorDiscountText = (TextView) findViewById(R.id.operatordiscountTextView);
        otherDiscountsTitleText = (TextView) findViewById(R.id.otherdiscountsTitleTextView);
        discountView = (TextView) findViewById(R.id.otherdiscountTextView);
        walletTitleText = (TextView) findViewById(R.id.walletTitleTextView);
        // baseFareLabelView and walletAmountText are the same TextView, so text written through
        // either name replaces the other.
        baseFareLabelView = walletAmountText = (TextView) findViewById(R.id.walletamountTextView);
        // fareLabelText and ticketFareTitleText are one view; bindSummary writes the seat count
        // into it.
        fareLabelText = ticketFareTitleText = (TextView) findViewById(R.id.ticketfareTitleTextView);
        fareAmountText = (TextView) findViewById(R.id.ticketfareTextView);
        seatSelectionTitleText = (TextView) findViewById(R.id.seatselectiontitleTextView);
        seatCountText = (TextView) findViewById(R.id.seatselectionTextView);
        serviceTaxTitleText = (TextView) findViewById(R.id.servicetaxtitleTextView);
        couponAmountView = (TextView) findViewById(R.id.servicetaxamountTextView);
        netPayTitleText = (TextView) findViewById(R.id.netpayTitleTextView);
        // fareView and netPayText are one view, the net payable line in the trip summary.
        fareView = netPayText = (TextView) findViewById(R.id.netpayTextView);
        abhicashLayout = (RelativeLayout) findViewById(R.id.abhicashLayout);
        abhicashInfoPopupLayout = (RelativeLayout) findViewById(R.id.abhicashLayout_info_popup);
        abhicashInfoLayout = (RelativeLayout) findViewById(R.id.abhicashInfoLayout);
        abhicashCheckedLayout = (RelativeLayout) findViewById(R.id.abhicashCheckedLayout);
        promoCheckbox = (ImageView) findViewById(R.id.useabhicashChechImageView);//imageview
        useAbhicashCheckNewImage = (ImageView) findViewById(R.id.useabhicashChechImageView_new);//imageview
        abhicashAmountImage = (ImageView) findViewById(R.id.abhicashamountimageview);//amount show
        abhicashAmountImage1 = (ImageView) findViewById(R.id.abhicashamountimageview1);
        abhicashAmountText = (TextView) findViewById(R.id.abhicashamountTextview);//amount show
        useAbhicashText = (TextView) findViewById(R.id.useabhicashTextView);//use abhicash
        useAbhicashNewText = (TextView) findViewById(R.id.useabhicashTextViewnew);//use abhicash new
        netPayableText = (TextView) findViewById(R.id.netpayableTextView); //Net Payable
        // fareSummaryView and netPayableAmountText are one view, the net payable amount beside the
        // wallet box.
        fareSummaryView = netPayableAmountText = (TextView) findViewById(R.id.netpayableamountTextview);//net payable amount
        mainAbhicashLayout = (RelativeLayout) findViewById(R.id.mainabhicashLayout);
        mainAbhicashAmountText = (TextView) findViewById(R.id.mainabhicashamountTextview);
        mainUseAbhicashText = (TextView) findViewById(R.id.mainuseabhicashTextView);
        ticketFareDetailText = (TextView) findViewById(R.id.ticketfaredetailTextView);
        ticketFareDetailTitleText = (TextView) findViewById(R.id.ticketfaredetailTitleTextview);
        // deductionView shows the wallet deduction; refreshAmounts writes it first and
        // updateFareDisplay overwrites it.
        deductionView = (TextView) findViewById(R.id.walletdeductionTextView);
        abhicashAmountNewText = (TextView) findViewById(R.id.abhicashamountTextview_new);
        walletDeductionTitleText = (TextView) findViewById(R.id.walletdeductionTitleTextView);
        abhicashBalanceText = (TextView) findViewById(R.id.abhicashbalanceTextView);
        abhicashBalanceTitleText = (TextView) findViewById(R.id.abhicashbalanceTitleTextView);
        cashBalanceText = (TextView) findViewById(R.id.cash_balance_textview);
        yourAbhicashBalanceTitleText = (TextView) findViewById(R.id.yourabhicashbalanceTitleTextView);
        abhicashUserLayout = (LinearLayout) findViewById(R.id.abhicashUserLayout);
        // These wallet section views carry two names each: upiExpandedLayout is the wallet detail,
        // otherCardsContainer the wallet grid container, rootContainer the collapsed wallet row
        // and upiSection the expanded wallet header. updateSectionVisibility drives all of them
        // from walletSelected, and initLayoutMetrics measures rootContainer.
        upiExpandedLayout = walletdetailLayout = (LinearLayout) findViewById(R.id.walletdetailLayout);
        otherCardsContainer = walletmainLayout = (LinearLayout) findViewById(R.id.walletmainLayout);
        netBankPopularMainLayout = netbankPopularMainLayout = (LinearLayout) findViewById(R.id.netbankPopularMainLayout);
        rootContainer = walletLayout = (LinearLayout) findViewById(R.id.walletLayout);
        upiSection = wallet2Layout = (RelativeLayout) findViewById(R.id.wallet2Layout);
        // Credit card section: cardFormLayout is the form, cardSection the expanded header and
        // cardCollapsedLayout the collapsed row, all switched by cardSelected.
        cardFormLayout = creditdetailLayout = (LinearLayout) findViewById(R.id.creditdetailLayout);
        cardSection = (RelativeLayout) findViewById(R.id.credit2Layout);
        cardCollapsedLayout = creditLayout = (LinearLayout) findViewById(R.id.creditLayout);
        debitDetailLayout = (LinearLayout) findViewById(R.id.debitdetailLayout);
        debit2Layout = (RelativeLayout) findViewById(R.id.debit2Layout);
        debitLayout = (LinearLayout) findViewById(R.id.debitLayout);
        // bankNameText shows either the chosen bank or the selectBank_prompt text;
        // payWithNetBanking compares it with that prompt to detect a missing choice.
        bankNameText = selectBankText = (TextView) findViewById(R.id.selectBankTextView);
        // Net banking section: collapsed row, expanded header, bank picker row and detail layout,
        // switched by bankExpanded.
        bankCollapsedLayout = netbankingLayout = (LinearLayout) findViewById(R.id.netbankingLayout);
        bankSection = (RelativeLayout) findViewById(R.id.netbanking2Layout);
        selectNetBankingLayout = (RelativeLayout) findViewById(R.id.selectnetbankingdLayout);
        bankExpandedLayout = netbankingDetailLayout = (LinearLayout) findViewById(R.id.netbankingdetailLayout);
        // Cash card section layouts switched by cashCardSelected; cardListLayout is the container
        // that populateCards fills with tiles.
        cashCardLayout = cashcardLayout = (LinearLayout) findViewById(R.id.cashcardLayout);
        cashCard2Layout = (RelativeLayout) findViewById(R.id.cashcard2Layout);
        cashCardDetailLayout = (LinearLayout) findViewById(R.id.cashcarddetailLayout);
        cardListLayout = cardLayout = (LinearLayout) findViewById(R.id.cashcardMainLayout);
        paymentTitleText = (TextView) findViewById(R.id.paymentTitleTextView);
        creditText = (TextView) findViewById(R.id.creditTextView);
        creditCardTypeText = (TextView) findViewById(R.id.creditcardtypeTextView);
        credit2Text = (TextView) findViewById(R.id.credit2TextView);
        creditCardType2Text = (TextView) findViewById(R.id.creditcardtype2TextView);
        debit2Text = (TextView) findViewById(R.id.debit2TextView);
        debitCardType2Text = (TextView) findViewById(R.id.debitcardtype2TextView);
        debitText = (TextView) findViewById(R.id.debitTextView);
        debitCardTypeText = (TextView) findViewById(R.id.debitcardtypeTextView);
        netBankingText = (TextView) findViewById(R.id.netbankingTextView);
        allMajorBankText = (TextView) findViewById(R.id.allmajorbankTextView);
        netBanking2Text = (TextView) findViewById(R.id.netbanking2TextView);
        allMajorBank2Text = (TextView) findViewById(R.id.allmajorbank2TextView);
        cashCardText = (TextView) findViewById(R.id.cashcardTextView);
        cashCardSummary = (TextView) findViewById(R.id.cashcardTypeTextView);
        cashCard2Text = (TextView) findViewById(R.id.cashcard2TextView);
        cashCardSummaryAlt = (TextView) findViewById(R.id.cashcardType2TextView);
        walletTitleText = (TextView) findViewById(R.id.walletTitleTextView);
        walletSummary = (TextView) findViewById(R.id.walletTextView);
        wallet2TitleText = (TextView) findViewById(R.id.walletTitle2TextView);
        wallet2Text = (TextView) findViewById(R.id.wallet2TextView);
        walletArrowImage = (ImageView) findViewById(R.id.walletarrowImageView);
        bankArrow = (ImageView) findViewById(R.id.netarrowImageView);
        cashArrowImage = (ImageView) findViewById(R.id.casharrowImageView);
        debitArrowImage = (ImageView) findViewById(R.id.debitarrowImageView);
        // Credit card form fields and their input layouts; cardNumber2 and cardNumberInput are the
        // same card number field.
        cardExpiryYear = (EditText) findViewById(R.id.creditexpiryyearEditText);
        cardNumber2 = cardNumberInput = (EditText) findViewById(R.id.creditcardnoEditText);
        cardHolder = (EditText) findViewById(R.id.creditcardnameEditText);
        cardCvv = (EditText) findViewById(R.id.creditcvvEditText);
        cardExpiryMonth = (EditText) findViewById(R.id.creditexpirymonthEditText);
        cardNumberLayout = (TextInputLayout) findViewById(R.id.creditcardNoTextInputLayout);
        cardHolderLayout = (TextInputLayout) findViewById(R.id.creditcardNameTextInputLayout);
        cardCvvLayout = (TextInputLayout) findViewById(R.id.creditcvvTextInputLayout);
        cardExpiryMonthLayout = (TextInputLayout) findViewById(R.id.creditexpiryMonthTextInputLayout);
        cardExpiryYearLayout = (TextInputLayout) findViewById(R.id.creditexpiryYearTextInputLayout);
        // Both names refer to the debit expiry year field, going by its id: the year picker click
        // is attached through debitExpiryMonth, and validation and clearing use
        // debitExpiryYearEdit.
        debitExpiryYearEdit = debitExpiryMonth = (EditText) findViewById(R.id.debitexpiryyearEditText);
        cardNumberField = (EditText) findViewById(R.id.debitcardnoEditText);
        cardNameField = (EditText) findViewById(R.id.debitcardnameEditText);
        cvvField = (EditText) findViewById(R.id.debitcvvEditText);
        // The debit expiry month field under two names, expiryMonthField for validation and
        // addressField for the picker and clearing.
        expiryMonthField = addressField = (EditText) findViewById(R.id.debitexpirymonthEditText);
        // Debit card input layouts whose errors updateSectionVisibility clears when the debit
        // section closes.
        debitCardNoLayout = (TextInputLayout) findViewById(R.id.debitcardNoTextInputLayout);
        debitCardNameLayout = (TextInputLayout) findViewById(R.id.debitcardNameTextInputLayout);
        debitCvvLayout = (TextInputLayout) findViewById(R.id.debitcvvTextInputLayout);
        debitExpiryMonthLayout = (TextInputLayout) findViewById(R.id.debitexpiryMonthTextInputLayout);
        debitExpiryYearLayout = (TextInputLayout) findViewById(R.id.debitexpiryYearTextInputLayout);
        upizapayButton = (Button) findViewById(R.id.upipaynowButton);
        // offersContainer receives one inflated row per special offer type in loadPaymentTypes,
        // starting empty and hidden.
        offersContainer = offerscompleteDetailsectionsLayout = (LinearLayout) findViewById(R.id.offerscompleteDetailsectionsLayout);
        // UPI views: cashCardInput is the UPI address field, cashCardContent the UPI detail,
        // cashCardPrompt the collapsed UPI row and upiDescLayout the description lines;
        // updateSectionVisibility switches them with upiSelected.
        cashCardInput = upiEditText = (EditText) findViewById(R.id.upiEditText);
        cashCardContent = upiCashcard = (LinearLayout) findViewById(R.id.upidetailLayout);
        upiSplitLayout = (RelativeLayout) findViewById(R.id.upi2Layout);
        cashCardPrompt = upiLayout = (LinearLayout) findViewById(R.id.upiLayout);
        upiDescLayout = upiCashcard2 = (LinearLayout) findViewById(R.id.upidescCompleteLayout);
        upiTextView2 = (TextView) findViewById(R.id.upiTextView);
        // offerTagLine, offerTitle and offerTagLineAlt are texts of the UPI section, filled by
        // loadPaymentTypes from the first UPI payment type.
        offerTagLine = upiTitle3 = (TextView) findViewById(R.id.upisubTextView);
        offerTitle = upidescTitleTextView = (TextView) findViewById(R.id.upidesc_TitleTextView);
        upisubTextView2 = (TextView) findViewById(R.id.upi2TextView);
        offerTagLineAlt = upiSubTitle3 = (TextView) findViewById(R.id.upisub2TextView);
        upiEditText.setTypeface(analytics.getLightTypeface());
        creditText.setTypeface(analytics.getLightTypeface());
        creditCardTypeText.setTypeface(analytics.getLightTypeface());
        upiTextView2.setTypeface(analytics.getLightTypeface());
        upiTitle3.setTypeface(analytics.getLightTypeface());
        upidescTitleTextView.setTypeface(analytics.getRegularTypeface());
        upisubTextView2.setTypeface(analytics.getLightTypeface());
        upiSubTitle3.setTypeface(analytics.getLightTypeface());
        // The UPI description and the offers start hidden; loadPaymentTypes shows them when it has
        // content for them.
        upiCashcard2.setVisibility(View.GONE);
        upidescTitleTextView.setVisibility(View.GONE);
        offerscompleteDetailsectionsLayout.removeAllViews();
        offerscompleteDetailsectionsLayout.setVisibility(View.GONE);
        sufficientWalletAmountText.setTypeface(analytics.getRegularTypeface());
        enjoyTripText.setTypeface(analytics.getRegularTypeface());
        yourAbhicashBalanceTitleText.setTypeface(analytics.getLightTypeface());
        cashBalanceText.setTypeface(analytics.getLightTypeface());
        detailsText.setTypeface(analytics.getRegularTypeface());
        fromTitleText.setTypeface(analytics.getLightTypeface());
        fromText.setTypeface(analytics.getLightTypeface());
        destinationText.setTypeface(analytics.getLightTypeface());
        toTitleText.setTypeface(analytics.getLightTypeface());
        boardingPointTitleText.setTypeface(analytics.getLightTypeface());
        boardingPointText.setTypeface(analytics.getLightTypeface());
        timeTitleText.setTypeface(analytics.getLightTypeface());
        dateTimeText.setTypeface(analytics.getLightTypeface());
        travelsTitleText.setTypeface(analytics.getLightTypeface());
        operatorText.setTypeface(analytics.getLightTypeface());
        busTypeTitleText.setTypeface(analytics.getLightTypeface());
        busTypeText.setTypeface(analytics.getLightTypeface());
        insuranceTitleText.setTypeface(analytics.getLightTypeface());
        insuranceText.setTypeface(analytics.getLightTypeface());
        otherDiscountsTitleText.setTypeface(analytics.getLightTypeface());
        discountView.setTypeface(analytics.getLightTypeface());
        operatorDiscountTitleText.setTypeface(analytics.getLightTypeface());
        operatorDiscountText.setTypeface(analytics.getLightTypeface());
        walletTitleText.setTypeface(analytics.getLightTypeface());
        walletAmountText.setTypeface(analytics.getLightTypeface());
        serviceTaxTitleText.setTypeface(analytics.getLightTypeface());
        couponAmountView.setTypeface(analytics.getLightTypeface());
        ticketFareTitleText.setTypeface(analytics.getLightTypeface());
        fareAmountText.setTypeface(analytics.getLightTypeface());
        seatSelectionTitleText.setTypeface(analytics.getLightTypeface());
        seatCountText.setTypeface(analytics.getLightTypeface());
        netPayTitleText.setTypeface(analytics.getLightTypeface());
        netPayText.setTypeface(analytics.getLightTypeface());
        abhicashAmountText.setTypeface(analytics.getRegularTypeface());
        abhicashAmountNewText.setTypeface(analytics.getRegularTypeface());
        useAbhicashText.setTypeface(analytics.getRegularTypeface());
        useAbhicashNewText.setTypeface(analytics.getRegularTypeface());
        mainAbhicashAmountText.setTypeface(analytics.getRegularTypeface());
        mainUseAbhicashText.setTypeface(analytics.getRegularTypeface());
        netPayableText.setTypeface(analytics.getRegularTypeface());
        netPayableAmountText.setTypeface(analytics.getRegularTypeface());
        ticketFareDetailText.setTypeface(analytics.getLightTypeface());
        ticketFareDetailTitleText.setTypeface(analytics.getLightTypeface());
        deductionView.setTypeface(analytics.getLightTypeface());
        walletDeductionTitleText.setTypeface(analytics.getLightTypeface());
        abhicashBalanceText.setTypeface(analytics.getLightTypeface());
        abhicashBalanceTitleText.setTypeface(analytics.getLightTypeface());
        selectBankText.setTypeface(analytics.getLightTypeface());
        paymentTitleText.setTypeface(analytics.getRegularTypeface());
        creditText.setTypeface(analytics.getLightTypeface());
        creditCardTypeText.setTypeface(analytics.getLightTypeface());
        credit2Text.setTypeface(analytics.getRegularTypeface());
        creditCardType2Text.setTypeface(analytics.getRegularTypeface());
        debit2Text.setTypeface(analytics.getRegularTypeface());
        debitCardType2Text.setTypeface(analytics.getRegularTypeface());
        debitText.setTypeface(analytics.getLightTypeface());
        debitCardTypeText.setTypeface(analytics.getLightTypeface());
        netBankingText.setTypeface(analytics.getLightTypeface());
        allMajorBankText.setTypeface(analytics.getLightTypeface());
        netBanking2Text.setTypeface(analytics.getLightTypeface());
        allMajorBank2Text.setTypeface(analytics.getLightTypeface());
        cashCardText.setTypeface(analytics.getLightTypeface());
        cashCardSummary.setTypeface(analytics.getLightTypeface());
        cashCard2Text.setTypeface(analytics.getLightTypeface());
        cashCardSummaryAlt.setTypeface(analytics.getLightTypeface());
        walletTitleText.setTypeface(analytics.getLightTypeface());
        walletSummary.setTypeface(analytics.getLightTypeface());
        wallet2TitleText.setTypeface(analytics.getLightTypeface());
        wallet2Text.setTypeface(analytics.getLightTypeface());
        cardExpiryYear.setTypeface(analytics.getPrimaryTypeface());
        cardHolder.setTypeface(analytics.getPrimaryTypeface());
        cardCvv.setTypeface(analytics.getPrimaryTypeface());
        cardNumber2.setTypeface(analytics.getPrimaryTypeface());
        cardExpiryMonth.setTypeface(analytics.getPrimaryTypeface());
        cardNumberLayout.setTypeface(analytics.getLightTypeface());
        cardHolderLayout.setTypeface(analytics.getLightTypeface());
        cardCvvLayout.setTypeface(analytics.getLightTypeface());
        cardExpiryMonthLayout.setTypeface(analytics.getLightTypeface());
        cardExpiryYearLayout.setTypeface(analytics.getLightTypeface());
        debitExpiryMonth.setTypeface(analytics.getPrimaryTypeface());
        cardNumberField.setTypeface(analytics.getPrimaryTypeface());
        cardNameField.setTypeface(analytics.getPrimaryTypeface());
        cvvField.setTypeface(analytics.getPrimaryTypeface());
        addressField.setTypeface(analytics.getPrimaryTypeface());
        debitCardNoLayout.setTypeface(analytics.getLightTypeface());
        debitCardNameLayout.setTypeface(analytics.getLightTypeface());
        debitCvvLayout.setTypeface(analytics.getLightTypeface());
        debitExpiryMonthLayout.setTypeface(analytics.getLightTypeface());
        debitExpiryYearLayout.setTypeface(analytics.getLightTypeface());
        infoLayout = (RelativeLayout) findViewById(R.id.termsConditions_titleLayout);
        termsDeatilLayout = (LinearLayout) findViewById(R.id.termsConditions_deatilLayout);
        detailTermsConditionsLayout = (RelativeLayout) findViewById(R.id.detail_termsConditionsLayout);
        infoListLayout = (LinearLayout) findViewById(R.id.info_listLayout);
        infoHeaderText = (TextView) findViewById(R.id.terms_titleTextview);
        infoDescText = (TextView) findViewById(R.id.termsDescTextView);
        detailTermsTitleText = (TextView) findViewById(R.id.detail_terms_titleTextview);
        upArrowImage = (ImageView) findViewById(R.id.uparrowImageview);
        infoHeaderText.setTypeface(analytics.getRegularTypeface());
        infoDescText.setTypeface(analytics.getRegularTypeface());
        detailTermsTitleText.setTypeface(analytics.getRegularTypeface());
        // The info panel is hidden first, and showInfoOverlay makes it visible again only when the
        // bundle carried overlay data.
        infoLayout.setVisibility(View.GONE);
        showInfoOverlay();
        // DecimalFormat uses the size of the last group, so this pattern groups by three digits
        // and keeps at most two decimals: 1234567.5 formats as "1,234,567.5" and 1500.50 as
        // "1,500.5".
        amountFormat = new DecimalFormat("##,##,##,###.##");
        // The wallet user panel starts hidden and the layout4 section visible;
        // updateSectionVisibility later hides layout4 unless the UPI section is open.
        abhicashUserLayout.setVisibility(View.GONE);
        cashCardSection.setVisibility(View.VISIBLE);
        // This runs only when both values came in the bundle. With fare "500" and couponAmount
        // "25", baseFareExcludingTax is 475.0. A non-numeric value throws here, outside any try.
        if (couponAmount != null && fare != null) {
            baseFareExcludingTax = (Float.parseFloat(fare) - Float.parseFloat(couponAmount));
        }
        // Operator discount line: a nonzero value shows as a minus amount with two decimals, so 25
        // shows "- " plus the rupeestring prefix and "25.00". At zero the samplebasefare text is
        // shown, and the line is hidden only for services whose getIsRTC matches R.string.isRTC. A
        // null getIsRTC throws into the catch and leaves the line as laid out.
        try {
            if (operatorDiscount != 0) {
                operatorDiscountText.setText("- " + getString(R.string.rupeestring) + String.format("%.2f", Float.parseFloat(String.valueOf(operatorDiscount))));
                operatorDiscountLayout.setVisibility(View.VISIBLE);
            } else {
                if (operatorDiscount == 0 && serviceDetails.getIsRTC().equalsIgnoreCase(getString(R.string.isRTC))) {
                    operatorDiscountText.setText("- " + getString(R.string.samplebasefare));
                    operatorDiscountLayout.setVisibility(View.GONE);
                } else {
                    operatorDiscountText.setText("- " + getString(R.string.samplebasefare));
                    operatorDiscountLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only a signed-in user gets a balance query. Every other path sets the wallet amounts to
        // zero and calls bindSummary at once, so in the normal flow the summary is built in
        // exactly one place, here or in a balance callback.
        try {
            if (user != null) {
                abhicashUserLayout.setVisibility(View.GONE);
                walletBalanceRequest = new ABRequest();
                walletBalanceRequest.setKey(user.getKey());
                walletBalanceRequest.setMethod("getwalletbalance");
                // completeBaseFare, the service key, the seat numbers and the fare together
                // describe the booking the balance is asked about.
                walletBalanceRequest.setTotalAmt(String.valueOf(completeBaseFare));
                walletBalanceRequest.setServiceId(serviceDetails.getServiceKey());
                selectedSeats = new StringBuilder();
                // Seats are joined only when there is one passenger per seat; otherwise the seat
                // list in the balance request stays empty.
                if (passengers.size() == seatList.size()) {
                    for (int i = 0; i < seatList.size(); i++) {
                        // Spaces and square brackets are stripped before splitting, so a seat
                        // string "[12, L, 3]" becomes "12,L,3" and field 0, "12", is the seat
                        // number; a comma follows every seat but the last.
                        seatData = Arrays.asList(seatList.get(i).replaceAll("\\ |\\[|\\]", "").split(","));
                        selectedSeats.append(seatData.get(0));
                        if (i != (seatList.size() - 1)) {
                            selectedSeats.append(",");
                        }
                    }
                }
                walletBalanceRequest.setSeatsSelected(selectedSeats.toString());
                walletBalanceRequest.setTicketFare(fare);
                // With a connection the answer arrives later in onSuccess(ABLoginResponse) or
                // onFailure4, both of which call bindSummary and then hideProgress, closing the
                // progress shown here.
                if (analytics.isNetworkAvailable()) {
                    showProgress();
                    ABConnectionManager.getInstance(this).getAbhicashBalance(walletBalanceRequest, this);
                } else {
                    // Offline: no balance can be known, so all wallet amounts are zero and the
                    // summary is built straight away.
                    walletBalance = 0.0f;
                    amountO = 0.0f;
                    amountN = 0.0f;
                    bindSummary();
                }
            } else {
                walletBalance = 0.0f;
                amountO = 0.0f;
                amountN = 0.0f;
                bindSummary();
            }
        } catch (Exception e) {
            // Any exception while building the query, such as a null field in serviceDetails,
            // falls back to the same zero-balance summary.
            walletBalance = 0.0f;
            amountO = 0.0f;
            amountN = 0.0f;
            bindSummary();
        }

        abhicashInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // This icon is visible only when the balance response marks promotions as enabled; a tap
        // opens the balance breakdown dialog.
        abhicashAmountImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAbhicashDialog();
            }
        });
        // The info panel toggles exist only when overlay data came in. Tapping the header shows
        // the detail and records infoOverlayViewed for tracking; tapping the detail title
        // collapses it back to the header.
        if (infoOverlayResponse != null) {
            infoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    infoOverlayViewed = true;
                    termsDeatilLayout.setVisibility(View.VISIBLE);
                    infoLayout.setVisibility(View.GONE);
                }
            });
            detailTermsConditionsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    termsDeatilLayout.setVisibility(View.GONE);
                    infoLayout.setVisibility(View.VISIBLE);
                }
            });
        }

        // Toggles the journey details block and records journeyDetailsViewed for tracking. The
        // info header is shown afterwards only when overlay data exists and the screen is in its
        // normal state, payment options visible and the wallet-only confirm panel hidden;
        // otherwise both info views are hidden.
        detailMainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                journeyDetailsViewed = true;
                if (detailsExpanded) {
                    detailLayout.setVisibility(View.GONE);
                    arrowIcon.setImageResource(R.drawable.payment_downarrow);
                    detailMainLayout.setBackgroundResource(R.color.white);
                    detailsExpanded = false;
                    reviewDetailsText.setVisibility(View.VISIBLE);
                } else {
                    detailLayout.setVisibility(View.VISIBLE);
                    arrowIcon.setImageResource(R.drawable.payment_uparrow);
                    detailMainLayout.setBackgroundResource(R.color.listcolor);
                    detailsExpanded = true;
                    reviewDetailsText.setVisibility(View.GONE);
                }
                if (infoOverlayResponse != null) {
                    if (confirmLayout.getVisibility() == View.GONE && paymentcompleteDetailLayout.getVisibility() == View.VISIBLE) {
                        infoLayout.setVisibility(View.VISIBLE);
                        termsDeatilLayout.setVisibility(View.GONE);
                    } else {
                        infoLayout.setVisibility(View.GONE);
                        termsDeatilLayout.setVisibility(View.GONE);
                    }
                } else {
                    infoLayout.setVisibility(View.GONE);
                    termsDeatilLayout.setVisibility(View.GONE);
                }
            }
        });
        // Flips walletChecked and both checkbox images together, then updateFareDisplay recomputes
        // the wallet split, the net payable and which panels show.
        abhicashLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (walletChecked) {
                    promoCheckbox.setImageResource(R.drawable.ic_checkbox);
                    useAbhicashCheckNewImage.setImageResource(R.drawable.ic_checkbox);
                    walletChecked = false;
                } else {
                    promoCheckbox.setImageResource(R.drawable.ic_checkboxselected);
                    useAbhicashCheckNewImage.setImageResource(R.drawable.ic_checkboxselected);
                    walletChecked = true;
                }
                updateFareDisplay();
            }
        });
        // Same toggle as abhicashLayout for the second wallet row, so the two rows always stay in
        // step.
        abhicashCheckedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (walletChecked) {
                    useAbhicashCheckNewImage.setImageResource(R.drawable.ic_checkbox);
                    promoCheckbox.setImageResource(R.drawable.ic_checkbox);
                    walletChecked = false;
                } else {
                    useAbhicashCheckNewImage.setImageResource(R.drawable.ic_checkboxselected);
                    promoCheckbox.setImageResource(R.drawable.ic_checkboxselected);
                    walletChecked = true;
                }
                updateFareDisplay();
            }
        });
        // Each payment section has two tappable views, the collapsed row and the expanded header,
        // and either one flips that section's flag. All other section flags, including the offer
        // flag, are cleared, so at most one section is open, and updateSectionVisibility redraws
        // every section from the flags.
        cardSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cardSelected) {
                    cardSelected = false;
                } else {
                    cardSelected = true;
                }
                debitSelected = false;
                upiSelected = false;
                cashCardSelected = false;
                bankExpanded = false;
                walletSelected = false;
                cardSelected2 = false;
                updateSectionVisibility();
            }
        });
        // Collapsed credit card row, the same toggle as the expanded header.
        creditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cardSelected) {
                    cardSelected = false;
                } else {
                    cardSelected = true;
                }
                debitSelected = false;
                upiSelected = false;
                cashCardSelected = false;
                bankExpanded = false;
                walletSelected = false;
                cardSelected2 = false;
                updateSectionVisibility();
            }
        });
        // Debit card header and row toggle debitSelected the same way.
        debit2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (debitSelected) {
                    debitSelected = false;
                } else {
                    debitSelected = true;
                }
                cardSelected = false;
                upiSelected = false;
                cashCardSelected = false;
                bankExpanded = false;
                walletSelected = false;
                cardSelected2 = false;
                updateSectionVisibility();
            }
        });
        debitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (debitSelected) {
                    debitSelected = false;
                } else {
                    debitSelected = true;
                }
                cardSelected = false;
                upiSelected = false;
                cashCardSelected = false;
                bankExpanded = false;
                walletSelected = false;
                cardSelected2 = false;
                updateSectionVisibility();
            }
        });
        // UPI header and row toggle upiSelected; the open UPI section is cashCardContent with the
        // layout4 section.
        upiSplitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (upiSelected) {
                    upiSelected = false;
                } else {
                    upiSelected = true;
                }
                cardSelected = false;
                debitSelected = false;
                cashCardSelected = false;
                bankExpanded = false;
                walletSelected = false;
                cardSelected2 = false;
                updateSectionVisibility();
            }
        });
        upiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (upiSelected) {
                    upiSelected = false;
                } else {
                    upiSelected = true;
                }
                cardSelected = false;
                debitSelected = false;
                cashCardSelected = false;
                bankExpanded = false;
                walletSelected = false;
                cardSelected2 = false;
                updateSectionVisibility();
            }
        });
        // Net banking row and header toggle bankExpanded, which also decides whether a bank picked
        // elsewhere is applied in onActivityResult.
        netbankingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bankExpanded) {
                    bankExpanded = false;
                } else {
                    bankExpanded = true;
                }
                cashCardSelected = false;
                upiSelected = false;
                cardSelected = false;
                debitSelected = false;
                walletSelected = false;
                cardSelected2 = false;
                updateSectionVisibility();
            }
        });
        bankSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bankExpanded) {
                    bankExpanded = false;
                } else {
                    bankExpanded = true;
                }
                cashCardSelected = false;
                upiSelected = false;
                cardSelected = false;
                debitSelected = false;
                walletSelected = false;
                cardSelected2 = false;
                updateSectionVisibility();
            }
        });
        // Cash card row and header toggle cashCardSelected.
        cashcardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cashCardSelected) {
                    cashCardSelected = false;
                } else {
                    cashCardSelected = true;
                }
                cardSelected = false;
                upiSelected = false;
                debitSelected = false;
                bankExpanded = false;
                walletSelected = false;
                cardSelected2 = false;
                updateSectionVisibility();
            }
        });
        cashCard2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cashCardSelected) {
                    cashCardSelected = false;
                } else {
                    cashCardSelected = true;
                }
                cardSelected = false;
                upiSelected = false;
                debitSelected = false;
                bankExpanded = false;
                walletSelected = false;
                cardSelected2 = false;
                updateSectionVisibility();
            }
        });
        // Wallet type row and header toggle walletSelected, which opens the wallet type grid; the
        // wallet balance checkbox is separate and uses walletChecked.
        walletLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (walletSelected) {
                    walletSelected = false;
                } else {
                    walletSelected = true;
                }
                cashCardSelected = false;
                upiSelected = false;
                bankExpanded = false;
                cardSelected = false;
                debitSelected = false;
                cardSelected2 = false;
                updateSectionVisibility();
            }
        });
        wallet2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (walletSelected) {
                    walletSelected = false;
                } else {
                    walletSelected = true;
                }
                cashCardSelected = false;
                upiSelected = false;
                bankExpanded = false;
                cardSelected = false;
                debitSelected = false;
                cardSelected2 = false;
                updateSectionVisibility();
            }
        });
        // Pay button of the UPI section; processPayment reaches payByUpi only while upiSelected is
        // the first set flag in its order.
        upizapayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processPayment();
            }
        });
        // On the credit card number field, above 8 characters, the detected
        // card brand icon is drawn at the field's end. Below 8, the icon is removed. At exactly 8,
        // whatever icon is already there stays. Every change also clears the number error on
        // cardNumberLayout.
        cardNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 8) {
                    CardType cardType = CardType.fromCardNumber(s.toString());
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), cardType.getBitmap(context));
                    cardNumberInput.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                    cardNumberLayout.setError(null);
                } else if (s.length() < 8) {
                    cardNumberInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    cardNumberLayout.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 8) {
                    CardType cardType = CardType.fromCardNumber(s.toString());
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), cardType.getBitmap(context));
                    cardNumberInput.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                    cardNumberLayout.setError(null);
                } else if (s.length() < 8) {
                    cardNumberInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    cardNumberLayout.setError(null);
                }
            }
        });
        // Debit card number watcher with the same length rule as the credit watcher above,
        // clearing debitCardNoLayout's error instead.
        cardNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 8) {
                    CardType cardType = CardType.fromCardNumber(s.toString());
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), cardType.getBitmap(context));
                    cardNumberField.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                    debitCardNoLayout.setError(null);
                } else if (s.length() < 8) {
                    cardNumberField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    debitCardNoLayout.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 8) {
                    CardType cardType = CardType.fromCardNumber(s.toString());
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), cardType.getBitmap(context));
                    cardNumberField.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                    debitCardNoLayout.setError(null);
                } else if (s.length() < 8) {
                    cardNumberField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    debitCardNoLayout.setError(null);
                }
            }
        });
        // Credit expiry year field opens the year list; the chosen value goes into the credit form
        // while cardSelected is set.
        cardExpiryYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showOptionsDialog(getString(R.string.expiryyear));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // debitExpiryMonth is the debit expiry year field by its id, so it opens the year list as
        // well.
        debitExpiryMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showOptionsDialog(getString(R.string.expiryyear));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Credit expiry month field opens the month list.
        cardExpiryMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showOptionsDialog(getString(R.string.expirymonth));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // addressField is the debit expiry month field and opens the month list.
        addressField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showOptionsDialog(getString(R.string.expirymonth));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Opens ABRightNavigationFragment to pick from the full bank list, with request code 1009.
        // The outgoing bundle replaces savedState, and popular banks are added only when
        // populatePopularCards found some. The choice comes back through onActivityResult.
        selectNetBankingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savedState = new Bundle();
                savedState.putString("TAG", "ABFinalPaymentFragment");
                savedState.putSerializable("Search", searchData);
                savedState.putSerializable("Service", serviceDetails);
                savedState.putSerializable("SeatList", seatList);
                savedState.putSerializable("fare", fare);
                savedState.putSerializable("PassengerDetailsList", passengers);
                savedState.putSerializable("ServiceDetails", seatListResponse);
                if (popularNetBanks != null && popularNetBanks.size() > 0){
                    savedState.putSerializable("popularNetBanking", popularNetBanks);
                }
                Intent selectNavigationDrawerIntent = new Intent(ABFinalPaymentFragment.this, ABRightNavigationFragment.class);
                selectNavigationDrawerIntent.putExtra("searchInfo", savedState);
                startActivityForResult(selectNavigationDrawerIntent, 1009);
            }
        });
        // The keyboard's Done action on the credit card name field submits
        // through the credit pay button. Returning true consumes the action, so the keyboard's
        // default handling does not also run.
        cardHolder.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    creditpaynowButton.performClick();
                    return true;
                }
                return false;
            }
        });
        // Done on the debit card name field submits through the debit pay button and consumes the
        // action, the same way as the credit name field.
        cardNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    debitpaynowButton.performClick();
                    return true;
                }
                return false;
            }
        });
        creditpaynowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processPayment();
            }
        });
        // The wallet-only pay button asks for confirmation first; OK calls processPayment, which
        // builds the wallet-only request while the eligible balance covers the fare and
        // walletChecked is set. The info panel is hidden while the dialog is up.
        payButton.setClickable(true);
        payButton.setEnabled(true);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoLayout.setVisibility(View.GONE);
                // Showing a dialog while the activity is finishing would fail with a bad window
                // token, so the dialog is skipped then.
                if (!isFinishing()) {
                    confirmDialog = new AlertDialog.Builder(ABFinalPaymentFragment.this).create();
                    confirmDialog.setMessage(analytics.createLightSpannable(getString(R.string.abhicah_payment_msg)));
                    confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            processPayment();
                        }
                    });
                    confirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            confirmDialog.dismiss();
                        }
                    });
                    // A touch outside does not dismiss the confirmation; only OK or Cancel closes
                    // it.
                    confirmDialog.setCanceledOnTouchOutside(false);
                    confirmDialog.show();
                }
            }
        });
        // The remaining section pay buttons all go through processPayment, which chooses the
        // builder from the selection flags, not from which button was pressed.
        debitpaynowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processPayment();
            }
        });
        netbankpaynowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processPayment();
            }
        });
        cashcardpaynowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processPayment();
            }
        });
        walletpaynowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processPayment();
            }
        });
    }

    /**
     * payByUpi acts only when upiCardTypes holds at least one entry, and submitUpiPayment takes
     * the card type code from its first entry.
     */
    public ArrayList<ABPaymentCardType> paymentCardTypes;
    public ArrayList<ABPaymentCardType> availableCardTypes;
    public ArrayList<ABPaymentCardType> upiCardTypes;

    StringBuilder summaryBuilder;
    StringBuilder detailsBuilder;
    StringBuilder messageBuilder;

    String dayName = "";
    /**
     * Promotional and non-promotional balance parts from the balance response, shown with two
     * decimals in the breakdown dialog.
     */
    Float nonPromoAmount = 0.0F;
    Float promoAmount = 0.0F;
    /**
     * Eligible wallet amount from the balance response; processPayment compares it with
     * payableFare to decide whether the wallet alone can pay. It stays 0 when the response carries
     * no eligible balance.
     */
    private float availableBalance = 0.0F;
    ImageView infoIcon;
    TextView fareLabelText;
    private ImageView abhicashIcon;
    private TextView promoDefText, nonPromoDefText, nonPromoTitleText, nonPromoAmountText, promoTitleText, promoAmountText;

    /**
     * Fills the info panel from infoOverlayResponse: the title goes to both header and detail, "-"
     * when blank; a blank description is hidden; each list item gets one inflated row. With no
     * list items the header is disabled, so taps on it do not open the detail.
     * updateSectionVisibility calls this again whenever every section is closed.
     */
    private void showInfoOverlay() {
        if (infoOverlayResponse != null) {
            infoLayout.setVisibility(View.VISIBLE);
            if (infoOverlayResponse.getInfoTilte() != null && !TextUtils.isEmpty(infoOverlayResponse.getInfoTilte())) {
                infoHeaderText.setText(infoOverlayResponse.getInfoTilte());
                detailTermsTitleText.setText(infoOverlayResponse.getInfoTilte());
            } else {
                infoHeaderText.setText("-");
                infoHeaderText.setText("-");
                detailTermsTitleText.setText("-");
            }

            if (infoOverlayResponse.getInfoDesc() != null && !TextUtils.isEmpty(infoOverlayResponse.getInfoDesc())) {
                infoDescText.setText(infoOverlayResponse.getInfoDesc());
            } else {
                infoDescText.setVisibility(View.GONE);
            }

            if (infoOverlayResponse.getInfoList() != null && infoOverlayResponse.getInfoList().size() > 0) {

                // Earlier rows are removed first, so repeated calls do not stack the list items.
                infoListLayout.removeAllViews();
                for (int i = 0; i < infoOverlayResponse.getInfoList().size(); i++) {
                    View view = LayoutInflater.from(this).inflate(R.layout.row_termsconditionsinfo, null);
                    infoListItemText = (TextView) view.findViewById(R.id.info_list);
                    // A null item still gets its inflated row, with the layout's default text.
                    if (infoOverlayResponse.getInfoList().get(i) != null) {
                        infoListItemText.setText(infoOverlayResponse.getInfoList().get(i));
                    }
                    infoListLayout.addView(view);
                }
            } else {
                if (infoIcon != null) {
                    infoIcon.setVisibility(View.GONE);
                }
                infoLayout.setEnabled(false);
            }
        } else {
            infoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows abhicash popupview.
     */
    private void showAbhicashDialog() {
        // A new dialog is built on every call and stored in abhicashDialog, so onDestroy sees
        // whichever of the two shared dialogs is newest.
        abhicashDialog = new Dialog(this);
        abhicashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        abhicashDialog.setCancelable(true);
        abhicashDialog.setContentView(R.layout.abhicash_pop_details_new);
        // Stretch the dialog to the full screen width
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = abhicashDialog.getWindow();
        // copyFrom keeps the window's other attributes, so only width and height change.
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        abhicashIcon = (ImageView) abhicashDialog.findViewById(R.id.abhicashicon_selectedImageView);
        promoDefText = (TextView) abhicashDialog.findViewById(R.id.promotional_defTextView);
        nonPromoDefText = (TextView) abhicashDialog.findViewById(R.id.nonpromotional_defTextView);
        nonPromoTitleText = (TextView) abhicashDialog.findViewById(R.id.nonpromotional_titleTextview);
        nonPromoAmountText = (TextView) abhicashDialog.findViewById(R.id.nonpromotional_amountTextview);
        promoTitleText = (TextView) abhicashDialog.findViewById(R.id.promotional_titleTextView);
        promoAmountText = (TextView) abhicashDialog.findViewById(R.id.promotional_amountTextView);
        okButton = (Button) abhicashDialog.findViewById(R.id.abhicash_popup_ok_Button);

        promoDefText.setTypeface(analytics.getRegularTypeface());
        nonPromoDefText.setTypeface(analytics.getRegularTypeface());
        nonPromoTitleText.setTypeface(analytics.getRegularTypeface());
        promoTitleText.setTypeface(analytics.getRegularTypeface());

        nonPromoAmountText.setTypeface(analytics.getBoldTypeface());
        promoAmountText.setTypeface(analytics.getBoldTypeface());

        // Titles from the balance response win when non-blank; otherwise the string resources are
        // used.
        if (promoTitle != null && promoTitle.trim().length() > 0) {
            promoTitleText.setText(promoTitle);
        } else {
            promoTitleText.setText(getString(R.string.promotional_title));
        }

        if (nonPromoTitle != null && nonPromoTitle.trim().length() > 0) {
            nonPromoTitleText.setText(nonPromoTitle);
        } else {
            nonPromoTitleText.setText(getString(R.string.non_promotional_title));
        }

        // promoAmount and nonPromoAmount start at 0 and change only when
        // onSuccess(ABLoginResponse) supplies them, so a failed lookup shows the prefix and
        // "0.00".
        if (promoAmount != null) {
            promoAmountText.setText(getString(R.string.rupeestring) + String.format("%.2f", promoAmount));
        }

        if (nonPromoAmount != null) {
            nonPromoAmountText.setText(getString(R.string.rupeestring) + String.format("%.2f", nonPromoAmount));
        }

        // OK only closes the dialog; setCancelable also lets back close it.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abhicashDialog.dismiss();
            }
        });

        abhicashDialog.setCancelable(true);
        abhicashDialog.show();
    }

    /**
     * Builds the trip summary and the payment sections once the balance is known. It joins the
     * per-seat fields into the request strings, adds one row per passenger, writes trip and fare
     * text, then loads payment types, shows the wallet section for a signed-in user and calls
     * updateFareDisplay. onCreate calls it when no balance query runs, and both balance callbacks
     * call it otherwise.
     */
    private void bindSummary() {

        // Each call starts the seat strings fresh, so they reflect only this call's seats.
        seatFares = new StringBuilder();
        serviceTaxes = new StringBuilder();
        seatTypes = new StringBuilder();
        selectedSeats = new StringBuilder();
        serviceTaxes = new StringBuilder();
        seatTypes = new StringBuilder();
        seatTemplateIds = new StringBuilder();

        // The seat strings are built only with one passenger per seat; otherwise they stay empty
        // and every request carries empty seat fields.
        if (passengers.size() == seatList.size()) {
            for (int ii = 0; ii < seatList.size(); ii++) {
                // Seat fields by position after stripping spaces and brackets: 0 seat number, 3
                // seat type, 6 fare, 7 template id, 8 service tax, and 12 a second fare used for
                // children on services whose getIsRTC matches R.string.isRTC. Each seat string
                // needs at least nine fields, and thirteen when that child fare is read, or get
                // throws.
                seatData = Arrays.asList(seatList.get(ii).replaceAll("\\ |\\[|\\]", "").split(","));
                selectedSeats.append(seatData.get(0));
                if (seatData.get(6) != null) {
                    if (serviceDetails.getIsRTC().equalsIgnoreCase(getString(R.string.isRTC))) {
                        // A passenger younger than R.string.RTCchildAge is charged field 12,
                        // anyone else field 6; a non-numeric age throws here.
                        if (Integer.parseInt(passengers.get(ii).getAge()) < Integer.parseInt(getString(R.string.RTCchildAge))) {
                            seatFares.append(seatData.get(12));
                        } else {
                            seatFares.append(seatData.get(6));
                        }
                    } else {
                        seatFares.append(seatData.get(6));
                    }
                }
                if (seatData.get(8) != null) {
                    serviceTaxes.append(seatData.get(8));
                }
                if (seatData.get(3) != null) {
                    seatTypes.append(seatData.get(3));
                }

                if (seatData.get(7) != null) {
                    seatTemplateIds.append(seatData.get(7));
                }
                // A comma follows every seat except the last, so two seats give seat numbers
                // "12,13" and fares such as "500,450", with types, taxes and template ids in the
                // same order.
                if (ii != seatList.size() - 1) {
                    selectedSeats.append(",");
                    serviceTaxes.append(",");
                    seatFares.append(",");
                    seatTypes.append(",");
                    seatTemplateIds.append(",");
                }
            }
        }
        // One row per passenger, numbered from 1, as number, name, gender and age followed by "
        // years", plus the first comma field of the matching seat string. Rows are added to
        // mainDetailsLayout without removing any already there.
        for (int ii = 0; ii < passengers.size(); ii++) {
            View view = LayoutInflater.from(this).inflate(R.layout.row_passengerinfo, null);
            TextView passengerText = (TextView) view.findViewById(R.id.passengerdetailsTextView);
            TextView seatText = (TextView) view.findViewById(R.id.seatNosTextView);

            if (passengers != null && passengers.size() > 0) {
                if (passengers.get(ii).getFullname() != null) {
                    passengerName = passengers.get(ii).getFullname();
                }
                if (passengers.get(ii).getGender() != null) {
                    passengerGender = passengers.get(ii).getGender();
                }
                if (passengers.get(ii).getAge() != null) {
                    passengerAge = passengers.get(ii).getAge();
                }
                // The row text is written only when name, gender and age are all known; otherwise
                // the inflated default stays.
                if (passengerName != null && passengerGender != null && passengerAge != null) {
                    passengerText.setText((ii + 1) + ". " + passengerName + ", " + passengerGender + ", " + passengerAge + " years");
                }
            }
            if (seatList != null && seatList.size() > 0 && seatList.get(ii) != null) {
                seatText.setText((seatList.get(ii).split(","))[0]);
            }
            mainDetailsLayout.addView(view);
        }

        fromText.setText(searchData.getSourcename());
        destinationText.setText(searchData.getDestinationname());

        // The journey date is parsed as "yyyy-MM-dd", formatted as "yy-MMM-dd" and split on "-",
        // so pieces 2 and 1 are the day and the short month. With the weekday name the label reads
        // "weekday, dd MMM at" plus the boarding time. Any parse or split failure shows the raw
        // date and boarding time instead.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            calendar.setTime(dateFormat.parse(searchData.getJdate()));
            dateFormat = new SimpleDateFormat("yy-MMM-dd", Locale.US);
            Date journeyTime = dateFormat.parse(dateFormat.format(calendar.getTime()));
            journeyDateText = dateFormat.format(calendar.getTime());
            dateFormat = new SimpleDateFormat("EEEE", Locale.US);
            dayName = dateFormat.format(journeyTime);
            String[] datePieces = journeyDateText.split("-");
            dateLabel = dayName + ", " + datePieces[2] + " " + datePieces[1];
            dateTimeText.setText(dateLabel + " at " + searchData.getBoardingTime());
        } catch (Exception e) {
            dateTimeText.setText(searchData.getJdate() + " " + searchData.getBoardingTime());
        }
        String seatCount = String.valueOf(seatList.size());
        // The seat count comes from seatList, so three seats read "Fare (For 3 seats)".
        fareLabelText.setText("Fare (For " + seatCount + " seats)");
        seatCountText.setText(seatCount);
        boardingPointText.setText(searchData.getBoardingname());
        operatorText.setText(serviceDetails.getTravelerAgentName());
        busTypeText.setText(analytics.toTitleCase(serviceDetails.getBusTypeName()));
        // With fare "500" and baseFareExcludingTax 475 the ticket fare line reads the prefix and
        // "475.00"; without it the raw fare is shown. The fare detail line below always shows the
        // raw fare.
        if (baseFareExcludingTax != null) {
            fareAmountText.setText(getString(R.string.rupeestring) + String.format("%.2f", baseFareExcludingTax));
        } else {
            fareAmountText.setText(getString(R.string.rupeestring) + String.format("%.2f", Float.parseFloat(fare)));
        }

        ticketFareDetailText.setText(getString(R.string.rupeestring) + String.format("%.2f", Float.parseFloat(fare)));

        if (detailsExpanded) {
            detailLayout.setVisibility(View.VISIBLE);
            arrowIcon.setImageResource(R.drawable.payment_uparrow);
        } else {
            detailLayout.setVisibility(View.GONE);
            arrowIcon.setImageResource(R.drawable.payment_downarrow);
        }
        creditIcon = (ImageView) findViewById(R.id.creditIconImageView);
        ImageView netbankingIcon = (ImageView) findViewById(R.id.netbankingIconImageView);
        ImageView debitIcon = (ImageView) findViewById(R.id.debitIconImageView);
        ImageView cashcardIcon = (ImageView) findViewById(R.id.cashcardIconImageView);
        ImageView walletIcon = (ImageView) findViewById(R.id.walletIconImageView);

        // All five payment icons start tinted with the searchbackground colour.
        int uncheckedColor = ContextCompat.getColor(this, R.color.searchbackground);
        creditIcon.setColorFilter(uncheckedColor);
        netbankingIcon.setColorFilter(uncheckedColor);
        debitIcon.setColorFilter(uncheckedColor);
        cashcardIcon.setColorFilter(uncheckedColor);
        walletIcon.setColorFilter(uncheckedColor);

        // loadPaymentTypes must run before updateFareDisplay, whose section redraw builds tile
        // grids from the lists it fills; refreshAmounts must run before updateFareDisplay so
        // walletChecked already holds the server default.
        try {
            loadPaymentTypes();
            // Show AbhiCash balance section only if user logged in
            if (user != null) {
                abhicashLayout.setVisibility(View.VISIBLE);
                abhicashInfoPopupLayout.setVisibility(View.VISIBLE);
                mainAbhicashLayout.setVisibility(View.GONE);

                refreshAmounts();
            } else {
                abhicashLayout.setVisibility(View.GONE);
                abhicashInfoPopupLayout.setVisibility(View.GONE);
                mainAbhicashLayout.setVisibility(View.GONE);
            }
            updateFareDisplay();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Entry point for every pay button. It hides the keyboard, clears field errors and picks one
     * builder. When the eligible balance covers the fare and walletChecked is set, the wallet-only
     * request is built; otherwise the first set section flag decides, in the order credit, debit,
     * cash card, wallet type, net banking, offer, UPI. With no flag set nothing happens.
     */
    private void processPayment() {
        analytics.hideKeyboard(this);
        clearValidationErrors();

        // Float.compare is 0 or more when availableBalance is at least payableFare. With 600
        // eligible against a fare of 435 the wallet-only path applies when checked; with 300 the
        // section path applies, and that request still carries the wallet flag from walletChecked.
        int cmp = Float.compare(availableBalance, payableFare);
        if (cmp >= 0) {
            if (walletChecked) {
                buildWalletPaymentRequest();
            } else if (cardSelected && !walletChecked) {
                validateCardAndPay();
            } else if (debitSelected && !walletChecked) {
                validateAndPayByCard();
            } else if (cashCardSelected && !walletChecked) {
                // Cash cards and wallet types share payWithCashCard and differ only in the mode
                // passed, "4" or "5".
                payWithCashCard("4");
            } else if (walletSelected && !walletChecked) {
                payWithCashCard("5");
            } else if (bankExpanded && !walletChecked) {
                payWithNetBanking("3");
            } else if (cardSelected2 && !walletChecked) {
                submitOfferPayment("6");
            } else if (upiSelected && !walletChecked) {
                payByUpi();
            }

        } else {
            if (cardSelected) {
                validateCardAndPay();
            } else if (debitSelected) {
                validateAndPayByCard();
            } else if (cashCardSelected) {
                payWithCashCard("4");
            } else if (walletSelected) {
                payWithCashCard("5");
            } else if (bankExpanded) {
                payWithNetBanking("3");
            } else if (cardSelected2) {
                submitOfferPayment("6");
            } else if (upiSelected) {
                payByUpi();
            }
        }

    }

    /**
     * Checks the UPI address before submitting with mode "7". An empty field and an address that
     * isValidUpiAddress rejects each set an error and put focus back in the field; a valid one
     * clears the error and submits. Nothing happens while no UPI payment type is known.
     */
    private void payByUpi() {
        clearValidationErrors();
        if (upiCardTypes != null && upiCardTypes.size() > 0) {
            if (cashCardInput.getText().toString().equalsIgnoreCase("")) {
                // Display error text in Editinfo view
                cashCardInput.setError(getString(R.string.upi_empty_validation));
                cashCardInput.requestFocus();
                cashCardInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else if (analytics.isValidUpiAddress(cashCardInput.getText().toString())) {
                cashCardInput.setError(null);
                cashCardInput.clearFocus();
                submitUpiPayment("7");
            } else {
                cashCardInput.setError(getString(R.string.upi_invalid_validation));
                cashCardInput.requestFocus();
            }
        }
    }

    // Method for UPI payment
    private void submitUpiPayment(String paymentMode) {
        // The fields set here are the ones every builder sets; this builder adds the virtual
        // address and the card type code of the first UPI type.
        this.paymentMode = paymentMode;

        paymentRequest = new ABPaymentRequest();
        // The first passenger supplies email and mobile number, so an empty passenger list throws
        // here.
        ABPassengerInfo primaryPassenger = passengers.get(0);
        // For services whose getIsRTC matches R.string.isRTC, the boarding point is map id, name
        // and time joined by "^", for example "101^Main Stand^21:30", and source and destination
        // use the boarding and dropping map ids. Other services send the plain boarding map id and
        // the search's source and destination ids.
        if (serviceDetails.getIsRTC().equalsIgnoreCase(getString(R.string.isRTC))) {
            paymentRequest.setBoardingPointId(searchData.getBoardingmapid() + "^" + searchData.getBoardingname() + "^" + searchData.getBoardingTime());
            paymentRequest.setSource_ID(searchData.getBoardingmapid());
            paymentRequest.setDestination_ID(searchData.getDropingmapid());
        } else {
            paymentRequest.setBoardingPointId(searchData.getBoardingmapid());
            paymentRequest.setSource_ID(searchData.getSourceid());
            paymentRequest.setDestination_ID(searchData.getDestinationid());
        }

        paymentRequest.setJdate(seatListResponse.getJourneyDate());

        // A missing category card number or coupon code is sent as empty text rather than null.
        if (searchData.getCatcardno() != null) {
            paymentRequest.setCatcardno(searchData.getCatcardno());
        } else {
            paymentRequest.setCatcardno("");
        }
        if (searchData.getCouponcode() != null) {
            paymentRequest.setCouponcode(searchData.getCouponcode());
        } else {
            paymentRequest.setCouponcode("");
        }
        paymentRequest.setEmailID(primaryPassenger.getEmail());
        paymentRequest.setCardNumber("");
        paymentRequest.setCvv("");
        paymentRequest.setExpdate("");
        paymentRequest.setNameOnCard("");
        paymentRequest.setVirtualAddress(cashCardInput.getText().toString());
        paymentRequest.setCardtype(upiCardTypes.get(0).getCiti_PG_Code());
        // A signed-in user sends their key; a guest sends an empty key.
        if (analytics.getUser() != null) {
            paymentRequest.setKey(AppHelper.getInstance().getUser().getKey());
        } else {
            paymentRequest.setKey("");
        }
        paymentRequest.setMobileNo(passengers.get(0).getMobilenumber());
        // Passenger count and insurance choice are sent as text, the count as for example "2" and
        // insurance as "1" or "0".
        paymentRequest.setNoOfPassengers("" + passengers.size());
        paymentRequest.setPaymentMode(this.paymentMode);
        paymentRequest.setSeatTemplateIds(seatTemplateIds.toString());
        if (seatListResponse.getSeatLayoutUniqueId() != null) {
            paymentRequest.setSeatLayoutUniqueId(seatListResponse.getSeatLayoutUniqueId());
        } else {
            paymentRequest.setSeatLayoutUniqueId("");
        }
        paymentRequest.setSelectedSeatFares(seatFares.toString());
        paymentRequest.setSelectedSeatType(seatTypes.toString());
        paymentRequest.setServiceId(serviceDetails.getServiceKey());
        paymentRequest.setService_taxes(serviceTaxes.toString());
        if (searchData.isInsuranceCheck()) {
            paymentRequest.setInsurancecheck("1");
        } else {
            paymentRequest.setInsurancecheck("0");
        }

        //Set passenger info
        passengerRequests = new ArrayList<>();
        for (int i = 0; i < passengers.size(); i++) {
            passengerRequest = new PassengerRequestModel();
            passengerRequest.setGender(passengers.get(i).getGender());
            passengerRequest.setAdultage(passengers.get(i).getAge());
            // Names are split on runs of whitespace, commas and dots. The first piece is the first
            // name and the rest, joined by single spaces, the last name: "A. B C" gives "A" and "B
            // C", and a single word gives an empty last name.
            String[] parts = passengers.get(i).getFullname().split("[\\s,.]+");
            passengerRequest.setAdultname(parts[0]);
            if (parts.length != 1) {
                try {
                    StringBuilder builder = new StringBuilder();
                    for (int k = 1; k < parts.length; k++) {
                        builder.append(parts[k]);
                        if (k < parts.length - 1)
                            builder.append(" ");
                    }
                    passengerRequest.setLastname(builder.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    passengerRequest.setLastname(parts[1]);
                }
            } else {
                passengerRequest.setLastname("");
            }
            passengerRequests.add(passengerRequest);
        }
        paymentRequest.setPassengers(passengerRequests);

        // The wallet flag is the text "1117" while walletChecked is set and empty otherwise; every
        // builder sets it the same way.
        if (walletChecked) {
            paymentRequest.setWalletcheck("1117");
        } else {
            paymentRequest.setWalletcheck("");
        }
        // Seat numbers are set last; submitPaymentRequest then adds the operator discount and
        // sends the request.
        paymentRequest.setSelectedSeats(selectedSeats.toString());
        submitPaymentRequest();
    }

    /**
     * Builds an offer payment, mode "6", for the offer whose pay button set selectedCardType2, and
     * adds that offer's title as offerName. When no offer with a name is set, nothing is sent and
     * no message appears.
     */
    private void submitOfferPayment(String paymentMode) {
        this.paymentMode = paymentMode;

        paymentRequest = new ABPaymentRequest();
        if (selectedCardType2 != null && selectedCardType2.getPayTypeName() != null) {
            ABPassengerInfo primaryPassenger = passengers.get(0);
            if (serviceDetails.getIsRTC().equalsIgnoreCase(getString(R.string.isRTC))) {
                paymentRequest.setBoardingPointId(searchData.getBoardingmapid() + "^" + searchData.getBoardingname() + "^" + searchData.getBoardingTime());
                paymentRequest.setSource_ID(searchData.getBoardingmapid());
                paymentRequest.setDestination_ID(searchData.getDropingmapid());
            } else {
                paymentRequest.setBoardingPointId(searchData.getBoardingmapid());
                paymentRequest.setSource_ID(searchData.getSourceid());
                paymentRequest.setDestination_ID(searchData.getDestinationid());
            }

            paymentRequest.setJdate(seatListResponse.getJourneyDate());

            paymentRequest.setCardNumber("");
            if (searchData.getCatcardno() != null) {
                paymentRequest.setCatcardno(searchData.getCatcardno());
            } else {
                paymentRequest.setCatcardno("");
            }
            if (searchData.getCouponcode() != null) {
                paymentRequest.setCouponcode(searchData.getCouponcode());
            } else {
                paymentRequest.setCouponcode("");
            }
            paymentRequest.setCvv("");
            paymentRequest.setEmailID(primaryPassenger.getEmail());
            paymentRequest.setExpdate("");
            if (analytics.getUser() != null) {
                paymentRequest.setKey(AppHelper.getInstance().getUser().getKey());
            } else {
                paymentRequest.setKey("");
            }
            paymentRequest.setMobileNo(passengers.get(0).getMobilenumber());
            paymentRequest.setNameOnCard("");
            paymentRequest.setNoOfPassengers("" + passengers.size());
            paymentRequest.setPaymentMode(this.paymentMode);
            paymentRequest.setCardtype(selectedCardType2.getCiti_PG_Code());

            paymentRequest.setSeatTemplateIds(seatTemplateIds.toString());
            if (seatListResponse.getSeatLayoutUniqueId() != null) {
                paymentRequest.setSeatLayoutUniqueId(seatListResponse.getSeatLayoutUniqueId());
            } else {
                paymentRequest.setSeatLayoutUniqueId("");
            }
            paymentRequest.setSelectedSeatFares(seatFares.toString());
            paymentRequest.setSelectedSeatType(seatTypes.toString());
            paymentRequest.setServiceId(serviceDetails.getServiceKey());
            paymentRequest.setService_taxes(serviceTaxes.toString());
            if (searchData.isInsuranceCheck()) {
                paymentRequest.setInsurancecheck("1");
            } else {
                paymentRequest.setInsurancecheck("0");
            }
            // The offer title is sent only when the offer has one.
            if (selectedCardType2.getTitle() != null) {
                paymentRequest.setOfferName(selectedCardType2.getTitle());
            }

            //Set passenger info
            passengerRequests = new ArrayList<>();
            for (int i = 0; i < passengers.size(); i++) {
                passengerRequest = new PassengerRequestModel();
                passengerRequest.setGender(passengers.get(i).getGender());
                passengerRequest.setAdultage(passengers.get(i).getAge());
                String[] parts = passengers.get(i).getFullname().split("[\\s,.]+");
                passengerRequest.setAdultname(parts[0]);
                if (parts.length != 1) {
                    try {
                        StringBuilder builder = new StringBuilder();
                        for (int k = 1; k < parts.length; k++) {
                            builder.append(parts[k]);
                            if (k < parts.length - 1)
                                builder.append(" ");
                        }
                        passengerRequest.setLastname(builder.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        passengerRequest.setLastname(parts[1]);
                    }
                } else {
                    passengerRequest.setLastname("");
                }
                passengerRequests.add(passengerRequest);
            }
            paymentRequest.setPassengers(passengerRequests);

            if (walletChecked) {
                paymentRequest.setWalletcheck("1117");
            } else {
                paymentRequest.setWalletcheck("");
            }
            paymentRequest.setSelectedSeats(selectedSeats.toString());
            submitPaymentRequest();
        }
    }

    /**
     * Clears the error and focus of every credit, debit and UPI field. processPayment and
     * updateSectionVisibility call it so errors from an earlier attempt or a closed section do not
     * linger, and the card validators call it again just before building a request.
     */
    private void clearValidationErrors() {
        cardHolder.setError(null);
        cardHolder.clearFocus();

        cardCvv.setError(null);
        cardCvv.clearFocus();

        cardNumber2.setError(null);
        cardNumber2.clearFocus();

        cardExpiryMonth.setError(null);
        cardExpiryMonth.clearFocus();

        cardExpiryYear.setError(null);
        cardExpiryYear.clearFocus();

        cardNumberField.setError(null);
        cardNumberField.clearFocus();

        cardNameField.setError(null);
        cardNameField.clearFocus();

        cvvField.setError(null);
        cvvField.clearFocus();

        addressField.setError(null);
        addressField.clearFocus();

        debitExpiryYearEdit.setError(null);
        debitExpiryYearEdit.clearFocus();

        cashCardInput.setError(null);
        cashCardInput.clearFocus();
    }

    EditText expiryMonthField;
    boolean abhicashDetailsViewed,
            journeyDetailsViewed;
    public ArrayList<ABPaymentCardType> walletCardTypes;
    /**
     * Card values the validators save for buildCardPaymentRequest. cardTypeCode is the gateway
     * code of the matched card or bank type, and it keeps its last value whenever a later lookup
     * finds no match.
     */
    String cvv;
    String cardNumber;
    String cardName = "";
    private String cardTypeCode;

    /**
     * Builds a net banking request, mode "3". The bank's gateway code is found by comparing
     * bankNameText with each net banking type's name, ignoring case. While the prompt text still
     * shows, or no bank type is selected, an error dialog asks for a bank.
     */
    private void payWithNetBanking(String paymentMode) {
        this.paymentMode = paymentMode;
        // This check shows the dialog but does not return; the selectedBankType checks below still
        // decide whether a request is sent.
        if (bankNameText.getText().toString().equalsIgnoreCase(getString(R.string.selectBank_prompt))) {
            showErrorDialog(getString(R.string.selectBank_prompt));
        }
        if (selectedBankType != null) {
            if (selectedBankType.getPayTypeName() != null) {
                // The last type whose name equals the shown bank name supplies the code; with no
                // match cardTypeCode keeps its earlier value.
                for (int i = 0; i < netBankingTypes.size(); i++) {
                    if (bankNameText.getText().toString().equalsIgnoreCase(netBankingTypes.get(i).getPayTypeName())) {
                        cardTypeCode = netBankingTypes.get(i).getCiti_PG_Code();
                    }
                }
                final ABPassengerInfo info = passengers.get(0);
                paymentRequest = new ABPaymentRequest();
                if (serviceDetails.getIsRTC().equalsIgnoreCase(getString(R.string.isRTC))) {
                    paymentRequest.setBoardingPointId(searchData.getBoardingmapid() + "^" + searchData.getBoardingname() + "^" + searchData.getBoardingTime());
                    paymentRequest.setSource_ID(searchData.getBoardingmapid());
                    paymentRequest.setDestination_ID(searchData.getDropingmapid());

                } else {
                    paymentRequest.setBoardingPointId(searchData.getBoardingmapid());
                    paymentRequest.setSource_ID(searchData.getSourceid());
                    paymentRequest.setDestination_ID(searchData.getDestinationid());

                }
                paymentRequest.setJdate(seatListResponse.getJourneyDate());
                paymentRequest.setCardNumber("");

                if (searchData.getCatcardno() != null) {
                    paymentRequest.setCatcardno(searchData.getCatcardno());
                } else {
                    paymentRequest.setCatcardno("");
                }

                if (searchData.getCouponcode() != null) {
                    paymentRequest.setCouponcode(searchData.getCouponcode());
                } else {
                    paymentRequest.setCouponcode("");
                }

                paymentRequest.setCvv("");
                paymentRequest.setEmailID(info.getEmail());
                paymentRequest.setExpdate("");
                if (AppHelper.getInstance().getUser() != null) {
                    paymentRequest.setKey(AppHelper.getInstance().getUser().getKey());
                } else {
                    paymentRequest.setKey("");
                }
                paymentRequest.setMobileNo(passengers.get(0).getMobilenumber());
                paymentRequest.setNameOnCard("");
                paymentRequest.setNoOfPassengers(String.valueOf(passengers.size()));
                paymentRequest.setPaymentMode(this.paymentMode);
                paymentRequest.setCardtype(cardTypeCode);
                paymentRequest.setSeatTemplateIds(seatTemplateIds.toString());
                if (seatListResponse.getSeatLayoutUniqueId() != null) {
                    paymentRequest.setSeatLayoutUniqueId(seatListResponse.getSeatLayoutUniqueId());
                } else {
                    paymentRequest.setSeatLayoutUniqueId("");
                }
                paymentRequest.setSelectedSeatFares(seatFares.toString());
                paymentRequest.setSelectedSeatType(seatTypes.toString());
                paymentRequest.setServiceId(serviceDetails.getServiceKey());
                paymentRequest.setService_taxes(serviceTaxes.toString());
                if (searchData.isInsuranceCheck()) {
                    paymentRequest.setInsurancecheck("1");
                } else {
                    paymentRequest.setInsurancecheck("0");
                }
                passengerRequests = new ArrayList<PassengerRequestModel>();

                for (int i = 0; i < passengers.size(); i++) {
                    passengerRequest = new PassengerRequestModel();
                    passengerRequest.setGender(passengers.get(i).getGender());
                    passengerRequest.setAdultage(passengers.get(i).getAge());
                    String names[] = passengers.get(i).getFullname().split("[\\s,.]+");
                    passengerRequest.setAdultname(names[0]);
                    if (names.length != 1) {
                        try {
                            final StringBuilder builder = new StringBuilder();
                            for (int j = 1; j < names.length; j++) {
                                builder.append(names[j]);
                                if (j < names.length - 1) {
                                    builder.append(" ");
                                }
                            }
                            passengerRequest.setLastname(builder.toString());

                        } catch (Exception e) {
                            e.printStackTrace();
                            passengerRequest.setLastname(names[1]);
                        }
                    } else {
                        passengerRequest.setLastname("");
                    }
                    passengerRequests.add(passengerRequest);
                }
                paymentRequest.setPassengers(passengerRequests);
                if (walletChecked) {
                    paymentRequest.setWalletcheck("1117");
                } else {
                    paymentRequest.setWalletcheck("");
                }
                paymentRequest.setSelectedSeats(selectedSeats.toString());
                submitPaymentRequest();
            } else {
                showErrorDialog(getString(R.string.selectBank_prompt));
            }
        } else {
            showErrorDialog(getString(R.string.selectBank_prompt));
        }
    }

    /**
     * Last step of every builder: adds the operator discount, shows progress and sends
     * paymentRequest with this activity as callback, so the answer arrives in
     * onSuccess(ABPaymentResponse) or onFailure, and each of those hides the progress again.
     */
    private void submitPaymentRequest() {
        // A discount of 25 is sent as "25.0", the String.valueOf form of a float.
        paymentRequest.setOperator_discount(String.valueOf(operatorDiscount));
        this.showProgress();
        ABConnectionManager.getInstance(this).makePayment(paymentRequest, this);
    }

    /**
     * Reports the screen's outcome. A map of YES or NO answers covers wallet use, journey details
     * viewed, balance details viewed, gateway reached, seats blocked and info panel viewed; it is
     * logged as JSON and tagged as "Payment Details". With onPaymentStart true, category, action
     * and label events also go out for pay now, wallet use and payment mode. Any exception is
     * swallowed, so tracking never stops the navigation that follows.
     */
    private void trackPayment(boolean onPaymentStart) {
        try {
            final Map<String, String> map = new HashMap<String, String>();


            // Wallet use counts as NO when unchecked, or when the eligible amount text shows the
            // samplebasefare text.
            if (!walletChecked || (abhicashAmountNewText.getText() != null && abhicashAmountNewText.getText().toString().equalsIgnoreCase(getString(R.string.samplebasefare)))) {
                map.put("Abhicash selected", "NO");
            } else {
                map.put("Abhicash selected", "YES");
            }


            if (journeyDetailsViewed) {
                map.put("Journey details viewed", "YES");
            } else {
                map.put("Journey details viewed", "NO");
            }

            if (abhicashDetailsViewed) {
                map.put("Abhicash details viewed", "YES");
            } else {
                map.put("Abhicash details viewed", "NO");
            }
            if (onPaymentStart) {
                map.put("Continued to payment gateway", "YES");
            } else {
                map.put("Continued to payment gateway", "NO");
            }

            // paymentStarted becomes true only in the successful branch of onSuccess, just before
            // the call that passes true.
            if (paymentStarted) {
                map.put("Seat Blocked", "YES");
            } else {
                map.put("Seat Blocked", "NO");
            }
            if (infoOverlayViewed) {
                map.put("Info overlay viewed", "YES");
            } else {
                map.put("Info overlay viewed", "NO");
            }
            final Gson gson = new Gson();
            final String jsonElement = gson.toJson(map);
            analytics.logEvent("Localytics", jsonElement);
            analytics.tagEvent("Payment Details", map);
            // Only the successful path in onSuccess passes true; back navigation and failure
            // dialogs pass false, so these events mark a gateway hand-off.
            if (onPaymentStart) {
           /*
              Clicks for Continue to Payment Gateway.
              Category: Payment details-Paynow
              Action: Payment details-Paynow-Click.
              Label: Users proceeeded for payment
            */
                final HashMap<String, String> paynowMap = new HashMap<String, String>();
                paynowMap.put("Category", "Payment details-Paynow");
                paynowMap.put("Action", "Payment details-Paynow-Click");
                paynowMap.put("Label", "Users proceeeded for payment");
                analytics.trackGaEvent("Paynow", paynowMap);

            /*
            Category: Payment details-Use abhicash
            Action: Payment details-Use abhicash-Select-Click
            Label: Users select “Use abhicash” option
            */

                if (walletChecked) {
                    final HashMap<String, String> UseAbhicashMap = new HashMap<String, String>();
                    UseAbhicashMap.put("Category", "Payment details-Use abhicash");
                    UseAbhicashMap.put("Action", "Payment details-Use abhicash-Select-Click");
                    UseAbhicashMap.put("Label", "Users select \u201cUse abhicash\u201d option");
                    analytics.trackGaEvent("Use abhicash", UseAbhicashMap);
                } else {
            /*
                Category: Payment details-Use abhicash-Unselect
                Action: Payment details-Use abhicash-Unselect
                Label: Users unselect “Use abhicash” option
            */
                    final HashMap<String, String> UseAbhicashMap = new HashMap<String, String>();
                    UseAbhicashMap.put("Category", "Payment details-Use abhicash-Unselect");
                    UseAbhicashMap.put("Action", "Payment details-Use abhicash-Unselect");
                    UseAbhicashMap.put("Label", "Users unselect \u201cUse abhicash\u201d option");
                    analytics.trackGaEvent("Use abhicash", UseAbhicashMap);
                }
            /*
            Category: Payment details-Credit Card
            Action: Payment details-Credit Card-Select
            Label: Users selected credit card as a payment option
            */

                if (paymentRequest.getPaymentMode().equalsIgnoreCase("1")) {
                    final HashMap<String, String> CreditCardMap = new HashMap<String, String>();
                    CreditCardMap.put("Category", "Payment details-Credit Card");
                    CreditCardMap.put("Action", "Payment details-Credit Card-Select");
                    CreditCardMap.put("Label", "Users selected credit card as a payment option");
                    analytics.trackGaEvent("Credit Card", CreditCardMap);
                } else if (paymentRequest.getPaymentMode().equalsIgnoreCase("2")) {
            /*
                Category: Payment details-Debit Card
                Action: Payment details-Debit Card-Select
                Label: Users selected debit card as a payment option
            */
                    final HashMap<String, String> DebitCardMap = new HashMap<String, String>();
                    DebitCardMap.put("Category", "Payment details-Debit Card");
                    DebitCardMap.put("Action", "Payment details-Debit Card-Select");
                    DebitCardMap.put("Label", "Users selected debit card as a payment option");
                    analytics.trackGaEvent("Debit card", DebitCardMap);
                } else if (paymentRequest.getPaymentMode().equalsIgnoreCase("3")) {
                    final HashMap<String, String> NetBankingMap = new HashMap<String, String>();
                    NetBankingMap.put("Category", "Payment details-Net banking");
                    NetBankingMap.put("Action", "Payment details-Netbanking-Select");
                    NetBankingMap.put("Label", "Users selected Netbanking as a payment option");
                    analytics.trackGaEvent("Net banking", NetBankingMap);
                } else if (paymentRequest.getPaymentMode().equalsIgnoreCase("4")) {
            /*
                Category: Payment details-Cash cards
                Action: Payment details-Cashcards-Select
                Label: Users selected Cashcards as a payment option
            */
                    final HashMap<String, String> CashCardsMap = new HashMap<String, String>();
                    CashCardsMap.put("Category", "Payment details-Cash cards");
                    CashCardsMap.put("Action", "Payment details-Cashcards-Select");
                    CashCardsMap.put("Label", "Users selected Cashcards as a payment option");
                    analytics.trackGaEvent("Cash Cards", CashCardsMap);
                } else if (paymentRequest.getPaymentMode().equalsIgnoreCase("5")) {
            /*
                Category: Payment details-Wallet
                Action: Payment details-Wallet-Select
                Label: Users selected wallet as a payment option
            */
                    final HashMap<String, String> WalletMap = new HashMap<String, String>();
                    WalletMap.put("Category", "Payment details-Wallet");
                    WalletMap.put("Action", "Payment details-Wallet-Select");
                    WalletMap.put("Label", "Users selected wallet as a payment option");
                    analytics.trackGaEvent("Wallet", WalletMap);
                }
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Builds a request for a cash card, mode "4", or a wallet type, mode "5", using
     * selectedCardType, which a tap in the cash card grid or the wallet grid sets. Without a named
     * selection it shows the select message of whichever of those two sections is open.
     */
    private void payWithCashCard(final String paymentMode) {
        this.paymentMode = paymentMode;
        paymentRequest = new ABPaymentRequest();
        // updateSectionVisibility resets selectedCardType to null on every section change, so a
        // tile must be picked after the section is opened.
        if (selectedCardType != null) {
            if (selectedCardType.getPayTypeName() != null) {

                final ABPassengerInfo info = passengers.get(0);
                // A second request object replaces the one created at the top, so the request sent
                // is always built from scratch.
                paymentRequest = new ABPaymentRequest();
                if (serviceDetails.getIsRTC().equalsIgnoreCase(getString(R.string.isRTC))) {
                    paymentRequest.setBoardingPointId(searchData.getBoardingmapid() + "^" + searchData.getBoardingname() + "^" + searchData.getBoardingTime());
                    paymentRequest.setSource_ID(searchData.getBoardingmapid());
                    paymentRequest.setDestination_ID(searchData.getDropingmapid());

                } else {
                    paymentRequest.setBoardingPointId(searchData.getBoardingmapid());
                    paymentRequest.setSource_ID(searchData.getSourceid());
                    paymentRequest.setDestination_ID(searchData.getDestinationid());

                }
                paymentRequest.setJdate(seatListResponse.getJourneyDate());
                paymentRequest.setCardNumber("");

                if (searchData.getCatcardno() != null) {
                    paymentRequest.setCatcardno(searchData.getCatcardno());
                } else {
                    paymentRequest.setCatcardno("");
                }

                if (searchData.getCouponcode() != null) {
                    paymentRequest.setCouponcode(searchData.getCouponcode());
                } else {
                    paymentRequest.setCouponcode("");
                }

                paymentRequest.setCvv("");
                paymentRequest.setEmailID(info.getEmail());
                paymentRequest.setExpdate("");
                if (analytics.getUser() != null) {
                    paymentRequest.setKey(AppHelper.getInstance().getUser().getKey());
                } else {
                    paymentRequest.setKey("");
                }
                paymentRequest.setMobileNo(passengers.get(0).getMobilenumber());
                paymentRequest.setNameOnCard("");
                paymentRequest.setNoOfPassengers(String.valueOf(passengers.size()));
                paymentRequest.setPaymentMode(this.paymentMode);
                paymentRequest.setCardtype(selectedCardType.getCiti_PG_Code());
                paymentRequest.setSeatTemplateIds(seatTemplateIds.toString());
                if (seatListResponse.getSeatLayoutUniqueId() != null) {
                    paymentRequest.setSeatLayoutUniqueId(seatListResponse.getSeatLayoutUniqueId());
                } else {
                    paymentRequest.setSeatLayoutUniqueId("");
                }
                paymentRequest.setSelectedSeatFares(seatFares.toString());
                paymentRequest.setSelectedSeatType(seatTypes.toString());
                paymentRequest.setServiceId(serviceDetails.getServiceKey());
                paymentRequest.setService_taxes(serviceTaxes.toString());
                if (searchData.isInsuranceCheck()) {
                    paymentRequest.setInsurancecheck("1");
                } else {
                    paymentRequest.setInsurancecheck("0");
                }
                passengerRequests = new ArrayList<PassengerRequestModel>();

                for (int i = 0; i < passengers.size(); i++) {
                    passengerRequest = new PassengerRequestModel();
                    passengerRequest.setGender(passengers.get(i).getGender());
                    passengerRequest.setAdultage(passengers.get(i).getAge());
                    String names[] = passengers.get(i).getFullname().split("[\\s,.]+");
                    passengerRequest.setAdultname(names[0]);
                    if (names.length != 1) {
                        try {
                            final StringBuilder builder = new StringBuilder();
                            for (int j = 1; j < names.length; j++) {
                                builder.append(names[j]);
                                if (j < names.length - 1) {
                                    builder.append(" ");
                                }
                            }
                            passengerRequest.setLastname(builder.toString());

                        } catch (Exception e) {
                            e.printStackTrace();
                            passengerRequest.setLastname(names[1]);
                        }
                    } else {
                        passengerRequest.setLastname("");
                    }
                    passengerRequests.add(passengerRequest);
                }
                paymentRequest.setPassengers(passengerRequests);
                if (walletChecked) {
                    paymentRequest.setWalletcheck("1117");
                } else {
                    paymentRequest.setWalletcheck("");
                }
                paymentRequest.setSelectedSeats(selectedSeats.toString());
                submitPaymentRequest();
            } else {
                // Both checks run, so the message follows whichever section flag is set; with
                // neither set no message appears.
                if (cashCardSelected) {
                    showErrorDialog(getString(R.string.select_cashcard));
                }
                if (walletSelected) {
                    showErrorDialog(getString(R.string.select_wallet));
                }
            }
        } else {
            if (cashCardSelected) {
                showErrorDialog(getString(R.string.select_cashcard));
            }
            if (walletSelected) {
                showErrorDialog(getString(R.string.select_wallet));
            }
        }
    }

    /**
     * Debit card check in field order: number present and longer than 8, brand and gateway code
     * from debitCards, number validity, then, unless the card is a known CardType.MAESTRO, expiry
     * month, year, CVV of at least 3 characters, name and expiry date. The first failing field
     * gets an error and the method returns; success clears errors and builds a request with mode
     * "2".
     */
    private void validateAndPayByCard() {
        isMaestro = false;
        if (cardNumberField.getText().toString().equalsIgnoreCase("")) {
            cardNumberField.setError(getString(R.string.cardno_empty_validation));
            cardNumberField.requestFocus();
            cardNumberField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            cardNumberField.setError(null);
            cardNumberField.clearFocus();
            cardNumber = cardNumberField.getText().toString();
            // Eight or fewer characters count as an invalid number without further checks, so
            // "12345678" is rejected here.
            if (!cardNumberField.getText().toString().equalsIgnoreCase("") && cardNumberField.getText().toString().length() > 8) {


                final CardType cardType = CardType.fromCardNumber(cardNumberField.getText().toString());
                final BitmapDrawable bitmapDrawable = new BitmapDrawable(this.getResources(), cardType.getBitmap(context));
                cardNumberField.setCompoundDrawablesWithIntrinsicBounds(null, null, bitmapDrawable, null);

                // The detected brand's display name is searched for in each debit type's name, and
                // the last type containing it supplies cardTypeCode.
                for (int j = 0; j < debitCards.size(); j++) {
                    if (debitCards.get(j).getPayTypeName().contains(cardType.cardName)) {
                        cardTypeCode = debitCards.get(j).getCiti_PG_Code();
                    }
                }
                // A CardType.MAESTRO card with a known code skips the expiry, CVV and name checks
                // and sends those values as empty text; one without a code is checked like any
                // other card.
                if (cardType == CardType.MAESTRO) {
                    if (cardTypeCode != null) {
                        cardNumberField.setError(null);
                        cardNumberField.clearFocus();
                        isMaestro = true;
                        cardName = "";
                        cvv = "";
                        expiryYear = "";
                        expiryMonth = "";
                        cardName = "";
                    }
                }
                // On the debit path the number is validated before the other fields; the credit
                // path checks it after them.
                final CardNumberValidator validator = new CardNumberValidator(cardNumberField.getText().toString());
                if (!validator.isValid()) {
                    cardNumberField.requestFocus();
                    cardNumberField.setError(getString(R.string.cardno_validation));
                    cardNumberField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                } else {
                    cardNumberField.setError(null);
                    cardNumberField.clearFocus();
                    if (!isMaestro) {
                        if (expiryMonthField.getText().toString().equalsIgnoreCase("")) {
                            expiryMonthField.setError(getString(R.string.expiremonth_validation));

                            return;
                        } else {
                            expiryMonthField.setError(null);

                            expiryMonth = expiryMonthField.getText().toString();
                        }
                        if (debitExpiryYearEdit.getText().toString().equalsIgnoreCase("")) {
                            debitExpiryYearEdit.setError(getString(R.string.expireyear_validation));
                            return;
                        } else {
                            debitExpiryYearEdit.setError(null);
                        }
                        if (cvvField.getText().toString().equalsIgnoreCase("")) {
                            cvvField.requestFocus();
                            cvvField.setError(getString(R.string.cvv_validation));

                            return;
                        } else if (cvvField.getText().toString().length() < 3) {
                            cvvField.requestFocus();
                            cvvField.setError(getString(R.string.cvv_valid_validation));

                            return;
                        } else {
                            cvvField.setError(null);
                            cvvField.clearFocus();

                            cvv = cvvField.getText().toString();
                        }
                        if (cardNameField.getText().toString().equalsIgnoreCase("")) {
                            cardNameField.requestFocus();

                            cardNameField.setError(getString(R.string.cardname_validation));

                            return;
                        } else {
                            cardNameField.setError(null);
                            cardNameField.clearFocus();
                            cardName = cardNameField.getText().toString();
                        }
                        // The year field holds four digits; parsing with "yyyy" and formatting
                        // with "yy" keeps the last two, so a year ending in 29 becomes "29". A
                        // parse failure is only printed and leaves expiryYear unchanged.
                        dateFormat = new SimpleDateFormat("yyyy", Locale.US);
                        try {
                            calendar.setTime(dateFormat.parse(debitExpiryYearEdit.getText().toString()));
                            dateFormat = new SimpleDateFormat("yy", Locale.US);
                            dateFormat.parse(dateFormat.format(calendar.getTime()));
                            expiryYear = dateFormat.format(calendar.getTime());
                        } catch (final ParseException e) {
                            e.printStackTrace();
                        }

                        // CreditCard checks the expiry built from the month and the four-digit
                        // year; an invalid result marks the year field and stops. Any exception in
                        // this check, such as a non-numeric month, is printed and the payment
                        // continues.
                        try {
                            final CreditCard card = new CreditCard(cardNumberField.getText().toString(), Integer.parseInt(expiryMonth), Integer.parseInt(debitExpiryYearEdit.getText().toString()), cvvField.getText()
                                    .toString(), "");
                            if (!card.isValid()) {
                                debitExpiryYearEdit.setError(getString(R.string.expireyear_valid_validation));

                                return;
                            } else {
                                debitExpiryYearEdit.setError(null);
                            }
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Errors are cleared once more right before the request is built, since
                    // earlier branches set and cleared them field by field.
                    clearValidationErrors();
                    buildCardPaymentRequest("2");
                }

            } else {
                cardNumberField.setError(getString(R.string.cardno_validation));
                cardNumberField.requestFocus();
                cardNumberField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            }
        }
    }

    EditText cardNumberInput;
    Float defaultTen = 10F;

    /**
     * Wallet amounts for updateFareDisplay: amountO is the eligible balance from the response,
     * amountN the amount shown as deducted, amountZ the payable fare captured when first computed,
     * walletBalance the whole balance and fareTotal the balance shown as left.
     */
    private float amountN = 0.00f;
    private float amountO = 0.00f;
    private float amountZ = 0.00f;
    Float walletBalance = 0.00f;
    float fareTotal = 0;


    /**
     * Credit card check: number present and longer than 8, brand and code from creditCards, then,
     * unless the card is a known CardType.MAESTRO, expiry month, year, CVV of at least 3
     * characters and name, followed by number validity and the expiry date. The first failure sets
     * an error and returns; success clears errors and builds a request with mode "1".
     */
    private void validateCardAndPay() {
        this.isMaestro = false;
        if (this.cardNumberInput.getText().toString().equalsIgnoreCase("")) {
            this.cardNumberInput.setError(getString(R.string.cardno_empty_validation));
            this.cardNumberInput.requestFocus();
            this.cardNumberInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            this.cardNumber = this.cardNumberInput.getText().toString();
            if (!this.cardNumberInput.getText().toString().equalsIgnoreCase("") && this.cardNumberInput.getText().toString().length() > 8) {
                CardType cardType = CardType.fromCardNumber(this.cardNumberInput.getText().toString());
                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), cardType.getBitmap(this.context));
                this.cardNumberInput.setCompoundDrawablesWithIntrinsicBounds(null, null, bitmapDrawable, null);
                // If several card types contain the detected display name, the last match in
                // creditCards sets cardTypeCode.
                for (int i = 0; i < this.creditCards.size(); i++) {
                    if (this.creditCards.get(i).getPayTypeName().contains(cardType.cardName)) {
                        this.cardTypeCode = this.creditCards.get(i).getCiti_PG_Code();
                    }
                }
                // Maestro cards skip the expiry, CVV and name checks
                if (cardType == CardType.MAESTRO && this.cardTypeCode != null) {
                    this.cardNumberInput.setError(null);
                    this.cardNumberInput.clearFocus();
                    this.isMaestro = true;
                    this.cardName = "";
                    this.cvv = "";
                    this.expiryYear = "";
                    this.expiryMonth = "";
                    this.cardName = "";
                }
                if (!this.isMaestro) {
                    if (this.cardExpiryMonth.getText().toString().equalsIgnoreCase("")) {
                        this.cardExpiryMonth.setError(getString(R.string.expiremonth_validation));
                        return;
                    }
                    this.cardExpiryMonth.setError(null);
                    this.expiryMonth = this.cardExpiryMonth.getText().toString();
                    if (this.cardExpiryYear.getText().toString().equalsIgnoreCase("")) {
                        this.cardExpiryYear.setError(getString(R.string.expireyear_validation));
                        return;
                    }
                    this.cardExpiryYear.setError(null);
                    if (this.cardCvv.getText().toString().equalsIgnoreCase("")) {
                        this.cardCvv.requestFocus();
                        this.cardCvv.setError(getString(R.string.cvv_validation));
                        return;
                    } else if (this.cardCvv.getText().toString().length() < 3) {
                        this.cardCvv.requestFocus();
                        this.cardCvv.setError(getString(R.string.cvv_valid_validation));
                        return;
                    } else {
                        this.cardCvv.setError(null);
                        this.cardCvv.clearFocus();
                        this.cvv = this.cardCvv.getText().toString();
                        if (this.cardHolder.getText().toString().equalsIgnoreCase("")) {
                            this.cardHolder.requestFocus();
                            this.cardHolder.setError(getString(R.string.cardname_validation));
                            return;
                        }
                        this.cardHolder.setError(null);
                        this.cardHolder.clearFocus();
                        this.cardName = this.cardHolder.getText().toString();
                        // Same two-digit year conversion as the debit path; the full four-digit
                        // year is still what the expiry check below uses.
                        this.dateFormat = new SimpleDateFormat("yyyy", Locale.US);
                        try {
                            this.calendar.setTime(this.dateFormat.parse(this.cardExpiryYear.getText().toString()));
                            this.dateFormat = new SimpleDateFormat("yy", Locale.US);
                            this.dateFormat.parse(this.dateFormat.format(this.calendar.getTime()));
                            this.expiryYear = this.dateFormat.format(this.calendar.getTime());
                        } catch (ParseException e2) {
                            e2.printStackTrace();
                        }
                        // The number is validated only after the other fields pass, so a bad
                        // number is reported after the rest of the form is complete.
                        if (!new CardNumberValidator(this.cardNumberInput.getText().toString()).isValid()) {
                            this.cardNumberInput.setError(getString(R.string.cardno_validation));
                            this.cardNumberInput.requestFocus();
                            this.cardNumberInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            return;
                        }
                        this.cardNumberInput.clearFocus();
                        this.cardNumberInput.setError(null);
                        // An expiry that CreditCard rejects marks the year field and stops before
                        // any request is built.
                        if (!new CreditCard(this.cardNumberInput.getText().toString(), Integer.parseInt(this.expiryMonth), Integer.parseInt(this.cardExpiryYear.getText().toString()), this.cardCvv.getText().toString(), "").isValid()) {
                            this.cardExpiryYear.setError(getString(R.string.expireyear_valid_validation));
                            return;
                        }
                        this.cardExpiryYear.setError(null);
                    }
                }
                clearValidationErrors();
                buildCardPaymentRequest("1");
            } else {
                this.cardNumberInput.setError(getString(R.string.cardno_validation));
                this.cardNumberInput.requestFocus();
                this.cardNumberInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }
    }

    /**
     * Builds a card request from the values the validators saved: card number, CVV, name, gateway
     * code and expdate. Mode "1" is credit and "2" debit; apart from the card fields it fills the
     * same booking fields as the other builders.
     */
    private void buildCardPaymentRequest(String paymentMode){
        this.paymentMode = paymentMode;
        this.paymentRequest = new ABPaymentRequest();
        ABPassengerInfo passengerInfo = passengers.get(0);
        if (serviceDetails.getIsRTC().equalsIgnoreCase(getString(R.string.isRTC))) {
            paymentRequest.setBoardingPointId(searchData.getBoardingmapid()+"^"+searchData.getBoardingname()+"^"+searchData.getBoardingTime());
            paymentRequest.setSource_ID(searchData.getBoardingmapid());
            paymentRequest.setDestination_ID(searchData.getDropingmapid());
        } else {
            paymentRequest.setBoardingPointId(searchData.getBoardingmapid());
            paymentRequest.setSource_ID(searchData.getSourceid());
            paymentRequest.setDestination_ID(searchData.getDestinationid());
        }
        paymentRequest.setCardNumber(this.cardNumber);
        if (searchData.getCatcardno() != null) {
            paymentRequest.setCatcardno(searchData.getCatcardno());
        } else {
            paymentRequest.setCatcardno("");
        }
        if (searchData.getCouponcode() != null) {
            paymentRequest.setCouponcode(searchData.getCouponcode());
        } else {
            paymentRequest.setCouponcode("");
        }
        paymentRequest.setCvv(this.cvv);
        paymentRequest.setEmailID(passengerInfo.getEmail());
        // expdate is the month text followed by the two-digit year, so "07" and "29" give "0729";
        // for a known CardType.MAESTRO card both parts are empty and so is the result.
        paymentRequest.setExpdate(expiryMonth + expiryYear);

        if (analytics.getUser() != null) {
            paymentRequest.setKey(AppHelper.getInstance().getUser().getKey());
        } else {
            paymentRequest.setKey("");
        }
        paymentRequest.setJdate(seatListResponse.getJourneyDate());
        paymentRequest.setMobileNo(passengers.get(0).getMobilenumber());
        paymentRequest.setNameOnCard(cardName);
        paymentRequest.setNoOfPassengers(String.valueOf(passengers.size()));
        paymentRequest.setPaymentMode(this.paymentMode);
        paymentRequest.setCardtype(this.cardTypeCode);
        paymentRequest.setSeatTemplateIds(this.seatTemplateIds.toString());
        if (this.seatListResponse.getSeatLayoutUniqueId() != null) {
            paymentRequest.setSeatLayoutUniqueId(this.seatListResponse.getSeatLayoutUniqueId());
        } else {
            paymentRequest.setSeatLayoutUniqueId("");
        }
        paymentRequest.setSelectedSeatFares(this.seatFares.toString());
        paymentRequest.setSelectedSeatType(this.seatTypes.toString());
        paymentRequest.setServiceId(serviceDetails.getServiceKey());
        paymentRequest.setService_taxes(this.serviceTaxes.toString());

        if (searchData.isInsuranceCheck()) {
            paymentRequest.setInsurancecheck("1");
        } else {
            paymentRequest.setInsurancecheck("0");
        }

        this.passengerRequests = new ArrayList<>();
        for (int i2 = 0; i2 < passengers.size(); i2++) {
            this.passengerRequest = new PassengerRequestModel();
            this.passengerRequest.setGender(passengers.get(i2).getGender());
            this.passengerRequest.setAdultage(passengers.get(i2).getAge());
            String[] split = passengers.get(i2).getFullname().split("[\\s,.]+");
            this.passengerRequest.setAdultname(split[0]);
            if (split.length != 1) {
                try {
                    StringBuilder sb = new StringBuilder();
                    for (int i4 = 1; i4 < split.length; i4++) {
                        sb.append(split[i4]);
                        if (i4 < split.length - 1) {
                            sb.append(" ");
                        }
                    }
                    this.passengerRequest.setLastname(sb.toString());
                } catch (Exception e2) {
                    e2.printStackTrace();
                    this.passengerRequest.setLastname(split[1]);
                }
            } else {
                this.passengerRequest.setLastname("");
            }
            this.passengerRequests.add(this.passengerRequest);
        }
        this.paymentRequest.setPassengers(this.passengerRequests);
        this.paymentRequest.setJdate(this.seatListResponse.getJourneyDate());
        if (walletChecked) {
            this.paymentRequest.setWalletcheck("1117");
        } else {
            this.paymentRequest.setWalletcheck("");
        }

        paymentRequest.setSelectedSeats(this.selectedSeats.toString());
        submitPaymentRequest();
    }




    /**
     * Builds the request for paying from the wallet balance alone: no card fields, an empty
     * payment mode and an empty card type, and the wallet flag set because processPayment calls it
     * only while walletChecked is set. It does not change the paymentMode field.
     */
    private void buildWalletPaymentRequest(){
        ABPassengerInfo passengerInfo = passengers.get(0);
        this.paymentRequest = new ABPaymentRequest();
        if (serviceDetails.getIsRTC().equalsIgnoreCase(getString(R.string.isRTC))) {
            this.paymentRequest.setBoardingPointId(searchData.getBoardingmapid()+"^"+searchData.getBoardingname()+"^"+searchData.getBoardingTime());
            this.paymentRequest.setSource_ID(searchData.getBoardingmapid());
            this.paymentRequest.setDestination_ID(searchData.getDropingmapid());
        } else {
            this.paymentRequest.setBoardingPointId(searchData.getBoardingmapid());
            this.paymentRequest.setSource_ID(searchData.getSourceid());
            this.paymentRequest.setDestination_ID(searchData.getDestinationid());
        }




        paymentRequest.setJdate(seatListResponse.getJourneyDate());
        paymentRequest.setCardNumber("");
        if (searchData.getCatcardno() != null) {
            paymentRequest.setCatcardno(searchData.getCatcardno());
        } else {
            paymentRequest.setCatcardno("");
        }
        if (searchData.getCouponcode() != null) {
            paymentRequest.setCouponcode(searchData.getCouponcode());
        } else {
            paymentRequest.setCouponcode("");
        }
        paymentRequest.setCvv("");
        paymentRequest.setEmailID(passengerInfo.getEmail());
        paymentRequest.setExpdate("");

        if (AppHelper.getInstance().getUser() != null) {
            paymentRequest.setKey(AppHelper.getInstance().getUser().getKey());
        } else {
            paymentRequest.setKey("");
        }
        paymentRequest.setMobileNo(passengers.get(0).getMobilenumber());
        paymentRequest.setNameOnCard("");
        paymentRequest.setNoOfPassengers(String.valueOf(passengers.size()));
        paymentRequest.setPaymentMode("");
        paymentRequest.setCardtype("");
        paymentRequest.setSeatTemplateIds(this.seatTemplateIds.toString());
        if (seatListResponse.getSeatLayoutUniqueId() != null) {
            paymentRequest.setSeatLayoutUniqueId(seatListResponse.getSeatLayoutUniqueId());
        } else {
            paymentRequest.setSeatLayoutUniqueId("");
        }
        paymentRequest.setSelectedSeatFares(this.seatFares.toString());
        paymentRequest.setSelectedSeatType(this.seatTypes.toString());
        paymentRequest.setServiceId(serviceDetails.getServiceKey());
        paymentRequest.setService_taxes(this.serviceTaxes.toString());
        if (searchData.isInsuranceCheck()) {
            this.paymentRequest.setInsurancecheck("1");
        } else {
            paymentRequest.setInsurancecheck("0");
        }

        this.passengerRequests = new ArrayList<>();
        for (int i2 = 0; i2 < passengers.size(); i2++) {
            this.passengerRequest = new PassengerRequestModel();
            this.passengerRequest.setGender(passengers.get(i2).getGender());
            this.passengerRequest.setAdultage(passengers.get(i2).getAge());
            String[] split = passengers.get(i2).getFullname().split("[\\s,.]+");
            this.passengerRequest.setAdultname(split[0]);
            if (split.length != 1) {
                try {
                    StringBuilder sb = new StringBuilder();
                    for (int i4 = 1; i4 < split.length; i4++) {
                        sb.append(split[i4]);
                        if (i4 < split.length - 1) {
                            sb.append(" ");
                        }
                    }
                    this.passengerRequest.setLastname(sb.toString());
                } catch (Exception e2) {
                    e2.printStackTrace();
                    this.passengerRequest.setLastname(split[1]);
                }
            } else {
                this.passengerRequest.setLastname("");
            }
            this.passengerRequests.add(this.passengerRequest);
        }
        paymentRequest.setPassengers(this.passengerRequests);

        if (this.walletChecked) {
            this.paymentRequest.setWalletcheck("1117");
        } else {
            this.paymentRequest.setWalletcheck("");
        }

        paymentRequest.setSelectedSeats(this.selectedSeats.toString());
        submitPaymentRequest();
    }



    /**
     * Computes payableFare on first use and redraws the fare and wallet texts. With the wallet
     * checked it closes the card, debit, wallet type, bank and cash card sections, then either
     * shows the confirm panel, when the eligible amount covers the fare, or shows the rest due.
     * Unchecked, it shows the full payable fare and the whole balance.
     */
    private void updateFareDisplay() {
        // The payable fare is computed once, then split between wallet and other payment options
        try {
            // Example: fare "500", coupon 50, category card 20, operator 10 and insurance 15 give
            // 500 - 50 = 450, then 450 - 20 - 10 + 15 = 435. A coupon of at least the base fare
            // replaces the fare with defaultTen, 10, before the other terms apply. Any parse
            // failure leaves payableFare at 0, so the next call tries again.
            if (payableFare == 0.0f) {
                Float baseFare = Float.parseFloat(this.fare.replace(getString(R.string.rupeestring), "").replace(",", ""));
                if (searchData.getCoupondiscount() == null) {
                    couponDiscount = 0f;
                }
                else{
                    couponDiscount = Float.parseFloat(searchData.getCoupondiscount());
                }
                // The category card discount applies only when both its card number and its
                // discount are present.
                if (searchData.getCatcardno() == null || searchData.getCatcarddiscount() == null) {
                    catCardDiscount = 0f;
                } else {
                    catCardDiscount = Float.parseFloat(searchData.getCatcarddiscount());
                }
                if (searchData.getInsuranceamount() != null) {
                    insuranceAmount = Float.parseFloat(searchData.getInsuranceamount());
                } else {
                    insuranceAmount = 0.0f;
                }
                if (couponDiscount >= baseFare) {
                    payableFare = this.defaultTen;
                } else {
                    payableFare = Float.parseFloat(fare.replace(getString(R.string.rupeestring), "").replace(",", "")) - couponDiscount;
                }
                payableFare = payableFare - catCardDiscount - operatorDiscount + insuranceAmount;
                //for WalletFare
                amountZ = payableFare;
                totalDiscount = catCardDiscount + couponDiscount;
            }
        } catch (Exception unused) {
        }
        try {
            if (walletChecked) {
                cardSelected = false;
                debitSelected = false;
                walletSelected = false;
                bankExpanded = false;
                cashCardSelected = false;
                updateSectionVisibility();
                // compare is 0 or more when amountO, the eligible amount, covers payableFare.
                int compare = Float.compare(amountO, this.payableFare);

                // fareTotal, the balance shown as left, is computed only when both amounts are
                // nonzero: a wallet of 800 with 300 eligible gives 500. When they are equal it is
                // 0 if the fare exceeds them, else eligible minus fare, so 300 each against a fare
                // of 200 gives 100. Otherwise fareTotal keeps its previous value.
                if (amountO != 0.0f && walletBalance != 0.0f) {
                    if (amountO > walletBalance) {
                        fareTotal = amountO - walletBalance;
                    } else if (amountO < walletBalance) {
                        fareTotal = walletBalance - amountO;
                    } else if (amountO == walletBalance) {
                        if (amountZ > amountO) {
                            fareTotal = 0f;
                        } else {
                            fareTotal = amountO - amountZ;
                        }
                    }
                }

                // Covered: the payment options are hidden and the confirm panel with the
                // wallet-only pay button is shown. Net payable shows the samplebasefare text and
                // the deduction shows amountO.
                if (compare >= 0) {
                    if (walletChecked) {
                        this.amountN = amountO;
                        this.paymentCompleteDetailLayout.setVisibility(View.GONE);
                        this.confirmLayout.setVisibility(View.VISIBLE);
                        this.payButton.setVisibility(View.VISIBLE);
                        this.infoLayout.setVisibility(View.GONE);
                        this.fareView.setText(getString(R.string.samplebasefare));
                        this.fareSummaryView.setText(getString(R.string.samplebasefare));
                        this.baseFareLabelView.setText(getString(R.string.rupeestring) + String.format("%.2f", amountN));
                        this.deductionView.setText(getString(R.string.deditcode) + " " + getString(R.string.rupeestring) + String.format("%.2f", amountO));
                        this.abhicashBalanceText.setText(getString(R.string.rupeestring) + String.format("%.2f", fareTotal));

                    } else {
                        this.amountN = 0.0f;
                        this.paymentCompleteDetailLayout.setVisibility(View.VISIBLE);
                        if (this.infoOverlayResponse != null) {
                            this.infoLayout.setVisibility(View.VISIBLE);
                        } else {
                            this.infoLayout.setVisibility(View.GONE);
                        }
                        this.confirmLayout.setVisibility(View.GONE);
                        this.payButton.setVisibility(View.GONE);
                        initLayoutMetrics();
                        this.baseFareLabelView.setText(getString(R.string.deditcode) + " " + getString(R.string.samplebasefare));
                        this.deductionView.setText(getString(R.string.deditcode) + " " + getString(R.string.samplebasefare));
                        this.fareView.setText(getString(R.string.rupeestring) + String.format("%.2f", payableFare));
                        this.fareSummaryView.setText(getString(R.string.rupeestring) + String.format("%.2f", payableFare));
                        this.abhicashBalanceText.setText(getString(R.string.rupeestring) + String.format("%.2f", fareTotal));
                    }
                } else {
                    // Not covered: the rest is due by another method. 300 eligible against a fare
                    // of 435 leaves 135 as net payable with 300 shown as deducted, and the payment
                    // options stay visible.
                    this.excessAmount = payableFare - amountO;
                    this.amountN = amountO;
                    this.paymentCompleteDetailLayout.setVisibility(View.VISIBLE);
                    if (this.infoOverlayResponse != null) {
                        this.infoLayout.setVisibility(View.VISIBLE);
                    } else {
                        this.infoLayout.setVisibility(View.GONE);
                    }
                    this.confirmLayout.setVisibility(View.GONE);
                    this.payButton.setVisibility(View.GONE);
                    initLayoutMetrics();
                    this.fareView.setText(getString(R.string.rupeestring) + String.format("%.2f", excessAmount));
                    this.fareSummaryView.setText(getString(R.string.rupeestring) + String.format("%.2f", excessAmount));
                    this.baseFareLabelView.setText(getString(R.string.deditcode) + " " + getString(R.string.rupeestring) + String.format("%.2f", amountN));
                    this.deductionView.setText(getString(R.string.deditcode) + " " + getString(R.string.rupeestring) + String.format("%.2f", amountN));
                    this.abhicashBalanceText.setText(getString(R.string.rupeestring) + String.format("%.2f", fareTotal));
                }
            } else {
                // Unchecked: nothing is deducted, the balance shown as left is the whole wallet
                // balance and the net payable is the full fare.
                this.amountN = 0.0f;
                this.fareTotal = walletBalance;
                this.paymentCompleteDetailLayout.setVisibility(View.VISIBLE);
                if (this.infoOverlayResponse != null) {
                    this.infoLayout.setVisibility(View.VISIBLE);
                } else {
                    this.infoLayout.setVisibility(View.GONE);
                }
                this.confirmLayout.setVisibility(View.GONE);
                this.payButton.setVisibility(View.GONE);
                initLayoutMetrics();
                this.fareView.setText(getString(R.string.rupeestring) + String.format("%.2f", payableFare));
                this.fareSummaryView.setText(getString(R.string.rupeestring) + String.format("%.2f", payableFare));
                this.baseFareLabelView.setText(getString(R.string.deditcode) + " " + getString(R.string.samplebasefare));
                this.deductionView.setText(getString(R.string.deditcode) + " " + getString(R.string.samplebasefare));
                this.abhicashBalanceText.setText(getString(R.string.rupeestring) + String.format("%.2f", fareTotal));
            }
            // Insurance, total discount and service tax amount are rewritten on every call; a
            // non-numeric couponAmount skips only its own line.
            try {
                this.insuranceText.setText(getString(R.string.rupeestring) + String.format("%.2f", insuranceAmount));
                this.discountView.setText("- " + getString(R.string.rupeestring) + String.format("%.2f", totalDiscount));
                if (couponAmount != null) {
                    this.couponAmountView.setText(getString(R.string.rupeestring) + String.format("%.2f", Float.parseFloat(couponAmount)));
                }
            } catch (Exception unused2) {}
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // The balance line shows what is left after deduction when checked, and the whole wallet
        // balance otherwise.
        if (walletChecked) {
            this.cashBalanceText.setText(getString(R.string.rupeestring) + String.format("%.2f", Float.valueOf(fareTotal)));
            return;
        }
        this.cashBalanceText.setText(getString(R.string.rupeestring) + String.format("%.2f", this.walletBalance));
    }

	StringBuilder walletNames,creditCardNames,debitCardNames,cashCardNames;

    RelativeLayout bankSection,upiSection,cardSection,detailMainLayout,cashCard2Layout,debit2Layout;
    ImageView iconImageView;
    /**
     * Section flags: cashCardSelected, cardSelected for credit, debitSelected, bankExpanded for
     * net banking, walletSelected for wallet types, cardSelected2 for offers and upiSelected. The
     * tap handlers set at most one of them; detailsExpanded tracks the journey details block.
     */
    boolean cashCardSelected,cardSelected,debitSelected,bankExpanded,walletSelected,detailsExpanded,cardSelected2,upiSelected;

    TextView offerTitle,offerTagLine,offerTagLineAlt;
	/**
	 * Month and year adapters built in onCreate; showOptionsDialog attaches one of them according
	 * to its title.
	 */
	ArrayAdapter<String> monthAdapter,yearAdapter;
    EditText debitExpiryYearEdit,cardExpiryMonth,cardExpiryYear,cardHolder,cardCvv,cardNumber2,addressField,cardNameField,cardNumberField,cashCardInput;
    TextInputLayout debitExpiryYearLayout,debitExpiryMonthLayout;
    TextInputLayout cardExpiryYearLayout,cardHolderLayout,cardCvvLayout,cardExpiryMonthLayout,cardNumberLayout,debitCardNoLayout,debitCardNameLayout,debitCvvLayout;
	LinearLayout cashCardContent,upiDescLayout,cashCardPrompt,offersContainer;
    String couponCode="";
	/**
	 * Payment types by kind from loadPaymentTypes; allCardTypes holds the special offer types,
	 * cardTypesM the UPI types, and popularNetBanks the popular subset that populatePopularCards
	 * picks out of netBankingBanks.
	 */
	public ArrayList<ABPaymentCardType> popularNetBanks,allCardTypes,debitCards,cashCards,wallets,creditCards,cardTypesM,netBankingBanks;	
	/**
	 * selectedCardType is the tapped cash card or wallet tile, selectedCardType2 the offer whose
	 * pay button was pressed and selectedBankType the chosen bank; updateSectionVisibility clears
	 * the first and last on every section change.
	 */
	private ABPaymentCardType selectedCardType,selectedCardType2,selectedBankType;
    private LinearLayout cardFormLayout,cashCardLayout,paymentCompleteDetailLayout,detailLayout,bankExpandedLayout,bankCollapsedLayout,cardCollapsedLayout,debitLayout,debitDetailLayout,cashCardDetailLayout,upiExpandedLayout;
	private TextView dialogTitleText,cashCardSummary,cashCardSummaryAlt,walletSummary,bankNameText,creditCardTypeText,creditCardType2Text,debitCardTypeText,debitCardType2Text,wallet2Text;
	private LinearLayout rootContainer;
	/**
	 * One entry per offer row, true only for the row whose detail is open; an offer header tap
	 * sets exactly one, and a detail tap sets all to false.
	 */
	Boolean[] offerSelections;
    
    /**
     * Shows a list of months or years, chosen by comparing the title with the expirymonth and
     * expiryyear strings ignoring case; any other title gets no list. A tap writes the value into
     * the open card form and closes the dialog. Nothing is shown while the activity is finishing.
     */
    private void showOptionsDialog(String title){
		if(!isFinishing()) {
		dialogTitle=title;
		abhicashDialog = new Dialog(this);
		abhicashDialog.setContentView(R.layout.popup_list);
		// A transparent window background leaves the popup_list layout to draw its own background.
		abhicashDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));
		dialogTitleText = (TextView) abhicashDialog.findViewById(R.id.titleTextView);
		optionsList = (ListView) abhicashDialog.findViewById(R.id.lv);

		if (abhicashDialog.isShowing()) {
			abhicashDialog.dismiss();
		}
		if(dialogTitle.equalsIgnoreCase(getString(R.string.expirymonth))) {
			optionsList.setAdapter(monthAdapter);
		}else if(dialogTitle.equalsIgnoreCase(getString(R.string.expiryyear))) {
			optionsList.setAdapter(yearAdapter);
		}

		dialogTitleText.setText(dialogTitle);
		abhicashDialog.setCancelable(true);
		abhicashDialog.show();

		optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String selectedValue = (String) parent.getItemAtPosition(position);
				// The month or year goes to the credit form when cardSelected is set and to the
				// debit form when debitSelected is set. If both flags are set, both forms receive
				// the value.
				if(dialogTitle.equalsIgnoreCase(getString(R.string.expirymonth))) {
					if(cardSelected) {
						cardExpiryMonth.setText(selectedValue);
					}
					if(debitSelected) {
						addressField.setText(selectedValue);
					}
				}
				else if(dialogTitle.equalsIgnoreCase(getString(R.string.expiryyear))) {
					if(cardSelected) {
						cardExpiryYear.setText(selectedValue);
					}
					if(debitSelected) {
						debitExpiryYearEdit.setText(selectedValue);
					}
				}
				abhicashDialog.dismiss();

			}
		});
		}
	}
    /**
     * Redraws every payment section from the flags. It clears the cash card, wallet and bank
     * selections, rebuilds the three tile grids and clears field errors, then opens or closes each
     * section, emptying the fields of a closed credit, debit or UPI form. With any section open
     * the footer and info panel are hidden and the journey details collapse; with none open,
     * showInfoOverlay runs.
     */
    private void updateSectionVisibility(){
        analytics.hideKeyboard(this);
        // Clearing the selections before the rebuild leaves every tile unchecked, so a pick has to
        // be made again after any section change.
        selectedCardType = null;
        selectedBankType = null;
        populatePaymentCards();
        populateCards();
        populatePopularCards();
        clearValidationErrors();
        if (cardSelected) {
            cardCollapsedLayout.setVisibility(View.GONE);
            cardSection.setVisibility(View.VISIBLE);
            cardFormLayout.setVisibility(View.VISIBLE);
        } else {
            cardCollapsedLayout.setVisibility(View.VISIBLE);
            cardSection.setVisibility(View.GONE);
            cardFormLayout.setVisibility(View.GONE);
            // A closed credit form loses its typed values and its input layout errors.
            cardExpiryYear.setText("");
            cardHolder.setText("");
            cardCvv.setText("");
            cardNumber2.setText("");
            cardExpiryMonth.setText("");
            cardExpiryYearLayout.setError(null);
            cardHolderLayout.setError(null);
            cardCvvLayout.setError(null);
            cardNumberLayout.setError(null);
            cardExpiryMonthLayout.setError(null);
        }
        if (debitSelected) {
            debitDetailLayout.setVisibility(View.VISIBLE);
            debit2Layout.setVisibility(View.VISIBLE);
            debitLayout.setVisibility(View.GONE);
        } else {
            debitDetailLayout.setVisibility(View.GONE);
            debit2Layout.setVisibility(View.GONE);
            debitLayout.setVisibility(View.VISIBLE);
            // debitSelected controls the debit card form here. Closing it empties that form's
            // fields and errors the same way.
            debitExpiryYearEdit.setText("");
            cardNameField.setText("");
            cvvField.setText("");
            cardNumberField.setText("");
            addressField.setText("");
            debitCardNoLayout.setError(null);
            debitCardNameLayout.setError(null);
            debitCvvLayout.setError(null);
            debitExpiryYearLayout.setError(null);
            debitExpiryMonthLayout.setError(null);
        }
        if (bankExpanded) {
            bankExpandedLayout.setVisibility(View.VISIBLE);
            bankSection.setVisibility(View.VISIBLE);
            bankCollapsedLayout.setVisibility(View.GONE);
            // selectedBankType was cleared at the top, so an opened bank section keeps its current
            // text, the prompt set when it last closed, until a bank is picked.
            if(selectedBankType!=null){
                bankNameText.setText(selectedBankType.getPayTypeName());
            }
        } else {
            bankExpandedLayout.setVisibility(View.GONE);
            bankSection.setVisibility(View.GONE);
            bankCollapsedLayout.setVisibility(View.VISIBLE);
            bankNameText.setText(getString(R.string.selectBank_prompt));
        }
        if (cashCardSelected) {
            cashCardDetailLayout.setVisibility(View.VISIBLE);
            cashCard2Layout.setVisibility(View.VISIBLE);
            cashCardLayout.setVisibility(View.GONE);
        } else {
            cashCardDetailLayout.setVisibility(View.GONE);
            cashCard2Layout.setVisibility(View.GONE);
            cashCardLayout.setVisibility(View.VISIBLE);
        }
        if (walletSelected) {
            upiExpandedLayout.setVisibility(View.VISIBLE);
            upiSection.setVisibility(View.VISIBLE);
            rootContainer.setVisibility(View.GONE);
        } else {
            upiExpandedLayout.setVisibility(View.GONE);
            upiSection.setVisibility(View.GONE);
            rootContainer.setVisibility(View.VISIBLE);
        }
        // The UPI flag drives the UPI detail, the layout4 section and the collapsed UPI row;
        // closing it also empties the UPI address and its error.
        if (upiSelected) {
            cashCardContent.setVisibility(View.VISIBLE);
            cashCardSection.setVisibility(View.VISIBLE);
            cashCardPrompt.setVisibility(View.GONE);
        } else {
            cashCardContent.setVisibility(View.GONE);
            cashCardSection.setVisibility(View.GONE);
            cashCardPrompt.setVisibility(View.VISIBLE);
            cashCardInput.setText("");
            cashCardInput.setError(null);
        }
        // Each offer row has three children: child 0 the header and child 2 the detail. With the
        // offer flag set, the selected row shows its detail and the others their headers; without
        // it all rows show headers. Rows with another child count are left alone.
        if (cardSelected2) {
            if(offerSelections!=null) {
                for (int i = 0; i < offerSelections.length; i++) {
                    LinearLayout child = (LinearLayout) offersContainer.getChildAt(i);
                    if (child != null && child.getChildCount() > 0 && child.getChildCount() == 3) {
                        RelativeLayout view1 = (RelativeLayout) child.getChildAt(0);
                        LinearLayout view3 = (LinearLayout) child.getChildAt(2);

                        if (offerSelections[i]) {
                            view1.setVisibility(View.GONE);
                            view3.setVisibility(View.VISIBLE);
                        } else {
                            view1.setVisibility(View.VISIBLE);
                            view3.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }else{
            if(offerSelections!=null) {
                for (int i = 0; i < offerSelections.length; i++) {
                    LinearLayout child = (LinearLayout) offersContainer.getChildAt(i);
                    if (child != null && child.getChildCount() > 0 && child.getChildCount() == 3) {
                        RelativeLayout view1 = (RelativeLayout) child.getChildAt(0);
                        LinearLayout view3 = (LinearLayout) child.getChildAt(2);
                        view1.setVisibility(View.VISIBLE);
                        view3.setVisibility(View.GONE);
                    }
                }
            }
        }

        // An open section hides the footer and the info panel and collapses the journey details,
        // which also scrolls to the payment area.
        if(cashCardSelected||walletSelected||bankExpanded||cardSelected||debitSelected||cardSelected2||upiSelected){
            footerLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
            collapseDetails();
        }else{
            showInfoOverlay();
        }
    }
    /**
     * Collapses the journey details if open and, after the next layout pass, scrolls so the top of
     * the payment details sits at the top of the scroll view.
     */
    private final void collapseDetails() {
        if (detailsExpanded) {
            detailLayout.setVisibility(View.GONE);
            arrowIcon.setImageResource(R.drawable.payment_downarrow);
            detailMainLayout.setBackgroundResource(R.color.white);
            detailsExpanded = false;
        }
        // scroll to the payment details once they have been laid out
        paymentCompleteDetailLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so it scrolls once rather than on
                // every later layout; waiting for layout lets getTop reflect the collapsed
                // details.
                paymentCompleteDetailLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int top = paymentCompleteDetailLayout.getTop();
                scrollLayout.scrollTo(0, top);
            }
        });
    }
	/**
	 * The toolbar up arrow reports tracking with onPaymentStart false, hides the keyboard and goes
	 * back through super.onBackPressed, so this class's own onBackPressed does not report a second
	 * time.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == android.R.id.home) {
			trackPayment(false);
			analytics.hideKeyboard(this);
			super.onBackPressed();
		}
		return super.onOptionsItemSelected(menuItem);
	}
	/**
	 * Back reports tracking with onPaymentStart false and hides the keyboard before leaving.
	 */
	@Override
	public void onBackPressed() {
		trackPayment(false);
		analytics.hideKeyboard(this);
		super.onBackPressed();
	}
    /**
     * Sorts the stored payment types into lists by matching the type string, ignoring case,
     * against resource strings. Types that match none are dropped. Entries are appended to the
     * lists, which are not cleared here. The method then builds the offer rows and summary texts,
     * and finally calls initLayoutMetrics.
     */
    void loadPaymentTypes(){
        // listAll reads every stored payment type record; each one is then sorted into a list by
        // its type text.
        List<ABPaymentCardType> cardList = null;
        try {
            cardList = ABPaymentCardType.listAll(ABPaymentCardType.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Types are compared with resource strings ignoring case, in the order checked here; a
        // type matching none is skipped.
        for(ABPaymentCardType obj : cardList){
            if(obj.getType().equalsIgnoreCase(getString(R.string.cashcards))){
                cashCards.add(obj);
            }else if(obj.getType().equalsIgnoreCase(getString(R.string.wallet))){
                wallets.add(obj);
            }else if(obj.getType().equalsIgnoreCase(getString(R.string.creditcard))){
                // Credit card types go to creditCards, whose names later fill creditCardTypeText.
                creditCards.add(obj);
            }else if(obj.getType().equalsIgnoreCase(getString(R.string.debitcard))){
                // Debit card types go to debitCards, whose names later fill
                // debitCardTypeText.
                debitCards.add(obj);
            }else if(obj.getType().equalsIgnoreCase(getString(R.string.netbanking))){
                netBankingBanks.add(obj);
            }else  if(obj.getType().equalsIgnoreCase(getString(R.string.special_offer))){
                allCardTypes.add(obj);
			}else if(obj.getType().equalsIgnoreCase(getString(R.string.upi))){
				cardTypesM.add(obj);
			}
        }
         if(allCardTypes!=null) {
            if (allCardTypes.size() > 0) {

                // offerSelections starts with null entries; every offer tap runs Arrays.fill
                // before any entry is read, so updateSectionVisibility only reads it after it
                // holds booleans.
                offerSelections = new Boolean[allCardTypes.size()];
                offersContainer.removeAllViews();
                offersContainer.setVisibility(View.VISIBLE);
                LayoutInflater offerInflater = LayoutInflater.from(this);
                for (int i = 0; i < allCardTypes.size(); i++) {
                    // Each row tags its header, detail and pay button with its index, so the
                    // listeners can find the offer and its slot in offerSelections.
                    View rowLayoutView = offerInflater.inflate(R.layout.include_payment_offer, null);

                    ImageView imageView = (ImageView) rowLayoutView.findViewById(R.id.offerIconImageView);
                    ImageView imageView2 = (ImageView) rowLayoutView.findViewById(R.id.offerIcon2ImageView);
                    TextView offerTextView1 = (TextView) rowLayoutView.findViewById(R.id.offerTextView);
                    TextView offerSubTextView1 = (TextView) rowLayoutView.findViewById(R.id.offersubTextView);
                    TextView offerTextView2 = (TextView) rowLayoutView.findViewById(R.id.offer2TextView);
                    TextView offerSubTextView2 = (TextView) rowLayoutView.findViewById(R.id.offersub2TextView);
                    LinearLayout offerDescriptionLayout = (LinearLayout) rowLayoutView.findViewById(R.id.offerDescriptionLayout);
                    LinearLayout offerDetailLayout = (LinearLayout) rowLayoutView.findViewById(R.id.offerdetailLayout);
                    LinearLayout offer1Layout = (LinearLayout) rowLayoutView.findViewById(R.id.offerLayout);
                    Button payButton = (Button) rowLayoutView.findViewById(R.id.offerpaynowButton);
                    offerDetailLayout.setVisibility(View.GONE);
                    offer1Layout.setVisibility(View.VISIBLE);
                    offer1Layout.setTag(i);
                    offerDetailLayout.setTag(i);
                    payButton.setTag(i);
                    if (allCardTypes.get(i).getDescription() != null) {
                        offerDescriptionLayout.removeAllViews();
                        // The description splits on newlines into one line view each; an empty
                        // line still gets a view, left with no text.
                        String[] descriptionArray = allCardTypes.get(i).getDescription().split("\n");
                        if (descriptionArray != null && descriptionArray.length > 0) {
                            LayoutInflater inflater = LayoutInflater.from(this);
                            for (int j = 0; j < descriptionArray.length; j++) {
                                View descView = inflater.inflate(R.layout.row_descriptionline, null);

                                TextView descriptionTextView = (TextView) descView.findViewById(R.id.descriptionTextView);
                                descriptionTextView.setTypeface(analytics.getLightTypeface());
                                if (descriptionArray[j] != null && !TextUtils.isEmpty(descriptionArray[j])) {
                                    descriptionTextView.setText(descriptionArray[j]);
                                }
                                offerDescriptionLayout.addView(descView);
                            }
                        }
                        offerDescriptionLayout.setVisibility(View.VISIBLE);
                    } else {
                        offerDescriptionLayout.setVisibility(View.GONE);
                    }
                    if ((allCardTypes.get(i).getPayTypeLogo() != null) && !TextUtils.isEmpty(allCardTypes.get(i).getPayTypeLogo())) {
                        // Picasso loads the same logo into the header and detail icons, showing
                        // progress_animate until it arrives.
                        Picasso.with(this).load(allCardTypes.get(i).getPayTypeLogo()).placeholder(R.drawable.progress_animate).into(imageView);
                        Picasso.with(this).load(allCardTypes.get(i).getPayTypeLogo()).placeholder(R.drawable.progress_animate).into(imageView2);
                    }
                    if ((allCardTypes.get(i).getTitle() != null) && !TextUtils.isEmpty(allCardTypes.get(i).getTitle())) {
                        offerTextView2.setText(allCardTypes.get(i).getTitle());
                        offerTextView1.setText(allCardTypes.get(i).getTitle());
                    }
                    if ((allCardTypes.get(i).getTagLine() != null) && !TextUtils.isEmpty(allCardTypes.get(i).getTagLine())) {

                        offerSubTextView1.setText(allCardTypes.get(i).getTagLine());
                        offerSubTextView2.setText(allCardTypes.get(i).getTagLine());
                    }

                    // Tapping an offer header closes every other section, marks only this row as
                    // selected and sets the offer flag, so updateSectionVisibility opens this
                    // row's detail.
                    offer1Layout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            cashCardSelected = false;
                            bankExpanded = false;
                            cardSelected = false;
                            debitSelected = false;
                            walletSelected = false;
                            upiSelected = false;

                            Arrays.fill(offerSelections, false);
                            offerSelections[Integer.parseInt(v.getTag().toString())] = true;
                            cardSelected2 = true;
                            updateSectionVisibility();

                        }
                    });
                    // Tapping an open detail flips the offer flag and clears every row's
                    // selection, so all rows show their headers whichever way the flag ends up.
                    offerDetailLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (cardSelected2) {
                                cardSelected2 = false;
                            } else {
                                cardSelected2 = true;
                            }
                            upiSelected = false;
                            cashCardSelected = false;
                            bankExpanded = false;
                            cardSelected = false;
                            debitSelected = false;
                            walletSelected = false;
                            Arrays.fill(offerSelections, false);
                            updateSectionVisibility();

                        }
                    });
                    // The pay button stores this row's offer in selectedCardType2 and goes through
                    // processPayment, which sends it while cardSelected2 is set.
                    payButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (v.getTag() != null) {
                                selectedCardType2 = allCardTypes.get(Integer.parseInt(v.getTag().toString()));
                                processPayment();
                            }
                        }
                    });
                    analytics.logEvent("ABFinalPaymentFragment", "Credit set Image height: " + imageHeight);
                    analytics.logEvent("ABFinalPaymentFragment", "Credit set Image width: " + imageWidth);
                    // Offer logos get explicit sizes only when imageWidth and imageHeight are both
                    // nonzero; the same layout params go to both icons.
                    if (imageWidth != 0 && imageHeight != 0) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                        layoutParams.width = imageWidth;
                        layoutParams.height = imageHeight;
                        imageView.setLayoutParams(layoutParams);
                        imageView2.setLayoutParams(layoutParams);
                    }
                    // Logs the logo's measured size once the row has been laid out.
                    logImageSize(imageView);
                    offersContainer.addView(rowLayoutView);
                }
            }else{
                offersContainer.setVisibility(View.GONE);
            }
        }
        // Name summaries are built only for kinds that have entries; for any other kind the
        // builder stays null and its summary below becomes empty text.
        if (cashCards != null && cashCards.size() > 0) {

            cashCardNames = new StringBuilder();

            for (int i = 0; i < cashCards.size(); i++) {
                // Joins the names with ", ", skipping the separator after the last entry. For A, B
                // and C the result is "A, B, C". A name is appended only when no earlier entry has
                // the same name.
                if (!ABPaymentFragmentAddMoney.isRepeatedName(cashCards, i)) {
                    cashCardNames.append(cashCards.get(i).getPayTypeName());
                    if (i != (cashCards.size() - 1)) {
                        cashCardNames.append(", ");
                    }
                }
            }
        }

        if (wallets != null && wallets.size() > 0) {
            walletNames = new StringBuilder();
            for (int i = 0; i < wallets.size(); i++) {
                if (!ABPaymentFragmentAddMoney.isRepeatedName(wallets, i)) {

                    walletNames.append(wallets.get(i).getPayTypeName());
                    if (i != (wallets.size() - 1)) {
                        walletNames.append(", ");
                    }
                }
            }
        }
        if (creditCards != null && creditCards.size() > 0) {
            creditCardNames = new StringBuilder();
            for (int i = 0; i < creditCards.size(); i++) {
                if (!ABPaymentFragmentAddMoney.isRepeatedName(creditCards, i)) {

                    creditCardNames.append(creditCards.get(i).getPayTypeName());
                    if (i != (creditCards.size() - 1)) {
                        creditCardNames.append(", ");
                    }
                }
            }
        }
        if (debitCards != null && debitCards.size() > 0) {
            debitCardNames = new StringBuilder();
            for (int i = 0; i < debitCards.size(); i++) {
                if (!ABPaymentFragmentAddMoney.isRepeatedName(debitCards, i)) {

                    debitCardNames.append(debitCards.get(i).getPayTypeName());
                    if (i != (debitCards.size() - 1)) {
                        debitCardNames.append(", ");
                    }
                }
            }
        }
        // When isRepeatedName skips the last entry, the text still ends with the ", " written
        // after the entry before; that tail is cut, so "A, B, " becomes "A, B".
        String boardingText = cashCardNames != null ? cashCardNames.toString() : "";
        if (boardingText.length()>0){
            if (boardingText.endsWith(", ")){
                boardingText = boardingText.substring(0,boardingText.length()-2);
            }
        } else {
            boardingText="";
        }


        // Each summary goes to both the collapsed row and the expanded header of its section.
        cashCardSummary.setText(boardingText);
        cashCardSummaryAlt.setText(boardingText);

        String builderText = walletNames != null ? walletNames.toString() : "";
        if (builderText.length()>0){
            if (builderText.endsWith(", ")){
                builderText = builderText.substring(0,builderText.length()-2);
            }
        } else {
            builderText="";
        }
        walletSummary.setText(builderText);
        wallet2Text.setText(builderText);
        builderText = creditCardNames != null ? creditCardNames.toString() : "";
        if (builderText.length()>0){
            if (builderText.endsWith(", ")){
                builderText = builderText.substring(0,builderText.length()-2);
            }
        } else {
            builderText="";
        }
        creditCardTypeText.setText(builderText);
        creditCardType2Text.setText(builderText);
        builderText = debitCardNames != null ? debitCardNames.toString() : "";
        if (builderText.length()>0){
            if (builderText.endsWith(", ")){
                builderText = builderText.substring(0,builderText.length()-2);
            }
        } else {
            builderText="";
        }
        debitCardTypeText.setText(builderText);
        debitCardType2Text.setText(builderText);
        // UPI section texts come from the first UPI type only; without UPI types the tag lines are
        // emptied and the title hidden.
        if (cardTypesM != null && cardTypesM.size() > 0) {
            if(cardTypesM.get(0).getTagLine()!=null) {
                offerTagLine.setText(cardTypesM.get(0).getTagLine());
                offerTagLineAlt.setText(cardTypesM.get(0).getTagLine());
            }else{
                offerTagLine.setText("");
                offerTagLineAlt.setText("");
            }
        }else{
            offerTagLine.setText("");
            offerTagLineAlt.setText("");
        }
        if (cardTypesM != null && cardTypesM.size() > 0) {
            if(cardTypesM.get(0).getTitle()!=null) {
                offerTitle.setText(cardTypesM.get(0).getTitle());
                offerTitle.setVisibility(View.VISIBLE);
            }else{
                offerTitle.setText("");
                offerTitle.setVisibility(View.GONE);
            }
        }else{
            offerTitle.setText("");
            offerTitle.setVisibility(View.GONE);
        }
        // UPI description lines are built the same way as offer descriptions: one line view per
        // newline-separated piece, replacing any earlier lines.
        if (cardTypesM != null && cardTypesM.size() > 0) {
            if (cardTypesM.get(0).getDescription() != null) {
                upiDescLayout.removeAllViews();
                String[] descriptionArray = cardTypesM.get(0).getDescription().split("\n");
                if (descriptionArray != null && descriptionArray.length > 0) {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    for (int j = 0; j < descriptionArray.length; j++) {
                        View descView = inflater.inflate(R.layout.row_descriptionline, null);

                        TextView descriptionTextView = (TextView) descView.findViewById(R.id.descriptionTextView);
                        descriptionTextView.setTypeface(analytics.getLightTypeface());
                        if (descriptionArray[j] != null && !TextUtils.isEmpty(descriptionArray[j])) {
                            descriptionTextView.setText(descriptionArray[j]);
                        }
                        upiDescLayout.addView(descView);
                    }
                }
                upiDescLayout.setVisibility(View.VISIBLE);
            } else {
                upiDescLayout.setVisibility(View.GONE);
            }
        }else{
            upiDescLayout.setVisibility(View.GONE);
        }
        // Tile sizes are measured after the next layout and the grids rebuilt with them.
        initLayoutMetrics();
    }

	private LinearLayout otherCardsContainer,netBankPopularMainLayout;
	ImageView offerImage;
	/**
	 * cardIndex is the running tile index shared by the grid builders, each resetting it to 0
	 * first; cardsPerRow fixes the grid at 3 tiles per row.
	 */
	int cardIndex=0;
	int cardsPerRow=3;
	/**
	 * Tile size computed in initLayoutMetrics; until that runs both are 0.
	 */
	private float containerWidth,containerHeight,cardHeight, cardWidth;

	/**
	 * Logs an image view's measured height and width after its next layout, removing the listener
	 * after its first call.
	 */
	private void logImageSize(final ImageView image) {
		ViewTreeObserver vto = image.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				image.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				final int mHeight = image.getMeasuredHeight();
				final int mWidth = image.getMeasuredWidth();

				analytics.logEvent(
						"ABFinalPaymentFragment",
						"Offer Image height: " + mHeight);
				analytics.logEvent(
						"ABFinalPaymentFragment",
						"Offer Image width: " + mWidth);

			}
		});
	}
	/**
	 * Waits for rootContainer, the collapsed wallet row, to be laid out, then derives tile sizes
	 * and rebuilds the cash card, wallet and popular bank grids with them. Each call registers a
	 * new one-shot listener.
	 */
	private void initLayoutMetrics() {
		ViewTreeObserver vto = rootContainer.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				rootContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				containerWidth = rootContainer.getMeasuredWidth();
				containerHeight = rootContainer.getMeasuredHeight();
				// three cards per row
				cardWidth = containerWidth/3;
				// A row 1080 pixels wide gives 360 per tile, less 35, so 325.
				cardWidth  = cardWidth - 35;

				try {
					DisplayMetrics metrics = new DisplayMetrics();
					if (metrics != null) {
						getWindowManager().getDefaultDisplay().getMetrics(
								metrics);
					}
					int height = metrics.heightPixels;
					int width = metrics.widthPixels - 10;

					// card height as a share of the screen height
					cardHeight = height * 10.416666f / 100;
					// On a screen 1920 pixels tall, 10.416666% is about 200, and less 10 gives
					// about 190 pixels per tile.
					cardHeight = cardHeight - 10;

					// The grids were built earlier with whatever sizes were known then, possibly
					// 0; rebuilding here applies the measured sizes.
					populateCards();
					populatePaymentCards();
					populatePopularCards();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Picks the popular banks out of netBankingBanks and lays them out as a grid of cardsPerRow
	 * tiles per row in netBankPopularMainLayout. A tap on a tile checks it, unchecks the others,
	 * stores it in selectedBankType and writes its name into bankNameText.
	 */
	private void populatePopularCards() {
		cardIndex=0;
		// popularNetBanks is rebuilt only when net banking types exist; otherwise it keeps its
		// earlier contents.
		if (netBankingBanks.size() > 0)
		{
			popularNetBanks = new ArrayList<>();
			for (int i = 0; i < netBankingBanks.size(); i++)
			{
				// Only the six popular banks named in string resources are kept, compared ignoring
				// case, in the order they appear in netBankingBanks.
				if (netBankingBanks.get(i).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_axis)) ||
						netBankingBanks.get(i).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_hdfc)) ||
						netBankingBanks.get(i).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_icici))||
						netBankingBanks.get(i).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_kotak))||
						netBankingBanks.get(i).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_sbi)) ||
						netBankingBanks.get(i).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_citi)) )
				{
					popularNetBanks.add(netBankingBanks.get(i));
				}
			}
		}


		if (popularNetBanks.size() > 0)
		{
			netBankPopularMainLayout.removeAllViews();
			// Rows needed for n tiles are ceil(n / 3), so 5 banks need 2 rows and 6 slots; the
			// last slot becomes an invisible filler so every row holds three equal tiles.
			rowCount = (int) Math.ceil((float) popularNetBanks.size()/(float) cardsPerRow);
			LinearLayout[] rowLayouts = new LinearLayout[rowCount];
			CardView[] cardViewsHolder = new CardView[cardsPerRow*rowCount];
			LinearLayout[] textLayoutHolder = new LinearLayout[popularNetBanks.size()];
			ImageView[] otherCardBGHolder = new ImageView[popularNetBanks.size()];
			ImageView[] otherImageViewHolder = new ImageView[popularNetBanks.size()];
			for (int i = 0; i < rowCount; i++)
			{
				rowLayouts[i] = new LinearLayout(getApplicationContext());
				LinearLayout.LayoutParams rowLLParam = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rowLLParam.setMargins(0, 10, 0, 0);
				rowLayouts[i].setOrientation(LinearLayout.HORIZONTAL);
				rowLayouts[i].setLayoutParams(rowLLParam);

				for (int j = 0; j < cardsPerRow; j++) {
					cardViewsHolder[cardIndex] = new CardView(getApplicationContext());
					LinearLayout.LayoutParams rowCardParam = new LinearLayout.LayoutParams(
							(int) cardWidth, (int) cardHeight);

					// The last tile in a row gets no right margin, the others 5 on every side.
					if (j == cardsPerRow-1) {
						rowCardParam.setMargins(5,5,0,5);
					} else {
						rowCardParam.setMargins(5,5,5,5);
					}

					cardViewsHolder[cardIndex].setLayoutParams(rowCardParam);
					cardViewsHolder[cardIndex].setRadius(2);
					cardViewsHolder[cardIndex].setContentPadding(10, 10, 10, 10);
					cardViewsHolder[cardIndex].setCardBackgroundColor(ContextCompat.getColor(this, R.color.white));
					// A real tile holds a checkbox image, 20% of the width and tagged with its
					// bank, and a logo taking 80%, chosen by name among the six popular banks.
					if (cardIndex<popularNetBanks.size()) {
						textLayoutHolder[cardIndex] = new LinearLayout(getApplicationContext());
						LinearLayout.LayoutParams textHolderParam = new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						textLayoutHolder[cardIndex].setLayoutParams(textHolderParam);
						textLayoutHolder[cardIndex].setOrientation(LinearLayout.HORIZONTAL);
						textLayoutHolder[cardIndex].setVerticalGravity(Gravity.CENTER_VERTICAL);


						otherImageViewHolder[cardIndex] = new ImageView(getApplicationContext());
						LinearLayout.LayoutParams otherImageViewParam = new LinearLayout.LayoutParams(
								0, LayoutParams.MATCH_PARENT,0.2f);
						otherImageViewHolder[cardIndex].setLayoutParams(otherImageViewParam);

						// The selected bank's tile starts checked and its name is copied to
						// bankNameText, so a rebuild keeps the choice visible.
						if (selectedBankType == null)
						{
							otherImageViewHolder[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkbox));
						}// End if
						else
						{
							if (selectedBankType.getPayTypeName().equalsIgnoreCase(popularNetBanks.get(cardIndex).getPayTypeName())) // check selected or not
							{
								otherImageViewHolder[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkboxselected));
								bankNameText.setText(popularNetBanks.get(cardIndex).getPayTypeName());
							}// End if
							else
							{
								otherImageViewHolder[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkbox));
							}//End else
						}// End else

						otherImageViewHolder[cardIndex].setTag(popularNetBanks.get(cardIndex));
						otherCardBGHolder[cardIndex] = new ImageView(getApplicationContext());
						if(popularNetBanks.get(cardIndex).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_axis))) {
							otherCardBGHolder[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_axisbank));
						}
						else if(popularNetBanks.get(cardIndex).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_hdfc))){
							otherCardBGHolder[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_hdfc));
						}
						else if(popularNetBanks.get(cardIndex).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_icici))){
							otherCardBGHolder[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_icici));
						}
						else if(popularNetBanks.get(cardIndex).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_kotak))){
							otherCardBGHolder[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_kotak));
						}
						else if(popularNetBanks.get(cardIndex).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_sbi))){
							otherCardBGHolder[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sbicard));
						}
						else if(popularNetBanks.get(cardIndex).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_citi))){
							otherCardBGHolder[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_citibank));
						}
						otherCardBGHolder[cardIndex].setLayoutParams(new LinearLayout.LayoutParams(
								0, LayoutParams.MATCH_PARENT,0.8f));
						otherCardBGHolder[cardIndex].setPadding(5, 0, 0, 0);
						otherCardBGHolder[cardIndex].setTag(popularNetBanks.get(cardIndex));
						cardViewsHolder[cardIndex].setTag(popularNetBanks.get(cardIndex));

						textLayoutHolder[cardIndex].addView(otherImageViewHolder[cardIndex]);
						textLayoutHolder[cardIndex].addView(otherCardBGHolder[cardIndex]);
						cardViewsHolder[cardIndex].addView(textLayoutHolder[cardIndex]);
						// Each row's id is its row index.
						rowLayouts[i].setId(i); //Saving row no with layout
						rowLayouts[i].addView(cardViewsHolder[cardIndex]);

						cardViewsHolder[cardIndex].setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								ABPaymentCardType paymentCardType = (ABPaymentCardType) v.getTag();
								// Climbs from the tile to its row and then to the grid container
								// and walks every tile: the one whose tag name matches, ignoring
								// case, is checked and stored, the rest are unchecked. Filler
								// tiles have no child and are skipped.
								LinearLayout root = (LinearLayout) ((LinearLayout) ((ViewGroup) v).getParent()).getParent();
								for (int i = 0; i < root.getChildCount(); i++) {
									LinearLayout r = (LinearLayout) root.getChildAt(i);

									for (int j = 0; j < r.getChildCount(); j++)
									{
										LinearLayout rl = (LinearLayout) ((CardView) r.getChildAt(j)).getChildAt(0);
										if (rl != null)
										{
											ImageView selectionImgView = (ImageView) rl.getChildAt(0);
											ABPaymentCardType childPaymentTag = (ABPaymentCardType) selectionImgView.getTag();

											if (paymentCardType.getPayTypeName().equalsIgnoreCase(childPaymentTag.getPayTypeName())) // check selected or not
											{
												if(paymentCardType.getPayTypeName().equalsIgnoreCase(childPaymentTag.getPayTypeName())) {
													bankNameText.setText(childPaymentTag.getPayTypeName());
												}
												selectedBankType = childPaymentTag;
												selectionImgView.setImageDrawable(ContextCompat.getDrawable(ABFinalPaymentFragment.this, R.drawable.ic_checkboxselected));
											}// End if
											else
											{
												selectionImgView.setImageDrawable(ContextCompat.getDrawable(ABFinalPaymentFragment.this, R.drawable.ic_checkbox));
											}//End else
										}
									}
								}
							}
						});
						cardIndex++;
					}
					else if (cardIndex >= popularNetBanks.size())
					{
						// Filler tile: added so it takes a slot in the row, but invisible and
						// without a listener.
						rowLayouts[i].addView(cardViewsHolder[cardIndex]);
						cardViewsHolder[cardIndex].setVisibility(View.INVISIBLE);
					}//End else if

				}// End for cardsPerRow

				netBankPopularMainLayout.addView(rowLayouts[i]);
			}// End for
		}//End if

	}

	/**
	 * Builds the wallet type grid in otherCardsContainer the same way as the bank grid, each tile
	 * a checkbox beside a Picasso-loaded logo; a tap stores the tile's type in selectedCardType,
	 * which payWithCashCard sends with mode "5".
	 */
	private void populatePaymentCards()
	{
		cardIndex=0;
		if (wallets.size() > 0) {
			otherCardsContainer.removeAllViews();
			rowCount = (int) Math.ceil((float) wallets.size()/(float) cardsPerRow);
			LinearLayout[] rowLayouts = new LinearLayout[rowCount];
			CardView[] cardViewsHolder = new CardView[cardsPerRow*rowCount];
			LinearLayout[] textLayoutHolder = new LinearLayout[wallets.size()];
			ImageView[] otherCardBGHolder = new ImageView[wallets.size()];
			ImageView[] otherImageViewHolder = new ImageView[wallets.size()];
			for (int i = 0; i < rowCount; i++) {
				rowLayouts[i] = new LinearLayout(getApplicationContext());
				LinearLayout.LayoutParams rowLLParam = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rowLLParam.setMargins(0, 10, 0, 0);
				rowLayouts[i].setOrientation(LinearLayout.HORIZONTAL);
				rowLayouts[i].setLayoutParams(rowLLParam);


				for (int j = 0; j < cardsPerRow; j++) {
					cardViewsHolder[cardIndex] = new CardView(getApplicationContext());
					LinearLayout.LayoutParams rowCardParam = new LinearLayout.LayoutParams(
							(int) cardWidth, (int) cardHeight);

					if (j == cardsPerRow-1) {
						rowCardParam.setMargins(5,5,0,5);
					} else {
						rowCardParam.setMargins(5,5,5,5);
					}

					cardViewsHolder[cardIndex].setLayoutParams(rowCardParam);
					cardViewsHolder[cardIndex].setRadius(2);
					cardViewsHolder[cardIndex].setContentPadding(10, 10, 10, 10);
					cardViewsHolder[cardIndex].setCardBackgroundColor(ContextCompat.getColor(this, R.color.white));
					if (cardIndex<wallets.size()) {
						textLayoutHolder[cardIndex] = new LinearLayout(getApplicationContext());
						LinearLayout.LayoutParams txtHolderParam = new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						textLayoutHolder[cardIndex].setLayoutParams(txtHolderParam);
						textLayoutHolder[cardIndex].setOrientation(LinearLayout.HORIZONTAL);
						textLayoutHolder[cardIndex].setVerticalGravity(Gravity.CENTER_VERTICAL);

						otherImageViewHolder[cardIndex] = new ImageView(
								getApplicationContext());
						LinearLayout.LayoutParams txtParam = new LinearLayout.LayoutParams(
								0, LayoutParams.MATCH_PARENT, 0.2f);

						otherImageViewHolder[cardIndex].setLayoutParams(txtParam);

						if (selectedCardType == null) {
							otherImageViewHolder[cardIndex].setImageDrawable(ContextCompat.getDrawable(ABFinalPaymentFragment.this, R.drawable.ic_checkbox));
						}
						else if (selectedCardType != null)
						{

							if (selectedCardType.getPayTypeName().equalsIgnoreCase(wallets.get(cardIndex).getPayTypeName())) // check selected or not
							{
								otherImageViewHolder[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkboxselected));
							}// End if
							else
							{
								otherImageViewHolder[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkbox));
							}//End else
						}


						otherImageViewHolder[cardIndex].setTag(wallets.get(cardIndex));
						otherCardBGHolder[cardIndex] = new ImageView(getApplicationContext());
						// A logo is loaded only when its URL text is non-empty; otherwise the tile
						// shows just the checkbox.
						if (wallets.get(cardIndex).getPayTypeLogo() != null
								&& wallets.get(cardIndex).getPayTypeLogo().length() > 0) {
							Picasso.with(this).load(wallets.get(cardIndex).getPayTypeLogo()).placeholder(R.drawable.progress_animate).into(otherCardBGHolder[cardIndex]);
						}

						otherCardBGHolder[cardIndex].setLayoutParams(new LinearLayout.LayoutParams(
								0, LayoutParams.MATCH_PARENT, 0.8f));
						LinearLayout.LayoutParams imgParams = (LinearLayout.LayoutParams)otherCardBGHolder[cardIndex].getLayoutParams();
						imgParams.gravity = Gravity.CENTER_VERTICAL;
						otherCardBGHolder[cardIndex].setPadding(5, 0, 0, 0);
						otherCardBGHolder[cardIndex].setLayoutParams(imgParams);
						otherCardBGHolder[cardIndex].setTag(wallets.get(cardIndex));
						cardViewsHolder[cardIndex].setTag(wallets.get(cardIndex));

						textLayoutHolder[cardIndex].addView(otherImageViewHolder[cardIndex]);
						textLayoutHolder[cardIndex].addView(otherCardBGHolder[cardIndex]);

						cardViewsHolder[cardIndex].addView(textLayoutHolder[cardIndex]);

						rowLayouts[i].setId(i); //Saving row no with layout
						rowLayouts[i].addView(cardViewsHolder[cardIndex]);

						cardViewsHolder[cardIndex].setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								ABPaymentCardType paymentCardType = (ABPaymentCardType) v.getTag();
								// Same walk as the bank grid: tile, row, container, matching tiles
								// by name ignoring case.
								LinearLayout root = (LinearLayout) ((LinearLayout) ((ViewGroup) v).getParent()).getParent();

								for (int i = 0; i < root.getChildCount(); i++) {
									LinearLayout r = (LinearLayout) root.getChildAt(i);

									for (int j = 0; j < r.getChildCount(); j++)
									{
										LinearLayout rl = (LinearLayout) ((CardView)r.getChildAt(j)).getChildAt(0);
										if (rl != null)
										{
											ImageView selectionImgView = (ImageView) rl.getChildAt(0);
											ABPaymentCardType childPaymentTag = (ABPaymentCardType) selectionImgView.getTag();

											if (paymentCardType.getPayTypeName().equalsIgnoreCase(childPaymentTag.getPayTypeName())) // check selected or not
											{
												selectedCardType = childPaymentTag;
												selectionImgView.setImageDrawable(ContextCompat.getDrawable(ABFinalPaymentFragment.this, R.drawable.ic_checkboxselected));
											}// End if
											else
											{
												selectionImgView.setImageDrawable(ContextCompat.getDrawable(ABFinalPaymentFragment.this, R.drawable.ic_checkbox));
											}//End else
										}
									}
								}
							}
						});
						cardIndex++;
					}
					else if (cardIndex >= wallets.size())
					{
						rowLayouts[i].addView(cardViewsHolder[cardIndex]);
						cardViewsHolder[cardIndex].setVisibility(View.INVISIBLE);
					}//End else if

				}// End for cardsPerRow

				otherCardsContainer.addView(rowLayouts[i]);
			}// End for
		}// End If
	}

    TextView baseFareLabelView, deductionView;
    String promoMessage = null;
    ImageView walletCheckImage;
    boolean walletCheckEnabled = true;
    boolean promoEnabled = false;

    /**
     * Builds the cash card grid in cardListLayout with the same tiles as the other grids; a tap
     * stores the tile's type in selectedCardType for a mode "4" request.
     */
    private void populateCards() {
        cardIndex = 0;
        if (cashCards.size() > 0) {
            cardListLayout.removeAllViews();

            // Four cash cards need ceil(4 / 3) = 2 rows and 6 slots, two of them fillers.
            rowCount = (int) Math.ceil((float) cashCards.size() / (float) cardsPerRow);
            LinearLayout[] rows = new LinearLayout[rowCount];

            CardView[] cardViews = new CardView[rowCount * cardsPerRow];
            LinearLayout[] cardLayouts = new LinearLayout[cashCards.size()];

            ImageView[] radioImageViews = new ImageView[cashCards.size()];
            ImageView[] cardImageViews = new ImageView[cashCards.size()];

            for (int i = 0; i < rowCount; i++) {
                rows[i] = new LinearLayout(getApplicationContext());
                LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                rowLayoutParams.setMargins(0, 10, 0, 0);
                rows[i].setOrientation(LinearLayout.HORIZONTAL);
                rows[i].setLayoutParams(rowLayoutParams);

                for (int j = 0; j < cardsPerRow; j++) {

                    // card
                    cardViews[cardIndex] = new CardView(getApplicationContext());
                    LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                            (int) cardWidth,
                            (int) cardHeight);

                    if (j == (cardsPerRow - 1)) {
                        cardParams.setMargins(5, 5, 0, 5);
                    } else {
                        cardParams.setMargins(5, 5, 5, 5);
                    }

                    cardViews[cardIndex].setLayoutParams(cardParams);
                    cardViews[cardIndex].setRadius(2);
                    int padd = 10;
                    cardViews[cardIndex].setContentPadding(padd, padd, padd, padd);
                    cardViews[cardIndex].setCardBackgroundColor(ContextCompat.getColor(this, R.color.white));


                    if (cardIndex < cashCards.size()) {
                        cardLayouts[cardIndex] = new LinearLayout(getApplicationContext());
                        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                        cardLayouts[cardIndex].setLayoutParams(linearLayoutParams);
                        cardLayouts[cardIndex].setOrientation(LinearLayout.HORIZONTAL);
                        cardLayouts[cardIndex].setVerticalGravity(Gravity.CENTER_VERTICAL);

                        radioImageViews[cardIndex] = new ImageView(getApplicationContext());
                        radioImageViews[cardIndex].setLayoutParams(new LinearLayout.LayoutParams(
                                0, ViewGroup.LayoutParams.MATCH_PARENT, 0.2f));
                        // selectedCardType is shared with the wallet grid, so a tile here is
                        // checked only when its name matches the current pick.
                        if (selectedCardType == null) {
                            radioImageViews[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkbox));
                        } else if (selectedCardType.getPayTypeName().equalsIgnoreCase(cashCards.get(cardIndex).getPayTypeName())) {
                            radioImageViews[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkboxselected));
                        } else {
                            radioImageViews[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkbox));
                        }

                        radioImageViews[cardIndex].setTag(cashCards.get(cardIndex));

                        cardImageViews[cardIndex] = new ImageView(getApplicationContext());
                        if (cashCards.get(cardIndex).getPayTypeLogo() != null &&
                                cashCards.get(cardIndex).getPayTypeLogo().length() > 0) {

                            Picasso.with(ABFinalPaymentFragment.this).load(cashCards.get(cardIndex).getPayTypeLogo()).placeholder(R.drawable.progress_animate).into(cardImageViews[cardIndex]);
                        }
                        cardImageViews[cardIndex].setLayoutParams(new LinearLayout.LayoutParams(
                                0, ViewGroup.LayoutParams.MATCH_PARENT, 0.8f));


                        LinearLayout.LayoutParams cardImageLayoutParams = (LinearLayout.LayoutParams) cardImageViews[cardIndex].getLayoutParams();
                        cardImageLayoutParams.gravity = Gravity.CENTER_VERTICAL;
                        cardImageViews[cardIndex].setPadding(5, 0, 0, 0);
                        cardImageViews[cardIndex].setLayoutParams(cardImageLayoutParams);
                        cardImageViews[cardIndex].setTag(cashCards.get(cardIndex));

                        cardViews[cardIndex].setTag(cashCards.get(cardIndex));


                        cardLayouts[cardIndex].addView(radioImageViews[cardIndex]);
                        cardLayouts[cardIndex].addView(cardImageViews[cardIndex]);

                        cardViews[cardIndex].addView(cardLayouts[cardIndex]);

                        rows[i].setId(i);
                        rows[i].addView(cardViews[cardIndex]);

                        cardViews[cardIndex].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ABPaymentCardType cardType = (ABPaymentCardType) v.getTag();
                                ViewGroup ll = (ViewGroup) v;
                                // The tapped CardView's parent is its row, and the row's parent
                                // the grid container.
                                LinearLayout continer = (LinearLayout) ll.getParent();
                                LinearLayout rowsContainer = (LinearLayout) continer.getParent();

                                for (int i = 0; i < rowsContainer.getChildCount(); i++) {
                                    LinearLayout rowLayout = (LinearLayout) rowsContainer.getChildAt(i);
                                    for (int j = 0; j < rowLayout.getChildCount(); j++) {
                                        CardView cardView = (CardView) rowLayout.getChildAt(j);
                                        LinearLayout cardLayout = (LinearLayout) cardView.getChildAt(0);
                                        if (cardLayout != null) {
                                            ImageView cardImage = (ImageView) cardLayout.getChildAt(0);
                                            ABPaymentCardType cardType1 = (ABPaymentCardType) cardImage.getTag();

                                            if (cardType.getPayTypeName().equalsIgnoreCase(cardType1.getPayTypeName())) {
                                                selectedCardType = cardType1;
                                                cardImage.setImageDrawable(ContextCompat.getDrawable(ABFinalPaymentFragment.this, R.drawable.ic_checkboxselected));
                                            } else {
                                                cardImage.setImageDrawable(ContextCompat.getDrawable(ABFinalPaymentFragment.this, R.drawable.ic_checkbox));
                                            }

                                        }
                                    }
                                }

                            }
                        });
                        cardIndex++;
                    } else if (cardIndex >= cashCards.size()) {
                        rows[i].addView(cardViews[cardIndex]);
                        cardViews[cardIndex].setVisibility(View.INVISIBLE);
                    }
                }

                // add row
                cardListLayout.addView(rows[i]);
            }
        }
    }

    /**
     * Writes the eligible amount and the wallet balance into the wallet views and sets
     * walletChecked from walletCheckEnabled, updating both checkboxes. The breakdown row is shown
     * only for a positive amount: eligibleBalance when promotions are enabled, baseEligibleBalance
     * otherwise.
     */
    void refreshAmounts() {
        abhicashAmountText.setText(getString(R.string.rupeestring) + String.format("%.2f", eligibleBalance));
        if (promoEnabled) {
            if (eligibleBalance > 0f) {
                abhicashInfoPopupLayout.setVisibility(View.VISIBLE);
                abhicashAmountNewText.setText(getString(R.string.rupeestring) + String.format("%.2f", eligibleBalance));
            } else {
                abhicashInfoPopupLayout.setVisibility(View.GONE);
            }
        } else {
            if (baseEligibleBalance > 0f) {
                abhicashInfoPopupLayout.setVisibility(View.VISIBLE);
                abhicashAmountNewText.setText(getString(R.string.rupeestring) + String.format("%.2f", baseEligibleBalance));
            } else {
                abhicashInfoPopupLayout.setVisibility(View.GONE);
            }
        }

        // The whole balance uses the grouped amountFormat, so 12345.5 shows "12,345.5", while the
        // other amounts use two decimals.
        mainAbhicashAmountText.setText(getString(R.string.rupeestring) + amountFormat.format(walletBalance));

        baseFareLabelView.setText(getString(R.string.deditcode) + " " + getString(R.string.rupeestring) + String.format("%.2f", eligibleBalance));
        deductionView.setText(getString(R.string.deditcode) + " " + getString(R.string.rupeestring) + String.format("%.2f", eligibleBalance));

        abhicashBalanceText.setText(getString(R.string.rupeestring) + String.format("%.2f", fareTotal));


        // This runs before updateFareDisplay in bindSummary, so the first fare split follows the
        // server default.
        walletChecked = walletCheckEnabled;
        if (walletChecked) {
            promoCheckbox.setImageResource(R.drawable.ic_checkboxselected);
            useAbhicashCheckNewImage.setImageResource(R.drawable.ic_checkboxselected);

        } else {
            promoCheckbox.setImageResource(R.drawable.ic_checkbox);
            useAbhicashCheckNewImage.setImageResource(R.drawable.ic_checkbox);
        }
    }

    /**
     * Shows a message with one OK button that only closes it; a touch outside does not dismiss it.
     * Nothing is shown while the activity is finishing.
     */
    private void showErrorDialog(String message) {
        if (!isFinishing()) {
            errorDialog = new AlertDialog.Builder(this).create();
            errorDialog.setMessage(analytics.createLightSpannable(message));
            errorDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    errorDialog.dismiss();
                }

            });
            errorDialog.setCanceledOnTouchOutside(false);
            errorDialog.show();
        }
    }

    /**
     * Reports tracking without a gateway hand-off, then shows the message. OK returns to
     * ABSearchBusActivity, clearing the screens above it, passes savedState as "searchInfo" and
     * finishes this screen.
     */
    private void showFailureDialog(String message) {
        trackPayment(false);
        if (!isFinishing()) {
            redirectDialog = new AlertDialog.Builder(this).create();
            redirectDialog.setMessage(analytics.createLightSpannable(message));
            redirectDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    redirectDialog.dismiss();
                    Intent intent = new Intent(ABFinalPaymentFragment.this, ABSearchBusActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("searchInfo", savedState);
                    startActivity(intent);
                    finish();
                }
            });
            redirectDialog.setCanceledOnTouchOutside(false);
            redirectDialog.show();
        }
    }

    /**
     * Result of makePayment. Status "fail", matched exactly, shows the server message or a default
     * and leads back to search. "Success", matched ignoring case, with a non-empty order id sends
     * a bundle to ABPaymentActivity and finishes. Anything else, including a missing order id or a
     * null response, is handled as a failure.
     */
    @Override
    public void onSuccess(ABPaymentResponse paymentResponse) {
        hideProgress();
        if (paymentResponse != null && paymentResponse.getStatus() != null && paymentResponse.getStatus().equals("fail")) {
            paymentStarted = false;
            showFailureDialog(paymentResponse.getMessage() != null ? paymentResponse.getMessage() :
                    getString(R.string.payment_failure_message));
        } else if (paymentResponse != null && paymentResponse.getStatus() != null && paymentResponse.getStatus().equalsIgnoreCase("Success")) {
            if (paymentResponse.getOrder_id() != null && !paymentResponse.getOrder_id().equals("")) {
                // The outgoing bundle carries "SeatList" as the comma-joined seat numbers and the
                // passengers under "PassengerDetailList", along with the request and the response.
                savedState = new Bundle();
                savedState.putSerializable("Search", searchData);
                savedState.putSerializable("Service", serviceDetails);
                savedState.putSerializable("ServiceDetails", seatListResponse);
                savedState.putString("SeatList", selectedSeats.toString());
                savedState.putSerializable("PassengerDetailList", passengers);

                savedState.putSerializable("ABPaymentResponse", paymentResponse);
                savedState.putSerializable("ABPaymentRequest", paymentRequest);

                savedState.putString("fare", fare);

                // paymentStarted is set before trackPayment, so the event reports the seats as
                // blocked.
                paymentStarted = true;
                trackPayment(true);
                Intent intent = new Intent(this, ABPaymentActivity.class);
                intent.putExtra("paymentInfo", savedState);
                startActivity(intent);
                finish();
            } else {
                paymentStarted = false;
                showFailureDialog(paymentResponse.getMessage() != null ? paymentResponse.getMessage() :
                        getString(R.string.payment_failure_message));
            }
        } else {
            paymentStarted = false;
            showFailureDialog(paymentResponse != null && paymentResponse.getMessage() != null ? paymentResponse.getMessage() :
                    getString(R.string.payment_failure_message));
        }
    }

    /**
     * The message argument is not shown; the text depends only on whether a network is available
     * at this moment.
     */
    @Override
    public void onFailure(String message) {

        hideProgress();
        if (analytics.isNetworkAvailable()) {
            showErrorDialog(getString(R.string.something_went_wrong));
        } else {
            showErrorDialog(getString(R.string.no_internet_connection));
        }
    }

    /**
     * Handles the bank picker's return; the picker must finish with result code 1009, since the
     * switch reads resultCode. The returned "searchInfo" bundle replaces savedState. With the bank
     * section open, its "selectedBank" becomes selectedBankType, its name is shown and the popular
     * grid is rebuilt to check it; with the section closed the prompt text is restored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case 1009: {
                if (data != null && data.getExtras() != null) {
                    savedState = data.getBundleExtra("searchInfo");
                    if (savedState != null) {
                        if (bankExpanded) {
                            bankExpandedLayout.setVisibility(View.VISIBLE);
                            bankArrow.setImageResource(R.drawable.payment_downarrow);
                            selectedBankType = (ABPaymentCardType) savedState.getSerializable("selectedBank");
                            if (selectedBankType != null) {
                                bankNameText.setText(selectedBankType.getPayTypeName());
                                populatePopularCards();
                            }

                        } else {
                            bankExpandedLayout.setVisibility(View.GONE);
                            bankArrow.setImageResource(R.drawable.payment_uparrow);
                            bankNameText.setText(getString(R.string.selectBank_prompt));
                        }

                    }


                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Both hold the eligible amount from the balance response; refreshAmounts picks one of them
     * according to promoEnabled.
     */
    private float baseEligibleBalance = 0f, eligibleBalance = 0f;

    /**
     * Dismisses any dialog still showing so its window does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (abhicashDialog != null && abhicashDialog.isShowing()) {
            abhicashDialog.dismiss();
        }

        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }

        if (redirectDialog != null && redirectDialog.isShowing()) {
            redirectDialog.dismiss();
        }

        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }

    /**
     * Balance lookup result. A "Success" status, ignoring case, sets the whole and eligible
     * balances, the promotion flag, titles and amounts, and walletCheckEnabled from wallet_check;
     * any other status, or a null response, resets them to defaults. walletChecked then follows
     * walletCheckEnabled, bindSummary builds the screen, and the progress shown in onCreate is
     * hidden.
     */
    @Override
    public void onSuccess(ABLoginResponse info) {
        if (info != null) {
            if (info.getStatus() != null && info.getStatus().equalsIgnoreCase("Success")) {
                if (info.getWallet_balance() != null) {
                    walletBalance = Float.parseFloat(info.getWallet_balance());

                    if (info.getEligible_balance() != null) {
                        // One eligible value feeds amountO for the fare split, availableBalance
                        // for processPayment and eligibleBalance for display. With no eligible
                        // value, amountO and availableBalance keep their earlier values.
                        amountO = availableBalance = eligibleBalance = Float.parseFloat(info.getEligible_balance());
                        baseEligibleBalance = Float.parseFloat(info.getEligible_balance());
                    } else {
                        eligibleBalance = 0f;
                        baseEligibleBalance = 0f;
                    }

                } else {
                    eligibleBalance = 0;
                    baseEligibleBalance = 0;
                    walletBalance = 0f;
                }


                // Promotions show the breakdown icon and make refreshAmounts display
                // eligibleBalance.
                if (info.getPromo_enabled() != null && info.getPromo_enabled().equalsIgnoreCase(getString(R.string.promo_enabled))) {
                    abhicashAmountImage1.setVisibility(View.VISIBLE);
                    promoEnabled = true;
                } else {
                    abhicashAmountImage1.setVisibility(View.GONE);
                    promoEnabled = false;
                }
                if (info.getPromo_message() != null && !info.getPromo_message().equalsIgnoreCase("") && info.getPromo_message().trim().length() > 0) {
                    promoMessage = info.getPromo_message();
                }

                if (info.getPromo_title() != null && !info.getPromo_title().equalsIgnoreCase("") && info.getPromo_title().trim().length() > 0) {
                    promoTitle = info.getPromo_title();
                } else {
                    promoTitle = null;
                }

                if (info.getPromo_balance() != null) {
                    promoAmount = Float.parseFloat(info.getPromo_balance());
                }


                if (info.getNonpromo_balance() != null) {
                    nonPromoAmount = Float.parseFloat(info.getNonpromo_balance());

                }

                if (info.getNonpromo_title() != null && !info.getNonpromo_title().equalsIgnoreCase("") && info.getNonpromo_title().trim().length() > 0) {
                    nonPromoTitle = info.getNonpromo_title();
                }

                // walletCheckEnabled is true only when wallet_check matches R.string.wallet_check.
                if (info.getWallet_check() != null && info.getWallet_check().equalsIgnoreCase(getString(R.string.wallet_check))) {
                    walletCheckEnabled = true;
                } else {
                    walletCheckEnabled = false;
                }


            } else {
                // A non-success status resets the wallet to its defaults, the same values as a
                // null response and onFailure4.
                eligibleBalance = 0f;
                baseEligibleBalance = 0f;
                walletBalance = 0f;
                promoMessage = null;
                walletCheckEnabled = true;
                promoEnabled = false;
                promoTitle = null;
                nonPromoTitle = null;
                nonPromoAmount = 0f;
            }

        } else {
            // A null response gets the same defaults as a non-success status.
            eligibleBalance = 0f;
            baseEligibleBalance = 0f;
            walletBalance = 0f;
            promoMessage = null;
            walletCheckEnabled = true;
            promoEnabled = false;
            promoTitle = null;
            nonPromoTitle = null;
            nonPromoAmount = 0f;
        }

        walletChecked = walletCheckEnabled;

        bindSummary();

        hideProgress();
    }

    /**
     * Balance lookup failed: balances reset to zero and walletCheckEnabled to true. bindSummary
     * then calls refreshAmounts for a signed-in user, which sets walletChecked, and with a zero
     * eligible amount updateFareDisplay leaves the whole fare due.
     */
    @Override
    public void onFailure4(String message) {
        eligibleBalance = 0f;
        baseEligibleBalance = 0f;
        walletBalance = 0f;
        promoMessage = null;
        walletCheckEnabled = true;
        promoEnabled = false;
        promoTitle = null;
        nonPromoAmount = 0f;
        nonPromoTitle = null;

        bindSummary();

        hideProgress();
    }
}
