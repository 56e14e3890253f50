/*
 * Runs the add-money payment screen: it reads the offered payment types and the amount from the
 * launching intent, shows one collapsible section per method (credit card, debit card, net
 * banking, cash card, wallet), and turns the open section into an ABPaymentRequestAddMoney when a
 * pay button is pressed. Five boolean flags record which section is open; each section tap sets
 * one flag, clears the other four, and calls updatePaymentSections to redraw every section and
 * rebuild the tile grids. Card fields are checked one by one before submitCardPayment, while tile
 * taps fill selectedWallet or selectedNetBank. ABConnectionManager answers through onSuccess or
 * onFailure, and a successful answer with a reference opens ABPaymentActivityAddMoney, whose
 * result onActivityResult turns into either finishing with a success result or showing a failure
 * banner.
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
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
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

import com.zensavel.mobile.ABPaymentActivityAddMoney;
import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABPaymentCardResponse;
import com.zensavel.mobile.datamodel.ABPaymentCardType;
import com.zensavel.mobile.datamodel.ABPaymentRequestAddMoney;
import com.zensavel.mobile.datamodel.ABPaymentResponse;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.utils.AppHelper;
import com.zensavel.mobile.utils.CardNumberValidator;
import com.zensavel.mobile.utils.CardType;
import com.zensavel.mobile.utils.CreditCard;
import com.app.abhibus.R;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as its own MakePaymentNewCallback, so the outcome of each payment request comes back to
 * onSuccess or onFailure on this instance. Most view fields are declared at the end of the class
 * and are bound by findViewById in onCreate; any view used before that binding is null.
 */
public class ABPaymentFragmentAddMoney extends BaseActivity implements ABConnectionManager.MakePaymentNewCallback {
	private Toolbar toolbar;
	private Context appContext;
	/**
	 * The AppHelper singleton, set in onCreate. It supplies the logged-in user, typefaces,
	 * spannable text, keyboard hiding and event tracking used throughout the class.
	 */
	private AppHelper session;

	/**
	 * Backing lists for monthAdapter and yearAdapter, which fill the expiry pop-up list.
	 */
	private ArrayList<String> monthNames;
	private ArrayList<String> yearNames;

	/**
	 * These start as empty lists in onCreate and are then replaced by the lists held in the
	 * response passed in the intent.
	 */
	public ArrayList<ABPaymentCardType> cashCards;
	public ArrayList<ABPaymentCardType> wallets;
	public ArrayList<ABPaymentCardType> creditCards;
	public ArrayList<ABPaymentCardType> debitCards;
	public ArrayList<ABPaymentCardType> netBankingBanks;
	/**
	 * The subset of netBankingBanks whose names match one of six string resources.
	 * populatePopularBanks rebuilds it, and it is handed to the bank picker screen.
	 */
	public ArrayList<ABPaymentCardType> popularNetBanks;

	/**
	 * Holds the chosen tile for both the wallet grid and the cash card grid, because both grids
	 * write to this one field. populateWallets, populateCashCards and updatePaymentSections clear
	 * it. payWithCashCardOrWallet reads it for either method.
	 */
	private ABPaymentCardType selectedWallet;
	/**
	 * Set by a tap on a popular bank tile or by the bank picker result in onActivityResult;
	 * cleared by updatePaymentSections and by payWithNetBanking when the label still shows the
	 * prompt.
	 */
	private ABPaymentCardType selectedNetBank;

	/**
	 * Holds the name sent as name_on_card. Maestro handling resets it to empty, and a successful
	 * non-Maestro validation sets it from the name field.
	 */
	String cardHolderName = "";
	Float defaultAmount = 0f;
	float totalAmount = 0;

	private float measuredWidth;
	private float measuredHeight;

	/**
	 * Tile size in pixels for the three grids. Both values stay 0 until the layout listener from
	 * setupLayoutListener has run.
	 */
	private float cardWidth;
	private float cardHeight;

	private float pendingWidth = 0f;
	private float pendingHeight = 0f;
	boolean pendingFlag = true;
	/**
	 * Shared cursor into the tile arrays. Each populate method resets it to 0 at its start, so the
	 * three builders must not run interleaved.
	 */
	private int cardIndex = 0;
	/**
	 * Tiles per grid row. The grids pad the last row with invisible tiles so every row holds
	 * exactly this many.
	 */
	int columnsPerRow = 3;
	/**
	 * Row count of the grid built most recently, taken as ceil(list size / columnsPerRow).
	 */
	int rowCount;

	/**
	 * Code sent as the request's cardtype. It is copied from the matching entry of creditCards,
	 * debitCards or netBankingBanks during validation, and is not reset between attempts.
	 */
	private String cardTypeCode;
	/**
	 * True when the entered card is detected as Maestro and a matching entry supplied
	 * cardTypeCode; the expiry, CVV and name checks are then skipped.
	 */
	private boolean isMaestroCard;
	private int currentYear = 0;
	private Calendar calendar;
	private User currentUser;
	/**
	 * Amount string from the launching intent. A 10013 result in onActivityResult overwrites it
	 * with the amount returned by the payment screen.
	 */
	private String amount;
	private String successMessage;
	Button payNowButton;
	Button debitPayNowButton;
	Button creditPayNowButton;
	Button netBankPayNowButton;
	Button cashCardPayNowButton;
	Button walletPayNowButton;

	/**
	 * Which payment section is open. The tap handlers in onCreate keep at most one of these true,
	 * and onPayClicked and the expiry picker route their work by them.
	 */
	boolean walletSelected;
	boolean cashCardSelected;
	boolean netBankSelected;
	boolean creditSelected;
	boolean debitSelected;
	private String failureMessage;
	/**
	 * Copies the session user only when one exists, so a previously stored currentUser is kept
	 * when the session returns null.
	 */
	void refreshUser()
	{
		if (session.getUser() != null)
		{
			currentUser = session.getUser();
		}
	}
	/**
	 * Binds the views, reads "paymentTypesResponse" and "amount" from the intent extras, fills the
	 * expiry lists, shows the amount, and attaches every listener. refreshPaymentLabels runs
	 * before any listener is attached, and it schedules the first tile grid build once layout has
	 * happened.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_addmoney_payment);
		this.appContext = getApplicationContext();

		calendar = Calendar.getInstance();
		currentYear = calendar.get(Calendar.YEAR);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		session = AppHelper.getInstance();
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(session.createRegularSpannable(getString(R.string.payment_title)));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        // The extras must hold a serializable ABPaymentCardResponse under "paymentTypesResponse"
        // and a numeric string under "amount". Both are read without any fallback.
        Bundle searchInfo = getIntent().getExtras();
		ABPaymentCardResponse abPaymentTypes = (ABPaymentCardResponse) searchInfo.getSerializable("paymentTypesResponse");
		amount = searchInfo.getString("amount");

		cashCards = new ArrayList<ABPaymentCardType>();
		wallets = new ArrayList<ABPaymentCardType>();
		creditCards = new ArrayList<ABPaymentCardType>();
		debitCards = new ArrayList<ABPaymentCardType>();
		netBankingBanks = new ArrayList<ABPaymentCardType>();
		popularNetBanks = new ArrayList<ABPaymentCardType>();


            // These assignments replace the empty lists created just above, so the populate
            // methods iterate the response's own lists.
            cashCards = abPaymentTypes.getCashCards();
            wallets = abPaymentTypes.getWallets();
            creditCards = abPaymentTypes.getCreditCards();
            debitCards = abPaymentTypes.getDebitCards();
            netBankingBanks = abPaymentTypes.getNetBanking();

		refreshUser();

		// The months come from the month_list_numbers array resource; the picker writes the chosen
		// string unchanged into the month field, and submitCardPayment uses it as the first part
		// of expdate.
		monthNames = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.month_list_numbers)));
		yearNames = new ArrayList<String>();
		// Builds the year choices from the current year through 35 years later, inclusive: 36
		// entries. If the current year is Y, the list runs Y, Y+1, … Y+35.
		for ( int i = currentYear; i <= currentYear + 35; i++) {
			yearNames.add(String.valueOf(i));
		}
		// Both adapters share the row layout and the text view id; showExpiryPicker chooses
		// between them by the picker title.
		monthAdapter = new ArrayAdapter<String>(this.appContext, R.layout.row_monthlist, R.id.monthTextView, monthNames);
		yearAdapter = new ArrayAdapter<String>(this.appContext, R.layout.row_monthlist, R.id.monthTextView, yearNames);
		session.trackScreen("Payment Details Screen");
		payNowButton = (Button)findViewById(R.id.paynowButton);
		debitPayNowButton = (Button)findViewById(R.id.debitpaynowButton);
		creditPayNowButton = (Button)findViewById(R.id.creditpaynowButton);
		netBankPayNowButton = (Button)findViewById(R.id.netbankpaynowButton);
		cashCardPayNowButton = (Button)findViewById(R.id.cashcardpaynowButton);
		walletPayNowButton = (Button)findViewById(R.id.walletpaynowButton);
		scrollView = ( ScrollView)findViewById(R.id.scrollLayout);
		downArrowImageView = (ImageView)findViewById(R.id.downarrowImageView);
		paymentDetailLayout = (LinearLayout)findViewById(R.id.paymentcompleteDetailLayout);
		sufficientWalletLayout = (RelativeLayout)findViewById(R.id.sufficientWalletLayout);
		sufficientWalletAmountTextView = (TextView)findViewById(R.id.sufficientWalletAmountTextView);
		walletTitleTextView = (TextView)findViewById(R.id.walletTitleTextView);
		walletAmountTextView = (TextView)findViewById(R.id.walletamountTextView);

		abhicashLayout= (RelativeLayout)findViewById(R.id.abhicashLayout);
		abhicashInfoPopupLayout= (RelativeLayout)findViewById(R.id.abhicashLayout_info_popup);
		abhicashInfoLayout= (RelativeLayout)findViewById(R.id.abhicashInfoLayout);
		abhicashCheckedLayout= (RelativeLayout)findViewById(R.id.abhicashCheckedLayout);
		abhicashCheckImageView = (ImageView)findViewById(R.id.useabhicashChechImageView);
		abhicashCheckNewImageView = (ImageView)findViewById(R.id.useabhicashChechImageView_new);
		abhicashAmountTextView = (TextView)findViewById(R.id.abhicashamountTextview);
		useAbhicashTextView = (TextView)findViewById(R.id.useabhicashTextView);
		useAbhicashExpandedTextView = (TextView)findViewById(R.id.useabhicashTextViewnew);
		abhicashAmountExpandedTextView = (TextView)findViewById(R.id.abhicashamountTextview_new);
		abhicashBalanceTitleTextView = (TextView)findViewById(R.id.abhicashbalanceTitleTextView);
		cashBalanceTextView = (TextView)findViewById(R.id.cash_balance_textview);
		yourAbhicashBalanceTextView = (TextView)findViewById(R.id.yourabhicashbalanceTitleTextView);


		walletDetailLayout = (LinearLayout)findViewById(R.id.walletdetailLayout);
		walletMainLayout = (LinearLayout)findViewById(R.id.walletmainLayout);

		netBankPopularLayout = (LinearLayout)findViewById(R.id.netbankPopularMainLayout);

		walletLayout = (LinearLayout)findViewById(R.id.walletLayout);
		walletExpandedLayout = (RelativeLayout)findViewById(R.id.wallet2Layout);

		creditDetailLayout = (LinearLayout)findViewById(R.id.creditdetailLayout);
		creditCardExpandedLayout = (RelativeLayout)findViewById(R.id.credit2Layout);
		creditLayout = (LinearLayout)findViewById(R.id.creditLayout);

		debitDetailLayout = (LinearLayout)findViewById(R.id.debitdetailLayout);
		debitCardExpandedLayout = (RelativeLayout)findViewById(R.id.debit2Layout);
		debitLayout = (LinearLayout)findViewById(R.id.debitLayout);

		selectBankTextView = (TextView)findViewById(R.id.selectBankTextView);
		netBankLayout = (LinearLayout)findViewById(R.id.netbankingLayout);
		netBankExpandedLayout = (RelativeLayout)findViewById(R.id.netbanking2Layout);
		netBankSelectLayout = (RelativeLayout)findViewById(R.id.selectnetbankingdLayout);
		netBankDetailLayout = (LinearLayout)findViewById(R.id.netbankingdetailLayout);

		cashCardLayout = (LinearLayout)findViewById(R.id.cashcardLayout);
		cashCard2Layout = (RelativeLayout)findViewById(R.id.cashcard2Layout);
		cashCardDetailLayout = (LinearLayout)findViewById(R.id.cashcarddetailLayout);
		cashCardMainLayout = (LinearLayout)findViewById(R.id.cashcardMainLayout);


		paymentTitleTextView = (TextView)findViewById(R.id.paymentTitleTextView);
		creditTextView = (TextView)findViewById(R.id.creditTextView);
		creditCardTypeTextView = (TextView)findViewById(R.id.creditcardtypeTextView);

		creditExpandedTextView = (TextView)findViewById(R.id.credit2TextView);
		creditCardTypeExpandedTextView = (TextView)findViewById(R.id.creditcardtype2TextView);

		debitExpandedTextView = (TextView)findViewById(R.id.debit2TextView);
		debitCardTypeExpandedTextView = (TextView)findViewById(R.id.debitcardtype2TextView);

		debitTextView = (TextView)findViewById(R.id.debitTextView);
		debitCardTypeTextView = (TextView)findViewById(R.id.debitcardtypeTextView);

		netBankingTextView = (TextView)findViewById(R.id.netbankingTextView);
		allMajorBankTextView = (TextView)findViewById(R.id.allmajorbankTextView);
		netBankingExpandedTextView = (TextView)findViewById(R.id.netbanking2TextView);
		allMajorBankExpandedTextView = (TextView)findViewById(R.id.allmajorbank2TextView);

		cashCardTextView = (TextView)findViewById(R.id.cashcardTextView);
		cashCardTypeTextView = (TextView)findViewById(R.id.cashcardTypeTextView);
		cashCardExpandedTextView = (TextView)findViewById(R.id.cashcard2TextView);
		cashCardTypeExpandedTextView = (TextView)findViewById(R.id.cashcardType2TextView);

		walletTitleTextView = (TextView)findViewById(R.id.walletTitleTextView);
		walletNameTextView = (TextView)findViewById(R.id.walletTextView);
		walletTitleExpandedTextView = (TextView)findViewById(R.id.walletTitle2TextView);
		walletNameExpandedTextView = (TextView)findViewById(R.id.wallet2TextView);

		walletArrowImageView = (ImageView)findViewById(R.id.walletarrowImageView);
		netArrowImageView = (ImageView)findViewById(R.id.netarrowImageView);
		cashArrowImageView = (ImageView)findViewById(R.id.casharrowImageView);
		debitArrowImageView = (ImageView)findViewById(R.id.debitarrowImageView);

		creditExpiryYearInput = (EditText)findViewById(R.id.creditexpiryyearEditText);
		creditCardNumberInput = (EditText)findViewById(R.id.creditcardnoEditText);
		creditCardNameInput = (EditText)findViewById(R.id.creditcardnameEditText);
		creditCvvInput =(EditText) findViewById(R.id.creditcvvEditText);
		creditExpiryMonthInput = (EditText)findViewById(R.id.creditexpirymonthEditText);

		creditCardNumberLayout = (TextInputLayout)findViewById(R.id.creditcardNoTextInputLayout);
		creditCardNameLayout = (TextInputLayout)findViewById(R.id.creditcardNameTextInputLayout);
		creditExpiryMonthLayout = (TextInputLayout)findViewById(R.id.creditexpiryMonthTextInputLayout);
		creditExpiryYearLayout = (TextInputLayout)findViewById(R.id.creditexpiryYearTextInputLayout);
		creditCvvLayout = (TextInputLayout)findViewById(R.id.creditcvvTextInputLayout);


		debitExpiryYearInput = (EditText)findViewById(R.id.debitexpiryyearEditText);
		debitCardNumberInput = (EditText)findViewById(R.id.debitcardnoEditText);
		debitCardNameInput = (EditText)findViewById(R.id.debitcardnameEditText);
		debitCvvInput =(EditText) findViewById(R.id.debitcvvEditText);
		debitExpiryMonthInput = (EditText)findViewById(R.id.debitexpirymonthEditText);

		debitCardNumberLayout = (TextInputLayout)findViewById(R.id.debitcardNoTextInputLayout);
		debitCardNameLayout = (TextInputLayout)findViewById(R.id.debitcardNameTextInputLayout);
		debitExpiryMonthLayout = (TextInputLayout)findViewById(R.id.debitexpiryMonthTextInputLayout);
		debitExpiryYearLayout = (TextInputLayout)findViewById(R.id.debitexpiryYearTextInputLayout);
		debitCvvLayout = (TextInputLayout)findViewById(R.id.debitcvvTextInputLayout);

		addMoneyFailureLayout = (RelativeLayout)findViewById(R.id.addMoneyFailureLayout);
		amountToBePaidLayout = (RelativeLayout)findViewById(R.id.amountToBePaidLayout);
		addMoneyFailureTextView = (TextView)findViewById(R.id.addMoneyFailureTextview);
		amountToBePaidTextView = (TextView)findViewById(R.id.amountToBePaidTextview_new);

        addMoneyFailureTextView.setTypeface(session.getLightTypeface());
        creditTextView.setTypeface(session.getLightTypeface());
        creditCardTypeTextView.setTypeface(session.getLightTypeface());

		// Prefixes the rupee string resource and shows two decimals, so an amount of "150" is
		// shown as the prefix followed by "150.00". A non-numeric amount would make parseFloat
		// throw here.
		amountToBePaidTextView.setText(getResources().getString(R.string.rupeestring) + String.format("%.2f", Float.parseFloat(amount)));

		// Fills the method subtitles with the names offered for each method, then registers the
		// one-shot layout listener that sizes and builds the tile grids.
		refreshPaymentLabels();

		// The expanded header and the collapsed row of a section both toggle the same flag. A tap
		// on an open section closes it, and a tap on a closed one opens it and closes every other
		// section. updatePaymentSections then applies the new state to all views.
		creditCardExpandedLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (creditSelected) {
					creditSelected = false;
				} else {
					creditSelected = true;
				}
				debitSelected = false;
				cashCardSelected = false;
				netBankSelected = false;
				walletSelected = false;
				updatePaymentSections();
			}
		});

		// Same toggle as the expanded header, so the credit section opens or closes from either
		// view.
		creditLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (creditSelected) {
					creditSelected = false;
				} else {
					creditSelected = true;
				}
				debitSelected = false;
				cashCardSelected = false;
				netBankSelected = false;
				walletSelected = false;
				updatePaymentSections();
			}
		});

		// Debit header: toggles debitSelected and clears the other four flags before redrawing.
		debitCardExpandedLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (debitSelected) {
					debitSelected = false;
				} else {
					debitSelected = true;
				}
				creditSelected = false;
				cashCardSelected = false;
				netBankSelected = false;
				walletSelected = false;
				updatePaymentSections();
			}
		});

		// Debit collapsed row: the same toggle as the debit header.
		debitLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (debitSelected) {
					debitSelected = false;
				} else {
					debitSelected = true;
				}
				creditSelected = false;
				cashCardSelected = false;
				netBankSelected = false;
				walletSelected = false;
				updatePaymentSections();
			}
		});

		// Net banking row: toggles netBankSelected and clears the other flags.
		// updatePaymentSections also clears selectedNetBank, so reopening starts with no bank
		// chosen.
		netBankLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (netBankSelected) {
					netBankSelected = false;
				} else {
					netBankSelected = true;
				}
				cashCardSelected = false;
				creditSelected = false;
				debitSelected = false;
				walletSelected = false;
				updatePaymentSections();
			}
		});

		// Net banking header: the same toggle as the net banking row.
		netBankExpandedLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (netBankSelected) {
					netBankSelected = false;
				} else {
					netBankSelected = true;
				}
				cashCardSelected = false;
				creditSelected = false;
				debitSelected = false;
				walletSelected = false;
				updatePaymentSections();
			}
		});

		// Cash card row: toggles cashCardSelected. updatePaymentSections rebuilds the cash card
		// tiles with none ticked.
		cashCardLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cashCardSelected) {
					cashCardSelected = false;
				} else {
					cashCardSelected = true;
				}
				creditSelected = false;
				debitSelected = false;
				netBankSelected = false;
				walletSelected = false;
				updatePaymentSections();
			}
		});
		// Cash card header: the same toggle as the cash card row.
		cashCard2Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cashCardSelected) {
					cashCardSelected = false;
				} else {
					cashCardSelected = true;
				}
				creditSelected = false;
				debitSelected = false;
				netBankSelected = false;
				walletSelected = false;
				updatePaymentSections();
			}
		});

		// Wallet row: toggles walletSelected and clears the other four flags before redrawing.
		walletLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (walletSelected) {
					walletSelected = false;
				} else {
					walletSelected = true;
				}
				cashCardSelected = false;
				netBankSelected = false;
				creditSelected = false;
				debitSelected = false;
				updatePaymentSections();
			}
		});

		// Wallet header: the same toggle as the wallet row.
		walletExpandedLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (walletSelected) {
					walletSelected = false;
				} else {
					walletSelected = true;
				}
				cashCardSelected = false;
				netBankSelected = false;
				creditSelected = false;
				debitSelected = false;
				updatePaymentSections();
			}
		});

		// Shows the detected card brand icon once enough digits are typed
		creditCardNumberInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Above 8 characters the brand icon is recomputed on every edit, and below 8 it is
				// removed. At exactly 8 neither branch runs, so the icon and error stay as they
				// were. Both branches clear the TextInputLayout error.
				if (s.length() > 8) {
					CardType type = CardType.fromCardNumber(s.toString());
					BitmapDrawable drawable = new BitmapDrawable(getResources(), type.getBitmap(appContext));
					creditCardNumberInput.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
					creditCardNumberLayout.setError(null);
				} else if (s.length() < 8) {
					creditCardNumberInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					creditCardNumberLayout.setError(null);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});

		// Mirrors the credit watcher, but runs in afterTextChanged; the thresholds are the same
		// and exactly 8 characters again leaves the icon unchanged.
		debitCardNumberInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 8) {
					CardType type = CardType.fromCardNumber(s.toString());
					BitmapDrawable drawable = new BitmapDrawable(getResources(), type.getBitmap(appContext));
					debitCardNumberInput.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
					debitCardNumberLayout.setError(null);
				} else if (s.length() < 8) {
					debitCardNumberInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					debitCardNumberLayout.setError(null);
				}
			}
		});


		// The credit and debit year fields open the same picker with the same title. The item
		// click handler in showExpiryPicker decides which field receives the choice from
		// creditSelected and debitSelected.
		creditExpiryYearInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					showExpiryPicker(getString(R.string.expiryyear));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		debitExpiryYearInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					showExpiryPicker(getString(R.string.expiryyear));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Month fields work like the year fields, but the expirymonth title makes the picker load
		// monthAdapter.
		creditExpiryMonthInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					showExpiryPicker(getString(R.string.expirymonth));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		debitExpiryMonthInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					showExpiryPicker(getString(R.string.expirymonth));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Opens the bank picker screen with request code 1009, passing a "TAG" string, the popular
		// list and the full bank list inside a bundle under "searchInfo". Nothing opens while
		// popularNetBanks is empty, and the chosen bank comes back in onActivityResult.
		netBankSelectLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle searchInfo = new Bundle();
				searchInfo.putString("TAG", "ABPaymentFragmentAddMoney");
				if (popularNetBanks!= null  && popularNetBanks.size() > 0)
				{
					if (popularNetBanks!= null  && popularNetBanks.size() > 0) {
						searchInfo.putSerializable("popularNetBanking", popularNetBanks);
					}
					if (netBankingBanks!= null  && netBankingBanks.size() > 0) {
						searchInfo.putSerializable("netbankinglist", netBankingBanks);
					}
					Intent intent = new Intent(ABPaymentFragmentAddMoney.this, ABRightNavigationFragment.class);
					intent.putExtra("searchInfo", searchInfo);
					startActivityForResult(intent, 1009);
				}
			}
		});

		// Pressing Done on the name field, the last field of the credit form, acts like tapping
		// the credit pay button; the listener reports the event as handled only for that action.
		creditCardNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					creditPayNowButton.performClick();
					handled = true;
				}
				return handled;
			}
		});

		// Same Done shortcut for the debit form, routed to the debit pay button.
		debitCardNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					debitPayNowButton.performClick();
					handled = true;
				}
				return handled;
			}
		});

		// Every section's pay button calls onPayClicked, which picks the payment path from the
		// open section rather than from the button that was pressed.
		creditPayNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPayClicked();
			}
		});


		// This button asks for confirmation first and calls onPayClicked only on OK. The
		// isFinishing guard avoids showing a dialog for an activity that is being closed, which
		// Android can reject with a window token error.
		payNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isFinishing()) {
					confirmDialog = new AlertDialog.Builder(ABPaymentFragmentAddMoney.this).create();
					confirmDialog.setMessage(session.createLightSpannable(getString(R.string.abhicah_payment_msg)));
					confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onPayClicked();
						}
					});
					confirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							confirmDialog.dismiss();
						}
					});
					confirmDialog.setCanceledOnTouchOutside(false);
					confirmDialog.show();
				}
			}
		});

		debitPayNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPayClicked();
			}
		});

		netBankPayNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPayClicked();
			}
		});
		cashCardPayNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPayClicked();
			}
		});

		walletPayNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPayClicked();
			}
		});


	}
	/**
	 * Rebinds the failure banner after each failed attempt. The final parameter is captured, so
	 * the dialog shows the message from the latest failure.
	 */
	private void setupFailureRetry(final String failureMessage) {
		addMoneyFailureLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFailureDialog(failureMessage);
			}
		});
	}

	/**
	 * Builds an untitled dialog from addmoney_failure_info and stores it in genericDialog, the
	 * same field the expiry picker uses, so onDestroy dismisses whichever of the two was created
	 * last.
	 */
	private void showFailureDialog(String failureMessage) {
		genericDialog = new Dialog(this);
		genericDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		genericDialog.setCancelable(true);
		genericDialog.setContentView(R.layout.addmoney_failure_info);

		// Copies the current window attributes and then changes only the size, so the dialog spans
		// the full width and wraps its height while keeping its other window settings.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = genericDialog.getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);

		ImageView infoImageView = (ImageView) genericDialog.findViewById(R.id.addMoneyFailure_infoImageview);
		TextView infoTextView = (TextView) genericDialog.findViewById(R.id.addMoneyFailure_infoTextview);
		// The second text view keeps its layout text; only its typeface is set here.
		TextView infoTextView2 = (TextView) genericDialog.findViewById(R.id.addMoneyFailure_infoTextview2);

		infoTextView.setTypeface(session.getLightTypeface());
		infoTextView2.setTypeface(session.getLightTypeface());

		infoTextView.setText(failureMessage);
		genericDialog.setCancelable(true);
		genericDialog.show();
	}

	/**
	 * Handles two results: the bank picker returns 1009, and the payment screen returns 10013. The
	 * switch tests resultCode, not requestCode, so a child screen must finish with one of these
	 * codes; any other result code, including a plain cancel, finishes this screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("TEST TAG", "Came to Activity Result");
		switch(resultCode) {
			// Applies the picked bank only while the net banking section is open. Otherwise the
			// section is collapsed and the label goes back to the prompt.
			case 1009:
				if (data != null && data.getExtras() != null) {
					resultBundle =  data.getBundleExtra("searchInfo");
					if (resultBundle != null)
					{
						if (netBankSelected)
						{
							netBankDetailLayout.setVisibility(View.VISIBLE);
							netArrowImageView.setImageResource(R.drawable.payment_downarrow);
							// Rebuilding the popular grid after storing the bank ticks its tile if
							// it is one of the popular banks, and that build also writes the bank
							// name into the label.
							selectedNetBank  = (ABPaymentCardType) resultBundle.getSerializable("selectedBank");
							if (selectedNetBank != null)
							{
								selectBankTextView.setText(selectedNetBank.getPayTypeName());
								populatePopularBanks();
							}

						} else {
							netBankDetailLayout.setVisibility(View.GONE);
							netArrowImageView.setImageResource(R.drawable.payment_uparrow);
							selectBankTextView.setText(getString(R.string.selectBank_prompt));
						}
					}
				}
				break;
			// A success message wins over a failure message. On success this screen passes the
			// message and amount back with result code 10011 and closes. On failure it swaps the
			// amount row for the failure banner, records the event, wires the banner to a detail
			// dialog and collapses the sections.
			case 10013:
				if (data!= null && data.getExtras() != null)
				{
					successMessage = data.getExtras().getString("Success_message");
					// The amount is replaced by whatever the payment screen returned, which may be
					// null; trackAddMoneyFailure handles that by reporting "NA".
					amount = data.getExtras().getString("amount");
					failureMessage = data.getExtras().getString("Failure_message");
					if (successMessage != null)
					{
						Intent intentExtra = new Intent();
						intentExtra.putExtra("Success_message", successMessage);
						intentExtra.putExtra("amount", amount);
						setResult(10011, intentExtra);
						finish();
					} else if (failureMessage != null) {
						addMoneyFailureTextView.setText(failureMessage);
						amountToBePaidLayout.setVisibility(View.GONE);
						addMoneyFailureLayout.setVisibility(View.VISIBLE);
						trackAddMoneyFailure();
						setupFailureRetry(failureMessage);
						resetPaymentViews();
					}
				}
				break;
			default:
				finish();
				break;
		}
	}
	/**
	 * Sends an event with AMOUNT (or "NA" when amount is null), SUCCESS "NO" and FAILURE "YES".
	 * The same map is serialized to JSON with Gson and passed to session.logEvent. Any exception
	 * is printed and ignored, so tracking never interrupts the failure display.
	 */
	public  void trackAddMoneyFailure()
	{
		try{
			Map<String,String> items = new HashMap<String, String>();
				if (amount!= null)
				{
					items.put("AMOUNT",amount);
				}
				else
				{
					items.put("AMOUNT","NA");
				}
				items.put("SUCCESS","NO");
				items.put("FAILURE","YES");
				session.tagEvent( "Add Money",items);
				com.google.gson.Gson gson = new com.google.gson.Gson();
				String jsonDebitPayload = gson.toJson(items);
				session.logEvent("Localytics",jsonDebitPayload);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Checks the flags in a fixed order: credit, debit, cash card, wallet, net banking. With no
	 * section open nothing happens. The mode strings passed on are "4" for cash card, "5" for
	 * wallet and "3" for net banking; the card validators pass "1" and "2" themselves.
	 */
	private void onPayClicked() {
		session.hideKeyboard(this);
		clearFieldErrors();
		if (creditSelected) {
			validateCreditCard();
		} else if (debitSelected) {
			validateDebitCard();
		} else if (cashCardSelected) {
			payWithCashCardOrWallet("4");
		} else if (walletSelected) {
			payWithCashCardOrWallet("5");
		} else if (netBankSelected) {
			payWithNetBanking("3");
		}
	}

	/**
	 * Clears the errors set directly on the ten EditTexts and drops their focus. Errors set on the
	 * TextInputLayouts are separate and are cleared in updatePaymentSections and the number
	 * watchers.
	 */
	private void clearFieldErrors() {
		creditCardNumberInput.setError(null);
		creditCardNumberInput.clearFocus();
		creditCardNameInput.setError(null);
		creditCardNameInput.clearFocus();
		creditCvvInput.setError(null);
		creditCvvInput.clearFocus();
		creditExpiryMonthInput.setError(null);
		creditExpiryMonthInput.clearFocus();
		creditExpiryYearInput.setError(null);
		creditExpiryYearInput.clearFocus();

		debitCardNumberInput.setError(null);
		debitCardNumberInput.clearFocus();
		debitCardNameInput.setError(null);
		debitCardNameInput.clearFocus();
		debitCvvInput.setError(null);
		debitCvvInput.clearFocus();
		debitExpiryMonthInput.setError(null);
		debitExpiryMonthInput.clearFocus();
		debitExpiryYearInput.setError(null);
		debitExpiryYearInput.clearFocus();
	}

	/**
	 * Works from the label text rather than from selectedNetBank alone. If the label still shows
	 * the prompt, the selection is dropped and an error dialog asks for a bank.
	 */
	private void payWithNetBanking(String category) {
		paymentMode = category;
		if (selectBankTextView.getText().toString().equalsIgnoreCase(getString(R.string.selectBank_prompt)))
		{
			selectedNetBank =null;
		}

		if (selectedNetBank != null)
		{
			if (selectedNetBank.getPayTypeName() != null)
			{
				// Looks up the code by comparing the label with every bank name, ignoring case; if
				// several names match, the last one wins. Popular tiles come from netBankingBanks,
				// so a tile choice always has a match.
				for (int i = 0; i < netBankingBanks.size(); i++) {
					if (selectBankTextView.getText().toString().equalsIgnoreCase(netBankingBanks.get(i).getPayTypeName()))
					{
						cardTypeCode = netBankingBanks.get(i).getCiti_PG_Code();
					}
				}
				// Net banking sends empty number, CVV, expiry and name fields; only the key, mode,
				// cardtype code and amount carry data. The key is empty when no user is logged in.
				paymentRequest = new ABPaymentRequestAddMoney();
				paymentRequest.setNumber("");
				paymentRequest.setCvv("");
				paymentRequest.setExpdate("");

				if (AppHelper.getInstance().getUser() != null) {
					paymentRequest.setKey(AppHelper.getInstance().getUser().getKey());
				} else {
					paymentRequest.setKey("");
				}
				paymentRequest.setName_on_card("");
				paymentRequest.setPayment_mode(this.paymentMode);
				paymentRequest.setCardtype(cardTypeCode);
				paymentRequest.setAmount(amount);
				showProgress();
				sendPaymentRequest();

			} else {
				showErrorDialog(getString(R.string.selectBank_prompt));
			}
		} else {
			showErrorDialog(getString(R.string.selectBank_prompt));
		}
	}

	/**
	 * paymentRequest must already be built, because the connection manager reads the field as it
	 * is now. Progress stays visible until onSuccess or onFailure hides it.
	 */
	private void sendPaymentRequest() {
		showProgress();
		ABConnectionManager.getInstance(this).makePaymentNew(paymentRequest, this);
	}

	/**
	 * Serves both cash cards and wallets because both grids store their tap in selectedWallet. The
	 * mode string passed in tells the two apart in the request.
	 */
	private void payWithCashCardOrWallet(String category) {
		paymentMode = category;
		if (selectedWallet != null) {
			if (selectedWallet.getPayTypeName() != null) {
				paymentRequest = new ABPaymentRequestAddMoney();
				paymentRequest.setNumber("");
				paymentRequest.setCvv("");
				paymentRequest.setExpdate("");

				if (AppHelper.getInstance().getUser() != null) {
					paymentRequest.setKey(AppHelper.getInstance().getUser().getKey());
				} else {
					paymentRequest.setKey("");
				}
				paymentRequest.setName_on_card("");
				paymentRequest.setPayment_mode(this.paymentMode);
				// The code comes straight from the tapped tile's entry; no name lookup is needed
				// here, unlike net banking.
				paymentRequest.setCardtype(selectedWallet.getCiti_PG_Code());
				paymentRequest.setAmount(amount);

				sendPaymentRequest();

			} else {
				// Without a valid selection the message is chosen by whichever of the two flags is
				// set; the flags are exclusive, so only one dialog appears.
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
	 * Stops at the first failing check and marks that field, so only one error shows at a time.
	 * The order is number present, length over 8, brand and code lookup, number validity, then
	 * (for non-Maestro cards) month, year, CVV, name and the CreditCard check. Only after every
	 * check passes does it submit with mode "2".
	 */
	private void validateDebitCard() {
		isMaestroCard = false;
		if (debitCardNumberInput.getText().toString().equalsIgnoreCase("")) {
			debitCardNumberInput.setError(getString(R.string.cardno_empty_validation));
			debitCardNumberInput.requestFocus();
			debitCardNumberInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			return;
		}
		else {
			debitCardNumberInput.setError(null);
			debitCardNumberInput.clearFocus();}

		// The number is stored before the length check, so cardNumber holds the current text even
		// when validation stops early.
		cardNumber = debitCardNumberInput.getText().toString();

		// Numbers of 1 to 8 characters fall to the final else and get the invalid-number error;
		// the empty case has already returned above.
		if (!debitCardNumberInput.getText().toString().equalsIgnoreCase("") && debitCardNumberInput.getText().toString().length() > 8)
		{
			CardType type = CardType.fromCardNumber(debitCardNumberInput.getText().toString());
			BitmapDrawable drawable = new BitmapDrawable(getResources(), type.getBitmap(appContext));
			debitCardNumberInput.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

			// An entry matches when its name contains the detected brand's cardName; with several
			// matches the last one's code is kept. With no match cardTypeCode keeps its earlier
			// value.
			for (int i = 0; i < debitCards.size(); i++) {
				if (debitCards.get(i).getPayTypeName().contains(type.cardName)) {
					cardTypeCode = debitCards.get(i).getCiti_PG_Code();
				}
			}

			// Maestro cards are submitted without expiry, CVV and name
			if (type == CardType.MAESTRO && cardTypeCode != null) {
				debitCardNumberInput.setError(null);
				debitCardNumberInput.clearFocus();
				isMaestroCard = true;
				cardHolderName = "";
				cvv = "";
				expiryYearShort = "";
				expiryMonth = "";
				cardHolderName = "";
			}

			// On the debit path the number validator runs for every card, Maestro included, and
			// before any expiry field is read.
			CardNumberValidator numberValidator = new CardNumberValidator(debitCardNumberInput.getText().toString());
			if (!numberValidator.isValid()) {
				debitCardNumberInput.requestFocus();
				debitCardNumberInput.setError(getString(R.string.cardno_validation));
				debitCardNumberInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				return;
			} else {
				debitCardNumberInput.setError(null);
				debitCardNumberInput.clearFocus();
			}

			// Maestro cards skip this whole block and go straight to submission with the blank
			// values set above.
			if (!isMaestroCard) {
				if (debitExpiryMonthInput.getText().toString().equalsIgnoreCase("")) {
					debitExpiryMonthInput.setError(getString(R.string.expiremonth_validation));
					return;
				}
				else {debitExpiryMonthInput.setError(null);}

				expiryMonth = debitExpiryMonthInput.getText().toString();

				if (debitExpiryYearInput.getText().toString().equalsIgnoreCase("")) {
					debitExpiryYearInput.setError(getString(R.string.expireyear_validation));
					return;
				}
				else {debitExpiryYearInput.setError(null);}

				if (debitCvvInput.getText().toString().equalsIgnoreCase("")) {
					debitCvvInput.requestFocus();
					debitCvvInput.setError(getString(R.string.cvv_validation));
					return;
				}

				// After the empty check, any CVV of 1 or 2 characters is rejected; the length is
				// the only check made on it here.
				if (debitCvvInput.getText().toString().length() < 3) {
					debitCvvInput.requestFocus();
					debitCvvInput.setError(getString(R.string.cvv_valid_validation));
					return;
				} else {
					debitCvvInput.setError(null);
					debitCvvInput.clearFocus();
				}

				cvv = debitCvvInput.getText().toString();

				if (debitCardNameInput.getText().toString().equalsIgnoreCase("")) {
					debitCardNameInput.requestFocus();
					debitCardNameInput.setError(getString(R.string.cardname_validation));
					return;
				} else {
					debitCardNameInput.setError(null);
					debitCardNameInput.clearFocus();
				}

				cardHolderName = debitCardNameInput.getText().toString();

				// Convert the four-digit expiry year to two digits
				expiryDateFormat = new SimpleDateFormat("yyyy", Locale.US);
				// Parsing with "yyyy" sets the calendar to the start of that year, and formatting
				// with "yy" keeps the last two digits: "2027" becomes "27". If parsing fails, the
				// exception is printed and expiryYearShort keeps its previous value.
				try {
					calendar.setTime(expiryDateFormat.parse(debitExpiryYearInput.getText().toString()));
					expiryDateFormat = new SimpleDateFormat("yy", Locale.US);
					expiryDateFormat.parse(expiryDateFormat.format(calendar.getTime()));
					expiryYearShort = expiryDateFormat.format(calendar.getTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// Any exception while building or checking the CreditCard, such as a non-numeric
				// month or year, is printed and not rethrown, so the method then continues to
				// submission. Only an explicit isValid false stops it, with the error shown on the
				// year field.
				try {
					CreditCard creditCard = new CreditCard(debitCardNumberInput.getText().toString(), Integer.parseInt(expiryMonth),
							Integer.parseInt(debitExpiryYearInput.getText().toString()), debitCvvInput.getText().toString(), "");
					if (!creditCard.isValid()) {
						debitExpiryYearInput.setError(getString(R.string.expireyear_valid_validation));
						return;
					} else {
						debitExpiryYearInput.setError(null);
					}
				}
				catch(Exception E)
				{
					E.printStackTrace();
				}

			}
			// Clears every field error before sending, so no stale marker stays visible while the
			// request is in flight.
			clearFieldErrors();
			submitCardPayment("2");
		}
		else
		{
			debitCardNumberInput.setError(getString(R.string.cardno_validation));
			debitCardNumberInput.requestFocus();
			debitCardNumberInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}

	/**
	 * Follows the same steps as validateDebitCard, except that the number validator runs only for
	 * non-Maestro cards, after the name and year have been read. A Maestro credit number is
	 * therefore sent without that check. Success submits with mode "1".
	 */
	private void validateCreditCard() {
		isMaestroCard = false;
		if (creditCardNumberInput.getText().toString().equalsIgnoreCase("")) {
			creditCardNumberInput.setError(getString(R.string.cardno_empty_validation));
			creditCardNumberInput.requestFocus();
			creditCardNumberInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			return;
		}

		cardNumber = creditCardNumberInput.getText().toString();

		if (!creditCardNumberInput.getText().toString().equalsIgnoreCase("")  && creditCardNumberInput.getText().toString().length() > 8)
		{
			CardType type = CardType.fromCardNumber(creditCardNumberInput.getText().toString());
			BitmapDrawable drawable = new BitmapDrawable(getResources(), type.getBitmap(appContext));
			creditCardNumberInput.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

			// Same brand lookup as the debit path but over creditCards: entries whose name
			// contains cardName, with the last match kept.
			for (int i = 0; i < creditCards.size(); i++) {
				if (creditCards.get(i).getPayTypeName().contains(type.cardName)) {
					cardTypeCode = creditCards.get(i).getCiti_PG_Code();
				}
			}

			// Maestro cards are submitted without expiry, CVV and name
			if (type == CardType.MAESTRO && cardTypeCode != null) {
				creditCardNumberInput.setError(null);
				creditCardNumberInput.clearFocus();
				isMaestroCard = true;
				cardHolderName = "";
				cvv = "";
				expiryYearShort = "";
				expiryMonth = "";
				cardHolderName = "";
			}

			if (!isMaestroCard) {
				if (creditExpiryMonthInput.getText().toString().equalsIgnoreCase("")) {
					creditExpiryMonthInput.setError(getString(R.string.expiremonth_validation));
					return;
				}
				else {creditExpiryMonthInput.setError(null);}

				expiryMonth = creditExpiryMonthInput.getText().toString();

				if (creditExpiryYearInput.getText().toString().equalsIgnoreCase("")) {
					creditExpiryYearInput.setError(getString(R.string.expireyear_validation));
					return;
				}
				else {creditExpiryYearInput.setError(null);}

				if (creditCvvInput.getText().toString().equalsIgnoreCase("")) {
					creditCvvInput.requestFocus();
					creditCvvInput.setError(getString(R.string.cvv_validation));
					return;
				}

				if (creditCvvInput.getText().toString().length() < 3) {
					creditCvvInput.requestFocus();
					creditCvvInput.setError(getString(R.string.cvv_valid_validation));
					return;
				} else {
					creditCvvInput.setError(null);
					creditCvvInput.clearFocus();
				}

				cvv = creditCvvInput.getText().toString();

				if (creditCardNameInput.getText().toString().equalsIgnoreCase("")) {
					creditCardNameInput.requestFocus();
					creditCardNameInput.setError(getString(R.string.cardname_validation));
					return;
				} else {
					creditCardNameInput.setError(null);
					creditCardNameInput.clearFocus();
				}

				cardHolderName = creditCardNameInput.getText().toString();

				// Convert the four-digit expiry year to two digits
				expiryDateFormat = new SimpleDateFormat("yyyy", Locale.US);
				try {
					calendar.setTime(expiryDateFormat.parse(creditExpiryYearInput.getText().toString()));
					expiryDateFormat = new SimpleDateFormat("yy", Locale.US);
					expiryDateFormat.parse(expiryDateFormat.format(calendar.getTime()));
					expiryYearShort = expiryDateFormat.format(calendar.getTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// Here the number check comes after the empty-field checks, so a blank month,
				// year, CVV or name is reported before an invalid number.
				CardNumberValidator numberValidator = new CardNumberValidator(creditCardNumberInput.getText().toString());
				if (!numberValidator.isValid()) {
					creditCardNumberInput.setError(getString(R.string.cardno_validation));
					creditCardNumberInput.requestFocus();
					creditCardNumberInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					return;
				} else {
					creditCardNumberInput.clearFocus();
					creditCardNumberInput.setError(null);
				}

				// Unlike the debit path, this construction is not inside a try block; exceptions
				// from it propagate to the caller. A false isValid puts the error on the year
				// field.
				CreditCard creditCard = new CreditCard(creditCardNumberInput.getText().toString(), Integer.parseInt(expiryMonth),
						Integer.parseInt(creditExpiryYearInput.getText().toString()), creditCvvInput.getText().toString(), "");

				if (!creditCard.isValid()) {
					creditExpiryYearInput.setError(getString(R.string.expireyear_valid_validation));
					return;
				} else {
					creditExpiryYearInput.setError(null);
				}
			}
			clearFieldErrors();
			submitCardPayment("1");
		}
		else
		{
			creditCardNumberInput.setError(getString(R.string.cardno_validation));
			creditCardNumberInput.requestFocus();
			creditCardNumberInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}

	/**
	 * Builds the card request from the fields left by validation. cardNumber, cvv, expiryMonth,
	 * expiryYearShort, cardHolderName and cardTypeCode must all be set for this attempt before the
	 * call.
	 */
	private void submitCardPayment(String category) {
		paymentMode = category;

		paymentRequest = new ABPaymentRequestAddMoney();
		paymentRequest.setNumber(cardNumber);
		paymentRequest.setCvv(cvv);
		// The expiry is month then two-digit year with no separator: month "05" and year "2027"
		// give "0527". For Maestro both parts are empty, so expdate is "".
		paymentRequest.setExpdate(expiryMonth + expiryYearShort);
		if (session.getUser() != null) {
			paymentRequest.setKey(AppHelper.getInstance().getUser().getKey());
		} else {
			paymentRequest.setKey("");
		}
		paymentRequest.setPayment_mode(paymentMode);
		paymentRequest.setAmount(amount);
		paymentRequest.setName_on_card(cardHolderName);

		paymentRequest.setCardtype(cardTypeCode);
		sendPaymentRequest();
	}

	/**
	 * Builds a fresh list dialog each time and loads monthAdapter or yearAdapter according to the
	 * tag, which also becomes the title. The tag must equal one of the two string resources
	 * exactly, ignoring case; any other tag leaves the list without an adapter.
	 */
	private void showExpiryPicker(String pickerTag) {
		if (!isFinishing()) {
			expiryPickerTarget = pickerTag;
			genericDialog = new Dialog(this);
			genericDialog.setContentView(R.layout.popup_list);
			genericDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

			titleTextView = (TextView) genericDialog.findViewById(R.id.titleTextView);
			popupListView = (ListView) genericDialog.findViewById(R.id.lv);

			if (genericDialog.isShowing()) {
				genericDialog.dismiss();
			}

			if (expiryPickerTarget.equalsIgnoreCase(getString(R.string.expirymonth))) {
				popupListView.setAdapter(monthAdapter);
			} else if (expiryPickerTarget.equalsIgnoreCase(getString(R.string.expiryyear))) {
				popupListView.setAdapter(yearAdapter);
			}

			titleTextView.setText(expiryPickerTarget);
			genericDialog.setCancelable(true);
			genericDialog.show();

			// The chosen string goes to the month or year field of whichever card section is open.
			// If neither flag is set the choice is dropped, and the dialog is dismissed in either
			// case.
			popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String item = (String) parent.getItemAtPosition(position);
					if (expiryPickerTarget.equalsIgnoreCase(getString(R.string.expirymonth))) {
						if (creditSelected) {
							creditExpiryMonthInput.setText(item);
						} if (debitSelected){
							debitExpiryMonthInput.setText(item);
						}
					} else if (expiryPickerTarget.equalsIgnoreCase(getString(R.string.expiryyear))) {
						if (creditSelected) {
							creditExpiryYearInput.setText(item);
						} if (debitSelected){
							debitExpiryYearInput.setText(item);
						}
					}
					genericDialog.dismiss();
				}
			});
		}
	}

	/**
	 * Applies the five selection flags to the views. Every call also clears both stored
	 * selections, rebuilds the three tile grids and clears field errors, so any section switch
	 * starts without a chosen bank, wallet or cash card.
	 */
	private void updatePaymentSections() {
		session.hideKeyboard(this);
		selectedWallet = null;
		selectedNetBank = null;
		// These rebuilds run after both selections are cleared, so every tile is drawn unticked.
		// With cardWidth and cardHeight still 0 before the first layout pass, the tiles would have
		// zero size.
		populateWallets();
		populateCashCards();
		populatePopularBanks();
		clearFieldErrors();
		// An open card section shows its expanded header and detail form. A closed one shows the
		// collapsed row and has its inputs and layout errors wiped, so details typed in a closed
		// section are discarded.
		if (creditSelected) {
			creditLayout.setVisibility(View.GONE);
			creditCardExpandedLayout.setVisibility(View.VISIBLE);
			creditDetailLayout.setVisibility(View.VISIBLE);
		} else {
			creditLayout.setVisibility(View.VISIBLE);
			creditCardExpandedLayout.setVisibility(View.GONE);
			creditDetailLayout.setVisibility(View.GONE);
			// Clearing the number field fires its watcher with length 0, which also removes the
			// brand icon.
			creditExpiryYearInput.setText("");
			creditCardNumberInput.setText("");
			creditCardNameInput.setText("");
			creditCvvInput.setText("");
			creditExpiryMonthInput.setText("");
			creditCardNumberLayout.setError(null);
			creditCardNameLayout.setError(null);
			creditCvvLayout.setError(null);
			creditExpiryMonthLayout.setError(null);
			creditExpiryYearLayout.setError(null);
		}

		if (debitSelected) {
			debitDetailLayout.setVisibility(View.VISIBLE);
			debitCardExpandedLayout.setVisibility(View.VISIBLE);
			debitLayout.setVisibility(View.GONE);
		} else {
			debitDetailLayout.setVisibility(View.GONE);
			debitCardExpandedLayout.setVisibility(View.GONE);
			debitLayout.setVisibility(View.VISIBLE);
			debitExpiryYearInput.setText("");
			debitCardNumberInput.setText("");
			debitCardNameInput.setText("");
			debitCvvInput.setText("");
			debitExpiryMonthInput.setText("");
			debitCardNumberLayout.setError(null);
			debitCardNameLayout.setError(null);
			debitCvvLayout.setError(null);
			debitExpiryMonthLayout.setError(null);
			debitExpiryYearLayout.setError(null);
		}

		// selectedNetBank was cleared at the top of this method, so the label-setting branch finds
		// it null here and the label keeps its current text.
		if (netBankSelected) {
			netBankDetailLayout.setVisibility(View.VISIBLE);
			netBankExpandedLayout.setVisibility(View.VISIBLE);
			netBankLayout.setVisibility(View.GONE);
			if (selectedNetBank!= null)
			{
				selectBankTextView.setText(selectedNetBank.getPayTypeName());
			}
		} else {
			netBankDetailLayout.setVisibility(View.GONE);
			netBankExpandedLayout.setVisibility(View.GONE);
			netBankLayout.setVisibility(View.VISIBLE);
			selectBankTextView.setText(getString(R.string.selectBank_prompt));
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
			walletDetailLayout.setVisibility(View.VISIBLE);
			walletExpandedLayout.setVisibility(View.VISIBLE);
			walletLayout.setVisibility(View.GONE);
		} else {
			walletDetailLayout.setVisibility(View.GONE);
			walletExpandedLayout.setVisibility(View.GONE);
			walletLayout.setVisibility(View.VISIBLE);
		}
	}

	private TextView creditCardTypeTextView;
	/**
	 * The toolbar's up arrow hides the keyboard and goes back. The item is then still passed on to
	 * the superclass, whose return value is used.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			session.hideKeyboard(this);
			super.onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Hides the soft keyboard before the normal back handling so it does not stay up over the
	 * previous screen.
	 */
	@Override
	public void onBackPressed() {
		session.hideKeyboard(this);
		super.onBackPressed();
	}

	/**
	 * Writes a comma-separated, duplicate-free list of names for each method into both its
	 * collapsed and expanded subtitle. A null or empty list leaves its builder empty, giving an
	 * empty subtitle. The last step registers the layout listener that builds the grids.
	 */
	void refreshPaymentLabels() {
		cashCardNames = new StringBuilder();
		walletNames = new StringBuilder();
		creditCardNames = new StringBuilder();
		debitCardNames = new StringBuilder();
		if (cashCards!=null ) {
			if (cashCards.size() > 0) {
				cashCardNames = new StringBuilder();
				// A name already seen at a lower index is skipped. When the skipped entry is the
				// last one, the previous name's ", " stays at the end, which the trim below
				// removes: names A, B, A build "A, B, " and then show as "A, B".
				for ( int i= 0; i < cashCards.size(); i++) {
					if (!isRepeatedName(cashCards, i)) {
						cashCardNames.append(cashCards.get(i).getPayTypeName());
						if (i != (cashCards.size() - 1)) {
							cashCardNames.append(", ");
						}
					}
				}
			}
		}

		if (wallets!=null ) {
			if (wallets.size() > 0) {
				walletNames = new StringBuilder();
				for ( int i= 0; i < wallets.size(); i++) {
					if (!isRepeatedName(wallets, i)) {
						walletNames.append(wallets.get(i).getPayTypeName());
						if (i != (wallets.size() - 1)) {
							walletNames.append(", ");
						}
					}
				}
			}
		}

		if (creditCards!=null)
		{
			if (creditCards.size() > 0)
			{
				creditCardNames = new StringBuilder();
				for (int i = 0; i< creditCards.size(); i++)
				{
					if (!isRepeatedName(creditCards, i)) {
						creditCardNames.append(creditCards.get(i).getPayTypeName());
						if (i != (creditCards.size()-1)) {
							creditCardNames.append(", ");
						}
					}
				}
			}
		}
		if (debitCards!=null)
		{
			if (debitCards.size() > 0)
			{
				debitCardNames = new StringBuilder();
				for (int i = 0; i< debitCards.size(); i++)
				{
					if (!isRepeatedName(debitCards, i)) {
						debitCardNames.append(debitCards.get(i).getPayTypeName());
						if (i != (debitCards.size()-1)) {
							debitCardNames.append(", ");
						}
					}
				}
			}
		}

		// Removes a single trailing ", " left by a skipped final duplicate. The empty case already
		// yields "", so the else branch changes nothing.
		String cashCardNamesString = cashCardNames.toString();
		if (cashCardNamesString.length() > 0) {
			if (cashCardNamesString.endsWith(", ")) {
				cashCardNamesString = cashCardNamesString.substring(0, (cashCardNamesString.length() - 2));
			}
		}
		else
		{
			cashCardNamesString ="";
		}
		cashCardTypeTextView.setText(cashCardNamesString);
		cashCardTypeExpandedTextView.setText(cashCardNamesString);

		String walletNameString = walletNames.toString();
		if (walletNameString.length() > 0) {
			if (walletNameString.endsWith(", ")) {
				walletNameString = walletNameString.substring(0, (walletNameString.length() - 2));
			}
		}
		else
		{
			walletNameString ="";
		}
		walletNameTextView.setText(walletNameString);
		walletNameExpandedTextView.setText(walletNameString);

		String creditCardNamesString = creditCardNames.toString();
		if (creditCardNamesString.length() > 0) {
			if (creditCardNamesString.endsWith(", ")) {
				creditCardNamesString = creditCardNamesString.substring(0, (creditCardNamesString.length() - 2));
			}
		}
		else
		{
			creditCardNamesString ="";
		}
		creditCardTypeTextView.setText(creditCardNamesString);
		creditCardTypeExpandedTextView.setText(creditCardNamesString);

		String debitCardNamesString = debitCardNames.toString();
		if (debitCardNamesString.length() > 0) {
			if (debitCardNamesString.endsWith(", ")) {
				debitCardNamesString = debitCardNamesString.substring(0, (debitCardNamesString.length() - 2));
			}
		}
		else
		{
			debitCardNamesString ="";
		}
		debitCardTypeTextView.setText(debitCardNamesString);
		debitCardTypeExpandedTextView.setText(debitCardNamesString);
		setupLayoutListener();
	}

	/**
	 * Returns true when any entry before index has exactly the same name. The comparison is
	 * case-sensitive, unlike the name matching elsewhere: for names X, Y, X it is true at index 2
	 * and false at indexes 0 and 1. Each call scans up to index entries, so a full label pass is
	 * quadratic in list size.
	 */
	static boolean isRepeatedName(ArrayList<ABPaymentCardType> list, int index) {
		for (int j = 0; j < index; j++) {
			if (list.get(j).getPayTypeName().equals(list.get(index).getPayTypeName())) {
				return true;
			}
		}
		return false;
	}

	// Sizes the option cards from the wallet row width and screen height once laid out
	private void setupLayoutListener() {
		// The listener removes itself on the first layout pass, so the sizing and the grid builds
		// run once per registration; the wallet row has a measured size only at that point.
		walletLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				walletLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				measuredWidth = walletLayout.getMeasuredWidth();
				measuredHeight = walletLayout.getMeasuredHeight();

				// Splits the wallet row width into three tiles and subtracts 35 pixels for margins
				// and padding: a 1080-pixel row gives 360 and then 325.
				cardWidth = measuredWidth / 3;
				cardWidth = cardWidth - 35;

				try {
					DisplayMetrics displaymetrics = new DisplayMetrics();
					if ( displaymetrics != null) {
						getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);}
					int deviceHeight= displaymetrics.heightPixels;
					int deviceWidth  =displaymetrics.widthPixels - 10;
					// Tile height is 10.416666% of the screen height less 10 pixels: a 1920-pixel
					// screen gives about 200 and then 190.
					cardHeight = deviceHeight * 10.416666f / 100;
					cardHeight = (cardHeight - 10);

					// Builds the grids only after both sizes are known, so these tiles get real
					// dimensions. Any exception during this work is printed and swallowed.
					populateCashCards();
					populateWallets();
					populatePopularBanks();
				}
				catch (Exception E)
				{
					E.printStackTrace();
				}
			}
		});
	}


	/**
	 * Recomputes popularNetBanks from netBankingBanks by matching six name resources, ignoring
	 * case, then lays the matches out in rows of columnsPerRow tiles inside netBankPopularLayout.
	 * It keeps selectedNetBank, so a stored choice shows as the ticked tile and is written into
	 * the label.
	 */
	private void populatePopularBanks() {
		cardIndex = 0;

		// With an empty netBankingBanks the popular list is not rebuilt and keeps its previous
		// contents.
		if (netBankingBanks.size() > 0) {
			popularNetBanks = new ArrayList<ABPaymentCardType>();
			for (int i = 0; i < netBankingBanks.size(); i++) {
				if (netBankingBanks.get(i).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_axis)) ||
						netBankingBanks.get(i).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_hdfc)) ||
						netBankingBanks.get(i).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_icici)) ||
						netBankingBanks.get(i).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_kotak)) ||
						netBankingBanks.get(i).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_sbi)) ||
						netBankingBanks.get(i).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_citi))) {
					popularNetBanks.add(netBankingBanks.get(i));
				}
			}
		}

		if (popularNetBanks.size() > 0)
		{
			netBankPopularLayout.removeAllViews();
			// Rounds up so a partial row still gets a row: 4 popular banks with 3 columns give
			// ceil(1.33) = 2 rows and 6 tile slots, 2 of which become invisible fillers.
			rowCount = (int)Math.ceil((float)popularNetBanks.size()/columnsPerRow);

			LinearLayout[] popularRows = new LinearLayout[rowCount];
			// The tile array covers every slot, including fillers, while the inner layout and
			// image arrays are sized to the bank count; they are used only when cardIndex is below
			// that count.
			CardView[] order_box_layout1 = new CardView[rowCount*columnsPerRow];
			LinearLayout[] orderBoxInside_LinearLayout = new LinearLayout[popularNetBanks.size()];
			ImageView[] walletImage = new ImageView[popularNetBanks.size()];
			ImageView[] walletLogo = new ImageView[popularNetBanks.size()];

			for ( int row = 0; row < rowCount; row++)
			{
				popularRows[row] = new LinearLayout(getApplicationContext());
				LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				rowLayoutParams.setMargins(0, 10, 0, 0);
				popularRows[row].setOrientation(LinearLayout.HORIZONTAL);
				popularRows[row].setLayoutParams(rowLayoutParams);

				for (int columns = 0; columns < columnsPerRow; columns++)
				{
					order_box_layout1[cardIndex] = new CardView(getApplicationContext());
					LinearLayout.LayoutParams cardViewParams = new LinearLayout.LayoutParams((int) (cardWidth), (int) (cardHeight));
					// The last column has no right margin, so a full row takes three tile widths
					// plus five 5-pixel side margins.
					if (columns == columnsPerRow-1)
					{
						cardViewParams.setMargins(5, 5, 0, 5);
					}
					else
					{
						cardViewParams.setMargins(5, 5, 5, 5);
					}

					order_box_layout1[cardIndex].setLayoutParams(cardViewParams);
					order_box_layout1[cardIndex].setRadius(2);
					order_box_layout1[cardIndex].setContentPadding(10, 10, 10, 10);
					order_box_layout1[cardIndex].setCardBackgroundColor(ContextCompat.getColor(this, R.color.white));

					if (cardIndex < popularNetBanks.size()) {
						orderBoxInside_LinearLayout[cardIndex] = new LinearLayout(getApplicationContext());
						orderBoxInside_LinearLayout[cardIndex].setLayoutParams(
								new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
						orderBoxInside_LinearLayout[cardIndex].setOrientation(LinearLayout.HORIZONTAL);
						orderBoxInside_LinearLayout[cardIndex].setVerticalGravity(Gravity.CENTER_VERTICAL);

						// The checkbox and logo share the tile's inner width 0.2 to 0.8 by weight:
						// a 325-pixel tile with 10 pixels of padding on each side leaves 305, so
						// about 61 for the checkbox and 244 for the logo.
						walletImage[cardIndex] = new ImageView(getApplicationContext());
						LinearLayout.LayoutParams walletImageParams =
								new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.2f);
						walletImage[cardIndex].setLayoutParams(walletImageParams);

						// With a stored bank, only the tile whose name matches it, ignoring case,
						// is ticked, and its name is copied into the bank label.
						if (selectedNetBank == null) {
							walletImage[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkbox));
						} else {
							if (selectedNetBank.getPayTypeName().equalsIgnoreCase(popularNetBanks.get(cardIndex).getPayTypeName())) {
								walletImage[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkboxselected));
								selectBankTextView.setText(popularNetBanks.get(cardIndex).getPayTypeName());
							} else {
								walletImage[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkbox));
							}
						}
						// Each tile's checkbox carries its bank entry as a tag; the tap handler
						// reads these tags back to find and tick the chosen bank.
						walletImage[cardIndex].setTag(popularNetBanks.get(cardIndex));

						walletLogo[cardIndex] = new ImageView(getApplicationContext());

						if (popularNetBanks.get(cardIndex).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_axis))) {
							walletLogo[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_axisbank));

						} else if (popularNetBanks.get(cardIndex).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_hdfc))) {
							walletLogo[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_hdfc));

						} else if (popularNetBanks.get(cardIndex).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_icici))) {
							walletLogo[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_icici));

						} else if (popularNetBanks.get(cardIndex).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_kotak))) {
							walletLogo[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_kotak));

						} else if (popularNetBanks.get(cardIndex).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_sbi))) {
							walletLogo[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sbicard));

						} else if (popularNetBanks.get(cardIndex).getPayTypeName().equalsIgnoreCase(getString(R.string.popular_citi))) {
							walletLogo[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_citibank));
						}

						walletLogo[cardIndex].setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.8f));
						int paddingPx = 5;
						walletLogo[cardIndex].setPadding(paddingPx, 0, 0, 0);

						walletLogo[cardIndex].setTag(popularNetBanks.get(cardIndex));
						order_box_layout1[cardIndex].setTag(popularNetBanks.get(cardIndex));

						orderBoxInside_LinearLayout[cardIndex].addView(walletImage[cardIndex]);
						orderBoxInside_LinearLayout[cardIndex].addView(walletLogo[cardIndex]);

						order_box_layout1[cardIndex].addView(orderBoxInside_LinearLayout[cardIndex]);

						popularRows[row].setId(row);
						popularRows[row].addView(order_box_layout1[cardIndex]);

						// A tap walks every tile in every row of the grid, ticks the one whose tag
						// name matches the tapped tile and unticks the rest, storing the match in
						// selectedNetBank and its name in the label.
						order_box_layout1[cardIndex].setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ABPaymentCardType orderBoxWallet = (ABPaymentCardType) v.getTag();
								// The tapped CardView's parent is its row, and the row's parent is
								// the whole grid, so the loops visit every tile across all rows.
								LinearLayout box_item_detail = (LinearLayout) ((LinearLayout) ((ViewGroup) v).getParent()).getParent();

								for (int i = 0; i < box_item_detail.getChildCount(); i++) {
									LinearLayout row = (LinearLayout) box_item_detail.getChildAt(i);
									for (int j = 0; j < row.getChildCount(); j++) {
										LinearLayout childWallet = (LinearLayout) ((CardView) row.getChildAt(j)).getChildAt(0);
										// Filler tiles have no child view, so getChildAt(0)
										// returns null for them and they are skipped.
										if (childWallet != null) {
											ImageView walletImage_array = (ImageView) childWallet.getChildAt(0);
											ABPaymentCardType child_olpw = (ABPaymentCardType) walletImage_array.getTag();
											if (orderBoxWallet.getPayTypeName().equalsIgnoreCase(child_olpw.getPayTypeName())) {
												selectBankTextView.setText(child_olpw.getPayTypeName());
											}
											if (orderBoxWallet.getPayTypeName().equalsIgnoreCase(child_olpw.getPayTypeName())) {
												selectedNetBank = child_olpw;
												walletImage_array.setImageDrawable(ContextCompat.getDrawable(ABPaymentFragmentAddMoney.this, R.drawable.ic_checkboxselected));
											} else {
												walletImage_array.setImageDrawable(ContextCompat.getDrawable(ABPaymentFragmentAddMoney.this, R.drawable.ic_checkbox));
											}
										}
									}
								}
							}
						});
						// The cursor advances only for real tiles; once it reaches the list size,
						// the remaining slots of the last row become fillers.
						cardIndex++;
					} else if (cardIndex >= popularNetBanks.size()) {
						popularRows[row].addView(order_box_layout1[cardIndex]);
						order_box_layout1[cardIndex].setVisibility(View.INVISIBLE);
					}
				}
				netBankPopularLayout.addView(popularRows[row]);
			}
		}
	}

	/**
	 * Rebuilds the wallet grid with the same layout scheme as the popular bank grid, but loads
	 * each logo from its URL. It first clears selectedWallet, which the cash card grid also uses,
	 * so every wallet tile starts unticked.
	 */
	private void populateWallets() {
		selectedWallet = null;
		cardIndex = 0;

		if (wallets.size() > 0)
		{
			walletMainLayout.removeAllViews();

			rowCount = (int)Math.ceil((float)wallets.size()/columnsPerRow);

			LinearLayout[] walletRows = new LinearLayout[rowCount];
			CardView[] order_box_layout1 = new CardView[rowCount*columnsPerRow];
			LinearLayout[] orderBoxInside_LinearLayout = new LinearLayout[wallets.size()];
			ImageView[] walletImage = new ImageView[wallets.size()];
			ImageView[] walletLogo = new ImageView[wallets.size()];

			for ( int row = 0; row < rowCount; row++)
			{
				walletRows[row] = new LinearLayout(getApplicationContext());
				LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				rowLayoutParams.setMargins(0, 10, 0, 0);
				walletRows[row].setOrientation(LinearLayout.HORIZONTAL);
				walletRows[row].setLayoutParams(rowLayoutParams);

				for (int columns = 0; columns < columnsPerRow; columns++)
				{
					order_box_layout1[cardIndex] = new CardView(getApplicationContext());
					LinearLayout.LayoutParams cardViewParams = new LinearLayout.LayoutParams((int) (cardWidth), (int) (cardHeight));
					if (columns == columnsPerRow-1)
					{
						cardViewParams.setMargins(5, 5, 0, 5);
					}
					else
					{
						cardViewParams.setMargins(5, 5, 5, 5);
					}

					order_box_layout1[cardIndex].setLayoutParams(cardViewParams);
					order_box_layout1[cardIndex].setRadius(2);
					order_box_layout1[cardIndex].setContentPadding(10, 10, 10, 10);
					order_box_layout1[cardIndex].setCardBackgroundColor(ContextCompat.getColor(this, R.color.white));

					if (cardIndex < wallets.size()) {
						orderBoxInside_LinearLayout[cardIndex] = new LinearLayout(getApplicationContext());
						orderBoxInside_LinearLayout[cardIndex].setLayoutParams(
								new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
						orderBoxInside_LinearLayout[cardIndex].setOrientation(LinearLayout.HORIZONTAL);
						orderBoxInside_LinearLayout[cardIndex].setVerticalGravity(Gravity.CENTER_VERTICAL);

						walletImage[cardIndex] = new ImageView(getApplicationContext());
						LinearLayout.LayoutParams walletImageParams =
								new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.2f);
						walletImage[cardIndex].setLayoutParams(walletImageParams);

						if (selectedWallet == null) {
							walletImage[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkbox));
						} else {
							if (selectedWallet.getPayTypeName().equalsIgnoreCase(wallets.get(cardIndex).getPayTypeName())) {
								walletImage[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkboxselected));
							} else {
								walletImage[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkbox));
							}
						}
						walletImage[cardIndex].setTag(wallets.get(cardIndex));

						walletLogo[cardIndex] = new ImageView(getApplicationContext());
						// A logo is requested only for a non-empty URL; Picasso shows the progress
						// placeholder until the image arrives. Entries without a URL keep an empty
						// logo area.
						if (wallets.get(cardIndex).getPayTypeLogo()!= null && (wallets.get(cardIndex).getPayTypeLogo().length() > 0))
						{
							Picasso.with(this).load(wallets.get(cardIndex).getPayTypeLogo()).placeholder(R.drawable.progress_animate).into(walletLogo[cardIndex]);
						}
						walletLogo[cardIndex].setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.8f));
						// The layout params are read back after they are set so vertical centering
						// can be added, then set again to apply it.
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) walletLogo[cardIndex].getLayoutParams();
						params.gravity = Gravity.CENTER_VERTICAL;
						int paddingPx = 5;
						walletLogo[cardIndex].setPadding(paddingPx, 0, 0, 0);
						walletLogo[cardIndex].setLayoutParams(params);
						walletLogo[cardIndex].setTag(wallets.get(cardIndex));
						order_box_layout1[cardIndex].setTag(wallets.get(cardIndex));

						orderBoxInside_LinearLayout[cardIndex].addView(walletImage[cardIndex]);
						orderBoxInside_LinearLayout[cardIndex].addView(walletLogo[cardIndex]);

						order_box_layout1[cardIndex].addView(orderBoxInside_LinearLayout[cardIndex]);

						walletRows[row].setId(row);
						walletRows[row].addView(order_box_layout1[cardIndex]);

						// A tap ticks the matching wallet tile, unticks the others, and stores the
						// entry in selectedWallet for payWithCashCardOrWallet.
						order_box_layout1[cardIndex].setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ABPaymentCardType orderBoxWallet = (ABPaymentCardType) v.getTag();
								LinearLayout box_item_detail = (LinearLayout) ((LinearLayout) ((ViewGroup) v).getParent()).getParent();

								for (int i = 0; i < box_item_detail.getChildCount(); i++) {
									LinearLayout row = (LinearLayout) box_item_detail.getChildAt(i);
									for (int j = 0; j < row.getChildCount(); j++) {
										LinearLayout childWallet = (LinearLayout) ((CardView) row.getChildAt(j)).getChildAt(0);
										if (childWallet != null) {
											ImageView walletImage_array = (ImageView) childWallet.getChildAt(0);
											ABPaymentCardType child_olpw = (ABPaymentCardType) walletImage_array.getTag();
											if (orderBoxWallet.getPayTypeName().equalsIgnoreCase(child_olpw.getPayTypeName())) {
												selectedWallet = child_olpw;
												walletImage_array.setImageDrawable(ContextCompat.getDrawable(ABPaymentFragmentAddMoney.this, R.drawable.ic_checkboxselected));
											} else {
												walletImage_array.setImageDrawable(ContextCompat.getDrawable(ABPaymentFragmentAddMoney.this, R.drawable.ic_checkbox));
											}
										}
									}
								}
							}
						});
						cardIndex++;
					} else if (cardIndex >= wallets.size()) {
						walletRows[row].addView(order_box_layout1[cardIndex]);
						order_box_layout1[cardIndex].setVisibility(View.INVISIBLE);
					}
				}
				walletMainLayout.addView(walletRows[row]);
			}
		}
	}

	/**
	 * Builds the cash card grid the same way as the wallet grid. It writes to the shared
	 * selectedWallet too, so rebuilding either grid drops a choice made in the other.
	 */
	private void populateCashCards() {
		selectedWallet = null;
		cardIndex = 0;

		if (cashCards.size() > 0)
		{
			cashCardMainLayout.removeAllViews();

			rowCount = (int)Math.ceil((float)cashCards.size()/columnsPerRow);

			LinearLayout[] cashCardRows = new LinearLayout[rowCount];
			CardView[] order_box_layout1 = new CardView[rowCount*columnsPerRow];
			LinearLayout[] orderBoxInside_LinearLayout = new LinearLayout[cashCards.size()];
			ImageView[] walletImage = new ImageView[cashCards.size()];
			ImageView[] walletLogo = new ImageView[cashCards.size()];

			for ( int row = 0; row < rowCount; row++)
			{
				cashCardRows[row] = new LinearLayout(getApplicationContext());
				LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				rowLayoutParams.setMargins(0, 10, 0, 0);
				cashCardRows[row].setOrientation(LinearLayout.HORIZONTAL);
				cashCardRows[row].setLayoutParams(rowLayoutParams);

				for (int columns = 0; columns < columnsPerRow; columns++)
				{
					order_box_layout1[cardIndex] = new CardView(getApplicationContext());
					LinearLayout.LayoutParams cardViewParams = new LinearLayout.LayoutParams((int) (cardWidth), (int) (cardHeight));
					if (columns == columnsPerRow-1)
					{
						cardViewParams.setMargins(5, 5, 0, 5);
					}
					else
					{
						cardViewParams.setMargins(5, 5, 5, 5);
					}

					order_box_layout1[cardIndex].setLayoutParams(cardViewParams);
					order_box_layout1[cardIndex].setRadius(2);
					order_box_layout1[cardIndex].setContentPadding(10, 10, 10, 10);
					order_box_layout1[cardIndex].setCardBackgroundColor(ContextCompat.getColor(this, R.color.white));

					if (cardIndex < cashCards.size()) {
						orderBoxInside_LinearLayout[cardIndex] = new LinearLayout(getApplicationContext());
						orderBoxInside_LinearLayout[cardIndex].setLayoutParams(
								new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
						orderBoxInside_LinearLayout[cardIndex].setOrientation(LinearLayout.HORIZONTAL);
						orderBoxInside_LinearLayout[cardIndex].setVerticalGravity(Gravity.CENTER_VERTICAL);

						walletImage[cardIndex] = new ImageView(getApplicationContext());
						LinearLayout.LayoutParams walletImageParams =
								new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.2f);
						walletImage[cardIndex].setLayoutParams(walletImageParams);

						if (selectedWallet == null) {
							walletImage[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkbox));
						} else {
							if (selectedWallet.getPayTypeName().equalsIgnoreCase(cashCards.get(cardIndex).getPayTypeName())) {
								walletImage[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkboxselected));
							} else {
								walletImage[cardIndex].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkbox));
							}
						}
						walletImage[cardIndex].setTag(cashCards.get(cardIndex));
						walletLogo[cardIndex] = new ImageView(getApplicationContext());
						if (cashCards.get(cardIndex).getPayTypeLogo()!= null && (cashCards.get(cardIndex).getPayTypeLogo().length() > 0))
						{
							Picasso.with(this).load(cashCards.get(cardIndex).getPayTypeLogo()).placeholder(R.drawable.progress_animate).into(walletLogo[cardIndex]);
						}
						walletLogo[cardIndex].setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.8f));
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) walletLogo[cardIndex].getLayoutParams();
						params.gravity = Gravity.CENTER_VERTICAL;
						int paddingPx = 5;
						walletLogo[cardIndex].setPadding(paddingPx, 0, 0, 0);

						walletLogo[cardIndex].setLayoutParams(params);
						walletLogo[cardIndex].setTag(cashCards.get(cardIndex));
						order_box_layout1[cardIndex].setTag(cashCards.get(cardIndex));

						orderBoxInside_LinearLayout[cardIndex].addView(walletImage[cardIndex]);
						orderBoxInside_LinearLayout[cardIndex].addView(walletLogo[cardIndex]);

						order_box_layout1[cardIndex].addView(orderBoxInside_LinearLayout[cardIndex]);

						cashCardRows[row].setId(row);
						cashCardRows[row].addView(order_box_layout1[cardIndex]);

						// Stores the tapped cash card in selectedWallet, the field
						// payWithCashCardOrWallet reads for both methods.
						order_box_layout1[cardIndex].setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ABPaymentCardType orderBoxWallet = (ABPaymentCardType) v.getTag();
								LinearLayout box_item_detail = (LinearLayout) ((LinearLayout) ((ViewGroup) v).getParent()).getParent();

								for (int i = 0; i < box_item_detail.getChildCount(); i++) {
									LinearLayout row = (LinearLayout) box_item_detail.getChildAt(i);
									for (int j = 0; j < row.getChildCount(); j++) {
										LinearLayout childWallet = (LinearLayout) ((CardView) row.getChildAt(j)).getChildAt(0);
										if (childWallet != null) {
											ImageView walletImage_array = (ImageView) childWallet.getChildAt(0);
											ABPaymentCardType child_olpw = (ABPaymentCardType) walletImage_array.getTag();
											if (orderBoxWallet.getPayTypeName().equalsIgnoreCase(child_olpw.getPayTypeName())) {
												selectedWallet = child_olpw;
												walletImage_array.setImageDrawable(ContextCompat.getDrawable(ABPaymentFragmentAddMoney.this, R.drawable.ic_checkboxselected));
											} else {
												walletImage_array.setImageDrawable(ContextCompat.getDrawable(ABPaymentFragmentAddMoney.this, R.drawable.ic_checkbox));
											}
										}
									}
								}
							}
						});
						cardIndex++;
					} else if (cardIndex >= cashCards.size()) {
						cashCardRows[row].addView(order_box_layout1[cardIndex]);
						order_box_layout1[cardIndex].setVisibility(View.INVISIBLE);
					}
				}
				cashCardMainLayout.addView(cashCardRows[row]);
			}
		}
	}

	/**
	 * Shows a dismiss-only alert and leaves the screen open. It does nothing while the activity is
	 * finishing.
	 */
	private void showErrorDialog(String message) {
		if (!isFinishing()) {
			errorDialog = new AlertDialog.Builder(this).create();
			errorDialog.setMessage(session.createLightSpannable(message));
			errorDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					errorDialog.dismiss();
				}
			});
			errorDialog.setCanceledOnTouchOutside(false);
			errorDialog.show();
		}
	}

	/**
	 * Unlike showErrorDialog, pressing OK here also finishes the screen, so this dialog is used
	 * for outcomes that end the payment attempt.
	 */
	private void showFinishDialog(String message) {
		if (!isFinishing()) {
			finishDialog = new AlertDialog.Builder(this).create();
			finishDialog.setMessage(session.createLightSpannable(message));
			finishDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finishDialog.dismiss();
					finish();
				}
			});
			finishDialog.setCanceledOnTouchOutside(false);
			finishDialog.show();
		}
	}
	/**
	 * Open dialogs are dismissed so none outlives the activity window.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (genericDialog != null && genericDialog.isShowing()) {
			genericDialog.dismiss();
		}
		if (confirmDialog != null && confirmDialog.isShowing()) {
			confirmDialog.dismiss();
		}
		if (finishDialog != null && finishDialog.isShowing()) {
			finishDialog.dismiss();
		}
		if (errorDialog != null && errorDialog.isShowing()) {
			errorDialog.dismiss();
		}
	}

	/**
	 * Hides the progress and then branches on the response. A status of "Success", ignoring case,
	 * with a reference opens ABPaymentActivityAddMoney; a missing reference shows the response
	 * message or a default failure text; any other status shows the default text. A null response
	 * leaves the screen unchanged.
	 */
	@Override
	public void onSuccess(ABPaymentResponse abPaymentResponse) {
		hideProgress();
		if (abPaymentResponse != null)
		{
			if (abPaymentResponse.getStatus() != null && abPaymentResponse.getStatus().equalsIgnoreCase("Success"))
			{
				if (abPaymentResponse.getReference() != null)
				{
					resultBundle = new Bundle();
					Intent intentPaymentActivity = new Intent(ABPaymentFragmentAddMoney.this, ABPaymentActivityAddMoney.class);
					intentPaymentActivity.putExtra("reference", abPaymentResponse.getReference());
					// The request object itself is passed on with the reference, so
					// ABPaymentCardResponse-derived data such as the card details and amount reach
					// the payment screen in this extra.
					intentPaymentActivity.putExtra("abPaymentRequestAddMoney", paymentRequest);
					startActivityForResult(intentPaymentActivity, 10014);
				}
				else
				{
					showFinishDialog((abPaymentResponse.getMessage() != null) ? abPaymentResponse.getMessage() : getString(R.string.payment_failure_message));
				}
			}
			else
			{
				showFinishDialog(getString(R.string.payment_failure_message));
			}
		}
	}

	/**
	 * Collapses every section by showing the collapsed rows and hiding the detail panels. The
	 * selection flags are not changed, so the next pay tap still follows the method chosen before.
	 */
	public void resetPaymentViews() {
		session.hideKeyboard(this);
		creditLayout.setVisibility(View.VISIBLE);
		creditDetailLayout.setVisibility(View.GONE);

		debitLayout.setVisibility(View.VISIBLE);
		debitDetailLayout.setVisibility(View.GONE);

		netBankLayout.setVisibility(View.VISIBLE);
		netBankDetailLayout.setVisibility(View.GONE);

		cashCardLayout.setVisibility(View.VISIBLE);
		cashCardDetailLayout.setVisibility(View.GONE);

		walletLayout.setVisibility(View.VISIBLE);
		walletDetailLayout.setVisibility(View.GONE);
	}

	/**
	 * A transport or server failure ends this screen: the message is shown and OK finishes the
	 * activity.
	 */
	@Override
	public void onFailure(String errorMessage) {
		hideProgress();
		showFinishDialog(errorMessage);
	}

	RelativeLayout walletExpandedLayout;
	RelativeLayout netBankExpandedLayout;
	RelativeLayout debitCardExpandedLayout;
	RelativeLayout creditCardExpandedLayout;
	RelativeLayout netBankSelectLayout;

	RelativeLayout sufficientWalletLayout;
	TextView sufficientWalletAmountTextView;
	TextView walletTitleTextView;
	TextView walletAmountTextView;

	RelativeLayout abhicashInfoPopupLayout;
	RelativeLayout abhicashLayout;
	RelativeLayout abhicashInfoLayout;
	RelativeLayout abhicashCheckedLayout;
	private TextView abhicashAmountTextView;
	private TextView abhicashAmountExpandedTextView;

	private TextView useAbhicashTextView;
	private TextView useAbhicashExpandedTextView;
	TextView abhicashBalanceTitleTextView;
	TextView yourAbhicashBalanceTextView;
	TextView cashBalanceTextView;
	ScrollView scrollView;
	private Bundle resultBundle;



	private TextView paymentTitleTextView;
	private TextView creditTextView;


	private TextView creditCardTypeExpandedTextView;

	private TextView debitTextView;
	private TextView debitCardTypeTextView;
	private TextView netBankingTextView;
	private TextView allMajorBankTextView;
	private TextView netBankingExpandedTextView;
	private TextView allMajorBankExpandedTextView;
	private TextView creditExpandedTextView;

	RelativeLayout addMoneyFailureLayout;
	RelativeLayout amountToBePaidLayout;
	private TextView addMoneyFailureTextView;
	TextView amountToBePaidTextView;


	private TextView cashCardTextView;
	private TextView cashCardTypeTextView;
	private TextView cashCardExpandedTextView;
	private TextView cashCardTypeExpandedTextView;

	TextView walletTitleExpandedTextView;
	private TextView walletNameTextView;
	private TextView walletNameExpandedTextView;
	private TextView debitExpandedTextView;
	private TextView debitCardTypeExpandedTextView;

	private TextView selectBankTextView;
	private LinearLayout creditDetailLayout;
	private LinearLayout paymentDetailLayout;
	private LinearLayout netBankDetailLayout;
	private LinearLayout netBankLayout;
	private LinearLayout creditLayout;
	private LinearLayout debitLayout;
	private LinearLayout debitDetailLayout;
	private LinearLayout cashCardDetailLayout;
	private LinearLayout cashCardMainLayout;
	private LinearLayout walletDetailLayout;
	private LinearLayout netBankPopularLayout;
	private LinearLayout walletMainLayout;

	ImageView abhicashCheckImageView;
	ImageView abhicashCheckNewImageView;
	ImageView downArrowImageView;
	private LinearLayout cashCardLayout;
	private LinearLayout walletLayout;
	RelativeLayout cashCard2Layout;
	/**
	 * Builders for the comma-separated method subtitles, recreated on each refreshPaymentLabels
	 * call.
	 */
	StringBuilder creditCardNames;
	StringBuilder debitCardNames;
	StringBuilder cashCardNames;
	StringBuilder walletNames;
	EditText creditExpiryYearInput;
	EditText creditExpiryMonthInput;
	EditText creditCvvInput;
	EditText creditCardNameInput;
	EditText creditCardNumberInput;

	EditText debitExpiryYearInput;
	EditText debitExpiryMonthInput;
	EditText debitCvvInput;
	EditText debitCardNameInput;
	EditText debitCardNumberInput;

	TextInputLayout creditCardNumberLayout;
	TextInputLayout creditCardNameLayout;
	TextInputLayout creditExpiryMonthLayout;
	TextInputLayout creditExpiryYearLayout;
	TextInputLayout creditCvvLayout;
	TextInputLayout debitCardNumberLayout;
	TextInputLayout debitCardNameLayout;
	TextInputLayout debitExpiryMonthLayout;
	TextInputLayout debitExpiryYearLayout;
	TextInputLayout debitCvvLayout;


	ImageView walletArrowImageView;
	ImageView netArrowImageView;
	ImageView cashArrowImageView;
	ImageView debitArrowImageView;
	/**
	 * Reassigned on each conversion, first with a four-digit and then with a two-digit year
	 * pattern, both in Locale.US.
	 */
	SimpleDateFormat expiryDateFormat;
	private AlertDialog finishDialog;
	private AlertDialog confirmDialog;
	private AlertDialog errorDialog;
	/**
	 * Card values gathered by the validators and read by submitCardPayment. Maestro handling sets
	 * cvv and expiryMonth to empty strings.
	 */
	String cardNumber;
	String cvv;
	String expiryMonth;
	/**
	 * Two-digit year produced from the four-digit year field, for example "27" from "2027".
	 */
	private String expiryYearShort;
	ArrayAdapter<String> yearAdapter;
	/**
	 * Title of the open expiry picker; it decides both which adapter is loaded and which field a
	 * choice is written to.
	 */
	private String expiryPickerTarget;
	ArrayAdapter<String> monthAdapter;
	/**
	 * Shared by the expiry picker and the failure detail dialog; each call replaces the reference
	 * with a new dialog.
	 */
	Dialog genericDialog;
	private TextView titleTextView;
	ListView popupListView;
	/**
	 * The request built by the last pay attempt. It is sent by sendPaymentRequest and also passed
	 * to the payment screen from onSuccess.
	 */
	private ABPaymentRequestAddMoney paymentRequest;
	/**
	 * Mode string of the last attempt: "1" credit, "2" debit, "3" net banking, "4" cash card, "5"
	 * wallet, as set by the callers of the request builders.
	 */
	private String paymentMode;

}
