/*
 * Calls the participant presenter makes to update the screen: list contents, audio quality, single
 * roster changes, the mute-all state, messages by string resource id, and invite confirmation.
 */
package com.belrazo.binder.ui.meet.participant;

import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.NetworkQualityMonitor;

import app.binder.model.RosterParticipant;

import java.util.List;

public interface ParticipantView2 extends BaseView {

    /**
     * Receives the same list object that updateAudioStates changed in place, with layout indexes
     * set.
     */
    void setListItems(List<MeetingParticipant> list);

    void showAudioStatus(List<NetworkQualityMonitor.NetworkQualityReport> list);

    void onRosterAdded(RosterParticipant roster);

    void onRosterUpdated(RosterParticipant roster);

    void onRosterRemoved(RosterParticipant roster);

    void refreshRoster();

    void setMuteAllEnabled(boolean enabled);

    void showMessage(int resId);

    void showErrorMessage(int resId);

    void onInviteSent();

    void showParticipants(List<MeetingParticipant> participants);

}
