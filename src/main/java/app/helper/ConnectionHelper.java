/*
 * Waits for the LoggerProvider connection to report CONNECTED by polling it every 200 ms, then
 * runs a caller's task and reports the outcome to a ConnectionListener. runWhenConnected does this
 * on an AsyncTask held in a field, so cancelTask can stop it, and the listener given to the
 * constructor receives the callbacks. checkConnection and checkConnectionWithProxy are static
 * variants on a blankj ThreadUtils single-thread executor, and they take the listener per call.
 * The proxy variant also keeps waiting, without spending a try, while AppContext reports proxy
 * setup in progress.
 */
package app.helper;

import android.os.AsyncTask;

import app.binder.client.LoggerProvider;
import app.chat.CallbackTask;

import com.belrazo.util.Log;
import com.blankj.utilcode.util.ThreadUtils;

import core.AppContext;

import meeting.sdk.BinderSdk;

public class ConnectionHelper {

    private final static String TAG = "BizConnectionHelper";

    /**
     * Only the most recent runWhenConnected task is kept, so cancelTask cancels that one alone.
     */
    private AsyncTask<Void, Void, Void> connectTask;
    private ConnectionListener listener;
    private int maxTries;

    public interface ConnectionListener {
        void onConnectStarted();

        void onConnectResult(boolean connected);

        void onConnectCancelled();
    }

    public ConnectionHelper(ConnectionListener l, int maxTries) {
        listener = l;
        this.maxTries = maxTries;
    }

    /**
     * cancel(true) interrupts the worker, and AsyncTask then calls onCancelled instead of
     * onPostExecute. Clearing the field makes a second call do nothing.
     */
    public void cancelTask() {
        if (connectTask != null) {
            connectTask.cancel(true);
            connectTask = null;
        }
    }

    public <T, K> void runWhenConnected(final CallbackTask<T, K> task, final T params) {
        // Runs on the thread pool executor rather than AsyncTask's default serial one, so this
        // wait does not queue behind other AsyncTasks.
        connectTask = new AsyncTask<Void, Void, Void>() {

            private int tryCount = 0;

            @Override
            protected void onPreExecute() {
                Log.d(TAG, "onPreExecute: ");
                tryCount = 0;
                if (listener != null) {
                    listener.onConnectStarted();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                Log.d(TAG, "doInBackground: ");
                // Sleeps only before retries. With maxTries 3 and no connection: check, count 1,
                // sleep, check, count 2, sleep, check, count 3 equals maxTries. The loop then
                // breaks after 3 checks and 400 ms asleep. A connection on the first check returns
                // at once.
                while (true) {
                    if (tryCount > 0) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (LoggerProvider.getInstance().getConnectionState() == BinderSdk.ConnectionState.CONNECTED) {
                        Log.i(TAG, "doTry: success after tried {} times", tryCount);
                        return null;
                    } else {
                        tryCount++;
                        if (tryCount == maxTries) {
                            break;
                        } else {
                            Log.i(TAG, "doTry: already tried {} times", tryCount);
                        }
                    }
                }
                Log.i(TAG, "doTry: reach to the max {} times", maxTries);
                return null;
            }

            @Override
            protected void onCancelled() {
                Log.d(TAG, "onCancelled: ");
                if (listener != null) {
                    listener.onConnectCancelled();
                }
            }

            @Override
            protected void onPostExecute(Void unused) {
                Log.d(TAG, "onPostExecute: ");
                BinderSdk.ConnectionState state = LoggerProvider.getInstance().getConnectionState();
                // Re-reads the state instead of trusting the loop, so a connection made after the
                // last check still runs the task, and a connection lost since the loop counts as
                // failure.
                if (state != BinderSdk.ConnectionState.CONNECTED) {
                    Log.d(TAG, "onPostExecute: connection disconnected");
                    if (listener != null) {
                        listener.onConnectResult(false);
                    }
                } else {
                    if (task != null) {
                        Log.d(TAG, "onPostExecute: connected");
                        // The task runs on the main thread, where AsyncTask delivers
                        // onPostExecute, and success is reported only after the task returns.
                        task.execute(params);
                        if (listener != null) {
                            listener.onConnectResult(true);
                        }
                    }
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    public static void checkConnection(final Runnable task, final ConnectionListener l, final int maxRetries) {
        checkConnectionWithProxy(false, task, l, maxRetries);
    }

    public static void checkConnectionWithProxy(final boolean isProxy, final Runnable task, final ConnectionListener l, final int maxRetries) {
        // The trailing 5 is the thread priority for the single-thread executor, so successive
        // checks run one after another on that thread.
        ThreadUtils.executeBySingle(new ThreadUtils.Task<Boolean>() {

            // Counts from 1 so that only later checks, and checks after a proxy wait, sleep first.
            // With maxRetries 3 that is up to
            // 3 checks and 400 ms asleep. The do-while makes at least one check even when
            // maxRetries is 0 or less.
            private int count = 1;
            private boolean waitedForProxy = false;

            @Override
            public Boolean doInBackground() throws Throwable {
                boolean isConnected;
                do {
                    if (count > 1 || waitedForProxy) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    isConnected = LoggerProvider.getInstance().getConnectionState() == BinderSdk.ConnectionState.CONNECTED;
                    Log.v(TAG, "isConnected={}, isProxyEnabled={}", isConnected, isProxy);
                    if (!isConnected) {
                        if (isProxy) {
                            boolean isProcessing = AppContext.getInstance().isProcessingProxy();
                            Log.v(TAG, "isProcessingProxy={}", isProcessing);
                            if (isProcessing) {
                                // Keep waiting without using up a try while the proxy is being set up.
                                Log.v(TAG, "try count={}", count);
                                waitedForProxy = true;
                                // continue jumps to the while test with count unchanged. With
                                // maxRetries 3 and proxy setup lasting through two checks: the
                                // first check waits, the second sleeps 200 ms and waits again, and
                                // the third sleeps, connects and ends the loop with count 2.
                                continue;
                            }
                        }
                    }
                    Log.v(TAG, "try count={}", count);
                    count++;
                } while (!isConnected && count <= maxRetries);
                // Returns the last check's result, which ThreadUtils passes to onSuccess.
                return isConnected;
            }

            @Override
            public void onCancel() {
                if (l != null) {
                    l.onConnectCancelled();
                }
            }

            @Override
            public void onFail(Throwable tr) {
            }

            @Override
            public void onSuccess(Boolean isConnected) {
                Log.d(TAG, "onSuccess() isConnected={}", isConnected);
                if (!isConnected) {
                    if (l != null) {
                        l.onConnectResult(false);
                    }
                } else {
                    if (task != null) {
                        // The task runs before the listener hears true, so a listener reacting to
                        // success already sees the task's effects.
                        task.run();
                        if (l != null) {
                            l.onConnectResult(true);
                        }
                    }
                }
            }

        }, 5);
    }

}
