/*
 * Sends an app statistics string to the server as an UPDATE_APP_STATISTICS request through the
 * SDK. The outcome comes back asynchronously: Boolean.TRUE on success, or the response's error
 * code and message.
 */
package app.callback;

import com.belrazo.util.Log;

import api.ApiRequest;
import api.ApiResponse;
import app.binder.client.LoggerProvider;
import meeting.sdk.BinderSdk;

import java.util.UUID;

public class AppInteractorImpl implements AppInteractor {
    /**
     * Set once from LoggerProvider. Because the field is final, a null SDK stays null, and every
     * call then throws.
     */
    private final BinderSdk sdk;

    public AppInteractorImpl() {
        sdk = LoggerProvider.getInstance();
    }

    @Override
    public void updateAppStatistics(String statistics, Callback<Boolean> callback) {
        Log.d(AppInteractorImpl.class.getSimpleName(), "updateAppStatistics()");
        // Checked before the request is built, so the failure reaches the caller as an exception,
        // not through the callback.
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        ApiRequest request = new ApiRequest("UPDATE_APP_STATISTICS");
        request.setRequestId(UUID.randomUUID().toString());
        // The statistics string is sent unchanged as the "app_stats" param.
        request.addParam("app_stats", statistics);
        Log.v(AppInteractorImpl.class.getSimpleName(), "updateAppStatistics(), req={}", request);
        sdk.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.d(AppInteractorImpl.class.getSimpleName(),
                        "updateAppStatistics, response={}", response.toString());
                if (response.isSuccess()) {
                    // The callback may be null, in which case the result is dropped.
                    if (callback != null) {
                        callback.onCompleted(Boolean.TRUE);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }
}
