/*
 * Builds and shows an AlertDialog around a MaterialCalendarView for picking one date or a date
 * range, with a header that shows the chosen start and end. The Builder collects text, colors,
 * listeners, a minimum date and a preset selection through chained setters. create() inflates the
 * layout, attaches the decorators that match the selection mode and wires the three buttons. Only
 * show() applies the preset selection, because initSelection runs after the dialog is shown and
 * its buttons exist. Calendar taps flow through dateChangeHandler or rangeChangeHandler, which
 * update every decorator, redraw and refresh the header; the buttons report the result to
 * DateSelectListener and RangeSelectListener.
 */
package app.calendar;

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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Date picker dialog
 */
public class DatePickerDialog extends AlertDialog {

    /**
     * Uses theme 0 and no listener; the Builder creates every dialog through this constructor.
     */
    protected DatePickerDialog(@NonNull Context context) {
        this(context, 0, null);
    }

    private DatePickerDialog(Context context, int themeResId, DatePickerDialog.DateSelectListener listener) {
        super(context, themeResId);
    }

    /**
     * Returns the theme's accent color as a packed ARGB int. From Lollipop on it reads
     * android:colorAccent and returns the resolved data directly. On older versions it looks up an
     * attribute named mxColorAccent in the app package; getIdentifier gives 0 when there is none,
     * and in that case, or when the theme does not resolve it, the fixed fallback at the end is
     * returned.
     */
    public static int resolveAccentColor(Context context) {
        TypedValue res = new TypedValue();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.getTheme().resolveAttribute(android.R.attr.colorAccent, res, true);
            return res.data;
        } else {
            int attr = context.getResources().getIdentifier("mxColorAccent", "attr",
                    context.getPackageName());
            if (attr != 0) {
                if (context.getTheme().resolveAttribute(attr, res, true)) {
                    return res.data;
                }
            }
        }
        return 0xffff0000;
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * The month is passed through unchanged from CalendarDay, so it uses the same numbering as
     * Calendar.MONTH. The positive button reports a real date with confirmed true. The values (0,
     * 0, 0, false) mean that no date was selected or that the neutral button cleared the
     * selection.
     */
    public interface DateSelectListener {
        void onDateSelected(int year, int month, int day, boolean confirmed);
    }

    /**
     * dates is null with confirmed false when the neutral button clears the selection. On confirm,
     * a one-day range arrives as two equal entries.
     */
    public interface RangeSelectListener {
        void onRangeSelected(List<Calendar> dates, boolean confirmed);
    }

    /**
     * Holds all configuration and, after create(), the view and decorator references. A second
     * create() replaces the fields that the first dialog's handlers also read, because both
     * handlers are fields of this Builder.
     */
    public static class Builder extends AlertDialog.Builder {

        private TextView titleView;
        private TextView startYearView;
        private TextView startDateView;
        private TextView endYearView;
        private TextView endDateView;
        private MaterialCalendarView calendarView;
        private View headerView;
        private CharSequence title;
        /**
         * Starts as the theme accent resolved in the constructor. It is read when the dialog is
         * built (header, calendar, decorators) and again in initSelection, which tints the
         * buttons.
         */
        private int selectionColor = 0;
        /**
         * Null means no lower bound. create() applies it to the calendar, and initSelection also
         * checks the preset single date against it.
         */
        private Calendar minDate;
        /**
         * Gets every date and range event in both modes.
         */
        private TodayDecorator todayDecorator;
        /**
         * Created only in single mode.
         */
        private com.prolificinteractive.materialcalendarview.DayViewDecorator singleDecorator;

        /**
         * These range-mode decorators stay null in single mode. dateChangeHandler checks the mode
         * before touching them, and rangeChangeHandler is registered only in range mode.
         */
        private SelectedDayDecorator startDecorator;
        private EndDayDecorator endDecorator;
        private MiddleDayDecorator middleDecorator;
        private LeftEdgeDecorator leftEdgeDecorator;
        private RightEdgeDecorator rightEdgeDecorator;

        /**
         * Null until initSelection fills them, which happens after the dialog is shown.
         */
        private Button positiveButton;
        private Button negativeButton;
        private Button neutralButton;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private CharSequence neutralText;
        /**
         * True only after setNeutralAction with non-null text. It decides whether create() adds
         * the neutral button and whether updateDateViews toggles it.
         */
        private boolean hasNeutral = false;

        private View.OnClickListener neutralListener;
        private View.OnClickListener positiveListener;
        private View.OnClickListener negativeListener;
        /**
         * Must be set before create(), which chooses decorators and the range listener from it. A
         * mode other than single or range gets no selection decorator and no range listener.
         */
        private int selectionMode = MaterialCalendarView.SELECTION_MODE_SINGLE;

        //pre-selected date
        private Calendar selectedDate;
        //pre-selected date range
        private List<Calendar> selectedDates;

        private DateSelectListener dateSelectListener;
        private RangeSelectListener rangeSelectListener;

        /**
         * Kept because create() builds the dialog and inflates the layout from it, not from the
         * base builder's state.
         */
        private Context context;

        public Builder(@NonNull Context context) {
            this(context, 0);
        }
        /**
         * The accent color is resolved from the context's own theme; themeResId only goes to the
         * base builder.
         */
        @SuppressWarnings("WeakerAccess")
        public Builder(@NonNull Context context, int themeResId) {
            super(context, themeResId);
            this.selectionColor = DatePickerDialog.resolveAccentColor(context);
            this.context = context;
        }

        /**
         * Keeps year, month and day, and drops the time of day. The month is passed on without
         * shifting. Null maps to null.
         */
        private CalendarDay toCalendarDay(Calendar cal) {
            CalendarDay day = null;
            if (cal != null) {
                day = CalendarDay.from(cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            }
            return day;
        }

        /**
         * Starts from the current moment and overwrites only the date fields, so the result
         * carries the current time of day. For example, a day converted at 14:30 holds 14:30. Null
         * maps to null.
         */
        private Calendar toCalendar(CalendarDay day) {
            Calendar calendar = null;
            if (day != null) {
                calendar = Calendar.getInstance(Locale.getDefault());
                calendar.set(Calendar.YEAR, day.getYear());
                calendar.set(Calendar.MONTH, day.getMonth());
                calendar.set(Calendar.DAY_OF_MONTH, day.getDay());
            }
            return calendar;
        }
        /**
         * Converts the days one by one, keeping their order. A null list gives null and an empty
         * list gives an empty list.
         */
        private List<Calendar> toCalendars(List<CalendarDay> days) {
            List<Calendar> calendarList = null;
            if (days != null) {
                calendarList = new ArrayList<>();
                for (CalendarDay day : days) {
                    calendarList.add(toCalendar(day));
                }
            }
            return calendarList;
        }
        /**
         * With a start, the title is hidden and the start year is shown, plus a short
         * month-and-day text. Without a start, the title returns and the start views become
         * INVISIBLE, so they keep their layout space. End views are GONE when end is null. The
         * neutral button shows only while a start exists, so clearing is offered only when
         * something is selected.
         */
        private void updateDateViews(Calendar start, Calendar end) {
            if (start != null) {
                titleView.setVisibility(View.GONE);
                startYearView.setVisibility(View.VISIBLE);
                startDateView.setVisibility(View.VISIBLE);
                startYearView.setText(String.valueOf(start.get(Calendar.YEAR)));
                // Drops the year and abbreviates the month, because the year has its own view.
                startDateView.setText(DateUtils.formatDateTime(getContext(),
                        start.getTimeInMillis(), DateUtils.FORMAT_NO_YEAR |
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
            } else {
                titleView.setVisibility(View.VISIBLE);
                startYearView.setVisibility(View.INVISIBLE);
                startDateView.setVisibility(View.INVISIBLE);
            }
            if (end != null) {
                titleView.setVisibility(View.GONE);
                endYearView.setVisibility(View.VISIBLE);
                endDateView.setVisibility(View.VISIBLE);
                endYearView.setText(String.valueOf(end.get(Calendar.YEAR)));
                endDateView.setText(DateUtils.formatDateTime(getContext(),
                        end.getTimeInMillis(), DateUtils.FORMAT_NO_YEAR |
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
            } else {
                endYearView.setVisibility(View.GONE);
                endDateView.setVisibility(View.GONE);
            }
            if (neutralButton != null && hasNeutral) {
                neutralButton.setVisibility(start != null ? View.VISIBLE : View.INVISIBLE);
            }
        }

        /**
         * Must run after dlg.show(): AlertDialog.getButton returns null until the dialog has been
         * created, so the buttons can only be tinted and hidden at this point. It then applies the
         * preset single date first and the preset range second.
         */
        private void initSelection(final AlertDialog dlg) {
            positiveButton = (Button) dlg.getButton(AlertDialog.BUTTON_POSITIVE);
            negativeButton = (Button) dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
            neutralButton = (Button) dlg.getButton(AlertDialog.BUTTON_NEUTRAL);

            if (positiveButton != null) {
                positiveButton.setTextColor(this.selectionColor);
            }
            if (negativeButton != null) {
                negativeButton.setTextColor(this.selectionColor);
            }
            if (neutralButton != null) {
                neutralButton.setTextColor(this.selectionColor);
            }
            // The neutral button starts hidden; updateDateViews shows it once a start date exists.
            if (neutralButton != null) {
                neutralButton.setVisibility(View.INVISIBLE);
            }

            // A zero timestamp counts as no preset. The preset is applied only if it is not before
            // minDate. The day comparison admits a preset on minDate's own day with an earlier
            // time of day: with minDate at 10:00 and the preset at 08:00 the same day, after() is
            // false but the days are equal, so the preset is applied.
            if (selectedDate != null && selectedDate.getTimeInMillis() != 0) {
                CalendarDay day = toCalendarDay(selectedDate);
                if (minDate == null || selectedDate.after(minDate) ||
                        day.equals(toCalendarDay(minDate))) {
                    // Marks and selects the day, then passes it to dateChangeHandler directly so
                    // the decorators and header show the preset.
                    calendarView.setDateSelected(day, true);
                    //select the date
                    calendarView.setSelectedDate(day);
                    //show date
                    dateChangeHandler.onDateSelected(calendarView, day, true);
                }
            }

            // setDateRange stores either both ends or nothing, so a size above 1 means a range was
            // given. After sorting with DateComparator, index 0 and the last index are used as the
            // ends. Equal ends go through the single-date path; otherwise selectRange marks the
            // whole span.
            if (selectedDates != null && selectedDates.size() > 1) {
                Collections.sort(selectedDates, new DateComparator());
                CalendarDay first = toCalendarDay(selectedDates.get(0));
                CalendarDay last = toCalendarDay(selectedDates.get(selectedDates.size() - 1));
                calendarView.setDateSelected(first, true);
                if (first.equals(last)) {
                    calendarView.setSelectedDate(first);
                    dateChangeHandler.onDateSelected(calendarView, first, true);
                } else {
                    calendarView.selectRange(first, last);
                }
            }
        }

        public DatePickerDialog.Builder setSelectionMode(int selectionMode) {
            this.selectionMode = selectionMode;
            return this;
        }

        /**
         * Forces full opacity while keeping the RGB. Example: 0x80123456 becomes 0xff123456.
         */
        public DatePickerDialog.Builder setSelectionColor(@ColorInt int color) {
            this.selectionColor = Color.argb(0xff, Color.red(color), Color.green(color),
                    Color.blue(color));
            return this;
        }

        /**
         * Called with the negative Button after the dialog has been cancelled.
         */
        public DatePickerDialog.Builder setNegativeAction(CharSequence negativeAction,
                                            final View.OnClickListener listener) {
            this.negativeListener = listener;
            this.negativeText = negativeAction;
            return this;
        }

        /**
         * Called with the positive Button after the date and range listeners have been notified.
         */
        public DatePickerDialog.Builder setPositiveAction(CharSequence positiveAction,
                                           final View.OnClickListener listener) {
            this.positiveListener = listener;
            this.positiveText = positiveAction;
            return this;
        }

        /**
         * Null text leaves no neutral button. A later call with null turns it off again.
         */
        public DatePickerDialog.Builder setNeutralAction(String neutralAction,
                                         final View.OnClickListener listener) {
            this.neutralListener = listener;
            this.neutralText = neutralAction;
            hasNeutral = neutralAction != null;
            return this;
        }

        public DatePickerDialog.Builder setTitleText(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * The calendar bound uses only the day. initSelection compares the full timestamp, plus
         * the day, with the preset date.
         */
        public DatePickerDialog.Builder setMinDate(Calendar minDate) {
            this.minDate = minDate;
            return this;
        }

        public DatePickerDialog.Builder setDateSelectListener(DateSelectListener listener) {
            this.dateSelectListener = listener;
            return this;
        }

        public DatePickerDialog.Builder setRangeSelectListener(RangeSelectListener listener) {
            this.rangeSelectListener = listener;
            return this;
        }

        /**
         * Only show() applies this, through initSelection; create() alone ignores it.
         */
        public DatePickerDialog.Builder setSelectedDate(Calendar date) {
            this.selectedDate = date;
            return this;
        }

        /**
         * Replaces any previous range. If either end is null or has a zero timestamp, the list
         * stays empty and initSelection selects no range. The ends may come in either order,
         * because initSelection sorts them.
         */
        public DatePickerDialog.Builder setDateRange(Calendar startDate, Calendar endDate) {
            if (selectedDates == null) {
                selectedDates = new ArrayList<>();
            }
            selectedDates.clear();
            if (startDate != null && endDate != null && startDate.getTimeInMillis() != 0 &&
                    endDate.getTimeInMillis() != 0) {
                selectedDates.add(startDate);
                selectedDates.add(endDate);
            }
            return this;
        }

        /**
         * Builds a DatePickerDialog from this Builder's own fields and never calls the base
         * create(), so only the setters declared here take effect. It leaves the preset selection
         * unapplied; show() does that.
         */
        @Override
        public AlertDialog create() {
            final AlertDialog dlg = new DatePickerDialog(context);
            // Inflated with no parent; setView attaches it to the dialog.
            View view = LayoutInflater.from(context).inflate(R.layout.mx_date_picker_dialog_layout, null);
            dlg.setView(view);

            titleView = (TextView) view.findViewById(R.id.tv_title);
            startYearView = (TextView) view.findViewById(R.id.tv_start_year);
            startDateView = (TextView) view.findViewById(R.id.tv_start_date);
            endYearView = (TextView) view.findViewById(R.id.tv_end_year);
            endDateView = (TextView) view.findViewById(R.id.tv_end_date);
            calendarView = (MaterialCalendarView) view.findViewById(R.id.calendar_view);
            headerView = (View) view.findViewById(R.id.header_mx_date_picker);

            // A null title just leaves the title view empty. The header background uses the opaque
            // selection color.
            titleView.setText(title);
            headerView.setBackgroundColor(selectionColor);
            //today decorator
            todayDecorator = new TodayDecorator(context, null);
            calendarView.addDecorator(todayDecorator);

            // dateChangeHandler is registered in every mode; range mode adds rangeChangeHandler
            // below.
            calendarView.setSelectionMode(selectionMode);
            calendarView.setSelectionColor(selectionColor);
            calendarView.setOnDateChangedListener(dateChangeHandler);
            // Single mode uses one decorator that matches every day. Range mode uses five
            // decorators that split the span into start, end and interior days, the interior split
            // by weekday.
            if (selectionMode == MaterialCalendarView.SELECTION_MODE_SINGLE) {
                singleDecorator = new SingleDayDecorator(context, selectionColor);
                calendarView.addDecorator(singleDecorator);
                calendarView.setShowOtherDates(2);
            } else if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                startDecorator = new SelectedDayDecorator(context, null, selectionColor);
                endDecorator = new EndDayDecorator(context, null, selectionColor);
                middleDecorator = new MiddleDayDecorator(context, null, selectionColor);
                leftEdgeDecorator = new LeftEdgeDecorator(context, null, selectionColor);
                rightEdgeDecorator = new RightEdgeDecorator(context, null, selectionColor);

                calendarView.addDecorators(startDecorator, endDecorator, middleDecorator,
                        leftEdgeDecorator, rightEdgeDecorator);
                calendarView.setOnRangeSelectedListener(rangeChangeHandler);
                calendarView.setShowOtherDates(2);
            }

            // The bound is committed through the calendar's state editor, using only the day part
            // of minDate.
            if (minDate != null) {
                CalendarDay min = toCalendarDay(minDate);
                calendarView.state().edit().setMinimumDate(min).commit();//set minimum date
            }

            // Reports the calendar's selected date, or (0, 0, 0, false) when there is none. In
            // range mode it also reports all selected days. The calls run in a fixed order: date
            // listener, range listener, then positiveListener.
            dlg.setButton(AlertDialog.BUTTON_POSITIVE, positiveText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            CalendarDay selectedDate = calendarView.getSelectedDate();
                            if (dateSelectListener != null) {
                                if (selectedDate != null) {
                                    dateSelectListener.onDateSelected(selectedDate.getYear(),
                                            selectedDate.getMonth(), selectedDate.getDay(), true);
                                } else {
                                    dateSelectListener.onDateSelected(0, 0, 0, false);
                                }
                            }
                            if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                                List<Calendar> dates = toCalendars(calendarView.getSelectedDates());
                                // One selected day is padded with a second Calendar at the same
                                // instant. Listeners therefore get a two-element list whose start
                                // equals its end.
                                if (null != dates && dates.size() == 1) { // only 1 item in the range
                                    Calendar today = Calendar.getInstance();
                                    today.setTime(dates.get(0).getTime());
                                    dates.add(today);
                                }
                                if (rangeSelectListener != null) {
                                    rangeSelectListener.onRangeSelected(dates, true);
                                }
                            }
                            if (positiveListener != null) {
                                positiveListener.onClick(dlg.getButton(AlertDialog.BUTTON_POSITIVE));
                            }
                        }
                    });

            // Cancels the dialog, then hands the negative Button to negativeListener.
            dlg.setButton(AlertDialog.BUTTON_NEGATIVE, negativeText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            if (negativeListener != null) {
                                negativeListener.onClick(dlg.getButton(AlertDialog.BUTTON_NEGATIVE));
                            }
                        }
                    });

            // Clears the calendar and tells the listeners that nothing is selected: (0, 0, 0,
            // false), and in range mode also (null, false). positiveListener's counterpart,
            // neutralListener, runs last.
            if (hasNeutral) {
                dlg.setButton(AlertDialog.BUTTON_NEUTRAL, neutralText,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                calendarView.clearSelection();
                                if (dateSelectListener != null) {
                                    dateSelectListener.onDateSelected(0, 0, 0, false);
                                }
                                if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE &&
                                        rangeSelectListener != null) {
                                    rangeSelectListener.onRangeSelected(null, false);
                                }
                                if (neutralListener != null) {
                                    neutralListener.onClick(dlg.getButton(AlertDialog.BUTTON_NEUTRAL));
                                }
                            }
                        });
            }
            return dlg;
        }

        /**
         * The order matters: create() builds the views, show() makes the buttons exist, and
         * initSelection then tints the buttons and applies the presets.
         */
        @Override
        public AlertDialog show() {
            final AlertDialog dlg = create();
            dlg.show();
            initSelection(dlg);
            return dlg;
        }

        /**
         * Handles taps and the presets replayed by initSelection. In range mode it passes the
         * event to the five range decorators; in every mode it passes it to the today decorator.
         * invalidateDecorators then re-runs each shouldDecorate with the new state. The header
         * shows the date when it is selected and falls back to the title when it is deselected.
         */
        private com.prolificinteractive.materialcalendarview.OnDateSelectedListener dateChangeHandler = new com.prolificinteractive.materialcalendarview.OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                Log.d("MXDatePickerDialog", "onDateSelected(), date: " + ((date != null) ? date.toString() : "null") + ", selected: " + selected);
                if (selectionMode == MaterialCalendarView.SELECTION_MODE_RANGE) {
                    startDecorator.onDateSelected(widget, date, selected);
                    endDecorator.onDateSelected(widget, date, selected);
                    middleDecorator.onDateSelected(widget, date, selected);
                    leftEdgeDecorator.onDateSelected(widget, date, selected);
                    rightEdgeDecorator.onDateSelected(widget, date, selected);
                }
                todayDecorator.onDateSelected(widget, date, selected);
                calendarView.invalidateDecorators();
                Calendar firstDate = null;
                if (selected) {
                    firstDate = toCalendar(date);
                }
                updateDateViews(firstDate, null);
            }
        };

        /**
         * Registered only in range mode, so the five range decorators exist here. It copies the
         * calendar's list, passes the copy to every decorator, redraws, and fills the header from
         * the first and last entries. Three days give a start from entry 0 and an end from entry
         * 2; one day gives a start with the end views hidden.
         */
        private com.prolificinteractive.materialcalendarview.OnRangeSelectedListener rangeChangeHandler = new com.prolificinteractive.materialcalendarview.OnRangeSelectedListener() {
            @Override
            public void onRangeSelected(@NonNull MaterialCalendarView widget, @NonNull List<CalendarDay> dates) {
                Log.d("MXDatePickerDialog", "onRangeSelected(), dates size: " + ((dates != null) ? String.valueOf(dates.size()) : "null"));
                List<CalendarDay> selectedDays = null;
                // A null list reaches the decorators as null; the SelectionDecorator subclasses
                // then keep an empty selection.
                if (dates != null) {
                    selectedDays = new ArrayList<>(dates);
                }
                todayDecorator.onRangeSelected(widget, selectedDays);
                startDecorator.onRangeSelected(widget, selectedDays);
                endDecorator.onRangeSelected(widget, selectedDays);
                middleDecorator.onRangeSelected(widget, selectedDays);
                leftEdgeDecorator.onRangeSelected(widget, selectedDays);
                rightEdgeDecorator.onRangeSelected(widget, selectedDays);
                calendarView.invalidateDecorators();
                Calendar first = null, last = null;
                if (selectedDays != null) {
                    if (selectedDays.size() > 0) {
                        first = toCalendar(selectedDays.get(0));
                    }
                    if (selectedDays.size() > 1) {
                        last = toCalendar(selectedDays.get(dates.size() - 1));
                    }
                }
                updateDateViews(first, last);
            }
        };
    }
}
