/*
 * Base for calendar day decorators that supplies two drawable helpers: a filled oval in one
 * colour, and a ripple in a given colour whose mask is that oval drawn in white.
 */
package app.calendar;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;

import com.prolificinteractive.materialcalendarview.DayViewDecorator;

public abstract class SelectionDrawables implements DayViewDecorator {


    /**
     * The oval takes its size from the bounds the caller later sets.
     */
    protected static Drawable createDotDrawable(int color) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(color);
        return drawable;
    }

    @TargetApi(21)
    protected static Drawable createRippleDrawable(int color, Rect bounds) {
        ColorStateList list = ColorStateList.valueOf(color);
        Drawable mask = createDotDrawable(Color.WHITE);

        RippleDrawable rippleDrawable = new RippleDrawable(list, null, mask);

        // On API 21 the ripple gets the full bounds it was given.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            rippleDrawable.setBounds(bounds);
        }

        // On API 22 the hotspot is narrowed to a vertical line through the horizontal centre. For
        // example, left 10 and right 90 give x = 50.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            final int hotspotCenterX = (bounds.left + bounds.right) / 2;
            rippleDrawable.setHotspotBounds(hotspotCenterX, bounds.top, hotspotCenterX, bounds.bottom);
        }

        return rippleDrawable;
    }
}
