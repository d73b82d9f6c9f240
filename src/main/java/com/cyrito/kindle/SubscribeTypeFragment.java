/*
 * Lets the user pick one of two edition buttons and adds a version number, derived from the button
 * and the grade, to the subscription info received from SubscribeFragment. It then starts a
 * purchase. Builds whose package name contains "googleplay" go through IabHelper: a successful
 * purchase is consumed, reported through ContentManager.subscribe on a Volley queue, and followed
 * by SyncBot.fetchUserData before a success alert. Other builds pass the product id to Amazon's
 * PurchasingService and leave the info on ContentManager. A progress dialog covers the server
 * steps and is dismissed on every success or failure path.
 */
package com.cyrito.kindle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.device.iap.PurchasingService;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Purchase;
import com.pritebex.cocoasupport.BaseActivity;
import com.pritebex.cocoasupport.BaseFragment;

import java.util.HashMap;

import net.shikii.widgets.SAutoBgButton;

public class SubscribeTypeFragment extends BaseFragment implements View.OnClickListener {
	private SAutoBgButton twBtn, cnBtn;
	/**
	 * This map is shared with the caller and holds productId and month. onClick adds version to
	 * it, so it must be set before a button is tapped.
	 */
	private HashMap<String,String> subscribeInfo;

	public void setSubscribeInfo(HashMap<String,String> i){
		subscribeInfo=i;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
		
		SAutoBgButton btn = new SAutoBgButton(getActivity());
		
		// Phones get a back button that pops this fragment; on tablets the fragment is shown as a
		// modal and gets none.
		if (!getResources().getBoolean(R.bool.isTablet)){
			btn.setBackgroundResource(R.drawable.btn_back);
			this.setLeftNavigationButtonSize(51, 44);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getNavigationFragment().popFragment();
				}
			});
			this.setLeftNavigationButton(btn);
		}		
		
	}	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;
		view = inflater.inflate(R.layout.fragment_subscribe_type, container, false);

		cnBtn = (SAutoBgButton)view.findViewById(R.id.imageButton1);

		cnBtn.setOnClickListener(this);

		twBtn = (SAutoBgButton)view.findViewById(R.id.imageButton2);
		twBtn.setOnClickListener(this);			

		return view;
	}
	@Override
	public void onClick(View v) {
		ContentManager mr = ContentManager.getInstance(getActivity());
		
		final int version;
		
		// cnBtn gives version 1 for grade 1 and 2 otherwise; any other view gives 3 for grade 2
		// and 4 otherwise. Example: grade 2 tapping cnBtn gives version 2.
		if (v == cnBtn){
			if (mr.getGrade()==1){
				version = 1;	
			}else{
				version = 2;
			}
		}else{
			if (mr.getGrade()==2){
				version = 3;
			}else{
				version = 4;
			}
		}
		
		subscribeInfo.put("version", Integer.toString(version));
		
		if (getActivity().getPackageName().contains("googleplay")){
			// 10037 is the request code for the purchase flow, and the listener runs once the
			// store reports the result.
			mr.getIabHelper().launchPurchaseFlow(this.getActivity(), subscribeInfo.get("productId"), 10037, new IabHelper.OnIabPurchaseFinishedListener(){
				public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
					// The helper may be gone by the time the result arrives, in which case nothing
					// further is done.
					if (mr.getIabHelper()==null) {
						Log.d("chinesestory",  "no iabhelper");
						return;
					}else if (result.isFailure()){
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("Error");
						builder.setMessage("purchase failed");
						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
						AlertDialog dialog = builder.create();
						dialog.show();
					}else{
						// The purchase is consumed at once, so the same product id can be bought
						// again. The subscription itself is then recorded through mr.subscribe.
						mr.getIabHelper().consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener(){
							public void onConsumeFinished(Purchase purchase, IabResult result) {
							}
						});
						
						final ProgressDialog progress = ProgressDialog.show(getActivity(), null, "Please wait ...");

						// Month is parsed back from the string SubscribeFragment stored ("6", "12"
						// or "24"). Version is the final local set above, which lets the callback
						// capture it.
						JsonObjectRequest request = mr.subscribe(Integer.parseInt(subscribeInfo.get("month")), version, new ContentManager.DataFetchListener(){
							public void onSuccess() {
								// After the server accepts the subscription, user data is fetched
								// again before success is shown. On tablets the modal is closed on
								// either outcome.
								SyncBot.fetchUserData(getActivity(), new ContentManager.DataFetchListener(){
									public void onSuccess() {
										AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
										builder.setTitle("Subscribe Success");
										builder.setMessage("Download the lastest issue now.");
										builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										});
										AlertDialog dialog = builder.create();
										dialog.show();
										if (getResources().getBoolean(R.bool.isTablet)){
											BaseActivity activity = (BaseActivity)getActivity();
											activity.dismissModalFragment();
										}
										progress.dismiss();
									}
									public void onFailed(String message) {
										AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
										builder.setMessage(message);
										builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										});
										AlertDialog dialog = builder.create();
										dialog.show();
										if (getResources().getBoolean(R.bool.isTablet)){
											BaseActivity activity = (BaseActivity)getActivity();
											activity.dismissModalFragment();
										}
										progress.dismiss();
									}
								});
							}
							// When the server call fails, its message is shown and the modal is
							// left open.
							public void onFailed(String message) {
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setMessage(message);
								builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
								AlertDialog dialog = builder.create();
								dialog.show();
								progress.dismiss();
							}
						}); 
										
						// The request built above runs only once it is added to this new Volley
						// queue.
						RequestQueue mRequestQueue = Volley.newRequestQueue(getActivity());
						mRequestQueue.add(request);
					}				
				}
			});
		}
		else
		{
			// Amazon reports the purchase result later through its purchasing listener, so the
			// info is stored on ContentManager rather than used here.
			mr.subscribeInfo = subscribeInfo;
			Log.i("chinesestory","productID="+subscribeInfo.get("productId"));
			PurchasingService.purchase(subscribeInfo.get("productId"));
		}
	}
}
