/*
 * Shows the articles of one book as a two-line list and reports the tapped article's id to a
 * listener. The book id comes in through the arguments that newInstance sets. onCreate loads the
 * book and its articles into row maps, and onCreateView binds those maps to the list, so rows
 * exist only when arguments were given. A navigation bar button shows or hides an
 * AudioPlayerFragment for the whole book in this screen's container, and the same player instance
 * is reused across toggles.
 */
package com.cyrito.kindle;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.cyrito.model.Article;
import com.cyrito.model.Book;
import com.google.common.collect.Lists;
import com.pritebex.cocoasupport.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.shikii.widgets.SAutoBgButton;

public class ArticleListFragment extends BaseFragment {

	private OnArticleSelectedListener mListener;
	private Book mBook;
	private static final String SELECTED_BOOK_ID = "selectedBookId";
	/**
	 * One map per row. The adapter reads the title_ch and title_en keys, and article_id holds the
	 * article's id as a string.
	 */
	private ArrayList<Map<String,String>> articleList;
	private Boolean playerIsShown = false;
	private AudioPlayerFragment playerFragment;
	
	public interface OnArticleSelectedListener {
		public void onArticleSelected(long id);
	}
	
	private AdapterView.OnItemClickListener listviewOnItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The list has no header, so the tapped position indexes articleList directly.
			// mListener is used unchecked, so a listener must be set before rows can be tapped.
			Map<String,String>  article = articleList.get(position);
			mListener.onArticleSelected(Long.parseLong(article.get("article_id")));
		}
	};    
	
    public static ArticleListFragment newInstance(long bookId) {
        ArticleListFragment fragment = new ArticleListFragment();
        Bundle args = new Bundle();
        args.putLong(SELECTED_BOOK_ID, bookId);
        fragment.setArguments(args);
        return fragment;
    }
    public ArticleListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            long bookId = getArguments().getLong(SELECTED_BOOK_ID);
            mBook = Book.findById(Book.class, bookId);
    		List<Article> articles = Article.find(Article.class, "book=?", bookId+"");    		
    		// Rows show the articles in the reverse of the order the query returns.
    		articles = Lists.reverse(articles);
    		articleList = new ArrayList<Map<String,String>>();
    		for (int i = 0; i < articles.size(); i++) {
    			Article article = articles.get(i);
    			Map<String,String> itemMap = new HashMap<String,String>();
    			itemMap.put("title_ch", article.title_ch);
    			itemMap.put("title_en", article.title_en);
    			itemMap.put("article_id", article.getId().toString());
    			articleList.add(itemMap);
    		}    		
            setTitle(mBook.title_ch);            
    		SAutoBgButton btn = new SAutoBgButton(getActivity());
    		btn.setBackgroundResource(R.drawable.btn_mp3all);
    		btn.setOnClickListener(new View.OnClickListener(){
    			public void onClick(View v){
    				togglePlayer();
    			}
    		});
    		// The bar sizes its buttons by these, as the other screens set them.
    		setRightNavigationButtonSize(36, 44);
    		setRightNavigationButton(btn);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_article_list, container, false);
        ListView listView = (ListView)view.findViewById(R.id.articleListView);
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), articleList, R.layout.subtitle_list_item, new String[]{"title_ch", "title_en"}, new int[]{R.id.titleTextView, R.id.detailTextView});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listviewOnItemClick);
        return view;
    }

    public void setOnArticleSelectedListener(OnArticleSelectedListener listener){
    	mListener = listener;
    }
    
    public void togglePlayer(){
    	// The player is created on the first toggle for the whole book and then kept, so later
    	// toggles add and remove the same instance.
    	if (playerFragment == null) {
    		playerFragment = AudioPlayerFragment.newInstance("book", mBook.getId());
    	}
    	if (playerIsShown) {
    		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
    		ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
    		ft.remove(playerFragment);
    		ft.commit();
    		// After the removal is committed the player also stops and rewinds to its first entry.
    		playerFragment.stopPlayer();
    	}else{
    		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
    		ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
    		ft.add(R.id.articleListContainer, playerFragment);
    		ft.commit();
    	}
    	// The flag flips after either branch, so it records whether the last transaction added or
    	// removed the player.
    	playerIsShown = !playerIsShown;
    }
}
