/*
 * Repeats the purchase tests for the Play build, using PurchaseTest's static helpers. IabHelper
 * refuses each purchase unless letNextPurchaseThrough is called just before it, and results show
 * in alert dialogs rather than toasts.
 */
package com.cyrito.kindle;

import static com.cyrito.kindle.PurchaseTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.example.android.trivialdrivesample.util.IabHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Buying books and subscriptions in the Play build, whose billing stand-in answers unpaid. */
public class PurchasePlayTest extends ServerTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Safe to poll before any dialog exists; String.valueOf turns a missing title or message into
	 * "null" rather than throwing.
	 */
	private static boolean latestDialogSays(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && (text.equals(String.valueOf(shadowOf(dialog).getTitle()))
				|| text.equals(String.valueOf(shadowOf(dialog).getMessage())));
	}

	@Test
	public void paidCoverLeadsToItsPrice() throws Exception {
		assertEquals("$1.99", buyButton(openPricedBook()).getText().toString());
	}

	@Test
	public void unpaidPurchaseFails() throws Exception {
		signUp();
		buyButton(openPricedBook()).performClick();
		waitUntil(() -> latestDialogSays("purchase failed"));
		assertFalse(ContentManager.getInstance(ctx).isBookPurchased("102"));
	}

	@Test
	public void paidPurchaseIsRecordedAndDownloads() throws Exception {
		signUp();
		BookInfoActivity info = openPricedBook();
		IabHelper.letNextPurchaseThrough();
		buyButton(info).performClick();
		waitUntil(() -> downloaded(102));
		assertTrue(ContentManager.getInstance(ctx).isBookPurchased("102"));
	}

	@Test
	public void paidTwoYearSubscriptionSucceeds() throws Exception {
		signUp();
		startMain();
		// Unlike the Amazon build, which refuses the two-year plan, here imageButton3 leads on to
		// the next screen, whose imageButton1 completes the purchase.
		Fragment type = choosePlan(R.id.imageButton3);
		IabHelper.letNextPurchaseThrough();
		type.getView().findViewById(R.id.imageButton1).performClick();
		waitUntil(() -> latestDialogSays("Subscribe Success"));
	}
}
