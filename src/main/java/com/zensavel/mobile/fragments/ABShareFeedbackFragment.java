/*
 * Collects a feedback category and free text and submits them through
 * ABConnectionManager.shareFeedback, together with the sender's contact details and, when
 * available, the first ticket's PNR. Contact details come from the user stored in AppHelper when
 * there is one, otherwise from the "name", "mobileNumber" and "email" intent extras. The
 * feedbackInProgress flag blocks repeat submissions from the moment a request is sent until
 * onFailure or an unsuccessful onSuccess clears it. A successful reply and the back key both
 * finish this activity and start MainActivity with CLEAR_TOP and NEW_TASK; back also records an
 * analytics event.
 */
package com.zensavel.mobile.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.MainActivity;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABLoginResponse;
import com.zensavel.mobile.datamodel.ABRequest;
import com.zensavel.mobile.datamodel.GetTicket;
import com.zensavel.mobile.datamodel.GetTicketResponse;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class ABShareFeedbackFragment extends BaseActivity implements
		ABConnectionManager.ShareFeedbackCallback {
	private TextView errorText, titleText;

	private Spinner categorySpinner;
	private Button submitButton;
	private EditText detailsField;

	private String selectedCategory;

	private AppHelper utils;
	private AlertDialog alertDialog;
	private User user;
	/**
	 * onBackPressed records the tracking event only while this is false.
	 */
	private boolean feedbackSent;
	/**
	 * Set just before the request goes out and cleared on every failure path, so extra taps on
	 * submit are ignored while a request is pending.
	 */
	private boolean feedbackInProgress = false;
	private String name, mobileNumber, email;
	/**
	 * Read from the "ticketresponse" extra; only the first ticket's PNR is ever used.
	 */
	private GetTicketResponse ticketResponse;

	/**
	 * Keeps the previous user when AppHelper has none, so user stays null until a stored user
	 * exists.
	 */
	void refreshUser() {
		if (utils.getUser() != null) {
			this.user = utils.getUser();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_sharefeedback);
		utils = AppHelper.getInstance();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		invalidateOptionsMenu();
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
		getSupportActionBar().setTitle(utils.createRegularSpannable("Share your feedback"));
		errorText = (TextView) findViewById(R.id.errorTextView);
		categorySpinner = (Spinner) findViewById(R.id.spinnerView);
		titleText = (TextView) findViewById(R.id.title_textview);
		detailsField = (EditText) findViewById(R.id.sharedetails_edittext);
		submitButton = (Button) findViewById(R.id.Submit_button);

		titleText.setTypeface(utils.getRegularTypeface());
		detailsField.setTypeface(utils.getPrimaryTypeface());
		submitButton.setTypeface(utils.getLightTypeface());

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			name = extras.getString("name");
			mobileNumber = extras.getString("mobileNumber");
			email = extras.getString("email");
			ticketResponse = (GetTicketResponse) extras
					.getSerializable("ticketresponse");
		}
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (feedbackInProgress) {
					return;
				}
				utils.hideKeyboard(ABShareFeedbackFragment.this);
				ABRequest request = new ABRequest();
				// Position 0 counts as no category chosen, so a toast asks for one and nothing is
				// sent.
				if (categorySpinner.getSelectedItemPosition() == 0) {
					Toast.makeText(ABShareFeedbackFragment.this,
							getString(R.string.category_validation),
							Toast.LENGTH_SHORT).show();
				} else {
					selectedCategory = categorySpinner.getSelectedItem()
							.toString();
					// Clears any earlier error on the details field before it is checked again.
					resetFormFocus();
					if (detailsField.getText().toString()
							.equalsIgnoreCase("")) {
						detailsField
								.setError(getString(R.string.sharedetails_validation));
						detailsField.requestFocus();
					} else {
						refreshUser();
						// A stored user takes priority over the intent extras; both branches set
						// the same subject, comments and PNR fields.
						if (user != null) {
							request.setCustomer_name(user.getName());
							request.setEmail_id(user.getEmail());
							request.setMobile_no(user.getMobileNumber());
							// The PNR is attached only when the list is non-empty and its first
							// entry has one; with two tickets, only the first one's PNR is sent.
							if (ticketResponse != null
									&& ticketResponse.getTicketList() != null
									&& ticketResponse.getTicketList().size() > 0
									&& ((GetTicket) ticketResponse.getTicketList().get(0))
											.getPNR() != null) {
								request.setTicket_no(((GetTicket) ticketResponse
										.getTicketList().get(0)).getPNR());
							}
							request.setSubject(selectedCategory);
							request.setComments(detailsField.getText()
									.toString());
						} else {
							request.setCustomer_name(name);
							request.setMobile_no(mobileNumber);
							request.setEmail_id(email);
							if (ticketResponse != null
									&& ticketResponse.getTicketList() != null
									&& ticketResponse.getTicketList().size() > 0
									&& ((GetTicket) ticketResponse.getTicketList().get(0))
											.getPNR() != null) {
								request.setTicket_no(((GetTicket) ticketResponse
										.getTicketList().get(0)).getPNR());
							}
							request.setSubject(selectedCategory);
							request.setComments(detailsField.getText()
									.toString());
						}

						feedbackInProgress = true;
						showProgress();
						ABConnectionManager.getInstance(
								ABShareFeedbackFragment.this).shareFeedback(
								request,ABShareFeedbackFragment.this);
					}
				}
			}
		});
	}

	/**
	 * Removes the details error and focus and hides the keyboard before the details text is
	 * checked.
	 */
	private void resetFormFocus() {
		detailsField.setError(null);
		detailsField.clearFocus();
		utils.hideKeyboard(ABShareFeedbackFragment.this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Tracking runs before the activity finishes, and MainActivity is started afresh with
		// CLEAR_TOP and NEW_TASK, so the user lands on the main screen rather than on whatever
		// screen opened this one.
		if (!feedbackSent) {
			trackShareFeedback();
		}
		finish();
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Only status "Success" (any case) counts as sent. The toast text is a fixed resource shown
	 * only when the reply carries a message. Any other status, a null status or a null reply shows
	 * an error and clears feedbackInProgress so the user can send again.
	 */
	@Override
	public void onSuccess(ABLoginResponse response) {
		hideProgress();
		if (response != null) {
			if (response.getStatus() != null) {
				if (response.getStatus().equalsIgnoreCase("Success")) {
					detailsField.setText("");
					categorySpinner.setSelection(0);
					if (response.getMessage() != null)
						Toast.makeText(ABShareFeedbackFragment.this,
								getString(R.string.feedback_success_message),
								Toast.LENGTH_SHORT).show();
					finish();
					Intent intent = new Intent(ABShareFeedbackFragment.this,
							MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else {
					errorText.setVisibility(View.VISIBLE);
					if (response.getMessage() != null)
						errorText.setText(response.getMessage());
					else
						errorText.setText(getString(R.string.something_went_wrong));
					feedbackInProgress = false;
				}
			} else {
				errorText.setVisibility(View.VISIBLE);
				errorText.setText(getString(R.string.something_went_wrong));
				feedbackInProgress = false;
			}
		} else {
			errorText.setVisibility(View.VISIBLE);
			errorText.setText(getString(R.string.something_went_wrong));
			feedbackInProgress = false;
		}
	}

	@Override
	public void onFailure(String message) {
		hideProgress();
		errorText.setVisibility(View.VISIBLE);
		errorText.setText(getString(R.string.something_went_wrong));
		feedbackInProgress = false;
	}

	/**
	 * Records "YES" when a request is pending at the moment back is pressed and "NO" otherwise,
	 * passing the map to tagEvent and its JSON form to logEvent; any exception is ignored, so
	 * leaving the screen continues.
	 */
	public void trackShareFeedback() {
		try {
			Map<String, String> eventDetails = new HashMap<String, String>();

			if (feedbackInProgress) {
				eventDetails.put("Share FeedBack", "YES");
			} else {
				eventDetails.put("Share FeedBack", "NO");

			}
			utils.tagEvent("App Feedback", eventDetails);
			Gson gson = new Gson();
			String attributes = gson.toJson(eventDetails);
			utils.logEvent("Localytics", attributes);
		} catch (Exception exception) {

		}
	}

	@Override
	protected void onDestroy() {
		// Dismisses a still-showing alert so it does not outlive the destroyed activity.
		super.onDestroy();
		if (alertDialog != null && alertDialog.isShowing())
			alertDialog.dismiss();
	}
}
