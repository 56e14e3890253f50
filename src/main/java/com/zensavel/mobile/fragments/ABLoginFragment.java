/*
 * Hosts a LoginFragment in frame_container, passing along the launching intent's Origin extra, and
 * reports the signed-in user back to its caller. When they carry data, results from requests 1001,
 * 103 and 1002 end by setting the shared LoginFragment.loginType, returning a result coded 1001
 * with the user under the "user" key, and finishing. Back and up instead mark the fragment's
 * sign-in as failed, let it record that, and finish.
 */
package com.zensavel.mobile.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.zensavel.mobile.BaseActivity;
import com.zensavel.mobile.datamodel.User;
import com.zensavel.mobile.utils.AppHelper;
import com.app.abhibus.R;

public class ABLoginFragment extends BaseActivity {
	AppHelper appUtils;
	private final int requestCode = 1001;
	private User user;
	private String origin;

	/**
	 * The user is saved through appUtils for requests 1001 and 103 but only passed on for 1002.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1001:
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						user = (User) bundle.get("user");
						appUtils.saveUser(user);
						Intent intent=new Intent();
						Bundle b=new Bundle();
						b.putSerializable("user", user);
						LoginFragment.loginType="abhibus";
						intent.putExtras(b);
						setResult(1001, intent);
						ABLoginFragment.this.finish();
					}

				}
				// also runs the shared handling of request 103
			case 103:
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						user = (User) bundle.get("user");
						appUtils.saveUser(user);
					}
					// Runs even when the result has no extras, in which case the user sent back is
					// whatever the field held before.
					Intent intent=new Intent();
					Bundle b=new Bundle();
					b.putSerializable("user", user);
					LoginFragment.loginType="abhibus";
					intent.putExtras(b);
					setResult(1001, intent);
					ABLoginFragment.this.finish();
				}
				break;
			case 1002:
				if(data!=null){
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						// Unlike the cases above, this user is returned without being saved
						// through appUtils.
						user = (User) bundle.get("user");
					}
					LoginFragment.loginType="abhibus";
					Intent intent=new Intent();
					Bundle b=new Bundle();
					b.putSerializable("user", user);
					intent.putExtras(b);
					setResult(1001, intent);
					ABLoginFragment.this.finish();
				}

				break;
		}
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_ablogin);
		appUtils = AppHelper.getInstance();
		Intent intent=getIntent();
		// Without an intent the origin is "NA"; with an intent lacking the extra it is null, and
		// either value goes to the fragment unchanged.
		if(intent!=null){
			origin=intent.getStringExtra("Origin");
		}
		else{
			origin="NA";
		}
		LoginFragment loginFragment = new LoginFragment();
		Bundle bundle=new Bundle();
		bundle.putString("Origin",origin);
		// A freshly built fragment has no arguments, so the first branch sets them; the merge
		// branch would keep any existing arguments.
		if(loginFragment.getArguments()==null) {
			loginFragment.setArguments(bundle);
		}
			else{
				loginFragment.getArguments().putAll(bundle);
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction =
			fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.frame_container, loginFragment);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// The transaction joins the back stack, but onBackPressed below finishes the activity
		// instead of popping it.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				// Assumes the container holds a LoginFragment; the cast or the field access throws
				// otherwise.
				LoginFragment loginFragment =
					(LoginFragment) getSupportFragmentManager()
						.findFragmentById(R.id.frame_container);
				loginFragment.loginSuccess = false;
				loginFragment.trackSignIn();
				ABLoginFragment.this.finish();
			}
		}

		return super.onOptionsItemSelected(item);
	}
	@Override public void onBackPressed() {
		// The keyboard is hidden first so it does not linger after the activity finishes.
		appUtils.hideKeyboard(this);
		LoginFragment loginFragment =
			(LoginFragment) getSupportFragmentManager()
				.findFragmentById(R.id.frame_container);
		loginFragment.loginSuccess = false;
		loginFragment.trackSignIn();
		ABLoginFragment.this.finish();
	}
}
