/*
 * Tests ContentManager's account, code, purchase, credential and trial-article handling against
 * the server from ServerTest, and checks its JSON and preference helpers. Result and await turn
 * the listener callbacks into blocking calls. signUp, downloaded and myBook create the state that
 * other tests, such as BookListsTest through a static import, depend on. Most tests need a
 * signed-up user first, because codes and purchases act on the current account.
 */
package com.cyrito.kindle;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrito.model.Book;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** ContentManager's own rules and helpers, against the stand-in server. */
public class ContentManagerTest extends ServerTest {

	/** A DataFetchListener that records its outcome; other tests use it too. */
	static class Result implements ContentManager.DataFetchListener {
		/**
		 * The Boolean is boxed: null means no callback has run yet, and await polls for that.
		 */
		Boolean ok;
		String message;
		public void onSuccess() { ok = true; }
		/**
		 * A failure keeps the server's message, which tests compare word for word.
		 */
		public void onFailed(String m) { ok = false; message = m; }
	}

	static Result await(final Result r) throws Exception {
		// Returns the same Result once either callback has run.
		waitUntil(new Callable<Boolean>() { public Boolean call() { return r.ok != null; } });
		return r;
	}

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	static void signUp(String email) throws Exception {
		Result r = new Result();
		// The password "secret" and the country "TW" are fixed here. The auto sign-in test expects
		// "secret" back.
		ContentManager.getInstance(ctx()).signUpUser("Ann", email, "secret", "TW", r);
		// The failure message becomes the assertion message, so a refused sign-up shows why.
		assertTrue(await(r).message, r.ok);
	}

	/** Downloads a book of the catalogue through ContentManager and returns its My Books entry. */
	static Book downloaded(final int bookId) throws Exception {
		ContentManager cm = ContentManager.getInstance(ctx());
		// The catalogue is fetched only when the raw list is empty, so a list that is already
		// loaded is reused.
		if (cm.rawBookLists.isEmpty())
			assertTrue(await(fetchLists()).ok);
		for (JSONObject book : cm.rawBookLists)
			if (book.optInt("id") == bookId)
				cm.downloadBook(book, ctx());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return myBook(bookId) != null && myBook(bookId).book_state == 2;
			}
		});
		return myBook(bookId);
	}

	/**
	 * Unlike the helper in BookListsTest, this one returns without waiting, and its caller awaits.
	 */
	private static Result fetchLists() {
		Result r = new Result();
		ContentManager.getInstance(ctx()).fetchBookLists(r);
		return r;
	}

	static Book myBook(int bookId) {
		// Scans every stored Book row and returns the first with a matching book_id, or null.
		for (Book b : Book.listAll(Book.class))
			if (b.book_id == bookId)
				return b;
		return null;
	}

	@Test
	public void serverRefusesATakenEmailAndAWrongPassword() throws Exception {
		signUp("ann@example.com");
		Result again = new Result();
		// A second sign-up with the same email is refused, even with a null country.
		ContentManager.getInstance(ctx()).signUpUser("Bob", "ann@example.com", "other", null, again);
		assertEquals("This email is already registered.", await(again).message);
		Result wrong = new Result();
		ContentManager.getInstance(ctx()).signInUser("ann@example.com", "nope", wrong);
		assertEquals("Wrong email or password.", await(wrong).message);
	}

	@Test
	public void schoolCodeChangesTheAccountAndAWrongCodeFails() throws Exception {
		signUp("kid@example.com");
		ContentManager cm = ContentManager.getInstance(ctx());
		Result wrong = new Result();
		cm.useCode("NOPE", wrong);
		assertEquals("The code is not valid.", await(wrong).message);
		Result empty = new Result();
		// An empty code fails too, and neither failure moves the user off type 1.
		cm.useCode("", empty);
		assertFalse(await(empty).ok);
		assertEquals(1, cm.getUser().type);

		Result ok = new Result();
		// After SCHOOL-B the user is type 3 with model "1", is not expired, and has the english
		// view setting at 0.
		cm.useCode("SCHOOL-B", ok);
		assertTrue(await(ok).ok);
		assertEquals(3, cm.getUser().type);
		assertEquals("1", cm.getUser().model);
		assertFalse(cm.getUser().expired);
		assertEquals(0, cm.getUser().viewSetting.optInt("english"));
	}

	@Test
	public void boughtStoryCountsAsPurchasedStoryOnly() throws Exception {
		signUp("buyer@example.com");
		ContentManager cm = ContentManager.getInstance(ctx());
		Result r = new Result();
		// buyBook only builds the request, so the test adds it to a fresh Volley queue itself.
		com.android.volley.toolbox.Volley.newRequestQueue(ctx()).add(cm.buyBook("302", true, r));
		assertTrue(await(r).ok);
		assertTrue(cm.isStoryPurchased("302"));
		// Buying with true marks the story as purchased, not the whole book with the same id.
		assertFalse(cm.isBookPurchased("302"));
	}

	@Test
	public void credentialsAreKeptObscuredForAutoSignIn() throws Exception {
		signUp("keep@example.com");
		SharedPreferences raw = ctx().getSharedPreferences("CredentialPersistence", Context.MODE_PRIVATE);
		// The stored file holds neither the email in plain form nor an "email" key.
		assertFalse(raw.getAll().toString().contains("keep@example.com"));
		assertFalse(raw.getAll().containsKey("email"));

		// A fresh instance has to rebuild the user from the stored preferences alone.
		resetContentManager();
		ContentManager fresh = ContentManager.getInstance(ctx());
		assertTrue(fresh.needAutoSignIn());
		assertEquals("keep@example.com", fresh.getUser().email);
		assertEquals("secret", fresh.getUser().password);
	}

	@Test
	public void obscuredPreferencesReadBackEveryType() {
		// Wraps a plain preferences file. Values of every type written through the wrapper must
		// read back unchanged, including a non-ASCII string.
		SharedPreferences prefs = new ObscuredSharedPreferences(ctx(), ctx().getSharedPreferences("t", Context.MODE_PRIVATE));
		prefs.edit().putBoolean("b", true).putInt("i", 7).putString("s", "文字").commit();
		assertTrue(prefs.getBoolean("b", false));
		assertEquals(7, prefs.getInt("i", 0));
		assertEquals("文字", prefs.getString("s", null));
		assertTrue(prefs.contains("s"));
		assertEquals("文字", prefs.getAll().get("s"));
		prefs.edit().remove("s").commit();
		// Once the key is removed, its default comes back.
		assertEquals("none", prefs.getString("s", "none"));
	}

	@Test
	public void toJSONConvertsNestedMapsAndLists() throws Exception {
		Map<String, Object> inner = new HashMap<String, Object>();
		inner.put("n", 1);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("list", new ArrayList<Object>(Arrays.asList("a", inner)));
		// Nested maps and lists must become JSONObject and JSONArray as well, so the inner map is
		// reachable through getJSONObject.
		JSONObject json = (JSONObject) JsonHelper.toJSON(map);
		assertEquals(1, json.getJSONArray("list").getJSONObject(1).getInt("n"));
	}

	@Test
	public void sortOrdersObjectsKeepingTiesAndDroppingOthers() throws Exception {
		// The bare 5 is not an object and is dropped. The two k=2 entries tie.
		JSONArray array = new JSONArray("[{\"k\":2,\"t\":\"x\"},5,{\"k\":1},{\"k\":2,\"t\":\"y\"}]");
		JSONArray sorted = JSONUtil.sort(array, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return a.optInt("k") - b.optInt("k");
			}
		});
		// The result is sorted by k, keeps x before y for the tied pair, and leaves out the 5.
		assertEquals("[{\"k\":1},{\"k\":2,\"t\":\"x\"},{\"k\":2,\"t\":\"y\"}]", sorted.toString());
	}

	@Test
	public void trialArticleOfTheBookInfoIsStoredForTheReader() throws Exception {
		ContentManager cm = ContentManager.getInstance(ctx());
		Result info = new Result();
		// The fetched info is stored on the manager, and downloadTrialArticle reads it from there,
		// so the fetch must come first.
		cm.fetchBookInfo(ctx(), 102, info);
		assertTrue(await(info).ok);
		assertEquals(2, cm.getBookInfo().getJSONArray("articles").length());
		Result trial = new Result();
		cm.downloadTrialArticle(ctx(), trial);
		assertTrue(await(trial).ok);
		java.util.List<com.cyrito.model.Article> stored = com.cyrito.model.Article.find(com.cyrito.model.Article.class, "ARTICLEID=?", "1021");
		assertEquals("It Snows", stored.get(0).title_en);
		assertTrue(new java.io.File(ContentManager.IMAGE_DIR, stored.get(0).image_name).exists());
		// Storing the trial article creates no Book row.
		assertEquals(0, Book.listAll(Book.class).size());
	}

	@Test
	public void amazonBuildIsGradeOne() {
		// Expects getGrade to return 1 in this build.
		assertEquals(1, ContentManager.getInstance(ctx()).getGrade());
	}
}
