/*
 * Keeps one process-wide integer state, created lazily, plus a one-shot callback. Moving to state
 * 5 fires any pending callback and then clears it. Moving to state 2 drops the callback without
 * firing it. Setting the current state again does nothing.
 */
package app.deeplink;

public class ConnectionState {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ConnectionState instance;
    private int state = 0;
    private Callback callback;

    public static ConnectionState getInstance() {
        if (instance == null) {
            synchronized (ConnectionState.class) {
                if (instance == null) {
                    instance = new ConnectionState();
                }
            }
        }

        return instance;
    }

    public void setState(int newState) {
        if (state != newState) {
            state = newState;

            switch (state) {
                case 2:
                    callback = null;
                    break;

                case 5:
                    if (callback != null) {
                        callback.onDone();
                        callback = null;
                    }
                    break;
            }
        }
    }

    /**
     * Only states 1 and 3 count as active.
     */
    public boolean isActive() {
        return state == 1 ||
                state == 3;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    interface Callback {
        void onDone();
    }
}
