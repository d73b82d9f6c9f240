/*
 * Saves a word through SyncBot and a quiz score through the quiz page's score URL, and checks that
 * both reach the server or, while offline, wait as pending entries. Offline is made by pointing
 * the content_server setting at a closed port; failed operations then collect in the "unsync" JSON
 * kept in ObscuredSharedPreferences. Signing in and fetching again sends them, and the tests check
 * that each word ends up listed once on the device and once on the server.
 */
package com.cyrito.kindle;

import static com.cyrito.kindle.ContentManagerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.android.volley.NetworkDispatcher;
import com.android.volley.toolbox.Volley;
import com.cyrito.model.Article;
import com.cyrito.model.Book;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Words and quiz scores go to the server, or wait offline until the next sign-in replays them. */
public class SyncTest extends ServerTest {

	private void quizScore(Book book, int score) {
		Article article = Article.find(Article.class, "book=?", book.getId() + "").get(0);
		Intent intent = new Intent(ctx(), QuizActivity.class).putExtra("article_id", article.getId());
		QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, intent).setup().get();
		WebView webView = (WebView) quiz.findViewById(R.id.quizWebView);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "score://" + score);
	}

	/** The user's words and scores as the server now has them. */
	private JSONObject serverData() throws Exception {
		ContentManager cm = ContentManager.getInstance(ctx());
		Result words = new Result(), scores = new Result();
		// Each read uses a new Volley queue; the answers are read back from the user object's
		// words and scores.
		Volley.newRequestQueue(ctx()).add(cm.getMemberWordbank(words));
		await(words);
		Volley.newRequestQueue(ctx()).add(cm.getMemberScore(scores));
		await(scores);
		return new JSONObject().put("words", cm.getUser().words).put("scores", cm.getUser().scores);
	}

	private static JSONObject unsync() throws Exception {
		// With no "unsync" key, "{}" parses to an empty object, so has() is false.
		String stored = new ObscuredSharedPreferences(ctx(), ctx().getSharedPreferences("CredentialPersistence",
				Context.MODE_PRIVATE)).getString("unsync", "{}");
		return new JSONObject(stored);
	}

	private static int deadPort() throws Exception {
		// Port 0 binds a free port; once closed, requests to it are expected to fail as they would
		// offline.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	@Test
	public void wordAndScoreAreSavedOnline() throws Exception {
		signUp("ann@example.com");
		Book book = downloaded(101);
		// Dispatcher threads are counted before the saves so the check below can see whether any
		// new ones started.
		long dispatchers = dispatchers();
		SyncBot.saveWord(ctx(), "花||huā||flower");
		quizScore(book, 87);
		// both went through the app's queue, which starts no threads of its own for them
		assertTrue("dispatcher threads grew from " + dispatchers, dispatchers() <= dispatchers);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return serverData().toString().contains("87");
			}
		});
		JSONObject data = serverData();
		assertEquals("花||huā||flower", data.getJSONArray("words").getJSONObject(0).getString("contents"));
		JSONObject bookScores = data.getJSONArray("scores").getJSONObject(0);
		assertEquals(101, bookScores.getInt("books_id"));
		assertEquals("87", bookScores.getJSONArray("score").getJSONObject(0).getString("scores"));
		// "{}" here means nothing is left pending after both online saves.
		assertEquals("{}", unsync().toString());

		// deleted offline, with no save pending: a fetch leaves it out
		pointAt(deadPort());
		SyncBot.deleteWord(ctx(), data.getJSONArray("words").getJSONObject(0));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return unsync().has("delete_my_word");
			}
		});
		pointAt(server.getPort());
		Result fetched = new Result();
		SyncBot.fetchUserData(ctx(), fetched);
		assertTrue(await(fetched).ok);
		// The server still has the word, since the delete never reached it, yet the fetched list
		// is empty.
		assertEquals(0, ContentManager.getInstance(ctx()).getUser().words.length());
	}

	private static long dispatchers() {
		// Counts live Volley NetworkDispatcher threads across the JVM.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
	}

	@Test
	public void offlineWordAndScoreAreQueuedAndReplayedAtSignIn() throws Exception {
		signUp("ann@example.com");
		Book book = downloaded(101);
		pointAt(deadPort());
		SyncBot.saveWord(ctx(), "雪人||xuěrén||snowman");
		quizScore(book, 60);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return unsync().has("save_my_word") && unsync().has("save_my_score");
			}
		});
		assertEquals("雪人||xuěrén||snowman", unsync().getJSONArray("save_my_word").getJSONObject(0).getString("contents"));

		pointAt(server.getPort());
		// the replay's answers come after the fetch's that every sign-in runs, as over a slow network
		server.postAnswerDelay = 1000;
		Result signIn = new Result();
		ContentManager.getInstance(ctx()).signInUser("ann@example.com", "secret", signIn);
		assertTrue(await(signIn).ok);
		// A second fetch runs while the replay's delayed answers are still outstanding; the word
		// must still be listed only once.
		Thread.sleep(300);
		Result fetched = new Result();
		SyncBot.fetchUserData(ctx(), fetched);
		assertTrue(await(fetched).ok);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				JSONObject pending = unsync();
				// The pending keys stay, with emptied arrays, once their entries have been sent.
				return pending.getJSONArray("save_my_word").length() == 0
						&& pending.getJSONArray("save_my_score").getJSONObject(0).getJSONArray("score").length() == 0;
			}
		});
		// listed once, and once on the server
		JSONArray words = ContentManager.getInstance(ctx()).getUser().words;
		assertEquals(1, words.length());
		assertEquals("雪人||xuěrén||snowman", words.getJSONObject(0).getString("contents"));
		JSONObject data = serverData();
		assertEquals(1, data.getJSONArray("words").length());
		assertEquals("雪人||xuěrén||snowman", data.getJSONArray("words").getJSONObject(0).getString("contents"));
		JSONArray score = data.getJSONArray("scores").getJSONObject(0).getJSONArray("score");
		assertEquals("60", score.getJSONObject(0).getString("scores"));
	}
}
