package com.cyrito.kindle;

import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pritebex.cocoasupport.BaseActivity;
import com.pritebex.cocoasupport.BaseFragment;
import com.pritebex.cocoasupport.NavigationFragment;

/**
 * Drawer-based main screen. The navigation drawer lists R.array.drawer_items, and the chosen
 * screen is shown in a NavigationFragment in R.id.container.
 */
public class DrawerActivity extends BaseActivity {

	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private TextView titleView;
	private NavigationFragment navFragment;
	private String[] titles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drawer);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.navigation_drawer);
		titleView = (TextView) findViewById(R.id.title_text);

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
			fragment = new AccountFragment();
			break;
		default:
			fragment = new BookshelfFragment();
			break;
		}
		navFragment = NavigationFragment.newInstance(fragment);
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.container, navFragment)
			.commit();
		drawerList.setItemChecked(position, true);
		titleView.setText(titles[position]);
		drawerLayout.closeDrawer(drawerList);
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
