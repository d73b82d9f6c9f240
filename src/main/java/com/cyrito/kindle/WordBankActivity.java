/*
 * Hosts a word bank fragment inside a navigation fragment, and routes Back through the navigation
 * fragment's child back stack. On first creation it builds the word bank from the string list
 * passed under WORD_LIST and adds it wrapped in a NavigationFragment. Back pops one child entry
 * when any exist and otherwise closes the activity.
 */
package com.cyrito.kindle;

import android.os.Bundle;
import android.view.Menu;

import com.pritebex.cocoasupport.BaseActivity;
import com.pritebex.cocoasupport.NavigationFragment;

public class WordBankActivity extends BaseActivity {
	
	public static final String WORD_LIST = "wordList";
	NavigationFragment navFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_bank);
        // A recreated activity gets its navigation fragment back from the fragment manager.
        if (savedInstanceState != null) {
            navFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.word_bank_fragment_container);
            // Returning here avoids adding a second navigation fragment on top of the one the
            // fragment manager restored.
            return;
        }
        WordBankFragment newFragment = WordBankFragment.newInstance(getIntent()
        		.getStringArrayListExtra(WORD_LIST), true);
        navFragment = NavigationFragment.newInstance(newFragment);
        getSupportFragmentManager().beginTransaction()
	        .add(R.id.word_bank_fragment_container, navFragment)
	        .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.word_bank, menu);
        return true;
    }
    
	@Override
	public void onBackPressed() {
		// navFragment is set on both paths through onCreate, so it is available here.
		if (navFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
			navFragment.getChildFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}
}
