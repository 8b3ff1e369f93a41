/*
 * Reads a tag's key, value and updated time from the EntityBase fields key, value and updated_time
 * on each call; toString prints key and value only.
 */
package app.callback;

import com.belrazo.binder.model.entity.EntityBase;

public class MxTag extends EntityBase {
    private static final String KEY_TIME_UPDATE = "updated_time";
    private static final String KEY_KEY = "key";
    private static final String KEY_VALUE = "value";

    private long lastUpdated = 0;

    @Override
    public String toString() {
        return "MxTag{" +
                "key=" + getKey() +
                ", value=" + getValue() +
                '}';
    }

    public long getUpdatedTime() {
        return getLong(KEY_TIME_UPDATE);
    }

    public String getKey() {
        return getString2(KEY_KEY);
    }

    public String getValue() {
        return getString2(KEY_VALUE);
    }

}
