/*
 * Reports connection state changes from the connection manager to a callback as small integer
 * codes. observeStatus builds a listener, keeps it in statusListener and registers it.
 * unregisterListener later removes that same listener.
 */
package app.util;

import app.binder.client.LoggerProvider;
import app.callback.Callback;
import meeting.sdk.BinderSdk;

public class ConnectionObserver {

    private final BinderSdk connectionManager = LoggerProvider.getInstance();

    /**
     * Holds the listener most recently added by observeStatus; it is null before the first call
     * and after unregisterListener.
     */
    private BinderSdk.ConnectionListener statusListener;

    /**
     * After removal the field is cleared, so a second call does nothing.
     */
    public void unregisterListener() {
        if (statusListener != null) {
            connectionManager.removeConnectionListener(statusListener);
            statusListener = null;
        }
    }

    public void observeStatus(final Callback<Integer> callback) {
        statusListener = new BinderSdk.ConnectionListener() {

            @Override
            public void onConnectionStateChanged(BinderSdk.ConnectionState connectionState, BinderSdk.ProxyError proxyError, BinderSdk.ErrorType errorType) {
                // Codes sent: NONE 0, CONNECTED 1, DISCONNECTED 2, and both CONNECTING and
                // RECONNECTING 3. Any other state sends nothing, and a null callback is skipped in
                // every branch.
                switch (connectionState) {
                    case NONE:
                        if (callback != null) {
                            callback.onCompleted(0);
                        }
                        break;
                    case CONNECTED:
                        if (callback != null) {
                            callback.onCompleted(1);
                        }
                        break;
                    case DISCONNECTED:
                        if (callback != null) {
                            callback.onCompleted(2);
                        }
                        break;
                    case CONNECTING:
                        // fall-through
                    case RECONNECTING:
                        if (callback != null) {
                            callback.onCompleted(3);
                        }
                        break;
                }

            }
        };
        connectionManager.addConnectionListener(statusListener);
    }
}
