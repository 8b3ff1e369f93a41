/*
 * Drives a member-list and settings screen for one conversation. It listens to a BinderRepository
 * for load, sync and member events, fetches members, removed users, teams and folder data, and
 * pushes sorted sections, counts and busy or suspended states to an attached MemberListView2.
 * Member data flows through showMembers, which splits fetched users into representatives,
 * joinedMembers and otherMembers. It then flows through refreshMemberList, which merges those
 * lists with teams, sorts them and picks a section layout by chat type. The upToDate flag decides
 * whether queries read the synced Binder2 or the UserBinder given to setBinder. setBinder must run
 * before attachView and before any repository event, because both dereference the binder.
 */
package conversation;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.ArraySet;
import android.view.View;

import androidx.annotation.NonNull;

import app.binder.client.LoggerProvider;
import app.binder.model.BoardUser;
import app.binder.model.PinItem;
import app.binder.model.KeyValue;
import app.binder.model.UserRelation;
import app.binder.model.WorkflowStep;
import app.board.ChangeListener;
import app.board.PinList;
import app.board.PresenceManager;
import app.board.SearchManager;
import app.board.SessionManager;
import app.board.SnapshotListener;
import app.board.UserRelationManager;
import app.board.helpers.LocalBoardUtils;
import app.callback.BinderApi2;
import app.callback.BinderRepository;
import app.callback.Callback;
import app.callback.PresenceInteractor;
import app.callback.ProfileInteractorImpl;
import app.callback.UserBinderInteractor;
import app.callback.UserBinderInteractorImpl;
import app.callback.UserRelationInteractorImpl;
import app.config2.ConfigManager;
import app.payload.ItemPayload;
import app.util.BinderUtil2;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.WorkflowFolder;
import config.AppConfig;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.impl.MEPChatImpl;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import livechat.MEPClientDelegate;

import dalrarix.MeetEvents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConversationSettingsPresenter implements MiniMiviBexPresenter, BinderApi2.FolderListener, BinderApi2.EntityListener, PresenceManager.PresenceUpdateListener {

    private static final String TAG = "ConversationSettings";

    /**
     * Package-private so the static nested callbacks can reach the view, chat and binder through
     * their presenter reference. The view is null whenever no screen is attached, so most uses
     * check it first.
     */
    MemberListView2 view;
    /**
     * Created in setBinder carrying only the board id. Once upToDate is set, the queries read this
     * object instead of binder.
     */
    Binder2 chat;
    /**
     * Last list handed to updateMembers; onPresenceChanged writes presence statuses into these
     * same objects.
     */
    List<BoardUser> members;
    UserBinder binder;

    private PinList memberCollection;
    private UserRelationInteractorImpl relationService;
    private SearchManager teamSubscriber;
    private ChatControllerImpl chatController;
    private UserRelation contact;

    /**
     * Seeded from the pin list size on load success, then moved by the size of each created or
     * deleted batch. For example, 4 pins, then 2 created and 1 deleted, gives 5.
     */
    private int memberCount;

    /**
     * Set only by updateSuspendedState. It makes refreshActions report busy for a chat that is not
     * inactive, and it hides the team section.
     */
    private boolean socialSuspended;
    /**
     * False until onSyncCompleted or onBinderLoadSuccess fires, and reset to false by each
     * attachView.
     */
    private boolean upToDate = false;

    /**
     * Non-representative members from the last fetch, rebuilt by showMembers. Its full size is the
     * joined count passed to the section views.
     */
    private final List<BoardUser> joinedMembers = new ArrayList<>();
    /**
     * Removed users that pass showMembers' filter. refreshMemberList lists them, but getMembers
     * does not return them.
     */
    private final List<BoardUser> otherMembers = new ArrayList<>();
    /**
     * Read from the profile in setBinder. When true, members flagged as from a team are hidden
     * from the member lists, and the separately fetched teams list is shown instead.
     */
    private boolean showTeamMembers = true;
    /**
     * Replaced wholesale by subscribeTeams' result and edited in place by addTeams and
     * removeTeams.
     */
    private List<BoardUser> teams = new ArrayList<>();
    /**
     * Whether the current user's own entry came from a team. showMembers captures it and keeps it
     * across fetches that lack the current user; it blocks multi-select.
     */
    private boolean myselfFromTeam = false;

    /**
     * Repository event handler registered in the constructor. Each member event ends in a fresh
     * fetch rather than applying the event's own list.
     */
    private final BinderApi2.BinderEventListener binderListener = new BinderApi2.NoOpBinderEventListener() {
        @Override
        public void onSyncCompleted() {
            Log.d(TAG, "onBinderUpToDate");
            // Marks the chat synced before reloading, so isGroupBinder, used by the removed-user
            // filter, reads chat data.
            upToDate = true;
            reloadMembers(false);
            // Auto join to the binder
            autoJoinBinder(binder);
        }

        @Override
        public void onBinderLoadSuccess(boolean online) {
            Log.d(TAG, "onBinderLoadSuccess, upToDate={}", online);
            upToDate = true;
            // The folder key-values carry the suspension flag. A failed fetch leaves
            // socialSuspended as it was.
            binderController.fetchFolders(new Callback<List<KeyValue>>() {
                @Override
                public void onCompleted(List<KeyValue> results) {
                    updateSuspendedState(results);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                }
            });
            // The listener is attached before the initial size is read, and later created or
            // deleted batches adjust memberCount from there.
            memberCollection.addListener(memberCountListener);

            memberCount = memberCollection.retrieve().size();
            if (view != null) {
                view.showCount(memberCount);
            }

            autoJoinBinder(binder);

            // Without a view, no member or team fetch is started here.
            if (view != null) {
                // Turns the loading and empty states on and off in one pass, leaving both hidden
                // before the member fetch starts.
                view.showLoading();
                view.showEmptyView();
                view.hideLoading();
                view.hideEmptyView();

                // Loads members through fetchBinders; the result goes through showMembers like any
                // reload.
                reloadAllMembers();

                // Teams are fetched only when team display is on, since refreshMemberList ignores
                // them otherwise.
                if (showTeamMembers) {
                    subscribeTeams();
                }

                refreshActions();
            }
        }

        @Override
        public void onDisconnected() {
            Log.d(TAG, "onBinderDeleted");
            // Only clears what the view shows; the member lists held here are left as they are.
            if (view != null) {
                view.clearMembers();
            }
        }

        @Override
        public void onConnected() {
            Log.d(TAG, "onBinderUpdated");
            if (view != null) {
                // Redraws loading and empty states and recomputes busy, without refetching
                // members.
                view.showLoading();
                view.showEmptyView();
                refreshActions();
            }
        }

        @Override
        public void onEntitiesAddedEvent(List<BoardUser> members) {
            Log.d(TAG, "onBinderMembersCreated()");
            // The event's list is not used; the full member list is refetched.
            reloadMembers(false);
        }

        @Override
        public void onEntitiesRemovedEvent(List<BoardUser> members) {
            Log.d(TAG, "onBinderMembersUpdated()");

            if (view != null) {
                // Shows loading before the refetch, and the busy state is recomputed because
                // membership may change it.
                view.showLoading();
            }
            reloadMembers(false);

            refreshActions();
        }

        @Override
        public void onEntitiesUpdatedEvent(List<BoardUser> members) {
            Log.d(TAG, "onBinderMembersDeleted()");
            // isLeft is true when any updated member is the current user. reloadMembers then
            // checks whether the user is still in the fresh list and clears the view if not.
            boolean isLeft = false;
            for (BoardUser member : members) {
                if (member.isMyself()) {
                    isLeft = true;
                    break;
                }
            }
            Log.d(TAG, "isLeft = {}", isLeft);
            reloadMembers(isLeft);
        }
    };

    /**
     * Fetches through fetchBinders rather than fetchEntities. Errors are ignored, so the lists
     * already shown stay as they were.
     */
    private void reloadAllMembers() {
        binderController.fetchBinders(new Callback<List<BoardUser>>() {
            @Override
            public void onCompleted(List<BoardUser> result) {
                showMembers(result);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {

            }
        });
    }

    /**
     * Orders the merged list: the current user first, then guests before non-guests. Among guests,
     * pending or owner entries sink below the rest, and ties fall to a case-insensitive display
     * name. For example, a non-pending guest Zoe precedes a pending guest Adam, and the non-guests
     * alice and Bob sort as alice, Bob.
     */
    private final Comparator<ContactItem> memberComparator = new Comparator<ContactItem>() {
        @Override
        public int compare(ContactItem c1, ContactItem c2) {
            if (c1.isMyself()) {
                return -1;
            }
            if (c2.isMyself()) {
                return 1;
            }
            if (c1.isGuest() && !c2.isGuest()) {
                return -1;
            }
            if (!c1.isGuest() && c2.isGuest()) {
                return 1;
            }
            if (c1.isGuest() && c2.isGuest()) {
                if ((c1.isPending() || c1.isOwner()) && !c2.isPending() && !c2.isOwner()) {
                    return 1;
                } else if (!c1.isPending() && !c1.isOwner() && (c2.isPending() || c2.isOwner())) {
                    return -1;
                }
            }
            return c1.getDisplayName().compareToIgnoreCase(c2.getDisplayName());
        }
    };

    /**
     * Subscribed in setBinder for relation chats only. An updated relation redraws members and
     * actions while a view is attached; a deleted one only recomputes the busy state.
     */
    private final UserRelationManager.RelationListener teamBinderListener = new UserRelationManager.RelationListener() {
        @Override
        public void onRelationUpdated(UserRelation relation) {
            if (view != null) {
                view.showLoading();
                refreshMemberList();
                refreshActions();
            }
        }

        @Override
        public void onRelationDeleted(UserRelation relation) {
            refreshActions();
        }
    };

    /**
     * Updates leave the count alone; only creations and deletions change it, by the batch size.
     */
    private ChangeListener<PinItem> memberCountListener = new ChangeListener<PinItem>() {
        @Override
        public void onCreated2(Collection<PinItem> change) {
            memberCount += change.size();
            if (view != null) {
                view.showCount(memberCount);
            }
        }

        @Override
        public void onUpdated2(Collection<PinItem> change) {
            // do nothing
        }

        @Override
        public void onDeleted2(Collection<PinItem> change) {
            memberCount -= change.size();
            if (view != null) {
                view.showCount(memberCount);
            }
        }
    };

    /**
     * Whether the signed-in user is external, read once at construction. Many capability checks
     * deny or narrow options when it is true.
     */
    private final boolean external;
    private final UserBinderInteractor notificationService;
    private final UserRelationManager teamService;
    private final PresenceManager presenceService;
    /**
     * Package-private so MemberRemoveCallback can issue its follow-up settings fetch.
     */
    final BinderApi2 binderController;

    /**
     * Registers binderListener, and this presenter as the second listener, before any binder is
     * set. setBinder therefore has to follow before the repository reports a load or sync.
     */
    ConversationSettingsPresenter() {
        this.external = ProfileInteractorImpl.getInstance().getBinderInfo().isExternal();
        this.notificationService = new UserBinderInteractorImpl();
        this.binderController = new BinderRepository();
        this.binderController.registerListener(binderListener, this);
        this.presenceService = SessionManager.getInstance().getPresenceManager();
        this.teamService = SessionManager.getInstance().getMeetingState();
    }

    /**
     * Social type 0 looks the relation up through the meeting state; any other type uses
     * findMemberForBinder. The result is null when relationService is unset (before setBinder or
     * after cleanup) or no binder is set.
     */
    private UserBase getRelation() {
        UserBase relation = null;
        if (relationService != null && binder != null) {
            if (binder.getSocialType() == 0) {
                relation = SessionManager.getInstance().getMeetingState().getUserRelationForBinder(binder);
            } else {
                relation = UserRelationManager.findMemberForBinder(binder);
            }
        }
        return relation;
    }

    /**
     * Only relation chats get a busy state. Busy needs a non-local chat with channel status 10 or
     * 20, or a suspended chat that is not inactive. For example, status 10 on a non-local chat is
     * busy whatever the suspension.
     */
    private void refreshActions() {
        if (view != null && chat != null && chat.isRelation()) {
            int status = BinderUtil2.getChannelStatus(chat);
            boolean busy = !chat.isLocal() && (status == 10 || status == 20
                    || (socialSuspended && !chat.isInactive()));
            view.setBusy(busy);
        }
    }

    /**
     * Gathers the user ids assigned to any step of the folder. The ArraySet removes repeats, so a
     * user assigned to three steps yields one id, and a null folder gives an empty list.
     */
    private List<String> collectMemberIds(WorkflowFolder folder) {
        if (folder == null) {
            return Collections.emptyList();
        }
        Set<String> ids = new ArraySet<>();
        for (WorkflowStep step : folder.getSteps()) {
            for (BoardUser member : step.getAssignees()) {
                ids.add(member.getUserId());
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * Only the first entry named API_BELRAZO_SOCIAL_SUSPENDED counts. The value "1" marks the chat
     * suspended and any other value clears the flag. A null list or no matching entry leaves the
     * state untouched.
     */
    private void updateSuspendedState(List<KeyValue> folderData) {
        if (folderData == null) {
            return;
        }
        for (KeyValue v : folderData) {
            if (v.getName().equals("API_BELRAZO_SOCIAL_SUSPENDED")) {
                socialSuspended = "1".equals(v.getValue());
                if (view != null) {
                    // setEditable sets the view model's suspended ("Conversation Timed Out") state.
                    view.setEditable(socialSuspended);
                }
                // The suspension flag feeds both canShowTeamSection and refreshActions, so both
                // are redone at once.
                refreshMemberList();
                refreshActions();
                break;
            }
        }
    }

    /**
     * Splits a fetched list into representatives, shown at once via showMemberList, and everyone
     * else, kept in joinedMembers. It then rebuilds otherMembers from the chat's removed users and
     * redraws the merged list. A null list empties both member groups but still rebuilds the
     * removed users.
     */
    private void showMembers(List<BoardUser> members) {
        List<BoardUser> reps = new ArrayList<>();
        List<BoardUser> joinedMembers = new ArrayList<>();
        if (members != null) {
            for (BoardUser member : members) {
                // In an inbox, special-access representatives are treated as ordinary members;
                // elsewhere every representative goes to reps.
                if (member.isRepresentative() && (!chat.isInbox() || !member.isSpecialAccess())) {
                    reps.add(member);
                } else {
                    joinedMembers.add(member);
                }

                // Only the current user's entry sets the flag, so a list without that user keeps
                // the previous value.
                if (member.isMyself()) {
                    myselfFromTeam = member.isFromTeam();
                }
            }
        }
        if (view != null) {
            view.showMemberList(reps, reps.size());
        }

        // The field is filled only after the split, so it holds nothing but the last fetch.
        this.joinedMembers.clear();
        this.joinedMembers.addAll(joinedMembers);

        otherMembers.clear();
        List<BoardUser> removedMembers = chat.getRemovedUsersWithCover();
        Iterator<BoardUser> it = removedMembers.iterator();
        // Keeps the removed users that should stay listed, drops the rest
        while (it.hasNext()) {
            BoardUser user = it.next();
            // Kept: external users in a relation chat. Otherwise kept: special-access users, the
            // client member in a group chat, external users in an inbox when the viewer is
            // internal, and workflow assignees in a standard chat. Any other user falls through to
            // it.remove().
            if (chat.isRelation()) {
                if (user.isExternal()) {
                    continue;
                }
            } else {
                if (user.isSpecialAccess()) {
                    continue;
                }
                if (isGroupBinder()) {
                    UserBase mine = BinderUtil2.getClientMember(chat);
                    if (user.getUserId().equals(mine.getUserId())) {
                        continue;
                    }
                } else if (chat.isInbox() ? !external && user.isExternal()
                        : chat.isStandardType() && isPendingMember(user)) {
                    continue;
                }
            }
            it.remove();
        }
        otherMembers.addAll(removedMembers);
        // Channel chats also list every external removed user, skipping ones the filter already
        // kept.
        if (BinderUtil2.isChannelEntity(chat)) {
            List<BoardUser> removedUsers = chat.getRemovedUsers();
            for (BoardUser removedUser : removedUsers) {
                if (!otherMembers.contains(removedUser) && removedUser.isExternal()) {
                    otherMembers.add(removedUser);
                }
            }
        }
        refreshMemberList();
        if (view != null) {
            view.showLoading();
            view.hideLoading();
            view.hideEmptyView();
        }
    }

    /**
     * Acts only while the binder status is 10, by resending the invite through the user binders
     * interactor. The outcome is only logged, so a failure leaves the status unchanged and the
     * next sync tries again.
     */
    private void autoJoinBinder(UserBinder binder) {
        if (binder.getStatus() == 10) {
            Log.d(TAG, "acceptBinder(): auto join to the binder");
            InteractorFactory.getInstance().makeUserBindersInteractor().resendInvite(
                    binder, new Callback<Void>() {
                        @Override
                        public void onCompleted(Void success) {
                            Log.i(TAG, "acceptBinder: success");
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Log.w(TAG, "acceptBinder: errorCode={}, message={}",
                                    errorCode, errorMsg);
                        }
                    });
        }
    }

    /**
     * Fetches members with fetchEntities(false, ...). With isLeft set, a result without the
     * current user means the user was removed or left, and the view is cleared instead of redrawn.
     * Fetch errors are ignored.
     */
    private void reloadMembers(final boolean isLeft) {
        if (binderController != null) {
            binderController.fetchEntities(false, new Callback<List<BoardUser>>() {
                @Override
                public void onCompleted(List<BoardUser> result) {
                    if (isLeft) {
                        boolean deletedOrLeft = true;
                        for (BoardUser m : result) {
                            if (m.isMyself()) {
                                deletedOrLeft = false;
                                break;
                            }
                        }

                        if (deletedOrLeft) {
                            Log.i(TAG, "I was deleted or leave from this binder");
                            if (view != null) {
                                view.clearMembers();
                            }
                        } else {
                            showMembers(result);
                        }
                    } else {
                        showMembers(result);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {

                }
            });
        }
    }

    /**
     * True only for standard chats whose last workflow assigns a step to the member; the
     * removed-user filter uses it.
     */
    private boolean isPendingMember(BoardUser member) {
        if (chat.isStandardType()) {
            List<String> ids = collectMemberIds(chat.getLastWorkflow());
            if (ids != null) {
                for (String id : ids) {
                    if (member.getUserId().equals(id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Clears teams at once, so a redraw before the fetch returns shows none. On success, teams
     * becomes the returned list itself and the screen is redrawn; on error, teams stays empty.
     */
    private void subscribeTeams() {
        teams.clear();
        binderController.fetchPendingBinders(new Callback<List<BoardUser>>() {
            @Override
            public void onCompleted(List<BoardUser> result) {
                Log.d(TAG, "subscribeTeams teams = {}", result);
                teams = result;
                refreshMemberList();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {

            }
        });
    }

    /**
     * After sync, the current user's board entry must exist with status2 0. Before sync, the
     * binder's status must be 0.
     */
    private boolean isActiveMember() {
        if (upToDate) {
            BoardUser user = chat.getSelfBoardUser();
            return user != null && user.getStatus2() == 0;
        }
        return binder.getStatus() == 0;
    }

    /**
     * Answers the controller's resend-invite permission check and always allows it.
     */
    private static boolean isResendInviteAllowed() {
        return true;
    }

    /**
     * True when the signed-in user's id is among the last workflow's assignees in a standard chat;
     * it blocks multi-select.
     */
    private boolean isMyselfInvited() {
        if (chat.isStandardType()) {
            List<String> ids = collectMemberIds(chat.getLastWorkflow());
            if (ids != null) {
                for (String id : ids) {
                    String userId = ProfileInteractorImpl.getInstance().getBinderInfo().getUserId();
                    if (userId.equals(id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Installed in setBinder as a newly built controller's resend listener. It returns true only
     * when a relation is given and the client delegate exposes a chat time listener, which is then
     * told the chat and the relation's sequence. The client delegate must be a MEPClientDelegate,
     * or the cast throws.
     */
    private static boolean resendInvite(Chat chat, UserBase relation) {
        if (relation == null) {
            return false;
        }
        MeetEvents.ChatTimeListener listener = ((MEPClientDelegate) MepClient.getClientDelegate()).getChatTimeListener();
        if (listener != null) {
            Log.i(TAG, "click resend invite: notify callback, chat={}, relationID={}",
                    relation.getSequence());
            listener.onChatTimeUpdated(new MEPChatImpl(chat), relation.getSequence());
            return true;
        }
        return false;
    }

    /**
     * Moves special-access and external users out of the sorted list into a first section and
     * leaves the rest as the second. A special user counts as joined unless pending, and an
     * external user on a channel binder counts even when pending. The second section's count is
     * the total minus that. For example, 5 joined members with 2 external, one of them pending, on
     * a non-channel binder gives 1 and 4. A null or empty list shows nothing.
     */
    private void showSpecialMembers(List<BoardUser> members, int joinedMembers) {
        if (members != null && !members.isEmpty()) {
            List<BoardUser> specialMembers = new ArrayList<>();
            int joinedSpecialMembers = 0;
            for (BoardUser m : members) {
                if (m.isSpecialAccess() || m.isExternal()) {
                    specialMembers.add(m);
                    if (!m.isPending() || (m.isExternal() && BinderUtil2.isChannelBinder(binder))) {
                        joinedSpecialMembers++;
                    }
                }
            }
            // Edits the caller's list in place; removeAll matches entries by equals.
            members.removeAll(specialMembers);
            if (view != null) {
                view.showSections(specialMembers, joinedSpecialMembers, members, joinedMembers - joinedSpecialMembers);
            }
        }
    }

    /**
     * Moves members assigned to the last workflow's steps into the first section. The scan stops
     * once as many linked members are found as there are ids; with no ids it stops before the
     * first member, so everyone lands in the second section. For example, ids {a, b} and members
     * a, c, b give linked a, b and rest c.
     */
    private void showLinkedMembers(List<BoardUser> members, int joinedMembers) {
        if (members != null && !members.isEmpty()) {
            List<String> ids = collectMemberIds(chat.getLastWorkflow());
            List<BoardUser> linkedMembers = new ArrayList<>();
            int joined = 0;
            for (BoardUser m : members) {
                if (linkedMembers.size() == ids.size()) {
                    break;
                }
                for (String id : ids) {
                    if (id.equals(m.getUserId())) {
                        linkedMembers.add(m);
                        if (!m.isPending()) {
                            joined++;
                        }
                    }
                }
            }
            members.removeAll(linkedMembers);
            if (view != null) {
                view.showSections(linkedMembers, joined, members, joinedMembers - joined);
            }
        }
    }

    /**
     * Merges joinedMembers, otherMembers and, when team display is on, teams into ContactItems,
     * then sorts them with memberComparator. The entities go to one of three layouts: special
     * members for relation, inbox and video-chat binders, workflow-linked members for type-100
     * boards, or a single section otherwise. Nothing is sorted or shown without a view.
     */
    private void refreshMemberList() {
        List<ContactItem> items = new ArrayList<>();
        List<BoardUser> bus = new ArrayList<>();

        for (BoardUser user : joinedMembers) {
            if (!(showTeamMembers && user.isFromTeam())) {
                bus.add(user);
                ContactItem item = ContactItem.fromEntity(user);
                // The override flag is on while the items are sorted and is turned off again
                // before their entities are passed on.
                item.setNameOverridden(true);
                items.add(item);
            }
        }

        for (BoardUser user : otherMembers) {
            if (!(showTeamMembers && user.isFromTeam())) {
                ContactItem item = ContactItem.fromEntity(user);
                item.setNameOverridden(true);
                items.add(item);
            }
        }

        if (showTeamMembers) {
            for (BoardUser boardUser : teams) {
                ContactItem item = ContactItem.fromEntity(boardUser);
                item.setNameOverridden(true);
                items.add(item);
            }
        }

        if (view != null) {
            Collections.sort(items, memberComparator);
            List<BoardUser> tmp = new ArrayList<>();
            for (ContactItem item : items) {
                item.setNameOverridden(false);
                tmp.add(item.getEntity());
            }
            if (binder.isRelation() || binder.isInbox() || BinderUtil2.isVideoChatEnabledBinder(binder)) {
                // The joined count is joinedMembers' full size, which includes any team-sourced
                // members hidden from the list.
                showSpecialMembers(tmp, joinedMembers.size());
            } else if (binder.isBoardType100()) {
                showLinkedMembers(tmp, joinedMembers.size());
            } else {
                view.showSections(tmp, joinedMembers.size(), null, 0);
            }
            view.hideProgress();
        }
    }

    /**
     * Carries the presenter and member so a retry can re-run removeMember for the same user. After
     * a successful removal on an open-to-add chat, the board settings are fetched to decide
     * whether the owner dialog appears.
     */
    private static class MemberRemoveCallback implements Callback<Void> {
        final BoardUser member;
        final ConversationSettingsPresenter presenter;

        MemberRemoveCallback(ConversationSettingsPresenter self, BoardUser member) {
            this.presenter = self;
            this.member = member;
        }

        @Override
        public void onCompleted(Void unused) {
            Log.i(TAG, "removeMember: completed");

            if (BinderUtil2.isOpenToAdd(presenter.chat)) {
                presenter.binderController.fetchSettings(new OwnerCapCallback(this));
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            Log.e(TAG, "removeMember: errorCode={}, message={}", errorCode, errorMsg);

            if (presenter.view != null) {
                presenter.view.showRetryDialog(errorCode, new RemoveMemberRetryListener(this));
            }
        }
    }

    /**
     * Shows the owner dialog only when the settings hold has_board_owner_delegate as true and a
     * view is attached. An absent key or a fetch error does nothing.
     */
    private static class OwnerCapCallback implements Callback<Map<String, Object>> {
        final MemberRemoveCallback callback;

        OwnerCapCallback(MemberRemoveCallback self) {
            this.callback = self;
        }

        @Override
        public void onCompleted(Map<String, Object> result) {
            if (result.containsKey("has_board_owner_delegate")) {
                boolean hasOwnerDelegate = (Boolean) result.get("has_board_owner_delegate");
                Log.i(TAG, "fetchOwnerCap: value={}", hasOwnerDelegate);
                if (callback.presenter.view != null && hasOwnerDelegate) {
                    callback.presenter.view.showOwnerDialog();
                }
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
        }
    }

    /**
     * A retry restarts removeMember from scratch with the same member.
     */
    private static class RemoveMemberRetryListener implements DialogInterface.OnClickListener {
        final MemberRemoveCallback callback;

        RemoveMemberRetryListener(MemberRemoveCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            callback.presenter.removeMember(callback.member);
        }
    }

    /**
     * Completes addMember. Progress is hidden either way, and a failure offers a retry that calls
     * addMember again for the same member.
     */
    private static class ResendInviteCallback implements Callback<Void> {
        final BoardUser member;
        final ConversationSettingsPresenter presenter;

        ResendInviteCallback(ConversationSettingsPresenter self, BoardUser member) {
            this.presenter = self;
            this.member = member;
        }

        @Override
        public void onCompleted(Void unused) {
            if (presenter.view != null) {
                presenter.view.hideProgress();
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            if (presenter.view != null) {
                presenter.view.hideProgress();
                presenter.view.showRetryDialog(errorCode, new ResendInviteRetryListener(this));
            }
        }
    }

    private static class ResendInviteRetryListener implements DialogInterface.OnClickListener {
        final ResendInviteCallback callback;

        ResendInviteRetryListener(ResendInviteCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            callback.presenter.addMember(callback.member);
        }
    }

    /**
     * Ends attachFooter's email path. The binder is redrawn with a success or failure flag, and a
     * failure offers a retry that re-enters attachFooter with the same anchor, so its checks run
     * again.
     */
    private static class EditEmailCallback implements Callback<String> {
        final View anchor;
        final ConversationSettingsPresenter presenter;

        EditEmailCallback(ConversationSettingsPresenter self, View anchor) {
            this.presenter = self;
            this.anchor = anchor;
        }

        @Override
        public void onCompleted(String aVoid) {
            if (presenter.view != null) {
                presenter.view.showBinder(presenter.binder, true);
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            if (presenter.view != null) {
                presenter.view.showBinder(presenter.binder, false);
                presenter.view.showRetryDialog(errorCode, new EditEmailRetryListener(this));
            }
        }
    }

    private static class EditEmailRetryListener implements DialogInterface.OnClickListener {
        final EditEmailCallback callback;

        EditEmailRetryListener(EditEmailCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            callback.presenter.attachFooter(callback.anchor);
        }
    }

    /**
     * Ends attachFooter's social-invitation path with the same redraw and retry pattern as
     * EditEmailCallback.
     */
    private static class UnlinkRelationCallback implements Callback<Void> {
        final View anchor;
        final ConversationSettingsPresenter presenter;

        UnlinkRelationCallback(ConversationSettingsPresenter self, View anchor) {
            this.presenter = self;
            this.anchor = anchor;
        }

        @Override
        public void onCompleted(Void aVoid) {
            if (presenter.view != null) {
                presenter.view.showBinder(presenter.binder, true);
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            if (presenter.view != null) {
                presenter.view.showBinder(presenter.binder, false);
                presenter.view.showRetryDialog(errorCode, new UnlinkRelationRetryListener(this));
            }
        }
    }

    private static class UnlinkRelationRetryListener implements DialogInterface.OnClickListener {
        final UnlinkRelationCallback callback;

        UnlinkRelationRetryListener(UnlinkRelationCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            callback.presenter.attachFooter(callback.anchor);
        }
    }

    /**
     * Ends attachHeader's reactivation; a retry re-enters attachHeader with the same anchor.
     */
    private static class EditRelationCallback implements Callback<Void> {
        final View anchor;
        final ConversationSettingsPresenter presenter;

        EditRelationCallback(ConversationSettingsPresenter self, View anchor) {
            presenter = self;
            this.anchor = anchor;
        }

        @Override
        public void onCompleted(Void aVoid) {
            if (presenter.view != null) {
                presenter.view.showBinder(presenter.binder, true);
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            if (presenter.view != null) {
                presenter.view.showBinder(presenter.binder, false);
                presenter.view.showRetryDialog(errorCode, new EditRelationRetryListener(this));
            }
        }
    }

    private static class EditRelationRetryListener implements DialogInterface.OnClickListener {
        final EditRelationCallback callback;

        EditRelationRetryListener(EditRelationCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            callback.presenter.attachHeader(callback.anchor);
        }
    }

    /**
     * EventBus delivery, active between setBinder's register and cleanup's unregister. Only
     * payload type 221 triggers a member refetch; all others are ignored.
     */
    @Subscribe
    public void onSubscribeEvent(ItemPayload payload) {
        if (payload.getType() == 221) {
            reloadMembers(false);
        }
    }

    /**
     * Requires setBinder first, as the status refresh and summary fetch read the binder. It resets
     * upToDate, so queries fall back to binder data until the repository reports a load or sync
     * again. The entity listener is set only when team display is on, which setBinder decides.
     */
    @Override
    public void attachView(MemberListView2 view) {
        this.view = view;
        view.showProgress();
        upToDate = false;
        BinderUtil2.refreshBinderStatus(binder);
        binderController.fetchBinderSummary(binder, null);
        if (showTeamMembers) {
            binderController.setEntityListener(this);
        }
        if (presenceService != null) {
            presenceService.addPresenceUpdateListener(this);
        }
    }

    /**
     * Call once before attachView. It builds the chat object, relation service, chat controller
     * and pin list that later calls use, and it registers with EventBus, whose register throws if
     * this object is already subscribed.
     */
    @Override
    public void setBinder(UserBinder binder) {
        this.binder = binder;
        showTeamMembers = ProfileInteractorImpl.getInstance().getBinderInfo().isTeamDisplayEnabled();
        // Relation chats also follow their contact relation and the page manager's contact feed.
        if (binder.isRelation()) {
            contact = teamService.getUserRelationForBinder(binder);
            if (contact != null) {
                teamService.subscribeRelation(contact, teamBinderListener);
            }
            teamSubscriber = SessionManager.getInstance().getPageManager();
            teamSubscriber.registerContactListener(new SnapshotListener<UserRelation>() {
                @Override
                public void onSnapshot(Collection<UserRelation> results) {
                }

                @Override
                public void onCreated2(Collection<UserRelation> items) {
                    // Refreshes the stored contact only while it exists with relation status 0; a
                    // null contact stays null.
                    if (contact != null && contact.getRelationStatus() == 0) {
                        contact = teamService.getUserRelationForBinder(binder);
                    }
                    if (view != null) {
                        view.showLoading();
                    }
                }

                @Override
                public void onUpdated2(Collection<UserRelation> items) {
                }

                @Override
                public void onDeleted2(Collection<UserRelation> items) {
                }
            });
        }
        this.chat = new Binder2();
        this.chat.setObjectId(binder.getBoardId());
        this.relationService = new UserRelationInteractorImpl();
        this.relationService.init(LoggerProvider.getInstance(), null);
        // A controller already stored for this board in ActionListenerManager is reused with its
        // own listeners. Only a newly built one gets resendInvite and isResendInviteAllowed wired
        // in.
        this.chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binder.getBoardId(), "ChatController");
        if (chatController == null) {
            chatController = new ChatControllerImpl(new ChatImpl(binder), false);
            chatController.setOnResendRelationInviteListener((chat, relation) -> resendInvite(chat, relation));
            chatController.setOnResendRelationInviteCallback(() -> isResendInviteAllowed());
        }
        memberCollection = new PinList(LoggerProvider.getInstance(), binder.getBoardId());
        EventBus.getDefault().register(this);
    }

    /*
     * The MemberListPresenter names the settings screen calls, paired with this presenter's own
     * checks by what the screen does with each answer.
     */

    /** The "Mentions & assigned to-dos" choice (notification menu): to-dos are shown. */
    @Override
    public boolean isEnabled() {
        return canShowTodo();
    }

    /** The delete button: the owner deletes the conversation. */
    @Override
    public boolean isPending() {
        return isOwner();
    }

    /** The duplicate button: the members may be managed (added) here. */
    @Override
    public boolean isInvited() {
        return canShowMemberSettings();
    }

    /** The pinned-items row: the screen has member sections. */
    @Override
    public boolean isMyself3() {
        return hasMemberSections();
    }

    /** Hides the title edit button: a channel's title is not edited here. */
    @Override
    public boolean isActive() {
        return isOwnerOrAdmin();
    }

    /** Hides the title edit button until the conversation is synced. */
    @Override
    public boolean canRemove() {
        return !isLoaded();
    }

    @Override
    public boolean isBlocked() {
        return socialSuspended;
    }

    @Override
    public boolean isSelectable2() {
        return canShowTeamSection();
    }

    @Override
    public void refreshView() {
        refreshMemberList();
    }

    @Override
    public void showEmptyState() {
        if (view != null) {
            view.showEmptyView();
        }
    }

    /**
     * Ignores the keyword; no filtering happens here.
     */
    @Override
    public void setSearchFilter(String keyword) {
    }

    @Override
    public boolean isExternal() {
        return external;
    }

    @Override
    public boolean isSelectable() {
        return !BinderUtil2.isChannelBinder(binder) && !binder.isBoardType100();
    }

    /**
     * Guests (viewers of a type-100 board) can be added to any chat but a channel, by an internal
     * user.
     */
    @Override
    public boolean canAddGuest() {
        return !BinderUtil2.isChannelBinder(binder) && !external;
    }

    /**
     * A group conversation's title can be edited by its internal members.
     */
    @Override
    public boolean canEditTitle() {
        return isGroupBinder() && !external;
    }

    /**
     * Every check must pass: member actions enabled in config, the user not a workflow assignee
     * and not from a team, the owner, internal, no active meet, and the binder available. The
     * first failing check returns false.
     */
    @Override
    public boolean isMultiSelect() {
        if (!AppConfig.isMemberActionEnabled()) {
            return false;
        }
        if (isMyselfInvited()) {
            return false;
        }
        if (myselfFromTeam) {
            return false;
        }
        if (!isOwner()) {
            return false;
        }
        if (external) {
            return false;
        }
        if (BinderUtil2.isMeetActive(binder)) {
            return false;
        }
        return !BinderUtil2.isUnavailableBinder(binder);
    }

    /**
     * True only for an internal user on a plain direct chat that is active, not an inbox and not a
     * type-100 board, with both chat-manager flags on.
     */
    @Override
    public boolean canShowMemberSettings() {
        boolean cfgEnabled = SessionManager.getInstance().getChatManager().isMemberSettingsEnabled();
        boolean cfgCanAdd = SessionManager.getInstance().getChatManager().isAddMemberAllowed();
        boolean isInbox = chat != null && chat.isInbox();
        return !external
                && BinderUtil2.isPlainDirect(chat)
                && !binder.isInactive()
                && cfgEnabled
                && cfgCanAdd
                && !isInbox
                && !binder.isBoardType100();
    }

    /**
     * The controller's resend-invite callback can veto first. Otherwise availability comes from
     * the chat when one exists, then from the binder; with neither, the answer is true.
     */
    @Override
    public boolean canChangeRole() {
        if (chatController != null && chatController.getResendInviteCallback() != null
                && !chatController.getResendInviteCallback().canShowResendInviteView()) {
            return false;
        }
        if (chat != null) {
            return !BinderUtil2.isUnavailable(chat);
        }
        if (binder != null) {
            return !BinderUtil2.isUnavailableBinder(binder);
        }
        return true;
    }

    /**
     * Social type 0 takes the email path. With email editing allowed and a contact email present,
     * getDownloadUrl runs against the binder's relation and EditEmailCallback reports; otherwise
     * the view's showHeader is called. Other social types resend the social invitation with the
     * member's id, email and phone, or redraw the binder as failed when no member is found. Does
     * nothing before setBinder or after cleanup.
     */
    @Override
    public void attachFooter(final View anchor) {
        if (relationService == null || binder == null) {
            return;
        }

        if (binder.getSocialType() == 0) {
            if (!isEditEmailDisabled() && contact != null && !TextUtils.isEmpty(contact.getEmail())) {
                relationService.getDownloadUrl(SessionManager.getInstance().getMeetingState().getUserRelationForBinder(binder),
                        true, new EditEmailCallback(this, anchor));
            } else {
                if (view != null) {
                    view.showHeader(anchor);
                }
            }
        } else {
            final UserBase relation = UserRelationManager.findMemberForBinder(binder);
            if (relation == null) {
                if (view != null) {
                    view.showBinder(binder, false);
                }
            } else {
                relationService.resendSocialInvitation(relation.getUserId(), relation.getEmail(), relation.getPhoneNumber(),
                        binder.getSocialType(), new UnlinkRelationCallback(this, anchor));
            }
        }
    }

    /**
     * Read from the org config on each call, so a config change applies to the next attachFooter.
     */
    public boolean isEditEmailDisabled() {
        return SessionManager.getInstance().getSessionInfo().getOrgConfig().isEditEmailDisabled();
    }

    /**
     * Only channel binders are reactivated; any other binder, or a call after cleanup, does
     * nothing.
     */
    @Override
    public void attachHeader(View anchor) {
        if (relationService != null && BinderUtil2.isChannelBinder(binder)) {
            relationService.reactivateSocialConnection(binder.getBoardId(), binder.getSocialType(),
                    new EditRelationCallback(this, anchor));
        }
    }

    /**
     * Redraws from the lists already held, without fetching; hiding does nothing.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            refreshMemberList();
            if (view != null) {
                view.showLoading();
                view.showEmptyView();
                view.hideLoading();
                view.hideEmptyView();
            }
        }
    }

    /**
     * Only drops the view. Subscriptions and pending callbacks stay, and they skip their view
     * updates until a view is attached again.
     */
    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public String getTitle() {
        // The synced chat supplies the name once loaded; before that, the binder's own name is
        // used.
        if (upToDate) {
            return BinderUtil2.getDisplayName(chat);
        }
        return BinderUtil2.getBinderDisplayName(binder);
    }

    @Override
    public boolean isLoaded() {
        return upToDate;
    }

    /**
     * The passed lists are not used; each entity change redraws from the lists already held.
     */
    @Override
    public void onEntitiesAdded(List<BoardUser> members) {
        refreshMemberList();
    }

    @Override
    public void onEntitiesRemoved(List<BoardUser> members) {
        onEntitiesAdded(members);
    }

    @Override
    public void onEntitiesUpdated(List<BoardUser> members) {
        onEntitiesAdded(members);
    }

    /**
     * Needs an attached view, since showProgress is called on it directly. ResendInviteCallback
     * hides the progress and offers a retry.
     */
    @Override
    public void addMember(@NonNull final BoardUser member) {
        view.showProgress();
        binderController.addEntity(member, new ResendInviteCallback(this, member));
    }

    /**
     * A null user is ignored. The removal goes through updateEntity, and MemberRemoveCallback
     * handles the outcome.
     */
    @Override
    public void removeMember(BoardUser user) {
        if (user == null) {
            return;
        }
        binderController.updateEntity(user, new MemberRemoveCallback(this, user));
    }

    /**
     * Removes every equal entry from teams, then redraws. teams may be the very list
     * subscribeTeams received.
     */
    @Override
    public void removeTeams(List<BoardUser> uids) {
        teams.removeAll(uids);
        refreshMemberList();
    }

    /**
     * Appends without checking for repeats, so adding a team already present lists it twice.
     */
    @Override
    public void addTeams(List<BoardUser> uids) {
        teams.addAll(uids);
        refreshMemberList();
    }

    /**
     * Keeps the list so onPresenceChanged can update the same objects later. A failed query only
     * logs, and the view's presence is not refreshed.
     */
    @Override
    public void updateMembers(final List<BoardUser> members) {
        this.members = members;
        presenceService.queryPresenceForUsers(members, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.d(TAG, "query presence status successfully.");
                if (view != null) {
                    view.showPresence(members);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, message);
            }
        });
    }

    /**
     * Local chats are deleted through LocalBoardUtils without showing progress. Other chats show
     * progress and go through the repository, hiding it on either outcome; success clears the
     * shown members.
     */
    @Override
    public void deleteBoard() {
        if (chat != null && chat.isLocal()) {
            LocalBoardUtils.deleteLocalBoard(chat.getObjectId(), new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "deleteLocalBoard: ");
                    if (view != null) {
                        view.clearMembers();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteLocalBoard: errorCode={}, message={}", errorCode, message);
                }
            });
        } else {
            if (view != null) {
                view.showProgress();
            }
            binderController.fetchUnread(new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "deleteBinder: ");
                    if (view != null) {
                        view.hideProgress();
                        view.clearMembers();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "deleteBinder: errorCode={}, message={}", errorCode, errorMsg);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Asks the controller's resend-relation listener about the chat's relation. The answer is
     * false when there is no controller, no listener or no relation.
     */
    @Override
    public boolean isOwnerView() {
        if (chatController != null && chatController.getResendRelationInvitationListener() != null) {
            UserBase relation = getRelation();
            if (relation != null) {
                return chatController.getResendRelationInvitationListener()
                        .onResendRelationInvite(new ChatImpl(binder), relation);
            }
        }
        return false;
    }

    /**
     * The name goes to the repository's deleteTag call. On success the view is reloaded; on either
     * outcome progress is hidden and the attempt is logged with the board id.
     */
    @Override
    public void renameConversation(final String name) {
        if (view != null) {
            view.showProgress();
        }
        Log.d(TAG, "renameConversation(), name: {}", name);
        binderController.deleteTag(name, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.d(TAG, "rename conversation[binder={}, name={}] successfully.",
                        binder.getBoardId(), name);
                if (view != null) {
                    view.showLoading();
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.d(TAG, "rename conversation[binder={}, name={}] failed, error={}, msg={}.",
                        binder.getBoardId(), name, errorCode, message);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Shows progress, runs the repository request and clears the members on success; failure only
     * hides the progress.
     */
    @Override
    public void leaveConversation() {
        if (view != null) {
            view.showProgress();
        }
        binderController.fetchUnread(new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.d(TAG, "leave conversation[binder={}] successfully.", binder.getBoardId());
                if (view != null) {
                    view.hideProgress();
                    view.clearMembers();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.d(TAG, "leave conversation[binder={}] failed, error={}, msg={}.",
                        binder.getBoardId(), errorCode, message);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Copies each presence status onto the first held member with the same user id; unmatched
     * presences are skipped. The view refresh runs even when no members are held, and it passes
     * null rather than the list.
     */
    @Override
    public void onPresenceChanged(@NonNull Collection<PresenceInteractor.PresenceData> presences) {
        if (members != null && members.size() > 0) {
            for (PresenceInteractor.PresenceData data : presences) {
                for (UserBase member : members) {
                    if (data.userId.equals(member.getUserId())) {
                        member.setPresenceStatus(data.status);
                        break;
                    }
                }
            }
        }
        if (view != null) {
            view.showPresence(null);
        }
    }

    @Override
    public Binder2 getConversation() {
        if (binderController == null) {
            return null;
        }
        return binderController.getCurrentBinder();
    }

    @Override
    public int getNotificationLevel() {
        return binder.getPushNotificationLevel();
    }

    /**
     * Reads the synced chat once upToDate, otherwise the binder's own flag.
     */
    @Override
    public boolean isGroupBinder() {
        if (upToDate) {
            return chat.isConversation();
        }
        return binder.isConversation();
    }

    /**
     * After sync, the owner entry decides. With no owner entry, or before sync, the binder's flag
     * does.
     */
    @Override
    public boolean isOwner() {
        if (upToDate) {
            BoardUser user = chat.getOwner();
            if (user != null) {
                return user.isMyself();
            }
        }
        return binder.isOwner();
    }

    /**
     * Unregistering from EventBus first stops payload-driven reloads before the rest is torn down.
     * Afterwards relationService and memberCollection are null, so attachFooter and attachHeader
     * do nothing and getRelation returns null.
     */
    @Override
    public void cleanup() {
        EventBus.getDefault().unregister(this);
        binderController.cleanup();
        if (contact != null) {
            teamService.unsubscribeRelation(contact, teamBinderListener);
        }
        if (relationService != null) {
            relationService.cleanup();
            relationService = null;
        }
        if (memberCollection != null) {
            memberCollection.reset();
            memberCollection = null;
        }
        if (presenceService != null) {
            presenceService.removePresenceUpdateListener(this);
        }
        chatController = null;
    }

    /**
     * Both the chat manager's to-do flag and the enable_todo resource must be on, and the chat
     * must not be a channel, which is what isOwnerOrAdmin reports.
     */
    @Override
    public boolean canShowTodo() {
        if (!SessionManager.getInstance().getChatManager().isTodoEnabled()) {
            return false;
        }
        if (!ConfigManager.getInstance().isEnabled(R.bool.enable_todo)) {
            return false;
        }
        return !isOwnerOrAdmin();
    }

    /**
     * Answers whether the chat is a channel, using the synced chat after upToDate and the binder
     * before.
     */
    @Override
    public boolean isOwnerOrAdmin() {
        if (upToDate) {
            return BinderUtil2.isChannelEntity(chat);
        }
        return BinderUtil2.isChannelBinder(binder);
    }

    @Override
    public boolean isInstantFlow() {
        return binder.getWorkflow() != null && binder.getWorkflow().isTemplateBoardEmpty();
    }

    @Override
    public String getEmail() {
        return chat.getEmailAddress();
    }

    /**
     * An empty string stands for no workflow.
     */
    @Override
    public String getWorkflowName() {
        if (binder.getWorkflow() == null) {
            return "";
        }
        return binder.getWorkflow().getName();
    }

    @Override
    public boolean isVisibleToAll() {
        return !binder.isConversation() && !binder.isRelation() && isOwner() && !binder.isInactive();
    }

    /**
     * External users need the org's client email option and a conversation, relation, generic or
     * type-100 binder. Internal users depend only on the chat manager flag.
     */
    @Override
    public boolean canShowEmail() {
        if (external) {
            if (!SessionManager.getInstance().getSessionInfo().getOrgConfig().isClientEmailAddressEnabled()) {
                Log.d(TAG, "showEmail: conversation email address for client users is unchecked");
                return false;
            }
            return binder != null
                    && (binder.isConversation() || binder.isRelation() || binder.isGenericBoard()
                    || binder.isBoardType100());
        }
        return SessionManager.getInstance().getChatManager().isEmailAddressEnabled();
    }

    /**
     * Two config gates come first. Past them, the binder must be a conversation, inbox, relation,
     * generic or type-100 board.
     */
    @Override
    public boolean canShowClientNotificationSettings() {
        if (AppConfig.isClientNotificationSettingsDisabled()) {
            Log.d(TAG, "showClientNotificationSettings: disabled in feature config");
            return false;
        }
        if (!SessionManager.getInstance().getSessionInfo().getOrgConfig().isClientNotificationSettingsEnabled()) {
            Log.d(TAG, "showClientNotificationSettings: client notification settings is unchecked");
            return false;
        }
        return binder != null
                && (binder.isConversation() || binder.isInbox() || binder.isRelation() || binder.isGenericBoard()
                || binder.isBoardType100());
    }

    /**
     * Unlike refreshMemberList, leaves out otherMembers. For example, 3 joined members with one
     * from a team, plus 2 teams, gives 4 when team display is on and 3 when it is off.
     */
    @Override
    public List<BoardUser> getMembers() {
        List<BoardUser> results = new ArrayList<>();
        for (BoardUser user : joinedMembers) {
            if (!(showTeamMembers && user.isFromTeam())) {
                results.add(user);
            }
        }
        if (showTeamMembers) {
            results.addAll(teams);
        }
        return results;
    }

    /**
     * Does nothing when the level matches the binder's current one. Otherwise it sets the level
     * through the user binder interactor with progress shown, and failures only hide the progress.
     */
    @Override
    public void setNotificationLevel(final int level) {
        if (getNotificationLevel() == level) {
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        notificationService.setPermission(binder, level, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.d(TAG,
                        "update notification level[binder={}, level={}] successfully.",
                        binder.getBoardId(), level);
                if (view != null) {
                    view.showEmptyView();
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.d(TAG,
                        "update notification level[binder={}, level={}] failed, error={}, msg={}",
                        binder.getBoardId(), level, errorCode, message);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Always false for external users. After sync a standard chat qualifies, and before sync a
     * type-100 board does, alongside relation, inbox and video-chat chats.
     */
    @Override
    public boolean hasMemberSections() {
        if (upToDate) {
            return !external && (chat.isRelation() || chat.isInbox() || BinderUtil2.isVideoChatEnabled(chat)
                    || chat.isStandardType());
        }
        return !external && (binder.isRelation() || binder.isInbox() || BinderUtil2.isVideoChatEnabledBinder(binder)
                || binder.isBoardType100());
    }

    /**
     * The same gates run against the synced chat or the binder: feature flag, availability, no
     * social channel, not suspended, no group chat without video, and an active membership.
     * External users must also be the owner and outside a relation chat. Any failing gate returns
     * false.
     */
    @Override
    public boolean canShowTeamSection() {
        SessionManager.getInstance().getChatManager();
        if (!SessionManager.getInstance().getChatManager().isTeamSectionEnabled()) {
            return false;
        }
        if (upToDate) {
            if (BinderUtil2.isUnavailable(chat) || BinderUtil2.hasSocialChannel(chat)
                    || socialSuspended) {
                return false;
            }
            if (isGroupBinder() && !BinderUtil2.isVideoChatEnabled(chat)) {
                return false;
            }
            if (!isActiveMember()) {
                return false;
            }
            if (external && !isOwner()) {
                return false;
            }
            return !(chat.isRelation() && external);
        }
        if (BinderUtil2.isUnavailableBinder(binder) || BinderUtil2.hasSocialChannelBinder(binder)
                || socialSuspended) {
            return false;
        }
        if (isGroupBinder() && !BinderUtil2.isVideoChatEnabledBinder(binder)) {
            return false;
        }
        if (!isActiveMember()) {
            return false;
        }
        if (external && !binder.isOwner()) {
            return false;
        }
        return !(binder.isRelation() && external);
    }

    /**
     * Added, updated and removed folder data all go through updateSuspendedState alike.
     */
    @Override
    public void onFoldersAdded2(List<KeyValue> folderData) {
        updateSuspendedState(folderData);
    }

    @Override
    public void onFoldersUpdated2(List<KeyValue> folderData) {
        updateSuspendedState(folderData);
    }

    @Override
    public void onFoldersRemoved2(List<KeyValue> folderData) {
        updateSuspendedState(folderData);
    }

}
