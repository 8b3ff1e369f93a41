/*
 * Finishes a move once the refresh started by CopyTodoCallback completes, reaching the presenter,
 * its view and the target binder through the stored callback. Success posts a forwarded-activity
 * log from the presenter's board to the target binder, ends progress, and closes the view before
 * reporting the move. Failure ends progress and shows the message.
 */
package todo;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import app.callback.Callback;

import app.util.PostActivityUtil;

class CopyTodoCompletionCallback implements Callback<Void> {
    final CopyTodoCallback callback;

    @Override
    public void onCompleted(Void response) {
        Log.i(TodoDetailPresenter.TAG, "onCompleted called with: response = {}", response);
        UserBinder sourceBinder = callback.presenter.binder.getUserBoard();

        PostActivityUtil.postTodoForwardedLog(sourceBinder, callback.binder, callback.presenter.baseObject);

        callback.presenter.hideProgress();

        if (callback.presenter.view != null) {
            callback.presenter.view.closeView();
            callback.presenter.view.onTodoMoved();
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(TodoDetailPresenter.TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
        callback.presenter.hideProgress();
        callback.presenter.showError(message);
    }

    CopyTodoCompletionCallback(CopyTodoCallback callback) {
        this.callback = callback;
    }
}
