/*
 * Holds the pattern colours and mode flags; each touch or clear only triggers a redraw through
 * invalidate.
 */
package app.strings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the pattern input view: it is told of each touched cell and of a cleared input.
 */
public class PatternView extends View {

    public int lineColor;
    public int activeLineColor;
    public boolean talkBack;
    public boolean stealthMode;

    public PatternView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void onTouch(GridPosition entry) {
        invalidate();
    }

    public void setInStealthMode(boolean stealthMode) {
        // Only stores the flag and requests no redraw, so the change shows at the next invalidate.
        this.stealthMode = stealthMode;
    }

    public void clearInput() {
        invalidate();
    }
}
