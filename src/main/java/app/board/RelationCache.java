package app.board;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.util.Log;

import app.binder.model.UserRelation;
import meeting.sdk.BinderSdk;
import api.ApiRequest;
import api.ResponseData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Caches the signed-in user's relations (list "relations" of the user object), by item id and
 * by the related user's id.
 */
final class RelationCache extends CollectionSubscription<UserRelation> {
    private final HashMap<String, UserRelation> byItemId = new HashMap<>();
    private final HashMap<String, UserRelation> byUserId = new HashMap<>();

    RelationCache(@NonNull BinderSdk client2) {
        super(client2);
        this.logTag = RelationCache.class.getSimpleName();
        addListener(null);
    }

    private void clearMaps() {
        this.byItemId.clear();
        this.byUserId.clear();
    }

    @Nullable
    private static UserRelation parseRelation(@NonNull ResponseData data, @NonNull String baseUrl) {
        String relationId = data.getString("id");
        if (TextUtils.isEmpty(relationId)) {
            return null;
        }
        return new UserRelation(baseUrl, relationId);
    }

    @Override
    @NonNull
    protected ApiRequest createRequest() {
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setServerUrl(client.getServerUrl());
        req.addParam("property", "relations");
        return req;
    }

    @Override
    @NonNull
    protected Collection<ResponseData> convertResponse(@Nullable ResponseData data) {
        List<ResponseData> relations = data != null ? data.getList("relations") : null;
        if (relations == null) {
            return Collections.emptyList();
        }
        return relations;
    }

    @Override
    @NonNull
    protected Collection<UserRelation> convertItems(@NonNull Collection<ResponseData> messages) {
        clearMaps();
        for (ResponseData data : messages) {
            UserRelation relation = parseRelation(data, this.client.getServerUrl());
            if (relation != null) {
                this.byItemId.put(relation.getId(), relation);
                this.byUserId.put(relation.getUserId(), relation);
            }
        }
        return new ArrayList<>(this.byItemId.values());
    }

    @Override
    protected void splitChanges(@NonNull Collection<ResponseData> messages, @NonNull Collection<UserRelation> added,
                                @NonNull Collection<UserRelation> updated, @NonNull Collection<UserRelation> deleted) {
        for (ResponseData data : messages) {
            UserRelation relation = parseRelation(data, this.client.getServerUrl());
            if (relation == null) {
                continue;
            }
            String id = relation.getId();
            UserRelation existing = this.byItemId.get(id);
            String operatorType = data.getString("operation");
            if ("ADD".equals(operatorType) || "UPDATE".equals(operatorType)) {
                if (existing == null) {
                    this.byItemId.put(id, relation);
                    this.byUserId.put(relation.getUserId(), relation);
                    added.add(relation);
                } else {
                    updated.add(existing);
                }
            } else if ("DELETE".equals(operatorType) && existing != null) {
                this.byItemId.remove(id);
                this.byUserId.remove(existing.getUserId());
                deleted.add(existing);
            }
        }
        Log.d(this.logTag, "splitChanges: added={}, updated={}, deleted={}", added.size(), updated.size(), deleted.size());
    }

    @NonNull
    @Override
    protected Collection<UserRelation> getItems() {
        return new ArrayList<>(this.byItemId.values());
    }

    @Override
    protected void onReset() {
        clearMaps();
    }

    /**
     * The relation with that user, or null when none is cached.
     */
    @Nullable
    UserRelation findByUserId(@NonNull String userId) {
        return this.byUserId.get(userId);
    }

    Collection<UserRelation> getUsers() {
        return getItems();
    }

    Collection<UserRelation> getSnapshot() {
        return snapshot();
    }
}
