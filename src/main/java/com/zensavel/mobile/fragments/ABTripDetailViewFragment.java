/*
 * Shows one booked bus trip and runs the resend-ticket, cancel-ticket and book-again flows inside
 * a single activity by switching which card layout is visible. The trip arrives in one of two
 * ways. It may come as a serialized ABTrip in the launching intent. When the caller tag names the
 * cancel-ticket screen, it comes as a cancel-details reply plus ticket and mobile numbers. Taps
 * build an ABRequest and pass it to the shared connection manager, and the replies come back
 * through the implemented callbacks, which redraw the views and update the locally stored ABTrip
 * and TripPassengers records. The action field and the show*View methods track which card is up,
 * and onBackPressed reads them to choose between going back to the detail card and finishing with
 * a result code.
 */
package com.zensavel.mobile.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zensavel.mobile.AbhiBus;
import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABCancelPassengerDetails;
import com.zensavel.mobile.datamodel.ABLoginResponse;
import com.zensavel.mobile.datamodel.ABRequest;
import com.zensavel.mobile.datamodel.ABSearchData;
import com.zensavel.mobile.datamodel.ABStation;
import com.zensavel.mobile.datamodel.ABTrip;
import com.zensavel.mobile.datamodel.CancelTicketResponse;
import com.zensavel.mobile.datamodel.ConfirmCancelResponse;
import com.zensavel.mobile.datamodel.LoadDetails;
import com.zensavel.mobile.datamodel.TripPassengers;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Extends BaseActivity and registers itself as the callback for three connection-manager requests.
 * onSuccess2 takes an ABLoginResponse and treats it as the resend result.
 * onSuccess(CancelTicketResponse) takes the cancel-details reply, and
 * onSuccess(ConfirmCancelResponse) takes the confirm-cancel reply. Every success and failure
 * handler hides the progress indicator before doing anything else, so showProgress must always be
 * paired with a request that reports back through one of them.
 */
public class ABTripDetailViewFragment extends BaseActivity implements ABConnectionManager.LoginCallback, ABConnectionManager.CancelTicketCallback, ABConnectionManager.ConfirmCancelCallback {
    /**
     * Cards switched by the show*View methods. Each view state makes at most one of these cards
     * visible, and the error state hides all of them and shows errorText alone.
     */
    CardView detailLayout, confirmationLayout, cancelationLayout;
    CardView resendLayout;
    private TextView titleText, errorText, fromText, toText, fareText, ticketNumberText, dateText,
            seatNos, boardingPoint, boardingTime, reportingTime, busType, operatorName,
            abhicashAmount, serviceTax, insurance, landmarkText, totalFare, ticketFare,
            abhibusCharges, charges, discountCharges, approxRefund, discountText, billDetailsFare, fareForSeats;
    TextView newPnrTitle, newPnr, refundFare, cancelledSeatNos, confirmBoardingPoint, confirmBoardingTime,
            confirmBusType, confirmOperatorName, confirmBusStart, confirmPassengerName, customerSupport;
    private Button cancelButton, resendButton, bookAgainButton;
    private EditText emailEdit;
    private LinearLayout passengersLayout, cancelPolicyLayout, partialLayout, confirmCancelLayout;
    LinearLayout passengerLayout;
    TableLayout passengerTable;
    /**
     * Null while the detail card is showing. Otherwise it holds the cancelTicket, resendticket or
     * bookagain string resource. The resend button uses it to tell a first tap from a send tap,
     * and onBackPressed uses it to decide whether back returns to the detail card.
     */
    String action;
    /**
     * Sent as "Y" or "N" with the confirm-cancel request. showErrorState and every show*View
     * method reset it to false, so the choice only lasts while the cancel card stays up. Only the
     * wallet row tap and a returned login set it to true.
     */
    private boolean addToWallet;
    LinearLayout abhicashLayout;
    LinearLayout selectAllLayout;
    ImageView selectAllImage, termImageView;
    private TextView termCondition;
    LinearLayout cancelPassengerLayout;
    /**
     * Built by each tap that calls the server and kept afterwards. The confirm-cancel reply
     * handler reuses it for the follow-up fetch of a new PNR and reads its cancel seats in the
     * already-cancelled branch, so it has to be the object the yes button built.
     */
    private ABRequest request;
    /**
     * Seat numbers chosen for cancellation, each held once. In the partial case, row taps and the
     * select-all row add and remove entries. The non-partial path fills it with every seat on the
     * ticket.
     */
    private ArrayList<String> selectedSeats;
    /**
     * Set by trackResendEvent so that onBackPressed does not send the resend analytics event a
     * second time.
     */
    boolean eventSent;
    /**
     * Analytics origin read from the "Origin" extra and reported with the cancellation event. An
     * empty string is reported when it is absent.
     */
    String origin;
    private User user;
    private AlertDialog dialog;
    private AppHelper helper;
    private SimpleDateFormat dateFormat;
    Calendar calendar;
    /**
     * trip is the stored or passed-in trip being shown. newTrip is the record touched after a
     * cancellation: either the stored record of the cancelled ticket, or a new record built for a
     * new PNR in the cancel-details handler.
     */
    private ABTrip trip, newTrip;
    /**
     * callerTag comes from the "TAG" extra; "ABCancelTicketFragment" selects the cancel flow at
     * creation and result 1001 on back. mobileNumber is the number passed by that caller and is
     * used for phone fields whenever the trip has none.
     */
    private String ticketNumber, callerTag, mobileNumber;
    private ArrayList<TripPassengers> tripPassengers;
    /**
     * The cancel-details reply that bindCancelTicket draws. The yes button and the confirm-cancel
     * handler read its ticket number, passengers and bus details, and the yes button stops with an
     * alert while it is null.
     */
    private CancelTicketResponse cancelTicketResponse;
    /**
     * Route ids taken from the confirm-cancel reply or from the stored cancelled trip. Book again
     * uses them when no trip is loaded, and the new-PNR record copies them.
     */
    private String destinationId, sourceId;
    /**
     * isCancelled becomes true after a successful or already-done cancellation; it is returned to
     * the caller and stops back from going to the detail card. passengersSaved picks the mode of
     * the cancel-details handler: while false, replies are drawn on the cancel card. Once set,
     * replies are stored as a new upcoming trip with its passengers.
     */
    private boolean isCancelled, passengersSaved;
    /**
     * Reported by trackResendEvent as the Success attribute. It becomes true only when a resend
     * reply has status "Success".
     */
    boolean resendSuccess;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1001 comes from the wallet row when nobody is logged in. A returned user is
        // saved through the helper, and the wallet option is switched on at once, so the user need
        // not tap the row again. A result without data or extras changes nothing, and other
        // request codes are ignored.
        switch (requestCode) {
            case 1001:
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        user = (User) bundle.get("user");
                        helper.saveUser(user);
                        termImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkboxselected));
                        addToWallet = true;
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the last alert so its window does not outlive the destroyed activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Copies the saved user into the field only when one exists, so the field stays null for
     * guests. The wallet row, the yes button and the new-PNR request all branch on that null.
     */
    void loadUser() {
        if (helper.getUser() != null) {
            user = AppHelper.getInstance().getUser();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every card lives in this one layout. All views are looked up once here, and the fields
        // keep them for the show*View and bind methods, which only toggle visibility and text.
        setContentView(R.layout.activity_trip_detail);
        // The helper singleton supplies typefaces, user storage, network checks, date stamps and
        // analytics for the whole screen.
        helper = AppHelper.getInstance();
        action = null;
        selectedSeats = new ArrayList<>();
        calendar = Calendar.getInstance();
        loadUser();
        resendSuccess = false;
        eventSent = false;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        titleText = findViewById(R.id.titleTextView);
        ImageView baggageImage = findViewById(R.id.baggageImageview);
        ImageView backImage = findViewById(R.id.backImageView);
        titleText.setTypeface(helper.getRegularTypeface());
        errorText = findViewById(R.id.errorTextView);
        errorText.setTypeface(helper.getRegularTypeface());
        detailLayout = findViewById(R.id.detailLayout);
        resendLayout = findViewById(R.id.resendLayout);
        cancelationLayout = findViewById(R.id.cancelationLayout);
        confirmationLayout = findViewById(R.id.confirmationLayout);
        passengersLayout = findViewById(R.id.passengersLayout);
        passengerTable = findViewById(R.id.passengerTable);
        cancelButton = findViewById(R.id.cancelButton);
        resendButton = findViewById(R.id.resendButton);
        bookAgainButton = findViewById(R.id.bookagainButton);
        Button yesButton = findViewById(R.id.yesButton);
        confirmCancelLayout = findViewById(R.id.confirmCancelButton);
        TextView wantToCancelText = findViewById(R.id.wantocancelTextView);
        wantToCancelText.setTypeface(helper.getLightTypeface());
        fromText = findViewById(R.id.tripsFromTextView);
        toText = findViewById(R.id.tripsToTextView);
        fareText = findViewById(R.id.fareTextView);
        TextView ticketNumberTitle = findViewById(R.id.ticketnumberTitleTextView);
        ticketNumberText = findViewById(R.id.ticketnumberTextView);
        TextView timeTitle = findViewById(R.id.timeTitleTextView);
        dateText = findViewById(R.id.dateTextView);
        TextView landmarkTitle = findViewById(R.id.landmarkTitleTextView);
        landmarkText = findViewById(R.id.landmarkTextView);
        termCondition = findViewById(R.id.termcondition1);
        abhicashLayout = findViewById(R.id.abhicashLayout);
        termImageView = findViewById(R.id.termImageView1);
        wantToCancelText.setTypeface(helper.getLightTypeface());
        termCondition.setTypeface(helper.getLightTypeface());
        fromText.setTypeface(helper.getRegularTypeface());
        toText.setTypeface(helper.getRegularTypeface());
        fareText.setTypeface(helper.getRegularTypeface());
        ticketNumberTitle.setTypeface(helper.getRegularTypeface());
        ticketNumberText.setTypeface(helper.getLightTypeface());
        timeTitle.setTypeface(helper.getRegularTypeface());
        dateText.setTypeface(helper.getLightTypeface());
        landmarkTitle.setTypeface(helper.getRegularTypeface());
        landmarkText.setTypeface(helper.getLightTypeface());
        TextView passengersTitle = findViewById(R.id.passengersTitle);
        TextView boardingDetailsTitle = findViewById(R.id.boardingDetailsTitle);
        TextView billDetailsTitle = findViewById(R.id.billDetailsTitle);
        billDetailsFare = findViewById(R.id.billdetailsfareTextView);
        passengersTitle.setTypeface(helper.getRegularTypeface());
        boardingDetailsTitle.setTypeface(helper.getRegularTypeface());
        billDetailsTitle.setTypeface(helper.getRegularTypeface());
        billDetailsFare.setTypeface(helper.getRegularTypeface());
        cancelPassengerLayout = findViewById(R.id.cancelpassengerCompleteLayout);
        TextView seatNosTitle = findViewById(R.id.seatNosTitleTextView);
        seatNos = findViewById(R.id.seatNosTextView);
        TextView boardingPointTitle = findViewById(R.id.boardingPointTitleTextView);
        boardingPoint = findViewById(R.id.boardingPointTextView);
        TextView boardingTimeTitle = findViewById(R.id.boardingTimeTitleTextView);
        boardingTime = findViewById(R.id.boardingTimeTextView);
        TextView reportingTimeTitle = findViewById(R.id.reportingTimeTitleTextView);
        reportingTime = findViewById(R.id.reportingTimeTextView);
        TextView busTypeTitle = findViewById(R.id.busTypeTitleTextView);
        busType = findViewById(R.id.busTypeTextView);
        TextView operatorNameTitle = findViewById(R.id.operatornameTitleTextView);
        operatorName = findViewById(R.id.operatornameTextView);
        TextView discountTitle = findViewById(R.id.discountTitleTextView);
        discountText = findViewById(R.id.discountTextView);
        TextView abhicashAmountTitle = findViewById(R.id.abhicashamountTitleTextView);
        abhicashAmount = findViewById(R.id.abhicashamountTextView);
        TextView serviceTaxTitle = findViewById(R.id.serviceTaxTitleTextView);
        serviceTax = findViewById(R.id.serviceTaxTextView);
        TextView insuranceTitle = findViewById(R.id.insuranceTitleTextView);
        insurance = findViewById(R.id.insuranceTextView);
        fareForSeats = findViewById(R.id.fare_for_6_seats_TitleTextView);
        TextView nameTitle = findViewById(R.id.nameTitleTextView);
        TextView genderTitle = findViewById(R.id.genderTitleTextView);
        TextView ageTitle = findViewById(R.id.ageTitleTextView);
        TextView seatNumTitle = findViewById(R.id.seatNumTitleTextView);
        fareForSeats.setTypeface(helper.getRegularTypeface());
        seatNosTitle.setTypeface(helper.getRegularTypeface());
        seatNos.setTypeface(helper.getLightTypeface());
        boardingPointTitle.setTypeface(helper.getRegularTypeface());
        boardingPoint.setTypeface(helper.getLightTypeface());
        boardingTimeTitle.setTypeface(helper.getRegularTypeface());
        boardingTime.setTypeface(helper.getLightTypeface());
        reportingTimeTitle.setTypeface(helper.getRegularTypeface());
        reportingTime.setTypeface(helper.getLightTypeface());
        busTypeTitle.setTypeface(helper.getRegularTypeface());
        busType.setTypeface(helper.getLightTypeface());
        operatorNameTitle.setTypeface(helper.getRegularTypeface());
        operatorName.setTypeface(helper.getLightTypeface());
        discountTitle.setTypeface(helper.getRegularTypeface());
        discountText.setTypeface(helper.getLightTypeface());
        abhicashAmountTitle.setTypeface(helper.getRegularTypeface());
        abhicashAmount.setTypeface(helper.getLightTypeface());
        serviceTaxTitle.setTypeface(helper.getRegularTypeface());
        serviceTax.setTypeface(helper.getLightTypeface());
        insuranceTitle.setTypeface(helper.getRegularTypeface());
        insurance.setTypeface(helper.getLightTypeface());
        nameTitle.setTypeface(helper.getRegularTypeface());
        genderTitle.setTypeface(helper.getRegularTypeface());
        ageTitle.setTypeface(helper.getRegularTypeface());
        seatNumTitle.setTypeface(helper.getRegularTypeface());
        TextView resendTicketText = findViewById(R.id.resendTicketTextView);
        emailEdit = findViewById(R.id.emailEditText);
        resendTicketText.setTypeface(helper.getRegularTypeface());
        emailEdit.setTypeface(helper.getPrimaryTypeface());
        passengerLayout = findViewById(R.id.passengerCompleteLayout);
        cancelPolicyLayout = findViewById(R.id.cancelpolicyLayout);
        TextView cancelJourneyText = findViewById(R.id.cancelJourneyTextView);
        TextView fareDetailsText = findViewById(R.id.fareDetailsTextView);
        TextView totalFareTitle = findViewById(R.id.totalfareTitleTextView);
        totalFare = findViewById(R.id.totalfareTextView);
        TextView ticketFareTitle = findViewById(R.id.ticketfareTitleTextView);
        ticketFare = findViewById(R.id.ticketfareTextView);
        TextView abhibusChargesTitle = findViewById(R.id.abhibuschargesTitleTextView);
        abhibusCharges = findViewById(R.id.abhibuschargesTextView);
        TextView chargesTitle = findViewById(R.id.chargesTitleTextView);
        charges = findViewById(R.id.chargesTextView);
        TextView discountChargesTitle = findViewById(R.id.discountchargesTitleTextView);
        discountCharges = findViewById(R.id.discountchargesTextView);
        approxRefund = findViewById(R.id.approxrefundTextView);
        TextView passengerDetailsText = findViewById(R.id.passengerdetailsTextView);
        TextView busStartTimeText = findViewById(R.id.busstarttimeTextView);
        selectAllLayout = findViewById(R.id.selectallLinearLayout);
        selectAllImage = findViewById(R.id.selectAllImageview);
        TextView selectAllText = findViewById(R.id.selectallTextView);
        partialLayout = findViewById(R.id.partialLayout);
        TextView passengerNameTitle = findViewById(R.id.passengernameTitleTextView);
        TextView passengerGenderTitle = findViewById(R.id.passengergenderTitleTextView);
        TextView passengerAgeTitle = findViewById(R.id.passengerageTitleTextView);
        TextView passengerSeatTitle = findViewById(R.id.passengerseatTitleTextView);
        cancelJourneyText.setTypeface(helper.getRegularTypeface());
        fareDetailsText.setTypeface(helper.getRegularTypeface());
        totalFareTitle.setTypeface(helper.getLightTypeface());
        totalFare.setTypeface(helper.getLightTypeface());
        ticketFareTitle.setTypeface(helper.getLightTypeface());
        ticketFare.setTypeface(helper.getLightTypeface());
        abhibusChargesTitle.setTypeface(helper.getLightTypeface());
        abhibusCharges.setTypeface(helper.getLightTypeface());
        chargesTitle.setTypeface(helper.getLightTypeface());
        charges.setTypeface(helper.getLightTypeface());
        discountChargesTitle.setTypeface(helper.getLightTypeface());
        discountCharges.setTypeface(helper.getLightTypeface());
        approxRefund.setTypeface(helper.getRegularTypeface());
        passengerDetailsText.setTypeface(helper.getRegularTypeface());
        busStartTimeText.setTypeface(helper.getLightTypeface());
        selectAllText.setTypeface(helper.getLightTypeface());
        passengerNameTitle.setTypeface(helper.getRegularTypeface());
        passengerGenderTitle.setTypeface(helper.getRegularTypeface());
        passengerAgeTitle.setTypeface(helper.getRegularTypeface());
        passengerSeatTitle.setTypeface(helper.getRegularTypeface());
        TextView confirmationDetailsTitle = findViewById(R.id.confirmationDetailsTitle);
        newPnrTitle = findViewById(R.id.newpnrTitleTextView);
        TextView cancelledSeatNosTitle = findViewById(R.id.cancelledseatNosTitleTextView);
        TextView confirmBoardingPointTitle = findViewById(R.id.confirmboardingPointTitleTextView);
        TextView confirmBoardingTimeTitle = findViewById(R.id.confirmboardingTimeTitleTextView);
        TextView confirmBusTypeTitle = findViewById(R.id.confirmbusTypeTitleTextView);
        TextView confirmOperatorNameTitle = findViewById(R.id.confirmoperatornameTitleTextView);
        TextView confirmBusStartTitle = findViewById(R.id.confirmbusstartTitleTextView);
        TextView confirmPassengerNameTitle = findViewById(R.id.confirmpassengernameTitleTextView);
        TextView customerSupportTitle = findViewById(R.id.customersupportTitleTextView);
        TextView refundTitle = findViewById(R.id.refundTitleTextView);
        newPnr = findViewById(R.id.newpnrTextView);
        cancelledSeatNos = findViewById(R.id.cancelledseatNosTextView);
        confirmBoardingPoint = findViewById(R.id.confirmboardingPointTextView);
        confirmBoardingTime = findViewById(R.id.confirmboardingTimeTextView);
        confirmBusType = findViewById(R.id.confirmbusTypeTextView);
        confirmOperatorName = findViewById(R.id.confirmoperatornameTextView);
        confirmBusStart = findViewById(R.id.confirmbusstartTextView);
        confirmPassengerName = findViewById(R.id.confirmpassengernameTextView);
        customerSupport = findViewById(R.id.customersupportTextView);
        refundFare = findViewById(R.id.refundfareTextView);
        confirmationDetailsTitle.setTypeface(helper.getRegularTypeface());
        refundFare.setTypeface(helper.getRegularTypeface());
        refundTitle.setTypeface(helper.getRegularTypeface());
        newPnrTitle.setTypeface(helper.getRegularTypeface());
        newPnr.setTypeface(helper.getRegularTypeface());
        cancelledSeatNosTitle.setTypeface(helper.getRegularTypeface());
        confirmBoardingPointTitle.setTypeface(helper.getRegularTypeface());
        confirmBoardingTimeTitle.setTypeface(helper.getRegularTypeface());
        confirmBusTypeTitle.setTypeface(helper.getRegularTypeface());
        confirmOperatorNameTitle.setTypeface(helper.getRegularTypeface());
        confirmBusStartTitle.setTypeface(helper.getRegularTypeface());
        confirmPassengerNameTitle.setTypeface(helper.getRegularTypeface());
        customerSupportTitle.setTypeface(helper.getRegularTypeface());
        cancelledSeatNos.setTypeface(helper.getLightTypeface());
        confirmBoardingPoint.setTypeface(helper.getLightTypeface());
        confirmBoardingTime.setTypeface(helper.getLightTypeface());
        confirmBusType.setTypeface(helper.getLightTypeface());
        confirmOperatorName.setTypeface(helper.getLightTypeface());
        confirmBusStart.setTypeface(helper.getLightTypeface());
        confirmPassengerName.setTypeface(helper.getLightTypeface());
        customerSupport.setTypeface(helper.getRegularTypeface());
        // At this point trip has not been read from the intent yet, so bindTicketDetails returns
        // at once. Only the visibility reset and the clearing of action take effect here; the trip
        // is bound further down.
        showDetailView();
        // Draws the wallet checkbox to match addToWallet as showDetailView has just left it.
        if (addToWallet) {
            termImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkboxselected));
        } else {
            termImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkbox));
        }
        // Extras read here are "TAG", "Origin" and "completeTrip". In the cancel flow they also
        // include "ticketNum", "mobileNum" and "cancelTicketResponse".
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            callerTag = bundle.getString("TAG");
            origin = bundle.getString("Origin");
            trip = (ABTrip) bundle.getSerializable("completeTrip");
            if (trip != null) {
                // Title and icon follow the trip type, compared case-insensitively with the
                // upcoming, past and cancelled strings. Any other type keeps the layout's default
                // title and icon.
                if (trip.getType().equalsIgnoreCase(getString(R.string.upcoming))) {
                    titleText.setText(helper.createRegularSpannable(getString(R.string.upcoming_trips) + " Ticket Details"));
                    baggageImage.setImageResource(R.drawable.ic_trips_upcoming);
                } else if (trip.getType().equalsIgnoreCase(getString(R.string.past))) {
                    titleText.setText(helper.createRegularSpannable(getString(R.string.past_trips) + " Ticket Details"));
                    baggageImage.setImageResource(R.drawable.ic_trips_past);
                } else if (trip.getType().equalsIgnoreCase(getString(R.string.cancelled))) {
                    titleText.setText(helper.createRegularSpannable(getString(R.string.cancelled_trips) + " Ticket Details"));
                    baggageImage.setImageResource(R.drawable.ic_trips_cancelled);
                }
            }
            // The cancel-ticket caller skips the detail card. Setting action to cancelTicket keeps
            // the detail binding below from running, and the passed cancel-details reply is drawn
            // at once.
            if (callerTag.equalsIgnoreCase("ABCancelTicketFragment")) {
                titleText.setText(helper.createRegularSpannable(getString(R.string.cancelTicket)));
                ticketNumber = (String) bundle.getSerializable("ticketNum");
                mobileNumber = (String) bundle.getSerializable("mobileNum");
                action = getString(R.string.cancelTicket);
                cancelTicketResponse = (CancelTicketResponse) bundle.getSerializable("cancelTicketResponse");
                try {
                    // Looks up the stored trip with the same ticket number so that book again, the
                    // phone number and the passenger records can use it. When no row matches, trip
                    // keeps the value from the intent. A failed query is only logged.
                    ArrayList<ABTrip> trips = (ArrayList<ABTrip>) ABTrip.find(ABTrip.class, "ticket_no = ? ", ticketNumber);
                    if (trips != null && trips.size() > 0) {
                        trip = trips.get(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bindCancelTicket();
            }
        }
        // Runs outside the cancel flow and does nothing when no trip is loaded.
        if (action == null) {
            bindTicketDetails();
        }
        // The back arrow goes through onBackPressed, so it follows the same view-or-finish rules,
        // then plays the reverse transition.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ABTripDetailViewFragment.this.onBackPressed();
                ABTripDetailViewFragment.this.overridePendingTransition(R.anim.back1, R.anim.back2);
            }
        });
        // The resend button works in two taps. The first switches to the resend card and sets
        // action. The second, made while action is resendticket, validates the entry and sends the
        // request.
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (action != null && action.equalsIgnoreCase(getString(R.string.resendticket))) {
                    helper.hideKeyboard(ABTripDetailViewFragment.this);
                    // A fresh request is built for each attempt, and the trip's phone number is
                    // attached when it is known.
                    request = new ABRequest();

                    if (null != trip && null != trip.getPhone_number()) {
                        request.setMobile(trip.getPhone_number());
                    }
                    // An entry passes if it is ten characters long and starts with 7, 8 or 9, or
                    // if the helper accepts it as an email with a domain. An empty entry, or one
                    // failing both tests, gets an inline error and keeps the focus, and no request
                    // is sent.
                    if (emailEdit.getText().toString().equalsIgnoreCase("")) {
                        emailEdit.setError(getString(R.string.email_mobile_Emptyvalidation));
                        emailEdit.requestFocus();
                    } else if ((!(emailEdit.getText().toString().startsWith("7") || emailEdit.getText().toString().startsWith("8") || emailEdit.getText().toString().startsWith("9")) || emailEdit.getText().toString().length() != 10)
                            && !helper.isValidEmailWithDomain(emailEdit.getText().toString())) {
                        emailEdit.setError(getString(R.string.email_mobile_validation));
                        emailEdit.requestFocus();
                    } else {
                        emailEdit.setError(null);
                        emailEdit.clearFocus();
                        // A ten-digit, all-numeric entry is sent as a mobile number. Every other
                        // accepted entry is sent as an email address.
                        if (emailEdit.getText().toString().matches("[0-9]+") && emailEdit.getText().toString().length() == 10) {
                            request.setSend_to_mobile(emailEdit.getText().toString());
                        } else {
                            request.setSend_to_email(emailEdit.getText().toString());
                        }
                        // The ticket number is read from the label that bindTicketDetails filled,
                        // not from the trip object.
                        request.setTicket_no(ticketNumberText.getText().toString());
                        // Progress is shown only when a request actually goes out; onSuccess2 or
                        // onFailure3 hides it again.
                        if (helper.isNetworkAvailable()) {
                            showProgress();
                            ABConnectionManager.getInstance(ABTripDetailViewFragment.this).resendTicket(request, ABTripDetailViewFragment.this);
                        } else {
                            showAlert(getString(R.string.no_internet_connection));
                        }
                    }
                } else {
                    action = getString(R.string.resendticket);
                    showResendView();
                }
            }
        });
        // Hands a search back to the caller and closes. With a loaded trip, the result is 1003
        // with mode set to book again and is_cancelled. In the cancel flow without a trip, the
        // result is 1001 with is_cancelled, using route ids from the confirm-cancel reply.
        bookAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event fires before any search data is built, so it is sent even
                // when neither branch below finishes the screen.
                trackBookAgain();
                // action becomes bookagain, and the trip branch passes this value back as the
                // "mode" entry.
                action = getString(R.string.bookagain);
                try {
                    if (trip != null) {
                        ABSearchData data = new ABSearchData();
                        data.setSourceid(trip.getSourceid());
                        data.setDestinationid(trip.getDestinationid());

                        // Stored journey dates use dd-MMM-yyyy, while the search expects
                        // yyyy-MM-dd. A date that fails to parse is passed on unchanged.
                        SimpleDateFormat dateFormatTemp = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
                        Calendar cal = Calendar.getInstance();
                        String datestr = null;
                        try {
                            cal.setTime(dateFormatTemp.parse(trip.getJourneyDate()));
                            SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                            format1.parse(format1.format(cal.getTime()));
                            datestr = format1.format(cal.getTime());
                        } catch (Exception e) {
                            datestr = trip.getJourneyDate();
                        }
                        data.setJdate(datestr);
                        // Station names come from the shared station list by case-insensitive id
                        // match. A station that matches the source id is not also tested against
                        // the destination id. With a missing or empty list, both names stay unset.
                        ArrayList<ABStation> stations = AbhiBus.getSharedInstance().stations;
                        if (null != stations && stations.size() > 0) {
                            for (int k = 0; k < stations.size(); k++) {
                                if (stations.get(k).getStationId().equalsIgnoreCase(trip.getSourceid())) {
                                    data.setSourcename(stations.get(k).getStationName());
                                } else if (stations.get(k).getStationId().equalsIgnoreCase(trip.getDestinationid())) {
                                    data.setDestinationname(stations.get(k).getStationName());
                                }
                            }
                        }
                        Bundle tempBundle = new Bundle();
                        tempBundle.putSerializable("Search", data);
                        tempBundle.putString("mode", action);
                        tempBundle.putBoolean("is_cancelled", isCancelled);
                        Intent intent = new Intent();
                        intent.putExtra("searchInfo", tempBundle);
                        setResult(1003, intent);
                        ABTripDetailViewFragment.this.finish();
                    } else {
                        // Without a cancel-details reply this branch does nothing, and the screen
                        // stays open.
                        if (cancelTicketResponse != null) {
                            ABSearchData data = new ABSearchData();
                            if (trip != null) {
                                if (trip.getSourceid() != null) {
                                    data.setSourceid(trip.getSourceid());
                                }
                                if (trip.getDestinationid() != null) {
                                    data.setDestinationid(trip.getDestinationid());
                                }
                                SimpleDateFormat dateFormatTemp = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
                                Calendar cal = Calendar.getInstance();
                                String datestr = "";
                                try {
                                    if (trip != null && trip.getJourneyDate() != null)
                                        cal.setTime(dateFormatTemp.parse(trip.getJourneyDate()));
                                    SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                                    format1.parse(format1.format(cal.getTime()));
                                    datestr = format1.format(cal.getTime());
                                } catch (Exception e) {
                                    if (trip != null && trip.getJourneyDate() != null)
                                        datestr = trip.getJourneyDate();
                                }
                                data.setJdate(datestr);
                                ArrayList<ABStation> stations = AbhiBus.getSharedInstance().stations;
                                if (null != stations && stations.size() > 0) {
                                    for (int k = 0; k < stations.size(); k++) {
                                        if (stations.get(k).getStationId().equalsIgnoreCase(trip.getSourceid())) {
                                            data.setSourcename(stations.get(k).getStationName());
                                        } else if (stations.get(k).getStationId().equalsIgnoreCase(trip.getDestinationid())) {
                                            data.setDestinationname(stations.get(k).getStationName());
                                        }
                                    }
                                }
                            } else {
                                if (sourceId != null) {
                                    data.setSourceid(sourceId);
                                }
                                if (destinationId != null) {
                                    data.setDestinationid(destinationId);
                                }
                                // Cancel-details replies carry dates as dd-MM-yyyy, a different
                                // pattern from stored trips. If the reply has no journey date, the
                                // date stays an empty string.
                                SimpleDateFormat dateFormatTemp = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                                Calendar cal = Calendar.getInstance();
                                String datestr = "";
                                try {
                                    if (cancelTicketResponse != null && cancelTicketResponse.getTicketdetails() != null && cancelTicketResponse.getTicketdetails().getJourney_Date() != null) {
                                        cal.setTime(dateFormatTemp.parse(cancelTicketResponse.getTicketdetails().getJourney_Date()));
                                        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                                        format1.parse(format1.format(cal.getTime()));
                                        datestr = format1.format(cal.getTime());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (cancelTicketResponse != null && cancelTicketResponse.getTicketdetails() != null && cancelTicketResponse.getTicketdetails().getJourney_Date() != null)
                                        datestr = cancelTicketResponse.getTicketdetails().getJourney_Date();
                                }
                                data.setJdate(datestr);
                                ArrayList<ABStation> stations = AbhiBus.getSharedInstance().stations;
                                if (null != stations && stations.size() > 0) {
                                    for (int k = 0; k < stations.size(); k++) {
                                        if (stations.get(k).getStationId().equalsIgnoreCase(sourceId)) {
                                            data.setSourcename(stations.get(k).getStationName());
                                        } else if (stations.get(k).getStationId().equalsIgnoreCase(destinationId)) {
                                            data.setDestinationname(stations.get(k).getStationName());
                                        }
                                    }
                                }
                            }
                            Intent intent = new Intent();
                            Bundle tempBundle = new Bundle();
                            tempBundle.putSerializable("Search", data);
                            tempBundle.putBoolean("is_cancelled", isCancelled);
                            intent.putExtra("searchInfo", tempBundle);
                            setResult(1001, intent);
                            ABTripDetailViewFragment.this.finish();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // For a logged-in user, the wallet row flips the add-to-wallet choice and its checkbox
        // image. A guest is sent to the login screen with request 1001 instead, and
        // onActivityResult turns the option on if a user comes back.
        abhicashLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user != null) {
                    if (addToWallet) {
                        termImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkbox));
                        addToWallet = false;
                    } else {
                        termImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkboxselected));
                        addToWallet = true;
                    }
                } else {
                    Intent intent = new Intent(ABTripDetailViewFragment.this, ABLoginFragment.class);
                    startActivityForResult(intent, 1001);
                }
            }
        });
        // Confirms the cancellation using the ticket and seats from the cancel-details reply. The
        // outcome arrives in onSuccess(ConfirmCancelResponse) or onFailure.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelTicketResponse == null) {
                    showAlert(getString(R.string.retreive_ticket_error));
                    return;
                }
                // A guest sends an empty key, so the request is built the same way with or without
                // a login.
                request = new ABRequest();
                if (null != user) {
                    request.setKey(user.getKey());
                } else {
                    request.setKey("");
                }
                request.setTicket_num(cancelTicketResponse.getTicketdetails().getTicketnumber());
                // The phone number comes from the stored trip when it has one, and otherwise from
                // the number the cancel-ticket caller passed in.
                if (trip != null && trip.getPhone_number() != null) {
                    request.setPhonenum(trip.getPhone_number());
                } else {
                    request.setPhonenum(mobileNumber);
                }
                // The wallet flag is sent as the letters the request expects, "Y" when the option
                // is on and "N" otherwise.
                if (addToWallet) {
                    request.setAdd_to_wallet("Y");
                } else {
                    request.setAdd_to_wallet("N");
                }
                // Partial cancellation applies only when the reply lists more than one passenger
                // and marks the ticket partially cancellable. The chosen seats are then joined
                // with commas, so selected seats 4 and 7 give "4,7", and an empty selection stops
                // with an alert. In every other case, all adult seats of the ticket are sent.
                if (cancelTicketResponse.getPassengerdetails().size() > 1 && getString(R.string.yes).equalsIgnoreCase(cancelTicketResponse.getCancellationdetails().getIsPartialCancellable())) {
                    StringBuilder builderSeats = new StringBuilder();
                    StringBuilder builderName = new StringBuilder();
                    if (selectedSeats.size() > 0) {
                        for (int i = 0; i < selectedSeats.size(); i++) {
                            builderSeats.append(selectedSeats.get(i));
                            builderName.append(cancelTicketResponse.getPassengerdetails().get(i).getPassenger_Name());
                            if (i != selectedSeats.size() - 1) {
                                builderSeats.append(",");
                                builderName.append(",");
                            }
                        }
                        request.setCancel_seats(builderSeats.toString());
                    } else {
                        showAlert(getString(R.string.selectedseat_cancel));
                        return;
                    }
                } else {
                    request.setCancel_seats(cancelTicketResponse.getTicketdetails().getAdult_Seats());
                }
                // Without a network connection only an alert is shown and the request is not sent.
                if (helper.isNetworkAvailable()) {
                    showProgress();
                    ABConnectionManager.getInstance(ABTripDetailViewFragment.this).confirmCancelTicket(request, ABTripDetailViewFragment.this);
                } else {
                    showAlert(getString(R.string.no_internet_connection));
                }
            }
        });
        // Switches to the cancel card first and then asks the server for the ticket's cancel
        // details. The reply is drawn by bindCancelTicket through onSuccess(CancelTicketResponse).
        // Without a ticket number or phone number on the trip, no request is sent.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action = getString(R.string.cancelTicket);
                showCancelView();
                if (trip != null && trip.getTicketNo() != null && trip.getPhone_number() != null) {
                    request = new ABRequest();
                    request.setPhonenum(trip.getPhone_number());
                    request.setTicket_num(trip.getTicketNo());
                    if (helper.isNetworkAvailable()) {
                        showProgress();
                        ABConnectionManager.getInstance(ABTripDetailViewFragment.this).cancelTicket(request, ABTripDetailViewFragment.this);
                    } else {
                        showAlert(getString(R.string.no_internet_connection));
                    }
                }
            }
        });
        customerSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int permissionCheck1 = 0;
                    // From Android M on, the phone permissions are requested first and the
                    // call is placed from onRequestPermissionsResult, or at once when they are
                    // held. Older versions open the dialer, which needs no permission. An exception
                    // shows a toast instead of crashing the screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        permissionCheck1 = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
                        checkSelfPermission(Manifest.permission.READ_SMS);
                        // The call goes out at once only when both READ_PHONE_STATE and CALL_PHONE
                        // are already held. If either one is missing, both are requested together.
                        if (permissionCheck1 != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{
                                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE
                            }, 4387);

                        } else {
                            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:910000000000")));
                        }
                    } else {
                        // ACTION_DIAL opens the dialer with the number filled in and leaves
                        // placing the call to the user.
                        Intent intent = new Intent(Intent.ACTION_DIAL,
                                Uri.parse("tel:18600000000"));
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    Toast.makeText(ABTripDetailViewFragment.this, "Unable to make call..", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Fills the detail card from trip and its stored passengers, and shows the cancel and resend
     * buttons only for upcoming trips. It does nothing while trip is null. showDetailView calls it
     * each time the detail card returns, so the card picks up any change to the stored record.
     */
    private void bindTicketDetails() {
        if (trip != null) {
            fromText.setText(helper.toTitleCase(trip.getSource()));
            toText.setText(helper.toTitleCase(trip.getDestination()));
            String date = "";
            // Parses the journey date as dd-MMM-yyyy and rebuilds it as the weekday, the day of
            // month and the month abbreviation. Formatting as yy-MMM-dd and splitting on "-" gives
            // year, month and day parts, of which parts 2 and 1 are used. Any failure shows the
            // stored string as it is.
            dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
            try {
                calendar.setTime(dateFormat.parse(trip.getJourneyDate()));
                dateFormat = new SimpleDateFormat("yy-MMM-dd", Locale.US);
                Date dateTemp = dateFormat.parse(dateFormat.format(calendar.getTime()));
                String string = dateFormat.format(calendar.getTime());
                dateFormat = new SimpleDateFormat("EEEE", Locale.US);
                String day = dateFormat.format(dateTemp);
                String[] dateParts = string.split("-");
                date = day + ", " + dateParts[2] + " " + dateParts[1];

            } catch (Exception e) {
                e.printStackTrace();
                date = trip.getJourneyDate();
            }
            // The boarding time is appended to whichever date text was chosen above.
            dateText.setText(date + " " + trip.getBoardingTime());
            ticketNumberText.setText(trip.getTicketNo());
            seatNos.setText(trip.getSelectedSeats());
            boardingPoint.setText(trip.getBoardingPlace());
            boardingTime.setText(trip.getBoardingTime());
            busType.setText(trip.getBusType());
            operatorName.setText(trip.getOperatorName());
            landmarkText.setText(helper.toTitleCase(trip.getLandmark()));
            boardingPoint.setText(trip.getBoardingPlace());
            reportingTime.setText(trip.getReportingTime());
            // Every money field here follows one rule. A value that already holds the rupee string
            // is shown as it is, a value without it gets the string as a prefix, and a missing
            // value shows the samplebasefare string.
            if (trip.getAbhicash() != null && trip.getAbhicash().contains(getString(R.string.rupeestring))) {
                abhicashAmount.setText(trip.getAbhicash());
            } else if (trip.getAbhicash() != null && !trip.getAbhicash().contains(getString(R.string.rupeestring))) {
                abhicashAmount.setText(getString(R.string.rupeestring) + trip.getAbhicash());
            } else {
                abhicashAmount.setText(getString(R.string.samplebasefare));
            }
            if (trip.getServiceTaxAmount() != null && trip.getServiceTaxAmount().contains(getString(R.string.rupeestring))) {
                serviceTax.setText(trip.getServiceTaxAmount());
            } else if (trip.getServiceTaxAmount() != null && !trip.getServiceTaxAmount().contains(getString(R.string.rupeestring))) {
                serviceTax.setText(getString(R.string.rupeestring) + trip.getServiceTaxAmount());
            } else {
                serviceTax.setText(getString(R.string.samplebasefare));
            }
            if (trip.getInsuranceAmt() != null && trip.getInsuranceAmt().contains(getString(R.string.rupeestring))) {
                insurance.setText(trip.getInsuranceAmt());
            } else if (trip.getInsuranceAmt() != null && !trip.getInsuranceAmt().contains(getString(R.string.rupeestring))) {
                insurance.setText(getString(R.string.rupeestring) + trip.getInsuranceAmt());
            } else {
                insurance.setText(getString(R.string.samplebasefare));
            }
            if (trip.getDiscountAmt() != null && trip.getDiscountAmt().contains(getString(R.string.rupeestring))) {
                discountText.setText(trip.getDiscountAmt());
            } else if (trip.getDiscountAmt() != null && !trip.getDiscountAmt().contains(getString(R.string.rupeestring))) {
                discountText.setText(getString(R.string.rupeestring) + trip.getDiscountAmt());
            } else {
                discountText.setText(getString(R.string.samplebasefare));
            }
            // The total fills both the bill line and the header fare. It gets the rupee prefix
            // unless it already contains the rupee string.
            if (trip.getTotalAmount() != null && trip.getTotalAmount().contains(getString(R.string.rupeestring))) {
                billDetailsFare.setText(trip.getTotalAmount());
                fareText.setText(trip.getTotalAmount());
            } else {
                billDetailsFare.setText(getString(R.string.rupeestring) + trip.getTotalAmount());
                fareText.setText(getString(R.string.rupeestring) + trip.getTotalAmount());
            }
            if (trip.getTicketNo() != null) {
                try {
                    tripPassengers = new ArrayList<TripPassengers>();
                    // Passengers are read from the local store by ticket number. When rows are
                    // found, each passenger gets a numbered row and the fare title shows the seat
                    // count; three rows give "Fare (For 3 seats)".
                    tripPassengers = (ArrayList<TripPassengers>) TripPassengers.find(TripPassengers.class, "ticket=?", trip.getTicketNo());
                    if (tripPassengers != null && tripPassengers.size() > 0) {
                        passengerLayout.setVisibility(View.VISIBLE);
                        fareForSeats.setText("Fare (For " + tripPassengers.size() + " seats)");
                        // Clearing the table first keeps repeated calls from showDetailView from
                        // stacking duplicate rows.
                        passengerTable.removeAllViews();
                        LayoutInflater inflater = LayoutInflater.from(this);
                        for (int i = 0; i < tripPassengers.size(); i++) {
                            View passengerView = inflater.inflate(R.layout.row_passengers_ticketdetail, null);
                            TextView nameText, genderText, ageText, seatnumText;
                            nameText = passengerView.findViewById(R.id.nameTextView);
                            genderText = passengerView.findViewById(R.id.genderTextView);
                            ageText = passengerView.findViewById(R.id.ageTextView);
                            seatnumText = passengerView.findViewById(R.id.seatNumTextView);
                            nameText.setTypeface(helper.getLightTypeface());
                            genderText.setTypeface(helper.getLightTypeface());
                            ageText.setTypeface(helper.getLightTypeface());
                            genderText.setTypeface(helper.getLightTypeface());
                            seatnumText.setTypeface(helper.getLightTypeface());
                            nameText.setText(String.valueOf(i + 1) + ". " + tripPassengers.get(i).getPassenger_Name());
                            seatnumText.setText(tripPassengers.get(i).getSeat_Num());
                            genderText.setText(tripPassengers.get(i).getGENDER_TYPE());
                            ageText.setText(tripPassengers.get(i).getAge());
                            passengerTable.addView(passengerView);
                        }
                    } else if (trip.getName() != null) {
                        passengerLayout.setVisibility(View.VISIBLE);
                        passengerTable.removeAllViews();
                        View passengerView = LayoutInflater.from(this).inflate(R.layout.row_passengers_ticketdetail, null);
                        TextView nameText, genderText, ageText, seatnumText;
                        nameText = passengerView.findViewById(R.id.nameTextView);
                        genderText = passengerView.findViewById(R.id.genderTextView);
                        ageText = passengerView.findViewById(R.id.ageTextView);
                        seatnumText = passengerView.findViewById(R.id.seatNumTextView);
                        nameText.setTypeface(helper.getLightTypeface());
                        genderText.setTypeface(helper.getLightTypeface());
                        ageText.setTypeface(helper.getLightTypeface());
                        genderText.setTypeface(helper.getLightTypeface());
                        seatnumText.setTypeface(helper.getLightTypeface());
                        nameText.setText(String.valueOf(1) + ". " + trip.getName());
                        seatnumText.setText(trip.getSelectedSeats());
                        genderText.setVisibility(View.GONE);
                        ageText.setVisibility(View.GONE);
                        passengerTable.addView(passengerView);
                    } else {
                        passengerLayout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // A failed passenger query is only logged, and the passenger section keeps
                    // whatever state it had.
                    e.printStackTrace();
                }
            }
            // Only upcoming trips offer cancel and resend. The confirm-cancel buttons and book
            // again stay hidden in both branches, because they belong to the cancel and
            // confirmation cards.
            if (!trip.getType().equalsIgnoreCase(getString(R.string.upcoming))) {
                cancelButton.setVisibility(View.GONE);
                resendButton.setVisibility(View.GONE);
                confirmCancelLayout.setVisibility(View.GONE);
                bookAgainButton.setVisibility(View.GONE);
            } else {
                cancelButton.setVisibility(View.VISIBLE);
                resendButton.setVisibility(View.VISIBLE);
                confirmCancelLayout.setVisibility(View.GONE);
                bookAgainButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Skips the alert when the activity is finishing, because a dialog cannot attach to a window
     * that is going away. The dialog is kept in the field so onDestroy can dismiss it. It cannot
     * be closed by touching outside, only by its OK button.
     */
    private void showAlert(String message) {
        if (!this.isFinishing()) {
            dialog = new AlertDialog.Builder(this).create();
            dialog.setMessage(message);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The button dismisses through the field, which refers to the most recently
                    // created alert.
                    ABTripDetailViewFragment.this.dialog.dismiss();
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the resend event with its current success flag, unless trackResendEvent has
        // already run on this screen.
        if (!eventSent) {
            trackResendEvent();
        }
        // For callers other than the cancel-ticket screen, an open cancel or resend card returns
        // to the detail card. With no action, or after a cancellation, the screen finishes with
        // 1003. The cancel-ticket caller always gets 1001 with is_cancelled.
        if (!callerTag.equalsIgnoreCase("ABCancelTicketFragment")) {
            if (action != null && !isCancelled) {
                // An action other than cancel or resend while not cancelled, such as bookagain,
                // leaves the screen as it is.
                if (action != null && action.equalsIgnoreCase(getString(R.string.cancelTicket)) || (action != null && action.equalsIgnoreCase(getString(R.string.resendticket)))) {
                    showDetailView();
                }
            } else {
                // Before finishing, the wallet and trips load details are both saved with the
                // current time and sync status false.
                LoadDetails loadDetails = new LoadDetails();
                loadDetails.setSyncDate(helper.getCurrentDayAndTime());
                loadDetails.setSyncStatus(false);
                helper.saveAbhicashLoadDetails(loadDetails);
                helper.saveTripsLoadDetails(loadDetails);
                Intent intent = new Intent();
                setResult(1003, intent);
                ABTripDetailViewFragment.this.finish();
            }
        } else {
            Intent intent = new Intent();
            intent.putExtra("is_cancelled", isCancelled);
            setResult(1001, intent);
            ABTripDetailViewFragment.this.finish();
        }

    }



    /**
     * Hides every card and action button and leaves only the error text, which each caller fills
     * in before or after this call. The text itself is not changed here.
     */
    private void showErrorState() {
        addToWallet = false;
        detailLayout.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        resendLayout.setVisibility(View.GONE);
        cancelationLayout.setVisibility(View.GONE);
        confirmationLayout.setVisibility(View.GONE);
        confirmCancelLayout.setVisibility(View.GONE);
        bookAgainButton.setVisibility(View.GONE);
        resendButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
    }

    /**
     * Clears action and the email entry, shows the detail card with the cancel and resend buttons,
     * then retitles the screen and rebinds it from trip. bindTicketDetails may hide both buttons
     * again for trips that are not upcoming.
     */
    private void showDetailView() {
        addToWallet = false;
        action = null;
        if (null != emailEdit) {
            emailEdit.setText("");
        }
        detailLayout.setVisibility(View.VISIBLE);
        cancelationLayout.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        resendLayout.setVisibility(View.GONE);
        confirmationLayout.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        confirmCancelLayout.setVisibility(View.GONE);
        resendButton.setVisibility(View.VISIBLE);
        bookAgainButton.setVisibility(View.GONE);
        if (trip != null) {
            if (trip.getType().equalsIgnoreCase(getString(R.string.upcoming))) {
                titleText.setText(helper.createRegularSpannable(getString(R.string.upcoming_trips) + " Ticket Details"));
            } else if (trip.getType().equalsIgnoreCase(getString(R.string.past))) {
                titleText.setText(helper.createRegularSpannable(getString(R.string.past_trips) + " Ticket Details"));
            } else if (trip.getType().equalsIgnoreCase(getString(R.string.cancelled))) {
                titleText.setText(helper.createRegularSpannable(getString(R.string.cancelled_trips) + " Ticket Details"));
            }
        }
        bindTicketDetails();
    }

    /**
     * Keeps only the resend button visible, so the next tap on it takes the sending branch, since
     * action is already resendticket.
     */
    private void showResendView() {
        addToWallet = false;
        detailLayout.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        resendLayout.setVisibility(View.VISIBLE);
        cancelationLayout.setVisibility(View.GONE);
        confirmationLayout.setVisibility(View.GONE);
        confirmCancelLayout.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        resendButton.setVisibility(View.VISIBLE);
        bookAgainButton.setVisibility(View.GONE);
        titleText.setText(helper.createRegularSpannable(getString(R.string.resendticket)));
    }

    /**
     * Called by the cancel tap and by bindCancelTicket. It shows the cancel card with the
     * confirm-cancel buttons and hides every other action.
     */
    private void showCancelView() {
        addToWallet = false;
        detailLayout.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        resendLayout.setVisibility(View.GONE);
        confirmationLayout.setVisibility(View.GONE);
        cancelationLayout.setVisibility(View.VISIBLE);
        confirmCancelLayout.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        resendButton.setVisibility(View.GONE);
        bookAgainButton.setVisibility(View.GONE);
        titleText.setText(helper.createRegularSpannable(getString(R.string.cancelTicket)));
    }

    /**
     * Leaves book again as the only action after a confirmed cancellation. The caller fills the
     * confirmation texts separately.
     */
    private void showConfirmView() {
        addToWallet = false;
        detailLayout.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        resendLayout.setVisibility(View.GONE);
        cancelationLayout.setVisibility(View.GONE);
        confirmationLayout.setVisibility(View.VISIBLE);
        bookAgainButton.setVisibility(View.VISIBLE);
        confirmCancelLayout.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        resendButton.setVisibility(View.GONE);
        titleText.setText(helper.createRegularSpannable(getString(R.string.confirmation)));
    }

    @Override
    public void onSuccess(CancelTicketResponse response) {
        hideProgress();
        if (response != null && response.getStatus() != null && response.getStatus().equalsIgnoreCase("Success") && response.getTicketdetails() != null) {
            if (!passengersSaved) {
                // First mode: the reply is kept in the field and drawn on the cancel card.
                cancelTicketResponse = response;
                bindCancelTicket();
            } else {
                // Second mode: the reply describes the new PNR left by a partial cancellation. It
                // is stored as a new upcoming ABTrip together with its passengers, without
                // changing the visible card.
                newTrip = new ABTrip();
                Calendar cal = Calendar.getInstance();
                // The reply's dd-MM-yyyy date is converted to the dd-MMM-yyyy pattern that stored
                // trips use. An unparseable date is stored unchanged.
                SimpleDateFormat dateFormatTemp = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                try {
                    cal.setTime(dateFormatTemp.parse(response.getTicketdetails().getJourney_Date()));
                    SimpleDateFormat format1 = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
                    String date = format1.format(cal.getTime());
                    newTrip.setJourneyDate(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                    newTrip.setJourneyDate(response.getTicketdetails().getJourney_Date());
                }
                newTrip.setType(getResources().getString(R.string.upcoming));
                newTrip.setBoardingPlace(response.getTicketdetails().getBoarding_Place_Name());
                newTrip.setBoardingTime(response.getTicketdetails().getBoarding_time());
                newTrip.setBusType(helper.toTitleCase(response.getTicketdetails().getLayouttype()));
                newTrip.setSource(response.getTicketdetails().getSource_name());
                newTrip.setDestination(response.getTicketdetails().getDest_name());
                newTrip.setName(response.getTicketdetails().getName());
                newTrip.setOperatorName(response.getTicketdetails().getOperatorname());
                newTrip.setStartTime(response.getTicketdetails().getBus_Start_Time());
                newTrip.setTotalAmount(response.getTicketdetails().getCollect_amt());
                newTrip.setTicketNo(response.getTicketdetails().getTicketnumber());
                newTrip.setSelectedSeats(response.getTicketdetails().getAdult_Seats());
                // Route ids come from the confirm-cancel handler, which sets them before it sends
                // this request.
                if (sourceId != null) {
                    newTrip.setSourceid(sourceId);
                }
                if (destinationId != null) {
                    newTrip.setDestinationid(destinationId);
                }
                if (trip != null && trip.getPhone_number() != null) {
                    newTrip.setPhone_number(trip.getPhone_number());
                } else {
                    newTrip.setPhone_number(mobileNumber);
                }
                if (response.getTicketdetails() != null && response.getTicketdetails().getLandmark() != null) {
                    newTrip.setLandmark(response.getTicketdetails().getLandmark());
                }
                // Marked "0", the value the confirm-cancel handler checks before it updates a
                // stored record.
                newTrip.setIsloggedIn("0");
                if (response != null && response.getTicketdetails() != null && response.getTicketdetails().getService_Tax_Amount() != null) {
                    newTrip.setServiceTaxAmount(response.getTicketdetails().getService_Tax_Amount());
                }

                if (response != null && response.getTicketdetails() != null && response.getTicketdetails().getDiscount_Amt() != null) {
                    newTrip.setDiscountAmt(response.getTicketdetails().getDiscount_Amt());
                }

                if (response != null && response.getTicketdetails() != null && response.getTicketdetails().getReportingTime() != null) {
                    newTrip.setReportingTime(response.getTicketdetails().getReportingTime());
                }
                if (response != null && response.getTicketdetails() != null && response.getTicketdetails().getInsuranceAmt() != null) {
                    newTrip.setInsuranceAmt(response.getTicketdetails().getInsuranceAmt());
                }
                if (response != null && response.getTicketdetails() != null && response.getTicketdetails().getAbhicash() != null) {
                    newTrip.setAbhicash(response.getTicketdetails().getAbhicash());
                }
                // The trip is saved before its passengers. Each passenger is linked to the new
                // ticket number, and missing fields are stored as empty strings.
                newTrip.save();
                for (ABCancelPassengerDetails details : response.getPassengerdetails()) {
                    TripPassengers passengers = new TripPassengers();
                    if (details.getAge() != null) {
                        passengers.setAge(details.getAge());
                    } else {
                        passengers.setAge("");
                    }
                    if (details.getGENDER_TYPE() != null) {
                        passengers.setGENDER_TYPE(details.getGENDER_TYPE());
                    } else {
                        passengers.setGENDER_TYPE("");
                    }
                    if (details.getPassenger_Name() != null) {
                        passengers.setPassenger_Name(details.getPassenger_Name());
                    } else {
                        passengers.setPassenger_Name("");
                    }
                    if (details.getSeat_Num() != null) {
                        passengers.setSeat_Num(details.getSeat_Num());
                    } else {
                        passengers.setSeat_Num("");
                    }
                    if (trip.getTicketNo() != null) {
                        passengers.setTicket(response.getTicketdetails().getTicketnumber());
                    } else {
                        passengers.setTicket("");
                    }
                    passengers.save();
                }
                // Stays true, so any later cancel-details reply on this screen is stored rather
                // than drawn.
                passengersSaved = true;
            }
        } else {
            // On failure the error state replaces the screen, showing the reply's message when it
            // has one. Otherwise the first mode shows a retrieval error and the second mode shows
            // the generic error.
            if (!passengersSaved) {
                showErrorState();
                errorText.setText(response != null && response.getMessage() != null ? response.getMessage() : getString(R.string.retreive_ticket_error));
            } else {
                showErrorState();
                errorText.setText(response != null && response.getMessage() != null ? response.getMessage() : getString(R.string.something_went_wrong));
            }
        }
    }

    @Override
    public void onFailure7(String errorMessage) {
        hideProgress();
        showErrorState();
        errorText.setText(getString(R.string.something_went_wrong));
    }

    /**
     * Draws the cancel card from cancelTicketResponse: route, date, fare lines, refund, policy
     * rows and the passenger list. The reply must carry ticket details and cancellation details,
     * because both are read without a null check.
     */
    private void bindCancelTicket() {
        fromText.setText(helper.toTitleCase(cancelTicketResponse.getTicketdetails().getSource_name()));
        toText.setText(helper.toTitleCase(cancelTicketResponse.getTicketdetails().getDest_name()));
        // Reply dates are dd-MM-yyyy. They are rebuilt into weekday, day and month abbreviation
        // the same way bindTicketDetails does, and the raw string is used on failure.
        SimpleDateFormat dateFormatTemp = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        String date = "";
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateFormatTemp.parse(cancelTicketResponse.getTicketdetails().getJourney_Date()));
            SimpleDateFormat format1 = new SimpleDateFormat("yy-MMM-dd", Locale.US);
            Date dateTemp = format1.parse(format1.format(cal.getTime()));
            String string = format1.format(cal.getTime());
            String day = new SimpleDateFormat("EEEE", Locale.US).format(dateTemp);
            String[] dateParts = string.split("-");
            date = day + ", " + dateParts[2] + " " + dateParts[1];
        } catch (Exception e) {
            e.printStackTrace();
            date = cancelTicketResponse.getTicketdetails().getJourney_Date();
        }
        dateText.setText(date + " " + cancelTicketResponse.getTicketdetails().getBoarding_time());
        ticketNumberText.setText(cancelTicketResponse.getTicketdetails().getTicketnumber());
        landmarkText.setText(helper.toTitleCase(cancelTicketResponse.getTicketdetails().getLandmark()));
        // The wallet row appears only when the reply carries add-on text, which becomes its label.
        if (cancelTicketResponse.getAddon() != null && !TextUtils.isEmpty(cancelTicketResponse.getAddon())) {
            termCondition.setText(cancelTicketResponse.getAddon());
            abhicashLayout.setVisibility(View.VISIBLE);
        } else {
            abhicashLayout.setVisibility(View.GONE);
        }
        if (cancelTicketResponse.getTicketdetails().getOriginal_Amount().contains(getString(R.string.rupeestring))) {
            fareText.setText(cancelTicketResponse.getTicketdetails().getOriginal_Amount());
        } else {
            fareText.setText(getString(R.string.rupeestring) + cancelTicketResponse.getTicketdetails().getOriginal_Amount());
        }
        // Switching to the cancel card here also resets addToWallet. A newly drawn reply therefore
        // always starts with the wallet option off.
        showCancelView();
        // Deductions are shown with a "(-)" suffix and fare amounts with "(+)". A blank value
        // shows the samplebasefare string, and a null value leaves the label's previous text.
        if (cancelTicketResponse.getTicketdetails().getAbhibuscharges() != null) {
            if (!cancelTicketResponse.getTicketdetails().getAbhibuscharges().equalsIgnoreCase("")) {
                abhibusCharges.setText(getString(R.string.rupeestring) +
                        cancelTicketResponse.getTicketdetails().getAbhibuscharges() + "(-)");
            } else {
                abhibusCharges.setText(getString(R.string.samplebasefare));
            }
        }
        if (cancelTicketResponse.getTicketdetails().getCancellationcharges() != null) {
            if (!cancelTicketResponse.getTicketdetails().getCancellationcharges().equalsIgnoreCase("")) {
                charges.setText(getString(R.string.rupeestring) + cancelTicketResponse.getTicketdetails().getCancellationcharges() + "(-)");
            } else {
                charges.setText(getString(R.string.samplebasefare));
            }
        }
        if (cancelTicketResponse.getTicketdetails().getDiscount_Amt() != null) {
            if (!cancelTicketResponse.getTicketdetails().getDiscount_Amt().equalsIgnoreCase("")) {
                discountCharges.setText(getString(R.string.rupeestring) + cancelTicketResponse.getTicketdetails().getDiscount_Amt());
            } else {
                discountCharges.setText(getString(R.string.samplebasefare));
            }
        }
        if (cancelTicketResponse.getTicketdetails().getOriginal_Amount() != null) {
            if (!cancelTicketResponse.getTicketdetails().getOriginal_Amount().equalsIgnoreCase("")) {
                totalFare.setText(getString(R.string.rupeestring) +
                        cancelTicketResponse.getTicketdetails().getOriginal_Amount() + "(+)");
            } else {
                totalFare.setText(getString(R.string.samplebasefare));
            }
        }
        if (cancelTicketResponse.getTicketdetails().getOriginal_Amount() != null) {
            if (!cancelTicketResponse.getTicketdetails().getOriginal_Amount().equalsIgnoreCase("")) {
                ticketFare.setText(getString(R.string.rupeestring) + cancelTicketResponse.getTicketdetails().getCollect_amt() + "(+)");
            } else {
                ticketFare.setText(getString(R.string.samplebasefare));
            }
        }
        if (cancelTicketResponse.getCancellationdetails().getReturn_amount() != null) {
            if (!cancelTicketResponse.getCancellationdetails().getReturn_amount().equalsIgnoreCase("")) {
                approxRefund.setText(getString(R.string.rupeestring) + cancelTicketResponse.getCancellationdetails().getReturn_amount());
            } else {
                approxRefund.setText(getString(R.string.samplebasefare));
            }
        }
        // Policy rows are rebuilt on every bind. Each row shows a condition's text and its refund
        // percentage.
        cancelPolicyLayout.removeAllViews();
        if (cancelTicketResponse.getCancellationdetails() != null && cancelTicketResponse.getCancellationdetails().getConditions() != null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            for (int i = 0; i < cancelTicketResponse.getCancellationdetails().getConditions().size(); i++) {
                View policyView = inflater.inflate(R.layout.row_cancel_policy, null);
                TextView text1, text2;
                text1 = policyView.findViewById(R.id.busstarttimeTextView);
                text2 = policyView.findViewById(R.id.returnamountTextView);
                text1.setTypeface(helper.getLightTypeface());
                text2.setTypeface(helper.getLightTypeface());
                text1.setText(cancelTicketResponse.getCancellationdetails().getConditions().get(i).getCondition());
                text2.setText(cancelTicketResponse.getCancellationdetails().getConditions().get(i).getRefundPercentage());
                cancelPolicyLayout.addView(policyView);
            }
        }
        // The passenger section stays hidden unless a branch below shows it. A null
        // partial-cancellable flag therefore leaves it hidden.
        cancelPassengerLayout.setVisibility(View.GONE);
        if (cancelTicketResponse.getCancellationdetails().getIsPartialCancellable() != null) {
            // Rows become selectable when the ticket has more than one passenger and is marked
            // partially cancellable.
            if (cancelTicketResponse.getPassengerdetails().size() > 1 && cancelTicketResponse.getCancellationdetails().getIsPartialCancellable().equalsIgnoreCase(getString(R.string.yes))) {
                // Old rows and the previous selection are cleared, and select-all starts
                // unchecked, so a rebind never keeps stale choices.
                partialLayout.removeAllViews();
                selectedSeats.clear();
                partialLayout.setVisibility(View.VISIBLE);
                cancelPassengerLayout.setVisibility(View.VISIBLE);
                selectAllLayout.setVisibility(View.VISIBLE);
                selectAllImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkbox));
                selectAllImage.setTag("NotSelected");
                LayoutInflater inflater = LayoutInflater.from(this);
                for (int i = 0; i < cancelTicketResponse.getPassengerdetails().size(); i++) {
                    View passengerView = inflater.inflate(R.layout.row_cancel_passenger, null);
                    TextView nameText, ageText, genderText, seatText;
                    ImageView checkImage = passengerView.findViewById(R.id.checkButton);
                    final TableRow passView = passengerView.findViewById(R.id.checkLayout);
                    nameText = passengerView.findViewById(R.id.passengernameTextView);
                    ageText = passengerView.findViewById(R.id.passengerageTextView);
                    genderText = passengerView.findViewById(R.id.passengergenderTextView);
                    seatText = passengerView.findViewById(R.id.passengerseatTextView);
                    checkImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkbox));
                    checkImage.setTag("NotSelected");
                    nameText.setTypeface(helper.getLightTypeface());
                    ageText.setTypeface(helper.getLightTypeface());
                    genderText.setTypeface(helper.getLightTypeface());
                    seatText.setTypeface(helper.getLightTypeface());
                    nameText.setText(String.valueOf(i + 1) + ". " + cancelTicketResponse.getPassengerdetails().get(i).getPassenger_Name());
                    ageText.setText(cancelTicketResponse.getPassengerdetails().get(i).getAge());
                    genderText.setText(cancelTicketResponse.getPassengerdetails().get(i).getGENDER_TYPE());
                    seatText.setText(cancelTicketResponse.getPassengerdetails().get(i).getSeat_Num());
                    // Each row's tag holds its passenger details, so the click handler finds the
                    // seat without depending on the row's position.
                    passView.setTag(cancelTicketResponse.getPassengerdetails().get(i));
                    passView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // the check image is the fifth child of the passenger row
                            ImageView rowCheckImage = (ImageView) ((ViewGroup) view).getChildAt(4);
                            // The "Selected" and "NotSelected" tags carry the check state; the
                            // drawable only mirrors it.
                            if (rowCheckImage.getTag().toString().equalsIgnoreCase("Selected")) {
                                rowCheckImage.setImageDrawable(ContextCompat.getDrawable(ABTripDetailViewFragment.this, R.drawable.ic_checkbox));
                                rowCheckImage.setTag("NotSelected");
                                if (view.getTag() != null) {
                                    ABCancelPassengerDetails passenger = (ABCancelPassengerDetails) view.getTag();
                                    if (selectedSeats.contains(passenger.getSeat_Num())) {
                                        selectedSeats.remove(passenger.getSeat_Num());
                                    }
                                }
                            } else {
                                rowCheckImage.setImageDrawable(ContextCompat.getDrawable(ABTripDetailViewFragment.this, R.drawable.ic_checkboxselected));
                                rowCheckImage.setTag("Selected");
                                ABCancelPassengerDetails passenger = (ABCancelPassengerDetails) view.getTag();
                                if (!selectedSeats.contains(passenger.getSeat_Num())) {
                                    selectedSeats.add(passenger.getSeat_Num());
                                }
                            }
                            // Select-all mirrors the count. With three passengers, choosing the
                            // third makes the selection size 3 and checks select-all, and removing
                            // any seat unchecks it again.
                            if (selectedSeats.size() == cancelTicketResponse.getPassengerdetails().size()) {
                                selectAllImage.setImageDrawable(ContextCompat.getDrawable(ABTripDetailViewFragment.this, R.drawable.ic_checkboxselected));
                                selectAllImage.setTag("Selected");
                                selectAllLayout.setTag("Selected");
                            } else {
                                selectAllImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkbox));
                                selectAllImage.setTag("NotSelected");
                                selectAllLayout.setTag("NotSelected");
                            }
                        }
                    });
                    partialLayout.addView(passengerView);
                }
                // Select-all flips every row at once and adds or removes every seat in
                // selectedSeats. It takes the check image from child 1 of the tapped row, and it
                // does nothing unless that row's parent has exactly three children.
                selectAllLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewGroup selectAllGroup = (ViewGroup) view;
                        ImageView selectAllCheck = (ImageView) selectAllGroup.getChildAt(1);
                        ViewGroup parent = (ViewGroup) selectAllGroup.getParent();
                        // the passenger rows sit in the third child of the select-all container
                        if (parent.getChildCount() == 3) {
                            ViewGroup passengerRows = (ViewGroup) parent.getChildAt(2);
                            if (selectAllCheck.getTag().toString().equalsIgnoreCase("Selected")) {
                                selectAllCheck.setImageDrawable(ContextCompat.getDrawable(ABTripDetailViewFragment.this, R.drawable.ic_checkbox));
                                selectAllCheck.setTag("NotSelected");
                                for (int i = 0; i < cancelTicketResponse.getPassengerdetails().size(); i++) {
                                    if (selectedSeats.contains(cancelTicketResponse.getPassengerdetails().get(i).getSeat_Num())) {
                                        selectedSeats.remove(cancelTicketResponse.getPassengerdetails().get(i).getSeat_Num());
                                    }
                                    // Each passenger row's check image is its fifth child, the
                                    // same position the row handler reads.
                                    ImageView rowCheckImage = (ImageView) ((LinearLayout) passengerRows.getChildAt(i)).getChildAt(4);
                                    rowCheckImage.setImageDrawable(ContextCompat.getDrawable(ABTripDetailViewFragment.this, R.drawable.ic_checkbox));
                                    rowCheckImage.setTag("NotSelected");
                                    rowCheckImage.invalidate();
                                }
                            } else {
                                selectAllCheck.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkboxselected));
                                selectAllCheck.setTag("Selected");
                                for (int i = 0; i < cancelTicketResponse.getPassengerdetails().size(); i++) {
                                    if (!selectedSeats.contains(cancelTicketResponse.getPassengerdetails().get(i).getSeat_Num())) {
                                        selectedSeats.add(cancelTicketResponse.getPassengerdetails().get(i).getSeat_Num());
                                    }
                                    ImageView rowCheckImage = (ImageView) ((LinearLayout) passengerRows.getChildAt(i)).getChildAt(4);
                                    rowCheckImage.setImageDrawable(ContextCompat.getDrawable(ABTripDetailViewFragment.this, R.drawable.ic_checkboxselected));
                                    rowCheckImage.setTag("Selected");
                                    rowCheckImage.invalidate();
                                }
                            }
                        }
                    }
                });
            } else {
                // Non-partial tickets show read-only rows with the check images hidden, and every
                // seat is added to selectedSeats. In this case the yes button sends the ticket's
                // adult seats instead of this list.
                if (cancelTicketResponse.getPassengerdetails() != null && cancelTicketResponse.getPassengerdetails().size() > 0) {
                    partialLayout.removeAllViews();
                    partialLayout.setVisibility(View.VISIBLE);
                    cancelPassengerLayout.setVisibility(View.VISIBLE);
                    LayoutInflater inflater = LayoutInflater.from(this);
                    for (int i = 0; i < cancelTicketResponse.getPassengerdetails().size(); i++) {
                        View passengerView = inflater.inflate(R.layout.row_cancel_passenger, null);
                        TextView nameText, ageText, genderText, seatText;
                        ImageView checkImage = passengerView.findViewById(R.id.checkButton);
                        final LinearLayout passView = passengerView.findViewById(R.id.checkLayout);
                        nameText = passengerView.findViewById(R.id.passengernameTextView);
                        ageText = passengerView.findViewById(R.id.passengerageTextView);
                        genderText = passengerView.findViewById(R.id.passengergenderTextView);
                        seatText = passengerView.findViewById(R.id.passengerseatTextView);
                        checkImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkbox));
                        checkImage.setTag("Selected");
                        checkImage.setVisibility(View.GONE);
                        nameText.setTypeface(helper.getLightTypeface());
                        ageText.setTypeface(helper.getLightTypeface());
                        genderText.setTypeface(helper.getLightTypeface());
                        seatText.setTypeface(helper.getLightTypeface());
                        nameText.setText(String.valueOf(i + 1) + ". " + cancelTicketResponse.getPassengerdetails().get(i).getPassenger_Name());
                        ageText.setText(cancelTicketResponse.getPassengerdetails().get(i).getAge());
                        genderText.setText(cancelTicketResponse.getPassengerdetails().get(i).getGENDER_TYPE());
                        seatText.setText(cancelTicketResponse.getPassengerdetails().get(i).getSeat_Num());
                        passView.setTag(cancelTicketResponse.getPassengerdetails().get(i));
                        if (!selectedSeats.contains(cancelTicketResponse.getPassengerdetails().get(i).getSeat_Num())) {
                            selectedSeats.add(cancelTicketResponse.getPassengerdetails().get(i).getSeat_Num());
                        }
                        partialLayout.addView(passengerView);
                    }
                } else {
                    cancelPassengerLayout.setVisibility(View.GONE);
                }
            }

        }
    }


    @Override
    public void onSuccess2(ABLoginResponse response) {
        hideProgress();
        if (response != null) {
            if (response.getStatus() != null && response.getStatus().equalsIgnoreCase("Success")) {
                // resendSuccess is set before tracking, so the event reports YES and is marked
                // sent; back will not send a second, failing event. The screen then returns to the
                // detail card.
                resendSuccess = true;
                trackResendEvent();
                showDetailView();
            }
            // The alert appears for success and failure alike, using the reply's message when
            // there is one.
            showAlert(response.getMessage() != null ? response.getMessage() : getString(R.string.ticket_details_resend));
        }
    }

    @Override
    public void onFailure3(String errorMessage) {
        hideProgress();
        // A null error message falls back to the generic error text.
        showAlert(errorMessage == null ? getString(R.string.something_went_wrong) : errorMessage);
    }

    @Override
    public void onSuccess(ConfirmCancelResponse response) {
        List<ABTrip> trips = null;
        hideProgress();
        if (response != null) {
            if (response.getStatus() != null && response.getStatus().equalsIgnoreCase("Success")) {
                if (response != null) {
                    if (response.getMessage() != null) {
                        showAlert(response.getMessage());
                    } else {
                        showAlert(getString(R.string.cancel_success));
                    }
                }
                // The event is tagged before isCancelled and the load details change, and both
                // load details are saved with sync status false.
                trackCancellation(response);
                isCancelled = true;
                LoadDetails loadDetails = new LoadDetails();
                loadDetails.setSyncDate(helper.getCurrentDayAndTime());
                loadDetails.setSyncStatus(false);
                helper.saveAbhicashLoadDetails(loadDetails);
                helper.saveTripsLoadDetails(loadDetails);
                // Bus details come from the earlier cancel-details reply. Refund, seats and
                // passenger name come from this reply.
                refundFare.setText(getString(R.string.rupeestring) + response.getReturn_amount());
                cancelledSeatNos.setText(response.getCancelled_seats());
                confirmBoardingPoint.setText(cancelTicketResponse.getTicketdetails().getBoarding_Place_Name());
                confirmBoardingTime.setText(cancelTicketResponse.getTicketdetails().getBoarding_time());
                confirmBusType.setText(cancelTicketResponse.getTicketdetails().getLayouttype());
                confirmOperatorName.setText(cancelTicketResponse.getTicketdetails().getOperatorname());
                confirmBusStart.setText(cancelTicketResponse.getTicketdetails().getBus_Start_Time());
                confirmPassengerName.setText(response.getName());
                // These ids may be replaced further down by the stored trip's own ids.
                if (response.getSource_Id() != null) {
                    sourceId = response.getSource_Id();
                }
                if (response.getDestination_Id() != null) {
                    destinationId = response.getDestination_Id();
                }
                showConfirmView();
                // A new PNR means a partial cancellation. When the stored trip was saved with
                // isloggedIn "0", the kept request is reused with the key, new ticket number and
                // reply mobile overwritten. passengersSaved is set before sending, so
                // onSuccess(CancelTicketResponse) stores the new ticket instead of drawing it.
                if (response.getNewPNR() != null) {
                    newPnr.setText(response.getNewPNR());
                    newPnrTitle.setVisibility(View.VISIBLE);
                    newPnr.setVisibility(View.VISIBLE);
                    helper.incrementProfileAttribute("Partial Cancelled Trip", 1);
                    List<ABTrip> complete = null;
                    try {
                        complete = ABTrip.find(ABTrip.class, "ticket_no=?", cancelTicketResponse.getTicketdetails().getTicketnumber());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (complete != null && complete.size() > 0) {
                        newTrip = new ABTrip();
                        newTrip = complete.get(0);
                    }
                    if (newTrip != null && newTrip.getIsloggedIn() != null && newTrip.getIsloggedIn().equalsIgnoreCase("0")) {
                        if (helper.isNetworkAvailable()) {
                            if (null != user) {
                                request.setKey(user.getKey());
                            } else {
                                request.setKey("");
                            }
                            request.setTicket_num(response.getNewPNR());
                            request.setPhonenum(response.getMobile());
                            passengersSaved = true;
                            showProgress();
                            ABConnectionManager.getInstance(this).cancelTicket(request, this);
                        } else {
                            showAlert(getString(R.string.no_internet_connection));
                        }
                    }
                } else {
                    // A full cancellation counts toward the profile's cancelled trips, and the
                    // new-PNR fields stay hidden.
                    helper.incrementProfileAttribute("Cancelled Trip", 1);
                    newPnr.setVisibility(View.GONE);
                    newPnrTitle.setVisibility(View.GONE);
                }
                try {
                    // The old ticket's stored record, only if it is marked "0", becomes a
                    // cancelled trip. It holds the reply's adult seats, and the return amount
                    // becomes its total.
                    trips = ABTrip.find(ABTrip.class, "ticket_no=?", cancelTicketResponse.getTicketdetails().getTicketnumber());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (trips != null && trips.size() > 0) {
                    newTrip = new ABTrip();
                    newTrip = trips.get(0);
                }
                if (newTrip != null && newTrip.getIsloggedIn() != null && newTrip.getIsloggedIn().equalsIgnoreCase("0")) {
                    if (newTrip.getSourceid() != null) {
                        sourceId = newTrip.getSourceid();
                    }
                    if (newTrip.getDestinationid() != null) {
                        destinationId = newTrip.getDestinationid();
                    }
                    if (response.getAdult_Seats() != null) {
                        newTrip.setSelectedSeats(response.getAdult_Seats());
                    }
                    if (response.getReturn_amount() != null) {
                        newTrip.setTotalAmount(response.getReturn_amount());
                    }
                    newTrip.setType(getString(R.string.cancelled));
                    newTrip.save();
                    tripPassengers = (ArrayList<TripPassengers>) TripPassengers.find(TripPassengers.class, "ticket=?", cancelTicketResponse.getTicketdetails().getTicketnumber());
                    // On a partial cancellation, passengers whose seats were not cancelled are
                    // deleted from the old ticket. The new-PNR fetch stores them again under the
                    // new ticket. With passengers on seats 3, 4 and 5 and cancelled seats "3,4",
                    // only the seat 5 passenger is deleted.
                    if (response.getNewPNR() != null && response.getNewPNR().length() > 0) {
                        if (tripPassengers != null && tripPassengers.size() > 0) {
                            for (int i = 0; i < tripPassengers.size(); i++) {
                                String[] canceledSeats;
                                // A comma-separated value is split into seats, and a value without
                                // a comma is treated as a single seat.
                                if (response.getCancelled_seats().contains(",")) {
                                    canceledSeats = new String[response.getCancelled_seats().split(",").length];
                                    canceledSeats = response.getCancelled_seats().split(",");
                                } else {
                                    canceledSeats = new String[]{response.getCancelled_seats()};
                                }
                                // only passengers of the cancelled seats stay on the old ticket
                                boolean isCancelledSeat = false;
                                for (int j = 0; j < canceledSeats.length; j++) {
                                    if (tripPassengers.get(i).getSeat_Num().equalsIgnoreCase(canceledSeats[j])) {
                                        isCancelledSeat = true;
                                    }
                                }
                                if (!isCancelledSeat) {
                                    tripPassengers.get(i).delete();
                                }
                            }
                        }
                    }
                    // The list is read again so the field matches the rows left after the
                    // deletions.
                    tripPassengers = (ArrayList<TripPassengers>) TripPassengers.find(TripPassengers.class, "ticket=?", cancelTicketResponse.getTicketdetails().getTicketnumber());
                }
            } else {
                // An already-cancelled reply is treated like a success for local state. It shows
                // the message, sets isCancelled, marks load details unsynced and shows the error
                // state. The stored record update uses the seats from the yes button's request,
                // because this reply carries none.
                errorText.setVisibility(View.VISIBLE);
                if (response.getIs_already_cancelled() != null && response.getIs_already_cancelled().equalsIgnoreCase("yes")) {
                    if (response.getMessage() != null) {
                        errorText.setText(response.getMessage());
                    } else {
                        errorText.setText(getString(R.string.alreadycancel_error));
                    }
                    isCancelled = true;
                    LoadDetails loadDetails = new LoadDetails();
                    loadDetails.setSyncDate(helper.getCurrentDayAndTime());
                    loadDetails.setSyncStatus(false);
                    helper.saveAbhicashLoadDetails(loadDetails);
                    helper.saveTripsLoadDetails(loadDetails);
                    showErrorState();
                    List<ABTrip> complete = null;
                    try {
                        complete = ABTrip.find(ABTrip.class, "ticket_no=?", cancelTicketResponse.getTicketdetails().getTicketnumber());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (complete != null && complete.size() > 0) {
                        newTrip = new ABTrip();
                        newTrip = complete.get(0);
                    }
                    if (newTrip != null && newTrip.getIsloggedIn() != null && newTrip.getIsloggedIn().equalsIgnoreCase("0")) {
                        if (newTrip.getSourceid() != null) {
                            sourceId = newTrip.getSourceid();
                        }
                        if (newTrip.getDestinationid() != null) {
                            destinationId = newTrip.getDestinationid();
                        }
                        if (request.getCancel_seats() != null) {
                            newTrip.setSelectedSeats(request.getCancel_seats());
                        }
                        if (response.getReturn_amount() != null) {
                            newTrip.setTotalAmount(response.getReturn_amount());
                        }
                        newTrip.setType(getString(R.string.cancelled));
                        newTrip.save();
                        tripPassengers = (ArrayList<TripPassengers>) TripPassengers.find(TripPassengers.class, "ticket=?", cancelTicketResponse.getTicketdetails().getTicketnumber());
                        if (response.getNewPNR() != null && response.getNewPNR().length() > 0) {
                            if (tripPassengers != null && tripPassengers.size() > 0) {
                                for (int i = 0; i < tripPassengers.size(); i++) {
                                    String[] canceledSeats;
                                    if (request.getCancel_seats() != null && request.getCancel_seats().contains(",")) {
                                        canceledSeats = new String[request.getCancel_seats().split(",").length];
                                        canceledSeats = request.getCancel_seats().split(",");
                                    } else {
                                        canceledSeats = new String[]{request.getCancel_seats()};
                                    }
                                    // only passengers of the cancelled seats stay on the old ticket
                                    boolean isCancelledSeat = false;
                                    for (int j = 0; j < canceledSeats.length; j++) {
                                        if (tripPassengers.get(i).getSeat_Num().equalsIgnoreCase(canceledSeats[j])) {
                                            isCancelledSeat = true;
                                        }
                                    }
                                    if (!isCancelledSeat) {
                                        tripPassengers.get(i).delete();
                                    }
                                }
                            }
                        }
                        tripPassengers = (ArrayList<TripPassengers>) TripPassengers.find(TripPassengers.class, "ticket=?", cancelTicketResponse.getTicketdetails().getTicketnumber());
                    }
                } else {
                    // Any other refusal only shows an alert. The cancel card stays, so the user
                    // can try again.
                    if (response.getMessage() != null) {
                        showAlert(response.getMessage());
                    } else {
                        showAlert(getString(R.string.cancel_error));
                    }
                }
            }
        } else {
            // A null reply gets the generic error alert and changes nothing else.
            showAlert(getString(R.string.something_went_wrong));
        }
    }

    @Override
    public void onFailure(String errorMessage) {
        hideProgress();
        // A null error message falls back to the generic error text.
        showAlert(errorMessage == null ? getString(R.string.something_went_wrong) : errorMessage);
    }

    /**
     * eventSent is set first, so the event counts as sent even if tagging throws. Success is YES
     * only after a successful resend reply. The same attributes are also logged as JSON through
     * the helper.
     */
    private void trackResendEvent() {
        try {
            eventSent = true;
            Map<String, String> localyticsAttributes = new HashMap<String, String>();
            if (resendSuccess) {
                localyticsAttributes.put("Success", "YES");
            } else {
                localyticsAttributes.put("Success", "NO");
            }
            helper.tagEvent("Resend Ticket", localyticsAttributes);
            Gson gson = new Gson();
            String eventProperties = gson.toJson(localyticsAttributes);
            helper.logEvent("Localytics", eventProperties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void trackCancellation(ConfirmCancelResponse response) {
        // Days in Future reads the reply's journey date split on "-" as year, month and day. The
        // absolute time difference from now is truncated to whole days, so 36 hours count as 1.
        // Any parse error keeps the value at 0.
        long differenceDays = 0;
        try {
            if (response != null && response.getJourney_Date() != null) {
                String[] date = response.getJourney_Date().split("-");
                Calendar calendar = Calendar.getInstance();
                // Calendar months start at 0, so the month part is reduced by one.
                calendar.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
                Calendar today = Calendar.getInstance();
                long difference = Math.abs(calendar.getTimeInMillis() - today.getTimeInMillis());
                differenceDays = TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {

        }
        try {
            // Missing ticket number and return amount are reported as "0", and a missing origin as
            // an empty string. Login state comes from the helper's saved user, not the field.
            Map<String, String> localyticsAttributes = new HashMap<String, String>();
            if (response != null && response.getTicket_num() != null) {
                localyticsAttributes.put("Ticket Number", response.getTicket_num());
            } else {
                localyticsAttributes.put("Ticket Number", "0");
            }

            localyticsAttributes.put("Days in Future", String.valueOf(differenceDays));
            if (response != null && response.getReturn_amount() != null) {
                localyticsAttributes.put("Return Amount", String.valueOf(response.getReturn_amount()));
            } else {
                localyticsAttributes.put("Return Amount", "0");
            }
            if (helper.getUser() != null) {
                localyticsAttributes.put("Is Loggedin", "YES");
            } else {
                localyticsAttributes.put("Is Loggedin", "No");
            }
            if (response != null && response.getNewPNR() != null) {
                localyticsAttributes.put("Is Partial Cancellation", "YES");
            } else {
                localyticsAttributes.put("Is Partial Cancellation", "No");
            }
            if (origin != null) {
                localyticsAttributes.put("Origin", origin);
            } else {
                localyticsAttributes.put("Origin", "");
            }
            helper.tagEvent("Ticket Cancellation", localyticsAttributes);
            Gson gson = new Gson();
            String eventProperties = gson.toJson(localyticsAttributes);
            helper.logEvent("Localytics", eventProperties);

            // A second event with fixed category, action and label goes through trackGaEvent.
            HashMap<String, String> gaAttributes = new HashMap<String, String>();
            gaAttributes.put("Category", "Search Bus Screen/Trips/Upcoming");
            gaAttributes.put("Action", "Search Bus Screen/Trips/Upcoming-Cancel Ticket");
            gaAttributes.put("Label", "Users try to cancel their ticket");
            helper.trackGaEvent("Cancel Ticket", gaAttributes);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always reports "Cancellation" as the origin, whichever card the tap came from. Any exception
     * is ignored, so tracking never blocks the book-again flow.
     */
    public void trackBookAgain() {
        try {
            Map<String, String> localyticsAttributes = new HashMap<String, String>();
            localyticsAttributes.put("Origin", "Cancellation");
            helper.tagEvent("Book Again", localyticsAttributes);
            Gson gson = new Gson();
            String eventProperties = gson.toJson(localyticsAttributes);
            helper.logEvent("Localytics", eventProperties);
        } catch (Exception e) {
        }
    }

    /**
     * 4387 is the code used by the support tap. ACTION_CALL needs CALL_PHONE, which the tap asks
     * for beside READ_PHONE_STATE, so the call starts only when that permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 4387:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_CALL,
                            Uri.parse("tel:910000000000"));
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(this, "Unable to make call..", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Denial, or a missing CALL_PHONE grant, only shows a toast and places no
                    // call.
                    Toast.makeText(this, "Access to make call denied..", Toast.LENGTH_LONG).show();
                }
            default:
                break;
        }
    }
}
