/*
 * Lists the articles that carry teacher notes and opens the note screen for a tapped one. onResume
 * fetches the note list and keeps each entry whose books_articles_id matches a stored Article,
 * filling the articles and mTeacherIds lists in step. The adapter draws its rows from articles. A
 * tap rebuilds the article's text from its stored Paragraph rows and strips tags. It then starts
 * TestActivity with the article, that text and the matching teacher id, marked as a teacher note.
 */
package com.cyrito.kindle;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrito.model.Article;
import com.cyrito.model.Paragraph;
import com.google.common.collect.Lists;
import com.pritebex.cocoasupport.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeacherNoteFragment extends BaseFragment {

	private ListView listView;
	private NoteArticleAdapter adapter;
	private ArrayList<Article> articles = new ArrayList<Article>();

	private boolean isTablet;
	private ArrayList<String> mTeacherIds = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_teacher_note, container, false);
		listView = (ListView) v.findViewById(R.id.articleListView);
		adapter = new NoteArticleAdapter(getActivity());
		listView.setAdapter(adapter);
		// The listener field is set when the fragment object is constructed, so it already exists
		// when the view is built here.
		listView.setOnItemClickListener(listviewOnItemClick);
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The dialog hangs off the host activity and is dismissed in both callbacks.
		final ProgressDialog dialog = ProgressDialog.show(getActivity(), "Loading...", "");
		ContentManager.getInstance(getActivity()).getNoteArticle(
				new ContentManager.JSONFetchListener() {
					@Override
					public void onSuccess(JSONObject jsonObject) {
						dialog.dismiss();
						JSONArray array = jsonObject.optJSONArray("data");
						// Both lists are replaced together, so they always stay the same length
						// and index by the same row position.
						articles = new ArrayList<Article>();
						mTeacherIds = new ArrayList<String>();
						for (int i=0; i<array.length(); i++) {
							JSONObject jsonArticle = array.optJSONObject(i);
							String id = jsonArticle.optString("books_articles_id");
							List<Article> a = Article.find(Article.class,
									"ARTICLEID=?", id);
							// Each listed article keeps the teacher_id of its own entry, at the
							// same position, so a tap passes the teacher who noted that article.
							if (a.size() > 0) {
								articles.add(a.get(0));
								mTeacherIds.add(jsonArticle.optString("teacher_id"));
							}
						}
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
			Article a = articles.get(position);
			List<Paragraph> paragraphs = Paragraph
					.find(Paragraph.class, "article=?", a.getId()+"");
			// The query's order is reversed, so the last paragraph returned comes first in the
			// text.
			paragraphs = Lists.reverse(paragraphs);
			String content = "";
			for (int j=0; j<paragraphs.size(); j++) {
				Paragraph p = paragraphs.get(j);
				// Each paragraph is followed by a blank line; for example, reversed paragraphs "A"
				// and "B" give "A\n\nB\n\n".
				content += p.contents;
				content += "\n\n";
			}
			Intent intent = new Intent(getActivity(), TestActivity.class);
            intent.putExtra("article_id", a.article_id+"");
            // The pattern removes everything from a '<' to the next '>', so "<b>Hi</b>" becomes
            // "Hi"; TestActivity searches this stripped text to place highlights.
            intent.putExtra("content", content.replaceAll("\\<[^>]*>",""));
            intent.putExtra("note_type", "1");
            intent.putExtra("article_title", a.title_ch);
            intent.putExtra("is_teacher_note", true);
            // The teacher id is taken by the same position as the article, which relies on the two
            // lists being filled together.
            intent.putExtra("teacher_id", mTeacherIds.get(position));
            startActivity(intent);
            // The new screen slides in from the bottom, and 0 gives the outgoing screen no exit
            // animation.
            getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
		}
	};

	/**
	 * Same row logic as the activity's adapter: rows are read by position from the outer articles
	 * field.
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
			if (convertView == null) {
				convertView = myInflater.inflate(R.layout.subtitle_list_item,
						null);
			}
			titleText = (TextView)convertView.findViewById(R.id.titleTextView);
			contentText = (TextView)convertView.findViewById(R.id.detailTextView);

			Article a = articles.get(position);
			titleText.setText(a.title_ch);
			contentText.setText(a.title_en);
			return convertView;
		}
	}
}
