/*
 * Declares the binder operations a caller can request. Each one reports its outcome through a
 * Callback parameter whose type argument is the result, or Void when only success or failure
 * matters, and a few direct getters such as getOwner, getBinderId, isConnected and
 * getCachedBinders sit alongside them. Change notifications travel the other way, through the
 * nested listener interfaces that callers hand in via addTransactionListener, registerListener,
 * addEventListener, addSyncListener and setEntityListener. The two abstract listener bases give a
 * caller empty bodies to override selectively. BinderRecord is the plain value passed to
 * onRecordChanged and delivered by fetchRecords.
 */
package app.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.binder.client.ApprovalStatus;
import app.binder.client.SyncState;
import app.binder.model.Bot;
import app.binder.model.BoardUser;
import app.binder.model.FeedItem;
import app.binder.model.KeyValue;
import app.binder.model.RosterParticipant;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.List;
import java.util.Map;

/**
 * Facade interface for binder operations.
 */
public interface BinderApi2 {
    UserBinder getOwner();

    String getBinderId();

    void renameBinder2(@NonNull String targetId, @NonNull String type, @Nullable Callback<Void> callback);

    void shareItem(ResourceEntity sketch, UserBinder binder, BinderFolder folder,
                     @NonNull String should, Callback<Void> callback);

    void archiveItem(@NonNull BinderFile entity, Callback<Void> callback);

    void deleteRecord(@NonNull BinderFile entity, Callback<Void> callback);

    void deleteItem(@NonNull BinderFile entity, Callback<Void> callback);

    void createBinder(int type, @Nullable String description, @Nullable String pin, Callback<Void> callback);

    void fetchBinders(Callback<List<BoardUser>> callback);

    void fetchMyBinders(Callback<List<BoardUser>> callback);

    void fetchPendingBinders(Callback<List<BoardUser>> callback);

    void fetchRoot(Callback<List<BoardUser>> callback);

    /**
     * Takes the whole UserBinder, whereas fetchBinderInfo below takes a bare binder id; both
     * deliver a SyncState rather than the binder itself.
     */
    void fetchBinderSummary(@NonNull UserBinder entity, Callback<SyncState> callback);

    void fetchBinderInfo(@NonNull String binderId, Callback<SyncState> callback);

    void updateEntity(@NonNull BoardUser entity, Callback<Void> callback);

    /**
     * Registers a TransactionListener, whose three callbacks each receive a whole List of
     * BinderTransaction rather than one item at a time.
     */
    void addTransactionListener(TransactionListener listener);

    /**
     * Listener for binder events.
     */
    interface BinderEventListener {
        void onSyncStarted();

        void onSyncCompleted();

        void onEntitiesAddedEvent(List<BoardUser> list);

        void onEntitiesUpdatedEvent(List<BoardUser> list);

        void onEntitiesRemovedEvent(List<BoardUser> list);

        void onRequestError(int i, String string);

        void onBinderLoadSuccess(boolean upToDate);

        /**
         * Receives the BinderRecord holder declared below, which carries a record id, a selected
         * flag and the BoardUser it belongs to.
         */
        void onRecordChanged(BinderRecord record);

        /**
         * Unlike the list events above, this reports a single BoardUser together with a separate
         * long id.
         */
        void onEntityChanged(BoardUser entity, long id);

        void onProgress(int i);

        void onConnected();

        void onRefreshed();

        void onCleared();

        void onError2(int s, String e);

        void onFailure(int s, String e);

        void onDisconnected();
    }

    /**
     * Adapter for binder event listener.
     */
    abstract class BinderEventListenerAdapter implements BinderEventListener {
        /**
         * Every callback except onBinderLoadSuccess gets an empty body here, so a subclass must still
         * implement onBinderLoadSuccess.
         */
        @Override
        public void onSyncStarted() {
        }

        @Override
        public void onSyncCompleted() {
        }

        @Override
        public void onEntitiesAddedEvent(List<BoardUser> entities) {
        }

        @Override
        public void onEntitiesUpdatedEvent(List<BoardUser> entities) {
        }

        @Override
        public void onEntitiesRemovedEvent(List<BoardUser> entities) {
        }

        @Override
        public void onRequestError(int code, String error) {
        }

        @Override
        public void onRecordChanged(BinderRecord record) {
        }

        @Override
        public void onEntityChanged(BoardUser entity, long id) {
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onRefreshed() {
        }

        @Override
        public void onCleared() {
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onError2(int s, String e) {
        }

        @Override
        public void onFailure(int s, String e) {
        }
    }

    /**
     * No-op base of BinderEventListener; onRequestError and onBinderLoadSuccess are left to subclasses.
     */
    abstract class NoOpBinderEventListener implements BinderEventListener {
        /**
         * Unlike BinderEventListenerAdapter, this base gives all sixteen BinderEventListener
         * callbacks an empty body, onRequestError and onBinderLoadSuccess included, so a subclass
         * compiles without overriding any method.
         */
        @Override
        public void onSyncStarted() {
        }

        @Override
        public void onRequestError(int errorCode, String message) {
        }

        /**
         * The parameter is named online here but upToDate in the interface; only its type and
         * position matter to the override.
         */
        @Override
        public void onBinderLoadSuccess(boolean online) {
        }

        @Override
        public void onSyncCompleted() {
        }

        @Override
        public void onEntitiesAddedEvent(List<BoardUser> entities) {
        }

        @Override
        public void onEntitiesUpdatedEvent(List<BoardUser> entities) {
        }

        @Override
        public void onEntitiesRemovedEvent(List<BoardUser> entities) {
        }

        @Override
        public void onRecordChanged(BinderRecord record) {
        }

        @Override
        public void onEntityChanged(BoardUser entity, long id) {
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onRefreshed() {
        }

        @Override
        public void onCleared() {
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onError2(int s, String e) {
        }

        @Override
        public void onFailure(int s, String e) {
        }
    }

    /**
     * Listener for transaction events.
     */
    interface TransactionListener {
        void onTransactionsUpdated(List<BinderTransaction> transactions);

        void onTransactionsRemoved(List<BinderTransaction> transactions);

        void onTransactionsAdded(List<BinderTransaction> transactions);
    }

    /**
     * Listener for page events.
     */
    interface PageListener {
        void onPagesAdded(List<RosterParticipant> pages);

        void onPagesUpdated(List<RosterParticipant> pages);

        void onPagesRemoved(List<RosterParticipant> pages);
    }

    /**
     * Listener for entity events.
     */
    interface EntityListener {
        void onEntitiesRemoved(List<BoardUser> entities);

        void onEntitiesAdded(List<BoardUser> entities);

        void onEntitiesUpdated(List<BoardUser> entities);
    }

    /**
     * Listener for folder events.
     */
    interface FolderListener {
        void onFoldersAdded2(List<KeyValue> folders);

        void onFoldersUpdated2(List<KeyValue> folders);

        void onFoldersRemoved2(List<KeyValue> folders);
    }

    /**
     * Binder record entry.
     */
    class BinderRecord {
        /**
         * Public mutable fields with no constructor: a fresh record starts with id 0, selected
         * false and a null entity until whoever fills it assigns them.
         */
        public long id;
        public boolean selected;
        public BoardUser entity;
    }

    /**
     * The three invite variants share InviteesVO, int type, message and silent; inviteGuests adds
     * one more boolean, inviteMembers2 adds two and inviteUsers none.
     */
    void inviteGuests(InviteesVO data, int type, String message, boolean silent, boolean b, Callback<Void> callback);

    void inviteMembers2(InviteesVO data, int type, String message, boolean silent, boolean b, boolean b2, Callback<Void> callback);

    void inviteUsers(InviteesVO data, int type, String message, boolean silent, Callback<Void> callback);

    void updateBinderName(String name, String title, Callback<Void> callback);

    void updateTitle(String binderId, String title, Callback<Void> callback);

    void moveEntities(List<String> entity, List<String> parent, Callback<Void> callback);

    void moveItem(@NonNull BinderFile entity, String target, Callback<Void> callback);

    void setEntityPosition(@NonNull BoardUser entity, int position, Callback<Void> callback);

    void fetchUnread(Callback<Void> callback);

    void fetchPending(Callback<Void> callback);

    /**
     * Delivers a single EntityBase for a binder id and a long bridge value, unlike fetchEntities,
     * which delivers BoardUser lists.
     */
    void fetchEntity(String binderId, long bridge, Callback<EntityBase> callback);

    void fetchUserBinder(@NonNull String binderId, Callback<UserBinder> callback);

    void fetchEntities(boolean all, Callback<List<BoardUser>> callback);

    void fetchRecords(@NonNull BinderFeed entity, Callback<List<BinderRecord>> callback);

    void fetchAllPages(Callback<List<RosterParticipant>> callback);

    void fetchPages(String binderId, Callback<List<RosterParticipant>> callback);

    void fetchSignatureFile(@NonNull BinderFile entity, boolean all, @Nullable String id, Callback<SignatureFile> callback);

    void fetchTransactions(Callback<List<BinderTransaction>> callback);

    void fetchFolders(Callback<List<KeyValue>> callback);

    void fetchPermissions(@Nullable UserBinder userBinder, @NonNull List<String> binderId, boolean folder, @NonNull Callback<Map<String, Integer>> callback);

    void fetchMembers(Callback<List<Bot>> callback);

    void fetchSettings(Callback<Map<String, Object>> callback);

    void fetchTagInfo(@NonNull EntityBase name, Callback<FeedItem> callback);

    void updateSettings(FeedItem item, Callback<Void> callback);

    void updateRecord(ResourceEntity absId, EventListener2 position);

    void addPageAt(String binderId, String title, long bridge, Callback<Void> callback);

    void updateProperties(Map<String, String> levels, Callback<Void> callback);

    void deleteTag(String binderId, Callback<Void> callback);

    void setFeedUnread(BinderFeed id, Callback<Void> callback);

    void removeMember2(String binderId, Callback<Void> callback);

    void updateMembers(@NonNull ResourceEntity entity, List<String> binderId, String status, Callback<Void> callback);

    void applyPermissions(@NonNull List<String> entity, boolean folder, boolean page, boolean file, @Nullable Callback<Void> callback);

    void updateMemberRole(String binderId, String status, String status2, Callback<Void> callback);

    void setWaitingRoomUserStatus(List<RosterParticipant> participants, @NonNull ApprovalStatus callback, Callback<Void> binderId);

    /**
     * The Callback<Void> is again named binderId; the String parameter is named masterKey.
     */
    void leaveBinder(String masterKey, Callback<Void> binderId);

    /**
     * Four List<String> arguments come first and three booleans last, all sharing types, so a
     * swapped argument compiles without error; the int is named id and the String emails.
     */
    void createBinderWithOptions(List<String> useDpki, List<String> useMfa, List<String> careUsers, List<String> binderId, List<Map<String, Object>> title, int id, String emails, boolean individuallyRequired, boolean groupRequired, boolean secured, Callback<Void> callback);

    void addEntity(BoardUser entity, Callback<Void> position);

    /**
     * One call registers both a BinderEventListener and a FolderListener, the latter through the
     * parameter named callback.
     */
    void registerListener(BinderEventListener listener, FolderListener callback);

    void addEventListener(BinderEventListener entity);

    void addSyncListener(PageListener callback);

    void setEntityListener(EntityListener listener);

    void updateMetadata(Map<String, String> folder, Callback<Void> callback);

    void setOfflineMode(boolean bridge);

    boolean isConnected();

    void refresh(Callback<Void> callback);

    ResourceEntity getRecordById(long recordId);

    Binder2 getCurrentBinder();

    @NonNull
    List<ResourceEntity> getRecords();

    void cleanup();

    void fetchBindersByFilter(boolean all, Callback<List<BoardUser>> callback);

    @NonNull
    List<BoardUser> getCachedBinders();
}
