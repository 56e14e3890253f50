/*
 * Date-picking screen with a MaterialCalendarView bounded from today to today plus the configured
 * future-booking days, and two shortcut rows for today and tomorrow. Any pick, from a calendar tap
 * or a row, stores the date as a yyyy-MM-dd string through AppHelper.setJDate, sets result code
 * 1000 on the launching Intent and finishes. On open, the previously stored date is read back and
 * selected in the calendar, and when it equals today's or tomorrow's string the matching row is
 * highlighted. Three flags record which control was used, and trackSelection reports them on every
 * exit path, including back and the toolbar home arrow.
 */
package com.zensavel.mobile.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.utils.AppHelper;
import com.zensavel.mobile.utils.helpers.AnalyticsTracker;
import com.zensavel.mobile.utils.helpers.CalendarDecorator;
import com.app.abhibus.R;
import com.google.gson.Gson;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class ABCalenderActivity extends BaseActivity implements
        OnDateSelectedListener {
    MaterialCalendarView calendarView;
    private Calendar calendar;
    AppHelper appUtils;
    private int day;
    private int month;
    private int year;
    private RelativeLayout todayLayout;
    private RelativeLayout tomorrowLayout;
    private TextView todayTitleView;
    private TextView todayDateView;
    private TextView tomorrowTitleView;
    private TextView tomorrowDateView;
    private String todayDate;
    private String tomorrowDate;
    /**
     * These decide which shortcut row highlightSelection draws as active; today wins if both are
     * true.
     */
    boolean todayActive;
    boolean tomorrowActive;
    boolean dateFromSaved;
    private final AnalyticsTracker tracker = new AnalyticsTracker();
    /**
     * Analytics flags read by trackSelection; each is set only by its own pick handler, just
     * before tracking.
     */
    boolean todaySelected;
    boolean tomorrowSelected;
    boolean calendarDaySelected;
    // -------------------------
    // --LifeCycle Events
    // -------------------------
    @Override
    public void onBackPressed() {
        // Tracking runs before the screen closes, so leaving by back is reported with whatever
        // flags are set at that point.
        trackSelection();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Calls super.onBackPressed rather than this class's onBackPressed, so the selection
            // is tracked once, not twice.
            trackSelection();
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abcalender);
        appUtils = AppHelper.getInstance();
        // Today is highlighted by default; the stored date read further down can move or clear
        // that highlight.
        todayActive = true;
        tomorrowActive = false;
        todaySelected = false;
        tomorrowSelected = false;
        calendarDaySelected = false;
        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        invalidateOptionsMenu();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(
                appUtils
                        .createRegularSpannable(getString(R.string.calendar_title)));

        calendarView = (MaterialCalendarView) findViewById(R.id.calendarView);
        todayLayout = (RelativeLayout) findViewById(R.id.todayLayout);
        tomorrowLayout = (RelativeLayout) findViewById(R.id.tomorrowLayout);
        todayTitleView = (TextView) findViewById(R.id.todayTitleTextView);
        todayDateView = (TextView) findViewById(R.id.todaydateTextView);
        tomorrowTitleView = (TextView) findViewById(R.id.tomorrowTitleTextView);
        tomorrowDateView = (TextView) findViewById(R.id.tomorrowdateTextView);
        calendarView.setOnDateChangedListener(this);
        calendar = Calendar.getInstance();
        calendarView.setSelectedDate(calendar.getTime());
        // A fresh Calendar is taken after today is selected, and its day, month and year become
        // the base for the bounds below.
        calendar = Calendar.getInstance();
        day = calendar.get(Calendar.DAY_OF_MONTH);
        month = calendar.get(Calendar.MONTH);
        year = calendar.get(Calendar.YEAR);
        calendarView
                .setShowOtherDates(1);
        calendar.set(year, month, day);
        // The minimum date is today, so earlier days cannot be picked.
        calendarView.state().edit().setMinimumDate(calendar.getTime()).commit();
        calendar = Calendar.getInstance();
        // parseInt throws NumberFormatException if the stored booking window is not a plain
        // integer, and nothing in onCreate catches it at this point.
        int futureBooking = Integer.parseInt(appUtils.getFutureBooking());
        // Calendar is lenient by default, so an overflowing day rolls into the next month: day 28
        // of a 30-day month with a window of 5 gives 33, which becomes the 3rd of the following
        // month.
        calendar.set(year, month, (day + futureBooking));
        calendarView.state().edit().setMaximumDate(calendar.getTime()).commit();
        calendarView.addDecorators(new CalendarDecorator(this));
        Calendar tomorrowCalender = Calendar.getInstance();
        // The same rollover gives the correct tomorrow on the last day of a month or a year.
        tomorrowCalender.set(year, month, (day + 1));
        // Kept in yyyy-MM-dd, the same format setJDate receives, so the stored date can be
        // compared with it as a string later.
        tomorrowDate = new SimpleDateFormat("yyyy-MM-dd").format(tomorrowCalender.getTime());
        Calendar todayCalender = Calendar.getInstance();
        todayDate = new SimpleDateFormat("yyyy-MM-dd").format(todayCalender.getTime());
        try {
            if (todayDate != null) {
                // The MMM pattern gives a locale short month name, and splitting on hyphens yields
                // year, month name and day, which are shown as weekday, day, month name, year.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MMM-dd");
                // Formatting and then parsing yields a Date used only to get the weekday name; a
                // ParseException skips the remaining label and lands in the catch.
                Date datetoday = simpleDateFormat.parse(simpleDateFormat.format(todayCalender.getTime()));
                String todaydate = simpleDateFormat.format(todayCalender.getTime());
                String todaymonth = new SimpleDateFormat("EEEE").format(datetoday);
                String[] tmonthdate = todaydate.split("-");
                todayDateView.setText(todaymonth + ", " + tmonthdate[2] + " " + tmonthdate[1] + ", " + tmonthdate[0]);
            }
            if (tomorrowDate != null) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MMM-dd");
                Date datetomorrow = simpleDateFormat.parse(simpleDateFormat.format(tomorrowCalender.getTime()));
                String todaydate = simpleDateFormat.format(tomorrowCalender.getTime());
                String todaymonth = new SimpleDateFormat("EEEE").format(datetomorrow);
                String[] tmonthdate = todaydate.split("-");
                tomorrowDateView.setText(todaymonth + ", " + tmonthdate[2] + " " + tmonthdate[1] + ", " + tmonthdate[0]);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Draws the default today highlight before the stored date is considered.
        highlightSelection();

        try {
            if (appUtils.getJDate() != null) {
                String selectedDate = appUtils.getJDate();
                if (selectedDate != null) {
                    // The stored value is expected as yyyy-MM-dd; anything that does not split
                    // into exactly three parts resets to today.
                    String[] monthDay = selectedDate.split("-");
                    if (monthDay.length == 3) {
                        day = Integer.parseInt(monthDay[2]);
                        // Calendar months are zero-based, so a stored 07 becomes 6.
                        month = Integer.parseInt(monthDay[1]) - 1;
                        year = Integer.parseInt(monthDay[0]);
                        calendarView
                                .setShowOtherDates(1);
                        calendar.set(year, month, day);
                        dateFromSaved = true;
                        calendarView.setSelectedDate(calendar.getTime());
                        // setSelectedDate marks the day and setCurrentDate moves the visible month
                        // to it, which matters when the stored date falls in a later month.
                        calendarView.setCurrentDate(calendar.getTime());
                        // A stored date that is neither today nor tomorrow clears both rows,
                        // leaving only the calendar selection.
                        if (tomorrowDate.equalsIgnoreCase(selectedDate)) {
                            tomorrowActive = true;
                            todayActive = false;
                        } else if (todayDate.equalsIgnoreCase(selectedDate)) {
                            tomorrowActive = false;
                            todayActive = true;
                        } else {
                            tomorrowActive = false;
                            todayActive = false;
                        }
                        highlightSelection();
                    } else {
                        resetToToday();
                    }
                } else {
                    resetToToday();
                }
            } else {
                resetToToday();
            }

        } catch (Exception e) {
            e.printStackTrace();
            resetToToday();
        }
        // Each row click sets its flag, tracks, stores its date and closes with result 1000; the
        // returned Intent is the launching one, so the date reaches the caller through setJDate.
        todayLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                todayActive = true;
                tomorrowActive = false;

                highlightSelection();
                todaySelected = true;
                trackSelection();
                Bundle dateSelected = new Bundle();
                dateSelected.putString("selected_date", todayDate);
                Intent intent = getIntent();
                appUtils.setJDate(todayDate);
                setResult(1000, intent);
                finish();
            }
        });
        tomorrowLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tomorrowActive = true;
                todayActive = false;
                highlightSelection();
                tomorrowSelected = true;
                trackSelection();
                Bundle dateSelected = new Bundle();
                dateSelected.putString("selected_date", tomorrowDate);
                Intent intent = getIntent();
                appUtils.setJDate(tomorrowDate);
                setResult(1000, intent);
                finish();
            }
        });
    }

    /**
     * Resets both rows to the normal background and light font, then highlights at most one row
     * with the highlighted background and the regular font.
     */
    private void highlightSelection() {
        tomorrowLayout.setBackgroundColor(ContextCompat.getColor(this,
                R.color.normal_background_layout));
        todayLayout.setBackgroundColor(ContextCompat.getColor(this,
                R.color.normal_background_layout));
        todayTitleView.setTypeface(appUtils.getLightTypeface());
        todayDateView.setTypeface(appUtils.getLightTypeface());
        tomorrowTitleView.setTypeface(appUtils.getLightTypeface());
        tomorrowDateView.setTypeface(appUtils.getLightTypeface());
        if (todayActive) {
            todayLayout.setBackgroundColor(ContextCompat.getColor(this,
                    R.color.highilited_baground_layout));
            todayTitleView.setTypeface(appUtils.getRegularTypeface());
            todayDateView.setTypeface(appUtils.getRegularTypeface());
        } else if (tomorrowActive) {
            tomorrowLayout.setBackgroundColor(ContextCompat.getColor(this,
                    R.color.highilited_baground_layout));
            tomorrowTitleView.setTypeface(appUtils.getRegularTypeface());
            tomorrowDateView.setTypeface(appUtils.getRegularTypeface());

        }
    }

    /**
     * Only re-selects today in the calendar; todayActive and tomorrowActive keep their current
     * values.
     */
    private void resetToToday() {
        calendar = Calendar.getInstance();
        calendarView.setSelectedDate(calendar.getTime());
    }

    // Method called on calendar date change
    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date,
                               boolean selected) {

        // The selected argument is not checked, so every callback stores and returns the given
        // day.
        calendarDaySelected = true;
        // Uses the same yyyy-MM-dd format as the shortcut dates, so a later reopen can match this
        // value against today or tomorrow.
        String selectedDate = new SimpleDateFormat("yyyy-MM-dd")
                .format(date.getDate());

        Bundle dateSelected = new Bundle();
        dateSelected.putString("selected_date", selectedDate);
        Intent intent = getIntent();
        trackSelection();
        appUtils.setJDate(selectedDate);
        setResult(1000, intent);
        finish();
    }


    /**
     * Sends all three keys, each YES or NO, under the Calendar Screen event, then logs the same
     * map as JSON; exceptions are swallowed so tracking never blocks closing the screen.
     */
    private void trackSelection() {
        try {
            Map<String, String> dataTrack = new HashMap<>();

            if (calendarDaySelected) {
                dataTrack.put("Tapped on Calendar Day", "YES");
            } else {
                dataTrack.put("Tapped on Calendar Day", "NO");
            }
            if (tomorrowSelected) {
                dataTrack.put("Tomorrow Selected", "YES");
            } else {
                dataTrack.put("Tomorrow Selected", "NO");
            }
            if (todaySelected) {
                dataTrack.put("Today selected", "YES");
            } else {
                dataTrack.put("Today selected", "NO");
            }


            appUtils.tagEvent("Calendar Screen", dataTrack);

            Gson gson = new Gson();
            String json = gson.toJson(dataTrack);
            appUtils.logEvent("Localytics", json);
        }catch (Exception e){

        }

    }
}
