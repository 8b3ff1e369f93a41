/*
 * Adds nothing to EntityBase and provides a concrete entity type with only the inherited behavior.
 */
package app.binder.model;

import com.belrazo.binder.model.entity.EntityBase;

public class PlainEntity extends EntityBase {
}
