/*
 * Ticket-cancellation screen: the user enters a ticket number and a ten-digit mobile number, which
 * are validated in order. The valid pair, plus the logged-in user's key if there is one, goes in
 * an ABRequest to ABConnectionManager.cancelTicket with this activity as callback. A success
 * status opens ABTripDetailViewFragment for request code 1001 with the response and inputs, and
 * other outcomes show an alert. When that detail screen returns a searchInfo bundle flagged
 * is_cancelled, its ABSearchData is forwarded to this screen's caller with result code 102 and
 * this screen finishes. showProgress before the call is paired with hideProgress in both
 * callbacks.
 */
package com.zensavel.mobile.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABRequest;
import com.zensavel.mobile.datamodel.ABSearchData;
import com.zensavel.mobile.datamodel.CancelTicketResponse;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;

import java.util.Calendar;

@SuppressWarnings("deprecation")
public class ABCancelTicketFragment extends BaseActivity implements
        ABConnectionManager.CancelTicketCallback {

    /**
     * Sent to the detail screen as the TAG extra.
     */
    private static String TAG = "ABCancelTicketFragment";
    private Calendar calendar;
    private AppHelper appUtils;
    private User user;
    private EditText ticketInput;
    private EditText mobileInput;
    /**
     * Rebuilt on each valid submit, so the instance created in onCreate is replaced before any
     * use.
     */
    private ABRequest request;
    /**
     * Holds the most recently built alert so its button and onDestroy can dismiss it.
     */
    private AlertDialog alertDialog;

    // -------------------------
    // --LifeCycle Events
    // -------------------------
    @Override
    protected void onDestroy() {

        super.onDestroy();
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed here.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

    }

    private void loadUser() {
        // user stays null when no one is logged in, and the request then goes out without a key.
        if (appUtils.getUser() != null) {
            user = appUtils.getUser();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Hiding keyboard
            appUtils.hideKeyboard(this);
            // After hiding the keyboard itself, this calls super.onBackPressed directly and skips
            // this class's override.
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        appUtils.hideKeyboard(this);
        super.onBackPressed();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_abcancel_ticket);
        calendar = Calendar.getInstance();
        request = new ABRequest();
        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        invalidateOptionsMenu();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        toolbar.setTitleTextColor(ContextCompat.getColor(this,
                R.color.white));
        // appUtils must be set before loadUser and the typeface calls below, which all use it.
        appUtils = AppHelper.getInstance();
        appUtils.trackScreen("Cancel Ticket");
        // Custom action bar
        getSupportActionBar().setTitle(
                appUtils.createRegularSpannable(getString(R.string.cancelTicket)));
        loadUser();
        // Setting up fonts
        TextView cancelTicketTextView = (TextView) findViewById(R.id.cancelTicketTextView);
        TextView notificationTextView = (TextView) findViewById(R.id.notificationTextView);
        ticketInput = (EditText) findViewById(R.id.abhibusTicketEditText);
        mobileInput = (EditText) findViewById(R.id.cancelMobileEditText);
        Button getTicketButton = (Button) findViewById(R.id.retrieveTicketButton);
        cancelTicketTextView.setTypeface(appUtils.getRegularTypeface());
        notificationTextView.setTypeface(appUtils.getLightTypeface());
        ticketInput.setTypeface(appUtils.getPrimaryTypeface());
        mobileInput.setTypeface(appUtils.getPrimaryTypeface());
        ticketInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Clears the validation error as soon as the field has any text, so it does not
                // linger once the user starts typing.
                if (s.length() > 0) {
                    ticketInput.setError(null);
                }
            }

        });
        // Mobile filter
        mobileInput.setFilters(new InputFilter[]{new InputFilter() {
            // Rejects each insertion whole unless it is all digits: typing or pasting 98765 is
            // kept, while 98a or 98 76 is dropped entirely. Deletions pass an empty source, and
            // returning an empty string for them still deletes. The length filter after it caps
            // the field at ten characters.
            public CharSequence filter(CharSequence src, int start, int end,
                                       Spanned dst, int dstart, int dend) {
                if (src != null && src.length() > 0) {
                    if (!Character.isLetterOrDigit(src.charAt(0))) {
                        return "";
                    }
                    if (src.equals("")) {
                        return src;
                    }
                    if (src.toString().matches("[0-9]+")) {
                        return src;
                    } // for numbers
                }
                return "";
            }
        }, new InputFilter.LengthFilter(10) });

        getTicketButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure: empty ticket, empty mobile,
                // length other than ten, then a first digit other than 7, 8 or 9.
                appUtils.hideKeyboard(ABCancelTicketFragment.this);
                if (ticketInput.getText().toString().equalsIgnoreCase("")) {
                    ticketInput
                            .setError(getString(R.string.ticket_validation));
                    ticketInput.requestFocus();
                } else {
                    ticketInput.setError(null);
                    ticketInput.clearFocus();
                    if (mobileInput.getText().toString()
                            .equalsIgnoreCase("")) {
                        mobileInput
                                .setError(getString(R.string.enter_mobile_validation));
                        mobileInput.requestFocus();
                    } else {
                        if (mobileInput.getText().length() == 10) {
                            if (mobileInput.getText().toString()

                                    .startsWith("7")
                                    || mobileInput.getText().toString()
                                    .startsWith("8")
                                    || mobileInput.getText().toString()
                                    .startsWith("9")) {
                                mobileInput.setError(null);
                                mobileInput.clearFocus();
                                // A new request is built per submit, so values from an earlier
                                // attempt do not carry over.
                                request = new ABRequest();
                                request.setPhonenum(mobileInput.getText()

                                        .toString());
                                request.setTicket_num(ticketInput.getText()
                                        .toString());
                                if (user != null) {
                                    request.setKey(user.getKey());
                                }
                                // Without a connection only an alert is shown, and no progress
                                // indicator is started.
                                if (appUtils.isNetworkAvailable()) {
                                    showProgress();
                                    ABConnectionManager
                                            .getInstance(
                                                    ABCancelTicketFragment.this)
                                            .cancelTicket(request,
                                                    ABCancelTicketFragment.this);
                                } else {
                                    showAlert(getString(R.string.no_internet_connection));
                                }
                            } else {
                                mobileInput
                                        .setError(getString(R.string.validmobile_validation));
                                mobileInput.requestFocus();
                            }
                        } else {
                            mobileInput
                                    .setError(getString(R.string.validmobile_validation));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1001 is handled and the result code is not checked; the decision rests
        // on the is_cancelled flag inside the searchInfo bundle, and when it is false this screen
        // stays open.
        switch (requestCode) {
            case 1001:
                if (data != null && data.getExtras() != null) {
                    Bundle info = data.getBundleExtra("searchInfo");
                    if (info != null) {
                        ABSearchData objSearch = (ABSearchData) info
                                .getSerializable("Search");

                        boolean isCancelled = info
                                .getBoolean("is_cancelled");
                        if (isCancelled) {
                            Intent intent = new Intent();
                            // ABSearchData is passed back as a Serializable extra under the same
                            // Search key.
                            intent.putExtra("Search", objSearch);
                            setResult(102, intent);
                            finish();
                        }
                    }
                }

                break;

        }
    }

    /*
     * Function to show AlertDialog {@param} message- Text to be shown in the
     * dialog @return - void open a dialog with passed string message
     */
    private void showAlert(String message) {
        // Skips the dialog while the activity is finishing, since showing a dialog on a closing
        // window can fail.
        if (!isFinishing()) {
            alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage(message);
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                    getString(R.string.alert_ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });
            // Only the OK button or back can close the alert.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }

    }

    @Override
    public void onSuccess(CancelTicketResponse response) {
        hideProgress();
        // Success is matched case-insensitively, and a null response or status falls to the alert
        // branch.
        if (response != null && response.getStatus() != null
                && response.getStatus().equalsIgnoreCase("Success")) {
            Intent pickup = new Intent(ABCancelTicketFragment.this,
                    ABTripDetailViewFragment.class);
            pickup.putExtra("TAG", TAG);
            pickup.putExtra("cancelTicketResponse", response);
            // The inputs are read when the response arrives, so they reflect the fields' text at
            // that moment.
            pickup.putExtra("mobileNum", mobileInput.getText().toString());
            pickup.putExtra("ticketNum", ticketInput.getText().toString());
            pickup.putExtra("Origin", "From Cancel");
            // Starting new Activity
            startActivityForResult(pickup, 1001);
        } else {
            // Shows the server's message when present, otherwise the generic error text.
            String message = response != null&& response.getMessage()!=null ? response
                    .getMessage() : getString(R.string.something_went_wrong);
            showAlert(message);
        }
    }

    @Override
    public void onFailure7(String message) {
        // The passed message is not shown; the generic error text is used instead.
        hideProgress();
        showAlert(getString(R.string.something_went_wrong));
    }

}
