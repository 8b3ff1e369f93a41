package todo;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.TodoEntity;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import app.binder.files.BinderObjectPresenter;
import app.callback.BinderInteractor;
import app.callback.Callback;
import app.callback.TaskRepository;
import app.callback.TodoListInteractor;
import app.callback.TodoProfileInteractor;
import app.callback.ViewTokenInteractor;

import com.belrazo.binder.model.entity.BaseTaskEntity;

import app.payload.ItemPayload;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class TodoDetailPresenter extends BinderObjectPresenter<TodoView, TaskEntity> implements BinderInteractor.BinderListener {
    /**
     * Package-visible so that both copy callbacks log under the presenter's tag.
     */
    static final String TAG;
    /**
     * Null until initTodoInteractor runs and again after cleanup. It is package-visible because
     * CopyTodoCallback calls refreshBinders on it to finish a move.
     */
    BinderInteractor todoInteractor;
    /**
     * Set by copyOrMoveTo and read only when a copy succeeds, so the value at that moment decides
     * between the move path and the copy path.
     */
    boolean isMove;
    /**
     * Set by the first step of loadTodoDetail and null until readBinder succeeds.
     */
    private Binder2 fetchedEntity;
    /**
     * Set by the second step of loadTodoDetail, and it can stay null even then, because findTodo's
     * result is stored before its null check.
     */
    private TaskEntity fetchedTodo;
    /**
     * When true, onBinderLoadSuccess first looks up the real task among the pending tasks, so it
     * must be set through setFromMyTodoList before the binder load completes.
     */
    private boolean isFromMyTodoList = false;
    private void initTodoInteractor() {
        if (baseObject != null) {
            if (todoInteractor != null) {
                todoInteractor.cleanup();
            }

            todoInteractor = createTodoInteractor();

            todoInteractor.registerListener(baseObject, this);
            todoInteractor.retrieveBinders(null);
        } else {
            Log.w(TAG, "initTodoInteractor: no base object!");
        }
    }

    private void bindBinderTodo() {


        if (this.view != null) {
            this.view.setTodo(baseObject);
        }

        initTodoInteractor();

        if (!isMockedBaseObject()) {
            loadComments();
        }
    }

    /**
     * Retrieved feed items go straight to the view, and a failed retrieval has no effect.
     */
    private void loadComments() {
        if (this.todoInteractor != null) {
            this.todoInteractor.retrieveTodos(new Callback<List<BinderFeed>>() {
                @Override
                public void onCompleted(List<BinderFeed> newItems) {
                    if (view != null) {
                        view.showNewItems(newItems);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
    }

    /**
     * Like the update and removal callbacks below, this only logs the list and asks the view to
     * reload its attachments; the list itself is not passed on.
     */
    @Override
    public void onAttachmentsAdded(List<TodoEntity> attachments) {
        Log.i(TAG, "onAttachmentsCreated: attachments={}", attachments);


        if (view != null) {
            view.refreshAttachments();
        }
    }

    @Override
    public void onAttachmentsUpdated(List<TodoEntity> attachments) {
        Log.i(TAG, "onAttachmentsUpdated: attachments={}", attachments);


        if (view != null) {
            view.refreshAttachments();
        }
    }

    @Override
    public void onAttachmentsRemoved(List<TodoEntity> attachments) {
        Log.i(TAG, "onAttachmentsDeleted: attachments={}", attachments);


        if (view != null) {
            view.refreshAttachments();
        }
    }

    /**
     * With no interactor this does nothing and no progress appears. Otherwise progress is shown
     * before refreshBinders runs with the callback built by createCallback.
     */
    public void deleteTodo() {
        Log.i(TAG, "delete");
        if (todoInteractor != null) {
            showProgress();
            todoInteractor.refreshBinders(createCallback(Void.class,
                    TAG));
        }
    }

    public void assignTo(UserBase newAssignee) {
        Log.i(TAG, "assignTo: newAssignee={}, mBaseObject={}", newAssignee, baseObject);
        if (todoInteractor == null || baseObject == null) {
            Log.i(TAG, "assignTo: assignee is not changed!");
            return;
        }

        // Clearing an existing assignee counts as a change, a non-null assignee is compared with
        // equals, and null over null is no change. For example, current A with new A skips the
        // call, while current A with new null sends updateSettings(null, true, ...).
        boolean changed = false;
        if (newAssignee == null && baseObject.getAssignee() != null) {
            changed = true;
        } else if (newAssignee != null && !newAssignee.equals(baseObject.getAssignee())) {
            changed = true;
        }
        Log.i(TAG, "assignTo: changed={}", changed);
        if (changed) {
            // Only a successful update tells the view; a failure is only logged.
            todoInteractor.updateSettings(newAssignee, true, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "assignTo: success");
                    if (view != null) {
                        view.onAssigneeChanged();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "assignTo: errorCode={}, message={}", errorCode, message);
                }
            });
            return;
        }
    }

    /**
     * Sends the text and the mentioned members through createBinder, with no media path and zero
     * duration. The view's member display is updated right after the request is sent, without
     * waiting for the result, using both the passed members and the presenter's own members list.
     */
    @Override
    public void sendTextMessage(String text, List<String> members) {
        if (todoInteractor != null) {
            todoInteractor.createBinder(text, members, null, 0, new Callback<BinderMessage>() {
                @Override
                public void onCompleted(BinderMessage entry) {
                    Log.i(TAG, "Todo createComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "Todo createComment(), errorCode={}, message={}", errorCode, message);
                }
            });

            if (view != null) {
                view.showMembers(members, this.members);
            }
        }
    }

    /**
     * Only records the mode and shows it. The copy itself starts later, when processEvent receives
     * type 180 with a target binder.
     */
    public void copyOrMoveTo(boolean isMove) {
        Log.i(TAG, "copyOrMoveTo: isMove={}", isMove);
        this.isMove = isMove;
        if (view != null) {
            view.onCopyOrMoveChanged(isMove);
        }
    }

    /**
     * The media counterpart of sendTextMessage: path and duration are sent with null text and
     * members, and the view gets null as its first argument.
     */
    @Override
    public void sendMediaComment(String path, long duration, String text) {
        if (todoInteractor != null) {
            todoInteractor.createBinder(null, null, path, duration, new Callback<BinderMessage>() {
                @Override
                public void onCompleted(BinderMessage entry) {
                    Log.i(TAG, "Todo createComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "Todo createComment(), errorCode={}, message={}", errorCode, message);
                }
            });

            if (view != null) {
                view.showMembers(null, members);
            }
        }
    }

    /**
     * Progress is shown through the view directly, before the attachment is handed to updateBinder
     * with a callback from createCallback.
     */
    public void deleteTodoAttachment(TodoEntity attachment) {
        Log.i(TAG, "deleteTodoAttachment: attachment={}", attachment);

        if (this.view != null) {
            this.view.showProgress();
        }

        if (this.todoInteractor != null) {
            todoInteractor.updateBinder(attachment,
                    createCallback(Void.class,
                            TAG));
        }
    }

    /**
     * Runs a two-step chain on a new ViewTokenInteractor for each call. First readBinder stores
     * fetchedEntity; only after that does findTodo look up baseObject's sequence, store the result
     * and show its references. A failure at either step logs and shows the message, and baseObject
     * must be set by the time the first step completes.
     */
    public void loadTodoDetail(String token) {
        final ViewTokenInteractor viewTokenInteractor = new ViewTokenInteractor();
        viewTokenInteractor.setViewToken(token);
        viewTokenInteractor.readBinder(new Callback<Binder2>() {
            @Override
            public void onCompleted(Binder2 entity) {
                fetchedEntity = entity;
                viewTokenInteractor.findTodo(baseObject.getSequence(), new Callback<TaskEntity>() {
                    @Override
                    public void onCompleted(TaskEntity entity) {
                        fetchedTodo = entity;
                        if (entity != null) {
                            List<TodoEntity> todoList = entity.getTodoReferences();
                            if (view != null) {
                                view.showAttachments(todoList);
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "loadTodoDetail: findTodo errorCode={}, message={}", errorCode, message);
                        showError(message);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "loadTodoDetail: readBinder errorCode={}, message={}", errorCode, message);
                showError(message);
            }
        });
    }

    /**
     * The id is passed to removeBinder. Success hides progress, while failure is only logged.
     */
    @Override
    public void onPageChanged(long id) {
        if (todoInteractor != null) {
            todoInteractor.removeBinder(id, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "setDueDate errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void onTimestampChanged(long newTime) {
        Log.i(TAG, "setRemindMe: timeInMillis={}", newTime);
        if (todoInteractor != null) {
            // newTime is passed on as the argument of deleteBinderById, and the outcome is only
            // logged.
            todoInteractor.deleteBinderById(newTime,
                    new Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.i(TAG, "setRemindMe: success");
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "setRemindMe: errorCode={}, message={}", errorCode, message);
                        }
                    }
            );
        } else {
            Log.w(TAG, "setRemindMe: remind date is not changed!");
        }
    }

    /**
     * Reads the due date again from baseObject, which must be non-null whenever a view is
     * attached.
     */
    @Override
    public void onSyncStarted2() {


        if (view != null) {
            view.showDueDate(baseObject.getDueDate());
        }
    }

    @Override
    public void completeTodo(boolean isCompleted) {
        Log.i(TAG, "completeTodo: isCompleted={}", isCompleted);

        // Progress is shown only when reopening, yet both outcomes hide it through the view.
        if (!isCompleted) {
            showProgress();
        }

        if (todoInteractor != null) {
            todoInteractor.setNotificationsEnabled(isCompleted, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    if (view != null) {
                        view.hideProgress();
                        view.onCompletedStateChanged(isCompleted);
                    }
                    // 188 announces a completed todo, 189 a reopened one
                    ItemPayload payload = new ItemPayload(isCompleted ? 188 : 189);
                    payload.setData(baseObject);
                    // Posted on the default bus after the view update, so other subscribers
                    // receive the new state together with the task.
                    EventBus.getDefault().post(payload);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "completeTodo: errorCode={}, message={}", errorCode, errorMessage);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Merges files and pages into one list, skipping null or empty ones; for example, 2 files and
     * no pages give a list of 2. If both are missing, it logs and returns without calling the
     * interactor. Otherwise the list goes to deleteItems.
     */
    @Override
    protected void onFilesCreated(List<BinderFile> files, List<PageEntity> pages) {
        Log.d(TAG, "createAttachments()");
        if (todoInteractor != null) {
            List<EntityBase> refs = new ArrayList<>();
            if ((files != null) && (!files.isEmpty())) {
                refs.addAll(files);
            }
            if ((pages != null) && (!pages.isEmpty())) {
                refs.addAll(pages);
            }
            if (refs.isEmpty()) {
                Log.e(TAG, "Todo createAttachments refs can not be null");
                return;
            }
            todoInteractor.deleteItems(refs, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "Todo createAttachments onCompleted called with: response = {}", response);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "Todo createAttachments onError called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * Progress updates are ignored.
     */
    @Override
    public void onProgress(int progress) {
    }

    /**
     * Once the sync finishes, shows loading and reloads the attachments.
     */
    @Override
    public void onSyncCompleted2() {


        if (this.view != null) {
            view.showLoading();
            view.refreshAttachments();
        }
    }

    /**
     * Receives ItemPayload events from the event bus and acts by type, ignoring unlisted types.
     * Every case except 180 calls the view without a null check, so these cases expect a view to
     * be attached.
     */
    @Subscribe
    public void processEvent(ItemPayload payload) {
        switch (payload.getType()) {
            case 221:
                view.refreshAttachments();
                break;

            case 180:
                showProgress();
                // The payload tag must hold a UserBinder, or the cast fails. CopyTodoCallback
                // keeps this target for the logs it posts on completion.
                UserBinder targetBinder = (UserBinder) payload.getTag();
                Log.i(TAG, "ACTION_TODO_COPY_MOVE: targetBinder={}", targetBinder);

                if (todoInteractor != null) {
                    todoInteractor.createUserBinder(targetBinder, new CopyTodoCallback(this, targetBinder));
                }
                break;

            case 228:
                Log.d(TAG, "processEvent: ACTION_FLOW_STEP_ADDED");
                view.onFlowStepAdded();
                break;

            case 230:
                Log.d(TAG, "processEvent: ACTION_FLOW_STEP_EDITED");
                view.onFlowStepEdited();
                break;

            case 229:
                Log.d(TAG, "processEvent: ACTION_REGULAR_OBJECT_EDITED");
                view.onRegularObjectEdited();
                break;
        }
    }

    @Override
    public void onRefreshRequired() {
        if (view != null) {
            view.closeView();
        }
    }

    @Override
    public void onBinderLoadSuccess(boolean isOnline) {
        super.onBinderLoadSuccess(isOnline);

        Log.d(TAG, "onBinderLoadSuccess(), mIsFromMytodoList={}", this.isFromMyTodoList);

        if (isFromMyTodoList) {
            TaskRepository taskRepository = new TodoListInteractor();
            BinderObject todoBinder = new BinderObject();
            todoBinder.setObjectId(baseObject.getBinderId());
            taskRepository.watchTasks(todoBinder, null);
            taskRepository.loadPendingTasks(new Callback<List<BaseTaskEntity>>() {
                @Override
                public void onCompleted(List<BaseTaskEntity> response) {
                    Log.i(TAG, "onCompleted called with: response = {}", response);
                    boolean hasRealBase = false;
                    for (BaseTaskEntity taskBase : response) {
                        if (taskBase instanceof TaskEntity && taskBase.getSequence() == baseObject.getSequence()) {
                            baseObject = (TaskEntity) taskBase;
                            hasRealBase = true;
                            break;
                        }
                    }

                    if (hasRealBase) {
                        bindBinderTodo();
                        if (view != null) {
                            view.showLoading();
                        }
                    } else {
                        Log.e(TAG, "Can't find the real BinderTodo");
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        } else {
            // Outside the personal list, the task is bound at once.
            bindBinderTodo();
        }
    }

    public void deleteComment(BinderFeed item) {
        if (item == null) {
            return;
        }

        todoInteractor.deleteBinder(item.getTodoComment(), new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "Todo deleteComment(), completed.");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "Todo deleteComment(), errorCode={}, message={}", errorCode, message);
            }
        });

    }

    /**
     * Null until readBinder in loadTodoDetail has completed.
     */
    public Binder2 getFetchedEntity() {
        return fetchedEntity;
    }

    /**
     * Null until findTodo completes, and it can remain null if nothing was found.
     */
    public TaskEntity getFetchedTodo() {
        return fetchedTodo;
    }

    /**
     * Called by initTodoInteractor on every bind. A subclass in this package can override it to
     * supply another BinderInteractor.
     */
    BinderInteractor createTodoInteractor() {
        return new TodoProfileInteractor();
    }

    @Override
    public void attachView(TodoView view) {
        super.attachView(view);
    }

    public void updateTitle(@NonNull String title, @NonNull Callback<Void> callback) {
        todoInteractor.leaveBinder(title, callback);
    }

    /**
     * Takes effect only if set before onBinderLoadSuccess runs.
     */
    public void setFromMyTodoList(boolean fromMyTodoList) {
        this.isFromMyTodoList = fromMyTodoList;
    }

    /**
     * Clearing the field makes the null-checked actions above skip their interactor calls after
     * cleanup.
     */
    @Override
    public void cleanup() {
        if (todoInteractor != null) {
            todoInteractor.cleanup();
            todoInteractor = null;
        }
        super.cleanup();
    }

    public void updateComment(BinderFeed todoComment, String text, List<String> members) {
        if (todoComment == null) {
            return;
        }

        todoInteractor.addMembers(todoComment.getTodoComment(), text, members, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "Todo updateTodoComment(), completed.");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "Todo updateTodoComment(), errorCode={}, message={}", errorCode, message);
            }
        });
    }


    static {
        TAG = "l";
    }


    /** Public so the copy callbacks of this package can end the progress and report errors. */
    @Override
    public void hideProgress() {
        super.hideProgress();
    }

    @Override
    public void showError(String message) {
        super.showError(message);
    }
}
