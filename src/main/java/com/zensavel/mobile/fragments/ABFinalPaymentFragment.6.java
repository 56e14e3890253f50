package com.zensavel.mobile.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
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
import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.utils.AppHelper;
import com.zensavel.mobile.datamodel.ABPaymentCardType;
import com.zensavel.mobile.datamodel.ABSeatListResponse;
import com.zensavel.mobile.datamodel.ABServiceDetails;
import com.app.abhibus.R;
import com.squareup.picasso.Picasso;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ABFinalPaymentFragment extends BaseActivity implements ABConnectionManager.AbhiCashBalanceCallback,ABConnectionManager.MakePaymentCallback {
    SimpleDateFormat dateFormat;
	ScrollView scrollLayout;
	StringBuilder builderS,builderN,builderO,boardingSummary;

    RelativeLayout bankSection,cashCardSection,upiSection,cardSection,detailMainLayout,cashCard2Layout,debit2Layout;
    ImageView arrowIcon;
    ImageView iconImageView;
    
	RelativeLayout infoLayout;
    boolean walletSelected,cardSelected,couponApplied,bankExpanded,cashCardSelected,detailsExpanded,cardSelected2,cashCardSelected2;
	ListView optionsList;
	Dialog abhicashDialog;

    TextView offerTitle,offerTagLine,offerTagLineAlt;
	ArrayAdapter<String> monthAdapter,yearAdapter;
    EditText debitExpiryYearEdit,cardExpiryMonth,cardExpiryYear,cardHolder,cardCvv,cardNumber2,addressField,cardNameField,cardNumberField,cashCardInput;
    TextInputLayout debitExpiryYearLayout,debitExpiryMonthLayout;
    TextInputLayout cardExpiryYearLayout,cardHolderLayout,cardCvvLayout,cardExpiryMonthLayout,cardNumberLayout,debitCardNoLayout,debitCardNameLayout,debitCvvLayout;
	LinearLayout footerLayout;
	LinearLayout cashCardContent,upiDescLayout,cashCardPrompt,offersContainer;
    String couponCode="";
	public ArrayList<ABPaymentCardType> cashCardTypes,allCardTypes,creditCardTypes,cardTypes,cardTypesB,cardTypes2,cardTypesM,cardTypesE;	
	private ABPaymentCardType selectedCardType,selectedCardType2,selectedBankType;
	public ArrayList<String> seatList;
	public ABServiceDetails serviceDetails;
    private LinearLayout cardFormLayout,cashCardLayout,paymentCompleteDetailLayout,detailLayout,bankExpandedLayout,bankCollapsedLayout,cardCollapsedLayout,debitLayout,debitDetailLayout,cashCardDetailLayout,upiExpandedLayout;
	public ABSeatListResponse seatListResponse;
	private TextView dialogTitleText,cashCardSummary,cashCardSummaryAlt,walletSummary,bankNameText,creditCardTypeText,creditCardType2Text,debitCardTypeText,debitCardType2Text,wallet2Text;
	private LinearLayout rootContainer;
	private String dialogTitle;
	AppHelper analytics;
	Boolean[] offerSelections;
	Context context;
    
    /**
     * Builds a new list dialog on every call. The title chooses both the adapter and which expiry
     * fields receive the pick. A title that matches neither expiry string leaves the list without
     * an adapter.
     */
    private void showOptionsDialog(String title){
		// A dialog cannot be shown once the activity is finishing; showing it then throws a
		// bad-token error.
		if(!isFinishing()) {
		dialogTitle=title;
		abhicashDialog = new Dialog(this);
		abhicashDialog.setContentView(R.layout.popup_list);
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
				// debit form when couponApplied is set. If both flags are set, both forms receive
				// the value.
				if(dialogTitle.equalsIgnoreCase(getString(R.string.expirymonth))) {
					if(cardSelected) {
						cardExpiryMonth.setText(selectedValue);
					}
					if(couponApplied) {
						addressField.setText(selectedValue);
					}
				}
				else if(dialogTitle.equalsIgnoreCase(getString(R.string.expiryyear))) {
					if(cardSelected) {
						cardExpiryYear.setText(selectedValue);
					}
					if(couponApplied) {
						debitExpiryYearEdit.setText(selectedValue);
					}
				}
				abhicashDialog.dismiss();

			}
		});
		}
	}
    /**
     * Applies every section flag to its views. Each flag swaps an expanded layout with its
     * collapsed counterpart. Closing a section also discards what was typed into it, so hidden
     * forms never keep stale card data.
     */
    private void updateSectionVisibility(){
        analytics.hideKeyboard(this);
        // Both selections are dropped before the lists are repopulated, so a choice made in one
        // section does not carry into the next one opened.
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
            // Closing the card form empties the number, holder, CVV and expiry fields and clears
            // their errors, so reopening it starts blank.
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
        if (couponApplied) {
            debitDetailLayout.setVisibility(View.VISIBLE);
            debit2Layout.setVisibility(View.VISIBLE);
            debitLayout.setVisibility(View.GONE);
        } else {
            debitDetailLayout.setVisibility(View.GONE);
            debit2Layout.setVisibility(View.GONE);
            debitLayout.setVisibility(View.VISIBLE);
            // couponApplied controls the debit card form here. Closing it empties that form's
            // fields and errors the same way.
            debitExpiryYearEdit.setText("");
            cardNameField.setText("");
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
            if(selectedBankType!=null){
                bankNameText.setText(selectedBankType.getPayTypeName());
            }
        } else {
            bankExpandedLayout.setVisibility(View.GONE);
            bankSection.setVisibility(View.GONE);
            bankCollapsedLayout.setVisibility(View.VISIBLE);
            // A collapsed bank section shows the prompt text instead of a bank name.
            bankNameText.setText(getString(R.string.selectBank_prompt));
        }
        if (walletSelected) {
            cashCardDetailLayout.setVisibility(View.VISIBLE);
            cashCard2Layout.setVisibility(View.VISIBLE);
            cashCardLayout.setVisibility(View.GONE);
        } else {
            cashCardDetailLayout.setVisibility(View.GONE);
            cashCard2Layout.setVisibility(View.GONE);
            cashCardLayout.setVisibility(View.VISIBLE);
        }
        if (cashCardSelected) {
            upiExpandedLayout.setVisibility(View.VISIBLE);
            upiSection.setVisibility(View.VISIBLE);
            // Opening UPI hides rootContainer; closing UPI shows it again.
            rootContainer.setVisibility(View.GONE);
        } else {
            upiExpandedLayout.setVisibility(View.GONE);
            upiSection.setVisibility(View.GONE);
            rootContainer.setVisibility(View.VISIBLE);
        }
        if (cashCardSelected2) {
            cashCardContent.setVisibility(View.VISIBLE);
            cashCardSection.setVisibility(View.VISIBLE);
            cashCardPrompt.setVisibility(View.GONE);
        } else {
            cashCardContent.setVisibility(View.GONE);
            cashCardSection.setVisibility(View.GONE);
            cashCardPrompt.setVisibility(View.VISIBLE);
            // Closing the cash card section empties its input and clears its error.
            cashCardInput.setText("");
            cashCardInput.setError(null);
        }
        if (cardSelected2) {
            if(offerSelections!=null) {
                for (int i = 0; i < offerSelections.length; i++) {
                    // The child at index i is the row built for offer i. This relies on
                    // offersContainer holding only offer rows, in the same order as allCardTypes.
                    LinearLayout child = (LinearLayout) offersContainer.getChildAt(i);
                    // Only rows with exactly three children are touched. Child 0 is the collapsed
                    // offer view and child 2 is the expanded detail view. Rows of any other shape
                    // are skipped rather than risk a wrong cast.
                    if (child != null && child.getChildCount() > 0 && child.getChildCount() == 3) {
                        RelativeLayout view1 = (RelativeLayout) child.getChildAt(0);
                        LinearLayout view3 = (LinearLayout) child.getChildAt(2);

                        // Each click handler runs Arrays.fill before it sets cardSelected2. The
                        // Boolean entries are therefore non-null by the time this unboxing reads
                        // them.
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

        // While any section is open, the footer and info overlay are hidden and the details panel
        // collapses. With nothing open, the overlay is shown again.
        if(walletSelected||cashCardSelected||bankExpanded||cardSelected||couponApplied||cardSelected2||cashCardSelected2){
            footerLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
            collapseDetails();
        }else{
            showInfoOverlay();
        }
    }
    /**
     * Folds the detail panel only if it is open, then queues a scroll to the payment details. The
     * scroll waits for the next layout because getTop is not up to date until the views are
     * measured.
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
                // The listener removes itself first so the scroll happens once. Left attached, it
                // would jump the scroll back on every later layout pass.
                paymentCompleteDetailLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int top = paymentCompleteDetailLayout.getTop();
                scrollLayout.scrollTo(0, top);
            }
        });
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == android.R.id.home) {
			// Both the toolbar back arrow and the hardware back button record trackPayment(false)
			// and hide the keyboard before leaving.
			trackPayment(false);
			analytics.hideKeyboard(this);
			// Calling super here instead of this.onBackPressed keeps trackPayment from being
			// recorded twice.
			super.onBackPressed();
		}
		return super.onOptionsItemSelected(menuItem);
	}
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
     * and finally calls onPaymentTypesLoaded.
     */
    void loadPaymentTypes(){
        List<ABPaymentCardType> cardList = null;
        try {
            cardList = ABPaymentCardType.listAll(ABPaymentCardType.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for(ABPaymentCardType obj : cardList){
            if(obj.getType().equalsIgnoreCase(getString(R.string.cashcards))){
                cardTypes.add(obj);
            }else if(obj.getType().equalsIgnoreCase(getString(R.string.wallet))){
                cardTypesB.add(obj);
            }else if(obj.getType().equalsIgnoreCase(getString(R.string.creditcard))){
                // Credit card types go to cardTypes2, whose names later fill creditCardTypeText.
                cardTypes2.add(obj);
            }else if(obj.getType().equalsIgnoreCase(getString(R.string.debitcard))){
                // Debit card types go to creditCardTypes, whose names later fill
                // debitCardTypeText.
                creditCardTypes.add(obj);
            }else if(obj.getType().equalsIgnoreCase(getString(R.string.netbanking))){
                cardTypesE.add(obj);
            }else  if(obj.getType().equalsIgnoreCase(getString(R.string.special_offer))){
                allCardTypes.add(obj);
			}else if(obj.getType().equalsIgnoreCase(getString(R.string.upi))){
				cardTypesM.add(obj);
			}
        }
         if(allCardTypes!=null) {
            if (allCardTypes.size() > 0) {

                // One flag per offer, indexed like the rows below. Entries stay null until a row
                // click fills the array.
                offerSelections = new Boolean[allCardTypes.size()];
                // Old rows are removed before rebuilding, so rows do not stack up and child index
                // i stays aligned with offer i.
                offersContainer.removeAllViews();
                offersContainer.setVisibility(View.VISIBLE);
                LayoutInflater offerInflater = LayoutInflater.from(this);
                for (int i = 0; i < allCardTypes.size(); i++) {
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
                    // All three tags hold the row index, which the click handlers parse back into
                    // an index into allCardTypes and offerSelections.
                    offer1Layout.setTag(i);
                    offerDetailLayout.setTag(i);
                    payButton.setTag(i);
                    if (allCardTypes.get(i).getDescription() != null) {
                        offerDescriptionLayout.removeAllViews();
                        // Each newline-separated line becomes its own row. For "A\n\nB" three rows
                        // are added, and the middle one keeps its layout's default text.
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
                    // The same logo fills both the collapsed and the expanded icon.
                    if ((allCardTypes.get(i).getPayTypeLogo() != null) && !TextUtils.isEmpty(allCardTypes.get(i).getPayTypeLogo())) {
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

                    offer1Layout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            walletSelected = false;
                            bankExpanded = false;
                            cardSelected = false;
                            couponApplied = false;
                            cashCardSelected = false;
                            cashCardSelected2 = false;

                            // offerSelections has one entry per offer, in the same order as the
                            // rows in offersContainer. Index i in the array therefore refers to
                            // child i of the container.
                            Arrays.fill(offerSelections, false);
                            // The tag holds the row index set when the row was built, so only the
                            // tapped offer is marked selected. Every other section flag is cleared
                            // first, so that only one payment section is open at a time.
                            offerSelections[Integer.parseInt(v.getTag().toString())] = true;
                            cardSelected2 = true;
                            updateSectionVisibility();

                        }
                    });
                    offerDetailLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Tapping the open detail toggles the offer section. Every entry is
                            // cleared in either case, so the refresh shows all rows in their
                            // collapsed form.
                            if (cardSelected2) {
                                cardSelected2 = false;
                            } else {
                                cardSelected2 = true;
                            }
                            cashCardSelected2 = false;
                            walletSelected = false;
                            bankExpanded = false;
                            cardSelected = false;
                            couponApplied = false;
                            cashCardSelected = false;
                            Arrays.fill(offerSelections, false);
                            updateSectionVisibility();

                        }
                    });
                    payButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (v.getTag() != null) {
                                // The tag is the offer's index into allCardTypes.
                                // selectedCardType2 must be assigned before processPayment runs.
                                selectedCardType2 = allCardTypes.get(Integer.parseInt(v.getTag().toString()));
                                processPayment();
                            }
                        }
                    });
                    analytics.logEvent("ABFinalPaymentFragment", "Credit set Image height: " + imageHeight);
                    analytics.logEvent("ABFinalPaymentFragment", "Credit set Image width: " + imageWidth);
                    // The size is overridden only when both dimensions are non-zero. Both image
                    // views then share the same LayoutParams object.
                    if (imageWidth != 0 && imageHeight != 0) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                        layoutParams.width = imageWidth;
                        layoutParams.height = imageHeight;
                        imageView.setLayoutParams(layoutParams);
                        imageView2.setLayoutParams(layoutParams);
                    }
                    logImageSize(imageView);
                    offersContainer.addView(rowLayoutView);
                }
            }else{
                // With no special offers, the offer container is hidden.
                offersContainer.setVisibility(View.GONE);
            }
        }
        if (cardTypes != null && cardTypes.size() > 0) {

            boardingSummary = new StringBuilder();

            for (int i = 0; i < cardTypes.size(); i++) {
                // Joins the names with ", ", skipping the separator after the last entry. For A, B
                // and C the result is "A, B, C". A name is appended only when indexOf does not
                // return a position above 0.
                if (!(boardingSummary.indexOf(cardTypes.get(i)
                        .getPayTypeName()) > 0)) {
                    boardingSummary.append(cardTypes.get(i).getPayTypeName());
                    if (i != (cardTypes.size() - 1)) {
                        boardingSummary.append(", ");
                    }
                }
            }
        }

        if (cardTypesB != null && cardTypesB.size() > 0) {
            builderS = new StringBuilder();
            for (int i = 0; i < cardTypesB.size(); i++) {
                if (!(builderS.indexOf(cardTypesB.get(i).getPayTypeName()) > 0)) {

                    builderS.append(cardTypesB.get(i).getPayTypeName());
                    if (i != (cardTypesB.size() - 1)) {
                        builderS.append(", ");
                    }
                }
            }
        }
        if (cardTypes2 != null && cardTypes2.size() > 0) {
            builderN = new StringBuilder();
            for (int i = 0; i < cardTypes2.size(); i++) {
                if (!(builderN.indexOf(cardTypes2.get(i).getPayTypeName()) > 0)) {

                    builderN.append(cardTypes2.get(i).getPayTypeName());
                    if (i != (cardTypes2.size() - 1)) {
                        builderN.append(", ");
                    }
                }
            }
        }
        if (creditCardTypes != null && creditCardTypes.size() > 0) {
            builderO = new StringBuilder();
            for (int i = 0; i < creditCardTypes.size(); i++) {
                if (!(builderO.indexOf(creditCardTypes.get(i).getPayTypeName()) > 0)) {

                    builderO.append(creditCardTypes.get(i).getPayTypeName());
                    if (i != (creditCardTypes.size() - 1)) {
                        builderO.append(", ");
                    }
                }
            }
        }
        String boardingText = boardingSummary.toString();
        if (boardingText.length()>0){
            if (boardingText.substring(boardingText.length()-1).equalsIgnoreCase(",")){
                boardingText = boardingText.substring(0,boardingText.length()-1);
            }
        } else {
            boardingText="";
        }


        cashCardSummary.setText(boardingText);
        cashCardSummaryAlt.setText(boardingText);

        String builderText = builderS.toString();
        if (builderText.length()>0){
            if (builderText.substring(builderText.length()-1).equalsIgnoreCase(",")){
                builderText = builderText.substring(0,builderText.length()-1);
            }
        } else {
            builderText="";
        }
        walletSummary.setText(builderText);
        wallet2Text.setText(builderText);
        builderText = builderN.toString();
        if (builderText.length()>0){
            if (builderText.substring(builderText.length()-1).equalsIgnoreCase(",")){
                builderText = builderText.substring(0,builderText.length()-1);
            }
        } else {
            builderText="";
        }
        creditCardTypeText.setText(builderText);
        creditCardType2Text.setText(builderText);
        builderText = builderO.toString();
        if (builderText.length()>0){
            if (builderText.substring(builderText.length()-1).equalsIgnoreCase(",")){
                builderText = builderText.substring(0,builderText.length()-1);
            }
        } else {
            builderText="";
        }
        debitCardTypeText.setText(builderText);
        debitCardType2Text.setText(builderText);
        // Only the first UPI entry supplies the tagline, title and description. An empty list or a
        // null value blanks the texts, and a missing title also hides the title view.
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
        // Runs last, after every list and summary view has been filled.
        onPaymentTypesLoaded();
    }

}
