/*
 * Wraps a GrammarFragment, built from the long "articleId" extra, in a NavigationFragment placed
 * in R.id.grammar_fragment_container, and sends Back to that NavigationFragment's child back stack
 * before closing the activity.
 */
package com.cyrito.kindle;

import android.os.Bundle;

import com.pritebex.cocoasupport.BaseActivity;
import com.pritebex.cocoasupport.NavigationFragment;

/**
 * Phone host for GrammarFragment of the article given by the "articleId" extra.
 */
public class GrammarActivity extends BaseActivity {

	private NavigationFragment navFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grammar);

		// A missing extra gives -1, which is handed to GrammarFragment unchanged.
		GrammarFragment grammarFragment = GrammarFragment.newInstance(getIntent().getLongExtra("articleId", -1));
		navFragment = NavigationFragment.newInstance(grammarFragment);
		getSupportFragmentManager().beginTransaction()
			.add(R.id.grammar_fragment_container, navFragment)
			.commit();
	}

	@Override
	public void onBackPressed() {
		// Pushed screens are popped one at a time; Back finishes the activity only when none are
		// left.
		if (navFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
			navFragment.getChildFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}
}
