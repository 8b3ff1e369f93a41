/*
 * Passes the anonymous join result to the presenter's current view, read at callback time so
 * nothing happens once the view is detached. Success hides progress and calls showEmptyView. An
 * incorrect-password error calls showLoading, code 4 calls hideLoading, and any other error calls
 * showError.
 */
package app.login2;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import dalrarix.MeetErrorCode;

class JoinMeetingCallback implements ApiCallback<Void> {

    final InfoInputBeforeJoinMeetingPresenter presenter;
    JoinMeetingCallback(final InfoInputBeforeJoinMeetingPresenter presenter) {
        this.presenter = presenter;
    }
    @Override
    public void onCompleted(Void val) {
        Log.d("InfoInputBeforeJoinMeetingPresenter", "onMeetJoined");
        if (presenter.view != null) {
            presenter.view.hideProgress();
            presenter.view.showEmptyView();
        }
    }

    @Override
    public void onError(int errCode, String errMsg) {
        if (presenter.view != null) {
            presenter.view.hideProgress();
            Log.w("InfoInputBeforeJoinMeetingPresenter", "onMeetJoinFailed(), errCode={}, errMsg={}",
                    errCode, errMsg);
            if (errCode == MeetErrorCode.MEPIncorrectMeetPasswordError.getCode()) {
                presenter.view.showLoading();
            } else if (errCode != 4) {
                presenter.view.showError(errCode, errMsg);
            } else {
                presenter.view.hideLoading();
            }
        }
    }
}
