package com.belrazo.sdk.chat.impl;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.sdk.chat.controller.TodoController;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import com.belrazo.binder.model.entity.BaseTaskEntity;
import app.binder.model.FeedItem;

import org.parceler.Parcels;

import todo.TodoDetailsFragment;

import core.AppContext;

public class TodoControllerImpl implements TodoController
{
    private static final String TAG = TodoControllerImpl.class.getSimpleName();

    private final Todo todo;

    public TodoControllerImpl(Todo todo)
    {
        this.todo = todo;
        ActionListenerManager.getInstance().putObject(todo.getChat().getId(), "TodoController", this);
    }

    private Fragment createTaskFragment(TaskEntity taskEntity)
    {
        Bundle args = new Bundle();
        BinderTodoVO binderTodoVO = new BinderTodoVO();
        binderTodoVO.copyFrom(taskEntity);
        args.putParcelable("BinderTodoVO", Parcels.wrap(binderTodoVO));
        TodoDetailsFragment todoDetailsFragment = new TodoDetailsFragment();
        todoDetailsFragment.setArguments(args);
        return todoDetailsFragment;
    }

    private Fragment createFlowFragment(FeedItem feedItem)
    {
        String fragmentName = null;

        Log.i(TAG, "navigateToFlow");
        // Without a feed item there is nothing to show, so the caller receives null.
        if (feedItem == null) {
            Log.w(TAG, "navigateToFlow: no binder flow object!");
            return null;
        }

        // Only base object type 40 sets a class name. For any other type, fragmentName is still
        // null when it is passed to Fragment.instantiate.
        if (feedItem.getBaseObjectType() == 40) {
            fragmentName = TodoDetailsFragment.class.getName();
        }
        Bundle args = new Bundle();
        BinderFlowVO vo = new BinderFlowVO();
        vo.copyFrom(feedItem);
        // The flow detail opens with the keyboard hidden and with focus cleared from its edit
        // text.
        args.putBoolean("arg_flow_detail_show_keyboard", false);
        args.putParcelable("BinderFlowVO", Parcels.wrap(vo));
        args.putBoolean("extra_need_clear_focus_for_edittext", true);
        return Fragment.instantiate(AppContext.getContext(), fragmentName, args);
    }

    @Override
    public Fragment createTodoDetailFragment(TodoDetailActionListener actionListener)
    {
        Log.i(TAG, "createTodoDetailFragment() called with actionListener = {}", actionListener);
        if (todo == null) {
            return null;
        }
        BaseTaskEntity absTodo = ((TodoImpl) todo).getAbsTodo();
        // Any entity that is not a TaskEntity goes down the flow path. Passing another subtype
        // that is not a FeedItem would make the cast throw ClassCastException.
        if (absTodo instanceof TaskEntity) {
            return createTaskFragment((TaskEntity) absTodo);
        } else {
            return createFlowFragment((FeedItem) absTodo);
        }
    }

    @Override
    public void cleanup()
    {
        // Uses the same chat id and key as the constructor, so the registration made there is
        // removed.
        ActionListenerManager.getInstance().removeObject(todo.getChat().getId(), "TodoController");
    }
}
