package com.belrazo.sdk.chat.repo;

import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;
import app.binder.model.TaskEntity;
import app.callback.Callback;
import app.callback.TeamSyncListener;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's to-dos over all chats.
 */
public interface MyTodoRepo extends BaseRepo<Todo> {

    List<Todo> getAssignToMeTodos();
}
