package app.callback;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.TodoEntity;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;

import app.binder.client.LoggerProvider;
import org.greenrobot.eventbus.EventBus;
import app.board.helpers.FileNameUtils;
import app.binder.model.OrgInfo;

import app.binder.model.WorkflowStep;
import app.payload.Envelope;
import meeting.sdk.BinderSdk;
import app.signing.SignatureFlowParams;
import util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static api.ApiResponse.ResponseStatus.SUCCESS;

/**
 * Binds one task and one listener at a time; the subscription ids and entity caches below belong
 * to that task, so reusing an instance for another task needs `cleanup` between them.
 */
public class TodoProfileInteractor implements BinderInteractor {

    private static final String TAG = "TodoProfileInteractor";

    /**
     * Action names passed to the `ApiRequest` constructor. `UPDATE_TODO` is shared by several
     * methods that differ only in which data items they add.
     */
    private static final String BOARD_COPY_TODO = "BOARD_COPY_TODO";
    private static final String SUBSCRIBE_BOARD_TODO = "SUBSCRIBE_BOARD_TODO";
    private static final String UNSUBSCRIBE_BOARD_TODO = "UNSUBSCRIBE_BOARD_TODO";
    private static final String TODO_DELETE_REFERENCE = "TODO_DELETE_REFERENCE";
    private static final String UPDATE_TODO = "UPDATE_TODO";
    private static final String UPDATE_WORKFLOW_STEP = "UPDATE_WORKFLOW_STEP";
    private static final String RETRIEVE_LIST = "RETRIEVE_LIST";
    private static final String DELETE_TODO_COMMENT = "DELETE_TODO_COMMENT";
    private static final String UPDATE_TODO_COMMENT = "UPDATE_TODO_COMMENT";
    private static final String CREATE_TODO_COMMENT = "CREATE_TODO_COMMENT";
    private static final String UPLOAD_TODO_COMMENT = "UPLOAD_TODO_COMMENT";
    private static final String TODO_CREATE_REFERENCE = "TODO_CREATE_REFERENCE";
    private static final String TRANSFER_ACTIONS = "TRANSFER_ACTIONS";
    private static final String TODO_SET_REMINDER = "TODO_SET_REMINDER";
    private static final String DELETE_TODO = "DELETE_TODO";
    private static final String ASSIGN_TODO = "ASSIGN_TODO";

    /**
     * Keys for data items and arguments. `PARAM_ACTIVITIES` and `PARAM_REFERENCES` hold the same
     * strings as `PROP_ACTIVITIES` and `PROP_REFERENCES`. The `PARAM_` form is used to read lists
     * out of responses, and the `PROP_` form is sent as the property to subscribe to.
     */
    private static final String PARAM_TODO_ID = "todo_id";
    private static final String PARAM_TO_BOARD_ID = "to_board_id";
    private static final String PARAM_DUE_TIME = "due_time";
    private static final String PARAM_REMINDER_TIME = "reminder_time";
    /**
     * The key string is sent exactly as written here, spelling included, so editing the literal
     * changes the key the request carries.
     */
    private static final String PARAM_SUPRESS_USER_ACTIVITY = "supress_user_activity";
    private static final String PARAM_ASSIGNEE_USER_ID = "assignee_user_id";
    private static final String PARAM_ASSIGNEE_ITEM_ID = "assignee_item_id";
    private static final String PARAM_TEAM_ID = "team_id";
    private static final String PARAM_ACTIVITIES = "todo_activities";
    private static final String PARAM_REFERENCES = "todo_references";
    private static final String PARAM_ID = "id";
    private static final String PARAM_OPERATION = "operation";
    private static final String PARAM_EVENT = "event";
    private static final String PARAM_NAME = "name";
    private static final String PARAM_NOTE = "note";
    private static final String PARAM_SUPRESS_FEED = "supress_feed";
    private static final String PARAM_EDITABLE_EDITOR_TYPE = "editable_editor_type";
    private static final String PARAM_COMPLETABLE_EDITOR_TYPE = "completable_editor_type";
    private static final String PARAM_STEP_ID = "step_id";
    private static final String PARAM_DUE_DATE = "due_date";
    private static final String PARAM_TMP_BOARD_ID = "tmp_board_id";
    private static final String PARAM_TMP_BOARD_VIEW_TOKEN = "tmp_board_view_token";
    private static final String PARAM_SEQUENCE = "sequence";
    private static final String PARAM_TODO = "todo";
    private static final String PARAM_PROPERTY = "property";
    private static final String PARAM_COMMENT_ID = "comment_id";
    private static final String PARAM_TEXT = "text";
    private static final String PARAM_MENTIONED_USERS = "mentioned_user_ids";
    private static final String PARAM_IS_MODIFIED = "is_modified";
    private static final String PARAM_PATH = "path";
    private static final String PARAM_DURATION = "duration";
    private static final String PARAM_ITEM_ID = "item_id";
    private static final String PARAM_FILES = "files";
    private static final String PARAM_PAGES = "pages";
    private static final String PARAM_IS_COMPLETE = "is_complete";
    private static final String PARAM_IS_FAVORITE = "is_favorite";
    private static final String PARAM_FROM_USER = "from_user";
    private static final String PARAM_TO_USER = "to_user";
    private static final String PARAM_TODOS = "todos";

    /**
     * Sent as the `property` data item by `retrieveBinders` and `retrieveTodos` to pick which list
     * the subscription follows.
     */
    private static final String PROP_REFERENCES = "todo_references";
    private static final String PROP_ACTIVITIES = "todo_activities";

    /**
     * Operation values read from each entry of a subscription update. Entries with any other
     * value, or with none, are skipped by both update handlers.
     */
    private static final String OP_ADD = "ADD";
    private static final String OP_UPDATE = "UPDATE";
    private static final String OP_DELETE = "DELETE";

    /**
     * Event names matched in `handleTodoUpdate`. Other names in the event list cause no listener
     * call.
     */
    private static final String EVENT_TODO_UPDATED = "TODO_UPDATED";
    private static final String EVENT_TODO_DELETED = "TODO_DELETED";
    private static final String EVENT_TODO_REMINDER_UPDATED = "TODO_REMINDER_UPDATED";

    /**
     * Codes posted on `EventBus` after `setNotificationsEnabled` succeeds. 514 is chosen when
     * `completed` is true and 513 otherwise.
     */
    private static final int APP_BOARD_TODO_COMPLETED = 514;
    private static final int APP_BOARD_TODO_INCOMPLETED = 513;

    /**
     * Taken once when the instance is built. Every request goes through this field except the one
     * in `leaveBinder`, which asks `LoggerProvider` again.
     */
    private BinderSdk requestManager = LoggerProvider.getInstance();

    /**
     * Set only by `registerListener`. Almost every method dereferences it without a check, so
     * calling them before a non-null task is registered throws `NullPointerException`.
     */
    private TaskEntity todo;
    /**
     * May be null; every handler checks it before calling, so updates that arrive with no listener
     * are dropped.
     */
    private BinderInteractor.BinderListener listener;

    /**
     * Each id, when non-empty, is the UUID used both as the subscribe request's id and as the key
     * given to `fetchBinder` and later to `removeDeviceToken`. Null or empty means there is
     * nothing to drop.
     */
    private String todoSubscriptionId;
    private String flowSubscriptionId;
    private String activitiesSubscriptionId;
    private String referencesSubscriptionId;

    private Map<String, BinderMessage> comments = new HashMap<>();
    /**
     * Caches keyed by server id, so the initial response and later updates hand out the same
     * entity object for one id. Deletes remove the entry; nothing else clears these maps.
     */
    private Map<String, BinderFeed> activities = new HashMap<>();
    private Map<String, TodoEntity> references = new HashMap<>();

    private void copyTodoTo(String binderId, String userId, boolean addAssigneeAndReminder, final Callback<TaskEntity> callback) {
        Log.d(TAG, "copyTodoTo: binderId={}, withExtraData={}", binderId, addAssigneeAndReminder);

        ApiRequest req = new ApiRequest(BOARD_COPY_TODO);
        // Each one-shot request gets its own UUID. Only the subscription requests reuse an id.
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(todo.getObjectId());
        req.addDataItem(PARAM_TODO_ID, todo.getId());
        req.addDataItem(PARAM_TO_BOARD_ID, binderId);

        if (addAssigneeAndReminder) {
            // A zero time is left out rather than sent as 0. For example, a due date of 0 with a
            // reminder of 1700000000000 sends only `reminder_time`.
            if (todo.getDueDateMillis() != 0) {
                req.addDataItem(PARAM_DUE_TIME, todo.getDueDateMillis());
            }

            if (todo.getReminderTime() != 0) {
                req.addDataItem(PARAM_REMINDER_TIME, todo.getReminderTime());
            }

            // Don't post users activities
            req.addArgument(PARAM_SUPRESS_USER_ACTIVITY, true);
        }

        // `TextUtils.isEmpty` treats null and "" alike, so both skip `assignee_user_id`.
        if (!TextUtils.isEmpty(userId)) {
            req.addDataItem(PARAM_ASSIGNEE_USER_ID, userId);
        }

        Log.d(TAG, "copyTodoTo(), req={}", req);
        // `binderId` is captured in the lambda so the result handler can stamp the new task with
        // the target board as its object id.
        requestManager.createBinder(req, (resp, reqId) -> onCopyTodoResult(callback, binderId, resp, reqId));
    }

    private static void onCopyTodoResult(final Callback<TaskEntity> callback, String binderId, ApiResponse resp, String reqId) {
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData respContent = resp.getContent();

            // A null callback is allowed, and the response is then ignored entirely.
            if (callback != null) {
                String newTodoId = respContent.getStringValue(PARAM_TODO_ID);
                if (!TextUtils.isEmpty(newTodoId)) {
                    TaskEntity uTodo = new TaskEntity();
                    uTodo.setObjectId(binderId);
                    uTodo.setId(newTodoId);
                    callback.onCompleted(uTodo);
                } else {
                    callback.onCompleted(null);
                }
            }

        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Handles the first response of the activities subscription. Each listed id is looked up in
     * `activities`; missing ones are created with that id and the task's object id and cached, so
     * later updates find the same instance. The result keeps response order. An id listed twice
     * appears twice as the same object.
     */
    private void handleActivitiesResponse(ApiResponse resp, final Callback<List<BinderFeed>> callback) {
        // A null response only logs, and the callback is never invoked for this request.
        if (resp == null) {
            Log.w(TAG, "handleActivitiesResponse(), no response content!");
            return;
        }

        if (resp.getStatus() == SUCCESS) {
            List<BinderFeed> activityList = new ArrayList<>();
            ResponseData respContent = resp.getContent();
            if (respContent != null) {
                // Missing content or a missing list still completes, with an empty list rather
                // than an error.
                List<ResponseData> activityObjects = respContent.getDataList(PARAM_ACTIVITIES);
                if (activityObjects != null) {
                    for (ResponseData activityData : activityObjects) {
                        String activityId = activityData.getStringValue(PARAM_ID);
                        BinderFeed activity = activities.get(activityId);
                        if (activity == null) {
                            activity = new BinderFeed();
                            activity.setId(activityId);
                            activity.setObjectId(todo.getObjectId());
                            activities.put(activityId, activity);
                        }

                        activityList.add(activity);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(activityList);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Applies a pushed change set to the activities cache. `ADD` reuses or creates the cached
     * entity. `UPDATE` is reported only for ids already cached. `DELETE` removes the entry and is
     * reported only if it was present. A non-success status is dropped silently, and the results
     * go to the listener rather than any callback.
     */
    private void handleActivitiesUpdate(ApiResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleActivitiesUpdate(), no response content!");
            return;
        }

        if (resp.getStatus() == SUCCESS) {
            List<BinderFeed> addedComments = new ArrayList<>();
            List<BinderFeed> udpatedComments = new ArrayList<>();
            List<BinderFeed> deletedComments = new ArrayList<>();

            ResponseData respContent = resp.getContent();
            if (respContent != null) {
                List<ResponseData> activityObjects = respContent.getDataList(PARAM_ACTIVITIES);
                if (activityObjects != null) {
                    for (ResponseData activityData : activityObjects) {
                        String Id = activityData.getStringValue(PARAM_ID);
                        String operation = activityData.getStringValue(PARAM_OPERATION);
                        // Example: entries {a, ADD}, {b, UPDATE} with b not cached, then {a,
                        // DELETE}. Added becomes [a], updated stays empty, and removed becomes
                        // [a], leaving `a` out of the cache.
                        if (OP_ADD.equals(operation)) {
                            BinderFeed activity = activities.get(Id);
                            if (activity == null) {
                                activity = new BinderFeed();
                                activity.setId(Id);
                                activity.setObjectId(todo.getObjectId());
                                activities.put(Id, activity);
                            }

                            addedComments.add(activity);
                        } else if (OP_UPDATE.equals(operation)) {
                            BinderFeed activity = activities.get(Id);
                            if (activity != null) {
                                udpatedComments.add(activity);
                            }
                        } else if (OP_DELETE.equals(operation)) {
                            BinderFeed activity = activities.remove(Id);
                            if (activity != null) {
                                deletedComments.add(activity);
                            }
                        }
                    }
                }
            }

            // Listener calls are made in add, update, remove order, each only when its list is
            // non-empty. A batch with nothing matched produces no call at all.
            if (listener != null) {
                if (!addedComments.isEmpty()) {
                    listener.onTodosAdded(addedComments);
                }

                if (!udpatedComments.isEmpty()) {
                    listener.onTodosUpdated(udpatedComments);
                }

                if (!deletedComments.isEmpty()) {
                    listener.onTodosRemoved(deletedComments);
                }
            }
        }
    }

    /**
     * Handles the first response of the references subscription. Caching is the same as for
     * activities, but an entity is returned only when its `getReferences()` list is non-null and
     * non-empty. An entry filtered out this way is still put in `references`, so a later `UPDATE`
     * for it will be reported.
     */
    private void handleReferencesResponse(ApiResponse resp, final Callback<List<TodoEntity>> callback) {
        if (resp == null) {
            Log.w(TAG, "handleReferencesResponse(), no response content!");
            return;
        }

        if (resp.getStatus() == SUCCESS) {
            List<TodoEntity> binderList = new ArrayList<>();
            ResponseData respContent = resp.getContent();
            if (respContent != null) {
                List<ResponseData> refObjects = respContent.getDataList(PARAM_REFERENCES);
                if (refObjects != null) {
                    for (ResponseData pageObject : refObjects) {
                        String Id = pageObject.getStringValue(PARAM_ID);
                        TodoEntity binder = references.get(Id);
                        if (binder == null) {
                            binder = new TodoEntity();
                            binder.setId(Id);
                            binder.setObjectId(todo.getObjectId());
                            references.put(Id, binder);
                        }

                        // Example: response ids x and y, where only x's cached entity has
                        // references. The callback gets [x], while both x and y stay cached.
                        List<EntityBase> todoRefs = binder.getReferences();
                        if (todoRefs != null && !todoRefs.isEmpty()) {
                            binderList.add(binder);
                        }
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(binderList);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Pushed changes to the references cache, with the same `ADD`/`UPDATE`/`DELETE` rules as
     * `handleActivitiesUpdate`, reported through the attachment listener methods. Unlike the
     * initial response, added entities here are not filtered by whether they hold references.
     */
    private void handleReferencesUpdate(ApiResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleReferencesUpdate(), no response content!");
            return;
        }

        if (resp.getStatus() == SUCCESS) {
            List<TodoEntity> addedBinders = new ArrayList<>();
            List<TodoEntity> updatedBinders = new ArrayList<>();
            List<TodoEntity> removedBinders = new ArrayList<>();

            ResponseData respContent = resp.getContent();
            if (respContent != null) {
                List<ResponseData> refObjects = respContent.getDataList(PARAM_REFERENCES);
                if (refObjects != null) {
                    for (ResponseData pageObject : refObjects) {
                        String Id = pageObject.getStringValue(PARAM_ID);
                        String operation = pageObject.getStringValue(PARAM_OPERATION);

                        if (OP_ADD.equals(operation)) {
                            TodoEntity binder = references.get(Id);
                            if (binder == null) {
                                binder = new TodoEntity();
                                binder.setId(Id);
                                binder.setObjectId(todo.getObjectId());
                                references.put(Id, binder);
                            }

                            addedBinders.add(binder);
                        } else if (OP_UPDATE.equals(operation)) {
                            TodoEntity binder = references.get(Id);
                            if (binder != null) {
                                updatedBinders.add(binder);
                            }
                        } else if (OP_DELETE.equals(operation)) {
                            TodoEntity binder = references.remove(Id);
                            if (binder != null) {
                                removedBinders.add(binder);
                            }
                        }
                    }
                }
            }

            // Add, update, remove order again, each call skipped when its list is empty.
            if (this.listener != null) {
                if (!addedBinders.isEmpty()) {
                    this.listener.onAttachmentsAdded(addedBinders);
                }

                if (!updatedBinders.isEmpty()) {
                    this.listener.onAttachmentsUpdated(updatedBinders);
                }

                if (!removedBinders.isEmpty()) {
                    this.listener.onAttachmentsRemoved(removedBinders);
                }
            }
        }
    }

    /**
     * Result handler for `setItemsCompleted`. It maps success to `onCompleted(null)` and any other
     * status to `onError`, and does nothing when the callback is null.
     */
    private static void onCreateReferencesResult(final Callback<Void> callback, ApiResponse resp, String reqId) {
        if (resp.getStatus() == SUCCESS) {
            if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Result handler for `leaveBinder`. It logs the response before the null-callback check, so
     * the log appears even when no one listens. It tests `isSuccess()` rather than comparing the
     * status.
     */
    private static void onSetAssigneeResult(final Callback<Void> callback, ApiResponse resp, String reqId) {
        Log.d(TAG, "setAssignee(), req={}", resp);

        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onCompleted(null);
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Reports failures only. `updateNameAndNote` reports success itself from the value
     * `createBinder` returns, so a success path here would complete the callback a second time.
     */
    private static void onUpdateResult(final Callback<Void> callback, ApiResponse resp, String reqId) {
        if (resp.getStatus() != SUCCESS) {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Result handler for `updateFlowStep`, completing with null on `isSuccess()` and forwarding
     * the error otherwise.
     */
    private static void onUpdateFlowStepResult(final Callback<Void> callback, ApiResponse resp, String reqId) {
        Log.d(TAG, "updateFlowStep: resp={}", resp);

        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onCompleted(null);
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    private void subscribeTodo() {
        ApiRequest req = new ApiRequest(SUBSCRIBE_BOARD_TODO);
        if (StringUtils.isEmpty(todoSubscriptionId)) {
            todoSubscriptionId = UUID.randomUUID().toString();
            requestManager.fetchBinder(todoSubscriptionId, new BinderSdk.BinderResponseCallback() {
                @Override
                public void onResponse(ApiResponse resp, String reqId) {
                }

                @Override
                public void onUpdate(ApiResponse resp, String reqId) {
                    handleTodoUpdate(resp);
                }
            });
        }

        req.setRequestId(todoSubscriptionId);
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.setSubscribe(true);

        Log.d(TAG, "subscribe(), req={}", req);
        requestManager.setTransferListener(req);
    }

    private void handleTodoUpdate(ApiResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleTodoUpdate(), no response content!");
            return;
        }

        if (resp.getStatus() == SUCCESS) {
            ResponseData respContent = resp.getContent();
            if (respContent != null) {
                List<ResponseData> eventList = respContent.getDataList(PARAM_EVENT);
                if (eventList != null) {
                    for (ResponseData event : eventList) {
                        String eventName = event.getStringValue(PARAM_NAME);
                        if (EVENT_TODO_UPDATED.equals(eventName)) {
                            if (listener != null) {
                                listener.onSyncCompleted2();
                            }
                        } else if (EVENT_TODO_DELETED.equals(eventName)) {
                            if (listener != null) {
                                listener.onRefreshRequired();
                            }
                        } else if (EVENT_TODO_REMINDER_UPDATED.equals(eventName)) {
                            if (listener != null) {
                                listener.onSyncStarted2();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only while a task subscription exists. It sends `UNSUBSCRIBE_BOARD_TODO` with a new
     * request id and no callback, then drops the subscription key. Clearing the field makes the
     * next `subscribeTodo` create a new id and callback.
     */
    private void unsubscribeTodo() {
        if (!StringUtils.isEmpty(todoSubscriptionId)) {
            ApiRequest req = new ApiRequest(UNSUBSCRIBE_BOARD_TODO);
            req.setRequestId(UUID.randomUUID().toString());
            req.setItemId(todo.getId());
            req.setObjectId(todo.getObjectId());

            Log.d(TAG, "unsubscribe(), req={}", req);
            // A null callback is passed, so the outcome of the unsubscribe request is never
            // reported.
            requestManager.createBinder(req, null);
            requestManager.removeDeviceToken(todoSubscriptionId);
            todoSubscriptionId = null;
        }
    }

    /**
     * Unlike the task subscription, only the local key is dropped here; no unsubscribe request is
     * sent. The same holds for the flow-step and reference variants below.
     */
    private void unsubscribeActivities() {
        if (!StringUtils.isEmpty(activitiesSubscriptionId)) {
            requestManager.removeDeviceToken(activitiesSubscriptionId);
            activitiesSubscriptionId = null;
        }
    }

    private void unsubscribeFlowSteps() {
        if (!StringUtils.isEmpty(flowSubscriptionId)) {
            requestManager.removeDeviceToken(flowSubscriptionId);
            flowSubscriptionId = null;
        }
    }

    private void unsubscribeReferences() {
        if (!StringUtils.isEmpty(referencesSubscriptionId)) {
            requestManager.removeDeviceToken(referencesSubscriptionId);
            referencesSubscriptionId = null;
        }
    }

    /**
     * Removes one reference from the task by sending its id in a one-element array. `withFeed` is
     * sent unchanged as the `supress_feed` argument. `updateBinder` calls this with false. Success
     * and failure both arrive through the asynchronous callback.
     */
    public void deleteReference(TodoEntity binder, boolean withFeed, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest(TODO_DELETE_REFERENCE);
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem(PARAM_REFERENCES, new String[]{binder.getId()});
        req.addArgument(PARAM_SUPRESS_FEED, withFeed);

        Log.d(TAG, "deleteReference(), req={}", req);
        requestManager.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                if (resp.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends name and note together, even when either is null. Completion is reported as soon as
     * the value returned by `createBinder` is accepted, and the asynchronous handler reports only
     * errors. A callback can therefore see `onCompleted` and then `onError` for the same request.
     */
    public void updateNameAndNote(String name, String note, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest(UPDATE_TODO);
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem(PARAM_NAME, name);
        req.addDataItem(PARAM_NOTE, note);

        Log.d(TAG, "update: req={}", req);
        ApiResponse resp = requestManager.createBinder(req, (resp1, reqId) -> onUpdateResult(callback, resp1, reqId));
        if (resp.isAccepted() && callback != null) {
            callback.onCompleted(null);
        }
    }

    /**
     * Same `UPDATE_TODO` action, but unlike the name and note updates it waits for the
     * asynchronous response before completing.
     */
    public void updateEditorType(int editableType, int completableType, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest(UPDATE_TODO);
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem(PARAM_EDITABLE_EDITOR_TYPE, editableType);
        req.addDataItem(PARAM_COMPLETABLE_EDITOR_TYPE, completableType);

        Log.d(TAG, "updateEditorType: req={}", req);
        requestManager.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                if (resp.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    public void updateFlowStep(String name, String note, long dueDate, String userId, int editableType, int completableType, SignatureFlowParams flowParams, @Nullable final Callback<Void> callback) {
        ApiRequest req = new ApiRequest(UPDATE_WORKFLOW_STEP);
        req.setRequestId(UUID.randomUUID().toString());
        WorkflowStep workflowStep = todo.getWorkflowStep();
        req.setObjectId(workflowStep.getObjectId());
        req.setItemId(workflowStep.getItemId());
        req.addDataItem(PARAM_STEP_ID, workflowStep.getId());

        // A non-empty name is sent twice, as a top-level data item and inside the JSON updates.
        if (!TextUtils.isEmpty(name)) {
            req.addDataItem(PARAM_NAME, name);
        }

        JSONObject updates = new JSONObject();
        try {
            if (!TextUtils.isEmpty(name)) {
                updates.put(PARAM_NAME, name);
            }

            if (note != null) {
                updates.put(PARAM_NOTE, note);
            }

            if (dueDate != 0) {
                updates.put(PARAM_DUE_DATE, dueDate);
            }

            updates.put(PARAM_EDITABLE_EDITOR_TYPE, editableType);
            updates.put(PARAM_COMPLETABLE_EDITOR_TYPE, completableType);
            // With `org.json`, putting a null value removes the key, so a null `userId` leaves
            // `assignee_user_id` out of the updates.
            updates.put(PARAM_ASSIGNEE_USER_ID, userId);

            if (flowParams != null && !TextUtils.isEmpty(flowParams.getBinderId())) {
                req.addDataItem(PARAM_TMP_BOARD_ID, flowParams.getBinderId());
                req.addDataItem(PARAM_TMP_BOARD_VIEW_TOKEN, flowParams.getViewToken());

                TaskEntity todoInfo = flowParams.getTodo();
                if (todoInfo != null) {
                    updates.put(PARAM_SEQUENCE, todoInfo.getSequence());
                } else {
                    // Sequence is left out here, while the temporary board id and token from
                    // `flowParams` are still sent.
                    Log.w(TAG, "updateFlowStep: invalid to-do obj!");
                }
            } else {
                req.addDataItem(PARAM_TMP_BOARD_ID, workflowStep.getTmpBoardId());
                req.addDataItem(PARAM_TMP_BOARD_VIEW_TOKEN, workflowStep.getTmpBoardViewToken());
                updates.put(PARAM_SEQUENCE, todo.getSequence());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The updates go as one serialized JSON string, not as separate data items.
        req.addDataItem(PARAM_TODO, updates.toString());

        Log.d(TAG, "updateFlowStep: req={}", req);
        requestManager.createBinder(req, (resp, reqId) -> onUpdateFlowStepResult(callback, resp, reqId));
    }

    /**
     * Subscribes to the task's references. Any earlier reference subscription is dropped first,
     * and a fresh UUID is made on every call, so only the newest callback stays keyed. The
     * callback receives the initial filtered list once; later changes go to the listener through
     * `handleReferencesUpdate`.
     */
    @Override
    public void retrieveBinders(final Callback<List<TodoEntity>> callback) {
        unsubscribeReferences();
        ApiRequest req = new ApiRequest(RETRIEVE_LIST);
        referencesSubscriptionId = UUID.randomUUID().toString();
        requestManager.fetchBinder(referencesSubscriptionId, new BinderSdk.BinderResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                handleReferencesResponse(resp, callback);
            }

            @Override
            public void onUpdate(ApiResponse resp, String reqId) {
                handleReferencesUpdate(resp);
            }
        });

        req.setRequestId(referencesSubscriptionId);
        req.setObjectId(todo.getObjectId());
        req.setItemId(todo.getId());
        req.setSubscribe(true);
        req.addDataItem(PARAM_PROPERTY, PROP_REFERENCES);

        Log.d(TAG, "subscribeReferences(), req={}", req);
        requestManager.setTransferListener(req);
    }

    /**
     * Rejects a null or empty name by throwing `IllegalArgumentException` before anything is sent.
     * `notShowInFeed` is passed as `supress_feed`. As in `updateNameAndNote`, completion comes
     * from the accepted synchronous return, and the asynchronous handler reports only errors.
     */
    public void updateName(String name, boolean notShowInFeed, final Callback<Void> callback) {
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<name> must not be empty!");
        }

        ApiRequest req = new ApiRequest(UPDATE_TODO);
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem(PARAM_NAME, name);
        req.addArgument(PARAM_SUPRESS_FEED, notShowInFeed);

        ApiResponse resp = requestManager.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                if (resp.getStatus() != SUCCESS) {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });

        if (resp.isAccepted() && callback != null) {
            callback.onCompleted(null);
        }
    }

    /**
     * Subscribes to the task's activity list with the same drop-then-resubscribe pattern as
     * `retrieveBinders`. The callback gets the initial list, and pushed changes go to
     * `onTodosAdded`, `onTodosUpdated` and `onTodosRemoved`.
     */
    @Override
    public void retrieveTodos(final Callback<List<BinderFeed>> callback) {
        unsubscribeActivities();
        ApiRequest req = new ApiRequest(RETRIEVE_LIST);
        activitiesSubscriptionId = UUID.randomUUID().toString();
        requestManager.fetchBinder(activitiesSubscriptionId, new BinderSdk.BinderResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                handleActivitiesResponse(resp, callback);
            }

            @Override
            public void onUpdate(ApiResponse resp, String reqId) {
                handleActivitiesUpdate(resp);
            }
        });

        req.setRequestId(activitiesSubscriptionId);
        req.setObjectId(todo.getObjectId());
        req.setItemId(todo.getId());
        req.setSubscribe(true);
        req.addDataItem(PARAM_PROPERTY, PROP_ACTIVITIES);

        Log.d(TAG, "subscribeActivities(), req={}", req);
        requestManager.setTransferListener(req);
    }

    /**
     * Deletes one comment on the task, identified by the given message's id, while item and object
     * ids come from the task. A null argument is logged and returns without invoking the callback.
     */
    @Override
    public void deleteBinder(@NonNull final BinderMessage activity, final Callback<Void> callback) {
        if (activity == null) {
            Log.w(TAG, "<comment> cannot be null!");
            return;
        }

        ApiRequest req = new ApiRequest(DELETE_TODO_COMMENT);
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem(PARAM_COMMENT_ID, activity.getId());

        Log.d(TAG, "deleteComment: req={}", req);
        requestManager.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                if (resp.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void cleanup() {
        unsubscribeFlowSteps();
        unsubscribeActivities();
        unsubscribeReferences();
        unsubscribeTodo();
    }

    /**
     * Edits the text of an existing comment. The item id is the comment's own id, with the task's
     * object id, and `is_modified` is always sent as true. Mentioned users are added only when the
     * list is non-empty. A null comment or empty text is logged and returns without invoking the
     * callback. This request goes through `openBinder`, not `createBinder`.
     */
    @Override
    public void addMembers(final BinderMessage comment, final String text, final List<String> mentionedUsers, final Callback<Void> callback) {
        if (comment == null) {
            Log.w(TAG, "<comment> cannot be null!");
            return;
        }

        if (StringUtils.isEmpty(text)) {
            Log.w(TAG, "<text> cannot be empty!");
            return;
        }

        ApiRequest req = new ApiRequest(UPDATE_TODO_COMMENT);
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(comment.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem(PARAM_TEXT, text);

        if (mentionedUsers != null && !mentionedUsers.isEmpty()) {
            req.addDataItem(PARAM_MENTIONED_USERS, mentionedUsers);
        }

        req.addDataItem(PARAM_IS_MODIFIED, true);
        Log.d(TAG, "updateComment(), req={}", req);
        requestManager.openBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                if (resp.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Posts a new comment on the task. The action is `UPLOAD_TODO_COMMENT` when `attachPath` is
     * non-empty and `CREATE_TODO_COMMENT` otherwise. With an attachment, text is optional. Without
     * one, empty text throws `IllegalArgumentException` before any request is sent. Example:
     * `attachPath` "" with text "hi" sends `CREATE_TODO_COMMENT` carrying only `text`.
     */
    @Override
    public void createBinder(String text, List<String> mentionedUsers, String attachPath, long duration, final Callback<BinderMessage> callback) {
        ApiRequest req = new ApiRequest(StringUtils.isEmpty(attachPath) ? CREATE_TODO_COMMENT : UPLOAD_TODO_COMMENT);
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());

        if (StringUtils.isNotEmpty(attachPath)) {
            // The path is resolved through `FileNameUtils.getUserFile` with the current user id
            // and sent as an absolute path, together with the given `duration`.
            req.addDataItem(PARAM_PATH, FileNameUtils.getUserFile(attachPath, LoggerProvider.getInstance().getUserId()).getAbsolutePath());
            req.addDataItem(PARAM_DURATION, duration);
        } else if (StringUtils.isEmpty(text)) {
            throw new IllegalArgumentException("createComment(), <text> must not be empty!");
        }

        if (StringUtils.isNotEmpty(text)) {
            req.addDataItem(PARAM_TEXT, text);
        }

        if (mentionedUsers != null && !mentionedUsers.isEmpty()) {
            req.addDataItem(PARAM_MENTIONED_USERS, mentionedUsers);
        }

        Log.d(TAG, "createComment: req={}", req);
        requestManager.openBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                // On success the callback gets a `BinderMessage` holding only the returned
                // `item_id` and the task's object id. If the response has no content, the callback
                // gets `onCompleted(null)`.
                if (resp.getStatus() == SUCCESS) {
                    BinderMessage todoComment = null;
                    ResponseData respContent = resp.getContent();
                    if (respContent != null) {
                        String Id = respContent.getStringValue(PARAM_ITEM_ID);
                        todoComment = new BinderMessage();
                        todoComment.setId(Id);
                        todoComment.setObjectId(todo.getObjectId());
                    }

                    if (callback != null) {
                        callback.onCompleted(todoComment);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends `text` as the task's note, with `notShowInFeed` as `supress_feed`. Completion is
     * reported from the accepted synchronous return, and only errors come back asynchronously.
     */
    @Override
    public void setBinderHidden(String text, boolean notShowInFeed, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest(UPDATE_TODO);
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem(PARAM_NOTE, text);
        req.addArgument(PARAM_SUPRESS_FEED, notShowInFeed);

        ApiResponse resp = requestManager.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                if (resp.getStatus() != SUCCESS) {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });

        if (resp.isAccepted() && callback != null) {
            callback.onCompleted(null);
        }
    }

    /**
     * Sets the task's `due_time` to `dueTime`, with `notShowInFeed` as `supress_feed`, using the
     * same accepted-then-errors-only reporting. `removeBinder` calls this with false.
     */
    @Override
    public void setBinderPinned(long dueTime, boolean notShowInFeed, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest(UPDATE_TODO);
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem(PARAM_DUE_TIME, dueTime);
        req.addArgument(PARAM_SUPRESS_FEED, notShowInFeed);

        Log.d(TAG, "setDueDate(), req={}", req);
        ApiResponse resp = requestManager.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                if (resp.getStatus() != SUCCESS) {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });

        if (resp.isAccepted() && callback != null) {
            callback.onCompleted(null);
        }
    }

    /**
     * Attaches files and pages to the task. Items are split by runtime class into `files` and
     * `pages` id lists, and items of any other type are dropped. Each list is sent only when
     * non-empty, so input of only other types still sends a request with neither. `markCompleted`
     * goes out as `supress_feed`. A null or empty list logs and returns without invoking the
     * callback.
     */
    @Override
    public void setItemsCompleted(List<EntityBase> pagesToComplete, boolean markCompleted, final Callback<Void> callback) {
        if (pagesToComplete == null || pagesToComplete.isEmpty()) {
            Log.w(TAG, "createReferences(), no pages or files!");
            return;
        }

        List<String> fileIds = new ArrayList<>();
        List<String> pageIds = new ArrayList<>();
        for (EntityBase item : pagesToComplete) {
            // `BinderFile` is tested first, so an item that matches it is never also counted as a
            // page.
            if (BinderFile.class.isInstance(item)) {
                fileIds.add(item.getId());
            } else if (PageEntity.class.isInstance(item)) {
                pageIds.add(item.getId());
            }
        }

        ApiRequest req = new ApiRequest(TODO_CREATE_REFERENCE);
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());

        if (!fileIds.isEmpty()) {
            req.addDataItem(PARAM_FILES, fileIds);
        }

        if (!pageIds.isEmpty()) {
            req.addDataItem(PARAM_PAGES, pageIds);
        }

        req.addArgument(PARAM_SUPRESS_FEED, markCompleted);

        Log.d(TAG, "createReferences: req={}", req);
        requestManager.createBinder(req, (resp, reqId) -> onCreateReferencesResult(callback, resp, reqId));
    }

    /**
     * Sets `is_complete`. After success it completes the callback first, then posts an `Envelope`
     * on the default `EventBus` carrying the task's object id, 514 or 513, and the task's
     * sequence. The post happens even with a null callback, but not on failure.
     */
    @Override
    public void setNotificationsEnabled(boolean completed, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest(UPDATE_TODO);
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(this.todo.getId());
        req.setObjectId(this.todo.getObjectId());
        req.addDataItem(PARAM_IS_COMPLETE, completed);

        Log.d(TAG, "markCompleted: req={}", req);
        requestManager.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                if (resp.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }

                    EventBus.getDefault().post(Envelope.createWithPayload(todo.getObjectId(),
                            completed ? APP_BOARD_TODO_COMPLETED : APP_BOARD_TODO_INCOMPLETED,
                            todo.getSequence()));
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Stores the task and listener as given, nulls included. It subscribes to task events only
     * when both are non-null. Calling again while subscribed reuses the existing subscription id
     * and callback and sends a subscribe request for the new task, without unsubscribing the
     * previous one.
     */
    @Override
    public void registerListener(TaskEntity myTodo, BinderInteractor.BinderListener l) {
        this.todo = myTodo;
        this.listener = l;

        if (myTodo != null && l != null) {
            subscribeTodo();
        }
    }

    @Override
    public void leaveBinder(@NonNull String userId, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest(TRANSFER_ACTIONS);
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(todo.getObjectId());

        JSONArray todoList = new JSONArray();
        JSONObject todoItem = new JSONObject();

        try {
            todoItem.put(PARAM_ITEM_ID, todo.getId());
            todoList.put(todoItem);
        } catch (JSONException e) {
            Log.w(TAG, "compose JSON error", e);
            if (callback != null) {
                callback.onError(2022, "compose request body error");
            }
            return;
        }

        // With no current assignee, `from_user` is left out and only `to_user` is sent.
        UserBase user = todo.getAssignee();
        if (user != null) {
            req.addDataItem(PARAM_FROM_USER, user.getUserId());
        }

        req.addDataItem(PARAM_TO_USER, userId);
        req.addDataItem(PARAM_TODOS, todoList);

        Log.d(TAG, "setAssignee(), req={}", req);
        // Sent through a fresh `LoggerProvider.getInstance()` call rather than the
        // `requestManager` field. The result goes to `onSetAssigneeResult`.
        LoggerProvider.getInstance().createBinder(req, (resp, reqId) -> onSetAssigneeResult(callback, resp, reqId));
    }

    @Override
    public void deleteBinderById(long dueTime, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest(TODO_SET_REMINDER);
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem(PARAM_REMINDER_TIME, dueTime);

        Log.d(TAG, "setReminderMe(), req={}", req);
        ApiResponse resp = requestManager.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                if (resp.getStatus() != SUCCESS) {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });

        if (resp.isAccepted() && callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void refreshBinders(final Callback<Void> callback) {
        ApiRequest req = new ApiRequest(DELETE_TODO);
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(todo.getObjectId());
        req.addDataItem(PARAM_TODO_ID, todo.getId());

        Log.d(TAG, "deleteTodo(), req={}", req);
        requestManager.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                if (resp.getStatus() == SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sets `is_favorite` from the argument. Completion is reported from the accepted synchronous
     * return, and only errors arrive later.
     */
    @Override
    public void setSyncEnabled(boolean favorite, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest(UPDATE_TODO);
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addDataItem(PARAM_IS_FAVORITE, favorite);

        ApiResponse resp = requestManager.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                if (resp.getStatus() != SUCCESS) {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });

        if (resp.isAccepted() && callback != null) {
            callback.onCompleted(null);
        }
    }

    /**
     * Sends `ASSIGN_TODO`. With a user it carries the user id and item id, plus `team_id` when the
     * user is an `OrgInfo`. With null it carries only `supress_feed`. Completion is reported on
     * acceptance, with errors later.
     */
    @Override
    public void updateSettings(UserBase user, boolean notShowInFeed, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest(ASSIGN_TODO);
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());

        if (user != null) {
            req.addDataItem(PARAM_ASSIGNEE_USER_ID, user.getUserId());
            req.addDataItem(PARAM_ASSIGNEE_ITEM_ID, user.getId());

            if (user instanceof OrgInfo) {
                OrgInfo orgInfo = (OrgInfo) user;
                req.addDataItem(PARAM_TEAM_ID, orgInfo.getTeamId());
            }
        }

        req.addArgument(PARAM_SUPRESS_FEED, notShowInFeed);

        Log.d(TAG, "assignTo: req={}", req);
        ApiResponse resp = requestManager.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                if (resp.getStatus() != SUCCESS) {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });

        if (resp.isAccepted() && callback != null) {
            callback.onCompleted(null);
        }
    }

    /**
     * Delegates with `notShowInFeed` false, so the empty-name check in `updateName` still throws
     * here.
     */
    public void updateNameWithFeed(String name, final Callback<Void> callback) {
        updateName(name, false, callback);
    }

    /**
     * Delegates to `setBinderPinned` with `notShowInFeed` false, so `dueTime` becomes the new due
     * time.
     */
    @Override
    public void removeBinder(long dueTime, final Callback<Void> callback) {
        setBinderPinned(dueTime, false, callback);
    }

    /**
     * Copies the task to the user's board with no due, reminder or assignee data. A null argument
     * sends nothing and never invokes the callback.
     */
    @Override
    public void createUserBinder(UserBinder binder, final Callback<TaskEntity> callback) {
        if (binder != null) {
            copyTodoTo(binder.getBoardId(), "", false, callback);
        }
    }

    /**
     * Delegates to `deleteReference` with `withFeed` false, which is sent as a false
     * `supress_feed` argument.
     */
    @Override
    public void updateBinder(TodoEntity binderToRemove, final Callback<Void> callback) {
        deleteReference(binderToRemove, false, callback);
    }

    /**
     * Delegates to `setItemsCompleted` with false, so the same file/page split and empty-input
     * rules apply.
     */
    @Override
    public void deleteItems(List<EntityBase> pagesToRemove, final Callback<Void> callback) {
        setItemsCompleted(pagesToRemove, false, callback);
    }

    /**
     * Copies the task to the target board's object id. The assignee is set only when `userId` is
     * non-empty, and due and reminder times are copied only when `includeExtraData` is true.
     */
    @Override
    public void createItem(@NonNull Binder2 targetBinder, String userId, boolean includeExtraData, final Callback<TaskEntity> callback) {
        copyTodoTo(targetBinder.getObjectId(), userId, includeExtraData, callback);
    }
}
