/*
 * Handles the result of syncing a local board for ChatPresenter. The response string is used as
 * the id for fetching the user binder, and QueryBinderCallback continues the chain. The trigger is
 * kept so the original call action survives the round trip, and a failure shows a call error on
 * the presenter's view.
 */
package conversation;

import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import app.callback.Callback;
import app.payload.ActionEvent;

final class SyncBoardCallback implements Callback<String> {
    final ActionEvent.Trigger action;
    final ChatPresenter presenter;

    @Override
    public void onCompleted(String response) {
        Log.i(ChatPresenter.TAG, "syncLocalBoard: response={}", response);
        InteractorFactory.getInstance().makeUserBindersInteractor().fetchUserBinder(response, new QueryBinderCallback(this));
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e(ChatPresenter.TAG, "syncLocalBoard: errorCode={}, message={}", errorCode, errorMsg);
        if (presenter.view != null) {
            presenter.view.showCallError();
        }
    }

    SyncBoardCallback(ChatPresenter chatPresenter, ActionEvent.Trigger trigger) {
        this.presenter = chatPresenter;
        this.action = trigger;
    }
}
