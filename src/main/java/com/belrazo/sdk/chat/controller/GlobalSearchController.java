package com.belrazo.sdk.chat.controller;

/**
 * Search screen over all chats.
 */
public interface GlobalSearchController extends ChatSearchController {
}
