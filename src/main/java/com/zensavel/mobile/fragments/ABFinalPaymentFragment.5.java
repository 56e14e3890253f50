package com.zensavel.mobile.fragments;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.zensavel.mobile.utils.AppHelper;
import com.zensavel.mobile.utils.CardNumberValidator;
import com.zensavel.mobile.utils.CardType;
import com.zensavel.mobile.utils.CreditCard;
import com.app.abhibus.R;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Checkout screen that validates card input, builds an ABPaymentRequest for card or wallet
 * payment, and shows how the payable fare splits between wallet balance and other payment.
 */
public class ABFinalPaymentFragment extends BaseActivity implements ABConnectionManager.AbhiCashBalanceCallback, ABConnectionManager.MakePaymentCallback{

    ABSearchData searchData;
    EditText cardHolder;
    EditText cardExpiryMonth,cardNumberInput;
    EditText cardExpiryYear;
    EditText cardCvv;
    public ArrayList<ABPaymentCardType> cardTypes2;
    public ABSeatListResponse seatListResponse;
    public ArrayList<ABPassengerInfo> passengers;
    public ABServiceDetails serviceDetails;
    public ABPaymentCardType selectedCardType3;
    public ArrayList<ABPaymentCardType> allCardTypes;
    Button payButton;
    boolean cardSelected;
    boolean walletChecked;
    boolean couponApplied;
    boolean cashCardSelected;
    boolean walletSelected;
    boolean bankExpanded;
    Context context;
    TextView cashBalanceText;
    TextView abhicashBalanceText;
    TextView baseFareLabelView;
    TextView couponAmountView;
    TextView discountView;
    TextView insuranceText;
    TextView deductionView;
    TextView fareSummaryView;
    RelativeLayout infoLayout;
    RelativeLayout confirmLayout;
    String fare;
    StringBuilder builderN;
    StringBuilder builderO;
    AppHelper analytics;


    StringBuilder boardingSummary;
    StringBuilder selectedSeats;
    private StringBuilder seatTypes;
    private StringBuilder serviceTaxes;
    private StringBuilder seatFares;
    private StringBuilder seatTemplateIds;
    private String paymentMode;
    private float insuranceAmount;
    private float totalDiscount;
    private float catCardDiscount;
    private float couponDiscount;
    private ArrayList<PassengerRequestModel> passengerRequests;
    private PassengerRequestModel passengerRequest;
    private TextView fareView;
    SimpleDateFormat dateFormat;
    private String cardTypeCode;
    String expiryMonth;
    private String expiryYear;
    private float operatorDiscount;
    String cvv;
    String cardNumber;
    private Calendar calendar;
    private LinearLayout paymentCompleteDetailLayout;
    private boolean isMaestro;
    /**
     * The payable fare used when the coupon discount equals or exceeds the base fare, before the
     * other discounts and insurance are applied.
     */
    Float defaultTen = 10F;

    private float amountN = 0.00f;
    private float amountO = 0.00f;
    private float amountZ = 0.00f;
    private float excessAmount;
    ABPaymentRequest paymentRequest;
    private ABInfoOverlayResponse infoOverlayResponse;
    String cardName = "";
    Float walletBalance = 0.00f;
    float fareTotal = 0;
    private String couponAmount;
    private float payableFare;


    /**
     * Validates fields in a fixed order. Each failing check marks its own field and returns, so
     * only the first failing field shows an error. On success it builds the card request with
     * payment mode "1".
     */
    private void validateCardAndPay() {
        this.isMaestro = false;
        if (this.cardNumberInput.getText().toString().equalsIgnoreCase("")) {
            this.cardNumberInput.setError(getString(R.string.cardno_empty_validation));
            this.cardNumberInput.requestFocus();
            this.cardNumberInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            this.cardNumber = this.cardNumberInput.getText().toString();
            // Card numbers of 8 characters or fewer never reach card type detection and are
            // reported as invalid.
            if (!this.cardNumberInput.getText().toString().equalsIgnoreCase("") && this.cardNumberInput.getText().toString().length() > 8) {
                CardType cardType = CardType.fromCardNumber(this.cardNumberInput.getText().toString());
                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), cardType.getIcon(this.context));
                this.cardNumberInput.setCompoundDrawablesWithIntrinsicBounds(null, null, bitmapDrawable, null);
                // If several card types contain the detected display name, the last match in
                // cardTypes2 sets cardTypeCode.
                for (int i = 0; i < this.cardTypes2.size(); i++) {
                    if (this.cardTypes2.get(i).getPayTypeName().contains(cardType.displayName)) {
                        this.cardTypeCode = this.cardTypes2.get(i).getCiti_PG_Code();
                    }
                }
                // Maestro cards skip the expiry, CVV and name checks
                if (cardType == CardType.MAESTRO && this.cardTypeCode != null) {
                    // The Maestro path sends empty name, CVV and expiry, so the request's expiry
                    // date becomes an empty string.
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
                    // expiryMonth is stored before the year is checked, so it holds the typed
                    // month even when validation stops at the year.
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
                        // Converts the four-digit year to two digits, e.g. "2027" becomes "27".
                        // calendar must already be initialised.
                        this.dateFormat = new SimpleDateFormat("yyyy", Locale.US);
                        try {
                            this.calendar.setTime(this.dateFormat.parse(this.cardExpiryYear.getText().toString()));
                            this.dateFormat = new SimpleDateFormat("yy", Locale.US);
                            this.dateFormat.parse(this.dateFormat.format(this.calendar.getTime()));
                            this.expiryYear = this.dateFormat.format(this.calendar.getTime());
                        } catch (ParseException e2) {
                            e2.printStackTrace();
                        }
                        // The card number check runs only after every other field passes, so its
                        // error appears last.
                        if (!new CardNumberValidator(this.cardNumberInput.getText().toString()).isValid()) {
                            this.cardNumberInput.setError(getString(R.string.cardno_validation));
                            this.cardNumberInput.requestFocus();
                            this.cardNumberInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            return;
                        }
                        this.cardNumberInput.clearFocus();
                        this.cardNumberInput.setError(null);
                        // The month and year fields must hold digits, because Integer.parseInt
                        // throws otherwise. The full four-digit year text is passed here, not the
                        // two-digit expiryYear. A rejected card is reported on the year field.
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
     * Builds and submits a card payment request. Requires a non-empty passengers list, because the
     * first passenger supplies email and mobile number. Also requires the seat StringBuilders to
     * be non-null.
     */
    private void buildCardPaymentRequest(String paymentMode){
        this.paymentMode = paymentMode;
        this.paymentRequest = new ABPaymentRequest();
        ABPassengerInfo passengerInfo = passengers.get(0);
        // For RTC services, the boarding point is sent as "mapid^name^time", and source and
        // destination use the boarding and dropping map ids. Other services send plain ids.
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
        // Missing cat card numbers and coupon codes are sent as empty strings rather than null.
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
        // The expiry is month followed by the two-digit year, e.g. "08" + "27" gives "0827".
        paymentRequest.setExpdate(expiryMonth + expiryYear);

        // When there is no logged-in user, the key is sent as an empty string.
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
            // Names are split on runs of whitespace, commas or dots. The first token becomes the
            // first name, and the remaining tokens form the last name. A single-token name gets an
            // empty last name, e.g. "A B" gives first "A", last "B".
            String[] split = passengers.get(i2).getFullname().split("[\\s,.]+");
            this.passengerRequest.setAdultname(split[0]);
            if (split.length != 1) {
                try {
                    StringBuilder sb = new StringBuilder();
                    for (int i4 = 1; i4 < split.length; i4++) {
                        sb.append(split[i4]);
                        if (i4 == split.length) {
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
        // The wallet flag is sent only when walletChecked is set; otherwise it is an empty string.
        if (walletChecked) {
            this.paymentRequest.setWalletcheck("1117");
        } else {
            this.paymentRequest.setWalletcheck("");
        }

        paymentRequest.setSelectedSeats(this.selectedSeats.toString());
        submitPaymentRequest();
    }




    /**
     * Builds and submits a wallet payment request. Card number, CVV, expiry, name on card, payment
     * mode and card type are sent empty. It has the same passenger and seat preconditions as the
     * card request.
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
                        if (i4 == split.length) {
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
     * Computes the payable fare only while payableFare is 0, so later calls reuse the cached
     * value; set payableFare back to 0 to recompute it. Any parse failure here is swallowed,
     * leaving payableFare at 0, and the next call tries again.
     */
    private void updateFareDisplay() {
        // The payable fare is computed once, then split between wallet and other payment options
        try {
            if (payableFare == 0.0f) {
                // The currency prefix and thousands separators are stripped before parsing, so a
                // fare of 1,250.00 parses as 1250.0.
                Float baseFare = Float.parseFloat(this.fare.replace(getString(R.string.rupeestring), "").replace(",", ""));
                if (searchData.getCoupondiscount() == null) {
                    couponDiscount = 0f;
                }
                else{
                    couponDiscount = Float.parseFloat(searchData.getCoupondiscount());
                }
                // The cat card discount counts only when both the card number and its discount are
                // present.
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
                // Worked example: base 500, coupon 50, cat card 20, operator 0, insurance 15 gives
                // 500 - 50 - 20 - 0 + 15 = 445. With a coupon of 600 (at least the base fare) the
                // start value is defaultTen instead, so 10 - 20 + 15 = 5.
                if (couponDiscount >= baseFare) {
                    payableFare = this.defaultTen;
                } else {
                    payableFare = Float.parseFloat(fare.replace(getString(R.string.rupeestring), "").replace(",", "")) - couponDiscount;
                }
                payableFare = payableFare - catCardDiscount - operatorDiscount + insuranceAmount;
                //for WalletFare
                amountZ = payableFare;
                // The discount line excludes operatorDiscount, even though operatorDiscount is
                // subtracted from payableFare.
                totalDiscount = catCardDiscount + couponDiscount;
            }
        } catch (Exception unused) {
        }
        try {
            // The other payment choices are cleared first, so updateSectionVisibility() runs with
            // only the wallet choice set.
            if (walletChecked) {
                cardSelected = false;
                couponApplied = false;
                cashCardSelected = false;
                bankExpanded = false;
                walletSelected = false;
                updateSectionVisibility();
                // A compare result of 0 or more means amountO covers the whole payable fare.
                int compare = Float.compare(amountO, this.payableFare);

                // fareTotal keeps its previous value when either amountO or walletBalance is 0.
                // Otherwise it is their difference, and when they are equal it depends on amountZ.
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
                    // excessAmount is the part left to pay by other means. For example, payable
                    // 445 with amountO 300 shows 145.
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
                // With the wallet unchecked, nothing is deducted: fareTotal shows the full wallet
                // balance and the full payable fare is shown.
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
            // Failures in these summary labels are caught here, so the balance label below is
            // still updated.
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
        // This runs even if the display code above threw, so the balance label always reflects the
        // current wallet choice.
        if (walletChecked) {
            this.cashBalanceText.setText(getString(R.string.rupeestring) + String.format("%.2f", Float.valueOf(fareTotal)));
            return;
        }
        this.cashBalanceText.setText(getString(R.string.rupeestring) + String.format("%.2f", this.walletBalance));
    }



}
