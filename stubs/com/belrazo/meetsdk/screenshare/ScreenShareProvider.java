// Stand-in for the audio/video meeting engine (com.belrazo.meetsdk), a native SDK no registry serves.
// Screen sharing of a session: joining succeeds; starting and stopping ask the binder engine to share the
// meeting's screen page (START_SCREEN_SHARE / STOP_SCREEN_SHARE); stopping tells the listener.
package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.graphics.Bitmap;

import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.ShareView;

import api.ApiRequest;
import api.ApiResponse;
import app.callback.LiveSessionInteractorImpl;
import app.meet.error.MeetErrorImpl;

import meet.session.SessionCallbacks;
import meeting.sdk.BinderSdk;

public class ScreenShareProvider implements ShareView, SessionCallbacks {

    private ScreenShareEvents.ScreenShareListener listener;
    private ShareView.ShareViewListener viewListener;
    private boolean started;
    private ScreenShareView view;
    private final BinderSdk sdk;
    private final Object session;

    /** The page view that shows the shared screen (fileshare.PageItemFragment binds it). */
    public void setView(ScreenShareView view) {
        this.view = view;
    }

    public ScreenShareProvider(Context context, BinderSdk sdk, Object session) {
        this.sdk = sdk;
        this.session = session;
    }

    /** Asks the engine to start or stop sharing the meeting's screen page. */
    private void send(String type, Callback<Void> callback, Runnable done) {
        if (type == null || sdk == null || !(session instanceof LiveSessionInteractorImpl)) {
            done.run();
            return;
        }
        ApiRequest request = new ApiRequest(type);
        request.setBinderId(((LiveSessionInteractorImpl) session).getBinderId());
        sdk.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String traceId) {
                if (response.isSuccess()) {
                    done.run();
                } else if (response.hasError() && callback != null) {
                    callback.onFailed(MeetErrorImpl.fromCodeAndMessage(response.getErrorCode(), response.getErrorMessage()));
                }
            }
        });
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
        send("START_SCREEN_SHARE", callback, () -> {
            started = true;
            if (callback != null) {
                callback.onCompleted(null);
            }
        });
    }

    public void stop(Callback<Void> callback) {
        // a viewer (joined) leaves the share alone; the sharer (started) ends it on the engine
        send(started ? "STOP_SCREEN_SHARE" : null, callback, () -> {
            started = false;
            if (listener != null) {
                listener.onScreenShareStopped();
            }
            if (callback != null) {
                callback.onCompleted(null);
            }
        });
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
