/*
 * Shows the stored insurance records as a list screen, with the toolbar's up arrow acting as back.
 * onCreate reads the amount passed in the launching intent, loads every saved AbInsurance record
 * and hands both to InsuranceAdapter, which builds one row per record. Each row shows the record's
 * name and detail and picks an icon from the name. The per-person premium row replaces its detail
 * with the passed amount, so all rows share that amount but only that row shows it.
 */
package com.zensavel.mobile.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.datamodel.AbInsurance;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ABInsuranceFragment extends BaseActivity {
	ArrayList<AbInsurance> insurances;
	Context context;
	private AppHelper appUtils;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The home (up) item goes back first and then still falls through to the superclass handler,
	 * whose return value is what the menu sees.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case android.R.id.home: {
				super.onBackPressed();
			}
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_insurance);
		context = getApplicationContext();
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		invalidateOptionsMenu();


		// AppHelper is a shared instance fetched before anything else uses it, since trackScreen
		// and the title's createRegularSpannable both go through it.
		appUtils = AppHelper.getInstance();

		appUtils.trackScreen("Insurance details");

		// Starts as an empty list so the adapter still has something to count if loading the
		// records fails below.
		insurances = new ArrayList<>();
		setSupportActionBar(toolbar);
		// These calls act on the toolbar only because setSupportActionBar ran just before them, so
		// that order must stay.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
		getSupportActionBar().setTitle(appUtils.createRegularSpannable("Insurance"));
		toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
		Bundle extras = getIntent().getExtras();


		// With no extras at all the amount defaults to "0"; with extras that lack the key,
		// getString gives null and that null is what the adapter receives.
		String amount = null;
		if (extras != null) {
			amount = extras.getString("insurance_amount");
		} else {
			amount = "0";
		}


		List<AbInsurance> records = null;
		// A failure to read the records is logged and shown as a toast, and the screen then lists
		// nothing rather than closing.
		try {
			records = AbInsurance.listAll(AbInsurance.class);
		} catch (Exception e) {
			Log.e("ABInsuranceFragment", "Failed to load insurance records", e);
			Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
		}
		if (records!=null) {
			insurances = (ArrayList) records;
		}
		ListView listView = (ListView) findViewById(R.id.listView);

		// The adapter gets the same list object held in insurances, so it reads the records
		// directly from it.
		InsuranceAdapter insuranceAdapter = new InsuranceAdapter(this,R.layout.row_insurance,amount,insurances);
		listView.setAdapter(insuranceAdapter);
		insuranceAdapter.notifyDataSetChanged();
	}

	/**
	 * Binds AbInsurance records to rows of row_insurance, reusing recycled rows through
	 * ViewHolder; the amount string is fixed when the adapter is built.
	 */
	class InsuranceAdapter extends ArrayAdapter<AbInsurance> {

		private ArrayList<AbInsurance> insurances;
		Context context;
		String amount;
		private AppHelper appUtils;

		public InsuranceAdapter(Context context,
		                        int textViewResourceId, String am,
		                        ArrayList<AbInsurance> items) {
			super(context, textViewResourceId, items);
			this.insurances = items;
			this.context = context;
			amount = am;
			appUtils = AppHelper.getInstance();
		}

		/**
		 * The count comes from the list handed to the constructor, the same one the superclass
		 * wraps.
		 */
		@Override
		public int getCount() {
			return insurances.size();
		}

		/**
		 * Caches a row's child views in the row's tag so findViewById runs only when a row is
		 * first inflated.
		 */
		class ViewHolder {
			TextView nameView;
			TextView detailView;
			ImageView iconView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with no parent, so the row root's layout params from XML are not
				// applied against the ListView.
				convertView = vi.inflate(R.layout.row_insurance, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.nameTextView);
				holder.detailView = (TextView) convertView.findViewById(R.id.detailTextView);
				holder.iconView = (ImageView) convertView.findViewById(R.id.imageView);

				// Typefaces are set once per inflated row, since a recycled row keeps them.
				holder.nameView.setTypeface(appUtils.getRegularTypeface());
				holder.detailView.setTypeface(appUtils.getLightTypeface());

				convertView.setTag(holder); // view lookup cache stored in tag
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.nameView.setText(insurances.get(position).getName());
			// Each text view is tagged with its row position, refreshed on every bind so a
			// recycled row carries its current position.
			holder.nameView.setTag(Integer.valueOf(position));
			holder.detailView.setText(insurances.get(position).getDetail());
			holder.detailView.setTag(Integer.valueOf(position));
			// The icon is chosen by a case-insensitive match of the record name against string
			// resources. A name matching none clears iconView, so a recycled row does not keep
			// its previous icon.
			if (insurances.get(position).getName().equalsIgnoreCase(getString(R.string.personalAccident))) {
				holder.iconView.setImageDrawable(ContextCompat.getDrawable(ABInsuranceFragment.this, R.drawable.ic_insurance_personal));
			} else if (insurances.get(position).getName().equalsIgnoreCase(getString(R.string.hospitalisation))) {
				holder.iconView.setImageDrawable(ContextCompat.getDrawable(ABInsuranceFragment.this, R.drawable.ic_insurance_hospital));
			} else if (insurances.get(position).getName().equalsIgnoreCase(getString(R.string.daily_Allowance))) {
				holder.iconView.setImageDrawable(ContextCompat.getDrawable(ABInsuranceFragment.this, R.drawable.ic_insurance_daily));
			} else if (insurances.get(position).getName().equalsIgnoreCase(getString(R.string.baggage))) {
				holder.iconView.setImageDrawable(ContextCompat.getDrawable(ABInsuranceFragment.this, R.drawable.ic_insurance_baggage));
			} else if (insurances.get(position).getName().equalsIgnoreCase(getString(R.string.premium_per_person))) {
				holder.iconView.setImageDrawable(ContextCompat.getDrawable(ABInsuranceFragment.this, R.drawable.ic_insurance_person));
				// Only this row shows the amount passed to the screen, overwriting the record's
				// detail text set a few lines above.
				holder.detailView.setText(String.valueOf(amount));
			} else {
				holder.iconView.setImageDrawable(null);
			}
			return convertView;
		}

	}

}
