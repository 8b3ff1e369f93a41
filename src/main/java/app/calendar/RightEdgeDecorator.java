/*
 * Marks the interior Saturdays of a range selection with a right-edge variant of the pale band and
 * draws their numbers in black. It uses the same interior test as LeftEdgeDecorator and
 * MiddleDayDecorator and differs only in the weekday it accepts and the drawable resource.
 */
package app.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

import com.belrazo.mepsdk.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.List;

public class RightEdgeDecorator extends SelectionDecorator {
    public RightEdgeDecorator(Context context, List<CalendarDay> dates, int splitterColor) {
        super(context, dates, splitterColor);
    }

    /**
     * A selected day that is neither the first one nor the last one and is a Saturday
     * @param day The day to check
     */
    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Example: for a five-day span from Thursday to Monday, the interior days are Friday,
        // Saturday and Sunday. Saturday matches here, Sunday goes to the left edge and Friday goes
        // to the middle.
        int size = selectedDays.size();
        if (size > 2 && !day.equals(selectedDays.get(0)) &&
                !day.equals(selectedDays.get(size - 1))) {
            if (selectedDays.contains(day)) {
                int weekOfDay = day.getCalendar().get(java.util.Calendar.DAY_OF_WEEK);
                if (weekOfDay == java.util.Calendar.SATURDAY) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tints only the background layer of the right-edge resource, at about 10% alpha. Checked days
     * show the layers; any other state shows a transparent oval.
     */
    @Override
    Drawable createDrawable(Context context) {
        layerDrawable = (LayerDrawable)ContextCompat.getDrawable(context,
                R.drawable.mxdatepicker_middle_day_right_edge);
        GradientDrawable backgroundColor = (GradientDrawable)layerDrawable.findDrawableByLayerId(
                R.id.background_dateShapeItem);
        backgroundColor.setColor(Color.argb(26, Color.red(selectionColor), Color.green(selectionColor), Color.blue(selectionColor)));
        stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[] { android.R.attr.state_checked }, layerDrawable);
        stateDrawable.addState(new int[]{}, createDotDrawable(Color.TRANSPARENT));
        return layerDrawable;
    }

    /**
     * A black span is layered on top of the base selection drawable so interior Saturdays read
     * clearly on the pale band.
     */
    @Override
    public void decorate(DayViewFacade view) {
        super.decorate(view);
        view.addSpan(new ForegroundColorSpan(Color.BLACK));
    }

    @Override
    Drawable getStateDrawable() {
        return stateDrawable;
    }
}
