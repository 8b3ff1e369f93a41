// Stand-in for the audio/video meeting engine (com.belrazo.meetsdk), a native SDK no registry serves.
// Screen sharing of a session: there is no engine, so joining/starting succeeds and stopping
// tells the listener.
package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.graphics.Bitmap;

import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.ShareView;

import meet.session.SessionCallbacks;
import meeting.sdk.BinderSdk;

public class ScreenShareProvider implements ShareView, SessionCallbacks {

    private ScreenShareEvents.ScreenShareListener listener;
    private ShareView.ShareViewListener viewListener;
    private boolean started;
    private ScreenShareView view;

    /** The page view that shows the shared screen (fileshare.PageItemFragment binds it). */
    public void setView(ScreenShareView view) {
        this.view = view;
    }

    public ScreenShareProvider(Context context, BinderSdk sdk, Object session) {
    }

    public void setListener(ScreenShareEvents.ScreenShareListener listener) {
        this.listener = listener;
    }

    public void initialize() {
    }

    public void join(ShareView.ShareViewListener viewListener, Callback<Void> callback) {
        this.viewListener = viewListener;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public void start(Object in, ShareView.ShareViewListener viewListener, Callback<Void> callback) {
        this.viewListener = viewListener;
        started = true;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public void stop(Callback<Void> callback) {
        started = false;
        if (listener != null) {
            listener.onScreenShareStopped();
        }
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public Bitmap getSnapshot() {
        return null;
    }

    public void release() {
        started = false;
        listener = null;
        viewListener = null;
    }

    @Override
    public void onSessionStarted() {
    }

    @Override
    public void onSessionStopped() {
        release();
    }

    @Override
    public void onSessionFailed() {
    }
}
