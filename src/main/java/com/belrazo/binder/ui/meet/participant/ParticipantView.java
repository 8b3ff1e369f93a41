/*
 * Declares the presenter operations for the meet participant screens, bound to ParticipantView2
 * with no initialization data. The abstract request methods carry the actual work, and the default
 * methods only forward to them under the names the screens call, some through a second alias.
 * isAllMuted and isInviteRestricted read state directly from the LiveMeetManager singleton rather
 * than from the implementing presenter.
 */
package com.belrazo.binder.ui.meet.participant;

import com.belrazo.binder.ui.base.Presenter;
import com.belrazo.meetsdk.MeetingParticipant;

import app.binder.model.BoardUser;
import app.binder.model.RosterParticipant;
import app.callback.Callback;

import com.belrazo.binder.ui.meet.LiveMeetManager;

import java.util.List;

public interface ParticipantView extends Presenter<ParticipantView2, Void> {
    public void updateAudioStates(List<MeetingParticipant> participants, Callback<List<MeetingParticipant>> callback);

    List<BoardUser> getParticipantItems();

    void requestMakePresenter(RosterParticipant participant);

    void requestUnmute(RosterParticipant participant);

    void requestMute(RosterParticipant participant);

    void requestInviteAgain(RosterParticipant participant);

    void requestMakeHost(RosterParticipant participant);

    void requestRemoveUser(RosterParticipant participant);

    void onRosterUpdated();

    void requestUnmuteMyself();

    void requestMuteMyself();

    void requestLeaveVoip();

    boolean isSessionReady();

    /** Runs before attachView (the screens call it with null). */
    void initialize(Void data);

    void muteAll();

    // The participant screens call the actions under these names; the presenter implements them
    // under the names above.

    default void unmuteMyself() {
        requestUnmuteMyself();
    }

    default void muteMyself() {
        requestMuteMyself();
    }

    default void leaveVoip() {
        requestLeaveVoip();
    }

    default void mute(RosterParticipant participant) {
        requestMute(participant);
    }

    default void muteParticipant(RosterParticipant participant) {
        // Forwards through mute, so overriding mute also changes muteParticipant;
        // unmuteParticipant and removeParticipant depend on unmute and removeUser the same way.
        mute(participant);
    }

    default void unmute(RosterParticipant participant) {
        requestUnmute(participant);
    }

    default void unmuteParticipant(RosterParticipant participant) {
        unmute(participant);
    }

    default void makeHost(RosterParticipant participant) {
        requestMakeHost(participant);
    }

    default void makePresenter(RosterParticipant participant) {
        requestMakePresenter(participant);
    }

    default void removeUser(RosterParticipant participant) {
        requestRemoveUser(participant);
    }

    default void removeParticipant(RosterParticipant participant) {
        removeUser(participant);
    }

    default void inviteAgain(RosterParticipant participant) {
        requestInviteAgain(participant);
    }

    default void loadParticipants(List<MeetingParticipant> participants, Callback<List<MeetingParticipant>> callback) {
        // Only forwards to updateAudioStates, with the same callback.
        updateAudioStates(participants, callback);
    }

    /** The teams invited to the meet. */
    default List<BoardUser> getInvitedTeams() {
        // Returns the same list as getParticipantItems, with no filtering to teams;
        // getWaitingUsers does likewise.
        return getParticipantItems();
    }

    default List<BoardUser> getWaitingUsers() {
        return getParticipantItems();
    }

    /** Whether everyone but me is muted. */
    default boolean isAllMuted() {
        // Participants that are not RosterParticipant never count as the local user, and only
        // AudioState.Unmute counts as unmuted, so an empty list or any other audio state yields
        // true.
        for (MeetingParticipant p : LiveMeetManager.getInstance().getParticipants()) {
            boolean me = p instanceof RosterParticipant && ((RosterParticipant) p).isMyself();
            if (!me && p.getAudioState() == MeetingParticipant.AudioState.Unmute) {
                return false;
            }
        }
        return true;
    }

    /** Invites are closed while the meet is locked. */
    default boolean isInviteRestricted() {
        return LiveMeetManager.getInstance().isMeetLocked();
    }
}
