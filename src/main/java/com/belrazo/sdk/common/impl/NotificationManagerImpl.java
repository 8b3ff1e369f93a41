/*
 * Turns notification intents into SDK chat and meet objects, and holds the domain settings used
 * when built-in push is switched on. A chat is fetched by the intent's board id, and a meet is
 * queried by its session key. Both report through ApiCallback with mapped error codes. The three
 * domain fields are only read by useBuiltInPushNotification, so they should be set before it is
 * called.
 */
package com.belrazo.sdk.common.impl;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.notification.NotificationManager;
import com.belrazo.util.Log;

import app.binder.client.LoggerProvider;

import app.callback.Callback;

import core.AppContext;

public class NotificationManagerImpl implements NotificationManager {
    private static final String TAG = NotificationManagerImpl.class.getSimpleName();

    /**
     * The https and wss domains are set by setDomain, and the base domain only by setBaseDomain.
     * Any of them is still null if its setter has not run.
     */
    private String httpsDomain;
    private String wssDomain;
    private String baseDomain;

    @Override
    public void fetchChatFromChatNotification(Intent data, @NonNull final ApiCallback<Chat> callback) {
        Log.d(TAG, "fetchChatFromMeetNotification called.");

        // Reads the "board_id" extra and fetches that user binder. A null result is reported as
        // code 8 with "Chat not found!" instead of an empty Chat.
        String boardId = data.getStringExtra("board_id");
        InteractorFactory.getInstance().makeUserBindersInteractor().fetchUserBinderById(boardId, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                Log.d(TAG, "fetchChatFromMeetNotification fetch chat success.");
                if (userBinder != null) {
                    Chat chat = new ChatImpl(userBinder);
                    callback.onCompleted(chat);
                } else {
                    callback.onError(8, "Chat not found!");
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "fetchChatFromMeetNotification: onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                int code = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String message = ErrorCodeUtils.convertToSDKErrorMessage(code);
                callback.onError(code, message);
            }
        });
    }

    @Override
    public void fetchMeetFromMeetNotification(Intent data, @NonNull final ApiCallback<Meet> callback) {
        Log.d(TAG, "fetchMeetFromMeetNotification called.");

        // Reads the "session_key" extra and uses it as the lookup key for
        // UserBinderUtils.queryMeetByMeetId. The binder delivered is wrapped in a MeetImpl.
        String sessionKey = data.getStringExtra("session_key");
        UserBinderUtils.queryMeetByMeetId(sessionKey, new ApiCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                Log.d(TAG, "fetchMeetFromMeetNotification() fetch meet success.");
                Meet meet = new MeetImpl(userBinder);
                callback.onCompleted(meet);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "fetchMeetFromMeetNotification : onError() with errorCode = {}, errorMessage = {}", errorCode, errorMessage);
                // The code received here has already been through UserBinderUtils' mapping, and it
                // is mapped again before reaching the caller.
                int code = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String message = ErrorCodeUtils.convertToSDKErrorMessage(code);
                callback.onError(code, message);
            }
        });
    }


    public void setDomain(String httpsDomain, String wssDomain) {
        this.httpsDomain = httpsDomain;
        this.wssDomain = wssDomain;
    }

    @Override
    public void setNotificationDeviceToken(String token) {
        Log.i(TAG, "setNotificationDeviceToken() called with: token = {}", token);
        // A null or empty token is logged and ignored. Otherwise the token is registered together
        // with the app key.
        if (TextUtils.isEmpty(token)) {
            Log.e(TAG, "setNotificationDeviceToken: user is not linked or empty token");
            return;
        }
        LoggerProvider.getInstance().registerDeviceToken(token, AppContext.getAppKey());
    }

    @Override
    public void useBuiltInPushNotification(String intentServiceClassName) {
        Log.i(TAG, "useBuiltInPushNotification() called with: intentServiceClassName = {}", intentServiceClassName);
        // Passes the app context, the service class name and the three domains, in base, https,
        // wss order, to the push configuration.
        AppContext.setPushConfig(AppContext.getContext(), intentServiceClassName, getBaseDomain(), getHttpsDomain(), getWssDomain());
    }

    public String getBaseDomain() {
        return baseDomain;
    }

    public String getHttpsDomain() {
        return httpsDomain;
    }

    public String getWssDomain() {
        return wssDomain;
    }

    public void setBaseDomain(String baseDomain) {
        this.baseDomain = baseDomain;
    }
}
