/*
 * Drives a live meeting or call screen. User actions from the RoundedShape view go to the
 * LiveMeetManager singleton, and both completion callbacks and EventBus events become view
 * updates. An optional CallSession adds peer info, DTMF and hang-up for one-to-one calls. onCreate
 * must run before onViewCreate, because it creates the BinderRepository that onViewCreate
 * registers listeners on; detachView drops the view and cleanup undoes the registrations. Most
 * callbacks re-check the view for null because they can complete after detachView.
 */
package com.belrazo.binder.ui.meet;

import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Nullable;

import app.action.IBinderAction;
import app.audio.AudioDeviceManager;
import app.binder.client.SyncState;
import app.binder.model.BinderElement;
import app.binder.model.BoardUser;
import app.binder.model.BotVariant;
import app.binder.model.GroupMember;
import app.binder.model.KeyValue;
import app.binder.model.RosterParticipant;
import app.binder.model.TeamGroup;
import app.board.BinderFeatures;
import app.board.SessionManager;
import app.callback.BinderFileInteractor;
import app.callback.BinderFileManager;
import app.callback.BinderRepository;
import app.callback.BinderRequests;
import app.callback.ChatFileCreator;
import app.callback.ChatMessageApi;
import app.callback.PageController;
import app.callback.PresenceInteractor;
import app.callback.ProfileInteractorImpl;
import app.callback.UserBinderInteractorImpl;
import app.callback.BinderApi2;
import app.callback.ContactManager;
import core.AppContext;
import app.util.FilePathUtils;
import app.media.MediaProcessTask;
import app.payload.ItemPayload;
import app.payload.ValueHolder;
import app.share.ScreenInfo;
import util.StringUtils;
import app.util.BinderUtil2;
import app.util.BitmapLoader;
import app.util.MeetErrorUtil;
import app.util.UserNameUtil;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.NestedEntity;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.meetsdk.Annotator;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.MeetingSdk;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.ChatClientInternal;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetParticipant;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.chat.impl.ChatClientImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.impl.AudioCallSessionImpl;
import com.belrazo.sdk2.meet.impl.CallSessionImpl;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;

import meet.call.CallSessionManager;
import meet.session.SessionController;
import galdaza.MeetFeatureConfig;
import galdaza.MeetStateHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class MeetPresenter implements LiveMeetPresenter<RoundedShape>, IBinderAction, BinderApi2.EntityListener {

    private static final String TAG = "c0";
    /**
     * Final, so the instanceof checks in isAudioCallSession and isPbxCallSession give the same
     * answer for the presenter's whole life. Peer info, DTMF, hang-up, call-state refreshes and
     * switchToMeet after invites all go through it when it is set.
     */
    private final CallSession callSession;
    /**
     * Created in onCreate and released and nulled in cleanup. onViewCreate dereferences it without
     * a check, so onViewCreate must come after onCreate and before cleanup.
     */
    private BinderRepository teamManager;
    /**
     * Set by onViewCreate and nulled by detachView. Asynchronous callbacks read it when they
     * complete rather than when they were started, which is why nearly every callback tests it
     * against null before touching the UI.
     */
    private RoundedShape view;
    /**
     * Collects the non-empty unique ids of every contact passed to inviteContacts, across all
     * calls. Duplicates are kept because this is a plain list.
     */
    private List<String> selectedContactIds = new ArrayList<>();
    /**
     * Written from the loadMembers callback and read by subscribeElements, possibly on different
     * threads.
     */
    private AtomicReference<List<BinderElement>> elementsRef = new AtomicReference<>();
    /**
     * Pending binders from the most recent fetchPendingBinders result. subscribeTeams clears this
     * list and later replaces the reference with the callback's list, and the entity listener
     * callbacks add to or remove from whichever list is current.
     */
    private List<BoardUser> teams = new ArrayList<>();
    /**
     * Copied once in onCreate from the profile's binder info. It gates two things in onViewCreate:
     * re-fetching teams after each sync, and registering this presenter as the repository's entity
     * listener.
     */
    private boolean teamsSubscribed = false;
    /**
     * Checked in the BinderPageEvent handler so that video is not joined while the app is in the
     * background.
     */
    private Foreground foreground;
    /**
     * Created in onCreate and marked against the meeting binder there when one exists.
     */
    private ChatMessageApi screenUploader;
    // forwards audio device changes to the view
    private final AudioDeviceManager.OnStateChangedListener audioDeviceListener = new AudioDeviceManager.OnStateChangedListener() {
        @Override
        public void onAudioDeviceChanged(boolean speaker, boolean headset, boolean bluetooth) {
            if (view != null) {
                view.onAudioDeviceChanged(speaker, headset, bluetooth);
            }
        }
    };

    /**
     * Without a call session every call-only path is skipped, and leaveMeet leaves the meet
     * instead of hanging up.
     */
    public MeetPresenter() {
        this(null);
    }

    public MeetPresenter(CallSession callSession) {
        this.callSession = callSession;
    }

    /**
     * Runs when a PBX peer has no display name. It asks the server for contacts matching the SIP
     * number, then adds as a contact the first returned member whose extension, phone or work
     * phone number matches. PhoneNumberUtils.compare matches loosely, so formatting differences do
     * not prevent a match. An empty or null number sends no request at all.
     */
    private void searchOnlineContact(final String sipNumber) {
        //search contacts online with phone number
        if (!StringUtils.isEmpty(sipNumber)) {
            Log.i(TAG, "searchOnline(), search from server.");
            ContactManager.getInstance().searchContacts(sipNumber, new app.callback.Callback<List<GroupMember>>() {
                @Override
                public void onCompleted(final List<GroupMember> members) {
                    Log.i(TAG, "searchOnline(), completed.");
                    // add matched contacts
                    if (members != null) {
                        for (GroupMember member : members) {
                            if (PhoneNumberUtils.compare(member.getExtensionPhoneNumber(), sipNumber) ||
                                    PhoneNumberUtils.compare(member.getPhoneNumber(), sipNumber) ||
                                    PhoneNumberUtils.compare(member.getWorkPhoneNumber(), sipNumber)) {
                                ChatClientImpl.getInstance().addContactWithUserId(member.getUserId(), new ApiCallback<User>() {
                                    @Override
                                    public void onCompleted(User user) {
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorMsg) {
                                        Log.e(TAG, "searchOnline: errorCode={}, errorMsg={}", errorCode, errorMsg);
                                    }
                                });
                                // Stops after the first match, so at most one addContactWithUserId
                                // request is sent per search even when several members share the
                                // number.
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "searchOnline(), errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
    }

    /**
     * Shows the peer of an audio call. The name is set right away and is passed as null rather
     * than an empty string. The avatar is fetched asynchronously, and initials from the contact
     * are used on both success and error.
     */
    private void showMxAudioPeerInfo() {
        if (callSession == null) {
            Log.w(TAG, "showPeerInfoForMXAudio: no call session!");
            return;
        }

        User peerUser = callSession.getPeer();
        if (peerUser != null) {
            // The cast assumes the peer is a UserImpl; its UserBase supplies the name and initials
            // and is the subject of the presence query below.
            final UserBase contact = ((UserImpl) peerUser).getUserObject();
            String name = contact.getName();
            if (!StringUtils.isEmpty(name)) {
                view.setPeerName(name);
            } else {
                view.setPeerName(null);
            }

            peerUser.fetchAvatar(new ApiCallback<String>() {
                @Override
                public void onCompleted(String result) {
                    if (view != null) {
                        view.setPeerAvatar(result, UserNameUtil.getInitialsForUser(contact));
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.setPeerAvatar(null, UserNameUtil.getInitialsForUser(contact));
                    }
                }
            });

            // The peer's presence is queried only while the call has not reached CONNECTED and
            // only when this user is the host. A connected call or an attendee skips the query.
            if (callSession.getCallState() != CallState.CONNECTED && LiveMeetManager.getInstance().isHost()) {
                SessionManager.getInstance().getPresenceManager().queryUserPresence(contact, new app.callback.Callback<PresenceInteractor.PresenceData>() {
                    @Override
                    public void onCompleted(final PresenceInteractor.PresenceData presence) {
                        List<MeetingParticipant> participants = LiveMeetManager.getInstance().getParticipants();
                        // The presence dialog needs all of these: a status other than 100, a peer
                        // that is not notifiable, an attached view, a call still in progress, and
                        // at most two participants. With three participants, for example, the size
                        // test fails and nothing is shown.
                        if (presence.status != 100
                                && !presence.isNotifiable()
                                && view != null
                                && LiveMeetManager.getInstance().isInCall()
                                && participants != null && participants.size() <= 2
                                ) {
                            view.showPresenceDialog(name, presence);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                    }
                });
            }
        } else {
            view.setPeerName(null);
            view.setPeerAvatar(null, null);
        }
    }

    /**
     * Shows the joining indicator, then joins VoIP audio with the mute flag that joinAudioConf
     * already decided. Both outcomes hide the indicator, and only a failure also shows the audio
     * error.
     */
    private void joinAudio(boolean joinMuted) {
        Log.i(TAG, "joinAudio: isMuted = {}", joinMuted);
        if (view != null) {
            view.showAudioJoining();
        }

        LiveMeetManager.getInstance().joinAudioWithVoip(joinMuted, true, new LiveMeetManager.AudioJoinListener() {
            @Override
            public void onJoinFailed(MeetError meetError) {
                if (view != null) {
                    view.hideAudioJoining();
                    view.showAudioError(meetError);
                }
            }

            @Override
            public void onJoinCompleted() {
                if (view != null) {
                    view.hideAudioJoining();
                }
            }
        });
    }

    /**
     * Shows the peer of a PBX call from the Call object rather than a user record. An empty peer
     * name is shown as null and starts the online lookup by SIP number. Avatar initials are built
     * from the name with an empty second part.
     */
    private void showPbxPeerInfo() {
        if (callSession == null) {
            Log.w(TAG, "showPeerInfoForPBX: no call session!");
            return;
        }

        // The cast needs a CallSessionImpl. onViewCreate calls this method only when
        // isPbxCallSession is true and isAudioCallSession is false.
        Call call = ((CallSessionImpl) callSession).getCall();
        if (call == null) {
            Log.w(TAG, "showPeerInfoForPBX: no call object!");
            return;
        }

        final String name = call.getPeerName();
        if (!StringUtils.isEmpty(name)) {
            view.setPeerName(name);
        } else {
            view.setPeerName(null);
            searchOnlineContact(call.getPeerSipNumber());
        }

        call.fetchPeerAvatar(new ApiCallback<String>() {
            @Override
            public void onCompleted(String result) {
                if (view != null) {
                    view.setPeerAvatar(result, UserNameUtil.buildInitials(name, ""));
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.setPeerAvatar(null, UserNameUtil.buildInitials(name, ""));
                }
            }
        });
    }

    /**
     * Leaves the meeting. On success it tells the view, ends the session in the state holder, and
     * refreshes the profile entity when the user binder's meet session key equals the key being
     * left. On failure the code and message go to both the state holder and the view.
     */
    private void endMeet() {
        // The key is captured before leaveMeet2 so that both callbacks refer to the meeting that
        // is being left.
        String sessionKey = LiveMeetManager.getInstance().getSessionKey();
        LiveMeetManager.getInstance().leaveMeet2(new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (view != null) {
                    view.hideProgress();
                    view.onMeetEnded();
                }

                if (MeetStateHolder.getBelrazoState() != null && sessionKey != null) {
                    MeetStateHolder.getBelrazoState().onSessionEnd(sessionKey);
                }
                // equals with a null sessionKey is false, so the profile refresh is skipped when
                // no key was captured.
                if (ProfileInteractorImpl.getInstance().getUserBinder() != null && ProfileInteractorImpl.getInstance().getUserBinder().getMeetSessionKey().equals(sessionKey)) {
                    ProfileInteractorImpl.getInstance().setOrgId(sessionKey);
                    ProfileInteractorImpl.getInstance().fetchEntity(sessionKey, new app.callback.Callback<Binder2>() {
                        @Override
                        public void onCompleted(Binder2 response) {
                            ProfileInteractorImpl.getInstance().setEntity(response);
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                        }
                    });
                }
            }

            @Override
            public void onFailed(MeetError e) {
                if (view != null) {
                    view.hideProgress();
                }

                if (MeetStateHolder.getBelrazoState() != null) {
                    MeetStateHolder.getBelrazoState().onSessionError(e.getCode(), e.getMessage());
                }

                if (view != null) {
                    view.showErrorDialog(e.getCode(), e.getMessage());
                }
            }
        });
    }

    /**
     * Empties the team list at once, then replaces it with the fetched pending binders when the
     * fetch completes. On error the list stays empty until the next sync triggers another fetch.
     */
    private void subscribeTeams() {
        teams.clear();
        teamManager.fetchPendingBinders(new app.callback.Callback<List<BoardUser>>() {
            @Override
            public void onCompleted(List<BoardUser> items) {
                Log.d(TAG, "subscribeTeams teams = {}", items);
                // Stores the callback's list object itself instead of a copy, so later entity
                // listener updates change that same list.
                teams = items;
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
            }
        });
    }

    /**
     * Counts roster entries in the JOINED invite state. Participants that are not
     * RosterParticipant are ignored. With containHost false, the host is skipped before its state
     * is checked. Example: a joined host, two joined guests and one invited guest give 3 with
     * containHost true and 2 with false.
     */
    private int countJoinedParticipants(boolean containHost) {
        int nCnt = 0;

        List<MeetingParticipant> members = LiveMeetManager.getInstance().getParticipants();
        if (members != null) {
            for (MeetingParticipant meetMember : members) {
                if (meetMember instanceof RosterParticipant) {
                    if (!containHost && ((RosterParticipant) meetMember).isHost()) {
                        continue;
                    }

                    if (((RosterParticipant) meetMember).getInviteState() == RosterParticipant.InviteState.JOINED) {
                        nCnt += 1;
                    }
                }
            }
        }

        return nCnt;
    }

    /**
     * Counts every participant of the call's meet session, whatever their invite state. It returns
     * 0 when there is no call session, no meet session or no participant list. The BinderPageEvent
     * handler compares this count with the joined-only count from countJoinedParticipants.
     */
    private int getParticipantCount() {
        if (callSession != null) {
            MeetSession meetSession = callSession.getMeetSession();
            if (meetSession != null) {
                List<MeetParticipant> participants = meetSession.getParticipants();
                if (participants != null) {
                    return participants.size();
                }
            }
        }

        return 0;
    }

    /**
     * Handles the add-to-binder action, and only when the extras carry action_module 1 and a
     * meeting binder exists. The selected file is rebuilt from its item id and object id and
     * copied into the UserBinder held in the payload tag, optionally into the folder from the
     * extras. Entities that are not a BinderFileVO are ignored.
     */
    private void addFilesToBinder(ItemPayload payload) {
        Bundle extras = payload.getExtras();
        if (extras != null) {
            int type = extras.getInt("action_module");
            if (type == 1) {
                Binder2 binder = LiveMeetManager.getInstance().getBinderObject();
                if (binder == null) {
                    return;
                }

                Object o = Parcels.unwrap(extras.getParcelable("entity"));
                if (o instanceof BinderFileVO) {
                    BinderFile f = new BinderFile();
                    f.setId(((BinderFileVO) o).getItemId());
                    f.setObjectId(((BinderFileVO) o).getObjectId());

                    BinderFolderVO folderVO = Parcels.unwrap(payload.getExtras().getParcelable("BinderFolderVO"));
                    BinderFolder folder = folderVO != null ? folderVO.toBinderFolder() : null;
                    if (view != null) {
                        view.showProgress();
                    }
                    UserBinder userBinder = (UserBinder) payload.getTag();

                    // A fresh interactor is bound to the meeting binder through signDocument
                    // before copyFiles2, so the copy acts on that binder's file.
                    // copyMeetFilesToFolder follows the same order.
                    BinderFileInteractor interactor = new BinderFileManager();
                    interactor.signDocument(binder, null, null);
                    interactor.copyFiles2(Arrays.asList(f), userBinder, folder, new app.callback.Callback<List<BinderFile>>() {
                        @Override
                        public void onError(final int errorCode, final String errorMsg) {
                            if (view != null) {
                                view.showFilesError(errorCode, errorMsg);
                                view.hideProgress();
                            }
                        }

                        @Override
                        public void onCompleted(List<BinderFile> files) {
                            if (view != null) {
                                view.showFilesAdded();
                                view.hideProgress();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Sorts contacts by the type of their item: UserBase adds a user id, TeamGroup a team id, and
     * LocalContact a phone number. Any other item adds the contact's email only if it is
     * non-empty. Example: a user, a local contact and an email-only contact give one id, one
     * number and one email. Null input returns an InviteesVO whose lists were never set.
     */
    private InviteesVO buildInvitees(List<ContactInfo> contactInfoList) {
        InviteesVO inviteesVO = new InviteesVO();
        if (contactInfoList == null) {
            return inviteesVO;
        }

        List<String> emails = new ArrayList<>();
        List<String> userIds = new ArrayList<>();
        List<String> teamIds = new ArrayList<>();
        List<String> phoneNumbers = new ArrayList<>();
        // The lists are attached before the loop fills them, so the VO holds the same list objects
        // the loop appends to.
        inviteesVO.setEmails(emails);
        inviteesVO.setUserIds(userIds);
        inviteesVO.setTeamIds(teamIds);
        inviteesVO.setPhoneNumbers(phoneNumbers);

        for (ContactInfo contactInfo : contactInfoList) {
            Object item = contactInfo.getItem();
            if (item instanceof UserBase) {
                userIds.add(((UserBase) item).getUserId());
            } else if (item instanceof TeamGroup) {
                teamIds.add(((TeamGroup) item).getTeamId());
            } else if (item instanceof LocalContact) {
                phoneNumbers.add(((LocalContact) item).getPhoneNum());
            } else {
                if (!StringUtils.isEmpty(contactInfo.getEmail())) {
                    emails.add(contactInfo.getEmail());
                }
            }
        }

        return inviteesVO;
    }

    /**
     * Handles action_module 1 only. It uploads the captured screen bitmap and its thumbnail, with
     * the bitmap's measured size, into the optional folder. A Binder2 built from the board id in
     * the payload tag is marked on a fresh ChatFileCreator first. The view shows progress until
     * either outcome.
     */
    private void saveScreenshotToBinder(ItemPayload payload) {
        Bundle extras = payload.getExtras();
        if (extras != null) {
            int type = extras.getInt("action_module");
            if (type == 1) {
                UserBinder binder = (UserBinder) payload.getTag();
                Binder2 targetBinder = new Binder2();
                targetBinder.setObjectId(binder.getBoardId());

                String screenBitmapPath = payload.getExtras().getString("screen_bmp_path");
                String screenThumbPath = payload.getExtras().getString("screen_bmp_thumb_path");

                BinderFolderVO folderVO = Parcels.unwrap(payload.getExtras().getParcelable("BinderFolderVO"));
                BinderFolder folder = folderVO != null ? folderVO.toBinderFolder() : null;
                if (view != null) {
                    view.showProgress();
                }

                // The size is measured from the file at screenBitmapPath, so the file must exist
                // when this runs. Its two parts are passed to createMessageRequest in order.
                Pair<Integer, Integer> imageSize = BitmapLoader.getImageSize(screenBitmapPath);
                ChatMessageApi uploader = new ChatFileCreator();
                uploader.markMessageRead(targetBinder);
                uploader.createMessageRequest(folder, screenBitmapPath, null, imageSize.first, imageSize.second, screenThumbPath, screenBitmapPath, false, null, new app.callback.Callback<BinderFile>() {
                    @Override
                    public void onError(final int errorCode, final String errorMsg) {
                        Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMsg);
                        if (view != null) {
                            view.showFilesError(errorCode, errorMsg);
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onCompleted(final BinderFile page) {
                        if (view != null) {
                            view.showFilesAdded();
                            view.hideProgress();
                        }
                    }
                });
            }
        }
    }

    /**
     * Copies the running meeting's document files into a newly created folder inside the chosen
     * binder. The folder is created first, and only when that succeeds are the files copied into
     * it. Nothing happens, not even progress, when no meeting is in progress, the meeting has no
     * files, or no meeting binder exists.
     */
    private void copyMeetFilesToFolder(final UserBinder binder, final BinderFolder folder) {
        final List<BinderFile> files;
        final Binder2 binder2;
        LiveMeetManager.getInstance();
        if (LiveMeetManager.isMeetInProgress()) {
            files = LiveMeetManager.getInstance().getAllBinderFiles();
            binder2 = LiveMeetManager.getInstance().getBinderObject();
        } else {
            files = null;
            binder2 = null;
        }

        if (files != null && !files.isEmpty() && binder2 != null) {
            if (view != null) {
                view.showCopyProgress();
            }

            //filter entities and keep file only.
            final List<BinderFile> files2Copy = new ArrayList<BinderFile>();
            // Skips files that have no pages or whose first page is a special page type. Example:
            // of three files, one without pages and one starting with a special page, only the
            // third is copied. The folder is still created even if nothing remains to copy.
            for (BinderFile binderFile : files) {
                if (binderFile.getPages() == null || binderFile.getPages().isEmpty() ||
                        binderFile.getFirstPage().isSpecialPageType()) {
                    continue;
                }
                files2Copy.add(binderFile);
            }

            // Two interactors with different bindings: this one is bound to the meeting binder and
            // does the copy, and interactor2 is bound to the target binder and creates the folder.
            final BinderFileInteractor interactor = new BinderFileManager();
            interactor.signDocument(binder2, null, null);


            final BinderFileInteractor interactor2 = new BinderFileManager();
            Binder2 targetBinder = new Binder2();
            targetBinder.setObjectId(binder.getBoardId());
            interactor2.signDocument(targetBinder, null, null);
            // The folder name comes from the manager. The given folder is the parent, and the new
            // folder receives the copies.
            interactor2.createFolder(LiveMeetManager.getInstance().genFolderNameForMeetFiles(), folder, new app.callback.Callback<BinderFolder>() {
                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "createFolder: errorCode={}, message={}", errorCode, errorMsg);
                    if (view != null) {
                        view.showCopyError();
                    }
                }

                @Override
                public void onCompleted(final BinderFolder newFolder) {
                    // copy files to the new folder.
                    interactor.copyFiles2(files2Copy, binder.getMemberInfo().getUserBoard(),
                            newFolder, new app.callback.Callback<List<BinderFile>>() {
                                @Override
                                public void onCompleted(List<BinderFile> response) {
                                    Log.i(TAG, "copyFiles: success");
                                    if (view != null) {
                                        // The view gets the target binder and the new folder's
                                        // parent, or null when the folder callback delivered no
                                        // folder.
                                        view.onFilesCopied(binder, newFolder != null ? newFolder.getParentFolder() : null);
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                    Log.e(TAG, "copyFiles: errorCode = {}, message = {}", errorCode, errorMsg);
                                    if (view != null) {
                                        view.showCopyError();
                                    }
                                }
                            });
                }
            });
        }
    }

    /**
     * Video needs all four of these: the feature config allows video, the chat manager can export
     * PDF (taken as true when there is no chat manager), no meeting binder tag API_disable_video
     * has value "1", and the user is host or attendee cameras are allowed. Example: an attendee
     * with attendee cameras disallowed gets false even without the tag.
     */
    @Override
    public boolean isVideoSupported() {
        BinderFeatures features = SessionManager.getInstance().getChatManager();
        boolean exportCapability = features != null ? SessionManager.getInstance().getChatManager().canExportPdf() : true;
        boolean disableVideo = false;

        Binder2 binder = LiveMeetManager.getInstance().getBinderObject();
        if (binder != null) {
            List<KeyValue> keyValues = binder.getTags();
            if (keyValues != null) {
                for (KeyValue keyValue : keyValues) {
                    // Any matching tag sets the flag. The loop continues, but later tags can never
                    // clear it.
                    if (keyValue != null && "API_disable_video".equals(keyValue.getName()) && keyValue.getValue().equals("1")) {
                        disableVideo = true;
                    }
                }
            }
        }

        Log.d(TAG, "isVideoSupported: disableVideoTagValue={}", disableVideo);

        return MeetFeatureConfig.canUseVideo() && exportCapability && !disableVideo && (isHost() || MeetFeatureConfig.isCameraForAttendeeAllowed())
                ;
    }

    /**
     * Records each contact's unique id, builds the invitee lists, and sends a localized message
     * that contains the meeting URL. On success the view is told, and an existing call session is
     * switched to a meeting. On failure the manager first gets the chance to handle meet limit
     * codes, and then the view shows the error. A null list does nothing.
     */
    public void inviteContacts(List<ContactInfo> contacts) {
        if (contacts != null) {
            for (ContactInfo c : contacts) {
                if (!TextUtils.isEmpty(c.getUniqueId())) {
                    selectedContactIds.add(c.getUniqueId());
                }
            }

            InviteesVO invitees = buildInvitees(contacts);
            String message = AppContext.getString(R.string.Please_join_my_Meet_, LiveMeetManager.getInstance().getMeetUrl());
            LiveMeetManager.getInstance().inviteToMeetByVo(invitees, message, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    if (view != null) {
                        view.onInvitationSent();
                    }
                    if (callSession != null) {
                        callSession.switchToMeet();
                    }
                }

                @Override
                public void onFailed(MeetError meetError) {
                    MeetErrorUtil.handleMeetLimitCode(meetError.getCode());
                    if (view != null) {
                        view.showInviteError(meetError.getCode(), meetError.getMessage());
                    }
                }

            });
        }
    }

    /**
     * With a local audio provider the unmute is applied directly and no progress is shown. Without
     * one, an unmute request for the self participant goes to the server, and progress covers that
     * round trip. muteMyself follows the same pattern.
     */
    @Override
    public void unmuteMyself() {
        Log.i(TAG, "unmuteMyself()");
        if (LiveMeetManager.getInstance().getAudioProvider() != null) {
            LiveMeetManager.getInstance().getAudioProvider().unmute(null);
        } else {
            Log.i(TAG, "unmuteMyself: send unmute request to biz.");
            if (view != null) {
                view.showProgress();
            }

            List<MeetingParticipant> users = new ArrayList<>();
            users.add(getSelfParticipant());
            LiveMeetManager.getInstance().unmutePeers(users, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onFailed(MeetError e) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * PAUSED becomes RESUMED, STARTED is left unchanged, and every other state, including none
     * yet, becomes STARTED. So a recording paused through pauseRecording resumes on the next
     * toggle, while a running recording is never stopped here.
     */
    @Override
    public void toggleRecording() {
        // Check current recording state and set it.
        SessionController.SessionState ss = getRecordingStatus();
        if (ss == SessionController.SessionState.PAUSED) {
            LiveMeetManager.getInstance().setRecordingStatus(SessionController.SessionState.RESUMED);
        } else if (ss != SessionController.SessionState.STARTED) {
            LiveMeetManager.getInstance().setRecordingStatus(SessionController.SessionState.STARTED);
        }
    }

    /**
     * Returns without touching the view when no meeting is in progress. Otherwise progress is
     * hidden on either outcome, and failures are only logged.
     */
    @Override
    public void stopQuaraRa() {
        if (!LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "stop co-browse canceled, meet not in progress!");
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInstance().quitQuaraRa2(new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(MeetError e) {
                Log.d(TAG, "stop co-browse failed, code={}, msg={}", e.getCode(), e.getMessage());
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * The manager's count is reset before the badge is updated. A BadgeException from the view is
     * printed, and the count stays at zero.
     */
    @Override
    public void clearChatBadge() {
        LiveMeetManager.getInstance().resetUnreadCount();
        try {
            if (view != null) {
                view.setChatBadge(0);
            }
        } catch (RoundedShape.BadgeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no meeting is in progress. Progress is shown before either path. endMeet
     * hides it in its callbacks, while endCall does not touch the view.
     */
    @Override
    public void leaveMeet() {
        if (!LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "leaveMeet(), no meet in progress!");
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        if (callSession != null) {
            // voice/video call, end it.
            endCall();
        } else {
            // end meet.
            endMeet();
        }
    }

    /**
     * The view shows progress and refreshes its state on success. The outcome is then passed to
     * the optional caller callback, which gets null as its response or the original MeetError.
     */
    @Override
    public void startRecording(final Callback<Void> callback) {
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().startRecording(new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (view != null) {
                    view.hideProgress();
                    view.refreshState();
                }
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(MeetError e) {
                Log.e("LiveMeetPresenterImpl", "onFailed error=" + e);
                if (view != null) {
                    view.hideProgress();
                }
                if (callback != null) {
                    callback.onFailed(e);
                }
            }
        });
    }

    /**
     * Only the first character is sent; for example "12#" sends '1'. Empty values, and sessions
     * without a call, send nothing.
     */
    @Override
    public void sendDtmf(String value) {
        if (callSession != null) {
            if (!StringUtils.isEmpty(value)) {
                callSession.sendDtmfCode(value.charAt(0));
            }
        }
    }

    /**
     * An empty path shows an error and never reaches the manager. On failure, code 775 shows the
     * file-limit notice and then the generic meet error too, unlike shareBinderFiles, which shows
     * only one of them.
     */
    @Override
    public void shareLocalFile(final String path) {
        if (FilePathUtils.isEmpty(path)) {
            if (view != null) {
                view.showError("The file Path is empty!");
            }
            return;

        }

        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInstance().startShareWithFile(path, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "onFailed: error={}", error);
                if (view != null) {
                    view.hideProgress();
                    if (error.getCode() == 775) {
                        view.showFileLimitExceeded();
                    }
                    view.showMeetError(error.getCode(), error.getMessage());
                }
            }
        });
    }

    /**
     * Both the floating view and the entity must be non-null. If either is missing, a fixed error
     * is shown and nothing is shared.
     */
    @Override
    public void shareAgentFile(BotVariant floatingView, NestedEntity entity) {
        if (floatingView != null && entity != null) {
            if (view != null) {
                view.showProgress();
            }

            LiveMeetManager.getInstance().startShareAgentFiles(floatingView, entity, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onFailed(MeetError error) {
                    if (view != null) {
                        view.hideProgress();
                        view.showMeetError(error.getCode(), error.getMessage());
                    }
                }
            });
        } else {

            if (view != null) {
                view.showError("Share Agent Files Failed!");
            }
        }
    }

    /**
     * Shares a file by URL together with a referrer. Like shareImageFile, an empty URL is rejected
     * before the manager is called, and failures show the meet error.
     */
    @Override
    public void shareFileWithThumb(final String url, final String refer) {
        if (TextUtils.isEmpty(url)) {
            if (view != null) {
                view.showError("The file Path is empty!");
            }
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInstance().startShareUrlFile(url, refer, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideProgress();
                    view.showMeetError(error.getCode(), error.getMessage());
                }
            }
        });
    }

    /**
     * Same flow as shareFileWithThumb, but the URL is shared through startShareWebNote.
     */
    @Override
    public void shareImageFile(final String url, String refer) {
        if (TextUtils.isEmpty(url)) {
            if (view != null) {
                view.showError("The file Path is empty!");
            }
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInstance().startShareWebNote(url, refer, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideProgress();
                    view.showMeetError(error.getCode(), error.getMessage());
                }
            }
        });
    }

    /**
     * True when the user's own roster entry has any video or audio state other than None. With no
     * roster entry it returns false.
     */
    @Override
    public boolean hasActiveSharing() {
        MeetingParticipant participant = LiveMeetManager.getInstance().getMyRoster();
        if (participant != null && (participant.getVideoState() != MeetingParticipant.VideoState.None || participant.getAudioState() != MeetingParticipant.AudioState.None)) {
            return true;
        }

        return false;
    }

    /**
     * The board topic is passed as given. On failure the code is logged and the view shows the
     * meet error.
     */
    @Override
    public void startWhiteboard(String boardTopic) {
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().startShareWhiteBoard(boardTopic, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(MeetError e) {
                Log.e(TAG, "startWhiteBoard failed, error code = {}", e.getCode());
                if (view != null) {
                    view.hideProgress();
                    view.showMeetError(e.getCode(), e.getMessage());
                }
            }
        });
    }

    /**
     * No progress indicator is shown. Each outcome is reported only through its string resource
     * message.
     */
    @Override
    public void muteAll() {
        Log.i(TAG, "muteAll()");
        LiveMeetManager.getInstance().muteAll(new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (view != null) {
                    view.showMessage(R.string.Muted_Successfully);
                }
            }

            @Override
            public void onFailed(MeetError meetError) {
                if (view != null) {
                    view.showMessage(R.string.Failed_to_Mute);
                }
            }
        });
    }

    /**
     * The caller callback may be null. When present, it receives null on success or the original
     * error, after the view's progress is hidden.
     */
    @Override
    public void forceEndQuaraRa(@Nullable final Callback<Void> callback) {
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().forceEndQuaraRa(new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (view != null) {
                    view.hideProgress();
                }
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(MeetError e) {
                Log.e(TAG, "forceEndQuaraRa error=" + e);
                if (view != null) {
                    view.hideProgress();
                }
                if (callback != null) {
                    callback.onFailed(e);
                }
            }
        });
    }

    /**
     * Starts sharing the meeting's existing files and, on success, switches the view to layout 2.
     */
    @Override
    public void startVideoCall() {
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().startShareExistedFiles(new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (view != null) {
                    view.hideProgress();
                    view.setLayout(2);
                }
            }

            @Override
            public void onFailed(MeetError meetError) {
                if (view != null) {
                    view.hideProgress();
                    view.showMeetError(meetError.getCode(), meetError.getMessage());
                }
            }
        });
    }

    /**
     * Only the view reference is dropped. EventBus and audio listeners stay registered until
     * cleanup, and their handlers skip UI work while view is null.
     */
    @Override
    public void detachView() {
        Log.i(TAG, "onViewDestroy()");
        view = null;
    }

    /**
     * Removing the sticky ValueHolder event stops EventBus from delivering it again to a later
     * sticky subscriber, which would reopen the chat panel. removeSticky(this) undoes the
     * postSticky from onCreate. The audio listener is detached, and the repository is cleaned up
     * and nulled.
     */
    @Override
    public void cleanup() {
        Log.i(TAG, "cleanup: ");
        EventBus.getDefault().removeStickyEvent(ValueHolder.class);
        StickyEventManager.removeSticky(this);

        AudioDeviceManager audioDeviceManager = LiveMeetManager.getInstance().getAudioDeviceManager();
        if (audioDeviceManager != null) {
            audioDeviceManager.removeListener(audioDeviceListener);
        }

        if (teamManager != null) {
            teamManager.cleanup();
            teamManager = null;
        }
    }

    /**
     * When the manager reports that video should be joined, the user's own video is turned off and
     * errors are only logged. Otherwise quitVideo is called.
     */
    @Override
    public void toggleCamera() {
        if (LiveMeetManager.getInstance().shouldVideoBeJoined()) {
            LiveMeetManager.getInstance().turnOffMyVideo(new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {

                }

                @Override
                public void onFailed(MeetError e) {
                    Log.e(TAG, "turnoffCamera failed and errorCode={} errorMsg={}", e.getCode(), e.getMessage());
                }
            });
        } else {
            LiveMeetManager.getInstance().quitVideo();
        }
    }

    /**
     * True when at least one capability holds (screen sharing with attendee video allowed,
     * annotation with calls supported, or session video allowed) and, in addition, a recording is
     * running or this user is screen sharing. Example: all capabilities on but no recording and no
     * screen share gives false.
     */
    @Override
    public boolean canShowVideoOptions() {
        SessionManager sdkManager = SessionManager.getInstance();
        boolean editCapability = sdkManager.getChatManager().canShareScreen() && MeetFeatureConfig.isVideoForAttendeeAllowed();
        boolean annotationCapability = sdkManager.getChatManager().canAnnotate() && MeetFeatureConfig.isCallSupported();
        boolean videoAllowed = sdkManager.getSessionInfo().getInfo().isVideoAllowed();
        return (editCapability || annotationCapability || videoAllowed)
                && (LiveMeetManager.getInstance().isAnyRecording() || isScreenSharing());
    }

    /**
     * Object id of the meeting binder, or null when there is none. The ItemPayload handler
     * compares it with a file's object id before updating a shared file.
     */
    @Override
    public String getBinderId() {
        EntityBase obj = LiveMeetManager.getInstance().getBinderObject();
        if (obj != null) {
            return obj.getObjectId();
        }

        return null;
    }

    /**
     * Returns without UI changes when no meeting is in progress. isDesktop chooses between
     * quitting the screen share and quitting the file share. Only the screen share path turns
     * error 519 into a message; file share failures are only logged.
     */
    @Override
    public void stopSharing(boolean isDesktop) {
        LiveMeetManager.getInstance();
        if (!LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "stopSharing(), meet not in progress!");
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        if (isDesktop) {
            LiveMeetManager.getInstance().quitScreenShare(new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    if (view != null) {
                        view.hideProgress();
                        view.showSharingEnded();
                    }
                }

                @Override
                public void onFailed(MeetError meetError) {
                    Log.e(TAG, "stopFileShare(), code={}, message={}", meetError.getCode(), meetError.getMessage());
                    if (view != null) {
                        view.hideProgress();
                        if (519 == meetError.getCode()) {
                            view.showError(AppContext.getString(R.string.You_Cant_Stop_The_Screen_Sharing_As_You_Are_Not_Host));
                        }
                    }
                }
            });
        } else {
            LiveMeetManager.getInstance().quitFileShare(new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    if (view != null) {
                        view.hideProgress();
                        view.refreshState();
                    }
                }

                @Override
                public void onFailed(MeetError meetError) {
                    Log.e("LiveMeetPresenterImpl", "onFailed error=" + meetError);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * A null Uri shows an error and stops. On failure, code 775 shows the file-limit notice and is
     * then followed by the generic meet error.
     */
    @Override
    public void startShareFile(Uri fileUri) {
        Log.d(TAG, "startShareFile() uri={}", fileUri);

        if (fileUri == null) {
            if (view != null) {
                view.showError("The file uri is empty!");
            }
            return;

        }

        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInstance().startShareWithUri(fileUri, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.d(TAG, "startShareFile() onCompleted");
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "startShareFile() onFailed: error={}", error);
                if (view != null) {
                    view.hideProgress();
                    if (error.getCode() == 775) {
                        view.showFileLimitExceeded();
                    }
                    view.showMeetError(error.getCode(), error.getMessage());
                }
            }
        });
    }

    /**
     * Passes the media item's scaled path, size, preview path and extras, together with the title,
     * to startShareGeoLocation. A null item shows the empty-path error instead.
     */
    @Override
    public void shareFileEntry(MediaProcessTask.MediaItem mediaItem, String title) {
        if (mediaItem == null) {
            if (view != null) {
                view.showError("The file Path is empty!");
            }
            return;

        }

        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInstance().startShareGeoLocation(mediaItem.scaledPath, title, mediaItem.width, mediaItem.height, mediaItem.previewPath, mediaItem.extras, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(MeetError meetError) {
                if (view != null) {
                    view.hideProgress();
                    view.showMeetError(meetError.getCode(), meetError.getMessage());
                }
            }
        });
    }

    /**
     * Each call creates a new PageController, binds it to the page and starts loading its
     * elements. The loaded list is stored in elementsRef, and the method returns whatever
     * elementsRef holds at the moment it returns.
     */
    @Override
    public java.util.List<BinderElement> subscribeElements(PageEntity page) {
        BinderRequests mgr = new PageController();
        mgr.bindListener(page, null);
        mgr.loadMembers(new app.callback.Callback<List<BinderElement>>() {
            @Override
            public void onError(final int errorCode, final String errorMsg) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, errorMsg);
            }

            @Override
            public void onCompleted(List<BinderElement> results) {
                elementsRef.set(results);
            }
        });

        return elementsRef.get();
    }

    /**
     * The host, or anyone whose meetInProgressFlag is already set, joins straight away with the
     * requested mute state. Anyone else sets the flag first, so the meeting is looked up only
     * once. They then fetch the meeting (by binder query when linked, otherwise as a Meet object)
     * and force mute when mute-on-entry is on. Example: isMuted false with mute-on-entry on joins
     * muted. Lookup errors fall back to the requested state.
     */
    @Override
    public void joinAudioConf(final boolean isMuted) {
        Log.i(TAG, "joinAudioConf: mIsMuteAtFirstTime = {}", LiveMeetManager.getInstance().meetInProgressFlag);

        if (LiveMeetManager.getInstance().meetInProgressFlag || LiveMeetManager.getInstance().getMyRoster().isHost()) {
            joinAudio(isMuted);
        } else {
            LiveMeetManager.getInstance().meetInProgressFlag = true;
            if (ChatClientInternal.isLinked()) {
                LiveMeetManager.getInstance().queryMeetBinder(LiveMeetManager.getInstance().getSessionKey(), true, new app.callback.Callback<UserBinder>() {
                    @Override
                    public void onError(final int errorCode, final String errorMsg) {
                        Log.e(TAG, "queryMeet: errorCode={}, message={}", errorCode, errorMsg);
                        joinAudio(isMuted);
                    }

                    @Override
                    public void onCompleted(UserBinder binder) {
                        Log.i(TAG, "queryMeet: onCompleted");
                        boolean mute = isMuted;
                        MeetImpl meet = new MeetImpl(binder);
                        if (meet.hasMuteParticipantOn()) {
                            mute = true;
                        }

                        joinAudio(mute);
                    }
                });

            } else {
                LiveMeetManager.getInstance().getMeetObj(new app.callback.Callback<Meet>() {
                    @Override
                    public void onError(final int errorCode, final String errorMsg) {
                        Log.e(TAG, "getMeetObj: errorCode={}, message={}", errorCode, errorMsg);
                        joinAudio(isMuted);
                    }

                    @Override
                    public void onCompleted(Meet meet) {
                        Log.i(TAG, "getMeetObj: onCompleted");
                        boolean mute = isMuted;
                        if (((MeetImpl) meet).hasMuteParticipantOn()) {
                            mute = true;
                        }

                        joinAudio(mute);
                    }
                });
            }
        }
    }

    /**
     * A null or empty list shows an error and stops. On failure, code 775 shows only the
     * file-limit notice, and every other code shows the meet error.
     */
    @Override
    public void shareBinderFiles(final String title, final List<BinderFile> files) {
        if (files == null || files.size() == 0) {
            if (view != null) {
                view.showError("The file Path is empty!");
            }
            return;

        }

        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInstance().startShareBinderFiles(title, files, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideProgress();
                    if (error.getCode() == 775) {
                        view.showFileLimitExceeded();
                    } else {
                        view.showMeetError(error.getCode(), error.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Binds the view and brings it up to date. Call sessions get their peer info and call state. A
     * running meeting gets its topic, recording state, host state, roster, badge, org, URL and
     * sharing state, and any active share is joined. Then repository listeners are registered and
     * the meeting binder's info is fetched. A meeting that is no longer running shows the ended
     * state.
     */
    @Override
    public void onViewCreate(RoundedShape meetView) {
        view = meetView;
        Log.i(TAG, "onViewCreate()");
        boolean isAudioCall = isAudioCallSession();
        boolean isPbxCall = isPbxCallSession();
        // Exactly one peer display is chosen, with the audio session checked first. The call state
        // is pushed to the view for either kind.
        if (isAudioCall || isPbxCall) {
            if (isAudioCall) {
                showMxAudioPeerInfo();
            } else if (isPbxCall) {
                showPbxPeerInfo();
            }
            view.onCallStateChanged(callSession.getCallState());
        }

        LiveMeetManager.getInstance();
        if (LiveMeetManager.isMeetInProgress()) {
            String topic = LiveMeetManager.getInstance().getTopic();
            view.setTopic(topic);
            MeetingSdk.RecordingState recordingState = LiveMeetManager.getInstance().getRecordingState();
            view.setRecordingState(recordingState);
            view.updateHostState(isHost());
            RosterParticipant self = getSelfParticipant();
            view.updateMyRoster(self);
            try {
                view.setChatBadge(LiveMeetManager.getInstance().getUnreadCount());
            } catch (RoundedShape.BadgeException e) {
                e.printStackTrace();
            }

            Binder2 binder = LiveMeetManager.getInstance().getBinderObject();
            if (binder != null && binder.getOrgId() != null) {
                view.setOrgId(binder.getOrgId());
            }
            view.setMeetUrl(LiveMeetManager.getInstance().getMeetUrl());
            view.setVideoOptionsVisible(canShowVideoOptions());
            // Sharing controls start hidden. They are shown only when this user is the one screen
            // sharing, or, after joining a file share, when this user is screen sharing.
            view.setSharingControlsVisible(false);

            // At most one share type is joined, checked in this order: screen share, file share,
            // co-browse. Another user's screen share is shown at once if its session already
            // exists; otherwise it is joined, unless it is suppressed. Failure code 520 shows an
            // error.
            if (isScreenShareActive()) {
                if (!isScreenSharing()) {
                    if (!LiveMeetManager.getInstance().isScreenShareSuppressed()) {
                        if (LiveMeetManager.getInstance().getScreenShareSession() != null) {
                            view.showScreenShare();
                        } else {
                            LiveMeetManager.getInstance().joinScreenShare(new Callback<Void>() {
                                @Override
                                public void onFailed(MeetError meetError) {
                                    if (view == null) {
                                        return;
                                    }
                                    if (520 == meetError.getCode()) {
                                        view.showError(AppContext.getString(R.string.There_Are_No_Active_Screen_Share_Sessions_To_Join));
                                    }
                                }

                                @Override
                                public void onCompleted(Void response) {
                                }
                            });
                        }
                    }
                } else {
                    view.setSharingControlsVisible(true);
                }
            } else if (isFileSharing()) {
                Log.d(TAG, "onViewCreate fileSharing is started, join it");
                LiveMeetManager.getInstance().joinFileShare(new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        if (view == null) {
                            return;
                        }
                        view.showFileShare();
                        view.setSharingControlsVisible(isScreenSharing());
                    }

                    @Override
                    public void onFailed(MeetError meetError) {
                    }
                });
            } else if (isCoBrowsing()) {
                // An existing co-browse session is shown directly. Otherwise it is joined with no
                // callback, and the view is expected to be updated later by the QuadEvent case
                // that shows it.
                if (LiveMeetManager.getInstance().getQuaraRaSession() != null) {
                    view.showQuaraRa();
                } else {
                    LiveMeetManager.getInstance().joinQuaraRa(null);
                }
            }

            // Device listening starts only when VoIP audio is already joined. Otherwise audio
            // event 1794 starts it later.
            if (LiveMeetManager.getInstance().getMyRoster() != null && LiveMeetManager.getInstance().getMyRoster().isVoipJoined()) {
                AudioDeviceManager audioDeviceManager = LiveMeetManager.getInstance().getAudioDeviceManager();
                if (audioDeviceManager != null) {
                    audioDeviceManager.addListener(audioDeviceListener);
                    audioDeviceManager.start();
                }
            }
        } else {
            view.showMeetEnded();
        }

        // After each sync, teams are fetched again only while teamsSubscribed is true. The
        // listener is added on every onViewCreate, and only cleanup releases the repository.
        teamManager.addEventListener(new BinderApi2.BinderEventListenerAdapter() {
            @Override
            public void onSyncCompleted() {
                if (teamsSubscribed) {
                    subscribeTeams();
                }
            }

            @Override
            public void onBinderLoadSuccess(boolean online) {
            }
        });
        if (teamsSubscribed) {
            teamManager.setEntityListener(this);
        }

        // Fetching the binder info is what leads to the sync callback registered above. Both
        // results are ignored here.
        EntityBase entity = LiveMeetManager.getInstance().getBinderObject();
        if (entity != null) {
            teamManager.fetchBinderInfo(entity.getObjectId(), new app.callback.Callback<SyncState>() {
                @Override
                public void onCompleted(SyncState response) {
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                }
            });
        } else {
            Log.e(TAG, "onViewCreate binder object is null");
        }
    }

    /**
     * On failure, codes 518 and 514 show the share conflict notice. Other codes are only logged,
     * after progress is hidden.
     */
    @Override
    public void shareEntity(Object entity) {
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().startShareEntity(entity, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "onCompleted");
                if (view != null) {
                    view.hideProgress();
                    view.onShareStarted();
                }
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "onFailed: error={}", error);
                if (view != null) {
                    view.hideProgress();
                }
                if ((518 == error.getCode() || 514 == error.getCode()) && view != null) {
                    view.showShareConflict();
                }
            }
        });
    }

    /**
     * Maps audio event types to view and device changes. 1794 starts device listening and marks
     * audio connected. 1795 stops listening, pushes an all-false device state and shows the
     * disconnect error. 1798 and 1799 switch the reconnecting flag on and off. 1800 shows the
     * joining indicator.
     */
    @Subscribe
    public void onAudioEvent(StickyEventManager.ObjectEvent event) {
        switch (event.getType()) {
            case 1794: {
                AudioDeviceManager audioDeviceManager = LiveMeetManager.getInstance().getAudioDeviceManager();
                if (audioDeviceManager != null) {
                    audioDeviceManager.addListener(audioDeviceListener);
                    audioDeviceManager.start();
                }
                if (view != null) {
                    view.hideAudioJoining();
                    view.setAudioConnected(true);
                }
                break;
            }
            case 1795: {
                AudioDeviceManager audioDeviceManager = LiveMeetManager.getInstance().getAudioDeviceManager();
                if (audioDeviceManager != null) {
                    audioDeviceManager.removeListener(audioDeviceListener);
                    // Calling the listener directly clears the speaker, headset and bluetooth
                    // indicators, because once it is removed no further device updates arrive.
                    audioDeviceListener.onAudioDeviceChanged(false, false, false);
                }
                if (view != null) {
                    view.hideAudioJoining();
                    MeetError error = (MeetError) event.getData();
                    view.showAudioDisconnected(error);
                    view.setAudioConnected(false);
                }
                break;
            }
            case 1798:
                if (view != null) {
                    view.setAudioReconnecting(true);
                }
                break;
            case 1799:
                if (view != null) {
                    view.setAudioReconnecting(false);
                }
                break;
            case 1800:
                if (view != null) {
                    view.showAudioJoining();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Delivered on the main thread. A CONNECTED state refreshes the topic from the call's meet,
     * along with recording, host, roster and video option state, because a call only gains meeting
     * data once connected. PEER_UPDATED redraws audio peer info.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(CallSessionManager.CallEvent event) {
        CallSessionManager.CallEventType eventType = event.getType();
        Log.i(TAG, "onCallEvent: eventType={}", eventType);
        if (eventType == CallSessionManager.CallEventType.CALL_STATE_CHANGED) {
            CallState state = (CallState) event.getData();
            Log.i(TAG, "onCallEvent: state={}", state);
            if (view != null) {
                view.onCallStateChanged(state);
                if (state == CallState.CONNECTED) {
                    if (callSession != null) {
                        Meet meet = callSession.getMeet();
                        if (meet != null) {
                            view.setTopic(meet.getTopic());
                        }
                    }
                    MeetingSdk.RecordingState recordingState = LiveMeetManager.getInstance().getRecordingState();
                    view.setRecordingState(recordingState);
                    view.updateHostState(isHost());
                    RosterParticipant self = getSelfParticipant();
                    view.updateMyRoster(self);
                    view.setVideoOptionsVisible(canShowVideoOptions());
                }
            }
        } else if (eventType == CallSessionManager.CallEventType.PEER_UPDATED) {
            if (view != null) {
                showMxAudioPeerInfo();
            }
        }
    }

    /**
     * Action type 139 copies the meeting's files into a folder of the chosen binder. The binder is
     * fetched by its board id first, and the copy starts only when that fetch succeeds; otherwise
     * the view shows a load error. A payload without a binder tag is ignored.
     */
    @Subscribe
    public void onSubscribeActionEvent(ItemPayload payload) {
        if (payload.getType() == 139) {
            BinderFolderVO folderVO = Parcels.unwrap(payload.getExtras().getParcelable("BinderFolderVO"));
            BinderFolder folder = null;
            if (folderVO != null) {
                folder = folderVO.toBinderFolder();
            }
            final UserBinder binder = (UserBinder) payload.getTag();
            if (binder == null) {
                return;
            }

            final BinderFolder targetFolder = folder;
            new UserBinderInteractorImpl().fetchUserBinderById(binder.getBoardId(), new app.callback.Callback<UserBinder>() {
                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "errorCode {} message {}", errorCode, errorMsg);
                    if (view != null) {
                        view.showLoadBinderError();
                    }
                }

                @Override
                public void onCompleted(UserBinder response) {
                    copyMeetFilesToFolder(binder, targetFolder);
                }
            });
        }
    }

    /**
     * 257 marks the meeting ended: the state holder is told, but only if a session key is still
     * available, and then the view. 265 hides progress. 267 passes the lock flag carried in the
     * event data to the view.
     */
    @Subscribe
    public void onSubscribeEvent(StickyEventManager.ValueEvent event) {
        int type = event.getType();
        if (type == 257) {
            if (MeetStateHolder.getBelrazoState() != null) {
                String sessionKey = null;
                LiveMeetManager.getInstance();
                if (LiveMeetManager.isMeetInProgress()) {
                    sessionKey = LiveMeetManager.getInstance().getSessionKey();
                }
                if (sessionKey != null) {
                    MeetStateHolder.getBelrazoState().onSessionEnd(sessionKey);
                }
            }
            if (view != null) {
                view.onMeetEnded();
            }
        } else if (type == 265) {
            if (view != null) {
                view.hideProgress();
            }
        } else if (type == 267) {
            if (view != null) {
                view.updateLockState((Boolean) event.getData());
            }
        }
    }

    /**
     * Ends every active share. The view shows that sharing ended on success, and the optional
     * callback receives the outcome after progress is hidden.
     */
    @Override
    public void stopAllSharing(final Callback<Void> callback) {
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().endAllSharing(new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (view != null) {
                    view.hideProgress();
                    view.showSharingEnded();
                }
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(MeetError e) {
                if (view != null) {
                    view.hideProgress();
                }
                if (callback != null) {
                    callback.onFailed(e);
                }
            }
        });
    }

    /**
     * Brings video back in line with the manager when the screen resumes. If video should be
     * joined but is not, it is joined, and failure code 1285 shows a rejoin message. If it should
     * not be joined, video is quit only when it is joined and not publishing.
     */
    @Override
    public void onResume() {
        if (LiveMeetManager.getInstance().shouldVideoBeJoined()) {
            if (!LiveMeetManager.getInstance().isVideoJoined()) {
                LiveMeetManager.getInstance().joinVideo(new Callback<Void>() {
                    @Override
                    public void onFailed(MeetError e) {
                        Log.e(TAG, "Join video in onResume failed, errorCode={}, errorMessage={}", e.getCode(), e.getMessage());
                        if (1285 == e.getCode() && view != null) {
                            view.showVideoError(e.getCode(), AppContext.getString(R.string.Unable_To_Join_Video_Please_Quit_And_Rejoin));
                        }
                    }

                    @Override
                    public void onCompleted(Void response) {
                    }
                });
            }
        } else if (!LiveMeetManager.getInstance().isVideoPublishing() && LiveMeetManager.getInstance().isVideoJoined()) {
            LiveMeetManager.getInstance().quitVideo();
        }
    }

    /**
     * Needs both a media item and its Uri. If either is missing, the empty-Uri error is shown and
     * nothing is shared.
     */
    @Override
    public void shareLink(MediaProcessTask.MediaItem result) {
        if (result != null && result.uri != null) {
            if (view != null) {
                view.showProgress();
            }

            LiveMeetManager.getInstance().startShareLink(result.uri, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onFailed(MeetError error) {
                    if (view != null) {
                        view.hideProgress();
                        view.showMeetError(error.getCode(), error.getMessage());
                    }
                }
            });
            return;
        }

        if (view != null) {
            view.showError("The file uri is empty!");
        }
    }

    /**
     * Posts this presenter as a sticky event, creates the uploader and marks the meeting binder
     * when one exists, and reads whether teams are subscribed. It must run before onViewCreate,
     * because the BinderRepository is created here.
     */
    @Override
    public void onCreate(Void data) {
        StickyEventManager.postSticky(this);
        foreground = Foreground.ensureInstance();
        screenUploader = new ChatFileCreator();

        if (LiveMeetManager.getInstance().getBinderObject() != null) {
            screenUploader.markMessageRead(LiveMeetManager.getInstance().getBinderObject());
        } else {
            Log.e("LiveMeetPresenterImpl", "binderObject is null!");
        }

        teamsSubscribed = ProfileInteractorImpl.getInstance().getBinderInfo().isSubscribed();
        teamManager = new BinderRepository();
    }

    /**
     * UserBinder of the meeting binder, or null when no meeting binder exists.
     */
    @Override
    public UserBinder getBinder() {
        Binder2 binder = LiveMeetManager.getInstance().getBinderObject();
        if (binder != null) {
            return binder.getUserBoard();
        }

        return null;
    }

    /**
     * Hangs up when a call session exists. Results are only logged, and the view learns of the end
     * through call state events handled in onCallEvent.
     */
    @Override
    public void endCall() {
        Log.i(TAG, "endCall: begin");
        if (callSession != null) {
            callSession.hangup(new ApiCallback<String>() {
                @Override
                public void onCompleted(String result) {
                    Log.i(TAG, "onCompleted: result={}", result);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "onError: errorCode={}, errorMsg={}", errorCode, errorMsg);
                }
            });
        }
        Log.i(TAG, "endCall: end");
    }

    /**
     * Reuses the joining indicator while audio is being left. It is hidden on either outcome.
     */
    @Override
    public void disconnectAudio() {
        if (view != null) {
            view.showAudioJoining();
        }

        LiveMeetManager.getInstance().leaveAudio(new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (view != null) {
                    view.hideAudioJoining();
                }
            }

            @Override
            public void onFailed(MeetError e) {
                if (view != null) {
                    view.hideAudioJoining();
                }
            }
        });
    }

    /**
     * Same flow as unmuteMyself in the other direction: local mute when an audio provider exists,
     * otherwise a server mute request for the self participant.
     */
    @Override
    public void muteMyself() {
        Log.i(TAG, "muteMyself()");
        if (LiveMeetManager.getInstance().getAudioProvider() != null) {
            LiveMeetManager.getInstance().getAudioProvider().mute(null);
        } else {
            Log.i(TAG, "muteMyself: send mute request to biz.");
            if (view != null) {
                view.showProgress();
            }

            List<MeetingParticipant> users = new ArrayList<>();
            users.add(getSelfParticipant());
            LiveMeetManager.getInstance().mutePeers(users, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onFailed(MeetError e) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * 1025 reacts to roster changes. During a call, it flags multiple participants when more than
     * two have joined, or when a non-self invitee is waiting and the session has more than two
     * participants, and it reports joins by other users. Recording starts automatically under the
     * SDK provider when none is running, auto recording is allowed and at least two have joined.
     */
    @Subscribe
    public void onSubscribeEvent(StickyEventManager.BinderPageEvent event) {
        switch (event.getType()) {
            case 1025: {
                int nCnt = countJoinedParticipants(true);
                if (callSession != null) {
                    boolean waitingForResponse = !event.page.isMyself()
                            && event.page.getInviteState() == RosterParticipant.InviteState.WAIT_FOR_RESPONSE;
                    if (view != null && (nCnt > 2 || waitingForResponse && getParticipantCount() > 2)) {
                        view.showMultipleParticipants();
                    }
                    if (view != null && event.page.getInviteState() == RosterParticipant.InviteState.JOINED
                            && !ProfileInteractorImpl.getInstance().getBinderInfo().getUserId().equals(event.page.getUserId())) {
                        view.onParticipantJoined();
                    }
                }
                if ("Belrazo SDK".equals(AppContext.getAppDelegate().getSdkInfo().getProvider().getName())
                        && LiveMeetManager.getInstance().getRecordingState() == MeetingSdk.RecordingState.None
                        && MeetFeatureConfig.isAutoRecordingAllowed() && nCnt >= 2) {
                    LiveMeetManager.getInstance().setRecordingStatus(SessionController.SessionState.STARTED);
                }
                break;
            }
            // Updates host and roster state only for the user's own entry; changes to other
            // participants are ignored here.
            case 1026: {
                RosterParticipant participant = event.page;
                if (participant.isMyself()) {
                    if (view != null) {
                        view.updateHostState(participant.isHost());
                        view.updateMyRoster(participant);
                    }
                }
                break;
            }
            case 1028:
                if (view != null) {
                    LiveMeetManager.getInstance();
                    if (LiveMeetManager.isMeetInProgress()) {
                        view.updatePresenter(LiveMeetManager.getInstance().getPresenterInfo());
                    }
                }
                break;
            // Video is joined only in the foreground. In the background the handler returns early,
            // and nothing retries the join until onResume.
            case 1030:
                if (foreground.isBackground()) {
                    return;
                }
                LiveMeetManager.getInstance().joinVideo(new Callback<Void>() {
                    @Override
                    public void onFailed(MeetError e) {
                        Log.e(TAG, "joinVideo(), errorCode={}, message={}", e.getCode(), e.getMessage());
                        if (1285 == e.getCode() && view != null) {
                            view.showVideoError(e.getCode(), AppContext.getString(R.string.Unable_To_Join_Video_Please_Quit_And_Rejoin));
                        }
                    }

                    @Override
                    public void onCompleted(Void response) {
                    }
                });
                break;
            case 1031:
                LiveMeetManager.getInstance().quitVideo();
                break;
            // Event extra TRUE shows the annotation toolbar. Any other value, including null,
            // hides it.
            case 1032:
                if (view != null) {
                    if (Boolean.TRUE.equals(event.extra)) {
                        view.showAnnotationToolbar();
                        break;
                    }
                    view.hideAnnotationToolbar();
                }
                break;
            case 1033:
                if (view != null) {
                    if (Boolean.TRUE.equals(event.extra)) {
                        view.showRemoteControl();
                        onRemoteControlStarted();
                        break;
                    }
                    view.hideRemoteControl();
                    onRemoteControlStopped();
                }
                break;
            case 1034:
                if (view != null) {
                    LiveMeetManager.getInstance();
                    if (LiveMeetManager.isMeetInProgress()) {
                        view.setHostControlsEnabled(LiveMeetManager.getInstance().isHost());
                    }
                }
                break;
            case 1035:
                if (view != null) {
                    view.onRoleChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Passes PBX call updates to the view, but only for the call owned by this presenter's
     * session. Updates about other calls are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(app.call.CallManager.CallNotification event) {
        if (event.getType() == app.call.CallManager.CallNotificationType.UPDATE) {
            Log.i(TAG, "onCallsUpdated");
            if (callSession instanceof CallSessionImpl) {
                Call call = ((CallSessionImpl) callSession).getCall();
                if (call != null && call.equals(event.getCall())) {
                    if (view != null) {
                        view.onCallStateChanged(event.getCall().getState());
                    }
                }
            }
        }
    }

    /**
     * Subscribes to the same event class as onCallEvent, so EventBus delivers each CallEvent to
     * both methods. This one acts only on RECONNECT_FAILED and shows the call as ended.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallReconnectEvent(CallSessionManager.CallEvent event) {
        CallSessionManager.CallEventType eventType = event.getType();
        Log.i(TAG, "onCallEvent: eventType={}", eventType);
        if (eventType == CallSessionManager.CallEventType.RECONNECT_FAILED) {
            Log.i(TAG, "onCallEvent: RECONNECT_FAILED");
            if (view != null) {
                view.onCallStateChanged(CallState.ENDED);
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(StickyEventManager.FlagEvent event) {
        if (event.getType() == 1281) {
            if (view != null) {
                view.setRecordingState((MeetingSdk.RecordingState) event.getData());
            }
        }
    }

    /**
     * Maps share session event types to view updates. 523 and 527 carry their region, screen info
     * and flags in first, second and third, and they are cast to those types. 519 shows another
     * user's screen share only while a meeting runs and this user is not sharing.
     */
    @Subscribe
    public void onSubscribeEvent(StickyEventManager.QuadEvent event) {
        switch (event.getType()) {
            case 514:
                if (view != null) {
                    view.onShareSessionStarted();
                }
                break;
            case 517:
                if (view != null) {
                    view.showFileShare();
                }
                break;
            case 518:
                if (view != null) {
                    view.refreshState();
                }
                break;
            case 519:
                if (view != null) {
                    LiveMeetManager.getInstance();
                    if (LiveMeetManager.isMeetInProgress() && !LiveMeetManager.getInstance().isScreenSharing()) {
                        view.showScreenShare();
                    }
                }
                break;
            case 520:
                if (view != null) {
                    view.showSharingEnded();
                }
                break;
            case 521:
                if (view != null) {
                    view.onSharePaused();
                }
                break;
            case 522:
                if (view != null) {
                    view.onShareResumed();
                }
                break;
            case 523:
                if (view != null) {
                    view.updateScreenShareRegion((RectF) event.first, (ScreenInfo) event.second, (Boolean) event.third);
                }
                break;
            case 524:
                if (view != null) {
                    view.onShareRegionCleared();
                }
                break;
            case 527:
                if (view != null) {
                    view.setShareFullScreen((Boolean) event.first, (RectF) event.second);
                }
                break;
            case 528:
                if (view != null) {
                    view.showQuaraRa();
                }
                break;
            case 529:
                if (view != null) {
                    view.showShareError((MeetError) event.getData());
                }
                break;
            case 530:
                if (view != null) {
                    view.hideProgress();
                    view.onShareFailed();
                }
                break;
            case 531:
                if (view != null) {
                    view.onPresenterChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every ItemPayload reaches both this method and onSubscribeActionEvent, and each acts on its
     * own types. Type 213 updates the shared file only when the file's object id equals the
     * meeting binder id.
     */
    @Subscribe
    public void onSubscribeEvent(ItemPayload payload) {
        int type = payload.getType();
        if (type == 124) {
            addFilesToBinder(payload);
        } else if (type == 137) {
            inviteContacts((List) payload.getTag());
        } else if (type == 142) {
            saveScreenshotToBinder(payload);
        } else if (type == 213) {
            BinderFile file = (BinderFile) payload.getTag();
            if (TextUtils.equals(getBinderId(), file.getObjectId())) {
                LiveMeetManager.getInstance().updateSharingFile(file, new Callback<Void>() {
                    @Override
                    public void onFailed(MeetError error) {
                        if (view != null) {
                            view.showMeetError(error.getCode(), error.getMessage());
                        }
                    }

                    @Override
                    public void onCompleted(Void response) {
                    }
                });
            }
        }
    }

    /**
     * Sticky and main thread, so a ValueHolder posted before registration still reaches this
     * presenter. Value 5001 opens the chat panel, and cleanup removes the sticky event.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSubscribeEvent(ValueHolder holder) {
        if (holder.value == 5001) {
            if (view != null) {
                view.showChatPanel();
            }
        }
    }

    /**
     * Type 2058 refreshes the badge from the unread count. If the view rejects the count with a
     * BadgeException, the count is reset.
     */
    @Subscribe
    public void onSubscribeEvent(StickyEventManager.DataEvent event) {
        if (event.getType() == 2058) {
            try {
                if (view != null) {
                    view.setChatBadge(LiveMeetManager.getInstance().getUnreadCount());
                }
            } catch (RoundedShape.BadgeException e) {
                LiveMeetManager.getInstance().resetUnreadCount();
            }
        }
    }

    /**
     * Only type 2306 reaches the view, and only with a non-null annotator.
     */
    @Subscribe
    public void onSubscribeEvent(StickyEventManager.PairEvent event) {
        int type = event.getType();
        if (type == 2305) {
            Annotator annotator = (Annotator) event.getData();
        } else if (type == 2306) {
            Annotator annotator = (Annotator) event.getData();
            if (view != null && annotator != null) {
                view.onAnnotatorUpdated(annotator);
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(StickyEventManager.EmptyEvent event) {
        int type = event.getType();
        if (type == 4097) {
            if (view != null) {
                view.showNoticeBar();
            }
        } else if (type == 4098) {
            if (view != null) {
                view.hideNoticeBar();
            }
        }
    }

    /**
     * Checked before isPbxCallSession in onViewCreate, so audio peer handling wins for a session
     * that matches both.
     */
    private boolean isAudioCallSession() {
        return callSession instanceof AudioCallSessionImpl;
    }

    private boolean isPbxCallSession() {
        return callSession instanceof CallSessionImpl;
    }

    private void onRemoteControlStarted() {
    }

    private void onRemoteControlStopped() {
    }

    @Override
    public void onEntitiesUpdated(List<BoardUser> items) {
        teams.removeAll(items);
    }

    @Override
    public boolean isPresenter() {
        return LiveMeetManager.getInstance().isPresenter();
    }

    @Override
    public boolean isHost() {
        return LiveMeetManager.getInstance().isHost();
    }

    @Override
    public void unlockMeet() {
        LiveMeetManager.getInstance().unlockMeet(new app.callback.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "unlock meet success");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "unLock Meet(), code={}, message={}", errorCode, errorMsg);
            }
        });
    }

    @Override
    public boolean isMeetLocked() {
        return LiveMeetManager.getInstance().isMeetLocked();
    }

    @Override
    public void lockMeet() {
        LiveMeetManager.getInstance().lockMeet(new app.callback.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "lock meet success");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "Lock Meet(), code={}, message={}", errorCode, errorMsg);
            }
        });
    }

    @Override
    public void switchCamera(int cameraIndex) {
        LiveMeetManager.getInstance().switchCamera(cameraIndex, new Callback<Void>() {
            @Override
            public void onFailed(MeetError e) {
                if (1283 == e.getCode() && view != null) {
                    view.showError(AppContext.getString(R.string.There_Is_No_Connected_Camera));
                }
            }

            @Override
            public void onCompleted(Void response) {
            }
        });
    }

    @Override
    public boolean isFileSharing() {
        return LiveMeetManager.getInstance().isFileSharing();
    }

    /**
     * Dial-out is offered when either telephony or call-me is enabled in the feature config.
     */
    @Override
    public boolean canDialOut() {
        return MeetFeatureConfig.isTelephonyAvailable() || MeetFeatureConfig.isCallMeEnabled();
    }

    @Override
    public RosterParticipant getSelfParticipant() {
        return LiveMeetManager.getInstance().getMyRoster();
    }

    /**
     * Returns the live list, so callers see later changes from subscribeTeams and from the entity
     * listener callbacks.
     */
    @Override
    public List<BoardUser> getTeams() {
        return teams;
    }

    @Override
    public boolean isScreenSharing() {
        return LiveMeetManager.getInstance().isScreenSharing();
    }

    @Override
    public void onEntitiesRemoved(List<BoardUser> items) {
        teams.addAll(items);
    }

    @Override
    public void onEntitiesAdded(List<BoardUser> items) {
    }

    @Override
    public boolean isCoBrowsing() {
        return LiveMeetManager.getInstance().isCoBrowsing();
    }

    @Override
    public SessionController.SessionState getRecordingStatus() {
        return LiveMeetManager.getInstance().getRecordingSessionState();
    }

    @Override
    public boolean isScreenShareActive() {
        return LiveMeetManager.getInstance().isScreenShareActive();
    }

    /**
     * Sets the PAUSED state that toggleRecording later turns into RESUMED.
     */
    @Override
    public void pauseRecording() {
        LiveMeetManager.getInstance().setRecordingStatus(SessionController.SessionState.PAUSED);
    }
}
