/*
 * Shows a contact screen whose call-centre row starts a phone call, and counts the taps on that
 * row so the count can be reported when the user leaves. onCreate sets up the toolbar, the
 * typefaces and the tap handler. A tap either calls directly, asks for phone permissions first, or
 * opens the dialer on older platforms. onRequestPermissionsResult places a call that had to wait
 * for the prompt. The up arrow and the back key both report the tap count through
 * logContactUsEvent before going back.
 */
package com.zensavel.mobile.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class ABContactUsFragment extends com.zensavel.mobile.BaseActivity {
    private AppHelper appHelper;
    /**
     * Taps on the call row since onCreate set it to 0; logContactUsEvent reports this total.
     */
    int dialCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.app.abhibus.R.layout.fragment_abcontact_us);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        invalidateOptionsMenu();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(com.app.abhibus.R.drawable.ic_back);
        dialCount = 0;
        appHelper = AppHelper.getInstance();
        getSupportActionBar().setTitle(appHelper.createRegularSpannable(getString(com.app.abhibus.R.string.nav_item_contactus)));
        appHelper.trackScreen("Contact Us");
        RelativeLayout relLayout = (RelativeLayout) findViewById(com.app.abhibus.R.id.callCenterMainLayout);
        relLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Counted before any permission check or call attempt, so a tap that ends in a
                    // permission prompt or a failed call still adds one.
                    dialCount = dialCount + 1;
                    // Runtime permissions exist from API 23. Below that the dialer opens with
                    // ACTION_DIAL, which needs no permission and leaves the user to confirm the
                    // number.
                    if (Build.VERSION.SDK_INT >= 23) {
                        int result = checkSelfPermission(
                                Manifest.permission.READ_PHONE_STATE);
                        int resultSMS = checkSelfPermission(
                                Manifest.permission.READ_SMS);
                        // A direct call needs both READ_PHONE_STATE and CALL_PHONE. If either one
                        // is missing, both are requested under code 4387 and the call waits for
                        // onRequestPermissionsResult.
                        if (result != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new
                                    String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE}, 4387);
                        } else {
                            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:18005550100")));
                        }
                    } else {
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:18005550100"));
                        startActivity(callIntent);
                    }
                } catch (Exception ex) {
                    // Any exception from the permission checks or from startActivity ends in this
                    // toast instead of a crash.
                    Toast.makeText(ABContactUsFragment.this, "Unable to make call..", Toast.LENGTH_LONG).show();
                }
            }
        });
        TextView callCenterTextView = (TextView) findViewById(com.app.abhibus.R.id.callCenterTextView);
        TextView callCenterNumber = (TextView) findViewById(com.app.abhibus.R.id.callCenterNumberTextView);
        TextView headOfficeTextView = (TextView) findViewById(com.app.abhibus.R.id.headOfficeTextView);
        TextView headOfficeName = (TextView) findViewById(com.app.abhibus.R.id.headOfficeName);
        TextView headOfficeAddress = (TextView) findViewById(com.app.abhibus.R.id.headOfficeAddress);
        callCenterTextView.setTypeface(appHelper.getLightTypeface());
        callCenterNumber.setTypeface(appHelper.getLightTypeface());
        headOfficeTextView.setTypeface(appHelper.getTypeface());
        headOfficeName.setTypeface(appHelper.getRegularTypeface());
        headOfficeAddress.setTypeface(appHelper.getLightTypeface());
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only code 4387 is handled; any other code matches no case and does nothing.
        switch (requestCode) {
            case 4387: {
                // An empty grantResults means the prompt was cancelled, which is treated the same
                // as a denial.
                if (grantResults.length > 0 && ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    // ACTION_CALL places the call without the dialer and needs CALL_PHONE, which
                    // the prompt asks for beside READ_PHONE_STATE and is checked on its own above.
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:18005550100"));
                    try {
                        startActivity(callIntent);
                    } catch (Exception ex) {
                        Toast.makeText(ABContactUsFragment.this, "Unable to make call..", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(ABContactUsFragment.this, "Access to make call denied..", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow logs the count and goes back the same way the back key does;
        // super.onOptionsItemSelected still runs afterwards for every item.
        if (id == android.R.id.home) {
            logContactUsEvent();
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

     @Override
     public void onBackPressed() {
         // Each exit by the back key sends the tap count, just as the up-arrow path does.
         logContactUsEvent();
         super.onBackPressed();
     }

    /**
     * Sends one attribute, the tap count as text. For three taps that is "3": once as a tagged
     * event, and once as the JSON {"Dialed Customer Care":"3"}. Exceptions are swallowed so that a
     * logging failure does not stop the navigation that follows.
     */
    private void logContactUsEvent() {
        try {
            Map<String, String> eventAttributes = new HashMap<>();
            eventAttributes.put("Dialed Customer Care", String.valueOf(dialCount));
            appHelper.tagEvent("Contact Us", eventAttributes);
            Gson gson = new Gson();
            String json = gson.toJson(eventAttributes);
            appHelper.logEvent("Localytics", json);
        } catch (Exception ex) {

        }
    }
}
