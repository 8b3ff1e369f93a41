package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import app.binder.model.BoardUser;
import app.binder.model.WorkflowStep;
import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import meeting.sdk.BinderSdk;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TaskEntity extends BaseTaskEntity {

    private WorkflowStep workflowStep;
    /**
     * Holds the BinderFeed from getBaseObjectFeed; only BinderFeed instances are stored here,
     * which makes the cast on return hold.
     */
    private EntityBase binder;

    /**
     * Reuses the held feed while the id matches and replaces it when the id differs; an empty id
     * clears it and returns null.
     */
    public BinderFeed getBaseObjectFeed() {
        String itemId = super.getString2("base_object_feed");
        if (!StringUtils.isEmpty(itemId)) {
            if (binder == null || !StringUtils.isEqual(itemId, binder.getId())) {
                binder = new BinderFeed();
                binder.setId(itemId);
                binder.setObjectId(objectId);
            }
        } else {
            binder = null;
        }
        return (BinderFeed) binder;
    }

    public List<TodoEntity> getTodoReferences() {
        final List<TodoEntity> todoList = new ArrayList<>();

        ArrayList<String> ids = super.getStringList("todo_references");
        if (ids != null) {
            for (String todoId : ids) {
                TodoEntity todo = new TodoEntity();
                todo.setId(todoId);
                todo.setObjectId(objectId);

                List<EntityBase> refrenceList = todo.getReferences();
                if (!todo.isOriginalFileDeleted() && refrenceList != null && !refrenceList.isEmpty()) {
                    todoList.add(todo);
                }
            }
        }

        return todoList;
    }

    /**
     * The step is stored only once found. If the list is still empty after createBinder returns,
     * null is returned and the next call sends the request again.
     */
    public WorkflowStep getWorkflowStep() {
        if (workflowStep == null) {
            final List<WorkflowStep> steps = new ArrayList<>();
            String requestId = UUID.randomUUID().toString();
            ApiRequest request = new ApiRequest("GET_WORKFLOW_STEP_BY_BASE_OBJECT");
            request.setRequestId(requestId);
            request.setObjectId(objectId);
            request.addParam("base_object_id", this.id);

            client.createBinder(request, new BinderSdk.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse apiResponse, String s) {
                    if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                        ResponseData data = apiResponse.getData();
                        if (data != null) {
                            String workflowId = data.getString("workflow_id");

                            String stepId = data.getString("step_id");

                            // A reply without a step_id adds nothing, which leads to the null
                            // result below.
                            if (!TextUtils.isEmpty(stepId)) {
                                WorkflowStep step = new WorkflowStep(objectId, stepId);
                                steps.add(step);
                            }
                        }
                    }
                }
            });

            if (steps.isEmpty()) {
                return null;
            }
            workflowStep = steps.get(0);
        }
        return workflowStep;
    }

    @Override
    public boolean equals(Object obj) {
        // Objects equal under EntityBase.equals are equal. Otherwise another TaskEntity still
        // counts as equal when the two getComparisonKey() values are ==.
        if (!super.equals(obj)) {
            return obj instanceof TaskEntity && getComparisonKey()==((TaskEntity) obj).getComparisonKey();
        }
        return true;
    }

    public int getCommentCount() {
        return (int) super.getLong("comment_count");
    }

    /**
     * The due date is taken from "due_date".
     */
    @Override
    public long getDueDateMillis() {
        return super.getLong("due_date");
    }

    public int getCompletableEditorType() {
        return getInt("completable_editor_type");
    }

    public int getEditableEditorType() {
        return getInt("editable_editor_type");
    }

    public String getPin() {
        return getString2("pin");
    }

    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    @Override
    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    @Override
    public String getBinderId() {
        return super.getString2("binder_id");
    }

    /**
     * Builds a new BoardUser on every call, even when the assignee property is empty; getCreator
     * works the same way.
     */
    public BoardUser getAssignee() {
        return new BoardUser(objectId, getString2("assignee"));
    }

    public boolean isCompleted() {
        return getBoolean("is_completed");
    }

    public String getName() {
        return getString2("name");
    }

    public BoardUser getCreator() {
        return new BoardUser(objectId, getString2("creator"));
    }

    public long getSequence() {
        return getLong("sequence");
    }

    public long getReminderTime() {
        return getLong("reminder_time");
    }

    /**
     * getDueTime, getDueDate and getDueDateMillis all read the same due_date property.
     */
    public long getDueTime() {
        return getLong("due_date");
    }

    public long getDueDate() {
        return getLong("due_date");
    }

    public int getType() {
        return getInt("type");
    }

    public void setItemId(String itemId) {
        setId(itemId);
    }

    /** The latest feed about the task, or null. */
    public BinderFeed getLastFeed() {
        String feedId = super.getString2("last_feed");
        if (StringUtils.isEmpty(feedId)) {
            return null;
        }
        BinderFeed feed = new BinderFeed();
        feed.setId(feedId);
        feed.setObjectId(objectId);
        return feed;
    }

    public String getNote() {
        return getString2("note");
    }

    /** The attachments of the task (its to-do references). */
    public List<TodoEntity> getReferences() {
        return getTodoReferences();
    }
}
