/*
 * Shows the details of the book info held in ContentManager: a header with rating stars, issue
 * date, titles, introduction and a buy button, followed by the book's articles in reverse of their
 * JSON order. onCreate copies the articles into articleList, and onCreateView builds the header,
 * wires the buy button and attaches ArticleListAdapter, which reads articleList by position.
 * Buying needs a signed-in user and uses the billing helper when the package name contains
 * googleplay; the purchase is then registered with the server and the book downloaded. Other
 * builds call PurchasingService. Free articles get a trial button that opens ReaderActivity,
 * downloading the trial first when the article is not stored locally.
 */
package com.cyrito.kindle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.cyrito.model.Article;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.pritebex.cocoasupport.BaseActivity;
import com.pritebex.cocoasupport.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import net.shikii.widgets.SAutoBgButton;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookInfoFragment extends BaseFragment {
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;

	/**
	 * Articles of the current book in reverse JSON order, filled in onCreate before any view reads
	 * them.
	 */
	private ArrayList<JSONObject> articleList;

	private boolean isTablet;
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ContentManager must already hold the book info, which BackIssueActivity fetches before
        // showing this fragment; a missing articles array leaves jArray null, and the loop then
        // throws.
        JSONObject book = ContentManager.getInstance(getActivity()).getBookInfo();
        setTitle(book.optString("chinese_names"));
        this.isTablet = getResources().getBoolean(R.bool.isTablet);
		JSONArray jArray = book.optJSONArray("articles");
		articleList = new ArrayList<JSONObject>();
		// Copies from the last element to the first, so an array [a, b, c] is listed as c, b, a.
		for (int i=jArray.length()-1;i>=0;i--){
			articleList.add(jArray.optJSONObject(i));
		}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_book_info, container, false);
		
		// Because a root is passed, inflate attaches the layout to that root and returns it, so
		// the lookups below search within it.
		View header = inflater.inflate(R.layout.book_info_header, (ViewGroup)view.findViewById(R.id.book_info_header_layout_root));
		
		RatingBar bar = (RatingBar)header.findViewById(R.id.ratingBar);
		final JSONObject book = ContentManager.getInstance(getActivity()).getBookInfo();
		// level_star sets both the number of stars and the rating, so 3 shows three full stars; 0
		// or a missing value hides the bar but keeps its space.
		int star = book.optInt("level_star",0);
		if (star == 0){
			bar.setVisibility(View.INVISIBLE);
		} else {
			bar.setVisibility(View.VISIBLE);
			bar.setNumStars(star);
			bar.setRating(star);	
		}
		
		TextView dateView = (TextView)header.findViewById(R.id.dateTextView);
						
		String date = book.optString("chukan_date");

        // An empty date hides the view; otherwise 2014-05-01 shows as 05/2014, and a date without
        // '-' throws.
        if(date.length() > 0)
        {
            String[] numbers = date.split("-");
            dateView.setText(numbers[1] + "/" + numbers[0]);
        }
        else
        {
            dateView.setVisibility(View.INVISIBLE);
        }
		
		
		TextView chTitleView = (TextView) header.findViewById(R.id.chineseTitleView);
		chTitleView.setText(book.optString("chinese_names"));
		
		TextView enTitleView = (TextView) header.findViewById(R.id.englishTitleView);
		enTitleView.setText(book.optString("english_names"));
		
		TextView introTextView = (TextView) header.findViewById(R.id.introTextView);
		introTextView.setText(book.optString("introductions"));
		
		SAutoBgButton button = (SAutoBgButton) header.findViewById(R.id.buyButton);
		// The price label comes from SkuDetails for googleplay packages and otherwise from the
		// Product map as currency symbol plus value; with no match the button keeps its layout
		// text. A null inventory or item map throws here.
		if (getActivity().getPackageName().contains("googleplay")){
			Inventory inv = ContentManager.getInstance(getActivity()).getInventory(); 
			SkuDetails details = inv.getSkuDetails(book.optString("app_id"));
			if (details!= null){
				button.setText(details.getPrice());
			}	
		} else {
			Product item = (Product) ContentManager.getInstance(getActivity()).getPurchaseItems().get(book.optString("app_id"));
			if (item != null){
				button.setText(item.getPrice().getCurrency().getSymbol() + item.getPrice().getValue().toString());	
			}
		}
		final ContentManager mr = ContentManager.getInstance(getActivity());
		final Context context = getActivity();
		button.setTextColor(getResources().getColor(R.color.btn_read));
		button.setShadowLayer(1, 0, 1, getResources().getColor(R.color.btn_read_shadow));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A user who is not signed in is sent to the login screen, and nothing is bought.
				if (!mr.userSignedIn()){
					ContentManager.presentLoginViewController((BaseActivity)getActivity());		
				} else {
					// Book info is read again at click time rather than taken from the view setup.
					final JSONObject book = mr.getBookInfo();
					
					if (getActivity().getPackageName().contains("googleplay")){
						mr.getIabHelper().launchPurchaseFlow(getActivity(), book.optString("app_id"), 10037,
								new IabHelper.OnIabPurchaseFinishedListener(){
							@Override
							public void onIabPurchaseFinished(IabResult result, Purchase info) {
								// A null helper means billing was torn down meanwhile, so the
								// result is ignored.
								if (mr.getIabHelper()==null) return;
								if (result.isFailure()){
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							    	builder.setTitle("Error");
							    	builder.setMessage("purchase failed");
							    	builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											dialog.dismiss();
										}
									});
										// create alert dialog
									AlertDialog dialog = builder.create();
									dialog.show();
									return;
								} else {
									// After the store purchase succeeds, the book is registered
									// with the server through buyBook, with isStory defaulting to
									// false, and is only downloaded once that succeeds; a server
									// failure shows the same purchase-failed dialog.
									boolean isStory = book.optBoolean("isStory", false); 
									JsonObjectRequest request = mr.buyBook(book.optString("id"), isStory, new ContentManager.DataFetchListener(){
										@Override
										public void onSuccess() {
											mr.downloadBook(book, context);
										}
										@Override
										public void onFailed(String message) {
											AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
											builder.setTitle("Error");
											builder.setMessage("purchase failed");
											builder.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
												public void onClick(DialogInterface dialog, int id) {
													dialog.dismiss();
												}
											});
											AlertDialog dialog = builder.create();
											dialog.show();
										}
									});
									// The request built by buyBook is sent only once it is added
									// to a queue, and a new Volley queue is created for each
									// purchase.
									RequestQueue mRequestQueue = Volley.newRequestQueue(getActivity());  
									mRequestQueue.add(request); 
								 }
							    } 	
								}
						);
					} else {
						// Other builds start a PurchasingService purchase by app_id; its result
						// arrives asynchronously through the registered purchasing listener, not
						// in this method.
						PurchasingService.purchase(book.optString("app_id"));	
					}	
				}		
			}
		});
		
		final ListView listView = (ListView)view.findViewById(R.id.articleListView);
		// The header is added before setAdapter, which older platform versions require, so it
		// becomes list row 0 with the article rows after it.
		listView.addHeaderView(header);
		final BaseAdapter adapter = new ArticleListAdapter();
	    listView.setAdapter(adapter);
		
        return view;
    }
    
    /**
     * Rows for articleList; ListView handles the header itself, so positions here index
     * articleList directly.
     */
    private class ArticleListAdapter extends BaseAdapter{
    	
		@Override
		public int getCount() {
			return articleList.size();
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
			View v;
	        if (convertView == null) {
	            LayoutInflater layoutInflator = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = layoutInflator.inflate(R.layout.book_info_list_item, parent, false);
	        } else {
	            v = convertView;
	        }
	        
	        final TextView titleTextView = (TextView)v.findViewById(R.id.titleTextView);
			final TextView detailTextView = (TextView)v.findViewById(R.id.detailTextView);
	        final SAutoBgButton trialButton = (SAutoBgButton)v.findViewById(R.id.trialBtn);
			
			final JSONObject jsonObject = (JSONObject) articleList.get(position);
			// Only articles whose freeing equals 1 show the trial button; INVISIBLE keeps the row
			// layout the same whether or not it shows.
			if (jsonObject.optInt("freeing") == 1){
				trialButton.setVisibility(View.VISIBLE);
			} else {
				trialButton.setVisibility(View.INVISIBLE);
			}
			titleTextView.setText(jsonObject.optString("chinese_names"));
			detailTextView.setText(jsonObject.optString("english_names"));
			
			
			// The listener is replaced on each bind, so a recycled row acts on its current
			// article.
			trialButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Looks for locally stored articles by ARTICLEID and opens the reader at once
					// if one is found; otherwise the trial articles are downloaded first and the
					// reader opens on success.
					List<Article> as = Article.find(Article.class, "ARTICLEID=?", "" + jsonObject.optLong("id"));
					if (as.size() > 0){
						showReader(jsonObject.optLong("id"));
					} else {
						ContentManager.getInstance(getActivity()).downloadTrialArticle(getActivity(), new ContentManager.DataFetchListener(){
							@Override
							public void onSuccess() {
								Article.find(Article.class, "ARTICLEID=?", "" + jsonObject.optLong("id"));
								showReader(jsonObject.optLong("id"));
							}
							@Override
							public void onFailed(String message) {
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setTitle("Download failed");
								builder.setMessage("Please check your internet state and try again later.");
								builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										dialog.dismiss();
									}
								});
								AlertDialog dialog = builder.create();
								dialog.show();
							}
						});
					}
				}
			});
			
			return v;
		}
    }
	/**
	 * Opens ReaderActivity for the article id with a slide-in-from-right transition;
	 * overridePendingTransition must follow startActivity to apply to it.
	 */
	private void showReader(Long articleId){
		Intent intent = new Intent(getActivity(), ReaderActivity.class);
		intent.putExtra("article_id", articleId);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
}
