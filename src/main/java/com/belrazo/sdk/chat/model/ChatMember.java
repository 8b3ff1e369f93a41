package com.belrazo.sdk.chat.model;

import com.belrazo.sdk.common.model.User;

/**
 * A user as a member of a chat.
 */
public interface ChatMember extends User {

    String getChatId();

    Chat.MemberAccessType getAccessType();

    Chat.MemberStatus getMemberStatus();
}
