/*
 * Second step of opening a binder, handling the fetched UserBinder. On success it posts an
 * ActionEvent and then asks the presenter to open the binder. On failure it reports to the
 * presenter's view if one is attached.
 */
package app.binder.ui;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import app.callback.Callback;
import app.payload.ActionEvent;
import org.greenrobot.eventbus.EventBus;

class BinderQueryResultCallback implements Callback<UserBinder> {
    final BinderQueryCallback queryCallback;
    final String binderId;

    BinderQueryResultCallback(BinderQueryCallback queryCallback, String binderId) {
        this.queryCallback = queryCallback;
        this.binderId = binderId;
    }

    @Override
    public void onCompleted(UserBinder binder) {
        Log.i(SignaturePresenter.TAG, "queryBinder: success==" + binder);
        // The event carries queryCallback.binderId, the id first asked for, while the open below
        // uses this.binderId, the id the query returned.
        ActionEvent _event = new ActionEvent(null, queryCallback.binderId, binder);
        EventBus.getDefault().post(_event);
        // Opening happens only after the event is posted through EventBus.
        queryCallback.presenter.openBinder(binderId, queryCallback.folder, queryCallback.binder);
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(SignaturePresenter.TAG, "queryBinder: errorCode={}, message={}", errorCode, message);
        if (queryCallback.presenter.view != null) {
            queryCallback.presenter.view.onQueryFailed(queryCallback.binderId, queryCallback.folder, queryCallback.binder, errorCode == 3000);
        }
    }
}
