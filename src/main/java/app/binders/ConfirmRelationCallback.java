/*
 * Continues a call to a relation that has no binder yet. A successful create returns a binder id,
 * which is then fetched, and QueryBinderCallback passes the binder to the presenter's
 * doStartAudioCall(). On failure the attached view shows the generic call error and hides
 * progress.
 */
package app.binders;

import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import app.binder.model.UserRelation;
import app.callback.Callback;

class ConfirmRelationCallback implements Callback<String> {
    final DashboardPresenterImpl presenter;
    final UserRelation relation;

    @Override
    public void onCompleted(String binderId) {
        Log.d(DashboardPresenterImpl.TAG, "confirmRelation: onCompleted binderId = {}", binderId);
        InteractorFactory.getInstance().makeUserBindersInteractor()
            .fetchUserBinderById(binderId, new QueryBinderCallback(this));
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.w(DashboardPresenterImpl.TAG, "confirmRelation: errorCode = {}, message = {}", errorCode, errorMessage);
        if (this.presenter.view != null) {
            this.presenter.view.showCallError();
            this.presenter.view.hideProgress();
        }
    }

    /**
     * Keeps the presenter and relation so QueryBinderCallback can read them once the binder fetch
     * finishes.
     */
    ConfirmRelationCallback(DashboardPresenterImpl presenter, UserRelation relation) {
        this.presenter = presenter;
        this.relation = relation;
    }
}
