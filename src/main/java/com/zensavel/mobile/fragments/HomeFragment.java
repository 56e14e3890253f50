/*
 * Drives the bus search home screen, where the user picks a source city, a destination city and a
 * journey date, can swap the two cities, and then starts a search that opens the results screen
 * with the chosen route. Every date, from arguments, the city picker or applyDateSelection, goes
 * through setJourneyDate, which keeps the three date boxes, the helper's date and the journeyDate
 * field in step. The validators and performSearch share the isValid and errorMessage fields, so a
 * check chain must run just before performSearch reads them. Alongside the form,
 * refreshNotifications prunes expired stored notifications, picks one to feature, and rebuilds an
 * image strip from it and from offers fetched from the server; tapping an image opens an offer
 * popup. initJourneyDate fills the calendar and today's date text that refreshNotifications later
 * reads to find expired entries.
 */
package com.zensavel.mobile.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensavel.mobile.ABSearchBusActivity;
import com.zensavel.mobile.MainActivity;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABNotification;
import com.zensavel.mobile.datamodel.ABOfferResponse;
import com.zensavel.mobile.datamodel.ABSearchData;
import com.zensavel.mobile.datamodel.ABSearchFilter;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;
import com.localytics.android.Localytics;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the click listener for every form view and footer button, dispatching on view id, and as
 * the offers callback whose onSuccess feeds offerList.
 */
public class HomeFragment extends Fragment implements OnClickListener, ABConnectionManager.OffersCallback {
    public RelativeLayout sourceLayout, destinationLayout, twowayLayout, dateLayout;
    public TextView errorTextView, sourceTextView, destinationTextView, journeyTextView, dateTextView, monthTextView, dayTextView;
    SimpleDateFormat dateFormat;
    LinearLayout coordinatorLayout;
    FragmentManager fragmentManager;
    /**
     * After setJourneyDate, journeyDate and displayJourneyDate both hold yyyy-MM-dd text;
     * defaultJourneyDate is today in the same form.
     */
    String journeyDate, displayJourneyDate, todayDisplayDate, todayIsoDate, weekdayName, shortYear, defaultJourneyDate;
    /**
     * destinationSwapped becomes true on the first swap and is only reported by trackSearchEvent;
     * dateValid is rewritten by each date path.
     */
    boolean dateValid, destinationSwapped;
    Calendar calendar;
    AppHelper appUtils;
    /**
     * todayMonth is 1-based (Calendar.MONTH plus one), so it can be compared directly with the
     * month number typed in a yyyy-M-d string.
     */
    private int todayYear, todayMonth, todayDay, currentMinute, currentHour, currentSecond;
    ABSearchData searchData;
    Activity activity;
    Bundle argumentsBundle;
    Button searchButton, myAccountButton, abhicashButton, tripsButton;
    /**
     * Holds the message of the last validator that failed; it is cleared only when a whole
     * validator chain passes.
     */
    String timeString, errorMessage = "";
    /**
     * Same value as the request code used when the city pickers are launched, so onActivityResult
     * matches their replies with this case.
     */
    private final int searchRequestCode = 1002;
    String sourceId, destinationId, sourceName;
    private View rootView;
    /**
     * Shared result of the validators: each one overwrites it, so after a chain it reflects the
     * last check that ran.
     */
    Boolean isValid = false;
    String fieldType = "", destinationName = "";
    private Dialog offerDialog;
    Snackbar snackbar;
    private ArrayList<String> popularCities, searchedCities;
    private ABNotification offerNotification;
    private LinearLayout footerLayout;
    private View footerBorderView;
    private boolean userLoggedIn;
    /**
     * Set from the arguments; refreshNotifications clears it after opening the popup, so the
     * automatic popup appears at most once per set.
     */
    private boolean hasNotification;
    private ImageView menuImageView;
    private TextView toolbarTitleTextView;
    /**
     * Set when any offer popup is shown and reported by trackSearchEvent as "Offer Viewed".
     */
    private boolean offerViewed;
    /**
     * Collects server offers from onSuccess; each successful reply appends to it, and the list is
     * recreated only in onCreateView.
     */
    private ArrayList<ABNotification> offerList;
    RelativeLayout mainLayout;
    /**
     * The journey date that came with the arguments or a date pick; initJourneyDate uses it
     * instead of today when it lies after today.
     */
    String pendingJourneyDate = null;

    public HomeFragment() {

    }

    /**
     * Captures today's date and time into fields and then sets the journey date: today by default,
     * or pendingJourneyDate when that date lies after today.
     */
    public void initJourneyDate() {
        calendar = Calendar.getInstance();
        todayYear = calendar.get(Calendar.YEAR);
        todayMonth = calendar.get(Calendar.MONTH) + 1;
        todayDay = calendar.get(Calendar.DAY_OF_MONTH);
        currentMinute = calendar.get(Calendar.MINUTE);
        currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        currentSecond = calendar.get(Calendar.SECOND);
        // Parts are not zero-padded, so 9 hours 5 minutes gives 9:5:s; the numeric parse patterns
        // below still read single digits between separators.
        timeString = currentHour + ":" + currentMinute + ":" + currentSecond;
        // Unpadded day-month-year text, read back with the dd-MM-yyyy patterns here and in
        // refreshNotifications.
        todayDisplayDate = todayDay + "-" + todayMonth + "-" + todayYear;
        dateFormat = new SimpleDateFormat("yy", Locale.US);
        shortYear = dateFormat.format(calendar.getTime());
        try {
            // The unpadded text is overwritten at once by the formatted value, so the stored
            // default is zero-padded yyyy-MM-dd.
            defaultJourneyDate = todayYear + "-" + todayMonth + "-" + todayDay;
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            defaultJourneyDate = dateFormat.format(calendar.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both dates are pinned to the current time of day, so the comparison below only differs
        // by calendar day.
        if (pendingJourneyDate != null) {
            try {
                calendar = Calendar.getInstance();
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                // Parses journeyDate, which an earlier setJourneyDate call has already turned into
                // yyyy-MM-dd, rather than the raw pendingJourneyDate string.
                Date date1 = dateFormat.parse(journeyDate + " " + timeString);
                calendar.setTime(date1);
                dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                date1 = dateFormat.parse(dateFormat.format(calendar.getTime()));

                // Today at the same clock time; the format and re-parse round trips leave both
                // dates with identical time parts.
                Date date2 = dateFormat.parse(todayDisplayDate + " " + timeString);
                calendar.setTime(date2);
                date2 = dateFormat.parse(dateFormat.format(calendar.getTime()));
                // A journey date that is today or already past falls back to today
                if (date2.after(date1) || date1.equals(date2)) {
                    setJourneyDate(defaultJourneyDate);
                } else {
                    setJourneyDate(pendingJourneyDate);
                }
            } catch (Exception e) {
                e.printStackTrace();
                setJourneyDate(pendingJourneyDate);
            }
        } else {
            // With no pending date the screen opens on today.
            try {
                setJourneyDate(defaultJourneyDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onResume() {
        // The refresh rebuilds the offer strip when the screen comes back.
        refreshNotifications(false);

        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A showing offer popup is dismissed so it does not outlive the activity's window.
        if (offerDialog != null && offerDialog.isShowing()) {
            offerDialog.dismiss();
        }
    }

    /**
     * Inflates the form, binds views and listeners, restores any search handed over in the
     * arguments, then sets the date and starts loading offers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater
                .inflate(R.layout.fragment_abmain, container, false);
        activity = getActivity();
        searchData = new ABSearchData();
        fragmentManager = getFragmentManager();
        // Cleared before the arguments are read so a date from an earlier view of this instance is
        // not carried into initJourneyDate.
        pendingJourneyDate = null;
        offerViewed = false;
        appUtils = AppHelper.getInstance();
        appUtils.trackScreen("Search For Bus Tickets");

        // A fresh list per view, so offers from an earlier view are not shown twice when onSuccess
        // appends again.
        offerList = new ArrayList<ABNotification>();
        mainLayout = (RelativeLayout) rootView.findViewById(R.id.mainLayout);
        menuImageView = (ImageView) rootView.findViewById(R.id.menuImageView);
        toolbarTitleTextView = (TextView) rootView.findViewById(R.id.toolbarTitleTextView);

        coordinatorLayout = (LinearLayout) rootView.findViewById(R.id.coordinatorLayout);
        sourceLayout = (RelativeLayout) rootView.findViewById(R.id.sourceLayout);
        destinationLayout = (RelativeLayout) rootView.findViewById(R.id.destinationLayout);
        dateLayout = (RelativeLayout) rootView.findViewById(R.id.dateLayout);
        searchButton = (Button) rootView.findViewById(R.id.searchButton);
        twowayLayout = (RelativeLayout) rootView.findViewById(R.id.twowayLayout);
        journeyTextView = (TextView) rootView.findViewById(R.id.journeyTextView);
        sourceTextView = (TextView) rootView.findViewById(R.id.sourceTextView);
        destinationTextView = (TextView) rootView.findViewById(R.id.destinationTextView);
        dateTextView = (TextView) rootView.findViewById(R.id.dateTextView);
        monthTextView = (TextView) rootView.findViewById(R.id.monthTextView);
        dayTextView = (TextView) rootView.findViewById(R.id.dayTextView);
        errorTextView = (TextView) rootView.findViewById(R.id.errorTextView);

        myAccountButton = (Button) rootView.findViewById(R.id.myAccountButton);
        abhicashButton = (Button) rootView.findViewById(R.id.abhicashButton);
        tripsButton = (Button) rootView.findViewById(R.id.tripsButton);

        sourceTextView.setTypeface(appUtils.getLightTypeface());
        destinationTextView.setTypeface(appUtils.getLightTypeface());
        journeyTextView.setTypeface(appUtils.getLightTypeface());
        dateTextView.setTypeface(appUtils.getLightTypeface());
        dayTextView.setTypeface(appUtils.getLightTypeface());
        monthTextView.setTypeface(appUtils.getLightTypeface());
        errorTextView.setTypeface(appUtils.getLightTypeface());

        myAccountButton.setTypeface(appUtils.getRegularTypeface());
        abhicashButton.setTypeface(appUtils.getRegularTypeface());
        tripsButton.setTypeface(appUtils.getRegularTypeface());

        footerLayout = (LinearLayout) rootView.findViewById(R.id.footerlayout);
        footerBorderView = (View) rootView.findViewById(R.id.footerlayoutBorderView);

        toolbarTitleTextView.setText(appUtils.createRegularSpannable(getString(R.string.app_title)));

        // The footer (sign in, claim wallet cash, trips) shows only while no user is signed in.
        if (AppHelper.getInstance().getUser() != null) {
            footerLayout.setVisibility(View.GONE);
            footerBorderView.setVisibility(View.GONE);
        } else {
            footerLayout.setVisibility(View.VISIBLE);
            footerBorderView.setVisibility(View.VISIBLE);
        }

        // All form views share this fragment's onClick, which tells them apart by id.
        dateLayout.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        sourceLayout.setOnClickListener(this);
        destinationLayout.setOnClickListener(this);
        twowayLayout.setOnClickListener(this);
        myAccountButton.setOnClickListener(this);
        abhicashButton.setOnClickListener(this);
        tripsButton.setOnClickListener(this);

        argumentsBundle = this.getArguments();
        if (argumentsBundle != null) {
            searchData = (ABSearchData) argumentsBundle.getSerializable("Search");
            popularCities = argumentsBundle.getStringArrayList("popularCities");
            searchedCities = argumentsBundle.getStringArrayList("searchedCities");

            // The pending date is recorded before applySearchData so that initJourneyDate, which
            // runs afterwards, can check it against today.
            if (searchData != null) {
                if (searchData.getJdate() != null) {
                    pendingJourneyDate = searchData.getJdate();
                }
                applySearchData(searchData);
            }else{
                // Empty names give trackSearchEvent and later lookups strings rather than nulls.
                searchData = new ABSearchData();
                searchData.setDestinationname("");
                searchData.setSourcename("");
            }
            if (argumentsBundle.getBoolean("hasNotification")) {
                hasNotification = true;
            }

            if (argumentsBundle.getBoolean("isUserLoggedIn")) {
                userLoggedIn = true;
            }

        } else {
            // On a fresh instance defaultJourneyDate is still unset here, so null reaches
            // setJourneyDate and the date boxes are left alone; initJourneyDate on the next line
            // fills in today.
            setJourneyDate(defaultJourneyDate);
        }
        // Runs after the arguments are read so pendingJourneyDate is already known.
        initJourneyDate();
        // The reply arrives later in onSuccess or onFailure; until then the strip is built from
        // stored notifications only.
        ABConnectionManager.getInstance(getActivity()).getOffers(this);
        getActivity().invalidateOptionsMenu();
        // Shows stored notifications right away and may open the popup when the screen was opened
        // from a notification.
        refreshNotifications(true);

        menuImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity mainFragmentActivity = (MainActivity) getActivity();
                if (mainFragmentActivity != null) {
                    ((MainActivity) getActivity()).drawerLayout.openDrawer(3);
                }
            }
        });
        return rootView;
    }

    /**
     * Deletes stored notifications whose expiry is before today, selects one to feature,
     * optionally opens a popup once, and rebuilds the offer image strip from the featured
     * notification plus offerList.
     */
    public void refreshNotifications(boolean show) {
        offerNotification = new ABNotification();
        ArrayList<ABNotification> notList;
        notList = (ArrayList<ABNotification>) ABNotification.listAll(ABNotification.class);

        final SimpleDateFormat expiryDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

        try {
            // Depends on initJourneyDate having set calendar and todayDisplayDate; if it has not,
            // the catch leaves todayIsoDate null and the pruning parses below fail one by one.
            calendar.setTime(expiryDateFormat.parse(todayDisplayDate));

            expiryDateFormat.applyPattern("yyyy-MM-dd");
            // Only todayIsoDate, formatted on the next line, is kept; the parsed value here is
            // discarded.
            expiryDateFormat.parse(expiryDateFormat.format(calendar.getTime()));
            todayIsoDate = expiryDateFormat.format(calendar.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Remove stored notifications that have expired
        if (notList != null && notList.size() > 0) {
            // expiryDateFormat now uses yyyy-MM-dd, so stored expiry dates are read in that form;
            // an entry that fails to parse is skipped and kept.
            for (int i = 0; i < notList.size(); i++) {
                offerNotification = notList.get(i);
                if (offerNotification != null) {
                    try {
                        Date todayDate = expiryDateFormat.parse(todayIsoDate);
                        Date expirationDate;
                        if (offerNotification.getExpDate() != null) {
                            expirationDate = expiryDateFormat.parse(offerNotification.getExpDate());
                        } else {
                            expirationDate = null;
                        }
                        // Deletes only when the expiry is strictly before today: an entry expiring
                        // today stays, and one with no expiry date is never pruned here.
                        if (expirationDate != null && todayDate.after(expirationDate) && !expirationDate.equals(todayDate)) {
                            offerNotification.delete();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Reloaded so later steps see the store without the rows just deleted.
        notList = (ArrayList<ABNotification>) ABNotification.listAll(ABNotification.class);

        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

        if (notList != null && notList.size() > 0) {
            int notificationSize = notList.size();
            // Scans from the last stored entry backwards and stops at the first of type "1", "0"
            // or "3"; if none matches, offerNotification ends on the first entry, which was the
            // last one checked.
            for (int i = notificationSize - 1; i >= 0; i--) {
                offerNotification = notList.get(i);
                if (offerNotification != null && offerNotification.getNotificationType() != null
                        && (offerNotification.getNotificationType().equals("1") || offerNotification.getNotificationType().equals("0")
                        || offerNotification.getNotificationType().equals("3"))) {
                    break;
                }
            }

            // For type "3", any stored entry with the same id and type whose isHome is "1"
            // replaces the pick; when several match, the last one found wins.
            if (offerNotification != null && offerNotification.getNotificationType() != null && offerNotification.getNotificationType().equals("3")) {
                List<ABNotification> offerNotificationList = ABNotification.find(ABNotification.class, "notification_id = ? and notification_type = ?",
                        offerNotification.getNotificationId(), offerNotification.getNotificationType());
                for (ABNotification notificationItem : offerNotificationList) {
                    if (notificationItem != null && notificationItem.getIsHome() != null && notificationItem.getIsHome().equals("1")) {
                        offerNotification = notificationItem;
                    }
                }
            }
            // A featured entry without a subtitle is removed from the store, but the in-memory
            // object is still added to the strip below.
            if (offerNotification.getSubTitle() == null || offerNotification.getSubTitle().equals("")) {
                try {
                    if (offerNotification != null)
                        offerNotification.delete();
                } catch (Exception ignored) {

                }
            }
        }
        // show is false from onResume, so resuming rebuilds the strip without popping the dialog.
        if (show) {
            if (hasNotification) {
                if (notList != null && notList.size() > 0) {
                    try {
                        if (activity != null && activity.getIntent() != null)
                            Localytics.handlePushNotificationOpened(activity.getIntent());
                    } catch (Exception ignored) {
                    }
                    // The popup uses the most recently stored entry, not the featured one, and
                    // hasNotification is cleared first so later refreshes do not reopen it.
                    ABNotification lastNotification = notList.get(notList.size() - 1);
                    hasNotification = false;
                    showOfferDialog(lastNotification);
                }
            }
        }

        // The strip holds the featured notification first, followed by every server offer in
        // arrival order.
        LinearLayout imagesContainer = (LinearLayout) rootView.findViewById(R.id.about_images_container);
        List<ABNotification> notificationsList = new ArrayList<ABNotification>();
        if (offerNotification != null) {
            notificationsList.add(offerNotification);
        }
        if (offerList != null && offerList.size() > 0) {
            for (int k = 0; k < offerList.size(); k++) {
                notificationsList.add(offerList.get(k));
            }
        }

        // Cleared before rebuilding so repeated refreshes from onResume and onSuccess do not stack
        // duplicate images.
        imagesContainer.removeAllViews();
        for (int i = 0; i < notificationsList.size(); i++) {
            // Items without an image URL, such as the blank ABNotification created at the top when
            // the store is empty, get no view.
            if (notificationsList.get(i).getImageUrl() != null && notificationsList.get(i).getImageUrl().length() > 0 &&
                    getActivity() != null && getActivity() != null && getActivity().getApplicationContext() != null) {
                View imageLayout = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.include_offer_image, null);
                ImageView imageView = (ImageView) imageLayout.findViewById(R.id.homeOfferImageView);
                TextView subTitleTextview = (TextView) imageLayout.findViewById(R.id.subTitleTextview);
                subTitleTextview.setTypeface(appUtils.getRegularTypeface());

                // The tag carries the notification to the click handler below, so one listener
                // shape serves every image.
                imageView.setTag(notificationsList.get(i));

                if (notificationsList.get(i).getSubTitle() != null) {
                    subTitleTextview.setText(notificationsList.get(i).getSubTitle());
                }
                // The subtitle is filled in but hidden; only the image is visible in the strip.
                subTitleTextview.setVisibility(View.GONE);

                if (notificationsList.get(i).getImageUrl() != null && notificationsList.get(i).getImageUrl().length() > 0) {
                    Picasso.with(getActivity().getApplicationContext()).load(notificationsList.get(i).getImageUrl())
                            .placeholder(R.drawable.progress_animate).into(imageView);

                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imagesContainer.addView(imageLayout);
                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (view.getTag() != null) {
                                showOfferDialog((ABNotification) view.getTag());
                            }
                        }
                    });
                }
            }
        }
    }


    /**
     * Copies a search into the fields and labels: ids always, names only when non-empty, and the
     * journey date or, lacking one, the default date.
     */
    public void applySearchData(ABSearchData searchParams) {
        if (searchParams != null) {
            this.searchData = searchParams;
            // String.valueOf turns a null id into the text "null", which is then sent with a later
            // search.
            this.sourceId = String.valueOf(searchData.getSourceid());
            this.destinationId = String.valueOf(searchData.getDestinationid());
            // A blank or null name keeps the label's current text instead of clearing it.
            if (searchData.getSourcename() != null && !searchData.getSourcename().equalsIgnoreCase("")) {
                sourceName = searchData.getSourcename();
                sourceTextView.setText(searchData.getSourcename());
                sourceTextView.invalidate();
            }
            if (searchData.getDestinationname() != null && !searchData.getDestinationname().equalsIgnoreCase("")) {
                destinationName = searchData.getDestinationname();
                destinationTextView.setText(searchData.getDestinationname());
                destinationTextView.invalidate();
            }
            if (searchData.getJdate() != null) {
                pendingJourneyDate = searchData.getJdate();
                setJourneyDate(searchData.getJdate());
            } else {
                setJourneyDate(defaultJourneyDate);
            }
        }
    }

    /**
     * Stores the date in the shared helper, fills the day, weekday and month boxes from a
     * yyyy-MM-dd string, and leaves journeyDate in yyyy-MM-dd.
     */
    public void setJourneyDate(String inputDate) {
        // Runs before the null check, so a null date still reaches the helper while the fields
        // keep their old values.
        appUtils.setJDate(inputDate);
        if (inputDate != null) {
            this.journeyDate = inputDate;
            dateValid = true;
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            try {
                calendar.setTime(dateFormat.parse(inputDate));
                // The round trip through this pattern produces date1, used only to get the weekday
                // name below.
                dateFormat = new SimpleDateFormat("yy-MMMM-dd", Locale.US);
                Date date1 = dateFormat.parse(dateFormat.format(calendar.getTime()));
                displayJourneyDate = dateFormat.format(calendar.getTime());

                // With month 01 and day 05 the text has the form yyyy-Jan-05; the split below
                // gives the year, Jan and 05.
                dateFormat = new SimpleDateFormat("yyyy-MMM-dd", Locale.US);
                journeyDate = dateFormat.format(calendar.getTime());
                dateFormat = new SimpleDateFormat("EEEE", Locale.US);
                weekdayName = dateFormat.format(date1);
                String[] dateValues = journeyDate.split("-");
                dateTextView.setText(String.valueOf(dateValues[2]));
                dayTextView.setText(weekdayName + ",");
                // Shows the short month and full year joined by an apostrophe, for example
                // Jan'yyyy, next to the day number.
                monthTextView.setText(dateValues[1] + "'" + dateValues[0]);
                dateTextView.invalidate();
                dayTextView.invalidate();
                monthTextView.invalidate();
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Convert the displayed date back to yyyy-MM-dd
            dateFormat = new SimpleDateFormat("yyyy-MMM-dd", Locale.US);
            try {
                // If the first block failed, journeyDate still holds the raw input, and this parse
                // is tried on that text instead.
                calendar.setTime(dateFormat.parse(journeyDate));
                dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                dateFormat.parse(dateFormat.format(calendar.getTime()));
                displayJourneyDate = dateFormat.format(calendar.getTime());
                journeyDate = dateFormat.format(calendar.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Routes each tap by view id: date picker, search, city pickers, footer buttons and swap.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dateLayout:
                Intent calendarIntent = new Intent(getActivity(),
                        ABCalenderActivity.class);
                // Launched through the activity with request code 1000, so the result goes to the
                // activity and not to this fragment's onActivityResult.
                getActivity().startActivityForResult(calendarIntent, 1000);
                break;
            case R.id.searchButton:
                if (AppHelper.getInstance().isNetworkAvailable()) {
                    // Short-circuits at the first failing check, leaving that check's message in
                    // errorMessage and isValid false for performSearch.
                    if (validateSource() && validateDestination() && validateSourceDiffersFromDestination()
                            && validateDate()) {
                        isValid = true;
                        errorMessage = "";
                    }
                    performSearch(errorMessage);
                } else {
                    showSnackbarMessage(getString(R.string.no_internet_connection));
                }
                break;
            case R.id.sourceLayout:
                if (AppHelper.getInstance().isNetworkAvailable()) {
                    // Passes the current date along with the search so the picker can hand it back
                    // and applySearchData restores it.
                    searchData.setJdate(journeyDate);
                    fieldType = getString(R.string.source);
                    if (errorTextView.getVisibility() == View.VISIBLE) {
                        errorTextView.setVisibility(View.GONE);
                    }
                    // This bundle stays in the argumentsBundle field and is reused by
                    // onActivityResult if the picker replies without data.
                    argumentsBundle = new Bundle();
                    argumentsBundle.putString("TAG", "ABMainFragment");
                    argumentsBundle.putString("type", fieldType);
                    argumentsBundle.putSerializable("Search", searchData);
                    argumentsBundle.putStringArrayList("popularCities", popularCities);
                    argumentsBundle.putStringArrayList("searchedCities", searchedCities);
                    Intent intent = new Intent(getActivity(), ABRightNavigationFragment.class);
                    intent.putExtra("searchInfo", argumentsBundle);
                    // Request code 1002 equals searchRequestCode, which onActivityResult handles.
                    getActivity().startActivityForResult(intent, 1002);
                } else {
                    showSnackbarMessage(getString(R.string.no_internet_connection));
                }
                break;
            case R.id.destinationLayout:
                if (AppHelper.getInstance().isNetworkAvailable()) {
                    searchData.setJdate(journeyDate);
                    fieldType = getString(R.string.destination);
                    if (errorTextView.getVisibility() == View.VISIBLE) {
                        errorTextView.setVisibility(View.GONE);
                    }
                    argumentsBundle = new Bundle();
                    argumentsBundle.putString("TAG", "ABMainFragment");
                    argumentsBundle.putString("type", fieldType);
                    argumentsBundle.putSerializable("Search", searchData);
                    argumentsBundle.putStringArrayList("popularCities", popularCities);
                    argumentsBundle.putStringArrayList("searchedCities", searchedCities);
                    Intent intent1 = new Intent(getActivity(), ABRightNavigationFragment.class);
                    intent1.putExtra("searchInfo", argumentsBundle);
                    getActivity().startActivityForResult(intent1, 1002);
                } else {
                    showSnackbarMessage(getString(R.string.no_internet_connection));
                }
                break;
            case R.id.myAccountButton:
                // A signed-in user is taken to tab 1 of MainActivity; otherwise the login screen
                // opens with request code 1113.
                if(AppHelper.getInstance().getUser()!=null){
                    ((MainActivity) getActivity()).showTab(1);
                }else{
                    Intent loginIntent = new Intent(getActivity(), ABLoginFragment.class);
                    getActivity().startActivityForResult(loginIntent, 1113);
                }
                break;
            case R.id.abhicashButton:
                // Signed-in users go to tab 2; others get the claim screen with request code 1114.
                if(AppHelper.getInstance().getUser()!=null){
                    ((MainActivity) getActivity()).showTab(2);
                }else{
                    Intent claimAbhiCash = new Intent(getActivity(), ClaimAbhiCashFragment.class);
                    getActivity().startActivityForResult(claimAbhiCash, 1114);
                }

                break;
            case R.id.tripsButton:
                ((MainActivity) getActivity()).showTab(3);
                break;
            case R.id.twowayLayout:
                // Set before validation, so a swap attempt that fails validation is still reported
                // as swapped.
                destinationSwapped = true;
                if (validateSource() && validateDestination() && validateSourceDiffersFromDestination()
                        && validateDate()) {
                    isValid = true;
                    errorMessage = "";
                }
                // The same rules as a search apply: both cities set, different, and a date shown.
                if (!isValid) {
                    errorTextView.setVisibility(View.VISIBLE);
                    errorTextView.setText(errorMessage);
                } else {
                    // Swap source and destination
                    sourceName = sourceTextView.getText().toString();
                    destinationName = destinationTextView.getText().toString();
                    // Ids are swapped alongside the labels so the ids sent with a search keep
                    // matching the names on screen; for example source A and destination B become
                    // source B and destination A.
                    String tempId = sourceId;
                    sourceId = destinationId;
                    destinationId = tempId;
                    sourceTextView.setText(destinationName);
                    destinationTextView.setText(sourceName);
                    // Re-read after the swap so the name fields hold the new order before they are
                    // written to searchData.
                    sourceName = sourceTextView.getText().toString();
                    destinationName = destinationTextView.getText().toString();

                    if (searchData == null) {
                        searchData = new ABSearchData();
                    }

                    searchData.setSourcename(sourceName);
                    searchData.setDestinationname(destinationName);
                    searchData.setSourceid(sourceId);
                    searchData.setDestinationid(destinationId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the city picker reply by applying the returned search to the form.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case searchRequestCode:
                // When data is null the previous argumentsBundle, such as the one built when the
                // picker was opened, is applied again.
                if (data != null) {
                    argumentsBundle = data.getBundleExtra("searchInfo");
                }
                if (argumentsBundle != null) {
                    searchData = (ABSearchData) argumentsBundle.getSerializable("Search");

                    applySearchData(searchData);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Takes a yyyy-M-d string, rejects days before today with a snackbar, and otherwise applies
     * the date and starts a search at once if the form is valid and the device is online.
     */
    public void applyDateSelection(String selectedDate) {
        try {
            if (selectedDate != null) {
                // Fewer than three parts or a non-number throws before any field changes, and the
                // outer catch swallows it.
                String[] date = selectedDate.split("-");
                int year = Integer.parseInt(date[0]);
                int month = Integer.parseInt(date[1]);
                int day = Integer.parseInt(date[2]);
                // A later year or a later month of this year is applied here, and again by the
                // general check below, since any date after today also passes that check.
                if(year>todayYear){
                    dateValid = true;
                    pendingJourneyDate = selectedDate;
                    setJourneyDate(selectedDate);
                }
                if (month > todayMonth && year == todayYear) {
                    dateValid = true;
                    pendingJourneyDate = selectedDate;
                    setJourneyDate(selectedDate);
                }
                // Treats the date as invalid when it is earlier than today. Any other date is
                // accepted and applied.
                if (year < todayYear || (year == todayYear && (month < todayMonth || (month == todayMonth && day < todayDay)))) {
                    // With today at month 6, day 10, a pick of month 6 day 9 in the same year
                    // lands here; day 10 itself is accepted.
                    dateValid = false;
                } else {
                    dateValid = true;
                    pendingJourneyDate = selectedDate;
                    setJourneyDate(selectedDate);
                    try {
                        // On a ParseException defaultJourneyDate keeps its previous value, which
                        // is still written into searchData below.
                        calendar.setTime(new SimpleDateFormat("yy-MMM-dd", Locale.US).parse(selectedDate));
                        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        defaultJourneyDate = dateFormat.format(calendar.getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    searchData.setJdate(defaultJourneyDate);
                }
                if (!dateValid) {
                    showInvalidDateSnackbar();
                } else {
                    // A valid date triggers the search immediately, using the same validator chain
                    // as the search button.
                    if (AppHelper.getInstance().isNetworkAvailable()) {
                        if (validateSource() && validateDestination() && validateSourceDiffersFromDestination()
                                && validateDate()) {
                            isValid = true;
                            errorMessage = "";
                        }
                        performSearch(errorMessage);
                    } else {
                        showSnackbarMessage("You are not connected to internet");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a long snackbar with an Ok action; it does nothing when the message is null or the
     * fragment has no view or is not added.
     */
    public void showSnackbarMessage(String msg) {
        if (msg != null && getView() != null && isAdded()) {
            snackbar = Snackbar.make(getView(), msg, Snackbar.LENGTH_LONG)
                    .setAction("Ok", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismisses through the snackbar field, which holds the most recently
                            // made snackbar.
                            snackbar.dismiss();
                        }
                    });
            snackbar.setActionTextColor(Color.RED);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(Color.DKGRAY);
            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.YELLOW);
            snackbar.show();
        }
    }

    /**
     * Anchored on coordinatorLayout rather than getView, and shown without the attachment checks
     * used by showSnackbarMessage.
     */
    private void showInvalidDateSnackbar() {
        snackbar = Snackbar.make(coordinatorLayout, "Invalid Date", Snackbar.LENGTH_LONG)
                .setAction("Cancel", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                    }
                });
        snackbar.setActionTextColor(Color.RED);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(Color.DKGRAY);
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        snackbar.show();
        // Repeats the invalid state for callers that check dateValid afterwards.
        dateValid = false;
    }

    /**
     * Fails when the destination label is empty or still shows the prompt text, compared ignoring
     * case.
     */
    private boolean validateDestination() {
        if (destinationTextView.getText()
                .toString()
                .equalsIgnoreCase(
                        getResources().getString(R.string.destination_prompt))
                || destinationTextView.getText().toString()
                .equalsIgnoreCase("")) {
            isValid = false;
            errorMessage = getString(R.string.destination_validation);
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Fails when the source label is empty or still shows the prompt text, compared ignoring case.
     */
    private boolean validateSource() {
        if (sourceTextView.getText()
                .toString()
                .equalsIgnoreCase(
                        getResources().getString(R.string.source_promt))
                || sourceTextView.getText().toString()
                .equalsIgnoreCase("")) {
            isValid = false;
            errorMessage = getString(R.string.source_validation);
        } else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Compares the two labels ignoring case, so two cities whose names differ only in letter case
     * count as the same.
     */
    private boolean validateSourceDiffersFromDestination() {
        if (sourceTextView.getText().toString()
                .equalsIgnoreCase(destinationTextView.getText().toString())) {
            isValid = false;
            errorMessage = getString(R.string.samesourceanddestination_validation);
        } else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Passes only when setJourneyDate has filled all three date boxes.
     */
    private boolean validateDate() {
        if (dateTextView.getText().toString().equalsIgnoreCase("")
                || dayTextView.getText().toString()
                .equalsIgnoreCase("")
                || monthTextView.getText().toString()
                .equalsIgnoreCase("")) {
            isValid = false;
            errorMessage = getString(R.string.date_validation);
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Uses isValid from the last validator chain; on success builds a fresh search from the
     * on-screen labels and stored ids and opens the results screen.
     */
    private void performSearch(String errorMessage) {
        if (!isValid) {
            errorTextView.setVisibility(View.VISIBLE);
            errorTextView.setText(errorMessage);
        } else {
            errorTextView.setVisibility(View.GONE);
            errorTextView.setText(errorMessage);

            // dateValid is forced true here, so the date branch below keeps isValid true.
            dateValid = true;

            if (dateValid) {
                isValid = true;
            }  else {
                isValid = false;
            }
            if (isValid) {
                try {
                    argumentsBundle = new Bundle();
                    // A new object, so the search handed to the results screen comes from the
                    // current labels rather than an earlier searchData.
                    searchData = new ABSearchData();
                    searchData.setSourceid(String.valueOf(sourceId));
                    searchData.setDestinationid(String.valueOf(destinationId));
                    searchData.setSourcename(sourceTextView.getText().toString());
                    searchData.setDestinationname(destinationTextView.getText().toString());
                    searchData.setJdate(journeyDate);
                    argumentsBundle.putSerializable("Search", searchData);
                    // Store the route only if it has not been searched before
                    List<ABSearchData> searchList = ABSearchData.find(ABSearchData.class, "sourcename = ? and destinationname = ?", searchData.getSourcename(),
                            searchData.getDestinationname());
                    // History rows are matched on exact source and destination names; a route
                    // already stored is not saved again.
                    if (searchList == null || (searchList != null && searchList.size() <= 0)) {
                        searchData.save();
                    }
                    // All stored ABSearchFilter rows are removed before the results screen opens.
                    ABSearchFilter.deleteAll(ABSearchFilter.class);
                    // Tracked before startActivity; any exception in this block is swallowed and
                    // the results screen is not opened.
                    trackSearchEvent(true);
                    Intent intent = new Intent(getActivity(), ABSearchBusActivity.class);
                    intent.putExtra("searchInfo", argumentsBundle);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reports the search attributes to the analytics helpers, using "NA" for missing values and
     * YES or NO for flags; all errors are swallowed so tracking cannot stop the search.
     */
    public void trackSearchEvent(boolean proceedToResults) {
        try {
            Map<String, String> eventMapLytics = new HashMap<String, String>();
            // Reads the fields as they stand, so searchData here is the object just built by
            // performSearch.
            if (destinationSwapped) {
                eventMapLytics.put("Destination swapped", "YES");
            } else {
                eventMapLytics.put("Destination swapped", "NO");
            }

            if (searchData != null && searchData.getSourcename() != null && searchData.getSourcename().length() > 0) {
                eventMapLytics.put("Source", searchData.getSourcename());
            } else {
                eventMapLytics.put("Source", "NA");
            }

            if (searchData != null && searchData.getSourceid() != null) {
                eventMapLytics.put("Source ID", searchData.getSourceid());
            } else {
                eventMapLytics.put("Source ID", "NA");
            }

            if (searchData != null && searchData.getDestinationid() != null) {
                eventMapLytics.put("Destination ID", searchData.getDestinationid());
            } else {
                eventMapLytics.put("Destination ID", "NA");
            }

            if (searchData != null && searchData.getDestinationname() != null && searchData.getDestinationname().length() > 0) {
                eventMapLytics.put("Destination", searchData.getDestinationname());
            } else {
                eventMapLytics.put("Destination", "NA");
            }

            if (searchData != null && searchData.getJdate() != null) {
                eventMapLytics.put("Journey Date", searchData.getJdate());
            } else {
                eventMapLytics.put("Journey Date", "NA");
            }

            if (proceedToResults) {
                eventMapLytics.put("Continued to Result Page", "YES");
            } else {
                eventMapLytics.put("Continued to Result Page", "NO");
            }

            if (AppHelper.getInstance().getUser() != null) {
                eventMapLytics.put("Is Loggedin", "YES");
            } else {
                eventMapLytics.put("Is Loggedin", "NO");
            }

            if (offerViewed) {
                eventMapLytics.put("Offer Viewed", "YES");
            } else {
                eventMapLytics.put("Offer Viewed", "NO");
            }


            // The same attribute map is sent twice: as JSON text to logEvent and as a map to
            // tagEvent.
            final String eventValuesLylitics = new com.google.gson.Gson().toJson(eventMapLytics);

            appUtils.logEvent("Localytics", eventValuesLylitics);
            appUtils.tagEvent("Home Screen", eventMapLytics);

            // eventGA starts empty whether or not proceedToResults is set.
            HashMap<String, String> eventGA = new HashMap<String, String>();

            if (proceedToResults) {
                eventGA = new HashMap<String, String>();
            }
            // The search GA event is sent on every call, the promotional one only after an offer
            // was viewed.
            eventGA.put("Category", "Search Bus Screen-Search for bus tickets-Searchbutton");
            eventGA.put("Action", "Search Bus Screen-Searchbutton");
            eventGA.put("Label", "Users clicked search button for searching bus tickets");

            // The promotional event below adds a second GA call only when an offer popup was shown
            // on this screen.
            appUtils.trackGaEvent("Search", eventGA);

            if (offerViewed) {
                eventGA = new HashMap<String, String>();
                eventGA.put("Category", "Search Bus Screen-Promotional-Image");
                eventGA.put("Action", "Search Bus Screen-Promotional-Image-Click");
                eventGA.put("Label", "Users clicked Promotional floating Image for offer terms");
                appUtils.trackGaEvent("Promotional Image", eventGA);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Builds and shows a full-width popup with the offer's title, subtitle, scrollable description
     * and optional image; it does nothing when the fragment is not attached.
     */
    void showOfferDialog(final ABNotification notification) {
        if (getActivity() != null && isAdded()) {
            // Set even if building the dialog fails later, and read by trackSearchEvent.
            offerViewed = true;
            offerDialog = new Dialog(getActivity());
            offerDialog.setContentView(R.layout.pop_offer);
            LayoutParams layoutParams = new LayoutParams();
            Window window = offerDialog.getWindow();
            layoutParams.copyFrom(window.getAttributes());
            // Width fills the screen while height follows the content.
            layoutParams.width = LayoutParams.MATCH_PARENT;
            layoutParams.height = LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);

            ImageView offerImageView = (ImageView) offerDialog.findViewById(R.id.offerImageView);
            TextView offerTitleTextView = (TextView) offerDialog.findViewById(R.id.offerTitleTextView);
            TextView subTitleTextView = (TextView) offerDialog.findViewById(R.id.offerSubTitleTextView);
            TextView offerDescriptionTextView = (TextView) offerDialog.findViewById(R.id.offerDescriptionTextView);
            Button close_btn = (Button) offerDialog.findViewById(R.id.closebtn_popoffer);

            close_btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Only the close button deletes a stored type "2" notification; cancelling
                    // with back or an outside tap dismisses without deleting.
                    if (offerDialog != null && offerDialog.isShowing()) {
                        if(notification != null && "2".equals(notification.getNotificationType())){
                            try{
                                notification.delete();
                            }catch (Exception e){

                            }
                        }
                        offerDialog.dismiss();
                    }
                }
            });

            // Hidden until an image URL is known; a failed load shows the app logo instead.
            offerImageView.setVisibility(View.GONE);
            if (appUtils != null) {
                offerTitleTextView.setTypeface(appUtils.getRegularTypeface());
                subTitleTextView.setTypeface(appUtils.getRegularTypeface());
                offerDescriptionTextView.setTypeface(appUtils.getLightTypeface());
                offerDescriptionTextView.setMovementMethod(new ScrollingMovementMethod());
            }

            offerDescriptionTextView.setText(notification.getDescription());
            offerTitleTextView.setText(notification.getTitle());
            subTitleTextView.setText(notification.getSubTitle());

            if (notification.getImageUrl() != null && !notification.getImageUrl().equals("")) {
                Picasso.with(getActivity()).load(notification.getImageUrl()).error(R.drawable.abhibus_logo).into(offerImageView);
                offerImageView.setVisibility(View.VISIBLE);
            } else {
                offerImageView.setVisibility(View.GONE);
            }

            offerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The field keeps only the newest dialog, which is the one onDestroyView dismisses.
            offerDialog.setCancelable(true);
            offerDialog.show();
        }

    }

    /**
     * Appends offers only when the status text is "Success", compared ignoring case.
     */
    @Override
    public void onSuccess(ABOfferResponse response) {
        if (response != null && response.getStatus() != null && response.getStatus().equalsIgnoreCase("Success")) {
            if (response.getOffers() != null) {
                if (response.getOffers() != null && response.getOffers().size() > 0) {
                    for (ABNotification notification : response.getOffers()) {
                        offerList.add(notification);
                    }
                }
            }
        }
        // Runs for every reply, so even a non-success response rebuilds the strip and may open a
        // pending popup.
        refreshNotifications(true);
    }

    /**
     * Failures leave the strip as built from stored notifications.
     */
    @Override
    public void onFailure(String error) {

    }
}
