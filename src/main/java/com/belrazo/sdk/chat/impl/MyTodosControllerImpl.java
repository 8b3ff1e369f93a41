package com.belrazo.sdk.chat.impl;

import com.belrazo.sdk.chat.controller.MyTodosController;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;

/**
 * Registered under "MyTodosController" while in use, like the other list controllers.
 */
public class MyTodosControllerImpl implements MyTodosController {

    private ActionListener<Todo> openTodoActionListener;

    public MyTodosControllerImpl() {
        ActionListenerManager.getInstance().putObject(null, ActionListenerManager.TAG_MY_TODOS_CONTROLLER, this);
    }

    public ActionListener<Todo> getOpenTodoActionListener() {
        return openTodoActionListener;
    }

    @Override
    public void setOpenTodoActionListener(ActionListener<Todo> openTodoActionListener) {
        this.openTodoActionListener = openTodoActionListener;
    }

    @Override
    public void cleanup() {
        setOpenTodoActionListener(null);
        ActionListenerManager.getInstance().removeObject(null, ActionListenerManager.TAG_MY_TODOS_CONTROLLER);
    }
}
