/*
 * Collects an explanation and a highlight colour for a passage and sends the note with
 * ContentManager.addNote. The article id, note type and passage come from the intent extras, and
 * the passage is shown as the title. Every child of buttonLayout shares one listener that moves
 * the selection through selectColor, which keeps mColorButton and mColorCode in step. Save sends
 * the current text and colour; success closes the screen, and failure keeps it open behind an
 * alert with the server's or the connection message.
 */
package com.cyrito.kindle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritebex.cocoasupport.BaseActivity;

/**
 * Adds a note on the text selected in TestActivity: an explanation and a highlight colour. The
 * colour buttons in buttonLayout carry their colour code as tag; yellow is chosen at first.
 */
public class AddNoteActivity extends BaseActivity {

	/**
	 * This is the tag of the selected colour button, sent as color_code. onCreate selects yellow,
	 * so it is set before Save can be pressed.
	 */
	private String mColorCode;
	/**
	 * Kept so that the previous button can be unselected when another is chosen.
	 */
	private View mColorButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_note);

		Intent intent = getIntent();
		final String articleId = intent.getStringExtra("article_id");
		final String noteType = intent.getStringExtra("note_type");
		final String noteText = intent.getStringExtra("note_text");
		((TextView) findViewById(R.id.noteTitleTextView)).setText(noteText);
		final EditText explainText = (EditText) findViewById(R.id.editText);

		View.OnClickListener colorListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectColor(v);
			}
		};
		LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);
		// Every child is treated as a colour button. A child whose tag is not a String would fail
		// the cast in selectColor.
		for (int i = 0; i < buttonLayout.getChildCount(); i++) {
			buttonLayout.getChildAt(i).setOnClickListener(colorListener);
		}
		// Yellow is selected before any tap, so a note saved without choosing a colour still has
		// one.
		selectColor(findViewById(R.id.yellowButton));

		findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text and the colour are read when Save is pressed, not when the screen
				// opens.
				ContentManager.getInstance(AddNoteActivity.this).addNote(articleId, noteType, noteText,
						explainText.getText().toString(), mColorCode, new ContentManager.DataFetchListener() {

					@Override
					public void onSuccess() {
						// TestActivity reloads its notes on resume.
						finish();
					}

					@Override
					public void onFailed(String message) {
						AlertDialog.Builder builder = new AlertDialog.Builder(AddNoteActivity.this);
						builder.setTitle("Error");
						builder.setMessage(message);
						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				});
			}
		});
	}

	private void selectColor(View button) {
		// Null only on the first call, made from onCreate.
		if (mColorButton != null) {
			mColorButton.setSelected(false);
		}
		button.setSelected(true);
		mColorButton = button;
		mColorCode = (String) button.getTag();
	}
}
