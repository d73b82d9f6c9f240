package com.cyrito.kindle;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;

import com.pritebex.cocoasupport.NavigationFragment;

public class NewsActivity extends FragmentActivity {

	private NavigationFragment navFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		// A recreated activity gets its navigation fragment back from the fragment manager.
		if (savedInstanceState != null) {
			navFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.news_fragment_container);
			return;
		}
		NewsFragment newFragment = new NewsFragment();
		// The news list is wrapped in a NavigationFragment so detail screens can be pushed onto
		// its child back stack.
		navFragment = NavigationFragment.newInstance(newFragment);
		getSupportFragmentManager().beginTransaction()
	    .add(R.id.news_fragment_container, navFragment).commit();  
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.news, menu);
		return true;
	}
	
	@Override
	public void onBackPressed() {
	    // Back first pops pushed news screens. The activity is left only when that stack is empty.
	    if (navFragment.getChildFragmentManager().getBackStackEntryCount()>0) {
	    	navFragment.getChildFragmentManager().popBackStack();
	    } else {
	    	super.onBackPressed();
	    }
	}
}
