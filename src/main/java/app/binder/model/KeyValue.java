/*
 * Reads a key/value record: the key serves as its name, and string and long values are stored
 * under separate keys.
 */
package app.binder.model;

import com.belrazo.binder.model.entity.EntityBase;

public class KeyValue extends EntityBase {
    public KeyValue() {
    }

    public String getName() {
        return this.getString2("key");
    }

    public long getIntValue() {
        return this.getLong("int_value");
    }

    public String getValue() {
        return this.getString2("value");
    }
}
