package com.belrazo.binder.ui.meet.participant;

import com.belrazo.binder.ui.base.Presenter;
import com.belrazo.meetsdk.MeetingParticipant;

import app.binder.model.BoardUser;
import app.binder.model.RosterParticipant;
import app.callback.Callback;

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
}
