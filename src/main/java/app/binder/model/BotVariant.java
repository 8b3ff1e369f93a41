package app.binder.model;

import com.belrazo.binder.model.entity.NestedEntity;

/**
 * Adds nothing to NestedEntity and exists only as a distinct type.
 */
public class BotVariant extends NestedEntity {
}
