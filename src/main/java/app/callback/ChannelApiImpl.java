/*
 * Fetches and watches the channel list of a group. queryContacts sends a one-off RETRIEVE_LIST
 * request for the group's sr_channels property, and handleChannelsResponse turns the reply into
 * BinderEntity objects for the callback. subscribe3 opens a subscription whose update events each
 * trigger a fresh queryContacts, so one callback can fire many times. subscribeToken is the state
 * that lets unsubscribe or a later subscribe3 drop that subscription.
 */
package app.callback;

import android.text.TextUtils;

import app.binder.client.LoggerProvider;
import app.binder.model.BinderEntity;

import com.belrazo.util.Log;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;

import meeting.sdk.BinderSdk;
import meeting.sdk.BinderSdk.BinderResponseCallback;
import meeting.sdk.BinderSdk.ResponseCallback;

import util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ChannelApiImpl implements ContactsQuery {

    public static final String TAG = "o2";
    /**
     * Request id of the subscription opened by subscribe3, or null when none is open;
     * releaseSubscribeToken clears it.
     */
    private String subscribeToken;
    private BinderSdk client = LoggerProvider.getInstance();


    private void handleChannelsResponse(ApiResponse response, Callback<List<BinderEntity>> callback) {
        // A null response ends here without any callback, so the caller gets neither a result nor
        // an error.
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<BinderEntity> channels = new ArrayList<>();
            ResponseData resData = response.getContent();
            if (resData != null) {
                List<ResponseData> data = resData.getDataList("sr_channels");
                // A missing or empty sr_channels list still completes, with an empty list.
                if (data != null && !data.isEmpty()) {
                    for (ResponseData o : data) {
                        String channel = o.getStringValue("id");

                        BinderEntity binderEntity = new BinderEntity();
                        // Every entity gets the session's org id as its object id, not the group
                        // id that was queried.
                        binderEntity.setObjectId(SessionManager2.getInstance().getOrgId());
                        binderEntity.setId(channel);
                        channels.add(binderEntity);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(channels);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    @Override
    public void queryContacts(String groupId, Callback<List<BinderEntity>> callback) {
        // A null or empty groupId is rejected locally with code 400 before any request is made.
        if (TextUtils.isEmpty(groupId)) {
            if (callback != null) {
                callback.onError(400, "invalid group object");
            }
            return;
        }
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(groupId);
        req.addDataItem("property", "sr_channels");
        Log.i(TAG, "retrieveChannels(), req={}", req);
        client.createBinder(req, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleChannelsResponse(response, callback);
            }
        });
    }

    public void subscribe3(String groupId, Callback<List<BinderEntity>> callback) {

        Log.i(TAG, "subscribe");
        if (TextUtils.isEmpty(groupId)) {
            if (callback != null) {
                callback.onError(400, "invalid group object");
            }
            return;
        }

        // Drops any earlier subscription first, so this instance holds at most one.
        releaseSubscribeToken();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        subscribeToken = UUID.randomUUID().toString();
        client.fetchBinder(subscribeToken, new BinderResponseCallback() {
            // The subscription's own reply is ignored; the list reaches the callback only through
            // the re-query in onUpdate.
            @Override
            public void onResponse(ApiResponse response, String requestId) {
            }

            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                // Each update triggers a full re-fetch rather than applying the change, so the
                // callback receives the complete list again every time.
                queryContacts(groupId, callback);
            }
        });
        // The request id equals the token the callback was registered under in fetchBinder, which
        // ties this subscribe request to that callback.
        req.setRequestId(subscribeToken);
        req.setObjectId(groupId);
        req.addDataItem("property", "sr_channels");
        req.setSubscribe(true);
        Log.i(TAG, "subscribe(), req={}", req);
        client.setTransferListener(req);
    }

    private void releaseSubscribeToken() {
        // A null or empty token means no subscription is open, so repeated calls do nothing.
        if (!StringUtils.isEmpty(subscribeToken)) {
            client.removeDeviceToken(subscribeToken);
            subscribeToken = null;
        }
    }

    public void unsubscribe() {
        releaseSubscribeToken();
    }
}
