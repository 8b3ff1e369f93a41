package com.belrazo.mepsdk.data;

import android.os.Parcelable;

/**
 * <p>
 * General interface to describe the attributes of Chat.
 * </p>
 */

public interface MEPChat extends Parcelable {

    /**
     * The kinds of chat. This interface exposes only the ID and a sameness check, not which of
     * these kinds a chat is.
     */
    enum ChatType {
        GroupChat,
        PrivateChat,
        RelationChat,
        WeChat,
        WhatsApp,
        LiveChat,
        ServiceRequest
    }

    /**
     * To get the identifier of Chat
     * @return The chat ID
     */
    String getId();

    /**
     * To check whether the given chat is same with current chat or not.
     * @param chat Specify another Chat to compare
     * @return Return true if two chat are same, otherwise return false.
     */
    boolean isSameChat(MEPChat chat);

    /** Same as isSameChat. */
    default boolean isContentEqual(MEPChat chat) {
        return isSameChat(chat);
    }
}
