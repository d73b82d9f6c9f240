/*
 * Opens the drawer's Modern Stories screen and reads story covers from the ViewPager's current
 * page. Chosen server paths are delayed, so the tests can leave a screen or switch tabs while an
 * answer or a download is still pending. The helpers find the shelf through the pager's adapter
 * and return null until it exists, so waitUntil can poll them while it idles the main looper. The
 * first test checks that leaving early removes the pager and that a download leaves the
 * bookshelf's rows unchanged; the second checks that progress shows on the cover that was clicked
 * after scrolling.
 */
package com.cyrito.kindle;

import static com.cyrito.kindle.ContentManagerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyrito.model.Book;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The drawer's story screens list the stories of a category and download them. */
public class StoriesTest extends ServerTest {

	/** The story shelf of the pager's current page. */
	private static BookshelfView shownShelf(DrawerActivity drawer) {
		ViewPager pager = (ViewPager) drawer.findViewById(R.id.pager);
		// A missing pager or adapter gives null rather than an exception, so waitUntil conditions
		// can poll before the screen is built.
		if (pager == null || pager.getAdapter() == null)
			return null;
		// The adapter's item for the current position is taken to be a Fragment.
		Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		// The fragment may exist before its view does; that case also gives null.
		return page.getView() == null ? null : (BookshelfView) page.getView().findViewById(R.id.bookshelfView);
	}

	private static ListAdapter shownStories(DrawerActivity drawer) {
		// Null when no shelf is shown, so callers check for it before asking the count.
		return shownShelf(drawer) == null ? null : shownShelf(drawer).getAdapter();
	}

	/** The bookshelf tab's three rows, each child by its English title or its class. */
	private static String shelfRows(DrawerActivity drawer) {
		StringBuilder rows = new StringBuilder();
		// Covers are written by their English title and other children by class name, joined by ",
		// " with a newline after each row; for example, two covers and a "See More" view give one
		// line of three entries. Callers first wait for the third row to exist.
		for (int id : new int[] { R.id.type1ListView, R.id.type2ListView, R.id.type3ListView }) {
			ViewGroup row = (ViewGroup) drawer.findViewById(id);
			for (int i = 0; i < row.getChildCount(); i++) {
				View child = row.getChildAt(i);
				rows.append(child instanceof CoverView ? ((CoverView) child).getEngTextView().getText() : child.getClass().getSimpleName())
						.append(i < row.getChildCount() - 1 ? ", " : "\n");
			}
		}
		return rows.toString();
	}

	/** Opens Modern Stories from the drawer and returns the shown page's stories once they are listed. */
	private static ListAdapter openModernStories(ListView items, final DrawerActivity drawer) throws Exception {
		// Drawer position 2 is Modern Stories.
		items.performItemClick(null, 2, 0);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter can exist before the list arrives, so this waits for at least one
				// story.
				return shownStories(drawer) != null && shownStories(drawer).getCount() > 0;
			}
		});
		return shownStories(drawer);
	}

	@Test
	public void modernStoriesAreListedAndAFreeOneDownloads() throws Exception {
		final DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
		ListView items = (ListView) drawer.findViewById(R.id.navigation_drawer);
		// left for the bookshelf before its list arrives, the stories screen goes quietly and takes its
		// pages along
		server.answerDelays.put("/stories", 1500);
		items.performItemClick(null, 2, 0);
		// After 100 ms the screen is built while the delayed /stories answer is still pending;
		// position 0 then leaves for the bookshelf.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertNotNull(shownStories(drawer));
		items.performItemClick(null, 0, 0);
		// Once the late list has reached ContentManager, no fragment may remain under the pager's
		// id.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ContentManager.getInstance(drawer).getStoryLists() != null;
			}
		});
		assertNull(drawer.getSupportFragmentManager().findFragmentById(R.id.pager));

		ListAdapter stories = openModernStories(items, drawer);
		ViewPager pager = (ViewPager) drawer.findViewById(R.id.pager);
		assertEquals("Family", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
		assertEquals(2, stories.getCount());
		CoverView first = (CoverView) stories.getView(0, null, null);
		assertEquals("My Family", first.getEngTextView().getText().toString());

		// Delays story 301's content so the bookshelf tab is shown while the download is still
		// running.
		server.answerDelays.put("/stories/301/content", 1500);
		first.getButton().performClick();
		// the bookshelf shows while the story downloads: its rows, "See More" last, are left as they are
		items.performItemClick(null, 0, 0);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return drawer.findViewById(R.id.type3ListView) != null && ((ViewGroup) drawer.findViewById(R.id.type3ListView)).getChildCount() > 0;
			}
		});
		// The rows are taken before the download finishes and compared once book_state reaches 2.
		String rows = shelfRows(drawer);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Book b = myBook(301);
				return b != null && b.book_state == 2;
			}
		});
		assertTrue(myBook(301).isStory);
		assertFalse(drawer.isFinishing());
		assertEquals(rows, shelfRows(drawer));
		// Reopened, the downloaded story's button reads "Read".
		assertEquals("Read", ((CoverView) openModernStories(items, drawer).getView(0, null, null)).getButton().getText().toString());
	}

	@Test
	public void aStoryDownloadedFromAScrolledShelfCountsUpOnItsOwnCover() throws Exception {
		Result lists = new Result();
		// The lists are fetched before any screen opens, so the test can edit them before the
		// drawer shows them.
		ContentManager.getInstance(ctx()).fetchStoryLists(lists);
		assertTrue(await(lists).ok);
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> traditional = (List<Map<String, Object>>) ContentManager.getInstance(ctx()).getStoryLists().get("Traditional");
		// twelve more stories of its category stand before My Family
		Map<String, Object> other = traditional.get(1);
		// Twelve copies of the second story, with ids 900 to 911, go in at the front, which moves
		// every earlier story down by twelve places.
		for (int i = 0; i < 12; i++) {
			Map<String, Object> story = new HashMap<String, Object>(other);
			story.put("id", 900 + i);
			traditional.add(0, story);
		}
		DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
		openModernStories((ListView) drawer.findViewById(R.id.navigation_drawer), drawer);
		BookshelfView shelf = shownShelf(drawer);
		shelf.setSelection(13);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Adapter position 12 becomes a child index by subtracting the first visible position; a
		// first visible position of 10, for example, gives child 2.
		CoverView shown = (CoverView) shelf.getChildAt(12 - shelf.getFirstVisiblePosition());
		assertEquals("My Family", shown.getEngTextView().getText().toString());
		shown.getButton().performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return myBook(301) != null && myBook(301).book_state == 2;
			}
		});
		// The clicked cover's own button shows the finished progress.
		assertEquals("100%", shown.getButton().getText().toString());
	}
}
