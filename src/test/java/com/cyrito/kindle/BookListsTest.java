package com.cyrito.kindle;

import static com.cyrito.kindle.ContentManagerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyrito.kindle.CoverView.CoverState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Back issues, push payloads and the expired-account rule, on the screens that show book lists. */
public class BookListsTest extends ServerTest {

	/**
	 * Blocks until the listener gets onSuccess or onFailed, so ok on the returned Result is
	 * already true or false.
	 */
	private static Result fetchLists() throws Exception {
		Result r = new Result();
		ContentManager.getInstance(ctx()).fetchBookLists(r);
		return await(r);
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<JSONObject> list(String charset, String key) {
		// The cast assumes getBookLists maps charset to list name to books. An unknown charset
		// makes the first get return null and the chained get throw. The list comes straight out
		// of the stored maps, so changes to it are seen by the screens.
		return ((HashMap<String, HashMap<String, ArrayList<JSONObject>>>) ContentManager.getInstance(ctx()).getBookLists()).get(charset).get(key);
	}

	private static String title(ListAdapter row, int position) {
		// Builds a fresh CoverView for the position, with no view to reuse, and reads the text of
		// its English title.
		return ((CoverView) row.getView(position, null, null)).getEngTextView().getText().toString();
	}

	@Test
	public void backIssuesFillOneRowPerYear() throws Exception {
		assertTrue(fetchLists().ok);
		BackIssueActivity issues = Robolectric.buildActivity(BackIssueActivity.class,
				new Intent(ctx(), BackIssueActivity.class).putExtra(BackIssueActivity.LANG, "tradition")).setup().get();
		BookshelfView shelf = (BookshelfView) issues.findViewById(R.id.bookshelfView);
		// The shelf runs from last year back to 2013, newest first. So it has lastYear − 2013 + 1
		// rows, and the year Y sits at row lastYear − Y.
		int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
		assertEquals(lastYear - 2013 + 1, shelf.getAdapter().getCount());
		ListAdapter row2025 = ((HorizontialListView) shelf.getAdapter().getView(lastYear - 2025, null, shelf)).getAdapter();
		ListAdapter row2024 = ((HorizontialListView) shelf.getAdapter().getView(lastYear - 2024, null, shelf)).getAdapter();
		assertEquals(1, row2025.getCount());
		assertEquals("Summer Days", title(row2025, 0));
		assertEquals("Happy New Year", title(row2024, 0));
	}

	private MainActivity mainWithPush(String type) throws Exception {
		// Builds a push payload that holds only a type field, under the com.parse.Data extra, and
		// starts MainActivity with it.
		Intent intent = new Intent(ctx(), MainActivity.class).putExtra("com.parse.Data", "{\"type\":\"" + type + "\"}");
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	@Test
	public void newBookPushReloadsTheLists() throws Exception {
		assertTrue(fetchLists().ok);
		// The list is emptied first so that the size check below can only pass if the push made
		// the lists load again.
		list("tradition", "new").clear();
		mainWithPush("new book");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list("tradition", "new").size() == 1;
			}
		});
	}

	@Test
	public void newsPushOpensTheNewsList() throws Exception {
		assertTrue(fetchLists().ok);
		MainActivity main = mainWithPush("news");
		// The news push is expected to start NewsActivity straight away, and that intent is then
		// used to build the screen.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(NewsActivity.class.getName(), started.getComponent().getClassName());

		NewsActivity news = Robolectric.buildActivity(NewsActivity.class, started).setup().get();
		final ListView list = (ListView) news.findViewById(R.id.newsListView);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		});
		// Each adapter item is a map whose title is read with the "title" key.
		assertEquals("Winter issue is out", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("title"));
	}

	@Test
	public void closingTheMainScreenDropsTheCatalogueButNotTheUser() throws Exception {
		signUp("ann@example.com");
		org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The catalogue loads after setup, so the test waits for it before tearing the screen
		// down.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !ContentManager.getInstance(ctx()).getBookLists().isEmpty();
			}
		});
		main.pause().stop().destroy();
		assertTrue(ContentManager.getInstance(ctx()).getBookLists().isEmpty());
		// Both the parsed lists and the raw list must be empty, while the signed-in user stays
		// signed in.
		assertTrue(ContentManager.getInstance(ctx()).rawBookLists.isEmpty());
		assertTrue(ContentManager.getInstance(ctx()).userSignedIn());
	}

	@Test
	public void expiredSchoolAccountIsRefusedReading() throws Exception {
		signUp("kid@example.com");
		Result code = new Result();
		// The server accepts this code, and the account it gives is expired, as the next check
		// shows.
		ContentManager.getInstance(ctx()).useCode("SCHOOL-OLD", code);
		assertTrue(await(code).ok);
		assertTrue(ContentManager.getInstance(ctx()).getUser().expired);
		// Book 101 is downloaded so that its cover shows the Read state.
		downloaded(101);
		// twelve more books stand ahead of them on the shelf
		for (int i = 0; i < 12; i++)
			list("tradition", "free").add(0, new JSONObject(list("tradition", "old").get(0).toString()).put("id", 900 + i));

		// Each added book is a separate copy of the first old book, made through toString, with
		// ids 900 to 911.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final BookshelfView shelf = (BookshelfView) main.findViewById(R.id.bookshelfView);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shelf.getAdapter() != null && shelf.getAdapter().getCount() > 0;
			}
		});
		// The cover is found by id, not by position. If book 101 is not on the shelf, cover stays
		// null and the next call throws.
		CoverView cover = null;
		for (int i = 0; i < shelf.getAdapter().getCount(); i++)
			if (((JSONObject) shelf.getAdapter().getItem(i)).optInt("id") == 101)
				cover = (CoverView) shelf.getAdapter().getView(i, null, shelf);
		assertEquals(CoverState.CoverStateRead, cover.getCoverState());
		cover.getButton().performClick();
		// On an expired account a tap shows the account_expired alert and starts no activity.
		assertEquals(main.getString(R.string.account_expired),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(main).getNextStartedActivity());

		// one downloaded from the shelf scrolled to its end counts up on its own cover
		shelf.setSelection(15);
		// Idling lets the list lay out at the new selection before its children are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// getChildAt counts only the visible children, so adapter position 13 is offset by the
		// first visible position.
		CoverView shown = (CoverView) shelf.getChildAt(13 - shelf.getFirstVisiblePosition());
		assertEquals("Winter Tales", shown.getEngTextView().getText().toString());
		shown.getButton().performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The tap downloads book 102. When its entry reaches book_state 2, the same
				// cover's button reads 100%.
				return myBook(102) != null && myBook(102).book_state == 2;
			}
		});
		assertEquals("100%", shown.getButton().getText().toString());
	}
}
