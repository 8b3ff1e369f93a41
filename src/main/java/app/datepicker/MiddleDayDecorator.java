/*
 * Paints the days strictly inside a selected range that fall on Monday through Friday, using a
 * faint tint of the theme color and black day text.
 */
package app.datepicker;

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

public class MiddleDayDecorator extends BaseDayDecorator {

    public MiddleDayDecorator(Context context, List<CalendarDay> dates, int color) {
        super(context,dates,color);
    }

    @Override
    public boolean shouldDecorate(CalendarDay date) {
        final int size = dates.size();
        // Ranges of one or two days have no inner days, and both ends are excluded. For a
        // Wednesday-to-Sunday range, Thursday and Friday pass, while Saturday fails the weekend
        // check.
        if (size <= 2 || date.equals(dates.get(0)) || date.equals(dates.get(size - 1)) || !dates.contains(date)) return false;

        int dayOfWeek = date.getCalendar().get(java.util.Calendar.DAY_OF_WEEK);
        if (dayOfWeek == java.util.Calendar.SATURDAY || dayOfWeek == java.util.Calendar.SUNDAY) return false;

        return true;
    }

    @Override
    public void decorate(DayViewFacade view) {
        super.decorate(view);
        view.addSpan(new ForegroundColorSpan(Color.BLACK));
    }

    @Override
    Drawable getDrawable() {
        return stateDrawable;
    }

    @Override
    Drawable createDrawable(Context context) {
        layers = (LayerDrawable) ContextCompat.getDrawable(context,R.drawable.mxdatepicker_middle_day);
        GradientDrawable background = (GradientDrawable) layers.findDrawableByLayerId(R.id.background_dateShapeItem);
        // Alpha 26 out of 255 keeps about a tenth of the theme color's strength while keeping its
        // hue.
        background.setColor(Color.argb(26,Color.red(color),Color.green(color),Color.blue(color)));

        stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_checked}, layers);//selected state
        // StateListDrawable picks the first matching entry, so this empty-state catch-all must
        // stay last; unchecked days get a transparent oval.
        stateDrawable.addState(new int[]{} , createOvalDrawable(Color.TRANSPARENT));//Other states

        return layers;
    }
}
