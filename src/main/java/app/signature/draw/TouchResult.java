package app.signature.draw;

import android.graphics.Rect;

/**
 * Outcome flags of one touch event. active starts false and hitBounds starts null.
 */
public class TouchResult {
    public boolean active = false;
    public boolean consumed;
    public boolean changed;
    public boolean selected;
    public Rect hitBounds = null;
}
