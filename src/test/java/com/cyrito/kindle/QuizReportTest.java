/*
 * Checks how a quiz score moves through the app. The reader's quiz link starts the quiz activity,
 * and the quiz page's score link stores the score on the signed-in user. The account's report and
 * per-book score screens then show that score, both from local data and after a fresh fetch from
 * the server. The second test seeds the user's scores directly and checks the monthly chart, the
 * rows listed for the first month, and the score list for a chosen book. The helpers share the
 * account field: openReport sets it, then openScores and the assertions look up views in that
 * activity, so openReport must run first.
 */
package com.cyrito.kindle;

import static com.cyrito.kindle.ReaderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.android.volley.toolbox.Volley;

import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** A quiz taken from the reader, its score, and the report and score screens showing scores. */
@Config(shadows = ShadowRecordingWebView.class)
public class QuizReportTest extends ServerTest {

	/**
	 * Replaced on each openReport call; openScores finds the score list in this activity, so it
	 * has nothing to search until openReport has run.
	 */
	private AccountActivity account;

	/** Account → Report; the report's list, header first. */
	private ListView openReport() {
		// A new activity is built on each call, so a second openReport builds the report again
		// from the user's current scores.
		account = Robolectric.setupActivity(AccountActivity.class);
		((ListView) account.findViewById(R.id.listView)).performItemClick(null, 2, 2);
		// Idling the main looper runs the posted fragment transaction, so the report list exists
		// before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) account.findViewById(R.id.reportListView);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps a report row and returns the score screen's list. */
	private ListView openScores(ListView report, int row) {
		// Row 0 is the report's header, so callers pass 1 or more to open a data row; a row view
		// built by the adapter goes with the click.
		report.performItemClick(report.getAdapter().getView(row, null, report), row, row);
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) account.findViewById(R.id.scoreListView);
	}

	@Test
	public void quizScoreIsSavedAndShownInTheReportAndScores() throws Exception {
		// Saved so the finally block can put back the default zone, which is shared by the whole
		// JVM and so by later tests.
		TimeZone zone = TimeZone.getDefault();
		try {
			// a zone where it is now 15:xx, so a 12-hour clock would write 03
			int offset = 15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
			// Worked example: a UTC hour of 9 gives offset 6 and zone GMT+6, where it is 15:xx. A
			// UTC hour of 0 gives offset 15, beyond GMT+14, so it wraps to GMT-9. %+d always
			// writes the sign.
			TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 14 ? offset - 24 : offset < -12 ? offset + 24 : offset)));
			ContentManagerTest.signUp("ann@example.com");
			// Row 0 of downloaded book 101 is the article whose quiz data is checked just below.
			ReaderActivity reader = openFromList(ContentManagerTest.downloaded(101), 0);
			follow(page(reader), "quiz://");
			// Building the quiz from the intent the reader started carries that intent's extras
			// into the quiz activity.
			QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
			WebView page = (WebView) quiz.findViewById(R.id.quizWebView);
			// Robolectric loads nothing into the WebView, so finishing the load by hand is what
			// makes the quiz push its questions into the page.
			shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/quiz.html");
			assertEquals("javascript:addQuiz([{\"question\":\"What bloomed?\",\"options\":[\"flowers\",\"trees\"],\"answer\":0}])", shadowOf(page).getLastLoadedUrl());

			// The score link must be handled by the client (true) rather than loaded by the
			// WebView.
			assertTrue(follow(page, "score://80"));
			// The first entry of scores holds the book, and its score array holds the entry just
			// saved.
			JSONObject score = ContentManager.getInstance(quiz).getUser().scores.getJSONObject(0).getJSONArray("score").getJSONObject(0);
			assertEquals("80", score.getString("scores"));
			// create_time reads as yyyy-MM-dd HH:mm:ss, so substring(11, 13) is the hour. At 15:xx
			// a 24-hour hour is 15, or 16 if the hour turns. A 12-hour 03 would fail the >= 13
			// check. The message shows the stored time if the check fails.
			assertTrue(score.getString("create_time"), Integer.parseInt(score.getString("create_time").substring(11, 13)) >= 13);
			follow(page, "again://");
			// The again link reloads the same page once rather than starting anything new.
			assertEquals(1, shadowOf(page).getReloadInvocations());
			follow(page, "back://");
			assertTrue(quiz.isFinishing());
		} finally {
			TimeZone.setDefault(zone);
		}
		ListView report = openReport();
		// A header plus one row for the single score.
		assertEquals(2, report.getAdapter().getCount());
		assertEquals("80", text(report.getAdapter().getView(1, null, report), R.id.scoreTextView));
		ListView scores = openScores(report, 1);
		// Row 0 of the scores list is also a header, so row 1 is the first article of book 101.
		assertEquals("花開了", text(scores.getAdapter().getView(1, null, scores), R.id.titleTextView));
		assertEquals("80", text(scores.getAdapter().getView(1, null, scores), R.id.scoreTextView));

		// the server has it: a fresh fetch brings it back
		ContentManager cm = ContentManager.getInstance(account);
		// Emptying the local copy means the check below can pass only if the fetch brings the
		// score back from the server.
		cm.getUser().scores = new JSONArray();
		ContentManagerTest.Result r = new ContentManagerTest.Result();
		// getMemberScore returns a request for the caller to queue; the listener it was given is
		// what await watches.
		Volley.newRequestQueue(account).add(cm.getMemberScore(r));
		assertTrue(ContentManagerTest.await(r).ok);
		assertEquals("80", cm.getUser().scores.getJSONObject(0).getJSONArray("score").getJSONObject(0).getString("scores"));
		// it lists the book's unscored article too: "none" in the book's scores, left out of the report
		report = openReport();
		// Still a header and one row: the unscored article appears only in the book's score list.
		assertEquals(2, report.getAdapter().getCount());
		// Y index 1 holds the first month with scores, as in the second test; a single score of 80
		// averages to 80.
		assertEquals(80, ((XYPlot) account.findViewById(R.id.mySimpleXYPlot)).getSeriesSet().iterator().next().getY(1).intValue());
		scores = openScores(report, 1);
		// Row 2 comes after the header and the scored article; it is book 101's second article.
		assertEquals("下雨天", text(scores.getAdapter().getView(2, null, scores), R.id.titleTextView));
		assertEquals("none", text(scores.getAdapter().getView(2, null, scores), R.id.scoreTextView));
	}

	/**
	 * Builds a score entry in the shape the report reads; the article name fills both name fields,
	 * and the score is stored as a string.
	 */
	private static JSONObject score(String article, int scores, String time) throws Exception {
		return new JSONObject().put("chinese_names", article).put("english_names", article)
				.put("scores", String.valueOf(scores)).put("create_time", time);
	}

	@Test
	public void reportAveragesEachMonthAndListsTheMonthShown() throws Exception {
		// March averages (80 + 60) / 2 = 70. The -1 entry is left out, which the chart's 70 at
		// index 1 confirms.
		JSONArray march = new JSONArray().put(score("甲", 80, "2014-03-05 10:00:00")).put(score("乙", 60, "2014-03-20 15:30:00"))
				.put(score("丙", -1, "2014-03-21 09:00:00"));
		// All of these belong to book 102 and span May to August; only May's 90 is checked, at
		// index 2.
		JSONArray may = new JSONArray().put(score("丁", 90, "2014-05-02 08:00:00")).put(score("戊", 50, "2014-06-02 08:00:00"))
				.put(score("己", 50, "2014-07-02 08:00:00")).put(score("庚", 50, "2014-08-02 08:00:00"));
		for (int i = 0; i < march.length(); i++)
			march.getJSONObject(i).put("books_id", "101");
		for (int i = 0; i < may.length(); i++)
			may.getJSONObject(i).put("books_id", "102");
		// Book 102 is put first, yet March plots at index 1 and May at index 2, so the chart
		// orders months by time, not by book.
		ContentManager.getInstance(RuntimeEnvironment.getApplication()).getUser().scores = new JSONArray()
				.put(new JSONObject().put("books_id", 102).put("chinese_names", "冬天的故事").put("score", may))
				.put(new JSONObject().put("books_id", 101).put("chinese_names", "春天來了").put("score", march));

		ListView report = openReport();
		XYSeries months = ((XYPlot) account.findViewById(R.id.mySimpleXYPlot)).getSeriesSet().iterator().next();
		assertEquals(70, months.getY(1).intValue());
		assertEquals(90, months.getY(2).intValue());
		// the first month is shown: March's two scores, the -1 left out
		assertEquals(3, report.getAdapter().getCount());
		// panned fully right, the chart still draws
		XYPlot plot = (XYPlot) account.findViewById(R.id.mySimpleXYPlot);
		// Both events share time 0 and y = 10; only x changes, from 1000 down to 0, which drags
		// the chart.
		plot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1000, 10, 0));
		plot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 10, 0));
		// The plot is never measured in this test, so it is laid out to 400×300 by hand and drawn
		// onto a bitmap of that size to run its drawing code.
		plot.layout(0, 0, 400, 300);
		plot.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
		// An empty log under this tag is the check that the chart drew without error.
		assertEquals(Collections.emptyList(), ShadowLog.getLogsForTag("com.androidplot.Plot"));

		// Row 2 is March's second scored row, after the header and the first row, so it opens book
		// 101.
		ListView scores = openScores(report, 2);
		assertEquals("春天來了", ((TextView) account.findViewById(R.id.header_title)).getText().toString());
		// The header plus all three March entries, the -1 included this time; row 3 is that entry,
		// shown as none.
		assertEquals(4, scores.getAdapter().getCount());
		assertEquals("none", text(scores.getAdapter().getView(3, null, scores), R.id.scoreTextView));
		// a book without scores, chosen next, shows no list and not the book before
		Fragment nav = account.getSupportFragmentManager().findFragmentById(R.id.account_fragment_container);
		((ScoreFragment) nav.getChildFragmentManager().findFragmentById(R.id.fragmentContainer)).onItemSelected("103", "夏日時光");
		// onItemSelected is called straight on the score fragment with book 103, which has no
		// entries in the seeded scores.
		assertEquals("", ((TextView) account.findViewById(R.id.header_title)).getText().toString());
		assertEquals(View.INVISIBLE, scores.getVisibility());
	}
}
