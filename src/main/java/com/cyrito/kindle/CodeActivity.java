/*
 * Shows the code screen by wrapping a CodeFragment in a navigation fragment inside the activity's
 * container. Back presses first pop screens pushed inside that navigation fragment, and they close
 * the activity only when its stack is empty.
 */
package com.cyrito.kindle;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.pritebex.cocoasupport.BaseActivity;
import com.pritebex.cocoasupport.NavigationFragment;

public class CodeActivity extends BaseActivity {

	private NavigationFragment navFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_code);
		
		CodeFragment codeFragment = new CodeFragment();
		navFragment = NavigationFragment.newInstance(codeFragment);
		getSupportFragmentManager().beginTransaction()
	        .add(R.id.code_fragment_container, navFragment)
	        .commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.code, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed without doing anything.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		// Screens pushed inside the navigation fragment sit on its child manager's back stack, not
		// on the activity's.
		if (navFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
			navFragment.getChildFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}

}
