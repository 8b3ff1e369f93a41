/*
 * Represents a folder in a board, exposing its properties and fetching its child files and
 * subfolders by id through the client. The two list getters each keep one list per instance,
 * return it immediately and refill it from the response callback. A caller holding the list
 * therefore sees it change once the reply arrives. Children and the parent folder are created with
 * only an id and this folder's objectId.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import api.ApiRequest;
import api.ApiResponse;
import meeting.sdk.BinderSdk;

public class BinderFolder extends EntityBase {
    private List<BinderFolder> folders;
    private List<BinderFile> files;

    public List<BinderFile> getFiles() {
        // One list is kept across calls. Each successful response with data replaces its contents.
        this.files = this.files == null ? new ArrayList<>() : this.files;
        String uuid = UUID.randomUUID().toString();
        ApiRequest apiRequest = new ApiRequest("RETRIEVE_LIST");
        apiRequest.setRequestId(uuid);
        apiRequest.setBinderId(this.objectId);
        apiRequest.setEntityId(getId());
        apiRequest.addProperty("property", "files");
        this.client.sendRequest(apiRequest, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String str) {
                if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    // The reply's "data" is read as a string array of child ids; a null array
                    // leaves the previous contents untouched.
                    String[] stringArray = apiResponse.getStringArray("data");
                    if (stringArray != null) {
                        BinderFolder.this.files.clear();
                        for (String str2 : stringArray) {
                            // Each child gets only an id and this folder's objectId; no other
                            // properties are loaded.
                            BinderFile binderFile = new BinderFile();
                            binderFile.setId(str2);
                            binderFile.setObjectId(BinderFolder.this.objectId);
                            BinderFolder.this.files.add(binderFile);
                        }
                    }
                }
            }
        });
        return this.files;
    }

    public List<BinderFolder> getFolders() {
        // Same handling as getFiles: one shared list whose contents each successful response with
        // data replaces.
        this.folders = this.folders == null ? new ArrayList<>() : this.folders;
        String uuid = UUID.randomUUID().toString();
        ApiRequest apiRequest = new ApiRequest("RETRIEVE_LIST");
        apiRequest.setRequestId(uuid);
        apiRequest.setBinderId(this.objectId);
        apiRequest.setEntityId(getId());
        apiRequest.addProperty("property", "folders");
        this.client.sendRequest(apiRequest, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String str) {
                if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    String[] stringArray = apiResponse.getStringArray("data");
                    if (stringArray != null) {
                        BinderFolder.this.folders.clear();
                        for (String str2 : stringArray) {
                            // Subfolders are built the same way as files, with only an id and this
                            // folder's objectId.
                            BinderFolder binderFolder = new BinderFolder();
                            binderFolder.setId(str2);
                            binderFolder.setObjectId(BinderFolder.this.objectId);
                            BinderFolder.this.folders.add(binderFolder);
                        }
                    }
                }
            }
        });
        return this.folders;
    }

    public BinderFolder getParentFolder() {
        BinderFolder binderFolder;
        String string = super.getString("parent");
        if (!TextUtils.isEmpty(string)) {
            // A new object is built on every call with nothing cached, so two calls give distinct
            // instances.
            binderFolder = new BinderFolder();
            binderFolder.setId(string);
            binderFolder.setObjectId(this.objectId);
        } else {
            binderFolder = null;
        }
        return binderFolder;
    }

    public long getSequence() {
        return super.getLong("sequence");
    }

    public int getFilesCount() {
        return getInt("files_count");
    }

    public int getFolderType() {
        return super.getInt("folder_type");
    }

    public boolean isEmpty() {
        // Uses the "files_count" property, not the files list, so a zero or negative count means
        // empty.
        return getFilesCount() <= 0;
    }

    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    public String getName() {
        return super.getString("name");
    }

    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    public void setItemId(String itemId) {
        setId(itemId);
    }

    public int getStatus() {
        return getInt("status");
    }

    public int getType() {
        return getFolderType();
    }
}
