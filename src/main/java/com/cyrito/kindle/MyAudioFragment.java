/*
 * Lists the user's books that have an audio state of 2, one row each. onCreate builds the rows
 * once from ContentManager's my-books list. onCreateView binds the rows to views through a
 * SimpleAdapter, and a custom binder handles bitmaps. Each row keeps a 1-based index into my
 * books, so a tap can find its book and push an AudioListFragment onto the enclosing navigation
 * fragment.
 */
package com.cyrito.kindle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.cyrito.model.Book;
import com.pritebex.cocoasupport.BaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyAudioFragment extends BaseFragment {

	/**
	 * One map per listed book, with keys matching the "from" array in onCreateView.
	 */
	private ArrayList<Map<String, Object>> mAudiosList;
	private ContentManager mManager;
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("My Audios");
		mManager = ContentManager.getInstance(getActivity());
		mAudiosList = new ArrayList<Map<String, Object>>() ;
		for (int i=0; i < mManager.getMyBooks().size(); i++){
			Book b = mManager.getMyBooks().get(i);
			// Only state-2 books are listed, so a row's list position can differ from the book's
			// index in my books.
			if (b.book_state == 2){
				Map<String, Object> itemMap = new HashMap<String, Object>();
				itemMap.put("index", i +1); // 1-based position in my books
				File imgFile = new  File(ContentManager.IMAGE_DIR + "/"+ b.imageName);
				// Cover images are decoded here for every row up front; when the file is missing,
				// the "image" key is simply left out.
				if(imgFile.exists()){
					Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());	
					itemMap.put("image", myBitmap);
				}			
				// The part after the first dash comes before the first part, so "A-B-C" becomes
				// "B/A"; a value with no dash shows an empty date.
				String [] numbers = b.publishedDate.split("-");
				Log.d("tag", "strings - " + numbers.toString());
				if (numbers.length > 1){
					itemMap.put("release_date", numbers[1] + "/" + numbers[0]); 					
				}else{
					itemMap.put("release_date", "");
				}	
				if (ContentManager.getInstance(getActivity()).getUser().type != 1)
					itemMap.put("release_date", ""); // release date is only shown to users of type 1
				itemMap.put("title_ch", b.title_ch);
				itemMap.put("title_en", b.title_en);
				int duration = b.audioDuration;
				// Seconds are split into hours, minutes and seconds, so 3725 becomes "Length:
				// 01:02:05". Hours do not wrap, so 90000 becomes "25:00:00".
				int sec = duration % 60;
				int min = (duration / 60) % 60;
				int hour = (duration / 3600);
				itemMap.put("length", String.format("Length: %02d:%02d:%02d", hour, min, sec));
				mAudiosList.add(itemMap);
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_my_audio, container,
				false);
		listView = (ListView) view.findViewById(R.id.myAudioListView);
		final SimpleAdapter adapter = new SimpleAdapter(getActivity() 
				, mAudiosList
				, R.layout.my_audios_list_item
				, new String[] {"index", "image", "release_date", "title_ch", "title_en", "length"}
				, new int[] {R.id.indexView, R.id.imageView, R.id.dateView, R.id.chTextView, R.id.enTextView, R.id.lengthTextView}
				);
		
		// Bitmaps bound to ImageViews are set directly. Returning false hands every other value
		// back to SimpleAdapter's default binding.
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
	        @Override
	        public boolean setViewValue(View view, Object data, String textRepresentation) {

	            if((view instanceof ImageView) & (data instanceof Bitmap) ) {
	                ImageView iv = (ImageView) view;
                    Bitmap bm = (Bitmap) data;
                    iv.setImageBitmap(bm);
	                return true;
	            }

	            return false;
	        }
	    });
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// the list only holds purchased books, so map back to the index in my books
				int bookIndex = (Integer) mAudiosList.get(position).get("index") - 1;
				// Assumes my books has not changed since onCreate built the rows; otherwise the
				// stored index points at a different book.
				Book book = mManager.getMyBooks().get(bookIndex);

				AudioListFragment fragment = AudioListFragment.newInstance(book.getId());
				// Hides the navigation bar for the pushed audio list.
				fragment.setHideNavigationBar(true);
				getNavigationFragment().pushToFragment(fragment);
			}
		});

		return view;
	}

}
