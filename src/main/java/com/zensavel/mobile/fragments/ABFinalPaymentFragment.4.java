package com.zensavel.mobile.fragments;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.TextView;
import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.connection.ABConnectionManager;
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
import com.google.gson.Gson;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Checkout screen for a booked journey: builds an ABPaymentRequest from the search, seat and
 * passenger data and submits it, receiving the results through the AbhiCash-balance and payment
 * callbacks it implements.
 */
public class ABFinalPaymentFragment extends BaseActivity implements ABConnectionManager.AbhiCashBalanceCallback, ABConnectionManager.MakePaymentCallback {
    public ABPaymentCardType selectedPaymentType;
    public ArrayList<ABPassengerInfo> passengers;
    public ABSeatListResponse seatListResponse;
    public ABServiceDetails serviceDetails;
    public ArrayList<ABPaymentCardType> allCardTypes;
    public ArrayList<ABPaymentCardType> netBankingTypes;
    public ArrayList<ABPaymentCardType> creditCardTypes;
    public ArrayList<ABPaymentCardType> cardTypes;
    ABSearchData searchData;
    ABPaymentRequest paymentRequest;
    EditText cvvField, expiryMonthField, cardNumberField, debitExpiryYearEdit, cardNameField;
    AppHelper analytics;
    boolean abhicashDetailsViewed,
            journeyDetailsViewed;
    public ArrayList<ABPaymentCardType> cashCardTypes;
    public ArrayList<ABPaymentCardType> walletCardTypes;
    String expiryMonth;
    String cvv;
    String cardNumber;
    StringBuilder selectedSeats;
    Context context;
    SimpleDateFormat dateFormat;
    String cardName = "";
    private String paymentMode;
    private TextView bankNameText;
    private ABPaymentCardType selectedCardType;
    private String cardTypeCode;
    private ABPaymentCardType selectedBankType;
    private Calendar calendar;
    private boolean isMaestro;
    private boolean walletChecked;
    private boolean paymentStarted;
    private float operatorDiscount;
    private boolean infoOverlayViewed;
    private boolean walletSelected;
    private boolean cashCardSelected;
    private StringBuilder seatTemplateIds;
    private ArrayList<PassengerRequestModel> passengerRequests;
    private PassengerRequestModel passengerRequest;
    private StringBuilder seatFares;
    private StringBuilder seatTypes;
    private StringBuilder serviceTaxes;
    private String expiryYear;
    private TextView abhicashAmountNewText;

    /**
     * Builds and submits a net-banking request. The bank chosen on screen must match a net-banking
     * entry by name, ignoring case, to supply the gateway code.
     */
    private void payWithNetBanking(String paymentMode) {
        this.paymentMode = paymentMode;
        if (bankNameText.getText().toString().equalsIgnoreCase(getString(R.string.selectBank_prompt))) {
            showErrorDialog(getString(R.string.selectBank_prompt));
        }
        if (selectedBankType != null) {
            if (selectedBankType.getPayTypeName() != null) {
                // The last entry whose name matches wins. With no match, cardTypeCode keeps its
                // earlier value, for example one set by card validation.
                for (int i = 0; i < netBankingTypes.size(); i++) {
                    if (bankNameText.getText().toString().equalsIgnoreCase(netBankingTypes.get(i).getPayTypeName())) {
                        cardTypeCode = netBankingTypes.get(i).getCiti_PG_Code();
                    }
                }
                // The first passenger supplies the contact email and mobile number, so passengers
                // must not be empty.
                final ABPassengerInfo info = passengers.get(0);
                paymentRequest = new ABPaymentRequest();
                // For RTC services the boarding point is sent as "mapid^name^time", for example
                // "12^Bus Stand^21:30". Source and destination become the boarding and dropping
                // map ids instead of the searched city ids.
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

                // A missing coupon or catcardno is sent as an empty string, so these fields are
                // never null in the request.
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
                // The seat, fare, type and tax builders must already be filled before this point;
                // each is sent as its current string.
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
                    // Full names are split on runs of whitespace, commas and periods. For example,
                    // "A. B, C" gives first name "A" and last name "B C". A single word, or an
                    // empty name, gives an empty last name. Leading whitespace produces an empty
                    // first token, which becomes the first name.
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
                // The walletcheck value is sent only when the wallet box is checked; otherwise it
                // is an empty string.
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
     * Shared last step for every payment path: the operator discount is set here rather than in
     * each builder, so no path can skip it.
     */
    private void submitPaymentRequest() {
        // A float is sent in its String.valueOf form, so a zero discount goes out as "0.0".
        paymentRequest.setOperator_discount(String.valueOf(operatorDiscount));
        // The progress indicator is shown before the call because makePayment reports back later,
        // through this class's MakePaymentCallback.
        this.showProgress();
        ABConnectionManager.getInstance(this).makePayment(paymentRequest, this);
    }

    /**
     * Sends one analytics event describing what the user saw and chose on this screen. Every
     * exception is swallowed so analytics can never interrupt a payment.
     */
    private void trackPayment(boolean onPaymentStart) {
        try {
            final Map<String, String> map = new HashMap<String, String>();


            if (walletChecked && abhicashAmountNewText.getText() != null && abhicashAmountNewText.getText().toString().equalsIgnoreCase(getString(R.string.samplebasefare))) {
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
            // The same map is sent twice: serialized to JSON for logEvent, and as a map for
            // tagEvent.
            analytics.logEvent("Localytics", jsonElement);
            analytics.tagEvent("Payment Details", map);
            // Everything below runs only when the user continues to the gateway, and it reads
            // paymentRequest. If no request has been built, the exception is swallowed after the
            // two events above have already been sent.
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
     * Builds and submits a cash-card or wallet request. Unlike net banking, the gateway code comes
     * straight from the selected card type, with no name lookup.
     */
    private void payWithCashCard(final String paymentMode) {
        this.paymentMode = paymentMode;
        paymentRequest = new ABPaymentRequest();
        if (selectedCardType != null) {
            if (selectedCardType.getPayTypeName() != null) {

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
                // Both prompts can be shown one after the other if both selection flags are set.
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
     * Card payment entry point. It checks the number first, then, for cards not detected as
     * Maestro, the expiry month, year, CVV and name in that order. It stops at the first empty or
     * invalid field, and submits with payment mode "2" only when every check passes.
     */
    private void validateAndPayByCard() {
        // Reset on every attempt so a Maestro result from an earlier number cannot skip the field
        // checks for a new one.
        isMaestro = false;
        if (cardNumberField.getText().toString().equalsIgnoreCase("")) {
            cardNumberField.setError(getString(R.string.cardno_empty_validation));
            cardNumberField.requestFocus();
            cardNumberField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            cardNumberField.setError(null);
            cardNumberField.clearFocus();
            cardNumber = cardNumberField.getText().toString();
            // The brand is detected only once more than 8 characters are entered; shorter numbers
            // get the invalid-number error.
            if (!cardNumberField.getText().toString().equalsIgnoreCase("") && cardNumberField.getText().toString().length() > 8) {


                final CardType cardType = CardType.fromNumber(cardNumberField.getText().toString());
                // The icon comes from the detected CardType, using the stored context.
                final BitmapDrawable bitmapDrawable = new BitmapDrawable(this.getResources(), cardType.getIconBitmap(context));
                // Shows the detected brand's icon at the end of the field. Every error branch
                // clears it again.
                cardNumberField.setCompoundDrawablesWithIntrinsicBounds(null, null, bitmapDrawable, null);

                // Matches by substring of the pay type name. The last matching entry wins, and if
                // nothing matches, cardTypeCode keeps whatever value it already had.
                for (int j = 0; j < creditCardTypes.size(); j++) {
                    if (creditCardTypes.get(j).getPayTypeName().contains(cardType.typeName)) {
                        cardTypeCode = creditCardTypes.get(j).getCiti_PG_Code();
                    }
                }
                // Maestro skips expiry, CVV and name only when a gateway code was found for it.
                // The collected values are blanked so none from an earlier card are sent.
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
                        // Reduces the entered four-digit year to its last two digits through the
                        // calendar, so a year ending in 31 becomes "31". If parsing fails, the
                        // exception is only printed and expiryYear keeps its previous value.
                        dateFormat = new SimpleDateFormat("yyyy", Locale.US);
                        try {
                            calendar.setTime(dateFormat.parse(debitExpiryYearEdit.getText().toString()));
                            dateFormat = new SimpleDateFormat("yy", Locale.US);
                            dateFormat.parse(dateFormat.format(calendar.getTime()));
                            expiryYear = dateFormat.format(calendar.getTime());
                        } catch (final ParseException e) {
                            e.printStackTrace();
                        }

                        try {
                            // The full four-digit year is passed here, not the two-digit
                            // expiryYear. A card that fails this check is reported as an
                            // expiry-year error.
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
}
