/*
 * Shared helper reached through a lazily built singleton, bundling fonts, a progress dialog, input
 * checks, analytics calls and stored app settings. Settings live in the default SharedPreferences
 * of the Context returned by AbhiBus.getInstance(), one key per value, and their getters fall back
 * to fixed defaults when a key is missing. The stored user is the most involved part: getUser and
 * saveUser use the "Upgrade" flag to move a user once from a database row into Gson JSON in
 * preferences. clearUserData removes that JSON together with trip, account and passenger rows and
 * resets both sync records. Analytics helpers forward screens, events and purchases to Localytics,
 * the Google Analytics tracker, Answers and Crashlytics.
 */
package com.zensavel.mobile.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zensavel.mobile.AbhiBus;
import com.zensavel.mobile.background.CashWalletSyncTask;
import com.zensavel.mobile.datamodel.ABAccount;
import com.zensavel.mobile.datamodel.ABPassengerInfo;
import com.zensavel.mobile.datamodel.ABTrip;
import com.zensavel.mobile.datamodel.LoadDetails;
import com.zensavel.mobile.datamodel.User;
import com.app.abhibus.R;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.localytics.android.Localytics;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppHelper {

    /**
     * Built on the first getInstance call and then reused for the life of the process.
     */
    private static AppHelper instance;
    /**
     * Holds the dialog most recently built by showProgressDialog, which dismisses it before
     * building the next, so this helper shows at most one at a time.
     */
    private static Dialog progressDialog;
    Type mapType = new TypeToken<Map<String, String>>() {
    }.getType();
    private Typeface boldTypeface;
    private Typeface lightTypeface;
    Typeface regularTypeface;

    Typeface typeface;

    /**
     * Loads the three Roboto faces from assets once, so the getters hand back cached objects;
     * AbhiBus.getInstance() must already return a Context with assets, since the first getInstance
     * call runs this.
     */
    private AppHelper() {

        lightTypeface = Typeface.createFromAsset(AbhiBus.getInstance().getAssets(), "fonts/Roboto-Light.ttf");
        regularTypeface = Typeface.createFromAsset(AbhiBus.getInstance().getAssets(), "fonts/Roboto-Regular.ttf");
        boldTypeface = Typeface.createFromAsset(AbhiBus.getInstance().getAssets(), "fonts/Roboto-Bold.ttf");
    }

    /**
     * Creates the instance, and so loads the fonts, on the first call only; later calls return the
     * same object.
     */
    public static AppHelper getInstance() {


        if (instance == null) {
            instance = new AppHelper();
        }
        return instance;
    }

    /**
     * Shows a new full-width progress dialog and returns it. context must be an Activity because
     * it is cast for isFinishing. With a null or finishing context nothing is shown and the
     * previous dialog is returned as is, which may be null or already dismissed.
     */
    public static Dialog showProgressDialog(Context context) {
        if (context != null && !((Activity) context).isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Back still closes the dialog because this override dismisses it directly, even
            // though setCancelable(false) below stops the default cancel by Back or by touching
            // outside.
            progressDialog = new Dialog(context) {
                @Override
                public void onBackPressed() {
                    progressDialog.dismiss();
                }
            };
            ProgressBar progressBar;
            ImageView imageView;


            progressDialog.setContentView(R.layout.progress_dialog);
            // Copying the current window attributes first changes only width and height: the
            // dialog spans the screen width and takes the height of its content.
            WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
            Window window = progressDialog.getWindow();
            wmlp.copyFrom(window.getAttributes());
            wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(wmlp);

            progressDialog.setCancelable(false);

            // A transparent window background leaves only the progress_dialog layout visible,
            // without the default dialog frame.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);

            imageView = (ImageView) progressDialog.findViewById(R.id.imageView);

            progressDialog.show();


        }
        return progressDialog;
    }

    /**
     * Ignores null and dialogs not showing, so the value from showProgressDialog can be passed
     * even when nothing was shown.
     */
    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    public void logEvent(String category, String eventName) {
    }

    public boolean isValidEmail(String email) {
        boolean isValidEmail = false;
        if (!email.isEmpty() && Character.isLetterOrDigit(email.charAt(0))) {
            Pattern mailPattern = Pattern.compile("[a-zA-Z0-9._-]+@[a-z]+");
            Matcher mailMatcher = mailPattern.matcher(email);
            if (mailMatcher.matches()) {
                isValidEmail = mailMatcher.matches();
            } else {
                mailPattern = Pattern.compile("[a-zA-Z0-9._-]+@[a-z]+");
                mailMatcher = mailPattern.matcher(email);
                isValidEmail = mailMatcher.matches();
            }
        }
        return isValidEmail;

    }

    public boolean isValidEmailWithDomain(String email) {
        boolean isValidEmail = false;
        if (Character.isLetterOrDigit(email.charAt(0))) {
            Pattern mailPattern = Pattern.compile("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+\\.+[a-z]+");
            Matcher mailMatcher = mailPattern.matcher(email);
            if (mailMatcher.matches()) {
                isValidEmail = mailMatcher.matches();
            } else {
                mailPattern = Pattern.compile("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+");
                mailMatcher = mailPattern.matcher(email);
                isValidEmail = mailMatcher.matches();
            }
        }
        return isValidEmail;

    }

    /**
     * An OTP is digits only; its length is left for the server to judge.
     */
    public boolean isValidOtp(String otp) {
        // Every character must be a digit and there must be at least one, so "" and "12a" give
        // false; null throws NullPointerException.
        return otp.matches("[0-9]+");
    }

    /**
     * A UPI address is a handle and a provider joined by one '@', such as name@bank.
     */
    public boolean isValidUpiAddress(String address) {
        return address.matches("[A-Za-z0-9._-]{2,}@[A-Za-z]{2,}");
    }

    public Typeface getRegularTypeface() {
        return regularTypeface;
    }

    public Typeface getBoldTypeface() {
        return boldTypeface;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public Typeface getLightTypeface() {
        return lightTypeface;
    }

    /**
     * Reports the screen to Localytics and to the Google Analytics tracker; the name set on the
     * tracker stays set, so later hits sent through the same tracker carry it too.
     */
    public void trackScreen(String screenName) {

        Localytics.tagScreen(screenName);

        AbhiBus.getTracker().setScreenName(screenName);
        AbhiBus.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void tagEvent(String event, Map<String, String> map) {
        Localytics.tagEvent(event, map);


    }

    public void trackEvent(String eventName) {

        Localytics.tagEvent(eventName);
        logEvent("Localytics", eventName);

    }


    /**
     * Reads Category, Action, Label and Value from map; without Value the event goes out with no
     * value. A present Value must parse as a long, e.g. "3" becomes 3; a non-numeric one throws
     * NumberFormatException, which the catch prints, and no event is sent.
     */
    public void trackGaEvent(String actionName, HashMap<String, String> map) {
        String category = map.get("Category");
        String action = map.get("Action");
        String label = map.get("Label");
        String value = map.get("Value");

        // Build and send an Event.
        try {
            if (value != null) {
                AbhiBus.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(Long.parseLong(value))
                        .build());
            } else {
                AbhiBus.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends a Google Analytics transaction and one item for the order, then logs a purchase to
     * Answers. The map must hold numeric "Fare" and "Number of Seats"; a missing or non-numeric
     * value throws here, before anything is sent.
     */
    public void trackPurchase(HashMap<String, String> map) {
        // Build the order transaction.
        Map<String, String> transactionMap = new HitBuilders.TransactionBuilder()
                .setTransactionId(map.get("Order Id"))
                .setAffiliation("Android - Mobile App")
                .setRevenue(Double.parseDouble(map.get("Fare")))
                .setCurrencyCode("INR")
                .build();

        // Revenue uses the fare as parsed, but the item price is rounded to a whole number: a Fare
        // of "499.6" gives revenue 499.6 and price 500.0.
        int quantity = Integer.parseInt(map.get("Number of Seats"));
        double price = Math.round(Double.parseDouble(map.get("Fare")));
        // Build the item of the transaction.
        Map<String, String> itemMap = new HitBuilders.ItemBuilder()
                .setTransactionId(map.get("Order Id"))
                .setName(map.get("Service Name"))
                .setSku(map.get("Route"))
                .setCategory(map.get("Bus Type"))
                .setPrice(price)
                .setQuantity(quantity)
                .setCurrencyCode("INR")
                .build();

// Send the transaction and item data to Google Analytics.
        AbhiBus.getTracker().send(transactionMap);
        AbhiBus.getTracker().send(itemMap);

        try {


            // Answers receives seats times the rounded price, e.g. 2 seats at 500.0 give 1000.0.
            // Any exception here is swallowed, and the Google Analytics hits above have already
            // been sent either way.
            Answers.getInstance().logPurchase(new PurchaseEvent()
                            .putItemPrice(BigDecimal.valueOf(quantity * price))
                            .putCurrency(java.util.Currency.getInstance("INR"))
                            .putItemName(map.get("Service Name"))
                            .putItemType(map.get("Bus Type"))
                            .putItemId(map.get("Route"))
                            .putSuccess(true)
            );


        }catch (Exception e){

        }

    }

    /**
     * Maps each character on its own with Character.toUpperCase, so "abc" gives "ABC"; empty input
     * gives "" and null throws NullPointerException.
     */
    public String toUpper(String str) {
        String upperCase = "";

        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            upperCase += Character.toUpperCase(c);
        }
        return upperCase;
    }

    /**
     * context must be the Activity whose focused view owns the keyboard; any other Context throws
     * ClassCastException, which is caught and printed. When no view has focus nothing happens.
     */
    public void hideKeyboard(Context context) {

        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = ((Activity) context).getCurrentFocus();
            if (v != null)
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uppercases the first character and each character right after a space, and lowercases all
     * others: "hELLO wORLD" becomes "Hello World". Only ' ' starts a word, so "new-york" becomes
     * "New-york"; null or empty input returns "".
     */
    public String toTitleCase(String str) {

        String returnStr = "";
        if ((str == null) || (str.length() == 0))
            return returnStr;
        char firstAscii = str.charAt(0);
        returnStr += Character.toUpperCase(firstAscii);
        for (int i = 1; i < str.length(); i++) {
            char chValue = str.charAt(i);


            char firstChar;
            firstChar = str.charAt(i - 1);

            if (firstChar == ' ') {
                returnStr += (Character.toUpperCase(chValue));
            } else {
                returnStr += (Character.toLowerCase(chValue));
            }
        }
        return returnStr;
    }

    /**
     * True only when there is an active network and its type is Wi-Fi or mobile; any other type,
     * such as Ethernet, gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) AbhiBus.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {

            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return true;
            }
        }
        return false;
    }

    public String getJDate() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        // null until setJDate has stored a value.
        String jDate = preferences.getString("JDate", null);
        return jDate;
    }

    public void setJDate(String jdDate) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("JDate", jdDate);
        // apply writes to disk in the background, but a getJDate right after already sees the new
        // value because the in-memory preferences change at once.
        edit.apply();


    }

    /**
     * Returns the current time in the shape "EEEE, dd MMM,yyyy hh:mm aa": English weekday,
     * two-digit day, short month, a comma with no space, year, then a 12-hour time with AM or PM.
     * The time is taken at minute precision.
     */
    public String getCurrentDayAndTime() {
        String returnDate = "";

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);//date

        int min = calendar.get(Calendar.MINUTE);

//find time ex 1:07 min appears 1:7
        int hour = calendar.get(Calendar.HOUR_OF_DAY);//date
        String timeOfTheDay = hour + ":" + min;// 12:20


        String date = year + "-" + month + "-" + day + " " + timeOfTheDay;

        String currentDatePatten = "yyyy-MM-dd HH:mm";
        String converterDatePatten = "yyyy-MMM-dd-hh-mm-aa";
        String dayOfTheWeekPattern = "EEEE";

        // Parsing with "yyyy-MM-dd HH:mm" accepts the unpadded numbers built above, so "1:7" is
        // read as 01:07 and formatting later pads it.
        SimpleDateFormat sdf = new SimpleDateFormat(currentDatePatten, Locale.US);
        // Locale.US keeps month, weekday and AM/PM text in English and free of '-', so the split
        // below yields six parts in a fixed order.
        SimpleDateFormat converterTime = new SimpleDateFormat(converterDatePatten, Locale.US);
        SimpleDateFormat dayOfTheWeekSdf = new SimpleDateFormat(dayOfTheWeekPattern, Locale.US);

        String stringFormat = "";
        String dayOfTheWeek = "";

        Date currentTime = null;
        try {
            currentTime = sdf.parse(date);
            calendar.setTime(currentTime);
            // The format-then-parse round trip yields a Date used only for the weekday name;
            // stringFormat holds the same text for the split.
            currentTime = converterTime.parse(converterTime.format(calendar.getTime()));
            stringFormat = converterTime.format(calendar.getTime());
            dayOfTheWeek = dayOfTheWeekSdf.format(currentTime);

        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        // format: yyyy-MMM-dd-hh-mm-aa

        String[] cuttedArray = stringFormat.split("-");

        // 0:year, 1:month, 2:day, 3:hour, 4:minute, 5:AM/PM
        if (cuttedArray != null && cuttedArray.length > 0) {
            String amPMWithHourMin = cuttedArray[3] + ":" + cuttedArray[4] + " " + cuttedArray[5];
            returnDate = dayOfTheWeek + ", " + cuttedArray[2] + " " + cuttedArray[1] + "," + cuttedArray[0] + " " + amPMWithHourMin;
        }


        return returnDate;
    }

    /**
     * Storage depends on the "Upgrade" flag. The first call sets the flag and replaces any
     * database users with this one, and every call stores Gson JSON under "User". A null
     * user is stored as the text null, which getUser reads back as null.
     */
    public void saveUser(com.zensavel.mobile.datamodel.User user) {

        // The flag is set before the database work, so an exception thrown below still leaves it
        // set and later calls skip this branch.
        if (!isUpgraded()) {
            setUpgraded();
            if (user != null) {
                List<User> users = null;


                // A failing listAll is swallowed and leaves users null, which skips the delete but
                // still saves this user.
                try {
                    users = User.listAll(User.class);
                } catch (Exception e) {

                }


                if (users != null && users.size() != 0) {
                    User.deleteAll(User.class);
                }

                user.save();
            }

        }
        // Runs on every call, flag set or not, so preferences always end up with the latest user
        // as JSON.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        SharedPreferences.Editor edit = preferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(user);
        edit.putString("User", json);
        edit.apply();


    }

    public User getUser() {

        User user = null;
        // First call while the flag is unset: it is set before saveUser runs, so saveUser only
        // writes JSON and does not delete and re-save the database rows.
        if (!isUpgraded()) {

            setUpgraded();
            List<User> users = null;
            try {
                users = User.listAll(User.class);
            } catch (Exception e) {

            }


            // Takes the first row, if any; with no rows, user stays null and saveUser stores that.
            if (users != null && users.size() > 0) {
                user = users.get(0);
            }
            saveUser(user);

        } else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
            Gson gson = new Gson();
            String json = preferences.getString("User", null);
            // A missing key leaves user null.
            if (json != null) {
                user = gson.fromJson(json, User.class);
            }


        }

        return user;


    }

    /**
     * Returns true once "User" is gone, the normal case: apply changes the in-memory preferences
     * at once, so the read below already sees null before the disk write ends.
     */
    public boolean clearUserData() {
        boolean fieldsCleared = false;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        preferences.edit().remove("User").apply();
        preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        Gson gson = new Gson();
        String json = preferences.getString("User", null);
        if (json == null) {


            // Each table is cleared in its own try, so a failure on one still lets the later ones
            // and the sync reset run.
            try {
                List<ABTrip> abTripList = null;
                abTripList = ABTrip.listAll(ABTrip.class);

                if (abTripList.size() != 0) {
                    // Only trips whose islogin column is "1" are deleted, and only when any trip
                    // exists at all.
                    abTripList = ABTrip.find(ABTrip.class, "islogin=?", "1");
                    for (ABTrip abt : abTripList) {
                        abt.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                List<ABAccount> abAccountList = null;
                abAccountList = ABAccount.listAll(ABAccount.class);
                if (abAccountList != null && abAccountList.size() > 0) {
                    for (ABAccount abAccount : abAccountList) {
                        abAccount.delete();
                    }
                }

            } catch (Exception e) {

            }


            try {
                List<ABPassengerInfo> abPassengerInfos = null;
                abPassengerInfos = ABPassengerInfo.listAll(ABPassengerInfo.class);
                if (abPassengerInfos != null && abPassengerInfos.size() > 0) {
                    for (ABPassengerInfo abpi : abPassengerInfos) {
                        abpi.delete();
                    }
                }
            } catch (Exception e) {


            }
            CashWalletSyncTask cashWalletSyncTask = new CashWalletSyncTask();

            cashWalletSyncTask.execute();

            // One LoadDetails stamped with the current time and status false resets both the
            // Abhicash and trips records; each save copies its fields into preferences.
            LoadDetails loadDetails = new LoadDetails();
            loadDetails.setSyncDate(AppHelper.getInstance().getCurrentDayAndTime());
            loadDetails.setSyncStatus(false);
            AppHelper.getInstance().saveAbhicashLoadDetails(loadDetails);
            AppHelper.getInstance().saveTripsLoadDetails(loadDetails);


            fieldsCleared = true;
        }

        return fieldsCleared;
    }

    public void setEmail(String email) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("email", email);
        edit.apply();
    }

    public String getEmail() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        String email = preferences.getString("email", null);
        return email;

    }

    public void saveAbhicashLoadDetails(LoadDetails loadDetails) {


        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("load_abhicash_date", loadDetails.getSyncDate());
        edit.putBoolean("load_abhicash_status", loadDetails.getSyncStatus());

        // commit writes synchronously on the calling thread; its boolean result is ignored.
        edit.commit();
    }

    public LoadDetails getAbhicashLoadDetails() {
        LoadDetails loadDetails = new LoadDetails();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        loadDetails.setSyncDate(preferences.getString("load_abhicash_date", null));
        // With nothing saved, the date is null and the status false.
        loadDetails.setSyncStatus(preferences.getBoolean("load_abhicash_status", false));


        return loadDetails;
    }

    public void saveTripsLoadDetails(LoadDetails loadDetails) {


        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("load_trips_date", loadDetails.getSyncDate());
        edit.putBoolean("load_trips_status", loadDetails.getSyncStatus());
        edit.commit();
    }

    public LoadDetails getTripsLoadDetails() {

        LoadDetails loadDetails = new LoadDetails();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        loadDetails.setSyncDate(preferences.getString("load_trips_date", null));
        loadDetails.setSyncStatus(preferences.getBoolean("load_trips_status", false));
        return loadDetails;
    }

    public void setMobile(String mobile) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("mobile", mobile);
        edit.commit();
    }

    public String getMobile() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        return preferences.getString("mobile", null);

    }

    public void setAllowBooking(String allowBooking) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("allowBooking", allowBooking);
        edit.commit();
    }

    public void setFutureBooking(String futureBooking) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("futureBooking", futureBooking);
        edit.commit();
    }

    public String getFutureBooking() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        // Returns "45" until setFutureBooking stores a value.
        return preferences.getString("futureBooking", "45");
    }

    public String getAllowBooking() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        // Returns "15" until setAllowBooking stores a value.
        return preferences.getString("allowBooking", "15");
    }

    public void setUpgraded() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        SharedPreferences.Editor edit = preferences.edit();
        // Stays true once set: nothing in this class clears "Upgrade", clearUserData included.
        edit.putBoolean("Upgrade", true);
        edit.commit();
    }

    public boolean isUpgraded() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        return preferences.getBoolean("Upgrade", false);
    }

    public void setTripsUpgraded() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        SharedPreferences.Editor edit = preferences.edit();
        // A flag of its own, apart from "Upgrade"; this class only sets and reads it.
        edit.putBoolean("TripsUpgrade", true);
        edit.commit();
    }

    public boolean isTripsUpgraded() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        return preferences.getBoolean("TripsUpgrade", false);
    }


    public String getAndroidId() {
        return Settings.Secure.getString(AbhiBus.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);

    }

    public String getVersion() {

        return "11";
    }

    public String getDeviceToken() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        // An empty string, not null, when the key was never written; no method here writes
        // "parseDeviceToken".
        return preferences.getString("parseDeviceToken", "");
    }

    public void setInstalled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("installed", true);
        edit.commit();
    }

    public boolean isInstalled() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        return preferences.getBoolean("installed", false);
    }

    /**
     * Tutorial flags only ever become true. Each getter must use the same key as its setter, and
     * case varies between keys, e.g. "RTCTutorialVisited" against "abhicashTutorialVisited".
     */
    public void setRtcTutorialVisited() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("RTCTutorialVisited", true);
        edit.commit();
    }

    public void setTravelsTutorialVisited() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("TravelsTutorialVisited", true);
        edit.commit();
    }

    public void setAbhicashTutorialVisited() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("abhicashTutorialVisited", true);
        edit.commit();
    }

    public void setMyAccountTutorialVisited() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("myaccountTutorialVisited", true);
        edit.commit();
    }

    public void setTripsTutorialVisited() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("tripsTutorialVisited", true);
        edit.commit();
    }

    public boolean isTravelsTutorialVisited() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        return preferences.getBoolean("TravelsTutorialVisited", false);
    }

    public boolean isRtcTutorialVisited() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        return preferences.getBoolean("RTCTutorialVisited", false);
    }

    public boolean isAbhicashTutorialVisited() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        return preferences.getBoolean("abhicashTutorialVisited", false);
    }

    public boolean isMyAccountTutorialVisited() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        return preferences.getBoolean("myaccountTutorialVisited", false);
    }

    public boolean isTripsTutorialVisited() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        return preferences.getBoolean("tripsTutorialVisited", false);
    }

    public void setRated() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("isRated", true);
        edit.commit();
    }

    public boolean isRated() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance());
        return preferences.getBoolean("isRated", false);
    }


    /**
     * Primary and secondary both return the regular face, so a font change for either one goes
     * through these getters.
     */
    public Typeface getPrimaryTypeface() {
        return getRegularTypeface();
    }

    public Typeface getSecondaryTypeface() {

        return getRegularTypeface();
    }

    /**
     * Loads the light font from assets on each call instead of reusing lightTypeface, then spans
     * the whole text; SPAN_INCLUSIVE_INCLUSIVE makes text later inserted at either end take the
     * same font once copied into an editable.
     */
    public SpannableString createLightSpannable(String content) {
        Typeface lightface = Typeface.createFromAsset(AbhiBus.getInstance().getAssets(), "fonts/Roboto-Light.ttf");
        SpannableString spannableString = new SpannableString(content);
        CustomTypefaceSpan customTypefaceSpan = new CustomTypefaceSpan("", lightface);
        spannableString.setSpan(customTypefaceSpan, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return spannableString;
    }

    /**
     * Same as createLightSpannable, with the regular font.
     */
    public SpannableString createRegularSpannable(String content) {
        Typeface regularface = Typeface.createFromAsset(AbhiBus.getInstance().getAssets(), "fonts/Roboto-Regular.ttf");
        SpannableString spannableString = new SpannableString(content);
        CustomTypefaceSpan customTypefaceSpan = new CustomTypefaceSpan("", regularface);
        spannableString.setSpan(customTypefaceSpan, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return spannableString;
    }


    /**
     * user must not be null; its mobile number becomes the Localytics customer id.
     */
    public void identifyUser(User user) {

        Localytics.setCustomerId(user.getMobileNumber());
        Localytics.setCustomerEmail(user.getEmail());
        Localytics.setCustomerFullName(user.getName());
    }

    public void setProfileAttribute(String attribute, String userEmail) {
        // Stores the second argument as the value of the named attribute, at organization scope.
        Localytics.setProfileAttribute(attribute, userEmail, Localytics.ProfileScope.ORGANIZATION);
    }


    /**
     * Adds value to the named numeric attribute, also at organization scope.
     */
    public void incrementProfileAttribute(String attributeValue, int value) {
        Localytics.incrementProfileAttribute(attributeValue, value, Localytics.ProfileScope.ORGANIZATION);
    }

    public void logException(Exception e) {
        // Reports a caught exception to Crashlytics without rethrowing it.
        Crashlytics.logException(e);
    }
}
