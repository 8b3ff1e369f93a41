package com.belrazo.sdk.common.model;

import android.os.Parcelable;

import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.ApiCallback;

import java.util.List;

/**
 * A user as the SDK shows it: names, ids, avatar and the chats shared with the signed-in user.
 */
public interface User extends Parcelable {

    String getUniqueId();

    String getOrgId();

    String getEmail();

    String getFirstName();

    String getLastName();

    String getTitle();

    boolean isMyself();

    /**
     * True when both describe the same user with the same data.
     */
    boolean contentEquals(User user);

    /**
     * Completes with the local path of the user's avatar.
     */
    void fetchAvatar(ApiCallback<String> callback);

    void getSharedChats(ApiCallback<List<Chat>> callback);
}
