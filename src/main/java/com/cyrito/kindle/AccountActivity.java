package com.cyrito.kindle;

import android.os.Bundle;

import com.pritebex.cocoasupport.BaseActivity;
import com.pritebex.cocoasupport.NavigationFragment;

/**
 * Phone host for AccountFragment, wrapped in a NavigationFragment so the account screens can be
 * pushed inside it.
 */
public class AccountActivity extends BaseActivity {

	private NavigationFragment navFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);

		AccountFragment accountFragment = new AccountFragment();
		navFragment = NavigationFragment.newInstance(accountFragment);
		getSupportFragmentManager().beginTransaction()
			.add(R.id.account_fragment_container, navFragment)
			.commit();
	}

	@Override
	public void onBackPressed() {
		// Back first pops screens pushed inside the navigation fragment.
		if (navFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
			navFragment.getChildFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}
}
