/*
 * Holds the listeners, button callbacks and config that a host app supplies for one meet session,
 * and builds the fragment that shows the session. When built with a non-null session, the
 * controller registers itself with ActionListenerManager under the name "MeetSessionController"
 * and the session key LiveMeetManager reports at that moment. cleanup removes that registration
 * under the same stored key. Setters only store their argument, and getters return it unchanged,
 * except that the config getter falls back to a default. A null session skips registration, makes
 * checkup do nothing and makes createMeetFragment return null.
 */
package com.belrazo.sdk.meet.impl;

import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetContainerFragment;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.controller.MeetSessionConfig;
import com.belrazo.sdk.meet.controller.MeetSessionController;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.util.Log;

import meet.call.CallFragment;
import meet.call.CallSessionManager;

public class MeetSessionControllerImpl implements MeetSessionController {
    private static final String TAG = "MeetSessionControllerImpl";
    private final MeetSession meetSession;
    private ActionListener<Void> endOrLeaveMeetActionListener;
    private ActionListener<Void> inviteMemberActionListener;
    private ActionListener<User> memberProfileActionListener;
    private ActionListener<Void> switchToNormalViewActionListener;
    private ActionListener<Void> switchToFloatingViewActionListener;
    private MeetSessionConfig meetSessionConfig;
    private ActionListener<Void> addSharingFilesActionListener;
    private ActionListener<ApiCallback<Boolean>> twoFAActionListener;
    private ApiCallback<Button> onAudioButtonCreatedCallback;
    private ApiCallback<Button> onSpeakerButtonCreatedCallback;
    private ActionListener<Void> moreFilesActionListener;
    /**
     * Kept so that cleanup removes the entry under the key used at registration, even if
     * LiveMeetManager reports a different key by then. It stays null when the session is null.
     */
    private String registeredSessionKey;

    public MeetSessionControllerImpl(MeetSession meetSession) {
        this.meetSession = meetSession;
        if (meetSession != null) {
            // The key is read once, here; later changes in LiveMeetManager do not move this
            // registration.
            registeredSessionKey = LiveMeetManager.getInstance().getSessionKey();
            ActionListenerManager.getInstance().putObject(registeredSessionKey, "MeetSessionController", this);
        }
    }

    /**
     * Requires the session to be a MeetSessionImpl, since it is cast before the call is forwarded;
     * a null session makes this a no-op.
     */
    public void checkup() {
        if (meetSession != null) {
            ((MeetSessionImpl) meetSession).checkup();
        }
    }

    @Override
    public void cleanup() {
        // While a meet is in progress, nothing is cleared or unregistered, so cleanup must be
        // called again after the meet ends to take effect.
        if (LiveMeetManager.isMeetInProgress()) {
            return;
        }
        // Passing null through each setter clears its field, so afterwards every getter returns
        // null except getMeetSessionConfig, which returns a fresh default.
        setEndOrLeaveMeetActionListener(null);
        setInviteMemberActionListener(null);
        setMemberProfileActionListener(null);
        setSwitchToNormalViewActionListener(null);
        setSwitchToFloatingViewActionListener(null);
        setMeetSessionConfig(null);
        setAddSharingFilesActionListener(null);
        set2FAActionListener(null);
        setOnAudioButtonCreatedCallback(null);
        setOnSpeakerButtonCreatedCallback(null);
        setMoreFilesActionListener(null);
        // Only a non-null session was registered by the constructor, so only then is there an
        // entry to remove.
        if (meetSession != null) {
            // This removes by the same session key the constructor registered under.
            ActionListenerManager.getInstance().removeObject(registeredSessionKey, "MeetSessionController");
        }
    }

    @Override
    public Fragment createMeetFragment() {
        Log.i(TAG, "createMeetFragment() called");
        // Callers must handle a null result here, since no fragment is built without a session.
        if (meetSession == null) {
            Log.e(TAG, "meetSession can not be null, maybe you create MeetSessionController with null!!!");
            return null;
        }
        // The fragment type depends on CallSessionManager: a non-null call session gives a
        // CallFragment, and otherwise a MeetContainerFragment. Each call creates a new fragment
        // instance.
        Fragment fragment;
        //audio call
        if (CallSessionManager.getInstance().getCallSession() != null) {
            Log.i(TAG, "createMeetFragment: it is audio call");
            fragment = new CallFragment();
        } else {
            fragment = new MeetContainerFragment();
        }
        return fragment;
    }

    @Override
    public void setEndOrLeaveMeetActionListener(ActionListener<Void> listener) {
        this.endOrLeaveMeetActionListener = listener;
    }

    public ActionListener<Void> getEndOrLeaveMeetActionListener() {
        return endOrLeaveMeetActionListener;
    }

    @Override
    public void setInviteMemberActionListener(ActionListener<Void> listener) {
        this.inviteMemberActionListener = listener;
    }

    public ActionListener<Void> getInviteMemberActionListener() {
        return inviteMemberActionListener;
    }

    @Override
    public void setMemberProfileActionListener(ActionListener<User> listener) {
        this.memberProfileActionListener = listener;
    }

    public ActionListener<User> getMemberProfileActionListener() {
        return memberProfileActionListener;
    }

    @Override
    public void setSwitchToNormalViewActionListener(ActionListener<Void> listener) {
        this.switchToNormalViewActionListener = listener;
    }

    public ActionListener<Void> getSwitchToNormalViewActionListener() {
        return this.switchToNormalViewActionListener;
    }

    @Override
    public void setSwitchToFloatingViewActionListener(ActionListener<Void> listener) {
        this.switchToFloatingViewActionListener = listener;
    }

    public ActionListener<Void> getSwitchToFloatingViewActionListener() {
        return this.switchToFloatingViewActionListener;
    }

    /**
     * Never returns null. When no config is set, each call builds a new default MeetSessionConfig
     * that is not stored, so changes made to the returned object are lost on the next call.
     */
    public MeetSessionConfig getMeetSessionConfig() {
        return this.meetSessionConfig != null ? this.meetSessionConfig : new MeetSessionConfig();
    }

    @Override
    public void setMeetSessionConfig(MeetSessionConfig config) {
        this.meetSessionConfig = config;
    }

    @Override
    public MeetSession getMeetSession() {
        return this.meetSession;
    }

    public ActionListener<Void> getAddSharingFilesActionListener() {
        return addSharingFilesActionListener;
    }

    @Override
    public void setAddSharingFilesActionListener(ActionListener<Void> listener) {
        this.addSharingFilesActionListener = listener;
    }

    /**
     * The listener is handed an ApiCallback<Boolean> as its argument, through which it reports its
     * result back.
     */
    public ActionListener<ApiCallback<Boolean>> get2FAActionListener() {
        return twoFAActionListener;
    }

    @Override
    public void set2FAActionListener(ActionListener<ApiCallback<Boolean>> listener) {
        this.twoFAActionListener = listener;
    }

    /**
     * The button callbacks are only stored here; getOnAudioButtonCreatedCallback returns whatever
     * was last set, including null.
     */
    @Override
    public void setOnAudioButtonCreatedCallback(ApiCallback<Button> callback) {
        this.onAudioButtonCreatedCallback = callback;
    }

    public ApiCallback<Button> getOnAudioButtonCreatedCallback() {
        return this.onAudioButtonCreatedCallback;
    }

    @Override
    public void setOnSpeakerButtonCreatedCallback(ApiCallback<Button> callback) {
        this.onSpeakerButtonCreatedCallback = callback;
    }

    public ApiCallback<Button> getOnSpeakerButtonCreatedCallback() {
        return this.onSpeakerButtonCreatedCallback;
    }

    /**
     * As with the other setters, passing null clears this listener; cleanup relies on that.
     */
    @Override
    public void setMoreFilesActionListener(ActionListener<Void> actionListener) {
        this.moreFilesActionListener = actionListener;
    }

    public ActionListener<Void> getMoreFilesActionListener() {
        return this.moreFilesActionListener;
    }
}
