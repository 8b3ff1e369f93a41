package com.belrazo.sdk2.meet.impl;

import android.os.Handler;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.StickyEventManager;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.impl.MeetParticipantImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetParticipant;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.meet.AbsCallSession;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.callback.BinderApi2;
import app.callback.BinderRepository;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;

import galdaza.MeetFeatureConfig;

import app.binder.model.BoardUser;
import app.binder.model.RosterParticipant;

import app.payload.ValueHolder;

import app.util.UrlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioCallSessionImpl extends AbsCallSession {
    private static final String LOG_TAG = AudioCallSessionImpl.class.getSimpleName();
    private User peerUser;
    private CallState callState;
    private final UserBinder userBinder;
    private final Meet meet;
    private boolean eventBusRegistered;
    private BinderApi2 meetController;
    private Handler handler = new Handler();

    public AudioCallSessionImpl(User peer, Meet meet, MeetSession meetSession) {
        super(meetSession);
        this.meet = meet;
        StickyEventManager.postSticky(this);
        // This flag makes release() remove the sticky registration exactly once.
        eventBusRegistered = true;
        userBinder = ((MeetImpl) meet).getUserBinder();
        if (peer == null) {
            // For host to make outgoing call, find peer from binder memebers
            List<BoardUser> members = userBinder.getMemberInfo().getMembers();
            if (members != null) {
                for (BoardUser u : members) {
                    if (!u.isMyself()) {
                        peer = new UserImpl(u);
                        break;
                    }
                }
            }
        }
        this.peerUser = peer;

        // Register binder status listener to handle remote reject and online status
        meetController = new BinderRepository();
        meetController.registerListener(new BinderApi2.NoOpBinderEventListener() {
            @Override
            public void onSyncStarted() {
                // Check the peer's RSVP status
                if (!LiveMeetManager.getInstance().isHost() || peerUser == null) {
                    return;
                }
                String userId = ((UserImpl) peerUser).getUserObject().getUserId();
                Log.d(LOG_TAG, "onBinderRSVPUpdated: userId={}", userId);

                meetController.fetchPermissions(userBinder, Arrays.asList(userId), false, new Callback<Map<String, Integer>>() {
                    @Override
                    public void onCompleted(Map<String, Integer> permissions) {
                        Log.d(LOG_TAG, "retrieveMembersRSVPStatus: {}", permissions);
                        // If the map has no entry for the peer, nothing happens. Errors are only
                        // logged.
                        Integer rsvp = permissions.get(userId);
                        if (rsvp != null) {
                            checkRSVPStatus(rsvp.intValue());
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(LOG_TAG, "retrieveMembersRSVPStatus: errorCode={}, message={}", errorCode, errorMessage);
                    }
                });
            }

            @Override
            public void onSyncCompleted() {
                // The join check runs first so the state reflects the roster before binders are
                // fetched again.
                checkPeerJoined();
                meetController.fetchBinders(null);
            }

            @Override
            public void onRequestError(int code, String message) {
                Log.e(LOG_TAG, "onRequestError: code={}, message={}", code, message);
            }

            @Override
            public void onBinderLoadSuccess(boolean online) {
                checkPeerJoined();
                if (online) {
                    meetController.fetchBinders(null);
                }
            }

            @Override
            public void onEntitiesRemovedEvent(List<BoardUser> list) {
                // This applies only to the host, while fewer than two users have joined and the
                // call is still active. Only the first entry that is not this user is checked, and
                // a getAosm() value of 20 counts as a decline.
                if (!LiveMeetManager.getInstance().isHost() || countJoinedParticipants() >= 2 || !isInCall()) {
                    return;
                }

                for (BoardUser u : list) {
                    if (u.isMyself()) {
                        continue;
                    }
                    if (u.getAosm() == 20) {
                        Log.d(LOG_TAG, "Peer AOSM updated to DECLINED");
                        handleUserDeclined();
                    }
                    break;
                }
            }

            @Override
            public void onEntitiesUpdatedEvent(List<BoardUser> list) {
                // This uses the same guards as removal, but here any entity update is treated as a
                // decline.
                if (!LiveMeetManager.getInstance().isHost() || countJoinedParticipants() >= 2 || !isInCall()) {
                    return;
                }
                handleUserDeclined();
            }
        }, null);
        meetController.fetchBinderSummary(userBinder, null);
        // Call timeout mechanism
        if (LiveMeetManager.getInstance().isHost()) {
            startCallTimer();
        } else {
            callState = CallState.CONNECTING;
        }
    }

    private void checkPeerJoined() {
        MeetSession meetSession = this.meetSession;
        if (meetSession == null) {
            Log.w(LOG_TAG, "checkPeerJoined: no meet session");
            return;
        }
        List<MeetParticipant> list = meetSession.getParticipants();
        if (list != null) {
            for (MeetParticipant p : list) {
                MeetParticipantImpl participant = (MeetParticipantImpl) p;
                RosterParticipant roster = participant.getSessionRoster();
                if (roster != null && !roster.isMyself()) {
                    boolean isVoipJoined = roster.isInVoipChannel();
                    boolean isTelJoined = roster.isInTelephonySession();

                    Log.i(LOG_TAG, "checkPeerJoined: isVoipJoined={}, isTelJoined={}", isVoipJoined, isTelJoined);
                    if (isVoipJoined || isTelJoined) {
                        callState = CallState.CONNECTED;
                        if (eventListener != null) {
                            eventListener.onCallStateChanged(callState);
                        }
                    }
                    break;
                }
            }
        }
    }

    private void checkRSVPStatus(int rsvpStatus) {
        Log.d(LOG_TAG, "checkRSVPStatus: rsvpStatus={}", rsvpStatus);
        if (rsvpStatus == 20) {
            handleUserDeclined();
        }
    }

    private void handleUserDeclined() {
        Log.d(LOG_TAG, "handleUserDeclined: ");
        callState = CallState.DECLINED;
        if (eventListener != null) {
            eventListener.onCallStateChanged(callState);
        }
        Log.i(LOG_TAG, "onBinderMembersDeleted: declined by peer");
        // For a host with files to save, when MeetFeatureConfig.isForcedOn() is true, a
        // ValueHolder carrying 5001 is posted instead of hanging up here.
        if (LiveMeetManager.getInstance().isHost() && LiveMeetManager.getInstance().hasFilesToSave() && MeetFeatureConfig.isForcedOn()) {
            ValueHolder holder = ValueHolder.withValue(5001);
            EventBus.getDefault().post(holder);
        } else {
            // This calls the parent's hangup directly so that this class's hangup override cannot
            // replace DECLINED with CANCELED while fewer than two users have joined.
            super.hangup(null);
        }
    }

    /**
     * The peer is identified by user id, then by email, then by unique id. A unique id is sent on
     * its own when the peer's org matches the current user's org; otherwise it is grouped under
     * org_id.
     */
    private void sendBinderInvitation(User u, final ApiCallback<Void> callback) {
        Log.d(LOG_TAG, "sendBinderInvitation: peer={}", u);
        if (u == null) {
            Log.w(LOG_TAG, "sendBinderInvitation: no peer info");
            if (callback != null) {
                callback.onError(2, "invalid peer");
            }
            return;
        }
        UserBase user = ((UserImpl) u).getUserObject();
        // 1. Invite peer through binder.
        List<Map<String, Object>> users = new ArrayList<>();
        List<String> emails = null;
        List<String> userIds = null;
        List<String> unique_ids = new ArrayList<>();
        if (!TextUtils.isEmpty(user.getUserId())) {
            userIds = new ArrayList<>();
            userIds.add(user.getUserId());
        } else if (!TextUtils.isEmpty(user.getEmail())) {
            emails = new ArrayList<>();
            emails.add(user.getEmail());
        } else {
            if (UrlUtils.equalsNullSafe(ProfileInteractorImpl.getInstance().getBinderInfo().getOrgId(), u.getOrgId())) {
                unique_ids.add(u.getUniqueId());
            } else {
                Map<String, Object> org_unique_id = new HashMap<>();
                org_unique_id.put("org_id", u.getOrgId());
                ArrayList<String> ids = new ArrayList<>();
                ids.add(u.getUniqueId());
                org_unique_id.put("unique_ids", ids);
                users.add(org_unique_id);
            }
        }

        meetController.createBinderWithOptions(emails, userIds, unique_ids, null, users, 200, null, true, false, true, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.d(LOG_TAG, "sendBinderInvitation: onCompleted");
                meetController.fetchRoot(new Callback<List<BoardUser>>() {
                    @Override
                    public void onCompleted(List<BoardUser> members) {
                        UserBase user = ((UserImpl) peerUser).getUserObject();
                        // A peer invited by email or unique id has no user id yet. The first
                        // member that is not this user replaces peerUser, and the listener is told
                        // the peer changed.
                        if (members != null && TextUtils.isEmpty(user.getUserId())) {
                            for (BoardUser member : members) {
                                if (!member.isMyself()) {
                                    peerUser = new UserImpl(member);
                                    // Notify peer info changed
                                    if (eventListener != null) {
                                        eventListener.onPeerUpdated();
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(int i, String s) {

                    }
                });
                // 2. Send meet invitation
                sendMeetInvitation(u, callback);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(LOG_TAG, "sendBinderInvitation: errorCode={}, message={}", errorCode, errorMessage);
                // 2. Send meet invitation
                sendMeetInvitation(u, callback);
            }
        });
    }

    private void sendMeetInvitation(User u, final ApiCallback<Void> callback) {
        Log.d(LOG_TAG, "sendMeetInvitation: peer={}", u);
        if (u == null) {
            Log.w(LOG_TAG, "sendMeetInvitation: no peer info");
            if (callback != null) {
                callback.onError(2, "invalid peer");
            }
            return;
        }
        UserBase user = ((UserImpl) u).getUserObject();
        List<String> emails = null;
        List<String> userIds = null;
        // This follows the same priority as sendBinderInvitation. Unique ids from another org are
        // keyed by their org id.
        Map<String, List<String>> ou = new HashMap<>();
        List<String> unique_ids = new ArrayList<>();
        if (!TextUtils.isEmpty(user.getUserId())) {
            userIds = new ArrayList<>();
            userIds.add(user.getUserId());
        } else if (!TextUtils.isEmpty(user.getEmail())) {
            emails = new ArrayList<>();
            emails.add(user.getEmail());
        } else {
            if (UrlUtils.equalsNullSafe(ProfileInteractorImpl.getInstance().getBinderInfo().getOrgId(), u.getOrgId())) {
                unique_ids.add(u.getUniqueId());
            } else {
                List<String> ids = new ArrayList<>();
                ids.add(u.getUniqueId());
                ou.put(u.getOrgId(), ids);
            }
        }

        LiveMeetManager.getInstance().inviteToMeet(null, emails, userIds, unique_ids, null, ou, null, new com.belrazo.meetsdk.Callback<Void>() {

            @Override
            public void onCompleted(Void aVoid) {
                Log.i(LOG_TAG, "sendMeetInvitation: completed");
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(LOG_TAG, "sendMeetInvitation: error={}", error);
                if (callback != null) {
                    callback.onError(error.getCode(), error.getMessage());
                }
            }
        });
    }

    private void disableMxCallFlag() {
        if (meetController != null) {
            Map<String, String> map = new HashMap<>();
            map.put("API_MXCallFlag", Boolean.FALSE.toString());
            // The controller is released only when the update succeeds. On error it is kept until
            // release() or notifyMeetStarted().
            meetController.updateMetadata(map, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(LOG_TAG, "switchToMeet: completed");
                    releaseMeetController();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(LOG_TAG, "switchToMeet: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    private void releaseMeetController() {
        if (meetController != null) {
            meetController.cleanup();
            meetController = null;
        }
    }

    @Override
    protected void release() {
        super.release();
        callState = null;
        releaseMeetController();
        if (eventBusRegistered) {
            StickyEventManager.removeSticky(this);
            eventBusRegistered = false;
        }
    }

    @Override
    public User getPeer() {
        User user = super.getPeer();
        // The parent's peer takes precedence, and the locally resolved peer is used only as a
        // fallback.
        return user != null ? user : peerUser;
    }

    @Override
    protected void notifyMeetStarted() {
        super.notifyMeetStarted();
        releaseMeetController();
    }

    @Override
    public void hangup(ApiCallback<String> callback) {
        // Only a host hanging up before the peer joins marks the call CANCELED. Otherwise the
        // final state is set in onSessionEnded.
        if (LiveMeetManager.getInstance().isHost() && countJoinedParticipants() < 2) {
            callState = CallState.CANCELED;
            if (eventListener != null) {
                eventListener.onCallStateChanged(callState);
            }
        }

        super.hangup(callback);
    }

    @Override
    public void onSessionEnded() {
        Log.i(LOG_TAG, "onSessionEnded: mCallState={}", callState);
        //Don't change the call state for end call status.
        if (callState == null || callState == CallState.CONNECTED || callState == CallState.CONNECTING) {
            callState = CallState.ENDED;
        }
        if (eventListener != null) {
            // NO_ANSWER was already reported by onTimerTick, so it is not sent twice.
            // onCallSessionEnded still fires in every case.
            if (callState != CallState.NO_ANSWER) {
                eventListener.onCallStateChanged(callState);
            }
            eventListener.onCallSessionEnded(this);
        }
        // This runs after the listener is notified because release() sets callState to null. After
        // this point getCallState() returns null.
        release();
    }

    @Subscribe
    public void onSubscribeEvent(StickyEventManager.BinderPageEvent event) {
        switch (event.getType()) {
            case 1025: { // roster entered
                int memberCount = countJoinedParticipants();
                Log.d(LOG_TAG, "Callback_onUserRosterEnter: joinedUserCount={}, roster={}", memberCount, event.page);
                // A count of exactly two means only this user and the peer have joined. The user
                // id check below also skips entries carrying the current user's id when isMyself()
                // is false.
                if (eventListener != null && !event.page.isMyself() && event.page.getInviteState() == RosterParticipant.InviteState.JOINED && memberCount == 2) {
                    if (!TextUtils.equals(event.page.getUserId(), ProfileInteractorImpl.getInstance().getBinderInfo().getUserId())) {
                        // Peer joined the session, the call is connecting
                        callState = CallState.CONNECTING;
                        eventListener.onCallStateChanged(callState);
                    }
                }

                // Check if the session is ready to switch
                boolean isPeerInvited = !event.page.isMyself() && event.page.getInviteState() == RosterParticipant.InviteState.WAIT_FOR_RESPONSE;
                // The call becomes a full meet when more than two users have joined, or when the
                // peer is still being invited and more than two participants are present.
                if (memberCount > 2 || (isPeerInvited && countParticipants() > 2)) {
                    // disableMxCallFlag must run before notifyMeetStarted, which releases
                    // meetController. In the reverse order the controller would be null and the
                    // flag would not be updated.
                    disableMxCallFlag();
                    notifyMeetStarted();
                }
            }
            break;
            case 1027:
                leaveIfAlone();
                break;

            case 1026: // roster updated
                RosterParticipant roster = event.page;
                boolean isVoipJoined = roster.isInVoipChannel();
                boolean isTelJoined = roster.isInTelephonySession();
                // Only CONNECTING moves to CONNECTED here. Roster updates in any other state, such
                // as DECLINED or ENDED, leave the state unchanged.
                if (eventListener != null && !roster.isMyself() && callState == CallState.CONNECTING && (isVoipJoined || isTelJoined)) {
                    if (!TextUtils.equals(roster.getUserId(), ProfileInteractorImpl.getInstance().getBinderInfo().getUserId())) {
                        Log.d(LOG_TAG, "Callback_onUserRosterUpdated: isVoipJoined={}, isTelJoined={}, mCallState={}, roster={}", isVoipJoined, isTelJoined, callState, roster);
                        callState = CallState.CONNECTED;
                        eventListener.onCallStateChanged(callState);
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void sendInvitation(ApiCallback<Void> callback) {
        // Invitations go out only from a host whose binder has a scheduled start time of 0. In
        // every other case the callback completes at once with no request.
        if (LiveMeetManager.getInstance().isHost() && userBinder != null && userBinder.getScheduledStartTime() == 0) {
            sendBinderInvitation(peerUser, callback);
        } else {
            if (callback != null) {
                callback.onCompleted(null);
            }
        }
    }

    @Override
    public void switchToMeet() {
        super.switchToMeet();
        disableMxCallFlag();
    }

    @Override
    public void onEvent(MeetSession.ReconnectState reconnectState) {
        super.onEvent(reconnectState);
        // After reconnecting, check the latest peer join state.
        if (reconnectState == MeetSession.ReconnectState.RECONNECTED) {
            // The roster may have changed while the connection was down.
            checkPeerJoined();
        }
    }


    @Subscribe
    public void onSubscribeEvent(StickyEventManager.ValueEvent event) {
        onSubscribeMeetEvent(event);
    }

    @Override
    public void sendDtmfCode(char d) {
        // DTMF is not supported, so this always throws.
        throw new UnsupportedOperationException("Not support for Belrazo Audio");
    }

    @Override
    public CallState getCallState() {
        return callState;
    }

    @Override
    public Meet getMeet() {
        return meet;
    }

    @Override
    protected void onTimerTick() {
        // Call timeout: no answer from peer
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (countJoinedParticipants() < 2 && isInCall()) {
                    Log.i(LOG_TAG, "onTimeOut: no answer");
                    callState = CallState.NO_ANSWER;
                    if (eventListener != null) {
                        eventListener.onCallStateChanged(callState);
                    }
                    if (LiveMeetManager.getInstance().isHost() && LiveMeetManager.getInstance().hasFilesToSave() && MeetFeatureConfig.isForcedOn()) {
                        ValueHolder holder = ValueHolder.withValue(5001);
                        EventBus.getDefault().post(holder);
                    } else {
                        // This calls the parent's hangup directly so that this class's hangup
                        // override cannot replace NO_ANSWER with CANCELED.
                        AudioCallSessionImpl.super.hangup(null);
                    }
                }
            }
        });
    }

}
