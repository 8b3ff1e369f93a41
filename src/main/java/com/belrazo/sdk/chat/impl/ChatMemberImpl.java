/*
 * Wraps a BoardUser as a chat member. On top of the UserImpl data it adds an access type, a
 * membership status and the member's object id, which it exposes as the chat id. All three are
 * resolved once in the constructor.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.ChatMember;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.util.Log;

import app.binder.model.BoardUser;

public class ChatMemberImpl extends UserImpl implements ChatMember {

    private final Chat.MemberAccessType accessType;
    private final Chat.MemberStatus memberStatus;
    private final String chatId;

    public ChatMemberImpl(BoardUser boardUser) {
        super(boardUser);

        this.accessType = resolveAccessType(boardUser);
        this.memberStatus = resolveMemberStatus(boardUser);
        // The chat id is taken from the board user's object id.
        this.chatId = boardUser.getObjectId();
        Log.d("ChatMember", "ChatMemberImpl: chat id={}", this.chatId);
    }

    /**
     * Checks run in priority order: owner access wins, then external access maps to EDITOR and
     * special access maps to VIEWER. If none of these flags is set, the result is NONE.
     */
    private Chat.MemberAccessType resolveAccessType(BoardUser boardUser) {
        Chat.MemberAccessType accessType = Chat.MemberAccessType.NONE;
        if (boardUser.isOwnerAccess()) {
            accessType = Chat.MemberAccessType.OWNER;
        } else if (boardUser.isExternalAccess()) {
            accessType = Chat.MemberAccessType.EDITOR;
        } else if (boardUser.isSpecialAccess()) {
            accessType = Chat.MemberAccessType.VIEWER;
        }
        return accessType;
    }

    private Chat.MemberStatus resolveMemberStatus(BoardUser boardUser) {
        // Only a status2 of exactly 0 gives MEMBER; any other value leaves the default INVITED.
        Chat.MemberStatus memberStatus = Chat.MemberStatus.INVITED;
        if (boardUser.getStatus2() == 0) {
            memberStatus = Chat.MemberStatus.MEMBER;
        }

        return memberStatus;
    }

    @Override
    public Chat.MemberAccessType getAccessType() {
        return accessType;
    }

    @Override
    public String getChatId() {
        return chatId;
    }

    @Override
    public Chat.MemberStatus getMemberStatus() {
        return memberStatus;
    }
}
