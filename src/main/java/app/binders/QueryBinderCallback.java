package app.binders;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import app.callback.Callback;

/**
 * Final step of that chain: the fetched binder goes to doStartAudioCall() with the original
 * relation. A fetch error shows the generic error and hides progress.
 */
class QueryBinderCallback implements Callback<UserBinder> {
    final ConfirmRelationCallback confirmCallback;

    @Override
    public void onCompleted(UserBinder userBinder) {
        Log.d(DashboardPresenterImpl.TAG, "queryBinder() onCompleted, userBinder={}", userBinder);
        this.confirmCallback.presenter.doStartAudioCall(userBinder, this.confirmCallback.relation);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.w(DashboardPresenterImpl.TAG, "queryBinder() onError, errorCode={}, message={}", errorCode, errorMessage);
        if (this.confirmCallback.presenter.view != null) {
            this.confirmCallback.presenter.view.showCallError();
            this.confirmCallback.presenter.view.hideProgress();
        }
    }

    QueryBinderCallback(ConfirmRelationCallback confirmRelationcallback) {
        this.confirmCallback = confirmRelationcallback;
    }
}
