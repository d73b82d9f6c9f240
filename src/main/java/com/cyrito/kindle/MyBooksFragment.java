/*
 * Shows the user's books as a shelf of cover cells, one list per tab: the fragment tagged "Tab2"
 * keeps only stories and any other tag keeps only non-stories. The list is rebuilt from
 * ContentManager on create, on each resume, on a "Reload_Database" broadcast and whenever edit
 * mode changes, and the shelf adapter reads that shared list by position. While the fragment is
 * resumed, "Downlod_Progress_Updated" broadcasts either update the percent label of one visible
 * cell in place or reload and show a dialog. Tapping a cover retries a failed download or opens
 * the book's articles, and for failed or ready books edit mode shows a delete button instead.
 */
package com.cyrito.kindle;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyrito.model.Book;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.pritebex.cocoasupport.BaseFragment;

import java.io.File;
import java.util.List;

import net.shikii.widgets.SAutoBgButton;

public class MyBooksFragment extends BaseFragment {

	private BookshelfView mShelfView;
	/**
	 * Only this tab's books, replaced as a whole by each reload; positions in it are the shelf's
	 * adapter positions.
	 */
	private List<Book> myBooks;
	private ContentManager mManager;

	private SAutoBgButton editBtn;
	private SAutoBgButton doneBtn;
	/**
	 * Public so the parent libraries screen can set it before calling reloadData; getView reads it
	 * to show delete buttons.
	 */
	public boolean isEditMode;
	/**
	 * Either "book" or "story", set once in onCreate from the fragment tag and read by the tab
	 * filter.
	 */
	private String type = "book";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tag is the tab spec name the tab host gave this fragment, "Tab1" or "Tab2".
		if (getTag().equals("Tab2")) {
			type = "story";
		}
		Predicate<Book> matchesTab = new Predicate<Book>() {
			public boolean apply(Book b) {
				// Keeps a book when its isStory flag equals whether this is the story tab.
				return b.isStory == type.equals("story");
			}
		};
		// Copies Guava's filtered view into a new list, so index lookups later don't re-run the
		// predicate over the source.
		myBooks = Lists.newArrayList(Collections2.filter(ContentManager.getInstance(getActivity()).getMyBooks(), matchesTab));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_my_books, container,
				false);
		// Each newly created view starts out of edit mode.
		isEditMode = false;

		mManager = ContentManager.getInstance(getActivity());
		mShelfView = (BookshelfView) view.findViewById(R.id.bookshelfView);
		// The adapter reads myBooks directly and keeps no list of its own.
		mShelfView.setAdapter(new ImageAdapter(getActivity()));
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
 		// Receivers are live only between onResume and onPause, so broadcasts sent while hidden
 		// are missed; the reloadData call below catches up on them.
 		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
	      new IntentFilter("Downlod_Progress_Updated"));
	    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(reloadReceiver,
	    	      new IntentFilter("Reload_Database")); 
	    
		reloadData();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reloadReceiver);
	}
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
	    public void onReceive(Context context, Intent intent) {
	      // Get extra data included in the Intent
	      int bookId = intent.getIntExtra("bookId", -1);
	      boolean success = intent.getBooleanExtra("success", false);
	      // positionForBook gives -1 for an unknown id. The shelf keeps only the cells shown, so the
	      // child is the position less the first one shown. getChildAt returns null for an unknown
	      // id or a cell not shown, and the update is then dropped.
	      int bookPos = positionForBook(bookId);
	      BookView bookView = (BookView)mShelfView.getChildAt(bookPos - mShelfView.getFirstVisiblePosition()); 
	      if (bookView == null)
	    	  return;
	      
	      if (success) {
	    	  // The download queue is keyed by book id; its entry gives the percentage shown on
	    	  // the cell.
	    	  ContentManager.DownloadItem item = mManager.getDownloadQueue().get(bookId);
	    	  String progress = item.getProgress() + "%";
	    	  bookView.getDownloadTextView().setText(progress);
	      } else {
	    	  // Reloads so every cell is redrawn from current book states before the user is told
	    	  // to tap the cover.
	    	  reloadData();
	    	  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    	  builder.setTitle("Connection failed");
	    	  builder.setMessage("Please check your internet state and tap the book cover to resume the download.");
	    	  builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
	      }
	    }
	};
	
	  /**
	   * Any "Reload_Database" broadcast received while resumed rebuilds the list and redraws the
	   * shelf.
	   */
	  private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {		      
			  reloadData();
		  }
	  };
	  
	/**
	 * Returns the index in this tab's filtered list, which the shelf shows, or -1 when no book has
	 * this id.
	 */
	private int positionForBook(int bookid) {
		for (int i = 0; i < myBooks.size(); i++) {
			Book b = myBooks.get(i);
			if (b.book_id == bookid) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Rebuilds myBooks with the same tab filter as onCreate and tells the shelf to redraw. It uses
	 * mShelfView, so it needs onCreateView to have run; callers set isEditMode first when the
	 * delete buttons should change.
	 */
	public void reloadData() {
		Predicate<Book> matchesTab = new Predicate<Book>() {
			public boolean apply(Book b) {
				return b.isStory == type.equals("story");
			}
		};
		myBooks = Lists.newArrayList(Collections2.filter(ContentManager.getInstance(getActivity()).getMyBooks(), matchesTab));
		
		ImageAdapter adapter = (ImageAdapter) mShelfView.getAdapter();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Flips edit mode, swaps the right navigation button and its size, then redraws so the delete
	 * buttons follow.
	 */
	public void toggleEditMode(View v) {
		isEditMode = !isEditMode;
		if (isEditMode) {
			setRightNavigationButtonSize(60, 30);
			setRightNavigationButton(doneBtn);
		} else {
			setRightNavigationButtonSize(36, 44);
			setRightNavigationButton(editBtn);
		}
		reloadData();
	}

	/**
	 * Builds one BookView per book in myBooks. Cells are found by position, through
	 * positionForBook, rather than by item id.
	 */
	private class ImageAdapter extends BaseAdapter {

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return myBooks.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final Book book = myBooks.get(position);
			BookView bookView;
			// Recycled cells are reused as they are, so every field below is set again on each
			// call to keep the previous book's state from showing.
			if (convertView == null) {
				bookView = new BookView(mContext);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.MATCH_PARENT);
				bookView.setLayoutParams(params);
			} else {
				bookView = (BookView) convertView;
			}
			
			AbsListView.LayoutParams params = (AbsListView.LayoutParams) bookView.getLayoutParams();
			// The cells form two columns and four rows: on a 720 by 1200 shelf each cell is 360 by
			// 300.
			params.width = mShelfView.getWidth()/2 ;
			params.height = mShelfView.getHeight()/4; 
			bookView.setLayoutParams(params);
			
			View bookContainer = bookView.findViewById(R.id.book_view_container);
			RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) bookContainer.getLayoutParams();
			rParams.width = mShelfView.getWidth()/2;
			// Keeps the cover container at a 329:222 ratio; a width of 360 gives 360*222/329 = 242
			// with integer division.
			rParams.height = rParams.width*222/329;
			bookContainer.setLayoutParams(rParams);		
			
			ImageView coverImageView = bookView.getCoverImageView();
			File imgFile = new  File(ContentManager.IMAGE_DIR + "/" + book.imageName);

			// A missing image file clears the cover so a recycled cell doesn't keep another book's
			// picture.
			if(imgFile.exists()){

			    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			    coverImageView.setImageBitmap(myBitmap);

			}else{
				coverImageView.setImageBitmap(null);
			}
			// Stories never show a date; other books show it unless the user check below hides it.
			if (book.isStory) {
				bookView.getDateTextView().setVisibility(View.INVISIBLE);
			} else {
				// "2014-03-01" shows as "03/2014", and a publishedDate without "-" as it is.
				String numbers[] = book.publishedDate.split("-");
				bookView.getDateTextView().setText(numbers.length > 1 ? numbers[1] + "/" + numbers[0] : book.publishedDate);				
			}

			//hide date unless the user type is 1
			if (ContentManager.getInstance(mContext).getUser().type != 1) {
				bookView.getDateTextView().setVisibility(View.INVISIBLE);
			}

			bookView.getChineseTextView().setText(book.title_ch);
			bookView.getEnglishTextView().setText(book.title_en);

			RelativeLayout downloadInfoView = bookView.getDownloadInfoView();
			final ImageButton btn = bookView.getCoverButton();
			// Hidden by default; only failed or ready books in edit mode show it again.
			bookView.getDeleteButton().setVisibility(View.INVISIBLE);
			// book_state 0 is downloading, 1 is failed and 2 is ready.
			switch (book.book_state) {
			case 0:
				// While downloading, the cover can't be tapped and is dimmed, and the percent is
				// taken from this book's download queue entry.
				btn.setEnabled(false);
				downloadInfoView.setVisibility(View.VISIBLE);
				ContentManager.DownloadItem item = mManager.getDownloadQueue().get(book.book_id);
				
				coverImageView.setAlpha(130);
				bookView.getDownloadTextView().setText(item.getProgress() + "%");
				break;
			case 1:
				btn.setEnabled(true);
				coverImageView.setAlpha(130);
				// In edit mode the delete button takes over and cover taps are turned off.
				if (isEditMode) {
					bookView.getDeleteButton().setVisibility(View.VISIBLE);
					btn.setEnabled(false);
				}
				downloadInfoView.setVisibility(View.VISIBLE);
				bookView.getDownloadTextView().setText("failed");
				break;
			case 2:
				btn.setEnabled(true);
				// Full opacity marks a ready book; the other states use 130 of 255.
				coverImageView.setAlpha(255);
				if (isEditMode) {
					bookView.getDeleteButton().setVisibility(View.VISIBLE);
					btn.setEnabled(false);
				}
				downloadInfoView.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}

			// A failed book restarts its download and redraws; a ready book opens its articles
			// unless the user is not type 1 and the account has expired.
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (book.book_state == 1) {
						mManager.downloadMediaData(book);
						reloadData();
					} else if (book.book_state == 2) {
						User user = ContentManager.getInstance(mContext).getUser();
						if (user.type != 1 && user.expired) {
							new AlertDialog.Builder(mContext)
									.setMessage(R.string.account_expired)
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
						} else {
							Intent intent = new Intent(mContext, ArticleListActivity.class);
							intent.putExtra("selectedBookId", book.getId());
							startActivity(intent);
						}
					}
				}
			});

			// A new listener is set on every bind, so a recycled view deletes the book bound to it
			// last.
			bookView.getDeleteButton().setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ContentManager.getInstance(mContext).deleteBook(mContext, book);
					}
			});

			return bookView;
		}

		/**
		 * The activity passed to the constructor, used for new cells, ContentManager and dialogs.
		 */
		private Context mContext;
	}
}
