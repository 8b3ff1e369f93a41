/*
 * Exposes UserBase's no-argument constructor and its item-id/object-id constructor under its own
 * type, adding no behaviour.
 */
package app.binder.model;

import com.belrazo.binder.model.entity.UserBase;

public class ItemEntity extends UserBase {
    public ItemEntity() {
        super();
    }

    public ItemEntity(String itemId, String objectId) {
        super(itemId, objectId);
    }
}
