package com.belrazo.sdk.chat.model;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;

import java.util.Map;

/**
 * the central entity of a conversation that allows users to connect, plan, collaborate and co-design on documents in a
 * more data-centric, file-sharing style communication
 */
public interface Chat extends Parcelable {

    /**
     * Mark the Chat favorite status as YES or NO
     * @param isFavorite true to mark as favorite, false to unmark
     * @param callback asynchronous callback handler
     */
    void markAsFavorite(boolean isFavorite, @NonNull ApiCallback<Void> callback);


    /**
     * Set a flag to mute chat notification.
     * @param mute if true mute notifications else unmute
     * @param callback asynchronous callback handler
     */
    void setMute(boolean mute, @NonNull ApiCallback<Void> callback);

    void moveToCategory(Category category, ApiCallback<Void> callback);

    /**
     * @return Tags of Chat.
     */
    Map<String, String> getTags();

    /**
     * fetch the chat cover
     * @param callback asynchronous callback handler
     */
    void fetchCover(@NonNull ApiCallback<String> callback);

    /**
     * Mark the Chat as Read
     * @param callback asynchronous callback handler
     */
    void markAsRead(@NonNull ApiCallback<Void> callback);

    /**
     * @return whether the chat is accepted
     */
    boolean isAccepted();

    /**
     * @return the ID of the chat
     */
    String getId();

    /**
     * @return the owner of the chat
     */
    User getOwner();

    /**
     * @return a collection of messages / pages / files in the chat in text, photos, documents or type-lists and media
     */
    ChatDetail getChatDetail();

    /**
     * @return the topic of this chat
     */
    String getTopic();

    /**
     * @return the total unread chat feeds count
     */
    int getUnreadFeedCount();

    /**
     * @return the latest chat feed
     */
    String getLastFeedContent();

    /**
     * @return the latest chat feed timestamp
     */
    long getLastFeedTimeStamp();

    /**
     * @return the latest action(message or post) member
     */
    User getLastFeedMember();

    /**
     * @return mute status of the chat
     */
    boolean isMute();

    /**
     * @return is chat is favorites
     */
    boolean isFavorite();

    /**
     * Whether this is individual chat
     */
    boolean isIndividualChat();

    /**
     * get the ChatMember for individual chat
     * @return null if not individual chat
     */
    ChatMember getIndividualPeerMember();

    /**
     * Code that depends on ordinal() would change its mapping if these constants are reordered or
     * new ones are inserted.
     */
    enum MemberStatus {
        INVITED,
        MEMBER,
    }

    /**
     * NONE is declared first and so has ordinal 0. These values are passed to
     * ChatDetail.updateUserAccessType to change a member's rights.
     */
    enum MemberAccessType {
        NONE,
        OWNER,
        EDITOR,
        VIEWER
    }

    /**
     * get created time of Chat
     */
    long getCreatedTime();

    /**
     * @deprecated
     * @return the category of the chat
     */
    @Deprecated
    Category getCategory();

    /**
     * get the total todos count
     */
    int getTotalTodosCount();

    /**
     * get the count of todos which are not completed
     */
    int getOpenTodosCount();

    /**
     * get the count of todos which are assigned to me but not completed
     */
    int getAssignToMeTodosCount();

    /**
     * get the count of files which need to sign
     */
    long getSignFilesCount();

    /**
     * get the count of files which need to me sign now
     */
    long getMyTurnSignFilesCount();

    /**
     * Check the two Chat have a same content?
     * @param other the chat to compare with
     * @return true if two Chat have a same content.
     */
    boolean contentEquals(Chat other);
}
