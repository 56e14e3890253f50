/*
 * Runs the main screen: a four-tab layout (0 home, 1 account, 2, 3 trips) and a navigation drawer.
 * Tabs switch by making one of six containers visible and adding or showing a fragment instance
 * kept for that tab. onCreate reads intent extras (update flags, a notification search, earlier
 * search data), loads the city lists, wires the drawer and tabs, then opens tab 0. Tab clicks,
 * header clicks, back presses, activity results and sign-out all route through showTab, which
 * rereads the stored user each time. The static forceReload or the reloadPending field makes the
 * next switch drop every fragment and resync passengers. Sign-out either calls the logout service
 * or clears locally, and both paths end by reloading the current tab.
 */
package com.zensavel.mobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zensavel.mobile.background.PassengerSyncTask;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABBaseModel;
import com.zensavel.mobile.datamodel.ABBaseResponse;
import com.zensavel.mobile.datamodel.ABInitialFlagsModel;
import com.zensavel.mobile.datamodel.ABSearchData;
import com.zensavel.mobile.datamodel.ABStation;
import com.zensavel.mobile.datamodel.CustomModel;
import com.zensavel.mobile.datamodel.LoadDetails;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.fragments.ABAboutFragment;
import com.zensavel.mobile.fragments.ABCancelTicketFragment;
import com.zensavel.mobile.fragments.ABContactUsFragment;
import com.zensavel.mobile.fragments.ABFaqFragment;
import com.zensavel.mobile.fragments.ABNotificationListFragment;
import com.zensavel.mobile.fragments.ABOffersFragment;
import com.zensavel.mobile.fragments.ABTermsFragment;
import com.zensavel.mobile.fragments.ABWriteFeedbackFragment;
import com.zensavel.mobile.fragments.AbhiCashFragment;
import com.zensavel.mobile.fragments.AbhiCashFragment2;
import com.zensavel.mobile.fragments.HomeFragment;
import com.zensavel.mobile.fragments.LoginFragment;
import com.zensavel.mobile.fragments.MyAccountFragment;
import com.zensavel.mobile.fragments.TripsFragment;
import com.zensavel.mobile.utils.AppHelper;
import com.zensavel.mobile.utils.CustomTypefaceSpan;
import com.app.abhibus.R;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.localytics.android.Localytics;
import com.squareup.picasso.Picasso;
import com.tune.Tune;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener,
        ABConnectionManager.LogoutCallback {

    private static String logTag = "MainActivity";
    /**
     * Static and shared across the process; each onCreate replaces it with a new empty list.
     */
    public static ArrayList<ABStation> stations;
    /**
     * Position of the tab last passed to showTab. Because it is static, a newly created instance
     * starts with the previous value until onCreate's showTab(0) call.
     */
    public static int currentTab = 0;
    /**
     * Public and static so other code can request a rebuild. The next showTab then resyncs
     * passengers for a signed-in user and removes all fragments, and removeAllFragments clears the
     * flag again.
     */
    public static boolean forceReload = false;
    private AppHelper utils;
    private Bundle bundle;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;
    /**
     * True for 3000 ms after the first back press on the home tab; a second press inside that
     * window finishes the activity.
     */
    private boolean exitPending;
    private String appTitle;
    /**
     * Both lists are handed to the home fragment's arguments in showTab; loadCities fills them.
     */
    private ArrayList<String> searchedCities, popularCities;

    /**
     * Taken from the "hasNotification" extra; when true, each switch to tab 0 passes the intent to
     * Localytics and flags the home bundle.
     */
    private boolean openedFromNotification;
    private AlertDialog alertDialog;
    private HomeFragment homeFragment;
    private MyAccountFragment profileFragment;
    private AbhiCashFragment abhicashFragment;
    private AbhiCashFragment2 abhicashShowcaseFragment;
    private LoginFragment loginFragment;
    private TripsFragment tripsFragment;
    /**
     * Holds only the transaction begun by the latest showFragment call, up to its commit.
     */
    private FragmentTransaction transaction;
    /**
     * Journey date read from AppHelper and pushed into the home fragment on restart and on result
     * code 1000.
     */
    private String savedSelection;
    /**
     * dateList and monthList are public for the fragments; onCreate rebuilds both from resources.
     */
    public ArrayList<String> dateList;
    public ArrayList<String> monthList;
    public DrawerLayout drawerLayout;
    CircularImageView accountImageView;
    ABStation station;
    TabLayout tabLayout;
    /**
     * Set when a drawer header row opens a tab. showFragment's tab select can re-enter showTab for
     * the same index, and these flags stop that second call from sending the leaving-tab analytics
     * for the tab that was just opened.
     */
    boolean tripsTabOpened;
    boolean abhicashTabOpened;
    boolean profileTabOpened;
    private FragmentManager fragmentManager;
    private TextView accountName;
    private NavigationView navigationView;
    private User user;
    private ABSearchData searchData;
    boolean paused = false;
    boolean hasResumed = false;
    /**
     * onActivityResult compares these codes with the result code it receives, not with the request
     * code.
     */
    private final int accountRequestCode = 1001;
    private final int signupRequestCode = 1002;
    private final int searchRequestCode = 1004;
    private final int dateRequestCode = 1003;
    /**
     * Update flags passed in the starting intent; null when the extra is absent.
     */
    private ABInitialFlagsModel initialFlags = null;
    /**
     * Set by the OK button of the sign-out message; like forceReload, it makes the next showTab
     * rebuild all fragments.
     */
    private boolean reloadPending = false;

    /**
     * Stores a LoadDetails with sync status false and the current time for both the trips and
     * tab-2 records, the same reset that onStart and the back-button exit perform. It then
     * dismisses any showing dialog so it is not left on a destroyed window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoadDetails loadDetails = new LoadDetails();
        loadDetails.setSyncDate(utils.getCurrentDayAndTime());
        loadDetails.setSyncStatus(false);

        utils.saveAbhicashLoadDetails(loadDetails);
        utils.saveTripsLoadDetails(loadDetails);
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

    }

    /**
     * Shows the update dialog. Type 1 opens the store page and finishes, type 2 only finishes, and
     * any other type (3 from onCreate) just dismisses on OK. Nothing is shown while the activity
     * is finishing.
     */
    void showForceUpdateDialog(final int updateType, String message) {
        if (!isFinishing()) {
            alertDialog = new AlertDialog.Builder(MainActivity.this).create();

            // A null or empty message falls back to R.string.update_message.
            if (message != null && !message.equals("")) {
                alertDialog.setMessage(utils.createLightSpannable(message));
            } else {
                alertDialog.setMessage(utils.createLightSpannable(getString(R.string.update_message)));
            }
            // Types 1 and 2 cannot be cancelled with back, and no type closes on an outside touch.
            // For example, type 3 is cancellable, while type 1 can only be closed through OK,
            // which leaves the app.
            alertDialog.setCancelable(updateType != 1 && updateType != 2);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    switch (updateType) {
                        case 1:
                            // Sends ACTION_VIEW for the store URL to whatever app handles it, then
                            // finishes this activity so the outdated version does not stay open.
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.app.abhibus"));
                            startActivity(intent);
                            finish();
                            break;
                        case 2:
                            finish();
                            break;
                        default:
                            break;
                    }

                }

            });
            alertDialog.show();
        }
    }

    /**
     * The user is reread on every resume because sign-in can happen in other activities. Only a
     * user whose mobile number, name and email are all set is identified for analytics. The header
     * name, sign-out item visibility and avatar follow the stored user.
     */
    @Override
    public void onResume() {
        super.onResume();

        /* Tune tracking */
        Tune.getInstance().setReferralSources(this);
        Tune.getInstance().measureSession();

        user = utils.getUser();
        if (user != null) {
            if (user.getMobileNumber() != null && user.getName() != null && user.getEmail() != null) {
                utils.identifyUser(user);
            }
            accountName.setText(user.getName());
            navigationView.getMenu().findItem(R.id.nav_signout).setVisible(true);
            if (user.getDisplayImgeURL() != null) {
                // Picasso loads the profile image into the header, showing the default avatar
                // until the load finishes.
                Picasso.with(this).load(user.getDisplayImgeURL()).placeholder(ContextCompat.getDrawable(this, R.drawable.ic_rateourapp_men)).into(accountImageView);
            }
        } else {
            navigationView.getMenu().findItem(R.id.nav_signout).setVisible(false);
        }
    }


    /**
     * Wraps the item title in a SpannableString with a CustomTypefaceSpan over its full length, so
     * the drawer shows it in the light font from assets. The typeface is loaded from assets on
     * every call, once per item and sub-item in onCreate.
     */
    private void applyMenuFont(MenuItem mi) {
        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        mNewTitle.setSpan(new CustomTypefaceSpan("", type), 0, mNewTitle.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
    }

    /**
     * On every start, resets the trips and tab-2 load records to not synced at the current time.
     * It then opens a Branch session with the intent's data URI. The init listener ignores its
     * result, and any exception is only logged.
     */
    @Override
    public void onStart() {
        super.onStart();

        AppHelper.getInstance().logEvent(logTag, "onStart");

        LoadDetails loadDetails = new LoadDetails();
        loadDetails.setSyncDate(utils.getCurrentDayAndTime());
        loadDetails.setSyncStatus(false);

        utils.saveAbhicashLoadDetails(loadDetails);
        utils.saveTripsLoadDetails(loadDetails);

        try {
            Log.d(logTag, "Branch");

            // Branch init
            io.branch.referral.Branch.getInstance(getApplicationContext()).initSession(new io.branch.referral.Branch.BranchReferralInitListener() {
                @Override
                public void onInitFinished(JSONObject params, io.branch.referral.BranchError branchError) {
                }
            }, this.getIntent().getData(), this);
        } catch (Exception e) {
            AppHelper.getInstance().logEvent(logTag, e.getMessage());
            e.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        paused = true;
    }

    /**
     * Runs before onStart when returning to a stopped activity. It reapplies the stored journey
     * date and rebuilds the city lists so that searches made elsewhere appear in the home
     * suggestions.
     */
    @Override
    protected void onRestart() {
        // May be null when no date is stored, in which case the home fragment keeps its current
        // date.
        savedSelection = utils.getJDate();

        // The date is applied only while main_container holds a HomeFragment.
        Fragment mainFragment = fragmentManager.findFragmentById(R.id.main_container);
        if (savedSelection != null && mainFragment instanceof HomeFragment)
            ((HomeFragment) mainFragment).setJourneyDate(savedSelection);

        loadCities();

        super.onRestart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        appTitle = getResources().getString(R.string.app_title);

        // All three header-opened flags start false, so the first tab selections send their normal
        // analytics.
        profileTabOpened = false;
        tripsTabOpened = false;
        abhicashTabOpened = false;

        Localytics.registerPush("YOUR_GCM_SENDER_ID");
        // An app-open event is tagged and queued Localytics data uploaded on every creation, not
        // only on cold start.
        Localytics.tagEvent("App Opened");
        Localytics.upload();

        // Created before loadCities runs, because it clears searchedCities in place and would fail
        // on a null list.
        dateList = new ArrayList<String>();
        monthList = new ArrayList<String>();
        stations = new ArrayList<ABStation>();
        searchedCities = new ArrayList<String>();
        popularCities = new ArrayList<String>();
        searchData = new ABSearchData();
        // Calls AppHelper.getInstance() directly because utils is only assigned two lines later.
        getSupportActionBar().setTitle(AppHelper.getInstance().createRegularSpannable(appTitle));
        fragmentManager = getSupportFragmentManager();
        utils = AppHelper.getInstance();
        openedFromNotification = this.getIntent().getBooleanExtra("hasNotification", false);
        initialFlags = (ABInitialFlagsModel) getIntent().getSerializableExtra("abInitialFlagsModel");
        // The flag value picks the dialog type. For example, "2" shows a non-cancellable dialog
        // whose OK closes the app, and any value other than "1", "2" or "3" shows nothing.
        if (initialFlags != null && initialFlags.getRequiredForceUpdate() != null) {
            if (initialFlags.getRequiredForceUpdate().equals("1")) {
                showForceUpdateDialog(1, initialFlags.getMessage());
            } else if (initialFlags.getRequiredForceUpdate().equals("2")) {
                showForceUpdateDialog(2, initialFlags.getMessage());
            } else if (initialFlags.getRequiredForceUpdate().equals("3")) {
                showForceUpdateDialog(3, initialFlags.getMessage());
            }

        }


        /*
         * Handling the Notification Search
         */

        Bundle extras = getIntent().getExtras();

        // Notification type "4" with all five search fields present starts the search results
        // screen straight away, on top of this activity, which still builds its tabs. If any field
        // is missing, nothing is started.
        if (getIntent().getStringExtra("notificationType") != null) {
            if (getIntent().getStringExtra("notificationType").equals("4")) {
                String source_id = getIntent().getStringExtra("sourceId");
                String destination_id = getIntent().getStringExtra("destinationid");
                String source_name = getIntent().getStringExtra("sourceName");
                String destination_name = getIntent().getStringExtra("destinationName");
                String jdate = getIntent().getStringExtra("jdate");

                if (source_id != null && destination_id != null && source_name != null && destination_name != null && jdate != null) {
                    searchData.setSourceid(source_id);
                    searchData.setDestinationid(destination_id);
                    searchData.setSourcename(source_name);
                    searchData.setDestinationname(destination_name);
                    searchData.setJdate(jdate);

                    Bundle searchBundle = new Bundle();
                    searchBundle.putSerializable("Search", searchData);

                    Intent searchIntent = new Intent(this, ABSearchBusActivity.class);
                    searchIntent.putExtra("searchInfo", searchBundle);
                    startActivity(searchIntent);
                }
            }
        }

        // Replaces searchData with the "Search" extra. That is null when extras exist without the
        // key, and showTab then leaves "Search" out of the home bundle. A "searchInfo" bundle,
        // when present, wins over both.
        if (extras != null) {
            searchData = (ABSearchData) extras.getSerializable("Search");
        }

        Bundle searchBundle = getIntent().getBundleExtra("searchInfo");

        if (searchBundle != null) {
            searchData = (ABSearchData) searchBundle.getSerializable("Search");
        }


        // Until this preference reads true, each creation with a signed-in user starts a passenger
        // sync in the background.
        Boolean isSyncCompleted = PreferenceManager.getDefaultSharedPreferences(AbhiBus.getInstance()).getBoolean("Sync Passenger v.2.5.1", false);

        if (!isSyncCompleted && utils.getUser() != null)
            new PassengerSyncTask(this).execute();

        // Load popular and searched cities
        loadCities();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        tabLayout = (TabLayout) findViewById(R.id.main_tab_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // The header is inflated here, so its three rows and the account views only exist after
        // this call.
        View headerLayout = navigationView.inflateHeaderView(R.layout.nav_header_main_new);
        LinearLayout navHeaderLayout = (LinearLayout) headerLayout.findViewById(R.id.navHeaderLayout);
        LinearLayout abhicashLayout = (LinearLayout) headerLayout.findViewById(R.id.abhicashLayout);
        LinearLayout tripsLayout = (LinearLayout) headerLayout.findViewById(R.id.tripsLayout);


        // Tapping the account part of the header opens tab 1. The flag is set before showTab so
        // the re-entrant call through onTabSelected skips the leaving-tab analytics.
        navHeaderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(Gravity.LEFT);
                trackMenuClick(1);
                profileTabOpened = true;
                showTab(1);
            }
        });

        // The trips row opens tab 3, using the same flag sequence as the account row.
        tripsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(Gravity.LEFT);
                trackMenuClick(3);
                tripsTabOpened = true;
                showTab(3);
            }
        });

        // This row opens tab 2, again with the flag set before the switch.
        abhicashLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(Gravity.LEFT);
                trackMenuClick(2);
                abhicashTabOpened = true;
                showTab(2);
            }
        });

        // Walks top-level items and their sub-menu items so every title in the drawer gets the
        // light font.
        Menu m = navigationView.getMenu();
        for (int i = 0; i < m.size(); i++) {
            MenuItem mi = m.getItem(i);

            // Apply the font to sub menu items too
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyMenuFont(subMenuItem);
                }
            }

            applyMenuFont(mi);
        }

        // Stored for onResume, refreshUserHeader, activity results and sign-out, which update the
        // name and avatar.
        accountImageView = (CircularImageView) navHeaderLayout.findViewById(R.id.accountImageView);
        accountName = (TextView) navHeaderLayout.findViewById(R.id.accountName);

        // The listener set with this toggle is replaced by the second setDrawerListener call
        // below; only syncState and the hamburger icon come from this instance.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);

        // The list starts with the resource's date_list entries, followed by the strings "1"
        // through "31". For example, a date_list of two entries gives 33 items.
        dateList = new ArrayList<String>(Arrays.asList(this.getResources().getStringArray(R.array.date_list)));

        for (int i = 0; i < 31; i++) {
            dateList.add(String.valueOf(i + 1));
        }

        monthList = new ArrayList<String>(Arrays.asList(this.getResources().getStringArray(R.array.month_list)));


        // Every drawer movement hides the soft keyboard. Open and close also rebuild the options
        // menu, and a slide brings the drawer to the front and relays out so it draws above its
        // sibling views.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name) {

            @Override
            public void onDrawerClosed(View drawerView) {
                utils.hideKeyboard(MainActivity.this);
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                utils.hideKeyboard(MainActivity.this);
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                utils.hideKeyboard(MainActivity.this);
                drawerLayout.bringChildToFront(drawerView);
                drawerLayout.requestLayout();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        // Tabs are added in order, so their positions 0 to 3 match the indices showTab,
        // trackMenuClick and the header rows use.
        tabLayout.addTab(tabLayout.newTab().setIcon(ContextCompat.getDrawable(this, R.drawable.tab_home)).setText(utils.createLightSpannable(getResources().getString(R.string.home))));
        tabLayout.addTab(tabLayout.newTab().setIcon(ContextCompat.getDrawable(this, R.drawable.tab_profile)).setText(utils.createLightSpannable(getResources().getString(R.string.myaccount_title))));
        tabLayout.addTab(tabLayout.newTab().setIcon(ContextCompat.getDrawable(this, R.drawable.tab_abhicash)).setText(utils.createLightSpannable(getResources().getString(R.string.abhicash))));
        tabLayout.addTab(tabLayout.newTab().setIcon(ContextCompat.getDrawable(this, R.drawable.tab_trips)).setText(utils.createLightSpannable(getResources().getString(R.string.trips))));

        // One instance per screen is kept for the activity's life. showFragment adds each one the
        // first time and only shows it after that, unless removeAllFragments has taken it out.
        homeFragment = new HomeFragment();
        profileFragment = new MyAccountFragment();
        abhicashFragment = new AbhiCashFragment();
        abhicashShowcaseFragment = new AbhiCashFragment2();
        loginFragment = new LoginFragment();
        tripsFragment = new TripsFragment();

        // onTabSelected clears the header-opened flags only after showTab has finished, so the
        // nested call made through showFragment's tab select still sees them set.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                utils.logEvent("Localytics TAB SElectio", "Called");
                showTab(tab.getPosition());

                if (profileTabOpened || abhicashTabOpened || tripsTabOpened) {
                    profileTabOpened = false;
                    abhicashTabOpened = false;
                    tripsTabOpened = false;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The tabs and drawer take the toolbar's place. The toolbar is only used to anchor the
        // drawer toggle.
        toolbar.setVisibility(View.GONE);

        // The first switch always goes to home. currentTab may still hold a value from an earlier
        // instance, so the leaving-tab analytics can fire here.
        showTab(0);
    }

    /**
     * Same header update as onResume, without the analytics identify, and it also resets station
     * to a new empty ABStation.
     */
    private void refreshUserHeader() {
        station = new ABStation();

        user = AppHelper.getInstance().getUser();
        if (user != null) {
            accountName.setText(user.getName());
            navigationView.getMenu().findItem(R.id.nav_signout).setVisible(true);
            if (user.getDisplayImgeURL() != null) {
                Picasso.with(this).load(user.getDisplayImgeURL()).placeholder(ContextCompat.getDrawable(this, R.drawable.ic_rateourapp_men)).into(accountImageView);
            }
        } else {
            navigationView.getMenu().findItem(R.id.nav_signout).setVisible(false);
        }
    }

    /**
     * Switches to tab index. It first sends analytics for the tab being left, records the new
     * index, refreshes the header and handles any pending reload. It then makes one container
     * visible and adds or shows that tab's fragment. Which fragment is shown depends on sign-in:
     * for example, tab 1 shows the account screen when a user is stored and the login screen when
     * not.
     */
    public void showTab(int index) {

        // Fetched again on each call so the manager is always the activity's current one.
        fragmentManager = getSupportFragmentManager();

        // Analytics for the tab being left. Account and tab-2 stats need a signed-in user, while
        // trips stats do not.
        if (currentTab == 1) {
            if (utils.getUser() != null && !profileTabOpened) {
                profileFragment.trackAccountStats();
            }
        } else if (currentTab == 2) {
            if (utils.getUser() != null && !abhicashTabOpened) {
                abhicashFragment.trackAnalytics();
            }
        } else if (currentTab == 3) {
            if (!tripsTabOpened) {
                tripsFragment.sendAnalytics();
            }
        }

        currentTab = index;

        refreshUserHeader();

        // A pending reload resyncs passengers only for a signed-in user, but always removes every
        // fragment. The tab below is then added again with fresh arguments.
        if (reloadPending || forceReload) {
            if (utils.getUser() != null) {
                PassengerSyncTask task = new PassengerSyncTask(this);
                task.execute();
            }
            removeAllFragments();
        }

        switch (index) {
            case 0: // Home
                // A fresh bundle each time carries the current city lists, notification flag,
                // login state and search.
                bundle = new Bundle();
                bundle.putStringArrayList("popularCities", popularCities);
                bundle.putStringArrayList("searchedCities", searchedCities);

                if (openedFromNotification) {
                    Localytics.handlePushNotificationOpened(getIntent());
                    bundle.putBoolean("hasNotification", true);
                }

                // Reads the user that refreshUserHeader just loaded.
                bundle.putBoolean("isUserLoggedIn", user != null);

                if (searchData != null)
                    bundle.putSerializable("Search", searchData);

                // setArguments is used only once. Later calls merge into the existing arguments,
                // so a key not put again keeps its old value. For example, "Search" remains from
                // an earlier call when searchData is now null.
                if (homeFragment.getArguments() == null)
                    homeFragment.setArguments(bundle);
                else
                    homeFragment.getArguments().putAll(bundle);

                // Exactly one of the six containers is visible after each case. Fragments in the
                // hidden containers stay added, and none is ever hidden by a transaction.
                findViewById(R.id.main_container).setVisibility(View.VISIBLE);
                findViewById(R.id.login_container).setVisibility(View.GONE);
                findViewById(R.id.profile_container).setVisibility(View.GONE);
                findViewById(R.id.abhicash_container).setVisibility(View.GONE);
                findViewById(R.id.abhicashshowcase_container).setVisibility(View.GONE);
                findViewById(R.id.trips_container).setVisibility(View.GONE);

                showFragment(homeFragment, R.id.main_container, index, HomeFragment.class.getName());
                break;
            case 1: // Profile Tab

                // A signed-in account tab always clears every fragment first, so the account
                // screen is added anew each time it opens.
                if (utils.getUser() != null) {

                    removeAllFragments();

                    findViewById(R.id.main_container).setVisibility(View.GONE);
                    findViewById(R.id.login_container).setVisibility(View.GONE);
                    findViewById(R.id.profile_container).setVisibility(View.VISIBLE);
                    findViewById(R.id.abhicash_container).setVisibility(View.GONE);
                    findViewById(R.id.abhicashshowcase_container).setVisibility(View.GONE);
                    findViewById(R.id.trips_container).setVisibility(View.GONE);

                    showFragment(profileFragment, R.id.profile_container, index, MyAccountFragment.class.getName());

                } else {

                    bundle = new Bundle();

                    // Passed so the login screen knows it was opened from the account tab;
                    // arguments are merged the same way as home's.
                    bundle.putString("Origin", "My Account");

                    if (loginFragment.getArguments() == null)
                        loginFragment.setArguments(bundle);
                    else
                        loginFragment.getArguments().putAll(bundle);

                    findViewById(R.id.main_container).setVisibility(View.GONE);
                    findViewById(R.id.login_container).setVisibility(View.VISIBLE);
                    findViewById(R.id.profile_container).setVisibility(View.GONE);
                    findViewById(R.id.abhicash_container).setVisibility(View.GONE);
                    findViewById(R.id.abhicashshowcase_container).setVisibility(View.GONE);
                    findViewById(R.id.trips_container).setVisibility(View.GONE);

                    showFragment(loginFragment, R.id.login_container, index, LoginFragment.class.getName());

                }

                break;
            case 2: // Abhicash Tab
                // Signed-in users get the main tab-2 fragment, and everyone else gets the showcase
                // fragment in its own container.
                if (utils.getUser() != null) {
                    findViewById(R.id.main_container).setVisibility(View.GONE);
                    findViewById(R.id.login_container).setVisibility(View.GONE);
                    findViewById(R.id.profile_container).setVisibility(View.GONE);
                    findViewById(R.id.abhicash_container).setVisibility(View.VISIBLE);
                    findViewById(R.id.abhicashshowcase_container).setVisibility(View.GONE);
                    findViewById(R.id.trips_container).setVisibility(View.GONE);

                    showFragment(abhicashFragment, R.id.abhicash_container, index, AbhiCashFragment.class.getName());
                } else {

                    findViewById(R.id.main_container).setVisibility(View.GONE);
                    findViewById(R.id.login_container).setVisibility(View.GONE);
                    findViewById(R.id.profile_container).setVisibility(View.GONE);
                    findViewById(R.id.abhicash_container).setVisibility(View.GONE);
                    findViewById(R.id.abhicashshowcase_container).setVisibility(View.VISIBLE);
                    findViewById(R.id.trips_container).setVisibility(View.GONE);

                    showFragment(abhicashShowcaseFragment, R.id.abhicashshowcase_container, index, AbhiCashFragment2.class.getName());
                }
                break;
            // Trips is shown whether or not a user is signed in.
            case 3: // Trips

                findViewById(R.id.main_container).setVisibility(View.GONE);
                findViewById(R.id.login_container).setVisibility(View.GONE);
                findViewById(R.id.profile_container).setVisibility(View.GONE);
                findViewById(R.id.abhicash_container).setVisibility(View.GONE);
                findViewById(R.id.abhicashshowcase_container).setVisibility(View.GONE);
                findViewById(R.id.trips_container).setVisibility(View.VISIBLE);

                showFragment(tripsFragment, R.id.trips_container, index, TripsFragment.class.getName());
                break;
        }

    }

    /**
     * Selects the tab at index, which fires onTabSelected and re-enters showTab when that tab was
     * not already selected. It then resets the trips load record and adds the fragment under tag
     * on first use, with a back-stack entry, or shows it if already added. A null fragment does
     * nothing.
     */
    public void showFragment(Fragment fragment, int placeholder, int index, String tag) {

        if (fragment != null) {
            tabLayout.getTabAt(index).select();
            LoadDetails loadDetails = new LoadDetails();
            loadDetails.setSyncDate(utils.getCurrentDayAndTime());
            loadDetails.setSyncStatus(false);

            utils.saveTripsLoadDetails(loadDetails);

            transaction = fragmentManager.beginTransaction();

            // Flush pending transactions before adding or showing the fragment
            try {
                if (fragmentManager != null && transaction != null) {
                    // Runs queued commits, such as the removals from removeAllFragments, so that
                    // isAdded reflects them before choosing between add and show.
                    fragmentManager.executePendingTransactions();
                    if (!fragment.isAdded()) {
                        transaction.add(placeholder, fragment, tag).addToBackStack(null);
                    } else {
                        transaction.show(fragment);
                    }
                    transaction.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Clears both reload flags first so one request rebuilds only once. It then removes every
     * fragment the manager holds, each in its own commit. The commits run asynchronously, and
     * showFragment executes them before it checks isAdded. A null fragment list or any exception
     * leaves the fragments in place.
     */
    public void removeAllFragments() {

        try {
            reloadPending = false;
            forceReload = false;

            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            if (fragmentList != null) {
                for (Fragment f : fragmentList) {
                    getSupportFragmentManager().beginTransaction().remove(f).commit();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters here. Fragments are dropped, the header is refreshed, and the new search is
     * stored before showTab(0), so the re-added home fragment receives it in its arguments.
     */
    public void applySearch(ABSearchData searchData) {
        removeAllFragments();
        refreshUserHeader();
        this.searchData = searchData;
        showTab(0);
    }

    /**
     * For the tab fragments, which share this activity's progress dialog.
     */
    public void showProgressDialog() {
        showProgress();
    }

    /**
     * Counterpart of showProgressDialog for the tab fragments.
     */
    public void hideProgressDialog() {
        hideProgress();
    }

    /*Handling the Notifications in Background when the Notification on top of the activity is Clicked*/
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Localytics.onNewIntent(this, intent);
    }

    /**
     * An open drawer closes first. Any tab other than home goes back to home. On home, the first
     * press shows a toast and arms exitPending, and a second press within 3000 ms resets the load
     * records and finishes.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }

        if (currentTab != 0) {
            showTab(0);
        } else {
            if (exitPending) {

                LoadDetails loadDetails = new LoadDetails();
                loadDetails.setSyncDate(utils.getCurrentDayAndTime());
                loadDetails.setSyncStatus(false);

                utils.saveAbhicashLoadDetails(loadDetails);
                utils.saveTripsLoadDetails(loadDetails);
                finish();
            } else {

                // Analytics
                try {
                    // Analytics failures here are ignored so that they never block the back
                    // action.
                    if (homeFragment != null)
                        homeFragment.trackSearchEvent(false);
                } catch (Exception e) {

                }

                Toast.makeText(this, "Press Back again to Exit.", Toast.LENGTH_SHORT).show();
                exitPending = true;

                // The Handler is created on the main thread, so the reset runs there; after 3
                // seconds a single back press is again needed to arm the exit.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 3000);

            }
        }

    }

    /**
     * Dispatches on the result code the child activity returned. Each case reads the user, search
     * or date from the returned intent and updates the header or the home fragment.
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        AppHelper.getInstance().logEvent(logTag, "Came to Activity Result" + resultCode);

        Bundle bundle = null;

        switch (resultCode) {
            // Result 102 applies the returned search, rebuilding all fragments and opening home.
            case 102:
                if (intent != null)
                    bundle = intent.getExtras();
                if (bundle != null) {
                    applySearch((ABSearchData) bundle.getSerializable("Search"));
                }
                break;
            case 103:
            // Codes 103 and 1002 save the returned user. If the extras hold no "user", the user
            // already held in the field is saved and shown instead.
            case signupRequestCode:
                if (intent != null) {
                    bundle = intent.getExtras();
                    if (bundle != null && bundle.get("user") != null) {
                        user = (User) bundle.get("user");
                    }

                    utils.saveUser(user);
                    accountName.setText(user.getName());
                    navigationView.getMenu().findItem(R.id.nav_signout).setVisible(true);
                    if (user.getDisplayImgeURL() != null) {
                        Picasso.with(this).load(user.getDisplayImgeURL()).placeholder(ContextCompat.getDrawable(this, R.drawable.ic_rateourapp_men)).into(accountImageView);
                    }

                    // Reopens the same tab so it is rebuilt for the signed-in state.
                    showTab(currentTab);
                }
                break;
            // Same as the previous case, except a bundle without "user" yields a null user.
            case accountRequestCode:
                if (intent != null)
                    bundle = intent.getExtras();
                if (bundle != null) {
                    user = (User) bundle.get("user");

                    // Logged In Update
                    utils.saveUser(user);
                    accountName.setText(user.getName());
                    navigationView.getMenu().findItem(R.id.nav_signout).setVisible(true);
                    if (user.getDisplayImgeURL() != null) {
                        Picasso.with(this).load(user.getDisplayImgeURL()).placeholder(ContextCompat.getDrawable(this, R.drawable.ic_rateourapp_men)).into(accountImageView);
                    }

                    showTab(currentTab);
                }
                break;
            // Codes 1113 and 1114 store the returned user and open the matching tab. A null
            // user does neither.
            case 1113:
                if (intent != null)
                    bundle = intent.getExtras();
                if (bundle != null) {
                    user = (User) bundle.get("user");

                    if (user != null) {
                        utils.saveUser(user);
                        showTab(1);
                    }
                }
                break;
            case 1114:
                if (intent != null)
                    bundle = intent.getExtras();
                if (bundle != null) {
                    user = (User) bundle.get("user");

                    if (user != null) {
                        utils.saveUser(user);
                        showTab(2);
                    }
                }
                break;

            // Both this case and the date and search cases below cast main_container's fragment to
            // HomeFragment, so they expect the home fragment to be in that container.
            case 1000:
                if (intent != null) {
                    savedSelection = utils.getJDate();
                    ((HomeFragment) fragmentManager.findFragmentById(R.id.main_container)).setJourneyDate(savedSelection);
                }
                break;

            case dateRequestCode: // Date Selector
                if (intent != null)
                    this.bundle = intent.getExtras();
                if (this.bundle != null) {
                    String selectedDate = this.bundle.getString("selectedDate");
                    ((HomeFragment) fragmentManager.findFragmentById(R.id.main_container)).applyDateSelection(selectedDate);
                }
                break;

            case searchRequestCode:
                if (intent != null)
                    this.bundle = intent.getBundleExtra("searchInfo");
                if (this.bundle != null) {
                    // The returned search replaces searchData, so the next home switch also passes
                    // it in the arguments.
                    searchData = (ABSearchData) this.bundle.getSerializable("Search");
                    ((HomeFragment) fragmentManager.findFragmentById(R.id.main_container)).applySearchData(searchData);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds popularCities as a new list from resources, so bundles handed out earlier keep
     * their old list. searchedCities is refilled from stored search history, adding each entry's
     * source and then its destination, skipping names already present. For example, history A→B
     * then B→C gives [A, B, C]. If reading the history throws, the searched list stays empty.
     */
    private void loadCities() {

        // Searched cities are refilled in place, so the home screen's bundle shows the new history.
        searchedCities.clear();
        popularCities = new ArrayList<String>(Arrays.asList(this.getResources().getStringArray(R.array.cities_list)));
        List<ABSearchData> searchList = null;

        try {
            // Search History
            searchList = (ArrayList<ABSearchData>) ABSearchData.listAll(ABSearchData.class);
        } catch (Exception e) {

        }

        if (searchList != null) {
            for (int i = 0; i < searchList.size(); i++) {
                if (!searchedCities.contains(searchList.get(i).getSourcename())) {
                    searchedCities.add(searchList.get(i).getSourcename());
                }
                if (!searchedCities.contains(searchList.get(i).getDestinationname())) {
                    searchedCities.add(searchList.get(i).getDestinationname());
                }
            }
        }
    }

    /**
     * Handles drawer items. Book ticket switches to home, sign-out asks for confirmation, and the
     * other items open their own screens as activities. The drawer is closed afterwards, and
     * returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_bookticket) {
            trackMenuClick(0);
            showTab(0);
        } else if (id == R.id.nav_cancelticket) {
            Intent intent = new Intent(this, ABCancelTicketFragment.class);
            // Started for a result, and a result code of 102 from that screen is applied as a new
            // search in onActivityResult.
            startActivityForResult(intent, 102);
        } else if (id == R.id.nav_notification) {
            Intent intent = new Intent(this, ABNotificationListFragment.class);
            startActivity(intent);
        } else if (id == R.id.nav_offers) {
            Intent intent = new Intent(this, ABOffersFragment.class);
            startActivity(intent);
        } else if (id == R.id.nav_aboutus) {
            Intent intent = new Intent(this, ABAboutFragment.class);
            startActivity(intent);
        } else if (id == R.id.nav_contactus) {
            Intent intent = new Intent(this, ABContactUsFragment.class);
            startActivity(intent);
        } else if (id == R.id.nav_feedback) {
            Intent intent = new Intent(this, ABWriteFeedbackFragment.class);
            startActivity(intent);
        } else if (id == R.id.nav_faq) {
            Intent intent = new Intent(this, ABFaqFragment.class);
            startActivity(intent);
        } else if (id == R.id.nav_terms) {
            Intent intent = new Intent(this, ABTermsFragment.class);
            startActivity(intent);
        } else if (id == R.id.nav_rateapp) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.app.abhibus"));
            startActivity(intent);
        } else if (id == R.id.nav_signout) {
            confirmSignOut();
        }
        /* Close Drawer */
        drawerLayout.closeDrawer(Gravity.LEFT);

        return true;
    }

    /**
     * Indices match the tab positions 0 to 3; any other value records nothing.
     */
    private void trackMenuClick(int index) {
        if (index == 0) {
            utils.trackEvent("Book Ticket_Menu");
        } else if (index == 1) {
            utils.trackEvent("My Account_Menu");
        } else if (index == 2) {
            utils.trackEvent("Abhicash_Menu");
        } else if (index == 3) {
            utils.trackEvent("Trips_Menu");
        }
    }

    /**
     * Asks for confirmation before signing out. Without a stored user or a non-empty key, it signs
     * out locally only. Otherwise it sends a logout with the device ID, app version, product code
     * and key. Both callbacks of that request sign out locally, so the device is signed out
     * whatever the server replies.
     */
    private void confirmSignOut() {
        if (!isFinishing()) {
            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(utils.createLightSpannable(getString(R.string.signout_msg)));
            alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    if (user == null || user.getKey() == null || user.getKey().equals("")) {
                        signOutLocally();
                    } else {
                        ABBaseModel model = new ABBaseModel();
                        model.setImei(utils.getAndroidId());
                        model.setVersion(utils.getVersion());
                        model.setPrd("ANDR");
                        model.setKey(user.getKey());
                        ABConnectionManager.getInstance(MainActivity.this).appLogout(model, MainActivity.this);
                    }

                }
            });

            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialogBuilder.show();
        }
    }

    /**
     * Resets the header to "Login" with the default avatar, hides sign-out, clears stored user
     * data, closes the drawer and shows the result message, then sets CustomModel's state to true.
     * An exception at any step skips the steps after it and is only printed.
     */
    void signOutLocally() {
        try {
            accountName.setText("Login");
            accountImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_rateourapp_men));
            navigationView.getMenu().findItem(R.id.nav_signout).setVisible(false);
            AppHelper.getInstance().clearUserData();
            try {
                drawerLayout.closeDrawer(Gravity.LEFT);
            } catch (Exception e) {
                e.printStackTrace();
            }
            showSignOutMessage(getString(R.string.signout_success));

            CustomModel.getInstance().changeState(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-cancellable, so OK is the only way out. OK sets reloadPending and reshows the current
     * tab, which drops all fragments and rebuilds the tab for a signed-out user. For example, tab
     * 2 then shows the showcase fragment.
     */
    private void showSignOutMessage(String message) {
        if (!isFinishing()) {
            alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog.setMessage(utils.createLightSpannable(message));
            alertDialog.setCancelable(false);
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.alert_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            reloadPending = true;
                            showTab(currentTab);
                            dialog.dismiss();
                        }
                    });

            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }

    /**
     * Server success and failure are handled the same way, so a failed logout still clears the
     * local session.
     */
    @Override
    public void onSuccess(ABBaseResponse response) {
        signOutLocally();
    }

    @Override
    public void onFailure(String message) {
        signOutLocally();
    }

    /**
     * Gives the connection manager this activity as the context for its logout callback.
     */
    @Override
    public Context getContext() {
        return this;
    }


}
