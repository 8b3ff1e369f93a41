/*
 * Keeps the contact list in two maps, one keyed by item id and one by user id, so a contact can be
 * found either way. A full RETRIEVE_LIST response rebuilds both maps in convertItems. splitChanges
 * applies later ADD, UPDATE and DELETE messages to both maps, and findByUserId reads the user-id
 * map.
 */
package app.board;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.util.Log;

import app.binder.model.ItemEntity;

import meeting.sdk.BinderSdk;

import api.ApiRequest;
import api.ResponseData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

final class ContactCache2 extends CollectionSubscription<ItemEntity> {
    /**
     * Both maps are filled and cleared together. byItemId decides membership and supplies the item
     * list.
     */
    private final HashMap<String, ItemEntity> byItemId = new HashMap<>();
    private final HashMap<String, ItemEntity> byUserId = new HashMap<>();

    ContactCache2(@NonNull BinderSdk client2) {
        super(client2);
        this.logTag = ContactCache2.class.getSimpleName();
        addListener(null);
    }

    private void clearMaps() {
        this.byItemId.clear();
        this.byUserId.clear();
    }

    @Nullable
    private static ItemEntity parseContact(@NonNull ResponseData data, @NonNull String baseUrl) {
        String binderId = data.getString("id");
        if (TextUtils.isEmpty(binderId)) {
            return null;
        }
        return new ItemEntity(baseUrl, binderId);
    }

    @Override
    @NonNull
    protected ApiRequest createRequest() {
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setServerUrl(client.getServerUrl());
        req.addParam("property", "contacts");
        req.addOption("is_initall_contact", Boolean.TRUE);
        return req;
    }

    @Override
    @NonNull
    protected Collection<ResponseData> convertResponse(@Nullable ResponseData data) {
        // A null reply or a missing contacts list gives an empty collection.
        List<ResponseData> contacts = data != null ? data.getList("contacts") : null;
        if (contacts == null) {
            return Collections.emptyList();
        }
        return contacts;
    }

    @Override
    @NonNull
    protected Collection<ItemEntity> convertItems(@NonNull Collection<ResponseData> messages) {
        // Both maps are cleared first, so a full response replaces the cache. A later record with
        // the same item id or user id overwrites the earlier one.
        clearMaps();
        for (ResponseData data : messages) {
            ItemEntity contact = parseContact(data, this.client.getServerUrl());
            if (contact != null) {
                this.byItemId.put(contact.getId(), contact);
                this.byUserId.put(contact.getUserId(), contact);
            }
        }
        return new ArrayList(this.byItemId.values());
    }

    @Override
    protected void splitChanges(@NonNull Collection<ResponseData> messages, @NonNull Collection<ItemEntity> list, @NonNull Collection<ItemEntity> list2, @NonNull Collection<ItemEntity> list3) {
        for (ResponseData data : messages) {
            ItemEntity contact = parseContact(data, this.client.getServerUrl());
            if (contact != null) {
                String binderId = contact.getId();
                ItemEntity existing = this.byItemId.get(binderId);
                String operatorType = data.getString("operation");
                if ("ADD".equals(operatorType) || "UPDATE".equals(operatorType)) {
                    if (existing == null) {
                        this.byItemId.put(binderId, contact);
                        this.byUserId.put(contact.getUserId(), contact);
                        list.add(contact);
                    } else {
                        list2.add(existing);
                    }
                } else if ("DELETE".equals(operatorType) && existing != null) {
                    this.byItemId.remove(binderId);
                    this.byUserId.remove(existing.getUserId());
                    list3.add(existing);
                }
                // The sizes drift apart when two items share a user id, because the second put
                // replaces the first in byUserId. This check only logs the mismatch.
                if (this.byUserId.size() != this.byItemId.size()) {
                    Log.w(this.logTag, "Unmatched cache size: userId={}, itemId={}", Integer.valueOf(this.byUserId.size()), Integer.valueOf(this.byItemId.size()));
                }
            }
        }
    }

    @NonNull
    @Override
    protected Collection<ItemEntity> getItems() {
        return new ArrayList(this.byItemId.values());
    }

    @Override
    protected void onReset() {
        clearMaps();
    }

    @Nullable
    ItemEntity findByUserId(@NonNull String userId) {
        // Returns null when no cached contact has that user id.
        return this.byUserId.get(userId);
    }
}
