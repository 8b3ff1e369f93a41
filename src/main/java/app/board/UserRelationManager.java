/*
 * Finds the UserRelation that belongs to a binder and tells subscribers when a relation is updated
 * or deleted. Relations come from RelationCache, whose events reach relationEventListener;
 * subscribers are kept per UserRelation in relationSubscribers and found by that relation's
 * equality. Whether a binder has a relation depends on the binder's flag and on the current user's
 * profile from ProfileInteractorImpl, which also picks whose user id is looked up. The constructor
 * registers with the cache; reset unregisters and drops all subscribers.
 */
package app.board;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import app.binder.model.BoardUser;
import app.binder.model.UserRelation;
import app.board.helpers.CollectionUtils;
import app.callback.ProfileInteractorImpl;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import java.util.Collection;

/**
 * 此类提供用户场景信息的查询和订阅能力
 */
public final class UserRelationManager {

    private static final String TAG = "s";
    /**
     * A listener set is created on the first subscribe for a relation and is dropped when its last
     * listener unsubscribes or when the relation is deleted.
     */
    private final ArrayMap<UserRelation, ArraySet<RelationListener>> relationSubscribers = new ArrayMap<>();

    private final SnapshotListener<UserRelation> relationEventListener = new SnapshotListener<UserRelation>() {
        // Snapshots and creations are not sent to subscribers; creations are only logged.
        @Override
        public void onSnapshot(Collection<UserRelation> userRelations) {
        }

        @Override
        public void onCreated2(Collection<UserRelation> userRelations) {
            Log.d(TAG, "onRelationsCreated, " + CollectionUtils.describe(userRelations));
        }

        @Override
        public void onDeleted2(Collection<UserRelation> userRelations) {
            Log.d(TAG, "onRelationsDeleted, " + CollectionUtils.describe(userRelations));
            for (UserRelation relation : userRelations) {
                ArraySet<RelationListener> subscribers = relationSubscribers.get(relation);
                if (subscribers == null) {
                    continue;
                }
                // Each subscriber hears about the deletion once, then the whole entry is removed,
                // so listeners must subscribe again if an equal relation comes back.
                for (RelationListener l : subscribers) {
                    l.onRelationDeleted(relation);
                }
                relationSubscribers.remove(relation);
            }
        }

        @Override
        public void onUpdated2(Collection<UserRelation> userRelations) {
            Log.d(TAG, "onRelationsUpdated, " + CollectionUtils.describe(userRelations));
            for (UserRelation relation : userRelations) {
                ArraySet<RelationListener> subscribers = relationSubscribers.get(relation);
                // Relations with no subscribers are skipped; subscriptions stay in place after an
                // update.
                if (subscribers == null) {
                    continue;
                }
                for (RelationListener l : subscribers) {
                    l.onRelationUpdated(relation);
                }
            }
        }
    };

    private final RelationCache relationRepository;
    private final BinderCache session;

    UserRelationManager(BinderCache session, RelationCache relationRepository) {
        this.session = session;
        this.relationRepository = relationRepository;
        this.relationRepository.addListener(relationEventListener);
    }

    private static boolean isMemberOf(@NonNull com.belrazo.binder.model.entity.Binder2 binder, @NonNull com.belrazo.binder.model.entity.UserBase userBase) {
        Collection<BoardUser> members = binder.getMembers();
        // Matches on user id only and returns true at the first member with that id.
        for (BoardUser member : members) {
            if (!member.getUserId().equals(userBase.getUserId())) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the first admin-type current member, then falls back to the first admin-type removed
     * user, or null if neither list has one; with several admins the iteration order of getMembers
     * decides.
     */
    public static BoardUser findOwnerMember(@NonNull com.belrazo.binder.model.entity.Binder2 binder) {
        Collection<BoardUser> members = binder.getMembers();
        for (BoardUser member : members) {
            if (!member.isAdminType()) {
                continue;
            }
            return member;
        }
        members = binder.getRemovedUsers();
        for (BoardUser member : members) {
            if (!member.isAdminType()) {
                continue;
            }
            return member;
        }
        return null;
    }

    public static BoardUser findMemberForBinder(@NonNull UserBinder binder) {
        com.belrazo.binder.model.entity.Binder2 binder2 = binder.getMemberInfo();
        return findOwnerMember(binder2);
    }

    /**
     * 若结果为true, 则可以使用{@link #getUserRelation(com.belrazo.binder.model.entity.Binder2)}
     * 获取用户场景信息.
     */
    public static boolean isRelationEnabled(@NonNull com.belrazo.binder.model.entity.Binder2 binder) {
        if (!binder.isRelation()) {
            return false;
        }
        com.belrazo.binder.model.entity.UserBase meetInfo = ProfileInteractorImpl.getInstance().getBinderInfo();
        // The current user's profile sets the rule: admin-type users must be members of the
        // binder, and for anyone else the binder's owner must be themselves.
        if (meetInfo.isAdminType()) {
            return isMemberOf(binder, meetInfo);
        } else {

            BoardUser owner = binder.getOwner();
            return owner != null && owner.isMyself();
        }
    }

    public static boolean isUserBinder(@NonNull UserBinder binder) {
        // Both the relation flag and BinderCache.isEnabledBinder must hold.
        return binder.isRelation() && BinderCache.isEnabledBinder(binder);
    }

    void reset() {
        relationSubscribers.clear();
        this.relationRepository.removeListener(relationEventListener);
    }

    /**
     * 获取binder的场景信息.
     *
     * @param binder 若传入binder为非relation, 则返回null.
     *
     * @return {@link UserRelation} 用户场景信息
     * @see UserRelationManager#isRelationEnabled(com.belrazo.binder.model.entity.Binder2)
     */
    public UserRelation getUserRelation(@NonNull com.belrazo.binder.model.entity.Binder2 binder) {
        // Returns null for binders that fail isRelationEnabled, and also when no user to look up
        // can be found.
        if (!isRelationEnabled(binder)) {
            return null;
        }
        com.belrazo.binder.model.entity.UserBase userBase;
        // Basic-type users look up the first admin member, possibly a removed one; everyone else
        // uses the binder's owner. That user's id is then passed to the cache.
        if (ProfileInteractorImpl.getInstance().getBinderInfo().isBasicType()) {
            userBase = findOwnerMember(binder);
        } else {
            userBase = binder.getOwner();
        }
        if (userBase == null) {
            return null;
        }
        return getRelationForUser(userBase.getUserId());
    }

    /**
     * 获取用户板子的场景信息, 若不是有效的用户板子则返回null
     */
    public UserRelation getUserRelationForBinder(@NonNull UserBinder binder) {
        // Same choice as getUserRelation, starting from a UserBinder: basic-type users go through
        // its getMemberInfo binder, and others use getMeetInfo.
        if (!isUserBinder(binder)) {
            return null;
        }
        com.belrazo.binder.model.entity.UserBase userBase;
        if (ProfileInteractorImpl.getInstance().getBinderInfo().isBasicType()) {
            userBase = findMemberForBinder(binder);
        } else {
            userBase = binder.getMeetInfo();
        }
        if (userBase == null) {
            return null;
        }
        return getRelationForUser(userBase.getUserId());
    }

    /**
     * 实时订阅指定板子的场景信息.
     *
     * @param userRelation 指定被订阅的用户场景信息
     * @param listener     订阅监听器, {@link RelationListener}
     */
    public void subscribeRelation(UserRelation userRelation, RelationListener listener) {
        Log.d(TAG, "subscribeRelationUpdated(), userRelation: {}", userRelation == null ? "null" : userRelation.toString());
        // The relation object itself is the key, so later updates, deletions and unsubscribes must
        // use an equal relation. ArrayMap also accepts null as a key.
        ArraySet<RelationListener> subscribers = relationSubscribers.get(userRelation);
        if (subscribers == null) {
            subscribers = new ArraySet<>(4);
            relationSubscribers.put(userRelation, subscribers);
        }
        subscribers.add(listener);
    }

    /**
     * 取消实时订阅指定板子的场景信息.
     *
     * @param userRelation 指定被订阅的用户场景信息
     * @param listener     订阅监听器, {@link RelationListener}
     */
    public void unsubscribeRelation(UserRelation userRelation, RelationListener listener) {
        ArraySet<RelationListener> subscribers = relationSubscribers.get(userRelation);
        if (subscribers != null) {
            subscribers.remove(listener);
            // Removing the last listener drops the key, so the map never keeps an empty set.
            if (subscribers.isEmpty()) {
                relationSubscribers.remove(userRelation);
            }
        }
    }

    /**
     * @return {@link UserRelation}, 可能为null
     */
    @Deprecated
    @Nullable
    public UserRelation getRelationForUser(@NonNull String relationId) {
        // Delegates to the cache lookup by user id; null when the cache holds nothing for that id.
        return relationRepository.findByUserId(relationId);
    }

    /**
     * 订阅监听器
     *
     * @see #subscribeRelation(UserRelation,
     * RelationListener)
     * @see #unsubscribeRelation(UserRelation,
     * RelationListener)
     */
    public interface RelationListener {

        /**
         * 关系有更新
         */
        void onRelationUpdated(UserRelation ur);

        /**
         * 关系被删除了
         */
        void onRelationDeleted(UserRelation ur);
    }
}
