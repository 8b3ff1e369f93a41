/*
 * Ends the chain started when a relation without a binder is tapped: the fetched binder goes to
 * the presenter's placeAudioCall along with the relation held by the confirm callback. On failure
 * it logs and, if a view is attached, hides the loading and progress indicators.
 */
package app.binders;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import app.callback.Callback;

class BinderQueryCallback implements Callback<UserBinder> {
    final RelationConfirmCallback callback;

    @Override
    public void onCompleted(UserBinder binder) {
        Log.d(ContactRelationPresenter.TAG, "queryBinder() onCompleted, userBinder={}", binder);
        callback.presenter.placeAudioCall(binder, callback.relation);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.w(ContactRelationPresenter.TAG, "queryBinder() onError, errorCode={}, message={}", errorCode, errorMsg);
        if (callback.presenter.view != null) {
            callback.presenter.view.hideLoading();
            callback.presenter.view.hideProgress();
        }
    }

    BinderQueryCallback(RelationConfirmCallback confirmCallback) {
        this.callback = confirmCallback;
    }
}
