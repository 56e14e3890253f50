/*
 * Binds a list of AbhiCash transaction records to list rows, one inflated row_transactionslist_new
 * layout per visible item. Each row's views are looked up and given typefaces once. They are kept
 * in a TransactionViewHolder stored as the row's tag and reused when the list recycles the row.
 * getView then fills the row from the transaction at that position: a signed, coloured amount, an
 * icon chosen by type code, the date, an optional expiry and description, the status, the type and
 * two balance lines. setTransactions swaps the backing list and asks the list to redraw.
 */
package com.zensavel.mobile.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavel.mobile.datamodel.ABAbhiCashTransaction;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;

import java.util.ArrayList;

public class AbhiCashTransactionAdapter extends ArrayAdapter<ABAbhiCashTransaction> {

    private final Context context;
    private final AppHelper fontManager;
    /**
     * Backing list read by getView and getCount. It starts as the list given to the constructor
     * and is replaced wholesale by setTransactions. It may be null, in which case getCount reports
     * zero rows.
     */
    private ArrayList<ABAbhiCashTransaction> transactions;

    public AbhiCashTransactionAdapter(Context context,
                                      int textViewResourceId,
                                      ArrayList<ABAbhiCashTransaction> values) {
        super(context, textViewResourceId, values);
        this.transactions = values;
        this.context = context;
        // Shared helper that supplies the light and regular typefaces applied to each freshly
        // inflated row.
        this.fontManager = AppHelper.getInstance();
    }

    /**
     * Replaces the list that getView and getCount read, then notifies so the list view asks again
     * for its row count and rebinds the visible rows from the new data.
     */
    public void setTransactions(ArrayList<ABAbhiCashTransaction> transactions) {
        this.transactions = transactions;

        notifyDataSetChanged();
    }

    /**
     * convertView is a row the list has scrolled off and hands back for reuse, so inflation,
     * findViewById and typeface setup happen only for new rows. The expiry, description and status
     * blocks below therefore set a state in every branch, so values from the row's earlier
     * transaction do not linger.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        TransactionViewHolder holder = null;
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflating against parent with attachToRoot false lets the row take its layout
            // parameters from the list while leaving it to the list to attach the view.
            rowView = inflater.inflate(R.layout.row_transactionslist_new,
                    parent, false);

            holder = new TransactionViewHolder();

            holder.dateView = (TextView) rowView
                    .findViewById(R.id.transactionDateTextView);
            holder.descriptionView = (TextView) rowView
                    .findViewById(R.id.transactionDescriptionTextView);
            holder.referenceView = (TextView) rowView
                    .findViewById(R.id.transactionReferenceTextView);
            holder.fareView = (TextView) rowView
                    .findViewById(R.id.transactionFareTextView);
            holder.statusView = (TextView) rowView
                    .findViewById(R.id.transactionStatusTextView);
            holder.referenceTitleView = (TextView) rowView
                    .findViewById(R.id.transactionReferenceTitleTextView);
            holder.statusIconView = (ImageView) rowView
                    .findViewById(R.id.statusLayout);
            holder.typeView = (TextView) rowView
                    .findViewById(R.id.transactionTypeTextView);
            holder.promoView = (TextView) rowView
                    .findViewById(R.id.promotionalTextview);
            holder.nonPromoView = (TextView) rowView
                    .findViewById(R.id.nonpromotionalTextview);
            holder.expiryView = (TextView) rowView
                    .findViewById(R.id.expiryDateTextView);
            holder.referenceTitleView.setTypeface
                    (fontManager.getRegularTypeface());
            holder.referenceView.setTypeface(fontManager.getLightTypeface());
            holder.fareView.setTypeface(fontManager.getLightTypeface());
            holder.dateView.setTypeface(fontManager.getLightTypeface());
            holder.statusView.setTypeface(fontManager.getLightTypeface());
            holder.expiryView.setTypeface(fontManager.getLightTypeface());
            holder.typeView.setTypeface(fontManager.getRegularTypeface());
            holder.promoView.setTypeface(fontManager.getRegularTypeface());
            holder.nonPromoView.setTypeface(fontManager.getRegularTypeface());

            // The holder travels with the row as its tag, so the else branch recovers the
            // looked-up views without searching again.
            rowView.setTag(holder);
        } else {
            // View already initialized
            holder = (TransactionViewHolder) rowView.getTag();
        }

        ABAbhiCashTransaction currentTransaction = transactions.get(position);

        holder.referenceView.setText(currentTransaction.getReference());
        // The mode is compared case-insensitively with the credit and debit resource strings. The
        // amount is shown after the matching code string, a space and the rupee string, in the
        // success colour for credits and the error colour for debits. For example, a credit of 100
        // reads as the credit code, a space, the rupee string and then 100.
        if (currentTransaction.getTransaction_mode().equalsIgnoreCase(context.getString(R.string.credit))) {
            holder.fareView.setText(context.getString(R.string.creditcode) + " " + context.getString(R
                    .string.rupeestring) + currentTransaction.getAmount
                    ());
            holder.fareView.setTextColor(ContextCompat.getColor(context, R
                    .color.successtextColor));
        }
        else if (currentTransaction.getTransaction_mode().equalsIgnoreCase(context.getString(R.string.dedit))) {
            holder.fareView.setText(context.getString(R.string.deditcode) + " " + context.getString(R
                    .string.rupeestring) + currentTransaction.getAmount
                    ());
            holder.fareView.setTextColor(ContextCompat.getColor(context, R
                    .color.errortextColor));
        }

        // Picks the status icon by matching the transaction type code as an exact string; any code
        // not listed gets the default icon.
        switch (currentTransaction.getTransaction_type()){
            //Booking
            case "1117":
                holder.statusIconView.setImageResource(R.drawable.abhicash_tkt_booked);
                break;
            case "1112":
                holder.statusIconView.setImageResource(R.drawable.abhicash_cb_receivd);
                break;
            case "1111":
                holder.statusIconView.setImageResource(R.drawable.abhicash_refunded);
                break;
            case "1114":
                holder.statusIconView.setImageResource(R.drawable.abhicash_reg_bonus);
                break;
            case "1116":
                holder.statusIconView.setImageResource(R.drawable.abhicash_expired);
                break;
            case "1120":
                holder.statusIconView.setImageResource(R.drawable.abhicash_received);
                break;
            case "1119":
                holder.statusIconView.setImageResource(R.drawable.abhicash_trnsfered);
                break;
            default:
                holder.statusIconView.setImageResource(R.drawable.abhicash_defaulticon);
                break;
        }
        // A null date clears the date text, so a recycled row never shows an earlier date.
        if (currentTransaction.getCreate_date() != null)
            holder.dateView.setText(currentTransaction.getCreate_date());
        else
            holder.dateView.setText("");

        // The expiry is shown only when it is non-null, non-empty and not the literal 0000-00-00;
        // an expiry of 0000-00-00 hides the line rather than printing it. Every branch sets
        // visibility, so a recycled row never keeps another transaction's expiry.
        if (currentTransaction.getExpiry() != null && !currentTransaction.getExpiry().equalsIgnoreCase("") && currentTransaction.getExpiry().length()>0) {
            if (!currentTransaction.getExpiry().equalsIgnoreCase("0000-00-00")) {
                holder.expiryView.setText(context.getString(R.string.expires_on) + " "
                        + currentTransaction.getExpiry());
                holder.expiryView.setVisibility(View.VISIBLE);
            }
            else {
                holder.expiryView.setVisibility(View.GONE);
            }
        }
        else {
            holder.expiryView.setVisibility(View.GONE);
        }
        // Only a status equal to Success, ignoring case, shows Success in the success colour;
        // success in lower case still displays as Success. Any other value, whatever it says,
        // shows the pending string in the error colour.
        if (!currentTransaction.getStatus().equalsIgnoreCase
                ("Success")) {
            holder.statusView.setText(context.getString(R.string.pending));
            holder.statusView.setTextColor(ContextCompat.getColor(context, R
                    .color.errortextColor));
        } else {
            holder.statusView.setText("Success");
            holder.statusView.setTextColor(ContextCompat.getColor(context, R
                    .color.successtextColor));
        }

        // A null or empty description hides the view; otherwise its text is set and the view is
        // shown.
        if (currentTransaction.getDescription() != null) {
            if (!currentTransaction.getDescription().equalsIgnoreCase("")) {
                holder.descriptionView.setText(currentTransaction
                        .getDescription());
                holder.descriptionView.setVisibility(View.VISIBLE);
            }else{
                holder.descriptionView.setVisibility(View.GONE);
            }
        }
        else {
            holder.descriptionView.setVisibility(View.GONE);
        }
        holder.typeView.setText(currentTransaction.getType());
        // Each balance line is a plain label followed by an appended span that carries the balance
        // in the text colour, so only the amount is tinted. For example, a promo balance of 50
        // renders as Promotional:₹ 50 with just ₹ 50 coloured. setText resets the view before
        // append, so repeated binds do not stack amounts.
        SpannableString Promo = new SpannableString("Promotional:");
        holder.promoView.setText(Promo);
        Spannable span4 = new SpannableString("₹ " + currentTransaction.getPromoBalance());
        span4.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.textcolor)), 0, span4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.promoView.append(span4);

        SpannableString nonPromo = new SpannableString("Non Promotional:");
        holder.nonPromoView.setText(nonPromo);
        Spannable span5 = new SpannableString("₹ " + currentTransaction.getMainBalance());
        span5.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.textcolor)), 0, span5.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.nonPromoView.append(span5);

        return rowView;
    }

    /**
     * Returns zero when the backing list is null, so the list asks for no rows rather than binding
     * from a missing list.
     */
    @Override
    public int getCount() {
        return transactions != null ? transactions.size() : 0;
    }

    /**
     * Caches the row's child views found at inflation; it is held as the row tag and its views are
     * refilled on each bind.
     */
    class TransactionViewHolder {
        public TextView dateView;
        public TextView descriptionView;
        public TextView referenceView;
        public TextView fareView;
        public TextView statusView;
        public TextView referenceTitleView;
        public TextView typeView;
        public TextView promoView;
        public TextView expiryView;
        public TextView nonPromoView;
        public ImageView statusIconView;
    }
}
