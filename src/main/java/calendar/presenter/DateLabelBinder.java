/*
 * Fills a date row for a feed entry. The text color marks the entry as today, a later day or an
 * earlier day, and the label gives the formatted date and time, with a "Today" prefix for the
 * current day. A second info text shows only when the entry has no binder.
 */
package calendar.presenter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

import chat.feed.BinderEntry;

import java.util.Calendar;
import java.util.Date;

public class DateLabelBinder {

    private Context context;

    public DateLabelBinder(Context context) {
        this.context = context;
    }


    /**
     * Does nothing for a null entry. Otherwise a fresh holder looks up both text views on every
     * call, so the row layout must contain tv_date and tv_info.
     */
    public void bindDate(View view, BinderEntry entry, int position) {

        if (entry == null)
            return;
        ViewHolder holder = createHolder(view);
        Date time = entry.getDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        int greyColor = MaterialColors.getColor(view, R.attr.colorOnSurfaceVariant);
        int disableColor = MaterialColors.getColor(view, R.attr.colorOnDisabled);
        // Today is checked first, so the grey branch only catches times on later days. Anything
        // before now that is not today gets the disabled color.
        if (DateUtils.isToday(time.getTime())) {
            int primaryColor = MaterialColors.getColor(view, R.attr.colorPrimary);
            holder.dateView.setTextColor(primaryColor);
            holder.infoView.setTextColor(primaryColor);

        } else if (time.getTime() > (new Date().getTime())) {
            holder.dateView.setTextColor(greyColor);
            holder.infoView.setTextColor(greyColor);

        } else {
            holder.dateView.setTextColor(disableColor);
            holder.infoView.setTextColor(disableColor);
        }
        long millis = time.getTime();
        String prefix = "";
        String suffix = "";
        // Today's label drops the weekday because the prefix already names the day. Labels for
        // other days include the weekday; both branches add the time flags from UiUtils.
        if (DateUtils.isToday(millis)) {
            prefix = this.context.getResources().getString(R.string.Today) + " ";
            suffix = DateUtils.formatDateTime(this.context, millis, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_CAP_AMPM | UiUtils.getTimeFormatFlags(this.context));

        } else {

            suffix = DateUtils.formatDateTime(this.context, millis, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_CAP_AMPM | UiUtils.getTimeFormatFlags(this.context));
        }
        String label = prefix + suffix;
        holder.dateView.setText(label);
        if (entry.getBinder() != null) {
            holder.infoView.setVisibility(View.GONE);
        } else {
            holder.infoView.setVisibility(View.VISIBLE);
        }

    }

    public ViewHolder createHolder(View view) {
        return new ViewHolder(view);
    }

    static class ViewHolder {

        TextView dateView;
        TextView infoView;

        public ViewHolder(View view) {
            this.dateView = view.findViewById(R.id.tv_date);
            this.infoView = view.findViewById(R.id.tv_info);
        }
    }

}
