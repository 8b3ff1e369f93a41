/*
 * Binds one calendar meeting to a RecyclerView row, reading the UserBinder inside a BinderEntry.
 * `bind` fills the topic, host, start and end times, the action button, the recording indicator,
 * the member avatars, the strikethrough and the text colors. All clickable views share the
 * listener given to the constructor, and each carries a tag that the listener can inspect: the row
 * gets the UserBinder, while the play views and action button get a MeetActionTag. `bindAvatars`
 * resets `avatarCount` and clears the avatar layout before `addAvatar` stacks up to three cards,
 * each offset by that running count. Rows are recycled, so `bind` sets or clears each view state
 * it touches on every call.
 */
package com.belrazo.mepsdk.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.R;

import java.util.List;

import core.AppContext;
import chat.feed.BinderEntry;
import app.binder.model.BoardUser;
import app.util.BinderUtil2;
import app.util.DurationFormatter;
import app.util.UserAvatarUtil;
import app.util.UserNameUtil;

public class CalendarMeetViewHolder extends RecyclerView.ViewHolder {

    /**
     * Shared by the row, action, reject, play text and play icon views; set once in the
     * constructor.
     */
    private final View.OnClickListener clickListener;
    public Context context;
    public View rowView;
    public TextView startTimeView;
    public TextView endTimeView;
    public TextView topicView;
    public TextView hostView;
    public TextView membersCountView;
    public TextView playView;
    public ImageView playIconView;
    public RelativeLayout avatarLayout;
    public LinearLayout recordingLayout;
    public Button actionButton;
    public Button rejectButton;
    public View dividerView;
    /**
     * Avatar edge in dp; `addAvatar` multiplies it by screen density, and `bindAvatars` passes it
     * through `DimenUtil.dpToPx`.
     */
    public final int avatarSize = 28;
    /**
     * Number of avatars added since the last `bindAvatars` call; used both as the margin
     * multiplier and as the child insertion index.
     */
    private int avatarCount = 0;


    /**
     * Looks up each child view once; `findViewById` yields null for any id the inflated layout
     * lacks.
     */
    public CalendarMeetViewHolder(Context context, View itemView, View.OnClickListener clickListener) {
        super(itemView);
        this.context = context;
        this.rowView = itemView;
        this.clickListener = clickListener;

        startTimeView = (TextView) itemView.findViewById(R.id.tv_start_time);
        endTimeView = (TextView) itemView.findViewById(R.id.tv_end_time);
        topicView = (TextView) itemView.findViewById(R.id.tv_meet_topic);
        hostView = (TextView) itemView.findViewById(R.id.tv_meet_host);
        membersCountView = (TextView) itemView.findViewById(R.id.tv_meet_members_count);
        playView = (TextView) itemView.findViewById(R.id.tv_play);
        playIconView = (ImageView) itemView.findViewById(R.id.iv_play);
        avatarLayout = (RelativeLayout) itemView.findViewById(R.id.layout_avatar);
        recordingLayout = (LinearLayout) itemView.findViewById(R.id.layout_meet_recording);
        actionButton = (Button) itemView.findViewById(R.id.btn_action);
        rejectButton = (Button) itemView.findViewById(R.id.btn_reject);
        dividerView = itemView.findViewById(R.id.view_divide_line);
    }

    /**
     * A null user is skipped without advancing `avatarCount`, so the next avatar takes its slot.
     * Team and direct users get a fixed drawable, and others get a picture URL with their initials
     * as fallback.
     */
    private void addAvatar(BoardUser user) {
        if (user == null)
            return;
        final Context context = avatarLayout.getContext();
        final float density = context.getResources().getDisplayMetrics().density;

        MXAvatarImageView avatarView = new MXAvatarImageView(context);
        String avatarUrl = UserAvatarUtil.getGroupAvatarText(user);
        avatarView.setBorderWidth(2);
        if (user.isTeamUser() || user.isDirectUser()) {
            avatarView.setAvatarPictureResource(R.drawable.mx_team_avatar);
        } else {
            avatarView.setAvatarPictureUrl(avatarUrl, UserNameUtil.getGroupInitials(user));
        }
        avatarView.setShowPresence(false);

        // Each avatar sits in a card with a 4dp corner radius and a 2dp white stroke, which
        // outlines it where it overlaps its neighbour.
        MaterialCardView materialCardView = new MaterialCardView(context);
        materialCardView.setRadius(DimenUtil.dpToPx(context, 4));
        materialCardView.setStrokeColor(Color.WHITE);
        materialCardView.setStrokeWidth(DimenUtil.dpToPx(context, 2));
        // `View.setElevation` exists only from API 21; zero elevation keeps the card from casting
        // a shadow.
        if (Build.VERSION.SDK_INT >= 21) {
            materialCardView.setElevation(0f);
        }
        materialCardView.addView(avatarView);

        // At density 2 each card is 56px square. The right margin is 0px for the first avatar,
        // (int)(1*28*2*0.71)=39px for the second and (int)(2*28*2*0.71)=79px for the third, so
        // neighbours overlap by 17px.
        RelativeLayout.LayoutParams layoutParams = new
                RelativeLayout.LayoutParams((int) (avatarSize * density), (int) (avatarSize * density));
        // Each further avatar overlaps the previous one
        layoutParams.rightMargin = (int) ((avatarCount * avatarSize * density) * 0.71);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        materialCardView.setLayoutParams(layoutParams);

        // The layout was cleared in `bindAvatars`, so index `avatarCount` is always the end. Later
        // avatars are drawn over earlier ones and sit further left.
        avatarLayout.addView(materialCardView, avatarCount++);
    }

    /**
     * Shows at most three avatars and puts the rest in a "+N" label. For example, 7 members gives
     * N=4 and three avatars. The layout width is 28dp for one avatar and (int)(28*n*0.9)
     * otherwise: 50dp for two, 75dp for three, 0dp for none.
     */
    private void bindAvatars(UserBinder binder) {
        avatarCount = 0;
        int number = binder.getMemberCount();
        if (number > 3) {
            membersCountView.setText(AppContext.getStringFormatted(R.string.plus_x, number - 3));
            membersCountView.setVisibility(View.VISIBLE);
            number = 3;
        } else {
            membersCountView.setVisibility(View.GONE);
        }
        // Clearing is required because the holder is recycled; otherwise avatars from a previous
        // meeting would remain.
        avatarLayout.removeAllViews();

        ViewGroup.LayoutParams params = avatarLayout.getLayoutParams();
        Context context = avatarLayout.getContext();
        params.width = DimenUtil.dpToPx(context, number == 1 ? avatarSize : (int) ((avatarSize * number) * 0.9));
        avatarLayout.setLayoutParams(params);
        List<BoardUser> users = binder.getMembers();
        // The width is set before this check, so an empty member list leaves a sized but empty
        // avatar area.
        if (users == null || users.isEmpty()) {
            return;
        }
        for (int i = 0; i < number; i++) {
            // `getMemberCount` and the member list may differ in size; this guard stops the loop
            // from reading past the list.
            if (i < users.size())
                addAvatar(users.get(i));
        }
    }

    /**
     * `object` must be a BinderEntry, or the cast throws ClassCastException. A null binder hides
     * the row and returns before any view is touched.
     */
    public void bind(Object object, boolean played) {
        BinderEntry entry = (BinderEntry) object;
        UserBinder binder = entry.getBinder();

        if (binder == null) {
            rowView.setVisibility(View.GONE);
            return;
        }

        rowView.setVisibility(View.VISIBLE);

        long bindStartTime = BinderUtil2.getBinderStartTime(binder);
        long bindExpireTime = BinderUtil2.getBinderExpireTime(binder);
        String endTime;

        // Recurring or not-yet-ended meetings show "-" plus the expiry clock time; ended one-off
        // meetings show their length instead. Both times are truncated to whole seconds first:
        // start 1000500ms and expiry 2800400ms give (2800-1000)*1000 = 1800000ms, formatted as 30
        // minutes.
        if (BinderUtil2.isRecurringMeet(binder) || !binder.isMeetEnded()) {
            endTime = "-" + DateUtils.formatDateTime(context, bindExpireTime, DateUtils.FORMAT_SHOW_TIME | UiUtils.getTimeFormatFlags(context));
        } else {
            endTime = DurationFormatter.format(context, (bindExpireTime / 1000 - bindStartTime / 1000) * 1000);
        }

        topicView.setText(binder.getName());
        BoardUser host = binder.getHost();
        // A host with an empty user id is labelled with the deleted-user string instead of a
        // display name.
        String name = TextUtils.isEmpty(host.getUserId()) ? context.getResources().getString(R.string.Deleted_User) :
                UserNameUtil.getDisplayName(host);
        hostView.setText(context.getResources().getString(R.string.Hosted_by, name));
        startTimeView.setText(DateUtils.formatDateTime(context, bindStartTime, DateUtils.FORMAT_SHOW_TIME | UiUtils.getTimeFormatFlags(context)));
        endTimeView.setText(endTime);

        // The row's tag is the UserBinder itself, whereas the play views and action button carry
        // MeetActionTag, so a shared listener can tell them apart by tag type.
        rowView.setOnClickListener(clickListener);
        rowView.setTag(binder);

        // Both buttons are hidden first so a recycled row drops any earlier state. Only the action
        // button may be shown again below; `rejectButton` stays hidden in this method.
        actionButton.setVisibility(View.GONE);
        actionButton.setOnClickListener(clickListener);
        rejectButton.setVisibility(View.GONE);
        rejectButton.setOnClickListener(clickListener);

        playIconView.setOnClickListener(clickListener);
        playView.setOnClickListener(clickListener);
        // `tag2` leaves `actionType` at its default 0, the same value as ACTION_START.
        MeetActionTag tag2 = new MeetActionTag();
        tag2.binder = binder;
        playIconView.setTag(tag2);
        playView.setTag(tag2);
        playView.setText(context.getString(R.string.Play).toUpperCase());

        // Action priority: `played` gives Restart. Otherwise a joinable meeting gives Rejoin if
        // LiveMeetManager already reports this meet id, else Join. Failing that, an active
        // personal meeting gives Start, and any other case leaves the button hidden.
        if (played) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.Restart);
            MeetActionTag tag = new MeetActionTag();
            tag.actionType = MeetActionTag.ACTION_RESTART;
            tag.binder = binder;
            actionButton.setTag(tag);
        } else {
            if (BinderUtil2.canJoinMeet(binder, true, false)) {
                actionButton.setVisibility(View.VISIBLE);
                MeetActionTag tag = new MeetActionTag();
                tag.binder = binder;
                actionButton.setTag(tag);
                if (LiveMeetManager.isInMeet(binder.getMeetId())) {
                    tag.actionType = MeetActionTag.ACTION_REJOIN;
                    actionButton.setText(R.string.Rejoin);
                } else {
                    tag.actionType = MeetActionTag.ACTION_JOIN;
                    actionButton.setText(R.string.Join);
                }
            } else if (BinderUtil2.isPersonalActive(binder)) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.Start);
                MeetActionTag tag = new MeetActionTag();
                tag.actionType = MeetActionTag.ACTION_START;
                tag.binder = binder;
                actionButton.setTag(tag);
            }
        }

        if (binder.getRecordingInfo() != null) {
            recordingLayout.setVisibility(View.VISIBLE);
        } else {
            recordingLayout.setVisibility(View.GONE);
        }

        bindAvatars(binder);
        // Status 20 strikes through the times, host and topic. The else branch must clear the
        // flag, because recycled TextViews keep their earlier paint flags.
        if (binder.getMeetStatus() == 20) {
            startTimeView.setPaintFlags(startTimeView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            endTimeView.setPaintFlags(endTimeView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            hostView.setPaintFlags(hostView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            topicView.setPaintFlags(topicView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            startTimeView.setPaintFlags(startTimeView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            endTimeView.setPaintFlags(endTimeView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            hostView.setPaintFlags(hostView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            topicView.setPaintFlags(topicView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }

        // Colors are resolved from theme attributes on every bind, so they follow the item view's
        // current theme.
        int primaryTextColor = MaterialColors.getColor(itemView, R.attr.colorOnSurface);
        int secondaryTextColor = MaterialColors.getColor(itemView, R.attr.colorOnSurfaceVariant);
        int disabledTextColor = MaterialColors.getColor(itemView, R.attr.colorOnDisabled);

        // In-progress, recurring or played meetings get primary and secondary colors and a primary
        // divider; all other meetings are drawn entirely in the disabled color, divider included.
        if (binder.isMeetInProgress() || BinderUtil2.isRecurringMeet(binder) || played) {
            startTimeView.setTextColor(primaryTextColor);
            endTimeView.setTextColor(primaryTextColor);
            topicView.setTextColor(primaryTextColor);
            hostView.setTextColor(secondaryTextColor);
            membersCountView.setTextColor(secondaryTextColor);
            dividerView.setBackgroundColor(MaterialColors.getColor(itemView, R.attr.colorPrimary));
        } else {
            startTimeView.setTextColor(disabledTextColor);
            endTimeView.setTextColor(disabledTextColor);
            topicView.setTextColor(disabledTextColor);
            hostView.setTextColor(disabledTextColor);
            membersCountView.setTextColor(disabledTextColor);
            dividerView.setBackgroundColor(disabledTextColor);
        }
    }

    /**
     * Carries the action and its meeting to the shared click listener through a view tag; an unset
     * `actionType` reads as 0, which is ACTION_START.
     */
    public static class MeetActionTag {
        public static final int ACTION_START = 0;
        public static final int ACTION_JOIN = 1;
        public static final int ACTION_REJOIN = 2;
        public static final int ACTION_RESTART = 4;
        public int actionType;
        public UserBinder binder;
    }
}
