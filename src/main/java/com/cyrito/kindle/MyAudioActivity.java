package com.cyrito.kindle;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;

import com.pritebex.cocoasupport.NavigationFragment;

/**
 * Phone host for MyAudioFragment, which is wrapped in a NavigationFragment so that screens can be
 * pushed inside it.
 */
public class MyAudioActivity extends FragmentActivity {
	
	private NavigationFragment navFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_audio);
		
		// A recreated activity gets its navigation fragment back from the fragment manager.
		if (savedInstanceState != null) {
			navFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.my_audio_fragment_container);
			return;
		}
		MyAudioFragment newFragment = new MyAudioFragment();
		navFragment = NavigationFragment.newInstance(newFragment);
		getSupportFragmentManager().beginTransaction().add(R.id.my_audio_fragment_container, navFragment).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.my_audio, menu);
		return true;
	}
	
	@Override
	public void onBackPressed() {
	    // Back first pops screens pushed inside the navigation fragment. The activity closes only
	    // when that child stack is empty.
	    if (navFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
	        navFragment.getChildFragmentManager().popBackStack();
	    } else {
	        super.onBackPressed();
	    }
	} 

}
