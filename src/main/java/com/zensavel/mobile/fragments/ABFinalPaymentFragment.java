package com.zensavel.mobile.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABInfoOverlayResponse;
import com.zensavel.mobile.datamodel.ABInitialFlagsModel;
import com.zensavel.mobile.datamodel.ABPassengerInfo;
import com.zensavel.mobile.datamodel.ABPaymentCardType;
import com.zensavel.mobile.datamodel.ABPaymentRequest;
import com.zensavel.mobile.datamodel.ABRequest;
import com.zensavel.mobile.datamodel.ABSearchData;
import com.zensavel.mobile.datamodel.ABSeatListResponse;
import com.zensavel.mobile.datamodel.ABServiceDetails;
import com.zensavel.mobile.datamodel.PassengerRequestModel;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.utils.AppHelper;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Screen for the final payment step. It implements both ABConnectionManager callback interfaces,
 * so a request made with this instance as its callback reports its wallet balance or payment
 * result back to this screen.
 */
public class ABFinalPaymentFragment extends BaseActivity implements ABConnectionManager.AbhiCashBalanceCallback, ABConnectionManager.MakePaymentCallback {

    ABSearchData searchData;
    String fareTotal;
    String completeBaseFare;
    ImageView arrowIcon;
    int rowCount;
    /**
     * Replaced through refreshUser only when analytics returns a non-null user. It can still be
     * null if it is read before the first successful refresh.
     */
    User user;
    ABPaymentRequest paymentRequest;
    StringBuilder boardingSummary;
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
    TextView nonPromoTitleText;
    TextView promoTitleText;
    /**
     * The public card and bank lists in this class have no initialiser, so each stays null until
     * it is assigned. Callers reading them directly need a null check.
     */
    public ArrayList<ABPaymentCardType> cardTypes;
    TextView nonPromoAmountText;
    TextView promoAmountText;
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
    TextView promoDefText;
    TextView nonPromoDefText;
    TextView operatorDiscountText;
    TextView detailTermsTitleText;
    TextView walletSummary;
    TextView creditText;
    TextView credit2Text;
    TextView debitText;
    TextView debitCardTypeText;
    TextView debit2Text;
    TextView debitCardType2Text;
    TextView netBankingText;
    TextView netBanking2Text;
    TextView allMajorBankText;
    TextView allMajorBank2Text;
    boolean journeyDetailsViewed;
    boolean abhicashDetailsViewed;
    ScrollView scrollLayout;
    Button walletPayButton;
    Button netBankPayButton;
    Button debitPayButton;
    Button creditPayButton;
    Button payButton;
    Button cashCardPayButton;
    RelativeLayout detailMainLayout;
    RelativeLayout abhicashCheckedLayout;
    RelativeLayout abhicashInfoLayout;
    RelativeLayout abhicashLayout;
    RelativeLayout abhicashInfoPopupLayout;
    RelativeLayout confirmLayout;
    RelativeLayout mainAbhicashLayout;
    RelativeLayout cashCard2Layout;
    RelativeLayout debit2Layout;
    RelativeLayout cardSection;
    RelativeLayout selectNetBankingLayout;
    RelativeLayout termsDetailContainer;
    public ArrayList<ABPaymentCardType> creditCardTypes;
    TextInputLayout debitCardNoLayout;
    TextInputLayout debitCardNameLayout;
    TextInputLayout debitExpiryMonthLayout;
    TextInputLayout debitExpiryYearLayout;
    TextInputLayout debitCvvLayout;
    RelativeLayout infoLayout;
    RelativeLayout upiSection;
    RelativeLayout bankSection;
    ArrayAdapter<String> monthAdapter;
    ArrayAdapter<String> yearAdapter;
    ListView optionsList;
    String expiryMonth;
    String expiryYear;
    String paymentMode;
    TextView netPayableText;
    TextView fareView;
    TextView fareSummaryView;
    TextView couponAmountView;
    boolean cashCardSelected;
    boolean cardSelected;
    boolean bankExpanded;
    boolean walletChecked;
    boolean walletSelected;
    boolean detailsExpanded;
    boolean couponApplied;
    Dialog abhicashDialog;
    TextView dialogTitleText;
    TextView infoTitleText;
    EditText cardNumberField;
    EditText cardNameField;
    EditText cardExpiryMonthField;
    EditText cardExpiryYearField;
    EditText cvvField;
    EditText debitCardNumberField;
    EditText debitCardNameField;
    EditText debitExpiryMonthEdit;
    EditText debitExpiryYearEdit;
    EditText debitCvvField;
    TextInputLayout cardNumberLayout;
    TextInputLayout cardCvvLayout;
    TextInputLayout cardHolderLayout;
    TextInputLayout cardExpiryMonthLayout;
    TextInputLayout cardExpiryYearLayout;
    public ArrayList<ABPaymentCardType> debitCardTypes;
    private StringBuilder seatTemplateIds;
    private StringBuilder serviceTaxes;
    private StringBuilder seatFares;
    private String tag;
    private List<String> seatData;
    private ABInfoOverlayResponse infoOverlayResponse;
    private ABPaymentCardType selectedCardType;
    private ABPaymentCardType selectedBankType;
    private Toolbar toolbar;
    private ABInitialFlagsModel initialFlags;
    private String couponCode;
    private TextView serviceTaxTitleText;
    private TextView ticketFareDetailsText;
    private TextView abhicashIconText;
    private TextView detailsText;
    private TextView abhicashIcon;
    private TextView infoHeaderText;
    private TextView infoDescText;
    private TextView infoListItemText;
    private TextView creditIcon2Text;
    private TextView offerTagLine;
    private TextView offerTagLineAlt;
    private TextView offerTitle;
    private TextView bankNameText;
    private TextView bankText;
    private TextView upiText;
    TextView cashCardText;
    LinearLayout mainDetailsLayout;
    LinearLayout footerLayout;
    LinearLayout detailLayout;
    TextView cash2SummaryText;
    TextView cashCardSummaryText;
    TextView walletBalance;
    TextView promoAmount;
    TextView nonPromoAmount;
    Button okButton;
    /**
     * The element type is boxed Boolean. A freshly allocated array holds nulls, so each slot must
     * be set before it is tested in a plain boolean condition.
     */
    Boolean[] cashCardChecks;
    RelativeLayout cashCardSection;
    LinearLayout cardFormLayout;
    LinearLayout paymentCompleteDetailLayout;
    LinearLayout bankCollapsedLayout;
    LinearLayout bankExpandedLayout;
    EditText cashCardInput;
    boolean infoOverlayViewed;
    boolean isMaestro;
    /**
     * Boxed and never initialised here, so it is null until assigned. Using it in float arithmetic
     * before then unboxes null and throws NullPointerException.
     */
    private Float baseFareExcludingTax;
    private float catCardDiscount;
    private float couponDiscount;
    private float insuranceAmount;
    private float totalDiscount;
    private Calendar calendar;
    private StringBuilder selectedSeats;
    public ArrayList<ABPaymentCardType> cashCardTypes;
    private LinearLayout cardListLayout;
    private LinearLayout upiExpandedLayout;
    private LinearLayout netBankPopularMainLayout;
    private String dialogTitle;
    private ArrayList<String> monthList;
    private ArrayList<String> yearList;
    private TextView encryptionTipText;
    private float payableFare;
    private float excessAmount;
    private float amountTotal;
    private float cardHeight;
    private float cardWidth;
    private float containerHeight;
    private ArrayList<PassengerRequestModel> passengerRequests;
    private PassengerRequestModel passengerRequest;
    private String providerTxId;
    private String ticketId;
    private String searchTripId;
    private AlertDialog confirmDialog;
    private AlertDialog errorDialog;
    private AlertDialog redirectDialog;
    /**
     * Neither DecimalFormat nor SimpleDateFormat is safe for concurrent use. decimalFormat and
     * dateFormat should be used only from one thread, or with external synchronisation.
     */
    private DecimalFormat decimalFormat;
    private ABRequest walletBalanceRequest;
    private TextView cardName;
    private TextView cardNumber;
    private TextView cardExpiryMonth;
    private TextView cardExpiryYear;
    private TextView cvv;
    private TextView cardNumberText;
    private TextView cardNameText;
    private TextView cvvText;
    private TextView cardMonthText;
    private TextView cardYearText;
    private TextView cardHolderText;
    private TextView debitLabel;
    private TextView upiDescText;
    private TextView abhicashAmountText2;
    private LinearLayout debitLayout;
    private LinearLayout debitDetailLayout;
    private LinearLayout cashCardDetailLayout;
    private LinearLayout cashCardLayout;
    private LinearLayout infoListLayout;
    private LinearLayout abhicashUserLayout;
    private LinearLayout upiDescLayout;
    private LinearLayout offersContainer;
    private LinearLayout cashCardPrompt;
    private LinearLayout cardCollapsedLayout;
    private LinearLayout cashCardContent;
    private LinearLayout walletLayout;
    public ArrayList<ABPaymentCardType> walletTypes;
    private boolean paymentStarted;
    private boolean abhicashApplied;
    private String passengerName;
    private String passengerAge;
    private String passengerGender;
    private String boardingPointId;
    private float abhicashAmount;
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
    private ABPaymentCardType selectedCardType2;
    public ArrayList<ABPaymentCardType> netBankingTypes;
    public ABPaymentCardType selectedPaymentType;
    public ArrayList<String> seatList;
    public ABSeatListResponse seatListResponse;
    public ArrayList<ABPassengerInfo> passengers;
    public ABServiceDetails serviceDetails;
    public ArrayList<ABPaymentCardType> popularBankTypes;
    public ArrayList<ABPaymentCardType> allCardTypes;
    StringBuilder seatNumbers;
    StringBuilder seatIds;
    StringBuilder seatTypes;
    StringBuilder fareDetails;
    Context context;
    SimpleDateFormat dateFormat;
    Bundle savedState;
    /**
     * Starts as an empty string rather than null, so concatenation or length() before the first
     * assignment cannot throw.
     */
    String journeyDateText = "";
    /**
     * Unlike the strings around them, promoTitle, nonPromoTitle and offerCode start as null, not
     * "". Code that reads them before assignment has to check for null first.
     */
    String promoTitle = null;
    String nonPromoTitle = null;
    String dateLabel = "";
    int selectedBank = 0;
    int category = 0;
    int retryCount = 3;
    Float defaultTenValue = 10.0f;
    float operatorDiscount = 0.0f;
    String couponAmount = "";
    /**
     * These boxed amounts start at 0.0f rather than null. Arithmetic on them is then defined
     * before any value arrives, as long as nothing later assigns null.
     */
    Float couponValue = 0.0f;
    String offerCode = null;
    Float serviceTaxAmount = 0.0f;
    Float walletAmount = 0.0f;
    /**
     * True before anything has cleared it, so a check on firstLoad can tell the first pass apart
     * from later ones.
     */
    boolean firstLoad = true;
    boolean couponRemoved = false;
    private float discountAmount = 0.0f;
    private float cashbackAmount = 0.0f;
    private float convenienceFee = 0.0f;

    /**
     * Copies the user held by analytics into user, but only when one is present. A null result
     * leaves the previous user in place rather than clearing it, so user can hold an older value
     * after analytics has dropped its own. analytics must be assigned before this runs, or the
     * first call throws NullPointerException.
     */
    void refreshUser(){
        if(analytics.getUser() != null)
            user = analytics.getUser();
    }
}
