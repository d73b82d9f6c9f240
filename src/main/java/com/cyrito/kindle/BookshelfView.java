/*
 * Grid view that paints a repeating shelf image behind its items, one row per quarter of the view
 * height. The rows scroll with the first visible child.
 */
package com.cyrito.kindle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.GridView;

public class BookshelfView extends GridView {
	private int mShelfWidth;
	private int mShelfHeight;
	private Bitmap background;
	
	public BookshelfView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setFocusableInTouchMode(true);
        setClickable(false);
        
        Bitmap background = BitmapFactory.decodeResource(context.getResources(), R.drawable.bkg_shelf_s);
        setBackground(background);
        this.setFocusable(true);
	}
	
	public void setBackground(Bitmap aBackground) {
        background = aBackground;
        
        mShelfWidth = background.getWidth();
        mShelfHeight = background.getHeight();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int top = 0;
        if (getChildCount() > 0) {
            top = getChildAt(0).getTop();
        }
        int width = getWidth();
        int height = getHeight();

        int bitmapHeight = mShelfHeight;

        // four shelves fill the view height; scale the source width to keep the aspect ratio
        int visibleHeight = height / 4;
        // For example, a 480 by 800 view gives rows 200 tall, and a 100-pixel-high bitmap gets a
        // 240-wide source slice. That slice keeps the row's 480:200 ratio.
        int scaledWidth = (int) (((float) width / visibleHeight) * bitmapHeight);
        Rect src = new Rect(0, 0, scaledWidth, bitmapHeight);
        // Starting one row above the first child and drawing one row past the bottom leaves no gap
        // while scrolling. With a first child at -50, rows are drawn from -250 to 950.
        top -= visibleHeight;
        for (int i = top; i < height + visibleHeight; i += visibleHeight) {
            Rect dest = new Rect(0, i, width, i + visibleHeight);
            canvas.drawBitmap(background, src, dest, null);
        }

        // Children are drawn after the shelves so the books sit on top.
        super.dispatchDraw(canvas);
    }
}
