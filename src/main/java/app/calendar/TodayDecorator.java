/*
 * Marks the current day with a light or dark "today" drawable, but only when today is not among
 * the selected days. The dark variant is used on Android 10 and later when dark mode is on.
 * decorate sets that background directly, so the inherited drawable hooks return null.
 */
package app.calendar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.List;

/**
 * Use to decorate today when it is not one of the selected days
 */
public class TodayDecorator extends SelectionDecorator {

    /**
     * Captured once when the decorator is built, so a decorator that outlives midnight still marks
     * the earlier day.
     */
    private CalendarDay today = CalendarDay.today();

    @Override
    Drawable createDrawable(Context context) {
        return null;
    }

    @Override
    Drawable getStateDrawable() {
        return null;
    }

    private LayerDrawable todayLayer;

    public TodayDecorator(Context context, List<CalendarDay> inputs) {
        super(context, inputs);

        // Dark mode is checked only on API 29 and later, where system dark theme exists. Older
        // devices always get the light drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && UiUtils.isDarkMode(context)) {
            todayLayer = (LayerDrawable) ContextCompat.getDrawable(context,
                    R.drawable.mxdatepicker_today_dark);
        } else {
            todayLayer = (LayerDrawable) ContextCompat.getDrawable(context,
                    R.drawable.mxdatepicker_today);
        }
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setBackgroundDrawable(todayLayer);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // The contains check lets the selection decorators own a selected today, so it is not also
        // painted with the today background.
        return today != null && today.equals(day) && !selectedDays.contains(today);
    }
}
