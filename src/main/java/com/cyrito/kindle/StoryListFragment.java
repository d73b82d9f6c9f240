/*
 * Shows, as book covers on a shelf grid, the stories of one language whose two category fields
 * match this page, and turns a tap on a cover into a download, a price-detail screen or opening
 * the downloaded book. updateData filters the shared ContentManager story lists into stories,
 * which the adapter reads by position. Each cover's state is worked out at bind time from price,
 * purchase records, user type and the user's own books, and the click handler acts on that
 * captured state. While the fragment is resumed, a download-progress receiver finds the matching
 * on-screen cover and shows its percentage, or rebinds all covers and reports a failed download.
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
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView.LayoutParams;
import android.widget.BaseAdapter;

import com.cyrito.kindle.ContentManager.DataFetchListener;
import com.cyrito.kindle.ContentManager.DownloadItem;
import com.cyrito.kindle.CoverView.CoverState;
import com.cyrito.model.Book;
import com.example.android.trivialdrivesample.util.Inventory;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.pritebex.cocoasupport.BaseActivity;
import com.pritebex.cocoasupport.NavigationFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoryListFragment extends Fragment
{
    private static final String ARG_CATE1 = "cate1";
    private static final String ARG_CATE2 = "cate2";
    private static final String ARG_LANG = "lang";
    private String mCate1;
    private String mCate2;
    private String mLang;
    /**
     * Starts empty, so a fragment created before the story lists load shows no covers until it is
     * created again.
     */
    private ArrayList<Map<String, Object>> stories = new ArrayList<Map<String, Object>>();
    private ContentManager mManager;
    private BookshelfView mShelfView;
    private boolean isTablet;

    public static StoryListFragment newInstance(String cate1, String cate2, String lang)
    {
        StoryListFragment fragment = new StoryListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CATE1, cate1);
        args.putString(ARG_CATE2, cate2);
        args.putString(ARG_LANG, lang);
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mManager = ContentManager.getInstance(getActivity());
        if (getArguments() != null)
        {
            // " Stories" is appended to match the story records; for example, the argument
            // "Modern" is compared against a category_01 of "Modern Stories".
            mCate1 = getArguments().getString(ARG_CATE1) + " Stories";
            mCate2 = getArguments().getString(ARG_CATE2);
            mLang = getArguments().getString(ARG_LANG);
            // Filtering runs only once the lists exist; otherwise stories stays empty.
            if (mManager.getStoryLists() != null)
                updateData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {


        View view = inflater.inflate(R.layout.fragment_story_list, container, false);
        // Consulted when a priced cover is tapped, to choose between a modal fragment and a
        // separate activity.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        mShelfView = (BookshelfView) view.findViewById(R.id.bookshelfView);
        mShelfView.setAdapter(new StoryCoverAdapter(getActivity()));


        mManager = ContentManager.getInstance(getActivity());
        return view;
    }

    /**
     * Takes the list stored under the current language key and keeps each story whose category_01
     * equals mCate1 and whose category_02 equals mCate2. The language key must be present in the
     * map, and every story in that list must carry both fields as strings, since equals is called
     * on them.
     */
    public void updateData()
    {

        ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) mManager.getStoryLists().get(mLang);
        Predicate<Map<String, Object>> sameCategory = new Predicate<Map<String, Object>>()
        {
            @Override
            public boolean apply(Map<String, Object> story)
            {
                String cate01 = (String) story.get("category_01");
                String cate02 = (String) story.get("category_02");

                return cate01.equals(mCate1) && cate02.equals(mCate2);

            }
        };
        // Collections2.filter returns a live view of the source list; copying it into new lists
        // fixes the result, so later changes to the shared list do not alter the shelf.
        List<Map<String, Object>> filtered = Lists.newArrayList(Collections2.filter(list, sameCategory));

        stories = new ArrayList<Map<String, Object>>(filtered);
    }

    private class StoryCoverAdapter extends BaseAdapter
    {

        private Context mContext;


        public StoryCoverAdapter(Context c)
        {
            mContext = c;
        }


        public int getCount()
        {
            // One cover per filtered story.
            return stories.size();
        }


        public Object getItem(int position)
        {
            return null;
        }


        public long getItemId(int position)
        {
            return 0;
        }

        // get a View that displays the data at the specified position
        // in the data set.
        public View getView(int position, View convertView, ViewGroup parent)
        {
            CoverView cover;
            // Recycled views are reused as covers; only a new cover gets fresh layout params, and
            // the lines below then resize either kind.
            if (convertView == null)
            {
                cover = new CoverView(mContext);
                LayoutParams params = new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                cover.setLayoutParams(params);


            } else
            {
                cover = (CoverView) convertView;
            }
            LayoutParams params = (LayoutParams) cover.getLayoutParams();
            // Each cover takes half the shelf width and a quarter of its height; for example, a
            // 720 by 1200 shelf gives 360 by 300 covers with 30 pixels of bottom padding.
            params.width = mShelfView.getWidth() / 2;
            params.height = mShelfView.getHeight() / 4;
            cover.setLayoutParams(params);

            View coverContainer = cover.findViewById(R.id.coverViewContainer);
            coverContainer.setPadding(0, 0, 0, (int) (params.height * 0.1));

            final Map<String, Object> info = stories.get(position);


            JSONObject jsonBook = null;
            try
            {
                // The story map becomes a JSONObject so that the opt getters return defaults for
                // missing keys: "" from optString, 0 from optInt and NaN from optDouble.
                jsonBook = (JSONObject) JsonHelper.toJSON(info);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            final JSONObject book = jsonBook;


            //title
            cover.getDateView().setVisibility(View.GONE);
            cover.getChineseTitleView().setText(book.optString("chinese_names"));
            cover.getEngTextView().setText(book.optString("english_names"));
            cover.getEngTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.story_small_font_size));
            cover.getEngTextView().setEllipsize(TextUtils.TruncateAt.END);
            cover.getEngTextView().setMaxLines(2);
            //cover
            UrlImageViewHelper.setUrlDrawable(cover.getCoverImageView(), book.optString("image_file"));
            //price
            cover.setStateAndPrice(CoverState.CoverStateLoading, "");
            // Each later setStateAndPrice call overrides the earlier one, so the last matching
            // rule decides the cover; builds whose package name contains "googleplay" read
            // ownership from the billing inventory, and the others read it from the current user's
            // shared preferences keyed by app_id.
            if (mContext.getPackageName().contains("googleplay"))
            {
                // A missing unit_price yields NaN, which never equals zero, so such a story is not
                // treated as free.
                if (book.optDouble("unit_price") == 0)
                    cover.setStateAndPrice(CoverState.CoverStateFree, "");
                else if (ContentManager.getInstance(mContext).getInventory() != null)
                {
                    Inventory inv = ContentManager.getInstance(mContext).getInventory();
                    if (inv.getPurchase(book.optString("app_id")) != null)
                        cover.setStateAndPrice(CoverState.CoverStateDownload, "");
                    else
                    {//Not purchased yet
                        inv.hasDetails(book.optString("app_id"));
                        if (inv.getSkuDetails(book.optString("app_id")) != null)
                        {//price fetched
                            // The price state appears only once SKU details for the app_id are
                            // known; without them the cover stays in the loading state unless a
                            // later rule applies.
                            cover.setStateAndPrice(CoverState.CoverStatePrice, "Detail");
                        }
                        // A purchase that ContentManager has recorded by story id overrides the
                        // price state.
                        if (ContentManager.getInstance(mContext).isStoryPurchased(book.optString("id")))
                        {
                            cover.setStateAndPrice(CoverState.CoverStateDownload, "");

                        }

                    }

                }
            } else
            {

                if (book.optDouble("unit_price") == 0)
                    cover.setStateAndPrice(CoverState.CoverStateFree, "");
                else if (ContentManager.getInstance(mContext).getSharedPreferencesForCurrentUser().getBoolean(book.optString("app_id"), false))
                    cover.setStateAndPrice(CoverState.CoverStateDownload, "");
                else
                {//Not purchased yet
                    if (ContentManager.getInstance(mContext).getPurchaseItems() != null)
                        if (ContentManager.getInstance(mContext).getPurchaseItems().get(book.optString("app_id")) != null)
                        {//price fetched
                            cover.setStateAndPrice(CoverState.CoverStatePrice, "Detail");
                        }
                    if (ContentManager.getInstance(mContext).isStoryPurchased(book.optString("id")))
                    {
                        cover.setStateAndPrice(CoverState.CoverStateDownload, "");

                    }

                }
            }
            // For any user whose type is not 1, every cover shows as downloadable, whatever its
            // price or purchase record.
            if (ContentManager.getInstance(mContext).getUser().type != 1)
            {
                cover.setStateAndPrice(CoverState.CoverStateDownload, "");
            }

            //if Exist
            Predicate<Book> isExist = new Predicate<Book>()
            {
                @Override
                public boolean apply(Book b)
                {
                    return (b.book_id == book.optInt("id") && b.isStory);
                }
            };
            // A book in the user's own books that matches by id and is marked as a story overrides
            // every earlier state: book_state 0 or 1 shows it as downloading, and any other value
            // as readable.
            final List<Book> filtered = Lists.newArrayList(Collections2.filter(ContentManager.getInstance(mContext).getMyBooks(), isExist));
            if (filtered.size() > 0)
            {
                Book b = filtered.get(0);
                if (b.book_state == 0 || b.book_state == 1)
                    cover.setStateAndPrice(CoverState.CoverStateDownloading, "");
                else
                    cover.setStateAndPrice(CoverState.CoverStateRead, "");
            }


            // The state is read once and captured by the click listener, so a tap acts on the
            // state from the last bind, not on the progress text the receiver sets later.
            final CoverView.CoverState state = cover.getCoverState();
            cover.getButton().setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View button)
                {
                    switch (state)
                    {
                        case CoverStateFree:
                        case CoverStateDownload:
                            // Free and downloadable covers both start the download directly.
                            ContentManager.getInstance(mContext).downloadBook(book, getActivity());
                            break;
                        case CoverStatePrice:
                            // Priced covers first fetch the story's details; only on success is
                            // the info screen shown, as a modal fragment on tablets or as a new
                            // activity otherwise.
                            ContentManager.getInstance(mContext).fetchStoryInfo(mContext, book.optInt("id"), new DataFetchListener()
                            {
                                @Override
                                public void onSuccess()
                                {
                                    if (isTablet)
                                    {
                                        BookInfoFragment newFragment = new BookInfoFragment();


                                        NavigationFragment navFragment = NavigationFragment.newInstance(newFragment);
                                        ((BaseActivity) mContext).presentModalFragment(navFragment);
                                    } else
                                    {
                                        Intent intent = new Intent(getActivity(), BookInfoActivity.class);
                                        startActivity(intent);
                                    }

                                }

                                @Override
                                public void onFailed(String reason)
                                {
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

                            });
                            break;
                        case CoverStateRead:
                            if (filtered.size() > 0)
                            {
                                User user = ContentManager.getInstance(mContext).getUser();
                                // A user whose type is not 1 and whose expired flag is set sees
                                // the expired message; everyone else opens the book.
                                if (user.type != 1 && user.expired == true)
                                {
                                    new AlertDialog.Builder(mContext)
                                            .setMessage(R.string.account_expired)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                } else
                                {
                                    Book b = filtered.get(0);
                                    Intent intent = new Intent(mContext, ArticleListActivity.class);
                                    // The article list receives the shelf book's id under
                                    // "selectedBookId".
                                    intent.putExtra("selectedBookId", b.getId());
                                    startActivity(intent);
                                }
                            }
                            break;
                        default:
                            break;

                    }

                }
            });
            return cover;
        }
    }

    /**
     * Finds the cover for a book from its story index less the first position the shelf shows,
     * as the shelf keeps only the covers shown. Returns null when no story has that id or its
     * cover is not shown.
     */
    private CoverView coverViewForBookId(int bookId)
    {
        for (int i = 0; i < stories.size(); i++)
        {
            Map<String, Object> story = stories.get(i);
            JSONObject jsonBook = null;
            try
            {
                jsonBook = (JSONObject) JsonHelper.toJSON(story);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            if (jsonBook != null)
                if (jsonBook.optString("id").equals("" + bookId))
                {
                    // For example, story index 9 with first visible position 6 maps to child 3.
                    return (CoverView) mShelfView.getChildAt(i - mShelfView.getFirstVisiblePosition());
                }

        }
        return null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The action string must match the one the download code broadcasts exactly.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Downlod_Progress_Updated"));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int bookId = intent.getIntExtra("bookId", -1);
            boolean success = intent.getBooleanExtra("success", false);
            // Covers that are not on screen are skipped; their state is recomputed when they are
            // next bound.
            CoverView cv = coverViewForBookId(bookId);

            if (cv != null)
            {
                if (success)
                {
                    // On success the percentage comes from this book's download queue entry; for
                    // example, progress 42 shows "42%".
                    DownloadItem item = ContentManager.getInstance(getActivity()).getDownloadQueue().get(bookId);
                    String p = item.getProgress() + "%";
                    cv.setStateAndPrice(CoverState.CoverStateDownloading, p);

                } else
                {
                    ((StoryCoverAdapter) mShelfView.getAdapter()).notifyDataSetChanged();
                    // On failure, all covers are rebound first so their states are recomputed, and
                    // the message tells the user to tap the cover to resume.
                    Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Connection failed");
                    builder.setMessage("Please check your internet state and tap the book cover to resume the download.");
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

        }
    };


}
