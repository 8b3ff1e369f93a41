package com.belrazo.sdk.chat.repo;

import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;
import com.belrazo.binder.model.entity.TaskEntity;
import app.callback.Callback;
import app.callback.TeamSyncListener;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's to-dos over all chats.
 */
public interface MyTodoRepo {

    List<Todo> getAssignToMeTodos();
}
