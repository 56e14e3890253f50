/*
 * Feeds an expandable list of payment card types grouped under header strings, with each group's
 * children looked up by name in a map. Group rows show the name upper-cased in the regular
 * typeface. Child rows show the pay type name in the light typeface and bold the first
 * case-insensitive match of filterText. getChildView stores the bound row's holder in the shared
 * field before highlightMatch writes to it, and every group name must be a key in the map, or the
 * lookups throw NullPointerException.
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
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zensavel.mobile.datamodel.ABPaymentCardType;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PaymentCardTypeExpandableAdapter extends BaseExpandableListAdapter {

	private Context context;
	private List<String> groups;
	private HashMap<String, List<ABPaymentCardType>> childrenByGroup;
	PaymentCardViewHolder holder = null;
	/**
	 * Set only through setData; a null value or one of a single character disables highlighting.
	 */
	String filterText;
	
	public PaymentCardTypeExpandableAdapter(Context context,
			List<String> groups,
			HashMap<String, List<ABPaymentCardType>> childrenByGroup) {
		this.context = context;
		this.groups = groups;
		this.childrenByGroup = childrenByGroup;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childrenByGroup.get(groups.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child and group ids are bare positions, which is consistent with hasStableIds returning
		// false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		ABPaymentCardType buscardtype = (ABPaymentCardType) getChild(groupPosition, childPosition);
		
		if (convertView == null) {

			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.row_monthlist, null);
			holder = new PaymentCardViewHolder();
			holder.monthLabel = (TextView) convertView.findViewById(R.id.monthTextView);
			
			AppHelper fontManager = AppHelper.getInstance();
			// The typeface is applied only when a row is inflated; recycled rows keep it.
			holder.monthLabel.setTypeface(fontManager.getLightTypeface());
			convertView.setTag(holder);

		} else {
			holder = (PaymentCardViewHolder) convertView.getTag();
		}

		holder.monthLabel.setText(buscardtype.getPayTypeName());
		
		// The tag holds the child's position within its group, not a position in one flat list.
		holder.monthLabel.setTag(childPosition);
		
		if (filterText != null && filterText.length() > 1) {
			
			highlightMatch(buscardtype.getPayTypeName(), filterText);
		}
		return convertView;
	}

	/**
	 * Both sides are lowercased in Locale.US so the case rules do not vary with the device
	 * language. Example: "Visa Debit" with filter "deb" matches at 5 with end 8, which bolds
	 * "Deb". When there is no match, the plain text is set.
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
			holder.monthLabel.setText(spannable);
		}else{
			holder.monthLabel.setText(text);
		}
		}      
	

	class PaymentCardViewHolder {
		TextView monthLabel;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childrenByGroup.get(groups.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		String headerTitle = (String) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_header, null);
		}

		// No holder is kept here, so the header label is found again on every bind.
		TextView textView = (TextView) convertView.findViewById(R.id.headerTextView);
		textView.setAllCaps(true);
		AppHelper fontManager = AppHelper.getInstance();
		textView.setTypeface(fontManager.getRegularTypeface());
		textView.setText(headerTitle);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	
/**
 * Replaces the child map and the filter but keeps the group list, so every group still needs an
 * entry. The list redraws only after notifyDataSetChanged.
 */
public void setData(HashMap<String, List<ABPaymentCardType>> childrenByGroup, String filterText){
	this.childrenByGroup = childrenByGroup;
	
	this.filterText = filterText;
}

}
