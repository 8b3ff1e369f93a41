/*
 * Starts the reminder flow: a date dialog, then a time dialog through DatePickerCallback, ending
 * in one DateTimeListener call with the chosen time in milliseconds.
 */
package app.ui.datetime;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

import todo.CustomButtonDatePickerDialog;

import java.util.Calendar;
import java.util.Date;

public class DateTimePicker {

    public interface DateTimeListener {
        void onDateTimeSet(long timeMillis);
    }

    public static void showReminderPicker(Context context,
                                          Fragment fragment,
                                          long time,
                                          String source,
                                          CustomButtonDatePickerDialog.OnCustomButtonClickListener listener,
                                          DateTimeListener callback) {
        CustomButtonDatePickerDialog dialog = new CustomButtonDatePickerDialog();
        // The calendar starts at now, or at the given time when it is positive, in which case the
        // dialog is also flagged to show its custom button. The same calendar is shared with the
        // callbacks and ends up holding the chosen value.
        final Calendar last = Calendar.getInstance();
        if (time > 0) {
            last.setTimeInMillis(time);
            Bundle args = new Bundle();
            args.putBoolean("showCustomButton", true);
            dialog.setArguments(args);
        }
        dialog.setOnCustomButtonClickListener(listener);
        dialog.initialize(new DatePickerCallback(last, callback, context, fragment), last.get(Calendar.YEAR), last.get(Calendar.MONTH), last.get(Calendar.DATE));
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        // The dark theme follows the system setting only on Q and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dialog.setThemeDark(UiUtils.isDarkMode(context));
        }
        // Dates before today are not selectable.
        dialog.setMinDate(now);
        dialog.setAccentColor(MaterialColors.getColor(context, R.attr.colorPrimary, 0));
        UiUtils.showDatePickerDialog(fragment, dialog, source);
    }
}
