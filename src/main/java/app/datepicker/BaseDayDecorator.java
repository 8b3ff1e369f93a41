/*
 * Shared base for the range-selection day decorators. It keeps the list of currently selected days
 * and rewrites it on each single-tap or range selection event. On decorate it hands the calendar
 * whatever drawable the subclass returns from getDrawable. Subclasses build their drawables in
 * createDrawable, which the constructor calls once, and they choose which days to paint in
 * shouldDecorate by reading the shared dates list.
 */
package app.datepicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseDayDecorator implements com.prolificinteractive.materialcalendarview.DayViewDecorator, com.prolificinteractive.materialcalendarview.OnDateSelectedListener, com.prolificinteractive.materialcalendarview.OnRangeSelectedListener {

    /**
     * Set by subclasses in createDrawable: layers is the tinted shape, and stateDrawable wraps it
     * so it shows only in the checked state.
     */
    protected LayerDrawable layers;

    protected StateListDrawable stateDrawable;

    protected int color = Color.TRANSPARENT;

    protected List<CalendarDay> dates;

    protected boolean ranged = false;

    public BaseDayDecorator(Context context, List<CalendarDay> dates) {
        this(context, dates, Color.TRANSPARENT);
    }

    public BaseDayDecorator(Context context, List<CalendarDay> dates, @ColorInt int color) {
        // A non-empty list is kept by reference, so later selection events clear and refill the
        // caller's list; a null or empty argument gets a private list.
        if(dates != null && dates.size() > 0)
            this.dates = dates;
        else
            this.dates = new ArrayList<>(0);
        // color is assigned before createDrawable runs so that subclasses can tint their layers
        // with it.
        this.color = color;
        createDrawable(context);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(getDrawable());
    }

    abstract Drawable createDrawable(Context context);

    abstract Drawable getDrawable();

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
        // A single tap replaces any earlier range: the list ends up holding just the tapped day,
        // or nothing when the day was deselected.
        dates.clear();
        ranged = false;
        if(selected){
            dates.add(date);
            if(dates.size() > 1)
                Collections.sort(dates, new CalendarDayComparator());
        }


    }

    @Override
    public void onRangeSelected(@NonNull MaterialCalendarView widget, @NonNull List<CalendarDay> dates) {
        // Entries are copied into this decorator's own list, so callers may pass the same list to
        // several decorators.
        this.dates.clear();
        ranged = true;
        if(dates != null)
            this.dates.addAll(dates);
    }

    protected Drawable createOvalDrawable(@ColorInt int color) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(color);
        return drawable;
    }
}
