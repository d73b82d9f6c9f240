package com.cyrito.kindle;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyrito.model.Article;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class QuizActivity extends Activity
{

  private WebView mWebView;
  private Article mArticle;
  private Context mContext = this;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_quiz);
    // Falls back to -1 when the intent carries no article_id.
    Long articleId = getIntent().getLongExtra("article_id", -1);
    mArticle = Article.findById(Article.class, articleId);
    mWebView = (WebView) findViewById(R.id.quizWebView);
    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.setWebChromeClient(new WebChromeClient()
    {
      public boolean onConsoleMessage(ConsoleMessage cm)
      {
        // Sends the page's console output to logcat with its line and source.
        Log.d("chinesestory", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
        return true;
      }
    });
    mWebView.setWebViewClient(new WebViewClient()
    {

      public void onPageFinished(WebView view, String url)
      {
        super.onPageFinished(view, url);
        // The quiz field is pasted into the javascript: URL as the argument, so it must be text
        // the page can evaluate as a JavaScript expression.
        mWebView.loadUrl("javascript:addQuiz(" + mArticle.quiz + ")");
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        mWebView.setVisibility(View.VISIBLE);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        // Returning true stops the WebView from loading these marker URLs itself; only the final
        // else returns false.
        if (url.indexOf("again://") != -1)
          mWebView.reload();
        else if (url.indexOf("back://") != -1)
          cancel(null);
        else if (url.indexOf("score://") != -1)
        {
          User u = ContentManager.getInstance(mContext).getUser();
          // The score is saved only for users of type 1 or whose model is not "1".
          if (u.type == 1 || !u.model.equals("1"))
          {
            try
            {
              url = URLDecoder.decode(url, "utf-8");
            }
            catch (UnsupportedEncodingException e)
            {
              e.printStackTrace();
            }
            String[] array = url.split("score://");
            int score = Integer.parseInt(array[1]);
            SyncBot.saveScore(mContext, score, mArticle.article_id);
          }
        }
        else
          return false;
        return true;
      }
    });
    mWebView.loadUrl("file:///android_asset/quiz.html");
  }

  public void cancel(View v)
  {
    finish();
    // No enter animation; this activity slides out to the bottom.
    overridePendingTransition(0, R.anim.slide_out_bottom);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.quiz, menu);
    return true;
  }

  @Override
  public void onBackPressed()
  {
    finish();
    overridePendingTransition(0, R.anim.slide_out_bottom);
  }

}
