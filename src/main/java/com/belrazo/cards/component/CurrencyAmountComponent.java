/*
 * Shows title, subtitle, currency and amount. The amount is colored green or red according to the
 * entity's amount color, and with the theme's on-surface color in every other case.
 */
package com.belrazo.cards.component;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.cards.R;
import com.belrazo.cards.Util.CardsDef;
import com.belrazo.cards.entity.ComponentEntity;

public class CurrencyAmountComponent extends BaseComponent {

    @Override
    public void bindViews() {
        TextView tv_title = findViewById(R.id.tv_title);
        TextView tv_subtitle = findViewById(R.id.tv_subtitle);
        TextView tv_currency = findViewById(R.id.tv_currency);
        TextView tv_amount = findViewById(R.id.tv_amount);

        if (entity!=null){
            tv_title.setText(entity.getTitle());
            tv_subtitle.setText(entity.getSubtitle());
            tv_currency.setText(entity.getCurrency());
            tv_amount.setText(entity.getAmount());


            // The fallback for every amount color except green and red, null included. It is
            // transparent if the theme lacks colorOnSurface.
            int payloadColor= MaterialColors.getColor(getContext(),R.attr.colorOnSurface,Color.TRANSPARENT);
            if (entity.getAmount_color()== CardsDef.Color.green){
                // Green and red come from fixed color resources, not from theme attributes.
                payloadColor=getResources().getColor(R.color.card_color_green);
            }else if (entity.getAmount_color()== CardsDef.Color.red){
                payloadColor=getResources().getColor(R.color.card_color_red);
            }

            tv_amount.setTextColor(payloadColor);
        }
    }

    public CurrencyAmountComponent(Context context, ComponentEntity entity, String layoutType, boolean enabled) {
        super(context, entity, layoutType, enabled);
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_bf_1_d;
    }

    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_bf_1;
    }


}
