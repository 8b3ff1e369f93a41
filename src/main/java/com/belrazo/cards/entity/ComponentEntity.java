package com.belrazo.cards.entity;

import com.belrazo.cards.Util.CardsDef;

import java.util.List;

/**
 * One component of a card, as the card JSON describes it. "id" selects the component kind and
 * "view" the views ("feed", "detail", or both when empty) it shows in.
 */
public class ComponentEntity {

    private String id;
    private String view;
    private String title;
    private String subtitle;
    private String label;
    private String amount;
    private CardsDef.Color amount_color;
    private String currency;
    private String symbol;
    private VariationEntity variation;
    private String img_url;
    private CardsDef.ImageShape img_shape;
    private String url;
    private String file_id;
    private CardsDef.MediaType type;
    private List<ButtonEntity> buttons;

    public String getId() {
        return id;
    }

    public String getView() {
        return view;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getAmount() {
        return amount;
    }

    public CardsDef.Color getAmount_color() {
        return amount_color;
    }

    public String getCurrency() {
        return currency;
    }

    public String getSymbol() {
        return symbol;
    }

    public VariationEntity getVariation() {
        return variation;
    }

    public String getImg_url() {
        return img_url;
    }

    public CardsDef.ImageShape getImg_shape() {
        return img_shape;
    }

    public String getUrl() {
        return url;
    }

    public String getFile_id() {
        return file_id;
    }

    public CardsDef.MediaType getType() {
        return type;
    }

    public List<ButtonEntity> getButtons() {
        return buttons;
    }
}
