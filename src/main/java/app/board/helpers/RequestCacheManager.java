/*
 * Holds requests in a process-wide FIFO queue while the SDK is not online and sends them later in
 * arrival order. sendOrCacheRequest decides per request from the SDK's sync state: it sends at
 * once when ONLINE and queues otherwise. Queued requests stay until sendAllCachedRequests or
 * clearCachedRequests is called; nothing in this class drains the queue on its own. Each request
 * carries the headers it was created with and receives them back at send time.
 */
package app.board.helpers;

import com.belrazo.util.Log;

import app.binder.client.LoggerProvider;
import meeting.sdk.BinderSdk;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RequestCacheManager {
    /**
     * A ConcurrentLinkedQueue lets threads add and poll without locking. It rejects null elements,
     * so cacheRequest(null) throws.
     */
    private final Queue<CachedRequest> requestQueue;

    private RequestCacheManager() {
        requestQueue = new ConcurrentLinkedQueue<>();
    }

    public void cacheRequest(CachedRequest request) {
        Log.d("RequestCacheManager", "Cache request.");
        requestQueue.add(request);
    }

    public static RequestCacheManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void clearCachedRequests() {
        requestQueue.clear();
    }

    public int getCachedRequestCount() {
        return requestQueue.size();
    }

    public boolean hasCachedRequests() {
        return !requestQueue.isEmpty();
    }

    public CachedRequest pollCachedRequest() {
        return requestQueue.poll();
    }

    public void sendAllCachedRequests() {
        Log.d("RequestCacheManager", "sendAllCachedRequests(), cached requests number is {}",
                getCachedRequestCount());

        // The null check covers another thread taking the last element between hasCachedRequests
        // and poll. Requests added during the loop are sent in the same pass, and a request whose
        // send fails is not put back.
        while (hasCachedRequests()) {
            CachedRequest request = pollCachedRequest();
            if (request == null) {
                break;
            }

            Map<String, String> headers = request.getHeaders();
            request.send(headers);
        }
    }

    public abstract static class CachedRequest {
        private final Map<String, String> headers;

        public CachedRequest(Map<String, String> headers) {
            this.headers = headers;
        }

        public abstract void send(Map<String, String> headers);

        public Map<String, String> getHeaders() {
            return headers;
        }
    }

    /**
     * The holder class defers creating the singleton until getInstance first runs, and class
     * initialisation ensures it is created only once.
     */
    private static class InstanceHolder {
        public static final RequestCacheManager INSTANCE = new RequestCacheManager();
    }

    public void sendOrCacheRequest(CachedRequest request) {
        BinderSdk sdk = LoggerProvider.getInstance();
        BinderSdk.SyncState currentUserState = sdk.getSyncState();
        Log.v("RequestCacheManager", "sendOrCacheRequest(), currentUserState={}", currentUserState);
        if (currentUserState == BinderSdk.SyncState.ONLINE) {
            request.send(request.getHeaders());
        } else {
            cacheRequest(request);
        }
    }
}
