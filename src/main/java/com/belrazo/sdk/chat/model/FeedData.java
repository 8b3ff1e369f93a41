package com.belrazo.sdk.chat.model;

/**
 * A message (feed) of a chat, by its feed id (sequence).
 */
public class FeedData {
    private final Chat chat;
    private final String feedID;

    public FeedData(Chat chat, String feedID) {
        this.chat = chat;
        this.feedID = feedID;
    }

    public Chat getChat() {
        return chat;
    }

    public String getFeedID() {
        return feedID;
    }
}
