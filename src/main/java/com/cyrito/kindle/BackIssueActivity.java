/*
 * Shows past issues on a bookshelf with one horizontal row per year, newest first, starting from
 * last year. onCreate reads the "old" book list for the language passed in the intent from
 * ContentManager, and rearrangeBooks splits it into presentedBooks, one list per year.
 * BackIssueAdapter gives each row a HorizontialListView backed by a BookListAdapter over that
 * year's list. Each cover's state comes from its price, purchase records and locally stored books,
 * and its button downloads, fetches and opens book info, or opens the article list. onResume
 * rebinds the shelf so cover states are rebuilt on return.
 */
package com.cyrito.kindle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.amazon.device.iap.model.Product;
import com.cyrito.kindle.CoverView.CoverState;
import com.cyrito.model.Book;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.pritebex.cocoasupport.BaseActivity;
import com.pritebex.cocoasupport.NavigationFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class BackIssueActivity extends BaseActivity {
	/**
	 * Intent extra key for the language that selects which entry of ContentManager's book lists is
	 * shown.
	 */
	public static final String LANG = "lang"; 
	BookshelfView mShelfView;
	ArrayList<JSONObject> oldBooks;
	/**
	 * One list per year, with index 0 being last year; filled once by rearrangeBooks and read by
	 * position by both adapters.
	 */
	ArrayList<ArrayList<JSONObject>> presentedBooks = new ArrayList<ArrayList<JSONObject>>();
	ContentManager manager;
	String lang;
	boolean isTablet;
	
	
	/**
	 * Walks from last year down to 2013 and collects the books whose chukan_date begins with that
	 * year, so in 2016 the rows are 2015, 2014 and 2013. A year with no books still gets an empty
	 * row, and a book dated in none of those years is dropped. presentedBooks is only appended to,
	 * so calling this twice would duplicate rows.
	 */
	private void rearrangeBooks(){
		int lastYear = Calendar.getInstance().get(Calendar.YEAR)-1;
		int firstYear = 2013;
		for (int i=lastYear;i>=firstYear;i--){
			String year = ""+i;
			ArrayList<JSONObject> array = new ArrayList<JSONObject>();
			for (JSONObject book: oldBooks){
				// optString gives an empty string for a missing date, which matches no year.
				if (book.optString("chukan_date").startsWith(year)){
					array.add(book);
				}
			}
			presentedBooks.add(array);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_back_issue);
		this.lang = this.getIntent().getStringExtra(BackIssueActivity.LANG);
		this.isTablet = getResources().getBoolean(R.bool.isTablet);

		mShelfView = (BookshelfView) findViewById(R.id.bookshelfView);

		mShelfView.setAdapter(new BackIssueAdapter(this));
		manager = ContentManager.getInstance(this);
		// The value for lang is cast to a map and its "old" entry to a list; a missing lang or
		// missing "old" entry ends in a NullPointerException here or in rearrangeBooks.
		oldBooks = (ArrayList<JSONObject>) ((HashMap<String,Object>) manager.getBookLists().get(lang)).get("old");
		// The adapter keeps no copy of presentedBooks and reads it on each getCount and getView,
		// so filling it after setAdapter still shows the rows.
		rearrangeBooks();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinds every row so cover states reflect downloads or purchases made while another
		// screen was in front.
		reloadData();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Linear search of ContentManager's local books by book_id, returning the index or -1 when the
	 * book is not stored.
	 */
	private int positionForBook(int bookid){
		for (int i=0;i<manager.getMyBooks().size();i++){
			Book b = manager.getMyBooks().get(i);
			if (b.book_id == bookid){
				return i;
			}
		}
		return -1;
	}
	

	private void reloadData(){
		BackIssueAdapter adapter = (BackIssueAdapter)mShelfView.getAdapter();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Outer adapter with one row per year list and no meaningful items or ids.
	 */
	private class BackIssueAdapter extends BaseAdapter{
		private Context mContext;
		public BackIssueAdapter(Context c) {
			this.mContext = c;
		}

		@Override
		public int getCount() {
			return presentedBooks.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			HorizontialListView listView;
			// Only a newly created row gets layout params; they must exist before the cast and
			// edit below, and a recycled row already has them.
			if (convertView == null){
				listView = new HorizontialListView(BackIssueActivity.this, null);
				// The sizes are replaced with explicit values just below.
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
				listView.setLayoutParams(params);
			} else {
				listView = (HorizontialListView) convertView;
			}
			
			AbsListView.LayoutParams params = (AbsListView.LayoutParams) listView.getLayoutParams();
			// Each row spans the shelf's width and a quarter of its height, so four year rows fill
			// the visible shelf; before the shelf is measured both values are 0.
			params.width = mShelfView.getWidth();
			params.height = mShelfView.getHeight()/4;
			listView.setLayoutParams(params);
			
			// A fresh BookListAdapter is attached on every bind, so a recycled row always shows
			// the list for its current position.
			BookListAdapter adapter = new BookListAdapter(presentedBooks.get(position));
			listView.setAdapter(adapter);
			return listView;
		}
		
	}
	
	/**
	 * Inner adapter with one CoverView per book of a year, deciding the cover's state and what its
	 * button does.
	 */
	private class BookListAdapter extends BaseAdapter {
		private ArrayList<JSONObject> mBookLists;
		private Context mContext = BackIssueActivity.this;
		
		public BookListAdapter(ArrayList<JSONObject> bookLists) {
			mBookLists = bookLists;
		}

		@Override
		public int getCount() {
			return mBookLists.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CoverView v;
			if (convertView == null) {
				v = new CoverView(mContext);
			} else {
				v = (CoverView)convertView;
			}
			v.setContentHeight(mShelfView.getHeight()/4);

			View coverContainer = v.findViewById(R.id.coverViewContainer);
			// Bottom padding is a tenth of the row height, e.g. an 800-pixel shelf gives 200-pixel
			// rows and 20 pixels of padding.
			coverContainer.setPadding(0, 0, 0, (int)((mShelfView.getHeight()/4)*0.1));
			
			final JSONObject book = mBookLists.get(position);
			// The date is split on '-' and shown as second part then first, e.g. 2014-05-01 shows
			// as 05/2014; a date without '-' throws ArrayIndexOutOfBoundsException.
			String[] numbers = book.optString("chukan_date").split("-");
			v.getDateView().setText(numbers[1] + "/" + numbers[0]);
			v.getChineseTitleView().setText(book.optString("chinese_names"));
			v.getEngTextView().setText(book.optString("english_names"));
			UrlImageViewHelper.setUrlDrawable(v.getCoverImageView(), book.optString("image_file"));
			// Each later call overwrites the state, so the last matching rule wins: loading first,
			// then free, price or download from purchase data, and finally downloading or read
			// from the local books.
			v.setStateAndPrice(CoverState.CoverStateLoading, "");
			
			// Package names containing googleplay use the billing Inventory, and others use a
			// per-user preference flag and the Product map. With no Inventory loaded, a paid cover
			// stays in the loading state.
			if (mContext.getPackageName().contains("googleplay")){
				// optDouble yields NaN for a missing unit_price, and NaN never equals 0, so such a
				// book goes on to the paid checks.
				if (book.optDouble("unit_price") == 0){
					v.setStateAndPrice(CoverState.CoverStateFree, "");
				} else if (ContentManager.getInstance(mContext).getInventory() != null){
					Inventory inv = ContentManager.getInstance(mContext).getInventory();
					// A purchase record under the book's app_id marks it as owned and ready to
					// download.
					Purchase purchase = inv.getPurchase(book.optString("app_id"));
					if (purchase != null){
						v.setStateAndPrice(CoverState.CoverStateDownload, "");
					} else {
						inv.hasDetails(book.optString("app_id"));
						
						SkuDetails details = inv.getSkuDetails(book.optString("app_id"));
						if (details != null){
							v.setStateAndPrice(CoverState.CoverStatePrice, "Detail");
						}
						// ContentManager's own purchase record for the book id overrides the price
						// state set just above.
						if (ContentManager.getInstance(mContext).isBookPurchased(book.optString("id"))){
							v.setStateAndPrice(CoverState.CoverStateDownload, "");
						}
					}
				}	
			} else {
				if (book.optDouble("unit_price") == 0){
					v.setStateAndPrice(CoverState.CoverStateFree, "");
				} else {
					// The per-user preferences hold a boolean keyed by app_id, which is false when
					// absent.
					boolean purchased = ContentManager.getInstance(mContext).getSharedPreferencesForCurrentUser().getBoolean(book.optString("app_id"), false);
					if (purchased){
						v.setStateAndPrice(CoverState.CoverStateDownload, "");
					} else {
						if (ContentManager.getInstance(mContext).getPurchaseItems() != null){
							Product item = (Product) ContentManager.getInstance(mContext).getPurchaseItems().get(book.optString("app_id"));
							if (item != null){
								v.setStateAndPrice(CoverState.CoverStatePrice,"Detail");
							}	
						}
						
						if (ContentManager.getInstance(mContext).isBookPurchased(book.optString("id"))){
							v.setStateAndPrice(CoverState.CoverStateDownload, "");
						}
					}
				}
			}
			
			Predicate<Book> predicate = new Predicate<Book>(){
				@Override
				public boolean apply(Book b) {
					// optInt gives 0 for a missing id, which then matches any local book whose
					// book_id is 0.
					return b.book_id == book.optInt("id");
				}
			};
			final List<Book> filtered = Lists.newArrayList(Collections2.filter(ContentManager.getInstance(mContext).getMyBooks(),predicate));
			
			// A book already in local storage overrides every purchase state: states 0 and 1 show
			// as downloading, and any other state as readable.
			if (filtered.size() > 0){
				Book b = filtered.get(0);
				if (b.book_state == 0 || b.book_state == 1){
					v.setStateAndPrice(CoverState.CoverStateDownloading, "");
				} else {
					v.setStateAndPrice(CoverState.CoverStateRead, "");
				}
			}
			
			// The state is captured at bind time, so a click acts on what the cover showed until
			// the row is bound again.
			final CoverState state = v.getCoverState();
			v.getButton().setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View button) {
					switch (state) {
					case CoverStateFree:
					case CoverStateDownload:
						ContentManager.getInstance(mContext).downloadBook(book, mContext);
						break;
					case CoverStatePrice:
						// Book info is fetched first; on success tablets show BookInfoFragment
						// modally inside a NavigationFragment and phones start BookInfoActivity,
						// and BookInfoFragment reads the result back through getBookInfo.
						ContentManager.getInstance(mContext).fetchBookInfo(mContext, book.optInt("id"), new ContentManager.DataFetchListener() {
							@Override
							public void onSuccess() {
								if (isTablet){
									BookInfoFragment newFragment = new BookInfoFragment();
									NavigationFragment navFragment = NavigationFragment.newInstance(newFragment);
									((BaseActivity)mContext).presentModalFragment(navFragment);	
								} else {
									Intent intent = new Intent(mContext, BookInfoActivity.class);
									startActivity(intent);
								}
							}
							@Override
							public void onFailed(String message) {
								AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								builder.setTitle("Connection failed");
								builder.setMessage("Please check your internet state and try again later.");
								builder.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
								AlertDialog dialog = builder.create();
								dialog.show();
							}
						});		
						break;
					case CoverStateRead:
						// Opens the article list for the locally stored copy, passing its local id
						// as selectedBookId.
						if (filtered.size()>0){
							Book b = filtered.get(0);
							Intent intent = new Intent(mContext, ArticleListActivity.class);
							intent.putExtra("selectedBookId", b.getId());
							startActivity(intent);
						}
						break;
					// Loading and downloading covers ignore clicks.
					default:
						
						break;
					}
				}
			});
			
			return v;
		}
	}
	

}
