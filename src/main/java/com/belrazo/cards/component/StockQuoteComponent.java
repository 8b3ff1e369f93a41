/*
 * Shows a stock symbol, amount, variation percentage, subtitle and label. The amount is always
 * colored with the branding color, or with the theme's primary color when no branding color is
 * set.
 */
package com.belrazo.cards.component;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.cards.CardsFactory;
import com.belrazo.cards.R;
import com.belrazo.cards.entity.ComponentEntity;

public class StockQuoteComponent extends BaseComponent {


    @Override
    public void bindViews() {
        TextView tv_symbol=findViewById(R.id.tv_symbol);
        TextView tv_amount=findViewById(R.id.tv_amount);
        TextView tv_variation=findViewById(R.id.tv_variation);
        TextView tv_subtitle=findViewById(R.id.tv_subtitle);
        TextView tv_label=findViewById(R.id.tv_label);
        if (entity!=null){
            tv_symbol.setText(entity.getSymbol());
            tv_amount.setText(entity.getAmount());
            // getVariation() must return an object here, and only its percentage text is shown.
            tv_variation.setText(entity.getVariation().getPercentage());
            tv_subtitle.setText(entity.getSubtitle());
            tv_label.setText(entity.getLabel());
        }

        // The color is set outside the entity check, since the base class only calls bindViews
        // with a non-null entity. A branding color of 0 means unset and falls back to
        // colorPrimary, or to transparent if the theme lacks it.
        int payloadColor;
        if (CardsFactory.getsBrandingColor()!=0){
            payloadColor= CardsFactory.getsBrandingColor();
        }else{
            payloadColor=MaterialColors.getColor(getContext(),R.attr.colorPrimary,Color.TRANSPARENT);
        }
        tv_amount.setTextColor(payloadColor);
    }

    public StockQuoteComponent(Context context, ComponentEntity entity, String layoutType, boolean enabled) {
        super(context, entity, layoutType, enabled);
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_bi_1_d;
    }

    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_bi_1;
    }
}
