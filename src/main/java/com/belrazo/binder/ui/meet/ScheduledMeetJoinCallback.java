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
     * Only releases the binder API. The start listener is not told about this failure.
     */
    @Override
    public void onError(int errorCode, String errorMsg) {
        if (starter.binderApi != null) {
            starter.binderApi.cleanup();
        }
    }

    ScheduledMeetJoinCallback(ScheduledMeetJoinStarter starter) {
        this.starter = starter;
    }
}
