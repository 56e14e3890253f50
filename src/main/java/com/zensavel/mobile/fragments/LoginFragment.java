/*
 * Runs the sign-in screen: the user logs in with an email or 10-digit mobile number and a
 * password, or through Facebook or Google, and each path builds a LoginRequest that
 * ABConnectionManager sends with this fragment as the callback. Replies come back to onSuccess2 or
 * onFailure3. These either open an OTP dialog or an update-mobile dialog, or, once the server
 * reports the account verified, save the user, update analytics and show a success dialog whose OK
 * button hands the user back to the host activity. The static loginType, the shared request object
 * and the flags isSocialLogin, mobileUpdated and autoLogin carry state between the button
 * handlers, the dialogs, the SMS receiver and the response callbacks. The SMS receiver is
 * registered in onResume and unregistered in onPause, and Google and Facebook results come back
 * through onActivityResult.
 */
package com.zensavel.mobile.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.zensavel.mobile.MainActivity;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABLoginResponse;
import com.zensavel.mobile.datamodel.ABRequest;
import com.zensavel.mobile.datamodel.CustomModel;
import com.zensavel.mobile.datamodel.LoadDetails;
import com.zensavel.mobile.datamodel.LoginRequest;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.tune.Tune;
import com.tune.TuneGender;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment implements ABConnectionManager.LoginCallback,
        CustomModel.OnCustomStateListener, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Event name passed to AppHelper.logEvent from onStop, onConnectionFailed and
     * handleGoogleSignIn, so those entries can be told apart from other screens.
     */
    private static final String ANALYTICS_NAME = "ABLoginFragment";
    /**
     * Request code for the Google sign-in intent started in startGoogleSignIn; onActivityResult
     * routes this code to handleGoogleSignIn.
     */
    private static final int RC_SIGN_IN = 0;
    /**
     * Runtime permission request codes; onRequestPermissionsResult switches on them to resume
     * either the Google sign-in or the mobile-number update.
     */
    private static final int PERMISSION_GET_ACCOUNTS = 18;
    private static final int PERMISSIONS_READ_SMS = 274;
    /**
     * Request code for the forgot-password screen; onActivityResult treats it like
     * NEW_ACCOUNT_RESULT and finishes the host with the returned user.
     */
    private static final int RESULT_MAP = 103;
    /**
     * Request code for the registration screen; its result is handled the same way as RESULT_MAP.
     */
    private static final int NEW_ACCOUNT_RESULT = 1002;
    /**
     * Static, so it outlives fragment instances; it is written to and read from the saved instance
     * state and reset to 0 after a Google login request is sent.
     */
    public static int signInProgress;
    /**
     * Static login type shared by every instance. Each login path sets it before sending a
     * request, and onSuccess2 and showSuccessDialog compare it case-insensitively to choose
     * analytics events. The default "EMAIL" matches none of the compared values, so no
     * type-specific event is tracked until a login button has set it.
     */
    public static String loginType = "EMAIL";
    /**
     * Kept as a field so onSuccess2 and onDestroy can dismiss the success dialog if it is still
     * showing.
     */
    public AlertDialog successDialog;
    /**
     * Pending verification request shared by the OTP dialog, the resend link, the SMS receiver and
     * the mobile update. onSuccess2 replaces it each time the server asks for an OTP or a mobile
     * number.
     */
    public ABRequest request;
    /**
     * Set by onSuccess2 and reported as YES or NO by trackSignIn and trackSignUp.
     */
    public boolean loginSuccess;
    /**
     * Compared case-insensitively with "OTP" and "Mobile" in the failure branch of onSuccess2 to
     * decide which dialog input shows the server error.
     */
    String pendingField = "";
    AppBarLayout toolbar;
    private ImageView menuImageView, backImageView;
    ImageView eyeIcon;
    TextView toolbarTitleTextView;
    private Button loginButton;
    com.zensavel.mobile.utils.AppHelper utils;
    TextView forgotPasswordTextView;
    RelativeLayout registerLayout;
    /**
     * Starts false, so the password field is masked when the view is first built.
     */
    boolean passwordVisible;
    String origin;
    /**
     * Set just before a password or Facebook login request is sent. The failure branch of
     * onSuccess2 reads it when choosing how to report an error.
     */
    boolean isSocialLogin;
    private View rootView;
    private Intent resultIntent;
    private Bundle resultExtras;
    private AlertDialog alertDialog;
    private EditText emailEditText, passwordEditText, updateMobileEditText;
    private GoogleApiClient googleApiClient;
    private User user;
    private Dialog otpDialog, mobileDialog;
    private TextInputLayout otpInputLayout, mobileInputLayout;
    private TextView errorTextView;
    /**
     * mobileUpdated marks a social login that went through the update-mobile dialog, which makes
     * showSuccessDialog record a registration instead of a sign-in. autoLogin is set when the OTP
     * arrived through smsReceiver and is reported by trackSignUp.
     */
    private boolean mobileUpdated, autoLogin;
    /**
     * Copied from MainActivity.currentTab in onCreateView. A value of 1 gives the account title
     * with the menu icon; any other value gives the login title with a back arrow.
     */
    private int mode;
    /**
     * Static, so the count carries over between fragment instances in the same process. It goes up
     * once per password login submit, Facebook tap or Google sign-in start.
     */
    private static int attempts = 0;
    private CallbackManager callbackManager;
    /**
     * Result code passed to setResult when handing the user back. onActivityResult has a parameter
     * with the same name, so that method must write this.resultCode.
     */
    private final int resultCode = 1001;
    /**
     * Counters that only trackSignUp reports; resendAttempts grows per resend tap and
     * mobileUpdateAttempts per update-mobile request sent.
     */
    int resendAttempts = 0;
    int mobileUpdateAttempts = 0;

    /**
     * Syncs the eye icon and the masking of the password field with passwordVisible. It runs once
     * in onCreateView and again after every eye tap, so the icon and the field never disagree.
     */
    private void updatePasswordVisibility() {
        if (passwordVisible) {
            try {
                eyeIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_eye));
            } catch(Exception e) {
                // Fall back to the framework drawable lookup if the compat lookup fails
                eyeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_eye));
            }

            // A null transformation method shows the password characters as typed.
            passwordEditText.setTransformationMethod(null);
        } else {
            try {
                eyeIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_eyeoff));
            } catch(Exception e) {
                // Fall back to the framework drawable lookup if the compat lookup fails
                eyeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_eyeoff));
            }

            // A fresh PasswordTransformationMethod masks the characters again.
            passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
        }
    }

    /**
     * Handles every server reply to login, OTP confirmation, resend and mobile update. A status of
     * "Success" or "Y" in any case counts as accepted. Then verified "N" with required "otp" opens
     * the OTP dialog, verified "N" with required "mobile" opens the update-mobile dialog, and
     * verified "Y" completes the login. Any other status goes to the failure branch, and a null
     * response shows the generic failure alert.
     */
    @Override
    public void onSuccess2(ABLoginResponse loginResponse) {
        // Progress is hidden first because every branch below ends in a dialog, an inline error or
        // an alert.
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).hideProgress();
        }
        if (loginResponse != null) {
            // Example: a status of "y" passes through equalsIgnoreCase. Verified is compared with
            // equals, so only exactly "N" or "Y" is acted on; "n" falls through without any UI
            // change.
            if (loginResponse.getStatus() != null && (loginResponse.getStatus().equalsIgnoreCase("Success") || loginResponse.getStatus().equalsIgnoreCase("Y"))) {
                if (loginResponse.getVerified() != null && loginResponse.getVerified().equals("N") && loginResponse.getRequired() != null) {
                    if (loginResponse.getRequired().equalsIgnoreCase("otp")) {
                        if (loginResponse.getStatus().equalsIgnoreCase("fail")) {
                            if (otpInputLayout != null) {
                                otpInputLayout.setError(loginResponse.getMessage());
                            }
                            if (errorTextView != null) {
                                errorTextView.setText(loginResponse.getMessage());
                                errorTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Any open dialog is closed before a fresh OTP dialog is built, so
                            // only one dialog is on screen.
                            if (otpDialog != null && otpDialog.isShowing()) {
                                otpDialog.dismiss();
                            }
                            if (alertDialog != null && alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }
                            if (successDialog != null && successDialog.isShowing()) {
                                successDialog.dismiss();
                            }
                            // A new verifyAccount request is built from the server key.
                            // showOtpDialog stores it as the shared request that the OTP button,
                            // resend and smsReceiver then fill in.
                            request = new ABRequest();
                            request.setKey(loginResponse.getKey());
                            request.setMethod("verifyAccount");
                            // The mobile is optional; when it is present, showOtpDialog shows it
                            // in the title together with the edit icon.
                            if (loginResponse.getMobile() != null) {
                                request.setMobile(loginResponse.getMobile());
                            }
                            if (mobileDialog != null && mobileDialog.isShowing()) {
                                mobileDialog.dismiss();
                            }
                            if (otpDialog != null && otpDialog.isShowing()) {
                                otpDialog.dismiss();
                            }

                            // The server message is shown when there is one; otherwise the default
                            // OTP-sent text is used.
                            Toast.makeText(getActivity(), loginResponse.getMessage() != null ? loginResponse.getMessage() : getString(R.string.otp_sent_mobile), Toast.LENGTH_LONG).show();
                            showOtpDialog(request);
                        }
                    } else if (loginResponse.getRequired() != null && loginResponse.getRequired().equalsIgnoreCase("mobile")) {
                        if (otpDialog != null && otpDialog.isShowing()) {
                            otpDialog.dismiss();
                        }
                        if (loginResponse.getStatus().equalsIgnoreCase("fail")) {
                            if (errorTextView != null) {
                                errorTextView.setText(loginResponse.getMessage());
                                errorTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (errorTextView != null) {
                                errorTextView.setVisibility(View.GONE);
                            }

                            // An UpdateMobile request is built carrying only the key; the update
                            // button in showUpdateMobileDialog adds the number before it is sent.
                            request = new ABRequest();
                            request.setKey(loginResponse.getKey());
                            request.setMethod("UpdateMobile");
                            // Only social logins set mobileUpdated, so a password login that
                            // updates its mobile is still reported as a sign-in by
                            // showSuccessDialog.
                            if (!loginType.equalsIgnoreCase("abhibus")) {
                                mobileUpdated = true;
                            }
                            showUpdateMobileDialog(request);
                        }
                    }

                } else if (loginResponse.getVerified() != null && loginResponse.getVerified().equals("Y")) {

                    // Verified branch: the login is complete, so every open dialog is closed
                    // before the success dialog opens.
                    if (getActivity() != null) {
                        ((BaseActivity) getActivity()).hideProgress();
                    }
                    if (otpDialog != null && otpDialog.isShowing()) {
                        otpDialog.dismiss();
                    }
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    if (successDialog != null && successDialog.isShowing()) {
                        successDialog.dismiss();
                    }
                    Intent myIntent = new Intent();
                    Bundle extras = new Bundle();
                    // A password login reaches this point with user still null, while the Facebook
                    // and Google paths create it beforehand. Server fields overwrite email, key
                    // and mobile but keep the social profile id, gender and image.
                    if (user == null) {
                        user = new User();
                    }
                    user.setEmail(loginResponse.getUsername());
                    user.setKey(loginResponse.getKey());
                    user.setMobileNumber(loginResponse.getMobile());
                    // Example: a Facebook name "A B" with a null server name stays "A B". A server
                    // name always replaces the existing one.
                    if (loginResponse.getName() != null || user.getName() == null) {
                        user.setName(loginResponse.getName());
                    }

                    // The user is saved through AppHelper before the success dialog, so it is
                    // stored even before OK is tapped.
                    utils.saveUser(user);

                    LoadDetails loadDetails = new LoadDetails();

                    // Both load-detail records are stamped with the current time and syncStatus
                    // false. showSuccessDialog repeats this step before returning.
                    loadDetails.setSyncDate(utils.getCurrentDayAndTime());
                    loadDetails.setSyncStatus(false);
                    utils.saveAbhicashLoadDetails(loadDetails);
                    utils.saveTripsLoadDetails(loadDetails);
                    // No further OTP is expected, so the SMS receiver stops listening here rather
                    // than waiting for onPause.
                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(smsReceiver);

                    loginSuccess = true;
                    utils.identifyUser(user);
                    // Tune profile fields are set only when non-null. Gender matches either the
                    // code string or the word string from resources, in any case.
                    Tune mTune = Tune.getInstance();
                    if (user.getEmail() != null) {
                        mTune.setUserEmail(user.getEmail());
                    }
                    if (user.getName() != null) {
                        mTune.setUserName(user.getName());
                    }
                    if (user.getGender() != null && (user.getGender().equalsIgnoreCase(getString(R.string.malecode)) || user.getGender().equalsIgnoreCase(getString(R.string.male)))) {
                        mTune.setGender(TuneGender.MALE);
                    }
                    if (user.getGender() != null && (user.getGender().equalsIgnoreCase(getString(R.string.femalecode)) || user.getGender().equalsIgnoreCase(getString(R.string.female)))) {
                        mTune.setGender(TuneGender.FEMALE);
                    }
                    // The key presence gates the Tune user id, but the value stored is the mobile
                    // number.
                    if (user.getKey() != null) {
                        mTune.setUserId(user.getMobileNumber());
                    }
                    if (loginType.equalsIgnoreCase("Facebook")) {
                        mTune.setFacebookUserId(user.getProfileId());
                    }
                    if (loginType.equalsIgnoreCase("Google")) {
                        mTune.setFacebookUserId(user.getProfileId());
                    }
                    mTune.measureEvent("login");
                    // Records the login type in AppConstants.fbFlag.
                    com.zensavel.mobile.utils.AppConstants.fbFlag = loginType;
                    // A GA event is tracked for each of the three known login types; any other
                    // loginType tracks nothing here.
                    HashMap<String, String> params = new HashMap<String, String>();
                    if (loginType.equalsIgnoreCase("abhibus")) {
                        params.put("Category", "Search Bus Screen-my account-Login");
                        params.put("Action", "Login");
                        params.put("Label", "Users successfully Logged in abhibus");
                        utils.trackGaEvent("Login", params);
                    } else if (loginType.equalsIgnoreCase("Google")) {
                        params.put("Category", "Search Bus Screen-my account-Google");
                        params.put("Action", "Connect-Google");
                        params.put("Label", "Users successfully loggedin through Google id");
                        utils.trackGaEvent("Google", params);
                    } else if (loginType.equalsIgnoreCase("Facebook")) {
                        params.put("Category", "Search Bus Screen-my account-Facebook");
                        params.put("Action", "Connect-Facebook");
                        params.put("Label", "Users successfully loggedin through facebook id");
                        utils.trackGaEvent("Facebook", params);
                    }
                    String successMessage = getString(R.string.success_logged_in);
                    // The login flow finishes only when the user taps OK in this dialog; see
                    // showSuccessDialog.
                    showSuccessDialog(successMessage);
                }

            } else {
                // Failure branch: the status is neither "Success" nor "Y". For an OTP reply with
                // status "fail", the message goes to the inline error view of whichever dialog
                // last set errorTextView.
                if (loginResponse.getRequired() != null && loginResponse.getRequired().equalsIgnoreCase("otp") && "fail".equalsIgnoreCase(loginResponse.getStatus())) {
                    if (errorTextView != null) {
                        errorTextView.setText(loginResponse.getMessage());
                        errorTextView.setVisibility(View.VISIBLE);
                    }
                }

                // While the OTP dialog is showing, pendingField chooses which input layout
                // receives the server message or the default text.
                if(otpDialog != null && otpDialog.isShowing()) {
                    if(pendingField.equalsIgnoreCase("OTP")) {
                        otpInputLayout.setError(loginResponse.getMessage() != null ? loginResponse.getMessage() : getString(R.string.failed_to_verify_otp));
                    } else if(pendingField.equalsIgnoreCase("Mobile")) {
                        mobileInputLayout.setError(loginResponse.getMessage() != null ? loginResponse.getMessage() : getString(R.string.failed_to_update_mobile));
                    }
                }

                // Once mobileDialog has been created, later failures go only to its input, and
                // only while it is showing; no alert is raised. Until then, password and social
                // logins both reset loginSuccess and show the server message, or the generic
                // failure text, in an alert.
                if(mobileDialog != null) {
                    if (mobileDialog.isShowing()) {
                        mobileInputLayout.setError(loginResponse.getMessage() != null ? loginResponse.getMessage() : getString(R.string.failed_to_update_mobile));
                    }
                } else // If mobile dialog hasnt been opened then this is a failure sign in
                if(!isSocialLogin) {
                    loginSuccess = false;
                    if (getActivity() != null) {
                        ((BaseActivity) getActivity()).hideProgress();
                        String error = loginResponse.getMessage() != null ? loginResponse.getMessage() : getString(R.string.failed_logged_in);
                        showAlert(error);
                    }
                }else //Social logins
                if(isSocialLogin){
                    loginSuccess = false;
                    if (getActivity() != null) {
                        ((BaseActivity) getActivity()).hideProgress();
                        String error = loginResponse.getMessage() != null ? loginResponse.getMessage() : getString(R.string.failed_logged_in);
                        showAlert(error);
                    }
                }
            }
        } else {
            // A null response gets the generic failure alert and clears loginSuccess.
            String error = getString(R.string.failed_logged_in);
            showAlert(error);
            loginSuccess = false;
        }
    }

    /**
     * Builds the sign-in attribute map, tags it through AppHelper and logs it as JSON. Example:
     * loginType "Google", a success and 2 attempts give Method=Google, Success=YES, Attempts=2 and
     * Origin set to the value read from the fragment arguments; key order in the JSON follows
     * HashMap iteration.
     */
    public void trackSignIn() {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("Method", loginType);
        if(loginSuccess) {
            attributes.put("Success", "YES");
        } else {
            attributes.put("Success", "NO");
        }
        attributes.put("Attempts", String.valueOf(attempts));
        attributes.put("Origin", origin);
        utils.tagEvent("Sign In", attributes);

        Gson gson = new Gson();
        String jsonAttributes = gson.toJson(attributes);
        utils.logEvent("Localytics", jsonAttributes);
    }

    /**
     * Reports a sign-up with attempt, resend and mobile-update counters and the autoLogin flag. It
     * is called only from showSuccessDialog for social logins that updated a mobile. Any exception
     * is swallowed so that analytics cannot stop the success flow.
     */
    private void trackSignUp() {
        try {
            Map<String, String> attributes = new HashMap<>();
            if (loginSuccess) {
                attributes.put("Successful", "YES");
            } else {
                attributes.put("Successful", "NO");
            }
            attributes.put("Method", "Abhibus");
            attributes.put("Origin", origin);
            attributes.put("Attempts", String.valueOf(attempts));
            attributes.put("Resend OTP Attempts", String.valueOf(resendAttempts));
            attributes.put("Update Mobile Number Attempts", String.valueOf(mobileUpdateAttempts));
            if (autoLogin) {
                attributes.put("Auto Login", "YES");
            } else {
                attributes.put("Auto Login", "NO");
            }
            Gson gson = new Gson();
            String jsonAttributes = gson.toJson(attributes);
            utils.logEvent("Localytics", jsonAttributes);
            utils.tagEvent("Sign Up", attributes);
        } catch (Exception ignored) {
        }
    }

    /**
     * Handles transport-level failures. A non-null message goes to the OTP input if the OTP dialog
     * exists and is showing, and to an alert only if no OTP dialog was ever created. A null
     * message always shows the generic alert.
     */
    @Override
    public void onFailure3(String errorMessage) {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).hideProgress();
        }
        if (errorMessage != null) {
            if (otpDialog != null) {
                if (otpDialog.isShowing()) {
                    if (otpInputLayout != null) {
                        otpInputLayout.setError(errorMessage);
                    }
                }
            } else {
                showAlert(errorMessage);
            }
        } else {
            errorMessage = getString(R.string.something_went_wrong);
            showAlert(errorMessage);
        }
    }

    /**
     * Only calls through to the superclass.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Logs the stop event under ANALYTICS_NAME before the superclass call.
     */
    @Override
    public void onStop() {
        AppHelper.getInstance().logEvent(ANALYTICS_NAME, "onStop");
        super.onStop();
    }

    /**
     * Signs the user out of whichever provider is active. A connected Google client is released;
     * otherwise the Facebook SDK is initialized and its LoginManager logs out. In both cases
     * AppHelper clears the stored user data. stateChanged calls this.
     */
    public void logout(Context context) {
        if (googleApiClient.isConnected()) {
            googleApiClient.stopAutoManage(getActivity());
            googleApiClient.disconnect();
        } else {
            FacebookSdk.sdkInitialize(context);
            LoginManager.getInstance().logOut();
        }
        AppHelper.getInstance().clearUserData();
    }

    /**
     * The failure is only logged; no message is shown, so later Google calls proceed as if
     * connected.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        AppHelper.getInstance().logEvent(ANALYTICS_NAME, "onConnectionFailed:" + connectionResult);
    }

    /**
     * Sets up the SDKs and the Google client, registers with CustomModel, reads the Origin
     * argument, binds the views and installs every click handler. The button handlers start the
     * login paths whose replies arrive in onSuccess2 and onFailure3.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The Facebook SDK is initialized before any LoginManager use. The callback only posts an
        // empty Runnable to the main thread.
        final Handler handler = new Handler();
        FacebookSdk.InitializeCallback initializeCallback = new FacebookSdk.InitializeCallback() {
            @Override
            public void onInitialized() {
                handler.post(new Runnable() {
                    @SuppressWarnings("ConstantConditions")
                    @Override
                    public void run() {
                    }
                });
            }
        };
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext(), initializeCallback);

        rootView = inflater.inflate(R.layout.fragment_ablogin_new, container, false);
        // Created once per view. onActivityResult forwards unmatched request codes to it, which
        // delivers the Facebook result to the callback registered in loginWithFacebook.
        callbackManager = CallbackManager.Factory.create();
        utils = AppHelper.getInstance();
        utils.trackScreen("Login");
        // mode is read once here, so a later tab change does not switch the toolbar until the view
        // is rebuilt.
        mode = MainActivity.currentTab;
        autoLogin = false;

        try {
            // The Google client asks for the email scope. enableAutoManage ties its connection to
            // the activity lifecycle and reports failures to onConnectionFailed. If building
            // throws, googleApiClient stays null.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
            googleApiClient = new GoogleApiClient.Builder(getActivity())
                    .enableAutoManage(getActivity(), this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Registering here makes CustomModel state changes call stateChanged, which logs out.
        // onDestroyView removes the listener.
        CustomModel model = CustomModel.getInstance();
        model.setListener(this);
        Bundle args = getArguments();

        // Origin is passed on to the register and forgot-password screens and included in
        // analytics; it is an empty string when no arguments were supplied.
        if (args != null) {
            origin = args.getString("Origin");
        } else {
            origin = "";
        }

        toolbar = (AppBarLayout) rootView.findViewById(R.id.myAccountToolbar);
        menuImageView = (ImageView) rootView.findViewById(R.id.menuImageView);
        backImageView = (ImageView) rootView.findViewById(R.id.backImageView);
        toolbarTitleTextView = (TextView) rootView.findViewById(R.id.toolbarTitleTextView);
        emailEditText = (EditText) rootView.findViewById(R.id.emailEditText);
        passwordEditText = (EditText) rootView.findViewById(R.id.passwordEditText);
        registerLayout = (RelativeLayout) rootView.findViewById(R.id.register_layout);
        loginButton = (Button) rootView.findViewById(R.id.loginButton);
        forgotPasswordTextView = (TextView) rootView.findViewById(R.id.forgotPasswordTextView);
        Button facebookLoginButton = (Button) rootView.findViewById(R.id.login_fb);
        Button googleLoginButton = (Button) rootView.findViewById(R.id.login_gplus);
        eyeIcon = (ImageView) rootView.findViewById(R.id.eyeIcon);
        // Applies the initial masked state and eye-off icon before any tap.
        updatePasswordVisibility();

        // Each tap flips passwordVisible and reapplies it, so two taps return to the masked state.
        eyeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passwordVisible) {
                    passwordVisible = false;
                } else {
                    passwordVisible = true;
                }
                updatePasswordVisibility();
            }
        });

        // Each Facebook tap clears field errors, counts an attempt and starts the Facebook flow.
        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearErrors();
                attempts++;
                loginWithFacebook();
            }
        });

        // On Android 6.0 and above, GET_ACCOUNTS is requested at runtime when missing. In that
        // case the sign-in, and its attempt count, continue in onRequestPermissionsResult. Older
        // versions go straight to sign-in.
        googleLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearErrors();

                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity() != null) {
                    if(getActivity().checkSelfPermission (Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[] { Manifest.permission.GET_ACCOUNTS }, PERMISSION_GET_ACCOUNTS);
                    } else {
                        attempts++;
                        startGoogleSignIn();
                    }
                } else {
                    attempts++;
                    startGoogleSignIn();
                }
            }
        });

        // mode 1 shows the account title with the drawer menu; any other mode shows the login
        // title with the back arrow.
        if (mode == 1) {
            toolbarTitleTextView.setText(utils.createRegularSpannable(getString(R.string.myaccount)));
            menuImageView.setVisibility(View.VISIBLE);
            backImageView.setVisibility(View.GONE);
        } else {
            toolbarTitleTextView.setText(utils.createRegularSpannable(getString(R.string.login)));
            menuImageView.setVisibility(View.GONE);
            backImageView.setVisibility(View.VISIBLE);
        }

        // Keyboard hiding can throw while the view is being built, so the exception is only
        // printed.
        try {
            utils.hideKeyboard(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The registration screen is started by the host activity with NEW_ACCOUNT_RESULT, and
        // Origin is passed along.
        registerLayout.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  clearErrors();
                                                  Intent intent = new Intent(getActivity(), ABRegisterFragment.class);
                                                  intent.putExtra("Origin", origin);
                                                  getActivity().startActivityForResult(intent, NEW_ACCOUNT_RESULT);
                                              }
                                          }
        );

        // The forgot-password screen gets the origin and, when the field is not empty, the typed
        // email, so the user does not retype it.
        forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearErrors();
                Intent intent = new Intent(getActivity(), ABForgotFragment.class);
                intent.putExtra("Origin", origin);
                if (emailEditText.getText().toString() != null && !TextUtils.isEmpty(emailEditText.getText().toString())) {
                    intent.putExtra("email", emailEditText.getText().toString());
                }
                getActivity().startActivityForResult(intent, RESULT_MAP);
            }
        });

        // The keyboard Done action triggers the login button, so it goes through the same
        // validation; other actions are left to the default handling.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginButton.performClick();
                    return true;
                }
                return false;
            }
        });

        // Validates and submits a password login. The identifier must be non-empty and either a
        // 10-character value starting with 7, 8 or 9, or an address accepted by
        // isValidEmailWithDomain; the password must also be non-empty. Example: "9876543210"
        // passes as a mobile number, while "6876543210" or an 11-digit number fails unless the
        // email check accepts it.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                utils.hideKeyboard(getActivity());
                clearErrors();
                if (emailEditText.getText().toString().equalsIgnoreCase("")) {
                    emailEditText.setError(getString(R.string.email_mobile_Emptyvalidation));
                    emailEditText.requestFocus();
                } else if (((emailEditText.getText().toString().startsWith("7") ||
                        emailEditText.getText().toString().startsWith("8") ||
                        emailEditText.getText().toString().startsWith("9")) &&
                                emailEditText.getText().toString().length() == 10) || utils.isValidEmailWithDomain(emailEditText.getText().toString())) {
                    emailEditText.setError(null);
                    emailEditText.clearFocus();

                    if (passwordEditText.getText().toString().equalsIgnoreCase("")) {
                        passwordEditText.setError(getString(R.string.newpassword_validation));
                        passwordEditText.requestFocus();
                    } else {
                        passwordEditText.setError(null);
                        passwordEditText.clearFocus();
                        // The attempt is counted only after both fields pass validation, and
                        // before the network check.
                        attempts++;
                        loginType = "abhibus";
                        LoginRequest loginRequest = new LoginRequest();
                        loginRequest.setEmailID(emailEditText.getText().toString());
                        loginRequest.setLoginPassword(passwordEditText.getText().toString());
                        loginRequest.setLoginType(loginType);
                        utils.hideKeyboard(getActivity());
                        if (utils.isNetworkAvailable()) {
                            if (getActivity() != null) {
                                ((BaseActivity) getActivity()).showProgress();
                            }
                            // Cleared for password logins, just before the request is sent.
                            isSocialLogin = false;
                            ABConnectionManager.getInstance(getActivity()).login(loginRequest, LoginFragment.this);
                        } else {
                            showAlert(getString(R.string.no_internet_connection));
                        }
                    }

                } else {
                    emailEditText.setError(getString(R.string.email_mobile_validation));
                    emailEditText.requestFocus();
                }
            }
        });

        // Both input fields use the primary typeface from AppHelper.
        emailEditText.setTypeface(utils.getPrimaryTypeface());
        passwordEditText.setTypeface(utils.getPrimaryTypeface());

        // Restores the static sign-in progress value written by onSaveInstanceState.
        if (savedInstanceState != null) {
            signInProgress = savedInstanceState.getInt("sign_in_progress", 0);
        }

        // The drawer opens only when mode is non-zero and the host activity exists; the cast
        // assumes the host is MainActivity.
        menuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mode != 0 && getActivity() != null) {
                    ((MainActivity) getActivity()).drawerLayout.openDrawer(3);
                }
            }
        });

        // Back hides the keyboard and finishes the host activity without setting a result.
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                utils.hideKeyboard(getActivity());
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

        return rootView;
    }

    /**
     * Clears the error markers and focus on both login fields before any new action. The null
     * checks let it run even if the fields are not bound.
     */
    private void clearErrors() {
        if(emailEditText != null) {
            emailEditText.setError(null);
            emailEditText.clearFocus();
        }

        if(passwordEditText != null) {
            passwordEditText.setError(null);
            passwordEditText.clearFocus();
        }
    }

    /**
     * Signs out of Google and disconnects right after handleGoogleSignIn has copied the account
     * data, so the server login goes on with the copied data only. The result callback ignores the
     * returned status.
     */
    private void signOutGoogle() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback() {
                @Override
                public void onResult(@NonNull Result result) {
                    handleStatus((Status) result);
                }
                public void handleStatus(Status result) {
                }
            });

            googleApiClient.stopAutoManage(getActivity());
            googleApiClient.disconnect();
        }
    }

    /**
     * Requires a network connection. It sets loginType before launching, so onSuccess2 tracks the
     * login as Google. Calling the fragment's startActivityForResult sends the result to this
     * fragment's onActivityResult under RC_SIGN_IN.
     */
    public void startGoogleSignIn() {
        if (utils.isNetworkAvailable()) {
            loginType = "Google";
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);

            startActivityForResult(signInIntent, RC_SIGN_IN);
        } else {
            showAlert(getString(R.string.no_internet_connection));
        }
    }

    /**
     * Pairs with onResume, so OTP broadcasts are received only while the fragment is in the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(smsReceiver);
    }

    /**
     * Listens for local "SMS_EVENT" broadcasts, which smsReceiver turns into an automatic OTP
     * confirmation.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(smsReceiver, new IntentFilter("SMS_EVENT"));
    }

    /**
     * Sends the shared request to updateMobileNumber, counting one mobile-update attempt. On
     * Android 6.0 and above without READ_SMS, it asks for the permission first and sends nothing
     * here; onRequestPermissionsResult sends the update in either outcome.
     */
    public void readOtpFromSms() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_SMS}, PERMISSIONS_READ_SMS);
            } else {
                mobileUpdateAttempts++;
                if (getActivity() != null) {
                    ((BaseActivity) getActivity()).showProgress();
                }
                ABConnectionManager.getInstance(getActivity()).updateMobileNumber(request, LoginFragment.this);
            }
        } else {
            mobileUpdateAttempts++;
            if (getActivity() != null) {
                ((BaseActivity) getActivity()).showProgress();
            }
            ABConnectionManager.getInstance(getActivity()).updateMobileNumber(request, LoginFragment.this);
        }
    }

    /**
     * Fills a received "OTP" extra into the shared request and confirms it without user input,
     * marking autoLogin for trackSignUp. Broadcasts that arrive when no request is pending are
     * ignored. The reply goes to onSuccess2 like a manual confirmation.
     */
    final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            String otp = intent.getStringExtra("OTP");

            if (request != null) {
                request.setData(otp);

                if (getActivity() != null) {
                    utils.hideKeyboard(getActivity());
                    ((BaseActivity) getActivity()).showProgress();
                }
                autoLogin = true;
                ABConnectionManager.getInstance(getActivity()).confirmOtp(request, LoginFragment.this);
            }
        }
    };

    /**
     * Builds a new OTP dialog on every call and makes abRequest the shared request. It does
     * nothing if the activity is gone, finishing, or the fragment is detached. errorTextView is
     * re-pointed at this dialog's error view, so onSuccess2 errors appear here.
     */
    public void showOtpDialog(ABRequest abRequest) {
        if (getActivity() != null) {
            if (!getActivity().isFinishing() && isAdded()) {
                otpDialog = null;
                request = abRequest;
                otpDialog = new Dialog(getActivity());
                otpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                otpDialog.setCancelable(true);
                otpDialog.setContentView(R.layout.confirm_otp);

                Typeface typeface = AppHelper.getInstance().getLightTypeface();
                final EditText otpInput = (EditText) otpDialog.findViewById(R.id.inputOtp);
                errorTextView = (TextView) otpDialog.findViewById(R.id.errorTextView);

                final TextView updateMobileTitleText = (TextView) otpDialog.findViewById(R.id.updatemobileTitleText);
                final RelativeLayout updateMobileLayout = (RelativeLayout) otpDialog.findViewById(R.id.updateMobileLayout);
                final ImageView editImageView = (ImageView) otpDialog.findViewById(R.id.editImageView);
                final TextView resendTextView = (TextView) otpDialog.findViewById(R.id.resendTextView);
                errorTextView.setTypeface(typeface);
                updateMobileTitleText.setTypeface(typeface);
                resendTextView.setTypeface(typeface);

                if (request.getMobile() != null) {
                    // Example: a request mobile of 9876543210 gives the otp_title1 text followed
                    // by " +91-9876543210", and the edit icon becomes visible.
                    updateMobileTitleText.setText(getString(R.string.otp_title1) + " " + "+91-" + request.getMobile());
                    editImageView.setVisibility(View.VISIBLE);
                }

                // The dialog window is widened to the full screen width, with a height that fits
                // its content.
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                Window window = otpDialog.getWindow();
                layoutParams.copyFrom(window.getAttributes());
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(layoutParams);

                Button otpBtn = (Button) otpDialog.findViewById(R.id.btn_verify_otp);

                // Focusing the OTP field clears both the field error and the inline message left
                // by a previous failed attempt.
                otpInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            otpInput.setError(null);
                            if (errorTextView != null) {
                                errorTextView.setText("");
                                errorTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                });

                // Resend fills in the mobile from the login field when the request has none,
                // counts a resend attempt and asks the server for a new OTP. When offline, nothing
                // is sent.
                resendTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        utils.hideKeyboard(getActivity());
                        if (emailEditText.getText().toString() != null) {
                            if (request.getMobile() == null) {
                                request.setMobile(emailEditText.getText().toString());
                            }
                            if (utils.isNetworkAvailable()) {
                                resendAttempts++;
                                if (getActivity() != null) {
                                    ((BaseActivity) getActivity()).showProgress();
                                }
                                ABConnectionManager.getInstance(getActivity()).resendOtp(request, LoginFragment.this);
                            }
                        }
                    }
                });

                // Editing the number closes the OTP dialog and opens the update-mobile dialog on
                // the same request. Social logins are flagged so that success is reported as a
                // registration.
                updateMobileLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        utils.hideKeyboard(getActivity());
                        if (otpDialog != null && otpDialog.isShowing()) {
                            otpDialog.dismiss();
                        }
                        try {
                            if (!loginType.equalsIgnoreCase("abhibus")) {
                                mobileUpdated = true;
                            }
                            showUpdateMobileDialog(request);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

                // A non-empty OTP is stored as the request data and confirmed; the reply comes
                // back through onSuccess2. An empty field only shows the inline prompt.
                otpBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (otpInput.getText() != null && !otpInput.getText().toString().equals("")) {
                            errorTextView.setVisibility(View.GONE);
                            request.setData(otpInput.getText().toString());
                            utils.hideKeyboard(getActivity());
                            if (getActivity() != null) {
                                ((BaseActivity) getActivity()).showProgress();
                            }
                            ABConnectionManager.getInstance(getActivity()).confirmOtp(request, LoginFragment.this);
                        } else {
                            errorTextView.setVisibility(View.VISIBLE);
                            errorTextView.setText("Please enter OTP.");
                        }
                    }
                });
                otpDialog.show();
            }
        }
    }

    /**
     * Builds a new update-mobile dialog each time, with the same guards as showOtpDialog.
     * mobileInputLayout and errorTextView are re-pointed at this dialog, so onSuccess2 failures
     * while it is showing appear on its input.
     */
    public void showUpdateMobileDialog(final ABRequest abRequest) {
        if (getActivity() != null) {
            if (!getActivity().isFinishing() && isAdded()) {
                mobileDialog = null;
                mobileDialog = new Dialog(getActivity());
                mobileDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                mobileDialog.setCancelable(true);
                mobileDialog.setContentView(R.layout.update_mobile);
                Typeface typeface = AppHelper.getInstance().getLightTypeface();
                TextView updateHeader = (TextView) mobileDialog.findViewById(R.id.updateMobileTextView);
                mobileInputLayout = (TextInputLayout) mobileDialog.findViewById(R.id.updateMobileInputLayout);
                errorTextView = (TextView) mobileDialog.findViewById(R.id.errorTextView);
                errorTextView.setTypeface(typeface);

                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                Window window = mobileDialog.getWindow();
                layoutParams.copyFrom(window.getAttributes());
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(layoutParams);

                updateHeader.setTypeface(typeface);
                updateMobileEditText = (EditText) mobileDialog.findViewById(R.id.updateEditText);
                updateMobileEditText.setTypeface(typeface);
                Button updateBtn = (Button) mobileDialog.findViewById(R.id.btn_update_mobile);
                updateBtn.setOnClickListener(new View.OnClickListener() {
                    @SuppressWarnings("ConstantConditions")
                    @Override
                    public void onClick(View view) {
                        String toast = updateMobileEditText.getText().toString();
                        // The number must be 10 characters starting with 7, 8 or 9. Example:
                        // "8123456789" is accepted, while "812345678" (9 digits) or "6123456789"
                        // shows the validation message.
                        if (updateMobileEditText.getText().toString() != null && updateMobileEditText.getText().toString().length() == 10 && (updateMobileEditText.getText().toString().startsWith("7") || updateMobileEditText.getText().toString().startsWith("8") || updateMobileEditText.getText().toString().startsWith("9"))) {
                            errorTextView.setVisibility(View.GONE);
                            // Both callers pass the current shared request, so the number set here
                            // is the one readOtpFromSms sends.
                            abRequest.setMobile(updateMobileEditText.getText().toString());

                            if (getActivity() != null) {
                                ((BaseActivity) getActivity()).showProgress();
                                utils.hideKeyboard(getActivity());
                            }

                            // Progress is already visible, and readOtpFromSms either sends the
                            // update or waits for the SMS permission answer.
                            readOtpFromSms();
                        } else {
                            errorTextView.setText(getString(R.string.validmobile_validation));
                            errorTextView.setVisibility(View.VISIBLE);
                        }
                    }
                });

                mobileDialog.show();
            }
        }
    }

    /**
     * Sets the login type, starts the Facebook login with the three read permissions and registers
     * the result callback on callbackManager. The result arrives through the default branch of
     * onActivityResult. On success, a Graph "me" request gathers the profile, which is sent to the
     * server as a "facebook" login.
     */
    public void loginWithFacebook() {
        loginType = "Facebook";
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_friends"));

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse res) {
                                try {
                                    // Each field is read only when the response JSON contains it.
                                    // Missing fields become empty strings, except birthday, which
                                    // becomes null. Example: a reply with only id and name gives
                                    // an empty email and gender.
                                    String id = res != null && res.getJSONObject().has("id") ? (String) res.getJSONObject().get("id") : "";
                                    String name = res != null && res.getJSONObject().has("name") ? (String) res.getJSONObject().get("name") : "";
                                    String email = res != null && res.getJSONObject().has("email") ? (String) res.getJSONObject().get("email") : "";
                                    String birthday = res != null && res.getJSONObject().has("birthday") ? (String) res.getJSONObject().get("birthday") : null;
                                    String gender = res != null && res.getJSONObject().has("gender") ? (String) res.getJSONObject().get("gender") : "";
                                    AccessToken accessToken = loginResult.getAccessToken();
                                    // When a current Profile exists, its 200 by 200 picture URI is
                                    // stored as the display image.
                                    Profile profile = Profile.getCurrentProfile();
                                    user = new User();
                                    user.setName(name);
                                    user.setEmail(email);
                                    user.setProfileId(id);
                                    user.setGender(gender);
                                    user.setDob(birthday);
                                    if (profile != null) {
                                        user.setDisplayImgeURL(profile.getProfilePictureUri(200, 200).toString());
                                    }
                                    LoginRequest loginRequest = new LoginRequest();
                                    loginRequest.setProfileEmail(user.getEmail());
                                    loginRequest.setProfileFirstName(user.getName());
                                    loginRequest.setProfileLastName(user.getLastName());
                                    loginRequest.setProfileDOB(user.getDob());
                                    loginRequest.setProfileID(user.getProfileId());
                                    loginRequest.setProfilGender(user.getGender());
                                    // The login type sent to the server is lower-case "facebook",
                                    // while loginType keeps "Facebook" for the comparisons in
                                    // onSuccess2.
                                    loginRequest.setLoginType("facebook");
                                    if (getActivity() != null) {
                                        ((BaseActivity) getActivity()).showProgress();
                                    }
                                    // Marks the request as a social login before sending it; the
                                    // reply goes to onSuccess2 or onFailure3.
                                    isSocialLogin = true;
                                    ABConnectionManager.getInstance(getActivity()).login(loginRequest, LoginFragment.this);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    if (getActivity() != null) {
                                        ((BaseActivity) getActivity()).hideProgress();
                                    }
                                }
                            }
                        });
                // Limits the Graph reply to the five fields read above.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email,gender,birthday");
                request.setParameters(parameters);
                request.executeAsync();
            }

            // Cancel and error both just hide progress, and no alert is shown.
            @Override
            public void onCancel() {
                if (getActivity() != null) {
                    ((BaseActivity) getActivity()).hideProgress();
                }
            }

            @Override
            public void onError(FacebookException exception) {
                if (getActivity() != null) {
                    ((BaseActivity) getActivity()).hideProgress();
                }
            }
        });
    }

    /**
     * Writes the static signInProgress so onCreateView can restore it after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("sign_in_progress", signInProgress);
    }

    /**
     * Resumes whichever action was waiting on a permission. GET_ACCOUNTS granted starts Google
     * sign-in and counts an attempt; denied shows a toast. READ_SMS sends the mobile update in
     * both outcomes. A denial also shows a toast and hides progress right after sending. Other
     * codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_GET_ACCOUNTS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startGoogleSignIn();
                    attempts++;
                } else {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Access to your accounts denied.", Toast.LENGTH_LONG).show();
                        ((BaseActivity) getActivity()).hideProgress();
                    }
                }
                break;
            }
            case PERMISSIONS_READ_SMS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mobileUpdateAttempts++;
                    ABConnectionManager.getInstance(getActivity()).updateMobileNumber(request, LoginFragment.this);
                } else {
                    Toast.makeText(getActivity(), "OTP may not detect automatically as you have declined the permission.", Toast.LENGTH_LONG).show();
                    mobileUpdateAttempts++;
                    if (getActivity() != null) {
                        ABConnectionManager.getInstance(getActivity()).updateMobileNumber(request, LoginFragment.this);
                        ((BaseActivity) getActivity()).hideProgress();
                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Turns a Google sign-in result into a server login. On success, it copies the account into a
     * new User, builds a "google" LoginRequest, signs out of Google and sends the request. A null
     * account only hides progress, and a failed result shows the generic alert.
     */
    private void handleGoogleSignIn(GoogleSignInResult result) {
        utils.logEvent(ANALYTICS_NAME, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            if (getActivity() != null) {
                ((BaseActivity) getActivity()).showProgress();
            }
            GoogleSignInAccount googleSignInAccount = result.getSignInAccount();
            if (googleSignInAccount != null) {
                user = new User();
                user.setProfileId(googleSignInAccount.getId());
                user.setName(googleSignInAccount.getDisplayName());
                if (googleSignInAccount.getPhotoUrl() != null) {
                    String photoUrl = String.valueOf(googleSignInAccount.getPhotoUrl());
                    // The last two characters of the photo URL are replaced with "120". Example: a
                    // URL ending in "xy96" becomes one ending in "xy120". A URL shorter than two
                    // characters would make substring throw.
                    photoUrl = photoUrl.substring(0, photoUrl.length() - 2);
                    photoUrl += "120";
                    user.setDisplayImgeURL(photoUrl);
                }
                user.setEmail(googleSignInAccount.getEmail());
                user.setFirstName(googleSignInAccount.getGivenName());
                user.setLastName(googleSignInAccount.getFamilyName());
                // Gender is always sent as "m" for Google logins.
                user.setGender("m");
                LoginRequest loginRequest = new LoginRequest();
                loginRequest.setProfileEmail(user.getEmail());
                loginRequest.setProfileFirstName(user.getFirstName());
                loginRequest.setProfileLastName(user.getLastName());
                loginRequest.setProfileDOB(user.getDob());
                loginRequest.setProfileID(user.getProfileId());
                loginRequest.setProfilGender(user.getGender());
                loginRequest.setLoginType("google");
                // Google is signed out before the request is sent; the request only needs the
                // copied fields.
                signOutGoogle();
                ABConnectionManager.getInstance(getActivity()).login(loginRequest, LoginFragment.this);
                signInProgress = 0;
            } else {
                if (getActivity() != null) {
                    ((BaseActivity) getActivity()).hideProgress();
                }
            }
        } else {
            if (getActivity() != null) {
                ((BaseActivity) getActivity()).hideProgress();
                showAlert(getString(R.string.something_went_wrong));
            }
        }
    }

    /**
     * Routes returning activities. RC_SIGN_IN goes to handleGoogleSignIn. The forgot-password and
     * registration codes return the received user to the host and finish it. Any other code goes
     * to the Facebook callbackManager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_SIGN_IN:
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleGoogleSignIn(result);
                break;
            case RESULT_MAP:
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // When the extras hold no "user", the current user field, possibly null,
                        // is what gets returned.
                        user = (User) extras.get("user");
                    }
                    Intent resultIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("user", user);
                    loginType = "abhibus";
                    resultIntent.putExtras(bundle);
                    // this.resultCode is needed because the parameter resultCode shadows the field
                    // here.
                    getActivity().setResult(this.resultCode, resultIntent);
                    getActivity().finish();
                }
                break;
            case NEW_ACCOUNT_RESULT:
                if(data != null) {
                    Bundle extras = data.getExtras();
                    if(extras != null) {
                        user = (User) extras.get("user");
                    }
                    loginType = "abhibus";
                    Intent resultIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("user", user);
                    resultIntent.putExtras(bundle);
                    getActivity().setResult(this.resultCode, resultIntent);
                    getActivity().finish();
                }
                break;
            default:
                if (callbackManager != null) {
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                }
        }
    }

    /**
     * The state is read but not compared, so any CustomModel change logs the user out while an
     * activity is attached.
     */
    @Override
    public void stateChanged() {
        CustomModel model = CustomModel.getInstance();
        String state = model.getState();
        if (getActivity() != null) {
            logout(getActivity());
        }
    }

    /**
     * Shows a single-button alert only while the activity is alive and the fragment is added. The
     * reference is kept in alertDialog so onSuccess2 and onDestroy can dismiss it.
     */
    private void showAlert(String message) {
        if (getActivity() != null && !(getActivity().isFinishing()) && isAdded()) {
            alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setMessage(utils.createLightSpannable(message));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.alert_ok), new DialogInterface.OnClickListener() {

                @SuppressWarnings("unchecked")
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out. OK clears the fields, packs the
     * user into resultIntent and records analytics. It then marks the load details as not synced
     * and either finishes the host with the user or reloads the current tab.
     */
    private void showSuccessDialog(String message) {
        if (!(getActivity().isFinishing()) && isAdded()) {
            successDialog = new AlertDialog.Builder(getActivity()).create();
            successDialog.setMessage(utils.createLightSpannable(message));
            successDialog.setCancelable(false);
            successDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                @SuppressWarnings("unchecked")
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (emailEditText != null && passwordEditText != null) {
                        emailEditText.setText("");
                        passwordEditText.setText("");
                    }
                    resultIntent = new Intent();
                    resultExtras = new Bundle();
                    resultExtras.putSerializable("user", user);
                    resultIntent.putExtras(resultExtras);

                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                    Bundle firebaseParams;
                    // Example: a Facebook login that had to add a mobile number is logged as a
                    // registration with a sign_up event. A Google login verified right away, or
                    // any password login, goes through trackSignIn.
                    if (mobileUpdated && !loginType.equalsIgnoreCase("abhibus")) {
                        Tune mTune = Tune.getInstance();
                        if (user.getEmail() != null) {
                            mTune.setUserEmail(user.getEmail());
                        }
                        if (user.getName() != null) {
                            mTune.setUserName(user.getName());
                        }
                        if (user.getGender() != null && (user.getGender().equalsIgnoreCase(getString(R.string.malecode)) || user.getGender().equalsIgnoreCase(getString(R.string.male)))) {
                            mTune.setGender(TuneGender.MALE);
                        }
                        if (user.getGender() != null && (user.getGender().equalsIgnoreCase(getString(R.string.femalecode)) || user.getGender().equalsIgnoreCase(getString(R.string.female)))) {
                            mTune.setGender(TuneGender.FEMALE);
                        }
                        if (user.getKey() != null) {
                            mTune.setUserId(user.getMobileNumber());
                        }
                        if (loginType.equalsIgnoreCase("Facebook") && user.getProfileId() != null) {
                            mTune.setFacebookUserId(user.getProfileId());
                        }
                        if (loginType.equalsIgnoreCase("Google") && user.getProfileId() != null) {
                            mTune.setFacebookUserId(user.getProfileId());
                        }
                        mTune.measureEvent("registration");
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("Category", "Search Bus Screen-my account-Register");
                        params.put("Action", "Register");
                        params.put("Label", "Users successfully registered");

                        utils.trackGaEvent("Register", params);

                        trackSignUp();
                        firebaseParams = new Bundle();
                        firebaseParams.putString("sign_up_method", loginType);
                        mFirebaseAnalytics.logEvent("sign_up", firebaseParams);
                    } else {
                        trackSignIn();
                    }

                    // The Firebase "login" event is logged in every case, including after a
                    // sign_up event.
                    firebaseParams = new Bundle();
                    firebaseParams.putString("loginType", loginType);
                    firebaseParams.putString("origin", origin);
                    mFirebaseAnalytics.logEvent("login", firebaseParams);

                    // These steps run only if the fragment is still attached. Exceptions are
                    // ignored so that a failed tab switch cannot crash after a login that has
                    // already been saved.
                    if (getActivity() != null && isAdded()) {
                        try {
                            MainActivity.forceReload = true;
                            LoadDetails loadDetails = new LoadDetails();
                            loadDetails.setSyncDate(utils.getCurrentDayAndTime());
                            loadDetails.setSyncStatus(false);
                            utils.saveAbhicashLoadDetails(loadDetails);
                            utils.saveTripsLoadDetails(loadDetails);
                            // Tabs 0, 2 and 3 finish the host with the user as the result. Any
                            // other tab, such as 1, where this fragment shows the account title,
                            // stays open and MainActivity redisplays that tab.
                            if (MainActivity.currentTab == 0 || MainActivity.currentTab == 2 || MainActivity.currentTab == 3) {
                                getActivity().setResult(resultCode, resultIntent);
                                getActivity().finish();

                            } else {
                                ((MainActivity) getActivity()).showTab(MainActivity.currentTab);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            });
            successDialog.setCanceledOnTouchOutside(false);
            successDialog.show();
        }
    }

    /**
     * Removes the CustomModel listener so state changes no longer call stateChanged once the view
     * is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CustomModel.getInstance().setListener(null);
    }

    /**
     * Dismisses every dialog that is still showing, so none outlives the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (otpDialog != null && otpDialog.isShowing()) {
            otpDialog.dismiss();
        }
        if (mobileDialog != null && mobileDialog.isShowing()) {
            mobileDialog.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (successDialog != null && successDialog.isShowing()) {
            successDialog.dismiss();
        }
    }

}
