/*
 * Runs a signup screen as an Activity. It checks a form of name, email, mobile and two passwords
 * in a fixed order, then sends a registration request through the ABConnectionManager singleton,
 * which answers through the callback methods below. A Success reply that asks for an OTP opens a
 * verification dialog, where the user can type the code, ask for a resend or change the mobile
 * number; an SMS broadcast can also fill in the code and confirm it. A reply marked verified shows
 * a success dialog whose OK button records the user with several analytics services, then returns
 * the user to the caller with result code 1002. Shared fields such as registerRequest, the dialogs
 * and the attempt counters carry state between these steps, and sendSignupAnalytics reports the
 * counters when the user backs out or registration completes.
 */
package com.zensavel.mobile.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABLoginResponse;
import com.zensavel.mobile.datamodel.ABRequest;
import com.zensavel.mobile.datamodel.LoginRequest;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.tune.Tune;
import com.tune.TuneGender;

import java.util.HashMap;
import java.util.Map;

/**
 * Extends BaseActivity, so it owns the whole screen, its toolbar menu and back handling. It passes
 * itself as the callback to every ABConnectionManager call in this class, so registration, resend,
 * mobile update, OTP confirmation and broadcast-triggered login replies all arrive at this one
 * instance.
 */
public class ABRegisterFragment extends BaseActivity implements ABConnectionManager.LoginCallback, ABConnectionManager.RegistrationCallback {

    private EditText firstNameEditText;
    private EditText emailEditText;
    private EditText mobileEditText;
    private EditText newPasswordEditText;
    private EditText confirmPasswordEditText;
    private ImageView newPasswordEyeIcon;
    private ImageView confirmPasswordEyeIcon;
    /**
     * Assigned only when the update-mobile dialog is built. onSuccess2 falls back to it for the
     * number to show, so it stays null until that dialog has opened at least once.
     */
    private EditText updateMobileEditText;
    /**
     * Eye-icon toggle flags for the two password fields, where false means masked. The two update
     * methods read them to choose both the icon and the text transformation.
     */
    private boolean newPasswordVisible;
    private boolean confirmPasswordVisible;

    private AppHelper appHelper;
    /**
     * Replaced with a fresh request on each register tap, then by showOtpDialog with the verify
     * request. The resend, confirm and update-mobile calls all reuse whatever it holds at that
     * moment.
     */
    private ABRequest registerRequest;
    /**
     * Rebuilt on every showOtpDialog call. The SMS receiver confirms a code only once this is
     * non-null, even if the dialog has since been dismissed.
     */
    private Dialog otpDialog;
    private User currentUser;

    /**
     * Kept apart from the spinner that showProgress and hideProgress manage. Only the verify
     * button creates it, and onSuccess2 and onFailure3 dismiss it.
     */
    private ProgressDialog progressDialog2;

    AlertDialog successDialog;
    AlertDialog errorDialog;

    /**
     * Reported as Successful YES or NO by sendSignupAnalytics. It is set true only in the success
     * dialog's OK handler and reset to false on every failure path.
     */
    private boolean registrationSucceeded = false;
    /**
     * Read from the launching intent's Origin extra. getStringExtra gives null when that extra is
     * absent, and the value goes into analytics as it is.
     */
    private String origin;
    /**
     * Becomes true only when the SMS receiver submits a code, so the analytics report can tell an
     * automatic confirmation from a typed one.
     */
    private boolean autoLogin;
    Button registerButton;
    TextView errorTextView;
    /**
     * Counters reported by sendSignupAnalytics. attemptCount rises once per form that passes every
     * check, even without network. resendCount rises once per resend sent with network.
     * updateMobileCount rises once per new number that passes its check.
     */
    int attemptCount=0;
    int resendCount=0;
    int updateMobileCount=0;
    private Dialog updateMobileDialog;
    private TextView resendTextView;
    boolean resendRequested=false;

    /**
     * False while the OTP dialog opens after registration or a mobile update, and true after a
     * resend tap. The OTP reply shows its toast only when this is true, and showOtpDialog resets
     * it afterwards, so each resend tap produces one toast.
     */
    boolean showOtpToast=false;

    /**
     * Sends analytics before anything else, so every back press logs a signup event, even one that
     * only closes a dialog. Each press closes one layer: the OTP dialog first, then the success
     * dialog, then the error dialog. The screen itself closes only when none of them is showing.
     */
    @Override
    public void onBackPressed() {
        sendSignupAnalytics();
        if (otpDialog != null && otpDialog.isShowing()) {
            otpDialog.dismiss();
        }
        else if (successDialog != null && successDialog.isShowing()) {
            successDialog.dismiss();
        }
        else if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Leaves currentUser untouched when the helper has no saved user, so a null field here means
     * nobody is signed in.
     */
    void loadSavedUser() {
        if (AppHelper.getInstance().getUser() != null) {
            currentUser = AppHelper.getInstance().getUser();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_registration);
        appHelper = AppHelper.getInstance();
        appHelper.trackScreen("Register");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        invalidateOptionsMenu();
        setSupportActionBar(toolbar);
        autoLogin=false;
        newPasswordVisible=false;
        confirmPasswordVisible=false;
        // Gives registerRequest a starting value. The register button replaces it again on each
        // tap.
        registerRequest = new ABRequest();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setTitle(appHelper.createRegularSpannable("Register"));
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        loadSavedUser();
        // A saved user makes signup unnecessary, so the account screen starts and this one
        // finishes. finish only schedules the close, so the rest of onCreate below still runs.
        if (currentUser != null) {
            startActivity(new Intent(this, MyAccountFragment.class));
            finish();
        }
        Intent intent=getIntent();
        if(intent!=null)
        {
            origin=intent.getStringExtra("Origin");
        }else
        {
            origin="";
        }
        registerButton = (Button) findViewById(R.id.register_button);
        firstNameEditText = (EditText) findViewById(R.id.firstnameEditText);
        emailEditText = (EditText) findViewById(R.id.emailEditText);
        mobileEditText = (EditText) findViewById(R.id.mobileEditText);
        newPasswordEditText = (EditText) findViewById(R.id.newpasswordEditText);
        confirmPasswordEditText = (EditText) findViewById(R.id.confirmEditText);
        newPasswordEyeIcon=(ImageView) findViewById(R.id.eyeIcon_newpassword);
        confirmPasswordEyeIcon=(ImageView) findViewById(R.id.eyeIcon_cnfrmpassword);
        registerButton.setTypeface(appHelper.getRegularTypeface());

        firstNameEditText.setTypeface(appHelper.getPrimaryTypeface());
        emailEditText.setTypeface(appHelper.getPrimaryTypeface());
        mobileEditText.setTypeface(appHelper.getPrimaryTypeface());
        newPasswordEditText.setTypeface(appHelper.getPrimaryTypeface());
        confirmPasswordEditText.setTypeface(appHelper.getPrimaryTypeface());
        // Applies the initial false flags, so both password fields start masked with the eye-off
        // icon.
        updateNewPasswordVisibility();
        updateConfirmPasswordVisibility();
        newPasswordEyeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag and then reapplies it, so the icon and the masking always change
                // together.
                if(newPasswordVisible)
                    newPasswordVisible=false;
                else
                    newPasswordVisible=true;
                updateNewPasswordVisibility();
            }
        });
        confirmPasswordEyeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(confirmPasswordVisible)
                    confirmPasswordVisible=false;
                else
                    confirmPasswordVisible=true;
                updateConfirmPasswordVisibility();
            }
        });
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {



            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().matches("[a-zA-Z0-9._-]+@[a-z]+.[a-z]+")) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        firstNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the required-field error as soon as any character is in the field.
                if (s.length() != 0)
                    firstNameEditText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Strips everything except ASCII letters and spaces, so "ab c1" becomes "ab c". setText
                // re-enters this watcher. The second pass finds no change, so the equals check ends
                // the loop. The cursor is moved to the end because setText resets it.
                String str = s.toString().replaceAll("[^a-zA-Z ]", "");
                if (!s.toString().equals(str)) {
                    firstNameEditText.setText(str);
                    firstNameEditText.setSelection(str.length());
                }
            }
        });

        // TextView applies filters in order. The custom filter first rejects any inserted text
        // that is not all digits, then LengthFilter caps the field at 10 characters. For example,
        // pasting "98a7" inserts nothing, while "9876" passes. A deletion arrives with empty
        // source text, and returning empty text lets it through unchanged.
        mobileEditText.setFilters(new InputFilter[]{new InputFilter() {
            public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
                if (src != null && src.length() > 0) {
                    // A leading symbol or space drops the whole insertion before the digit check
                    // runs.
                    if (!Character.isLetterOrDigit(src.charAt(0)))
                        return "";

                    else if (src.equals("") || src.toString().matches("[0-9]+")) {
                        return src;
                    } else
                        return "";
                } else
                    return "";

            }
        }, new InputFilter.LengthFilter(10)});

        // Pressing Done on the keyboard in the last field runs the same validation as tapping the
        // button. Other actions return false, so the default handling proceeds.
        confirmPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    registerButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });
        // Checks the fields from top to bottom and stops at the first failure, putting focus and
        // an error on that field. Each field that passes is copied into the fresh registerRequest
        // as it is checked, so an early failure leaves the request partly filled. Only when every
        // check passes is an attempt counted and the request sent.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appHelper.hideKeyboard(ABRegisterFragment.this);
                // A new request per tap means values from an earlier attempt or from the OTP flow
                // are not carried over.
                registerRequest = new ABRequest();
                clearFieldErrors();
                if (firstNameEditText.getText().toString().equalsIgnoreCase("")) {
                    firstNameEditText.requestFocus();
                    firstNameEditText.setError(getString(R.string.fullname_validation));
                } else {
                    firstNameEditText.setError(null);
                    firstNameEditText.clearFocus();
                    registerRequest.setReg_FName(firstNameEditText.getText().toString());
                    // The form has a single name field, so the last name is always sent empty.
                    registerRequest.setReg_LName("");
                    if (emailEditText.getText().toString().equalsIgnoreCase("")) {
                        emailEditText.requestFocus();
                        emailEditText.setError(getString(R.string.email_validation));
                    } else if (!appHelper.isValidEmailWithDomain(emailEditText.getText().toString())) {
                        emailEditText.requestFocus();
                        emailEditText.setError(getString(R.string.validemail_validation));
                    } else {
                        emailEditText.setError(null);
                        emailEditText.clearFocus();
                        registerRequest.setReg_EmailID(emailEditText.getText().toString());
                        if (mobileEditText.getText().toString().equalsIgnoreCase("")) {
                            mobileEditText.requestFocus();
                            mobileEditText.setError(getString(R.string.enter_mobile_validation));
                        } else if ((mobileEditText.getText().toString().startsWith("7") || mobileEditText.getText().toString().startsWith("8") || mobileEditText.getText().toString().startsWith("9"))  && mobileEditText.getText().toString().length() ==10) {
                            mobileEditText.setError(null);
                            mobileEditText.clearFocus();
                            registerRequest.setReg_Mobile(mobileEditText.getText().toString());
                            if (newPasswordEditText.getText().toString().equalsIgnoreCase("")) {
                                newPasswordEditText.requestFocus();
                                newPasswordEditText.setError(getString(R.string.password_validation));
                            } else if (newPasswordEditText.getText().toString().length() <4) {
                                newPasswordEditText.setError(getString(R.string.password_length_validation));
                                newPasswordEditText.requestFocus();
                            } else {
                                newPasswordEditText.setError(null);
                                newPasswordEditText.clearFocus();
                                registerRequest.setReg_LoginPassword(newPasswordEditText.getText().toString());
                                if (confirmPasswordEditText.getText().toString().equalsIgnoreCase("")) {
                                    confirmPasswordEditText.requestFocus();
                                    confirmPasswordEditText.setError(getString(R.string.cfrmpassword_validation));
                                } else if (confirmPasswordEditText.getText().toString().length() <4) {
                                    confirmPasswordEditText.setError(getString(R.string.password_length_validation));
                                    confirmPasswordEditText.requestFocus();
                                } else if (!registerRequest.getReg_LoginPassword().equals(confirmPasswordEditText.getText().toString())) {
                                    confirmPasswordEditText.requestFocus();
                                    confirmPasswordEditText.setError(getString(R.string.matchpassword_validation));
                                } else {
                                    confirmPasswordEditText.clearFocus();
                                    confirmPasswordEditText.setError(null);
                                    registerRequest.setConf_LoginPassword(confirmPasswordEditText.getText().toString());
                                    // Counted before the network check, so an attempt made while
                                    // offline still appears in the analytics.
                                    attemptCount=attemptCount+1;
                                    if (appHelper.isNetworkAvailable()) {
                                        appHelper.hideKeyboard(ABRegisterFragment.this);
                                        showProgress();
                                        // The reply arrives through this instance's callbacks, and
                                        // those call hideProgress to clear the spinner started
                                        // just above.
                                        ABConnectionManager.getInstance(ABRegisterFragment.this).registration((ABRequest) registerRequest, ABRegisterFragment.this);
                                    }
                                    else
                                    {
                                        // Without network no request is made, and the user sees
                                        // the no-connection message in the shared error dialog.
                                        showErrorDialog(getString(R.string.no_internet_connection));

                                    }
                                }
                            }

                        }
                        else
                        {
                            mobileEditText.requestFocus();
                            mobileEditText.setError(getString(R.string.validmobile_validation));
                        }
                    }
                }
            }
        });

        // Asked on every creation so the OTP can be read from SMS. The user's answer comes back
        // through onRequestPermissionsResult.
        requestSmsPermission();
    }


   /**
    * When visible, removes the transformation so the text shows plainly and sets the open-eye
    * icon. When hidden, installs a PasswordTransformationMethod and sets the eye-off icon. If the
    * ContextCompat lookup throws, the same drawable is loaded through Resources.getDrawable
    * instead.
    */
   private void updateNewPasswordVisibility()
    {
        if(newPasswordVisible)
        {
            try {
                newPasswordEyeIcon.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_eye));

            }
            catch(Exception e)
            {
                newPasswordEyeIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_eye));
            }
            newPasswordEditText.setTransformationMethod(null);
        }
        else
        {
            try {
                newPasswordEyeIcon.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_eyeoff));

            }
            catch(Exception e)
            {
                newPasswordEyeIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_eyeoff));
            }
            newPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
        }
    }

    /**
     * Mirrors updateNewPasswordVisibility for the confirm field, driven by confirmPasswordVisible
     * and confirmPasswordEyeIcon.
     */
    private void updateConfirmPasswordVisibility()
    {
        if(confirmPasswordVisible)
        {
            try {
                confirmPasswordEyeIcon.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_eye));

            }
            catch(Exception e)
            {
                confirmPasswordEyeIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_eye));
            }
            confirmPasswordEditText.setTransformationMethod(null);
        }
        else
        {
            try {
                confirmPasswordEyeIcon.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_eyeoff));

            }
            catch(Exception e)
            {
                confirmPasswordEyeIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_eyeoff));
            }
            confirmPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
        }
    }
    /**
     * Resets every field's error and focus before a new validation pass, so only the first failing
     * field ends up flagged.
     */
    private void clearFieldErrors() {
        firstNameEditText.setError(null);
        firstNameEditText.clearFocus();
        mobileEditText.setError(null);
        mobileEditText.clearFocus();
        newPasswordEditText.setError(null);
        newPasswordEditText.clearFocus();
        confirmPasswordEditText.clearFocus();
        confirmPasswordEditText.setError(null);
        emailEditText.setError(null);
        emailEditText.clearFocus();
    }

    /**
     * Runtime permission requests apply only from Android M onward; below M, permissions declared
     * in the manifest are granted at install, so nothing is asked there. Request code 274 ties the
     * answer to the matching case in onRequestPermissionsResult.
     */
    public void requestSmsPermission() {
        String permission = Manifest.permission.READ_SMS;

       if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
               String[] permission_list = new String[1];
               permission_list[0] = permission;
               requestPermissions(permission_list, 274);
           }
       }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 274: {
                // Only a clear denial shows the toast. An empty result array, which Android
                // returns when the request is interrupted, shows nothing. Any other request code
                // goes to the superclass.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(this,"OTP may not detect automatically as you have declined the permission." , Toast.LENGTH_LONG).show();
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * Builds a new OTP dialog on each call and makes the given request the shared registerRequest,
     * so later verify, resend and update-mobile actions work on it. Does nothing if the Activity
     * is finishing, so no window opens on a closing screen.
     */
    public void showOtpDialog(final ABRequest response) {

        if (!isFinishing())
        {
            showOtpToast=false;
            registerRequest=response;
            otpDialog = new Dialog(this);
            otpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            otpDialog.setCancelable(true);
            otpDialog.setContentView(R.layout.confirm_otp);
            Typeface typeface = AppHelper.getInstance().getLightTypeface();
            final EditText otpInput = (EditText) otpDialog.findViewById(R.id.inputOtp);
            errorTextView = (TextView) otpDialog.findViewById(R.id.errorTextView);
            TextView titleTextView = (TextView) otpDialog.findViewById(R.id. updatemobileTitleText);
            RelativeLayout updateMobileLayout=(RelativeLayout) otpDialog.findViewById(R.id.updateMobileLayout);
            ImageView editImageView=(ImageView) otpDialog.findViewById(R.id.editImageView);
            resendTextView = (TextView) otpDialog.findViewById(R.id.resendTextView);
            errorTextView.setTypeface(typeface);
            titleTextView.setTypeface(typeface);
            resendTextView.setTypeface(typeface);
            // Copies the current window attributes before overriding width and height, so all
            // other attributes keep their values while the dialog spans the full width.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            Window window = otpDialog.getWindow();
            params.copyFrom(window.getAttributes());

            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            // Runs after resendTextView is looked up, because the countdown reads that field and
            // does nothing while it is null.
            startResendCountdown();
            // The number line and the edit icon are set only when the request carries a mobile.
            // The +91 prefix is fixed in the text.
            if (registerRequest.getMobile() != null) {
                titleTextView.setText(getString(R.string.otp_title1) +" +91-" + registerRequest.getMobile());
                editImageView.setVisibility(View.VISIBLE);
            }

            // Gaining focus clears both the field error and the dialog's error line, so a new
            // attempt starts without old messages.
            otpInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View arg0, boolean arg1) {

                    if (arg1) {
                        otpInput.setError(null);
                        if (errorTextView != null) {
                            errorTextView.setText("");
                            errorTextView.setVisibility(View.GONE);
                        }

                    }
                }
            });
            // Marks that the next OTP reply should show a toast, then resends using
            // registerRequest. Without network it does nothing further: there is no message, no
            // count and no request.
            resendTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resendRequested=true;
                    showOtpToast=true;
                    appHelper.hideKeyboard(ABRegisterFragment.this);
                    if(emailEditText.getText().toString()!=null)
                    {
                        // The resend goes to the number this dialog shows, else to the main form's.
                        if (registerRequest.getMobile() == null)
                            registerRequest.setMobile(mobileEditText.getText().toString());
                        if(appHelper.isNetworkAvailable())
                        {
                            resendCount=resendCount+1;
                            showProgress();
                            ABConnectionManager.getInstance(ABRegisterFragment.this).resendOtp((ABRequest)registerRequest,ABRegisterFragment.this);
                        }

                    }
                }
            });
            // Closes the OTP dialog before opening the update-mobile dialog, so only one is on
            // screen. Any exception while building the new dialog is printed and not rethrown.
            updateMobileLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appHelper.hideKeyboard(ABRegisterFragment.this);
                    if (otpDialog != null && otpDialog.isShowing()) {
                        otpDialog.dismiss();
                    }
                    try {
                        showUpdateMobileDialog(registerRequest);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            Button verifyOtpButton = (Button) otpDialog.findViewById(R.id.btn_verify_otp);
            // Sends the typed code as the request's data and shows its own progress dialog, which
            // onSuccess2 and onFailure3 dismiss. An empty field shows the inline message instead
            // of calling the server.
            verifyOtpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appHelper.hideKeyboard(ABRegisterFragment.this);
                    if (otpInput.getText() != null && otpInput.getText().toString().length() > 0) {
                        errorTextView.setVisibility(View.GONE);
                        registerRequest.setData(otpInput.getText().toString());
                        progressDialog2 = new ProgressDialog(ABRegisterFragment.this);
                        progressDialog2.setMessage("Verifying OTP..");
                        progressDialog2.show();
                        ABConnectionManager.getInstance(ABRegisterFragment.this).confirmOtp(registerRequest, ABRegisterFragment.this);
                    } else {
                        errorTextView.setVisibility(View.VISIBLE);
                        errorTextView.setText("please enter OTP.");
                    }
                }
            });
            otpDialog.show();
        }

    }
    /**
     * Builds a full-width dialog for a replacement number. On a valid entry it writes the number
     * into the shared registerRequest, then calls updateMobileNumber; the OTP flow then continues
     * from the reply. Does nothing if the Activity is finishing.
     */
    public void showUpdateMobileDialog(final ABRequest response) {

        if (!isFinishing())
        {
            updateMobileDialog = new Dialog(this);
            updateMobileDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            updateMobileDialog.setCancelable(true);
            updateMobileDialog.setContentView(R.layout.update_mobile);
            Typeface typeface = AppHelper.getInstance().getLightTypeface();
            TextView updateMobileTitleText = (TextView) updateMobileDialog.findViewById(R.id.updateMobileTextView);
            // This local errorTextView shadows the field of the same name, so the OTP dialog's
            // error line is left untouched.
            final TextView errorTextView = (TextView) updateMobileDialog.findViewById(R.id.errorTextView);
            errorTextView.setTypeface(typeface);
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            Window window = updateMobileDialog.getWindow();
            params.copyFrom(window.getAttributes());

            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            updateMobileTitleText.setTypeface(typeface);
            updateMobileEditText = (EditText) updateMobileDialog.findViewById(R.id.updateEditText);
            updateMobileEditText.setTypeface(typeface);

            Button verifyOtpButton = (Button) updateMobileDialog.findViewById(R.id.btn_update_mobile);
            verifyOtpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                        String val=updateMobileEditText.getText().toString();
                        // Checks length and first character the same way as the main form. For
                        // example, 8123456789 is accepted and counted, while 5123456789 or a
                        // shorter entry shows the error and sends nothing.
                        if (updateMobileEditText.getText().toString() != null && updateMobileEditText.getText().toString().length()==10 && (updateMobileEditText.getText().toString().startsWith("7")||updateMobileEditText.getText().toString().startsWith("8")||updateMobileEditText.getText().toString().startsWith("9"))) {
                            updateMobileCount=updateMobileCount+1;
                            errorTextView.setVisibility(View.GONE);
                        registerRequest.setMobile(updateMobileEditText.getText().toString());
                        showProgress();
                            appHelper.hideKeyboard(ABRegisterFragment.this);
                        ABConnectionManager.getInstance(ABRegisterFragment.this).updateMobileNumber(registerRequest,ABRegisterFragment.this);
                    }
                    else {
                            errorTextView.setText(getString(R.string.validmobile_validation));
                            errorTextView.setVisibility(View.VISIBLE);
                        }
                }
            });
            updateMobileDialog.show();
        }

    }
    /**
     * Hides the spinner first so it never stays over a dialog. On a Success status that asks for
     * an OTP, closes any open dialog and opens a new OTP dialog with a verify request built from
     * the reply's key. A Success without that requirement does nothing further here. Any other
     * status, or a null reply, shows an error using the server message when there is one.
     */
    @Override
    public void onSuccess(ABLoginResponse response) {
        hideProgress();
        if(response!=null)
        {
            if(response.getStatus().equalsIgnoreCase("Success"))
            {
                if(response.getRequired()!=null && response.getRequired().equalsIgnoreCase("otp"))
                {
                    if (otpDialog != null && otpDialog.isShowing()) {
                        otpDialog.dismiss();
                    }
                    if (successDialog != null && successDialog.isShowing()) {
                        successDialog.dismiss();
                    }
                    if (errorDialog != null && errorDialog.isShowing()) {
                        errorDialog.dismiss();
                    }
                    // A fresh request holds only the key, the verifyAccount method and possibly
                    // the mobile. registerRequest is replaced by it in showOtpDialog, so the
                    // registration fields are not sent again.
                    ABRequest verifyReq=new ABRequest();
                    verifyReq.setKey(response.getKey());
                    verifyReq.setMethod("verifyAccount");
                    // The mobile is copied from the main form only when it has exactly 10
                    // characters. Otherwise the verify request has none, and the dialog leaves the
                    // number line and edit icon unset.
                    if(mobileEditText.getText().toString()!=null)
                    {
                        if(mobileEditText.getText().toString().length()==10)
                        {
                            verifyReq.setMobile(mobileEditText.getText().toString());
                        }
                    }
                    // True only after a resend tap, so the first OTP dialog opens without a toast.
                    if(showOtpToast)
                    {
                        Toast.makeText(this, response.getMessage() != null ? response.getMessage() : getString(R.string.otp_sent_mobile), Toast.LENGTH_LONG).show();
                    }
                    showOtpDialog(verifyReq);

                }
            }
            else
            {
                registrationSucceeded = false;
                showErrorDialog(response.getMessage() != null ? response.getMessage() : getString(R.string.failed_to_register));
            }
        }
        else
        {
            registrationSucceeded=false;
            showErrorDialog(getString(R.string.failed_to_register));
        }

    }

    /**
     * Resets the success flag and shows the given message as it is.
     */
    @Override
    public void onFailure(String message) {
        registrationSucceeded = false;
        hideProgress();
        showErrorDialog(message);

    }
    /**
     * Replaces errorDialog with a new one on each call, so back handling tracks only the latest.
     * Nothing is shown while the Activity is finishing, and a touch outside does not close the
     * dialog.
     */
    private void showErrorDialog(String message)
    {
        if(!isFinishing())
        {

        errorDialog = new AlertDialog.Builder(this).create();
        errorDialog.setMessage(appHelper.createLightSpannable(message));
        errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        errorDialog.setCanceledOnTouchOutside(false);
        errorDialog.show();
        }
    }
    /**
     * Dismisses both spinners, then makes two independent checks on a Success status. Required set
     * to otp reopens the OTP dialog, and Verified set to Y shows the success dialog; one reply can
     * trigger both, in that order. A non-Success status, a null status or a null reply shows an
     * error, with the generic text as the fallback.
     */
    @Override
    public void onSuccess2(final ABLoginResponse response) {
        hideProgress();
        if (progressDialog2 != null && progressDialog2.isShowing()) {
            progressDialog2.dismiss();
        }
        if(response!=null)
        {
            if(response.getStatus()!=null && response.getStatus().equalsIgnoreCase("Success")) {
                if(response.getRequired()!=null && response.getRequired().equalsIgnoreCase("otp"))
                {
                    if (otpDialog != null && otpDialog.isShowing()) {
                        otpDialog.dismiss();
                    }
                    if (successDialog != null && successDialog.isShowing()) {
                        successDialog.dismiss();
                    }
                    if (errorDialog != null && errorDialog.isShowing()) {
                        errorDialog.dismiss();
                    }
                    // This branch also closes the update-mobile dialog, because a mobile-update
                    // reply reopens the OTP dialog for the new number.
                    if (updateMobileDialog != null && updateMobileDialog.isShowing()) {
                        updateMobileDialog.dismiss();
                    }
                    ABRequest verifyReq=new ABRequest();
                    verifyReq.setKey(response.getKey());
                    verifyReq.setMethod("verifyAccount");
                    // The number for the new dialog comes first from the reply, then from the
                    // update-mobile field if that dialog was ever built, then from the main form.
                    // For example, after a number change, a reply with no mobile still shows the
                    // new number taken from updateMobileEditText.
                    if(response.getMobile()!=null)
                    {
                        verifyReq.setMobile(response.getMobile());
                    }else
                    {
                        if(updateMobileEditText!=null)
                        verifyReq.setMobile(updateMobileEditText.getText().toString());
                        else if(mobileEditText!=null)
                            verifyReq.setMobile(mobileEditText.getText().toString());
                    }
                    if(showOtpToast)
                    {
                        Toast.makeText(this, response.getMessage() != null ? response.getMessage() : getString(R.string.otp_sent_mobile), Toast.LENGTH_LONG).show();
                    }

                    showOtpDialog(verifyReq);
                }
                // Checked after the OTP branch, so a reply carrying both would open an OTP dialog
                // and then close it here before showing the success dialog.
                if(response.getVerified()!=null && response.getVerified().equals("Y")) {

                    if (otpDialog != null && otpDialog.isShowing()) {
                        otpDialog.dismiss();
                    }
                    if (successDialog != null && successDialog.isShowing()) {
                        successDialog.dismiss();
                    }
                    if (errorDialog != null && errorDialog.isShowing()) {
                        errorDialog.dismiss();
                    }
                    // The user record and all analytics are sent only when OK is tapped. A touch
                    // outside cannot close this dialog.
                    if (!isFinishing()) {
                        successDialog = new AlertDialog.Builder(this).create();
                        successDialog.setMessage(appHelper.createLightSpannable(getString(R.string.register_success)));
                        successDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                // Creates a User when none is loaded, then fills it from the
                                // verified reply's username, key, mobile and name. These fields
                                // include no gender, so the gender checks below act only on a
                                // gender already stored on a loaded user.
                                if (currentUser == null)
                                    currentUser = new User();
                                currentUser.setEmail(response.getUsername());
                                currentUser.setKey(response.getKey());
                                currentUser.setMobileNumber(response.getMobile());
                                currentUser.setName(response.getName());
                                appHelper.identifyUser(currentUser);
                                if (currentUser != null) {

                                    Tune tune = Tune.getInstance();


                                    if(currentUser.getEmail()!=null)
                                    {
                                        tune.setUserEmail(currentUser.getEmail());
                                    }
                                    if(currentUser.getName()!=null)
                                    {
                                        tune.setUserName(currentUser.getName());
                                    }
                                    if(currentUser.getGender()!=null)
                                    {
                                        // Each gender accepts either a code string or a word
                                        // string, compared without regard to case.
                                        if(currentUser.getGender().equalsIgnoreCase(getString(R.string.malecode)) || currentUser.getGender().equalsIgnoreCase(getString(R.string.male)))
                                        {
                                            tune.setGender(TuneGender.MALE);
                                        }
                                    }
                                    if(currentUser.getGender()!=null)
                                    {
                                        if(currentUser.getGender().equalsIgnoreCase(getString(R.string.femalecode)) || currentUser.getGender().equalsIgnoreCase(getString(R.string.female)))
                                        {
                                            tune.setGender(TuneGender.FEMALE);
                                        }
                                    }
                                    if(currentUser.getKey()!=null)
                                    {
                                        tune.setUserId(currentUser.getMobileNumber());
                                    }
                                    tune.measureEvent("registration");
                                }
                                HashMap<String, String> options = new HashMap<String, String>();
                                options.put("Category", "Search Bus Screen-my account-Register");
                                options.put("Action","Register");
                                options.put("Label","Users successfully registered");
                                appHelper.trackGaEvent("Register",options);
                                // Set before sendSignupAnalytics so this report says Successful
                                // YES.
                                registrationSucceeded = true;
                                sendSignupAnalytics();

                                // Logs the same completed signup to Firebase and the Facebook
                                // events logger, each under its own event and parameter names.
                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(ABRegisterFragment.this);
                                Bundle firebaseParams = new Bundle();
                                firebaseParams.putString("sign_up_method", "Travelio");
                                mFirebaseAnalytics.logEvent("sign_up", firebaseParams);

                                AppEventsLogger logger = AppEventsLogger.newLogger(ABRegisterFragment.this);
                                Bundle params = new Bundle();
                                params.putString("fb_registration_method", "Travelio");
                                logger.logEvent("fb_mobile_complete_registration", params);
                                bundle.putSerializable("user", currentUser);
                                intent.putExtras(bundle);
                                // Returns the user under the user extra with result code 1002,
                                // then closes the screen.
                                setResult(1002, intent);
                                finish();
                            }
                        });
                        successDialog.setCanceledOnTouchOutside(false);
                        successDialog.show();
                    }
                }

            }else
            {
                registrationSucceeded = false;
                showErrorDialog(response.getMessage() != null ? response.getMessage() : getString(R.string.something_went_wrong));

            }
        }
        else
        {
            registrationSucceeded = false;
            showErrorDialog(getString(R.string.something_went_wrong));
        }
    }

    /**
     * Dismisses both spinners, then shows the generic something-went-wrong text rather than the
     * given message.
     */
    @Override
    public void onFailure3(String message) {
        hideProgress();
        registrationSucceeded = false;
        if(progressDialog2 != null && progressDialog2.isShowing())
        {
            progressDialog2.dismiss();
        }
        showErrorDialog(getString(R.string.something_went_wrong));

    }

    /**
     * Sends the signup attribution for analytics tracking
     */
    private void sendSignupAnalytics()
    {
        // Builds one map from the flags and counters, logs it as JSON, then tags it as a Sign Up
        // event. Any exception is swallowed, so an analytics error cannot break the back or
        // success flows that call this method.
        try
        {
            Map<String, String> signupMeta = new HashMap<String, String>();
            if(registrationSucceeded) signupMeta.put("Successful", "YES");
            else signupMeta.put("Successful", "NO");
            signupMeta.put("Method", "Travelio");
            signupMeta.put("Origin", origin);
            signupMeta.put("Attempts", String.valueOf(attemptCount));
            signupMeta.put("Resend OTP Attempts", String.valueOf(resendCount));
            signupMeta.put("Update Mobile Number Attempts", String.valueOf(updateMobileCount));
            if(autoLogin)  signupMeta.put("Auto Login", "YES");
            else signupMeta.put("Auto Login", "NO");
            String json = new Gson().toJson(signupMeta);
            appHelper.logEvent("Localytics", json);
            appHelper.tagEvent("Sign Up", signupMeta);
        }
        catch(Exception e)
        {

        }
    }
    /**
     * The toolbar's up arrow follows the same steps as onBackPressed: log analytics, then close
     * one dialog or the screen. The call still falls through to the superclass afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            case android.R.id.home:
                sendSignupAnalytics();
                if (otpDialog != null && otpDialog.isShowing()) {
                    otpDialog.dismiss();
                }
                else if (successDialog != null && successDialog.isShowing()) {
                    successDialog.dismiss();
                }
                else if (errorDialog != null && errorDialog.isShowing()) {
                    errorDialog.dismiss();
                }
                else {
                    super.onBackPressed();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Pairs with the registration in onResume, so OTP broadcasts are handled only while this
     * screen is in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        //Unregister the receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(smsReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listens for local SMS_EVENT broadcasts. Any broadcast sent while the screen is paused
        // never reaches this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(smsReceiver, new IntentFilter("SMS_EVENT"));
    }

    /**
     * Handles two kinds of SMS_EVENT. One carries a serialized LoginRequest under request and is
     * sent straight to login. The other carries an OTP string and is confirmed only if an OTP
     * dialog has been built and registerRequest is set.
     */
    final BroadcastReceiver smsReceiver = new BroadcastReceiver() {

        @Override

        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.getSerializable("request")!=null)
            {
                LoginRequest loginRequest = (LoginRequest) bundle.getSerializable("request");
                ABConnectionManager.getInstance(ABRegisterFragment.this).login(loginRequest,ABRegisterFragment.this);
            }else
            {
                appHelper.hideKeyboard(ABRegisterFragment.this);
                String otp=intent.getStringExtra("OTP");
                if(registerRequest!=null && otpDialog!=null)
                {
                    // Puts the received code in the request's data, the same slot the verify
                    // button fills, so the server sees the same request as for a typed code.
                    // autoLogin marks this path for analytics.
                    registerRequest.setData(otp);
                    autoLogin=true;
                    showProgress();
                    ABConnectionManager.getInstance(ABRegisterFragment.this).confirmOtp(registerRequest,ABRegisterFragment.this);
                }
            }
        }
    };
    /**
     * Does nothing when resendTextView is null. Otherwise it disables the resend link for ten
     * seconds, with onTick reapplying the disabled state and grey colour about once a second, then
     * enables it and switches its colour.
     */
    public void startResendCountdown() {
        if (resendTextView != null) {
            // Captured in a final local so the timer keeps updating the link of the dialog it
            // started for, even after a newer dialog replaces resendTextView.
            final TextView resendView = resendTextView;
            CountDownTimer countdown = new CountDownTimer(10000, 1000) {

                public void onTick(long millisUntilFinished) {
                    resendView.setEnabled(false);
                    resendView.setClickable(false);
                    resendView.setTextColor(ContextCompat.getColor(ABRegisterFragment.this,R.color.loginEditTextColor));
                }

                public void onFinish() {
                    resendView.setEnabled(true);
                    resendView.setClickable(true);
                    resendView.setTextColor(ContextCompat.getColor(ABRegisterFragment.this,R.color.facebook_color));
                }

            };
            countdown.start();
        }
    }
}
