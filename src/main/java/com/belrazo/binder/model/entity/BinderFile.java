/*
 * Represents one file in a board. Property getters read by key, and id properties become cached
 * child objects tied to the same objectId: first page, original resource, creator, parent folder
 * and attached transaction. The display name and name fall back through the original resource and
 * then the first page. Transfer progress comes from the local state and progress fields set by
 * callers, not from properties. Page lists are fetched asynchronously into a list that is returned
 * before the response arrives.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import app.binder.model.BoardUser;
import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import meeting.sdk.BinderSdk;
import app.board.helpers.FileNameUtils;

public class BinderFile extends EntityBase {
    private BinderPage firstPage;
    private ResourceEntity originalResource;
    private BoardUser creator;
    private BinderFolder parentFolder;
    private String boardId;
    /**
     * Set through setProgress; getProgress scales it by 100 only while state is 10.
     */
    private float progress;
    private BinderTransaction attachedTransaction;
    /**
     * Starts at 0, so getProgress reports 0 until setState changes it.
     */
    private int state;

    public BinderFile() {
        this.state = 0;
    }

    public String getDisplayName() {
        // Prefers the formatted original-resource name. An empty result falls back to getName,
        // which in turn falls back to the first page's name.
        ResourceEntity resourceEntity = getOriginalResource();
        String name = resourceEntity != null ? FileNameUtils.formatName(resourceEntity.getName()) : null;
        return TextUtils.isEmpty(name) ? FileNameUtils.formatName(getName()) : name;
    }

    public BinderPage getFirstPage() {
        String str = super.getString("first_page");
        if (!TextUtils.isEmpty(str)) {
            // The cached page is kept while its id matches "first_page"; an empty property clears
            // it to null.
            if (this.firstPage == null || !Objects.equals(str, this.firstPage.getId())) {
                this.firstPage = new BinderPage();
                this.firstPage.setId(str);
                this.firstPage.setObjectId(this.objectId);
            }
        } else {
            this.firstPage = null;
        }
        return this.firstPage;
    }

    public ResourceEntity getOriginalResource() {
        String str2 = super.getString("original_resource");
        if (!TextUtils.isEmpty(str2)) {
            if (this.originalResource == null || !Objects.equals(this.originalResource.getId(), str2)) {
                this.originalResource = new ResourceEntity();
                this.originalResource.setId(str2);
                this.originalResource.setObjectId(this.objectId);
            }
        } else {
            this.originalResource = null;
        }
        return this.originalResource;
    }

    /**
     * Returns a list that is filled in when the response arrives.
     */
    public List<BinderPage> getPages() {
        // Returned empty at once. After a SUCCESS response the callback adds one BinderPage per
        // non-null item.
        ArrayList arrayList = new ArrayList();
        String uuid = UUID.randomUUID().toString();
        ApiRequest apiRequest = new ApiRequest("RETRIEVE_LIST");
        apiRequest.setRequestId(uuid);
        apiRequest.setEntityId(this.id);
        apiRequest.setBinderId(this.objectId);
        apiRequest.addProperty("property", "pages");
        this.client.sendRequest(apiRequest, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String str) {
                if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    Iterator<ResponseData> it = apiResponse.getData().getList("pages").iterator();
                    while (it.hasNext()) {
                        ResponseData next = it.next();
                        if (next != null) {
                            String string = next.getString("id");
                            BinderPage binderPage = new BinderPage();
                            binderPage.setId(string);
                            binderPage.setObjectId(BinderFile.this.objectId);
                            arrayList.add(binderPage);
                        }
                    }
                }
            }
        });
        return arrayList;
    }

    public BinderFolder getParentFolder() {
        String str = super.getString("parent");
        if (!TextUtils.isEmpty(str)) {
            // Returns the cached folder while its id matches; otherwise builds a new one and
            // caches it.
            if (this.parentFolder != null && Objects.equals(this.parentFolder.getId(), str)) {
                return this.parentFolder;
            }
            BinderFolder binderFolder = new BinderFolder();
            this.parentFolder = binderFolder;
            binderFolder.setId(str);
            this.parentFolder.setObjectId(this.objectId);
        } else {
            this.parentFolder = null;
        }
        return this.parentFolder;
    }

    public float getProgress() {
        float f2;
        // Example: state 10 with progress 0.42 gives 42.0; state 30 gives 100.0 whatever the
        // progress; any other state gives 0.0.
        switch (this.state) {
            case 10:
                f2 = this.progress * 100.0f;
                break;
            case 30:
                f2 = 100.0f;
                break;
            default:
                f2 = 0.0f;
                break;
        }
        return f2;
    }

    public BinderTransaction getAttachedTransaction() {
        String string = super.getString("attached_transaction");
        // Built once, on the first call with a non-empty id. Later changes to
        // "attached_transaction", or clearing it, neither replace nor clear the cached object.
        if (this.attachedTransaction == null && !TextUtils.isEmpty(string)) {
            this.attachedTransaction = new BinderTransaction();
            this.attachedTransaction.setId(string);
            this.attachedTransaction.setObjectId(this.objectId);
        }
        return this.attachedTransaction;
    }

    public boolean isInFolder(BinderFolder binderFolder) {
        BinderFolder parentFolder = getParentFolder();
        // Checks identity first, then equals. A file at the root (null parent) matches a null
        // argument.
        return parentFolder == binderFolder || (parentFolder != null && parentFolder.equals(binderFolder));
    }

    public SignatureFile toSignatureFile() {
        SignatureFile signatureFile = new SignatureFile();
        signatureFile.setId(getId());
        signatureFile.setObjectId(getObjectId());
        return signatureFile;
    }

    public long getCreatedTime() {
        // A non-zero "original_created_time" wins; otherwise "created_time" is used.
        long originalCreatedTime = getOriginalCreatedTime();
        if (originalCreatedTime != 0) {
            return originalCreatedTime;
        }
        return super.getLong("created_time");
    }

    public String getName() {
        String string = super.getString("name");
        if (TextUtils.isEmpty(string)) {
            BinderPage firstPage = getFirstPage();
            if (firstPage != null) {
                string = firstPage.getName();
            }
        }
        return string;
    }

    public String getBoardId() {
        // The property is read only while the field is empty. Once the field is set, here or by
        // setBoardId, later property changes are not seen.
        if (TextUtils.isEmpty(this.boardId)) {
            this.boardId = super.getString("board_id");
        }
        return this.boardId;
    }

    public BoardUser getCreator() {
        String str2 = super.getString("creator");
        if (!TextUtils.isEmpty(str2)) {
            // The creator is rebuilt when its id changes and set to null when the property is
            // empty.
            if (this.creator == null || !Objects.equals(this.creator.getId(), str2)) {
                this.creator = new BoardUser(this.objectId, str2);
            }
        } else {
            this.creator = null;
        }
        return this.creator;
    }

    public long getLastModifiedTime() {
        return super.getLong("last_modified_time");
    }

    public long getOriginalCreatedTime() {
        return super.getLong("original_created_time");
    }

    public int getPageCount() {
        return (int) super.getLong("page_count");
    }

    public String getPin() {
        return getString("pin");
    }

    public long getSequence() {
        return super.getLong("sequence");
    }

    public int getFileConvertStatus() {
        return super.getInt("file_covert_status");
    }

    public boolean hasOriginalResource() {
        // True exactly when "original_resource" holds a non-empty id.
        return getOriginalResource() != null;
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public boolean isConverted() {
        int fileConvertStatus = getFileConvertStatus();
        // Status 20 and 10 both count as converted; any other value, including 0, does not.
        return fileConvertStatus == 20 || fileConvertStatus == 10;
    }

    public boolean isServerFile() {
        return super.getBoolean("is_server_file");
    }

    public void setBoardId(String str) {
        this.boardId = str;
    }

    public void setState(int i2) {
        this.state = i2;
    }

    public void setProgress(float f2) {
        this.progress = f2;
    }

    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    public int getState() {
        return this.state;
    }

    public String getPinId() {
        return getString2("pin");
    }

    public void setItemId(String itemId) {
        setId(itemId);
    }

    public int getResourceStatus() {
        return getInt("resource_status");
    }

    public int getTransferStatus() {
        return getInt("transfer_status");
    }

    public boolean isUploadCompleted() {
        return getBoolean("is_upload_completed");
    }

    public long getUploadProgress() {
        return getLong("upload_progress");
    }

    public String getFileExtension() {
        return FileNameUtils.getFileExtension(this);
    }

    /** The folder the file is in (null at the root). */
    public BinderFolder getFolder() {
        return getParentFolder();
    }

    /** Where the file really lives when it was found through a content-library search. */
    public String getOriginalObjectId() {
        return getString2("original_object_id");
    }
}
