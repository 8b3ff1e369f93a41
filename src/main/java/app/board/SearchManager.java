/*
 * Bundles the session's contact and member stores behind one search API. The constructor builds
 * them in dependency order: userStore and directoryStore first, combinedStore over both, then
 * syncer and loader on top of userStore; release stops the users of userStore before clearing it.
 * Keyword searches filter a store snapshot in memory with matchesUser, while paged and keyword
 * loading with fromServer and syncWithServer flags, and lookups by user id, are passed to loader.
 * Listener methods register directly on the matching store.
 */
package app.board;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.binder.model.GroupMember;
import app.binder.model.ItemEntity;
import app.binder.model.TeamGroup;
import app.binder.model.UserRelation;
import app.board.helpers.CollectionUtils;
import app.callback.Callback;
import app.callback.TeamDirectory;
import app.callback.TeamProvider;

import com.belrazo.binder.model.entity.UserBase;

import meeting.sdk.BinderSdk;

import util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class SearchManager {
    /**
     * Built from userStore and directoryStore; searchMembers, findMember and the member listeners
     * use it.
     */
    private final ContactCache combinedStore;
    private final ContactCache2 directoryStore;
    private final RelationCache userStore;
    private final UserRelationManager syncer;
    private final OrgMemberCache loader;
    /**
     * Subscribed in the constructor and cleaned up in release.
     */
    private final TeamProvider dataLoader = new TeamDirectory();


    SearchManager(@NonNull BinderSdk client, BinderCache binderManager) {
        userStore = new RelationCache(client);
        directoryStore = new ContactCache2(client);
        combinedStore = new ContactCache(userStore, directoryStore);
        syncer = new UserRelationManager(binderManager, userStore);
        loader = new OrgMemberCache(client, userStore);
        // The subscription results are ignored
        dataLoader.subscribeTeams(new Callback<Collection<TeamGroup>>() {
            @Override
            public void onCompleted(Collection<TeamGroup> collection) {

            }

            @Override
            public void onError(int i, String s) {

            }
        });
    }

    /**
     * The parts that hold userStore go first: loader and syncer are stopped and combinedStore
     * closed before userStore is cleared, and the team subscription ends last.
     */
    void release() {
        loader.release();
        syncer.reset();
        combinedStore.close();
        userStore.clear();
        dataLoader.cleanup();
    }

    /**
     * Linear scan of the combined store in its own order; the result is sized for the case where
     * every entry matches, and an empty store gives an empty list.
     */
    public List<ItemEntity> searchMembers(@NonNull String keyword) {
        List<ItemEntity> members = combinedStore.getContacts();
        List<ItemEntity> result = new ArrayList<>(members.size());
        for (ItemEntity item : members) {
            if (matchesUser(keyword, item)) {
                result.add(item);
            }
        }
        return result;
    }


    /**
     * Same filter as searchMembers, but over a copy of the contacts in userStore.
     */
    public List<UserRelation> searchUsers(@NonNull String keyword) {
        List<UserRelation> usersList = getAllContacts();
        List<UserRelation> result = new ArrayList<>(usersList.size());
        for (UserRelation user : usersList) {
            if (matchesUser(keyword, user)) {
                result.add(user);
            }
        }
        return result;
    }

    @Nullable
    public ItemEntity findMember(@NonNull String userId) {
        return combinedStore.findContact(userId);
    }

    @Nullable
    public ItemEntity findDirectoryMember(@NonNull String userId) {
        return directoryStore.findByUserId(userId);
    }

    @Nullable
    public UserRelation findContact(@NonNull String userId) {
        return userStore.findByUserId(userId);
    }

    UserRelationManager getSyncer() {
        return syncer;
    }

    public void fetchUsersPaged(@Nullable UserFilter filter, long offset, boolean fromServer, boolean syncWithServer, @NonNull UserLoadCallback callback) {
        loader.fetchPage(filter, offset, fromServer, syncWithServer, callback);
    }

    public void fetchUsers(@Nullable UserFilter filter, @NonNull UserLoadCallback callback) {
        loader.getCachedMembers(filter, callback);
    }

    /**
     * Returns a new ArrayList on each call, so callers may change it without touching the store;
     * the entries themselves are shared.
     */
    public List<UserRelation> getAllContacts() {
        return new ArrayList<>(userStore.getUsers());
    }

    public List<ItemEntity> getAllMembers() {
        return new ArrayList<>(combinedStore.getContacts());
    }

    /**
     * Wraps the single id in a one-element list for loadUsers; completes with null when nothing
     * came back, otherwise with the first member, and passes errors through unchanged.
     */
    public void loadUser(@NonNull String requestId, @NonNull final Callback<GroupMember> callback) {
        loadUsers(Collections.singletonList(requestId), new Callback<List<GroupMember>>() {

            @Override
            public void onCompleted(List<GroupMember> data) {
                if (CollectionUtils.isEmpty(data)) {
                    callback.onCompleted(null);
                } else {
                    callback.onCompleted(data.get(0));
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onError(errorCode, errorMsg);
            }
        });
    }


    public void fetchUsersByKey(@NonNull String keyword, @Nullable UserFilter filter, long offset, boolean fromServer, boolean syncWithServer, @NonNull UserLoadCallback callback) {
        loader.searchMembers(keyword, filter, offset, fromServer, syncWithServer, callback);
    }

    public void loadUsers(@NonNull List<String> requestId, @NonNull final Callback<List<GroupMember>> callback) {
        loader.searchByUserIds(requestId, callback);
    }

    public void registerMemberListener(@NonNull SnapshotListener<ItemEntity> listener) {
        combinedStore.addListener(listener);
    }

    public void registerContactListener(@NonNull SnapshotListener<UserRelation> listener) {
        userStore.addListener(listener);
    }

    public void unregisterMemberListener(@NonNull SnapshotListener<ItemEntity> listener) {
        combinedStore.removeListener(listener);
    }

    public void unregisterContactListener(@NonNull SnapshotListener<UserRelation> listener) {
        userStore.removeListener(listener);
    }

    /**
     * Tests nine fields in a fixed order and stops at the first one StringUtils.matches accepts,
     * so name fields are tried before contact fields; no match gives false.
     */
    private static boolean matchesUser(@NonNull String keyword, @NonNull UserBase user) {
        if (StringUtils.matches(user.getFirstName(), keyword)) {
            return true;
        }
        if (StringUtils.matches(user.getLastName(), keyword)) {
            return true;
        }
        if (StringUtils.matches(user.getName(), keyword)) {
            return true;
        }
        if (StringUtils.matches(user.getDisplayId(), keyword)) {
            return true;
        }
        if (StringUtils.matches(user.getEmail(), keyword)) {
            return true;
        }
        if (StringUtils.matches(user.getTitle(), keyword)) {
            return true;
        }
        if (StringUtils.matches(user.getPhoneNumber(), keyword)) {
            return true;
        }
        if (StringUtils.matches(user.getExtensionPhoneNumber(), keyword)) {
            return true;
        }
        if (StringUtils.matches(user.getWorkPhoneNumber(), keyword)) {
            return true;
        }
        return false;
    }

    public interface UserFilter {
        boolean matches(@NonNull UserBase user);
    }

    /**
     * Receives one batch from loader: the users, whether more remain, and an offset.
     */
    public interface UserLoadCallback {
        void onUsersLoaded(@NonNull List<UserBase> users, boolean hasMore, long offset);

        void onError(int errorCode, String errorMsg);
    }
}
