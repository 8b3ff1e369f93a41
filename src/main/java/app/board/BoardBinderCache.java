/*
 * Keeps a client-side map of the user's boards and answers which cached boards relate to given
 * users. The map is filled from a timeline request and kept current from change messages.
 * createRequest asks for the timeline with the is_meet property, convertResponse pulls the boards
 * list out of the reply, and convertItems rebuilds the map from it. splitChanges then applies ADD,
 * UPDATE and DELETE messages to the same map. findRelationConversations sends a separate request
 * and resolves the board ids in its reply against that map, so it finds only boards already
 * loaded.
 */
package app.board;

import android.text.TextUtils;
import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import meeting.sdk.BinderSdk;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class BoardBinderCache extends CollectionSubscription<UserBinder> {
    private final HashMap<String, UserBinder> binders = new HashMap<>();
    /**
     * When true, findRelationConversations keeps a related board for a user only if the board's
     * meet info names that same user id.
     */
    private final boolean ownerOnly;

    BoardBinderCache(@NonNull BinderSdk client2, boolean ownerOnly2) {
        super(client2);
        this.ownerOnly = ownerOnly2;
        this.logTag = RelationCache.class.getSimpleName();
        addListener(null);
    }

    @Nullable
    private static UserBinder parseBinder(@NonNull ResponseData data, @NonNull String baseUrl) {
        String binderId = data.getString("id");
        if (TextUtils.isEmpty(binderId)) {
            return null;
        }
        UserBinder result = new UserBinder(baseUrl, binderId);
        String boardId = data.getString("board_id");
        if (!TextUtils.isEmpty(boardId)) {
            result.setInnerBoardId(boardId);
        }
        String realBoardId = data.getString("real_board_id");
        if (!TextUtils.isEmpty(realBoardId)) {
            result.setBoardId(realBoardId);
        }
        if (data.has("is_meet")) {
            result.setMeet(data.getBoolean("is_meet"));
        }
        return result;
    }

    @Override
    @NonNull
    protected ApiRequest createRequest() {
        // Asks for the is_meet property so that parseBinder can set the meet flag from each
        // record.
        ApiRequest req = new ApiRequest("RETRIEVE_TIMELINE_V1");
        req.setServerUrl(client.getServerUrl());
        List<String> props = new ArrayList<>();
        props.add("is_meet");
        req.addParam("properties", props);
        return req;
    }

    @Override
    @NonNull
    protected Collection<ResponseData> convertResponse(@Nullable ResponseData data) {
        // A null reply, or one without a boards list, yields an empty collection, which
        // convertItems turns into an empty cache.
        List<ResponseData> items = data != null ? data.getList("boards") : null;
        if (items == null) {
            return Collections.emptyList();
        }
        return items;
    }

    @Override
    @NonNull
    protected Collection<UserBinder> convertItems(@NonNull Collection<ResponseData> messages) {
        // Clearing first makes a full response replace the cache rather than merge into it.
        // Records that share a board id collapse to the last one.
        this.binders.clear();
        for (ResponseData data : messages) {
            UserBinder board = parseBinder(data, this.client.getServerUrl());
            if (board != null) {
                this.binders.put(board.getBoardId(), board);
            }
        }
        // Returns a fresh list, so changes to it do not touch the map.
        return new ArrayList(this.binders.values());
    }

    @Override
    protected void splitChanges(@NonNull Collection<ResponseData> messages, @NonNull Collection<UserBinder> list, @NonNull Collection<UserBinder> list2, @NonNull Collection<UserBinder> list3) {
        for (ResponseData data : messages) {
            UserBinder binder = parseBinder(data, this.client.getServerUrl());
            if (binder != null) {
                String boardId = binder.getBoardId();
                UserBinder existing = this.binders.get(boardId);
                String operatorType = data.getString("operation");
                if ("ADD".equals(operatorType) || "UPDATE".equals(operatorType)) {
                    if (existing == null) {
                        this.binders.put(boardId, binder);
                        list.add(binder);
                    } else {
                        list2.add(existing);
                    }
                } else if ("DELETE".equals(operatorType) && existing != null) {
                    this.binders.remove(boardId);
                    list3.add(existing);
                }
            }
        }
    }

    // Maps each user id to the cached binders the server reports as related to that user.
    @NonNull
    Map<String, Collection<UserBinder>> findRelationConversations(@NonNull Collection<String> userIds) {
        Map<String, Collection<UserBinder>> result = new ArrayMap<>(userIds.size() * 2);
        ApiRequest req = new ApiRequest("GET_RELATION_BINDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setServerUrl(this.client.getServerUrl());
        req.addParam("user_ids", userIds);
        Log.d(this.logTag, "findRelationConversations, req={}", req);
        // The map returned below is the one this callback fills, so entries appear only once the
        // response has been handled. Users with no matching cached boards get no entry.
        this.client.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String url) {
                if (response.isSuccess()) {
                    ResponseData data = response.getData();
                    if (data != null) {
                        Collection<ResponseData> usersData = data.getList("users");
                        if (usersData != null) {
                            for (ResponseData userData : usersData) {
                                String userId = userData.getString("user_id");
                                if (!TextUtils.isEmpty(userId)) {
                                    Collection<ResponseData> boardData = userData.getList("boards");
                                    if (boardData != null && !boardData.isEmpty()) {
                                        Collection<UserBinder> binderSet = new ArrayList<>(boardData.size());
                                        for (ResponseData boardData2 : boardData) {
                                            String boardId = boardData2.getString("real_board_id");
                                            if (!TextUtils.isEmpty(boardId)) {
                                                UserBinder cached = BoardBinderCache.this.binders.get(boardId);
                                                if (cached != null && (!BoardBinderCache.this.ownerOnly || cached.getMeetInfo().getUserId().equals(userId))) {
                                                    binderSet.add(cached);
                                                }
                                            }
                                        }
                                        if (!binderSet.isEmpty()) {
                                            result.put(userId, binderSet);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        return result;
    }

    @NonNull
    @Override
    protected Collection<UserBinder> getItems() {
        return new ArrayList(this.binders.values());
    }

    @Override
    protected void onReset() {
        this.binders.clear();
    }
}
