/*
 * Lists news items fetched through ContentManager, with a title and release date per row. Rows
 * hold copies of those fields in mNewsList, while a tap reads the full JSON object from
 * ContentManager's news list at the same position. When a callback is set, as in the two-pane
 * screen, a tap passes the item's JSON to it and the first item is selected once loading ends;
 * with no callback, a tap pushes a content fragment onto the navigation stack.
 */
package com.cyrito.kindle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.pritebex.cocoasupport.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NewsFragment extends BaseFragment {
	
	private boolean isTablet;
	private ProgressBar progressBar;
	private ListView listView;
	/**
	 * Rows for the SimpleAdapter, filled after a successful fetch and kept when the view is
	 * recreated, so a filled list skips fetching again.
	 */
	private ArrayList<Map<String, Object>> mNewsList = new ArrayList<Map<String, Object>>();
	private NewsFragmentCallback mCallback;
	
	/**
	 * Receives the tapped item as a JSON string.
	 */
	public interface NewsFragmentCallback {
		public void onItemSelected(String json);
	}
	
    public NewsFragment() {
	}

    public static NewsFragment newInstance() {
        return new NewsFragment();
    }

    public void setNewsFragmentCallback(NewsFragmentCallback cb) {
    	mCallback = cb;
    }
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isTablet = getResources().getBoolean(R.bool.isTablet);
		setTitle("News");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_news, container, false);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		listView = (ListView) view.findViewById(R.id.newsListView);
		// Maps each row's "title", "release_date" and "image" entries onto the row layout's title,
		// detail and arrow views.
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), 
                mNewsList, R.layout.subtitle_list_item,
                new String[] { "title","release_date", "image" }, 
                new int[] {R.id.titleTextView , R.id.detailTextView , R.id.nextImageView});
		listView.setAdapter(adapter);
	    
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	         @Override
	         public void onItemClick(AdapterView<?> parent, final View view,
	                     int position, long id) {
	        	 // The row position indexes ContentManager's list directly, which matches because
	        	 // mNewsList was built from it in the same order.
	        	 JSONObject news = ContentManager.getInstance(getActivity())
	        			 .getNewsLists().get(position);
	        	 if (mCallback != null) {
	        		 mCallback.onItemSelected(news.toString());
	        	 } else {
	        		 NewsContentFragment contentFragment = NewsContentFragment.newInstance(news);
		        	 contentFragment.setHideNavigationBar(true);
		        	 getNavigationFragment().pushToFragment(contentFragment);
	        	 }
	         }
	     });		
	    return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Fetches only while the list is empty, so returning to this screen after a load doesn't
		// fetch again.
		if (mNewsList.size() <= 0) {
			progressBar.setVisibility(View.VISIBLE);
			//load data
			ContentManager.getInstance(getActivity()).fetchNews(new ContentManager.DataFetchListener () {
				@Override
				public void onSuccess() {
					progressBar.setVisibility(View.GONE);
					ArrayList<JSONObject> newsItems = ContentManager.getInstance(getActivity()).getNewsLists();
					// Each JSON item becomes a row; the title comes from the "titles" key, and
					// optString keeps a missing key from throwing.
					for (int i = 0; i < newsItems.size(); i++) {
						JSONObject newsItem = newsItems.get(i);
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("title", newsItem.optString("titles"));
						item.put("release_date", newsItem.optString("release_date"));
						item.put("image", R.drawable.btn_next);
						mNewsList.add(item);
					}
					BaseAdapter adapter = (BaseAdapter)listView.getAdapter();
					adapter.notifyDataSetChanged();
					
					// In the two-pane layout the first row is clicked in code so the content pane
					// fills at once; getView builds a throwaway row just to pass to
					// performItemClick.
					if (mCallback != null && !mNewsList.isEmpty()) {
						View v = listView.getAdapter().getView(0, null, null);
						listView.performItemClick(v, 0, 0);
						listView.setSelection(0);
					}
				}
				
				public void onFailed(String reason) {
					
					progressBar.setVisibility(View.GONE);
					// A fragment detached before the answer has no activity to show the dialog in.
					if (getActivity() == null) {
						return;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Connection failed");
					builder.setMessage("Please check your internet state and try again later.");
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});
		}
	}
}
