/*
 * Mentions controller that holds two listeners, one for opening a feed and one for
 * message-history-beyond-permission events, for other code to read through the getters. The
 * constructor registers it with ActionListenerManager under the key "MentionsController"; cleanup
 * clears both listeners and removes that entry.
 */
package com.belrazo.sdk.chat.impl;

import androidx.fragment.app.Fragment;

import com.belrazo.sdk.chat.controller.MentionsController;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;

public class MentionsControllerImpl implements MentionsController {

    /**
     * Null until a caller sets it, and null again after cleanup.
     */
    private ActionListener<FeedData> openFeedActionListener;
    private EventListener<Long> messageHistoryBeyondPermissionEventListener;

    public MentionsControllerImpl() {
        // Registered with a null first argument; cleanup must remove it with the same null and
        // key.
        ActionListenerManager.getInstance().putObject(null, "MentionsController", this);
    }

    @Override
    public Fragment createMentionsFragment() {
        return null;
    }

    @Override
    public void cleanup() {
        // Both listeners are cleared before the entry is removed, so the controller holds no
        // caller objects afterwards.
        setOpenFeedActionListener(null);
        setOnMessageHistoryBeyondPermissionEventListener(null);
        ActionListenerManager.getInstance().removeObject(null, "MentionsController");
    }

    /**
     * Returns null if no listener was set or after cleanup.
     */
    public EventListener<Long> getMessageHistoryBeyondPermissionEventListener() {
        return messageHistoryBeyondPermissionEventListener;
    }

    @Override
    public void setOnMessageHistoryBeyondPermissionEventListener(EventListener<Long> messageHistoryBeyondPermissionEventListener) {
        this.messageHistoryBeyondPermissionEventListener = messageHistoryBeyondPermissionEventListener;
    }

    public ActionListener<FeedData> getOpenFeedActionListener() {
        return openFeedActionListener;
    }

    @Override
    public void setOpenFeedActionListener(ActionListener<FeedData> openFeedActionListener) {
        this.openFeedActionListener = openFeedActionListener;
    }
}
