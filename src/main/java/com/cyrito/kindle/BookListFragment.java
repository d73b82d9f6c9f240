/*
 * Shows the book catalogue for one language, "tradition" or "simple", chosen by the fragment's
 * tag. Users of type 1 get three horizontal rows built from the "free", "new" and "old" lists;
 * other users get one shelf grid holding all three lists joined. BookListAdapter binds each book
 * to a CoverView and sets its state from price, store purchase data and the user's own books;
 * tapping the cover acts on that state. While resumed, the fragment listens for local
 * download-progress broadcasts and updates the matching cover, and reloadData rebuilds the
 * adapters from ContentManager's current lists.
 */
package com.cyrito.kindle;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.amazon.device.iap.model.Product;
import com.cyrito.kindle.CoverView.CoverState;
import com.cyrito.model.Book;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.pritebex.cocoasupport.BaseActivity;
import com.pritebex.cocoasupport.NavigationFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.shikii.widgets.SAutoBgButton;

import org.json.JSONObject;

public class BookListFragment extends Fragment {
	/**
	 * Either "tradition" or "simple"; the outer key into the book-list map, also passed on as
	 * "lang" when opening the back issues screen.
	 */
	private String mType;
	/**
	 * Non-null only when the three-row layout was inflated; coverViewForBookId and reloadData test
	 * it to choose between rows and shelf.
	 */
	private HorizontialListView listView1;
	private HorizontialListView listView2;
	private HorizontialListView listView3;
	/**
	 * Set only in the shelf branch of onCreateView.
	 */
	private BookshelfView mShelfView;	
	/**
	 * On tablets, book info opens as a modal fragment, and reloadData first dismisses any open
	 * modal.
	 */
	private boolean isTablet ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	private Context mContext;
	/**
	 * The current type's "free", "new" and "old" lists joined in that order; empty when the map
	 * has no entry for mType.
	 */
	private ArrayList<JSONObject> b2bBooks;
	

	


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.d("chinesestory", "on create view ");
		isTablet=this.getResources().getBoolean(R.bool.isTablet);
		mContext =this.getActivity();
		
		// Only the tag "Tab2" selects simplified books; any other tag keeps traditional.
		mType = "tradition";
		if (getTag().equals("Tab2"))
			mType = "simple";
		// Maps type to list key ("free", "new", "old") to the JSON book objects of that list.
		final HashMap<String, HashMap<String, ArrayList<JSONObject>>> books = ContentManager
				.getInstance(mContext).getBookLists();
		View fragView = null;
		if (ContentManager.getInstance(mContext).getUser().type == 1) {			
			fragView = inflater.inflate(R.layout.fragment_book_list, container,
					false);
		 listView1 = (HorizontialListView)fragView.findViewById(R.id.type1ListView);
		 listView2 = (HorizontialListView) fragView.findViewById(R.id.type2ListView);
		 listView3 = (HorizontialListView) fragView.findViewById(R.id.type3ListView);
			 
			BookListAdapter adapter1 = new BookListAdapter(books, mType,"free");
			listView1.setAdapter(adapter1);
	
			BookListAdapter adapter = new BookListAdapter(books, mType,"new");
			listView2.setAdapter(adapter);

			BookListAdapter adapter2 = new BookListAdapter(books, mType,"old");
			listView3.setAdapter(adapter2);
		} else {
			
			fragView = inflater.inflate(R.layout.fragment_book_list_grid,
					container, false);	
			mShelfView=(BookshelfView) fragView.findViewById(R.id.bookshelfView);
			// A null listView1 marks the shelf layout for the methods below.
			listView1 = null;
			b2bBooks = new ArrayList<JSONObject>();
			HashMap<String, ArrayList<JSONObject>> b = books.get(mType);
			if(b!=null) {
			b2bBooks.addAll(b.get("free"));
			b2bBooks.addAll(b.get("new"));
			b2bBooks.addAll(b.get("old"));
			}
			
			// The one-argument constructor puts the adapter in grid mode.
			BookListAdapter adapter = new BookListAdapter(b2bBooks);
			mShelfView.setAdapter(adapter);
		}
		return fragView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so progress broadcasts reach the fragment only
		// while it is resumed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
			    new IntentFilter("Downlod_Progress_Updated"));
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
	}

	/**
	 * Updates the cover of a book when a download progress broadcast arrives,
	 * and reports a failed download to the user.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  // Get extra data included in the Intent
			  int bookId = intent.getIntExtra("bookId",-1);
			  // A broadcast without "success" counts as a failure; one without "bookId" reads as
			  // -1.
			  boolean success = intent.getBooleanExtra("success",false);
			  // Broadcasts for a book with no cover on screen are ignored, so no failure dialog
			  // appears for them.
			  CoverView cv = coverViewForBookId(bookId);
			  if(cv!=null){
				  Log.d("tag", "success");
				  if(success){
					  ContentManager con =ContentManager.getInstance(getActivity());
					  HashMap<Integer,ContentManager.DownloadItem> states = con.getDownloadQueue();					 
					  ContentManager.DownloadItem item =states.get(bookId);
					  // The queue entry's progress gets a percent sign, e.g. 42 becomes "42%".
					  String progress=item.getProgress()+"%";
					  Log.d("tag", progress);
					  cv.setStateAndPrice(CoverState.CoverStateDownloading, progress);
				  }else{
					  // Rebuilding the adapters lets each cover take its state from ContentManager
					  // again before the dialog asks the user to tap it to resume.
					  reloadData();
					  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					  builder.setTitle("Connection failed");
					  builder.setMessage("Please check your internet state and tap the book cover to resume the download.");
					  builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int id) {
							  dialog.dismiss();
							
						}
					});
					  AlertDialog alert = builder.create();
					  alert.show();
					  
				  }
			  }
		  }
		};

	/**
	 * Multiplies by screen density, e.g. 140dp at density 2.0 gives 280px; callers cast the result
	 * to int, dropping any fraction.
	 */
	private float pxFromDp(float dp) {
	    return dp * this.getResources().getDisplayMetrics().density;
	}
	/**
	 * Finds the cover showing bookId by comparing each adapter item's "id" (0 when absent). A row
	 * keeps every item as its child at the item's position; the shelf keeps only the covers shown,
	 * so its child is found by the position less the first one shown.
	 */
	private CoverView coverViewForBookId(final int bookId) {
		// The rows or the shelf that onCreateView built, though the user type changed since.
		if (listView1 != null) {	
			ArrayList<HorizontialListView> viewList = new ArrayList<HorizontialListView>();
			viewList.add(listView1);
			viewList.add(listView2);
			viewList.add(listView3);
			for(HorizontialListView list : viewList){
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					// The instanceof test runs first, so the "See More" cell at the end of the old
					// row, a RelativeLayout, is skipped without reading its item.
					if (list.getChildAt(i) instanceof CoverView && ((JSONObject) list.getAdapter().getItem(i)).optInt("id") == bookId) {
						return (CoverView)list.getChildAt(i);
					}
				}
			}
		}else{
			for (int i = 0; i < mShelfView.getAdapter().getCount(); i++) {
				if (((JSONObject) mShelfView.getAdapter().getItem(i)).optInt("id") == bookId) {
					// For a book scrolled off the shelf the index falls outside the children,
					// getChildAt returns null, and the caller does nothing.
					return (CoverView)mShelfView.getChildAt(i - mShelfView.getFirstVisiblePosition());
				}
			}
		}
		return null;
	}
	
	/**
	 * Keeps the layout chosen in onCreateView and only replaces the adapters; on tablets mContext
	 * must be a BaseActivity.
	 */
	public void reloadData(){
		
		if(isTablet){
			((BaseActivity)mContext).dismissModalFragment();
		}
		final HashMap<String, HashMap<String, ArrayList<JSONObject>>> books = ContentManager
				.getInstance(mContext).getBookLists();
		if (listView1!= null) {
			
			 
				BookListAdapter adapter1 = new BookListAdapter(books, mType,"free");
				listView1.setAdapter(adapter1);
		
				BookListAdapter adapter = new BookListAdapter(books, mType,"new");
				listView2.setAdapter(adapter);

				BookListAdapter adapter2 = new BookListAdapter(books, mType,"old");
				listView3.setAdapter(adapter2);
		}else{
			b2bBooks = new ArrayList<JSONObject>();
			HashMap<String, ArrayList<JSONObject>> b = books.get(mType);
			if(b!=null) {
			b2bBooks.addAll(b.get("free"));
			b2bBooks.addAll(b.get("new"));
			b2bBooks.addAll(b.get("old"));
			}
			Log.d("chinesestory", "reload ");
			// b2bBooks is rebuilt even when the shelf view is absent.
			if(mShelfView !=null){
				BookListAdapter adapter = new BookListAdapter(b2bBooks);
				mShelfView.setAdapter(adapter);
			}
		}
	}
	
	/**
	 * Works in two modes: row mode holds the whole map plus a type and key, and grid mode holds a
	 * flat list; a non-null gridBookLists selects grid mode everywhere.
	 */
	private class BookListAdapter extends BaseAdapter {
		private HashMap<String, HashMap<String, ArrayList<JSONObject>>> mBookLists;
		private String mType;
		private String mKey; 
		private ArrayList<JSONObject> gridBookLists;
		public BookListAdapter(
				HashMap<String, HashMap<String, ArrayList<JSONObject>>> bookLists,String type, String key) {
			mBookLists = bookLists;
			mType=type;
			mKey = key;
		}
		public BookListAdapter(ArrayList<JSONObject> books){			
			gridBookLists=books;
			// An empty key keeps the "See More" test in getView from ever matching in grid mode.
			mKey = "";
			mType="";
		}

		@Override
		public int getCount() {
			if(gridBookLists !=null)
				return gridBookLists.size();

			if (mBookLists.isEmpty())
				return 0;

			// the "old" list shows at most six books plus a trailing "See More" button
			if (mKey.equals("old")) {
				int arraySize = mBookLists.get(mType).get(mKey).size();
				if(arraySize == 0) return 0;
				// E.g. 3 old books give 4 cells (3 covers and the button), 10 books give 7 (6
				// covers and the button), and none gives 0 with no button.
				return arraySize>6? 7 : arraySize + 1 ;
			}
			return mBookLists.get(mType).get(mKey).size();
		}

		@Override
		public Object getItem(int position) {

			if(gridBookLists !=null)
				return gridBookLists.get(position);

			return mBookLists.get(mType).get(mKey).get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every position reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// different type's books appear in separate listview;
			// so set image size based on listview width
			
			if (mKey.equals("old") && position == getCount() -1 ) {
				
				// The last old-row cell is built fresh on each call and never reuses convertView.
				SAutoBgButton btn = new SAutoBgButton(mContext);
				
				btn.setText("See More");
				btn.setBackgroundResource(R.drawable.btn_backissue);
				btn.setTextColor(getResources().getColor(android.R.color.white));
				btn.setTypeface(Typeface.DEFAULT_BOLD);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext,
								BackIssueActivity.class);
						intent.putExtra("lang", mType);
						startActivity(intent);

					}
				});
				final RelativeLayout rel = new RelativeLayout(mContext);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				 params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE); 
				 rel.addView(btn, params); 
				 // The bottom padding is 8% of the row height, e.g. a 300px row gives 24px.
				 rel.setPadding(20, 0, 20, (int) (listView3.getHeight()*0.08));
				 
				// These are the params passed to addView, so changing width and height here sizes
				// the button inside rel.
				ViewGroup.LayoutParams btnParams = btn.getLayoutParams();
			
				if(isTablet) {
					btnParams.width=(int) pxFromDp(140);
					btnParams.height=(int) pxFromDp(48);

					btn.setPadding((int) pxFromDp(45), 0,5, 5);
					// "See More" has 8 characters, so the size is 9-8+15 = 16dip here and 9-8+10 =
					// 11dip on phones.
					btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(9-btn.getText().length()+15));
				}else {
					btnParams.width=(int) pxFromDp(90);
					btnParams.height=(int) pxFromDp(35);

					btn.setPadding((int) pxFromDp(30), 0,5, 2);				
					btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(9-btn.getText().length()+10));
				}
		
				return rel;
			}

			// Only a CoverView is reused; the "See More" container is always replaced.
			final CoverView cover;
			if (convertView != null && convertView instanceof CoverView)
				cover = (CoverView) convertView;
			else {
				cover = new CoverView(mContext);
				if(this.gridBookLists !=null){
					// New grid covers get AbsListView params so the cast below succeeds.
					AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
					cover.setLayoutParams(params);
				}
			}
			// Adjust width
			if(this.gridBookLists !=null){
				
				AbsListView.LayoutParams lps = (AbsListView.LayoutParams) cover.getLayoutParams();

				// Each cell takes half the shelf width and a quarter of its height, e.g. an
				// 800x1200 shelf gives 400x300 cells and 30px bottom padding.
				lps.width = mShelfView.getWidth()/2;
				lps.height = mShelfView.getHeight()/4;
				
				cover.setLayoutParams(lps);
				View coverContainer = cover.findViewById(R.id.coverViewContainer);
				coverContainer.setPadding(0, 0, 0, (int)(lps.height*0.1));
				
			}else{
				// All three rows size covers from listView1's width, e.g. 1000px gives 600px
				// content.
				int w = (int) (listView1.getWidth() * 0.60);
				cover.setContentWidth(w);
			}
			final JSONObject book;
			if(this.gridBookLists!=null){				
				book = gridBookLists.get(position);
			}
			else
				book = mBookLists.get(mType).get(mKey).get(position);
			
			String date = book.optString("chukan_date");
			String[] numbers = date.split("-");
			// A "chukan_date" of "A-B" is shown as "B/A", and one without "-" as it is.
			cover.getDateView().setText(numbers.length > 1 ? numbers[1] + "/" + numbers[0] : date);
			cover.getChineseTitleView().setText(book.optString("chinese_names"));
			cover.getEngTextView().setText(book.optString("english_names"));

			UrlImageViewHelper.setUrlDrawable(cover.getCoverImageView(),
					book.optString("image_file"));

			// Later setStateAndPrice calls overwrite earlier ones, so the last matching rule below
			// decides the shown state.
			cover.setStateAndPrice(CoverState.CoverStateLoading, "");
			
			// The store is chosen by whether the package name contains "googleplay"; otherwise
			// Amazon data is used.
			if (mContext.getPackageName().contains("googleplay")) {// google
																	// play
				if (book.optDouble("unit_price") == 0) {
					cover.setStateAndPrice(CoverState.CoverStateFree, "");

				} else {
					if (ContentManager.getInstance(mContext).getInventory() != null) {
						Inventory inv = ContentManager
								.getInstance(mContext).getInventory();

						if (inv.getPurchase(book.optString("app_id")) != null) {
							cover.setStateAndPrice(CoverState.CoverStateDownload, "");

						} else {
							inv.hasDetails(book
									.optString("app_id"));
							SkuDetails detail = inv.getSkuDetails(book
									.optString("app_id"));
							// Known SKU details show the price state labelled "Detail"; with no
							// inventory the cover stays in the loading state.
							if (detail != null) {

								cover.setStateAndPrice(CoverState.CoverStatePrice, "Detail");
							}
							if (ContentManager.getInstance(mContext).isBookPurchased((book.optString("id")))) {
								cover.setStateAndPrice(CoverState.CoverStateDownload, "");

							}

						}

					}

				}
			} else {// amazon kindle
				if (book.optDouble("unit_price") == 0) {

					cover.setStateAndPrice(CoverState.CoverStateFree, "");

				} else {
					// Amazon purchases are kept per user as booleans keyed by app_id.
					if (ContentManager.getInstance(mContext).getSharedPreferencesForCurrentUser()
							.getBoolean(book.optString("app_id"), false)) {// purchased
						cover.setStateAndPrice(CoverState.CoverStateDownload, "");

					} else {
						if (ContentManager.getInstance(mContext).getPurchaseItems() != null) {
							// The purchase items are keyed by app_id.
							Product product = (Product) ContentManager.getInstance(
									mContext).getPurchaseItems()
									.get(book.optString("app_id"));
							if (product != null) {
								cover.setStateAndPrice(CoverState.CoverStatePrice, "Detail");

							}
						}
						if (ContentManager.getInstance(mContext).isBookPurchased((book
								.optString("id")))) {
							
							cover.setStateAndPrice(CoverState.CoverStateDownload, "");

						}
					}

				}

			}
			// Users not of type 1 see every book as downloadable with its date hidden, whatever
			// its price.
			if(ContentManager.getInstance(getActivity()).getUser().type !=1){
				cover.getDateView().setVisibility(View.INVISIBLE);
				cover.setStateAndPrice(CoverState.CoverStateDownload, "");
			}
			// check if book is downloading or reading

			Predicate<Book> isExist = new Predicate<Book>() {
				public boolean apply(Book b) {
					return b.book_id == book.optInt("id");
				}
			};

			final List<Book> filtered = Lists.newArrayList(Collections2.filter(
					ContentManager.getInstance(mContext).getMyBooks(),
					isExist));

			if (filtered.size() > 0) {
				Book b = filtered.get(0);
				// States 0 and 1 show as downloading; any other state shows as readable.
				if (b.book_state == 0
						|| b.book_state == 1) {

					cover.setStateAndPrice(CoverState.CoverStateDownloading, "");
				} else {
					cover.setStateAndPrice(CoverState.CoverStateRead, "");

				}

			}
			// The state is captured at binding time, so a later setStateAndPrice from the progress
			// receiver does not change what a tap does until getView runs again.
			final CoverState state = cover.getCoverState();
			cover.getButton().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View button) {
					switch (state) {
					case CoverStateRead:
						User user = ContentManager
								.getInstance(mContext).getUser();
						// Only users not of type 1 are blocked when expired; type 1 users open the
						// book regardless.
						if (user.type != 1 && user.expired) {
							new AlertDialog.Builder(mContext)
									.setMessage(R.string.account_expired)
									.setPositiveButton(
											android.R.string.ok,
											new AlertDialog.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dlg,
														int which) {
													dlg.dismiss();
												}
											}).show();
						} else {
							if (filtered.size() > 0) {
								Book b = filtered.get(0);
								Intent intent = new Intent(mContext,
										ArticleListActivity.class);
								// Passes the id of the first matching Book from the user's list.
								intent.putExtra("selectedBookId", b.getId());
								startActivity(intent);
							}
						}
						break;
					case CoverStateFree:
					case CoverStateDownload:
						// Free and purchased books both start a download through ContentManager.
						ContentManager.getInstance(mContext)
								.downloadBook(book, getActivity());
						break;
					// Taps while loading or downloading do nothing.
					case CoverStateLoading:
						break;
					case CoverStateDownloading:
						break;
					case CoverStatePrice:
						// fetch book info
						ContentManager.getInstance(mContext)
								.fetchBookInfo(
										mContext,
										book.optInt("id"),
										new ContentManager.DataFetchListener() {

											@Override
											public void onSuccess() {
												if(isTablet){
													BookInfoFragment newFragment = new BookInfoFragment();									
													NavigationFragment navFragment = NavigationFragment.newInstance(newFragment);
													((BaseActivity)mContext).presentModalFragment(navFragment);													
												} else {													
													Intent intent = new Intent(
															getActivity(),
															BookInfoActivity.class);
													startActivity(intent);
												}
											}

											@Override
											public void onFailed(String error) {

												// The error text from the listener is not shown.
												AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
												builder.setTitle("Connection failed");
												builder.setMessage("Please check your internet state and try again later.");
												builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
														
													@Override
													public void onClick(DialogInterface dialog, int id) {
														  dialog.dismiss();	
													}
												});
												AlertDialog alert = builder.create();
												alert.show();									

											}

										});

						break;

					}
				}

			});
			
		

			return cover;
		}
	}
	
}
