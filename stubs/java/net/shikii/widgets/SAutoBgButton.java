package net.shikii.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SAutoBgButton extends Button {

    public SAutoBgButton(Context context) {
        super(context);
    }

    public SAutoBgButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SAutoBgButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
