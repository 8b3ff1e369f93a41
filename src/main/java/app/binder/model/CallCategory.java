/*
 * Exposes a call category's stored name, sequence and type fields; isDefaultCategory treats a
 * category_type of 0 as the default category.
 */
package app.binder.model;

import com.belrazo.binder.model.entity.EntityBase;

public class CallCategory extends EntityBase {

    private int position;

    public String getName() {
        return super.getString2("name");
    }

    public long getSequence() {
        return super.getLong("sequence");
    }

    public boolean isDefaultCategory() {
        return super.getInt("category_type") == 0;
    }

    public void setPosition(final int position) {
        this.position = position;
    }
}
