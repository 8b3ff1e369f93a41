/*
 * Handles the final step of the join-then-turn-on video chain, passing success or the turn-on
 * error to the callback stored in the JoinVideoCallback.
 */
package com.belrazo.sdk2.meet;

import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.util.Log;

class TurnOnVideoCallback implements Callback<Void> {
    final JoinVideoCallback joinCallback;

    TurnOnVideoCallback(JoinVideoCallback joinCallback) {
        this.joinCallback = joinCallback;
    }

    @Override
    public void onCompleted(Void result) {
        Log.i(AbsCallSession.TAG, "turnOnMyVideo(), success");
        // The session's meetSession is read when the callback fires, so it is null if the session
        // was released in the meantime.
        joinCallback.callback.onCompleted(joinCallback.session.meetSession);
    }

    @Override
    public void onFailed(MeetError meetError) {
        Log.e(AbsCallSession.TAG, "turnOnMyVideo(), code={}, message={}", meetError.getErrorCode(), meetError.getErrorMessage());
        joinCallback.callback.onError(meetError.getErrorCode(), meetError.getErrorMessage());
    }
}
