/*
 * Exposes a live meeting through the MeetSession API by delegating every action to the
 * LiveMeetManager singleton and reporting results through ApiCallback, usually after turning a
 * MeetError into an SDK code and message with ErrorCodeUtils. Event-bus subscriber methods map
 * numeric event types to state enums and pass them to whichever of the twelve listener fields is
 * set. The constructor registers the instance in ActionListenerManager under the meet ID and posts
 * it through StickyEventManager; cleanup undoes both and clears the listeners, and checkup redoes
 * the registration afterwards. Parceling carries only two strings, and unparceling reuses a
 * registered instance when one is found.
 */
package com.belrazo.sdk.meet.impl;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.StickyEventManager;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetExpiredData;
import com.belrazo.sdk.meet.model.MeetParticipant;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.util.Log;

import app.binder.model.RosterParticipant;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

import util.StringUtils;

import app.util.UserCapUtil;

import audio.AudioController;

public class MeetSessionImpl implements MeetSession {
    private static final String TAG = MeetSessionImpl.class.getSimpleName();
    /**
     * Built once in the constructor and never replaced; its ID is the registry key used both when
     * registering and when removing this session, and writeToParcel casts it back to MeetImpl.
     */
    private final Meet meet;

    /**
     * All listener fields start null, and every dispatch checks for null first, so an event with
     * no listener set is simply dropped; cleanup sets each of them back to null.
     */
    private EventListener<MeetSession.ReconnectState> reconnectStateListener;
    private EventListener<Integer> meetExpiredListener;
    private EventListener<MeetExpiredData> meetWillExpiredListener;
    private EventListener<String> recordingUrlReadyListener;
    private EventListener<List<User>> usersInvitedListener;
    private EventListener<Void> meetEndedListener;
    private EventListener<VideoState> videoStateListener;
    private EventListener<VoIPState> voIPStateListener;
    private EventListener<ScreenShareState> screenShareStateListener;
    private EventListener<MeetParticipant> participantUpdatedListener;
    private EventListener<MeetParticipant> participantLeftListener;
    private EventListener<MeetParticipant> participantJoinedListener;


    /**
     * Registration happens here rather than in obtainSession, so every new instance, including one
     * built while unparceling, becomes findable under (meet ID, "MeetSession") straight away.
     */
    public MeetSessionImpl(UserBinder page) {
        this.meet = new MeetImpl(page);

        ActionListenerManager.getInstance().putObject(meet.getID(), "MeetSession", this);

        StickyEventManager.postSticky(this);

        // Marks the registrations just made as live, so checkup does nothing until cleanup has
        // run.
        cleanedUp = false;
    }

    /**
     * Returns null for a null page; otherwise it looks up a session by the page's meet session key
     * and returns that same object, listeners included, before falling back to a new instance that
     * registers itself.
     */
    private static MeetSessionImpl obtainSession(UserBinder page) {
        if (page == null) {
            return null;
        }

        // try to find MeetSession object first
        MeetSessionImpl meetSession = (MeetSessionImpl) ActionListenerManager
                .getInstance().getObject(page.getMeetSessionKey(), "MeetSession");
        if (meetSession != null) {
            return meetSession;
        }

        return new MeetSessionImpl(page);
    }

    /**
     * Reads the two strings in the same order writeToParcel writes them, ID first and then session
     * key; swapping the order on either side would mix the values up.
     */
    public static final Parcelable.Creator<MeetSession> CREATOR = new Parcelable.Creator<MeetSession>() {
        @Override
        public MeetSession createFromParcel(Parcel source) {
            String id = source.readString();
            String sessionKey = source.readString();

            // The rebuilt UserBinder carries only the ID and the session key; every other field
            // stays at whatever a fresh UserBinder holds.
            UserBinder userBinder = new UserBinder();
            userBinder.setId(id);
            userBinder.setMeetSessionKey(sessionKey);
            return obtainSession(userBinder);
        }

        @Override
        public MeetSession[] newArray(int size) {
            return new MeetSession[size];
        }
    };

    /**
     * Null input gives null, not an empty list; each element is cast to RosterParticipant, so any
     * other MeetingParticipant type would throw ClassCastException. A new wrapper list is built on
     * every call.
     */
    private List<MeetParticipant> toParticipants(List<MeetingParticipant> participants) {
        if (participants != null) {
            List<MeetParticipant> ret = new ArrayList<MeetParticipant>();
            for (MeetingParticipant p : participants) {
                ret.add(new MeetParticipantImpl((RosterParticipant) p));
            }
            return ret;
        }
        return null;
    }

    /**
     * Set to true only by cleanup and read only by checkup; nothing in this class sets it back to
     * false after a cleanup.
     */
    private boolean cleanedUp = false;

    /**
     * Because the flag stays true, every call after a cleanup repeats both steps; the listeners
     * that cleanup cleared are not restored.
     */
    public void checkup() {
        if (cleanedUp) {
            ActionListenerManager.getInstance().putObject(meet.getID(), "MeetSession", this);
            StickyEventManager.postSticky(this);
        }
    }

    @Override
    public void cleanup() {
        setOnMeetEndedEventListener(null);
        setOnMeetExpiredEventListener(null);
        setOnMeetWillExpiredEventListener(null);
        setOnReconnectEventListener(null);
        setOnRecordingUrlReadyEventListener(null);
        setOnScreenShareStateEventListener(null);
        setOnVideoStateEventListener(null);
        setOnVoIPStateEventListener(null);
        setOnUsersInvitedEventListener(null);
        setOnParticipantUpdatedEventListener(null);
        setOnParticipantJoinedEventListener(null);
        setOnParticipantLeftEventListener(null);
        StickyEventManager.removeSticky(this);
        ActionListenerManager.getInstance().removeObject(meet.getID(), "MeetSession");
        cleanedUp = true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Meet getMeet() {
        return this.meet;
    }

    @Override
    public List<MeetParticipant> getParticipants() {
        return toParticipants(LiveMeetManager.getInstance().getParticipants());
    }

    public EventListener<List<User>> getOnUsersInvitedEventListener() {
        return usersInvitedListener;
    }

    public EventListener<Integer> getOnMeetExpiredEventListener() {
        return meetExpiredListener;
    }

    public EventListener<MeetExpiredData> getOnMeetWillExpiredEventListener() {
        return meetWillExpiredListener;
    }

    public EventListener<String> getOnRecordingUrlReady() {
        return recordingUrlReadyListener;
    }

    @Override
    public void endOrLeaveMeet(@NonNull ApiCallback<String> callback) {
        Log.i(TAG, "endOrLeaveMeet() called with: apiCallback = {}", callback);
        String id = LiveMeetManager.getInstance().getSessionKey();
        LiveMeetManager.getInstance().leaveMeet2(new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "endOrLeaveMeet: success with meetId = {}", id);
                if (callback != null) {
                    callback.onCompleted(id);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "endOrLeaveMeet: onFailed() called with: error = {}", error);
                if (callback != null) {
                    int errorCode = ErrorCodeUtils.convertToSDKErrorCode(error);
                    String message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                    callback.onError(errorCode, message);
                }
            }
        });
    }


    @Override
    public void forceEndMeet(@NonNull ApiCallback<String> callback) {
        Log.i(TAG, "endOrLeaveMeet() called with: apiCallback = {}", callback);
        String id = LiveMeetManager.getInstance().getSessionKey();
        LiveMeetManager.getInstance().leaveOrEndMeet(true, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "endOrLeaveMeet: success with meetId = {}", id);
                if (callback != null) {
                    callback.onCompleted(id);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "endOrLeaveMeet: onFailed() called with: error = {}", error);
                if (callback != null) {
                    int errorCode = ErrorCodeUtils.convertToSDKErrorCode(error);
                    String message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    @Override
    public void inviteParticipants(List<User> participants, @NonNull ApiCallback<Void> callback) {
        Log.i(TAG, "inviteParticipants() called with: users\u3002size = {}, apiCallback = {}", participants.size(), callback);
        LiveMeetManager liveMeetManager = LiveMeetManager.getInstance();
        String oldMeetId = liveMeetManager.getSessionKey();
        InteractorFactory.getInstance().makeUserCapInteractor().deleteFlow(oldMeetId, new app.callback.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                // Counts the new invitees plus roster entries whose invite state is JOINED; a
                // limit of zero or less turns the check off. Example: limit 10, 3 invitees and 8
                // joined gives 11, which exceeds 10 and reports code 4; with 7 joined the total is
                // 10 and the invite goes ahead. An invitee who has already joined is counted
                // twice.
                long limit = UserCapUtil.getOrgSessionUsersMax();
                int newParticipantsSize = participants.size();
                List<MeetingParticipant> currentParticipants = liveMeetManager.getParticipants();
                for (MeetingParticipant participant : currentParticipants
                ) {
                    if (participant != null && (participant instanceof RosterParticipant) && ((RosterParticipant) participant).getInviteState() == RosterParticipant.InviteState.JOINED) {
                        newParticipantsSize++;
                    }
                }
                if (limit > 0 && newParticipantsSize > limit) {
                    Log.e(TAG, "inviteParticipants: number of meet members exceeded.");
                    if (callback != null) {
                        String message = ErrorCodeUtils.convertToSDKErrorMessage(4);
                        callback.onError(4, message);
                    }
                } else {
                    // Groups unique IDs by org ID, and users whose org ID StringUtils.isEmpty
                    // accepts go to the separate phonesMails list instead. Example: A(org1,u1),
                    // B(org1,u2), C(no org,u3) gives {org1:[u1,u2]} and phonesMails [u3]. Because
                    // empty org IDs never become keys, the keySet check only matches real org IDs.
                    Map<String, List<String>> hashMap = new HashMap<>();
                    List<String> phonesMails = new ArrayList<>();
                    for (User participant : participants
                    ) {
                        if (hashMap.keySet().contains(participant.getOrgId())) {
                            hashMap.get(participant.getOrgId()).add(participant.getUniqueId());
                        } else {
                            if (StringUtils.isEmpty(participant.getOrgId())) {
                                phonesMails.add(participant.getUniqueId());
                            } else {
                                List<String> uniqueIds = new ArrayList<>();
                                uniqueIds.add(participant.getUniqueId());
                                hashMap.put(participant.getOrgId(), uniqueIds);
                            }
                        }
                    }
                    // The grouped IDs go in as the fifth and sixth arguments, with the leading
                    // four null and an empty string after them; success reports null to the
                    // caller.
                    LiveMeetManager.getInstance().inviteToMeet(null, null, null, null, phonesMails, hashMap, "", new Callback<Void>() {
                        @Override
                        public void onCompleted(Void aVoid) {
                            Log.i(TAG, "inviteParticipants: success");
                            if (callback != null) {
                                callback.onCompleted(null);
                            }
                        }

                        @Override
                        public void onFailed(MeetError error) {
                            Log.e(TAG, "inviteParticipants: onFailed() called with: error = {}", error);
                            if (callback != null) {
                                int errorCode = ErrorCodeUtils.convertToSDKErrorCode(error);
                                String message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                                callback.onError(errorCode, message);
                            }
                        }
                    });
                }
            }

            // deleteFlow reports an integer code rather than a MeetError, so the int overload of
            // convertToSDKErrorCode is used here.
            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "inviteParticipants: onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                if (callback != null) {
                    errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    String message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                    callback.onError(errorCode, message);
                }
            }
        });

    }

    @Override
    public void inviteParticipants(String orgId, @NonNull List<String> participants, @NonNull ApiCallback<Void> callback) {
        Log.i(TAG, "inviteParticipants() called with: orgId = {}, uniqueIDs = {}, apiCallback = {}", orgId, participants, callback);
        LiveMeetManager liveMeetManager = LiveMeetManager.getInstance();
        String oldMeetId = liveMeetManager.getSessionKey();
        InteractorFactory.getInstance().makeUserCapInteractor().deleteFlow(oldMeetId, new app.callback.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                long limit = UserCapUtil.getOrgSessionUsersMax();
                int newParticipantsSize = participants.size();
                List<MeetingParticipant> currentParticipants = liveMeetManager.getParticipants();
                for (MeetingParticipant participant : currentParticipants
                ) {
                    if (participant != null && (participant instanceof RosterParticipant) && ((RosterParticipant) participant).getInviteState() == RosterParticipant.InviteState.JOINED) {
                        newParticipantsSize++;
                    }
                }
                if (limit > 0 && newParticipantsSize > limit) {
                    Log.e(TAG, "inviteParticipants: number of meet members exceeded.");
                    if (callback != null) {
                        String message = ErrorCodeUtils.convertToSDKErrorMessage(4);
                        callback.onError(4, message);
                    }
                } else {
                    Map<String, List<String>> hashMap = new HashMap<>();
                    String myOrg = TextUtils.isEmpty(orgId) ?
                            liveMeetManager.getMyRoster().getOrgId() : orgId;
                    // The caller's list object itself becomes the map value, and the phone/mail
                    // argument below is null, since this overload only invites by org.
                    hashMap.put(myOrg, participants);
                    LiveMeetManager.getInstance().inviteToMeet(null, null, null, null, null, hashMap, "", new Callback<Void>() {
                        @Override
                        public void onCompleted(Void aVoid) {
                            Log.i(TAG, "inviteParticipants: success");
                            if (callback != null) {
                                callback.onCompleted(null);
                            }
                        }

                        @Override
                        public void onFailed(MeetError error) {
                            Log.e(TAG, "inviteParticipants: onFailed() called with: error = {}", error);
                            if (callback != null) {
                                int errorCode = ErrorCodeUtils.convertToSDKErrorCode(error);
                                String message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                                callback.onError(errorCode, message);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "inviteParticipants: onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                if (callback != null) {
                    errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    String message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    @Override
    public void joinVoIP(boolean join, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "joinVoIP() called with: status = {}, apiCallback = {}", join, apiCallback);
        LiveMeetManager.getInstance().joinAudioWithVoip(join, true, new LiveMeetManager.AudioJoinListener() {
            @Override
            public void onError(MeetError error) {
                Log.e(TAG, "joinVoIP(): onError() called with: errorCode = {}, message = {}", error.getCode(), error.getMessage());
                apiCallback.onError(error.getCode(), error.getMessage());
            }

            @Override
            public void onSuccess() {
                Log.i(TAG, "joinVoIP() called success.");
                apiCallback.onCompleted(null);
            }
        });
    }

    @Override
    public void leaveVoIP() {
        Log.i(TAG, "leaveVoIP() called.");
        LiveMeetManager.getInstance().leaveAudio(new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
            }

            @Override
            public void onFailed(MeetError error) {
            }
        });
    }

    @Override
    public void setOnUsersInvitedEventListener(EventListener<List<User>> listener) {
        this.usersInvitedListener = listener;
    }

    @Override
    public void setOnMeetEndedEventListener(EventListener<Void> listener) {
        this.meetEndedListener = listener;
    }

    @Override
    public void setOnMeetExpiredEventListener(EventListener<Integer> listener) {
        this.meetExpiredListener = listener;
    }

    @Override
    public void setOnMeetWillExpiredEventListener(EventListener<MeetExpiredData> listener) {
        this.meetWillExpiredListener = listener;
    }

    @Override
    public void setOnParticipantJoinedEventListener(EventListener<MeetParticipant> listener) {
        this.participantJoinedListener = listener;
    }

    @Override
    public void setOnParticipantLeftEventListener(EventListener<MeetParticipant> listener) {
        this.participantLeftListener = listener;
    }

    @Override
    public void setOnParticipantUpdatedEventListener(EventListener<MeetParticipant> listener) {
        this.participantUpdatedListener = listener;
    }

    @Override
    public void setOnReconnectEventListener(EventListener<ReconnectState> listener) {
        this.reconnectStateListener = listener;
    }

    @Override
    public void setOnRecordingUrlReadyEventListener(EventListener<String> l) {
        this.recordingUrlReadyListener = l;
    }

    @Override
    public void setOnScreenShareStateEventListener(EventListener<ScreenShareState> listener) {
        this.screenShareStateListener = listener;
    }

    @Override
    public void setOnVideoStateEventListener(EventListener<VideoState> listener) {
        this.videoStateListener = listener;
    }

    @Override
    public void setOnVoIPStateEventListener(EventListener<VoIPState> listener) {
        this.voIPStateListener = listener;
    }

    @Override
    public void startFileSharing(String fileId, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "startFileSharing() called with filePath = {}, callback = {}.", fileId, apiCallback);
        LiveMeetManager.getInstance().startShareWithFile(fileId, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "startFileSharing() success.");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "startFileSharing(): onError() called with: errorCode = {}, message = {}", error.getCode(), error.getMessage());
                int errorCode = ErrorCodeUtils.convertToSDKErrorCode(error);
                String message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, message);
            }
        });
    }

    @Override
    public void startScreenSharing(@NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "startScreenSharing() called with callback = {}.", apiCallback);
        LiveMeetManager.getInstance().startScreenShare(null, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "startScreenSharing() success.");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "startScreenSharing(): onError() called with: errorCode = {}, message = {}", error.getCode(), error.getMessage());
                int errorCode = ErrorCodeUtils.convertToSDKErrorCode(error);
                String message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, message);
            }
        });
    }

    @Override
    public void startVideo(int camPos, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "startVideo() called with cameraId = {}, callback = {}.", camPos, apiCallback);
        LiveMeetManager.getInstance().startVideoWithCamera(camPos, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "startVideo() success.");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "startVideo(): onError() called with: errorCode = {}, message = {}", error.getCode(), error.getMessage());
                int errorCode = ErrorCodeUtils.convertToSDKErrorCode(error);
                String message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, message);
            }
        });
    }

    @Override
    public void startWhiteBoardSharing(String fileId, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "startWhiteBoardSharing() called with filename = {}, callback = {}.", fileId, apiCallback);
        LiveMeetManager.getInstance().startShareWhiteBoard(fileId, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "startWhiteBoardSharing() success.");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "startWhiteBoardSharing(): onError() called with: errorCode = {}, message = {}", error.getCode(), error.getMessage());
                apiCallback.onError(error.getCode(), error.getMessage());
            }
        });
    }

    @Override
    public void turnOnSpeaker(boolean on) {
        Log.i(TAG, "turnOnSpeaker() called with speakerOn = {}.", on);
        AudioController ac = LiveMeetManager.getInstance().getAudioRouteManager();
        if (ac != null) {
            ac.setSpeakerOn(on);
        }
    }

    /**
     * Fails with (0, "") when the caller's own roster is missing, when that roster is not in the
     * VoIP channel, or when there is no audio provider; only after these guards does it decide
     * between mute, unmute or an immediate success.
     */
    public void mute(boolean toMute, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "mute() called with mute = {}, listener = {}", toMute, apiCallback);
        RosterParticipant rosterParticipant = LiveMeetManager.getInstance().getMyRoster();
        if (rosterParticipant == null) {
            Log.e(TAG, "mute failed with my roster null.");
            apiCallback.onError(0, "");
            return;
        }
        if (!rosterParticipant.isInVoipChannel() || LiveMeetManager.getInstance().getAudioProvider() == null) {
            Log.e(TAG, "mute failed : VOIP channel {} and VOIP provider is {}.", rosterParticipant.isInVoipChannel(), LiveMeetManager.getInstance().getAudioProvider());
            if (apiCallback != null) {
                apiCallback.onError(0, "");
            }
            return;
        }
        // Shared by the mute and unmute paths; failures pass the MeetError code and message
        // through unconverted.
        Callback<Void> callback = new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "mute() success.");
                if (apiCallback != null) {
                    apiCallback.onCompleted(aVoid);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "mute() failed with errorCode = {} and errorMessage = {}", error.getCode(), error.getMessage());
                if (apiCallback != null) {
                    apiCallback.onError(error.getCode(), error.getMessage());
                }
            }
        };

        // The guard above already ensures the roster is in the VoIP channel, so this reduces to
        // four cases: unmute while muted calls unmute; unmute while unmuted and mute while muted
        // both succeed at once; mute while unmuted calls mute.
        if (!toMute || (rosterParticipant.isInVoipChannel() && rosterParticipant.isVoipMuted())) {
            if (!toMute && rosterParticipant.isInVoipChannel() && rosterParticipant.isVoipMuted()) {
                LiveMeetManager.getInstance().getAudioProvider().unmute(callback);
            } else {
                Log.i(TAG, "mute() done, already in {} status.", toMute ? "mute" : "unmute");
                if (apiCallback != null) {
                    apiCallback.onCompleted(null);
                }
            }
        } else {
            LiveMeetManager.getInstance().getAudioProvider().mute(callback);
        }
    }

    /**
     * EventBus subscriber: it receives events only while this object is registered with the bus.
     * Types 1794 and 1795 become VoIP_JOINED and VoIP_LEFT; every other type is ignored.
     */
    @Subscribe
    public void onAudioEvent(StickyEventManager.ObjectEvent evt) {
        switch (evt.getType()) {
            case 1794:
                if (voIPStateListener != null) {
                    voIPStateListener.onEvent(VoIPState.VoIP_JOINED);
                }
                break;

            case 1795:
                if (voIPStateListener != null) {
                    voIPStateListener.onEvent(VoIPState.VoIP_LEFT);
                }
                break;

            default:
                break;
        }
    }

    /**
     * For type 1025 only a participant whose invite state is JOINED reaches the joined listener,
     * and other states are dropped. Types 1026 and 1027 wrap the event's participant without any
     * state check. Every delivery builds a new MeetParticipantImpl.
     */
    @Subscribe
    public void onRosterEvent(StickyEventManager.BinderPageEvent evt) {
        switch (evt.getType()) {
            case 1025:
                RosterParticipant participant = evt.page;
                if (participant.getInviteState() == RosterParticipant.InviteState.JOINED) {
                    if (participantJoinedListener != null) {
                        participantJoinedListener.onEvent(new MeetParticipantImpl(participant));
                    }
                }
                break;
            case 1026:
                if (participantUpdatedListener != null) {
                    participantUpdatedListener.onEvent(new MeetParticipantImpl(evt.page));
                }
                break;

            case 1027:
                if (participantLeftListener != null) {
                    participantLeftListener.onEvent(new MeetParticipantImpl(evt.page));
                }
                break;

            case 1033:
                if (videoStateListener != null) {
                    // Only an extra that equals Boolean.TRUE counts as started; false, null or any
                    // other value is reported as VIDEO_STOPPED.
                    videoStateListener.onEvent(Boolean.TRUE.equals(evt.extra) ? VideoState.VIDEO_STARTED : VideoState.VIDEO_STOPPED);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Types 519 and 520 become screen-share started and stopped; nothing else from this event type
     * is forwarded.
     */
    @Subscribe
    public void onShareEvent(StickyEventManager.QuadEvent evt) {
        switch (evt.getType()) {
            case 519:
                if (screenShareStateListener != null) {
                    screenShareStateListener.onEvent(ScreenShareState.SCREEN_SHARE_STARTED);
                }
                break;

            case 520:
                if (screenShareStateListener != null) {
                    screenShareStateListener.onEvent(ScreenShareState.SCREEN_SHARE_STOPPED);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Type 257 notifies the ended listener with null and only then calls cleanup. Calling cleanup
     * first would null the listener before it could be notified.
     */
    @Subscribe
    public void onSubscribeEvent(StickyEventManager.ValueEvent evt) {
        switch (evt.getType()) {

            case 257:
                if (meetEndedListener != null) {
                    meetEndedListener.onEvent(null);
                }
                cleanup();
                break;

            // Types 263 to 266 each map to one ReconnectState; their order in the switch has no
            // effect.
            case 265:
                if (reconnectStateListener != null) {
                    reconnectStateListener.onEvent(ReconnectState.RECONNECTING);
                }
                break;

            case 264:
                if (reconnectStateListener != null) {
                    reconnectStateListener.onEvent(ReconnectState.RECONNECTED);
                }
                break;

            case 263:
                if (reconnectStateListener != null) {
                    reconnectStateListener.onEvent(ReconnectState.RECONNECT_FAILED);
                }
                break;

            case 266:
                if (reconnectStateListener != null) {
                    reconnectStateListener.onEvent(ReconnectState.RECONNECT_TIMEOUT);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Writes the ID and then the session key, matching the order CREATOR reads them. Listeners and
     * other state are not written, so the receiving side gets them only when obtainSession finds
     * an instance that is already registered. The cast holds because the constructor always builds
     * a MeetImpl.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeString(((MeetImpl) meet).getUserBinder().getId());
        parcel.writeString(((MeetImpl) meet).getUserBinder().getSessionKey());
    }
}
