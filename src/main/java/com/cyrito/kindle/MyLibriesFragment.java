/*
 * Hosts two tabs, "Single Issue" and "Single Story", each a MyBooksFragment whose tag decides
 * whether it lists books or stories, and owns the edit/done navigation button that both tabs
 * share. Toggling edit mode swaps the button, pushes the new mode into each tab fragment that
 * exists and makes it reload. The buttons are built in onCreate and the tab host is built in code
 * in onCreateView.
 */
package com.cyrito.kindle;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritebex.cocoasupport.BaseFragment;

import net.shikii.widgets.SAutoBgButton;

public class MyLibriesFragment extends BaseFragment {

	private SAutoBgButton editBtn;
	private SAutoBgButton doneBtn;
	private boolean isEditMode;
	private FragmentTabHost mTabHost;
	/**
	 * Set in onCreateView before prepareIndicator, which inflates through it.
	 */
	private Context ctx;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		editBtn = new SAutoBgButton(getActivity());
		editBtn.setBackgroundResource(R.drawable.btn_edit);
		editBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleEditMode(v);
			}
		});
		// 36 by 44 fits the edit icon; the Done text button uses 60 by 30.
		setRightNavigationButtonSize(36, 44);
		setRightNavigationButton(editBtn);
		
		doneBtn = new SAutoBgButton(getActivity());
		doneBtn.setBackgroundResource(R.drawable.btn_30);
		doneBtn.setText("Done");
		doneBtn.setTextColor(getResources().getColor(android.R.color.white));
		doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleEditMode(v);
			}
		});
		
	}
	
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
	
	private void reloadData() {
		// A tab not yet shown has no fragment, so the null checks skip it; a tab fragment created
		// later starts with isEditMode false from its own onCreateView.
		MyBooksFragment frag = (MyBooksFragment) getChildFragmentManager().findFragmentByTag("Tab1");
		if (frag != null) {
			frag.isEditMode = isEditMode;
			frag.reloadData();
		}
		frag = (MyBooksFragment) getChildFragmentManager().findFragmentByTag("Tab2");
		if (frag != null) {
			frag.isEditMode = isEditMode;
			frag.reloadData();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ctx = this.getActivity();
		
		RelativeLayout relativeLayout = new RelativeLayout(ctx);	
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
		
		mTabHost = new FragmentTabHost(ctx);
		// Tab content goes into R.id.container through the child fragment manager, which is why
		// reloadData looks the tabs up there by tag.
		mTabHost.setup(ctx, this.getChildFragmentManager(), R.id.container);
		
		Bundle b1 = new Bundle();
		b1.putInt("layoutResource", R.layout.fragment_my_books);
		// The tab tags "Tab1" and "Tab2" become the fragment tags that MyBooksFragment reads to
		// pick books or stories.
		mTabHost.addTab(mTabHost.newTabSpec("Tab1").setIndicator(prepareIndicator("Single Issue", R.drawable.tab1)),
		    MyBooksFragment.class, null);
		
		Bundle b2 = new Bundle();
		b2.putInt("layoutResource", R.layout.fragment_my_books);
		mTabHost.addTab(mTabHost.newTabSpec("Tab2").setIndicator(prepareIndicator("Single Story", R.drawable.tab1)),
		    MyBooksFragment.class,  null);		
		mTabHost.setCurrentTab(0);
		mTabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
		mTabHost.setLayoutParams(lp);
		relativeLayout.addView(mTabHost);
		
		return relativeLayout;
	}
	
	/**
	 * Inflates a tab indicator with its title and background image; both tabs pass the same image.
	 */
	private View prepareIndicator(String title, int resId){
		   View v = LayoutInflater.from(ctx).inflate(R.layout.tab_indicator, null);
		   TextView tv = (TextView) v.findViewById(R.id.tabTitle);
		   tv.setText(title);
		   ImageView iv = (ImageView) v.findViewById(R.id.tabBG);
		   iv.setImageResource(resId);
		   return v;
	}
}
