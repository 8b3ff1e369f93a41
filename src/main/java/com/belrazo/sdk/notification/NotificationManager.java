package com.belrazo.sdk.notification;

import android.content.Intent;
import android.text.TextUtils;
import androidx.annotation.NonNull;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;
import app.binder.client.LoggerProvider;
import app.callback.Callback;
import core.AppContext;

/**
 * Push notification settings and parsing of the SDK.
 */
public interface NotificationManager {

    void fetchChatFromChatNotification(Intent data, ApiCallback<Chat> callback);

    void fetchMeetFromMeetNotification(Intent data, ApiCallback<Meet> callback);

    void setNotificationDeviceToken(String token);

    void useBuiltInPushNotification(String intentServiceClassName);
}
