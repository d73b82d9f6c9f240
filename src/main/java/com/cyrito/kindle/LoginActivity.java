/*
 * Hosts a NavigationFragment rooted at LoginFragment in R.id.login_fragment_container, and sends
 * Back to that navigation's child back stack first.
 */
package com.cyrito.kindle;

import android.os.Bundle;

import com.pritebex.cocoasupport.BaseActivity;
import com.pritebex.cocoasupport.NavigationFragment;

/**
 * Phone host for LoginFragment. LoginFragment and a pushed RegisterFragment finish it on success.
 */
public class LoginActivity extends BaseActivity {

	private NavigationFragment navFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		LoginFragment loginFragment = new LoginFragment();
		navFragment = NavigationFragment.newInstance(loginFragment);
		getSupportFragmentManager().beginTransaction()
			.add(R.id.login_fragment_container, navFragment)
			.commit();
	}

	@Override
	public void onBackPressed() {
		// Back from a pushed RegisterFragment returns to the login screen; the activity closes
		// only when the child stack is empty.
		if (navFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
			navFragment.getChildFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}
}
