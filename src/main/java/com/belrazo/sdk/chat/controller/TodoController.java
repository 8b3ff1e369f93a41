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
    }
}
