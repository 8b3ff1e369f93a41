/*
 * Binds one calendar day to a row view from a TimedFlag item. A flagged item hides the row.
 * Otherwise the row shows the day-of-month number, the short weekday name and an event indicator,
 * plus a border for the selected position and a tinted background on weekends. Clicks go to the
 * ItemClickListener given at construction, which may be null.
 */
package com.belrazo.mepsdk.calendar;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;

import java.util.Calendar;

import chat.feed.TimedFlag;
import calendar.presenter.MeetItemViewHolder;

public class CalendarDayViewHolder extends MeetItemViewHolder {
    private ItemClickListener clickListener;
    private Context context;

    public View rootView;
    public TextView dayNumberText;
    public TextView weekNameText;
    public ImageView eventIndicator;
    public View backgroundLayout;

    public CalendarDayViewHolder(Context context, View rootView, int width, int height, ItemClickListener clickListener) {
        super(rootView);

        this.context = context;
        this.rootView = rootView;
        // The caller fixes only the row width; the height wraps its content.
        FrameLayout.LayoutParams itemParams = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
        this.rootView.setLayoutParams(itemParams);

        dayNumberText = rootView.findViewById(R.id.tv_day_number);
        weekNameText = rootView.findViewById(R.id.tv_week_name);
        eventIndicator = rootView.findViewById(R.id.iv_event_indicator);
        backgroundLayout = rootView.findViewById(R.id.layoutBackground);
        this.clickListener = clickListener;
    }

    @Override
    public void bind(Object data, int position, int selectedPos) {
        // The cast assumes the adapter passes only TimedFlag items; any other type throws
        // ClassCastException.
        TimedFlag mData = (TimedFlag) data;
        if (mData.isFlagged()) {
            // GONE gives the row no space, and the early return leaves the other views untouched.
            // The VISIBLE call below brings the row back when the holder is reused for an
            // unflagged day.
            this.rootView.setVisibility(View.GONE);
            return;
        }
        this.rootView.setVisibility(View.VISIBLE);
        Calendar date = Calendar.getInstance();
        date.setTime(mData.getDate());
        // %td prints the day of month as two digits, so the 5th shows as 05. %ta prints the
        // abbreviated weekday name in the default locale.
        dayNumberText.setText(String.format("%td", date));
        weekNameText.setText(String.format("%ta", date));
        // INVISIBLE keeps the indicator's space in the layout whether or not the day has events.
        eventIndicator.setVisibility((mData.isEnabled()) ? View.VISIBLE : View.INVISIBLE);
        if (position == selectedPos) {
            backgroundLayout.setBackgroundResource(R.drawable.calendar_item_border_bg);
            // The cast needs calendar_item_border_bg to inflate as a GradientDrawable. Its stroke
            // is then set to 2dp in the theme's colorPrimary.
            GradientDrawable bg = (GradientDrawable) backgroundLayout.getBackground();
            bg.setStroke(DimenUtil.dpToPx(backgroundLayout.getContext(), 2.0F), MaterialColors.getColor(itemView, R.attr.colorPrimary));
        } else {
            // Holders are reused, so the background must be cleared; otherwise a row that was once
            // selected would keep its border.
            backgroundLayout.setBackgroundResource(0);
        }
        int day = date.get(Calendar.DAY_OF_WEEK);
        // Saturday and Sunday get colorSurfaceVariant. Weekdays have the background removed for
        // the same reuse reason.
        if (day == Calendar.SUNDAY || day == Calendar.SATURDAY) {
            rootView.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.colorSurfaceVariant));
        } else {
            rootView.setBackgroundDrawable(null);
        }
    }

    @Override
    public void onItemClick(View view, int pos) {
        if (clickListener != null) {
            clickListener.onItemClick(view, pos);
        }
    }

    interface ItemClickListener {
        void onItemClick(View view, int pos);
    }
}
