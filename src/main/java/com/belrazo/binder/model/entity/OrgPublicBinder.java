/*
 * Treats a user binder as an organization public board. Ownership comes from the is_board_owner
 * flag, and the board is always reported as org-public. Marking it read sends
 * UPDATE_ORG_PUBLIC_BOARD, with the current user as object id, this binder's id and an
 * accessed_time of 0. The response is reported to the optional callback as either completion or an
 * error code and message.
 */
package com.belrazo.binder.model.entity;

import androidx.annotation.NonNull;

import app.callback.Callback;
import api.ApiRequest;
import api.ApiResponse;
import meeting.sdk.BinderSdk;

import java.util.UUID;

public class OrgPublicBinder extends UserBinder {

    public OrgPublicBinder(String objectId, String binderId) {
        super(objectId, binderId);
    }

    /**
     * Carries over only the object id and id; other state on the given binder is not copied.
     */
    public static OrgPublicBinder fromUserBinder(@NonNull UserBinder binder) {
        return new OrgPublicBinder(binder.getObjectId(), binder.getId());
    }

    @Override
    public boolean isOwner() {
        return getBoolean("is_board_owner");
    }

    @Override
    public boolean isOrgPublicBoard() {
        return true;
    }

    @Override
    public void markAsRead3(Callback<Void> callback) {
        final ApiRequest request = new ApiRequest("UPDATE_ORG_PUBLIC_BOARD");
        final String requestId = UUID.randomUUID().toString();
        request.setRequestId(requestId);
        request.setObjectId(client.getCurrentUserId());
        request.setId(getId());
        request.addParameter("accessed_time", 0L);

        client.send(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String s) {
                if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    // The callback may be null, in which case the result is dropped on both the
                    // success and the error path.
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                    }
                }
            }
        });
    }
}
