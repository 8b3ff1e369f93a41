/*
 * Screen callbacks driven by the detail presenter and the copy callbacks: showing the task, its
 * attachments and due date, reporting assignee, completion and flow-step changes, and reacting to
 * the copy-or-move mode and its outcome.
 */
package todo;

import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.TodoEntity;

import app.binder.files.FlowView;

import java.util.List;

public interface TodoView extends FlowView {
    void closeView();

    void refreshAttachments();

    void onFlowStepEdited();

    void onFlowStepAdded();

    void setTodo(TaskEntity todo);

    void showAttachments(List<TodoEntity> attachmentList);

    void onCompletedStateChanged(boolean completed);

    void onAssigneeChanged();

    void onTodoMoved();

    void onRegularObjectEdited();

    void onTodoCopied();

    void showDueDate(long date);

    void onCopyOrMoveChanged(boolean isMove);
}
