/*
 * Static drawable helpers shared by the day decorators: a solid oval in a given color and, on API
 * 21 and later, a ripple confined to an oval. Subclasses still supply shouldDecorate and decorate.
 */
package app.datepicker;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;

public abstract class DecorDrawables implements com.prolificinteractive.materialcalendarview.DayViewDecorator {

    protected static Drawable createOvalDrawable(int color) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(color);
        return drawable;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected static Drawable createRippleDrawable(int color, Rect bounds) {
        ColorStateList pressedColorList = ColorStateList.valueOf(color);
        // The oval serves as the ripple's mask, so only its shape matters, not its white color;
        // the null content layer means the ripple is drawn over nothing.
        Drawable rippleBackground = createOvalDrawable(Color.WHITE);

        RippleDrawable rippleDrawable = new RippleDrawable(pressedColorList, null, rippleBackground);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 the ripple is given the full bounds of the day view.
            rippleDrawable.setBounds(bounds);
        }
        // For bounds spanning 0 to 100 horizontally, both hotspot x values come out as 50.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            // On API 22 the hotspot is limited to a vertical line through the horizontal center.
            rippleDrawable.setHotspotBounds((bounds.left + bounds.right) / 2, bounds.top, (bounds.left + bounds.right) / 2, bounds.bottom);
        }
        return rippleDrawable;
    }
}
