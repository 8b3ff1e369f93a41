/*
 * Finishes the local-board path of scheduling. Once the synced board has been fetched, it posts a
 * scheduled-meeting event over EventBus. It then calls schedule again with the fetched binder,
 * reading the pending request from the LocalBoardSyncCallback that created it.
 */
package calendar.presenter;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import app.callback.Callback;

import app.payload.ActionEvent;

class BinderQueryCallback implements Callback<UserBinder> {

    final LocalBoardSyncCallback syncCallback;

    @Override
    public void onCompleted(UserBinder binder) {
        Log.i(MeetSchedulePresenterImpl.TAG, "queryBinder: success");
        // The event carries the board id of the binder that was first selected, not the id of the
        // fetched one.
        ActionEvent event = new ActionEvent(ActionEvent.Trigger.MEET_SCHEDULED, syncCallback.binder.getBoardId(), binder);
        org.greenrobot.eventbus.EventBus.getDefault().post(event);
        syncCallback.presenter.schedule(syncCallback.info, syncCallback.contacts, binder, syncCallback.boardUsers);
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(MeetSchedulePresenterImpl.TAG, "queryBinder: errorCode={}, message={}", errorCode, message);
        if (syncCallback.presenter.view != null) {
            syncCallback.presenter.view.hideProgress();
        }
    }

    BinderQueryCallback(LocalBoardSyncCallback syncCallback) {
        this.syncCallback = syncCallback;
    }
}
