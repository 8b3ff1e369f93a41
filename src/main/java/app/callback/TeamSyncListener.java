package app.callback;

import app.binder.model.TaskEntity;

import java.util.List;

/**
 * Team fetch reported through a callback, plus a stop call.
 */
public interface TeamSyncListener {
    void fetchTeams(Callback<List<TaskEntity>> callback);

    void stopSync();
}
