package com.cyrito.kindle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import com.pritebex.cocoasupport.BaseFragment;

/**
 * Shows one news item: its title, release date and body. Pushed by NewsFragment with the item, or
 * filled through onItemSelected in the two-pane NewsContainerFragment.
 */
public class NewsContentFragment extends BaseFragment implements NewsFragment.NewsFragmentCallback {

	private static final String NEWS = "news";
	private TextView titleView, dateView, bodyView;

	public static NewsContentFragment newInstance(JSONObject news) {
		NewsContentFragment fragment = new NewsContentFragment();
		Bundle args = new Bundle();
		args.putString(NEWS, news.toString());
		fragment.setArguments(args);
		return fragment;
	}

	public NewsContentFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news_content, container, false);
		titleView = (TextView) view.findViewById(R.id.titleTextView);
		dateView = (TextView) view.findViewById(R.id.dateTextView);
		bodyView = (TextView) view.findViewById(R.id.detailTextView);
		if (getArguments() != null) {
			onItemSelected(getArguments().getString(NEWS));
		}
		return view;
	}

	@Override
	public void onItemSelected(String json) {
		try {
			JSONObject news = new JSONObject(json);
			titleView.setText(news.optString("titles"));
			dateView.setText(news.optString("release_date"));
			bodyView.setText(news.optString("contents"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
