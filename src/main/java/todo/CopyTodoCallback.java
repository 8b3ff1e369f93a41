/*
 * Handles the outcome of copying a task into a target binder, which the presenter's event handler
 * starts. On success it reads the presenter's isMove flag at that moment. A move continues with
 * refreshBinders and CopyTodoCompletionCallback. A copy posts a copied-activity log, ends progress
 * and tells the view. On error it ends progress and shows the message.
 */
package todo;

import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import app.callback.Callback;

import app.util.PostActivityUtil;

class CopyTodoCallback implements Callback<TaskEntity> {
    final UserBinder binder;
    final TodoDetailPresenter presenter;

    CopyTodoCallback(TodoDetailPresenter presenter, UserBinder binder) {
        this.presenter = presenter;
        this.binder = binder;
    }

    @Override
    public void onCompleted(TaskEntity response) {
        Log.i(TodoDetailPresenter.TAG, "copyTodo: success");

        if (presenter.isMove) {
            presenter.todoInteractor.refreshBinders(new CopyTodoCompletionCallback(this));
        } else {
            // The source board comes from the presenter's binder and the target from the binder
            // this callback was built with.
            PostActivityUtil.postTodoCopiedLog(presenter.binder.getUserBoard(), binder, presenter.baseObject);
            presenter.hideProgress();
            if (presenter.view != null) {
                presenter.view.onTodoCopied();
            }
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e(TodoDetailPresenter.TAG, "copyTodo: errorCode = {}, message = {}", errorCode, errorMsg);
        presenter.hideProgress();
        presenter.showError(errorMsg);
    }
}
