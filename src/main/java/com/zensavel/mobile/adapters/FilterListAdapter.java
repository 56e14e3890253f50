/*
 * Shows the search screen's filter options as checkboxes and keeps their checked state in
 * persisted ABSearchFilter records. Ticking a box saves a record with status "true" for the
 * activity's currentFilterType and adds it to activity.savedFilters. Unticking deletes the
 * matching records and removes them from that list. In both cases the activity's operator,
 * boarding-point or dropping-point modified flag is updated when the current type equals the
 * matching string resource. getView restores each box by querying the store for the row's type,
 * name and id.
 */
package com.zensavel.mobile.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.zensavel.mobile.ABSearchBusActivity;
import com.zensavel.mobile.datamodel.ABSearchFilter;
import com.zensavel.mobile.datamodel.FilterModel;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;

import java.util.ArrayList;

public class FilterListAdapter extends ArrayAdapter<FilterModel> {

	Context context;
	ABSearchBusActivity activity;
	/**
	 * The last record saved or deleted by a click; it is replaced on every click.
	 */
	ABSearchFilter selectedFilter = new ABSearchFilter();
	ArrayList<ABSearchFilter> searchFilters = new ArrayList<ABSearchFilter>();
	/**
	 * The latest query result, shared by getView and the click handler.
	 */
	ArrayList<ABSearchFilter> existingFilters = new ArrayList<ABSearchFilter>();
	private AppHelper fontManager;
	
	private ArrayList<FilterModel> filterModels;

	public FilterListAdapter(ABSearchBusActivity context, int resource,
			ArrayList<FilterModel> objects, ArrayList<ABSearchFilter> searchFilters) {
		super(context, resource, objects);
		this.filterModels = objects;
		this.context = context;
		this.activity = context;
		this.selectedFilter = new ABSearchFilter();
		this.searchFilters  = searchFilters;
		this.fontManager = AppHelper.getInstance();
		
	}

	/**
	 * Replaces both lists and redraws at once through notifyDataSetChanged.
	 */
	public void updateFilters(ArrayList<FilterModel> filterModels,ArrayList<ABSearchFilter> searchFilters){
		this.filterModels = filterModels;
		this.searchFilters = searchFilters;
		notifyDataSetChanged();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		FilterViewHolder holder = null;
		if (convertView == null) {

			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.row_filterlist, null);
			holder = new FilterViewHolder();

			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.filterCheckBox);

			convertView.setTag(holder);

		} else {
			holder = (FilterViewHolder) convertView.getTag();
		}
		
		holder.checkBox.setTypeface(fontManager.getLightTypeface());
		
		// The filter name is parsed as HTML, so any markup in it is rendered rather than shown as
		// text.
		holder.checkBox.setText(Html.fromHtml(filterModels.get(position).getFilterName()));
		// The position tag lets the click handler find the model for the row this view is bound
		// to.
		holder.checkBox.setTag(position);
		
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox checkBox =(CheckBox)v;
				
				
				// A CompoundButton toggles itself before onClick runs, so true here means the box
				// was just ticked.
				if(checkBox.isChecked()){
					
					if(activity.currentFilterType.equalsIgnoreCase(context.getString(R.string.travels))){
						activity.operatorModified = true;
					}else if(activity.currentFilterType.equalsIgnoreCase(context.getString(R.string.boardingpoint))){
						activity.boardingPointModified = true;
					}else if(activity.currentFilterType.equalsIgnoreCase(context.getString(R.string.dropingpoint))){
						activity.droppingPointModified = true;
					}
					
					
					selectedFilter = new ABSearchFilter();
					selectedFilter.setFilterID(filterModels.get(Integer.parseInt(v.getTag().toString())).getFilterID());
					selectedFilter.setFilterStatus("true");
					selectedFilter.setFilterType(activity.currentFilterType);
					selectedFilter.setFilterName(filterModels.get(Integer.parseInt(v.getTag().toString())).getFilterName());
					selectedFilter.save();
					// Reloads every stored filter so that the non-empty check in getView sees the
					// new record.
					searchFilters  = (ArrayList<ABSearchFilter>) ABSearchFilter.listAll(ABSearchFilter.class);
					activity.savedFilters.add(selectedFilter);
				}else{
					
					 existingFilters = (ArrayList<ABSearchFilter>) ABSearchFilter.find(ABSearchFilter.class, "filter_type=? and filter_name =? and filter_id=?", activity.currentFilterType,filterModels.get(Integer.parseInt(v.getTag().toString())).getFilterName(),filterModels.get(Integer.parseInt(v.getTag().toString())).getFilterID());
				
					for(int i= 0; i <existingFilters.size();i++){
						// The query already filtered by id; this repeats the test as a
						// case-insensitive string comparison before each delete.
						if(existingFilters.get(i).getFilterID().equalsIgnoreCase(String.valueOf(filterModels.get(Integer.parseInt(v.getTag().toString())).getFilterID()))){
							selectedFilter = existingFilters.get(i);
							selectedFilter.delete();
							activity.savedFilters.remove(selectedFilter);
						}
					}
					
					// The flag stays true while any record of this type remains. For example,
					// unticking one of two ticked operators leaves operatorModified true.
					boolean typeStillSaved = !ABSearchFilter.find(ABSearchFilter.class, "filter_type=?", activity.currentFilterType).isEmpty();
					if(activity.currentFilterType.equalsIgnoreCase(context.getString(R.string.travels))){
						activity.operatorModified = typeStillSaved;
					}else if(activity.currentFilterType.equalsIgnoreCase(context.getString(R.string.boardingpoint))){
						activity.boardingPointModified = typeStillSaved;
					}else if(activity.currentFilterType.equalsIgnoreCase(context.getString(R.string.dropingpoint))){
						activity.droppingPointModified = typeStillSaved;
					}
					
					
				}
				
			}
		});

		// With an empty searchFilters list, the store query is skipped and every box is shown
		// unchecked.
		if (searchFilters.size() != 0) {
			
			existingFilters = (ArrayList<ABSearchFilter>) ABSearchFilter.find(ABSearchFilter.class, "filter_type=? and filter_name =? and filter_id=?", activity.currentFilterType,filterModels.get(position).getFilterName(),filterModels.get(position).getFilterID());
			
			if(existingFilters.size() != 0){
				
			for(int i = 0; i<existingFilters.size();i++){
				
			// When several records match, the last one decides. A status other than "true" or
			// "false" leaves the box as it was.
			if(existingFilters.get(i).getFilterStatus().equalsIgnoreCase("true")) {
						
						holder.checkBox.setChecked(true);
						
					} else if (existingFilters.get(i).getFilterStatus().equalsIgnoreCase("false")) {
						
						holder.checkBox.setChecked(false);
						
					}
				
			}
			}else {
				holder.checkBox.setChecked(false);
				
			}
			
		}else{

				holder.checkBox.setChecked(false);

		}
		return convertView;
	}
	
	class FilterViewHolder {
		CheckBox checkBox;
	}

	@Override
	public int getCount() {
		return filterModels.size();
	}
}
