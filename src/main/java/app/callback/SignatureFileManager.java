/*
 * Sends signature-file requests through a shared SDK client and turns each reply into a success or
 * error callback. Every write method builds an ApiRequest with a fresh random UUID as its request
 * id, the board id as object id and usually the signature id as item id. It then adds data items
 * and passes the request to createBinder with a handler that maps success to onCompleted and
 * anything else to onError, carrying the response's error code and message. Reference tracking is
 * stateful: fetchSignatureReferences stores the file and listener, and fetchSignatures then opens
 * a subscription. The subscription's first reply fills referenceMap and returns a sorted list;
 * later replies become add, update and delete events for the listener, and cleanup ends it.
 */
package app.callback;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.entity.TodoEntity;
import com.belrazo.util.Log;
import app.binder.client.LoggerProvider;
import app.binder.model.BinderElement;
import app.binder.model.PageElement;
import app.binder.model.SigneeElements;
import app.signing.SignatureFlowParams;
import util.StringUtils;
import meeting.sdk.BinderSdk;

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

public class SignatureFileManager implements SignatureFileRepository {
    private static final String TAG = "b3";
    /**
     * Taken once when the manager is built. The two batch methods call
     * LoggerProvider.getInstance() again instead of using this field.
     */
    private final BinderSdk apiClient = LoggerProvider.getInstance();
    /**
     * Id of the live reference subscription, or null when there is none. fetchSignatures sets it,
     * and cleanup and unsubscribeReferences clear it, so at most one subscription id is held at a
     * time.
     */
    private String requestId;
    private Map<String, TodoEntity> referenceMap = new HashMap();
    /**
     * Set only by fetchSignatureReferences. fetchSignatures refuses to run while it is null, and
     * its object id is stamped on every newly created reference entity.
     */
    private SignatureFile signatureFile;
    /**
     * Receives incremental reference changes. When null, updates are still parsed and applied to
     * referenceMap but nobody is told.
     */
    private SignatureFileRepository.SignatureReferenceCallback listener;

    /**
     * Handler for transferSigner. The response is logged before the null check, so a request sent
     * without a callback still leaves a trace; the token argument is not used.
     */
    private static void onSetSignerResponse(Callback<Void> callback, ApiResponse response, String token) {
        Log.d(TAG, "setSigner(), req={}", response);
        if (callback == null) {
            return;
        }
        if (response.isSuccessful()) {
            callback.onCompleted(null);
        } else {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * On success, reads the "elements" list and builds one PageElement per entry, carrying the
     * item_id as element id together with the client_uuid from the same entry. A caller can use
     * the client_uuid to pair the server ids with the elements it sent in the ADD section. For
     * example, an entry {item_id "e7", client_uuid "u1"} becomes a PageElement with id "e7" and
     * client uuid "u1".
     */
    private static void onUpdatePageElementsResponse(Callback<List<PageElement>> callback, ApiResponse resp, String token) {
        Log.d(TAG, "updatePageElements, response={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccessful()) {
            ResponseData data = resp.getData();
            List<ResponseData> elementList = data.getDataList("elements");
            List<PageElement> result = new ArrayList<>();
            for (final ResponseData elementData : elementList) {
                PageElement element = new PageElement();
                element.setElementId(elementData.getString("item_id"));
                element.setClientUuid(elementData.getString("client_uuid"));
                result.add(element);
            }
            callback.onCompleted(result);
            return;
        }
        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
    }

    /**
     * Tests status against SUCCESS instead of calling isSuccessful, and checks for a null callback
     * in each branch, so the response is logged whether or not anyone listens.
     */
    private static void onUpdateSignatureFileResponse(Callback<Void> callback, ApiResponse resp, String token) {
        Log.i(TAG, "updateSignatureFile: response={}", resp);
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onCompleted(null);
            }
        } else if (callback != null) {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Same mapping as the signature-file update handler, used only by updateSignatureFileTitle.
     */
    private static void onUpdateSignatureFileTitleResponse(Callback<Void> callback, ApiResponse resp, String token) {
        Log.i(TAG, "updateSignatureFileTitle: response={}", resp);
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onCompleted(null);
            }
        } else if (callback != null) {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Handler for batchUpdateSigneeElements. On success it reports completion with no payload, so
     * the caller gets no ids back for the signees it added.
     */
    private static void onUpdateSigneeElementsResponse(Callback<Void> callback, ApiResponse resp, String token) {
        Log.d(TAG, "updateSigneeElements, response={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccessful()) {
            callback.onCompleted(null);
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Handler for updateFlowStep, with the same null-safe success and error mapping as the other
     * void handlers.
     */
    private static void onUpdateFlowStepResponse(Callback<Void> callback, ApiResponse resp, String token) {
        Log.d(TAG, "updateFlowStep: resp={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccessful()) {
            callback.onCompleted(null);
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Ends the current subscription by passing its id to removeDeviceToken, then clears the id. A
     * null or empty id skips the call, so calling this twice in a row does nothing the second
     * time.
     */
    private void unsubscribeReferences() {
        String str = this.requestId;
        if (!StringUtils.isEmpty(str)) {
            this.apiClient.removeDeviceToken(this.requestId);
            this.requestId = null;
        }
    }

    /**
     * Handles the first reply of the reference subscription. A null response is only logged, and
     * the callback is never invoked in that case. A failed status goes to onError, and a success
     * with no data or no "references" list completes with an empty list.
     */
    private void handleReferencesResponse2(ApiResponse response, Callback<List<TodoEntity>> callback) {
        List<ResponseData> referenceList;
        if (response == null) {
            Log.w(TAG, "handleReferencesResponse(), no response content!");
            return;
        }
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<TodoEntity> result = new ArrayList<>();
            ResponseData data = response.getData();
            if (data != null && (referenceList = data.getDataList("references")) != null) {
                for (ResponseData refData : referenceList) {
                    String referenceId = refData.getString("id");
                    // Looks up the cached entity first so that a repeated reply for the same id
                    // reuses one instance instead of creating duplicates.
                    TodoEntity reference = this.referenceMap.get(referenceId);
                    if (reference == null) {
                        reference = new TodoEntity();
                        reference.setId(referenceId);
                        reference.setObjectId(this.signatureFile.getObjectId());
                        this.referenceMap.put(referenceId, reference);
                    }
                    List<EntityBase> references = reference.getReferences();
                    // Only entities whose reference list is non-null and non-empty are returned.
                    // Every id still enters referenceMap, so later UPDATE and DELETE events can
                    // find the ones that were filtered out.
                    if (references != null && !references.isEmpty()) {
                        result.add(reference);
                    }
                }
            }
            // Orders the result by ascending sequence. For example, sequences 5, 2 and 9 come out
            // as 2, 5, 9. Long.compare is used because subtracting two longs can overflow.
            Collections.sort(result, new Comparator<TodoEntity>() {
                @Override
                public int compare(TodoEntity lhs, TodoEntity rhs) {
                    return Long.compare(lhs.getSequence(), rhs.getSequence());
                }
            });
            if (callback != null) {
                callback.onCompleted(result);
                return;
            }
            return;
        }
        if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Handles the later replies of the subscription. Null or unsuccessful responses are dropped
     * without any callback. Each entry is classified by its "operation" value, and values other
     * than ADD, UPDATE and DELETE are ignored.
     */
    private void handleReferencesUpdate2(ApiResponse response) {
        TodoEntity removedReference;
        List<ResponseData> referenceList;
        if (response == null) {
            Log.w(TAG, "handleReferencesUpdate(), no response content!");
            return;
        }
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<TodoEntity> addedTaskList = new ArrayList<>();
            List<TodoEntity> modifiedTaskList = new ArrayList<>();
            List<TodoEntity> deletedTaskList = new ArrayList<>();
            ResponseData data = response.getData();
            if (data != null && (referenceList = data.getDataList("references")) != null) {
                for (ResponseData refData : referenceList) {
                    String referenceId = refData.getString("id");
                    String operation = refData.getString("operation");
                    if ("ADD".equals(operation)) {
                        // An ADD for an id that is already cached reuses that entity, so a
                        // repeated ADD reports the same instance again instead of a new one.
                        TodoEntity reference = this.referenceMap.get(referenceId);
                        if (reference == null) {
                            reference = new TodoEntity();
                            reference.setId(referenceId);
                            reference.setObjectId(this.signatureFile.getObjectId());
                            this.referenceMap.put(referenceId, reference);
                        }
                        addedTaskList.add(reference);
                    } else if ("UPDATE".equals(operation)) {
                        // UPDATE events for ids that are not in the cache are dropped rather than
                        // creating a new entity.
                        TodoEntity reference2 = this.referenceMap.get(referenceId);
                        if (reference2 != null) {
                            modifiedTaskList.add(reference2);
                        }
                    } else if ("DELETE".equals(operation) && (removedReference = this.referenceMap.remove(referenceId)) != null) {
                        deletedTaskList.add(removedReference);
                    }
                }
            }
            // The listener gets at most three calls, always in the order added, updated, deleted,
            // and only for non-empty lists. For example, entries {a, ADD} and {b, DELETE}, with b
            // never cached, yield just onEntitiesAdded([a]).
            if (this.listener != null) {
                if (!addedTaskList.isEmpty()) {
                    this.listener.onEntitiesAdded(addedTaskList);
                }
                if (!modifiedTaskList.isEmpty()) {
                    this.listener.onEntitiesUpdated(modifiedTaskList);
                }
                if (!deletedTaskList.isEmpty()) {
                    this.listener.onEntitiesDeleted(deletedTaskList);
                }
            }
        }
    }

    /**
     * Handler for createReplyReferences. Success carries no data, so the new reference arrives
     * only through the subscription, if one is open.
     */
    private static void onCreateReplyReferencesResponse(Callback<Void> callback, ApiResponse response, String token) {
        Log.d(TAG, "createReplyReferences, resp={}", response);
        if (callback == null) {
            return;
        }
        if (response.isSuccessful()) {
            callback.onCompleted(null);
        } else {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Handler for deleteReferences. Local state is not touched here; referenceMap changes only
     * when the subscription delivers the matching DELETE entries.
     */
    private static void onDeleteReferencesResponse(Callback<Void> callback, ApiResponse response, String token) {
        Log.d(TAG, "deleteReferences, resp={}", response);
        if (callback == null) {
            return;
        }
        if (response.isSuccessful()) {
            callback.onCompleted(null);
        } else {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * The callback is invoked without a null check, so reopenSignatureFile must be given a
     * non-null callback.
     */
    private static void onReopenSignatureFileResponse(Callback<Void> callback, ApiResponse resp, String token) {
        Log.d(TAG, "reopenSignatureFile: resp={}", resp);
        if (resp.isSuccessful()) {
            callback.onCompleted(null);
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * As with reopen, the callback is used directly, so resetSignatureStatus needs a non-null
     * callback.
     */
    private static void onResetSignatureStatusResponse(Callback<Void> callback, ApiResponse resp, String token) {
        Log.d(TAG, "resetSignatureStatus: resp={}", resp);
        if (resp.isSuccessful()) {
            callback.onCompleted(null);
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Targets the signature by its own object id (board) and id (item). The random token is only
     * the request id and plays no part in the response handling.
     */
    public void reopenSignatureFile(SignatureFile signatureFile, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("REOPEN_BOARD_SIGNATURE");
        String token = UUID.randomUUID().toString();
        req.setRequestId(token);
        req.setObjectId(signatureFile.getObjectId());
        req.setItemId(signatureFile.getId());
        Log.d(TAG, "reopenSignatureFile: req={}", req);
        this.apiClient.createBinder(req, (apiResponse, str) -> onReopenSignatureFileResponse(callback, apiResponse, str));
    }

    public void resetSignatureStatus(SignatureFile signatureFile, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("RESET_SIGNATURE_STATUS");
        String str = UUID.randomUUID().toString();
        req.setRequestId(str);
        req.setObjectId(signatureFile.getObjectId());
        req.setItemId(signatureFile.getId());
        Log.d(TAG, "resetSignatureStatus: req={}", req);
        this.apiClient.createBinder(req, (apiResponse, str2) -> onResetSignatureStatusResponse(callback, apiResponse, str2));
    }

    /**
     * Builds one esigns entry for the given signature, listing just this signee's id. For example,
     * signature "s1" and signee "g2" give esigns [{"item_id":"s1","signees":["g2"]}], sent along
     * with from_user and to_user.
     */
    public void transferSigner(@NonNull String boardId, @NonNull String signatureId, @NonNull SignatureRequest signee, @NonNull String fromUserId, @NonNull String toUserId, @Nullable final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("TRANSFER_ACTIONS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(boardId);
        JSONArray esignsArray = new JSONArray();
        JSONObject signeeJson = new JSONObject();
        try {
            signeeJson.put("item_id", signatureId);
            JSONArray signeesArray = new JSONArray();
            signeesArray.put(signee.getId());
            signeeJson.put("signees", signeesArray);
            esignsArray.put(signeeJson);
            req.addDataItem("from_user", fromUserId);
            req.addDataItem("to_user", toUserId);
            req.addDataItem("esigns", esignsArray);
            Log.d(TAG, "setSigner(), req={}", req);
            this.apiClient.createBinder(req, (apiResponse, str) -> onSetSignerResponse(callback, apiResponse, str));
        } catch (JSONException e) {
            Log.w(TAG, "compose JSON error", e);
            if (callback != null) {
                callback.onError(2022, "compose request body error");
            }
        }
    }

    /**
     * Sends added, updated and deleted page elements in one request. A null or empty list leaves
     * its section out entirely. putOpt skips null values, so missing fields are simply omitted
     * from an entry.
     */
    public void batchUpdatePageElements(SignatureFile signatureFile, List<PageElement> addedElementList, List<PageElement> updatedElementList, List<PageElement> deletedElementList, final Callback<List<PageElement>> callback) {
        ApiRequest req = new ApiRequest("BATCH_UPDATE_PAGE_ELEMENTS");
        String token = UUID.randomUUID().toString();
        req.setRequestId(token);
        req.setObjectId(signatureFile.getObjectId());
        req.addDataItem("signature_id", signatureFile.getId());
        // The parameter key is spelled "supress_feed" and must stay that way to match what this
        // request sends.
        req.addParam("supress_feed", Boolean.TRUE);
        if (addedElementList != null && addedElementList.size() > 0) {
            try {
                JSONArray addArray = new JSONArray();
                // Added entries carry client_uuid but no element_id, because the element has no
                // server id yet. The response handler returns the new ids paired with these uuids.
                for (PageElement element : addedElementList) {
                    JSONObject elementJSONInfo = new JSONObject();
                    elementJSONInfo.putOpt("page_id", element.getPageId());
                    elementJSONInfo.putOpt("svg_tag", element.getSvgTag());
                    elementJSONInfo.putOpt("type", element.getType());
                    elementJSONInfo.putOpt("client_uuid", element.getClientUuid());
                    addArray.put(elementJSONInfo);
                }
                req.addDataItem("ADD", addArray);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        if (updatedElementList != null && updatedElementList.size() > 0) {
            try {
                JSONArray updateArray = new JSONArray();
                // Updated entries identify the element by element_id and resend its page, svg tag
                // and type.
                for (PageElement element2 : updatedElementList) {
                    JSONObject elementJSONInfo2 = new JSONObject();
                    elementJSONInfo2.putOpt("page_id", element2.getPageId());
                    elementJSONInfo2.putOpt("element_id", element2.getElementId());
                    elementJSONInfo2.putOpt("svg_tag", element2.getSvgTag());
                    elementJSONInfo2.putOpt("type", element2.getType());
                    updateArray.put(elementJSONInfo2);
                }
                req.addDataItem("UPDATE", updateArray);
            } catch (JSONException e12) {
                e12.printStackTrace();
            }
        }
        if (deletedElementList != null && deletedElementList.size() > 0) {
            try {
                JSONArray deleteArray = new JSONArray();
                // Deleted entries need only page_id and element_id.
                for (PageElement element3 : deletedElementList) {
                    JSONObject elementJSONInfo3 = new JSONObject();
                    elementJSONInfo3.putOpt("page_id", element3.getPageId());
                    elementJSONInfo3.putOpt("element_id", element3.getElementId());
                    deleteArray.put(elementJSONInfo3);
                }
                req.addDataItem("DELETE", deleteArray);
            } catch (JSONException e13) {
                e13.printStackTrace();
            }
        }
        Log.d(TAG, "updatePageElements, req={}", req);
        LoggerProvider.getInstance().createBinder(req, (apiResponse, str) -> onUpdatePageElementsResponse(callback, apiResponse, str));
    }

    /**
     * Sends only the due date, so this call changes no other field of the signature.
     */
    public void updateSignatureFileDueDate(@NonNull BinderFile binderFile, long dueTime, @Nullable final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_BOARD_SIGNATURE");
        String token = UUID.randomUUID().toString();
        req.setRequestId(token);
        req.setObjectId(binderFile.getObjectId());
        req.setItemId(binderFile.getId());
        req.addDataItem("due_date", dueTime);
        Log.i(TAG, "updateSignatureFile: req={}", req);
        this.apiClient.createBinder(req, (apiResponse, str) -> onUpdateSignatureFileResponse(callback, apiResponse, str));
    }

    /**
     * The name is added only when it is non-empty. Description, due date, is_template and
     * sign_by_order are sent on every call with whatever values the caller passes.
     */
    public void updateSignatureFileDetails(@NonNull BinderFile binderFile, String title, String desc, long dueTime, boolean isTemplate, boolean signByOrder, boolean forceGenFeed, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_BOARD_SIGNATURE");
        String token = UUID.randomUUID().toString();
        req.setRequestId(token);
        req.setObjectId(binderFile.getObjectId());
        req.setItemId(binderFile.getId());
        if (!StringUtils.isEmpty(title)) {
            req.addDataItem("name", title);
        }
        req.addDataItem("description", desc);
        req.addDataItem("due_date", dueTime);
        req.addDataItem("is_template", isTemplate);
        req.addDataItem("sign_by_order", signByOrder);
        // force_generate_feed is added only when it is true; false sends no key at all rather than
        // an explicit false.
        if (forceGenFeed) {
            req.addDataItem("force_generate_feed", Boolean.TRUE);
        }
        Log.i(TAG, "updateSignatureFile: req={}", req);
        this.apiClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String token2) {
                Log.i(SignatureFileManager.TAG, "updateSignatureFile: response={}", resp);
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    /**
     * Sends the two lists exactly as given, with signees and user_ids under separate keys. There
     * is no check for null or empty lists here.
     */
    public void updateSignatureSigners(String binderId, String fileId, List<String> signees, List<String> assignUsers, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_SIGNATURE_SIGNEE");
        String token = UUID.randomUUID().toString();
        req.setRequestId(token);
        req.setObjectId(binderId);
        req.setItemId(fileId);
        req.addDataItem("signees", signees);
        req.addDataItem("user_ids", assignUsers);
        Log.i(TAG, "updateSignatureSigner, req={}", req);
        this.apiClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String token2) {
                Log.i(SignatureFileManager.TAG, "updateSignatureSigner, response={}", response);
                if (response.isSuccessful()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * An empty or null name still sends the request, just without a name item.
     */
    public void updateSignatureFileTitle(@NonNull BinderFile binderFile, String name, @Nullable final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_BOARD_SIGNATURE");
        String token = UUID.randomUUID().toString();
        req.setRequestId(token);
        req.setObjectId(binderFile.getObjectId());
        req.setItemId(binderFile.getId());
        if (!StringUtils.isEmpty(name)) {
            req.addDataItem("name", name);
        }
        Log.i(TAG, "updateSignatureFileTitle: req={}", req);
        this.apiClient.createBinder(req, (apiResponse, str) -> onUpdateSignatureFileTitleResponse(callback, apiResponse, str));
    }

    /**
     * Like the page-element batch, except the signature goes in as the item id and entries
     * describe signees. Each section is optional, and a JSON failure in one section drops only
     * that section.
     */
    public void batchUpdateSigneeElements(SignatureFile signatureFile, List<SigneeElements> addedElementList, List<SigneeElements> updatedElementList, List<SigneeElements> deletedElementList, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("BATCH_UPDATE_SIGNATURE_SIGNEES");
        String token = UUID.randomUUID().toString();
        req.setRequestId(token);
        req.setObjectId(signatureFile.getObjectId());
        req.setItemId(signatureFile.getId());
        req.addParam("supress_feed", Boolean.TRUE);
        if (addedElementList != null && addedElementList.size() > 0) {
            try {
                JSONArray addArray = new JSONArray();
                for (SigneeElements element : addedElementList) {
                    JSONObject elementJSONInfo = new JSONObject();
                    elementJSONInfo.putOpt("user_id", element.getUserId());
                    elementJSONInfo.putOpt("order_number", element.getOrderNumber());
                    // The element collection is wrapped in a new JSONArray so the added signee's
                    // elements travel as a JSON array.
                    elementJSONInfo.putOpt("elements", new JSONArray(element.getElements()));
                    addArray.put(elementJSONInfo);
                }
                req.addDataItem("ADD", addArray);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        if (updatedElementList != null && updatedElementList.size() > 0) {
            try {
                JSONArray updateArray = new JSONArray();
                for (SigneeElements element2 : updatedElementList) {
                    JSONObject elementJSONInfo2 = new JSONObject();
                    // Updates are partial: elements go in only when non-null, and user_id and
                    // order_number only when non-empty. This lets one entry change a single field
                    // of an existing signee.
                    elementJSONInfo2.putOpt("signee_id", element2.getSigneeId());
                    if (element2.getElements() != null) {
                        elementJSONInfo2.putOpt("elements", element2.getElements());
                    }
                    if (!TextUtils.isEmpty(element2.getUserId())) {
                        elementJSONInfo2.putOpt("user_id", element2.getUserId());
                    }
                    if (!TextUtils.isEmpty(element2.getOrderNumber())) {
                        elementJSONInfo2.putOpt("order_number", element2.getOrderNumber());
                    }
                    updateArray.put(elementJSONInfo2);
                }
                req.addDataItem("UPDATE", updateArray);
            } catch (JSONException e12) {
                e12.printStackTrace();
            }
        }
        if (deletedElementList != null && deletedElementList.size() > 0) {
            try {
                JSONArray deleteArray = new JSONArray();
                for (SigneeElements element3 : deletedElementList) {
                    // Deleting needs only the signee id.
                    JSONObject elementJSONInfo3 = new JSONObject();
                    elementJSONInfo3.putOpt("signee_id", element3.getSigneeId());
                    deleteArray.put(elementJSONInfo3);
                }
                req.addDataItem("DELETE", deleteArray);
            } catch (JSONException e13) {
                e13.printStackTrace();
            }
        }
        Log.d(TAG, "updateSigneeElements, req={}", req);
        BinderSdk binderSdk = LoggerProvider.getInstance();
        binderSdk.createBinder(req, (apiResponse, str) -> onUpdateSigneeElementsResponse(callback, apiResponse, str));
    }

    /**
     * Updates a workflow step from a temporary signature. The item id is the last workflow of a
     * Binder2 built from the working binder id, step_id is the working signature id, and the
     * temporary board id and view token come from params.
     */
    public void updateFlowStep(String workingBinderId, String workingSignatureId, SignatureFlowParams params, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_WORKFLOW_STEP");
        String token = UUID.randomUUID().toString();
        req.setRequestId(token);
        Binder2 binder = new Binder2(workingBinderId);
        req.setObjectId(workingBinderId);
        req.setItemId(binder.getLastWorkflow().getId());
        req.addDataItem("step_id", workingSignatureId);
        req.addDataItem("tmp_board_id", params.getBinderId());
        req.addDataItem("tmp_board_view_token", params.getViewToken());
        JSONObject content = new JSONObject();
        SignatureFile file = params.getSignatureFile();
        req.addDataItem("name", file.getName());
        try {
            content.put("name", file.getName());
            content.put("description", file.getDescription());
            content.put("due_date", file.getDueDate());
            content.put("sequence", file.getSequence());
            JSONArray signeeArray = new JSONArray();
            // Each signee contributes its sequence and its actor's user id, in the order
            // getSignees returns them.
            for (SignatureRequest signee : file.getSignees()) {
                JSONObject element = new JSONObject();
                element.put("sequence", signee.getSequence());
                element.put("assignee_user_id", signee.getActor().getUserId());
                signeeArray.put(element);
            }
            content.putOpt("signees", signeeArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The esign content travels as a JSON string rather than a nested object.
        req.addDataItem("esign", content.toString());
        Log.d(TAG, "updateFlowStep: req={}", req);
        this.apiClient.createBinder(req, (apiResponse, str) -> onUpdateFlowStepResponse(callback, apiResponse, str));
    }

    @Override
    public void fetchSignatures(final Callback<List<TodoEntity>> callback) {
        if (this.signatureFile == null) {
            Log.e(TAG, "mSignatureFile is null, need init()");
            return;
        }
        // Closes any previous subscription first, so at most one subscription id is held and an
        // older reply stream is released before a new one opens.
        unsubscribeReferences();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        String str = UUID.randomUUID().toString();
        this.requestId = str;
        // The first response delivers the reference list; later ones carry incremental changes.
        this.apiClient.fetchBinder(str, new BinderSdk.BinderResponseCallback() {
            @Override
            public void onReferencesResponse(ApiResponse response, String token) {
                SignatureFileManager.this.handleReferencesResponse2(response, callback);
            }

            @Override
            public void onReferencesUpdate(ApiResponse response, String token) {
                SignatureFileManager.this.handleReferencesUpdate2(response);
            }
        });
        // The same UUID passed to fetchBinder becomes this request's id, so replies to this
        // request reach the handlers registered just above.
        req.setRequestId(this.requestId);
        req.setObjectId(this.signatureFile.getObjectId());
        req.setItemId(this.signatureFile.getId());
        // Subscribing to the "references" property is what produces both the first list and the
        // later change events.
        req.setSubscribe(true);
        req.addDataItem("property", "references");
        Log.d(TAG, "subscribeReferences(), req={}", req);
        this.apiClient.setTransferListener(req);
    }

    @Override
    public void fetchSignatureReferences(SignatureFile signatureFile, SignatureFileRepository.SignatureReferenceCallback listener) {
        this.signatureFile = signatureFile;
        this.listener = listener;
    }

    @Override
    public void cleanup() {
        String str = this.requestId;
        if (!StringUtils.isEmpty(str)) {
            this.apiClient.removeDeviceToken(this.requestId);
            this.requestId = null;
        }
    }

    /**
     * The request is addressed to the source board. On success the callback gets a minimal
     * SignatureFile holding only the destination board as object id and the returned signature_id.
     */
    public void copySignatureFile(String fromBoardId, String toBoardId, String signatureId, boolean isTemplate, final Callback<SignatureFile> callback) {
        ApiRequest req = new ApiRequest("COPY_BOARD_SIGNATURE");
        String token = UUID.randomUUID().toString();
        req.setRequestId(token);
        req.setObjectId(fromBoardId);
        req.addDataItem("signature_id", signatureId);
        req.addDataItem("to_board_id", toBoardId);
        req.addDataItem("is_template", isTemplate);
        Log.i(TAG, "copySignatureFile, req={}", req);
        this.apiClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String token2) {
                Log.i(SignatureFileManager.TAG, "copySignatureFile, response={}", response);
                if (response.isSuccessful()) {
                    ResponseData data = response.getData();
                    String sigId = data.getString("signature_id");
                    // A success reply with an empty or missing signature_id completes with null
                    // rather than reporting an error.
                    if (!StringUtils.isEmpty(sigId)) {
                        SignatureFile signatureFile = new SignatureFile();
                        signatureFile.setObjectId(toBoardId);
                        signatureFile.setId(sigId);
                        if (callback != null) {
                            callback.onCompleted(signatureFile);
                            return;
                        }
                        return;
                    } else if (callback != null) {
                        callback.onCompleted(null);
                        return;
                    } else {
                        return;
                    }
                }
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Links the given binder file to the signature by sending its id as file_id.
     */
    public void createReplyReferences(@NonNull SignatureFile signatureFile, @NonNull BinderFile binderFile, @Nullable Callback<Void> callback) {
        ApiRequest req = new ApiRequest("CREATE_SIGNATURE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(signatureFile.getObjectId());
        req.setItemId(signatureFile.getId());
        req.addDataItem("file_id", binderFile.getId());
        Log.d(TAG, "createReplyReferences, req={}", req);
        this.apiClient.createBinder(req, (apiResponse, str) -> onCreateReplyReferencesResponse(callback, apiResponse, str));
    }

    /**
     * Sends only the reference ids, in list order. An empty list still sends a request carrying an
     * empty id list.
     */
    public void deleteReferences(@NonNull SignatureFile signatureFile, @NonNull List<TodoEntity> references, @Nullable Callback<Void> callback) {
        List<String> referenceIdList = new ArrayList<>(references.size());
        for (TodoEntity reference : references) {
            referenceIdList.add(reference.getId());
        }
        ApiRequest req = new ApiRequest("DELETE_SIGNATURE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(signatureFile.getObjectId());
        req.setItemId(signatureFile.getId());
        req.addDataItem("references", referenceIdList);
        Log.d(TAG, "deleteReferences, req={}", req);
        this.apiClient.createBinder(req, (apiResponse, str) -> onDeleteReferencesResponse(callback, apiResponse, str));
    }

    /**
     * A null or empty list is only logged, and the callback is never invoked in that case.
     */
    public void deleteSignatureElements2(String boardId, String signatureId, @NonNull List<BinderElement> elements, final Callback<Void> callback) {
        if (elements == null || elements.isEmpty()) {
            Log.w(TAG, "deleteSignatureElements(), <elements> cannot be empty!");
            return;
        }
        ApiRequest req = new ApiRequest("DELETE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(signatureId);
        req.setObjectId(boardId);
        List<String> idList = new ArrayList<>();
        for (BinderElement element : elements) {
            idList.add(element.getId());
        }
        req.addDataItem("elements", idList);
        Log.i(TAG, "deleteSignatureElements(), req={}", req);
        this.apiClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String token) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    /**
     * Both guards return after logging without calling the callback, so callers get no result for
     * empty signees or a null file. Unlike most handlers here, the response itself is not logged.
     */
    public void deleteSigners(List<String> signees, SignatureFile signatureFile, final Callback<Void> callback) {
        if (signees == null || signees.isEmpty()) {
            Log.w(TAG, "deleteSigner: <signees> cannot be empty!");
            return;
        }
        if (signatureFile == null) {
            Log.w(TAG, "deleteSigner: < file> cannot be null!");
            return;
        }
        ApiRequest req = new ApiRequest("DELETE_SIGNATURE_SIGNEE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(signatureFile.getId());
        req.setObjectId(signatureFile.getObjectId());
        req.addDataItem("signees", signees);
        Log.i(TAG, "deleteSigner: req={}", req);
        this.apiClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String token) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }
}
