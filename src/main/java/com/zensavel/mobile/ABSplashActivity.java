/*
 * Fetches the app's initial flags on launch, stores what they carry, then opens MainActivity.
 * onCreate only sends the request, and the InitFlagsCallback methods drive the rest. A Success
 * status updates the booking-window settings, replaces the stored insurance rows and starts
 * StationsLoadTask with the flags. A failure starts that task without flags, and any other reply
 * goes straight to MainActivity.
 */
package com.zensavel.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.zensavel.mobile.background.StationsLoadTask;
import com.zensavel.mobile.connection.ABConnectionManager;
import com.zensavel.mobile.datamodel.ABInitialFlagsModel;
import com.zensavel.mobile.datamodel.ABNotification;
import com.zensavel.mobile.datamodel.AbInsurance;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Splash screen that loads the initial flags and then opens MainActivity.
 */
public class ABSplashActivity extends AppCompatActivity implements ABConnectionManager.InitFlagsCallback {

    AppHelper appSession;
    /**
     * Set by onSuccess before any check, so MainActivity receives the flags whenever a non-null
     * model arrived, even one with a non-Success status.
     */
    ABInitialFlagsModel initialFlags = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_absplash);
        appSession = AppHelper.getInstance();
        ABNotification abNotification = new ABNotification();
        ImageView logoImageView = (ImageView) findViewById(R.id.logoImageView);
        ABConnectionManager.getInstance((Context) this).getAppInitializationFlags((ABConnectionManager.InitFlagsCallback) this);
    }

    @Override
    public void onBackPressed() {
        // Finishes the splash without waiting for the flags reply.
        finish();
    }

    @Override
    public void onSuccess(ABInitialFlagsModel flagsModel) {
        initialFlags = flagsModel;
        if (flagsModel != null) {
            if (flagsModel.getStatus() != null) {
                if (flagsModel.getStatus().equalsIgnoreCase("Success")) {
                    // Both booking limits are written only as a pair; if either is null, the
                    // session keeps its earlier values.
                    if ((flagsModel.getFutureBookingDays() != null) && (flagsModel.getAllowBookingBefore() != null)) {
                        appSession.setAllowBooking(flagsModel.getAllowBookingBefore());
                        appSession.setFutureBooking(flagsModel.getFutureBookingDays());
                    }
                    AbInsurance abInsurance = new AbInsurance();
                    synchronized (this) {
                        try {
                            // Existing rows are deleted before the new ones are saved, so the
                            // stored rows are replaced by the reply's list. With a null list the
                            // old rows are still deleted whenever listAll returned a list.
                            List<AbInsurance> values = AbInsurance.listAll(AbInsurance.class);

                            if (values != null) {
                                AbInsurance.deleteAll(AbInsurance.class);
                            }
                            ArrayList<AbInsurance> getAbinsuranceDetails = flagsModel.getInsuranceDetails();

                            if (flagsModel != null) {
                                if (getAbinsuranceDetails != null) {
                                    int size = getAbinsuranceDetails.size();

                                    for (int insuranceCount = 0; insuranceCount < size; insuranceCount++) {
                                        AbInsurance rowdata = getAbinsuranceDetails.get(insuranceCount);

                                        rowdata.save();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        StationsLoadTask onLoadStations = new StationsLoadTask(this, flagsModel);
                        onLoadStations.execute(new String[0]);

                        // Navigation follows right after execute, without waiting for the station
                        // task.
                        navigateToMain();
                    }
                } else {
                    navigateToMain();
                }
            } else {
                navigateToMain();
            }
        } else {
            navigateToMain();
        }
    }

    @Override
    public void onFailure(String error) {
        // Without flags, the station task is built from this context alone.
        StationsLoadTask onLoadStations = new StationsLoadTask(this);
        onLoadStations.execute(new String[0]);
        navigateToMain();
    }

    void navigateToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        if (initialFlags != null) {
            intent.putExtra("abInitialFlagsModel", initialFlags);
        }
        // Forwards the launch intent's hasNotification flag, false when absent; finish keeps back
        // from returning to the splash.
        intent.putExtra("hasNotification", getIntent().getBooleanExtra("hasNotification", false));
        startActivity(intent);
        finish();
    }
}
