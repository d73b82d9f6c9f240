/*
 * Lists the articles that carry notes, fetched each time the activity resumes, matching each
 * returned entry to a locally stored Article by its id. onCreate picks a theme and, on tablets,
 * sizes the window to part of the screen. onResume shows a progress dialog, requests the note
 * list, rebuilds the articles list and notifies the adapter. The adapter reads that same shared
 * list for its row count and row contents. Entries with no matching stored Article are skipped.
 */
package com.cyrito.kindle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrito.model.Article;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeacherNoteActivity extends Activity {

	private ListView listView;
	private NoteArticleAdapter adapter;
	private ArrayList<Article> articles = new ArrayList<Article>();

	private Context mContext = this;
	private boolean isTablet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The tablet flag is read first because it decides both the theme and the window size, and
		// the window feature request and theme have to be set before setContentView.
		isTablet = getResources().getBoolean(R.bool.isTablet);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(!isTablet) {
			this.setTheme(android.R.style.Theme);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacher_note);
		listView = (ListView) findViewById(R.id.articleListView);
		adapter = new NoteArticleAdapter(this);
		listView.setAdapter(adapter);
		if(isTablet) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	        // Casts truncate; for example, a 1280x800 display gives height (int)(800*0.7)=560 and
	        // width (int)(1280*0.85)=1088.
	        int height = (int)(displayMetrics.heightPixels * 0.7);
	        int width = (int)(displayMetrics.widthPixels * 0.85);
	        WindowManager.LayoutParams p = getWindow().getAttributes();
	        p.height = height;
	        p.width = width;
	        getWindow().setAttributes(p);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.teacher_note, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The dialog is shown on every resume and dismissed in both callbacks, so a failed fetch
		// also clears it.
		final ProgressDialog dialog = ProgressDialog.show(this, "Loading...", "");
		ContentManager.getInstance(this).getNoteArticle(
				new ContentManager.JSONFetchListener() {
					@Override
					public void onSuccess(JSONObject jsonObject) {
						dialog.dismiss();
						// Each entry of the response's "data" array names one noted article
						// through its books_articles_id.
						JSONArray array = jsonObject.optJSONArray("data");
						// A fresh list replaces the old one so repeated resumes do not append
						// duplicates; the adapter reads this field directly, so it sees the new
						// list once notified.
						articles = new ArrayList<Article>();
						List<Article> myArticles = (List<Article>) Article.findAll(Article.class);
						myArticles = Lists.reverse(myArticles);
						for (int i=0; i<array.length(); i++) {
							JSONObject jsonArticle = array.optJSONObject(i);
							String id = jsonArticle.optString("books_articles_id");
							// Only the first stored Article whose ARTICLEID column equals the
							// entry's id is kept; entries with no local match are dropped, so list
							// positions need not line up with positions in the array.
							List<Article> a = Article.find(Article.class,
									"ARTICLEID=?", id);
							if (a.size() > 0) {
								articles.add(a.get(0));
							}
						}
						// Must follow the rebuild so getCount and getView read the new list.
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onFailed(String message) {
						dialog.dismiss();
					}
				});
	}

	private AdapterView.OnItemClickListener listviewOnItemClick = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		}
	};

	/**
	 * Rows come straight from the outer articles field by position, so getCount tracks whatever
	 * list that field holds at the moment.
	 */
	private class NoteArticleAdapter extends BaseAdapter {

		private LayoutInflater myInflater;

		public NoteArticleAdapter(Context c) {
			myInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return articles.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView titleText, contentText;
			// A recycled row is refilled rather than inflated again, so every view it holds must
			// be set below.
			if (convertView == null) {
				convertView = myInflater.inflate(R.layout.subtitle_list_item,
						null);
			}
			titleText = (TextView)convertView.findViewById(R.id.titleTextView);
			contentText = (TextView)convertView.findViewById(R.id.detailTextView);

			Article a = articles.get(position);
			// The first line shows title_ch and the detail line shows title_en.
			titleText.setText(a.title_ch);
			contentText.setText(a.title_en);
			return convertView;
		}
	}
}
