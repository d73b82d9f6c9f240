/*
 * Shows the text passed in the starting intent with each fetched note's passage highlighted in
 * that note's color, and lists the notes below it. onCreate reads the article id, note type and
 * content from the intent, and when an article id is present asks ContentManager for member notes.
 * On success the notes array is stored in mNotes, the list adapter is refreshed and processNotes
 * paints the highlights. The text view gets its text only in processNotes, and both it and the
 * adapter read mNotes, which stays null until that fetch succeeds.
 */
package com.cyrito.kindle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotesActivity extends Activity
{

  private String mArticleId;
  private TextView mTextView;
  private ListView mListView;
  private JSONArray mNotes;
  private String mNoteType;
  private String content;
  private boolean isTablet;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    isTablet = getResources().getBoolean(R.bool.isTablet);
    // Window features must be requested before setContentView adds content, so this comes first.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Phones get the plain platform theme; it is set before super.onCreate and setContentView so
    // it applies to the inflated layout.
    if(!isTablet)
    	setTheme(android.R.style.Theme);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_notes);
    mListView = (ListView) findViewById(R.id.articleListView);
    mTextView = (TextView) findViewById(R.id.noteTextView);
    // Replaces the text selection menu with a single "Add Note" item, whose only action is to log
    // the selected text.
    mTextView.setCustomSelectionActionModeCallback(new ActionMode.Callback()
    {

      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu)
      {
        Log.d("tag", "add note");
        Log.d("tag", "clear menu");
        menu.clear();
        menu.add(Menu.NONE, 0, 0, "Add Note");
        return true;
      }

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu)
      {
        // False tells the framework the menu was not changed on this pass.
        return false;
      }

      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item)
      {
        // When the text view is not focused, the range falls back to the whole text.
        int min = 0;
        int max = mTextView.getText().length();
        if (mTextView.isFocused())
        {
          final int selStart = mTextView.getSelectionStart();
          final int selEnd = mTextView.getSelectionEnd();

          // The start is after the end when selecting backwards, so min and max put them in order
          // and clamp a -1 to 0; e.g. selStart 12 and selEnd 5 give min 5 and max 12.
          min = Math.max(0, Math.min(selStart, selEnd));
          max = Math.max(0, Math.max(selStart, selEnd));
        }
        CharSequence selectedText = mTextView.getText().subSequence(min, max);
        Log.d("tag", "select:" + selectedText);

        // Closes the selection menu once the item has been handled.
        mode.finish();

        return true;
      }

      @Override
      public void onDestroyActionMode(ActionMode mode)
      {
      }
    });
    // The adapter is attached before any notes exist; getCount returns 0 until mNotes is set.
    final NoteAdapter adapter = new NoteAdapter(this);
    mListView.setAdapter(adapter);
    Intent intent = getIntent();
    mArticleId = intent.getStringExtra("article_id");
    mNoteType = intent.getStringExtra("note_type");
    content = intent.getStringExtra("content");
    if (mArticleId != null)
    {
      ContentManager.getInstance(this).getMemberNotes(mArticleId, mNoteType, new ContentManager.JSONFetchListener()
      {
        @Override
        public void onSuccess(JSONObject jsonObject)
        {
          mNotes = jsonObject.optJSONArray("notes");
          // Makes the list ask getCount again now that mNotes holds the fetched array.
          adapter.notifyDataSetChanged();
          processNotes();
        }

        @Override
        public void onFailed(String message)
        {

        }
      });
    }
    if(isTablet)
    {
    	DisplayMetrics displaymetrics = new DisplayMetrics();
     	getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
     	// The window takes 70% of screen height and 85% of width; a 1080x1920 display gives height
     	// 1344 and width 918.
     	int height = (int) (displaymetrics.heightPixels*0.7);
     	int width = (int) (displaymetrics.widthPixels*0.85);
     	WindowManager.LayoutParams params = this.getWindow().getAttributes();
     	params.height = height;
     	params.width = width;
     	this.getWindow().setAttributes(params);
    }

  }

  /**
   * For each note, finds the first place its note_text occurs in content and sets a background
   * span of its color there; a note whose text does not occur is skipped, and later repeats of the
   * same text stay plain, e.g. "abc" in "abc abc" marks only 0 to 3.
   */
  private void processNotes()
  {
    Spannable wordtoSpan = new SpannableString(content);
    for (int i = 0; mNotes != null && i < mNotes.length(); i++)
    {
      JSONObject note = mNotes.optJSONObject(i);
      String text = note.optString("note_text");
      // Color.parseColor throws IllegalArgumentException for strings it cannot parse, so
      // color_code must be a form such as "#RRGGBB".
      String colorCode = note.optString("color_code");
      int start = content.indexOf(text);
      if (start != -1)
        wordtoSpan.setSpan(new BackgroundColorSpan(Color.parseColor(colorCode)), start, start + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    mTextView.setText(wordtoSpan);
  }

  /**
   * Reads the activity's mNotes directly; getItem and getItemId are not used for lookup and return
   * null and 0.
   */
  private class NoteAdapter extends BaseAdapter
  {
    private LayoutInflater myInflater;

    public NoteAdapter(Context c)
    {
      myInflater = LayoutInflater.from(c);
    }

    @Override
    public int getCount()
    {
      return mNotes == null ? 0 : mNotes.length();
    }

    @Override
    public Object getItem(int position)
    {
      return null;
    }

    @Override
    public long getItemId(int position)
    {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      // Recycled rows are reused; only new rows are inflated.
      if (convertView == null)
        convertView = myInflater.inflate(R.layout.note_list_item, null);
      TextView noteText = (TextView) convertView.findViewById(R.id.noteText);
      TextView noteContent = (TextView) convertView.findViewById(R.id.noteContent);
      View colorView = convertView.findViewById(R.id.colorView);
      // Each row shows the note text, its explanation and a swatch in the note's color.
      JSONObject note = mNotes.optJSONObject(position);
      noteText.setText(note.optString("note_text"));
      noteContent.setText(note.optString("note_explain"));
      colorView.setBackgroundColor(Color.parseColor(note.optString("color_code")));
      return convertView;
    }

  }

}
