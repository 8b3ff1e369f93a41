/*
 * Keeps one live subscription to the "mentionmes" list of a bound entity and hands its responses
 * to subclasses. registerListener must run first to set the entity. retrieveFlows then drops any
 * earlier subscription, registers a response callback under a fresh random id and sends a
 * subscribing RETRIEVE_LIST request with that same id. The first response goes to
 * handleMentionFeeds together with the caller's callback, and later pushes go to
 * handleMentionFeedsUpdate. removeActivity sends a one-shot removal request, and cleanup empties
 * both protected maps and drops the subscription.
 */
package app.callback;

import android.text.TextUtils;

import app.binder.client.LoggerProvider;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.util.Log;
import meeting.sdk.BinderSdk;
import util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import api.ApiRequest;
import api.ApiResponse;

public abstract class AbstractMentionFeed implements ActivityRepository {

    private static final String TAG = "c";
    protected BinderSdk apiClient;
    protected Map<String, BinderFeed> mentionsById;
    protected Map<String, String> mentionTexts;
    protected EntityBase binder;
    protected ActivityListener callback;
    /**
     * Id of the active subscription, used both as the fetchBinder registration key and as the
     * request id; null or empty means nothing is subscribed.
     */
    private String subscriptionId;

    public AbstractMentionFeed() {
        this.apiClient = LoggerProvider.getInstance();
        this.mentionsById = new HashMap<>();
        this.mentionTexts = new HashMap<>();
    }

    /**
     * Passes the id to removeDeviceToken and then nulls it, so a second call, or a call before any
     * subscription, does nothing.
     */
    private void unsubscribeCurrent() {
        if (!StringUtils.isEmpty(this.subscriptionId)) {
            this.apiClient.removeDeviceToken(subscriptionId);
            this.subscriptionId = null;
        }
    }

    /**
     * Only stores the entity and listener; no request is sent until retrieveFlows runs.
     */
    @Override
    public <T extends EntityBase> void registerListener(T binder, ActivityListener listener) {
        this.binder = binder;
        this.callback = listener;
    }

    /**
     * retrieve all mentions
     */
    @Override
    public void retrieveFlows(final Callback<List<BinderFeed>> callback, boolean isInit) {
        // Without an entity there is no owner id for the request, so the call only logs and
        // returns, and the callback is never invoked.
        if (this.binder == null) {
            Log.w(TAG, "subscribe(), no entity!");
            return;
        }
        // The previous subscription is cancelled first, so its pushes don't keep arriving
        // alongside the new one.
        unsubscribeCurrent();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        subscriptionId = UUID.randomUUID().toString();
        // The callback is registered under the new id before the request carrying that same id is
        // sent.
        apiClient.fetchBinder(subscriptionId, new BinderSdk.BinderResponseCallback() {
            @Override
            public void onFirstResponse(ApiResponse resp, String reqId) {
                handleMentionFeeds(resp, callback);
            }

            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                handleMentionFeedsUpdate(resp);
            }
        });

        req.setRequestId(subscriptionId);
        req.setOwnerId(this.binder.getObjectId());
        req.setSubscribe(true);
        req.addParam("property", "mentionmes");
        req.putParam("is_initall_mentiones", isInit);

        Log.i(TAG, "retrieveMentionFeeds(), req={}", req);
        this.apiClient.setTransferListener(req);
    }

    @Override
    public void cleanup() {
        if (this.mentionsById != null) {
            this.mentionsById.clear();
        }
        if (this.mentionTexts != null) {
            this.mentionTexts.clear();
        }
        unsubscribeCurrent();
    }

    /**
     * delete a mention
     */
    @Override
    public void removeActivity(final String mentionBoardId, final Callback<Void> callback) {
        // A null or empty id throws at once, before any request is built.
        if (TextUtils.isEmpty(mentionBoardId)) {
            throw new IllegalArgumentException("<mentionBoardId> must not be null!");
        }
        ApiRequest req = new ApiRequest("USER_REMOVE_MENTIONME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOwnerId(this.binder.getObjectId());
        req.addParam("mention_board_id", mentionBoardId);

        Log.i(TAG, "removeMention(), req={}", req);
        this.apiClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                // Only SUCCESS completes; every other status reports the server's code and
                // message, and a null callback discards the result either way.
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Hook for the first response of a subscription; it receives the callback passed to
     * retrieveFlows.
     */
    protected abstract void handleMentionFeeds(ApiResponse resp, Callback<List<BinderFeed>> callback);

    /**
     * Hook for every later push on the same subscription; no caller callback is passed.
     */
    protected abstract void handleMentionFeedsUpdate(ApiResponse resp);


}
