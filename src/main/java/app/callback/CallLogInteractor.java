/*
 * Declares call log access: fetching all logs or only recent ones, creating and deleting a single
 * log, and a CallLogListener, registered for one user, that receives lists of created, updated and
 * deleted logs.
 */
package app.callback;

import com.belrazo.binder.model.entity.UserBase;

import app.binder.model.UserCallLog;

import java.util.List;

public interface CallLogInteractor {
    interface CallLogListener {
        void onUserCallLogsCreated(List<UserCallLog> callLogs);
        void onUserCallLogsUpdated(List<UserCallLog> callLogs);
        void onUserCallLogsDeleted(List<UserCallLog> callLogs);
    }

    void addListener(UserBase user, CallLogListener listener);

    void fetchCallLogs(Callback<List<UserCallLog>> callback);

    void fetchRecentCallLogs(Callback<List<UserCallLog>> callback);

    void deleteCallLog(UserCallLog callLog, int disconnectBit, Callback<Void> callback);

    void createCallLog(UserCallLog callLog, int disconnectBit, String callId, String sessionKey, Callback<Void> callback);

    void cleanup();
}
