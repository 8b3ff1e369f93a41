package app.meet.view;

import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.meetsdk.MeetingSdk;

import app.binder.model.RosterParticipant;

/**
 * All calls come from MeetBriefPresenter. setTitle may receive null when session key display is
 * off.
 */
public interface MeetBriefView extends BaseView {
    /**
     * Set the button state
     * @param enabled
     */
    void setShareEnabled(boolean enabled);

    /**
     * Display the active speaker
     * @param participant
     */
    void showActiveSpeaker(RosterParticipant participant);

    /**
     * Display the content being shared
     * @param page
     */
    void showShareSource(PageEntity page);

    /**
     * Set the title(session key) for the meet
     * @param title
     */
    void setTitle(String title);

    /**
     * Hint for the user with the resId
     * @param resId
     */
    void showToast(int resId);

    /**
     * Show the other participant of a one on one meet
     * @param rosterParticipant
     */
    void showSpeakerView(RosterParticipant rosterParticipant);

    /**
     * Show the chat message badge
     * @param count
     */
    void setChatBadge(int count);

    /**
     * Set organization id
     * @param id
     */
    void setOrgId(String id);

    /**
     * Indicate state of recording
     * @param sessionState
     */
    void setRecordingState(MeetingSdk.SessionState sessionState);

    /**
     * Called with no data when a self-related value event arrives.
     */
    void resetSelfView();


}
