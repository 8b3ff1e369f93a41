/*
 * Declares a callback-based task fetch and a call to stop syncing.
 */
package app.callback;

import com.belrazo.binder.model.entity.TaskEntity;

import java.util.List;

public interface TeamSyncListener {
    void fetchTeams(Callback<List<TaskEntity>> callback);

    void stopSync();
}
