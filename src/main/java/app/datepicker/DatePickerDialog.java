/*
 * Builds a themed date-picker dialog around a MaterialCalendarView for single-day or date-range
 * selection. The builder stores settings through chained setters. create() inflates the layout,
 * binds the header and calendar views into builder fields, and attaches the decorators and
 * listeners for the chosen mode. show() creates and shows the dialog, then applies the initial
 * selection once the dialog buttons exist. The calendar's selection callbacks forward each event
 * to the decorators, redraw them and refresh the header, while the button handlers report the
 * chosen day or days through the listener interfaces.
 */
package app.datepicker;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import app.calendar.RightEdgeDecorator;
import app.calendar.SelectedDayDecorator;
import app.calendar.TodayDecorator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DatePickerDialog extends AlertDialog {

    /**
     * Receives the selected day's year, month and day taken straight from CalendarDay; when
     * nothing is selected, or the neutral button clears the choice, it gets zeros with isSelected
     * false.
     */
    public interface OnDateSetListener {
        void onDateSet(int year, int month, int day, boolean isSelected);
    }

    /**
     * Receives range results in range mode: the selected days as Calendars, with a one-day
     * selection sent twice so it reads as both start and end, or null with false after clearing.
     */
    public interface OnDatesSelectedListener {
        void onDatesSelected(List<Calendar> dates, boolean isSelected);
    }
    /**
     * Resolves the accent color from the current theme. Before API 21 it looks up an attribute by
     * name in the app package instead, and falls back to red when that attribute is absent or does
     * not resolve.
     */
    @ColorInt
    public static int getAccentColor(final Context context) {
        final TypedValue value = new TypedValue();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
            return value.data;
        } else {
            int attr_id = context.getResources().getIdentifier("mxColorAccent", "attr", context.getPackageName());
            // A zero id means the named attribute does not exist in the package.
            if(!(attr_id==0 || !context.getTheme().resolveAttribute(attr_id, value, true))){
                return value.data;
            }else{
                return Color.RED;
            }
        }
    }
    /**
     * Theme id 0 lets AlertDialog use the default dialog theme from the context.
     */
    protected DatePickerDialog(@NonNull Context context) {
        this(context, 0, null);
    }

    private DatePickerDialog(Context context, int themeResId, final OnDateSetListener callBack) {
        super(context, themeResId);


    }


    @Override
    public void show() {
        super.show();
    }

    /**
     * Holds the settings and, after create(), the dialog's views and decorators, which the
     * selection listeners and button handlers read; the builder keeps references only to the most
     * recently created dialog.
     */
    public static class DatePickerBuilder extends AlertDialog.Builder{

        /**
         * Header and calendar views, bound in create() and null before it runs; updateLabels
         * writes to them.
         */
        private TextView titleView;
        private TextView startYearView;
        private TextView startDateView;
        private TextView endYearView;
        private TextView endDateView;
        private MaterialCalendarView calendarView;
        private View headerView;
        /**
         * Dialog buttons, fetched in applyInitialSelection after show(); they stay null when
         * create() is used without show(), so the click listeners then receive a null view.
         */
        private Button positiveButton;
        private Button negativeButton;
        private Button neutralButton;
        private Context context;
        private OnDateSetListener dateSetListener;
        private OnDatesSelectedListener datesSelectedListener;
        private CharSequence title;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private CharSequence neutralText;
        private Calendar minDate;
        /**
         * Opaque theme color used for the header, the selection highlight, the button text and the
         * decorator tints.
         */
        private int themeColor = 0;
        private View.OnClickListener neutralListener;
        private View.OnClickListener negativeListener;
        private View.OnClickListener positiveListener;
        /**
         * True only when a neutral button title was given; create() adds the neutral button only
         * in that case.
         */
        private boolean hasNeutral = false;
        private Calendar initialDate;
        /**
         * Sorted in place when applied; only lists with two or more entries are used.
         */
        private List<Calendar> initialDates;
        /**
         * Read by create() to pick the decorators and by the listeners on every event, so it must
         * be set before create().
         */
        private int selectionMode;
        private TodayDecorator selectionDecorator;
        private com.prolificinteractive.materialcalendarview.DayViewDecorator singleDecorator;
        /**
         * Range-mode decorators; create() builds them only for SELECTION_MODE_RANGE, and they stay
         * null otherwise.
         */
        private SelectedDayDecorator startDecorator;
        private SelectedEndDayDecorator endDecorator;
        private MiddleDayDecorator middleDecorator;
        private MiddleLeftEdgeDecorator leftEdgeDecorator;
        private RightEdgeDecorator rightEdgeDecorator;

        public DatePickerBuilder(@NonNull Context context) {
            this(context, 0);
        }

        public DatePickerBuilder(@NonNull Context context, int theme) {
            super(context, theme);
            selectionMode = MaterialCalendarView.SELECTION_MODE_SINGLE;// set the default mode as Single date selection
            // The accent color is the default until setThemeColor replaces it.
            themeColor = DatePickerDialog.getAccentColor(context);
            this.context = context;
        }

        public DatePickerBuilder setThemeColor(@ColorInt int themeColor) {
            // Alpha is forced to 255, so 0x80FF0000 becomes 0xFFFF0000 and the header is never
            // see-through.
            this.themeColor = Color.argb(255,Color.red(themeColor),Color.green(themeColor),Color.blue(themeColor));
            return this;
        }
        /**
         * Title shown in the header of the dialog
         *
         * @param title Title shown in the header of the dialog
         */
        public DatePickerBuilder setHeaderTitle(final CharSequence title) {
            this.title = title;
            return this;
        }

        public DatePickerBuilder setNeutralButton(final String neutralString, final View.OnClickListener listener) {
            neutralListener = listener;
            neutralText = neutralString;
            // A null title turns the neutral button off even when a listener is passed.
            hasNeutral = neutralString != null;
            return this;
        }
        /**
         * Negative button title
         *
         * @param negativeString Negative button title
         */
        public DatePickerBuilder setNegativeButton(final CharSequence negativeString, final View.OnClickListener listener) {
            negativeText = negativeString;
            // The listener is called with the negative Button view after the dialog has cancelled.
            negativeListener = listener;

            return this;
        }

        /**
         * Positive button title
         *
         * @param positiveString positive button title
         */
        public DatePickerBuilder setPositiveButton(final CharSequence positiveString, final View.OnClickListener listener) {
            positiveText = positiveString;
            positiveListener = listener;

            return this;
        }


        /**
         * Set minimum date for the calendar
         *
         * @param date minimum date
         */
        public DatePickerBuilder setMinDate(Calendar date) {
            // Days before this day are disabled in the calendar, and an earlier initial date is
            // ignored.
            minDate = date;
            return this;
        }

        public DatePickerBuilder setOnDateSetListener(OnDateSetListener callBack) {
            dateSetListener = callBack;
            return this;
        }

        public DatePickerBuilder setInitialDate(Calendar date) {
            // A Calendar at time 0 is treated the same as having no initial date.
            initialDate = date;
            return this;
        }

        public DatePickerBuilder setSelectionMode(int mode) {
            selectionMode = mode;
            return this;
        }

        /**
         * Handles single taps. In range mode it first updates the five range decorators; it then
         * always updates the today decorator and redraws all decorators. The header shows the
         * tapped day, or the title when the day was deselected.
         */
        private com.prolificinteractive.materialcalendarview.OnDateSelectedListener dateSelectionListener = new com.prolificinteractive.materialcalendarview.OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                Log.d("MXDatePickerDialog", "onDateSelected(), date: " + (date != null ? date.toString() : "null") + ", selected: " + selected);
                // The range decorators exist only in range mode, so they are touched only then.
                if (DatePickerBuilder.this.selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                    DatePickerBuilder.this.startDecorator.onDateSelected(widget, date, selected);
                    DatePickerBuilder.this.endDecorator.onDateSelected(widget, date, selected);
                    DatePickerBuilder.this.middleDecorator.onDateSelected(widget, date, selected);
                    DatePickerBuilder.this.leftEdgeDecorator.onDateSelected(widget, date, selected);
                    DatePickerBuilder.this.rightEdgeDecorator.onDateSelected(widget, date, selected);
                }
                DatePickerBuilder.this.selectionDecorator.onDateSelected(widget, date, selected);
                // Decorators are queried again on redraw, so their new lists take effect
                // immediately.
                DatePickerBuilder.this.calendarView.invalidateDecorators();

                Calendar beginDate = null;
                if(selected) beginDate = toCalendar(date);
                // update the labels
                updateLabels(beginDate, null);
            }
        };

        /**
         * Handles a completed range. One copy of the widget's list goes to every decorator, and
         * each decorator copies it into its own list. The header then shows the first and last
         * day.
         */
        private com.prolificinteractive.materialcalendarview.OnRangeSelectedListener rangeSelectionListener = new com.prolificinteractive.materialcalendarview.OnRangeSelectedListener() {
            @Override
            public void onRangeSelected(@NonNull MaterialCalendarView widget, @NonNull List<CalendarDay> dates) {
                Log.d("MXDatePickerDialog", "onRangeSelected(), dates size: " + (dates != null ? String.valueOf(dates.size()) : "null"));
                List<CalendarDay> copy = null;
                if(dates != null)
                    copy = new ArrayList<>(dates);
                DatePickerBuilder.this.selectionDecorator.onRangeSelected(widget, copy);
                DatePickerBuilder.this.startDecorator.onRangeSelected(widget, copy);
                DatePickerBuilder.this.endDecorator.onRangeSelected(widget, copy);
                DatePickerBuilder.this.middleDecorator.onRangeSelected(widget, copy);
                DatePickerBuilder.this.leftEdgeDecorator.onRangeSelected(widget, copy);
                DatePickerBuilder.this.rightEdgeDecorator.onRangeSelected(widget, copy);
                DatePickerBuilder.this.calendarView.invalidateDecorators();

                // A one-day range gives only a start, so the end labels are hidden; two or more
                // days fill both start and end.
                Calendar start = null;
                Calendar end = null;
                if(copy != null){
                    if(copy.size() > 0)
                        start = DatePickerBuilder.this.toCalendar(copy.get(0));
                    if(copy.size() > 1)
                        end = DatePickerBuilder.this.toCalendar(dates.get(dates.size()-1));
                }
                //update info
                updateLabels(start,end);
            }
        };
        /**
         * Copies year, month and day-of-month into a CalendarDay, dropping the time; null maps to
         * null.
         */
        private CalendarDay toCalendarDay(Calendar date) {
            if(date != null)
                return  CalendarDay.from(date.get(Calendar.YEAR),date.get(Calendar.MONTH),date.get(Calendar.DAY_OF_MONTH));
            else
                return null;
        }

        /**
         * Starts from the current moment and overwrites only the date fields, so the result keeps
         * the current time of day.
         */
        private Calendar toCalendar(CalendarDay day) {
            if(day != null){
                Calendar calendar = Calendar.getInstance(Locale.getDefault());
                calendar.set(Calendar.YEAR, day.getYear());
                calendar.set(Calendar.MONTH, day.getMonth());
                calendar.set(Calendar.DAY_OF_MONTH, day.getDay());

                return calendar;
            }
            return null;
        }

        /**
         * Maps each day in order; a null list yields null rather than an empty list.
         */
        private List<Calendar> toCalendars(List<CalendarDay> dates) {
            List<Calendar> output = null;
            if(dates != null){
                output = new ArrayList<>();
                for (CalendarDay day :dates){
                    output.add(toCalendar(day));
                }
            }
            return output;
        }
        /**
         * A start date hides the title and shows the start year and date. With no start, the title
         * shows and the start labels keep their space as INVISIBLE. The end labels show only when
         * there is an end date, and otherwise collapse with GONE.
         */
        private void updateLabels(Calendar start, Calendar end) {
            // update fields
            if(start != null){
                titleView.setVisibility(View.GONE);
                startYearView.setVisibility(View.VISIBLE);
                startDateView.setVisibility(View.VISIBLE);

                startYearView.setText(String.valueOf(start.get(Calendar.YEAR)));
                // Formats the month and day with an abbreviated month and no year, for the
                // context's locale, since the year has its own label.
                startDateView.setText(DateUtils.formatDateTime(getContext(), start.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
            }else{
                titleView.setVisibility(View.VISIBLE);
                startYearView.setVisibility(View.INVISIBLE);
                startDateView.setVisibility(View.INVISIBLE);
            }

            if(end != null){
                titleView.setVisibility(View.GONE);
                endYearView.setVisibility(View.VISIBLE);
                endDateView.setVisibility(View.VISIBLE);

                endYearView.setText(String.valueOf(end.get(Calendar.YEAR)));
                endDateView.setText(DateUtils.formatDateTime(getContext(), end.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
            }else{
                endYearView.setVisibility(View.GONE);
                endDateView.setVisibility(View.GONE);
            }
            //update neutral button
            if(neutralButton != null && hasNeutral){
                // The neutral button is shown only while a start date is selected.
                neutralButton.setVisibility(start != null ? View.VISIBLE : View.INVISIBLE);
            }
        }
        /**
         * Must run after the dialog is shown, because AlertDialog creates its buttons then. It
         * colors the buttons, hides the neutral one until a date is picked, and selects the
         * initial date or dates.
         */
        private void applyInitialSelection(AlertDialog dialog) {
            positiveButton = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            negativeButton = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
            neutralButton = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
            if(positiveButton != null)positiveButton.setTextColor(themeColor);
            if(negativeButton != null)negativeButton.setTextColor(themeColor);
            if(neutralButton != null)neutralButton.setTextColor(themeColor);
            if(neutralButton != null){
                neutralButton.setVisibility(View.INVISIBLE);
            }
            // select initial date
            if(initialDate != null && initialDate.getTimeInMillis() != 0){
                CalendarDay selectedDay = toCalendarDay(initialDate);
                // A date earlier than minDate is skipped unless it falls on the same day: with
                // minDate at 15:00 and the initial date at 09:00 that day, after() is false but
                // the day comparison matches.
                if(minDate == null || initialDate.after(minDate) || selectedDay.equals(toCalendarDay(minDate))){
                    calendarView.setDateSelected(selectedDay,true);
                    calendarView.setSelectedDate(selectedDay);
                    // The listener is called directly so that the decorators and header labels
                    // reflect the initial date.
                    dateSelectionListener.onDateSelected(calendarView,selectedDay, true);
                }

            }
            // select initial dates
            if(initialDates != null && initialDates.size() > 1){
                // Sorting puts the earliest day first and the latest last, so the selected range
                // spans all the given dates.
                Collections.sort(initialDates, new CalendarComparator());
                //use first and last
                CalendarDay first = toCalendarDay(initialDates.get(0));
                CalendarDay last = toCalendarDay(initialDates.get(initialDates.size()-1));

                calendarView.setDateSelected(first,true);
                // When the first and last entries fall on the same day, that day is selected as a
                // single day rather than as a range.
                if(first.equals(last)){
                    calendarView.setSelectedDate(first);
                    dateSelectionListener.onDateSelected(calendarView,first, true);
                }else {
                    calendarView.selectRange(first, last);
                }

            }
        }

        @Override
        public AlertDialog create() {
            // Each call builds a new dialog and rebinds the builder's view and decorator fields to
            // it.
            AlertDialog dialog = new DatePickerDialog(context);

            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent; the dialog takes the view through setView.
            View dialogView = inflater.inflate(R.layout.mx_date_picker_dialog_layout, null);

            dialog.setView(dialogView);

            titleView = (TextView) dialogView.findViewById(R.id.tv_title);
            startYearView = (TextView) dialogView.findViewById(R.id.tv_start_year);
            startDateView = (TextView) dialogView.findViewById(R.id.tv_start_date);
            endYearView = (TextView) dialogView.findViewById(R.id.tv_end_year);
            endDateView = (TextView) dialogView.findViewById(R.id.tv_end_date);
            calendarView = (MaterialCalendarView) dialogView.findViewById(R.id.calendar_view);
            headerView = dialogView.findViewById(R.id.header_mx_date_picker);

            // set the title
            titleView.setText(title);
            // set theme color for header
            headerView.setBackgroundColor(themeColor);
            // set selection mode for calendar picker
            selectionDecorator = new TodayDecorator(context, null);calendarView.addDecorator(selectionDecorator);
            calendarView.setSelectionMode(selectionMode);
            //set the highlight color.
            calendarView.setSelectionColor(themeColor);
            //listeners
            calendarView.setOnDateChangedListener(dateSelectionListener);
            //decorators
            if(selectionMode == MaterialCalendarView.SELECTION_MODE_SINGLE) {
                // Single mode draws every day through one state-based drawable instead of the
                // calendar's default selection drawable.
                singleDecorator = new SingleDayDecorator(context,themeColor);calendarView.addDecorator(singleDecorator);
                calendarView.setShowOtherDates(MaterialCalendarView.SHOW_OUT_OF_RANGE);
            } else if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                // Each range decorator starts with no dates and fills its list from the selection
                // events.
                startDecorator = new SelectedDayDecorator(context,null, themeColor);
                endDecorator = new SelectedEndDayDecorator(context, null,themeColor);
                middleDecorator = new MiddleDayDecorator(context, null,themeColor);
                leftEdgeDecorator = new MiddleLeftEdgeDecorator(context,null, themeColor);
                rightEdgeDecorator = new RightEdgeDecorator(context,null,themeColor);
                calendarView.addDecorators(startDecorator,endDecorator,middleDecorator,leftEdgeDecorator,rightEdgeDecorator);
                // Only range mode registers the range listener, so range events reach the
                // decorators only in that mode.
                calendarView.setOnRangeSelectedListener(rangeSelectionListener);
                calendarView.setShowOtherDates(MaterialCalendarView.SHOW_OUT_OF_RANGE);
            }
            // days before minDate cannot be selected
            if(minDate != null) {
                CalendarDay minDay = toCalendarDay(minDate);
                // The minimum date is committed through the calendar's state editor, which
                // disables all earlier days.
                calendarView.state().edit().setMinimumDate(minDay).commit();
            }
            // Positive button handler. It reports the selected day to dateSetListener, then, in
            // range mode, reports the selected days to datesSelectedListener. Last, it calls
            // positiveListener with the positive Button view.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Callback listener
                    CalendarDay date = DatePickerBuilder.this.calendarView.getSelectedDate();
                    if(DatePickerBuilder.this.dateSetListener != null){
                        if(date != null)
                            DatePickerBuilder.this.dateSetListener.onDateSet(date.getYear(),date.getMonth(),date.getDay(),true);
                        else
                            DatePickerBuilder.this.dateSetListener.onDateSet(0,0,0,false);
                    }
                    //Range listeners
                    if (DatePickerBuilder.this.selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                        List<Calendar> calendars = DatePickerBuilder.this.toCalendars(DatePickerBuilder.this.calendarView.getSelectedDates());
                        // A one-day range gets a second Calendar with the same time, so the
                        // listener receives that day as both start and end; a single selected day
                        // yields a two-element list holding that day twice.
                        if (calendars != null && calendars.size() == 1) {
                            // A separate Calendar instance is created so that the two list entries
                            // do not share state.
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(calendars.get(0).getTime());
                            calendars.add(calendar);
                        }
                        if(DatePickerBuilder.this.datesSelectedListener != null)
                            DatePickerBuilder.this.datesSelectedListener.onDatesSelected(calendars,true);
                    }
                    if(DatePickerBuilder.this.positiveListener != null)
                        DatePickerBuilder.this.positiveListener.onClick(DatePickerBuilder.this.positiveButton);
                }
            };

            dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, listener);

            // The dialog is cancelled before the caller's listener runs.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    if(DatePickerBuilder.this.negativeListener != null)
                        DatePickerBuilder.this.negativeListener.onClick(DatePickerBuilder.this.negativeButton);
                }
            });

            // Without a neutral title, no neutral button is added at all.
            if(hasNeutral)
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Callback listener

                        DatePickerBuilder.this.calendarView.clearSelection();

                        // After clearing, dateSetListener receives zeros and false, and in range
                        // mode datesSelectedListener receives a null list with false.
                        if(DatePickerBuilder.this.dateSetListener != null){
                            DatePickerBuilder.this.dateSetListener.onDateSet(0,0,0,false);
                        }
                        if (DatePickerBuilder.this.selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                            if(DatePickerBuilder.this.datesSelectedListener != null)
                                DatePickerBuilder.this.datesSelectedListener.onDatesSelected(null,false);
                        }
                        if(DatePickerBuilder.this.neutralListener != null)
                            DatePickerBuilder.this.neutralListener.onClick(DatePickerBuilder.this.neutralButton);
                    }
                });
            return dialog;
        }

        /**
         * Order matters: the dialog must be shown before applyInitialSelection can reach its
         * buttons.
         */
        @Override
        public AlertDialog show() {
            // create and show dialog
            final AlertDialog ad = create();
            ad.show();

            applyInitialSelection(ad);

            return ad;
        }
    }
}
