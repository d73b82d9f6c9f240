/*
 * Builds a two-pane news screen: a NewsFragment list and a NewsContentFragment, added as child
 * fragments into their frames. The list gets the content fragment as its callback, so a selected
 * item is shown in the content pane instead of being pushed as a new screen.
 */
package com.cyrito.kindle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pritebex.cocoasupport.BaseFragment;

public class NewsContainerFragment extends BaseFragment {

	private NewsFragment mNewsFragment;
	private NewsContentFragment mNewsContentFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_news_container, 
				container, false);
		
		mNewsFragment = new NewsFragment();
		getChildFragmentManager().beginTransaction()
		.replace(R.id.news_frame, mNewsFragment).commit();
		mNewsContentFragment = new NewsContentFragment();
		getChildFragmentManager().beginTransaction()
		.replace(R.id.newscontent_frame, mNewsContentFragment).commit();
		mNewsFragment.setNewsFragmentCallback(mNewsContentFragment);
		return view;
	}
}
