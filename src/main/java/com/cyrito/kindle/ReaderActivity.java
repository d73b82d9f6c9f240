/*
 * Pages through articles in a ViewPager, one ReaderContentFragment per page, with a segmented
 * language control applied to the page shown. Articles come either from a single article id or,
 * when a book_id is given, from all articles of that book in reversed query order, starting at the
 * intent's index. pageRef maps keys to live fragments: PagerAdapter adds them in getItem and drops
 * them in destroyItem, and the page-change and language handlers, changeFontSize and togglePlayer
 * find fragments through it. How many pages exist and which article each shows depend on the grade
 * from ContentManager and the flag set by usePictureBook.
 */
package com.cyrito.kindle;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioGroup;

import com.cyrito.model.Article;
import com.cyrito.model.Book;
import com.cyrito.model.Paragraph;
import com.google.common.collect.Lists;
import com.pritebex.cocoasupport.BaseActivity;

import java.util.HashMap;
import java.util.List;

public class ReaderActivity extends BaseActivity
{
  ViewPager mViewPager;
  PagerAdapter mPagerAdapter;
  List<Article> mArticles;
  private BaseActivity mContext = this;
  private Book mBook;
  private int articleIndex;
  private boolean isPictureBook = false;
  private WebView mWebView;
  private SegmentedRadioGroup mRadioGroup;
  private boolean isTablet;

  private HashMap<Integer, ReaderContentFragment> pageRef = new HashMap<Integer, ReaderContentFragment>();
  private int currentSelectPage = 0;
  // The last language button the user was allowed to pick; a locked pick falls back to it.
  private int allowedLangId;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_reader);
    isTablet = getResources().getBoolean(R.bool.isTablet);
    Intent intent = getIntent();
    long bookId = intent.getLongExtra("book_id", -1);
    // A book_id of -1 means single-article mode, matched on the ARTICLEID column.
    if (bookId == -1)
    {
      long articleId = intent.getLongExtra("article_id", 0);
      articleIndex = 0;
      mArticles = Article.find(Article.class, "ARTICLEID=?", articleId + "");
    }
    else
    {
      articleIndex = intent.getIntExtra("index", 0);
      mBook = Book.findById(Book.class, bookId);
      mArticles = Article.find(Article.class, "book=?", bookId + "");
      // The book's articles are used in reverse of the query's order, so index and position count
      // from the reversed list.
      mArticles = Lists.reverse(mArticles);
    }

    mViewPager = (ViewPager) findViewById(R.id.pager);
    mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
    mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      @Override
      public void onPageSelected(int position)
      {

        Log.d("tag", "current = " + currentSelectPage + "position = " + position);
        // When the page changes, the player on the page being left is hidden and the new page is
        // given the language currently checked; either fragment may be absent from pageRef, hence
        // the null checks.
        if (position != currentSelectPage)
        {
          ReaderContentFragment articleReaderFragment = mPagerAdapter.getFragment(currentSelectPage);
          if (articleReaderFragment != null)
          {
            if (articleReaderFragment.playerIsShown)
              articleReaderFragment.togglePlayer(null);
          }
          currentSelectPage = position;
          articleReaderFragment = mPagerAdapter.getFragment(currentSelectPage);
          if (articleReaderFragment != null)
            articleReaderFragment.changLang(mRadioGroup.getCheckedRadioButtonId());
        }
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
      {

      }

      @Override
      public void onPageScrollStateChanged(int state)
      {
      }
    });

    mRadioGroup = (SegmentedRadioGroup) findViewById(R.id.segmentedControl);
    // Starts as the button checked in the layout.
    allowedLangId = mRadioGroup.getCheckedRadioButtonId();
    mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(RadioGroup group,
                                   int checkedId)
      {
        Log.d("tag", "id=" + checkedId);
        User user = ContentManager.getInstance(ReaderActivity.this).getUser();
        // && binds tighter than ||. Users of type 1 or AT may pick anything. Everyone else is
        // locked out of the English button when the english setting is 0, and out of the pinyin
        // button when pinyin is 0. Other buttons are always allowed.
        if ((user.type == 1 || user.isAT()) ||
                !(checkedId == R.id.englishBtn && user.viewSetting.optInt("english") == 0) &&
                        !(checkedId == R.id.pinyinBtn && user.viewSetting.optInt("pinyin") == 0))
        {
          allowedLangId = checkedId;
          mPagerAdapter.getFragment(mViewPager.getCurrentItem()).changLang(checkedId);
        }
        else
        {
          // The locked button is unchecked again, without calling this listener, so pages built or
          // selected later read the language that is still shown.
          group.setOnCheckedChangeListener(null);
          group.check(allowedLangId);
          group.setOnCheckedChangeListener(this);
          AlertDialog.Builder builder = new AlertDialog.Builder(ReaderActivity.this);
          builder.setMessage("This function is locked!");
          builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
          {

            @Override
            public void onClick(DialogInterface dialog, int id)
            {
              dialog.dismiss();
            }
          });
          AlertDialog dialog = builder.create();
          dialog.show();
        }
      }
    });
  }

  public SegmentedRadioGroup getRadioGroup()
  {
    return mRadioGroup;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Reattaching the adapter moves the pager to page 0, so the page shown is read first: the
    // article index on the first resume, afterwards the page the user left in either mode.
    int page = mViewPager.getAdapter() == null ? articleIndex : mViewPager.getCurrentItem();
    mViewPager.setAdapter(mPagerAdapter);
    mPagerAdapter.notifyDataSetChanged();
    mViewPager.setCurrentItem(page);
  }

  @Override
  public void onBackPressed()
  {
    finish();
    // Back closes the reader with a slide to the right.
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
  }

  public void changeFontSize(View v)
  {
    mPagerAdapter.getFragment(mViewPager.getCurrentItem()).changeFontSize(v);
  }

  public void togglePlayer(View v)
  {
    mPagerAdapter.getFragment(mViewPager.getCurrentItem()).togglePlayer(v);
  }

  public class PagerAdapter extends FragmentStatePagerAdapter
  {

    public PagerAdapter(FragmentManager fm)
    {
      super(fm);
    }

    /**
     * Returns null when no live fragment is stored under that key.
     */
    public ReaderContentFragment getFragment(int key)
    {
      Log.d("tag", pageRef.toString());
      return pageRef.get(key);
    }

    @Override
    public int getItemPosition(Object object)
    {
      // POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all pages, so changes
      // to the picture-book flag or grade take effect.
      return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
      super.destroyItem(container, position, object);
      // Keeps pageRef limited to fragments still attached to the pager.
      pageRef.remove(position);
    }

    @Override
    public Fragment getItem(int position)
    {
      Fragment fragment;
      // In picture-book mode every position is a page of the same article at articleIndex, keyed
      // by position; otherwise grade 4 always shows articleIndex under key 0, e.g. articleIndex 3
      // gives one page of mArticles[3] stored at 0, and other grades show the article at the
      // page's position.
      if (isPictureBook)
      {
        Article article = mArticles.get(articleIndex);
        fragment = ReaderContentFragment.newInstance(position, article.getId(), true);
        pageRef.put(position, (ReaderContentFragment) fragment);
      }
      else
      {
        int index = ContentManager.getInstance(ReaderActivity.this).getGrade() == 4 ? articleIndex : position;
        Article article = mArticles.get(index);
        fragment = ReaderContentFragment.newInstance(index, article.getId(), false);
        pageRef.put(ContentManager.getInstance(ReaderActivity.this).getGrade() == 4 ? 0 : index, (ReaderContentFragment) fragment);
      }
      return fragment;
    }

    @Override
    public int getCount()
    {
      // Grade 4 gives one page, or in picture-book mode one per Paragraph row of the article at
      // articleIndex; other grades give one page per article.
      int count = 1;
      if (ContentManager.getInstance(ReaderActivity.this).getGrade() == 4)
      {
        if (isPictureBook)
        {
          List<Paragraph> paragraphs = Paragraph.find(Paragraph.class, "article=?", mArticles.get(articleIndex).getId() + "");
          count = paragraphs.size();
        }
        else
          count = 1;
      }
      else
        count = mArticles.size();
      return count;
    }

  }

  public void usePictureBook(boolean use)
  {
    isPictureBook = use;
    // Rebuilds every page through POSITION_NONE so the new mode is used.
    mPagerAdapter.notifyDataSetChanged();
  }
}
