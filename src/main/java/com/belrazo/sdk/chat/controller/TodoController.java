package com.belrazo.sdk.chat.controller;

import androidx.fragment.app.Fragment;

import com.belrazo.sdk.common.BaseController;

/**
 * The detail screen of a to-do.
 */
public interface TodoController extends BaseController {

    Fragment createTodoDetailFragment(TodoDetailActionListener actionListener);

    /**
     * The host of a to-do detail screen.
     */
    interface TodoDetailActionListener {
        /** Opens a to-do from the detail panel. */
        void onOpenTodo(com.belrazo.binder.model.entity.BaseTaskEntity task, boolean autoFocusEditText);

        /** Closes the detail panel. */
        void onClose();
    }
}
