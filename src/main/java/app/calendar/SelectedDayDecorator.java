/*
 * Draws the day that sits first in the inherited selectedDays list, using shapes tinted with the
 * selection colour. createDrawable loads a start-day layer and fills its background with a faint
 * copy of the colour and its foreground with the full colour. It wraps that layer in a state list:
 * the layer when the day is checked, a dot otherwise. It also prepares a separate solid
 * selected-day layer. getStateDrawable returns the state list in range mode and the single-day
 * layer otherwise.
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

/**
 * Use to decorate the first selected day (can be different from today)
 */

public class SelectedDayDecorator extends SelectionDecorator {

    private LayerDrawable selectedLayer;

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
        Log.d("SelectedDayDecorator", "onDateSelected(), date: " + (date != null ? date.toString() : "null") +
                ", selected: " + selected);
        // Logging is the only addition here; the superclass still handles the selection change.
        super.onDateSelected(widget, date, selected);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Only index 0 counts, so later selected days are never drawn by this decorator, and an
        // empty list decorates nothing.
        return selectedDays.size() > 0 && day.equals(selectedDays.get(0));
    }

    @Override
    Drawable createDrawable(Context context) {
        layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.mxdatepicker_start_day);
        GradientDrawable backgroundDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.background_dateShapeItem);
        GradientDrawable foregroundDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.forground_dateShapeItem);
        // Alpha 26 out of 255 is about 10% opacity. For example, 0xFF2196F3 becomes 0x1A2196F3, so
        // the background reads as a pale tint of the selection colour.
        backgroundDrawable.setColor(Color.argb(26, Color.red(selectionColor), Color.green(selectionColor), Color.blue(selectionColor)));
        foregroundDrawable.setColor(selectionColor);
        stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_checked}, layerDrawable);
        // The empty state set matches any state, so it must be added after the checked entry.
        // StateListDrawable takes the first matching entry in insertion order.
        stateDrawable.addState(new int[]{}, createDotDrawable(0));
        // mutate() gives this drawable its own state, so recolouring its first layer does not
        // change other drawables loaded from the same resource.
        selectedLayer = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.mxdatepicker_selected_day).mutate();
        GradientDrawable drawable = (GradientDrawable) selectedLayer.getDrawable(0);
        drawable.setColor(selectionColor);
        return layerDrawable;
    }

    @Override
    Drawable getStateDrawable() {
        // rangeMode is read on every call, so switching mode changes the result without rebuilding
        // the drawables.
        return rangeMode ? stateDrawable : selectedLayer;
    }

    public SelectedDayDecorator(Context context, List<CalendarDay> days, int color) {
        super(context, days, color);
    }
}
