/*
 * Copies a wallet reply into two local tables on a background thread, then reads the tables back
 * for the screen. The constructor's mode picks the work. Mode 0 rewrites the balance row from the
 * reply and, when the reply has history, rewrites or extends the stored transactions. Mode 1 only
 * reads both tables, and mode 2 empties both tables and reads them again. runInBackground fills
 * the cashTransactions and transactionDetails fields, and deliverResult hands them to the listener
 * on the main thread.
 */
package com.zensavel.mobile.background;

import android.content.Context;
import android.os.AsyncTask;

import com.zensavel.mobile.datamodel.ABAbhiCashTransaction;
import com.zensavel.mobile.datamodel.ABAbhiCashTransactionResponse;
import com.zensavel.mobile.datamodel.ABTransactionDetails;
import com.app.abhibus.R;

import java.util.ArrayList;

public class CashWalletSyncTask extends AsyncTask<String, Object, Boolean> {

    /**
     * Receives the outcome on the main thread, but getContext is also called from the background
     * thread to read string resources for default titles, add limits and the sync mode names.
     */
    public interface WalletSyncListener {
        void onSyncFinished(boolean success);

        /**
         * Called only for modes other than 0 and 2. It gets the lists read by the task and the
         * reply's message, or null when there is no reply.
         */
        void onDataLoaded(ArrayList<ABAbhiCashTransaction> pTransactions, ArrayList<ABTransactionDetails> details, int pMode, String message);

        Context getContext();
    }

    /**
     * Set to true at the end of runInBackground. Only the returned value reaches deliverResult.
     */
    private boolean succeeded;
    private WalletSyncListener listener;
    int mode;
    /**
     * May be null. Mode 0 then builds no balance row and changes no stored transactions.
     */
    ABAbhiCashTransactionResponse response = null;
    /**
     * A new instance is made for each copied history entry, so each save is a fresh object rather
     * than the reply's own entry.
     */
    private ABAbhiCashTransaction currentTransaction = null;
    /**
     * Working list for refresh mode: the reply's entries first, then the rows read at the start.
     */
    private ArrayList<ABAbhiCashTransaction> history;

    /**
     * Holds the result of the latest listAll read, and stays null if that read threw. In mode 0 it
     * first holds the rows read before any change, and refresh mode uses them.
     */
    ArrayList<ABAbhiCashTransaction> cashTransactions = null;
    /**
     * In mode 0 the new balance row is appended to the list read before the table was cleared. The
     * list is replaced only if the reply's history triggers the final re-read.
     */
    ArrayList<ABTransactionDetails> transactionDetails = null;
    /**
     * Used only in mode 0 when the response has history. With null, the stored history is replaced
     * by the response history. A value equal to the refresh_mode string puts the new ones before the
     * rows read at the start, newest first as the screen shows them. A value equal to load_mode
     * appends without deleting anything.
     */
    private String syncMode;

    public CashWalletSyncTask(WalletSyncListener listener, int mode, ABAbhiCashTransactionResponse response) {
        this.listener = listener;
        this.mode = mode;
        this.response = response;
    }

    /** Also takes the sync mode, matched against the refresh and load mode strings. */
    public CashWalletSyncTask(WalletSyncListener listener, int mode, ABAbhiCashTransactionResponse response, String pSyncMode) {
        this.listener = listener;
        this.mode = mode;
        this.response = response;
        this.syncMode = pSyncMode;
    }

    /**
     * Mode 2 never touches the listener in the background and never reaches onDataLoaded, so this
     * task can run with no listener.
     */
    public CashWalletSyncTask() {
        this(null, 2, null);
    }

    /**
     * With no reply, mode 1 passes a null message to onDataLoaded.
     */
    public CashWalletSyncTask(WalletSyncListener listener, int mode) {
        this(listener, mode, null);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        return runInBackground(strings);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        deliverResult(result);
    }

    protected Boolean runInBackground(String... strings) {
        if (mode == 0) {
            try {
                // The tables are read before anything is deleted so that refresh mode can re-save
                // the old transactions after the new ones. A failed read is dropped and leaves the
                // fields null.
                cashTransactions = (ArrayList<ABAbhiCashTransaction>) ABAbhiCashTransaction.listAll(ABAbhiCashTransaction.class);
                transactionDetails = (ArrayList<ABTransactionDetails>) ABTransactionDetails.listAll(ABTransactionDetails.class);

            } catch (Exception e) {

            }
            // The balance table is cleared only when the read returned rows. There is one balance
            // row per sync.
            if (transactionDetails != null && transactionDetails.size() > 0) {
                ABTransactionDetails.deleteAll(ABTransactionDetails.class);
            }
            // This local shadows the field of the same name, so the field is reached below as
            // this.transactionDetails.
            ABTransactionDetails transactionDetails = new ABTransactionDetails();
            if (response != null) {
                // Each missing value falls back to a default. Balances and show flags become "0",
                // and titles come from a string resource when the listener has a context,
                // otherwise from fixed English text. For example, promotional {balance "50", show
                // null, title null} gives balance "50", show "0" and the R.string.promotional
                // title.
                if (response.getWallet_balance() != null) {
                    transactionDetails.setWallet_balance(response.getWallet_balance());
                }
                if (response.getNon_promotional() != null) {
                    if (response.getNon_promotional().getBalance() != null) {
                        transactionDetails.setNonpromotional_balance(response.getNon_promotional().getBalance());
                    } else {
                        transactionDetails.setNonpromotional_balance("0");
                    }

                    if (response.getNon_promotional().getShow() != null) {
                        transactionDetails.setNonpromotional_show(response.getNon_promotional().getShow());
                    } else {
                        transactionDetails.setNonpromotional_show("0");
                    }
                    if (response.getNon_promotional().getTitle() != null) {
                        transactionDetails.setNonpromotional_title(response.getNon_promotional().getTitle());
                    } else {
                        if (listener != null && listener.getContext() != null) {
                            transactionDetails.setNonpromotional_title(listener.getContext().getString(R.string.nonpromotional));
                        } else {
                            transactionDetails.setNonpromotional_title("NonPromotional Balance");
                        }

                    }

                } else {
                    // When the whole non-promotional group is missing, the fixed title is used
                    // without any resource lookup.
                    transactionDetails.setNonpromotional_balance("0");
                    transactionDetails.setNonpromotional_show("0");
                    transactionDetails.setNonpromotional_title("NonPromotional Balance");

                }

                if (response.getPromotional() != null) {
                    if (response.getPromotional().getBalance() != null) {
                        transactionDetails.setPromotional_balance(response.getPromotional().getBalance());
                    } else {
                        transactionDetails.setPromotional_balance("0");
                    }

                    if (response.getPromotional().getShow() != null) {
                        transactionDetails.setPromotional_show(response.getPromotional().getShow());
                    } else {
                        transactionDetails.setPromotional_show("0");
                    }
                    if (response.getPromotional().getTitle() != null) {

                        transactionDetails.setPromotional_title(response.getPromotional().getTitle());
                    } else {
                        if (listener != null && listener.getContext() != null) {
                            transactionDetails.setPromotional_title(listener.getContext().getString(R.string.promotional));
                        } else {
                            transactionDetails.setPromotional_title("Promotional Balance");
                        }
                    }

                } else {
                    transactionDetails.setPromotional_balance("0");
                    transactionDetails.setPromotional_show("0");
                    transactionDetails.setPromotional_title("Promotional Balance");
                }
                if (response.getTransfer() != null) {
                    transactionDetails.setTransfer(response.getTransfer());
                } else {
                    transactionDetails.setTransfer("0");
                }
                // These fallbacks read resources through the listener with no null check. So a
                // reply that lacks either add limit needs a listener that returns a context.
                if (response.getMax_AddValue() != null) {
                    transactionDetails.setMax_AddValue(response.getMax_AddValue());
                } else {
                    transactionDetails.setMax_AddValue(listener.getContext().getString(R.string.max_Addvalue));
                }
                if (response.getMin_AddValue() != null) {
                    transactionDetails.setMin_AddValue(response.getMin_AddValue());
                } else {
                    transactionDetails.setMin_AddValue(listener.getContext().getString(R.string.min_Addvalue));
                }

                // The list is null here when the first read threw.
                if (this.transactionDetails == null) {
                    this.transactionDetails = new ArrayList<ABTransactionDetails>();
                }
                this.transactionDetails.add(transactionDetails);
                // This save is outside any try block, so a failure here ends the background work
                // with an exception.
                transactionDetails.save();
            }


            // An empty or missing history leaves the stored transactions untouched, and then
            // neither list is read again.
            if (response != null && response.getHistory() != null && response.getHistory().size() > 0) {
                history = new ArrayList();
                try {
                    // With no sync mode, the stored transactions are replaced by exactly the
                    // reply's entries.
                    if (syncMode == null) {
                        ABAbhiCashTransaction.deleteAll(ABAbhiCashTransaction.class);
                        for (ABAbhiCashTransaction temp : response.getHistory()) {
                            currentTransaction = new ABAbhiCashTransaction();
                            currentTransaction.setAmount(temp.getAmount());
                            currentTransaction.setCreate_date(temp.getCreate_date());
                            currentTransaction.setDescription(temp.getDescription());
                            currentTransaction.setReference(temp.getReference());
                            currentTransaction.setStatus(temp.getStatus());
                            currentTransaction.setTransaction_mode(temp.getTransaction_mode());
                            currentTransaction.setTransaction_type(temp.getTransaction_type());
                            currentTransaction.setType(temp.getType());
                            // Each copied row gets an empty wallet balance instead of the reply's
                            // value.
                            currentTransaction.setWallet_balance("");
                            currentTransaction.setTransaction_id(temp.getTransaction_id());

                            currentTransaction.setMainBalance(temp.getMainBalance());
                            currentTransaction.setPromoBalance(temp.getPromoBalance());
                            currentTransaction.setExpiry(temp.getExpiry());
                            currentTransaction.setWtCreatedDt(temp.getWtCreatedDt());
                            currentTransaction.save();
                        }
                    } else if (syncMode != null && syncMode.equalsIgnoreCase(listener.getContext().getString(R.string.refresh_mode))) {
                        ABAbhiCashTransaction.deleteAll(ABAbhiCashTransaction.class);
                        history = new ArrayList();

                        for (ABAbhiCashTransaction temp : response.getHistory()) {
                            history.add(temp);
                        }
                        if (cashTransactions != null) {
                            for (ABAbhiCashTransaction temp : cashTransactions) {
                                history.add(temp);
                            }
                        }

                        for (ABAbhiCashTransaction temp : history) {
                            currentTransaction = new ABAbhiCashTransaction();
                            currentTransaction.setAmount(temp.getAmount());
                            currentTransaction.setCreate_date(temp.getCreate_date());
                            currentTransaction.setDescription(temp.getDescription());
                            currentTransaction.setReference(temp.getReference());
                            currentTransaction.setStatus(temp.getStatus());
                            currentTransaction.setTransaction_mode(temp.getTransaction_mode());
                            currentTransaction.setTransaction_type(temp.getTransaction_type());
                            currentTransaction.setType(temp.getType());
                            currentTransaction.setWallet_balance("");
                            currentTransaction.setTransaction_id(temp.getTransaction_id());

                            currentTransaction.setMainBalance(temp.getMainBalance());
                            currentTransaction.setPromoBalance(temp.getPromoBalance());
                            currentTransaction.setExpiry(temp.getExpiry());
                            currentTransaction.setWtCreatedDt(temp.getWtCreatedDt());
                            currentTransaction.save();
                        }
                    } else if (syncMode != null && syncMode.equalsIgnoreCase(listener.getContext().getString(R.string.load_mode))) {
                        for (ABAbhiCashTransaction temp : response.getHistory()) {
                            currentTransaction = new ABAbhiCashTransaction();
                            currentTransaction.setAmount(temp.getAmount());
                            currentTransaction.setCreate_date(temp.getCreate_date());
                            currentTransaction.setDescription(temp.getDescription());
                            currentTransaction.setReference(temp.getReference());
                            currentTransaction.setStatus(temp.getStatus());
                            currentTransaction.setTransaction_mode(temp.getTransaction_mode());
                            currentTransaction.setTransaction_type(temp.getTransaction_type());
                            currentTransaction.setType(temp.getType());
                            currentTransaction.setWallet_balance("");
                            currentTransaction.setTransaction_id(temp.getTransaction_id());

                            currentTransaction.setMainBalance(temp.getMainBalance());
                            currentTransaction.setPromoBalance(temp.getPromoBalance());
                            currentTransaction.setExpiry(temp.getExpiry());
                            currentTransaction.setWtCreatedDt(temp.getWtCreatedDt());
                            currentTransaction.save();


                        }
                    }

                } catch (Exception e) {

                }
                // The field is cleared first, so the listener gets null if the re-read throws.
                // Otherwise it sees the table as written.
                cashTransactions = null;
                try {
                    cashTransactions = (ArrayList<ABAbhiCashTransaction>) ABAbhiCashTransaction.listAll(ABAbhiCashTransaction.class);
                    // Re-reading the balance table also drops the stale rows kept in the list from
                    // the first read.
                    this.transactionDetails = (ArrayList<ABTransactionDetails>) ABTransactionDetails.listAll(ABTransactionDetails.class);

                } catch (Exception e) {

                }
            }
        } else if (mode == 1) {
            // Mode 1 only reads; it writes nothing.
            cashTransactions = null;
            try {
                cashTransactions = (ArrayList<ABAbhiCashTransaction>) ABAbhiCashTransaction.listAll(ABAbhiCashTransaction.class);
                transactionDetails = (ArrayList<ABTransactionDetails>) ABTransactionDetails.listAll(ABTransactionDetails.class);

            } catch (Exception e) {

            }
        } else if (mode == 2) {

            cashTransactions = null;
            try {
                cashTransactions = (ArrayList<ABAbhiCashTransaction>) ABAbhiCashTransaction.listAll(ABAbhiCashTransaction.class);
                transactionDetails = (ArrayList<ABTransactionDetails>) ABTransactionDetails.listAll(ABTransactionDetails.class);
            } catch (Exception e) {

            }
            // Mode 2 deletes a table only when its read returned rows, then reads both again
            // below.
            if (cashTransactions != null && cashTransactions.size() != 0)
                ABAbhiCashTransaction.deleteAll(ABAbhiCashTransaction.class);
            if (transactionDetails != null && transactionDetails.size() > 0)
                ABTransactionDetails.deleteAll(ABTransactionDetails.class);
            // Reset so that a failed re-read leaves null instead of the rows that were just
            // deleted.
            cashTransactions = null;
            transactionDetails = null;
            try {
                cashTransactions = (ArrayList<ABAbhiCashTransaction>) ABAbhiCashTransaction.listAll(ABAbhiCashTransaction.class);
                transactionDetails = (ArrayList<ABTransactionDetails>) ABTransactionDetails.listAll(ABTransactionDetails.class);
            } catch (Exception e) {
            }
        }
        // The result is true whenever the method returns, because errors inside its try blocks are
        // dropped.
        succeeded = true;
        return succeeded;
    }

    /**
     * The listener is told of completion in every mode. onDataLoaded is called only outside modes
     * 0 and 2, and here the listener is used without a null check.
     */
    protected void deliverResult(Boolean result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onSyncFinished(result);
        }
        // The reply's message is passed when a reply was given, otherwise null.
        if (response != null && mode != 0 && mode != 2) {
            listener.onDataLoaded(cashTransactions, transactionDetails, mode, response.getMessage());
        } else {
            if (mode != 0 && mode != 2)
                listener.onDataLoaded(cashTransactions, transactionDetails, mode, null);
        }

    }


}
