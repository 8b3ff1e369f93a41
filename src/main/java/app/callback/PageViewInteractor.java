/*
 * Implements SignatureInteractor for the binder given to setContext. It sends SET_LOCAL_MODE and
 * CREATE_TODO requests through the SDK, and it keeps one live folder or page subscription at a
 * time, held as a FolderModel or one of its subclasses. setContext has to run first, because every
 * request reads the binder's object id and every new folder model receives the binder and file
 * listener. cleanup clears the live subscription and passes any non-empty cachedId to
 * sdk.removeDeviceToken. Server results arrive asynchronously in the SDK's ResponseCallback and
 * are forwarded to the caller's Callback.
 */
package app.callback;

import android.text.TextUtils;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import app.board.FolderModel;
import app.board.SignFolderModel;
import app.board.TxnFolderModel;
import app.binder.client.LoggerProvider;
import util.StringUtils;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignFolder;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.TxnFolder;
import com.belrazo.util.Log;
import meeting.sdk.BinderSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PageViewInteractor implements SignatureInteractor {
    /**
     * Null until setContext. Each request and each model construction dereferences it.
     */
    private Binder2 binder;
    /**
     * A non-empty value is handed to sdk.removeDeviceToken by clearCachedId and then set to null.
     */
    private String cachedId;

    private BinderSdk sdk;
    private BinderFileInteractor.FileListener listener;

    /**
     * Holds only the most recent subscription. Each subscribe call clears it before replacing it,
     * and cleanup clears the one held.
     */
    private FolderModel subscription;

    private Map<String, BinderPage> pageCache = new HashMap<>();

    public PageViewInteractor() {
        sdk = LoggerProvider.getInstance();
    }

    /**
     * A null or empty id is skipped, and the id is reset after removal, so repeated calls remove a
     * token at most once.
     */
    private void clearCachedId() {
        if (!StringUtils.isEmpty(cachedId)) {
            sdk.removeDeviceToken(cachedId);
            cachedId = null;
        }
    }

    @Override
    public void setContext(Binder2 binder, BinderFileInteractor.FileListener listener) {
        this.binder = binder;
        this.listener = listener;
    }

    @Override
    public void setLocalMode2(boolean localMode, final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("SET_LOCAL_MODE");
        request.setRequestId(UUID.randomUUID().toString());
        // The request targets the current binder by object id and carries the flag as
        // "is_local_mode".
        request.setObjectId(binder.getObjectId());
        request.addParam("is_local_mode", localMode);
        Log.i(PageViewInteractor.class.getSimpleName(), "setLocalMode(), req={}", request);

        sdk.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                // On success the callback gets null as its Void result. Both paths tolerate a null
                // callback.
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void cleanup() {
        // clearCachedId runs afterwards whether or not a subscription existed, so cleanup can be
        // called repeatedly.
        if (subscription != null) {
            subscription.clear();
            subscription = null;
        }
        clearCachedId();
    }

    @Override
    public void subscribeFolder(BinderFolder folder, Callback<List<EntityBase>> callback) {
        // A TxnFolder or a SignFolder (folders of the client: their files are known, not listed by the server)
        // gets a TxnFolderModel. Any other folder, including null, gets a FolderModel.
        if (subscription != null) {
            subscription.clear();
        }
        if (folder instanceof TxnFolder || folder instanceof SignFolder) {
            // Both branches hand the model the same binder and file listener and call
            // subscribeFiles2 with the same folder and callback. Only the model type differs.
            subscription = new TxnFolderModel(binder, listener);
            subscription.subscribeFiles2(folder, callback);
        } else {
            subscription = new FolderModel(binder, listener);
            subscription.subscribeFiles2(folder, callback);
        }
    }

    @Override
    public void subscribePages(SignatureFile signatureFile, final Callback<List<BinderPage>> callback) {
        // A null file logs a warning and returns without calling the callback. The current
        // subscription is left untouched.
        if (signatureFile == null) {
            Log.w("PageViewInteractor", "subscribePages: no signature file");
            return;
        }

        if (subscription != null) {
            subscription.clear();
        }
        // Unlike the folder models, this one gets only the binder, not the file listener. The
        // signature file is wrapped in a new SignFolder for subscribePages2.
        subscription = new SignFolderModel(binder);
        SignFolder folder = new SignFolder(signatureFile);
        subscription.subscribePages2(folder, new Callback<List<PageEntity>>() {
            @Override
            public void onCompleted(List<PageEntity> pages) {
                // The signature file's pages, as pages of its binder (same board and page ids).
                List<BinderPage> binderPages = new ArrayList<>();
                // Copies only the object id and id. For example, two pages in give a list of two
                // BinderPage objects in the same order.
                for (PageEntity page : pages) {
                    BinderPage binderPage = new BinderPage();
                    binderPage.setObjectId(page.getObjectId());
                    binderPage.setId(page.getId());
                    binderPages.add(binderPage);
                }
                // The callback must be non-null here, since both paths call it directly.
                callback.onCompleted(binderPages);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    public void createTodo3(String title, List<String> mentionedUserIds,
                            int editableEditorType, int completableEditorType,
                            final Callback<TaskEntity> callback) {
        // A null or empty title throws IllegalArgumentException before anything is sent.
        if (TextUtils.isEmpty(title)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }
        ApiRequest request = new ApiRequest("CREATE_TODO");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        request.addParam("name", title);
        // Optional fields are added only when set. Mentions are added only for a non-empty list,
        // and each editor type only when it is not -1, so -1 means leave the field out.
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            request.addParam("mentioned_user_ids", mentionedUserIds);
        }
        if (editableEditorType != -1) {
            request.addParam("editable_editor_type", editableEditorType);
        }
        if (completableEditorType != -1) {
            request.addParam("completable_editor_type", completableEditorType);
        }
        Log.i(PageViewInteractor.class.getSimpleName(), "createTodo(), req={}", request);
        sdk.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    TaskEntity todo = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        String todoID = data.getString("todo_id");
                        todo = new TaskEntity();
                        todo.setId(todoID);
                        todo.setObjectId(binder.getObjectId());
                    }

                    if (callback != null) {
                        callback.onCompleted(todo);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void createTodo2(String title, List<String> mentionedUserIds, Callback<TaskEntity> callback) {
        // Passes -1 for both editor types, so the request carries only the name and any mentions.
        createTodo3(title, mentionedUserIds, -1, -1, callback);
    }
}
