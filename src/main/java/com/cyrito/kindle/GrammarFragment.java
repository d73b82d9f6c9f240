/*
 * Loads one Article by the id stored in its arguments when the fragment is created, then fills the
 * layout's two text views and its image view from that article's grammar fields each time the view
 * is built.
 */
package com.cyrito.kindle;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrito.model.Article;
import com.pritebex.cocoasupport.BaseFragment;

/**
 * Shows an article's grammar note, its example sentence and its grammar picture.
 */
public class GrammarFragment extends BaseFragment {

	private static final String ARTICLE_ID = "articleId";
	private Article mArticle;

	/**
	 * The id goes in the arguments bundle rather than a field, so it survives the framework
	 * recreating the fragment.
	 */
	public static GrammarFragment newInstance(long articleId) {
		GrammarFragment fragment = new GrammarFragment();
		Bundle args = new Bundle();
		args.putLong(ARTICLE_ID, articleId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The article is read once here, so every later onCreateView, such as after returning from
		// a pushed screen, reuses the same object.
		mArticle = Article.findById(Article.class, getArguments().getLong(ARTICLE_ID));
		setTitle("Grammar");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_grammar, container, false);
		TextView grammarView = (TextView) view.findViewById(R.id.textView1);
		TextView sentenceView = (TextView) view.findViewById(R.id.textView2);
		ImageView picView = (ImageView) view.findViewById(R.id.imageView1);
		grammarView.setText(mArticle.grammar);
		sentenceView.setText(mArticle.grammar_sentence);
		// The picture is a downloaded file named by grammar_pic; an article without one hides it.
		if (mArticle.grammar_pic != null && mArticle.grammar_pic.length() > 0) {
			// Decodes the file at full size from ContentManager.IMAGE_DIR; for a grammar_pic of
			// "a.png" the path is IMAGE_DIR + "/a.png".
			picView.setImageBitmap(BitmapFactory.decodeFile(ContentManager.IMAGE_DIR + "/" + mArticle.grammar_pic));
		} else {
			// GONE rather than INVISIBLE, so the missing picture takes no space in the layout.
			picView.setVisibility(View.GONE);
		}
		return view;
	}
}
