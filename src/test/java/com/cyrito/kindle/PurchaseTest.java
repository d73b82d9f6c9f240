/*
 * Tests buying in the Amazon build and holds the static helpers PurchasePlayTest reuses. The
 * helpers sign up, open the main screen once book 102's cover shows its price, follow that cover
 * to BookInfoActivity, find the buy button, check a book's download state and walk Account to a
 * subscription plan. PurchasingService refuses a purchase unless letNextPurchaseThrough comes
 * first. A successful purchase sets a flag in the current user's shared preferences, and a bought
 * book then downloads.
 */
package com.cyrito.kindle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingService;
import com.cyrito.kindle.CoverView.CoverState;
import com.cyrito.model.Book;
import com.pritebex.cocoasupport.NavigationFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Buying books and subscriptions in the Amazon build, whose store stand-in answers unpaid. */
public class PurchaseTest extends ServerTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	static void signUp() throws Exception {
		// A one-element array lets the anonymous listener set a flag that waitUntil polls; a
		// failure callback fails the test at once.
		final boolean[] done = { false };
		ContentManager.getInstance(RuntimeEnvironment.getApplication()).signUpUser("Ann", "ann@example.com", "pw", "TW",
				new ContentManager.DataFetchListener() {
					public void onSuccess() { done[0] = true; }
					public void onFailed(String message) { fail(message); }
				});
		waitUntil(() -> done[0]);
	}

	/** The cover of book 102 in the main screen's "new" row, bound afresh. */
	static CoverView cover102(MainActivity main) {
		HorizontialListView list = (HorizontialListView) main.findViewById(R.id.type2ListView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are the adapter's JSON objects, matched on their "id"; null is returned while
			// 102 is absent.
			if (((JSONObject) list.getAdapter().getItem(i)).optInt("id") == 102)
				return (CoverView) list.getAdapter().getView(i, null, list);
		}
		return null;
	}

	/** The main screen once the store's prices have reached its covers. */
	static MainActivity startMain() throws Exception {
		final MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// cover102 binds a new view on each call, so every poll sees the latest cover state.
		waitUntil(() -> cover102(main) != null && cover102(main).getCoverState() == CoverState.CoverStatePrice);
		return main;
	}

	/** Taps book 102's priced cover on the main screen and opens the book info it leads to. */
	static BookInfoActivity openPricedBook() throws Exception {
		final MainActivity main = startMain();
		cover102(main).getButton().performClick();
		// The click starts BookInfoActivity asynchronously; peek waits for it without using up the
		// intent, which is then taken and built.
		waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(BookInfoActivity.class, intent).setup().get();
	}

	static TextView buyButton(BookInfoActivity info) {
		return (TextView) info.findViewById(R.id.buyButton);
	}

	static boolean downloaded(int bookId) {
		// Scans every stored Book; true only for a record with this id and book_state 2.
		for (Book b : Book.listAll(Book.class))
			if (b.book_id == bookId && b.book_state == 2)
				return true;
		return false;
	}

	private static Fragment top(FragmentManager fm, int container) {
		NavigationFragment nav = (NavigationFragment) fm.findFragmentById(container);
		// Pending child transactions are run so the fragment read is the current top.
		nav.getChildFragmentManager().executePendingTransactions();
		return nav.getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	/** Account, Subscribe, the plan's button: the screen that follows (or the same one). */
	static Fragment choosePlan(int planButton) {
		AccountActivity account = Robolectric.setupActivity(AccountActivity.class);
		FragmentManager fm = account.getSupportFragmentManager();
		ListView rows = (ListView) top(fm, R.id.account_fragment_container).getView().findViewById(R.id.listView);
		shadowOf(rows).populateItems();
		// Row 5 is Subscribe; the rows are populated first so getChildAt(5) exists.
		rows.performItemClick(rows.getChildAt(5), 5, 5);
		top(fm, R.id.account_fragment_container).getView().findViewById(planButton).performClick();
		// The top after the plan click, which stays the SubscribeFragment when the plan is
		// refused.
		return top(fm, R.id.account_fragment_container);
	}

	@Test
	public void paidCoverLeadsToItsPrice() throws Exception {
		assertEquals("$1.99", buyButton(openPricedBook()).getText().toString());
	}

	@Test
	public void buyWhileSignedOutAsksToLogIn() throws Exception {
		BookInfoActivity info = openPricedBook();
		buyButton(info).performClick();
		// Signed out, the buy button starts LoginActivity instead of a purchase.
		assertEquals(LoginActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unpaidPurchaseFailsAndRecordsNothing() throws Exception {
		signUp();
		buyButton(openPricedBook()).performClick();
		waitUntil(() -> "purchase failed".equals(ShadowToast.getTextOfLatestToast()));
		ContentManager cm = ContentManager.getInstance(ctx);
		// A refused purchase leaves both the book's preference flag and isBookPurchased false.
		assertFalse(cm.getSharedPreferencesForCurrentUser().getBoolean("com.cyrito.book.102", false));
		assertFalse(cm.isBookPurchased("102"));
	}

	@Test
	public void paidPurchaseIsRecordedAndDownloads() throws Exception {
		signUp();
		BookInfoActivity info = openPricedBook();
		PurchasingService.letNextPurchaseThrough();
		buyButton(info).performClick();
		waitUntil(() -> downloaded(102));
		ContentManager cm = ContentManager.getInstance(ctx);
		assertTrue(cm.getSharedPreferencesForCurrentUser().getBoolean("com.cyrito.book.102", false));
		assertTrue(cm.isBookPurchased("102"));
	}

	@Test
	public void paidSubscriptionSucceeds() throws Exception {
		signUp();
		startMain();
		Fragment type = choosePlan(R.id.imageButton1);
		PurchasingService.letNextPurchaseThrough();
		type.getView().findViewById(R.id.imageButton1).performClick();
		waitUntil(() -> "Subscribe Success".equals(ShadowToast.getTextOfLatestToast()));
		// imageButton1 buys the six-month elementary plan, recorded under this preference key.
		assertTrue(ContentManager.getInstance(ctx).getSharedPreferencesForCurrentUser().getBoolean("com.cyrito.elementary.6months", false));
	}

	@Test
	public void twoYearPlanIsRefused() throws Exception {
		signUp();
		// In this build the two-year plan stays on SubscribeFragment and shows an alert saying the
		// item is not available.
		assertTrue(choosePlan(R.id.imageButton3) instanceof SubscribeFragment);
		assertEquals("This item is not avaliable for this device, please choose others.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
