/*
 * Runs the screen where the user confirms a new mobile number by typing a one-time code. It reads
 * the previous step's response and a key from the launching intent, then sends the code, key and
 * new number through the shared connection manager; replies come back through the callback methods
 * near the end. A resend link stays locked by a ten-second countdown at start and after each
 * successful resend. While the screen is resumed, a local broadcast receiver fills the code field
 * from "SMS_EVENT" broadcasts. After a successful verification, pressing OK stores the
 * "doUpdateProfile" preference and closes the screen.
 */
package com.zensavel.mobile.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zensavel.mobile.AbhiBus;
import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABLoginResponse;
import com.zensavel.mobile.datamodel.ABRequest;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;

public class ABVerifyNewMobileNoFragment extends BaseActivity implements
		ABConnectionManager.MobileOtpCallback, ABConnectionManager.ResendOtpCallback {
	private ImageView mobileImageView;
	private TextView titleTextView;
	private TextView resendCodeTextView;
	private TextView errorTextView, updateMobileTitleText;
	private EditText codeEditText;
	private Button nextButton;
	/**
	 * Response from the earlier step, read from the "verifyOldMobileResponse" extra; it supplies
	 * the new number sent in every request and the title message.
	 */
	private ABLoginResponse verifyResponse;
	private ABRequest request;
	/**
	 * Key from the intent extras, sent back with every verify and resend request.
	 */
	private String key;
	private AppHelper utils;
	private AlertDialog alertDialog;
	/**
	 * Created on each valid Next click and dismissed by onSuccess4, onFailure8 or the offline
	 * branch.
	 */
	private ProgressDialog progressDialog3;
	private String message;
	private boolean successFlag;
	private boolean resendClicked;
	/**
	 * Incremented once for each resend request actually sent, which happens only when the network
	 * is available.
	 */
	private int retryCount;
	private boolean resendPending;
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_abchange_mobileno_new);
		utils = AppHelper.getInstance();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
		getSupportActionBar().setTitle(utils.createRegularSpannable("Change mobile number"));

		mobileImageView = (ImageView) findViewById(R.id.mobileImageview);
		titleTextView = (TextView) findViewById(R.id.titleTextview);
		resendCodeTextView = (TextView) findViewById(R.id.resendcodeTextview);
		errorTextView = (TextView) findViewById(R.id.errorTextView);
		codeEditText = (EditText) findViewById(R.id.entercodeEditText);
		nextButton = (Button) findViewById(R.id.Next_button);
		updateMobileTitleText = (TextView) findViewById(R.id.updatemobileTitleText);
		progressBar = (ProgressBar) findViewById(R.id.ctrlActivityIndicator);
		// MULTIPLY combines red with the spinner drawable's own colours, so transparent parts stay
		// transparent.
		progressBar.getIndeterminateDrawable().setColorFilter(Color.RED,
				android.graphics.PorterDuff.Mode.MULTIPLY);

		Bundle extras = getIntent().getExtras();
		// If the extras or the serialized response are missing, the exception is caught and
		// message and key stay null; Next then shows the validation error and resend does nothing.
		try {
			verifyResponse = ((ABLoginResponse) (extras
					.getSerializable("verifyOldMobileResponse")));
			message = verifyResponse.getMessage();
			extras.getString("type");
			key = extras.getString("key");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Keeps the layout's default title when the server sent no message.
		if (message != null) {
			titleTextView.setText(message);
		}
		// Locks the resend link for the first ten seconds so a code cannot be re-requested
		// immediately.
		startResendCountdown();
		resendPending = false;

		Typeface typeFace = AppHelper.getInstance().getLightTypeface();
		codeEditText.setTypeface(typeFace);
		titleTextView.setTypeface(typeFace);
		resendCodeTextView.setTypeface(typeFace);

		// Focusing the field clears any earlier validation or network error so stale text does not
		// linger while the user types.
		codeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					codeEditText.setError(null);
					if (errorTextView != null) {
						errorTextView.setText("");
						errorTextView.setVisibility(View.GONE);
					}
				}

			}
		});

		resendCodeTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resendClicked = true;
				resendPending = true;

				// Clears any progress left from an earlier call before a new request starts.
				hideProgress();
				request = new ABRequest();
				// Without a new number, or with no network, the click sends nothing and shows no
				// message.
				if (verifyResponse != null && verifyResponse.getNewMobileNo() != null) {
					request.setKey(key);
					request.setIsOldMobileNoOTP("0");
					request.setNewMobileNo(verifyResponse.getNewMobileNo());

					if (utils.isNetworkAvailable()) {
						retryCount++;
						showProgress();
						ABConnectionManager
								.getInstance(ABVerifyNewMobileNoFragment.this)
								.resendOtp(request,
										ABVerifyNewMobileNoFragment.this);
					}
				}
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// All four values are required; for example an empty field or a null key falls to
				// the otp_validation message instead of a request.
				if (codeEditText.getText() != null
						&& codeEditText.getText().toString().length() > 0
						&& key != null && verifyResponse != null
						&& verifyResponse.getNewMobileNo() != null) {
					errorTextView.setVisibility(View.GONE);
					request = new ABRequest();
					request.setOtp(codeEditText.getText().toString());

					// The dialog is shown before the network check, so the offline branch below
					// has to dismiss it itself.
					progressDialog3 = new ProgressDialog(
							ABVerifyNewMobileNoFragment.this);
					progressDialog3.setMessage("Verifying your new mobile number");
					progressDialog3.show();
					// Same "0" flag, key and new number as the resend request, with the typed code
					// added.
					request.setIsOldMobileNoOTP("0");

					request.setKey(key);
					request.setNewMobileNo(verifyResponse.getNewMobileNo());

					if (utils.isNetworkAvailable()) {
						ABConnectionManager.getInstance(
								ABVerifyNewMobileNoFragment.this)
								.verifyUpdateMobileOtp(request,
										ABVerifyNewMobileNoFragment.this);
					} else {
						progressDialog3.dismiss();
						errorTextView.setVisibility(View.VISIBLE);
						errorTextView.setText(getString(R.string.no_internet_connection));
					}
				} else {
					errorTextView.setVisibility(View.VISIBLE);
					errorTextView.setText(getString(R.string.otp_validation));
				}
			}
		});

	}

	/**
	 * Disables the resend link for ten seconds, then enables it again.
	 */
	public void startResendCountdown() {
		if (null != resendCodeTextView) {
			// 10000 ms total with 1000 ms ticks; each tick reapplies the disabled grey state, and
			// onFinish restores the clickable colour. Each call starts a separate timer.
			new CountDownTimer(10000, 1000) {
				public void onTick(long millisUntilFinished) {
					resendCodeTextView.setEnabled(false);
					resendCodeTextView.setClickable(false);
					resendCodeTextView.setTextColor(ContextCompat.getColor(
							ABVerifyNewMobileNoFragment.this,
							R.color.loginEditTextColor));

				}

				public void onFinish() {
					resendCodeTextView.setEnabled(true);
					resendCodeTextView.setClickable(true);
					resendCodeTextView.setTextColor(ContextCompat.getColor(
							ABVerifyNewMobileNoFragment.this,
							R.color.facebook_color));

				}

			}.start();

		}
	}

	@Override
	public void onSuccess4(ABLoginResponse verifyNewMobileResponse) {
		hideProgress();
		if (progressDialog3 != null && progressDialog3.isShowing()) {
			progressDialog3.dismiss();
		}
		// Status is compared case-insensitively with "Success"; a success with no message still
		// shows the generic error text.
		if ((verifyNewMobileResponse.getStatus()) != null && ((verifyNewMobileResponse.getStatus()).equalsIgnoreCase("Success"))) {
			if (verifyNewMobileResponse.getMessage() != null) {
				showSuccessDialog((verifyNewMobileResponse.getMessage()), successFlag);
			} else {
				showErrorDialog(getString(R.string.something_went_wrong));
			}
		} else {
			// Any other status shows the server's message, or the generic text when the message is
			// null.
			showErrorDialog(verifyNewMobileResponse.getMessage() != null ? (verifyNewMobileResponse.getMessage()) 
					: getString(R.string.something_went_wrong));
		}
	}

	@Override
	public void onFailure8(String error) {
		if (this != null) {
			hideProgress();
		}
		if (progressDialog3 != null && progressDialog3.isShowing()) {
			progressDialog3.dismiss();
		}

		// The error string is handed to the dialog unchanged.
		showErrorDialog(error);

	}

	
	/**
	 * The OK handler is the only path in this screen that finishes the activity after
	 * verification.
	 */
	private void showSuccessDialog(String message, boolean status) {
		if (this != null) {
			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setMessage(utils.createLightSpannable(message));
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(R.string.alert_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
							// The flag is written with apply, which saves asynchronously, just
							// before finish closes the screen.
							PreferenceManager
							.getDefaultSharedPreferences(AbhiBus.getInstance())
							.edit().putBoolean("doUpdateProfile", true).apply();
							finish();
						}
					});
			alertDialog.show();
		}
	}
	/**
	 * The error dialog only dismisses itself, leaving the screen open so the user can correct the
	 * code or retry.
	 */
	private void showErrorDialog(String message) {
		if (this != null) {
			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setMessage(utils.createLightSpannable(message));
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(R.string.alert_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			alertDialog.show();
		}
	}

	/**
	 * Puts the "OTP" extra into the code field and hides the keyboard; broadcasts without that
	 * extra are ignored.
	 */
	final BroadcastReceiver otpReceiver = new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	            intent.getExtras();
	            String smsMessage = intent.getStringExtra("OTP");
	            if (smsMessage != null) {
	                codeEditText.setText(smsMessage);
					utils.hideKeyboard(ABVerifyNewMobileNoFragment.this);
	            }
	    }
	};
	/**
	 * Unregistering here pairs with the registration in onResume, so codes are received only while
	 * the screen is in the foreground.
	 */
	@Override
	public void onPause() {
	    super.onPause();
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(otpReceiver);
	}
	@Override
	public void onResume() {
	    super.onResume();
	    LocalBroadcastManager.getInstance(this).registerReceiver(otpReceiver, new IntentFilter("SMS_EVENT"));
	}
	@Override
	public void onSuccess(ABLoginResponse verifyOldMobileResponse) {
		hideProgress();
		if (verifyOldMobileResponse != null) {
			// On success the server message is shown, the field and its error are cleared for the
			// new code, and the resend lock restarts.
			if ((verifyOldMobileResponse.getStatus()) != null && ((verifyOldMobileResponse.getStatus()).equalsIgnoreCase("Success"))) {
				showErrorDialog(verifyOldMobileResponse.getMessage() != null ? verifyOldMobileResponse.getMessage() : getString(R.string.something_went_wrong));
				codeEditText.setText("");
				codeEditText.setError(null);
				startResendCountdown();
			} else {
				showErrorDialog(verifyOldMobileResponse.getMessage() != null ? verifyOldMobileResponse.getMessage() : getString(R.string.something_went_wrong));
			}
		} else {
			showErrorDialog(getString(R.string.something_went_wrong));
		}
	
	}

	@Override
	public void onFailure(String error) {
		hideProgress();
		// A null error is replaced by the generic text before the dialog is built.
		if(error==null){
			error=getString(R.string.something_went_wrong);
		}
		showErrorDialog(error);

	
	}
}
