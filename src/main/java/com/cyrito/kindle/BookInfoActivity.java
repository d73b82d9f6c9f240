/*
 * Hosts BookInfoFragment inside a NavigationFragment, so screens pushed from the book details
 * stack inside it. Back pops those pushed screens one at a time and leaves the activity only when
 * none remain.
 */
package com.cyrito.kindle;

import android.os.Bundle;

import com.pritebex.cocoasupport.BaseActivity;
import com.pritebex.cocoasupport.NavigationFragment;

/**
 * Phone host for BookInfoFragment, which shows the book last loaded by fetchBookInfo or
 * fetchStoryInfo.
 */
public class BookInfoActivity extends BaseActivity {

	private NavigationFragment navFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_info);

		BookInfoFragment bookInfoFragment = new BookInfoFragment();
		navFragment = NavigationFragment.newInstance(bookInfoFragment);
		getSupportFragmentManager().beginTransaction()
			.add(R.id.book_info_fragment_container, navFragment)
			.commit();
	}

	@Override
	public void onBackPressed() {
		// Checks the child back stack of the navigation fragment, where the pushes land, not the
		// activity's own back stack.
		if (navFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
			navFragment.getChildFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}
}
