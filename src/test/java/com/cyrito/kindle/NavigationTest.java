/*
 * Robolectric tests that drive the app's screens through their real views and fragment managers:
 * main-screen tabs, rows of covers, book info in a tablet modal, My Audio's navigation stack,
 * recreation after rotation and the story pager's tabs. The small helpers idle the main looper so
 * queued fragment transactions and posted work take effect, and read a NavigationFragment's top
 * fragment, bar and title by view id. Tests first use waitUntil to wait until covers or lists are
 * laid out, since that content arrives asynchronously. Several check the state both before and
 * after a back press or a recreation.
 */
package com.cyrito.kindle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.cyrito.model.Article;
import com.cyrito.model.Book;
import com.pritebex.cocoasupport.BaseFragment;
import com.pritebex.cocoasupport.NavigationFragment;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Screens shown through NavigationFragment and TabManager, rows of covers and the story tab
 * strip, each driven from the screen that shows it.
 */
public class NavigationTest extends ServerTest {

	/**
	 * Runs the tasks queued on the main looper, so fragment transactions and posted UI work have
	 * happened before the next assertion reads the views.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The fragment in the navigation fragment's content container is the top of its stack; pending
	 * transactions are not executed here, so callers idle first.
	 */
	private static Fragment top(NavigationFragment nav) {
		return nav.getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	private static View bar(NavigationFragment nav) {
		return nav.getView().findViewById(R.id.navigationbar);
	}

	private static String title(NavigationFragment nav) {
		return ((TextView) nav.getView().findViewById(R.id.titleTextView)).getText().toString();
	}

	/** The Chinese title of the first cover in a tab's first row, or null before it is laid out. */
	private static String firstCover(FragmentManager fm, String tab) {
		HorizontialListView row = (HorizontialListView) fm.findFragmentByTag(tab).getView().findViewById(R.id.type1ListView);
		// A row with no children has not been laid out yet; returning null rather than failing
		// lets waitUntil keep polling.
		return row.getChildCount() == 0 ? null : ((CoverView) row.getChildAt(0)).getChineseTitleView().getText().toString();
	}

	@Test
	public void mainScreenTabsSwitchAndEachShowsItsLists() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		final FragmentManager fm = main.getSupportFragmentManager();
		waitUntil(() -> firstCover(fm, "Tab1") != null);
		// Tab1 shows this book's title in traditional characters, while Tab2 below shows 春天来了 in
		// simplified characters.
		assertEquals("春天來了", firstCover(fm, "Tab1"));

		// Robolectric's TabHost keeps no tab views, so tabs are selected as a tab's click does.
		TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
		tabHost.setCurrentTab(1);
		idle();
		// Switching tabs detaches the previous tab's fragment instead of removing it, so it can
		// still be found by its tag and reattached when its tab is chosen again.
		assertTrue(fm.findFragmentByTag("Tab1").isDetached());
		assertEquals("春天来了", firstCover(fm, "Tab2"));

		tabHost.setCurrentTab(0);
		idle();
		assertTrue(fm.findFragmentByTag("Tab2").isDetached());
		assertEquals("春天來了", firstCover(fm, "Tab1"));
	}

	@Test
	public void recreatedMainScreenShowsOnlyTheChosenTabsRestoredFragment() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		((TabHost) controller.get().findViewById(android.R.id.tabhost)).setCurrentTab(1);
		idle();
		// recreate destroys the activity and rebuilds it from saved state, as a rotation does, so
		// the tab fragments come back from the manager and are not built afresh.
		controller.recreate();
		idle();
		MainActivity main = controller.get();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("Tab1").isDetached());
		ViewGroup content = (ViewGroup) main.findViewById(android.R.id.tabcontent);
		// Exactly one child in tabcontent shows that the restored Tab1 view was not added next to
		// the chosen tab's view.
		assertEquals(1, content.getChildCount());
		assertSame(main.getSupportFragmentManager().findFragmentByTag("Tab2").getView(), content.getChildAt(0));
	}

	@Test
	public void aRowOfCoversScrollsByDrag() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		final FragmentManager fm = main.getSupportFragmentManager();
		waitUntil(() -> firstCover(fm, "Tab1") != null);
		// The "old" row: two covers and "See More", each cover 60% of the row's width.
		HorizontialListView row = (HorizontialListView) fm.findFragmentByTag("Tab1").getView().findViewById(R.id.type3ListView);
		// Three children: the two covers plus the See More item.
		assertEquals(3, row.getChildCount());
		long t = SystemClock.uptimeMillis();
		// Touches go to the vertical middle of the row so they land inside it.
		float y = row.getHeight() / 2;
		// Trace: down at x=250, five moves of 30 px each reach x=100, and the last move and the up
		// stay at x=100 after a 400 ms pause. Velocity is therefore near zero, and the asserted
		// 150 is the dragged distance alone: 250 − 100.
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, y, 0));
		for (int i = 1; i <= 5; i++)
			row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 250 - i * 30, y, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_MOVE, 100, y, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 910, MotionEvent.ACTION_UP, 100, y, 0));
		idle();
		assertEquals(150, row.getScrollX());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void bookInfoOpensAsAModalNavigationFragmentOnTablets() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		final FragmentManager fm = main.getSupportFragmentManager();
		waitUntil(() -> firstCover(fm, "Tab1") != null);
		// The "new" row holds book 102; its covers are rebuilt once the store's prices arrive.
		final HorizontialListView row = (HorizontialListView) fm.findFragmentByTag("Tab1").getView().findViewById(R.id.type2ListView);
		// The click waits for the price state because, as noted above, the covers are rebuilt when
		// prices arrive, and an earlier child could be replaced under the click.
		waitUntil(() -> ((CoverView) row.getChildAt(0)).getCoverState() == CoverView.CoverState.CoverStatePrice);
		((CoverView) row.getChildAt(0)).getButton().performClick();
		waitUntil(() -> fm.findFragmentByTag("modalFragment") != null);
		Fragment modal = fm.findFragmentByTag("modalFragment");
		// On sw600dp the book info opens in a dialog fragment tagged modalFragment, whose root
		// NavigationFragment sits in modalRoot.
		NavigationFragment nav = (NavigationFragment) modal.getChildFragmentManager().findFragmentById(R.id.modalRoot);
		assertTrue(top(nav) instanceof BookInfoFragment);
		// Book info keeps the navigation bar visible, unlike the audio list in the next test.
		assertEquals(View.VISIBLE, bar(nav).getVisibility());
		assertEquals("冬天的故事", title(nav));
	}

	/** A downloaded book with one article, which My Audio lists. */
	private static void saveDownloadedBook() {
		Book book = new Book();
		// book_state 2 marks the book as downloaded, the same value PurchaseTest.downloaded
		// checks.
		book.book_state = 2;
		book.title_ch = "春天來了";
		book.publishedDate = "2025-10-01";
		book.save();
		Article article = new Article();
		// Linking the article to the book gives My Audio's list one row with one article.
		article.book = book;
		article.title_ch = "花開了";
		article.save();
	}

	@Test
	public void myAudioPushesAndPopsByBackKeyAndBackButton() throws Exception {
		saveDownloadedBook();
		MyAudioActivity activity = Robolectric.setupActivity(MyAudioActivity.class);
		NavigationFragment nav = (NavigationFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.my_audio_fragment_container);
		assertEquals("My Audios", title(nav));
		ListView list = (ListView) top(nav).getView().findViewById(R.id.myAudioListView);
		// Row 0 is the book saved above; tapping it pushes its AudioListFragment.
		shadowOf(list).performItemClick(0);
		idle();
		AudioListFragment audioList = (AudioListFragment) top(nav);
		// A fragment pushed straight in reaches the bar the way ReportFragment does.
		assertSame(nav, ((BaseFragment) audioList.getParentFragment()).getNavigationFragment());
		// The audio list draws its own bar, so the navigation bar is hidden while it is on top.
		assertEquals(View.GONE, bar(nav).getVisibility());

		audioList.getView().findViewById(R.id.playButton).performClick();
		idle();
		assertTrue(top(nav) instanceof SinglePlayerFragment);
		// The back stack then holds the audio list and the player, which is why the back press
		// below returns to the same audioList instance.
		assertEquals(2, nav.getChildFragmentManager().getBackStackEntryCount());

		activity.onBackPressed();
		idle();
		assertSame(audioList, top(nav));

		// The audio list's own left button pops to the root screen, which shows the bar and title
		// again.
		audioList.getLeftNavigationButton().performClick();
		idle();
		assertTrue(top(nav) instanceof MyAudioFragment);
		assertEquals(View.VISIBLE, bar(nav).getVisibility());
		assertEquals("My Audios", title(nav));

		// At the root there is nothing left to pop, so back finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/** The activity that a rotation recreates from saved state, with the fragments its manager holds. */
	private static FragmentActivity recreated(ActivityController<? extends FragmentActivity> controller) {
		controller.recreate();
		idle();
		// getFragments can hold null slots, so they are filtered out; exactly one fragment shows
		// that recreation did not add a second navigation fragment next to the restored one.
		assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream().filter(f -> f != null).count());
		return controller.get();
	}

	@Test
	public void recreatedPhoneHostsKeepTheirOneNavigationScreen() throws Exception {
		saveDownloadedBook();
		MyAudioActivity activity = (MyAudioActivity) recreated(Robolectric.buildActivity(MyAudioActivity.class).setup());
		NavigationFragment nav = (NavigationFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.my_audio_fragment_container);
		assertEquals("My Audios", title(nav));
		shadowOf((ListView) top(nav).getView().findViewById(R.id.myAudioListView)).performItemClick(0);
		idle();
		assertTrue(top(nav) instanceof AudioListFragment);
		activity.onBackPressed();
		idle();
		assertTrue(top(nav) instanceof MyAudioFragment);

		// WordBankActivity is given a word list with one entry, in the form its WORD_LIST extra
		// carries.
		Intent words = new Intent(RuntimeEnvironment.getApplication(), WordBankActivity.class)
				.putStringArrayListExtra(WordBankActivity.WORD_LIST, new ArrayList<String>(Arrays.asList("雪人||xuěrén||snowman")));
		// Each host is recreated and then backed out of; finishing on the first back press shows
		// that its single navigation screen came back at its root.
		for (FragmentActivity host : Arrays.asList(recreated(Robolectric.buildActivity(NewsActivity.class).setup()),
				recreated(Robolectric.buildActivity(WordBankActivity.class, words).setup()))) {
			host.onBackPressed();
			assertTrue(host.isFinishing());
		}
	}

	/**
	 * A dialog acts on back when the key comes up after a matching key down, so both events are
	 * sent, with the looper idled after each.
	 */
	private static void pressBack(Dialog dialog) {
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void backKeyInAModalPopsOneScreenAtATimeThenClosesIt() throws Exception {
		saveDownloadedBook();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// the book lists and their prices reload the shelf, which closes a modal on tablets: open one after them
		waitUntil(() -> ContentManager.getInstance(main).getPurchaseItems() != null);
		// On tablets My Audio opens in the same modalFragment dialog that book info uses.
		main.showAudio(null);
		idle();
		DialogFragment modal = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("modalFragment");
		NavigationFragment nav = (NavigationFragment) modal.getChildFragmentManager().findFragmentById(R.id.modalRoot);
		shadowOf((ListView) top(nav).getView().findViewById(R.id.myAudioListView)).performItemClick(0);
		idle();
		top(nav).getView().findViewById(R.id.playButton).performClick();
		idle();
		assertTrue(top(nav) instanceof SinglePlayerFragment);

		pressBack(modal.getDialog());
		assertTrue(top(nav) instanceof AudioListFragment);
		pressBack(modal.getDialog());
		// The second back only pops to the root screen; the dialog stays up until the root itself
		// is backed out of.
		assertTrue(modal.getDialog().isShowing());
		assertTrue(top(nav) instanceof MyAudioFragment);

		pressBack(modal.getDialog());
		// The third back dismisses the dialog and removes its fragment from the activity's
		// manager.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("modalFragment"));
	}

	@Test
	public void storyPagerTabsSelectPages() throws Exception {
		DrawerActivity drawer = Robolectric.setupActivity(DrawerActivity.class);
		ListView rows = (ListView) drawer.findViewById(R.id.navigation_drawer);
		// The drawer list is populated so that it has a child view at index 2 to click.
		shadowOf(rows).populateItems();
		// The drawer's third row puts the story screen into the container's NavigationFragment;
		// the story lists load afterwards.
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		idle();
		waitUntil(() -> ContentManager.getInstance(drawer).getStoryLists() != null);
		NavigationFragment nav = (NavigationFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.container);
		Fragment story = top(nav);
		ViewGroup right = (ViewGroup) nav.getView().findViewById(R.id.rightBarButtonItem);
		// The story screen places a Traditional button in the bar's right item.
		assertEquals("Traditional", ((Button) right.getChildAt(0)).getText().toString());

		ViewPager pager = (ViewPager) story.getView().findViewById(R.id.pager);
		// The tab strip's first child is the row that holds one view per tab.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) story.getView().findViewById(R.id.tabs)).getChildAt(0);
		assertEquals(7, tabs.getChildCount());
		assertEquals("City Life", ((TextView) tabs.getChildAt(3)).getText().toString());
		tabs.getChildAt(3).performClick();
		idle();
		// Tapping tab 3 turns the pager to page 3 and moves the selection off tab 0.
		assertEquals(3, pager.getCurrentItem());
		assertTrue(tabs.getChildAt(3).isSelected());
		assertFalse(tabs.getChildAt(0).isSelected());

		// This is the opposite direction: turning the pager moves the tab selection.
		pager.setCurrentItem(5);
		idle();
		assertTrue(tabs.getChildAt(5).isSelected());
		assertFalse(tabs.getChildAt(3).isSelected());
	}
}
