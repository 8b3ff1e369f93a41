package com.belrazo.sdk.chat.model;

import androidx.annotation.NonNull;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;

import java.util.List;
import java.util.Map;

/**
 * the collection of messages / pages / files in the chat
 */
public interface ChatDetail {

    /**
     * Update the chat topic
     * @param topic the new topic of the chat
     * @param callback asynchronous callback handler
     */
    void updateChatTopic(String topic, ApiCallback<Void> callback);

    /**
     * Update the chat description
     * @param description the new description of the chat
     * @param callback asynchronous callback handler
     */
    void updateChatDescription(String description, ApiCallback<Void> callback);

    /**
     * update the chat cover
     * @param cover the new chat cover, in base64 format
     * @param callback asynchronous callback handler
     */
    void updateChatCover(String cover, ApiCallback<Void> callback);

    /**
     * Invite members to the chat with the member email list
     * @param emails   the chat members email list to be invited
     * @param callback asynchronous callback handler
     */
    void inviteMembers(String groupName, List<String> emails, ApiCallback<Void> callback);

    /**
     * duplicate current Chat.
     * @param topic topic of new Chat. if null, use current Chat topic.
     * @param callback asynchronous callback handler
     */
    void duplicateChat(String topic, ApiCallback<Chat> callback);

    /**
     * Remove the member from the chat
     * @param memberEmail the member email
     * @param callback asynchronous callback handler
     */
    void removeMember(String groupName, String memberEmail, ApiCallback<Void> callback);

    /**
     * This function is used to get the chat members
     * @param callback asynchronous callback handler
     */
    void getMembers(ApiCallback<List<ChatMember>> callback);

    /**
     * Clean up the resource of the chat detail
     */
    void cleanup();

    /**
     * update the chat user access type
     * @param user the member whose access type changes
     * @param accessType the new access type
     * @param callback asynchronous callback handler
     */
    void updateUserAccessType(User user, Chat.MemberAccessType accessType, ApiCallback<Void> callback);

    /**
     * Decline the sign file
     * @param file the signable file which you want decline
     * @param declineReason the reason you decline the file
     * @param callback asynchronous callback handler
     */
    void declineSignFile(SignFile file, String declineReason, ApiCallback<Void> callback);

    /**
     * get chat email address
     * @param callback asynchronous callback handler
     */
    void getChatEmailAddress(ApiCallback<String> callback);

    /**
     * get chat description
     * @param callback asynchronous callback handler
     */
    void getChatDescription(ApiCallback<String> callback);

    /**
     * Sets the key/value tags that Chat.getTags() returns. The callback must be non-null and
     * receives the outcome asynchronously.
     */
    void setTags(Map<String, String> tags, @NonNull ApiCallback<Void> callback);

    void inviteMembers(List<User> userList, @NonNull ApiCallback<Void> callback);

}
