/*
 * Activity that shows the offers returned by the server as a two-line list. onCreate builds the
 * toolbar, shows progress and asks ABConnectionManager for offers with this activity as the
 * callback. onSuccess and onFailure each hide that progress and attach emptyView to the list, so
 * an empty or failed response shows text rather than a blank screen.
 */
package com.zensavel.mobile.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABNotification;
import com.zensavel.mobile.datamodel.ABOfferResponse;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;

import java.util.ArrayList;

/**
 * Lists the offers fetched from the server, title over subtitle.
 */
public class ABOffersFragment extends BaseActivity implements ABConnectionManager.OffersCallback {
    private ListView listView;
    private TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_aboffers);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(AppHelper.getInstance().createRegularSpannable(getString(R.string.screen_offers_title)));
        listView = (ListView) findViewById(R.id.offersListView);
        emptyView = (TextView) findViewById(R.id.offersEmptyTextView);
        showProgress();
        ABConnectionManager.getInstance(this).getOffers(this);
    }

    @Override
    public void onSuccess(ABOfferResponse response) {
        hideProgress();
        // The anonymous adapter's getView reads rows from this same list by position, so it must
        // stay the list handed to the ArrayAdapter below.
        final ArrayList<ABNotification> offers = new ArrayList<>();
        // Same rule as the home screen: offers count only on a case-insensitive "Success" status.
        if (response != null && "Success".equalsIgnoreCase(response.getStatus()) && response.getOffers() != null) {
            offers.addAll(response.getOffers());
        }
        // text1 is passed so ArrayAdapter has a view to bind. getView then overwrites text1 with
        // the title and fills text2, which ArrayAdapter leaves untouched, with the subtitle.
        listView.setAdapter(new ArrayAdapter<ABNotification>(this, android.R.layout.simple_list_item_2, android.R.id.text1, offers) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText(offers.get(position).getTitle());
                ((TextView) view.findViewById(android.R.id.text2)).setText(offers.get(position).getSubTitle());
                return view;
            }
        });
        // The empty view appears when the adapter has zero rows, for example when the status is
        // anything but Success.
        listView.setEmptyView(emptyView);
    }

    @Override
    public void onFailure(String message) {
        hideProgress();
        // No adapter is set on this path. AdapterView also shows the empty view while its adapter
        // is null, so this message becomes visible.
        emptyView.setText(message != null ? message : getString(R.string.screen_error));
        listView.setEmptyView(emptyView);
    }
}
