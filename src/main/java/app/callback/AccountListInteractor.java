/*
 * Manages accounts through request-based calls. Each operation builds an ApiRequest with a random
 * UUID request id, sends it through the shared LoggerProvider instance, and maps the response onto
 * a Callback. Asynchronous operations report success with onCompleted and failure with the
 * server's error code and message, and each one tolerates a null callback. getBinders is the only
 * method that reads the returned response directly, passing no response callback. Both lookup
 * methods scan its result, so every lookup issues a fresh LIST_ACCOUNT request, and the class
 * keeps no state between calls.
 */
package app.callback;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import app.binder.client.LoggerProvider;
import app.binder.model.AccountEntity;
import app.binder.model.MeetDetails;
import meeting.sdk.BinderSdk;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AccountListInteractor implements BinderManager {

    private static final String TAG = "AccountListInteractor";

    /**
     * Linear search over a freshly fetched account list, matching the id against each entry's
     * getUserId. A null or empty id returns null without sending any request. An empty list or no
     * match also returns null, and if several entries share the id the first one wins.
     */
    @Override
    public AccountEntity findBinderById(String userId) {
        if (!TextUtils.isEmpty(userId)) {
            for (AccountEntity binder : getBinders()) {
                if (TextUtils.equals(userId, binder.getUserId())) {
                    return binder;
                }
            }
        }
        return null;
    }

    @Override
    public AccountEntity findBinderByKey(@NonNull String binderKey) {
        if (!TextUtils.isEmpty(binderKey)) {
            for (AccountEntity binder : getBinders()) {
                if (TextUtils.equals(binderKey, binder.getObjectId())) {
                    return binder;
                }
            }
        }

        return null;
    }

    /**
     * Delete the account from server and make it invalid.
     */
    @Override
    public void updateBinder(AccountEntity account, final Callback<Void> callback) {
        Log.d(TAG, "deleteAccount: ");
        // A null account only logs a warning and returns before any request is built, so the
        // callback is never invoked in that case.
        if (null == account) {
            Log.w(TAG, "deleteAccount: invalid account!");
            return;
        }

        // Sends DELETE_ACCOUNT keyed by the entity's object id; on success onCompleted receives
        // null because there is no result value.
        final ApiRequest request = new ApiRequest("DELETE_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        request.addParam("account_id", account.getObjectId());

        LoggerProvider.getInstance().createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(final ApiResponse response, final String timeStamp) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends UPDATE_RSVP_STATUS_BY_ACCOUNT with is_aosm fixed to true, the meeting's object id as
     * board_id and the given status as rsvp_status. The account id is added only when non-empty,
     * so an empty value sends a request without account_id rather than failing.
     */
    @Override
    public void setMemberRole(@NonNull String accountId, @NonNull MeetDetails meetingDetails, int status, final Callback<Void> callback) {
        final ApiRequest updateAOSMStatusReq = new ApiRequest("UPDATE_RSVP_STATUS_BY_ACCOUNT");
        updateAOSMStatusReq.setRequestId(UUID.randomUUID().toString());
        updateAOSMStatusReq.addParam("is_aosm", Boolean.TRUE);
        if (!TextUtils.isEmpty(accountId)) {
            updateAOSMStatusReq.addParam("account_id", accountId);
        }
        updateAOSMStatusReq.addParam("board_id", meetingDetails.getObjectId());
        updateAOSMStatusReq.addParam("rsvp_status", status);
        Log.d(TAG, "updateAOSMStatus, req=" + updateAOSMStatusReq);
        LoggerProvider.getInstance().createBinder(updateAOSMStatusReq, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(final ApiResponse response, final String timeStamp) {
                Log.d(TAG, "updateAOSMStatus, resp=" + response);
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Builds the same UPDATE_RSVP_STATUS_BY_ACCOUNT request as setMemberRole. The only difference
     * is that board_id comes from the UserBinder's getBoardId instead of a meeting's object id,
     * and both methods log the request and the response.
     */
    @Override
    public void addMember(@NonNull String accountId, @NonNull UserBinder userBinder, int status, final Callback<Void> callback) {
        final ApiRequest updateAOSMStatusReq = new ApiRequest("UPDATE_RSVP_STATUS_BY_ACCOUNT");
        updateAOSMStatusReq.setRequestId(UUID.randomUUID().toString());
        updateAOSMStatusReq.addParam("is_aosm", Boolean.TRUE);
        if (!TextUtils.isEmpty(accountId)) {
            updateAOSMStatusReq.addParam("account_id", accountId);
        }
        updateAOSMStatusReq.addParam("board_id", userBinder.getBoardId());
        updateAOSMStatusReq.addParam("rsvp_status", status);
        Log.d(TAG, "updateAOSMStatus, req=" + updateAOSMStatusReq);
        LoggerProvider.getInstance().createBinder(updateAOSMStatusReq, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(final ApiResponse response, final String timeStamp) {
                Log.d(TAG, "updateAOSMStatus, resp=" + response);
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends ADD_ACCOUNT, adding each string field only when it is non-empty, so absent fields are
     * omitted rather than sent as null or blank. For example, an info with only email and domain
     * set produces a request with exactly those two params.
     */
    @Override
    public void createBinder(@NonNull final AccountEntity.AccountInfo accountInfo, final Callback<AccountEntity> callback) {
        Log.d(TAG, "addAccount: info={}", accountInfo);
        final ApiRequest request = new ApiRequest("ADD_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(accountInfo.domain)) {
            request.addParam("domain", accountInfo.domain);
        }
        if (!TextUtils.isEmpty(accountInfo.email)) {
            request.addParam("email", accountInfo.email);
        }
        if (!TextUtils.isEmpty(accountInfo.phoneNumber)) {
            request.addParam("phone_number", accountInfo.phoneNumber);
        }
        if (!TextUtils.isEmpty(accountInfo.fullName)) {
            request.addParam("password", accountInfo.fullName);
        }
        if (!TextUtils.isEmpty(accountInfo.avatarUrl)) {
            request.addParam("access_token", accountInfo.avatarUrl);
        }
        if (!TextUtils.isEmpty(accountInfo.timezone)) {
            request.addParam("device_id", accountInfo.timezone);
        }
        // The boolean is added only when true, so false and an omitted value look the same in the
        // request.
        if (accountInfo.verified) {
            request.addParam("remember_device", accountInfo.verified);
        }
        // verification_code_type is tied to orgId: it is sent only when orgId is non-empty, even
        // if userId is empty or null, and it is never sent on its own.
        if (!TextUtils.isEmpty(accountInfo.orgId)) {
            request.addParam("verification_code", accountInfo.orgId);
            request.addParam("verification_code_type", accountInfo.userId);
        }

        LoggerProvider.getInstance().createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(final ApiResponse response, final String timeStamp) {
                if (response.isSuccess()) {
                    // On success the new account's id is read from account_id in the response data
                    // and wrapped in a fresh AccountEntity; no other response fields are carried
                    // over.
                    String accountId = response.getData().getString("account_id");
                    if (callback != null) {
                        callback.onCompleted(new AccountEntity(accountId));
                    }
                } else {
                    if (callback != null) {
                        int code = response.getErrorCode();
                        // error 2087 reports its details in the response's error data
                        if (code == 2087) {
                            ResponseData responseData = response.getErrorData();
                            // Missing error data becomes an empty string instead of null, so
                            // onError still receives a non-null message for this code.
                            String mfaMethods = responseData != null ? responseData.toString() : "";
                            callback.onError(code, mfaMethods);
                        } else {
                            callback.onError(code, response.getErrorMessage());
                        }
                    }
                }
            }
        });
    }


    /**
     * Runs synchronously: it passes a null response callback and reads the returned response. A
     * null response, an unsuccessful status, missing data or a missing accounts list all yield an
     * empty list, never null, so callers can iterate without checks. Each entry holds only the id
     * read from the account's id field.
     */
    @Override
    public List<AccountEntity> getBinders() {
        Log.d(TAG, "retrieve: ");
        // The initial capacity of 2 only sizes the backing array; the list still grows when there
        // are more accounts.
        List<AccountEntity> accountModelList = new ArrayList<>(2);
        ApiRequest request = new ApiRequest("LIST_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        final ApiResponse response = LoggerProvider.getInstance().createBinder(request, null);
        if (null != response && response.isSuccess()) {
            ResponseData data = response.getData();
            if (null != data) {
                List<ResponseData> accounts = data.getList("accounts");
                if (null != accounts) {
                    for (ResponseData account : accounts) {
                        String accountId = account.getString("id");
                        AccountEntity accountEntity = new AccountEntity(accountId);
                        accountModelList.add(accountEntity);
                    }
                }
            }
        }
        return accountModelList;
    }

    /**
     * Log out the account.
     */
    @Override
    public void setBinderArchived(@NonNull AccountEntity account, boolean archived, final Callback<Void> callback) {
        Log.d(TAG, "logoutAccount: ");
        final ApiRequest request = new ApiRequest("LOGOUT_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        request.addParam("account_id", account.getObjectId());
        // The archived flag is forwarded as keep_device_token on the LOGOUT_ACCOUNT request for
        // the account's object id; completion passes null.
        request.addParam("keep_device_token", archived);
        LoggerProvider.getInstance().createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(final ApiResponse response, final String timeStamp) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }
}
