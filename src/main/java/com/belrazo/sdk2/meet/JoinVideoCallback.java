/*
 * Carries the second step of starting video when video was not yet joined. Once the join
 * completes, it turns on the camera with the stored facing and hands itself to
 * TurnOnVideoCallback. A join failure goes straight to the caller's callback.
 */
package com.belrazo.sdk2.meet;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.CameraController;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

class JoinVideoCallback implements Callback<Void> {
    final AbsCallSession session;
    final CameraController.CameraFacing cameraFacing;
    final ApiCallback callback;

    JoinVideoCallback(AbsCallSession session, CameraController.CameraFacing cameraFacing, ApiCallback callback) {
        this.session = session;
        this.cameraFacing = cameraFacing;
        this.callback = callback;
    }

    @Override
    public void onCompleted(Void result) {
        LiveMeetManager.getInstance().turnOnMyVideo(cameraFacing, new TurnOnVideoCallback(this));
    }

    @Override
    public void onFailed(MeetError meetError) {
        Log.e(AbsCallSession.TAG, "joinVideo(), onFailed errorCode={}, errorMessage={}", meetError.getErrorCode(), meetError.getErrorMessage());
        // callback must be non-null, since it is called here without a check.
        callback.onError(meetError.getErrorCode(), meetError.getErrorMessage());
    }
}
