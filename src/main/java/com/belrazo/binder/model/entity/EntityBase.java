/*
 * Base for model objects addressed by an objectId and an id, which read their properties by name
 * through a BinderSdk client. Each typed getter passes objectId, id and the property name to the
 * client. When caching is on, the result is kept in a map keyed by property name and reused until
 * caching is switched again. retrieveProperty sends a RETRIEVE_PROPERTY request whose reply goes
 * to a callback, and PropertyListener defines the chain of default methods that values travel
 * through. Equality and hash code depend only on id and objectId.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import api.ApiRequest;
import app.binder.client.LoggerProvider;
import meeting.sdk.BinderSdk;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public abstract class EntityBase {

    /**
     * Item id within the object; together with objectId it identifies the entity in every client
     * call and in equals and hashCode.
     */
    protected String id;
    protected String objectId;

    protected BinderSdk client;

    private boolean cacheEnabled = false;
    /**
     * Property values read while caching is on, keyed by property name only and shared by all the
     * typed getters. Each getter casts the stored value to its own type, so a property should be
     * read through one getter while caching is on.
     */
    private Map<String, Object> cache = new HashMap<>();

    /**
     * Both ids start empty; callers set them afterwards with setId and setObjectId.
     */
    public EntityBase() {
        this("", "");
    }

    public EntityBase(String objectId) {
        this(objectId, "");
    }

    /**
     * Passes LoggerProvider.getInstance() as the client, so entities built with the shorter
     * constructors share that instance.
     */
    public EntityBase(String objectId, String id) {
        this(LoggerProvider.getInstance(), objectId, id);
    }

    /**
     * With a null client, each typed getter here returns its fallback (null, false, 0 or the
     * default) and retrieveProperty sends nothing.
     */
    public EntityBase(BinderSdk client, String objectId, String id) {
        this.client = client;
        this.objectId = objectId;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getObjectId() {
        return objectId;
    }

    /**
     * True when the id begins with "mock" in any letter case; for example "MockPage7" gives true.
     * An empty or null id gives false before toLowerCase is reached.
     */
    public boolean isMock() {
        return !TextUtils.isEmpty(getId()) && getId().toLowerCase().startsWith("mock");
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * The map is cleared on every call, whether enabling or disabling, so values cached earlier
     * are never served after caching is switched back on.
     */
    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
        this.cache.clear();
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("EntityBase{");
        sb.append("mId='").append(id).append('\'');
        sb.append(", mObjectId='").append(objectId).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses getClass rather than instanceof, so an instance is never equal to one of a
        // different class even with the same ids, and equals stays symmetric across subclasses.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        EntityBase other = (EntityBase) obj;
        return new EqualsBuilder().append(id, other.id).append(objectId, other.objectId).isEquals();
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal entities share a hash code.
        return new HashCodeBuilder(17, 37).append(id).append(objectId).toHashCode();
    }

    protected String getString(String property) {
        return getString2(property);
    }

    protected String getString2(String property) {
        if (client == null) {
            return null;
        }

        // Uses containsKey rather than a null check, so a null result from the client is cached as
        // well and not requested again.
        if (cacheEnabled) {
            if(cache.containsKey(property)){
                return (String) cache.get(property);
            }

            String value = client.getAccessToken(objectId, id, property);
            cache.put(property, value);
            return value;
        }

        return client.getAccessToken(objectId, id, property);
    }

    protected boolean getBoolean(String property) {
        if (client == null) {
            return false;
        }

        if (cacheEnabled) {
            if(cache.containsKey(property)){
                return (boolean) cache.get(property);
            }

            boolean value = client.verifyCredentials(objectId, id, property);
            cache.put(property, value);
            return value;
        }

        return client.verifyCredentials(objectId, id, property);
    }

    /**
     * Returns defVal when there is no client or the client gives an empty string; for example ""
     * with defVal 1.5f gives 1.5f. A non-numeric string makes Float.valueOf throw
     * NumberFormatException.
     */
    protected float getFloat(String property, float defVal) {
        if (client == null) {
            return defVal;
        }

        if (cacheEnabled) {
            if(cache.containsKey(property)){
                return (float) cache.get(property);
            }

            String value = client.getAccessToken(objectId, id, property);
            // An empty result is returned as defVal without being cached, so the next call asks
            // the client again.
            if (StringUtils.isEmpty(value)) {
                return defVal;
            }
            float value32 = Float.valueOf(value);
            cache.put(property, value32);
            return value32;
        }

        String value = client.getAccessToken(objectId, id, property);
        if (StringUtils.isEmpty(value)) {
            return defVal;
        }
        return Float.valueOf(value);
    }

    protected int getInt(String property) {
        if (client == null) {
            return 0;
        }

        if (cacheEnabled) {
            if(cache.containsKey(property)){
                return (int) cache.get(property);
            }

            int value = client.getUnreadCount(objectId, id, property);
            cache.put(property, value);
            return value;
        }

        return client.getUnreadCount(objectId, id, property);
    }

    protected long getLong(String property) {
        if (client == null) {
            return 0L;
        }

        if (cacheEnabled) {
            if(cache.containsKey(property)){
                return (long) cache.get(property);
            }

            long value = client.getLastSyncTime(objectId, id, property);
            cache.put(property, value);
            return value;
        }

        return client.getLastSyncTime(objectId, id, property);
    }

    protected ArrayList<String> getStringList(String property) {
        if (client == null) {
            return null;
        }

        if (cacheEnabled) {
            if(cache.containsKey(property)){
                // The cached list is the same instance that later calls return, so changes a
                // caller makes to it show up in later reads while caching is on.
                return (ArrayList<String>) cache.get(property);
            }

            ArrayList<String> value = client.getBinderIds(objectId, id, property);
            cache.put(property, value);
            return value;
        }

        return client.getBinderIds(objectId, id, property);
    }

    /**
     * requestId is set on the request so the reply can be matched to it. With a null client
     * nothing is sent and the callback is never called.
     */
    protected void retrieveProperty(String propertyName, String requestId, BinderSdk.ResponseCallback callback) {
        if (client == null) {
            return;
        }

        ApiRequest request = new ApiRequest("RETRIEVE_PROPERTY");
        request.setRequestId(requestId);
        request.setObjectId(objectId);
        request.setId(id);
        request.addParam("properties", Arrays.asList(propertyName));

        // The request is marked as expecting a callback only when one is given.
        if (callback != null) {
            request.setWithCallback(true);
        }

        client.createBinder(request, callback);
    }

    /**
     * Receives property change values, used by the TransferCallback instances in the init*Path
     * methods. Implementations override the names they use; the result reaches onCompleted and
     * from there onSuccess, onComplete and onString2Changed in turn.
     */
    public interface PropertyListener {
        /** A property's value arrived (the same as onCompleted). */
        default void onPropertyLoaded(String id, String value) {
            // Each default passes the value one step along the chain; overriding any link without
            // calling on stops the later links from running.
            onCompleted(id, value);
        }

        default void onCompleted(String id, String value) {
            onSuccess(id, value);
        }

        default void onSuccess(String id, String value) {
            onComplete(id, value);
        }

        default void onComplete(String id, String value) {
            onString2Changed(id, value);
        }

        /**
         * The error and progress hooks and the three change hooks below do nothing unless
         * overridden.
         */
        default void onError(String id, int errorCode, String errorMessage) {
        }

        default void onProgress(String id, long bytes, long totalBytes) {
        }

        public default void onLongChanged(String id, long itemId, long value) {
        }

        public default void onString2Changed(String id, String value) {
        }

        public default void onIntChanged(String id, int value, String token) {
        }
    }

    /** Result of an asynchronous fetch (a path, a cover): the same calls as PropertyListener. */
    public interface CompletionCallback extends PropertyListener {
    }

    /** Progress and result of a resource download: the same calls as PropertyListener. */
    public interface DownloadCallback extends PropertyListener {
    }

    /** A PropertyListener whose implementations only override the value they want. */
    public abstract static class PropertyAdapter implements PropertyListener {
        public void onStringChanged(String property, String value) {
        }

        /**
         * Redirects onCompleted to onStringChanged. For an adapter, onPropertyLoaded therefore
         * ends at onStringChanged, and onSuccess, onComplete and onString2Changed run only if
         * called directly.
         */
        @Override
        public void onCompleted(String property, String value) {
            onStringChanged(property, value);
        }
    }
}
