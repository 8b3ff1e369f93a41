package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.chat.repo.TodoRepo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.util.Log;

import com.belrazo.binder.model.entity.BaseTaskEntity;

import app.callback.Callback;
import app.callback.TaskRepository;

import java.util.ArrayList;
import java.util.List;

public class TodoRepoImpl extends BaseToDoRepo implements TodoRepo
{
    private static final String TAG = TodoRepoImpl.class.getSimpleName();
    private final Chat chat;

    /**
     * Created lazily by fetchTodos or setOnChangedListener. cleanup does not null it, so later
     * calls reuse the same instance.
     */
    private TaskRepository todoListInteractor;
    /**
     * Set to true once loadTasks has run. Reset to false whenever setOnChangedListener cleans up
     * the interactor.
     */
    private boolean initialized = false;
    /**
     * Read when each event arrives, so replacing the listener redirects events from a watch that
     * is already registered.
     */
    private BaseRepo.OnRepoChangedListener<Todo> changedListener;

    public TodoRepoImpl(Chat chat)
    {
        super();
        this.chat = chat;
    }

    private List<Todo> toTodos(List<BaseTaskEntity> taskEntities)
    {
        // taskEntities must be non-null. The list is presized to the input size and keeps its
        // order.
        List<Todo> todos = new ArrayList<>(taskEntities.size());
        for (BaseTaskEntity taskEntity : taskEntities) {
            todos.add(new TodoImpl(taskEntity));
        }
        return todos;
    }

    @Override
    public void cleanup()
    {
        // Releases the base repo's resources first, then the task interactor.
        super.cleanup();
        if (todoListInteractor != null) {
            todoListInteractor.cleanup();
        }
    }

    @Override
    public List<Todo> getList()
    {
        throw new UnsupportedOperationException("Use API fetchTodos() instead.");
    }

    @Override
    public void fetchTodos(final ApiCallback<List<Todo>> callback)
    {
        Log.i(TAG, "fetchTodos() called");
        if (todoListInteractor == null) {
            todoListInteractor = InteractorFactory.getInstance().makeBinderTodoListInteractor();
        }
        // With a non-null callback, loadTodoList always calls loadTasks, whatever the initialized
        // flag says.
        loadTodoList(new Callback<List<BaseTaskEntity>>() {
            @Override
            public void onCompleted(List<BaseTaskEntity> list)
            {
                Log.i(TAG, "fetchTodos() onCompleted called.");
                callback.onCompleted(toTodos(list));
            }

            @Override
            public void onError(int errorCode, String s)
            {
                Log.e(TAG, "fetchTodos() onError called with: errorCode = {}, message = {}", errorCode, s);
                // The message comes from the converted SDK code, not from the interactor's text.
                int code = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String msg = ErrorCodeUtils.convertToSDKErrorMessage(code);
                callback.onError(code, msg);
            }
        });
    }

    @Override
    public void setOnChangedListener(BaseRepo.OnRepoChangedListener<Todo> listener)
    {
        Log.i(TAG, "setTodoEventListener() called with: eventListener = {}", listener);
        // Stored before anything reloads, so events from the new watch reach this listener.
        changedListener = listener;
        // A null listener only releases the interactor and resets initialized. Nothing is
        // reloaded.
        if (listener == null) {
            if (todoListInteractor != null) {
                todoListInteractor.cleanup();
                initialized = false;
            }
        } else {
            // An existing interactor is cleaned up and reused. With initialized reset to false,
            // the loadTodoList(null) below is certain to call loadTasks.
            if (todoListInteractor != null) {
                todoListInteractor.cleanup();
                initialized = false;
            } else {
                todoListInteractor = InteractorFactory.getInstance().makeBinderTodoListInteractor();
            }
            loadTodoList(null);
        }
    }

    private void loadTodoList(Callback<List<BaseTaskEntity>> callback)
    {
        // Asynchronous. If the binder fails to load, nothing is watched or loaded.
        UserBinderUtils.loadBinder(getBinderInteractor(), chat.getId(), new ApiCallback<Binder2>() {
            @Override
            public void onCompleted(Binder2 binderVO)
            {
                Log.e(TAG, "initBinderTodoListInteractor: loadBinder onComplete()");
                todoListInteractor.watchTasks(binderVO, new TaskRepository.TodoListener() {
                    @Override
                    public void onTasksAdded(List<BaseTaskEntity> taskEntities)
                    {
                        if (changedListener != null) {
                            changedListener.onCreated(toTodos(taskEntities));
                        }
                    }

                    @Override
                    public void onTasksRemoved(List<BaseTaskEntity> taskEntities)
                    {
                        if (changedListener != null) {
                            changedListener.onDeleted(toTodos(taskEntities));
                        }
                    }

                    @Override
                    public void onTasksUpdated(List<BaseTaskEntity> taskEntities)
                    {
                        if (changedListener != null) {
                            changedListener.onUpdated(toTodos(taskEntities));
                        }
                    }
                });
                // Example: after setOnChangedListener resets initialized, callback is null and
                // initialized is false, so loadTasks(null) runs and initialized becomes true. A
                // later null-callback load would skip loadTasks, but a fetchTodos call still runs
                // it.
                if (callback != null || !initialized) {
                    todoListInteractor.loadTasks(callback);
                    initialized = true;
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg)
            {
                Log.e(TAG, "initBinderTodoListInteractor: loadBinder onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                // With a null callback, a binder load error is only logged.
                if (callback != null) {
                    int code = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    String msg = ErrorCodeUtils.convertToSDKErrorMessage(code);
                    callback.onError(code, msg);
                }
            }
        });
    }
}
