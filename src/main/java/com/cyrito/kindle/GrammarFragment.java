package com.cyrito.kindle;

import com.pritebex.cocoasupport.BaseFragment;

public class GrammarFragment extends BaseFragment {

	public static GrammarFragment newInstance(long articleId) {
		return new GrammarFragment();
	}
}
