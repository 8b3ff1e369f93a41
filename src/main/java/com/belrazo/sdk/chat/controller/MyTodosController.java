package com.belrazo.sdk.chat.controller;

import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.BaseController;

/**
 * The list of the user's to-dos over all chats; the listener hears which to-do the user opened.
 */
public interface MyTodosController extends BaseController {

    void setOpenTodoActionListener(ActionListener<Todo> openTodoActionListener);
}
