/*
 * RecyclerView adapter for upcoming meets. It keeps a list from which expired meets are removed
 * and which is sorted by ascending active time after every add, remove, set or merge, and it shows
 * at most the first three rows. Binding formats a start–end time range and shows either a
 * day/month badge or a warning icon for editable repeat meets. It sizes each card to the screen
 * width minus two large spaces, and strikes through and grays out meets whose RSVP status is 20.
 * Item clicks go to the OnMeetClickListener.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

import core.AppContext;
import app.deeplink.MeetUtils;
import app.util.BinderUtil2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class UpcomingMeetAdapter extends RecyclerView.Adapter<UpcomingMeetAdapter.UpcomingMeetViewHolder> {

    /**
     * Null until the first add or set. setMeets stores the caller's list reference, so filtering
     * removes expired entries from that same list.
     */
    private List<UserBinder> meets;
    private OnMeetClickListener listener;
    private Context context;
    /**
     * Orders by ascending active time and returns only -1, 0 or 1, so large long differences
     * cannot overflow an int. For example, active times 5 and 3 give 1, which puts o1 after o2.
     */
    private Comparator<UserBinder> meetComparator = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder o1, UserBinder o2) {
            long active1, active2;
            active1 = BinderUtil2.getActiveTime(o1);
            active2 = BinderUtil2.getActiveTime(o2);
            return (active1 == active2 ? 0 : (active1 - active2 > 0 ? 1 : -1));
        }
    };

    public UpcomingMeetAdapter(Context context, OnMeetClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Creates the list on first use. Unlike mergeMeets, it does not skip duplicates, and addAll
     * needs a non-null argument.
     */
    public void addMeets(List<UserBinder> meets) {
        if (null == this.meets) {
            this.meets = new ArrayList<>();
        }
        this.meets.addAll(meets);
        filterAndSortMeets();
    }

    @Override
    public void onBindViewHolder(@NonNull UpcomingMeetViewHolder holder, int position) {
        // position is below getItemCount, which is capped at 3, so this index is always within the
        // list.
        UserBinder binder = meets.get(position);
        holder.titleView.setText(binder.getName());
        long start = BinderUtil2.getBinderStartTime(binder);
        long end = BinderUtil2.getBinderExpireTime(binder);
        // Both ends are time-only strings with extra flags from UiUtils, joined by the x_dash_x
        // string resource.
        CharSequence startStr = android.text.format.DateUtils.formatDateTime(context, start,
          DateUtils.FORMAT_SHOW_TIME | UiUtils.getDateTimeFlags(context));
        CharSequence endStr = android.text.format.DateUtils.formatDateTime(context, end,
          DateUtils.FORMAT_SHOW_TIME | UiUtils.getDateTimeFlags(context));
        holder.infoView.setText(AppContext.getString(R.string.x_dash_x, startStr, endStr));

        // date and month
        boolean shouldShowWarningIcon = MeetUtils.isRepeatMeetEditable(binder);
        // An editable repeat meet gets a dark-yellow title and a warning icon. The badge is made
        // INVISIBLE rather than GONE, so it keeps its space.
        if (shouldShowWarningIcon) {
            holder.titleView.setTextColor(AppContext.getColor(R.color
              .mxDarkYellow));
            holder.dateLayout.setVisibility(View.INVISIBLE);
            holder.warningIcon.setVisibility(View.VISIBLE);
        } else {
            holder.titleView.setTextColor(MaterialColors.getColor(holder.titleView, R.attr.colorOnSurface));
            holder.warningIcon.setVisibility(View.GONE);
            holder.dateLayout.setVisibility(View.VISIBLE);
            Calendar cal = Calendar.getInstance();
            // Uses the default time zone and locale. A start on the 7th of March prints "07" (%td
            // is zero-padded) and "Mar" (%tb).
            cal.setTimeInMillis(start);
            holder.dateView.setText(String.format("%td", cal));
            holder.monthView.setText(String.format("%tb", cal));
            holder.dateLayout.getBackground().setColorFilter(
              new LightingColorFilter(0xFF000000, R.attr.colorPrimaryContainer));
        }

        // item space
        long width = DimenUtil.getScreenSize(context).width - context.getResources().getDimensionPixelSize(R.dimen
          .space_larger) * 2;
        // The card width is the screen width minus twice space_larger; for example, 1080 - 2 × 48
        // = 984 px.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams((int) width, RecyclerView.LayoutParams.WRAP_CONTENT);
        // Only the last visible row, at most the third, gets space_larger as its right margin, and
        // every other row gets space_small.
        if (position == getItemCount() - 1) {
            params.setMargins(0, context.getResources().getDimensionPixelSize(R.dimen.space_small),
              context.getResources().getDimensionPixelSize(R.dimen.space_larger), context.getResources().getDimensionPixelSize
                (R.dimen.space_small));
        } else {
            params.setMargins(0, context.getResources().getDimensionPixelSize(R.dimen.space_small),
              context.getResources().getDimensionPixelSize(R.dimen.space_small), context.getResources().getDimensionPixelSize
                (R.dimen.space_small));
        }
        holder.itemView.setLayoutParams(params);
        // A new listener is set on each bind and captures this binder, so a recycled holder
        // reports the item now shown.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (binder != null) {
                    if (listener != null) {
                        listener.onMeetClick(binder);
                    }
                }
            }
        });


        // Each branch resets what the other one sets (badge filter, enabled state, strike-through
        // flag), because holders are recycled. Otherwise a reused row would keep a previous meet's
        // gray styling.
        if (binder.getRsvpStatus() == 20) {
            int gray = MaterialColors.getColor(holder.dateLayout, R.attr.colorOnDisabled);
            // Multiplying by 0xFF000000 zeroes the RGB channels, and adding gray then gives a
            // solid gray badge background.
            ColorFilter grayFilter = new LightingColorFilter(0xFF000000, gray);
            holder.dateLayout.getBackground().setColorFilter(grayFilter);
            // date and month text color
            holder.dateView.setEnabled(false);
            holder.monthView.setEnabled(false);
            // title and info text line
            holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.infoView.setPaintFlags(holder.infoView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            holder.dateLayout.getBackground().setColorFilter(
              new LightingColorFilter(0xFF000000, MaterialColors.getColor(holder.dateLayout, R.attr.colorPrimaryContainer)));
            // date and month text color
            holder.dateView.setEnabled(true);
            holder.monthView.setEnabled(true);
            // title and info text line
            holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            holder.infoView.setPaintFlags(holder.infoView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }

    }

    @NonNull
    @Override
    public UpcomingMeetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_ex_item_upcoming_meet, parent, false);
        return new UpcomingMeetViewHolder(view);
    }

    /**
     * Matches entries through UserBinder equality. A null list becomes an empty one before
     * removal.
     */
    public void removeMeets(List<UserBinder> removedMeets) {
        if (null == meets) {
            meets = new ArrayList<>();
        }
        meets.removeAll(removedMeets);
        filterAndSortMeets();
    }

    public void setMeets(List<UserBinder> meets) {
        this.meets = meets;
        filterAndSortMeets();
    }

    /**
     * Removes expired meets through the iterator, which avoids a ConcurrentModificationException.
     * It then sorts and redraws, so the stored list has no expired entries and is ordered as of
     * this call.
     */
    public void filterAndSortMeets() {
        if (meets == null) return;
        Iterator<UserBinder> ite = meets.iterator();
        while (ite.hasNext()) {
            UserBinder binder = ite.next();
            if (BinderUtil2.isExpired(binder)) {
                ite.remove();
            }
        }
        Collections.sort(meets, meetComparator); // sort by active time
        notifyDataSetChanged();
    }

    /**
     * Five meets give 3 rows, and two meets give 2 rows.
     */
    @Override
    public int getItemCount() {
        if (meets != null) {
            if (meets.size() > 3) {
                return 3;  // show only 3 items at most.
            } else {
                return meets.size();
            }
        }
        return 0;
    }

    /**
     * Does nothing, not even filtering, before the list has been set or added to. Only binders not
     * already contained are appended.
     */
    public void mergeMeets(List<UserBinder> binders) {
        if (meets == null) {
            return;
        }
        if (binders != null) {
            for (UserBinder binder : binders) {
                if (!meets.contains(binder)) {
                    meets.add(binder);
                }
            }
        }
        filterAndSortMeets();
    }

    /**
     * Caches the row's views once, at creation.
     */
    class UpcomingMeetViewHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView monthView;
        private AppCompatTextView dateView;
        private TextView titleView;
        private TextView infoView;
        private ConstraintLayout dateLayout;
        private ImageView warningIcon;

        public UpcomingMeetViewHolder(View view) {
            super(view);
            monthView = (AppCompatTextView) view.findViewById(R.id.tv_month);
            dateView = (AppCompatTextView) view.findViewById(R.id.tv_date);
            titleView = (TextView) view.findViewById(R.id.tv_title);
            infoView = (TextView) view.findViewById(R.id.tv_info);
            dateLayout = (ConstraintLayout) view.findViewById(R.id.layout_date);
            warningIcon = (ImageView) view.findViewById(R.id.iv_meet_warning);
        }

    }

    interface OnMeetClickListener {

        void onMeetClick(UserBinder binder);
    }
}
