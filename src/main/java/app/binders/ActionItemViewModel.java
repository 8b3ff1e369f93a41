/*
 * Keeps the user's action items (signatures, transactions and tasks) filtered down to those
 * needing attention. It sorts them newest first and counts those enabled after the action list was
 * last accessed. The full list comes from the account manager at construction. Change callbacks
 * from the account and chat managers edit it and re-filter, and a handler re-filters every minute
 * with refresh on, so passed reminder or due times can stamp enabled times. Transaction details
 * are fetched on demand through a BinderRepository and posted to transactionLiveData. onCleared
 * unregisters the listeners and stops the timer.
 */
package app.binders;

import android.app.Application;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableInt;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.impl.UserBinderUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.binder.model.BoardUser;
import app.binder.model.FeedItem;
import app.board.BinderFeatures;
import app.board.ChangeListener;
import app.board.SessionManager;
import app.callback.BinderApi2;
import app.callback.BinderRepository;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import app.config2.ConfigManager;
import app.util.DateUtil;

public class ActionItemViewModel extends AndroidViewModel implements ChangeListener<UserBinder>,
        BinderFeatures.BinderListener {

    /**
     * Holds the unfiltered list as retrieved. onCreated2 and onDeleted2 change this list object in
     * place without calling setValue again.
     */
    private MutableLiveData<List<UserBinder>> bindersLiveData = new MutableLiveData<>();
    /**
     * The filtered, sorted output the fragment observes. A new list is set on each refresh.
     */
    private MutableLiveData<List<UserBinder>> visibleBindersLiveData = new MutableLiveData<>();
    private ObservableInt unreadCount = new ObservableInt();
    /**
     * Public, and also returned by getTransactionLiveData.
     */
    public MutableLiveData<FeedItem> transactionLiveData = new MutableLiveData<>();

    public ActionItemViewModel(@NonNull Application application) {
        super(application);
        SessionManager.getInstance().getAccountManager().addListener(this);
        SessionManager.getInstance().getChatManager().addExtraListener(this);
        // refreshHandler is a field initializer, so it already exists here even though it is
        // declared below. loadBinders fills bindersLiveData before the first tick reads it.
        loadBinders();

        refreshHandler.sendEmptyMessageDelayed(0, 60000);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread creating the view model. Each tick
     * re-filters with refresh on and schedules the next tick 60000 ms later. Only one message
     * stays pending because every other poster clears the queue first.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            refreshList(true);
            refreshHandler.sendEmptyMessageDelayed(0, 1 * 60 * 1000);
        }
    };

    private boolean isActionable(TaskEntity item) {
        long reminder = item.getReminderTime();
        long due = item.getDueTime();

        if (SessionManager.getInstance().getChatManager().isSignatureEnabled() && ConfigManager.getInstance().isEnabled(R.bool.enable_todo)) {
            if (reminder != 0 && reminder <= System.currentTimeMillis() ||
                    due != 0 && DateUtil.isBeforeEndOfToday(due)) {
                return true;
            } else if (reminder == 0) {
                return true;
            }
        }
        return false;
    }

    private void loadBinders() {
        List<UserBinder> listing = SessionManager.getInstance().getAccountManager().retrieve();
        // LiveData.setValue must be called on the main thread, so construction is expected there.
        bindersLiveData.setValue(listing);
        refreshList(false);
    }


    /**
     * Signatures stay visible when created by the current user, transactions when it is the user's
     * turn, and everything else is treated as a task and kept when isActionable passes. Any kept
     * item with an enabled time of 0 gets one stamped, so the first stamp sticks on later passes.
     */
    private void refreshList(boolean refresh) {

        // Assumes the list is non-null, which loadBinders guarantees before any refresh.
        List<UserBinder> userBinders = bindersLiveData.getValue();
        List<UserBinder> visibleBinders = new ArrayList<>();

        for (UserBinder item : userBinders) {
            if (item.getItemType().equals("signature")) {
                SignatureFile signature = new SignatureFile();
                signature.setObjectId(item.getObjectId());
                signature.setItemId(item.getItemId());
                if (isMySignature(signature)) {
                    visibleBinders.add(item);
                    if (item.getEnabledTime() == 0) {
                        UserBinderUtils.setEnabledTime(item, signature.getUpdatedTime(), null);
                    }
                }
            } else if (item.getItemType().equals("transaction")) {
                BinderTransaction transaction = new BinderTransaction();
                transaction.setObjectId(item.getObjectId());
                transaction.setItemId(item.getItemId());
                if (transaction.isMyTurn()) {
                    visibleBinders.add(item);
                    if (item.getEnabledTime() == 0) {
                        UserBinderUtils.setEnabledTime(item, transaction.getUpdatedTime(), null);
                    }
                }
            } else {
                TaskEntity task = new TaskEntity();
                task.setObjectId(item.getObjectId());
                task.setItemId(item.getItemId());
                if (isActionable(task)) {
                    long reminderTime = task.getReminderTime();
                    long dueTime = DateUtil.startOfDay(task.getDueTime());
                    long enabledTime = item.getEnabledTime();


                    // Only timer ticks pass refresh. A passed reminder stamps the reminder time.
                    // Otherwise, with a passed due time, the item is stamped with the due time
                    // when it is earlier than the reminder, else with the creation time. Example:
                    // reminder 0 and a passed due time gives due < 0 false, so the creation time
                    // is used.
                    if (refresh) {
                        if (reminderTime != 0 && reminderTime <= System.currentTimeMillis()) {
                            if (enabledTime == 0) {
                                UserBinderUtils.setEnabledTime(item, task.getReminderTime(), null);
                            }
                        } else if (dueTime != 0 && dueTime <= System.currentTimeMillis()) {
                            if (enabledTime == 0 && dueTime < reminderTime) {
                                UserBinderUtils.setEnabledTime(item, dueTime, null);
                            } else if (enabledTime == 0) {
                                UserBinderUtils.setEnabledTime(item, task.getCreatedTime(), null);
                            }
                        }
                    } else {
                        // Construction and change callbacks stamp an unstamped task with its
                        // creation time. A later tick then sees a non-zero enabled time and leaves
                        // it alone.
                        if (enabledTime == 0) {
                            UserBinderUtils.setEnabledTime(item, task.getCreatedTime(), null);
                        }
                    }

                    visibleBinders.add(item);
                }
            }
        }
        Collections.sort(visibleBinders, binderComparator);
        int unread = 0;
        // An item is unread when its enabled time is later than the stored action-accessed time.
        // Example: accessed 1000 and enabled times 1500 and 900 give an unread count of 1.
        for (UserBinder binder : visibleBinders) {
            if (binder.getEnabledTime() > ProfileInteractorImpl.getInstance().getBinderInfo().getActionAccessedTime()) {
                unread++;
            }
        }
        unreadCount.set(unread);
        visibleBindersLiveData.setValue(visibleBinders);
    }

    /**
     * Orders by enabled time descending, because t1 is compared before the first argument. Ties
     * fall back to the case-insensitive task name ascending, and every item, signatures and
     * transactions included, is looked up as a TaskEntity to get that name.
     */
    private Comparator<UserBinder> binderComparator = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder userBinder, UserBinder t1) {

            if (t1.getEnabledTime() == userBinder.getEnabledTime()) {
                TaskEntity task = new TaskEntity();
                task.setObjectId(userBinder.getObjectId());
                task.setItemId(userBinder.getItemId());

                TaskEntity task2 = new TaskEntity();
                task2.setObjectId(t1.getObjectId());
                task2.setItemId(t1.getItemId());

                return task.getName().toLowerCase().compareTo(task2.getName().toLowerCase());
            }
            return Long.compare(t1.getEnabledTime(), userBinder.getEnabledTime());
        }
    };

    @Override
    public void onChanged() {
        // Each change callback drops the pending tick, re-filters without refresh and restarts the
        // countdown, so a timed refresh comes a full minute after the latest change.
        refreshHandler.removeCallbacksAndMessages(null);
        refreshList(false);
        refreshHandler.sendEmptyMessageDelayed(0, 1 * 60 * 1000);
    }

    @Override
    public void onCreated2(Collection<UserBinder> collection) {
        refreshHandler.removeCallbacksAndMessages(null);
        // Appends to the stored list in place with no duplicate check, so a binder reported twice
        // appears twice.
        bindersLiveData.getValue().addAll(collection);
        refreshList(false);
        refreshHandler.sendEmptyMessageDelayed(0, 1 * 60 * 1000);
    }

    @Override
    public void onUpdated2(Collection<UserBinder> collection) {
        refreshHandler.removeCallbacksAndMessages(null);
        // Leaves the stored list as it is and only re-filters it.
        refreshList(false);
        refreshHandler.sendEmptyMessageDelayed(0, 1 * 60 * 1000);
    }

    @Override
    public void onDeleted2(Collection<UserBinder> collection) {
        refreshHandler.removeCallbacksAndMessages(null);
        // removeAll matches entries with UserBinder.equals.
        bindersLiveData.getValue().removeAll(collection);
        refreshList(false);
        refreshHandler.sendEmptyMessageDelayed(0, 1 * 60 * 1000);
    }


    public void requestTransaction(BinderTransaction transaction) {
        // Each call creates its own repository. The listener is added before fetchBinderInfo
        // starts the load, so it is already in place when the load reports success.
        BinderApi2 api = new BinderRepository();
        // Only onBinderLoadSuccess does any work. Each call fetches the tag info, posts the result
        // to transactionLiveData and, once answered, releases the repository and this listener.
        api.addEventListener(new BinderApi2.BinderEventListener() {
            @Override
            public void onFailure(int status, String error) {

            }

            @Override
            public void onCleared() {

            }

            @Override
            public void onConnected() {

            }

            @Override
            public void onDisconnected() {

            }

            @Override
            public void onBinderLoadSuccess(boolean online) {
                api.fetchTagInfo(transaction, new Callback<FeedItem>() {
                    @Override
                    public void onCompleted(FeedItem object) {
                        api.cleanup();
                        transactionLiveData.setValue(object);
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        // On error the repository is released and nothing is posted, so no flow
                        // screen opens.
                        api.cleanup();
                    }
                });
            }

            @Override
            public void onSyncStarted() {

            }

            @Override
            public void onProgress(int current) {

            }

            @Override
            public void onSyncCompleted() {

            }

            @Override
            public void onEntitiesAddedEvent(List<BoardUser> list) {

            }

            @Override
            public void onEntityChanged(BoardUser entity, long newCount) {

            }

            @Override
            public void onEntitiesRemovedEvent(List<BoardUser> list) {

            }

            @Override
            public void onEntitiesUpdatedEvent(List<BoardUser> list) {

            }

            @Override
            public void onRecordChanged(BinderApi2.BinderRecord record) {

            }

            @Override
            public void onRefreshed() {

            }

            @Override
            public void onRequestError(int errorCode, String error) {

            }

            @Override
            public void onError2(int status, String msg) {

            }
        });
        api.fetchBinderInfo(transaction.getDisplayTitle(), null);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Unregistering from both managers and clearing the handler stops callbacks and
        // self-rescheduling ticks from reaching a cleared view model.
        SessionManager.getInstance().getAccountManager().removeListener(this);
        SessionManager.getInstance().getChatManager().removeExtraListener(this);
        refreshHandler.removeCallbacksAndMessages(null);
    }

    private boolean isMySignature(SignatureFile signature) {
        // A signature counts as the user's own when its creator is the current user.
        return signature.getCreator().isMyself();
    }

    public MutableLiveData<FeedItem> getTransactionLiveData() {
        return transactionLiveData;
    }

    public MutableLiveData<List<UserBinder>> getVisibleBinders() {
        return visibleBindersLiveData;
    }

    public ObservableInt getUnreadCount() {
        return unreadCount;
    }
}
