/*
 * Posts the booking's card details to the payment gateway inside a WebView, then forwards the
 * booking to the confirmation screen. onCreate unpacks the search, service, passenger, fare,
 * request and response objects from the "paymentInfo" bundle, installs a WebViewClient and posts
 * the gateway request as JSON. As the gateway redirects, onPageStarted checks each URL. The
 * success or mobile URL and the ticket-status URL each pack the shared fields into a new bundle,
 * start the confirmation screen and finish this one. Back, from the toolbar icon or the system
 * key, first asks for confirmation and then forwards a bundle marked as left by the user.
 */
package com.zensavel.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABPassengerInfo;
import com.zensavel.mobile.datamodel.ABPaymentGatewayRequest;
import com.zensavel.mobile.datamodel.ABPaymentRequest;
import com.zensavel.mobile.datamodel.ABPaymentResponse;
import com.zensavel.mobile.datamodel.ABSearchData;
import com.zensavel.mobile.datamodel.ABSeatListResponse;
import com.zensavel.mobile.datamodel.ABServiceDetails;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.fragments.ABConfirmationFragment;
import com.zensavel.mobile.utils.AppHelper;
import com.zensavel.mobile.utils.AppUtils;
import com.app.abhibus.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.util.EncodingUtils;

/*This class posts the card details to the payment gateway in a WebView
 * & navigates to the confirmation screen
 */
public class ABPaymentActivity extends BaseActivity {

    WebView webView;
    private Calendar calendar;
    int year = 0;
    User user;

    String fare;
    private Toolbar toolbar;

    int flag = 0;
    private AlertDialog dialog;

    AppHelper appSession;
    public ArrayList<String> passengerNames = new ArrayList<String>();
    /**
     * Replaced by the list from the incoming bundle; onCreate reads the first entry's e-mail, so
     * the list must not be empty.
     */
    public ArrayList<ABPassengerInfo> passengers = new ArrayList<ABPassengerInfo>();
    public ABSeatListResponse seatListResponse;
    private byte[] postData;
    /**
     * Holds the incoming bundle at first; each exit path replaces it with a newly built bundle for
     * the next screen.
     */
    Bundle paymentInfo;
    String seatList;
    ABSearchData searchData;
    ABServiceDetails serviceDetails = new ABServiceDetails();
    private ABPaymentResponse paymentResponse;
    ABPaymentRequest paymentRequest;

    /**
     * Copies the session user only when one is signed in; otherwise user keeps its previous value,
     * which is null on first creation.
     */
    void loadUser() {
        if ((appSession.getUser() != null)) {
            user = appSession.getUser();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_web);
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        invalidateOptionsMenu();
        appSession = AppHelper.getInstance();
        appSession.trackScreen("Payment GateWay Screen");
        setSupportActionBar(toolbar);
        // Everything below assumes this bundle was supplied, because the gateway request built at
        // the end reads paymentRequest, paymentResponse and the first passenger.
        paymentInfo = getIntent().getBundleExtra("paymentInfo");
        if (paymentInfo != null) {
            searchData = (ABSearchData) paymentInfo.getSerializable("Search");
            serviceDetails = (ABServiceDetails) paymentInfo.getSerializable("Service");
            seatList = paymentInfo.getString("SeatList");
            fare = paymentInfo.getString("fare");
            passengers = (ArrayList<ABPassengerInfo>) paymentInfo.getSerializable("PassengerDetailList");
            seatListResponse = (ABSeatListResponse) paymentInfo.getSerializable("ServiceDetails");
            paymentResponse = (ABPaymentResponse) paymentInfo.getSerializable("ABPaymentResponse");
            paymentRequest = (ABPaymentRequest) paymentInfo.getSerializable("ABPaymentRequest");
        }
        webView = (WebView) findViewById(R.id.webView);
        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        ImageView backImageView = (ImageView) findViewById(R.id.backImageView);
        loadUser();
        titleTextView.setTypeface(appSession.getRegularTypeface());
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCloseDialog();
            }
        });
        // JavaScript and DOM storage are enabled for the gateway's pages, and the zero background
        // color makes the WebView transparent until a page paints.
        webView.getSettings().setDomStorageEnabled(true);
        webView.setBackgroundColor(0);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                appSession.logEvent("Payment Activity", url);
                showProgress();
                // The success test needs an exact match, so a success or mobile URL that carries a
                // query string is not treated as success here. On a match, the booking objects and
                // fare are forwarded under the "paymentInfo" extra.
                if (url.equals(AppUtils.successUrl) || url.equals(ABConnectionManager.baseUrl + "/mobile") || url.equals(ABConnectionManager.secureBaseUrl + "/mobile")) {
                    hideProgress();
                    paymentInfo = new Bundle();
                    paymentInfo.putSerializable("PassengerDetailList", passengers);
                    paymentInfo.putSerializable("ABPaymentResponse", paymentResponse);
                    paymentInfo.putSerializable("Search", searchData);
                    paymentInfo.putSerializable("Service", serviceDetails);
                    paymentInfo.putSerializable("ABPaymentRequest", paymentRequest);
                    paymentInfo.putString("fare", fare);

                    Intent intent = new Intent(ABPaymentActivity.this, ABConfirmationFragment.class);
                    intent.putExtra("paymentInfo", paymentInfo);
                    startActivity(intent);
                    // finish removes the payment page from the back stack, so back from the
                    // confirmation screen cannot return to the gateway.
                    finish();
                } else if (url.equals(ABConnectionManager.baseUrl + "/mobile")) {
                    hideProgress();
                } else if (url.contains(ABConnectionManager.secureBaseUrl + "/ticketstatus") || url.contains(ABConnectionManager.baseUrl + "/ticketstatus")) {
                    hideProgress();
                    String cancelID = null;
                    String refID = null;
                    try {
                        Uri uri = Uri.parse(url);
                        cancelID = uri.getQueryParameter("bookingstatus");
                        refID = uri.getQueryParameter("reference");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Unlike the success path, no fare is included and the bundle travels under
                    // "failure_order", so the confirmation screen can tell the two outcomes apart
                    // by extra name.
                    paymentInfo = new Bundle();
                    paymentInfo.putSerializable("reference_ID", refID);
                    paymentInfo.putSerializable("failure_case_id", cancelID);
                    paymentInfo.putSerializable("Search", searchData);
                    paymentInfo.putSerializable("Service", serviceDetails);
                    paymentInfo.putSerializable("PassengerDetailList", passengers);
                    paymentInfo.putSerializable("ABPaymentResponse", paymentResponse);
                    paymentInfo.putSerializable("ABPaymentRequest", paymentRequest);

                    Intent failureIntent = new Intent(ABPaymentActivity.this, ABConfirmationFragment.class);
                    failureIntent.putExtra("failure_order", paymentInfo);
                    startActivity(failureIntent);
                    finish();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the indicator for every finished page, including pages that never matched
                // a result URL.
                hideProgress();
                super.onPageFinished(view, url);
            }
        });
        ABPaymentGatewayRequest gatewayRequest = new ABPaymentGatewayRequest();
        // Only the first passenger's e-mail goes to the gateway; the card fields come from
        // paymentRequest, and the order id and API reference come from paymentResponse.
        gatewayRequest.setEmailID(passengers.get(0).getEmail());
        if (AppHelper.getInstance().getUser() != null) {
            gatewayRequest.setKey(AppHelper.getInstance().getUser().getKey());
        } else {
            gatewayRequest.setKey("");
        }
        gatewayRequest.setCardtype(paymentRequest.getCardtype());
        gatewayRequest.setNumber(paymentRequest.getCardNumber());
        gatewayRequest.setOrder_id(paymentResponse.getOrder_id());
        gatewayRequest.setExpdate(paymentRequest.getExpdate());
        gatewayRequest.setCvv(paymentRequest.getCvv());
        gatewayRequest.setName_on_card(paymentRequest.getNameOnCard());
        gatewayRequest.setRefapi(paymentResponse.getApi());
        gatewayRequest.setPayment_mode(paymentRequest.getPaymentMode());
        gatewayRequest.setImei(appSession.getAndroidId());
        gatewayRequest.setVersion(appSession.getVersion());
        gatewayRequest.setPrd("ANDR");
        gatewayRequest.setParseDeviceToken(appSession.getDeviceToken());
        String json = new Gson().toJson(gatewayRequest);
        // The request holds card details, so only the fact of posting is logged
        Log.d("ABPAYMENT ACTIVITY ", "Posting payment gateway request");
        // EncodingUtils turns the JSON text into bytes using the charset name given as its second
        // argument, and postUrl sends those bytes as the body of a POST to the gateway endpoint.
        postData = EncodingUtils
                .getBytes(json, "BASE64");
        webView.postUrl(ABConnectionManager.secureBaseUrl + "/app/AppPaymentGateway/", postData);
    }

    /**
     * Asks before leaving an unfinished payment, and skips the dialog entirely when the activity
     * is already finishing.
     */
    private void showCloseDialog() {
        if (!isFinishing()) {
            dialog = new AlertDialog.Builder(this).create();
            dialog.setMessage(getString(R.string.payment_close));
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Confirming forwards the same booking objects and fare under "paymentInfo", with
            // failure_case_id set to "back" to mark that the user left the payment.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    paymentInfo = new Bundle();
                    paymentInfo.putSerializable("PassengerDetailList", passengers);
                    paymentInfo.putSerializable("Search", searchData);
                    paymentInfo.putSerializable("Service", serviceDetails);
                    paymentInfo.putSerializable("ABPaymentResponse", paymentResponse);
                    paymentInfo.putSerializable("ABPaymentRequest", paymentRequest);
                    paymentInfo.putSerializable("failure_case_id", "back");
                    paymentInfo.putString("fare", fare);
                    Intent failureIntent = new Intent(ABPaymentActivity.this, ABConfirmationFragment.class);
                    failureIntent.putExtra("paymentInfo", paymentInfo);
                    startActivity(failureIntent);
                    finish();
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        showCloseDialog();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides a progress indicator left showing by a page that had not finished loading when the
        // screen went to the background.
        hideProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the close dialog if it is still visible, so its window does not outlive the
        // destroyed activity.
        if ((dialog != null) && (dialog.isShowing())) {
            dialog.dismiss();
        }
    }
}
