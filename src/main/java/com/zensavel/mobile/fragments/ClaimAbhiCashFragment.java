package com.zensavel.mobile.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABLoginResponse;
import com.zensavel.mobile.datamodel.ABRequest;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;

/**
 * Claims wallet cash with a voucher code for a user who is not signed in yet: signs in through
 * ABLoginFragment, hands the user back under "user" (the home screen's request 1114), then redeems
 * the code.
 */
public class ClaimAbhiCashFragment extends BaseActivity implements View.OnClickListener, ABConnectionManager.LoginCallback {
    private EditText codeInput;
    private TextView messageText;
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_claim_abhi_cash);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(AppHelper.getInstance().createRegularSpannable(getString(R.string.screen_claim_title)));
        codeInput = (EditText) findViewById(R.id.claimCodeEditText);
        messageText = (TextView) findViewById(R.id.claimMessageTextView);
        findViewById(R.id.claimButton).setOnClickListener(this);
        user = AppHelper.getInstance().getUser();
    }

    @Override
    public void onClick(View v) {
        messageText.setText(null);
        if (codeInput.getText().toString().trim().isEmpty()) {
            codeInput.setError(getString(R.string.screen_claim_code_missing));
        } else if (user == null) {
            startActivityForResult(new Intent(this, ABLoginFragment.class), 1001);
        } else {
            claim();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && data != null && data.getExtras() != null) {
            user = (User) data.getExtras().get("user");
            if (user != null) {
                // Set before claiming, so the caller keeps the sign-in even if the claim fails.
                Bundle b = new Bundle();
                b.putSerializable("user", user);
                setResult(RESULT_OK, new Intent().putExtras(b));
                claim();
            }
        }
    }

    private void claim() {
        ABRequest request = new ABRequest();
        request.setKey(user.getKey());
        request.setVoucher_number(codeInput.getText().toString().trim());
        request.setMethod("validateRedeemvoucher");
        showProgress();
        ABConnectionManager.getInstance(this).getRedeemTopUp(request, this);
    }

    @Override
    public void onSuccess2(ABLoginResponse response) {
        hideProgress();
        if (response != null && "Success".equalsIgnoreCase(response.getStatus())) {
            Toast.makeText(this, R.string.screen_claim_success, Toast.LENGTH_LONG).show();
            finish();
        } else {
            messageText.setText(response != null && response.getMessage() != null ? response.getMessage() : getString(R.string.screen_error));
        }
    }

    @Override
    public void onFailure3(String message) {
        hideProgress();
        messageText.setText(message != null ? message : getString(R.string.screen_error));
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
