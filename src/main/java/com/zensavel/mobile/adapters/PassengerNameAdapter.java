/*
 * Supplies passenger suggestions for a completion list, showing each passenger's full name in a
 * row and narrowing the rows by a typed fragment. The list given to the constructor backs the
 * ArrayAdapter superclass and is what getView reads. The filter instead searches a private copy
 * taken at construction. performFiltering collects the matches, then publishResults empties the
 * displayed list and refills it with them, so each new query is checked against every passenger,
 * not only the previous matches.
 */
package com.zensavel.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.zensavel.mobile.datamodel.ABPassengerInfo;
import com.app.abhibus.R;

import java.util.ArrayList;

public class PassengerNameAdapter extends ArrayAdapter<ABPassengerInfo> {

    Context context;
    int layoutResId;

    /**
     * This is the same list instance handed to super, so clear() and add() in publishResults
     * change what getView shows.
     */
    ArrayList<ABPassengerInfo> originalPassengers;
    /**
     * A snapshot copy made once in the constructor. Filtering always searches it, so narrowing the
     * displayed list never loses passengers for later queries.
     */
    ArrayList<ABPassengerInfo> allPassengers;
    ArrayList<ABPassengerInfo> filteredPassengers;

    public PassengerNameAdapter(Context context, int layoutResId, ArrayList<ABPassengerInfo> passengers) {
        super(context, layoutResId, passengers);
        this.context = context;
        this.layoutResId = layoutResId;
        this.originalPassengers = passengers;
        allPassengers = new ArrayList<ABPassengerInfo>(passengers);
        filteredPassengers = new ArrayList<>();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_passengername, parent, false);
        }

        // Reads by position from the displayed list, which publishResults rewrites to hold only
        // the current matches.
        ABPassengerInfo passengerName = originalPassengers.get(position);

        if (passengerName != null) {
            TextView linearLayout = (TextView) convertView.findViewById(R.id.fullnameTextView);

            if (linearLayout != null) {
                linearLayout.setText(passengerName.getFullname());
            }
        }
        return convertView;
    }

    Filter filter = new Filter() {

        @Override
        public CharSequence convertResultToString(Object resultValue) {

            // When a suggestion is chosen, its text is the passenger's full name.
            return ((ABPassengerInfo) resultValue).getFullname();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = null;
            if (constraint != null) {

                filteredPassengers = new ArrayList<>();
                for (ABPassengerInfo passenger : allPassengers) {
                    // Case-insensitive substring match: the constraint "ra" matches both "Ravi"
                    // and "Sara".
                    if (passenger.getFullname().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filteredPassengers.add(passenger);
                    }
                }

                filterResults = new FilterResults();
                // A new list instance is built on every call and handed over as the result
                // values.
                filterResults.values = filteredPassengers;
                filterResults.count = filteredPassengers.size();

            } else {
                // A null constraint yields an empty result with a zero count, which publishResults
                // ignores.
                filterResults = new FilterResults();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<ABPassengerInfo> nameList = (ArrayList<ABPassengerInfo>) results.values;

            // When nothing matches, the displayed list is left as it was rather than emptied.
            if (results != null && results.count > 0 && nameList != null && nameList.size() > 0) {
                clear();

                for (ABPassengerInfo name : nameList) {
                    add(name);
                    notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public Filter getFilter() {
        return filter;
    }
}
