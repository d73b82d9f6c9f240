/*
 * Tests the notes screen, TestActivity: opened from the reader's notes link, it highlights a
 * member's note in the article text, deletes a note by long press, sends a selection to
 * AddNoteActivity and shows teacher notes read-only. It also covers the selection menu of
 * NotesActivity. The open helper stores the activity, list and text view in fields that highlight
 * and the tests then read, so it must run first; the NotesActivity test sets list and text itself.
 * Notes are added through ContentManager after signing up, and ContentManagerTest's Result and
 * await block until the call ends.
 */
package com.cyrito.kindle;

import static com.cyrito.kindle.ReaderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** The notes screen (TestActivity), opened from the reader's notes link, and its plainer form NotesActivity. */
public class NoteScreenTest extends ServerTest {

	/**
	 * These fields are set by open, except list and text, which the NotesActivity test assigns
	 * directly.
	 */
	private TestActivity notes;
	private ListView list;
	private TextView text;

	private void open(Intent intent, final int count) throws Exception {
		notes = Robolectric.buildActivity(TestActivity.class, intent).setup().get();
		list = (ListView) notes.findViewById(R.id.articleListView);
		text = (TextView) notes.findViewById(R.id.noteTextView);
		// The list and the article text both load asynchronously; waiting for the expected count
		// and for non-empty text avoids reading either half-loaded.
		waitUntil(() -> list.getAdapter().getCount() == count && text.length() > 0);
		// The list's rows are populated so tests can use getChildAt.
		shadowOf(list).populateItems();
	}

	private static void addNote(String text) throws Exception {
		ContentManagerTest.Result r = new ContentManagerTest.Result();
		// Adds the note for article 1011 with note type "1", explanation "explained" and colour
		// #FFFF00; the test fails unless the result is ok.
		ContentManager.getInstance(RuntimeEnvironment.getApplication()).addNote("1011", "1", text, "explained", "#FFFF00", r);
		assertTrue(ContentManagerTest.await(r).ok);
	}

	/** The note's highlight in the text, as [start, end]. */
	private int[] highlight() {
		Spanned s = (Spanned) text.getText();
		BackgroundColorSpan[] spans = s.getSpans(0, s.length(), BackgroundColorSpan.class);
		// Exactly one background span is required, so a missing or duplicated highlight fails
		// here.
		assertEquals(1, spans.length);
		return new int[] {s.getSpanStart(spans[0]), s.getSpanEnd(spans[0])};
	}

	@Test
	public void memberNotesAreHighlightedAndALongPressDeletesOne() throws Exception {
		ContentManagerTest.signUp("ann@example.com");
		addNote("小鳥");
		ReaderActivity reader = openFromList(ContentManagerTest.downloaded(101), 0);
		follow(page(reader), "notes://");
		open(shadowOf(reader).getNextStartedActivity(), 1);
		assertEquals("花開了", ((TextView) notes.findViewById(R.id.noteTitleTextView)).getText().toString());
		// 小鳥 covers characters 11 to 13 of the content quoted below: nine characters, two
		// newlines, then 小鳥. This is the range the highlight must match.
		assertEquals("小鳥", ((TextView) list.getChildAt(0).findViewById(R.id.noteText)).getText().toString());
		// "春天來了，花開了。\n\n小鳥在唱歌。"
		assertArrayEquals(new int[] {11, 13}, highlight());

		// The long-click listener is called directly, and it shows a confirmation dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Do you want to delete this note?", shadowOf(dialog).getMessage().toString());
		// Confirming deletes the note on the server; once the list is empty, the text must carry
		// no highlight span.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 0);
		assertEquals(0, ((Spanned) text.getText()).getSpans(0, text.length(), BackgroundColorSpan.class).length);
	}

	@Test
	public void aSelectionIsAddedAsANoteThroughAddNoteActivity() throws Exception {
		ContentManagerTest.signUp("ann@example.com");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestActivity.class).putExtra("article_id", "1011")
				.putExtra("note_type", "1").putExtra("content", "春天來了，花開了。");
		open(intent, 0);
		text.requestFocus();
		// The selection is set backwards, anchor 8 to focus 5. In 春天來了，花開了。 that is characters 5
		// to 8, 花開了, and the note text asserted below shows that the order does not matter.
		Selection.setSelection((Spannable) text.getText(), 8, 5);
		RoboMenu menu = new RoboMenu();
		// The callback needs an ActionMode, and Mode supplies one whose methods do nothing except
		// record finish.
		ActionMode mode = new Mode();
		ActionMode.Callback callback = text.getCustomSelectionActionModeCallback();
		callback.onCreateActionMode(mode, menu);
		assertEquals("Add Note", menu.getItem(0).getTitle().toString());
		// Choosing Add Note starts AddNoteActivity with the selected text and the article id.
		callback.onActionItemClicked(mode, menu.getItem(0));
		Intent add = shadowOf(notes).getNextStartedActivity();
		assertEquals(AddNoteActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("花開了", add.getStringExtra("note_text"));
		assertEquals("1011", add.getStringExtra("article_id"));
	}

	@Test
	public void teacherNotesAreReadOnly() throws Exception {
		ContentManagerTest.signUp("ann@example.com");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestActivity.class).putExtra("article_id", "1011")
				.putExtra("note_type", "1").putExtra("content", "春天來了，花開了。").putExtra("is_teacher_note", true)
				.putExtra("teacher_id", "7");
		open(intent, 1);
		assertEquals("The flowers have opened.", ((TextView) list.getChildAt(0).findViewById(R.id.noteContent)).getText().toString());
		// The teacher's note covers 花開了, characters 5 to 8.
		assertArrayEquals(new int[] {5, 8}, highlight());
		// Read-only means no long-click delete and no text selection for adding notes.
		assertNull(list.getOnItemLongClickListener());
		assertFalse(text.isTextSelectable());
	}

	@Test
	public void notesActivityHighlightsTheNotesAndKeepsAddNoteOnceThePlatformPreparesTheMenu() throws Exception {
		ContentManagerTest.signUp("ann@example.com");
		addNote("花開了");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotesActivity.class).putExtra("article_id", "1011")
				.putExtra("note_type", "1").putExtra("content", "春天來了，花開了。");
		NotesActivity activity = Robolectric.buildActivity(NotesActivity.class, intent).setup().get();
		list = (ListView) activity.findViewById(R.id.articleListView);
		text = (TextView) activity.findViewById(R.id.noteTextView);
		waitUntil(() -> list.getAdapter().getCount() == 1 && text.length() > 0);
		assertArrayEquals(new int[] {5, 8}, highlight());
		RoboMenu menu = new RoboMenu();
		ActionMode.Callback callback = text.getCustomSelectionActionModeCallback();
		callback.onCreateActionMode(new Mode(), menu);
		// The platform calls onPrepareActionMode after onCreateActionMode; the menu must still
		// hold only Add Note after both.
		callback.onPrepareActionMode(new Mode(), menu);
		assertEquals(1, menu.size());
		assertEquals("Add Note", menu.getItem(0).getTitle().toString());
	}

	/** An action mode that only records that it was finished. */
	private static class Mode extends ActionMode {
		boolean finished;
		public void setTitle(CharSequence title) {}
		public void setTitle(int resId) {}
		public void setSubtitle(CharSequence subtitle) {}
		public void setSubtitle(int resId) {}
		public void setCustomView(View view) {}
		public void invalidate() {}
		public void finish() { finished = true; }
		public Menu getMenu() { return null; }
		public CharSequence getTitle() { return null; }
		public CharSequence getSubtitle() { return null; }
		public View getCustomView() { return null; }
		public MenuInflater getMenuInflater() { return null; }
	}
}
