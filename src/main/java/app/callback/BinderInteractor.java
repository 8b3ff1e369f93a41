/*
 * Declares asynchronous operations on binders, their members and their items, plus a listener for
 * pushed changes. Every method except cleanup and registerListener takes a Callback and returns
 * nothing, so each outcome arrives through that callback rather than as a return value.
 * BinderListener is the receiving side for changes once registerListener attaches it to a binder.
 */
package app.callback;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.TodoEntity;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

public interface BinderInteractor {
    void cleanup();

    void updateSettings(UserBase settings, boolean sync, Callback<Void> callback);

    void updateBinder(TodoEntity binder, Callback<Void> callback);

    void deleteBinder(@NonNull BinderMessage binder, Callback<Void> callback);

    void deleteBinderById(long id, Callback<Void> callback);

    void setSyncEnabled(boolean enabled, Callback<Void> callback);

    void setNotificationsEnabled(boolean enabled, Callback<Void> callback);

    /**
     * Unlike the other calls this takes no Callback; its results come only through the listener's
     * methods.
     */
    void registerListener(TaskEntity binder, BinderListener listener);

    void createUserBinder(@NonNull UserBinder binder, Callback<TaskEntity> callback);

    /**
     * The created binder comes back through the callback as a BinderMessage, the same type that
     * deleteBinder and addMembers take.
     */
    void createBinder(String topic, List<String> users, String email, long validateToken, Callback<BinderMessage> callback);

    void addMembers(@NonNull BinderMessage binder, @NonNull String type, List<String> members, Callback<Void> callback);

    void retrieveBinders(Callback<List<TodoEntity>> callback);

    void retrieveTodos(Callback<List<BinderFeed>> callback);

    void leaveBinder(@NonNull String binderId, Callback<Void> callback);

    void setBinderPinned(long id, boolean pinned, Callback<Void> callback);

    void removeBinder(long id, Callback<Void> callback);

    void setBinderHidden(String id, boolean hidden, Callback<Void> callback);

    void refreshBinders(Callback<Void> callback);

    void deleteItems(List<EntityBase> items, Callback<Void> callback);

    void createItem(@NonNull Binder2 todoList, String name, boolean isPrivate, Callback<TaskEntity> callback);

    void setItemsCompleted(List<EntityBase> items, boolean completed, Callback<Void> callback);

    public interface BinderListener {
        void onRefreshRequired();

        void onAttachmentsAdded(List<TodoEntity> items);

        void onAttachmentsUpdated(List<TodoEntity> items);

        void onAttachmentsRemoved(List<TodoEntity> items);

        void onTodosUpdated(List<BinderFeed> items);

        void onTodosRemoved(List<BinderFeed> items);

        void onTodosAdded(List<BinderFeed> items);

        void onSyncStarted2();

        void onSyncCompleted2();
    }
}
