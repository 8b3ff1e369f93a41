package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.chat.controller.ChatSearchController;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;

/**
 * Abstract so that subclasses supply the remaining ChatSearchController behaviour and call the
 * getters below to reach the registered listeners.
 */
public abstract class BaseSearchControllerImpl implements ChatSearchController {
    @Override
    public void cleanup() {
        // The reset goes through the public setters rather than the fields, so a subclass that
        // overrides a setter also sees the null.
        setOpenFeedActionListener(null);
        setOpenChatActionListener(null);
        setOnMessageHistoryBeyondPermissionEventListener(null);
        setOpenTodoActionListener(null);
        setOpenMeetingActionListener(null);
        setOpenBinderFileActionListener(null);
    }

    /**
     * Each listener field is null until its setter is called and again after cleanup(), so code
     * using the getters must handle null.
     */
    private EventListener<Long> messageHistoryBeyondPermissionEventListener;
    private ActionListener<BinderFile> openBinderFileActionListener;
    private ActionListener<Chat> openChatActionListener;
    private ActionListener<FeedData> openFeedActionListener;
    private ActionListener<UserBinder> openMeetingActionListener;
    private ActionListener<Todo> openTodoActionListener;

    public EventListener<Long> getMessageHistoryBeyondPermissionEventListener() {
        return messageHistoryBeyondPermissionEventListener;
    }

    public ActionListener<BinderFile> getOpenBinderFileListener() {
        return openBinderFileActionListener;
    }

    public ActionListener<Chat> getOpenChatActionListener() {
        return openChatActionListener;
    }

    public ActionListener<FeedData> getOpenFeedActionListener() {
        return openFeedActionListener;
    }

    public ActionListener<UserBinder> getOpenMeetActionListener() {
        return openMeetingActionListener;
    }

    public ActionListener<Todo> getOpenTodoActionListener() {
        return openTodoActionListener;
    }

    @Override
    public void setOnMessageHistoryBeyondPermissionEventListener(EventListener<Long> listener) {
        this.messageHistoryBeyondPermissionEventListener = listener;
    }

    @Override
    public void setOpenBinderFileActionListener(ActionListener<BinderFile> actionListener) {
        this.openBinderFileActionListener = actionListener;
    }

    @Override
    public void setOpenChatActionListener(ActionListener<Chat> actionListener) {
        this.openChatActionListener = actionListener;
    }

    @Override
    public void setOpenFeedActionListener(ActionListener<FeedData> actionListener) {
        this.openFeedActionListener = actionListener;
    }

    @Override
    public void setOpenMeetingActionListener(ActionListener<UserBinder> actionListener) {
        this.openMeetingActionListener = actionListener;
    }

    @Override
    public void setOpenTodoActionListener(ActionListener<Todo> actionListener) {
        this.openTodoActionListener = actionListener;
    }
}
