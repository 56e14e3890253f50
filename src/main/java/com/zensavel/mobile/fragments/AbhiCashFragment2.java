/*
 * Builds the AbhiCash showcase screen. It inflates the layout, reads the current user from the
 * shared AppHelper session and, if one exists, asks MainActivity to show tab 2 while still
 * building the screen. It logs a screen view and sets a styled toolbar title. It also wires login
 * and register buttons that start screens for a result, and a menu icon that opens the host
 * activity's drawer.
 */
package com.zensavel.mobile.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavel.mobile.MainActivity;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;

public class AbhiCashFragment2 extends Fragment {
    private User user;
    AppHelper sessionManager;
    Button loginButton, registerButton;
    ImageView menuImageView;
    private View rootView;
    private TextView toolbarTitleTextView;
    /**
     * Depends on sessionManager having been set in onCreateView, so it must run after that
     * assignment. When the session has no user, the field keeps its old value, which is null on a
     * first view.
     */
    void refreshUser()
    {
        if(sessionManager.getUser()!=null)
        user = AppHelper.getInstance().getUser();
    }
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.abhi_cash_showcase, container, false);
        sessionManager = AppHelper.getInstance();

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbarTitleTextView = (TextView) rootView.findViewById(R.id.toolbarTitleTextView);
        menuImageView = (ImageView) rootView.findViewById(R.id.menuImageView);
        refreshUser();
        if (user != null)
        {
            ((MainActivity)getActivity()).showTab(2);

        }
        // The label passed here is how this screen appears in tracking.
        sessionManager.trackScreen("Abhicash Transactions");
        loginButton = (Button) rootView.findViewById(R.id.loginButton);
        registerButton = (Button) rootView.findViewById(R.id.registerButton);
        toolbarTitleTextView.setText(sessionManager.createRegularSpannable(getString(R.string.abhicash)));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent Loginintent=new Intent(getActivity(),ABLoginFragment.class);
                // The "Origin" extra tells the started screen where it was opened from; request
                // code 1001 marks its result as the login one.
                Loginintent.putExtra("Origin","Abhicash");
                startActivityForResult(Loginintent,1001);
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent Registerintent=new Intent(getActivity(),ABRegisterFragment.class);
                Registerintent.putExtra("Origin","Abhicash");
                // Code 1002 tells the register result apart from the login result's 1001.
                startActivityForResult(Registerintent, 1002);
            }
        });

        menuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity mainActivity = (MainActivity) getActivity();
                // getActivity() returns null once the fragment is detached, so the cast result is
                // checked before the drawer is used.
                if (mainActivity != null)
                    mainActivity.drawerLayout.openDrawer(3);
            }
        });
        return rootView;
    }
}
