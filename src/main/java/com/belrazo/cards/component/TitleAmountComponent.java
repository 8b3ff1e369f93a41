/*
 * Shows title, subtitle, currency, amount and label. The amount is colored green or red according
 * to the entity's amount color, and otherwise with the theme's on-surface color.
 */
package com.belrazo.cards.component;

import android.content.Context;
import android.widget.TextView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.cards.R;
import com.belrazo.cards.Util.CardsDef;
import com.belrazo.cards.entity.ComponentEntity;

public class TitleAmountComponent extends BaseComponent {



    @Override
    public void bindViews() {
        TextView tv_title = findViewById(R.id.tv_title);
        TextView tv_subtitle = findViewById(R.id.tv_subtitle);
        TextView tv_currency = findViewById(R.id.tv_currency);
        TextView tv_amount = findViewById(R.id.tv_amount);
        TextView tv_label = findViewById(R.id.tv_label);

        if (entity!=null){
            tv_title.setText(entity.getTitle());
            tv_subtitle.setText(entity.getSubtitle());
            tv_currency.setText(entity.getCurrency());
            tv_amount.setText(entity.getAmount());
            tv_label.setText(entity.getLabel());

            // This View overload of MaterialColors.getColor has no default value. It throws
            // IllegalArgumentException if the theme does not define colorOnSurface, unlike the
            // Context overload with a transparent fallback used by the sibling components.
            int payloadColor=MaterialColors.getColor(tv_amount,R.attr.colorOnSurface);
            // Any other amount color, null included, keeps the on-surface color.
            if (entity.getAmount_color()== CardsDef.Color.green){
                payloadColor=getResources().getColor(R.color.card_color_green);
            }else if (entity.getAmount_color()== CardsDef.Color.red){
                payloadColor=getResources().getColor(R.color.card_color_red);
            }
            tv_amount.setTextColor(payloadColor);
        }
    }

    public TitleAmountComponent(Context context, ComponentEntity entity, String layoutType, boolean enabled) {
        super(context, entity, layoutType, enabled);
    }

    @Override
    public int getDetailLayoutId() {
        return R.layout.layout_be_1_d;
    }

    @Override
    public int getFeedLayoutId() {
        return R.layout.layout_be_1;
    }
}
