/*
 * Checks that both fields are filled, shows one progress dialog, and starts a chain of callbacks:
 * sign-in, an optional merge guarded by the "dataMerged" flag, then the user data fetch. That
 * single dialog is passed down each step and dismissed at every end of the chain, whether it
 * succeeds or fails. Only a successful fetch closes the screen, and only a sign-in failure shows
 * its message in an alert.
 */
package com.cyrito.kindle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.pritebex.cocoasupport.BaseActivity;
import com.pritebex.cocoasupport.BaseFragment;

import net.shikii.widgets.SAutoBgButton;

/**
 * Login screen. It signs in through ContentManager, merges local data at most once, then fetches
 * the user's data before closing. Its register button pushes RegisterFragment.
 */
public class LoginFragment extends BaseFragment {

	/**
	 * Kept as fields so the login click listener reads their text at the moment of the tap.
	 */
	private EditText email, password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Login");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		email = (EditText) view.findViewById(R.id.editText1);
		password = (EditText) view.findViewById(R.id.editText2);

		SAutoBgButton registerBtn = (SAutoBgButton) view.findViewById(R.id.imageButton2);
		registerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pushes onto the same NavigationFragment, so Back pops to this screen.
				getNavigationFragment().pushToFragment(new RegisterFragment());
			}
		});

		SAutoBgButton loginBtn = (SAutoBgButton) view.findViewById(R.id.imageButton1);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// matches("") is true only for an empty string, so a field holding only spaces
				// passes this check.
				if (email.getText().toString().matches("") || password.getText().toString().matches("")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Warning");
					builder.setMessage("Please enter all information.");
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

					AlertDialog dialog = builder.create();
					dialog.show();
					return;
				}
				// This overload makes a dialog that Back cannot cancel, so it stays up until a
				// callback below dismisses it.
				final ProgressDialog dialog = ProgressDialog.show(getActivity(), null,
						"Please wait...");
				ContentManager.getInstance(getActivity()).signInUser(
						email.getText().toString(),
						password.getText().toString(),
						new ContentManager.DataFetchListener() {

							@Override
							public void onSuccess() {
								// Local data is merged into the account only once, as on sign-up.
								final SharedPreferences prefs = new ObscuredSharedPreferences(
										getActivity(), getActivity().getSharedPreferences(
												"CredentialPersistence", Context.MODE_PRIVATE));
								// The flag is set only after a merge succeeds, so a failed merge
								// is tried again at the next login; either way the fetch still
								// runs.
								if (!prefs.getBoolean("dataMerged", false)) {
									SyncBot.merge(getActivity(), new ContentManager.DataFetchListener() {

										@Override
										public void onSuccess() {
											// commit() writes the flag synchronously before the
											// fetch starts.
											prefs.edit().putBoolean("dataMerged", true).commit();
											fetchData(dialog);
										}

										@Override
										public void onFailed(String message) {
											fetchData(dialog);
										}
									});
								} else {
									fetchData(dialog);
								}
							}

							@Override
							public void onFailed(String message) {
								// Dismissed here because this path ends the chain and nothing else
								// closes it.
								dialog.dismiss();
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setTitle("Error");
								builder.setMessage(message);
								builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});

								// This local dialog shadows the ProgressDialog, which was already
								// dismissed above.
								AlertDialog dialog = builder.create();
								dialog.show();
							}
						});
			}
		});
		return view;
	}

	/**
	 * On success a tablet closes the modal fragment, and a phone finishes LoginActivity.
	 */
	private void fetchData(final ProgressDialog dialog) {
		SyncBot.fetchUserData(getActivity(), new ContentManager.DataFetchListener() {

			@Override
			public void onSuccess() {
				Toast.makeText(getActivity(), "Login Success", Toast.LENGTH_SHORT).show();
				dialog.dismiss();
				if (getActivity().getResources().getBoolean(R.bool.isTablet)) {
					((BaseActivity) getActivity()).dismissModalFragment();
				} else {
					getActivity().finish();
				}
			}

			@Override
			public void onFailed(String message) {
				// On fetch failure only the dialog closes, leaving the login screen open with no
				// message shown.
				dialog.dismiss();
			}
		});
	}
}
