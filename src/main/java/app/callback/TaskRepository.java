package app.callback;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SearchResult;

import java.util.List;

public interface TaskRepository {
  void loadTasks(Callback<List<app.binder.model.TaskEntity>> callback);

  /**
   * offset and limit page through the results. The matches come back as one SearchResult.
   */
  void searchTasks(String query,
                   String objectId,
                   List<String> mCompleted,
                   int offset,
                   int limit,
                   Callback<SearchResult> callback);

  void searchTasksFiltered(String query,
                           String objectId,
                           List<String> searchedFilterList,
                           int offset,
                           int limit,
                           boolean isWeb,
                           Callback<SearchResult> listener);

  /**
   * Releases resources held by this repository.
   */
  void cleanup();

  /**
   * Receives whole lists of tasks for the binder passed to watchTasks.
   */
  interface TodoListener {
    void onTasksLoaded(List<app.binder.model.TaskEntity> visibleItems);

    void onTasksChanged(List<app.binder.model.TaskEntity> items);

    void onTasksRemoved(List<app.binder.model.TaskEntity> items);
  }

  /**
   * Only tasks of the given binder are reported to the listener.
   */
  void watchTasks(BinderObject userBinder, final TodoListener taskListener);

  void loadPendingTasks(final Callback<List<app.binder.model.TaskEntity>> callback);

}
