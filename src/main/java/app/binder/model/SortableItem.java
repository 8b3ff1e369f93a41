/*
 * Reads an item's name and its float order number, passing getFloat Float.MAX_VALUE, the largest
 * finite float, alongside the key.
 */
package app.binder.model;

import com.belrazo.binder.model.entity.EntityBase;

public class SortableItem extends EntityBase {
    public SortableItem() {
    }

    public String getName() {
        return super.getString2("name");
    }

    public float getOrderNumber() {
        return super.getFloat("order_number", 3.4028235E38F);
    }
}
