/*
 * Implements global search by building a "GLOBAL_SEARCH" ApiRequest, sending it through the client
 * obtained from LoggerProvider, and parsing the reply in handleSearchResults. The two search
 * methods share that parser and that request setup. They differ only in how the criteria enter the
 * request: a JSON body for keyword search, individual fields for aggregated search. clearCache
 * sends a separate request and ignores the reply.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;

import app.binder.client.LoggerProvider;
import app.callback.Callback;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import meeting.sdk.BinderSdk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GlobalSearchInteractorImpl implements GlobalSearchInteractor {
    private static final String TAG = "a";

    private BinderSdk apiClient;
    private Map<String, UserBinder> userBinders;

    public GlobalSearchInteractorImpl() {
        apiClient = LoggerProvider.getInstance();
        userBinders = new HashMap<>();
    }

    /**
     * Shared reply parser with three outcomes. A null response gives onError(500, ...). A success
     * gives onCompleted, even when data is missing, in which case the result is empty and its
     * count is -1. Any other status forwards the server's error code and message. A null callback
     * is tolerated in every branch.
     */
    private void handleSearchResults(ApiResponse response, Callback<SearchResult> callback) {
        if (response == null) {
            Log.w(TAG, "handleSearchResults: invalid response!");
            if (callback != null) {
                callback.onError(500, "search failed");
            }
            return;
        }
        if (response.getStatus() == ApiResponse.Status.SUCCESS) {
            SearchResult result = new SearchResult();
            ResponseData data = response.getData();
            if (data != null) {
                result.setSequence(data.getString("sequence"));
                result.setCount(data.getInt("count"));
                List<ResponseData> list = data.getList("result");
                if (list != null) {
                    for (ResponseData itemData : list) {
                        SearchItem item = new SearchItem();
                        // Each optional key is copied only when it is present, so absent keys
                        // leave the item's defaults in place.
                        if (itemData.has("board_id")) {
                            item.setBoardId(itemData.getString("board_id"));
                        }
                        if (itemData.has("userboard_id")) {
                            item.setUserBoardId(itemData.getString("userboard_id"));
                        }
                        if (itemData.has("item_object_id")) {
                            item.setObjectId(itemData.getString("item_object_id"));
                        }
                        if (itemData.has("item_id")) {
                            item.setItemId(itemData.getString("item_id"));
                        }
                        if (itemData.has("feed_sequence")) {
                            item.setFeedSequence(itemData.getLong("feed_sequence"));
                        }
                        item.setType(itemData.getString("item_type"));
                        result.addItem(item);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(result);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    @Override
    public void searchAggregated(@NonNull final AggregatedCriteria criteria,
                                 @Nullable final Callback<SearchResult> callback) {
        Log.d(TAG, "searchAggregated: criteria={}", criteria);

        ApiRequest req = new ApiRequest("GLOBAL_SEARCH");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBaseUrl(apiClient.getServerUrl());

        // The criteria write their fields directly onto the request, whereas search sets a single
        // JSON body.
        criteria.fillRequest(req);
        Log.d(TAG, "searchAggregated: req={}", req);

        // The reply goes to the shared parser; binderId is not used here.
        apiClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String binderId) {
                handleSearchResults(resp, callback);
            }
        });
    }

    @Override
    public void search(SearchCriteria criteria, final Callback<SearchResult> callback) {
        Log.d(TAG, "search: criteria={}", criteria);

        ApiRequest req = new ApiRequest("GLOBAL_SEARCH");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBaseUrl(apiClient.getServerUrl());

        // The whole criteria, filters included, travels as the request body produced by toJson.
        req.setBody(criteria.toJson());

        Log.d(TAG, "search: req={}", req);

        apiClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String binderId) {
                handleSearchResults(resp, callback);
            }
        });
    }

    @Override
    public void clearCache(String criteriaId) {
        Log.d(TAG, "clearCache: criteriaId={}", criteriaId);

        ApiRequest req = new ApiRequest("GLOBAL_SEARCH_CLEAR_CACHE");
        req.setRequestId(UUID.randomUUID().toString());

        // A null or empty id sends the clear request with no "sequence" key.
        if (!TextUtils.isEmpty(criteriaId)) {
            req.put("sequence", criteriaId);
        }

        Log.d(TAG, "clearCache: req={}", req);

        // The reply is ignored, so a failed clear is never reported to the caller.
        apiClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String binderId) {
                // nothing to do
            }
        });
    }

    /**
     * Does nothing in this implementation.
     */
    @Override
    public void cleanup() {

    }
}
