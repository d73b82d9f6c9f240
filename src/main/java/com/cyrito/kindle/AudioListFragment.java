/*
 * Shows a book's audio page: a header with the cover, the total length, the introduction and two
 * buttons, above a numbered list of the book's articles. onCreate loads the book and builds one
 * row map per article from the id in the arguments. onCreateView builds the header, binds the rows
 * through an adapter that alternates row backgrounds, and wires the taps. Each play action pushes
 * a SinglePlayerFragment with the navigation bar hidden, passing the book id and a mode string of
 * bookOnce, bookRepeat or article. The back button pops this screen.
 */
package com.cyrito.kindle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cyrito.model.Article;
import com.cyrito.model.Book;
import com.google.common.collect.Lists;
import com.pritebex.cocoasupport.BaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.shikii.widgets.SAutoBgButton;

public class AudioListFragment extends BaseFragment {

	private Book mBook;
	private static final String BOOK_FOR_PLAY = "bookForPlay";
	/**
	 * Row maps hold strings for the index and the titles, an Integer drawable id for the image
	 * slot, and the article id as a string.
	 */
	private ArrayList<Map<String,Object>> articleList;	
    
    public static AudioListFragment newInstance(Long bookId) {
        AudioListFragment fragment = new AudioListFragment();
        Bundle args = new Bundle();
        args.putLong(BOOK_FOR_PLAY, bookId);
        fragment.setArguments(args);
        return fragment;
    }
    public AudioListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            long bookId = getArguments().getLong(BOOK_FOR_PLAY);
            mBook = Book.findById(Book.class, bookId);
    		List<Article> articles = Article.find(Article.class, "book=?", bookId+"");    		
    		// The articles are reversed as on the article list screen, so rows follow the reverse
    		// of query order.
    		articles = Lists.reverse(articles);
    		articleList = new ArrayList<Map<String,Object>>();
    		for (int i = 0; i < articles.size(); i++) {
    			Article article = articles.get(i);
    			Map<String,Object> itemMap = new HashMap<String,Object>();
    			// Labels count from 1 while positions count from 0, so the row labelled 3. is list
    			// index 2, which is what a tap on that row passes to the player.
    			itemMap.put("index", i+1 + ".");
    			itemMap.put("title_ch", article.title_ch);
    			itemMap.put("title_en", article.title_en);
    			// SimpleAdapter binds an Integer to an ImageView as a drawable resource, so every
    			// row shows the same btn_playing image.
    			itemMap.put("image", R.drawable.btn_playing);
    			itemMap.put("article_id", article.getId().toString());
    			articleList.add(itemMap);
    		}    		
        }
        setTitle(mBook.title_ch);
		SAutoBgButton btn = new SAutoBgButton(getActivity());
		btn.setBackgroundResource(R.drawable.btn_back);
		btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				getNavigationFragment().popFragment();
            }
		});
		setLeftNavigationButtonSize(51, 44);
		setLeftNavigationButton(btn);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_list, container, false);
        ListView listView = (ListView)view.findViewById(R.id.audioListView);
        View header = inflater.inflate(R.layout.audio_list_header,(ViewGroup)view.findViewById(R.id.audio_list_header_layout_root));
        ImageView coverImageView = (ImageView)header.findViewById(R.id.coverImageView);
		File imgFile = new  File(ContentManager.IMAGE_DIR + "/" + mBook.imageName);
		// When the cover file is missing, the image view keeps whatever the layout gives it.
		if(imgFile.exists()){
		    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		    coverImageView.setImageBitmap(myBitmap);
		}

        TextView lengthTextView = (TextView)header.findViewById(R.id.lengthTextView);
        // audioDuration is split as a count of seconds: 3725 gives 1 hour, 2 minutes and 5
        // seconds, shown as Length: 01:02:05. Hours are not wrapped, so they can run past two
        // digits.
        int secs = mBook.audioDuration % 60;
        int mins = (mBook.audioDuration / 60) % 60;
        int hours = (mBook.audioDuration / 60) /60;
        lengthTextView.setText(String.format("Length: %02d:%02d:%02d", hours,mins,secs));

        TextView introTextView = (TextView)header.findViewById(R.id.introTextView);
        introTextView.setText(mBook.introduction);
        
        SAutoBgButton playOnceButton = (SAutoBgButton)header.findViewById(R.id.playButton);
        playOnceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both header buttons play the whole book from offset 0 and differ only in the
				// mode string they pass.
				SinglePlayerFragment playerF = SinglePlayerFragment.newInstance("bookOnce", mBook.getId(), 0);
				playerF.setHideNavigationBar(true);
				getNavigationFragment().pushToFragment(playerF);
			}
		});
        SAutoBgButton repeatButton = (SAutoBgButton)header.findViewById(R.id.repeatButton);
        repeatButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SinglePlayerFragment playerF = SinglePlayerFragment.newInstance("bookRepeat", mBook.getId(), 0);
				playerF.setHideNavigationBar(true);
				getNavigationFragment().pushToFragment(playerF);
			}
		});        
        listView.addHeaderView(header);        
        // The from keys and the to ids pair up by order: index goes to indexView, title_ch to
        // chTextView, title_en to enTextView, and image to nextImageView.
        SpecialAdapter adapter = new SpecialAdapter(getActivity(), articleList, R.layout.audio_list_item, new String[]{"index","title_ch", "title_en", "image"}, new int[]{R.id.indexView, R.id.chTextView, R.id.enTextView,R.id.nextImageView});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the header view
				SinglePlayerFragment playerF = SinglePlayerFragment.newInstance("article", mBook.getId(), position-1);
				playerF.setHideNavigationBar(true);
				getNavigationFragment().pushToFragment(playerF);
			}
		});            
        return view;
    }
    
    /**
     * Colours rows by adapter position, which does not count the list header, so the first article
     * row is even and gets the light background. The background is set on every call because row
     * views are recycled.
     */
    private class SpecialAdapter extends SimpleAdapter {
    	public SpecialAdapter(Context context,
    			ArrayList<Map<String, Object>> items, int resource, String[] from, int[] to) {
    		super(context, items, resource, from, to);
    	}
    	
        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        View view = super.getView(position, convertView, parent);
	        if (position%2 == 0) {
				view.setBackgroundResource(R.drawable.bkg_list_light);
			}	        
			else{
	        	view.setBackgroundResource(R.drawable.bkg_list2);
			}
	        return view;
		}
    }
    
}
