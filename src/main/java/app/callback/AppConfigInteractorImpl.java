/*
 * Looks up an app id through the SDK and reads that app's configuration from the server with a
 * READ_APP_CONFIG request. getSessionId asks the SDK once, keyed by the current org id, and keeps
 * a non-null answer in a per-instance map. fetchProfile sends the request and builds an AppConfig
 * from the named response fields. checkAvailable reuses fetchProfile and passes on only the
 * is_universal flag. Server results arrive asynchronously in the SDK's ResponseCallback and reach
 * the caller through its Callback, not as return values.
 */
package app.callback;

import com.belrazo.util.Log;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import app.binder.client.LoggerProvider;
import config.AppConfig;
import meeting.sdk.BinderSdk;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AppConfigInteractorImpl implements ContactLookupService {
    /**
     * Taken from LoggerProvider at construction and may be null. If it is null, getSessionId
     * returns null, while fetchProfile and checkAvailable throw IllegalStateException.
     */
    private BinderSdk sdk;
    /**
     * Only the "webapp_id" key is used, so after one successful lookup every later call on this
     * instance is answered from the map.
     */
    private Map<String, Object> webAppCache;

    public AppConfigInteractorImpl() {
        webAppCache = new HashMap<>();
        sdk = LoggerProvider.getInstance();
    }

    /**
     * Returns null when SessionManager2 has no controller, and that null is handed to the SDK as
     * the org id as it is.
     */
    private String currentOrgId() {
        String orgId = null;
        BinderController controller = SessionManager2.getInstance();
        if (controller != null) {
            orgId = controller.getOrgId();
        }
        return orgId;
    }

    @Override
    public String getSessionId() {
        String webAppId = null;
        // This checks containsKey, not null. Only a non-null result is stored, so a missing id is
        // fetched again on the next call.
        if (webAppCache.containsKey("webapp_id")) {
            webAppId = (String) webAppCache.get("webapp_id");
        } else if (sdk != null) {
            String orgId = currentOrgId();
            webAppId = sdk.getAccessToken(orgId, "", "webapp_id");
            if (webAppId != null) {
                webAppCache.put("webapp_id", webAppId);
            }
        }
        Log.d(AppConfigInteractorImpl.class.getSimpleName(), "getWebAppId(), return {}", webAppId);
        return webAppId;
    }

    @Override
    public void fetchProfile(String webAppId, final Callback<AppConfig> callback) {
        Log.d(AppConfigInteractorImpl.class.getSimpleName(),
                "fetchAppConfig(), webAppId={}", webAppId);
        // This check runs before any request is built, so nothing is sent without an SDK. The
        // failure is thrown to the caller directly, not reported through callback.onError.
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        ApiRequest request = new ApiRequest("READ_APP_CONFIG");
        // Each call gets a fresh random UUID as its request id.
        request.setRequestId(UUID.randomUUID().toString());
        request.addParam("webapp_id", webAppId);
        sdk.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.d(AppConfigInteractorImpl.class.getSimpleName(),
                        "fetchAppConfig, response={}", response.toString());
                // A null callback is allowed on both paths, and the result is then discarded.
                if (response.isSuccess()) {
                    ResponseData data = response.getData();
                    String clientId = data.getString("webapp_client_id");
                    String appId = data.getString("webapp_id");
                    String name = data.getString("webapp_name");
                    boolean isUniversal = data.getBoolean("is_universal");
                    // Arguments go in the order client id, app id, name and universal flag, each
                    // read by key from the response data.
                    AppConfig appConfig = new AppConfig(clientId, appId, name, isUniversal);
                    if (callback != null) {
                        callback.onCompleted(appConfig);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void checkAvailable(String webAppId, final Callback<Boolean> callback) {
        Log.d(AppConfigInteractorImpl.class.getSimpleName(), "isM0App(), webAppId={}", webAppId);
        // Adapts the caller's Boolean callback. On success the AppConfig is reduced to
        // isUniversal; errors pass through with the same code and message. Because this goes
        // through fetchProfile, a null SDK throws here too.
        fetchProfile(webAppId, new Callback<AppConfig>() {
            @Override
            public void onCompleted(AppConfig resposne) {
                Log.d(AppConfigInteractorImpl.class.getSimpleName(),
                        "isM0App() onCompleted, resposne={}", resposne.toString());
                if (callback != null) {
                    callback.onCompleted(resposne.isUniversal());
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.w(AppConfigInteractorImpl.class.getSimpleName(),
                        "isM0App() onError, errorCode={}, message={}", errorCode, errorMessage);
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }
}
