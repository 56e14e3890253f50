/*
 * A verification screen for changing a mobile number or email address, where the user types in an
 * OTP. onCreate reads the previous step's response, a change type ("M" or "E") and a request key
 * from the intent extras, and sets up the title and layout to match. The Next tap sends the OTP
 * and key through ABConnectionManager, and the replies come back through the callback methods.
 * Those methods dismiss the progress views and then show an alert, open
 * ABVerifyNewMobileNoFragment, or finish with result code 1000. The resend link stays disabled for
 * ten seconds after each countdown starts, and while the screen is resumed an SMS_EVENT local
 * broadcast can fill in the code.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.connection.ABConnectionManager.ChangeEmailOtpCallback;
import com.zensavel.mobile.connection.ABConnectionManager.MobileOtpCallback;
import com.zensavel.mobile.connection.ABConnectionManager.ResendOtpCallback;
import com.zensavel.mobile.datamodel.ABLoginResponse;
import com.zensavel.mobile.datamodel.ABRequest;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;

public class ABVerifyOldMobileNoFragment extends BaseActivity implements ChangeEmailOtpCallback,
		MobileOtpCallback, ResendOtpCallback {

	private TextView resendCodeTextView, titleTextView,progressTextView,errorTextView;
	private Button nextButton;
	private ProgressBar progressBar,ctrlProgressBar;
	private AppHelper appUtils;
	private EditText otpEditText;
	private ABLoginResponse changeResponse;
	private ImageView emailImageView, mobileImageView;
	private AlertDialog alertDialog;
	private LinearLayout progressLayout;

	/**
	 * changeType is "M" or "E", compared ignoring case. It picks the title, the images and which
	 * verify call Next makes. message becomes the title text.
	 */
	private String message,changeType;
	/**
	 * isResendRequested is set true by a resend tap and false by a Next tap. onSuccess4 reads it
	 * to choose between showing an alert and moving on to the next screen.
	 */
	private boolean isResendRequested,resendPending;
	/**
	 * Each resend or Next tap replaces this with a new request, so it holds only the most recent
	 * outgoing request.
	 */
	private ABRequest request;
	/**
	 * Goes up by one for each resend that is actually sent, that is, only when the network is
	 * available.
	 */
	private int requestCount;
	/**
	 * Created on each Next tap. onSuccess4, onSuccess5, onFailure8 and onFailure9 dismiss it,
	 * while onSuccess and onFailure only call hideProgress.
	 */
	private ProgressDialog progressDialog4;
	private boolean finishOnDismiss;
	/**
	 * Read from the "key" extra, attached to every outgoing request and passed on to the next
	 * screen.
	 */
	private String requestKey;

	/**
	 * Gets local broadcasts only between onResume and onPause. An intent without an "OTP" string
	 * extra leaves the field unchanged.
	 */
	final BroadcastReceiver otpReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getExtras();
			String otp = intent.getStringExtra("OTP");
			if (otp != null) {
				otpEditText.setText(otp);
				// The code has been filled in automatically, so the keyboard is hidden.
				appUtils.hideKeyboard(ABVerifyOldMobileNoFragment.this);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_abchange_mobileno);

		appUtils = AppHelper.getInstance();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

		mobileImageView = (ImageView) findViewById(R.id.mobileImageview);
		titleTextView = (TextView) findViewById(R.id.titleTextview);
		resendCodeTextView = (TextView) findViewById(R.id.resendcodeTextview);
		errorTextView = (TextView) findViewById(R.id.errorTextView);
		otpEditText = (EditText) findViewById(R.id.entercodeEditText);
		nextButton = (Button) findViewById(R.id.Next_button);
		emailImageView =(ImageView) findViewById(R.id.emailImageview);
		progressTextView = (TextView) findViewById(R.id.progressTextview);
		progressLayout = (LinearLayout) findViewById(R.id.ProgressLayout);
		ctrlProgressBar = (ProgressBar)findViewById(R.id.ctrlActivityIndicator);
		progressBar = (ProgressBar)findViewById(R.id.ActivityIndicator);
		// MULTIPLY with red tints both indeterminate spinners red.
		ctrlProgressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
		progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

		Bundle bundle = getIntent().getExtras();

		// Without extras, changeType and message stay null, so the default mobile layout is kept
		// and no title message is set.
		if (bundle != null) {
			changeResponse = (ABLoginResponse) bundle.getSerializable("changeMobileResponse");
			message = changeResponse.getMessage();
			changeType = bundle.getString("type");
			requestKey = bundle.getString("key");

			if(changeType != null){
				// "M" keeps the mobile layout. "E" swaps in the email image, shows the progress
				// layout with the email progress text and hides progressBar.
				if(changeType.equalsIgnoreCase("M")){
					getSupportActionBar().setTitle(appUtils.createRegularSpannable("Change mobile number"));
				}else if(changeType.equalsIgnoreCase("E")){
					getSupportActionBar().setTitle(appUtils.createRegularSpannable("Change mail ID"));
					emailImageView.setVisibility(View.VISIBLE);
					mobileImageView.setVisibility(View.GONE);
					progressLayout.setVisibility(View.VISIBLE);
					progressTextView.setText(getString(R.string.progress_email));
					progressBar.setVisibility(View.GONE);
				}
			}
		}

		// The checks run in order. The literal text "otp" (in any case) only re-enables the field,
		// empty text shows otp_validation, and text that fails isValidOtp shows
		// failed_to_verify_otp. Otherwise the error is cleared and the OTP goes on a local
		// request.
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideProgress();
				ABRequest request = new ABRequest();
				if (otpEditText.getText().toString().equalsIgnoreCase("otp")) {
					otpEditText.setEnabled(true);
				} else if (otpEditText.getText().toString()
						.equalsIgnoreCase("")) {
					otpEditText.requestFocus();
					otpEditText.setError(getString(R.string.otp_validation));

				} else if (!(appUtils.isValidOtp(otpEditText.getText()
						.toString()))) {

					otpEditText.requestFocus();
					otpEditText.setError(getString(R.string.failed_to_verify_otp));
				} else {
					otpEditText.setError(null);
					otpEditText.clearFocus();

					request.setOtp(otpEditText.getText().toString());
				}
			}
		});

		if (message != null)
			titleTextView.setText(message);
		// The resend link starts disabled and becomes usable once this ten-second countdown ends.
		startResendCountdown();
		resendPending = false;

		Typeface typeface = AppHelper.getInstance().getLightTypeface();
		otpEditText.setTypeface(typeface);
		titleTextView.setTypeface(typeface);
		resendCodeTextView.setTypeface(typeface);

		otpEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus){
					otpEditText.setError(null);
					if (errorTextView != null){
						errorTextView.setText("");
						errorTextView.setVisibility(View.GONE);
					}
				}

			}
		});


		// Chooses the resend path by whichever of the new mobile number or new email in
		// changeResponse is non-null, checking mobile first. The mobile path sends the old number
		// plus the key, and the email path sends only the key. With no network nothing is sent and
		// no progress is shown, but both flags stay set.
		resendCodeTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isResendRequested = true;
				resendPending = true;
				hideProgress();
				request = new ABRequest();
				if(changeResponse.getNewMobileNo() != null) {
					request.setMobile_no(changeResponse.getOldMobileNo());
					request.setKey(requestKey);
					if (appUtils.isNetworkAvailable()) {
						requestCount++;
						showProgress();
						ABConnectionManager.getInstance(ABVerifyOldMobileNoFragment.this)
								.resendOtp((ABRequest) request,
										(ResendOtpCallback) ABVerifyOldMobileNoFragment.this);
					}
				}else if(changeResponse.getNewEmail() != null){
					request.setKey(requestKey);
					if (appUtils.isNetworkAvailable()) {
						requestCount++;
						showProgress();
						ABConnectionManager.getInstance(ABVerifyOldMobileNoFragment.this)
								.resendOtp((ABRequest) request,
										(ResendOtpCallback) ABVerifyOldMobileNoFragment.this);
					}
				}
			}
		});

		// Clearing isResendRequested makes a successful onSuccess4 reply move on to the new-number
		// screen rather than just showing an alert. After the empty check, the second condition
		// holds for any non-empty text.
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isResendRequested = false;
				if (otpEditText.getText().toString()
						.equalsIgnoreCase("")) {
					otpEditText.requestFocus();
					otpEditText.setError(getString(R.string.otp_validation));

				} else if(otpEditText.getText() != null &&
						otpEditText.getText().toString().length()>0){
					errorTextView.setVisibility(View.GONE);
					request = new ABRequest();
					request.setOtp(otpEditText.getText().toString());

					// A new dialog is made on each tap and kept in the field so that the reply
					// callbacks can dismiss it.
					progressDialog4 = new ProgressDialog(ABVerifyOldMobileNoFragment.this);
					progressDialog4.setMessage("Verifying OTP..");
					progressDialog4.show();
					request.setKey(requestKey);

					if(changeType != null){
						if(changeType.equalsIgnoreCase("M")){
							// "1" marks this OTP as the one sent to the old number, and the new
							// number from the previous step rides along with it.
							request.setIsOldMobileNoOTP("1");
							request.setNewMobileNo(changeResponse.getNewMobileNo());
							ABConnectionManager.getInstance(ABVerifyOldMobileNoFragment.this)
									.verifyUpdateMobileOtp((ABRequest) request,
											(MobileOtpCallback) ABVerifyOldMobileNoFragment.this);
						}else if(changeType.equalsIgnoreCase("E")){
							request.setNewEmail(changeResponse.getNewEmail());
							ABConnectionManager.getInstance(ABVerifyOldMobileNoFragment.this)
									.verifyChangeEmailIdOtp((ABRequest) request,
											(ChangeEmailOtpCallback) ABVerifyOldMobileNoFragment.this);
						}else{
							// For a type other than "M" or "E", nothing is sent and the validation
							// text appears in errorTextView.
							errorTextView.setVisibility(View.VISIBLE);
							errorTextView.setText(getString(R.string.otp_validation));
						}
					}
				}
			}
		});
	}

	/**
	 * Each call starts a new CountDownTimer of 10000 ms with ticks every 1000 ms. The ticks keep
	 * the link disabled and grey, and onFinish re-enables it with the facebook_color text. It is
	 * called from onCreate and after a successful resend in onSuccess. If the link view is null,
	 * nothing happens.
	 */
	public void startResendCountdown() {
		if (resendCodeTextView != null) {
			new CountDownTimer(10000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					resendCodeTextView.setEnabled(false);
					resendCodeTextView.setClickable(false);
					resendCodeTextView.setTextColor(ContextCompat.getColor(ABVerifyOldMobileNoFragment.this,R.color.loginEditTextColor));
				}

				@Override
				public void onFinish() {
					resendCodeTextView.setEnabled(true);
					resendCodeTextView.setClickable(true);
					resendCodeTextView.setTextColor(ContextCompat.getColor(ABVerifyOldMobileNoFragment.this,R.color.facebook_color));
				}
			}.start();
		}
	}

	/**
	 * A status of "Success" (in any case) after a resend shows the server message. After a Next
	 * tap it puts the response under "verifyOldMobileResponse", type "M" and the same key into
	 * ABVerifyNewMobileNoFragment, opens it single-top and finishes this screen. Any other status
	 * shows the message, or something_went_wrong when the message is null.
	 */
	@Override
	public void onSuccess4(ABLoginResponse changeEmailIdResponse) {
		hideProgress();

		if (progressDialog4 != null) {
			if (progressDialog4.isShowing()) {
				progressDialog4.dismiss();
			}
		}
		if (changeEmailIdResponse.getStatus() != null
				&& changeEmailIdResponse.getStatus().equalsIgnoreCase(
				"Success")) {

			if (isResendRequested) {
				showSimpleAlert(changeEmailIdResponse.getMessage() != null ? changeEmailIdResponse.getMessage(): getString(R.string.something_went_wrong));
			} else {

				Intent intent = new Intent(ABVerifyOldMobileNoFragment.this,
						ABVerifyNewMobileNoFragment.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("verifyOldMobileResponse", changeEmailIdResponse);
				bundle.putString("type","M");
				bundle.putString("key",requestKey);
				intent.putExtras(bundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		} else {
			showSimpleAlert(changeEmailIdResponse.getMessage() != null ?
					changeEmailIdResponse.getMessage() :
					getString(R.string.something_went_wrong));
		}
	}

	/**
	 * Clears both progress indicators and shows the given message as it is, in a dialog that only
	 * dismisses.
	 */
	@Override
	public void onFailure8(String message) {
		if (this != null) {
			hideProgress();
		}
		if (progressDialog4 != null) {
			if (progressDialog4.isShowing()) {
				progressDialog4.dismiss();
			}
		}
		showSimpleAlert(message);
	}



	/**
	 * A "Success" status with a message shows a dialog whose OK sets result 1000 and finishes the
	 * screen. Success without a message, or any other status, shows a dialog that only dismisses.
	 */
	@Override
	public void onSuccess5(ABLoginResponse mobileOtpResponse) {
		hideProgress();
		finishOnDismiss = true;
		if (progressDialog4 != null) {
			if (progressDialog4.isShowing()) {
				progressDialog4.dismiss();
			}
		}
		if (mobileOtpResponse.getStatus() != null && mobileOtpResponse.getStatus().equalsIgnoreCase("Success")) {
			if(mobileOtpResponse.getMessage() != null){
				showAlertAndFinish(mobileOtpResponse.getMessage(), finishOnDismiss);
			}else
				showSimpleAlert(getString(R.string.something_went_wrong));

		} else {
			showSimpleAlert(mobileOtpResponse.getMessage() != null ?
					mobileOtpResponse.getMessage() : getString(R.string.something_went_wrong));
		}
	}

	@Override
	public void onFailure9(String message) {
		if (this != null) {
			hideProgress();
		}
		if (progressDialog4 != null) {
			if (progressDialog4.isShowing()) {
				progressDialog4.dismiss();
			}
		}
		showSimpleAlert(message);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so OTP autofill works only while the screen is
		// in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(otpReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(otpReceiver,
				new IntentFilter("SMS_EVENT"));
	}

	/**
	 * Builds a single-button dialog with a light spannable message, with OK on the negative
	 * button. OK dismisses it, and when finishAfter is true it also sets result code 1000 with an
	 * empty intent and finishes. alertDialog keeps only the most recently built dialog.
	 */
	private void showAlert(String title, final boolean finishAfter) {
		if (this != null) {
			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setMessage(appUtils.createLightSpannable(title));
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(R.string.alert_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
											int which) {
							dialog.dismiss();

							if (finishAfter) {
								Intent returnIntent = new Intent();
								setResult(1000 , returnIntent);
								finish();
							}
						}
					});
			alertDialog.show();
		}
	}

	/**
	 * Behaves the same as showAlert. onSuccess5 calls it with finishAfter true, so OK returns
	 * result 1000 to the caller.
	 */
	private void showAlertAndFinish(String title, final boolean finishAfter) {
		if (this != null) {
			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setMessage(appUtils.createLightSpannable(title));
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(R.string.alert_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
											int which) {
							dialog.dismiss();

							if (finishAfter) {
								Intent returnIntent = new Intent();
								setResult(1000 , returnIntent);
								finish();
							}
						}
					});
			alertDialog.show();
		}
	}

	/**
	 * Passes finishAfter as false, so OK only closes the dialog and the screen stays open.
	 */
	private void showSimpleAlert(String message) {
		boolean isFullHeader = false;
		showAlert(message, isFullHeader);
	}

	/**
	 * Handles the reply to a resend. On "Success" it shows the message, clears the field and its
	 * error, and restarts the ten-second lockout of the resend link. On any other status, or a
	 * null response, it shows the message or the fallback text.
	 */
	@Override
	public void onSuccess(ABLoginResponse mobileOtpResponse) {
		hideProgress();
		if (mobileOtpResponse != null) {
			if (mobileOtpResponse.getStatus() != null && mobileOtpResponse.getStatus()
					.equalsIgnoreCase("Success")) {
				showSimpleAlert(mobileOtpResponse.getMessage() != null ?
						mobileOtpResponse.getMessage() :
						getString(R.string.something_went_wrong));
				otpEditText.setText("");
				otpEditText.setError(null);
				startResendCountdown();
			} else {
				showSimpleAlert(mobileOtpResponse.getMessage() != null ?
						mobileOtpResponse.getMessage() :
						getString(R.string.something_went_wrong));
			}
		} else {
			showSimpleAlert(getString(R.string.something_went_wrong));
		}
	}

	@Override
	public void onFailure(String message) {
		hideProgress();
		// A null message is replaced with something_went_wrong before the alert is shown.
		showSimpleAlert(message == null ? getString(R.string.something_went_wrong) : message);
	}
}
