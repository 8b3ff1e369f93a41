package app.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.UserBinder;

import app.binder.model.GroupMember;
import app.binder.model.SortableItem;
import app.binder.model.TeamGroup;

import java.util.Collection;
import java.util.List;

/**
 * Binder loading and creation, with change notifications delivered through a single listener.
 */
public interface BinderService2 {
    interface BinderListener {
        /**
         * Called when teams were deleted
         *
         * @param binders The deleted teams
         */
        void onTeamsDeleted(Collection<TeamGroup> binders);

        /**
         * Called when teams were created
         *
         * @param binders The created teams
         */
        void onTeamsCreated(Collection<TeamGroup> binders);

        /**
         * Called when teams were updated
         *
         * @param binders The updated teams
         */
        void onTeamsUpdated(Collection<TeamGroup> binders);
    }

    /**
     * Loads the binders for the given list of ids and returns them as GroupMember entries through
     * the callback.
     */
    void loadBindersByIds(List<String> id, Callback<List<GroupMember>> callback);

    /**
     * Load a list of entities with pagination support
     *
     * @param item     The item
     * @param filter   Optional filter text
     * @param limit    The maximum count of returned items.
     * @param offset   The offset in the search result.
     * @param callback The callback
     */
    void loadBindersPage(SortableItem item, String filter, int limit, int offset, Callback<List<GroupMember>> callback);

    /**
     * Load all binders
     *
     * @param callback The callback to get results with binders
     */
    void loadBinderEntities(final Callback<Collection<TeamGroup>> callback);


    /**
     * Load binder detail by id
     *
     * @param binderId The id of the binder
     * @param callback The callback
     */
    void loadMiviBex(String binderId, Callback<GroupMember> callback);


    /**
     * Create a binder by name and icon
     *
     * @param name     The name of the new binder.
     * @param iconOpt  Binder icon.
     * @param callback The callback
     */
    void createBinder(@Nullable String name, @NonNull String iconOpt, @NonNull Callback<GroupMember> callback);

    /**
     * Set the listener for binder changes
     */
    void addListener(BinderListener listener);

    /**
     * Load the {@link UserBinder} list of the given entity
     */
    void loadBinders(TeamGroup binder, Callback<List<UserBinder>> callback);

    /**
     * Loads GroupMember entries for the given TeamGroup through the callback.
     */
    void loadBindersByType(TeamGroup binder, Callback<List<GroupMember>> callback);

    /**
     * Should be called when this client is destroyed
     */
    void cleanup();

    /**
     * Loads a single binder by id. The id parameter is annotated as non-null.
     */
    void loadBinderById(@NonNull String id, Callback<GroupMember> callback);
}
