/*
 * Runs onReady once the session manager reports a connection, either at once or when a connected
 * event arrives. If none arrives within 5000 ms, it calls onTimeout instead. The listener and the
 * delayed runnable each cancel the other, so a single wait ends in only one of the two callbacks.
 */
package app.deeplink;

import android.os.Handler;

import app.board.SessionManager;

public abstract class DelayedReadyTask {
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the task, so
     * construct it on a thread with a Looper; the timeout runs there.
     */
    private final Handler handler = new Handler();
    private final int timeoutMillis;
    private final SessionManager sessionManager = SessionManager.getInstance();

    private final SessionManager.ConnectionListener readyListener = new SessionManager.ConnectionListener() {
        @Override
        public void onConnectionChanged(boolean connected) {
            if (connected) {
                handler.removeCallbacks(timeoutTask);
                sessionManager.removeConnectionListener(readyListener);
                onReady();
            }
        }
    };

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            sessionManager.removeConnectionListener(readyListener);
            onTimeout();
        }
    };

    public DelayedReadyTask() {
        this(5000);
    }

    private DelayedReadyTask(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void runWhenReady() {
        if (sessionManager.isConnected()) {
            onReady();
        } else {
            sessionManager.addConnectionListener(readyListener);
            handler.postDelayed(timeoutTask, timeoutMillis);
        }
    }

    protected abstract void onReady();

    /**
     * Does nothing by default. Subclasses override it to react when the wait expires.
     */
    public void onTimeout() {
    }
}
