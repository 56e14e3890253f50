/*
 * Lists stored notifications that have not yet expired, deleting expired ones from storage as it
 * goes, and shows a message with a tappable link to offers when none remain. onCreate builds
 * today's date as text, finds the views and calls loadNotifications, which compares each record's
 * expiry date with today and fills the adapter. Leaving by back or the up arrow first reports
 * whether offerViewed was set, sending it as an analytics event and logging it as JSON.
 */
package com.zensavel.mobile.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.adapters.NotificationAdapter;
import com.zensavel.mobile.datamodel.ABNotification;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ABNotificationListFragment extends BaseActivity {
	/**
	 * Starts false in onCreate; its value on leaving decides the YES or NO sent by
	 * sendOfferViewedAnalytics.
	 */
	public boolean offerViewed;
	TextView emptyView;
	String todayText, expiryDate;
	private int year, month, day;
	private Calendar calendar;
	private NotificationAdapter adapter;
	private ArrayList<ABNotification> notifications;
	private ListView listView;
	private AppHelper appUtils;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_abnotification_list);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		invalidateOptionsMenu();
		setSupportActionBar(toolbar);
		appUtils = AppHelper.getInstance();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
		this.getSupportActionBar().setTitle("Notifications");
		this.getSupportActionBar().setTitle(
				appUtils.createRegularSpannable("Notifications"));

		calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DATE);
		// Calendar.MONTH is zero-based, hence the +1; day and month are not zero-padded, which the
		// dd-MM-yyyy parser in loadNotifications still accepts.
		todayText = day + "-" + (month + 1) + "-" + year;

		listView = (ListView) findViewById(R.id.notificationsListView);
		emptyView = (TextView) findViewById(R.id.errorTextView);
		emptyView.setTypeface(appUtils.getLightTypeface());
		offerViewed = false;
		loadNotifications();

	}

	/**
	 * Rebuilds the list from storage on each call, so calling it again also purges records that
	 * expired since the last call.
	 */
	public void loadNotifications() {
		notifications = new ArrayList<ABNotification>();
		ABNotification abNotification = new ABNotification();
		ArrayList<ABNotification> list = (ArrayList<ABNotification>) ABNotification
				.listAll(ABNotification.class);
		SimpleDateFormat presentFormat = new SimpleDateFormat("dd-MM-yyyy",
				Locale.US);
		Date todayDate;
		SimpleDateFormat expFormat = new SimpleDateFormat("yyyy-MM-dd",
				Locale.US);
		try {
			// Round-tripping through the two formats leaves expiryDate as today's date in
			// yyyy-MM-dd form, the form stored expiry dates are parsed with, with the time of day
			// dropped.
			calendar.setTime(presentFormat.parse(todayText));
			todayDate = expFormat.parse(expFormat.format(calendar.getTime()));
			expiryDate = expFormat.format(calendar.getTime());
		} catch (Exception e2) {
			e2.printStackTrace();
		}

		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				abNotification = list.get(i);
				if (abNotification != null) {
					Date today, expDate;
					try {
						// today here is midnight of the current day, so a record expiring today is
						// kept and only dates strictly before today are deleted.
						today = expFormat.parse(expiryDate);
						expDate = null;
						// A record with no expiry date is neither shown nor deleted.
						if (abNotification.getExpDate() != null)
							expDate = expFormat.parse(abNotification
									.getExpDate());
						if (expDate != null) {

							if (today.after(expDate)
									&& !expDate.equals(today))
								abNotification.delete();
							else
								notifications.add(abNotification);
						}
					} catch (Exception e) {
						// A record whose date fails to parse switches the screen to the error
						// message, but the loop continues with the remaining records.
						e.printStackTrace();
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
						emptyView
								.setText(getString(R.string.something_went_wrong));
					}

				}
			}
		} else {
			// This branch handles an empty store; the same empty-state setup runs again below
			// whenever no record was kept.
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			SpannableString spannableString = new SpannableString(
					getString(R.string.no_notifications));
			// Tapping the link opens the offers URI through ACTION_VIEW, so it reaches whatever
			// activity handles that URI; updateDrawState suppresses the underline.
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View view) {
					Intent offersIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("abhibus://offers"));
					startActivity(offersIntent);
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setUnderlineText(false);
				}

			};

			// setSpan throws IndexOutOfBoundsException if the message is shorter than the span's
			// end index.
			spannableString.setSpan(clickableSpan, 74, 91,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			emptyView.setText(spannableString);
			emptyView.setMovementMethod(LinkMovementMethod.getInstance());
		}

		// The adapter starts empty and receives the kept records through setNotifications.
		adapter = new NotificationAdapter(this, this,
				R.layout.row_notificationlist,
				new ArrayList<ABNotification>());
		listView.setAdapter(adapter);

		adapter.setNotifications(notifications);
		try {
			if (notifications.size() > 0) {
				listView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			} else {
				// Reached when every record expired, lacked a date or failed to parse, so any
				// error text set in the loop is replaced by the no-notifications message.
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				SpannableString spannableString = new SpannableString(
						getString(R.string.no_notifications));
				// These events record the message's raw, trimmed and spanned lengths, the values
				// the span bounds depend on.
				appUtils.logEvent("Notifications",
						String.valueOf(getString(R.string.no_notifications)
								.length()));
				appUtils.logEvent("Notifications Trim",
						String.valueOf(getString(R.string.no_notifications)
								.trim().length()));
				appUtils.logEvent("Notifications Spann",
						String.valueOf(spannableString.length()));

				ClickableSpan clickableSpan = new ClickableSpan() {
					@Override
					public void onClick(View view) {
						Intent offersIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("abhibus://offers"));
						startActivity(offersIntent);
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setUnderlineText(false);
					}

				};

				spannableString.setSpan(clickableSpan, 74, 91,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				emptyView.setText(spannableString);
				emptyView.setMovementMethod(LinkMovementMethod.getInstance());
			}
			adapter.notifyDataSetChanged();

		} catch (Exception e1) {
			e1.printStackTrace();
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			emptyView.setText(getString(R.string.something_went_wrong));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case android.R.id.home: {
				sendOfferViewedAnalytics();
				super.onBackPressed();
			}
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onBackPressed() {
		sendOfferViewedAnalytics();
		super.onBackPressed();
	}

	/**
	 * Sends the flag twice: as a tagged Notifications event and as the same map serialized to JSON
	 * through logEvent.
	 */
	private void sendOfferViewedAnalytics() {
		Map<String, String> localyticsMap = new HashMap<>();
		if (offerViewed) {
			localyticsMap.put("Offer Viewed", "YES");
		} else {
			localyticsMap.put("Offer Viewed", "NO");
		}
		appUtils.tagEvent("Notifications", localyticsMap);
		Gson gson = new Gson();
		String localyticsMapString = gson.toJson(localyticsMap);
		appUtils.logEvent("Localytics", localyticsMapString);
	}

}
