/*
 * Binds a list of city names to row_citylist rows shown in AppHelper's light typeface, and bolds
 * the first case-insensitive match of a search text in each name. setData swaps the list and the
 * search text. getView stores the bound row's holder in the shared holder field before it calls
 * highlightMatch, which writes into that holder, so highlightMatch has to run right after a row is
 * bound.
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

import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;

import java.util.ArrayList;
import java.util.Locale;

public class CityAdapter extends ArrayAdapter<String> {
	Context context;
	CityViewHolder holder = null;
	private final AppHelper fontManager;
	private ArrayList<String> cities;
	/**
	 * Search text set by setData; texts of one character or fewer disable highlighting.
	 */
	String filterText;

	public CityAdapter(Context context, int resource, ArrayList<String> objects) {
		super(context, resource, objects);
		this.cities = objects;
		this.context = context;
		this.fontManager = AppHelper.getInstance();
	}

	/**
	 * Replaces the list that getCount, getItem and getView read; nothing is redrawn here, so the
	 * new data shows only after notifyDataSetChanged.
	 */
	public void setData(ArrayList<String> objects, String filterText) {
		this.cities = objects;
		this.filterText = filterText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {

			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.row_citylist, null);
			holder = new CityViewHolder();
			holder.cityLabel = (TextView) convertView
					.findViewById(R.id.cityTextView);
			holder.cityLabel.setTypeface(fontManager.getLightTypeface());

			convertView.setTag(holder);

		} else {
			holder = (CityViewHolder) convertView.getTag();
		}

		holder.cityLabel.setText(cities.get(position));
		holder.cityLabel.setTag(position);

		// A one-letter filter is skipped, so the names stay plain until at least two characters
		// are typed.
		if (filterText != null && filterText.length() > 1) {

			highlightMatch(cities.get(position), this.filterText);
		}

		return convertView;
	}

	/**
	 * Lowercases both strings in Locale.US so the match does not depend on the device language.
	 * Example: text "Hyderabad" with filter "der" matches at 2 with end 5, so characters 2 to 4
	 * turn bold black; with no match, start is -1 and the plain text is set.
	 */
	public void highlightMatch(String text, String highlightText) {
		int start = text.toLowerCase(Locale.US).indexOf(
				highlightText.toLowerCase(Locale.US));
		int end = start + highlightText.length();

		if (start != -1) {
			Spannable spannable = new SpannableString(text);
			// A single empty state set matches every view state, so the colour is always black.
			ColorStateList blackColor = new ColorStateList(new int[][] { new int[] {} },
					new int[] { Color.BLACK });
			// A null family keeps the current font, and -1 keeps the current text size.
			TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null,
					Typeface.BOLD, -1, blackColor, null);
			spannable.setSpan(highlightSpan, start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.cityLabel.setText(spannable);
		} else {
			holder.cityLabel.setText(text);
		}
	}

	class CityViewHolder {
		TextView cityLabel;
	}

	@Override
	public int getCount() {
		return cities.size();
	}

	@Override
	public String getItem(int position) {
		return cities.get(position);
	}

}
