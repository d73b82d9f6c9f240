package com.cyrito.kindle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pritebex.cocoasupport.BaseActivity;
import com.pritebex.cocoasupport.BaseFragment;
import com.pritebex.cocoasupport.NavigationFragment;

/**
 * Drawer-based main screen. The navigation drawer lists R.array.drawer_items, and the chosen
 * screen is shown in a NavigationFragment in R.id.container. A screen that hides the
 * NavigationFragment's bar shows its title and buttons in the drawer bar instead.
 */
public class DrawerActivity extends BaseActivity implements BaseFragment.BaseFragmentCallbacks,
		FragmentManager.OnBackStackChangedListener {

	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private TextView titleView;
	private NavigationFragment navFragment;
	private String[] titles;
	private int position;
	private LinearLayout leftButtons;
	private LinearLayout rightButtons;
	// the screen whose title and buttons the drawer bar shows, or null for the drawer entry's title
	private BaseFragment barFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drawer);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.navigation_drawer);
		titleView = (TextView) findViewById(R.id.title_text);
		leftButtons = (LinearLayout) findViewById(R.id.left_linear_layout);
		rightButtons = (LinearLayout) findViewById(R.id.right_linear_layout);

		titles = getResources().getStringArray(R.array.drawer_items);
		drawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, R.id.titleText, titles));
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});

		findViewById(R.id.drawerBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerLayout.openDrawer(GravityCompat.START);
			}
		});

		if (savedInstanceState == null) {
			selectItem(0);
		}
	}

	/**
	 * Rows follow R.array.drawer_items: Bookshelf, My Books, the two story categories of
	 * R.array.story_items, My Audio, News and Account.
	 */
	private void selectItem(int position) {
		BaseFragment fragment;
		switch (position) {
		case 1:
			fragment = new MyLibriesFragment();
			break;
		case 2:
		case 3:
			fragment = SingleStoryFragment.newInstance(getResources().getStringArray(R.array.story_items)[position - 2]);
			break;
		case 4:
			fragment = new MyAudioFragment();
			break;
		case 5:
			fragment = new NewsFragment();
			break;
		case 6:
			// The account screens finish or dismiss the screen opened for them, so they open as on
			// the main screen: a modal on tablets, AccountActivity on phones.
			if (getResources().getBoolean(R.bool.isTablet)) {
				presentModalFragment(NavigationFragment.newInstance(new AccountFragment()));
			} else {
				startActivity(new Intent(this, AccountActivity.class));
			}
			drawerList.setItemChecked(this.position, true);
			drawerLayout.closeDrawer(drawerList);
			return;
		default:
			fragment = new BookshelfFragment();
			break;
		}
		navFragment = NavigationFragment.newInstance(fragment);
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.container, navFragment)
			.commit();
		drawerList.setItemChecked(position, true);
		this.position = position;
		showInBar(null);
		drawerLayout.closeDrawer(drawerList);
	}

	/**
	 * Shows a screen's title and buttons in the drawer bar, or for null the drawer entry's title and
	 * no buttons.
	 */
	private void showInBar(BaseFragment fragment) {
		barFragment = fragment;
		leftButtons.removeAllViews();
		rightButtons.removeAllViews();
		if (fragment == null) {
			titleView.setText(titles[position]);
			return;
		}
		titleView.setText(fragment.getTitle());
		if (fragment.getLeftNavigationButton() != null)
			leftButtons.addView(fragment.getLeftNavigationButton(), fragment.getLeftButtonSize());
		if (fragment.getRightNavigationButton() != null)
			rightButtons.addView(fragment.getRightNavigationButton(), fragment.getRightButtonSize());
	}

	@Override
	public void fragmentDidAppear(BaseFragment fragment) {
		showInBar(fragment);
	}

	@Override
	public void navigationButtonDidChanged(BaseFragment fragment) {
		showInBar(fragment);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof NavigationFragment)
			fragment.getChildFragmentManager().addOnBackStackChangedListener(this);
	}

	/**
	 * A screen that keeps its own bar, back on top after a pop, empties the drawer bar again.
	 */
	@Override
	public void onBackStackChanged() {
		Fragment nav = getSupportFragmentManager().findFragmentById(R.id.container);
		if (nav.getChildFragmentManager().findFragmentById(R.id.fragmentContainer) != barFragment)
			showInBar(null);
	}

	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(drawerList)) {
			drawerLayout.closeDrawer(drawerList);
		} else if (navFragment != null && navFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
			navFragment.getChildFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}
}
