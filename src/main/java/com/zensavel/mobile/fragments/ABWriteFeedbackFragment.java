/*
 * Shows a feedback form that collects a name, email, mobile number, a subject picked from a
 * spinner and a message, validates them on submit and sends them as an ABRequest through
 * ABConnectionManager.writeFeedback. onCreate wires every listener and builds a single request
 * object, prefilling its key and the contact fields from the current User when AppHelper has one.
 * The submit handler checks the fields in a fixed order and stops at the first failure.
 * handleResponse and handleError hide the progress, then either reset the form and show a success
 * dialog or show an error line. The submitted flag they set is what sendFeedbackAnalytics reports
 * when the user leaves by back, up or the dialog's button.
 */
package com.zensavel.mobile.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs as an activity: it sets its own content view and toolbar, and relies on BaseActivity for
 * showProgress and hideProgress.
 */
public class ABWriteFeedbackFragment extends BaseActivity {
    AppHelper appUtils;
    EditText nameEditText,emailEditText,mobileEditText,messageEditText;
    Spinner subjectSpinner;
    TextView errorTextView,feedbackTextView;
    Button submitButton;
    private String subject;
    private AlertDialog dialog;
    TextInputLayout nameLayout,emailLayout,mobileLayout,messageLayout;
    /**
     * Stays null when AppHelper has no user, and the code branches on that: an empty request key
     * and no prefill.
     */
    private User user;
    /**
     * Only handleResponse sets this to true, on a "Success" status. Every failure path resets it
     * to false, so the analytics event reflects the latest attempt.
     */
    private boolean submitted = false;
    /**
     * Reads the user only when one exists, so an earlier non-null value is never overwritten with
     * null.
     */
    void loadUser(){
        if(AppHelper.getInstance().getUser() != null) {
            user = AppHelper.getInstance().getUser();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_abwrite_feedback);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        invalidateOptionsMenu();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        CharSequence title = AppHelper.getInstance().createRegularSpannable("Feedback");
        getSupportActionBar().setTitle(title);

        appUtils=AppHelper.getInstance();
        appUtils.trackScreen("Write Feedback");
        errorTextView=(TextView)findViewById(R.id.errorTextView);
        feedbackTextView=(TextView)findViewById(R.id.feedbackonTextView);
        submitButton=(Button)findViewById(R.id.writefeedbackButton);
        //spinner subjects
        subjectSpinner = (Spinner) findViewById(R.id.spinner);

        nameEditText=(EditText)findViewById(R.id.nameEditText);
        emailEditText=(EditText)findViewById(R.id.emailEditText);
        mobileEditText=(EditText)findViewById(R.id.mobileEditText);
        messageEditText=(EditText)findViewById(R.id.messageEditText);
        nameLayout = (TextInputLayout) findViewById(R.id.nameTextInputLayout);
        emailLayout = (TextInputLayout) findViewById(R.id.emailTextInputLayout);
        mobileLayout = (TextInputLayout) findViewById(R.id.mobileTextInputLayout);
        messageLayout = (TextInputLayout) findViewById(R.id.messageTextInputLayout);

        nameEditText.setTypeface(appUtils.getPrimaryTypeface());
        emailEditText.setTypeface(appUtils.getPrimaryTypeface());
        mobileEditText.setTypeface(appUtils.getPrimaryTypeface());
        messageEditText.setTypeface(appUtils.getPrimaryTypeface());
        feedbackTextView.setTypeface(appUtils.getRegularTypeface());
        submitButton.setTypeface(appUtils.getLightTypeface());

        loadUser();
        // Final because the click listener captures it. The same object is reused for every
        // submit, so the key set here stays fixed while the other fields are overwritten each
        // time.
        final ABRequest request=new ABRequest();
        // Prefills the contact fields. The same three values are restored in handleResponse after
        // a successful send clears the form.
        if(user!=null){
            request.setKey(user.getKey());
            nameEditText.setText(user.getName());
            emailEditText.setText(user.getEmail());
            mobileEditText.setText(user.getMobileNumber());
        }else{
            request.setKey("");
        }

        nameEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the field's error as soon as any text is present, so the message set by
                // the submit check disappears while the user types.
                if(s.length()!=0) {
                    nameEditText.setError(null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps only ASCII letters and spaces, so digits and accents are dropped, e.g. "Ravi
                // Kumar2" becomes "Ravi Kumar".
                String updatedName = s.toString().replaceAll("[^a-zA-Z ]", "");
                // Rewrites the field only when characters were removed. Without this guard,
                // setText would fire the watcher again on every change.
                if (!s.toString().equals(updatedName)) {
                    nameEditText.setText(updatedName);
                    // Moves the cursor to the end, because setText would otherwise leave it at the
                    // start of the filtered text.
                    nameEditText.setSelection(updatedName.length());
                }
            }
        });

        messageEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length()!=0) {
                    messageEditText.setError(null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        messageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean handled = false;
                // The Done key on the message field submits the form through the same validation
                // as a tap on the button. Other actions are left unhandled by returning false.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    submitButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard first so that error hints and the progress indicator are not
                // hidden behind it.
                appUtils.hideKeyboard(ABWriteFeedbackFragment.this);
                //reset the error for name,email,mobileno and message
                clearErrors();
                // The checks are nested, so only the first failing field gets an error and focus.
                // An empty name stops the check before the email is looked at.
                if(nameEditText.getText().toString().equalsIgnoreCase("")) {
                    nameEditText.setError(getString(R.string.name_validation));
                    nameEditText.requestFocus();
                }else{
                    nameEditText.setError(null);
                    nameEditText.clearFocus();

                    if(emailEditText.getText().toString().equalsIgnoreCase("")){
                        emailEditText.setError(getString(R.string.email_validation));
                        emailEditText.requestFocus();
                    }else{
                        //to reset the error
                        emailLayout.setError(null);
                        // The format check runs only after the empty check, so each case gets its
                        // own message string.
                        if(!isValidEmail(emailEditText.getText().toString())) {
                            emailEditText.setError(getString(R.string.validemail_validation));
                            emailEditText.requestFocus();
                        }else {
                            emailEditText.setError(null);
                            emailEditText.clearFocus();
                            if(mobileEditText.getText().toString().equalsIgnoreCase("")){
                                mobileEditText.setError(getString(R.string.enter_mobile_validation));
                                mobileEditText.requestFocus();
                            }else if(!(mobileEditText.getText().toString().startsWith("7") || mobileEditText.getText().toString().startsWith("8") || mobileEditText.getText().toString().startsWith("9")) || mobileEditText.getText().toString().length()!=10){
                                mobileEditText.setError(getString(R.string.validmobile_validation));
                                mobileEditText.requestFocus();
                            }else{
                                mobileEditText.setError(null);
                                mobileEditText.clearFocus();

                                // The subject is the text of the spinner's selected item. An empty
                                // string shows the message in errorTextView, because a spinner has
                                // no inline error like the text fields.
                                subject = subjectSpinner.getSelectedItem().toString();
                                if (subject==null || subject.equalsIgnoreCase("")) {
                                    errorTextView.setVisibility(View.VISIBLE);
                                    errorTextView.setText(getString(R.string.subject_validation));
                                } else {
                                    // Hides any earlier subject or server error once a subject is
                                    // valid.
                                    errorTextView.setVisibility(View.GONE);
                                    if (messageEditText.getText().toString().equalsIgnoreCase("")) {
                                        messageEditText.setError(getString(R.string.message_validation));
                                        messageEditText.requestFocus();
                                    } else {
                                        messageEditText.setError(null);
                                        messageEditText.clearFocus();

                                        // Copies the validated values into the shared request just
                                        // before sending. The ticket number is always null for
                                        // this form.
                                        request.setCustomer_name(nameEditText.getText().toString());
                                        request.setMobile_no(mobileEditText.getText().toString());
                                        request.setSubject(subject);
                                        request.setEmail_id(emailEditText.getText().toString());
                                        request.setComments(messageEditText.getText().toString());
                                        request.setTicket_no(null);
                                        // Starts the progress indicator that handleResponse and
                                        // handleError later hide.
                                        showProgress();
                                        ABConnectionManager.getInstance(ABWriteFeedbackFragment.this).writeFeedback(request, ABWriteFeedbackFragment.this);
                                    }
                                }


                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Clears the inline error and focus on all four text fields before a new validation pass.
     * errorTextView and the email layout are handled separately in the click handler.
     */
    private void clearErrors(){
        nameEditText.setError(null);
        nameEditText.clearFocus();
        mobileEditText.setError(null);
        mobileEditText.clearFocus();
        messageEditText.setError(null);
        messageEditText.clearFocus();
        emailEditText.setError(null);
        emailEditText.clearFocus();
    }

    /**
     * Compiles the pattern on every call. The local part allows letters, digits, underscores,
     * hyphens and plus signs, with dot-separated segments after it. The domain must end in a label
     * of at least two letters, so a domain ending in a one-letter label fails.
     */
    private boolean isValidEmail(String email) {
        String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(EMAIL_REGEX);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow calls super.onBackPressed directly instead of this class's onBackPressed.
        // This way the analytics event is sent once, not twice.
        if(item.getItemId()== android.R.id.home) {
            appUtils.hideKeyboard(this);
            sendFeedbackAnalytics();
            super.onBackPressed();
        }
        // Reached for every item, including home after the back navigation above.
        return super.onOptionsItemSelected(item);
    }

    //method called when hardware back button is pressed.
    @Override
    public void onBackPressed() {
        // Hides the keyboard before leaving and records whether this visit ended with a successful
        // submission.
        appUtils.hideKeyboard(this);
        sendFeedbackAnalytics();
        super.onBackPressed();
    }

    /**
     * Treats only a non-null response whose status equals "Success", ignoring case, as a
     * successful send. A null response, a null status or any other status shows an error line and
     * resets the submitted flag.
     */
    public void handleResponse(ABLoginResponse response) {
        hideProgress();
        if(response != null) {
            if(response.getStatus() != null) {
                if(response.getStatus().equalsIgnoreCase("Success")) {
                    submitted = true;
                    nameEditText.setText("");
                    emailEditText.setText("");
                    mobileEditText.setText("");
                    messageEditText.setText("");
                    // Resets the spinner to its first entry along with the cleared text fields.
                    subjectSpinner.setSelection(0);
                    // Skips the dialog when the activity is already finishing, since a window
                    // cannot be shown for it then.
                    if (!isFinishing()) {
                        dialog = new AlertDialog.Builder(this).create();
                        dialog.setMessage(appUtils.createLightSpannable(getString(R.string.feedback_success_message)));
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendFeedbackAnalytics();
                                dialog.dismiss();
                                // Confirming the dialog logs the analytics with submitted already
                                // true, then closes the screen.
                                finish();
                            }
                        });
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }

                    // Runs right after the dialog is shown, so a signed-in user's name, email and
                    // mobile number are back in the form behind it.
                    if(user!=null){
                        nameEditText.setText(user.getName());
                        emailEditText.setText(user.getEmail());
                        mobileEditText.setText(user.getMobileNumber());
                    }
                }else {
                    errorTextView.setVisibility(View.VISIBLE);
                    // Prefers the server's message, and uses the generic string only when the
                    // message is null.
                    if (response.getMessage() != null) {
                        errorTextView.setText(response.getMessage());
                    } else {
                        errorTextView.setText(getString(R.string.something_went_wrong));
                    }
                    submitted = false;
                }
            }else {
                errorTextView.setVisibility(View.VISIBLE);
                errorTextView.setText(getString(R.string.something_went_wrong));
                submitted = false;
            }
        }else {
            errorTextView.setVisibility(View.VISIBLE);
            errorTextView.setText(getString(R.string.something_went_wrong));
            submitted = false;
        }
    }
    /**
     * Ignores the error text it is given and always shows the generic message, then clears the
     * submitted flag.
     */
    public void handleError(String response) {
        hideProgress();

        errorTextView.setVisibility(View.VISIBLE);
        errorTextView.setText(getString(R.string.something_went_wrong));
        submitted = false;
    }
    /**
     * Sends the same one-entry map twice: once as a tagged event and once as a JSON string built
     * with Gson. Any exception from either call is caught and ignored, so a failure here does not
     * stop the back navigation that calls this method.
     */
    public void sendFeedbackAnalytics(){
        try {
            Map<String, String> eventsMap = new HashMap<>();
            // The value is "YES" only after a successful send during this visit, and "NO" for a
            // plain exit or a failed attempt.
            if(submitted) {
                eventsMap.put("FeedBack Submited", "YES");
            }else{
                eventsMap.put("FeedBack Submited", "NO");
            }
            appUtils.tagEvent("App Feedback", eventsMap);
            Gson gson = new Gson();
            String eventjson = gson.toJson(eventsMap);
            appUtils.logEvent("Localytics", eventjson);
        }catch (Exception e){

        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that is still showing so its window is not leaked when the activity
        // is destroyed, for example when the screen rotates while the success dialog is open.
        if(dialog != null && dialog.isShowing())
            dialog.dismiss();
    }
}
