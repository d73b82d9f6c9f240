/*
 * A RelativeLayout that inflates the book_view layout into itself and caches its children (cover
 * image, cover button, delete button, date, Chinese and English titles, download text and download
 * info panel) for callers to fill in. All three constructors call init, so a BookView made in code
 * or from XML ends with the same fields set.
 */
package com.cyrito.kindle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.shikii.widgets.SAutoBgButton;

public class BookView extends RelativeLayout {

	private ImageView mCoverImageView;

	private ImageButton mCoverButton;
	
	private SAutoBgButton mDeleteButton;
	
	private TextView mDateText;

	private TextView mChineseTitleText;
	
	private TextView mEnglishTitleText;
	
	private TextView mDownloadText;
	
	private RelativeLayout mDownloadInfoView;

	public BookView(Context context) {
		super(context);
		init(context, null, 0);
	}

	public BookView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public BookView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		
		// Passing this as the root attaches the layout's views as children, which lets the
		// findViewById calls below find them; an id absent from the layout leaves its field null.
		View.inflate(context, R.layout.book_view, this);
		
		mCoverImageView = (ImageView) findViewById(R.id.coverImageView);
		mCoverButton = (ImageButton) findViewById(R.id.coverButton);
		mDateText = (TextView) findViewById(R.id.dateText);
		mChineseTitleText = (TextView)findViewById(R.id.chineseTitleText);
		mEnglishTitleText = (TextView) findViewById(R.id.englishTitleText);
		mDownloadText = (TextView) findViewById(R.id.downloadText);
		mDownloadInfoView = (RelativeLayout) findViewById(R.id.downloadInfoView);
		mDeleteButton = (SAutoBgButton) findViewById(R.id.deleteButton);
	}
	
	public SAutoBgButton getDeleteButton() {
		return mDeleteButton;
	}
	
	public ImageView getCoverImageView() {
		return mCoverImageView;
	}
	
	public ImageButton getCoverButton() {
		return mCoverButton;
	}
	
	public TextView getDateTextView() {
		return mDateText;
	}
	
	public TextView getChineseTextView() {
		return mChineseTitleText;
	}
	
	public TextView getEnglishTextView() {
		return mEnglishTitleText;
	}
	
	public TextView getDownloadTextView() {
		return mDownloadText;
	}
	
	public RelativeLayout getDownloadInfoView() {
		return mDownloadInfoView;
	}

}
