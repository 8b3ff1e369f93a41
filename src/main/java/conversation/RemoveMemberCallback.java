/*
 * Receives the outcome of removeMember. On success, when the session is open to add, it fetches
 * settings into OwnerCapabilityCallback; on failure it logs and, if a view is attached, shows a
 * retry dialog whose listener calls removeMember again. It keeps the presenter and member for
 * these follow-ups.
 */
package conversation;

import app.binder.model.BoardUser;
import app.callback.Callback;
import app.util.BinderUtil2;

import com.belrazo.util.Log;

class RemoveMemberCallback implements Callback<Void> {
    final DefaultMemberListPresenter presenter;
    final BoardUser member;

    RemoveMemberCallback(DefaultMemberListPresenter presenter, BoardUser boardUser) {
        this.presenter = presenter;
        this.member = boardUser;
    }

    @Override
    public void onCompleted(Void v) {
        Log.i(DefaultMemberListPresenter.TAG, "removeMember: completed");
        if (presenter.memberManager != null && BinderUtil2.isOpenToAdd(presenter.binderSession)) {
            presenter.memberManager.fetchSettings(new OwnerCapabilityCallback(this));
        }
    }

    @Override
    public void onError(int errorCode, String msg) {
        Log.e(DefaultMemberListPresenter.TAG, "removeMember: errorCode={}, message={}", errorCode, msg);

        if (presenter.view != null) {
            presenter.view.showRetryDialog(errorCode, new RetryRemoveListener(this));
        }
    }
}
