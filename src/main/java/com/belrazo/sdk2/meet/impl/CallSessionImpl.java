/*
 * Runs a one-to-one call on top of a meet session. It keeps the Call and reacts to roster,
 * reconnect and audio events that reach its @Subscribe handlers. It records status changes such as
 * ENDED, CANCELED, NO_ANSWER or FAILED through the user call-log interactor. When more than two
 * participants take part, or switchToMeet is requested, it clears the call flag in the meet
 * metadata, has the host invite the peer into a binder, and cleans up its BinderRepository.
 * release(), which onSessionEnded calls after telling the listener, tears down the repository and
 * the sticky registration made in the constructor.
 */
package com.belrazo.sdk2.meet.impl;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.StickyEventManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.meet.AbsCallSession;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.CallModelHelper;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;

import app.binder.model.RosterParticipant;
import app.binder.model.UserCallLog;

import app.callback.BinderRepository;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import app.callback.UserBinderInteractor;
import app.callback.UserBinderInteractorImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

import org.apache.commons.lang3.StringUtils;

public class CallSessionImpl extends AbsCallSession {
    private static final String TAG = CallSessionImpl.class.getSimpleName();
    private CallSession.EventListener eventListener;
    private Call call;
    /**
     * Built in the constructor and set to null by cleanupMeet. Each later use checks for null, so
     * once cleanup has run the metadata update and the peer invitation are skipped.
     */
    private BinderRepository meetController;
    private UserCallLog callLog;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the session; onTimerTick uses it to run timeout handling on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Guards removeSticky in release so that a repeated release does not unregister a second time.
     */
    private boolean registered;

    /**
     * The call log is read before the session registers for events and builds the repository. The
     * binder info for the recording folder is fetched right away, and only the host starts the
     * call timer, whose expiry arrives in onTimerTick.
     */
    public CallSessionImpl(Call call, MeetSession meetSession) {
        super(meetSession);
        this.call = call;
        callLog = CallModelHelper.getCallLog(call);

        // Registers this session for the @Subscribe event handlers. Undone only in release().
        StickyEventManager.postSticky(this);
        registered = true;

        // Init the repo
        meetController = new BinderRepository();
        meetController.registerListener(null,null);

        meetController.fetchBinderInfo(LiveMeetManager.getInstance().getRecordingFolderId(),null);

        if (LiveMeetManager.getInstance().isHost()) {
            startCallTimer();
        }
    }

    @Override
    public void sendInvitation(ApiCallback<Void> callback) {
    }

    @Override
    public CallState getCallState() {
        return call != null ? call.getState() : null;
    }

    @Override
    public Meet getMeet() {
        return meetSession != null ? meetSession.getMeet() : null;
    }

    /**
     * Falls back to the base class peer when no Call is attached.
     */
    @Override
    public User getPeer() {
        return call != null ? call.getPeer() : super.getPeer();
    }

    @Override
    protected void notifyMeetStarted() {
        // Order matters here: the host invites the peer while meetController is still set, and
        // cleanupMeet comes last because it nulls the repository that invitePeerToMeet needs.
        super.notifyMeetStarted();

        if (LiveMeetManager.getInstance().isHost()) {
            invitePeerToMeet();
        }

        cleanupMeet();
    }

    /**
     * Returns without touching the listener when there is no Call. Otherwise it writes at most one
     * status to the call log and then always delegates to super.hangup.
     */
    @Override
    public void hangup(@NonNull ApiCallback<String> listener) {
        Log.i(TAG, "hangup() called with listener = {}", listener);

        if (call == null) {
            Log.w(TAG, "hangup: invalid call");
            return;
        }

        // Marks the session as hanging up before any status is written.
        hangingUp = true;

        // The state is read once, so every branch tests the state the call had when hangup began,
        // even though the status updates below change the log.
        CallState oldState = call.getState();

        Log.i(TAG, "hangup: old state={}", oldState);

        // Host: a connected call is logged ENDED and a call that never connected is logged
        // CANCELED. Both branches then go through super.hangup.
        if (LiveMeetManager.getInstance().isHost()) {
            if (oldState == CallState.CONNECTED) {
                updateCallStatus(call, CallState.ENDED, null);
            }
            // A host call in any state other than these three or CONNECTED, for example one
            // already ended, writes no log entry.
            if (oldState == CallState.INITIALIZED || oldState == CallState.RINGING || oldState == CallState.CONNECTING) {
                updateCallStatus(call, CallState.CANCELED, null);
            }
        } else {
            // A non-host logs ENDED only when the call was connected and isInCall() is true. In
            // every other case it writes nothing and just hangs up.
            if (oldState == CallState.CONNECTED && isInCall()) {
                updateCallStatus(call, CallState.ENDED, null);
            }
        }

        super.hangup(listener);
    }

    /**
     * The base class decides whether to leave. Only when it returns true and a Call exists does a
     * CONNECTED call get logged ENDED; other states are not logged, and the base result is
     * returned unchanged.
     */
    @Override
    protected boolean leaveIfAlone() {
        boolean ret = super.leaveIfAlone();

        if (ret && call != null) {
            CallState oldState = call.getState();

            Log.i(TAG, "onRosterLeft: old state={}", oldState);

            if (oldState == CallState.CONNECTED) {
                updateCallStatus(call, CallState.ENDED, null);
            }
        }

        return ret;
    }

    @Subscribe
    public void onAudioEvent(StickyEventManager.ObjectEvent event) {
        // Only types 1794 and 1795 are handled, setting the video-recovered flag in
        // LiveMeetManager to true and to false. Any other type passes through the switch with no
        // effect.
        switch (event.getType()) {
            case 1794:
                LiveMeetManager.getInstance().setVideoRecovered(true);
                break;
            case 1795:
                LiveMeetManager.getInstance().setVideoRecovered(false);
                break;
        }
    }

    /**
     * The listener is told before release() clears it, so later events find no listener to notify.
     */
    @Override
    public void onSessionEnded() {
        Log.i(TAG, "onSessionEnded");

        if (eventListener != null) {
            eventListener.onCallSessionEnded(this);
        }

        release();
    }

    @Subscribe
    public void onSubscribeEvent(StickyEventManager.QuadEvent event) {
        event.getType();
    }

    @Override
    public void sendDtmfCode(char code) {
        Log.i(TAG, "sendDtmfCode: code={}", code);
        LiveMeetManager.getInstance().sendDtmfCode(code);
    }

    @Override
    public void switchToMeet() {
        // call super first to change mode
        super.switchToMeet();

        // then switch the call to a meet
        switchCall();
    }

    /**
     * The base handler always runs first. RECONNECT_FAILED and RECONNECT_TIMEOUT share one
     * listener callback, and each listener call is skipped once release has nulled the listener.
     */
    @Override
    public void onEvent(MeetSession.ReconnectState reconnectState) {
        super.onEvent(reconnectState);

        switch (reconnectState) {
            case RECONNECTING:
                if (eventListener != null) {
                    eventListener.onCallSessionReconnecting(this);
                }
                break;
            case RECONNECTED:
                if (eventListener != null) {
                    eventListener.onCallSessionReconnected(this);
                }
                break;
            case RECONNECT_FAILED:
            case RECONNECT_TIMEOUT:
                if (eventListener != null) {
                    eventListener.onCallSessionReconnectFailed(this);
                }
                break;
        }
    }

    @Override
    public void setEventListener(CallSession.EventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Subscribe
    public void onSubscribeEvent(StickyEventManager.ValueEvent event) {
        onSubscribeMeetEvent(event);
    }

    @Subscribe
    public void onSubscribeEvent(final StickyEventManager.BinderPageEvent event) {
        // Type 1025 recounts participants on each roster page event, and type 1027 lets
        // leaveIfAlone end the session and log ENDED.
        switch (event.getType()) {
            case 1025:
                int joinedCount = countJoinedParticipants();
                // A page counts as a pending invite only when it is another user who is still
                // waiting to respond. Example: if countJoinedParticipants returns 2 and
                // countParticipants returns 3 for such a page, the second test passes and the call
                // becomes a meet.
                boolean invited = (!event.page.isMyself()) && (event.page.getInviteState() == RosterParticipant.InviteState.WAIT_FOR_RESPONSE);

                // More than two participants turns the call into a meet
                if (joinedCount > 2 || (invited && countParticipants() > 2)) {
                    switchToMeetMode();
                    notifyMeetStarted();
                }
                break;
            case 1027:
                leaveIfAlone();
                break;
        }
    }

    /**
     * Looks up the call log from the call. A null call, a missing log or a null status only writes
     * a log line and returns without calling the listener, so callers must not wait on it.
     * Otherwise the status value and the listener are passed to deleteCallLog.
     */
    public static void updateCallStatus(Call call, CallState newStatus, Callback<Void> listener) {
        Log.i(TAG, "updateCallLog: newStatus={}", newStatus);

        UserCallLog callLog = call != null ? CallModelHelper.getCallLog(call) : null;
        if (callLog == null || newStatus == null) {
            Log.i(TAG, "updateCallLog: call log does not exist!");
            return;
        }

        InteractorFactory.getInstance().makeUserCallLogsInteractor().deleteCallLog(callLog, newStatus.getValue(), listener);
    }

    public static void sendCallFeed(Call call, CallState newStatus) {
    }

    /**
     * Same guard as the three-argument overload, but it sends the status value together with feed
     * and key to createCallLog.
     */
    public static void updateCallStatus(Call call, CallState newStatus, String feed, String key, final Callback<Void> listener) {
        Log.i(TAG, "updateCallLog: newStatus={}", newStatus);

        UserCallLog callLog = call != null ? CallModelHelper.getCallLog(call) : null;
        if (callLog == null || newStatus == null) {
            Log.i(TAG, "updateCallLog: call log does not exist!");
            return;
        }

        InteractorFactory.getInstance().makeUserCallLogsInteractor().createCallLog(callLog, newStatus.getValue(), feed, key, listener);
    }

    /**
     * Writes API_MXCallFlag=false into the meet metadata. cleanupMeet runs only when the update
     * succeeds, so after an error the repository stays alive. If meetController is already null,
     * nothing is sent.
     */
    private void switchToMeetMode() {
        // Clear the call flag on the meet
        if (meetController != null) {
            Map<String, String> map = new HashMap<>();
            map.put("API_MXCallFlag", Boolean.FALSE.toString());
            meetController.updateMetadata(map, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "switchToMeet: completed");

                    cleanupMeet();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "switchToMeet: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Stopping and saving the recording comes first. The metadata update, the host invitation and
     * the cleanup all run only in the success callback, so a failure is only logged and none of
     * them run.
     */
    private void switchCall() {
        Log.i(TAG, "switchCall: switching");

        LiveMeetManager.getInstance().stopRecordingAndSave(new com.belrazo.meetsdk.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "switchCallToMeet: completed");

                switchToMeetMode();

                if (LiveMeetManager.getInstance().isHost()) {
                    invitePeerToMeet();
                }

                cleanupMeet();
            }

            @Override
            public void onFailed(com.belrazo.meetsdk.MeetError error) {
                Log.e(TAG, "switchCallToMeet: errorCode={}, message={}", error.getCode(), error.getMessage());
            }
        });
    }

    /**
     * Needs a Call and a non-empty peer user id. It asks the repository to create a binder that
     * lists the peer as its only user. Both outcomes are only logged, so callers never learn
     * whether the invite worked.
     */
    private void invitePeerToMeet() {
        Log.i(TAG, "invitePeerToMeet");

        if (call != null) {
            // Get the peer ID
            final String peer = call.getPeerUserId();
            Log.i(TAG, "invitePeerToMeet: peerUserId={}", peer);

            if (StringUtils.isEmpty(peer)) {
                return;
            }

            if(meetController != null) {
                meetController.createBinderWithOptions(null, Arrays.asList(peer), null, null, null, 200, null, false, false, true,
                        new Callback<Void>() {
                            @Override
                            public void onCompleted(Void result) {
                                Log.d(TAG, "invitePeerToMeet: onCompleted");
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.e(TAG, "invitePeerToMeet: errorCode={}, message={}", errorCode, errorMessage);
                            }
                        });
            }
        }
    }

    /**
     * Nulling the field lets repeated calls do nothing, and it makes later repository users skip
     * their work.
     */
    private void cleanupMeet() {
        if (meetController != null) {
            meetController.cleanup();
            meetController = null;
        }
    }

    /**
     * Base release runs first; then the listener is dropped, the repository is cleaned up, and the
     * sticky registration is removed once.
     */
    @Override
    protected void release() {
        super.release();

        eventListener = null;

        cleanupMeet();

        if (registered) {
            StickyEventManager.removeSticky(this);
            registered = false;
        }
    }

    /**
     * Finds the private chat with peer by building invitees, asking fetchInvitees for matching
     * binders, and returning the first match. When none match it creates one only if
     * createIfNotExists is set. A creation error is reported as onCompleted(null), not onError,
     * while a fetch error is passed on through onError.
     */
    public static void checkPrivateChatExisting(final User peer, final boolean createIfNotExists, final Callback<UserBinder> callback) {
        // A null peer is reported at once as error 404, with no request sent.
        if (peer == null) {
            Log.w(TAG, "checkPrivateChatExisting(), <peer> cannot be empty!");
            if (callback != null) {
                callback.onError(404, "invalid peer user");
            }
            return;
        }

        final UserBinderInteractor userInteractor = new UserBinderInteractorImpl();
        final String selfId = ProfileInteractorImpl.getInstance().getBinderInfo().getUserId();
        final InviteesVO invitees = new InviteesVO();

        // Invite myself at first
        List<String> userIds = new ArrayList<>();
        // The own id is added only when it is non-empty, and it is used only on the user-id
        // branch, because the other branches never hand userIds to invitees.
        if (StringUtils.isNotEmpty(selfId)) {
            userIds.add(selfId);
        }

        // A peer that is not a UserImpl leaves invitees empty, but it is still sent to
        // fetchInvitees.
        if (peer instanceof UserImpl) {
            String peerId = ((UserImpl) peer).getUserObject().getUserId();
            // Invite the peer by user id first
            if (StringUtils.isNotEmpty(peerId)) {
                userIds.add(peerId);

                invitees.setUserIds(userIds);
            } else if (StringUtils.isNotEmpty(peer.getUniqueId())) {
                Map<String, List<String>> orgIds = new HashMap<>();
                List<String> tmpIds = new ArrayList<>();
                tmpIds.add(peer.getUniqueId());
                orgIds.put(peer.getOrgId(), tmpIds);

                Log.i(TAG, "checkPrivateChatExisting: orgIds={}", orgIds);

                invitees.setOrgUniqueIds(orgIds);
            } else if (StringUtils.isNotEmpty(peer.getEmail())) {
                List<String> emails = new ArrayList<>();
                emails.add(peer.getEmail());
                invitees.setEmails(emails);
            }
        }

        userInteractor.fetchInvitees(invitees, new Callback<List<UserBinder>>() {

            @Override
            public void onCompleted(List<UserBinder> userBinders) {
                if (userBinders == null || userBinders.isEmpty()) {
                    if (createIfNotExists) {
                        // Create private chat
                        userInteractor.createFromInvitees(invitees, false, new Callback<UserBinder>() {
                            @Override
                            public void onCompleted(UserBinder userBinder) {
                                if (callback != null) {
                                    callback.onCompleted(userBinder);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.e(TAG, "onError: errorCode={}, message={}", errorCode, errorMessage);
                                if (callback != null) {
                                    callback.onCompleted(null);
                                }
                            }
                        });
                    } else {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }
                } else {
                    // Get chat
                    UserBinder userBinder = userBinders.get(0);
                    if (callback != null) {
                        callback.onCompleted(userBinder);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "onError: errorCode={}, message={}", errorCode, errorMessage);
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    public Call getCall() {
        return call;
    }

    /**
     * Runs the timeout check on the handler thread and skips it once meetSession or call is null.
     * A call still RINGING is logged NO_ANSWER, one still INITIALIZED is logged FAILED, and any
     * other state is only noted in the log. The call itself is not hung up here.
     */
    @Override
    protected void onTimerTick() {

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (meetSession == null || call == null) {
                    return;
                }

                Log.w(TAG, "startTimer: timeout, the call will be auto ended");

                final CallState state = call.getState();
                if (state == CallState.RINGING) {
                    updateCallStatus(call, CallState.NO_ANSWER, null);
                } else if (state == CallState.INITIALIZED) {
                    updateCallStatus(call, CallState.FAILED, null);
                } else {
                    Log.w(TAG, "startTimer: {} is ignoring", state);
                }

            }
        });

    }
}
