/*
 * Shows one article, or a single picture-book page of it, in a WebView built from a bundled HTML
 * page and filled in by JavaScript calls. The article id, paragraph position and picture-book flag
 * arrive as arguments; the article is loaded in onCreate, and the paragraphs are loaded once the
 * page finishes or when the player first needs them. Links clicked in the page use custom schemes
 * that shouldOverrideUrlLoading routes to word definitions, the word bank, grammar, quiz, notes or
 * the browser. An audio player child fragment is added and removed on request, and is torn down
 * when the reading mode changes.
 */
package com.cyrito.kindle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyrito.model.Article;
import com.cyrito.model.Paragraph;
import com.cyrito.model.Word;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.pritebex.cocoasupport.BaseFragment;
import com.pritebex.cocoasupport.NavigationFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Needs a ReaderActivity host, since the page and URL handlers call readerActivity without a null
 * check.
 */
public class ReaderContentFragment extends BaseFragment {

	private static final String IS_PICTUREBOOK = "is_picture_book";
	private static final String ARTICLE_INDEX = "index";
	private static final String ARTICLE_ID = "article_id";
	
	private WebView mWebView;
	private Article mArticle;
	private ReaderActivity readerActivity;
	private AudioPlayerFragment playerFragment;
	/**
	 * Tracks whether playerFragment is currently added; togglePlayer, onPause and the mode links
	 * read and flip it.
	 */
	public Boolean playerIsShown = false;
	private List<Paragraph> mParagraphs;
	/**
	 * Position of the picture-book page in the reversed paragraph list; unused when the whole
	 * article is shown.
	 */
	private int mIndex;
	private boolean isPictureBook = false;
	private boolean isTablet;
	private long mArticleId;

	/**
	 * Packs the three values into the argument bundle so they are read back in onCreate, including
	 * after the fragment is recreated.
	 */
	public static ReaderContentFragment newInstance(int index, long articleId, boolean isPictureBook) {
		ReaderContentFragment fragment = new ReaderContentFragment();
		Bundle args = new Bundle();
		args.putInt(ARTICLE_INDEX, index);
		args.putLong(ARTICLE_ID, articleId);
		args.putBoolean(IS_PICTUREBOOK, isPictureBook);
		fragment.setArguments(args);
		return fragment;
	}

	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof ReaderActivity) {
			readerActivity = (ReaderActivity) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments mArticle stays null, and onPageFinished dereferences it.
		if (getArguments() != null) {
			mIndex = getArguments().getInt(ARTICLE_INDEX);
			mArticleId = getArguments().getLong(ARTICLE_ID);
			isPictureBook = getArguments().getBoolean(IS_PICTUREBOOK);
			Log.d("tag", "article = "+mArticleId);
			mArticle = Article.findById(Article.class, mArticleId);
		}	
		// The resource flag picks the tablet HTML page and whether grammar and word bank open as
		// modal fragments or as activities.
		isTablet = getResources().getBoolean(R.bool.isTablet);
	}
	
	// Walks back to the nearest earlier paragraph with an image, falling back to the article image.
	private String imageNameForParagraphAtIndex(int index) {
		Paragraph pg = mParagraphs.get(index);
		// If paragraph index has no image, walks back; for example, with images only on paragraph
		// 1, index 3 checks 2 and then 1, and returns paragraph 1's image.
		while (pg.image_name == null || pg.image_name.length() == 0) {
			index--;
			if (index >= 0) {
				pg = mParagraphs.get(index);
			} else {
				// Index fell below 0, so pg stays paragraph 0 and the article's own image is used
				// below.
				break;
			}
		}
		
		if (pg.image_name != null && pg.image_name.length() != 0) {
			return ContentManager.IMAGE_DIR+"/" + pg.image_name; 
		} else {
			return ContentManager.IMAGE_DIR+"/" + mArticle.image_name;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The listeners are set before loadUrl at the end, so onPageFinished is in place when the
		// page completes.
		View view = inflater.inflate(R.layout.fragment_reader_content, container, false);
		mWebView  = (WebView) view.findViewById(R.id.readerWebView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.d("chinesestory", cm.message() + " -- From line "
						+ cm.lineNumber() + " of "
						+ cm.sourceId());
				return true;
			}

		});
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				 super.onPageFinished(view, url);
				 
				 // Paragraphs load only once the page has finished (or togglePlayer needed them
				 // first), so mParagraphs stays null until then. togglePlayer and
				 // imageNameForParagraphAtIndex both read it.
				 mParagraphs = Paragraph.find(Paragraph.class, "article=?", ""+mArticle.getId());
				 // Guava's Lists.reverse gives a reversed view, so index 0 is the last row that
				 // find returned; mIndex and the indexes sent to addParagraph count in this order.
				 mParagraphs = Lists.reverse(mParagraphs);
				 String imageName = ContentManager.IMAGE_DIR+"/" + mArticle.image_name;
				
				 if (isPictureBook) {
					 imageName = imageNameForParagraphAtIndex(mIndex);
				 }
				 
				 // Decodes the whole file only to compare its width and height.
				 Bitmap image = BitmapFactory.decodeFile(imageName);
				 String isWideScreen;
				 // A square image counts as not wide, and so does a missing or undecodable one.
				 if (image != null && image.getWidth() > image.getHeight()) { // is wide screen
					 isWideScreen = "true";
				 } else {
					 isWideScreen = "false"; 
				 }
				 // The path is escaped and quoted, while the flag is passed as a bare JavaScript
				 // boolean.
				 mWebView.loadUrl("javascript:addPhoto('"+ jsString(imageName) + "',"+isWideScreen+")"); 
				
				 // String.valueOf turns title_ch into a string before it is escaped.
				 mWebView.loadUrl("javascript:addTitle('"+ jsString(String.valueOf(mArticle.title_ch))+"')");
				 
				 // only add the selected paragraph.
				 if (isPictureBook) {
					  // Sent as index 0, which is why the define handler uses mIndex and not the
					  // index from the URL in picture-book mode.
					  Paragraph p = mParagraphs.get(mIndex);
					  String paramters = "0,"+"'"+jsString(p.contents)+"','"+jsString(p.eng_contents)+"','"+jsString(p.pinyin_contents)+"'";
				 	  mWebView.loadUrl("javascript:addParagraph("+paramters+")");
				 } else {
					 for (int i = 0; i < mParagraphs.size(); i++) {
						Paragraph p = mParagraphs.get(i);
						// Each call passes the position and the Chinese, English and pinyin texts
						// as escaped single-quoted strings.
						String paramters = i+","+"'"+jsString(p.contents)+"','"+jsString(p.eng_contents)+"','"+jsString(p.pinyin_contents)+"'";
						mWebView.loadUrl("javascript:addParagraph("+paramters+")");
					 }
				 }
				 
				 	// change color

					String titleColor = "#a20c28"; // default
					// Only grades 2 and 4 change the colour; any other grade keeps the default.
					if (ContentManager.getInstance(readerActivity)
							.getGrade() == 2) {
						titleColor = "#185d8d"; // grade 2
					} else if (ContentManager.getInstance(readerActivity)
							.getGrade() == 4) {
						titleColor = "#61A249"; // grade 4
					}
					mWebView.loadUrl("javascript:$('h2').css('color','"
							+ titleColor + "')");
				 	
				 // A null or empty grammar text hides the grammar section.
				 if (mArticle.grammar == null) {
					 mWebView.loadUrl("javascript:$('#grammar').hide();");
				 } else if (mArticle.grammar.equals("")){
					 mWebView.loadUrl("javascript:$('#grammar').hide();");
				 }
				 
				if (ContentManager.getInstance(readerActivity).getUser()
						.isBT()) {
					// The notes section is hidden whenever the user's isBT() returns true.
					mWebView.loadUrl("javascript:$('#notes').hide();");
				}

				// change lanuage settings
				changLang(readerActivity.getRadioGroup()
						.getCheckedRadioButtonId());
				// Visibility is set only after all content calls have been queued.
				mWebView.setBackgroundColor(Color.TRANSPARENT);
				mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
				mWebView.setVisibility(View.VISIBLE);
			}
			
			@Override
			 public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean urlHandled = false;
				// The two mode links leave urlHandled false, and after a switch the player is
				// removed so that the next toggle builds one for the new mode.
				if (url.indexOf("textonly://") != -1) {
					isPictureBook = false;
					if (playerIsShown) {
						dismissPlayer();
					}
					readerActivity.usePictureBook(false);
				} 
				
				if (url.indexOf("picturebook://") !=-1) {
					isPictureBook = true;
					if (playerIsShown) {
						dismissPlayer();
					}
					readerActivity.usePictureBook(true);
				}
				
				
				if (url.indexOf("define://") !=-1) {
					try {
						url = URLDecoder.decode(url, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
					// The decoded payload is "<paragraphIndex>/#<wordInfo>", and wordInfo's fields
					// are separated by "||". For example, "3/#..." looks up entry 3 of
					// mParagraphs. A picture-book page holds only paragraph mIndex, sent as 0.
					String data = url.split("define://")[1]; //8-ok /#忽然/#&lt;ruby&gt;忽然&lt;rt&gt;hūrán&lt;/rt&gt;&lt;/ruby&gt;||fellow||variant: ||(adv) suddenly\r\nand unexpectedly||忽然(hūrán) : This word does not exist in the dictionary because that pinyins on the text dis
					String[] infos = data.split("/#");
					
					String wordInfo = infos[1];
					// A non-numeric prefix makes parseInt throw NumberFormatException.
					int paragraphIndex = Integer.parseInt(infos[0]);
					Paragraph paragraph = mParagraphs.get(isPictureBook ? mIndex : paragraphIndex);
					ArrayList<String> mores = moreWordInParagraph(paragraph,wordInfo);
					// The matching dictionary lines are joined with "-&-", the same separator the
					// voc handler splits on.
					String moreData = Joiner.on("-&-").join(mores);
					
					String hasWord = "false";
					// hasWord is true when a saved Word row has data equal to wordInfo.
					if (Word.find(Word.class, "data=?", wordInfo).size() > 0) {
						hasWord = "true";
					}
					User user = ContentManager.getInstance(getActivity()).getUser();
					// Users whose type is not 1 and whose model is "1" also get hasWord set to
					// true.
					if (user.type != 1 && user.model.equals("1")) {
						hasWord = "true";
					}
					mWebView.loadUrl("javascript:showDefine('"+jsString(wordInfo)+"',"+hasWord+",'"+jsString(moreData)+"')");
					urlHandled = true;
				} else if (url.indexOf("addtowordbank://") !=-1 ) {
					if (ContentManager.getInstance(readerActivity).userSignedIn()) {
						try {
							url = URLDecoder.decode(url, "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						String data = url.split("addtowordbank://")[1];
						// Saves only the text after the first "/#".
						String wordData = data.split("/#")[1];
						SyncBot.saveWord(readerActivity, wordData);	
					} else {
						ContentManager.presentLoginViewController(readerActivity);
						// When not signed in, the login view opens and the page's add button is
						// shown again.
						mWebView.loadUrl("javascript:poptip.data('popover').tip().find('#add_btn').show();");
					}
				
					urlHandled = true;
				}  else if (url.indexOf("voc://") !=-1) {
					String decodedURL = null;
					try {
						decodedURL = URLDecoder.decode(url, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					String[] words = decodedURL.split("-&-");
					ArrayList<String> wordList = new ArrayList<String>();
					for (int i = 1; i < words.length; i++) {
						wordList.add(words[i]);
					}
					
					if (isTablet) {
						WordBankFragment voc = WordBankFragment.newInstance(wordList, true);
						NavigationFragment nav = NavigationFragment.newInstance(voc);
						readerActivity.presentModalFragment(nav);
					} else {
						Intent intent = new Intent(readerActivity, WordBankActivity.class);
						intent.putExtra("wordList", wordList);
						startActivity(intent);
					}
					
					urlHandled = true;
				} else if (url.indexOf("grammar://") !=-1) {
					try {
						url = URLDecoder.decode(url, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
					if (isTablet) {
						GrammarFragment gram = GrammarFragment.newInstance(mArticle.getId());
						NavigationFragment navFragment = NavigationFragment.newInstance(gram);
						readerActivity.presentModalFragment(navFragment);
					} else {
						Intent intent = new Intent(readerActivity, GrammarActivity.class);
						intent.putExtra("articleId", mArticle.getId());
						startActivity(intent);
					}
					
					urlHandled = true;
				}  else if (url.indexOf("quiz://") !=-1) {
					if (ContentManager.getInstance(readerActivity).userSignedIn()) {
						Intent intent = new Intent(readerActivity, QuizActivity.class);
						intent.putExtra("article_id", mArticle.getId());
						startActivity(intent);
						readerActivity.overridePendingTransition(R.anim.slide_in_bottom, 0);					
					} else {
						ContentManager.presentLoginViewController(readerActivity);
					}
					
					urlHandled = true;
				} else if (url.indexOf("notes://") !=-1) {
					if (ContentManager.getInstance(readerActivity).userSignedIn()) {
						// Reloaded in the same reversed order as the field.
						List<Paragraph> paragraphs = Paragraph.find(Paragraph.class, "article=?", mArticleId+"");
						paragraphs = Lists.reverse(paragraphs);
						String content = "";
						for (int i = 0; i < paragraphs.size(); i++) {
							Paragraph p = paragraphs.get(i);
							content += p.contents;
							content += "\n\n";
						}
						
						Intent intent = new Intent(readerActivity, TestActivity.class);
						intent.putExtra("article_id", ""+mArticle.article_id);
						intent.putExtra("content", content.replaceAll("\\<[^>]*>", ""));
						intent.putExtra("note_type", "1");
						intent.putExtra("article_title", mArticle.title_ch);
						intent.putExtra("is_teacher_note", false);
						startActivity(intent);
						readerActivity.overridePendingTransition(R.anim.slide_in_bottom, 0);					
					} else {
						ContentManager.presentLoginViewController(readerActivity);
					}
					urlHandled = true;
				} else if (url.indexOf("http://") !=-1 || url.indexOf("https://") !=-1) {
					Uri uri = Uri.parse(url);
					Intent it  = new Intent(Intent.ACTION_VIEW,uri);
					startActivity(it);
					urlHandled = true;
				} 
				
				// Returning true stops the WebView from loading the URL itself; a false return
				// lets it load normally.
				return urlHandled;
			 }
		});
		if (isTablet) {
			mWebView.loadUrl("file:///android_asset/article_iPad.html");
		} else {
			mWebView.loadUrl("file:///android_asset/article.html");
		}
		return view;
	}
	
	
	/**
	 * Returns the lines of paragraph.more whose first "||" field equals word's first field; for
	 * example, word "A||x" and more "A||1\r\nB||2" give ["A||1"].
	 */
	private ArrayList<String> moreWordInParagraph(Paragraph paragraph, String word) {
		ArrayList<String> arrayList = new ArrayList<String>();
		String title = word.split("\\|\\|")[0];
		
		// The regex matches a literal backslash-r backslash-n pair in the text, not a real line
		// break.
		String[] defines = paragraph.more.split("\\\\r\\\\n");
		for (int i = 0; i < defines.length; i++) {
			String d = defines[i];
			String w = d.split("\\|\\|")[0];
			if (w.equals(title)) {
				arrayList.add(d);
			}
		}
		return arrayList;
	}
	
	/**
	 * The three arrays line up by position; for the pinyin button this runs hideLang('en'),
	 * hideLang('') and showLang('pinyin'). An id matching no button hides all three.
	 */
	public void changLang(int checkedId) {
		String[] langsStrings = {"en","", "pinyin"};
		int[] buttonId = {R.id.englishBtn, R.id.chineseBtn, R.id.pinyinBtn};
		for (int i = 0; i < 3; i++) {
			String jsString;
			if (buttonId[i] == checkedId) {
				jsString = "showLang('"+langsStrings[i]+"')";
			} else {
				jsString = "hideLang('"+langsStrings[i]+"')";
			}
			mWebView.loadUrl("javascript:" + jsString);
		}
	}
	
	public void changeFontSize(View v) {
		mWebView.loadUrl("javascript:changeFontSize()");
	}
	
	// Escapes a string for use inside a JavaScript string literal.
	private String jsString(String s) {
		 // Backslashes are doubled first so that the backslashes added by the later replacements
		 // are not doubled again; for example a'b becomes a\'b.
		 return (s.replace("\\", "\\\\")
		           .replace("\"", "\\\"")
		           .replace("\'", "\\\'")
		           .replace("\n", "\\n")
		           .replace("\r", "\\r")
		           .replace("\f", "\\f"));
			}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (playerIsShown) {
			// Hides the player and stops its playback whenever the fragment pauses.
			togglePlayer(null);
		}
	}
	
	public void togglePlayer(View v) {
		// The player is built once and reused across show and hide; only dismissPlayer clears it.
		if (playerFragment == null) {
			if (isPictureBook) {
				// Before the page has finished loading the paragraphs are read here.
				if (mParagraphs == null)
					mParagraphs = Lists.reverse(Paragraph.find(Paragraph.class, "article=?", ""+mArticle.getId()));
				// The picture-book player plays the current paragraph by its id, while text mode
				// plays the whole article.
				playerFragment = AudioPlayerFragment.newInstance("paragraph", mParagraphs.get(mIndex).getId());
			} else {
				playerFragment = AudioPlayerFragment.newInstance("article", mArticle.getId());
			}
		}
		
		if (playerIsShown) { 
			// hide the player
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
			transaction.remove(playerFragment);
			transaction.commit();
			// Hiding keeps playerFragment, so the next show adds the same instance again.
			playerFragment.stopPlayer();
		} else {
			// show the player
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
			transaction.add(R.id.readerFragmentContainer, playerFragment);
			transaction.commit();
		}
		
		playerIsShown = !playerIsShown;
	}
	
	private void dismissPlayer() {
		// Assumes playerFragment exists; callers reach here only when playerIsShown is true.
		playerFragment.stopPlayer();

		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.remove(playerFragment);
		transaction.commit();
		// Clearing it makes the next togglePlayer create a player for the current isPictureBook
		// mode.
		playerFragment = null;
		playerIsShown = false;
	}

	

}
