package com.belrazo.sdk.chat.model;

/**
 * What the user asked to share: a title or link and the text or file path to go with it.
 */
public class ShareData {
    private final String title;
    private final String content;

    public ShareData(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
