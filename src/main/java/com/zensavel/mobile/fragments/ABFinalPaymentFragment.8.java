package com.zensavel.mobile.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensavel.mobile.ABPaymentActivity;
import com.zensavel.mobile.ABSearchBusActivity;
import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABLoginResponse;
import com.zensavel.mobile.datamodel.ABPassengerInfo;
import com.zensavel.mobile.datamodel.ABPaymentCardType;
import com.zensavel.mobile.datamodel.ABPaymentRequest;
import com.zensavel.mobile.datamodel.ABPaymentResponse;
import com.zensavel.mobile.datamodel.ABSearchData;
import com.zensavel.mobile.datamodel.ABSeatListResponse;
import com.zensavel.mobile.datamodel.ABServiceDetails;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ABFinalPaymentFragment extends BaseActivity implements ABConnectionManager.AbhiCashBalanceCallback,
        ABConnectionManager.MakePaymentCallback {

    ABSearchData searchData;
    public ABServiceDetails serviceDetails;
    public ArrayList<ABPassengerInfo> passengers;
    String fare;
    public ArrayList<String> seatList;
    public ABSeatListResponse seatListResponse;
    ABPaymentRequest paymentRequest;
    StringBuilder selectedSeats;
    String couponCode = "";
    Bundle savedState;
    Context context;
    AppHelper analytics;
    private LinearLayout bankExpandedLayout;
    private LinearLayout cardListLayout;
    RelativeLayout abhicashInfoPopupLayout;
    String promoTitle = null;
    String nonPromoTitle = null;
    int rowCount;
    int cardIndex = 0;
    int cardsPerRow = 3;
    float fareTotal = 0;
    TextView baseFareLabelView, deductionView;
    Float walletBalance = 0f;
    TextView abhicashBalanceText;
    private TextView abhicashAmountText;
    private TextView abhicashAmountNewText;
    private ImageView abhicashAmountImage1;
    String promoMessage = null;

    private TextView mainAbhicashAmountText;
    ImageView walletCheckImage;
    ImageView useAbhicashCheckNewImage;
    ImageView bankArrow;
    ImageView promoCheckbox;

    boolean walletChecked;
    boolean bankExpanded;


    private boolean paymentStarted;
    Float nonPromoAmount = 0f;
    Float promoAmount = 0f;

    public ArrayList<ABPaymentCardType> allCardTypes;
    public ArrayList<ABPaymentCardType> paymentCardTypes;

    public ArrayList<ABPaymentCardType> cardTypes;
    boolean walletCheckEnabled = true;
    boolean promoEnabled = false;
    private AlertDialog errorDialog;
    private AlertDialog confirmDialog;
    private AlertDialog redirectDialog;
    private ABPaymentCardType selectedCardType;
    private ABPaymentCardType selectedBankType;
    private TextView bankNameText;
    private float cardWidth, cardHeight;
    private DecimalFormat amountFormat;

    private void populateCards() {
        // Reset so a rebuild starts again from the first card type.
        cardIndex = 0;
        // With no card types the old views are left in place, because the removal happens only
        // inside this branch.
        if (cardTypes.size() > 0) {
            cardListLayout.removeAllViews();

            // Rows needed to hold every card type at cardsPerRow per row, rounded up. For example,
            // 7 types at 3 per row give ceil(7 / 3.0) = 3 rows and 9 slots, 2 of them fillers.
            rowCount = (int) Math.ceil((float) cardTypes.size() / (float) cardsPerRow);
            LinearLayout[] rows = new LinearLayout[rowCount];

            // Sized to the full grid, not the card count, because filler slots in the last row
            // also get a CardView. The per-card arrays below hold only real cards.
            CardView[] cardViews = new CardView[rowCount * cardsPerRow];
            LinearLayout[] cardLayouts = new LinearLayout[cardTypes.size()];

            ImageView[] radioImageViews = new ImageView[cardTypes.size()];
            ImageView[] cardImageViews = new ImageView[cardTypes.size()];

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

                    // The last column has no right margin, so the row ends flush with the
                    // container edge.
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


                    if (cardIndex < cardTypes.size()) {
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
                        // Restores the tick from selectedCardType when the grid is rebuilt, using
                        // the same case-insensitive name match as the click handler.
                        if (selectedCardType == null) {
                            radioImageViews[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkbox));
                        } else if (selectedCardType.getPayTypeName().equalsIgnoreCase(cardTypes.get(cardIndex).getPayTypeName())) {
                            radioImageViews[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkboxselected));
                        } else {
                            radioImageViews[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkbox));
                        }

                        // The click handler reads this tag to find the card type; the logo and
                        // card tags are set the same way.
                        radioImageViews[cardIndex].setTag(cardTypes.get(cardIndex));

                        cardImageViews[cardIndex] = new ImageView(getApplicationContext());
                        if (cardTypes.get(cardIndex).getPayTypeLogo() != null &&
                                cardTypes.get(cardIndex).getPayTypeLogo().length() > 0) {

                            Picasso.with(ABFinalPaymentFragment.this).load(cardTypes.get(cardIndex).getPayTypeLogo()).a(R.drawable.progress_animate).into(cardImageViews[cardIndex]);
                        }
                        cardImageViews[cardIndex].setLayoutParams(new LinearLayout.LayoutParams(
                                0, ViewGroup.LayoutParams.MATCH_PARENT, 0.8f));


                        // Gravity is changed on the existing params, and then the params are set
                        // again so the change takes effect.
                        LinearLayout.LayoutParams cardImageLayoutParams = (LinearLayout.LayoutParams) cardImageViews[cardIndex].getLayoutParams();
                        cardImageLayoutParams.gravity = Gravity.CENTER_VERTICAL;
                        cardImageViews[cardIndex].setPadding(5, 0, 0, 0);
                        cardImageViews[cardIndex].setLayoutParams(cardImageLayoutParams);
                        cardImageViews[cardIndex].setTag(cardTypes.get(cardIndex));

                        cardViews[cardIndex].setTag(cardTypes.get(cardIndex));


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
                                LinearLayout continer = (LinearLayout) ll.getParent();
                                LinearLayout rowsContainer = (LinearLayout) continer.getParent();

                                // Clears and sets the radio state across the whole grid. It
                                // depends on the hierarchy CardView -> row -> cardListLayout set
                                // up in populateCards.
                                for (int i = 0; i < rowsContainer.getChildCount(); i++) {
                                    LinearLayout rowLayout = (LinearLayout) rowsContainer.getChildAt(i);
                                    for (int j = 0; j < rowLayout.getChildCount(); j++) {
                                        CardView cardView = (CardView) rowLayout.getChildAt(j);
                                        LinearLayout cardLayout = (LinearLayout) cardView.getChildAt(0);
                                        // Filler cards have no child layout, so this null check
                                        // skips them.
                                        if (cardLayout != null) {
                                            // The first child is the radio image, added before the
                                            // logo. Its tag holds the card type.
                                            ImageView cardImage = (ImageView) cardLayout.getChildAt(0);
                                            ABPaymentCardType cardType1 = (ABPaymentCardType) cardImage.getTag();

                                            // Cards match by pay type name, ignoring case, so two
                                            // types with the same name would both show as
                                            // selected.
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
                    } else if (cardIndex >= cardTypes.size()) {
                        rows[i].addView(cardViews[cardIndex]);
                        // INVISIBLE rather than GONE keeps the filler's space, so cards in a short
                        // last row keep the same width and column position as the rows above.
                        cardViews[cardIndex].setVisibility(View.INVISIBLE);
                    }
                }

                // add row
                cardListLayout.addView(rows[i]);
            }
        }
    }

    void refreshAmounts() {
        abhicashAmountText.setText(getString(R.string.rupeestring) + String.format("%.2f", eligibleBalance));
        // With promo enabled the popup shows eligibleBalance, otherwise baseEligibleBalance. It is
        // hidden whenever the chosen amount is zero or less.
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

        // The wallet total uses amountFormat, while the other amounts here use two-decimal
        // String.format.
        mainAbhicashAmountText.setText(getString(R.string.rupeestring) + amountFormat.format(walletBalance));

        baseFareLabelView.setText(getString(R.string.deditcode) + " " + getString(R.string.rupeestring) + String.format("%.2f", eligibleBalance));
        deductionView.setText(getString(R.string.deditcode) + " " + getString(R.string.rupeestring) + String.format("%.2f", eligibleBalance));

        abhicashBalanceText.setText(getString(R.string.rupeestring) + String.format("%.2f", fareTotal));


        walletChecked = true;
        if (walletChecked) {
            promoCheckbox.setImageResource(R.drawable.ic_checkboxselected);
            useAbhicashCheckNewImage.setImageResource(R.drawable.ic_checkboxselected);

        } else {
            promoCheckbox.setImageResource(R.drawable.ic_checkbox);
            useAbhicashCheckNewImage.setImageResource(R.drawable.ic_checkbox);
        }
    }

    /**
     * The isFinishing guard keeps a dialog from being attached to a window that is going away. The
     * reference is kept so onDestroy can dismiss it.
     */
    private void showErrorDialog(String message) {
        if (!isFinishing()) {
            errorDialog = new AlertDialog.Builder(this).create();
            errorDialog.setMessage(analytics.formatMessage(message));
            errorDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    errorDialog.dismiss();
                }

            });
            errorDialog.setCanceledOnTouchOutside(false);
            errorDialog.show();
        }
    }

    private void showFailureDialog(String message) {
        // The failed payment is tracked before the guard, so it is recorded even if the activity
        // is finishing and no dialog appears.
        trackPayment(false);
        if (!isFinishing()) {
            redirectDialog = new AlertDialog.Builder(this).create();
            redirectDialog.setMessage(analytics.formatMessage(message));
            redirectDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    redirectDialog.dismiss();
                    // CLEAR_TOP returns to the existing search screen if it is on the stack.
                    // savedState goes back under "searchInfo", and this screen then closes.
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

    @Override
    public void onSuccess(ABPaymentResponse paymentResponse) {
        hideProgress();
        // "fail" is matched case-sensitively, while "Success" below ignores case. A status that is
        // neither falls through to the generic failure branch.
        if (paymentResponse != null && paymentResponse.getStatus() != null && paymentResponse.getStatus().equals("fail")) {
            paymentStarted = false;
            showFailureDialog(paymentResponse.getMessage() != null ? paymentResponse.getMessage() :
                    getString(R.string.payment_failure_message));
        } else if (paymentResponse != null && paymentResponse.getStatus().equalsIgnoreCase("Success")) {
            // A success status counts only when a non-empty order id is present; otherwise it is
            // handled as a failure.
            if (paymentResponse.getOrder_id() != null && !paymentResponse.getOrder_id().equals("")) {
                // Everything the payment screen needs is bundled here under fixed keys. Renaming a
                // key breaks the hand-off.
                savedState = new Bundle();
                savedState.putSerializable("Search", searchData);
                savedState.putSerializable("Service", serviceDetails);
                savedState.putSerializable("ServiceDetails", seatListResponse);
                savedState.putString("SeatList", selectedSeats.toString());
                savedState.putSerializable("PassengerDetailList", passengers);

                savedState.putSerializable("ABPaymentResponse", paymentResponse);
                savedState.putSerializable("ABPaymentRequest", paymentRequest);

                savedState.putString("fare", fare);

                // Set before leaving so the flow is marked as started once the payment screen
                // takes over.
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
            // A null response falls back to the generic failure text.
            showFailureDialog(paymentResponse != null && paymentResponse.getMessage() != null ? paymentResponse.getMessage() :
                    getString(R.string.payment_failure_message));
        }
    }

    @Override
    public void onFailure(String message) {

        hideProgress();
        // The server message is not shown. The text depends only on whether the network is
        // reachable.
        if (analytics.isNetworkAvailable()) {
            showErrorDialog(getString(R.string.something_went_wrong));
        } else {
            showErrorDialog(getString(R.string.no_internet_connection));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Switches on resultCode, not requestCode, so any child screen returning 1009 lands here.
        switch (resultCode) {
            case 1009: {
                if (data != null && data.getExtras() != null) {
                    // Replaces savedState with the returned bundle. A later failure redirect
                    // passes this bundle back to the search screen.
                    savedState = data.getBundleExtra("searchInfo");
                    if (savedState != null) {
                        // The chosen bank is read only while the bank section is expanded. A
                        // collapsed section resets the label to the prompt.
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
     * Both start at zero, so refreshAmounts hides the popup until a balance arrives.
     */
    private float baseEligibleBalance = 0f, eligibleBalance = 0f;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Showing dialogs are dismissed here so none outlives the activity's window.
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

    @Override
    public void onSuccess(ABLoginResponse info) {
        if (info != null) {
            if (info.getStatus() != null && info.getStatus().equalsIgnoreCase("Success")) {
                if (info.getWallet_balance() != null) {
                    // The balance strings must be numeric; Float.parseFloat throws
                    // NumberFormatException otherwise. Eligible balance is read only when a wallet
                    // balance is present.
                    walletBalance = Float.parseFloat(info.getWallet_balance());

                    if (info.getEligible_balance() != null) {
                        eligibleBalance = Float.parseFloat(info.getEligible_balance());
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


                // The promo and wallet flags are compared, ignoring case, against string
                // resources, not literals.
                if (info.getPromo_enabled() != null && info.getPromo_enabled().equalsIgnoreCase(getString(R.string.promo_enabled))) {
                    abhicashAmountImage1.setVisibility(View.VISIBLE);
                    promoEnabled = true;
                } else {
                    abhicashAmountImage1.setVisibility(View.GONE);
                    promoEnabled = false;
                }
                // When the success response omits them, promoMessage, promoAmount, nonPromoAmount
                // and nonPromoTitle keep their earlier values; only promoTitle is cleared.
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

                if (info.getWallet_check() != null && info.getWallet_check().equalsIgnoreCase(getString(R.string.wallet_check))) {
                    walletCheckEnabled = true;
                } else {
                    walletCheckEnabled = false;
                }


            } else {
                // A non-success status resets the wallet to its defaults, the same values as a
                // null response and onBalanceFailure.
                eligibleBalance = 0f;
                baseEligibleBalance = 0f;
                walletBalance = 0f;
                promoMessage = null;
                // When balance data is unavailable, the wallet option stays enabled by default.
                walletCheckEnabled = true;
                promoEnabled = false;
                promoTitle = null;
                nonPromoTitle = null;
                nonPromoAmount = 0f;
            }

        } else {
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

        // The wallet tick follows the server's wallet_check flag, or true after any failure.
        walletChecked = walletCheckEnabled;

        // The summary is rebound from the new values before the progress indicator is hidden.
        bindSummary();

        hideProgress();
    }

    @Override
    public void onBalanceFailure(String message) {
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
