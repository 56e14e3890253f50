/*
 * Runs password recovery: the user enters an email or a 10-digit mobile number and the server is
 * asked to start recovery. Depending on what each reply requires, the screen then shows an OTP
 * dialog, a dialog for entering a mobile number, a confirmation alert or an error. The field
 * request carries the server key, the mobile number and the OTP between these steps, and it is
 * replaced when a reply calls for a new one. onSuccess2 opens the reset-password screen once the
 * server asks for a password, and onActivityResult returns the user from there to the caller.
 * Counters and flags gathered along the way are sent by logForgotPasswordResult when the user
 * leaves or a reset finishes.
 */
package com.zensavel.mobile.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABLoginResponse;
import com.zensavel.mobile.datamodel.ABRequest;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class ABForgotFragment extends BaseActivity implements ABConnectionManager.LoginCallback, ABConnectionManager.ForgotPasswordCallback {
    private EditText emailEditText;
    TextView errorTextView;
    private AppHelper appHelper;
    private User user;
    private ABRequest request;
    AlertDialog messageDialog;
    String email;
    private String mobileNumber;
    /**
     * Outcome reported by logForgotPasswordResult. It is set true only in onActivityResult when
     * the reset screen returns data; failures and leaving set it false.
     */
    private boolean success;
    /**
     * Set when a reply asks for a new password, which sends the user to the reset screen; logged
     * as "Auto Login".
     */
    private boolean autoLogin;
    TextInputLayout otpInputLayout;
    private TextView resendTextView;
    /**
     * Copied from the "Origin" extra and logged as-is; it stays null when the intent has no
     * extras.
     */
    String origin;
    /**
     * Counts submits that passed validation, including those stopped afterwards by a missing
     * network.
     */
    int attempts = 0;
    /**
     * Stays true once the resend link has been tapped, even if no request was sent; logged as
     * "Resend OTP".
     */
    boolean resendClicked = false;
    /**
     * True only while a resend request is pending. showOtpDialog clears it, so only the reply to a
     * resend shows a toast.
     */
    boolean otpResendRequested = false;
    int resendCount = 0;
    private Dialog mobileDialog;
    private EditText mobileEditText;
    private int mobileSubmitCount;
    private Dialog otpDialog;
    Button submitButton;

    /**
     * Copies the stored user only when one exists; otherwise user keeps its previous value.
     */
    void loadCurrentUser() {
        if (AppHelper.getInstance().getUser() != null) {
            user = AppHelper.getInstance().getUser();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.app.abhibus.R.layout.fragment_forgot);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        invalidateOptionsMenu();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        autoLogin = false;
        // email starts empty and is replaced only when the intent carries extras, so the text box
        // is pre-filled from the "email" extra.
        email = "";
        if (getIntent().getExtras() != null) {
            origin = getIntent().getStringExtra("Origin");
            email = getIntent().getStringExtra("email");
        }
        loadCurrentUser();
        // When a user is already loaded, the account screen opens and this activity finishes.
        // finish() does not return, so the rest of onCreate still runs.
        if (user != null) {
            Intent accountFragment = new Intent(ABForgotFragment.this, MyAccountFragment.class);
            startActivity(accountFragment);
            finish();
        }
        appHelper = AppHelper.getInstance();
        appHelper.trackScreen("Forgot Password");
        getSupportActionBar().setTitle(appHelper.createRegularSpannable("Forgot Password"));
        submitButton = (Button) findViewById(com.app.abhibus.R.id.submit_button);
        emailEditText = (EditText) findViewById(com.app.abhibus.R.id.emailEditText);
        errorTextView = (TextView) findViewById(com.app.abhibus.R.id.errorTextView);
        submitButton.setTypeface(appHelper.getRegularTypeface());
        emailEditText.setTypeface(appHelper.getPrimaryTypeface());
        emailEditText.setText(email);
        errorTextView.setVisibility(View.GONE);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appHelper.hideKeyboard(ABForgotFragment.this);
                errorTextView.setVisibility(View.GONE);
                request = new ABRequest();
                appHelper.hideKeyboard(ABForgotFragment.this);
                // Inputs are checked in this order: empty shows an error. Exactly 10 characters
                // starting with 7, 8 or 9 counts as a mobile number: only the first character and
                // the length are checked, so "9876543210" goes this way. Anything else must pass
                // isValidEmailWithDomain.
                if (emailEditText.getText().toString().equalsIgnoreCase("")) {
                    emailEditText.setError(getString(R.string.email_mobile_Emptyvalidation));
                    emailEditText.requestFocus();
                } else if ((emailEditText.getText().toString().startsWith("7") || emailEditText.getText().toString().startsWith("8") || emailEditText.getText().toString().startsWith("9")) && emailEditText.getText().toString().length() == 10) {
                    emailEditText.setError(null);
                    emailEditText.clearFocus();
                    // The mobile number is sent through setEmail, the same field the email branch
                    // uses.
                    request.setEmail(emailEditText.getText().toString());
                    // Counted before the network check, so an offline submit is still an attempt.
                    attempts = attempts + 1;
                    if (appHelper.isNetworkAvailable()) {
                        showProgress();
                        ABConnectionManager.getInstance(ABForgotFragment.this).forgotPassword(request, (ABConnectionManager.ForgotPasswordCallback) ABForgotFragment.this);
                    } else {
                        showAlert(getString(R.string.no_internet_connection));
                    }
                } else if (!appHelper.isValidEmailWithDomain(emailEditText.getText().toString())) {
                    emailEditText.setError(getString(R.string.email_mobile_validation));
                    emailEditText.requestFocus();
                } else {
                    emailEditText.setError(null);
                    emailEditText.clearFocus();
                    request.setEmail(emailEditText.getText().toString());
                    attempts = attempts + 1;
                    if (appHelper.isNetworkAvailable()) {
                        showProgress();
                        ABConnectionManager.getInstance(ABForgotFragment.this).forgotPassword(request, (ABConnectionManager.ForgotPasswordCallback) ABForgotFragment.this);
                    } else {
                        showAlert(getString(R.string.no_internet_connection));
                    }

                }
            }
        });
    }

    /**
     * An OTP read from SMS arrives as the local broadcast "SMS_EVENT" with extra "OTP" and is
     * verified at once. It is ignored until the reply to a submit has shown the OTP dialog.
     */
    final BroadcastReceiver otpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String otpString = intent.getStringExtra("OTP");
            // request is non-null after any submit, so otpDialog is what holds the OTP back until
            // a reply has shown the dialog. The OTP is added to the request that showOtpDialog
            // last stored.
            if (request != null && otpDialog != null) {
                request.setOtp(otpString);
                appHelper.hideKeyboard(ABForgotFragment.this);
                showProgress();
                ABConnectionManager.getInstance(ABForgotFragment.this).validateOtp(request, ABForgotFragment.this);
            }
        }
    };


    /**
     * Picks one branch per reply. Required "otp" opens the OTP dialog; required "mobile" opens the
     * mobile dialog; status "Success" shows an alert that finishes the activity; anything else
     * shows error text. "required" is tested before status, so a reply with required=otp and
     * status=Success opens the OTP dialog.
     */
    @Override
    public void onSuccess(ABLoginResponse response) {
        hideProgress();
        if (response != null) {
            if (response.getRequired() != null && response.getRequired().equalsIgnoreCase("otp")) {
                // A fresh request drops the typed input and keeps the server key. A mobile number
                // in the reply goes into both email and mobile, which the resend link and the
                // dialog title read.
                request = new ABRequest();
                request.setKey(response.getKey());
                if(response.getMobile() != null){
                    request.setEmail(response.getMobile());
                    request.setMobile(response.getMobile());
                    mobileNumber = response.getMobile();
                }
                // An open OTP dialog is closed first, so a resend does not stack a second dialog
                // on top of it.
                if (otpDialog != null && otpDialog.isShowing()) {
                    otpDialog.dismiss();
                }
                // Only the reply to a resend shows a toast; a first submit opens the dialog
                // without one.
                if (otpResendRequested) {
                    Toast.makeText(ABForgotFragment.this, response.getMessage() != null ? response.getMessage() : getString(R.string.forgot_otp_sent_mobile), Toast.LENGTH_LONG).show();
                }
                showOtpDialog(request);
            } else if (response.getRequired() != null && response.getRequired().equalsIgnoreCase("mobile")) {
                request = new ABRequest();
                request.setKey(response.getKey());
                if (response.getMobile() != null) {
                    request.setEmail(response.getMobile());
                    request.setMobile(response.getMobile());
                }
                if (otpDialog != null && otpDialog.isShowing()) {
                    otpDialog.dismiss();
                }
                showMobileUpdateDialog(request);
            } else if (response.getStatus() != null && response.getStatus().equalsIgnoreCase("Success")) {
                // A reset sent by email is still logged as not successful; only a reset finished
                // on the reset screen sets success.
                success = false;
                errorTextView.setVisibility(View.GONE);
                if (!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ABForgotFragment.this);
                    AlertDialog alert = builder.create();
                    if (response.getMessage() != null) {
                        // The alert always shows the fixed forgot-password text; the server
                        // message only decides whether any text is set at all.
                        alert.setMessage(appHelper.createLightSpannable(getString(com.app.abhibus.R.string.forgotpassword_text)));
                    }
                    alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();
                }
            } else {
                success = false;
                errorTextView.setVisibility(View.VISIBLE);
                if (response.getMessage() != null) {
                    errorTextView.setText(response.getMessage());
                } else {
                    errorTextView.setText(getString(com.app.abhibus.R.string.something_went_wrong));
                }
            }
        } else {
            success = false;
            errorTextView.setVisibility(View.VISIBLE);
            errorTextView.setText(getString(com.app.abhibus.R.string.something_went_wrong));
        }
    }


    /**
     * Builds a full-width dialog for entering a mobile number. When called from onSuccess, the
     * parameter and the field request are the same object, and the click handler writes to the
     * field.
     */
    public void showMobileUpdateDialog(ABRequest request) {
        if (!isFinishing()) {
        mobileDialog = new Dialog(ABForgotFragment.this);
        mobileDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mobileDialog.setCancelable(true);
        mobileDialog.setContentView(com.app.abhibus.R.layout.update_mobile);
        Typeface light = AppHelper.getInstance().getLightTypeface();
        TextView updateMobileTextView = (TextView) mobileDialog.findViewById(com.app.abhibus.R.id.updateMobileTextView);
        final TextView mobileErrorText = (TextView) mobileDialog.findViewById(com.app.abhibus.R.id.errorTextView);
        mobileErrorText.setTypeface(light);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = mobileDialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        // Copying the window's attributes and then widening them makes the dialog span the screen
        // width, while its height fits its content.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        updateMobileTextView.setTypeface(light);
        mobileEditText = (EditText) mobileDialog.findViewById(com.app.abhibus.R.id.updateEditText);
        mobileEditText.setTypeface(light);
        Button confirmButton = (Button) mobileDialog.findViewById(com.app.abhibus.R.id.btn_update_mobile);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String textNumber = mobileEditText.getText().toString();
                // Valid means exactly 10 characters starting with 7, 8 or 9: "9123456789" passes,
                // while "6123456789" and "912345678" fail.
                if (null != mobileEditText.getText().toString() && mobileEditText.getText().toString().length() == 10 && (mobileEditText.getText().toString().startsWith("7") || mobileEditText.getText().toString().startsWith("8") || mobileEditText.getText().toString().startsWith("9"))) {
                    mobileSubmitCount += 1;
                    mobileErrorText.setVisibility(View.GONE);
                    ABForgotFragment.this.request.setMobile(mobileEditText.getText().toString());
                    showProgress();
                    appHelper.hideKeyboard(ABForgotFragment.this);
                    // The update goes out with the shared request, which now holds the server key
                    // together with the new number.
                    ABConnectionManager.getInstance(ABForgotFragment.this).updateMobileNumber(ABForgotFragment.this.request, ABForgotFragment.this);
                } else {
                    mobileErrorText.setText(getString(R.string.validmobile_validation));
                    mobileErrorText.setVisibility(View.VISIBLE);
                }
            }
        });
        mobileDialog.show();
        }
    }


    @Override
    public void onFailure(String message) {
        hideProgress();
        success = false;
        errorTextView.setVisibility(View.VISIBLE);
        errorTextView.setText(message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow, like the back key, logs the session as unsuccessful and finishes;
        // super.onOptionsItemSelected still runs afterwards.
        if (id == android.R.id.home) {
            success = false;
            logForgotPasswordResult();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        success = false;
        logForgotPasswordResult();
        finish();
    }

    /**
     * Builds a new dialog on every call and stores the given request as the shared one. It clears
     * otpResendRequested so that only a later resend tap leads to a toast.
     */
    public void showOtpDialog(ABRequest request) {
        if (!isFinishing()) {
            otpResendRequested = false;
            this.request = request;
            otpDialog = new Dialog(ABForgotFragment.this);
            otpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            otpDialog.setCancelable(true);
            otpDialog.setContentView(com.app.abhibus.R.layout.confirm_otp);

            final EditText otpInput = (EditText) otpDialog.findViewById(R.id.inputOtp);
            otpInputLayout = (TextInputLayout) otpDialog.findViewById(com.app.abhibus.R.id.inputOtpInputLayout);

            final TextView otpErrorText = (TextView) otpDialog.findViewById(com.app.abhibus.R.id.errorTextView);
            TextView updateMobileTextView = (TextView) otpDialog.findViewById(com.app.abhibus.R.id.updatemobileTitleText);
            resendTextView = (TextView) otpDialog.findViewById(com.app.abhibus.R.id.resendTextView);
            final ImageView editImageView = (ImageView) otpDialog.findViewById(com.app.abhibus.R.id.editImageView);
            final Button confirmButton = (Button) otpDialog.findViewById(com.app.abhibus.R.id.btn_verify_otp);

            otpErrorText.setTypeface(appHelper.getLightTypeface());
            updateMobileTextView.setTypeface(appHelper.getLightTypeface());
            resendTextView.setTypeface(appHelper.getRegularTypeface());

            editImageView.setVisibility(View.GONE);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            Window window = otpDialog.getWindow();
            layoutParams.copyFrom(window.getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);

            // Needs resendTextView set above; with a null view, startResendCountdown does nothing.
            startResendCountdown();
            // The title uses the request's email field with "+91-" when it is set. Otherwise it
            // uses the typed text, with "+91-" only when that text is exactly 10 digits, and as-is
            // in any other case.
            if (this.request.getEmail() != null) {
                updateMobileTextView.setText(getString(com.app.abhibus.R.string.otp_title2)+" +91-"+this.request.getEmail());
            }else if(emailEditText.getText().toString().matches("[0-9]+") && emailEditText.getText().toString().length() == 10) {
                updateMobileTextView.setText(getString(com.app.abhibus.R.string.otp_title2) + " +91-"+emailEditText.getText().toString());
            }else
                updateMobileTextView.setText(getString(com.app.abhibus.R.string.otp_title2) + " "+emailEditText.getText().toString());

            otpInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Focusing the OTP box clears both its own error and the dialog's error text.
                    if (hasFocus) {
                        otpInput.setError(null);
                        if (otpErrorText != null) {
                            otpErrorText.setText("");
                            otpErrorText.setVisibility(View.GONE);
                        }
                    }
                }
            });

            resendTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resendClicked = true;
                    // A resend sends the current request, key included, back through
                    // forgotPassword. When the request has no email, the tap only sets
                    // resendClicked.
                    if (ABForgotFragment.this.request.getEmail() != null) {
                        if (appHelper.isNetworkAvailable()) {
                            otpResendRequested = true;
                            resendCount = resendCount + 1;
                            showProgress();
                            ABConnectionManager.getInstance(ABForgotFragment.this).forgotPassword(ABForgotFragment.this.request, (ABConnectionManager.ForgotPasswordCallback) ABForgotFragment.this);
                        } else {
                            success = false;
                            showAlert(getString(R.string.no_internet_connection));
                        }
                    }
                }
            });


            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty OTP never reaches the server; the error text stays until the box
                    // regains focus or a valid OTP is sent.
                    if (otpInput.getText() != null && !otpInput.getText().toString().equals("")) {
                        otpErrorText.setVisibility(View.GONE);
                        ABForgotFragment.this.request.setOtp(otpInput.getText().toString());
                        appHelper.hideKeyboard(ABForgotFragment.this);
                        showProgress();
                        ABConnectionManager.getInstance(ABForgotFragment.this).validateOtp(ABForgotFragment.this.request, ABForgotFragment.this);
                    } else {
                        success = false;
                        otpErrorText.setVisibility(View.VISIBLE);
                        otpErrorText.setText("Please enter OTP.");
                    }
                }
            });
            otpDialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 274 only warns on denial or cancellation; a grant needs no action here, and
            // other codes go to the superclass.
            case 274: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    // permission denied.
                    Toast.makeText(ABForgotFragment.this, "OTP may not detect automatically as you have declined the permission.", Toast.LENGTH_LONG).show();
                }
                return;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The OTP receiver listens only between onResume and onPause, so an SMS broadcast sent
        // while the screen is paused is not handled.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(otpReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(otpReceiver, new IntentFilter("SMS_EVENT"));
    }


    /**
     * Applies two checks to the same reply, not a choice of one. Required "otp" reopens the OTP
     * dialog with a "verifyAccount" request, and then the status is tested on its own. A reply
     * with required=otp and no success status therefore also shows the error on the new dialog.
     */
    @Override
    public void onSuccess2(ABLoginResponse response) {
        hideProgress();
        if (response != null) {
            if (response.getRequired() != null && response.getRequired().equalsIgnoreCase("otp")) {
                if (otpDialog != null && otpDialog.isShowing()) {
                    otpDialog.dismiss();
                }
                if (messageDialog != null && messageDialog.isShowing()) {
                    messageDialog.dismiss();
                }
                if (mobileDialog != null && mobileDialog.isShowing()) {
                    mobileDialog.dismiss();
                }
                ABRequest apiRequest = new ABRequest();
                apiRequest.setKey(response.getKey());
                apiRequest.setMethod("verifyAccount");
                // The mobile number comes first from the reply, then from the mobile dialog if one
                // was ever built, then from the last stored mobileNumber.
                if (response.getMobile() != null) {
                    apiRequest.setMobile(response.getMobile());
                    apiRequest.setEmail(response.getMobile());
                    mobileNumber=response.getMobile();
                } else if (mobileEditText != null) {
                    apiRequest.setMobile(mobileEditText.getText().toString());
                    apiRequest.setEmail(mobileEditText.getText().toString());
                } else if (mobileNumber != null) {
                    apiRequest.setMobile(mobileNumber);
                    apiRequest.setEmail(mobileNumber);
                }
                if (otpResendRequested) {
                    Toast.makeText(ABForgotFragment.this, response.getMessage() != null ? response.getMessage() : getString(R.string.otp_sent_mobile), Toast.LENGTH_LONG).show();
                }
                showOtpDialog(apiRequest);
            }
            // "Success" and "Y" both count as success, but only a reply that also requires
            // "password" leads on. A success with any other requirement changes nothing here.
            if (response.getStatus() != null && (response.getStatus().equalsIgnoreCase("Success") || response.getStatus().equalsIgnoreCase("Y"))) {
                if (response.getRequired() != null && response.getRequired().equalsIgnoreCase("password")) {
                    if (otpDialog != null && otpDialog.isShowing()) {
                        otpDialog.dismiss();
                    }
                    if (mobileDialog != null && mobileDialog.isShowing()) {
                        mobileDialog.dismiss();
                    }
                    autoLogin = true;
                    HashMap<String, String> eventValues = new HashMap<>();
                    eventValues.put("Category", "Search Bus Screen-my account-Login-Forgotpassword");
                    eventValues.put("Action", "Submit");
                    eventValues.put("Label", "Users successfully retrieved password");
                    appHelper.trackGaEvent("Forgot Password", eventValues);
                    Intent resetFragment = new Intent(ABForgotFragment.this, ABResetPasswordFragment.class);
                    if (response.getSession_id() != null) {
                        resetFragment.putExtra("Session", response.getSession_id());
                    }
                    if (response.getMobile() != null) {
                        resetFragment.putExtra("Mobile", response.getMobile());
                    }
                    // Request code 1004 is what onActivityResult matches to close this screen
                    // after a reset.
                    startActivityForResult(resetFragment, 1004);
                }
            } else {
                success = false;
                // Once an OTP dialog has been created, the field keeps it even after it is
                // dismissed. From then on errors go to the dialog, and only while it is showing;
                // before any dialog exists, they go to an alert.
                if (otpDialog != null) {
                    if (otpDialog.isShowing()) {
                        otpInputLayout.setError(response != null && response.getMessage() != null ? response.getMessage() : getString(R.string.failed_to_verify_otp));
                    }
                } else {
                    showAlert(response.getMessage() != null ? response.getMessage() : getString(R.string.something_went_wrong));
                }

            }
        } else {
            success = false;
            if (otpDialog != null && otpDialog.isShowing()) {
                otpInputLayout.setError(getString(R.string.failed_to_verify_otp));
            }
        }
    }

    @Override
    public void onFailure3(String errorMessage) {
        success = false;
        hideProgress();
        if (otpDialog != null) {
            if (otpDialog.isShowing()) {
                otpInputLayout.setError(errorMessage != null ? errorMessage : getString(R.string.failed_to_verify_otp));
            }
        } else {
            showAlert(errorMessage != null ? errorMessage : getString(R.string.failed_to_verify_otp));
        }
    }


    private void showAlert(String msg) {
        if (!isFinishing()) {
            // Kept in messageDialog so that onSuccess2 can close it when an OTP dialog opens; no
            // dialog is shown while the activity is finishing.
            messageDialog = new AlertDialog.Builder(ABForgotFragment.this).create();
            messageDialog.setMessage(appHelper.createLightSpannable(msg));
            messageDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            messageDialog.setCanceledOnTouchOutside(false);
            messageDialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1004: {
                // Any returned data ends this screen with result 103, whatever the reset screen's
                // result code. With no extras the returned user is whatever user already held; a
                // return without data leaves this screen open.
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        user = (User) extras.get("user");
                    }
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("user", user);
                    success = true;
                    logForgotPasswordResult();
                    intent.putExtras(bundle);
                    setResult(103, intent);
                    finish();
                }
                break;
            }
            default:
        }
    }


    /**
     * For one submit, one resend and a finished reset, it logs Success YES, Attempts "1", Resend
     * OTP YES, Resend OTP Attempts "1" and Auto Login YES. Origin may be null, which HashMap
     * accepts. Exceptions are swallowed so that leaving is not blocked.
     */
    public void logForgotPasswordResult() {
        try {
            Map<String, String> eventAttributes = new HashMap<>();
            if (success) {
                eventAttributes.put("Success", "YES");
            } else {
                eventAttributes.put("Success", "NO");
            }
            eventAttributes.put("Attempts", String.valueOf(attempts));
            if (resendClicked) {
                eventAttributes.put("Resend OTP", "YES");
            } else {
                eventAttributes.put("Resend OTP", "NO");
            }
            eventAttributes.put("Origin", origin);

            eventAttributes.put("Resend OTP Attempts", String.valueOf(resendCount));

            if (autoLogin) {
                eventAttributes.put("Auto Login", "YES");
            } else {
                eventAttributes.put("Auto Login", "NO");
            }

            Gson gson = new Gson();
            String json = gson.toJson(eventAttributes);
            appHelper.logEvent("Localytics", json);
            appHelper.tagEvent("Forgot Password", eventAttributes);
        } catch (Exception ex) {

        }
    }

    public void startResendCountdown() {

        if (resendTextView != null) {
            // Captured so that each timer acts on the view of the dialog that started it, even
            // after resendTextView points to a newer dialog.
            final TextView resendView = resendTextView;
            // Runs for 10 s with a tick each second. The first tick comes right after start, so
            // the link is disabled and greyed at once, and it is enabled again when the timer
            // finishes.
            new CountDownTimer(10000, 1000) {

                public void onTick(long millisUntilFinished) {
                    resendView.setEnabled(false);
                    resendView.setClickable(false);
                    resendView.setTextColor(ContextCompat.getColor(ABForgotFragment.this, com.app.abhibus.R.color.loginEditTextColor));

                }

                public void onFinish() {
                    resendView.setEnabled(true);
                    resendView.setClickable(true);
                    resendView.setTextColor(ContextCompat.getColor(ABForgotFragment.this, com.app.abhibus.R.color.facebook_color));
                }
            }.start();
        }
    }

}
