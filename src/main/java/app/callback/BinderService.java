/*
 * Declares the binder operations: upload, load, create, rename, update, lock, pin, delete and
 * leave, plus change notifications through BinderListener. Most methods return void and report
 * their result through a Callback. getBinderById returns its value directly.
 */
package app.callback;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.Collection;
import java.util.List;

/**
 * Provides methods for BoardList operations
 */
public interface BinderService {
    void  uploadEntry(final BinderMessage entry, final Callback<Void> callback);
    void getBinderLink(BinderFeed board, Callback<String> callback);
    void deleteBinder(@NonNull BinderFeed board, Callback<Void> callback);
    void loadBinders(Callback<Collection<BinderFeed>> callback);
    void loadAllBinders(Callback<Collection<BinderFeed>> callback);
    /**
     * cursor, offset and limit are boxed types, so callers can pass null. Unlike most callbacks
     * here, this callback is marked NonNull.
     */
    void loadBinderPage(Long cursor, Integer offset, Integer limit, @NonNull Callback<Collection<BinderFeed>> callback);
    void renameBinder(@NonNull BinderFeed binder, String name, Callback<Void> callback);
    void setDueTime(BinderFeed board, String groupId, long dueTime, String timezoneId, Callback<Void> callback);
    void createBinderWithMembers(
            String name, String description, List<String> members, String createAccessRequestId, Callback<BinderFeed> callback);
    /**
     * Takes the same arguments as createBinderWithMembers plus an EntityBase template.
     */
    void createBinder(String name, String description, List<String> members,
                      String createAccessRequestId, EntityBase template, Callback<BinderFeed> callback);
    void setBinderPinned(@NonNull BinderFeed binder, boolean agent, Callback<Void> callback);
    void addMember(BinderFeed binder, UserBinder member, BinderFolder folder, String role, Callback<Void> callback);
    void setBinderStatus(@NonNull BinderFeed binder, int active, Callback<Void> callback);

    /**
     * Only onSynced is abstract. The added, updated and removed hooks default to empty bodies, so
     * implementers override just the events they use.
     */
    interface BinderListener {
        default void onBindersAdded(List<BinderFeed> binders) {
        }

        default void onBindersUpdated(List<BinderFeed> binders) {
        }

        default void onBindersRemoved(List<BinderFeed> binders) {
        }

        void onSynced();
    }

    /**
     * onSynced is empty here and the three defaults are inherited, so registering this listener
     * ignores every event.
     */
    class NoOpBinderListener implements BinderListener {
        @Override
        public void onSynced() {
        }
    }

    /**
     * The listener is tied to a Binder2 bundle, not to a BinderFeed.
     */
    void registerListener(Binder2 bundle, BinderListener listener);

    void setBinderLocked(@NonNull BinderFeed binder, boolean locked, Callback<Void> callback);
    void leaveBinder(String boardId, String action, String session, Callback<Void> callback);
    void updateBinderMeta(BinderFeed board, String name, long orgId, String desc, EntityBase template, Callback<Void> callback);
    void updateBinder(@NonNull BinderFeed binder, String name, String desc, List<String> add, boolean root,
                      String upgrade, Callback<Void> callback);

    /**
     * Deprecated. Unlike createBinder, it reports a TaskEntity instead of a BinderFeed.
     */
    @Deprecated
    void createLegacyBinder(String name, String desc, List<String> group, Callback<TaskEntity> callback);
    BinderFeed getBinderById(String id);
    void removeItem(BinderMessage entry, Callback<Void> callback);
    void cleanup();
}
