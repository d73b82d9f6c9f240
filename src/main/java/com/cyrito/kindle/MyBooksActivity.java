package com.cyrito.kindle;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.pritebex.cocoasupport.NavigationFragment;

/**
 * Phone host for MyLibriesFragment, wrapped in a NavigationFragment like MyAudioActivity's.
 */
public class MyBooksActivity extends FragmentActivity {

	private NavigationFragment navFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		navFragment = NavigationFragment.newInstance(new MyLibriesFragment());
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, navFragment).commit();
	}

	@Override
	public void onBackPressed() {
		if (navFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
			navFragment.getChildFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}
}
