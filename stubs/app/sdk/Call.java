// Stand-in for the binder engine and its server: one request being answered.
package app.sdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;

/**
 * What a handler gets: the request, the store, the engine, and the ways to answer. Exactly one of
 * reply/fail should be called (progress any number of times before).
 */
public final class Call {

    private final BinderSdkImpl sdk;
    private final ApiRequest request;
    private final String requestId;
    private ApiResponse finalResponse;

    Call(BinderSdkImpl sdk, ApiRequest request, String requestId) {
        this.sdk = sdk;
        this.request = request;
        this.requestId = requestId;
    }

    public BinderSdkImpl sdk() {
        return sdk;
    }

    public Store store() {
        return sdk.store();
    }

    public ApiRequest request() {
        return request;
    }

    public String requestId() {
        return requestId;
    }

    /** The signed-in user's id, or null. */
    public String userId() {
        return sdk.getUserId();
    }

    /** The object the request addresses, or the signed-in user's object when none is given. */
    public String objectId() {
        String o = request.getObjectId();
        if (o == null || o.isEmpty()) {
            o = request.getTargetId();
        }
        return o == null || o.isEmpty() ? sdk.getUserBoardId() : o;
    }

    public String itemId() {
        return request.getItemId();
    }

    public Object raw(String key) {
        return request.getParam(key);
    }

    public String param(String key) {
        Object v = request.getParam(key);
        return v == null ? null : String.valueOf(v);
    }

    public long number(String key) {
        Object v = request.getParam(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return v == null ? 0 : Long.parseLong(String.valueOf(v));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean bool(String key) {
        Object v = request.getParam(key);
        return v instanceof Boolean ? (Boolean) v : v != null && "true".equalsIgnoreCase(String.valueOf(v));
    }

    /** A list parameter as strings (a single value gives a one-item list), or an empty list. */
    public List<String> list(String key) {
        Object v = request.getParam(key);
        List<String> out = new ArrayList<>();
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                out.add(String.valueOf(o));
            }
        } else if (v instanceof Object[]) {
            for (Object o : (Object[]) v) {
                out.add(String.valueOf(o));
            }
        } else if (v != null) {
            out.add(String.valueOf(v));
        }
        return out;
    }

    /** A record's properties as response data (what a list entry carries), or null. */
    public ResponseData data(String objectId, String id) {
        Map<String, Object> r = store().snapshot(objectId, id);
        return r == null ? null : new ResponseData(r);
    }

    public void reply(ResponseData data) {
        finalResponse = ApiResponse.success(data);
        sdk.deliver(requestId, finalResponse, true);
    }

    /**
     * Like reply, but the listener hears it on the calling thread before the request call returns
     * (for callers that read the answer right after sending, as GET_UPLOAD_FEED_ID's does).
     */
    public void replyNow(ResponseData data) {
        finalResponse = ApiResponse.success(data);
        sdk.deliver(requestId, finalResponse, true, true);
    }

    /** The final answer given so far (reply or fail), or null. */
    ApiResponse finalResponse() {
        return finalResponse;
    }

    public void reply() {
        reply(new ResponseData());
    }

    public void progress(ResponseData data) {
        sdk.deliver(requestId, ApiResponse.pending(data), false);
    }

    public void fail(int errorCode, String message) {
        finalResponse = ApiResponse.error(errorCode, message);
        sdk.deliver(requestId, finalResponse, true);
    }

    /** A failure with details the caller reads (getDetails). */
    public void fail(int errorCode, String message, ResponseData details) {
        finalResponse = new ApiResponse(ApiResponse.ResponseStatus.ERROR, errorCode, message, message, details);
        sdk.deliver(requestId, finalResponse, true);
    }

    /**
     * Keeps this request's listener after the answer; {@link BinderSdkImpl#publish} on the topic
     * then reaches it as an update. Call before reply.
     */
    public void subscribe(String topic) {
        sdk.subscribe(topic, requestId);
    }

    /** Tells the subscribers of a topic about a change. */
    public void publish(String topic, ResponseData data) {
        sdk.publish(topic, data);
    }

    /**
     * Tells the subscribers of an object (SUBSCRIBE_USER, SUBSCRIBE_GROUP, ...) that it changed:
     * they get {"event":[{"name": event}]}.
     */
    public void changed(String objectId, String event) {
        sdk.publish(BinderSdkImpl.objectTopic(objectId), BinderSdkImpl.event(event));
    }
}
