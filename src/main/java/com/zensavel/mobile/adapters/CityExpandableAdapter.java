/*
 * Feeds an expandable list in which each group is a header string and its children are the city
 * names stored under that string in a map. Group rows use row_header with upper-cased text in the
 * regular typeface, and child rows use row_citylist in the light typeface. Every group name must
 * be a key in the map, because getChild and getChildrenCount call methods on the looked-up list
 * and a missing key gives a NullPointerException.
 */
package com.zensavel.mobile.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;

import java.util.HashMap;
import java.util.List;

public class CityExpandableAdapter extends BaseExpandableListAdapter {

	private Context context;
	private List<String> groups;
	private HashMap<String, List<String>> childrenByGroup;
	
	public CityExpandableAdapter(Context context,
			List<String> groups,
			HashMap<String, List<String>> childrenByGroup) {
		this.context = context;
		this.groups = groups;
		this.childrenByGroup = childrenByGroup;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childrenByGroup.get(groups.get(groupPosition)).get(childPosition);
	}

	/**
	 * Ids are bare positions, which matches hasStableIds returning false, so an id changes
	 * whenever the lists change.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		String itemName = (String) getChild(groupPosition, childPosition);
		
		if (convertView == null) {

			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.row_citylist, null);
		}

		// No holder is kept, so the label is looked up again on every bind, whether the row is new
		// or recycled.
		TextView label = (TextView) convertView
				.findViewById(R.id.cityTextView);
		
		AppHelper fontManager = AppHelper.getInstance();
		label.setTypeface(fontManager.getLightTypeface());
		label.setText(itemName);

		return convertView;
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
			// Headers use their own layout, so group and child views are never recycled into each
			// other.
			convertView = inflater.inflate(R.layout.row_header, null);
		}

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
 * Swaps only the child map and keeps the group list, so each group still needs a key in the new
 * map. The list redraws only after notifyDataSetChanged.
 */
public void setChildren(HashMap<String, List<String>> children){
	this.childrenByGroup = children;
}

}
