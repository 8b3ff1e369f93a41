package app.callback;

import com.belrazo.binder.model.entity.BaseTaskEntity;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.TaskEntity;

import java.util.List;

public interface TaskRepository {
  void loadTasks(Callback<List<BaseTaskEntity>> callback);

  /**
   * Creates a to-do titled title in the binder passed to watchTasks; an editor type of -1 leaves
   * that setting out.
   */
  void searchTasks(String title,
                   String note,
                   List<String> userIds,
                   int editableEditorType,
                   int completableEditorType,
                   Callback<TaskEntity> callback);

  /**
   * Takes the same inputs as searchTasks plus a needCreate flag.
   */
  void searchTasksFiltered(String title,
                           String note,
                           List<String> userIds,
                           int editableEditorType,
                           int completableEditorType,
                           boolean needCreate,
                           Callback<TaskEntity> callback);

  /**
   * Releases resources held by this repository.
   */
  void cleanup();

  interface TodoListener {
    void onTasksAdded(List<BaseTaskEntity> visibleItems);

    void onTasksRemoved(List<BaseTaskEntity> items);

    void onTasksUpdated(List<BaseTaskEntity> items);
  }

  /**
   * According to the searchTasks documentation, the binder given here is the one that later to-dos
   * are created in, so this must be called before searchTasks.
   */
  void watchTasks(BinderObject userBinder, final TodoListener taskListener);

  void loadPendingTasks(final Callback<List<BaseTaskEntity>> callback);

}
