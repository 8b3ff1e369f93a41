/*
 * Lists meetings in a RecyclerView, picking one of three row layouts per meeting from its getIndex
 * value, and adds a toggle row once there are more than two meetings. The expanded flag decides
 * whether two or all meetings come before that toggle; getItemCount and getItemViewType both read
 * it, so they must agree on where the toggle sits. Bind methods attach click handlers that forward
 * the bound MeetWrapper to the OnMeetingActionListener. The drop-down popup adds reminder choices
 * whose item ids are decoded in handleReminderMenuItem.
 */
package timeline;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.util.DateTimeUtils;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;

class MeetingTimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Callbacks the host implements; every row action arrives here with the meeting its row was
     * bound to.
     */
    interface OnMeetingActionListener {

        void onAcceptClick(@NonNull MeetWrapper meet);

        void onDeclineClick(@NonNull MeetWrapper meet);

        void onRejoinClick(@NonNull MeetWrapper meet);

        void onJoinClick(@NonNull MeetWrapper meet);

        void onStartClick(@NonNull MeetWrapper meet);

        void onDetailsClick(@NonNull MeetWrapper meet);

        /**
         * millis is 0 for a reminder at start time, 5 to 60 minutes in milliseconds for the timed
         * choices, and -1 when Dismiss is picked on an upcoming meeting.
         */
        void onRemindLater(@NonNull MeetWrapper meet, long millis);

        /**
         * Fired only when the toggle row switches back to the collapsed state.
         */
        void onCollapsed();
    }

    private final Context context;
    private final Resources resources;
    @NonNull
    private final OnMeetingActionListener listener;
    /**
     * setItems stores the caller's list by reference, so later changes the caller makes to it show
     * through here.
     */
    private ArrayList<MeetWrapper> items = new ArrayList<>();
    /**
     * True when every meeting is listed; it only matters while there are at least three meetings.
     */
    private boolean expanded = false;

    public MeetingTimelineAdapter(@NonNull Context context, @NonNull OnMeetingActionListener listener) {
        this.context = context;
        this.listener = listener;
        this.resources = context.getResources();
    }

    void setItems(@NonNull ArrayList<MeetWrapper> items) {
        this.items = items;
        // With two or fewer meetings there is no toggle row, so the expanded state is cleared so
        // that a later, longer list starts collapsed.
        if (items.size() < 3) {
            expanded = false;
        }
    }

    @Override
    public int getItemCount() {
        // No toggle row: one row per meeting.
        if (items.size() <= 2) {
            return items.size();
        }
        if (expanded) {
            // All meetings plus the toggle; with 5 meetings that is 6 rows, the toggle at position
            // 5.
            return 1 + items.size();
        }
        // Collapsed: the first two meetings plus the toggle at position 2, however many meetings
        // there are.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // With more than two meetings the last row is the expand/collapse toggle
        if (items.size() > 2 && position == getItemCount() - 1) {
            return 3;
        }

        // A meeting row uses its getIndex value as the view type: 0 remind, 1 in progress, 2
        // invite.
        return items.get(position).getIndex();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder type, not the position, picks the binder. The toggle row never reads items,
        // since when expanded its position equals items.size().
        if (holder instanceof RemindViewHolder) {
            final MeetWrapper meet = items.get(position);
            bindRemindItem((RemindViewHolder) holder, meet);
        } else if (holder instanceof InProgressViewHolder) {
            final MeetWrapper meet = items.get(position);
            bindInProgressItem((InProgressViewHolder) holder, meet);
        } else if (holder instanceof InviteViewHolder) {
            final MeetWrapper meet = items.get(position);
            bindInviteItem((InviteViewHolder) holder, meet);
        } else if (holder instanceof ExpandViewHolder) {
            bindExpandItem((ExpandViewHolder) holder);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);

        // 0: remind, 1: in progress, 2: invite, 3: expand toggle
        if (0 == viewType) {
            return new RemindViewHolder(inflater.inflate(R.layout.mep_timeline_item_meeting_remind,
                    parent, false));
        } else if (1 == viewType) {
            return new InProgressViewHolder(inflater.inflate(R.layout.mep_timeline_item_meeting_in_progress,
                    parent, false));
        } else if (2 == viewType) {
            return new InviteViewHolder(inflater.inflate(R.layout.mep_timeline_item_meeting_invite,
                    parent, false));
        } else if (3 == viewType) {
            return new ExpandViewHolder(inflater.inflate(R.layout.mep_timeline_item_meeting_expand,
                    parent, false));
        }

        return null;
    }

    private static class RemindViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final TextView dateView;
        private final TextView countdownView;
        private final View dropDownView;

        public RemindViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.timeline_meet_title);
            dateView = itemView.findViewById(R.id.timeline_meet_date);
            countdownView = itemView.findViewById(R.id.timeline_meet_count_down);
            dropDownView = itemView.findViewById(R.id.timeline_meet_drop_down);
        }
    }

    private static class InProgressViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final TextView dateView;
        private final Button actionButton;
        private final View dropDownView;

        public InProgressViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.timeline_meet_title);
            dateView = itemView.findViewById(R.id.timeline_meet_date);
            actionButton = itemView.findViewById(R.id.timeline_meet_action);
            dropDownView = itemView.findViewById(R.id.timeline_meet_drop_down);
        }
    }

    private static class InviteViewHolder extends RecyclerView.ViewHolder {

        private final TextView sectionTitleView;
        private final TextView titleView;
        private final TextView dateView;
        private final TextView hostView;
        private final Button declineButton;
        private final Button acceptButton;

        public InviteViewHolder(@NonNull View itemView) {
            super(itemView);
            sectionTitleView = itemView.findViewById(R.id.timeline_meet_section_title);
            titleView = itemView.findViewById(R.id.timeline_meet_title);
            dateView = itemView.findViewById(R.id.timeline_meet_date);
            hostView = itemView.findViewById(R.id.timeline_meet_host);
            declineButton = itemView.findViewById(R.id.timeline_meet_decline);
            acceptButton = itemView.findViewById(R.id.timeline_meet_accept);
        }
    }

    private static class ExpandViewHolder extends RecyclerView.ViewHolder {

        private final TextView expandView;

        public ExpandViewHolder(@NonNull View itemView) {
            super(itemView);
            expandView = itemView.findViewById(R.id.timeline_meet_expand);
        }
    }


    /**
     * The View argument is not read; each handler passes the meeting straight to the listener.
     */
    private void onAcceptClick(MeetWrapper meet, View view) {
        listener.onAcceptClick(meet);
    }

    private void onDeclineClick(MeetWrapper meet, View view) {
        listener.onDeclineClick(meet);
    }

    private void onRejoinClick(MeetWrapper meet, View view) {
        listener.onRejoinClick(meet);
    }

    private void onJoinClick(MeetWrapper meet, View view) {
        listener.onJoinClick(meet);
    }

    private void onStartClick(MeetWrapper meet, View view) {
        listener.onStartClick(meet);
    }

    /**
     * Both drop-down handlers anchor the popup on the row's drop-down view.
     */
    private void onMoreClickInProgress(MeetWrapper meet, InProgressViewHolder holder, View view) {
        showReminderMenu(meet, holder.dropDownView);
    }

    private void onMoreClickRemind(MeetWrapper meet, RemindViewHolder holder, View view) {
        showReminderMenu(meet, holder.dropDownView);
    }


    private void bindRemindItem(@NonNull RemindViewHolder holder, @NonNull MeetWrapper meet) {
        // Start comes from getEndTime and end from getTimeLimit, the same pair bindInviteItem
        // uses.
        final long start = meet.getEndTime();
        final long end = meet.getTimeLimit();
        meet.getBinder().getReminderInterval();
        holder.titleView.setText(meet.getName());
        holder.dateView.setText(formatTimeRange(start, end));
        // The countdown is computed against the clock at bind time and changes only when the row
        // is bound again.
        holder.countdownView.setText(formatCountdown(resources, start));
        holder.dropDownView.setOnClickListener(v -> onMoreClickRemind(meet, holder, v));
    }

    /**
     * Ids match those added in showReminderMenu. Id 0 is Dismiss: it opens details for an
     * in-progress meeting, calls onRemindLater with -1 for an upcoming one, and does nothing for
     * other kinds.
     */
    private boolean handleReminderMenuItem(MeetWrapper meet, MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                if (meet.getIndex() == 1) {
                    listener.onDetailsClick(meet);
                } else if (meet.getIndex() == 0) {
                    listener.onRemindLater(meet, -1);
                }
                break;
            case 1:
                listener.onRemindLater(meet, 0L);
                break;
            case 2:
                // 5 * 60 * 1000 is 300,000 ms; the long literals keep each product in long
                // arithmetic.
                listener.onRemindLater(meet, 5L * 60 * 1000L);
                break;
            case 3:
                listener.onRemindLater(meet, 10L * 60 * 1000L);
                break;
            case 4:
                listener.onRemindLater(meet, 15L * 60 * 1000L);
                break;
            case 5:
                listener.onRemindLater(meet, 30L * 60 * 1000L);
                break;
            case 6:
                listener.onRemindLater(meet, 60L * 60 * 1000L);
                break;
        }
        // The click counts as handled even for an id no case matches.
        return true;
    }

    private void showReminderMenu(@NonNull MeetWrapper meet, @NonNull View anchorView) {
        final PopupMenu popup = new PopupMenu(context, anchorView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Aligns the popup to the anchor's end edge only where the platform version offers
            // setGravity.
            popup.setGravity(Gravity.END);
        }
        final Menu menu = popup.getMenu();
        // Dismiss is added for every meeting kind, with id 0.
        menu.add(0, 0, 0, R.string.Dismiss);
        // Reminder options only for upcoming meetings, limited to the time left before start
        if (meet.getIndex() == 0) {
            // Example: with 12 minutes left, delta is 720,000 ms, so ids 1, 2 and 3 are added (at
            // start, 5 and 10 minutes) and the 15-minute and longer choices are not. A meeting
            // already past that time gets only Dismiss.
            final long delta = meet.getEndTime() - System.currentTimeMillis();
            if (delta > 0L) {
                menu.add(0, 1, 0, R.string.Remind_me_at_start_time);
            }
            if (delta > 5L * 60 * 1000L) {
                menu.add(0, 2, 0, resources.getString(R.string.Remind_me_x_mins_before, 5));
            }
            if (delta > 10L * 60 * 1000L) {
                menu.add(0, 3, 0, resources.getString(R.string.Remind_me_x_mins_before, 10));
            }
            if (delta > 15L * 60 * 1000L) {
                menu.add(0, 4, 0, resources.getString(R.string.Remind_me_x_mins_before, 15));
            }
            if (delta > 30L * 60 * 1000L) {
                menu.add(0, 5, 0, resources.getString(R.string.Remind_me_x_mins_before, 30));
            }
            if (delta > 60L * 60 * 1000L) {
                menu.add(0, 6, 0, resources.getString(R.string.Remind_me_x_hour_before, 1));
            }
        }

        // The listener keeps the meeting this menu was built for.
        popup.setOnMenuItemClickListener(it -> handleReminderMenuItem(meet, it));
        popup.show();
    }

    @NonNull
    private static String formatCountdown(@NonNull Resources resources, long start) {
        // Below two units the singular string is used with 1, and above it floorDiv truncates. So
        // 90 minutes (5,400,000 ms) shows 1 hour, 150 minutes shows 2 hours, and anything under 2
        // minutes, past times included, shows 1 min.
        final long delta = start - System.currentTimeMillis();
        if (delta < 2L * 60 * 1000L) {
            return resources.getString(R.string._min, 1);
        } else if (delta < 60L * 60 * 1000L) {
            // For example 45.5 minutes, 2,730,000 ms, floors to 45.
            return resources.getString(R.string._mins, Math.floorDiv(delta, 60L * 1000L));
        } else if (delta < 2L * 60 * 60 * 1000L) {
            return resources.getString(R.string.x_hour, 1);
        } else if (delta < 24L * 60 * 60 * 1000L) {
            return resources.getString(R.string.x_hours, Math.floorDiv(delta, 60L * 60 * 1000L));
        } else if (delta < 2L * 24 * 60 * 60 * 1000L) {
            return resources.getString(R.string.x_day, 1);
        } else if (delta < 7L * 24 * 60 * 60 * 1000L) {
            return resources.getString(R.string.x_days, Math.floorDiv(delta, 24L * 60 * 60 * 1000L));
        } else if (delta < 2L * 7 * 24 * 60 * 60 * 1000L) {
            return resources.getString(R.string.x_week, 1);
        } else {
            return resources.getString(R.string.x_weeks, Math.floorDiv(delta, 7L * 24 * 60 * 60 * 1000L));
        }
    }

    private void bindInProgressItem(@NonNull InProgressViewHolder holder, @NonNull MeetWrapper meet) {
        // A positive getEndTime marks a fixed slot. Otherwise the row shows getMaxTime to one hour
        // after it.
        final boolean fixedDuration = meet.getEndTime() > 0L;
        final long start = fixedDuration ? meet.getEndTime() : meet.getMaxTime();
        final long end = fixedDuration ? meet.getTimeLimit() : (meet.getMaxTime() + 60L * 60 * 1000L);
        holder.titleView.setText(meet.getName());
        holder.dateView.setText(formatTimeRange(start, end));
        // Rejoin is checked first, so the meeting the user is already in never shows Start or
        // Join.
        if (LiveMeetManager.isCurrentMeet(meet.getSessionKey())) {
            holder.actionButton.setText(R.string.Rejoin);
            holder.actionButton.setOnClickListener(v -> onRejoinClick(meet, v));
        } else if (!meet.isFixedDuration() && meet.isEnded()) {
            holder.actionButton.setText(R.string.Start);
            holder.actionButton.setOnClickListener(v -> onStartClick(meet, v));
        } else {
            holder.actionButton.setText(R.string.Join);
            holder.actionButton.setOnClickListener(v -> onJoinClick(meet, v));
        }
        // Each bind replaces the listeners, so a recycled holder acts on the newly bound meeting.
        holder.dropDownView.setOnClickListener(v -> onMoreClickInProgress(meet, holder, v));
    }

    private void bindInviteItem(@NonNull InviteViewHolder holder, @NonNull MeetWrapper meet) {
        // hasRemaining selects the update heading over the invite heading.
        if (meet.hasRemaining()) {
            holder.sectionTitleView.setText(R.string.Meeting_update);
        } else {
            holder.sectionTitleView.setText(R.string.Meeting_invite);
        }

        final long start = meet.getEndTime();
        final long end = meet.getTimeLimit();
        holder.titleView.setText(meet.getName());
        holder.dateView.setText(formatTimeRange(start, end));
        // The host line shows the meeting's getDisplayName.
        holder.hostView.setText(meet.getDisplayName());
        holder.acceptButton.setOnClickListener(v -> onAcceptClick(meet, v));
        holder.declineButton.setOnClickListener(v -> onDeclineClick(meet, v));
    }

    private void bindExpandItem(@NonNull ExpandViewHolder holder) {
        if (expanded) {
            holder.expandView.setText(R.string.see_less);
        } else {
            // The collapsed label shows the total number of meetings, not just the hidden ones.
            holder.expandView.setText(context.getResources().getString(R.string.see_all_x, items.size()));
        }

        // Both states share one handler, which flips the state.
        holder.expandView.setOnClickListener(this::toggleExpanded);
    }

    @NonNull
    private static String formatTimeRange(long start, long end) {
        // The start is formatted with date and time, the end with time of day only, joined by a
        // hyphen.
        return DateTimeUtils.formatSmartDateTime(start, false) + "-" +
                DateTimeUtils.formatTimeOfDay(end);
    }

    private void toggleExpanded(View v) {
        expanded = !expanded;
        // A full refresh is used because toggling changes the row count and moves the toggle row.
        notifyDataSetChanged();
        if (!expanded) {
            // Only collapsing is reported; expanding has no callback.
            listener.onCollapsed();
        }
    }

    boolean hasItems() {
        // Counts meetings, not rows, so the toggle row is ignored.
        return !items.isEmpty();
    }
}
