/*
 * Shows three subscription-length buttons and turns a tap into a product id and a month count,
 * based on the user's grade. It then opens SubscribeTypeFragment with that info. A user who is not
 * signed in is sent to login instead. The two-year choice is both hidden and refused when the
 * package name lacks "googleplay". Tablets open the next screen as a modal in its own
 * NavigationFragment, while phones push it onto the current stack with its bar hidden.
 */
package com.cyrito.kindle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pritebex.cocoasupport.BaseActivity;
import com.pritebex.cocoasupport.BaseFragment;
import com.pritebex.cocoasupport.NavigationFragment;

import java.util.HashMap;

import net.shikii.widgets.SAutoBgButton;

public class SubscribeFragment extends BaseFragment implements View.OnClickListener {
	private SAutoBgButton chooseBtn1, chooseBtn2,chooseBtn3;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;
		view = inflater.inflate(R.layout.fragment_subscribe, container, false);
		
		chooseBtn1 = (SAutoBgButton)view.findViewById(R.id.imageButton1);
		chooseBtn2 = (SAutoBgButton)view.findViewById(R.id.imageButton2);
		chooseBtn3 = (SAutoBgButton)view.findViewById(R.id.imageButton3);
		
		chooseBtn1.setOnClickListener(this);
		chooseBtn2.setOnClickListener(this);
		chooseBtn3.setOnClickListener(this);
				
		// The two-year section is offered only on builds whose package name contains "googleplay".
		RelativeLayout rl = (RelativeLayout)view.findViewById(R.id.twoYearSection);
		if (!getActivity().getPackageName().contains("googleplay")){
			rl.setVisibility(View.GONE);
		}
		
		return view;
	}
	@Override
	public void onClick(View v) {
		ContentManager mr = ContentManager.getInstance(getActivity());
		
		// When the user is not signed in, the login screen is shown and no product is chosen.
		if (!mr.userSignedIn()){
			ContentManager.presentLoginViewController((BaseActivity)getActivity());
			return;
		}
		
		
		HashMap<String,String> info = new HashMap<String, String>();
		// Any grade other than 2 maps to "elementary".
		String grade = "elementary";
		
		if (ContentManager.getInstance(getActivity()).getGrade()==2){
			grade = "intermediate";
		}
		String productid, month;
		
		// Any view other than the first two buttons falls to the two-year branch. Example: grade 2
		// with chooseBtn2 gives "com.cyrito.intermediate.1year" and month "12".
		if (v==chooseBtn1){
			productid="com.cyrito."+grade+".6months";
			month = "6";
		}else if (v==chooseBtn2){
			productid="com.cyrito."+grade+".1year";
			month = "12";
		}else
		{
			productid="com.cyrito."+grade+".2years";
			month = "24";
		}
		
		
		info.put("productId", productid);
		info.put("month", month);
		
		// This second guard on the two-year item matches the section hidden in onCreateView.
		if (month.equals("24") && !getActivity().getPackageName().contains("googleplay")){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("This item is not avaliable for this device, please choose others.");
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			return;
		}
		
		
		SubscribeTypeFragment f = new SubscribeTypeFragment();
		
		// The same info map goes to the next fragment, which adds its own key to it.
		if (getResources().getBoolean(R.bool.isTablet)){
			BaseActivity activity = (BaseActivity)getActivity();
			f.setSubscribeInfo(info);    
			
			activity.presentModalFragment(NavigationFragment.newInstance(f));
		}else{
			f.setHideNavigationBar(true);    
			f.setSubscribeInfo(info);    
			getNavigationFragment().pushToFragment(f);
		}
	}
}
