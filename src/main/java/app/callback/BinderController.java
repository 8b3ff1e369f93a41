/*
 * Describes the current binder and the signed-in user through getters for identity, type, owner
 * and state flags, mutating calls that report through a Callback, and add/remove methods for
 * event, detail and tag listeners. Its two default methods both read from getBinderInfo, so an
 * implementation supplies that one CurrentUser and gets getCurrentUser and canViewDelegateFeeds
 * with it. MxTag objects pass through the tag methods, and the two enums report upgrade and load
 * state.
 */
package app.callback;

import androidx.annotation.NonNull;

import app.binder.model.Group2;
import app.binder.model.GroupMember;
import app.binder.model.UserRole;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

import org.json.JSONObject;

/**
 * Controller for binder interactions.
 */
public interface BinderController {
    void setEntity(Binder2 entity);

    @NonNull
    com.belrazo.binder.model.entity.CurrentUser getBinderInfo();

    /**
     * The signed-in user; the same object as getBinderInfo.
     */
    default com.belrazo.binder.model.entity.CurrentUser getCurrentUser() {
        return getBinderInfo();
    }

    /** The owner may see the pending count of delegate feeds. */
    default boolean canViewDelegateFeeds() {
        // getBinderInfo is @NonNull, so this chains without a null check; overriding getBinderInfo
        // changes what both default methods return.
        return getBinderInfo().canViewDelegateFeeds();
    }

    UserBinder getUserBinder();

    UserRole getMiviBex();

    void setAccessLevel(EntityBase.PropertyListener listener);

    void downloadSignature(EntityBase.PropertyListener listener);

    boolean isPublic();

    boolean isOwner();

    String getOwnerName();

    String getCreatorId();

    int getBinderType();

    String getBinderName();

    String getVersion();

    String getTitle();

    String getOrgId();

    void setPassword(String a, String privacy, Callback<Void> callback);

    void setPublic(boolean isPublic, Callback<Void> callback);

    void updateProfile(String newTitle, String publicName, String privateName, String code, String a, Callback<Void> callback);

    void addMember(@NonNull String userId, String a, Callback<Void> callback);

    void removeMemberById(String id, Callback<Void> callback);

    void renameBinder(String newName, String name, Callback<Void> callback);

    void setDescription(String memberId, Callback<Void> callback);

    void changeRole(@NonNull String id, @NonNull String to, Callback<Void> callback);

    void setMemberRole(@NonNull String userId, int role, Callback<Void> callback);

    void createBinderFull(@NonNull String type, @NonNull String description, String tag, String sub, String c, String role, Callback<Void> callback);

    void setMuted(boolean isMuted);

    void setOrgId(String value);

    void setNote(String note, Callback<Void> callback);

    void setPageOrder(int mode, Callback<Void> callback);

    int getMemberCount();

    /**
     * Both logout variants return an int as well as reporting through the callback, so a caller
     * has two results to handle.
     */
    int localLogout(Callback<Void> callback);

    int logout(Callback<Void> callback);

    boolean isLocked();

    boolean isArchived();

    void updateSettings(String a, String b, String c, Callback<Void> callback);

    void refresh();

    UpgradeState getUpgradeState();

    LoadState getLoadState();

    JSONObject toJson();

    void reset();

    void release();

    void addEventListener(EventListener2 listener);

    void removeEventListener(EventListener2 listener);

    void addDetailListener(DetailListener listener);

    void removeDetailListener(DetailListener listener);

    void addTagListener(TagListener listener);

    void removeTagListener(TagListener listener);

    void fetchEntity(@NonNull String id, Callback<Binder2> callback);

    void fetchInfo(Callback<Void> callback);

    boolean isSynced();

    void fetchAll(Callback<Void> callback);

    void createInviteToken(Callback<String> callback);

    void fetchOrgId(Callback<String> callback);

    void fetchSessionKey(Callback<String> callback);

    void fetchNameFor(String userId, Callback<String> callback);

    void fetchSummary(String a, Callback<Group2> callback);

    void fetchTagItems(Callback<List<GroupMember>> callback);

    void fetchTagValue(@NonNull String name, Callback<String> callback);

    void createPage(String title, String name, String pageType, Callback<Void> callback);

    /**
     * updateTag takes the MxTag itself while addTag and deleteTag take plain strings; findTag
     * returns one MxTag for a key and getTags the whole list.
     */
    void updateTag(MxTag a, String b, Callback<Void> callback);

    void addTag(String name, String value, Callback<Void> callback);

    void deleteTag(String id, Callback<Void> callback);

    MxTag findTag(String key);

    List<MxTag> getTags();

    interface EventListener {
        void onDeleted3();
        void onLocked();
        void onUnlocked();
        void onRenamed();
        void onSynced();
        void onArchived();
        void onRestored();
        void onOwnerChanged();
        /**
         * The only event that carries data, a Binder2 parameter named order; the other eight
         * callbacks take no arguments.
         */
        void onEntityUpdated(Binder2 order);
    }

    /**
     * The signed-in user's session events (ProfileInteractorImpl's listeners); the same events as EventListener.
     */
    interface EventListener2 extends EventListener {
    }

    interface DetailListener {
        void onDetailLoaded(UserRole detail);
    }

    interface TagListener {
        void onTagAdded(MxTag tag);
        void onTagUpdated(MxTag tag);
        void onTagRemoved(MxTag tag);
    }

    /**
     * A concrete class, not abstract, giving all nine EventListener2 callbacks empty bodies, so it
     * can be created directly as a listener that ignores everything or subclassed to override a
     * few events.
     */
    class NoOpEventListener implements EventListener2 {
        @Override
        public void onDeleted3() { }

        @Override
        public void onLocked() { }

        @Override
        public void onUnlocked() { }

        @Override
        public void onRenamed() { }

        @Override
        public void onSynced() { }

        @Override
        public void onArchived() { }

        @Override
        public void onRestored() { }

        @Override
        public void onOwnerChanged() { }

        @Override
        public void onEntityUpdated(Binder2 entity) { }
    }

    /**
     * Returned by getUpgradeState; LoadState below is returned by getLoadState and has only a
     * loading and a complete value.
     */
    enum UpgradeState {
        NONE,
        UPGRADING,
        UPGRADE_COMPLETED
    }

    enum LoadState {
        LOADING,
        LOAD_COMPLETE
    }
}
