package app.callback;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.util.Log;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import app.binder.client.LoggerProvider;
import app.binder.model.MeetSettings;
import com.belrazo.binder.model.entity.BaseTaskEntity;
import app.board.helpers.TodoItemFactory;
import meeting.sdk.BinderSdk;
import util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TodoListInteractor implements TaskRepository {
    private final BinderSdk client;
    private BinderObject binder;
    private Map<String, BaseTaskEntity> todoCache = new HashMap<>();
    private TodoListener listener;
    /**
     * Id of the live subscription from loadTasks; it is non-empty only until cancelSubscription
     * runs.
     */
    private String requestId;

    public TodoListInteractor() {
        client = LoggerProvider.getInstance();
    }

    private void handleTodoResponse(ApiResponse apiResponse, Callback<TaskEntity> callback) {
        TaskEntity result = null;
        ResponseData rd = apiResponse.getData();
        if (rd != null) {
            String todoId = rd.getString("todo_id");
            result = new TaskEntity();
            result.setId(todoId);
            result.setObjectId(binder.getObjectId());
        }

        if (callback != null) {
            callback.onCompleted(result);
        }
    }

    /**
     * On SUCCESS the ids in the data string array become entities in the same order, or an empty
     * list if the array is missing; any other status goes to onError.
     */
    private void handleTodoListResponse(ApiResponse apiResponse, Callback<List<BaseTaskEntity>> callback) {
        if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<BaseTaskEntity> items = new ArrayList<>();
            String[] ids = apiResponse.getStringArray("data");
            if (ids != null) {
                for (String id : ids) {
                    BaseTaskEntity item = todoCache.get(id);
                    if (item == null) {
                        String type = client.getObjectIdOf(binder.getObjectId(), id, "todo_type");
                        item = TodoItemFactory.createTodoItem(type);
                        item.setId(id);
                        item.setObjectId(binder.getObjectId());
                        todoCache.put(id, item);
                    }

                    items.add(item);
                }
            }

            if (callback != null) {
                callback.onCompleted(items);
            }
        } else {
            if (callback != null) {
                callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
            }
        }
    }

    /**
     * Non-SUCCESS pushes are dropped without notice.
     */
    private void handleTodoUpdates(ApiResponse apiResponse) {
        if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<BaseTaskEntity> addedTodos = null;
            List<BaseTaskEntity> removedTodos = null;
            List<BaseTaskEntity> updatedTodos = null;
            ResponseData rd = apiResponse.getData();
            if (rd != null) {
                List<ResponseData> todosRD = rd.getList("todos");
                if (todosRD != null) {
                    for (ResponseData td : todosRD) {
                        String id = td.getString("id");
                        // The type is looked up for every entry but used only when an ADD meets an
                        // uncached id.
                        String type = client.getObjectIdOf(binder.getObjectId(), id, "todo_type");
                        String operation = td.getString("operation");
                        if ("ADD".equals(operation)) {
                            BaseTaskEntity item = todoCache.get(id);
                            if (item == null) {
                                item = TodoItemFactory.createTodoItem(type);
                                item.setId(id);
                                item.setObjectId(binder.getObjectId());
                                todoCache.put(id, item);
                            }
                            if (addedTodos == null) {
                                addedTodos = new ArrayList<>();
                            }
                            addedTodos.add(item);
                        } else if ("UPDATE".equals(operation)) {
                            BaseTaskEntity item = todoCache.get(id);
                            if (item != null) {
                                if (updatedTodos == null) {
                                    updatedTodos = new ArrayList<>();
                                }
                                updatedTodos.add(item);
                            }
                        } else if ("DELETE".equals(operation)) {
                            BaseTaskEntity item = todoCache.remove(id);
                            if (item != null) {
                                if (removedTodos == null) {
                                    removedTodos = new ArrayList<>();
                                }
                                removedTodos.add(item);
                            }
                        }
                    }
                }
            }

            // Each kind goes out at most once per push, in the order added, updated, removed, and
            // only for non-empty lists; operations other than ADD, UPDATE and DELETE are ignored.
            if (this.listener != null) {
                if (addedTodos != null && !addedTodos.isEmpty()) {
                    this.listener.onTasksAdded(addedTodos);
                }
                if (updatedTodos != null && !updatedTodos.isEmpty()) {
                    this.listener.onTasksUpdated(updatedTodos);
                }
                if (removedTodos != null && !removedTodos.isEmpty()) {
                    this.listener.onTasksRemoved(removedTodos);
                }
            }
        }
    }

    private void cancelSubscription() {
        if (!StringUtils.isEmpty(requestId)) {
            client.unsubscribe(requestId);
            requestId = null;
        }
    }

    /**
     * Replaces any earlier subscription, so at most one stays open per instance. Unlike the
     * one-off reads, it marks the request with setSubscribe and submits it instead of sending it
     * with a callback.
     */
    @Override
    public void loadTasks(Callback<List<BaseTaskEntity>> callback) {
        // stop last subscription if we still have one
        cancelSubscription();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        requestId = UUID.randomUUID().toString();
        // The response callback is registered under requestId before submitRequest sends a request
        // with that id.
        client.subscribe(requestId, new BinderSdk.BinderResponseCallback() {
            @Override
            public void onInitialResponse(ApiResponse resp, String respId) {
                // retrieve todo list
                handleTodoListResponse(resp, callback);
            }

            @Override
            public void onResponse(ApiResponse resp, String taskId) {
                // handle todo list subscription
                handleTodoUpdates(resp);
            }
        });
        req.setRequestId(requestId);
        req.setObjectId(binder.getObjectId());
        req.setSubscribe(true);
        req.addParameter("property", "todos");

        Log.i("BinderTodoListInteractor", "subscribe(), req={}", req);
        client.submitRequest(req);
    }

    @Override
    public void watchTasks(BinderObject binder, TodoListener listener) {
        if (binder instanceof MeetSettings) {
            Log.w("BinderTodoListInteractor", "init: inner binder not support offline!");
        }

        this.binder = binder;
        this.listener = listener;
    }

    @Override
    public void cleanup() {
        // stop subscription if we still have one
        cancelSubscription();
        this.listener = null;
    }

    /**
     * Behaves as searchTasksFiltered with needCreate true.
     */
    @Override
    @Deprecated
    public void searchTasks(String title, String note, List<String> userIds, int editableEditorType, int completableEditorType, Callback<TaskEntity> callback) {
        searchTasksFiltered(title, note, userIds, editableEditorType, completableEditorType, true, callback);
    }

    /**
     * Sends CREATE_TODO and leaves out an editor type of -1, an empty note and an empty user list.
     * A failure reaches onError through the response callback. A success is reported by one path
     * only: with needCreate true from the value sendRequest returns, with needCreate false from
     * the response callback.
     */
    @Override
    public void searchTasksFiltered(String title, String note, List<String> userIds, int editableEditorType, int completableEditorType, boolean needCreate, Callback<TaskEntity> callback) {
        // An empty title throws here instead of reaching the callback.
        if (TextUtils.isEmpty(title)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }

        ApiRequest req = new ApiRequest("CREATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addParameter("name", title);
        if (!TextUtils.isEmpty(note)) {
            req.addParameter("note", note);
        }

        if (userIds != null && !userIds.isEmpty()) {
            req.addParameter("mentioned_user_ids", userIds);
        }

        if (editableEditorType != -1) {
            req.addParameter("editable_editor_type", editableEditorType);
        }

        if (completableEditorType != -1) {
            req.addParameter("completable_editor_type", completableEditorType);
        }

        Log.i("BinderTodoListInteractor", "createTodo(), req={}", req);
        ApiResponse resp = client.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String taskId) {
                if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (!needCreate) {
                        handleTodoResponse(apiResponse, callback);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                    }
                }
            }
        });

        // For example, with needCreate true and a successful returned response, handleTodoResponse
        // runs here, and the response callback stays silent on success.
        if (resp.isSuccess() && needCreate) {
            handleTodoResponse(resp, callback);
        }
    }

    @Override
    public void loadPendingTasks(Callback<List<BaseTaskEntity>> callback) {
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addParameter("property", "todos");

        Log.i("BinderTodoListInteractor", "retrieveAllTodoList(), req={}", req);
        client.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String taskId) {
                handleTodoListResponse(apiResponse, callback);
            }
        });
    }

    /**
     * The same read as loadPendingTasks plus the is_open flag, handled by the same list handler
     * and cache.
     */
    public void retrieveOpenTodos(Callback<List<BaseTaskEntity>> callback) {
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addParameter("property", "todos");
        req.addFlag("is_open");

        Log.i("BinderTodoListInteractor", "retrieveOpenedTodoList(), req={}", req);
        client.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String taskId) {
                handleTodoListResponse(apiResponse, callback);
            }
        });
    }
}
