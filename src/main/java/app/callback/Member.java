/*
 * Sends one user activity record to the server and reports the outcome to a callback.
 */
package app.callback;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import api.ApiRequest;
import api.ApiResponse;
import app.binder.client.LoggerProvider;
import com.belrazo.util.Log;
import meeting.sdk.BinderSdk;

import java.util.UUID;

public class Member implements InviteInteractor {
    private static final String TAG = "g";
    private BinderSdk binderSdk;

    /**
     * Takes its SDK from the shared LoggerProvider instance when constructed.
     */
    public Member() {
        binderSdk = LoggerProvider.getInstance();
    }

    /**
     * Builds a POST_USER_ACTIVITY request aimed at the SDK's server URL; the callback gets null on
     * SUCCESS, and otherwise the response's error code and message.
     */
    @Override
    public void inviteUser(String accountId, String actionGroupId, String actionTypeId,
                           String clientIp, String binderId, String detail,
                           @NonNull final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("POST_USER_ACTIVITY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setTarget(binderSdk.getServerUrl());
        req.addParam("action_group_id", actionGroupId);
        req.addParam("action_type_id", actionTypeId);
        req.addParam("platform", "Android");
        req.addParam("client_ip", clientIp);

        // Board and account ids are added only when non-empty; the other parameters are added as
        // given.
        if (!TextUtils.isEmpty(binderId)) {
            req.addParam("board_id", binderId);
        }

        if (!TextUtils.isEmpty(accountId)) {
            req.addParam("account_id", accountId);
        }

        if (TextUtils.equals(actionTypeId, "TO_DO_CREATED")) {
            req.addParam("todo_name", detail);
        } else if (TextUtils.equals(actionTypeId, "TRANSACTION_CREATED")) {
            // A detail of "12" is sent as the integer 12; a non-numeric or null detail leaves the
            // parameter out, and the request is still sent.
            try {
                req.addParam("transaction_sequence", Integer.valueOf(detail));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            req.addParam("detail", detail);
        }

        Log.i(TAG, "subscribe: req={}", req);

        binderSdk.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Holds no state of its own, so there is nothing to release.
     */
    @Override
    public void cleanup() {

    }
}
