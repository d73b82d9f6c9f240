/*
 * Tests the Account screen's Teacher Notes path. A pupil who joined two classes by code sees the
 * downloaded articles their teachers noted, and each row opens the notes screen with that row's
 * teacher id. The notes screen lists the teacher's note with no long-click listener. The helpers
 * run pending fragment transactions and wait for list rows before clicks, because clicks only
 * queue transactions and the rows load asynchronously.
 */
package com.cyrito.kindle;

import static com.cyrito.kindle.ContentManagerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NotesTest extends ServerTest {

	/**
	 * Runs the pending transactions of the activity's manager and then of the navigation
	 * fragment's child manager, so the fragment returned is the one a click just pushed.
	 */
	private static Fragment top(FragmentManager fm) {
		fm.executePendingTransactions();
		Fragment nav = fm.findFragmentById(R.id.account_fragment_container);
		nav.getChildFragmentManager().executePendingTransactions();
		return nav.getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	private static ListView rows(Fragment fragment, int id) throws Exception {
		final ListView list = (ListView) fragment.getView().findViewById(id);
		// The rows load asynchronously; populateItems then creates their views, so
		// performItemClick can reach them.
		waitUntil(() -> list.getAdapter().getCount() > 0);
		shadowOf(list).populateItems();
		return list;
	}

	/** Account → Teacher Notes lists the downloaded articles the pupil's teachers noted; a row shows its teacher's read-only. */
	@Test
	public void teacherNotesListTheNotedArticlesAndOpenThemReadOnly() throws Exception {
		signUp("kid@example.com");
		Result r = new Result();
		ContentManager.getInstance(ctx()).useCode("SCHOOL-A", r);
		assertTrue(await(r).ok);
		// a second class: teacher 9 noted the book's other article
		ContentManager.getInstance(ctx()).useCode("SCHOOL-C", r = new Result());
		assertTrue(await(r).ok);
		downloaded(101);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.showAccount(null);
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		FragmentManager fm = account.getSupportFragmentManager();
		// Row 4 of the account list is Teacher Notes.
		shadowOf(rows(top(fm), R.id.listView)).performItemClick(4);
		ListView articles = rows(top(fm), R.id.articleListView);
		// One article per teacher: row 0 for teacher 7 and row 1 for teacher 9 from the second
		// class.
		assertEquals(2, articles.getAdapter().getCount());
		shadowOf(articles).performItemClick(1);
		assertEquals("9", shadowOf(account).getNextStartedActivity().getStringExtra("teacher_id"));
		shadowOf(articles).performItemClick(0);
		Intent intent = shadowOf(account).getNextStartedActivity();
		assertEquals("7", intent.getStringExtra("teacher_id"));
		TestActivity notes = Robolectric.buildActivity(TestActivity.class, intent).setup().get();
		final ListView list = (ListView) notes.findViewById(R.id.articleListView);
		waitUntil(() -> list.getAdapter().getCount() == 1);
		// The row view is bound straight from the adapter, because this list was never populated.
		assertEquals("The flowers have opened.", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.noteContent)).getText().toString());
		assertNull(list.getOnItemLongClickListener());
	}
}
