/*
 * Subscribes to one list-valued property of a binder object and relays server-side changes to
 * ChangeListener instances, keeping a local copy of the list in items. The first listener added
 * triggers subscribe, which clears items, registers a callback under a new requestId and sends a
 * RETRIEVE_LIST request for binderId and propertyName. The initial response fills items, and later
 * pushes are split into deleted, updated and created groups for the listeners. Removing the last
 * listener, or reset, cancels the subscription and empties items. retrieve returns the cached
 * items or, when there are none, sends a one-off request that does not subscribe.
 */
package app.board;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;

import com.belrazo.util.Log;

import meeting.sdk.BinderSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * 列表订阅工具
 */
abstract class ListSubscription<T> {
    private static final String LOG_TAG = "l";

    @NonNull
    private final BinderSdk client;

    /**
     * Sent as the request's object id in subscribe and retrieve; protected so subclasses can read
     * it.
     */
    protected final String binderId;
    /**
     * Sent as the "property" parameter and used as the key when reading the list out of each
     * response.
     */
    private final String propertyName;
    /**
     * Non-empty only while a subscription is open; unsubscribe uses it to cancel and then clears
     * it.
     */
    private String requestId;

    /**
     * Set semantics make a repeated addListener return false; its size also decides whether
     * addListener must subscribe.
     */
    private final Set<ChangeListener<T>> listeners = new ArraySet<>();

    /**
     * Filled only by the first subscription response and emptied on subscribe, removal of the last
     * listener, and reset.
     */
    protected final List<T> items = new ArrayList<>();

    ListSubscription(@NonNull BinderSdk client, @NonNull String binderId, @NonNull String propertyName) {
        this.client = client;
        this.binderId = binderId;
        this.propertyName = propertyName;
    }

    /**
     * Returns null when the response has no data or the data has no list under propertyName; both
     * callers treat null as empty and only log.
     */
    private Collection<ResponseData> getContent(ApiResponse resp) {
        ResponseData data = resp.getData();
        return data == null ? null : data.getList(propertyName);
    }

    /**
     * 订阅列表
     */
    private void subscribe() {
        // Cleared first so a new subscription never appends to items left from an earlier one.
        items.clear();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        requestId = UUID.randomUUID().toString();

        // The callback is registered before the request is built and sent, so it is already keyed
        // by requestId when setTransferListener runs.
        client.fetchBinder(requestId, new BinderSdk.BinderResponseCallback() {

            @Override
            public void onExecute(ApiResponse resp, String reqId) {
                Log.d(LOG_TAG, "subscribe execute, resp={}", resp.toString());

                // The initial result only fills items; no listener is notified of it.
                if (resp.isSuccess()) {
                    Collection<ResponseData> content = getContent(resp);
                    if (content == null) {
                        Log.w(LOG_TAG, "subscribe, data is empty! resp={}", resp);
                    } else {
                        // Appends to items, which subscribe emptied, so items holds exactly this
                        // response's converted list.
                        items.addAll(convertItems(content));
                        Log.d(LOG_TAG, "subscribe execute, objects={}", items.toArray());
                    }
                } else {
                    Log.w(LOG_TAG, "subscribe execute failed, code={}, msg={}", resp.getErrorCode(), resp.getErrorMessage());
                }
            }

            @Override
            public void onUpdate(ApiResponse resp, String reqId) {
                // Failed pushes and pushes missing data or the property list are logged and
                // dropped without touching listeners or items.
                if (!resp.isSuccess()) {
                    Log.w(LOG_TAG, "subscribe update failed, code={}, msg={}", resp.getErrorCode(), resp.getErrorMessage());
                    return;
                }

                ResponseData data = resp.getData();
                if (data == null) {
                    Log.w(LOG_TAG, "subscribe update, no data content!");
                    return;
                }

                List<ResponseData> content = data.getList(propertyName);
                if (content == null) {
                    Log.w(LOG_TAG, "subscribe update, no {} content!", propertyName);
                    return;
                }

                // 拆分变化的各个集合
                List<T> created = new ArrayList<>();
                List<T> updated = new ArrayList<>();
                List<T> deleted = new ArrayList<>();
                // Pushes go only to listeners; items is not changed by them.
                splitChanges(content, created, updated, deleted);

                // notify the copy list so that any changes made by the callback
                // are effected only after notification
                ArraySet<ChangeListener<T>> listenerCopy = new ArraySet<>(listeners);

                if (!deleted.isEmpty()) {
                    for (ChangeListener<T> listener : listenerCopy) {
                        // The same list objects go to every listener, so a listener that modifies
                        // one changes what later listeners see. Order is deleted, updated,
                        // created, with empty groups skipped.
                        listener.onDeleted2(deleted);
                    }
                    Log.d(LOG_TAG, "subscribe update, deleted={}", deleted.toArray());
                }
                if (!updated.isEmpty()) {
                    for (ChangeListener<T> listener : listenerCopy) {
                        listener.onUpdated2(updated);
                    }
                    Log.d(LOG_TAG, "subscribe update, updated={}", updated.toArray());
                }
                if (!created.isEmpty()) {
                    for (ChangeListener<T> listener : listenerCopy) {
                        listener.onCreated2(created);
                    }
                    Log.d(LOG_TAG, "subscribe update, created={}", created.toArray());
                }
            }
        });

        req.setRequestId(requestId);
        req.setObjectId(binderId);
        req.addParam("property", propertyName);
        req.setSubscribe(true);
        // Runs after the standard fields are set, so a subclass override can add to them or
        // replace them.
        customizeRequest(req);
        Log.d(LOG_TAG, "subscribe, req={}", req);
        client.setTransferListener(req);
    }

    private void unsubscribe() {
        // Safe to call twice: the second call finds requestId null and does nothing.
        if (!TextUtils.isEmpty(requestId)) {
            client.removeDeviceToken(requestId);
            requestId = null;
        }
    }

    /**
     * 重置订阅状态
     */
    protected void reset() {
        // Listeners are dropped too, so a later addListener counts as the first and subscribes
        // again.
        listeners.clear();
        items.clear();

        unsubscribe();
    }

    /**
     * 获取一次数据
     */
    public List<T> retrieve() {
        final List<T> result = new ArrayList<>();

        // With cached items, a copy is returned and no request is made.
        if (!items.isEmpty()) {
            result.addAll(items);
        } else {
            // fetch data
            ApiRequest req = new ApiRequest("RETRIEVE_LIST");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(binderId);
            req.addParam("property", propertyName);
            customizeRequest(req);

            Log.d(LOG_TAG, "retrieve, req={}", req);
            // The response callback appends into the same result list that this method returns, so
            // the list's contents depend on whether the callback has run by the time the caller
            // reads it.
            client.createBinder(req, new BinderSdk.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse resp, String reqId) {
                    if (resp.isSuccess()) {
                        Collection<ResponseData> content = getContent(resp);
                        if (content == null) {
                            Log.w(LOG_TAG, "retrieve, data is empty! resp={}", resp);
                        } else {
                            result.addAll(convertItems(content));
                            Log.d(LOG_TAG, "retrieve, objects={}", result.toArray());
                        }
                    } else {
                        Log.w(LOG_TAG, "retrieve failed, code={}, msg={}", resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            });
        }

        return result;
    }

    public void addListener(@NonNull ChangeListener<T> listener) {
        // Taken before the add: an empty set means no subscription yet, so only the first
        // successful add subscribes. A duplicate add returns early and neither logs nor
        // subscribes.
        boolean subscribed = !listeners.isEmpty();

        boolean ret = listeners.add(listener);
        if (!ret) {
            Log.i(LOG_TAG, "subscribe failed, add listener error!");
            return;
        }

        if (subscribed) {
            Log.d(LOG_TAG, "subscribe successfully, count={}", listeners.size());
        } else {
            subscribe();
        }
    }

    public void removeListener(@NonNull ChangeListener<T> listener) {
        listeners.remove(listener);
        // When the last listener leaves, the cache is emptied and the subscription cancelled; the
        // next addListener subscribes afresh.
        if (listeners.isEmpty()) {
            items.clear();
            unsubscribe();
        }
    }

    /**
     * 自定义请求
     */
    protected void customizeRequest(ApiRequest request) {

    }

    /**
     * 将订阅响应中的数据转换成实体列表
     *
     * @param content 服务端响应的数据列表
     * @return 实体列表
     */
    protected abstract Collection<T> convertItems(@NonNull Collection<ResponseData> content);

    /**
     * 拆分变化的各个集合
     *
     * @param content 服务端响应的数据列表
     * @param created 创建项列表
     * @param updated  更新项列表
     * @param deleted 删除项列表
     */
    protected abstract void splitChanges(@NonNull Collection<ResponseData> content,
                                         @NonNull Collection<T> created,
                                         @NonNull Collection<T> updated,
                                         @NonNull Collection<T> deleted);
}
