/*
 * Opens the reader the way the article list does and drives its WebView through Robolectric. The
 * page's WebViewClient is called directly to finish loads and to follow links, and a recording
 * shadow collects the javascript calls the reader sends. The static helpers are also used by the
 * quiz and picture-book tests through a static import. The tests check how a page is filled and
 * how the language buttons follow the school's view setting. They also check where each link
 * scheme leads: definitions, the word bank, vocabulary on phones and tablets, quiz, notes and
 * outside web links.
 */
package com.cyrito.kindle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.cyrito.model.Book;
import com.pritebex.cocoasupport.NavigationFragment;

import java.io.File;
import java.util.ArrayList;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

/** The reader, opened from a downloaded book's article list, and the links its page raises. */
@Config(shadows = ShadowRecordingWebView.class)
public class ReaderTest extends ServerTest {

	/** Opens the book's article list, taps a row and starts the reader the list asks for. */
	static ReaderActivity openFromList(Book book, int row) {
		// The list reads the book by its database id, passed as selectedBookId.
		Intent list = new Intent(RuntimeEnvironment.getApplication(), ArticleListActivity.class).putExtra("selectedBookId", book.getId());
		ArticleListActivity activity = Robolectric.buildActivity(ArticleListActivity.class, list).setup().get();
		ListView rows = (ListView) activity.findViewById(R.id.articleListView);
		// No row view is passed; the position alone picks the article.
		rows.performItemClick(null, row, row);
		// The list starts the reader through an intent, and that intent with its extras is what
		// builds the reader here.
		Intent reader = shadowOf(activity).getNextStartedActivity();
		return Robolectric.buildActivity(ReaderActivity.class, reader).setup().get();
	}

	static ReaderContentFragment current(ReaderActivity reader) {
		// The pager adapter keeps fragments by position, so this is the fragment on screen. The
		// picture-book test shows it can be null for a page that has gone.
		return reader.mPagerAdapter.getFragment(reader.mViewPager.getCurrentItem());
	}

	static WebView page(ReaderActivity reader) {
		// getView is null until the fragment's view is created, so the current page must already
		// be set up.
		return (WebView) current(reader).getView().findViewById(R.id.readerWebView);
	}

	static ShadowRecordingWebView js(WebView page) {
		// Shadow.extract returns the shadow installed through @Config, so every test class that
		// uses these helpers declares ShadowRecordingWebView.
		return (ShadowRecordingWebView) Shadow.extract(page);
	}

	/** Finishes loading the page as the WebView would, and returns the calls the reader made. */
	static String finishLoading(WebView page) {
		// Clears the calls recorded so far, so the returned string holds only the calls made once
		// the page has finished loading.
		js(page).calls();
		shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/article.html");
		return js(page).calls();
	}

	static boolean follow(WebView page, String url) {
		// true means the reader handled the link itself; false leaves the load to the WebView, as
		// webLinksGoOutToAViewer shows for the asset page.
		return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
	}

	/** The user leaves the reader for another screen and comes back. */
	static void leaveAndReturn(ReaderActivity reader) {
		// Pause then resume, with no stop, stands for the trip away; the looper is then idled so
		// any page change they post runs before the test reads the pager.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(reader);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(reader);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String encode(String s) {
		// Percent-encodes the entry, including the || separators and the Chinese text, so it fits
		// after # in a link.
		return Uri.encode(s);
	}

	private ReaderActivity readFirstArticle() throws Exception {
		ReaderActivity reader = openFromList(ContentManagerTest.downloaded(101), 0);
		finishLoading(page(reader));
		return reader;
	}

	@Test
	public void tappedArticleOpensInTheReaderWithItsPageFilled() throws Exception {
		// Row 1 is the second article; the reader holds every article of the book as a page and
		// starts at the tapped one.
		ReaderActivity reader = openFromList(ContentManagerTest.downloaded(101), 1);
		assertEquals(2, reader.mPagerAdapter.getCount());
		assertEquals(1, reader.mViewPager.getCurrentItem());
		WebView page = page(reader);
		String calls = finishLoading(page);
		assertTrue(calls, calls.contains("javascript:addPhoto('" + ContentManager.IMAGE_DIR + "/a1012.png',true)"));
		assertTrue(calls, calls.contains("javascript:addTitle('下雨天')"));
		assertTrue(calls, calls.contains("javascript:addParagraph(0,'今天下雨。','It rains today.','Jīntiān xiàyǔ.')"));
		// no grammar in this article; Chinese is the checked language
		assertTrue(calls, calls.contains("javascript:$('#grammar').hide();"));
		// The two calls may come in either order, so both orders are accepted.
		assertTrue(calls, calls.contains("javascript:showLang('')\njavascript:hideLang('en')") || calls.contains("javascript:hideLang('en')\njavascript:showLang('')"));
		assertTrue(calls, calls.contains("javascript:hideLang('pinyin')"));

		// The text button only sends a javascript call to the page, which shows up as the last
		// loaded URL.
		reader.findViewById(R.id.textBtn).performClick();
		assertEquals("javascript:changeFontSize()", shadowOf(page).getLastLoadedUrl());

		// back from another screen, the reader shows the page the user left, not the one tapped
		reader.mViewPager.setCurrentItem(0);
		// The page is changed to 0 first, so the check below tells the user's page apart from the
		// tapped index 1.
		leaveAndReturn(reader);
		assertEquals(0, reader.mViewPager.getCurrentItem());
	}

	@Test
	public void aPageWhosePictureIsMissingStillFills() throws Exception {
		// as on a device, a file that is not there decodes to no bitmap
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// Opened before the file is deleted, so the photo is looked at only when the page fills.
		ReaderActivity reader = openFromList(ContentManagerTest.downloaded(101), 0);
		assertTrue(new File(ContentManager.IMAGE_DIR, "a1011.png").delete());
		String calls = finishLoading(page(reader));
		// The false flag is what the reader sends once the picture fails to decode; the paragraphs
		// are still filled after it.
		assertTrue(calls, calls.contains("javascript:addPhoto('" + ContentManager.IMAGE_DIR + "/a1011.png',false)"));
		assertTrue(calls, calls.contains("javascript:addParagraph(1,'小鳥在唱歌。'"));
	}

	@Test
	public void languageButtonsAreLockedByTheSchoolsViewSetting() throws Exception {
		ContentManagerTest.signUp("kid@example.com");
		ContentManagerTest.Result r = new ContentManagerTest.Result();
		// english 0, pinyin 1
		ContentManager.getInstance(RuntimeEnvironment.getApplication()).useCode("SCHOOL-B", r);
		// useCode answers through the listener, so waiting lets the school's setting apply before
		// the reader opens.
		assertTrue(ContentManagerTest.await(r).ok);
		ReaderActivity reader = readFirstArticle();
		WebView page = page(reader);

		((RadioButton) reader.findViewById(R.id.englishBtn)).setChecked(true);
		// Checking English shows a dialog instead of switching the page's language.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("This function is locked!", shadowOf(dialog).getMessage().toString());
		assertFalse(js(page).calls().contains("showLang('en')"));
		dialog.dismiss();
		// the next page shows Chinese, and so does the language control
		reader.mViewPager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		// The new page may send calls while the pager moves and again when its load ends; joining
		// both catches a showLang from either.
		String next = js(page(reader)).calls() + finishLoading(page(reader));
		assertFalse(next, next.contains("showLang('en')"));
		assertTrue(next, next.contains("showLang('')"));
		assertTrue(((RadioButton) reader.findViewById(R.id.chineseBtn)).isChecked());

		((RadioButton) reader.findViewById(R.id.pinyinBtn)).setChecked(true);
		// The latest dialog is still the one dismissed above, so it not showing means pinyin
		// raised no new dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(js(page(reader)).calls().contains("javascript:showLang('pinyin')"));
	}

	@Test
	public void typeOneUsersReadEveryLanguage() throws Exception {
		// No sign-up and no code here, so no view setting locks a language.
		ReaderActivity reader = readFirstArticle();
		((RadioButton) reader.findViewById(R.id.englishBtn)).setChecked(true);
		// No dialog at all was shown during this test.
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(js(page(reader)).calls().contains("javascript:showLang('en')"));
	}

	@Test
	public void defineShowsTheWordWithTheRelatedEntriesOfItsParagraph() throws Exception {
		WebView page = page(readFirstArticle());
		assertTrue(follow(page, "define://1/#" + encode("唱歌||chànggē||to sing")));
		// the second paragraph's "more" holds 唱歌 and 小鳥; only 唱歌 is related
		assertEquals("javascript:showDefine('唱歌||chànggē||to sing',false,'唱歌||chànggē||to sing')", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void addToWordBankAsksToLogInThenSavesTheWord() throws Exception {
		ReaderActivity reader = readFirstArticle();
		WebView page = page(reader);
		String link = "addtowordbank://1/#" + encode("唱歌||chànggē||to sing");
		// Handled even when nobody is signed in: the link opens login instead.
		assertTrue(follow(page, link));
		assertEquals(LoginActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		// The popover's add button is shown again, so the word can be added once logged in.
		assertEquals("javascript:poptip.data('popover').tip().find('#add_btn').show();", shadowOf(page).getLastLoadedUrl());

		ContentManagerTest.signUp("ann@example.com");
		// The same link, now signed in, saves the word on the user.
		follow(page, link);
		assertEquals("唱歌||chànggē||to sing", ContentManager.getInstance(reader).getUser().words.getJSONObject(0).getString("contents"));
		// the server has it too: a fresh fetch of the word bank brings it back
		final ContentManager cm = ContentManager.getInstance(reader);
		// Emptied so the check below can only pass if the fetch brings the word back from the
		// server.
		cm.getUser().words = new org.json.JSONArray();
		ContentManagerTest.Result r = new ContentManagerTest.Result();
		com.android.volley.toolbox.Volley.newRequestQueue(reader).add(cm.getMemberWordbank(r));
		assertTrue(ContentManagerTest.await(r).ok);
		assertEquals("唱歌||chànggē||to sing", cm.getUser().words.getJSONObject(0).getString("contents"));
	}

	/**
	 * A voc link carries the marker more, then two encoded entries, each joined by -&-, which
	 * gives the two groups checked below.
	 */
	private static final String VOC = "voc://more-&-" + encode("唱歌||chànggē||to sing") + "-&-" + encode("小鳥||xiǎoniǎo||little bird");

	@Test
	public void vocOpensTheVocabularyActivityOnPhones() throws Exception {
		ReaderActivity reader = readFirstArticle();
		assertTrue(follow(page(reader), VOC));
		Intent intent = shadowOf(reader).getNextStartedActivity();
		assertEquals(WordBankActivity.class.getName(), intent.getComponent().getClassName());
		WordBankActivity voc = Robolectric.buildActivity(WordBankActivity.class, intent).setup().get();
		ExpandableListView list = (ExpandableListView) voc.findViewById(R.id.listView);
		// One group for each entry, in the link's order, so group 1 is the second entry.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		assertEquals("小鳥||xiǎoniǎo||little bird", list.getExpandableListAdapter().getGroup(1));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void vocIsAModalVocabularyOnTablets() throws Exception {
		ReaderActivity reader = readFirstArticle();
		follow(page(reader), VOC);
		// Idles so the modal's fragment transaction has run before it is looked up by tag.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		// On sw600dp the vocabulary opens inside the reader, nested as modal, then
		// NavigationFragment, then the vocabulary fragment.
		Fragment modal = reader.getSupportFragmentManager().findFragmentByTag("modalFragment");
		NavigationFragment nav = (NavigationFragment) modal.getChildFragmentManager().findFragmentById(R.id.modalRoot);
		Fragment voc = nav.getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
		assertTrue(voc instanceof WordBankFragment);
		ExpandableListView list = (ExpandableListView) voc.getView().findViewById(R.id.listView);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		// No activity was started: on tablets the vocabulary stays inside the reader.
		assertNull(shadowOf(reader).getNextStartedActivity());
	}

	@Test
	public void quizAndNotesOpenForSignedInUsers() throws Exception {
		ReaderActivity reader = readFirstArticle();
		WebView page = page(reader);
		// Before sign-in the quiz link is still handled, by opening login.
		assertTrue(follow(page, "quiz://"));
		assertEquals(LoginActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());

		ContentManagerTest.signUp("ann@example.com");
		follow(page, "quiz://");
		Intent quiz = shadowOf(reader).getNextStartedActivity();
		assertEquals(QuizActivity.class.getName(), quiz.getComponent().getClassName());
		// The quiz gets the current page's article id as a long extra.
		assertEquals(current(reader).getArguments().getLong("article_id"), quiz.getLongExtra("article_id", 0));

		follow(page, "notes://");
		Intent notes = shadowOf(reader).getNextStartedActivity();
		assertEquals(TestActivity.class.getName(), notes.getComponent().getClassName());
		// The notes screen gets the id as a string, unlike the long the quiz receives.
		assertEquals("1011", notes.getStringExtra("article_id"));
		// The content joins the article's paragraphs, each followed by a blank line.
		assertEquals("春天來了，花開了。\n\n小鳥在唱歌。\n\n", notes.getStringExtra("content"));
		assertEquals("花開了", notes.getStringExtra("article_title"));
	}

	@Test
	public void webLinksGoOutToAViewer() throws Exception {
		ReaderActivity reader = readFirstArticle();
		assertTrue(follow(page(reader), "https://example.com/a"));
		Intent intent = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/a", intent.getDataString());
		// Asset pages are left for the WebView to load (false), so the reader can load its own
		// page.
		assertFalse(follow(page(reader), "file:///android_asset/article.html"));
	}
}
