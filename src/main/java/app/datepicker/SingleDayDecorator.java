/*
 * Gives every day of a single-selection calendar one state-dependent drawable: the theme-colored
 * selected-day shape when checked, a pressed highlight when touched, and a transparent oval
 * otherwise.
 */
package app.datepicker;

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

public class SingleDayDecorator extends DecorDrawables {

    private StateListDrawable stateDrawable;

    private int color;

    public SingleDayDecorator(Context context, int color) {
        this.color = color;
        // mutate() gives this drawable its own state, so tinting it does not change other
        // drawables loaded from the same resource.
        LayerDrawable drawable = (LayerDrawable) ContextCompat.getDrawable(context,R.drawable.mxdatepicker_selected_day).mutate();
        GradientDrawable shapeDrawable = (GradientDrawable) (drawable.getDrawable(0));
        shapeDrawable.setColor(this.color);

        // These are the loaded drawable's current bounds, passed to the ripple for its API 21
        // bounds and its API 22 hotspot.
        Rect padding = drawable.getBounds();

        stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_checked}, drawable);//selected state
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            stateDrawable.addState(new int[]{android.R.attr.state_pressed}, createOvalDrawable(this.color));//before Lollipop: plain oval in the theme color
        }else{
            stateDrawable.addState(new int[]{android.R.attr.state_pressed}, createRippleDrawable(this.color,padding));
        }

        stateDrawable.addState(new int[]{} , createOvalDrawable(Color.TRANSPARENT));//Other states
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(stateDrawable);
    }

    @Override
    public boolean shouldDecorate(CalendarDay date) {
        // Every day gets the drawable; which layer shows is decided by the day's checked and
        // pressed state, not here.
        return true;
    }

}
