/*
 * Shows a list of word entries as an expandable list, one group per entry, whose only child is a
 * WebView that renders the entry through a bundled HTML page. Entries come from the fragment
 * arguments as strings whose first "||" token is the title. With notation on, each entry is
 * checked once against the user's saved words when the view is built, and the result marks the row
 * and is passed to the page. A group click reports the entry and its saved state to a registered
 * callback, and onResume clicks the first row so the callback gets it at once. With notation off,
 * a long press offers to delete the entry from the user's bank and from the list.
 */
package com.cyrito.kindle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.pritebex.cocoasupport.BaseActivity;
import com.pritebex.cocoasupport.BaseFragment;

import java.util.ArrayList;

import net.shikii.widgets.SAutoBgButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WordBankFragment extends BaseFragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    public static final String WORD_DATA = "wordData";
    public static final String SHOW_NOTATION = "showNotation";

    /**
     * Entries in "||"-separated form; group positions index straight into this list.
     */
    private ArrayList<String> wordList;
    /**
     * Saved flags kept in step with wordList by index; it is built only when showNotation is true,
     * so each read is guarded by that flag.
     */
    private ArrayList<Boolean> existedArray;
    private ExpandableListView listView;
    /**
     * True marks which entries are already saved; false treats the list as the user's own bank,
     * where every entry counts as saved and rows can be deleted.
     */
    private boolean showNotation;
    private WordbankFragmentCallback mCallback;
    private SAutoBgButton mBtn;
    private int currentSelectIndex;

    public static WordBankFragment newInstance(ArrayList<String> words, boolean showNotation) {
        WordBankFragment fragment = new WordBankFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(WORD_DATA, words);
        args.putBoolean(SHOW_NOTATION, showNotation);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must be set before the list is shown for group clicks and the first-row click in onResume to
     * report anything; while it is null, both do nothing.
     */
    public void setWordbankCallback(WordbankFragmentCallback cb) {
        mCallback = cb;
    }

    public WordBankFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            wordList = getArguments().getStringArrayList(WORD_DATA);
            showNotation = getArguments().getBoolean(SHOW_NOTATION);
        }
        setTitle("Vocabulary");
        SAutoBgButton mBtn = new SAutoBgButton(getActivity());
        mBtn.setBackgroundResource(R.drawable.btn_cancel);
        mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).dismissModalFragment();
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_workbank, container, false);
        listView = (ExpandableListView) view.findViewById(R.id.listView);
        // The adapter reads wordList and existedArray from the fragment at draw time, and
        // existedArray is filled below, before this view is returned.
        listView.setAdapter(new WordListAdapter(getActivity()));
        // Only the user's own bank list offers the delete menu.
        if (!showNotation) {
            registerForContextMenu(listView);
        }
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // The caller gets the word and whether it is in the bank, as the list knows it.
                if (mCallback != null) {
                    mCallback.onItemSelected(wordList.get(groupPosition), !showNotation || existedArray.get(groupPosition));
                }
                // Returning false lets the list still expand or collapse the group after the
                // callback runs.
                return false;
            }
        });
        if (showNotation) {
            // Each lookup scans the user's whole saved-word array, so n entries against m saved
            // words cost n×m comparisons, once per view creation.
            existedArray = new ArrayList<Boolean>(wordList.size());
            for (int i = 0; i < wordList.size(); ++i) {
                String w = wordList.get(i);
                existedArray.add(wordExistedInWordBank(w));
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clicks the first row in code, which runs the group click listener for group 0 and so
        // hands the first entry to the callback without a tap.
        if (wordList.size() > 0 && mCallback != null) {
            listView.performItemClick(listView.getAdapter().getView(0, null, null), 0, 0);
            listView.setSelection(0);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The title is the first "||" token, e.g. "你好||nǐ hǎo||hello" gives "你好". An entry with no
        // "||" is used whole.
        // An ExpandableListView gives its own menu info; the row is the group it packs.
        final int position = ExpandableListView.getPackedPositionGroup(((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition);
        String w = wordList.get(position);
        Iterable<String> tokens = Splitter.on("||").split(w);
        String[] array = Iterables.toArray(tokens, String.class);
        String title = array[0];
        menu.setHeaderTitle(title);
        // A single "Delete" item with id 0; the loop below attaches the listener to every item in
        // the menu.
        menu.add(0, 0, 0, "Delete");
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // position was captured when the menu opened, so this reads the entry that was
                // long-pressed.
                String wString = wordList.get(position);
                // Sends only the first saved word whose "contents" equals the entry text exactly
                // to SyncBot, then stops.
                JSONArray wArray = ContentManager.getInstance(getActivity()).getUser().words;
                for (int i = 0; i < wArray.length(); i++) {
                    JSONObject w = null;
                    try {
                        w = wArray.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (w.optString("contents").equals(wString)) {
                        SyncBot.deleteWord(getActivity(), w);
                        break;
                    }
                }

                // The entry is dropped from the list whether or not a saved match was found.
                wordList.remove(position);
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                return true;
            }
        };
        for (int i = 0, n = menu.size(); i < n; ++i) {
            menu.getItem(i).setOnMenuItemClickListener(listener);
        }
    }

    /**
     * Exact comparison of each saved word's "contents" with the whole entry, so "你好||nǐ
     * hǎo||hello" matches only a saved word whose contents is that full string, not just "你好".
     */
    private boolean wordExistedInWordBank(String word) {
        JSONArray words = ContentManager.getInstance(getActivity()).getUser().words;
        for (int i = 0; i < words.length(); i++) {
            if (words.optJSONObject(i).optString("contents").equals(word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each group is one entry with exactly one child, a WebView of that entry, and at most one
     * group is kept expanded.
     */
    private class WordListAdapter extends BaseExpandableListAdapter {
        private int lastExpandedGroupPosition;
        private Context mContext;

        public WordListAdapter(Context ctx) {
            mContext = ctx;
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            // Collapses the group expanded before so only one stays open; the field starts at 0,
            // so the first expansion of, say, group 3 collapses group 0, which has no effect if it
            // is closed.
            if (groupPosition != this.lastExpandedGroupPosition) {
                listView.collapseGroup(this.lastExpandedGroupPosition);
            }
            super.onGroupExpanded(groupPosition);
            this.lastExpandedGroupPosition = groupPosition;
        }

        @Override
        public Object getChild(int groupPosition, int childPosititon) {
            // The child's data is the entry itself, the same object the group returns.
            return wordList.get(groupPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            final String data = wordList.get(groupPosition);
            // Defaults to saved when notation is off, since the list is then the user's bank.
            boolean existed = true;
            if (showNotation) {
                existed = existedArray.get(groupPosition);
            }
            User user = ContentManager.getInstance(getActivity()).getUser();
            if (user.type != 1 && user.model.equals("1")) {
                // model accounts always get the word shown as already saved
                existed = true;
            }
            // Kept as the text "true" or "false" because it is pasted into the JavaScript call as
            // a literal.
            final String mExisted = existed ? "true" : "false";
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Only the WebView from the word layout is kept as the row, so it needs
                // AbsListView layout params of its own.
                convertView = infalInflater.inflate(R.layout.fragment_word, null).findViewById(R.id.webView);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
                convertView.setLayoutParams(params);
            }
            final WebView mWebView = (WebView) convertView;
            // Clients are set again on every bind, so a reused WebView's callbacks see this row's
            // data and flag rather than the earlier row's.
            mWebView.getSettings().setJavaScriptEnabled(true);
            // Hidden until the page has its data, so a reused row does not show its earlier entry
            // while loading.
            mWebView.setVisibility(View.INVISIBLE);
            mWebView.setWebChromeClient(new WebChromeClient() {
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    Log.d("chinesestory", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
                    return true;
                }
            });
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // escape the word so it stays inside the JavaScript string literal
                    String escaped = String.valueOf(data).replace("\\", "\\\\").replace("'", "\\'");
                    // Once the page has loaded, hands it the entry and flag; an entry "it's" that
                    // is saved becomes addData('it\'s',true).
                    mWebView.loadUrl("javascript:addData('" + escaped + "'," + mExisted + ")");
                    mWebView.setBackgroundColor(Color.TRANSPARENT);
                    mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    mWebView.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.indexOf("addtowordbank://") != -1) {
                        if (ContentManager.getInstance(mContext).userSignedIn()) {
                            SyncBot.saveWord(mContext, data);
                        } else {
                            ContentManager.presentLoginViewController((BaseActivity) mContext);
                            // Not signed in: opens the login screen and runs $('img').show() in
                            // the page.
                            mWebView.loadUrl("javascript:$('img').show();");
                        }
                        return true;
                    }
                    return false;
                }
            });
            // A null entry leaves the row hidden and the page is not loaded.
            if (data == null) {
                mWebView.setVisibility(View.INVISIBLE);
            } else {
                mWebView.loadUrl("file:///android_asset/vocabulary.html");
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Each group has exactly one child, the WebView.
            return 1;
        }

        @Override
        public int getGroupCount() {
            return wordList.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return wordList.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // IDs are just positions, matching hasStableIds returning false, since deleting an
            // entry shifts every later position.
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String w = wordList.get(groupPosition);
            Iterable<String> tokens = Splitter.on("||").split(w);
            String[] array = Iterables.toArray(tokens, String.class);
            String title = array[0];
            if (convertView == null) {
                LayoutInflater layoutInflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflator.inflate(R.layout.vocabulary_list_item, parent, false);
            }
            TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
            ImageView addImageView = (ImageView) convertView.findViewById(R.id.addImageView);
            // The icon shows only when notation is on and the entry is saved; a reused row is
            // hidden in the else branch so it does not keep an earlier row's icon.
            if (showNotation && existedArray.get(groupPosition)) {
                addImageView.setVisibility(View.VISIBLE);
            } else {
                addImageView.setVisibility(View.INVISIBLE);
            }
            titleTextView.setText(title);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    public interface WordbankFragmentCallback {
        public void onItemSelected(String wordInfo, boolean existed);
    }
}
