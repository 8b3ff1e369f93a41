package com.belrazo.sdk2.chat;

import androidx.annotation.NonNull;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;

/**
 * The chat client of the call SDK (ChatClientImpl): calls, plus contact look-up and cleanup.
 */
public interface ChatClient extends ChatClientUCCallEx {

    void cleanup();

    void getContactWithUniqueId(@NonNull String uniqueId, String orgId, @NonNull ApiCallback<User> callback);
}
