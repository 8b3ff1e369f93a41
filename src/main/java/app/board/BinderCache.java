package app.board;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.binder.model.BoardUser;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The signed-in user's binders as the session holds them: the timeline conversations
 * (member binders), the service-request boards (shared binders) and the routing-channel boards
 * (feed binders). Lookups by peer user work on the timeline conversations.
 */
public class BinderCache {
    private final BoardBinderCache memberStore;
    private final UserBinderListSync sharedStore;
    private final AcdBoardSync feedStore;
    private final Context context;

    BinderCache(BoardBinderCache memberStore, UserBinderListSync sharedStore, AcdBoardSync feedStore, Context context) {
        this.memberStore = memberStore;
        this.sharedStore = sharedStore;
        this.feedStore = feedStore;
        this.context = context;
    }

    // ---- binders held

    public List<UserBinder> getMemberBinders() {
        return new ArrayList<>(memberStore.snapshot());
    }

    public List<UserBinder> getUserBinders() {
        return getMemberBinders();
    }

    public List<UserBinder> getSharedBinders() {
        return new ArrayList<>(sharedStore.retrieve());
    }

    public List<UserBinder> getFeedBinders() {
        return new ArrayList<>(feedStore.retrieve());
    }

    public List<UserBinder> getAllBinders() {
        List<UserBinder> all = getMemberBinders();
        for (UserBinder b : getSharedBinders()) {
            if (!all.contains(b)) {
                all.add(b);
            }
        }
        return all;
    }

    /**
     * The timeline binder of the board, or null when it is not held.
     */
    @Nullable
    public UserBinder findBinder(String boardId) {
        if (TextUtils.isEmpty(boardId)) {
            return null;
        }
        for (UserBinder b : getAllBinders()) {
            if (boardId.equals(b.getBoardId())) {
                return b;
            }
        }
        return null;
    }

    @Nullable
    public UserBinder findUserBinder(String boardId) {
        return findBinder(boardId);
    }

    @Nullable
    public UserBinder findConversation(String boardId) {
        return findBinder(boardId);
    }

    /**
     * The direct conversation with the user, enabled or not, or null.
     */
    @Nullable
    public UserBinder findByUserId(String userId) {
        for (UserBinder b : getMemberBinders()) {
            if (isDirectChatWith(b, userId)) {
                return b;
            }
        }
        return null;
    }

    @Nullable
    public UserBinder getBinderByUserId(String userId) {
        return findByUserId(userId);
    }

    @Nullable
    public UserBinder findBinderWithUser(String userId) {
        return findByUserId(userId);
    }

    /**
     * The routing-channel board the user is a member of, or null.
     */
    @Nullable
    public UserBinder findChannelWithUser(String userId) {
        for (UserBinder b : getFeedBinders()) {
            if (hasMember(new Binder2(b.getBoardId()), userId)) {
                return b;
            }
        }
        return null;
    }

    /**
     * The first enabled direct conversation with the user, or null.
     */
    @Nullable
    public UserBinder findFirstValidBinder(String userId) {
        for (UserBinder b : getMemberBinders()) {
            if (isEnabledBinder(b) && isDirectChatWith(b, userId)) {
                return b;
            }
        }
        return null;
    }

    /**
     * Asks the engine for the conversations shared with each user; the map fills in when the
     * answer arrives.
     */
    @NonNull
    public Map<String, Collection<UserBinder>> queryBinders(@NonNull Collection<String> userIds) {
        return memberStore.findRelationConversations(userIds);
    }

    // ---- listeners

    public void addMemberListener(SnapshotListener<UserBinder> listener) {
        memberStore.addListener(listener);
    }

    public void removeMemberListener(SnapshotListener<UserBinder> listener) {
        memberStore.removeListener(listener);
    }

    public void addBinderListener(SnapshotListener<UserBinder> listener) {
        addMemberListener(listener);
    }

    public void removeStoreListener(SnapshotListener<UserBinder> listener) {
        removeMemberListener(listener);
    }

    public void addSnapshotListener(SnapshotListener<UserBinder> listener) {
        addMemberListener(listener);
    }

    public void removeSnapshotListener(SnapshotListener<UserBinder> listener) {
        removeMemberListener(listener);
    }

    public void addListener(SnapshotListener<UserBinder> listener) {
        addMemberListener(listener);
    }

    public void removeListener(SnapshotListener<UserBinder> listener) {
        removeMemberListener(listener);
    }

    public void addSharedListener(ChangeListener<UserBinder> listener) {
        sharedStore.addListener(listener);
    }

    public void removeSharedListener(ChangeListener<UserBinder> listener) {
        sharedStore.removeListener(listener);
    }

    /**
     * Drops what is held; the stores load again on the next subscription.
     */
    public void release() {
        memberStore.clear();
        sharedStore.reset();
        feedStore.reset();
    }

    public void clear() {
        release();
    }

    // ---- rules on binders and their members

    private static boolean isDirectChatWith(UserBinder binder, String userId) {
        if (TextUtils.isEmpty(userId) || !isDirectChatBinder(binder)) {
            return false;
        }
        BoardUser peer = findPrimaryMember(new Binder2(binder.getBoardId()));
        return peer != null && userId.equals(peer.getUserId());
    }

    private static boolean hasMember(Binder2 binder, String userId) {
        for (BoardUser m : binder.getMembers()) {
            if (userId != null && userId.equals(m.getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A binder counts when it is neither deleted nor inactive.
     */
    public static boolean isEnabledBinder(@NonNull UserBinder binder) {
        return !binder.isDeleted() && !binder.isInactive();
    }

    /**
     * A direct chat is a relation or a conversation of two members.
     */
    public static boolean isDirectChat(@NonNull Binder2 binder) {
        return binder.isRelation() || (binder.isConversation() && binder.getMembers().size() == 2);
    }

    public static boolean isDirectChatBinder(@NonNull UserBinder binder) {
        return binder.isRelation() || (binder.isConversation() && binder.getMemberCount() == 2);
    }

    /**
     * The member other than the signed-in user: the peer of a direct chat.
     */
    @Nullable
    public static BoardUser findPrimaryMember(@NonNull Binder2 binder) {
        for (BoardUser m : binder.getMembers()) {
            if (!m.isMyself()) {
                return m;
            }
        }
        return null;
    }

    @Nullable
    public static BoardUser getRelationPeer(@NonNull Binder2 binder) {
        return findPrimaryMember(binder);
    }

    @Nullable
    public static BoardUser findOwnerMember(@NonNull Binder2 binder) {
        return binder.getOwner();
    }

    @Nullable
    public static BoardUser getOwnerMember(@NonNull UserBinder binder) {
        return new Binder2(binder.getBoardId()).getOwner();
    }

    /**
     * Video chat is open to admins, and in a direct chat to its members.
     */
    public static boolean hasMemberAccess(@NonNull Binder2 binder, boolean admin) {
        return admin || isDirectChat(binder);
    }

    public static boolean hasBinderAccess(@NonNull UserBinder binder, boolean admin) {
        return admin || isDirectChatBinder(binder);
    }
}
