// Stand-in for a third-party button widget (not available here): darkens its background while pressed, dims it while disabled.
package net.shikii.widgets;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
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

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable background = getBackground();
        if (background == null) {
            return;
        }
        // mutate() keeps other views sharing the same resource drawable unchanged.
        background.mutate();
        background.setColorFilter(isPressed() ? new LightingColorFilter(0xFF999999, 0) : null);
        background.setAlpha(isEnabled() ? 255 : 100);
    }
}
