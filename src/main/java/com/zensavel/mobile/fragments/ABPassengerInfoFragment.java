/*
 * Collects a name, age and gender for each booked seat plus a contact email and mobile number,
 * lets the user apply either a coupon or a cat card discount and opt into insurance, then
 * validates everything and opens ABFinalPaymentFragment. Input arrives in the "searchInfo" bundle
 * of the starting intent and leaves under the same key, with the passenger list, operator discount
 * and info overlay added. searchData is the shared record that the coupon, cat card and insurance
 * handlers write into before it is forwarded. When the network is up, creation starts a payment
 * card request whose saved result sets dealAvailable; a submit needs that flag to send the
 * discount deal request, and otherwise a retry dialog refetches the cards and the finished save
 * replays the submit. Either outcome of the deal request ends in proceedToPayment.
 */
package com.zensavel.mobile.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.adapters.PassengerNameAdapter;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABInfoOverlayResponse;
import com.zensavel.mobile.datamodel.ABLoginResponse;
import com.zensavel.mobile.datamodel.ABNotification;
import com.zensavel.mobile.datamodel.ABPassengerInfo;
import com.zensavel.mobile.datamodel.ABPaymentCardResponse;
import com.zensavel.mobile.datamodel.ABPaymentCardType;
import com.zensavel.mobile.datamodel.ABRequest;
import com.zensavel.mobile.datamodel.ABSearchData;
import com.zensavel.mobile.datamodel.ABSeatListResponse;
import com.zensavel.mobile.datamodel.ABServiceDetails;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The screen acts as its own listener for three ABConnectionManager requests: coupon validation,
 * the discount deal and payment card info. The handlers further down therefore read and write the
 * same fields as the click listeners, and they update views directly.
 */
public class ABPassengerInfoFragment extends BaseActivity implements ABConnectionManager.CouponCallback,ABConnectionManager.DiscountDealCallback,
        ABConnectionManager.PaymentCardCallback {


    /**
     * Used as the tag for every logEvent call made from this screen.
     */
    public static final String TAG = ABPassengerInfoFragment.class.getSimpleName();

    /**
     * Holds the AppHelper singleton, the same object AppHelper.getInstance() returns elsewhere in
     * this class; fonts, keyboard, network checks, saved contact details and analytics all go
     * through it.
     */
    private AppHelper appSession;

    //Coupon Request
    private ABRequest couponRequest;
    /**
     * Stays null unless loadUser finds a user in AppHelper. When it is null, the contact fields
     * are filled from the saved email and mobile, and coupon requests carry an empty key.
     */
    private User user;
    /**
     * Each builder mirrors the current text of its field. The input filters reset it when the
     * field is empty and use its length to decide whether an incoming character is the first one.
     * A single nameInput is shared by every passenger row.
     */
    private StringBuilder catCardInput,nameInput;
    //View Declaration
    private RelativeLayout insuranceCheckLayout;
    private EditText mobileField,emailField,couponCodeField,catCardText;
    private Button submitButton,couponButton;
    private ImageView termsCheckImage,insuranceCheckImage,catCardImage,termsInfoImage;
    private CardView couponLayout,catCardApplyLayout;
    //Layout Declaration
    private LinearLayout genderErrorLayout,passengerLayout,termsConditionsLayout,couponErrorLayout,offerLayout,acceptErrorLayout;
    //TextView Declaration
    private TextView couponText,acceptTermsErrorText,genderErrorText,couponErrorText;
    //Data Passing
    private Bundle searchBundle;

    /**
     * Carries the coupon, cat card and insurance choices made on this screen; proceedToPayment
     * forwards this same object to the payment screen.
     */
    private ABSearchData searchData;
    private ABSeatListResponse seatListResponse;
    private ABServiceDetails service;
    /**
     * Each entry is one seat as a bracketed, comma-separated string. Spaces and brackets are
     * stripped before splitting, and individual fields are read at indexes stored in string
     * resources.
     */
    private ArrayList<String> seats;
    /**
     * Cleared and rebuilt from the row views on every submit, so after a full validation it holds
     * exactly one entry per seat, in seat order.
     */
    private ArrayList<ABPassengerInfo> passengers;
    private ABPassengerInfo passenger;

    /**
     * Scratch list that is overwritten for each seat whenever a seat string is split; no value in
     * it survives between uses.
     */
    private List<String> seatFields;
    /**
     * fare starts as the bundle value. calculateTotalFare replaces it with the recomputed total as
     * a two-decimal string, and that value then goes to coupon requests, the deal request and the
     * payment bundle.
     */
    private String serviceTax,fare;
    /**
     * Starts true, so the terms checkbox is drawn checked and a user who never touches it passes
     * the terms check on submit.
     */
    private boolean termsAccepted = true;
    private boolean insuranceChecked;
    private boolean couponApplied;
    /**
     * One flag per seat, recreated on each submit and set as each row's gender selection is read.
     */
    private boolean[] genderValid;

    private String pageTitle;

    /**
     * Set only during submit from the passengers' ages compared with minAge. hasAdult must be true
     * to continue, and hasChild triggers the fare recalculation for RTC services.
     */
    private boolean hasChild,hasAdult;
    //error-dialogs
    private AlertDialog retryDialog,errorDialog;
    //Date Formatting
    private Calendar calendar;
    /**
     * Index of the passenger row whose name field has focus, or -1. The autocomplete pick handler
     * ignores picks while it is -1.
     */
    private int focusedPassengerIndex = -1;
    /**
     * Stays 0 when the seat list response gives no cat card limit. With 0, any booking of one or
     * more seats fails the cat card seat check.
     */
    private int maxCatCardSeats = 0;
    /**
     * dealAvailable becomes true only when PaymentCardSaveTask finishes and goes back to false
     * when the card request fails. continuePending marks a submit that is waiting, so the finished
     * save can replay it.
     */
    private boolean dealAvailable, retrying, continuePending;
    /**
     * Offer shown in the banner and in the popup, picked from the stored notifications in
     * onCreate; it stays an empty instance when none are stored.
     */
    private ABNotification notification;
    private Dialog popupDialog;
    //Operator Discount
    String operatorDiscount;
    /**
     * Taken from the payment card response and passed unchanged to the payment screen; stays null
     * until that response arrives.
     */
    private ABInfoOverlayResponse infoOverlay;

    /**
     * Analytics flags reported by trackPassengerDetails. tracked stops the back-navigation paths
     * from reporting again once a report has been sent.
     */
    private boolean termsViewed,insuranceViewed,insuranceAdded,tracked,offerViewed;

    /**
     * Parsed from "completebasefare" in the bundle. calculateTotalFare recomputes it as the sum of
     * the seat or child fares, and the deal request and the payment bundle use the current value.
     */
    private double baseFare;

    /**
     * Leaves user untouched when AppHelper has no user, so a null user stays null.
     */
    private void loadUser() {
        if (AppHelper.getInstance().getUser() != null )
        {
            user = AppHelper.getInstance().getUser();
        }
    }

    /**
     * Dismisses any dialog still showing so its window is not left attached to a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (retryDialog != null && retryDialog.isShowing()) {
            retryDialog.dismiss();
        }
        if (errorDialog != null && errorDialog.isShowing()){
            errorDialog.dismiss();
        }
        if (popupDialog != null && popupDialog.isShowing()) {
            popupDialog.dismiss();
        }
    }

    /**
     * Sends the analytics report with continued false only if none has been sent yet, then hides
     * the keyboard before the normal back navigation.
     */
    @Override
    public void onBackPressed() {
        if (!tracked) {
            trackPassengerDetails(false);
        }

        appSession.hideKeyboard(this);
        super.onBackPressed();
    }

    /**
     * Handles the toolbar up arrow the same way as the back key, including the one-time analytics
     * report.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!tracked) {
                trackPassengerDetails(false);
            }

            appSession.hideKeyboard(this);
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the whole screen. The order matters: the bundle is read before the insurance, cat
     * card and seat sections, because those read searchData, service, seatListResponse and seats.
     * The listeners are installed after the passenger rows exist, and submit validation runs
     * entirely inside the submit button's listener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_passenger);

        // Submit cannot send a deal request until the payment card info has been fetched and
        // saved, because PaymentCardSaveTask is what sets this flag to true.
        dealAvailable = false;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        invalidateOptionsMenu();

        setSupportActionBar(toolbar);

        tracked = false;
        insuranceViewed = false;

        // Default operator discount sent to the payment screen when the deal request fails or its
        // response carries no discount.
        operatorDiscount = "0";

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        }

        offerViewed =false;
        // Empty defaults, so the seat loop and the submit handler work on real lists even before
        // the bundle values replace them.
        catCardInput = new StringBuilder();
        nameInput = new StringBuilder();
        seatFields = new ArrayList<>();
        passengers = new ArrayList<>();
        passenger = new ABPassengerInfo();
        seats = new ArrayList<>();
        service  = new ABServiceDetails();
        appSession = AppHelper.getInstance();
        //passenegr Screen
        appSession.trackScreen("Passenger details");

        //Layout Linking
        offerLayout = (LinearLayout) findViewById(R.id.offerLayout);
        catCardApplyLayout = (CardView) findViewById(R.id.catcardApplyLayout);
        LinearLayout catCardNotificationLayout = (LinearLayout) findViewById(R.id.catcardnotificationLayout);
        couponLayout = (CardView) findViewById(R.id.couponLayout);
        acceptErrorLayout = (LinearLayout) findViewById(R.id.acceptErrorLayout);
        genderErrorLayout = (LinearLayout) findViewById(R.id.genderErrorLayout);
        TextView notificationText = (TextView) findViewById(R.id.notificationTextView);
        TextView catCardNotificationText =(TextView) findViewById(R.id.catCardNotificationTextView);

        termsInfoImage = (ImageView) findViewById(R.id.termsInfoImageView);
        ImageView insuranceInfoImage = (ImageView) findViewById(R.id.insuranceInfoImageView);
        acceptTermsErrorText = (TextView) findViewById(R.id.acceptTermsErrorTextView);
        couponText = (TextView) findViewById(R.id.couponTextView);
        genderErrorText = (TextView) findViewById(R.id.genderErrorTextView);
        submitButton = (Button) findViewById(R.id.passengerInfoButton);
        passengerLayout = (LinearLayout) findViewById(R.id.passengerLayout);
        TextView contactText = (TextView) findViewById(R.id.contactTextView);
        TextView ticketSendTitle = ( TextView) findViewById(R.id.ticket_send_title);
        catCardImage = (ImageView) findViewById(R.id.catcardImageView);

        catCardText = (EditText) findViewById(R.id.catcardTextView);
        LinearLayout catCardLayout = (LinearLayout) findViewById(R.id.catcardLayout);
        TextView passengerText = (TextView) findViewById(R.id.passengerTextView);
        TextView termsConditionsText = (TextView) findViewById(R.id.termsConditionsTextView);
        TextView insuranceCheckText = (TextView) findViewById(R.id.insuranceCheckTextView);
        termsCheckImage = (ImageView) findViewById(R.id.termsConditionsImageView);
        insuranceCheckImage = (ImageView) findViewById(R.id.insuranceCheckImageView);
        couponCodeField = (EditText) findViewById(R.id.couponCodeEditText);
        couponButton = (Button) findViewById(R.id.couponButton);
        mobileField = (EditText) findViewById(R.id.mobileEditText);
        emailField = (EditText) findViewById(R.id.emailEditText);
        mobileInputLayout = (TextInputLayout) findViewById(R.id.textInputLayout);
        termsConditionsLayout = (LinearLayout) findViewById(R.id.termsConditionsLayout);
        insuranceCheckLayout = (RelativeLayout) findViewById(R.id.insuranceCheckLayout);
        couponErrorLayout = (LinearLayout) findViewById(R.id.couponErrorLayout);
        couponErrorText = (TextView) findViewById(R.id.couponErrorTextView);

        //Default values
        submitButton.setEnabled(true);
        // Hides the coupon error until a coupon is applied, and the field's focus listener hides
        // it again whenever the user returns to the field.
        couponErrorLayout.setVisibility(View.GONE);

        //Date-Value
        calendar = Calendar.getInstance();


        passengerText.setTypeface(appSession.getRegularTypeface());
        contactText.setTypeface(appSession.getRegularTypeface());
        ticketSendTitle.setTypeface(appSession.getLightTypeface());
        insuranceCheckText.setTypeface(appSession.getLightTypeface());
        termsConditionsText.setTypeface(appSession.getLightTypeface());
        mobileField.setTypeface(appSession.getPrimaryTypeface());
        emailField.setTypeface(appSession.getPrimaryTypeface());
        couponCodeField.setTypeface(appSession.getRegularTypeface());
        catCardText.setTypeface(appSession.getRegularTypeface());
        couponButton.setTypeface(appSession.getRegularTypeface());
        submitButton.setTypeface(appSession.getLightTypeface());
        acceptTermsErrorText.setTypeface(appSession.getLightTypeface());
        couponText.setTypeface(appSession.getLightTypeface());
        genderErrorText.setTypeface(appSession.getLightTypeface());
        catCardNotificationText.setTypeface(appSession.getLightTypeface());
        couponErrorText.setTypeface(appSession.getLightTypeface());

        // Reads the values passed by the previous screen under the same keys that proceedToPayment
        // uses for the next one.
        searchBundle = getIntent().getBundleExtra("searchInfo");

        if (searchBundle != null) {
            searchData = (ABSearchData) searchBundle.getSerializable("Search");
            seatListResponse = (ABSeatListResponse) searchBundle.getSerializable("ServiceDetails");
            serviceTax = searchBundle.getString("ServiceTax");
            service = (ABServiceDetails) searchBundle.getSerializable("Service");
            seats = (ArrayList<String>) searchBundle.getSerializable("SeatList");
            fare = searchBundle.getString("fare");
            // parseDouble throws when the string is not a number, so this key must hold a numeric
            // string.
            baseFare = Double.parseDouble(searchBundle.getString("completebasefare"));
            // Runs after calendar is created above and after seatListResponse and service are set,
            // since it reads all three.
            updateTitle();
        }

        //Insurance Text Updation
        if (service.getInsuranceAmount() != null){
            // With both an insurance text and an amount, the row reads the text followed by "
            // Rs.", the amount and the terms string, for example "... Rs.15 ...". Without a text,
            // the row is hidden.
            if (seatListResponse.getInsuranceText() != null) {
                insuranceCheckText.setText(seatListResponse.getInsuranceText() + " Rs." + service.getInsuranceAmount() + " " + getString(R.string.termcondition3));
                insuranceCheckLayout.setVisibility(View.VISIBLE);
            } else
                insuranceCheckLayout.setVisibility(View.GONE);
        }
        else {
            // Without an amount, the row is shown with 0 as the amount, but only when a text
            // exists. If neither exists, the row keeps its layout default visibility.
            if (seatListResponse.getInsuranceText() != null) {
                insuranceCheckLayout.setVisibility(View.VISIBLE);
                insuranceCheckText.setText(seatListResponse.getInsuranceText() + " 0 " + getString(R.string.termcondition3));
            }
        }

        // Integer.parseInt throws on a non-numeric limit. When no limit is given, the default of 0
        // stays.
        if (seatListResponse!= null && seatListResponse.getMaxNumberOfSeatsCatCard() != null) {
            maxCatCardSeats = Integer.parseInt(seatListResponse.getMaxNumberOfSeatsCatCard());
        }

        // Without a network here the card info is never fetched at creation, so dealAvailable
        // stays false. The first submit then reaches the retry dialog, and its Retry button makes
        // the request.
        if (AppHelper.getInstance().isNetworkAvailable()){
            couponRequest = new ABRequest();
            if (user != null){
                couponRequest.setKey(user.getKey());
            }

            ABConnectionManager.getInstance(this).getPaymentCardInfo(this);

        }

        // Cat Card Part

        if (service.getIsRTC().equalsIgnoreCase(getString(R.string.isRTC))) {
            // For an RTC service with cat cards available, both the cat card row and its notice
            // are shown. Every branch resets the cat card to unchecked and clears the cat card
            // number and discount in searchData, so no stale value is forwarded.
            if (service.getIsCATAvail().equalsIgnoreCase(getString(R.string.isCATAvail))) {
                couponLayout.setVisibility(View.VISIBLE);
                catCardLayout.setVisibility(View.VISIBLE);
                catCardNotificationLayout.setVisibility(View.VISIBLE);
                if (catCardApplyLayout != null) {
                    catCardApplyLayout.setVisibility(View.VISIBLE);
                }
                catCardImage.setTag("Normal");
                catCardImage.setImageResource(R.drawable.ic_checkbox);
                catCardText.setEnabled(false);
                catCardText.setText("");
                catCardText.setHint(getString(R.string.availcatcarddiscount));
                catCardText.requestFocusFromTouch();

                searchData.setCatcardno(null);
                searchData.setCatcarddiscount(null);
            }
            else {
                // RTC service without cat cards: only the coupon section stays visible.
                couponLayout.setVisibility(View.VISIBLE);
                catCardNotificationLayout.setVisibility(View.GONE);
                if (catCardApplyLayout != null) {
                    catCardApplyLayout.setVisibility(View.GONE);
                }
                catCardLayout.setVisibility(View.GONE);

                catCardImage.setTag("Normal");
                catCardImage.setImageResource(R.drawable.ic_checkbox);
                catCardText.setEnabled(false);
                catCardText.setText("");
                catCardText.setHint(getString(R.string.availcatcarddiscount));
                catCardText.requestFocusFromTouch();

                searchData.setCatcardno(null);
                searchData.setCatcarddiscount(null);
            }
        }
        else {
            // Non-RTC service: the cat card section is hidden and the coupon section is shown.
            couponLayout.setVisibility(View.VISIBLE);
            catCardLayout.setVisibility(View.GONE);
            catCardNotificationLayout.setVisibility(View.GONE);
            if (catCardApplyLayout != null) {
                catCardApplyLayout.setVisibility(View.GONE);
            }

            catCardImage.setTag("Normal");
            catCardImage.setImageResource(R.drawable.ic_checkbox);
            catCardText.setEnabled(false);
            catCardText.setText("");
            catCardText.setHint(getString(R.string.availcatcarddiscount));
            catCardText.requestFocusFromTouch();

            searchData.setCatcardno(null);
            searchData.setCatcarddiscount(null);
        }

        // The offer banner starts hidden and is shown below only when stored notifications exist
        // and pass the expiry and subtitle checks.
        appSession.hideKeyboard(this);
        offerLayout.setVisibility(View.GONE);
        invalidateOptionsMenu();

        notification = new ABNotification();
        // Notifications come from the local store. The loop scans from the last entry to the first
        // and stops at the first one of type "0", "1" or "3". If none matches, notification ends
        // up as the first entry in the list.
        List<ABNotification> notiList = ABNotification.listAll(ABNotification.class);
        if (notiList != null && notiList.size() > 0) {
            offerLayout.setVisibility(View.VISIBLE);
            for (int i = notiList.size() - 1; i >= 0; i--) {
                notification = notiList.get(i);
                if (notification != null && notification.getNotificationType() != null) {
                    if (notification.getNotificationType().equals("1") || notification.getNotificationType().equals("0") || notification.getNotificationType().equals("3")) {
                        break;
                    }
                }
            }
            //To check if home key is available...If available get those notifications
            if (notification != null) {
                // For a type "3" offer, every stored record with the same id and type is looked
                // up, and the last one whose isHome is "0" replaces it.
                if ("3".equals(notification.getNotificationType())) {
                    List<ABNotification> notiListUpdated = ABNotification.find(ABNotification.class, "notification_id = ? and notification_type = ?", notification.getNotificationId(), notification.getNotificationType());
                    for (ABNotification notiData : notiListUpdated) {
                        if (notiData != null) {
                            if (notiData.getIsHome() != null && notiData.getIsHome().equals("0")) {
                                notification = notiData;
                            }
                        }
                    }
                }
            }

            //Expiry Notification Fetch
            Calendar currentCal = Calendar.getInstance();
            // Builds today's date as "d-m-yyyy" with the month made 1-based, parses it, and
            // formats it as yyyy-MM-dd. This gives a midnight-truncated today that can be compared
            // with the expiry string.
            int y = currentCal.get(Calendar.YEAR);
            int m = currentCal.get(Calendar.MONTH);
            m = m + 1;

            SimpleDateFormat simpleDateFormatOld11 = null;
            String currentDate = currentCal.get(Calendar.DATE) + "-" + m + "-" + y;
            simpleDateFormatOld11 = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            Date newDate2;
            String strDate = "";
            try {
                newDate2 = simpleDateFormatOld11.parse(currentDate);
                currentCal.setTime(newDate2);
                simpleDateFormatOld11 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                strDate = simpleDateFormatOld11.format(currentCal.getTime());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The banner stays visible when the expiry date is today or later and is hidden when
            // it has passed. A missing expiry leaves visibility unchanged. If the date building
            // above failed, strDate is empty, parsing throws, and the banner also stays as it was.
            if (notification != null) {
                try {
                    Date com1 = simpleDateFormatOld11.parse(strDate);
                    Date com2 = null;
                    if (notification.getExpDate() != null) {
                        com2 = simpleDateFormatOld11.parse(notification.getExpDate());
                    }
                    try {
                        if (com2 != null) {
                            if (com2.after(com1) || com2.equals(com1)) {
                                offerLayout.setVisibility(View.VISIBLE);
                            } else {
                                offerLayout.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // An offer with no subtitle has nothing to show in the banner, so the banner is
                // hidden.
                if (notification.getSubTitle() != null && !notification.getSubTitle().equals("")) {
                    notificationText.setText(notification.getSubTitle());
                } else {
                    offerLayout.setVisibility(View.GONE);
                }
            }
        }

        // Accepts an insertion only if all of its characters are digits, so typing or pasting
        // anything else, such as "98 76", is dropped whole. The length filter caps the number at
        // 10 characters.
        mobileField.setFilters(new InputFilter[] {new InputFilter() {
            public CharSequence filter(CharSequence src, int start,int end, Spanned dst, int dstart, int dend) {
                if(src != null && src.length() > 0)
                {
                    if(!Character.isLetterOrDigit(src.charAt(0)))
                        return "";

                    if (src.equals("") || src.toString().matches("[0-9]+"))
                    {
                        return src;
                    }
                }

                return "";
            }
        }, new InputFilter.LengthFilter(10)});

        // Returning to the coupon field hides any earlier coupon error.
        couponCodeField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    couponErrorLayout.setVisibility(View.GONE);
                }
            }
        });
        //Seat Addition
        if(seats.size() != 0)
        {
            // Builds one row per seat in seat order. The row at index i of passengerLayout must
            // match seats.get(i), because submit, clearErrors and the autocomplete handler find
            // rows by that index.
            passengerLayout.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(this);

            for (int i = 0;i < seats.size(); i++ )
            {
                // Inflated without a parent and added at the end of the loop; later code walks its
                // children by position, so the row layout's child order is part of the contract.
                final  View row = inflater.inflate(R.layout.row_add_passengerinfo, null);

                final  AutoCompleteTextView passengerNameView= (AutoCompleteTextView) row.findViewById(R.id.fullnameEditText);
                AutoCompleteTextView ageView= (AutoCompleteTextView) row.findViewById(R.id.ageEditText);
                ImageView maleView= (ImageView) row.findViewById(R.id.maleImageView);
                ImageView femaleView = (ImageView) row.findViewById(R.id.femaleImageView);

                passengerNameView.setTypeface(appSession.getPrimaryTypeface());
                passengerNameView.setDropDownBackgroundResource(R.color.white);

                if (passengers != null && passengers.size() > 0 ) {
                    passengerNameView.setText(passengers.get(i).getFullname());
                }

                // The stored passengers from earlier bookings feed the name autocomplete. The
                // adapter is attached only when at least one is stored, and each row gets its own
                // adapter over the same list.
                final List<ABPassengerInfo> passengerInfoList = ABPassengerInfo.listAll(ABPassengerInfo.class);
                if (passengerInfoList.size() > 0) {
                    PassengerNameAdapter passengerNameAdapter = new PassengerNameAdapter(getApplicationContext(), R.layout.row_passengername, (ArrayList<ABPassengerInfo>) passengerInfoList);
                    passengerNameView.setAdapter(passengerNameAdapter);
                }

                ageView.setTypeface(appSession.getPrimaryTypeface());

                //setting the tag initially
                maleView.setTag(getString(R.string.male));
                femaleView.setTag(getString(R.string.female));

                // The image tags, not the drawables, hold each row's gender state as the male,
                // male_selected, female and female_selected strings; submit reads them to decide
                // the gender. The name and age tags hold the row index, which the focus listener
                // reads back.
                passengerNameView.setTag(i);
                ageView.setTag(i);

                //Disable gender only for the lady seats.
                seatFields = new ArrayList<>();
                // Spaces and brackets are removed before splitting. A seat string like "[ A1, F,
                // ... ]" becomes the fields "A1", "F" and so on, and the gender field is taken
                // from the index in the seat_gender resource.
                seatFields = Arrays.asList(seats.get(i).replaceAll("\\ |\\[|\\]", "").split(","));

                // A seat whose gender field is "M" lets the user choose either gender. Any other
                // value preselects female and disables both images, so that row cannot be changed
                // by tapping.
                if (seatFields.get(Integer.parseInt(getString(R.string.seat_gender))).equalsIgnoreCase("M")){
                    maleView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_male));
                    femaleView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_female));
                    maleView.setEnabled(true);
                    femaleView.setEnabled(true);
                }

                else {
                    femaleView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_femaleselected));
                    maleView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_male));
                    femaleView.setTag(getString(R.string.female_selected));
                    maleView.setTag(getString(R.string.male));
                    femaleView.setEnabled(false);
                    maleView.setEnabled(false);
                }

                if(passengers != null && passengers.size() > 0 && passengers.get(i) != null) {
                    if (passengers.get(i).getGender().equalsIgnoreCase(getString(R.string.malecode))) {
                        maleView.setTag(getString(R.string.male_selected));
                        femaleView.setTag(getString(R.string.female_selected));
                        maleView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_maleselected));
                        femaleView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_female));
                        femaleView.setEnabled(false);
                        maleView.setEnabled(false);

                    } else if (passengers.get(i).getGender().equalsIgnoreCase(getString(R.string.femalecode))) {
                        maleView.setTag(getString(R.string.male));
                        femaleView.setTag(getString(R.string.female_selected));
                        femaleView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_femaleselected));
                        maleView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_male));
                        femaleView.setEnabled(false);
                        maleView.setEnabled(false);
                    }
                }

                // The Next action only hides the keyboard, and returning true stops the default
                // move to the next field.
                ageView.setOnEditorActionListener(new OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            appSession.hideKeyboard(ABPassengerInfoFragment.this);
                            handled = true;
                        }
                        return handled;
                    }
                });

                // Records which row's name field the user is typing in, so an autocomplete pick
                // can fill the age and gender of that same row.
                passengerNameView.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean q) {
                        if(q) {
                            focusedPassengerIndex = Integer.parseInt(v.getTag().toString());
                        } else {
                            focusedPassengerIndex = -1;
                        }
                    }
                });

                // Filling a row from a stored passenger sets its name, age and gender, finding the
                // views by child position in the row layout. Entry i of the stored list is used,
                // where i is the position of the clicked suggestion.
                passengerNameView.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        appSession.hideKeyboard(ABPassengerInfoFragment.this);
                        if (passengerInfoList != null && focusedPassengerIndex >= 0){
                            if (passengerInfoList.size() > 0) {
                                LinearLayout passengerDetailsLayout = (LinearLayout) ((LinearLayout) passengerLayout.getChildAt(focusedPassengerIndex)).getChildAt(0);
                                ViewGroup passengerFullnameView = (ViewGroup) passengerDetailsLayout.getChildAt(0);
                                EditText fullnameEditText = (EditText) passengerFullnameView.getChildAt(0);
                                fullnameEditText.setText(passengerInfoList.get(i).getFullname());

                                ViewGroup ageLayout = (ViewGroup) passengerDetailsLayout.getChildAt(1);
                                EditText ageEditText = (EditText) ageLayout.getChildAt(0);
                                ageEditText.setText(passengerInfoList.get(i).getAge());

                                LinearLayout genderLayout = (LinearLayout) passengerDetailsLayout.getChildAt(2);
                                LinearLayout parentGenderLayout = (LinearLayout) genderLayout.getChildAt(0);
                                View genderErrorText = genderLayout.getChildAt(1);
                                genderErrorText.setVisibility(View.GONE);
                                try {
                                    if (fullnameEditText.getTag() != null) {
                                        seatFields = new ArrayList<String>();
                                    }
                                    seatFields = Arrays.asList(seats.get(focusedPassengerIndex).replaceAll("\\ |\\[|\\]", "").split(","));

                                    // A stored male passenger is applied only to a seat whose
                                    // gender field is "M". For any other seat, an error dialog is
                                    // shown and female is forced. Stored genders may be coded
                                    // "M"/"F" or written out as "Male"/"Female".
                                    if (passengerInfoList.get(i).getGender().equalsIgnoreCase("M") || passengerInfoList.get(i).getGender().equalsIgnoreCase("Male")) {
                                        if (seatFields.get(Integer.parseInt(getString(R.string.seat_gender))).equalsIgnoreCase("M")) {
                                            ImageView imageMaleView=(ImageView) parentGenderLayout.getChildAt(0);
                                            ImageView imageFemaleView=(ImageView) parentGenderLayout.getChildAt(1);
                                            imageMaleView.setImageDrawable(ContextCompat.getDrawable(ABPassengerInfoFragment.this, R.drawable.ic_maleselected));
                                            imageMaleView.setTag(getString(R.string.male_selected));
                                            imageFemaleView.setTag(getString(R.string.female));
                                            imageFemaleView.setImageDrawable(ContextCompat.getDrawable(ABPassengerInfoFragment.this, R.drawable.ic_female));

                                        } else {
                                            showErrorDialog(getString(R.string.only_female_allowed));
                                            ImageView imageFemaleView=(ImageView) parentGenderLayout.getChildAt(1);
                                            ImageView imageMaleView=(ImageView) parentGenderLayout.getChildAt(0);
                                            imageFemaleView.setImageDrawable(ContextCompat.getDrawable(ABPassengerInfoFragment.this, R.drawable.ic_femaleselected));
                                            imageFemaleView.setTag(getString(R.string.female_selected));
                                            imageMaleView.setImageDrawable(ContextCompat.getDrawable(ABPassengerInfoFragment.this, R.drawable.ic_male));
                                            imageMaleView.setTag(getString(R.string.male));
                                        }
                                    } else if (passengerInfoList.get(i).getGender().equalsIgnoreCase("F") || passengerInfoList.get(i).getGender().equalsIgnoreCase("Female")) {
                                        ImageView imageMaleView=(ImageView) parentGenderLayout.getChildAt(0);
                                        ImageView imageFemaleView=(ImageView) parentGenderLayout.getChildAt(1);
                                        imageFemaleView.setImageDrawable(ContextCompat.getDrawable(ABPassengerInfoFragment.this, R.drawable.ic_femaleselected));
                                        imageFemaleView.setTag(getString(R.string.female_selected));
                                        imageMaleView.setImageDrawable(ContextCompat.getDrawable(ABPassengerInfoFragment.this, R.drawable.ic_male));
                                        imageMaleView.setTag(getString(R.string.male));
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });

                // The first character must be a letter or digit, and every insertion must contain
                // only letters and spaces, so digits never get in. A rejected insertion leaves the
                // text as it was and copies it into nameInput. The length filter caps names at 30
                // characters.
                passengerNameView.setFilters(new InputFilter[] {new InputFilter() {
                    public CharSequence filter(CharSequence src, int start,
                                               int end, Spanned dst, int dstart, int dend) {
                        try {
                            if(dst.length() == 0)
                            {
                                nameInput = new StringBuilder();
                            }
                            if(nameInput.length() == 0 && src.length() > 0 && !Character.isLetterOrDigit(src.charAt(0)))
                                src = "";
                            else if(!(src.equals("") || src.toString().matches("[a-zA-Z ]+"))) {
                                nameInput = new StringBuilder();
                                nameInput.append(dst.toString());
                                return "";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return "";
                        }
                        return src;
                    }
                }, new InputFilter.LengthFilter(30)});

                // Keeps nameInput equal to the field's full text after every edit, so the filter's
                // first-character test works against the current content.
                passengerNameView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        try {
                            nameInput = new StringBuilder();
                            nameInput.append(s.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                //setting the on-click listeners
                femaleView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping female on a selected female clears it, leaving the row without a
                        // gender. Tapping an unselected female selects it and resets the male
                        // sibling. Both the shared gender error and the row's own error view are
                        // hidden first.
                        appSession.hideKeyboard(ABPassengerInfoFragment.this);
                        genderErrorLayout.setVisibility(View.GONE);
                        ImageView view = (ImageView) v;
                        LinearLayout genderImages = (LinearLayout) v.getParent();
                        LinearLayout genderLayout = (LinearLayout) genderImages.getParent();
                        View genderError = genderLayout.getChildAt(1);
                        genderError.setVisibility(View.GONE);
                        if (view.getTag().toString().equalsIgnoreCase(getString(R.string.female_selected)))
                        {
                            view.setImageDrawable(ContextCompat.getDrawable(ABPassengerInfoFragment.this, R.drawable.ic_female));
                            view.setTag(getString(R.string.female));
                        }else if (view.getTag().toString().equalsIgnoreCase(getString(R.string.female)))
                        {
                            view.setImageDrawable(ContextCompat.getDrawable(ABPassengerInfoFragment.this, R.drawable.ic_femaleselected));
                            view.setTag(getString(R.string.female_selected));

                            // The male image in this row is reset to unselected; the loop stops at
                            // the first child tagged male or male_selected.
                            ViewGroup parent = (ViewGroup) v.getParent();
                            for (int i = 0; i < parent.getChildCount(); i++)
                            {
                                ImageView child = (ImageView)parent.getChildAt(i);
                                if (child.getTag().toString().equalsIgnoreCase(getString(R.string.male_selected))){
                                    child.setImageDrawable(ContextCompat.getDrawable(ABPassengerInfoFragment.this, R.drawable.ic_male));
                                    child.setTag(getString(R.string.male));
                                    break;
                                }
                                if (child.getTag().toString().equalsIgnoreCase(getString(R.string.male))){
                                    child.setImageDrawable(ContextCompat.getDrawable(ABPassengerInfoFragment.this, R.drawable.ic_male));
                                    child.setTag(getString(R.string.male));
                                    break;
                                }
                            }
                        }

                    }

                });
                // Mirror of the female handler. Selecting male scans the row for the female image
                // and resets it, so at most one gender per row is selected after a tap.
                maleView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        appSession.hideKeyboard(ABPassengerInfoFragment.this);
                        genderErrorLayout.setVisibility(View.GONE);
                        LinearLayout genderImages = (LinearLayout) v.getParent();
                        LinearLayout genderLayout = (LinearLayout) genderImages.getParent();
                        View genderError = genderLayout.getChildAt(1);
                        genderError.setVisibility(View.GONE);
                        ImageView view = (ImageView) v;
                        if (view.getTag().toString().equalsIgnoreCase(getString(R.string.male_selected)))
                        {
                            view.setImageDrawable(ContextCompat.getDrawable(ABPassengerInfoFragment.this, R.drawable.ic_male));
                            view.setTag(getString(R.string.male));
                        }
                        else if (view.getTag().toString().equalsIgnoreCase(getString(R.string.male)))
                        {
                            view.setImageDrawable(ContextCompat.getDrawable(ABPassengerInfoFragment.this, R.drawable.ic_maleselected));
                            view.setTag(getString(R.string.male_selected));

                            ViewGroup parent = (ViewGroup) v.getParent();

                            for (int i = 0; i < parent.getChildCount(); i++) {
                                ImageView child = (ImageView) parent.getChildAt(i);
                                if (child.getTag().toString().equalsIgnoreCase(getString(R.string.female_selected))) {
                                    child.setImageDrawable(ContextCompat.getDrawable(ABPassengerInfoFragment.this, R.drawable.ic_female));
                                    child.setTag(getString(R.string.female));
                                    break;
                                }else if (child.getTag().toString().equalsIgnoreCase(getString(R.string.female))) {
                                    child.setImageDrawable(ContextCompat.getDrawable(ABPassengerInfoFragment.this, R.drawable.ic_female));
                                    child.setTag(getString(R.string.female));
                                    break;
                                }
                            }
                        }
                    }

                });

                // Adding rows in loop order keeps child index i equal to seat index i.
                passengerLayout.addView(row);
            }

        }

        // Removes the email error as soon as the field has any text again; it does not
        // re-validate.
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() != 0)
                    emailField.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Works like the name filter but allows letters and digits, with no spaces, up to 15
        // characters. A rejected insertion keeps the current text and copies it into catCardInput.
        catCardText.setFilters(new InputFilter[] {new InputFilter() {
            public CharSequence filter(CharSequence src, int start,int end, Spanned dst, int dstart, int dend)
            {
                try {
                    if (dst.length() == 0) {
                        catCardInput = new StringBuilder();
                    }
                    if (catCardInput.length() == 0 && src.length() > 0 && !Character.isLetterOrDigit(src.charAt(0)))
                        src = "";
                    else if (!(src.equals("") || src.toString().matches("[a-zA-Z0-9]+"))) {

                        catCardInput = new StringBuilder();
                        catCardInput.append(dst.toString());
                        return "";
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    return "";
                }
                return src;
            }
        }, new InputFilter.LengthFilter(15)});

        // Keeps catCardInput equal to the field's full text after each edit, for the filter's
        // first-character test.
        catCardText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    catCardInput = new StringBuilder();
                    catCardInput.append(s.toString());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Logged-in details take precedence. Otherwise the email and mobile saved by the last
        // proceedToPayment call are used, and each one only if present.
        loadUser();
        if (user != null) {
            emailField.setText(user.getEmail());
            mobileField.setText(user.getMobileNumber());
        }else {
            if (appSession.getEmail() != null) {
                emailField.setText(appSession.getEmail());
            }
            if (appSession.getMobile() != null) {
                mobileField.setText(appSession.getMobile());
            }
        }

        // Records that the offer was opened for analytics, then shows the offer popup for the
        // chosen notification.
        offerLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                offerViewed =true;
                showOfferPopup();
            }
        });

        // The cat card and the coupon cannot both be active. Checking the cat card clears any
        // coupon from searchData and hides the coupon and offer rows, while unchecking it clears
        // the cat card number and discount and brings those rows back.
        catCardLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (catCardImage.getTag().toString().equalsIgnoreCase("Selected")) {
                    catCardImage.setImageResource(R.drawable.ic_checkbox);
                    catCardImage.setTag("Normal");
                    catCardText.setEnabled(false);
                    catCardText.setText("");
                    catCardText.setHint(getString(R.string.availcatcarddiscount));
                    catCardText.requestFocusFromTouch();

                    searchData.setCatcardno(null);
                    searchData.setCatcarddiscount(null);

                    couponLayout.setVisibility(View.VISIBLE);
                    offerLayout.setVisibility(View.VISIBLE);
                    couponCodeField.setText("");
                    couponCodeField.setError(null);
                }
                else {
                    try {
                        // Checking is allowed only when the response has a seat limit and the
                        // booking is within maxCatCardSeats. For example, a limit of 2 with 3
                        // seats shows "Maximum 2 ..." and leaves the box unchecked. With no limit,
                        // nothing happens.
                        if (seatListResponse != null && seatListResponse.getMaxNumberOfSeats() != null) {
                            if (seats.size() > maxCatCardSeats) {
                                showErrorDialog("Maximum " + maxCatCardSeats + " "+ getString(R.string.catcard_max_passenger));
                            } else {
                                catCardImage.setImageResource(R.drawable.ic_checkboxselected);
                                catCardImage.setTag("Selected");
                                catCardText.setEnabled(true);

                                catCardText.setText("");
                                catCardText.setHint(getString(R.string.catcardtext));
                                catCardText.requestFocusFromTouch();
                                searchData.setCouponcode(null);
                                searchData.setCoupondiscount(null);

                                couponCodeField.setText("");
                                couponLayout.setVisibility(View.GONE);
                                offerLayout.setVisibility(View.GONE);
                                couponCodeField.setError(null);
                                mobileInputLayout.setError(null);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Applying a coupon first unchecks the cat card and clears its number and discount, so
        // only one discount is ever sent onward.
        couponButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // if coupon applied cat card wont be applied
                catCardImage.setImageResource(R.drawable.ic_checkbox);
                catCardImage.setTag("Normal");
                catCardText.setEnabled(false);
                catCardText.setText("");
                catCardText.setHint(getString(R.string.availcatcarddiscount));

                searchData.setCatcarddiscount(null);
                searchData.setCatcardno(null);
                couponText.setVisibility(View.GONE);

                appSession.hideKeyboard(ABPassengerInfoFragment.this);
                // The request carries the current fare and seat count. Its key is the user's key,
                // or an empty string when nobody is logged in. The response arrives in onSuccess3
                // or onFailure6, and those handlers hide the progress shown here.
                if (!couponCodeField.getText().toString().equalsIgnoreCase("")) {
                    couponRequest = new ABRequest();
                    if (user != null) {
                        couponRequest.setKey(user.getKey());
                    } else {
                        couponRequest.setKey("");
                    }
                    couponRequest.setCouponcode(couponCodeField.getText().toString());
                    couponRequest.setTotalfare(fare);
                    couponRequest.setNoofseats(String.valueOf(seats.size()));
                    couponRequest.setServiceid(service.getServiceKey());
                    couponErrorLayout.setVisibility(View.VISIBLE);
                    couponCodeField.clearFocus();
                    if (appSession.isNetworkAvailable()) {
                        appSession.logEvent(TAG, "validateCoupon");
                        showProgress();
                        ABConnectionManager.getInstance(ABPassengerInfoFragment.this).validateCoupon(couponRequest, ABPassengerInfoFragment.this);
                    } else {
                        couponErrorLayout.setVisibility(View.VISIBLE);
                        couponErrorText.setText(getString(R.string.check_internet));
                    }
                }
                else {
                    // An empty code removes any coupon already stored in searchData and shows the
                    // empty-coupon message instead of calling the server.
                    searchData.setCouponcode(null);
                    searchData.setCoupondiscount(null);
                    couponApplied = false;
                    couponErrorLayout.setVisibility(View.VISIBLE);
                    couponCodeField.requestFocus();
                    couponErrorText.setText(getString(R.string.emptycoupon_validation));
                }
            }
        });

        // Clears the mobile error once the field has text again, matching the email watcher.
        mobileField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() != 0)
                    mobileField.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Second watcher on the cat card field. It copies any non-empty text into searchData as
        // the cat card number. Clearing the field does not reset the number; the uncheck and
        // coupon paths set it to null explicitly.
        catCardText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() != 0)
                    searchData.setCatcardno(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Draws the initial checkbox states from the flag defaults and stores the insurance choice
        // in searchData, so it is set even if the user never taps the row.
        if (termsAccepted)
            termsCheckImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkboxselected));
        if (insuranceChecked){
            insuranceCheckImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkboxselected));
            searchData.setInsuranceCheck(true);
        }else {
            searchData.setInsuranceCheck(false);
        }



        // The terms page opens only when the network is available, and only then is termsViewed
        // recorded.
        termsInfoImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (appSession.isNetworkAvailable()) {
                    termsViewed = true;
                    Intent intent = new Intent(ABPassengerInfoFragment.this, ABTermsFragment.class);
                    startActivity(intent);
                } else{
                    showErrorDialog(getString(R.string.no_internet_connection));
                }
            }
        });

        // Passes the per-seat insurance amount as a string, or "0" when the service has none.
        insuranceInfoImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                insuranceViewed = true;
                Intent intent = new Intent(ABPassengerInfoFragment.this,ABInsuranceFragment.class);

                if (service.getInsuranceAmount() != null) {
                    intent.putExtra("insurance_amount", String.valueOf(service.getInsuranceAmount()));
                } else {
                    intent.putExtra("insurance_amount", String.valueOf(0));
                }

                startActivity(intent);
            }
        });

        // Only the flag and the checkbox image change here. The submit handler checks
        // termsAccepted, and accepting hides any earlier terms error.
        termsConditionsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (termsAccepted) {
                    termsAccepted = false;
                    termsCheckImage.setImageDrawable(ContextCompat.getDrawable(ABPassengerInfoFragment.this, R.drawable.ic_checkbox));
                } else {
                    termsAccepted = true;
                    acceptErrorLayout.setVisibility(View.GONE);
                    termsCheckImage.setImageDrawable(ContextCompat.getDrawable(ABPassengerInfoFragment.this, R.drawable.ic_checkboxselected));
                }
            }
        });

        // Toggles insurance and recomputes the total premium in searchData.
        insuranceCheckLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(insuranceChecked){
                    insuranceAdded = false;
                    insuranceChecked = false;
                    searchData.setInsuranceCheck(false);
                    insuranceCheckImage.setImageDrawable(ContextCompat.getDrawable(ABPassengerInfoFragment.this, R.drawable.ic_checkbox));
                }
                else{
                    insuranceAdded = true;
                    insuranceChecked = true;
                    searchData.setInsuranceCheck(true);
                    insuranceCheckImage.setImageDrawable(ContextCompat.getDrawable(ABPassengerInfoFragment.this, R.drawable.ic_checkboxselected));
                }

                // The premium is the per-seat amount times the seat count, or 0 when unchecked or
                // when no amount is known. For example, 15 per seat for 3 seats stores "45.0".
                Float insuranceAmount = searchData.isInsuranceCheck() ? service.getInsuranceAmount() != null ? Float.parseFloat(service.getInsuranceAmount()) * seats.size() : Float.valueOf(0): Float.valueOf(0);
                searchData.setInsuranceamount(String.valueOf(insuranceAmount));

            }
        });

        // Validates in this order: email, mobile, then each row's name, age and gender, then
        // terms, adult presence and the cat card number. The first failure sets an error, focuses
        // the field and stops, leaving the button enabled. After all checks pass, the fare is
        // recomputed where needed and the deal request is sent.
        submitButton.setOnClickListener(new OnClickListener() {
            @Override

            public void onClick(View v) {
                if(retryDialog != null) {
                    if (retryDialog.isShowing()) retryDialog.dismiss();
                }

                // Earlier errors are cleared and the passenger list emptied, so a repeat tap
                // rebuilds everything from the current views.
                clearErrors();
                passengers.clear();
                mobileInputLayout.setError(null);
                couponCodeField.clearFocus();

                // isValidEmailWithDomain decides the format; an empty field gets its own message
                // first.
                if (emailField.getText().toString().equalsIgnoreCase(""))
                {
                    emailField.setError(getString(R.string.email_validation));
                    emailField.requestFocus();

                }
                else if(!(appSession.isValidEmailWithDomain(emailField.getText().toString())))
                {
                    emailField.setError(getString(R.string.validemail_validation));
                    emailField.requestFocus();

                }
                else
                {
                    emailField.setError(null);
                    emailField.clearFocus();
                    // A mobile number must start with 7, 8 or 9 and have exactly 10 characters.
                    // For example, "6123456789" fails on the first digit, and "912345678" passes
                    // the prefix test but fails the length test with the same message.
                    if (mobileField.getText().toString().equalsIgnoreCase(""))
                    {
                        mobileField.setError(getString(R.string.enter_mobile_validation));
                        mobileField.requestFocus();

                    }
                    else if (!((mobileField.getText().toString().startsWith("7") || (mobileField.getText().toString().startsWith("8") || (mobileField.getText().toString().startsWith("9"))))))
                    {
                        mobileField.setError(getString(R.string.validmobile_validation));
                        mobileField.requestFocus();

                    }
                    else
                    {
                        if((mobileField.getText().toString().length())==10)
                        {
                            mobileField.setError(null);
                            mobileField.clearFocus();

                            // One entry per seat, filled by the loop below.
                            genderValid = new boolean[seats.size()];

                            for (int i = 0; i < seats.size(); i++)
                            {
                                passenger = new ABPassengerInfo();
                                // Row views are found by child position: name at 0, age at 1, and
                                // at 2 the gender block holding the two images and an error view.
                                LinearLayout passengerParent = (LinearLayout) passengerLayout.getChildAt(i);
                                LinearLayout passengerImageLayout = (LinearLayout) passengerParent.getChildAt(0);

                                ViewGroup fullNameLayout = (ViewGroup) passengerImageLayout.getChildAt(0);
                                EditText fullNameEditText = (EditText) fullNameLayout.getChildAt(0);

                                ViewGroup ageLayout = (ViewGroup) passengerImageLayout.getChildAt(1);
                                EditText ageEditText = (EditText) ageLayout.getChildAt(0);

                                LinearLayout genderLayout = (LinearLayout) passengerImageLayout.getChildAt(2);
                                LinearLayout imageLayout = (LinearLayout) genderLayout.getChildAt(0);
                                View errorText = genderLayout.getChildAt(1);

                                ImageView maleImage = (ImageView) imageLayout.getChildAt(0);
                                ImageView femaleImage = (ImageView) imageLayout.getChildAt(1);


                                // Names starting with a space are rejected, since autocomplete can
                                // fill text that never passed the input filter.
                                if (fullNameEditText.getText().toString().equalsIgnoreCase(""))
                                {
                                    fullNameEditText.setError(getString(R.string.fullname_validation));
                                    fullNameEditText.requestFocus();
                                    return;
                                }
                                else if(fullNameEditText.getText().toString().startsWith(" "))
                                {
                                    fullNameEditText.setError(getString(R.string.passengername_validation));
                                    fullNameEditText.requestFocus();
                                    return;
                                }
                                else
                                {
                                    passenger.setFullname(fullNameEditText.getText().toString());
                                    fullNameEditText.clearFocus();
                                    fullNameEditText.setError(null);

                                }
                                // Age must be present and not "0" or "00". When more than one seat
                                // is booked, ages under 3 are also rejected. A single traveller of
                                // age 1 passes this check and is then stopped by the adult check
                                // below.
                                if (ageEditText.getText().toString().equalsIgnoreCase(""))
                                {
                                    ageEditText.setError(getString(R.string.age_validation));
                                    ageEditText.requestFocus();
                                    return;
                                }
                                else if(ageEditText.getText().toString().equalsIgnoreCase("0") || ageEditText.getText().toString().equalsIgnoreCase("00") )
                                {
                                    ageEditText.setError(getString(R.string.age_invalid_validation));
                                    ageEditText.requestFocus();
                                    return;
                                }
                                else if(Integer.parseInt(ageEditText.getText().toString()) < 3  && seats.size() > 1) // Children under 3 years of age
                                {
                                    ageEditText.setError(getString(R.string.age_valid_validation));
                                    ageEditText.requestFocus();
                                    return;
                                }
                                else
                                {
                                    ageEditText.setError(null);
                                    passenger.setAge(ageEditText.getText().toString());
                                    ageEditText.clearFocus();
                                }

                                // The gender code comes from whichever image tag is marked
                                // selected, with male checked first. A row with neither selected
                                // shows both the shared and the row's own gender error and stops
                                // the submit.
                                if (maleImage.getTag().toString().equalsIgnoreCase(getString(R.string.male_selected)))
                                {
                                    genderValid[i] = true;
                                    passenger.setGender(getString(R.string.malecode));
                                    errorText.setVisibility(View.GONE);
                                }
                                else if(femaleImage.getTag().toString().equalsIgnoreCase(getString(R.string.female_selected)))
                                {
                                    genderValid[i] = true;
                                    errorText.setVisibility(View.GONE);
                                    passenger.setGender(getString(R.string.femalecode));
                                } else
                                {
                                    genderValid[i] = false;
                                    genderErrorLayout.setVisibility(View.VISIBLE);
                                    genderErrorText.setText(getString(R.string.gender_validation));
                                    errorText.setVisibility(View.VISIBLE);
                                    ageEditText.requestFocus();
                                    return;
                                }

                                genderValid[i] = true;
                                genderErrorLayout.setVisibility(View.GONE);
                                errorText.setVisibility(View.GONE);
                                passengers.add(passenger);
                            }

                            // allTrue is false if any seat lacks a gender; the loop above already
                            // returns on the first such seat.
                            boolean bresult = allTrue(genderValid);

                            if (!bresult)
                            {
                                genderErrorLayout.setVisibility(View.VISIBLE);
                                genderErrorText.setText(getString(R.string.gender_validation));
                                couponCodeField.clearFocus();
                                return;
                            }

                            if (!termsAccepted)
                            {
                                acceptErrorLayout.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                //Storing the data to the phone and passing to the Payment Page.
                                acceptErrorLayout.setVisibility(View.GONE);

                                acceptErrorLayout.setVisibility(View.GONE);

                                // The first passenger carries the contact mobile and email for the
                                // whole booking.
                                passenger = passengers.get(0);
                                genderErrorLayout.setVisibility(View.GONE);

                                passenger.setMobilenumber(mobileField.getText().toString());
                                passenger.setEmail(emailField.getText().toString());

                                //Checking whether atleast one adult's details are provided as per the age mentioned in the seatLayout
                                String minAge;
                                // Passengers younger than minAge count as children. The age comes
                                // from the seat list response, or 12 when it gives none.
                                if (seatListResponse.getMinAge() != null) {
                                    minAge = seatListResponse.getMinAge();
                                } else {
                                    minAge = "12";
                                }
                                // At least one adult is required. A lone child gets the lessage
                                // message and a group of children gets the adultage message, both
                                // ending in the minimum age.
                                if (passengers.size() == seats.size()) {
                                    hasAdult = false;
                                    hasChild = false;
                                    for (int i = 0; i < passengers.size(); i++) {
                                        if (Integer.parseInt(passengers.get(i).getAge()) < Integer.parseInt(minAge)) {
                                            hasChild = true;
                                        } else {
                                            hasAdult = true;
                                        }
                                    }
                                }

                                if (!hasAdult) {
                                    if (passengers.size() == 1) {
                                        genderErrorLayout.setVisibility(View.VISIBLE);
                                        genderErrorText.setText(getString(R.string.lessage_validation) + " " + minAge + " years");
                                        return;
                                    } else {
                                        genderErrorLayout.setVisibility(View.VISIBLE);
                                        genderErrorText.setText(getString(R.string.adultage_validatin) + " " + minAge + " years");
                                        return;
                                    }
                                } else {
                                    genderErrorLayout.setVisibility(View.GONE);
                                    // Puts the first passenger, now holding the contact details,
                                    // back at index 0 after the adult check.
                                    passengers.remove(0);
                                    passengers.add(0, passenger);
                                }

                                // A checked cat card with an empty number stops the submit.
                                if (service.getIsRTC().equalsIgnoreCase(getString(R.string.isRTC))) {
                                    if (service.getIsCATAvail().equalsIgnoreCase(getString(R.string.isCATAvail))) {
                                        if (catCardImage.getTag().toString().equalsIgnoreCase("Selected")) {
                                            if (catCardText.getText().toString().equalsIgnoreCase("")) {
                                                catCardText.setError(getString(R.string.catcard_validation));
                                                catCardText.requestFocus();
                                                return;
                                            } else {
                                                catCardText.setError(null);
                                                catCardText.clearFocus();
                                            }
                                        }
                                    }
                                }

                                // For RTC services with a child, the fare is recomputed from the
                                // per-seat child and adult fields.
                                if (hasChild) {
                                    if (service.getIsRTC().equalsIgnoreCase(getString(R.string.isRTC))) {
                                        calculateTotalFare();
                                    }
                                }

                                //This is to handle when the server does not have catcard disocunt.
                                if (service.getCatcardDiscount() == null) {
                                    // Cat card discount percentage used when the server sends
                                    // none.
                                    service.setCatcardDiscount("10");
                                }

                                // A cat card number leads to another fare calculation, which also
                                // fills the cat card discount for the first passenger. If both
                                // this and the child case apply, the calculation runs twice and
                                // the second run gives the same result.
                                try {
                                    if (searchData.getCatcardno() != null && searchData.getCatcardno().length() > 0) {
                                        calculateTotalFare();

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // From here the submit button stays disabled until
                                // proceedToPayment or the retry dialog turns it back on. A second
                                // tap cannot send a second deal request while one is running.
                                continuePending = true;
                                submitButton.setEnabled(false);
                                // continuePending also lets PaymentCardSaveTask replay this click
                                // once card info has been saved, which is how a submit that was
                                // stopped by the retry dialog resumes.
                                requestDiscountDeal();
                            }
                        }
                        else
                        {
                            mobileField.setError(getString(R.string.validmobile_validation));
                            mobileField.requestFocus();
                        }
                    }
                }
            }

        });
        // Measures the terms info icon once its layout is done.
        observeTermsImageSize();
    }

    /**
     * Sends the discount deal request only when seats and passengers are non-empty and equal in
     * number; otherwise it does nothing and the submit button stays disabled. Without saved card
     * info or network, the retry dialog appears instead. The response arrives in
     * onSuccess(ABLoginResponse) or onFailure5, and both of them proceed to payment.
     */
    private void requestDiscountDeal() {

        if (seats != null && seats.size() > 0 && passengers != null && passengers.size() > 0){
            if (seats.size() == passengers.size()){

                if (appSession.isNetworkAvailable()) {
                    // dealAvailable is set only after the payment card info has been saved; until
                    // then the request is not sent.
                    if (dealAvailable) {
                        if (appSession.isNetworkAvailable()) {
                            ABRequest discountRequest = new ABRequest();
                            discountRequest.setServiceid(service.getServiceKey());
                            discountRequest.setTotalAmt(fare);

                            // The seat ids are the first field of each seat string, joined with
                            // commas. For example, "[A1, M, ...]" and "[A2, F, ...]" give "A1,A2".
                            StringBuilder seatList = new StringBuilder();
                            List<String> seatFields;
                            if (passengers.size() == seats.size()) {
                                for (int i = 0; i < seats.size(); i++) {
                                    seatFields = Arrays.asList(seats.get(i).replaceAll("\\ |\\[|\\]", "").split(","));
                                    seatList.append(seatFields.get(0));
                                    if (i != seats.size() - 1) {
                                        seatList.append(",");
                                    }
                                }
                            }
                            discountRequest.setSeatsSelected(seatList.toString());
                            discountRequest.setBaseFare(String.valueOf(baseFare));

                            appSession.logEvent(TAG, "DiscountDeal");
                            showProgress();
                            ABConnectionManager.getInstance(this).getDiscountDeal(discountRequest, this);
                        } else {
                            // Reached only when the network drops between the two checks; payment
                            // continues without a deal.
                            proceedToPayment();
                        }

                    } else {
                        // No saved card info yet: the retry dialog re-enables submit and offers to
                        // refetch the cards.
                        retrying = false;
                        showRetryDialog(getString(R.string.something_went_wrong));
                    }
                } else {
                    retrying = false;
                    showRetryDialog(getString(R.string.no_internet_connection));
                }
            }
        }



    }

    /**
     * The listener removes itself on its first call, so the icon's measured size is stored into
     * counterOne and counterTwo and logged just once.
     */
    private void observeTermsImageSize() {
        ViewTreeObserver observer = termsInfoImage.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                termsInfoImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                counterOne = termsInfoImage.getMeasuredHeight();
                counterTwo = termsInfoImage.getMeasuredWidth();
                appSession.logEvent(TAG, "Terms Image height: " + counterOne);
                appSession.logEvent(TAG, "Terms Image width: " + counterTwo);
            }
        });
    }

    /**
     * Resets every error and focus that a previous submit may have set, including each passenger
     * row. It walks one row per seat, so passengerLayout must hold at least that many rows.
     */
    private void clearErrors(){
        emailField.setError(null);
        emailField.clearFocus();
        mobileField.setError(null);
        mobileField.clearFocus();
        couponCodeField.clearFocus();
        catCardText.setError(null);
        catCardText.clearFocus();

        if (seats != null && seats.size() > 0) {
            for (int i = 0; i < seats.size(); i++) {
                LinearLayout passengerParent = (LinearLayout) passengerLayout.getChildAt(i);
                LinearLayout passengerImageLayout = (LinearLayout) passengerParent.getChildAt(0);

                ViewGroup fullNameLayout = (ViewGroup) passengerImageLayout.getChildAt(0);
                EditText fullNameEditText = (EditText) fullNameLayout.getChildAt(0);
                fullNameEditText.setError(null);
                fullNameEditText.clearFocus();

                ViewGroup ageLayout = (ViewGroup) passengerImageLayout.getChildAt(1);
                EditText ageEditText = (EditText) ageLayout.getChildAt(0);
                ageEditText.setError(null);
                ageEditText.clearFocus();
            }
        }
        
        genderErrorLayout.setVisibility(View.GONE);
        acceptErrorLayout.setVisibility(View.GONE);
        couponErrorLayout.setVisibility(View.GONE);
    }

    /**
     * Returns false at the first false element. An empty array returns true.
     */
    private static boolean allTrue(boolean[] array){
        for(boolean b : array) if(!b) return false;
        return true;
    }

    /**
     * Wraps the mobile field; its error is cleared on submit and when the cat card is checked.
     */
    private TextInputLayout mobileInputLayout;

    /**
     * Recomputes the fare from the per-seat fields. Each adult pays fare plus service fee, levy
     * and toll, while each child pays toll, levy and child fare less the child discount
     * percentage. The results are summed into fare, and baseFare becomes the sum of the plain or
     * child fares.
     */
    private void calculateTotalFare(){
        // baseFare is reset before the try, so a parse error on the first seat leaves it at 0
        // while fare keeps its previous value.
        baseFare = 0;
        try {
            double totalFare = 0;
            // Nothing is recomputed unless every seat has a passenger; in that case baseFare is
            // just left at 0.
            if (seats.size() == passengers.size()){
                for (int i=0;i<passengers.size();i++) {
                    seatFields = new ArrayList<String>();
                    seatFields = Arrays.asList(seats.get(i).replaceAll("\\ |\\[|\\]", "").split(","));
                    double levyFee;
                    // contains("") is true for any string, so in effect a blank or space-only
                    // field counts as 0 and anything else must parse as a number.
                    if ((seatFields.get(Integer.parseInt(getString(R.string.seat_LevyFee))).contains(" ") || seatFields.get(Integer.parseInt(getString(R.string.seat_LevyFee))).contains("")) && seatFields.get(Integer.parseInt(getString(R.string.seat_LevyFee))).trim().length() == 0) {
                        levyFee = 0;
                    } else {
                        levyFee = Float.parseFloat(seatFields.get(Integer.parseInt(getString(R.string.seat_LevyFee))));
                    }

                    double tollFee;
                    if ((seatFields.get(Integer.parseInt(getString(R.string.seat_TollFee))).contains(" ") || seatFields.get(Integer.parseInt(getString(R.string.seat_TollFee))).contains("")) && seatFields.get(Integer.parseInt(getString(R.string.seat_TollFee))).trim().length() == 0) {
                        tollFee = 0;
                    } else {
                        tollFee = Float.parseFloat(seatFields.get(Integer.parseInt(getString(R.string.seat_TollFee))));
                    }

                    double fare;
                    double priceTopay;
                    double discount;
                    // A passenger is a child here when younger than the RTCchildAge resource,
                    // which is separate from the minAge used by the adult check.
                    if (Integer.parseInt(passengers.get(i).getAge()) < Integer.parseInt(getString(R.string.RTCchildAge))) {
                        if ((seatFields.get(Integer.parseInt(getString(R.string.seat_child_fare))).contains(" ") || seatFields.get(Integer.parseInt(getString(R.string.seat_child_fare))).contains("")) && seatFields.get(Integer.parseInt(getString(R.string.seat_child_fare))).trim().length() == 0) {
                            fare = 0;
                        } else {
                            fare = Float.parseFloat(seatFields.get(Integer.parseInt(getString(R.string.seat_child_fare))));
                        }
                        if ((seatFields.get(Integer.parseInt(getString(R.string.seat_child_discount))).contains(" ") || seatFields.get(Integer.parseInt(getString(R.string.seat_child_discount))).contains("")) && seatFields.get(Integer.parseInt(getString(R.string.seat_child_discount))).trim().length() == 0) {
                            discount = 0;
                        } else {
                            discount = Float.parseFloat(seatFields.get(Integer.parseInt(getString(R.string.seat_child_discount))));
                        }
                        priceTopay = tollFee + levyFee;
                        priceTopay = priceTopay + fare;
                        // The discount percentage is taken off toll + levy + child fare. Example:
                        // toll 10, levy 5, child fare 100 give 115. With discount 50 this takes
                        // off 57.5, so the seat costs 57.5, and baseFare grows by 100.
                        priceTopay = priceTopay - (((priceTopay)/100)*discount);
                        baseFare = baseFare + fare;
                    }
                    else {
                        if ((seatFields.get(Integer.parseInt(getString(R.string.seat_fare))).contains(" ") || seatFields.get(Integer.parseInt(getString(R.string.seat_fare))).contains("")) && seatFields.get(Integer.parseInt(getString(R.string.seat_fare))).trim().length() == 0) {
                            fare = 0;
                        } else {
                            fare = Float.parseFloat(seatFields.get(Integer.parseInt(getString(R.string.seat_fare))));
                        }

                        if ((seatFields.get(Integer.parseInt(getString(R.string.seat_ServiceFee))).contains(" ") || seatFields.get(Integer.parseInt(getString(R.string.seat_ServiceFee))).contains("")) && seatFields.get(Integer.parseInt(getString(R.string.seat_ServiceFee))).trim().length() == 0) {
                            priceTopay = 0;
                        } else {
                            priceTopay = Float.parseFloat(seatFields.get(Integer.parseInt(getString(R.string.seat_ServiceFee))));
                        }
                        // For example, fare 300, service fee 15, levy 5 and toll 10 add up to 330
                        // for the seat, and baseFare grows by 300.
                        priceTopay = fare + priceTopay + levyFee + tollFee;
                        baseFare = baseFare + fare;
                    }
                    totalFare += priceTopay;

                    // The cat card discount is worked out from the first passenger's fare alone.
                    // With a 10 percent discount and a first fare of 200, it is stored as "20.0".
                    // It is stored only when the card number has more than one character.
                    if ( i == 0) {
                        if (service.getIsCATAvail().equalsIgnoreCase(getString(R.string.isCATAvail))) {

                            //The catcard discount is calculated for the first passenger only
                            double catCardDiscount;
                            if (service.getCatcardDiscount() != null) {
                                catCardDiscount = Float.parseFloat(service.getCatcardDiscount());
                            } else {
                                catCardDiscount = 0.0;
                                service.setCatcardDiscount(null);
                            }
                            if (searchData.getCatcardno() != null && searchData.getCatcardno().length() > 1) {
                                searchData.setCatcarddiscount(String.valueOf(catCardDiscount * (fare / 100.0)));
                            }
                        }
                    }
                }
            }

            // Assigns the field fare, since the double named fare exists only inside the loop. The
            // total is formatted with two decimals in the device's default locale, for example 330
            // becomes "330.00".
            fare = String.format("%.2f", totalFare);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }



    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Parses the journey date as yyyy-MM-dd and builds a day-with-suffix label such as "03rd"
     * followed by the month abbreviation. The toolbar title itself comes from the passenger_title
     * string, and any parse error leaves the title unchanged.
     */
    private void updateTitle() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
        Date newDate;
        String strdate;
        try {
            newDate = sdf.parse(seatListResponse.getJourneyDate());
            calendar.setTime(newDate);
            sdf = new SimpleDateFormat("yy-MMM-dd",Locale.US);
            newDate = sdf.parse(sdf.format(calendar.getTime()));

            strdate = sdf.format(calendar.getTime());
            sdf = new SimpleDateFormat("EEEE",Locale.US);

            // The day part keeps its leading zero, while the suffix is chosen from its numeric
            // value.
            strdate = strdate.split("-")[2] + getDaySuffix(Integer.parseInt(strdate.split("-")[2])) +" "+ strdate.split("-")[1];
            if (service.getTravelerAgentName() == null)
                pageTitle = service.getBusTypeName();
            else
                pageTitle = service.getTravelerAgentName();

            pageTitle += " , " + strdate;
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(appSession.createRegularSpannable(appSession.toTitleCase(getString(R.string.passenger_title))));
            }
            invalidateOptionsMenu();

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * 11, 12 and 13 take "th". Other numbers follow the last digit: 1 gives "st", 22 gives "nd",
     * 23 gives "rd", and all the rest take "th".
     */
    private String getDaySuffix(int n){
        if (n>=11 && n<=13)
            return "th";
        switch (n % 10){
            case 1: return "st";
            case 2: return "nd";
            case 3: return "rd";
            default: return "th";
        }
    }

    /**
     * Handles the coupon outcome. A "Success" status marks the coupon applied, shows the server
     * message in the success colour and stores the entered code. Any other status clears the code
     * and discount and shows the server message as an error. A null response shows the generic
     * error.
     */
    @Override
    public void onSuccess3(ABLoginResponse response) {
        hideProgress();
        couponText.setVisibility(View.GONE);
        couponApplied = false;
        if (response != null){
            if (response.getStatus().equalsIgnoreCase("Success"))
            {
                couponApplied = true;
                couponErrorLayout.setVisibility(View.GONE);
                couponText.setVisibility(View.VISIBLE);
                if (response.getMessage() != null) {
                    couponText.setText(response.getMessage());
                }
                couponText.setTextColor(ContextCompat.getColor(this, R.color.successtextColor));
                searchData.setCouponcode(couponCodeField.getText().toString());
            } else {
                searchData.setCouponcode(null);
                searchData.setCoupondiscount(null);
                if (response.getMessage() != null){
                    couponErrorLayout.setVisibility(View.VISIBLE);
                    couponErrorText.setText(response.getMessage() != null ? response.getMessage(): getString(R.string.invalid_coupon));
                }
                couponText.setVisibility(View.GONE);
            }
            // The discount is stored only when a code was kept, so a failed coupon never leaves a
            // discount behind. A missing discount counts as 0.
            Float couponDiscount = Float.valueOf(0);
            couponDiscount = response.getDiscount() == null ? Float.valueOf(0) : Float.valueOf(response.getDiscount());

            if (searchData != null && searchData.getCouponcode() != null)
            {
                searchData.setCoupondiscount(String.valueOf(couponDiscount));
            }

        } else {
            couponErrorLayout.setVisibility(View.VISIBLE);
            couponErrorText.setText(getString(R.string.something_went_wrong));
        }
    }

    /**
     * Failure clears any stored coupon and always shows the invalid-coupon message, whatever the
     * reason.
     */
    @Override
    public void onFailure6(String message) {
        couponApplied = false;
        searchData.setCouponcode(null);
        searchData.setCoupondiscount(null);
        hideProgress();
        couponErrorLayout.setVisibility(View.VISIBLE);
        couponErrorText.setText(getString(R.string.invalid_coupon));
    }

    /**
     * Builds a full-width offer popup from the chosen notification. The image loads through
     * Picasso only when a URL exists and the network is up, with the app logo shown if loading
     * fails. The popup is skipped while the activity is finishing.
     */
    private void showOfferPopup(){
        if (!isFinishing()) {
            popupDialog = new Dialog(this);
            popupDialog.setContentView(R.layout.pop_offer);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = popupDialog.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
            ImageView offerImage = (ImageView) popupDialog.findViewById(R.id.offerImageView);
            TextView offerTitle = (TextView) popupDialog.findViewById(R.id.offerTitleTextView);
            TextView offerSubTitle = (TextView) popupDialog.findViewById(R.id.offerSubTitleTextView);
            TextView offerDescription = (TextView) popupDialog.findViewById(R.id.offerDescriptionTextView);
            Button closeBtn = (Button) popupDialog.findViewById(R.id.closebtn_popoffer);
            closeBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupDialog != null && popupDialog.isShowing())
                        popupDialog.dismiss();
                }
            });
            if (appSession != null) {
                offerTitle.setTypeface(appSession.getRegularTypeface());
                offerSubTitle.setTypeface(appSession.getRegularTypeface());
                offerDescription.setTypeface(appSession.getLightTypeface());
                offerDescription.setMovementMethod(new ScrollingMovementMethod());
            }
            offerDescription.setText(notification.getDescription());
            offerTitle.setText(notification.getTitle());
            offerSubTitle.setText(notification.getSubTitle());
            if (notification.getImageUrl() != null && !notification.getImageUrl().equals("")) {
                if (!AppHelper.getInstance().isNetworkAvailable()) {
                    offerImage.setVisibility(View.GONE);
                } else {
                    Picasso.with(this).load(notification.getImageUrl()).error(R.drawable.abhibus_logo).into(offerImage);
                    offerImage.setVisibility(View.VISIBLE);
                }
            } else {
                offerImage.setVisibility(View.GONE);
            }
            // The transparent window background lets the popup layout's own background show.
            popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            popupDialog.setCancelable(true);
            popupDialog.show();
        }
    }

    /**
     * Keeps the operator discount only when the response has a status and a discount; otherwise
     * the previous value, "0" by default, goes to payment.
     */
    @Override
    public void onSuccess(ABLoginResponse result) {
        if (result != null && result.getStatus() != null){
            if (result.getOperator_discount() != null)
            operatorDiscount = result.getOperator_discount();
        }
        proceedToPayment();
    }

    /**
     * A failed deal request does not block the booking; payment proceeds with the current operator
     * discount.
     */
    @Override
    public void onFailure5(String message) {
        proceedToPayment();
    }

    /**
     * Packs the screen state under the same keys this screen reads, plus the passenger list, the
     * operator discount and the info overlay, and opens the payment screen. It saves the contact
     * details for prefilling next time and re-enables submit, so coming back allows another
     * attempt.
     */
    private void proceedToPayment(){
        hideProgress();
        Bundle bundle = new Bundle();
        bundle.putSerializable("Search", searchData);
        bundle.putSerializable("ServiceDetails", seatListResponse);
        bundle.putSerializable("Service", service);
        bundle.putSerializable("SeatList", seats);

        bundle.putString("fare", fare);
        bundle.putString("completebasefare",String.valueOf(baseFare));

        bundle.putSerializable("PassengerDetailsList", passengers);
        bundle.putString("ServiceTax", serviceTax);

        bundle.putString("operator_discount", operatorDiscount);
        bundle.putSerializable("abInfoOverlayResponse", infoOverlay);

        appSession.setEmail(emailField.getText().toString());
        appSession.setMobile(mobileField.getText().toString());

        // Reports with continued true, which also sets tracked, so a later back press does not
        // report again.
        trackPassengerDetails(true);

        Intent intent = new Intent(ABPassengerInfoFragment.this, ABFinalPaymentFragment.class);
        intent.putExtra("searchInfo", bundle);
        submitButton.setEnabled(true);
        startActivity(intent);
    }

    /**
     * Stores the info overlay and saves the card types on a background task. A null response
     * changes nothing, so dealAvailable keeps its value.
     */
    @Override
    public void onSuccess(ABPaymentCardResponse response) {
        if (response != null) {
            if (response.getInfoOverlay() != null) {
                infoOverlay = response.getInfoOverlay();
            }
            PaymentCardSaveTask paymentCardSaveTask = new PaymentCardSaveTask(response);
            paymentCardSaveTask.execute();

        }
    }

    /**
     * Marks card info as missing, so the next submit gets the retry dialog.
     */
    @Override
    public void onFailure(String message) {
        dealAvailable = false;
    }

    /**
     * Re-enables submit first, because the caller disabled it, so Cancel leaves the user free to
     * tap again. Retry refetches the payment card info, and when no network is present, it shows
     * this dialog again with the no-internet message.
     */
    private void showRetryDialog(String message){
        submitButton.setEnabled(true);
        if (!isFinishing()) {
            retryDialog = new AlertDialog.Builder(ABPassengerInfoFragment.this)
                    .create();
            retryDialog.setMessage(message);

            retryDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.alert_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            retryDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alert_retry),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            if (AppHelper.getInstance().isNetworkAvailable()) {
                                couponRequest = new ABRequest();
                                if (user != null) {
                                    couponRequest.setKey(user.getKey());
                                }
                                retrying = true;
                                ABConnectionManager.getInstance(ABPassengerInfoFragment.this).getPaymentCardInfo(ABPassengerInfoFragment.this);

                            } else {
                                retrying = false;
                                showRetryDialog(getString(R.string.no_internet_connection));
                            }
                        }
                    });
            // Only outside touches are blocked from dismissing the dialog; the buttons and the
            // back key still close it.
            retryDialog.setCanceledOnTouchOutside(false);
            retryDialog.show();
        }
    }

    /**
     * Single OK dialog used for validation messages that are not tied to one field. The reference
     * is kept so onDestroy can dismiss it.
     */
    private void showErrorDialog(String message){
        if (!isFinishing()) {
            errorDialog = new AlertDialog.Builder(ABPassengerInfoFragment.this).create();
            errorDialog.setMessage(message);

            errorDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.alert_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            errorDialog.setCanceledOnTouchOutside(false);
            errorDialog.show();
        }
    }

    /**
     * Sends one analytics report of what the user did on this screen: route, travels, days until
     * the journey, passenger count, the insurance, terms, coupon, offer and contact-change flags,
     * and whether payment was reached. When continued is true, it also sends events for continue,
     * coupon, cat card and insurance. Any failure is caught, and then tracked stays false.
     */
    private void trackPassengerDetails(boolean continued) {

        long days = 0;

        try {
            String[] journeyDate = searchData.getJdate().split("-");
            Calendar journeyDateCal = Calendar.getInstance();
            // The journey date is read as year-month-day. The difference is made absolute and
            // truncated to whole days, so a journey 47 hours away counts as 1 and a past date
            // counts as positive.
            journeyDateCal.set(Integer.parseInt(journeyDate[0]), Integer.parseInt(journeyDate[1])-1, Integer.parseInt(journeyDate[2]));
            Calendar current = Calendar.getInstance();
            long diffTime = Math.abs(journeyDateCal.getTimeInMillis() - current.getTimeInMillis());
            days = TimeUnit.DAYS.convert(diffTime, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Map<String, String> passengerDetails = new HashMap<>();
            passengerDetails.put("Source", searchData.getSourcename());
            passengerDetails.put("Destination", searchData.getDestinationname());
            passengerDetails.put("Source ID", searchData.getSourceid());
            passengerDetails.put("Destination ID", searchData.getDestinationid());
            if (service != null){
                if (service.getTravelerAgentName() != null){
                    passengerDetails.put("Travels", service.getTravelerAgentName());
                } else {
                    passengerDetails.put("Travels", "NA");
                }
            } else {
                passengerDetails.put("Travels", "NA");
            }
            passengerDetails.put("Days in Future", String.valueOf(days));
            if (passengers != null){
                if (passengers.size() > 0){
                    passengerDetails.put("Names Added", String.valueOf(passengers.size()));
                } else {
                    passengerDetails.put("Names Added", "0");
                }
            } else {
                passengerDetails.put("Names Added", "0");
            }
            if (insuranceAdded){
                passengerDetails.put("Insurance Added", "YES");
            } else {
                passengerDetails.put("Insurance Added", "NO");
            }
            if (termsViewed){
                passengerDetails.put("Terms and Conditions Viewed", "YES");
            } else {
                passengerDetails.put("Terms and Conditions Viewed", "NO");
            }
            if (insuranceViewed){
                passengerDetails.put("Insurance Details Viewed", "YES");
            } else {
                passengerDetails.put("Insurance Details Viewed", "NO");
            }
            if (couponApplied){
                passengerDetails.put("Coupon Code Added", "YES");
            } else {
                passengerDetails.put("Coupon Code Added", "NO");
            }
            // Contact details count as modified when the fields differ from the logged-in user's,
            // or else from the saved values, ignoring case. With no saved values they count as
            // modified, and an empty field reports "NO".
            if (mobileField.getText().toString() != null && emailField.getText().toString() != null && mobileField.getText().toString().trim().length() > 0 && emailField.getText().toString().trim().length() > 0){
                if (user != null && user.getMobileNumber() != null && user.getEmail() != null){
                    if (mobileField.getText().toString().equalsIgnoreCase(user.getMobileNumber()) && emailField.getText().toString().equalsIgnoreCase(user.getEmail())){
                        passengerDetails.put("Contact Details Modified", "NO");
                    } else {
                        passengerDetails.put("Contact Details Modified", "YES");
                    }
                } else {
                    if (appSession.getMobile() != null && appSession.getEmail() != null){
                        if (mobileField.getText().toString().equalsIgnoreCase(appSession.getMobile()) && emailField.getText().toString().equalsIgnoreCase(appSession.getEmail())){
                            passengerDetails.put("Contact Details Modified", "NO");
                        } else {
                            passengerDetails.put("Contact Details Modified", "YES");
                        }
                    } else {
                        passengerDetails.put("Contact Details Modified", "YES");
                    }

                }
            } else {
                passengerDetails.put("Contact Details Modified", "NO");
            }
            if (offerViewed){
                passengerDetails.put("Offer Viewed", "YES");
            } else {
                passengerDetails.put("Offer Viewed", "NO");
            }
            if (continued){
                passengerDetails.put("Continued to payment", "YES");
            } else {
                passengerDetails.put("Continued to payment", "NO");
            }
            if (searchData != null && searchData.getSourcename() != null && searchData.getDestinationname() != null){
                passengerDetails.put("Route", searchData.getSourcename() + " - " + searchData.getDestinationname());
            }
            // The map is also logged as JSON under the "Localytics" tag before being sent through
            // tagEvent.
            com.google.gson.Gson gson = new com.google.gson.Gson();
            String json = gson.toJson(passengerDetails);
            appSession.logEvent("Localytics", json);
            tracked = true;
            appSession.tagEvent("Additional Details", passengerDetails);

            if (continued){
                HashMap<String, String> continueDetails = new HashMap<>();
                continueDetails.put("Category", "Passenger Details-Continue");
                continueDetails.put("Action", "Passenger Details-Continue-Click");
                continueDetails.put("Label", "Users proceeeded for payment details section");
                appSession.trackGaEvent("Continue", continueDetails);

                if (couponApplied){
                    HashMap<String, String> couponDetails = new HashMap<>();
                    couponDetails.put("Category", "Passenger Details-Coupon Code");
                    couponDetails.put("Action", "Passenger Details-Coupon Code-Apply");
                    couponDetails.put("Label", "Users applied coupon code");
                    appSession.trackGaEvent("Coupon code", couponDetails);
                }
                if (searchData.getCatcardno() != null && searchData.getCatcardno().length() > 0){
                    HashMap<String, String> catCardDetails = new HashMap<>();
                    catCardDetails.put("Category", "Passenger Details-Apsrtc-Avail cat card discount");
                    catCardDetails.put("Action", "Passenger Details-Apsrtc-Avail cat card discount-Select");
                    catCardDetails.put("Label", "Users selected cat card option for apsrtc");
                    appSession.trackGaEvent("Cat Card", catCardDetails);
                }
                if (insuranceAdded){
                    HashMap<String, String> insuranceDetails = new HashMap<>();
                    insuranceDetails.put("Category", "Passenger Details-Insurance");
                    insuranceDetails.put("Action", "Passenger Details-Insurance-Select");
                    insuranceDetails.put("Label", "Users selected Insurance option");
                    appSession.trackGaEvent("Insurance", insuranceDetails);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the stored payment card types with those in the response, off the main thread, then
     * marks card info as available and resumes a waiting submit.
     */
    class PaymentCardSaveTask extends AsyncTask<String, String, String>{

        /**
         * The response to save, fixed at construction; execute is called without parameters.
         */
        final ABPaymentCardResponse response;

        public PaymentCardSaveTask(ABPaymentCardResponse result) {
            response = result;

        }

        /**
         * Runs on the AsyncTask worker thread and only touches the local store and string
         * resources.
         */
        @Override
        protected String doInBackground(String... params) {
            return saveCardTypes(params);
        }

        /**
         * Runs on the main thread after the save, so onSaveFinished can safely touch the submit
         * button.
         */
        protected void onPostExecute(String result) {
            onSaveFinished(result);
        }

        /**
         * Clears the stored card types, then saves each category's entries tagged with that
         * category's type string: cash cards, credit, debit, net banking, wallets, special offers
         * and UPI. Empty or missing categories are skipped. If reading the old list threw, the
         * delete is skipped and the new rows are added alongside the old ones.
         */
        protected String saveCardTypes(String... params){

            List<ABPaymentCardType> cardTypeList = null;

            try {
                cardTypeList = ABPaymentCardType.listAll(ABPaymentCardType.class);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (cardTypeList != null){
                ABPaymentCardType.deleteAll(ABPaymentCardType.class);
            }

            if (response.getCashCards() != null && response.getCashCards().size() > 0){
                for (int i = 0; i < response.getCashCards().size(); i++) {
                    ABPaymentCardType cardType = response.getCashCards().get(i);
                    cardType.setType(getString(R.string.cashcards));
                    cardType.save();
                }
            }
            if (response.getCreditCards() != null && response.getCreditCards().size() > 0) {
                for (int i = 0; i < response.getCreditCards().size(); i++) {
                    ABPaymentCardType cardType = response.getCreditCards().get(i);
                    cardType.setType(getString(R.string.creditcard));
                    cardType.save();
                }
            }
            if (response.getDebitCards() != null && response.getDebitCards().size() > 0) {
                for (int i = 0; i < response.getDebitCards().size(); i++) {
                    ABPaymentCardType cardType = response.getDebitCards().get(i);
                    cardType.setType(getString(R.string.debitcard));
                    cardType.save();
                }
            }
            if (response.getNetBanking() != null  && response.getNetBanking().size() > 0){
                for (int i = 0; i < response.getNetBanking().size(); i++) {
                    ABPaymentCardType cardType = response.getNetBanking().get(i);
                    cardType.setType(getString(R.string.netbanking));
                    cardType.save();
                }
            }
            if (response.getWallets() != null  && response.getWallets().size() > 0){
                for (int i = 0; i < response.getWallets().size(); i++) {
                    ABPaymentCardType cardType = response.getWallets().get(i);
                    cardType.setType(getString(R.string.wallet));
                    cardType.save();
                }
            }
            if (response.getSpecialOffers() != null  && response.getSpecialOffers().size() > 0){
                for (int i = 0; i < response.getSpecialOffers().size(); i++) {
                    ABPaymentCardType cardType = response.getSpecialOffers().get(i);
                    cardType.setType(getString(R.string.special_offer));
                    cardType.save();
                }
            }
            if (response.getUPI() != null  && response.getUPI().size() > 0){
                for (int i = 0; i < response.getUPI().size(); i++) {
                    ABPaymentCardType cardType = response.getUPI().get(i);
                    cardType.setType(getString(R.string.upi));
                    cardType.save();
                }
            }
            // The result value is passed on but is not checked by onSaveFinished.
            return "success";
        }

        /**
         * Sets dealAvailable, which requestDiscountDeal requires. If a submit is waiting, it
         * clicks the button again so the full validation runs and the deal request is sent.
         */
        protected void onSaveFinished(String result) {
            super.onPostExecute(result);

            retrying = false;
            dealAvailable = true;

            if (continuePending) {
                submitButton.performClick();
            }

        }

    }
}
