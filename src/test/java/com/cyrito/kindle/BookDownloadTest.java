/*
 * Tests the main screen's three book rows, the download of a book from a row or from the shelves,
 * and My Books' delete and resume. startMain sets the main field and showMyBooks sets the books
 * field. The helpers read those fields, so startMain has to run before listAdapter or cover, and
 * showMyBooks before shelf or myBookView. Downloads are checked through Book records in the
 * database, the files in IMAGE_DIR and AUDIO_DIR, and each cover's CoverState.
 */
package com.cyrito.kindle;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TabHost;

import com.cyrito.kindle.CoverView.CoverState;
import com.cyrito.model.Article;
import com.cyrito.model.Book;
import com.cyrito.model.Paragraph;
import com.cyrito.model.Vocabulary;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen's book lists, and a book downloaded from them. */
public class BookDownloadTest extends ServerTest {

	private MainActivity main;

	/**
	 * Waits until the free row has an adapter with at least one item; before the lists load,
	 * getAdapter can still return null.
	 */
	private MainActivity startMain() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return listAdapter(R.id.type1ListView) != null && listAdapter(R.id.type1ListView).getCount() > 0;
			}
		});
		return main;
	}

	private ListAdapter listAdapter(int id) {
		return ((HorizontialListView) main.findViewById(id)).getAdapter();
	}

	/** The cover bound for a row's book with this id. */
	private CoverView cover(int listId, int bookId) {
		// getView with a null convertView builds a new view, so the cover shows the adapter's data
		// at the time of the call, not the view on screen. optInt returns 0 when an item has no
		// id, and the method returns null when no JSONObject item matches.
		HorizontialListView list = (HorizontialListView) main.findViewById(listId);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof JSONObject && ((JSONObject) item).optInt("id") == bookId)
				return (CoverView) adapter.getView(i, null, list);
		}
		return null;
	}

	/**
	 * Searches every stored Book by its book_id, not by its database id, and returns null once a
	 * book has been deleted.
	 */
	private static Book myBook(final int bookId) {
		for (Book b : Book.listAll(Book.class))
			if (b.book_id == bookId)
				return b;
		return null;
	}

	/**
	 * The tests wait for state 2 after a download completes and for state 1 after the failed one.
	 */
	private static void waitForState(final int bookId, final int state) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Book b = myBook(bookId);
				return b != null && b.book_state == state;
			}
		});
	}

	@Test
	public void mainScreenFillsTheFreeNewAndOldRows() throws Exception {
		startMain();
		assertEquals("Spring Is Here", cover(R.id.type1ListView, 101).getEngTextView().getText().toString());
		assertEquals(CoverState.CoverStateFree, cover(R.id.type1ListView, 101).getCoverState());
		assertEquals(1, listAdapter(R.id.type2ListView).getCount());
		assertNotNull(cover(R.id.type2ListView, 102));
		// two back issues and the "See More" button
		assertEquals(3, listAdapter(R.id.type3ListView).getCount());
	}

	@Test
	public void freeBookDownloadsToRead() throws Exception {
		startMain();
		// a school code, entered with the screen built for user type 1, makes the user type 2
		ContentManagerTest.signUp("kid@example.com");
		ContentManagerTest.Result code = new ContentManagerTest.Result();
		ContentManager.getInstance(main).useCode("SCHOOL-A", code);
		assertTrue(ContentManagerTest.await(code).ok);
		// A cover built through getView still has its button wired, so this click starts the real
		// download.
		cover(R.id.type1ListView, 101).getButton().performClick();
		waitForState(101, 2);
		// After the stored state changes, the looper runs for 100 ms so the row updates. The check
		// then reads child 0, the view that is really shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(CoverState.CoverStateRead, ((CoverView) ((HorizontialListView) main.findViewById(R.id.type1ListView)).getChildAt(0)).getCoverState());

		Book book = myBook(101);
		// The where clauses use the database id of the Book record (getId), while myBook matches
		// the server's book_id.
		List<Article> articles = Article.find(Article.class, "book=?", book.getId() + "");
		assertEquals(2, articles.size());
		// stored last first, so the screens' reversed lists read in order
		assertEquals("The Flowers Bloom", articles.get(1).title_en);
		// -1f with a delta of 0 means the article has no score yet.
		assertEquals(-1f, articles.get(1).score, 0);
		List<Paragraph> paragraphs = Paragraph.find(Paragraph.class, "article=?", articles.get(1).getId() + "");
		assertEquals("春天來了，花開了。", paragraphs.get(1).contents);
		assertTrue(paragraphs.get(0).more.startsWith("唱歌||"));
		assertEquals(2, Vocabulary.find(Vocabulary.class, "book=?", book.getId() + "").size());
		// File.length returns 0 for a file that does not exist, so this checks that the cover
		// image exists and has content.
		assertTrue(new File(ContentManager.IMAGE_DIR, book.imageName).length() > 0);
		assertTrue(new File(ContentManager.AUDIO_DIR, articles.get(1).audio_name).exists());
		// The download queue is keyed by book_id; a progress of 100 means the download finished.
		assertEquals(100, ContentManager.getInstance(main).getDownloadQueue().get(101).getProgress());
		assertEquals(CoverState.CoverStateRead, cover(R.id.type1ListView, 101).getCoverState());

		// Simplified, then Traditional again: the tab shows the shelf, where a download counts up and reads "Read"
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// Switching away and back rebuilds the shelf, whose cover at child 1 is book 102.
		tabs.setCurrentTab(1);
		tabs.setCurrentTab(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		BookshelfView shelf = (BookshelfView) main.findViewById(R.id.bookshelfView);
		CoverView winter = (CoverView) shelf.getChildAt(1);
		assertEquals("Winter Tales", winter.getEngTextView().getText().toString());
		winter.getButton().performClick();
		waitForState(102, 2);
		// The button reads "100%" as soon as the state is 2, before the looper runs; after the
		// idle, the shown cover is in the Read state.
		assertEquals("100%", winter.getButton().getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(CoverState.CoverStateRead, ((CoverView) shelf.getChildAt(1)).getCoverState());
	}

	private MyBooksActivity books;

	/** My Books as the main screen opens it on a phone: its own activity. */
	private MyLibriesFragment showMyBooks() throws Exception {
		// Every started intent is drained and the last one is kept for MyBooksActivity; if none
		// was started, the activity gets a null intent.
		main.findViewById(R.id.mybooksBtn).performClick();
		Intent intent = null;
		for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null;)
			intent = next;
		books = Robolectric.buildActivity(MyBooksActivity.class, intent).setup().get();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shelf() != null;
			}
		});
		// The navigation fragment sits in android.R.id.content, and its child manager holds the
		// shown My Books fragment in R.id.fragmentContainer.
		Fragment nav = books.getSupportFragmentManager().findFragmentById(android.R.id.content);
		return (MyLibriesFragment) nav.getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	/**
	 * Returns null until MyBooksActivity has laid out its shelf, which is why showMyBooks waits
	 * for it.
	 */
	private BookshelfView shelf() {
		return (BookshelfView) books.findViewById(R.id.bookshelfView);
	}

	/**
	 * Like cover, this builds a new view from the adapter rather than reading the one on screen.
	 */
	private BookView myBookView(int position) {
		return (BookView) shelf().getAdapter().getView(position, null, shelf());
	}

	/** The cover the shelf shows at this position, where the download's broadcasts reach it. */
	private BookView shownBookView(int position) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The child index is the position minus the first visible position: with position 12 and
		// first visible position 10, it is child 2. The looper runs first so the layout reflects
		// setSelection.
		return (BookView) shelf().getChildAt(position - shelf().getFirstVisiblePosition());
	}

	@Test
	public void failedDownloadIsReportedAndResumesFromMyBooks() throws Exception {
		// a story downloaded first stands before the book in My Books' table
		ContentManager.getInstance(RuntimeEnvironment.getApplication()).downloadBook(new JSONObject().put("id", 301).put("isStory", true), null);
		// The downloaded story 301 and the twelve books saved below push book 101 to shelf
		// position 12, which the test reads after scrolling.
		waitForState(301, 2);
		// and twelve more books, so the shelf is scrolled to show it
		for (int i = 0; i < 12; i++) {
			// These rows are saved straight to the database with state 2 and no server data, only
			// to fill the shelf.
			Book b = new Book();
			b.book_id = 900 + i;
			b.book_state = 2;
			b.publishedDate = "2025-01-01";
			b.save();
		}
		startMain();
		// Connections to the dead port fail, so the download ends with the error dialog and state
		// 1.
		pointAt(deadPort());
		cover(R.id.type1ListView, 101).getButton().performClick();
		waitForState(101, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please check your internet state and try again later.", shadowOf(dialog).getMessage().toString());
		assertEquals(CoverState.CoverStateDownloading, cover(R.id.type1ListView, 101).getCoverState());

		// The server port is set back before My Books opens, so the resumed download can succeed.
		pointAt(server.getPort());
		showMyBooks();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		shelf().setSelection(12);
		assertEquals("failed", shownBookView(12).getDownloadTextView().getText().toString());
		shownBookView(12).getCoverButton().performClick();
		waitForState(101, 2);
		// the open shelf counted up on the book's own cover and shows it readable
		BookView cover = shownBookView(12);
		assertEquals("100%", cover.getDownloadTextView().getText().toString());
		// INVISIBLE, not GONE, is expected for the download info once the book is readable.
		assertEquals(View.INVISIBLE, cover.getDownloadInfoView().getVisibility());
		cover.getCoverButton().performClick();
		// A click on a readable cover opens ArticleListActivity.
		assertEquals(ArticleListActivity.class.getName(), shadowOf(books).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void downloadedBookIsDeletedFromMyBooks() throws Exception {
		startMain();
		// a date without "-" shows as it is, on the main screen and in My Books
		((JSONObject) listAdapter(R.id.type1ListView).getItem(0)).put("chukan_date", "2025");
		// The date is changed in the adapter's JSON item, and cover builds a new view from it, so
		// "2025" shows without a reload.
		assertEquals("2025", cover(R.id.type1ListView, 101).getDateView().getText().toString());
		cover(R.id.type1ListView, 101).getButton().performClick();
		waitForState(101, 2);
		final File cover = new File(ContentManager.IMAGE_DIR, myBook(101).imageName);
		assertTrue(cover.exists());

		// Edit mode is what makes the delete buttons visible.
		showMyBooks().toggleEditMode(null);
		assertEquals("2025", myBookView(0).getDateTextView().getText().toString());
		assertEquals(View.VISIBLE, myBookView(0).getDeleteButton().getVisibility());
		myBookView(0).getDeleteButton().performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shelf().getAdapter().getCount() == 0;
			}
		});
		assertNull(myBook(101));
		// Deleting a book also removes all of its Article and Paragraph rows and its cover file,
		// and the main screen's row shows the book as free again.
		assertEquals(0, Article.listAll(Article.class).size());
		assertEquals(0, Paragraph.listAll(Paragraph.class).size());
		assertFalse(cover.exists());
		assertEquals(CoverState.CoverStateFree, cover(R.id.type1ListView, 101).getCoverState());
	}

	/**
	 * Port 0 lets the system pick a free port; the socket is closed right away, so nothing listens
	 * on the returned port.
	 */
	private static int deadPort() throws Exception {
		java.net.ServerSocket socket = new java.net.ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}
}
