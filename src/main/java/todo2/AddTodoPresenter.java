/*
 * Runs a filtered task search for a message, then starts a set of binder follow-up calls, and
 * closes the view once all of them have answered. attachBinder must come first, since it creates
 * the services that addTodo and cleanup use. addTodo counts the search as one pending operation,
 * and each follow-up that its arguments enable adds one more. Every callback, success or error,
 * lowers the count through decrementPending. The view is hidden and closed when the count reaches
 * zero.
 */
package todo2;

import util.StringUtils;

import app.binder.model.BoardUser;

import app.callback.BinderApi2;
import app.callback.BinderInteractor;
import app.callback.BinderRepository;
import app.callback.Callback;
import app.callback.TaskRepository;
import app.callback.TodoListInteractor;
import app.callback.TodoProfileInteractor;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AddTodoPresenter extends BasePresenter<AddTodoView, UserBinder> {
    private final static String TAG = "a";

    private TaskRepository todoService;
    private BinderApi2 remover;
    /**
     * Shared by every addTodo call and its follow-ups and never reset, so overlapping addTodo
     * calls are counted together.
     */
    private AtomicInteger pendingCount = new AtomicInteger(0);
    private Binder2 binder;
    /**
     * Assigned only inside the search's onCompleted, so the sync helpers below run only after
     * that.
     */
    private BinderInteractor binderSyncer;

    /**
     * Returns true when this decrement brings the count to zero or below. Example: with the search
     * and two follow-ups the count is 3, and only the third decrement, in any order, hides
     * progress and closes the view.
     */
    private boolean decrementPending() {
        if (pendingCount.decrementAndGet() <= 0) {
            // When no view is attached, the count is still lowered and true is still returned.
            if (view != null) {
                view.hideProgress();
                view.onClose();
            }
            return true;
        }
        return false;
    }

    /**
     * Only a true flag starts a call, so setSyncEnabled is only ever passed true.
     */
    private void syncGroup(boolean syncGroup) {
        if (syncGroup) {
            pendingCount.incrementAndGet();
            binderSyncer.setSyncEnabled(syncGroup, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    decrementPending();
                }

                @Override
                public void onError(int errorCode, String message) {
                    decrementPending();
                }
            });
        }
    }

    private void syncItem(UserBase userBase){
        if (userBase != null){
            pendingCount.incrementAndGet();
            // For a team user a permission call is also made; it has a null callback and is not
            // counted, so closing the view does not wait for it.
            if(userBase instanceof BoardUser && ((BoardUser) userBase).isFromTeam())
                remover.applyPermissions(Collections.singletonList(userBase.getUserId()), true, true,true, null);
            binderSyncer.updateSettings(userBase, false, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    decrementPending();
                }

                @Override
                public void onError(int errorCode, String message) {
                    decrementPending();
                }
            });
        }
    }
    private void syncById(long binderId) {
        // Zero or negative ids are skipped and add nothing to the count.
        if (binderId > 0) {
            pendingCount.incrementAndGet();
            binderSyncer.setBinderPinned(binderId, true, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    decrementPending();
                }

                @Override
                public void onError(int errorCode, String message) {
                    decrementPending();
                }
            });
        }
    }
    private void syncOther(long userId) {
        // Zero or negative ids are skipped and add nothing to the count.
        if (userId > 0) {
            pendingCount.incrementAndGet();
            binderSyncer.deleteBinderById(userId, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    decrementPending();
                }

                @Override
                public void onError(int errorCode, String message) {
                    decrementPending();
                }
            });
        }
    }
    private void syncByName(String binderName) {
        // A null or empty name skips the hide call.
        if (!StringUtils.isEmpty(binderName)) {
            pendingCount.incrementAndGet();
            binderSyncer.setBinderHidden(binderName, true, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    decrementPending();
                }

                @Override
                public void onError(int errorCode, String message) {
                    decrementPending();
                }
            });
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Null checks allow cleanup before attachBinder and repeated cleanup; after it, addTodo
        // needs another attachBinder.
        if (todoService != null) {
            todoService.cleanup();
            todoService = null;
        }
        if (remover != null) {
            remover.cleanup();
            remover = null;
        }
    }

    public void addTodo(final String message,
                        final String binderName,
                        final boolean syncGroup,
                        final long syncId,
                        final UserBase userBase,
                        final long userId,
                        final List<String> assignees,
                        final int page,
                        final int size,
                        final boolean shouldListLocal,
                        final Callback<TaskEntity> callback) {
        Log.i(TAG, "addTodo called with: name = {}, offline={}", message, shouldListLocal);
        showProgress();
        // Counts the search itself, so the view cannot close before the search answers.
        pendingCount.incrementAndGet();

        todoService.searchTasksFiltered(message, null, assignees, page, size, shouldListLocal, new Callback<TaskEntity>() {
            @Override
            public void onCompleted(TaskEntity response) {
                Log.i(TAG, "onCompleted called with: response = {}", response);
                // A new interactor is created for every successful search and replaces the one
                // from any earlier call.
                binderSyncer = new TodoProfileInteractor();
                binderSyncer.registerListener(response,null);
                // The five follow-ups are independent; each adds to the count only when its
                // argument is set.
                syncByName(binderName);
                syncGroup(syncGroup);
                syncById(syncId);
                syncOther(userId);
                syncItem(userBase);
                // Removes the search's own count; ret is true only if every follow-up has already
                // answered by this point.
                boolean ret = decrementPending();
                Log.d(TAG, "onCompleted: ret={}", ret);
                // If follow-ups are still pending, the view closes later from their callbacks, and
                // this callback is not called.
                if (ret && callback != null)
                    callback.onCompleted(response);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                // Lowers the count without the zero check, so an error hides progress and shows
                // the message but does not close the view.
                pendingCount.decrementAndGet();
                hideProgress();
                showError(message);
                if (callback != null)
                    callback.onError(errorCode, message);
            }
        });

    }

    /**
     * The to-do is added to the binder given with attachBinder; the user binder is not used.
     */
    @Override
    public void setData(UserBinder data) {
    }


    public void attachBinder(Binder2 binder) {
        this.binder = binder;
        todoService = createTodoService();
        todoService.watchTasks(this.binder, null);
        remover = createRemover();
    }

    /**
     * Package-private factories, so a subclass in this package can supply other TaskRepository and
     * BinderApi2 instances.
     */
    TaskRepository createTodoService(){
        return new TodoListInteractor();
    }

    BinderApi2 createRemover(){ return new BinderRepository(); }
}
