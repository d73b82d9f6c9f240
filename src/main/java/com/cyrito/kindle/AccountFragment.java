/*
 * Shows a list of account actions and runs the one tapped: row 0 signs in or out through
 * ContentManager, rows 1 to 5 push a screen onto the enclosing navigation fragment, and row 6
 * starts CodeActivity. The label of the first row follows the sign-in state. It is rewritten on
 * every resume and right after a sign-out, so a sign-in finished on the login screen shows once
 * the user comes back. mItems is the array the adapter was built on, so rewriting an element and
 * notifying the adapter updates the visible list.
 */
package com.cyrito.kindle;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pritebex.cocoasupport.BaseActivity;
import com.pritebex.cocoasupport.BaseFragment;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Account screen: lists R.array.account_items (log in or out, register, report, word bank,
 * teacher notes, subscribe, code) and opens the chosen one.
 */
public class AccountFragment extends BaseFragment {

	/**
	 * Loaded in onCreate, so it exists before onCreateView builds the adapter on this same array.
	 */
	private String[] mItems;
	private ArrayAdapter<String> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Account");
		// The array's order fixes which action each row runs in showItem, so reordering the
		// resource reorders the actions.
		mItems = getResources().getStringArray(R.array.account_items);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_account, container, false);
		ListView listView = (ListView) view.findViewById(R.id.listView);
		adapter = new ArrayAdapter<String>(getActivity(), R.layout.drawer_list_item, R.id.titleText, mItems);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showItem(position);
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// This also runs on return from the login screen, so the first row reads Logout once a
		// sign-in there succeeded.
		updateLoginItem();
	}

	/**
	 * The first row logs in, or out once a user is signed in.
	 */
	private void updateLoginItem() {
		boolean signedIn = ContentManager.getInstance(getActivity()).userSignedIn();
		mItems[0] = signedIn ? "Logout" : "Login";
		// Only an array element changed, so the adapter must be told to redraw.
		adapter.notifyDataSetChanged();
	}

	private void showItem(int position) {
		ContentManager mr = ContentManager.getInstance(getActivity());
		// The positions match the entries of R.array.account_items; a position with no case does
		// nothing.
		switch (position) {
		case 0:
			if (mr.userSignedIn()) {
				mr.signOutUser();
				updateLoginItem();
			} else {
				// The sign-in itself happens on the login screen; onResume refreshes the label
				// afterwards.
				ContentManager.presentLoginViewController((BaseActivity) getActivity());
			}
			break;
		case 1:
			getNavigationFragment().pushToFragment(new RegisterFragment());
			break;
		case 2:
			getNavigationFragment().pushToFragment(new ReportFragment());
			break;
		case 3:
			// The user's own words, without notation, so each can be deleted by long press.
			ArrayList<String> words = new ArrayList<String>();
			// Each entry is a word object whose contents field holds the word, as filled by
			// getMemberWordbank.
			JSONArray userWords = mr.getUser().words;
			for (int i = 0; i < userWords.length(); i++) {
				words.add(userWords.optJSONObject(i).optString("contents"));
			}
			getNavigationFragment().pushToFragment(WordBankFragment.newInstance(words, false));
			break;
		case 4:
			getNavigationFragment().pushToFragment(new TeacherNoteFragment());
			break;
		case 5:
			getNavigationFragment().pushToFragment(new SubscribeFragment());
			break;
		case 6:
			startActivity(new Intent(getActivity(), CodeActivity.class));
			break;
		}
	}
}
