/*
 * Backs an expandable meet participant list: it keeps one flat, sorted participant list and splits
 * it into Waiting Room, Joined and Invited groups, whose rows the base adapter asks it to lay out
 * and bind. Each mutator (add, remove, admitted update, update) takes the lock, calls
 * rebuildGroups to re-sort and regroup, cancels queued handler work and then calls refresh, so
 * groups mirror participants after those calls. Header and child view types come from the group,
 * and bindChildView picks its branch from the child type. Row buttons and the Admit All header
 * button report back through the ParticipantActionListener given to setListener.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.widget.MXRosterAvatarView;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.mepsdk.R;

import app.binder.client.ApprovalStatus;
import app.binder.model.RosterParticipant;
import app.callback.ProfileInteractorImpl;
import core.AppContext;
import app.config2.ConfigManager;
import app.deeplink.SessionUtils;
import app.util.UserAvatarUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter for displaying and managing participant groups in a meet.
 */
public class ParticipantListAdapter2 extends ExpandableAdapter {
    /**
     * Shared by every instance; it only delegates to compareParticipants so that rebuildGroups can
     * sort with it.
     */
    private static Comparator<RosterParticipant> participantComparator = new Comparator<RosterParticipant>() {
        public int compare(RosterParticipant p1, RosterParticipant p2) {
            return ParticipantListAdapter2.compareParticipants(p1, p2);
        }
    };
    /**
     * Carries the delayed speaking-indicator resets posted in bindChildView; each mutator clears
     * it before refreshing.
     */
    private Handler handler;
    /**
     * Guards participants during add, remove, admitted-state and update calls; sortParticipants
     * re-enters it from rebuildGroups, which Java monitors allow.
     */
    protected final Object lock = new Object();
    /**
     * Holds the last non-null list passed to setAdmittedParticipants; only that method reads it.
     */
    private List<RosterParticipant> admittedParticipants;
    /**
     * Rebuilt from participants by rebuildGroups; empty until a non-empty participant list is
     * grouped, then holding three groups in Waiting Room, Joined, Invited order.
     */
    private List<ParticipantGroup> groups = new ArrayList<>();
    /**
     * The flat source list; rebuildGroups replaces it with the list it receives and sorts that
     * list in place.
     */
    private List<RosterParticipant> participants = new ArrayList<>();
    /**
     * Listener for handling remove/admit user actions.
     */
    public interface ParticipantActionListener {
        /**
         * Remove request from user.
         *
         * @param participant The party being acted upon.
         */
        void onRemoveRequested(RosterParticipant participant);

        /**
         * Admit/approve request from user.
         *
         * @param participants The parties being acted upon.
         */
        void onAdmitRequested(List<RosterParticipant> participants);
    }

    /**
     * Stays null until setListener is called; until then the click handlers do nothing.
     */
    private ParticipantActionListener listener;

    /**
     * new Handler() binds to the constructing thread's Looper, so the adapter must be built on a
     * thread that has one, such as the main thread, and the delayed resets run there.
     */
    public ParticipantListAdapter2(Context context) {
        super(context);
        handler = new Handler();
    }

    /**
     * Orders by self first, then host, presenter and audio-active, then by lower-cased name. Null
     * names sort after non-null names; two null names count as equal.
     */
    static int compareParticipants(RosterParticipant p1, RosterParticipant p2) {
        // Each rule pair is consulted only when every earlier pair ties; for example, a host
        // against a presenter who is not host, neither being the local user, ties on self and is
        // decided by host, giving -1 for the host.
        if (p1.isMyself() && !p2.isMyself()) {
            return -1;
        } else if (!p1.isMyself() && p2.isMyself()) {
            return 1;
        } else if (p1.isHost() && !p2.isHost()) {
            return -1;
        } else if (!p1.isHost() && p2.isHost()) {
            return 1;
        } else if (p1.isPresenter() && !p2.isPresenter()) {
            return -1;
        } else if (!p1.isPresenter() && p2.isPresenter()) {
            return 1;
        } else if (isAudioActive(p1) && !isAudioActive(p2)) {
            return -1;
        } else if (!isAudioActive(p1) && isAudioActive(p2)) {
            return 1;
        } else {
            // Final tie-break: comparing "bob" with "Alice" lower-cases both, "alice" sorts before
            // "bob", so the result is positive and Alice comes first.
            String name1 = p1.getName();
            String name2 = p2.getName();
            if (name1 != null && name2 != null) {
                name1 = name1.toLowerCase();
                name2 = name2.toLowerCase();
                return name1.compareTo(name2);
            } else if (name1 != null) {
                return -1;
            } else if (name2 != null) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Either channel alone is enough: a user muted on VoIP but unmuted on telephony still counts
     * as audio-active.
     */
    public static boolean isAudioActive(RosterParticipant participant) {
        RosterParticipant user = participant;
        return user.isVoipJoined() && !user.isVoipMuted() || participant.isTelephonyJoined() && !participant.isTelephonyMuted();
    }

    private void onRemoveClicked(RosterParticipant participant, View view) {
        if (listener != null) {
            listener.onRemoveRequested(participant);
        }
    }

    /**
     * Wraps the single participant in a one-element list so that one listener method serves both a
     * single admit and Admit All.
     */
    private void onAdmitClicked(RosterParticipant participant, View view) {
        if (listener != null) {
            List<RosterParticipant> participants = new ArrayList(0);
            participants.add(participant);
            listener.onAdmitRequested(participants);
        }
    }

    private void onAdmitAllClicked(ParticipantGroup group, View view) {
        if (listener != null) {
            listener.onAdmitRequested(group.getItems());
        }
    }

    /**
     * The value getCount reports for the group is used as its header type; getHeaderLayoutRes and
     * bindHeaderView treat 1 as the waiting-room header with an action button and any other value
     * as a plain title header.
     */
    @Override
    public int getHeaderViewType(int groupPosition) {
        ParticipantGroup pg = groups.get(groupPosition);
        return pg.getCount();
    }

    @Override
    public int getChildLayoutRes(int viewType) {
        // Child types 5, 4 and 6 pick the joined, waiting-room and waiting layouts; any other type
        // yields 0.
        if (viewType == 5) {
            return R.layout.item_meet_participant_list;
        } else if (viewType == 4) {
            return R.layout.item_meet_participant_list_waiting_room;
        } else {
            return viewType == 6 ? R.layout.item_meet_participant_list_waiting : 0;
        }
    }

    @Override
    public int getHeaderLayoutRes(int groupType) {
        if (groupType == 1) {
            return R.layout.group_header_meet_participant_list;
        } else {
            return R.layout.layout_participant_type;
        }
    }

    @Override
    public int getFooterLayoutRes(int groupType) {
        return 0;
    }

    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        // Maps header type to child type as 1 to 4, 2 to 5, 3 to 6, anything else to 0;
        // childPosition plays no part, so every row of one group shares a layout.
        int viewType = getHeaderViewType(groupPosition);
        if (viewType == 1) {
            return 4;
        } else if (viewType == 2) {
            return 5;
        } else {
            return viewType == 3 ? 6 : 0;
        }
    }

    @Override
    public int getGroupCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public int getChildCount(int groupPosition) {
        ParticipantGroup pg = groups.get(groupPosition);
        List<RosterParticipant> items = pg.getItems();
        return items == null ? 0 : (items).size();
    }

    @Override
    public boolean hasHeader(int groupPosition) {
        ParticipantGroup pg = groups.get(groupPosition);
        // A group with no items gets no header, and with getChildCount at 0 an empty section takes
        // no rows at all.
        return pg.getItems().size() > 0;
    }

    @Override
    public boolean hasFooter(int groupPosition) {
        return false;
    }

    @Override
    public void bindChildView(ParticipantViewHolder holder, int groupPosition, int childPosition) {
        ParticipantGroup pg = groups.get(groupPosition);
        final RosterParticipant user = pg.getItems().get(childPosition);
        // Three branches follow on this type: 6 gives dimmed rows with a status subtitle, 4 gives
        // rows with remove and admit buttons, and any other type gives a role subtitle plus an
        // audio indicator.
        int viewType = getChildViewType(groupPosition, childPosition);
        if (user != null) {
            final MXRosterAvatarView avatarView = (MXRosterAvatarView) holder.findView(R.id.iv_avatar);
            // Rows whose layout lacks the avatar view are left unbound.
            if (avatarView == null) {
                return;
            }

            // An empty user id marks the participant as a guest for the naming and subtitle logic
            // below.
            boolean isGuest = TextUtils.isEmpty(user.getUserId());

            TextView name = (TextView) holder.findView(R.id.tv_title);

            TextView subtitle = (TextView) holder.findView(R.id.tv_subtitle);

            if (user.isTeam()) {
                String team_name = user.getName();

                name.setText(TextUtils.isEmpty(team_name) ? AppContext.getString(R.string.Unknown) : team_name);
                avatarView.setAvatarPictureResource(R.drawable.mx_team_avatar);

                subtitle.setVisibility(View.GONE);
            } else {
                subtitle.setVisibility(View.VISIBLE);
                String avatarText = null;
                // Participants without a user id get an initials avatar URI, or null when there is
                // none, while the others get secondary avatar text.
                if (TextUtils.isEmpty(user.getUserId())) {
                    // Get avatar uri or null
                    Uri uri = UserAvatarUtil.getInitialsUri(user);
                    avatarText = uri != null ? uri.toString() : null;
                } else {
                    avatarText = UserAvatarUtil.getSecondaryAvatarText(user);
                }
                avatarView.setAvatarPicture(avatarText, ContactInfo.composeName(user));

                String name_str = user.getName();

                ImageView externalUserIndicator = (ImageView) holder.findView(R.id.external_indicator);
                if (externalUserIndicator != null) {
                    // The external badge shows only when the config flag is on, the profile is
                    // locked and the participant's org id differs from the current profile's.
                    if (ConfigManager.getInstance().isEnabled(R.bool.enable_external_indicator) &&
                            ProfileInteractorImpl.getInstance().isLocked() && !user.getOrgId().equals(ProfileInteractorImpl.getInstance().getOrgId())) {
                        externalUserIndicator.setVisibility(View.VISIBLE);
                    } else {
                        externalUserIndicator.setVisibility(View.GONE);
                    }
                }

                if (TextUtils.isEmpty(name_str)) {
                    name.setText(R.string.Unknown);
                } else {
                    // The local user's name goes through the x_Me format string.
                    if (user.isMyself()) {
                        name.setText(AppContext.formatString(R.string.x_Me, name_str));
                    } else {
                        name.setText(name_str);
                    }
                }
            }

            // Type 6 rows are drawn at half opacity; guests are renamed to the Guest string, a
            // status code of 20 shows Declined and any other code shows the display label, and
            // both approve and deny views are hidden.
            if (viewType == 6) {
                avatarView.setAlpha(0.5f);
                name.setAlpha(0.5f);
                subtitle.setAlpha(0.5f);

                if (isGuest) {
                    name.setText(AppContext.getString(R.string.Guest));
                }

                if (user.getStatusCode() == 20) {
                    subtitle.setText(R.string.Declined);
                } else {
                    subtitle.setText(SessionUtils.getDisplayLabel(user));
                }

                View accept_btn = holder.findView(R.id.iv_participant_deny);
                accept_btn.setVisibility(View.GONE);
                View deny_btn = holder.findView(R.id.iv_participant_participant_approve);
                deny_btn.setVisibility(View.GONE);
            } else if (viewType == 4) {
                // The local user is never labelled as a guest, even with an empty user id.
                isGuest &= !user.isMyself();
                if (isGuest) {
                    if (!TextUtils.isEmpty(user.getEmail())) {
                        subtitle.setText(String.format("%s, %s", AppContext.getString(R.string.Guest), user.getEmail()));
                    } else {
                        subtitle.setText(R.string.Guest);
                    }
                } else {
                    subtitle.setText(SessionUtils.getDisplayLabel(user));
                }

                MaterialButton btn = (MaterialButton) holder.findView(R.id.btn_remove);
                MaterialButton admitBtn = (MaterialButton) holder.findView(R.id.btn_admit);
                // Listeners are set on every bind, replacing those from a recycled row, so clicks
                // target the participant now bound.
                btn.setOnClickListener((view) -> {
                    onRemoveClicked(user, view);
                });
                admitBtn.setOnClickListener((view) -> {
                    onAdmitClicked(user, view);
                });
                View shortDivider = holder.findView(R.id.divider_short);
                View longDivider = holder.findView(R.id.divider_long);
                // Only the last row of the group gets the long divider; every other row gets the
                // short one.
                if (childPosition == getChildCount(groupPosition) - 1) {
                    longDivider.setVisibility(View.VISIBLE);
                    shortDivider.setVisibility(View.GONE);
                } else {
                    longDivider.setVisibility(View.GONE);
                    shortDivider.setVisibility(View.VISIBLE);
                }
            } else {
                isGuest &= !user.isMyself();
                // The subtitle joins roles with commas, prefixed by Guest for guests, so a guest
                // who is host and presenter reads "Guest, Host, Presenter"; guests with no role
                // show Guest plus their email when one is set.
                if (user.isHost()) {
                    subtitle.setVisibility(View.VISIBLE);
                    if (!user.isPresenter()) {
                        if (isGuest) {
                            subtitle.setText(String.format("%s, %s", AppContext.getString(R.string.Guest), AppContext.getString(R.string.Host)));
                        } else {
                            subtitle.setText(String.format("%s", AppContext.getString(R.string.Host)));
                        } // end if
                    } else {
                        if (isGuest) {
                            subtitle.setText(String.format("%s, %s, %s", AppContext.getString(R.string.Guest), AppContext.getString(R.string.Host), AppContext.getString(R.string.Presenter)));
                        } else {
                            subtitle.setText(String.format("%s, %s", AppContext.getString(R.string.Host), AppContext.getString(R.string.Presenter)));
                        }
                    }
                } else if (user.isPresenter()) {
                    subtitle.setVisibility(View.VISIBLE);
                    if (isGuest) {
                        subtitle.setText(String.format("%s, %s", AppContext.getString(R.string.Guest), AppContext.getString(R.string.Presenter)));
                    } else {
                        subtitle.setText(String.format("%s", AppContext.getString(R.string.Presenter)));
                    }
                } else if (isGuest) {
                    if (!TextUtils.isEmpty(user.getEmail())) {
                        subtitle.setText(String.format("%s, %s", AppContext.getString(R.string.Guest), user.getEmail()));
                    } else {
                        subtitle.setText(R.string.Guest);
                    }
                } else {
                    subtitle.setText(SessionUtils.getDisplayLabel(user));
                }

                holder.findView(R.id.iv_indicator).setVisibility(View.VISIBLE);
                // Tags the indicator with the bound participant under its own id so the delayed
                // reset below can tell whether the view has since been rebound to someone else.
                holder.findView(R.id.iv_indicator).setTag(R.id.iv_indicator, user);
                if (!user.isTelephonyJoined() && !user.isVoipJoined()) {
                }

                // -1 means no audio icon applies; INVISIBLE rather than GONE keeps the row's
                // layout space.
                if (getStatusIcon(user, false) == -1) {
                    ((ImageView)holder.findView(R.id.iv_indicator)).setVisibility(View.INVISIBLE);
                } else {
                    ImageView audioInd = ((ImageView)holder.findView(R.id.iv_indicator));
                    audioInd.setVisibility(View.VISIBLE);
                    audioInd.setImageResource(getStatusIcon(user, false));

                    Drawable drawable = audioInd.getDrawable();
                    if (!user.isActive()) {
                        // Multiplying by black zeroes the colour channels and adding the theme's
                        // colorOnSurfaceVariant then paints the whole icon in that one colour,
                        // marking inactive users.
                        drawable.setColorFilter(new LightingColorFilter(0xFF000000, MaterialColors.getColor(audioInd, R.attr.colorOnSurfaceVariant)));
                    }

                    // Start and stop apply only when the loaded icon is an AnimationDrawable;
                    // other icons are left as set.
                    if (drawable instanceof AnimationDrawable) {
                        if (user.isSpeaking()) {
                            ((AnimationDrawable) drawable).start();
                            // Reset to the static unmuted icon if the user is still marked as speaking
                            final ImageView audioIndFinal = audioInd;

                            // Runs 1010 ms later: if the participant is still flagged as speaking
                            // and still bound to this view, clears the flag and swaps in the
                            // static unmuted icon with the muted
                            // tint. Every add, remove or update cancels this through
                            // removeCallbacksAndMessages, so the reset only fires if the list
                            // stays unchanged that long.
                            this.handler.postDelayed(new java.lang.Runnable() {
                                public void run() {
                                    if (user.isSpeaking() && audioIndFinal.getTag(R.id.iv_indicator) == user) {
                                        user.setSpeaking(false);
                                        audioIndFinal.setImageResource(getUnmutedIcon(user));
                                        audioIndFinal.getDrawable().setColorFilter(new LightingColorFilter(0xFF000000, MaterialColors.getColor(audioIndFinal, R.attr.colorOnSurfaceVariant)));
                                    }
                                }
                            }, 1010L);
                        } else {
                            ((AnimationDrawable) drawable).stop();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void bindHeaderView(ParticipantViewHolder holder, int groupPosition) {
        final ParticipantGroup group = groups.get(groupPosition);
        // Type 1 headers get the title and an Admit All button shown only when the group holds
        // more than one item, so two waiting users show it and one does not; other headers only
        // set the title, and only if their layout has tv_header.
        if (getHeaderViewType(groupPosition) == 1) {
            TextView tv_header = (TextView) holder.findView(R.id.tv_header);
            tv_header.setText(group.getTitle());
            Button btn = (Button) holder.findView(R.id.btn_action);
            btn.setText(R.string.Admit_All);
            btn.setVisibility(group.getItems().size() > 1 ? View.VISIBLE : View.GONE);
            btn.setOnClickListener((view) -> {
                onAdmitAllClicked(group, view);
            });
        } else if (holder.findView(R.id.tv_header) != null) {
            holder.setTextOf(R.id.tv_header, group.getTitle());
        }
    }

    @Override
    public void bindFooterView(ParticipantViewHolder holder, int groupPosition) {
    }

    /**
     * Duplicates are not checked, so adding the same participant twice lists it twice; queued
     * resets are cancelled because refresh rebinds the rows.
     */
    public void addParticipant(RosterParticipant participant) {
        synchronized (lock) {
            participants.add(participant);
            rebuildGroups(participants);
            handler.removeCallbacksAndMessages(null);
            refresh();
        }
    }

    /**
     * The given list's elements are appended to the held list; the caller's list itself is not
     * kept.
     */
    public void addParticipants(List<RosterParticipant> participants) {
        synchronized (lock) {
            this.participants.addAll(participants);
            rebuildGroups(this.participants);
            handler.removeCallbacksAndMessages(null);
            refresh();
        }
    }

    /**
     * Icon used when a speaking animation is reset: VoIP takes precedence over telephony, and -1
     * means neither is joined.
     */
    protected int getUnmutedIcon(RosterParticipant user) {
        if (user.isVoipJoined()) {
            return R.drawable.mic_unmute;
        } else {
            return user.isTelephonyJoined() ? R.drawable.call_telephony_unmute : -1;
        }
    }

    /**
     * Linear scan by roster id that skips null entries and returns null when nothing matches; it
     * does not take the lock.
     */
    public RosterParticipant findParticipantById(String participantId) {
        int count = participants.size();
        for (int i = 0; i < count; i++) {
            RosterParticipant p = participants.get(i);
            if (p != null && TextUtils.equals(participantId, p.getRosterId())) {
                return p;
            }
        }
        return null;
    }

    /**
     * Returns the participant at an absolute adapter position only when getSectionType reports 2
     * for it; any other section type gives null.
     */
    public RosterParticipant getChildAt(int pos) {
        if (getSectionType(pos) == 2) {
            int groupPosition = getGroupForPosition(pos);
            int child = getChildIndexInGroup(groupPosition, pos);
            ParticipantGroup group = groups.get(groupPosition);
            return group.getItems().get(child);
        }
        return null;
    }

    /**
     * VoIP is checked before telephony; a VoIP user whose audio status is neither Mute nor Unmute
     * falls through to -1 and shows no icon, and the speaking icons need both isSpeaking and
     * isActive.
     */
    protected int getStatusIcon(RosterParticipant user, boolean speaking) {
        if (user.isVoipJoined()) {
            if (user.getAudioStatus() == MeetingParticipant.VideoState.Mute) {
                return R.drawable.mic_mute;
            } else if (user.getAudioStatus() == MeetingParticipant.VideoState.Unmute) {
                return user.isSpeaking() && user.isActive() ? R.drawable.active_speaker : R.drawable.mic_unmute;
            }
        } else if (user.isTelephonyJoined()) {
            return user.isTelephonyMuted() ? R.drawable.call_telephony_mute : (user.isSpeaking() && user.isActive() ? R.drawable.active_call_telephony : R.drawable.call_telephony_unmute);
        }
        return -1;
    }

    /**
     * Keeps the passed list as participants and sorts it in place, so a caller's list becomes the
     * adapter's backing list; with null or empty input no groups are added and getGroupCount
     * returns 0.
     */
    public void rebuildGroups(List<RosterParticipant> participants) {
        this.participants = participants;
        sortParticipants(participantComparator);
        groups.clear();
        List<RosterParticipant> admittedList = new ArrayList<>();
        List<RosterParticipant> allowedList = new ArrayList<>();
        List<RosterParticipant> invitedList = new ArrayList<>();
        if (this.participants != null && this.participants.size() > 0) {
            for (RosterParticipant rosterParticipant : this.participants) {
                // When the local user is host, pending approval wins and goes to the waiting room;
                // otherwise states other than WAIT_FOR_RESPONSE, NO_RESPONSE and LEFT go to Joined
                // only if JOINED with approval none and are otherwise left out, so for a viewer
                // who is not host a pending participant in JOINED state lands in no group.
                if (LiveMeetManager.getInstance().isHost() && rosterParticipant.getApprovalStatus() == ApprovalStatus.pending) {
                    allowedList.add(rosterParticipant);
                } else if (rosterParticipant.getInviteState() != RosterParticipant.InviteState.WAIT_FOR_RESPONSE && rosterParticipant.getInviteState() != RosterParticipant.InviteState.NO_RESPONSE && rosterParticipant.getInviteState() != RosterParticipant.InviteState.LEFT) {
                    if (rosterParticipant.getInviteState() == RosterParticipant.InviteState.JOINED && rosterParticipant.getApprovalStatus() == ApprovalStatus.none) {
                        admittedList.add(rosterParticipant);
                    }
                } else {
                    invitedList.add(rosterParticipant);
                }
            }
            // The three groups are always added in this order, even with empty lists; hasHeader
            // and getChildCount then keep empty ones from showing.
            groups.add(new ParticipantGroup(1, AppContext.getString(R.string.Waiting_Room), allowedList));
            groups.add(new ParticipantGroup(2, AppContext.getString(R.string.Joined), admittedList));
            groups.add(new ParticipantGroup(3, AppContext.getString(R.string.Invited), invitedList));
        }
    }

    /**
     * Every entry whose participant id matches is removed, so duplicates all go.
     */
    public void removeParticipant(RosterParticipant participant) {
        synchronized (lock) {
            for (Iterator<RosterParticipant> iterator = participants.iterator(); iterator.hasNext();) {
                RosterParticipant rp = iterator.next();
                if (rp.getParticipantId().equals(participant.getParticipantId())) {
                    iterator.remove();
                }
            }
            rebuildGroups(participants);
            handler.removeCallbacksAndMessages(null);
            refresh();
        }
    }

    /**
     * Matches on getId rather than participant id, and scans the held list once per given
     * participant.
     */
    public void removeParticipants(List<RosterParticipant> participants) {
        synchronized (lock) {
            for (RosterParticipant participant : participants) {
                for (Iterator<RosterParticipant> iterator = this.participants.iterator(); iterator.hasNext();) {
                    RosterParticipant rp = iterator.next();
                    if (rp.getId().equals(participant.getId())) {
                        iterator.remove();
                    }
                }
            }
            rebuildGroups(this.participants);
            handler.removeCallbacksAndMessages(null);
            refresh();
        }
    }

    /**
     * A null list leaves everything as it was, with no rebuild or refresh; otherwise each held
     * participant is marked admitted exactly when its id appears in the given list.
     */
    public void setAdmittedParticipants(List<RosterParticipant> admittedParticipants) {
        synchronized (lock) {
            if (admittedParticipants != null) {
                this.admittedParticipants = admittedParticipants;
                for (RosterParticipant participant : participants) {
                    boolean isAdmitted = false;
                    for (RosterParticipant admitParticipant : this.admittedParticipants) {
                        if (participant.getId().equals(admitParticipant.getId())) {
                            isAdmitted = true;
                        }
                    }
                    participant.setAdmitted(isAdmitted);
                    participant.setSpeaking(isAdmitted);
                }
                rebuildGroups(participants);
                handler.removeCallbacksAndMessages(null);
                refresh();
            }
        }
    }

    /**
     * Sorts in place under the lock and skips a null list.
     */
    public void sortParticipants(Comparator comparator) {
        synchronized (lock) {
            if (participants != null) {
                Collections.sort(participants, comparator);
            }
        }
    }

    /**
     * Regroups the current list without changing membership, for when participant fields changed.
     */
    public void update() {
        synchronized (lock) {
            rebuildGroups(participants);
            handler.removeCallbacksAndMessages(null);
            refresh();
        }
    }

    /**
     * Not synchronized; a null listener turns the row and header clicks into no-ops.
     */
    public void setListener(ParticipantActionListener listener) {
        this.listener = listener;
    }
}
