/*
 * Resource model whose getters read named properties through EntityBase and wrap referenced ids in
 * UserBase, BinderFile or ResourceEntity objects that share this resource's objectId. The name
 * comes from the linked resource file when there is one, and getDisplayName adds the raw name's
 * extension when that name lacks one. The two path requests share one guard field, so after either
 * has sent a request the other sends nothing unless an error response clears the field.
 */
package com.belrazo.binder.model.entity;

import api.ApiResponse;
import util.TextHelper;
import app.binder.client.TransferCallback;
import app.board.helpers.FileNameUtils;
import util.StringUtils;

import java.util.UUID;

public class ResourceEntity extends EntityBase {

    private UserBase resource;

    private BinderFile resourceFile;
    private String contentPath;

    /**
     * Keeps the held UserBase while the resource id is unchanged and replaces it when the id
     * differs; an empty id clears it and returns null.
     */
    public UserBase getResource() {
        String resourceId = super.getString2("resource");
        if (!StringUtils.isEmpty(resourceId)) {
            if (resource == null || !StringUtils.isEqual(resource.getId(), resourceId)) {
                resource = new UserBase(objectId, resourceId);
            }
        } else {
            resource = null;
        }
        return resource;
    }

    /**
     * Follows the same reuse rule as getResource, for the resource_file property.
     */
    public BinderFile getResourceFile() {
        String resourceFileId = super.getString2("resource_file");
        if (!StringUtils.isEmpty(resourceFileId)) {
            if (resourceFile == null || !StringUtils.isEqual(resourceFile.getId(), resourceFileId)) {
                resourceFile = new BinderFile();
                resourceFile.setId(resourceFileId);
                resourceFile.setObjectId(objectId);
            }
        } else {
            resourceFile = null;
        }
        return resourceFile;
    }

    public ResourceEntity getAttachedMeetChatResource() {
        ResourceEntity messageResource = null;
        String rid = super.getString2("attached_meet_chat_resource");
        if (!TextHelper.isEmpty(rid)) {
            messageResource = new ResourceEntity();
            messageResource.setId(String.valueOf(rid));
            messageResource.setObjectId(getObjectId());
        }
        return messageResource;
    }

    /**
     * If the name has no extension, the raw name's extension is appended; for example name
     * "Report" with raw name "report.pdf" gives "Report.pdf". A name that already has an extension
     * is returned as is.
     */
    public String getDisplayName() {
        String resourceName = getName();
        if (StringUtils.isEmpty(FileNameUtils.getExtension(resourceName))) {
            String extension = FileNameUtils.getExtension(getRawName());
            if (StringUtils.isNotEmpty(extension)) {
                resourceName = String.format("%s.%s", resourceName, extension);
            }
        }
        return resourceName;
    }

    /**
     * Calls getResourceFile twice, and each call is a client read of resource_file. With no linked
     * file, the resource's own name property is used, which is also what getRawName returns.
     */
    public String getName() {
        if (getResourceFile() != null) {
            return getResourceFile().getName();
        }
        return super.getString2("name");
    }

    public void initContentPath(PropertyListener listener) {
        if (StringUtils.isEmpty(contentPath)) {
            contentPath = UUID.randomUUID().toString();
            super.retrieveProperty("content_path", contentPath, new TransferCallback("content_path", listener) {
                @Override
                public void onResponse(ApiResponse response, String requestId) {
                    super.onResponse(response, requestId);
                    if (response.isError()) {
                        contentPath = null;
                    }
                }
            });
        }
    }

    /**
     * Shares the contentPath guard with initContentPath, so once either has sent a request neither
     * sends again unless an error response resets the field to null.
     */
    public void initResourceWithAnnotationPath(PropertyListener listener) {
        if (StringUtils.isEmpty(contentPath)) {
            contentPath = UUID.randomUUID().toString();
            super.retrieveProperty("resource_with_annotation_path", contentPath,
                    new TransferCallback("resource_with_annotation_path", listener) {
                        @Override
                        public void onResponse(ApiResponse response, String requestId) {
                            super.onResponse(response, requestId);
                            if (response.isError()) {
                                contentPath = null;
                            }
                        }
                    });
        }
    }

    public long getContentLength() {
        return super.getLong("content_length");
    }

    public String getContentType() {
        return super.getString2("content_type");
    }

    public String getRawName() {
        return super.getString2("name");
    }

    public String getContentPath() {
        return super.getString2("content_path");
    }

    public long getSequence() {
        return super.getLong("sequence");
    }

    public int getStatus() {
        return super.getInt("status");
    }

    public String getUrl() {
        return super.getString2("url");
    }

    public long getFileSize() {
        return getLong("file_size");
    }

    /** Who the resource is from. */
    public UserBase getCreator() {
        return getResource();
    }

    /** The file the resource belongs to. */
    public BinderFile getParentFile() {
        return getResourceFile();
    }

    public BinderFile getBinderFile() {
        return getResourceFile();
    }

    public String getResourceName() {
        return getName();
    }

    public String getPublicUrl() {
        return super.getString2("public_url");
    }
}
