/*
 * Shows one book cover: an image, a date and two title texts above an action button whose label,
 * colours and enablement follow a cover state. The owner sizes it by width or by height, and
 * either way the inner cover container keeps a 1.7 to 1 width to height ratio. The owner then sets
 * the state and fills the child views through the getters. The tablet flag, read in each
 * constructor, changes only the button's padding and text size.
 */
package com.cyrito.kindle;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.shikii.widgets.SAutoBgButton;

public class CoverView extends RelativeLayout {

	/**
	 * Loading and Downloading disable the button. Free, Download and Read show fixed labels, and
	 * Price and Downloading show the passed text.
	 */
	public enum CoverState{
		CoverStateLoading,
		CoverStateFree,
		CoverStateDownload,
		CoverStatePrice,
		CoverStateDownloading,
		CoverStateRead,
	}
	
	
	
	private ImageView mCoverImageView;
	private TextView mDateText; 
	private TextView mChineseTitleText; 
	private TextView mEnglishTitleText; 
	private SAutoBgButton mButton;
	/**
	 * Set before init in every constructor so pxFromDp and colour lookups work.
	 */
	private Resources res;
	private int paddingRight;
	private CoverState mCoverState;
	private boolean isTablet;
	
	public CoverView(Context context) {
		super(context);
		
		res = context.getResources();
		isTablet = res.getBoolean(R.bool.isTablet);
		init(context, null, 0);
	}

	public CoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		res = context.getResources();
		isTablet = res.getBoolean(R.bool.isTablet);
		init(context, attrs, 0);
	}

	public CoverView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		res = context.getResources();
		isTablet = res.getBoolean(R.bool.isTablet);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		View.inflate(context, R.layout.cover_view, this);
		View v = findViewById(R.id.coverViewContainer);
		LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
		// Pins the cover container to the bottom of this view.
		params.addRule(ALIGN_PARENT_BOTTOM, TRUE);
		v.setLayoutParams(params);
		
		mCoverImageView = (ImageView) findViewById(R.id.coverImageView);
		mButton = (SAutoBgButton) findViewById(R.id.coverViewButton);
		mDateText = (TextView) findViewById(R.id.dateText);
		mChineseTitleText = (TextView) findViewById(R.id.chineseTitleText);
		mEnglishTitleText = (TextView) findViewById(R.id.englishTitleText);
	}
	
	/**
	 * This view gets a fixed width and the parent's full height, and the container follows the
	 * width. For example, 340 pixels wide gives a cover 200 pixels high (340 / 1.7, truncated).
	 */
	public void setContentWidth(int width) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				width, RelativeLayout.LayoutParams.MATCH_PARENT);
		setLayoutParams(params);
		
		View v = findViewById(R.id.coverViewContainer);
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v
				.getLayoutParams();
		p.width = width;
		p.height = (int) (width / 1.7);
		v.setLayoutParams(p);
	}
	
	/**
	 * The reverse of setContentWidth: a 200-pixel height gives a 340-pixel-wide container, while
	 * this view takes the parent's full width.
	 */
	public void setContentHeight(int height) {
		LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
		setLayoutParams(params);
		
		View v = findViewById(R.id.coverViewContainer);
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v
				.getLayoutParams();
		p.width = (int) (height * 1.7);
		p.height = height;
		v.setLayoutParams(p);
	}
	
	private float pxFromDp(final float dp) {
	    // For example, 50 dp at density 2.0 is 100 pixels.
	    return dp * res.getDisplayMetrics().density;
	}
	
	
	/**
	 * The button is re-enabled first so that a state which does not disable it stays clickable
	 * after a disabling state.
	 */
	public void setStateAndPrice(CoverState aCoverState, String aPrice) {
		mCoverState = aCoverState;
		mButton.setEnabled(true);
		switch (mCoverState) {
		case CoverStateLoading:
			mButton.setEnabled(false);
			mButton.setText("Loading");
			mButton.setTextColor(res.getColor(R.color.btn_downloading));
			mButton.setShadowLayer(1, 0, 1,
					res.getColor(R.color.btn_downloading_shadow));
			
			mButton.setBackgroundResource(R.drawable.btn_download);
			break;
		case CoverStateFree:
			mButton.setText("Free");
			mButton.setTextColor(res.getColor(R.color.btn_price));
			mButton.setShadowLayer(1, 0, 1,
					res.getColor(R.color.btn_price_shadow));
			
			mButton.setBackgroundResource(R.drawable.btn_price);
			break;
		case CoverStateDownload:
			mButton.setText("Download");
			mButton.setTextColor(res.getColor(R.color.btn_price));
			mButton.setShadowLayer(1, 0, 1,
					res.getColor(R.color.btn_price_shadow));
			mButton.setBackgroundResource(R.drawable.btn_price);
			
			break;
		case CoverStatePrice:
			mButton.setText(aPrice);
			mButton.setTextColor(res.getColor(R.color.btn_price));
			mButton.setShadowLayer(1, 0, 1,
					res.getColor(R.color.btn_price_shadow));
			mButton.setBackgroundResource(R.drawable.btn_price);
			
			break;
		case CoverStateDownloading:
			mButton.setEnabled(false);
			mButton.setText(aPrice);
			mButton.setTextColor(res.getColor(R.color.btn_downloading));
			mButton.setShadowLayer(1, 0, 1,
					res.getColor(R.color.btn_downloading_shadow));
			mButton.setBackgroundResource(R.drawable.btn_download);
			
			break;
		case CoverStateRead:
			mButton.setText("Read");
			mButton.setTextColor(res.getColor(R.color.btn_read));
			mButton.setShadowLayer(1, 0, 1,
					res.getColor(R.color.btn_read_shadow));
			mButton.setBackgroundResource(R.drawable.btn_read);
			
			break;
		default:
			break;
		}
		
		// shrink the text as the label grows
		if (isTablet) {
			// Tablet size is 24 minus the label length in dp, so Download (8 characters) gets 16
			// dp. Only the left padding scales with density; the other sides are raw pixels.
			mButton.setPadding((int) pxFromDp(50), 0, 5, 5);
			mButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9  - mButton.getText().length() + 15);
		} else {
			mButton.setPadding((int) pxFromDp(35), 0, 5, 2);
			// Phone size is 19 minus the label length, so Download gets 11 dp and a five-character
			// price such as $0.99 gets 14 dp.
			mButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9  - mButton.getText().length() + 10);
		}
	}
	
	/**
	 * Null until setStateAndPrice is first called.
	 */
	public CoverState getCoverState() {
		return mCoverState;
	}
	
	public ImageView getCoverImageView() {
		return mCoverImageView;
	}
	public TextView getDateView() {
		return mDateText;
	}
	public TextView getChineseTitleView() {
		return mChineseTitleText;
	}
	public TextView getEngTextView() {
		return mEnglishTitleText;
	}
	/**
	 * Returns the same button whose look setStateAndPrice rewrites on each call.
	 */
	public SAutoBgButton getButton() {
		return mButton;
	}
}
