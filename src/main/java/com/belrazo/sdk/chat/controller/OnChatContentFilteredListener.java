package com.belrazo.sdk.chat.controller;

import com.belrazo.sdk.chat.model.ChatContent;

/**
 * Asked before content is sent to a chat; answers through the filter.
 */
public interface OnChatContentFilteredListener {

    void onChatContentFiltered(ChatContent content, ChatContentFilter filter);
}
