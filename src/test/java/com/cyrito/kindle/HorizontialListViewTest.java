/*
 * Puts a HorizontialListView, 300 px wide, into a bare activity, with five 200 px buttons that
 * record their taps. drag() feeds a stream of touch events and then idles the main looper. The
 * tests check three things: a tap reaches the item, a drag scrolls without a click, and scrolling
 * is clamped between 0 and 700. They also check that a quick lift keeps the row moving.
 */
package com.cyrito.kindle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A 300 px wide row of five 200 px items: 700 px of scrolling.
 */
@RunWith(RobolectricTestRunner.class)
public class HorizontialListViewTest {

	private HorizontialListView row;
	/**
	 * Holds the positions of tapped items, in the order they were tapped.
	 */
	private final List<Integer> clicks = new ArrayList<Integer>();

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		row = new HorizontialListView(activity, null);
		row.setAdapter(new BaseAdapter() {
			public int getCount() {
				return 5;
			}

			public Object getItem(int position) {
				return position;
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(final int position, View convertView, ViewGroup parent) {
				Button button = new Button(parent.getContext());
				// Five 200 px items make 1000 px of content in a 300 px row, so the most it can
				// scroll is 700.
				button.setLayoutParams(new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.MATCH_PARENT));
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						clicks.add(position);
					}
				});
				return button;
			}
		});
		activity.setContentView(row, new ViewGroup.LayoutParams(300, 100));
		// Idling lets layout run before any touch arrives.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Moves the finger from fromX to toX in five steps over stepMs each, then lifts it. */
	private void drag(float fromX, float toX, long stepMs, boolean holdBeforeLift) {
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
		for (int i = 1; i <= 5; i++) {
			t += stepMs;
			// Step i lands at fromX + (toX − fromX)·i/5, so a drag from 250 to 50 passes 210, 170,
			// 130, 90 and 50.
			row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, 50, 0));
		}
		if (holdBeforeLift) {
			// A still move 300 ms later should leave no speed at the lift, so the lift causes no
			// fling.
			t += 300;
			row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, 50, 0));
		}
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, toX, 50, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tapReachesTheItemButADragScrollsTheRowInstead() {
		// A drag with no distance is a tap on item 0.
		drag(50, 50, 10, false);
		assertEquals("[0]", clicks.toString());

		drag(250, 50, 100, true);
		// The finger moved 200 px left, so the row scrolls 200.
		assertEquals(200, row.getScrollX());
		assertEquals("[0]", clicks.toString());
		// Items stay children in adapter order, so getChildAt(1) still is item 1.
		assertEquals(5, row.getChildCount());
		assertEquals(200, row.getChildAt(1).getLeft());
	}

	@Test
	public void scrollingStopsAtBothEnds() {
		// Dragging right from the start cannot go below 0.
		drag(50, 290, 100, true);
		assertEquals(0, row.getScrollX());

		for (int i = 0; i < 4; i++) {
			// Four drags of 280 px each make 1120 px, which is clamped to 700.
			drag(290, 10, 100, true);
		}
		assertEquals(700, row.getScrollX());
	}

	@Test
	public void aFlingKeepsScrollingAfterTheFingerLifts() {
		// 100 px in 50 ms with no hold leaves speed at the lift, and two seconds of idling lets
		// the fling run.
		drag(250, 150, 10, false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue("scrollX " + row.getScrollX(), row.getScrollX() > 100);
	}
}
