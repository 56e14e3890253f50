/*
 * Posts card details for adding money to the gateway inside a WebView and hands the final payment
 * status back to the screen that started it. onCreate reads the reference and the add-money
 * request from the intent extras and posts them as JSON. When the gateway redirects to a
 * confirmation, payment-status or mobile URL, onPageStarted asks ABConnectionManager for the
 * status, and onSuccess or onFailure receives the answer. A success or fail status is returned
 * through setResult and ends the activity; a connection failure only shows an error dialog.
 * Confirming the close dialog runs the same status query instead of closing at once.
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
import com.zensavel.mobile.datamodel.ABPaymentGatewayRequest;
import com.zensavel.mobile.datamodel.ABPaymentRequestAddMoney;
import com.zensavel.mobile.datamodel.ABPaymentResponse;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;
import com.google.gson.Gson;

import java.util.Calendar;

import org.apache.http.util.EncodingUtils;

/*This class posts the card details for adding money to the payment gateway in a WebView
 * & returns the payment status to the caller
 */
public class ABPaymentActivityAddMoney extends BaseActivity implements ABConnectionManager.PaymentStatusCallback {
    private Calendar calendar;
    int year = 0;
    User user;
    private Toolbar toolbar;
    private AlertDialog dialog;
    AppHelper appSession;
    /**
     * Card fields for the gateway post; required, since onCreate reads them without a null check.
     */
    private ABPaymentRequestAddMoney addMoneyRequest;
    WebView webView;
    /**
     * Reference from the intent; every status query except the payment-status redirect sends this
     * value.
     */
    private String reference;

    /**
     * Sets user only when the session has one; otherwise it stays null.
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
        // Both extras are read straight from getExtras, not from a nested bundle; when they are
        // absent, reference stays null and the card fields cannot be read below.
        Bundle mBundle = getIntent().getExtras();
        if (null != mBundle) {
            reference = mBundle.getString("reference");
            addMoneyRequest = (ABPaymentRequestAddMoney) mBundle.getSerializable("abPaymentRequestAddMoney");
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
                // In the confirmation and mobile branches, the progress shown here stays visible
                // while the status query is pending, until onPageFinished, onSuccess or onFailure
                // hides it.
                showProgress();
                // Branches are checked in order with contains, so a URL matching more than one
                // pattern takes the first. The confirmation redirect queries the status of the
                // reference received in the intent.
                if (url.contains(ABConnectionManager.secureBaseUrl + "/abhicashconfirmation")) {
                    ABPaymentGatewayRequest gatewayRequest = new ABPaymentGatewayRequest();
                    if (AppHelper.getInstance().getUser() != null) {
                        gatewayRequest.setKey(AppHelper.getInstance().getUser().getKey());
                    } else {
                        gatewayRequest.setKey("");
                    }

                    gatewayRequest.setImei(appSession.getAndroidId());
                    gatewayRequest.setVersion(appSession.getVersion());
                    gatewayRequest.setPrd("ANDR");
                    gatewayRequest.setReference(reference);
                    ABConnectionManager.getInstance(ABPaymentActivityAddMoney.this).getPaymentStatus(gatewayRequest, ABPaymentActivityAddMoney.this);
                } else if (url.contains(ABConnectionManager.secureBaseUrl + "/paymentstatus")) {
                    hideProgress();
                    String reference = null;
                    try {
                        Uri uri = Uri.parse(url);
                        reference = uri.getQueryParameter("reference");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ABPaymentGatewayRequest request = new ABPaymentGatewayRequest();
                    if (AppHelper.getInstance().getUser() != null) {
                        request.setKey(AppHelper.getInstance().getUser().getKey());
                    } else {
                        request.setKey("");
                    }
                    request.setImei(appSession.getAndroidId());
                    request.setVersion(appSession.getVersion());
                    request.setPrd("ANDR");
                    request.setReference(reference);
                    ABConnectionManager.getInstance(ABPaymentActivityAddMoney.this).getPaymentStatus(request, ABPaymentActivityAddMoney.this);
                } else if (url.contains(ABConnectionManager.secureBaseUrl + "/mobile") || url.contains(ABConnectionManager.baseUrl + "/mobile")) {
                    ABPaymentGatewayRequest gatewayRequest = new ABPaymentGatewayRequest();
                    if (AppHelper.getInstance().getUser() != null) {
                        gatewayRequest.setKey(AppHelper.getInstance().getUser().getKey());
                    } else {
                        gatewayRequest.setKey("");
                    }

                    gatewayRequest.setImei(appSession.getAndroidId());
                    gatewayRequest.setVersion(appSession.getVersion());
                    gatewayRequest.setPrd("ANDR");
                    gatewayRequest.setReference(reference);
                    ABConnectionManager.getInstance(ABPaymentActivityAddMoney.this).getPaymentStatus(gatewayRequest, ABPaymentActivityAddMoney.this);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Ends the progress for every loaded page, whether or not a status query was
                // started.
                hideProgress();
                super.onPageFinished(view, url);
            }
        });
        // Unlike the booking flow, this request carries no e-mail, order id or API reference; it
        // is identified by the intent's reference, the same value most status queries send.
        ABPaymentGatewayRequest gatewayRequest = new ABPaymentGatewayRequest();

        // Sends an empty key when no user is signed in, so Gson still writes the property into the
        // JSON.
        if (AppHelper.getInstance().getUser() != null) {
            gatewayRequest.setKey(AppHelper.getInstance().getUser().getKey());
        } else {
            gatewayRequest.setKey("");
        }
        gatewayRequest.setCardtype(addMoneyRequest.getCardtype());
        gatewayRequest.setCvv(addMoneyRequest.getCvv());
        gatewayRequest.setExpdate(addMoneyRequest.getExpdate());
        gatewayRequest.setName_on_card(addMoneyRequest.getName_on_card());
        gatewayRequest.setNumber(addMoneyRequest.getNumber());
        gatewayRequest.setPayment_mode(addMoneyRequest.getPayment_mode());
        gatewayRequest.setImei(appSession.getAndroidId());
        gatewayRequest.setVersion(appSession.getVersion());
        gatewayRequest.setPrd("ANDR");
        gatewayRequest.setReference(reference);
        String json = new Gson().toJson(gatewayRequest);
        // The request holds card details, so only the fact of posting is logged
        Log.d("ABPAYMENT ACTIVITY ", "Posting payment gateway request");
        // The JSON text becomes bytes under the charset name given as the second argument and is
        // sent as the POST body to the add-money gateway.
        byte[] data = EncodingUtils
                .getBytes(json, "BASE64");
        webView.postUrl(ABConnectionManager.secureBaseUrl + "/app/abhicashGateway", data);
    }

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

            // Confirming does not finish the activity itself; it asks for the payment status of
            // the reference, and the activity closes only if onSuccess gets a success or fail
            // status.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ABPaymentGatewayRequest gatewayRequest = new ABPaymentGatewayRequest();
                    if (AppHelper.getInstance().getUser() != null) {
                        gatewayRequest.setKey(AppHelper.getInstance().getUser().getKey());
                    } else {
                        gatewayRequest.setKey("");
                    }

                    gatewayRequest.setImei(appSession.getAndroidId());
                    gatewayRequest.setVersion(appSession.getVersion());
                    gatewayRequest.setPrd("ANDR");
                    gatewayRequest.setReference(reference);
                    ABConnectionManager.getInstance(ABPaymentActivityAddMoney.this).getPaymentStatus(gatewayRequest, ABPaymentActivityAddMoney.this);
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key goes through the same confirmation and status query as the toolbar
        // icon.
        showCloseDialog();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides a progress indicator still showing when the screen leaves the foreground.
        hideProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the last dialog if visible, so its window does not outlive the destroyed
        // activity.
        if ((dialog != null) && (dialog.isShowing())) {
            dialog.dismiss();
        }
    }

    @Override
    public void onSuccess(ABPaymentResponse response) {
        hideProgress();
        if (null != response) {
            if ("Success".equalsIgnoreCase(response.getStatus())) {
                Intent intent = new Intent();
                intent.putExtra("Success_message", response.getMessage());
                // On success the amount is added even when null, whereas the fail branch adds it
                // only when present.
                intent.putExtra("amount", response.getAmount());
                setResult(10013, intent);
                finish();
            } else if ("fail".equalsIgnoreCase(response.getStatus())) {
                if (response.getMessage() != null) {
                    Intent intent = new Intent();
                    intent.putExtra("Failure_message", response.getMessage());
                    if (null != response.getAmount()) {
                        intent.putExtra("amount", response.getAmount());
                    }
                    setResult(10013, intent);
                    finish();
                }
            }
        }
    }

    @Override
    public void onFailure(String message) {
        hideProgress();
        showError(message);
    }

    private void showError(String message) {
        if (this != null) {
            // Shares the dialog field with showCloseDialog, so onDestroy dismisses whichever of
            // the two dialogs was created last; the message is styled through the session helper.
            dialog = new AlertDialog.Builder(this).create();
            dialog.setMessage(appSession.createLightSpannable(message));
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }
}
