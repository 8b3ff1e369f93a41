/*
 * To-do model whose getters read named properties through EntityBase. Sequence and creator are
 * fetched once and then kept on the object. getReferences sends a RETRIEVE_LIST request for
 * reference_files and fills one synchronized list with BinderFile and PageEntity objects. A
 * request id recorded before each send lets the callback drop replies to earlier calls, so only
 * the latest call's reply fills the list.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import app.binder.model.BoardUser;
import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import meeting.sdk.BinderSdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class TodoEntity extends EntityBase {

    /**
     * -1 means not fetched yet. Any value of 0 or more is kept, while a negative result from the
     * client is fetched again on the next call.
     */
    private long cachedSequence = -1;

    private BoardUser creator;

    private List<EntityBase> references;

    /**
     * Request id of the latest getReferences call; read and written under the references lock.
     */
    private String pendingRequestId;

    public TodoEntity() {
    }

    public TodoEntity(String objectId, String id) {
        super(objectId, id);
    }

    public final int getType() {
        return super.getInt("type");
    }

    public final long getSequence() {
        if (cachedSequence < 0) {
            cachedSequence = super.getLong("sequence");
        }
        return cachedSequence;
    }

    /**
     * Once a non-empty creator id is found, the BoardUser is kept and never refreshed. An empty id
     * leaves the field null, so the next call reads the property again.
     */
    public final BoardUser getCreator() {
        if (creator == null) {
            String creatorId = super.getString2("creator");
            if (!TextUtils.isEmpty(creatorId)) {
                creator = new BoardUser(objectId, creatorId);
            }
        }
        return creator;
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public boolean isOriginalFileDeleted() {
        return super.getBoolean("is_original_file_deleted");
    }

    public List<EntityBase> getReferences() {
        if (references == null) {
            references = Collections.synchronizedList(new ArrayList<EntityBase>());
        }

        final String requestId = UUID.randomUUID().toString();
        // Clearing and recording the new request id together under the lock means a reply to an
        // earlier call, which checks the id under the same lock, cannot add items after this
        // clear.
        synchronized (references) {
            references.clear();
            pendingRequestId = requestId;
        }
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setObjectId(objectId);
        request.setId(id);
        request.addParam("property", "reference_files");

        client.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String s) {
                if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData data = apiResponse.getData();
                    if (data != null) {
                        List<ResponseData> referenceList = data.getList("reference_files");
                        if (referenceList != null) {
                            synchronized (references) {
                            // Replies to superseded calls are dropped here.
                            if (!requestId.equals(pendingRequestId)) {
                                return;
                            }
                            for (ResponseData match : referenceList) {
                                String itemId = match.getString("id");
                                String itemType = match.getString("type");

                                // Only FILE and PAGE entries become references; any other type is
                                // skipped.
                                if ("FILE".equals(itemType)) {
                                    BinderFile file = new BinderFile();
                                    file.setId(itemId);
                                    file.setObjectId(objectId);
                                    references.add(file);
                                } else if ("PAGE".equals(itemType)) {
                                    PageEntity page = new PageEntity();
                                    page.setId(itemId);
                                    page.setObjectId(objectId);
                                    references.add(page);
                                }
                            }
                            }
                        }
                    }
                }
            }
        });

        // The same list instance is returned on every call and is cleared by the next call, so a
        // list a caller got earlier sees that change.
        return references;
    }

    public final long getCreatedTime() {
        return super.getLong("created_time");
    }

    public final long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    /** The files (and pages) the reference holds. */
    public List<EntityBase> getFiles() {
        return getReferences();
    }
}
