/*
 * Drives a contact-picker screen. It loads contacts for a chosen MemberScope, runs keyword
 * searches, pages through results and loads team lists, then pushes the results to the attached
 * TeamMembersView. setData must run first, because it creates the services that most other methods
 * check for null; cleanup undoes it. EXTERNAL lists come from the relation contacts kept in
 * contactMap, or from presence data when availableClients is set. Other scopes page through
 * SearchManager, using nextSequence and requestedSequence as a cursor. Asynchronous callbacks
 * recheck contactType, keyword and searchMode before touching the view, so responses to superseded
 * requests are dropped, while snapshot and presence listeners keep contactMap and cachedContacts
 * current.
 */
package contacts;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.util.AppExecutors;
import com.belrazo.util.Log;

import app.binder.client.LoggerProvider;
import app.binder.model.GroupMember;
import app.binder.model.ItemEntity;
import app.binder.model.TeamGroup;
import app.binder.model.UserRelation;
import app.board.BinderFeatures;
import app.board.PresenceManager;
import app.board.SearchManager;
import app.board.SessionManager;
import app.board.SnapshotListener;
import app.callback.BinderService2;
import app.callback.BoardService;
import app.callback.Callback;
import app.callback.ContactManager;
import app.callback.PresenceInteractor.PresenceData;
import app.callback.ProfileInteractorImpl;
import app.callback.TeamDirectory;
import app.callback.TeamManager;
import app.callback.TeamProvider;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;
import app.payload.ItemPayload;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContactListController implements TeamListView, BoardService.BoardListener, PresenceManager.PresenceUpdateListener,
        SnapshotListener<UserRelation>, BinderService2.BinderListener {

    /**
     * Package-private so that the callback classes in this package log under the same tag.
     */
    static final String TAG = "f";
    /**
     * Relation contacts and collaborators keyed by getId(). It stays null until the first
     * loadRelationContacts call, which creates it and registers both snapshot listeners, so a
     * non-null map also means those listeners are registered.
     */
    private Map<String, UserBase> contactMap;
    private BoardService userRelationService;
    /**
     * Contacts returned by the paged fetches. onPresenceChanged updates their status together with
     * the entries of contactMap.
     */
    private List<UserBase> cachedContacts = new ArrayList<>();
    /**
     * Start sequence of the next page to request. It is updated from each page response and reset
     * to 0 when a new search or fetch starts.
     */
    private long nextSequence = 0;
    /**
     * Sequence of the page most recently requested. When it equals nextSequence, that page is
     * already in flight, so no duplicate request is sent.
     */
    private long requestedSequence = 0;
    /**
     * Whether the server reported more pages. It is mirrored to the view through setRefreshing.
     */
    private boolean hasNextPage = true;
    /**
     * Read at match time by ContactFilter and by the search and load paths; when false, the
     * signed-in user is left out of every list.
     */
    boolean includeMyself = false;
    /**
     * Set through setLoadMore. When false, deactivated users are dropped by ContactFilter, by
     * local search, by loadRelationContacts and by the update handlers.
     */
    private boolean includeInactive = false;
    /**
     * When non-null and non-empty, only internal users whose userId is listed pass ContactFilter
     * in ALL scope.
     */
    private List<String> allowedIds;
    /**
     * Null while no view is attached (see attachView and detachView), so callbacks check it before
     * use.
     */
    TeamMembersView view;
    private BinderService2 contactLookupService;
    private TeamProvider teamListService;
    SearchManager contactManager;
    private PresenceManager presenceService;
    /**
     * Keyword of the latest search. Callbacks compare it with the keyword they were created for,
     * to drop stale results.
     */
    String keyword;
    /**
     * Scope of the latest load or search. Callbacks recheck it so a response to an older request
     * does not overwrite a newer list.
     */
    MemberScope contactType;
    /**
     * Set only by showRefresh. Non-search load callbacks return early while it is true, and search
     * callbacks return early while it is false.
     */
    boolean searchMode;

    /**
     * When true, the EXTERNAL list is built from presence data, and the relation snapshot handlers
     * stop pushing their changes to the view.
     */
    private boolean availableClients = false;

    /**
     * Collaborator listener
     */
    SnapshotListener<ItemEntity> collaboratorListener = new SnapshotListener<ItemEntity>() {
        @Override
        public void onCreated2(Collection<ItemEntity> collection) {
            Log.d(TAG, "Collaborators onCreated: {}", collection);
            // Unlike onUpdated2 and onDeleted2, this work is posted through
            // AppExecutors.mainHandler() instead of running on the calling thread.
            AppExecutors.mainHandler().post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Collaborators 2 onCreated: {}", collection);
                    List<ItemEntity> collaborators = new ArrayList<>();
                    if (collection != null) {
                        for (ItemEntity collaborator : collection) {
                            if (collaborator.isDeactivated()) {
                                continue; // don't show inactive members
                            }
                            collaborators.add(collaborator);
                            if (contactMap != null) {
                                contactMap.put(collaborator.getId(), collaborator);
                            }
                        }
                    }
                    // The view is told only while it shows the plain EXTERNAL relation list: not
                    // in search mode and not when the list comes from presence data.
                    if (view != null && contactType == MemberScope.EXTERNAL && !searchMode && !availableClients) {
                        view.onMembersLoaded(collaborators, true);
                    }
                }
            });

        }

        @Override
        public void onUpdated2(Collection<ItemEntity> collection) {
            Log.d(TAG, "Collaborators onUpdated: {}", collection);
            // Example: an update with A deactivated and already in contactMap, and B active and
            // not yet in it. With includeInactive false, A is removed and reported through
            // onMembersRemoved, and B is added and reported through onMembersLoaded.
            List<ItemEntity> inactiveMembers = new ArrayList<>();
            List<ItemEntity> members = new ArrayList<>();
            if (collection != null) {
                for (ItemEntity collaborator : collection) {
                    if (collaborator.isDeactivated()) { // inactive
                        boolean isInactiveActive = includeInactive;
                        // contactMap is used here without a null check, which relies on the
                        // listener being registered only after loadRelationContacts has created
                        // the map. When includeInactive is true, a deactivated entry is neither
                        // added nor removed.
                        if (!isInactiveActive && contactMap.containsKey(collaborator.getId())) {
                            // remove from org contact list (the active collaborator become inactive)
                            inactiveMembers.add(collaborator);
                            contactMap.remove(collaborator.getId());
                        }
                        continue;
                    }

                    // Active entries that are already in the map are not re-sent, so
                    // onMembersLoaded receives only collaborators seen for the first time.
                    if (!contactMap.containsKey(collaborator.getId())) {
                        // add into org contact list
                        members.add(collaborator);
                        contactMap.put(collaborator.getId(), collaborator);
                    }
                }
            }
            if (view != null && contactType == MemberScope.EXTERNAL && !searchMode && !availableClients) {
                view.onMembersRemoved(inactiveMembers);
                view.onMembersLoaded(members, true);
            }
        }

        @Override
        public void onDeleted2(Collection<ItemEntity> collection) {
            Log.d(TAG, "Collaborators onDeleted: {}", collection);
            if (collection != null) {
                for (ItemEntity collaborator : collection) {
                    if (contactMap != null) {
                        contactMap.remove(collaborator.getId());
                    }
                }
            }
            // Unlike create and update, deletions reach the view whatever the current scope or
            // search mode, unless the list comes from presence data.
            if (view != null && !availableClients) {
                List<ItemEntity> collaborators = new ArrayList<>(collection);
                view.onMembersRemoved(collaborators);
            }
        }

        @Override
        public void onSnapshot(Collection<ItemEntity> collection) {

        }
    };

    /**
     * Compares the precomputed sort names case-insensitively; for example "ann" sorts before
     * "Bob".
     */
    private static int compareByName(ContactItem o1, ContactItem o2) {
        return o1.sortName.compareToIgnoreCase(o2.sortName);
    }

    /**
     * Pairs a contact with its display name, computed once in the constructor, so sorting does not
     * rebuild a name for every comparison.
     */
    public static class ContactItem<T extends UserBase> {
        String sortName;
        T contact;

        ContactItem(T contact) {
            this.contact = contact;
            this.sortName = displayName(contact);
        }

        /**
         * Prefers "first last", then the first name alone, then getName2, then email, and finally
         * "". For example, first "Ann" with an empty last name gives "Ann".
         */
        public static String displayName(UserBase contact) {
            String name = null;
            String firstName = contact.getFirstName();
            if (!TextUtils.isEmpty(firstName)) {
                name = firstName;
                String lastName = contact.getLastName();
                if (!TextUtils.isEmpty(lastName)) {
                    name = firstName + " " + lastName;
                }
            } else {
                // A last name on its own is never used: without a first name the fallback goes
                // straight to getName2.
                name = contact.getName2();
                if (TextUtils.isEmpty(name)) {
                    name = contact.getEmail();
                    if (TextUtils.isEmpty(name)) {
                        name = "";
                    }
                }
            }
            return name;
        }
    }

    /**
     * Create a sorted list by use contact display name.
     *
     * @param src : unsorted list.
     * @return sorted list.
     */

    @NonNull
    static <T extends UserBase> List<T> sortByDisplayName(@NonNull Collection<T> src) {
        // Collections.sort is stable, so contacts whose names are equal ignoring case keep their
        // input order. The result is a new list and src is left as it is.
        List<ContactItem> items = new ArrayList<>(src.size());
        for (T contact : src) {
            items.add(new ContactItem(contact));
        }
        Collections.sort(items, (o1, o2) -> compareByName(o1, o2));
        List<T> sortedList = new ArrayList<>(src.size());
        for (ContactItem item : items) {
            // The cast back to T holds because every item was built from an element of src.
            sortedList.add((T) item.contact);
        }
        return sortedList;
    }

    /**
     * As an inner class, it reads includeInactive, includeMyself and allowedIds each time matches
     * runs, so changes to them affect later fetches.
     */
    private class ContactFilter implements SearchManager.UserFilter {
        final boolean allTypes;

        ContactFilter(boolean allTypes) {
            this.allTypes = allTypes;
        }

        @Override
        public boolean matches(@NonNull UserBase contact) {

            // skip the user if it is inactive
            if (contact.isDeactivated() && !includeInactive) {
                return false;
            }

            if (contact.isMyself() && !includeMyself) {
                // don't show self in the list
                return false;
            }

            // In ALL scope every remaining user passes, except that internal users must be in a
            // non-empty allowedIds. For example, with allowedIds ["u1"], internal user u2 is
            // rejected while any external user is accepted.
            if (allTypes) {
                if (contact.isInternalUser() && allowedIds != null && !allowedIds.isEmpty()) {
                    return allowedIds.contains(contact.getUserId());
                }
                return true;
            }
            return contact.isExternalUser(); // only show external users.
        }
    }

    /**
     * When addInactive is false, the tag items from ProfileInteractorImpl are appended to list and
     * the method calls itself once with true to display them, so list must be mutable. When
     * addInactive is true, list is shown unchanged.
     */
    final void displayItems(@NonNull List<UserBase> list, boolean addInactive) {
        Log.d(TAG, "setListItems: {}", list);
        if (addInactive) {
            if (view != null) {
                view.hideProgress();
                view.setListItems(list);
            }
            return;
        }

        ProfileInteractorImpl.getInstance().fetchTagItems(new Callback<List<GroupMember>>() {
            @Override
            public void onCompleted(List<GroupMember> tagItems) {
                list.addAll(tagItems);
                displayItems(list, true);
            }

            @Override
            public void onError(int errorCode, String message) {
                // If the tag items fail to load, the contacts are still shown, just without tag
                // items.
                displayItems(list, true);
            }
        });
    }

    /**
     * Checks nine profile fields in a fixed order and returns true on the first one that
     * StringUtils.matches accepts against the keyword.
     */
    private static boolean matchesKeyword(@NonNull String keyword, @NonNull UserBase tmp) {
        if (StringUtils.matches(tmp.getFirstName(), keyword)) {
            return true;
        }
        if (StringUtils.matches(tmp.getLastName(), keyword)) {
            return true;
        }
        if (StringUtils.matches(tmp.getName(), keyword)) {
            return true;
        }
        if (StringUtils.matches(tmp.getDisplayId(), keyword)) {
            return true;
        }
        if (StringUtils.matches(tmp.getEmail(), keyword)) {
            return true;
        }
        if (StringUtils.matches(tmp.getTitle(), keyword)) {
            return true;
        }
        if (StringUtils.matches(tmp.getPhoneNumber(), keyword)) {
            return true;
        }
        if (StringUtils.matches(tmp.getExtensionPhoneNumber(), keyword)) {
            return true;
        }
        if (StringUtils.matches(tmp.getWorkPhoneNumber(), keyword)) {
            return true;
        }
        return false;
    }

    /**
     * Builds EXTERNAL search results from contactManager's local user and member searches. It
     * drops deactivated entries unless includeInactive is set, may add the signed-in user, sorts
     * by display name, and then shows the list, with matching tag items appended when addInactive
     * is false.
     */
    private void loadLocalSearchResults(String keyword, boolean addInactive) {
        List<UserRelation> searchedPeople = contactManager.searchUsers(keyword);
        List<ItemEntity> searchedCollaborators = contactManager.searchMembers(keyword);
        List<UserBase> searchResults = new ArrayList<>();
        if (!includeInactive) {
            for (UserRelation contact : searchedPeople) {
                if (!contact.isDeactivated()) {
                    searchResults.add(contact);
                }
            }
            for (ItemEntity member : searchedCollaborators) {
                if (!member.isDeactivated()) {
                    searchResults.add(member);
                }
            }
        } else {
            searchResults.addAll(searchedPeople);
            searchResults.addAll(searchedCollaborators);
        }
        final UserBase binderInfo = ProfileInteractorImpl.getInstance()
                .getBinderInfo();
        // The signed-in user is added only when requested, internal, and matching the keyword on
        // one of the fields checked by matchesKeyword.
        if (includeMyself && binderInfo.isInternalUser() && matchesKeyword(keyword, binderInfo)) {
            searchResults.add(binderInfo);
        }

        // Sorting happens before tag items are appended, so matching tag items end up after the
        // sorted contacts, in the order they were fetched.
        searchResults = sortByDisplayName(searchResults);
        if (!addInactive) {
            ProfileInteractorImpl.getInstance().fetchTagItems(new SearchFilterCallback(this, keyword, searchResults));
        } else {
            if (view != null) {
                view.hideProgress();
                view.setListItems(searchResults);
            }
        }
    }

    /**
     * Passes contacts through unchanged unless needMap is set. In that case it asks
     * contactManager.loadUsers about each userId and drops those reported inactive. Results come
     * back only through callback.onCompleted, and callback may be null.
     */
    final <T extends UserBase> void filterContacts(List<T> contacts, boolean needMap, Callback<List<T>> callback) {
        if (needMap) {
            // Keyed by getUserId(). Entries with an empty userId are dropped, and entries with the
            // same userId collapse to the last one seen.
            final Map<String, T> contactMap = new HashMap<>();
            for (T contact : contacts) {
                String key = contact.getUserId();
                if (!TextUtils.isEmpty(key)) {
                    contactMap.put(key, contact);
                }
            }
            contactManager.loadUsers(new ArrayList<>(contactMap.keySet()), new Callback<List<GroupMember>>() {
                @Override
                public void onCompleted(List<GroupMember> groupMembers) {
                    for (GroupMember tagItem : groupMembers) {
                        if (tagItem.isInactive()) {
                            contactMap.remove(tagItem.getUserId());
                        }
                    }
                    if (callback != null) {
                        // The list follows HashMap iteration order rather than input order; the
                        // callers shown either sort it afterwards or store it in contactMap.
                        callback.onCompleted(new ArrayList<>(contactMap.values()));
                    }
                }

                @Override
                public void onError(int i, String s) {
                    // If the lookup fails, the original unfiltered list is returned, so inactive
                    // users may still appear.
                    if (callback != null) {
                        callback.onCompleted(contacts);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onCompleted(contacts);
            }
        }
    }


    /**
     * Shows the EXTERNAL list. With availableClients it is built from presence data through
     * PresenceCallback; otherwise it comes from the relation contacts of loadRelationContacts,
     * with the signed-in user added optionally, then sorted and shown through displayItems.
     */
    @Override
    public void showLoading(boolean needMap, boolean addInactive, boolean availableClients) {
        Log.d(TAG, "fetchRelationContacts availableClients = {}", availableClients);
        if (contactManager == null) {
            return;
        }

        // contactType is set before any asynchronous work, so the callbacks can tell whether a
        // later fetchContacts or search has switched scope.
        contactType = MemberScope.EXTERNAL;
        this.availableClients = availableClients;
        if (view != null) {
            view.showProgress();
        }

        if (this.availableClients) {
            // PresenceCallback receives needMap as its filterInactive flag and addInactive as its
            // loaded flag.
            presenceService.loadAllPresence(new PresenceCallback(this, needMap, addInactive));
        } else {
            loadRelationContacts(needMap, new Callback<List<UserBase>>() {
                @Override
                public void onCompleted(List<UserBase> contacts) {
                    // Results are discarded if the scope changed while contacts were loading.
                    if (contactType == MemberScope.EXTERNAL) {
                        final UserBase binderInfo = ProfileInteractorImpl.getInstance().getBinderInfo();
                        if (includeMyself && binderInfo.isInternalUser()) {
                            // This relies on loadRelationContacts handing back a fresh ArrayList,
                            // which it does on both of its paths.
                            contacts.add(binderInfo);
                        }

                        contacts = sortByDisplayName(contacts);
                        displayItems(contacts, addInactive);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    // On failure, progress is hidden and an empty list is shown instead of leaving
                    // the old list on screen.
                    if (view != null) {
                        view.hideProgress();
                        view.setListItems(new ArrayList<UserBase>());
                    }
                }
            });
        }
    }

    /**
     * Returns the current relation contacts and collaborators, taken from contactMap. The first
     * call seeds the map from contactManager and starts the listeners that keep it current. It
     * returns without calling callback if contactManager is null.
     */
    public void loadRelationContacts(boolean needMap, Callback<List<UserBase>> callback) {
        Log.d(TAG, "fetchRelationContacts2()");
        if (contactManager == null) {
            return;
        }
        if (contactMap == null) {
            contactMap = new HashMap<>();
            // Listeners are registered before the snapshot is read and before the map is filled,
            // so the update handlers can always find the map.
            contactManager.registerContactListener(this);
            contactManager.registerMemberListener(collaboratorListener);
            List<UserRelation> relations = contactManager.getAllContacts();
            List<ItemEntity> members = contactManager.getAllMembers();
            List<UserBase> contacts = new ArrayList<>(relations);
            contacts.addAll(members);
            filterContacts(contacts, needMap, new Callback<List<UserBase>>() {
                @Override
                public void onCompleted(List<UserBase> contacts) {
                    // Deactivated entries are removed unless includeInactive is set. The rest go
                    // into contactMap by getId(), while filterContacts keyed its own temporary map
                    // by getUserId().
                    for (Iterator<UserBase> it = contacts.iterator(); it.hasNext(); ) {
                        UserBase contact = it.next();
                        if (!includeInactive && contact.isDeactivated()) {
                            it.remove();
                            continue;
                        }
                        contactMap.put(contact.getId(), contact);
                    }
                    if (callback != null) {
                        callback.onCompleted(new ArrayList<>(contactMap.values()));
                    }
                }

                @Override
                public void onError(int i, String s) {
                }
            });
        } else {
            // Later calls work from a copy of the cached map, which the snapshot listeners keep
            // current, and run it through filterContacts again when needMap is set.
            filterContacts(new ArrayList<>(contactMap.values()), needMap, new Callback<List<UserBase>>() {
                @Override
                public void onCompleted(List<UserBase> contacts) {
                    if (callback != null) {
                        callback.onCompleted(contacts);
                    }
                }

                @Override
                public void onError(int i, String s) {
                }
            });
        }
    }

    /**
     * Chooses the team source. External users who are not org members and do not have teams
     * enabled get their own subscribed teams; everyone else gets the org's teams.
     */
    @Override
    public void showNoTeams() {
        final UserBase userInfo = ProfileInteractorImpl.getInstance()
                .getBinderInfo();
        BinderFeatures chatManager = SessionManager.getInstance()
                .getChatManager();
        if (userInfo.isExternalUser() && !userInfo.isOrgMember() && !ProfileInteractorImpl.getInstance().getBinderInfo().isTeamsEnabled()) {
            fetchUserTeamList();
        } else {
            fetchOrgTeamList();
        }
    }

    /**
     * Registers this controller as BinderListener, so the onTeams* callbacks receive later
     * changes, and then loads the org's TeamGroups. Errors are ignored, so the view is not
     * notified.
     */
    private void fetchOrgTeamList() {
        Log.d(TAG, "fetchTeamListFormOrg");
        if (contactLookupService != null) {
            contactLookupService.addListener(this);
            contactLookupService
                    .loadBinderEntities(new Callback<Collection<TeamGroup>>() {

                        @Override
                        public void onCompleted(
                                Collection<TeamGroup> teamGroups) {
                            Log.d(TAG, "subscribePublicTeam teams = {}",
                                    teamGroups);

                            for (Iterator<TeamGroup> it = teamGroups.iterator(); it
                                    .hasNext(); ) {
                                TeamGroup team = it.next();
                                // Teams flagged isAcdTeam or isSrTeam are removed from the
                                // callback's collection in place, before a copy reaches the view.
                                if (team.isAcdTeam() || team.isSrTeam()) {
                                    it.remove();
                                }
                            }

                            if (view != null) {
                                view.onTeamsLoaded(new ArrayList<>(teamGroups));
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {

                        }
                    });
        }
    }

    /**
     * Loads the user's subscribed teams, with the same isAcdTeam and isSrTeam filtering as the org
     * path. Errors are ignored.
     */
    private void fetchUserTeamList() {
        Log.d(TAG, "fetchTeamListFormUser");

        // The TeamDirectory is created once and reused by later calls; it is never released in
        // cleanup.
        if (teamListService == null) {
            teamListService = new TeamDirectory();
            teamListService.setListener(null);
        }

        teamListService.subscribeTeams(new Callback<Collection<TeamGroup>>() {
            @Override
            public void onCompleted(Collection<TeamGroup> teamGroups) {
                Log.d(TAG, "fetchTeamListFormUser teams = {}", teamGroups);

                for (Iterator<TeamGroup> it = teamGroups.iterator(); it
                        .hasNext(); ) {
                    TeamGroup team = it.next();
                    if (team.isAcdTeam() || team.isSrTeam()) {
                        it.remove();
                    }
                }

                if (view != null) {
                    view.onTeamsLoaded(new ArrayList<>(teamGroups));
                }
            }

            @Override
            public void onError(int i, String s) {
            }
        });
    }


    /**
     * Shows a first page of search results and stores the paging cursor, so loadSearchNextPage can
     * continue from nextStartSequence.
     */
    final void showSearchPage(@NonNull List<UserBase> list, long startSequence, boolean hasNext, String keyword, boolean reset) {
        if (view != null) {
            view.hideProgress();
            view.setListItems(list);
        }

        nextSequence = startSequence;
        hasNextPage = hasNext;
        if (view != null) {
            view.setRefreshing(hasNextPage);
        }
    }

    /**
     * Only switches searchMode; the load and search callbacks check it to decide whether their
     * results are still wanted.
     */
    @Override
    public void showRefresh(boolean enable) {
        searchMode = enable;
    }

    /**
     * Starts a new search and resets the paging cursor. EXTERNAL scope searches locally or over
     * presence data without paging, while other scopes run a paged server search through
     * fetchUsersByKey.
     */
    @Override
    public void search(String keyword, boolean needMap, boolean addInactive, MemberScope contactType, boolean availableClients) {
        Log.d(TAG, "search: start keyword =" + keyword + " type = " + contactType
                + " availableClients = " + availableClients);
        this.contactType = contactType;
        this.keyword = keyword;
        if (contactManager == null) {
            return;
        }
        // Both values are reset to 0 and therefore equal, so loadSearchNextPage sends nothing
        // until the first page response has moved nextSequence.
        nextSequence = 0;
        requestedSequence = 0;
        if (contactType == MemberScope.EXTERNAL) {
            this.availableClients = availableClients;
            if (view != null) {
                view.showProgress();
            }

            if (this.availableClients) {
                presenceService.loadAllPresence(new Callback<List<PresenceData>>() {
                    @Override
                    public void onCompleted(List<PresenceData> list) {
                        // Results are dropped if the scope changed or search mode ended while
                        // presence was loading.
                        if (ContactListController.this.contactType != MemberScope.EXTERNAL || !searchMode) {
                            return;
                        }

                        List<UserBase> searchResults = new ArrayList<>();
                        for (PresenceData presenceData : list) {
                            // Each presence userId is resolved as a relation contact first and
                            // then as a collaborator. Users that are unknown, or that do not match
                            // the keyword, are skipped; the rest get their presence status set.
                            // This list is not sorted.
                            UserBase tmp = contactManager.findContact(presenceData.userId);
                            if (tmp == null) {
                                tmp = contactManager.findMember(presenceData.userId);
                            }
                            if (tmp != null && matchesKeyword(keyword, tmp)) {
                                tmp.setPresenceStatus(presenceData.status);
                                searchResults.add(tmp);
                            }
                        }

                        final UserBase binderInfo = ProfileInteractorImpl.getInstance()
                                .getBinderInfo();
                        if (includeMyself && binderInfo.isInternalUser()
                                && matchesKeyword(keyword, binderInfo)) {
                            searchResults.add(binderInfo);
                        }

                        if (view != null) {
                            view.hideProgress();
                            view.setListItems(searchResults);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (ContactListController.this.contactType != MemberScope.EXTERNAL || !searchMode) {
                            return;
                        }
                        if (view != null) {
                            view.hideProgress();
                            view.setListItems(new ArrayList<UserBase>());
                        }
                    }
                });
            } else {
                // Unlike the presence branch, the local search is posted through
                // AppExecutors.mainHandler() and does not check searchMode.
                AppExecutors.mainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        loadLocalSearchResults(keyword, addInactive);
                    }
                });

            }
        } else {
            if (view != null) {
                view.showProgress();
            }

            boolean allTypes = (contactType == MemberScope.ALL);
            // SearchCallback receives addInactive as its direct flag and needMap as its fromStart
            // flag, together with the keyword and scope used to detect stale responses.
            contactManager
                    .fetchUsersByKey(keyword, new ContactFilter(allTypes),
                            nextSequence, allTypes, allTypes,
                            new SearchCallback(this, this.keyword, this.contactType, addInactive, keyword, needMap));
        }
    }


    /**
     * load search result for next page
     */
    @Override
    public void loadSearchNextPage(String keyword, boolean filterExternalUser) {
        // Example: nextSequence 40, requestedSequence 0. The call requests page 40 and sets
        // requestedSequence to 40, and a repeat call before the response sees 40 == 40 and only
        // stops the refresh indicator.
        if (hasNextPage && requestedSequence != nextSequence) {
            Log.d(TAG, "loadSearchNextPage: start keyword = " + keyword);
            // Kept so that a failed request can roll the cursor back and allow the same page to be
            // requested again.
            final long previousSequence = requestedSequence;
            requestedSequence = nextSequence;
            this.keyword = keyword;
            boolean allTypes = (contactType == MemberScope.ALL);
            contactManager.fetchUsersByKey(keyword, new ContactFilter(allTypes), nextSequence, allTypes, allTypes, new BaseListItem(this.keyword, this.contactType) {
                @Override
                public void onUsersLoaded(@NonNull List<UserBase> searchedContacts,
                                     boolean hasNext, long nextStartSequence) {
                    Log.d(TAG, "loadSearchNextPage: users = "
                            + searchedContacts.size() + " hasNext = " + hasNext
                            + " nextStartSequence = " + nextStartSequence);

                    if (!searchMode) {
                        Log.d(TAG, "loadSearchNextPage : mIsSearchModel" + searchMode);
                        if (view != null) {
                            view.hideProgress();
                        }
                        return;
                    }
                    // The page is applied only if keyword and scope still equal the label and item
                    // this callback carries. New users are appended with false, and the cursor
                    // moves to nextStartSequence.
                    if (TextUtils.equals(ContactListController.this.keyword, label)
                            && ContactListController.this.contactType == item) {
                        if (!searchedContacts.isEmpty() && view != null) {
                            view.onMembersLoaded(searchedContacts, false);
                        }
                        nextSequence = nextStartSequence;
                        hasNextPage = hasNext;
                        if (view != null) {
                            view.setRefreshing(hasNextPage);
                        }
                    } else {
                        Log.d(TAG, "loadSearchNextPage : mKeyword + " + ContactListController.this.keyword
                                + " mCurrentType = " + ContactListController.this.contactType);
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (TextUtils.equals(ContactListController.this.keyword, label)
                            && ContactListController.this.contactType == item
                            && requestedSequence == nextSequence) {
                        // The rollback happens only when no newer search or page has moved the
                        // cursor in the meantime.
                        requestedSequence = previousSequence;
                    }
                    if (view != null) {
                        view.setRefreshing(false);
                    }
                }
            });
        } else {
            if (view != null) {
                view.setRefreshing(false);
            }
        }
    }

    /**
     * Pages the non-search list with the same duplicate-request guard as loadSearchNextPage.
     * Unlike it, a failed request does not roll requestedSequence back.
     */
    @Override
    public void loadNextPage(boolean filterExternalUser) {
        if (hasNextPage && requestedSequence != nextSequence) {
            Log.d(TAG, "loadNextPage: start");
            requestedSequence = nextSequence;
            boolean allTypes = (contactType == MemberScope.ALL);
            contactManager.fetchUsersPaged(new ContactFilter(allTypes), nextSequence,
                    allTypes, allTypes, new SearchManager.UserLoadCallback() {
                        @Override
                        public void onUsersLoaded(@NonNull List<UserBase> contacts,
                                             boolean hasNext, long nextStartSequence) {
                            Log.d(TAG, "loadNextPage: users = "
                                    + contacts.size() + " hasNext = " + hasNext
                                    + " nextStartSequence = " + nextStartSequence);

                            if (searchMode) {
                                Log.d(TAG, "loadNextPage : mIsSearchModel" + searchMode);
                                return;
                            }
                            List<UserBase> tmpContacts = new ArrayList<>();
                            if (!contacts.isEmpty()) {
                                // Pages are accumulated in cachedContacts, so onPresenceChanged
                                // can also reach users from later pages.
                                cachedContacts.addAll(contacts);
                                if (view != null) {
                                    Log.i(TAG, "loadNextPage notifyContactsAdded");
                                    view.onMembersLoaded(contacts, false);
                                }
                                tmpContacts.addAll(contacts);
                            }
                            nextSequence = nextStartSequence;
                            hasNextPage = hasNext;
                            if (view != null) {
                                view.setRefreshing(hasNextPage);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            if (view != null) {
                                view.hideProgress();
                            }
                        }
                    });
        } else {
            if (view != null) {
                view.setRefreshing(false);
            }
        }
    }

    // --Binder Listener.

    @Override
    public void onTeamsCreated(Collection<TeamGroup> collection) {
        Log.d(TAG, "onTeamsCreated teams = {}", collection);
    }

    @Override
    public void onTeamsDeleted(Collection<TeamGroup> collection) {
        Log.d(TAG, "onTeamsDeleted teams = {}", collection);
        for (TeamGroup team : collection) {
            // Teams reported here are marked selected.
            team.setSelected(true);
        }
    }

    @Override
    public void onTeamsUpdated(Collection<TeamGroup> collection) {
        Log.d(TAG, "onTeamsUpdated teams = {}", collection);
    }

    // --BoardListener

    @Override
    public void onBoardsAdded(List<ItemEntity> list) {

    }

    @Override
    public void onBoardsUpdated(List<ItemEntity> boards) {

    }

    @Override
    public void onBoardsRemoved(List<ItemEntity> list) {

    }

    //-- SnapshotListener implementation of UserRelation
    @Override
    public void onSnapshot(Collection<UserRelation> contacts) {
    }

    /**
     * Adds newly created active relations to contactMap and, under the same view conditions as the
     * collaborator listener, reports them to the view. This runs on the calling thread.
     */
    @Override
    public void onCreated2(Collection<UserRelation> userRelationships) {
        Log.d(TAG, "UserRelation onCreated: {}", userRelationships);
        List<UserRelation> relationList = new ArrayList<>();
        if (userRelationships != null) {
            for (UserRelation relationship : userRelationships) {
                if (relationship.isDeactivated()) {
                    continue; // don't show inactive contacts.
                }
                relationList.add(relationship);
                if (contactMap != null) {
                    contactMap.put(relationship.getId(), relationship);
                }
            }
        }
        if (view != null && contactType == MemberScope.EXTERNAL && !searchMode && !availableClients) {
            view.onMembersLoaded(relationList, true);
        }
    }

    @Override
    public void onUpdated2(Collection<UserRelation> userRelationships) {
        Log.d(TAG, "UserRelation onUpdated: {}", userRelationships);
        List<UserRelation> inactiveRelations = new ArrayList<>();
        List<UserRelation> relations = new ArrayList<>();
        if (userRelationships != null) {
            for (UserRelation relationship : userRelationships) {
                if (relationship.isDeactivated()) {
                    boolean isInactiveActive = includeInactive;
                    // contactMap is used without a null check, as in the collaborator handler. A
                    // relation that becomes deactivated leaves the list only when includeInactive
                    // is false and the relation was listed.
                    if (!isInactiveActive && contactMap.containsKey(relationship.getId())) {
                        inactiveRelations.add(relationship);
                        contactMap.remove(relationship.getId());
                    }
                    continue;
                }
                if (!contactMap.containsKey(relationship.getId())) {
                    // add into org contact list
                    relations.add(relationship);
                    contactMap.put(relationship.getId(), relationship);
                }
            }
        }
        if (view != null && contactType == MemberScope.EXTERNAL && !searchMode && !availableClients) {
            view.onMembersRemoved(inactiveRelations);
            view.onMembersLoaded(relations, true);
        }
    }

    @Override
    public void onDeleted2(Collection<UserRelation> userRelationships) {
        Log.d(TAG, "UserRelation onDeleted: {}", userRelationships);
        if (userRelationships != null) {
            for (UserRelation relationship : userRelationships) {
                if (contactMap != null) {
                    contactMap.remove(relationship.getId());
                }
            }
        }
        // Deletions reach the view in any scope or search mode, unless the list comes from
        // presence data.
        if (view != null && !availableClients) {
            List<UserRelation> relationList = new ArrayList<>(userRelationships);
            view.onMembersRemoved(relationList);
        }
    }

    /**
     * In search mode the raw presence list goes straight to the view. Otherwise each status is
     * written onto matching users in contactMap and cachedContacts, and the view is then signalled
     * with null rather than a list.
     */
    @Override
    public void onPresenceChanged(Collection<PresenceData> list) {
        Log.i(TAG, "PresenceData: " + list);
        if (searchMode) {
            if (view != null) {
                view.onPresenceChanged(list);
            }
            return;
        }
        List<UserBase> contacts = new ArrayList<>();
        if (contactMap != null) {
            contacts.addAll(contactMap.values());
        }
        if (cachedContacts != null) {
            contacts.addAll(cachedContacts);
        }
        // Each matched user is removed from the working list, so only the first entry for a userId
        // is applied. A user held as two objects, one in each source, gets both objects updated by
        // that first entry.
        for (PresenceData data : list) {
            for (Iterator<UserBase> it = contacts.iterator(); it.hasNext(); ) {
                UserBase contact = it.next();
                if (data.userId.equals(contact.getUserId())) {
                    contact.setPresenceStatus(data.status);
                    it.remove();
                }
            }
        }
        if (view != null) {
            view.onMembersChanged(null);
        }
    }

    /**
     * Requests presence for the given users in batches of 500. After each successful batch the
     * view receives the whole list; failures are only logged.
     */
    @Override
    public <T extends UserBase> void queryPresence(List<T> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // Example: 1200 users are sent as [0,500), [500,1000) and [1000,1200), which makes three
        // requests and, if all succeed, three view updates.
        int segment = 500; // query presence in batches
        int size = list.size();
        for (int i = 0; i < size; i += segment) {
            int end = Math.min(size, i + segment);
            // subList returns a view of list rather than a copy, so list must not be structurally
            // changed while batches are being built.
            final List<T> usersNeedQueryPresence = list.subList(i, end);
            final int start = i;
            Log.d(TAG, "query presence pagination, {} - {}...", start, end);
            presenceService.queryPresenceForUsers(usersNeedQueryPresence, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.d(TAG, "query presence pagination, {} - {} success", start, end);
                    if (view != null) {
                        view.onMembersChanged(list);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.d(TAG, "query presence pagination, {} - {} failed, errorCode={}, message={}",
                            start, end, errorCode, message);
                }
            });
        }
    }

    /**
     * Must run before the load, search and view methods, because they return early or skip work
     * while contactManager, presenceService or contactLookupService are null. The EventBus
     * registration here is what lets onSubscribeEvent receive events.
     */
    @Override
    public void setData(Void p1) {
        EventBus.getDefault().register(this);
        userRelationService = new ContactManager();
        userRelationService.initialize(LoggerProvider.getInstance(), this);
        contactLookupService = new TeamManager();
        contactManager = SessionManager.getInstance().getPageManager();
        presenceService = SessionManager.getInstance().getPresenceManager();
    }

    /**
     * Releases the two services created in setData, unregisters both snapshot listeners and leaves
     * EventBus. contactMap is cleared but not set to null, and the presence listener is removed in
     * detachView instead.
     */
    @Override
    public void cleanup() {

        if (contactMap != null) {
            contactMap.clear();
        }

        if (userRelationService != null) {
            userRelationService.cleanup();
            userRelationService = null;
        }
        if (contactLookupService != null) {
            contactLookupService.cleanup();
            contactLookupService = null;
        }

        if (contactManager != null) {
            contactManager.unregisterContactListener(this);
            contactManager.unregisterMemberListener(collaboratorListener);
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Loads the non-search list for a scope by starting two requests at once: a cached read
     * through fetchUsers and the first server page through fetchUsersPaged. Each response is shown
     * as it arrives.
     */
    @Override
    public void fetchContacts(MemberScope contactType, boolean addInternal, boolean addInactive) {
        Log.d(TAG, "fetchContacts ContactType = {}", contactType);
        if (contactManager == null) {
            view.setListItems(null);
            return;
        }
        this.contactType = contactType;
        nextSequence = 0;
        boolean allTypes = (contactType == MemberScope.ALL);
        if (view != null) {
            view.showProgress();
        }

        Log.d(TAG, "fetchAllContacts: start");
        // Shared by both callbacks, so the first-page response can recognise that it would show
        // the same users as the cached response.
        final List<UserBase> cacheUsers = new ArrayList<>();
        contactManager.fetchUsers(new ContactFilter(allTypes),
                new SearchManager.UserLoadCallback() {
                    @Override
                    public void onUsersLoaded(@NonNull List<UserBase> contactsCache,
                                         boolean hasNext, long nextStartSequence) {
                        Log.d(TAG, "retrieveCache: users = "
                                + contactsCache.size() + " hasNext = " + hasNext
                                + " nextStartSequence = " + nextStartSequence);

                        if (searchMode) {
                            Log.d(TAG, "retrieveCache : mIsSearchModel" + searchMode);
                            if (view != null) {
                                view.hideProgress();
                            }
                            return;
                        }
                        if (!contactsCache.isEmpty()) {
                            cacheUsers.addAll(contactsCache);
                            Log.d(TAG, "retrieveCache: users = " + contactsCache.size());
                            // The cached users become cachedContacts, so presence updates reach
                            // them before the first page arrives.
                            cachedContacts = contactsCache;
                        }

                        nextSequence = nextStartSequence;
                        hasNextPage = hasNext;
                        if (view != null) {
                            view.setRefreshing(hasNextPage);
                        }
                        displayItems(contactsCache, addInactive);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });


        // Always starts from sequence 0, because the first page replaces the cached list instead
        // of extending it.
        contactManager.fetchUsersPaged(new ContactFilter(allTypes), 0,
                allTypes, allTypes, new SearchManager.UserLoadCallback() {
                    @Override
                    public void onUsersLoaded(@NonNull List<UserBase> contacts,
                                         boolean hasNext, long nextStartSequence) {
                        Log.d(TAG, "loadFirstPage: users = "
                                + contacts.size() + " hasNext = " + hasNext
                                + " nextStartSequence = " + nextStartSequence);

                        if (view != null) {
                            view.hideProgress();
                        }
                        if (searchMode) {
                            Log.d(TAG, "loadFirstPage : mIsSearchModel" + searchMode);
                            return;
                        }
                        // The first page is skipped only when the cached response arrived earlier
                        // with an equal non-empty list. If the page arrives first, cacheUsers is
                        // still empty and both lists are shown in turn.
                        if (cacheUsers != null && !cacheUsers.isEmpty()
                                && cacheUsers.size() == contacts.size()
                                && contacts.equals(cacheUsers)) {
                            Log.d(TAG, "loadFirstPage : cacheUsers is same with user, return");
                            return;
                        }
                        if (!contacts.isEmpty()) {
                            cachedContacts = contacts;
                        }

                        nextSequence = nextStartSequence;

                        hasNextPage = hasNext;
                        if (view != null) {
                            view.setRefreshing(hasNextPage);
                        }
                        displayItems(contacts, addInactive);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
    }

    /**
     * Handles only events of type 205. The key is read from the extras, and the looked-up member
     * is reported through view.onMemberAdded; failures are only logged. Nothing happens while
     * contactLookupService is null, that is, before setData or after cleanup.
     */
    @Subscribe
    public void onSubscribeEvent(ItemPayload event) {
        // 205: look up a team member by id or email
        if (event.getType() == 205) {
            Bundle data = event.getExtras();
            if (data != null) {
                String idOrEmail = data
                        .getString("extra_arg_contacts_key");
                if (contactLookupService != null) {
                    Callback<GroupMember> callback = new Callback<GroupMember>() {
                        @Override
                        public void onCompleted(
                                GroupMember groupMember) {
                            if (view != null) {
                                view.onMemberAdded(
                                        groupMember);
                            }
                        }

                        @Override
                        public void onError(
                                int errorCode,
                                String message) {
                            Log.d(TAG, "errorCode=" + errorCode + ",message=" + message);
                        }
                    };
                    // The extra_arg_is_email flag picks between loadBinderById and
                    // loadMiviBex.
                    boolean isEmail = data.getBoolean("extra_arg_is_email");
                    if (isEmail) {
                        contactLookupService.loadBinderById(idOrEmail, callback);
                    } else {
                        contactLookupService.loadMiviBex(idOrEmail, callback);
                    }
                }
            }
        }
    }

    /**
     * Presence updates are received only while a view is attached. If presenceService is still
     * null because setData has not run, no presence listener is added.
     */
    @Override
    public void attachView(TeamMembersView v) {
        view = v;
        if (presenceService != null) {
            presenceService.addPresenceUpdateListener(this);
        }
    }

    /**
     * Removes the presence listener added in attachView. Later callbacks see a null view and skip
     * their view updates.
     */
    @Override
    public void detachView() {
        view = null;
        if (presenceService != null) {
            presenceService.removePresenceUpdateListener(this);
        }
    }

    /**
     * A null or empty list lifts the restriction on internal users in ALL scope.
     */
    @Override
    public void setAllowedIds(List<String> ids) {
        allowedIds = ids;
    }

    @Override
    public void setIncludeMyself(boolean include) {
        includeMyself = include;
    }

    /**
     * Despite its name, this sets includeInactive, which decides whether deactivated users stay in
     * the lists.
     */
    @Override
    public void setLoadMore(boolean loadMore) {
        includeInactive = loadMore;
    }
}
