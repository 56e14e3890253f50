/*
 * Binds boarding or dropping places to list rows showing the name, the time and, for boarding
 * prompts, a landmark. setPlacesAndFilter sets the list, search query and prompt type that getView
 * reads. It must run before rows are bound, because getView calls equalsIgnoreCase on the prompt
 * type. While binding, getView stores the row's holder in a shared field that highlightMatch then
 * writes to, bolding the query inside the place name. It also shows a selection mark on the
 * boarding point whose name matches the one held in the navigation fragment's search data.
 */
package com.zensavel.mobile.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavel.mobile.datamodel.ABBoardingOrDroppingInfo;
import com.zensavel.mobile.fragments.ABRightNavigationFragment;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;

import java.util.ArrayList;
import java.util.Locale;

public class BoardingDroppingAdapter extends ArrayAdapter<ABBoardingOrDroppingInfo> {

    String highlightQuery;
    Context context;
    ABRightNavigationFragment navigationFragment;
    /**
     * Holds the holder of the row being bound by the latest getView call. highlightMatch writes
     * through it, so it points at the right row only while getView is running.
     */
    BoardingViewHolder holder = null;
    private ArrayList<ABBoardingOrDroppingInfo> places;
    private String promptType;
    private AppHelper fontManager;

    public BoardingDroppingAdapter(Context context, int textViewResourceId,
                                   ABRightNavigationFragment fragment,
                                   ArrayList<ABBoardingOrDroppingInfo> values) {
        super(context, textViewResourceId, values);
        this.places = values;
        this.context = context;
        navigationFragment = fragment;
        fontManager = AppHelper.getInstance();

    }

    public ArrayList<ABBoardingOrDroppingInfo> getPlaces() {
        return this.places;
    }

    /**
     * Replaces the list, query and prompt type together without notifying, so the visible rows
     * change only when the list is next redrawn.
     */
    public void setPlacesAndFilter(ArrayList<ABBoardingOrDroppingInfo>
                                           filteredArray, String query,
                                   String promptType) {
        this.places = filteredArray;
        this.highlightQuery = query;
        this.promptType = promptType;
    }

    /**
     * Finds the first case-insensitive occurrence of query in s, lower-casing both with Locale.US,
     * and bolds it in black. For example, s Ameerpet and query PET give start 5 and end 8, bolding
     * pet. With no match, the plain name is set.
     */
    public void highlightMatch(String s, String query) {
        int startPos = s.toLowerCase(Locale.US).indexOf(query.toLowerCase
                (Locale.US));
        int endPos = startPos + query.length();

        if (startPos != -1) {
            Spannable spannable = new SpannableString(s);
            ColorStateList blackColor = new ColorStateList(new int[][]{new
                    int[]{}}, new int[]{Color.BLACK});
            TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface
                    .BOLD, -1, blackColor, null);
            spannable.setSpan(highlightSpan, startPos, endPos, Spannable
                    .SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.cityView.setText(spannable);
        } else {
            holder.cityView.setText(s);
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        if (rowView == null) {

            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Get Rowview from inflater
            rowView = inflater.inflate(R.layout.row_boardngdropnglist, null);

            holder = new BoardingViewHolder();
            // Get city, time, landmark & selection views from the rowView
            holder.cityView = (TextView) rowView
                    .findViewById(R.id.cityTextView);
            holder.timeView = (TextView) rowView
                    .findViewById(R.id.timeTextView);
            holder.landmarkView = (TextView) rowView
                    .findViewById(R.id.landmarkTextView);
            holder.selectedImageView = (ImageView) rowView
                    .findViewById(R.id.selectedImageView);

            holder.cityView.setTypeface(fontManager.getLightTypeface());

            holder.timeView.setTypeface(fontManager.getLightTypeface());

            holder.landmarkView.setTypeface(fontManager.getLightTypeface());

            rowView.setTag(holder);
        } else {
            holder = (BoardingViewHolder) rowView.getTag();
        }

        // Set text to each TextView of ListView item
        holder.cityView.setText(places.get(position).getPlaceName());
        holder.cityView.setTag(position);

        holder.timeView.setText(places.get(position).getPlaceTime());
        holder.timeView.setTag(position);

        holder.selectedImageView.setTag(position);
        // The selection mark is hidden first and shown again below only for the matching boarding
        // point, so a recycled row never keeps an earlier mark.
        holder.selectedImageView.setVisibility(View.GONE);

        // Landmarks appear only when the prompt type equals the boarding prompt string and the
        // landmark is non-empty; every other case hides the view.
        if (promptType.equalsIgnoreCase(context.getString(R.string
                .boarding_promt))) {
            if (places.get(position).getLandMark() != null &&
                    places.get(position).getLandMark().length() > 0) {
                holder.landmarkView.setVisibility(View.VISIBLE);
                holder.landmarkView.setText(places.get(position).getLandMark());
                holder.landmarkView.setTag(position);
            } else {
                holder.landmarkView.setVisibility(View.GONE);
            }
        } else {
            holder.landmarkView.setVisibility(View.GONE);
        }

        // Single-character queries are not highlighted; longer ones overwrite the plain name set
        // above with the spanned version.
        if (highlightQuery != null && highlightQuery.length() > 1) {
            highlightMatch(places.get(position).getPlaceName(),
                    highlightQuery);
        }

        // This is a reference comparison: the mark is considered only when this adapter holds the
        // fragment's boardingPoints list object itself. The row's displayed name is then matched
        // case-insensitively against the chosen boarding name, which also requires a non-null map
        // id.
        if (getPlaces() == navigationFragment.boardingPoints) {
            if (navigationFragment.searchData.getBoardingmapid() != null &&
                    navigationFragment.searchData.getBoardingname() != null &&
                    holder.cityView.getText().toString().equalsIgnoreCase
                            (navigationFragment.searchData.getBoardingname())) {
                holder.selectedImageView.setVisibility(View.VISIBLE);
            }
        }

        return rowView;
    }

    @Override
    public int getCount() {
        return places.size();
    }

    class BoardingViewHolder {
        TextView cityView;
        TextView timeView;
        TextView landmarkView;
        ImageView selectedImageView;
    }
}
