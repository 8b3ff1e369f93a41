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

/**
 * Nested listener, callback and enum types used by these methods are declared at the end of this
 * interface.
 */
public interface BinderSdk {

    boolean hasAccount(String s);

    void addSyncListener(SyncListener syncListener);

    void setInitListener(InitListener initListener);

    void setConnectionListener(ConnectionListener connectionListener);

    SyncState getSyncState();

    boolean isConnected();

    void setNotificationEnabled(String str, boolean z);

    void reconnect();

    void setProxyConfig(BinderSdkProxyConfig binderSdkProxyConfig);

    void setTransferListener(ApiRequest apiRequest);

    ArrayList<String> getBinderIds(String str, String str2, String str3);

    String getAccessToken(String clientId, String userId, String jwt);

    int getUnreadCount(String str, String str2, String str3);

    long getLastSyncTime(String str, String str2, String str3);

    void registerCallback(FeatureFlags featureFlags);

    void initialize(Context context, BinderSdkConfig binderSdkConfig);

    void unregisterCallback(RangeProvider rangeProvider);

    boolean verifyCredentials(String str, String str2, String str3);

    ApiResponse createBinder(ApiRequest apiRequest, ResponseCallback responseCallback);

    /**
     * Only meetId is required; first name, last name and email may be null.
     */
    void joinMeet(@NonNull String meetId, @Nullable String firstName, @Nullable String lastName,
                  @Nullable String email, ResponseCallback responseCallback);

    void removeConnectionListener(ConnectionListener ConnectionListener);

    void logout();

    /**
     * Deprecated. firstName is required, while lastName may be null.
     */
    @Deprecated
    void updateUserProfile(@NonNull String firstName, @Nullable String lastName);

    /**
     * Topic and start time are required; duration, time zone and attachment content may be null.
     */
    void scheduleMeet(@NonNull String topic, @NonNull String startTimeIn8601, @Nullable String durationIn8601,
                      @Nullable String timeZone, @Nullable String encryptedAttachmentContent, ResponseCallback responseCallback);

    void fetchBinder(String binderId, BinderResponseCallback binderResponseCallback);

    void addBundleListener(BundleListener bundleListener);

    void flush();

    ConnectionState getConnectionState();

    void setCredentialListener(CredentialListener credentialListener);

    String getUserId();

    void removeSyncListener(SyncListener syncListener);

    void setDeviceToken(String str);

    void removeDeviceToken(String str);

    ApiResponse openBinder(ApiRequest apiRequest, ResponseCallback responseCallback);

    void addMessageListener(MessageListener messageListener);

    String getServerUrl();

    void cleanup();

    /**
     * Extends ResponseCallback, so every implementation must provide onResponse as well as
     * onBinderResponse.
     */
    interface BinderResponseCallback extends ResponseCallback {
        void onBinderResponse(ApiResponse apiBinderResponseCallback, String reqId);
    }

    interface ResponseCallback {
        void onResponse(ApiResponse apiResponse, String reqId);
    }

    /**
     * Each change carries a ProxyError and an ErrorType; both enums have a NONE value for changes
     * that have no error.
     */
    interface ConnectionListener {
        void onConnectionChanged(ConnectionState connectionState, ProxyError proxyError, ErrorType errorType);
    }

    interface InitListener {

        void onSuccess(Bundle bundle);

        void onError(int errorCode, String errorText);
    }

    interface SyncListener {
        void onSyncStateChanged(SyncState syncState, int i);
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
     * Codes are not in declaration order, so ordinal() never equals the code apart from NONE. The
     * code has no getter and is only set here.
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
     * Codes step by ten from 0 to 50. As in ProxyError, the code is not exposed outside the enum.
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
     * This is the only enum here that exposes its code. Codes follow declaration order, so each
     * one equals ordinal(), 0 to 3.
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
