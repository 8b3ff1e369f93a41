/*
 * Keeps a member list for one binder in step with a repository and pushes sorted, filtered lists
 * of it to an attached view. bindBinder must run first, because it sets the binder and session
 * that filterMembers, rebuildList and isSelectable read. attachView then requests a binder summary
 * and registers for presence updates. Repository events and the event bus call loadMembers or
 * refreshMembers, and each result goes through filterMembers, which fills otherMembers and
 * boardMembers, and then rebuildList, which merges those lists with teams, sorts them and hands
 * them to one of three display paths. The last list shown is kept in displayedMembers so that
 * presence updates can be applied to it.
 */
package conversation;

import android.util.ArraySet;

import androidx.annotation.NonNull;

import app.binder.model.BoardUser;
import app.binder.model.WorkflowStep;
import app.board.BinderFeatures;
import app.board.PresenceManager;
import app.board.SessionManager;
import app.callback.BinderApi2;
import app.callback.BinderRepository;
import app.callback.Callback;
import app.callback.PresenceInteractor;
import app.callback.ProfileInteractorImpl;
import app.payload.ItemPayload;
import app.util.BinderUtil2;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.WorkflowFolder;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * As entity listener it receives team changes in onEntitiesAdded, onEntitiesRemoved and
 * onEntitiesUpdated, and as presence listener it receives status changes in onPresenceChanged.
 */
public class DefaultMemberListPresenter implements MemberListView, BinderApi2.EntityListener, PresenceManager.PresenceUpdateListener {
    static final String TAG = "q";
    private final PresenceManager presenceService;
    /**
     * Set by bindBinder; rebuildList, hasNoMembers and isSelectable dereference it, so they must
     * not run before binding.
     */
    private UserBinder binder;
    DuplicateConversationView view;
    /**
     * Created fresh in bindBinder and given the board id of binder; filterMembers,
     * isInSelectedTeam and showSelectedFirst read its type flags and user lists.
     */
    Binder2 binderSession;
    /**
     * Reset to false by attachView and set to true by a sync or load-success event; it decides
     * whether hasNoMembers reads the session user or the binder status, and isMultiSelect returns
     * it.
     */
    private boolean dataLoaded = false;

    /**
     * Users from the last fetch that were not set aside as hidden; its size is the total passed to
     * every display path.
     */
    private final List<BoardUser> otherMembers = new ArrayList<>();
    /**
     * Removed users of the session that the type rules in filterMembers keep, plus, for social
     * binders, teams from the removed list.
     */
    private final List<BoardUser> boardMembers = new ArrayList<>();
    /**
     * Read from the teams-enabled setting in bindBinder; when true, team-derived members are
     * skipped and the teams list is shown in their place.
     */
    private boolean showTeams = true;
    /**
     * Not final, because loadTeams replaces it with the list handed to its callback.
     */
    private List<BoardUser> teams = new ArrayList<>();
    /**
     * Holds the last list handed to showList, so that onPresenceChanged can find users by id.
     */
    private final List<BoardUser> displayedMembers = new ArrayList<>();

    /**
     * Order: myself first, then guests before non-guests, then among guests plain ones before
     * pending or owner ones, and last by display name ignoring case. Example: guest A (pending),
     * guest B (neither) and non-guest C sort as B, A, C.
     */
    private final Comparator<ContactItem> memberComparator = new Comparator<ContactItem>() {
        @Override
        public int compare(ContactItem lhs, ContactItem rhs) {
            // Myself on top
            if (lhs.isMyself()) {
                return -1;
            } else if (rhs.isMyself()) {
                return 1;
            }
            // 1. Guests before other members.
            if (lhs.isGuest() && !rhs.isGuest()) {
                return -1;
            } else if (!lhs.isGuest() && rhs.isGuest()) {
                return 1;
            }
            // 2. Among guests, pending members and owners go last.
            if (lhs.isGuest() && rhs.isGuest()) {
                // This decides only when exactly one side is pending or owner; two guests of the
                // same kind fall through to the name comparison.
                if ((lhs.isPending() || lhs.isOwner()) &&
                        (!rhs.isPending() && !rhs.isOwner())) {
                    return 1;
                } else if ((!lhs.isPending() && !lhs.isOwner()) &&
                        (rhs.isPending() || rhs.isOwner())) {
                    return -1;
                }
            }
            // Displays members in alphabetical order.
            return lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
        }
    };

    /**
     * Sync completion and load success mark the data as loaded; every event here ends in a refetch
     * of members.
     */
    private final BinderApi2.BinderEventListener changeListener = new BinderApi2.BinderEventListenerAdapter() {
        @Override
        public void onSyncCompleted() {
            dataLoaded = true;
            loadMembers();
        }

        @Override
        public void onBinderLoadSuccess(boolean isOnline) {
            dataLoaded = true;
            // A load success uses the filtered binder query instead of the entity fetch and, with
            // teams on, also reloads the teams list.
            refreshMembers();
            if (showTeams) {
                loadTeams();
            }
        }

        @Override
        public void onConnected() {
            loadMembers();
        }

        @Override
        public void onEntitiesAddedEvent(List<BoardUser> userBinders) {
            loadMembers();
        }

        @Override
        public void onEntitiesRemovedEvent(List<BoardUser> userBinders) {
            loadMembers();
        }

        @Override
        public void onEntitiesUpdatedEvent(List<BoardUser> userBinders) {
            loadMembers();
        }
    };
    /**
     * Set by setSearchEnabled; in showFiltered and showSelectedFirst it chooses the remaining
     * members over the picked-out viewers or assignees.
     */
    private boolean ownerOnly = false;
    /**
     * All fetches, additions and removals go through this repository; the constructor registers
     * changeListener on it, and cleanup releases it.
     */
    final BinderApi2 memberManager = new BinderRepository();

    public DefaultMemberListPresenter() {
        memberManager.addEventListener(changeListener);
        // attachView and detachView add and remove this presenter as listener of this presence
        // manager.
        presenceService = SessionManager.getInstance().getPresenceManager();
    }

    /**
     * Splits the fetched users, rebuilds boardMembers from the session's removed users and ends in
     * rebuildList. A null list counts as empty, which leaves otherMembers empty.
     */
    private void filterMembers(List<BoardUser> members) {
        List<BoardUser> filteredBoardWithCover = new ArrayList<>();
        List<BoardUser> filteredBoardWithoutCover = new ArrayList<>();
        if (members == null) {
            members = Collections.emptyList();
        }

        for (BoardUser user : members) {
            // Hidden users are set aside unless the session is an inbox and the user has special
            // access; only the users not set aside reach otherMembers.
            if (user.isHidden() && (!binderSession.isInbox() || !user.isSpecialAccess())) {
                filteredBoardWithCover.add(user);
            } else {
                filteredBoardWithoutCover.add(user);
            }
        }

        otherMembers.clear();
        otherMembers.addAll(filteredBoardWithoutCover);
        boardMembers.clear();
        boolean isConversation = binderSession.isConversation();
        boolean isRelation = binderSession.isRelation();
        // This local variable is read fresh from the settings and shadows the field; only the
        // inbox rule below uses it.
        boolean showTeams = ProfileInteractorImpl.getInstance().getBinderInfo().isTeamsEnabled();
        List<BoardUser> players = binderSession.getRemovedUsersWithCover();
        // A removed user is kept when it is a team in a relation. Otherwise it is kept when it has
        // special access, is the client member in a conversation, is a team in an inbox with teams
        // on, or is assigned to a step of the last workflow in a standard binder.
        for (Iterator<BoardUser> it = players.iterator(); it.hasNext(); ) {
            BoardUser user = it.next();
            boolean keep = false;
            if (isRelation) keep = user.isTeam();
            else {
                if (user.isSpecialAccess()) keep = true;
                else {
                    if (isConversation) {
                        UserBase me = BinderUtil2.getClientMember(binderSession);
                        if (user.getUserId().equals(me.getUserId())) {
                            keep = true;
                        }
                    } else if (binderSession.isInbox()) {
                        keep = showTeams && user.isTeam();
                    } else if (binderSession.isStandardType()) {
                        keep = isInSelectedTeam(user);
                    }
                }
            }
            if (!keep) it.remove();
        }
        boardMembers.addAll(players);
        // Social binders also get each team from the removed users; the contains check stops a
        // user already kept above from being added twice.
        if (BinderUtil2.isSocialBinder(binderSession)) {
            for (BoardUser boardUser : binderSession.getRemovedUsers()) {
                if (!boardMembers.contains(boardUser) && boardUser.isTeam()) {
                    boardMembers.add(boardUser);
                }
            }
        }

        rebuildList();
    }

    /**
     * Name overriding is switched on for each item only while the list is sorted and switched off
     * again before the entities are collected.
     */
    private void rebuildList() {
        List<ContactItem> items = new ArrayList<>();
        for (BoardUser member : otherMembers) {
            // With teams on, members that came from a team are left out here, and the teams list
            // is added whole below.
            if (showTeams && member.isFromTeam()) continue;
            ContactItem item = ContactItem.fromEntity(member);
            item.setNameOverridden(true);
            items.add(item);
        }
        for (BoardUser member : boardMembers) {
            if (showTeams && member.isFromTeam()) continue;
            ContactItem item = ContactItem.fromEntity(member);
            item.setNameOverridden(true);
            items.add(item);
        }
        if (showTeams) for (BoardUser team : teams) {
            ContactItem item = ContactItem.fromEntity(team);
            item.setNameOverridden(true);
            items.add(item);
        }
        Collections.sort(items, memberComparator);
        List<BoardUser> members = new ArrayList<>();

        for (ContactItem item : items) {
            item.setNameOverridden(false);
            members.add((BoardUser) item.getEntity());
        }

        // Relation, conversation and inbox binders split out viewers, type-100 boards put workflow
        // assignees first, and all others show the list as it is. Every path gets the size of
        // otherMembers as total, which counts neither boardMembers nor teams.
        if (binder.isRelation() || binder.isConversation() || binder.isInbox()) {
            showFiltered(members, otherMembers.size());
        } else if (binder.isBoardType100()) {
            showSelectedFirst(members, otherMembers.size());
        } else {
            showList(members, otherMembers.size());
        }
    }

    /**
     * Returns false for non-standard binders and when the last workflow is null, because
     * collectMemberIds then returns an empty list.
     */
    private boolean isInSelectedTeam(BoardUser member) {
        if (binderSession.isStandardType()) {
            WorkflowFolder folder = binderSession.getLastWorkflow();
            List<String> ids = collectMemberIds(folder);
            if (ids != null) for (String id : ids) {
                if (member.getUserId().equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void showList(List<BoardUser> members, int totalSize) {
        if (view != null) {
            view.showMembers(members, totalSize);
        }

        // The copy is updated even when no view is attached, so presence updates still find these
        // users.
        displayedMembers.clear();
        displayedMembers.addAll(members);
    }

    /**
     * Before data loads it reads the binder's status, and after that the session's own user. A
     * status of 0 gives true; a missing session user gives false, which makes isSelectable return
     * false.
     */
    private boolean hasNoMembers() {
        if (dataLoaded) {
            BoardUser currentUser = binderSession.getSelfBoardUser();
            return currentUser != null && currentUser.getStatus2() == 0;
        } else {
            return binder.getStatus() == 0;
        }
    }

    /**
     * Special-access users and teams count as viewers, disabled ones only if they are teams in a
     * channel binder. With ownerOnly the rest are shown. Example: total 5 with two
     * viewers, one a disabled non-team, gives count 1 and a passed total of 4. A null or empty
     * list shows nothing.
     */
    private void showFiltered(List<BoardUser> members, int totalSize) {
        if (members != null && !members.isEmpty()) {
            final List<BoardUser> viewers = new ArrayList<>();
            int count = 0;
            for (BoardUser member : members) {
                if (member.isSpecialAccess() || member.isTeam()) {
                    viewers.add(member);
                    if (!member.isDisabled() || (member.isTeam() && BinderUtil2.isChannelBinder(binder))) {
                        count++;
                    }
                }
            }
            // removeAll changes the list passed in, which rebuildList built fresh for this call.
            members.removeAll(viewers);

            if (ownerOnly) {
                showList(members, totalSize - count);
            } else {
                showList(viewers, count);
            }
        }
    }

    /**
     * The result of the fetch goes through filterMembers; on an error nothing happens and the last
     * list stays shown.
     */
    private void loadMembers() {
        if (memberManager != null) {
            memberManager.fetchEntities(true, new Callback<List<BoardUser>>() {
                @Override
                public void onCompleted(List<BoardUser> boardUsers) {
                    filterMembers(boardUsers);
                }

                @Override
                public void onError(int errorCode, String msg) {

                }
            });
        }
    }

    /**
     * Same flow as loadMembers, but through the filtered binder query.
     */
    private void refreshMembers() {
        if (memberManager != null) {
            memberManager.fetchBindersByFilter(true, new Callback<List<BoardUser>>() {
                @Override
                public void onCompleted(List<BoardUser> boardUsers) {
                    filterMembers(boardUsers);
                }

                @Override
                public void onError(int errorCode, String msg) {

                }
            });
        }
    }

    /**
     * Splits the list into assignees of the last workflow and the rest, and stops scanning once as
     * many members are found as there are distinct ids. Example: ids a and b, members a
     * (disabled), b and c give selected a and b with count 1; ownerOnly shows c with total minus
     * 1, otherwise a and b are shown with total 2. With no workflow the id list is empty, the loop
     * stops at the first member and nothing is selected.
     */
    private void showSelectedFirst(List<BoardUser> members, int totalSize) {
        if (members != null && !members.isEmpty()) {
            List<String> selectedIds = collectMemberIds(binderSession.getLastWorkflow());
            // Pick out the members assigned to steps of the last workflow.
            List<BoardUser> selectedMembers = new ArrayList<>();
            int count = 0;
            for (BoardUser member : members) {
                if (selectedMembers.size() == selectedIds.size()) break;
                for (String id : selectedIds) {
                    if (id.equals(member.getUserId())) {
                        selectedMembers.add(member);
                        if (!member.isDisabled()) count++;
                    }
                }
            }

            members.removeAll(selectedMembers);

            if (ownerOnly) {
                showList(members, totalSize - count);
            } else {
                showList(selectedMembers, selectedIds.size());
            }
        }
    }

    /**
     * The ArraySet keeps each assignee id once, even when one user is assigned to several steps; a
     * null folder gives an empty list.
     */
    private List<String> collectMemberIds(WorkflowFolder folder) {
        if (folder == null) return Collections.emptyList();
        ArraySet<String> userIds = new ArraySet();
        for (WorkflowStep step : folder.getSteps()) {
            for (BoardUser user : step.getAssignees()) {
                userIds.add(user.getUserId());
            }
        }
        return new ArrayList<>(userIds);
    }

    private void loadTeams() {
        // The list is cleared at once, so until the callback arrives rebuildList shows no teams;
        // on an error it stays empty.
        teams.clear();

        memberManager.fetchPendingBinders(new Callback<List<BoardUser>>() {
            @Override
            public void onCompleted(List<BoardUser> boardUsers) {
                Log.d(TAG, "subscribeTeams teams = {}", boardUsers);
                // The callback's list becomes teams itself. onEntitiesRemoved and onEntitiesAdded
                // later change it in place.
                teams = boardUsers;
            }

            @Override
            public void onError(int errorCode, String msg) {

            }
        });
    }


    @Override
    public void onEntitiesUpdated(List<BoardUser> list) {
        // The list passed in is not read; the rebuild uses the current teams list.
        rebuildList();
    }

    @Override
    public void onEntitiesRemoved(List<BoardUser> list) {
        // removeAll drops every equal entry, duplicates included, before the list is rebuilt.
        teams.removeAll(list);
        rebuildList();
    }

    @Override
    public void addMember(@NonNull BoardUser boardUser) {
        // The view must be attached, because it is called here and in TransferOwnershipCallback
        // without a null check.
        view.showProgress();
        memberManager.addEntity(boardUser, new TransferOwnershipCallback(this, boardUser));
    }

    @Override
    public void bindBinder(UserBinder userBinder) {
        binder = userBinder;
        binderSession = new Binder2();
        binderSession.setBoardId(binder.getBoardId());
        showTeams = ProfileInteractorImpl.getInstance().getBinderInfo().isTeamsEnabled();
        // EventBus throws if the same subscriber registers twice, so a second call needs cleanup
        // first.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPresenceChanged(@NonNull Collection<PresenceInteractor.PresenceData> data) {
        // Each status is copied onto the first displayed user with the same id; ids not on display
        // are ignored.
        for (PresenceInteractor.PresenceData presence : data) {
            for (UserBase user : displayedMembers) {
                if (presence.userId.equals(user.getUserId())) {
                    user.setPresenceStatus(presence.status);
                    break;
                }
            }
        }
        if (this.view != null) {
            this.view.showSelectedContacts(null);
        }
    }

    @Override
    public void detachView() {
        // Callbacks that check view for null skip their UI work after this.
        view = null;
        if (presenceService != null) {
            presenceService.removePresenceUpdateListener(this);
        }
    }

    @Override
    public void attachView(DuplicateConversationView view) {
        this.view = view;
        if (showTeams) memberManager.setEntityListener(this);
        // The summary request has no callback of its own; its results arrive through
        // changeListener. Team events are subscribed to only when teams are on.
        dataLoaded = false;
        memberManager.fetchBinderSummary(binder, null);
        presenceService.addPresenceUpdateListener(this);
    }

    @Override
    public Binder2 getConversation() {
        if (memberManager == null) {
            return null;
        } else {
            return memberManager.getCurrentBinder();
        }
    }

    @Override
    public void cleanup() {
        EventBus.getDefault().unregister(this);
        // Pairs with the registration in bindBinder and with the repository set up in the
        // constructor.
        memberManager.cleanup();
    }

    @Override
    public void removeMember(BoardUser boardUser) {
        if (boardUser == null) return;
        if (memberManager == null) return;
        // On failure RemoveMemberCallback offers a retry that calls this method again with the
        // same user.
        memberManager.updateEntity(boardUser, new RemoveMemberCallback(this, boardUser));
    }

    @Override
    public List<BoardUser> getMembers() {
        // Unlike rebuildList, this leaves out boardMembers and does not sort.
        List<BoardUser> members = new ArrayList<>();
        for (BoardUser member : otherMembers) {
            if (showTeams && member.isFromTeam()) continue;
            members.add(member);
        }
        if (showTeams) {
            members.addAll(teams);
        }
        return members;
    }

    @Subscribe
    public void onSubscribeEvent(ItemPayload event) {
        // Only events of type 221 trigger a refetch.
        if (event.getType() == 221)
            loadMembers();
    }

    @Override
    public void onEntitiesAdded(List<BoardUser> list) {
        teams.addAll(list);
        rebuildList();
    }

    @Override
    public boolean isSelectable() {
        // Checks run in order and the first failing one returns false: inactive binder, social
        // channel, conversation without video chat, hasNoMembers false, no invite from contacts,
        // owner-only management for a non-owner, and finally a relation binder without teams
        // enabled.
        BinderFeatures features = SessionManager.getInstance().getChatManager();
        if (binder.isInactive()) return false;
        if (BinderUtil2.hasSocialChannelBinder(binder)) {
            return false;
        } else if (binder.isConversation() && !BinderUtil2.isVideoChatEnabledBinder(binder)) {
            // filter out conversation without video chat enabled
            return false;
        } else if (!hasNoMembers()) {
            return false;
        } else if (!features.canInviteFromContact()) {
            return false;
        } else if (ProfileInteractorImpl.getInstance().getBinderInfo().isOwnerOnlyManagement() && !binder.isOwner()) {
            return false;
        } else {
            return !binder.isRelation() || ProfileInteractorImpl.getInstance().getBinderInfo().isTeamsEnabled();
        }
    }

    @Override
    public boolean isMultiSelect() {
        return dataLoaded;
    }

    @Override
    public <T extends UserBase> void showContacts(List<T> contacts) {
        // The contacts are shown only after the presence query succeeds; on failure a log line is
        // all that happens.
        presenceService.queryPresenceForUsers(contacts, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.d(TAG, "query presence status successfully.");
                if (view != null) {
                    view.showSelectedContacts(contacts);
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, msg);
            }
        });
    }

    @Override
    public void setSearchEnabled(boolean enabled) {
        // Takes effect at the next rebuild, not on the list already shown.
        ownerOnly = enabled;
    }
}
