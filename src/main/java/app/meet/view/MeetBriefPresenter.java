/*
 * Keeps a MeetBriefView in step with the live meet held by LiveMeetManager. attachView() stores
 * the view and fills it at once through updateBriefView(). @Subscribe handlers then refresh single
 * parts, such as the self view, recording state and chat badge, or run the full update for some
 * QuadEvent types. setData() posts this presenter as a sticky object through StickyEventManager
 * and cleanup() removes it, so the two calls pair up.
 */
package app.meet.view;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.StickyEventManager;
import com.belrazo.meetsdk.MeetingSdk;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.binder.model.RosterParticipant;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

import galdaza.MeetStateHolder;

public class MeetBriefPresenter implements MeetSessionPresenter {
    private static final String TAG = "b";

    /**
     * Null before attachView() and after detachView(); updateBriefView() and every handler do
     * nothing while it is null.
     */
    private MeetBriefView view;

    /**
     * After both guards, the branch is chosen as follows. Screen sharing only shows a toast.
     * Exactly two participants look for a speaker. Any other count, or a null list, sets the title
     * and handles presenting. Example: three participants, a file being presented and a
     * non-presenting user disable sharing and show the shared page. The org id, chat badge, own
     * roster as active speaker and recording state are set after every branch.
     */
    private void updateBriefView() {
        if (!LiveMeetManager.getInstance().isMeetInProgress()) {
            Log.w(TAG, "updateBriefView(), <mSessionProvider> cannot be null!");
            return;
        }
        if (view == null) {
            Log.w(TAG, "updateBriefView(), <mView> cannot be null!");
            return;
        }
        RosterParticipant speaker = null;
        List<MeetingParticipant> participants = LiveMeetManager.getInstance().getParticipants();
        if (LiveMeetManager.getInstance().isScreenSharingStarted()) {
            view.showToast(R.string.screen_is_sharing);
        } else if (participants != null && participants.size() == 2) { //if is one on one meet
            // Takes the first RosterParticipant that is not the local user. If neither entry
            // qualifies, no speaker is found and the title is shown instead.
            for (MeetingParticipant participant : participants) {
                if (participant instanceof RosterParticipant && !((RosterParticipant) participant).isMyself()) {
                    speaker = (RosterParticipant) participant;
                    break;
                }
            }
            if (null != speaker) {
                view.showSpeakerView(speaker);
            } else {
                // With hideMeetID set, the title is null instead of the session key.
                String sessionKey = !MeetStateHolder.getSettingsHolder().getSettings().hideMeetID ?
                        LiveMeetManager.getInstance().getSessionKey() : null;
                view.setTitle(sessionKey);
            }
        } else {
            String sessionKey = !MeetStateHolder.getSettingsHolder().getSettings().hideMeetID ?
                    LiveMeetManager.getInstance().getSessionKey() : null;
            view.setTitle(sessionKey);
            if (LiveMeetManager.getInstance().isPresenter()) {
                if (LiveMeetManager.getInstance().isScreenSharingStarted()) {
                    if (view != null) {
                        view.showToast(R.string.screen_is_sharing);
                    }
                } else if (LiveMeetManager.getInstance().isFilePresenting()) {
                    if (view != null) {
                        view.showToast(R.string.page_is_sharing);
                    }
                }
            } else {
                if (LiveMeetManager.getInstance().isScreenSharingStarted() || LiveMeetManager.getInstance().isFilePresenting()) {
                    // This branch runs only when isPresenter() was just false, so it normally
                    // disables sharing.
                    view.setShareEnabled(LiveMeetManager.getInstance().isPresenter());
                    PageEntity page = LiveMeetManager.getInstance().getSharingPage();
                    view.showShareSource(page);
                }
            }
        }
        //org id
        Binder2 binder2 = LiveMeetManager.getInstance().getBinderObject();
        if (binder2 != null && binder2.getOwner() != null) {
            view.setOrgId(binder2.getOwner().getOrgId());
        }

        view.setChatBadge(LiveMeetManager.getInstance().getChatMessageCount());

        //active speaker
        view.showActiveSpeaker(LiveMeetManager.getInstance().getMyRoster());
        view.setRecordingState(LiveMeetManager.getInstance().getRecordingStatus());
    }

    /**
     * No thread mode is given, so EventBus delivers on the posting thread.
     */
    @Subscribe
    public void onProcessMeetSelfEvent(StickyEventManager.ValueEvent event) {
        if (event.getType() == 257) {
            if (view != null) {
                view.resetSelfView();
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(StickyEventManager.FlagEvent event) {
        if (event.getType() == 1281) {
            if (view != null) {
                view.setRecordingState((MeetingSdk.SessionState) event.getData());
            }
        }
    }

    @Override
    public void attachView(MeetBriefView view) {
        this.view = view;
        updateBriefView();
    }

    @Subscribe
    public void onSubscribeEvent(StickyEventManager.DataEvent event) {
        if (event.getType() == 2058) {
            if (view != null) {
                view.setChatBadge(LiveMeetManager.getInstance().getChatMessageCount());
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(StickyEventManager.QuadEvent event) {
        // Types 514 and 517 to 520 rebuild the whole view; other types, including 515 and 516, are
        // ignored.
        switch (event.getType()) {
            case 514:
            case 517:
            case 518:
            case 519:
            case 520: {
                updateBriefView();
                break;
            }

        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void setData(Void model) {
        // Posts this presenter itself as a sticky object; cleanup() removes the same object.
        StickyEventManager.postSticky(this);
    }

    @Override
    public void cleanup() {
        StickyEventManager.removeSticky(this);
    }
}
