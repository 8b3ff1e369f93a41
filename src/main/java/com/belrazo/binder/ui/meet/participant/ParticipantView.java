package com.belrazo.binder.ui.meet.participant;

import com.belrazo.binder.ui.base.Presenter;
import com.belrazo.meetsdk.MeetingParticipant;

import app.binder.model.BoardUser;
import app.binder.model.RosterParticipant;
import app.callback.Callback;

import com.belrazo.binder.ui.meet.LiveMeetManager;

import java.util.List;

public interface ParticipantView extends Presenter<ParticipantView2, Void> {
    /**
     * Audio states are handed back through the callback instead of being returned.
     */
    public void updateAudioStates(List<MeetingParticipant> participants, Callback<List<MeetingParticipant>> callback);

    List<BoardUser> getParticipantItems();

    void onParticipantAdmitted(RosterParticipant participant);

    void onParticipantDenied(RosterParticipant participant);

    void onParticipantLeft(RosterParticipant participant);

    void onParticipantUpdated(RosterParticipant participant);

    void onParticipantMuted(RosterParticipant participant);

    void onParticipantJoined(RosterParticipant participant);

    /**
     * Roster-wide change, as opposed to the single-participant callbacks above.
     */
    void onRosterUpdated();

    void refreshList();

    void dismissDialog();

    void showWaitingRoom();

    boolean isLoading();

    /** Runs before attachView (the screens call it with null). */
    void initialize(Void data);

    void muteAll();

    // The participant screens call the actions under these names; the presenter implements them
    // under the names above.

    default void unmuteMyself() {
        refreshList();
    }

    default void muteMyself() {
        dismissDialog();
    }

    default void leaveVoip() {
        showWaitingRoom();
    }

    default void mute(RosterParticipant participant) {
        onParticipantLeft(participant);
    }

    default void muteParticipant(RosterParticipant participant) {
        mute(participant);
    }

    default void unmute(RosterParticipant participant) {
        onParticipantDenied(participant);
    }

    default void unmuteParticipant(RosterParticipant participant) {
        unmute(participant);
    }

    default void makeHost(RosterParticipant participant) {
        onParticipantMuted(participant);
    }

    default void makePresenter(RosterParticipant participant) {
        onParticipantAdmitted(participant);
    }

    default void removeUser(RosterParticipant participant) {
        onParticipantJoined(participant);
    }

    default void removeParticipant(RosterParticipant participant) {
        removeUser(participant);
    }

    default void inviteAgain(RosterParticipant participant) {
        onParticipantUpdated(participant);
    }

    default void loadParticipants(List<MeetingParticipant> participants, Callback<List<MeetingParticipant>> callback) {
        updateAudioStates(participants, callback);
    }

    /** The teams invited to the meet. */
    default List<BoardUser> getInvitedTeams() {
        return getParticipantItems();
    }

    default List<BoardUser> getWaitingUsers() {
        return getParticipantItems();
    }

    /** Whether everyone but me is muted. */
    default boolean isAllMuted() {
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
