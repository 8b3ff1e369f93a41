/*
 * Drives the meet-invite screen: setData sorts the given entities into the lists this presenter
 * keeps, attachView pushes the visible contacts to the view and registers for presence updates,
 * and detachView unregisters and drops the view. inviteContacts takes one of two paths: a single
 * UserBase with VoIP available starts an audio call, and anything else starts a meet and then
 * invites the contacts through a chain of inner callbacks. showContacts asks for presence in
 * pages, and onPresenceChanged writes the results onto the tracked users and asks the view to
 * refresh. setData should run before the first invite, because it creates the meeting service that
 * the title-update callback relies on.
 */
package calendar.presenter;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import meet.call.CallSessionManager;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import app.callback.BinderApi;
import app.callback.BinderController;
import app.callback.BinderRepository;
import app.callback.Callback;
import app.callback.MeetManager;
import app.callback.PresenceInteractor;
import app.callback.ProfileInteractorImpl;
import app.callback.UserBinderInteractorImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.call.CallLauncher;

import galdaza.MeetFeatureConfig;

import app.deeplink.MeetUtils;

import app.binder.model.BoardUser;
import app.binder.model.TeamGroup;

import app.board.BinderCache;
import app.board.PresenceManager;
import app.board.SessionManager;

import app.util.BinderUtil2;
import app.util.UserCapUtil;

/**
 * Every asynchronous result below checks view for null first, so a result that arrives after
 * detachView leaves the UI untouched.
 */
public class MeetInvitePresenter implements InviteeContactsView, PresenceManager.PresenceUpdateListener {
    static final String TAG = "g";
    /**
     * Taken from the session singleton when the presenter is built; attachView and detachView add
     * and remove this presenter as its listener.
     */
    private PresenceManager presenceManager = SessionManager.getInstance().getPresenceManager();
    InviteView view;
    BinderApi meetingService;
    private BinderRepository chatService;
    private BinderController binderSession;

    /**
     * Filled by setData with team-originated users when the current binder is a basic type;
     * getContacts returns this list, not contacts.
     */
    List<ContactInfo> restrictedContacts = new ArrayList<>();
    /**
     * The contacts shown on attach, which include board members and plain user objects.
     */
    List<ContactInfo> contacts = new ArrayList<>();
    /**
     * Only board members go here; containsAllContacts checks a selection against this list to
     * decide whether a given binder can host the call or meet.
     */
    List<BoardUser> members = new ArrayList<>();
    /**
     * Every BoardUser and user object from setData, including the current user; getInvitees
     * returns this list.
     */
    List<UserBase> allUsers = new ArrayList<>();

    private boolean isSharedBinder = false;
    /**
     * Grows with each showContacts call; onPresenceChanged updates these objects in place, which
     * is how the refreshed view sees the new status.
     */
    private List<UserBase> presenceUsers = new ArrayList<>();

    /**
     * True only when three things hold: the current user's binder info is a basic type, the
     * contact is a basic type, and the chat manager is enabled. Its result becomes
     * request.directChat.
     */
    private boolean canInviteUser(@NonNull UserBase userBase) {
        return ProfileInteractorImpl.getInstance().getBinderInfo().isBasicType()
                && userBase.isBasicType()
                && SessionManager.getInstance().getChatManager().isEnabled();
    }


    @Override
    public void attachView(InviteView view) {
        this.view = view;
        if (this.view != null) {
            // With the default InviteView chain, this reaches onInvitees and then onContactsAdded
            // unless the screen overrides an earlier name.
            this.view.setContacts(contacts);
        }
        // The listener is registered even when a null view is attached.
        presenceManager.addPresenceUpdateListener(this);
    }

    @Override
    public void inviteContacts(String topic, UserBinder binder, CallLauncher.CallRequest request, List<ContactInfo> contacts) {
        boolean isSingleUserCall = false;
        UserBase singleUser = null;
        // The request counts as a single-user call only when exactly one contact is selected and
        // its item is a UserBase; a lone TeamGroup takes the meet path.
        if (contacts != null && contacts.size() == 1) {
            Object item = contacts.get(0).getItem();
            if (item instanceof UserBase) {
                singleUser = (UserBase) item;
                isSingleUserCall = true;
                // When no binder is given, the cached binder shared with that user, if any, is
                // attached to the request and directChat is set from canInviteUser.
                if (binder == null) {
                    UserBinder activeUserBinder = resolveUserBinder(singleUser);
                    request.userBinder = activeUserBinder;
                    if (canInviteUser(singleUser)) {
                        request.directChat = true;
                    } else {
                        request.directChat = false;
                    }
                }
            }
        }
        // A single user with VoIP available gets an audio call. Several contacts, a non-user item,
        // or no VoIP fall through to the meet path.
        if (isSingleUserCall && MeetFeatureConfig.isVoipAvailable()) {
            if (view != null) {
                view.showCallProgress();
            }
            if (binder != null) {
                // The given binder hosts the call only if every selected contact is one of its
                // members. For example, when the binder has members A and B and C is called, the
                // binder is dropped and directChat is recomputed.
                if (BinderUtil2.containsAllContacts(members, contacts)) {
                    request.userBinder = binder;
                } else {
                    request.userBinder = null;
                    if (canInviteUser(singleUser)) {
                        request.directChat = true;
                    } else {
                        request.directChat = false;
                    }
                }
            }
            // Copied into a final local so the anonymous callback can capture it.
            final UserBase callee = singleUser;
            LiveMeetManager.getInstance().startAudioCall(topic, new UserImpl(singleUser), request, new ApiCallback<CallSession>() {
                @Override
                public void onCompleted(CallSession result) {
                    // The session is stored before the view is told. onCallStarted then runs the
                    // startCall and onCallUser chain, after which progress is hidden and the
                    // screen closes.
                    CallSessionManager.getInstance().setCallSession(result);
                    if (view != null) {
                        view.onCallStarted(callee);
                        view.hideProgress();
                        view.onClose();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (view != null) {
                        // On failure only the progress is hidden, and the screen stays open.
                        view.hideProgress();
                    }
                }
            });
        } else {
            if (view != null) {
                view.showInviteProgress();
            }
            // The job id stays null unless a binder is given and it contains every selected
            // contact; in the other case the request's binder is cleared too.
            String jobId = null;
            if (binder != null) {
                if (BinderUtil2.containsAllContacts(members, contacts)) {
                    jobId = binder.getBoardId();
                } else {
                    request.userBinder = null;
                }
            }
            // The topic goes in as sendInvite's meet id, and no meet title is passed.
            sendInvite(topic, jobId, contacts, null, request);
        }
    }

    @Override
    public void setData(List<EntityVO> profileReadEntityVO) {
        // Recomputed on every call, and it decides below whether team-originated members are kept
        // apart.
        isSharedBinder = ProfileInteractorImpl.getInstance().getBinderInfo().isBasicType();
        // Created here and released in cleanup; MeetUpdateCallback skips its copy when this is
        // null.
        meetingService = createMeetingService();
        binderSession = ProfileInteractorImpl.getInstance();
        if (profileReadEntityVO != null) {
            for (EntityVO entityVO : profileReadEntityVO) {
                if (entityVO instanceof BinderMemberVO) {
                    BoardUser teamUser = ((BinderMemberVO) entityVO).toBinderMember();
                    allUsers.add(teamUser);
                    // Team users are always kept, and individual users are kept unless they are
                    // the current user. In a basic-type binder, members that come from a team go
                    // to restrictedContacts instead of members and contacts.
                    if (teamUser.isTeamUser() || !teamUser.isMyself()) {
                        if (isSharedBinder && teamUser.isFromTeam()) {
                            restrictedContacts.add(ContactInfo.fromEntity(teamUser));
                        } else {
                            members.add(teamUser);
                            contacts.add(ContactInfo.fromEntity(teamUser));
                        }
                    }
                } else if (entityVO instanceof UserObjectVO) {
                    // Plain user objects become contacts but not members, so a selection that
                    // includes one never passes containsAllContacts.
                    UserBase userObject = ((UserObjectVO) entityVO).toUserObject();
                    contacts.add(ContactInfo.fromEntity(userObject));
                    allUsers.add(userObject);
                }
            }
        }
    }

    /**
     * Updates the presence status of the tracked users and refreshes the contacts if any changed.
     */
    @Override
    public void onPresenceChanged(@NonNull Collection<PresenceInteractor.PresenceData> items) {
        // Each presence item is matched by user id against the tracked users. The inner loop stops
        // at the first match, so only the first of several equal entries gets updated.
        boolean changed = false;
        for (PresenceInteractor.PresenceData pd : items) {
            for (UserBase userBase : presenceUsers) {
                if (pd.userId.equals(userBase.getUserId())) {
                    userBase.setPresenceStatus(pd.status);
                    changed = true;
                    break;
                }
            }
        }

        if (changed && view != null) {
            // Null is passed because the status was written onto the shared UserBase objects, so
            // the view only needs to redraw.
            view.refreshContacts(null);
        }
    }

    @Override
    public void detachView() {
        // Clearing the view first makes any callback still pending skip its UI work.
        this.view = null;
        presenceManager.removePresenceUpdateListener(this);
    }

    @Override
    public void showContacts(final List<ContactInfo> contactInfoList) {
        // A null or empty list does nothing, and the tracked users stay as they are.
        if(contactInfoList != null && contactInfoList.size() > 0) {
            List<UserBase> userBaseList = new ArrayList<>();
            Iterator<ContactInfo> it = contactInfoList.iterator();
            while (it.hasNext()) {
                ContactInfo data = it.next();
                // Only UserBase items can carry presence; other items such as teams are not
                // queried.
                if (data.getItem() instanceof UserBase) {
                    userBaseList.add((UserBase) data.getItem());
                }
            }

            presenceUsers.addAll(userBaseList);
            int size = userBaseList.size();
            // With 1200 users the pages are 0–500, 500–1000 and 1000–1200. Each page's completion
            // refreshes the view with the full list, so the view is refreshed once per successful
            // page.
            int step = 500;
            // Query presence in pages of at most 500 users
            for (int i = 0; i < size; i = i + step) {
                int toIndex = Math.min(size, i + step);
                Log.d(TAG, "query presence pagination, {} - {}...", i,
                        toIndex);
                // subList is a view backed by userBaseList, and that list is not modified after
                // this point.
                List<UserBase> subList = userBaseList.subList(i, toIndex);
                presenceManager.queryPresenceForUsers(subList, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        Log.d(TAG, "queryPresenceStatus onCompleted.");
                        if (view != null) {
                            view.refreshContacts(contactInfoList);
                        }

                    }
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}",
                                errorCode,
                                errorMessage);
                    }
                });
            }
        }
    }

    @Override
    public void cleanup() {
        // Each reference is checked before use and then nulled, so a second cleanup does nothing.
        if (null != meetingService) {
            meetingService.cleanup();
            meetingService = null;
        }
        if (null != binderSession) {
            binderSession = null;
        }
        if (null != chatService) {
            chatService.cleanup();
            chatService = null;
        }
    }

    /**
     * When both the current user and the contact are basic types, the binder is looked up by the
     * contact's id. When exactly one of them is, the first valid binder for that id is tried and
     * the id lookup is the fallback. When neither is, null is returned.
     */
    private UserBinder resolveUserBinder(@NonNull UserBase contact) {
        UserBinder binder = null;
        BinderCache binderCache = SessionManager.getInstance().getSyncManager();
        SessionManager.getInstance().getMeetingState();
        final UserBase me = ProfileInteractorImpl.getInstance().getBinderInfo();
        if (me.isBasicType() && contact.isBasicType()) {
            binder = binderCache.findByUserId(contact.getUserId());
        } else if (me.isBasicType() || contact.isBasicType()) {
            binder = binderCache.findFirstValidBinder(contact.getUserId());
            if (binder == null) {
                binder = binderCache.findByUserId(contact.getUserId());
            }
        }
        return binder;
    }

    private void sendInvite(String meetId, String jobId, List<ContactInfo> contacts, String meetTitle,  CallLauncher.CallRequest meetRequest) {
        // A null request counts as not inviting everyone.
        boolean isAllInvite = meetRequest != null && meetRequest.inviteAll;
        // The meet is started first; the contacts are only invited from
        // InviteSendCallback.onSuccess once the meet exists.
        LiveMeetManager.getInstance().startMeetWithOptions(meetId, null,
                jobId, false, isAllInvite, meetRequest.startOptions,
                new InviteSendCallback(this, contacts, meetTitle, isAllInvite));
    }

    /**
     * Carries what the invite step needs after the meet starts. flag holds the invite-all choice,
     * which MeetUpdateCallback later passes to copyBinder.
     */
    class InviteSendCallback implements LiveMeetManager.MeetStartListener {
        final MeetInvitePresenter presenter;
        final List contacts;
        final String title;
        final boolean flag;
        @Override
        public void onSuccess(String meetId) {
            // With no contacts there is nothing to invite, so progress is hidden right away.
            if (contacts != null && contacts.size() > 0) {
                List<String> emails = new ArrayList<>();
                List<String> phones = new ArrayList<>();
                List<String> teamUserIds = new ArrayList<>();
                List<String> teamUserIds2 = new ArrayList<>();
                List<String> teamUserUIds = new ArrayList<>();

                // Each contact lands in exactly one bucket, in this order: a TeamGroup adds its
                // team id; a team BoardUser adds its team's id, or nothing if it has no team;
                // otherwise the first non-empty value among getTeamId2, the unique id, the email
                // and the phone number is used. A contact with both an email and a phone is
                // invited by email only, and one with none of these is dropped.
                for (Object object : contacts) {
                    if (object == null) {
                        continue;
                    }
                    ContactInfo contact = (ContactInfo) object;
                    Object oo = contact.getItem();
                    if (oo instanceof TeamGroup) {
                        //team
                        teamUserIds.add(((TeamGroup) oo).getTeamId());
                        continue;
                    } else if (oo instanceof BoardUser && ((BoardUser) oo).isTeamUser()) {
                        //team user
                        TeamGroup team = ((BoardUser) oo).getTeam();
                        if (team != null) {
                            teamUserIds.add(team.getTeamId());
                        }
                        continue;
                    }
                    //user
                    String email = contact.getEmail();
                    String phoneNumber = contact.getPhoneNumber();
                    String userId = contact.getTeamId2();
                    String uId = contact.getUniqueId();
                    if (!TextUtils.isEmpty(userId)) {
                        teamUserIds2.add(userId);
                        continue;
                    }
                    if (!TextUtils.isEmpty(uId)) {
                        teamUserUIds.add(uId);
                        continue;
                    }
                    if (!TextUtils.isEmpty(email)) {
                        emails.add(email);
                        continue;
                    }
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        phones.add(phoneNumber);
                    }
                }
                InviteesVO inviteesVO = new InviteesVO();
                inviteesVO.setEmails(emails);
                inviteesVO.setPhoneNumbers(phones);
                inviteesVO.setUserIds(teamUserIds2);
                inviteesVO.setTeamIds(teamUserIds);
                inviteesVO.setUniqueIds(teamUserUIds);
                // All buckets go in one call; InviteSendResultCallback hides the progress when it
                // answers.
                LiveMeetManager.getInstance().inviteToMeetByVo(
                        inviteesVO,
                        null,
                        new InviteSendResultCallback(this));
            } else {
                if (presenter.view != null) {
                    presenter.view.hideProgress();
                }
            }
            // The binder is fetched by meet id only when a title is present, so the meet can then
            // be renamed through MeetUpdateCallback.
            if (!TextUtils.isEmpty(title)) {
                UserBinderInteractorImpl userBinderInteractorImpl  = new UserBinderInteractorImpl();
                userBinderInteractorImpl.fetchUserBinderByName(meetId
                            , new MeetUpdateCallback(this));
            }
            if (presenter.view != null) {
                // The view opens the meet and closes without waiting for the invite result;
                // onInvitesSent passes on to onStartMeeting.
                presenter.view.onInvitesSent();
                presenter.view.onClose();
            }
        }

        @Override
        public void onFailure(int errorCode, String errorMessage) {
            // An error code of 409 leaves the HUD and the progress as they are; any other code
            // dismisses both.
            if(errorCode != 409) {
                ProgressHudManager.dismiss2();
                if (presenter.view != null) {
                    presenter.view.hideProgress();
                }
            }

        }

        InviteSendCallback(
                            MeetInvitePresenter presenter,
                            List contacts, String title, boolean flag) {
            this.presenter = presenter;
            this.contacts = contacts;
            this.title = title;
            this.flag = flag;
        }
    }
    /**
     * Takes the fetched binder and calls copyBinder with the stored title and invite-all flag,
     * carrying over that binder's waiting-room setting.
     */
    class MeetUpdateCallback implements Callback<UserBinder> {
        final InviteSendCallback sendCallback;
        @Override
        public void onCompleted(UserBinder binder) {
            // Skipped when cleanup has already cleared the meeting service or the title is empty.
            if (sendCallback.presenter.meetingService != null && !TextUtils.isEmpty(sendCallback.title)) {
                sendCallback.presenter.meetingService.copyBinder(binder,
                        null, 0L, 0L,
                        null,
                        sendCallback.title, // title
                        sendCallback.flag,
                        null,
                        null,
                        null,
                        false,
                        false,
                        binder.isWaitingRoomEnabled(),
                        new MeetUpdateResultCallback(this));
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {

        }

        MeetUpdateCallback (InviteSendCallback sendCallback) {
            this.sendCallback = sendCallback;
        }
    }
    /**
     * The final step of the rename chain, which only logs a failure.
     */
    class MeetUpdateResultCallback implements Callback<UserBinder> {
        final MeetUpdateCallback updateCallback;
        @Override
        public void onCompleted(UserBinder binder) {

        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            Log.e(TAG, "onError updateMeet: errorCode = {}, message = {}",
                    errorCode, errorMessage);
        }
        MeetUpdateResultCallback (MeetUpdateCallback updateCallback) {
            this.updateCallback = updateCallback;
        }
    }
    /**
     * Hides the progress whether the invite succeeds or fails. A failure code is also passed to
     * the meet-limit handler.
     */
    class InviteSendResultCallback implements com.belrazo.meetsdk.Callback<Void> {
        final InviteSendCallback sendCallback;

        @Override
        public void onCompleted(Void aVoid) {
            if (sendCallback.presenter.view != null) {
                sendCallback.presenter.view.hideProgress();
            }
        }

        @Override
        public void onFailed(MeetError meetError) {
            if (sendCallback.presenter.view != null) {
                sendCallback.presenter.view.hideProgress();
            }
            Log.e(TAG,
                    "onError called with: errorCode = {}, message = {}",
                    meetError.getCode(),
                    meetError.getMessage());
            UserCapUtil.handleMeetLimitCode (meetError.getCode());
        }
        InviteSendResultCallback(
                InviteSendCallback sendCallback
        ) {
            this.sendCallback = sendCallback;
        }
    }

    /**
     * A package-visible factory, so setData can be given a different BinderApi by overriding it.
     */
    BinderApi createMeetingService() {
        return new MeetManager();
    }

    @Override
    public List<UserBase> getInvitees() {
        // This is the live list, so callers see every later setData addition.
        return allUsers;
    }

    @Override
    public List<ContactInfo> getContacts() {
        // Returns the restricted team contacts, not the contacts shown on attach.
        return restrictedContacts;
    }

    @Override
    public boolean canManageMeet() {
        return MeetUtils.canManageEntity(LiveMeetManager.getInstance().getBinderObject());
    }
}
