package com.belrazo.cards.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A whole card: its components in order.
 */
public class CardsEntity {

    private List<ComponentEntity> data;

    public List<ComponentEntity> getData() {
        return data != null ? data : new ArrayList<ComponentEntity>();
    }
}
