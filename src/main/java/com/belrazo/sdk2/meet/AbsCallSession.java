/*
 * Implements the shared side of a two-party call carried by a meet session. It wraps a MeetSession
 * and delegates invites, muting, video and the various share actions to the LiveMeetManager
 * singleton, turning each Callback result into an ApiCallback that receives the current
 * meetSession. The inCall flag starts true and drops to false through switchToMeet, a successful
 * invite, or notifyMeetStarted. Reconnect events, arriving through onEvent or translated from
 * sticky events, set the reconnecting flag, and notifyMeetStarted is parked as a task that runs on
 * the next RECONNECTED. Subclasses supply onTimerTick and onSessionEnded, and release tears down
 * the timer and session when the listener is cleared.
 */
package com.belrazo.sdk2.meet;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import core.AppContext;

import app.binder.model.BotVariant;
import app.binder.model.RosterParticipant;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.NestedEntity;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.StickyEventManager;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.CameraController;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetParticipantImpl;
import com.belrazo.sdk.meet.impl.MeetSessionImpl;
import com.belrazo.sdk.meet.model.MeetParticipant;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.util.Log;

import app.util.DateUtil;

import galdaza.MeetFeatureConfig;

import app.payload.ValueHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own reconnect-state listener; both the SDK event path and onSubscribeMeetEvent
 * funnel into onEvent, which is the only writer of reconnecting apart from release.
 */
public abstract class AbsCallSession implements CallSession,
        com.belrazo.sdk.common.EventListener<MeetSession.ReconnectState> {

    static final String TAG = AbsCallSession.class.getSimpleName();
    /**
     * Ninety seconds in milliseconds, used as both the first delay and the repeat period of the
     * call timer; because the task stops the timer before calling onTimerTick, the tick fires
     * once, 90000 ms after startCallTimer.
     */
    public static final int TIMEOUT = 90 * 1000;
    /**
     * True from RECONNECTING until the next RECONNECTED, RECONNECT_FAILED or RECONNECT_TIMEOUT;
     * while it is set, notifyMeetStarted is postponed.
     */
    protected boolean reconnecting;
    /**
     * Set as soon as a screen share is requested and cleared only if that request fails, so it
     * already reads true while the request is pending.
     */
    protected boolean screenSharing;
    /**
     * Holds a parked notifyMeetStarted call from deferUntilReconnected; onEvent runs it once on
     * RECONNECTED and then clears it.
     */
    protected Runnable reconnectTask;
    protected EventListener eventListener;
    /**
     * Becomes null after release(); completion callbacks read it when they fire, so a session
     * released in the meantime is reported as null.
     */
    protected MeetSession meetSession;

    /**
     * Set by hangup so that leaveIfAlone does not start a second end or leave while one is already
     * under way.
     */
    protected boolean hangingUp;
    /**
     * Starts true; switchToMeet and notifyMeetStarted turn it false, and nothing here sets it
     * back.
     */
    private boolean inCall;

    /**
     * Created lazily by startTimer2 and nulled by stopTimer2, so each start after a stop gets a
     * fresh Timer with its own thread named call_session_timer.
     */
    private Timer timer;
    private TimerTask timerTask;

    public AbsCallSession(MeetSession session) {
        this.meetSession = session;
        this.inCall = true;

    }

    /**
     * Builds one InviteesVO from SDK users plus raw lists and sends it through LiveMeetManager.
     * Each user contributes exactly one identifier: the email first, else the user id, else the
     * unique id, and a user with none is dropped. For example, a user with an empty email and user
     * id u1 lands only in the user-id list. Null or empty raw lists are skipped, so the VO always
     * receives four non-null lists.
     */
    private void sendInvitees(List<User> users, List<String> emails, List<String> phoneNumbers, List<String> teamIds, boolean isUniqueId, Callback<Void> callback) {
        List<String> mEmails = new ArrayList<>();
        List<String> mPhoneNumbers = new ArrayList<>();
        List<String> mTeamIds = new ArrayList<>();
        List<String> mUniqueIds = new ArrayList<>();
        InviteesVO invitees = new InviteesVO();
        if (null != users) {
            for (User user : users) {
                // Each User must be a UserImpl; any other implementation fails this cast.
                UserBase userBase = ((UserImpl) user).getUserObject();
                String email = userBase.getEmail();
                // The user id is collected into mPhoneNumbers, which later becomes the VO's user
                // ids.
                String phoneNumber = userBase.getUserId();
                String uniqueId = userBase.getUniqueId();
                if (!TextUtils.isEmpty(email)) {
                    mEmails.add(email);
                } else if (!TextUtils.isEmpty(phoneNumber)) {
                    mPhoneNumbers.add(phoneNumber);
                } else if (!TextUtils.isEmpty(uniqueId)) {
                    mUniqueIds.add(uniqueId);
                }
            }
        }
        if (null != emails && emails.size() > 0) {
            mEmails.addAll(emails);
        }
        if (null != phoneNumbers && phoneNumbers.size() > 0) {
            mPhoneNumbers.addAll(phoneNumbers);
        }
        if (null != teamIds && teamIds.size() > 0) {
            mTeamIds.addAll(teamIds);
        }
        invitees.setEmails(mEmails);
        invitees.setUserIds(mPhoneNumbers);
        invitees.setTeamIds(mTeamIds);
        invitees.setUniqueIds(mUniqueIds);
        LiveMeetManager.getInstance().inviteToMeetByVo(invitees, null, callback);
    }

    /**
     * Reuses an existing timer and task or creates them, then schedules the task with TIMEOUT as
     * both delay and period.
     */
    private void startTimer2() {
        Log.i(TAG, "startTimer()");
        if (timer == null) {
            timer = new Timer("call_session_timer");
        }

        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Stops and clears the timer before the tick, so the repeat never happens and
                    // onTimerTick runs with timer and timerTask already null; a tick handler that
                    // calls startCallTimer gets a fresh timer.
                    stopTimer2();
                    onTimerTick();
                }
            };
        }

        timer.schedule(timerTask, TIMEOUT, TIMEOUT);
    }

    /**
     * Each field is cleared only when non-null, so calling this before any start or more than once
     * does nothing extra.
     */
    private void stopTimer2() {
        Log.i(TAG, "stopTimer()");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Runs on the timer thread once TIMEOUT has elapsed after startCallTimer, not on the thread
     * that started the timer.
     */
    protected abstract void onTimerTick();

    @Override
    public void addUsers(List<User> users, final ApiCallback<MeetSession> listener) {
        // users and listener must be non-null, because the log reads users.size() and both
        // callbacks call listener without a check.
        Log.i(TAG, "addUsers() called with users size = {}, listener = {}", users.size(), listener);
        sendInvitees(users, null, null, null, false, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "inviteUsers() success.");
                // A successful invite turns the call into a meet before the caller is told, so
                // isInCall is already false inside listener.onCompleted.
                switchToMeet();
                listener.onCompleted(meetSession);
            }

            @Override
            public void onFailed(MeetError meetError) {
                Log.e(TAG, "inviteUsers() failed with errorCode = {}, errorMessage = {}.",
                        meetError.getErrorCode(), meetError.getErrorMessage());
                listener.onError(meetError.getErrorCode(), meetError.getErrorMessage());
            }
        });
    }

    /**
     * While reconnecting, returns true and parks a notifyMeetStarted call in reconnectTask; a
     * later call replaces any earlier parked task, so only one runs on RECONNECTED. When
     * connected, returns false and leaves reconnectTask untouched.
     */
    protected boolean deferUntilReconnected() {
        if (reconnecting) {
            Log.w(TAG, "checkReconnecting: reconnecting...");
            reconnectTask = new Runnable() {
                @Override
                public void run() {
                    notifyMeetStarted();
                }
            };
            return true;
        }
        return false;
    }

    /**
     * Stop the call session and release the object.
     */
    protected void release() {
        // Stops the timer before cleaning up the session, then clears reconnecting so a later
        // notifyMeetStarted is not parked. Once meetSession is null, hangup, mute and the counters
        // take their no-session branches.
        stopTimer2();
        if (meetSession != null) {
            meetSession.cleanup();
            meetSession = null;
        }
        reconnecting = false;
    }

    /**
     * Counts only participants in the JOINED state, and returns 0 without a session or a
     * participant list. With three participants of whom two joined, this returns 2 while
     * countParticipants returns 3.
     */
    protected int countJoinedParticipants() {
        if (null == meetSession) {
            return 0;
        }
        int count = 0;
        List<MeetParticipant> users = meetSession.getParticipants();
        if (null != users) {
            for (MeetParticipant user : users) {
                if (user.getState() == MeetParticipant.MeetParticipantState.JOINED) {
                    count++;
                }
            }
        }
        return count;
    }

    protected int countParticipants() {
        if (null == meetSession) {
            return 0;
        }
        int count = 0;
        List<MeetParticipant> users = meetSession.getParticipants();
        if (null != users) {
            count = users.size();
        }
        return count;
    }

    @Override
    public User getPeer() {
        if (meetSession == null) {
            return null;
        }

        List<MeetParticipant> participants = meetSession.getParticipants();
        if (participants != null) {
            for (MeetParticipant p : participants) {
                RosterParticipant r = ((MeetParticipantImpl) p).getSessionRoster();
                if (r != null && !r.isMyself()) {
                    return new UserImpl(r);
                }
            }
        }
        return null;
    }

    protected void startCallTimer() {
        startTimer2();
    }

    /**
     * Acts only while in call. If reconnecting, the call is parked and retried on RECONNECTED;
     * otherwise it drops any parked task and leaves call mode by clearing inCall.
     */
    protected void notifyMeetStarted() {
        Log.i(TAG, "notifyMeetStarted: mIsCall={}", isInCall());

        if (!isInCall()) {
            Log.w(TAG, "notifyMeetStarted: not in call");
            return;
        }

        if (deferUntilReconnected()) {
            return;
        }

        // Clearing the task stops a stale parked call from running again after this one has gone
        // through.
        reconnectTask = null;
        inCall = false;
    }

    @Override
    public void hangup(final ApiCallback<String> listener) {
        Log.i(TAG, "hangup() called with listener = {}", listener);
        // With no session the call counts as already ended, and the listener, if present,
        // completes with null.
        if (meetSession == null) {
            Log.w(TAG, "hangup: invalid meet session");
            if (null != listener) {
                listener.onCompleted(null);
            }
            return;
        }

        hangingUp = true;

        // forceEndMeet is chosen only while still in call and the roster holds exactly
        // MAX_PARTICIPANT_COUNT (2) entries, as in a one-to-one call. With three rosters, or after
        // switching to a meet, endOrLeaveMeet is used instead.
        if (inCall && LiveMeetManager.getInstance().getRosters().size() == MAX_PARTICIPANT_COUNT) {
            meetSession.forceEndMeet(listener);
        } else {
            meetSession.endOrLeaveMeet(listener);
        }
    }

    /**
     * Acts only while in call, with fewer than 2 joined participants and no hangup under way. An
     * owner of a started meet with MeetFeatureConfig forced on stays in and posts a ValueHolder
     * event on the default EventBus; anyone else ends or leaves the meet. Returns true only in
     * that last case, for example with 1 joined and not the owner.
     */
    protected boolean leaveIfAlone() {
        if (meetSession != null && inCall) {
            if (countJoinedParticipants() < MAX_PARTICIPANT_COUNT && !hangingUp) {
                if (LiveMeetManager.getInstance().isMeetOwner() && LiveMeetManager.getInstance().isMeetStarted() && MeetFeatureConfig.isForcedOn()) {
                    ValueHolder holder = ValueHolder.withValue(5001);
                    org.greenrobot.eventbus.EventBus.getDefault().post(holder);
                } else {
                    meetSession.endOrLeaveMeet(null);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void mute(boolean mute, @NonNull ApiCallback<Void> listener) {
        Log.i(TAG, "mute() called with mute = {}, listener = {}", mute, listener);
        // Without a session this does nothing and the listener is never called; the session must
        // be a MeetSessionImpl.
        if (null != meetSession) {
            ((MeetSessionImpl) meetSession).mute(mute, listener);
        }
    }

    /**
     * Translates sticky meet events by their numeric type: one type ends the session, four others
     * become reconnect states fed to onEvent, and any other type is ignored.
     */
    public void onSubscribeMeetEvent(StickyEventManager.ValueEvent event) {
        switch (event.getType()) {
            case 257:
                onSessionEnded();
                break;
            case 265:
                onEvent(MeetSession.ReconnectState.RECONNECTING);
                break;
            case 264:
                onEvent(MeetSession.ReconnectState.RECONNECTED);
                break;
            case 263:
                onEvent(MeetSession.ReconnectState.RECONNECT_FAILED);
                break;
            case 266:
                onEvent(MeetSession.ReconnectState.RECONNECT_TIMEOUT);
                break;
        }
    }

    @Override
    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
        // Clearing the listener tears the session down. Setting one re-runs notifyMeetStarted only
        // when more than 2 participants have joined: 3 joined triggers it, 2 does not.
        if (eventListener == null) {
            release();
        } else {
            if (countJoinedParticipants() > MAX_PARTICIPANT_COUNT) {
                notifyMeetStarted();
            }
        }
    }

    @Override
    public void startFileSharing(String filePath, final ApiCallback<MeetSession> listener) {
        Log.i(TAG, "startFileSharing() called with path = {}, listener = {}", filePath, listener);
        // listener is called here without a null check, unlike in the later sharing methods, so it
        // must be non-null.
        LiveMeetManager.getInstance().startShareWithFile(filePath, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "startFileSharing() success.");
                listener.onCompleted(meetSession);
            }

            @Override
            public void onFailed(MeetError meetError) {
                Log.e(TAG, "startFileSharing() failed with errorCode = {}, errorMessage = {}.",
                        meetError.getErrorCode(), meetError.getErrorMessage());
                listener.onError(meetError.getErrorCode(), meetError.getErrorMessage());
            }
        });
    }

    @Override
    public void startMyVideo(CameraController.CameraFacing cameraFacing, final ApiCallback<MeetSession> listener) {
        Log.i(TAG, "startMyVideo() called with VideoCaptureSource = {}, listener = {}",
                cameraFacing != null ? cameraFacing.getValue() : null, listener);
        // A null camera facing fails at once with error code 0 and a null message, without
        // touching the manager.
        if (null == cameraFacing) {
            if (listener != null) {
                listener.onError(0, null);
            }
            return;
        }
        // If video is already joined, the camera is turned on directly; otherwise
        // JoinVideoCallback joins video first and then turns the camera on, reporting to the same
        // listener. Neither path null-checks listener.
        if (LiveMeetManager.getInstance().isVideoJoined()) {
            LiveMeetManager.getInstance().turnOnMyVideo(cameraFacing, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "turnOnMyVideo(), success");
                    listener.onCompleted(meetSession);
                }

                @Override
                public void onFailed(MeetError meetError) {
                    Log.e(TAG, "turnOnMyVideo(), code={}, message={}", meetError.getErrorCode(), meetError.getErrorMessage());
                    listener.onError(meetError.getErrorCode(), meetError.getErrorMessage());
                }
            });
        } else {
            LiveMeetManager.getInstance().joinVideo2(new JoinVideoCallback(this, cameraFacing, listener));
        }
    }

    @Override
    public void startScreenSharing(final ApiCallback<MeetSession> listener) {
        Log.i(TAG, "startScreenSharing() called with listener = {}", listener);
        // Set before the request so the flag is already true while the share is starting; onFailed
        // resets it.
        screenSharing = true;

        LiveMeetManager.getInstance().startScreenShare(null, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "startScreenSharing() success");
                if (listener != null) {
                    listener.onCompleted(meetSession);
                }
            }

            @Override
            public void onFailed(MeetError meetError) {
                Log.e(TAG, "startScreenSharing() failed with errorCode = {}, errorMessage = {}",
                        meetError.getErrorCode(), meetError.getErrorMessage());
                screenSharing = false;
                if (listener != null) {
                    listener.onError(meetError.getErrorCode(), meetError.getErrorMessage());
                }
            }
        });
    }

    /**
     * Share a web note with other participants in the call.
     *
     * @param filePath The file path to already be downloaded.
     * @param fileName The file name.
     * @param listener The completion listener.
     */
    public void startWebNoteSharing(String filePath, String fileName, final ApiCallback<MeetSession> listener) {
        Log.i(TAG, "startWebNoteSharing() called with path = {}, fileName = {}",
                filePath, fileName);
        LiveMeetManager.getInstance().startShareWebNote(filePath, fileName, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "startWebNoteSharing() success.");
                if (listener != null) {
                    listener.onCompleted(meetSession);
                }
            }

            @Override
            public void onFailed(MeetError meetError) {
                Log.e(TAG, "startWebNoteSharing() failed with errorCode = {}, errorMessage = {}.",
                        meetError.getErrorCode(), meetError.getErrorMessage());
                if (listener != null) {
                    listener.onError(meetError.getErrorCode(), meetError.getErrorMessage());
                }
            }
        });
    }

    /**
     * Share web url with other participants in the call.
     *
     * @param urlPath  The url path to already be downloaded.
     * @param fileName The file name.
     * @param listener The completion listener.
     */
    public void startWebUrlSharing(String urlPath, String fileName, final ApiCallback<MeetSession> listener) {
        Log.i(TAG, "startWebUrlSharing: url={}, fileName={}", urlPath, fileName);
        LiveMeetManager.getInstance().startShareUrlFile(urlPath, fileName, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "onCompleted");
                if (listener != null) {
                    listener.onCompleted(meetSession);
                }
            }

            @Override
            public void onFailed(MeetError meetError) {
                Log.e(TAG, "startWebUrlSharing() failed with errorCode = {}, errorMessage = {}.",
                        meetError.getErrorCode(), meetError.getErrorMessage());
                if (listener != null) {
                    listener.onError(meetError.getErrorCode(), meetError.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void startWhiteboardSharing(final ApiCallback<MeetSession> listener) {
        // The share is named from the localized Whiteboard string, an underscore, and the current
        // date and time as formatted by DateUtil.
        String fileName = AppContext.getString(R.string.Whiteboard) + "_" + DateUtil.formatCurrentDateTime(AppContext.getContext());
        Log.i(TAG, "startWhiteboardSharing() called with listener = {}, filename = {}",
                listener, fileName);

        LiveMeetManager.getInstance().startShareWhiteBoard(fileName, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "startWhiteboardSharing() success");
                if (listener != null) {
                    listener.onCompleted(meetSession);
                }
            }

            @Override
            public void onFailed(MeetError meetError) {
                Log.e(TAG, "startWhiteboardSharing() failed with errorCode = {}, errorMessage = {}",
                        meetError.getErrorCode(), meetError.getErrorMessage());
                if (listener != null) {
                    listener.onError(meetError.getErrorCode(), meetError.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void switchToMeet() {
        this.inCall = false;
    }

    @Override
    public MeetSession getMeetSession() {
        return meetSession;
    }

    @Override
    public boolean isInCall() {
        return inCall;
    }

    @Override
    public void onEvent(MeetSession.ReconnectState state) {
        switch (state) {
            case RECONNECTING:
                reconnecting = true;
                break;

            case RECONNECTED:
                reconnecting = false;
                if (reconnectTask != null) {
                    reconnectTask.run();
                    reconnectTask = null;
                }
                break;

            case RECONNECT_FAILED:
            case RECONNECT_TIMEOUT:
                reconnecting = false;
                break;

            default:
                break;
        }
    }

    /**
     * emails, userIds and teamIds must all be non-null here because the log reads their sizes,
     * even though sendInvitees accepts nulls; as in the other overload, success switches to meet
     * before completing.
     */
    public void addUsers(List<String> emails, List<String> userIds, List<String> teamIds, final ApiCallback<MeetSession> listener) {
        Log.i(TAG, "addUsers() called with emails size = {}, userIds size = {}, teamIds size = {}, listener = {}",
                emails.size(), userIds.size(), teamIds.size(), listener);
        sendInvitees(null, emails, userIds, teamIds, false, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "inviteUsers() success.");
                switchToMeet();
                listener.onCompleted(meetSession);
            }

            @Override
            public void onFailed(MeetError meetError) {
                Log.e(TAG, "inviteUsers() failed with errorCode = {}, errorMessage = {}.",
                        meetError.getErrorCode(), meetError.getErrorMessage());
                listener.onError(meetError.getErrorCode(), meetError.getErrorMessage());
            }
        });
    }

    /**
     * Invoked from onSubscribeMeetEvent when the session-ended event type arrives.
     */
    public abstract void onSessionEnded();

    public void startVideoFileSharing(String videoUrlPath,
                                      String name, long duration, long size,
                                      String fileId, String uniqueId,
                                      long forceTranscodeFormat, final ApiCallback<MeetSession> listener) {
        // listener is optional; on completion it receives meetSession as it stands when the share
        // finishes.
        LiveMeetManager.getInstance().startShareVideoFile(videoUrlPath, name, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "onCompleted");
                if (listener != null) {
                    listener.onCompleted(meetSession);
                }
            }

            @Override
            public void onFailed(MeetError meetError) {
                Log.e(TAG, "startVideoFileSharing() failed with errorCode = {}, errorMessage = {}.",
                        meetError.getErrorCode(), meetError.getErrorMessage());
                if (listener != null) {
                    listener.onError(meetError.getErrorCode(), meetError.getErrorMessage());
                }
            }
        });
    }

    public void startLocationSharing(String snapshotPath, String name, long latitude, long longlitude,
                                     String iconPath, Map<String, String> args, final ApiCallback<MeetSession> listener) {
        // Latitude and longitude are passed on unchanged as long values, together with the
        // snapshot path, icon path and extra args.
        LiveMeetManager.getInstance().startShareGeoLocation(snapshotPath, name, latitude, longlitude, iconPath, args, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "onCompleted");
                if (listener != null) {
                    listener.onCompleted(meetSession);
                }
            }

            @Override
            public void onFailed(MeetError meetError) {
                Log.e(TAG, "startLocationSharing() failed with errorCode = {}, errorMessage = {}.",
                        meetError.getErrorCode(), meetError.getErrorMessage());
                if (listener != null) {
                    listener.onError(meetError.getErrorCode(), meetError.getErrorMessage());
                }
            }
        });
    }

    public void startBinderFilesSharing(String fileName, List<BinderFile> filePaths,
                                        final ApiCallback<MeetSession> listener) {
        // The BinderFile entities in filePaths are passed on as they are, along with the share
        // name.
        LiveMeetManager.getInstance().startShareBinderFiles(fileName, filePaths, new Callback<Void>() {

            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "onCompleted");
                if (listener != null) {
                    listener.onCompleted(meetSession);
                }
            }

            @Override
            public void onFailed(MeetError meetError) {
                Log.e(TAG, "startBinderFilesSharing() failed with errorCode = {}, errorMessage = {}.",
                        meetError.getErrorCode(), meetError.getErrorMessage());
                if (listener != null) {
                    listener.onError(meetError.getErrorCode(), meetError.getErrorMessage());
                }
            }
        });
    }

    public void startDesktopFileSharing(BotVariant botVariant,
                                        NestedEntity selfDestructFileVo,
                                        final UserBinder binder, final ApiCallback<MeetSession> listener) {
        // Shares through startShareAgentFiles with the bot variant and nested entity; success and
        // failure reach listener only when it is non-null.
        LiveMeetManager.getInstance().startShareAgentFiles(botVariant, selfDestructFileVo, new Callback<Void>() {

            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "onCompleted");
                if (listener != null) {
                    listener.onCompleted(meetSession);
                }
            }

            @Override
            public void onFailed(MeetError meetError) {
                Log.e(TAG, "startBinderFilesSharing() failed with errorCode = {}, errorMessage = {}.",
                        meetError.getErrorCode(), meetError.getErrorMessage());
                if (listener != null) {
                    listener.onError(meetError.getErrorCode(), meetError.getErrorMessage());
                }
            }
        });
    }

}
