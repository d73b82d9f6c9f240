package com.cyrito.kindle;

import static com.cyrito.kindle.ContentManagerTest.*;
import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyrito.model.Book;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The drawer's story screens list the stories of a category and download them. */
public class StoriesTest extends ServerTest {

	/** The story shelf of the pager's current page. */
	private static ListAdapter shownStories(DrawerActivity drawer) {
		ViewPager pager = (ViewPager) drawer.findViewById(R.id.pager);
		if (pager == null || pager.getAdapter() == null)
			return null;
		Fragment page = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem());
		return page.getView() == null ? null : ((BookshelfView) page.getView().findViewById(R.id.bookshelfView)).getAdapter();
	}

	/** The bookshelf tab's three rows, each child by its English title or its class. */
	private static String shelfRows(DrawerActivity drawer) {
		StringBuilder rows = new StringBuilder();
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
		items.performItemClick(null, 2, 0);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shownStories(drawer) != null && shownStories(drawer).getCount() > 0;
			}
		});
		return shownStories(drawer);
	}

	@Test
	public void modernStoriesAreListedAndAFreeOneDownloads() throws Exception {
		final DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
		ListView items = (ListView) drawer.findViewById(R.id.navigation_drawer);
		ListAdapter stories = openModernStories(items, drawer);
		ViewPager pager = (ViewPager) drawer.findViewById(R.id.pager);
		assertEquals("Family", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
		assertEquals(2, stories.getCount());
		CoverView first = (CoverView) stories.getView(0, null, null);
		assertEquals("My Family", first.getEngTextView().getText().toString());

		server.answerDelays.put("/stories/301/content", 1500);
		first.getButton().performClick();
		// the bookshelf shows while the story downloads: its rows, "See More" last, are left as they are
		items.performItemClick(null, 0, 0);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return drawer.findViewById(R.id.type3ListView) != null && ((ViewGroup) drawer.findViewById(R.id.type3ListView)).getChildCount() > 0;
			}
		});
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
		assertEquals("Read", ((CoverView) openModernStories(items, drawer).getView(0, null, null)).getButton().getText().toString());
	}
}
