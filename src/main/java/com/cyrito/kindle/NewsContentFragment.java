package com.cyrito.kindle;

import org.json.JSONObject;

import com.pritebex.cocoasupport.BaseFragment;

public class NewsContentFragment extends BaseFragment implements NewsFragment.NewsFragmentCallback {

	public static NewsContentFragment newInstance(JSONObject news) {
		return new NewsContentFragment();
	}

	@Override
	public void onItemSelected(String json) {
	}
}
