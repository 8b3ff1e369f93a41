package com.belrazo.sdk.chat.model;

/**
 * Content about to be sent to a chat, as a content filter sees it.
 */
public interface ChatContent {

    enum ChatContentType {
        File
    }

    ChatContentType getType();

    long getSize();

    String getExtension();
}
