/*
 * Shows the wallet screen: a total balance, optional promotional and non-promotional balances, and
 * a tab pager whose tabs depend on flags from the server. A refresh, posted once the view is
 * built, calls fetchTransactions. That method either asks ABConnectionManager for transactions or,
 * with no network, starts a CashWalletSyncTask that reads local data. Server replies arrive in
 * onSuccess or onFailure, which merge new history with the locally cached list according to mode,
 * redraw through updateViews and pass the result to a CashWalletSyncTask. The fragment also
 * implements that task's listener, onSyncFinished and onDataLoaded. The callbacks write the fields
 * response, transactionDetails, transactions, mode and the two enable flags, and updateViews and
 * setupTabs read them.
 */
package com.zensavel.mobile.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavel.mobile.MainActivity;
import com.zensavel.mobile.adapters.PromoTabPagerAdapter;
import com.zensavel.mobile.background.CashWalletSyncTask;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABAbhiCashTransaction;
import com.zensavel.mobile.datamodel.ABAbhiCashTransactionResponse;
import com.zensavel.mobile.datamodel.ABRequest;
import com.zensavel.mobile.datamodel.ABTransactionDetails;
import com.zensavel.mobile.datamodel.LoadDetails;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements three callbacks: the pull-to-refresh listener, the wallet sync task listener and the
 * transactions request callback, so each kind of result comes back to this fragment.
 */
public class AbhiCashFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        CashWalletSyncTask.WalletSyncListener, ABConnectionManager.AbhiCashTransactionsCallback {
	private TextView promotionalTitleView;
	private TextView nonPromotionalAmountView;
	private TextView promotionalAmountView;
	private TextView nonPromotionalTitleView;
	private ImageView menuImageView;
	private LinearLayout promotionalNonPromotionalLayout;
	private LinearLayout nonPromotionalLayout;
	private LinearLayout walletLayout;
	private LinearLayout promotionalLayout;
	/**
	 * Last server reply. When it is non-null, updateViews prefers it over transactionDetails; when
	 * it is null, updateViews falls back to the details list.
	 */
	ABAbhiCashTransactionResponse response;
	PromoTabPagerAdapter pagerAdapter;
	ViewPager viewPager;
	private TabLayout tabLayout;
	private TabLayout.TabLayoutOnPageChangeListener tabPageChangeListener;
	/**
	 * Copied from onSyncFinished. onDataLoaded redraws balances only while this is true; otherwise
	 * it just closes the progress indicators.
	 */
	private boolean loadingInProgress;
	private User user;

	private AppHelper sessionManager;
	private CardView cardView;
	private TextView abhicashAmountView, toolbarTitleView;
	/**
	 * Counts the load-more requests actually sent, and trackAnalytics reports it.
	 */
	private int loadMoreAttempts;
	public ArrayList<ABTransactionDetails> transactionDetails;
	/**
	 * Public flags reset in onCreateView. In this class only trackAnalytics reads them, and
	 * pulledToRefresh is also set when a refresh request carries a transaction id.
	 */
	public boolean transferredAbhicash, redeemedCoupon, pulledToRefresh;
	/**
	 * mode is null for the first full load, or else one of the refresh_mode and load_mode strings.
	 * transferEnabled and addMoneyEnabled start at "0`"` and are compared with the
	 * promotional_show string in setupTabs to decide whether the transfer and add-money tabs
	 * exist.
	 */
	public String transferredValue, redeemedCouponCode, mode, transferEnabled = "0", addMoneyEnabled = "0";
	ArrayList<ABAbhiCashTransaction> transactions;
	public SwipeRefreshLayout swipeRefresh;
	/**
	 * Snapshot of the locally stored list, taken just before each request. onSuccess merges the
	 * new history with it, so it must be set before the reply arrives.
	 */
	private ArrayList<ABAbhiCashTransaction> cachedTransactions;
	/**
	 * Starts at "1" and is overwritten only by replies to load-more requests.
	 */
	public String canLoadMore;
	private LoadDetails loadDetails;
	boolean responseReceived;
	private View promotionalDivider;

	/**
	 * Keeps the previous user when the session returns none, because fetchTransactions sends no
	 * request without a user.
	 */
	private void updateUser() {
		if (sessionManager.getUser() != null) {
			user = sessionManager.getUser();
		}
	}

	/**
	 * Builds the view, resets per-view state, sets up tabs and pager, and then schedules the first
	 * refresh.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_ababhi_cash_detail, container, false);
		// These fields are reset here, so each recreated view starts with mode null and zero
		// counters; onRefresh may still switch mode to refresh_mode if an earlier load has been
		// recorded.
		sessionManager = AppHelper.getInstance();
		responseReceived = false;
		transferredAbhicash = false;
		redeemedCoupon = false;
		transferredValue = "0";
		redeemedCouponCode = "NA";
		mode = null;
		loadMoreAttempts = 0;
		pulledToRefresh = false;
		canLoadMore = "1";
		FragmentManager fm = getChildFragmentManager();
		menuImageView =  rootView.findViewById(R.id.menuImageView);
		toolbarTitleView =  rootView.findViewById(R.id.toolbarTitleTextView);
		promotionalTitleView =  rootView.findViewById(R.id.promotionaltitleTextView);
		promotionalAmountView =  rootView.findViewById(R.id.promotionalamountTextView);
		nonPromotionalTitleView =  rootView.findViewById(R.id.nonpromotionalTitleTextView);
		nonPromotionalAmountView =  rootView.findViewById(R.id.nonpromotionalamountTextView);
		walletLayout =  rootView.findViewById(R.id.walletLayout);
		promotionalNonPromotionalLayout =  rootView.findViewById(R.id.promotional_nonpromotionallayout);
		nonPromotionalLayout =  rootView.findViewById(R.id.nonpromotionalLayout);
		promotionalLayout =  rootView.findViewById(R.id.promotionalLayout);
		promotionalDivider =  rootView.findViewById(R.id.promotionaldivider);
		swipeRefresh =  rootView.findViewById(R.id.swiperefresh);
		// Pull-to-refresh starts off. The tab listener in setupTabs enables it only while position
		// 0 is selected.
		swipeRefresh.setEnabled(false);
		swipeRefresh.setOnRefreshListener(this);
		// Both balance panels and their divider start hidden. updateViews shows a panel only when
		// its show field matches the promotional_show string.
		nonPromotionalLayout.setVisibility(View.GONE);
		promotionalLayout.setVisibility(View.GONE);
		promotionalDivider.setVisibility(View.GONE);
		transactionDetails = new ArrayList<>();
		sessionManager.trackScreen("Abhicash Transactions");
		abhicashAmountView =  rootView.findViewById(R.id.abhicashamountTextview);

		tabLayout =  rootView.findViewById(R.id.abhiCash_tab_layout);


		viewPager =  rootView.findViewById(R.id.abhicash_pager);

		// Tabs must exist before the adapter is created, because the adapter is sized from the
		// current tab count.
		setupTabs();

		// The adapter count follows the tab count, and updateViews resets it each time the tabs
		// are rebuilt.
		pagerAdapter = new PromoTabPagerAdapter(this, fm, tabLayout.getTabCount());

		viewPager.setAdapter(pagerAdapter);


		// Clear the locally stored transactions once, the first time this screen is opened
		if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("transactions", false)) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
			editor.putBoolean("transactions", true);
			editor.commit();
			// The flag is committed before the delete, so a later open skips this block even if
			// the delete fails.
			ABAbhiCashTransaction.deleteAll(ABAbhiCashTransaction.class);

		}
		toolbarTitleView.setText(sessionManager.createRegularSpannable("abhicash"));
		updateUser();

		menuImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The cast assumes the host is MainActivity. The null check ignores clicks that
				// arrive after the fragment detaches.
				if (getActivity() != null) {
					((MainActivity) getActivity()).drawerLayout.openDrawer(Gravity.LEFT);
				}

			}
		});

		swipeRefresh.setRefreshing(false);

		// Posting runs onRefresh after the current layout pass instead of inside onCreateView, so
		// the view is attached when the refresh spinner is set.
		swipeRefresh.post(new Runnable() {
			@Override
			public void run() {

				onRefresh();
			}
		});

		return rootView;

	}

	/**
	 * Reads locally stored transactions through a sync task in its mode 1. A failure to start the
	 * task is ignored.
	 */
	private void loadOfflineTransactions() {
		try {
			CashWalletSyncTask cashWalletSyncTask = new CashWalletSyncTask(this, 1);
			cashWalletSyncTask.execute();
		} catch (Exception e) {
		}

	}

	/**
	 * Rebuilds the tab strip from scratch, so it can run again whenever transferEnabled or
	 * addMoneyEnabled change. Latest transactions always comes first and redeem/top-up is always
	 * present; add money is inserted second and transfer money last when enabled, giving two to
	 * four tabs. Example: addMoneyEnabled matching and transferEnabled "0" gives latest, add
	 * money, redeem.
	 */
	private void setupTabs()
	{
		// getResources and getString need an attached fragment, so the method returns early when
		// detached.
		if(getActivity() == null || !isAdded())
			return;

        tabLayout.removeAllTabs();
		String latestTransString = getResources().getString(R.string.latesttransactions);
		String redeemTopupString = getResources().getString(R.string.redeemTopup);
		String transferMoneyString = getResources().getString(R.string.transferMoney);
		String addMoneyString = getResources().getString(R.string.addMoney);
		tabLayout.addTab(tabLayout.newTab().setText(sessionManager.createLightSpannable(latestTransString)));
		if(addMoneyEnabled.equalsIgnoreCase(getString(R.string.promotional_show)))
			  tabLayout.addTab(tabLayout.newTab().setText(sessionManager.createLightSpannable(addMoneyString)));
		  tabLayout.addTab(tabLayout.newTab().setText(sessionManager.createLightSpannable(redeemTopupString)));
		  if(transferEnabled.equalsIgnoreCase(getString(R.string.promotional_show)))
			tabLayout.addTab(tabLayout.newTab().setText(sessionManager.createLightSpannable(transferMoneyString)));
			// Removing the earlier page listener before adding a new one keeps a single listener
			// across repeated calls.
			if (tabPageChangeListener != null)
				viewPager.removeOnPageChangeListener(tabPageChangeListener);
			tabPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
			viewPager.addOnPageChangeListener(tabPageChangeListener);


		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Only the first tab supports pull-to-refresh, so switching to any other tab
				// disables the gesture.
				if(tab.getPosition() != 0)
					swipeRefresh.setEnabled(false);
				else
					swipeRefresh.setEnabled(true);
				viewPager.setCurrentItem(tab.getPosition());

			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
		tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener unregisters on its first call, so the tab mode is chosen once per
				// setupTabs call.
				tabLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// Width in dp is pixels divided by density. 1080 px at density 3.0 gives 360 and
				// takes the fill branch, while 1080 px at 3.5 gives 308 and only sets scrollable
				// mode. With at most four tabs built above, the count test always holds.
				if ((int) (Resources.getSystem().getDisplayMetrics().widthPixels / Resources.getSystem().getDisplayMetrics().density) >= 360 && tabLayout.getTabCount() <= 4) {
					tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
					tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
				} else {
					tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
				}

			}
		});
		// Resizes the wallet panel for whichever balance panels are visible right now.
		updateLayoutParams();
	}


	/**
	 * Returns the host activity, which is null once the fragment is detached.
	 */
	@Override
	public Context getContext() {
		return getActivity();
	}

	/**
	 * The flag passed here decides how the next onDataLoaded is handled.
	 */
	@Override
	public void onSyncFinished(boolean finished) {
		loadingInProgress = finished;
	}

	/**
	 * Receives locally stored data from a sync task and stores it first. While loadingInProgress
	 * is true it redraws balances, and status 2 discards both lists. Otherwise it only closes
	 * whichever indicator the current mode opened: the dialog for a first or load-more fetch, or
	 * the swipe spinner for a refresh.
	 */
	@Override
	public void onDataLoaded(ArrayList<ABAbhiCashTransaction> data, ArrayList<ABTransactionDetails> details,
                             int status, String message) {
		responseReceived = true;
		transactions = data;
		transactionDetails = details;
		if (loadingInProgress && getActivity() != null && isAdded()) {
			if (status == 2) {
				transactions = null;
				transactionDetails = null;
				if (cardView != null) {
					cardView.setVisibility(View.GONE);
				}

			}
			// updateViews reads response before transactionDetails, so these local details show
			// only when no server reply is stored.
			updateViews();

		}

		else if (getActivity() != null && isAdded()) {

				if (mode == null) {
					((MainActivity) getActivity()).hideProgressDialog();

				}
				if (mode != null && mode.equalsIgnoreCase(getString(R.string.load_mode))) {
					((MainActivity) getActivity()).hideProgressDialog();

				}

				if (mode != null && mode.equalsIgnoreCase(getString(R.string.refresh_mode))) {
					if (swipeRefresh != null && swipeRefresh.isRefreshing()) {



						swipeRefresh.setRefreshing(false);

					}
				}


		}
	}

	/**
	 * Builds the request from mode and the cached list. With mode null it sets no mode or
	 * transaction id. For a refresh it sends the first cached id, and for load more the last
	 * cached id; for example, cached ids [90, 80, 70] send 90 on refresh and 70 on load more. With
	 * no network it reads local data and returns, and any exception is printed and swallowed.
	 */
	public void fetchTransactions() {
		try {

		    if(!sessionManager.isNetworkAvailable()) {
		        loadOfflineTransactions();
		        return;
            }
			if (user != null) {
				// The snapshot is taken before the request leaves, and onSuccess merges against
				// this same list.
				cachedTransactions = (ArrayList<ABAbhiCashTransaction>) ABAbhiCashTransaction
						.listAll(ABAbhiCashTransaction.class);
				ABRequest request = new ABRequest();
				request.setKey(user.getKey());
				request.setMethod("transactions");
				request.setDoFormatDate("1");

				if (mode == null) {
					request.setTransaction_id(null);
					request.setMode(null);
				} else {
					// In refresh or load-more mode with an empty cache, neither branch runs, so
					// the request carries no mode or transaction id.
					if (mode.equalsIgnoreCase(getString(R.string.refresh_mode)) && cachedTransactions != null
							&& cachedTransactions.size() > 0) {
						request.setMode(mode);
						request.setTransaction_id(cachedTransactions.get(0).getTransaction_id());
						// Marks pull-to-refresh for trackAnalytics only when a refresh request
						// actually carries an id.
						pulledToRefresh = true;
					} else if (mode.equalsIgnoreCase(getString(R.string.load_mode)) && cachedTransactions != null
							&& cachedTransactions.size() > 0) {
						// Counts only load-more requests that have a cached id to continue from.
						loadMoreAttempts++;
						request.setMode(mode);
						request.setTransaction_id(cachedTransactions.get(cachedTransactions.size() - 1).getTransaction_id());
					}
				}

				// The network is checked again after the offline branch above, so the else branch
				// runs only if the network drops between the two checks.
				if (sessionManager.isNetworkAvailable()) {
					if (getActivity() != null) {
						// A blocking dialog is shown for the first load and for load more. A
						// refresh relies on the swipe spinner instead.
						if ((mode == null))
							((MainActivity) getActivity()).showProgressDialog();
						else {
							if (mode != null && mode.equalsIgnoreCase(getString(R.string.load_mode)))
								((MainActivity) getActivity()).showProgressDialog();
						}
					}

					// The reply comes back asynchronously in onSuccess or onFailure on this
					// fragment.
					ABConnectionManager.getInstance(getActivity()).getAbhiCashTransactions(request, this);

				} else {
					try {
						CashWalletSyncTask cashWalletSyncTask = new CashWalletSyncTask(this, 1);
						cashWalletSyncTask.execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}

	/**
	 * Records a successful sync first, even if the fragment has detached, so the next onRefresh
	 * sends a refresh request. It then rebuilds the details entry from the reply, filling absent
	 * fields with "0" or string resources. Finally it merges the history by mode, redraws, and
	 * passes the reply to a sync task.
	 */
	@Override
	public void onSuccess(ABAbhiCashTransactionResponse response) {
		responseReceived = true;
		loadDetails = new LoadDetails();
		loadDetails.setSyncDate(sessionManager.getCurrentDayAndTime());
		loadDetails.setSyncStatus(true);
		sessionManager.saveAbhicashLoadDetails(loadDetails);
		this.response = response;
		// Reset on every reply, so details from an earlier reply never survive a new one.
		transactionDetails = new ArrayList<>();
		if (getActivity() == null || !isAdded())
			return;

		if (response != null) {

			// canLoadMore changes only on load-more replies that include the field. First-load and
			// refresh replies leave it alone.
			if (response.getCanLoadMore() != null && mode != null && mode.equalsIgnoreCase(getString(R.string.load_mode))){
				canLoadMore = response.getCanLoadMore();
			}



			if (response.getStatus().equalsIgnoreCase("Success")) {

				// Null-safe copy of the reply. Fields inside a missing promotional or
				// non-promotional section stay unset, while missing single fields get "0" or a
				// string resource.
				ABTransactionDetails details = new ABTransactionDetails();

				if (response.getWallet_balance() != null) {
					details.setWallet_balance(response.getWallet_balance());
				}

				if (response.getNon_promotional() != null) {

					if (response.getNon_promotional().getBalance() != null) {
						details.setNonpromotional_balance(response.getNon_promotional().getBalance());
					} else
						details.setNonpromotional_balance("0");

					if (response.getNon_promotional().getShow() != null) {
						details.setNonpromotional_show(response.getNon_promotional().getShow());
					} else
						details.setNonpromotional_show("0");

					if (response.getNon_promotional().getTitle() != null) {
						details.setNonpromotional_title(response.getNon_promotional().getTitle());
					} else
						details.setNonpromotional_title(getString(R.string.nonpromotional));
				}

				if (response.getPromotional() != null) {

					if (response.getPromotional().getBalance() != null) {
						details.setPromotional_balance(response.getPromotional().getBalance());
					} else
						details.setPromotional_balance("0");

					if (response.getPromotional().getShow() != null) {
						details.setPromotional_show(response.getPromotional().getShow());
					} else
						details.setPromotional_show("0");

					if (response.getPromotional().getTitle() != null) {
						details.setPromotional_title(response.getPromotional().getTitle());
					} else
						details.setPromotional_title(getString(R.string.promotional));
				}

				if (response.getTransfer() != null) {
					details.setTransfer(response.getTransfer());
				} else
					details.setTransfer("0");

				if (response.getEnable_AddMoney() != null) {
					details.setEnable_AddMoney(response.getEnable_AddMoney());
				} else
					details.setEnable_AddMoney("0");

				if (response.getMin_AddValue() != null) {
					details.setMin_AddValue(response.getMin_AddValue());
				} else
					details.setMin_AddValue(getString(R.string.min_Addvalue));

				if (response.getMax_AddValue() != null) {
					details.setMax_AddValue(response.getMax_AddValue());
				} else
					details.setMax_AddValue(getString(R.string.max_Addvalue));

				// At most one entry is ever added, and updateViews reads only index 0.
				transactionDetails.add(details);

				if (response.getHistory() != null) {

					// The first load replaces the list with the reply's history as it is.
					if (mode == null) {
						transactions = response.getHistory();

					}

					else if (mode != null && mode.equalsIgnoreCase(getString(R.string.refresh_mode))) {

						// A refresh puts new items ahead of the cached ones: history [N1, N2] with
						// cache [C1, C2] gives [N1, N2, C1, C2].
						transactions = new ArrayList<>();

						for (ABAbhiCashTransaction transaction : response.getHistory()) {
							transactions.add(transaction);
						}

						for (ABAbhiCashTransaction transaction : cachedTransactions) {
							transactions.add(transaction);
						}

					} else if (mode != null && mode.equalsIgnoreCase(getString(R.string.load_mode))) {

						// Load more appends the reply after the cache: cache [C1, C2] with history
						// [C3] gives [C1, C2, C3].
						transactions = new ArrayList<>();

						for (ABAbhiCashTransaction transaction : cachedTransactions) {
							transactions.add(transaction);
						}

						for (ABAbhiCashTransaction transaction : response.getHistory()) {
							transactions.add(transaction);
						}

					}

					if (getActivity() != null) {


							((MainActivity) getActivity()).hideProgressDialog();



					}

					if (swipeRefresh != null && swipeRefresh.isRefreshing()) {



						swipeRefresh.setRefreshing(false);

					}

					// Redraws from the stored reply, then passes the reply and the current mode to
					// a sync task in its mode 0. A failure to start the task is ignored.
					updateViews();
					try {
						CashWalletSyncTask cashWalletSyncTask = new CashWalletSyncTask(this, 0, response, mode);
						cashWalletSyncTask.execute();
					} catch (Exception e) {
					}
				} else {
					if (getActivity() != null) {


							((MainActivity) getActivity()).hideProgressDialog();



					}
					// With no history, the tab strip is rebuilt here and transactions keeps its
					// previous value.
					setupTabs();

					if (mode != null && mode.equalsIgnoreCase(getString(R.string.refresh_mode))) {
						if (swipeRefresh != null && swipeRefresh.isRefreshing()) {



							swipeRefresh.setRefreshing(false);

						}
					}

					updateViews();
					try {
						// An empty reply object goes to a sync task in its mode 1, the same call
						// used for non-success replies and for onFailure.
						CashWalletSyncTask cashWalletSyncTask = new CashWalletSyncTask(this, 1, new ABAbhiCashTransactionResponse());
						cashWalletSyncTask.execute();
					} catch (Exception e) {
					}
				}
			} else {
				setupTabs();

				if (mode != null && mode.equalsIgnoreCase(getString(R.string.refresh_mode))) {
					if (swipeRefresh != null && swipeRefresh.isRefreshing()) {



						swipeRefresh.setRefreshing(false);

					}
				}

				updateViews();
				try {
					CashWalletSyncTask cashWalletSyncTask = new CashWalletSyncTask(this, 1, new ABAbhiCashTransactionResponse());
					cashWalletSyncTask.execute();
				} catch (Exception e) {
				}
			}
		} else {
			setupTabs();
			if (mode != null && mode.equalsIgnoreCase(getString(R.string.refresh_mode))) {
				if (swipeRefresh != null && swipeRefresh.isRefreshing()) {



					swipeRefresh.setRefreshing(false);

				}
			}

			// A null reply clears both lists, and response is null as well. updateViews then shows
			// zero balances and leaves the panels as they were.
			transactionDetails = null;
			transactions = null;
			updateViews();
			try {
				// The sync task runs in its mode 2 and is handed the null reply.
				CashWalletSyncTask cashWalletSyncTask = new CashWalletSyncTask(this, 2, response);
				cashWalletSyncTask.execute();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Returns early when detached, so nothing is recorded in that case. Otherwise it stops a
	 * refresh spinner and records the sync as done, so later refreshes send refresh requests. It
	 * then falls back to locally stored data through a sync task in its mode 1.
	 */
	@Override
	public void onFailure(String msg) {
		if (!isAdded() || getActivity() == null) {
			return;
		}
		if (mode != null && mode.equalsIgnoreCase(getString(R.string.refresh_mode))) {
			if (swipeRefresh != null && swipeRefresh.isRefreshing()) {



				swipeRefresh.setRefreshing(false);

			}
		}
		loadDetails = new LoadDetails();
		loadDetails.setSyncDate(sessionManager.getCurrentDayAndTime());
		loadDetails.setSyncStatus(true);
		sessionManager.saveAbhicashLoadDetails(loadDetails);
		try {
			CashWalletSyncTask cashWalletSyncTask = new CashWalletSyncTask(this, 1, new ABAbhiCashTransactionResponse());
			cashWalletSyncTask.execute();
		} catch (Exception e) {
		}
	}

	/**
	 * Takes values from the server reply when present, else from the first stored details entry,
	 * else keeps zero balances and the default titles. It also copies the transfer and add-money
	 * flags, which the setupTabs call below uses to rebuild the tabs.
	 */
	private void updateViews() {

		if (getActivity() == null || !isAdded())
			return;

		// Balances are parsed with Float.parseFloat, so a non-numeric balance string throws
		// NumberFormatException here.
		Float walletBalance = 0F;
		Float promotionalBalance = 0F;
		Float nonPromotionalBalance = 0F;

		String promotionalTitle = getString(R.string.promotional);
		String nonPromotionalTitle = getString(R.string.nonpromotional);

		ABTransactionDetails userDetails = new ABTransactionDetails();

		if (response != null) {

			if (response.getWallet_balance() != null) {
				walletBalance = Float.parseFloat(response.getWallet_balance());
			}
			if (response.getTransfer() != null) {
				transferEnabled = response.getTransfer();
			}
			if (response.getEnable_AddMoney() != null) {
				addMoneyEnabled = response.getEnable_AddMoney();
			}
			if (response.getNon_promotional() != null && response.getNon_promotional().getBalance() != null) {
				nonPromotionalBalance = Float.parseFloat(response.getNon_promotional().getBalance());
			}
			if (response.getPromotional() != null && response.getPromotional().getBalance() != null) {
				promotionalBalance = Float.parseFloat(response.getPromotional().getBalance());
			}
			if (response.getPromotional() != null && response.getPromotional().getTitle() != null) {
				promotionalTitle = response.getPromotional().getTitle();
			}
			if (response.getNon_promotional() != null && response.getNon_promotional().getTitle() != null) {
				nonPromotionalTitle = response.getNon_promotional().getTitle();
			}

			// Each panel shows only when its show field equals the promotional_show string,
			// ignoring case. A missing section hides the panel.
			if (response.getPromotional() != null && response.getPromotional().getShow() != null &&
					response.getPromotional().getShow().equalsIgnoreCase(
						getString(R.string.promotional_show))) {

				promotionalLayout.setVisibility(View.VISIBLE);

			} else
				promotionalLayout.setVisibility(View.GONE);

			if (response.getNon_promotional() != null && response.getNon_promotional().getShow() != null &&
					response.getNon_promotional().getShow().equalsIgnoreCase(
						getString(R.string.promotional_show))) {

				nonPromotionalLayout.setVisibility(View.VISIBLE);

			} else
				nonPromotionalLayout.setVisibility(View.GONE);


		} else if (transactionDetails != null && transactionDetails.size() > 0) {
			// A null first entry skips this block and leaves balances at zero and panel visibility
			// unchanged.
			ABTransactionDetails details = transactionDetails.get(0);
			if(details != null) {
				if (details.getWallet_balance() != null) {
					walletBalance = Float.parseFloat(details.getWallet_balance());
				}
				if (details.getTransfer() != null) {
					transferEnabled = details.getTransfer();
				}
				if (details.getEnable_AddMoney() != null) {
					addMoneyEnabled = details.getEnable_AddMoney();
				}
				if (details.getNonpromotional_title() != null) {
					nonPromotionalTitle = details.getNonpromotional_title();
				}
				if (details.getNonpromotional_balance() != null) {
					nonPromotionalBalance = Float.parseFloat(details.getNonpromotional_balance());
				}
				if (details.getPromotional_title() != null) {
					promotionalTitle = details.getPromotional_title();
				}
				if (details.getPromotional_balance() != null) {
					promotionalBalance = Float.parseFloat(details.getPromotional_balance());
				}

				if (details.getPromotional_show() != null && details.getPromotional_show().equalsIgnoreCase(
						getString(R.string.promotional_show))) {

					promotionalLayout.setVisibility(View.VISIBLE);

				} else
					promotionalLayout.setVisibility(View.GONE);

				if (details.getNonpromotional_show() != null && details.getNonpromotional_show().equalsIgnoreCase(
						getString(R.string.promotional_show))) {
					nonPromotionalLayout.setVisibility(View.VISIBLE);
				} else
					nonPromotionalLayout.setVisibility(View.GONE);
			}
		}

		// The divider shows whenever at least one panel is visible, and updateLayoutParams reads
		// all three visibilities next.
		if (nonPromotionalLayout.getVisibility() == View.VISIBLE || promotionalLayout.getVisibility() == View.VISIBLE)
			promotionalDivider.setVisibility(View.VISIBLE);
		else
			promotionalDivider.setVisibility(View.GONE);

		updateLayoutParams();

		// Locale.US keeps a dot as the decimal separator on every device, so a balance of "125.5"
		// shows as the rupee string followed by 125.50.
		abhicashAmountView.setText(getString(R.string.rupeestring) + String.format(Locale.US, "%.2f", walletBalance));
		abhicashAmountView.invalidate();

		promotionalAmountView.setText(getString(R.string.rupeestring) + String.format(Locale.US, "%.2f", promotionalBalance));
		promotionalAmountView.invalidate();

		nonPromotionalAmountView.setText(getString(R.string.rupeestring) + String.format(Locale.US, "%.2f", nonPromotionalBalance));
		nonPromotionalAmountView.invalidate();

		promotionalTitleView.setText(promotionalTitle);
		nonPromotionalTitleView.setText(nonPromotionalTitle);
		promotionalTitleView.invalidate();
		nonPromotionalTitleView.invalidate();

		// The tabs may change after the flags above are copied, so the adapter count is updated
		// right after they are rebuilt.
		setupTabs();
		pagerAdapter.setCount(tabLayout.getTabCount());

		abhicashAmountView.setTypeface(sessionManager.getRegularTypeface());
		promotionalTitleView.setTypeface(sessionManager.getLightTypeface());
		promotionalAmountView.setTypeface(sessionManager.getLightTypeface());
		nonPromotionalTitleView.setTypeface(sessionManager.getLightTypeface());
		nonPromotionalAmountView.setTypeface(sessionManager.getLightTypeface());

	}

	/**
	 * With no balance panel or divider visible, the wallet panel takes the full width. Otherwise
	 * it gets weight 0.65 next to the panel group at 0.45, both with zero width so the weights
	 * decide the split.
	 */
	private void updateLayoutParams(){

		if(promotionalDivider.getVisibility() == View.GONE
		&& promotionalLayout.getVisibility() == View.GONE
		&& nonPromotionalLayout.getVisibility() == View.GONE)
		{
			walletLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

		}
		else {

			walletLayout.setLayoutParams(new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 0.65f));
			promotionalNonPromotionalLayout.setLayoutParams(new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, (float) 0.45));

		}
	}

	/**
	 * Sends one analytics event with the transfer, redeem, load-more and refresh state, and logs
	 * the same map as JSON. It also sends a screen event, plus separate redeem and transfer events
	 * when those flags are set. Any exception is swallowed.
	 */
	public void trackAnalytics() {
		try {
			Map<String, String> properties = new HashMap<String, String>();
			if (transferredAbhicash) {
				properties.put("Transferred Abhicash", "YES");
			} else {
				properties.put("Transferred Abhicash", "NO");
			}
			properties.put("Transferred Abhicash Value", transferredValue);
			if (redeemedCoupon) {
				properties.put("Redeemed Coupon", "YES");
			} else {
				properties.put("Redeemed Coupon", "NO");
			}
			properties.put("Redeemed Coupon Code", redeemedCouponCode);
			// This counts attempts made since the view was last created, because onCreateView
			// resets it.
			properties.put("Load more Attempts", String.valueOf(loadMoreAttempts));
			if (pulledToRefresh) {
				properties.put("Pull down to refresh", "YES");
			} else {
				properties.put("Pull down to refresh", "No");
			}
			sessionManager.tagEvent("Abhicash", properties);
			com.google.gson.Gson gson = new com.google.gson.Gson();
			String props = gson.toJson(properties);
			sessionManager.logEvent("Localytics", props);

			HashMap<String, String> gaProperties = new HashMap<String, String>();

			gaProperties.put("Category", "Search Bus Screen-abhicash");
			gaProperties.put("Action", "Search Bus Screen-abhicash-click");
			gaProperties.put("Label", "Users clicked abhicash button");

			sessionManager.trackGaEvent("abhicash", gaProperties);

			if (redeemedCoupon) {

				HashMap<String, String> RedeemProperties = new HashMap<String, String>();

				RedeemProperties.put("Category", "Search Bus Screen-abhicash-Redeem");
				RedeemProperties.put("Action", "Search Bus Screen-abhicash-Redeem-Click");
				RedeemProperties.put("Label", "Users clicked redeem button to redeem the coupon code");
				sessionManager.trackGaEvent("Redeem", RedeemProperties);
			}

			if (transferredAbhicash) {

				HashMap<String, String> TransferAbhicashProperties = new HashMap<String, String>();

				TransferAbhicashProperties.put("Category", "Search Bus Screen-abhicash-Transfer");
				TransferAbhicashProperties.put("Action", "Search Bus Screen-abhicash-Transfer-Click");
				TransferAbhicashProperties.put("Label", "Users clicked Transfer button to transfer the abhicash amount");
				sessionManager.trackGaEvent("Transfer", TransferAbhicashProperties);
			}

		} catch (Exception e) {

		}
	}

	/**
	 * For the first load, or when the stored details report an unfinished sync, mode is left as it
	 * is. Once a sync is recorded, it shows the spinner and sets mode to refresh_mode, so
	 * fetchTransactions sends the first cached transaction id.
	 */
	@Override
	public void onRefresh() {

		try {

			if (sessionManager.getAbhicashLoadDetails() == null)
				fetchTransactions();

			else if (sessionManager.getAbhicashLoadDetails() != null && !sessionManager.getAbhicashLoadDetails().getSyncStatus())
				fetchTransactions();
			else {

				swipeRefresh.setRefreshing(true);
				mode = getString(R.string.refresh_mode);
				fetchTransactions();

			}

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
