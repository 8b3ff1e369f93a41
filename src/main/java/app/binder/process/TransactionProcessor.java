/*
 * Delivers a transaction step action and tracks its outcome. An action whose transaction has a
 * callback URL is POSTed there as JSON through OkHttp. One without a URL goes to the SDK's
 * transaction button listener. For URL-bound actions the singleton keeps PendingTasks, submits the
 * step locally and arms a per-task timeout on its Handler. Failures, timeouts and feed-cache
 * updates or deletions seen by transactionListener each trigger a recount, reported as total, done
 * and failure to the ProcessListeners; once every task is done the batch is cleared and monitoring
 * stops. Static helpers also send a generic HTTP request through the app's request channel and
 * check whether a binder holds a given transaction.
 */
package app.binder.process;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import app.binder.client.LoggerProvider;
import app.binder.model.BoardUser;
import app.board.ChangeListener;
import app.board.SessionManager;
import app.board.TransactionFeedCache;
import app.callback.BinderApi2;
import app.callback.BinderRepository;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import com.belrazo.sdk.common.impl.InteractorFactory;
import app.util.UserNameUtil;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BinderTransaction.Step;
import com.belrazo.binder.model.entity.BinderTransaction.StepAction;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.util.Log;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to process transaction callback.
 */
public final class TransactionProcessor implements TransactionFeedCache.TransactionFeedListener {
    private static final String TAG = "m";
    /**
     * Lazily created singleton; cleanup sets it back to null, so the next getInstance builds a
     * fresh instance with new listeners and a new handler.
     */
    private static volatile TransactionProcessor instance;

    /**
     * Tasks of the current batch. They stay until every one is finished, their transaction is
     * deleted, or a new batch starts while nothing is in flight. process and processBulk find
     * duplicates by scanning with PendingTask.equals.
     */
    private final Set<PendingTask> pendingTasks = new ArraySet<>();
    /**
     * Receivers of the (total, done, failure) counts sent by notifyProcessResult.
     */
    private final ArraySet<ProcessListener> listeners = new ArraySet<>();
    /**
     * Feed cache of user transactions; process resolves tasks against it and transactionListener
     * receives its change events.
     */
    private final TransactionFeedCache transactionManager;
    /**
     * Posts per-task timeout messages (what = task id) and MSG_TIMEOUT failure reports, on the
     * Looper of the thread that built the singleton.
     */
    private final TimeoutHandler handler;

    /**
     * True while some task is neither done nor failed; recomputed by notifyProcessResult. When
     * false, the next process or processBulk call discards the old batch before adding tasks.
     */
    private boolean hasPending;

    private TransactionProcessor() {
        this.hasPending = false;
        this.handler = new TimeoutHandler();
        // The processor registers itself as a feed listener for its whole lifetime; cleanup,
        // declared by that listener interface, removes it again.
        this.transactionManager = SessionManager.getInstance().getContactManager();
        transactionManager.addListener(this);
    }

    /**
     * Asks the app's request channel (LoggerProvider) to perform a POST of body to reqUrl. The
     * request carries a random request id and the profile's org id. The reply goes to
     * onHttpResponse, which hands callback either the response's content string or its error code
     * and message.
     */
    public static void sendHttpRequest(@NonNull String reqUrl, @NonNull String body, Callback<String> callback) {
        Log.d(TAG, "sendHttpRequest: url={}", reqUrl);
        ApiRequest req = new ApiRequest("SEND_HTTP_REQUEST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOrgId(ProfileInteractorImpl.getInstance().getOrgId());
        req.addParam("method", "POST");
        req.addParam("url", reqUrl);
        req.addParam("payload", body);
        Log.d(TAG, "sendHttpRequest: req={}", req);
        LoggerProvider.getInstance().sendRequest(req, (resp, deviceId) -> {
            onHttpResponse(callback, resp, deviceId);
        });
    }

    /**
     * Builds the one-line label used in logs and PendingTask.toString, e.g.
     * ProcessingAction{binder=B, id=7, step=2, action=ok}.
     */
    private static String describeAction(@NonNull BinderTransaction transaction, @NonNull Step step, @NonNull StepAction action) {
        return "ProcessingAction{" +
                "binder=" + transaction.getDisplayTitle() +
                ", id=" + transaction.getSequence() +
                ", step=" + step.getSequence() +
                ", action=" + action.id +
                '}';
    }

    /**
     * Builds the body in the newer format: transobject_id instead of transaction_id, and
     * button_type in place of button_id. button_type and payload are added only when non-empty,
     * and the assignee also gets name and phone_number. On JSONException it logs and returns an
     * empty string, not null, so callers must test for emptiness.
     */
    @NonNull
    public static String generateNewRequestBody(@NonNull BinderTransaction transaction, @NonNull Step step, @NonNull StepAction action) {
        try {
            JSONObject json = new JSONObject()
                    .put("binder_id", transaction.getDisplayTitle())
                    .put("transobject_id", String.valueOf(transaction.getSequence()))
                    .put("step_id", String.valueOf(step.getSequence()));

            String buttonType = action.getActionType();
            if (!TextUtils.isEmpty(buttonType)) {
                json.put("button_type", buttonType);
            }

            String payload = action.payload;
            if (!TextUtils.isEmpty(payload)) {
                json.put("payload", payload);
            }

            // Passing true adds the group display name and phone number to the assignee object.
            JSONObject assignee = generateUserInfo(step, true);
            Log.d(TAG, "generateNewRequestBody: assignee={}", assignee);
            if (assignee != null) {
                json.put("assignee", assignee);
            }
            return json.toString();
        } catch (JSONException e) {
            Log.i(TAG, "Failed to generate request body for " + describeAction(transaction, step, action), e);
            return "";
        }
    }

    /**
     * Builds the body POSTed by sendRequestForApp and processWithCallback, with sequences sent as
     * strings: transaction 7, step 2 gives transaction_id "7" and step_id "2". button_id and
     * payload are always put. A null return signals failure, which both callers report as a failed
     * task.
     */
    @Nullable
    private static String generateRequestBody(@NonNull BinderTransaction transaction, @NonNull Step step, @NonNull StepAction action) {
        try {
            JSONObject json = new JSONObject()
                    .put("binder_id", transaction.getDisplayTitle())
                    .put("transaction_id", String.valueOf(transaction.getSequence()))
                    .put("step_id", String.valueOf(step.getSequence()))
                    .put("button_id", action.id)
                    .put("payload", action.payload);

            JSONObject assignee = generateUserInfo(step, false);
            Log.d(TAG, "generateRequestBody: assignee={}", assignee);
            if (assignee != null) {
                json.put("assignee", assignee);
            }

            return json.toString();
        } catch (JSONException e) {
            Log.i(TAG, "Failed to composite Json body for " + describeAction(transaction, step, action), e);
            return null;
        }
    }

    /**
     * Returns null when the step has no assignee. Otherwise the object holds only the non-empty
     * values among user_id, email and unique_id, so an assignee with none of them yields an empty
     * object that callers still attach. newAction adds name and phone_number the same way.
     */
    private static JSONObject generateUserInfo(@NonNull Step step, boolean newAction) {
        Log.d(TAG, "generateUserInfo: isNewAction={}", newAction);
        BoardUser assignee = step.getAssignee();
        if (assignee != null) {
            try {
                JSONObject json = new JSONObject();
                String userId = assignee.getUserId();
                if (!TextUtils.isEmpty(userId)) {
                    json.put("user_id", userId);
                }

                String email = assignee.getEmail();
                if (!TextUtils.isEmpty(email)) {
                    json.put("email", email);
                }

                String uniqueId = assignee.getUniqueId();
                if(!TextUtils.isEmpty(uniqueId)) {
                    json.put("unique_id", uniqueId);
                }

                if (newAction) {
                    String name = UserNameUtil.getGroupName(assignee);
                    if (!TextUtils.isEmpty(name)) {
                        json.put("name", name);
                    }
                    String mobile = assignee.getPhoneNumber();
                    if (!TextUtils.isEmpty(mobile)) {
                        json.put("phone_number", mobile);
                    }
                }
                return json;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * The constructor binds the timeout Handler to the calling thread's Looper, so the first call
     * (and the first after cleanup) must come from a thread that has one.
     */
    public static TransactionProcessor getInstance() {
        if (instance == null) {
            instance = new TransactionProcessor();
        }
        return instance;
    }

    /**
     * Sends one tracked task to its callback URL and arms its timeout, in a fixed order. First the
     * timedOut flag is cleared so a resent task counts as in flight again. Then the request is
     * enqueued and the step is submitted locally. Last, a delayed message with what = task id is
     * posted only if the step is still pending and no failure has been flagged; TimeoutHandler
     * turns that message into a timeout after getStepTimeout milliseconds.
     */
    private void sendRequestForApp(PendingTask task) {
        String url = task.transaction.getCallbackUrl();
        Log.d(TAG, "handleTransactionCallbackForApp: url={}", url);
        // Without a URL nothing is sent and the task keeps its state; callers route URL-less
        // transactions to the SDK listener before reaching here.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        task.timedOut = false;
        String body = generateRequestBody(task.transaction, task.step, task.action);
        // A body that cannot be built counts as a failure at once, and the step is not submitted.
        if (body == null) {
            scheduleFailure(task);
            return;
        }
        long timeout = task.transaction.getStepTimeout();
        // The same getStepTimeout value, in milliseconds, serves as OkHttp's read timeout here and
        // as the delay of the timeout message below.
        OkHttpClient client = new OkHttpClient.Builder().readTimeout(timeout, TimeUnit.MILLISECONDS).build();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), body);
        Request request = new Request.Builder().url(url).post(requestBody).build();
        // These callbacks run on an OkHttp worker thread. They only flag the task and post through
        // scheduleFailure, so counting and listener calls happen on the Handler thread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.i(TAG, "send request for " + task.toString() + " caught exception, {}", e);
                // A step resolved in the meantime, for example by a feed update, is not marked
                // failed.
                if (shouldSkip(task.transaction, task.step)) return;
                scheduleFailure(task);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                Log.d(TAG, "send request for {}, receive response({})", task.toString(), response);
                if (shouldSkip(task.transaction, task.step)) {
                    response.close();
                    return;
                }
                // Any status other than 200 is a failure. A 200 body fails only if it parses as
                // JSON with an error object and no non-empty message: {"error":{}} fails,
                // {"error":{},"message":"done"} does not, and a non-JSON body fails through the
                // catch. Success sets nothing here; the task counts as done only once the cache
                // reports its step finished.
                if (response.code() != 200) {
                    response.close();
                    scheduleFailure(task);
                } else {
                    try {
                        final String text = response.body().string();
                        JSONObject jsb = new JSONObject(text);
                        if (jsb.optJSONObject("error") != null
                                && TextUtils.isEmpty(jsb.optString("message", ""))) {
                            scheduleFailure(task);
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "send request for " + task.toString() + ", parse response caught exception.", e);
                        scheduleFailure(task);
                    }
                }
            }
        });

        // Submits the step locally with no extra data, right after enqueueing and whatever the
        // server answers later.
        task.transaction.submitStep(task.step, null);

        // Skipped when the step is already resolved or a failure callback has already flagged the
        // task, so no stale timeout is armed.
        if (!shouldSkip(task.transaction, task.step) && !task.isTimedOut()) {
            handler.sendEmptyMessageDelayed(task.id, timeout);
        }
    }

    /**
     * For transactions without a callback URL: packs binder id, transaction sequence, step
     * sequence as a string, action id, payload, callback URL and step timeout into TransactionData
     * for the SDK's listener. No task is tracked, so these actions never appear in the counts.
     */
    private void handleTransactionCallbackForSdk2(String binderId, BinderTransaction tx, Step st, StepAction ac) {
        ActionListener<TransactionData> listener = ChatClientDelegateImpl.getInstance().getOnTransactionButtonListener();
        if (listener != null) {
            TransactionData data = new TransactionData(binderId, tx.getSequence(), String.valueOf(st.getSequence()), ac.id, ac.payload, tx.getCallbackUrl(), tx.getStepTimeout());
            listener.onAction(null, data);
        } else {
            Log.w(TAG, "handleTransactionCallbackForSdk(): no transaction callback!");
        }
    }

    /**
     * Reports whether binder binderId holds a transaction whose sequence, as a string, equals
     * trxId (sequence 42 matches "42"). It first fetches the user binder: null reports false, and
     * a binder that is itself a transaction is searched in place. Otherwise a BinderRepository
     * loads the binder, fetches its transactions and searches those.
     */
    public static void checkTransactionDone(@NonNull String binderId, @NonNull String trxId, @NonNull Callback<Boolean> callback) {
        Callback<UserBinder> cb = new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                if (binder == null) {
                    callback.onCompleted(false);
                    return;
                }

                if (binder.isTransaction()) {
                    boolean found = hasMatchingTransaction(binder.retrieveTransactions());
                    callback.onCompleted(found);
                    return;
                }
                checkTransactions();
            }

            private void checkTransactions() {
                // A fresh repository per check; every success and error path calls its cleanup
                // before reporting.
                BinderApi2 binderCtrl = new BinderRepository();
                Callback<List<BinderTransaction>> cb = new Callback<List<BinderTransaction>>() {
                    @Override
                    public void onCompleted(List<BinderTransaction> list) {
                        boolean found = hasMatchingTransaction(list);
                        binderCtrl.cleanup();
                        callback.onCompleted(found);
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        binderCtrl.cleanup();
                        if (callback != null) {
                            callback.onError(errorCode, msg);
                        }
                    }
                };
                // fetchTransactions is chained from onBinderLoadSuccess, so the transaction list
                // is requested only after the binder has loaded.
                binderCtrl.addEventListener(new BinderApi2.NoOpBinderEventListener() {
                    @Override
                    public void onError2(int errCode, String reason) {
                        binderCtrl.cleanup();
                        onError(errCode, reason);
                    }

                    @Override
                    public void onFailure(int errCode, String reason) {
                        binderCtrl.cleanup();
                        onError(errCode, reason);
                    }

                    @Override
                    public void onRequestError(int errCode, String reason) {
                        binderCtrl.cleanup();
                        onError(errCode, reason);
                    }

                    @Override
                    public void onBinderLoadSuccess(boolean online) {
                        binderCtrl.fetchTransactions(cb);
                    }
                });
                binderCtrl.fetchBinderInfo(binderId, null);
            }

            // Linear search; the first sequence whose string form equals trxId ends it with true.
            private boolean hasMatchingTransaction(@NonNull List<? extends BinderTransaction> list) {
                for (BinderTransaction trx : list) {
                    if (String.valueOf(trx.getSequence()).equals(trxId)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onError(int errorCode, String msg) {
                if (callback != null) {
                    callback.onError(errorCode, msg);
                }
            }
        };
        InteractorFactory.getInstance().makeUserBindersInteractor().fetchUserBinder(binderId, cb);
    }

    /**
     * A step is skipped when its transaction is finished or its status is no longer pending.
     */
    private boolean shouldSkip(BinderTransaction tx, Step st) {
        if (tx.isFinished()) return true;
        // Status 0 is the only state treated as pending; any other value means the step needs no
        // request.
        return st.getStatus() != 0;
    }

    /**
     * On success, passes the data's content string to callback, or null when the response has no
     * data. On failure, forwards the error code and message. A null callback is tolerated on both
     * paths.
     */
    private static void onHttpResponse(Callback<String> callback, ApiResponse response, String deviceId) {
        Log.d(TAG, "sendHttpRequest: resp received");
        if (response.isSuccess()) {
            String content = null;
            ResponseData data = response.getData();
            if (data != null) {
                content = data.getString("content");
            }
            Log.d(TAG, "sendHttpRequest: response={}", content);
            if (callback != null) {
                callback.onCompleted(content);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Notify listeners the result for current process(the pending task list).
     */
    private void notifyProcessResult() {
        // An empty batch yields no report at all, not (0, 0, 0).
        if (pendingTasks.isEmpty()) return;

        int[] result = getProgressCounts();
        // hasPending stays true while some task is neither done nor failed. Total 3, done 1,
        // failure 1 leaves one in flight, so it is true; total 3, done 1, failure 2 makes it
        // false.
        hasPending = result[0] > result[1] + result[2];
        // Only when every task is done are the batch and cache monitoring dropped. The counts were
        // taken first, so listeners still get the final totals, e.g. (2, 2, 0). If some tasks
        // failed they stay, so processPending can resend them.
        if (result[0] == result[1]) {
            // Processing is done.
            pendingTasks.clear();
            transactionManager.removeListener(transactionListener);
        }

        Log.d(TAG, "notifyProcessResult, total={}, done={}, failure={}", result[0], result[1], result[2]);

        for (ProcessListener listener : listeners) {
            listener.onProcessResult(result[0], result[1], result[2]);
        }
    }

    /**
     * Flags the task and posts MSG_TIMEOUT so the recount runs on the Handler thread. Queued
     * MSG_TIMEOUT messages are removed first, so failures arriving close together produce one
     * report. The task's own timeout message stays queued, but TimeoutHandler ignores it once the
     * task is flagged.
     */
    private void scheduleFailure(PendingTask task) {
        task.timedOut = true;
        handler.removeMessages(PendingTask.MSG_TIMEOUT);
        handler.sendEmptyMessage(PendingTask.MSG_TIMEOUT);
    }

    /**
     * Entry point for one action. When the attachment limit is 200, the action goes straight to
     * processWithCallback with no tracking and no listener. Otherwise the action goes through the
     * steps below and is then reported.
     */
    public void process(BinderTransaction binderTrx, Step step, StepAction action) {
        Log.d(TAG, "Process, step(binder={}, transaction={}, step={}, action={})", //
                binderTrx.getDisplayTitle(), binderTrx.getSequence(), step.getSequence(), action.id);
        int limit = binderTrx.getAttachmentLimit();
        if (limit == 200) {
            processWithCallback(binderTrx, step, action, null);
            return;
        }
        // With nothing in flight, the previous batch, failed tasks included, is dropped. An
        // earlier (2, 1, 1) batch thus gives way to (1, 0, 0).
        if (!hasPending) pendingTasks.clear();

        // Only the binder-side transaction is accepted. Its user transaction is looked up by
        // display title and sequence, and its step and action are matched by sequence and id, so that the
        // tracked objects are the ones the feed cache updates.
        if (binderTrx instanceof UserBinderTransaction) {
            throw new IllegalArgumentException("Parameter should NOT be UserBinderTransaction!");
        }

        // Checked on the caller's objects before any lookup, so an already resolved step sends
        // nothing and changes no counts.
        if (shouldSkip(binderTrx, step)) {
            return;
        }

        String callback = binderTrx.getCallbackUrl();
        if (TextUtils.isEmpty(callback)) {
            String binderId = binderTrx.getDisplayTitle();
            handleTransactionCallbackForSdk2(binderId, binderTrx, step, action);
            return;
        }

        // Find user transaction by displayId.
        UserBinderTransaction userTrx = null;
        Collection<UserBinderTransaction> userTransactions = transactionManager.retrieve();
        for (UserBinderTransaction ub : userTransactions) {
            if (ub.getDisplayTitle().equals(binderTrx.getDisplayTitle())
                    && ub.getSequence() == binderTrx.getSequence()) {
                userTrx = ub;
                break;
            }
        }
        // A transaction missing from the cache is only logged: nothing is sent and listeners are
        // not notified.
        if (userTrx == null) {
            Log.w(TAG, "Process: No corresponding user transaction(binder={}, id={}) found.", binderTrx.getDisplayTitle(), binderTrx.getSequence());
            return;
        }

        // Find transaction step and action
        Step targetStep = null;
        List<Step> userSteps = userTrx.loadSteps();
        for (Step st : userSteps) {
            if (st.getSequence() == step.getSequence()) {
                targetStep = st;
                break;
            }
        }
        if (targetStep == null) {
            Log.w(TAG, "Process: No corresponding step({}) found from transaction(binder={}, id={})", step.getSequence(), binderTrx.getDisplayTitle(), binderTrx.getSequence());
            return;
        }

        StepAction targetAction = null;
        // Action ids are compared with equals on the cached action, so each cached action id must
        // be non-null.
        List<StepAction> actions = targetStep.getActions();
        for (StepAction sa : actions) {
            if (sa.id.equals(action.id)) {
                targetAction = sa;
                break;
            }
        }
        if (targetAction == null) {
            Log.w(TAG, "Process: No corresponding action({}) found from step(binder={}, transaction={}, id={}).", action.id, binderTrx.getDisplayTitle(), binderTrx.getSequence(), step.getSequence());
            return;
        }

        // Check duplication
        List<PendingTask> tasks = new ArrayList<>(1);
        // The task holds the cache's objects, so its done and failed state follows later cache
        // updates.
        PendingTask task = new PendingTask(userTrx, targetStep, targetAction);
        // An equal task already in the batch (same user transaction, step sequence and action id)
        // is reused. Processing the same action again therefore resends it instead of counting it
        // twice.
        for (PendingTask pt : pendingTasks) {
            if (pt.equals(task)) {
                // Found existing task, reuse it.
                tasks.add(pt);
                break;
            }
        }
        if (tasks.isEmpty()) {
            // No existing task found, need to add new one.
            pendingTasks.add(task);
            tasks.add(task);
        }

        // Monitor update events.
        transactionManager.addListener(transactionListener);

        // Handle it by callback url.
        hasPending = true;
        // Sends the reused or new task, then reports the batch counts, e.g. (1, 0, 0) for the
        // first action of a batch.
        sendRequestForApp(tasks.get(0));
        notifyProcessResult();
    }

    /**
     * Sends the request for a single action and reports failure to the given listener.
     */
    public void processWithCallback(@NonNull BinderTransaction transaction, @NonNull Step step, @NonNull StepAction action, @Nullable ProcessListener listener) {
        // Unlike sendRequestForApp, nothing is tracked, the step is not submitted and no timeout
        // is armed. The listener hears only of failure, as (1, 0, 1); success is silent.
        String url = transaction.getCallbackUrl();
        // Without a URL the call returns without calling the listener.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        String body = generateRequestBody(transaction, step, action);
        if (body == null) {
            notifyFailure(listener);
            return;
        }

        long timeout = transaction.getStepTimeout();
        OkHttpClient client = new OkHttpClient.Builder().readTimeout(timeout, TimeUnit.MILLISECONDS).build();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), body);
        Request request = new Request.Builder().url(url).post(requestBody).build();
        // The callbacks run on an OkHttp worker thread, so notifyFailure calls the listener on
        // that thread, not on the Handler thread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.i(TAG, "send request for " + describeAction(transaction, step, action) + " caught exception, {}", e);
                if (shouldSkip(transaction, step)) return;
                notifyFailure(listener);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                Log.d(TAG, "send request for {}, receive response({})", describeAction(transaction, step, action), response);
                if (shouldSkip(transaction, step)) {
                    response.close();
                    return;
                }
                if (response.code() != 200) {
                    response.close();
                    notifyFailure(listener);
                } else {
                    // A 200 response may still carry an error object.
                    try {
                        final String text = response.body().string();
                        JSONObject jsb = new JSONObject(text);
                        if (jsb.optJSONObject("error") != null
                                && TextUtils.isEmpty(jsb.optString("message", ""))) {
                            notifyFailure(listener);
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "send request for " + describeAction(transaction, step, action) + ", parse response caught exception.", e);
                        notifyFailure(listener);
                    }
                }
            }
        });
    }

    /**
     * Handle the pending tasks only.
     */
    public void processPending() {
        // One pass prunes finished tasks and collects failed ones. Tasks still in flight are left
        // alone and not resent.
        Iterator<PendingTask> iterator = pendingTasks.iterator();
        List<PendingTask> pendings = new ArrayList<>(pendingTasks.size());
        while (iterator.hasNext()) {
            PendingTask task = iterator.next();
            if (task.isFinished()) {
                iterator.remove();
            } else if (task.isTimedOut()) {
                pendings.add(task);
            }
        }
        // With no failed task, listeners are not notified, even when finished tasks were pruned.
        if (pendings.isEmpty()) {
            // Nothing to do.
            return;
        }

        // Monitor update events.
        transactionManager.addListener(transactionListener);

        // Each collected task has its flag cleared and gets a new request and timeout in
        // sendRequestForApp; one report then covers them all.
        hasPending = true;
        for (PendingTask task : pendings) {
            sendRequestForApp(task);
        }
        notifyProcessResult();
    }

    /**
     * Cancels each task's queued timeout, forgets the batch and the listeners, unregisters both
     * cache listeners and drops the singleton. Queued MSG_TIMEOUT messages stay, but they only
     * reach notifyProcessResult on an empty list, which returns at once.
     */
    @Override
    public void cleanup() {
        for (PendingTask task : pendingTasks) {
            handler.removeMessages(task.id);
        }
        pendingTasks.clear();
        listeners.clear();
        transactionManager.removeListener(transactionListener);
        transactionManager.removeListener(this);
        hasPending = false;
        instance = null;
    }

    /**
     * Return int array contains three integers. First is total, and second is finished and third is failure.
     */
    public int[] getProgressCounts() {
        // A finished task counts as done even if flagged; failure counts only unfinished tasks
        // whose step is still pending. Thus done + failure never exceeds total: tasks {finished,
        // flagged, in flight} give [3, 1, 1].
        int total = pendingTasks.size();
        int done = 0;
        int failure = 0;

        for (PendingTask task : pendingTasks) {
            if (task.isFinished()) {
                done++;
            } else if (task.isTimedOut()) {
                failure++;
            }
        }

        return new int[]{total, done, failure};
    }

    /**
     * True only for a task still in flight whose display title, transaction sequence and step
     * sequence match; the action is not compared, and failed tasks give false.
     */
    public boolean hasPendingTask(BinderTransaction bt, Step st) {
        for (PendingTask task : pendingTasks) {
            if (task.isFinished() || task.isTimedOut()) {
                continue;
            }
            if (task.transaction.getDisplayTitle().equals(bt.getDisplayTitle())
                    && task.transaction.getSequence() == bt.getSequence()
                    && task.step.getSequence() == st.getSequence()
            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Special process API for submitting multiple steps from different transactions at once.
     */
    public void processBulk(ArrayMap<UserBinderTransaction, Step> steps) {
        // Each entry's step is sent with its first primary action, and its key is used directly as
        // the user transaction, with no cache lookup. Resolved steps and steps without a primary
        // action are skipped; URL-less transactions go to the SDK listener. The rest are
        // deduplicated against the batch, all sent, and reported once.
        Log.d(TAG, "Process, size={}", steps.size());
        // As in process, a batch with nothing in flight is discarded first.
        if (!hasPending) pendingTasks.clear();

        List<PendingTask> tasks = new ArrayList<>();

        for (Map.Entry<UserBinderTransaction, Step> entry : steps.entrySet()) {
            UserBinderTransaction ut = entry.getKey();
            Step st = entry.getValue();
            if (shouldSkip(ut, st)) {
                continue;
            }

            // Get primary button.
            StepAction primary = null;
            List<StepAction> actions = st.getActions();
            for (StepAction act : actions) {
                if (act.isPrimary) {
                    primary = act;
                    break;
                }
            }
            if (primary == null) {
                Log.w(TAG, "Bulk process: malformed step({}) - No primary action found from transaction(binder={}, id={}).", st.getSequence(), ut.getDisplayTitle(), ut.getSequence());
                continue;
            }

            // Check callback existence.
            String callback = ut.getCallbackUrl();
            if (TextUtils.isEmpty(callback)) {
                String binderId = ut.getDisplayTitle();
                handleTransactionCallbackForSdk2(binderId, ut, st, primary);
                continue;
            }

            PendingTask task = new PendingTask(ut, st, primary);

            // Find duplicated item if existing.
            PendingTask same = null;
            for (PendingTask pt : pendingTasks) {
                if (pt.equals(task)) {
                    same = pt;
                    break;
                }
            }
            if (same == null) {
                pendingTasks.add(task);
                tasks.add(task);
            } else {
                tasks.add(same);
            }

        }

        // When every entry was skipped or routed to the SDK, no listener is registered and nothing
        // is reported.
        if (tasks.isEmpty()) {
            return;
        }

        // Monitor update events.
        transactionManager.addListener(transactionListener);

        hasPending = true;
        for (PendingTask task : tasks) {
            sendRequestForApp(task);
        }

        notifyProcessResult();
    }

    /**
     * Reports one failed task out of one, the only report processWithCallback makes; a null
     * listener gets nothing.
     */
    private void notifyFailure(@Nullable ProcessListener listener) {
        if (listener != null) {
            listener.onProcessResult(1, 0, 1);
        }
    }

    public void addListener(ProcessListener l) {
        listeners.add(l);
    }

    public void removeListener(ProcessListener l) {
        listeners.remove(l);
    }

    /**
     * One action delivery to a callback URL, holding the cache's transaction, step and action.
     * Done comes from the step or transaction state; failed means flagged while the step is still
     * pending.
     */
    public static class PendingTask {
        /**
         * Ids start at 1000 and rise by one per task. Both ids and MSG_TIMEOUT (1) are Handler
         * message codes, so starting at 1000 keeps the two apart.
         */
        private static int nextId = 1000;
        /**
         * Code of the failure report posted by scheduleFailure; TimeoutHandler answers it with a
         * recount.
         */
        private static int MSG_TIMEOUT = 1;
        /**
         * Set by scheduleFailure or the timeout handler; cleared by sendRequestForApp before a
         * resend.
         */
        private boolean timedOut = false;

        private final UserBinderTransaction transaction;
        private final Step step;
        private final StepAction action;
        private final int id;

        PendingTask(UserBinderTransaction transaction, Step step, StepAction action) {
            this.transaction = transaction;
            this.step = step;
            this.action = action;
            this.id = nextId++;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PendingTask task = (PendingTask) o;
            return Objects.equals(this.transaction, task.transaction)
                    && this.step.getSequence() == task.step.getSequence()
                    && Objects.equals(this.action.id, task.action.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(transaction, step, action);
        }

        /**
         * The flag is ignored once the transaction is finished or the step has left status 0, so a
         * resolved step never counts as failed.
         */
        public boolean isTimedOut() {
            if (transaction.isFinished()) return false;
            if (step.getStatus() != 0) return false;

            return timedOut;
        }

        /**
         * Done once the transaction is finished or the step reports itself finished, whatever the
         * flag says.
         */
        public boolean isFinished() {
            return transaction.isFinished() || step.isFinishedStep();
        }

        @NonNull
        @Override
        public String toString() {
            return describeAction(transaction, step, action);
        }
    }

    /**
     * Called from notifyProcessResult on whichever thread triggers the recount, and from
     * processWithCallback's notifyFailure on an OkHttp worker thread.
     */
    public interface ProcessListener {
        /**
         * Callback function for processing result.
         *
         * @param total   Total tasks to process.
         * @param done    Completed count for total tasks.
         * @param failure Failure count for total tasks.
         */
        void onProcessResult(int total, int done, int failure);
    }

    /**
     * Registered while a batch is active and removed when every task is done or on cleanup;
     * creation events are ignored because only existing tasks are tracked.
     */
    private final ChangeListener<UserBinderTransaction> transactionListener = new ChangeListener<UserBinderTransaction>() {
        @Override
        public void onCreated2(Collection<UserBinderTransaction> colls) {
            // ignore it
        }

        @Override
        public void onUpdated2(Collection<UserBinderTransaction> colls) {
            // Ignored while nothing is in flight, so a batch holding only done and failed tasks is
            // not recounted.
            if (pendingTasks.isEmpty()) return;
            if (!hasPending) return;

            boolean dirty = false;
            for (PendingTask task : pendingTasks) {
                for (UserBinderTransaction coll : colls) {
                    if (coll.equals(task.transaction)) {
                        dirty = true;
                        // A step resolved by this update has its timeout message cancelled, so it
                        // is not flagged later.
                        if (shouldSkip(task.transaction, task.step)) {
                            handler.removeMessages(task.id);
                        }
                        break;
                    }
                }
            }
            // Any task touched by the update leads to one recount, which may complete and clear
            // the batch.
            if (dirty) {
                Log.d(TAG, "Processing, update event received.");
                notifyProcessResult();
            }
        }

        @Override
        public void onDeleted2(Collection<UserBinderTransaction> colls) {
            // Unlike updates, deletions prune tasks even when nothing is in flight, but listeners
            // hear of it only while hasPending is true.
            if (pendingTasks.isEmpty()) return;

            // Drop tasks whose transactions were deleted.
            boolean dirty = false;
            for (Iterator<PendingTask> ite = pendingTasks.iterator(); ite.hasNext(); ) {
                PendingTask task = ite.next();
                for (UserBinderTransaction coll : colls) {
                    if (coll.equals(task.transaction)) {
                        ite.remove();
                        dirty = true;
                        break;
                    }
                }
            }

            if (dirty && hasPending) {
                Log.d(TAG, "Processing, delete event received.");
                notifyProcessResult();
            }
        }
    };

    /**
     * MSG_TIMEOUT, posted by scheduleFailure, just triggers a recount; any other code is a task id
     * from the delayed message in sendRequestForApp.
     */
    @SuppressLint("HandlerLeak")
    private class TimeoutHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == PendingTask.MSG_TIMEOUT) {
                notifyProcessResult();
                return;
            }

            // Mark the unfinished task whose id the message carries as timed out.
            for (PendingTask task : pendingTasks) {
                // A message for a task that is gone, finished or already failed matches nothing
                // here and falls through to the default handling.
                if (task.id != msg.what || task.isFinished() || task.isTimedOut()) {
                    continue;
                }

                Log.d(TAG, "Processing timeout: {}", task);
                task.timedOut = true;
                notifyProcessResult();
                return;
            }
            super.handleMessage(msg);
        }
    }
}
