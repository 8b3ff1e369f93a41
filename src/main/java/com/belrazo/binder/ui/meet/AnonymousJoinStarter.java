/*
 * Runs after a preceding step completes. It copies the meet id, user name, email and extra key
 * into a SessionConfig and asks MeetSessionManager to join once connected, handing the outcome to
 * a new AnonymousJoinCallback that reads this object's fields. If the preceding step fails, its
 * error code and message go straight to the join listener and no join is attempted.
 */
package com.belrazo.binder.ui.meet;

import app.binder.client.LoggerProvider;
import app.callback.Callback;
import com.belrazo.util.Log;

import meet.session.MeetSessionManager;
import meet.session.SessionController;

/**
 * @ingroup AnonymousJoinStarter
 *
 * This listener will get called to join session.
 */
class AnonymousJoinStarter implements Callback<Void> {
    final LiveMeetManager liveMeetManager;
    final String meetId;
    final String username;
    final String email;
    final String extraKey;
    final LiveMeetManager.MeetJoinListener joinListener;

    @Override
    public void onCompleted(Void result) {
        SessionController.SessionConfig config = new SessionController.SessionConfig();
        config.sessionId = meetId;
        config.username = username;
        config.email = email;
        config.extraKey = extraKey;

        Log.d("LiveMeetManager", "joinSessionAsAnonymousForApp begin!");
        // The manager's sessionListener receives session events, while the AnonymousJoinCallback
        // receives the join outcome; the second argument is passed as null.
        MeetSessionManager.getInstance().joinSessionWhenConnected(liveMeetManager.application, null, LoggerProvider.getInstance(), config, liveMeetManager.sessionListener, new AnonymousJoinCallback(this));
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.w("LiveMeetManager", "joinSessionAsAnonymousForApp() fetchSessionOwnerCap onError, errorCode={}, message={}", errorCode, errorMsg);
        if (joinListener != null) {
            joinListener.onJoinFailed(errorCode, errorMsg);
        }
    }

    AnonymousJoinStarter(LiveMeetManager mgr, String meetId, String username,
                         String email, String extraKey, LiveMeetManager.MeetJoinListener joinListener) {
        this.liveMeetManager = mgr;
        this.meetId = meetId;
        this.username = username;
        this.email = email;
        this.extraKey = extraKey;
        this.joinListener = joinListener;
    }
}
