package app.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.TodoEntity;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import app.binder.client.LoggerProvider;
import app.signing.TransactionCreateData;
import meeting.sdk.BinderSdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionInteractorImpl implements TransactionInteractor {
    /**
     * Obtained from LoggerProvider.getInstance() when the instance is built, and used for every
     * request.
     */
    private final BinderSdk client = LoggerProvider.getInstance();
    /**
     * Object id source for every request; null until setBinder. createTransaction and
     * addAttachments check it and fail with 406, while the copy and delete methods read it
     * directly, so it must be set before they are called.
     */
    private Binder2 binder;

    public void setBinder(Binder2 binder) {
        this.binder = binder;
    }

    public void createTransaction(@NonNull TransactionCreateData data,
                                  Callback<BinderTransaction> callback) {
        // A plain creation, so no is_template key is sent.
        createTransaction(data, false, callback);
    }

    public void createTransaction(@NonNull TransactionCreateData data, boolean template,
                                  Callback<BinderTransaction> callback) {
        Log.d("TransactionListInteractor", "createTransaction: actionData={}", data);
        if (binder == null) {
            Log.w("TransactionListInteractor", "createTransaction: invalid binder object");
            if (callback != null) {
                callback.onError(406, "invalid binder object");
            }
            return;
        }
        ApiRequest request = new ApiRequest("CREATE_TRANSACTION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        // is_template is added only when true; false leaves the key out entirely.
        if (template) {
            request.putData("is_template", true);
        }
        request.putData("type", data.type);
        // title and subTitle are trimmed before sending, so neither may be null; a title of "
        // Plan " goes out as "Plan".
        request.putData("title", data.title.trim());
        request.putData("sub_title", data.subTitle.trim());
        request.putData("expiration_date", data.expirationDate);
        // status is always sent as 10, whatever data holds.
        request.putData("status", 10);
        request.putData("steps", data.getSteps());
        Log.d("TransactionListInteractor", "createTransaction: req={}", request);
        // The binder id is captured now, so the response builds the transaction under the binder
        // the request went to, even if setBinder changes it before the reply arrives.
        String binderId = binder.getObjectId();
        client.createBinder(request, (resp, reqId) -> handleCreateTransactionResponse(callback, binderId, resp, reqId));
    }

    @Override
    public void copyTransactionWithSteps(@NonNull BinderTransaction original,
                                         @NonNull Binder2 destinationBinder,
                                         List<UserBase> assignees,
                                         boolean suppressActivity,
                                         Callback<BinderTransaction> callback) {
        Log.d("TransactionListInteractor", "copyTransactionTo: ");
        // @NonNull is not enforced at run time, so both nulls are checked here and reported as 400
        // before any request is built.
        if (original == null) {
            Log.w("TransactionListInteractor", "copyTransactionTo: invalid transaction object");
            if (callback != null) {
                callback.onError(400, "invalid transaction object");
            }
            return;
        }
        if (destinationBinder == null) {
            if (callback != null) {
                callback.onError(400, "invalid destination binder object");
            }
            return;
        }
        ApiRequest request = new ApiRequest("COPY_TRANSACTION");
        request.setRequestId(UUID.randomUUID().toString());
        // The request is addressed to the current binder, while to_board_id below names the
        // destination.
        request.setObjectId(binder.getObjectId());
        request.putData("transaction_id", original.getId());
        // Without assignees no steps array is sent; with assignees but a transaction that has no
        // steps, none is sent either.
        if (assignees != null && !assignees.isEmpty()) {
            List<BinderTransaction.Step> steps = original.loadSteps();
            if (!steps.isEmpty()) {
                JSONArray stepArray = new JSONArray();
                try {
                    // Each step gets the assignee at the same position; extra steps are left as they are
                    int index = 0;
                    for (BinderTransaction.Step step : steps) {
                        // Example: with three steps and two assignees, steps one and two get
                        // assignees 0 and 1; index then stays at 2, so the third step is skipped
                        // and the array holds two entries.
                        if (index >= assignees.size()) {
                            continue;
                        }
                        JSONObject item = new JSONObject();
                        item.put("step_id", step.getId());
                        item.put("assignee_user_id", assignees.get(index).getUserId());
                        stepArray.put(item);
                        index++;
                    }
                    request.putData("steps", stepArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        request.putData("to_board_id", destinationBinder.getObjectId());
        if (suppressActivity) {
            // Sent as a request parameter rather than in the data block, and only when true.
            request.putParam("supress_user_activity", true);
        }
        Log.d("TransactionListInteractor", "copyTransactionTo: req={}", request);
        // The response is mapped under the destination binder's id, because the copy is requested
        // into to_board_id.
        client.createBinder(request, (resp, reqId) -> handleCopyTransactionResponse(callback, destinationBinder, resp, reqId));
    }

    private void handleCreateTransactionResponse(Callback<BinderTransaction> callback,
                                                 ApiResponse resp,
                                                 String reqId) {
        handleCreateTransactionResponse(callback, this.binder.getObjectId(), resp, reqId);
    }

    /**
     * Same as above, but the transaction is addressed under the binder id captured when the
     * request was sent.
     */
    private static void handleCreateTransactionResponse(Callback<BinderTransaction> callback,
                                                        String binderId,
                                                        ApiResponse resp,
                                                        String reqId) {
        // Success with data yields a transaction built from binderId and the returned
        // transaction_id; success without data completes with null.
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            BinderTransaction transaction = null;
            ResponseData data = resp.getData();
            if (data != null) {
                String transactionId = data.getString("transaction_id");
                transaction = BinderTransaction.newInstance(binderId, transactionId);
            }
            if (callback != null) {
                callback.onCompleted(transaction);
            }
        } else if (callback != null) {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    private static void handleCopyTransactionResponse(Callback<BinderTransaction> callback,
                                                      Binder2 destinationBinder,
                                                      ApiResponse resp,
                                                      String reqId) {
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            // On success the response data is read only when a callback is present.
            if (callback != null) {
                ResponseData data = resp.getData();
                BinderTransaction transaction = null;
                if (data != null) {
                    String transactionId = data.getString("transaction_id");
                    transaction = BinderTransaction.newInstance(destinationBinder.getObjectId(), transactionId);
                }
                callback.onCompleted(transaction);
            }
        } else if (callback != null) {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    public void copyTransaction(@NonNull BinderTransaction original,
                                Binder2 destinationBinder,
                                boolean suppressActivity,
                                Callback<BinderTransaction> callback) {
        // Delegates with null assignees, so no steps array is sent; only the transaction id and
        // the destination go out.
        copyTransactionWithSteps(original, destinationBinder, null, suppressActivity, callback);
    }

    @Override
    public void addAttachment(@Nullable Binder2 binder,
                              @NonNull BinderTransaction tx,
                              @NonNull BinderFile attachment,
                              Callback<List<TodoEntity>> callback) {
        Log.d("TransactionListInteractor", "addAttachmentTo: ");
        // Arrays.asList wraps the single file in a fixed-size list. A null binder here means the
        // current binder is the target.
        addAttachments(binder, tx, Arrays.asList(attachment), callback);
    }

    public void addAttachments(@Nullable Binder2 destinationBinder,
                               @NonNull BinderTransaction transaction,
                               @NonNull List<BinderFile> attachments,
                               Callback<List<TodoEntity>> callback) {
        Log.d("TransactionListInteractor", "addAttachmentTo: ");
        // Checks run in order and only the first failure is reported: a missing current binder
        // gives 406, and a missing transaction or an empty file list gives 400. No request is sent
        // in these cases.
        if (binder == null) {
            Log.w("TransactionListInteractor", "addAttachmentTo: invalid binder object");
            if (callback != null) {
                callback.onError(406, "invalid binder object");
            }
        } else if (transaction == null) {
            Log.d("TransactionListInteractor", "addAttachmentTo: invalid transaction object");
            if (callback != null) {
                callback.onError(400, "invalid transaction object");
            }
        } else if (attachments == null || attachments.isEmpty()) {
            Log.d("TransactionListInteractor", "addAttachmentTo: invalid file objects");
            if (callback != null) {
                callback.onError(400, "invalid file objects");
            }
        } else {
            ApiRequest request = new ApiRequest("CREATE_TRANSACTION_ATTACHMENT_FROM_FILE");
            request.setRequestId(UUID.randomUUID().toString());
            request.setObjectId(binder.getObjectId());
            // Without a destination the files are attached within the current binder
            Binder2 targetBinder = destinationBinder == null ? binder : destinationBinder;
            request.putData("to_board_id", targetBinder.getObjectId());
            // Here the transaction is identified by its sequence, whereas the delete methods use
            // its id.
            request.putData("transaction_sequence", transaction.getSequence());
            ArrayList<String> fileIds = new ArrayList<>();
            // File ids keep the list's order, and duplicates are sent as given.
            for (BinderFile attachment : attachments) {
                fileIds.add(attachment.getId());
            }
            request.putData("files", fileIds);
            client.createBinder(request, (resp, reqId) -> handleAddAttachmentResponse(transaction, callback, resp, reqId));
        }
    }

    private static void handleAddAttachmentResponse(BinderTransaction transaction,
                                                    Callback<List<TodoEntity>> callback,
                                                    ApiResponse resp,
                                                    String reqId) {
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ArrayList<TodoEntity> entities = new ArrayList<>();
            ResponseData data = resp.getData();
            if (data != null) {
                List<String> referenceIds = data.getStringList("transaction_references");
                if (referenceIds != null) {
                    for (String refId : referenceIds) {
                        TodoEntity entity = new TodoEntity();
                        entity.setId(refId);
                        entity.setObjectId(transaction.getObjectId());
                        entities.add(entity);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(entities);
            }
        } else if (callback != null) {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    public void deleteTransaction(@NonNull BinderTransaction transaction,
                                  @Nullable Callback<Void> callback) {
        ApiRequest request = new ApiRequest("DELETE_TRANSACTION");
        request.setRequestId(UUID.randomUUID().toString());
        // Needs binder set; apart from the binder's object id, the request carries only the
        // transaction id.
        request.setObjectId(binder.getObjectId());
        request.putData("transaction_id", transaction.getId());
        Log.d("TransactionListInteractor", "delete transaction, req={}", request);
        client.createBinder(request, (resp, reqId) -> handleDeleteTransactionResponse(callback, resp, reqId));
    }

    private static void handleDeleteTransactionResponse(Callback<Void> callback,
                                                        ApiResponse resp,
                                                        String reqId) {
        Log.d("TransactionListInteractor", "delete transaction, resp={}", resp);
        // The response is logged before this check, so it is recorded even when there is no
        // callback.
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            // Completes with null, since the callback is typed Void.
            callback.onCompleted(null);
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    public void deleteTransactionReferences(@NonNull BinderTransaction transaction,
                                            @NonNull List<TodoEntity> references,
                                            @Nullable Callback<Void> callback) {
        // Only the reference ids are sent; an empty references list still sends a request, with an
        // empty list.
        ArrayList<String> refIds = new ArrayList<>(references.size());
        for (TodoEntity ref : references) {
            refIds.add(ref.getId());
        }
        ApiRequest request = new ApiRequest("DELETE_TRANSACTION_REFERENCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        // The transaction id goes in as the item id rather than in the data block.
        request.setItemId(transaction.getId());
        request.putData("references", refIds);
        Log.d("TransactionListInteractor", "delete attachment, req={}", request);
        client.createBinder(request, (resp, reqId) -> handleDeleteAttachmentResponse(callback, resp, reqId));
    }

    private static void handleDeleteAttachmentResponse(Callback<Void> callback,
                                                       ApiResponse resp,
                                                       String reqId) {
        Log.d("TransactionListInteractor", "delete attachment, resp={}", resp);
        // Same handling as a transaction delete: nothing is reported without a callback, and
        // success completes with null.
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onCompleted(null);
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }
}
