/*
 * Favorites controller built like the mentions one: it stores an open-feed listener and a
 * message-history-beyond-permission listener for readers that use the getters. Building it
 * registers it with ActionListenerManager under the key "MyFavoritesController", and cleanup
 * clears both listeners and then removes that entry.
 */
package com.belrazo.sdk.chat.impl;

import androidx.fragment.app.Fragment;

import com.belrazo.sdk.chat.controller.MyFavoritesController;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;

public class MyFavoritesControllerImpl implements MyFavoritesController {

    /**
     * Null until a caller sets it, and null again after cleanup.
     */
    private ActionListener<FeedData> openFeedActionListener;
    private EventListener<Long> messageHistoryBeyondPermissionEventListener;

    public MyFavoritesControllerImpl() {
        // The null first argument and the key must be the same in cleanup for the entry to be
        // removed.
        ActionListenerManager.getInstance().putObject(null, "MyFavoritesController", this);
    }

    @Override
    public Fragment createMyFavoritesFragment() {
        return null;
    }

    @Override
    public void cleanup() {
        // Both listeners are cleared before the entry is removed, so no caller object stays
        // referenced.
        setOpenFeedActionListener(null);
        setOnMessageHistoryBeyondPermissionEventListener(null);
        ActionListenerManager.getInstance().removeObject(null, "MyFavoritesController");
    }

    public EventListener<Long> getMessageHistoryBeyondPermissionEventListener() {
        return messageHistoryBeyondPermissionEventListener;
    }

    @Override
    public void setOnMessageHistoryBeyondPermissionEventListener(EventListener<Long> messageHistoryBeyondPermissionEventListener) {
        this.messageHistoryBeyondPermissionEventListener = messageHistoryBeyondPermissionEventListener;
    }

    /**
     * Returns null if no listener was set or after cleanup.
     */
    public ActionListener<FeedData> getOpenFeedActionListener() {
        return openFeedActionListener;
    }

    @Override
    public void setOpenFeedActionListener(ActionListener<FeedData> openFeedActionListener) {
        this.openFeedActionListener = openFeedActionListener;
    }

}
