package com.belrazo.binder.ui.meet;

import app.callback.Callback;

/**
 * @ingroup ScheduledMeetJoinCallback
 *
 * Here is the callback after the {@link ScheduledMeetJoinStarter} join the binder
 * and set the binder to be audio conference.
 */
class ScheduledMeetJoinCallback implements Callback<Void> {
    final ScheduledMeetJoinStarter starter;

    /**
     * Starts the meet with the caller's config, then releases the binder API. cleanup runs only
     * after startMeet has been called.
     */
    @Override
    public void onCompleted(Void result) {
        // start meet.
        starter.liveMeetManager.startMeet(starter.sessionConfig, null, false, starter.startListener);
        if (starter.binderApi != null) {
            starter.binderApi.cleanup();
        }
    }

    /**
     * Releases the binder API and reports the failure to the start listener.
     */
    @Override
    public void onError(int errorCode, String errorMsg) {
        if (starter.binderApi != null) {
            starter.binderApi.cleanup();
        }
        if (starter.startListener != null) {
            starter.startListener.onError(errorCode, errorMsg);
        }
    }

    ScheduledMeetJoinCallback(ScheduledMeetJoinStarter starter) {
        this.starter = starter;
    }
}
