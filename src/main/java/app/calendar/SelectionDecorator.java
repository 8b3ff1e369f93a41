/*
 * Base for the range-mode decorators. It keeps its own list of selected days, updated from the
 * calendar's date and range callbacks, and gives each day its subclass's state-list drawable
 * whenever that subclass's shouldDecorate accepts the day. Subclasses build their drawables once
 * in createDrawable, which this constructor calls, and return them from getStateDrawable.
 */
package app.calendar;

import android.content.Context;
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

public abstract class SelectionDecorator implements com.prolificinteractive.materialcalendarview.DayViewDecorator, com.prolificinteractive.materialcalendarview.OnDateSelectedListener,
        com.prolificinteractive.materialcalendarview.OnRangeSelectedListener {

    protected int selectionColor = 0;
    /**
     * A non-empty list passed in is stored as is, not copied, so any holder of that list sees the
     * callbacks' changes. Otherwise a fresh empty list is used.
     */
    protected List<CalendarDay> selectedDays;
    protected LayerDrawable layerDrawable;
    protected StateListDrawable stateDrawable;
    protected boolean rangeMode = false;

    public SelectionDecorator(Context context, List<CalendarDay> dates) {
        this(context, dates, 0);
    }

    /**
     * selectionColor is assigned just before createDrawable so the drawables can read it.
     * createDrawable runs before any subclass field initializer or constructor body, so it can
     * safely use only the fields declared here and its context argument.
     */
    public SelectionDecorator(Context context, List<CalendarDay> dates, int splitterColor) {
        if (dates != null && dates.size() > 0) {
            this.selectedDays = dates;
        } else {
            this.selectedDays = new ArrayList<>(0);
        }
        this.selectionColor = splitterColor;
        createDrawable(context);
    }

    abstract Drawable createDrawable(Context context);
    abstract Drawable getStateDrawable();
    /**
     * A single tap replaces the selection rather than adding to it. A deselection leaves the list
     * empty, and a selection leaves exactly that one date.
     */
    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
        selectedDays.clear();
        rangeMode = false;
        if (selected) {
            selectedDays.add(date);
            if (selectedDays.size() > 1) {
                Collections.sort(selectedDays, new CalendarDayComparator());
            }
        }
    }

    /**
     * Replaces the tracked days with the new range instead of merging them; a null list just
     * clears them.
     */
    @Override
    public void onRangeSelected(@NonNull MaterialCalendarView widget, @NonNull List<CalendarDay> dates) {
        selectedDays.clear();
        rangeMode = true;
        if (dates != null) {
            selectedDays.addAll(dates);
        }
    }

    /**
     * Every matching day gets the same state drawable; the day view's checked state picks the
     * colored layers.
     */
    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(getStateDrawable());
    }
    /**
     * Create an oval shape drawable
     */
    protected Drawable createDotDrawable(@ColorInt int color) {
        // The oval has no intrinsic size, so it fills whatever bounds the day view gives it.
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(color);
        return drawable;
    }
}
