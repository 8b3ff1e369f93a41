/*
 * Runs the call, member-list and presence logic for a chat screen. setBinder builds the binder
 * interactor and registers on the event bus. attachView then asks for the binder summary, and the
 * resulting onBinderLoadSuccess starts a workflow, refreshes the view and starts watching the
 * peer's presence. Call actions on a local board first hand off to SyncBoardCallback and
 * QueryBinderCallback, which post an ActionEvent carrying the original trigger. startMeetNow sets
 * flowStarted and a local board id so the call methods skip that sync, and a later binder callback
 * deletes the board. cleanup undoes what setBinder registered.
 */
package conversation;

import android.text.TextUtils;

import app.binder.model.BoardUser;
import app.binder.model.GroupMember;
import app.binder.model.UserRelation;
import app.board.PresenceManager;
import app.board.SessionManager;
import app.board.helpers.LocalBoardUtils;
import app.board.helpers.MemberFilter;
import app.callback.BinderApi2;
import app.callback.BinderRepository;
import app.callback.BinderWorkflowInteractor;
import app.callback.Callback;
import app.callback.FlowStateListener;
import app.callback.PresenceInteractor;
import app.callback.ProfileInteractorImpl;
import app.callback.WorkflowLibrary;
import app.payload.ActionEvent;
import app.payload.ItemPayload;
import app.util.BinderUtil2;

import app.call.CallLauncher;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.Presenter;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import config.AppConfig;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import meet.call.CallSessionManager;

import galdaza.MeetFeatureConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChatPresenter implements Presenter<ChatView, UserBinder>, BinderApi2.BinderEventListener,
        FlowStateListener {
    /**
     * Package-private so SyncBoardCallback and QueryBinderCallback log under the same tag.
     */
    static final String TAG = "ChatContract.Presenter";
    /**
     * Null while detached; every use checks it, because interactor and call callbacks can complete
     * after detachView.
     */
    ChatView view;
    /**
     * Created in setBinder with the binder's board id as its object id; the call methods and
     * QueryBinderCallback read it.
     */
    Binder2 binderObject;
    private BinderApi2 interactor;
    /**
     * Replaced on each onBinderLoadSuccess for a standard-type binder, and the previous one is
     * cleaned up first.
     */
    private WorkflowLibrary flowInteractor;

    private UserBinder binder;

    /**
     * The other participant of a one-to-one call. startAudioCall only fills it when it is still
     * null, so a peer chosen earlier is kept until cleanup clears it.
     */
    private BoardUser peerMember;
    /**
     * Set by startPendingFlow or startMeetNow and reset by cleanup; while it is true,
     * startPendingFlow returns false and the call methods run their normal path.
     */
    private boolean flowStarted;
    /**
     * Set only by startMeetNow; deleteLocalBoard deletes the board once and then clears this.
     */
    private String localBoardId;
    /**
     * Only assigned when canCall() is true, by setPresenceUser or onBinderLoadSuccess; the
     * listener below ignores updates for anyone else.
     */
    private UserBase presenceUser;
    private PresenceManager presenceManager;
    /**
     * Receives presence updates in batches and forwards only entries whose userId matches
     * presenceUser. For example, a batch for users a and b while presenceUser is b shows b's data
     * only.
     */
    private PresenceManager.PresenceUpdateListener presenceListener = new PresenceManager.PresenceUpdateListener() {
        @Override
        public void onPresenceChanged(Collection<PresenceInteractor.PresenceData> list) {
            for (PresenceInteractor.PresenceData data : list) {
                if (presenceUser != null && data.userId.equals(presenceUser.getUserId())) {
                    Log.d(TAG, "Presence changed, user={}, data={}", presenceUser, data);
                    if (view != null) {
                        view.showPresence(data);
                    }
                }
            }
        }
    };

    @Override
    public void onConnected() {
        if (view != null) {
            view.refreshView();
        }
    }

    /**
     * Fetches members, keeps the visible ones and shows them with showMembers, dropping inactive
     * users first when meetings are enabled. Nothing happens without an interactor, that is,
     * before a non-null setBinder.
     */
    public void refreshMembers() {
        if (interactor != null) {
            interactor.fetchBinders(new Callback<List<BoardUser>>() {
                @Override
                public void onCompleted(List<BoardUser> result) {
                    List<BoardUser> people = MemberFilter.filterVisibleMembers(result);

                    if (isMeetingEnabled()) {
                        // filterMembers reports its own lookup failure through onCompleted with
                        // the unfiltered list, so this onError is not reached from it.
                        filterMembers(people, new Callback<List<BoardUser>>() {
                            @Override
                            public void onCompleted(List<BoardUser> members) {
                                showMembers(members);
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                            }
                        });
                    } else {
                        showMembers(people);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                }
            });
        }
    }

    public boolean isMeetingEnabled() {
        return SessionManager.getInstance().getChatManager().isMeetingEnabled();
    }

    /**
     * With a null binder the interactor stays null, but the presence manager is still fetched and
     * the event bus registration still happens, so cleanup can unregister either way.
     */
    public void setBinder(UserBinder binder) {
        if (binder != null) {
            this.binder = binder;
            binderObject = new Binder2();
            binderObject.setObjectId(this.binder.getBoardId());

            interactor = createInteractor();
            // Routes the BinderEventListener callbacks below, such as onBinderLoadSuccess and
            // onError2, to this presenter.
            interactor.addEventListener(this);
        }
        presenceManager = SessionManager.getInstance().getPresenceManager();
        // Paired with the EventBus call in cleanup().
        EventBus.getDefault().register(this);
    }

    public void queryPresence() {
        if (presenceUser != null) {
            Log.d(TAG, "queryPresence(), user={}", presenceUser);
            presenceManager.queryUserPresence(presenceUser, new Callback<PresenceInteractor.PresenceData>() {
                @Override
                public void onCompleted(PresenceInteractor.PresenceData data) {
                    Log.d(TAG, "queryPresence() onCompleted, presence={}", data);
                    if (view != null) {
                        view.showPresence(data);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "queryPresence() onError, errorCode={}, msg={}", errorCode, errorMsg);
                }
            });
        }
    }

    /**
     * Without a binder the answer is just the config flag. Otherwise the binder must be non-local
     * and calls enabled, and either a meet is active or it is a non-channel relation where the
     * user is an admin type or the owner. Example: a non-local relation binder with no active
     * meet, owned by a non-admin, gives true.
     */
    public boolean canCall() {
        boolean isEnterprise = AppConfig.isCallEnabled();
        UserBase user = ProfileInteractorImpl.getInstance().getBinderInfo();
        if (binder == null) {
            return isEnterprise;
        }
        boolean allow = !binder.isLocal() && isEnterprise && (BinderUtil2.isMeetActive(binder)
                || (binder.isRelation() && !BinderUtil2.isChannelBinder(binder) &&
                (user.isAdminType() || binder.isOwner())));
        return allow;
    }

    /**
     * A new listener registration and a fresh query happen only when calls are allowed and the
     * user is non-null; otherwise the previous presenceUser is kept.
     */
    public void setPresenceUser(UserRelation user) {
        if (canCall()) {
            presenceUser = user;
            if (presenceUser != null) {
                // Only when peer user is set, we add listener and query user's presence
                presenceManager.addPresenceUpdateListener(presenceListener);
                queryPresence();
            }
        }
    }

    /**
     * Asks the current workflow interactor to sync templates and only logs the outcome; it does
     * nothing before onBinderLoadSuccess has created one.
     */
    public void cancelFlow() {
        if (flowInteractor != null) {
            flowInteractor.syncTemplates(new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.e(TAG, "cancelFlow() onCompleted");
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "cancelFlow() onError, errorCode={}, msg={}", errorCode, errorMsg);
                }
            });
        }
    }

    /**
     * Shows the call target: the single peer of a two-member conversation or relation, or else the
     * loaded member list.
     */
    public void navigateToCall() {
        if (binderObject == null) {
            return;
        }
        // A local board that has not yet been synced starts the sync and stops here. The
        // navigation then continues from the ActionEvent that QueryBinderCallback posts.
        if (startPendingFlow(ActionEvent.Trigger.NAVIGATE_TO_CALL_NOW)) {
            return;
        }
        // Bindings that are neither conversations nor relations always list their members.
        if (!binderObject.isConversation() && !binderObject.isRelation()) {
            loadMembers();
            return;
        }

        Binder2 binder2 = this.binderObject;
        if (binder2 == null) {
            return;
        }

        List<BoardUser> members = binder2.getMembers();
        // Only an exact two-member binder is treated as one-to-one; the first member that is not
        // the current user becomes the peer and is shown alone.
        if (members.size() == 2) {
            for (BoardUser user : members) {
                if (!user.isMyself()) {
                    peerMember = user;
                    break;
                }
            }
            if (view != null) {
                List<BoardUser> users = new ArrayList<>();
                users.add(peerMember);
                view.showMembersWithBinder(users, binderObject);
            }
        } else {
            loadMembers();
            return;
        }
    }

    /**
     * Resets call state, releases both interactors and removes the presence listener and bus
     * registration. It relies on setBinder having run, which sets presenceManager and registers
     * with the bus.
     */
    @Override
    public void cleanup() {
        peerMember = null;
        flowStarted = false;
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }

        if (flowInteractor != null) {
            flowInteractor.cleanup();
            flowInteractor = null;
        }
        presenceManager.removePresenceUpdateListener(presenceListener);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Works like refreshMembers but starts from fetchRoot and shows the result together with
     * binderObject through showMembersInBinder.
     */
    private void loadMembers() {
        if (interactor != null) {
            interactor.fetchRoot(new Callback<List<BoardUser>>() {
                @Override
                public void onCompleted(List<BoardUser> result) {

                    List<BoardUser> people = MemberFilter.filterVisibleMembers(result);
                    if (isMeetingEnabled()) {
                        filterMembers(people, new Callback<List<BoardUser>>() {
                            @Override
                            public void onCompleted(List<BoardUser> members) {
                                showMembersInBinder(members);
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                            }
                        });
                    } else {
                        showMembersInBinder(people);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                }
            });
        }
    }

    /**
     * Basic-type users see their own binders appended after the members. For example, 3 members
     * and 2 own binders give a list of 5 with the members first. Other users get the members
     * unchanged.
     */
    private void showMembersInBinder(List<BoardUser> members) {
        UserBase user = ProfileInteractorImpl.getInstance().getBinderInfo();
        if (user.isBasicType()) {
            interactor.fetchMyBinders(new Callback<List<BoardUser>>() {
                @Override
                public void onCompleted(List<BoardUser> myBinders) {
                    List<BoardUser> allBinders = new ArrayList<>();
                    allBinders.addAll(members);
                    allBinders.addAll(myBinders);
                    if (view != null) {
                        view.showMembersWithBinder(allBinders, binderObject);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                }
            });
        } else {
            if (view != null) {
                view.showMembersWithBinder(members, binderObject);
            }
        }
    }

    /**
     * Same merging as showMembersInBinder, but the result goes to showMemberList without a binder.
     */
    private void showMembers(List<BoardUser> members) {
        UserBase user = ProfileInteractorImpl.getInstance().getBinderInfo();
        if (user.isBasicType()) {
            interactor.fetchMyBinders(new Callback<List<BoardUser>>() {
                @Override
                public void onCompleted(List<BoardUser> myBinders) {
                    List<BoardUser> allBinders = new ArrayList<>();
                    allBinders.addAll(members);
                    allBinders.addAll(myBinders);
                    if (view != null) {
                        view.showMemberList(allBinders);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                }
            });
        } else {
            if (view != null) {
                view.showMemberList(members);
            }
        }
    }

    /**
     * Keys members by user id, which drops duplicates and members with an empty id, then looks the
     * ids up and removes inactive ones. Example: members a, a, b, c and one with an empty id, with
     * c inactive, give a and b, in HashMap order rather than input order. If the lookup fails, the
     * original list is passed on unfiltered, duplicates included.
     */
    private void filterMembers(List<BoardUser> members, Callback<List<BoardUser>> callback) {
        final Map<String, BoardUser> usersById = new HashMap<>();
        final Iterator<BoardUser> iterator = members.iterator();
        while (iterator.hasNext()) {
            BoardUser user = iterator.next();
            String userId = user.getUserId();
            if (!TextUtils.isEmpty(userId)) {
                usersById.put(userId, user);
            }
        }

        SessionManager.getInstance().getPageManager().loadUsers(new ArrayList<>(usersById.keySet()), new Callback<List<GroupMember>>() {
            @Override
            public void onCompleted(List<GroupMember> result) {
                for (GroupMember member : result) {
                    if (member.isInactive()) {
                        usersById.remove(member.getUserId());
                    }
                }

                if (callback != null) {
                    callback.onCompleted(new ArrayList<BoardUser>(usersById.values()));
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onCompleted(members);
                }
            }
        });
    }

    /**
     * The binder summary fetch produces onBinderLoadSuccess, so it needs both the interactor and
     * the binder from setBinder.
     */
    public void attachView(ChatView view) {
        this.view = view;
        // The summary fetch is what leads to onBinderLoadSuccess, so it needs both the interactor and
        // the binder from setBinder().
        if (interactor != null && binder != null) {
            interactor.fetchBinderSummary(binder, null);
        }
    }

    /**
     * The workflow listener's finish is reported to the view as a cancelled flow.
     */
    @Override
    public void onFinished() {
        if (view != null) {
            view.onFlowCancelled();
        }
    }

    @Override
    public void onEntitiesAddedEvent(List<BoardUser> list) {
        if (view != null) {
            view.refreshView();
        }
    }

    /**
     * Called after the summary fetch. Standard-type binders get a fresh workflow interactor built
     * from their last workflow and initialized after createWorkflow. Any pending local board from
     * startMeetNow is deleted, members are refetched, and peer presence is looked up when calls
     * are allowed.
     */
    @Override
    public void onBinderLoadSuccess(boolean ready) {
        Log.d(TAG, "onBinderLoadSuccess(), upToDate={}", ready);
        Binder2 binder2 = interactor.getCurrentBinder();
        if (binder2 != null && binder2.isStandardType()) {
            if (flowInteractor != null) {
                flowInteractor.cleanup();
            }
            flowInteractor = new BinderWorkflowInteractor();
            flowInteractor.createWorkflow(binder2.getLastWorkflow(), this, null);
            flowInteractor.initialize();
        }
        deleteLocalBoard();
        interactor.fetchBinders(null);
        if (view != null) {
            view.refreshView();
        }

        if (canCall()) {
            presenceUser = findPresenceUser(binderObject);
            if (presenceUser != null) {
                presenceManager.addPresenceUpdateListener(presenceListener);
                queryPresence();
            }
        }
    }

    /**
     * Conversations use their peer member; relations that are not channel entities use the
     * conversation peer. Every other binder, and a null one, gives null, so no presence is
     * tracked.
     */
    private UserBase findPresenceUser(Binder2 binder) {
        Log.d(TAG, "findPresenceUser(), binderObject={}", binder);
        if (binder != null) {
            List<BoardUser> members = binder.getMembers();

            UserBase user = ProfileInteractorImpl.getInstance().getBinderInfo();
            if (binder.isConversation()) {
                return BinderUtil2.getPeerMember(binder);
            } else if (binder.isRelation() && !BinderUtil2.isChannelEntity(binder)) {
                return BinderUtil2.getPeerOfConversation(binder);
            }
        }
        Log.w(TAG, "findPresenceUser(), presence user is null");
        return null;
    }

    @Override
    public void onRefreshed() {
        if (view != null) {
            view.refreshView();
        }
    }

    @Override
    public void onDisconnected() {

    }

    /**
     * Package-private and overridable so a subclass in the same package can supply another
     * BinderApi2.
     */
    BinderApi2 createInteractor() {
        return new BinderRepository();
    }

    @Override
    public void onRecordChanged(BinderApi2.BinderRecord binderRecord) {

    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onStateChanged() {
    }

    /**
     * A failed binder load also drops the pending local board.
     */
    @Override
    public void onError2(int errorCode, String errorMessage) {
        deleteLocalBoard();
    }

    @Override
    public void onRequestError(int errorCode, String errorMessage) {
    }

    @Override
    public void onSyncStarted() {
    }

    @Override
    public void onSyncCompleted() {
    }

    /**
     * Same as onError2: any pending local board is discarded.
     */
    @Override
    public void onFailure(int errorCode, String errorMessage) {
        deleteLocalBoard();
    }

    @Override
    public void onEntitiesUpdatedEvent(List<BoardUser> bizGroupMembers) {
        if (view != null) {
            view.refreshView();
        }
    }

    @Override
    public void onEntitiesRemovedEvent(List<BoardUser> bizGroupMembers) {
        if (view != null) {
            view.refreshView();
        }
    }

    @Override
    public void onCleared() {
    }

    @Override
    public void onEntityChanged(BoardUser entity, long fields) {
    }

    @Override
    public void detachView() {
        view = null;
    }

    /**
     * Returns true when it has taken over the action by syncing a local board. The trigger travels
     * through SyncBoardCallback to the ActionEvent, so the original action can be replayed on the
     * synced board. flowStarted is set here, so a later call falls through to the normal path.
     */
    private boolean startPendingFlow(ActionEvent.Trigger trigger) {
        if (!flowStarted && binderObject.isLocal()) {
            LocalBoardUtils.syncLocalBoard(binderObject.getObjectId(), new SyncBoardCallback(this, trigger));
            flowStarted = true;
            return true;
        }
        return false;
    }

    /**
     * Does nothing when no local board id is pending, that is, when it is null or empty.
     */
    private void deleteLocalBoard() {
        if (!TextUtils.isEmpty(localBoardId)) {
            LocalBoardUtils.deleteLocalBoard(localBoardId, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "deleteLocalBoard: ");
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.w(TAG, "deleteLocalBoard: errorCode={}, message={}", errorCode, errorMsg);
                }
            });
            // Cleared straight after the request, whatever its outcome. Several callbacks
            // (onBinderLoadSuccess, onError2, onFailure) call this, and only the first one issues a
            // delete.
            localBoardId = null;
        }
    }

    /**
     * Maps bus payload types to view callbacks; other type values are ignored.
     */
    @Subscribe
    public void onSubscribeEvent(ItemPayload info) {
        switch (info.getType()) {
            case 220:
                // For this type the payload's tag must be a Collection of UserBinder; the view is
                // told the meeting is ready only if it contains this presenter's binder and that
                // binder passes isBoardType100.
                Collection<UserBinder> oldList = (Collection<UserBinder>) info.getTag();
                UserBinder myBinder = binder;
                if (oldList.contains(myBinder) && myBinder.isBoardType100()) {
                    if (view != null) {
                        view.onMeetingReady();
                    }
                }
                break;
            case 228:
                if (view != null) {
                    view.onCallEvent228();
                }
                break;
            case 229:
                if (view != null) {
                    view.onCallEvent229();
                }
                break;
            case 230:
                if (view != null) {
                    view.onCallEvent230();
                }
                break;
            case 231:
                if (view != null) {
                    view.onCallEvent231();
                }
                break;
        }
    }

    /**
     * videoEnabled chooses between a video and a voice call despite the method's name. A
     * two-member binder without a team user calls its peer directly. Any other binder falls back
     * to loadMembers.
     */
    public void startAudioCall(boolean videoEnabled) {
        if (binderObject == null) {
            Log.w(TAG, "startAudioCall: no binder object!");
            return;
        }
        if (startPendingFlow(videoEnabled ? ActionEvent.Trigger.VIDEO_MEET_NOW : ActionEvent.Trigger.VOICE_MEET_NOW)) {
            return;
        }
        // For conversations the peer is the first member that is not the current user; other
        // binders look for it in getUsers(true) below.
        if (binderObject.isConversation()) {
            List<BoardUser> members = binderObject.getMembers();
            for (BoardUser member : members) {
                if (!member.isMyself()) {
                    peerMember = member;
                    break;
                }
            }
        }
        Log.d(TAG, "startAudioCall: begin");
        if (binderObject != null) {
            int size = binderObject.getMembersCount();

            // Uses the member count, not the members list, to decide whether this is a one-to-one
            // call.
            if (size == 2) {
                boolean isVoip = SessionManager.getInstance().getChatManager().isVoipEnabled();
                List<BoardUser> members = binderObject.getUsers(true);
                boolean isSelfProxy = false;
                if (members != null) {
                    for (BoardUser member : members) {
                        // A team user among the members sets isSelfProxy, which blocks the direct
                        // call and sends the flow to loadMembers instead.
                        if (member.isTeamUser()) {
                            isSelfProxy = true;
                            continue;
                        }
                        if (!member.isMyself() && peerMember == null) {
                            peerMember = member;
                        }
                    }
                }
                Log.d(TAG, "startAudioCall: mPeerMember={}", peerMember);
                if (peerMember != null && !isSelfProxy) {
                    // With VoIP available the peer is called directly; otherwise a meet is started
                    // and the peer is invited to it.
                    if (MeetFeatureConfig.isVoipAvailable()) {
                        if (view != null) {
                            view.showCallProgress();
                        }
                        CallLauncher.CallRequest request = new CallLauncher.CallRequest();
                        // A direct, unscheduled call request; the voip flag comes from the chat
                        // manager while the branch above is chosen by the feature config.
                        request.direct = true;
                        request.video = videoEnabled;
                        request.voip = isVoip;
                        request.binder = binder;
                        request.scheduled = false;
                        LiveMeetManager.getInstance().startAudioCall(BinderUtil2.getMeetTitle(binderObject), new UserImpl(peerMember), request, new ApiCallback<CallSession>() {
                            @Override
                            public void onCompleted(CallSession result) {
                                // The new session is stored before the view is told the peer is
                                // ready.
                                CallSessionManager.getInstance().setCallSession(result);
                                if (view != null) {
                                    view.onCallPeerReady(peerMember);
                                    view.hideProgress();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                if (view != null) {
                                    view.showCallError();
                                    view.hideProgress();
                                }
                            }
                        });
                    } else {
                        if (view != null) {
                            view.showInviteProgress();
                        }
                        // The meet starts with no invitees, and the peer is invited once onStarted
                        // supplies the meet id.
                        LiveMeetManager.getInstance().startMeetNoShare(BinderUtil2.getMeetTitle(binderObject), Collections.emptyList(), isVoip, new LiveMeetManager.MeetStartListener() {
                            @Override
                            public void onStarted(String meetId) {
                                InviteesVO vo = new InviteesVO();
                                List<String> userIds = new ArrayList<>();
                                // The peer is invited by user id, and by email only when the id is
                                // empty. Example: an empty id and a peer email give an invite with
                                // no user ids and that one email.
                                String userId = peerMember.getUserId();
                                if (!TextUtils.isEmpty(userId)) {
                                    userIds.add(userId);
                                }
                                vo.setUserIds(userIds);
                                if (userIds.isEmpty()) {
                                    List<String> emails = new ArrayList<>();
                                    emails.add(peerMember.getEmail());
                                    vo.setEmails(emails);
                                }
                                // The invite is sent with null callbacks, so onInviteSent is
                                // reported without waiting for the invite's result.
                                LiveMeetManager.getInstance().inviteToMeetByVo(vo, null, null);
                                if (view != null) {
                                    view.onInviteSent(meetId);
                                    view.hideProgress();
                                }
                            }

                            @Override
                            public void onFailed(int errorCode, String errorMsg) {
                                if (view != null) {
                                    view.hideProgress();
                                }
                            }
                        });
                    }
                } else {
                    loadMembers();
                }
            } else {
                loadMembers();
            }
        }
        Log.d(TAG, "startAudioCall: end");
    }

    /**
     * Entry point after a local board sync. It stores the board for deletion on the next binder
     * load or error, marks the flow as started so the call methods do not sync again, and replays
     * the trigger. Any other trigger only stores the id and sets the flag.
     */
    public void startMeetNow(String boardId, ActionEvent.Trigger action) {
        localBoardId = boardId;
        flowStarted = true;
        if (action == ActionEvent.Trigger.VIDEO_MEET_NOW) {
            startAudioCall(true);
        } else if (action == ActionEvent.Trigger.VOICE_MEET_NOW) {
            startAudioCall(false);
        } else if (action == ActionEvent.Trigger.NAVIGATE_TO_CALL_NOW) {
            navigateToCall();
        }
    }
}
