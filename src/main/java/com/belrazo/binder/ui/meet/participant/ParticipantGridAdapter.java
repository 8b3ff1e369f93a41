package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.Comparator;

import app.board.SessionManager;
import core.AppContext;
import galdaza.MeetFeatureConfig;
import app.binder.model.RosterParticipant;
import app.util.ImageRecycler;

public class ParticipantGridAdapter extends ParticipantListAdapter {

    // Keeps the invite item at the end of the list.
    private static Comparator<RosterParticipant> selfFirstComparator = new Comparator<RosterParticipant>() {
        @Override
        public int compare(RosterParticipant lhs, RosterParticipant rhs) {
            if (lhs == inviteItem && rhs != inviteItem) {
                return 1;
            } else if (lhs != inviteItem && rhs == inviteItem) {
                return -1;
            }
            return compareParticipants(lhs, rhs);
        }
    };

    public static final RosterParticipant inviteItem = new RosterParticipant(null, null, null) {
        @Override
        public long getSsrc() {
            return -1;
        }
    };

    private int itemWidth = 0;
    private int avatarSize = 0;
    private int avatarMargin = 0;

    private final EntityBase.DownloadCallback downloadCallback = new EntityBase.DownloadCallback() {
        @Override
        public void onCompleted(String requestId, String path) {
            ParticipantGridAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onProgress(String requestId, long bytes, long total) {
        }

        @Override
        public void onError(String requestId, int code, String message) {
        }
    };

    public ParticipantGridAdapter(Context context) {
        super(context);
        updateInviteItem();
    }

    private void sizeAvatar(Context context, ViewHolder holder) {
        if (avatarSize == 0) {
            avatarSize = (int) ((itemWidth - holder.bottomBar.getHeight()) * 0.58);
            avatarSize = Math.min(avatarSize, DimenUtil.dpToPx(context, 128));
            if (avatarSize > DimenUtil.dpToPx(context, 84)) {
                avatarMargin = DimenUtil.dpToPx(context, 12);
            } else if (avatarSize < DimenUtil.dpToPx(context, 48)) {
                avatarMargin = DimenUtil.dpToPx(context, 4);
            } else {
                avatarMargin = DimenUtil.dpToPx(context, 8);
            }
        }

        if (holder.avatar != null) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) holder.avatar.getLayoutParams();
            lp.width = avatarSize;
            lp.height = avatarSize;
        }
    }

    private void applyItemSize(Context context, View view) {
        if (itemWidth == 0) {
            if (UiUtils.isTablet(context)) {
                if (AppContext.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    itemWidth = AppContext.getContext().getResources().getDisplayMetrics().heightPixels / 3 - DimenUtil.dpToPx(AppContext.getContext(), 10);
                } else {
                    itemWidth = AppContext.getContext().getResources().getDisplayMetrics().widthPixels / 3 - DimenUtil.dpToPx(AppContext.getContext(), 10);
                }
            } else {
                if (AppContext.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    itemWidth = AppContext.getContext().getResources().getDisplayMetrics().heightPixels / 2 - DimenUtil.dpToPx(AppContext.getContext(), 10);
                } else {
                    itemWidth = AppContext.getContext().getResources().getDisplayMetrics().widthPixels / 2 - DimenUtil.dpToPx(AppContext.getContext(), 10);
                }
            }
        }

        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(itemWidth, itemWidth);
        view.setLayoutParams(lp);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int mode) {
        View view;
        ViewHolder holder = new ViewHolder();
        int type = getItemViewType(position);
        if (type == 0) {
            view = LayoutInflater.from(context).inflate(
                    R.layout.row_participant_invite, null);
            holder.inviteIcon = (ImageView) view.findViewById(R.id.iv_invite);
            holder.subtitleText = (TextView) view.findViewById(R.id.tv_subtitle);
        } else {
            view = LayoutInflater.from(context).inflate(
                    R.layout.row_participant_grid, null);
            holder.bottomBar = view.findViewById(R.id.bottom_bar);
            holder.avatar = (MXCoverView) view.findViewById(R.id.iv_avatar);
            holder.audioStateIcon = (ImageView) view.findViewById(R.id.iv_audio_state);
            holder.nameText = (TextView) view.findViewById(R.id.tv_username);
            holder.subtitleText = (TextView) view.findViewById(R.id.tv_subtitle);
            holder.indicatorIcon = (ImageView) view.findViewById(R.id.iv_indicator);
            holder.avatarBackground = (ImageView) view.findViewById(R.id.iv_avatar_bg);
        }
        view.setTag(holder);
        ImageRecycler.registerView(this, view);
        applyItemSize(context, view);

        if (type != 0) {
            sizeAvatar(context, holder);
        }

        return view;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        RosterParticipant callAttendee = super.getItem(position);
        ViewHolder holder = (ViewHolder) view.getTag();
        int type = getItemViewType(position);
        if (holder.avatar != null) {
            holder.avatar.setBackground(null);
        }
        if (type == 0) {
            holder.inviteIcon.setImageResource(R.drawable.liveshare_invite_attendee);
            holder.subtitleText.setText(R.string.Invite_Attendees);
            if (isEnabled()) {
                view.setAlpha(0.2f);
            } else {
                view.setAlpha(1f);
            }
        } else {
            view.setBackgroundResource(R.drawable.bg_attendee_panel);
            holder.bottomBar.setBackgroundColor(AppContext.getColor(R.color.translucent_black));
            holder.nameText.setTextColor(AppContext.getColor(R.color.mxWhite));
            String name = callAttendee.getName();
            if (TextUtils.isEmpty(name)) {
                holder.nameText.setText(R.string.Unknown);
            } else if ((callAttendee.isPresenter() || callAttendee.isHost()) && callAttendee.isMyself()) {
                holder.nameText.setText(AppContext.getFormattedString(R.string.x_Me, name));
                if (callAttendee.isHost() && callAttendee.isPresenter()) {
                    holder.subtitleText.setText(String.format("%s, %s", AppContext.getString(R.string.Host), AppContext.getString(R.string.Presenter)));
                } else {
                    holder.subtitleText.setText(String.format("%s", AppContext.getString(callAttendee.isHost() ? R.string.Host : R.string.Presenter)));
                }
                holder.subtitleText.setVisibility(View.VISIBLE);
            } else if (callAttendee.isHost()) {
                holder.nameText.setText(name);
                if (!callAttendee.isPresenter()) {
                    holder.subtitleText.setText(String.format("%s", AppContext.getString(R.string.Host)));
                } else {
                    holder.subtitleText.setText(String.format("%s, %s", AppContext.getString(R.string.Host), AppContext.getString(R.string.Presenter)));
                }
                holder.subtitleText.setVisibility(View.VISIBLE);
            } else if (callAttendee.isPresenter()) {
                holder.nameText.setText(name);
                holder.subtitleText.setText(String.format("%s", AppContext.getString(R.string.Presenter)));
                holder.subtitleText.setVisibility(View.VISIBLE);
            } else if (callAttendee.isMyself()) {
                holder.nameText.setText(AppContext.getFormattedString(R.string.x_Me, name));
                holder.subtitleText.setText(AppContext.getString(R.string.Joined));
                holder.subtitleText.setVisibility(View.VISIBLE);
            } else {
                holder.nameText.setText(name);
                holder.subtitleText.setText(AppContext.getString(R.string.Joined));
                holder.subtitleText.setVisibility(View.VISIBLE);
            }
            holder.audioStateIcon.setVisibility(View.VISIBLE);

            RosterParticipant.InviteState state = callAttendee.getInviteState();
            CoverHelper.showUserPlaceholder(holder.avatar, callAttendee);
            if (state == RosterParticipant.InviteState.WAIT_FOR_RESPONSE) {
                holder.avatarBackground.setVisibility(View.VISIBLE);
                holder.audioStateIcon.setVisibility(View.INVISIBLE);
                if (callAttendee.getLayoutIndex() == 20) {
                    holder.subtitleText.setText(R.string.Declined);
                } else {
                    holder.subtitleText.setText(R.string.Invited);
                }
            } else if (state == RosterParticipant.InviteState.NO_RESPONSE || state == RosterParticipant.InviteState.LEFT) {
                holder.avatarBackground.setVisibility(View.VISIBLE);
                holder.audioStateIcon.setImageResource(R.drawable.livemeet_close);
                if (state == RosterParticipant.InviteState.NO_RESPONSE) {
                    if (callAttendee.getLayoutIndex() == 20) {
                        holder.subtitleText.setText(R.string.Declined);
                    } else {
                        holder.subtitleText.setText(R.string.Invited);
                    }
                } else {
                    holder.subtitleText.setText(R.string.Left);
                }
            } else {
                holder.avatarBackground.setVisibility(View.GONE);
                int resID = getStateIcon(callAttendee, true);
                if (resID != -1) {
                    holder.audioStateIcon.setVisibility(View.VISIBLE);
                    holder.audioStateIcon.setColorFilter(AppContext.getColor(R.color.mxWhite));
                    holder.audioStateIcon.setImageResource(resID);
                } else {
                    holder.audioStateIcon.setVisibility(View.INVISIBLE);
                }
            }

            boolean isPresenter = callAttendee.isPresenter();

            holder.indicatorIcon.setVisibility(isPresenter ? View.VISIBLE : View.INVISIBLE);
            GradientDrawable drawable = (GradientDrawable) holder.indicatorIcon.getDrawable();
            if (drawable != null) {
                drawable.setColor(MaterialColors.getColor(view, R.attr.colorPrimary, 0));
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public void clear() {
        super.clear();
        updateInviteItem();
    }

    @Override
    public int getItemViewType(int position) {
        RosterParticipant callAttendee = super.getItem(position);
        if (callAttendee == inviteItem)
            return 0;
        else
            return 1;
    }

    @Override
    public void refresh() {
        sort(selfFirstComparator);
    }

    private static class ViewHolder {
        public View bottomBar;
        public MXCoverView avatar;
        public ImageView audioStateIcon;
        public ImageView indicatorIcon;
        public TextView nameText;
        public TextView subtitleText;
        public ImageView inviteIcon;
        public ImageView avatarBackground;
    }

    public void updateInviteItem() {
        boolean bHost = LiveMeetManager.getInstance().isHost();
        boolean bCanInvite = SessionManager.getInstance().getSessionInfo().getMeetSettings().isInviteAllowed() && ((MeetFeatureConfig.isHostInviteEnabled() && bHost) || (MeetFeatureConfig.isAttendeeInviteEnabled() && !bHost));
        boolean bAppearInvulite = "Belrazo SDK".equals(AppContext.getApp().getConfig().getProvider().getName());
        if (bCanInvite && (!bAppearInvulite || LiveMeetManager.getActionListener() != null)) {
            super.add(inviteItem);
        }
    }
}
