package com.zensavel.mobile.fragments;

import android.app.Dialog;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABInfoOverlayResponse;
import com.zensavel.mobile.datamodel.ABPassengerInfo;
import com.zensavel.mobile.datamodel.ABPaymentCardType;
import com.zensavel.mobile.datamodel.ABPaymentRequest;
import com.zensavel.mobile.datamodel.ABSearchData;
import com.zensavel.mobile.datamodel.ABSeatListResponse;
import com.zensavel.mobile.datamodel.ABServiceDetails;
import com.zensavel.mobile.datamodel.PassengerRequestModel;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Activity for the final payment step. It receives the AbhiCash balance and make-payment results
 * through the ABConnectionManager callbacks it implements.
 */
public class ABFinalPaymentFragment extends BaseActivity implements ABConnectionManager.AbhiCashBalanceCallback, ABConnectionManager.MakePaymentCallback {

    public ArrayList<ABPassengerInfo> passengers;

    public ArrayList<ABPaymentCardType> creditCardTypes;
    public ArrayList<ABPaymentCardType> paymentCardTypes;
    public ArrayList<ABPaymentCardType> availableCardTypes;
    public ArrayList<ABPaymentCardType> allCardTypes;
    public ArrayList<ABPaymentCardType> upiCardTypes;

    public ABPaymentCardType selectedCardType;
    public ArrayList<String> seatList;
    public ABSeatListResponse seatListResponse;
    public ABServiceDetails serviceDetails;

    User user;
    ABPaymentRequest paymentRequest;
    AppHelper analytics;
    private String paymentMode;
    private ABInfoOverlayResponse infoOverlayResponse;
    private ArrayList<PassengerRequestModel> passengerRequests;
    private PassengerRequestModel passengerRequest;
    private ABPaymentCardType selectedCardType2;

    StringBuilder summaryBuilder;
    StringBuilder detailsBuilder;
    StringBuilder messageBuilder;

    String dayName = "";
    String promoTitle = null;
    String nonPromoTitle = null;
    Float nonPromoAmount = 0.0F;
    Float promoAmount = 0.0F;

    private float payableFare;
    private float availableBalance = 0.0F;

    RelativeLayout abhicashLayout;
    RelativeLayout abhicashInfoPopupLayout;
    RelativeLayout mainAbhicashLayout;
    RelativeLayout infoLayout;

    private LinearLayout infoListLayout;
    private TextView infoListItemText;

    TextView infoHeaderText;
    TextView detailTermsTitleText;
    TextView infoDescText;
    boolean detailsExpanded;
    private LinearLayout detailLayout;
    ImageView arrowIcon;
    ImageView infoIcon;
    LinearLayout mainDetailsLayout;

    TextView ticketFareDetailText;

    TextView fromText;
    TextView destinationText;
    TextView boardingPointText;
    TextView dateTimeText;
    TextView operatorText;
    TextView busTypeText;
    TextView fareLabelText;
    TextView fareAmountText;
    TextView seatCountText;


    boolean walletChecked;
    private Float baseFareExcludingTax;


    boolean cardSelected;
    boolean couponApplied;
    boolean bankExpanded;
    boolean cashCardSelected;
    boolean walletSelected;
    boolean cardSelected2;
    boolean cashCardSelected2;
    Dialog abhicashDialog;

    ABSearchData searchData;
    private ImageView abhicashIcon;
    private TextView promoDefText, nonPromoDefText, nonPromoTitleText, nonPromoAmountText, promoTitleText, promoAmountText;
    private Button okButton;
    String fare;

    EditText cardExpiryYear, cardExpiryMonth, cardNumber2, cardHolder, cardCvv;
    EditText addressField, cvvField, cardNumberField, cardNameField, debitExpiryYearEdit, cashCardInput;

    /**
     * Fills the terms overlay from infoOverlayResponse, or hides the overlay when there is none.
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

                // Rows are cleared first so that repeated calls do not duplicate the list. A null
                // item leaves its row with the layout's default text.
                infoListLayout.removeAllViews();
                for (int i = 0; i < infoOverlayResponse.getInfoList().size(); i++) {
                    View view = LayoutInflater.from(this).inflate(R.layout.row_termsconditionsinfo, null);
                    infoListItemText = (TextView) view.findViewById(R.id.info_list);
                    if (infoOverlayResponse.getInfoList().get(i) != null) {
                        infoListItemText.setText(infoOverlayResponse.getInfoList().get(i));
                    }
                    infoListLayout.addView(view);
                }
            } else {
                // Without list items there is nothing to show, so the info icon is hidden and the
                // layout is disabled.
                infoIcon.setVisibility(View.GONE);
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
        // A new dialog is created on each call. Blank titles fall back to the string resources,
        // and amounts are shown with two decimals after the rupee prefix, so 12.5 appears as
        // "12.50".
        abhicashDialog = new Dialog(this);
        abhicashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        abhicashDialog.setCancelable(true);
        abhicashDialog.setContentView(R.layout.abhicash_pop_details_new);
        // Stretch the dialog to the full screen width
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = abhicashDialog.getWindow();
        // Copying the current attributes first keeps the window's other settings; only the width
        // and height are overridden.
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

        nonPromoAmountText.setTypeface(analytics.getMediumTypeface());
        promoAmountText.setTypeface(analytics.getMediumTypeface());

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

        if (promoAmount != null) {
            promoAmountText.setText(getString(R.string.rupeestring) + String.format("%.2f", promoAmount));
        }

        if (nonPromoAmount != null) {
            nonPromoAmountText.setText(getString(R.string.rupeestring) + String.format("%.2f", nonPromoAmount));
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abhicashDialog.dismiss();
            }
        });

        abhicashDialog.setCancelable(true);
        abhicashDialog.show();
    }

    StringBuilder selectedSeats;
    private StringBuilder seatTypes;
    private StringBuilder serviceTaxes;
    private StringBuilder seatFares;
    private List<String> seatData;
    private String passengerName;
    private String passengerGender;
    private String passengerAge;
    String journeyDateText = "";
    SimpleDateFormat dateFormat;
    private Calendar calendar;
    private String dateLabel;
    private StringBuilder seatTemplateIds;

    private void bindSummary() {

        // The builders are recreated on each call, so a repeated bind does not append to the
        // previous values.
        seatFares = new StringBuilder();
        serviceTaxes = new StringBuilder();
        seatTypes = new StringBuilder();
        selectedSeats = new StringBuilder();
        serviceTaxes = new StringBuilder();
        seatTypes = new StringBuilder();
        seatTemplateIds = new StringBuilder();

        // The seat lists are filled only when there is one seat entry per passenger. Otherwise
        // they stay empty, and every later payment request carries empty seat, fare, tax, type and
        // template strings.
        if (passengers.size() == seatList.size()) {
            for (int ii = 0; ii < seatList.size(); ii++) {
                // Each seatList entry is the text form of a list. Spaces and square brackets are
                // stripped everywhere before splitting on commas, so "[L1, a, b]" becomes ["L1",
                // "a", "b"]. Fields are read by position: 0 is the seat number, 3 the seat type, 6
                // the fare, 7 the seat template id and 8 the service tax. For RTC child passengers
                // the fare comes from 12 instead. An entry with too few fields throws
                // IndexOutOfBoundsException.
                seatData = Arrays.asList(seatList.get(ii).replaceAll("\\ |\\[|\\]", "").split(","));
                selectedSeats.append(seatData.get(0));
                if (seatData.get(6) != null) {
                    if (serviceDetails.getIsRTC().equalsIgnoreCase(getString(R.string.isRTC))) {
                        // The passenger age and the RTCchildAge resource must both parse as
                        // integers, or NumberFormatException escapes this method. A passenger
                        // younger than that age is charged the fare at position 12 instead of
                        // position 6.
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
                // Separators go between entries only, so two seats give "L1,L2". Position n in
                // each of the five lists refers to the same seat, and these strings are sent as
                // they are in the payment request.
                if (ii != seatList.size() - 1) {
                    selectedSeats.append(",");
                    serviceTaxes.append(",");
                    seatFares.append(",");
                    seatTypes.append(",");
                    seatTemplateIds.append(",");
                }
            }
        }
        // seatList must hold at least as many entries as passengers, because seatList.get(ii) is
        // read for every passenger row.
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

        // jdate is expected as yyyy-MM-dd. It is reformatted as yy-MMM-dd, so pieces 2 and 1 give
        // the day and the abbreviated month, and the label reads "<weekday>, <dd> <MMM> at
        // <boarding time>". Any exception, including an unparsable date, falls back to the raw
        // jdate and boarding time.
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
        fareLabelText.setText("Fare (For " + seatCount + " seats)");
        seatCountText.setText(seatCount);
        boardingPointText.setText(searchData.getBoardingname());
        operatorText.setText(serviceDetails.getTravelerAgentName());
        busTypeText.setText(analytics.formatBusType(serviceDetails.getBusTypeName()));
        // The fare line prefers the base fare excluding tax. Otherwise fare must parse as a float,
        // since NumberFormatException from parseFloat is not caught here.
        if (baseFareExcludingTax != null) {
            fareAmountText.setText(getString(R.string.rupeestring) + String.format("%.2f", baseFareExcludingTax));
        } else {
            fareAmountText.setText(getString(R.string.rupeestring) + String.format("%.2f", Float.parseFloat(fare)));
        }

        // The ticket total always shows fare, with two decimals after the rupee prefix.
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

        // All payment mode icons start in the unchecked tint.
        int uncheckedColor = ContextCompat.getColor(this, R.color.searchbackground);
        creditIcon.setColorFilter(uncheckedColor);
        netbankingIcon.setColorFilter(uncheckedColor);
        debitIcon.setColorFilter(uncheckedColor);
        cashcardIcon.setColorFilter(uncheckedColor);
        walletIcon.setColorFilter(uncheckedColor);

        // Any exception while loading payment types or refreshing amounts is only logged, which
        // can leave the payment section partly set up.
        try {
            loadPaymentTypes();
            // Show AbhiCash balance section only if user logged in
            if (user != null) {
                abhicashLayout.setVisibility(View.VISIBLE);
                abhicashInfoPopupLayout.setVisibility(View.VISIBLE);
                // The main AbhiCash layout is hidden whether or not a user is logged in.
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

    ImageView creditIcon;

    private void processPayment() {
        analytics.hideKeyboard(this);
        clearValidationErrors();

        // Float.compare returns zero or more when the wallet balance covers the fare; for example,
        // a balance of 150.00 against a fare of 150.00 gives 0. In that case a checked wallet
        // takes precedence over every other mode. When the balance is short, walletChecked is
        // ignored and the first set mode flag, in the same order, picks the method. If no flag is
        // set, nothing is submitted.
        int cmp = Float.compare(availableBalance, payableFare);
        if (cmp >= 0) {
            if (walletChecked) {
                payWithWallet();
            } else if (cardSelected && !walletChecked) {
                validateCardAndPay();
            } else if (couponApplied && !walletChecked) {
                validateAndPayByCard();
            } else if (walletSelected && !walletChecked) {
                payWithCashCard("4");
            } else if (cashCardSelected && !walletChecked) {
                payWithCashCard("5");
            } else if (bankExpanded && !walletChecked) {
                payWithNetBanking("3");
            } else if (cardSelected2 && !walletChecked) {
                submitOfferPayment("6");
            } else if (cashCardSelected2 && !walletChecked) {
                payByUpi();
            }

        } else {
            if (cardSelected) {
                validateCardAndPay();
            } else if (couponApplied) {
                validateAndPayByCard();
            } else if (walletSelected) {
                payWithCashCard("4");
            } else if (cashCardSelected) {
                payWithCashCard("5");
            } else if (bankExpanded) {
                payWithNetBanking("3");
            } else if (cardSelected2) {
                submitOfferPayment("6");
            } else if (cashCardSelected2) {
                payByUpi();
            }
        }

    }

    private void payByUpi() {
        clearValidationErrors();
        // With no UPI card types nothing happens, not even a validation message. An empty address
        // is rejected before the format check, so each case shows its own error.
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
        this.paymentMode = paymentMode;

        paymentRequest = new ABPaymentRequest();
        // passengers must not be empty. The first passenger's email and mobile number are used as
        // the booking contact.
        ABPassengerInfo primaryPassenger = passengers.get(0);
        // RTC services send the boarding point as "mapid^name^time" and use the boarding and
        // dropping map ids as source and destination. Other services send the plain boarding map
        // id with the search's source and destination ids.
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

        // Optional values that are null are sent as empty strings rather than left unset.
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
        // The first UPI card type supplies the gateway code. payByUpi only calls this method when
        // that list is non-empty.
        paymentRequest.setCardtype(upiCardTypes.get(0).getCiti_PG_Code());
        if (analytics.getKeyDetails() != null) {
            paymentRequest.setKey(AppHelper.getInstance().getKeyDetails().getKey());
        } else {
            paymentRequest.setKey("");
        }
        paymentRequest.setMobileNo(passengers.get(0).getMobilenumber());
        paymentRequest.setNoOfPassengers("" + passengers.size());
        paymentRequest.setPaymentMode(this.paymentMode);
        // The seat template, fare, type, tax and seat strings are the builders filled by
        // bindSummary. It must have run first, or toString on a null builder throws
        // NullPointerException.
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
            // Names are split on runs of whitespace, commas and periods. The first token becomes
            // the first name and the rest are joined with single spaces, so "A B. C" gives "A" and
            // "B C". A single token leaves the last name empty. A leading separator yields an
            // empty first token and moves the whole name into the last name. getFullname must not
            // be null.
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

        // The wallet flag is sent as a fixed code only when the wallet option is checked, and as
        // an empty string otherwise.
        if (walletChecked) {
            paymentRequest.setWalletcheck("1117");
        } else {
            paymentRequest.setWalletcheck("");
        }
        paymentRequest.setSelectedSeats(selectedSeats.toString());
        submitPaymentRequest();
    }

    private void submitOfferPayment(String paymentMode) {
        this.paymentMode = paymentMode;

        paymentRequest = new ABPaymentRequest();
        // Nothing is built or sent unless an offer type with a pay type name is selected, and the
        // user gets no feedback in that case.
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
            if (analytics.getKeyDetails() != null) {
                paymentRequest.setKey(AppHelper.getInstance().getKeyDetails().getKey());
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
            // The offer name is only sent when the selected type has a title.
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
     * This clears the error text and focus on every card and UPI input, so stale messages from
     * another payment mode do not remain. All of these EditText fields must be bound before this
     * runs.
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
}
