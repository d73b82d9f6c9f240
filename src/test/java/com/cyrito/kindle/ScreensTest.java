/*
 * Opens each screen through the taps or calls the app uses, on phones and on tablets picked with
 * the sw600dp qualifier, and checks what it shows. On phones a screen usually starts its own
 * activity; the test takes that intent and builds the activity. On tablets the same screens open
 * inside a DialogFragment tagged modalFragment that holds a NavigationFragment. The helpers find
 * the fragment on top of a NavigationFragment after running pending transactions, and wait on
 * server answers through Result. signOut resets the ContentManager singleton while the account
 * stays on the server.
 */
package com.cyrito.kindle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.webkit.WebView;

import com.cyrito.model.Article;
import com.cyrito.model.Book;
import com.cyrito.model.Word;
import com.pritebex.cocoasupport.BaseFragment;
import com.pritebex.cocoasupport.NavigationFragment;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's screens, each opened from where the app opens it, on phones and on sw600dp tablets.
 */
public class ScreensTest extends ServerTest {

	/**
	 * The application context, shared by the ContentManager calls, the SyncBot calls and the
	 * preference checks.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * ok stays null until the server answers; it becomes true on success, or false with the
	 * message kept on failure.
	 */
	static class Result implements ContentManager.DataFetchListener {
		Boolean ok;
		String message;
		public void onSuccess() { ok = true; }
		public void onFailed(String m) { ok = false; message = m; }
	}

	static void await(final Result r) throws Exception {
		// Waits until either callback has run; the assertion then carries the failure message, if
		// any, into the test's output.
		waitUntil(() -> r.ok != null);
		assertTrue(r.message, r.ok);
	}

	private void signUp(String email) throws Exception {
		Result r = new Result();
		// Sign-up answers through the listener, so await blocks until it is done and fails if it
		// was refused.
		ContentManager.getInstance(ctx).signUpUser("Ann", email, "pw", "TW", r);
		await(r);
	}

	/** A fresh ContentManager: nobody signed in, the account stays on the server. */
	private static void signOut() throws Exception {
		// Clearing the private static field by reflection makes the next getInstance build a new
		// manager.
		Field instance = ContentManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** The screen on top of the NavigationFragment held in the container. */
	private static Fragment top(FragmentManager fm, int container) {
		// Pending transactions run at both levels, the activity's manager and the
		// NavigationFragment's child manager, since a push may still be queued in either.
		fm.executePendingTransactions();
		NavigationFragment nav = (NavigationFragment) fm.findFragmentById(container);
		nav.getChildFragmentManager().executePendingTransactions();
		return nav.getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	/** The screen on top of the modal on a tablet. */
	private static Fragment modalTop(FragmentActivity activity) {
		activity.getSupportFragmentManager().executePendingTransactions();
		Fragment modal = activity.getSupportFragmentManager().findFragmentByTag("modalFragment");
		modal.getChildFragmentManager().executePendingTransactions();
		// The modal holds its NavigationFragment in modalRoot, so the lookup in top is reused one
		// level down.
		return top(modal.getChildFragmentManager(), R.id.modalRoot);
	}

	private static void clickRow(Fragment fragment, int id, int position) {
		ListView list = (ListView) fragment.getView().findViewById(id);
		// The list rows are not laid out in this test; populating them gives getChildAt a real row
		// view to pass with the click.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(position), position, position);
	}

	private static String lastDialogMessage() {
		// If no new dialog appeared this returns an older message, so callers that wait poll for
		// the text they expect.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void typeAndClick(View v, String email, String password) {
		((EditText) v.findViewById(R.id.editText1)).setText(email);
		((EditText) v.findViewById(R.id.editText2)).setText(password);
		// On the login form the email goes in editText1 and the password in editText2, and
		// imageButton1 submits.
		v.findViewById(R.id.imageButton1).performClick();
	}

	@Test
	public void loginOnPhoneFromAccountMergesLocalWordsAndFinishes() throws Exception {
		signUp("ann@example.com");
		signOut();
		// A word saved locally while signed out, which logging in should merge into the account.
		Word word = new Word();
		word.data = "花||huā||flower";
		word.save();
		AccountActivity account = Robolectric.setupActivity(AccountActivity.class);
		// While signed out, row 0 of the account list opens login.
		clickRow(top(account.getSupportFragmentManager(), R.id.account_fragment_container), R.id.listView, 0);
		Intent intent = shadowOf(account).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());

		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		View v = top(login.getSupportFragmentManager(), R.id.login_fragment_container).getView();
		// An empty password is refused with a dialog before any login happens.
		typeAndClick(v, "ann@example.com", "");
		assertEquals("Please enter all information.", lastDialogMessage());
		typeAndClick(v, "ann@example.com", "pw");
		// The word bank arrives on its own, beside the scores that end the fetch.
		waitUntil(() -> login.isFinishing() && ContentManager.getInstance(ctx).getUser().words.length() > 0);
		ContentManager cm = ContentManager.getInstance(ctx);
		assertTrue(cm.userSignedIn());
		assertEquals("花||huā||flower", cm.getUser().words.getJSONObject(0).getString("contents"));
		// The merge is recorded as dataMerged in the obscured preferences; the tablet test presets
		// this flag.
		assertTrue(new ObscuredSharedPreferences(ctx, ctx.getSharedPreferences("CredentialPersistence",
				Context.MODE_PRIVATE)).getBoolean("dataMerged", false));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void loginOnTabletIsModalPushesRegisterAndDismissesWithoutMergingTwice() throws Exception {
		// The account exists on the server, then signOut leaves nobody signed in locally.
		signUp("ann@example.com");
		signOut();
		// With dataMerged already true, the local word below must not be merged into the account.
		new ObscuredSharedPreferences(ctx, ctx.getSharedPreferences("CredentialPersistence", Context.MODE_PRIVATE))
				.edit().putBoolean("dataMerged", true).commit();
		Word word = new Word();
		word.data = "花||huā||flower";
		word.save();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// the book lists and their prices reload the shelf, which closes a modal on tablets: open one after them
		waitUntil(() -> ContentManager.getInstance(ctx).getPurchaseItems() != null);
		main.showAccount(null);
		// On tablets showAccount opens the account list as a modal; row 0 there is login.
		clickRow(modalTop(main), R.id.listView, 0);
		Fragment login = modalTop(main);
		// imageButton2 on the login screen pushes the registration screen.
		login.getView().findViewById(R.id.imageButton2).performClick();
		assertTrue(modalTop(main) instanceof RegisterFragment);
		((NavigationFragment) login.getParentFragment()).popFragment();
		// Register was popped from the login's own NavigationFragment just above, so login is back
		// on top and the modal stays open.
		typeAndClick(modalTop(main).getView(), "ann@example.com", "wrong");
		// A wrong password keeps the modal open; waiting on the exact text avoids reading an older
		// dialog.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && lastDialogMessage().equals("Wrong email or password."));
		typeAndClick(modalTop(main).getView(), "ann@example.com", "pw");
		// The modal being gone from the fragment manager is the sign of a successful login.
		waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("modalFragment") == null);
		assertTrue(ContentManager.getInstance(ctx).userSignedIn());
		// No words: the preset dataMerged flag kept the local word out.
		assertEquals(0, ContentManager.getInstance(ctx).getUser().words.length());
	}

	@Test
	public void accountOnPhoneOpensEachAccountScreen() throws Exception {
		signUp("ann@example.com");
		// saveWord sends the word to the server; the loop below waits until it is stored there.
		SyncBot.saveWord(ctx, "花||huā||flower");
		// fetched until the server holds the word: a fetch answered before the save replaces the word bank
		waitUntil(() -> {
			Result r = new Result();
			// A fetch replaces the local word bank with the server's, so one answered too early
			// can come back empty; the loop fetches again until one word is there.
			SyncBot.fetchUserData(ctx, r);
			await(r);
			return ContentManager.getInstance(ctx).getUser().words.length() == 1;
		});
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.showAccount(null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
		FragmentManager fm = account.getSupportFragmentManager();
		Fragment list = top(fm, R.id.account_fragment_container);
		ListView rows = (ListView) list.getView().findViewById(R.id.listView);
		// While signed in, row 0 reads Logout.
		assertEquals("Logout", rows.getItemAtPosition(0));
		// Rows 1 to 5 open these screens in order; the loop goes back after each.
		Class<?>[] screens = { RegisterFragment.class, ReportFragment.class, WordBankFragment.class,
				TeacherNoteFragment.class, SubscribeFragment.class };
		for (int i = 0; i < screens.length; i++) {
			// i + 1 skips row 0, Logout.
			clickRow(top(fm, R.id.account_fragment_container), R.id.listView, i + 1);
			Fragment shown = top(fm, R.id.account_fragment_container);
			assertEquals(screens[i], shown.getClass());
			if (shown instanceof WordBankFragment) {
				// The word bank screen gets the user's words as arguments, with SHOW_NOTATION
				// false.
				assertEquals("花||huā||flower", shown.getArguments().getStringArrayList(WordBankFragment.WORD_DATA).get(0));
				assertFalse(shown.getArguments().getBoolean(WordBankFragment.SHOW_NOTATION));
			}
			// Back pops the pushed screen, so the account list is on top for the next row.
			account.onBackPressed();
		}
		// Row 6 does not push a fragment; it starts the code activity.
		clickRow(top(fm, R.id.account_fragment_container), R.id.listView, 6);
		assertEquals(CodeActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
		// Row 0 logs out in place, after which that row reads Login.
		clickRow(top(fm, R.id.account_fragment_container), R.id.listView, 0);
		assertFalse(ContentManager.getInstance(ctx).userSignedIn());
		assertEquals("Login", ((ListView) top(fm, R.id.account_fragment_container).getView().findViewById(R.id.listView)).getItemAtPosition(0));
	}

	/** The drawer's rows, ready to be tapped. */
	private static ListView drawerRows(DrawerActivity drawer) {
		ListView rows = (ListView) drawer.findViewById(R.id.navigation_drawer);
		// Rows must be populated before getChildAt returns views to tap.
		shadowOf(rows).populateItems();
		return rows;
	}

	/** Fills in the registration form, a nationality chosen, and submits it. */
	private static void register(View v) {
		((EditText) v.findViewById(R.id.editText1)).setText("Ann");
		((EditText) v.findViewById(R.id.editText2)).setText("pw");
		((EditText) v.findViewById(R.id.editText3)).setText("pw");
		((EditText) v.findViewById(R.id.editText4)).setText("ann@example.com");
		// The first button opens the nationality picker; item 0 is chosen in the latest dialog,
		// then the second button submits.
		v.findViewById(R.id.imageButton1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		v.findViewById(R.id.imageButton2).performClick();
	}

	@Test
	public void drawerShowsTheChosenScreen() throws Exception {
		// A downloaded book gives My Audio a row to open later in this test.
		ContentManagerTest.downloaded(101);
		DrawerActivity drawer = Robolectric.setupActivity(DrawerActivity.class);
		FragmentManager fm = drawer.getSupportFragmentManager();
		assertTrue(top(fm, R.id.container) instanceof BookshelfFragment);
		// Drawer rows 0 to 5 in order; rows 2 and 3 open the same story screen with different cate
		// arguments.
		Class<?>[] screens = { BookshelfFragment.class, MyLibriesFragment.class, SingleStoryFragment.class,
				SingleStoryFragment.class, MyAudioFragment.class, NewsFragment.class };
		ListView rows = drawerRows(drawer);
		TextView title = (TextView) drawer.findViewById(R.id.title_text);
		for (int i = 0; i < screens.length; i++) {
			rows.performItemClick(rows.getChildAt(i), i, i);
			fm.executePendingTransactions();
			Fragment shown = top(fm, R.id.container);
			assertEquals(screens[i], shown.getClass());
			// The drawer bar's title takes the tapped row's text.
			assertEquals(rows.getItemAtPosition(i), title.getText().toString());
			if (i == 2 || i == 3)
				assertEquals(i == 2 ? "Modern" : "Historical", shown.getArguments().getString("cate"));
			// After row 2, the test waits for the story lists to be fetched before it goes on.
			if (i == 2)
				waitUntil(() -> ContentManager.getInstance(drawer).getStoryLists() != null);
		}

		// My Audio → the book → an article: the screens that hide their bar show their back buttons
		// in the drawer bar, and each returns one screen
		rows.performItemClick(rows.getChildAt(4), 4, 4);
		// Row 0 of My Audio is downloaded book 101.
		clickRow(top(fm, R.id.container), R.id.myAudioListView, 0);
		ViewGroup left = (ViewGroup) drawer.findViewById(R.id.left_linear_layout);
		// The drawer bar shows the top screen's own back button as its first left child.
		assertSame(((BaseFragment) top(fm, R.id.container)).getLeftNavigationButton(), left.getChildAt(0));
		assertEquals("春天來了", title.getText().toString());
		// Row 1 of the book's audio list is its second article.
		clickRow(top(fm, R.id.container), R.id.audioListView, 1);
		assertTrue(top(fm, R.id.container) instanceof SinglePlayerFragment);
		assertSame(((BaseFragment) top(fm, R.id.container)).getLeftNavigationButton(), left.getChildAt(0));
		left.getChildAt(0).performClick();
		assertTrue(top(fm, R.id.container) instanceof AudioListFragment);
		// One back leaves the audio list, whose back button still shows; a second back leaves no
		// left button.
		assertEquals(1, left.getChildCount());
		left.getChildAt(0).performClick();
		assertTrue(top(fm, R.id.container) instanceof MyAudioFragment);
		assertEquals(0, left.getChildCount());
		assertEquals("My Audio", title.getText().toString());

		// Account opens in its own activity, which registering finishes, and the drawer stays
		rows.performItemClick(rows.getChildAt(6), 6, 6);
		Intent intent = shadowOf(drawer).getNextStartedActivity();
		assertEquals(AccountActivity.class.getName(), intent.getComponent().getClassName());
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
		// Row 1 of the account list is Register while nobody is signed in.
		clickRow(top(account.getSupportFragmentManager(), R.id.account_fragment_container), R.id.listView, 1);
		register(top(account.getSupportFragmentManager(), R.id.account_fragment_container).getView());
		// Registering finishes the account activity, and the drawer must stay.
		waitUntil(() -> account.isFinishing());
		assertFalse(drawer.isFinishing());
		rows.performItemClick(rows.getChildAt(6), 6, 6);
		// A new account activity now reads Logout, so registering signed the user in.
		AccountActivity again = Robolectric.buildActivity(AccountActivity.class, shadowOf(drawer).getNextStartedActivity()).setup().get();
		assertEquals("Logout", ((ListView) again.findViewById(R.id.listView)).getItemAtPosition(0));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void drawerAccountOnTabletRegistersInAModal() throws Exception {
		// The drawer is set up on a tablet with nobody signed in.
		DrawerActivity drawer = Robolectric.setupActivity(DrawerActivity.class);
		// Waits for the purchase items before opening the modal, as the main-screen tablet test
		// does.
		waitUntil(() -> ContentManager.getInstance(ctx).getPurchaseItems() != null);
		ListView rows = drawerRows(drawer);
		rows.performItemClick(rows.getChildAt(6), 6, 6);
		// Row 1 in the modal's account list is Register.
		clickRow(modalTop(drawer), R.id.listView, 1);
		register(modalTop(drawer).getView());
		// The modal being gone means registration succeeded.
		waitUntil(() -> drawer.getSupportFragmentManager().findFragmentByTag("modalFragment") == null);
		assertFalse(drawer.isFinishing());
		rows.performItemClick(rows.getChildAt(6), 6, 6);
		// Account opened again shows a new modal that is already signed in.
		assertEquals("Logout", ((ListView) modalTop(drawer).getView().findViewById(R.id.listView)).getItemAtPosition(0));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void recreatedModalKeepsItsScreensAndPopsThemByBackKey() throws Exception {
		// The controller is kept so the same activity can be recreated later.
		ActivityController<DrawerActivity> controller = Robolectric.buildActivity(DrawerActivity.class).setup();
		waitUntil(() -> ContentManager.getInstance(ctx).getPurchaseItems() != null);
		ListView rows = drawerRows(controller.get());
		// My Audio in place of the bookshelf, whose reload would close the modal
		rows.performItemClick(rows.getChildAt(4), 4, 4);
		// Row 6 opens the account modal, which is still open when the activity is recreated.
		rows.performItemClick(rows.getChildAt(6), 6, 6);
		// The fragment manager restores the modal and its stack; the new activity instance comes
		// from controller.get.
		controller.recreate();
		DrawerActivity drawer = controller.get();
		clickRow(modalTop(drawer), R.id.listView, 1);
		assertTrue(modalTop(drawer) instanceof RegisterFragment);
		Dialog dialog = ((DialogFragment) drawer.getSupportFragmentManager().findFragmentByTag("modalFragment")).getDialog();
		// The Back key goes to the modal's dialog, which pops Register rather than closing the
		// modal.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(modalTop(drawer) instanceof AccountFragment);
	}

	@Test
	public void showMyBooksOpensMyLibraries() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.showMyBooks(null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		MyBooksActivity books = Robolectric.buildActivity(MyBooksActivity.class, intent).setup().get();
		// MyBooksActivity puts its NavigationFragment directly into android.R.id.content.
		assertTrue(top(books.getSupportFragmentManager(), android.R.id.content) instanceof MyLibriesFragment);
	}

	@Test
	public void articleListOpensTheReaderAtTheChosenArticle() throws Exception {
		// A book with two articles stored in the local database, with no server involved.
		Book book = new Book();
		book.title_ch = "春天來了";
		book.save();
		for (String title : new String[] { "花開了", "下雨天" }) {
			Article a = new Article();
			a.book = book;
			a.title_ch = title;
			a.save();
		}
		Intent intent = new Intent(ctx, ArticleListActivity.class).putExtra("selectedBookId", book.getId());
		ArticleListActivity activity = Robolectric.buildActivity(ArticleListActivity.class, intent).setup().get();
		Fragment list = top(activity.getSupportFragmentManager(), R.id.articleListContainer);
		clickRow(list, R.id.articleListView, 1);
		Intent reader = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
		// The intent names the book by id and gives the tapped row as the starting index.
		assertEquals((long) book.getId(), reader.getLongExtra("book_id", -1));
		assertEquals(1, reader.getIntExtra("index", -1));
		// The whole-book player slides into the same container.
		((ViewGroup) list.getParentFragment().getView().findViewById(R.id.rightBarButtonItem)).getChildAt(0).performClick();
		activity.getSupportFragmentManager().executePendingTransactions();
		// The player replaces the NavigationFragment in the container itself.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.articleListContainer) instanceof AudioPlayerFragment);
	}

	@Test
	public void bookInfoOnPhoneShowsTheFetchedBook() throws Exception {
		final ContentManager cm = ContentManager.getInstance(ctx);
		Result lists = new Result();
		// Book lists and purchase items load first, then book 102's info. The info activity starts
		// with no extras and shows that fetched book.
		cm.fetchBookLists(lists);
		await(lists);
		waitUntil(() -> cm.getPurchaseItems() != null);
		Result r = new Result();
		cm.fetchBookInfo(ctx, 102, r);
		await(r);
		BookInfoActivity activity = Robolectric.setupActivity(BookInfoActivity.class);
		Fragment info = top(activity.getSupportFragmentManager(), R.id.book_info_fragment_container);
		assertTrue(info instanceof BookInfoFragment);
		assertEquals("Winter Tales", ((TextView) info.getView().findViewById(R.id.englishTitleView)).getText().toString());
	}

	private static void grammarArticle() {
		Article a = new Article();
		a.article_id = 1011;
		a.title_ch = "花開了";
		a.grammar = "了 marks a change of state.";
		a.grammar_sentence = "花開了。";
		a.save();
	}

	/** Follows the reader page's grammar link. */
	private static ReaderActivity followGrammarLink() {
		// The reader is opened by article id alone, with no book.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class).putExtra("article_id", 1011L);
		ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
		WebView page = (WebView) reader.findViewById(R.id.readerWebView);
		// The link names the article whose grammar should be shown.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "grammar://1011");
		return reader;
	}

	@Test
	public void grammarOnPhoneOpensGrammarActivity() throws Exception {
		grammarArticle();
		ReaderActivity reader = followGrammarLink();
		Intent intent = shadowOf(reader).getNextStartedActivity();
		GrammarActivity activity = Robolectric.buildActivity(GrammarActivity.class, intent).setup().get();
		// The grammar text fills textView1 and its example sentence fills textView2.
		View v = top(activity.getSupportFragmentManager(), R.id.grammar_fragment_container).getView();
		assertEquals("了 marks a change of state.", ((TextView) v.findViewById(R.id.textView1)).getText().toString());
		assertEquals("花開了。", ((TextView) v.findViewById(R.id.textView2)).getText().toString());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void grammarOnTabletIsModal() throws Exception {
		grammarArticle();
		ReaderActivity reader = followGrammarLink();
		// On tablets the grammar opens in a modal over the reader rather than in its own activity.
		View v = modalTop(reader).getView();
		assertEquals("花開了。", ((TextView) v.findViewById(R.id.textView2)).getText().toString());
	}

	@Test
	public void addNoteSavesTheNoteThatTestActivityThenShows() throws Exception {
		signUp("ann@example.com");
		// note_text becomes the note's title, as the first assertion checks.
		Intent intent = new Intent(ctx, AddNoteActivity.class).putExtra("article_id", "1011")
				.putExtra("note_type", "1").putExtra("note_text", "花開了");
		final AddNoteActivity activity = Robolectric.buildActivity(AddNoteActivity.class, intent).setup().get();
		assertEquals("花開了", ((TextView) activity.findViewById(R.id.noteTitleTextView)).getText().toString());
		((EditText) activity.findViewById(R.id.editText)).setText("The flowers have opened.");
		((ViewGroup) activity.findViewById(R.id.buttonLayout)).getChildAt(1).performClick();
		// The second button in buttonLayout, clicked just before, gives the note the color the
		// list shows as #90EE90; save then sends the note.
		activity.findViewById(R.id.saveButton).performClick();
		// Saving runs through the server; the activity finishes once it is done.
		waitUntil(() -> activity.isFinishing());

		Intent notes = new Intent(ctx, TestActivity.class).putExtra("article_id", "1011").putExtra("note_type", "1")
				.putExtra("content", "春天來了，花開了。");
		TestActivity test = Robolectric.buildActivity(TestActivity.class, notes).setup().get();
		final ListView list = (ListView) test.findViewById(R.id.articleListView);
		// The note list loads from the server; one row means the saved note has arrived.
		waitUntil(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		assertEquals("The flowers have opened.", ((TextView) row.findViewById(R.id.noteContent)).getText().toString());
		assertEquals(Color.parseColor("#90EE90"), ((ColorDrawable) row.findViewById(R.id.colorView).getBackground()).getColor());
	}

	@Test
	public void codeRefusesEmptyAndWrongCodesAndAppliesARightOne() throws Exception {
		CodeActivity activity = Robolectric.setupActivity(CodeActivity.class);
		Fragment code = top(activity.getSupportFragmentManager(), R.id.code_fragment_container);
		View submit = code.getView().findViewById(R.id.imageButton);
		// With nobody signed in, submitting opens login instead.
		submit.performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		signUp("ann@example.com");
		submit.performClick();
		// Once signed in, an empty field is refused with a dialog.
		assertEquals("Please enter your code.", lastDialogMessage());
		EditText field = (EditText) code.getView().findViewById(R.id.editText1);
		field.setText("NOPE");
		submit.performClick();
		// Waits for the server to refuse NOPE.
		waitUntil(() -> lastDialogMessage().equals("The code is not valid."));
		field.setText("SCHOOL-A");
		submit.performClick();
		// A valid code finishes the activity, after which the user reports isAT true.
		waitUntil(() -> activity.isFinishing());
		assertTrue(ContentManager.getInstance(ctx).getUser().isAT());
	}

	@Test
	public void codeInfoButtonPushesCodeInfo() throws Exception {
		CodeActivity activity = Robolectric.setupActivity(CodeActivity.class);
		NavigationFragment nav = (NavigationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.code_fragment_container);
		((ViewGroup) nav.getView().findViewById(R.id.rightBarButtonItem)).getChildAt(0).performClick();
		assertTrue(top(activity.getSupportFragmentManager(), R.id.code_fragment_container) instanceof CodeInfoFragment);
	}

	@Test
	public void newsItemOpensItsContent() throws Exception {
		NewsActivity activity = Robolectric.setupActivity(NewsActivity.class);
		FragmentManager fm = activity.getSupportFragmentManager();
		final Fragment news = top(fm, R.id.news_fragment_container);
		final ListView rows = (ListView) news.getView().findViewById(R.id.newsListView);
		// The news list fills from the server; two items are expected before a row is tapped.
		waitUntil(() -> rows.getAdapter().getCount() == 2);
		clickRow(news, R.id.newsListView, 0);
		View v = top(fm, R.id.news_fragment_container).getView();
		assertEquals("Winter issue is out", ((TextView) v.findViewById(R.id.titleTextView)).getText().toString());
		assertEquals("2025-12-01", ((TextView) v.findViewById(R.id.dateTextView)).getText().toString());
		assertEquals("The winter issue can now be downloaded.", ((TextView) v.findViewById(R.id.detailTextView)).getText().toString());

		// a fetch that fails once its screen is gone shows no dialog: the server drops the request then
		java.net.ServerSocket dropping = new java.net.ServerSocket(0);
		// Port 0 gets a free port, and pointAt sends the app's next requests to that socket.
		pointAt(dropping.getLocalPort());
		// The activity is set up, then destroyed before its fetch can fail.
		Robolectric.buildActivity(NewsActivity.class).setup().pause().stop().destroy();
		// Accepting and closing at once drops the request, so the fetch fails only after its
		// screen is gone.
		dropping.accept().close();
		dropping.close();
		// The sleep and the idle give the failure time to reach the main thread, so any dialog it
		// would show is already there.
		Thread.sleep(500);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
