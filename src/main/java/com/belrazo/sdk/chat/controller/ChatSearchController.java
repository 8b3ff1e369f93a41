package com.belrazo.sdk.chat.controller;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.BaseController;
import com.belrazo.sdk.common.EventListener;

/**
 * Search screen of a chat; the listeners hear which result the user opened.
 */
public interface ChatSearchController extends BaseController {

    Fragment createSearchFragment();

    void setOnMessageHistoryBeyondPermissionEventListener(EventListener<Long> listener);

    void setOpenBinderFileActionListener(ActionListener<BinderFile> actionListener);

    void setOpenChatActionListener(ActionListener<Chat> actionListener);

    void setOpenFeedActionListener(ActionListener<FeedData> actionListener);

    void setOpenMeetingActionListener(ActionListener<UserBinder> actionListener);

    void setOpenTodoActionListener(ActionListener<Todo> actionListener);
}
