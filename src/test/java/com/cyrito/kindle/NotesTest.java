package com.cyrito.kindle;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class NotesTest extends ServerTest {

	static class JSONResult implements ContentManager.JSONFetchListener {
		JSONObject json;
		public void onSuccess(JSONObject jsonObject) { json = jsonObject; }
		public void onFailed(String message) { }
	}

	private TestActivity open(Intent intent) throws Exception {
		return Robolectric.buildActivity(TestActivity.class, intent).setup().get();
	}

	private static Intent notesOf(String articleId) {
		return new Intent(ContentManagerTest.ctx(), TestActivity.class).putExtra("article_id", articleId)
				.putExtra("note_type", "1").putExtra("content", "春天來了，花開了。小鳥在唱歌。")
				.putExtra("article_title", "花開了");
	}

	private static void waitForRows(final ListView list, final int rows) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == rows;
			}
		});
	}

	@Test
	public void memberNotesAreListedAndDeleted() throws Exception {
		ContentManagerTest.signUp("ann@example.com");
		ContentManagerTest.Result r = new ContentManagerTest.Result();
		ContentManager.getInstance(ContentManagerTest.ctx()).addNote("1011", "1", "小鳥", "little birds", "#FF0000", r);
		assertTrue(ContentManagerTest.await(r).ok);
		ListView list = (ListView) open(notesOf("1011")).findViewById(R.id.articleListView);
		waitForRows(list, 1);
		assertEquals("小鳥", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.noteText)).getText().toString());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForRows(list, 0);
		list = (ListView) open(notesOf("1011")).findViewById(R.id.articleListView);
		waitForRows(list, 0);
	}

	@Test
	public void teacherNotesAreListedWithoutDelete() throws Exception {
		ContentManagerTest.signUp("kid@example.com");
		ContentManagerTest.Result r = new ContentManagerTest.Result();
		ContentManager.getInstance(ContentManagerTest.ctx()).useCode("SCHOOL-A", r);
		assertTrue(ContentManagerTest.await(r).ok);
		final JSONResult articles = new JSONResult();
		ContentManager.getInstance(ContentManagerTest.ctx()).getNoteArticle(articles);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return articles.json != null;
			}
		});
		assertEquals(1011, articles.json.getJSONArray("data").getJSONObject(0).getInt("books_articles_id"));
		String teacherId = articles.json.getJSONArray("data").getJSONObject(0).getString("teacher_id");
		ListView list = (ListView) open(notesOf("1011").putExtra("is_teacher_note", true).putExtra("teacher_id", teacherId))
				.findViewById(R.id.articleListView);
		waitForRows(list, 1);
		assertEquals("The flowers have opened.", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.noteContent)).getText().toString());
		assertNull(list.getOnItemLongClickListener());
	}
}
