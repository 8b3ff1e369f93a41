package com.belrazo.sdk.chat.controller;

/**
 * The answer to a content filter: handle(true) lets the content be sent, handle(false) stops it.
 */
public interface ChatContentFilter {

    void handle(boolean handle);
}
