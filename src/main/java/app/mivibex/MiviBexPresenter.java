/*
 * Presenter for a binder's chat screen that loads the binder, keeps its member list and call
 * button current, and starts or joins audio calls and meets from it. setupBinder has to run first:
 * it assigns userBinder, creates the placeholder binder and the interactor, and registers this
 * presenter with the interactor and the sync manager. attachBinderView then dereferences
 * userBinder, shows progress and requests the binder summary. The interactor and meet events that
 * follow update the shared fields peerMember and members, and these feed updateCallButton. cleanup
 * undoes the registrations made in setupBinder and nulls the interactor, so late callbacks find
 * nothing to act on.
 */
package app.mivibex;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatMemberImpl;
import com.belrazo.sdk.chat.model.ChangedChatMemberInfo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import app.addfile.AddFilePresenter;
import app.binder.model.BinderElement;
import app.binder.model.BoardUser;
import app.binder.model.FeedItem;
import app.board.SessionManager;
import app.board.SnapshotListener;
import app.board.helpers.MemberFilter;
import app.call.CallLauncher;
import app.callback.BinderApi2;
import app.callback.BinderRepository;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import util.StringUtils;
import core.AppContext;
import app.meet.view.FloatingMeetManager;
import app.payload.ItemPayload;
import app.util.BinderUtil;
import app.util.ConnectionObserver;
import app.util.UserCapUtil;

import meet.call.CallSessionManager;
import galdaza.MeetFeatureConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implements both the meet listener and the interactor's event listener, so this class receives
 * binder load, sync, member and meet-payload events as well as driving the view.
 */
public class MiviBexPresenter extends AddFilePresenter<BinderView>
        implements MeetEventListener, BinderApi2.BinderEventListener {

    private static final String TAG = "d";

    /**
     * Created in setupBinder and nulled in cleanup; most uses check it for null first, so calls
     * made after cleanup do nothing.
     */
    private BinderApi2 binderInteractor;
    /**
     * The other participant used for a direct call. startAudioCall and onBinderLoadSuccess set it,
     * and it is cleared when a conversation drops below two members and in cleanup.
     */
    private BoardUser peerMember;
    /**
     * Read by shouldStartMeetFromBinder and shouldShowBinderOptions, which treat a null map as
     * having every option enabled.
     */
    private Map<String, String> binderSettings;
    /**
     * Latest known member list. fetchBinders replaces it, onEntitiesAddedEvent appends to it and
     * onEntitiesUpdatedEvent removes from it; updateCallButton reads it.
     */
    private List<BoardUser> members;
    /**
     * Connection observer created by onRequestError. The previous one is unregistered before a new
     * one is made, so at most one is listening at a time.
     */
    private ConnectionObserver ownerCapFetcher;

    /**
     * Registered with the sync manager in setupBinder and removed in cleanup. Only deletions are
     * handled; snapshot, create and update callbacks are ignored.
     */
    private final SnapshotListener<UserBinder> binderListener = new SnapshotListener<UserBinder>() {
        @Override
        public void onSnapshot(Collection<UserBinder> collection) {
        }

        @Override
        public void onCreated2(Collection<UserBinder> collection) {
        }

        @Override
        public void onUpdated2(Collection<UserBinder> collection) {
        }

        @Override
        public void onDeleted2(Collection<UserBinder> collection) {
            // Closes the screen only when the deleted set contains this screen's binder, as judged
            // by UserBinder's own equality.
            if (collection != null && userBinder != null && collection.contains(userBinder)) {
                Log.d(TAG, "on user binder deleted");
                if (view != null) {
                    view.finishActivity();
                }
            }
        }
    };

    private AtomicReference<List<BinderElement>> pendingItems = new AtomicReference<>();

    public void attachBinderView(BinderView iBaseView) {
        // Editability is set here before the binder has loaded. onSyncCompleted and
        // onBinderLoadSuccess set it again from the loaded binder.
        super.attachView(iBaseView);
        // Editing is allowed only when chat editing is enabled and the binder is not a channel.
        // onSyncCompleted and onBinderLoadSuccess re-evaluate this once the binder is known.
        view.setEditable(SessionManager.getInstance().getChatManager().isEditEnabled() && !BinderUtil.isChannelBinder(userBinder));

        // Show progress before loading binder's details.
        view.showProgress();
        // The chat controller is looked up by the binder's board id under the key "ChatController"
        // and may be absent. The content-filtered listener is therefore wired only when one is
        // found.
        setChatController((ChatControllerImpl) ActionListenerManager.getInstance().getObject(userBinder.getBoardId(), "ChatController"));
        if (getChatController() != null) {
            setContentFilteredListener(getChatController().getChatContentFilteredListener());
        }

        BinderUtil.refreshBinderStatus(userBinder);
        // fetchBinderSummary is given no callback, so the outcome reaches this presenter only
        // through its registered listener methods, such as onBinderLoadSuccess.
        loadBinderInfo();
    }

    /**
     * Starts a one-to-one call when the binder has exactly two members, neither of them a team
     * user. In every other case it shows the member list for the user to pick from. Example:
     * members [me, Alice] give peerMember Alice and a call; members [me, a team user] set
     * isTeamMember and show the list instead.
     */
    public void startAudioCall() {
        Log.d(TAG, "startAudioCall: begin");

        if (binder == null) {
            Log.d(TAG, "startAudioCall: end");
            return;
        }

        // A direct call is made only in a two-member binder. peerMember is cleared first, then
        // set to the first non-self, non-team member found in the current member list.
        if (binder.getMembersCount() == 2) {
            boolean isTeamMember = false;
            // Reset so a peer chosen in an earlier call is never reused when the scan finds no
            // non-self member.
            peerMember = null;
            List<BoardUser> members = binder.getUsers(true);
            if (members != null) {
                for (BoardUser member : members) {
                    if (member.isTeamUser()) {
                        isTeamMember = true;
                    } else if (!member.isMyself() && peerMember == null) {
                        peerMember = member;
                    }
                }
            }

            Log.d(TAG, "startAudioCall: mPeerMember={}", peerMember);
            if (peerMember == null || isTeamMember) {
                ((BinderView) view).showEntities(getBinderMemberVOs());
            } else {
                // With VoIP available a direct audio call is placed. Otherwise a meet is started
                // and the peer is invited into it once it is running.
                if (MeetFeatureConfig.isVoipAvailable()) {
                    view.showConnectingProgress();
                    CallLauncher.CallRequest request = new CallLauncher.CallRequest();
                    request.binder = userBinder;
                    LiveMeetManager.getInstance().startAudioCall(null, new UserImpl(peerMember), request, new ApiCallback<CallSession>() {
                        @Override
                        public void onCompleted(CallSession callSession) {
                            // The session is stored before the view is told the peer is ready, so
                            // the call screen can find it.
                            CallSessionManager.getInstance().setCallSession(callSession);
                            if (view != null) {
                                view.onCallPeerReady(peerMember);
                                view.hideProgress();
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            if (view != null) {
                                view.showCallError();
                                view.hideProgress();
                            }
                        }
                    });
                } else {
                    if (view != null) {
                        view.showStartingProgress();
                    }
                    // The meet title is built from the profile's binder info name, not from this
                    // binder.
                    String title = AppContext.getString(R.string._Meet, ProfileInteractorImpl.getInstance().getBinderInfo().getName());
                    LiveMeetManager.getInstance().startMeetWithParticipants(title, null, new LiveMeetManager.MeetStartListener() {

                        @Override
                        public void onStarted(String title) {
                            InviteesVO vo = new InviteesVO();
                            List<String> emails = new ArrayList<>();
                            // The peer's email is added when present. Otherwise the user-id branch
                            // below is taken.
                            if (!TextUtils.isEmpty(peerMember.getEmail())) {
                                emails.add(peerMember.getEmail());
                            }
                            vo.setEmails(emails);
                            if (emails.isEmpty()) {
                                List<String> userIds = new ArrayList<>();
                                userIds.add(peerMember.getUserId());
                                vo.setUserIds(userIds);
                            }
                            // The invite is sent before the view opens the meet, and it is not
                            // waited on.
                            LiveMeetManager.getInstance().inviteToMeetByVo(vo, null, null);
                            if (view != null) {
                                view.openLiveMeet(title);
                                view.hideProgress();
                            }
                        }

                        @Override
                        public void onError(int ac, String em) {
                            if (view != null) {
                                view.hideProgress();
                            }
                        }
                    });
                }
            }
        } else {
            ((BinderView) view).showEntities(getBinderMemberVOs());
        }
        Log.d(TAG, "startAudioCall: end");
    }

    /**
     * Invites users through the interactor. On success with an open-to-add binder it fetches
     * settings to choose the feedback. Example: {"has_board_owner_delegate": true} shows
     * invite-sent, while false, a missing key or a settings error only refreshes the data.
     */
    public void inviteMembers(InviteesVO inviteesVO) {
        if (binderInteractor != null) {
            binderInteractor.inviteUsers(inviteesVO, 200, null, true, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.d(TAG, "inviteMembers onCompleted");

                    // Interactor gone because of cleanup, or a binder that is not open to add:
                    // just refresh the list and skip the settings fetch.
                    if (binderInteractor == null || !BinderUtil.isOpenToAdd(binder)) {
                        if (view != null) {
                            view.notifyDataChanged();
                        }
                        return;
                    }

                    binderInteractor.fetchSettings(new Callback<Map<String, Object>>() {
                        @Override
                        public void onCompleted(Map<String, Object> map) {
                            if (map.containsKey("has_board_owner_delegate")) {
                                // Assumes the value under this key is a Boolean; the cast would
                                // fail for any other type.
                                boolean hasDelegateCap = (Boolean) map.get("has_board_owner_delegate");
                                Log.d(TAG, "fetchOwnerCap: value={}", hasDelegateCap);
                                if (view != null) {
                                    if (hasDelegateCap) {
                                        view.showInviteSent();
                                    } else {
                                        view.notifyDataChanged();
                                    }
                                }
                            } else {
                                if (view != null) {
                                    view.notifyDataChanged();
                                }
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (view != null) {
                                view.notifyDataChanged();
                            }
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);

                    // The user-limit handling runs on every invite error, before the view reports
                    // the failure.
                    UserCapUtil.handleUserLimitError(errorCode);

                    if (view != null) {
                        view.onInviteSentFailed(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    public void fetchEntityBySequence(String type, long sequence) {
        Log.d(TAG, "fetchEntityBySequence()");
        if (binderInteractor != null) {
            binderInteractor.fetchEntity(type, sequence, new Callback<EntityBase>() {
                @Override
                public void onCompleted(EntityBase base) {
                    Log.d(TAG, "fetchEntityBySequence() onCompleted");
                    if (view != null && base != null) {
                        if (base instanceof BinderFeed) {
                            BinderFeed binderFeed = (BinderFeed) base;
                            ((BinderView) view).showDetails(binderFeed);
                        } else if (base instanceof FeedItem) {
                            ((BinderView) view).showMember((FeedItem) base);
                        } else if (base instanceof TaskEntity) {
                            ((BinderView) view).showInvite((TaskEntity) base);
                        } else if (base instanceof PageEntity) {
                            ((BinderView) view).showPage((PageEntity) base);
                        } else if (base instanceof SignatureFile) {
                            ((BinderView) view).showSignature((SignatureFile) base);
                        } else if (base instanceof BinderFile) {
                            ((BinderView) view).showFile((BinderFile) base);
                        }
                    } else {
                        // A non-null entity with no view attached falls here too and is dropped,
                        // because only a null base triggers the scroll.
                        if (base == null) {
                            if ((type.equals("feed") || type.equals("file") || type.equals("todo")) && view != null) {
                                ((BinderView) view).scrollToPage(sequence);
                            }
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "fetchEntityBySequence onError(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * A reconnect only refreshes the binder info shown; it does not reload the binder.
     */
    @Override
    public void onConnected() {
        Log.d(TAG, "onBinderUpdated");
        if (view != null) {
            view.refreshBinderInfo();
        }
    }

    /**
     * A disconnect event closes the screen outright.
     */
    @Override
    public void onDisconnected() {
        Log.d(TAG, "onBinderDeleted");
        if (view != null) {
            view.finishActivity();
        }
    }

    @Override
    public void onSyncStarted() {
    }

    /**
     * After sync, the unread count is reset and editability is recomputed from the loaded binder's
     * channel state. The auto-join check runs only while a view is attached.
     */
    @Override
    public void onSyncCompleted() {
        Log.d(TAG, "onBinderUpToDate");
        if (view != null) {
            view.onBinderUpToDate();
            view.showUnreadCount(null, -1L);
            view.setEditable(SessionManager.getInstance().getChatManager().isEditEnabled() && !BinderUtil.isChannelEntity(binder));
            autoJoinBinder(userBinder);
        }
    }

    /**
     * The payload tag carries the binder and the data carries the text. Events for other binders
     * are ignored because of the isSameBinder check.
     */
    @Override
    public void onFolderChanged(ItemPayload payload) {
        UserBinder binder = (UserBinder) payload.getTag();
        if (binder != null && userBinder != null && BinderUtil.isSameBinder(binder, userBinder)) {
            String subtitle = (String) payload.getData();
            if (view != null) {
                view.showHint(subtitle);
            }
        }
    }

    /**
     * Runs once the binder has loaded. For a conversation it takes the first non-self member as
     * the peer, refreshes the view and call button, tries auto-join, then fetches the member list
     * to refresh the call button again.
     */
    @Override
    public void onBinderLoadSuccess(boolean isOnline) {
        Log.d(TAG, "The binder was loaded: {}", userBinder.getBoardId());

        if (binder.isConversation()) {
            List<BoardUser> users = binder.getMembers();
            for (BoardUser user : users) {
                if (!user.isMyself()) {
                    peerMember = user;
                    break;
                }
            }
        }

        if (view != null) {
            view.showHint(BinderUtil.getDisplayName(binder));
            view.refreshUi();
            view.refreshBinderInfo();

            view.onBinderReady();
            // The value of the Show_Binder_Options setting drives the visibility set here, and a
            // missing setting counts as shown.
            view.setProgressVisible(shouldShowBinderOptions());
            // hide progress in detail view after binder loaded
            view.hideProgress();

            updateCallButton();
            // The same as edit-enabled AND not a channel, written as a ternary.
            view.setEditable(!SessionManager.getInstance().getChatManager().isEditEnabled() ? false : !BinderUtil.isChannelEntity(binder));
        }

        // Runs whether or not a view is attached, unlike the call in onSyncCompleted.
        autoJoinBinder(userBinder);

        // Fetch the members to refresh the call button.
        binderInteractor.fetchBinders(new Callback<List<BoardUser>>() {
            @Override
            public void onCompleted(List<BoardUser> binders) {
                // Replaces the member list wholesale. Additions and removals received earlier in
                // onEntities events are overwritten by this result.
                members = binders;
                updateCallButton();
            }

            @Override
            public void onError(int i, String errorMessage) {
            }
        });
    }

    @Override
    public void onScreenShareStopped(ItemPayload payload) {
        Object data = payload.getTag();
        // The tag must be a Boolean; audio is set muted exactly when screen share is reported off.
        boolean isScreenShareOn = (Boolean) data;
        if (view != null) {
            view.setAudioMuted(!isScreenShareOn);
        }
    }

    @Override
    public void onFileUpdated(ItemPayload payload) {
        if (view != null) {
            view.hideLoading();
        }
    }

    @Override
    public void onRecordingStarted(ItemPayload payload) {
        if (view != null) {
            view.selectChatTab();
        }
    }

    @Override
    public void onRecordingStopped(ItemPayload payload) {
        // The tag is cast to TaskEntity, and a null tag shows nothing.
        Object data = payload.getTag();
        TaskEntity entity = (TaskEntity) data;
        if (entity != null && view != null) {
            ((BinderView) view).showTemplate(entity);
        }
    }

    @Override
    public void onPageAdded(ItemPayload payload) {
        if (view != null) {
            view.selectActionsTab();
        }
    }

    /**
     * The tag picks the call target: null runs the two-member peer logic of startAudioCall, and a
     * BoardUser calls that member directly.
     */
    @Override
    public void onSignatureUpdated(ItemPayload payload) {
        Object data = payload.getTag();
        BoardUser entity = (BoardUser) data;
        if (entity == null) {
            startAudioCall();
        } else {
            startCallWithMember(entity);
        }
    }

    @Override
    public void onUserJoined(ItemPayload payload) {
        // Same binder filter as onFolderChanged, but the text goes to the subtitle rather than the
        // hint.
        UserBinder binder = (UserBinder) payload.getTag();
        if (binder != null && userBinder != null && BinderUtil.isSameBinder(binder, userBinder)) {
            String subtitle = (String) payload.getData();
            if (view != null) {
                view.showSubtitle(subtitle);
            }
        }
    }

    @Override
    public void onRequestError(int errorCode, String errorMessage) {
        Log.d(TAG, "onBinderUpToDateFailed, code={}, msg={}", errorCode, errorMessage);
        // Only error code 3000 is acted on: the binder reload waits for a connection status of 1,
        // and other codes are just logged.
        if (errorCode == 3000) {
            if (ownerCapFetcher != null) {
                // Unregistering the old observer first keeps two observers from both reloading on
                // the same status change.
                ownerCapFetcher.unregisterListener();
            }
            ownerCapFetcher = new ConnectionObserver();
            ownerCapFetcher.observeStatus(new Callback<Integer>() {
                @Override
                public void onCompleted(Integer status) {
                    if (status == 1) {
                        // Reloads once, then drops the observer so later status changes do not
                        // trigger another load.
                        loadBinderInfo();
                        if (ownerCapFetcher != null) {
                            ownerCapFetcher.unregisterListener();
                            ownerCapFetcher = null;
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });
        }
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
        Log.d(TAG, "onBinderLoadError, code={}, msg={}", errorCode, errorMessage);
        // Only error code 406 closes the screen; other load errors are only logged.
        if (errorCode == 406 && view != null) {
            view.finishActivity();
        }
    }

    /**
     * The order matters. userBinder and a placeholder Binder2 carrying only the board id are set,
     * and the interactor is created with this presenter as its listener, all before
     * super.setupBinder runs. EventRouter.init here pairs with EventRouter.release in cleanup.
     */
    @Override
    public void setupBinder(UserBinder binder) {
        EventRouter.init();
        userBinder = binder;
        this.binder = new Binder2();
        this.binder.setObjectId(userBinder.getBoardId());
        binderInteractor = createBinderInteractor();
        binderInteractor.addEventListener(this);
        super.setupBinder(binder);
        SessionManager.getInstance().getSyncManager().addListener(binderListener);
    }

    /**
     * Package-private factory, so a subclass in this package can swap in another BinderApi2
     * implementation.
     */
    BinderApi2 createBinderInteractor() {
        return new BinderRepository();
    }

    /**
     * Builds one BinderMemberVO per binder user, copying its object id and item id. It returns
     * null, not an empty list, when the binder is absent.
     */
    public ArrayList<EntityVO> getBinderMemberVOs() {
        if (binder != null) {
            ArrayList<EntityVO> memberVOs = new ArrayList<>();
            List<BoardUser> users = binder.getUsers(true);
            for (EntityBase entity : users) {
                EntityVO vo = new BinderMemberVO();
                vo.setObjectId(entity.getObjectId());
                vo.setItemId(entity.getId());
                memberVOs.add(vo);
            }
            return memberVOs;
        } else {
            return null;
        }
    }

    private void loadBinderInfo() {
        if (binderInteractor != null) {
            binderInteractor.fetchBinderSummary(userBinder, null);
        }
    }

    /**
     * Only organization public boards count, and for them updateCallButton turns the video button
     * off.
     */
    public boolean hasCallEnabled() {
        return userBinder != null && userBinder.isOrgPublicBoard();
    }

    /**
     * Decides the video button state in priority order. A public board is off. Otherwise, exactly
     * one visible member is off. Otherwise, a conversation needs a peer with a user id and the
     * start-meet setting. Otherwise, a group needs to be a large group and have the setting.
     * Example: a conversation whose peer has user id "u1", with no settings, is on.
     */
    private void updateCallButton() {
        if (binder == null || binderInteractor == null) {
            Log.w(TAG, "checkCallButton: no binder object!");
            return;
        }

        if (view == null) {
            Log.w(TAG, "checkCallButton: mView is null!");
            return;
        }

        if (hasCallEnabled()) {
            view.setVideoEnabled(false);
        } else if (members != null && MemberFilter.filterVisibleMembers(members).size() == 1) {
            view.setVideoEnabled(false);
        } else if (binder.isConversation()) {
            if (peerMember == null || StringUtils.isEmpty(peerMember.getUserId())) {
                view.setVideoEnabled(false);
            } else {
                view.setVideoEnabled(shouldStartMeetFromBinder());
            }
        } else {
            view.setVideoEnabled(BinderUtil.isLargeGroup(binder) && shouldStartMeetFromBinder());
        }
    }

    /**
     * Only a binder with status 10 triggers resendInvite. The result is only logged, and the
     * screen is not changed either way.
     */
    private void autoJoinBinder(UserBinder binder) {
        if (binder.getStatus() == 10) {
            Log.i(TAG, "initialize: auto join to the chat");
            InteractorFactory.getInstance().makeUserBindersInteractor().resendInvite(binder, new Callback<Void>() {

                @Override
                public void onCompleted(Void arg0) {
                    Log.i(TAG, "acceptBinder: success");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.w(TAG, "acceptBinder: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Wraps each user with the same status. It always returns a list, which is empty for null or
     * empty input, so listeners never receive null.
     */
    private List<ChangedChatMemberInfo> buildChangedMemberInfos(List<BoardUser> entities, ChangedChatMemberInfo.ChangedStatus status) {
        List<ChangedChatMemberInfo> infos = new ArrayList<>();
        if (entities != null && !entities.isEmpty()) {
            for (BoardUser entity : entities) {
                ChangedChatMemberInfo memberInfo = new ChangedChatMemberInfo(status, new ChatMemberImpl(entity));
                infos.add(memberInfo);
            }
        }
        return infos;
    }

    //
    // ----- BinderApi2.BinderEventListener interface implementation -----
    //

    @Override
    public void onEntitiesAddedEvent(List<BoardUser> entities) {
        Log.d(TAG, "onBinderMembersCreated");
        if (members == null) {
            members = new ArrayList<>();
        }
        members.addAll(entities);

        if (getChatController() != null && getChatController().getOnMembersChangedEventListener() != null) {
            getChatController().getOnMembersChangedEventListener().onEvent(buildChangedMemberInfos(entities, ChangedChatMemberInfo.ChangedStatus.JOINED));
        }

        if (view != null) {
            updateCallButton();
            // selectPage receives the member count, not a page index derived from anything else.
            view.selectPage(members.size());
        }
    }

    @Override
    public void onEntitiesUpdatedEvent(List<BoardUser> entities) {
        Log.d(TAG, "onBinderMembersDeleted");
        if (members == null) {
            members = new ArrayList<>();
        }

        Iterator<BoardUser> iterator = members.iterator();
        while (iterator.hasNext()) {
            BoardUser member = iterator.next();
            for (BoardUser entity : entities) {
                if (member.getId().equals(entity.getId())) {
                    iterator.remove();
                }
            }
        }

        if (getChatController() != null && getChatController().getOnMembersChangedEventListener() != null) {
            getChatController().getOnMembersChangedEventListener().onEvent(buildChangedMemberInfos(entities, ChangedChatMemberInfo.ChangedStatus.LEFT));
        }

        // A conversation left with fewer than two members has no peer, so clearing it makes
        // updateCallButton's conversation branch disable video.
        if (userBinder != null && userBinder.isConversation() && members.size() < 2) {
            peerMember = null;
        }

        if (view != null) {
            updateCallButton();
            view.selectPage(members.size());
        }
    }

    @Override
    public void onEntitiesRemovedEvent(List<BoardUser> entities) {
        Log.d(TAG, "onBinderMembersUpdated");
        if (entities != null) {
            for (BoardUser user : entities) {
                if (user.isMyself()) {
                    updateCallButton();
                    break;
                }
            }
        }

        if (getChatController() != null && getChatController().getOnMembersChangedEventListener() != null) {
            getChatController().getOnMembersChangedEventListener().onEvent(buildChangedMemberInfos(entities, ChangedChatMemberInfo.ChangedStatus.UPDATED));
        }
    }

    @Override
    public void onRefreshed() {
        Log.d(TAG, "onBinderThumbnailUpdated");
        if (view != null) {
            view.refreshBinderInfo();
        }
    }

    /**
     * Only logged; the view is not told about this failure.
     */
    @Override
    public void onError2(int errorCode, String errorMessage) {
        Log.d(TAG, "onBinderLoadFailed, code={}, msg={}", errorCode, errorMessage);
    }

    @Override
    public void onProgress(int percent) {
    }

    @Override
    public void onEntityChanged(BoardUser boardUser, long seq) {
    }

    /**
     * Guards run in order: any meet already in progress blocks this, then a null or non-meet
     * binder is rejected. A started meet is joined, otherwise it is started. The other member is
     * only looked up for logging.
     */
    public void startScheduledMeet(UserBinder binder) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }

        if (binder == null || !binder.isMeet()) {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
            return;
        }

        if (binder.isMeetStarted()) {
            joinMeet(binder);
        } else {
            BoardUser peerUser = BinderUtil.getOtherMember(binder);
            Log.d(TAG, "startScheduledMeet: peer={}", peerUser);
            startMeetForBinder(binder);
        }
    }

    /**
     * The same call flow as the VoIP branch of startAudioCall, but with a given member and without
     * the VoIP availability or member-count checks.
     */
    private void startCallWithMember(BoardUser entity) {
        if (view != null) {
            view.showConnectingProgress();
        }

        CallLauncher.CallRequest callRequest = new CallLauncher.CallRequest();
        callRequest.binder = userBinder;

        LiveMeetManager.getInstance().startAudioCall(null, new UserImpl(entity), callRequest, new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession callSession) {
                CallSessionManager.getInstance().setCallSession(callSession);
                if (view != null) {
                    view.onCallPeerReady(entity);
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.showCallError();
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * When a meet is in progress, this binder's meet is brought to full screen and any other meet
     * is left alone; either way nothing new is joined. An empty session key returns before any
     * progress is shown.
     */
    public void joinMeet(UserBinder binder) {
        if (LiveMeetManager.isMeetInProgress()) {
            if (LiveMeetManager.isCurrentMeet(binder.getMeetSessionKey())) {
                FloatingMeetManager.getInstance().switchToFullScreen();
            } else {
                Log.w(TAG, "startScheduledMeet(), meet already started!");
            }
            return;
        }
        Log.d("CalendarPresenterImpl", "joinMeet meetId" + binder.getMeetSessionKey());
        if (TextUtils.isEmpty(binder.getMeetSessionKey())) {
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInstance().joinMeetByKey(binder.getMeetSessionKey(), new LiveMeetManager.MeetJoinListener() {
            @Override
            public void onJoined(String displayId) {
                // Joining always applies the flags (true, false), while startMeetForBinder can
                // pass true for the second flag.
                LiveMeetManager.getInstance().applyMeetFlags(true, false);
                if (view != null) {
                    view.openLiveMeet(displayId);
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int ac, String em) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onRoomStatus(LiveMeetManager.PersonalRoomStatus status) {
            }

        }, null);
    }

    /**
     * Starts the binder's meet. When it starts, the second flag is true only if the current user
     * is the host and host video is on.
     */
    private void startMeetForBinder(UserBinder binder) {
        if (view != null) {
            view.showStartingProgress();
        }

        LiveMeetManager.getInstance().startMeetFromBinder(binder, null, new LiveMeetManager.MeetStartListener() {

            @Override
            public void onStarted(String displayId) {
                if (new MeetImpl(binder).getHost().isMyself() && binder.isHostVideoOn()) {
                    LiveMeetManager.getInstance().applyMeetFlags(true, true);
                } else {
                    LiveMeetManager.getInstance().applyMeetFlags(true, false);
                }

                if (view != null) {
                    view.openLiveMeet(displayId);
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int ac, String em) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * A missing map or key counts as allowed; otherwise only the exact value "1" allows it.
     * Example: {"Start_Meet_From_Binder": "0"} returns false.
     */
    private boolean shouldStartMeetFromBinder() {
        return (binderSettings == null
                || !binderSettings.containsKey("Start_Meet_From_Binder")
                || binderSettings.get("Start_Meet_From_Binder").equals("1"));
    }

    private boolean shouldShowBinderOptions() {
        return (binderSettings == null
                || !binderSettings.containsKey("Show_Binder_Options")
                || binderSettings.get("Show_Binder_Options").equals("1"));
    }

    /**
     * Returns mimeType when it is not empty, otherwise the last path segment of fileName.
     *
     * @param fileName file path
     * @param mimeType name returned as is when not empty
     * @return file name, or an empty string
     */
    public static String getFileName(@Nullable String fileName, @Nullable String mimeType) {
        // Example: fileName "docs/a/report.pdf" with an empty mimeType returns "report.pdf"; a
        // path with no separator is returned whole.
        if (!TextUtils.isEmpty(mimeType)) {
            return mimeType;
        } else if (!TextUtils.isEmpty(fileName)) {
            int pos = fileName.lastIndexOf(File.separator);
            String filename = fileName;
            if (pos >= 0) {
                filename = fileName.substring(pos + 1);
            }
            return filename;
        } else {
            return "";
        }
    }

    /**
     * super.cleanup runs first. The interactor is then cleaned and nulled, so callbacks that check
     * it stop acting; the connection observer is dropped. The EventRouter release and
     * sync-listener removal undo what setupBinder registered.
     */
    @Override
    public void cleanup() {
        super.cleanup();

        Log.d(TAG, "cleanup()");
        peerMember = null;
        // Clears the pending count at the same time the peer is cleared, so a reused presenter
        // starts from zero.
        setPendingCount(0);
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }

        if (ownerCapFetcher != null) {
            ownerCapFetcher.unregisterListener();
            ownerCapFetcher = null;
        }

        EventRouter.release();
        SessionManager.getInstance().getSyncManager().removeListener(binderListener);
    }

    /**
     * The binder screen takes no action when a meet's share state changes.
     */
    @Override
    public void onShareStateChanged(ItemPayload payload) {
    }

    /**
     * Record changes and clears need no handling here; the member list changes only through the
     * entity events and fetchBinders.
     */
    @Override
    public void onRecordChanged(BinderApi2.BinderRecord binderRecord) {
    }

    @Override
    public void onCleared() {
    }
}
