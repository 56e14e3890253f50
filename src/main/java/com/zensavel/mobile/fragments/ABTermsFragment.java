package com.zensavel.mobile.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;

/**
 * Static terms screen opened from the side menu and the passenger details screen.
 */
public class ABTermsFragment extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_abterms);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(AppHelper.getInstance().createRegularSpannable(getString(R.string.screen_terms_title)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
