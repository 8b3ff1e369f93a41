/*
 * Drives a meeting participant screen from two sources: the live meeting manager and a repository
 * created in initialize. initialize must run before attachView, because attachView calls the
 * repository without a null check. attachView registers listeners, starts a binder info fetch and
 * refreshes the list at once. refreshParticipants records host and myself, then updateAudioStates
 * tags each participant with a layout index from fetched permissions before the list reaches the
 * view. Mute, unmute, invite and event-bus handlers forward results to the view, and each view
 * call is guarded because replies can arrive after detachView.
 */
package com.belrazo.binder.ui.meet.participant;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.StickyEventManager;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.NetworkQualityMonitor;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.binder.client.SyncState;
import app.binder.model.BoardUser;
import app.binder.model.RosterParticipant;
import app.binder.model.TeamGroup;

import app.callback.BinderApi2;
import app.callback.BinderRepository;
import app.callback.Callback;
import app.callback.SessionManager2;

import org.greenrobot.eventbus.Subscribe;

import util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MeetParticipantPresenter
        implements ParticipantView, BinderApi2.EntityListener {

    /**
     * Single tag shared by every log call in this class.
     */
    private static final String TAG = "u";
    /**
     * Null before attachView and after detachView; every callback checks it, so results that
     * arrive while detached are dropped rather than shown.
     */
    private ParticipantView2 view;
    /**
     * Set only by refreshParticipants. It stays null until a participant reports isMyself(), and
     * requestUnmuteMyself and requestMuteMyself put it into the peer list as it stands.
     */
    private RosterParticipant myself = null;
    /**
     * Set by refreshParticipants to the last participant in the list whose isHost() is true; stays
     * at its old value if none is.
     */
    private RosterParticipant host = null;
    /**
     * Created in initialize and set to null in cleanup; updateAudioStates skips all work while it
     * is null, so after cleanup a refresh never reaches the view.
     */
    private BinderRepository rsvpController;
    /**
     * Filled by loadTeams and changed in place by onEntitiesAdded and onEntitiesRemoved;
     * getParticipantItems hands out this exact list object.
     */
    private List<BoardUser> teams = new ArrayList<>();
    /**
     * Copied once from the session's host-video flag in initialize; it decides whether teams are
     * loaded and whether this presenter gets entity add and remove callbacks.
     */
    private boolean rsvpEnabled = false;

    /**
     * Hands this presenter to StickyEventManager, undone by removeSticky in cleanup, then reads
     * the flag and builds the repository that attachView needs.
     */
    @Override
    public void initialize(Void p) {
        StickyEventManager.postSticky(this);
        rsvpEnabled = SessionManager2.getInstance().getBinderInfo().isHostVideoOn();
        rsvpController = new BinderRepository();
    }

    /**
     * Only drops the view reference; the repository listeners stay registered, so later callbacks
     * still run but change no UI.
     */
    @Override
    public void detachView() {
        view = null;
    }

    /**
     * Stores the view first so that the immediate refreshParticipants at the end can push a list
     * to it without waiting for any sync event.
     */
    @Override
    public void attachView(ParticipantView2 view) {
        this.view = view;
        rsvpController.addEventListener(new BinderApi2.BinderEventListenerAdapter() {
            @Override
            public void onDisconnected() {
            }

            @Override
            public void onBinderLoadSuccess(boolean online) {
                // Team reload on each successful binder load, only when the host-video flag was on
                // at initialize.
                if (rsvpEnabled) {
                    loadTeams();
                }
            }

            @Override
            public void onSyncStarted() {
                Log.d(TAG, "onBinderRSVPUpdated");
                // A sync start is treated as a cue to rebuild the whole participant list.
                refreshParticipants();
            }

            @Override
            public void onEntitiesAddedEvent(List<BoardUser> entities) {

            }

            @Override
            public void onEntitiesRemovedEvent(List<BoardUser> entities) {

            }

            @Override
            public void onEntitiesUpdatedEvent(List<BoardUser> entities) {

            }
        });
        if (rsvpEnabled) {
            rsvpController.setEntityListener(this);
        }
        // With no meeting binder the info fetch is skipped, but the participant refresh below
        // still runs.
        EntityBase meetBinder = LiveMeetManager.getInstance().getBinderObject();
        if (meetBinder != null) {
            // Both callbacks are empty; the outcome surfaces through the listener events
            // registered above.
            rsvpController.fetchBinderInfo(meetBinder.getObjectId(), new Callback<SyncState>() {
                @Override
                public void onCompleted(SyncState syncState) {
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });
        } else {
            Log.e(TAG, "onViewCreate binder object is null");
        }
        refreshParticipants();
    }

    /** The roster changed as a whole: the view shows it again. */
    @Override
    public void onRosterUpdated() {
        if (view != null) {
            view.refreshRoster();
        }
    }

    @Override
    public boolean isSessionReady() {
        return LiveMeetManager.getInstance().isSessionReady();
    }

    /**
     * Unmutes myself. With an audio provider the provider handles it; otherwise unmutePeers gets
     * a one-item list. Only that second path shows an error message.
     */
    @Override
    public void requestUnmuteMyself() {
        if (view != null) {
            view.showProgress();
        }
        // Provider path: progress is cleared on either outcome, but a failure shows no message.
        if (LiveMeetManager.getInstance().getAudioProvider() != null) {
            Log.i(TAG, "unmuteMyself: send unmute request to mms.");
            LiveMeetManager.getInstance().getAudioProvider().unmute(new com.belrazo.meetsdk.Callback<Void>() {

                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onFailed(com.belrazo.meetsdk.MeetError meetError) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        } else {
            Log.i(TAG, "unmuteMyself: send unmute request to biz.");
            if (view != null) {
                view.showProgress();
            }
            List<MeetingParticipant> participants = new ArrayList<>();
            participants.add(myself);
            LiveMeetManager.getInstance().unmutePeers(participants, new com.belrazo.meetsdk.Callback<Void>() {

                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onFailed(com.belrazo.meetsdk.MeetError meetError) {
                    if (view != null) {
                        view.hideProgress();
                        view.showErrorMessage(R.string.Audio_connection_failed_Please_try_again);
                    }
                }
            });
        }

    }

    @Override
    public void requestLeaveVoip() {
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().leaveAudio(new com.belrazo.meetsdk.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(com.belrazo.meetsdk.MeetError meetError) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void cleanup() {
        StickyEventManager.removeSticky(this);
        if (rsvpController != null) {
            rsvpController.cleanup();
            rsvpController = null;
        }
    }

    @Override
    public void muteAll() {
        if (LiveMeetManager.getInstance().getMyRoster() == null) {
            return;
        }
        if (LiveMeetManager.getInstance().isMeetInProgress()) {
            LiveMeetManager.getInstance().muteAll(new com.belrazo.meetsdk.Callback<Void>() {
                @Override
                public void onCompleted(Void v) {
                    if (view != null) {
                        view.showMessage(R.string.Muted_Successfully);
                    }
                }

                @Override
                public void onFailed(com.belrazo.meetsdk.MeetError meetError) {
                    if (view != null) {
                        view.showErrorMessage(R.string.Failed_to_Mute);
                    }
                }
            });
        }
    }

    /**
     * Mutes the given participant. Myself goes through the audio provider when one exists; anyone
     * else, or myself without a provider, goes through mutePeers. An error message appears only
     * on the mutePeers path.
     */
    @Override
    public void requestMute(RosterParticipant participant) {
        if (view != null) {
            view.showProgress();
        }
        // Both conditions are needed: the provider handles only my own audio, so muting anyone
        // else always goes through mutePeers.
        if (participant.isMyself() && LiveMeetManager.getInstance().getAudioProvider() != null) {
            Log.i(TAG, "mute: sent mute request to mms.");
            LiveMeetManager.getInstance().getAudioProvider().mute(new com.belrazo.meetsdk.Callback<Void>() {

                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onFailed(com.belrazo.meetsdk.MeetError meetError) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        } else {
            Log.i(TAG, "mute: sent mute request to biz.");
            List<MeetingParticipant> participants = new ArrayList<>();
            participants.add(participant);
            LiveMeetManager.getInstance().mutePeers(participants, new com.belrazo.meetsdk.Callback<Void>() {

                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onFailed(com.belrazo.meetsdk.MeetError meetError) {
                    if (view != null) {
                        view.hideProgress();
                        view.showErrorMessage(R.string.Audio_connection_failed_Please_try_again);
                    }
                }
            });
        }
    }

    @Override
    public void requestMakeHost(RosterParticipant participant) {
        LiveMeetManager.getInstance().setHostTo(participant);
    }

    @Override
    public void requestUnmute(RosterParticipant participant) {
        List<MeetingParticipant> participants = new ArrayList<>();
        participants.add(participant);
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().unmutePeers(participants, new com.belrazo.meetsdk.Callback<Void>() {

            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(com.belrazo.meetsdk.MeetError meetError) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void requestMakePresenter(RosterParticipant participant) {
        LiveMeetManager.getInstance().setPresenterTo(participant);
    }

    @Override
    public void requestRemoveUser(RosterParticipant participant) {
        LiveMeetManager.getInstance().transferPresenter(participant, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "onRemoveParticipant sucess");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "invonRemoveParticipantite(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void requestInviteAgain(RosterParticipant participant) {
        if (participant == null) {
            Log.w(TAG, "reInvite(), <roster> cannot be null!");
            return;
        }
        String email = participant.getEmail();
        String id = participant.getParticipantId();
        String uid = participant.getUniqueId2();
        String cid = participant.getPhoneNumber();
        List<String> cids = new ArrayList<>();
        List<String> emails = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        List<String> uids = new ArrayList<>();
        List<String> tids = new ArrayList<>();
        if (!participant.isTeam()) {
            if (!StringUtils.isEmpty(email)) {
                emails.add(email);
            } else if (!StringUtils.isEmpty(cid)) {
                cids.add(cid);
            } else if (!StringUtils.isEmpty(uid)) {
                uids.add(uid);
            } else if (!StringUtils.isEmpty(id)) {
                ids.add(id);
            }
        } else {
            TeamGroup team = participant.getTeam();
            if (team != null) {
                String tid = team.getTeamId();
                if (!StringUtils.isEmpty(tid)) {
                    tids.add(tid);
                }
            }
        }

        // Zero when every identifier was empty, or when the participant is a team whose team or
        // team id is missing; then no request is sent.
        int count = emails.size() + ids.size() + tids.size() + uids.size() + cids.size();
        if (count <= 0) {
            Log.w(TAG, "reInvite(), invalid parameters!");
            return;
        }
        // The lists go in the order phone numbers, emails, participant ids, unique ids, team ids,
        // followed by two nulls.
        LiveMeetManager.getInstance().inviteToMeet(cids, emails, ids, uids, tids,
                null, null, new com.belrazo.meetsdk.Callback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        if (view != null) {
                            view.onInviteSent();
                        }
                    }

                    // A failed invite is only logged; the view gets no message and no progress was
                    // shown.
                    @Override
                    public void onFailed(com.belrazo.meetsdk.MeetError e) {
                        Log.e(TAG, "invite(), errorCode={}, message={}", e.getErrorCode(), e.getMessage());
                    }
                });
    }

    @Override
    public void requestMuteMyself() {
        if (LiveMeetManager.getInstance().getAudioProvider() != null) {
            Log.i(TAG, "muteMyself: send mute request to mms.");
            LiveMeetManager.getInstance().getAudioProvider().mute(null);
        } else {
            Log.i(TAG, "muteMyself: send mute request to biz.");
            if (view != null) {
                view.showProgress();
            }
            List<MeetingParticipant> participants = new ArrayList<>();
            participants.add(myself);
            LiveMeetManager.getInstance().mutePeers(participants, new com.belrazo.meetsdk.Callback<Void>() {

                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onFailed(com.belrazo.meetsdk.MeetError meetError) {
                    if (view != null) {
                        view.hideProgress();
                        view.showErrorMessage(R.string.Audio_connection_failed_Please_try_again);
                    }
                }
            });
        }
    }

    @Override
    public List<BoardUser> getParticipantItems() {
        return teams;
    }

    @Override
    public void updateAudioStates(final List<MeetingParticipant> participants,
                                  final Callback<List<MeetingParticipant>> callback) {
        // User ids in the same order as the participants, used as keys for the permission lookup.
        List<String> participantUniqueIds = new ArrayList<>();
        for (int i = 0; i < participants.size(); i++) {
            RosterParticipant participant =
                    (RosterParticipant) participants.get(i);
            participantUniqueIds.add(participant.getUserId());
        }
        if (rsvpController != null) {
            Binder2 binder = LiveMeetManager.getInstance().getBinderObject();
            if (binder == null) {
                if (callback != null) {
                    callback.onCompleted(participants);
                }
                return;
            }
            // Binder users are read before the async fetch, so the matching below uses this
            // snapshot.
            List<BoardUser> accoutibility = binder.getUsers(true);
            rsvpController.fetchPermissions(binder.getUserBoard(), participantUniqueIds, false,
                    new Callback<Map<String, Integer>>() {
                        @Override
                        public void onCompleted(Map<String, Integer> rsvps) {
                            Log.d(TAG, "retrieveMembersRSVPStatus: {}", rsvps);
                            for (int i = 0; i < participants.size(); i++) {
                                RosterParticipant participant =
                                        (RosterParticipant) participants.get(i);
                                String uniqueId = participant.getUserId();
                                Integer status = rsvps.get(uniqueId);
                                // Participants missing from the returned map keep their old layout
                                // index.
                                if (status != null) {
                                    participant.setLayoutIndex(status);
                                    // Worked case: status 0 with a binder user of the same id
                                    // whose getStatus2() is 0 ends at index 10; status 0 with
                                    // getStatus2() 2 stays 0; status 3 becomes 3.
                                    if (status == 0) {
                                        if (accoutibility != null) {
                                            for (BoardUser u : accoutibility) {
                                                if (TextUtils.equals(u.getUserId(), uniqueId)) {
                                                    int rsvpStatus = u.getStatus2();
                                                    if (rsvpStatus == 0) {
                                                        Log.d(TAG,
                                                                "retrieveMembersRSVPStatus: {} RSVP_ACCEPTED",
                                                                participant.getEmail());
                                                        participant.setLayoutIndex(10);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (callback != null) {
                                callback.onCompleted(participants);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "retrieveMembersRSVPStatus: errorCode = {} message = {}",
                                    errorCode, message);
                            // On error the participants go back unchanged, so the list is still
                            // shown.
                            if (callback != null) {
                                callback.onCompleted(participants);
                            }
                        }
                    });
        }
    }

    @Override
    public void onEntitiesRemoved(List<BoardUser> members) {
        teams.removeAll(members);
    }

    @Override
    public void onEntitiesAdded(List<BoardUser> members) {
        teams.addAll(members);
    }

    @Override
    public void onEntitiesUpdated(List<BoardUser> members) {
        // do nothing
    }

    /**
     * Scans the manager's list for host and myself, with the last match winning for each, then
     * sends the same list object, now annotated by updateAudioStates, to the view.
     */
    private void refreshParticipants() {
        final List<MeetingParticipant> participants = LiveMeetManager.getInstance().getParticipants();
        for (int i = 0; i < participants.size(); i++) {
            RosterParticipant iterator = (RosterParticipant) participants.get(i);
            if (iterator.isHost()) {
                host = iterator;
            }
            if (iterator.isMyself()) {
                myself = (RosterParticipant) participants.get(i);
            }
        }
        updateAudioStates(participants, new Callback<List<MeetingParticipant>>() {
            @Override
            public void onCompleted(List<MeetingParticipant> list) {
                if (view != null) {
                    view.setListItems(participants);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // do nothing
            }
        });
    }

    /**
     * Clears the current list at once, so the screen sees no teams until the fetch succeeds and
     * the field is replaced by the result; after an error it stays empty.
     */
    private void loadTeams() {
        teams.clear();
        rsvpController.fetchPendingBinders(new Callback<List<BoardUser>>() {
            @Override
            public void onCompleted(List<BoardUser> result) {
                Log.d(TAG, "subscribeTeams teams = {}", result);
                teams = result;
            }

            @Override
            public void onError(int errorCode, String message) {
                // do nothing
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Subscribe
    public void onAudioEvent(StickyEventManager.ObjectEvent event) {
        int type = event.getType();
        switch (type) {
            case 1797:
                List<NetworkQualityMonitor.NetworkQualityReport> reports =
                        (List<NetworkQualityMonitor.NetworkQualityReport>) event.getData();
                if (view != null) {
                    view.showAudioStatus(reports);
                }
                break;
            case 1802:
                List<MeetingParticipant> participants = (List<MeetingParticipant>) event.getData();
                if (view != null) {
                    view.showParticipants(participants);
                }
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(StickyEventManager.ValueEvent event) {
        int type = event.getType();
        switch (type) {
            case 267:
                if (view != null) {
                    // Type 267 carries the mute-all flag; a null value would throw when unboxed.
                    boolean enabled = (boolean) event.value;
                    view.setMuteAllEnabled(enabled);
                }
                break;
            default:
                break;

        }
    }

    @Subscribe
    public void onSubscribeEvent(StickyEventManager.BinderPageEvent event) {
        int type = event.getType();
        switch (type) {
            case 1025:
                if (view != null) {
                    view.onRosterAdded((RosterParticipant) event.page);
                }
                break;
            case 1026:
                if (view != null) {
                    view.onRosterUpdated((RosterParticipant) event.page);
                }
                break;
            case 1027:
                if (view != null) {
                    view.onRosterRemoved((RosterParticipant) event.page);
                }
                break;
            case 1028:
                if (view != null) {
                    view.refreshRoster();
                }
                break;
            case 1034:
                if (view != null) {
                    view.refreshRoster();
                }
                break;
            default:
                break;

        }
    }

}
