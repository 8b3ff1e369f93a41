/*
 * Loads one entity for a conversation and reports it through a single caller callback. load()
 * first checks the session's sync manager for the conversation and completes with null if it is
 * absent. Otherwise it registers this object as an event listener on its repository and requests
 * binder info. When the repository reports sync completion or an up-to-date load, the user board
 * of a fresh Binder2 is initialized, and the entity is fetched by binderId and version only after
 * that succeeds. Every error event, and any failure of initialization or fetch, goes to the
 * callback's onError.
 */
package app.search;

import androidx.annotation.NonNull;

import app.callback.BinderApi2;
import app.callback.BinderRepository;
import app.callback.Callback;
import app.board.SessionManager;
import app.util.BinderUtil2;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.util.Log;

public class BinderLoader extends BinderApi2.NoOpBinderEventListener {
    /**
     * Owned by this loader: listener registration, the binder info request and the entity fetch
     * all go through it, and cleanup5 releases it.
     */
    private final BinderApi2 binderLoader = new BinderRepository();

    private static final String TAG = "a";

    private final String conversationId;
    private final String binderId;
    private final Callback<EntityBase> callback;
    private final long version;

    public BinderLoader(@NonNull String conversationId, @NonNull String binderId, long version, @NonNull Callback<EntityBase> callback) {
        this.conversationId = conversationId;
        this.binderId = binderId;
        this.version = version;
        this.callback = callback;
    }

    /**
     * Last step of the chain, reached only after board initialization succeeds; the fetched entity
     * or the error is passed to the caller unchanged.
     */
    private void fetchEntity() {
        Log.d(TAG, "fetch...");
        binderLoader.fetchEntity(binderId, version, new Callback<EntityBase>() {
            @Override
            public void onCompleted(EntityBase binder) {
                Log.d(TAG, "fetch entity={}", binder);
                callback.onCompleted(binder);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.d(TAG, "fetch error, code={}, msg={}", errorCode, errorMsg);
                callback.onError(errorCode, errorMsg);
            }
        });
    }


    @Override
    public void onError2(int errorCode, String errorMsg) {
        Log.d(TAG, "onBinderLoadFailed, code={}, msg={}", errorCode, errorMsg);
        callback.onError(errorCode, errorMsg);
    }

    @Override
    public void onFailure(int errorCode, String errorMsg) {
        Log.d(TAG, "onBinderLoadError, code={}, msg={}", errorCode, errorMsg);
        callback.onError(errorCode, errorMsg);
    }

    @Override
    public void onRequestError(int statusCode, String errorMsg) {
        Log.d(TAG, "onBinderUpToDateFailed, code={}, msg={}", statusCode, errorMsg);
        callback.onError(statusCode, errorMsg);
    }

    /**
     * Only tells the repository to clean up; the caller's callback is not invoked.
     */
    public void cleanup5() {
        Log.d(TAG, "cleanup");
        binderLoader.cleanup();
    }

    /**
     * A missing conversation counts as success with a null entity, not as an error, so callers
     * must handle null. The listener is added before fetchBinderInfo so that events caused by that
     * request reach this object.
     */
    public void load() {
        if (SessionManager.getInstance().getSyncManager().findConversation(conversationId) == null) {
            Log.d(TAG, "Conversation(id={}) not exists", conversationId);
            callback.onCompleted(null);
        } else {
            Log.d(TAG, "load binder({})...", conversationId);
            binderLoader.addEventListener(this);
            binderLoader.fetchBinderInfo(conversationId, null);
        }
    }

    @Override
    public void onSyncCompleted() {
        Log.d(TAG, "onBinderUpToDate");
        final Binder2 binder2 = new Binder2(conversationId);
        BinderUtil2.initializeBinder(binder2.getUserBoard(), new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                fetchEntity();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onError(errorCode, errorMsg);
            }
        });
    }

    /**
     * When upToDate is false the board is still initialized, but neither its success nor its
     * failure reaches the callback from here.
     */
    @Override
    public void onBinderLoadSuccess(boolean upToDate) {
        Log.d(TAG, "onBinderLoadSuccess, upToData={}", upToDate);
        final Binder2 binder2 = new Binder2(conversationId);
        BinderUtil2.initializeBinder(binder2.getUserBoard(), new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (upToDate) {
                    fetchEntity();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (upToDate) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }
}
