package com.belrazo.cards.entity;

/**
 * Change of a quoted amount, as text (for example "+1.2%").
 */
public class VariationEntity {

    private String percentage;

    public String getPercentage() {
        return percentage;
    }
}
