/*
 * Carries a pending scheduling request across the sync of a local board. When the sync reports a
 * binder id, it fetches that binder and passes itself to BinderQueryCallback, which reads these
 * fields to resume scheduling. On failure it only hides the progress shown.
 */
package calendar.presenter;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import app.callback.Callback;

import java.util.List;

class LocalBoardSyncCallback implements Callback<String> {

    final MeetSchedulePresenterImpl presenter;
    final UserBinder binder;
    final MeetInfo info;
    /**
     * Raw lists holding the contacts and board members that schedule later receives as typed
     * lists.
     */
    final List contacts;
    final List boardUsers;

    @Override
    public void onCompleted(String binderId) {
        Log.i(MeetSchedulePresenterImpl.TAG, "syncLocalBoard: response={}", binderId);
        InteractorFactory.getInstance().makeUserBindersInteractor().fetchUserBinder(binderId, new BinderQueryCallback(this));
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(MeetSchedulePresenterImpl.TAG, "syncLocalBoard: errorCode={}, message={}", errorCode, message);
        if (presenter.view != null) {
            presenter.view.hideProgress();
        }
    }

    LocalBoardSyncCallback(final MeetSchedulePresenterImpl presenter, UserBinder binder, MeetInfo meetInfo, List contacts, List boardUsers) {
        this.presenter = presenter;
        this.binder = binder;
        this.info = meetInfo;
        this.contacts = contacts;
        this.boardUsers = boardUsers;
    }
}
