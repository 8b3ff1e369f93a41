/*
 * Last step of the local board sync started by ChatPresenter. Once the synced UserBinder is
 * fetched, it posts an ActionEvent with the original trigger, the presenter's local object id and
 * that binder on the default EventBus. On failure, the presenter's view shows a call error.
 */
package conversation;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import app.callback.Callback;
import app.payload.ActionEvent;
import org.greenrobot.eventbus.EventBus;

final class QueryBinderCallback implements Callback<UserBinder> {
    final SyncBoardCallback syncCallback;

    @Override
    public void onCompleted(UserBinder binder) {
        Log.i(ChatPresenter.TAG, "queryBinder: success");
        ActionEvent event = new ActionEvent(syncCallback.action, syncCallback.presenter.binderObject.getObjectId(), binder);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e(ChatPresenter.TAG, "queryBinder: errorCode={}, message={}", errorCode, errorMsg);

        if (syncCallback.presenter.view != null) {
            syncCallback.presenter.view.showCallError();
        }
    }

    QueryBinderCallback(SyncBoardCallback syncBoardCallback) {
        this.syncCallback = syncBoardCallback;
    }
}
