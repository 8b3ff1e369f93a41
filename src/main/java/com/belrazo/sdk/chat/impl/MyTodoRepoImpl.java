package com.belrazo.sdk.chat.impl;

import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.chat.repo.MyTodoRepo;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import com.belrazo.binder.model.entity.TaskEntity;

import app.callback.Callback;
import app.callback.TeamSyncListener;

import java.util.ArrayList;
import java.util.List;

public class MyTodoRepoImpl extends BaseToDoRepo implements MyTodoRepo {

    private static final String logTag = "MyTodoRepoImpl";

    /**
     * Returns the list right after fetchTeams is started, and only the callback fills it. It holds
     * tasks only if the callback ran by then. On error it stays empty and the error is only
     * logged.
     */
    @Override
    public List<Todo> getAssignToMeTodos() {
        Log.i(logTag,"getAssignToMeTodos() called");
        final List<Todo> todos = new ArrayList<>();
        // A new interactor is made on every call, and sync is stopped before fetching.
        TeamSyncListener todoInteractor = InteractorFactory.getInstance().makeMyTodoListInteractor();
        todoInteractor.stopSync();
        todoInteractor.fetchTeams(new Callback<List<TaskEntity>>() {
            @Override
            public void onCompleted(List<TaskEntity> taskList) {
                for (TaskEntity task : taskList) {
                    todos.add(new TodoImpl(task));
                }
            }

            @Override
            public void onError(int i, String s) {
                Log.e(logTag, "getAssignToMeTodos: onError() called with: errorCode = {}, message = {}", i, s);
            }
        });
        Log.i(logTag,"getAssignToMeTodos() returned: "+todos);
        return todos;
    }
}
