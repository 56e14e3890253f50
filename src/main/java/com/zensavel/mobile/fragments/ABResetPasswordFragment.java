/*
 * Lets a user set a new password for the mobile number and session passed in the launching intent,
 * then handles the server's reply. The reset button checks both fields and sends one shared
 * ABRequest through ABConnectionManager with this activity as the LoginCallback, so replies arrive
 * in onSuccess2 or onFailure3. When a reply says the account still needs OTP verification, the
 * shared request is replaced by a verifyAccount request and an OTP dialog takes over, sending
 * confirm and resend calls with the same callback. A verified success shows a confirmation whose
 * OK button stores the user details, returns result code 1004 and finishes.
 */
package com.zensavel.mobile.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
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
import com.zensavel.mobile.MainActivity;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABLoginResponse;
import com.zensavel.mobile.datamodel.ABRequest;
import com.zensavel.mobile.datamodel.LoadDetails;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;

/**
 * Although named as a fragment, this is an activity extending BaseActivity; it reads "Mobile" and
 * "Session" extras and reports back through setResult, which reaches the caller only when it was
 * started for a result.
 */
public class ABResetPasswordFragment extends BaseActivity implements
		ABConnectionManager.LoginCallback {
	private AppHelper utils;
	/**
	 * Shared by the reset, verify and resend calls: onCreate fills mobile and session, the reset
	 * click adds the passwords, and onSuccess2 and showOtpDialog replace the whole object with the
	 * OTP request, so a reset sent after an OTP prompt uses that replaced object.
	 */
	private ABRequest request;
	private Button resetButton;
	private EditText newPasswordField, confirmPasswordField;
	private TextView errorText;
	/**
	 * Holds the latest alert so onDestroy can dismiss it; showAlert and the success branch of
	 * onSuccess2 each overwrite it.
	 */
	private AlertDialog alertDialog;
	/**
	 * Stays null until the OK button of the success dialog creates it.
	 */
	private User user;
	private Dialog otpDialog;
	/**
	 * Error view inside the OTP dialog; onFailure3 writes here instead of errorText while that
	 * dialog is showing.
	 */
	private TextView otpErrorText;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing dialogs that are still showing keeps them from outliving the activity's
		// window once it is destroyed.
		if (alertDialog != null && alertDialog.isShowing())
			alertDialog.dismiss();

		if (otpDialog != null && otpDialog.isShowing())
			otpDialog.dismiss();
	}

	/**
	 * False means the field is masked; each eye icon click flips its flag and reapplies it through
	 * the matching update method.
	 */
	private boolean newPasswordVisible, confirmPasswordVisible;
	private ImageView newPasswordEyeIcon, confirmPasswordEyeIcon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_resetpassword);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		invalidateOptionsMenu();
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

		newPasswordVisible = false;
		confirmPasswordVisible = false;

		utils = AppHelper.getInstance();
		getSupportActionBar().setTitle(
				utils.createRegularSpannable(getString(R.string.reset_password)));
		request = new ABRequest();

		Bundle extras = getIntent().getExtras();
		// Without extras the request carries no mobile or session, and the reset is still sent
		// once the fields pass the checks.
		if (extras != null) {
			request.setMobile(extras.getString("Mobile"));
			request.setSession_id(extras.getString("Session"));

		}
		resetButton = (Button) findViewById(R.id.resetPasswordButton);
		newPasswordField = (EditText) findViewById(R.id.newPasswordEditText);
		confirmPasswordField = (EditText) findViewById(R.id.confirmPasswordEditText);
		errorText = (TextView) findViewById(R.id.errorTextView);
		newPasswordEyeIcon = (ImageView) findViewById(R.id.eyeIcon_newpassword);
		confirmPasswordEyeIcon = (ImageView) findViewById(R.id.eyeIcon_cfrmpassword);

		resetButton.setTypeface(utils.getRegularTypeface());
		newPasswordField.setTypeface(utils.getPrimaryTypeface());
		confirmPasswordField.setTypeface(utils.getPrimaryTypeface());
		errorText.setVisibility(View.GONE);

		// Applies the starting masked state so each icon and field agree before the first click.
		updateNewPasswordVisibility();
		updateConfirmPasswordVisibility();
		newPasswordEyeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (newPasswordVisible)
					newPasswordVisible = false;
				else
					newPasswordVisible = true;
				updateNewPasswordVisibility();
			}
		});
		confirmPasswordEyeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (confirmPasswordVisible)
					confirmPasswordVisible = false;
				else
					confirmPasswordVisible = true;
				updateConfirmPasswordVisibility();
			}
		});
		confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// The keyboard's Done key on the confirm field runs the same checks and request as
				// tapping the reset button.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					resetButton.performClick();
					handled = true;
				}
				return handled;
			}
		});

		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				utils.hideKeyboard(ABResetPasswordFragment.this);
				errorText.setVisibility(View.GONE);

				// Checks stop at the first failure, in this order: new password empty, new shorter
				// than 4, confirm empty, confirm shorter than 4, then mismatch. For example new
				// "abcd" with confirm "abce" passes the length checks and fails equality; by then
				// the new password is already stored in the request but the confirm value is not.
				if (newPasswordField.getText().toString().isEmpty()) {
					newPasswordField
							.setError(getString(R.string.password_validation));
					newPasswordField.requestFocus();

				} else if (newPasswordField.getText().toString().length() < 4) {
					newPasswordField
							.setError(getString(R.string.password_length_validation));
					newPasswordField.requestFocus();
				} else {
					newPasswordField.setError(null);
					newPasswordField.clearFocus();
					request.setNew_password(newPasswordField.getText()
							.toString());

					if (confirmPasswordField.getText().toString().isEmpty()) {
						confirmPasswordField.requestFocus();
						confirmPasswordField
								.setError(getString(R.string.cfrmpassword_validation));
					} else if (confirmPasswordField.getText().toString()
							.length() < 4) {
						confirmPasswordField
								.setError(getString(R.string.password_length_validation));
						confirmPasswordField.requestFocus();
					} else {

						if (confirmPasswordField
								.getText()
								.toString()
								.equals(newPasswordField.getText().toString())) {

							confirmPasswordField.clearFocus();
							request.setCnf_password(confirmPasswordField
									.getText().toString());
							confirmPasswordField.setError(null);

							try {
								// Progress is shown before the call and hidden again in onSuccess2
								// or onFailure3.
								showProgress();
								ABConnectionManager.getInstance(
										ABResetPasswordFragment.this)
										.resetPassword(
												request,ABResetPasswordFragment.this);
							} catch (Exception e) {
								e.printStackTrace();
							}

						} else {
							confirmPasswordField.requestFocus();
							confirmPasswordField
									.setError(getString(R.string.matchpassword_validation));

						}
					}
				}

			}
		});

	}

	/**
	 * A null transformation shows the new password as plain text and a
	 * PasswordTransformationMethod masks it; if ContextCompat.getDrawable throws, the same image
	 * is loaded through Resources.getDrawable instead.
	 */
	private void updateNewPasswordVisibility() {
		if (newPasswordVisible) {
			try {
				newPasswordEyeIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_eye));
			} catch (Exception e){
				newPasswordEyeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_eye));
			}
			newPasswordField.setTransformationMethod(null);
		} else {
			try {
				newPasswordEyeIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_eyeoff));
			} catch (Exception e){
				newPasswordEyeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_eyeoff));
			}
			newPasswordField.setTransformationMethod(new PasswordTransformationMethod());
		}
	}

	/**
	 * Same logic as updateNewPasswordVisibility, applied to the confirm field, its flag and its
	 * icon.
	 */
	private void updateConfirmPasswordVisibility() {
		if (confirmPasswordVisible) {
			try {
				confirmPasswordEyeIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_eye));
			} catch (Exception e){
				confirmPasswordEyeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_eye));
			}
			confirmPasswordField.setTransformationMethod(null);
		} else {
			try {
				confirmPasswordEyeIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_eyeoff));
			} catch (Exception e){
				confirmPasswordEyeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_eyeoff));
			}
			confirmPasswordField.setTransformationMethod(new PasswordTransformationMethod());
		}
	}

	/**
	 * Does nothing while the activity is finishing, so no dialog is attached to a closing window;
	 * a touch outside does not close the alert, only its OK button or back does.
	 */
	private void showAlert(String message) {
		if (!isFinishing()) {
			alertDialog = new AlertDialog.Builder(ABResetPasswordFragment.this).create();
			alertDialog.setMessage(utils.createLightSpannable(message));
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(R.string.alert_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		}
	}

	/**
	 * Works in two independent steps. First, verified "N" with required "otp" (any case) opens the
	 * OTP dialog. Second, a status other than "Success" or "Y" stops here; with such a status,
	 * verified "Y" shows the success dialog, and any verified value other than Y or N shows the
	 * server message or a default text. So status "Success" with verified "N" shows only the OTP
	 * dialog, and a null status shows nothing beyond the first step.
	 */
	@Override
	public void onSuccess2(final ABLoginResponse response) {
		hideProgress();
		if (response != null) {
			// Account still needs OTP verification
			if (response.getVerified() != null
					&& response.getVerified().equals("N")
					&& response.getRequired() != null
					&& response.getRequired().equalsIgnoreCase("otp")) {
				// A fresh request keeps the reset's session and passwords out of verifyAccount;
				// key and mobile are copied only when present.
				request = new ABRequest();
				if (response.getKey() != null) {
					request.setKey(response.getKey());
				}
				request.setMethod("verifyAccount");
				if (response.getMobile() != null) {
					request.setMobile(response.getMobile());
				}
				// An older OTP dialog is closed first so only one is on screen and otpErrorText
				// belongs to the visible one.
				if (otpDialog != null && otpDialog.isShowing()) {
					otpDialog.dismiss();
				}
				Toast.makeText(ABResetPasswordFragment.this,
						response.getMessage() != null ? response.getMessage()
								: getString(R.string.otp_sent_mobile), Toast.LENGTH_LONG).show();
				showOtpDialog(request);
			}
			if (!(response.getStatus() != null && (response.getStatus()
					.equalsIgnoreCase("Success") || response.getStatus()
                    .equalsIgnoreCase("Y"))))
				;
			else if (response.getVerified() != null
					&& response.getVerified().equalsIgnoreCase("Y")) {
				if (!isFinishing()) {
					alertDialog = new AlertDialog.Builder(ABResetPasswordFragment.this).create();
					alertDialog.setMessage(utils
							.createLightSpannable(getString(R.string.success_change_password)));
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Builds the user from the reply (username goes into the email
									// field), registers it with AppHelper, flags MainActivity to
									// reload, saves both sync records with the current time and
									// status false, and returns the user under "user" with result
									// 1004.
									dialog.dismiss();
									Intent intent = new Intent();
									Bundle bundle = new Bundle();
									if (user == null) {
										user = new User();
									}
									user.setEmail(response.getUsername());
									user.setKey(response.getKey());
									user.setMobileNumber(response.getMobile());
									user.setName(response.getName());
									utils.identifyUser(user);
									bundle.putSerializable("user", user);
									MainActivity.forceReload = true;
									LoadDetails loadDetails = new LoadDetails();
									loadDetails.setSyncDate(utils.getCurrentDayAndTime());
									loadDetails.setSyncStatus(false);
									utils.saveAbhicashLoadDetails(loadDetails);
									utils.saveTripsLoadDetails(loadDetails);
									intent.putExtras(bundle);
									setResult(1004, intent);
									finish();
								}
							});
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.show();
				}
			} else if (response.getStatus() != null && (response.getStatus()
					.equalsIgnoreCase("Success")
                    || response.getStatus().equalsIgnoreCase("Y"))) {
				if (response.getVerified() != null
						&& !response.getVerified().equalsIgnoreCase("Y")
						&& !response.getVerified().equalsIgnoreCase("N")) {
					showAlert(response != null
							&& response.getMessage() != null ? response
							.getMessage() : getString(R.string.unable_changepassword));
				}
			}
		} else {
			showAlert(getString(R.string.unable_changepassword));
		}
	}

	/**
	 * Shows the message, or a default text when it is null, inside the OTP dialog while that
	 * dialog is showing, otherwise under the reset form.
	 */
	@Override
	public void onFailure3(String message) {
		hideProgress();
		TextView target = (otpDialog != null && otpDialog.isShowing() && otpErrorText != null)
				? otpErrorText : errorText;
		target.setText(message != null ? message
				: getString(R.string.unable_changepassword));
		target.setVisibility(View.VISIBLE);
	}

	/**
	 * Makes the given request the shared one, then builds a full-width dialog whose verify and
	 * resend buttons both send that shared request with this activity as the callback.
	 */
	public void showOtpDialog(ABRequest request) {
		if (!isFinishing()) {
			this.request = request;
			otpDialog = new Dialog(ABResetPasswordFragment.this);
			otpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			otpDialog.setCancelable(true);
			otpDialog.setContentView(R.layout.confirm_otp);
			final Typeface typeface = AppHelper.getInstance()
					.getLightTypeface();
			final EditText otpInput = (EditText) otpDialog
					.findViewById(R.id.inputOtp);
			otpErrorText = (TextView) otpDialog
					.findViewById(R.id.errorTextView);
			TextView updatemobileText = (TextView) otpDialog
					.findViewById(R.id.updatemobileTitleText);
			RelativeLayout updateMobileLayout = (RelativeLayout) otpDialog
					.findViewById(R.id.updateMobileLayout);
			ImageView editImageView = (ImageView) otpDialog
					.findViewById(R.id.editImageView);
			TextView resendTextView = (TextView) otpDialog
					.findViewById(R.id.resendTextView);
			otpErrorText.setTypeface(typeface);
			updatemobileText.setTypeface(typeface);
			resendTextView.setTypeface(typeface);
			// With a known mobile, the title shows it after a +91- prefix and the edit icon is
			// hidden; without one, the layout's own text and icon stay.
			if (request.getMobile() != null) {
				updatemobileText.setText(getString(R.string.otp_title1) + " +91-"
						+ this.request.getMobile());
				editImageView.setVisibility(View.GONE);
			}
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			Window window = otpDialog.getWindow();
			layoutParams.copyFrom(window.getAttributes());
			// Stretches the dialog to the full screen width while its height follows its content.
			layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(layoutParams);

			Button btn_verify_otp = (Button) otpDialog
					.findViewById(R.id.btn_verify_otp);
			otpInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Focusing the OTP field clears both the field error and the dialog's error
					// text.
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
					utils.hideKeyboard(ABResetPasswordFragment.this);
					// Resending needs a known mobile and an available network; otherwise the click
					// does nothing. The mobile from the request passed to this method is copied
					// onto the shared request first.
					if (request.getMobile() != null) {
						ABResetPasswordFragment.this.request.setMobile(request
								.getMobile());
						if (utils.isNetworkAvailable()) {
							showProgress();
							ABConnectionManager.getInstance(
									ABResetPasswordFragment.this).resendOtp(
									ABResetPasswordFragment.this.request,ABResetPasswordFragment.this);
						}
					}
				}
			});
			btn_verify_otp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty OTP shows an inline message and sends nothing; otherwise the OTP
					// goes into the request's data field before confirmOtp is called.
					if (otpInput.getText() == null
							|| otpInput.getText().toString().equals("")) {
						otpErrorText.setVisibility(View.VISIBLE);
						otpErrorText.setText("Please enter OTP.");
					} else {
						otpErrorText.setVisibility(View.GONE);
						ABResetPasswordFragment.this.request
								.setData(otpInput.getText().toString());
						utils.hideKeyboard(ABResetPasswordFragment.this);
						showProgress();
						ABConnectionManager.getInstance(ABResetPasswordFragment.this)
								.confirmOtp(ABResetPasswordFragment.this.request,ABResetPasswordFragment.this);
					}
				}
			});
			otpDialog.show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The toolbar's up arrow closes the screen, just as back does.
		if(id==android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
			// Finishes directly without calling the superclass, so back always closes this screen
			// even while a dialog or request is pending.
			finish();

	}
}
