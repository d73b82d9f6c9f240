/*
 * Tests that run the sign-in screens and the drawer screen against a local server and check the
 * state of the shared ContentManager. The first test registers an account, then signs in with a
 * wrong password and then the right one. The second test saves a word for a new account, then
 * opens DrawerActivity twice: once switching drawer items while it signs in, and once kept paused
 * through the sign-in. Between phases, resetContentManager clears the signed-in user, so each
 * sign-in has to reach the server.
 */
package com.cyrito.kindle;

import static com.cyrito.kindle.ContentManagerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Registration and sign-in screens, and the bookshelf's automatic sign-in. */
public class AccountTest extends ServerTest {

	/**
	 * Finds the field by id in the activity's current layout and casts it to EditText, so an id
	 * that is missing or not an EditText fails the test.
	 */
	private static void type(LoginActivity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * The condition is only the activity's isFinishing flag, so the tests treat a finished
	 * activity as a completed request.
	 */
	private static void waitFinished(final LoginActivity activity) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	@Test
	public void registerThenSignInWithTheServersAnswers() throws Exception {
		// The first imageButton2 click comes before any field is filled, and the looper idle runs
		// the work it posts before typing starts. The second click, with all four fields set, has
		// to end in a finished activity and a signed-in user named Ann.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.imageButton2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		type(login, R.id.editText1, "Ann");
		type(login, R.id.editText2, "secret");
		type(login, R.id.editText3, "secret");
		type(login, R.id.editText4, "ann@example.com");
		login.findViewById(R.id.imageButton2).performClick();
		waitFinished(login);
		assertTrue(ContentManager.getInstance(ctx()).userSignedIn());
		assertEquals("Ann", ContentManager.getInstance(ctx()).getUser().userName);

		// Without this reset, the assertFalse after the wrong password would still see the
		// registered user signed in.
		resetContentManager();
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.editText1, "ann@example.com");
		type(login, R.id.editText2, "wrong");
		login.findViewById(R.id.imageButton1).performClick();
		// ProgressDialog is a subclass of AlertDialog, so a bare null check would stop on the
		// dialog shown while the request runs rather than on the error message.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null
						&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog);
			}
		});
		assertEquals("Wrong email or password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(ContentManager.getInstance(ctx()).userSignedIn());

		// Only the password is retyped; the email typed before stays in the same activity.
		type(login, R.id.editText2, "secret");
		login.findViewById(R.id.imageButton1).performClick();
		waitFinished(login);
		assertTrue(ContentManager.getInstance(ctx()).userSignedIn());
	}

	@Test
	public void bookshelfSignsInWithTheKeptCredentials() throws Exception {
		signUp("ann@example.com");
		Result word = new Result();
		// The word goes through a request queue of its own and has to succeed before the reset, so
		// the drawer's sign-in later loads it back from the server.
		com.android.volley.toolbox.Volley.newRequestQueue(ctx()).add(ContentManager.getInstance(ctx()).saveWord("花||huā||flower", word));
		assertTrue(await(word).ok);
		resetContentManager();

		// left for My Books while it signs in, and back
		server.answerDelays.put("/signin", 1500);
		// The 1500 ms delay on /signin keeps the sign-in in progress long enough to switch to
		// drawer item 1 and wait there for the success toast.
		ActivityController<DrawerActivity> drawer = Robolectric.buildActivity(DrawerActivity.class).setup();
		ListView items = (ListView) drawer.get().findViewById(R.id.navigation_drawer);
		items.performItemClick(null, 1, 0);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "Login Success".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		items.performItemClick(null, 0, 0);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !ContentManager.getInstance(ctx()).getBookLists().isEmpty();
			}
		});
		ContentManager cm = ContentManager.getInstance(ctx());
		assertEquals("ann@example.com", cm.getUser().email);
		// The first entry of the user's words array matching the saved text shows that the word
		// list came from the server's account record.
		assertEquals("花||huā||flower", cm.getUser().words.getJSONObject(0).getString("contents"));

		// paused while it signs in, it fetches the lists once resumed and hides its progress bar
		resetContentManager();
		// The count is taken first so the wait below passes on a toast from this phase and not one
		// left from the first.
		final int toasts = ShadowToast.shownToastCount();
		drawer = Robolectric.buildActivity(DrawerActivity.class).setup().pause();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() > toasts;
			}
		});
		// The pause lets the sign-in's results get posted while the activity is still paused, and
		// idle runs them before resume.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		drawer.resume();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !ContentManager.getInstance(ctx()).getBookLists().isEmpty();
			}
		});
		// The bookshelf is the fragment that the navigation fragment keeps in its child manager
		// under R.id.fragmentContainer.
		Fragment nav = drawer.get().getSupportFragmentManager().findFragmentById(R.id.container);
		View shelf = nav.getChildFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
		assertEquals(View.GONE, ((ViewGroup) ((ViewGroup) shelf).getChildAt(0)).getChildAt(1).getVisibility());
	}
}
