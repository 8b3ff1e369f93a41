package com.belrazo.mepsdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.ChatClientInternal;
import com.belrazo.sdk.client.ChatClientDelegate;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.meet.impl.MeetRepoImpl;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.util.Log;

import app.binder.client.LoggerProvider;
import livechat.MEPClientDelegate;
import meet.session.ActivityTracker;
import logging.LogLevel;
import setup.DomainOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Public entry of the SDK: initialise, set the server domain, link (sign in) and unlink an account,
 * open chats and join meets. The work is done by ChatClientInternal and MepClientInternal.
 */
public class MepClient {
    private static final String TAG = "MepClient";

    /**
     * The application given to initialize2; null before.
     */
    public static Application application;

    private static MEPClientDelegate clientDelegate;
    private static LogLevel logLevel = LogLevel.INFO;

    public static void initialize2(@NonNull Application app) {
        Log.i(TAG, "initialize2() called");
        application = app;
        LoggerProvider.setAppContext(app);
        try {
            ActivityTracker.getInstance().register(app);
        } catch (Exception e) {
            Log.e(TAG, "initialize2: activity tracker", e);
        }
        ChatClientInternal.initialize(app);
        MepClientInternal.initialize();
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Sets the server domain the next link goes to and prepares the SDK for it. An empty domain is
     * ignored.
     */
    public static void setupDomain2(String domain, @Nullable DomainOptions options) {
        Log.i(TAG, "setupDomain2: domain={}", domain);
        if (TextUtils.isEmpty(domain)) {
            return;
        }
        ChatClientDelegateImpl.getInstance().setBaseDomain(domain);
        checkDomainAndInit();
    }

    /**
     * Prepares the SDK for the domain set last (base domain, or the https/wss pair).
     */
    public static void checkDomainAndInit() {
        ChatClientDelegateImpl delegate = ChatClientDelegateImpl.getInstance();
        if (TextUtils.isEmpty(delegate.getBaseDomain()) && TextUtils.isEmpty(delegate.getHttpsDomain())) {
            Log.w(TAG, "checkDomainAndInit: no domain set");
            return;
        }
        ChatClientInternal.configureSdk(delegate.getBaseDomain(), delegate.getHttpsDomain(), delegate.getWssDomain(), delegate.getLinkConfig());
    }

    public static boolean isLinked() {
        return ChatClientInternal.isLinked();
    }

    /**
     * Links the account of the access token on the current domain.
     */
    public static void linkWithAt(@NonNull String accessToken, @Nullable ApiCallback<Void> callback) {
        ChatClientDelegateImpl delegate = ChatClientDelegateImpl.getInstance();
        ApiCallback<ChatClientDelegate> cb = new ApiCallback<ChatClientDelegate>() {
            @Override
            public void onCompleted(ChatClientDelegate result) {
                MepClientInternal.updateLastActiveTime(System.currentTimeMillis());
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        };
        if (TextUtils.isEmpty(delegate.getBaseDomain()) && !TextUtils.isEmpty(delegate.getHttpsDomain())) {
            ChatClientInternal.linkWithAccessToken(accessToken, delegate.getHttpsDomain(), delegate.getWssDomain(), delegate.getLinkConfig(), cb);
        } else {
            ChatClientInternal.linkWithAccessToken(accessToken, delegate.getBaseDomain(), cb);
        }
    }

    /**
     * Signs out on the server, then cleans up the local session.
     */
    public static void unlink(@Nullable ApiCallback<Void> callback) {
        ChatClientInternal.unlink(callback);
    }

    /**
     * Cleans up the local session without telling the server.
     */
    public static void localUnlink(@Nullable ApiCallback<Void> callback) {
        ChatClientInternal.localUnlink(callback);
    }

    /**
     * The listeners the app set for SDK events; one per process, told of the user's sync state.
     */
    public static synchronized MEPClientDelegate getClientDelegate() {
        if (clientDelegate == null) {
            clientDelegate = new MEPClientDelegate();
            LoggerProvider.getInstance().addSyncListener(clientDelegate);
        }
        return clientDelegate;
    }

    public static void openChat(@NonNull String chatId, long feedSequence, @Nullable ApiCallback<Void> callback) {
        MepClientInternal.openChat(chatId, feedSequence, false, callback);
    }

    /**
     * Opens the home window of the linked account.
     */
    public static void showWindow(Context context) {
        MepClientInternal.showMEPWindow(context);
    }

    public static long getLastActiveTimestamp() {
        return MepClientInternal.getLastActiveTime();
    }

    public static void joinMeetById(@NonNull String meetId, @Nullable ApiCallback<Void> callback) {
        joinMeet2(meetId, null, callback);
    }

    /**
     * Joins the meet with its password (may be null) and opens the meet screen.
     */
    public static void joinMeet2(@NonNull String meetId, @Nullable String password, @Nullable ApiCallback<Void> callback) {
        if (!MepClientInternal.checkLoggedIn(callback)) {
            return;
        }
        ApiCallback<MeetSession> cb = new ApiCallback<MeetSession>() {
            @Override
            public void onCompleted(MeetSession result) {
                MepClientInternal.handleJoinMeetSuccess(result, callback);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                MepClientInternal.handleJoinMeetFailed(errorCode, errorMsg, callback);
            }
        };
        if (TextUtils.isEmpty(password)) {
            new MeetRepoImpl().joinMeet(meetId, cb);
        } else {
            new MeetRepoImpl().joinMeet(meetId, password, cb);
        }
    }

    /**
     * Joins a meet without an account (LiveMeetManager's anonymous join), under the given name and
     * email and with the meeting password, and opens the live meet screen.
     */
    public static void joinMeetAnonymously(@NonNull String meetId, @Nullable String userName, @Nullable String email,
                                           @Nullable String password, @Nullable ApiCallback<Void> callback) {
        LiveMeetManager.getInstance().joinSessionAsAnonymousForApp(meetId, userName, email, password, new LiveMeetManager.MeetJoinListener() {
            @Override
            public void onJoined(String sessionId) {
                BinderNavigator.navigateToLiveMeet(application, null);
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onJoinFailed(int errorCode, String errorMsg) {
                MepClientInternal.handleJoinMeetFailed(ErrorCodeUtils.convertToSDKErrorCode(errorCode), errorMsg, callback);
            }
        });
    }

    /**
     * Registers the device's push token for the current (not yet linked) account.
     */
    public static void joinWithLinkInfo(@NonNull String token, @Nullable String channelId, @Nullable String clickAction) {
        MepClientInternal.registerNotification(null, token, channelId, null, clickAction, null);
    }

    /**
     * A push of this SDK carries a loc_key (or action_loc_key) extra.
     */
    public static boolean isMepNotification(Intent intent) {
        return intent != null && (intent.hasExtra("loc_key") || intent.hasExtra("action_loc_key"));
    }

    /**
     * A badge-only push has no text to show.
     */
    public static boolean isBadgeNotification(Intent intent) {
        return isMepNotification(intent) && TextUtils.isEmpty(getNotificationMessageText(application, intent));
    }

    public static String getNotificationMessageText(Context context, Intent intent) {
        if (intent == null) {
            return null;
        }
        String text = intent.getStringExtra("body");
        if (TextUtils.isEmpty(text)) {
            text = intent.getStringExtra("message");
        }
        return text;
    }

    /**
     * Reads the push extras into a map of strings.
     */
    public static void parseRemoteNotification(Intent intent, @NonNull ApiCallback<Map<String, String>> callback) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || !isMepNotification(intent)) {
            callback.onError(404, "not a notification of this SDK");
            return;
        }
        Map<String, String> result = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value != null) {
                result.put(key, String.valueOf(value));
            }
        }
        callback.onCompleted(result);
    }
}
