package com.cyrito.kindle;

import android.content.Intent;
import android.os.Bundle;

import com.cyrito.model.Article;
import com.google.common.collect.Lists;
import com.pritebex.cocoasupport.BaseActivity;
import com.pritebex.cocoasupport.NavigationFragment;

import java.util.List;

/**
 * Lists the articles of the Book row given by the "selectedBookId" extra and opens the chosen one
 * in the reader. The layout's articleListContainer also receives the whole-book player.
 */
public class ArticleListActivity extends BaseActivity implements ArticleListFragment.OnArticleSelectedListener {

	private NavigationFragment navFragment;
	private long mBookId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article_list);

		mBookId = getIntent().getLongExtra("selectedBookId", -1);
		ArticleListFragment articleListFragment = ArticleListFragment.newInstance(mBookId);
		articleListFragment.setOnArticleSelectedListener(this);
		navFragment = NavigationFragment.newInstance(articleListFragment);
		getSupportFragmentManager().beginTransaction()
			.add(R.id.articleListContainer, navFragment)
			.commit();
	}

	/**
	 * The reader pages through the book's articles in the same reversed order as the list, so the
	 * article's place there is its "index".
	 */
	@Override
	public void onArticleSelected(long id) {
		List<Article> articles = Lists.reverse(Article.find(Article.class, "book=?", mBookId + ""));
		int index = 0;
		for (int i = 0; i < articles.size(); i++) {
			if (articles.get(i).getId() == id) {
				index = i;
			}
		}
		Intent intent = new Intent(this, ReaderActivity.class);
		intent.putExtra("book_id", mBookId);
		intent.putExtra("index", index);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void onBackPressed() {
		if (navFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
			navFragment.getChildFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}
}
