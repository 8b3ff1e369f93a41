/*
 * Keeps one server subscription for a collection of items and passes its results to
 * SnapshotListener instances. Subclasses build the request and turn ResponseData into items and
 * change sets. This base class sends the request, tracks the subscription by a random requestId,
 * and relays the first result as a snapshot and later pushes as deleted, updated and created
 * batches. The first addListener while not subscribed starts the subscription, and clear drops all
 * listeners, cancels it and calls onReset. A non-empty requestId is what marks the instance as
 * subscribed.
 */
package app.board;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import com.belrazo.util.Log;

import meeting.sdk.BinderSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * 对象集合订阅器
 */
abstract class CollectionSubscription<T> {
    /**
     * Protected and not final, so a subclass can set its own tag for the log lines below.
     */
    @Nullable
    protected String logTag = CollectionSubscription.class.getSimpleName();


    /**
     * Being a set, it keeps a listener only once, and a repeated add returns false, which
     * addListener relies on.
     */
    private final Collection<SnapshotListener<T>> listeners = new ArraySet<>();
    protected final BinderSdk client;
    /**
     * Set by subscribe, cleared when the first response fails or on unsubscribe; isSubscribed
     * reads only this field.
     */
    private String requestId;   // 订阅ID

    CollectionSubscription(@NonNull BinderSdk client) {
        this.client = client;
    }

    /**
     * 创建业务请求
     *
     * @return 业务请求
     */
    @NonNull
    protected abstract ApiRequest createRequest();

    /**
     * 解析订阅结果
     *
     * @return 数据响应列表
     */
    @NonNull
    protected abstract Collection<ResponseData> convertResponse(@Nullable ResponseData data);

    /**
     * 转换数据模型
     *
     * @param content 数据响应
     */
    @NonNull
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

    /**
     * 重置集合
     */
    protected abstract void onReset();

    /**
     * 获取对象列表集合
     *
     * @return 对象列表
     */
    @NonNull
    protected abstract Collection<T> getItems();

    /**
     * 开始订阅对象列表
     */
    private void subscribe() {
        ApiRequest req = createRequest();
        // A fresh UUID on each subscribe, so callbacks and cancellation for one subscription are
        // keyed apart from any earlier one.
        requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.setSubscribe(true);
        // The callback is registered under requestId first; the request carrying that id is handed
        // over through setTransferListener at the end of this method.
        client.fetchBinder(requestId, new BinderSdk.BinderResponseCallback() {
            @Override
            public void onExecute(ApiResponse resp, String reqId) {
                // On failure the id is cleared, so isSubscribed turns false and the next
                // addListener calls subscribe again; no listener gets a snapshot.
                if (!resp.isSuccess()) {
                    // 订阅失败
                    requestId = null;
                    Log.w(logTag, "subscribe execute failed, code={}, msg={}", resp.getErrorCode(), resp.getErrorMessage());
                    return;
                }

                // The full item list built here is what every listener receives through
                // onSnapshot.
                Collection<T> items = convertItems(convertResponse(resp.getData()));
                Log.d(logTag, "subscribe execute, size={}", items.size());

                // notify the copy list so that any changes made by the callback
                // are effected only after notification
                List<SnapshotListener<T>> listenerCopy = new ArrayList<>(listeners);
                for (SnapshotListener<T> listener : listenerCopy) {
                    // Each listener gets its own ArrayList copy, so a listener that changes its
                    // collection does not alter what the next one receives.
                    listener.onSnapshot(new ArrayList<>(items));
                }
            }

            @Override
            public void onUpdate(ApiResponse resp, String reqId) {
                // Failed pushes are only logged; requestId and the subscription stay as they are.
                if (!resp.isSuccess()) {
                    Log.w(logTag, "subscribe update failed, code={}, msg={}", resp.getErrorCode(), resp.getErrorMessage());
                    return;
                }

                Collection<ResponseData> content = convertResponse(resp.getData());

                int size = content.size();
                Collection<T> created = new ArrayList<>(size);
                Collection<T> mUpdated = new ArrayList<>(size);
                Collection<T> deleted = new ArrayList<>(size);
                // splitChanges fills the three lists. Listeners are then told in the order
                // deleted, updated, created, and an empty group is skipped, so a push holding only
                // updates produces just onUpdated2.
                splitChanges(content, created, mUpdated, deleted);
                Log.d(logTag, "subscribe update, created={}, updated={}, deleted={}", created.size(), mUpdated.size(), deleted.size());

                if (!deleted.isEmpty()) {
                    // notify the copy list so that any changes made by the callback
                    // are effected only after notification
                    List<SnapshotListener<T>> listenerCopy = new ArrayList<>(listeners);
                    for (SnapshotListener<T> listener : listenerCopy) {
                        listener.onDeleted2(new ArrayList<>(deleted));
                    }
                }

                if (!mUpdated.isEmpty()) {
                    // notify the copy list so that any changes made by the callback
                    // are effected only after notification
                    List<SnapshotListener<T>> listenerCopy = new ArrayList<>(listeners);
                    for (SnapshotListener<T> listener : listenerCopy) {
                        listener.onUpdated2(new ArrayList<>(mUpdated));
                    }
                }

                if (!created.isEmpty()) {
                    // notify the copy list so that any changes made by the callback
                    // are effected only after notification
                    List<SnapshotListener<T>> listenerCopy = new ArrayList<>(listeners);
                    for (SnapshotListener<T> listener : listenerCopy) {
                        listener.onCreated2(new ArrayList<>(created));
                    }
                }
            }
        });

        Log.d(logTag, "subscribe, req={}", req);
        // The request goes out last, after the callback for its requestId is already in place.
        client.setTransferListener(req);
    }

    /**
     * 取消订阅
     */
    private void unsubscribe() {
        // Cancels only when an id exists, but onReset runs either way, so the subclass collection
        // is reset even after a failed subscribe.
        if (!TextUtils.isEmpty(requestId)) {
            client.removeDeviceToken(requestId);
            requestId = null;
        }

        // 重置集合
        onReset();
    }

    /**
     * 移除所有监听器
     */
    final void clear() {
        // Package-private: only code in app.board can drop every listener and end the
        // subscription.
        listeners.clear();

        unsubscribe();
    }

    /**
     * 获取当前快照
     *
     * @return 返回数据集合
     */
    public final Collection<T> snapshot() {
        // Returns whatever getItems supplies; no copy is made here.
        return getItems();
    }

    /**
     * 添加对象列表变化监听器<br>
     *
     * @param listener 变化监听器
     */
    public final void addListener(@Nullable SnapshotListener<T> listener) {
        // added stays false for a null or duplicate listener, which keeps such a call from getting
        // the snapshot below.
        boolean added = false;
        if (listener != null) {
            added = listeners.add(listener);
            if (!added) {
                Log.i(logTag, "subscribe failed, add listener error!");
            }
        }
        Log.d(logTag, "subscribe successfully, count={}", listeners.size());

        // Already subscribed: only a newly added listener gets the current items at once. Not
        // subscribed: subscribe runs, even for a null listener, and every registered listener gets
        // onSnapshot when it succeeds.
        if (isSubscribed()) {
            if (added) {
                listener.onSnapshot(getItems());
            }
        } else {
            subscribe();
        }
    }

    /**
     * 移除对象列表变化监听器
     *
     * @param listener 变化监听器
     */
    public final void removeListener(@Nullable SnapshotListener<T> listener) {
        if (listener == null) {
            return;
        }

        // Only removes the listener; the subscription stays open even with no listeners left and
        // ends only through clear.
        listeners.remove(listener);
    }

    /**
     * 是否已经订阅
     *
     * @return true: 订阅; false：未订阅
     */
    private boolean isSubscribed() {
        return !TextUtils.isEmpty(requestId);
    }
}
