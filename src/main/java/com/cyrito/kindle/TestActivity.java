/*
 * Shows an article's text with its notes highlighted and listed below, and lets the reader select
 * text to start a new note. onCreate reads the article id, note type, content and teacher flag
 * from the launching intent. It also installs a selection menu whose single "Add Note" item opens
 * AddNoteActivity with the selected text. Every resume calls reloadNotes, which fetches either a
 * teacher's notes or the member's own notes into the shared mNotes array; the success callback
 * refreshes the list and processNotes repaints the highlights. For the reader's own notes, a long
 * press on a row asks before deleting that note and reloads after success. Teacher notes get no
 * delete action, and their text is made non-selectable.
 */
package com.cyrito.kindle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestActivity extends Activity {

    private ListView mListView;
    private TextView mTextView;
    private NoteAdapter adapter;

    private String mArticleId;
    private String mNoteType;
    private String content;
    private String mTeacherId;

    /**
     * Holds the latest "notes" array and stays null until a fetch succeeds; the adapter and
     * processNotes both read it.
     */
    private JSONArray mNotes;
    private boolean isTeacherNote;
    private boolean isTablet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before the window feature and theme because it picks the theme, and both calls must
        // come before setContentView.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(!isTablet) {
            this.setTheme(android.R.style.Theme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);
        mListView = (ListView) findViewById(R.id.articleListView);
        mTextView = (TextView) findViewById(R.id.noteTextView);
        // The custom callback replaces the text view's standard selection menu with a single "Add
        // Note" action.
        mTextView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                Log.d("tag", "add note");
                // Clearing first removes the default selection items, so only the note action
                // shows.
                menu.clear();
                menu.add(0, 0, 0, "Add Note");
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False tells the framework the menu was not changed while preparing.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // If the view is not focused, the whole text is used.
                int min = 0;
                int max = mTextView.getText().length();
                if (mTextView.isFocused()) {
                    final int selStart = mTextView.getSelectionStart();
                    final int selEnd = mTextView.getSelectionEnd();

                    // Start can exceed end after a backward drag, and an absent selection reports
                    // -1, so the values are ordered and clamped; for example, start 12 and end 5
                    // give 5..12, and -1 and -1 give an empty 0..0.
                    min = Math.max(0, Math.min(selStart, selEnd));
                    max = Math.max(0, Math.max(selStart, selEnd));
                }

                // Open the add-note screen with the selected text
                final CharSequence selectedText = mTextView.getText().subSequence(min, max);
                // The action mode is finished before launching so the selection handles close.
                mode.finish();

                Intent intent = new Intent(TestActivity.this, AddNoteActivity.class);
                // mArticleId and mNoteType are read when the item is tapped, which happens after
                // onCreate has filled them from the intent below.
                intent.putExtra("article_id", mArticleId);
                intent.putExtra("note_type", mNoteType);
                intent.putExtra("note_text", selectedText.toString());
                startActivity(intent);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
        adapter = new NoteAdapter(this);
        mListView.setAdapter(adapter);
        Intent i = getIntent();
        // A missing article_id leaves this null, and reloadNotes then fetches nothing.
        mArticleId = i.getStringExtra("article_id");
        mNoteType = i.getStringExtra("note_type");
        content = i.getStringExtra("content");
        isTeacherNote = i.getBooleanExtra("is_teacher_note", false);
        if (isTeacherNote) {
            mTeacherId = i.getStringExtra("teacher_id");
        }
        TextView titleView = (TextView) findViewById(R.id.noteTitleTextView);
        titleView.setText(i.getStringExtra("article_title"));
        // Deletion is offered only for the reader's own notes, never for a teacher's.
        if (!isTeacherNote) {
            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos,
                                               long id) {
                    new AlertDialog.Builder(TestActivity.this)
                            .setMessage("Do you want to delete this note?")
                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The row position indexes mNotes directly, matching the
                                        // adapter's row order.
                                        JSONObject note = mNotes.getJSONObject(pos);
                                        ContentManager.getInstance(TestActivity.this).deleteNotes(note.getString(
                                                "id"), new ContentManager.DataFetchListener() {
                                            @Override
                                            public void onSuccess() {
                                                // Reloading refreshes both the list and the
                                                // highlights after the deletion.
                                                reloadNotes();
                                            }

                                            @Override
                                            public void onFailed(String message) {

                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton("NO", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();

                    return true;
                }

            });
        }
        // On tablets the window is sized to 85% of the screen width and 70% of its height, as in
        // the note list activity.
        if(isTablet) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = (int)(displayMetrics.heightPixels * 0.7);
            int width = (int)(displayMetrics.widthPixels * 0.85);
            WindowManager.LayoutParams p = getWindow().getAttributes();
            p.height = height;
            p.width = width;
            getWindow().setAttributes(p);
        }
    }

    private void processNotes() {
        Spannable wordtoSpan = new SpannableString(content);
        // The null check in the loop condition lets the text be drawn even when no notes array is
        // present.
        for (int i=0; mNotes != null && i<mNotes.length(); i++) {
            JSONObject note = mNotes.optJSONObject(i);
            String noteText = note.optString("note_text");
            String color = note.optString("color_code");
            // Only the first occurrence is highlighted; for example, note "cat" in "cat and cat"
            // colours 0..3, and a note text not found in the content gets no span.
            int index = content.indexOf(noteText);
            if (index != -1) {
                // color_code is parsed as an Android colour string such as "#RRGGBB" or
                // "#AARRGGBB".
                wordtoSpan.setSpan(new BackgroundColorSpan(Color.parseColor(
                        color)), index, index+noteText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        mTextView.setText(wordtoSpan);
        // Teacher notes are read-only, so selection is turned off, and a scrolling movement method
        // keeps long text scrollable.
        if (isTeacherNote) {
            mTextView.setTextIsSelectable(false);
            mTextView.setMovementMethod(new ScrollingMovementMethod());
        }
    }

    /**
     * Chooses the teacher or member request by isTeacherNote; both store "notes" into mNotes and
     * then refresh in the same order.
     */
    private void reloadNotes() {
        if (mArticleId != null) {
            if (isTeacherNote) {
                ContentManager.getInstance(TestActivity.this)
                        .getTeacherNotes(mTeacherId, mArticleId,
                                mNoteType, new ContentManager.JSONFetchListener() {

                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                // mNotes is replaced before the adapter is notified and the
                                // highlights are repainted, so both work from the same array.
                                mNotes = jsonObject.optJSONArray("notes");
                                adapter.notifyDataSetChanged();
                                processNotes();
                            }

                            @Override
                            public void onFailed(String message) {

                            }
                        });
            } else {
                ContentManager.getInstance(TestActivity.this)
                        .getMemberNotes(mArticleId, mNoteType, new ContentManager.JSONFetchListener() {

                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                mNotes = jsonObject.optJSONArray("notes");
                                adapter.notifyDataSetChanged();
                                processNotes();
                            }

                            @Override
                            public void onFailed(String message) {

                            }
                        });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume makes a note added in AddNoteActivity appear on return.
        reloadNotes();
    }

    private class NoteAdapter extends BaseAdapter {

        private LayoutInflater myInflater;

        public NoteAdapter(Context c) {
            myInflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            // Shows no rows until a fetch has set mNotes.
            return mNotes == null ? 0 : mNotes.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView noteText, noteContent;
            View colorView;
            if (convertView == null) {
                convertView = myInflater.inflate(R.layout.note_list_item,
                        null);
            }
            noteText = (TextView)convertView.findViewById(R.id.noteText);
            noteContent = (TextView)convertView.findViewById(R.id.noteContent);
            colorView = convertView.findViewById(R.id.colorView);

            // getView is only asked for positions below getCount, so mNotes is set whenever rows
            // exist.
            final JSONObject note = mNotes.optJSONObject(position);
            noteText.setText(note.optString("note_text"));
            noteContent.setText(note.optString("note_explain"));
            // The swatch uses the same colour string as the note's highlight in the text.
            colorView.setBackgroundColor(Color.parseColor(note.optString("color_code")));
            return convertView;
        }
    }
}
