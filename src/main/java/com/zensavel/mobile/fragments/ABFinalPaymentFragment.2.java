package com.zensavel.mobile.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABInfoOverlayResponse;
import com.zensavel.mobile.datamodel.ABInitialFlagsModel;
import com.zensavel.mobile.datamodel.ABPassengerInfo;
import com.zensavel.mobile.datamodel.ABPaymentCardType;
import com.zensavel.mobile.datamodel.ABRequest;
import com.zensavel.mobile.datamodel.ABSearchData;
import com.zensavel.mobile.datamodel.ABSeatListResponse;
import com.zensavel.mobile.datamodel.ABServiceDetails;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.utils.AppHelper;
import com.zensavel.mobile.utils.CardType;
import com.app.abhibus.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Payment screen for a booking, built as an activity despite its name. It receives the trip,
 * seats, passengers and fare in a bundle under "searchInfo". It implements the callbacks for the
 * AbhiCash balance lookup and for the payment request, so both answers come back to this instance.
 */
public class ABFinalPaymentFragment extends BaseActivity implements ABConnectionManager.AbhiCashBalanceCallback, ABConnectionManager.MakePaymentCallback {

    ABSearchData searchData;
    String completeBaseFare;
    String fare;
    User user;
    StringBuilder selectedSeats;
    AppHelper analytics;
    ImageView arrowIcon;
    ImageView walletArrowImage;
    ImageView debitArrowImage;
    ImageView bankArrow;
    ImageView cashArrowImage;
    ImageView upArrowImage;
    ImageView useAbhicashCheckNewImage;
    ImageView promoCheckbox;
    ImageView abhicashAmountImage;
    TextView reviewDetailsText;
    LinearLayout abhicashUserLayout;
    TextView yourAbhicashBalanceTitleText;
    TextView cashBalanceText;
    TextView ticketFareDetailText;
    public ArrayList<ABPaymentCardType> cardTypes;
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
    TextView ticketFareDetailTitleText;
    TextView deductionView;
    TextView walletDeductionTitleText;
    TextView abhicashBalanceText;
    TextView abhicashBalanceTitleText;
    boolean journeyDetailsViewed;
    ScrollView scrollLayout;
    Button walletpaynowButton;
    Button cashcardpaynowButton;
    Button netbankpaynowButton;
    Button creditpaynowButton;
    Button debitpaynowButton;
    Button payButton;
    RelativeLayout cashCard2Layout;
    RelativeLayout wallet2Layout;
    RelativeLayout bankSection;
    RelativeLayout debit2Layout;
    RelativeLayout cardSection;
    RelativeLayout selectNetBankingLayout;
    RelativeLayout detailMainLayout;
    RelativeLayout confirmLayout;
    RelativeLayout abhicashInfoPopupLayout;
    RelativeLayout abhicashLayout;
    RelativeLayout abhicashInfoLayout;
    RelativeLayout abhicashCheckedLayout;
    public ArrayList<ABPaymentCardType> cardTypesB;
    TextInputLayout debitCardNoLayout;
    TextInputLayout debitCardNameLayout;
    TextInputLayout debitExpiryMonthLayout;
    TextInputLayout debitExpiryYearLayout;
    TextInputLayout debitCvvLayout;
    RelativeLayout mainAbhicashLayout;
    RelativeLayout infoLayout;
    RelativeLayout detailTermsConditionsLayout;
    ArrayAdapter<String> monthAdapter;
    ArrayAdapter<String> yearAdapter;
    TextView operatorDiscountText;
    TextView detailTermsTitleText;
    TextView infoHeaderText;
    TextView netPayText;
    boolean detailsExpanded;
    boolean walletChecked;
    boolean cardSelected;
    boolean couponApplied;
    boolean bankExpanded;
    boolean cashCardSelected;
    boolean walletSelected;
    TextView serviceTaxTitleText;
    TextView couponAmountView;
    EditText cardExpiryYear;
    EditText cardExpiryMonth;
    EditText cardNumber2;
    EditText cardHolder;
    EditText cardCvv;
    EditText debitExpiryMonth;
    EditText addressField;
    EditText cvvField;
    EditText cardNumberField;
    EditText cardNameField;
    TextInputLayout cardNumberLayout;
    TextInputLayout cardHolderLayout;
    TextInputLayout cardExpiryMonthLayout;
    TextInputLayout cardExpiryYearLayout;
    TextInputLayout cardCvvLayout;
    public ArrayList<ABPaymentCardType> cardTypes2;
    private List<String> seatData;
    private ABInfoOverlayResponse infoOverlayResponse;
    private Toolbar toolbar;
    private ABInitialFlagsModel initialFlags;
    private String tag;
    private TextView walletSummary;
    private TextView wallet2Text;
    private TextView netPayableText;
    private TextView netPayableAmountText;
    private TextView selectBankText;
    private TextView detailsText;
    private TextView mainAbhicashAmountText;
    private TextView abhicashAmountText;
    private TextView abhicashAmountNewText;
    private TextView mainUseAbhicashText;
    private TextView useAbhicashNewText;
    private TextView useAbhicashText;
    private TextView paymentTitleText;
    private TextView creditText;
    private TextView creditCardTypeText;
    TextView infoDescText;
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
    boolean cashCardSelected2;
    boolean cardSelected2;
    private Float fareexcludingTax;
    private Calendar calendar;
    public ArrayList<ABPaymentCardType> creditCardTypes;
    private LinearLayout walletmainLayout;
    private LinearLayout cashcardLayout;
    private LinearLayout walletLayout;
    private ArrayList<String> monthList;
    private ArrayList<String> yearList;
    private AlertDialog confirmDialog;
    private DecimalFormat amountFormat;
    private ABRequest walletBalanceRequest;
    private TextView credit2Text;
    private TextView creditCardType2Text;
    private TextView debitText;
    private TextView debitCardTypeText;
    private TextView debit2Text;
    private TextView debitCardType2Text;
    private TextView allMajorBankText;
    private TextView allMajorBank2Text;
    private TextView netBanking2Text;
    private TextView netBankingText;
    private TextView cashCardSummaryAlt;
    private TextView cashCardSummary;
    private TextView cashCard2Text;
    private TextView cashCardText;
    private LinearLayout creditdetailLayout;
    private LinearLayout paymentcompleteDetailLayout;
    private LinearLayout detailLayout;
    private LinearLayout netbankingDetailLayout;
    private LinearLayout netbankingLayout;
    private LinearLayout creditLayout;
    private LinearLayout debitLayout;
    private LinearLayout debitDetailLayout;
    private LinearLayout cashCardDetailLayout;
    private LinearLayout cardLayout;
    private LinearLayout walletdetailLayout;
    private LinearLayout netbankPopularMainLayout;
    public ArrayList<ABPaymentCardType> cardTypesE;
    private String couponAmount;
    private float operatorDiscount;
    private ImageView abhicashAmountImage1;
    private LinearLayout infoListLayout;
    private boolean infoOverlayViewed;
    public ArrayList<ABPaymentCardType> cashCardTypes;
    public ABPaymentCardType selectedCardType3;
    public ArrayList<String> seatList;
    public ABSeatListResponse seatListResponse;
    public ArrayList<ABPassengerInfo> passengers;
    public ABServiceDetails serviceDetails;

    @Override
    public void onCreate(Bundle bundle) {
        // All view work below depends on the layout set on the next line, so nothing may move
        // above setContentView.
        super.onCreate(bundle);
        setContentView(R.layout.fragment_abpayment_new1);
        // The application context, not the activity, is what the month/year adapters and the card
        // brand bitmaps are built with.
        context = getApplicationContext();
        calendar = Calendar.getInstance();
        // countB holds the current calendar year and is the first entry of the expiry year list
        // built below.
        countB = calendar.get(Calendar.YEAR);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        invalidateOptionsMenu();
        analytics = AppHelper.getInstance();
        operatorDiscount = 0f;
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(analytics.createRegularSpannable(getString(R.string.payment_title)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        // Defaults used when no bundle arrives. When a bundle is present, each of these is
        // replaced by whatever it holds, which may be null if a key is missing.
        serviceDetails = new ABServiceDetails();
        passengers = new ArrayList<>();
        seatList = new ArrayList<>();
        cardTypes = new ArrayList<>();
        cardTypesB = new ArrayList<>();
        cardTypes2 = new ArrayList<>();
        creditCardTypes = new ArrayList<>();
        cardTypesE = new ArrayList<>();
        cashCardTypes = new ArrayList<>();
        allCardTypes = new ArrayList<>();
        cardTypesM = new ArrayList<>();
        // When the intent carries no "searchInfo" bundle, searchData, fare, couponAmount and the
        // other inputs stay null. operatorDiscount then stays 0.
        savedState = getIntent().getBundleExtra("searchInfo");
        if (savedState != null) {
            searchData = (ABSearchData) savedState.getSerializable("Search");
            serviceDetails = (ABServiceDetails) savedState.getSerializable("Service");
            initialFlags = (ABInitialFlagsModel) savedState.getSerializable("InitialFlags");
            seatListResponse = (ABSeatListResponse) savedState.getSerializable("ServiceDetails");
            seatList = (ArrayList<String>) savedState.getSerializable("SeatList");
            passengers = (ArrayList<ABPassengerInfo>) savedState.getSerializable("PassengerDetailsList");
            fare = savedState.getString("fare");
            tag = savedState.getString("tag");
            completeBaseFare = savedState.getString("completebasefare");
            // couponAmount is read from the "ServiceTax" key. It is the amount subtracted from
            // fare to get fareexcludingTax below.
            couponAmount = savedState.getString("ServiceTax");
            // Precondition: "operator_discount" must be present and numeric. A missing value or
            // text that is not a number makes parseFloat throw here, outside any try, and onCreate
            // fails.
            operatorDiscount = Float.parseFloat(savedState.getString("operator_discount"));
            selectedCardType3 = (ABPaymentCardType) savedState.getSerializable("selectedBank");
            infoOverlayResponse = (ABInfoOverlayResponse) savedState.getSerializable("abInfoOverlayResponse");
        }
        refreshUser();
        // Expiry month choices come from a resource array. They are copied into an ArrayList so
        // the adapter gets a list it can modify.
        monthList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.month_list_numbers)));
        yearList = new ArrayList<>();
        // The year list runs from the current year through 35 years ahead inclusive, which is 36
        // entries. If countB is Y, the first entry is Y and the last is Y+35.
        for (int i = countB; i <= countB + 35; i++) {
            yearList.add(String.valueOf(i));
        }
        monthAdapter = new ArrayAdapter<>(context, R.layout.row_monthlist, R.id.monthTextView, monthList);
        yearAdapter = new ArrayAdapter<>(context, R.layout.row_monthlist, R.id.monthTextView, yearList);
        analytics.trackScreen("Payment Details Screen");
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
        paymentcompleteDetailLayout = (LinearLayout) findViewById(R.id.paymentcompleteDetailLayout);
        confirmLayout = (RelativeLayout) findViewById(R.id.sufficientWalletLayout);
        detailLayout = (LinearLayout) findViewById(R.id.detailLayout);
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
        walletAmountText = (TextView) findViewById(R.id.walletamountTextView);
        ticketFareTitleText = (TextView) findViewById(R.id.ticketfareTitleTextView);
        fareAmountText = (TextView) findViewById(R.id.ticketfareTextView);
        seatSelectionTitleText = (TextView) findViewById(R.id.seatselectiontitleTextView);
        seatCountText = (TextView) findViewById(R.id.seatselectionTextView);
        serviceTaxTitleText = (TextView) findViewById(R.id.servicetaxtitleTextView);
        couponAmountView = (TextView) findViewById(R.id.servicetaxamountTextView);
        netPayTitleText = (TextView) findViewById(R.id.netpayTitleTextView);
        netPayText = (TextView) findViewById(R.id.netpayTextView);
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
        netPayableAmountText = (TextView) findViewById(R.id.netpayableamountTextview);//net payable amount
        mainAbhicashLayout = (RelativeLayout) findViewById(R.id.mainabhicashLayout);
        mainAbhicashAmountText = (TextView) findViewById(R.id.mainabhicashamountTextview);
        mainUseAbhicashText = (TextView) findViewById(R.id.mainuseabhicashTextView);
        ticketFareDetailText = (TextView) findViewById(R.id.ticketfaredetailTextView);
        ticketFareDetailTitleText = (TextView) findViewById(R.id.ticketfaredetailTitleTextview);
        deductionView = (TextView) findViewById(R.id.walletdeductionTextView);
        abhicashAmountNewText = (TextView) findViewById(R.id.abhicashamountTextview_new);
        walletDeductionTitleText = (TextView) findViewById(R.id.walletdeductionTitleTextView);
        abhicashBalanceText = (TextView) findViewById(R.id.abhicashbalanceTextView);
        abhicashBalanceTitleText = (TextView) findViewById(R.id.abhicashbalanceTitleTextView);
        cashBalanceText = (TextView) findViewById(R.id.cash_balance_textview);
        yourAbhicashBalanceTitleText = (TextView) findViewById(R.id.yourabhicashbalanceTitleTextView);
        abhicashUserLayout = (LinearLayout) findViewById(R.id.abhicashUserLayout);
        walletdetailLayout = (LinearLayout) findViewById(R.id.walletdetailLayout);
        walletmainLayout = (LinearLayout) findViewById(R.id.walletmainLayout);
        netbankPopularMainLayout = (LinearLayout) findViewById(R.id.netbankPopularMainLayout);
        walletLayout = (LinearLayout) findViewById(R.id.walletLayout);
        wallet2Layout = (RelativeLayout) findViewById(R.id.wallet2Layout);
        creditdetailLayout = (LinearLayout) findViewById(R.id.creditdetailLayout);
        cardSection = (RelativeLayout) findViewById(R.id.credit2Layout);
        creditLayout = (LinearLayout) findViewById(R.id.creditLayout);
        debitDetailLayout = (LinearLayout) findViewById(R.id.debitdetailLayout);
        debit2Layout = (RelativeLayout) findViewById(R.id.debit2Layout);
        debitLayout = (LinearLayout) findViewById(R.id.debitLayout);
        selectBankText = (TextView) findViewById(R.id.selectBankTextView);
        netbankingLayout = (LinearLayout) findViewById(R.id.netbankingLayout);
        bankSection = (RelativeLayout) findViewById(R.id.netbanking2Layout);
        selectNetBankingLayout = (RelativeLayout) findViewById(R.id.selectnetbankingdLayout);
        netbankingDetailLayout = (LinearLayout) findViewById(R.id.netbankingdetailLayout);
        cashcardLayout = (LinearLayout) findViewById(R.id.cashcardLayout);
        cashCard2Layout = (RelativeLayout) findViewById(R.id.cashcard2Layout);
        cashCardDetailLayout = (LinearLayout) findViewById(R.id.cashcarddetailLayout);
        cardLayout = (LinearLayout) findViewById(R.id.cashcardMainLayout);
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
        cardExpiryYear = (EditText) findViewById(R.id.creditexpiryyearEditText);
        cardHolder = (EditText) findViewById(R.id.creditcardnoEditText);
        cardCvv = (EditText) findViewById(R.id.creditcardnameEditText);
        cardNumber2 = (EditText) findViewById(R.id.creditcvvEditText);
        cardExpiryMonth = (EditText) findViewById(R.id.creditexpirymonthEditText);
        cardNumberLayout = (TextInputLayout) findViewById(R.id.creditcardNoTextInputLayout);
        cardHolderLayout = (TextInputLayout) findViewById(R.id.creditcardNameTextInputLayout);
        cardCvvLayout = (TextInputLayout) findViewById(R.id.creditcvvTextInputLayout);
        cardExpiryMonthLayout = (TextInputLayout) findViewById(R.id.creditexpiryMonthTextInputLayout);
        cardExpiryYearLayout = (TextInputLayout) findViewById(R.id.creditexpiryYearTextInputLayout);
        debitExpiryMonth = (EditText) findViewById(R.id.debitexpiryyearEditText);
        cardNumberField = (EditText) findViewById(R.id.debitcardnoEditText);
        cardNameField = (EditText) findViewById(R.id.debitcardnameEditText);
        cvvField = (EditText) findViewById(R.id.debitcvvEditText);
        addressField = (EditText) findViewById(R.id.debitexpirymonthEditText);
        debitCardNoLayout = (TextInputLayout) findViewById(R.id.debitcardNoTextInputLayout);
        debitCardNameLayout = (TextInputLayout) findViewById(R.id.debitcardNameTextInputLayout);
        debitCvvLayout = (TextInputLayout) findViewById(R.id.debitcvvTextInputLayout);
        debitExpiryMonthLayout = (TextInputLayout) findViewById(R.id.debitexpiryMonthTextInputLayout);
        debitExpiryYearLayout = (TextInputLayout) findViewById(R.id.debitexpiryYearTextInputLayout);
        upizapayButton = (Button) findViewById(R.id.upipaynowButton);
        offerscompleteDetailsectionsLayout = (LinearLayout) findViewById(R.id.offerscompleteDetailsectionsLayout);
        upiEditText = (EditText) findViewById(R.id.upiEditText);
        upiCashcard = (LinearLayout) findViewById(R.id.upidetailLayout);
        upiSplitLayout = (RelativeLayout) findViewById(R.id.upi2Layout);
        upiLayout = (LinearLayout) findViewById(R.id.upiLayout);
        upiCashcard2 = (LinearLayout) findViewById(R.id.upidescCompleteLayout);
        upiTextView2 = (TextView) findViewById(R.id.upiTextView);
        upiTitle3 = (TextView) findViewById(R.id.upisubTextView);
        upidescTitleTextView = (TextView) findViewById(R.id.upidesc_TitleTextView);
        upisubTextView2 = (TextView) findViewById(R.id.upi2TextView);
        upiSubTitle3 = (TextView) findViewById(R.id.upisub2TextView);
        upiEditText.setTypeface(analytics.getLightTypeface());
        creditText.setTypeface(analytics.getLightTypeface());
        creditCardTypeText.setTypeface(analytics.getLightTypeface());
        upiTextView2.setTypeface(analytics.getLightTypeface());
        upiTitle3.setTypeface(analytics.getLightTypeface());
        upidescTitleTextView.setTypeface(analytics.getRegularTypeface());
        upisubTextView2.setTypeface(analytics.getLightTypeface());
        upiSubTitle3.setTypeface(analytics.getLightTypeface());
        // The UPI description and the offers section start hidden. The offers container is also
        // emptied so no child views carry over.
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
        // The terms row starts hidden. showInfoOverlay() runs after it, so that call decides the
        // row's first visible state.
        infoLayout.setVisibility(View.GONE);
        showInfoOverlay();
        // With several grouping separators, DecimalFormat uses only the interval after the last
        // one, so digits are grouped in threes. The pattern allows at most two fraction digits and
        // drops trailing zeros. For example, 1234567.5 formats as "1,234,567.5" and 100.0 as
        // "100".
        amountFormat = new DecimalFormat("##,##,##,###.##");
        abhicashUserLayout.setVisibility(View.GONE);
        cashCardSection.setVisibility(View.VISIBLE);
        // This runs only when both values came in the bundle. With fare "500" and couponAmount
        // "25", fareexcludingTax is 475.0. A non-numeric value throws here, outside any try.
        if (couponAmount != null && fare != null) {
            fareexcludingTax = (Float.parseFloat(fare) - Float.parseFloat(couponAmount));
        }
        // Operator discount row. A non-zero discount is shown with two decimals, so 12.5 becomes
        // "- " + rupee string + "12.50". The number is formatted in the device's default locale.
        try {
            if (operatorDiscount != 0) {
                operatorDiscountText.setText("- " + getString(R.string.rupeestring) + String.format("%.2f", Float.parseFloat(String.valueOf(operatorDiscount))));
                operatorDiscountLayout.setVisibility(View.VISIBLE);
            } else {
                // Reached only for a zero discount. RTC services hide the row, and all other
                // services show the placeholder text. If getIsRTC() returns null the comparison
                // throws, the catch below swallows it, and the row keeps its layout visibility.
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
        // Any failure while building the balance request, such as null passengers or seatList,
        // falls through to the catch. The catch zeroes the balances and still draws the summary,
        // so the screen is never left without fare figures.
        try {
            if (user != null) {
                abhicashUserLayout.setVisibility(View.GONE);
                walletBalanceRequest = new ABRequest();
                walletBalanceRequest.setKey(user.getKey());
                walletBalanceRequest.setMethod("getwalletbalance");
                // String.valueOf on a null completeBaseFare sends the text "null" rather than an
                // empty value.
                walletBalanceRequest.setTotalAmt(String.valueOf(completeBaseFare));
                walletBalanceRequest.setServiceId(serviceDetails.getServiceKey());
                selectedSeats = new StringBuilder();
                // Seat numbers are sent only when there is exactly one passenger per seat entry.
                // Otherwise the request carries an empty seat string.
                if (passengers.size() == seatList.size()) {
                    for (int i = 0; i < seatList.size(); i++) {
                        // Each seat entry is stripped of spaces and square brackets, then split on
                        // commas, and only the first field is kept. For example, "[ 12, L ]" gives
                        // "12". The kept values are joined with commas, with no trailing comma, as
                        // in "12,14".
                        seatData = Arrays.asList(seatList.get(i).replaceAll("\\ |\\[|\\]", "").split(","));
                        selectedSeats.append(seatData.get(0));
                        if (i != (seatList.size() - 1)) {
                            selectedSeats.append(",");
                        }
                    }
                }
                walletBalanceRequest.setSeatsSelected(selectedSeats.toString());
                walletBalanceRequest.setTicketFare(fare);
                // The summary is drawn from the balance callback when online. Offline, or without
                // a logged-in user, it is drawn at once with all balances at zero.
                if (analytics.isNetworkAvailable()) {
                    // The progress indicator is shown before the async call, so the callback must
                    // be what dismisses it.
                    showProgress();
                    ABConnectionManager.getInstance(this).getAbhicashBalance(walletBalanceRequest, this);
                } else {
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
            walletBalance = 0.0f;
            amountO = 0.0f;
            amountN = 0.0f;
            bindSummary();
        }

        // An empty listener still makes the view clickable, so taps on it are consumed here and do
        // nothing.
        abhicashInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        abhicashAmountImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAbhicashDialog();
            }
        });
        // The terms row only responds when overlay data arrived in the bundle. Opening it records
        // infoOverlayViewed and swaps the collapsed row for the detail panel; tapping the detail
        // title swaps them back.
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

        // Toggles the journey details panel. Any tap, open or close, marks journeyDetailsViewed.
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
                // The collapsed terms row reappears only if overlay data exists, the
                // wallet-sufficient confirmation is hidden, and the payment options are visible.
                // The terms detail panel is always closed here.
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
        // The two AbhiCash rows share one walletChecked flag. Both checkbox images are updated
        // together so they never disagree, then the fare display is recalculated for the new
        // choice.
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
        // Each payment section has a collapsed and an expanded view wired to the same flag. A tap
        // flips that section's flag and clears every other section flag, so at most one section is
        // open before updateSectionVisibility() redraws. cardSelected2 is cleared by every section
        // and set by none.
        cardSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cardSelected) {
                    cardSelected = false;
                } else {
                    cardSelected = true;
                }
                couponApplied = false;
                cashCardSelected2 = false;
                walletSelected = false;
                bankExpanded = false;
                cashCardSelected = false;
                cardSelected2 = false;
                updateSectionVisibility();
            }
        });
        creditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cardSelected) {
                    cardSelected = false;
                } else {
                    cardSelected = true;
                }
                couponApplied = false;
                cashCardSelected2 = false;
                walletSelected = false;
                bankExpanded = false;
                cashCardSelected = false;
                cardSelected2 = false;
                updateSectionVisibility();
            }
        });
        // The debit section's open state is tracked in couponApplied.
        debit2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (couponApplied) {
                    couponApplied = false;
                } else {
                    couponApplied = true;
                }
                cardSelected = false;
                cashCardSelected2 = false;
                walletSelected = false;
                bankExpanded = false;
                cashCardSelected = false;
                cardSelected2 = false;
                updateSectionVisibility();
            }
        });
        debitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (couponApplied) {
                    couponApplied = false;
                } else {
                    couponApplied = true;
                }
                cardSelected = false;
                cashCardSelected2 = false;
                walletSelected = false;
                bankExpanded = false;
                cashCardSelected = false;
                cardSelected2 = false;
                updateSectionVisibility();
            }
        });
        // The UPI section's open state is tracked in cashCardSelected2.
        upiSplitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cashCardSelected2) {
                    cashCardSelected2 = false;
                } else {
                    cashCardSelected2 = true;
                }
                cardSelected = false;
                couponApplied = false;
                walletSelected = false;
                bankExpanded = false;
                cashCardSelected = false;
                cardSelected2 = false;
                updateSectionVisibility();
            }
        });
        upiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cashCardSelected2) {
                    cashCardSelected2 = false;
                } else {
                    cashCardSelected2 = true;
                }
                cardSelected = false;
                couponApplied = false;
                walletSelected = false;
                bankExpanded = false;
                cashCardSelected = false;
                cardSelected2 = false;
                updateSectionVisibility();
            }
        });
        netbankingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bankExpanded) {
                    bankExpanded = false;
                } else {
                    bankExpanded = true;
                }
                walletSelected = false;
                cashCardSelected2 = false;
                cardSelected = false;
                couponApplied = false;
                cashCardSelected = false;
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
                walletSelected = false;
                cashCardSelected2 = false;
                cardSelected = false;
                couponApplied = false;
                cashCardSelected = false;
                cardSelected2 = false;
                updateSectionVisibility();
            }
        });
        // The cash card section's open state is tracked in walletSelected.
        cashcardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (walletSelected) {
                    walletSelected = false;
                } else {
                    walletSelected = true;
                }
                cardSelected = false;
                cashCardSelected2 = false;
                couponApplied = false;
                bankExpanded = false;
                cashCardSelected = false;
                cardSelected2 = false;
                updateSectionVisibility();
            }
        });
        cashCard2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (walletSelected) {
                    walletSelected = false;
                } else {
                    walletSelected = true;
                }
                cardSelected = false;
                cashCardSelected2 = false;
                couponApplied = false;
                bankExpanded = false;
                cashCardSelected = false;
                cardSelected2 = false;
                updateSectionVisibility();
            }
        });
        // The wallet section's open state is tracked in cashCardSelected.
        walletLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cashCardSelected) {
                    cashCardSelected = false;
                } else {
                    cashCardSelected = true;
                }
                walletSelected = false;
                cashCardSelected2 = false;
                bankExpanded = false;
                cardSelected = false;
                couponApplied = false;
                cardSelected2 = false;
                updateSectionVisibility();
            }
        });
        wallet2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cashCardSelected) {
                    cashCardSelected = false;
                } else {
                    cashCardSelected = true;
                }
                walletSelected = false;
                cashCardSelected2 = false;
                bankExpanded = false;
                cardSelected = false;
                couponApplied = false;
                cardSelected2 = false;
                updateSectionVisibility();
            }
        });
        // The UPI pay button goes straight to processPayment(), with no confirmation dialog.
        upizapayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processPayment();
            }
        });
        // cardHolder is bound to the credit card number field. Above 8 characters, the detected
        // card brand icon is drawn at the field's end. Below 8, the icon is removed. At exactly 8,
        // whatever icon is already there stays. Every change also clears the number error on
        // cardNumberLayout.
        cardHolder.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // onTextChanged and afterTextChanged run the same logic, so each keystroke decodes the
            // bitmap twice.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 8) {
                    CardType cardType = CardType.fromNumber(s.toString());
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), cardType.getBitmap(context));
                    cardHolder.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                    cardNumberLayout.setError(null);
                } else if (s.length() < 8) {
                    cardHolder.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    cardNumberLayout.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 8) {
                    CardType cardType = CardType.fromNumber(s.toString());
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), cardType.getBitmap(context));
                    cardHolder.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                    cardNumberLayout.setError(null);
                } else if (s.length() < 8) {
                    cardHolder.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    cardNumberLayout.setError(null);
                }
            }
        });
        // Same brand-icon rule for the debit card number field, with errors cleared on
        // debitCardNoLayout.
        cardNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 8) {
                    CardType cardType = CardType.fromNumber(s.toString());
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
                    CardType cardType = CardType.fromNumber(s.toString());
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), cardType.getBitmap(context));
                    cardNumberField.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                    debitCardNoLayout.setError(null);
                } else if (s.length() < 8) {
                    cardNumberField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    debitCardNoLayout.setError(null);
                }
            }
        });
        // Expiry pickers are chosen by the dialog title string. cardExpiryYear and
        // debitExpiryMonth, which is bound to the debit expiry year field, open the year list. A
        // failure to show the dialog is only logged.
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
        // cardExpiryMonth and addressField, which is bound to the debit expiry month field, open
        // the month list.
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
        selectNetBankingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new bundle replaces savedState. After a bank is picked, the field no longer
                // holds the bundle this screen was started with. "fare" is stored with
                // putSerializable, so the receiver must read it the same way it reads a String
                // extra.
                savedState = new Bundle();
                savedState.putString("TAG", "ABFinalPaymentFragment");
                savedState.putSerializable("Search", searchData);
                savedState.putSerializable("Service", serviceDetails);
                savedState.putSerializable("SeatList", seatList);
                savedState.putSerializable("fare", fare);
                savedState.putSerializable("PassengerDetailsList", passengers);
                savedState.putSerializable("ServiceDetails", seatListResponse);
                // The popular bank list is passed only when it is non-empty. An empty or null list
                // leaves the key absent.
                if (cashCardTypes != null && cashCardTypes.size() > 0){
                    savedState.putSerializable("popularNetBanking", cashCardTypes);
                }
                Intent selectNavigationDrawerIntent = new Intent(ABFinalPaymentFragment.this, ABRightNavigationFragment.class);
                selectNavigationDrawerIntent.putExtra("searchInfo", savedState);
                // Request code 1009 identifies this launch when the bank selection result returns.
                startActivityForResult(selectNavigationDrawerIntent, 1009);
            }
        });
        // cardCvv is bound to the credit card name field. The keyboard's Done action on it submits
        // through the credit pay button. Returning true consumes the action, so the keyboard's
        // default handling does not also run.
        cardCvv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    creditpaynowButton.performClick();
                    return true;
                }
                return false;
            }
        });
        // Done on the debit card name field submits through the debit pay button in the same way.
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
        // The main pay button is explicitly enabled and clickable at start. Unlike the per-section
        // buttons, it asks for confirmation before paying.
        payButton.setClickable(true);
        payButton.setEnabled(true);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The terms row is hidden while the confirmation is up.
                infoLayout.setVisibility(View.GONE);
                // No dialog is built once the activity is finishing. Showing a dialog on a window
                // that is going away can throw.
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
                    // Only the OK or Cancel buttons close the dialog; touching outside it does
                    // nothing. Payment starts only from OK.
                    confirmDialog.setCanceledOnTouchOutside(false);
                    confirmDialog.show();
                }
            }
        });
        // The debit, net banking, cash card and wallet pay buttons all call processPayment()
        // directly, without the confirmation step.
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

}
