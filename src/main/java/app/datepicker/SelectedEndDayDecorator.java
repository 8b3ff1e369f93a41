/*
 * Paints the last day of a selected range: a faint theme-color background layer with a full
 * theme-color foreground shape on top, shown only while the day is checked. It logs every
 * selection event and every shouldDecorate call before deferring to the base class.
 */
package app.datepicker;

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

public class SelectedEndDayDecorator extends BaseDayDecorator {

    public SelectedEndDayDecorator(Context context, List<CalendarDay> dates, int color) {
        super(context, dates, color);
    }

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
        Log.d("SelectedEndDayDecorator", "onDateSelected(), date: " + (date != null ? date.toString() : "null") + ", selected: " + selected);
        super.onDateSelected(widget, date, selected);
    }

    @Override
    public void onRangeSelected(@NonNull MaterialCalendarView widget, @NonNull List<CalendarDay> dates) {
        Log.d("SelectedEndDayDecorator", "onRangeSelected(), dates size: " + (dates != null ? String.valueOf(dates.size()) : "null"));
        super.onRangeSelected(widget, dates);
    }

    @Override
    public boolean shouldDecorate(CalendarDay date) {
        Log.d("SelectedEndDayDecorator", "shouldDecorate" +(date != null ? date.toString() : "null"));

        final int size = dates.size();
        // A single tapped day leaves one entry, so size > 1 keeps this decorator off; otherwise
        // only the list's final entry matches, which for a three-day range listed in calendar
        // order is the third day.
        return size > 1 && date.equals(dates.get(size - 1));
    }

    @Override
    Drawable getDrawable() {
        return stateDrawable;
    }

    @Override
    Drawable createDrawable(Context context) {
        layers = (LayerDrawable) ContextCompat.getDrawable(context,R.drawable.mxdatepicker_end_day);
        GradientDrawable background = (GradientDrawable) layers.findDrawableByLayerId(R.id.background_dateShapeItem);
        // The background layer gets the theme color at alpha 26 of 255, while the foreground layer
        // gets the full color, so the end day's shape is drawn stronger than its background.
        background.setColor(Color.argb(26,Color.red(color),Color.green(color),Color.blue(color)));
        GradientDrawable shapeDrawable = (GradientDrawable) layers.findDrawableByLayerId(R.id.forground_dateShapeItem);
        shapeDrawable.setColor(color);


        stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_checked}, layers);//selected state

        // This catch-all is kept last; unchecked days get a transparent oval.
        stateDrawable.addState(new int[]{} , createOvalDrawable(Color.TRANSPARENT));//Other states
        return layers;
    }
}
