/*
 * Drives one page of a wallet pager. The integer "Type" argument picks what the page shows: the
 * transaction list or a form to add money, redeem a voucher or send money, with values 0 to 3
 * handled. Each form button builds an ABRequest and passes it to ABConnectionManager with this
 * fragment as the callback. onSuccess2 and onFailure3 then update the page according to mode, and
 * a reply that asks for "otp" opens an OTP dialog. That dialog's verify button, or an OTP arriving
 * by local broadcast, sends the stored request again. Adding money instead goes through a
 * payment-card lookup, a payment activity started for a result, event tracking and a success
 * dialog, and each finished operation refreshes the parent AbhiCashFragment, whose transactions,
 * flags and pager this page reads and drives directly.
 */
package com.zensavel.mobile.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.FullScreenActivity;
import com.zensavel.mobile.MainActivity;
import com.zensavel.mobile.adapters.AbhiCashTransactionAdapter;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.connection.ABConnectionManager.LoginCallback;
import com.zensavel.mobile.connection.ABConnectionManager.PaymentCardCallback;
import com.zensavel.mobile.datamodel.ABLoginResponse;
import com.zensavel.mobile.datamodel.ABPaymentCardResponse;
import com.zensavel.mobile.datamodel.ABRequest;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the callback object for every network call it starts: replies carrying an
 * ABLoginResponse are handled in onSuccess2 and onFailure3, while payment-card data arrives in
 * onSuccess and onFailure.
 */
public class WalletFragment extends Fragment implements View.OnClickListener, LoginCallback , PaymentCardCallback {

    private View rootView;
    private Bundle arguments;
    private User user;
    /**
     * Request being sent or awaiting an OTP. It is replaced on each form submit and on each reply
     * that asks for an OTP, and the OTP dialog listeners and otpReceiver read it, so it must hold
     * the verifyOTP request while that dialog is open.
     */
    private ABRequest request;
    public ListView transactionsList;
    private Button redeemButton, addMoneyButton;
    private EditText redeemNumberInput, addMoneyInput;
    /**
     * Last alert built here, kept so that a reply asking for an OTP can dismiss it before the OTP
     * dialog opens.
     */
    private AlertDialog alertDialog;
    /**
     * Page kind read from the "Type" argument: 0 transaction list, 1 add money, 2 redeem voucher,
     * 3 send money. It stays 0 when the fragment has no arguments, and every callback branches on
     * it.
     */
    private int mode;
    private AppHelper appUtils;
    private TextView networkErrorSubTitle;
    private TextView busSubTitle;
    private TextView abhicashSubTitle;
    private TextView tripsSubTitle;
    private TextView addMoneyTitle;
    private ImageView networkErrorImage;
    private ImageView abhicashErrorImage;
    private LinearLayout busLayout;
    private LinearLayout abhicashLayout;
    private LinearLayout tripsLayout;
    private LinearLayout networkLayout;
    ScrollView errorLayout;
    private LinearLayout mainLayout;

    LinearLayout addMoneyInnerLayout;
    private ScrollView addMoneyTopupLayout;
    private AbhiCashTransactionAdapter transactionsAdapter;
    /**
     * Owning AbhiCashFragment, obtained by casting getParentFragment(). Its transactions,
     * transactionDetails, swipeRefresh, viewPager and flags are read and written directly from
     * this page.
     */
    private AbhiCashFragment parentFragment;
    private Dialog otpDialog;
    private TextInputLayout otpInputLayout;
    private EditText otpInput;
    private TextView otpErrorText;
    private TextView resendText;
    /**
     * Set true when the resend link is tapped. The next reply that asks for an OTP then shows its
     * message as a toast, and showOtpDialog sets the flag back to false.
     */
    private boolean resendRequested;
    /**
     * Spinner shown while a call runs; onSuccess2 and onFailure3 dismiss it before doing anything
     * else.
     */
    private Dialog progressDialog;
    private TextView addMoneyErrorText;
    /**
     * Amount that passed the add-money range check, later sent to the payment screen as a string
     * extra.
     */
    private int enteredAmount;
    /**
     * successMessage and lastAmount hold the extras returned by the payment screen and are read by
     * trackAddMoney.
     */
    private String successMessage;
    private String lastAmount;
    private TextView maxValueText;
    /**
     * Add-money bounds stored as decimal strings. updateModeLayout sets them in mode 1 and the
     * add-money button parses them with Integer.parseInt; in other modes they stay null.
     */
    private String minAddValue;
    private String maxAddValue;
    LinearLayout redeemInnerLayout;
    private EditText topUpNumberInput, amountInput, commentInput;
    private ScrollView transferMoneyLayout, redeemTopupLayout;
    private TextView redeemErrorText, transferErrorText;
    private Button transferMoneyButton;
    /**
     * Preset amount chips. Tapping one fills the add-money input with 599, 899 or 1599 and
     * highlights that chip.
     */
    private TextView amount599Button;
    private TextView amount899Button;
    private TextView amount1599Button;


    /**
     * Replaces the blank User created in onCreateView with the app-wide user when one exists.
     * Since user is only ever replaced by a non-null value, later user.getKey() and
     * getMobileNumber() calls never dereference null.
     */
    private void loadUser(){

        if (AppHelper.getInstance().getUser() != null) {
            user = AppHelper.getInstance().getUser();
        }
    }

    /**
     * Builds and shows a new OTP dialog for the given request and stores that request in the
     * field, so the verify button, the resend link and otpReceiver all act on the same object. It
     * does nothing once the fragment is detached. onSuccess2 calls it after closing any previous
     * OTP or alert dialog.
     */
    private void showOtpDialog(final ABRequest request) {
        if (getActivity() != null && isAdded()) {
            // Cleared whenever a dialog opens, so a toast appears only for the reply to a resend
            // made from the current dialog.
            resendRequested=false;
            this.request = request;

            // A new Dialog is built on every call and overwrites the field, so later
            // otpDialog.isShowing() checks always refer to the newest one.
            otpDialog = new Dialog(getActivity());
            otpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            otpDialog.setCancelable(true);
            otpDialog.setContentView(R.layout.confirm_otp);

            AppHelper.getInstance().getLightTypeface();

            otpInput = (EditText) otpDialog.findViewById(R.id.inputOtp);
            otpInputLayout = (TextInputLayout) otpDialog.findViewById(R.id.inputOtpInputLayout);

            TextView titleText = (TextView) otpDialog.findViewById(R.id.updatemobileTitleText);
            resendText = (TextView) otpDialog.findViewById(R.id.resendTextView);
            otpErrorText = (TextView) otpDialog.findViewById(R.id.errorTextView);
            TextView pleaseWait = (TextView) otpDialog.findViewById(R.id.textView1);
            ImageView editImageView = (ImageView) otpDialog.findViewById(R.id.editImageView);
            Button verifyOptBtn = (Button) otpDialog.findViewById(R.id.btn_verify_otp);

            pleaseWait.setTypeface(appUtils.getLightTypeface());

            otpErrorText.setTypeface(appUtils.getLightTypeface());

            titleText.setTypeface(appUtils.getLightTypeface());

            resendText.setTypeface(appUtils.getRegularTypeface());

            pleaseWait.setText(getString(R.string.otp_heading));

            editImageView.setVisibility(View.GONE);

            // Copying the current window attributes first keeps every other setting, so only the
            // width (full screen) and height (content size) change.
            WindowManager.LayoutParams lWindowParams = new WindowManager.LayoutParams();
            Window window = otpDialog.getWindow();
            lWindowParams.copyFrom(window.getAttributes());
            lWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            lWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lWindowParams);

            // Started only after resendText has been bound above; startResendTimer does nothing
            // while that field is null.
            startResendTimer();

            // The title shows the number after the literal "+91-" prefix. When the user has no
            // mobile number, the title keeps the text from its layout.
            if (user.getMobileNumber() != null) {
                titleText.setText(getString(R.string.otp_title3) + " +91-" + user.getMobileNumber() );
            }

            resendText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the resend so that onSuccess2 toasts the server's message. The user's
                    // number is copied into the stored request before resendOtp, and the reply
                    // comes back to this fragment.
                    resendRequested = true;
                    if (user != null && user.getMobileNumber() != null) {
                        WalletFragment.this.request.setMobile(user.getMobileNumber());

                        if (appUtils.isNetworkAvailable()) {
                            progressDialog = AppHelper.showProgressDialog(getActivity());
                            ABConnectionManager.getInstance(getActivity()).resendOtp(WalletFragment.this.request, WalletFragment.this);
                        } else {
                            showAlert(getString(R.string.no_internet_connection));
                        }
                    }
                }
            });

            otpInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    // On gaining focus, clears both the field error and the red error text, so an
                    // old server or empty-input message does not stay visible while the user
                    // retypes.
                    if (b) {
                        otpInput.setError(null);


                        if (otpErrorText != null) {
                            otpErrorText.setText("");
                            otpErrorText.setVisibility(View.GONE);
                        }
                    }
                }
            });

            verifyOptBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Empty input shows the enter_otp text in otpErrorText. Otherwise the typed
                    // OTP becomes the request data and getRedeemTopUp is called; the redeem and
                    // transfer OTPs both use this same call, and the reply returns to onSuccess2.
                    if (otpInput.getText() == null || otpInput.getText().toString().equals("")) {

                        otpInputLayout.setError(null);
                        otpErrorText.setVisibility(View.VISIBLE);
                        otpErrorText.setText(getString(R.string.enter_otp));
                    } else {
                        otpErrorText.setVisibility(View.GONE);
                        WalletFragment.this.request.setData(otpInput.getText().toString());

                        if (appUtils.isNetworkAvailable()) {
                            progressDialog = AppHelper.showProgressDialog(getActivity());
                            ABConnectionManager.getInstance(getActivity()).getRedeemTopUp(WalletFragment.this.request, WalletFragment.this);
                        } else {
                            showAlert(getString(R.string.no_internet_connection));
                        }

                    }
                }
            });

            otpDialog.show();

        }
    }




    /**
     * Inflates the layout, reads mode, binds every view, applies typefaces, creates the list
     * adapter in mode 0 and resets visibility. It then loads the user and lets updateModeLayout
     * shape the page. updateModeLayout needs the views, parentFragment, transactionsAdapter and,
     * in mode 1, parentFragment.transactionDetails, so it must stay last among these steps.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_latest_transaction, container, false);

        arguments = getArguments();

        // Without arguments, mode keeps its default of 0, so the page shows the transaction list.
        if (arguments != null) {
            mode = (Integer) arguments.getSerializable("Type");

        }

            resendRequested=false;
        appUtils = AppHelper.getInstance();

        // Blank placeholder so that user is non-null even when loadUser finds no app user.
        user = new User();

        transferMoneyLayout = (ScrollView) rootView.findViewById(R.id.transferMoneyLayout);
        redeemTopupLayout = (ScrollView) rootView.findViewById(R.id.redeemTopupLayout);
        addMoneyTopupLayout = (ScrollView) rootView.findViewById(R.id.addMoneyTopupLayout);

        redeemInnerLayout = (LinearLayout) rootView.findViewById(R.id.redeemInnerLayout);
        addMoneyInnerLayout = (LinearLayout) rootView.findViewById(R.id.addMoneyInnerLayout);

        transactionsList = (ListView) rootView.findViewById(R.id.transactionsListView);
        transferErrorText = (TextView) rootView.findViewById(R.id.transfererrorTextView);

        mainLayout = (LinearLayout) rootView.findViewById(R.id.mainLayout);


        tripsLayout = (LinearLayout) rootView.findViewById(R.id.tripsLayout);
        abhicashLayout = (LinearLayout) rootView.findViewById(R.id.abhicashLayout);
        busLayout = (LinearLayout) rootView.findViewById(R.id.busLayout);
        networkLayout = (LinearLayout) rootView.findViewById(R.id.networkLayout);
        errorLayout = (ScrollView) rootView.findViewById(R.id.errorLinearLayout);

        busSubTitle = (TextView) rootView.findViewById(R.id.bussubTitle);
        abhicashSubTitle = (TextView) rootView.findViewById(R.id.abhicashsubTitle);
        tripsSubTitle = (TextView) rootView.findViewById(R.id.tripssubTitle);
        networkErrorSubTitle = (TextView) rootView.findViewById(R.id.networkerrorsubTitle);
        addMoneyTitle = (TextView) rootView.findViewById(R.id.addMoney_title);
        networkErrorImage = (ImageView) rootView.findViewById(R.id.networkerrorImageView);
        abhicashErrorImage = (ImageView) rootView.findViewById(R.id.abhicasherrorImageView);


        TextView busTitleView = (TextView) rootView.findViewById(R.id.busTitle);
        TextView abhicashTitleView = (TextView) rootView.findViewById(R.id.abicashTitle);
        TextView tripsTitleView = (TextView) rootView.findViewById(R.id.tripsTitle);
        TextView errorTitleView = (TextView) rootView.findViewById(R.id.errorTitle);
        TextView tryAgainView = (TextView) rootView.findViewById(R.id.tryAgainTextView);
       maxValueText = (TextView)rootView.findViewById(R.id.addmoney_maxValue);


        addMoneyInput = (EditText) rootView.findViewById(R.id.addMoneyEditText);

        addMoneyInput.setTypeface(appUtils.getPrimaryTypeface());
        redeemNumberInput = (EditText) rootView.findViewById(R.id.redeemtopUpNumberEditText);
        redeemNumberInput.setTypeface(appUtils.getPrimaryTypeface());

        topUpNumberInput = (EditText) rootView.findViewById(R.id.topUpNumberEditText);
        amountInput = (EditText) rootView.findViewById(R.id.amountEditText);
        commentInput = (EditText) rootView.findViewById(R.id.commentEditText);

        topUpNumberInput.setTypeface(appUtils.getPrimaryTypeface());
        amountInput.setTypeface(appUtils.getPrimaryTypeface());
        commentInput.setTypeface(appUtils.getPrimaryTypeface());
        busSubTitle.setTypeface(appUtils.getSecondaryTypeface());
        abhicashSubTitle.setTypeface(appUtils.getSecondaryTypeface());
        tripsSubTitle.setTypeface(appUtils.getSecondaryTypeface());
        networkErrorSubTitle.setTypeface(appUtils.getSecondaryTypeface());
        addMoneyTitle.setTypeface(appUtils.getRegularTypeface());
        busTitleView.setTypeface(appUtils.getSecondaryTypeface());
        abhicashTitleView.setTypeface(appUtils.getSecondaryTypeface());
        tripsTitleView.setTypeface(appUtils.getSecondaryTypeface());
        errorTitleView.setTypeface(appUtils.getSecondaryTypeface());
        tryAgainView.setTypeface(appUtils.getSecondaryTypeface());

        redeemButton = (Button) rootView.findViewById(R.id.redeemButton);
        transferMoneyButton = (Button) rootView.findViewById(R.id.transferMoneyButton);
        addMoneyButton = (Button) rootView.findViewById(R.id.addMoneyButton);
        redeemErrorText = (TextView) rootView.findViewById(R.id.redeemerrorTextView);
         addMoneyErrorText = (TextView) rootView.findViewById(R.id.addMoneyerrorTextView);
        transferErrorText.setTypeface(appUtils.getLightTypeface());
        redeemErrorText.setTypeface(appUtils.getLightTypeface());
        addMoneyErrorText.setTypeface(appUtils.getLightTypeface());

        amount599Button  = (TextView) rootView.findViewById(R.id.fiveninntnineTextview);
        amount899Button = (TextView) rootView.findViewById(R.id.eightninttnine);
        amount1599Button = (TextView) rootView.findViewById(R.id.fifteennintynineTextview);

        // All three form error texts start hidden; validation or a server reply reveals them.
        transferErrorText.setVisibility(View.GONE);
        redeemErrorText.setVisibility(View.GONE);
        addMoneyErrorText.setVisibility(View.GONE);


        // This page expects to live inside an AbhiCashFragment; updateModeLayout and the dialog
        // callbacks read the parent's fields directly.
        parentFragment = (AbhiCashFragment) getParentFragment();

        // Launches the one-time tutorial before the page is built.
        showAbhicashHelp();

        if (parentFragment != null) {
            if (mode == 0) {
                // The adapter starts empty. updateModeLayout fills it from
                // parentFragment.transactions once the parent has received a response.
                transactionsAdapter = new AbhiCashTransactionAdapter(getActivity().getBaseContext(),
                        R.layout.row_transactionslist, new ArrayList<>());

                transactionsList.setAdapter(transactionsAdapter);

            }
        }
        // Resets to the default state, with the list visible and everything else hidden, so that
        // updateModeLayout starts from a known layout.
        hideErrorLayouts();


        // Fresh request so that request is never null before any button is pressed.
        request = new ABRequest();

        loadUser();
        updateModeLayout();

        redeemButton.setOnClickListener(this);
        transferMoneyButton.setOnClickListener(this);
        addMoneyButton.setOnClickListener(this);

        amount599Button.setOnClickListener(this);
        amount899Button.setOnClickListener(this);
        amount1599Button.setOnClickListener(this);



        // When the user lifts a finger on the custom amount field, all three preset chips return
        // to their unselected colours and the error text hides. Returning false lets the EditText
        // still handle the touch for focus and cursor placement.
        addMoneyInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    amount599Button.setBackgroundColor(getResources().getColor(R.color.addmoneyunselectButtoncolor));
                    amount899Button.setBackgroundColor(getResources().getColor(R.color.addmoneyunselectButtoncolor));
                    amount1599Button.setBackgroundColor(getResources().getColor(R.color.addmoneyunselectButtoncolor));

                    amount599Button.setTextColor(getResources().getColor(R.color.maintheme_color));
                    amount899Button.setTextColor(getResources().getColor(R.color.maintheme_color));
                    amount1599Button.setTextColor(getResources().getColor(R.color.maintheme_color));
                    addMoneyErrorText.setVisibility(View.GONE);
                }
                return false;
            }
        });
        redeemNumberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's Done action submits the redeem form by clicking its button.
                // Returning true consumes the action so the keyboard does not handle it again.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    redeemButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done on the comment field, the last transfer input, submits the transfer.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    transferMoneyButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });
        addMoneyInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;

                // Done submits the add-money form, then resets all chips to unselected, since a
                // typed amount need not match any preset.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    addMoneyButton.performClick();
                    amount599Button.setBackgroundColor(getResources().getColor(R.color.addmoneyunselectButtoncolor));
                    amount899Button.setBackgroundColor(getResources().getColor(R.color.addmoneyunselectButtoncolor));
                    amount1599Button.setBackgroundColor(getResources().getColor(R.color.addmoneyunselectButtoncolor));

                    amount599Button.setTextColor(getResources().getColor(R.color.maintheme_color));
                    amount899Button.setTextColor(getResources().getColor(R.color.maintheme_color));
                    amount1599Button.setTextColor(getResources().getColor(R.color.maintheme_color));
                    handled = true;
                    addMoneyErrorText.setVisibility(View.GONE);
                }
                return handled;
            }
        });


        return rootView;
    }

    /**
     * Shows the full-screen help only once. The visited flag is set before the launch, so later
     * page creations skip it even if the help is closed at once.
     */
    private void showAbhicashHelp() {
        if (!appUtils.isAbhicashTutorialVisited()) {
            appUtils.setAbhicashTutorialVisited();
            Intent intent = new Intent(getActivity(), FullScreenActivity.class);
            intent.putExtra("abhicash_help", true);
            startActivity(intent);
        }
    }

    /**
     * Sets up the visible content for mode. Modes 1 to 3 hide the list and show exactly one form.
     * Mode 0 shows the list with a footer button and either data or an error panel. Any other
     * value changes nothing.
     */
    private void updateModeLayout() {
        switch (mode) {
            case 0:
                // Swipe-to-refresh belongs to the parent. It is enabled here and then turned on
                // and off by the scroll listener.
                parentFragment.swipeRefresh.setEnabled(true);
                transactionsList.setVisibility(View.VISIBLE);

                // Footer button built in code; it stays hidden unless the parent says more entries
                // can be loaded.
                final Button fetchOlderButton = new Button(getActivity());
                fetchOlderButton.setText("Fetch older transactions?");
                fetchOlderButton.setAllCaps(false);
                fetchOlderButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.facebook_color));
                fetchOlderButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));

                fetchOlderButton.setVisibility(View.GONE);

                // Visible only when canLoadMore equals "1", ignoring case; null or any other value
                // such as "0" keeps it hidden.
                if (parentFragment.canLoadMore != null && parentFragment.canLoadMore.equalsIgnoreCase("1")) {
                    fetchOlderButton.setVisibility(View.VISIBLE);
                } else {
                    fetchOlderButton.setVisibility(View.GONE);
                }
                transactionsList.addFooterView(fetchOlderButton);
                transactionsList.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // Pull-to-refresh is allowed only while the first row is the topmost
                        // visible item, so a downward swipe in mid-list scrolls the list instead
                        // of refreshing. Example: firstVisibleItem 0 enables it and 3 disables it.
                        if (firstVisibleItem == 0) {
                            parentFragment.swipeRefresh.setEnabled(true);
                        } else {
                            parentFragment.swipeRefresh.setEnabled(false);
                        }
                    }
                });

                fetchOlderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sets the parent's mode to the load_mode string before fetching, so the
                        // fetch runs in that mode and not as a plain refresh.
                        parentFragment.mode = getString(R.string.load_mode);
                        parentFragment.fetchTransactions();
                    }
                });
                transferMoneyLayout.setVisibility(View.GONE);
                redeemTopupLayout.setVisibility(View.GONE);
                addMoneyTopupLayout.setVisibility(View.GONE);
                hideErrorLayouts();
                if (isAdded()) {
                    // Content is decided only after the parent's response has arrived. Until then
                    // nothing here changes and the list stays empty.
                    if (parentFragment != null && parentFragment.responseReceived) {
                        ((MainActivity) getActivity()).hideProgress();
                        // Three outcomes: a non-empty list fills the adapter, an empty list while
                        // offline shows the network panel, and anything else, including a null
                        // list, shows the no-transactions panel. Non-empty lists are taken first,
                        // so the middle test passes only for an empty non-null list with no
                        // network.
                        if (parentFragment.transactions != null && parentFragment.transactions.size() > 0) {

                            transactionsAdapter.setTransactions(parentFragment.transactions);
                        } else if (parentFragment.transactions != null &&
                                (parentFragment.transactions.size() != 0 || !appUtils.isNetworkAvailable())) {
                            // The server's message is preferred when a response exists, with
                            // generic text as the fallback; the footer is hidden in every error
                            // case.
                            if (parentFragment.response != null) {
                                fetchOlderButton.setVisibility(View.GONE);
                                showNetworkError(parentFragment.response.getMessage() != null ?
                                        parentFragment.response.getMessage() : getString(R.string.something_went_wrong));
                            } else {
                                fetchOlderButton.setVisibility(View.GONE);
                                showNetworkError(getString(R.string.no_internet_connection));
                            }
                        } else {

                            ((BaseActivity) getActivity()).hideProgress();
                            if (parentFragment.response != null) {
                                fetchOlderButton.setVisibility(View.GONE);
                                showAbhicashError(parentFragment.response.getMessage() != null ?
                                        parentFragment.response.getMessage() : getString(R.string.no_transactions_display));
                            } else {
                                fetchOlderButton.setVisibility(View.GONE);
                                showAbhicashError(getString(R.string.no_transactions_display));
                            }
                        }
                    }
                }
                break;
            case 1:
                // Invalidating every input forces a redraw after the layout switch, whichever form
                // becomes visible.
                topUpNumberInput.invalidate();
                amountInput.invalidate();
                commentInput.invalidate();
                redeemNumberInput.invalidate();
                addMoneyInput.invalidate();
                mainLayout.setBackgroundResource(R.drawable.app_background);
                transactionsList.setVisibility(View.GONE);
                redeemTopupLayout.setVisibility(View.GONE);
                transferMoneyLayout.setVisibility(View.GONE);
                transferErrorText.setVisibility(View.GONE);
                addMoneyTopupLayout.setVisibility(View.VISIBLE);
                addMoneyErrorText.setVisibility(View.GONE);

                // Bounds start from string resources, and the first transactionDetails entry
                // overrides each one separately when it supplies it. Example: if that entry has a
                // max but no min, the max comes from the server and the min from resources.
                minAddValue = getString(R.string.min_Addvalue);
                maxAddValue = getString(R.string.max_Addvalue);

                if (parentFragment.transactionDetails != null &&
                        parentFragment.transactionDetails.size() > 0 && parentFragment.transactionDetails.get(0) != null
                        && parentFragment.transactionDetails.get(0).getMax_AddValue() != null) {
                    maxAddValue = parentFragment.transactionDetails.get(0).getMax_AddValue();
                }
                if (parentFragment.transactionDetails != null &&
                        parentFragment.transactionDetails.size() > 0 && parentFragment.transactionDetails.get(0) != null
                        && parentFragment.transactionDetails.get(0).getMin_AddValue() != null) {
                    minAddValue = parentFragment.transactionDetails.get(0).getMin_AddValue();
                }


                // Only the maximum is shown in advance; the minimum appears only in the validation
                // message.
                maxValueText.setText("You can add maximum upto Rs "+maxAddValue);



                break;
            case 2:
                topUpNumberInput.invalidate();
                amountInput.invalidate();
                commentInput.invalidate();
                redeemNumberInput.invalidate();
                addMoneyInput.invalidate();
                mainLayout.setBackgroundResource(R.drawable.app_background);
                transactionsList.setVisibility(View.GONE);
                redeemTopupLayout.setVisibility(View.VISIBLE);
                transferMoneyLayout.setVisibility(View.GONE);
                redeemErrorText.setVisibility(View.GONE);
                addMoneyTopupLayout.setVisibility(View.GONE);
                addMoneyErrorText.setVisibility(View.GONE);

                // Posted so that the scroll runs after the layout pass, once the newly visible
                // form has a measured height; scrolling at once would find no content to scroll.
                redeemTopupLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        redeemTopupLayout.fullScroll(View.FOCUS_DOWN);
                    }
                });

                break;
            case 3:

                topUpNumberInput.invalidate();
                amountInput.invalidate();
                commentInput.invalidate();
                redeemNumberInput.invalidate();
                addMoneyInput.invalidate();
                mainLayout.setBackgroundResource(R.drawable.app_background);
                transactionsList.setVisibility(View.GONE);
                redeemTopupLayout.setVisibility(View.GONE);

                transferMoneyLayout.setVisibility(View.VISIBLE);

                transferErrorText.setVisibility(View.GONE);
                addMoneyTopupLayout.setVisibility(View.GONE);
                addMoneyErrorText.setVisibility(View.GONE);

                break;
        }
    }

    /**
     * Handles every ABLoginResponse reply started by this page, split by mode. A "Success" status
     * with required "otp" opens the OTP dialog with a verifyOTP request. "Success" with no
     * required field means the operation is complete and shows a confirmation whose OK refreshes
     * the parent. Any other status shows the message on the open OTP dialog or in the form's error
     * text. Replies are ignored once the fragment is detached or the activity is finishing.
     */
    @Override
    public void onSuccess2(ABLoginResponse response) {
        if (getActivity() != null  && isAdded() &&  !getActivity().isFinishing()) {
            if (isAdded()) {
                AppHelper.dismissDialog(progressDialog);
                if (response != null) {
                    if (mode == 2) {

                        if (response != null && response.getStatus() != null && response.getStatus().equalsIgnoreCase("Success")) {
                            redeemErrorText.setVisibility(View.GONE);

                            if (response.getRequired() != null) {
                                if (response.getRequired().equalsIgnoreCase("otp")) {
                                    if (otpDialog != null && otpDialog.isShowing()) {
                                        otpDialog.dismiss();
                                    }
                                    if (alertDialog != null && alertDialog.isShowing()) {
                                        alertDialog.dismiss();
                                    }
                                    // The redeem OTP request carries the voucher number again; the
                                    // dialog or otpReceiver later adds the OTP itself as data.
                                    request = new ABRequest();
                                    request.setKey(user.getKey());
                                    request.setMethod("verifyOTP");
                                    request.setVoucher_number(redeemNumberInput.getText().toString());
                                    // A toast appears only after a resend, showing the server
                                    // message or, if there is none, otp_sent_mobile.
                                    if (resendRequested == true) {
                                        Toast.makeText(getActivity(), response.getMessage() != null ? response.getMessage() : getString(R.string.otp_sent_mobile)
                                                , Toast.LENGTH_LONG).show();
                                    }

                                    showOtpDialog(request);
                                }
                            } else {
                                // No required step means the redeem has finished, so any open OTP
                                // dialog is closed before the confirmation is shown.
                                redeemErrorText.setVisibility(View.GONE);
                                if (otpDialog != null && otpDialog.isShowing()) {
                                    otpInputLayout.setError(null);
                                    otpDialog.dismiss();
                                }

                                if (getActivity() != null && isAdded()) {
                                    alertDialog = new AlertDialog.Builder(getActivity()).create();
                                    alertDialog.setMessage(appUtils.createLightSpannable(response.getMessage()));
                                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // OK records the voucher code and a redeemed flag on
                                            // the parent and clears the input. It then refetches
                                            // transactions, moves the pager to item 0 and notifies
                                            // the pager adapter. The code is read before the field
                                            // is cleared, so that order must stay.
                                            parentFragment.redeemedCouponCode = redeemNumberInput.getText().toString();
                                            parentFragment.redeemedCoupon = true;
                                            redeemNumberInput.setText("");
                                            if (parentFragment != null) {
                                                parentFragment.fetchTransactions();
                                                parentFragment.viewPager.setCurrentItem(0);
                                                parentFragment.pagerAdapter.notifyDataSetChanged();
                                            }

                                        }
                                    });
                                    alertDialog.setCanceledOnTouchOutside(false);
                                    alertDialog.show();
                                }
                            }
                        } else {
                            // A failed OTP check also puts the message in the dialog's error text;
                            // the placement below then sets it on the input layout as well while
                            // the dialog is open.
                            if (response != null && response.getRequired() != null && response.getRequired().equalsIgnoreCase("otp")) {
                                if (response.getStatus() != null && response.getStatus().equalsIgnoreCase("fail") && otpErrorText != null && response.getMessage() != null) {
                                    otpErrorText.setText(response.getMessage());
                                    otpErrorText.setVisibility(View.VISIBLE);
                                }
                            }
                            // Where the error goes depends on the dialog: while it is open, the
                            // message goes on its input layout; otherwise it appears in the redeem
                            // form's error text. A dialog that has already been dismissed counts
                            // as not showing.
                            if (otpDialog != null) {
                                if (otpDialog.isShowing()) {
                                    otpInputLayout.setError(response != null && response.getMessage() != null ? response.getMessage() : getString(R.string.something_went_wrong));
                                } else {
                                    redeemErrorText.setVisibility(View.VISIBLE);
                                    redeemErrorText.setText(response != null && response.getMessage() != null ? response.getMessage() : getString(R.string.something_went_wrong));
                                }
                            } else {
                                redeemErrorText.setVisibility(View.VISIBLE);
                                redeemErrorText.setText(response != null && response.getMessage() != null ? response.getMessage() : getString(R.string.something_went_wrong));

                            }
                        }
                    } else if (mode == 3) {
                        if (response != null && response.getStatus() != null && response.getStatus().equalsIgnoreCase("Success")) {
                            transferErrorText.setVisibility(View.GONE);
                            if (response.getRequired() != null) {
                                if (response.getRequired().equalsIgnoreCase("otp")) {
                                    if (otpDialog != null && otpDialog.isShowing()) {
                                        otpDialog.dismiss();
                                    }
                                    if (alertDialog != null && alertDialog.isShowing()) {
                                        alertDialog.dismiss();
                                    }
                                    request = new ABRequest();
                                    request.setKey(user.getKey());
                                    request.setMethod("verifyOTP");
                                    // Transfers are matched by the reference taken from this
                                    // reply, whereas a redeem sends the voucher number again.
                                    request.setReference(response.getReference());
                                    if (resendRequested == true) {
                                        Toast.makeText(getActivity(), response.getMessage() != null ? response.getMessage() : getString(R.string.otp_sent_mobile)
                                                , Toast.LENGTH_LONG).show();
                                    }

                                    showOtpDialog(request);
                                }
                            } else {
                                if (otpDialog != null && otpDialog.isShowing()) {
                                    otpInputLayout.setError(null);
                                    otpDialog.dismiss();
                                }
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    alertDialog = new AlertDialog.Builder(getActivity()).create();
                                    alertDialog.setMessage(appUtils.createLightSpannable(response.getMessage()));
                                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // OK records the amount and a transferred flag on the
                                            // parent, then clears the three inputs and their
                                            // errors and refreshes as the redeem path does. The
                                            // amount is read before amountInput is cleared, so
                                            // that order must stay.
                                            parentFragment.transferredValue = amountInput.getText().toString();
                                            parentFragment.transferredAbhicash = true;
                                            dialog.dismiss();
                                            topUpNumberInput.setText("");
                                            amountInput.setText("");
                                            commentInput.setText("");

                                            topUpNumberInput.setError(null);
                                            amountInput.setError(null);
                                            commentInput.setError(null);
                                            if (parentFragment != null) {
                                                parentFragment.fetchTransactions();
                                                parentFragment.viewPager.setCurrentItem(0);
                                                parentFragment.pagerAdapter.notifyDataSetChanged();
                                            }

                                        }

                                    });
                                    alertDialog.setCanceledOnTouchOutside(false);
                                    alertDialog.show();
                                }
                            }
                        } else {
                            // Same placement rule as for redeem, except that the error colour is
                            // set explicitly on the transfer text.
                            if (otpDialog != null) {
                                if (otpDialog.isShowing()) {
                                    otpInputLayout.setError(response != null && response.getMessage() != null ? response.getMessage() : getString(R.string.something_went_wrong));
                                } else {
                                    transferErrorText.setVisibility(View.VISIBLE);
                                    transferErrorText.setText(response != null && response.getMessage() != null ? response.getMessage() : getString(R.string.something_went_wrong));
                                    transferErrorText.setTextColor(ContextCompat.getColor(getActivity(), R.color.errortextColor));
                                }
                            } else {
                                transferErrorText.setVisibility(View.VISIBLE);
                                transferErrorText.setText(response != null && response.getMessage() != null ? response.getMessage() : getString(R.string.something_went_wrong));
                                transferErrorText.setTextColor(ContextCompat.getColor(getActivity(), R.color.errortextColor));
                            }
                        }
                    }
                    else if(mode==1) {
                        // In add-money mode a success reply only hides the error text; failures
                        // follow the same placement rule, on the dialog or in the form.
                        if (response.getStatus().equalsIgnoreCase("Success")) {
                            addMoneyErrorText.setVisibility(View.GONE);
                            if (response != null && response.getRequired() != null) {

                            }

                        } else {
                            if (otpDialog != null) {
                                if (otpDialog.isShowing()) {
                                    otpInputLayout.setError(response != null && response.getMessage() != null ? response.getMessage() : getString(R.string.something_went_wrong));
                                } else {
                                    addMoneyErrorText.setVisibility(View.VISIBLE);
                                    addMoneyErrorText.setText(response != null && response.getMessage() != null ? response.getMessage() : getString(R.string.something_went_wrong));
                                    addMoneyErrorText.setTextColor(ContextCompat.getColor(getActivity(), R.color.errortextColor));
                                }
                            } else {
                                addMoneyErrorText.setVisibility(View.VISIBLE);
                                addMoneyErrorText.setText(response != null && response.getMessage() != null ? response.getMessage() : getString(R.string.something_went_wrong));
                                addMoneyErrorText.setTextColor(ContextCompat.getColor(getActivity(), R.color.errortextColor));
                            }



                        }
                    }
                }
            }

        }
    }

    /**
     * Shows the failure reason, or generic text when it is null, in the current form's error text.
     * Mode 0 has no form, so there the only effect is closing the progress dialog.
     */
    @Override
    public void onFailure3(String reason) {
        if (getActivity() != null && isAdded() &&  !getActivity().isFinishing()){
            if (isAdded()) {
                AppHelper.dismissDialog(progressDialog);
                if (mode == 1) {
                    addMoneyErrorText.setVisibility(View.VISIBLE);
                    addMoneyErrorText.setText(reason == null ? getString(R.string.something_went_wrong) : reason);
                    addMoneyErrorText.setTextColor(ContextCompat.getColor(getActivity(), R.color.errortextColor));
                } else if (mode == 2) {
                    redeemErrorText.setVisibility(View.VISIBLE);
                    redeemErrorText.setText(reason == null ? getString(R.string.something_went_wrong) : reason);
                } else if (mode == 3) {
                    transferErrorText.setVisibility(View.VISIBLE);
                    transferErrorText.setText(reason == null ? getString(R.string.something_went_wrong) : reason);
                    transferErrorText.setTextColor(ContextCompat.getColor(getActivity(), R.color.errortextColor));
                }
            }
        }
    }

    /**
     * Dispatches by view identity: the three submit buttons check their form and start a call, and
     * the three chips set a preset amount.
     */
    @Override
    public void onClick(View v) {


        if (v == redeemButton) {

            appUtils.hideKeyboard(getActivity());
            // Any non-empty voucher text is sent as a validateRedeemvoucher request; the reply in
            // onSuccess2 decides whether an OTP step follows.
            if (!(redeemNumberInput.getText().toString().equalsIgnoreCase(""))) {
                request = new ABRequest();
                request.setKey(user.getKey());
                request.setVoucher_number(redeemNumberInput.getText().toString());
                request.setMethod("validateRedeemvoucher");

                if (appUtils.isNetworkAvailable()) {
                    progressDialog = AppHelper.showProgressDialog(getContext());
                    ABConnectionManager.getInstance(getActivity()).getRedeemTopUp(request, this);
                } else {
                    showAlert(getString(R.string.no_internet_connection));
                }
            } else {
                // Empty input moves focus to the field and shows the reason in the redeem error
                // text.
                redeemNumberInput.requestFocus();
                redeemErrorText.setVisibility(View.VISIBLE);
                redeemErrorText.setText(getString(R.string.enter_topup_validation));
            }
        } else if (v == transferMoneyButton) {
            appUtils.hideKeyboard(getActivity());
            topUpNumberInput.clearFocus();
            topUpNumberInput.setError(null);
            amountInput.setError(null);
            amountInput.clearFocus();
            // The mobile number must be exactly 10 characters starting with 7, 8 or 9. Example:
            // "9876543210" passes, "6123456789" fails on its first digit and "98765" fails on
            // length. The amount only has to be non-empty, and the comment is optional.
            if (topUpNumberInput.getText().toString().equalsIgnoreCase("")) {
                topUpNumberInput.setError(getString(R.string.mobile_validation_transfer_money));
                topUpNumberInput.requestFocus();
            } else if (!(topUpNumberInput.getText().toString().startsWith("7") || topUpNumberInput.getText().toString().startsWith("8") || topUpNumberInput.getText().toString().startsWith("9")) || topUpNumberInput.getText().toString().length() != 10) {
                topUpNumberInput.setError(getString(R.string.validmobile_validation));
                topUpNumberInput.requestFocus();
            } else {
                topUpNumberInput.clearFocus();
                topUpNumberInput.setError(null);
                if (amountInput.getText().toString().equalsIgnoreCase("")) {
                    amountInput.setError(getString(R.string.enter_amount_validation));
                    amountInput.requestFocus();
                } else {
                    amountInput.setError(null);
                    amountInput.clearFocus();
                    // Builds a sendmoneynow request. The reply reaches onSuccess2, whose mode 3
                    // branch may ask for an OTP.
                    request = new ABRequest();
                    request.setKey(user.getKey());
                    request.setMobile(topUpNumberInput.getText().toString());
                    request.setAmount(amountInput.getText().toString());
                    request.setComment(commentInput.getText().toString());
                    request.setMethod("sendmoneynow");
                    progressDialog = AppHelper.showProgressDialog(getActivity());
                    ABConnectionManager.getInstance(getActivity()).sendMoney(request, this);
                }

            }
        } else if (v == addMoneyButton) {
            appUtils.hideKeyboard(getActivity());
            addMoneyErrorText.setText(null);
            addMoneyInput.clearFocus();
            // Checks the typed amount against the mode 1 bounds, both ends inclusive. Example with
            // bounds 100 and 10000: 50 shows the greater-than message, 20000 shows the less-than
            // message, and both 100 and 10000 pass.
            if (!TextUtils.isEmpty(addMoneyInput.getText().toString())) {
                enteredAmount = Integer.parseInt(addMoneyInput.getText().toString());
                if (enteredAmount < (Integer.parseInt(minAddValue))) {
                    addMoneyErrorText.setVisibility(View.VISIBLE);
                    addMoneyErrorText.setText("Amount to be added should be greater than Rs " + minAddValue + ".");
                    addMoneyInput.requestFocus();
                } else if (enteredAmount > (Integer.parseInt(maxAddValue))) {
                    addMoneyErrorText.setVisibility(View.VISIBLE);
                    addMoneyErrorText.setText("Amount to be added should be less than Rs " + maxAddValue + ".");
                    addMoneyInput.requestFocus();
                } else {
                    addMoneyErrorText.setText(null);
                    addMoneyInput.clearFocus();

                    addMoneyErrorText.setVisibility(View.GONE);
                    // Once the amount is within range, the payment-card lookup runs with this
                    // fragment as callback; onSuccess then opens the payment screen with
                    // enteredAmount.
                    if (AppHelper.getInstance().isNetworkAvailable()) {
                        request = new ABRequest();
                        if (user != null) {
                            request.setKey(user.getKey());
                        }
                        ABConnectionManager.getInstance(getActivity()).getPaymentCardInfo(this);
                    } else {
                        showAlert(getString(R.string.no_internet_connection));
                    }
                }
            } else {
                addMoneyErrorText.setVisibility(View.VISIBLE);
                addMoneyErrorText.setText(getString(R.string.enter_amount_validation));
                addMoneyInput.requestFocus();
            }
        } else if(v == amount599Button){

            // Selecting a chip colours it as selected with white text and resets the other two.
            // Its amount is written into the input, so it goes through the same range check as a
            // typed amount.
            amount599Button.setBackgroundColor(getResources().getColor(R.color.addmoneyselectButtoncolor));
            amount899Button.setBackgroundColor(getResources().getColor(R.color.addmoneyunselectButtoncolor));
            amount1599Button.setBackgroundColor(getResources().getColor(R.color.addmoneyunselectButtoncolor));

            amount599Button.setTextColor(getResources().getColor(R.color.white));

            amount899Button.setTextColor(getResources().getColor(R.color.maintheme_color));
            amount1599Button.setTextColor(getResources().getColor(R.color.maintheme_color));
            addMoneyInput.setText("599");
            addMoneyInput.setError(null);
            addMoneyErrorText.setText(null);
        }

        else if(v == amount899Button){

            // Same selection rule for the 899 chip.
            amount599Button.setBackgroundColor(getResources().getColor(R.color.addmoneyunselectButtoncolor));
            amount899Button.setBackgroundColor(getResources().getColor(R.color.addmoneyselectButtoncolor));
            amount1599Button.setBackgroundColor(getResources().getColor(R.color.addmoneyunselectButtoncolor));

            amount899Button.setTextColor(getResources().getColor(R.color.white));

            amount599Button.setTextColor(getResources().getColor(R.color.maintheme_color));
            amount1599Button.setTextColor(getResources().getColor(R.color.maintheme_color));
            addMoneyInput.setText("899");
            addMoneyInput.setError(null);
            addMoneyErrorText.setText(null);

        }
        else if(v == amount1599Button){

            // Same selection rule for the 1599 chip.
            amount599Button.setBackgroundColor(getResources().getColor(R.color.addmoneyunselectButtoncolor));
            amount899Button.setBackgroundColor(getResources().getColor(R.color.addmoneyunselectButtoncolor));
            amount1599Button.setBackgroundColor(getResources().getColor(R.color.addmoneyselectButtoncolor));

            amount1599Button.setTextColor(getResources().getColor(R.color.white));

            amount599Button.setTextColor(getResources().getColor(R.color.maintheme_color));
            amount899Button.setTextColor(getResources().getColor(R.color.maintheme_color));
            addMoneyInput.setText("1599");
            addMoneyInput.setError(null);
            addMoneyErrorText.setText(null);
        }
    }

    /**
     * OK-only alert that a tap outside cannot cancel. It is stored in alertDialog so that an OTP
     * flow can close it, and it is skipped once the fragment is detached.
     */
    private void showAlert(String message) {
        if (isAdded()) {
            alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setMessage(appUtils.createLightSpannable(message));
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }
    /**
     * Confirmation after a completed payment. OK clears the amount, refetches the parent's
     * transactions and moves the pager to item 0. AlertDialog's own button handling dismisses the
     * dialog.
     */
    private void showAddMoneySuccess(String message) {
        if (isAdded()) {
            alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setMessage(appUtils.createLightSpannable(message));
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    addMoneyInput.setText("");
                    if (parentFragment != null) {
                        parentFragment.fetchTransactions();
                        parentFragment.viewPager.setCurrentItem(0);
                        parentFragment.pagerAdapter.notifyDataSetChanged();
                    }
                }
            });
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }

    // Verifies an OTP delivered through the local "SMS_EVENT" broadcast
    private final BroadcastReceiver otpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("OTP");

            // Acts only while an OTP dialog is open for a stored request, so broadcasts arriving
            // at other times are ignored. The OTP becomes the request data and is verified just as
            // the dialog's button would do it, but without a progress dialog.
            if (message != null && request != null && otpDialog != null && otpDialog.isShowing()) {
                if (appUtils.isNetworkAvailable()) {
                    request.setData(message);
                    ABConnectionManager.getInstance(getActivity()).getRedeemTopUp(request, WalletFragment.this);
                } else {
                    showAlert(getString(R.string.no_internet_connection));
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering on pause pairs with the registration in onResume, so OTP broadcasts are
        // received only while this page is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(otpReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(otpReceiver, new IntentFilter("SMS_EVENT"));
    }
    /**
     * Hides every error panel and form and shows the list; this default is then narrowed by
     * mode-specific code.
     */
    private void hideErrorLayouts(){
        if (isAdded()) {
            networkLayout.setVisibility(View.GONE);
            busLayout.setVisibility(View.GONE);
            abhicashLayout.setVisibility(View.GONE);
            tripsLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            transactionsList.setVisibility(View.VISIBLE);
            transferMoneyLayout.setVisibility(View.GONE);
            redeemTopupLayout.setVisibility(View.GONE);
            addMoneyTopupLayout.setVisibility(View.GONE);

        }
    }
    /**
     * Shows the error area with only the network panel visible, the message as its subtitle and
     * the network image loaded through Picasso, and hides the list and all forms.
     */
    private void showNetworkError(String message){
        if (isAdded()) {
            errorLayout.setVisibility(View.VISIBLE);
            networkLayout.setVisibility(View.VISIBLE);
            networkErrorSubTitle.setText(message);
            busLayout.setVisibility(View.GONE);
            abhicashLayout.setVisibility(View.GONE);
            tripsLayout.setVisibility(View.GONE);
            transactionsList.setVisibility(View.GONE);
            transferMoneyLayout.setVisibility(View.GONE);
            redeemTopupLayout.setVisibility(View.GONE);
            addMoneyTopupLayout.setVisibility(View.GONE);

            Picasso.with(getActivity().getApplicationContext()).load( R.drawable.error_network).into(networkErrorImage);
        }
        }
    /**
     * Same as showNetworkError, but shows the panel used for an empty transaction history.
     */
    private void showAbhicashError(String message){
        if (isAdded()) {
            errorLayout.setVisibility(View.VISIBLE);
            tripsLayout.setVisibility(View.GONE);
            abhicashSubTitle.setText(message);
            networkLayout.setVisibility(View.GONE);
            busLayout.setVisibility(View.GONE);
            abhicashLayout.setVisibility(View.VISIBLE);
            transactionsList.setVisibility(View.GONE);
            transferMoneyLayout.setVisibility(View.GONE);
            redeemTopupLayout.setVisibility(View.GONE);
            addMoneyTopupLayout.setVisibility(View.GONE);
            Picasso.with(getActivity().getApplicationContext()).load(R.drawable.error_abhicash).into(abhicashErrorImage);
        }
    }
    /**
     * Disables the resend link for 10000 ms, reapplying the disabled state on each 1000 ms tick,
     * then enables it again. resendText must already be bound, so this is called only after the
     * dialog views are found. Colours come from the dialog's context, since the timer can outlive
     * this page when the pager rebuilds its pages after a completed redeem or transfer.
     */
    public void startResendTimer() {
        if(resendText!=null) {
            // Held in a local variable so that the timer keeps working on the view it started
            // with, even if a later showOtpDialog binds resendText to a new dialog. CountDownTimer
            // also calls onTick once at start, so the link is disabled at once.
            final TextView resendView = resendText;
            new CountDownTimer(10000L, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    resendView.setEnabled(false);
                    resendView.setClickable(false);
                    resendView.setTextColor(ContextCompat.getColor(resendView.getContext(), R.color.loginEditTextColor));
                }

                @Override
                public void onFinish() {
                    resendView.setEnabled(true);
                    resendView.setClickable(true);
                    resendView.setTextColor(ContextCompat.getColor(resendView.getContext(), R.color.facebook_color));
                }
            }.start();
        }
    }

    @Override
    public void onSuccess(ABPaymentCardResponse response) {
        // Opens the payment screen with the card data and the amount as a string, so 599 becomes
        // "599", and expects the result in onActivityResult. Does nothing if the response is null
        // or the fragment is detached.
        if(response!=null && isAdded()){
            Intent intent ;
            intent = new Intent (getActivity(),ABPaymentFragmentAddMoney.class);
            intent.putExtra("paymentTypesResponse",response);
            intent.putExtra("amount",String.valueOf(enteredAmount));
            startActivityForResult(intent, 10010);
        }
    }

    @Override
    public void onFailure(String reason) {
        // A failed payment-card lookup is shown as a plain alert with the given reason.
        showAlert(reason);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);

        // Branches on the result code, not the request code. 10011 with both "amount" and
        // "Success_message" extras counts as a completed add, which is tracked and then confirmed;
        // any other result is ignored.
        switch(resultCode){
            case 10011:
                if(data != null && data.getExtras() != null) {
                    lastAmount = (String) data.getExtras().get("amount");
                    successMessage = (String) data.getExtras().get("Success_message");
                    if (successMessage != null && lastAmount != null) {
                        trackAddMoney();
                        showAddMoneySuccess(successMessage);
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Reports an add-money event. AMOUNT is lastAmount or "NA", SUCCESS is YES when successMessage
     * is set, and FAILURE is always NO. The same map goes to tagEvent and, serialized to JSON with
     * Gson, to logEvent. Example: lastAmount "599" with a message gives AMOUNT 599, SUCCESS YES,
     * FAILURE NO, with key order set by the HashMap. Any exception is printed and swallowed, so
     * tracking cannot stop the success dialog that onActivityResult shows next.
     */
    public void trackAddMoney() {

        try{
            Map<String, String> param = new HashMap<>();

            if (lastAmount != null) {
                param.put("AMOUNT", lastAmount);
            } else {
                param.put("AMOUNT", "NA");

            }

            if (successMessage != null) {
                param.put("SUCCESS", "YES");
            } else {
                param.put("SUCCESS", "NO");
            }
            param.put("FAILURE", "NO");

            appUtils.tagEvent("Add Money", param);
            Gson gson;
            gson = new Gson();
            String jsonAttr = gson.toJson(param);
            appUtils.logEvent("Localytics", jsonAttr);
        }catch (Exception e){
            e.printStackTrace();
        }


    }
}
