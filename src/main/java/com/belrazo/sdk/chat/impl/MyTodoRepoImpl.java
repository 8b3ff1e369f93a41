package com.belrazo.sdk.chat.impl;

import android.os.Looper;

import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.chat.repo.MyTodoRepo;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import com.belrazo.binder.model.entity.TaskEntity;

import app.callback.Callback;
import app.callback.TeamSyncListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MyTodoRepoImpl extends BaseToDoRepo implements MyTodoRepo {

    private static final String logTag = "MyTodoRepoImpl";

    /**
     * Off the main thread, waits until fetchTeams reports back and returns the list that the
     * callback filled. On error it stays empty and the error is only logged.
     */
    @Override
    public List<Todo> getAssignToMeTodos() {
        Log.i(logTag,"getAssignToMeTodos() called");
        final List<Todo> todos = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        // A new interactor is made on every call, and sync is stopped before fetching.
        TeamSyncListener todoInteractor = InteractorFactory.getInstance().makeMyTodoListInteractor();
        todoInteractor.stopSync();
        todoInteractor.fetchTeams(new Callback<List<TaskEntity>>() {
            @Override
            public void onCompleted(List<TaskEntity> taskList) {
                try {
                    for (TaskEntity task : taskList) {
                        todos.add(new TodoImpl(task));
                    }
                } finally {
                    done.countDown();
                }
            }

            @Override
            public void onError(int i, String s) {
                Log.e(logTag, "getAssignToMeTodos: onError() called with: errorCode = {}, message = {}", i, s);
                done.countDown();
            }
        });
        // The answer is delivered on the main thread, so waiting there would block it for good: on
        // the main thread the list is returned at once and filled when the answer comes.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                done.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Log.i(logTag,"getAssignToMeTodos() returned: "+todos);
        return todos;
    }
}
