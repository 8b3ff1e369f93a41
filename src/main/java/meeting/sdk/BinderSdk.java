/*
 * Declares the engine API the app calls for accounts, connection and sync state, device tokens,
 * meets and binder requests, along with its listener types and state enums. Many default methods
 * are other names for a few abstract ones: request senders go to createBinder or
 * setTransferListener, the three-string getters to getAccessToken, getLastSyncTime or
 * verifyCredentials, and subscription calls to fetchBinder or removeDeviceToken. An implementer
 * writes only the abstract methods, and each alias returns exactly what its target returns.
 * BinderResponseCallback chains its defaults so that first answers and updates both end in
 * onResponse.
 */
package meeting.sdk;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.BinderSdkProxyConfig;

import java.util.ArrayList;

import api.ApiRequest;
import api.ApiResponse;
import yc.api.FeatureFlags;
import yc.api.RangeProvider;

public interface BinderSdk {

    boolean hasAccount(String s);

    void addSyncListener(SyncListener syncListener);

    void setInitListener(InitListener initListener);

    /**
     * addConnectionListener forwards here unchanged.
     */
    void setConnectionListener(ConnectionListener connectionListener);

    SyncState getSyncState();

    boolean isConnected();

    void setNotificationEnabled(String str, boolean z);

    void reconnect();

    void setProxyConfig(BinderSdkProxyConfig binderSdkProxyConfig);

    /**
     * Target of the five one-argument senders below: sendRequest, send, postRequest, submitRequest
     * and sendSubscribeRequest only call this.
     */
    void setTransferListener(ApiRequest apiRequest);

    ArrayList<String> getBinderIds(String str, String str2, String str3);

    /**
     * Target of getObjectIdOf, createId, getString, getStringProperty and getBoardId, which pass
     * their three arguments straight through, so all five return this value.
     */
    String getAccessToken(String clientId, String userId, String jwt);

    int getUnreadCount(String str, String str2, String str3);

    /**
     * getNumber also reaches this with the same three arguments.
     */
    long getLastSyncTime(String str, String str2, String str3);

    /**
     * Overloaded by the default registerCallback(String, BinderResponseCallback), which goes to
     * fetchBinder instead, so the argument type decides which method runs.
     */
    void registerCallback(FeatureFlags featureFlags);

    void initialize(Context context, BinderSdkConfig binderSdkConfig);

    /**
     * Likewise overloaded by the default unregisterCallback(String), which goes to
     * removeDeviceToken.
     */
    void unregisterCallback(RangeProvider rangeProvider);

    /**
     * Also reached through getAutoRecording, getBooleanProperty and getBoolean, so all three give
     * the same result as this for the same arguments.
     */
    boolean verifyCredentials(String str, String str2, String str3);

    /**
     * Target of the two-argument sendRequest, createItem, send and postRequest, which return its
     * ApiResponse unchanged.
     */
    ApiResponse createBinder(ApiRequest apiRequest, ResponseCallback responseCallback);

    void joinMeet(@NonNull String meetId, @Nullable String firstName, @Nullable String lastName,
                  @Nullable String email, ResponseCallback responseCallback);

    void removeConnectionListener(ConnectionListener ConnectionListener);

    void logout();

    @Deprecated
    void updateUserProfile(@NonNull String firstName, @Nullable String lastName);

    void scheduleMeet(@NonNull String topic, @NonNull String startTimeIn8601, @Nullable String durationIn8601,
                      @Nullable String timeZone, @Nullable String encryptedAttachmentContent, ResponseCallback responseCallback);

    /**
     * Target of registerResponseListener, registerCallback(String, ...) and subscribe, which each
     * pass the request id as the binder id.
     */
    void fetchBinder(String binderId, BinderResponseCallback binderResponseCallback);

    void addBundleListener(BundleListener bundleListener);

    void flush();

    ConnectionState getConnectionState();

    void setCredentialListener(CredentialListener credentialListener);

    String getUserId();

    void removeSyncListener(SyncListener syncListener);

    void setDeviceToken(String str);

    /**
     * Target of unregisterCallback(String), unregisterResponseListener and unsubscribe, which each
     * pass the request id as the token.
     */
    void removeDeviceToken(String str);

    ApiResponse openBinder(ApiRequest apiRequest, ResponseCallback responseCallback);

    void addMessageListener(MessageListener messageListener);

    String getServerUrl();

    void cleanup();

    /** Id of the signed-in user's org. */
    String getOrgId();

    /** Id of the signed-in user's own object, which holds the user's lists (same as getServerUrl). */
    String getUserBoardId();

    /** True once the engine is initialized. */
    boolean isEnabled();

    /**
     * Returns exactly getUserId's value, so overriding getUserId changes both.
     */
    default String getCurrentUserId() {
        return getUserId();
    }

    default ApiResponse sendRequest(ApiRequest apiRequest, ResponseCallback responseCallback) {
        return createBinder(apiRequest, responseCallback);
    }

    default ApiResponse createItem(ApiRequest apiRequest, ResponseCallback responseCallback) {
        return createBinder(apiRequest, responseCallback);
    }

    default ApiResponse send(ApiRequest apiRequest, ResponseCallback responseCallback) {
        return createBinder(apiRequest, responseCallback);
    }

    default ApiResponse postRequest(ApiRequest apiRequest, ResponseCallback responseCallback) {
        return createBinder(apiRequest, responseCallback);
    }

    /** Sends a request whose answers go to the listener registered under its request id. */
    default void sendRequest(ApiRequest apiRequest) {
        setTransferListener(apiRequest);
    }

    default void send(ApiRequest apiRequest) {
        setTransferListener(apiRequest);
    }

    default void postRequest(ApiRequest apiRequest) {
        setTransferListener(apiRequest);
    }

    default void submitRequest(ApiRequest apiRequest) {
        setTransferListener(apiRequest);
    }

    default void sendSubscribeRequest(ApiRequest apiRequest) {
        setTransferListener(apiRequest);
    }

    /** Registers the listener for the answers to the request with this id. */
    default void registerResponseListener(String requestId, BinderResponseCallback callback) {
        fetchBinder(requestId, callback);
    }

    default void registerCallback(String requestId, BinderResponseCallback callback) {
        fetchBinder(requestId, callback);
    }

    default void unregisterCallback(String requestId) {
        removeDeviceToken(requestId);
    }

    default void subscribe(String requestId, BinderResponseCallback callback) {
        fetchBinder(requestId, callback);
    }

    /** Ends the subscription with this request id and drops its listener. */
    default void unregisterResponseListener(String requestId) {
        removeDeviceToken(requestId);
    }

    default void unsubscribe(String requestId) {
        removeDeviceToken(requestId);
    }

    default String getObjectIdOf(String objectId, String id, String property) {
        return getAccessToken(objectId, id, property);
    }

    default String createId(String objectId, String id, String property) {
        return getAccessToken(objectId, id, property);
    }

    default String getString(String objectId, String id, String property) {
        return getAccessToken(objectId, id, property);
    }

    default String getStringProperty(String objectId, String id, String property) {
        return getAccessToken(objectId, id, property);
    }

    default String getBoardId(String objectId, String id, String property) {
        return getAccessToken(objectId, id, property);
    }

    default long getNumber(String objectId, String id, String property) {
        return getLastSyncTime(objectId, id, property);
    }

    default boolean getAutoRecording(String objectId, String id, String property) {
        return verifyCredentials(objectId, id, property);
    }

    default void addConnectionListener(ConnectionListener connectionListener) {
        setConnectionListener(connectionListener);
    }

    default boolean getBooleanProperty(String objectId, String id, String property) {
        return verifyCredentials(objectId, id, property);
    }

    default boolean getBoolean(String objectId, String id, String property) {
        return verifyCredentials(objectId, id, property);
    }

    void registerDevice(String token, String voipToken, String extra, String packageName, ResponseCallback responseCallback);

    void updateAccountDevice(String accountId, String token, String voipToken, String extra, String packageName,
                             ResponseCallback responseCallback);

    void registerDeviceToken(String token, String appKey);

    /**
     * Overriding one link in either chain stops the calls below it unless the override passes them
     * on; for example, overriding onFirstResponse keeps first answers from reaching
     * onReferencesResponse and onResponse.
     */
    interface BinderResponseCallback extends ResponseCallback {
        // The engine calls onExecute with the first answer and onUpdate with each later one; the
        // other names that implementations use are reached through these defaults.
        default void onExecute(ApiResponse response, String reqId) {
            onInitialResponse(response, reqId);
        }

        default void onInitialResponse(ApiResponse response, String reqId) {
            onSubscribed(response, reqId);
        }

        default void onSubscribed(ApiResponse response, String reqId) {
            onFirstResponse(response, reqId);
        }

        default void onFirstResponse(ApiResponse response, String reqId) {
            onReferencesResponse(response, reqId);
        }

        default void onReferencesResponse(ApiResponse response, String reqId) {
            onResponse(response, reqId);
        }

        /**
         * Both chains end here, and this default does nothing, so an implementation that overrides
         * no method ignores every answer.
         */
        @Override
        default void onResponse(ApiResponse response, String reqId) {
        }

        /**
         * Update chain: onUpdate, onUpdated, onSubscriptionUpdate, onReferencesUpdate,
         * onNotification, onBinderResponse, then onResponse.
         */
        default void onUpdate(ApiResponse response, String reqId) {
            onUpdated(response, reqId);
        }

        default void onUpdated(ApiResponse response, String reqId) {
            onSubscriptionUpdate(response, reqId);
        }

        default void onSubscriptionUpdate(ApiResponse response, String reqId) {
            onReferencesUpdate(response, reqId);
        }

        default void onReferencesUpdate(ApiResponse response, String reqId) {
            onNotification(response, reqId);
        }

        default void onNotification(ApiResponse response, String reqId) {
            onBinderResponse(response, reqId);
        }

        default void onBinderResponse(ApiResponse apiBinderResponseCallback, String reqId) {
            onResponse(apiBinderResponseCallback, reqId);
        }
    }

    interface ResponseCallback {
        void onResponse(ApiResponse apiResponse, String reqId);
    }

    interface ConnectionListener {
        void onConnectionStateChanged(ConnectionState connectionState, ProxyError proxyError, ErrorType errorType);
    }

    interface InitListener {

        void onSuccess(Bundle bundle);

        void onError(int errorCode, String errorText);
    }

    interface SyncListener {
        void onUserStateChanged(SyncState syncState, int i);
    }

    interface MessageListener {
        void onMessage(String str);
    }

    interface BundleListener {
        void onBundleReceived(Bundle bundle);
    }

    interface CredentialListener {
        void onCredentialsUpdated(String clientId, String userId);
    }

    /**
     * Each constant stores the number given to its constructor, for example PROXY_DENIED holds 4;
     * no getter for it is declared in this enum.
     */
    enum ProxyError {
        NONE(0),
        PROXY_PASSWD(13),
        PROXY_FAILED(9),
        PROXY_DENIED(4),
        OTHER(100);

        private int code;

        ProxyError(int code) {
            this.code = code;
        }
    }

    enum SyncState {
        NONE,
        OFFLINE,
        ONLINE,
        WEAK_FROM_DISK,
        SYNC_WITH_SERVER
    }

    /**
     * Codes step by ten, from 10 for APPLICATION to 50 for PROTOBUF, with NONE at 0.
     */
    enum ErrorType {
        NONE(0),
        ERROR_TYPE_APPLICATION(10),
        ERROR_TYPE_NETWORK(20),
        ERROR_TYPE_PROXY(30),
        ERROR_TYPE_SYSTEM(40),
        ERROR_TYPE_PROTOBUF(50);
        private int code;

        ErrorType(int code) {
            this.code = code;
        }
    }

    /**
     * Unlike the other enums, this one exposes its stored value through getCode, so
     * MOBILE.getCode() returns 3.
     */
    enum NetworkType {
        NONE(0),
        WIFI(1),
        WAN(2),
        MOBILE(3);
        private int code;

        NetworkType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    enum ConnectionState {
        NONE,
        CONNECTING,
        DISCONNECTED,
        CONNECTED,
        RECONNECTING
    }
}
