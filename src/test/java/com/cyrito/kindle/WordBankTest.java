/*
 * Signs up, saves two words, and opens the account screen's word bank, whose ExpandableListView
 * shows the newer word first. A long press opens a menu titled with the word's first part; its
 * first item deletes the word from the list and from the user's words. A callback set on the
 * WordBankFragment then receives the clicked word and a flag.
 */
package com.cyrito.kindle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The account's word bank: the user's own words, each deleted by long press. */
public class WordBankTest extends ServerTest {

	@Test
	public void aLongPressDeletesTheWord() throws Exception {
		ContentManagerTest.signUp("ann@example.com");
		SyncBot.saveWord(ContentManagerTest.ctx(), "花||huā||flower");
		SyncBot.saveWord(ContentManagerTest.ctx(), "家||jiā||home");
		AccountActivity account = Robolectric.setupActivity(AccountActivity.class);
		((ListView) account.findViewById(R.id.listView)).performItemClick(null, 3, 3);
		// Idling runs the pending fragment change that puts the word bank in place.
		shadowOf(Looper.getMainLooper()).idle();
		ExpandableListView list = (ExpandableListView) account.findViewById(R.id.listView);
		// The list creates its child views, so getChildAt can return rows.
		shadowOf(list).populateItems();
		assertEquals("家||jiā||home", list.getExpandableListAdapter().getGroup(0));

		// Child 1 is the older word; the menu title is the part before the first "||".
		list.showContextMenuForChild(list.getChildAt(1));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("花", shadowOf(menu).getTitle().toString());
		shadowOf(menu).clickOnItem(0);
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		assertEquals(1, ContentManager.getInstance(account).getUser().words.length());
		assertEquals("家||jiā||home", ContentManager.getInstance(account).getUser().words.getJSONObject(0).getString("contents"));

		// a caller's callback gets the word opened
		final String[] chosen = new String[1];
		WordBankFragment bank = (WordBankFragment) account.getSupportFragmentManager().findFragmentById(R.id.account_fragment_container)
				.getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
		bank.setWordbankCallback((word, existed) -> chosen[0] = word + " " + existed);
		// Child 0 gives the callback the full word string and true.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("家||jiā||home true", chosen[0]);
	}
}
