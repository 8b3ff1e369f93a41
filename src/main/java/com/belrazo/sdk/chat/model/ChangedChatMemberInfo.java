package com.belrazo.sdk.chat.model;

/**
 * A member who joined, left or changed in a chat.
 */
public class ChangedChatMemberInfo {

    public enum ChangedStatus {
        JOINED,
        LEFT,
        UPDATED
    }

    private final ChangedStatus status;
    private final ChatMember member;

    public ChangedChatMemberInfo(ChangedStatus status, ChatMember member) {
        this.status = status;
        this.member = member;
    }

    public ChangedStatus getStatus() {
        return status;
    }

    public ChatMember getMember() {
        return member;
    }
}
