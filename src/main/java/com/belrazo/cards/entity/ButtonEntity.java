package com.belrazo.cards.entity;

import com.belrazo.cards.Util.CardsDef;

/**
 * A card button: its title, what it does and the data it sends.
 */
public class ButtonEntity {

    private String title;
    private CardsDef.ButtonType type;
    private String payload;
    private String icon;

    public String getTitle() {
        return title;
    }

    public CardsDef.ButtonType getType() {
        return type;
    }

    public String getPayload() {
        return payload;
    }

    public String getIcon() {
        return icon;
    }
}
