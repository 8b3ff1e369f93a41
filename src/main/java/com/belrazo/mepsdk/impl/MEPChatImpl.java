/*
 * Wraps a chat-model Chat as an MEPChat, capturing its id, topic, type and active flag when
 * constructed. Parcelling writes only the wrapped Chat, and the reading constructor recomputes the
 * other fields from it. equals and hashCode use only the chat id, while isSameChat compares the
 * wrapped Chat objects with contentEquals.
 */
package com.belrazo.mepsdk.impl;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.BinderUtil2;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.data.MEPChat;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.util.Log;

import java.util.Objects;

public class MEPChatImpl implements MEPChat {
    private final Chat chat;

    public static final Parcelable.Creator<MEPChatImpl> CREATOR = new Parcelable.Creator<MEPChatImpl>() {
        @Override
        public MEPChatImpl createFromParcel(Parcel source) {
            return new MEPChatImpl(source);
        }

        @Override
        public MEPChatImpl[] newArray(int size) {
            return new MEPChatImpl[size];
        }
    };

    private final String chatId;
    private String topic;
    private ChatType chatType;
    private boolean active;

    /**
     * chat must be non-null and a ChatImpl, since getId is called on it and the helpers cast it.
     */
    public MEPChatImpl(Chat chat) {
        this.chat = chat;
        chatId = chat.getId();
        topic = chat.getTopic();
        assignType(chat);
        updateActive(chat);
    }

    /**
     * A missing binder counts as inactive. Otherwise the binder must not be inactive, and a
     * channel binder must also have channel status 0. For example, an active channel binder with
     * status 1 gives false.
     */
    private void updateActive(Chat chat) {
        UserBinder binder = ((ChatImpl) chat).getUserBinder();
        if (binder == null) {
            active = false;
        } else {
            active = !binder.isInactive() &&
                    (!BinderUtil2.isChannelBinder(binder) || BinderUtil2.getBinderChannelStatus(binder) == 0);
        }
    }

    /**
     * chatType stays null when the binder is missing or matches none of the checks. For a
     * non-channel binder the checks run in order relation, conversation, generic board, and the
     * first match wins.
     */
    private void assignType(Chat chat) {
        UserBinder binder = ((ChatImpl) chat).getUserBinder();
        if (binder == null) {
            Log.w("MEPChat", "assignType: invalid chat object!");
            return;
        }
        if (!BinderUtil2.isChannelBinder(binder)) {
            if (binder.isRelation()) {
                chatType = ChatType.RelationChat;
            } else if (binder.isConversation()) {
                chatType = ChatType.PrivateChat;
            } else if (binder.isGenericBoard()) {
                chatType = ChatType.GroupChat;
            }
        } else {
            // For channel binders only social types 10 and 30 are mapped, to WeChat and WhatsApp
            // respectively.
            if (binder.getSocialType() == 10) {
                chatType = ChatType.WeChat;
            } else if (binder.getSocialType() == 30) {
                chatType = ChatType.WhatsApp;
            }
        }
    }

    /**
     * Only another MEPChatImpl can match. Unlike equals, this compares the wrapped chats' content
     * rather than just their ids.
     */
    @Override
    public boolean isSameChat(MEPChat chat) {
        if (chat instanceof MEPChatImpl) {
            return this.chat.contentEquals(((MEPChatImpl) chat).chat);
        }
        return false;
    }

    public UserBinder getUserBinder2() {
        if (chat == null) {
            return null;
        }
        return ((ChatImpl) chat).getUserBinder();
    }

    @Override
    public String getId() {
        return chatId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MEPChatImpl mepChat = (MEPChatImpl) o;
        return Objects.equals(chatId, mepChat.chatId);
    }

    @Override
    public int hashCode() {

        return Objects.hash(chatId);
    }

    @Override
    public String toString() {
        return "MEPChat{" +
                "mId='" + chatId + '\'' +
                ", mType=" + chatType +
                ", mIsActive=" + active +
                '}';
    }

    /**
     * Rebuilt from the Parcel alone, so type and active reflect the binder's state at read time,
     * not when it was written.
     */
    MEPChatImpl(Parcel in) {
        chat = in.readParcelable(ChatImpl.class.getClassLoader());
        chatId = chat.getId();
        topic = chat.getTopic();
        assignType(chat);
        updateActive(chat);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(chat, flags);
    }
}
