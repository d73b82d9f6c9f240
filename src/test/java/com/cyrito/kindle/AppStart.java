/*
 * Starts the app's launcher activity against the test server and prints the visible text of the
 * screen it shows. The start method finds the activity through the package manager, builds it with
 * an explicit intent, and waits for book lists and a cover view. It then hands the decor view to
 * print. find, print and collect each walk the view tree depth first, and print and collect skip
 * any view that is not VISIBLE together with its children.
 */
package com.cyrito.kindle;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The README's start: runs the content server stand-in on 127.0.0.1, launches the manifest's
 * launcher activity (the one whose name contains -Dstart=..., MainActivity by default) pointed at
 * it, waits for the book list and prints what the screen shows. Not a test: surefire runs it only
 * when named with -Dtest=AppStart.
 */
public class AppStart extends ServerTest {

	@Test
	public void start() throws Exception {
		// With no start property, any launcher activity whose lowercased name contains
		// "mainactivity" is picked.
		String wanted = System.getProperty("start", "MainActivity");
		// setPackage keeps the query to this app's own launcher activities.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		// The match is case-insensitive, and if several names match, the last one in the query
		// result wins.
		String name = null;
		for (ResolveInfo info : found)
			if (info.activityInfo.name.toLowerCase().contains(wanted.toLowerCase()))
				name = info.activityInfo.name;
		if (name == null)
			throw new IllegalArgumentException("no launcher activity named like " + wanted);
		// Setting the class name turns the intent into an explicit one for the activity that was
		// found.
		launcher.setClassName(RuntimeEnvironment.getApplication(), name);
		// Class.forName loads the class named in the manifest. The cast is unchecked, so a name
		// that is not an Activity only fails when the activity is built.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
		final Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
		// Waiting for book lists alone is not enough: the wait also needs a CoverView or BookView
		// in the view tree, so covers are bound before anything is printed.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !ContentManager.getInstance(activity).getBookLists().isEmpty()
						&& find(activity.getWindow().getDecorView(), CoverView.class, BookView.class);
			}
		});
		System.out.println("== " + name + " showing the content server at " + server.getPort());
		print(activity.getWindow().getDecorView(), "");
	}

	/**
	 * Returns true at the first view in depth-first order that is an instance of any given type,
	 * and false once the whole subtree has been searched.
	 */
	private static boolean find(View view, Class<?>... types) {
		for (Class<?> type : types)
			if (type.isInstance(view))
				return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (find(((ViewGroup) view).getChildAt(i), types))
					return true;
		return false;
	}

	/** Prints each shown text; a cover's texts (titles, date, button label) go on one line. */
	private static void print(View view, String indent) {
		// Skipping a hidden view also skips all of its children, so text inside a GONE container
		// is never printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Covers are checked before TextView and ViewGroup, so all the texts inside a cover go to
		// one line instead of one line each.
		if (view instanceof CoverView || view instanceof BookView) {
			StringBuilder line = new StringBuilder();
			collect(view, line);
			System.out.println(indent + "[cover]" + line);
		} else if (view instanceof TextView) {
			// Buttons are TextViews too, so a button label prints here; empty texts are skipped.
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0)
				System.out.println(indent + text);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + " ");
		}
	}

	/**
	 * Every non-empty visible text gets " | " in front of it, so a cover with texts A and B prints
	 * as "[cover] | A | B".
	 */
	private static void collect(View view, StringBuilder line) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0)
				line.append(" | ").append(text);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), line);
		}
	}
}
