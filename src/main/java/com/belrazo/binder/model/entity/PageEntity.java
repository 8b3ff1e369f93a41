/*
 * Page model on top of EntityBase. Most getters read one named property through the inherited
 * typed getters, and a few wrap a property's id in a new BinderFile, SignatureFile, ResourceEntity
 * or BoardUser that shares this page's objectId. The init*Path methods ask the client for a path
 * property with retrieveProperty and report the result to a PropertyListener through a
 * TransferCallback; each uses a private field as a once-only guard. The page type is fetched once
 * and kept in a field, while other values are fetched on each call unless the base cache is on.
 */
package com.belrazo.binder.model.entity;

import app.binder.client.TransferCallback;
import app.binder.model.BoardUser;
import api.ApiResponse;
import util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class PageEntity extends EntityBase {

    /**
     * These four fields hold the UUID sent as a path request's id, not the path itself; the
     * matching getters read the path property from the client.
     */
    private String thumbnailPath;
    private String backgroundPath;

    private String vectorPath;
    private String originalImagePath;

    private BoardUser creator;
    /**
     * Null until getPageType first runs; after that the stored value is returned without asking
     * the client again.
     */
    private Integer pageType = null;

    /**
     * Sends the request only when backgroundPath is empty. The new UUID is both the request id and
     * the guard, so further calls send nothing until an error response sets it back to null and
     * allows a retry.
     */
    public void initBackgroundPath(PropertyListener listener) {
        if (StringUtils.isEmpty(backgroundPath)) {
            backgroundPath = UUID.randomUUID().toString();
            super.retrieveProperty("background_path", backgroundPath,
                    new TransferCallback("background_path", listener) {
                        @Override
                        public void onResponse(ApiResponse response, String requestId) {
                            super.onResponse(response, requestId);
                            // The guard is cleared only on error, so after a successful reply this
                            // instance never sends the request again.
                            if (response.isError()) {
                                backgroundPath = null;
                            }
                        }
                    });
        }
    }

    /**
     * Same guard scheme as initBackgroundPath, using originalImagePath and the original_image_path
     * property; fetchOriginal calls this.
     */
    public void initOriginalImagePath(PropertyListener listener) {
        if (StringUtils.isEmpty(originalImagePath)) {
            originalImagePath = UUID.randomUUID().toString();
            super.retrieveProperty("original_image_path", originalImagePath,
                    new TransferCallback("original_image_path", listener) {
                        @Override
                        public void onResponse(ApiResponse response, String requestId) {
                            super.onResponse(response, requestId);
                            if (response.isError()) {
                                originalImagePath = null;
                            }
                        }
                    });
        }
    }

    /**
     * Same guard scheme as initBackgroundPath for thumbnail_path; fetchThumbnail calls this.
     */
    public void initThumbnailPath(PropertyListener listener) {
        if (StringUtils.isEmpty(thumbnailPath)) {
            thumbnailPath = UUID.randomUUID().toString();
            super.retrieveProperty("thumbnail_path", thumbnailPath,
                    new TransferCallback("thumbnail_path", listener) {
                        @Override
                        public void onResponse(ApiResponse response, String requestId) {
                            super.onResponse(response, requestId);
                            if (response.isError()) {
                                thumbnailPath = null;
                            }
                        }
                    });
        }
    }

    /**
     * Same guard scheme as initBackgroundPath for vector_path.
     */
    public void initVectorPath(PropertyListener listener) {
        if (StringUtils.isEmpty(vectorPath)) {
            vectorPath = UUID.randomUUID().toString();
            super.retrieveProperty("vector_path", vectorPath,
                    new TransferCallback("vector_path", listener) {
                        @Override
                        public void onResponse(ApiResponse response, String requestId) {
                            super.onResponse(response, requestId);
                            if (response.isError()) {
                                vectorPath = null;
                            }
                        }
                    });
        }
    }

    /**
     * Reuses the held BoardUser while the creator id is unchanged and builds a new one when it
     * differs; for example id "u1" then "u2" replaces it. An empty id clears the field and returns
     * null.
     */
    public BoardUser getCreator() {
        String creatorId = super.getString2("creator");
        if (!StringUtils.isEmpty(creatorId)) {
            if (creator == null || !StringUtils.isEqual(creator.getId(), creatorId)) {
                creator = new BoardUser(objectId, creatorId);
            }
        } else {
            creator = null;
        }
        return creator;
    }

    /**
     * Builds a new BinderFile on each call; getSignatureFile reads the same "file" property and
     * wraps it as a SignatureFile instead.
     */
    public BinderFile getFile() {

        String itemId = super.getString2("file");
        if (StringUtils.isNotEmpty(itemId)) {
            BinderFile file = new BinderFile();
            file.setId(itemId);
            file.setObjectId(objectId);
            return file;
        }
        return null;
    }

    public ResourceEntity getOriginalResource() {

        String resourceId = super.getString2("original_resource");
        if (StringUtils.isNotEmpty(resourceId)) {
            ResourceEntity resourceEntity = new ResourceEntity();
            resourceEntity.setId(resourceId);
            resourceEntity.setObjectId(objectId);
            return resourceEntity;
        }
        return null;
    }


    /**
     * Parses the "page_tags" string as a JSON object into a key-to-string map; for example
     * {"color":"red","tier":"2"} gives color=red and tier=2. An empty property gives an empty map.
     * On a JSONException the stack trace is printed and the entries added before the failure are
     * returned.
     */
    public Map<String, String> getPageTags() {
        Map<String, String> tagsMap = new HashMap<>();
        String tagsString = super.getString2("page_tags");
        if (!StringUtils.isEmpty(tagsString)) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(tagsString);
                Iterator<String> iterator = jsonObject.keys();
                String key;
                if (iterator != null) {
                    while (iterator.hasNext()) {
                        key = iterator.next();
                        tagsMap.put(key, jsonObject.getString(key));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tagsMap;
    }

    public SignatureFile getSignatureFile() {

        String itemId = super.getString2("file");
        if (StringUtils.isNotEmpty(itemId)) {
            SignatureFile file = new SignatureFile();
            file.setId(itemId);
            file.setObjectId(objectId);
            return file;
        }
        return null;
    }

    /**
     * The result stays in pageType for the life of the object, so toString, getType,
     * isDocumentPageType and isSpecialPageType cost at most one client call between them.
     */
    public int getPageType() {
        if (pageType == null) {
            pageType = super.getInt("page_type");
        }
        return pageType;
    }

    /**
     * Each call builds a fresh ResourceEntity and reads its content type, which
     * StringUtils.isEqual compares with "image/gif"; isTiff accepts "image/tif" or "image/tiff".
     */
    public boolean isGif() {
        ResourceEntity resourceEntity = getOriginalResource();
        return resourceEntity != null && StringUtils.isEqual("image/gif", resourceEntity.getContentType());
    }
    public boolean isTiff() {
        ResourceEntity resourceEntity = getOriginalResource();
        return resourceEntity != null && (StringUtils.isEqual("image/tif", resourceEntity.getContentType())||
                StringUtils.isEqual("image/tiff", resourceEntity.getContentType()));
    }
    public boolean isOriginalImageExist() {
        return super.getBoolean("original_image_exist");
    }

    public String getBackgroundPath() {
        return super.getString2("background_path");
    }

    public long getBackground() {
        return super.getLong("background");
    }

    public String getBinderId() {
        return super.getString2("binder_id");
    }

    /**
     * The long is narrowed with a cast, which keeps only its low 32 bits; the same holds for
     * getElementsCount and getPositionCommentsCount.
     */
    public int getCommentsCount() {
        return (int) super.getLong("comments_count");
    }

    public String getDescription() {
        return super.getString2("description");
    }

    public int getEditorType() {
        return super.getInt("editor_type");
    }

    public int getElementsCount() {
        return (int) super.getLong("elements_count");
    }

    public long getHeight() {
        return super.getLong("height");
    }

    public String getOriginalResourceName() {
        return super.getString2("original_resource_name");
    }

    public String getPageTypeString() {
        return super.getString2("page_type_string");
    }

    public int getPositionCommentsCount() {
        return (int) super.getLong("position_comments_count");
    }

    public long getRotate() {
        return super.getLong("rotate");
    }

    public long getSequence() {
        return super.getLong("sequence");
    }

    public String getThumbnailPath() {
        return super.getString2("thumbnail_path");
    }

    public long getThumbnail() {
        return super.getLong("thumbnail");
    }

    public String getUrl() {
        return super.getString2("url");
    }

    public String getVectorResourceName() {
        return super.getString2("vector_resource_name");
    }

    public String getVectorPath() {
        return super.getString2("vector_path");
    }

    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    public String getName() {
        return super.getString2("name");
    }

    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    public long getVector() {
        return super.getLong("vector");
    }

    public String getVectorUrl() {
        return super.getString2("vector_url");
    }

    public long getWidth() {
        return super.getLong("width");
    }

    /**
     * True only for a positive count; 0 and any negative value after the int cast give false.
     */
    public boolean hasElements() {
        return getElementsCount() > 0;
    }

    public boolean hasOriginalImage() {
        return super.getBoolean("has_original_image");
    }

    public boolean hasThumbnail() {
        return super.getBoolean("has_thumbnail");
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    /**
     * True only for page types 30, 40 or 70; isSpecialPageType checks for 80 instead.
     */
    public boolean isDocumentPageType() {
        int pageType = getPageType();
        return pageType == 30 ||
                pageType == 40 ||
                pageType == 70;
    }

    public boolean isSpecialPageType() {
        return 80 == getPageType();
    }

    public boolean isServerPage() {
        return super.getBoolean("is_server_page");
    }

    @Override
    public String toString() {
        // Extends EntityBase.toString and triggers up to three client reads: page type, width and
        // height.
        return super.toString() + " pageType=" + getPageType() + " size=(" + getWidth() + ":" + getHeight() + ")";
    }

    /**
     * getBinderFile, getParentFile and getParentEntity all return getFile, so each call builds a
     * new BinderFile.
     */
    public BinderFile getBinderFile() {
        return getFile();
    }

    public BinderFile getParentFile() {
        return getFile();
    }

    public String getThumbnailUrl() {
        return getString2("thumbnail_url");
    }

    public int getType() {
        return getPageType();
    }

    public int getCommentCount() {
        return getCommentsCount();
    }

    public EntityBase getParentEntity() {
        return getFile();
    }

    public boolean isPlayable() {
        return getBoolean("is_playable");
    }

    public long getDownloadState() {
        return getLong("download_state");
    }

    public boolean isPropertiesPending() {
        return getBoolean("is_properties_pending");
    }

    /**
     * Delegates to initThumbnailPath, so it sends nothing while an earlier thumbnail request id is
     * still held.
     */
    public void fetchThumbnail(PropertyListener listener) {
        initThumbnailPath(listener);
    }

    public void fetchOriginal(PropertyListener listener) {
        initOriginalImagePath(listener);
    }

    public void setItemId(String itemId) {
        setId(itemId);
    }
}
