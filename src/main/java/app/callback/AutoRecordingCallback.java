/*
 * Finishes the original host's join after the binder summary load reports back. It sets
 * auto_recording on the pending JOIN_MEET request, sends that request through the interactor, and
 * then cleans up the BinderApi2 context. On success the flag comes from the context's
 * isConnected(). On error the flag is false and the join is still sent.
 */
package app.callback;

import com.belrazo.util.Log;

import app.binder.client.SyncState;

class AutoRecordingCallback implements Callback<SyncState> {
    final MeetQueryCallback queryCallback;
    final BinderApi2 context;

    @Override
    public void onCompleted(SyncState syncState) {
        Log.i(LiveSessionInteractorImpl.TAG, "load: completed");
        // With a null context, nothing is sent on success and the join never goes out.
        if (this.context != null) {
            this.queryCallback.request.addParam("auto_recording", this.context.isConnected());
            MeetQueryCallback meetQueryCallback = this.queryCallback;
            meetQueryCallback.interactor.sendJoinMeet(meetQueryCallback.request, meetQueryCallback.callback);
            this.context.cleanup();
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(LiveSessionInteractorImpl.TAG, "load: errorCode={}, message={}", errorCode, errorMessage);
        // Unlike onCompleted, an error sends the join even when the context is null.
        this.queryCallback.request.addParam("auto_recording", Boolean.FALSE);
        MeetQueryCallback meetQueryCallback = this.queryCallback;
        meetQueryCallback.interactor.sendJoinMeet(meetQueryCallback.request, meetQueryCallback.callback);
        if (this.context != null) {
            this.context.cleanup();
        }
    }

    AutoRecordingCallback(MeetQueryCallback meetQueryCallback, BinderApi2 binderContextInitializer) {
        this.queryCallback = meetQueryCallback;
        this.context = binderContextInitializer;
    }
}
