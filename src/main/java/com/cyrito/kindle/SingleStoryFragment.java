/*
 * Hosts a tabbed pager of story lists for one top-level category, where each page is a
 * StoryListFragment built from the category, a page title and the current language. A language
 * button in the navigation bar toggles between "Traditional" and "Simplified", and each toggle
 * rebuilds every page. While the fragment is resumed, it listens for local broadcasts about
 * fetched content or a reloaded database and refreshes the pages. If the shared ContentManager has
 * no story lists yet, it fetches them behind the progress bar and swaps in a fresh adapter once
 * they arrive.
 */
package com.cyrito.kindle;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.cyrito.kindle.ContentManager.DataFetchListener;
import com.pritebex.cocoasupport.BaseFragment;

import net.shikii.widgets.SAutoBgButton;

public class SingleStoryFragment extends BaseFragment
{
    private static final String ARG_MAINCATE = "cate";
    /**
     * Current language label, which each page also uses as the key for picking its story list.
     */
    String lang = "Traditional";
    Context ctx;
    String category;
    /**
     * Loaded in onCreateView; getItem and getPageTitle both index into it, so it must be set
     * before the pager asks for any page.
     */
    String[] titles;
    private SAutoBgButton langBtn;
    private ProgressBar progressBar;
    private DataFetchListener listener;

    /**
     * Stores the category in the arguments bundle so it survives recreation of the fragment;
     * onCreateView calls equals on it, so a non-null category is required.
     */
    public static SingleStoryFragment newInstance(String cate)
    {
        SingleStoryFragment fragment = new SingleStoryFragment();

        Bundle args = new Bundle();
        args.putString(ARG_MAINCATE, cate);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            category = getArguments().getString(ARG_MAINCATE);
        }
        // Cached activity context, used later for broadcast registration and dialogs.
        ctx = getActivity();
        langBtn = new SAutoBgButton(getActivity());
        langBtn.setText(lang);
        langBtn.setTextColor(getResources().getColor(android.R.color.white));
        langBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        langBtn.setBackgroundResource(R.drawable.btn_30);
        langBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                changeLang(v);
            }
        });
        setRightNavigationButtonSize(80F, 30F);
        setRightNavigationButton(langBtn);
    }

    private void changeLang(View v)
    {
        // Any value other than "Traditional" becomes "Traditional", so the label always ends up as
        // one of the two keys; reloadData then passes it to every rebuilt page.
        if (lang.equals("Traditional"))
            lang = "Simplified";
        else
            lang = "Traditional";
        langBtn.setText(lang);
        reloadData();
    }

    private void reloadData()
    {
        // Because getItemPosition returns POSITION_NONE, the pager discards its current pages and
        // calls getItem again, which picks up the current lang.
        mPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_single_story, container, false);
        // Any category other than "Modern" falls back to the Historical titles.
        if (category.equals("Modern"))
            titles = getResources().getStringArray(R.array.Modern);
        else
            titles = getResources().getStringArray(R.array.Historical);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        mPagerAdapter = new PagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        tabs.setIndicatorColorResource(android.R.color.white);
        tabs.setBackgroundDrawable(getResources().getDrawable(R.drawable.tabbg));
        tabs.setTextColor(getResources().getColorStateList(R.color.tab_text_color));
        // Bind the tabs to the ViewPager
        tabs.setViewPager(mViewPager);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Both receivers are unregistered in onPause, so broadcasts are handled only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(mMessageReceiver, new IntentFilter("Fetch_Book_Content"));
        LocalBroadcastManager.getInstance(ctx).registerReceiver(reloadReceiver, new IntentFilter("Reload_Database"));
        // Lists already held by the shared ContentManager are reused; only a null result triggers
        // a fetch.
        if (ContentManager.getInstance(getActivity()).getStoryLists() != null)
        {
            Log.d("chinesestory", "!=null");
        } else
        {
            reloadStoryList();
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            // A missing "success" extra counts as failure and shows the dialog.
            boolean success = intent.getBooleanExtra("success", false);
            if (success)
            {
                reloadData();
            } else
            {
                Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle("Connection failed");
                builder.setMessage("Please check your internet state and try again later.");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    };

    @Override
    public void onPause()
    {
        super.onPause();
        // Drops this fragment's reference to any pending fetch listener; the listener's own
        // getActivity checks guard callbacks that arrive later.
        listener = null;
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(reloadReceiver);
    }

    private BroadcastReceiver reloadReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            reloadData();
        }
    };

    private void reloadStoryList()
    {
        listener = new DataFetchListener()
        {

            @Override
            public void onSuccess()
            {
                // A fragment replaced before the lists arrived has no pages left to fill.
                if (getActivity() == null)
                    return;
                progressBar.setVisibility(View.GONE);
                // A new adapter is set, rather than only notifying the old one, so the pager
                // creates fresh StoryListFragments whose onCreate now finds the lists and filters
                // them.
                mPagerAdapter = new PagerAdapter(getChildFragmentManager());
                mViewPager.setAdapter(mPagerAdapter);
                reloadData();
            }

            @Override
            public void onFailed(String reason)
            {
                if (getActivity() == null)
                    return;
                // Nothing retries here; a new fetch happens only on a later onResume that still
                // finds the lists null.
                progressBar.setVisibility(View.GONE);
                Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Connection failed");
                builder.setMessage("Please check your internet state and try again later.");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {

                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }

        };
        progressBar.setVisibility(View.VISIBLE);
        ContentManager.getInstance(getActivity()).fetchStoryLists(listener);

    }

    /**
     * Important: must implement getItemPosition() method, otherwise
     * notifyDataSetChanged() won't work.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter
    {
        public PagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object)
        {
            // Every page is treated as stale, so any data change rebuilds all pages.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int i)
        {
            // For example, category "Modern", page 2 and lang "Simplified" give
            // StoryListFragment.newInstance("Modern", titles[2], "Simplified").
            return StoryListFragment.newInstance(category, titles[i], lang);
        }

        @Override
        public int getCount()
        {
            // The page count is fixed at seven, so both title arrays need at least seven entries
            // for getItem and getPageTitle.
            return 7;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return titles[position];
        }

    }

    /**
     * Assigned in onCreateView; the adapter is replaced again when the story lists arrive.
     */
    ViewPager mViewPager;
    PagerAdapter mPagerAdapter;
}
