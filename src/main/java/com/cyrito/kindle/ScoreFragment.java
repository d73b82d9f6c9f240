/*
 * Shows the scores of one book, found in the current user's scores array by matching each entry's
 * "books_id" with the book id argument. onCreate resolves that entry from the arguments.
 * onCreateView builds a list under a header that carries the entry's "chinese_names".
 * onItemSelected, the ReportFragment callback, resolves another book and refreshes the same views.
 * The adapter reads mArticles on every call, so replacing that field and calling
 * notifyDataSetChanged is what changes the rows; the list stays invisible while no entry matches.
 */
package com.cyrito.kindle;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pritebex.cocoasupport.BaseFragment;

import net.shikii.widgets.SAutoBgButton;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScoreFragment extends BaseFragment implements ReportFragment.ReportFragmentCallback{
	
	// the fragment initialization parameters
    public static final String BOOK_ID = "bookId";
    public static final String BOOK_TITLE = "bookTitle";
    
    /**
     * Matched scores entry, or null when none matched; it decides the list's visibility and the
     * header text.
     */
    private JSONObject mBook;
    /**
     * Rows of the adapter, taken from the matched entry's "score" array.
     */
    private JSONArray mArticles;

    private TextView textView;
    
    /**
     * Both values travel in the arguments bundle and are read back in onCreate.
     */
    public static ScoreFragment newInstance(String bookId, String bookTitle) {
    	
    	ScoreFragment fragment = new ScoreFragment();
        Bundle args = new Bundle();
        args.putString(BOOK_ID, bookId);
        args.putString(BOOK_TITLE, bookTitle);
        fragment.setArguments(args);
        return fragment;
    }
    
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Starts empty so getCount returns 0 when no scores entry matches the book id.
    	if(mArticles==null){
    		mArticles = new JSONArray();
    	}
    	
    	if (getArguments() != null) {
    		
    		String bookId = getArguments().getString(BOOK_ID);
    		String bookTitle = getArguments().getString(BOOK_TITLE);
    		
    		JSONArray scores = ContentManager.getInstance(getActivity()).getUser().scores;
    		
    		// The loop does not stop at a match, so with duplicate "books_id" values the last
    		// matching entry wins.
    		for(int i=0; i<scores.length(); i++){
    			JSONObject b = scores.optJSONObject(i);
    			if(b.optString("books_id").equals(bookId)){
    				mBook = b;
    				mArticles = b.optJSONArray("score");
    			}
    		}
    		
    		this.setTitle(bookTitle);
    	}
    	
		// Back button that pops this fragment from its navigation fragment.
		SAutoBgButton btn = new SAutoBgButton(getActivity());
		btn.setBackgroundResource(R.drawable.btn_back);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getNavigationFragment().popFragment();
			}
		});
		
		this.setLeftNavigationButtonSize(51, 44);
		this.setLeftNavigationButton(btn);
    }
    
    private ScoreListAdapter mAdapter;
	private ListView listView;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_score, container, false);
        
        listView = (ListView)view.findViewById(R.id.scoreListView);
        
        // The header is added before setAdapter, which older Android versions require; with
        // isSelectable false it takes list position 0 without reacting to taps.
        View header = inflater.inflate(R.layout.score_header, (ViewGroup) view.findViewById(R.id.header_layout_root));
        this.textView = (TextView)header.findViewById(R.id.header_title);
        listView.addHeaderView(header, null, false);
        
        mAdapter = new ScoreListAdapter();
		listView.setAdapter(mAdapter);
		
		if(mBook!=null){
			listView.setVisibility(View.VISIBLE);
			textView.setText(mBook.optString("chinese_names"));
		}else{
			listView.setVisibility(View.INVISIBLE);
		}
		
		return view;
    }
    
    @Override
    public void onItemSelected(String bookId, String bookTitle) {
        
		JSONArray scores = ContentManager.getInstance(getActivity()).getUser().scores;
		// A book with no entry in scores shows no list, as in onCreateView, and no earlier book.
		mBook = null;
		mArticles = new JSONArray();
		for(int i=0; i<scores.length(); i++){
			JSONObject b = scores.optJSONObject(i);
			if(b.optString("books_id").equals(bookId)){
				mBook = b;
				mArticles = b.optJSONArray("score");
			}
		}
		// mAdapter is null until onCreateView runs, and that method reads the updated fields
		// itself, so only an already built view is refreshed here.
		if(mAdapter!=null){
			listView.setVisibility(mBook != null ? View.VISIBLE : View.INVISIBLE);
			mAdapter.notifyDataSetChanged();
			textView.setText(mBook != null ? mBook.optString("chinese_names") : "");
		}
    }
    
	private class ScoreListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mArticles.length();
		}

		@Override
		public Object getItem(int position) {
			// Rows are display only: no item object or id is offered, and isEnabled makes every
			// row unselectable.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused and only its three texts are rewritten.
			View view = convertView;
			
			if(view == null)
			{
				LayoutInflater layoutInflator = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = layoutInflator.inflate(R.layout.score_list_item, parent, false);
			}
			
			JSONObject article = mArticles.optJSONObject(position);
			TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
			TextView detailTextView = (TextView) view.findViewById(R.id.detailTextView);
			TextView scoreTextView = (TextView) view.findViewById(R.id.scoreTextView);
			
			titleTextView.setText(article.optString("chinese_names"));
			detailTextView.setText(article.optString("english_names"));
			scoreTextView.setText(article.optString("scores"));
			
			// A stored score of "-1" is displayed as "none".
			if(scoreTextView.getText().equals("-1")){
				scoreTextView.setText("none");
			}
			
			return view;
		}
		
	}
}
