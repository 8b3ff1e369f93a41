/*
 * Answers feature and permission questions for the current binder by combining organization group
 * flags with the user's role permissions. Group flags mostly come from controller.getGroup() on
 * every call, while a few methods read the binderInfo cached at construction or after an async
 * load. The role, held in permissions, starts from the session and is replaced when the session
 * reports new details or when refreshPermissions fetches the org's guest role. Two listener sets
 * are notified separately: listeners on role changes and extraListeners on group updates.
 * clearListeners undoes the registrations made in the constructor.
 */
package app.board;

import android.text.TextUtils;

import androidx.collection.ArraySet;

import app.callback.BinderController;
import app.callback.Callback;
import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.util.Log;
import app.binder.model.Group2;
import app.binder.model.UserRole;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class BinderFeatures {
    /**
     * Notified when the session delivers a new role; ArraySet ignores a listener added twice.
     */
    private final Set<BinderListener> listeners = new ArraySet<>();
    /**
     * Notified when the attached group reports an update.
     */
    private final Set<BinderListener> extraListeners = new ArraySet<>();
    private final GroupManager controller;
    /**
     * The group cached at construction, replaced by the loadGroup result, which may be null.
     */
    private Group2 binderInfo;
    private final BinderController session;
    /**
     * The role that every permission check reads; it is replaced by sessionListener and by
     * refreshPermissions.
     */
    private UserRole permissions;
    private static final String logTag = "b";
    private final BinderController.DetailListener sessionListener
            = new BinderController.DetailListener() {
        @Override
        public void onDetailLoaded(final UserRole detail) {
            // The role is stored before listeners run, so a listener that calls back into the
            // getters sees the new role.
            permissions = detail;
            // Iterates over a copy so a listener may add or remove listeners during onChanged
            // without disturbing the loop.
            final List<BinderListener> tempList = new ArrayList<>(listeners);
            for (final BinderListener listener : tempList)
                listener.onChanged();
        }
    };

    /**
     * Only onGroupUpdated acts; subscription and error events are ignored.
     */
    private final Group2.GroupListener controllerListener = new Group2.GroupListener() {
        @Override
        public void onGroupSubscribed() {
        }

        @Override
        public void onGroupUpdated() {
            // Same copy pattern as for role changes, and only extraListeners hear group updates.
            final List<BinderListener> tempList = new ArrayList<>(extraListeners);
            for (final BinderListener listener : tempList)
                listener.onChanged();
        }

        @Override
        public void onError(final int errCode, final String errMessage) {
        }
    };

    BinderFeatures(GroupManager controller, BinderController session) {
        this.controller = controller;
        binderInfo = controller.getGroup();
        // With no group id yet, the group is loaded asynchronously and replaces binderInfo when it
        // arrives. controllerListener is attached to the present group or to the loaded one.
        if (TextUtils.isEmpty(binderInfo.getGroupId())) {
            controller.loadGroup(new Callback<Group2>() {
                @Override
                public void onCompleted(final Group2 item) {
                    // Replaces the cached group even when the result is null, but attaches the
                    // listener only to a non-null group.
                    binderInfo = item;
                    if (item != null) {
                        item.addListener(controllerListener);
                    }
                }

                @Override
                public void onError(final int errCode, final String errMessage) {
                }
            });
        } else {
            binderInfo.addListener(controllerListener);
        }
        this.session = session;
        CurrentUser me = session.getBinderInfo();
        // Starts from the session's role. When the current user is absent or has no user id, the
        // org's guest role is requested as well and replaces this role only when that request
        // answers.
        permissions = session.getMiviBex();
        if (me == null || TextUtils.isEmpty(me.getUserId())) {
            refreshPermissions();
        }
        session.addDetailListener(sessionListener);
    }

    public boolean canStartRecording() {
        // Until loadGroup answers, binderInfo still holds the group from construction. It is null
        // only when the load answered with null, and then the role permission alone decides.
        if (binderInfo == null) {
            return permissions.canShareInternally();
        }
        return binderInfo.isCopyToEnabled() && permissions.canShareInternally();
    }

    /**
     * Drops all listeners of both sets and detaches from the session and from whichever group
     * binderInfo holds at that moment.
     */
    void clearListeners() {
        listeners.clear();
        extraListeners.clear();
        if (binderInfo != null) {
            binderInfo.removeListener(controllerListener);
        }
        session.removeDetailListener(sessionListener);
    }

    public boolean isAutoRecordMeetEnabled() {
        boolean autoRecording = false;
        // An explicit meet auto-record setting wins when present; otherwise the
        // start-with-recording flag decides. For example, no setting and start-with-recording true
        // gives true.
        if (getBinderInfo().hasMeetAutoRecordingSetting()) {
            autoRecording = getBinderInfo().isMeetAutoRecordingEnabled();
            Log.d(logTag, "isAutoRecordMeetEnable enable_meet_auto_recording exist autoRecording = {}", autoRecording);

        } else {
            autoRecording = getBinderInfo().isStartWithRecording();
            Log.d(logTag, "isAutoRecordMeetEnable enable_meet_auto_recording not exist autoRecording = {}", autoRecording);
        }
        return autoRecording;
    }

    public void refreshPermissions() {
        // Does nothing without a controller. The result lands asynchronously, and no listener is
        // notified of it.
        if (controller == null) return;
        controller.getOrg(new Callback<Group2>() {
            @Override
            public void onCompleted(final Group2 info) {
                // A null guest role, like any error, falls back to the session's role.
                permissions = info.getGuestRole();
                if (permissions == null) {
                    permissions = session.getMiviBex();
                }
            }

            @Override
            public void onError(final int errCode, final String errMessage) {
                permissions = session.getMiviBex();
            }
        });
    }

    /**
     * Reads the controller's current group on each call, unlike the cached binderInfo field.
     */
    private Group2 getBinderInfo() {
        return controller.getGroup();
    }

    public boolean canShareScreen() {
        return getBinderInfo().isShowMeetShareScreen() && permissions.canShareScreen();
    }

    public boolean canSignFiles() {
        return getBinderInfo().isESignEnabled() && permissions.canSignFiles();
    }

    /**
     * True only when the role may both start chats and invite from contacts; isEnabled checks the
     * same pair.
     */
    public boolean canDeleteBinder() {
        return permissions.canStartChat() && permissions.canInviteFromContact();
    }

    /**
     * Same conditions as isMeetingEnabled.
     */
    public boolean canViewNotes() {
        return getBinderInfo().isCallEnabled() && permissions.canStartInstantMeet();
    }

    public boolean isBinderOpen() {
        return getBinderInfo().isBinderOpen();
    }

    /**
     * Same value as getTimeWindow and getDefaultExpireTime.
     */
    public long getContentEditableInterval() {
        return getBinderInfo().getContentEditableInterval();
    }

    public boolean isCalendarEnabled() {
        // Reads the cached binderInfo, not controller.getGroup().
        return binderInfo.isCalendarEnabled();
    }

    public boolean isContentLibraryEnabled() {
        return getBinderInfo().isContentLibraryEnabled();
    }

    public boolean isMemberListVisible() {
        // Reads the idle-alert flag of the cached binderInfo, the same check as
        // isIdleAlertEnabled.
        return binderInfo.isIdleAlertEnabled();
    }

    public boolean isRecordingMeetingsEnabled() {
        return getBinderInfo().isRecordingMeetingsEnabled();
    }

    public boolean isCallEnabled() {
        return getBinderInfo().isCallEnabled();
    }

    public boolean canShowReadReceipt() {
        return permissions.canShowReadReceipt();
    }

    public boolean isVcfEnabled() {
        return getBinderInfo().isVcfEnabled();
    }

    public boolean isAudioEnabled() {
        // Reads the group's show-binder-email-address flag, like isEmailAddressEnabled.
        return getBinderInfo().isShowBinderEmailAddress();
    }

    public boolean canComment() {
        return permissions.isTemplate();
    }

    public boolean isMeetLinkEnabled() {
        return getBinderInfo().isShowMeetLink();
    }

    public boolean canExportPdf() {
        // Same two checks as isVideoEnabled.
        return getBinderInfo().isShowMeetVideo() && permissions.canTurnOnCamera();
    }

    public boolean isSignatureEnabled() {
        // Same flag as isTodoEnabled.
        return getBinderInfo().isShowTodo();
    }

    public interface BinderListener {
        void onChanged();
    }

    public void addListener(final BinderListener listener) {
        listeners.add(listener);
    }

    public void addExtraListener(final BinderListener listener) {
        extraListeners.add(listener);
    }

    public void removeListener(final BinderListener listener) {
        listeners.remove(listener);
    }

    public void removeExtraListener(final BinderListener listener) {
        extraListeners.remove(listener);
    }

    public boolean isAutoRecordReady() {
        // Both conditions must hold: isRecordingMeetingsEnabled and the auto-record setting.
        return isRecordingMeetingsEnabled() && isAutoRecordMeetEnabled();
    }

    public boolean canAccessBusinessDirectory() {
        return permissions.canAccessBusinessDirectory();
    }

    public boolean canAddFile() {
        return permissions.canAddFile();
    }

    public boolean isAcknowledgementEnabled() {
        return getBinderInfo().isAcknowledgementEnabled();
    }

    public boolean isApprovalEnabled() {
        return getBinderInfo().isApprovalEnabled();
    }

    public boolean canCreateClip() {
        return permissions.canCreateClip();
    }

    public boolean isFileRequestEnabled() {
        return getBinderInfo().isFileRequestEnabled();
    }

    public boolean canCreateLocation() {
        return permissions.canCreateLocation();
    }

    public boolean canCreateNote() {
        return permissions.canCreateNote();
    }

    public boolean canAcceptAcd() {
        return permissions.canAcceptAcd();
    }

    public boolean canCreateSign() {
        return getBinderInfo().isESignEnabled() && permissions.canCreateSign();
    }

    public boolean canCreateWhiteboard() {
        return permissions.canCreateWhiteboard();
    }

    public boolean canStartChat() {
        return permissions.canStartChat();
    }

    public boolean canCreateTasks() {
        // Decided by the role's download-file permission alone, the same check as
        // canDownloadFiles.
        return permissions.canDownloadFile();
    }

    public boolean canInviteFromContact() {
        return permissions.canInviteFromContact();
    }

    public boolean canOwnerRemoveMember() {
        return permissions.canOwnerRemoveMember();
    }

    public boolean canExport() {
        // Needs calls enabled, the schedule-meeting UI enabled and the role's schedule permission;
        // isScheduleMeetEnabled and canRepeatMeet give the same answer.
        return getBinderInfo().isCallEnabled()
                && getBinderInfo().isUiEnableScheduleMeeting()
                && permissions.canScheduleMeet();
    }

    public boolean canSendMessage() {
        return permissions.canSendMessage();
    }

    public boolean canSendVoiceMessage() {
        return getBinderInfo().isVoiceMessageEnabled() && permissions.canSendMessage();
    }

    public boolean canAnnotate() {
        return getBinderInfo().isAllowMeetingFilesharing() && permissions.canShareFile();
    }

    // ---- names callers use ----

    /** Copying files to other binders: the org allows copy-to and the role may share internally. */
    public boolean canCopyFiles() {
        // Delegates, so it shares canStartRecording's fallback to the role alone when binderInfo
        // is null.
        return canStartRecording();
    }

    public boolean isAddFileAllowed() {
        return permissions.canAddFile();
    }

    /** Taking a photo adds a file to the binder. */
    public boolean canCaptureImage() {
        return permissions.canAddFile();
    }

    /** Messages may be edited unless the org's editable period is zero. */
    public boolean isEditEnabled() {
        // Any nonzero interval enables editing, including -1 for no limit; only 0 turns it off.
        return getBinderInfo().getContentEditableInterval() != 0;
    }

    public boolean isChatEnabled() {
        return permissions.canStartChat();
    }

    public boolean isEsignEnabled() {
        return getBinderInfo().isESignEnabled();
    }

    /**
     * Same two conditions as canSignFiles.
     */
    public boolean isReassignAllowed() {
        return getBinderInfo().isESignEnabled() && permissions.canSignFiles();
    }

    public boolean isMeetPreviewEnabled() {
        return getBinderInfo().isShowMeetVideo();
    }

    public boolean isIdleAlertEnabled() {
        return binderInfo.isIdleAlertEnabled();
    }

    /** How long content stays editable, in ms; -1 = no limit. */
    public long getTimeWindow() {
        return getBinderInfo().getContentEditableInterval();
    }

    /** The org's limit for editing or deleting sent content (its editable period); -1 = no limit. */
    public long getDefaultExpireTime() {
        return getBinderInfo().getContentEditableInterval();
    }

    // ---- meet / conversation switches callers ask for (the group flag + role permission of the same meaning) ----

    /** The time zone meets are scheduled in: the device's. */
    public String getTimeZoneId() {
        return java.util.TimeZone.getDefault().getID();
    }

    /**
     * Needs the group's meet-video flag and the role's camera permission. isVideoSettingEnabled,
     * isAllVideoSupported, isMeetPreviewEnabled and isVideoAllowed check the flag alone.
     */
    public boolean isVideoEnabled() {
        return getBinderInfo().isShowMeetVideo() && permissions.canTurnOnCamera();
    }

    public boolean isVideoSettingEnabled() {
        return getBinderInfo().isShowMeetVideo();
    }

    public boolean isAllVideoSupported() {
        return getBinderInfo().isShowMeetVideo();
    }

    public boolean isScheduleMeetEnabled() {
        return getBinderInfo().isCallEnabled()
                && getBinderInfo().isUiEnableScheduleMeeting()
                && permissions.canScheduleMeet();
    }

    public boolean isScheduleWithBinderEnabled() {
        // Uses the org's schedule-meeting flag rather than the calls flag and schedule UI flag
        // that isScheduleMeetEnabled checks.
        return getBinderInfo().isScheduleMeetingEnabled() && permissions.canScheduleMeet();
    }

    public boolean canRepeatMeet() {
        return isScheduleMeetEnabled();
    }

    /**
     * Role permission only, with no group flag.
     */
    public boolean canEditMeet() {
        return permissions.canScheduleMeet();
    }

    /** The user's personal meet room binder. */
    public com.belrazo.binder.model.entity.UserBinder getCurrentUserBinder() {
        return session.getUserBinder();
    }

    /** Chats and direct invites are allowed. */
    public boolean isEnabled() {
        return permissions.canStartChat() && permissions.canInviteFromContact();
    }

    /**
     * Asks the SessionManager singleton, not the session passed to the constructor.
     */
    public boolean isConnected() {
        return SessionManager.getInstance().isConnected();
    }

    public boolean isMemberSettingsEnabled() {
        return permissions.canOwnerRemoveMember();
    }

    public boolean isAddMemberAllowed() {
        return permissions.canInviteFromContact();
    }

    public boolean isInviteAllowed() {
        return permissions.canInviteFromContact();
    }

    public boolean isTodoEnabled() {
        return getBinderInfo().isShowTodo();
    }

    public boolean isEmailAddressEnabled() {
        return getBinderInfo().isShowBinderEmailAddress();
    }

    public boolean isTeamSectionEnabled() {
        // A missing current user means no team section.
        CurrentUser me = session.getBinderInfo();
        return me != null && me.isTeamsEnabled();
    }

    public boolean isMeetingEnabled() {
        return getBinderInfo().isCallEnabled() && permissions.canStartInstantMeet();
    }

    public boolean isVoipEnabled() {
        return getBinderInfo().isCallEnabled();
    }

    public boolean canDownloadFiles() {
        return permissions.canDownloadFile();
    }

    /** The org allows video in meets. */
    public boolean isVideoAllowed() {
        return getBinderInfo().isShowMeetVideo();
    }

    /** A link preview is stored with an edited or forwarded message. */
    public boolean isLinkPreviewEnabled() {
        return getBinderInfo().isShowPreviewsForLinks();
    }
}
