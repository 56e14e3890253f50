/*
 * Binds bus search results to a two-level expandable list. Each key of an insertion-ordered map
 * becomes a header row showing the bus count, total free seats and first start time, and each
 * ABServiceDetails in that key's list becomes a child row showing operator, fares, deal, cashback,
 * times and seat state. Rows read the host ABSearchBusActivity for the travel names list, the sale
 * image URL and the sleeper filter button. A row tap writes the chosen service, the sleeper flag
 * and the search data back into the activity before opening the next screen. setGroupedServices
 * must run before rows are drawn, because it fills the list that turns a group position into a map
 * key.
 */
package com.zensavel.mobile.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavel.mobile.ABSearchBusActivity;
import com.zensavel.mobile.datamodel.ABBoardingOrDroppingInfo;
import com.zensavel.mobile.datamodel.ABDeal;
import com.zensavel.mobile.datamodel.ABServiceDetails;
import com.zensavel.mobile.datamodel.ABServiceListResponse;
import com.zensavel.mobile.datamodel.FilterModel;
import com.zensavel.mobile.fragments.ABLayoutBusFragment;
import com.zensavel.mobile.fragments.ABRightNavigationFragment;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Group positions are turned into map keys through groupNames, and child positions index that
 * key's list. getGroup, getChild, getChildrenCount and both view methods therefore all depend on
 * groupNames matching the map.
 */
public class BusListAdapter extends BaseExpandableListAdapter {

    /**
     * Host screen. Rows read the service response and sale image URL from it, row taps write the
     * selected service and search data into it, and it is the parent of both dialogs.
     */
    ABSearchBusActivity activity;
    /**
     * Used for inflating rows, reading string resources and loading images with Picasso.
     */
    Context context;
    /**
     * Replaced on every row tap by the tapped service's boarding points.
     */
    ArrayList<ABBoardingOrDroppingInfo> boardingList;
    /**
     * Filled on each row tap with the boarding points at or after the cutoff time. It is public,
     * so other code can read the last result.
     */
    public ArrayList<ABBoardingOrDroppingInfo> filteredBoardingList;

    private LinearLayout.LayoutParams headerLayoutParams;
    private AppHelper appUtils;
    private ArrayList<ABServiceDetails> groupServiceList;

    /**
     * Map keys in iteration order, rebuilt only by refreshGroupNames. The constructor leaves it
     * empty, so position lookups fail until setGroupedServices has run.
     */
    List<String> groupNames = new ArrayList<String>();
    /**
     * Group title to its services. The map is kept by reference, so both group count and child
     * lookups read whatever the caller last passed in.
     */
    LinkedHashMap<String, ArrayList<ABServiceDetails>> groupedServices;
    /**
     * Scratch text for the duration label, rebuilt on every child bind.
     */
    String travelTimeText = "";
    String travelHours;
    SimpleDateFormat dateFormat;
    /**
     * Cutoff used by the boarding filter: the tap time plus the allowed booking minutes, truncated
     * to the minute.
     */
    private java.util.Date departureTime;
    /**
     * Parsed time of the boarding point currently being checked against the cutoff.
     */
    private java.util.Date boardingPlaceTime;
    private Calendar calendar;
    /**
     * Overwritten on every child bind, so it holds the last bound row rather than the tapped one.
     * Click handlers read the service from the row's tag instead.
     */
    ABServiceDetails selectedService;

    /**
     * Shared scratch reference that getGroupView and getChildView reassign on every call. Each
     * call only uses it for the row it is binding.
     */
    ViewHolder holder = null;
    /**
     * Reset to zero for each header and summed from that group's seat counts.
     */
    private int totalSeats = 0;
    /**
     * Starts as the constructor value and is overwritten by every non-empty group header. An empty
     * group reuses the last value, but its header is hidden.
     */
    String firstStartTime = "";
    /**
     * Set when a boarding point's time cannot be parsed in either pattern. It is shown only if no
     * boarding point survives the filter.
     */
    String boardingError = null;

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // Delegates to getChildService, so the result is the ABServiceDetails at that position.
        return getChildService(groupPosition, childPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {

        return getGroupServices(groupPosition);
    }

    public BusListAdapter(Context applicationContext, ABSearchBusActivity activity,
                          int spareCount, String firstStartTime,
                          LinkedHashMap<String, ArrayList<ABServiceDetails>> groupedServices) {
        this.context = applicationContext;
        this.firstStartTime = firstStartTime;
        this.groupedServices = groupedServices;
        this.activity = activity;
        // Placeholder until the first child bind replaces it.
        selectedService = new ABServiceDetails();
        appUtils = AppHelper.getInstance();
        boardingList = new ArrayList<ABBoardingOrDroppingInfo>();
        filteredBoardingList = new ArrayList<ABBoardingOrDroppingInfo>();

    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        // Ids are plain positions, which is why hasStableIds returns false.
        return childPosition;
    }

    /**
     * Binds one service row: pick the service by position, reset visibilities left over from a
     * recycled row, then fill fare and deal, operator sale badge, cashback, name, type, times,
     * seats and duration. It finally attaches the deal and row click handlers.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        // Views are looked up and styled only when a new row is inflated. A recycled row brings
        // them back through its tag.
        if (convertView == null) {

            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.row_buslist_new3,
                    null);
            holder = new ViewHolder();

            holder.busName = (TextView) convertView
                    .findViewById(R.id.busTextView);
            holder.busType = (TextView) convertView
                    .findViewById(R.id.typeTextView);
            holder.arrivalTime = (TextView) convertView
                    .findViewById(R.id.arrivalTextView);
            holder.departureTimeText = (TextView) convertView
                    .findViewById(R.id.departureTextView);
            holder.seatsText = (TextView) convertView
                    .findViewById(R.id.seatTextView);
            holder.fareText = (TextView) convertView
                    .findViewById(R.id.fareTextView);
            holder.durationText = (TextView) convertView
                    .findViewById(R.id.durationTextView);
            holder.soldLabel = (TextView) convertView
                    .findViewById(R.id.soldTextView);

            holder.mainLayout = (LinearLayout) convertView
                    .findViewById(R.id.mainLayout);
            holder.dealLayout=(LinearLayout)convertView.findViewById(R.id.dealLayout);


            holder.menuImage = (ImageView) convertView.findViewById(R.id.menuImageView);

            holder.operatorImage=(ImageView)convertView.findViewById(R.id.topOperatorImageView);
            holder.cashbackText=(TextView)convertView.findViewById(R.id.cashbackTextView);
            holder.priceDropText=(TextView)convertView.findViewById(R.id.pricedropTextView);
            holder.oldFareText=(TextView)convertView.findViewById(R.id.fareoldTextView);
            holder.gprsImage=(ImageView)convertView.findViewById(R.id.gprsImageView);
            holder.highlightGprsImage=(ImageView)convertView.findViewById(R.id.highlightgprsImageView);

            // Typefaces are set once here because a recycled view keeps the typeface it already
            // has.
            holder.durationText.setTypeface(appUtils.getRegularTypeface());
            holder.busType.setTypeface(appUtils.getLightTypeface());
            holder.arrivalTime.setTypeface(appUtils.getLightTypeface());
            holder.soldLabel.setTypeface(appUtils.getLightTypeface());
            holder.seatsText.setTypeface(appUtils.getRegularTypeface());
            holder.fareText.setTypeface(appUtils.getRegularTypeface());
            holder.busName.setTypeface(appUtils.getRegularTypeface());
            holder.departureTimeText.setTypeface(appUtils.getRegularTypeface());
            holder.cashbackText.setTypeface(appUtils.getLightTypeface());
            holder.priceDropText.setTypeface(appUtils.getLightTypeface());
            holder.oldFareText.setTypeface(appUtils.getLightTypeface());

            // Default seat state for a new row. The seat block further down sets it again for
            // every bind.
            holder.soldLabel.setVisibility(View.GONE);
            holder.seatsText.setVisibility(View.VISIBLE);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Needs groupNames filled by setGroupedServices. An out-of-range position throws
        // IndexOutOfBoundsException.
        selectedService = groupedServices.get(groupNames.get(groupPosition))
                .get(childPosition);

        // These three are hidden on every bind because a recycled row keeps the previous service's
        // visibility. Cashback and price drop are shown again only when this service has data for
        // them.
        holder.menuImage.setVisibility(View.GONE);
        holder.cashbackText.setVisibility(View.GONE);
        holder.priceDropText.setVisibility(View.GONE);


        // A null flag counts as "not available" and shows the plain tracking icon. The comparison
        // with the resource string ignores case.
        if(selectedService.getIs_track_avail()!=null && selectedService.getIs_track_avail()
                .equalsIgnoreCase(context.getString(R.string.is_Avail))){
            holder.highlightGprsImage.setVisibility(View.VISIBLE);
            holder.gprsImage.setVisibility(View.GONE);
        }else{
            holder.highlightGprsImage.setVisibility(View.GONE);
            holder.gprsImage.setVisibility(View.VISIBLE);
        }
        // The struck-through old price is shown only in the deal branch. The other branches blank
        // the old-fare text rather than hiding the view.
        if(selectedService.getIs_deal_avail()!=null && selectedService.getIs_deal_avail()
                .equalsIgnoreCase(context.getString(R.string.is_Avail))) {

            // The offer price is shown only when the deal object, its text and the offer price are
            // all present. If any of them is missing, the else branch shows the normal fare with
            // no price-drop label.
            if(selectedService.getDeals()!=null &&	selectedService.getDeals().getDeals_text()!=null
                    && selectedService.getOffer_price()!=null ) {
                holder.priceDropText.setText(selectedService.getDeals().getDeals_text());

                if(selectedService.getOffer_price()!=null){
                    holder.fareText.setText(context.getString(R.string.rupeestring)+selectedService.getOffer_price());
                    holder.fareText.setTag(childPosition);
                }else{
                    holder.fareText.setText(context.getString(R.string.samplebasefare));
                    holder.fareText.setTag(childPosition);
                }
                holder.priceDropText.setVisibility(View.VISIBLE);


                if(selectedService.getFare()!=null){

                    holder.oldFareText.setText(context.getString(R.string.rupeestring)
                            +selectedService.getFare());
                    holder.oldFareText.setTag(childPosition);
                    // ORs the strike-through flag into the existing paint flags so other flags are
                    // kept. The flag stays set on the view, but the other branches empty its text.
                    holder.oldFareText.setPaintFlags(holder.oldFareText.getPaintFlags()
                            | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.oldFareText.setVisibility(View.VISIBLE);
                }else{
                    holder.oldFareText.setText(context.getString(R.string.samplebasefare));
                    holder.oldFareText.setTag(childPosition);

                }

            }else{
                // Deal is flagged but incomplete: shows the regular fare, or the sample-fare
                // string when the fare is null.
                holder.priceDropText.setVisibility(View.GONE);
                holder.oldFareText.setText("");
                if(selectedService.getFare()!=null){
                    holder.fareText.setText(context.getString(R.string.rupeestring)+selectedService.getFare());
                    holder.fareText.setTag(childPosition);
                }else{
                    holder.fareText.setText(context.getString(R.string.samplebasefare));
                    holder.fareText.setTag(childPosition);
                }
            }

        }else{
            // No deal: shows the same regular or sample fare as the incomplete-deal case.
            holder.priceDropText.setVisibility(View.GONE);
            holder.oldFareText.setText("");
            if(selectedService.getFare()!=null){
                holder.fareText.setText(context.getString(R.string.rupeestring)+selectedService.getFare());
                holder.fareText.setTag(childPosition);
            }else{
                holder.fareText.setText(context.getString(R.string.samplebasefare));
                holder.fareText.setTag(childPosition);
            }
        }

        // The row's click handler reads the service from this tag, so each tap acts on its own
        // row's service.
        holder.mainLayout.setTag(selectedService);

        if(holder.menuImage!=null)
            holder.menuImage.setTag(selectedService);


        // Compared against R.string.is_avail, a different resource from the R.string.is_Avail used
        // for tracking and deals.
        if (selectedService.getIsTopOperatorSaleOn() != null
                && selectedService.getIsTopOperatorSaleOn()
                .equalsIgnoreCase(
                        context.getString(R.string.is_avail))) {

            try{
                holder.operatorImage.setVisibility(View.VISIBLE);
                // Picasso loads the image asynchronously into the view. An exception thrown while
                // starting the load hides the badge.
                Picasso.with(context).load(activity.operatorSaleImageUrl)
                        .into(holder.operatorImage);
            }catch (Exception exp){
                exp.printStackTrace();
                holder.operatorImage.setVisibility(View.GONE);
            }

        }else{
            holder.operatorImage.setVisibility(View.GONE);
        }

        // The amount is parsed as a double and truncated, so "50.75" shows as the rupee string
        // plus 50 and the label becomes visible. A zero amount leaves the label hidden.
        if (selectedService.getCashBackAmount() != null) {
            try {
                int newCashbackValue;
                int cashBackvalue = (int) Double.parseDouble(selectedService
                        .getCashBackAmount());
                if (cashBackvalue != 0) {
                    newCashbackValue =cashBackvalue;
                    holder.cashbackText
                            .setText(context
                                    .getString(R.string.rupeestring)
                                    + newCashbackValue);
                    holder.cashbackText.setVisibility(View.VISIBLE);

                }

                // Non-null cashback text replaces the amount text. Visibility still depends only
                // on the amount being non-zero.
                if (selectedService.getCashBackText()!= null) {
                    holder.cashbackText.setText(selectedService.getCashBackText());
                }
            } catch (Exception exp) {
                exp.printStackTrace();
                holder.cashbackText.setVisibility(View.GONE);
                // An unparsable amount hides the label.
                holder.cashbackText.setVisibility(View.GONE);
            }
        }
        // With no agent name, the name is looked up by map id in the response's travel names. Each
        // non-matching entry blanks the text and the first match sets it and stops the loop.
        if (selectedService.getTravelerAgentName() == null) {
            for (int i = 0; i < activity.serviceResponse.getTravelNamesList()
                    .size(); i++) {
                if (selectedService
                        .getTravelerAgentNameMapID()
                        .equalsIgnoreCase(
                                activity.serviceResponse.getTravelNamesList()
                                        .get(i).getFilterID())) {
                    holder.busName
                            .setText(activity.serviceResponse
                                    .getTravelNamesList().get(i).getFilterName());
                    break;
                } else {
                    holder.busName.setText("");
                }
            }
            holder.busName.setTag(childPosition);
        } else {
            holder.busName.setText(selectedService.getTravelerAgentName());
            holder.busName.setTag(childPosition);
        }
        // The bus type is shown in title case through AppHelper, or as empty text when it is null.
        if (selectedService.getBusTypeName() != null) {
            holder.busType.setText(AppHelper.getInstance().toTitleCase(selectedService
                    .getBusTypeName()));
        } else {
            holder.busType.setText("");
        }
        holder.busType.setTag(childPosition);
        if (selectedService.getArriveTime() != null) {
            holder.arrivalTime.setText(String
                    .valueOf(selectedService.getArriveTime()));
        } else {
            holder.arrivalTime.setText("");
        }
        holder.arrivalTime.setTag(childPosition);
        if (selectedService.getStartTime() != null) {
            holder.departureTimeText.setText(String
                    .valueOf(selectedService.getStartTime()));
        } else {
            holder.departureTimeText.setText("");
        }
        holder.departureTimeText.setTag(childPosition);
        holder.seatsText.setTag(childPosition);
        holder.soldLabel.setTag(childPosition);

        // A null count or the string "0" shows the sold label instead of the seat count. For
        // example, "14" shows "14 seats".
        if (selectedService.getAvailableSeats() != null
                && !selectedService.getAvailableSeats().equalsIgnoreCase("0")) {
            holder.seatsText.setText(selectedService.getAvailableSeats()
                    + " seats");
            holder.soldLabel.setVisibility(View.GONE);
            holder.seatsText.setVisibility(View.VISIBLE);
        } else {
            holder.seatsText.setVisibility(View.GONE);
            holder.soldLabel.setVisibility(View.VISIBLE);
        }


        // travel time comes as hh:mm:ss and is shown rounded to whole hours
        travelTimeText = "";
        // For example, "05:40:00" shows "6hrs", "05:20:00" shows "05hrs", "05:00:00" shows "05hrs"
        // and "00:45:00" shows "0hrs". A null travel time leaves the label as ", ".
        if (selectedService.getTravelTime() != null) {

            String traveltime = String.valueOf(selectedService
                    .getTravelTime());
            travelTimeText = "";

            try {

                String[] timeData = traveltime.split(":");

                // Strings that do not split into exactly three parts leave the text empty, so the
                // label shows only ", ".
                if (timeData.length == 3) {

                    if (!timeData[0].equalsIgnoreCase("00")) {

                        if (!timeData[1].equalsIgnoreCase("00")) {

                            // Minutes of 30 or more round the hour up. The hour is parsed, so "05"
                            // plus one becomes "6".
                            if (Integer.parseInt(timeData[1]) >= 30) {

                                travelHours = String.valueOf(Integer
                                        .parseInt(timeData[0]) + 1) + "hrs";
                                travelTimeText = travelTimeText + travelHours;

                            } else {

                                // The raw hour string is used here, so a leading zero stays, as in
                                // "05hrs".
                                travelHours = timeData[0] + "hrs";
                                travelTimeText = travelTimeText + travelHours;

                            }
                        } else {

                            travelHours = timeData[0] + "hrs";
                            travelTimeText = travelTimeText + travelHours;
                        }
                    } else {

                        // Any duration under an hour is shown as zero hours, whatever the minutes
                        // are.
                        travelTimeText = "0hrs";
                    }
                }
            } catch (Exception travelTimeParseExp) {
                travelTimeParseExp.printStackTrace();
                // Non-numeric hour or minute parts also fall back to "0hrs".
                travelTimeText = "0hrs";
            }
        }
        holder.durationText.setText(", " + travelTimeText);
        holder.durationText.setTag(childPosition);

        if (holder.menuImage != null) {
            holder.menuImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

        }

        // The tag holds the deal only when the deal flag matches. Otherwise it is null, so the
        // click below does nothing.
        holder.dealLayout.setTag(selectedService.getIs_deal_avail() != null && selectedService.getIs_deal_avail()
                .equalsIgnoreCase(context.getString(R.string.is_Avail)) ? selectedService.getDeals() : null);
        holder.dealLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getTag()!=null){
                    ABDeal deals= (ABDeal)v.getTag();
                    showDealDialog(deals);
                }
            }
        });

        // On tap: compute the cutoff (now plus allowed booking minutes) and keep the boarding
        // points at or after it. If any remain, set the sleeper flag and search data and open the
        // seat screen; otherwise show an alert.
        holder.mainLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                boardingError = null;
                // Fields are joined without zero padding. The numeric fields in the "yyyy-MM-dd
                // HH:mm" pattern still parse fewer digits, and seconds are left out.
                calendar = Calendar.getInstance();
                String year = calendar.get(Calendar.YEAR) + "";
                String month = (calendar.get(Calendar.MONTH) + 1)
                        + "";
                String day = calendar.get(Calendar.DATE) + "";
                String hour = calendar.get(Calendar.HOUR_OF_DAY)
                        + "";
                String min = calendar.get(Calendar.MINUTE) + "";
                String sec = calendar.get(Calendar.SECOND) + "";
                String currentServiceStartTime = year + "-"
                        + month + "-" + day + " " + hour + ":"
                        + min;

                // Stores the tapped row's service on the activity; the whole handler then reads it
                // from there.
                activity.selectedService = (ABServiceDetails)v.getTag();
                boardingList = new ArrayList<ABBoardingOrDroppingInfo>();
                filteredBoardingList = new ArrayList<ABBoardingOrDroppingInfo>();
                // The service's own boarding list, cast to ArrayList.
                boardingList = (ArrayList<ABBoardingOrDroppingInfo>) activity.selectedService
                        .getBoardingInfoList();

                // keep only boarding points that are not earlier than now plus the allowed booking time
                try {

                    Calendar journeyCaendar;
                    dateFormat = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm", Locale.US);

                    calendar.setTime(dateFormat
                            .parse(currentServiceStartTime));
                    // A null setting adds no minutes. For example, a tap at 10:00 with "45" gives
                    // a cutoff of 10:45. A non-numeric value jumps to the outer catch.
                    if (appUtils.getAllowBooking() != null) {
                        int allowBookingTime = Integer.parseInt(appUtils
                                .getAllowBooking());

                        calendar.add(Calendar.MINUTE,
                                allowBookingTime);

                    }
                    // Formatting and re-parsing with the 12-hour pattern truncates the cutoff to
                    // the minute, in the same pattern the boarding times are parsed with.
                    dateFormat = new SimpleDateFormat(
                            "yyyy-MM-dd hh:mm aa", Locale.US);
                    departureTime = dateFormat
                            .parse(dateFormat
                                    .format(calendar.getTime()));

                    // Each point is parsed and compared on its own, so one bad time drops only
                    // that point.
                    for (int i = 0; i < boardingList.size(); i++) {

                        try {

                            journeyCaendar = Calendar
                                    .getInstance();

                            dateFormat = new SimpleDateFormat(
                                    "yyyy-MM-dd hh:mm aa", Locale.US);

                            // With a null place time, the calendar keeps the current time. A
                            // positive allowance then puts the point before the cutoff and drops
                            // it.
                            if (boardingList.get(i)
                                    .getPlaceTime() != null) {
                                // The journey date and the place time are joined with a space, for
                                // example the date followed by " 10:15 PM", and parsed in 12-hour
                                // form.
                                journeyCaendar
                                        .setTime(dateFormat.parse(activity.selectedService
                                                .getJourneyDate()
                                                + " "
                                                + boardingList
                                                .get(i)
                                                .getPlaceTime()));
                            }

                            boardingPlaceTime = dateFormat
                                    .parse(dateFormat
                                            .format(journeyCaendar
                                                    .getTime()));
                            // Points after or exactly at the cutoff are kept. With a 9:30 PM
                            // cutoff, 10:15 PM and 9:30 PM stay and 9:00 PM is dropped.
                            if (boardingPlaceTime
                                    .after(departureTime)) {
                                filteredBoardingList
                                        .add(boardingList
                                                .get(i));
                            } else {
                                if (boardingPlaceTime
                                        .before(departureTime)) {

                                } else {
                                    filteredBoardingList
                                            .add(boardingList
                                                    .get(i));
                                }

                            }
                        } catch (Exception exp) {
                            // Falls back to the same pattern without the space before AM/PM, for
                            // place times written like "10:15PM".
                            exp.printStackTrace();

                            try {

                                journeyCaendar = Calendar
                                        .getInstance();

                                dateFormat = new SimpleDateFormat(
                                        "yyyy-MM-dd hh:mmaa", Locale.US);

                                if (boardingList.get(i)
                                        .getPlaceTime() != null) {
                                    journeyCaendar
                                            .setTime(dateFormat.parse(activity.selectedService
                                                    .getJourneyDate()
                                                    + " "
                                                    + boardingList
                                                    .get(i)
                                                    .getPlaceTime()));
                                }

                                boardingPlaceTime = dateFormat
                                        .parse(dateFormat.format(journeyCaendar
                                                .getTime()));
                                if (boardingPlaceTime
                                        .after(departureTime)) {
                                    filteredBoardingList
                                            .add(boardingList
                                                    .get(i));
                                } else {
                                    if (boardingPlaceTime
                                            .before(departureTime)) {

                                    } else {
                                        filteredBoardingList
                                                .add(boardingList
                                                        .get(i));
                                    }

                                }
                            } catch (Exception excep) {
                                excep.printStackTrace();

                                // The point is dropped and this message replaces the default
                                // alert, but only if the filtered list ends up empty.
                                boardingError = context
                                        .getString(R.string.error_boardingtime);
                            }

                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the cutoff itself cannot be built, all boarding points are kept
                    // unfiltered.
                    filteredBoardingList = boardingList;
                }

                // Any surviving boarding point lets the booking go ahead; otherwise the else
                // branch shows an alert.
                if (filteredBoardingList != null
                        && filteredBoardingList.size() > 0) {

                    // sleeperFilterOn is true only when the sleeper button's tag is a FilterModel
                    // whose id equals the service's bus type map id, ignoring case. Every other
                    // case sets it to false.
                    if (activity.sleeperFab.getTag() != null) {
                        if (((FilterModel) activity.sleeperFab
                                .getTag()).getFilterID() != null) {
                            if (activity.selectedService
                                    .getBusTypeMapID()
                                    .equalsIgnoreCase(
                                            ((FilterModel) activity.sleeperFab
                                                    .getTag())
                                                    .getFilterID())) {
                                activity.sleeperFilterOn = true;
                            } else {
                                activity.sleeperFilterOn = false;
                            }
                        } else {
                            activity.sleeperFilterOn = false;
                        }
                    } else {
                        activity.sleeperFilterOn = false;
                    }

                    // Sold-out services (null or "0" seats) do nothing more on tap.
                    if (activity.selectedService
                            .getAvailableSeats() != null
                            && !activity.selectedService
                            .getAvailableSeats()
                            .equalsIgnoreCase("0")) {

                        if (activity.selectedService
                                .getStartTime() != null) {
                            activity.searchData
                                    .setStartTime(activity.selectedService
                                            .getStartTime());
                        } else {
                            activity.searchData.setStartTime("");
                        }

                        // Clears boarding and dropping choices from an earlier selection so the
                        // next screen starts fresh.
                        activity.searchData.setBoardingTime(null);
                        activity.searchData.setBoardingmapid(null);
                        activity.searchData.setBoardingname(null);
                        activity.searchData.setDropingname(null);

                        // The RTC flag decides which screen opens and what is passed to
                        // sendSearchAnalytics as its second argument.
                        if (activity.selectedService.getIsRTC()
                                .equalsIgnoreCase(
                                        context.getString(R.string.isRTC))) {
                            activity.sendSearchAnalytics(true,
                                    true);
                            Bundle extras = new Bundle();
                            extras.putSerializable(
                                    "Search",
                                    activity.searchData);
                            extras.putSerializable(
                                    "Service",
                                    activity.selectedService);
                            // An empty ABServiceListResponse is sent under "ServiceList" rather
                            // than the activity's response.
                            extras.putSerializable(
                                    "ServiceList",
                                    new ABServiceListResponse());
                            // Only the RTC path adds the log tag and the service key as a string.
                            extras.putString("TAG",
                                    activity.logTag);
                            extras.putString(
                                    "ServiceNo",
                                    String.valueOf(activity.selectedService
                                            .getServiceKey()));
                            // Started as an activity through an explicit Intent, with all extras
                            // wrapped in one Bundle under "searchInfo".
                            Intent nextActvity = new Intent(
                                    activity,
                                    ABRightNavigationFragment.class);
                            nextActvity.putExtra("searchInfo",
                                    extras);

                            activity.startActivity(nextActvity);
                        } else {
                            activity.sendSearchAnalytics(true,
                                    false);
                            Bundle extras = new Bundle();
                            extras.putSerializable(
                                    "Search",
                                    activity.searchData);
                            extras.putSerializable(
                                    "Service",
                                    activity.selectedService);
                            extras.putSerializable(
                                    "ServiceList",
                                    new ABServiceListResponse());

                            Intent nextActvity = new Intent(
                                    activity, ABLayoutBusFragment.class);
                            nextActvity.putExtra("searchInfo",
                                    extras);

                            activity.startActivity(nextActvity);
                        }

                    }

                } else {
                    // The parse-error message wins over the default crossed-boarding-point
                    // message.
                    String boardingErrorMessage;
                    if (boardingError != null) {
                        boardingErrorMessage = boardingError;
                    } else {
                        boardingErrorMessage = context
                                .getString(R.string.crossed_boarding_point);
                    }
                    showMessage(boardingErrorMessage);

                }
            }
        });

        return convertView;
    }

    /**
     * Shows a single-button alert with the message in the light typeface from AppHelper.
     */
    private void showMessage(String errorMessage) {

        // Skipped when the activity is null or finishing, because showing a dialog for a finishing
        // activity can fail.
        if (activity != null && (!activity.isFinishing())) {

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    activity);
            builder.setMessage(
                    appUtils.createLightSpannable(errorMessage));
            builder.setNegativeButton(context.getString(R.string.alert_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }

    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Size of the list stored under this group's key. It needs groupNames to be filled and
        // throws for a missing key.
        return groupedServices.get(groupNames.get(groupPosition)).size();
    }

    /**
     * Returns the stored list itself, so changes to it affect what the adapter shows.
     */
    public ArrayList<ABServiceDetails> getGroupServices(int groupPosition) {
        return (ArrayList<ABServiceDetails>) groupedServices.get(groupNames.get(groupPosition));

    }

    /**
     * Same lookup as getChildView uses, with the same position preconditions.
     */
    public ABServiceDetails getChildService(int groupPosition, int childPosition) {

        return groupedServices.get(groupNames.get(groupPosition))
                .get(childPosition);
    }

    @Override
    public int getGroupCount() {
        // Counted from the map, which matches groupNames once refreshGroupNames has run on the
        // same map.
        return groupedServices.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Draws a group header. The group titled with R.string.travels is collapsed to zero height;
     * every other group shows an arrow for its expanded state, its bus and seat totals, its first
     * start time and its title.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(
                    R.layout.row_rtcheaderlist, null);

            holder = new ViewHolder();
            holder.headerText = (TextView) convertView
                    .findViewById(R.id.apsrtcheaderTextView);
            holder.busCountText = (TextView) convertView
                    .findViewById(R.id.buscountTextView);
            holder.busCountTitleText = (TextView) convertView
                    .findViewById(R.id.buscountTitleTextView);
            holder.seatCountText = (TextView) convertView
                    .findViewById(R.id.seatcountTextView);
            holder.seatCountTitleText = (TextView) convertView
                    .findViewById(R.id.seatcountTitleTextView);
            holder.timeText = (TextView) convertView
                    .findViewById(R.id.timeTextView);
            holder.arrowImage = (ImageView) convertView
                    .findViewById(R.id.arrowImageView);
            holder.headerLayout = (LinearLayout) convertView
                    .findViewById(R.id.headermainLayout);
            holder.imageLayout = (LinearLayout) convertView
                    .findViewById(R.id.imageLayout);
            holder.titleLayout = (LinearLayout) convertView
                    .findViewById(R.id.titleLayout);

            holder.busCountText.setTypeface(appUtils.getLightTypeface());
            holder.busCountTitleText.setTypeface(appUtils.getLightTypeface());
            holder.seatCountText.setTypeface(appUtils.getLightTypeface());
            holder.seatCountTitleText.setTypeface(appUtils.getLightTypeface());
            holder.timeText.setTypeface(appUtils.getLightTypeface());
            holder.headerText.setTypeface(appUtils.getRegularTypeface());

            holder.arrowImage.setImageResource(R.drawable.payment_downarrow);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Layout params are changed in place and set back below so the height change takes effect.
        headerLayoutParams = (LinearLayout.LayoutParams) holder.headerLayout
                .getLayoutParams();

        // Reset on each bind because an empty group hides this layout and the view may be
        // recycled.
        holder.headerLayout.setVisibility(View.VISIBLE);

        if (groupNames != null) {

            // The first condition guards get() on an empty list.
            if (groupNames.size() > 0
                    && !groupNames.get(groupPosition).equalsIgnoreCase(context.getString(R.string.travels))) {


                if (isExpanded) {
                    holder.arrowImage
                            .setImageResource(R.drawable.payment_uparrow);
                } else {
                    holder.arrowImage
                            .setImageResource(R.drawable.payment_downarrow);
                }

                // Replaced at once by the map's list for this group.
                groupServiceList = new ArrayList<ABServiceDetails>();

                groupServiceList = (ArrayList<ABServiceDetails>) groupedServices
                        .get(groupNames.get(groupPosition));
                this.totalSeats = 0;

                if (groupServiceList != null && groupServiceList.size() > 0) {

                    // For example, seat counts "12", "0" and null add up to 12.
                    for (int i = 0; i < groupServiceList.size(); i++) {

                        // A null seat count adds nothing, as row binding treats it as sold out.
                        // Any other value must be an integer, because Integer.parseInt throws on
                        // non-numeric values.
                        if (groupServiceList.get(i).getAvailableSeats() != null) {
                            this.totalSeats = this.totalSeats
                                    + Integer.parseInt(groupServiceList.get(i)
                                    .getAvailableSeats());
                        }

                    }

                    holder.busCountText.setText(String
                            .valueOf(groupServiceList.size()));
                    // The first service in the list gives the time, so the time shown depends on
                    // the list's order.
                    firstStartTime = groupServiceList.get(0).getStartTime();
                } else {
                    holder.busCountText.setText(String.valueOf(0));
                    // An empty group hides its header completely.
                    holder.headerLayout.setVisibility(View.GONE);
                }
                holder.seatCountText.setText(String.valueOf(totalSeats));
                // Shown as the start time followed by " Onwards".
                holder.timeText.setText(firstStartTime + " Onwards");
                holder.headerText.setText(groupNames.get(groupPosition));
                headerLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                holder.headerLayout.setLayoutParams(headerLayoutParams);


            } else {


                holder.headerText.setText(context.getString(R.string.travels));
                // A zero height hides the travels header while the group keeps its place in the
                // list.
                headerLayoutParams.height = 0;
                holder.headerLayout.setLayoutParams(headerLayoutParams);

            }

        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {

        // False because ids are positions that change whenever the data is replaced.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        // Child rows report as selectable; taps are handled by the row's own click listener.
        return true;
    }

    /**
     * Replaces the data, rebuilds groupNames from the new map's keys and redraws. Call it again
     * after changing the map's keys so positions stay in sync.
     */
    public void setGroupedServices(
            LinkedHashMap<String, ArrayList<ABServiceDetails>> groupedServices) {

        totalSeats = 0;
        this.groupedServices = new LinkedHashMap<String, ArrayList<ABServiceDetails>>();
        // Keeps the caller's map by reference; the map created just above is discarded.
        this.groupedServices = groupedServices;
        refreshGroupNames();
        notifyDataSetChanged();

    }

    public LinkedHashMap<String, ArrayList<ABServiceDetails>> getGroupedServices() {
        return groupedServices;
    }

    /**
     * Rebuilds the position-to-key list from the current map in iteration order. LinkedHashMap
     * keeps insertion order, so it matches the caller's group order.
     */
    private List<String> refreshGroupNames() {

        groupNames = new ArrayList<String>();
        for (String key : groupedServices.keySet()) {
            groupNames.add(key);

        }

        return groupNames;
    }

    /**
     * Shows a full-width popup with the deal's title, value, value title and one row per term,
     * closed by a "got it" text.
     */
    private void showDealDialog(final ABDeal deals) {

        // The dialog is created before the checks, but it is only filled and shown for a live
        // activity and a non-null deal.
        final Dialog dialog = new Dialog(activity);
        if (activity != null && !(activity.isFinishing())) {

            if(deals!=null){
                dialog.setContentView(R.layout.pop_dealoffer);
                TextView titleText = (TextView) dialog.findViewById(R.id.offerTitleTextView);
                TextView gotText = (TextView) dialog.findViewById(R.id.gotitTitleTextView);
                TextView dealValueTitle = (TextView) dialog.findViewById(R.id.dealvalueTitleTextView);
                TextView dealvalueText = (TextView) dialog.findViewById(R.id.dealvalueTextView);

                LinearLayout dealdescLayout = (LinearLayout) dialog.findViewById(R.id.dealdescLayout);

                titleText.setTypeface(appUtils.getLightTypeface());
                gotText.setTypeface(appUtils.getRegularTypeface());

                dealvalueText.setTypeface(appUtils.getRegularTypeface());
                dealValueTitle.setTypeface(appUtils.getRegularTypeface());

                // Null fields leave the layout's default text in place.
                if (deals.getOffer_title() != null) {
                    titleText.setText(deals.getOffer_title());
                }

                if (deals.getDeal_value() != null) {
                    dealvalueText.setText(context.getString(R.string.rupeestring) + deals.getDeal_value());
                }

                if (deals.getDeal_title() != null) {

                    dealValueTitle.setText(deals.getDeal_title());
                }

                // Cleared before adding term rows.
                dealdescLayout.removeAllViews();

                if (deals.getTerms() != null && deals.getTerms().size() > 0) {

                    LayoutInflater dealdesName = LayoutInflater.from(context);
                    View dealdesContainer;
                    TextView dealdespenaltyTitle;

                    for (int i = 0; i < deals.getTerms().size(); i++) {
                        // One row is inflated per term string and appended in list order.
                        dealdesContainer = dealdesName.inflate(R.layout.include_deal_description, null);
                        dealdespenaltyTitle = (TextView) dealdesContainer.findViewById(R.id.dealdescTitleTextView);
                        dealdespenaltyTitle.setTypeface(appUtils.getRegularTypeface());
                        dealdespenaltyTitle.setText(deals.getTerms().get(i));
                        dealdescLayout.addView(dealdesContainer);
                    }

                }

                // Copies the window's current attributes and changes only the width and height, so
                // the dialog spans the screen width.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
                dialog.show();

                // The listener is attached after show; the dialog stays open until "got it" is
                // tapped or it is dismissed some other way.
                gotText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        }

    }

    /**
     * One holder type for both row layouts: group rows fill the header fields and child rows fill
     * the service fields, so the rest stay null for that row type.
     */
    class ViewHolder {
        TextView busName;
        TextView busType;
        TextView arrivalTime;
        TextView departureTimeText;
        ImageView menuImage;
        ImageView operatorImage;
        TextView seatsText;
        TextView soldLabel;
        TextView fareText;
        TextView durationText;
        TextView headerText;
        TextView busCountText;
        TextView busCountTitleText;
        TextView seatCountText;
        TextView seatCountTitleText;
        TextView timeText;
        ImageView arrowImage;
        LinearLayout mainLayout;
        TextView cashbackText;
        TextView priceDropText;
        TextView oldFareText;
        LinearLayout dealLayout;
        ImageView gprsImage;
        ImageView highlightGprsImage;

        LinearLayout headerLayout;
        LinearLayout imageLayout;
        LinearLayout titleLayout;

    }

}
