/*
 * Takes a code typed by a signed-in user and sends it with ContentManager.useCode. On success it
 * refreshes the user through SyncBot.fetchUserData before closing the hosting activity. A user who
 * is not signed in is sent to the login screen instead, and an empty field only raises a warning.
 * One progress dialog covers both requests and is dismissed on each outcome; a failure of either
 * request shows its message in an alert. The right button of the navigation bar pushes
 * CodeInfoFragment.
 */
package com.cyrito.kindle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
 * Code screen. The code is sent to the server, which changes the user's type and model; the user
 * data is then fetched again. The info button pushes CodeInfoFragment.
 */
public class CodeFragment extends BaseFragment {

	/**
	 * Set in onCreateView and read again on each submit.
	 */
	private EditText codeText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Code");
		SAutoBgButton infoBtn = new SAutoBgButton(getActivity());
		infoBtn.setBackgroundResource(R.drawable.btn_info);
		infoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getNavigationFragment().pushToFragment(new CodeInfoFragment());
			}
		});
		// The size is set before the button is handed to the navigation bar.
		setRightNavigationButtonSize(30, 30);
		setRightNavigationButton(infoBtn);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_code, container, false);
		codeText = (EditText) view.findViewById(R.id.editText1);
		SAutoBgButton submitBtn = (SAutoBgButton) view.findViewById(R.id.imageButton);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContentManager mr = ContentManager.getInstance(getActivity());
				// A user who is not signed in gets the login screen, and the code is not sent.
				if (!mr.userSignedIn()) {
					ContentManager.presentLoginViewController((BaseActivity) getActivity());
					return;
				}
				// matches("") holds only for the empty string, so a code made of spaces is still
				// sent.
				if (codeText.getText().toString().matches("")) {
					showAlert("Warning", "Please enter your code.");
					return;
				}
				// Dismissed in each of the three callbacks below, whether the request succeeds or
				// fails.
				final ProgressDialog dialog = ProgressDialog.show(getActivity(), null,
						"Please wait...");
				mr.useCode(codeText.getText().toString(), new ContentManager.DataFetchListener() {

					@Override
					public void onSuccess() {
						// The server has changed the user's type and model; fetch them again.
						SyncBot.fetchUserData(getActivity(), new ContentManager.DataFetchListener() {

							@Override
							public void onSuccess() {
								dialog.dismiss();
								Toast.makeText(getActivity(), "Code accepted", Toast.LENGTH_SHORT).show();
								// This finishes the hosting activity rather than popping this
								// fragment.
								getActivity().finish();
							}

							@Override
							public void onFailed(String message) {
								dialog.dismiss();
								showAlert("Error", message);
							}
						});
					}

					@Override
					public void onFailed(String message) {
						dialog.dismiss();
						showAlert("Error", message);
					}
				});
			}
		});
		return view;
	}

	/**
	 * Used by the empty-code warning and by both error paths.
	 */
	private void showAlert(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
