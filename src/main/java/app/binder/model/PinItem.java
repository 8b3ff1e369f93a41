/*
 * Pin entity whose feed, base object and base object type are read from entity fields and cached
 * after the first non-empty read. An empty value is read again on each call, and the created time
 * is always read fresh.
 */
package app.binder.model;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.EntityBase;

public class PinItem extends EntityBase {

    private String feed;
    private String baseObject;
    private String baseObjectType;

    public PinItem() {
    }

    public PinItem(String id, String objectId) {
        super(id, objectId);
    }

    public String getFeed() {
        if (TextUtils.isEmpty(feed)) {
            feed = getString2("feed");
        }
        return feed;
    }

    public String getBaseObject() {
        if (TextUtils.isEmpty(baseObject)) {
            baseObject = getString2("base_object");
        }
        return baseObject;
    }

    public String getBaseObjectType() {
        if (TextUtils.isEmpty(baseObjectType)) {
            baseObjectType = getString2("base_object_type");
        }
        return baseObjectType;
    }


    public long getCreatedTime() {
        return getLong("created_time");
    }
}
