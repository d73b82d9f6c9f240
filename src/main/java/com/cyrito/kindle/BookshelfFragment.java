/*
 * Builds a bookshelf screen of two book-list tabs with a centred spinner on top, and keeps both
 * lists current. On resume it listens for local broadcasts about fetched book content and database
 * reloads, then refreshes the tabs. Only when the shared content manager holds no book lists does
 * it fetch them, and it first signs the stored user in and syncs their data when the manager asks
 * for that. The listener field ties a fetch to this resumed screen: onPause clears it and drops
 * the receivers.
 */
package com.cyrito.kindle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pritebex.cocoasupport.BaseFragment;

public class BookshelfFragment extends BaseFragment {
	
	private Context ctx;
	private FragmentTabHost mTabHost;
	private ProgressBar progressBar; 
	/**
	 * Callback for the current book-list fetch. It is created in onResume only when the lists are
	 * empty, and onPause nulls it so a sign-in that finishes later does not start a fetch.
	 */
	private ContentManager.DataFetchListener listener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		ctx = getActivity();
		
		// container
		RelativeLayout relativeLayout = new RelativeLayout(ctx);
		RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(
		         RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		// tab
	    mTabHost = new FragmentTabHost(ctx);
	    // Tab fragments live in this fragment's child manager, which update later searches by tab
	    // tag.
	    mTabHost.setup(ctx, getChildFragmentManager(), R.id.container);
		
	    // tab 1
	    Bundle tab1Args = new Bundle();
	    tab1Args.putInt("layoutResource", R.layout.fragment_book_list);
	    // Both tabs use the same list fragment class and layout argument, so only the tag and
	    // title tell them apart.
	    mTabHost.addTab(mTabHost.newTabSpec("Tab1").setIndicator(prepareIndicator("Traditional", R.drawable.tab1)), BookListFragment.class, tab1Args);
	    
	    // tab 2
	    Bundle tab2Args = new Bundle();
	    tab2Args.putInt("layoutResource", R.layout.fragment_book_list);
	    mTabHost.addTab(mTabHost.newTabSpec("Tab2").setIndicator(prepareIndicator("Simplified", R.drawable.tab1)), BookListFragment.class, tab2Args);
	    
	    // Only the selected tab's fragment is attached now, so update may not yet find the second
	    // tab's fragment.
	    mTabHost.setCurrentTab(0);
	    mTabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
	    
	    mTabHost.setLayoutParams(parentParams);
		
		relativeLayout.addView(mTabHost);
		
		// Large indeterminate spinner. It stays hidden until reloadBookList shows it, and either
		// outcome of the fetch listener hides it again.
		progressBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleLarge);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.GONE);
		params = new RelativeLayout.LayoutParams(100, 100);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(params);
		relativeLayout.addView(progressBar);
		
		return relativeLayout;
	}
	
	private View prepareIndicator(String tabTitle, int drawableId) {
		View tabIndicator = LayoutInflater.from(ctx).inflate(R.layout.tab_indicator, null);
		TextView title = (TextView)tabIndicator.findViewById(R.id.tabTitle);
		title.setText(tabTitle);
		ImageView icon = (ImageView)tabIndicator.findViewById(R.id.tabBG);
		icon.setImageResource(drawableId);
		return tabIndicator;
	}
	
	public void onResume(){
		super.onResume();
		
		// register receiver for book content fetch results
		LocalBroadcastManager.getInstance(ctx).registerReceiver(mMessageReceiver, new IntentFilter("Fetch_Book_Content"));
		
		// register receiver to receive signal from reload database
		LocalBroadcastManager.getInstance(ctx).registerReceiver(reloadReceiver, new IntentFilter("Reload_Database"));
		
		// The receivers are registered first, then the tabs are refreshed from stored data before
		// any network work starts.
		update();
		ContentManager contentManager = ContentManager.getInstance(ctx);
		// When lists already exist, no fetch runs and listener stays null, as onPause or
		// construction left it.
		if (!contentManager.getBookLists().isEmpty())
			return;
		
		// Success hides the spinner and refreshes both tabs. Failure hides it and shows a generic
		// connection alert rather than the received message.
		listener = new ContentManager.DataFetchListener(){

			@Override
			public void onSuccess() {
				progressBar.setVisibility(View.GONE);
				update();
			}

			@Override
			public void onFailed(String msg) {
				progressBar.setVisibility(View.GONE);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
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
			
		};
		
		// When the stored user must be signed in again, the lists are fetched only after both
		// sign-in and the user data sync succeed. A failure at either step shows its own message,
		// and no list fetch happens.
		if (contentManager.needAutoSignIn()){
			// This modal dialog stays up until one of the three dismiss calls below closes it.
			final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, "Logining...");
			dialog.show();
			
			contentManager.signInUser(contentManager.getUser().email, contentManager.getUser().password, new ContentManager.DataFetchListener(){

				@Override
				public void onSuccess() {
					SyncBot.fetchUserData(ctx, new ContentManager.DataFetchListener(){

						@Override
						public void onSuccess() {
							dialog.dismiss();
							Toast.makeText(ctx, "Login Success", Toast.LENGTH_SHORT).show();
							// A screen left meanwhile dropped its listener; it fetches the lists
							// when it resumes.
							if (listener != null)
								reloadBookList();
							
						}

						@Override
						public void onFailed(String msg) {
							dialog.dismiss();
							showAlert(msg);
						}
						
					});
				}

				@Override
				public void onFailed(String msg) {
					dialog.dismiss();
					showAlert(msg);
				}
				
			});
		}else{
			reloadBookList();
		}
		
	}

	/**
	 * Error alert that shows the given message as is, with one dismiss button; sign-in and sync
	 * failures use it.
	 */
	private void showAlert(String msg) {
		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
		alert.setTitle("Error");
		alert.setMessage(msg);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog al = alert.create();
        al.show();
	}

	public void onPause(){
		super.onPause();
		// A null listener marks the screen as gone for any sign-in still running. Unregistering
		// matches the registration in onResume, so broadcasts are handled only while resumed.
		listener = null;
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(mMessageReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(reloadReceiver);
	}
	
	/**
	 * Hands the current listener to the fetch, so it must run after onResume creates that
	 * listener.
	 */
	private void reloadBookList() {
		progressBar.setVisibility(View.VISIBLE);
		ContentManager.getInstance(ctx).fetchBookLists(listener);
	}

	 /*
	  * listen for book content fetch results
	  */
	 private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	// A missing success flag counts as a failure and shows the connection alert.
		    	boolean success = intent.getBooleanExtra("success", false);
		    	if (success) {
		    		BookshelfFragment.this.update();
		    	} else {
		    		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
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
		    }
		};
	
	/*
	  * listen for database reload requests
	  */
	 private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	BookshelfFragment.this.update();
		    }
		};
	 
	 /**
	  * Each tab fragment is found by its tab spec's tag. A tab whose fragment has not been created
	  * yet gives null and is skipped.
	  */
	 public void update() {
		 BookListFragment f1 = (BookListFragment) getChildFragmentManager().findFragmentByTag("Tab1");
		 if (f1 != null)
			 f1.reloadData();
		 
		 BookListFragment f2 = (BookListFragment) getChildFragmentManager().findFragmentByTag("Tab2");
		 if (f2 != null)
		 	f2.reloadData();
	 }
}
