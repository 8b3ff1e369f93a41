/*
 * Reacts to the loading of a meet binder for a scheduled meet, then starts the meet through
 * LiveMeetManager. For audio or UC calls it first fills the caller's SessionConfig from the binder
 * and writes a call flag into the binder's metadata; ScheduledMeetJoinCallback starts the meet
 * once that update completes. Otherwise it builds a fresh config and starts the meet at once. Each
 * error path releases binderApi and forwards the code and message to the start listener.
 */
package com.belrazo.binder.ui.meet;

import app.callback.BinderApi2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;

import meet.session.SessionController;

/**
 * @ingroup ScheduledMeetJoinStarter
 *
 * This listener is used to join meet binder.
 */
class ScheduledMeetJoinStarter extends BinderApi2.BinderEventListenerAdapter {
    final LiveMeetManager liveMeetManager;
    final BinderApi2 binderApi;
    final SessionController.SessionConfig sessionConfig;
    final UserBinder binder;
    final boolean isRestart;
    final LiveMeetManager.MeetStartListener startListener;

    @Override
    public void onError2(int errorCode, String errorMessage) {
        Log.e("LiveMeetManager", "startScheduledMeet(), meet binder load failed, error code is " + errorCode + ", error message is " + errorMessage);
        if (binderApi != null) {
            binderApi.cleanup();
        }
        if (startListener != null) {
            startListener.onError(errorCode, errorMessage);
        }
    }

    /**
     * Like onError2: release the API and report to the start listener.
     */
    @Override
    public void onFailure(int errorCode, String errorMsg) {
        if (binderApi != null) {
            binderApi.cleanup();
        }
        if (startListener != null) {
            startListener.onError(errorCode, errorMsg);
        }
    }

    @Override
    public void onBinderLoadSuccess(boolean isConnected) {
        Log.i("LiveMeetManager", "startScheduledMeet(), auto record enabled? " + binderApi.isConnected());
        // On this path the caller's config is changed in place, so its call settings are kept. The
        // other path starts from a new SessionConfig, where only the topic, binder id, auto-record
        // flag and restart flag are set.
        if (sessionConfig != null && (sessionConfig.isAudioCall || sessionConfig.isUCCall)) {
            Log.i("LiveMeetManager", "startScheduledMeet: start audio call");
            sessionConfig.topic = binder.getName();
            sessionConfig.meetBinderId = binder.getBoardId();
            sessionConfig.autoRecordEnabled = binderApi.isConnected();
            sessionConfig.isRestart = isRestart;

            // start audio call.
            Map<String, String> metadata = new HashMap<>();
            metadata.put("API_MXCallFlag", Boolean.TRUE.toString());

            // binderApi is not cleaned up here because the metadata update still needs it;
            // ScheduledMeetJoinCallback cleans it up after completion or error.
            binderApi.updateMetadata(metadata, new ScheduledMeetJoinCallback(this));
        } else {
            SessionController.SessionConfig config = new SessionController.SessionConfig();
            config.topic = binder.getName();
            config.meetBinderId = binder.getBoardId();
            config.autoRecordEnabled = binderApi.isConnected();
            config.isRestart = isRestart;

            liveMeetManager.startMeet(config, null, false, startListener);
            // Cleanup follows startMeet, so the binder API stays open until the meet start request
            // has been issued.
            binderApi.cleanup();
        }
    }

    ScheduledMeetJoinStarter(LiveMeetManager mgr, BinderApi2 binderApi,
                             SessionController.SessionConfig sessionConfig,
                             UserBinder binder, boolean isRestart, LiveMeetManager.MeetStartListener startListener) {
        this.liveMeetManager = mgr;
        this.binderApi = binderApi;
        this.sessionConfig = sessionConfig;
        this.binder = binder;
        this.isRestart = isRestart;
        this.startListener = startListener;
    }
}
