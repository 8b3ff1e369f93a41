/*
 * Ends the progress shown by addMember on either outcome, and on failure also shows a retry dialog
 * wired to RetryTransferListener. It uses the presenter's view without a null check, so the view
 * must still be attached when the request finishes.
 */
package conversation;

import app.binder.model.BoardUser;
import app.callback.Callback;

class TransferOwnershipCallback implements Callback<Void> {
    final DefaultMemberListPresenter presenter;
    final BoardUser member;

    TransferOwnershipCallback(DefaultMemberListPresenter presenter, BoardUser boardUser) {
        this.presenter = presenter;
        this.member = boardUser;
    }

    @Override
    public void onCompleted(Void v) {
        presenter.view.hideProgress();
    }

    @Override
    public void onError(int errorCode, String msg) {
        presenter.view.hideProgress();
        presenter.view.showRetryDialog(errorCode, new RetryTransferListener(this));
    }
}
