/*
 * Shows and edits the signed-in user's profile, password and saved passengers on one screen, and
 * acts as the listener for the server replies it asks for. onCreateView binds the views, starts
 * every field read-only and calls refreshProfile, which either requests the profile from the
 * server or, when offline, fills the fields from the stored account or the in-memory user. Edits
 * go out through ABConnectionManager (profile, password, mobile, email, passenger update and
 * delete) or through PassengerSyncTask for new passengers, and the matching callbacks hide the
 * progress dialog, update local storage and redraw the screen. Shared fields carry state from a
 * request to its reply: profileRequest holds what was sent, pendingAction and deleteTargetView
 * tell the passenger reply what to apply, and gender and dialogGender hold the chosen genders.
 * Edit and save modes are tracked only by the "Edit" or "Save" text on actionMenuText,
 * mobileEditLabel and emailEditLabel.
 */
package com.zensavel.mobile.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zensavel.mobile.AbhiBus;
import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.FullScreenActivity;
import com.zensavel.mobile.MainActivity;
import com.zensavel.mobile.background.PassengerSyncTask;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABAccount;
import com.zensavel.mobile.datamodel.ABLoginResponse;
import com.zensavel.mobile.datamodel.ABPassengerInfo;
import com.zensavel.mobile.datamodel.ABPassengerRequest;
import com.zensavel.mobile.datamodel.ABProfileRequest;
import com.zensavel.mobile.datamodel.ABProfileResponse;
import com.zensavel.mobile.datamodel.ABRequest;
import com.zensavel.mobile.datamodel.ABUpdateProfileResponse;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.utils.AppHelper;
import com.zensavel.mobile.utils.DatePicker.DatePickerDialog;
import com.zensavel.mobile.utils.MyNestedScrollView;
import com.app.abhibus.R;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * It is responsible for user profiling.
 * people can edit his details,
 * change his passwords,
 * add passengers
 */
public class MyAccountFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        PassengerSyncTask.SyncCallback, ABConnectionManager.LoginCallback,
        ABConnectionManager.UpdateProfileCallback,
        ABConnectionManager.ChangeEmailOtpCallback, ABConnectionManager.ChangeEmailCallback,
        ABConnectionManager.MobileOtpCallback,
        ABConnectionManager.ManagePassengersCallback, ABConnectionManager.ProfileCallback, DatePickerDialog.DateSetListener {

    /**
     * The signed-in user. initRequest replaces the placeholder created in onCreateView with the
     * user held by AppHelper, or with null when nobody is signed in. The profile and contact
     * callbacks copy phone, email, name and date of birth into it. onResume reads its mobile
     * number and email back into the fields every time the screen resumes.
     */
    private User user;
    /**
     * Gender chosen in the passenger dialog. showPassengerDialog resets it to "" for a new
     * passenger or loads it from the stored passenger. The two gender buttons set it to "Male" or
     * "Female". The save handler treats "" or null as "no gender chosen" and shows the gender
     * error.
     */
    private String dialogGender = "";
    TextView emptyPassengersText, errorText, genderErrorText;
    LinearLayout editGenderLayout, passengerListLayout, changePasswordLayout;
    private ImageView genderImage, maleImage, confirmEyeIcon, newEyeIcon, currentEyeIcon, femaleImage;
    ImageView passengersArrow, changePasswordArrow;
    RelativeLayout passengerDetailLayout, passengersLayout;
    RelativeLayout changePasswordTitleLayout;
    public TextView passengerNameText, passengerAgeText, passengerGenderText, genderLabel, passengerGenderTitle, passengerAgeTitle, passengerNameTitle;
    private EditText passengerNameField, ageField;
    public ImageButton editPassengerButton, deletePassengerButton;
    TextView actionMenuText;
    Dialog addPassengerDialog;
    AppHelper appHelper;
    Button addPassengerButton;
    public SwipeRefreshLayout swipeRefresh;
    private Calendar calendar;
    /**
     * Passenger rows last read from local storage. populatePassengers refills it on every redraw,
     * and the add handler reads it again to build the next passenger id.
     */
    private ArrayList<ABPassengerInfo> passengers;
    /**
     * Passenger being edited or synced. populatePassengers overwrites it for each row, so after a
     * redraw it holds the last stored passenger. showPassengerDialog and the save handler point it
     * at the passenger in the dialog, and the update reply saves whatever it holds at that moment.
     */
    private ABPassengerInfo selectedPassenger;
    /**
     * Tells onSuccess(ABLoginResponse) what a passenger reply is for. It is set to "update" or
     * "delete" before the matching request goes out, and to "add" before a sync starts. Each value
     * selects a different success and failure message.
     */
    private String pendingAction;
    private AlertDialog alertDialog;
    /**
     * Session flags that trackAccountStats reports as YES or NO. onCreateView clears the profile
     * and passenger flags. The two passenger-change flags are set as soon as their request is
     * sent, passengerAdded as soon as the sync starts, and passwordChanged follows the reply.
     */
    private boolean passwordChanged, passengerAdded, passengerUpdated, profileUpdated, passengerDeleted;
    public EditText mobileField, firstNameField, dobField, emailField,
            currentPasswordField, newPasswordField, confirmPasswordField;
    private TextView emailEditLabel, mobileEditLabel;
    private Dialog otpDialog;
    private ProgressDialog progressDialog;
    private Button otpButton;
    private SharedPreferences preferences;
    /**
     * Mirror of the passenger name field's text. The TextWatcher refreshes it after every change,
     * and the name InputFilter reads it to tell whether the field is still empty.
     */
    private StringBuilder nameBuffer;
    /**
     * Delete button of the row being removed. Its tag holds the passenger id. It stays set after
     * the confirm dialog closes, so the delete reply can remove the matching stored rows.
     */
    View deleteTargetView;
    /**
     * Last profile or password request built by toggleEditMode or the change-password button. The
     * update-profile reply reads its name, gender and date of birth back to rewrite the stored
     * account, so it must not be replaced while that request is in flight.
     */
    private ABProfileRequest profileRequest;
    private boolean showCurrentPassword, showNewPassword, showConfirmPassword;
    /**
     * Number of password changes that passed every local check, counted before the network check.
     * trackAccountStats reports it as a string.
     */
    private int passwordAttempts = 0;
    List<ABAccount> accounts;
    public ABAccount account;
    /**
     * Profile gender in edit mode: "", "M" or "F". toggleEditMode sets it from the account, the
     * male and female taps change it, and the save step and the update reply read it.
     */
    String gender = "";
    /**
     * Shared request for the profile call. Its key and method are set once by initRequest. The
     * mobile and email replies store the new number or address on it, and otpReceiver puts a
     * received OTP into its data.
     */
    ABRequest request;

    /**
     * The framework re-creates fragments through a public no-argument constructor, so state has to
     * come from AppHelper and local storage rather than from constructor parameters.
     */
    public MyAccountFragment() {
        // Required empty public constructor
    }

    /**
     * A dialog still showing when the fragment leaves its activity would outlive that activity's
     * window, so the last dialog stored in alertDialog is closed here.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Builds the "profile" request from the current user's key. With no signed-in user the request
     * is left without a key or method and user becomes null, so refreshProfile's offline path
     * shows the no-connection error instead of user data.
     */
    void initRequest() {
        request = new ABRequest();
        if (AppHelper.getInstance().getUser() != null) {
            user = AppHelper.getInstance().getUser();
            request.setKey(user.getKey());
            request.setMethod("profile");
        } else {
            user = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        appHelper = AppHelper.getInstance();
        calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        final long minDate = calendar.getTime().getTime();
        // Start each screen visit with clean counters for trackAccountStats. passwordChanged is
        // not reset here.
        profileUpdated = false;
        passengerAdded = false;
        passengerUpdated = false;
        passengerDeleted = false;
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // Read in onResume for the "doUpdateProfile" flag, which asks for a profile reload once.
        preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());

        final TextView toolbarTitle = (TextView) view.findViewById(R.id.toolbarTitleTextView);
        ImageView menuImage = (ImageView) view.findViewById(R.id.menuImageView);
        actionMenuText = (TextView) view.findViewById(R.id.actionMenu);
        appHelper.trackScreen("Profile");

        // Placeholders so code that reads account or user never sees null before the first load.
        // initRequest below replaces user right away.
        account = new ABAccount();
        user = new User();

        passengerListLayout = (LinearLayout) view.findViewById(R.id.listViewLayout);
        scrollLayout = (MyNestedScrollView) view.findViewById(R.id.scrollLayout);
        errorText = (TextView) view.findViewById(R.id.errorTextView);
        genderImage = (ImageView) view.findViewById(R.id.genderImageView);
        maleImage = (ImageView) view.findViewById(R.id.maleImageView);
        femaleImage = (ImageView) view.findViewById(R.id.femaleImageView);
        editGenderLayout = (LinearLayout) view.findViewById(R.id.editGenderLayout);
        mobileEditLabel = (TextView) view.findViewById(R.id.mobileEditTextView);
        emailEditLabel = (TextView) view.findViewById(R.id.emailEditTextView);
        passengerDetailLayout = (RelativeLayout) view.findViewById(R.id.passengerDetailLayout);
        passengersLayout = (RelativeLayout) view.findViewById(R.id.passengersLayout);
        changePasswordLayout = (LinearLayout) view.findViewById(R.id.changePasswordLayout2);
        changePasswordTitleLayout = (RelativeLayout) view.findViewById(R.id.changePasswordtitleLayout);
        passengersArrow = (ImageView) view.findViewById(R.id.passengersarrowImageView);
        changePasswordArrow = (ImageView) view.findViewById(R.id.changePasswordarrowImageView);

        currentPasswordField = (EditText) view.findViewById(R.id.currentEditText);
        newPasswordField = (EditText) view.findViewById(R.id.newPasswordEditText);
        confirmPasswordField = (EditText) view.findViewById(R.id.confirmPasswordEditText);

        currentEyeIcon = (ImageView) view.findViewById(R.id.eyeIcon_currentpassword);
        newEyeIcon = (ImageView) view.findViewById(R.id.eyeIcon_newpassword);
        confirmEyeIcon = (ImageView) view.findViewById(R.id.eyeIcon_cnfrmpassword);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(this);

        final Button changePasswordButton = (Button) view.findViewById(R.id.changePasswordButton);
        firstNameField = (EditText) view.findViewById(R.id.firstnameEditText);
        dobField = (EditText) view.findViewById(R.id.dobEditText);
        emailField = (EditText) view.findViewById(R.id.emailEditText);
        mobileField = (EditText) view.findViewById(R.id.mobileEditText);

        final Button addPassengerView = (Button) view.findViewById(R.id.addpassengerButton);
        emptyPassengersText = (TextView) view.findViewById(R.id.emptypassengersTextView);

        firstNameField.setTypeface(appHelper.getPrimaryTypeface());
        dobField.setTypeface(appHelper.getPrimaryTypeface());
        mobileField.setTypeface(appHelper.getPrimaryTypeface());
        emailField.setTypeface(appHelper.getPrimaryTypeface());
        errorText.setTypeface(appHelper.getLightTypeface());

        currentPasswordField.setTypeface(appHelper.getPrimaryTypeface());
        newPasswordField.setTypeface(appHelper.getPrimaryTypeface());
        confirmPasswordField.setTypeface(appHelper.getPrimaryTypeface());

        actionMenuText.setTypeface(appHelper.getPrimaryTypeface());
        toolbarTitle.setText(appHelper.createRegularSpannable(getString(R.string.myaccount)));
        mobileEditLabel.setTypeface(appHelper.getPrimaryTypeface());
        emailEditLabel.setTypeface(appHelper.getPrimaryTypeface());
        // Must run before refreshProfile below, because the profile call sends the request built
        // here.
        initRequest();

        // All three password fields start masked. The update methods set both the eye icon and the
        // transformation so the two stay in step.
        showCurrentPassword = false;
        showConfirmPassword = false;
        showNewPassword = false;
        updateCurrentPasswordVisibility();
        updateNewPasswordVisibility();
        updateConfirmPasswordVisibility();
        // Loads the profile right away. The posted onRefresh below calls refreshProfile again
        // after the first layout pass, so when online the profile is asked for twice on open.
        refreshProfile();

        dobField.setOnClickListener(this);
        addPassengerView.setOnClickListener(this);
        changePasswordButton.setOnClickListener(this);
        changePasswordTitleLayout.setOnClickListener(this);
        changePasswordLayout.setOnClickListener(this);
        passengerDetailLayout.setOnClickListener(this);
        passengersLayout.setOnClickListener(this);
        maleImage.setOnClickListener(this);
        femaleImage.setOnClickListener(this);
        // The screen opens read-only. toggleEditMode and the two Edit labels are the only ways
        // back into an editable state.
        firstNameField.setEnabled(false);
        dobField.setEnabled(false);
        dobField.setClickable(false);
        mobileField.setEnabled(false);
        emailField.setEnabled(false);
        editGenderLayout.setVisibility(View.GONE);
        genderImage.setVisibility(View.VISIBLE);
        actionMenuText.setText("Edit");
        // Draws passengers from local storage at once, before any server reply.
        // onSuccess(ABProfileResponse) redraws them after storing the server list.
        populatePassengers();
        showHelpIfNeeded();

        // The toolbar action shows "Edit" or "Save", and toggleEditMode picks its branch from that
        // text.
        actionMenuText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditMode();
            }
        });

        menuImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is cast to MainActivity here and at each progress-dialog call, so this
                // fragment can only live inside that activity.
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).drawerLayout.openDrawer(3);
                }
            }
        });
        // post runs onRefresh after the view is attached and laid out, where calls that touch
        // views are valid.
        swipeRefresh.setRefreshing(false);
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                onRefresh();
            }
        });
        // Each eye icon flips its own flag and then reapplies it, so the masking and the icon
        // always match the flag.
        currentEyeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showCurrentPassword) {
                    showCurrentPassword = false;
                } else {
                    showCurrentPassword = true;
                }
                updateCurrentPasswordVisibility();
            }
        });

        newEyeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (showNewPassword) {
                    showNewPassword = false;
                } else {
                    showNewPassword = true;
                }
                updateNewPasswordVisibility();
            }
        });

        confirmEyeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (showConfirmPassword) {
                    showConfirmPassword = false;
                } else {
                    showConfirmPassword = true;
                }
                updateConfirmPasswordVisibility();
            }
        });
        // Pressing Done on the keyboard in the confirm field clicks the change-password button, so
        // it runs the same validation chain. Any other editor action returns false and stays with
        // the system.
        confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    changePasswordButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });
        confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    changePasswordButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });
        // The mobile label works as a two-state button whose state is its text. In the "Edit"
        // state it cancels any other edit: it puts the stored account's name and birth date into
        // user and back into the fields, locks them, closes gender editing, restores the email
        // field and its label, and unlocks only the mobile field.
        mobileEditLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    appHelper.hideKeyboard(getActivity());
                }
                final ABRequest mobileNoRequest = new ABRequest();
                if (mobileEditLabel.getText().toString().equalsIgnoreCase("Edit")) {
                    user.setName(account.getFirstName());
                    user.setDob(account.getDOB());
                    firstNameField.setEnabled(false);
                    dobField.setEnabled(false);
                    dobField.setClickable(false);
                    emailField.setEnabled(false);
                    genderImage.setVisibility(View.VISIBLE);
                    editGenderLayout.setVisibility(View.GONE);
                    mobileField.requestFocus();
                    mobileEditLabel.setText("Save");
                    mobileField.setEnabled(true);
                    emailEditLabel.setText("Edit");
                    emailField.setText(user.getEmail());
                    actionMenuText.setText("Edit");
                    firstNameField.setText(user.getName());
                    dobField.setText(user.getDob());
                } else {
                    // Checks run in order: empty number, same as the current number, then the
                    // format check. A number equal to the current one shows an alert and drops
                    // back to "Edit" without any request.
                    if (mobileField.getText().toString().equalsIgnoreCase("")) {
                        mobileField.requestFocus();
                        mobileField.setError(getString(R.string.enter_mobile_validation));
                    } else {
                        if (mobileField.getText().toString().equalsIgnoreCase(user.getMobileNumber())) {
                            showAlert(getString(R.string.mobile_number_validation));
                            mobileEditLabel.setText("Edit");
                            mobileField.setEnabled(false);
                        } else {
                            // Accepts only 10 characters starting with 7, 8 or 9. For example
                            // "9876543210" passes, "6123456789" fails on the first digit, and
                            // "98765" fails on length. The other characters are not checked to be
                            // digits here.
                            if (!(mobileField.getText().toString().startsWith("7")
                                    || mobileField.getText().toString().startsWith("8") || mobileField
                                    .getText().toString().startsWith("9"))
                                    || (mobileField.getText().toString().length() != 10)) {
                                mobileField.requestFocus();
                                mobileField.setError(getString(R.string.validmobile_validation));
                            } else {
                                mobileField.setError(null);
                                mobileField.clearFocus();
                                // A fresh request carries only the new number and the key. The
                                // reply handler then stores the new number on the shared request
                                // and opens verification when an OTP is required.
                                mobileNoRequest.setNewMobileNo(mobileField.getText()
                                        .toString());
                                if (user.getKey() != null) {
                                    mobileNoRequest.setKey(user.getKey());
                                }
                                // Offline, nothing is sent and the label stays "Save", so tapping
                                // it again retries the same validation.
                                if (appHelper.isNetworkAvailable()) {
                                    try {
                                        if (getActivity() != null) {
                                            if (getActivity() != null) {
                                                ((MainActivity) getActivity()).showProgressDialog();
                                            }
                                        }
                                        ABConnectionManager.getInstance(getActivity())
                                                .changeMobileNo(mobileNoRequest, MyAccountFragment.this);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    showAlert(getString(R.string.no_internet_connection));
                                }
                            }
                        }

                    }
                }

            }
        });
        emailField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (!s.toString().matches("[a-zA-Z0-9._-]+@[a-z]+.[a-z]+")) {

                }
            }
        });
        // Same two-state pattern as the mobile label. In the "Edit" state it unlocks only the
        // email field, resetting the mobile field and the profile fields from user and account.
        emailEditLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    appHelper.hideKeyboard(getActivity());
                }
                final ABRequest emailRequest = new ABRequest();
                if (emailEditLabel.getText().toString().equalsIgnoreCase("Edit")) {
                    user.setName(account.getFirstName());
                    user.setDob(account.getDOB());
                    firstNameField.setEnabled(false);
                    dobField.setEnabled(false);
                    dobField.setClickable(false);
                    mobileField.setEnabled(false);
                    genderImage.setVisibility(View.VISIBLE);
                    editGenderLayout.setVisibility(View.GONE);
                    emailField.requestFocus();
                    emailEditLabel.setText("Save");
                    emailField.setEnabled(true);
                    mobileEditLabel.setText("Edit");
                    mobileField.setText(user.getMobileNumber());
                    actionMenuText.setText("Edit");
                    firstNameField.setText(user.getName());
                    dobField.setText(user.getDob());

                } else {
                    if (emailField.getText().toString().equalsIgnoreCase("")) {

                        emailField.requestFocus();
                        emailField.setError(getString(R.string.email_validation));
                    } else {
                        // An address matching the current email in any letter case counts as
                        // unchanged. No request is sent and the label returns to "Edit".
                        if (emailField.getText().toString()
                                .equalsIgnoreCase(user.getEmail())) {
                            showAlert(getString(R.string.email_id_validation));
                            emailEditLabel.setText("Edit");
                            emailField.setEnabled(false);
                        } else {
                            // Format and domain rules are left to
                            // AppHelper.isValidEmailWithDomain. Only addresses it accepts are
                            // sent.
                            if (!appHelper.isValidEmailWithDomain(emailField.getText().toString())) {
                                emailField.requestFocus();
                                emailField.setError(getString(R.string.validemail_validation));

                            } else {

                                emailField.setError(null);
                                emailField.clearFocus();
                                emailRequest.setNewEmail(emailField.getText().toString());
                                if (user.getKey() != null) {
                                    emailRequest.setKey(user.getKey());
                                }
                                if (appHelper.isNetworkAvailable()) {
                                    try {
                                        if (getActivity() != null) {
                                            if (getActivity() != null) {
                                                ((MainActivity) getActivity()).showProgressDialog();
                                            }
                                        }
                                        ABConnectionManager.getInstance(getActivity()).changeEmailId(emailRequest, MyAccountFragment.this);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    showAlert(getString(R.string.no_internet_connection));
                                }

                            }
                        }
                    }
                }

            }
        });
        return view;
    }

    /**
     * When the flag is on, the open-eye icon shows and a null transformation shows the text in
     * clear. When it is off, the closed-eye icon shows and the dots come back. If the
     * ContextCompat lookup throws, the drawable is loaded through the fragment's resources
     * instead.
     */
    private void updateCurrentPasswordVisibility() {
        if (showCurrentPassword) {
            try {
                currentEyeIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_eye));
            } catch (Exception e) {
                currentEyeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_eye));
            }
            currentPasswordField
                    .setTransformationMethod(null);
        } else {
            try {
                currentEyeIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_eyeoff));
            } catch (Exception e) {
                currentEyeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_eyeoff));
            }
            currentPasswordField
                    .setTransformationMethod(new PasswordTransformationMethod());
        }
    }

    /**
     * Same mask toggle as updateCurrentPasswordVisibility, applied to the new-password field and
     * its icon.
     */
    private void updateNewPasswordVisibility() {
        if (showNewPassword) {
            try {
                newEyeIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_eye));
            } catch (Exception e) {
                newEyeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_eye));
            }
            newPasswordField
                    .setTransformationMethod(null);
        } else {
            try {
                newEyeIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_eyeoff));
            } catch (Exception e) {
                newEyeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_eyeoff));
            }
            newPasswordField
                    .setTransformationMethod(new PasswordTransformationMethod());
        }
    }

    /**
     * Same mask toggle, applied to the confirm-password field and its icon.
     */
    private void updateConfirmPasswordVisibility() {
        if (showConfirmPassword) {
            try {
                confirmEyeIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_eye));
            } catch (Exception e) {
                confirmEyeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_eye));
            }
            confirmPasswordField.setTransformationMethod(null);
        } else {
            try {
                confirmEyeIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_eyeoff));
            } catch (Exception e) {
                confirmEyeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_eyeoff));
            }
            confirmPasswordField
                    .setTransformationMethod(new PasswordTransformationMethod());
        }
    }

    /**
     * The visited flag is set before the help screen starts, so the help shows at most once, even
     * if starting it fails.
     */
    private void showHelpIfNeeded() {
        if (!appHelper.isMyAccountTutorialVisited()) {
            appHelper.setMyAccountTutorialVisited();
            Intent helpIntent = new Intent(getActivity(), FullScreenActivity.class);
            helpIntent.putExtra("myaccount_help", true);
            startActivity(helpIntent);
        }
    }

    /**
     * Called by the swipe gesture and once after the first layout. Any exception from
     * refreshProfile is printed and dropped, so a failed refresh cannot crash the screen.
     */
    @Override
    public void onRefresh() {
        try {
            refreshProfile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Updating the custom Passengers List View
    @SuppressWarnings("unchecked")
    public void populatePassengers() {
        // Rebuilds every row from local storage on each call. removeAllViews keeps rows from
        // piling up across redraws. The row view fields are reassigned for each row, so afterwards
        // they point at the last row only.
        passengers = new ArrayList<ABPassengerInfo>();
        passengers = (ArrayList<ABPassengerInfo>) ABPassengerInfo.listAll(ABPassengerInfo.class);
        if ((passengers != null) && (passengers.size() > 0)) {

            passengerListLayout.setVisibility(View.VISIBLE);
            emptyPassengersText.setVisibility(View.GONE);
            passengerListLayout.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view;
            for (int i = 0; i < passengers.size(); i++) {
                view = inflater.inflate(R.layout.row_passengerlist1, null);

                passengerNameText = (TextView) view.findViewById(R.id.passengernameTextView);
                passengerNameTitle = (TextView) view.findViewById(R.id.passengernameTitleTextView);
                passengerAgeText = (TextView) view.findViewById(R.id.passengerageTextView);
                passengerAgeTitle = (TextView) view.findViewById(R.id.passengerageTitleTextView);
                passengerGenderTitle = (TextView) view.findViewById(R.id.passengergenderTitleTextView);
                passengerGenderText = (TextView) view.findViewById(R.id.passengergenderTextView);
                editPassengerButton = (ImageButton) view.findViewById(R.id.editButton);
                deletePassengerButton = (ImageButton) view.findViewById(R.id.deleteButton);
                passengerNameText.setTypeface(appHelper.getLightTypeface());
                passengerAgeText.setTypeface(appHelper.getLightTypeface());
                passengerGenderText.setTypeface(appHelper.getLightTypeface());
                passengerAgeTitle.setTypeface(appHelper.getLightTypeface());
                passengerGenderTitle.setTypeface(appHelper.getLightTypeface());
                passengerNameTitle.setTypeface(appHelper.getLightTypeface());
                selectedPassenger = passengers.get(i);
                if (selectedPassenger != null) {
                    // Each button's tag carries the passenger id, and the click handlers read the
                    // id from the tag rather than from the loop. "0" is reserved for new
                    // passengers in showPassengerDialog.
                    editPassengerButton.setTag(selectedPassenger.getPassengerid());
                    deletePassengerButton.setTag(selectedPassenger.getPassengerid());
                    passengerNameText.setText(appHelper.toTitleCase((selectedPassenger.getFullname() != null) ? selectedPassenger.getFullname() : " "));
                    // Age is shown with "years" attached directly: "34" shows as "34years", and a
                    // missing age shows as "0years".
                    passengerAgeText.setText((selectedPassenger.getAge() != null) ? selectedPassenger.getAge() + "years" : "0years");
                    passengerGenderText.setText((selectedPassenger.getGender() != null) ? selectedPassenger.getGender() : " ");
                    passengerGenderText.invalidate();
                }

                editPassengerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if ((view.getTag() != null) && (view.getTag().toString() != null)) {
                            showPassengerDialog(view.getTag().toString());
                        }
                    }
                });

                deletePassengerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getTag() != null) {
                            // The button is kept so the delete reply can read its tag after the
                            // confirm dialog and the network call have finished.
                            deleteTargetView = view;
                            alertDialog = new AlertDialog.Builder(getActivity()).create();
                            alertDialog.setMessage(appHelper.createLightSpannable(getString(R.string.confirmation_delete)));
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // pendingAction must be set before the request goes out,
                                    // because onSuccess(ABLoginResponse) picks the delete branch
                                    // from it.
                                    pendingAction = "delete";
                                    ABRequest deletePassengerRequest = new ABRequest();
                                    deletePassengerRequest.setKey(user.getKey());
                                    deletePassengerRequest.setPassenger_id(deleteTargetView.getTag().toString());
                                    deletePassengerRequest.setMethod("delete");
                                    if (appHelper.isNetworkAvailable()) {
                                        // The delete is counted for trackAccountStats when the
                                        // request is sent, before any reply, and even if the
                                        // server refuses it.
                                        passengerDeleted = true;
                                        try {
                                            if (getActivity() != null) {
                                                if (getActivity() != null) {
                                                    ((MainActivity) getActivity()).showProgressDialog();
                                                }
                                            }
                                            ABConnectionManager.getInstance(getActivity()).managePassengersList(deletePassengerRequest, MyAccountFragment.this);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        showAlert(getString(R.string.no_internet_connection));
                                    }
                                }
                            });
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.show();
                        }
                    }
                });
                passengerListLayout.addView(view);
            }

        } else {
            // With no stored passengers, the empty-list text replaces the list.
            emptyPassengersText.setVisibility(View.VISIBLE);
            passengerListLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Stored accounts are read first; a read failure leaves them null. Online, the profile request
     * goes out and onSuccess(ABProfileResponse) or onFailure fills the screen. Offline, the fields
     * come from the first stored account, else from the in-memory user, else an error text
     * replaces the form.
     */
    private void refreshProfile() {

        accounts = null;
        try {
            accounts = ABAccount.listAll(ABAccount.class);
        } catch (Exception e) {
        }
        if (appHelper.isNetworkAvailable()) {
            if (getActivity() != null) {
                // The progress dialog is skipped when the swipe spinner is already running, so
                // only one loading indicator shows.
                if (getActivity() != null && (swipeRefresh != null) && (!swipeRefresh.isRefreshing())) {
                    ((MainActivity) getActivity()).showProgressDialog();
                }
            }
            ABConnectionManager.getInstance(getActivity()).getProfile(request, MyAccountFragment.this);

        } else {
            if ((swipeRefresh != null) && (swipeRefresh.isRefreshing())) {
                swipeRefresh.setRefreshing(false);
            }
            if (accounts != null) {
                if (accounts.size() != 0) {
                    account = new ABAccount();
                    // Only the first stored account is used. The profile success path deletes old
                    // rows before saving, so at most one is expected.
                    account = accounts.get(0);
                    errorText.setVisibility(View.GONE);
                    scrollLayout.setVisibility(View.VISIBLE);
                    // Gender mapping used throughout: "M" or "Male" in any case shows the male
                    // icons, any other non-null value shows the female icons, and a null gender
                    // falls back to male.
                    if (account.getGender() != null) {
                        if (account.getGender().equalsIgnoreCase("M") || account.getGender().equalsIgnoreCase("Male")) {
                            try {
                                genderImage.setImageDrawable(ContextCompat
                                        .getDrawable(getActivity(), R.drawable.ic_maleselected));
                                maleImage.setImageDrawable(ContextCompat
                                        .getDrawable(getActivity(), R.drawable.ic_maleselected));
                                femaleImage.setImageDrawable(ContextCompat
                                        .getDrawable(getActivity(), R.drawable.ic_female));
                            } catch (Exception e) {
                                genderImage.setImageDrawable(
                                        getResources().getDrawable(R.drawable.ic_maleselected));
                                maleImage.setImageDrawable(
                                        getResources().getDrawable(R.drawable.ic_maleselected));
                                femaleImage.setImageDrawable(
                                        getResources().getDrawable(R.drawable.ic_female));
                            }
                        } else {
                            try {
                                genderImage.setImageDrawable(ContextCompat
                                        .getDrawable(getActivity(), R.drawable.ic_femaleselected));
                                maleImage.setImageDrawable(ContextCompat
                                        .getDrawable(getActivity(), R.drawable.ic_male));
                                femaleImage.setImageDrawable(ContextCompat
                                        .getDrawable(getActivity(), R.drawable.ic_femaleselected));
                            } catch (Exception e) {
                                genderImage.setImageDrawable(
                                        getResources().getDrawable(R.drawable.ic_femaleselected));
                                maleImage.setImageDrawable(
                                        getResources().getDrawable(R.drawable.ic_male));
                                femaleImage.setImageDrawable(
                                        getResources().getDrawable(R.drawable.ic_femaleselected));
                            }
                        }
                    } else {
                        try {
                            genderImage.setImageDrawable(ContextCompat
                                    .getDrawable(getActivity(), R.drawable.ic_maleselected));
                            maleImage.setImageDrawable(ContextCompat
                                    .getDrawable(getActivity(), R.drawable.ic_maleselected));
                            femaleImage.setImageDrawable(ContextCompat
                                    .getDrawable(getActivity(), R.drawable.ic_female));
                        } catch (Exception e) {
                            genderImage.setImageDrawable(
                                    getResources().getDrawable(R.drawable.ic_maleselected));
                            maleImage.setImageDrawable(
                                    getResources().getDrawable(R.drawable.ic_maleselected));
                            femaleImage.setImageDrawable(
                                    getResources().getDrawable(R.drawable.ic_female));
                        }
                    }
                    if (account.getEmailId() != null) {
                        emailField.setText(account.getEmailId());
                    }
                    if ((account.getDOB() != null) && (!account.getDOB().equalsIgnoreCase(""))) {
                        dobField.setText(account.getDOB());
                    }
                    // Full name is first name, then a space and the last name when one is stored.
                    // With only a last name "cd" the result is " cd", with a leading space.
                    String nameString = "";
                    if (account.getFirstName() != null) {
                        nameString = account.getFirstName();
                    }
                    if (account.getLastName() != null) {
                        nameString = nameString + " " + account.getLastName();
                    }
                    firstNameField.setText(nameString);
                    if (account.getPhone() != null) {
                        mobileField.setText(account.getPhone());
                    }
                } else {
                    if (user != null) {
                        if (user.getGender() != null) {
                            if (user.getGender().equalsIgnoreCase("M") || user.getGender().equalsIgnoreCase("Male")) {
                                try {
                                    genderImage.setImageDrawable(ContextCompat
                                            .getDrawable(getActivity(), R.drawable.ic_maleselected));
                                    maleImage.setImageDrawable(ContextCompat
                                            .getDrawable(getActivity(), R.drawable.ic_maleselected));
                                    femaleImage.setImageDrawable(ContextCompat
                                            .getDrawable(getActivity(), R.drawable.ic_female));
                                } catch (Exception e) {
                                    genderImage.setImageDrawable(
                                            getResources().getDrawable(R.drawable.ic_maleselected));
                                    maleImage.setImageDrawable(
                                            getResources().getDrawable(R.drawable.ic_maleselected));
                                    femaleImage.setImageDrawable(
                                            getResources().getDrawable(R.drawable.ic_female));
                                }
                            } else {
                                try {
                                    genderImage.setImageDrawable(ContextCompat
                                            .getDrawable(getActivity(), R.drawable.ic_femaleselected));
                                    maleImage.setImageDrawable(ContextCompat
                                            .getDrawable(getActivity(), R.drawable.ic_male));
                                    femaleImage.setImageDrawable(ContextCompat
                                            .getDrawable(getActivity(), R.drawable.ic_femaleselected));
                                } catch (Exception e) {
                                    genderImage.setImageDrawable(
                                            getResources().getDrawable(R.drawable.ic_femaleselected));
                                    maleImage.setImageDrawable(
                                            getResources().getDrawable(R.drawable.ic_male));
                                    femaleImage.setImageDrawable(
                                            getResources().getDrawable(R.drawable.ic_femaleselected));
                                }
                            }
                        } else {
                            try {
                                genderImage.setImageDrawable(ContextCompat
                                        .getDrawable(getActivity(), R.drawable.ic_maleselected));
                                maleImage.setImageDrawable(ContextCompat
                                        .getDrawable(getActivity(), R.drawable.ic_maleselected));
                                femaleImage.setImageDrawable(ContextCompat
                                        .getDrawable(getActivity(), R.drawable.ic_female));
                            } catch (Exception e) {
                                genderImage.setImageDrawable(
                                        getResources().getDrawable(R.drawable.ic_maleselected));
                                maleImage.setImageDrawable(
                                        getResources().getDrawable(R.drawable.ic_maleselected));
                                femaleImage.setImageDrawable(
                                        getResources().getDrawable(R.drawable.ic_female));
                            }
                        }
                        if (user.getEmail() != null) {
                            emailField.setText(user.getEmail());
                        }
                        if ((user.getDob() != null) && (!user.getDob().equalsIgnoreCase(""))) {
                            dobField.setText(user.getDob());
                        } else {
                            // Only this branch, with an empty account table, clears a birth date
                            // left over in the field. The branch where the stored list could not
                            // be read leaves it as it was.
                            dobField.setText("");
                        }

                        String nameString = "";
                        if (user.getName() != null) {
                            nameString = user.getName();
                        }
                        firstNameField.setText(nameString);
                        if (user.getMobileNumber() != null) {
                            mobileField.setText(user.getMobileNumber());
                        }
                    } else {
                        errorText.setText(getString(R.string.no_internet_connection));
                        errorText.setVisibility(View.VISIBLE);
                        scrollLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                if (user != null) {
                    if (user.getGender() != null) {
                        if (user.getGender().equalsIgnoreCase("M") || user.getGender().equalsIgnoreCase("Male")) {
                            try {
                                genderImage.setImageDrawable(ContextCompat
                                        .getDrawable(getActivity(), R.drawable.ic_maleselected));
                                maleImage.setImageDrawable(ContextCompat
                                        .getDrawable(getActivity(), R.drawable.ic_maleselected));
                                femaleImage.setImageDrawable(ContextCompat
                                        .getDrawable(getActivity(), R.drawable.ic_female));
                            } catch (Exception e) {
                                genderImage.setImageDrawable(
                                        getResources().getDrawable(R.drawable.ic_maleselected));
                                maleImage.setImageDrawable(
                                        getResources().getDrawable(R.drawable.ic_maleselected));
                                femaleImage.setImageDrawable(
                                        getResources().getDrawable(R.drawable.ic_female));
                            }
                        } else {
                            try {
                                genderImage.setImageDrawable(ContextCompat
                                        .getDrawable(getActivity(), R.drawable.ic_femaleselected));
                                maleImage.setImageDrawable(ContextCompat
                                        .getDrawable(getActivity(), R.drawable.ic_male));
                                femaleImage.setImageDrawable(ContextCompat
                                        .getDrawable(getActivity(), R.drawable.ic_femaleselected));
                            } catch (Exception e) {
                                genderImage.setImageDrawable(
                                        getResources().getDrawable(R.drawable.ic_femaleselected));
                                maleImage.setImageDrawable(
                                        getResources().getDrawable(R.drawable.ic_male));
                                femaleImage.setImageDrawable(
                                        getResources().getDrawable(R.drawable.ic_femaleselected));
                            }
                        }
                    } else {
                        try {
                            genderImage.setImageDrawable(ContextCompat
                                    .getDrawable(getActivity(), R.drawable.ic_maleselected));
                            maleImage.setImageDrawable(ContextCompat
                                    .getDrawable(getActivity(), R.drawable.ic_maleselected));
                            femaleImage.setImageDrawable(ContextCompat
                                    .getDrawable(getActivity(), R.drawable.ic_female));
                        } catch (Exception e) {
                            genderImage.setImageDrawable(
                                    getResources().getDrawable(R.drawable.ic_maleselected));
                            maleImage.setImageDrawable(
                                    getResources().getDrawable(R.drawable.ic_maleselected));
                            femaleImage.setImageDrawable(
                                    getResources().getDrawable(R.drawable.ic_female));
                        }
                    }
                    if (user.getEmail() != null) {
                        emailField.setText(user.getEmail());
                    }
                    if ((user.getDob() != null) && (!user.getDob().equalsIgnoreCase(""))) {
                        dobField.setText(user.getDob());
                    }

                    String nameString = "";
                    if (user.getName() != null) {
                        nameString = user.getName();
                    }
                    firstNameField.setText(nameString);
                    if (user.getMobileNumber() != null) {
                        mobileField.setText(user.getMobileNumber());
                    }
                } else {
                    errorText.setText(getString(R.string.no_internet_connection));
                    errorText.setVisibility(View.VISIBLE);
                    scrollLayout.setVisibility(View.GONE);
                }
            }
            // Forces a redraw of the fields and icons after the offline fill.
            mobileField.invalidate();
            firstNameField.invalidate();
            dobField.invalidate();
            emailField.invalidate();
            genderImage.invalidate();
            maleImage.invalidate();
            femaleImage.invalidate();
        }

    }

    /**
     * Binds the picked date to the given field and opens the picker on today's date. The max date
     * is also today, so no future birth date can be chosen. onDateSet receives the choice.
     */
    private void showDatePicker(EditText viewToBind1) {
        dobField = viewToBind1;
        Calendar now = Calendar.getInstance();
        try {
            int year = now.get(Calendar.YEAR);
            int month = now.get(Calendar.MONTH);
            int day = now.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog dpd = DatePickerDialog.newInstance(
                    MyAccountFragment.this, year, month, day);

            dpd.setMaxDate(now);
            dpd.show(getActivity().getFragmentManager(), "Datepickerdialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Success needs a "Success" status and a non-null account. Otherwise the form is hidden and
     * the server message or a fixed error text is shown. Either way the password fields are
     * cleared and the passenger list is redrawn.
     */
    @Override
    public void onSuccess(ABProfileResponse abProfileResponse) {
        if (getActivity() != null) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).hideProgressDialog();
            }
        }
        if ((swipeRefresh != null) && (swipeRefresh.isRefreshing())) {
            swipeRefresh.setRefreshing(false);
        }
        if ((abProfileResponse != null) && (abProfileResponse.getStatus() != null) && (abProfileResponse.getStatus().equalsIgnoreCase("Success")) && (abProfileResponse.getAccount() != null)) {
            errorText.setVisibility(View.GONE);
            scrollLayout.setVisibility(View.VISIBLE);
            List<ABAccount> savedAccounts = null;
            try {
                savedAccounts = ABAccount.listAll(ABAccount.class);
            } catch (Exception e) {
            }
            // Old account rows are deleted before the new one is saved, so refreshProfile's
            // offline path, which reads the first row, sees only the latest profile.
            if (savedAccounts.size() != 0) {
                ABAccount.deleteAll(ABAccount.class);
            }
            account = new ABAccount();
            account = abProfileResponse.getAccount();
            account.save();
            // Phone and email from the server go into user, which is saved both locally and
            // through AppHelper. onResume reads these values back into the contact fields.
            user.setMobileNumber(account.getPhone());
            user.setEmail(account.getEmailId());
            user.save();
            appHelper.saveUser(user);
            appHelper.identifyUser(user);
            // Stored passengers are replaced only when the server sends at least one. An empty or
            // missing list leaves the local passengers as they were.
            if ((abProfileResponse.getPassengers() != null) && (abProfileResponse.getPassengers().size() > 0)) {
                ABPassengerInfo.deleteAll(ABPassengerInfo.class);
                for (ABPassengerRequest passenger : abProfileResponse.getPassengers()) {
                    ABPassengerInfo passengerInfo = new ABPassengerInfo();
                    String passengerFullName = null;
                    if (passenger.getFirst_name() != null) {
                        passengerFullName = passenger.getFirst_name();
                    }
                    if (passenger.getLast_name() != null) {
                        // First and last names are joined with one space: "ab" and "cd" give "ab
                        // cd", only "cd" gives "cd", and neither leaves the full name null.
                        passengerFullName = (passengerFullName != null) ? passengerFullName + " " + passenger.getLast_name() : passenger.getLast_name();
                    }
                    passengerInfo.setFullname(passengerFullName);
                    if (passenger.getAge() != null) {
                        passengerInfo.setAge(passenger.getAge());
                    } else {
                        passengerInfo.setAge("0");
                    }
                    if (passenger.getGender() != null) {
                        passengerInfo.setGender(passenger.getGender());
                    } else {
                        passengerInfo.setGender("M");
                    }
                    if (passenger.getId() != null) {
                        passengerInfo.setPassengerid(passenger.getId());
                    }
                    // Marks server passengers as already synced, unlike local additions, which are
                    // saved with "false" until PassengerSyncTask runs.
                    passengerInfo.setSync_status("true");
                    passengerInfo.save();
                }
            }
            genderImage.setVisibility(View.VISIBLE);
            editGenderLayout.setVisibility(View.GONE);
            try {
                if ((account != null) && (account.getGender() != null)) {
                    if (account.getGender().equalsIgnoreCase("M") || account.getGender().equalsIgnoreCase("Male")) {
                        try {
                            // These lookups use the application context and are each wrapped in
                            // their own try, so one failed drawable does not stop the other two
                            // icons from updating.
                            genderImage.setImageDrawable(ContextCompat
                                    .getDrawable(getActivity().getApplicationContext(), R.drawable.ic_maleselected));
                        } catch (Exception e) {
                            genderImage.setImageDrawable(
                                    getResources().getDrawable(R.drawable.ic_maleselected));
                        }
                        try {
                            maleImage.setImageDrawable(ContextCompat
                                    .getDrawable(getActivity().getApplicationContext(), R.drawable.ic_maleselected));
                        } catch (Exception e) {
                            maleImage.setImageDrawable(
                                    getResources().getDrawable(R.drawable.ic_maleselected));
                        }
                        try {
                            femaleImage.setImageDrawable(ContextCompat
                                    .getDrawable(getActivity().getApplicationContext(), R.drawable.ic_female));
                        } catch (Exception e) {
                            femaleImage.setImageDrawable(
                                    getResources().getDrawable(R.drawable.ic_female));
                        }
                    } else {
                        try {
                            genderImage.setImageDrawable(ContextCompat
                                    .getDrawable(getActivity().getApplicationContext(), R.drawable.ic_femaleselected));
                        } catch (Exception e) {
                            genderImage.setImageDrawable(
                                    getResources().getDrawable(R.drawable.ic_femaleselected));
                        }
                        try {
                            maleImage.setImageDrawable(ContextCompat
                                    .getDrawable(getActivity().getApplicationContext(), R.drawable.ic_male));
                        } catch (Exception e) {
                            maleImage.setImageDrawable(
                                    getResources().getDrawable(R.drawable.ic_male));
                        }
                        try {
                            femaleImage.setImageDrawable(ContextCompat
                                    .getDrawable(getActivity().getApplicationContext(), R.drawable.ic_femaleselected));
                        } catch (Exception e) {
                            femaleImage.setImageDrawable(
                                    getResources().getDrawable(R.drawable.ic_femaleselected));
                        }
                    }
                } else {
                    try {
                        genderImage.setImageDrawable(ContextCompat
                                .getDrawable(getActivity().getApplicationContext(), R.drawable.ic_maleselected));
                    } catch (Exception e) {
                        genderImage.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_maleselected));
                    }
                    try {
                        maleImage.setImageDrawable(ContextCompat
                                .getDrawable(getActivity().getApplicationContext(), R.drawable.ic_maleselected));
                    } catch (Exception e) {
                        maleImage.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_maleselected));
                    }
                    try {
                        femaleImage.setImageDrawable(ContextCompat
                                .getDrawable(getActivity().getApplicationContext(), R.drawable.ic_female));
                    } catch (Exception e) {
                        femaleImage.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_female));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (account.getEmailId() != null) {
                emailField.setText(account.getEmailId());
            }
            if ((account.getDOB() != null) && (!account.getDOB().equalsIgnoreCase(""))) {
                dobField.setText(account.getDOB());
            }
            String nameString = "";
            if (account.getFirstName() != null) {
                nameString = account.getFirstName();
            }
            if (account.getLastName() != null) {
                nameString = nameString + " " + account.getLastName();
            }
            firstNameField.setText(nameString);
            if (account.getPhone() != null) {
                mobileField.setText(account.getPhone());
            }
        } else {
            errorText.setVisibility(View.VISIBLE);
            scrollLayout.setVisibility(View.GONE);
            if ((abProfileResponse != null) && (abProfileResponse.getMessage() != null)) {
                errorText.setText(abProfileResponse.getMessage());
            } else {
                errorText.setText(getString(R.string.unable_get_profile));
            }
        }
        currentPasswordField.setText("");
        newPasswordField.setText("");
        confirmPasswordField.setText("");
        currentPasswordField.setError(null);
        newPasswordField.setError(null);
        confirmPasswordField.setError(null);
        currentPasswordField.invalidate();
        newPasswordField.invalidate();
        confirmPasswordField.invalidate();
        populatePassengers();
    }

    /**
     * The dialog is stored in alertDialog so onDetach can close it. Each call replaces the stored
     * one, so only the newest alert is tracked. Nothing shows once the fragment is detached.
     */
    private void showAlert(String message) {
        if ((getActivity() != null) && (isAdded())) {
            alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setMessage(appHelper.createLightSpannable(message));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Failure path for the profile request. If stored accounts exist, the form stays visible but
     * is filled from the in-memory account field, not from the stored rows. With none stored, the
     * error text replaces the form. Passengers are redrawn either way.
     */
    @Override
    public void onFailure(String failureMessage) {
        if (getActivity() != null) {
            if (getActivity() != null && isAdded()) {
                ((MainActivity) getActivity()).hideProgressDialog();
            }
        }
        if ((swipeRefresh != null) && (swipeRefresh.isRefreshing())) {
            swipeRefresh.setRefreshing(false);
        }
        List<ABAccount> savedAccounts = null;
        try {
            savedAccounts = ABAccount.listAll(ABAccount.class);
        } catch (Exception e) {
        }
        if (savedAccounts.size() == 0) {
            errorText.setVisibility(View.VISIBLE);
            scrollLayout.setVisibility(View.GONE);
            errorText.setText(getString(R.string.unable_get_profile));
        } else {
            errorText.setVisibility(View.GONE);
            scrollLayout.setVisibility(View.VISIBLE);
            genderImage.setVisibility(View.VISIBLE);
            editGenderLayout.setVisibility(View.GONE);
            if (account.getGender() != null) {
                if (account.getGender().equalsIgnoreCase("M") || account.getGender().equalsIgnoreCase("Male")) {
                    try {
                        genderImage.setImageDrawable(ContextCompat
                                .getDrawable(getActivity(), R.drawable.ic_maleselected));
                        maleImage.setImageDrawable(ContextCompat
                                .getDrawable(getActivity(), R.drawable.ic_maleselected));
                        femaleImage.setImageDrawable(ContextCompat
                                .getDrawable(getActivity(), R.drawable.ic_female));
                    } catch (Exception e) {
                        genderImage.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_maleselected));
                        maleImage.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_maleselected));
                        femaleImage.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_female));
                    }
                } else {
                    try {
                        genderImage.setImageDrawable(ContextCompat
                                .getDrawable(getActivity(), R.drawable.ic_femaleselected));
                        maleImage.setImageDrawable(ContextCompat
                                .getDrawable(getActivity(), R.drawable.ic_male));
                        femaleImage.setImageDrawable(ContextCompat
                                .getDrawable(getActivity(), R.drawable.ic_femaleselected));
                    } catch (Exception e) {
                        genderImage.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_femaleselected));
                        maleImage.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_male));
                        femaleImage.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_femaleselected));
                    }
                }
            } else {
                try {
                    genderImage.setImageDrawable(ContextCompat
                            .getDrawable(getActivity(), R.drawable.ic_maleselected));
                    maleImage.setImageDrawable(ContextCompat
                            .getDrawable(getActivity(), R.drawable.ic_maleselected));
                    femaleImage.setImageDrawable(ContextCompat
                            .getDrawable(getActivity(), R.drawable.ic_female));
                } catch (Exception e) {
                    genderImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_maleselected));
                    maleImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_maleselected));
                    femaleImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_female));
                }
            }
            if (account.getEmailId() != null) {
                emailField.setText(account.getEmailId());
            }
            if ((account.getDOB() != null) && (!account.getDOB().equalsIgnoreCase(""))) {
                dobField.setText(account.getDOB());
            }
            String nameString = "";
            if (account.getFirstName() != null) {
                nameString = account.getFirstName();
            }
            if (account.getLastName() != null) {
                nameString = nameString + " " + account.getLastName();
            }
            firstNameField.setText(nameString);
            if (account.getPhone() != null) {
                mobileField.setText(account.getPhone());
            }
        }

        populatePassengers();
    }

    /**
     * The branch is chosen by the toolbar text. "Edit" reloads name and birth date from the
     * account and opens name, date and gender for editing while locking mobile and email. "Save"
     * validates the fields and sends an "editprofile" request whose reply arrives in
     * onSuccess(ABUpdateProfileResponse).
     */
    private void toggleEditMode() {
        if (actionMenuText.getText().toString().equalsIgnoreCase("Edit")) {
            actionMenuText.setText("Save");
            user.setName(account.getFirstName());
            user.setDob(account.getDOB());
            // Maps the stored gender to a code: null gives "", "M" or "Male" in any case gives
            // "M", and anything else, such as "Female", gives "F".
            gender = (account.getGender() == null) ? "" : (account.getGender().equalsIgnoreCase("M") || account.getGender().equalsIgnoreCase("Male")) ? "M" : "F";

            firstNameField.setEnabled(true);
            firstNameField.setText(user.getName());
            mobileField.setText(user.getMobileNumber());
            emailField.setText(user.getEmail());
            dobField.setEnabled(true);
            dobField.setClickable(true);
            firstNameField.requestFocus();
            mobileEditLabel.setText("Edit");
            emailEditLabel.setText("Edit");
            mobileField.setEnabled(false);
            emailField.setEnabled(false);
            genderImage.setVisibility(View.GONE);
            editGenderLayout.setVisibility(View.VISIBLE);

        } else if (actionMenuText.getText().toString().equalsIgnoreCase("Save")) {
            clearNameAndDobErrors();
            mobileEditLabel.setEnabled(true);
            emailEditLabel.setEnabled(true);
            profileRequest = new ABProfileRequest();
            profileRequest.setKey(user.getKey());
            profileRequest.setMethod("editprofile");
            if (firstNameField.getText().toString().equalsIgnoreCase("")) {
                firstNameField.setError(getString(R.string.fullname_validation));
                firstNameField.requestFocus();
            } else {
                firstNameField.setError(null);
                firstNameField.clearFocus();
                // The whole name goes out as the first name and the last name is always empty. A
                // later refresh therefore shows the saved name without a separate last name.
                profileRequest.setPr_FName(firstNameField.getText().toString());
                profileRequest.setPr_LName("");
                // A blank field, a single space, or an all-zero date in either order sends an
                // empty birth date. Any other text is sent as typed, for example "05-01-1990" from
                // the picker.
                if ((dobField.getText().toString().equalsIgnoreCase(" ")) || (dobField
                        .getText().toString().equalsIgnoreCase(""))) {
                    profileRequest.setPr_DOB("");
                } else {
                    if (dobField.getText().toString()
                            .equalsIgnoreCase("0000-00-00")
                            || dobField.getText().toString()
                            .equalsIgnoreCase("00-00-0000")) {
                        profileRequest.setPr_DOB("");
                    } else {
                        dobField.setError(null);
                        profileRequest.setPr_DOB(dobField.getText()
                                .toString());
                    }
                }

                // gender is taken from the account on entering edit mode and changes by tapping the
                // icons. While it is still "" the request sends "M".
                if (gender.equalsIgnoreCase("")) {
                    profileRequest.setPr_Gender("M");
                } else if (gender.equalsIgnoreCase("M")) {
                    profileRequest.setPr_Gender("M");
                } else if (gender.equalsIgnoreCase("F")) {
                    profileRequest.setPr_Gender("F");
                }

                // The phone number is sent from the field as currently shown, which is locked in
                // this mode and so holds the value from user.
                profileRequest.setPr_Phone(mobileField.getText().toString());

                if (appHelper.isNetworkAvailable()) {
                    try {
                        if (getActivity() != null) {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).showProgressDialog();
                            }
                        }
                        ABConnectionManager.getInstance(getActivity()).updateProfile(profileRequest, MyAccountFragment.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    showAlert(getString(R.string.no_internet_connection));
                }

            }

        }

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            // The passengers and password sections act as an accordion. Opening one closes the
            // other and flips both arrows. Tapping the open one just closes it.
            case R.id.passengersLayout:

                if (passengerDetailLayout.getVisibility() == View.VISIBLE) {
                    passengerDetailLayout.setVisibility(View.GONE);
                    passengersArrow.setImageDrawable(
                            ContextCompat.getDrawable(getActivity(), R.drawable.ic_downarrow));
                } else {

                    passengerDetailLayout.setVisibility(View.VISIBLE);
                    changePasswordLayout.setVisibility(View.GONE);
                    passengersArrow.setImageDrawable(
                            ContextCompat.getDrawable(getActivity(), R.drawable.ic_uparrow));
                    changePasswordArrow.setImageDrawable(
                            ContextCompat.getDrawable(getActivity(), R.drawable.ic_downarrow));
                }
                break;
            case R.id.dobEditText:
                showDatePicker(dobField);
                break;
            case R.id.maleImageView:
                // gender only ever holds "", "M" or "F" here, so the check always passes and the
                // tap selects male. The choice is kept in gender until the next Save.
                if ((gender.equalsIgnoreCase("F") || (gender.equalsIgnoreCase("M"))
                        || (gender.equalsIgnoreCase("")))) {
                    maleImage.setImageResource(R.drawable.ic_maleselected);
                    femaleImage.setImageResource(R.drawable.ic_female);
                    gender = "M";
                }
                break;
            case R.id.femaleImageView:
                if ((gender.equalsIgnoreCase("M") || (gender.equalsIgnoreCase("F"))
                        || (gender.equalsIgnoreCase("")))) {
                    femaleImage.setImageResource(R.drawable.ic_femaleselected);
                    maleImage.setImageResource(R.drawable.ic_male);
                    gender = "F";
                }
                break;
            case R.id.changePasswordtitleLayout:

                if (changePasswordLayout.getVisibility() == View.VISIBLE) {
                    changePasswordLayout.setVisibility(View.GONE);
                    changePasswordArrow.setImageDrawable(
                            ContextCompat.getDrawable(getActivity(), R.drawable.ic_downarrow));
                } else {
                    changePasswordLayout.setVisibility(View.VISIBLE);
                    passengerDetailLayout.setVisibility(View.GONE);
                    changePasswordArrow.setImageDrawable(
                            ContextCompat.getDrawable(getActivity(), R.drawable.ic_uparrow));
                    passengersArrow.setImageDrawable(
                            ContextCompat.getDrawable(getActivity(), R.drawable.ic_downarrow));
                }
                break;
            // Validation stops at the first failing field and puts the error on it. The order is:
            // current password present and at least 4 characters; new password present, at least 4
            // characters and different from the current one; confirm password present, at least 4
            // characters and equal to the new one.
            case R.id.changePasswordButton:

                profileRequest = new ABProfileRequest();
                profileRequest.setKey(user.getKey());
                profileRequest.setMethod("changePwd");

                clearPasswordErrors();

                if (currentPasswordField.getText().toString().isEmpty()) {

                    currentPasswordField.setError(getString(R.string.currentpassword_validation));
                    currentPasswordField.requestFocus();
                } else {
                    if (!((currentPasswordField.getText().toString().length() >= 4))) {
                        currentPasswordField.setError(getString(R.string.password_length_validation));
                        currentPasswordField.requestFocus();
                    } else {
                        currentPasswordField.setError(null);
                        profileRequest.setCh_currentPwd((currentPasswordField.getText()
                                .toString()));
                        currentPasswordField.clearFocus();

                        if (newPasswordField.getText().toString().isEmpty()) {
                            newPasswordField.setError(getString(R.string.password_validation));
                            newPasswordField.requestFocus();
                        } else {
                            if (!(newPasswordField.getText().toString().length() >= 4)) {
                                newPasswordField.setError(getString(R.string.password_length_validation));
                                newPasswordField.requestFocus();
                            } else {
                                // The comparison is exact and case-sensitive: "abcd" then "abcd"
                                // is rejected, while "abcd" then "ABCD" passes.
                                if (currentPasswordField.getText().toString()
                                        .equals(newPasswordField.getText().toString())) {
                                    newPasswordField.requestFocus();
                                    newPasswordField
                                            .setError(getString(R.string.matchcurrentpassword_validation));
                                } else {
                                    newPasswordField.setError(null);
                                    newPasswordField.clearFocus();
                                    profileRequest.setCh_newPwd(newPasswordField.getText().toString());

                                    if (confirmPasswordField.getText().toString().isEmpty()) {
                                        confirmPasswordField.requestFocus();
                                        confirmPasswordField
                                                .setError(getString(R.string.cfrmpassword_validation));
                                    } else {
                                        if (confirmPasswordField.getText().toString().length() < 4) {
                                            confirmPasswordField.setError(getString(R.string.password_length_validation));
                                            confirmPasswordField.requestFocus();
                                        } else {
                                            if (confirmPasswordField
                                                    .getText()
                                                    .toString()
                                                    .equals(newPasswordField.getText()
                                                            .toString())) {
                                                confirmPasswordField.clearFocus();
                                                profileRequest.setCh_confPwd(confirmPasswordField
                                                        .getText().toString());
                                                confirmPasswordField.setError(null);
                                                // Counted once all local checks pass, before the
                                                // network check, so offline attempts are counted
                                                // too.
                                                passwordAttempts++;
                                                if (appHelper.isNetworkAvailable()) {

                                                    try {
                                                        if (getActivity() != null) {
                                                            if (getActivity() != null) {
                                                                ((MainActivity) getActivity()).showProgressDialog();
                                                            }
                                                        }
                                                        // onSuccess2 and onFailure3 carry the
                                                        // password-change messages that answer this request.
                                                        ABConnectionManager.getInstance(getActivity()).changePassword(profileRequest, MyAccountFragment.this);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                } else {
                                                    passwordChanged = false;
                                                    showAlert(getString(R.string.no_internet_connection));
                                                }

                                            } else {
                                                confirmPasswordField.requestFocus();
                                                confirmPasswordField
                                                        .setError(getString(R.string.matchpassword_validation));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                break;
            case R.id.addpassengerButton:
                // "0" tells showPassengerDialog to open an empty form in add mode.
                showPassengerDialog("0");
                break;
        }
    }

    /**
     * Clears leftover errors and focus on the name and birth-date fields before a new save check.
     */
    private void clearNameAndDobErrors() {
        firstNameField.setError(null);
        firstNameField.clearFocus();
        dobField.setError(null);
        dobField.clearFocus();

    }

    /**
     * Clears errors and focus on all three password fields before validation and after a reply.
     */
    private void clearPasswordErrors() {
        newPasswordField.setError(null);
        newPasswordField.clearFocus();
        confirmPasswordField.setError(null);
        confirmPasswordField.clearFocus();
        currentPasswordField.setError(null);
        currentPasswordField.clearFocus();
    }

    /**
     * Month arrives zero-based, so 1 is added. Day 5, month 0, year 1990 builds "5-1-1990", which
     * is parsed and re-formatted as "05-01-1990". If parsing fails, the unpadded text is used as
     * is. The parsed date is also stored in the calendar field.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year,
                          int month, int day) {
        String selectedDate = new StringBuilder().append(day)
                .append("-").append(month + 1).append("-").append(year)
                .toString();
        if (dobField != null) {
            try {
                SimpleDateFormat formatter1 = new SimpleDateFormat(
                        "dd-MM-yyyy", Locale.US);
                calendar.setTime(formatter1.parse(selectedDate));
                SimpleDateFormat formatter = new SimpleDateFormat(
                        "dd-MM-yyyy", Locale.US);
                dobField.setText(formatter.format(calendar.getTime()));
                dobField.invalidate();
            } catch (Exception e) {
                dobField.setText(selectedDate);
                dobField.invalidate();
                e.printStackTrace();
            }
        }

    }

    /**
     * On a "Success" status the three password fields are emptied and passwordChanged is set. Any
     * other status or a null reply leaves the typed passwords in place and shows the server
     * message or a fixed error.
     */
    @Override
    public void onSuccess2(ABLoginResponse loginResponse) {
        if (getActivity() != null) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).hideProgressDialog();
            }
        }
        clearPasswordErrors();
        if (loginResponse != null) {
            if ((loginResponse.getStatus() != null) && (loginResponse.getStatus().equalsIgnoreCase("Success"))) {

                currentPasswordField.setText("");
                newPasswordField.setText("");
                confirmPasswordField.setText("");
                passwordChanged = true;
                if (loginResponse.getMessage() != null) {
                    showAlert(loginResponse.getMessage());
                } else {
                    showAlert(getString(R.string.success_change_password));
                }
            } else {
                passwordChanged = false;

                if (loginResponse.getMessage() != null) {
                    showAlert(loginResponse.getMessage());
                } else {
                    showAlert(getString(R.string.unable_changepassword));
                }
            }
        } else {
            passwordChanged = false;
            showAlert(getString(R.string.unable_changepassword));
        }
    }

    /**
     * A failed password request clears passwordChanged, so trackAccountStats reports NO.
     */
    @Override
    public void onFailure3(String failureMessage) {
        passwordChanged = false;
        if (getActivity() != null) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).hideProgressDialog();
            }
        }
        showAlert(getString(R.string.unable_changepassword));
    }

    /**
     * On success, the stored account is rebuilt from profileRequest right away and again when OK
     * is tapped in the confirmation dialog. Both passes replace any old rows, and only name, empty
     * last name, gender and birth date are stored, without phone or email. The dialog is local,
     * separate from the alertDialog field that onDetach closes.
     */
    @Override
    public void onSuccess(final ABUpdateProfileResponse updateProfileResponse) {
        if (getActivity() != null) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).hideProgressDialog();
            }
        }
        if (updateProfileResponse != null) {
            if ((updateProfileResponse.getStatus() != null) && (updateProfileResponse.getStatus().equalsIgnoreCase("Success"))) {
                if ((getActivity() != null) && (isAdded())) {
                    android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();
                    if (updateProfileResponse.getMessage() != null) {
                        alertDialog.setMessage(appHelper.createLightSpannable(updateProfileResponse.getMessage()));
                    } else {
                        alertDialog.setMessage(appHelper.createLightSpannable(getString(R.string.success_update_profile)));
                    }
                    alertDialog.setButton(android.support.v7.app.AlertDialog.BUTTON_NEGATIVE, getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            profileUpdated = true;
                            List<ABAccount> savedAccounts = null;
                            try {
                                savedAccounts = ABAccount.listAll(ABAccount.class);
                            } catch (Exception e) {
                            }
                            try {
                                if (savedAccounts.size() != 0) {
                                    ABAccount.deleteAll(ABAccount.class);
                                }
                                account = new ABAccount();
                                account.setFirstName(profileRequest.getPr_FName());
                                account.setLastName(profileRequest.getPr_LName());
                                account.setGender(profileRequest.getPr_Gender());
                                account.setDOB(profileRequest.getPr_DOB());
                                account.save();
                                actionMenuText.setText("Edit");
                                genderImage.setVisibility(View.VISIBLE);
                                editGenderLayout.setVisibility(View.GONE);
                                // The summary icon follows the code chosen during editing: "" or
                                // "M" shows male and "F" shows female.
                                if (gender.equalsIgnoreCase("")) {
                                    genderImage.setImageDrawable(ContextCompat
                                            .getDrawable(getActivity(), R.drawable.ic_maleselected));
                                } else if (gender.equalsIgnoreCase("M")) {
                                    genderImage.setImageDrawable(ContextCompat
                                            .getDrawable(getActivity(), R.drawable.ic_maleselected));
                                } else if (gender.equalsIgnoreCase("F")) {
                                    genderImage.setImageDrawable(ContextCompat
                                            .getDrawable(getActivity(), R.drawable.ic_femaleselected));
                                }
                                firstNameField.setEnabled(false);
                                dobField.setEnabled(false);
                                dobField.setClickable(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                }
                List<ABAccount> savedAccounts = null;
                try {
                    savedAccounts = ABAccount.listAll(ABAccount.class);
                } catch (Exception e) {
                }
                try {
                    if (savedAccounts.size() != 0) {
                        ABAccount.deleteAll(ABAccount.class);
                    }
                    account = new ABAccount();
                    account.setFirstName(profileRequest.getPr_FName());
                    account.setLastName(profileRequest.getPr_LName());
                    account.setGender(profileRequest.getPr_Gender());
                    account.setDOB(profileRequest.getPr_DOB());
                    account.save();
                    // Only this immediate pass copies the new name and birth date into user, which
                    // the Edit labels and toggleEditMode read.
                    user.setName(account.getFirstName());
                    user.setDob(account.getDOB());
                    actionMenuText.setText("Edit");
                    genderImage.setVisibility(View.VISIBLE);
                    editGenderLayout.setVisibility(View.GONE);
                    if (gender.equalsIgnoreCase("")) {
                        genderImage.setImageDrawable(ContextCompat
                                .getDrawable(getActivity(), R.drawable.ic_maleselected));
                    } else if (gender.equalsIgnoreCase("M")) {
                        genderImage.setImageDrawable(ContextCompat
                                .getDrawable(getActivity(), R.drawable.ic_maleselected));
                    } else if (gender.equalsIgnoreCase("F")) {
                        genderImage.setImageDrawable(ContextCompat
                                .getDrawable(getActivity(), R.drawable.ic_femaleselected));
                    }
                    firstNameField.setEnabled(false);
                    dobField.setEnabled(false);
                    dobField.setClickable(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (updateProfileResponse.getMessage() != null) {
                    showAlert(updateProfileResponse.getMessage());
                } else {
                    showAlert(getString(R.string.update_error));
                }
            }
        } else {
            showAlert(getString(R.string.update_error));
        }

    }

    /**
     * On a failed profile update only the toolbar text goes back to "Edit". The next tap therefore
     * re-enters edit mode and reloads the fields from the account.
     */
    @Override
    public void onFailure12(String failureMessage) {
        if (getActivity() != null) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).hideProgressDialog();
            }
        }
        actionMenuText.setText("Edit");
        showAlert(failureMessage);
    }

    /**
     * Opens the add or edit passenger dialog. "0" means a new passenger; any other value is the
     * stored passenger id to edit. The dialog spans the screen width, and each call builds a new
     * dialog, new filters and a new nameBuffer.
     */
    private void showPassengerDialog(final String passengerId) {
        if ((getActivity() != null) && (isAdded())) {
            addPassengerDialog = new Dialog(getActivity());
            addPassengerDialog.setContentView(R.layout.fragment_add_passenger);

            final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            final Window window = addPassengerDialog.getWindow();
            params.copyFrom(window.getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            addPassengerButton = (Button) addPassengerDialog.findViewById(R.id.addPassenger_button);
            passengerNameField = (EditText) addPassengerDialog.findViewById(R.id.firstnameEditText);
            ageField = (EditText) addPassengerDialog.findViewById(R.id.ageEditText);

            genderLabel = (TextView) addPassengerDialog.findViewById(R.id.genderTextView);
            maleButton = (ImageButton) addPassengerDialog.findViewById(R.id.maleImageButton);
            femaleButton = (ImageButton) addPassengerDialog.findViewById(R.id.femaleImageButton);
            genderErrorText = (TextView) addPassengerDialog.findViewById(R.id.gendererrorTextView);

            passengerNameField.setTypeface(appHelper.getPrimaryTypeface());
            ageField.setTypeface(appHelper.getPrimaryTypeface());
            genderLabel.setTypeface(appHelper.getLightTypeface());
            genderErrorText.setTypeface(appHelper.getLightTypeface());
            nameBuffer = new StringBuilder();

            if (passengerId.equalsIgnoreCase("0")) {
                addPassengerButton.setText(getString(R.string.save));
                femaleButton.setImageDrawable(ContextCompat
                        .getDrawable(getActivity(), R.drawable.ic_female));
                maleButton.setImageDrawable(ContextCompat
                        .getDrawable(getActivity(), R.drawable.ic_male));
                dialogGender = "";
            } else {
                addPassengerButton.setText(getString(R.string.update_passenger));
                List<ABPassengerInfo> selectedPassengers = null;
                // If no stored passenger has this id, selectedPassenger keeps its earlier value,
                // which after a redraw is the last listed passenger.
                try {
                    selectedPassengers = ((ArrayList<ABPassengerInfo>) ABPassengerInfo.find(ABPassengerInfo.class,
                            "passengerid = ? ", passengerId));
                } catch (Exception e) {
                }
                if (selectedPassengers != null && selectedPassengers.size() > 0) {
                    selectedPassenger = selectedPassengers.get(0);
                }
                if (selectedPassenger != null) {
                    if (selectedPassenger.getFullname() != null) {
                        passengerNameField.setText(selectedPassenger.getFullname());
                    }
                    ageField.setText((selectedPassenger.getAge() != null) ? selectedPassenger.getAge() : "0");
                    dialogGender = selectedPassenger
                            .getGender();
                    // Stored "Male" or "M" and "Female" or "F" are replaced by the app's gender
                    // code strings and the matching button is highlighted. Any other value leaves
                    // both buttons unselected.
                    if (dialogGender != null) {
                        if (dialogGender.equalsIgnoreCase("Male") || dialogGender.equalsIgnoreCase("M")) {
                            dialogGender = getString(R.string.malecode);
                            maleButton.setImageDrawable(ContextCompat
                                    .getDrawable(getActivity(), R.drawable.ic_maleselected));
                            femaleButton.setImageDrawable(ContextCompat
                                    .getDrawable(getActivity(), R.drawable.ic_female));
                        } else if (dialogGender.equalsIgnoreCase("Female") || dialogGender.equalsIgnoreCase("F")) {
                            dialogGender = getString(R.string.femalecode);
                            femaleButton.setImageDrawable(ContextCompat
                                    .getDrawable(getActivity(), R.drawable.ic_femaleselected));
                            maleButton.setImageDrawable(ContextCompat
                                    .getDrawable(getActivity(), R.drawable.ic_male));
                        } else {
                            femaleButton.setImageDrawable(ContextCompat
                                    .getDrawable(getActivity(), R.drawable.ic_female));
                            maleButton.setImageDrawable(ContextCompat
                                    .getDrawable(getActivity(), R.drawable.ic_male));
                        }

                    } else {
                        femaleButton.setImageDrawable(ContextCompat
                                .getDrawable(getActivity(), R.drawable.ic_female));
                        maleButton.setImageDrawable(ContextCompat
                                .getDrawable(getActivity(), R.drawable.ic_male));
                    }
                }
            }
            femaleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appHelper.hideKeyboard(getActivity());
                    // The tap selects female when dialogGender is null, "", "Male" or "Female".
                    // When it holds any other text, such as a code loaded for an edited passenger
                    // that matches none of these, the tap leaves it as it is.
                    if (dialogGender != null) {
                        if (dialogGender.equalsIgnoreCase("Male") || dialogGender.equalsIgnoreCase("Female")
                                || dialogGender.equalsIgnoreCase("")) {
                            femaleButton.setImageDrawable(ContextCompat
                                    .getDrawable(getActivity(), R.drawable.ic_femaleselected));
                            maleButton.setImageDrawable(ContextCompat
                                    .getDrawable(getActivity(), R.drawable.ic_male));
                            dialogGender = "Female";
                        }
                    } else {
                        femaleButton.setImageDrawable(ContextCompat
                                .getDrawable(getActivity(), R.drawable.ic_femaleselected));
                        maleButton.setImageDrawable(ContextCompat
                                .getDrawable(getActivity(), R.drawable.ic_male));
                        dialogGender = "Female";
                    }
                }
            });
            maleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View pView) {
                    appHelper.hideKeyboard(getActivity());
                    // Mirror of the female button: it selects male for null, "", "Male" or
                    // "Female" and ignores any other stored text.
                    if (dialogGender != null) {
                        if (dialogGender.equalsIgnoreCase("Female") || dialogGender.equalsIgnoreCase("Male")
                                || dialogGender.equalsIgnoreCase("")) {
                            maleButton.setImageDrawable(ContextCompat
                                    .getDrawable(getActivity(), R.drawable.ic_maleselected));
                            femaleButton.setImageDrawable(ContextCompat
                                    .getDrawable(getActivity(), R.drawable.ic_female));
                            dialogGender = "Male";
                        }
                    } else {
                        maleButton.setImageDrawable(ContextCompat
                                .getDrawable(getActivity(), R.drawable.ic_maleselected));
                        femaleButton.setImageDrawable(ContextCompat
                                .getDrawable(getActivity(), R.drawable.ic_female));
                        dialogGender = "Male";
                    }
                }
            });

            passengerNameField.setFilters(new InputFilter[]{
                    new InputFilter() {

                        @Override
                        public CharSequence filter(CharSequence src, int start,
                                                   int end, Spanned dst, int dstart, int dend) {
                            // While the field is empty, input that starts with anything but a
                            // letter or digit is dropped, so a leading space is refused. Any other
                            // input with characters outside letters and spaces is dropped too, so
                            // a digit is refused even as the first character. The length filter
                            // then caps the name at 15 characters.
                            try {
                                if (nameBuffer.length() == 0 && src.length() > 0
                                        && !(Character.isLetterOrDigit(src
                                        .charAt(0)))) {
                                    src = "";
                                } else if (!src.equals("") && !src.toString().matches("[a-zA-Z ]+")) {
                                    nameBuffer = new StringBuilder();
                                    nameBuffer.append(dst.toString());
                                    src = "";
                                }
                            } catch (Exception e) {
                                src = "";
                                e.printStackTrace();
                            }
                            return src;
                        }
                    }, new InputFilter.LengthFilter(15)});
            passengerNameField.addTextChangedListener(new TextWatcher() {

                // Keeps nameBuffer equal to the field's text, so the input filter knows when the
                // field is empty.
                public void afterTextChanged(Editable arg0) {
                    try {
                        nameBuffer = new StringBuilder();
                        nameBuffer.append(arg0.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                public void beforeTextChanged(CharSequence arg0, int arg1,
                                              int arg2, int arg3) {
                }

                public void onTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
                }
            });
            ageField.setFilters(new InputFilter[]{
                    new InputFilter() {

                        @Override
                        public CharSequence filter(CharSequence src, int start,
                                                   int end, Spanned dst, int dstart, int dend) {
                            try {
                                // Only digits are accepted, and the length filter allows two of
                                // them, so ages run from 0 to 99. Text pasted with any non-digit
                                // is dropped whole.
                                if (src.length() > 0
                                        && !(Character.isLetterOrDigit(src
                                        .charAt(0)))) {
                                    src = "";
                                } else {
                                    if (!src.equals("")) {
                                        if (!src.toString().matches("[0-9]+")) {
                                            src = "";
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                src = "";
                                e.printStackTrace();
                            }
                            return src;
                        }
                    }, new InputFilter.LengthFilter(2)});
            addPassengerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    appHelper.hideKeyboard(getActivity());
                    // Name checks come first: empty or a single space gives the first-name error,
                    // and a leading space gives a separate error. Age and gender are checked only
                    // after the name passes.
                    if (passengerNameField.getText().toString().equalsIgnoreCase("") || passengerNameField.getText().toString().equalsIgnoreCase(" ")) {
                        passengerNameField.setError(getString(R.string.firstname_validation));
                        passengerNameField.requestFocus();
                    } else if (passengerNameField.getText().toString().startsWith(" ")) {
                        passengerNameField.setError(getString(R.string.passengername_validation));
                        passengerNameField.requestFocus();
                    } else {
                        passengerNameField.setError(null);
                        passengerNameField.clearFocus();
                        if (ageField.getText().toString().equalsIgnoreCase("") || ageField.getText().toString().equalsIgnoreCase(" ")) {
                            ageField.setError(getString(R.string.age_validation));
                            ageField.requestFocus();
                        } else {
                            ageField.setError(null);
                            ageField.clearFocus();
                            if (dialogGender != null) {
                                if (dialogGender.equalsIgnoreCase("")) {
                                    genderErrorText.setVisibility(View.VISIBLE);
                                } else {
                                    genderErrorText.setVisibility(View.GONE);
                                    genderErrorText.invalidate();
                                    // Add mode is detected by the button text matching the save
                                    // string that showPassengerDialog set. Any other text follows
                                    // the update path.
                                    if ((((Button) view).getText().toString() != null) && (((Button) view).getText().toString().equalsIgnoreCase(getString(R.string.save)))) {
                                        selectedPassenger = new ABPassengerInfo();
                                        passengers = (ArrayList<ABPassengerInfo>) ABPassengerInfo.listAll(ABPassengerInfo.class);
                                        if (passengers.size() > 0) {
                                            // The new id is the last stored id with "1" appended
                                            // as text, so a last id of "7" gives "71" and then
                                            // "711". An empty store starts at "1".
                                            selectedPassenger
                                                    .setPassengerid(passengers.get(passengers.size() - 1).getPassengerid() + "1");
                                        } else {
                                            selectedPassenger
                                                    .setPassengerid(String.valueOf(1));
                                        }
                                        selectedPassenger
                                                .setFullname(passengerNameField.getText().toString());
                                        selectedPassenger
                                                .setAge(ageField.getText().toString());
                                        selectedPassenger.setGender(dialogGender);
                                        List<ABPassengerInfo> passengersFromSQLite = null;
                                        try {
                                            passengersFromSQLite = ((ArrayList<ABPassengerInfo>) ABPassengerInfo.find(ABPassengerInfo.class,
                                                    "fullname = ? ", selectedPassenger.getFullname()));
                                        } catch (Exception e) {
                                        }
                                        // A passenger with exactly the same full name already
                                        // stored blocks the add. Otherwise the row is saved
                                        // locally as unsynced and PassengerSyncTask sends it,
                                        // reporting to onSyncComplete.
                                        if (passengersFromSQLite.size() == 0) {
                                            passengerNameField.setError(null);
                                            selectedPassenger.setSync_status("false");
                                            selectedPassenger.save();
                                            pendingAction = "add";
                                            passengerAdded = true;
                                            if (getActivity() != null) {
                                                if (getActivity() != null) {
                                                    ((MainActivity) getActivity()).showProgressDialog();
                                                }
                                            }
                                            PassengerSyncTask passengerSyncTask = new PassengerSyncTask(MyAccountFragment.this, getContext(), "ABProfileDetailFragment");
                                            passengerSyncTask.execute(new String[0]);
                                        } else {
                                            passengerNameField
                                                    .setError(getString(R.string.name_already_exists));
                                        }
                                    } else {
                                        // Edit mode reloads the stored passenger by the dialog's
                                        // id. The typed values are applied to it in memory only;
                                        // the update reply saves it.
                                        selectedPassenger = new ABPassengerInfo();
                                        List<ABPassengerInfo> selectedPassengers = ((ArrayList<ABPassengerInfo>) ABPassengerInfo.find(ABPassengerInfo.class,
                                                "passengerid = ? ", passengerId));
                                        selectedPassenger = selectedPassengers.get(0);
                                        ABRequest updatePassengerRequest = new ABRequest();
                                        updatePassengerRequest.setKey(user.getKey());
                                        updatePassengerRequest.setMethod("update");
                                        String nameString = "";
                                        if (passengerNameField.getText().toString() != null && (passengerNameField.getText().toString().contains(" "))) {
                                            // On update, a typed name containing spaces is split.
                                            // The first word becomes first_name, and the remaining
                                            // words are joined with single spaces as last_name: "ab
                                            // cd ef" sends "ab" and "cd ef". Empty pieces from
                                            // repeated spaces add nothing.
                                            String[] splitNames = passengerNameField.getText().toString().split(" ");
                                            if (splitNames != null && splitNames.length > 0) {

                                                String fName = "";
                                                for (int p = 0; p < splitNames.length; p++) {
                                                    if (p == 0) {
                                                        fName = splitNames[0];
                                                    }
                                                    if (p != 0 && !splitNames[p].isEmpty()) {
                                                        nameString = nameString.isEmpty() ? splitNames[p] : nameString + " " + splitNames[p];
                                                    }
                                                }
                                                updatePassengerRequest.setFirst_name(fName);
                                                updatePassengerRequest.setLast_name(nameString);
                                            }
                                        } else {
                                            updatePassengerRequest.setFirst_name(passengerNameField.getText().toString());
                                            updatePassengerRequest.setLast_name("");
                                        }
                                        updatePassengerRequest.setAge(ageField.getText().toString());
                                        updatePassengerRequest.setGender(dialogGender);
                                        if (passengerId != null) {
                                            updatePassengerRequest.setPassenger_id(passengerId);
                                        }
                                        selectedPassenger
                                                .setFullname(passengerNameField.getText().toString());
                                        selectedPassenger
                                                .setAge(ageField.getText().toString());
                                        selectedPassenger.setGender(dialogGender);
                                        pendingAction = "update";
                                        if (appHelper.isNetworkAvailable()) {
                                            try {
                                                // Counted for trackAccountStats as soon as the
                                                // update request goes out.
                                                passengerUpdated = true;
                                                if (getActivity() != null) {
                                                    if (getActivity() != null) {
                                                        ((MainActivity) getActivity()).showProgressDialog();
                                                    }
                                                }
                                                ABConnectionManager.getInstance(getActivity()).managePassengersList(updatePassengerRequest, MyAccountFragment.this);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {

                                            showAlert(getString(R.string.no_internet_connection));
                                        }

                                    }

                                }
                            } else {
                                genderErrorText.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            });
            addPassengerDialog.show();
        }
    }

    /**
     * Tapping OK closes the alert and the passenger dialog and redraws the list from storage, so
     * the list reflects both successful and failed syncs.
     */
    private void showAlertAndRefresh(String message) {
        if ((getActivity() != null) && (isAdded())) {
            alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setMessage(appHelper.createLightSpannable(message));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    alertDialog.dismiss();
                    addPassengerDialog.dismiss();
                    populatePassengers();
                }
            });
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }

    /**
     * Handles passenger update and delete replies, choosing the branch from pendingAction. A
     * successful update marks selectedPassenger synced and saves it. A successful delete removes
     * every stored row whose id matches the tapped button's tag. Failures show the server message
     * or a fixed text for that action.
     */
    @Override
    public void onSuccess(ABLoginResponse loginResponse) {
        if (getActivity() != null) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).hideProgressDialog();
            }
        }
        if ((loginResponse != null) && (loginResponse.getStatus() != null) && (loginResponse.getStatus().equalsIgnoreCase("Success"))) {
            try {
                if ((pendingAction != null) && pendingAction.equalsIgnoreCase("update")) {
                    if (selectedPassenger != null) {
                        selectedPassenger.setSync_status("true");
                        selectedPassenger.save();
                        showAlertAndRefresh(getString(R.string.passenger_updated));
                        addPassengerDialog.dismiss();
                        populatePassengers();
                    }
                } else if ((pendingAction != null) && pendingAction.equalsIgnoreCase("delete")) {
                    ABPassengerInfo.deleteAll(ABPassengerInfo.class, "passengerid = ? ", deleteTargetView.getTag().toString());
                    populatePassengers();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            if ((pendingAction != null) && pendingAction.equalsIgnoreCase("update")) {
                if ((loginResponse != null) && (loginResponse.getMessage() != null)) {
                    showAlert(loginResponse.getMessage());
                } else {
                    showAlert(getString(R.string.failed_update_passenger));
                }
            } else if ((pendingAction != null) && pendingAction.equalsIgnoreCase("delete")) {
                if ((loginResponse != null) && (loginResponse.getMessage() != null)) {
                    showAlert(loginResponse.getMessage());
                } else {
                    showAlert(getString(R.string.failed_delete_passenger));
                }
            }
        }
    }


    /**
     * Any failed passenger request ends with the same generic alert and no local changes.
     */
    @Override
    public void onFailure10(String failureMessage) {
        if (getActivity() != null) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).hideProgressDialog();
            }
        }
        showAlert(getString(R.string.something_went_wrong));
    }


    /**
     * Returns the host activity as the context, which PassengerSyncTask also receives.
     */
    @Override
    public Context getContext() {

        return getActivity();
    }

    /**
     * After a passenger sync, success or failure is reported through showAlertAndRefresh, whose OK
     * button closes the passenger dialog and redraws the list.
     */
    @Override
    public void onSyncComplete(Boolean status) {
        if (getActivity() != null) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).hideProgressDialog();
            }
        }
        if (status) {
            showAlertAndRefresh(getString(R.string.passenger_added));
            addPassengerDialog.dismiss();
            populatePassengers();
        } else {
            showAlertAndRefresh(getString(R.string.failed_add_passenger));
        }
    }

    /**
     * Builds one YES or NO entry per session flag plus the password-attempt count, for example
     * "Password Change Attempts" as "1". It sends the map to tagEvent and logs it as JSON. Any
     * exception is swallowed so the tracking call cannot break the screen.
     */
    public void trackAccountStats() {
        try {
            Map<String, String> properties = new HashMap<String, String>();
            if (profileUpdated) {
                properties.put("Profile Updated", "YES");
            } else {
                properties.put("Profile Updated", "NO");
            }
            if (passwordChanged) {
                properties.put("Password Change Successful", "YES");
            } else {
                properties.put("Password Change Successful", "NO");
            }
            if (passengerDeleted) {
                properties.put("Deleted Passenger", "YES");
            } else {
                properties.put("Deleted Passenger", "NO");
            }
            if (passengerUpdated) {
                properties.put("Updated Passenger", "YES");
            } else {
                properties.put("Updated Passenger", "NO");
            }
            if (passengerAdded) {
                properties.put("Added Passenger", "YES");
            } else {
                properties.put("Added Passenger", "NO");
            }
            properties.put("Password Change Attempts", String.valueOf(passwordAttempts));
            appHelper.tagEvent("My Account", properties);
            String jsonValues = new Gson().toJson(properties);
            appHelper.logEvent("Localytics", jsonValues);
        } catch (Exception e) {

        }
    }

    /**
     * Handles the mobile-change reply. A verification screen opens only when the status is
     * "Success", an OTP is required, a message is present and the old-number flag is "1". A
     * success without all of these shows nothing. Failures show the server message or a generic
     * alert.
     */
    @Override
    public void onSuccess4(ABLoginResponse loginResponse) {
        if (getActivity() != null) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).hideProgressDialog();
            }
        }
        if (loginResponse != null) {
            if ((loginResponse.getStatus() != null) && (loginResponse.getStatus().equalsIgnoreCase("Success"))) {
                // OTP is needed on the old mobile number
                if ((loginResponse.getRequired() != null) && (loginResponse.getRequired()
                        .equalsIgnoreCase("otp"))
                        && (loginResponse.getMessage() != null) && (loginResponse.getIsOldMobileNoOTP() != null) && (loginResponse.getIsOldMobileNoOTP().equalsIgnoreCase("1"))) {

                    // Keeps the new number on the shared request so a later OTP can be sent with
                    // it.
                    request.setNewMobileNo(loginResponse.getNewMobileNo());

                    Intent intent = new Intent(getActivity(), ABVerifyOldMobileNoFragment.class);
                    Bundle extras = new Bundle();
                    extras.putSerializable("changeMobileResponse", loginResponse);
                    extras.putString("type", "M");
                    extras.putString("key", user.getKey());
                    intent.putExtras(extras);

                    // The verification class is started as an activity. onActivityResult checks
                    // only the result code, not this request code.
                    startActivityForResult(intent, 4661);

                    appHelper.trackEvent("Mobile Number Update");
                }
            } else {
                if ((loginResponse != null) && (loginResponse.getMessage() != null)) {
                    showAlert(loginResponse.getMessage());
                } else {
                    showAlert(getString(R.string.something_went_wrong));
                }
            }
        } else {
            showAlert(getString(R.string.something_went_wrong));
        }

    }

    /**
     * Shows the server's failure text, or a generic message when it is null.
     */
    @Override
    public void onFailure8(String failureMessage) {
        if (getActivity() != null) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).hideProgressDialog();
            }
        }
        showAlert((failureMessage == null) ? getString(R.string.something_went_wrong) : failureMessage);
    }

    /**
     * Handles the email-change reply. When an OTP is required, the new address is stored on the
     * shared request and the same verification screen opens with type "E". Otherwise the change is
     * complete: the email field is locked and its label returns to "Edit".
     */
    @Override
    public void onSuccess6(ABLoginResponse loginResponse) {
        if (getActivity() != null) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).hideProgressDialog();
            }
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (loginResponse != null) {
            if ((loginResponse.getStatus() != null) && (loginResponse.getStatus().equalsIgnoreCase("Success"))) {
                if ((loginResponse.getRequired() != null) && (loginResponse.getRequired()
                        .equalsIgnoreCase("otp"))) {
                    //Launching the ABVerifyOldMobileNoFragment

                    request.setNewEmail(loginResponse.getNewEmail());
                    Intent intent = new Intent(getActivity(), ABVerifyOldMobileNoFragment.class);
                    Bundle extras = new Bundle();
                    extras.putSerializable("changeMobileResponse", loginResponse);
                    extras.putString("type", "E");
                    extras.putString("key", user.getKey());
                    intent.putExtras(extras);

                    startActivityForResult(intent, 4660);

                    appHelper.trackEvent("Email Update");
                } else {
                    if ((otpDialog != null) && (otpDialog.isShowing())) {
                        otpDialog.dismiss();
                    }
                    emailField.setEnabled(false);
                    emailEditLabel.setText("Edit");
                    if ((loginResponse != null) && (loginResponse.getMessage() != null)) {
                        showAlert(loginResponse.getMessage());
                    } else {
                        showAlert(getString(R.string.updated_email));
                    }
                }
            } else {
                if ((loginResponse != null) && (loginResponse.getMessage() != null)) {
                    showAlert(loginResponse.getMessage());
                } else {
                    showAlert(getString(R.string.something_went_wrong));
                }
            }
        } else {
            showAlert(getString(R.string.something_went_wrong));
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on the result code, so a 1000 result from either verification screen copies the
        // email field into user, saves it and reloads the profile.
        switch (resultCode) {
            case 1000:
                try {
                    user.setEmail(emailField
                            .getText().toString());
                    user.save();
                    appHelper.saveUser(user);
                    emailEditLabel.setText("Edit");
                    refreshProfile();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Closes both possible progress indicators and shows the failure text, or a generic message
     * when it is null.
     */
    @Override
    public void onFailure11(String failureMessage) {
        if (getActivity() != null) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).hideProgressDialog();
            }
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        showAlert((failureMessage == null) ? getString(R.string.something_went_wrong) : failureMessage);
    }

    /**
     * On success, closes any OTP dialog, opens the new-number verification screen, and locks the
     * email field with its label back on "Edit" before showing the message.
     */
    @Override
    public void onSuccess5(ABLoginResponse loginResponse) {
        if (getActivity() != null) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).hideProgressDialog();
            }
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (loginResponse != null) {
            if ((loginResponse.getStatus() != null) && (loginResponse.getStatus().equalsIgnoreCase("Success"))) {
                if ((otpDialog != null) && (otpDialog.isShowing())) {
                    otpDialog.dismiss();
                }
                startActivity(new Intent(getActivity(),
                        ABVerifyNewMobileNoFragment.class));
                emailField.setEnabled(false);
                emailEditLabel.setText("Edit");
                if ((loginResponse != null) && (loginResponse.getMessage() != null)) {
                    showAlert(loginResponse.getMessage());
                } else {
                    showAlert(getString(R.string.updated_email));
                }
            } else {
                if ((loginResponse != null) && (loginResponse.getMessage() != null)) {
                    showAlert(loginResponse.getMessage());
                } else {
                    showAlert(getString(R.string.something_went_wrong));
                }
            }
        } else {
            showAlert(getString(R.string.something_went_wrong));
        }
    }

    /**
     * Same handling as the other failure callbacks: both progress indicators are closed and the
     * message, or a generic one, is shown.
     */
    @Override
    public void onFailure9(String failureMessage) {
        if (getActivity() != null) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).hideProgressDialog();
            }
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        showAlert((failureMessage == null) ? getString(R.string.something_went_wrong) : failureMessage);
    }

    /**
     * Receives "SMS_EVENT" broadcasts while the screen is resumed. A true "doUpdateProfile" extra
     * only locks the mobile field. Otherwise an "OTP" extra is stored in the shared request's data
     * and, if the OTP dialog is showing, its button is clicked to submit it.
     */
    final BroadcastReceiver otpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("doUpdateProfile", false)) {
                Toast.makeText(context, "Profile Update triggered.", Toast.LENGTH_SHORT).show();
                mobileField.setEnabled(false);
                mobileEditLabel.setText("Edit");
            } else {
                String message = intent.getStringExtra("OTP");
                if (request != null && message != null) {
                    request.setData(message);
                    if (getActivity() != null) {
                        if (getActivity() != null) {
                            appHelper.hideKeyboard(getActivity());
                        }
                    }
                    if (otpDialog != null && otpDialog.isShowing()) {
                        if (otpButton != null) {
                            otpButton.performClick();
                        }
                    }
                }
            }
        }
    };

    /**
     * Pairs with the registration in onResume, so OTP broadcasts are handled only while this
     * screen is in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(otpReceiver);
    }

    /**
     * Each resume puts user's mobile and email back into locked fields, which drops any unsaved
     * contact edit. The "doUpdateProfile" preference triggers one reload and is then cleared, so
     * it acts only once.
     */
    @Override
    public void onResume() {
        super.onResume();
        boolean doFetchProfile = preferences.getBoolean("doUpdateProfile", false);
        mobileField.setText(user.getMobileNumber());
        mobileField.setEnabled(false);
        mobileEditLabel.setText("Edit");
        emailField.setText(user.getEmail());
        emailField.setEnabled(false);
        emailEditLabel.setText("Edit");
        if (doFetchProfile) {
            refreshProfile();
        }
        preferences.edit().putBoolean("doUpdateProfile", false).apply();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(otpReceiver, new IntentFilter("SMS_EVENT"));
    }

    /**
     * Gender buttons of the passenger dialog, rebound each time showPassengerDialog opens a new
     * dialog.
     */
    ImageButton maleButton, femaleButton;
    /**
     * Holds the profile form. The refresh and callback paths hide it when an error text takes its
     * place.
     */
    MyNestedScrollView scrollLayout;

}
