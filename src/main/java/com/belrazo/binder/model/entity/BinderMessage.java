/*
 * Represents one binder message whose fields are read from EntityBase properties by key, except in
 * offline mode, where creation time, update time, the media flag, duration and text come from
 * local fields instead. Online getters copy each property value into its field on every call, and
 * the matching setters throw unless offline. Page and actor references are built from their ids
 * and reused while those ids do not change. Media path retrieval uses a random request id that
 * also keeps a second request from starting.
 */
package com.belrazo.binder.model.entity;

import api.ApiResponse;
import app.binder.client.TransferCallback;
import app.binder.model.BoardUser;
import java.util.UUID;
import util.StringUtils;

public class BinderMessage extends EntityBase {
    /**
     * Cached actor, reused by getActor until the "actor" id changes.
     */
    private BoardUser actor;
    private long createdTime;
    private long updatedTime;
    private long mediaDuration;
    private boolean hasMedia;
    private String offlineText;

    private BinderPage page;
    /**
     * Decides whether getters read properties or local fields; setters for local fields work only
     * while this is true.
     */
    private boolean offline;
    private String mediaPath;

    public BinderMessage() {
        this(false);
    }

    public BinderMessage(boolean offline) {
        this.offline = offline;
    }

    public long getMediaDuration() {
        if (!offline) {
            mediaDuration = super.getLong("media_duration");
        }
        // Round up to whole seconds.
        return mediaDuration = (long) (Math.ceil(mediaDuration / 1000d) * 1000);
    }

    public BinderPage getPage() {
        String pageId = super.getString2("page");
        if (StringUtils.isNotEmpty(pageId)) {
            // The cached page is kept only while its id matches; otherwise a new page gets the id
            // plus this entity's objectId.
            if (page == null || !StringUtils.equals(page.getId(), pageId)) {
                page = new BinderPage();
                page.setId(pageId);
                page.setObjectId(objectId);
            }
        } else {
            // With no page id, every call returns a new empty page, so callers never share one
            // instance in this case.
            page = new BinderPage();
        }
        return page;
    }

    public boolean hasMedia() {
        if (!offline) {
            hasMedia = super.getBoolean("has_media");
        }
        return hasMedia;
    }

    public String getPin() {
        return getString2("pin");
    }

    public String getRichText() {
        return super.getString2("rich_text");
    }

    public String getText() {
        if (offline) {
            return offlineText;
        }
        return super.getString2("text");
    }

    public String getUrlPreview() {
        return getString2("url_preview");
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public boolean isModified() {
        return super.getBoolean("is_modified");
    }

    public void setCreatedTime(long createdTime) {
        // Online, the next getCreatedTime overwrites the field from the "created_time" property,
        // so a value set here would be lost.
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.createdTime = createdTime;
    }

    public void setHasMedia(boolean hasMedia) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.hasMedia = hasMedia;
    }

    public void setOffline(boolean offline) {
        // Cached values are not converted here; after going online, the getters reload them from
        // properties on their next call.
        if (this.offline != offline) {
            this.offline = offline;
        }
    }

    public void setOfflineText(String text) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.offlineText = text;
    }

    public void setUpdatedTime(long updatedTime) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.updatedTime = updatedTime;
    }

    public long getCreatedTime() {
        if (!offline) {
            createdTime = super.getLong("created_time");
        }
        return createdTime;
    }

    public long getUpdatedTime() {
        if (!offline) {
            updatedTime = super.getLong("updated_time");
        }
        return updatedTime;
    }

    // Only one request at a time; the pending request id is cleared once the response completes.
    public void initMediaPath(final PropertyListener listener) {
        // A non-empty mediaPath means a request is still pending, so further calls do nothing
        // until it is cleared.
        if (StringUtils.isEmpty(mediaPath)) {
            String path = mediaPath = UUID.randomUUID().toString();
            super.retrieveProperty("media_path", path, new TransferCallback("media_path", listener) {
                @Override
                public void onResponse(ApiResponse response, String result) {
                    super.onResponse(response, result);
                    // Only a completed response clears the id; any other response leaves it set,
                    // which keeps blocking new requests.
                    if (response.isCompleted()) {
                        mediaPath = null;
                    }
                }
            });
        }
    }

    public BoardUser getActor() {
        String actorId = super.getString2("actor");
        if (StringUtils.isNotEmpty(actorId)) {
            if (actor == null || !StringUtils.equals(actor.getId(), actorId)) {
                actor = new BoardUser();
                actor.setId(actorId);
                actor.setObjectId(objectId);
            }
        } else {
            // With no actor id, a new empty BoardUser replaces the cache each call.
            actor = new BoardUser();
        }
        return actor;
    }

    /** Who wrote the message. */
    public BoardUser getCreator() {
        return getActor();
    }

    public String getContent() {
        // Same as getText, so offline it returns the offline text.
        return getText();
    }
}
