/*
 * Draws the single-date selection. One state list is applied to every day: it shows a shape in the
 * selection color when the day is checked, press feedback when it is touched, and a transparent
 * oval otherwise. The drawable is built once in the constructor from a resource tinted with the
 * selection color.
 */
package app.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.belrazo.mepsdk.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

public class SingleDayDecorator extends SelectionDrawables {

    private StateListDrawable stateDrawable;
    private int selectedColor;

    public SingleDayDecorator(Context context, int selectedColor) {
        this.selectedColor = selectedColor;
        // mutate() gives this drawable its own state, so the setColor below does not tint other
        // users of the same resource. Layer 0 must be a GradientDrawable, or the cast fails.
        LayerDrawable layer = (LayerDrawable)ContextCompat.getDrawable(context,
                R.drawable.mxdatepicker_selected_day).mutate();
        GradientDrawable gradientDrawable = (GradientDrawable)(layer.getDrawable(0));
        gradientDrawable.setColor(this.selectedColor);
        Rect bounds = layer.getBounds();
        stateDrawable = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, so checked wins over pressed,
        // and the empty set added last is the fallback. Reordering these addState calls changes
        // what a checked and pressed day shows.
        stateDrawable.addState(new int[] { android.R.attr.state_checked }, layer);
        // On API 21 and later, the pressed state uses createRippleDrawable with the selection
        // color; older versions use a solid oval in that color.
        if (Build.VERSION.SDK_INT >= 21) {
            stateDrawable.addState(new int[]{android.R.attr.state_pressed},
                    createRippleDrawable(selectedColor, bounds));
        } else {
            stateDrawable.addState(new int[]{android.R.attr.state_pressed},
                    createDotDrawable(selectedColor));
        }
        stateDrawable.addState(new int[]{}, createDotDrawable(Color.TRANSPARENT));
    }

    /**
     * Returns true for every day, so each day cell carries the state list, and the calendar's
     * checked state decides which cell shows the colored shape.
     */
    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return true;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(stateDrawable);
    }
}
