/*
 * Lists payment card types by pay type name in row_monthlist rows using the light typeface, and
 * bolds the first case-insensitive match of a filter string. setData swaps the list and the
 * filter. getView binds a row into the shared holder field and then calls highlightMatch, which
 * writes into that holder, so these two steps must run in that order.
 */
package com.zensavel.mobile.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zensavel.mobile.datamodel.ABPaymentCardType;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;

import java.util.ArrayList;
import java.util.Locale;

public class PaymentCardTypeAdapter extends ArrayAdapter<ABPaymentCardType> {
	Context context;
	CardTypeViewHolder holder = null;
	private final AppHelper fontManager;
	/**
	 * Read by getCount and getView. getItem is not overridden, so it reads the list given to the
	 * constructor instead.
	 */
	private ArrayList<ABPaymentCardType> cardTypes;
	String filterText;

	public PaymentCardTypeAdapter(Context context, int resource,
			ArrayList<ABPaymentCardType> objects) {
		super(context, resource, objects);
		this.cardTypes = objects;
		this.context = context;
		this.fontManager = AppHelper.getInstance();
	}

	/**
	 * The new list and filter take effect on the next getView; this method does not trigger one.
	 */
	public void setData(ArrayList<ABPaymentCardType> objects, String filterText) {
		this.cardTypes = objects;
		this.filterText = filterText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {

			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.row_monthlist, null);
			holder = new CardTypeViewHolder();
			holder.label = (TextView) convertView.findViewById(R.id.monthTextView);
			holder.label.setTypeface(fontManager.getLightTypeface());

			convertView.setTag(holder);

		} else {
			holder = (CardTypeViewHolder) convertView.getTag();
		}

		holder.label.setText(cardTypes.get(position).getPayTypeName());
		holder.label.setTag(position);

		// Filters of one character are not highlighted.
		if (this.filterText != null && this.filterText.length() > 1) {
			highlightMatch(cardTypes.get(position).getPayTypeName(),
					this.filterText);
		}
		return convertView;
	}

	/**
	 * Example: name "Credit Card" with filter "card" matches at 7 with end 11, so "Card" turns
	 * bold black. When there is no match, start is -1 and the plain text is restored.
	 */
	public void highlightMatch(String text, String highlightText) {
		int start = text.toLowerCase(Locale.US).indexOf(
				highlightText.toLowerCase(Locale.US));
		int end = start + highlightText.length();

		if (start != -1) {
			Spannable spannable = new SpannableString(text);
			ColorStateList blackColor = new ColorStateList(new int[][] { new int[] {} },
					new int[] { Color.BLACK });
			TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null,
					Typeface.BOLD, -1, blackColor, null);
			spannable.setSpan(highlightSpan, start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.label.setText(spannable);
		}else{
			holder.label.setText(text);
		}
	}

	class CardTypeViewHolder {
		TextView label;
	}

	@Override
	public int getCount() {
		return cardTypes.size();
	}

}
