/*
 * Robolectric tests of the home screen's wallet tab: what a guest sees, the balances and
 * transaction rows after login, a pull-to-refresh after money is added at the server, an offline
 * reload from the local store, and clearing on logout. openWallet finds the tab's fragment and
 * waits for both the balance text and the first page. The other tests' helpers page() and rows()
 * read pages out of that fragment's child fragment manager. Pages only count once their views
 * exist, so callers wait on page() rather than reading it once.
 */
package com.zensavel.mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.app.abhibus.R;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABAbhiCashTransaction;
import com.zensavel.mobile.datamodel.ABPaymentRequestAddMoney;
import com.zensavel.mobile.datamodel.ABPaymentResponse;
import com.zensavel.mobile.fragments.AbhiCashFragment;
import com.zensavel.mobile.fragments.WalletFragment;
import com.zensavel.mobile.utils.AppHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Job 15: the wallet tab: balances and transactions from getWallet, refreshed and kept in the local store. */
public class WalletTest extends AppTestBase {

    /** Opens the wallet tab of the home screen as a tap on it does, and waits for the balance shown. */
    static AbhiCashFragment openWallet(MainActivity main, String balance) throws Exception {
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(2).select();
        // Runs the transaction that the tab selection committed, so the lookup by tag on the next
        // line can find the fragment.
        main.getSupportFragmentManager().executePendingTransactions();
        AbhiCashFragment wallet = (AbhiCashFragment) main.getSupportFragmentManager().findFragmentByTag(AbhiCashFragment.class.getName());
        // The wait also covers page 0, because rows() and the callers use that page right away.
        waitFor(() -> wallet.getView() != null && texts(wallet.getView()).contains(balance) && page(wallet, 0) != null);
        return wallet;
    }

    /** The wallet page of the given Type among the pages the pager has built. */
    static WalletFragment page(AbhiCashFragment wallet, int type) {
        // A fragment whose view is gone is skipped, so a page the pager built and then tore down
        // gives null, just as an unbuilt one does.
        for (Fragment f : wallet.getChildFragmentManager().getFragments()) {
            // Matches only when the "Type" argument is an Integer equal to type; a page with no
            // such argument is passed over.
            if (f instanceof WalletFragment && f.getView() != null && Integer.valueOf(type).equals(f.getArguments().get("Type"))) {
                return (WalletFragment) f;
            }
        }
        return null;
    }

    /** The rows the transaction list of the first page shows, one text per row. */
    static String rows(AbhiCashFragment wallet) {
        ListView list = page(wallet, 0).getView().findViewById(R.id.transactionsListView);
        StringBuilder out = new StringBuilder();
        // getView is called with no view to reuse, so every row the adapter holds is built,
        // including rows scrolled off screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return out.toString();
    }

    @Test
    public void walletShowsBalancesAndTransactionsRefreshesAndReloadsFromStore() throws Exception {
        MainActivity guest = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) guest.findViewById(R.id.main_tab_layout)).getTabAt(2).select();
        // Runs the tasks queued on the main looper, so the tab's fragment is shown before its text
        // is read.
        shadowIdle();
        String showcase = texts(guest.findViewById(R.id.abhicashshowcase_container));
        assertTrue(showcase, showcase.contains("Login") && showcase.contains("Register"));

        logIn("ravi@example.com", "ravi1234");
        // A new home screen is built after logIn, so it starts as the logged-in user.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AbhiCashFragment wallet = openWallet(main, "Rs. 2600.00");
        String header = texts(wallet.getView());
        assertTrue(header, header.contains("Promotional Balance | Rs. 100.00") && header.contains("NonPromotional Balance | Rs. 2500.00")
                && header.contains("Transactions | Add Money | Redeem Topup | Transfer Money"));
        String rows = rows(wallet);
        // Checks only the order of the two rows and that a +Rs. 2500 row exists.
        assertTrue(rows, rows.indexOf("Welcome cash") < rows.indexOf("Opening balance") && rows.contains("+ Rs. 2500"));

        // Money added elsewhere (an add-money order the billing side marks paid), then pull to refresh.
        ABPaymentRequestAddMoney order = new ABPaymentRequestAddMoney();
        // The order is placed through the connection manager rather than the UI, for the logged-in
        // user's key.
        order.setKey(AppHelper.getInstance().getUser().getKey());
        order.setAmount("400");
        final ABPaymentResponse[] placed = new ABPaymentResponse[1];
        ABConnectionManager.getInstance(main).makePaymentNew(order, new ABConnectionManager.MakePaymentNewCallback() {
            public void onSuccess(ABPaymentResponse response) { placed[0] = response; }
            public void onFailure(String message) { fail(message); }
        });
        // The order is placed asynchronously; its reference is needed for setPaid.
        waitFor(() -> placed[0] != null);
        server.setPaid(placed[0].getReference());
        wallet.onRefresh();
        // 2600 + 400 = 3000; the new row must appear as well as the new balance.
        waitFor(() -> texts(wallet.getView()).contains("Rs. 3000.00") && page(wallet, 0) != null && rows(wallet).contains("Money added"));
        assertTrue(rows(wallet), rows(wallet).indexOf("Money added") < rows(wallet).indexOf("Welcome cash"));

        // Offline, a fresh home screen reloads the wallet from the local store in the same order.
        Shadows.shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AbhiCashFragment offline = openWallet(Robolectric.buildActivity(MainActivity.class).setup().get(), "Rs. 3000.00");
        waitFor(() -> rows(offline).contains("Opening balance"));
        String stored = rows(offline);
        assertTrue(stored, stored.indexOf("Money added") < stored.indexOf("Welcome cash")
                && stored.indexOf("Welcome cash") < stored.indexOf("Opening balance"));
        // Counts occurrences by splitting: one "Money added" gives two pieces. Rows end in a
        // newline, so the last piece is never empty and never dropped by split.
        assertEquals(1, stored.split("Money added").length - 1);

        // Logging out clears the local wallet tables.
        AppHelper.getInstance().clearUserData();
        // Clearing may finish later, so this waits until the transaction table is empty.
        waitFor(() -> ABAbhiCashTransaction.listAll(ABAbhiCashTransaction.class).isEmpty());
    }

    /**
     * Runs everything queued on the main looper.
     */
    static void shadowIdle() {
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
