/*
 * Receives the result of confirming a relation from the presenter's tap handler and uses the
 * returned binder id to fetch that binder. The BinderQueryCallback it creates reaches back through
 * this object to the presenter and the relation. On failure it logs and hides the attached view's
 * loading and progress indicators.
 */
package app.binders;

import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import app.binder.model.UserRelation;
import app.callback.Callback;

class RelationConfirmCallback implements Callback<String> {
    final ContactRelationPresenter presenter;
    final UserRelation relation;

    @Override
    public void onCompleted(String binderId) {
        Log.d(ContactRelationPresenter.TAG, "confirmRelation: onCompleted binderId = {}", binderId);
        InteractorFactory.getInstance().makeUserBindersInteractor().fetchUserBinder(binderId, new BinderQueryCallback(this));
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.w(ContactRelationPresenter.TAG, "confirmRelation: errorCode = {}, message = {}", errorCode, errorMsg);
        if (presenter.view != null) {
            presenter.view.hideLoading();
            presenter.view.hideProgress();
        }
    }

    RelationConfirmCallback(ContactRelationPresenter presenter, UserRelation relation) {
        this.presenter = presenter;
        this.relation = relation;
    }
}
