/*
 * Drives one transaction through the binder client. dispatchTransaction stores the transaction and
 * listener that every other method reads, so it must run first. Most methods build an ApiRequest
 * tagged with the transaction's object and item ids, send it with createBinder, and route the
 * reply through a small static handler that turns success into onCompleted and failure into
 * onError. refresh and fetchEntities instead open subscriptions keyed by stepsToken and
 * referencesToken, and their update events are split into add, update and delete lists for the
 * listener. referenceCache and fullSync are shared between the initial reference fetch and later
 * reference updates, and cleanup releases both subscriptions.
 */
package app.callback;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.TodoEntity;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.util.Log;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;

import app.binder.client.LoggerProvider;
import app.binder.model.WorkflowStep;
import app.signing.SignatureFlowParams;

import meeting.sdk.BinderSdk;
import meeting.sdk.BinderSdk.BinderResponseCallback;

import util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionApiImpl implements BinderTransactionApi {

    private static final String TAG = "BinderTransactionInteractor";
    /**
     * Request ids of the open steps and references subscriptions; each is null when its
     * subscription is not open.
     */
    private String stepsToken, referencesToken;
    /**
     * Must be set by dispatchTransaction before any other method runs, because request builders
     * and subscription handlers all read its ids.
     */
    private BinderTransaction transaction;
    private TransactionListener listener;
    /**
     * When true, references of every type are cached and reported; when false, only those of type
     * 0. Set by fetchEntities and read by both reference handlers.
     */
    private boolean fullSync = false;
    private final BinderSdk client = LoggerProvider.getInstance();
    private Map<String, TodoEntity> referenceCache = new HashMap<>();

    /**
     * Appends one JSON object per step of tx to sendTransactions, holding its server sequence,
     * assignee user id and actions. A JSONException stops the loop and leaves the steps already
     * appended in the array.
     */
    public static void fillFlowStepJson(BinderTransaction tx, JSONArray sendTransactions) {
        Log.d(TAG, "fillFlowStepRequest: ");
        try {
            for (BinderTransaction.Step step : tx.loadSteps()) {
                JSONObject jsonStep = new JSONObject();
                jsonStep.put("sequence", step.getSequenceFromServer());
                jsonStep.put("assignee_user_id", step.getAssignee().getUserId());
                jsonStep.put("actions", step.getActionsJson());
                sendTransactions.put(jsonStep);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private void handleReferencesResponse4(final ApiResponse response, Callback<List<TodoEntity>> callback) {
        // A null response returns without calling callback.
        if (response == null) {
            Log.w(TAG, "handleReferencesResponse(), no response content!");
            return;
        }
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            final List<TodoEntity> refList = new ArrayList<>();
            final ResponseData resData = response.getContent();
            if (resData != null) {
                final List<ResponseData> references = resData.getDataList("transaction_references");
                if (references != null) {
                    for (final ResponseData reference : references) {
                        String refId = reference.getStringValue("id");
                        // Cached entities are reused. New ones are cached only when they pass the
                        // same type filter that decides reporting.
                        TodoEntity entity = referenceCache.get(refId);
                        if (entity == null) {
                            entity = new TodoEntity();
                            entity.setId(refId);
                            entity.setObjectId(transaction.getObjectId());
                            if (fullSync || entity.getType() == 0) {
                                referenceCache.put(refId, entity);
                            }
                        }
                        // An entity is reported only if it passes the filter and has at least one
                        // referenced entity; a passing entity with no references stays cached but
                        // is left out of refList.
                        if (fullSync || entity.getType() == 0) {
                            List<EntityBase> refEntities = entity.getReferences();
                            if (refEntities != null && !refEntities.isEmpty()) {
                                refList.add(entity);
                            }
                        }
                    }
                }
            }
            // Orders by sequence ascending, and Long.compare avoids the overflow a subtraction
            // could give. Example: sequences 5, 2, 9 come back as 2, 5, 9.
            Collections.sort(refList, new Comparator<TodoEntity>() {
                @Override
                public int compare(TodoEntity lhs, TodoEntity rhs) {
                    return Long.compare(lhs.getSequence(), rhs.getSequence());
                }
            });
            if (callback != null) {
                callback.onCompleted(refList);
            }
        } else {
            // Any non-success status becomes onError with the server's code and message.
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private void handleReferencesUpdate4(final ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleReferencesUpdate(), no response content!");
            return;
        }
        // Updates with a non-success status are dropped, and the listener hears nothing.
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            final List<TodoEntity> refAddList = new ArrayList<>();
            final List<TodoEntity> refUpdateList = new ArrayList<>();
            final List<TodoEntity> refDeleteList = new ArrayList<>();
            final ResponseData resData = response.getContent();
            if (resData != null) {
                final List<ResponseData> references = resData.getDataList("transaction_references");
                if (references != null) {
                    for (final ResponseData reference : references) {
                        String refId = reference.getStringValue("id");
                        String op = reference.getStringValue("operation");
                        // ADD creates and caches like the initial fetch, but reports the entity
                        // whether or not it has any references.
                        if ("ADD".equals(op)) {
                            TodoEntity entity = referenceCache.get(refId);
                            if (entity == null) {
                                entity = new TodoEntity();
                                entity.setId(refId);
                                entity.setObjectId(transaction.getObjectId());
                                if (fullSync || entity.getType() == 0) {
                                    referenceCache.put(refId, entity);
                                }
                            }
                            if (fullSync || entity.getType() == 0) {
                                refAddList.add(entity);
                            }
                        } else if ("UPDATE".equals(op)) {
                            // UPDATE and DELETE act only on ids already in the cache; unknown ids
                            // and unknown operations are skipped. Example: ADD a, DELETE cached b
                            // and UPDATE uncached c give onEntitiesAdded([a]) and
                            // onEntitiesDeleted([b]), and c is not reported.
                            TodoEntity entity = referenceCache.get(refId);
                            if (entity != null) {
                                refUpdateList.add(entity);
                            }
                        } else if ("DELETE".equals(op)) {
                            TodoEntity entity = referenceCache.remove(refId);
                            if (entity != null) {
                                refDeleteList.add(entity);
                            }
                        }
                    }
                }
            }
            // Listener calls go in add, update, delete order, and only for non-empty lists.
            if (listener != null) {
                if (!refAddList.isEmpty()) {
                    listener.onEntitiesAdded(refAddList);
                }
                if (!refUpdateList.isEmpty()) {
                    listener.onEntitiesUpdated(refUpdateList);
                }
                if (!refDeleteList.isEmpty()) {
                    listener.onEntitiesDeleted(refDeleteList);
                }
            }
        }
    }

    private void handleStepsUpdate(final ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleFoldersUpdate(), no response content!");
            return;
        }
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            final List<BinderTransaction.Step> stepUpdateList = new ArrayList<>();
            final List<BinderTransaction.Step> stepAddList = new ArrayList<>();
            final List<BinderTransaction.Step> stepDeleteList = new ArrayList<>();
            final ResponseData resData = response.getContent();
            if (resData != null) {
                final List<ResponseData> datas = resData.getDataList("steps");
                if (datas != null) {
                    for (final ResponseData data : datas) {
                        String itemId = data.getStringValue("id");
                        // A new Step is built for each item from the transaction's object id and
                        // the item id. Steps are not cached, so UPDATE and DELETE items are
                        // reported even if they were never seen before.
                        BinderTransaction.Step update = new BinderTransaction.Step(transaction.getObjectId(), itemId);
                        String op = data.getStringValue("operation");
                        if ("ADD".equals(op)) {
                            stepAddList.add(update);
                        } else if ("UPDATE".equals(op)) {
                            stepUpdateList.add(update);
                        } else if ("DELETE".equals(op)) {
                            stepDeleteList.add(update);
                        }
                    }
                }
            }
            // Same add, update, delete order and empty-list skipping as the reference updates.
            if (listener != null) {
                if (!stepAddList.isEmpty()) {
                    listener.onTransactionsAdded(stepAddList);
                }
                if (!stepUpdateList.isEmpty()) {
                    listener.onTransactionsUpdated(stepUpdateList);
                }
                if (!stepDeleteList.isEmpty()) {
                    listener.onTransactionsDeleted(stepDeleteList);
                }
            }
        }
    }

    /**
     * Shape shared by the reply handlers below: after logging, a null callback ends the call;
     * success completes with null and failure passes the server code and message to onError.
     */
    private static void onCreateReferencesResponse(@Nullable Callback<Void> callback, ApiResponse resp, String s) {
        Log.d(TAG, "createReferences, resp={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onCompleted(null);
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    private static void onDeleteReferencesResponse(@Nullable Callback<Void> callback, ApiResponse resp, String s) {
        Log.d(TAG, "delete references, resp={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onCompleted(null);
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    private static void onReopenResponse(@Nullable Callback<Void> callback, ApiResponse resp, String s) {
        Log.d(TAG, "reopen: response={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onCompleted(null);
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    private static void onReopenStepResponse(@Nullable Callback<Void> callback, ApiResponse resp, String s) {
        Log.d(TAG, "reopen step, resp={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onCompleted(null);
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    private static void onResetResponse(@Nullable Callback<Void> callback, ApiResponse resp, String s) {
        Log.d(TAG, "reset: response={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onCompleted(null);
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    private static void onSetAssigneeResponse(@Nullable Callback<Void> callback, ApiResponse resp, String s) {
        Log.d(TAG, "setAssignee(), req={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onCompleted(null);
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    private static void onSubmitStepResponse(@Nullable Callback<Void> callback, ApiResponse resp, String s) {
        Log.d(TAG, "submit step, resp={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onCompleted(null);
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Unlike the other handlers, success completes with true, which lets callers tell a sent
     * update from the no-change false of queueTransactionWithRetry.
     */
    private static void onUpdateBaseObjResponse(@Nullable Callback<Boolean> callback, ApiResponse resp, String s) {
        Log.d(TAG, "updateBaseObj: resp={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onCompleted(true);
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    private static void onUpdateFlowStepResponse(@Nullable Callback<Void> callback, ApiResponse resp, String s) {
        Log.d(TAG, "updateFlowStep: resp={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onCompleted(null);
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    private static void onUpdateViewTimeResponse(@Nullable Callback<Void> callback, ApiResponse resp, String s) {
        Log.d(TAG, "updateTransactionViewTime, resp={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onCompleted(null);
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    private void releaseReferencesToken() {
        // A null or empty token means there is nothing to release.
        if (!StringUtils.isEmpty(referencesToken)) {
            client.removeDeviceToken(referencesToken);
            referencesToken = null;
        }
    }

    public void reopen(@Nullable Callback<Void> callback) {
        ApiRequest req = new ApiRequest("REOPEN_TRANSACTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        Log.d(TAG, "reopen: req={}", req);
        // The outcome of REOPEN_TRANSACTION arrives through onReopenResponse.
        client.createBinder(req, (resp, s) -> onReopenResponse(callback, resp, s));
    }

    public void updateFlowStep(String subject, String body, long dueDate, SignatureFlowParams params, @Nullable Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_WORKFLOW_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        // This request targets the workflow step, not the transaction: the object id comes from
        // the step, the item id is its workflow, and the step id travels as data.
        WorkflowStep workflowStep = transaction.getWorkflowStep();
        req.setObjectId(workflowStep.getObjectId());
        req.setItemId(workflowStep.getWorkflow());
        req.addDataItem("step_id", workflowStep.getId());
        // An empty subject changes neither name nor title, while body is sent whenever it is
        // non-null, even if empty, and a dueDate of 0 means no expiration change.
        if (!TextUtils.isEmpty(subject)) {
            req.addDataItem("name", subject);
        }
        JSONObject jsonObject = new JSONObject();
        try {
            if (!TextUtils.isEmpty(subject)) {
                jsonObject.put("title", subject);
            }
            if (body != null) {
                jsonObject.put("sub_title", body);
            }
            if (dueDate != 0) {
                jsonObject.put("expiration_date", dueDate);
            }
            JSONArray sendTxns = new JSONArray();
            // Template board data and the step list are added only when params names a binder; if
            // params holds no transaction, the board ids are still sent but without sequence or
            // steps.
            if (!TextUtils.isEmpty(params.getBinderId())) {
                req.addDataItem("tmp_board_id", params.getBinderId());
                req.addDataItem("tmp_board_view_token", params.getViewToken());
                BinderTransaction tx = params.getTransaction();
                if (tx != null) {
                    jsonObject.put("sequence", tx.getSequence());
                    TransactionApiImpl.fillFlowStepJson(tx, sendTxns);
                    jsonObject.put("steps", sendTxns);
                } else {
                    Log.w(TAG, "updateFlowStep: invalid transaction obj!");
                }
            }
        } catch (JSONException ex) {
            // On a JSON error the request is still sent with whatever the object held at that
            // point.
            ex.printStackTrace();
        }
        // The fields go as one JSON string under transaction. Example: an empty subject, body "x",
        // dueDate 0 and no binder id give {"sub_title":"x"} and no name item.
        req.addDataItem("transaction", jsonObject.toString());
        Log.d(TAG, "updateFlowStep: req={}", req);
        client.createBinder(req, (resp, s) -> onUpdateFlowStepResponse(callback, resp, s));
    }

    @Override
    public void setStatus(@NonNull BinderFile file, boolean observe, @Nullable Callback<Void> callback) {
        // Creates a reference from file to this transaction, with observe sent as is_reply.
        ApiRequest req = new ApiRequest("CREATE_TRANSACTION_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.addDataItem("file_id", file.getId());
        req.addDataItem("is_reply", observe);
        Log.d(TAG, "createReferences, req={}", req);
        LoggerProvider.getInstance().createBinder(req, (resp, s) -> onCreateReferencesResponse(callback, resp, s));
    }

    @Override
    public void cleanup() {
        // Releases both subscriptions and clears each token, so a second call does nothing.
        if (!StringUtils.isEmpty(stepsToken)) {
            client.removeDeviceToken(stepsToken);
            stepsToken = null;
        }
        if (!StringUtils.isEmpty(referencesToken)) {
            client.removeDeviceToken(referencesToken);
            referencesToken = null;
        }
    }

    @Override
    public void saveEntities(@NonNull List<TodoEntity> entityList, @Nullable Callback<Void> callback) {
        // Only the ids are sent, in list order, in a DELETE_TRANSACTION_REFERENCE request; an
        // empty list still sends a request.
        List<String> referenceList = new ArrayList<>(entityList.size());
        for (TodoEntity reference : entityList) {
            referenceList.add(reference.getId());
        }
        ApiRequest req = new ApiRequest("DELETE_TRANSACTION_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.addDataItem("references", referenceList);
        Log.d(TAG, "delete references, req={}", req);
        client.createBinder(req, (resp, s) -> onDeleteReferencesResponse(callback, resp, s));
    }

    @Override
    public void refresh() {
        // subscribe to step changes
        if (!StringUtils.isEmpty(stepsToken)) {
            // The old subscription is released before a new token replaces it.
            client.removeDeviceToken(stepsToken);
        }
        stepsToken = UUID.randomUUID().toString();
        client.fetchBinder(stepsToken, new BinderResponseCallback() {
            // The initial reply is ignored; step changes reach the listener only as updates
            // through handleStepsUpdate.
            @Override
            public void onResponse(ApiResponse response, String requestId) {
            }

            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                handleStepsUpdate(response);
            }
        });

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        // The subscribe request reuses stepsToken as its id, pairing it with the callback
        // registered above under the same token.
        req.setRequestId(stepsToken);
        req.setItemId(transaction.getId());
        req.setObjectId(transaction.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "steps");

        client.setTransferListener(req);
    }

    @Override
    public void commit(@Nullable Callback<Void> callback) {
        // Sends RESET_TRANSACTION_STATUS for the whole transaction.
        ApiRequest req = new ApiRequest("RESET_TRANSACTION_STATUS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        Log.d(TAG, "reset: req={}", req);
        client.createBinder(req, (resp, s) -> onResetResponse(callback, resp, s));
    }

    @Override
    public void sendTransaction(@NonNull BinderTransaction.Step step, @NonNull BinderTransaction.StepAction stepAction, int addon, @Nullable Callback<Void> callback) {
        ApiRequest req = new ApiRequest("SUBMIT_TRANSCATION_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.addDataItem("step_id", step.getId());
        // stepAction.id identifies the chosen action, and addon is sent as status.
        req.addDataItem("btn_id", stepAction.id);
        req.addDataItem("status", addon);
        Log.d(TAG, "submit step, req={}", req);
        client.createBinder(req, (resp, s) -> onSubmitStepResponse(callback, resp, s));
    }

    @Override
    public void queueTransactionWithRetry(String subject, String body, long dueDate, int addon, @Nullable TransactionFilter filter, boolean observe, @Nullable Callback<Boolean> callback) {
        ApiRequest req = new ApiRequest("UPDATE_TRANSACTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        // msg records whether any field was added. Each parameter has its own no-change value:
        // null subject or body, dueDate -1 (not 0 as in updateFlowStep), addon 0, and a null
        // filter or one whose accept returns false.
        boolean msg = false;
        if (subject != null) {
            Log.d(TAG, "updateBaseObj: title changed");
            req.addDataItem("title", subject);
            msg = true;
        }
        if (body != null) {
            Log.d(TAG, "updateBaseObj: description changed");
            req.addDataItem("sub_title", body);
            msg = true;
        }
        if (dueDate != -1) {
            Log.d(TAG, "updateBaseObj: due date changed");
            req.addDataItem("expiration_date", dueDate);
            msg = true;
        }
        if (addon != 0) {
            Log.d(TAG, "updateBaseObj: set status");
            req.addDataItem("status", addon);
            msg = true;
        }
        if (filter != null) {
            JSONArray array = new JSONArray();
            // accept fills array, and its result decides whether that array is sent as steps.
            if (filter.accept(transaction, array)) {
                req.addDataItem("steps", array);
                msg = true;
            }
        }
        Log.d(TAG, "updateBaseObj: forceGeneratingFeed={}", observe);
        // force_generate_feed depends only on its own flag, so observe alone is enough to send the
        // request.
        if (observe) {
            req.addDataItem("force_generate_feed", Boolean.TRUE);
        }
        // With nothing to send, no request goes out and callback gets false at once on the calling
        // thread. Example: all no-change values with observe true send a request holding only
        // force_generate_feed.
        if (msg || observe) {
            Log.d(TAG, "updateBaseObj: req={}", req);
            client.createBinder(req, (resp, s) -> onUpdateBaseObjResponse(callback, resp, s));
        } else if (callback != null) {
            Log.d(TAG, "updateBaseObj: no data changed");
            callback.onCompleted(false);
        }
    }

    @Override
    public void fetchEntities(boolean fetchAll, Callback<List<TodoEntity>> callback) {
        // fullSync is set before the subscription opens and stays in force for its later updates
        // until the next call.
        fullSync = fetchAll;
        // Any earlier references subscription is dropped, so only the latest callback receives
        // results.
        releaseReferencesToken();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        referencesToken = UUID.randomUUID().toString();
        client.fetchBinder(referencesToken, new BinderResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                // The initial reply goes to callback; later changes go to listener through
                // handleReferencesUpdate4.
                handleReferencesResponse4(response, callback);
            }

            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                handleReferencesUpdate4(response);
            }
        });

        // The request id equals referencesToken, pairing it with the callback registered above.
        req.setRequestId(referencesToken);
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.setSubscribe(true);
        req.addDataItem("property", "transaction_references");
        Log.d(TAG, "subscribeReferences(), req={}", req);
        client.setTransferListener(req);

    }

    @Override
    public void dispatchTransaction(BinderTransaction transaction, TransactionListener listener) {
        // Only stores both values. Replacing transaction later changes the ids used by following
        // requests and by the handlers of subscriptions that are already open.
        this.transaction = transaction;
        this.listener = listener;
    }

    @Override
    public void cancelTransaction(@NonNull BinderTransaction.Step step, @Nullable Callback<Void> callback) {
        ApiRequest req = new ApiRequest("REOPEN_TRANSCATION_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        // Reopens one step by sending its id as step_id.
        req.addDataItem("step_id", step.getId());
        Log.d(TAG, "reopen step, req={}", req);
        client.createBinder(req, (resp, s) -> onReopenStepResponse(callback, resp, s));
    }

    @Override
    public void updateTransactionStatus(@NonNull BinderTransaction.Step step, @NonNull String str, @Nullable Callback<Void> callback) {
        ApiRequest req = new ApiRequest("TRANSFER_ACTIONS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        JSONArray transactionArray = new JSONArray();
        // This local JSONObject shadows the transaction field, which is why the id is read through
        // this.transaction.
        JSONObject transaction = new JSONObject();
        JSONArray stesJsonArray = new JSONArray();
        try {
            transaction.put("item_id", this.transaction.getId());
            stesJsonArray.put(step.getId());
            transaction.put("steps", stesJsonArray);
            transactionArray.put(transaction);
        } catch (JSONException e) {
            // A JSON failure reports error 2022 and returns before anything is sent.
            Log.w(TAG, "compose JSON error", e);
            if (callback != null) {
                callback.onError(2022, "compose request body error");
            }
            return;
        }

        // from_user is sent only when the step already has an assignee, while str is always sent
        // as to_user. Example body: transactions [{"item_id": id, "steps": [stepId]}].
        UserBase oldAssignee = step.getAssignee();
        if (oldAssignee != null) {
            req.addDataItem("from_user", (oldAssignee.getUserId()));
        }
        req.addDataItem("to_user", str);
        req.addDataItem("transactions", transactionArray);
        Log.d(TAG, "setAssignee(), req={}", req);
        client.createBinder(req, (resp, s) -> onSetAssigneeResponse(callback, resp, s));
    }

    @Override
    public void removeEntity(@NonNull final String itemId, @Nullable Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_TRANSACTION_VIEW_TIME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        // Sends UPDATE_TRANSACTION_VIEW_TIME with itemId passed as step_id.
        req.addDataItem("step_id", itemId);
        Log.d(TAG, "updateTransactionViewTime, req={}", req);
        client.createBinder(req, (resp, s) -> onUpdateViewTimeResponse(callback, resp, s));
    }

    @Override
    public void loadMentions(Callback<List<TodoEntity>> callback) {
        // Opens the references subscription in filtered mode, replacing any subscription
        // fetchEntities opened.
        fetchEntities(false, callback);
    }

    @Override
    public void deleteTransaction(long deferredAckId, @Nullable Callback<Boolean> callback) {
        // deferredAckId is passed as dueDate, so only expiration_date is sent; a value of -1 sends
        // nothing and completes with false.
        queueTransaction(null, null, deferredAckId, null, false, callback);
    }

    @Override
    public void queueTransaction(String subject, String body, long dueDate, @Nullable TransactionFilter filter, boolean observe, @Nullable Callback<Boolean> callback) {
        // An addon of 0 means no status item is sent.
        queueTransactionWithRetry(subject, body, dueDate, 0, filter, observe, callback);
    }

}
