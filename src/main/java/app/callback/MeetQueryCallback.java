/*
 * Decides how a join proceeds after queryMeet. If the queried user binder marks this user as its
 * original host, it loads the binder summary through a new BinderRepository and leaves sending the
 * join to AutoRecordingCallback. Otherwise, including a null binder or a query error, it sends the
 * stored JOIN_MEET request at once.
 */
package app.callback;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import api.ApiRequest;

class MeetQueryCallback implements Callback<UserBinder> {
    final LiveSessionInteractorImpl interactor;
    final Callback callback;
    final ApiRequest request;

    @Override
    public void onCompleted(UserBinder userBinder) {
        Log.d(LiveSessionInteractorImpl.TAG, "queryMeet-onCompleted");
        if (userBinder != null && userBinder.isOriginalHost()) {
            Log.i(LiveSessionInteractorImpl.TAG, "queryMeet-onCompleted: i'm original host");
            BinderApi2 binderCI = new BinderRepository();
            binderCI.addEventListener(null);
            AutoRecordingCallback initCallback = new AutoRecordingCallback(this, binderCI);
            binderCI.fetchBinderSummary(userBinder, initCallback);
            // The join is sent later by AutoRecordingCallback, so this branch must not send it as
            // well.
            return;
        }
        this.interactor.sendJoinMeet(this.request, this.callback);
    }

    MeetQueryCallback(LiveSessionInteractorImpl interactor, ApiRequest request, Callback callback) {
        this.interactor = interactor;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        // A failed lookup still joins, just without the auto_recording parameter.
        this.interactor.sendJoinMeet(this.request, this.callback);
    }
}
