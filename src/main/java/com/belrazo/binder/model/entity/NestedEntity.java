/*
 * An EntityBase subclass holding a private list of child NestedEntity objects, empty at creation.
 */
package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.List;

public class NestedEntity extends EntityBase {

    private List<NestedEntity> children = new ArrayList<>();
}
