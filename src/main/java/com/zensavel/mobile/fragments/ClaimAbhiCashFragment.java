package com.zensavel.mobile.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;

/**
 * Wallet cash offer for a user who is not signed in yet: signs in through ABLoginFragment and hands
 * the user back under "user" with the home screen's request code 1114, which opens the wallet tab.
 */
public class ClaimAbhiCashFragment extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_claim_abhi_cash);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(AppHelper.getInstance().createRegularSpannable(getString(R.string.screen_claim_title)));
        findViewById(R.id.claimButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        startActivityForResult(new Intent(this, ABLoginFragment.class), 1001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && data != null && data.getExtras() != null && data.getExtras().get("user") != null) {
            setResult(1114, new Intent().putExtras(data.getExtras()));
            finish();
        }
    }
}
