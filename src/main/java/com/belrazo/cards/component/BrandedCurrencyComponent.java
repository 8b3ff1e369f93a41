/*
 * Fills title, currency and amount text from the entity. The amount gets the brand color only when
 * the entity's amount color is brand; otherwise it uses the theme's on-surface color. Its layouts
 * are layout_bh_1 for feed and layout_bh_1_d for detail.
 */
package com.belrazo.cards.component;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.cards.CardsFactory;
import com.belrazo.cards.R;
import com.belrazo.cards.Util.CardsDef;
import com.belrazo.cards.entity.ComponentEntity;

public class BrandedCurrencyComponent extends BaseComponent {

    @Override
    public void bindViews() {
        TextView tv_title = findViewById(R.id.tv_title);
        TextView tv_currency = findViewById(R.id.tv_currency);
        TextView tv_amount = findViewById(R.id.tv_amount);

        if (entity!=null){
            tv_title.setText(entity.getTitle());
            tv_currency.setText(entity.getCurrency());
            tv_amount.setText(entity.getAmount());

            // The fallback for every amount color other than brand, null included. It is
            // transparent if the theme does not define colorOnSurface.
            int transColor=MaterialColors.getColor(getContext(),R.attr.colorOnSurface,Color.TRANSPARENT);
            int payloadColor=transColor;
            if (entity.getAmount_color()== CardsDef.Color.brand){
                // 0 means no branding color was set. In that case the theme's colorPrimary is
                // used, or transparent if the theme lacks it.
                if (CardsFactory.getsBrandingColor()!=0){
                    payloadColor= CardsFactory.getsBrandingColor();
                }else{
                    payloadColor=MaterialColors.getColor(getContext(),R.attr.colorPrimary,Color.TRANSPARENT);
                }
            }

            tv_amount.setTextColor(payloadColor);
        }
    }

    public BrandedCurrencyComponent(Context context, ComponentEntity entity, String layoutType, boolean enabled) {
        super(context, entity, layoutType, enabled);
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_bh_1_d;
    }

    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_bh_1;
    }
}
