/*
 * Highlights the end day of a multi-day selection in the range picker. Selection tracking comes
 * from SelectionDecorator; this class adds debug logging to both selection callbacks. Its checked
 * state shows a layered shape: a faint tint of the selection color behind a solid shape in the
 * full color.
 */
package app.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.List;

public class EndDayDecorator extends SelectionDecorator {

    public EndDayDecorator(Context context, List<CalendarDay> dates, int splitterColor) {
        super(context, dates, splitterColor);
    }

    /**
     * Logs, then lets the base class reset the tracked days to this one date, or to none when it
     * is deselected.
     */
    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date,
                                boolean selected) {
        Log.d("SelectedEndDayDecorator", "onDateSelected(), date: " + ((date != null) ? date.toString() : "null") + ", selected: " + selected);
        super.onDateSelected(widget, date, selected);
    }

    @Override
    public void onRangeSelected(@NonNull MaterialCalendarView widget,
                                @NonNull List<CalendarDay> dates) {
        Log.d("SelectedEndDayDecorator", "onRangeSelected(), dates size: " + ((dates != null) ? String.valueOf(dates.size()) : "null"));
        super.onRangeSelected(widget, dates);
    }

    /**
     * Only decorate the last day, and only when more than one day is selected
     *
     * @param day {@inheritDoc}
     */
    @Override
    public boolean shouldDecorate(CalendarDay day) {
        Log.d("SelectedEndDayDecorator", "shouldDecorate" + ((day != null) ? day.toString() : "null"));
        // Treats the last tracked entry as the end. A lone selected day is not decorated here.
        // Example: with three tracked days, only the third matches.
        int size = selectedDays.size();
        return size > 1 && day.equals(selectedDays.get(size - 1));
    }

    /**
     * Runs from the SelectionDecorator constructor. Alpha 26 out of 255 gives about a 10% tint for
     * the background layer, while the foreground takes the full color. Checked days show the
     * layers; any other state shows a transparent oval. decorate uses stateDrawable through
     * getStateDrawable, not the returned layer.
     */
    @Override
    Drawable createDrawable(Context context) {
        layerDrawable = (LayerDrawable)ContextCompat.getDrawable(context,
                R.drawable.mxdatepicker_end_day);
        GradientDrawable backgroundColor = (GradientDrawable)layerDrawable.findDrawableByLayerId(
                R.id.background_dateShapeItem);
        backgroundColor.setColor(Color.argb(26, Color.red(selectionColor), Color.green(selectionColor), Color.blue(selectionColor)));
        GradientDrawable selectedShape = (GradientDrawable)layerDrawable.findDrawableByLayerId(
                R.id.forground_dateShapeItem);
        selectedShape.setColor(selectionColor);
        stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[] { android.R.attr.state_checked }, layerDrawable);
        stateDrawable.addState(new int[]{}, createDotDrawable(Color.TRANSPARENT));
        return layerDrawable;
    }

    @Override
    Drawable getStateDrawable() {
        return stateDrawable;
    }
}
