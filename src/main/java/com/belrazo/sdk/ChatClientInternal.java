/*
 * Configures the SDK, links a user to the server, reports the link state and tears the session
 * down again, all through static methods over shared singletons such as AppContext. Setup starts
 * with initialize, which stores the application and installs the service and page factories. Each
 * link call runs configureSdk and then checks isLinked: if a user is still linked it unlinks first
 * and calls itself again, otherwise it logs in, registers the audit listener, sets the domains on
 * the delegate singleton and passes that delegate to the caller. Both unlink paths clear the audit
 * manager and end any live meet before logging out.
 */
package com.belrazo.sdk;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.common.LocaleManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.page.PageFactoryProvider;
import com.belrazo.binder.ui.page.DefaultPageFactory;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.isdk.BinderSdkCertConfig;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.sdk.chat.model.AuditEvent;
import com.belrazo.sdk.client.ChatClientDelegate;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.SDKBizServerFactory;
import com.belrazo.sdk.common.SDKVersionFactoryImpl;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.MyProfileImpl;
import com.belrazo.sdk.common.model.MyProfile;
import com.belrazo.util.Log;

import app.binder.client.LoggerProvider;
import app.callback.AuditLogManager;
import app.callback.Callback;
import app.callback.LogEventSource;
import app.callback.ProfileInteractorImpl;
import app.config2.ConfigManager;
import app.util.CameraIntents;

import factory.ServiceFactoryImpl;

import meeting.sdk.BinderSdk;

import util.StringUtils;

import sync.SyncManager;

import core.AppContext;

/**
 * Implementation behind {@link ChatClient}.
 */
public class ChatClientInternal {
    private static final String TAG = "ChatClientInternal";
    /**
     * Bound to the main looper, so it posts to the main thread whichever thread first loads
     * this class. The meet-end callbacks are moved onto it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Hands out the delegate singleton only while isLinked is true and returns null otherwise, so
     * callers must handle null; setupAuditListener also depends on this check.
     */
    public static ChatClientDelegate getClientDelegate() {
        ChatClientDelegate chatClientDelegate = null;
        if (isLinked()) {
            chatClientDelegate = ChatClientDelegateImpl.getInstance();

            Log.d(TAG, "getChatClient() returned: " + chatClientDelegate);
        } else {
            Log.w(TAG, "getChatClient() returned: null");
        }
        return chatClientDelegate;
    }

    /**
     * Returns null when not linked; otherwise it wraps the profile interactor's current user in a
     * new MyProfileImpl on every call, so two calls never return the same object.
     */
    public static MyProfile getMyProfile() {
        if (!isLinked()) {
            Log.w(TAG, "getMyProfile() returned: null");
            return null;
        }
        CurrentUser currentUser = InteractorFactory.getInstance().makeMyProfileInteractor().getCurrentUser();
        Log.d(TAG, "getMyProfile() returned: " + currentUser);
        return new MyProfileImpl(currentUser);
    }

    /**
     * Shared by the remote and local unlink paths and run only after their logout succeeds, so a
     * failed logout leaves the session state in place.
     */
    private static void cleanupSession() {
        Log.d(TAG, "cleanup() called");
        AppContext.getInstance().cleanup(true);
    }

    /**
     * A non-empty baseDomain takes priority; only when it is null or empty is the https/wss pair
     * used. For example, linkWithAccessToken(token, https, wss, cb) passes baseDomain as null,
     * StringUtils.isEmpty returns true, and the two-domain factory is built. The context is
     * prepared before the factories are set.
     */
    public static void configureSdk(String baseDomain, String httpsDomain, String wssDomain, @Nullable LinkConfig linkConfig) {
        SDKBizServerFactory bizServerFactory = StringUtils.isEmpty(baseDomain) ? new SDKBizServerFactory(httpsDomain, wssDomain) : new SDKBizServerFactory(baseDomain);
        Context context = AppContext.getApplicationContext();
        AppContext.getInstance().prepare(context);
        AppContext.getInstance().setBizServerFactory(bizServerFactory);
        AppContext.getInstance().setVersionFactory(new SDKVersionFactoryImpl());
        // In a remote-service process the method stops after the server and version factories are
        // set, so initCore and the certificate settings are skipped there.
        if (UiUtils.isRemoteService(context)) {
            return;
        }
        AppContext.getInstance().initCore();
        // With no LinkConfig, setCertConfig still runs but receives null, so a link without a
        // LinkConfig passes no certificate settings.
        BinderSdkCertConfig certConfig = null;
        if (linkConfig != null) {
            certConfig = new BinderSdkCertConfig();
            certConfig.sslPemstring = linkConfig.getCertPublicKey();
            certConfig.certOrgnization = linkConfig.getCertOrganization();
            certConfig.ignorBadCert = linkConfig.isIgnoreBadCert();
        }
        AppContext.getInstance().setCertConfig(certConfig);

    }

    /**
     * Stores the application, sets the package name used by CameraIntents and installs the
     * service, page and config factories before any link call runs. The Foreground tracker is set
     * up in every process.
     */
    public static void initialize(Application application) {
        Log.i(TAG, "initialize() called with: application = {}", application);
        AppContext.getInstance().setApplication(application);
        CameraIntents.packageName = application.getPackageName();

        AppContext.getInstance().setServiceFactory(new ServiceFactoryImpl());
        PageFactoryProvider.setFactory(new DefaultPageFactory());
        ConfigManager.getInstance().setContext(application);

        Foreground.init();

        // The sync manager is set up and started only outside the remote-service process, matching
        // the early return in configureSdk.
        if (UiUtils.isRemoteService(application)) {
            Log.i(TAG, "MXClient, is remoteService");
        } else {
            SyncManager.getInstance().init(application);
            SyncManager.getInstance().start();
        }
    }

    /**
     * Runs after each successful login. The uniqueId and orgId are read once here, so every later
     * event carries the ids of the user linked at that moment. The audit event listener itself is
     * looked up again for each event, so events that arrive while it is null are dropped.
     */
    private static void setupAuditListener() {
        String uniqueId = ProfileInteractorImpl.getInstance().getCurrentUser().getUniqueId();
        String orgId = ProfileInteractorImpl.getInstance().getCurrentUser().getOrgId();

        // Goes through getClientDelegate, so this is null if the session is not connected at this
        // point; the null check inside onLogEvent covers that case.
        ChatClientDelegateImpl delegate = (ChatClientDelegateImpl) getClientDelegate();
        LogEventSource manger = AuditLogManager.getInstance();
        manger.addListener(new LogEventSource.LogEventListener() {
            @Override
            public void onLogEvent(LogEventSource.LogEvent event) {
                if (event != null && delegate != null && delegate.getAuditEventListener() != null) {
                    delegate.getAuditEventListener().onEvent(new AuditEvent(orgId, uniqueId, event.name, event.timestamp, event.code, event.params));
                }
            }
        });
        manger.start();
    }

    /**
     * Callers pass either baseDomain or the https/wss pair and leave the other form null.
     * configureSdk runs on every attempt, including the retry made after an unlink, so relinking
     * configures the SDK twice.
     */
    private static void linkWithAccessTokenInternal(@NonNull String accessToken, @Nullable String baseDomain,
                                                    @Nullable String httpsDomain, @Nullable String wssDomain,
                                                    @Nullable LinkConfig linkConfig,
                                                    @NonNull ApiCallback<ChatClientDelegate> apiCallback) {
        Log.d(TAG, "linkWithAT() called");

        configureSdk(baseDomain, httpsDomain, wssDomain, linkConfig);

        // When a user is already linked, the old session is logged out with unlink and this method
        // is called again with the same arguments, which repeats both configureSdk and the
        // isLinked check.
        if (isLinked()) {
            Log.i(TAG, "linkWithAT(), but should logout current user.");
            unlink(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "linkWithAT(), logout current user done!");
                    linkWithAccessTokenInternal(accessToken, baseDomain, httpsDomain, wssDomain, linkConfig, apiCallback);
                }

                @Override
                public void onError(final int errorCode, final String errorMessage) {
                    Log.w(TAG, "linkWithAT(), logout current user failed with errorCode={}, errMsg={}!",
                            errorCode, errorMessage);
                    // The raw code is mapped to an SDK code, and the message comes from that SDK
                    // code rather than from errorMessage; the raw values appear only in the log
                    // line above.
                    final int sdkErrCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    final String sdkErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrCode);
                    if (apiCallback != null) {
                        apiCallback.onError(sdkErrCode, sdkErrMsg);
                    }
                }
            });
        } else {
            // setupAuditListener must run inside onCompleted, after login succeeds, because it
            // reads the current user's ids and the linked delegate.
            InteractorFactory.getInstance().makeLoginInteractor().loginWithAccessToken(accessToken, new Callback<Void>() {
                @Override
                public void onCompleted(final Void result) {
                    Log.i(TAG, "linkWithAT: success");
                    setupAuditListener();
                    final ChatClientDelegateImpl impl = ChatClientDelegateImpl.getInstance();
                    // Uses the same domain choice as configureSdk, so the delegate gets whichever
                    // server form the factory was built from.
                    if (!StringUtils.isEmpty(baseDomain)) {
                        impl.setBaseDomain(baseDomain);
                    } else {
                        impl.setDomain(httpsDomain, wssDomain);
                    }
                    if (apiCallback != null) {
                        apiCallback.onCompleted(impl);
                    }
                }

                @Override
                public void onError(final int errorCode, final String errorMessage) {
                    Log.w(TAG, "linkWithAT: onError() called with: errorCode = {}, errorMsg = {}",
                            errorCode, errorMessage);
                    final int sdkErrCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    final String sdkErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrCode);
                    if (apiCallback != null) {
                        apiCallback.onError(sdkErrCode, sdkErrMsg);
                    }
                }
            });
        }
    }

    /**
     * Follows the same configure, unlink-and-retry and login flow as linkWithAccessTokenInternal,
     * but logs in with the unique id, org id, optional email and client id. The email is passed on
     * even when it is null.
     */
    private static void linkWithUniqueIdInternal(@NonNull String clientId, @NonNull String uniqueId,
                                                 @NonNull String orgId, @Nullable String email,
                                                 @Nullable String baseDomain, @Nullable String httpsDomain, @Nullable String wssDomain,
                                                 @Nullable LinkConfig linkConfig,
                                                 @NonNull ApiCallback<ChatClientDelegate> apiCallback) {
        Log.d(TAG, "linkWithUniqueId() called");

        configureSdk(baseDomain, httpsDomain, wssDomain, linkConfig);

        if (isLinked()) {
            Log.i(TAG, "linkWithUniqueId(), but should logout current user.");
            unlink(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "linkWithUniqueId(), logout current user done!");
                    linkWithUniqueIdInternal(clientId, uniqueId, orgId, email, baseDomain, httpsDomain, wssDomain, linkConfig, apiCallback);
                }

                @Override
                public void onError(final int errorCode, final String errorMessage) {
                    Log.w(TAG, "linkWithUniqueId(), logout current user failed with errorCode={}, errMsg={}!",
                            errorCode, errorMessage);
                    final int sdkErrCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    final String sdkErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrCode);
                    if (apiCallback != null) {
                        apiCallback.onError(sdkErrCode, sdkErrMsg);
                    }
                }
            });
        } else {
            // On success the audit listener is registered and the domains are set on the delegate
            // before the caller's callback receives it, so the delegate is fully set up by the
            // time the caller sees it.
            InteractorFactory.getInstance().makeLoginInteractor().loginWithUniqueId(uniqueId, orgId, email, clientId, new Callback<Void>() {
                @Override
                public void onCompleted(final Void result) {
                    Log.i(TAG, "linkWithUniqueId: success");
                    setupAuditListener();
                    final ChatClientDelegateImpl impl = ChatClientDelegateImpl.getInstance();
                    if (!StringUtils.isEmpty(baseDomain)) {
                        impl.setBaseDomain(baseDomain);
                    } else {
                        impl.setDomain(httpsDomain, wssDomain);
                    }
                    if (apiCallback != null) {
                        apiCallback.onCompleted(impl);
                    }
                }

                @Override
                public void onError(final int errorCode, final String errorMessage) {
                    Log.w(TAG, "linkWithUniqueId: onError() called with: errorCode = {}, errorMsg = {}",
                            errorCode, errorMessage);
                    final int sdkErrCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    final String sdkErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrCode);
                    if (apiCallback != null) {
                        apiCallback.onError(sdkErrCode, sdkErrMsg);
                    }
                }
            });
        }
    }

    /**
     * The baseDomain overloads pass null for both the https/wss pair and the LinkConfig, so
     * certificate settings can only be given together with the https/wss pair.
     */
    public static void linkWithAccessToken(@NonNull String accessToken, @NonNull String baseDomain,
                                           @NonNull ApiCallback<ChatClientDelegate> apiCallback) {
        linkWithAccessTokenInternal(accessToken, baseDomain, null, null, null, apiCallback);
    }

    public static void linkWithUniqueId(@NonNull String clientId, @NonNull String uniqueId,
                                        @NonNull String orgId, @Nullable String email, @NonNull String baseDomain,
                                        @NonNull ApiCallback<ChatClientDelegate> apiCallback) {
        linkWithUniqueIdInternal(clientId, uniqueId, orgId, email, baseDomain, null, null, null, apiCallback);
    }

    /**
     * Works like unlink but finishes with a local logout, and it does not reset AppContext
     * afterwards. The audit manager is cleaned up before the meet check, so audit events stop even
     * if ending the meet takes time.
     */
    public static void localUnlink(@NonNull final ApiCallback<Void> apiCallback) {
        Log.d(TAG, "localUnlink() called with: apiCallback = {}", apiCallback);
        final LogEventSource manger = AuditLogManager.getInstance();
        manger.cleanup();
        if (LiveMeetManager.hasMeetSession()) {
            Log.i(TAG, "cleanup: meet session is not null and end it now.");
            LiveMeetManager.getInstance().endMeet(new com.belrazo.meetsdk.Callback<Void>() {
                @Override
                public void onCompleted(final Void result) {
                    // Success and failure of ending the meet both lead to the logout, so a failed
                    // meet end never blocks unlinking.
                    mainHandler.post(() -> unlinkLocally(apiCallback));
                }

                @Override
                public void onFailed(final MeetError meetError) {
                    mainHandler.post(() -> unlinkLocally(apiCallback));
                }
            });
        } else {
            unlinkLocally(apiCallback);
        }
    }

    /**
     * Logs out on the server. The link methods use this path to clear a previous user. When a live
     * meet exists, it is ended first and the logout runs from the main handler.
     */
    public static void unlink(@NonNull final ApiCallback<Void> apiCallback) {
        Log.d(TAG, "unlink() called with: apiCallback = {}", apiCallback);
        final LogEventSource manger = AuditLogManager.getInstance();
        manger.cleanup();
        if (LiveMeetManager.hasMeetSession()) {
            Log.i(TAG, "cleanup: meet session is not null and end it now.");
            LiveMeetManager.getInstance().endMeet(new com.belrazo.meetsdk.Callback<Void>() {
                @Override
                public void onCompleted(final Void result) {
                    // The logout continues whether endMeet succeeds or fails, so a meet error is
                    // never reported to the caller.
                    mainHandler.post(() -> unlinkAfterMeetEnd(apiCallback));
                }

                @Override
                public void onFailed(final MeetError meetError) {
                    mainHandler.post(() -> unlinkAfterMeetEnd(apiCallback));
                }
            });
        } else {
            unlinkRemote(apiCallback);
        }
    }

    public static void linkWithAccessToken(@NonNull String accessToken, @NonNull String httpsDomain,
                                           @NonNull String wssDomain, @NonNull ApiCallback<ChatClientDelegate> apiCallback) {
        linkWithAccessTokenInternal(accessToken, null, httpsDomain, wssDomain, null, apiCallback);
    }

    public static void linkWithUniqueId(@NonNull String clientId, @NonNull String uniqueId,
                                        @NonNull String orgId, @Nullable String email, @NonNull String httpsDomain,
                                        @NonNull String wssDomain, @NonNull ApiCallback<ChatClientDelegate> apiCallback) {
        linkWithUniqueIdInternal(clientId, uniqueId, orgId, email, null, httpsDomain, wssDomain, null, apiCallback);
    }

    public static void linkWithAccessToken(@NonNull String accessToken, @NonNull String httpsDomain,
                                           @NonNull String wssDomain, @Nullable LinkConfig linkConfig,
                                           @NonNull ApiCallback<ChatClientDelegate> apiCallback) {
        linkWithAccessTokenInternal(accessToken, null, httpsDomain, wssDomain, linkConfig, apiCallback);
    }

    public static void linkWithUniqueId(@NonNull String clientId, @NonNull String uniqueId,
                                        @NonNull String orgId, @Nullable String email, @NonNull String httpsDomain,
                                        @NonNull String wssDomain, @Nullable LinkConfig linkConfig, @NonNull ApiCallback<ChatClientDelegate> apiCallback) {
        linkWithUniqueIdInternal(clientId, uniqueId, orgId, email, null, httpsDomain, wssDomain, linkConfig, apiCallback);
    }

    /**
     * Package-visible path into the remote logout. It takes a raw ApiCallback, so the Void type is
     * not checked here.
     */
    static void unlinkAfterMeetEnd(ApiCallback apiCallback) {
        unlinkRemote(apiCallback);
    }

    /**
     * The version is a fixed literal and is logged on each call.
     */
    public static String getVersion() {
        String ver = "6.1.0";
        Log.i(TAG, "getVersion() returned: " + ver);
        return ver;
    }

    /**
     * Link state depends only on whether the LoggerProvider session reports a connection. Every
     * link call, getClientDelegate and getMyProfile depend on this check.
     */
    public static boolean isLinked() {
        BinderSdk session = getSession();
        return session.isConnected();
    }

    /**
     * On success the session is cleaned up before AppContext is reset, and the callback gets null
     * last, after both steps. On error no cleanup runs, and the caller receives only the converted
     * SDK code and message.
     */
    private static void unlinkRemote(ApiCallback<Void> apiCallback) {
        InteractorFactory.getInstance().makeMyProfileInteractor().logout(new Callback<Void>() {
            @Override
            public void onError(final int errorCode, final String errorMessage) {
                Log.w(TAG, "unlink: onError() called with: errCode = {}, errMsg = {}",
                        errorCode, errorMessage);
                final int sdkErrCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                final String sdkErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrCode);
                if (apiCallback != null) {
                    apiCallback.onError(sdkErrCode, sdkErrMsg);
                }
            }

            @Override
            public void onCompleted(final Void ret) {
                Log.i(TAG, "unlink: success");
                ChatClientInternal.cleanupSession();
                AppContext.reset();
                if (apiCallback != null) {
                    apiCallback.onCompleted(null);
                }
            }
        });
    }

    /**
     * Differs from unlinkRemote in calling localLogout and skipping AppContext.reset, so the
     * configured factories stay in place after a local unlink.
     */
    private static void unlinkLocally(ApiCallback<Void> apiCallback) {
        InteractorFactory.getInstance().makeMyProfileInteractor().localLogout(new Callback<Void>() {
            @Override
            public void onError(final int errorCode, final String errorMessage) {
                Log.w(TAG, "unlink: onError() called with: errCode = {}, errMsg = {}",
                        errorCode, errorMessage);
                final int sdkErrCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                final String sdkErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrCode);
                if (apiCallback != null) {
                    apiCallback.onError(sdkErrCode, sdkErrMsg);
                }
            }

            @Override
            public void onCompleted(final Void ret) {
                Log.i(TAG, "unlink: success");
                ChatClientInternal.cleanupSession();
                if (apiCallback != null) {
                    apiCallback.onCompleted(null);
                }
            }
        });
    }

    /**
     * LoggerProvider's singleton serves as the session that isLinked queries.
     */
    private static BinderSdk getSession() {
        return LoggerProvider.getInstance();
    }

    /**
     * Passes the context and language straight to LocaleManager; no link state is checked.
     */
    public static void setLanguage(final Context context, final String language) {
        LocaleManager.setLanguage(context, language);
    }

}
