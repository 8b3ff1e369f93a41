/*
 * Fetches the binders shared with the current user and reports them through a Callback. setup must
 * run first, because the request reads the client's server URL and the user's id without null
 * checks. The boards in a RETRIEVE_SHARED_BOARDS response become UserBinder objects, are filtered,
 * and are delivered in one onCompleted call; a failed response goes to onError instead.
 */
package app.callback;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import app.board.helpers.BoardSettingsUtils;
import meeting.sdk.BinderSdk;

public class SharedBinderFetcher implements SharedBinderInteractor {
    private static final String logTag = "t1";

    /**
     * Protected, so subclasses can read the user that setup stored.
     */
    protected UserBase user;
    /**
     * Null until setup; both the request and each binder built from the response read its server
     * URL.
     */
    private BinderSdk client;

    @Override
    public void fetchSharedBinders2(Callback<List<UserBinder>> callback) {
        ApiRequest req = new ApiRequest("RETRIEVE_SHARED_BOARDS");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        // The request is addressed to the server URL, not to a binder id.
        req.setObjectId(client.getServerUrl());
        req.putData("user_id", user.getUserId());
        Log.d(logTag, "fetchSharedBinders(), request={}", req);
        client.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                Log.d(logTag, "fetchSharedBinders(), response={}", resp);
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData data = resp.getData();
                    // Only successful responses reach this list. A response without a boards list
                    // completes with an empty one.
                    List<UserBinder> binders = new ArrayList<>();
                    List<ResponseData> boards = data != null ? data.getDataList("boards") : null;
                    if (boards != null) {
                        for (ResponseData item : boards) {
                            String id = item.getString("id");
                            // Each binder carries only the board id and the server URL as its
                            // object id, so the checks below see nothing else about the board.
                            UserBinder binder = new UserBinder();
                            binder.setId(id);
                            binder.setObjectId(client.getServerUrl());
                            // Channel, quick link, ACD and SR boards are not listed as shared binders
                            if (!BoardSettingsUtils.isGenericChannelBoard(binder)
                                    && !BoardSettingsUtils.isQuickLinkBoard(binder)
                                    && !binder.isAcd() && !binder.isSr()) {
                                binders.add(binder);
                            }
                        }
                    }
                    // With boards a and b where b is a quick link board, onCompleted gets a list
                    // holding only a, in response order.
                    if (callback != null) {
                        callback.onCompleted(binders);
                    }
                } else if (callback != null) {
                    // The error path passes on the response's code and message unchanged.
                    callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void setup(BinderSdk client, UserBase user) {
        this.client = client;
        this.user = user;
    }
}
