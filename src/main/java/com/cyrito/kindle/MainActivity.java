/*
 * Main screen that shows books in two tabs and routes the user to the library, account, audio and
 * news screens. In Google Play package builds, onCreate puts an in-app billing helper into the
 * shared ContentManager singleton, choosing the key by package name; onDestroy disposes it and
 * clears the singleton's data. While resumed, it listens for two local broadcasts that refresh the
 * current tab, and it fetches the book lists from the network when none are cached. A JSON payload
 * on the launching or a new intent can open news or trigger a refetch.
 */
package com.cyrito.kindle;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.pritebex.cocoasupport.BaseActivity;
import com.pritebex.cocoasupport.NavigationFragment;

import net.shikii.widgets.SAutoBgButton;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {

	private SAutoBgButton newsButton;
	private NavigationFragment navFragment;

	private ProgressBar progressBar;

	private boolean isTablet;

	private TabHost tabHost;
	private TabManager tabManager = null;

	/**
	 * License keys for each level's billing helper; onCreate picks one by checking the package
	 * name.
	 */
	private String beginnerKeyString= "YOUR_BEGINNER_LICENSE_KEY";
	private String elementaryKeyString="YOUR_ELEMENTARY_LICENSE_KEY";
	private String intermediateKeyString="YOUR_INTERMEDIATE_LICENSE_KEY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// if it is the google play version, prepare in-app billing
		if(getPackageName().contains("googleplay")) {
			// The helper lives in the singleton, so it is built only when none is stored;
			// onDestroy sets it back to null, so a recreated activity builds a fresh one.
			if(ContentManager.getInstance(this).getIabHelper() == null){

				// "intermediate" is tested before "beginner", so a name containing both gets the
				// intermediate key; any other Google Play package falls through to the elementary
				// key.
				if (getPackageName().contains("intermediate")) {//get appropriate key for each level
					ContentManager.getInstance(this).setIabHelper(new IabHelper(this, intermediateKeyString));
				}
				else if (getPackageName().contains("beginner"))
				{
					ContentManager.getInstance(this).setIabHelper(new IabHelper(this, beginnerKeyString));
				}
				else {
					ContentManager.getInstance(this).setIabHelper(new IabHelper(this, elementaryKeyString));
				}								
				ContentManager.getInstance(this).getIabHelper().enableDebugLogging(true);
			}
		}

		// Decides, in every show method, whether a screen opens as a modal fragment or as its own
		// activity.
		isTablet = getResources().getBoolean(R.bool.isTablet);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		newsButton = (SAutoBgButton) findViewById(R.id.newsBtn);


		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() is required before adding tabs, because this TabHost is looked up by id rather
		// than supplied by a TabActivity.
		tabHost.setup();
		tabManager = new TabManager(this, tabHost, android.R.id.tabcontent);

		Bundle args = new Bundle();

		// Both tabs use the same fragment class and layout and differ only in tag and label; each
		// tab gets its own Bundle so the two never share arguments.
		args.putInt("layoutResource", R.layout.fragment_book_list);
		TabHost.TabSpec tabspec = tabHost.newTabSpec("Tab1");
		tabspec.setIndicator(prepareIndicator("Traditional",R.drawable.tab1));
		tabManager.addTab(tabspec, BookListFragment.class, args);

		Bundle args1 = new Bundle();
		args1.putInt("layoutResource", R.layout.fragment_book_list);
		tabspec = tabHost.newTabSpec("Tab2");
		tabspec.setIndicator(prepareIndicator("Simplified",R.drawable.tab1));
		tabManager.addTab(tabspec, BookListFragment.class, args1);


		// Restores the tab whose tag onSaveInstanceState stored under "tab"; a first launch opens
		// the first tab.
		if(savedInstanceState!=null)
			tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		else
			tabHost.setCurrentTab(0);

	}




	@Override
	public void onDestroy() {
		super.onDestroy();

		// Disposing and then nulling keeps a later onCreate from reusing a disposed helper.
		if(ContentManager.getInstance(this).getIabHelper() != null){
			ContentManager.getInstance(this).getIabHelper().dispose();
			ContentManager.getInstance(this).setIabHelper(null);
		}

		ContentManager.getInstance(this).clearData();
	}

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// When a helper exists, results it recognizes stop here and only the others go on to
		// super.
		if(ContentManager.getInstance(this).getIabHelper() != null){
			if (!ContentManager.getInstance(this).getIabHelper().handleActivityResult(requestCode, resultCode, data)) { 
				super.onActivityResult(requestCode, resultCode, data); 
			} 
			else {
				Log.d("chinesestory", "onActivityResult handled by IABUtil."); 
			}
		}
	}

	/**
	 * Inflates with no parent, because the TabHost attaches the view itself when the indicator is
	 * set.
	 */
	private View prepareIndicator(String title, int imageResId)
	{
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);

		TextView titleTextView = (TextView) tabIndicator.findViewById(R.id.tabTitle);
		titleTextView.setText(title);

		ImageView iconImageView = (ImageView) tabIndicator.findViewById(R.id.tabBG);
		iconImageView.setImageResource(imageResId);

		return tabIndicator;
	}


	@Override
	protected void onResume() {

		super.onResume();	

		// Registered here and unregistered in onPause, so these broadcasts reach the activity only
		// while it is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("Fetch_Book_Content"));
		LocalBroadcastManager.getInstance(this).registerReceiver(reloadReceiver,
				new IntentFilter("Reload_Database"));

		// Each resume refreshes the current tab from cached data; the network fetch runs only when
		// the cached book lists are empty.
		update();

		if(ContentManager.getInstance(this).getBookLists().isEmpty()){
			//if empty, reload book list from internet
			reloadBookList();
		}


	}

	/**
	 * The progress bar is hidden in both callbacks. Success refreshes the current tab, and failure
	 * only shows an alert, leaving the list as it was.
	 */
	private void reloadBookList(){
		progressBar.setVisibility(View.VISIBLE);
		ContentManager.getInstance(this).fetchBookLists(new ContentManager.DataFetchListener() {

			@Override
			public void onSuccess() {
				progressBar.setVisibility(View.GONE);
				update();
			}

			@Override
			public void onFailed(String message) {
				progressBar.setVisibility(View.GONE);
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle("Connection failed");
				builder.setMessage("Please check your internet state and try again later.");		        	
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						// User clicked OK button			        
						dialog.dismiss();

					}
				});

				// Create the AlertDialog
				AlertDialog dialog = builder.create();
				dialog.show();	
			}			
		});
	}

	@Override
	public void onStart() {
		super.onStart();

		// The launching intent is checked on every start; showNotification removes the payload
		// after acting on it, so a later start does not repeat the action.
		Intent intent = getIntent();
		showNotification(intent);
	}


	/**
	 * Reads a JSON string from the "com.parse.Data" extra. A "type" of "news" clicks the news
	 * button, "new book" refetches the book lists, and any other type does nothing but still has
	 * the extra removed.
	 */
	private void showNotification(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String jsonData = extras.getString("com.parse.Data");
			if(jsonData!=null){
				try {
					JSONObject jsonObject = new JSONObject(jsonData);
					// optString returns an empty string for a missing "type", so the comparisons
					// never see null.
					if(jsonObject.optString("type").equals("news")){
						newsButton.performClick();						
					}else if(jsonObject.optString("type").equals("new book")){
						reloadBookList();
					}
					// Removal happens only after parsing succeeds; malformed JSON jumps to the
					// catch first, which leaves the extra on the intent.
					intent.removeExtra("com.parse.Data");


				} catch (Throwable t) {
					Log.e("My App", "Could not parse malformed JSON: \"" + jsonData + "\"");
				}
			}
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		showNotification(intent);
		Log.d("chinesestory", "on newintent");
	}





	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}



	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Stores the current tab tag, which onCreate reads back under the same key.
		outState.putString("tab",tabHost.getCurrentTabTag());
		super.onSaveInstanceState(outState);
	}



	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadReceiver);
	}


	/**
	 * Handles "Fetch_Book_Content". A missing "success" extra reads as false and is treated as a
	 * failure.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean success = intent.getBooleanExtra("success",false);
			if(success){
				update();
				dismissModalFragment();				
				// Passing null is fine because showMyBooks never reads its view argument.
				showMyBooks(null);
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle("Connection failed");
				builder.setMessage("Please check your internet state and try again later.");		        	
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						// User clicked OK button			        
						dialog.dismiss();

					}
				});

				// Create the AlertDialog
				AlertDialog dialog = builder.create();
				dialog.show();			
			}
		}
	};

	/**
	 * Handles "Reload_Database" by refreshing only the tab that is currently shown.
	 */
	private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			update();	
		}
	};

	public void update(){
		// The cast holds because both tabs are built with BookListFragment.
		BookListFragment fragment = (BookListFragment) tabManager.getCurrentFragment();
		fragment.reloadData();
	}


	/**
	 * On tablets this opens MyLibriesFragment inside a NavigationFragment as a modal; on phones it
	 * starts MyBooksActivity. The view argument is ignored.
	 */
	public void showMyBooks(View v){

		if(isTablet){
			navFragment = NavigationFragment.newInstance(new MyLibriesFragment());
			presentModalFragment(navFragment);
		}else{
			Intent intent = new Intent(this,MyBooksActivity.class);
			startActivity(intent);
		}

	}

	/**
	 * Same tablet and phone split as showMyBooks; the last modal wrapper opened is kept in
	 * navFragment.
	 */
	public void showAccount(View v){
		if(isTablet){
			AccountFragment accountFragment = new AccountFragment();
			navFragment = NavigationFragment.newInstance(accountFragment);
			presentModalFragment(navFragment);
		}else{
			Intent intent = new Intent(this,AccountActivity.class);
			startActivity(intent);
		}		
	}

	public void showAudio(View v){
		if(isTablet){
			MyAudioFragment newFragment = new MyAudioFragment();
			navFragment = NavigationFragment.newInstance(newFragment);
			presentModalFragment(navFragment);
		}else{
			Intent intent = new Intent(this,MyAudioActivity.class);
			startActivity(intent);
		}	
	}

	public void showNews(View v){
		if(isTablet){
			NewsFragment newFragment = new NewsFragment();
			navFragment = NavigationFragment.newInstance(newFragment);
			presentModalFragment(navFragment);
		}else{
			Intent intent = new Intent(this,NewsActivity.class);
			startActivity(intent);	
		}		
	}



}
