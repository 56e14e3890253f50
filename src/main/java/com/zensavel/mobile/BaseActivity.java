/*
 * Base activity that adds slide transitions, a full-width progress dialog that can't be cancelled,
 * back and up navigation with reverse animations, and the session-timeout check. Each pause starts
 * the application's inactivity timer and each resume stops it. If the timer expired in between,
 * the resumed activity finishes and opens ABSplashActivity.
 */
package com.zensavel.mobile;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.app.abhibus.R;

public abstract   class     BaseActivity extends AppCompatActivity
{

    /**
     * Holds at most one dialog; showProgress dismisses any dialog still showing before it builds a
     * new one.
     */
    private Dialog progressDialog;

    public static int counterOne = 0;

    public static int counterTwo = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Dismisses the dialog so its window doesn't outlive the activity.
        hideProgress();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AbhiBus app = (AbhiBus) getApplication();
        // The flag must be read before stopInactivityTimer below, which resets it to false.
        if (app.sessionExpired)
        {
            finish();
            Intent intent = new Intent(this, ABSplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        // Also runs on the expired path, which clears the flag and cancels the timer before the
        // splash opens.
        app.stopInactivityTimer();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        AbhiBus app = (AbhiBus) getApplication();
        // Runs on every pause, including moves between this app's activities. The next onResume
        // cancels it, so only an hour spent with no activity resumed expires the session.
        app.startInactivityTimer();
    }

    public void showProgress()
    {
        if (!isFinishing())
        {
            // Dismissing first means repeated calls never stack dialogs.
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            // setCancelable(false) below blocks the default back handling; this override still
            // lets the back key dismiss the dialog.
            progressDialog = new Dialog(this) {
                @Override
                public void onBackPressed()
                {
                    progressDialog.dismiss();
                }
            };
            progressDialog.setContentView(R.layout.progress_dialog);

            // Copies the window's current attributes, then stretches the dialog to full width with
            // height fitting its content.
            WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
            Window window = progressDialog.getWindow();
            wmlp.copyFrom(window.getAttributes());
            wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;

            window.setAttributes(wmlp);

            progressDialog.setCancelable(false);

            // A transparent background means only the progress_dialog layout is visible.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            progressDialog.show();
        }
    }

    public void hideProgress()
    {
        // Also runs while finishing. onDestroy calls this.
        if (progressDialog != null)
        {
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();
        overridePendingTransition(R.anim.back1, R.anim.back2);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The action-bar up button behaves like back: it finishes with the reverse animation, then
        // still falls through to super.onOptionsItemSelected.
        if (id == android.R.id.home)
        {
            finish();
            overridePendingTransition(R.anim.back1, R.anim.back2);
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
