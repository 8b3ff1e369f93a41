package com.belrazo.sdk.chat.controller;

import com.belrazo.sdk.common.BaseController;

import java.util.List;

/**
 * Controller of an open chat: its configuration and the extra tabs of the chat screen.
 */
public interface ChatController extends BaseController {

    ChatConfig getChatConfig();

    void setChatConfig(ChatConfig chatConfig);

    List<ChatTab> getExtraTabs();

    /**
     * An extra tab of the chat screen, shown with its title.
     */
    class ChatTab {
        private final int titleResId;

        public ChatTab(int titleResId) {
            this.titleResId = titleResId;
        }

        public int getTitleResId() {
            return titleResId;
        }
    }
}
