/*
 * First step of opening a binder. When the query yields an id string, it fetches the matching user
 * binder and passes itself and that id to a BinderQueryResultCallback, which finishes the open. It
 * keeps the presenter, requested id, folder and file so that both steps report failures to the
 * view the same way.
 */
package app.binder.ui;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import app.callback.Callback;

class BinderQueryCallback implements Callback<String> {
    final SignaturePresenter presenter;
    final String binderId;
    final BinderFolder folder;
    final BinderFile binder;

    BinderQueryCallback(SignaturePresenter presenter, String id, BinderFolder folder, BinderFile binder) {
        this.presenter = presenter;
        this.binderId = id;
        this.folder = folder;
        this.binder = binder;
    }

    @Override
    public void onCompleted(String unique) {
        InteractorFactory.getInstance().makeUserBindersInteractor().fetchUserBinder(unique, new BinderQueryResultCallback(this, unique));
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(SignaturePresenter.TAG, "errorCode=" + errorCode + ", message==" + message);
        // The presenter's view may be detached, and then the failure is only logged.
        if (presenter.view != null) {
            presenter.view.onQueryFailed(binderId, folder, binder, errorCode == 3000);
        }
    }
}
