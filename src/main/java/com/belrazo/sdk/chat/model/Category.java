package com.belrazo.sdk.chat.model;

import app.binder.model.CallCategory;

/**
 * A category the user sorts chats into.
 */
public interface Category {

    String getId();

    String getName();

    boolean isDefault();
}
